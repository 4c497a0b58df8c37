/**
 * Static tables of the prisoners, indexed first by kind: kind 0 draws from /prisoner.png, kind 1
 * from /prisoner2.png. Both sheets share one layout (one row of frames, 299x49), so both kinds
 * read the same tables and differ only in their picture. Rows are indexed by animation id or
 * frame number, so row order is part of the format.
 */
public class Actor extends Sprite2
{

	/**
	 * The prisoner's box: x, y is its top-left corner, so a prisoner standing on foot line F has
	 * y = F - 49.
	 */
	public static final int[] widths = { 15, 15 };

	/**
	 * One height per kind, not per frame: the shorter frames 7 to 11 (34, 30 and 10 px tall) are
	 * placed inside this 49-px box.
	 */
	public static final int[] heights = { 49, 49 };

	/**
	 * One row per animation id; each entry is a frame number into frames. A row's length sets the
	 * animation's frame count, and both kinds must keep the same lengths, because reset and setKind
	 * keep the frame count; for the same reason standing (0), where reset returns, is as long as the
	 * longest animation. Animations by Prisoner state: 0 stand (0, 16), 1 guard up (0, 16 after
	 * raising the guard), 2 kick (10, 13), 3 walk (1, 12, 17, 18, 22), 4 fall forward and 5 lie
	 * (14, 15 after a melee blow), 6 raise the guard (4), 7 lower it (5), 8 punch (6), 9 the kick
	 * that passes the player's guard (13 when flipped), 10 fall back and 11 lie (14, 15 after a
	 * weapon blow), 12 sit (19), 13 shadow-box (20).
	 */
	private static final byte[][] ANIMATIONS = new byte[][]
	{
		{ 0, 0, 0, 0 },
		{ 1 },
		{ 1, 5, 1 },
		{ 2, 0, 3, 0 },
		{ 7, 8 },
		{ 8 },
		{ 0, 1 },
		{ 1, 0 },
		{ 1, 4, 1 },
		{ 1, 6, 1 },
		{ 9, 10 },
		{ 10 },
		{ 11 },
		{ 1, 4 }
	};

	/**
	 * Both kinds hold the very same row arrays, so editing a row changes it for both kinds; a kind
	 * that needs its own animation needs its own copy.
	 */
	public static final byte[][][] animations = { ANIMATIONS, ANIMATIONS };

	/**
	 * Must match animations row for row and entry for entry: each value is how many update ticks
	 * that frame shows. The windup before a blow lasts 3 ticks, so the blow lands on tick 3
	 * (attackFrames, hurtFrames). Falling back (animation 10) lasts 12 ticks: GameScreen acts on
	 * tick 7 of it when the stage's prisoner falls.
	 */
	private static final byte[][] DURATIONS = new byte[][]
	{
		{ 10, 10, 10, 10 },
		{ 10 },
		{ 3, 4, 3 },
		{ 4, 4, 4, 4 },
		{ 4, 8 },
		{ 10 },
		{ 2, 3 },
		{ 3, 2 },
		{ 3, 3, 4 },
		{ 3, 4, 4 },
		{ 4, 8 },
		{ 10 },
		{ 10 },
		{ 8, 4 }
	};

	/**
	 * This table is shared the same way as animations. An animation's length in ticks is the sum
	 * of its row: walk (3) is 4 x 4 = 16 ticks. The punch (8) is 3 + 3 + 4 = 10 ticks, and its
	 * fist frame 4 shows from tick 3.
	 */
	public static final byte[][][] frameDurations = { DURATIONS, DURATIONS };

	/**
	 * Columns are source x, y, width, height, x anchor and y offset. The sheet faces left (facing
	 * 2); the anchor is how far the frame reaches left of the box, and Prisoner measures it from
	 * the other edge when mirrored. Standing frames are drawn y offset below the box top; the
	 * falling and lying frames (7 to 10) stand on the box bottom instead, so their y offset is 0.
	 */
	private static final int[][] FRAMES = new int[][]
	{
		{ 0, 0, 15, 49, 0, 0 },      // 0 stand
		{ 15, 0, 15, 49, 0, 0 },     // 1 guard up
		{ 30, 0, 15, 49, 0, 0 },     // 2 step
		{ 45, 0, 15, 49, 0, 0 },     // 3 other step
		{ 60, 0, 22, 49, 7, 0 },     // 4 punch, the fist 7 px ahead of the box
		{ 82, 0, 22, 49, 7, 0 },     // 5 low kick
		{ 104, 0, 22, 49, 7, 0 },    // 6 high kick
		{ 126, 0, 30, 30, 12, 0 },   // 7 falling forward
		{ 156, 0, 49, 10, 27, 0 },   // 8 lying face down, head ahead
		{ 205, 0, 30, 30, -3, 0 },   // 9 falling back
		{ 235, 0, 49, 10, -5, 0 },   // 10 lying face up, head behind
		{ 284, 0, 15, 34, 0, 15 }    // 11 sitting
	};

	/**
	 * The frames sit side by side on the sheet with no gaps. Each source x is the previous x plus
	 * its width, and the last one, 284 + 15, ends at the sheet's 299.
	 */
	public static final int[][][] frames = { FRAMES, FRAMES };

	/**
	 * How far the head of a lying prisoner (frames 8 and 10) lies from the box's x; Prisoner
	 * places the head part by it. One value, as both kinds lie alike.
	 */
	public static final int[] headOffsets = { 49 };

	/**
	 * The tick of animation 8 (punch) on which the punch lands, counted as Prisoner.animTime
	 * counts it.
	 */
	public static final int[] attackFrames = { 3, 3 };

	/**
	 * The tick of animations 2 and 9 (kicks) on which the kick lands; both kicks wind up alike, so
	 * one tick serves both.
	 */
	public static final int[] hurtFrames = { 3, 3 };
}
