import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image strip cut into frames of equal width: the cursor, the miss label, icons and the
 * camera's target point.
 */
public final class Sprite {
    private static int[] crcTable;
    public Image[] images;
    public int width;
    public int height;
    public int x;
    public int y;

    /**
     * frameWidth 0 keeps the image whole. A missing image gives a sprite with no frames.
     */
    public Sprite(Image image, int frameWidth) {
        if (image == null) {
            this.images = new Image[0];
            return;
        }
        this.height = image.getHeight();
        this.width = frameWidth > 0 ? frameWidth : image.getWidth();
        this.images = new Image[image.getWidth() / this.width];
        for (int i = 0; i < this.images.length; i++) {
            this.images[i] = Image.createImage(image, i * this.width, 0, this.width, this.height, 0);
        }
    }

    /**
     * One sprite for each frame, such as the class icons.
     */
    public final Sprite[] split() {
        Sprite[] frames = new Sprite[this.images.length];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = new Sprite(this.images[i], 0);
        }
        return frames;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void draw(Graphics graphics, int x, int y, int anchor) {
        if (this.images.length > 0) {
            graphics.drawImage(this.images[0], x, y, anchor);
        }
    }

    /**
     * Rewrites the CRC of the PNG's PLTE chunk after its palette bytes were replaced, so the image
     * decodes. Data without a PLTE chunk throws.
     */
    public static final void applyPalette(byte[] png) {
        int pos = 8;
        while (!(png[pos + 4] == 'P' && png[pos + 5] == 'L' && png[pos + 6] == 'T' && png[pos + 7] == 'E')) {
            pos += 12 + Utils.readInt(png, pos);
        }
        int length = Utils.readInt(png, pos);
        int crc = crc(png, pos + 4, length + 4);
        int end = pos + 8 + length;
        png[end] = (byte)(crc >>> 24);
        png[end + 1] = (byte)(crc >>> 16);
        png[end + 2] = (byte)(crc >>> 8);
        png[end + 3] = (byte)crc;
    }

    /**
     * The CRC-32 that PNG chunks carry.
     */
    public static final int crc(byte[] data, int offset, int length) {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
                }
                crcTable[n] = c;
            }
        }
        int c = 0xFFFFFFFF;
        for (int i = offset; i < offset + length; i++) {
            c = crcTable[(c ^ data[i]) & 0xFF] ^ (c >>> 8);
        }
        return c ^ 0xFFFFFFFF;
    }
}
