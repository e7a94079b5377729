/*
 * Decodes a byte-coded battle script from a DataInputStream into ScriptCommand objects and then
 * runs them against the shared static BattleMap gameClient. readCommand reads one opcode and its
 * operand bytes, shorts or UTF strings into opcode-specific fields. The owning StepSequence then
 * calls execute repeatedly; the stage field carries a command across calls until finishStep or
 * finish hands control back, and finish either advances the queue or jumps to the index in
 * shortArgs[0]. A separate static pendingQueue holds move commands built by enqueue, which runNext
 * drains one at a time in FIFO order. Every method first compares one guard field with
 * GuardTable.values and, on mismatch, does nothing or returns a default.
 */
import java.io.DataInputStream;
import java.util.Vector;

/**
 * One scripted step read from a stream. execute is called on it repeatedly until it completes and
 * hands control back to its StepSequence.
 */
public final class ScriptCommand {

   /**
    * Shared map that every opcode reads and changes; it must be assigned before readCommand meets
    * opcode 11 and before any execute call.
    */
   public static BattleMap gameClient;
   /**
    * Per-command progress across execute calls: 0 on the first call, 1 or 2 while waiting on the
    * camera, an effect or a pending action, and set to 3 or 0 by advance when the step finishes.
    */
   byte stage;
   /**
    * StepSequence that owns this command; execute and finish use it to jump, resume, pause and
    * advance.
    */
   StepSequence queue;
   /**
    * Action this command waits on; completeIfDone polls its update() and drops it once update()
    * returns true.
    */
   UnitAction pending;
   /**
    * Filled only by opcode 25 with the steps that lie between it and its end index, so that they
    * can run together.
    */
   ScriptCommand[] children;
   /**
    * Unit looked up in stage 0 and reused by later stages of the same command.
    */
   Unit target;
   /**
    * Stays -1 until readCommand overwrites it; enqueue sets -99 for the internal move commands.
    */
   byte opcode = -1;
   /**
    * Set only by the -99 case in execute; runNext reads it to decide when to remove the head of
    * pendingQueue.
    */
   boolean done;
   /**
    * For condition opcodes shortArgs[0] is the index that finish(false) jumps to; opcode 8 instead
    * uses the array as a list paired with stringArgs.
    */
   short[] shortArgs;
   byte[] argsOp1;
   byte[] argsOp2;
   byte[] argsOp3;
   byte[] argsOp4;
   byte[] argsOp5;
   public byte[] argsOp6;
   String textArg;
   public byte[] argsOp7;
   String stringArg;
   String[] stringArgs;
   byte[] argsOp9;
   byte[] argsOp10;
   String messageArg;
   byte[] argsOp12;
   byte[] argsOp13;
   byte[] argsOp13Extra;
   byte[] argsOp14;
   byte[] argsOp15;
   byte[] argsOp16;
   byte[] argsOp17;
   /**
    * Opcode 17 copies its four operand bytes here and sets it back to null after 40 calls; being
    * static, it is shared by all commands.
    */
   public static byte[] randomBuffer;
   /**
    * Number of execute calls made by the current opcode 17 command; reset to 0 when that command
    * starts.
    */
   public static byte counter;
   byte[] argsOp18;
   byte[] argsOp19;
   byte[] argsOp20;
   byte[] argsOp21;
   byte[] argsOp21Extra;
   byte[] argsOp22;
   byte[] argsOp23;
   byte[] argsOp24;
   short[] argsOp25;
   byte[] argsOp30;
   byte[] argsOp30Extra;
   byte[] argsOp33;
   byte[] argsOp34;
   byte[] argsOp35;
   byte[] argsOp36;
   byte[] argsOp37;
   byte[] argsOp38;
   byte[] argsOp39;
   byte[] argsOp40;
   byte[] argsOp41;
   byte[] argsOp45;
   byte[] argsOp46;
   byte[] argsOp48;
   byte[] argsOp49;
   byte[] argsOp50;
   byte[] argsOp52;
   byte[] argsOp53;
   byte[] argsOp54;
   byte[] argsOp56;
   byte[] argsOp57;
   byte[] argsOp58;
   byte[] argsOp59;
   byte[] argsOp60;
   byte[] argsOp62;
   byte[] argsOp63;
   String textValue;
   /**
    * FIFO of opcode -99 commands; only runNext executes them and only enqueue adds them.
    */
   public static Vector pendingQueue;
   // integrity values compared against GuardTable before each operation
   public static int guard14;
   public static int guard15;
   public static int guard16;
   public static int guard17;


   static {
      guard14 = 55724;
      guard15 = 39244;
      guard16 = 32371;
      guard17 = 19949;
      // Created once here and shared by every command.
      pendingQueue = new Vector();
   }

   /**
    * Executes only the head of pendingQueue, so later commands wait until the head reports done.
    * When the head finishes it is removed, and once the queue becomes empty autoScroll is set back
    * to true.
    */
   public static final void runNext() {
      if(guard14 != GuardTable.values[14]) {
         return;
      }

      if(!hasPending()) {
         return;
      } else {
         ScriptCommand command;
         (command = (ScriptCommand)pendingQueue.firstElement()).execute();
         if(command.done) {
            pendingQueue.removeElement(command);
            if(pendingQueue.size() == 0) {
               gameClient.autoScroll = true;
            }
         }

      }
   }

   /**
    * Returns false on a guard mismatch even if commands are queued, so runNext then skips its
    * work.
    */
   public static final boolean hasPending() {
      if(guard15 != GuardTable.values[15]) {
         return false;
      } else {
         return pendingQueue.size() > 0;
      }
   }

