import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: loads the texts and the battle, shows it on the GameCanvas and runs the loop.
 */
public final class GameMIDlet extends MIDlet {
    private GameCanvas canvas;

    protected void startApp() {
        if (this.canvas == null) {
            this.canvas = new GameCanvas();
            try {
                GameCanvas.loadTexts("text.dat");
            }
            catch (Exception e) {
                Utils.log("texts: " + e);
            }
            this.canvas.show(BattleMap.load("battle.dat", this.canvas.getWidth(), this.canvas.getHeight()));
        }
        Display.getDisplay(this).setCurrent(this.canvas);
        this.canvas.start();
    }

    protected void pauseApp() {
        this.canvas.stop();
    }

    protected void destroyApp(boolean unconditional) {
        this.canvas.stop();
    }
}
