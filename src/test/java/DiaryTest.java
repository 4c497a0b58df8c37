/*
 * Drives one running game through the Game helper: keys go in by code and game fields are read or
 * set by path, so every check reads the game's own state. Test a leaves the game as it found it,
 * with the diary closed, day 1 loaded and no task ticked, so test b can tick day 1's two tasks and
 * reach level 2.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 10, the diary: the left soft key opens the day's tasks in play, up/down scroll, left soft
 * closes; and ticking both day-1 tasks ends level 1. The tests run in name order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DiaryTest {

    @BeforeClass
    public static void newGame() throws Exception {
        Game.newGame();
    }

    @Test
    public void a_leftSoftOpensTheDaysTasksUpDownScrollAndLeftSoftCloses() throws Exception {
        // pressToChange presses the left soft key again if a press is lost, until state changes.
        Game.pressToChange(-21, "state");
        Game.waitFor("the diary to be drawn (state 8, then 7)", () -> Game.num("state") == 7);
        assertEquals(1, Game.num("diary.day"));
        assertEquals("day 1 has two tasks", 2, Game.num("diary.paragraphCount"));
        Vector<?> rows = (Vector<?>) Game.get("diary.lines");
        int tasks = 0;
        for (Object row : rows) {
            // Only rows starting with "#" count, so the count of two shows each task starts
            // exactly one row.
            tasks += row.toString().startsWith("#") ? 1 : 0;
        }
        assertEquals("each task begins a row", 2, tasks);
        assertArrayEquals("no task ticked yet", new int[] {0, 0}, (int[]) Game.get("diary.marks"));
        int page = Game.num("diary.rowsPerPage");
        // With all rows on one page the largest scroll offset is 0, so the down press below must
        // leave it at 0.
        assertTrue("day 1 fits one page", rows.size() <= page);

        Game.press(-6);
        assertEquals("nothing below the page: no scroll", 0, Game.num("diary.scrollOffset"));
        assertEquals("redrawn", 7, Game.num("state"));

        // Day 9 (level 4's four tasks, loaded as GameScreen loads it) is longer than a page.
        Game.call("diary", "loadDay", 9);
        try {
            assertEquals(9, Game.num("diary.day"));
            assertEquals("day 9 has four tasks", 4, Game.num("diary.paragraphCount"));
            // The largest offset is the row count minus the page size. For example, 14 rows with
            // 10 per page give last 4: four down presses step the offset through 1 to 4, and a
            // fifth leaves it at 4.
            int last = ((Vector<?>) Game.get("diary.lines")).size() - page;
            assertTrue("day 9 is longer than a page", last > 0);
            for (int offset = 1; offset <= last; offset++) {
                Game.press(-6);
                assertEquals("down scrolls one row", offset, Game.num("diary.scrollOffset"));
                assertEquals("redrawn", 7, Game.num("state"));
            }
            Game.press(-6);
            assertEquals("but not past the last row", last, Game.num("diary.scrollOffset"));
            for (int offset = last - 1; offset >= 0; offset--) {
                Game.press(-1);
                assertEquals("up scrolls back", offset, Game.num("diary.scrollOffset"));
            }
            Game.press(-1);
            assertEquals("but not above the top", 0, Game.num("diary.scrollOffset"));
            // Down here moves the offset off 0, so the check after closing shows that closing
            // resets it.
            Game.press(-6);
            Game.press(-21);
            assertEquals("left soft closes", 2, Game.num("state"));
            assertEquals("and the next opening starts at the top", 0, Game.num("diary.scrollOffset"));
        } finally {
            // If an assertion failed while the diary was open, this closes it and reloads day 1,
            // so test b does not begin in state 7 or on day 9.
            if (Game.num("state") == 7) {
                Game.press(-21);
            }
            Game.call("diary", "loadDay", 1);
        }
        assertEquals("day 1 is back for level 1", 1, Game.num("diary.day"));
        assertArrayEquals(new int[] {0, 0}, (int[]) Game.get("diary.marks"));
    }

    @Test
    public void b_tickingBothDayOneTasksEndsLevelOne() throws Exception {
        // Task 1: beat prisoner 0, who attacks when dialog 0 closes.
        Game.holdUntil(-5, "dialog 0", () -> Game.num("state") == 6 && Game.num("dialogId") == 0);
        Game.closeDialog();
        assertEquals(2, Game.num("state"));
        // Health 1 lets one landed strike beat the prisoner; the loop below gives up after 10 s.
        Game.set("enemies[0].health", 1);
        long end = System.currentTimeMillis() + 10000;
        while (((int[]) Game.get("diary.marks"))[0] == 0 && System.currentTimeMillis() < end) {
            Game.press(-20);
        }
        assertArrayEquals("prisoner 0 beaten: task 1 ticked", new int[] {1, 0}, (int[]) Game.get("diary.marks"));
        assertEquals("one task of two does not end the level", 1, Game.num("GameScreen.level"));
        assertEquals(2, Game.num("state"));

        // Task 2: the weapon, from dialog 2 after choice 3 of dialog 1. A key pressed while the
        // last punch plays is used up, so the walk waits for the player to stand.
        Game.waitFor("the player to stand", () -> Game.num("player.action") == 0);
        // The walk to dialog 1 starts at x 170 rather than from wherever the fight ended.
        Game.set("player.x", 170);
        Game.holdUntil(-5, "dialog 1", () -> Game.num("state") == 6 && Game.num("dialogId") == 1);
        Game.toChoice();
        // Key 51 answers choice 3, which chains into dialog 2.
        Game.pressToChange(51, "dialogId");
        assertEquals(2, Game.num("dialogId"));
        Game.closeDialog();
        Game.waitFor("level 2", () -> Game.num("GameScreen.level") == 2);
        // The level number changes before the stage is built, so this also waits for stageReady
        // and the new day's diary.
        Game.waitFor("level 2 to be set up, its diary shown", () -> Game.is("stageReady") && Game.num("state") == 7);
        assertEquals(2, Game.num("diary.day"));
    }
}
