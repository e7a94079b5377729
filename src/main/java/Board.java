import java.io.DataInputStream;
import java.util.Hashtable;

/**
 * An equipment board with a state that scripts set and test (opcodes 62 and 63), plus the groups of
 * board ids that ActorTemplate looks up.
 */
public final class Board {
    public static Board[] boards = new Board[64];
    public static Hashtable groups = new Hashtable();
    public byte id;
    public byte state;
    public String name = "";

    public static final Board getById(byte id) {
        try {
            return boards[id];
        }
        catch (Exception e) {
            return null;
        }
    }

    public static final byte[] getEquipIds(byte group) {
        return (byte[])groups.get(new Byte(group));
    }

    /**
     * Stream order: id, state, name.
     */
    public static final Board read(DataInputStream in) {
        try {
            Board board = new Board();
            board.id = in.readByte();
            board.state = in.readByte();
            board.name = Utils.readString(in);
            boards[board.id] = board;
            return board;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Stream order: group key, count, board ids.
     */
    public static final void readGroup(DataInputStream in) {
        try {
            byte key = in.readByte();
            byte[] ids = new byte[in.readByte()];
            in.readFully(ids);
            groups.put(new Byte(key), ids);
        }
        catch (Exception e) {
        }
    }
}
