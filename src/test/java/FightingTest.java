import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 6, fighting, on level 1 against prisoner 0 (set on the player when dialog 0 closes): the
 * player's strike costs the prisoner health, and the player's guard (down) blocks the prisoner's
 * kicks. A kick the prisoner winds up "flipped" (a random one in four, only against a guarding
 * player) goes through the guard by design, so only the plain kicks are counted. Key 1 switches
 * to the next weapon slot held.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightingTest {

    @BeforeClass
    public static void prisonerZeroAttacks() throws Exception {
        Game.newGame();
        Game.holdUntil(-5, "dialog 0", () -> Game.num("state") == 6);
        // Up to 12 right soft presses page through dialog 0 until play resumes.
        for (int i = 0; i < 12 && Game.num("state") == 6; i++) {
            Game.press(-22);
        }
        assertEquals(2, Game.num("state"));
        // Its state 12 is the walk towards the player.
        assertEquals("prisoner 0 walks at the player", 12, Game.num("enemies[0].state"));
    }

    @Test
    public void a_aStrikeThatReachesThePrisonerCostsItHealth() throws Exception {
        int health = Game.num("enemies[0].health");
        assertEquals(30, health);
        // A gap of 20 px or less is within reach of a punch.
        Game.waitFor("prisoner 0 within reach of a punch",
                () -> Game.num("enemies[0].x") - Game.num("player.x") <= 20);
        // A key pressed while the player is busy is used up, so the player must stand first.
        Game.standStill();
        assertEquals("the player faces the prisoner", 0, Game.num("player.facing"));
        assertEquals("fists (slot 0)", 0, Game.num("player.slotIndex"));
        // A press lost to the per-frame key clear is simply repeated until health drops.
        Game.pressUntil(-20, "the punch to land", () -> Game.num("enemies[0].health") < health);
        assertEquals("a punch takes 5", health - 5, Game.num("enemies[0].health"));
    }

    @Test
    public void b_theGuardBlocksThePrisonersKicksThatLandWithoutIt() throws Exception {
        Game.standStill();
        assertFalse(Game.is("player.guarding"));
        int[] unguarded = kick();
        // Index 0 is health when the kick begins, index 1 when it is over.
        assertEquals("a kick costs an unguarded player 5", unguarded[0] - 5, unguarded[1]);

        // Down is repeated until the player holds the guard stance, action 12.
        Game.pressUntil(-6, "the guard stance (action 12)", () -> Game.num("player.action") == 12);
        assertTrue(Game.is("player.guarding"));
        int[] guarded = kick();
        // A flipped kick (index 2 is 1) passes the guard by design, so up to 5 more kicks are
        // tried for a plain one.
        for (int i = 0; i < 5 && guarded[2] == 1; i++) {
            guarded = kick();
        }
        assertEquals("a plain kick came", 0, guarded[2]);
        assertEquals("a plain kick does not get through the guard", guarded[0], guarded[1]);
        // The stance was never dropped, so the unchanged health comes from the guard.
        assertEquals("the player held the guard throughout", 12, Game.num("player.action"));
    }

    @Test
    public void c_keyOneSwitchesToTheNextWeaponHeld() throws Exception {
        // Leaves the guard, so key 1 is not used up by a busy player.
        Game.leaveGuard();
        // This is the game's own array, so setting slot 2 gives the player that weapon with no
        // pickup.
        boolean[] slots = (boolean[]) Game.get("player.slots");
        slots[2] = true;
        Game.pressToChange(49, "player.slotIndex");
        assertEquals("slot 1 is not held: on to slot 2", 2, Game.num("player.slotIndex"));
        Game.pressToChange(49, "player.slotIndex");
        assertEquals("and round to the fists", 0, Game.num("player.slotIndex"));
    }

    // ---- helpers ----

    /**
     * Waits for prisoner 0's next kick (its state 13) and returns the player's health when it
     * begins and when it is over, and 1 if the kick was flipped.
     */
    private static int[] kick() throws Exception {
        // Any kick already under way must end first, so that "before" is read at the start of a
        // fresh kick.
        Game.waitFor("prisoner 0 to draw back", () -> Game.num("enemies[0].state") != 13);
        Game.waitFor("prisoner 0's kick", () -> Game.num("enemies[0].state") == 13);
        // Read while the kick runs.
        boolean flipped = Game.is("enemies[0].flipped");
        int before = Game.num("player.hp");
        Game.waitFor("the kick to be over", () -> Game.num("enemies[0].state") != 13);
        return new int[] {before, Game.num("player.hp"), flipped ? 1 : 0};
    }
}
