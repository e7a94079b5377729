/*
 * Exercises the UnitAction kinds one by one: walk, wait, renderer switch, attack, explosion,
 * teleport and spell. Each action is built from its kind byte, with the fields that kind reads set
 * by hand. An action advances through update(), which returns true once it is done. Tests call
 * update directly or let Battle.finish and Battle.tick drive it under a tick bound, then read
 * results back from units, the map's grids and counters, and BattleMap.effects.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class UnitActionTest {
    @Test
    public void walkFollowsThePathAndEndsOnItsLastTile() throws Exception {
        BattleMap map = Battle.quiet();
        Unit bren = Battle.unit(1);
        UnitAction walk = new UnitAction((byte)0);
        walk.mover = bren;
        walk.steps = bren.planMoveTo(5, 6, false, false);
        // planMoveTo from Bren's tile gives four one-tile steps to reach (5,6).
        assertEquals(4, walk.steps.size());
        assertTrue(Battle.finish(walk, 200));
        assertEquals(5, bren.tileX);
        assertEquals(6, bren.tileY);
        // Sprite position is the tile times 16, so (5,6) gives (80,96).
        assertEquals(80, bren.sprite.posX);
        assertEquals(96, bren.sprite.posY);
        // Facing 0 after moving right; the walk back left below must turn it to 1.
        assertEquals(0, bren.sprite.facing);
        assertEquals(5, map.cursorX);
        assertNull(map.followedUnit);
        // walking back left turns the sprite
        walk = new UnitAction((byte)0);
        walk.mover = bren;
        walk.kind = 1;
        walk.steps = bren.planMoveTo(4, 6, false, false);
        assertTrue(Battle.finish(walk, 100));
        assertEquals(1, bren.sprite.facing);
    }

    @Test
    public void waitEndsAfterItsCount() {
        UnitAction wait = new UnitAction((byte)1);
        // update counts calls, so with frameLimit 3 it reports done on the third call and not
        // before.
        wait.frameLimit = 3;
        assertFalse(wait.update());
        assertFalse(wait.update());
        assertTrue(wait.update());
    }

    @Test
    public void sceneSwitchEndsWhenTheGameIsShownAgain() throws Exception {
        BattleMap map = Battle.quiet();
        Renderer other = new Renderer() {
            public void update() {
            }

            public void paint(Graphics graphics) {
            }
        };
        UnitAction change = new UnitAction((byte)2);
        change.anchor = Battle.unit(3);
        change.renderer = other;
        // The switch hands the canvas to the other renderer after some ticks. update stays false
        // while waiting and while that renderer is shown, and turns true only once the map is
        // shown again.
        for (int i = 0; i < 50 && GameCanvas.instance.screen != other; i++) {
            assertFalse(change.update());
            Battle.tick(1);
        }
        assertSame(other, GameCanvas.instance.screen);
        assertFalse(change.update());
        GameCanvas.instance.show(map);
        assertTrue(change.update());
    }

    @Test
    public void lethalHitKillsThenReviveCardOrHidingResolvesIt() throws Exception {
        BattleMap map = Battle.quiet();
        Unit grunt = Battle.unit(2);
        Unit aldo = Battle.unit(0);
        Unit bren = Battle.unit(1);
        UnitAction attack = new UnitAction((byte)3);
        attack.leader = grunt;
        attack.addMember(aldo, (byte)2, (byte)-9, (byte)2);
        attack.addMember(bren, (byte)1, (byte)0, (byte)2);
        int cards = aldo.cards.size();
        Vector seen = new Vector();
        // Each TextEffect is recorded once when it first appears, since an effect can stay in the
        // list across several ticks.
        for (int i = 0; i < 400 && !attack.update(); i++) {
            Battle.tick(1);
            for (int n = 0; n < BattleMap.effects.size(); n++) {
                Object effect = BattleMap.effects.elementAt(n);
                if (effect instanceof TextEffect && !seen.contains(effect)) {
                    seen.addElement(effect);
                }
            }
        }
        assertTrue(attack.done);
        assertTrue(map.inputEnabled);
        assertEquals(2, seen.size());
        assertEquals("-9", ((TextEffect)seen.elementAt(0)).text);
        assertSame(map.missLabel, ((TextEffect)seen.elementAt(1)).label);
        // The kill counts once even though Aldo comes back. A revive card is spent, his hp returns
        // to the stats[6] maximum and status 1 is clear.
        assertEquals(1, map.killCount);
        assertFalse(aldo.hasStatus((byte)1));
        assertEquals(aldo.stats[6], aldo.hp);
        assertEquals(cards - 1, aldo.cards.size());
        assertNull(map.attackingUnit);
        // without a revive card the unit is hidden
        UnitAction.killUnit(bren);
        bren.updateUnit();
        assertTrue(bren.hasStatus((byte)1));
        assertEquals(2, map.killCount);
    }

    @Test
    public void explosionChangesTheTileAndTeleportMovesTheUnit() throws Exception {
        BattleMap map = Battle.quiet();
        UnitAction explode = new UnitAction((byte)4);
        explode.startX = 7;
        explode.startY = 3;
        // An explosion at column 7, row 3 finishes in one update, writes 3 into tileMap[3][7] (row
        // first) and adds exactly one effect.
        assertTrue(explode.update());
        assertEquals(3, map.tileMap[3][7]);
        assertEquals(1, BattleMap.effects.size());
        UnitAction teleport = new UnitAction((byte)6);
        teleport.leader = Battle.unit(0);
        // This Unit only carries the destination tile (10,2); row 2 times 16 gives posY 32.
        teleport.destination = new Unit(10, 2);
        assertTrue(teleport.update());
        assertEquals(10, Battle.unit(0).tileX);
        assertEquals(32, Battle.unit(0).sprite.posY);
    }

    @Test
    public void spellHealsItsAreaOrOneTargetUpToTheMaximum() throws Exception {
        BattleMap map = Battle.quiet();
        Unit aldo = Battle.unit(0);
        Unit bren = Battle.unit(1);
        Unit mira = Battle.unit(4);
        bren.setTile(3, 5);
        aldo.hp = 1;
        bren.hp = (byte)(bren.stats[6] - 1);
        Ability heal = mira.activeCard;
        // The expected heal comes from the same formula with no defender, so the test does not
        // hang on Mira's actual stat values.
        int amount = Unit.computeAttackDamage(mira, heal, null, false);
        UnitAction spell = new UnitAction((byte)7);
        spell.attacker = mira;
        spell.target = aldo;
        spell.skill = heal;
        assertTrue(Battle.finish(spell, 400));
        assertEquals(1 + amount, aldo.hp);
        // Bren, moved beside Aldo at (3,5), is healed by the area but only up to his maximum, and
        // unit 2 stays at its maximum.
        assertEquals(bren.stats[6], bren.hp);
        assertEquals(Battle.unit(2).stats[6], Battle.unit(2).hp);
        assertFalse(mira.active);
        // Aldo's tile in the area grid is back to 0 once the spell has ended.
        assertEquals(0, map.areaMap[5][2]);
        // a card without an area hits only the target; stats[5] 0 rules out a critical
        bren.hp = 1;
        aldo.stats[5] = 0;
        spell = new UnitAction((byte)7);
        spell.attacker = aldo;
        spell.target = bren;
        spell.skill = aldo.activeCard;
        assertTrue(Battle.finish(spell, 400));
        assertEquals(1 + Unit.computeAttackDamage(aldo, aldo.activeCard, null, false), bren.hp);
        assertFalse(spell.critical);
    }
}
