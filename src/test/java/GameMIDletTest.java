import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class GameMIDletTest {
    @Test
    public void startLoadsTheBattleAndItsLoopRunsAndDraws() throws Exception {
        BattleMap map = Battle.load();
        BattleMap started = Battle.startedMap;
        assertNotNull(started);
        assertTrue(started.time > 0);
        assertEquals(5, started.units.size());
        assertEquals(12, started.mapCols);
        assertEquals(4, Scene.scenes.size());
        assertTrue(Scene.find((byte)0).active);
        assertEquals("Obtained", GameCanvas.getString(51));
        // the map, then the unit on it: Aldo's blue block at tile (2,5)
        GameCanvas.instance.tick();
        Image screen = Image.createImage(176, 208);
        map.paint(screen.getGraphics());
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 8 - map.camX, 5 * 16 + 8 - map.camY, 1, 1);
        assertEquals(0x3C8C3C, pixel[0] & 0xFFFFFF);
        screen.getRGB(pixel, 0, 1, 2 * 16 + 8 - map.camX, 5 * 16 + 8 - map.camY, 1, 1);
        assertEquals(0x2850DC, pixel[0] & 0xFFFFFF);
        // a tall box sits on the screen's bottom edge, its bottom border whole
        map.showDialog("Title", "1\n2\n3\n4\n5\n6");
        map.paint(screen.getGraphics());
        int[] row = new int[map.overlay.width];
        screen.getRGB(row, 0, row.length, 4, 203, row.length, 1);
        for (int i = 0; i < row.length; i++) {
            assertEquals(0xFFFFFF, row[i] & 0xFFFFFF);
        }
    }

    @Test
    public void aUnitOfAnUndefinedSpeciesIsLeftOutAndTheRestLoads() throws Exception {
        Battle.load();
        // the shipped battle with the second unit's species set to 99, which it does not define
        BattleMap map = BattleMap.load("unknown-species.dat", 176, 208);
        GameCanvas.instance.show(map);
        assertEquals(4, map.units.size());
        assertNull(Battle.unit(1));
        assertEquals(4, Scene.scenes.size());
        Battle.tick(100);
        assertTrue(Scene.find((byte)0).sequence.index > 0);
    }
}
