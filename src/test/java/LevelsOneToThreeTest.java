import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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
        // Dialog 0 opens as the player walks past triggerX[0].
        Game.walk(-5, "dialog 0 past triggerX[0]", () -> Game.num("state") == 6 && Game.num("dialogId") == 0);
        Game.closeDialog();

        Game.place(170);
        Game.walk(-5, "dialog 1 in room 1", () -> Game.num("state") == 6 && Game.num("dialogId") == 1);
        assertEquals(1, Game.num("roomX"));
        Game.toChoice();
        // Choice 3 chains straight on to dialog 2, so the state stays 6 and only dialogId changes.
        Game.pressToChange(51, "dialogId");
        assertEquals("choice 3 chains to dialog 2", 2, Game.num("dialogId"));
        Game.closeDialog();
        // marks() holds one entry per task: task 1 at index 0 is still 0, task 2 at index 1 is
        // ticked (1).
        assertArrayEquals("task 2 ticked, task 1 not yet", new int[] {0, 1}, Game.marks());
        assertEquals(1, Game.num("GameScreen.level"));

        // Back to room 0, where prisoner 0 waits; the weapon (slot 1) trips it for 10 a hit.
        Game.walk(-2, "the scroll back to room 0", () -> Game.num("roomX") == 0);
        // Prisoner 0's fall ticks task 1, the last of level 1.
        fight("prisoner 0", "enemies[0].x", () -> Game.is("enemies[0].dead"));
        Game.waitFor("level 2 to begin with its diary",
                () -> Game.num("GameScreen.level") == 2 && Game.is("stageReady") && Game.num("state") == 7);
        assertEquals(2, Game.num("diary.day"));
        // 199 is the player's y in row 0.
        assertEquals("the player stays in row 0", 199, Game.num("player.y"));
        assertTrue("doors 0 and 1 are open on level 2", Game.is("doors[0].open") && Game.is("doors[1].open"));
        Game.press(-21);
        assertEquals("play goes on after the diary", 2, Game.num("state"));
    }

    @Test
    public void b_levelTwoEndsWithTheCellsCutsceneAfterTheGuardAndDoorsFourAndFive() throws Exception {
        Game.startLevel(2);
        // Level 2 starts at startX[1].
        assertEquals(Game.num("startX[1]"), Game.num("player.x"));

        // Dialog 3 at triggerX[7..8] warps the player through door 0 to door 1 in row 1; there
        // dialog 4 opens, and dialog 5 at triggerX[9..10] sets the guard on the player.
        Game.walk(-5, "dialog 3", () -> Game.num("state") == 6 && Game.num("dialogId") == 3);
        Game.closeDialog();
        // Dialog 4 opens by itself after the warp, with no walking needed.
        Game.waitFast("dialog 4 at door 1 after the warp", () -> Game.num("state") == 6 && Game.num("dialogId") == 4);
        assertEquals(1, Game.num("roomY"));
        assertEquals(Game.num("doors[1].x") + 10, Game.num("player.x"));
        Game.closeDialog();
        Game.walk(-5, "dialog 5", () -> Game.num("state") == 6 && Game.num("dialogId") == 5);
        Game.closeDialog();
        // Phase 12 is the guard attacking the player.
        assertEquals("the guard attacks", 12, Game.num("guard.phase"));

        // The guard (40 health) is left with one weapon hit's worth; its fall opens door 2 and
        // shows the diary.
        Game.set("guard.health", 10);
        // The fall brings up the diary and takes play out of state 2, which also stops the
        // striking.
        fight("the guard", "guard.x", () -> Game.is("guard.defeated") || Game.num("state") != 2);
        Game.waitFor("the diary after the guard falls", () -> Game.num("state") == 7);
        assertEquals("task 1 ticked", 1, Game.marks()[0]);
        Game.press(-21);
        assertTrue("door 2 opens", Game.is("doors[2].open"));

        // Door 2 leads back to door 0 in row 0.
        Game.walk(-5, "door 2", () -> Game.num("player.x") >= Game.num("doors[2].x") - 2);
        Game.useDoor();
        Game.waitFast("the warp to door 0", () -> Game.num("state") == 2 && Game.num("roomY") == 0 && !Game.is("fading"));
        assertEquals(Game.num("doors[0].x") + 10, Game.num("player.x"));

        // Doors 5 and 4 are opened by using them (task 2); then the zone between them
        // (triggerX[5..6]) starts cutscene 1, at whose end level 3 begins.
        Game.walk(-2, "room 3", () -> Game.num("roomX") == 3);
        Game.place(540);
        // Walking left, the door is reached within 24 px to the right of its x.
        Game.walk(-2, "door 5", () -> Game.num("player.x") <= Game.num("doors[5].x") + 24);
        Game.useDoor();
        Game.walk(-2, "door 4", () -> Game.num("player.x") <= Game.num("doors[4].x") + 24);
        Game.useDoor();
        assertEquals("task 2 ticked", 1, Game.marks()[1]);
        // The cutscene takes play out of state 2; its number is checked next.
        Game.walk(-5, "cutscene 1 between doors 4 and 5", () -> Game.num("state") != 2);
        assertEquals(1, Game.num("cutscene"));
        Game.waitFast("level 3 to begin with its diary", () -> Game.num("GameScreen.level") == 3 && Game.num("state") == 7);
        assertEquals(3, Game.num("diary.day"));
        Game.press(-21);
        assertEquals("play goes on after the diary", 2, Game.num("state"));
        assertEquals(Game.num("startX[2]"), Game.num("player.x"));
    }

    @Test
    public void c_levelThreeEndsWhenPrisonerTenFalls() throws Exception {
        Game.startLevel(3);
        Game.walk(-5, "dialog 9", () -> Game.num("state") == 6 && Game.num("dialogId") == 9);
        Game.toChoice();
        Game.pressToChange(49, "state");
        assertEquals("choice 1 sets prisoner 10 on the player", 2, Game.num("state"));

        // Prisoner 10 (30 health) is left with one weapon hit's worth.
        Game.set("enemies[10].health", 10);
        // The level reaching 4 is the sign that prisoner 10 has fallen.
        fight("prisoner 10", "enemies[10].x", () -> Game.num("GameScreen.level") == 4);
        Game.waitFast("level 4 to begin with its diary", () -> Game.num("state") == 7);
        assertEquals(9, Game.num("diary.day"));
        Game.press(-21);
        assertEquals("play goes on after the diary", 2, Game.num("state"));
        assertEquals(Game.num("startX[3]"), Game.num("player.x"));
    }

    // ---- helpers ----

    /**
     * Walks up to the foe (within melee reach, the weapon being slot 1) and strikes until done
     * holds.
     */
    private static void fight(String who, String foeX, Game.Condition done) throws Exception {
        // Gives up after 25 s, naming the foe and the state reached.
        long end = System.currentTimeMillis() + 25000;
        while (!done.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("could not beat " + who + " (state " + Game.num("state") + ")");
            }
            // Outside play (dialog, diary, fade) keys would act on that screen instead, so the
            // loop only waits.
            if (Game.num("state") != 2) {
                Thread.sleep(20);
                continue;
            }
            int dx = Game.num(foeX) - Game.num("player.x");
            // In reach means the foe is at most 16 px to the right or 20 px to the left of the
            // player; farther off, the player walks up until in reach or done holds.
            if (dx > 16) {
                Game.walk(-5, who, () -> Game.num(foeX) - Game.num("player.x") <= 16 || done.holds());
            } else if (dx < -20) {
                Game.walk(-2, who, () -> Game.num(foeX) - Game.num("player.x") >= -20 || done.holds());
            } else {
                // Facing 0 is right and 2 is left.
                int facing = dx >= 0 ? 0 : 2;
                // Turning is done out of the guard stance.
                Game.leaveGuard();
                if (Game.num("player.facing") != facing) {
                    // A tap of the direction turns the player; standOrGuard then stops the step it
                    // begins.
                    Game.press(facing == 0 ? -5 : -2);
                    Game.standOrGuard();
                }
                // Checked again so that a foe already down is not struck once more.
                if (!done.holds()) {
                    Game.press(-20);
                }
            }
        }
    }
}
