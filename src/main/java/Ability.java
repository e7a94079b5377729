/**
 * A card held by a unit: its definition and the uses left.
 */
public final class Ability {
    public UnitType def;
    public byte uses;

    /**
     * uses -1 takes the definition's full count (its cost field). An unknown id gives null.
     */
    public static final Ability create(byte id, byte uses) {
        UnitType def = UnitType.findById(id);
        if (def == null) {
            return null;
        }
        Ability ability = new Ability();
        ability.def = def;
        ability.uses = uses < 0 ? (byte)def.cost : uses;
        return ability;
    }

    /**
     * A fresh card of definition id, or null for an id outside the registry.
     */
    public static final Ability getById(byte id) {
        try {
            return create(id, (byte)-1);
        }
        catch (Exception e) {
            return null;
        }
    }

    public final byte getType() {
        return this.def.category;
    }

    public static final boolean isUsable(Ability ability) {
        return ability != null && ability.uses > 0;
    }
}
