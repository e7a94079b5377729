/*
 * Drives the script interpreter through the Battle test helper. Each test loads the shipped battle
 * or a quiet one, builds a scene from raw opcodes with Battle.Script, starts it, and ticks the
 * game until the scene finishes or a tick bound runs out. Assertions read back static state
 * (GameState.states, Unit.gold, Scene.scenes) and the map's flags, so every test calls Battle.load
 * or Battle.quiet before touching that state. Conditions and their jumps, timed boxes, stat
 * changes, camera waits, the standalone move queue and the byte reader each get their own test.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ScriptCommandTest {
    @Test
    public void shippedScriptRunsToItsEnd() throws Exception {
        BattleMap map = Battle.load();
        Scene main = Scene.find((byte)0);
        // The 3000-tick bound stops a stuck script from looping forever; the assertion expects the
        // main scene to finish well within it.
        assertTrue(Battle.run(main, 3000));
        assertTrue(map.ready);
        assertFalse(map.inputEnabled);
        // No scene is left active after the run, including the scenes the script itself started.
        for (int i = 0; i < Scene.scenes.size(); i++) {
            assertFalse(((Scene)Scene.scenes.elementAt(i)).active);
        }
        assertTrue(map.defeatRequested);
        assertEquals(1, map.currentTurn);
        // moves: planned walk, a parallel step and walk, tile set, teleport-like tile change
        assertTile(Battle.unit(0), 3, 5);
        assertTile(Battle.unit(1), 3, 7);
        assertTile(Battle.unit(2), 6, 5);
        assertTile(Battle.unit(3), 9, 6);
        assertTile(Battle.unit(4), 1, 5);
        assertTile(Battle.unit(5), 1, 7);
        // the lethal scripted hit hid the Grunt, whose death started scene 1
        assertTrue(Battle.unit(2).hasStatus((byte)1));
        // An index equal to the step count means scene 1 ran every one of its steps after the
        // Grunt's death started it.
        assertEquals(Scene.find((byte)1).sequence.steps.length, Scene.find((byte)1).sequence.index);
        assertEquals(19, Battle.unit(2).hp);
        assertEquals(5, Battle.unit(3).kind);
        assertEquals(0, Battle.unit(3).sprite.facing);
        assertTrue(Battle.unit(5).hasStatus((byte)1));
        assertEquals(3, map.tileMap[3][7]);
        assertEquals(5300, Unit.gold);
        assertEquals("Power Ring", ((Ability)Battle.unit(0).cards.lastElement()).def.name);
        assertEquals(1, ActorTemplate.getById((byte)0).flag);
        assertEquals(2, Board.getById((byte)1).state);
        // The script sets every state from 3 to 7 to 1 except state 4, which must still read 0.
        for (int i = 3; i <= 7; i++) {
            assertEquals("state " + i, i == 4 ? 0 : 1, GameState.states[i]);
        }
        assertEquals(Scene.find((byte)2).sequence.steps.length, Scene.find((byte)2).sequence.index);
        // The victory text must be the most recent overlay, so it was added after every other
        // overlay.
        assertEquals("Victory!", ((TextEffect)GameCanvas.instance.overlays.lastElement()).text);
    }

    /**
     * Checks a unit's tile position, column first and then row.
     */
    private static void assertTile(Unit unit, int x, int y) {
        assertEquals(x, unit.tileX);
        assertEquals(y, unit.tileY);
    }

    @Test
    public void failedConditionJumpsAndPassedOneMovesOn() throws Exception {
        Battle.quiet();
        // State 1 is set by hand so the first condition, which needs state 1 set and state 2
        // clear, passes. State 2 is not written here, so step 2 fails.
        GameState.states[1] = 1;
        Scene scene = new Battle.Script()
            .op(30).s(3).b(1, 1, 1, 2)        // 0: state 1 set and 2 clear: passes
            .op(9, 10, 1)                     // 1
            .op(30).s(5).b(1, 2, 0)           // 2: state 2 set: fails, jumps to 5
            .op(9, 11, 1)                     // 3
            .op(42)                           // 4
            .op(33).s(7).b(0, 8, 9).s(1)      // 5: Aldo hp is 1? operator 9 never matches
            .op(9, 12, 1)                     // 6
            .op(37).s(9).b(2, 5).s(3)         // 7: three living units of team 0 or more
            .op(9, 13, 1)                     // 8
            .op(42).start();
        // Trace: step 0 passes and step 1 sets state 10. Step 2 fails and jumps to 5, skipping the
        // write to 11. Step 5 never matches and jumps to 7, skipping 12. Step 7 passes and step 8
        // sets 13.
        assertTrue(Battle.run(scene, 100));
        assertEquals(1, GameState.states[10]);
        assertEquals(0, GameState.states[11]);
        assertEquals(0, GameState.states[12]);
        assertEquals(1, GameState.states[13]);
    }

    @Test
    public void conditionPassingAsTheLastStepEndsTheScene() throws Exception {
        BattleMap map = Battle.quiet();
        map.ready = true;
        // The condition at op 31 is the final step. The test checks that a scene whose last step
        // is a passing condition still finishes.
        Scene scene = new Battle.Script().op(9, 22, 1).op(31).s(0).start();
        assertTrue(Battle.run(scene, 10));
        assertEquals(1, GameState.states[22]);
    }

    @Test
    public void eachBoxStaysForItsLifeBeforeTheNextStep() throws Exception {
        BattleMap map = Battle.quiet();
        new Battle.Script().op(7, 0).utf("One").op(7, 0).utf("Two").op(42).start();
        // After 39 ticks the first box is still shown, and two more ticks bring the second. Each
        // box therefore holds the script for 40 to 41 ticks before the next step runs.
        Battle.tick(39);
        assertEquals("One", map.overlay.text);
        Battle.tick(2);
        assertEquals("Two", map.overlay.text);
    }

    @Test
    public void statsAndHpAreSetAddedAndSubtractedWithinBounds() throws Exception {
        Battle.quiet();
        Unit aldo = Battle.unit(0);
        Scene scene = new Battle.Script()
            .op(38, 0, 8, 7).s(5)             // hp - 5
            .op(38, 0, 0, 6).s(100)           // stat 0 + 100, clamped to 60
            .op(38, 0, 1, 0).s(-4)            // stat 1 set to -4, clamped to 0
            .op(38, 0, 8, 6).s(50)            // hp + 50, clamped to the maximum
            .op(42).start();
        // The maximum hp is read before anything runs. Executing step 0 alone shows hp drops by
        // exactly 5 before the later steps clamp it back to that maximum.
        byte max = aldo.stats[6];
        scene.sequence.steps[0].execute();
        assertEquals(max - 5, aldo.hp);
        assertTrue(Battle.run(scene, 20));
        assertEquals(60, aldo.stats[0]);
        assertEquals(0, aldo.stats[1]);
        assertEquals(max, aldo.hp);
    }

    @Test
    public void turnConditionWaitsForTheTurnToEnd() throws Exception {
        BattleMap map = Battle.quiet();
        Scene scene = new Battle.Script()
            .op(35).s(2).b(0).s(-2)           // every second turn
            .op(9, 20, 1)
            .op(42).start();
        // Five ticks leave the index at 0 because the turn condition waits for a turn to end
        // instead of resolving at once.
        Battle.tick(5);
        assertEquals(0, scene.sequence.index);
        map.requestEndTurn();
        Battle.tick(1);
        assertEquals(2, scene.sequence.index);  // turn 1 is not a multiple of 2: jumped
        // Another turn is ended and the scene restarted, and this time the condition lets the run
        // reach the write to state 20.
        map.requestEndTurn();
        scene.start();
        assertTrue(Battle.run(scene, 10));
        assertEquals(1, GameState.states[20]);
    }

    @Test
    public void passedConditionBeforeAnotherPausesUntilTheNextTurn() throws Exception {
        BattleMap map = Battle.quiet();
        Scene scene = new Battle.Script()
            .op(57).s(3).b(0)                 // cursor mark 0: passes, and the next step is a condition
            .op(36).s(3).b(0)                 // column 0
            .op(9, 21, 1)
            .op(42).start();
        // The cursor-mark condition passes, and because the next step is also a condition, the
        // sequence pauses at index 1 until the end of turn below.
        Battle.tick(5);
        assertTrue(scene.sequence.paused);
        assertEquals(1, scene.sequence.index);
        map.requestEndTurn();
        assertTrue(Battle.run(scene, 10));
        assertEquals(1, GameState.states[21]);
    }

    @Test
    public void waitsEndWithTheirCameraFlashAndQuake() throws Exception {
        BattleMap map = Battle.quiet();
        Scene scene = new Battle.Script()
            .op(1, 1, 11, 9)                  // scroll to the far corner
            .op(4, 6)                         // flash for 6 updates
            .op(5, 2, 0)                      // quake for 100 ms
            .op(42).start();
        // Two ticks are too few for the scroll, so the scene stays on step 0 while the camera is
        // not ready.
        Battle.tick(2);
        assertFalse(map.cameraReady);
        assertEquals(0, scene.sequence.index);
        assertTrue(Battle.run(scene, 60));
        // The run reaching the end shows each wait finished in turn: camera ready, flash off and
        // the quake's cooldown over.
        assertTrue(map.cameraReady);
        assertEquals(16, map.camX);
        assertFalse(map.flashEnabled);
        assertFalse(map.cooldownActive);
    }

    @Test
    public void standaloneMoveQueueRunsUntilDone() throws Exception {
        BattleMap map = Battle.quiet();
        Unit bren = Battle.unit(1);
        // autoScroll is switched off first, so the final assertions show that draining the queue
        // turns it back on along with input.
        map.autoScroll = false;
        ScriptCommand.enqueue(bren, bren.planMoveTo(4, 8, false, false), (byte)1);
        assertTrue(ScriptCommand.hasPending());
        // Bounded at 100 calls so a queue that never drains fails the test instead of hanging it.
        for (int i = 0; i < 100 && ScriptCommand.hasPending(); i++) {
            ScriptCommand.runNext();
        }
        assertFalse(ScriptCommand.hasPending());
        assertEquals(4, bren.tileX);
        assertEquals(8, bren.tileY);
        assertTrue(map.autoScroll);
        assertTrue(map.inputEnabled);
    }

    @Test
    public void readerKeepsEachOperandShapeAndRefusesBadInput() throws Exception {
        Battle.quiet();
        // Op 13 with these area bytes gives kind 7 to units 2 and 3 but not to unit 0, as the
        // assertions below check.
        byte[] area = new Battle.Script().op(13, 1, 7).b(0, 0, 11, 9, 4).op(42).bytes();
        StepSequence seq = StepSequence.read(Battle.stream(area), null);
        assertEquals(42, seq.steps[1].opcode);
        seq.steps[0].execute();
        assertEquals(7, Battle.unit(2).kind);
        assertEquals(7, Battle.unit(3).kind);
        assertEquals(0, Battle.unit(0).kind);
        // a cut jump target and a negative count both drop the command
        assertNull(ScriptCommand.readCommand(Battle.stream(new byte[] {0, 1}), seq));
        assertNull(ScriptCommand.readCommand(Battle.stream(new byte[] {8, -1}), seq));
        // Two bytes of -1 are also refused by the sequence reader, which returns null for the
        // whole sequence.
        assertNull(StepSequence.read(Battle.stream(new byte[] {-1, -1}), null));
    }
}
