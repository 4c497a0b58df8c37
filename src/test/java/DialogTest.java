import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 9, story dialogs: opened by their triggers on level 1, walked through and answered with the
 * keys, and what GameScreen does with each return code. The tests run in name order on one game:
 * dialog 0 has to be over before dialog 1's zone can be reached, and choices 1 and 3 of dialog 1
 * both end its loop, so choice 1 needs the level played anew.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DialogTest {

    @BeforeClass
    public static void newGame() throws Exception {
        // There is one game for the whole class, so each test starts where the previous one left
        // off.
        Game.newGame();
    }

    @Test
    public void a_triggerOpensDialogZeroSoftKeysGoOnAndBackAndClosingSetsPrisonerZeroOnThePlayer() throws Exception {
        // Key -5 is held while walking until the dialog opens (state 6).
        Game.holdUntil(-5, "dialog 0 at triggerX[0]", () -> Game.num("state") == 6);
        assertEquals(0, Game.num("dialogId"));
        assertTrue(Game.num("player.x") > Game.num("triggerX[0]"));
        assertEquals(0, Game.num("dialogBox.lineIndex"));

        // Key -22 goes on a line and -21 goes back, as the assertions show.
        Game.pressToChange(-22, "dialogBox.lineIndex");
        assertEquals("still open", 6, Game.num("state"));
        assertEquals(1, Game.num("dialogBox.lineIndex"));
        Game.pressToChange(-21, "dialogBox.lineIndex");
        assertEquals("left soft goes back a line", 0, Game.num("dialogBox.lineIndex"));
        Game.pressToChange(-22, "dialogBox.lineIndex");
        Game.pressToChange(-22, "dialogBox.lineIndex");
        assertEquals("still open", 6, Game.num("state"));
        assertEquals(2, Game.num("dialogBox.lineIndex"));
        // Going on from the last line, 2, closes the dialog instead.
        Game.pressToChange(-22, "state");
        assertEquals("closed, back to play", 2, Game.num("state"));
        assertOnTheAttack("prisoner 0", 0);
        int hp = Game.num("player.hp");
        // A falling hp shows that the attack lands, not only that the prisoner's state is set.
        Game.waitFor("prisoner 0 to hit the player", () -> Game.num("player.hp") < hp);
    }

    @Test
    public void b_dialogOneChoiceTwoCountsHitsAndComesBackThenChoiceThreeChainsToDialogTwoThatGivesTheWeapon() throws Exception {
        enterDialogOne();

        // Keys 49 to 51 are the digit keys 1 to 3, which pick choices 1 to 3.
        Game.pressToChange(50, "state");
        assertEquals("choice 2 (code 8) returns to play", 2, Game.num("state"));
        assertTrue("hits are counted", Game.is("countingHits"));
        assertOnTheAttack("sparring prisoner 3", 3);
        assertOnTheAttack("sparring prisoner 5", 5);
        Game.waitFor("dialog 1 to come back after four hits",
                () -> Game.num("state") == 6 && Game.num("dialogId") == 1);

        Game.toChoice();
        Game.pressToChange(51, "dialogId");
        assertEquals("choice 3 (code 9) chains to dialog 2", 2, Game.num("dialogId"));
        assertEquals(6, Game.num("state"));
        assertEquals(0, Game.num("dialogBox.lineIndex"));
        Game.pressToChange(-22, "dialogBox.lineIndex");
        Game.pressToChange(-22, "dialogBox.lineIndex");
        assertEquals(6, Game.num("state"));
        // Slot 1 is still empty on dialog 2's last line, so the weapon comes from closing the
        // dialog.
        assertFalse(((boolean[]) Game.get("player.slots"))[1]);
        Game.pressToChange(-22, "state");
        assertEquals("dialog 2 closed", 2, Game.num("state"));
        assertTrue("weapon slot 1 is held", ((boolean[]) Game.get("player.slots"))[1]);
        assertEquals("and chosen", 1, Game.num("player.slotIndex"));
        assertEquals("day-1 task 2 is ticked", 1, ((int[]) Game.get("diary.marks"))[1]);
        assertEquals("task 1 is not, so level 1 goes on", 1, Game.num("GameScreen.level"));
    }

    @Test
    public void c_afterTheLevelStartsAnewChoiceOneSetsThePairOnThePlayerWithoutCounting() throws Exception {
        // Killing the player starts level 1 anew; shownEvents[1] turning false means dialog 1 can
        // open again.
        Game.set("player.hp", 0);
        Game.waitFor("level 1 to start again", () -> Game.num("state") == 2 && Game.num("player.hp") > 0
                && !((boolean[]) Game.get("shownEvents"))[1]);
        Game.holdUntil(-5, "dialog 0 again", () -> Game.num("state") == 6);
        Game.closeDialog();
        assertEquals("dialog 0 read through again", 2, Game.num("state"));
        enterDialogOne();

        Game.pressToChange(49, "state");
        assertEquals("choice 1 (code 7) returns to play", 2, Game.num("state"));
        assertFalse("no hits are counted, so the dialog stays away", Game.is("countingHits"));
        assertOnTheAttack("sparring prisoner 3", 3);
        assertOnTheAttack("sparring prisoner 5", 5);
        assertFalse(((boolean[]) Game.get("player.slots"))[1]);
    }

    /** Walks from the first room into dialog 1's zone (it opens at once: waitTicks > 30) and reads its first line. */
    private static void enterDialogOne() throws Exception {
        // A key pressed while the player is busy (not 0, standing) is used up, so walks start standing.
        Game.waitFor("the player to stand", () -> Game.num("player.action") == 0);
        // x 170 lies inside the first 176-px room, so the walk starts from there.
        Game.set("player.x", 170);
        Game.holdUntil(-5, "dialog 1 between triggerX[1] and triggerX[2]", () -> Game.num("state") == 6);
        assertEquals(1, Game.num("dialogId"));
        assertTrue(Game.num("player.x") > Game.num("triggerX[1]") && Game.num("player.x") < Game.num("triggerX[2]"));
        // Key 1 is pressed before the choice line to show that it is ignored there.
        Game.press(49);
        assertEquals("keys 1-3 do nothing before the choice line", 6, Game.num("state"));
        assertEquals(0, Game.num("dialogBox.lineIndex"));
        Game.pressToChange(-22, "dialogBox.lineIndex");
        assertEquals("on the choice line", 1, Game.num("dialogBox.lineIndex"));
        assertEquals('5', Game.get("dialogBox.mode"));
        // Reached going on, the choice line is shown as selectItem and prevLine show it: all but its lead char.
        String stored = (String) ((Vector<?>) Game.get("dialogBox.items[1]")).elementAt(1 * 3 + 3);
        assertEquals(Game.call("Menu", "wrapText", stored.substring(1)), Game.get("dialogBox.lines"));
    }

    /** State 12 walks at the player and 13 strikes; the prisoner goes from one to the other. */
    private static void assertOnTheAttack(String who, int enemy) throws Exception {
        int state = Game.num("enemies[" + enemy + "].state");
        assertTrue(who + " attacks (state " + state + ")", state == 12 || state == 13);
    }
}
