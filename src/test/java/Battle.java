import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Test helper: starts GameMIDlet once in MicroEmulator's headless mode, stops its loop so tests
 * drive the updates, and loads a fresh copy of the shipped battle.
 */
public final class Battle {
    private static boolean started;
    /** The battle that GameMIDlet's own start loaded and ran. */
    public static BattleMap startedMap;

    public static BattleMap load() throws Exception {
        if (!started) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
            for (int i = 0; i < 100 && !(GameCanvas.instance != null && GameCanvas.instance.screen != null); i++) {
                Thread.sleep(50);
            }
            Thread.sleep(300);
            GameCanvas.instance.stop();
            Thread.sleep(200);
            startedMap = (BattleMap)GameCanvas.instance.screen;
            started = true;
        }
        Unit.gold = 5000;
        GameState.states = new byte[64];
        BattleMap map = BattleMap.load("battle.dat", 176, 208);
        GameCanvas.instance.show(map);
        GameCanvas.instance.overlays.removeAllElements();
        return map;
    }

    /** Stops every scene so a test runs only what it starts. */
    public static BattleMap quiet() throws Exception {
        BattleMap map = load();
        for (int i = 0; i < Scene.scenes.size(); i++) {
            ((Scene)Scene.scenes.elementAt(i)).active = false;
        }
        return map;
    }

    public static void tick(int count) {
        for (int i = 0; i < count; i++) {
            GameCanvas.instance.tick();
        }
    }

    /** Updates the action (and the map, as the game would) until it is done; false past limit. */
    public static boolean finish(UnitAction action, int limit) {
        for (int i = 0; i < limit; i++) {
            if (action.update()) {
                return true;
            }
            GameCanvas.instance.tick();
        }
        return false;
    }

    public static Unit unit(int kindId) {
        return Unit.game.findUnitByType((byte)kindId);
    }

    public static DataInputStream stream(byte[] data) {
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    /** A stream that hands out at most one byte a read, as a resource stream may. */
    public static DataInputStream chunked(byte[] data) {
        return new DataInputStream(new ByteArrayInputStream(data) {
            public synchronized int read(byte[] into, int offset, int length) {
                return super.read(into, offset, Math.min(length, 1));
            }
        });
    }

    /** A started scene whose sequence is read from the bytes (step count first). */
    public static Scene scene(byte[] steps) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(9);
        out.writeByte(-1);
        out.writeByte(1);
        out.write(steps);
        return Scene.read(stream(bytes.toByteArray()));
    }

    /** Runs the scene until it ends; false past limit. */
    public static boolean run(Scene scene, int limit) {
        for (int i = 0; i < limit && scene.active; i++) {
            GameCanvas.instance.tick();
        }
        return !scene.active;
    }

    /** Builds a step sequence: the step count, then each opcode with its operands. */
    public static final class Script {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final DataOutputStream out = new DataOutputStream(bytes);
        private int count;

        public Script op(int code, int... operands) throws Exception {
            count++;
            out.writeByte(code);
            return b(operands);
        }

        public Script b(int... values) throws Exception {
            for (int value : values) {
                out.writeByte(value);
            }
            return this;
        }

        public Script s(int value) throws Exception {
            out.writeShort(value);
            return this;
        }

        public Script utf(String text) throws Exception {
            out.writeUTF(text);
            return this;
        }

        public byte[] bytes() {
            byte[] body = bytes.toByteArray();
            byte[] all = new byte[body.length + 2];
            all[0] = (byte)(count >> 8);
            all[1] = (byte)count;
            System.arraycopy(body, 0, all, 2, body.length);
            return all;
        }

        public Scene start() throws Exception {
            return scene(bytes());
        }
    }
}
