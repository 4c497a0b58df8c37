import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 7, pick-ups, and job 8, death, on level 1. Medkit 1 (a small one, 20 px left of the start)
 * heals a hurt player and is gone; at 0 health the player falls, and 4 s later the level starts
 * again; a fall from a blow shows its effect from the start, however many falls came before.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PickupAndDeathTest {

    @BeforeClass
    public static void newGame() throws Exception {
        Game.newGame();
    }

    @Test
    public void a_aMedkitHealsAHurtPlayerAndIsGone() throws Exception {
        // Tests share one game and run in name order, so b_ and c_ start from the state a_ leaves.
        assertFalse(Game.is("medkits[1].disabled"));
        assertTrue("drawn before", Game.drawnPixels("medkits[1]") > 0);
        assertEquals(100, Game.num("player.maxHp"));
        Game.set("player.hp", 50);
        // Holding left ends at the wall (x < 16), so a missed medkit fails the next check instead
        // of hanging.
        Game.holdUntil(-2, "medkit 1", () -> Game.num("player.hp") > 50 || Game.num("player.x") < 16);
        // 50 plus the small medkit's 20 gives 70.
        assertEquals("a small medkit heals 20", 70, Game.num("player.hp"));
        assertTrue("and is gone", Game.is("medkits[1].disabled"));
        assertEquals("no longer drawn", 0, Game.drawnPixels("medkits[1]"));

        // Walked over again, hurt again: it heals no more.
        Game.set("player.hp", 50);
        // Walks right to x 40, then back left across the medkit's spot; hp staying 50 shows it is
        // spent.
        Game.standStill();
        Game.holdUntil(-5, "back to the start", () -> Game.num("player.x") >= 40);
        Game.standStill();
        Game.holdUntil(-2, "the wall, over the medkit's place", () -> Game.num("player.x") < 16);
        assertEquals(50, Game.num("player.hp"));
    }

    @Test
    public void b_atZeroHealthThePlayerFallsAndFourSecondsLaterTheLevelStartsAgain() throws Exception {
        // Prisoner 0, set on the player by dialog 0, kicks for 5: the player is left with that.
        Game.standStill();
        // With no energy the kick comes wholly from health, so 5 hp minus 5 leaves 0.
        Game.set("player.energy", 0);
        Game.set("player.hp", 5);
        Game.holdUntil(-5, "dialog 0", () -> Game.num("state") == 6);
        // Presses -22 at most 12 times to read dialog 0 through, so a stuck dialog cannot loop
        // forever.
        for (int i = 0; i < 12 && Game.num("state") == 6; i++) {
            Game.press(-22);
        }
        Game.waitFor("the fall (action 14)", () -> Game.num("player.hp") <= 0);
        Game.waitFor("the player to fall", () -> Game.num("player.action") == 14 || Game.num("player.action") == 15);
        assertTrue(Game.is("player.dead"));
        Game.waitFor("the fall to end (action -1)", () -> Game.num("player.action") == -1);
        // The 4 s are timed from the fall's end (action -1); the 3900 to 6000 ms window allows for
        // polling delay.
        long fallen = System.currentTimeMillis();
        assertEquals("still lying in play", 2, Game.num("state"));

        Game.waitFor("the level to start again (state 3)", () -> Game.num("state") != 2);
        long waited = System.currentTimeMillis() - fallen;
        assertTrue("after 4 s (" + waited + " ms)", waited >= 3900 && waited < 6000);
        Game.waitFor("play to go on", () -> Game.num("state") == 2 && Game.is("stageReady"));
        assertEquals(1, Game.num("GameScreen.level"));
        assertEquals(Game.num("startX[0]"), Game.num("player.x"));
        assertEquals(0, Game.num("roomX"));
        assertEquals(100, Game.num("player.hp"));
        assertEquals(0, Game.num("player.action"));
        assertFalse(Game.is("player.dead"));
        assertEquals("prisoner 0 is back", 30, Game.num("enemies[0].health"));
        assertFalse("medkit 1 is back", Game.is("medkits[1].disabled"));
    }

    @Test
    public void c_aBlowThatFellsThePlayerAfterAFallShowsTheFallsEffectFromItsFirstSequence() throws Exception {
        // b_'s fall ran the effect's animation on to its second sequence; the gate's blow (120,
        // one that hurts) fells the player and places the effect anew. Slower frames keep its
        // first sequence (6 frames) long enough to be seen.
        Game.standBesideTheGate(100);
        Object delay = Game.get("frameDelay");
        // The first sequence has 6 frames, so 150 ms each keeps it up for about 0.9 s, long enough
        // to read.
        Game.set("frameDelay", 150);
        try {
            Game.set("gate.phase", 1);
            Game.waitFor("the fall's end (action 15)", () -> Game.num("player.action") == 15);
            assertTrue("the effect is placed", Game.is("player.deathFx.active"));
            // animId 0 is the first sequence, not the second that b_'s fall left it on.
            assertEquals("from its first sequence", 0, Game.num("player.deathFx.animId"));
        } finally {
            // Put back even on failure so the shared game keeps its normal frame speed.
            Game.set("frameDelay", delay);
        }
    }
}
