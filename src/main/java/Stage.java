/*
 * Drives one helper character through a tick-based state machine and draws it from a shared sprite
 * sheet. Each update checks that the character lies on the current 176x224 page, applies the
 * health thresholds, runs the main mode and then the overlay subState, each advancing its own
 * animation channel over tables of regions and durations. In later modes it delegates to its
 * Prisoner and copies the prisoner's position and facing back. placeAt must place and reset it
 * before use.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One character's on-screen helper. mode drives the main animation and hand-off to prisoner;
 * subState drives a second overlay animation drawn at originX/originY. Both use the same
 * tick/index/elapsed scheme over regionTable.
 */
public final class Stage extends Sprite2 {
   /**
    * Created as kind 0; from mode 3 on, update and render go through it, and placeAt moves it to
    * the start spot.
    */
   Prisoner prisoner;
   /**
    * 0 draws frame set 0 and does nothing else; 1 plays frame set 1 for delay cycles; 2 plays
    * frame set 2 once; 3 and 7 run the prisoner; 4 runs the prisoner; 5 waits for it to die; 6
    * only draws it.
    */
   public int mode = 0;
   /**
    * Mode entered when a timed state ends; read only in mode 1.
    */
   private int nextMode;
   /**
    * Counted in full cycles of frame set 1, not ticks: set 1 is one 12-tick frame, so a duration
    * of 3 lasts 36 ticks.
    */
   private int delay = 0;
   /**
    * 0 shows no overlay, 1 plays sprite set 0 once then becomes 2, 2 holds set 1, 3 walks set 2
    * right, 4 shows set 3, and -1 or any other value draws nothing.
    */
   public int subState = 0;
   /**
    * Main channel: an index into frameSets and frameDurations; frameIndex picks the frame,
    * frameTick counts ticks in it and frameElapsed counts ticks since the cycle began.
    */
   private int frameSet = 0;
   private int frameCount = 1;
   private int frameIndex = 0;
   private int frameTick = 0;
   public int frameElapsed = 0;
   /**
    * Overlay channel, the same scheme over spriteSets and spriteDurations.
    */
   private int spriteSet = 0;
   private int spriteCount = 1;
   private int spriteIndex = 0;
   private int spriteTick = 0;
   public int spriteElapsed = 0;
   /**
    * Each row is source x, source y, width, height, x offset and y offset on the sheet; the
    * offsets are added to the anchor, and every draw also lifts y by 16.
    */
   private final byte[][] regionTable = new byte[][]{
                  new byte[]{0, 0, 20, 52, -4, 0},
                  new byte[]{56, 32, 18, 7, -17, 10},
                  new byte[]{59, 46, 7, 7, -7, 8},
                  new byte[]{20, 0, 22, 49, -5, 0},
                  new byte[]{42, 0, 14, 38, -10, 14},
                  new byte[]{59, 39, 11, 7, 4, 45},
                  new byte[]{56, 0, 19, 32, -21, 19},
                  new byte[]{42, 38, 17, 12, -2, 40},
                  new byte[]{0, 52, 53, 12, -37, 40},
                  new byte[]{75, 0, 16, 47, -2, -1},
                  new byte[]{91, 0, 13, 47, 0, 0}
   };
   /**
    * Set, then frame, then the regions drawn together: set 0 is regions 0 and 1, set 1 regions 0
    * and 2, set 2 region 3, each a single frame.
    */
   private final int[][][] frameSets = new int[][][]{new int[][]{new int[]{0, 1}}, new int[][]{new int[]{0, 2}}, new int[][]{new int[]{3}}};
   private final int[][] frameDurations = new int[][]{new int[]{10}, new int[]{12}, new int[]{12}};
   /**
    * Set 0 has two frames, regions 4+5 then 6+7, at 4 ticks each, so one pass takes 8 ticks; set 2
    * alternates regions 10 and 9.
    */
   private final int[][][] spriteSets = new int[][][]{new int[][]{new int[]{4, 5}, new int[]{6, 7}}, new int[][]{new int[]{8}}, new int[][]{new int[]{10}, new int[]{9}}, new int[][]{new int[]{10}}};
   private final int[][] spriteDurations = new int[][]{new int[]{4, 4}, new int[]{10}, new int[]{4, 4}, new int[]{10}};
   /**
    * Overlay anchor, 10 px left of the placed position; only subState 3 moves it.
    */
   private int originX;
   private int originY;
   /**
    * Placed by showBubble and drawn over everything else in render.
    */
   private Sprite bubble = new Sprite(0);
   public boolean visible = false;
   /**
    * Shared by all instances; sheetLoaded stays false after a failed load, so the next constructor
    * tries again.
    */
   private static Image sheet;
   private static boolean sheetLoaded = false;
   public boolean ended = false;
   /**
    * True once the overlay ends its first pass or a timed state ends; while false, a return home
    * after 20 dead ticks restarts the overlay.
    */
   public boolean ready = false;
   /**
    * Compared with 160 and 0 in update; placeAt restores 200.
    */
   public int health = 200;
   /**
    * Updates counted while playerDead is true; only placeAt clears it.
    */
   int ticks;

