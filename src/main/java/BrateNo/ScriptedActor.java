/*
 * Holds the state and per-tick behaviour of one scripted game object, driven by a shared table of
 * shorts, scriptData, that loadScript fills. The table starts with index entries that hold record
 * offsets; a record is a kind followed by kind-specific words and a list of animation frames.
 * spawn finds a record through an index entry, decodes it and points scriptPc at the frame list.
 * update runs a per-kind state machine once per game tick, usually ending with tick to advance the
 * frame list, and returns -1 when the actor is finished. Actors read and write GameScreens state
 * such as score, energy, camera, tiles and other actor slots, and several kinds collide with the
 * actor in slot 0.
 */
package BrateNo;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Many int fields are reused per kind: targetValue, counter, threshold, lane and speedX serve as
 * timers, destinations, colours, indices or best marks depending on kind, so read a kind's spawn
 * case and update case before changing one.
 */
public final class ScriptedActor {
  /**
   * Indices below scriptLength hold record start offsets; record words are counted from that
   * start, so "record entry 7" below means scriptData[record + 7].
   */
  public static short[] scriptData;
  public static short scriptLength;
  public int slotIndex;
  public int kind;
  public int state;
  /**
   * Bit 0 makes render draw the actor and is toggled while effectTimer runs; bit 1 (value 2),
   * merged in from the record by kinds 1 and 6, enables their FIRE action.
   */
  public int flags = 0;
  /**
   * Index entry the record was found through, not the record offset itself; scriptAt(dataOffset)
   * yields the record start whenever it is needed.
   */
  public int dataOffset;
  public int imageIndex;
  public int srcX;
  public int posX;
  public int posY;
  public int speedX;
  public int speedY;
  public int lane;
  public int baseSpeed;
  public int stepSize;
  public int width;
  public int height;
  public int hitWidth;
  public int animFrame;
  /**
   * Updates left before tick reads the next frame; gotoScript zeroes it so a jump shows on the
   * next tick.
   */
  public int frameTimer;
  public int frameDelay;
  /**
   * Read position in the frame list, relative to the record start; after a tick it points at the
   * entry after the frame shown.
   */
  public int scriptPc;
  public int facing;
  public int targetValue;
  public int counter;
  public int threshold;
  public int accumulator;
  /**
   * While positive, update decrements it and blinks bit 0 of flags, and requestState refuses every
   * request.
   */
  public int effectTimer;
  /**
   * Value handed over by requestState; kind 1 pays it with consumeEnergy when it enters state 5
   * and then clears it.
   */
  public int pendingArg;
  public int health;
  public int hitHeight;
  public static Image[] sprites;
  /**
   * Next sprites slot for a kind 15 actor; wraps through 0 to 3.
   */
  public static int cycleIndex = 0;
  /**
   * Reward or cost found by the last kind 11 slot scan; kept so state 5 can charge it on a later
   * update.
   */
  public static int pendingReward=0;
  // x/y offset pairs of the overlay sprite, indexed by animation frame
  static int[] overlayOffsets= {
		  -1000,
		  -1000,
		  -1000,
			-1000,
			-1000,
			-1000,
			-12,
			-20,
			-4,
			-30,
			-2,
			-34,
			-1000,
			-1000,
		  -1000,
			-1000,
			-12,
			-20,
			-20,
			-30,
			-22,
			-34		  
	  };
  public ScriptedActor() {
  }

  /**
   * Copies every per-actor field except slotIndex, so the destination keeps its own slot identity;
   * the shared statics are not touched.
   */
  public void copyFrom(ScriptedActor o) {
    this.kind = o.kind;
    this.state = o.state;
    this.flags = o.flags;
    this.dataOffset = o.dataOffset;
    this.imageIndex = o.imageIndex;
    this.srcX = o.srcX;
    this.posX = o.posX;
    this.posY = o.posY;
    this.speedX = o.speedX;
    this.speedY = o.speedY;
    this.lane = o.lane;
    this.baseSpeed = o.baseSpeed;
    this.stepSize = o.stepSize;
    this.width = o.width;
    this.height = o.height;
    this.hitWidth = o.hitWidth;
    this.animFrame = o.animFrame;
    this.frameTimer = o.frameTimer;
    this.frameDelay = o.frameDelay;
    this.scriptPc = o.scriptPc;
    this.facing = o.facing;
    this.targetValue = o.targetValue;
    this.counter = o.counter;
    this.threshold = o.threshold;
    this.accumulator = o.accumulator;
    this.effectTimer = o.effectTimer;
    this.pendingArg = o.pendingArg;
    this.health = o.health;
    this.hitHeight = o.hitHeight;
  }

  /**
   * Returns -1 before loadScript has run or for an index at or past scriptLength, so callers test
   * for a negative result instead of reading past the index part of the table.
   */
  public int scriptAt(int index) {
    return null == scriptData || index >= scriptLength ? -1 : scriptData[index];
  }

  /**
   * When frameTimer runs out, reads frame words until one is not negative, shows it and restarts
   * the timer at frameDelay. A negative word is a relative jump applied after the read position
   * has advanced: with scriptPc 10 and -3 stored there, scriptPc becomes 11 and then 8, so word 8
   * is read next, which lets a frame list loop.
   */
  public void tick() {
    if (0 >= this.frameTimer--) {
      int base = scriptAt(this.dataOffset);
      short adv;
      // negative entries are relative jumps inside the animation script
      while (0 > (adv = scriptData[base + scriptPc++])) {
        scriptPc += adv;
      }
      this.animFrame = adv;
      this.frameTimer = this.frameDelay;
    }
  }

  /**
   * Because frameTimer becomes 0, the next tick shows the frame at pc at once instead of waiting
   * out frameDelay. Several states later test the word at scriptPc for 127 to learn that a
   * sequence started this way has ended.
   */
  public void gotoScript(int pc) {
    this.frameTimer = 0;
    this.scriptPc = pc;
  }