   /**
    * Builds one command and reads its operands; the stream is left positioned after them, ready
    * for the next command. The queue is attached before any read, so a returned command always
    * knows its StepSequence.
    */
   public static final ScriptCommand readCommand(DataInputStream stream, StepSequence taskQueue) {
      if(guard16 != GuardTable.values[16]) {
         return null;
      } else {
         try {
            ScriptCommand command;
            (command = new ScriptCommand()).queue = taskQueue;
            // The opcode byte is read as a signed value and picks which operand fields are filled;
            // execute later reads only those fields for the same opcode.
            command.opcode = stream.readByte();
            // Handles opcodes up to 44; each case allocates an array of the exact operand size and
            // readFully blocks until that many bytes arrive or throws EOFException.
            switch(command.opcode) {
            case 0:
               command.shortArgs = new short[1];
               command.shortArgs[0] = stream.readShort();
               break;
            case 1:
               command.argsOp1 = new byte[3];
               stream.readFully(command.argsOp1);
               break;
            case 2:
               command.argsOp2 = new byte[2];
               stream.readFully(command.argsOp2);
               break;
            case 3:
               command.argsOp3 = new byte[5];
               stream.readFully(command.argsOp3);
               break;
            case 4:
               command.argsOp4 = new byte[1];
               stream.readFully(command.argsOp4);
               break;
            case 5:
               command.argsOp5 = new byte[2];
               stream.readFully(command.argsOp5);
               break;
            case 6:
               command.argsOp6 = new byte[2];
               stream.readFully(command.argsOp6);
               command.textArg = stream.readUTF();
               break;
            case 7:
               command.argsOp7 = new byte[1];
               stream.readFully(command.argsOp7);
               command.stringArg = stream.readUTF();
               break;
            case 8:
               // The count is a signed byte, so a value above 127 becomes negative and the array
               // allocation throws, which the catch below turns into a null result.
               byte count = stream.readByte();
               command.shortArgs = new short[count];
               command.stringArgs = new String[count];

               for(int i = 0; i < count; ++i) {
                  command.shortArgs[i] = stream.readShort();
                  command.stringArgs[i] = stream.readUTF();
               }
               break;
            case 9:
               command.argsOp9 = new byte[2];
               stream.readFully(command.argsOp9);
               break;
            case 10:
               command.argsOp10 = new byte[1];
               stream.readFully(command.argsOp10);
               break;
            case 11:
               command.messageArg = stream.readUTF();
               // Unlike other opcodes, 11 acts while being read: it builds the extra box from the
               // message right away, and execute later only adds that box as an overlay.
               gameClient.extraBox = gameClient.addRow(null, command.messageArg, gameClient.boardWidthPx, -1);
               gameClient.extraBox.setOption((byte)0, true);
               gameClient.extraBox.setOption((byte)1, false);
               break;
            case 12:
               command.argsOp12 = new byte[4];
               stream.readFully(command.argsOp12);
               break;
            case 13:
               command.argsOp13 = new byte[2];
               stream.readFully(command.argsOp13);
               // The first operand byte picks the form: 0 reads one byte naming a single unit,
               // anything else reads five bytes (left, top, right, bottom, team mask) for an area,
               // as execute expects.
               if(command.argsOp13[0] == 0) {
                  command.argsOp13Extra = new byte[1];
               } else {
                  command.argsOp13Extra = new byte[5];
               }

               stream.readFully(command.argsOp13Extra);
               break;
            case 14:
               command.argsOp14 = new byte[7];
               stream.readFully(command.argsOp14);
               break;
            case 15:
               command.shortArgs = new short[1];
               command.shortArgs[0] = stream.readShort();
               command.argsOp15 = new byte[5];
               stream.readFully(command.argsOp15);
               break;
            case 16:
               command.shortArgs = new short[1];
               command.shortArgs[0] = stream.readShort();
               command.argsOp16 = new byte[3];
               stream.readFully(command.argsOp16);
               break;
            case 17:
               command.argsOp17 = new byte[4];
               stream.readFully(command.argsOp17);
               break;
            case 18:
               command.argsOp18 = new byte[6];
               stream.readFully(command.argsOp18);
               break;
            case 19:
               command.argsOp19 = new byte[7];
               stream.readFully(command.argsOp19);
               break;
            case 20:
               command.argsOp20 = new byte[4];
               stream.readFully(command.argsOp20);
               break;
            case 21:
               command.argsOp21 = new byte[1];
               stream.readFully(command.argsOp21);
               // Same single-or-area choice as opcode 13: 0 reads one unit byte, anything else
               // reads left, top, right, bottom and a team mask.
               if(command.argsOp21[0] == 0) {
                  command.argsOp21Extra = new byte[1];
               } else {
                  command.argsOp21Extra = new byte[5];
               }

               stream.readFully(command.argsOp21Extra);
               break;
            case 22:
               command.argsOp22 = new byte[1];
               stream.readFully(command.argsOp22);
               break;
            case 23:
               command.argsOp23 = new byte[2];
               stream.readFully(command.argsOp23);
               break;
            case 24:
               command.argsOp24 = new byte[5];
               stream.readFully(command.argsOp24);
               break;
            case 25:
               command.argsOp25 = new short[1];
               command.argsOp25[0] = stream.readShort();
            // After reading its short, opcode 25 falls through to the shared break; the labels
            // grouped here, and any unknown opcode, read no operands in this switch.
            case 26:
            case 27:
            case 28:
            case 29:
            case 42:
            case 43:
            case 47:
            case 55:
            default:
               break;
            case 30:
               command.shortArgs = new short[1];
               command.shortArgs[0] = stream.readShort();
               // Both list lengths are single signed bytes read before their contents; a length
               // above 127 is negative and fails allocation, which makes readCommand return null.
               command.argsOp30 = new byte[stream.readByte()];
               stream.readFully(command.argsOp30);
               command.argsOp30Extra = new byte[stream.readByte()];
               stream.readFully(command.argsOp30Extra);
               break;
            case 31:
            case 32:
            case 61:
               command.shortArgs = new short[1];
               command.shortArgs[0] = stream.readShort();
               break;
            case 33:
               command.shortArgs = new short[1];
               command.shortArgs[0] = stream.readShort();
               command.argsOp33 = new byte[5];
               stream.readFully(command.argsOp33);
               break;
            case 34:
               command.shortArgs = new short[1];
               command.shortArgs[0] = stream.readShort();
               command.argsOp34 = new byte[4];
               stream.readFully(command.argsOp34);
               break;
            case 35:
               command.shortArgs = new short[1];
               command.shortArgs[0] = stream.readShort();
               command.argsOp35 = new byte[3];
               stream.readFully(command.argsOp35);
               break;
            case 36:
               command.shortArgs = new short[1];
               command.shortArgs[0] = stream.readShort();
               command.argsOp36 = new byte[1];
               stream.readFully(command.argsOp36);
               break;
            case 37:
               command.shortArgs = new short[1];
               command.shortArgs[0] = stream.readShort();
               command.argsOp37 = new byte[4];
               stream.readFully(command.argsOp37);
               break;
            case 38:
               command.argsOp38 = new byte[5];
               stream.readFully(command.argsOp38);
               break;
            case 39:
               command.argsOp39 = new byte[4];
               stream.readFully(command.argsOp39);
               break;
            case 40:
               command.argsOp40 = new byte[3];
               stream.readFully(command.argsOp40);
               break;
            case 41:
               command.argsOp41 = new byte[1];
               stream.readFully(command.argsOp41);
               break;
            // Opcode 44 takes no operands; it is the last label, so control leaves the switch.
            case 44:
            }

            // Every command passes through this second switch as well; opcodes 45 to 64 read their
            // operands here, while those already handled above land on the empty default.
            switch(command.opcode) {
            case 45:
               command.argsOp45 = new byte[2];
               stream.readFully(command.argsOp45);
               break;
            case 46:
               command.argsOp46 = new byte[5];
               stream.readFully(command.argsOp46);
               break;
            case 47:
            case 55:
            case 61:
            default:
               break;
            case 48:
               command.argsOp48 = new byte[3];
               stream.readFully(command.argsOp48);
               break;
            case 49:
            case 51:
               // Opcodes 49 and 51 share this layout and both store their byte in argsOp49, which
               // is why execute's case 51 reads argsOp49.
               command.shortArgs = new short[1];
               command.shortArgs[0] = stream.readShort();
               command.argsOp49 = new byte[1];
               stream.readFully(command.argsOp49);
               break;
            case 50:
               command.argsOp50 = new byte[2];
               stream.readFully(command.argsOp50);
               break;
            case 52:
               command.argsOp52 = new byte[3];
               stream.readFully(command.argsOp52);
               break;
            case 53:
               command.argsOp53 = new byte[2];
               stream.readFully(command.argsOp53);
               break;
            case 54:
               command.argsOp54 = new byte[1];
               stream.readFully(command.argsOp54);
               break;
            case 56:
               command.shortArgs = new short[1];
               command.shortArgs[0] = stream.readShort();
               command.argsOp56 = new byte[2];
               stream.readFully(command.argsOp56);
               break;
            case 57:
               command.shortArgs = new short[1];
               command.shortArgs[0] = stream.readShort();
               command.argsOp57 = new byte[1];
               stream.readFully(command.argsOp57);
               break;
            case 58:
               command.argsOp58 = new byte[1];
               stream.readFully(command.argsOp58);
               break;
            case 59:
               command.argsOp59 = new byte[5];
               stream.readFully(command.argsOp59);
               break;
            case 60:
               command.argsOp60 = new byte[1];
               stream.readFully(command.argsOp60);
               break;
            case 62:
               command.argsOp62 = new byte[2];
               stream.readFully(command.argsOp62);
               break;
            case 63:
               command.shortArgs = new short[1];
               command.shortArgs[0] = stream.readShort();
               command.argsOp63 = new byte[2];
               stream.readFully(command.argsOp63);
               break;
            case 64:
               command.textValue = stream.readUTF();
            }

            // Reached after both switches; opcodes with no operands return a command whose
            // argument fields are all null.
            return command;
         } catch (Exception exception) {
            // Any failure while reading, such as end of stream, malformed UTF or a negative
            // length, drops the partly filled command and returns null.
            return null;
         }
      }
   }

