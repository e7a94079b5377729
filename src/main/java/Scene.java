import java.io.DataInputStream;
import java.util.Vector;

/**
 * A battle script: a step sequence that runs while the scene is active. A scene starts when the
 * battle begins, when startScene names it, or when its trigger event is notified.
 */
public final class Scene {
    public static Vector scenes = new Vector();
    /**
     * Set by StepSequence.pause; resumeAll clears it.
     */
    public static boolean paused;
    public byte id;
    public byte trigger;
    public boolean active;
    public StepSequence sequence;

    public static final void resumeAll() {
        paused = false;
        for (int i = 0; i < scenes.size(); i++) {
            ((Scene)scenes.elementAt(i)).sequence.paused = false;
        }
    }

    /**
     * Starts every inactive scene whose trigger is code.
     */
    public static final void notifyEvent(byte code) {
        for (int i = 0; i < scenes.size(); i++) {
            Scene scene = (Scene)scenes.elementAt(i);
            if (scene.trigger == code && !scene.active) {
                scene.start();
            }
        }
    }

    public static final Scene find(byte id) {
        for (int i = 0; i < scenes.size(); i++) {
            Scene scene = (Scene)scenes.elementAt(i);
            if (scene.id == id) {
                return scene;
            }
        }
        return null;
    }

    public final void start() {
        this.active = true;
        this.sequence.index = 0;
        this.sequence.endIndex = -1;
        this.sequence.running = true;
        this.sequence.paused = false;
    }

    /**
     * Runs the current step once. The scene ends when its sequence runs past the last step or is
     * stopped.
     */
    public final void update() {
        if (!this.active || this.sequence.paused) {
            return;
        }
        ScriptCommand step = this.sequence.getActive();
        if (!this.sequence.running || step == null) {
            this.active = false;
            return;
        }
        step.execute();
    }

    /**
     * Stream order: id, trigger event, 1 to start with the battle, then the step sequence. Null
     * steps (unreadable commands) make the whole scene unreadable.
     */
    public static final Scene read(DataInputStream in) {
        try {
            Scene scene = new Scene();
            scene.id = in.readByte();
            scene.trigger = in.readByte();
            boolean starts = in.readByte() != 0;
            scene.sequence = StepSequence.read(in, scene);
            for (int i = 0; i < scene.sequence.steps.length; i++) {
                if (scene.sequence.steps[i] == null) {
                    return null;
                }
            }
            scenes.addElement(scene);
            if (starts) {
                scene.start();
            }
            return scene;
        }
        catch (Exception e) {
            return null;
        }
    }
}
