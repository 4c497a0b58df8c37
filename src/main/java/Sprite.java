/*
 * Animates and draws one object whose behaviour is chosen by the integer kind. Each constructor
 * loads the two shared sheet images once, then selectAnimation picks a frame sequence and
 * per-frame tick counts, and each draw call both advances that animation and paints the current
 * frame. Positions are world pixels; draw turns them into screen pixels by subtracting the origin
 * of the 176x224 cell (mapX, mapY) and 16 more vertically, matching TileMap.render, which draws
 * its buffer 16 pixels up. Timing is counted in draw calls: most kinds return before advancing
 * when outside the cell, but kinds 0, 2 and 9 advance regardless.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
	/**
	 * Shared by every instance; kinds 12 and 13 draw from sheetY and the drawn kinds other than 10
	 * draw from this one.
	 */
	public static Image sheetPr;

	public static Image sheetY;

	private int kind;

	private int posX;

	private int posY;

	/**
	 * Used as the drawRegion transform for kind 2, so 2 (TRANS_MIRROR) mirrors the frame and 0
	 * (TRANS_NONE) leaves it unmirrored; it also gives the direction of travel.
	 */
	private int facing = 2;

	/**
	 * Extra ticks added to a frame's time by advanceJittered; starting at -1 makes the first frame
	 * one tick shorter.
	 */
	private int jitter = -1;

	private int frameIndex = -1;

	/**
	 * Starts at -1 so the first advance call brings it to 0 rather than 1.
	 */
	private int frameTick = -1;

	/**
	 * Key used by setAnimation to tell sequences apart; for kind 9 it also indexes shotSeq and
	 * shotTimes in draw.
	 */
	private int animId = -1;

	private int frameCount = -1;

	private int[] frameSeq;

	private int[] frameTimes;

	/**
	 * Set by draw for kinds 2, 3, 4, 9, 10, 12, 13, 14 and 15 to whether the sprite overlapped the
	 * last drawn cell.
	 */
	public boolean inView = false;

	static Random random = new Random();

	/**
	 * Becomes true only once y.png loads, so a failed load of y.png is retried by every later
	 * constructor while a failure of pr.png is not.
	 */
	private static boolean imagesLoaded = false;

	private static final byte[][] walkRegions = {
			// x, y, width, height, xoffset
			{ 49, 0, 16, 16, 0 },
			{ 49, 16, 16, 16, 0 },
	};

	private static final int[] walkSeq = { 0, 1, 0, 1, 0, 1, 0, 1 };

	/**
	 * Base ticks per frame for the walk sequence; advanceJittered adds jitter to each, so the
	 * 9-tick frame can last 9, 13 or 17 calls.
	 */
	private static final int[] walkTimes = { 9, 2, 2, 5, 3, 6, 2, 3 };

	private static final byte[][] idleRegions = {
			// x, y, width, height, xoffset
			{ 65, 0, 16, 16, 0 },
			{ 65, 16, 16, 16, 0 }, };

	private static final int[] idleSeq = { 0, 1 };

	private static final int[] idleTimes = { 5, 5 };
	public static int drawMode = 0;

	// Sprite.drawMode, 0= dont draw, 1 = draw

	private static final byte[][] hitRegions = {
			// x, y, width, height, xoffset
			{ 11, 18, 15, 6, 0 },
			{ 26, 18, 15, 6, 0 }, };

	private static final int[] hitSeq = { 0, 1 };

	private static final int[] hitTimes = { 2, 3 };

	/**
	 * Rows give x, y, width, height, then an x offset that is added and a y offset that is added
	 * to the screen position.
	 */
	private static final byte[][] dieRegions = {
			// x, y, width, height, xoffset, yoffset
			{ 0, 0, 0, 0, 0 },
			{ 46, 23, 2, 1, 14, 11 },
			{ 41, 15, 5, 4, 14, 8 },
			{ 41, 19, 5, 5, 15, 7 },
			{ 46, 14, 3, 5, 18, 3 },
	};

	private static final int[] dieSeq = { 0, 1, 2, 3, 4 };

	private static final int[] dieTimes = { 6, 3, 3, 3, 3 };

	/**
	 * Only x, y, width and height; kind 8 draws this single region with no animation.
	 */
	private static final byte[] stillRegion = { 0, 17, 11, 12 };

	/**
	 * Only kind 8 uses this: 0 hides the sprite, 1 draws it still, 2 draws it bobbing.
	 */
	private int mode = 1;

	/**
	 * Pixels the kind 8 sprite is shifted down; it climbs from 0 to bobRange - 1 and wraps to 0.
	 */
	private int bobOffset = 0;

	private int bobRange = 5;

	private int bobTick = 0;

	private int bobDelay = 2;

	private static final byte[][] flyRegions = {
			// x, y, width, height, xoffset, yoffset
			{ 16, 12, 3, 3, 0, 0 },
			{ 19, 12, 6, 6, 2, 2 },
			{ 25, 12, 7, 6, 1, 2 },
			{ 32, 14, 6, 4, 1, 1 },
	};

	private static final int[] flySeq = { 0, 1, 2, 3 };

	private static final int[] flyTimes = { 2, 2, 2, 2 };

	private boolean active = false;

	private static final byte[][] hurtRegions = {
			// x, y, width, height, xoffset, yoffset
			{ 0, 0, 0, 0, 0, 0 },
			{ 11, 24, 4, 3, 0, 0 },
			{ 15, 24, 8, 6, 3, 2 },
			{ 25, 24, 7, 6, 2, 3 },
	};

	private static final int[] hurtSeq = { 0, 1, 2, 3 };

	private static final int[] hurtTimes = { 20, 3, 3, 3 };

	private static final byte[][] shotRegions = {
			// x, y, width, height, xoffset
			{ 32, 24, 11, 2, 0 },
			{ 0, 30, 22, 5, -6 },
	};

	/**
	 * Kind 9 plays sequence 0 (frames 0 then 1) once, then switches to sequence 1, which repeats
	 * frame 1.
	 */
	private static final int[][] shotSeq = { { 0, 1 }, { 1 } };

	private static final int[][] shotTimes = { { 3, 3 }, { 10 } };

	private static final int[] ringRegion = { 32, 26, 7, 6 };

	/**
	 * Source x offsets into sheetY for kind 13, picked by flipped.
	 */
	private static final int[] ringSeq = { 0, 15 };

	public boolean flipped = false;

	public boolean done = false;

	/**
	 * srcXs, srcYs, frameWidths and frameHeights are indexed by variant, so variant must be 0 or
	 * 1.
	 */
	private static final int[] srcXs = { 0, 37 };

	private static final int[] srcYs = { 0, 0 };

	public static final int[] frameWidths = { 16, 12 };

	public static final int[] frameHeights = { 17, 14 };

	public boolean hidden = false;

	public static final int[] healAmounts = { 50, 20 };

	public byte variant;

	public boolean disabled = false;

	public Sprite(int kind) {
		this.kind = kind;
		loadImages();
		selectAnimation();
	}

	public Sprite(int kind, int x, int y) {
		this.kind = kind;
		posX = x;
		posY = y;
		loadImages();
		selectAnimation();
	}

	public Sprite(int x, int y, byte variant) {

		posX = x;
		posY = y;
		this.variant = variant;
		kind = 14;

		loadImages();
		selectAnimation();
	}

	/**
	 * Every constructor calls this; the static flag makes later calls return at once after a full
	 * load. Failures are swallowed, leaving a sheet null, and draw then catches or meets the
	 * resulting exception.
	 */
	private static void loadImages() {
		if (imagesLoaded) {
			return;
		}

		try {
			sheetPr = Image.createImage("/pr.png");
		} catch (Exception e) {
		}

		try {
			sheetY = Image.createImage("/y.png");

			imagesLoaded = true;
		} catch (Exception e) {
		}
	}

	/**
	 * Kinds with no case here (8 and 10 to 15) keep frameSeq null and never call the advance
	 * methods. Each case passes index 0, which differs from the initial animId of -1, so the
	 * sequence is always installed.
	 */
	private void selectAnimation() {
		switch (kind) {
			case 1:
				setAnimation(walkSeq, walkTimes, 0);
				break;

			case 0:
				setAnimation(flySeq, flyTimes, 0);
				break;

			case 2:
				setAnimation(hitSeq, hitTimes, 0);
				break;

			case 3:
				setAnimation(hurtSeq, hurtTimes, 0);
				break;

			case 4:
				setAnimation(dieSeq, dieTimes, 0);
				break;

			case -1:
				setAnimation(idleSeq, idleTimes, 0);
				break;

			case 9:
				active = false;
				setAnimation(shotSeq[0], shotTimes[0], 0);
				break;
		}
	}

	public final int getPosX() {
		return posX;
	}

	public final int getPosY() {
		return posY;
	}

	public final void setPos(int x, int y) {
		posX = x;
		posY = y;
	}

	/**
	 * Ignored unless kind is 8; any change restarts the bob at offset 0.
	 */
	public final void setState(int mode) {
		if (kind != 8) {
			return;
		}

		this.mode = mode;
		bobOffset = 0;
	}

	/**
	 * Swaps only when index differs from the current animId, so two sequences under the same index
	 * cannot replace each other. frameTick is left untouched, letting the new frame 0 inherit the
	 * current tick count.
	 */
	private void setAnimation(int[] sequence, int[] times, int index) {
		if (index != animId) {
			animId = index;
			frameTimes = times;
			frameSeq = sequence;
			frameCount = frameSeq.length;

			frameIndex = 0;
		}
	}

	/**
	 * Returns true on the call that wraps the sequence back to frame 0, which lets callers play a
	 * sequence once. If frameTimes is shorter than the sequence, frame 0's time is used for all
	 * frames. Example for idle times {5, 5}: frameTick counts up and, on the call it reaches 5,
	 * resets to 0 and moves to the next frame, so after the first frame each one is held five
	 * calls.
	 */
	private boolean advanceFrame() {
		int timeIdx;

		if (frameTimes.length < frameCount) {
			timeIdx = 0;
		} else {
			timeIdx = frameIndex;
		}

		frameTick++;
		if (frameTick >= frameTimes[timeIdx]) {
			frameTick = 0;
			frameIndex = frameIndex + 1;

			if (frameIndex >= frameCount) {
				frameIndex = 0;

				return true;
			}
		}

		return false;
	}

	/**
	 * Same stepping as advanceFrame, but each frame's time is lengthened by jitter. abs(nextInt()
	 * % 3) gives 0, 1 or 2, so jitter becomes 0, 4 or 8 after a mid-sequence step and 0, 2 or 4
	 * after a wrap.
	 */
	private boolean advanceJittered() {
		int timeIdx;

		if (frameTimes.length < frameCount) {
			timeIdx = 0;
		} else {
			timeIdx = frameIndex;
		}

		frameTick++;
		if (frameTick >= frameTimes[timeIdx] + jitter) {
			frameTick = 0;
			jitter = Math.abs(random.nextInt() % 3) * 4;
			frameIndex = frameIndex + 1;

			if (frameIndex >= frameCount) {
				frameIndex = 0;
				jitter = Math.abs(random.nextInt() % 3) * 2;

				return true;
			}
		}

		return false;
	}

	private void movePos(int dx, int dy) {
		posX += dx;
		posY += dy;
	}

	/**
	 * Same effect as setActiveAt; both restart the animation at its first frame, and a shot at
	 * its first sequence.
	 */
	public final void setActive(boolean active, int x, int y) {
		posX = x;
		posY = y;
		this.active = active;
		if (kind == 9) {
			setAnimation(shotSeq[0], shotTimes[0], 0);
		}
		// Reset by hand because setAnimation keeps the frame when index 0 is already current.
		frameIndex = 0;
		frameTick = 0;
	}

	public final void setActiveAt(boolean active, int x, int y) {
		this.active = active;
		posX = x;
		posY = y;
		if (kind == 9) {
			setAnimation(shotSeq[0], shotTimes[0], 0);
		}
		frameIndex = 0;
		frameTick = 0;
	}

	// Draws the sprite relative to the 176x224 screen cell (mapX, mapY)
	public final void draw(Graphics g, int mapX, int mapY) {
		switch (kind) {
			// Drawn only when drawMode is 1, and the frame advances only while that holds and the
			// 16x16 box meets the cell.
			case -1:
				if (!Collision.intersects(mapX * 176, mapY * 224, 176, 224, getPosX(),
						getPosY(), 16, 16)
						|| drawMode == 0) {
					return;
				}

				advanceFrame();

				try {
					if (drawMode == 1) {
						g.drawRegion(sheetPr, idleRegions[idleSeq[frameIndex]][0],
								idleRegions[idleSeq[frameIndex]][1],
								idleRegions[idleSeq[frameIndex]][2],
								idleRegions[idleSeq[frameIndex]][3], 0,
								getPosX() - mapX * 176,
								getPosY() - mapY * 224 - 16, 0);
					}
				} catch (Exception e) {
				}
				break;

			case 0:
				if (!active) {
					return;
				}

				// Offsets are subtracted, so the 6x6 frame 1 is drawn 2 pixels left of and 2 above
				// posX, posY to stay centred on the 3x3 frame 0.
				try {
					g.drawRegion(sheetPr, flyRegions[flySeq[frameIndex]][0],
							flyRegions[flySeq[frameIndex]][1],
							flyRegions[flySeq[frameIndex]][2],
							flyRegions[flySeq[frameIndex]][3], 0,
							getPosX() - mapX * 176
									- flyRegions[flySeq[frameIndex]][4],
							getPosY() - mapY * 224
									- flyRegions[flySeq[frameIndex]][5] - 16,
							0);
				} catch (Exception e) {
				}

				// Advanced after drawing and cleared on wrap, so the four frames play once per
				// setActive call.
				if (advanceFrame())
					active = false;

				break;

			case 1:
				if (!Collision.intersects(mapX * 176, mapY * 224, 176, 224, getPosX(),
						getPosY(), 16, 16)) {
					return;
				}

				advanceJittered();

				try {
					g.drawRegion(sheetPr, walkRegions[walkSeq[frameIndex]][0],
							walkRegions[walkSeq[frameIndex]][1],
							walkRegions[walkSeq[frameIndex]][2],
							walkRegions[walkSeq[frameIndex]][3], 0,
							getPosX() - mapX * 176,
							getPosY() - mapY * 224 - 16, 0);
				} catch (Exception e) {
				}
				break;

			case 2:
				// Moves and animates whether or not it is in view; inView only records overlap
				// with the cell.
				inView = Collision.intersects(mapX * 176, mapY * 224, 176, 224, getPosX(),
						getPosY(), 15, 6);

				advanceJittered();

				// Two pixels per draw call; direction reverses once x drops below 10 going left or
				// passes 1050 going right, and facing also mirrors the image.
				if (facing == 0) {
					movePos(-2, 0);
				} else {
					movePos(2, 0);
				}
				if ((getPosX() < 10) && (facing == 0)) {
					facing = 2;
				}
				if ((getPosX() > 1050) && (facing == 2)) {
					facing = 0;
				}

				try {
					g.drawRegion(sheetPr, hitRegions[hitSeq[frameIndex]][0],
							hitRegions[hitSeq[frameIndex]][1],
							hitRegions[hitSeq[frameIndex]][2],
							hitRegions[hitSeq[frameIndex]][3], facing,
							getPosX() - mapX * 176,
							getPosY() - mapY * 224 - 16,
							0);
				} catch (Exception e) {
				}
				break;

			case 3:
				if (!Collision.intersects(mapX * 176, mapY * 224, 176, 224, getPosX(),
						getPosY(), 10, 10)) {
					inView = false;
					return;
				}
				inView = true;

				advanceFrame();

				// The first hurt frame is a 0x0 region held for 20 ticks, giving a blank pause
				// before frames 1 to 3 appear.
				try {
					// Here the x offset is subtracted but the y offset is added.
					g.drawRegion(sheetPr, hurtRegions[hurtSeq[frameIndex]][0],
							hurtRegions[hurtSeq[frameIndex]][1],
							hurtRegions[hurtSeq[frameIndex]][2],
							hurtRegions[hurtSeq[frameIndex]][3], 0,
							getPosX() - mapX * 176
									- hurtRegions[hurtSeq[frameIndex]][4],
							getPosY() - mapY * 224
									+ hurtRegions[hurtSeq[frameIndex]][5] - 16,
							0);
				} catch (Exception e) {
				}
				break;

			case 4:
				if (!Collision.intersects(mapX * 176, mapY * 224, 176, 224, getPosX(),
						getPosY(), 16, 16)) {
					inView = false;
					return;
				}
				inView = true;

				advanceFrame();

				try {
					g.drawRegion(sheetPr, dieRegions[dieSeq[frameIndex]][0],
							dieRegions[dieSeq[frameIndex]][1],
							dieRegions[dieSeq[frameIndex]][2],
							dieRegions[dieSeq[frameIndex]][3], 0,
							getPosX() - mapX * 176
									+ dieRegions[dieSeq[frameIndex]][4],
							getPosY() - mapY * 224
									+ dieRegions[dieSeq[frameIndex]][5] - 16,
							0);
				} catch (Exception e) {
				}
				break;

			case 8:
				// The image is drawn before the bob advances, so the offset takes effect on the
				// next draw; with bobDelay 2 and bobRange 5 a full cycle takes 10 calls.
				if (mode == 0) {
					return;
				}

				g.drawRegion(sheetPr, stillRegion[0], stillRegion[1], stillRegion[2],
						stillRegion[3], 0, getPosX() - mapX * 176,
						getPosY() + bobOffset - mapY * 224 - 16, 0);

				if (mode == 2) {
					bobTick++;
					if (bobTick >= bobDelay) {
						bobTick = 0;
						bobOffset++;

						if (bobOffset >= bobRange) {
							bobOffset = 0;
						}
					}
				}
				break;

			case 9:

				// Here inView just means the sprite lies in the current screen cell; the shot
				// is drawn only then and while active.
				inView = Collision.intersects(mapX * 176, mapY * 224, 176, 224, getPosX(),
						getPosY(), 10, 10);

				try {
					if (inView && active)
						g.drawRegion(sheetPr,
								shotRegions[shotSeq[animId][frameIndex]][0],
								shotRegions[shotSeq[animId][frameIndex]][1],
								shotRegions[shotSeq[animId][frameIndex]][2],
								shotRegions[shotSeq[animId][frameIndex]][3],
								0,
								getPosX() - mapX * 176
										- shotRegions[shotSeq[animId][frameIndex]][4],
								getPosY() - mapY * 224 - 16, 0);
				} catch (Exception e) {
				}

				// When sequence 0 wraps, switching to index 1 makes draw read shotSeq[1]; later
				// wraps pass index 1 again and change nothing, so frame 1 repeats.
				if (advanceFrame()) {
					setAnimation(shotSeq[1], shotTimes[1], 1);
				}
				break;

			case 10: // random black specks
				if (!Collision.intersects(mapX * 176, mapY * 224, 176, 224, getPosX(),
						getPosY(), 16, 16)) {
					inView = false;
					return;
				}
				inView = true;

				// The Java remainder keeps the sign, so rand is -3 to 3 and the loop draws 1 to 7
				// specks.
				int rand = random.nextInt() % 4;

				int _x;
				int _y;
				g.setColor(0x000000);
				for (int i = 0; i < 4 + rand; i++) {
					// Each speck is a one-pixel line at x offset 0 to 15 and y offset -9 to 9
					// around the position.
					_x = Math.abs(random.nextInt() % 16);
					_y = random.nextInt() % 10;
					g.drawLine(getPosX() + _x - mapX * 176,
							getPosY() + _y - mapY * 224 - 16,
							getPosX() + _x - mapX * 176,
							getPosY() + _y - mapY * 224 - 16);
				}
				break;

			case 11:
				if (Collision.intersects(mapX * 176, mapY * 224, 176, 224, getPosX(), getPosY(),
						ringRegion[2], ringRegion[3])) {
					g.drawRegion(sheetPr, ringRegion[0], ringRegion[1], ringRegion[2],
							ringRegion[3], 0, getPosX() - mapX * 176,
							getPosY() - mapY * 224 - 16, 0);
				}

				break;

			case 12:
				inView = Collision.intersects(mapX * 176, mapY * 224, 176, 224, getPosX(),
						getPosY(), 28, 39);
				if (!inView) {
					return;
				}

				g.drawRegion(sheetY, 0, 0, 28, 39, 0,
						getPosX() - mapX * 176, getPosY() - mapY * 224 - 16, 0);
				break;

			case 13:
				inView = Collision.intersects(mapX * 176, mapY * 224, 176, 224, getPosX(),
						getPosY(), 15, 27);
				if (!inView) {
					return;
				}

				// Source width 15 and height 27 are fixed; only the source x changes with flipped.
				g.drawRegion(sheetY, !flipped ? ringSeq[0] : ringSeq[1], 39, 15, 27,
						0, getPosX() - mapX * 176,
						getPosY() - mapY * 224 - 16, 0);
				break;

			case 14:
				if (disabled) {
					return;
				}

				// The overlap test uses variant 0's 16x17 size for both variants.
				inView = Collision.intersects(mapX * 176, mapY * 224, 176, 224, getPosX(),
						getPosY(), frameWidths[0], frameHeights[0]);

				if (!inView) {
					return;
				}

				g.drawRegion(sheetPr, srcXs[variant], srcYs[variant],
						frameWidths[variant], frameHeights[variant], 0,
						getPosX() - mapX * 176, getPosY() - mapY * 224 - 16, 0);
				break;

			case 15:
				// A hidden or disabled sprite skips the update of inView, which keeps its previous
				// value.
				if (hidden) {
					return;
				}

				inView = Collision.intersects(mapX * 176, mapY * 224, 176, 224, getPosX(),
						getPosY(), 13, 12);

				if (!inView) {
					return;
				}

				g.drawRegion(sheetPr, 16, 0, 13, 12, 0,
						getPosX() - mapX * 176, getPosY() - mapY * 224 - 16, 0);
				break;
		}
	}
}