   /**
    * Performs one slice of this command's work per call. Commands that finish at once call
    * finishStep on the first call; waiting commands set stage to 2 and poll the camera, an effect
    * flag or a pending action on later calls.
    */
   public final void execute() {
      if(guard15 != GuardTable.values[15]) {
         return;
      }
      switch(this.opcode) {
      case -99:
         // Internal move command: done simply mirrors the action's update() result, which runNext
         // checks after each call.
         this.done = this.pending.update();
         return;
      case 0:
         // Unconditional jump to shortArgs[0]; when the queue reports isLast, autoPlay is switched
         // on before jumping.
         if(this.queue.isLast()) {
            gameClient.autoPlay = true;
         }

         this.queue.jumpTo(this.shortArgs[0]);
         this.queue.resume();
         return;
      case 1:
         // Stage 0 points the camera (argsOp1[0] == 0 uses setTilePosition, anything else
         // setViewTile) and then breaks out; stage 2 finishes on a later call once cameraReady is
         // true.
         switch(this.stage) {
         case 0:
            if(this.argsOp1[0] == 0) {
               gameClient.setTilePosition(this.argsOp1[1], this.argsOp1[2]);
            } else {
               gameClient.setViewTile(this.argsOp1[1], this.argsOp1[2]);
            }

            this.stage = 2;
         case 1:
         default:
            break;
         case 2:
            if(gameClient.cameraReady) {
               this.finishStep();
            }
         }

         return;
      case 2: {
         // Plays the animation whose id is argsOp2[1] once on the unit found from argsOp2[0]; a
         // missing unit or an animation index below 0 skips the animation, and the step finishes
         // either way.
         this.target = gameClient.findUnitByType(this.argsOp2[0]);
         byte animation;
         if(this.target != null && (animation = this.target.sprite.findIndex((int)this.argsOp2[1])) >= 0) {
            this.target.sprite.setFrame((int)animation);
            this.target.sprite.kind = 8;
            this.target.sprite.loopCount = 1;
         }

         this.finishStep();
         return;
      }
      case 3:
         // Takes three calls at least: stage 0 finds the acting unit, stage 1 builds the type-3
         // action, stage 2 polls it until update() returns true.
         if(this.stage == 0) {
            this.target = gameClient.findUnitByType(this.argsOp3[0]);
            this.stage = 1;
            return;
         }

         if(this.stage == 1) {
            // On the first pass through stage 1 pending is still null, so the check lets the
            // action be built at once.
            if(this.pending != null && !this.pending.update()) {
               return;
            }

            Unit destination = gameClient.findUnitByType(this.argsOp3[1]);
            UnitAction command;
            (command = new UnitAction((byte)3)).leader = this.target;
            command.critical = this.argsOp3[2] == 1;
            // Stays 0 when the acting unit has no active card; otherwise it is the card's value
            // for index 8, passed along with the destination and operands [3] and [4].
            byte cardByte = 0;
            if(this.target.activeCard != null) {
               cardByte = Unit.getCardValue(this.target.activeCard, 8);
            }

            command.addMember(destination, this.argsOp3[3], this.argsOp3[4], cardByte);
            command.visible = false;
            this.pending = command;
            this.stage = 2;
            return;
         }

         this.completeIfDone();
         return;
      case 4:
         switch(this.stage) {
         case 0:
            // Starts a flash with length argsOp4[0] and the shared flash color, then waits until
            // flashEnabled goes false before finishing.
            gameClient.flash(this.argsOp4[0], Utils.flashColor);
            this.stage = 2;
         case 1:
         default:
            break;
         case 2:
            if(!gameClient.flashEnabled) {
               this.finishStep();
            }
         }

         return;
      case 5:
         switch(this.stage) {
         case 0:
            // The operand is scaled by 50, so a byte of 4 passes 200; the step finishes once
            // cooldownActive turns false.
            gameClient.vibrate(this.argsOp5[0] * 50, false);
            this.stage = 2;
         case 1:
         default:
            break;
         case 2:
            if(!gameClient.cooldownActive) {
               this.finishStep();
            }
         }

         return;
      case 6:
         // Shown only when argsOp6[1] is nonzero or Utils.flags[1] is set; otherwise the step
         // finishes at once without any text.
         if(this.argsOp6[1] != 0 || Utils.flags[1]) {
            if(this.stage == 0) {
               this.target = gameClient.findUnitByType(this.argsOp6[0]);
               // Screen mode 20 leaves the camera where it is; otherwise the camera moves to the
               // speaker and targetUnit is cleared.
               if(this.target != null && gameClient.screenMode != 20) {
                  gameClient.setViewTile(this.target.tileX, this.target.tileY);
                  gameClient.targetUnit = null;
               }

               this.stage = 2;
               return;
            }
            // After the camera settles, the text is attached to the unit if one was found, else to
            // an Entity with the same id (text mode 1 for entity type 5, else 0), else shown with
            // no speaker (-1).
            if(gameClient.cameraReady) {
               Entity entity;
               if(this.target != null) {
                  gameClient.showText(this.textArg, this.target);
               } else if((entity = Entity.get(this.argsOp6[0])) != null) {
                  int textMode = 0;
                  if(entity.type == 5) {
                     textMode = 1;
                  }

                  gameClient.showText(this.textArg, entity.kindId, textMode);
               } else {
                  gameClient.showText(this.textArg, (byte)-1, -1);
               }

               this.finishStep();
            }
            break;
         }

         this.finishStep();
         return;
      case 7:
         this.target = gameClient.findUnitByType(this.argsOp7[0]);
         gameClient.showMessage(this.target, this.stringArg);
         this.finishStep();
         return;
      case 9:
         // Writes argsOp9[1] into game state slot argsOp9[0]; conditions such as opcode 30 later
         // test these slots.
         GameState.setState(this.argsOp9[0], this.argsOp9[1]);
         this.finishStep();
         return;
      case 10:
         switch(this.stage) {
         case 0:
            // A type-1 action with a frame limit acts as a timed wait; stage 2 polls it through
            // completeIfDone.
            this.pending = new UnitAction((byte)1);
            this.pending.frameLimit = this.argsOp10[0];
            this.stage = 2;
         case 1:
         default:
            break;
         case 2:
            this.completeIfDone();
         }

         return;
      case 11:
         if(this.stage == 0) {
            // Stage 0 replaces the overlay with the box built by readCommand, turns on autoScroll
            // and autoPlay and calls Utils.readValue with the battle type, discarding its result.
            gameClient.overlay = null;
            if(gameClient.extraBox != null) {
               GameCanvas.instance.addOverlay(gameClient.extraBox);
            }

            gameClient.autoScroll = true;
            gameClient.autoPlay = true;
            Utils.readValue(gameClient.getBattleType(), 0);
            this.stage = 2;
            return;
         }

         // The map is finished only while the canvas shows gameClient; otherwise control falls
         // into the empty default and the check repeats on the next call.
         if(GameCanvas.instance.screen == gameClient) {
            gameClient.finishMap();
            this.finishStep();
            return;
         }
      case 8:
      default:
         return;
      case 12:
         return;
      case 13: {
         // argsOp13[1] is the kind to assign; the single form changes one unit, the area form
         // changes every unit matching the team mask inside the rectangle.
         byte kind = this.argsOp13[1];
         if(this.argsOp13[0] == 0) {
            Unit unit;
            (unit = gameClient.findUnitByType(this.argsOp13Extra[0])).kind = kind;
         } else {
            byte left = this.argsOp13Extra[0];
            byte top = this.argsOp13Extra[1];
            byte right = this.argsOp13Extra[2];
            byte bottom = this.argsOp13Extra[3];
            // collectAll is called with aliveOnly false, so units with status 1 are changed too;
            // the rectangle below is inclusive, e.g. left 2, top 3, right 4, bottom 5 covers x 2
            // to 4 and y 3 to 5.
            Vector units = this.collectAll(this.argsOp13Extra[4], false);

            for(int i = 0; i < units.size(); ++i) {
               Unit unit;
               if((unit = (Unit)units.elementAt(i)).tileX >= left && unit.tileX <= right && unit.tileY >= top && unit.tileY <= bottom) {
                  unit.kind = kind;
               }
            }
         }

         this.finishStep();
         return;
      }
      case 14:
         if(this.stage == 0) {
            // A missing unit finishes the step at once, so the later stage can use target without
            // a null check.
            this.target = gameClient.findUnitByType(this.argsOp14[0]);
            if(this.target == null) {
               this.finishStep();
               return;
            }

            // Operand layout: [0] unit; [1],[2] tile, or (-1,-1) to keep it; [3] facing mode for
            // setFacing; [4] kind; [5] 0 sets status 1, anything else clears it; [6] 0 moves
            // the camera first.
            if(this.argsOp14[6] == 0) {
               gameClient.setViewTile(this.target.tileX, this.target.tileY);
            }

            this.stage = 2;
            return;
         }

         // Changes are applied only after the camera settles, in this order: tile, status, kind,
         // facing.
         if(gameClient.cameraReady) {
            if(!isUnset(this.argsOp14[1], this.argsOp14[2])) {
               this.target.setTile(this.argsOp14[1], this.argsOp14[2]);
            }

            if(this.argsOp14[5] == 0) {
               this.target.setStatus((byte)1);
            } else {
               this.target.clearStatus((byte)1);
            }

            this.target.kind = this.argsOp14[4];
            setFacing(this.target, this.argsOp14[3]);
            this.finishStep();
            return;
         }
         break;
      case 15: {
         boolean inArea = false;
         if(this.stage == 0) {
            this.target = gameClient.findUnitByType(this.argsOp15[0]);
            this.stage = 2;
            return;
         }

         // Waits while screenMode is not 0; the position is tested only once the map is in mode 0.
         if(gameClient.screenMode != 0) {
            return;
         }

         // Passes only for a unit in mode 2 inside the inclusive rectangle x [1]..[3], y [2]..[4];
         // e.g. operands 5,1,8,4 accept tiles x 5 to 8 and y 1 to 4.
         if(this.target != null && this.target.mode == 2 && this.target.tileX >= this.argsOp15[1] && this.target.tileX <= this.argsOp15[3] && this.target.tileY >= this.argsOp15[2] && this.target.tileY <= this.argsOp15[4]) {
            inArea = true;
         }

         this.finish(inArea);
         return;
      }
      case 16: {
         if(this.stage == 0) {
            this.target = gameClient.findUnitByType(this.argsOp16[0]);
            this.stage = 2;
            return;
         }

         if(gameClient.screenMode != 0) {
            return;
         }

         boolean onTile = false;
         // Exact-tile test: the unit must be in mode 2 and sit on (argsOp16[1], argsOp16[2]);
         // otherwise finish(false) jumps to shortArgs[0].
         if(this.target != null && this.target.mode == 2 && this.target.tileX == this.argsOp16[1] && this.target.tileY == this.argsOp16[2]) {
            onTile = true;
         }

         this.finish(onTile);
         return;
      }
      case 17:
         if(this.stage == 0) {
            // Stage 0 copies the four operand bytes into the static buffer; each later call counts
            // once, and on the 40th the buffer is cleared and the step finishes.
            counter = 0;
            randomBuffer = new byte[4];
            randomBuffer[0] = this.argsOp17[0];
            randomBuffer[1] = this.argsOp17[1];
            randomBuffer[2] = this.argsOp17[2];
            randomBuffer[3] = this.argsOp17[3];
            this.stage = 1;
            return;
         }

         ++counter;
         if(counter >= 40) {
            randomBuffer = null;
            this.finishStep();
            return;
         }
         break;
      case 18:
         if(this.stage == 0) {
            this.target = gameClient.findUnitByType(this.argsOp18[0]);
            // A tile of (-1,-1) makes createPathTask plan a path to the unit's current tile.
            this.pending = createPathTask(this, this.target, this.argsOp18[1], this.argsOp18[2], this.argsOp18[4]);
            if(this.pending != null) {
               // Speed is 8 divided by the operand using integer division: 1 gives 8, 2 gives 4, 3
               // gives 2; a 0 operand throws ArithmeticException out of execute.
               this.pending.speed = (short)(8 / this.argsOp18[5]);
            }

            setFacing(this.target, this.argsOp18[3]);
            this.stage = 2;
            return;
         }

         this.completeIfDone();
         return;
      case 19:
         if(this.stage == 0) {
            this.target = gameClient.findUnitByType(this.argsOp19[0]);
            // When argsOp19[6] is 0 the found unit is replaced by the one Unit.summonUnit returns,
            // and that unit is the one moved and faced.
            if(this.argsOp19[6] == 0) {
               this.target = Unit.summonUnit(this.target, (byte)6, (byte)2);
            }

            setFacing(this.target, this.argsOp19[3]);
            UnitAction moveTask;
            if((moveTask = createPathTask(this, this.target, this.argsOp19[1], this.argsOp19[2], this.argsOp19[4])) != null) {
               moveTask.speed = (short)(8 / this.argsOp19[5]);
            }

            // If the unit's target already equals the destination and a unit stands there, the
            // move is skipped: mode goes to 0, a summoned unit is unregistered, and the step
            // finishes.
            if(this.target.targetX == this.argsOp19[1] && this.target.targetY == this.argsOp19[2] && gameClient.unitAt(this.argsOp19[1], this.argsOp19[2]) != null) {
               this.target.mode = 0;
               if(this.argsOp19[6] == 0) {
                  this.target.unregister();
               }

               this.finishStep();
               return;
            }

            // Otherwise an effect of kind 39 is spawned at the unit's sprite position and the
            // command waits on the move action in stage 2.
            AnimatedSprite effect = AnimatedSprite.create(this.target.sprite.posX, this.target.sprite.posY, (byte)39);
            BattleMap.effects.addElement(effect);
            this.pending = moveTask;
            this.stage = 2;
            return;
         }

         this.completeIfDone();
         return;
      case 20:
         this.target = gameClient.findUnitByType(this.argsOp20[0]);
         // Restores hp to the value in stats[6] and sets facing; the unit is used without a null
         // check.
         this.target.hp = this.target.stats[6];
         setFacing(this.target, this.argsOp20[3]);
         this.finishStep();
         return;
      case 21: {
         Vector units = new Vector();
         if(this.argsOp21[0] == 0) {
            units.addElement(gameClient.findUnitByType(this.argsOp21Extra[0]));
         } else {
            // The area form collects units in the rectangle with inArea and aliveOnly both true,
            // so units that already have status 1 are left out.
            units = this.collectTargets(this.argsOp21Extra[4], this.argsOp21Extra[0], this.argsOp21Extra[1], this.argsOp21Extra[2], this.argsOp21Extra[3], true, true);
         }

         for(int i = 0; i < units.size(); ++i) {
            Unit unit;
            (unit = (Unit)units.elementAt(i)).setStatus((byte)1);
            AnimatedSprite effect = AnimatedSprite.create(unit.sprite.posX, unit.sprite.posY, (byte)38);
            BattleMap.effects.addElement(effect);
         }

         this.finishStep();
         return;
      }
      case 22:
         switch(this.stage) {
         case 0:
            this.target = gameClient.findUnitByType(this.argsOp22[0]);
            // A missing unit finishes immediately; otherwise the camera moves to it and stage 2
            // waits for cameraReady.
            if(this.target == null) {
               this.finishStep();
               break;
            }

            gameClient.setViewTile(this.target.tileX, this.target.tileY);
            this.stage = 2;
         case 1:
         default:
            break;
         case 2:
            if(gameClient.cameraReady) {
               this.finishStep();
            }
         }

         return;
      case 23: {
         Unit unit = gameClient.findUnitByType(this.argsOp23[0]);
         Ability ability = Ability.getById(this.argsOp23[1]);
         // With no unit found the ability is only shown in a dialog titled by string 51, using its
         // name and item image; with a unit, tryAttack is called with that ability.
         if(unit == null) {
            Ability.isUsable(ability);
            gameClient.showDialog(GameCanvas.getString(51), ability.def.name, unit, gameClient.itemSprites.images[Unit.getCardType(ability)], Utils.emptyText, -1);
         } else {
            gameClient.tryAttack(unit, ability);
         }

         this.finishStep();
         return;
      }
      case 24: {
         Ability first = Ability.getById(this.argsOp24[0]);
         Ability second = Ability.getById(this.argsOp24[1]);
         Ability third = Ability.getById(this.argsOp24[2]);
         int gold;
         // Gold comes from Utils.readValue at offset 3 and is added before the dialog text is
         // built.
         Unit.addGold(gold = Utils.readValue(this.argsOp24, 3));
         boolean firstUsable = Ability.isUsable(first);
         boolean secondUsable = Ability.isUsable(second);
         boolean thirdUsable = Ability.isUsable(third);
         // The dialog lists the gold followed by string 52, then the name of each ability whose
         // isUsable call returned true, one per line; e.g. 120 gold and only the second usable
         // gives "120", string 52, a newline, then that name.
         String text = new StringBuffer().append(gold).append(GameCanvas.getString(52)).append("\n").toString();
         if(firstUsable) {
            text = new StringBuffer().append(text).append(first.def.name).append("\n").toString();
         }

         if(secondUsable) {
            text = new StringBuffer().append(text).append(second.def.name).append("\n").toString();
         }

         if(thirdUsable) {
            text = new StringBuffer().append(text).append(third.def.name).toString();
         }

         gameClient.showDialog(GameCanvas.getString(51), text, null, null, Utils.emptyText, -1);
         this.finishStep();
         return;
      }
      case 25:
         if(this.stage == 0) {
            // Stage 0 marks the end index and captures the steps strictly between this one and it;
            // e.g. index 4 with end 8 captures steps 5, 6 and 7.
            this.queue.endIndex = this.argsOp25[0];
            Vector following = new Vector();

            for(int i = this.queue.index + 1; i < this.argsOp25[0]; ++i) {
               following.addElement(this.queue.steps[i]);
            }

            this.children = new ScriptCommand[following.size()];

            for(int i = 0; i < following.size(); ++i) {
               this.children[i] = (ScriptCommand)following.elementAt(i);
            }

            this.stage = 2;
            return;
         } else {
            boolean allDone = true;
            boolean resort = false;

            // Each later call drives the children together: their pending actions get pathing off
            // and skipUpdate on, so a child's advance returns without moving the shared queue.
            for(int i = 0; i < this.children.length; ++i) {
               if(this.children[i].pending != null) {
                  this.children[i].pending.pathing = false;
                  this.children[i].pending.skipUpdate = true;
                  if(this.children[i].pending.state == 0) {
                     resort = true;
                  }
               }

               // allDone is cleared whenever any child is still executed, so completion is seen on
               // the pass after the last child reaches stage 3.
               if(this.children[i].stage != 3) {
                  this.children[i].execute();
                  allDone = false;
               }
            }

            // If any child's action is in state 0, the unit list is re-sorted once after the loop.
            if(resort) {
               gameClient.units = gameClient.sortByPriority(gameClient.units);
            }

            if(allDone) {
               // Children are reset to stage 0 so they can run again if the queue returns to this
               // block, then the queue jumps past the block.
               for(int i = 0; i < this.children.length; ++i) {
                  this.children[i].stage = 0;
               }

               this.queue.jumpTo(this.argsOp25[0]);
               return;
            }
            break;
         }
      case 30: {
         // Passes only when every slot listed in argsOp30 holds 1 and every slot in argsOp30Extra
         // holds 0; e.g. lists {3,5} and {7} need states[3] and states[5] equal to 1 and states[7]
         // equal to 0.
         boolean allSet = true;
         for(int i = 0; i < this.argsOp30.length; ++i) {
            if(GameState.states[this.argsOp30[i]] != 1) {
               allSet = false;
               break;
            }
         }

         boolean allClear = true;

         for(int i = 0; i < this.argsOp30Extra.length; ++i) {
            if(GameState.states[this.argsOp30Extra[i]] != 0) {
               allClear = false;
               break;
            }
         }

         // On failure the queue is resumed before finish(false) jumps to shortArgs[0].
         if(!allSet || !allClear) {
            this.queue.resume();
         }

         this.finish(allSet && allClear);
         return;
      }
      case 31:
         this.finish(gameClient.ready);
         return;
      case 32:
         this.finish(gameClient.defeatRequested);
         return;
      case 33: {
         if(gameClient.screenMode != 0) {
            return;
         }

         if(this.stage == 0) {
            // Stage 0 only finds the unit; the comparison runs from the next call on, and only
            // while screenMode is 0.
            this.target = gameClient.findUnitByType(this.argsOp33[0]);
            this.stage = 2;
            return;
         }

         // argsOp33[1] names the stat (8 means current hp) and argsOp33[2] the comparison: 0
         // equal, 2 less than, 5 greater or equal; any other code never matches.
         int value = Utils.readValue(this.argsOp33, 3);
         byte stat = this.argsOp33[1];
         boolean matches = false;
         if(this.target != null) {
            switch(this.argsOp33[2]) {
            case 0:
               if(stat == 8) {
                  if(this.target.hp == value) {
                     // For hp, a target of 0 also requires status 1; e.g. "hp equals 0" matches
                     // only when hp is 0 and the unit has status 1.
                     if(value == 0) {
                        if(this.target.hasStatus((byte)1)) {
                           matches = true;
                        }
                        break;
                     }

                     matches = true;
                  }
                  break;
               }

               if(this.target.stats[stat] == value) {
                  matches = true;
               }
               break;
            case 2:
               if(stat == 8) {
                  if(this.target.hp < value) {
                     if(value == 0) {
                        if(this.target.hasStatus((byte)1)) {
                           matches = true;
                        }
                        break;
                     }

                     matches = true;
                  }
                  break;
               }

               if(this.target.stats[stat] < value) {
                  matches = true;
               }
               break;
            case 5:
               if(stat == 8) {
                  if(this.target.hp >= value) {
                     matches = true;
                  }
                  break;
               }

               if(this.target.stats[stat] >= value) {
                  matches = true;
               }
               break;
            default:
               break;
            }
         }

         this.finish(matches);
         return;
      }
      case 34:
         return;
      case 35: {
         // Waits until gameClient.finished is true before comparing turns.
         if(!gameClient.finished) {
            return;
         }

         boolean matches = false;
         int value = Utils.readValue(this.argsOp35, 1);
         switch(this.argsOp35[0]) {
         case 0:
            // A negative value means every n turns: -3 matches whenever currentTurn is a multiple
            // of 3, such as 0, 3 and 6; a value of 0 or more must match currentTurn exactly.
            if(value < 0) {
               if(gameClient.currentTurn % -value == 0) {
                  matches = true;
               }
            } else if(gameClient.currentTurn == value) {
               matches = true;
            }
            break;
         case 1:
         case 3:
         case 4:
         default:
            break;
         case 2:
            if(gameClient.currentTurn < value) {
               matches = true;
            }
            break;
         case 5:
            if(gameClient.currentTurn >= value) {
               matches = true;
            }
         }

         this.finish(matches);
         return;
      }
      case 36: {
         if(gameClient.screenMode != 0) {
            return;
         }

         boolean matches = false;
         // Passes when gameClient.column equals the operand, once screenMode is 0.
         if(gameClient.column == this.argsOp36[0]) {
            matches = true;
         }

         this.finish(matches);
         return;
      }
      case 37: {
         if(gameClient.screenMode != 0) {
            return;
         }

         boolean matches = false;
         int value = Utils.readValue(this.argsOp37, 2);
         // Counts only units without status 1 that match the team mask, then compares with the
         // same codes as opcode 33: 0 equal, 2 less than, 5 greater or equal.
         int count = this.countAll(this.argsOp37[0], true);
         switch(this.argsOp37[1]) {
         case 0:
            if(count == value) {
               matches = true;
            }
            break;
         case 1:
         case 3:
         case 4:
         default:
            break;
         case 2:
            if(count < value) {
               matches = true;
            }
            break;
         case 5:
            if(count >= value) {
               matches = true;
            }
         }

         this.finish(matches);
         return;
      }
      case 38: {
         this.target = gameClient.findUnitByType(this.argsOp38[0]);
         int value = Utils.readValue(this.argsOp38, 3);
         byte stat = this.argsOp38[1];
         if(this.target != null) {
            // Code 0 sets, 6 adds, 7 subtracts; stat 8 targets current hp through setCurrentHp,
            // other stats go through setStat.
            switch(this.argsOp38[2]) {
            case 0:
               if(stat == 8) {
                  Unit.setCurrentHp(this.target, (byte)value);
                  break;
               }

               Unit.setStat(this.target, stat, (byte)value);
               break;
            case 6: {
               if(stat == 8) {
                  // Results are cast to byte, so they wrap: hp 120 plus 10 gives 130, which
                  // becomes -126.
                  int newValue = this.target.hp + value;
                  Unit.setCurrentHp(this.target, (byte)newValue);
                  break;
               }

               int newValue = this.target.stats[stat] + value;
               Unit.setStat(this.target, stat, (byte)newValue);
               break;
            }
            case 7: {
               if(stat == 8) {
                  int newValue = this.target.hp - value;
                  Unit.setCurrentHp(this.target, (byte)newValue);
                  break;
               }

               int newValue = this.target.stats[stat] - value;
               Unit.setStat(this.target, stat, (byte)newValue);
               break;
            }
            default:
               break;
            }
         }

         this.finishStep();
         return;
      }
      case 39: {
         byte currency = this.argsOp39[0];
         int amount = Utils.readValue(this.argsOp39, 2);
         switch(this.argsOp39[1]) {
         case 0:
            // Only currency 0 (gold) is handled; setting assigns Unit.gold directly and then calls
            // addGold(0).
            if(currency == 0) {
               Unit.gold = amount;
               Unit.addGold(0);
            }
            break;
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         default:
            break;
         case 6:
            if(currency == 0) {
               Unit.addGold(amount);
               // Adding shows a dialog with "+" and the amount; subtracting shows the negated
               // amount, e.g. 50 is shown as "-50".
               gameClient.showDialog(GameCanvas.getString(57), new StringBuffer().append("+").append(amount).toString(), null, null, Utils.emptyText, -1);
            }
            break;
         case 7:
            if(currency == 0) {
               Unit.addGold(-amount);
               gameClient.showDialog(GameCanvas.getString(57), new StringBuffer().append("").append(-amount).toString(), null, null, Utils.emptyText, -1);
            }
         }

         this.finishStep();
         return;
      }
      case 40:
         return;
      case 41:
         // 0 turns autoPlay and autoScroll on and ends the match; any other value only turns
         // autoPlay off.
         if(this.argsOp41[0] == 0) {
            gameClient.autoPlay = true;
            gameClient.autoScroll = true;
            gameClient.endMatch();
         } else {
            gameClient.autoPlay = false;
         }

         this.finishStep();
         return;
      case 42:
         // Deactivates the queue's owner, while opcode 43 instead sets the queue's running flag to
         // false; both turn autoPlay on and resume the queue before finishing.
         this.queue.owner.active = false;
         gameClient.autoPlay = true;
         this.queue.resume();
         this.finishStep();
         return;
      case 43:
         this.queue.running = false;
         gameClient.autoPlay = true;
         this.queue.resume();
         this.finishStep();
         return;
      case 44:
         gameClient.requestDefeat();
         this.finishStep();
         return;
      case 45:
         return;
      case 46:
         if(this.stage == 0) {
            Vector steps = new Vector();

            // Builds argsOp46[1] one-byte steps, each holding argsOp46[2]; e.g. 3 and 2 give three
            // arrays {2}. [3] is the priority and speed is 8 divided by [4].
            for(byte i = 0; i < this.argsOp46[1]; ++i) {
               steps.addElement(new byte[]{this.argsOp46[2]});
            }

            this.pending = createMoveTask(this, gameClient.findUnitByType(this.argsOp46[0]), steps, this.argsOp46[3]);
            if(this.pending != null) {
               this.pending.speed = (short)(8 / this.argsOp46[4]);
            }

            this.stage = 2;
            return;
         }

         this.completeIfDone();
         return;
      case 47:
         gameClient.triggerScriptAction();
         this.finishStep();
         return;
      case 48: {
         Unit unit;
         if((unit = gameClient.findUnitByType(this.argsOp48[0])) != null) {
            unit.setTile((int)this.argsOp48[1], (int)this.argsOp48[2]);
         }

         this.finishStep();
         return;
      }
      case 49: {
         if(this.stage == 0) {
            this.target = gameClient.findUnitByType(this.argsOp49[0]);
            this.stage = 2;
            return;
         }

         boolean stopped = false;
         // Passes, and stops the queue, only while blockingUnit is set and the unit is without
         // status 1 and is the current attacker or defender.
         if(gameClient.blockingUnit && this.target != null && !this.target.hasStatus((byte)1) && (this.target == gameClient.attackingUnit || this.target == gameClient.defendingUnit)) {
            this.queue.stop();
            stopped = true;
         }

         this.finish(stopped);
         return;
      }
      case 50:
         if(this.stage == 0) {
            // Creates a type-4 action carrying the two operand bytes and waits on it through
            // completeIfDone.
            this.pending = createSignal(this.argsOp50[0], this.argsOp50[1]);
            this.stage = 2;
            return;
         }

         this.completeIfDone();
         return;
      case 51: {
         if(this.stage == 0) {
            // Opcode 51 reads argsOp49 because readCommand stores its byte there.
            this.target = gameClient.findUnitByType(this.argsOp49[0]);
            this.stage = 2;
            return;
         }

         boolean stopped = false;
         // Passes, and stops the queue, when the unit is without status 1 and has a pending card.
         if(this.target != null && !this.target.hasStatus((byte)1) && this.target.pendingCard != null) {
            this.queue.stop();
            stopped = true;
         }

         this.finish(stopped);
         return;
      }
      case 52:
         if(this.stage == 0) {
            this.target = gameClient.findUnitByType(this.argsOp52[0]);
            // 0 in argsOp52[2] moves the camera to the unit first; facing is applied only after
            // cameraReady.
            if(this.argsOp52[2] == 0) {
               gameClient.setViewTile(this.target.tileX, this.target.tileY);
            }

            this.stage = 2;
            return;
         }

         if(gameClient.cameraReady) {
            setFacing(this.target, this.argsOp52[1]);
            this.finishStep();
            return;
         }
         break;
      case 53: {
         ActorTemplate template;
         // An unknown template id is ignored, and opcode 56 later compares this flag.
         if((template = ActorTemplate.getById(this.argsOp53[0])) != null) {
            template.flag = this.argsOp53[1];
         }

         this.finishStep();
         return;
      }
      case 54:
         gameClient.startScene(this.argsOp54[0]);
         this.finishStep();
         return;
      case 55:
         gameClient.requestEndTurn();
         this.finishStep();
         return;
      case 56: {
         boolean matches = false;
         ActorTemplate template;
         if((template = ActorTemplate.getById(this.argsOp56[0])) != null && template.flag == this.argsOp56[1]) {
            matches = true;
         }

         this.finish(matches);
         return;
      }
      case 57: {
         boolean matches = false;
         if(gameClient.markCursor == this.argsOp57[0]) {
            matches = true;
         }

         this.finish(matches);
         return;
      }
      case 58:
         if(this.stage == 0) {
            // Moves the camera sprite to the template's attributes 0 and 1 as x and y, then waits
            // for cameraReady.
            gameClient.cameraSprite.setPosition(ActorTemplate.getAttribute(this.argsOp58[0], (byte)0), ActorTemplate.getAttribute(this.argsOp58[0], (byte)1));
            this.stage = 2;
            return;
         }

         if(gameClient.cameraReady) {
            this.finishStep();
            return;
         }
         break;
      case 59:
         // Spawns one effect per tile of the inclusive rectangle at x*16, y*16; e.g. x 1 to 2 and
         // y 0 to 1 give four effects at (16,0), (16,16), (32,0) and (32,16).
         for(int x = this.argsOp59[0]; x <= this.argsOp59[2]; ++x) {
            for(int y = this.argsOp59[1]; y <= this.argsOp59[3]; ++y) {
               byte kind;
               ImageCache.loadByKind((byte)AnimatedSprite.getKindCode(kind = this.argsOp59[4]));
               AnimatedSprite effect = AnimatedSprite.create(x * 16, y * 16, kind);
               BattleMap.effects.addElement(effect);
            }
         }

         this.finishStep();
         return;
      case 60:
         // 0 sets closing to true; any other value clears it.
         if(this.argsOp60[0] == 0) {
            gameClient.closing = true;
         } else {
            gameClient.closing = false;
         }

         this.finishStep();
         return;
      case 61:
         // Passes when bit value 16 of difficulty2 is set.
         this.finish((gameClient.difficulty2 & 16) != 0);
         return;
      case 62: {
         Board board;
         // An unknown board id is ignored, and opcode 63 later compares this state.
         if((board = Board.getById(this.argsOp62[0])) != null) {
            board.state = this.argsOp62[1];
         }

         this.finishStep();
         return;
      }
      case 63: {
         boolean matches = false;
         Board board;
         if((board = Board.getById(this.argsOp63[0])) != null && board.state == this.argsOp63[1]) {
            matches = true;
         }

         this.finish(matches);
         return;
      }
      case 64:
         // Shows the string read by readCommand in a dialog with no title and finishes at once.
         gameClient.showDialog((String)null, this.textValue);
         this.finishStep();
         return;
      }

   }

