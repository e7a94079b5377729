/**
 * Battle-wide state flags that scripts set (opcode 9) and test (opcode 30).
 */
public final class GameState {
    public static byte[] states = new byte[64];
    /**
     * While set, Unit.updateUnit leaves a pending death unresolved.
     */
    public static boolean busy;

    public static final void setState(byte index, byte value) {
        states[index] = value;
    }
}
