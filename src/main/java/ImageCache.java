/*
 * Loads PNG resources into a static images array. Before decoding, it can overwrite a PNG's
 * palette bytes with bytes from a separate ".pl" resource. loadAll sizes the array in sets of 400
 * slots: the first set decodes its own base images, while each later set reuses most of set 0's
 * references and loads only slots 1, 2 and 9 itself. Slots 10 to 13 hold at most one kind image at
 * a time, and slot 14 is loaded on demand. Each load works through the static rawBytes and
 * headerOffset, so loads must not run at the same time.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageCache {
   public static byte offset = 24;
   public static Image[] images = null;
   public static byte[] clips = null;
   private static byte[] rawBytes = null;
   private static int headerOffset = -1;
   private static byte[] tagBuffer = new byte[4];

   /**
    * Frees slot 14; ensureBoss reloads it only while it is null.
    */
   public static final void releaseBoss() {
      images[14] = null;
   }

   public static final void ensureBoss() {
      if (images[14] == null) {
         images[14] = getImage(14, 0, 0);
      }

   }

   /**
    * When the requested slot is empty, all four kind slots are freed first so only one stays
    * loaded; an already loaded kind, or a kind outside 1 to 4, changes nothing.
    */
   public static final void loadByKind(byte kind) {
      switch(kind) {
      case 1:
         if (images[10] == null) {
            releaseKinds();
            images[10] = getImage(10, 0, 0);
            return;
         }
         break;
      case 2:
         if (images[12] == null) {
            releaseKinds();
            images[12] = getImage(12, 0, 0);
            return;
         }
         break;
      case 3:
         if (images[11] == null) {
            releaseKinds();
            images[11] = getImage(11, 0, 0);
            return;
         }
         break;
      case 4:
         if (images[13] == null) {
            releaseKinds();
            images[13] = getImage(13, 0, 0);
         }
      }

   }

   public static final void releaseKinds() {
      images[10] = null;
      images[11] = null;
      images[12] = null;
      images[13] = null;
      System.gc();
   }

   /**
    * Slots 10 to 14 are left empty here for loadByKind and ensureBoss. With count 2 the array has
    * 800 slots, and set 1 decodes 401.png, 402.png and 409.png itself.
    */
   public static final void loadAll(int count) {
      images = new Image[400 * count];

      for(int set = 0; set < count; set++) {
         int base = set * 400;
         if (set == 0) {
            images[0 + base] = getImage(0 + base, 0, 0);
            images[1 + base] = getImage(1 + base, 0, 0);
            images[2 + base] = getImage(2 + base, 0, 0);
            images[3 + base] = getImage(3 + base, 0, 0);
            images[4 + base] = getImage(4 + base, 0, 0);
            images[5 + base] = getImage(5 + base, 0, 0);
            images[6 + base] = getImage(6 + base, 0, 0);
            images[7 + base] = getImage(7 + base, 0, 0);
            images[8 + base] = getImage(8 + base, 0, 0);
            images[9 + base] = getImage(9 + base, 0, 0);
            images[15 + base] = getImage(15 + base, 0, 0);
         } else {
            // later sets share most images with the first set
            images[0 + base] = images[0];
            images[15 + base] = images[15];
            images[1 + base] = getImage(1 + base, 0, 0);
            images[2 + base] = getImage(2 + base, 0, 0);
            images[3 + base] = images[3];
            images[4 + base] = images[4];
            images[5 + base] = images[5];
            images[6 + base] = images[6];
            images[7 + base] = images[7];
            images[8 + base] = images[8];
            images[9 + base] = getImage(9 + base, 0, 0);
         }
      }

   }

   private static final void clearRaw() {
      rawBytes = null;
      System.gc();
   }

   private static final Image createImage() {
      return Image.createImage(rawBytes, 0, rawBytes.length);
   }

   // overwrites the palette chunk's data with bytes read from the stream
   private static final void readPalette(DataInputStream stream) throws IOException {
      // Palette data starts after the chunk's 4-byte length and 4-byte type; exactly that length
      // is copied in from the stream.
      int start = headerOffset + 4 + 4;
      int length = Utils.readInt(rawBytes, headerOffset);

      for(int i = 0; i < length; i++) {
         rawBytes[start + i] = stream.readByte();
      }

      // Closes the stream it was given, so callers pass a fresh one.
      stream.close();
   }

   // scans the PNG chunks for the PLTE chunk and remembers its position
   private static final void findPalette() throws IOException {
      headerOffset = -1;
      byte[] tag = tagBuffer;
      // Starts at 8 to skip the PNG signature.
      int pos = 8;

      while(true) {
         // Each chunk is a length, a type, the data and a 4-byte CRC, hence the steps of 8, then
         // length, then 4. Without a palette chunk the scan runs off the buffer and throws, and
         // loadImage returns null.
         int length = Utils.readInt(rawBytes, pos);
         System.arraycopy(rawBytes, pos + 4, tag, 0, 4);
         pos += 8;
         if ((tag[0] == 80 && tag[1] == 76 && tag[2] == 84 && tag[3] == 69) && headerOffset == -1) {
            // Points back at the chunk's length field, which readPalette reads.
            headerOffset = pos - 8;
            return;
         }

         pos += length;
         pos += 4;
      }
   }

   public static final Image getImage(int id, int palette, int alternate) {
      // The alternate form lives 200 ids higher; id 5 becomes "205.png".
      if (alternate != 0) {
         id += 200;
      }

      return loadImage(id + ".png", alternate, palette);
   }

   public static final Image loadImage(String name, int alternate, int palette) {
      try {
         System.gc();
         rawBytes = Utils.readResource(name);
         // Runs even when palette is 0, so a PNG with no palette chunk fails to load.
         findPalette();
         if (palette != 0) {
            readPalette(Utils.openPalette(palette + ".pl"));
            Sprite.applyPalette(rawBytes);
         }

         Image image = createImage();
         // The raw buffer is dropped once the image is decoded, so only the Image stays in memory.
         clearRaw();
         return image;
      } catch (Exception e) {
         return null;
      }
   }
}
