import javax.microedition.lcdui.Graphics;

/**
 * Something drawn on the battle map that updates itself: sprites, numbers and labels. It stays in
 * BattleMap.effects while active.
 */
public class Effect {
    public short posX;
    public short posY;
    public int velocityX;
    public int velocityY;
    public int phase;
    public int phaseStep;
    public int tick;
    public int delayBase;
    /**
     * 0 while playing normally; AnimatedSprite counts finished passes only in state 0.
     */
    public byte state;
    /**
     * Passes left to play; -1 repeats forever and 0 stops advancing.
     */
    public int loopCount;
    public int shakeTimer;
    public boolean active;
    public boolean visible;
    public boolean removeWhenDone;
    public boolean positioned;
    /**
     * Set for effects that an action waits for (BattleMap.blockingEffects).
     */
    public boolean blocking;
    public byte[][] sequences;
    public byte[] sequence;
    public int cursor;
    public int currentSequence;
    public int previousSequence;

    public Effect(int x, int y) {
        this.setPosition(x, y);
    }

    public final void init() {
        this.active = true;
        this.visible = true;
        this.loopCount = -1;
        this.shakeTimer = -1;
        this.tick = 0;
        this.state = 0;
    }

    public final void setPosition(int x, int y) {
        this.posX = (short)x;
        this.posY = (short)y;
    }

    /**
     * restart also rewinds the cursor to the sequence's first pair.
     */
    public final void setSequence(int index, boolean restart) {
        this.sequence = this.sequences[index];
        if (restart) {
            this.cursor = 2;
        }
    }

    public void update() {
    }

    public void draw(Graphics graphics, int offsetX, int offsetY) {
    }
}
