/**
 * Holds the constant animation and sprite-sheet tables read by the player code. frameIndices and
 * frameTimes are parallel: row n is animation n, giving its cell numbers and how many ticks each
 * cell stays shown, so matching rows must have equal length. A cell number selects a regionRects
 * row: columns 0 to 3 are source x, y, width and height, column 4 is an x offset subtracted when
 * drawing, and column 6 is an overlayRects row or -1. The piece arrays describe two extra pieces,
 * placed by the pieceOffsets row an overlay names.
 */
public class SpriteTables extends Sprite2
{

	public static final byte[][] frameIndices = new byte[][]
	{
		{
			0
		},
		{
			3
		},
		{
			0
		},
		{
			0
		},
		{
			0, 3
		},
		{
			3, 0
		},
		{
			4
		},
		{
			3
		},
		{
			4, 13, 4
		},
		{
			0, 0, 0
		},
		{
			10, 11, 10, 0, 6, 12, 6, 0
		},
		{
			2, 17, 2
		},
		{
			1, 21, 1, 20
		},
		{
			1
		},
		{
			5
		},
		{
			19, 18, 19
		},
		{
			7, 14
		},
		{
			14, 7
		},
		{
			8
		},
		{
			8
		},
		{
			8
		},
		{
			15
		},
		{
			15, 9, 15
		},
		{
			22, 23, 24, 16
		},
		{
			16
		}
	};

	public static final byte[][] frameTimes = new byte[][]
	{
		{
			10
		},
		{
			10
		},
		{
			10
		},
		{
			10
		},
		{
			1, 1
		},
		{
			1, 1
		},
		{
			4
		},
		{
			2
		},
		{
			1, 2, 5
		},
		{
			4, 4, 4
		},
		{
			3, 3, 3, 3, 3, 3, 3, 3
		},
		{
			2, 3, 2
		},
		{
			2, 3, 2, 3
		},
		{
			10
		},
		{
			10
		},
		{
			3, 3, 10
		},
		{
			3, 3
		},
		{
			3, 3
		},
		{
			4
		},
		{
			4
		},
		{
			2
		},
		{
			10
		},
		{
			1, 2, 2
		},
		{
			2, 2, 2, 1
		},
		{
			10
		}
	};

	public static final int regionRects[][] =

	{
		{
			0, 0, 10, 47, 0, 0, -1
		},
		{
			10, 0, 18, 47, 3, 0, -1
		},
		{
			28, 0, 13, 47, 3, 0, 3
		},
		{
			41, 0, 15, 47, 0, 0, 1
		},
		{
			56, 0, 18, 47, 0, 0, 7
		},
		{
			74, 0, 13, 47, 2, 0, 4
		},
		{
			87, 0, 18, 47, 6, 0, 17
		},
		{
			105, 0, 20, 43, 0, 0, -1
		},
		{
			125, 0, 18, 29, 0, 0, -1
		},
		{
			124, 29, 19, 29, 0, 0, 11, 8
		},
		{
			0, 47, 18, 46, 5, 0, 15
		},
		{
			18, 47, 25, 46, 5, 0, 10
		},
		{
			43, 47, 30, 46, 11, 0, 16
		},
		{
			73, 47, 17, 46, 0, 0, 9
		},
		{
			90, 47, 22, 36, 2, 0, -1
		},
		{
			112, 57, 20, 28, 0, 0, 12, 14
		},
		{
			96, 85, 47, 11, 0, 0, -1
		},
		{
			0, 93, 16, 46, 3, 0, 5
		},
		{
			16, 93, 19, 46, 7, 0, 13
		},
		{
			16, 93, 19, 46, 7, 0, 6
		},
		{
			35, 93, 15, 46, 4, 0, 2
		},
		{
			50, 93, 15, 46, 4, 0, 0
		},
		{
			65, 93, 11, 46, 0, 0, -1
		},
		{
			76, 101, 29, 33, 0, 0, -1
		},
		{
			101, 111, 33, 28, 0, 0, -1
		}
	};

	/**
	 * Columns are source x, y, width, height, x and y offset from the body, and the pieceOffsets
	 * index or -1 for none.
	 */
	public static final int overlayRects[][] =
	{
		{
			105, 43, 12, 4, 11, 8, -1
		},
		{
			119, 43, 5, 6, 15, 20, -1
		},
		{
			112, 50, 9, 7, 11, 8, -1
		},
		{
			132, 57, 7, 6, 10, 17, -1
		},
		{
			132, 64, 10, 10, 11, 19, -1
		},
		{
			132, 74, 11, 7, 13, 16, -1
		},
		{
			76, 93, 20, 8, 12, 7, -1
		},
		{
			105, 96, 14, 9, 18, 6, -1
		},
		{
			110, 102, 15, 11, 19, 20, 3
		},
		{
			125, 96, 11, 14, 17, 2, 0
		},
		{
			134, 127, 9, 9, -14, 29, -1
		},
		{
			134, 113, 8, 10, 19, 20, 1
		},
		{
			76, 134, 12, 5, 20, 26, -1
		},
		{
			110, 102, 15, 11, 12, 2, 2
		},
		{
			76, 93, 20, 8, 20, 25, -1
		},
		{
			134, 123, 3, 3, 13, 43, -1
		},
		{
			134, 137, 1, 2, 19, 42, -1
		},
		{
			137, 96, 2, 3, 12, 43, -1
		}
	};

	public static final int pieceSrcXs[] =
	{
		88, 132
	};

	public static final int pieceSrcYs[] =
	{
		134, 81
	};

	public static final int pieceWidths[] =
	{
		3, 12, 5
	};

	public static final int pieceHeights[] =
	{
		1, 3
	};

	public static final int pieceOffsets[][] =
	{
		{
			36, 8
		},
		{
			39, 25
		},
		{
			45, 9
		},
		{
			47, 27
		}
	};
}