   /**
    * Standard exit for action opcodes: it resets stage through advance(true), unlike finish(true),
    * which keeps it.
    */
   final void finishStep() {
      if(guard14 != GuardTable.values[14]) {
         return;
      }
      this.advance(true);
   }

   /**
    * With resetStage the stage becomes 3 when the queue has a next step and 0 otherwise. A pending
    * action marked skipUpdate (set by opcode 25 on its children) returns before the queue is
    * touched. The queue is advanced only when hasNext is false, turning autoPlay on first if it is
    * the last step.
    */
   private final void advance(boolean resetStage) {
      if(guard17 != GuardTable.values[17]) {
         return;
      }
      if(resetStage) {
         if(this.queue.hasNext()) {
            this.stage = 3;
         } else {
            this.stage = 0;
         }
      }

      if(this.pending != null && this.pending.skipUpdate) {
         return;
      } else {
         if(!this.queue.hasNext()) {
            if(this.queue.isLast()) {
               gameClient.autoPlay = true;
            }

            this.queue.advance();
         }

      }
   }

   /**
    * Finishes only when pending exists and its update() returns true; a null pending keeps the
    * command waiting. finishStep runs before pending is cleared so that advance can still see its
    * skipUpdate flag.
    */
   private final void completeIfDone() {
      if(guard14 != GuardTable.values[14]) {
         return;
      }
      if(this.pending != null && this.pending.update()) {
         this.finishStep();
         this.pending = null;
      }

   }

