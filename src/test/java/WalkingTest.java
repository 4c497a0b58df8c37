import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 4, walking, on level 1: left and right walk 4 px a step, a wall (tile kind 7) stops the
 * player, and at a room's edge the screen scrolls to the next room (no vertical scroll).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WalkingTest {

    @BeforeClass
    public static void newGame() throws Exception {
        Game.newGame();
    }

    @Test
    public void a_theWallAtTheWorldsLeftEndStopsThePlayerAndLetsHimWalkBack() throws Exception {
        assertEquals(40, Game.num("player.x"));
        // Held on for half a second against the wall (tile column 0, x 0..15), he stays put.
        long[] reached = {0};
        // The timer starts on first reaching x < 16, and the hold ends 500 ms later.
        Game.holdUntil(-2, "the wall and half a second against it", () -> {
            if (Game.num("player.x") >= 16) {
                return false;
            }
            if (reached[0] == 0) {
                reached[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - reached[0] > 500;
        });
        int atWall = Game.num("player.x");
        // The wall tile ends at x 15; one 4 px step past it puts the player at 12.
        assertEquals("stopped one step past the wall tile's edge", 12, atWall);
        assertEquals(0, Game.num("roomX"));

        Game.standStillOrStop();
        Game.holdUntil(-5, "a step back", () -> Game.num("player.x") >= atWall + 8);
        // Steps are 4 px from 12, so x stays a multiple of 4.
        assertEquals(0, Game.num("player.x") % 4);
    }

    @Test
    public void b_atTheRoomsEdgeTheScreenScrollsToTheNextRoomAndBack() throws Exception {
        Game.standStillOrStop();
        // 160 is past triggerX[0], so dialog 0 opens at once.
        Game.set("player.x", 160);
        // x > triggerX[0] opens dialog 0 at once; read it through.
        Game.waitFor("dialog 0", () -> Game.num("state") == 6);
        Game.closeDialog();

        Game.walk(-5, "the scroll into room 1", () -> Game.num("roomX") == 1);
        // Scrolling happens on crossing x 176; the walk ends 7 px past it.
        assertEquals("7 px into room 1", 176 + 7, Game.num("player.x"));
        assertEquals(1, Game.num("tileMap.cameraX"));
        assertEquals("no vertical scroll", 0, Game.num("roomY"));
        assertEquals(0, Game.num("tileMap.cameraY"));
        assertEquals(199, Game.num("player.y"));

        Game.walk(-2, "the scroll back into room 0", () -> Game.num("roomX") == 0);
        // 176 minus 12 is 164, in room 0.
        assertEquals("12 px left of room 1", 176 - 12, Game.num("player.x"));
        assertEquals(0, Game.num("tileMap.cameraX"));
    }
}
