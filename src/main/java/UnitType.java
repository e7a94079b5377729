import java.io.DataInputStream;
import java.util.Hashtable;

/**
 * Unit type definitions read from the data stream and kept in a
 * static registry indexed by typeId, plus two keyed byte-array caches.
 */
public final class UnitType
{
    public static int tileWidth = 12;
    public static int tileHeight = 12;

    // Global unit registry indexed by typeId
    public static UnitType[] registry = new UnitType[120];

    // ---- Instance fields ----
    public byte typeId;
    public byte level;
    public String name = "";
    public String description = "";
    public byte rarity;
    public short cost;
    public byte power;
    public byte range;
    public byte speed;
    public byte defense;
    public byte[] abilities; // ability bytes, present when imageData is read
    public byte category;
    public byte tier;
    public int flags;       // bitmask of unit flags
    public byte[] imageData; // 9 bytes, read when the type's data flag is 0
    public byte[] altImageData; // 6 bytes, read otherwise

    // Byte-array caches keyed by a byte
    public static Hashtable imageCache = new Hashtable();
    public static Hashtable soundCache = new Hashtable();

    // ---- Utility ----
    public static final UnitType findById(byte id)
    {
        // Empty slots give null; a negative id or one of 120 or more throws.
        UnitType type = registry[id];
        return type;
    }

    public final boolean hasFlag(int bit)
    {
        boolean result = false;
        // bit counts from 0: hasFlag(18) tests 0x40000. Java masks the shift to 5 bits, so bit 32
        // tests the same bit as bit 0.
        if ((flags & (1 << bit)) != 0) result = true;
        return result;
    }

    /**
     * True if image data was read for this type.
     */
    public final boolean hasImage()
    {
        boolean hasImage = false;
        if (imageData != null) hasImage = true;
        return hasImage;
    }

    /**
     * True if the given ability byte appears in this unit's abilities array.
     */
    public final boolean hasAbility(byte ability)
    {
        if (abilities == null) return false;
        for (int i = 0; i < abilities.length; i++)
        {
            if (abilities[i] == ability) return true;
        }
        return false;
    }

    // ==========================================================
    //  Unit Type Reading
    // ==========================================================
    /**
     * Reads a UnitType from the stream and stores it in the registry[].
     */
    public static final UnitType read(DataInputStream in)
    {
        try
        {
            UnitType type = new UnitType();
            // Fields must be read in exactly this stream order.
            type.typeId = in.readByte();
            type.level = in.readByte();
            type.name = Utils.readString(in);
            type.description = Utils.readString(in);
            type.rarity = in.readByte();
            type.tier = in.readByte();
            type.cost = in.readShort();
            type.power = in.readByte();
            type.range = in.readByte();
            type.speed = in.readByte();
            type.defense = in.readByte();

            // Flag 0 gives abilities plus 9 image bytes and leaves altImageData null; any other
            // value gives only the 6 alternate bytes.
            int imageFlag = in.readByte();
            if (imageFlag == 0)
            {
                // A negative count throws and the whole read returns null.
                int abilityCount = in.readByte();
                type.abilities = new byte[abilityCount];
                in.readFully(type.abilities);
                type.imageData = new byte[9];
                in.readFully(type.imageData);
            }
            else
            {
                type.altImageData = new byte[6];
                in.readFully(type.altImageData);
            }

            type.category = in.readByte();
            type.flags = in.readInt();
            // Registered only after every field is read, so a failed read leaves any earlier entry
            // for that id in place; a typeId outside 0 to 119 fails here.
            registry[type.typeId] = type;
            return type;
        }
        catch (Exception e)
        {
            // Any failure returns null with the stream left part-way through the record.
            return null;
        }
    }

    // ==========================================================
    //  Priority
    // ==========================================================
    /**
     * Returns a priority of 1-3 from flags 18-20; flag 20 gives 2 at a 15% chance.
     */
    public static final int rollPriority(UnitType type)
    {
        // The order decides ties: flag 18 wins over 19, and 20 is only checked when neither is
        // set; when its roll fails the result is 1.
        if (type.hasFlag(18)) return 2;
        if (type.hasFlag(19)) return 3;
        if (type.hasFlag(20) && Utils.random(100) < 15) return 2;
        return 1;
    }

    // ==========================================================
    //  Image Cache
    // ==========================================================
    public static final byte[] getImageData(byte key)
    {
        // Returns null for a key never read.
        byte[] data = (byte[]) imageCache.get(new Byte(key));
        return data;
    }

    public static final void readImage(DataInputStream in)
    {
        try
        {
            byte key = in.readByte();
            // The length is one signed byte, so at most 127; a negative length throws and nothing
            // is stored. A repeated key replaces the earlier data.
            byte[] data = new byte[in.readByte()];
            in.readFully(data);
            imageCache.put(new Byte(key), data);
        }
        catch (Exception e) { }
    }

    // ==========================================================
    //  Effects
    // ==========================================================
    /**
     * Looks up a usable path on the defender, chosen by the attacker's
     * equipped path, and applies it to the defender.
     */
    public static final void applyEffect(Unit attacker, Unit defender)
    {
        if (attacker == null || defender == null) return;
        if (attacker.activeCard == null) return;

        Ability effectPath = null;
        // A defender path whose type has flag 23 is preferred over the one chosen by the
        // attacker's equipment.
        effectPath = findEffect(defender, (byte) 23);
        if (effectPath == null)
        {
            // Attribute 6 of 0 looks for power 3, 1 for power 4; any other value leaves effectPath
            // null, and it is still passed to applyCard.
            byte effectType = Unit.getCardValue(attacker.activeCard, 6);
            switch (effectType)
            {
                case 0: effectPath = findSkillEffect(defender, (byte) 3); break;
                case 1: effectPath = findSkillEffect(defender, (byte) 4); break;
            }
        }
        Unit.applyCard(defender, effectPath, false);
    }

    /**
     * Search a player's path list for a usable path whose unit type has the given flag.
     */
    public static final Ability findEffect(Unit player, byte statusIndex)
    {
        if (player == null) return null;
        for (int i = 0; i < player.cards.size(); i++)
        {
            Ability path = (Ability) player.cards.elementAt(i);
            // statusIndex is a flag bit number; the first usable match in list order wins.
            if (Unit.canUseCard(player, path, (byte) 5) && path.def.hasFlag(statusIndex)) return path;
        }
        return null;
    }

    /**
     * Search a player's path list for a usable kind-11 path whose unit type power matches.
     */
    public static final Ability findSkillEffect(Unit player, byte effectIndex)
    {
        if (player == null) return null;
        for (int i = 0; i < player.cards.size(); i++)
        {
            Ability path = (Ability) player.cards.elementAt(i);
            // Only paths of kind 11 are considered.
            if (path.getType() != 11) continue;
            if (Unit.canUseCard(player, path, (byte) 5) && path.def.power == effectIndex) return path;
        }
        return null;
    }

    // ==========================================================
    //  Sound Cache
    // ==========================================================
    public static final byte[] getSoundData(byte key)
    {
        byte[] data = (byte[]) soundCache.get(new Byte(key));
        return data;
    }

    public static final void readSound(DataInputStream in)
    {
        try
        {
            byte key = in.readByte();
            byte[] data = new byte[in.readByte()];
            in.readFully(data);
            soundCache.put(new Byte(key), data);
        }
        catch (Exception e) { }
    }
}