  /**
   * Every kind gets motion and animation reset, health 1 and flags 1 (visible) before its record
   * is decoded. Packed size words keep width in the low byte and height in the high byte: 0x1810
   * gives width 16 and height 24. hitWidth is width minus a quarter, 12 for width 16. The scriptPc
   * each case sets is the record offset where that kind's frame list begins.
   */
  public void spawn(int entry, int x, int y, int facing, int state) {
    // entry names a script entry holding the record start; a negative or out-of-range result leaves
    // the actor unchanged. The first record entry is the kind, and the rest are read per kind
    // below.
    int p = scriptAt(entry);
    if (0 <= p) {
      this.kind = scriptData[p++];
      this.dataOffset = entry;
      this.posX = x;
      this.posY = y;
      this.facing = facing;
      this.state = state;
      this.frameTimer = 0;
      this.scriptPc = 0;
      this.stepSize = 0;
      this.baseSpeed = 0;
      this.speedY = 0;
      this.speedX = 0;
      this.animFrame = 0;
      this.flags = 1;
      this.effectTimer = 0;
      this.health = 1;
      this.hitHeight = 0;
      short v;
      switch (this.kind) {
        // Layout: image index, source x, packed size, targetValue, one more word, frameDelay,
        // frames from offset 7.
        case 0:
          this.imageIndex = scriptData[p++];
          this.srcX = scriptData[p++];
          v = scriptData[p++];
          this.width = v & 255;
          this.height = v >> 8;
          this.targetValue = scriptData[p++];
          v = scriptData[p++];
          this.frameDelay = scriptData[p++];
          scriptPc = 7;
          // On level 8 these actors sit 16 pixels lower than the y passed in.
          if (GameScreens.level == 8 && this.kind == 0) {
            this.posY += 16;
          }
          return;
        // Record entry 5 adds flag bits, entry 6 becomes threshold, the length of the stop in
        // state 5, and entry 7 is read by update as the blink period after that stop. speedX
        // starts at baseSpeed, so the actor moves from its first update.
        case 1:
          this.imageIndex = scriptData[p++];
          this.srcX = scriptData[p++];
          v = scriptData[p++];
          this.width = v & 255;
          this.height = v >> 8;
          this.hitWidth = this.width - (this.width >> 2);
          v = scriptData[p++];
          this.baseSpeed = v & 255;
          this.stepSize = v >> 8;
          this.flags |= scriptData[p++];
          this.threshold = scriptData[p++];
          p++;
          v = scriptData[p++];
          this.frameDelay = scriptData[p++];
          this.scriptPc = 10;
          this.speedX = this.baseSpeed;
          this.counter = 4;
          return;
        // Record entries 7 and 9 are skipped because update reads them later: 7 is the argument
        // given to actor 0's requestState and 9 the score paid on destruction. hitHeight is entry
        // 8 rows of rowHeight. The actor starts width pixels beyond the right edge of the view,
        // moving right for facing 0 and left otherwise.
        case 2:
          this.imageIndex = scriptData[p++];
          this.srcX = scriptData[p++];
          v = scriptData[p++];
          this.width = v & 255;
          this.height = v >> 8;
          this.hitWidth = this.width - (this.width >> 2);
          v = scriptData[p++];
          this.baseSpeed = v & 255;
          this.stepSize = v >> 8;
          this.speedX = 0 == facing ? this.baseSpeed : -this.baseSpeed;
          this.targetValue = scriptData[p++];
          this.health = scriptData[p++];
          p++;
          this.hitHeight = GameScreens.rowHeight * scriptData[p++];
          p++;
          v = scriptData[p++];
          this.frameDelay = scriptData[p++];
          this.scriptPc = 12;
          this.posX = GameScreens.cameraX + GameCanvas.screenWidth + this.width;
          return;
        // Also starts width pixels beyond the right edge of the view; targetValue is the score
        // paid when actor 0 touches it.
        case 3:
          this.imageIndex = scriptData[p++];
          this.srcX = scriptData[p++];
          v = scriptData[p++];
          this.width = v & 255;
          this.height = v >> 8;
          this.targetValue = scriptData[p++];
          v = scriptData[p++];
          this.frameDelay = scriptData[p++];
          this.scriptPc = 7;
          this.hitWidth = this.width - (this.width >> 2);
          this.posX = GameScreens.cameraX + GameCanvas.screenWidth + this.width;
          return;
        // Starts in state 5 whatever state was passed, so its first update stops it for threshold
        // updates before it moves. counter, randomInt() % 15 + 6, is the number of updates until
        // it next picks a row.
        case 4:
          this.imageIndex = scriptData[p++];
          this.srcX = scriptData[p++];
          v = scriptData[p++];
          this.width = v & 255;
          this.height = v >> 8;
          this.hitWidth = this.width - (this.width >> 2);
          v = scriptData[p++];
          this.baseSpeed = v & 255;
          this.stepSize = v >> 8;
          this.threshold = scriptData[p++];
          v = scriptData[p++];
          this.frameDelay = scriptData[p++];
          this.speedX = this.baseSpeed;
          this.counter = GameScreens.randomInt() % 15 + 6;
          this.state = 5;
          return;
        // Record entries 1 and 2 are also read by render as line length and line count, and entry
        // 2 by update as the side length. width and height are set twice: the packed size from
        // entry 14 replaces the values from entries 1 and 2.
        case 5:
          this.width = scriptData[p++];
          this.height = scriptData[p++];
          this.posX = scriptData[p++];
          this.posY = scriptData[p++];
          this.counter = scriptData[p++];
          // Entries 6 and 7 are packed unsigned into the low and high 16 bits of targetValue,
          // which render passes to setColor.
          this.targetValue = GameScreens.unsignedShort(scriptData[p++]);
          this.targetValue |= GameScreens.unsignedShort(scriptData[p++]) << 16;
          this.threshold = 0;
          // Entries 8 to 10 are score values and 11 and 12 the image position, all read later from
          // the record; entry 16, read into v below, is the idle limit update compares threshold
          // with.
          p += 5;
          this.imageIndex = scriptData[p++];
          this.srcX = 0;
          v = scriptData[p++];
          this.width = v & 255;
          this.height = v >> 8;
          p++;
          this.scriptPc = 19;
          v = scriptData[p++];
          this.frameDelay = scriptData[p++];
          return;
        // One unpacked word sets both stepSize and baseSpeed. Entries 6 and 7, skipped here, are
        // read by update: the low byte of entry 6 is the stop length after a hazard tile, its high
        // byte the blink period after it, and entry 7 the length of a speed boost.
        case 6:
          this.imageIndex = scriptData[p++];
          this.srcX = scriptData[p++];
          v = scriptData[p++];
          this.width = v & 255;
          this.height = v >> 8;
          this.hitWidth = this.width - (this.width >> 2);
          v = scriptData[p++];
          this.stepSize = v;
          this.baseSpeed = v;
          this.flags |= scriptData[p++];
          p += 4;
          this.frameDelay = scriptData[p++];
          this.scriptPc = 11;
          this.counter = 0;
          return;
        default:
          return;
        // Entry 4, skipped, is the score paid on destruction. Entry 6 is written into tile layer 0
        // under the actor, and update writes 1 there when the actor is destroyed. targetValue 8 is
        // the blink length takeDamage copies into effectTimer.
        case 8:
          this.imageIndex = scriptData[p++];
          this.srcX = scriptData[p++];
          v = scriptData[p++];
          this.width = v & 255;
          this.height = v >> 8;
          this.hitWidth = this.width - (this.width >> 2);
          p++;
          this.health = scriptData[p++];
          this.setTile(0, scriptData[p++]);
          v = scriptData[p++];
          this.frameDelay = scriptData[p++];
          this.scriptPc = 9;
          this.targetValue = 8;
          return;
        // posX and posY move while targetValue and counter keep the spawn point, which render uses
        // as a fixed clip origin; threshold is the index of the tile layer drawn and speedY the
        // slide step.
        case 10:
          this.threshold = scriptData[p++];
          this.posX = this.targetValue = scriptData[p++];
          this.posY = this.counter = scriptData[p++];
          this.speedY = scriptData[p++];
          return;
        // Entries 5 and 6, skipped, are read by update as the number of state 5 updates and the
        // blink period after a paid penalty. The actor starts at the x of the first chain, with
        // its y derived from chainData entries 1 and 2 plus constant offsets.
        case 11:
          this.imageIndex = scriptData[p++];
          this.srcX = scriptData[p++];
          v = scriptData[p++];
          this.width = v & 255;
          this.height = v >> 8;
          this.hitWidth = this.width - (this.width >> 2);
          v = scriptData[p++];
          this.baseSpeed = v & 255;
          this.stepSize = v >> 8;
          p++;
          p++;
          v = scriptData[p++];
          this.frameDelay = scriptData[p++];
          this.scriptPc = 8;
          this.posX = GameScreens.chainData[0];
          this.posY = GameScreens.chainData[1] + GameScreens.chainData[2] - 6 + 21;
          return;
        // Here width is the beam length and height its thickness in drawn lines; the colour is
        // packed from entries 5 and 6 the same way as for kind 5.
        case 13:
          this.width = scriptData[p++];
          this.height = scriptData[p++];
          this.baseSpeed = scriptData[p++];
          this.speedX = facing == 0 ? this.baseSpeed : -this.baseSpeed;
          ++p;
          this.targetValue = GameScreens.unsignedShort(scriptData[p++]);
          this.targetValue |= GameScreens.unsignedShort(scriptData[p++]) << 16;
          return;
        // Always moves left. animFrame is taken from entry 7 and stays, since update never calls
        // tick for this kind; when it is 0 the actor starts width pixels beyond the right edge,
        // spawns the actors named by entries 8 and 9 one row above and one below, and render draws
        // an extra small sprite.
        case 14:
          this.imageIndex = scriptData[p++];
          this.srcX = scriptData[p++];
          v = scriptData[p++];
          this.width = v & 255;
          this.height = v >> 8;
          this.hitWidth = this.width - (this.width >> 2);
          v = scriptData[p++];
          this.baseSpeed = v & 255;
          this.stepSize = v >> 8;
          this.speedX = -this.baseSpeed;
          this.targetValue = scriptData[p++];
          p++;
          this.animFrame = scriptData[p++];
          if (0 == this.animFrame) {
            this.posX = GameScreens.cameraX + GameCanvas.screenWidth + this.width;
            GameScreens.spawnActor(scriptData[p++], this.posX, this.posY - GameScreens.rowHeight, this.facing, 0);
            GameScreens.spawnActor(scriptData[p++], this.posX, this.posY + GameScreens.rowHeight, this.facing, 0);
          } else {
            p += 2;
          }
          this.health = scriptData[p++];
          return;
        // The state argument is reused as an index: it picks the image and high score shown and
        // spaces these actors one screen width plus 33 pixels apart, offset by half a screen. With
        // screenWidth 176 and index 2, posX is 209 * 2 + 88 = 506. targetValue claims the next of
        // four sprites slots in turn.
        case 15:
          this.targetValue = cycleIndex;
          cycleIndex = cycleIndex + 1 & 3;
          this.counter = this.state;
          this.state = 0;
          this.posX = (GameCanvas.screenWidth + 33) * this.counter + (GameCanvas.screenWidth >> 1);
          GameScreens.followActor = this.slotIndex;
          return;
        // Shifts the gauge down by half of height + 6. threshold records which half of the screen
        // it is in, choosing KEY_LEFT (0) or KEY_RIGHT (1) as the key update waits for; baseSpeed
        // 1 makes the fill grow by 2 per update.
        case 16:
          this.state = 0;
          v = scriptData[p++];
          this.width = v & 255;
          this.height = v >> 8;
          this.posY += this.height + 6 >> 1;
          this.accumulator = 0;
          this.baseSpeed = 1;
          this.threshold = this.posX < GameCanvas.screenWidth >> 1 ? 0 : 1;
          return;
        // A short frame list from offset 7 that update finishes when it reaches the 127 end
        // marker.
        case 17:
          this.imageIndex = scriptData[p++];
          this.srcX = scriptData[p++];
          v = scriptData[p++];
          this.width = v & 255;
          this.height = v >> 8;
          v = scriptData[p++];
          this.frameDelay = scriptData[p++];
          this.scriptPc = 7;
          return;
        // Laid out like kind 0 but placed 3 pixels left; render adds an overlay sprite chosen by
        // frame.
        case 18:
          this.posX -= 3;
          this.imageIndex = scriptData[p++];
          this.srcX = scriptData[p++];
          v = scriptData[p++];
          this.width = v & 255;
          this.height = v >> 8;
          this.targetValue = scriptData[p++];
          v = scriptData[p++];
          this.frameDelay = scriptData[p++];
          this.scriptPc = 7;
		  if (GameScreens.level == 8 && this.kind == 0) {
            this.posY += 16;
          }
          return;
      }
    }
  }

