/*
 * Exercises AnimatedSprite and ImageCache on the shipped battle: how a unit's sprite picks a
 * sequence from its active card, how a one-shot effect sprite plays once and deactivates itself,
 * how the hit loop returns to the earlier sequence and spawns a death effect, and which image
 * slots each kind loads, including palette swapping.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class AnimatedSpriteTest {
    @Test
    public void spritesPlayTheirSequencesAndEffectsEndThemselves() throws Exception {
        Battle.quiet();
        Unit aldo = Battle.unit(0);
        AnimatedSprite sprite = aldo.sprite;
        assertEquals(29, sprite.sequences.length);
        assertEquals(-1, sprite.findIndex(99));
        // category 0 (sword) plays row 0: the attack column is code 8
        assertEquals(sprite.findIndex(8), sprite.findFrame(aldo, (byte)3, false));
        aldo.activeCard = null;
        // With no active card, findFrame gives -1 unless its last argument is true, which yields
        // the attack column again.
        assertEquals(-1, sprite.findFrame(aldo, (byte)3, false));
        assertEquals(sprite.findIndex(8), sprite.findFrame(aldo, (byte)3, true));
        // one pass of a three-pair sequence, then the effect removes itself
        AnimatedSprite effect = AnimatedSprite.create(32, 48, (byte)40);
        // The effect's first sequence code and its x position both equal the third argument, and
        // it shows no frame until its first update.
        assertEquals(40, effect.sequence[0]);
        assertEquals(40, effect.posX);
        assertEquals(-1, effect.currentFrame());
        int updates = 0;
        byte last = -1;
        // The 50-update bound makes an effect that never ends fail the test instead of hanging it;
        // last keeps the final frame actually shown.
        while (effect.active && updates < 50) {
            effect.update();
            if (effect.currentFrame() >= 0) {
                last = effect.currentFrame();
            }
            updates++;
        }
        assertFalse(effect.active);
        assertEquals(effect.frameCount() - 1, last);
        assertEquals(0, effect.loopCount);
        // the cached frames are shared by every sprite of one name
        assertSame(sprite.frames, new AnimatedSprite("100", (byte)0).frames);
        assertEquals(3, AnimatedSprite.getKindCode((byte)32));
        // getKindCode maps 32 to kind 3, and asking for kind 3 gives the index of sequence code
        // 32.
        assertEquals(effect.findIndex(32), effect.getFrameForKind((byte)3, true));
    }

    @Test
    public void hitLoopReturnsToThePreviousSequenceAndKindTwoKills() throws Exception {
        BattleMap map = Battle.quiet();
        Unit grunt = Battle.unit(2);
        AnimatedSprite sprite = grunt.sprite;
        int idle = sprite.currentSequence;
        sprite.applyAction(grunt, (byte)2, true);
        // Forcing kind 2 with one loop left, then updating up to 30 times until the kind changes,
        // must restore the idle sequence, leave loopCount at -1, create a death sprite and add one
        // map effect.
        sprite.kind = 2;
        sprite.loopCount = 1;
        for (int i = 0; i < 30 && sprite.kind == 2; i++) {
            sprite.update();
        }
        assertEquals(idle, sprite.currentSequence);
        assertEquals(-1, sprite.loopCount);
        assertNotNull(grunt.deathSprite);
        assertEquals(1, BattleMap.effects.size());
    }

    @Test
    public void imageSlotsLoadByKindAndPalettesAreReplaced() throws Exception {
        Battle.quiet();
        assertNotNull(ImageCache.images[0]);
        assertNull(ImageCache.images[10]);
        // Kind 1 fills slot 10, kind 2 clears it and fills slot 12, and ensureBoss fills slot 14.
        ImageCache.loadByKind((byte)1);
        assertNotNull(ImageCache.images[10]);
        ImageCache.loadByKind((byte)2);
        assertNull(ImageCache.images[10]);
        assertNotNull(ImageCache.images[12]);
        ImageCache.ensureBoss();
        assertNotNull(ImageCache.images[14]);
        // palette 1 replaces the colours of 2.png: index 1 becomes magenta
        int[] pixel = new int[1];
        // Reads the single pixel at (1, 1), first with palette 1, then with palette 0 for the
        // image's own colour.
        ImageCache.getImage(2, 1, 0).getRGB(pixel, 0, 1, 1, 1, 1, 1);
        assertEquals(0xFF00FF, pixel[0] & 0xFFFFFF);
        ImageCache.getImage(2, 0, 0).getRGB(pixel, 0, 1, 1, 1, 1, 1);
        assertEquals(0x0A141E, pixel[0] & 0xFFFFFF);
        // no PLTE chunk, or no file
        assertNull(ImageCache.loadImage("battle.dat", 0, 0));
        // Slot 5 with these arguments has no file, so null.
        assertNull(ImageCache.getImage(5, 0, 1));
    }
}
