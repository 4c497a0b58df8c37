import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 11, levels 1 to 3: each level is played to its end along its way through the world (see the
 * README) and the next level is seen to begin, with play back after its diary.
 * Level 1 starts from a new game; levels 2 and 3 are started directly through the game's restart
 * path (state 3 runs setStage(false) for GameScreen.level), so no test replays an earlier level.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelsOneToThreeTest {

    @BeforeClass
    public static void newGame() throws Exception {
        Game.newGame();
    }

    /**
     * Dialog 2 first (task 2, the weapon), then prisoner 0 (task 1): the level ends through the
     * prisoner-0 check, not through dialog 2's close, which DiaryTest takes.
     */
    @Test
    public void a_levelOneEndsWhenPrisonerZeroFallsAfterTheWeaponIsTaken() throws Exception {
        walk(-5, "dialog 0 past triggerX[0]", () -> Game.num("state") == 6 && Game.num("dialogId") == 0);
        closeDialog();

        place(170);
        walk(-5, "dialog 1 in room 1", () -> Game.num("state") == 6 && Game.num("dialogId") == 1);
        assertEquals(1, Game.num("roomX"));
        toChoice();
        Game.press(51);
        assertEquals("choice 3 chains to dialog 2", 2, Game.num("dialogId"));
        closeDialog();
        assertArrayEquals("task 2 ticked, task 1 not yet", new int[] {0, 1}, marks());
        assertEquals(1, Game.num("GameScreen.level"));

        // Back to room 0, where prisoner 0 waits; the weapon (slot 1) trips it for 10 a hit.
        walk(-2, "the scroll back to room 0", () -> Game.num("roomX") == 0);
        fight("prisoner 0", "enemies[0].x", () -> Game.is("enemies[0].dead"));
        Game.waitFor("level 2 to begin with its diary",
                () -> Game.num("GameScreen.level") == 2 && Game.is("stageReady") && Game.num("state") == 7);
        assertEquals(2, Game.num("diary.day"));
        assertEquals("the player stays in row 0", 199, Game.num("player.y"));
        assertTrue("doors 0 and 1 are open on level 2", Game.is("doors[0].open") && Game.is("doors[1].open"));
        Game.press(-21);
        assertEquals("play goes on after the diary", 2, Game.num("state"));
    }

    @Test
    public void b_levelTwoEndsWithTheCellsCutsceneAfterTheGuardAndDoorsFourAndFive() throws Exception {
        startLevel(2);
        assertEquals(Game.num("startX[1]"), Game.num("player.x"));

        // Dialog 3 at triggerX[7..8] warps the player through door 0 to door 1 in row 1; there
        // dialog 4 opens, and dialog 5 at triggerX[9..10] sets the guard on the player.
        walk(-5, "dialog 3", () -> Game.num("state") == 6 && Game.num("dialogId") == 3);
        closeDialog();
        waitFast("dialog 4 at door 1 after the warp", () -> Game.num("state") == 6 && Game.num("dialogId") == 4);
        assertEquals(1, Game.num("roomY"));
        assertEquals(Game.num("doors[1].x") + 10, Game.num("player.x"));
        closeDialog();
        walk(-5, "dialog 5", () -> Game.num("state") == 6 && Game.num("dialogId") == 5);
        closeDialog();
        assertEquals("the guard attacks", 12, Game.num("guard.phase"));

        // The guard (40 health) is left with one weapon hit's worth; its fall opens door 2 and
        // shows the diary.
        Game.set("guard.posX", 10);
        fight("the guard", "guard.x", () -> Game.is("guard.defeated") || Game.num("state") != 2);
        Game.waitFor("the diary after the guard falls", () -> Game.num("state") == 7);
        assertEquals("task 1 ticked", 1, marks()[0]);
        Game.press(-21);
        assertTrue("door 2 opens", Game.is("doors[2].open"));

        // Door 2 leads back to door 0 in row 0.
        walk(-5, "door 2", () -> Game.num("player.x") >= Game.num("doors[2].x") - 2);
        useDoor();
        waitFast("the warp to door 0", () -> Game.num("state") == 2 && Game.num("roomY") == 0 && !Game.is("fading"));
        assertEquals(Game.num("doors[0].x") + 10, Game.num("player.x"));

        // Doors 5 and 4 are opened by using them (task 2); then the zone between them
        // (triggerX[5..6]) starts cutscene 1, at whose end level 3 begins.
        walk(-2, "room 3", () -> Game.num("roomX") == 3);
        place(540);
        walk(-2, "door 5", () -> Game.num("player.x") <= Game.num("doors[5].x") + 24);
        useDoor();
        walk(-2, "door 4", () -> Game.num("player.x") <= Game.num("doors[4].x") + 24);
        useDoor();
        assertEquals("task 2 ticked", 1, marks()[1]);
        walk(-5, "cutscene 1 between doors 4 and 5", () -> Game.num("state") != 2);
        assertEquals(1, Game.num("cutscene"));
        waitFast("level 3 to begin with its diary", () -> Game.num("GameScreen.level") == 3 && Game.num("state") == 7);
        assertEquals(3, Game.num("diary.day"));
        Game.press(-21);
        assertEquals("play goes on after the diary", 2, Game.num("state"));
        assertEquals(Game.num("startX[2]"), Game.num("player.x"));
    }

    @Test
    public void c_levelThreeEndsWhenPrisonerTenFalls() throws Exception {
        startLevel(3);
        walk(-5, "dialog 9", () -> Game.num("state") == 6 && Game.num("dialogId") == 9);
        toChoice();
        Game.press(49);
        assertEquals("choice 1 sets prisoner 10 on the player", 2, Game.num("state"));

        // Prisoner 10 (30 health) is left with one weapon hit's worth.
        Game.set("enemies[10].health", 10);
        fight("prisoner 10", "enemies[10].x", () -> Game.num("GameScreen.level") == 4);
        waitFast("level 4 to begin with its diary", () -> Game.num("state") == 7);
        assertEquals(9, Game.num("diary.day"));
        Game.press(-21);
        assertEquals("play goes on after the diary", 2, Game.num("state"));
        assertEquals(Game.num("startX[3]"), Game.num("player.x"));
    }

    // ---- helpers ----

    private static int[] marks() throws Exception {
        return (int[]) Game.get("diary.marks");
    }

    /**
     * Starts level n as the death and continue paths do: state 3 runs setStage(false) for
     * GameScreen.level until the level is ready. The level is set while the diary is open (state
     * 7, in which update() does nothing), so no frame of play runs with a half-changed level.
     */
    private static void startLevel(int n) throws Exception {
        if (Game.num("state") == 6) {
            closeDialog();
        }
        // Keys are not taken in play while a fade runs (handleInput returns early).
        Game.waitFor("play or the diary", () -> Game.num("state") == 2 && !Game.is("fading") || Game.num("state") == 7);
        if (Game.num("state") == 2) {
            Game.press(-21);
            Game.waitFor("the diary", () -> Game.num("state") == 7);
        }
        Game.set("GameScreen.level", n);
        Game.set("stageReady", false);
        Game.set("renderEnabled", true);
        Game.set("state", 3);
        Game.waitFor("level " + n + " to be set up", () -> Game.num("state") == 2 && Game.is("stageReady"));
        assertEquals(n, Game.num("GameScreen.level"));
    }

    /**
     * Waits through a stretch that takes no input (a fade, a cutscene) with the game loop's frame
     * delay cut from 45 ms to 5 ms: the same frames run, only the sleeps between them are shorter.
     */
    private static void waitFast(String what, Game.Condition condition) throws Exception {
        Object delay = Game.get("frameDelay");
        Game.set("frameDelay", 5);
        try {
            Game.waitFor(what, condition);
        } finally {
            Game.set("frameDelay", delay);
        }
    }

    /** Right soft until the dialog closes (it may chain into another). */
    private static void closeDialog() throws Exception {
        int id = Game.num("dialogId");
        for (int i = 0; i < 12 && Game.num("state") == 6 && Game.num("dialogId") == id; i++) {
            Game.press(-22);
        }
        assertFalse("dialog " + id + " closes", Game.num("state") == 6 && Game.num("dialogId") == id);
    }

    /** Right soft until the dialog's choice line (mode 5). */
    private static void toChoice() throws Exception {
        for (int i = 0; i < 12 && !Game.get("eventManager.mode").equals('5'); i++) {
            Game.press(-22);
        }
        assertEquals('5', Game.get("eventManager.mode"));
        assertEquals(6, Game.num("state"));
    }

    /** Waits for the player to stand (action 0) or hold the guard stance (12), or for play to stop. */
    private static void standStill() throws Exception {
        Game.waitFor("the player to stand", () -> Game.num("player.state3") == 0 || Game.num("player.state3") == 12
                || Game.num("state") != 2);
    }

    /** Up leaves the guard stance (action 12) that a weapon strike from the stance returns to. */
    private static void leaveGuard() throws Exception {
        standStill();
        if (Game.num("state") == 2 && Game.num("player.state3") == 12) {
            Game.press(-1);
            Game.waitFor("the player to leave the guard stance", () -> Game.num("player.state3") == 0);
        }
    }

    /** Puts the player at x in the room he is in, a shortcut over a walk to the next event. */
    private static void place(int x) throws Exception {
        leaveGuard();
        assertEquals("the place is in the player's room", Game.num("roomX"), x / 176);
        Game.set("player.x", x);
    }

    /** Up at a door: it is taken only from a standing player (action 0). */
    private static void useDoor() throws Exception {
        leaveGuard();
        Game.press(-1);
    }

    /**
     * Holds a direction key until the condition holds. A key pressed while the player is busy
     * (striking, hurt) is used up, so the key is pressed anew each time the player stands again.
     */
    private static void walk(int key, String what, Game.Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out walking to " + what + " (state " + Game.num("state") + ", x "
                        + Game.num("player.x") + ")");
            }
            if (Game.num("state") != 2 || Game.is("fading")) {
                Thread.sleep(20);
                continue;
            }
            leaveGuard();
            Game.holdUntil(key, what, () -> condition.holds() || Game.num("state") != 2
                    || Game.num("player.state3") != 0 && Game.num("player.state3") != 1);
        }
    }

    /**
     * Walks up to the foe (within melee reach, the weapon being slot 1) and strikes until done
     * holds.
     */
    private static void fight(String who, String foeX, Game.Condition done) throws Exception {
        long end = System.currentTimeMillis() + 25000;
        while (!done.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("could not beat " + who + " (state " + Game.num("state") + ")");
            }
            if (Game.num("state") != 2) {
                Thread.sleep(20);
                continue;
            }
            int dx = Game.num(foeX) - Game.num("player.x");
            if (dx > 16) {
                walk(-5, who, () -> Game.num(foeX) - Game.num("player.x") <= 16 || done.holds());
            } else if (dx < -20) {
                walk(-2, who, () -> Game.num(foeX) - Game.num("player.x") >= -20 || done.holds());
            } else {
                int facing = dx >= 0 ? 0 : 2;
                leaveGuard();
                if (Game.num("player.state") != facing) {
                    Game.press(facing == 0 ? -5 : -2);
                    standStill();
                }
                if (!done.holds()) {
                    Game.press(-20);
                }
            }
        }
    }
}
