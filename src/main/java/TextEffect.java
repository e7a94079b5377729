import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Floating numbers and labels over the map, and the text boxes of speech, messages and dialogs.
 * It drifts by speed pixels an update for its first 10 updates and ends when its life runs out.
 */
public final class TextEffect extends Effect {
    public static final byte OPTION_BOX = 0;
    public static final byte OPTION_FLOAT = 1;
    public String text;
    public String title;
    public byte colour;
    public Sprite label;
    public Image icon;
    public int speed;
    public int life = 20;
    public int width;
    public byte options = 1 << OPTION_FLOAT;
    public boolean hasBar;
    public int barValue;
    public int barTarget;
    public int barMax;

    public TextEffect(int x, int y) {
        super(x, y);
        this.init();
    }

    /**
     * A floating number. Colour 1 is for losses and 2 for gains; it blocks the action until it
     * ends.
     */
    public static final TextEffect create(String text, int velocityX, int velocityY, byte colour) {
        TextEffect effect = new TextEffect(0, 0);
        effect.text = text;
        effect.velocityX = velocityX;
        effect.speed = velocityY;
        effect.colour = colour;
        effect.blocking = true;
        return effect;
    }

    /**
     * An hp bar under the number that runs from the old value to the new one.
     */
    public static final void attachBar(TextEffect effect, int from, int to, int max) {
        effect.hasBar = true;
        effect.barValue = from;
        effect.barTarget = to;
        effect.barMax = max;
    }

    /**
     * A box of text wrapped to width, with an optional title and icon. life -1 keeps the default.
     */
    public static final TextEffect createBox(String title, String text, Image icon, int width, int colour, int life) {
        TextEffect box = new TextEffect(0, 0);
        box.title = title;
        box.text = text;
        box.icon = icon;
        box.width = width;
        box.colour = (byte)(colour == Utils.highlightColor ? 2 : 0);
        box.options = 1 << OPTION_BOX;
        box.life = life > 0 ? life : 40;
        return box;
    }

    public final void setOption(byte option, boolean on) {
        if (on) {
            this.options |= 1 << option;
        }
        else {
            this.options &= ~(1 << option);
        }
    }

    public final boolean hasOption(byte option) {
        return (this.options & 1 << option) != 0;
    }

    public final void update() {
        if (!this.active) {
            return;
        }
        this.tick++;
        if (this.hasOption(OPTION_FLOAT) && this.tick <= 10) {
            this.setPosition(this.posX + this.velocityX, this.posY + this.speed);
        }
        if (this.hasBar && this.barValue != this.barTarget) {
            this.barValue += this.barValue < this.barTarget ? 1 : -1;
        }
        if (this.life > 0 && this.tick >= this.life) {
            this.active = false;
        }
    }

    public static final int textColour(byte colour) {
        switch (colour) {
            case 1:
                return 0xFF4040;
            case 2:
                return 0x40FF40;
            default:
                return 0xFFFFFF;
        }
    }

    /**
     * Splits text at newlines and wherever the next word would pass width.
     */
    public static final Vector wrap(String text, int width) {
        Vector lines = new Vector();
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            String line = end < 0 ? text.substring(start) : text.substring(start, end);
            while (width > 0 && line.length() > 1 && Utils.stringWidth((byte)0, line) > width) {
                int cut = line.lastIndexOf(' ', line.length() - 1);
                while (cut > 0 && Utils.stringWidth((byte)0, line.substring(0, cut)) > width) {
                    cut = line.lastIndexOf(' ', cut - 1);
                }
                if (cut <= 0) {
                    break;
                }
                lines.addElement(line.substring(0, cut));
                line = line.substring(cut + 1);
            }
            lines.addElement(line);
            if (end < 0) {
                break;
            }
            start = end + 1;
        }
        return lines;
    }

    public final void draw(Graphics graphics, int offsetX, int offsetY) {
        if (!this.active || !this.visible) {
            return;
        }
        int x = this.posX + offsetX;
        int y = this.posY + offsetY;
        if (this.hasOption(OPTION_BOX)) {
            this.drawBox(graphics, x, y);
            return;
        }
        if (this.label != null) {
            this.label.draw(graphics, x, y, Graphics.TOP | Graphics.LEFT);
        }
        if (this.text != null) {
            graphics.setColor(textColour(this.colour));
            Utils.drawString(graphics, this.text, x, y, 1, Graphics.BOTTOM | Graphics.HCENTER);
        }
        if (this.hasBar && this.barMax > 0) {
            graphics.setColor(0x400000);
            graphics.fillRect(x - 10, y + 1, 20, 3);
            graphics.setColor(0x40FF40);
            graphics.fillRect(x - 10, y + 1, 20 * Math.max(0, this.barValue) / this.barMax, 3);
        }
    }

    /**
     * Draws a box at the bottom left of a screen of the given height, raised by its own height.
     */
    public final void drawOnScreen(Graphics graphics, int screenHeight) {
        this.draw(graphics, 4, screenHeight - 4 - this.boxHeight(this.lines()));
    }

    private final Vector lines() {
        return wrap(this.text == null ? "" : this.text, this.width - 8);
    }

    private final int boxHeight(Vector lines) {
        return (lines.size() + (this.title != null ? 1 : 0)) * Utils.getFont((byte)0).getHeight() + 8;
    }

    /**
     * Boxes are placed in screen coordinates: x and y are the box's top-left corner.
     */
    private final void drawBox(Graphics graphics, int x, int y) {
        Vector lines = this.lines();
        int lineHeight = Utils.getFont((byte)0).getHeight();
        int height = this.boxHeight(lines);
        graphics.setColor(0x000040);
        graphics.fillRect(x, y, this.width, height);
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(x, y, this.width - 1, height - 1);
        int textX = x + 4;
        int textY = y + 4;
        if (this.icon != null) {
            graphics.drawImage(this.icon, textX, textY, Graphics.TOP | Graphics.LEFT);
            textX += this.icon.getWidth() + 4;
        }
        if (this.title != null) {
            graphics.setColor(Utils.highlightColor);
            Utils.drawString(graphics, this.title, textX, textY, 0, Graphics.TOP | Graphics.LEFT);
            textY += lineHeight;
        }
        graphics.setColor(textColour(this.colour));
        for (int i = 0; i < lines.size(); i++) {
            Utils.drawString(graphics, (String)lines.elementAt(i), textX, textY, 0, Graphics.TOP | Graphics.LEFT);
            textY += lineHeight;
        }
    }
}
