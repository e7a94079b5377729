import java.io.DataInputStream;
import java.util.Hashtable;

/**
 * Card definitions read from the data stream and kept in a
 * static registry indexed by typeId, plus the item-id and skill-id groups keyed by a byte.
 */
public final class UnitType
{
    public static int tileWidth = 12;
    public static int tileHeight = 12;

    // Global card registry indexed by typeId
    public static UnitType[] registry = new UnitType[120];

    // ---- Instance fields ----
    public byte typeId;
    public byte level;
    public String name = "";
    public String description = "";
    public byte rarity;
    public short cost;
    public byte bonusStat;
    public byte bonusAmount;
    public byte penaltyStat;
    public byte penaltyAmount;
    public byte[] unitClasses; // unit classes the card names, present when values is read
    public byte category;
    public byte tier;
    public int flags;       // bitmask of card flags
    public byte[] values; // 9 bytes, read when the type's data flag is 0
    public byte[] bonuses; // 6 bytes, read otherwise

    // Id groups keyed by a byte
    public static Hashtable itemGroups = new Hashtable();
    public static Hashtable skillGroups = new Hashtable();

    // ---- Utility ----
    public static final UnitType findById(byte id)
    {
        // Empty slots give null; a negative id or one of 120 or more throws.
        return registry[id];
    }

    public final boolean hasFlag(int bit)
    {
        // bit counts from 0: hasFlag(18) tests 0x40000. Java masks the shift to 5 bits, so bit 32
        // tests the same bit as bit 0.
        return (flags & (1 << bit)) != 0;
    }

    /**
     * True if values were read for this type.
     */
    public final boolean hasValues()
    {
        return values != null;
    }

    /**
     * True if the given unit class appears in this card's unitClasses array.
     */
    public final boolean hasUnitClass(byte unitClass)
    {
        if (unitClasses == null) return false;
        for (int i = 0; i < unitClasses.length; i++)
        {
            if (unitClasses[i] == unitClass) return true;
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
            type.bonusStat = in.readByte();
            type.bonusAmount = in.readByte();
            type.penaltyStat = in.readByte();
            type.penaltyAmount = in.readByte();

            // Flag 0 gives unit classes plus 9 values and leaves bonuses null; any other value
            // gives only the 6 bonuses.
            int valuesFlag = in.readByte();
            if (valuesFlag == 0)
            {
                // A negative count throws and the whole read returns null.
                int classCount = in.readByte();
                type.unitClasses = new byte[classCount];
                in.readFully(type.unitClasses);
                type.values = new byte[9];
                in.readFully(type.values);
            }
            else
            {
                type.bonuses = new byte[6];
                in.readFully(type.bonuses);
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
    //  Item Groups
    // ==========================================================
    public static final byte[] getItemIds(byte key)
    {
        // Returns null for a key never read.
        return (byte[]) itemGroups.get(new Byte(key));
    }

    public static final void readItemGroup(DataInputStream in)
    {
        try
        {
            byte key = in.readByte();
            // The length is one signed byte, so at most 127; a negative length throws and nothing
            // is stored. A repeated key replaces the earlier data.
            byte[] data = new byte[in.readByte()];
            in.readFully(data);
            itemGroups.put(new Byte(key), data);
        }
        catch (Exception e) { }
    }

    // ==========================================================
    //  Effects
    // ==========================================================
    /**
     * Looks up a usable card on the defender, chosen by the attacker's
     * active card, and applies it to the defender.
     */
    public static final void applyEffect(Unit attacker, Unit defender)
    {
        if (attacker == null || defender == null) return;
        if (attacker.activeCard == null) return;

        // A defender card whose type has flag 23 is preferred over the one chosen by the
        // attacker's active card.
        Ability effectCard = findEffect(defender, (byte) 23);
        if (effectCard == null)
        {
            // Value 6 of 0 looks for bonus stat 3, 1 for bonus stat 4; any other value leaves
            // effectCard null, and it is still passed to applyCard.
            byte effectType = Unit.getCardValue(attacker.activeCard, 6);
            switch (effectType)
            {
                case 0: effectCard = findSkillEffect(defender, (byte) 3); break;
                case 1: effectCard = findSkillEffect(defender, (byte) 4); break;
            }
        }
        Unit.applyCard(defender, effectCard, false);
    }

    /**
     * Search a unit's cards for a usable card whose definition has the given flag.
     */
    public static final Ability findEffect(Unit unit, byte flag)
    {
        if (unit == null) return null;
        for (int i = 0; i < unit.cards.size(); i++)
        {
            Ability card = (Ability) unit.cards.elementAt(i);
            // flag is a flag bit number; the first usable match in list order wins.
            if (Unit.canUseCard(unit, card, (byte) 5) && card.def.hasFlag(flag)) return card;
        }
        return null;
    }

    /**
     * Search a unit's cards for a usable type-11 card whose bonus stat matches.
     */
    public static final Ability findSkillEffect(Unit unit, byte stat)
    {
        if (unit == null) return null;
        for (int i = 0; i < unit.cards.size(); i++)
        {
            Ability card = (Ability) unit.cards.elementAt(i);
            // Only cards of type 11 are considered.
            if (card.getType() != 11) continue;
            if (Unit.canUseCard(unit, card, (byte) 5) && card.def.bonusStat == stat) return card;
        }
        return null;
    }

    // ==========================================================
    //  Skill Groups
    // ==========================================================
    public static final byte[] getSkillIds(byte key)
    {
        return (byte[]) skillGroups.get(new Byte(key));
    }

    public static final void readSkillGroup(DataInputStream in)
    {
        try
        {
            byte key = in.readByte();
            byte[] data = new byte[in.readByte()];
            in.readFully(data);
            skillGroups.put(new Byte(key), data);
        }
        catch (Exception e) { }
    }
}
