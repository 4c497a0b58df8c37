import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 5, doors, on level 2 (started through the game's restart path, state 3 running
 * setStage(false) for GameScreen.level): up at an open door with a pair warps the player to the
 * paired door behind a fade; a closed door with a pair leads nowhere; the closed cell doors 4 and
 * 5 open when used. (Door 28 ending level 5 is in LevelsFourToFiveTest.)
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DoorsTest {

    /**
     * startLevel sets the level while the diary is open, so no frame of play runs on a half-built
     * level.
     */
    @BeforeClass
    public static void levelTwo() throws Exception {
        Game.newGame();
        Game.startLevel(2);
    }

    @Test
    public void a_upAtOpenDoorZeroWarpsToItsPairDoorOneBehindAFade() throws Exception {
        // From the start, past dialog 3's zone (triggerX[7..8]), to door 0 in the next room.
        Game.standStillOrStop();
        // Starting 16 px past triggerX[8] keeps dialog 3's zone from halting the walk.
        Game.set("player.x", Game.num("triggerX[8]") + 16);
        // The walk stops once the player is within 4 px to the left of door 0's x.
        Game.walk(-5, "door 0", () -> Game.num("player.x") >= Game.num("doors[0].x") - 4);
        assertEquals(4, Game.num("roomX"));
        assertTrue(Game.is("doors[0].open"));
        assertEquals("door 0's pair", 1, Game.num("doors[0].pairedDoor"));
        int x = Game.num("player.x");

        Game.useDoor();
        Game.waitFor("the fade (state 9)", () -> Game.num("state") == 9);
        // x read as soon as state 9 appears must be unchanged: the warp comes only once the screen
        // is black.
        assertEquals("the player moves only when the screen is black", x, Game.num("player.x"));
        assertEquals(0, Game.num("roomY"));
        // waitFast only shortens the sleeps between frames; every frame of the fade still runs.
        Game.waitFast("the fade's far side", () -> Game.num("state") != 9);
        // Arrival is 10 px right of door 1's x and 71 px below its y. roomX is x / 176, the room
        // width: x 400 gives room 2.
        assertEquals(Game.num("doors[1].x") + 10, Game.num("player.x"));
        assertEquals(Game.num("doors[1].y") + 71, Game.num("player.y"));
        assertEquals(Game.num("doors[1].x") / 176, Game.num("roomX"));
        assertEquals("row 1", 1, Game.num("roomY"));
        assertEquals(1, Game.num("tileMap.cameraY"));
        // After the warp the fade runs back, so fading stays true for a while.
        assertTrue("the screen opens again", Game.is("fading"));
        Game.waitFast("the fade to end", () -> !Game.is("fading"));
    }

    @Test
    public void b_aClosedDoorWithAPairLeadsNowhere() throws Exception {
        // Door 1's arrival dialog 4, and dialog 5 on the way to door 2, which stays shut until
        // the guard falls.
        Game.waitFor("dialog 4", () -> Game.num("state") == 6 && Game.num("dialogId") == 4);
        Game.closeDialog();
        Game.walk(-5, "dialog 5", () -> Game.num("state") == 6 && Game.num("dialogId") == 5);
        Game.closeDialog();
        Game.walk(-5, "door 2", () -> Game.num("player.x") >= Game.num("doors[2].x") - 4);
        assertFalse(Game.is("doors[2].open"));
        assertEquals("door 2's pair", 0, Game.num("doors[2].pairedDoor"));
        int x = Game.num("player.x");

        // Up here changes nothing, so it is pressed once.
        Game.standStillOrStop();
        // Pressed once rather than through pressUntil: nothing changes for pressUntil to wait on.
        Game.press(-1);
        // Half a second gives a fade time to start, had the door warped.
        Thread.sleep(500);
        assertEquals("no fade", 2, Game.num("state"));
        assertFalse(Game.is("fading"));
        assertEquals(1, Game.num("roomY"));
        assertEquals(x, Game.num("player.x"));
        assertFalse(Game.is("doors[2].open"));
    }

    @Test
    public void c_closedCellDoorsFiveAndFourOpenWhenUsedAndBothTickTheDaysSecondTask() throws Exception {
        // Level 2 starts afresh so the cell doors are shut and task 2 is unticked, whatever a_ and
        // b_ left behind.
        Game.startLevel(2);
        assertFalse(Game.is("doors[4].open") || Game.is("doors[5].open"));
        // Walking left stops within 24 px to the right of door 5's x.
        Game.walk(-2, "door 5", () -> Game.num("player.x") <= Game.num("doors[5].x") + 24);
        int x = Game.num("player.x");
        Game.useDoor();
        assertTrue("door 5 opens", Game.is("doors[5].open"));
        assertEquals("door 5 leads nowhere: no warp", x, Game.num("player.x"));
        assertEquals(2, Game.num("state"));
        assertEquals("its light goes out", 0, Game.num("doors[5].indicator.mode"));
        assertFalse(Game.is("doors[4].open"));
        // Task 2 needs both cell doors, so one open door leaves the marks at {0, 0}.
        assertArrayEquals("one cell door does not tick task 2", new int[] {0, 0}, Game.marks());

        Game.walk(-2, "door 4", () -> Game.num("player.x") <= Game.num("doors[4].x") + 24);
        Game.useDoor();
        assertTrue("door 4 opens", Game.is("doors[4].open"));
        assertArrayEquals("both cell doors tick task 2", new int[] {0, 1}, Game.marks());
    }
}