   /**
    * Team mask bits: 1 any team, 2 team 0, 4 team 1, 8 team 2; e.g. 6 selects teams 0 and 1. Team
    * 2 units whose species category is 6 are always included, and units of any other team never
    * are. Null entries are skipped, and bounds apply only when inArea is true.
    */
   private final Vector collectTargets(byte teamMask, byte left, byte top, byte right, byte bottom, boolean inArea, boolean aliveOnly) {
      if(guard14 != GuardTable.values[14]) {
         return null;
      } else {
         Vector result = new Vector();

         for(int i = 0; i < gameClient.units.size(); ++i) {
            Unit unit;
            if((unit = (Unit)gameClient.units.elementAt(i)) != null && (!aliveOnly || !unit.hasStatus((byte)1)) && (!inArea || unit.tileX >= left && unit.tileX <= right && unit.tileY >= top && unit.tileY <= bottom)) {
               if(unit.team == 0) {
                  // The non-short-circuit | evaluates every term, so for team 2 species is read
                  // even when a flag already matches.
                  if(this.hasFlag(teamMask, (byte)1) | this.hasFlag(teamMask, (byte)2)) {
                     result.addElement(unit);
                  }
               } else if(unit.team == 2) {
                  if(this.hasFlag(teamMask, (byte)1) | this.hasFlag(teamMask, (byte)8) | unit.species.category == 6) {
                     result.addElement(unit);
                  }
               } else if(unit.team == 1 && this.hasFlag(teamMask, (byte)1) | this.hasFlag(teamMask, (byte)4)) {
                  result.addElement(unit);
               }
            }
         }

         return result;
      }
   }

