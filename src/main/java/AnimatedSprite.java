/*
 * An Effect that plays frame sequences from a ".spr" resource, caching the frames and sequences by
 * name in two static Hashtables shared by every instance. Each sequence is a byte array: a code
 * byte, a second byte, then pairs of frame index and delay. setFrame selects a sequence and puts
 * the cursor at 2, its first pair. update then advances one pair each time the tick count reaches
 * the delay, and counts loopCount down whenever the cursor wraps. findIndex maps an action code to
 * a sequence position; the code comes from the offsets table by card type, or from a kind. draw
 * renders the current frame as a list of clip parts from ImageCache, mirrored when facing is 1.
 */
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite extends Effect {
   public byte[][] frames;
   public byte frameIndex;
   public byte frameDelay;
   public byte kind;
   public byte facing;
   /**
    * Rows of action codes: findFrame picks the row from the active card's type and the column from
    * its caller. Types 2 and 3 use rows 3 and 2, so the rows are not in card-type order.
    */
   public static final byte[][] offsets = new byte[][]{{0, 4, 20, 8, 12}, {1, 5, 20, 9, 13}, {2, 6, 20, 10, 14}, {21, 22, 20, 23, 24}, {25, 26, 20, 27, 28}, {3, 7, 20, 11, 15}};
   Unit target;
   public byte variant = 0;
   public static Hashtable frameCache = new Hashtable();
   public static Hashtable sequenceCache = new Hashtable();

   public AnimatedSprite(String name, byte variant) {
      super(0, 0);
      this.init();
      this.variant = variant;
      this.load(name);
      // Set after load; a pair waits delayBase + frameDelay - 1 ticks, so with a base of 1 that is
      // exactly frameDelay ticks.
      this.delayBase = 1;
   }

   /**
    * A negative index is ignored and the current sequence keeps playing. previousSequence is saved
    * so update can return to it when a one-shot kind ends. Zeroing frameDelay makes currentFrame
    * report -1 until the first pair is shown.
    */
   public final void setFrame(int index) {
      if (index < 0) {
         return;
      }

      this.previousSequence = this.currentSequence;
      this.currentSequence = index;
      this.setSequence(index, false);
      this.cursor = 2;
      this.frameDelay = 0;
   }

   public final void applyAction(Unit unit, byte column, boolean fallback) {
      byte index;
      if ((index = this.findFrame(unit, column, fallback)) < 0) {
         return;
      }

      this.setFrame(index);
   }

   /**
    * loopCount 1 and removeWhenDone make update deactivate the sprite after one pass. If the kind
    * has no sequence, setFrame gets -1 and does nothing.
    */
   public static final AnimatedSprite create(int x, int y, byte kind) {
      AnimatedSprite sprite = new AnimatedSprite(String.valueOf(99), (byte)0);
      byte index = sprite.findIndex(kind);
      sprite.setFrame(index);
      sprite.loopCount = 1;
      sprite.setPosition(x + 8, y + 16);
      sprite.removeWhenDone = true;
      return sprite;
   }

   /**
    * Kinds 1 to 4 each map to two codes, and alternate picks the higher one; kind 3 with alternate
    * gives 32. Any other kind leaves code 0, which is searched like any other code.
    */
   public final int getFrameForKind(byte kind, boolean alternate) {
      int code = 0;
      switch(kind) {
      case 1:
         code = alternate ? 30 : 29;
         break;
      case 2:
         code = alternate ? 34 : 33;
         break;
      case 3:
         code = alternate ? 32 : 31;
         break;
      case 4:
         code = alternate ? 36 : 35;
      }

      return this.findIndex(code);
   }

   /**
    * The inverse of getFrameForKind: both codes of a pair give back their kind, so 31 or 32 gives
    * 3; any other code gives -1.
    */
   public static final int getKindCode(byte code) {
      switch(code) {
      case 29:
      case 30:
         return 1;
      case 31:
      case 32:
         return 3;
      case 33:
      case 34:
         return 2;
      case 35:
      case 36:
         return 4;
      default:
         return -1;
      }
   }

   /**
    * Without an active card, fallback tries the given column of each row in order and returns the
    * first code that has a sequence. A null unit or a column out of range throws and is turned
    * into -1.
    */
   public final byte findFrame(Unit unit, byte column, boolean fallback) {
      try {
         byte result = -1;
         if (unit.activeCard == null) {
            if (!fallback) {
               return -1;
            }

            for(int i = 0; i < offsets.length; i++) {
               byte index;
               if ((index = this.findIndex(offsets[i][column])) != -1) {
                  return (byte)index;
               }
            }

            return result;
         }

         byte code = -1;
         switch(unit.activeCard.getType()) {
         case 0:
            code = offsets[0][column];
            break;
         case 1:
            code = offsets[1][column];
            break;
         case 2:
            code = offsets[3][column];
            break;
         case 3:
            code = offsets[2][column];
            break;
         case 4:
            code = offsets[4][column];
            break;
         case 5:
            code = offsets[5][column];
         }

         return this.findIndex(code);
      } catch (Exception e) {
         return -1;
      }
   }

   /**
    * Linear scan; when two sequences share a code, the first one wins.
    */
   public final byte findIndex(int code) {
      int count = this.sequences.length;

      for(int i = 0; i < count; i++) {
         if (this.firstByte(this.sequences[i]) == code) {
            return (byte)i;
         }
      }

      return -1;
   }

   /**
    * Consumes the pair at the cursor and moves on by two. Wrapping back to 2 makes the next call
    * replay from the first pair, and update treats the cursor at 2 as a finished pass.
    */
   public final void advanceFrame() {
      this.frameIndex = this.sequence[this.cursor++];
      this.frameDelay = this.sequence[this.cursor++];
      if (this.cursor >= this.sequence.length) {
         this.cursor = 2;
      }

   }

   /**
    * Number of pairs already consumed; a cursor of 6 means 2 pairs.
    */
   public final int getFrameCount() {
      return (this.cursor - 2) / 2;
   }

   /**
    * The pair of the sequence on screen, from 0; the last pair once the cursor has wrapped, and -1
    * before the first pair of a newly set sequence is shown.
    */
   public final byte currentFrame() {
      if (this.sequence == null || this.frameDelay == 0) {
         return -1;
      }

      // After a wrap the cursor is 2, so the last pair's index is used. With 3 pairs (length 8):
      // cursor 4 gives 0, cursor 6 gives 1, and cursor 2 gives 2.
      return (byte)(this.cursor == 2 ? this.frameCount() - 1 : this.getFrameCount() - 1);
   }

   public final byte frameCount() {
      return (byte)((this.sequence.length - 2) / 2);
   }

   public final byte firstByte(byte[] data) {
      return data[0];
   }

   public final byte getSecondByte() {
      return this.sequence[1];
   }

   public final void update() {
      if (!this.active) {
         return;
      }

      // Position and phase move on every active tick; frames advance only while loopCount is
      // non-zero.
      this.tick++;
      if (this.shakeTimer >= 0) {
         this.shakeTimer--;
      }

      this.setPosition(this.posX + this.velocityX, this.posY + this.velocityY);
      this.phase += this.phaseStep;
      if (this.loopCount != 0) {
         // With delayBase 1 and frameDelay 3, the pair advances on the third update after tick was
         // reset, since tick is incremented before this test.
         if (this.tick < this.delayBase + this.frameDelay - 1) {
            return;
         }

         this.advanceFrame();
         // A pass counts only in state 0 with a positive loopCount; a negative loopCount makes the
         // sequence repeat without end.
         if (this.state == 0 && this.cursor == 2 && this.loopCount > 0) {
            this.loopCount--;
            if (this.loopCount <= 0) {
               // Kinds 8 and 2 fall back to the previous sequence and loop it with -1; kind 2 also
               // hands the target to UnitAction.killUnit.
               if (this.kind == 8) {
                  this.setFrame(this.previousSequence);
                  this.loopCount = -1;
               } else if (this.kind == 2) {
                  this.setFrame(this.previousSequence);
                  this.loopCount = -1;
                  UnitAction.killUnit(this.target);
               }

               // Clearing kind makes this end-of-play handling run only once.
               this.kind = -1;
               if (this.removeWhenDone) {
                  this.active = false;
               }
            }
         }

         this.tick = 0;
      }
   }

   public final void draw(Graphics graphics, int offsetX, int offsetY) {
      if (this.visible && this.active) {
         int x = this.posX + offsetX;
         int y = this.posY + offsetY;
         if (this.shakeTimer > 0) {
            // The shake moves the sprite 2 pixels left or right depending on whether shakeTimer is
            // even.
            x = x + ((this.shakeTimer & 1) == 0 ? -2 : 2);
            y += Utils.nextRandom() % 1;
         }

         int transform = 0;
         switch(this.facing) {
         case 1:
            transform = 2;
         }

         byte[] parts = this.frames[this.frameIndex];
         int pos = 0;

         // each part: clip index (2 bytes), x offset, y offset; each clip: srcX, srcY, width, height, image index
         while(pos < parts.length) {
            byte high = parts[pos++];
            byte low = parts[pos++];
            int partX = parts[pos++];
            byte partY = parts[pos++];

            // A big-endian unsigned 16-bit clip number with 5 bytes per clip; high 1, low 2 gives
            // clip 258 at offset 1290.
            int clip = ((high & 255) << 8 | low & 255) * 5;
            // The source coordinates are read unsigned, 0 to 255; width, height and image index
            // are used as signed bytes.
            int srcX = toUnsigned(ImageCache.clips[clip++]);
            int srcY = toUnsigned(ImageCache.clips[clip++]);
            byte width = ImageCache.clips[clip++];
            byte height = ImageCache.clips[clip++];
            int imageIndex = ImageCache.clips[clip];
            Image image;
            if (this.variant > 0) {
               // Each variant uses its own block of 400 image slots, as loadAll lays them out;
               // variant 2 adds 800.
               imageIndex += this.variant * 400;
            }

            switch(this.facing) {
            case 1:
               // Reflects the part about the sprite's origin, so partX 3 with width 10 becomes
               // -13; transform 2 mirrors the pixels themselves.
               partX = -partX - width;
               // An image slot that is not loaded skips the part without drawing it.
               if ((image = ImageCache.images[imageIndex]) != null) {
                  graphics.drawRegion(image, srcX, srcY, width, height, transform, x + partX, y + partY, Graphics.TOP | Graphics.LEFT);
               }
               break;
            default:
               if ((image = ImageCache.images[imageIndex]) != null) {
                  graphics.drawRegion(image, srcX, srcY, width, height, transform, x + partX, y + partY, Graphics.TOP | Graphics.LEFT);
               }
            }
         }
      }

   }

   /**
    * Only units whose display order is 200 or more and whose species type is 5 or 1 drop their
    * entries, keyed by the order as a string, so the next load of that name reads the resource
    * again.
    */
   public static final void clearCache(Unit unit) {
      if (unit == null) {
         return;
      }

      int order;
      if ((order = unit.getDisplayOrder()) < 200) {
         return;
      }

      if (unit.species.type == 5 || unit.species.type == 1) {
         String key = String.valueOf(order);
         frameCache.remove(key);
         sequenceCache.remove(key);
      }

   }

   /**
    * A cache hit shares its arrays with every other sprite of the same name. The resource holds an
    * unsigned frame count, then for each frame a part count and 4 bytes per part. After that comes
    * a sequence count, and for each sequence its pair count, two header bytes and the pairs.
    */
   public final void load(String name) {
      byte[][] cached;
      if ((cached = (byte[][])frameCache.get(name)) != null) {
         this.frames = cached;
         this.sequences = (byte[][])sequenceCache.get(name);
      } else {
         try {
            DataInputStream stream = new DataInputStream(Utils.openResource(name + ".spr"));
            this.frames = new byte[stream.readByte() & 255][];

            int i;
            for(i = 0; i < this.frames.length; i++) {
               this.frames[i] = new byte[stream.readByte() * 4];
               stream.readFully(this.frames[i]);
            }

            frameCache.put(name, this.frames);
            this.sequences = new byte[stream.readByte()][];

            for(i = 0; i < this.sequences.length; i++) {
               // Two header bytes plus two per pair; 3 pairs gives 8 bytes.
               byte[] entry = new byte[2 + 2 * stream.readByte()];
               entry[0] = stream.readByte();
               entry[1] = stream.readByte();

               for(int n = 2; n < entry.length; n++) {
                  entry[n] = stream.readByte();
               }

               this.sequences[i] = entry;
            }

            sequenceCache.put(name, this.sequences);
            stream.close();
         } catch (Exception e) {
         }
      }
   }

   public static final int toUnsigned(byte value) {
      // Maps -1 to 255 and -128 to 128; values of 0 or more are unchanged.
      return value < 0 ? 256 + value : value;
   }

   public final int getWidth() {
      return 24;
   }

   public final int getHeight() {
      return 24;
   }

   /**
    * Edges are inclusive, so rectangles that only touch count as overlapping; x1 0 with w1 10
    * against x2 10 passes the first test.
    */
   public static final boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
      if (x1 + w1 < x2) {
         return false;
      } else if (x1 > x2 + w2) {
         return false;
      } else if (y1 + h1 < y2) {
         return false;
      } else {
         return y1 <= y2 + h2;
      }
   }
}
