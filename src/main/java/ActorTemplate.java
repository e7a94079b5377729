/*
 * Holds up to 15 actor templates, read from a data stream by read, which stores each one in the
 * static templates array at its own id. Lookups go through getById, which turns an unset or
 * out-of-range id into null. The getItems, getEquips and getSkills helpers each build a fresh
 * Vector by resolving one of the template's id arrays against Ability, Board or Profile. Each
 * template's flag byte marks whether findNextSlot may stop on its slot, and resetFlags clears the
 * flag on every loaded template.
 */
import java.io.DataInputStream;
import java.util.Vector;

public final class ActorTemplate {
   /**
    * Read by getAttribute as rows of two values: row r, column c sits at index 2r+c, so row 3,
    * column 1 is index 7.
    */
   public static final short[] table = {93, 114, 93, 114, 77, 75, 51, 111, 71, 162, 24, 163, 41, 74, 2, 38, 22, 125, 120, 65, 68, 32, 114, 25, 158, 41, 147, 96, -1, -1};
   /**
    * Indexed by template id; read fills the slots, and findNextSlot and resetFlags walk all 15 of
    * them.
    */
   public static ActorTemplate[] templates = new ActorTemplate[15];
   String name;
   byte id;
   byte flag;
   byte[] itemIds;
   byte[] skillIds;
   byte[] equipIds;
   public static Vector pendingList;
   public static Vector readyList;

   /**
    * True for 50 through 79; 80 is already out.
    */
   public static final boolean isInRange(byte value) {
      return value >= 50 && value < 80;
   }

   public static final String getName(byte id) {
      ActorTemplate template;
      // An unknown id gives the empty string rather than null.
      return (template = getById(id)) != null ? template.name : "";
   }

   public static final int getAttribute(int row, byte column) {
      // No bounds check: a column above 1 reads into the next row's pair, and a row past the
      // table's end throws.
      int value = table[(row << 1) + column];
      return value;
   }

   public static final ActorTemplate getById(byte id) {
      try {
         // The mask reads the byte as unsigned, so negative ids become 128..255, fall past the 15
         // slots and reach the catch; an in-range id that was never read returns null directly.
         return templates[id & 255];
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Moves by step from start, wrapping between 14 and 0, until it reaches a slot whose template
    * has a non-zero flag, or comes back to start, which it then returns. Example: step 1, start
    * 13, slot 14 unflagged, 15 wraps to 0, which is flagged, so it returns 0. With a negative
    * start, running past 14 returns -1 instead of wrapping; start -1, step 1 visits 0..14 and
    * returns -1 if none is flagged.
    */
   public static final int findNextSlot(int step, int start) {
      int slot = start;
      int origin = start;

      do {
         if ((slot += step) < 0) {
            slot = 14;
         } else if (slot >= 15) {
            if (origin < 0) {
               return -1;
            }

            slot = 0;
         }
      } while (slot != start && (templates[slot] == null || templates[slot].flag == 0));

      return slot;
   }

   public static final void resetFlags() {
      for (int i = 0; i < 15; i++) {
         if (templates[i] != null) {
            templates[i].flag = 0;
         }
      }
   }

   public static final Vector getItems(byte id) {
      Vector list = new Vector();
      ActorTemplate template;
      if ((template = getById(id)) == null) {
         return list;
      } else {
         // A null id array gives an empty list, and ids that Ability does not resolve are skipped.
         if (template.itemIds != null) {
            for (int i = 0; i < template.itemIds.length; i++) {
               Ability ability;
               if ((ability = Ability.getById(template.itemIds[i])) != null) {
                  list.addElement(ability);
               }
            }
         }

         return list;
      }
   }

   public static final Vector getEquips(byte id) {
      Vector list = new Vector();
      ActorTemplate template;
      if ((template = getById(id)) == null) {
         return list;
      } else {
         if (template.equipIds != null) {
            for (int i = 0; i < template.equipIds.length; i++) {
               Board board;
               // Boards whose state is not 0 are left out.
               if ((board = Board.getById(template.equipIds[i])) != null && board.state == 0) {
                  list.addElement(board);
               }
            }
         }

         return list;
      }
   }

   public static final Vector getSkills(byte id) {
      Vector list = new Vector();
      ActorTemplate template;
      if ((template = getById(id)) == null) {
         return list;
      } else {
         if (template.skillIds != null) {
            for (int i = 0; i < template.skillIds.length; i++) {
               // Each skill id yields a new Unit at 0,0 whose profile comes from Profile.
               byte skillId = template.skillIds[i];
               Unit unit;
               (unit = new Unit(0, 0)).profile = Profile.get(skillId);

               // attach the first entity of type 2 as the unit's species
               for (int n = 0; n < Entity.table.length; n++) {
                  if (Entity.table[n] != null && Entity.table[n].type == 2) {
                     unit.species = Entity.table[n];
                     break;
                  }
               }

               // Called only after both profile and species are set; the profile's start card is
               // then added and the unit refreshed before it is listed.
               unit.recomputeStats();
               unit.addNewCard(unit.profile.startCard, (byte)-1);
               Unit.refreshAndSelect(unit);
               list.addElement(unit);
            }
         }

         return list;
      }
   }

   /**
    * Reads the id byte, then three bytes that are mapped to item, skill and equip id arrays, then
    * the name. The result replaces any earlier template with the same id. A read failure returns
    * null. An id outside 0..14 also returns null, because the store throws after parsing, so
    * nothing is kept.
    */
   public static final ActorTemplate read(DataInputStream stream) {
      try {
         ActorTemplate template;
         (template = new ActorTemplate()).id = stream.readByte();
         template.itemIds = UnitType.getItemIds(stream.readByte());
         template.skillIds = UnitType.getSkillIds(stream.readByte());
         template.equipIds = Board.getEquipIds(stream.readByte());
         template.name = Utils.readString(stream);
         templates[template.id] = template;
         return template;
      } catch (Exception e) {
         return null;
      }
   }
}
