import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Leaving play for the menu and coming back (jobs 12 and 19), and the settings entry that makes
 * "continue" set the level up anew (job 13, cursor 2), all in a game of level 1 once started.
 */
public class PauseTest {

    @BeforeClass
    public static void newGame() throws Exception {
        Game.newGame();
    }

    @Test
    public void rightSoftPausesAndContinueResumesWhereThePlayerWas() throws Exception {
        playAwayFromTheStart();
        int x = Game.num("player.x");
        int y = Game.num("player.y");
        // Pressed until the state changes, that is until the pause takes effect.
        Game.pressToChange(-22, "state");
        Game.waitFor("the pause menu", () -> Game.num("state") == 1 && Game.num("menu.state") == 0);
        pickContinue();
        Game.waitFor("play again", () -> Game.num("state") == 2);
        assertEquals(x, Game.num("player.x"));
        assertEquals(y, Game.num("player.y"));
        assertEquals(0, Game.num("roomX"));
        assertEquals(1, Game.num("GameScreen.level"));
    }

    @Test
    public void hiddenByTheHostDuringPlayItComesBackPausedInTheMenu() throws Exception {
        playAwayFromTheStart();
        int x = Game.num("player.x");
        Display display = (Display) Game.get("GM.display");
        // An interruption as a phone makes one: another screen over the game, then a pause; the
        // host's event thread calls the canvas's hideNotify.
        display.setCurrent(new Form("call"));
        // pauseApp and startApp stand in for the host's lifecycle calls on the MIDlet.
        MIDletBridge.getMIDletAccess().pauseApp();
        try {
            Game.waitFor("the game to pause into the menu", () -> Game.num("state") == 1 && Game.num("menu.state") == 0);
        } finally {
            // Restarted even when the wait fails, so the later tests find the game's screen shown.
            MIDletBridge.getMIDletAccess().startApp();
            Game.waitFor("the game's screen back", () -> display.getCurrent() == Game.screen);
        }
        // Once shown again the game must stay paused in the menu rather than resume play by
        // itself.
        Thread.sleep(500);
        assertEquals(1, Game.num("state"));
        assertEquals(0, Game.num("menu.state"));
        assertEquals(x, Game.num("player.x"));
    }

    @Test
    public void settingsRestartEntryMakesContinueSetTheLevelUpAnew() throws Exception {
        playAwayFromTheStart();
        Game.pressToChange(-22, "state");
        Game.waitFor("the pause menu", () -> Game.num("state") == 1 && Game.num("menu.state") == 0);
        while (Game.pick() != 2) {
            Game.press(-5);
        }
        Game.press(-20);
        // Two down presses bring the cursor from 0 to 2, the restart entry.
        Game.press(-6);
        Game.press(-6);
        assertEquals(2, Game.num("menu.cursor"));
        Game.press(-20);
        Game.waitFor("the main list", () -> Game.num("state") == 1 && Game.num("menu.state") == 0);
        // The restart entry clears gameStarted, so "continue" sets the level up anew.
        assertFalse(Game.is("gameStarted"));
        pickContinue();
        Game.waitFor("the level set up anew", () -> Game.num("state") == 2);
        // Back at level 1's start, not where the player stood.
        assertEquals(Game.num("startX[0]"), Game.num("player.x"));
        assertEquals(Game.num("startY"), Game.num("player.y"));
        assertTrue(Game.is("gameStarted"));
    }

    /** Back in play (continuing from the menu if needed), a few steps right of the level's start. */
    private static void playAwayFromTheStart() throws Exception {
        if (Game.num("state") != 2) {
            if (Game.num("menu.state") != 0) {
                Game.press(-22);
            }
            pickContinue();
            Game.waitFor("play", () -> Game.num("state") == 2);
        }
        // Short of x 72, where level 1's first dialog starts.
        if (Game.num("player.x") < 50) {
            Game.holdUntil(-5, "a few steps right", () -> Game.num("player.x") >= 50);
        }
        // Held in an array so the lambda can keep the last x between its calls.
        int[] last = {-1};
        // Standing means x is the same in two samples taken 100 ms apart.
        Game.waitFor("the player to stand", () -> {
            int x = Game.num("player.x");
            boolean still = x == last[0];
            last[0] = x;
            Thread.sleep(100);
            return still;
        });
        assertEquals(2, Game.num("state"));
        // Away from the start, so that a return to startX[0] can be told from staying put.
        assertNotEquals(Game.num("startX[0]"), Game.num("player.x"));
    }

    /** In the main list: left until "continue" (item 8) is selected, then fire. */
    private static void pickContinue() throws Exception {
        // At most 9 presses; "continue" (item 8) is shown only once a game has started.
        for (int i = 0; i < 9 && Game.pick() != 8; i++) {
            Game.press(-2);
        }
        assertEquals(8, Game.pick());
        Game.press(-20);
    }
}
