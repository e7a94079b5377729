/*
 * Checks Unit's rules against the quiet battle: holding, using and applying cards, stat
 * recomputation, gold limits, attack damage, movement range and paths, attack range and target
 * search, and summoning. Units are taken from Battle.unit by index and cards are found by name
 * with the card helper. Tests change card definitions, species rates, stats and the static
 * Unit.gold, so all but the gold test begin with Battle.quiet.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class UnitTest {
    /**
     * Returns the first card in the unit's hand whose definition name matches exactly, or null
     * when none does.
     */
    private static Ability card(Unit unit, String name) {
        for (int i = 0; i < unit.cards.size(); i++) {
            Ability ability = (Ability)unit.cards.elementAt(i);
            if (ability.def.name.equals(name)) {
                return ability;
            }
        }
        return null;
    }

    @Test
    public void cardsAreHeldUsedAndApplied() throws Exception {
        BattleMap map = Battle.quiet();
        Unit aldo = Battle.unit(0);
        assertEquals("Sword", aldo.activeCard.def.name);
        // at most six cards
        for (int i = 0; i < 3; i++) {
            // Three adds succeed and the fourth is refused, so Aldo starts with three cards.
            assertTrue(aldo.addNewCard((byte)3, (byte)-1));
        }
        assertFalse(aldo.addNewCard((byte)3, (byte)-1));
        assertFalse(aldo.addCard(null));
        // a bow is not a Swordsman's card: promoting it leaves the sword active
        Unit.refreshAndClear(aldo);
        aldo.cards.removeElementAt(5);
        // Removing index 5 after refreshAndClear frees one slot for the bow.
        assertTrue(aldo.addNewCard((byte)1, (byte)-1));
        assertTrue(aldo.promoteCard(card(aldo, "Bow")));
        assertEquals("Sword", aldo.activeCard.def.name);
        // a potion is refused at full hp and spent when it heals
        Ability potion = card(aldo, "Potion");
        // At full hp the potion is refused, the overlay shows string 88 and the potion keeps its
        // single use.
        assertFalse(Unit.applyCard(aldo, potion, false));
        assertEquals(GameCanvas.getString(88), map.overlay.text);
        assertEquals(1, potion.uses);
        aldo.hp = (byte)(aldo.stats[6] - 4);
        // With hp 4 below the maximum, the potion heals to full, spends its last use and leaves
        // the hand.
        assertTrue(Unit.applyCard(aldo, potion, true));
        assertEquals(aldo.stats[6], aldo.hp);
        assertFalse(aldo.cards.contains(potion));
        assertTrue(map.overlay.text.endsWith(GameCanvas.getString(56)));
        // a ring raises its stat, clamped at 60
        aldo.stats[0] = 59;
        // Card 5 raises stat 0, and from 59 the result is held at 60.
        assertTrue(Unit.applyCard(aldo, Ability.getById((byte)5), false));
        assertEquals(60, aldo.stats[0]);
        // a pouch gives 100 to 300 gold
        assertTrue(Unit.applyCard(aldo, Ability.getById((byte)4), false));
        // The pouch adds 100 to 300, so this range means gold stood at 5000 before it.
        assertTrue(Unit.gold >= 5100 && Unit.gold <= 5300);
        // using the sword spends a use; at zero it goes and the next usable card is active
        Ability sword = aldo.activeCard;
        sword.uses = 1;
        // With one use left, consuming the sword removes it, and activeCard is null afterwards.
        aldo.consumeCard(sword, true);
        assertFalse(aldo.cards.contains(sword));
        assertNull(aldo.activeCard);
    }

    @Test
    public void cardBoostsRaiseStatsOnceAndLeaveTheSpeciesRates() throws Exception {
        Battle.quiet();
        Unit aldo = Battle.unit(0);
        byte[] rates = {50, 40, 30, 40, 20, 30, 60, 0};
        // A copy of the rates is installed so the last check can show recomputeStats leaves the
        // species array untouched.
        aldo.species.growthRates = (byte[])rates.clone();
        // Setting bit 9 on the charm's definition makes it count as the boost. Worked value: (50 +
        // 10) * 10 / 100 = 6, and 8 + 6 = 14.
        card(aldo, "Revive Charm").def.flags |= 1 << 9;
        aldo.rank = 9;
        aldo.recomputeStats();
        // base 8 + (50 + 10 boost) * (rank + 1) / 100
        assertEquals(14, aldo.stats[0]);
        // A second recompute gives the same stats, so the boost is applied once and not added
        // again.
        byte[] stats = (byte[])aldo.stats.clone();
        aldo.recomputeStats();
        assertArrayEquals(stats, aldo.stats);
        assertArrayEquals(rates, aldo.species.growthRates);
    }

    @Test
    public void aCardOfTheHighestTypeShowsItsIconWhenRemoved() throws Exception {
        BattleMap map = Battle.quiet();
        Unit aldo = Battle.unit(0);
        Ability potion = card(aldo, "Potion");
        // Category 11 makes the removed potion show the icon at index 11 of the map's item
        // sprites.
        potion.def.category = 11;
        aldo.removeCard(potion, true, true);
        assertSame(map.itemSprites.images[11], map.overlay.icon);
    }

    @Test
    public void goldStaysWithinBounds() {
        // Adding past 9999999 holds gold at that value, and subtracting below zero holds it at 0.
        Unit.gold = 9999990;
        Unit.addGold(50);
        assertEquals(9999999, Unit.gold);
        Unit.gold = 30;
        Unit.addGold(-100);
        assertEquals(0, Unit.gold);
    }

    @Test
    public void attackDamageCountsStatsCounterTerrainAndClasses() throws Exception {
        BattleMap map = Battle.quiet();
        Unit aldo = Battle.unit(0);
        Unit grunt = Battle.unit(2);
        Ability sword = aldo.activeCard;
        // (6 card + 10 strength with the sword's +2) - 5 counter, doubled against class 3
        assertEquals(22, Unit.computeAttackDamage(aldo, sword, grunt, false));
        // The true flag doubles the result from 22 to 44.
        assertEquals(44, Unit.computeAttackDamage(aldo, sword, grunt, true));
        // With no defender there is no counter and no class doubling: 6 + 10 = 16.
        assertEquals(16, Unit.computeAttackDamage(aldo, sword, null, false));
        // forest gives the defender one more point of counter
        grunt.setTile(4, 2);
        // On forest the counter is 6: (16 - 6) * 2 = 20.
        assertEquals(20, Unit.computeAttackDamage(aldo, sword, grunt, false));
        grunt.stats[3] = 60;
        // A counter of 60 exceeds the attack, and the damage is held at 1.
        assertEquals(1, Unit.computeAttackDamage(aldo, sword, grunt, false));
        aldo.stats[0] = 60;
        grunt.stats[3] = 0;
        // With strength 60 and no counter the result is held at 99.
        assertEquals(99, Unit.computeAttackDamage(aldo, sword, grunt, true));
        assertEquals(60, Unit.getEffectiveStat(aldo, (byte)0));
        assertEquals(0, Unit.getEffectiveStat(aldo, (byte)8));
        // type triangle: a sword (0) beats a bow (3), the bow does not beat the sword
        Unit bren = Battle.unit(1);
        assertTrue(Unit.hasAdvantageOver(aldo, bren));
        assertFalse(Unit.hasAdvantageOver(bren, aldo));
    }

    @Test
    public void moveRangeAndPathFollowTheTerrainAndEnemies() throws Exception {
        BattleMap map = Battle.quiet();
        Unit aldo = Battle.unit(0);
        // The flood fill writes the remaining move points into each reachable tile, indexed row
        // then column. Aldo's own tile (2,5) keeps all 4, three tiles right has 1 and four tiles
        // right has 0.
        Unit.floodFill(map.moveGrid, aldo.tileX, aldo.tileY, 4, -1, aldo.profile.unitClass, aldo.team, false, aldo.profile.id);
        assertEquals(4, map.moveGrid[5][2]);
        assertEquals(1, map.moveGrid[5][5]);
        assertEquals(0, map.moveGrid[5][6]);
        // planMoveTo returns direction steps, decoded by the loop below as 1 right, 2 down, 3 left
        // and 4 up, and also sets targetX and mode 1.
        Vector path = aldo.planMoveTo(4, 4, true, false);
        assertEquals(3, path.size());
        assertEquals(4, aldo.targetX);
        assertEquals(1, aldo.mode);
        int x = aldo.tileX;
        int y = aldo.tileY;
        for (int i = 0; i < path.size(); i++) {
            byte step = ((byte[])path.elementAt(i))[0];
            x += step == 1 ? 1 : step == 3 ? -1 : 0;
            y += step == 2 ? 1 : step == 4 ? -1 : 0;
        }
        assertEquals(4, x);
        assertEquals(4, y);
        // an enemy blocks its tile, an ally does not
        Battle.unit(2).setTile(3, 5);
        Battle.unit(1).setTile(2, 4);
        map.fillMap(map.moveGrid, 0);
        // From (2,5) with 2 points, the enemy's tile (3,5) stays 0 while the ally's tile (2,4) is
        // still entered with 1 point left.
        Unit.floodFill(map.moveGrid, 2, 5, 2, -1, (byte)0, (byte)0, false, (byte)0);
        assertEquals(0, map.moveGrid[5][3]);
        assertEquals(1, map.moveGrid[4][2]);
        // Terrain -1 costs 10000, far beyond any move range here.
        assertEquals(10000, Unit.getMoveCost(-1, 0, (byte)0, (byte)0, (byte)0));
    }

    @Test
    public void rangeDecidesAttacksAndTargets() throws Exception {
        BattleMap map = Battle.quiet();
        Unit bren = Battle.unit(1);
        Unit grunt = Battle.unit(2);
        Ability bow = bren.activeCard;
        // Of the positions tried, only (4,7) and (5,7) let the bow reach the Grunt. An ally is
        // never a valid target, and after endTurn no attack is allowed.
        assertFalse(bren.canAttack(bow, grunt, 3, 7, false));
        assertTrue(bren.canAttack(bow, grunt, 4, 7, false));
        assertTrue(bren.canAttack(bow, grunt, 5, 7, false));
        assertFalse(bren.canAttack(bow, grunt, 6, 7, false));
        assertFalse(bren.canAttack(bow, Battle.unit(0), 4, 7, false));
        bren.endTurn();
        assertFalse(bren.canAttack(bow, grunt, 4, 7, false));
        // enemies in range, and the breakable rock as a target marker
        bren.setTile(6, 5);
        Unit[] targets = bren.findNearbyUnits(6, 5, (byte)0);
        assertEquals(2, targets.length);
        // From (6,5) the search returns the Grunt at column 8 and a mode-4 marker for the rock at
        // (7,3). Their order is not fixed, hence the tileX checks.
        assertSame(grunt, targets[0].tileX == 8 ? targets[0] : targets[1]);
        Unit marker = targets[0].tileX == 7 ? targets[0] : targets[1];
        assertEquals(3, marker.tileY);
        assertEquals(4, marker.mode);
        Unit[] allies = Battle.unit(0).findUnitsInRange(null, 2, 5, 0, 2, (byte)2);
        assertEquals(2, allies.length);
    }

    @Test
    public void summonsTakeFreeSpeciesSlotsUntilNoneIsLeft() throws Exception {
        BattleMap map = Battle.quiet();
        Unit mira = Battle.unit(4);
        // The first summon takes species slot 5 and the next takes slot 6, and a third finds none
        // free and returns null. A summon shares Mira's stats array and starts with status 1.
        Unit first = Unit.summonUnit(mira, (byte)6, (byte)2);
        assertEquals(5, first.species.kindId);
        assertEquals(2, first.team);
        assertTrue(first.hasStatus((byte)1));
        assertSame(mira.stats, first.stats);
        assertEquals("Heal", first.activeCard.def.name);
        assertEquals(6, Unit.summonUnit(mira, (byte)6, (byte)2).species.kindId);
        assertNull(Unit.summonUnit(mira, (byte)6, (byte)2));
        // a dead summon frees its slot
        first.hp = 0;
        assertNotNull(Unit.summonUnit(mira, (byte)6, (byte)2));
        assertFalse(map.units.contains(first));
    }
}
