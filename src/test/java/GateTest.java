import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Gate's blow as GameScreen deals it (the check every tick of play: visible, phase 3, elapsed 5
 * costs the player 120), with the gate GameScreen builds at its place from /evn, in level 1.
 */
public class GateTest {

    /**
     * Every test here plays the one game this starts, so each test sets the player up again before
     * it acts.
     */
    @BeforeClass
    public static void newGame() throws Exception {
        Game.newGame();
    }

    @Test
    public void theBlowCostsThePlayer120Once() throws Exception {
        Game.standBesideTheGate(300);
        Game.set("gate.phase", 1);
        Game.waitFor("the blow", () -> Game.num("player.hp") != 300);
        // 300 less the single blow of 120.
        assertEquals(180, Game.num("player.hp"));
        Game.waitFor("the gate back at rest", () -> Game.num("gate.phase") == 0);
        // Still 180 once the swing is over: the blow is checked every tick but must land only once
        // per swing.
        assertEquals(180, Game.num("player.hp"));
    }

    @Test
    public void aDeadPlayerIsNotStruck() throws Exception {
        Game.standBesideTheGate(300);
        // Player2.handleKey sets dead at 0 health.
        Game.set("player.dead", true);
        try {
            Game.set("gate.phase", 1);
            // Phases 1, 2 and 3 up to the blow take 17 ticks of 45 ms.
            Thread.sleep(1500);
            assertEquals(0, Game.num("gate.phase"));
            assertEquals(300, Game.num("player.hp"));
        } finally {
            // Reset even when an assertion fails, so the next test does not start with a dead
            // player.
            Game.set("player.dead", false);
        }
    }
}
