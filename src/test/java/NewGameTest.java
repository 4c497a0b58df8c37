/*
 * Starts a new game, then checks that level 1 begins in room 0,0 with the player at the level's
 * start position and the stage ready.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void newGameSetsUpLevelOneInTheFirstRoom() throws Exception {
        Game.newGame();
        assertEquals(1, Game.num("GameScreen.level"));
        assertEquals(0, Game.num("roomX"));
        assertEquals(0, Game.num("roomY"));
        // The position is read through the player's own getX and getY methods rather than fields.
        assertEquals(Game.num("startX[0]"), Game.call("player", "getX"));
        assertEquals(Game.num("startY"), Game.call("player", "getY"));
        assertEquals(true, Game.is("stageReady"));
    }
}