   public Stage() {
      this.prisoner = new Prisoner(0);
      loadSheet();
   }

   private static void loadSheet() {
      if (!sheetLoaded) {
         try {
            sheet = Image.createImage("/psi.png");
            sheetLoaded = true;
         } catch (Exception e) {
         }
      }
   }

   /**
    * setFrameSet(0) has no effect when set 0 is already active, so the frame counters then carry
    * over, and the sprite channel is not reset here.
    */
   public final void placeAt(int x, int y) {
      this.setBounds(x, y, 1, 1);
      this.originX = x - 10;
      this.originY = y;
      this.prisoner.setPosition(x, y);
      this.prisoner.state = 0;
      this.prisoner.dead = false;
      this.setFacing(2);
      this.ended = false;
      this.ready = false;
      this.health = 200;
      this.mode = 0;
      this.subState = 0;
      this.setFrameSet(0);
      this.ticks = 0;
   }

   /**
    * Resets the counters only on a real change; modes 1 and 2 call this every tick, and a reset
    * each time would hold the first frame.
    */
   private void setFrameSet(int set) {
      if (set != this.frameSet) {
         this.frameSet = set;
         this.frameCount = this.frameSets[this.frameSet].length;
         this.frameIndex = 0;
         this.frameElapsed = 0;
      }
   }

   /**
    * Same change-only guard as setFrameSet, since subState 1 calls this every tick.
    */
   public final void setSpriteSet(int set) {
      if (set != this.spriteSet) {
         this.spriteSet = set;
         this.spriteCount = this.spriteSets[this.spriteSet].length;
         this.spriteIndex = 0;
         this.spriteElapsed = 0;
      }
   }

   /**
    * Kinds 0, 1 and 3 depend on facing: facing 2 anchors at the left edge, otherwise offsets by the
    * box width. Other kinds show nothing.
    */
   public final void showBubble(byte kind) {
      if (kind == 0) {
         if (this.getFacing() == 2) {
            this.bubble.setActive(true, this.getX(), this.getY() + 10);
         } else {
            this.bubble.setActive(true, this.getX() + Prisoner.widths[0], this.getY() + 10);
         }
      }

      if (kind == 1) {
         if (this.getFacing() == 2) {
            this.bubble.setActive(true, this.getX(), this.getY() + 26);
         } else {
            this.bubble.setActive(true, this.getX() + Prisoner.widths[0], this.getY() + 26);
         }
      }

      // Kind 2 ignores facing and sits 7 px right and 12 px down from the position.
      if (kind == 2) {
         this.bubble.setActive(true, this.getX() + 7, this.getY() + 12);
      }

      // Kind 3 shifts 10 px right when facing 2 and 3 px otherwise.
      if (kind == 3) {
         if (this.getFacing() == 2) {
            this.bubble.setActive(true, this.getX() + 10, this.getY() + 5);
         } else {
            this.bubble.setActive(true, this.getX() + 3, this.getY() + 5);
         }
      }
   }

