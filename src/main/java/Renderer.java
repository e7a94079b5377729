import javax.microedition.lcdui.Graphics;

/**
 * A screen that GameCanvas updates and paints while it is current.
 */
public abstract class Renderer {
    public abstract void update();

    public abstract void paint(Graphics graphics);
}
