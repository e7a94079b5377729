import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The MIDP canvas and game loop: every 50 ms it updates the current screen and the boxes over it,
 * then repaints. It also holds the game's text table.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static final int TICK = 50;
    public static GameCanvas instance;
    public static String[] texts = new String[0];
    public Renderer screen;
    public Vector overlays = new Vector();
    private Thread thread;

    public GameCanvas() {
        instance = this;
        this.setFullScreenMode(true);
    }

    /**
     * Text id from the text table; an unknown id gives "".
     */
    public static final String getString(int id) {
        if (id < 0 || id >= texts.length || texts[id] == null) {
            return "";
        }
        return texts[id];
    }

    /**
     * Stream: a short count, then that many UTF strings.
     */
    public static final void loadTexts(String name) throws java.io.IOException {
        DataInputStream in = new DataInputStream(Utils.openResource(name));
        texts = new String[in.readShort()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = in.readUTF();
        }
        in.close();
    }

    public final void show(Renderer renderer) {
        this.screen = renderer;
    }

    public final void addOverlay(TextEffect box) {
        this.overlays.addElement(box);
    }

    /**
     * A unit's action has ended: the map takes input again and paused scripts check their
     * conditions again.
     */
    public final void onActionDone() {
        if (this.screen instanceof BattleMap) {
            ((BattleMap)this.screen).inputEnabled = true;
        }
        Scene.resumeAll();
    }

    public final void start() {
        this.thread = new Thread(this);
        this.thread.start();
    }

    public final void stop() {
        this.thread = null;
    }

    public final void tick() {
        if (this.screen != null) {
            this.screen.update();
        }
        for (int i = this.overlays.size() - 1; i >= 0; i--) {
            TextEffect box = (TextEffect)this.overlays.elementAt(i);
            box.update();
            if (!box.active) {
                this.overlays.removeElementAt(i);
            }
        }
    }

    public void run() {
        Thread current = Thread.currentThread();
        while (this.thread == current) {
            long start = System.currentTimeMillis();
            this.tick();
            this.repaint();
            this.serviceRepaints();
            long rest = TICK - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            }
            catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics graphics) {
        if (this.screen != null) {
            this.screen.paint(graphics);
        }
        for (int i = 0; i < this.overlays.size(); i++) {
            TextEffect box = (TextEffect)this.overlays.elementAt(i);
            box.drawOnScreen(graphics, this.getHeight());
        }
    }
}