   /**
    * Returns true once per full cycle, when the last frame ends, and clears frameElapsed then; set
    * 0 (one 10-tick frame) returns true on every 10th call.
    */
   private boolean advanceFrame() {
      ++this.frameTick;
      ++this.frameElapsed;
      if (this.frameTick >= this.frameDurations[this.frameSet][this.frameIndex]) {
         this.frameTick = 0;
         ++this.frameIndex;
         if (this.frameIndex >= this.frameCount) {
            this.frameIndex = 0;
            this.frameElapsed = 0;
            return true;
         }
      }

      return false;
   }

   /**
    * Same as advanceFrame on the overlay channel; set 0 returns true on the 8th call.
    */
   private boolean advanceSprite() {
      ++this.spriteTick;
      ++this.spriteElapsed;
      if (this.spriteTick >= this.spriteDurations[this.spriteSet][this.spriteIndex]) {
         this.spriteTick = 0;
         ++this.spriteIndex;
         if (this.spriteIndex >= this.spriteCount) {
            this.spriteIndex = 0;
            this.spriteElapsed = 0;
            return true;
         }
      }

      return false;
   }

   /**
    * Mode 1 plays frame set 1 for duration cycles, then switches to targetMode; a duration of 0 or
    * less still plays one cycle, since delay is checked only after a cycle.
    */
   public final void beginTimedState(int targetMode, int duration) {
      this.mode = 1;
      this.nextMode = targetMode;
      this.delay = duration;
   }

   /**
    * Hands control to the prisoner object, which is moved onto this sprite's position.
    */
   public final void triggerPrisoner() {
      // Same prisoner set-up as the health-160 branch of update, but it enters mode 3 and leaves
      // subState alone.
      this.prisoner.state = 6;
      this.prisoner.flags[1] = true;
      this.prisoner.setFacing(2);
      this.prisoner.setPosition(this.getX(), this.getY());
      this.mode = 3;
   }

