/*
 * Starts the game and follows it through the splash screens, the sound question (menu state 9) and
 * loading to the main menu (menu state 0).
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashesThenSoundQuestionThenLoadingThenMenu() throws Exception {
        Game.start();
        Game.waitFor("the second splash", () -> Game.is("splashShown"));
        Game.waitFor("the sound question", () -> Game.num("state") == 1 && Game.num("menu.state") == 9);
        // Answering with -22 declines sound, so it stays off.
        Game.press(-22);
        assertFalse(Game.is("VibrationController.soundEnabled"));
        Game.waitFor("the main menu after loading", () -> Game.num("state") == 1 && Game.num("menu.state") == 0);
    }
}