   /**
    * Uses the same filter as collectTargets but returns only a count; the two must be changed
    * together to stay consistent.
    */
   private final int countTargets(byte teamMask, byte left, byte top, byte right, byte bottom, boolean inArea, boolean aliveOnly) {
      if(guard14 != GuardTable.values[14]) {
         return 0;
      } else {
         int count = 0;

         for(int i = 0; i < gameClient.units.size(); ++i) {
            Unit unit;
            if((unit = (Unit)gameClient.units.elementAt(i)) != null && (!aliveOnly || !unit.hasStatus((byte)1)) && (!inArea || unit.tileX >= left && unit.tileX <= right && unit.tileY >= top && unit.tileY <= bottom)) {
               if(unit.team == 0) {
                  if(this.hasFlag(teamMask, (byte)1) | this.hasFlag(teamMask, (byte)2)) {
                     ++count;
                  }
               } else if(unit.team == 2) {
                  if(this.hasFlag(teamMask, (byte)1) | this.hasFlag(teamMask, (byte)8) | unit.species.category == 6) {
                     ++count;
                  }
               } else if(unit.team == 1 && this.hasFlag(teamMask, (byte)1) | this.hasFlag(teamMask, (byte)4)) {
                  ++count;
               }
            }
         }

         return count;
      }
   }

