import javax.microedition.media.Manager;

/**
 * Plays the sound resource "id.wav" through MMAPI. A missing resource or sound device is ignored.
 */
public final class SoundPlayer {
    public static final void play(byte id) {
        try {
            Manager.createPlayer(Utils.openResource(id + ".wav"), "audio/x-wav").start();
        }
        catch (Exception e) {
        }
    }
}
