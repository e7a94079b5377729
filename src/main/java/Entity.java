import java.io.DataInputStream;

/**
 * A species: one per named unit, looked up by its kindId.
 */
public final class Entity {
    public static Entity[] table = new Entity[256];
    public byte kindId;
    public byte type;
    public byte tier;
    public byte category;
    public byte[] baseStats;
    public byte[] growthRates;

    public static final Entity get(byte id) {
        return table[id & 0xFF];
    }

    /**
     * Stream order: kindId, type, tier, category, then a flag byte; when it is nonzero, 8 base
     * stats and 8 growth rates follow.
     */
    public static final Entity read(DataInputStream in) {
        try {
            Entity entity = new Entity();
            entity.kindId = in.readByte();
            entity.type = in.readByte();
            entity.tier = in.readByte();
            entity.category = in.readByte();
            if (in.readByte() != 0) {
                entity.baseStats = new byte[8];
                in.readFully(entity.baseStats);
                entity.growthRates = new byte[8];
                in.readFully(entity.growthRates);
            }
            table[entity.kindId & 0xFF] = entity;
            return entity;
        }
        catch (Exception e) {
            return null;
        }
    }
}
