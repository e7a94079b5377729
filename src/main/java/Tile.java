/*
 * Keeps a static registry of tiles, indexed by their id as an unsigned byte, and a table of
 * property rows, both filled from a stream by readTile and readProperties. Position queries read
 * the id from the map, fetch that tile, then use its propertySet as the row in tileProperties.
 * Failed lookups return defaults instead of throwing.
 */
import java.io.DataInputStream;

// handles everything related to tile information 

public final class Tile {
  public static BattleMap map;

  public byte[] attributes;

  public byte index;

  public byte propertySet;

  public static Tile[] tiles = new Tile[256];

  public static byte[][] tileProperties = new byte[40][];

  public static byte currentSet;

  public static final Tile getTile(byte id) {
    // Masking makes the signed id unsigned, so byte -1 maps to slot 255.
    return tiles[id & 0xFF];
  }

  // gets an attribute byte of the tile at a map position
  public static final byte getAttribute(int x, int y, byte offset) {
    try {
      // Any failure, such as a missing tile, null attributes or an out-of-range position or
      // offset, yields 0.
      return getTile(map.tileMap[y][x]).attributes[offset];
    }
    catch (Exception e) {
      return 0;
    }
  }

  // reads from a data input stream
  public static final Tile readTile(DataInputStream dis) {
    try {
      Tile t = new Tile();
      t.index = dis.readByte();
      t.propertySet = dis.readByte();
      byte hasAttributes = dis.readByte();
      if (hasAttributes != 0) {
        // Only two attribute bytes are stored, and tiles without the flag keep null attributes.
        t.attributes = new byte[2];
        dis.readFully(t.attributes);
      }
      // A later tile with the same index replaces the earlier one.
      tiles[t.index & 0xFF] = t;
      return t;
    }
    catch (Exception e) {
      return null;
    }
  }

  public static final void readProperties(DataInputStream dis) {
    try {
      byte index = dis.readByte();
      // The index must fall in 0..39 and the length must not be negative; otherwise the exception
      // is swallowed and the table is left unchanged.
      tileProperties[index] = new byte[dis.readByte()];
      dis.readFully(tileProperties[index]);
    }
    catch (Exception e) {
    }
  }

  public static final int getPropertyAt(Unit unit, int x, int y) {
    return getProperty(unit.profile.unitClass, x, y);
  }

  // columns from 3 on are selected by col
  public static final int getProperty(byte col, int x, int y) {
    byte ix = getType(x, y);
    // A negative type means the position lookup failed.
    if (ix < 0) {
      return 1;
    }
    return tileProperties[ix][3 + col];
  }

  public static final byte getCurrentProperty(byte col) {
    try {
      // currentSet counts from 1, so set 1 reads row 0; a set of 0 or an unloaded row gives 1.
      return tileProperties[currentSet - 1][3 + col];
    }
    catch (Exception e) {
      return 1;
    }
  }

  // get the property set index of the tile at a map position
  public static final byte getType(int x, int y) {
    try {
      Tile t = getTile(map.tileMap[y][x]);
      return t.propertySet;
    }
    catch (Exception e) {
      return -1;
    }
  }

  public static final int getMoveCost(int x, int y) {
    byte ix = getType(x, y);
    if (ix < 0) {
      return 0;
    }
    return tileProperties[ix][1];
  }

  public static final int getSpeed(int x, int y) {
    byte ix = getType(x, y);
    if (ix < 0) {
      return 0;
    }
    return tileProperties[ix][0];
  }

  public static final int getCooldown(int x, int y) {
    byte ix = getType(x, y);
    if (ix < 0) {
      return 0;
    }
    return tileProperties[ix][2];
  }

}
