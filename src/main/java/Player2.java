/*
 * Runs a player character as a state machine that advances one tick per handleKey call, and draws
 * the current frame in render. handleKey receives the current key code and branches on the action
 * field, moving the character and choosing an animation. setAnim selects an animation by its
 * SpriteTables row, and tickFrame counts ticks against frameTimes, returning true when the last
 * frame ends so the state can change. takeDamage splits each hit between energy and hp. Once hp is
 * at or below zero, the next handleKey call starts the death states, which end with action -1 and
 * a recorded startTime.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Player2 extends SpriteTables
{

	/**
	 * Loaded once by the static block and shared by every instance; if loading fails it stays null
	 * and render skips the body, overlay and pieces.
	 */
	private static Image sheet;
	private static String sheetPath = "/pl.png";
	/**
	 * Row into frameIndices and frameTimes; frameCount caches that row's length so tickFrame can
	 * detect the wrap.
	 */
	private int animId = 0;
	private int frameCount = 1;
	private int frameIndex = 0;

	/**
	 * Ticks spent on the current frame, compared with frameTimes[animId][frameIndex]; setAnim does
	 * not clear it, so a leftover count carries into a new animation.
	 */
	private int tickCount = 0;
	/**
	 * State chosen by the handleKey switch; a value with no case, such as -1 after death, makes
	 * handleKey change nothing, and render draws deathFx while it is 15 or -1.
	 */
	public int action = 0;
	private int hp = 100;
	private int maxHp = 100;
	/**
	 * Set by setMaxHp and read by reset, which then restores max hp to 150 instead of 100.
	 */
	public boolean boosted = false;
	/**
	 * Only reset and resetEnergy write it, and only getBaseEnergy reads it; energy is the amount
	 * takeDamage spends.
	 */
	private int baseEnergy = 100;
	private int energy = 100;
	/**
	 * Marks which of the four slots advanceSlot may stop at; at least one entry must stay true, or
	 * its search loop never finishes.
	 */
	public boolean[] slots = new boolean[]
	{
		true, false, false, false
	};
	public boolean slotDone = true;
	/**
	 * Makes the setup in state 4 run only on its first tick; it is cleared when the turn animation
	 * ends.
	 */
	private boolean wasStarted = false;
	/**
	 * Set when the state 7 animation ends, so state 8 leaves to idle or guard hold instead of
	 * going back to 7.
	 */
	private boolean hitTwice = false;
	/**
	 * Selects the guarded slide animations in states 6 to 8 and sends state 8 back to guard hold
	 * (12) instead of idle.
	 */
	public boolean guarding = false;
	/**
	 * Ensures handleKey forces the death state only once, even though hp stays at or below zero.
	 */
	public boolean dead = false;
	private int slotIndex = 0;
	/**
	 * Nothing in this class sets these false; handleKey sets one back to true when the player
	 * steps the opposite way.
	 */
	public boolean canMoveRight = true;
	public boolean canMoveLeft = true;
	private Sprite frontFx = new Sprite(0);
	private Sprite deathFx = new Sprite(9);
	public boolean hurt = false;
	/**
	 * Ticks since the current animation started, reset by setAnim and on each wrap; states 6 and
	 * 16 use it to play a sound on one chosen tick.
	 */
	public int animTick = 0;
	/**
	 * Zero until the death animation finishes, then the wall-clock milliseconds of that moment.
	 */
	private long startTime = 0L;

	static
	{

		try
		{

			// A failure only prints a message and is not rethrown, so the class still loads with a
			// null sheet.
			sheet = Image.createImage(sheetPath);
		}
		catch( Exception e )
		{

			System.out.println("Exception durion creating player Image: "
				+ e.toString());
		}
	}

	public final void reset()
	{

		// Setting animId to 0 first means setAnim(3) never returns early, so frameCount is
		// refreshed for animation 3.
		this.animId = 0;
		this.frameIndex = 0;
		this.tickCount = 0;

		this.setAnim(3);

		this.guarding = false;

		// Energy starts at zero, so until setEnergy or resetEnergy raises it, a hit of 10 takes
		// all 10 from hp.
		this.energy = 0;

		if( !boosted )
		{

			this.maxHp = 100;
			this.hp = this.maxHp;
		}
		else
		{

			this.maxHp = 150;
			this.hp = this.maxHp;
		}

		this.baseEnergy = 100;

		this.hurt = false;
	}

	/**
	 * Clears the movement-blocked flags, so nothing held from the last room stops the player.
	 */
	public final void resetInput()
	{

		this.canMoveRight = true;
		this.canMoveLeft = true;
	}

	public final void setSlot(int slot)
	{

		this.slotIndex = slot;
	}

	/**
	 * Steps slotIndex forward, wrapping from 3 to 0, until it lands on an enabled entry; with only
	 * slot 0 enabled, starting at 0 it goes round to 0 again.
	 */
	private void advanceSlot()
	{
		boolean searching = true;

		while( searching )
		{
			this.slotIndex++;

			if( this.slotIndex >= 4 )
			{

				this.slotIndex = 0;
			}

			if( this.slots[this.slotIndex] )
			{
				searching = false;
			}
		}
	}

	public final int getSlot()
	{

		return this.slotIndex;
	}

	/**
	 * render and updateFrontFx use the same 11 and 47 as literals, so changing these return values
	 * alone does not move any drawing.
	 */
	public final int getWidth()
	{

		return 11;
	}

	public final int getHeight()
	{

		return 47;
	}

	public final void setAnim(int animation)
	{

		// Returning early lets handleKey call setAnim every tick without restarting the animation
		// from frame 0.
		if( animation == this.animId )
		{
			return;
		}

		this.animId = animation;

		this.frameCount = frameIndices[this.animId].length;

		this.frameIndex = 0;
		this.animTick = 0;
	}

	/**
	 * Adds one tick and moves to the next frame once the tick count reaches that frame's time. It
	 * returns true only on the tick the last frame ends and the animation wraps to frame 0. For
	 * example, from tickCount 0, animation 16 (times 3, 3) reaches frame 1 on call 3 and returns
	 * true on call 6.
	 */
	private boolean tickFrame()
	{

		this.tickCount++;
		this.animTick++;

		if( this.tickCount >= frameTimes[this.animId][this.frameIndex] )
		{

			this.tickCount = 0;
			this.frameIndex++;

			if( this.frameIndex >= this.frameCount )
			{

				this.frameIndex = 0;

				this.animTick = 0;

				return true;
			}
		}

		return false;
	}

	public final void clearStartTime()
	{

		this.startTime = 0L;
	}

	public final long getStartTime()
	{

		return this.startTime;
	}

	/**
	 * Marks the end of the death animation; getStartTime exposes it and clearStartTime returns it
	 * to 0.
	 */
	private void triggerTimedEvent()
	{

		this.startTime = System.currentTimeMillis();

		GameScreen.soundManager.seek(9);
	}

	/**
	 * Places frontFx 10 below the top of the 47-high body, at the left edge for facing 2 (set by
	 * the Move Left keys) and at x plus 11 otherwise.
	 */
	public final void updateFrontFx()
	{

		if( this.getFacing() == 2 )
		{

			this.frontFx.setActive(true, this.getX(), this.getY() - 47
				+ 10);
		}
		else
		{

			this.frontFx.setActive(true, this.getX() + 11, this.getY()
				- 47 + 10);
		}
	}

	/**
	 * Called only from state 14, and only when the killing hit had causeHurt set.
	 */
	private void updateDeathFx()
	{

		if( this.getFacing() == 0 )
		{

			this.deathFx.setActiveAt(true, this.getX() + 17, this
				.getY());
		}
		else
		{

			this.deathFx.setActiveAt(true, this.getX() - 39, this.getY());
		}
	}

	/**
	 * Hits are ignored once hp is at or below zero. Three quarters of the damage, rounded down,
	 * come from energy and the rest from hp. When energy cannot cover its share, it is emptied and
	 * hp loses the remainder. For example, damage 20 gives shares 15 and 5: with energy 40 it
	 * becomes 25 energy and 5 hp lost, and with energy 10 it becomes 0 energy and 10 hp lost.
	 */
	public final void takeDamage(int damage, boolean causeHurt)
	{

		if( this.hp <= 0 )
		{

			return;
		}

		int energy_damage = damage * 3 / 4;
		int hp_damage = damage - energy_damage;
		this.hurt = causeHurt;

		if( this.energy >= energy_damage )
		{

			this.energy -= energy_damage;

			this.hp -= hp_damage;
		}
		else
		{

			int energy_left = this.energy;

			this.energy = 0;
			this.hp -= damage - energy_left;
		}

		// A fatal hit vibrates for 500 and any other hit for 50.
		VibrationController.vibrate(this.hp <= 0 ? 500 : 50);
	}

	public final void setHp(int value)
	{

		this.hp = value;
	}

	public final int getHp()
	{

		return this.hp;
	}

	public final void setMaxHp(int value, boolean matchEnergy)
	{

		this.maxHp = value;

		// boosted stays set afterwards, so every later reset uses 150 as max hp, whatever value
		// was passed here.
		this.boosted = true;

		if( matchEnergy )
		{

			this.hp = value;
		}
	}

	public final void setEnergy(int value)
	{

		this.energy = value;
	}

	/**
	 * Unlike setEnergy, this also moves baseEnergy.
	 */
	public final void resetEnergy(int value)
	{

		this.baseEnergy = value;

		this.energy = value;
	}

	public final int getMaxHp()
	{

		return this.maxHp;
	}

	public final int getEnergy()
	{

		return this.energy;
	}

	public final int getBaseEnergy()
	{

		return this.baseEnergy;
	}

	/**
	 * Returns false when the key starts or continues horizontal movement and true otherwise. Any
	 * exception inside the switch is caught, and the result reached so far is returned.
	 */
	public final boolean handleKey(int key)
	{
		boolean result = true;

		// Checked before the switch, so death begins on the same tick that hp is first seen at or
		// below zero.
		if( hp <= 0 && !this.dead )
		{

			this.action = 14;

			this.dead = true;
		}

		try
		{

			switch( this.action )
			{

				case 0 ://Idle
					if( this.getSlot() == 2 )
					{

						this.setAnim(1);
					}
					else if( this.getSlot() == 0 )
					{

						this.setAnim(0);
					}
					else if( this.getSlot() == 1 )
					{

						this.setAnim(2);
					}
					else if( this.getSlot() == 3 )
					{

						this.setAnim(14);
					}

					// The return value is ignored, so the idle animation simply loops.
					this.tickFrame();

					switch( key )
					{

						case -6 :
						case 56 ://Move Down

							this.action = 2;

							break;
						case -5 :
						case 54 ://Move Right

							this.setFacing(0);

							this.action = 1;

							result = false;

							break;

						case -2 :
						case 52 ://Move Left

							this.setFacing(2);

							this.action = 1;

							result = false;

							break;

						case -20 :
						case 53 ://Use Slot

							if( this.getSlot() == 2 )
							{

								this.action = 6;
							}
							else if( this.getSlot() == 1 )
							{

								this.action = 9;
							}
							else if( this.getSlot() == 0 )
							{

								this.action = 11;
							}
							else if( this.getSlot() == 3 )
							{

								this.action = 16;
							}

							break;

						// Landing on slot 2 plays the turn state 4 before returning to idle.
						case 49 ://Switch Slot

							this.advanceSlot();

							if( this.slotIndex == 2 )
							{

								this.action = 4;
							}
					}

					break;
				// Only key -16 returns to idle; with any other key the walk animation keeps
				// playing, and the character moves only with the Move Right or Move Left keys.
				case 1 ://Move right or left
					this.setAnim(10);

					this.tickFrame();

					switch( key )
					{

						case -16 :

							this.action = 0;

							break;

						case -5 :
						case 54 ://Move Right

							this.setFacing(0);

							if( canMoveRight )
								this.translate(4, 0);
							result = false;

							// Stepping right lifts any block on moving left, and the left branch
							// does the reverse.
							canMoveLeft = true;

							break;

						case -2 :
						case 52 ://Move Left

							this.setFacing(2);

							if( canMoveLeft )
								this.translate(-4, 0);
							result = false;

							canMoveRight = true;

							break;
					}

					break;
				// The guard does not take effect until animation 16 finishes; only then is
				// guarding set and guard hold (12) entered.
				case 2 ://Guard start
					this.setAnim(16);

					if( this.tickFrame() )
					{

						this.action = 12;

						this.guarding = true;

						this.setAnim(18);
					}

					break;
				case 3 ://Guard end
					this.setAnim(17);

					if( this.tickFrame() )
					{

						this.action = 0;

						this.guarding = false;

						this.setAnim(0);
					}

					break;
				// advanceSlot has already set slot 2 on every path into this state, so setSlot(2)
				// keeps it there.
				case 4 ://Turn - Slot switch
					if( !this.wasStarted )
					{

						this.setAnim(4);

						this.setSlot(2);

						this.wasStarted = true;
					}

					if( this.tickFrame() )
					{

						this.setAnim(1);

						this.action = 0;

						this.wasStarted = false;
					}

					break;
				case 5 ://Turn - Slot switch
					if( this.wasStarted )
					{

						this.setAnim(5);

						this.setSlot(0);

						this.wasStarted = false;
					}

					if( this.tickFrame() )
					{

						this.setAnim(0);

						this.action = 0;
					}

					break;
				case 6 ://Attack Slide
					// animTick is 2 on a single tick of the animation, so the sound starts once
					// per pass; slot 2 uses sound 11 and other slots sound 1.
					if( this.animTick == 2 )
					{

						if( this.getSlot() == 2 )
						{

							GameScreen.soundManager.seek(11);
						}
						else
						{

							GameScreen.soundManager.seek(1);
						}
					}

					if( !this.guarding )
					{

						this.setAnim(8);

						if( this.tickFrame() )
						{

							this.action = 7;
						}
					}
					else
					{

						this.setAnim(22);

						if( this.tickFrame() )
						{

							this.action = 7;
						}
					}

					break;
				case 7 ://Attack Slide Move Forward one
					// The guarding flag selects the guarded versions of the slide animations and
					// decides whether state 8 returns to guard or to idle.
					if( !this.guarding )
					{

						this.setAnim(6);

						if( this.tickFrame() )
						{

							this.action = 8;

							this.hitTwice = true;
						}

						// This check comes after tickFrame, so pressing the Use Slot keys on the
						// tick the animation ends still restarts the slide instead of going to
						// state 8.
						if( key == 53 || key == -20 )
						{

							this.action = 6;
						}
					}
					else
					{

						this.setAnim(21);

						if( this.tickFrame() )
						{

							this.action = 8;

							this.hitTwice = true;
						}

						if( key == 53 || key == -20 )
						{

							this.action = 6;
						}
					}

					break;
				case 8 ://Attack Slide Measure
					if( !this.guarding )
					{

						this.setAnim(7);

						if( this.tickFrame() )
						{

							// Because hitTwice is set whenever state 7 completes, this branch
							// leaves the slide on every pass.
							if( this.hitTwice )
							{

								this.action = 0;
							}
							else
							{

								this.action = 7;
							}
						}
					}
					else
					{

						this.setAnim(20);

						if( this.tickFrame() )
						{

							if( this.hitTwice )
							{

								this.action = 12;
							}
							else
							{

								this.action = 7;
							}
						}
					}

					break;
				case 9 ://Attack Trip
					this.setAnim(11);

					if( this.tickFrame() )
					{

						this.action = 0;
					}

					break;
				case 11 ://Attack bottom up
					this.setAnim(12);

					if( this.tickFrame() )
					{

						this.action = 13;

						this.setAnim(13);
					}

					break;
				// Entering state 6 from here keeps guarding set, so the guarded slide animations
				// (22, 21, 20) play and the slide ends back in guard hold.
				case 12 ://Guard hold

					if( this.getSlot() == 2 || this.getSlot() == 3 )
					{

						this.setAnim(19);
					}
					else
					{

						this.setAnim(18);
					}

					switch( key )
					{

						case -20 :
						case 53 ://Use Slot

							if( this.getSlot() == 2 || this.getSlot() == 3 )
							{
								this.action = 6;
							}

							break;

						case 49 ://Switch Slot

							this.advanceSlot();

							break;

						case -1 :
						case 50 ://Exit Guard

							this.action = 3;

							break;

						// The first press toward the other side only turns while still guarding; a
						// press in the facing direction leaves guard and starts walking.
						case -2 :
						case 52 ://Move Left

							if( this.getFacing() == 0 )
							{

								this.setFacing(2);
							}
							else
							{

								this.guarding = false;

								this.action = 1;

								result = false;
							}

							break;

						case -5 :
						case 54 ://Move Right

							if( this.getFacing() == 2 )
							{

								this.setFacing(0);
							}
							else
							{

								this.guarding = false;

								this.action = 1;

								result = false;
							}

							break;
					}

					break;
				case 13 ://Attack bottom up
					this.setAnim(13);

					if( key == 53 || key == -20 )
					{

						this.action = 11;
					}

					switch( key )
					{

						case -20 :
						case 53 ://Use Slot

							this.action = 11;

							break;

						case -5 :
						case 54 ://Move Right

							this.setFacing(0);

							this.action = 1;

							result = false;

							break;

						case -2 :
						case 52 ://Move Left

							this.setFacing(2);

							this.action = 1;

							result = false;

							break;
					}

					// This runs after the key switch, so on the tick animation 13 ends it replaces
					// any state a key chose with idle.
					if( this.tickFrame() )
					{

						this.action = 0;
					}

					break;
				// Animation 23 has times 2, 2, 2, 1, so from a fresh count this state lasts 7
				// ticks before moving to 15.
				case 14 ://Death start

					this.setAnim(23);

					if( this.tickFrame() )
					{

						this.action = 15;

						if( this.hurt )
						{

							this.updateDeathFx();
						}

						this.setAnim(24);
					}

					break;
				case 15 ://Death end

					this.setAnim(24);

					if( this.tickFrame() )
					{

						this.triggerTimedEvent();

						// -1 matches no case, so after this handleKey leaves the player frozen on
						// the death frame.
						this.action = -1;
					}

					break;
				case 16 ://Attack Trip
					this.setAnim(15);

					if( this.animTick == 3 )
					{

						GameScreen.soundManager.seek(1);
					}

					if( this.tickFrame() )
					{

						this.action = 0;

						this.setAnim(14);
					}

					switch( key )
					{

						case -20 :
						case 53 ://Use Slot

							// Switching to 8 first makes the following setAnim(15) restart from
							// frame 0, because setAnim ignores a request for the animation already
							// playing.
							this.setAnim(8);

							this.setAnim(15);

							this.action = 16;

							break;
						case -6 :
						case 56 ://Move Down

							this.action = 2;

							break;

						case -5 :
						case 54 ://Move Right

							this.setFacing(0);

							this.action = 1;

							result = false;

							break;

						case -2 :
						case 52 ://Move Left

							this.setFacing(2);

							this.action = 1;

							result = false;

							break;

						case 49 ://Switch Slot

							this.advanceSlot();

							if( this.slotIndex == 2 )
							{

								this.action = 4;
							}

							break;
					}

					break;
			}

			return result;
		}
		catch( Exception e )
		{

			return result;
		}
	}

	/**
	 * Draws, in order, deathFx in the death states, then the body cell, an optional overlay, and
	 * up to two pieces, and finally frontFx. Every sheet position is offset from the player by
	 * minus x*176 and minus y*224. Exceptions are caught and drawing stops without error.
	 */
	public final void render(Graphics graphics, int x, int y)
	{
		int cell = frameIndices[this.animId][this.frameIndex];
		int overlay;
		int offsetRow;
		int pieceId;

		try
		{

			if( this.action == 15 || this.action == -1 )
			{

				this.deathFx.draw(graphics, x, y);
			}

			if( sheet != null )
			{

				// getFacing is passed as the drawRegion transform: 0 draws the cell unflipped and
				// shifted left by column 4, while other values, such as 2 (mirror), shift by width
				// minus column 4 minus 11. For example, cell 1 (width 18, column 4 is 3) shifts by
				// 3 unflipped and by 4 mirrored.
				if( this.getFacing() == 0 )
				{

					graphics.drawRegion(sheet, regionRects[cell][0],
						regionRects[cell][1], regionRects[cell][2],
						regionRects[cell][3], this.getFacing(), this
							.getX()
							- x * 176
							- regionRects[cell][4],
						this.getY() - y * 224 - regionRects[cell][3]
							- 16, 0);
				}
				else
				{

					graphics.drawRegion(sheet, regionRects[cell][0],
						regionRects[cell][1], regionRects[cell][2],
						regionRects[cell][3], this.getFacing(), this
							.getX()
							- x * 176
							- (regionRects[cell][2]
								- regionRects[cell][4] - 11),
						this.getY() - y * 224 - regionRects[cell][3]
							- 16, 0);
				}

				// Column 6 is an overlayRects row, or -1 for no overlay.
				overlay = regionRects[cell][6];

				if( overlay >= 0 )
				{

					offsetRow = overlay;

					// cells 9 and 15 use an alternate overlay while slot 3 is selected
					if( (overlay < 0) || ((cell != 9) && (cell != 15))
						|| (this.getSlot() != 3) )

					{
						overlay = offsetRow;
					}
					else
					{

						// Only rows 9 and 15 of regionRects have an eighth column, and the
						// condition above reads it only for those cells.
						overlay = regionRects[cell][7];
					}

					if( this.getFacing() == 0 )
					{

						graphics.drawRegion(sheet, overlayRects[overlay][0],
							overlayRects[overlay][1],
							overlayRects[overlay][2],
							overlayRects[overlay][3], this.getFacing(), this
								.getX()
								- x * 176
								+ overlayRects[overlay][4],
							(this.getY() - y * 224
								+ overlayRects[overlay][5]
								- 47 - 16),
							0);
					}
					else
					{

						graphics.drawRegion(sheet, overlayRects[overlay][0],
							overlayRects[overlay][1],
							overlayRects[overlay][2],
							overlayRects[overlay][3], this.getFacing(), this
								.getX()
								- x * 176
								- (overlayRects[overlay][2]
									+ overlayRects[overlay][4]
									- 11),
							(this.getY() - y * 224
								+ overlayRects[overlay][5]
								- 47 - 16),
							0);
					}

					// Column 6 of the overlay row picks the pieceOffsets row used for both pieces,
					// or -1 for no pieces.
					offsetRow = overlayRects[overlay][6];

					if( offsetRow >= 0 )
					{

						pieceId = 0;

						// Piece 0 is 3 wide with slot 2 selected and 12 wide otherwise, and piece
						// 1 is 5 wide. Each piece is drawn one unit higher than the previous one.
						// In the mirrored case, both pieces use piece 0's width for the x shift,
						// and piece 1 moves 12 right when slot 3 is selected.
						while( pieceId < 2 )
						{

							if( this.getFacing() == 0 )
							{

								graphics.drawRegion(sheet, pieceSrcXs[pieceId],
									pieceSrcYs[pieceId],
									pieceWidths[pieceId == 0 ? this
											.getSlot() == 2 ? 0 : 1
											: 2], pieceHeights[pieceId], this
											.getFacing(), this.getX()
											- x * 176
											+ pieceOffsets[offsetRow][0], this
											.getY()
											- y * 224
											+ pieceOffsets[offsetRow][1]
											- 47
											- 16
											- pieceId,
										0);
							}
							else
							{

								graphics.drawRegion(sheet, pieceSrcXs[pieceId],
									pieceSrcYs[pieceId],
									pieceWidths[pieceId == 0 ? this
											.getSlot() == 2 ? 0 : 1
											: 2], pieceHeights[pieceId], this
											.getFacing(), this.getX()
											- x * 176
											- (pieceWidths[this.getSlot() == 2 ? 0
												: 1]
												+ pieceOffsets[offsetRow][0] - 11)
											+ (pieceId == 0 || this.getSlot() != 3 ? 0
												: 12),
										this.getY() - y * 224
											+ pieceOffsets[offsetRow][1]
											- 47
											- 16
											- pieceId,
										0);
							}

							++pieceId;
						}
					}
				}
			}

			// The front effect is drawn last, so it appears over the body.
			this.frontFx.draw(graphics, x, y);

		}
		catch( Exception e )
		{
		}
	}
}
