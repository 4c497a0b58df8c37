// Static animation and frame tables for the prisoner sprites.
public class PrisonerData extends Sprite2{

	public PrisonerData()
	{
	
	}
	
	/**
	 * Each row is one animation, listing frame indices into spriteFrames.
	 */
	public static final int animSequences[][] = {
		    {2},
		    {5, 4, 5, 2, 7, 3, 7},
		    {0, 1, 0},
		    {8, 6, 0},
		    {6, 9, 11, 10},
		    {12},
		    {0, 6, 8},
		    {14},
		    {13},
		    {13, 8, 6, 0},
		    {6, 9, 11, 10},
		} ;
	
	/**
	 * Tick counts per frame. Each row must be as long as the matching row in
	 * animSequences, because the frame index of one is used to index the other.
	 */
	public static final byte  animDurations[][] = {
		   {10},
		    {4, 4, 4, 4, 4, 4, 4},
		    {1, 1, 10},
		    {2, 2, 10},
		    {3, 3, 3, 3},
		    {10},
		    {1, 2, 10},
		    {20},
		    {2},
		    {2, 2, 2, 25},
		    {6, 6, 6, 6},
		} ;	
	

	/**
	 * Per frame, the first values are the source x, y, width and height in the sheet, followed by
	 * anchor and offset values.
	 */
	public static final byte  spriteFrames[][] = {
		    {0,0,18,49,0,-6,9,-1,0,-8,1,0},
		    {18,0,21,49,0,-6,9,2,0,-8,1,0},
		    {39,0,14,49,0,-2,9,-2,0,-3,1,0},
		    {53,0,23,49,0,-1,9,-2,0,-2,1,6},
		    {76,0,27,48,1,-2,9,-2,0,-3,1,8},
		    {103,0,16,48,0,-2,9,-2,0,-3,1,1},
		    {0,49,18,48,0,-4,8,6,0,-5,0,0},
		    {18,49,17,48,0,0,9,-2,0,-2,1,2},
		    {35,49,24,48,0,-4,9,-2,0,-5,1,6},
		    {59,49,17,46,4,-5,7,3,0,-7,1,0},
		    {76,48,41,17,3,-17,38,-2,2,-33,35,0},
		    {76,65,37,28,2,-15,26,5,1,-28,22,0},
		    {0,97,49,10,5,-22,39,-2,2,-40,42,0},
		    {119,0,25,41,6,9,14,-2,0,10,8,10},
		    {117,48,20,36,7,-1,21,-2,0,-2,14,4},
		} ;




	public static final int weaponRegions[][] = {
			{84, 100, 15, 6, 0, 15, 6},
			{84, 94, 17, 6, 0, 17, 6},
			{101, 93, 13, 8, 1, 13, 3},
			{136, 41, 8, 7, 0, 8, 9},
			{113, 65, 4, 15, 0, 2, 20},
			{133, 84, 11, 11, 0, -12, 10},
			{99, 101, 11, 5, 0, 11, 14},
	};

    /**
     * Paired entries with the same layout as the tables above, one per row.
     */
    public static final byte  offsetTable[][] = {
            {76, 93, 3, 1, 22, 6},
            {76, 93, 12, 1, 33, 7},
        } ;

	public static final int armorRegions[][] = {
		{137, 57, 8, 16},
		{49, 97, 8, 10},
		{73, 95, 14, 11},
		{122, 100, 16, 7},
		{136, 80, 9, 16},
		{119, 41, 17, 7},
		{113, 84, 13, 15},
		{126, 84, 10, 16},
	};


	public static final int shieldRegions[][] = {
			{137, 48, 7, 9},
			{137, 73, 8, 7},
			{114, 99, 8, 7},
	};


}
