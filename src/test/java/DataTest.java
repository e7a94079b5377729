/*
 * Checks the parsers and lookups behind tiles, card definitions and step sequences, using the
 * battle Battle.quiet loads and hand-built byte records. Chunked streams prove every record is
 * read whole even when each read yields a single byte, and Battle.Script builds step sequences
 * with their two-byte step count.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/**
 * Tiles, card definitions and step sequences.
 */
public class DataTest {
    @Test
    public void tileLookupsFallBackOffTheMap() throws Exception {
        BattleMap map = Battle.quiet();
        // forest at (4,2): speed -1, defence 1, value 2, cost 2 for class 0 and 1 for class 2
        assertEquals(-1, Tile.getSpeed(4, 2));
        assertEquals(1, Tile.getMoveCost(4, 2));
        assertEquals(2, Tile.getCooldown(4, 2));
        assertEquals(2, Tile.getProperty((byte)0, 4, 2));
        assertEquals(1, Tile.getProperty((byte)2, 4, 2));
        assertEquals(2, Tile.getPropertyAt(Battle.unit(0), 4, 2));
        assertEquals(2, Tile.getAttribute(7, 3, (byte)0));
        assertEquals(0, Tile.getAttribute(4, 2, (byte)0));
        // (-1, 0) lies outside the map and gives type -1; (12, 0) and (0, 10) are expected to give
        // the fallback values property 1 and speed 0.
        assertEquals(-1, Tile.getType(-1, 0));
        assertEquals(1, Tile.getProperty((byte)0, 12, 0));
        assertEquals(0, Tile.getSpeed(0, 10));
        // getCurrentProperty follows the static Tile.currentSet: set 0 gives 1 and set 2 gives 2
        // for class 0.
        Tile.currentSet = 0;
        assertEquals(1, Tile.getCurrentProperty((byte)0));
        Tile.currentSet = 2;
        assertEquals(2, Tile.getCurrentProperty((byte)0));
        // A two-byte record is too short, so readTile returns null.
        assertNull(Tile.readTile(Battle.stream(new byte[] {5, 0})));
    }

    @Test
    public void cardDefinitionsReadBothShapesAndFindEffects() throws Exception {
        Battle.quiet();
        UnitType sword = UnitType.findById((byte)0);
        // The two record shapes: the sword carries values and unit classes, the potion carries
        // bonuses instead, with bonus 2 being 10.
        assertTrue(sword.hasValues());
        assertTrue(sword.hasUnitClass((byte)3));
        assertFalse(sword.hasUnitClass((byte)0));
        UnitType potion = UnitType.findById((byte)3);
        assertFalse(potion.hasValues());
        assertEquals(10, potion.bonuses[2]);
        assertTrue(UnitType.findById((byte)2).hasFlag(27));
        // a cut record leaves the earlier entry in place
        assertNull(UnitType.read(Battle.stream(new byte[] {3, 1, 0, 1, 65})));
        assertSame(potion, UnitType.findById((byte)3));
        // Key 0 lists items 3 and 4; key 7 has no skill group, so null.
        assertArrayEquals(new byte[] {3, 4}, UnitType.getItemIds((byte)0));
        assertNull(UnitType.getSkillIds((byte)7));
        // the revive charm carries flag 0, and only cards of type 11 are skill effects
        Unit aldo = Battle.unit(0);
        assertEquals("Revive Charm", UnitType.findEffect(aldo, (byte)0).def.name);
        assertNull(UnitType.findEffect(Battle.unit(1), (byte)0));
        assertNull(UnitType.findSkillEffect(aldo, (byte)0));
        // Once the sword's category is 11, Aldo's active card counts as a skill effect.
        sword.category = 11;
        assertSame(aldo.activeCard, UnitType.findSkillEffect(aldo, (byte)0));
        // Flag 18 gives priority 2, flag 19 gives 3, and a card with neither gives 1.
        sword.flags = 1 << 18;
        assertEquals(2, UnitType.rollPriority(sword));
        sword.flags = 1 << 19;
        assertEquals(3, UnitType.rollPriority(sword));
        assertEquals(1, UnitType.rollPriority(potion));
    }

