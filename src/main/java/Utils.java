/*
 * Static helpers shared by the whole game: opening classpath resources as streams or reading them
 * whole into byte arrays, big-endian reads from byte arrays, bounded random numbers from one
 * shared Random, a lazily built pair of system fonts, and string drawing that also accepts a
 * vertical-centre anchor. All state is static: the Random, the font pair, the option flags and the
 * fixed colours.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Resources, strings, random numbers, fonts, option flags and colours.
 */
public final class Utils {
    /**
     * TextEffect.createBox maps this exact colour to colour code 2, and box titles are drawn in
     * it.
     */
    public static final int highlightColor = 0xFFE040;
    public static final int flashColor = 0xFFFFFF;
    /**
     * Text colour of a dialog line with no highlight.
     */
    public static final int emptyText = 0xFFFFFF;
    /**
     * Option flags; flags[1] shows every speech line.
     */
    public static boolean[] flags = new boolean[8];
    public static Random random = new Random();
    private static Font[] fonts;

    public static final void log(String text) {
        System.out.println(text);
    }

    /**
     * 0 to n - 1.
     */
    public static final int random(int n) {
        // Masking the sign bit keeps the remainder non-negative: nextInt -7 becomes 2147483641,
        // and 2147483641 % 10 gives 1. n must be positive; 0 throws ArithmeticException.
        return (random.nextInt() & 0x7FFFFFFF) % n;
    }

    /**
     * low to high, both included; high below low gives low.
     */
    public static final int randomBetween(int low, int high) {
        if (high <= low) {
            return low;
        }
        // high equal to low also returns low; low 3 and high 5 give 3 + random(3), so 3, 4 or 5.
        return low + random(high - low + 1);
    }

    public static final int nextRandom() {
        return random.nextInt();
    }

    public static final String readString(DataInputStream in) throws IOException {
        return in.readUTF();
    }

    /**
     * Big-endian signed short at offset.
     */
    public static final int readValue(byte[] data, int offset) {
        // The short cast sign-extends, so bytes 0xFF 0xFE give -2, not 65534; offset + 1 must lie
        // inside the array.
        return (short)((data[offset] & 0xFF) << 8 | data[offset + 1] & 0xFF);
    }

    /**
     * Big-endian int at offset.
     */
    public static final int readInt(byte[] data, int offset) {
        // Masking each byte with 0xFF stops sign extension before shifting; bytes 00 00 01 00 give
        // 256. Sprite.applyPalette reads PNG chunk lengths with this.
        return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8 | data[offset + 3] & 0xFF;
    }

    public static final InputStream openResource(String name) throws IOException {
        InputStream in = Utils.class.getResourceAsStream("/" + name);
        // getResourceAsStream signals a missing resource with null; turning that into IOException
        // gives callers such as SoundPlayer a single exception to catch.
        if (in == null) {
            throw new IOException("no resource " + name);
        }
        return in;
    }

    public static final DataInputStream openPalette(String name) throws IOException {
        return new DataInputStream(openResource(name));
    }

    public static final byte[] readResource(String name) throws IOException {
        InputStream in = openResource(name);
        byte[] data = new byte[1024];
        int length = 0;
        int n;
        // Reads until read returns 0 or -1, doubling the buffer whenever it fills; a 1500-byte
        // resource fills 1024 bytes, grows to 2048, then reads the last 476.
        while ((n = in.read(data, length, data.length - length)) > 0) {
            length += n;
            // Growing exactly when full keeps the requested length above zero, since a zero-length
            // read would return 0 and end the loop early.
            if (length == data.length) {
                byte[] larger = new byte[data.length * 2];
                System.arraycopy(data, 0, larger, 0, length);
                data = larger;
            }
        }
        in.close();
        byte[] result = new byte[length];
        System.arraycopy(data, 0, result, 0, length);
        return result;
    }

    public static final Font getFont(byte font) {
        if (fonts == null) {
            // Built once on first use: index 0 is the small plain font, index 1 the bold medium
            // one, and any other index throws.
            fonts = new Font[] {Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM)};
        }
        return fonts[font];
    }

    public static final int stringWidth(byte font, String text) {
        return getFont(font).stringWidth(text);
    }

    /**
     * anchor may hold VCENTER, which drawString itself refuses: the text is then centred on y.
     */
    public static final void drawString(Graphics graphics, String text, int x, int y, int font, int anchor) {
        Font f = getFont((byte)font);
        graphics.setFont(f);
        if ((anchor & Graphics.VCENTER) != 0) {
            // y moves up by half the font height and VCENTER becomes TOP; a 14-pixel font at y 100
            // draws from 93.
            y -= f.getHeight() >> 1;
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
        }
        graphics.drawString(text, x, y, anchor);
    }
}
