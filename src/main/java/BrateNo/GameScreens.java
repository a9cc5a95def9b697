/*
 * Runs the game's timed screens (intro, level select, story card, results, game over) and plays
 * levels whose data is streamed from numbered pack resources. Each screen follows a
 * start/update/stop pattern: the update draws one frame and returns a GameCanvas state code to
 * switch to, or -1 to stay. A level is loaded by calling loadLevel repeatedly. Steps 0–5 read the
 * shared header, images, layers, frame table, actor script, HUD layout and camera, and then a
 * loader chosen by levelType reads the rest at step 6. Each frame, updateLevel lets the pause box
 * intercept; otherwise the level-type update advances the phase in state, updates actors, moves
 * the camera and draws the layer, actors and HUD. State lives in static fields shared with
 * ScriptedActor, and level bests, energy and a pending total persist through GameCanvas packed
 * storage at fixed offsets.
 */
package BrateNo;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreens {
   /**
    * Current level, 0–9 from level select; indexes the per-level best score, picks story image 77
    * + level and is tested for the special cases of levels 4, 10 and 11.
    */
   public static int level;
   /**
    * Points in the current level; loadLevel zeroes it, hits and leftover time add to it, and
    * drawResults keeps it as the level's best if higher.
    */
   public static int score;
   /**
    * Remaining energy, shown as two HUD digits; consumeEnergy lowers it and stores it at packed
    * offset 160, and reaching zero sends the level to state 3.
    */
   static int energy = 0;
   /**
    * Level clock in ticks, eight per displayed second. A negative value hides the clock, and in
    * track and tile levels reaching 0 while playing fails the level.
    */
   static int timeBonus;
   /**
    * Phase of the running level: 0 and 1 are play phases, 2 counts timer down to the results
    * screen and 3 counts it down to game over.
    */
   static int state;
   /**
    * True once loadLevel has read a level header, so later calls resume the step sequence instead
    * of rereading it; unloadLevel clears it.
    */
   static boolean loaded = false;
   /**
    * True while a key-level step waits for its key press; a recognised press or the end of the
    * step clears it.
    */
   static boolean stepPending;
   /**
    * Countdown shared by the level phases; most updates test it with a post-decrement, so a value
    * of n fires on the (n+1)th frame.
    */
   static int timer;
   public static GameCanvas canvas;
   public static String[] labels;
   public static String[] messages;
   /**
    * 0 makes currentKey read the device; any other value, set by script command 5, makes it return
    * scriptedKey instead.
    */
   static int keySource = 0;
   static int scriptedKey = -1;
   /**
    * Frame counter advanced only while the pause box is closed; drives the level 4 backdrop scroll
    * and the alternate-frame flip in drawChains.
    */
   static int animTick = 0;
   // Ground colour in sky levels; key levels reuse it as the reaction tick counter.
   static int groundColor;
   static int skyColor;
   public static String titleText;
   /**
    * 1 while the pause box is shown; updateLevel skips the whole level while it is non-zero.
    */
   static int dialogOpen = 0;
   /**
    * Lets GAME_C and GAME_D toggle the pause box. Level select turns it off, and its caption lives
    * in dialogText, which the toggle would replace.
    */
   static boolean dialogEnabled = true;
   static String[] dialogText;
   static boolean showHint = true;
   static int selectedTile = -1;
   /**
    * panelX/panelY and barX/barY are the resting spots of the two HUD layouts, derived from screen
    * percentages in load step 4; hudX/hudY slide toward them.
    */
   public static int panelX;
   public static int panelY;
   public static int barX;
   public static int barY;
   public static int hudX;
   public static int hudY;
   public static Image iconImage;
   public static int playerImageIndex;
   public static int playerFrameBase;
   /**
    * 0 draws the panel layout, 1 the bar layout, 2 or more hides the HUD entirely.
    */
   public static int hudMode;
   /**
    * Full-screen image of the intro, results, game-over and story screens, and the tiled backdrop
    * in level 4.
    */
   public static Image screenImage;
   public static Image backdropImage;
   public static int screenTick;
   public static int energyX;
   public static int energyY;
   public static int playerX;
   public static int playerY;
   public static int clockIconX;
   public static int clockIconY;
   public static int clockDigitsX;
   public static int clockDigitsY;
   public static int markerX;
   public static int markerY;
   /**
    * Vertical jolt of the energy icon and digits. consumeEnergy sets 4, and each HUD frame halves
    * and negates it, giving 4, -2, 1, 0.
    */
   public static int shakeOffset;
   public static int scoreLabelX;
   public static int scoreLabelY;
   public static int scoreOffsetX;
   public static int scoreOffsetY;
   public static int energyIconX;
   public static int energyIconY;
   /**
    * Frame numbers for the HUD figure. A negative entry is a relative jump taken after the frame
    * before it, so every sequence must end in one.
    */
   public static byte[] animSequence;
   public static int animIndex;
   public static int frameWidth;
   public static int frameHeight;
   public static int hitAnimStart;
   public static int missAnimStart;
   public static int messageX;
   public static int messageY;
   /**
    * Index into messages shown on the HUD, or -1 for none.
    */
   public static int messageIndex;
   public static int messageTimer;
   /**
    * Strip of 5x7 glyphs on a 4-pixel stride: digits at 0–9, glyph 10 is the clock separator, and
    * the score label sits at x 44.
    */
   public static Image digitFont;
   /**
    * Three ints per key: centre x, y, and the action code that presses it.
    */
   static int[] keyPoints;

   /**
    * Reads the 41 label strings from record 15 and the HUD images; anything that reads labels,
    * messages or dialogText needs this to have run.
    */
   public GameScreens(GameCanvas owner) {
      canvas = owner;
      labels = new String[41];

      for(int i = 0; i < 41; ++i) {
         labels[i] = GameCanvas.readRecordString(15, i);
      }

      iconImage = PackFile.loadImage(12);
      digitFont = PackFile.loadImage(104);
   }

   /**
    * Energy is stored as one byte at offset 160.
    */
   public static void saveEnergy(int value) {
      GameCanvas.writePacked(160, 1, value);
   }

   /**
    * Level bests are 4-byte values at 162 + 4 × index, so the ten levels use offsets 162–201.
    */
   public static void setHighScore(int index, int value) {
      GameCanvas.writePacked(162 + index * 4, 4, value);
   }

   public static int getHighScore(int index) {
      return GameCanvas.readPacked(162 + (index << 2), 4);
   }

   /**
    * The stored best is only replaced by a larger value.
    */
   public static void updateHighScore(int index, int value) {
      if(getHighScore(index) < value) {
         setHighScore(index, value);
      }

   }

   /**
    * Merges the pending total at offset 12 into the three-entry table at offsets 0, 4 and 8, then
    * clears the pending slot. The pending value is carried down the table, swapping with each
    * smaller entry. With {50, 30, 10} and 40 pending, 40 takes slot 1, 30 moves to slot 2 and 10
    * drops out.
    */
   public static void sortHighScores() {
      int pending = GameCanvas.readPacked(12, 4);
      int[] best = new int[3];

      for(int i = 0; i < 3; ++i) {
         best[i] = GameCanvas.readPacked(i << 2, 4);
      }

      for(int i = 0; i < 3; ++i) {
         // Same as pending > best[i]; an equal entry stays and the carried value moves on to lower
         // slots.
         if(pending >= best[i] && pending != best[i]) {
            int swap = pending;
            pending = best[i];
            best[i] = swap;
         }
      }

      for(int i = 0; i < 3; ++i) {
         GameCanvas.writePacked(i << 2, 4, best[i]);
      }

      GameCanvas.writePacked(12, 4, 0);
   }

   /**
    * Sum of the ten stored level bests; drawResults stores it as the pending total.
    */
   public static int totalScore() {
      int total = 0;

      for(int i = 0; i < 10; ++i) {
         total += getHighScore(i);
      }

      return total;
   }

   public boolean startIntro() {
      screenTick = 0;
      screenImage = PackFile.loadImage(64);
      return true;
   }

   public void stopIntro() {
      screenImage = null;
      backdropImage = null;
   }

   /**
    * Shows three images in turn. Each phase ends at a fixed tick (30, 90, 120), or earlier when
    * FIRE jumps the tick to that end, and the third phase returns STATE_MENU. Centering shifts
    * after subtracting, since - binds tighter than >>.
    */
   public int drawIntro(Graphics g) {
      int x = GameCanvas.screenWidth - screenImage.getWidth() >> 1;
      int y = GameCanvas.screenHeight - screenImage.getHeight() >> 1;
      int action = GameCanvas.getPressedAction();
      boolean skip = false;
      // The backdrop is chosen from the tick before this frame's increment. It is white for ticks
      // 0–89, with the image moved to the top from tick 30, then black from 90 to 119, and nothing
      // is filled after that.
      switch(screenTick / 30) {
      case 1:
      case 2:
         y = 0;
         // fall through
      case 0:
         fillScreenRect(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, -1);
         break;
      case 3:
         fillScreenRect(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, -16777216);
         break;
      default:
         break;
      }

      g.drawImage(screenImage, x, y, 0);
      ++screenTick;
      if(action == GameCanvas.KEY_FIRE) {
         skip = true;
      }

      // Phase one ends at tick 30, and phase two ends at tick 90 after printing a credit line near
      // the bottom. The next image is loaded at once, so the following frame already draws it.
      if(screenTick < 31) {
         g.drawString("Presents...", GameCanvas.screenWidth - GameCanvas.measureText("Presents...") >> 1, y + screenImage.getHeight() + 1, 0);
         if(skip || screenTick == 30) {
            screenImage = PackFile.loadImage(65);
            screenTick = 30;
         }
      } else if(screenTick < 91) {
         g.drawString("©EXAMPLE GAMES 2003", GameCanvas.screenWidth - GameCanvas.measureText("©EXAMPLE GAMES 2003") >> 1, GameCanvas.screenHeight - 9, 0);
         if(skip || screenTick == 90) {
            screenImage = PackFile.loadImage(0);
            screenTick = 90;
         }
      } else if(skip || screenTick == 120) {
         return GameCanvas.STATE_MENU;
      }

      return -1;
   }

   static int absValue(int value) {
      return Math.abs(value);
   }

   /**
    * A new generator seeded from the clock is made on every call, so calls within the same
    * millisecond return the same value.
    */
   static int randomInt() {
      return (new Random(System.currentTimeMillis())).nextInt();
   }

   /**
    * Returns false only on the call that empties energy. Nothing happens once the level is failing
    * (state 3) or when the amount is not positive.
    */
   public static boolean consumeEnergy(int amount) {
      if(3 != state && 0 < amount) {
         shakeOffset = 4;
         energy -= amount;
         saveEnergy(energy);
         if(energy <= 0) {
            timer = 20;
            energy = 0;
            state = 3;
            return false;
         }
      }

      return true;
   }

   /**
    * Maps a signed byte to 0–255, for example -1 to 255 and -128 to 128.
    */
   public static int unsignedByte(byte value) {
      return value < 0?256 + value:value;
   }

   /**
    * Same for shorts: -1 becomes 65535.
    */
   public static int unsignedShort(short value) {
      return value < 0?65536 + value:value;
   }

   /**
    * Reads a little-endian 16-bit value from the level stream: bytes 0x34 then 0x12 give 0x1234.
    * The low byte is masked because readByte is signed.
    */
   public static short readShort() {
      return (short)(stream.readByte() & 255 | stream.readByte() << 8);
   }

   /**
    * Starts the 20-frame countdown to the results screen.
    */
   public static void enterEndState() {
      timer = 20;
      state = 2;
   }

   /**
    * Called once per frame until it returns true; each call performs one step, so loading is
    * spread over frames. The stream is read strictly in order, so the steps match the resource
    * layout and cannot be rearranged. From step 6 the loader for levelType reads its own data and
    * returns true, and an unknown levelType completes immediately.
    */
   public boolean loadLevel(int index) {
      boolean done = false;
      // The header is read only on the first call for a level; it also resets loadStep, camera,
      // score and clock.
      if(false == loaded) {
         layerCount = 0;
         imageCount = 0;
         loadIndex = 0;
         loadStep = 0;
         cameraY = 0;
         cameraX = 0;
         score = 0;
         timeBonus = -1;
         keySource = 0;
         stream = PackFile.openResource(66 + index);
         // The leading int is read and discarded, as are the single bytes after levelType and
         // after the actor capacity.
         stream.readInt();
         levelType = stream.readByte();
         stream.readByte();
         actorCount = 0;
         actorCapacity = stream.readByte();
         // All actor slots are created up front; allocActor hands them out in order, and
         // actorCount marks how many are live.
         actors = new ScriptedActor[actorCapacity];

         for(int i = 0; i < actorCapacity; ++i) {
            actors[i] = new ScriptedActor();
            actors[i].slotIndex = i;
         }

         stream.readByte();
         imageCount = stream.readByte();
         images = new Image[imageCount];
         layerCount = stream.readByte();
         layers = new TileMap[layerCount];
         loaded = true;
      }

      // Steps 0 and 1 load one image or one layer per call. Once a list is complete they fall
      // through, so the next step begins in the same call.
      switch(loadStep) {
      case 0:
         if(loadIndex < imageCount) {
            byte imageId = stream.readByte();
            images[loadIndex++] = loadSpriteImage(imageId);
            break;
         }

         loadIndex = 0;
         ++loadStep;
      case 1:
         if(loadIndex < layerCount) {
            byte mapId = stream.readByte();
            byte tilesetId = stream.readByte();
            layers[loadIndex++] = loadLayer(mapId, tilesetId);
            break;
         }

         loadIndex = 0;
         ++loadStep;
      case 2:
         frameTable = stream.readBytes(unsignedByte(stream.readByte()));
         ++loadStep;
         break;
      case 3:
         ScriptedActor.loadScript();
         ++loadStep;
         break;
      case 4:
         // Layout values are screen percentages plus a pixel offset: 50 on a 176-pixel-wide screen
         // gives 88.
         panelX = stream.readByte() * GameCanvas.screenWidth / 100;
         panelY = stream.readByte() * GameCanvas.screenHeight / 100;
         panelY += stream.readByte();
         barX = stream.readByte() * GameCanvas.screenWidth / 100;
         barY = stream.readByte() * GameCanvas.screenHeight / 100;
         barX += stream.readByte();
         playerImageIndex = stream.readByte();
         playerFrameBase = readShort();
         frameWidth = stream.readByte();
         frameHeight = stream.readByte();
         timeBonus = readShort();
         byte mode = stream.readByte();
         byte sequenceLength;
         // A zero sequence length turns off the HUD figure by setting all three indices to -1.
         if(0 < (sequenceLength = stream.readByte())) {
            hitAnimStart = stream.readByte();
            missAnimStart = stream.readByte();
            animSequence = stream.readBytes(sequenceLength);
            animIndex = 0;
         } else {
            animIndex = -1;
            missAnimStart = -1;
            hitAnimStart = -1;
         }

         titleText = labels[32];
         // Must follow the panel and bar reads, since setHudMode places the HUD relative to them.
         setHudMode(mode);
         shakeOffset = 0;
         messages = new String[16];

         // Messages are labels 2 to 17; message 9 marks a fast key-level hit.
         for(int i = 0; i < 16; ++i) {
            messages[i] = labels[2 + i];
         }

         messageIndex = -1;
         messageX = stream.readByte() * GameCanvas.screenWidth / 100;
         messageY = stream.readByte() * GameCanvas.screenHeight / 100;
         ++loadStep;
         break;
      case 5:
         // Camera mode 1 is a fixed position, 2 follows an actor horizontally with easing, 3
         // centres on an actor, and 4 follows a scripted path.
         cameraMode = stream.readByte();
         switch(cameraMode) {
         case 1:
            scrollX = unsignedByte(stream.readByte());
            scrollY = unsignedByte(stream.readByte());
            // The fixed position is an unsigned pixel value minus a screen-percentage offset;
            // updateCamera clamps negatives to 0.
            scrollX -= stream.readByte() * GameCanvas.screenWidth / 100;
            scrollY -= stream.readByte() * GameCanvas.screenHeight / 100;
            break;
         case 2:
            cameraLag = 0;
            followActor = stream.readByte();
            cameraOffsetX = stream.readByte() * GameCanvas.screenWidth / 100;
            cameraOffsetY = stream.readByte() * GameCanvas.screenHeight / 100;
            break;
         case 3:
            followActor = stream.readByte();
            break;
         case 4:
            int tileWidth = layers[0].getTileWidth();
            int tileHeight = layers[0].getTileHeight();
            // Path mode works in quarter pixels and starts at a tile centre: tile 3 with 16-pixel
            // tiles gives (48 + 8) × 4 = 224.
            scrollX = stream.readByte() * tileWidth + (tileWidth >> 1) << 2;
            scrollY = stream.readByte() * tileHeight + (tileHeight >> 1) << 2;
            byte scriptLength = stream.readByte();
            scrollScript = stream.readShorts(scriptLength);
            scrollIndex = 0;
            scrollDistance = 0;
            scrollAccum = 0;
            scrollStep = 0;
            scrollDy = 0;
            scrollDx = 0;
            // With scrollAccum and scrollDistance both 0, this call reads the first path entry and
            // places the camera.
            updateCamera();
            break;
         default:
            break;
         }

         ++loadStep;
         break;
      default:
         // Each type's loader acts only at step 6.
         switch(levelType) {
         case 0:
            done = loadKeyLevel();
            break;
         case 1:
            done = loadTrackLevel();
            break;
         case 2:
            done = loadChainLevel();
            break;
         case 3:
            done = loadTileLevel();
            break;
         case 4:
            done = loadSkyLevel();
            break;
         case 6:
            done = loadPlainLevel();
            break;
         default:
            done = true;
            break;
         }
      }

      return done;
   }

   /**
    * Releases type-specific data, empties the shared arrays in place and clears loaded, so the
    * next loadLevel reads a fresh header.
    */
   public void unloadLevel() {
      switch(levelType) {
      case 0:
         unloadKeyLevel();
         break;
      case 1:
         unloadTrackLevel();
         break;
      case 2:
         unloadChainLevel();
         break;
      case 3:
         unloadTileLevel();
         break;
      case 4:
         unloadSkyLevel();
         break;
      case 6:
         unloadPlainLevel();
         break;
      default:
         break;
      }

      clearArray(messages);
      clearArray(layers);
      clearArray(images);
      clearArray(actors);
      ScriptedActor.scriptData = null;
      animSequence = null;
      scrollScript = null;
      frameTable = null;
      loaded = false;
   }

   /**
    * Returns the level-type update's state code. While the pause box is open it returns -1, and
    * nothing of the level is advanced or drawn that frame.
    */
   public int updateLevel(Graphics g) {
      int result = -1;
      if(0 == updateDialog(g)) {
         ++animTick;
         switch(levelType) {
         case 0:
            result = updateKeyLevel(g);
            break;
         case 1:
            result = updateTrackLevel(g);
            break;
         case 2:
            result = updateChainLevel(g);
            break;
         case 3:
            result = updateTileLevel(g);
            break;
         case 4:
            result = updateSkyLevel(g);
            break;
         case 6:
            result = updatePlainLevel(g);
            break;
         default:
            break;
         }
      }

      return result;
   }

   public boolean loadTrackLevel() {
      boolean done = false;
      switch(loadStep) {
      case 6:
         rowBaseY = readShort();
         mapWidth = readShort();
         loopStart = readShort();
         loopLength = readShort();
         byte layer = stream.readByte();
         rowHeight = stream.readByte();
         rowCount = stream.readByte();
         stream.readByte();
         // loopSpan is the width after the repeating section: a 40-column layer of 16-pixel tiles
         // with loopStart 64 and loopLength 256 leaves 640 − 64 − 256 = 320.
         loopSpan = layers[layer].getColumns() * layers[layer].getTileWidth() - loopStart - loopLength;
         short scriptLength = readShort();
         commands = stream.readBytes(scriptLength);
         commandState = 1;
         commandDelay = 0;
         commandPos = 0;
         waitTimer = 0;
         state = 0;
         // The level stream is released once the last field is read.
         stream = null;
         done = true;
         break;
      default:
         break;
      }

      return done;
   }

   public void unloadTrackLevel() {
      commands = null;
   }

   /**
    * Runs the script first, so commands that change state take effect this frame. It then advances
    * the phase, updates actors, moves the camera and draws layer, actors and HUD.
    */
   public int updateTrackLevel(Graphics g) {
      int result = -1;
      runCommands();
      switch(state) {
      case 0:
         // While playing, the clock loses one tick per frame, and reaching zero fails the level.
         if(0 < timeBonus && 0 == --timeBonus) {
            timer = 20;
            state = 3;
         }
         break;
      case 2:
         if(0 < timeBonus) {
            if(GameCanvas.getPressedAction() == GameCanvas.KEY_FIRE) {
               // After finishing, leftover time becomes 4 points per 8 ticks, one step a frame or
               // all at once on FIRE; 100 ticks give 12 × 4 = 48 points. The results countdown
               // starts only once the clock is empty.
               score += timeBonus >> 3 << 2;
               timeBonus = 0;
               break;
            }

            score += 4;
            timeBonus -= 8;
            if(0 > timeBonus) {
               timeBonus = 0;
            }
            break;
         }

         if(0 >= timer--) {
            result = GameCanvas.STATE_RESULTS;
         }
         break;
      case 3:
         if(0 >= timer--) {
            result = GameCanvas.STATE_GAME_OVER;
         }
         break;
      default:
         break;
      }

      removeFinishedActors();
      updateCamera();
      drawLoopingLayer(g, 0);
      drawActorsByRow(g);
      drawHud(g);
      return result;
   }

   // Draws the layer, wrapping its middle section so the track seems endless.
   public void drawLoopingLayer(Graphics g, int layer) {
      // Before loopStart the camera is used as is. While more than loopSpan of the track remains,
      // the position wraps inside the loop, and over the last loopSpan it maps onto the layer's
      // real tail. With loopStart 64, loopLength 256, loopSpan 320 and mapWidth 2000, cameraX 400
      // draws at 64 + 336 % 256 = 144, and cameraX 1800 draws at 64 + 256 + 120 = 440.
      int offset;
      int drawX;
      if(0 > (offset = cameraX - loopStart)) {
         drawX = cameraX;
      } else if(mapWidth - cameraX > loopSpan) {
         drawX = loopStart + offset % loopLength;
      } else {
         drawX = loopStart + loopLength + (loopSpan - (mapWidth - cameraX));
      }

      layers[layer].draw(g, drawX, cameraY);
   }

   /**
    * Draws actors one row at a time from row 0 up, so higher-numbered rows overlap lower ones;
    * actors outside rows 0 to rowCount − 1 are not drawn.
    */
   public void drawActorsByRow(Graphics g) {
      for(int row = 0; row < rowCount; ++row) {
         for(int i = actorCount; 0 != i--; ) {
            // With rowBaseY 100 and rowHeight 12, posY 130 is row 2. Division truncates toward
            // zero, so a posY up to 11 pixels above rowBaseY still counts as row 0.
            if((actors[i].posY - rowBaseY) / rowHeight == row) {
               actors[i].render(g, cameraX, cameraY);
            }
         }
      }

   }

   /**
    * Each event record is 2 + keyCount bytes: the wait before the step, the length of the input
    * window, then one actor type per key, negative for none.
    */
   public boolean loadKeyLevel() {
      boolean done = false;
      switch(loadStep) {
      case 6:
         keyCount = stream.readByte();
         byte baseX = stream.readByte();
         byte baseY = stream.readByte();
         keyWidth = stream.readByte();
         keyOffsetY = stream.readByte();
         keyPoints = new int[keyCount * 3];
         int key = 0;

         for(int pos = 0; key < keyCount; pos += 3) {
            // Stored x is the key centre, and y already includes keyOffsetY.
            keyPoints[pos] = stream.readByte() + baseX + (keyWidth >> 1);
            keyPoints[pos + 1] = stream.readByte() + baseY + keyOffsetY;
            keyPoints[pos + 2] = stream.readByte();
            ++key;
         }

         hitLimit = stream.readByte();
         hitBonus = stream.readByte();
         effectType = stream.readByte();
         hitScript = stream.readByte();
         missScript = stream.readByte();
         yLift = stream.readByte();
         eventCount = stream.readByte();
         eventScript = new byte[eventCount * (2 + keyCount)];
         int pos = 0;

         for(int i = 0; i < eventCount; ++i) {
            eventScript[pos++] = stream.readByte();
            eventScript[pos++] = stream.readByte();

            for(int j = 0; j < keyCount; ++j) {
               eventScript[pos++] = stream.readByte();
            }
         }

         state = 0;
         stepPending = false;
         stepIndex = 0;
         showHint = true;
         hintOffset = 0;
         // The first record's wait starts the first step.
         timer = eventScript[0];
         stream = null;
         done = true;
         break;
      default:
         break;
      }

      return done;
   }

   public void unloadKeyLevel() {
      keyPoints = null;
      eventScript = null;
   }

   /**
    * State 0 waits out an event's delay and spawns its targets. State 1 keeps the input window
    * open for the event's duration. Then the next event begins, or state 2 starts the results
    * countdown.
    */
   public int updateKeyLevel(Graphics g) {
      int result = -1;
      switch(state) {
      case 0:
         if(0 >= timer--) {
            // pos points at the window length of event stepIndex, and the per-key types follow it.
            int pos = (2 + keyCount) * stepIndex + 1;
            timer = eventScript[pos];
            int key = 0;
            ++pos;

            while(key < keyCount) {
               byte type;
               if(0 <= (type = eventScript[pos])) {
                  // A full actor table skips the target. Lane is recorded only for kind-0 actors,
                  // which handleKeyInput matches against the pressed key.
                  int slot = allocActor();
                  if(-1 < slot) {
                     int point = key * 3;
                     actors[slot].spawn(type, keyPoints[point], keyPoints[point + 1], 0, 0);
                     if(0 == actors[slot].kind) {
                        actors[slot].lane = key;
                     }
                  }
               }

               ++key;
               ++pos;
            }

            ++stepIndex;
            state = 1;
            stepPending = true;
            // The counter starts at zero when the window opens and is compared with hitLimit for
            // the speed bonus.
            groundColor = 0;
         }
         break;
      case 1:
         if(0 >= timer--) {
            stepPending = false;
            // Targets not hit vanish when the window closes. stepIndex was already advanced, so
            // pos now picks the next event's wait.
            removeActorsOfType(0);
            showHint = true;
            if(stepIndex < eventCount) {
               int pos = (2 + keyCount) * stepIndex;
               timer = eventScript[pos];
               state = 0;
               break;
            }

            state = 2;
            timer = 20;
         }
         break;
      case 2:
         if(0 >= timer--) {
            result = GameCanvas.STATE_RESULTS;
         }
         break;
      case 3:
         if(0 >= timer--) {
            result = GameCanvas.STATE_GAME_OVER;
         }
         break;
      default:
         break;
      }

      handleKeyInput();
      removeFinishedActors();
      updateCamera();
      layers[0].draw(g, cameraX, cameraY);
      // With one layer, actors are drawn in slot order and a hint icon slides up 4 pixels a frame,
      // to 16 above the bottom, at the first key's x. With more layers, actors are drawn in
      // reverse and no hint is shown.
      if(1 == layerCount) {
         drawActors(g);
         if(true == showHint) {
            drawImageClipped(g, images[0], keyPoints[0] - cameraX, GameCanvas.screenHeight - hintOffset, 96, 0, 16, 16, 0);
            if(16 > hintOffset) {
               hintOffset += 4;
            }
         }
      } else {
         drawActorsReverse(g);
      }

      drawHud(g);
      return result;
   }

   /**
    * Scores one press per window: the first action code that matches a key closes it. A hit needs
    * a kind-0 actor in that lane with a non-negative targetValue. Anything else, including an
    * empty lane, costs one energy. Unmatched actions are ignored and leave the window open.
    */
   public void handleKeyInput() {
      if(true == stepPending) {
         int points = -1;
         int action;
         if(-1 != (action = GameCanvas.getPressedAction())) {
            int key = -1;

            for(int i = 0; i < keyCount; ++i) {
               if(action == keyPoints[i * 3 + 2]) {
                  key = i;
                  break;
               }
            }

            if(-1 < key) {
               stepPending = false;

               for(int i = 0; i < actorCount; ++i) {
                  if(0 == actors[i].kind) {
                     hintOffset = 0;
                     if(key == actors[i].lane) {
                        if(0 <= actors[i].targetValue) {
                           // Level 11 also starts an effect on the hit target.
                           if(11 == level) {
                              actors[i].effectTimer = 127;
                              actors[i].state = 1;
                           }

                           points = actors[i].targetValue;
                           // A press while the counter is below hitLimit adds hitBonus and shows
                           // message 9; with hitLimit 5, that means within the window's first five
                           // counted frames.
                           if(groundColor < hitLimit) {
                              points += hitBonus;
                              setMessage(9);
                           }
                        }
                        break;
                     }
                  }
               }

               // The HUD figure jumps to the hit or miss animation.
               if(-1 < points) {
                  animIndex = hitAnimStart;
                  score += points;
               } else {
                  animIndex = missAnimStart;
                  consumeEnergy(1);
               }

               int slot = allocActor();
               if(-1 < slot) {
                  int point = key * 3;
                  // The feedback effect spawns at the key, raised by yLift, with argument 1 for a
                  // hit and 2 for a miss.
                  actors[slot].spawn(effectType, keyPoints[point], keyPoints[point + 1] + yLift, 0, -1 < points?1:2);
                  showHint = false;
               }
            }
         }

         // Counts every frame of the open window, including the one in which the press is handled.
         ++groundColor;
      }

   }

   /**
    * Each chain keeps seven ints: x, y, end position, speed, one further value, and the head and
    * tail of its ring in chainSlots.
    */
   public boolean loadChainLevel() {
      boolean done = false;
      switch(loadStep) {
      case 6:
         spriteRecords = stream.readByte();
         spriteFieldCount = stream.readByte();
         // Records hold spriteFieldCount shorts. drawChains uses field 1 as the image index, field
         // 2 as source x, fields 3 and 4 as width and height and field 5 as the frame number.
         spriteData = stream.readShorts(spriteRecords * spriteFieldCount);
         chainCount = stream.readByte();
         chainMode = stream.readByte();
         chainLength = stream.readByte();
         chainOriginX = stream.readByte();
         chainOriginY = stream.readByte();
         chainData = new int[7 * chainCount];

         for(int i = 0; i < chainCount; ++i) {
            int base = i * 7;
            chainData[base + 0] = readShort() + chainOriginX;
            chainData[base + 1] = readShort() + chainOriginY;
            chainData[base + 2] = readShort();
            chainData[base + 3] = readShort();
            chainData[base + 4] = readShort();
            chainData[base + 6] = 0;
            chainData[base + 5] = 0;
         }

         // Each chain gets chainLength pairs of (item, position in eighths of a pixel).
         chainSlots = new int[2 * chainLength * chainCount];
         eventCount = readShort();
         stepIndex = 0;
         // An event is two bytes: a delay, then a packed byte with the chain in bits 0–2 and the
         // item in bits 3–6; 26 means chain 2, item 3.
         eventScript = stream.readBytes(eventCount * 2);
         timer = eventScript[0];
         state = 0;
         int slot = allocActor();
         if(-1 < slot) {
            actors[slot].spawn(0, 0, 0, 0, 0);
         }

         if(4 == level) {
            screenImage = PackFile.loadImage(103);
         }

         stream = null;
         done = true;
         break;
      default:
         break;
      }

      return done;
   }

   public void unloadChainLevel() {
      spriteData = null;
      chainData = null;
      chainSlots = null;
      eventScript = null;
      screenImage = null;
   }

   /**
    * Processes due events and moves the chain items. It then draws backdrop, layer, actors, chains
    * and HUD, in that order.
    */
   public int updateChainLevel(Graphics g) {
      int result = -1;
      switch(state) {
      case 0:
         // Every event whose delay is used up runs this frame, so a run of zero delays fires
         // together. A negative delay pushes no item and sets the chain's speed to its magnitude
         // instead: -6 gives speed 6.
         while(0 >= timer) {
            int pos = stepIndex * 2 + 1;
            int chain = eventScript[pos] & 7;
            int item = eventScript[pos] >> 3 & 15;
            if(0 > timer) {
               chainData[7 * chain + 3] = -timer;
            } else {
               pushChainItem(chain, item);
            }

            if(++stepIndex < eventCount) {
               timer = eventScript[stepIndex * 2];
               continue;
            }

            // The level ends about 80 frames after the last event.
            timer = 80;
            state = 2;
         }

         --timer;
         break;
      case 2:
         if(0 >= timer--) {
            result = GameCanvas.STATE_RESULTS;
         }
         break;
      case 3:
         if(0 >= timer--) {
            result = GameCanvas.STATE_GAME_OVER;
         }
         break;
      default:
         break;
      }

      advanceChains();
      removeFinishedActors();
      updateCamera();
      if(4 == level) {
         // Scrolling tiled backdrop.
         int width = GameCanvas.screenWidth + screenImage.getWidth();
         int height = GameCanvas.screenHeight + (screenImage.getHeight() << 1);
         // The tiles move 2 pixels left per frame on a 32-frame cycle. shiftY alternates between
         // -32 and 0 each frame, because only bit 0 of animTick survives the shift and mask.
         int shiftX = (animTick & 31) << 1;
         int shiftY = -32 + ((animTick & 63) << 5 & 63);

         for(int y = -screenImage.getHeight(); y < height; y += screenImage.getHeight()) {
            for(int x = 0; x < width; x += screenImage.getWidth()) {
               g.drawImage(screenImage, x - shiftX, y + shiftY, 0);
            }
         }
      }

      layers[0].draw(g, cameraX, cameraY);
      // Level 10 draws a white-outlined panel behind the chains at the chain origin.
      if(10 == level) {
         g.setColor(-1);
         g.drawRect(chainOriginX - cameraX - 3, chainOriginY - cameraY - 4, 27, 82);
         g.setColor(107, 107, 82);
         g.fillRect(chainOriginX - cameraX - 2, chainOriginY - cameraY - 3, 26, 81);
      }

      drawActors(g);
      drawChains(g);
      drawHud(g);
      return result;
   }

   /**
    * Moves each item from head to tail by the chain's speed, in eighths of a pixel. An item
    * reaching the chain's end is dropped by moving head past it, which also drops any items before
    * it. Speed 4 is half a pixel a frame, so an end of 80 is reached after 160 frames.
    */
   public void advanceChains() {
      int chain = 0;
      int base = 0;
      int slots = 0;

      while(chain < chainCount) {
         int tail = chainData[base + 6];
         int head = chainData[base + 5];

         while(head != tail) {
            int offset = head * 2;
            // The new position is stored only if the item stays.
            int pos = chainSlots[slots + offset + 1] + chainData[base + 3];
            ++head;
            if(head == chainLength) {
               head = 0;
            }

            if(pos >> 3 >= chainData[base + 2]) {
               chainData[base + 5] = head;
               continue;
            }

            chainSlots[slots + offset + 1] = pos;
         }

         ++chain;
         base += 7;
         slots += 2 * chainLength;
      }

   }

   /**
    * Appends an item at position 0. Head equal to tail means empty, so at most chainLength − 1
    * items fit; one more push puts tail onto head and the chain reads as empty.
    */
   public void pushChainItem(int chain, int item) {
      int base = chain * 7;
      int tail = chainData[base + 6];
      int slot = chain * 2 * chainLength + tail * 2;
      chainSlots[slot + 0] = item;
      chainSlots[slot + 1] = 0;
      ++tail;
      if(tail == chainLength) {
         tail = 0;
      }

      chainData[base + 6] = tail;
   }

   public void drawChains(Graphics g) {
      int chain = 0;
      int base = 0;
      int slots = 0;

      while(chain < chainCount) {
         int tail = chainData[base + 6];
         int head = chainData[base + 5];

         while(head != tail) {
            int offset = head * 2;
            int item = chainSlots[slots + offset + 0];
            // Bit 0x100 marks a hidden item.
            if(256 != (item & 256)) {
               // x is the chain x moved by the camera plus the image frame's x offset from
               // getFrameX.
               int record = (item & ~256) * spriteFieldCount;
               int flip = 0;
               int x = chainData[base + 0];
               int y;
               // In mode 0 the item's bottom sits its position below chain y, moved by the camera.
               if(0 == chainMode) {
                  y = chainData[base + 1] + (chainSlots[slots + offset + 1] >> 3) - cameraY - spriteData[record + 4] + 1;
               } else {
                  // In mode 1 the position is scaled so 80 spans the screen: 40 on a 208-pixel
                  // screen gives y 104. Item 2 is mirrored on alternate frames.
                  y = (chainSlots[slots + offset + 1] >> 3) * GameCanvas.screenHeight / 80;
                  if(2 == (item & ~256)) {
                     flip = 1 == (animTick & 1)?0:8192;
                  }
               }

               drawImageClipped(g, images[spriteData[record + 1]], x - cameraX + getFrameX(spriteData[record + 1], spriteData[record + 5]), y, spriteData[record + 2], 0, spriteData[record + 3], spriteData[record + 4], flip);
            }

            ++head;
            if(head == chainLength) {
               head = 0;
            }
         }

         ++chain;
         base += 7;
         slots += 2 * chainLength;
      }

   }

   /**
    * Reads tile flags, the points per time step and actors placed at tile centres: column 2 with
    * 16-pixel tiles gives x 40.
    */
   public boolean loadTileLevel() {
      boolean done = false;
      switch(loadStep) {
      case 6:
         tileFlagCount = stream.readByte();
         tileFlags = stream.readBytes(tileFlagCount);
         bonusStep = stream.readByte();
         byte spawnCount = stream.readByte();
         int tileWidth = layers[0].getTileWidth();
         int tileHeight = layers[0].getTileHeight();

         for(int i = 0; i < spawnCount; ++i) {
            byte type = stream.readByte();
            int x = stream.readByte() * tileWidth + (tileWidth >> 1);
            int y = stream.readByte() * tileHeight + (tileHeight >> 1);
            byte arg = stream.readByte();
            int slot = allocActor();
            if(-1 < slot) {
               actors[slot].spawn(type, x, y, 0, arg);
            }
         }

         state = 0;
         selectedTile = -1;
         stream = null;
         done = true;
         break;
      default:
         break;
      }

      return done;
   }

   public void unloadTileLevel() {
      tileFlags = null;
   }

   /**
    * Actors are updated only while playing (state 0), so they freeze during both end countdowns.
    */
   public int updateTileLevel(Graphics g) {
      int result = -1;
      switch(state) {
      case 0:
         removeFinishedActors();
         if(0 < timeBonus && 0 == --timeBonus) {
            timer = 20;
            state = 3;
         }
         break;
      case 2:
         if(0 < timeBonus) {
            if(GameCanvas.getPressedAction() == GameCanvas.KEY_FIRE) {
               // Leftover time pays bonusStep points per 8 ticks, one step a frame or all at once
               // on FIRE: 100 ticks at bonusStep 5 give 60.
               score += (timeBonus >> 3) * bonusStep;
               timeBonus = 0;
               break;
            }

            score += bonusStep;
            timeBonus -= 8;
            if(0 > timeBonus) {
               timeBonus = 0;
            }
            break;
         }

         if(0 >= timer--) {
            result = GameCanvas.STATE_RESULTS;
         }
         break;
      case 3:
         if(0 >= timer--) {
            result = GameCanvas.STATE_GAME_OVER;
         }
         break;
      default:
         break;
      }

      updateCamera();
      layers[0].draw(g, cameraX, cameraY);
      drawActorsReverse(g);
      drawHud(g);
      return result;
   }

   public boolean loadSkyLevel() {
      boolean done = false;
      switch(loadStep) {
      case 6:
         // Each colour is three unsigned bytes, red first, forming 0xRRGGBB.
         skyColor = unsignedByte(stream.readByte()) << 16 | unsignedByte(stream.readByte()) << 8 | unsignedByte(stream.readByte());
         groundColor = unsignedByte(stream.readByte()) << 16 | unsignedByte(stream.readByte()) << 8 | unsignedByte(stream.readByte());
         short scriptLength = readShort();
         commands = stream.readBytes(scriptLength);
         commandState = 1;
         commandDelay = 0;
         commandPos = 0;
         waitTimer = 0;
         state = 0;
         stream = null;
         done = true;
         break;
      default:
         break;
      }

      return done;
   }

   public void unloadSkyLevel() {
      commands = null;
   }

   /**
    * Draws no layer: the top 60% of the screen is filled with skyColor and the rest with
    * groundColor, then actors are drawn in reverse slot order.
    */
   public int updateSkyLevel(Graphics g) {
      int result = -1;
      runCommands();
      switch(state) {
      case 2:
         if(0 >= timer--) {
            result = GameCanvas.STATE_RESULTS;
         }
         break;
      case 3:
         if(0 >= timer--) {
            result = GameCanvas.STATE_GAME_OVER;
         }
         break;
      default:
         break;
      }

      removeFinishedActors();
      updateCamera();
      g.setColor(skyColor);
      g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight * 60 / 100);
      g.setColor(groundColor);
      g.fillRect(0, GameCanvas.screenHeight * 60 / 100, GameCanvas.screenWidth, GameCanvas.screenHeight * 40 / 100);
      drawActorsReverse(g);
      drawHud(g);
      return result;
   }

   /**
    * Plain levels carry only the command script, which the update steps each frame.
    */
   public boolean loadPlainLevel() {
      boolean done = false;
      switch(loadStep) {
      case 6:
         short scriptLength = readShort();
         commands = stream.readBytes(scriptLength);
         commandState = 1;
         commandDelay = 0;
         commandPos = 0;
         waitTimer = 0;
         state = 0;
         stream = null;
         done = true;
         break;
      default:
         break;
      }

      return done;
   }

   public void unloadPlainLevel() {
      commands = null;
   }

   public int updatePlainLevel(Graphics g) {
      int result = -1;
      runCommands();
      switch(state) {
      case 2:
         if(0 >= timer--) {
            result = GameCanvas.STATE_RESULTS;
         }
         break;
      case 3:
         if(0 >= timer--) {
            result = GameCanvas.STATE_GAME_OVER;
         }
         break;
      default:
         break;
      }

      removeFinishedActors();
      updateCamera();
      layers[0].draw(g, cameraX, cameraY);
      drawActors(g);
      drawHud(g);
      return result;
   }

   /**
    * Reads the device or the scripted key, as keySource selects.
    */
   static int currentKey() {
      return 0 == keySource?GameCanvas.getKeyAction():scriptedKey;
   }

   /**
    * Puts (x, y) at the screen centre, clamped to layer 0. With x 300 on a 176-pixel screen, left
    * is 212 unless that would show past the world's right edge.
    */
   public static void centerCamera(int x, int y) {
      int worldWidth = layers[0].getColumns() * layers[0].getTileWidth();
      int worldHeight = layers[0].getRows() * layers[0].getTileHeight();
      int left = x - (GameCanvas.screenWidth >> 1);
      int top = y - (GameCanvas.screenHeight >> 1);
      if(left < 0) {
         left = 0;
      } else if(left + GameCanvas.screenWidth > worldWidth) {
         left = worldWidth - GameCanvas.screenWidth;
      }

      if(top < 0) {
         top = 0;
      } else if(top + GameCanvas.screenHeight > worldHeight) {
         top = worldHeight - GameCanvas.screenHeight;
      }

      cameraX = left;
      cameraY = top;
   }

   /**
    * Only one mode is saved; a second push overwrites it.
    */
   public static void pushCameraMode(int mode) {
      savedCameraMode = cameraMode;
      cameraMode = mode;
   }

   public static void popCameraMode() {
      cameraMode = savedCameraMode;
   }

   /**
    * Called after actors move in each level frame, and once from loadLevel for path mode.
    */
   public static void updateCamera() {
      switch(cameraMode) {
      // Fixed position, clamped only at 0.
      case 1:
         cameraX = scrollX;
         cameraY = scrollY;
         if(0 > cameraX) {
            cameraX = 0;
         }

         if(0 > cameraY) {
            cameraY = 0;
         }
         break;
      // Follows actor followActor horizontally within the track width mapWidth; the vertical
      // position is fixed from rowBaseY.
      case 2:
         int worldHeight = layers[0].getRows() * layers[0].getTileHeight();
         int left = actors[followActor].posX - cameraOffsetX;
         int top = rowBaseY - cameraOffsetY;
         if(left < 0) {
            left = 0;
         } else if(left + GameCanvas.screenWidth > mapWidth) {
            left = mapWidth - GameCanvas.screenWidth;
         }

         if(top < 0) {
            top = 0;
         } else if(top + GameCanvas.screenHeight > worldHeight) {
            top = worldHeight - GameCanvas.screenHeight;
         }

         // Eases by half the gap each frame and snaps once the half is 0: from 0 toward 100 it
         // goes 50, 75, 87, 93, 96, 98, 99, 100. cameraLag keeps the last step, which level select
         // checks.
         if(left != cameraX) {
            cameraLag = left - cameraX >> 1;
            cameraX = 0 == cameraLag?left:cameraX + cameraLag;
         }

         cameraY = top;
         break;
      case 3:
         centerCamera(actors[followActor].posX, actors[followActor].posY);
         break;
      // The position advances by the current step until it has covered scrollDistance tiles. The
      // next 16-bit entry then gives speed in bits 0–4, direction in bits 5–6 (0 up, 1 right, 2
      // down, 3 left) and distance in tiles in the high byte. Entry 0x0324 moves right at 4
      // quarter pixels a frame for 3 tiles, which is 48 frames with 16-pixel tiles.
      case 4:
         scrollX += scrollDx;
         scrollY += scrollDy;
         scrollAccum += scrollStep;
         if((scrollAccum >> 2) / layers[0].getTileWidth() >= scrollDistance) {
            int tileWidth = layers[0].getTileWidth();
            short move = scrollScript[scrollIndex++];
            scrollDy = 0;
            scrollDx = 0;
            scrollStep = move & 31;
            scrollAccum = 0;
            scrollDistance = move >> 8;
            // Each leg starts from a tile centre.
            scrollX = (scrollX >> 2) / tileWidth * tileWidth + (tileWidth >> 1) << 2;
            scrollY = (scrollY >> 2) / tileWidth * tileWidth + (tileWidth >> 1) << 2;
            switch(move >> 5 & 3) {
            case 0:
               scrollDy = -scrollStep;
               break;
            case 1:
               scrollDx = scrollStep;
               break;
            case 2:
               scrollDy = scrollStep;
               break;
            case 3:
               scrollDx = -scrollStep;
               break;
            default:
               break;
            }

            // Vertical legs select the panel HUD and horizontal legs the bar HUD; setHudMode also
            // restarts the slide-in.
            setHudMode(move >> 5 & 1);
         }

         // centerCamera takes pixels, hence the shift by 2.
         centerCamera(scrollX >> 2, scrollY >> 2);
         break;
      default:
         break;
      }

   }

   /**
    * Nulls every element but keeps the array; a null array is ignored.
    */
   static void clearArray(Object[] array) {
      if(array != null) {
         for(int i = 0; i < array.length; ++i) {
            array[i] = null;
         }

      }
   }

   /**
    * Black copies at the eight neighbouring offsets, with white on top, give a 1-pixel outline.
    */
   static void drawOutlinedText(Graphics g, int x, int y, String text) {
      g.setColor(-16777216);
      g.drawString(text, x - 1, y - 1, 0);
      g.drawString(text, x, y - 1, 0);
      g.drawString(text, x + 1, y - 1, 0);
      g.drawString(text, x - 1, y, 0);
      g.drawString(text, x + 1, y, 0);
      g.drawString(text, x - 1, y + 1, 0);
      g.drawString(text, x, y + 1, 0);
      g.drawString(text, x + 1, y + 1, 0);
      g.setColor(-1);
      g.drawString(text, x, y, 0);
   }

   /**
    * Draws exactly digits glyphs with leading zeros, 4 pixels apart: 123 with 5 digits draws 0, 0,
    * 1, 2, 3.
    */
   static void drawDigits(Graphics g, int value, int digits, int x, int y) {
      int divisor = 1;

      for(int i = 0; i < digits - 1; ++i) {
         divisor *= 10;
      }

      while(divisor > 0) {
         int digit = value / divisor;
         value %= divisor;
         divisor /= 10;
         drawImageClipped(g, digitFont, x, y, digit * 4, 0, 5, 7, 0);
         x += 4;
      }

   }

   static void drawHud(Graphics g) {
      // Modes 2 and above draw nothing.
      if(2 > hudMode) {
         byte[] clock = new byte[4];
         if(0 == hudMode) {
            // Mode 0 starts 21 pixels right of panelX, and mode 1 starts 18 above barY. Both are
            // multiples of the 3-pixel stride, so the panel stops exactly on target.
            if(hudX > panelX) {
               hudX -= 3;
            }
         } else if(hudY < barY) {
            hudY += 3;
         }

         drawImageClipped(g, digitFont, hudX + scoreLabelX, hudY + scoreLabelY, 44, 0, 21, 7, 0);
         drawDigits(g, score, 5, hudX + scoreOffsetX, hudY + scoreOffsetY);
         // The energy icon and digits carry shakeOffset in y.
         drawImageClipped(g, iconImage, hudX + energyIconX, hudY + energyIconY + shakeOffset, 0, 0, 16, 16, 0);
         drawDigits(g, energy, 2, hudX + energyX, hudY + energyY + shakeOffset);
         if(0 != shakeOffset) {
            shakeOffset = -(shakeOffset >> 1);
         }

         // With {0, 1, 2, -3} the figure shows frames 0, 1 and 2, and the -3 at index 3 sends it
         // back to index 0.
         if(-1 < animIndex) {
            drawImageClipped(g, images[playerImageIndex], hudX + playerX, hudY + playerY, playerFrameBase + frameWidth * animSequence[animIndex], 0, frameWidth, frameHeight, 0);
            byte jump;
            // A negative entry loops the sequence back.
            if(0 > (jump = animSequence[++animIndex])) {
               animIndex += jump;
            }
         }

         if(0 <= timeBonus) {
            drawImageClipped(g, iconImage, hudX + clockIconX, hudY + clockIconY, 16, 0, 12, 12, 0);
            // Shown as m:ss with one minute digit: 1000 ticks are 125 seconds, shown as 2:05.
            clock[0] = (byte)((timeBonus >> 3) / 60);
            clock[1] = 10;
            int seconds = (timeBonus >> 3) % 60;
            clock[2] = seconds < 10?0:(byte)(seconds / 10);
            clock[3] = (byte)(seconds % 10);
            int i = 0;

            for(int x = hudX + clockDigitsX; i < 4; x += 4) {
               drawImageClipped(g, digitFont, x, hudY + clockDigitsY, clock[i] * 4, 0, 5, 7, 0);
               ++i;
            }
         }

         if(-1 < messageIndex) {
            g.setColor(-16777216);
            // Centred on messageX with a black copy one pixel right; cleared after messageTimer
            // frames.
            g.drawString(messages[messageIndex], messageX - (GameCanvas.measureText(messages[messageIndex]) >> 1) + 1 + 2, messageY + 1 + 2, 0);
            g.setColor(-1);
            g.drawString(messages[messageIndex], messageX - (GameCanvas.measureText(messages[messageIndex]) >> 1) + 2, messageY + 1 + 2, 0);
            if(0 >= --messageTimer) {
               messageIndex = -1;
            }
         }

         g.setColor(255, 0, 0);
      }
   }

   /**
    * Mode 0 places the panel 21 pixels right of its rest spot, and any other mode places the bar
    * 18 pixels above. The offsets that follow are relative to hudX and hudY.
    */
   static void setHudMode(int mode) {
      hudMode = mode;
      if(0 == mode) {
         hudX = panelX + 21;
         hudY = panelY;
         scoreLabelX = -2;
         scoreLabelY = 1;
         scoreOffsetX = -2;
         scoreOffsetY = 7;
         energyIconX = 3;
         energyIconY = 15;
         energyX = 8;
         energyY = 32;
         playerX = 3;
         playerY = 47;
         clockIconX = 5;
         clockIconY = 40;
         clockDigitsX = 3;
         clockDigitsY = 53;
         markerX = 2;
         markerY = 17;
      } else {
         hudX = barX;
         hudY = barY - 18;
         scoreLabelX = 1;
         scoreLabelY = 1;
         scoreOffsetX = 1;
         scoreOffsetY = 7;
         energyIconX = 30;
         energyIconY = 1;
         energyX = 49;
         energyY = 5;
         playerX = 64;
         playerY = 1;
         clockIconX = 65;
         clockIconY = 1;
         clockDigitsX = 78;
         clockDigitsY = 7;
         markerX = 96;
         markerY = 1;
      }

   }

   /**
    * The message lasts five HUD frames.
    */
   static void setMessage(int index) {
      messageIndex = index;
      messageTimer = 5;
   }

   /**
    * Leaves the colour set to black.
    */
   static void fillScreenRect(Graphics g, int x, int y, int width, int height, int color) {
      g.setColor(color);
      g.fillRect(x, y, width, height);
      g.setColor(-16777216);
   }

   public boolean startResults() {
      screenTick = 0;
      screenImage = PackFile.loadImage(115);
      return true;
   }

   public void stopResults() {
      screenImage = null;
   }

   /**
    * screenTick is not advanced here, so the screen stays until FIRE. Accepting saves the level's
    * best and stores the new total of bests at offset 12 as the pending value, which
    * sortHighScores later merges.
    */
   public int drawResults(Graphics g) {
      int x = GameCanvas.screenWidth - screenImage.getWidth() >> 1;
      int y = GameCanvas.screenHeight - screenImage.getHeight() >> 1;
      int action = GameCanvas.getPressedAction();
      g.drawImage(screenImage, x, y, 0);
      fillScreenRect(g, 0, 0, GameCanvas.screenWidth, y, -14557441);
      fillScreenRect(g, 0, y + screenImage.getHeight(), GameCanvas.screenWidth, y + 1, -8704);
      if(action == GameCanvas.KEY_FIRE) {
         screenTick = 30;
      }

      if(screenTick >= 30) {
         updateHighScore(level, score);
         GameCanvas.writePacked(12, 4, totalScore());
         return GameCanvas.STATE_LEVEL_SELECT;
      } else {
         return -1;
      }
   }

   static int tileFlagCount;
   /**
    * Per-image offset table for getFrameX and getFrameY, read in load step 2.
    */
   static byte[] frameTable;
   static TileMap[] layers;
   static Image[] images;
   static int loadIndex;
   static int layerCount;
   static int imageCount;
   /**
    * Next load step, 0 to 6; reset when a header is read.
    */
   static int loadStep;
   /**
    * Live actors occupy slots 0 to actorCount − 1, and removal keeps them packed.
    */
   static ScriptedActor[] actors;
   static int actorCount;
   static int actorCapacity;
   /**
    * Level stream, open from the header read until the level-type loader finishes.
    */
   static PackFile stream;
   static int cameraX;
   static int cameraY;
   static int levelType;
   public static int cameraMode;
   public static int followActor;
   public static int savedCameraMode;
   /**
    * scrollX and scrollY hold a pixel position in camera mode 1 and quarter-pixel path coordinates
    * in mode 4.
    */
   public static int scrollX;
   public static int scrollY;
   public static int scrollDx;
   public static int scrollDy;
   public static int cameraOffsetX;
   public static int cameraOffsetY;
   public static int scrollStep;
   public static int scrollAccum;
   public static int scrollDistance;
   public static int scrollIndex;
   public static short[] scrollScript;
   /**
    * Interpreter state: 0 waits out commandDelay, 1 reads commands, 3 waits for waitTimer to reach
    * 0, and 4 runs the level-select marker. Other values, such as the 2 set by command 1, run
    * nothing.
    */
   public static int commandState;
   public static int savedCommandState;
   public static int commandDelay;
   public static int commandPos;
   static int eventCount;
   static int stepIndex;
   static byte[] eventScript;
   static int hintOffset;
   static int rowBaseY;
   static int mapWidth;
   static int loopStart;
   static int loopLength;
   static int rowHeight;
   static int rowCount;
   static int loopSpan;
   static int hitLimit;
   static int hitBonus;
   static int effectType;
   static int hitScript;
   static int missScript;
   static int yLift;
   public static byte[] commands;
   public static int waitTimer;
   public static int loopCount;
   public static int loopPos;
   public static int lastLevel;
   public static int lastKey;
   public static int missCount;
   static int spriteRecords;
   static int spriteFieldCount;
   static int chainCount;
   static int chainMode;
   static int chainLength;
   static int chainOriginX;
   static int chainOriginY;
   /**
    * Seven ints per chain; index 5 is the head and index 6 the tail of the chain's ring in
    * chainSlots.
    */
   static int[] chainData;
   static int[] chainSlots;
   static short[] spriteData;
   static byte[] tileFlags;
   static int bonusStep;
   public static int cameraLag;
   static int keyCount;
   static int keyWidth;
   static int keyOffsetY;

   /**
    * Also clears the flag at offset 161 that a new game sets.
    */
   public boolean startGameOver() {
      screenTick = 0;
      screenImage = PackFile.loadImage(16);
      backdropImage = PackFile.loadImage(52);
      GameCanvas.writePacked(161, 1, 0);
      return true;
   }

   public void stopGameOver() {
      screenImage = null;
      backdropImage = null;
   }

   /**
    * Ends after 40 frames or on FIRE, then merges the pending total into the top three before
    * going to the menu.
    */
   public int drawGameOver(Graphics g) {
      int x = GameCanvas.screenWidth - screenImage.getWidth() >> 1;
      int y = GameCanvas.screenHeight - screenImage.getHeight() >> 1;
      int action = GameCanvas.getPressedAction();
      fillScreenRect(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, -1);
      g.drawImage(backdropImage, 0, GameCanvas.screenHeight - backdropImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
      g.setColor(181, 222, 255);
      g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - backdropImage.getHeight() >> 1);
      g.drawImage(screenImage, x, y, 0);
      ++screenTick;
      if(action == GameCanvas.KEY_FIRE) {
         screenTick = 40;
      }

      if(screenTick >= 40) {
         sortHighScores();
         return GameCanvas.STATE_MENU;
      } else {
         return -1;
      }
   }

   /**
    * Called until it returns true. Only level select can take several calls, since it streams its
    * map through loadLevel(10).
    */
   public boolean enterScreen(int screen) {
      boolean done = true;
      switch(screen) {
      case GameCanvas.STATE_LEVEL_SELECT:
         // This setup runs only before the first loadLevel call, after which loaded is true.
         if(false == loaded) {
            ScriptedActor.sprites = new Image[4];
            lastLevel = -1;
            ScriptedActor.cycleIndex = 0;
            dialogEnabled = false;
            dialogText = new String[2];
            dialogText[0] = labels[0];
            dialogText[1] = labels[1];
         }

         done = this.loadLevel(10);
         break;
      case 18:
         screenTick = 0;
         screenImage = PackFile.loadImage(77 + level);
         break;
      case 19:
         // Screen 19 starts a new game: level 0, 15 energy, the pending total merged, all ten
         // bests zeroed and flag 161 set.
         level = 0;
         energy = 15;
         saveEnergy(energy);
         sortHighScores();

         for(int i = 0; i < 10; ++i) {
            setHighScore(i, 0);
         }

         GameCanvas.writePacked(161, 1, 1);
         break;
      case 20:
         // Screen 20 restores the saved energy.
         energy = GameCanvas.readPacked(160, 1);
         break;
      default:
         break;
      }

      return done;
   }

   public void exitScreen(int screen) {
      switch(screen) {
      case GameCanvas.STATE_LEVEL_SELECT:
         clearArray(ScriptedActor.sprites);
         this.unloadLevel();
         dialogEnabled = true;
         clearArray(dialogText);
         dialogText = null;
         break;
      case 18:
         screenImage = null;
         break;
      default:
         break;
      }

   }

   /**
    * Level select changes level with left and right and runs its map as a level; command state 4
    * in its script spawns a marker whenever level changes. It then draws the caption, level name
    * and arrows.
    */
   public int updateScreen(Graphics g, int screen) {
      int result = -1;
      switch(screen) {
      case GameCanvas.STATE_LEVEL_SELECT:
         // Keys are ignored while the camera still moves 32 or more pixels a frame toward the
         // marker.
         if(32 > ((0 > cameraLag)?-cameraLag:cameraLag)) {
            switch(GameCanvas.getKeyAction()) {
            case GameCanvas.KEY_LEFT:
               if(0 > --level) {
                  level = 0;
               }
               break;
            // Action 3 returns to the menu and zeroes energy.
            case 3:
               energy = 0;
               result = GameCanvas.STATE_MENU;
               break;
            case GameCanvas.KEY_RIGHT:
               if(++level >= 10) {
                  level = 9;
               }
               break;
            case GameCanvas.KEY_FIRE:
               result = 18;
               break;
            default:
               break;
            }
         }

         updateLevel(g);
         int minX = 128;

         int row;
         for(row = 0; row < 2; ++row) {
            // Caption lines are centred, and minX keeps the leftmost start for placing the arrows.
            int x = GameCanvas.screenWidth - GameCanvas.measureText(dialogText[row]) >> 1;
            drawOutlinedText(g, x, 5 * GameCanvas.screenHeight / 100 + 10 * row, dialogText[row]);
            if(x < minX) {
               minX = x;
            }
         }

         // Level names are labels 18 to 27.
         String levelName = labels[18 + level];
         drawOutlinedText(g, GameCanvas.screenWidth - GameCanvas.measureText(levelName) >> 1, 5 * GameCanvas.screenHeight / 100 + 10 * row + 4, levelName);
         if(0 < level) {
            // An arrow appears only when a lower or higher level exists; the right arrow is placed
            // from the first line's width.
            drawOutlinedText(g, minX - 6 - 4, 5 * GameCanvas.screenHeight / 100, "<");
         }

         if(9 > level) {
            drawOutlinedText(g, minX + GameCanvas.measureText(dialogText[0]) + 6, 5 * GameCanvas.screenHeight / 100, ">");
         }
         break;
      case 18:
         int x = GameCanvas.screenWidth - screenImage.getWidth() >> 1;
         int y = GameCanvas.screenHeight - screenImage.getHeight() >> 1;
         int action = GameCanvas.getPressedAction();
         fillScreenRect(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, -16777216);
         g.drawImage(screenImage, x, y, 0);
         // The story card leaves on FIRE, on action 3 or after 30 frames.
         if(action == GameCanvas.KEY_FIRE || action == 3) {
            result = GameCanvas.STATE_LEVEL_STORY;
         }

         ++screenTick;
         if(screenTick == 30) {
            result = GameCanvas.STATE_LEVEL_STORY;
         }
         break;
      case 19:
      case 20:
         result = GameCanvas.STATE_LEVEL_SELECT;
         break;
      default:
         break;
      }

      return result;
   }

   /**
    * GAME_C or GAME_D toggles a centred box showing label 31, and the return value makes
    * updateLevel skip the level while it is open. When disabled, the current dialogOpen value is
    * returned unchanged.
    */
   public static int updateDialog(Graphics g) {
      if(true == dialogEnabled) {
         int action = GameCanvas.getPressedAction();
         if(action == GameCanvas.GAME_C || action == GameCanvas.GAME_D) {
            if(0 != (dialogOpen ^= 1)) {
               dialogText = new String[1];
               dialogText[0] = labels[31];
            } else {
               clearArray(dialogText);
               dialogText = null;
            }
         }

         if(0 != dialogOpen) {
            int textWidth = GameCanvas.measureText(dialogText[0]);
            int x = (GameCanvas.screenWidth - textWidth >> 1) - 4;
            int y = (GameCanvas.screenHeight - 9 >> 1) - 4;
            int width = textWidth + 8;
            int height = 17;
            g.setColor(0, 0, 0);
            g.fillRect(x, y, width, height);
            g.setColor(-1);
            g.drawRect(x, y, width, height);
            g.drawString(dialogText[0], x + 4, y + 4, Graphics.TOP | Graphics.LEFT);
         }
      }

      return dialogOpen;
   }

   /**
    * Out-of-map cells and tiles with a missing or negative flag count as solid; otherwise bit 0 of
    * the flag decides.
    */
   public static boolean isSolidAt(int column, int row, int layer) {
      int flags;
      return 0 <= (flags = tileFlagAt(column, row, layer))?1 == (flags & 1):true;
   }

   /**
    * Returns -1 outside the map or for a tile index beyond tileFlags.
    */
   public static int tileFlagAt(int column, int row, int layer) {
      short tile;
      return column >= 0 && column < layers[layer].getColumns() && row >= 0 && row < layers[layer].getRows() && tileFlagCount > (tile = layers[layer].getTile(column, row))?tileFlags[tile]:-1;
   }

   /**
    * Writes outside the map are ignored.
    */
   public static void setTile(int column, int row, int layer, int tile) {
      if(column >= 0 && column < layers[layer].getColumns() && row >= 0 && row < layers[layer].getRows()) {
         layers[layer].setTile(column, row, tile);
      }

   }

   // A non-zero flip draws the region mirrored, one pixel column at a time.
   static void drawImageClipped(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height, int flip) {
      // Draws a width × height window of the sheet from srcX, srcY by clipping to it and
      // offsetting the whole image. Only the bottom is pulled in to the caller's clip; setClip
      // replaces rather than intersects, so the other edges follow the window. The caller's clip
      // is restored at the end.
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      if(y + height > clipY + clipHeight) {
         height = clipY + clipHeight - y;
      }

      if(flip != 0) {
         // Destination column i from the right shows source column srcX + i.
         int column = x + (width - 1);

         for(int i = 0; i < width; ++i) {
            g.setClip(column, y, 1, height);
            g.drawImage(image, column - srcX, y - srcY, 0);
            --column;
            ++srcX;
         }
      } else {
         g.setClip(x, y, width, height);
         g.drawImage(image, x - srcX, y - srcY, 0);
      }

      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * Returns the next free slot, or -1 when the table is full.
    */
   public static int allocActor() {
      int slot;
      if(actorCount < actorCapacity) {
         slot = actorCount++;
      } else {
         slot = -1;
      }

      return slot;
   }

   /**
    * Fills the hole with the last live actor, so slot order changes; loops that remove while
    * counting up step back one index to process the moved actor.
    */
   public static void removeActor(int slot) {
      if(slot < actorCount) {
         actors[slot].copyFrom(actors[--actorCount]);
      }

   }

   public static void removeActorsOfType(int kind) {
      for(int i = 0; i < actorCount; ++i) {
         if(kind == actors[i].kind) {
            removeActor(i--);
         }
      }

   }

   public static void removeFinishedActors() {
      for(int i = 0; i < actorCount; ++i) {
         // A negative result from update() means the actor is finished.
         if(0 > actors[i].update()) {
            removeActor(i--);
         }
      }

   }

   /**
    * Later slots draw on top.
    */
   public static void drawActors(Graphics g) {
      for(int i = 0; i < actorCount; ++i) {
         actors[i].render(g, cameraX, cameraY);
      }

   }

   /**
    * Earlier slots draw on top.
    */
   public static void drawActorsReverse(Graphics g) {
      for(int i = actorCount; 0 != i--; ) {
         actors[i].render(g, cameraX, cameraY);
      }

   }

   /**
    * frameTable[image] is the offset of that image's (x, y) pairs. Frame 2 of an image at offset 10
    * reads bytes 14 and 15.
    */
   public static int getFrameX(int image, int frame) {
      return frameTable[frameTable[image] + (frame << 1)];
   }

   public static int getFrameY(int image, int frame) {
      return frameTable[frameTable[image] + (frame << 1) + 1];
   }

   /**
    * Sprite images start at pack image 18.
    */
   public static Image loadSpriteImage(int index) {
      return PackFile.loadImage(18 + index);
   }

   /**
    * Returns the slot, or -1 with no actor created when the table is full.
    */
   public static int spawnActor(int type, int x, int y, int mirror, int arg) {
      int slot = allocActor();
      if(-1 < slot) {
         actors[slot].spawn(type, x, y, mirror, arg);
      }

      return slot;
   }

   /**
    * Single-level save, as with the camera mode.
    */
   public static void pushCommandState(int newState) {
      savedCommandState = commandState;
      commandState = newState;
   }

   public static void popCommandState() {
      commandState = savedCommandState;
   }

   public static byte readCommandByte() {
      return commands[commandPos++];
   }

   /**
    * Little-endian like readShort; Java evaluates the operands left to right, so the low byte is
    * read first.
    */
   public static short readCommandShort() {
      return (short)(commands[commandPos++] & 255 | commands[commandPos++] << 8);
   }

   /**
    * Executes the level script. The loop repeats while a command sets repeat, so any number of
    * instant commands run in one frame, while waits, halts and unknown opcodes end it. Arguments
    * are read in source order because Java evaluates them left to right: command 13 reads type, x,
    * y, mirror flag and argument in that order.
    */
   public void runCommands() {
      int repeat;
      do {
         repeat = 0;
         switch(commandState) {
         // commandDelay is post-decremented, so a delay of d resumes reading on the (d+1)th visit.
         case 0:
            if(0 < commandDelay--) {
               break;
            }

            commandState = 1;
         case 1:
            switch(readCommandByte()) {
            case 0:
               commandDelay = unsignedByte(readCommandByte());
               commandState = 0;
               break;
            // Opcode 1 halts the script, since state 2 has no case here.
            case 1:
               commandState = 2;
               break;
            case 2:
               commandDelay = unsignedByte(readCommandByte());
               // Spawn byte: bits 0–2 row, 3–5 actor type, bit 6 mirror (passed as 8192); 75 gives
               // row 3, type 1, mirrored. Setting repeat counts the wait's first tick in this
               // call.
               byte spawnInfo = readCommandByte();
               spawnActor(spawnInfo >> 3 & 7, 0, rowBaseY + rowHeight * (spawnInfo & 7), 0 == (spawnInfo & 64)?0:8192, 0);
               commandState = 0;
               repeat = 1;
               break;
            case 3:
               // The low 4 bits pick the actor slot and the rest the speed; only an actor with
               // positive speedX takes it at once.
               byte speedInfo = readCommandByte();
               ScriptedActor actor = actors[speedInfo & 15];
               actor.baseSpeed = speedInfo >> 4;
               if(0 < actor.speedX) {
                  actor.speedX = actor.baseSpeed;
               }

               repeat = 1;
               break;
            case 4:
               // The first byte is the slot and the second the new state, because Java evaluates
               // the array index before the right-hand side.
               actors[readCommandByte()].state = readCommandByte();
               repeat = 1;
               break;
            case 5:
               keySource = readCommandByte();
               repeat = 1;
               break;
            case 6:
               scriptedKey = readCommandByte();
               repeat = 1;
               break;
            case 7:
               scriptedKey = -1;
               repeat = 1;
               break;
            case 8:
               state = readCommandByte();
               repeat = 1;
               break;
            case 9:
               cameraMode = readCommandByte();
               repeat = 1;
               break;
            case 10:
               commandDelay = unsignedByte(readCommandByte());
               byte rowInfo = readCommandByte();
               byte arg = readCommandByte();
               spawnActor(rowInfo >> 3 & 7, 0, rowBaseY + rowHeight * (rowInfo & 7), 0 == (rowInfo & 64)?0:8192, arg);
               commandState = 0;
               repeat = 1;
               break;
            // Opcode 11 suspends reading until waitTimer is 0.
            case 11:
               commandState = 3;
               break;
            case 12:
               // Opcode 12 finishes the level at once; with timer 0, the caller's state check
               // returns the results screen this same frame.
               state = 2;
               timer = 0;
               repeat = 1;
               break;
            case 13:
               // Opcode 13 spawns at absolute unsigned pixel coordinates, while opcode 21 uses
               // screen percentages.
               spawnActor(readCommandByte(), unsignedByte(readCommandByte()), unsignedByte(readCommandByte()), 0 == readCommandByte()?0:8192, readCommandByte());
               repeat = 1;
               break;
            case 15:
               groundColor = readCommandShort();
               repeat = 1;
               break;
            case 16:
               skyColor = readCommandByte();
               repeat = 1;
               break;
            // Opcodes 17 and 18 repeat the commands between them loopCount times; with a count of
            // 3 the body runs three times. The single counter means loops cannot nest.
            case 17:
               loopCount = readCommandByte();
               loopPos = commandPos;
               repeat = 1;
               break;
            case 18:
               if(0 < --loopCount) {
                  commandPos = loopPos;
               }

               repeat = 1;
               break;
            case 19:
               actors[readCommandByte()].scriptPc = readCommandByte();
               repeat = 1;
               break;
            case 20:
               pushCommandState(readCommandByte());
               repeat = 1;
               break;
            case 21:
               spawnActor(readCommandByte(), readCommandByte() * GameCanvas.screenWidth / 100, readCommandByte() * GameCanvas.screenHeight / 100, 0 == readCommandByte()?0:8192, readCommandByte());
               repeat = 1;
               break;
            // Unknown opcodes consume only their own byte and end the frame.
            default:
               break;
            }
            break;
         case 3:
            if(0 == waitTimer) {
               commandState = 1;
               repeat = 1;
            }
            break;
         // Level-select marker: each change of level spawns a type-0 actor on row 2 with the level
         // as argument. On the first run the camera jumps to the followed actor instead of easing.
         case 4:
            if(lastLevel != level) {
               spawnActor(0, 0, rowBaseY + rowHeight * 2, 8192, level);
               if(-1 == lastLevel) {
                  cameraX = actors[followActor].posX - cameraOffsetX;
                  if(cameraX < 0) {
                     cameraX = 0;
                  }
               }

               lastLevel = level;
            }
            break;
         default:
            break;
         }
      } while(0 != repeat);

   }

   public static int bitIndex;
   public static byte[] bitData;

   /**
    * Reading restarts at the first bit of data.
    */
   static void setBitStream(byte[] data) {
      bitIndex = 0;
      bitData = data;
   }

   // Reads the next bits, most significant first.
   static int readBits(int count) {
      int value = 0;

      for(int i = 1; i <= count; ++i) {
         int byteIndex = bitIndex >> 3;
         // A byte 0xB4 (1011 0100) read as 3 bits gives 5, and the next 2 bits give 2; values may
         // span bytes.
         value += (bitData[byteIndex] >> 7 - (bitIndex - (byteIndex << 3)) & 1) << count - i;
         ++bitIndex;
      }

      return value;
   }

   /**
    * Builds a tile map from resource 87 + mapId: a length, then columns, rows and bits per tile,
    * then tile indices packed row by row. Tiles are 16×16 from image 52 + tilesetId. A 20×15 map
    * at 4 bits per tile needs 150 packed bytes.
    */
   public static TileMap loadLayer(int mapId, int tilesetId) {
      PackFile file = PackFile.openResource(87 + mapId);
      int length = file.readInt();
      byte columns = file.readByte();
      byte rows = file.readByte();
      byte bitsPerTile = file.readByte();
      // The length includes the three size bytes just read.
      byte[] packed = file.readBytes(length - 3);
      Image[] tiles = PackFile.loadTiles(52 + tilesetId, 16, 16);
      TileMap map = new TileMap();
      map.setTileset(tiles, 16, 16);
      map.setSize(columns, rows);
      setBitStream(packed);

      for(int row = 0; row < rows; ++row) {
         for(int column = 0; column < columns; ++column) {
            map.setTile(column, row, readBits(bitsPerTile));
         }
      }

      return map;
   }
}