   /**
    * inArea is false, so the -1 bounds are never compared.
    */
   private final int countAll(byte teamMask, boolean aliveOnly) {
      if(guard16 != GuardTable.values[16]) {
         return 0;
      } else {
         return this.countTargets(teamMask, (byte)-1, (byte)-1, (byte)-1, (byte)-1, false, aliveOnly);
      }
   }

   /**
    * Same as countAll but returns the matching units; with inArea false the -1 bounds have no
    * effect.
    */
   private final Vector collectAll(byte teamMask, boolean aliveOnly) {
      if(guard17 != GuardTable.values[17]) {
         return null;
      } else {
         return this.collectTargets(teamMask, (byte)-1, (byte)-1, (byte)-1, (byte)-1, false, aliveOnly);
      }
   }

   private final boolean hasFlag(byte mask, byte flag) {
      if(guard16 != GuardTable.values[16]) {
         return false;
      } else {
         return (mask & flag) != 0;
      }
   }

   /**
    * Wraps a move action in a -99 command and appends it to pendingQueue, where runNext polls it
    * until update() returns true. The action locks the camera and has pathing off.
    */
   public static final void enqueue(Unit unit, Vector steps, byte priority) {
      if(guard14 != GuardTable.values[14]) {
         return;
      }
      ScriptCommand command;
      (command = new ScriptCommand()).opcode = (byte)-99;
      command.pending = createMoveTask(command, unit, steps, priority);
      command.pending.lockCamera = true;
      command.pending.pathing = false;
      pendingQueue.addElement(command);
   }

