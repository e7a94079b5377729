/**
 * Integrity table that Unit and ScriptCommand compare their guard values with before each
 * operation: keys[18] and keys[19] hold Unit.checkKeyA and checkKeyB, values[14] to values[17]
 * hold ScriptCommand.guard14 to guard17.
 */
public final class GuardTable {
    public static final int[] keys = new int[20];
    public static final int[] values = new int[18];

    static {
        keys[18] = 41161;
        keys[19] = 51791;
        values[14] = 55724;
        values[15] = 39244;
        values[16] = 32371;
        values[17] = 19949;
    }
}
