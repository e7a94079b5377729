import java.io.DataInputStream;

/**
 * A unit class: base stats, the card types it may use and the card it starts with.
 */
public final class Profile {
    public static Profile[] profiles = new Profile[64];
    /**
     * Default growth rates, one row of 8 per unit class.
     */
    public static byte[][] growth = new byte[16][];
    public byte id;
    public byte unitClass;
    public byte skillMask;
    public byte startCard;
    public byte[] baseStats;

    public static final Profile get(byte id) {
        return profiles[id];
    }

    /**
     * A copy, so a caller may raise entries without changing the table.
     */
    public static final byte[] defaultGrowth(byte unitClass) {
        byte[] copy = new byte[8];
        System.arraycopy(growth[unitClass], 0, copy, 0, 8);
        return copy;
    }

    /**
     * Stream order: id, unitClass, skillMask, startCard, 8 base stats.
     */
    public static final Profile read(DataInputStream in) {
        try {
            Profile profile = new Profile();
            profile.id = in.readByte();
            profile.unitClass = in.readByte();
            profile.skillMask = in.readByte();
            profile.startCard = in.readByte();
            profile.baseStats = new byte[8];
            in.readFully(profile.baseStats);
            profiles[profile.id] = profile;
            return profile;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Stream order: unit class, 8 growth rates.
     */
    public static final void readGrowth(DataInputStream in) {
        try {
            byte unitClass = in.readByte();
            byte[] rates = new byte[8];
            in.readFully(rates);
            growth[unitClass] = rates;
        }
        catch (Exception e) {
        }
    }
}