   /**
    * The two bytes are carried in startX and startY of a type-4 action.
    */
   public static final UnitAction createSignal(byte first, byte second) {
      if(guard14 != GuardTable.values[14]) {
         return null;
      } else {
         UnitAction signal;
         (signal = new UnitAction((byte)4)).startX = first;
         signal.startY = second;
         return signal;
      }
   }

   public static final UnitAction createMoveTask(ScriptCommand owner, Unit source, Vector targets, byte priority) {
      if(guard14 != GuardTable.values[14]) {
         return null;
      } else {
         // Type-0 action that walks the mover along the given steps, with the priority stored in
         // kind.
         UnitAction task;
         (task = new UnitAction((byte)0)).steps = targets;
         task.mover = source;
         task.kind = priority;
         return task;
      }
   }

   public static final UnitAction createPathTask(ScriptCommand owner, Unit unit, byte tileX, byte tileY, byte priority) {
      if(guard15 != GuardTable.values[15]) {
         return null;
      } else {
         // (-1,-1) means the unit's current tile, so the planned path targets where the unit
         // already stands.
         if(tileX == -1 && tileY == -1) {
            tileX = unit.tileX;
            tileY = unit.tileY;
         }

         return createMoveTask(owner, unit, unit.planMoveTo(tileX, tileY, false, true), priority);
      }
   }

   /**
    * (-1,-1) is the marker opcodes use for "no tile given"; any other pair, including (-1,0),
    * counts as set.
    */
   public static final boolean isUnset(byte x, byte y) {
      if(guard15 != GuardTable.values[15]) {
         return false;
      } else {
         return x == -1 && y == -1;
      }
   }

   /**
    * Result path for condition opcodes. Passing advances without resetting stage; failing jumps to
    * shortArgs[0], which readCommand fills for every opcode that calls this.
    */
   public final void finish(boolean passed) {
      if(guard15 != GuardTable.values[15]) {
         return;
      }
      if(passed) {
         this.advance(false);
         ScriptCommand active;
         if((active = this.queue.getActive()) != null && active != this) {
            // An active step that holds one short (its jump target) pauses the queue; one with
            // none or several turns autoPlay off.
            if(active.shortArgs != null && active.shortArgs.length == 1) {
               this.queue.pause();
            } else {
               gameClient.autoPlay = false;
            }
         }

      } else {
         this.queue.jumpTo(this.shortArgs[0]);
      }
   }

   /**
    * A null unit is ignored. Facing code 1 sets sprite facing 0 and code 3 sets facing 1; 0, 2 and
    * every other code leave it unchanged.
    */
   private static final void setFacing(Unit unit, byte facing) {
      if(guard15 != GuardTable.values[15]) {
         return;
      }
      if(unit == null) {
         return;
      }
      if(facing != 0) {
         if(facing == 1) {
            unit.sprite.facing = 0;
         }

         if(facing == 3) {
            unit.sprite.facing = 1;
         }
      }

   }
}