   public final void update(int pageX, int pageY, int playerX, int playerY, boolean playerDead, boolean playerGuarding) {
      // Page 2 spans x 352 to 528; off the page the method returns before anything advances, so
      // animations and ticks freeze.
      boolean onScreen = Collision.intersects(pageX * 176, pageY * 224, 176, 224, this.getX(), this.getY(), Prisoner.widths[0], Prisoner.heights[0]);
      if (onScreen) {
         this.visible = true;
      } else {
         this.visible = false;
         return;
      }

      // Health at 0 forces the ending path once; modes 5 and 6 are excluded so it cannot restart the
      // ending.
      if (this.health <= 0 && this.mode != 5 && this.mode != 6) {
         this.mode = 5;
         this.ended = true;
         this.prisoner.state = 14;
         this.prisoner.alternate = true;
      }

      // At 160 or less, an idle helper starts the overlay and prisoner hand-off; the subState check
      // keeps this to one trigger.
      if (this.health <= 160 && this.mode == 0 && this.subState != 2 && this.subState != 1) {
         this.subState = 1;
         this.prisoner.state = 6;
         this.prisoner.flags[1] = true;
         this.prisoner.setFacing(2);
         this.prisoner.setPosition(this.getX(), this.getY());
         this.mode = 7;
      }

      // Counted before the mode switch, so modes 3 and 7 compare the updated value.
      if (playerDead) {
         ++this.ticks;
      }

      switch (this.mode) {
         case 0:
         default:
            break;
         case 1:
            this.setFrameSet(1);
            // frameElapsed resets each 12-tick cycle, so the bubble and sound repeat on the third
            // tick of every cycle.
            if (this.frameElapsed == 3) {
               this.showBubble((byte)2);
               GameScreen.soundManager.seek(11);
            }

            if (this.advanceFrame()) {
               --this.delay;
               // After the last cycle the overlay restarts at subState 1 and ready is set before
               // moving to the chosen mode.
               if (this.delay <= 0) {
                  this.subState = 1;
                  this.ready = true;
                  this.setSpriteSet(0);
                  this.mode = this.nextMode;
                  switch (this.mode) {
                     case 4:
                        this.prisoner.state = 12;
                        this.prisoner.flags[1] = false;
                        this.prisoner.setFacing(2);
                        this.prisoner.setPosition(this.getX(), this.getY());
                     // Only target mode 4 needs the prisoner prepared; other target modes start as
                     // they are.
                     default:
                  }
               }
            }
            break;
         case 2:
            this.setFrameSet(2);
            // Set 2 is one 12-tick frame, so this mode lasts 12 ticks before the ending path
            // starts with the prisoner turned round.
            if (this.frameElapsed == 3) {
               this.showBubble((byte)3);
               GameScreen.soundManager.seek(11);
            }

            if (this.advanceFrame()) {
               this.ended = true;
               this.mode = 5;
               this.prisoner.state = 14;
               this.prisoner.alternate = true;
               this.prisoner.toggleFacing();
            }
            break;
         case 3:
         case 7:
            // Plays the sound when the elapsed count matches the prisoner kind's duration value.
            if (this.frameElapsed == Prisoner.attackFrames[this.prisoner.getKind()]) {
               GameScreen.soundManager.seek(11);
            }

            if (playerDead) {
               // While the player is dead the prisoner moves toward originX/originY; a true return
               // means it arrived.
               if (this.prisoner.update(pageX, pageY, this.originX, this.originY, this.ready, false)) {
                  this.prisoner.state = 6;
                  // After more than 20 dead ticks a return home restarts the overlay if it was not
                  // ready; after more than 30 it also switches to mode 2. At 25 ticks only the
                  // overlay restarts.
                  if (this.ticks > 20) {
                     if (this.ticks > 30) {
                        this.mode = 2;
                     }

                     if (!this.ready) {
                        this.subState = 1;
                     }
                  }
               }

               // This sprite mirrors the prisoner's facing and position so bubbles and box checks
               // follow it.
               this.setFacing(this.prisoner.getFacing());
               this.setPosition(this.prisoner.getX(), this.prisoner.getY());
            } else {
               // With the player alive, the prisoner is steered toward the player instead of home.
               this.prisoner.update(pageX, pageY, playerX, playerY, playerDead, playerGuarding);
               this.setFacing(this.prisoner.getFacing());
               this.setPosition(this.prisoner.getX(), this.prisoner.getY());
            }
            break;
         case 4:
            // Same as the live-player branch of modes 3 and 7, whether or not the player is dead.
            this.prisoner.update(pageX, pageY, playerX, playerY, playerDead, playerGuarding);
            this.setFacing(this.prisoner.getFacing());
            this.setPosition(this.prisoner.getX(), this.prisoner.getY());
            break;
         case 5:
            this.prisoner.update(pageX, pageY, playerX, playerY, playerDead, playerGuarding);
            // Mode 6 is terminal: no case handles it, so the helper only keeps drawing the
            // prisoner.
            if (this.prisoner.dead) {
               this.mode = 6;
            }
            break;
         case 6:
      }

      // Runs after the mode switch, so a subState of 1 set above starts animating in the same
      // tick.
      switch (this.subState) {
         case 1:
            this.setSpriteSet(0);
            // After one 8-tick pass of set 0 the overlay holds set 1 and ready becomes true.
            if (this.advanceSprite()) {
               this.setSpriteSet(1);
               this.subState = 2;
               this.ready = true;
               return;
            }
            break;
         case 2:
         default:
            break;
         case 3:
            this.setSpriteSet(2);
            this.originX += 2;
            this.advanceSprite();
            // The overlay walks right 2 px per tick; past the page's right edge it is parked
            // off-screen and subState -1 stops drawing it.
            if (this.originX > pageX * 176 + 176) {
               // On page 1 this happens once originX exceeds 352.
               this.originX = -100;
               this.subState = -1;
            }
            break;
         case 4:
            // Only selects set 3 without advancing; its single frame needs no ticking.
            this.setSpriteSet(3);
      }

   }

