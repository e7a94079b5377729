/*
 * Checks ActorTemplate against the shipped battle that Battle.quiet loads: template names, each
 * template's items, equipment and skill units, the wrap-around search for flagged slots, flag
 * reset, and rejection of records with out-of-range ids.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class ActorTemplateTest {
    @Test
    public void templatesListTheirItemsEquipmentAndSkills() throws Exception {
        Battle.quiet();
        assertEquals("Aldo", ActorTemplate.getName((byte)0));
        // An unused id gives an empty name rather than null.
        assertEquals("", ActorTemplate.getName((byte)9));
        Vector items = ActorTemplate.getItems((byte)0);
        assertEquals(2, items.size());
        assertEquals("Potion", ((Ability)items.elementAt(0)).def.name);
        // only boards whose state is 0
        Vector equips = ActorTemplate.getEquips((byte)0);
        assertEquals(1, equips.size());
        assertEquals("Iron Board", ((Board)equips.elementAt(0)).name);
        Vector skills = ActorTemplate.getSkills((byte)0);
        assertEquals(2, skills.size());
        Unit archer = (Unit)skills.elementAt(1);
        assertEquals(1, archer.profile.id);
        assertEquals(2, archer.species.type);
        assertEquals("Bow", archer.activeCard.def.name);
        // A skill unit is built with hp equal to its stat 6.
        assertEquals(archer.stats[6], archer.hp);
        assertEquals(0, ActorTemplate.getItems((byte)12).size());
    }

    @Test
    public void slotSearchWrapsAndFlagsReset() throws Exception {
        Battle.quiet();
        ActorTemplate.getById((byte)3).flag = 1;
        // With template 3 flagged, searches in either direction and from any start, including 3
        // itself and -1, land on 3.
        assertEquals(3, ActorTemplate.findNextSlot(1, 0));
        assertEquals(3, ActorTemplate.findNextSlot(-1, 0));
        assertEquals(3, ActorTemplate.findNextSlot(1, 3));
        assertEquals(3, ActorTemplate.findNextSlot(1, -1));
        ActorTemplate.resetFlags();
        assertEquals(0, ActorTemplate.getById((byte)3).flag);
        // After the reset no slot is flagged, so a forward search gives -1, while the backward
        // search from 4 is expected to return 4.
        assertEquals(-1, ActorTemplate.findNextSlot(1, -1));
        assertEquals(4, ActorTemplate.findNextSlot(-1, 4));
        // an id outside 0..14 stores nothing
        assertNull(ActorTemplate.read(Battle.stream(new byte[] {20, 0, 0, 0, 0, 1, 65})));
        assertNull(ActorTemplate.getById((byte)-1));
    }
}
