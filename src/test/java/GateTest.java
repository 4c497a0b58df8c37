import static org.junit.Assert.assertEquals;

import java.lang.reflect.Array;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Gate's blow as GameScreen deals it (the check every tick of play: open, phase 3, frame 5 costs
 * the player 120), with the gate GameScreen builds at its place from /evn, in level 1.
 */
public class GateTest {

    @BeforeClass
    public static void newGame() throws Exception {
        Game.newGame();
    }

    @Test
    public void theBlowCostsThePlayer120Once() throws Exception {
        standBesideTheGate(300);
        Game.set("gate.phase", 1);
        Game.waitFor("the blow", () -> Game.num("player.hp") != 300);
        assertEquals(180, Game.num("player.hp"));
        Game.waitFor("the gate back at rest", () -> Game.num("gate.phase") == 0);
        assertEquals(180, Game.num("player.hp"));
    }

    @Test
    public void aHiddenPlayerIsNotStruck() throws Exception {
        standBesideTheGate(300);
        // hidden is how the game marks the player dead (Player2.handleKey at 0 health).
        Game.set("player.hidden", true);
        try {
            Game.set("gate.phase", 1);
            // Phases 1, 2 and 3 up to the blow take 17 ticks of 45 ms.
            Thread.sleep(1500);
            assertEquals(0, Game.num("gate.phase"));
            assertEquals(300, Game.num("player.hp"));
        } finally {
            Game.set("player.hidden", false);
        }
    }

    /**
     * Puts the player, standing, on the gate's left within its reach, in the gate's room, with
     * level 1's first dialog marked seen so it does not open there; no energy takes a share.
     */
    private static void standBesideTheGate(int hp) throws Exception {
        Game.waitFor("the gate at rest", () -> Game.num("gate.phase") == 0);
        int gateX = Game.num("gatePos[0]");
        int gateY = Game.num("gatePos[1]");
        Array.setBoolean(Game.get("shownEvents"), 0, true);
        Game.call("player", "setPosition", gateX - 11, gateY + 48);
        Game.set("roomX", gateX / 176);
        Game.set("roomY", gateY / 224);
        Game.call("tileMap", "setCamera", gateX / 176, gateY / 224);
        Game.set("player.energy", 0);
        Game.set("player.hp", hp);
        Game.waitFor("the gate in view", () -> Game.is("gate.open"));
        Thread.sleep(300);
        assertEquals(2, Game.num("state"));
        assertEquals(hp, Game.num("player.hp"));
    }
}