    @Test
    public void recordsAreReadWholeFromAStreamThatHandsOutOneByteAtATime() throws Exception {
        Battle.quiet();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // card 0 with two unit classes and nine values, card 3 with six bonuses
        out.write(new byte[] {0, 1, 0, 0, 0, 0, 1, 1, 0, 30, 0, 2, 0, 0, 0, 2, 3, 4, 1, 2, 3, 4, 5, 6, 7, 8, 9, 5});
        // writeInt writes the flag word big-endian; the sword record should yield unit classes 3
        // and 4, nine values, category 5 and flag 27.
        out.writeInt(1 << 27);
        out.write(new byte[] {3, 1, 0, 0, 0, 0, 1, 1, 0, 10, 0, 0, 0, 0, 1, 6, 5, 4, 3, 2, 1, 2});
        out.writeInt(1 << 4);
        // an item-id group and a skill-id group under key 0
        out.write(new byte[] {0, 3, 1, 2, 3, 0, 2, 4, 5, 42});
        DataInputStream in = Battle.chunked(bytes.toByteArray());
        UnitType sword = UnitType.read(in);
        assertArrayEquals(new byte[] {3, 4}, sword.unitClasses);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9}, sword.values);
        assertEquals(5, sword.category);
        assertTrue(sword.hasFlag(27));
        UnitType potion = UnitType.read(in);
        assertArrayEquals(new byte[] {6, 5, 4, 3, 2, 1}, potion.bonuses);
        assertTrue(potion.hasFlag(4));
        UnitType.readItemGroup(in);
        UnitType.readSkillGroup(in);
        assertArrayEquals(new byte[] {1, 2, 3}, UnitType.getItemIds((byte)0));
        assertArrayEquals(new byte[] {4, 5}, UnitType.getSkillIds((byte)0));
        assertEquals(42, in.readByte());
        // a scripted attack's five operands, then the step after it
        StepSequence seq = StepSequence.read(Battle.chunked(new Battle.Script().op(3, 1, 2, 0, 1, -5).op(55).bytes()), null);
        assertEquals(-5, seq.steps[0].argsOp3[4]);
        assertEquals(55, seq.steps[1].opcode);
    }

    @Test
    public void applyEffectUsesTheDefendersCardChosenByTheAttacker() throws Exception {
        Battle.quiet();
        Unit aldo = Battle.unit(0);
        Unit bren = Battle.unit(1);
        // attribute 6 of the bow is 1: the defender's type-11 card of bonus stat 4 is applied
        UnitType potion = UnitType.findById((byte)3);
        // With the potion as a type-11 card of bonus stat 4, applying raises Aldo's hp by 10, from
        // 5 to 15, and removes the potion from his cards.
        potion.category = 11;
        potion.bonusStat = 4;
        Ability held = (Ability)aldo.cards.elementAt(1);
        assertSame(potion, held.def);
        aldo.hp = 5;
        UnitType.applyEffect(bren, aldo);
        assertEquals(15, aldo.hp);
        assertFalse(aldo.cards.contains(held));
    }

    @Test
    public void stepSequenceEndIndexAndReading() throws Exception {
        Battle.quiet();
        StepSequence seq = StepSequence.read(Battle.stream(new Battle.Script().op(55).op(44).op(47).op(55).op(42).bytes()), null);
        assertEquals(5, seq.steps.length);
        // Advancing up to endIndex clears it to -1 and makes hasNext false even though two steps
        // remain.
        seq.endIndex = 3;
        assertTrue(seq.hasNext());
        seq.advance();
        seq.advance();
        assertTrue(seq.hasNext());
        seq.advance();
        assertEquals(-1, seq.endIndex);
        assertFalse(seq.hasNext());
        seq.endIndex = 4;
        // jumpTo also clears endIndex; index 4 is the last step.
        seq.jumpTo((short)4);
        assertEquals(-1, seq.endIndex);
        assertTrue(seq.isLast());
        assertSame(seq.steps[4], seq.currentStep());
        // completing a step whose code differs does nothing
        seq.jumpTo((short)1);
        seq.completeStep((byte)55);
        assertEquals(1, seq.index);
        seq.completeStep((byte)44);
        assertEquals(2, seq.index);
        // pause sets both the sequence's flag and Scene.paused, and resume clears both.
        seq.pause();
        assertTrue(Scene.paused);
        seq.resume();
        assertFalse(seq.paused);
        assertFalse(Scene.paused);
    }
}