   public final void render(Graphics g, int screenPageX, int screenPageY) {
      // visible comes from the last update, so an off-page character draws nothing.
      if (this.visible) {
         int i;
         // The overlay is drawn before the body, so the body covers it.
         switch (this.subState) {
            case 1:
               // Each region of the overlay frame is drawn at originX plus its x offset, less the
               // page origin; region 4 at originX 90, originY 100 on page 0 lands at (80, 98).
               for(i = 0; i < this.spriteSets[this.spriteSet][this.spriteIndex].length; ++i) {
                  try {
                     g.drawRegion(sheet, this.regionTable[this.spriteSets[this.spriteSet][this.spriteIndex][i]][0], this.regionTable[this.spriteSets[this.spriteSet][this.spriteIndex][i]][1], this.regionTable[this.spriteSets[this.spriteSet][this.spriteIndex][i]][2], this.regionTable[this.spriteSets[this.spriteSet][this.spriteIndex][i]][3], 0, this.originX + this.regionTable[this.spriteSets[this.spriteSet][this.spriteIndex][i]][4] - screenPageX * 176, this.originY - screenPageY * 224 + this.regionTable[this.spriteSets[this.spriteSet][this.spriteIndex][i]][5] - 16, 0);
                  } catch (Exception e) {
                  }
               }
               break;
            case 2:
               for(i = 0; i < this.spriteSets[this.spriteSet][this.spriteIndex].length; ++i) {
                  try {
                     g.drawRegion(sheet, this.regionTable[this.spriteSets[this.spriteSet][this.spriteIndex][i]][0], this.regionTable[this.spriteSets[this.spriteSet][this.spriteIndex][i]][1], this.regionTable[this.spriteSets[this.spriteSet][this.spriteIndex][i]][2], this.regionTable[this.spriteSets[this.spriteSet][this.spriteIndex][i]][3], 0, this.originX + this.regionTable[this.spriteSets[this.spriteSet][this.spriteIndex][i]][4] - screenPageX * 176, this.originY - screenPageY * 224 + this.regionTable[this.spriteSets[this.spriteSet][this.spriteIndex][i]][5] - 16, 0);
                  } catch (Exception e) {
                  }
               }
               break;
            case 3:
               // Transform 2 mirrors the region, so offsetX (index 4) is subtracted from x here
               // instead of added.
               g.drawRegion(sheet, this.regionTable[this.spriteSets[this.spriteSet][this.spriteIndex][0]][0], this.regionTable[this.spriteSets[this.spriteSet][this.spriteIndex][0]][1], this.regionTable[this.spriteSets[this.spriteSet][this.spriteIndex][0]][2], this.regionTable[this.spriteSets[this.spriteSet][this.spriteIndex][0]][3], 2, this.originX - this.regionTable[this.spriteSets[this.spriteSet][this.spriteIndex][0]][4] - screenPageX * 176, this.originY - screenPageY * 224 + this.regionTable[this.spriteSets[this.spriteSet][this.spriteIndex][0]][5] - 16, 0);
               break;
            case 4:
               // As in case 3, only the frame's first region is drawn, which covers sets 2 and 3
               // since each frame there holds one region.
               g.drawRegion(sheet, this.regionTable[this.spriteSets[this.spriteSet][this.spriteIndex][0]][0], this.regionTable[this.spriteSets[this.spriteSet][this.spriteIndex][0]][1], this.regionTable[this.spriteSets[this.spriteSet][this.spriteIndex][0]][2], this.regionTable[this.spriteSets[this.spriteSet][this.spriteIndex][0]][3], 0, this.originX + this.regionTable[this.spriteSets[this.spriteSet][this.spriteIndex][0]][4] - screenPageX * 176, this.originY - screenPageY * 224 + this.regionTable[this.spriteSets[this.spriteSet][this.spriteIndex][0]][5] - 16, 0);
         }

         switch (this.mode) {
            case 0:
               // Modes 0 and 1 draw the current frame's regions at the character's own position.
               for(i = 0; i < this.frameSets[this.frameSet][this.frameIndex].length; ++i) {
                  try {
                     g.drawRegion(sheet, this.regionTable[this.frameSets[this.frameSet][this.frameIndex][i]][0], this.regionTable[this.frameSets[this.frameSet][this.frameIndex][i]][1], this.regionTable[this.frameSets[this.frameSet][this.frameIndex][i]][2], this.regionTable[this.frameSets[this.frameSet][this.frameIndex][i]][3], 0, this.getX() + this.regionTable[this.frameSets[this.frameSet][this.frameIndex][i]][4] - screenPageX * 176, this.getY() - screenPageY * 224 + this.regionTable[this.frameSets[this.frameSet][this.frameIndex][i]][5] - 16, 0);
                  } catch (Exception e) {
                  }
               }
               break;
            case 1:
               for(i = 0; i < this.frameSets[this.frameSet][this.frameIndex].length; ++i) {
                  try {
                     g.drawRegion(sheet, this.regionTable[this.frameSets[this.frameSet][this.frameIndex][i]][0], this.regionTable[this.frameSets[this.frameSet][this.frameIndex][i]][1], this.regionTable[this.frameSets[this.frameSet][this.frameIndex][i]][2], this.regionTable[this.frameSets[this.frameSet][this.frameIndex][i]][3], 0, this.getX() + this.regionTable[this.frameSets[this.frameSet][this.frameIndex][i]][4] - screenPageX * 176, this.getY() - screenPageY * 224 + this.regionTable[this.frameSets[this.frameSet][this.frameIndex][i]][5] - 16, 0);
                  } catch (Exception e) {
                  }
               }
               break;
            case 2:
               for(i = 0; i < this.frameSets[this.frameSet][this.frameIndex].length; ++i) {
                  try {
                     if (this.getFacing() == 2) {
                        g.drawRegion(sheet, this.regionTable[this.frameSets[this.frameSet][this.frameIndex][i]][0], this.regionTable[this.frameSets[this.frameSet][this.frameIndex][i]][1], this.regionTable[this.frameSets[this.frameSet][this.frameIndex][i]][2], this.regionTable[this.frameSets[this.frameSet][this.frameIndex][i]][3], 0, this.getX() + this.regionTable[this.frameSets[this.frameSet][this.frameIndex][i]][4] - screenPageX * 176, this.getY() - screenPageY * 224 + this.regionTable[this.frameSets[this.frameSet][this.frameIndex][i]][5] - 16, 0);
                     } else {
                        // Mirrored: x becomes getX() - (width + offsetX - Prisoner.widths[0]), so
                        // region 3 (width 22, offset -5) lands at getX() - 17 +
                        // Prisoner.widths[0].
                        g.drawRegion(sheet, this.regionTable[this.frameSets[this.frameSet][this.frameIndex][i]][0], this.regionTable[this.frameSets[this.frameSet][this.frameIndex][i]][1], this.regionTable[this.frameSets[this.frameSet][this.frameIndex][i]][2], this.regionTable[this.frameSets[this.frameSet][this.frameIndex][i]][3], 2, this.getX() - (this.regionTable[this.frameSets[this.frameSet][this.frameIndex][i]][2] + this.regionTable[this.frameSets[this.frameSet][this.frameIndex][i]][4] - Prisoner.widths[0]) - screenPageX * 176, this.getY() - screenPageY * 224 + this.regionTable[this.frameSets[this.frameSet][this.frameIndex][i]][5] - 16, 0);
                     }
                  } catch (Exception e) {
                  }
               }
               break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
               // In these modes only the prisoner is drawn; this sprite's own frames are hidden.
               this.prisoner.draw(g, screenPageX, screenPageY);
         }

         // The bubble is drawn last in every visible mode, over the body or the prisoner.
         this.bubble.draw(g, screenPageX, screenPageY);
      }
   }
}