  /**
   * Reads the total word count, then the number of index entries kept as scriptLength, then the
   * words themselves from GameScreens.stream. Until this runs, scriptAt returns -1, so spawn
   * leaves every actor unchanged.
   */
  public static void loadScript() {
    int count = GameScreens.readShort();
    scriptLength = GameScreens.readShort();
    scriptData = GameScreens.stream.readShorts(count);
  }

  /**
   * Vertical spans posY to posY + hitHeight of both actors must touch, and the x gap must be under
   * half the sum of both hitWidths. The result is the signed x offset from the other actor, or 1
   * when both share an x, so any hit is nonzero. Example: hitWidths 12 and 12 allow gaps below 12,
   * so a gap of -5 returns -5 and a gap of 12 returns 0.
   */
  public int checkCollision(int index) {
    int hit = 0;
    ScriptedActor b = GameScreens.actors[index];
    if (this.posY <= b.posY + b.hitHeight && this.posY + this.hitHeight >= b.posY) {
      int dx;
      int v = dx = this.posX - b.posX;
      if (v < 0) {
        v = -v;
      }
      if (v < this.hitWidth + b.hitWidth >> 1) {
        hit = 0 != dx ? dx : 1;
      }
    }
    return hit;
  }

  /**
   * Returns the first colliding slot, skipping this actor, the slot stored in its counter (kind 1
   * writes its own slot there in actors it fires) and every actor of kind k; -1 when none
   * collides.
   */
  public int findHitPartner(int k) {
    for (int i = 0; i < GameScreens.actorCount; ++i) {
      if (i != this.slotIndex && i != this.counter && k != GameScreens.actors[i].kind && 0 != this.checkCollision(i)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Only a kind 4 attacker has an effect: this actor enters state 5 if one unit of energy can be
   * paid, otherwise state 9.
   */
  public void onHit(ScriptedActor attacker) {
    switch (attacker.kind) {
      case 4:
        if (false == GameScreens.consumeEnergy(1)) {
          this.state = 9;
          break;
        }
        this.state = 5;
    }
  }

  /**
   * result -1 marks the actor finished (end marker reached, out of view, destroyed or consumed)
   * and 0 keeps it. Several kinds loop on again so a state change takes effect within the same
   * update, and the blink handling at the end runs for every kind.
   */
  public int update() {
    int result = 0;
    switch (this.kind) {
      // A call-and-response round: states 5 and 6 play commands from GameScreens.commands starting
      // at groundColor, states 8 to 13 judge the keys pressed against the same commands, and
      // threshold is how many commands the round uses.
      case 0:
      case 18:
        switch (this.state) {
          case 1:
            this.gotoScript(GameScreens.hitScript);
            this.state = 3;
            break;
          case 3:
            // Finishes once the word at the read position is 127, the end of the hit or miss
            // sequence.
            if (127 == scriptData[scriptAt(this.dataOffset) + this.scriptPc]) {
              result = -1;
            }
            break;
          case 2:
            this.gotoScript(GameScreens.missScript);
            this.state = 3;
            break;
          case 4:
            this.threshold = GameScreens.skyColor;
            this.state = 0;
            this.gotoScript(13);
            break;
          case 5:
            this.targetValue = 0;
            this.counter = 0;
            this.state++;
          case 6:
            // play back the command sequence one step at a time
            if (0 >= this.targetValue--) {
              if (this.counter < this.threshold) {
                // The low 5 bits give the step length, played for 3 extra ticks, and the upper
                // bits its lane, whose pose starts at 7 + lane * 2. Example: command 69 lasts 5 +
                // 3 = 8 ticks in lane 2, script 11. The pose returns to 13 for the final ticks of
                // each step, which separates repeated steps.
                byte cmd = GameScreens.commands[GameScreens.groundColor + this.counter];
                this.targetValue = (cmd & 31) + 3;
                this.gotoScript(7 + (cmd >> 5) * 2);
                this.counter++;
              } else {
                // After the last command the next round uses skyColor more commands.
                this.threshold += GameScreens.skyColor;
                GameScreens.pushCommandState(1);
                this.gotoScript(13);
                this.state = 0;
              }
            } else if (3 >= this.targetValue) {
              this.gotoScript(13);
            }
            break;
          case 7:
            this.threshold = GameScreens.skyColor;
            this.gotoScript(13);
            this.state = 0;
            break;
          case 8:
            this.targetValue = 0;
            this.counter = 0;
            this.state++;
          // The three keys select lanes 1, 0 and 2 with the same 7 + lane * 2 poses playback uses;
          // targetValue then counts how long the key is held. Ten updates without a key count as a
          // miss.
          case 9: {
            int key = GameCanvas.getKeyAction();
            if (-1 != key) {
              switch (key) {
                case GameCanvas.KEY_LEFT:
                  GameScreens.lastKey = key;
                  this.targetValue = 0;
                  this.lane = 1;
                  this.gotoScript(9);
                  this.state = 10;
                  break;
                case GameCanvas.GAME_A:
                  GameScreens.lastKey = key;
                  this.targetValue = 0;
                  this.lane = 0;
                  this.gotoScript(7);
                  this.state = 10;
                  break;
                case GameCanvas.KEY_NUM1:
                  GameScreens.lastKey = key;
                  this.targetValue = 0;
                  this.lane = 2;
                  this.gotoScript(11);
                  this.state = 10;
                  break;
                default:
                  break;
              }
              break;
            }
            if (10 <= ++this.targetValue) {
              this.state = 11;
            }
            break;
          }
          // A miss costs one energy unit; if it cannot be paid, command state 0 is pushed and the
          // actor idles at once. Otherwise after 10 ticks missCount grows and actor 1's threshold
          // shrinks by skyColor.
          case 11:
            this.gotoScript(15);
            if (false == GameScreens.consumeEnergy(1)) {
              GameScreens.pushCommandState(0);
              this.state = 0;
              break;
            }
            this.targetValue = 10;
            this.state++;
          case 12:
            if (0 >= --this.targetValue) {
              ++GameScreens.missCount;
              GameScreens.actors[1].threshold -= GameScreens.skyColor;
              GameScreens.pushCommandState(1);
              this.gotoScript(13);
              this.state = 0;
            }
            break;
          case 13:
            if (0 >= --this.targetValue) {
              this.threshold += GameScreens.skyColor;
              GameScreens.pushCommandState(1);
              this.gotoScript(13);
              this.state = 0;
            }
            break;
          // Waits while the key saved in lastKey is still reported; once it changes, the press is
          // judged against the expected command: same lane and held within 3 ticks of its length.
          // Example: length 5 held 7 ticks gives diff 2 and passes. speedX holds the highest step
          // reached this round, so record entry 4, plus 7 for an exact hold, is paid only the
          // first time a step is passed.
          case 10: {
            byte command = GameScreens.commands[GameScreens.groundColor + this.counter];
            if (GameScreens.lastKey != GameCanvas.getKeyAction()) {
              int diff = (command & 31) - this.targetValue;
              if (0 > diff) {
                diff = -diff;
              }
              if (command >> 5 == this.lane && diff <= 3) {
                if (++this.counter > this.speedX) {
                  GameScreens.score += scriptData[scriptAt(this.dataOffset) + 4];
                  if (0 == diff) {
                    GameScreens.score += 7;
                  }
                  this.speedX = this.counter;
                }
                if (this.counter < this.threshold) {
                  this.targetValue = 0;
                  this.state = 9;
                  this.gotoScript(13);
                } else {
                  // All steps matched: wait 10 ticks in state 13, reset the best mark and start
                  // actor 1's script 20.
                  this.gotoScript(13);
                  this.targetValue = 10;
                  this.state = 13;
                  this.speedX = 0;
                  GameScreens.actors[1].gotoScript(20);
                }
                break;
              }
              this.state = 11;
              break;
            }
            if (++this.targetValue > (command & 31) + 3) {
              this.state = 11;
            }
            break;
          }
          // Plays script 9 with frameDelay twice baseSpeed and waits for FIRE; if the sequence
          // reaches its 127 end marker first, one energy unit is paid and actor 0 plays script 18.
          case 14:
            this.frameDelay = this.baseSpeed << 1;
            this.gotoScript(9);
            this.state++;
          case 15:
            if (127 == scriptData[scriptAt(this.dataOffset) + this.scriptPc]) {
              GameScreens.consumeEnergy(1);
              GameScreens.setMessage(0);
              GameScreens.actors[0].gotoScript(18);
              this.gotoScript(7);
              this.state = 0;
              break;
            }
            if (GameCanvas.getPressedAction() != GameCanvas.KEY_FIRE) break;
            GameScreens.actors[0].gotoScript(15);
            this.gotoScript(7);
            this.state = 0;
            break;
          default:
            break;
        }
        this.tick();
        break;
      // Row movement: state 0 reads keys, states 2 and 3 slide one rowHeight up or down and clamp
      // at the destination, state 5 is the stop after requestState. Setting again repeats the
      // switch so a move's first step happens in the same update.
      case 1: {
        int base = this.scriptAt(this.dataOffset);
        int key = GameCanvas.getKeyAction();
        ++this.counter;
        boolean again = true;
        while (again) {
          again = false;
          switch (this.state) {
            case 0: {
              // Up is allowed only below rowBaseY, the top row, and down only above row rowCount -
              // 1.
              if (GameCanvas.KEY_UP == key && this.posY > GameScreens.rowBaseY) {
                this.targetValue = this.posY - GameScreens.rowHeight;
                this.speedY = -this.stepSize;
                this.state = 2;
                again = true;
                break;
              }
              if (GameCanvas.KEY_DOWN == key && this.posY < GameScreens.rowBaseY + GameScreens.rowHeight * (GameScreens.rowCount - 1)) {
                this.targetValue = this.posY + GameScreens.rowHeight;
                this.speedY = this.stepSize;
                this.state = 3;
                again = true;
                break;
              }
              // FIRE needs flag value 2 from the record. The new actor comes from script entry 1,
              // and its counter is set to this slot so findHitPartner skips the shooter.
              if (GameCanvas.KEY_FIRE == key && 2 == (this.flags & 2) && this.counter > 0) {
                int bi = GameScreens.spawnActor(1, this.posX + 7, this.posY, 0, 1);
                if (-1 != bi) {
                  GameScreens.actors[bi].counter = this.slotIndex;
                }
                this.counter = 0;
              }
              this.posX += this.speedX;
              break;
            }
            case 3: {
              this.posY += this.speedY;
              if (this.posY >= this.targetValue) {
                this.posY = this.targetValue;
                this.state = 0;
              }
              this.posX += this.speedX;
              break;
            }
            // The first update after requestState, recognised by speedX still being nonzero, makes
            // a last step, stops, pushes command state 2 and pays pendingArg in energy, moving to
            // state 9 if that fails. Then threshold updates pass before speed, command state and
            // animation are restored and record entry 7 starts a blink period.
            case 5: {
              if (0 != this.speedX) {
                this.posX += this.speedX;
                this.speedX = 0;
                this.targetValue = this.threshold;
                GameScreens.pushCommandState(2);
                this.gotoScript(15);
                if (false == GameScreens.consumeEnergy(this.pendingArg)) {
                  this.state = 9;
                }
                this.pendingArg = 0;
                break;
              }
              if (0 >= this.targetValue--) {
                this.speedX = this.baseSpeed;
                this.state = 0;
                this.effectTimer = scriptData[base + 7];
                GameScreens.popCommandState();
                this.gotoScript(10);
              }
              break;
            }
            case 2: {
              this.posY += this.speedY;
              if (this.posY <= this.targetValue) {
                this.posY = this.targetValue;
                this.state = 0;
              }
              this.posX += this.speedX;
              break;
            }
          }
        }
        this.tick();
        break;
      }
      // On touching actor 0 and getting its requestState to accept record entry 7, this actor also
      // takes a point of damage. While health remains it carries on; at zero it waits for its
      // blink to end, pays entry 9 and finishes. It is also finished once fully left of the view.
      case 2:
        switch (this.state) {
          case 0: {
            int base = this.scriptAt(this.dataOffset);
            if (0 == this.checkCollision(0) || false == GameScreens.actors[0].requestState(scriptData[base + 7])) {
              this.posX += this.speedX;
              break;
            }
          }
          // the player was hit: take damage as well
          case 5:
            // takeDamage returns false only on the hit that empties health, and then falls through
            // to the removal case.
            if (false != this.takeDamage(1)) {
              this.state = 0;
              break;
            }
          // On level 9 a destroyed actor leaves the actor from script entry 8 behind, placed below
          // it by 8 plus the current frame's y offset.
          case 4: {
            if (0 != this.effectTimer) break;
            GameScreens.score += scriptData[this.scriptAt(this.dataOffset) + 9];
            if (9 == GameScreens.level) {
              GameScreens.spawnActor(8, this.posX, this.posY + (8 + this.getOffsetY()), 0, 1);
            }
            result = -1;
            break;
          }
          default:
            break;
        }
        if (this.posX + (this.width >> 1) < GameScreens.cameraX) {
          result = -1;
        }
        this.tick();
        break;
      // Touching actor 0 pays targetValue once; state 1 then moves 16 pixels right per update
      // until the left edge passes the right side of the view.
      case 3: {
        boolean again = true;
        while (again) {
          again = false;
          switch (this.state) {
            case 0: {
              if (0 != this.checkCollision(0)) {
                GameScreens.score += this.targetValue;
                this.state = 1;
                again = true;
              }
              if (this.posX + (this.width >> 1) < GameScreens.cameraX) {
                result = -1;
              }
              break;
            }
            case 1: {
              this.posX += 16;
              if (this.posX - (this.width >> 1) <= GameScreens.cameraX + GameCanvas.screenWidth) break;
              result = -1;
            }
          }
        }
        this.tick();
        break;
      }
      // Follows actor 0's row: each time counter runs out it moves one row toward actor 0, or
      // stays when rows match, and draws a new delay. Touching actor 0 calls its onHit and pauses
      // this actor for threshold updates in state 5. Horizontal motion is applied after the loop,
      // so it halts while speedX is 0.
      case 4: {
        boolean again = true;
        while (again) {
          again = false;
          switch (this.state) {
            case 0: {
              if (0 != this.checkCollision(0)) {
                GameScreens.actors[0].onHit(this);
                this.state = 5;
                again = true;
                break;
              }
              if (0 < --this.counter) break;
              if (GameScreens.actors[0].posY < this.posY) {
                this.targetValue = this.posY - GameScreens.rowHeight;
                this.speedY = -this.stepSize;
                this.state = 2;
                again = true;
              } else if (GameScreens.actors[0].posY > this.posY) {
                this.targetValue = this.posY + GameScreens.rowHeight;
                this.speedY = this.stepSize;
                this.state = 3;
                again = true;
              }
              this.counter = GameScreens.randomInt() % 15 + 6;
              break;
            }
            case 3: {
              this.posY += this.speedY;
              if (this.posY >= this.targetValue) {
                this.posY = this.targetValue;
                this.state = 0;
              }
              break;
            }
            case 5: {
              if (0 != this.speedX) {
                this.speedX = 0;
                this.targetValue = this.threshold;
                this.gotoScript(13);
                break;
              }
              if (0 >= this.targetValue--) {
                this.speedX = this.baseSpeed;
                this.state = 0;
                this.gotoScript(8);
              }
              break;
            }
            case 2: {
              this.posY += this.speedY;
              if (this.posY > this.targetValue) break;
              this.posY = this.targetValue;
              this.state = 0;
              break;
            }
          }
        }
        this.posX += this.speedX;
        this.tick();
        break;
      }
      case 5:
        switch (this.state) {
          case 0: {
            // A pressed key selects the chain whose chainData offset 4 matches it; each chain has
            // 7 chainData values, of which 0 is its x, 1 its y, 5 the first row and 6 the end row
            // of the slot walk.
            int key = GameCanvas.getPressedAction();
            if (-1 != key) {
              int chain = 0;
              while (chain < GameScreens.chainCount) {
                int chainBase = 7 * chain;
                if (GameScreens.chainData[chainBase + 4] == key) {
                  int record = scriptAt(this.dataOffset);
                  int ringSize = 2 * GameScreens.chainLength;
                  int side = scriptData[record + 2];
                  int endRow = GameScreens.chainData[chainBase + 6];
                  int row = GameScreens.chainData[chainBase + 5];
                  int base = chain * ringSize + row * 2;
                  int rowBase = chain * ringSize;
                  int bestBase = 0;
                  int chainY = GameScreens.chainData[chainBase + 1];
                  int containerTop = this.posY - side - this.counter;
                  int paintBottom = this.posY + this.counter;
                  int bestHeight = 0;
                  int bestDist = 0;
                  int bestSpec = -1;
                  int points = -1;
                  this.threshold = 0;
                  // Walks the chain's slot pairs from the start row to the end row, wrapping to
                  // row 0 after row chainLength - 1. Each pair is a sprite index, with 256 marking
                  // a used slot, and a y offset stored times 8. The walk stops at the first unused
                  // slot above containerTop; a slot whose span of h pixels above slotY reaches
                  // paintBottom is taken.
                  while (row != endRow) {
                    int idx = GameScreens.chainSlots[base + 0];
                    // slots flagged with 0x100 are already used
                    if (0 == (idx & 256)) {
                      int spec = idx * GameScreens.spriteFieldCount;
                      int h = GameScreens.spriteData[spec + 4];
                      int slotY = chainY + (GameScreens.chainSlots[base + 1] >> 3);
                      if (slotY < containerTop) {
                        break;
                      }
                      if (slotY - h <= paintBottom) {
                        bestHeight = h;
                        bestDist = this.posY - slotY;
                        bestSpec = this.scriptAt(this.dataOffset);
                        bestBase = base;
                        break;
                      }
                    }
                    if (row + 1 != GameScreens.chainLength) {
                      base = rowBase + 2 * (row + 1);
                      row++;
                      continue;
                    }
                    base = rowBase;
                    row = 0;
                  }
                  // The score depends on bestDist = posY - slotY against side. Example with side
                  // 10 and posY 100: slotY 95 gives 5 and pays record entry 9, slotY 90 gives
                  // exactly 10 and pays entry 10, slotY 85 gives 15 and pays entry 8; slotY 103
                  // with h 8 gives -3, still within h, and pays entry 9. Level 4 shows other
                  // message numbers.
                  if (-1 != bestSpec) {
                    GameScreens.chainSlots[bestBase + 0] |= 256;
                    if (0 <= bestDist) {
                      if (bestDist > side) {
                        points = scriptData[bestSpec + 8];
                        GameScreens.setMessage(4 == GameScreens.level ? 13 : 7);
                      } else if (bestDist == side) {
                        points = scriptData[bestSpec + 10];
                        GameScreens.setMessage(4 == GameScreens.level ? 15 : 11);
                      } else {
                        points = scriptData[bestSpec + 9];
                        GameScreens.setMessage(4 == GameScreens.level ? 14 : 8);
                      }
                    } else if (0 <= bestDist + bestHeight) {
                      points = scriptData[bestSpec + 9];
                      GameScreens.setMessage(4 == GameScreens.level ? 14 : 8);
                    } else {
                      points = scriptData[bestSpec + 8];
                      GameScreens.setMessage(4 == GameScreens.level ? 13 : 7);
                    }
                  }
                  // A taken slot moves the frame list two words on, restarting at 21 after 27; a
                  // key with no slot in reach plays script 29 and costs one energy unit.
                  if (-1 < points) {
                    int nextPc = this.scriptPc + 2;
                    GameScreens.score += points;
                    if (nextPc > 27) {
                      this.gotoScript(21);
                    } else {
                      this.gotoScript(nextPc);
                    }
                    break;
                  }
                  this.gotoScript(29);
                  GameScreens.consumeEnergy(1);
                  GameScreens.setMessage(4 == GameScreens.level ? 12 : 6);
                  break;
                }
                ++chain;
              }
            }
            // threshold counts updates since the last matching key; when it reaches record entry
            // 16 the animation returns to script 19.
            if (++this.threshold == scriptData[this.scriptAt(this.dataOffset) + 16]) {
              this.gotoScript(19);
            }
            break;
          }
          default:
            break;
        }
        this.tick();
        break;
      // Tile-grid movement: state 0 starts a step of exactly one tile, state 1 carries it out and
      // then reacts to the tile flag reached.
      case 6: {
        // Off-screen positions force a key that points back into view. With no key, the last
        // direction in lastKey repeats, so movement continues while nothing is pressed.
        int direction = this.edgeDirection();
        if (-1 == direction) {
          direction = GameScreens.lastKey;
        } else {
          GameScreens.lastKey = direction;
        }
        boolean again = true;
        while (again) {
          again = false;
          switch (this.state) {
            case 0: {
              if (GameCanvas.KEY_UP == direction) {
                // canMove returns true when the neighbouring tile is outside the view or reported
                // by isSolidAt, and the step is then refused. While counter is ahead of animTick
                // the step doubles; lane holds the updates needed to cross one tile, 8 for
                // 16-pixel tiles at step 2 and 4 at step 4.
                if (false != this.canMove(0, -1, 0)) break;
                int delta = this.counter < GameScreens.animTick ? this.stepSize : this.stepSize << 1;
                this.speedY = -delta;
                this.state = 1;
                this.lane = GameScreens.layers[0].getTileHeight() / delta;
                this.gotoScript(11);
                again = true;
                break;
              }
              if (GameCanvas.KEY_DOWN == direction) {
                if (false != this.canMove(0, 1, 0)) break;
                int delta = this.counter < GameScreens.animTick ? this.stepSize : this.stepSize << 1;
                this.speedY = delta;
                this.state = 1;
                this.lane = GameScreens.layers[0].getTileHeight() / delta;
                this.gotoScript(11);
                again = true;
                break;
              }
              if (GameCanvas.KEY_RIGHT == direction) {
                if (false != this.canMove(1, 0, 0)) break;
                int delta = this.counter < GameScreens.animTick ? this.baseSpeed : this.baseSpeed << 1;
                this.speedX = delta;
                this.state = 1;
                this.lane = GameScreens.layers[0].getTileWidth() / delta;
                this.gotoScript(14);
                this.facing = 0;
                again = true;
                break;
              }
              if (GameCanvas.KEY_LEFT == direction) {
                if (false != this.canMove(-1, 0, 0)) break;
                int delta = this.counter < GameScreens.animTick ? this.baseSpeed : this.baseSpeed << 1;
                this.speedX = -delta;
                this.state = 1;
                this.lane = GameScreens.layers[0].getTileWidth() / delta;
                this.gotoScript(14);
                // facing 0 is used for right moves and 8192 for left moves; render passes it on as
                // the draw transform.
                this.facing = 8192;
                again = true;
                break;
              }
              // FIRE with flag value 2 enters state 8 for three checks of targetValue; state 8 in
              // actor 0 is what kind 8 actors test before taking damage.
              if (GameCanvas.KEY_FIRE != direction || 2 != (this.flags & 2)) break;
              this.state = 8;
              this.gotoScript(17);
              this.targetValue = 2;
              again = true;
              break;
            }
            // Stop after a hazard tile: keeps script 17 for targetValue updates, then restores the
            // camera mode, and the high byte of record entry 6 sets the blink period.
            case 5: {
              this.gotoScript(17);
              if (0 >= this.targetValue--) {
                GameScreens.popCameraMode();
                this.gotoScript(11);
                this.effectTimer = scriptData[this.scriptAt(this.dataOffset) + 6] >> 8;
                this.state = 0;
              }
              break;
            }
            case 8: {
              GameScreens.lastKey = -1;
              if (0 >= this.targetValue--) {
                this.gotoScript(19);
                this.state = 0;
                again = true;
              }
              break;
            }
            case 1: {
              this.posX += this.speedX;
              this.posY += this.speedY;
              if (0 < --this.lane) break;
              this.speedY = 0;
              this.speedX = 0;
              // Tile flags: 64 and 32 are replaced by 1 and pay 50 or 20; 16 is replaced and
              // starts a speed boost of record entry 7 ticks past animTick; 4 keeps lastKey so the
              // next step repeats the direction; 8 costs energy unless blinking; 2 calls
              // enterEndState and parks in state 7; 0 stops.
              switch (this.queryTile(0)) {
                case 64: {
                  this.setTile(0, 1);
                  GameScreens.score += 50;
                  GameScreens.lastKey = -1;
                  this.gotoScript(19);
                  this.state = 0;
                  break;
                }
                case 32: {
                  this.setTile(0, 1);
                  GameScreens.score += 20;
                  GameScreens.lastKey = -1;
                  this.gotoScript(19);
                  this.state = 0;
                  break;
                }
                case 16: {
                  this.counter = GameScreens.animTick + scriptData[this.scriptAt(this.dataOffset) + 7];
                  this.setTile(0, 1);
                  GameScreens.lastKey = -1;
                  this.gotoScript(19);
                  this.state = 0;
                  break;
                }
                case 4: {
                  this.state = 0;
                  break;
                }
                case 8: {
                  GameScreens.lastKey = -1;
                  if (0 == this.effectTimer) {
                    GameScreens.pushCameraMode(0);
                    if (true == GameScreens.consumeEnergy(1)) {
                      this.targetValue = scriptData[this.scriptAt(this.dataOffset) + 6] & 255;
                      this.state = 5;
                      break;
                    }
                    this.state = 9;
                    break;
                  }
                  this.state = 0;
                  break;
                }
                case 2: {
                  GameScreens.lastKey = -1;
                  GameScreens.enterEndState();
                  this.state = 7;
                  break;
                }
                case 0: {
                  GameScreens.lastKey = -1;
                  this.gotoScript(19);
                  this.state = 0;
                }
              }
            }
          }
        }
        this.tick();
        break;
      }
      case 8:
        switch (this.state) {
          case 0: {
            if (8 != GameScreens.actors[0].state) break;
            int ox = this.posX - GameScreens.actors[0].posX >> 4;
            if (0 > ox) {
              ox = -ox;
            }
            int oy = this.posY - GameScreens.actors[0].posY >> 4;
            if (0 > oy) {
              oy = -oy;
            }
            // Damage applies only when actor 0 is exactly one 16-pixel cell away horizontally or
            // vertically, not diagonally: 2 points while actor 0's boost counter is ahead of
            // animTick, otherwise 1.
            if (1 == ox && 0 == oy || 0 == ox && 1 == oy) {
              int damage = GameScreens.actors[0].counter > GameScreens.animTick ? 2 : 1;
              this.gotoScript(14);
              if (false == this.takeDamage(damage)) break;
              this.counter = 4;
              this.state = 5;
            }
            break;
          }
          // After a hit, script 9 resumes once counter has run down from 4; meanwhile this case
          // falls into case 4, whose removal waits for effectTimer, set to 8 by takeDamage.
          case 5: {
            if (0 >= this.counter--) {
              this.gotoScript(9);
              this.state = 0;
              break;
            }
          }
          // Pays record entry 4 and replaces the tile value written at spawn with 1.
          case 4: {
            if (0 == this.effectTimer) {
              GameScreens.score += scriptData[this.scriptAt(this.dataOffset) + 4];
              this.setTile(0, 1);
              result = -1;
            }
            break;
          }
        }
        this.tick();
        break;
      // Slides the drawn layer up to 40 pixels above the spawn y when GameScreens.timer has run
      // out in GameScreens state 0, and back down when state is 1 and timer is 3 or less; each
      // slide moves speedY per update and clamps.
      case 10: {
        boolean again = true;
        while (again) {
          again = false;
          switch (this.state) {
            case 0: {
              if (GameScreens.timer <= 0 && 0 == GameScreens.state) {
                this.state = 2;
                again = true;
                break;
              }
              if (GameScreens.timer > 3 || 1 != GameScreens.state) break;
              this.state = 3;
              again = true;
              break;
            }
            case 3: {
              this.posY += this.speedY;
              if (this.posY < this.counter) break;
              this.posY = this.counter;
              this.state = 0;
              break;
            }
            case 2: {
              this.posY -= this.speedY;
              if (this.posY >= this.counter - 40) break;
              this.posY = this.counter - 40;
              this.state = 0;
            }
          }
        }
        break;
      }
      // Moves between chains one spacing, chainData[7] - chainData[0], at a time and, while not
      // blinking, takes unused slots whose y lies in the 17 pixels above posY on the chain under
      // it. Example: first chain at x 20, second at 60, posX 100 scans chain (100 - 20) / 40 = 2.
      case 11: {
        int base = this.scriptAt(this.dataOffset);
        int playerDir = GameScreens.currentKey();
        boolean again = true;
        while (again) {
          again = false;
          states:
          switch (this.state) {
            case 0: {
              if (0 == this.effectTimer) {
                int top = this.posY - 17;
                pendingReward = 0;
                int chain = (this.posX - GameScreens.chainData[0]) / (GameScreens.chainData[7] - GameScreens.chainData[0]);
                while (true) {
                  int chainBase = 7 * chain;
                  int endRow = GameScreens.chainData[chainBase + 6];
                  int row = GameScreens.chainData[chainBase + 5];
                  int slot = chain * 2 * GameScreens.chainLength + row * 2;
                  int rowBase = chain * 2 * GameScreens.chainLength;
                  int chainY = GameScreens.chainData[chainBase + 1];
                  boolean switched = false;
                  while (row != endRow) {
                    int idx = GameScreens.chainSlots[slot + 0];
                    if (0 == (idx & 256)) {
                      int slotY = chainY + (GameScreens.chainSlots[slot + 1] >> 3);
                      if (slotY < top) {
                        break;
                      }
                      if (slotY < this.posY) {
                        GameScreens.chainSlots[slot + 0] |= 256;
                        int spec = idx * GameScreens.spriteFieldCount;
                        pendingReward = GameScreens.spriteData[spec + 6];
                        if (0 > pendingReward) {
                          if (0 == this.effectTimer) {
                            // negative rewards of type 1 and 2 move to the neighbouring chain
                            if (1 == GameScreens.spriteData[spec + 0]) {
                              switched = true;
                              chain++;
                              break;
                            }
                            if (2 == GameScreens.spriteData[spec + 0]) {
                              switched = true;
                              chain--;
                            }
                            break;
                          }
                          pendingReward = 0;
                        }
                      }
                    }
                    if (row + 1 != GameScreens.chainLength) {
                      slot = rowBase + 2 * (row + 1);
                      row++;
                      continue;
                    }
                    slot = rowBase;
                    row = 0;
                  }
                  // Positive rewards go to score; a negative one starts state 5 in the same update
                  // through break states, which leaves the switch but not the again loop.
                  if (!switched) {
                    if (0 < pendingReward) {
                      GameScreens.score += pendingReward;
                      break;
                    }
                    if (0 > pendingReward) {
                      this.threshold = 0;
                      this.state = 5;
                      again = true;
                      break states;
                    }
                    break;
                  }
                }
              }
              if (GameCanvas.KEY_LEFT == playerDir && this.posX > GameScreens.chainData[0]) {
                this.targetValue = this.posX - (GameScreens.chainData[7] - GameScreens.chainData[0]);
                this.speedX = -this.baseSpeed;
                this.state = 2;
                this.gotoScript(9);
                again = true;
                break;
              }
              if (GameCanvas.KEY_RIGHT == playerDir && this.posX < GameScreens.chainData[(GameScreens.chainCount - 1) * 7 + 0]) {
                this.targetValue = this.posX + (GameScreens.chainData[7] - GameScreens.chainData[0]);
                this.speedX = this.baseSpeed;
                this.state = 3;
                this.gotoScript(9);
                again = true;
                break;
              }
              this.gotoScript(14);
              break;
            }
            case 2: {
              this.posX += this.speedX;
              if (this.posX > this.targetValue) break;
              this.posX = this.targetValue;
              this.state = 0;
              break;
            }
            case 3: {
              this.posX += this.speedX;
              if (this.posX < this.targetValue) break;
              this.posX = this.targetValue;
              this.state = 0;
              break;
            }
            // Plays script 17 for record entry 5 updates, then charges the penalty's size in
            // energy; on success record entry 6 sets the blink period, otherwise state 9 follows.
            case 5: {
              if (this.threshold++ < scriptData[base + 5]) {
                this.gotoScript(17);
                break;
              }
              if (true == GameScreens.consumeEnergy(-pendingReward)) {
                this.threshold = 0;
                this.effectTimer = scriptData[base + 6];
                this.state = 0;
                again = true;
                break;
              }
              this.state = 9;
            }
          }
        }
        this.tick();
        break;
      }
      // Moves by speedX until fully beyond the view edge it moves toward; state 9, set by render
      // when the beam hits something, finishes it.
      case 13:
        switch (this.state) {
          case 1: {
            this.posX += this.speedX;
            if (0 <= this.speedX) {
              if (this.posX - (this.width >> 1) <= GameScreens.cameraX + GameCanvas.screenWidth) break;
              result = -1;
              break;
            }
            if (this.posX + (this.width >> 1) >= GameScreens.cameraX) break;
            result = -1;
            break;
          }
          case 9: {
            result = -1;
            break;
          }
        }
        break;
      // Follows kind 2's flow with other record entries: 11 is given to actor 0's requestState and
      // 6 is the score, and a destroyed actor leaves the actor from script entry 8 behind. No tick
      // runs, so its frame stays as spawned.
      case 14:
        switch (this.state) {
          case 0: {
            int base = this.scriptAt(this.dataOffset);
            if (0 == this.checkCollision(0) || false == GameScreens.actors[0].requestState(scriptData[base + 11])) {
              this.posX += this.speedX;
              break;
            }
          }
          // the player was hit: take damage as well
          case 5:
            if (false != this.takeDamage(1)) {
              this.state = 0;
              break;
            }
          case 4: {
            if (0 != this.effectTimer) break;
            GameScreens.spawnActor(8, this.posX, this.posY, 0, 1);
            GameScreens.score += scriptData[this.scriptAt(this.dataOffset) + 6];
            result = -1;
            break;
          }
          default:
            break;
        }
        if (this.posX + (this.width >> 1) < GameScreens.cameraX) {
          result = -1;
        }
        break;
      // Loads image 77 + counter into its sprites slot once a 66-pixel area around posX enters the
      // view; frees the slot and finishes once the central half of the image is entirely outside
      // the view.
      case 15:
        switch (this.state) {
          case 0: {
            int areaLeft = this.posX - 33;
            if (areaLeft < GameScreens.cameraX + GameCanvas.screenWidth && areaLeft + 66 > GameScreens.cameraX) {
              sprites[this.targetValue] = PackFile.loadImage(77 + this.counter);
              this.state = 1;
            }
            break;
          }
          case 1: {
            if (this.posX + (sprites[this.targetValue].getWidth() >> 2) < GameScreens.cameraX || this.posX - (sprites[this.targetValue].getWidth() >> 2) > GameScreens.cameraX + GameCanvas.screenWidth) {
              sprites[this.targetValue] = null;
              result = -1;
            }
            break;
          }
        }
        break;
      // State 1 restarts the fill; state 2 grows accumulator by 2 per update until the side's key
      // is pressed or the fill passes height + range. Below 48 or above height + range misses;
      // under 54 pays entry 3, under height - range entry 4, else entry 5. Example with height 60
      // and range 4: 52 pays entry 3, 54 entry 4, 58 entry 5, 66 misses. Actor 0 then plays 12 or
      // 9 by side, or 18 on a miss.
      case 16: {
        int current = this.scriptAt(this.dataOffset);
        if (1 == this.state) {
          this.accumulator = 0;
          this.state = 2;
        } else if (2 != this.state) {
          break;
        }
        int range = scriptData[current + 2];
        this.accumulator += this.baseSpeed << 1;
        int value = this.accumulator;
        // wait until the bar overshoots or the key is pressed
        if (this.height >= value - range && GameCanvas.getPressedAction() != (0 == this.threshold ? GameCanvas.KEY_LEFT : GameCanvas.KEY_RIGHT)) {
          break;
        }
        int script = 0 == this.threshold ? 12 : 9;
        if (value >= 48 && value <= this.height + range) {
          if (value < 54) {
            GameScreens.score += scriptData[current + 3];
            GameScreens.setMessage(7);
          } else if (value < this.height - range) {
            GameScreens.score += scriptData[current + 4];
            GameScreens.setMessage(9);
          } else {
            GameScreens.score += scriptData[current + 5];
            GameScreens.setMessage(11);
          }
        } else {
          script = 18;
          GameScreens.consumeEnergy(1);
          GameScreens.setMessage(0);
        }
        GameScreens.actors[0].gotoScript(script);
        this.state = 0;
        break;
      }
      // Finishes when the word at the read position is the 127 end marker.
      case 17:
        if (127 == scriptData[this.scriptAt(this.dataOffset) + this.scriptPc]) {
          result = -1;
        }
        this.tick();
        break;
    }
    // Bit 0 of flags follows the low bit of effectTimer, so the actor shows on odd counts:
    // starting at 4 it is hidden, shown, hidden, shown, and the timer stops at 0 with the actor
    // visible.
    if (0 < this.effectTimer) {
      this.flags &= -2;
      this.flags |= this.effectTimer & 1;
      --this.effectTimer;
    }
    return result;
  }

  /**
   * Returns the current key unless the actor is outside the view, then the direction back in; a
   * vertical correction replaces a horizontal one because it is assigned last.
   */
  public int edgeDirection() {
    int key = GameCanvas.getKeyAction();
    if (this.posX < GameScreens.cameraX) {
      key = GameCanvas.KEY_RIGHT;
    } else if (this.posX >= GameScreens.cameraX + GameCanvas.screenWidth) {
      key = GameCanvas.KEY_LEFT;
    }
    if (this.posY < GameScreens.cameraY) {
      key = GameCanvas.KEY_DOWN;
    } else if (this.posY >= GameScreens.cameraY + GameCanvas.screenHeight) {
      key = GameCanvas.KEY_UP;
    }
    return key;
  }

  /**
   * Converts the pixel position to tile coordinates of the layer; with 16-pixel tiles, position
   * (40, 70) is tile (2, 4).
   */
  public int queryTile(int layer) {
    return GameScreens.tileFlagAt(this.posX / GameScreens.layers[layer].getTileWidth(), this.posY / GameScreens.layers[layer].getTileHeight(), layer);
  }

  /**
   * Uses the same pixel-to-tile conversion as queryTile.
   */
  public void setTile(int layer, int value) {
    GameScreens.setTile(this.posX / GameScreens.layers[layer].getTileWidth(), this.posY / GameScreens.layers[layer].getTileHeight(), layer, value);
  }

  /**
   * Refused while blinking or already in state 9, 5 or 4; otherwise this actor enters state 5 with
   * arg kept in pendingArg. Callers treat true as a landed hit: kinds 2 and 14 then take damage
   * and kind 13 stops its beam.
   */
  public boolean requestState(int arg) {
    if (0 != this.effectTimer || this.state == 9 || this.state == 5 || this.state == 4) {
      return false;
    }
    this.state = 5;
    this.pendingArg = arg;
    return true;
  }

  /**
   * Returns true when the neighbouring tile (dx, dy) is outside the view or isSolidAt reports it,
   * which kind 6 treats as blocked. The view test uses the pixel position one tile away; the
   * solidity test uses tile coordinates.
   */
  public boolean canMove(int dx, int dy, int layer) {
    boolean ok = true;
    int tx = this.posX + dx * GameScreens.layers[layer].getTileWidth();
    int ty = this.posY + dy * GameScreens.layers[layer].getTileHeight();
    if (tx >= GameScreens.cameraX && tx < GameScreens.cameraX + GameCanvas.screenWidth && ty >= GameScreens.cameraY &&
        ty < GameScreens.cameraY + GameCanvas.screenHeight) {
      ok = GameScreens.isSolidAt(this.posX / GameScreens.layers[layer].getTileWidth() + dx, this.posY / GameScreens.layers[layer].getTileHeight() + dy, layer);
    }
    return ok;
  }

  /**
   * Per-frame drawing offsets for the current image and frame, looked up in GameScreens.
   */
  public int getOffsetX() {
    return GameScreens.getFrameX(this.imageIndex, this.animFrame);
  }

  public int getOffsetY() {
    return GameScreens.getFrameY(this.imageIndex, this.animFrame);
  }

  /**
   * Does nothing once health is 0. Otherwise subtracts amount and starts a blink of targetValue
   * updates; the hit that reaches 0 or less sets state 4, clamps health to 0 and returns false.
   * Example: health 2 hit by 2 returns false, health 3 hit by 1 returns true.
   */
  public boolean takeDamage(int amount) {
    if (0 < this.health) {
      this.health -= amount;
      this.effectTimer = this.targetValue;
      if (this.health <= 0) {
        this.state = 4;
        this.health = 0;
        return false;
      }
    }
    return true;
  }

  /**
   * Draws only while flags bit 0 is set; cx and cy are the camera offset subtracted from world
   * positions. Frames lie in a horizontal strip, so the source x is srcX + animFrame * width, and
   * a nonzero facing mirrors the x offset to -(width + offsetX).
   */
  public void render(Graphics g, int cx, int cy) {
    if ((this.flags & 1) == 1) {
      int base = this.scriptAt(this.dataOffset);
      switch (this.kind) {
        // Fills the container with record entry 2 horizontal lines of record entry 1 pixels going
        // up from posY in the packed targetValue colour, then draws the image at the fixed
        // position in record entries 11 and 12.
        case 5: {
          int u = 0;
          while (u < scriptData[base + 2]) {
            g.setColor(this.targetValue);
            g.drawLine(this.posX - cx, this.posY - cy - u, this.posX + scriptData[base + 1] - cx, this.posY - cy - u);
            ++u;
          }
          GameScreens.drawImageClipped(g, GameScreens.images[this.imageIndex], scriptData[base + 11] - cx - 4, scriptData[base + 12] - cy, this.srcX + this.animFrame * this.width, 0, this.width, this.height, this.facing);
          break;
        }
        // Clips to a fixed 101 by 112 window near the spawn point and draws tile layer threshold
        // shifted by the actor position, so changing posY scrolls the layer inside the window; the
        // full-screen clip is restored afterwards.
        case 10:
          g.setClip(this.targetValue - 8 - cx, this.counter - cy + 16, 101, 112);
          GameScreens.layers[this.threshold].draw(g, cx - this.posX, cy - this.posY);
          g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
          break;
        case 11: {
          int drawY = this.posY - cy + this.getOffsetY();
          GameScreens.drawImageClipped(g, GameScreens.images[this.imageIndex], this.posX - cx + (this.facing == 0 ? this.getOffsetX() : -(this.width + this.getOffsetX())), drawY, this.srcX + this.animFrame * this.width, 0, this.width, this.height, this.facing);
          break;
        }
        // Draws the loaded image centred above posY with a black frame, then a strip of digitFont
        // and five digits of the high score for index counter.
        case 15:
          if (1 != this.state) break;
          GameScreens.drawImageClipped(g, sprites[this.targetValue], this.posX - cx - (sprites[this.targetValue].getWidth() >> 1), this.posY - cy - sprites[this.targetValue].getHeight(), 0, 0, sprites[this.targetValue].getWidth(), sprites[this.targetValue].getHeight(), 0);
          g.setColor(-16777216);
          g.drawRect(this.posX - cx - (sprites[this.targetValue].getWidth() >> 1) - 1, this.posY - cy - sprites[this.targetValue].getHeight() - 1, sprites[this.targetValue].getWidth() + 1, sprites[this.targetValue].getHeight() + 1);
          GameScreens.drawImageClipped(g, GameScreens.digitFont, this.posX - cx - 24, this.posY - cy - 7, 44, 0, 21, 7, 0);
          GameScreens.drawDigits(g, GameScreens.getHighScore(this.counter), 5, this.posX - cx + 3, this.posY - cy - 7);
          break;
        // Collision is checked here rather than in update: the first actor of another kind that it
        // touches and that accepts requestState(1) cuts the beam to the x distance between them
        // and sets state 9, so the next update finishes it.
        case 13: {
          int beamLength = this.width;
          int hit = this.findHitPartner(13);
          if (-1 < hit && true == GameScreens.actors[hit].requestState(1)) {
            this.state = 9;
            beamLength = GameScreens.actors[hit].posX - this.posX;
            if (0 > beamLength) {
              beamLength = -beamLength;
            }
          }
          int u = 0;
          while (u < this.height) {
            g.setColor(this.targetValue);
            g.drawLine(this.posX - cx, this.posY - cy - u - 1, this.posX + beamLength - cx, this.posY - cy - u - 1);
            ++u;
          }
          break;
        }
        // While animFrame is 0, a 6 by 6 sprite alternates between two source cells with the
        // parity of animTick; the body is drawn from srcX without a frame offset.
        case 14:
          if (0 == this.animFrame) {
            GameScreens.drawImageClipped(g, GameScreens.images[this.imageIndex], this.posX - cx + 20, this.posY - cy - 7, (GameScreens.animTick & 1) * 6, 0, 6, 6, this.facing);
          }
          GameScreens.drawImageClipped(g, GameScreens.images[this.imageIndex], this.posX - cx + (this.facing == 0 ? this.getOffsetX() : -(this.width + this.getOffsetX())), this.posY - cy + this.getOffsetY(), this.srcX, 0, this.width, this.height, this.facing);
          break;
        // Uses posX and posY as screen coordinates without subtracting cx or cy. Draws a black box
        // with a white border, a white fill of accumulator pixels capped at height + 6, and a red
        // line at the target height.
        case 16: {
          int filled = this.height + 6 >= this.accumulator ? this.accumulator : this.height + 6;
          g.setColor(-16777216);
          g.fillRect(this.posX - 1, this.posY - this.height - 1 - 6, this.width + 2, this.height + 2 + 6);
          g.setColor(-1);
          g.drawRect(this.posX - 2, this.posY - this.height - 2 - 6, this.width + 3, this.height + 3 + 6);
          g.fillRect(this.posX, this.posY - filled, this.width, filled);
          g.setColor(255, 0, 0);
          g.drawLine(this.posX - 2, this.posY - this.height - 1, this.posX + this.width + 1, this.posY - this.height - 1);
          break;
        }
		// The overlay frame is the strip column of srcX plus animFrame, and overlayOffsets holds
		// an x, y pair per frame; pairs of -1000 move the overlay far outside the view for those
		// frames. Example: srcX 48, width 24 and animFrame 1 give frame 3 and offsets (-12, -20).
		case 18: {
		  int frame=(this.srcX/this.width)+this.animFrame;
		  int overlayX=overlayOffsets[frame<<1];
		  int overlayY=overlayOffsets[(frame<<1)+1];
          GameScreens.drawImageClipped(g, GameScreens.images[2], this.posX - cx+overlayX, this.posY - cy+overlayY, 0, 0, 24, 24, this.facing);
          GameScreens.drawImageClipped(g, GameScreens.images[this.imageIndex], this.posX - cx + (this.facing == 0 ? this.getOffsetX() : -(this.width + this.getOffsetX())), this.posY - cy + this.getOffsetY(), this.srcX + this.animFrame * this.width, 0, this.width, this.height, this.facing);
          break;
		}
        default:
          GameScreens.drawImageClipped(g, GameScreens.images[this.imageIndex], this.posX - cx + (this.facing == 0 ? this.getOffsetX() : -(this.width + this.getOffsetX())), this.posY - cy + this.getOffsetY(), this.srcX + this.animFrame * this.width, 0, this.width, this.height, this.facing);
          break;
      }
    }
  }
}
