/*
 * Checks, one test per rule, how level 1's player, guards, diary, ammo packs and barrier behave,
 * reading and changing them by name through Game's get, set and call on a single game built once
 * by Game.newGame. The first three tests put their values back in finally blocks. The last two
 * place the player themselves, setting room, camera and position before they walk, so they do not
 * depend on where an earlier test left him.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Rules the joined classes carry, on the objects GameScreen builds for level 1.
 * The tests run in name order on one game; each puts back what it changed.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {

    @BeforeClass
    public static void newGame() throws Exception {
        Game.newGame();
    }

    @Test
    public void a_aHitOnThePlayerTakesThreeQuartersFromEnergyWhileItLastsAndTheRestFromHealth() throws Exception {
        try {
            Game.set("player.hp", 100);
            Game.set("player.energy", 100);
            // Full energy: 20 splits as 15 (three quarters) from energy and 5 from health, so
            // 100/100 becomes 85/95.
            Game.call("player", "takeDamage", 20, false);
            assertEquals("15 of 20 from energy", 85, Game.num("player.energy"));
            assertEquals("5 from health", 95, Game.num("player.hp"));

            // Energy 10 cannot cover its 15 share, so it drops to 0 and health loses the other 10
            // of the 20 (95 to 85).
            Game.set("player.energy", 10);
            Game.call("player", "takeDamage", 20, false);
            assertEquals("energy runs out", 0, Game.num("player.energy"));
            assertEquals("health takes what energy could not", 85, Game.num("player.hp"));

            // With energy at 0 the whole 8 comes off health: 85 - 8 = 77.
            Game.call("player", "takeDamage", 8, false);
            assertEquals(0, Game.num("player.energy"));
            assertEquals("no energy: all from health", 77, Game.num("player.hp"));
        } finally {
            Game.set("player.hp", 100);
            // Energy goes back to 0, the base level that the ammo-pack test later needs the player
            // to be below.
            Game.set("player.energy", 0);
        }
    }

    @Test
    public void b_aHitOnAGuardTakesThreeQuartersFromArmourWhileItLastsAndTheRestFromHealth() throws Exception {
        try {
            Game.call("guards[0]", "setHealth", 100);
            Game.call("guards[0]", "setArmor", 40);
            // Armour 40 takes 15 of the 20 and health 5: armour 25, health 95.
            Game.call("guards[0]", "takeDamage", 20);
            assertEquals("15 of 20 from armour", 25, Game.call("guards[0]", "getArmor"));
            assertEquals("5 from health", 95, Game.call("guards[0]", "getHealth"));

            Game.call("guards[0]", "setArmor", 10);
            // Armour 10 covers only 10, so health takes the other 10: 95 to 85.
            Game.call("guards[0]", "takeDamage", 20);
            assertEquals("armour runs out", 0, Game.call("guards[0]", "getArmor"));
            assertEquals("health takes what armour could not", 85, Game.call("guards[0]", "getHealth"));

            // No armour left: health takes all 20, 85 to 65.
            Game.call("guards[0]", "takeDamage", 20);
            assertEquals(0, Game.call("guards[0]", "getArmor"));
            assertEquals("no armour: all from health", 65, Game.call("guards[0]", "getHealth"));
        } finally {
            // Guard 0 goes back to 0 health and 0 armour.
            Game.call("guards[0]", "setHealth", 0);
            Game.call("guards[0]", "setArmor", 0);
        }
    }

    @Test
    public void c_diaryMarksIgnoreIndicesOutsideTheDayAndADashCountsAsDone() throws Exception {
        assertEquals("day 1 has two tasks", 2, Game.num("diary.paragraphCount"));
        try {
            // Day 1 has paragraphs 0 and 1 only, so index 2 and index -1 both fall outside it and
            // leave the marks untouched.
            Game.call("diary", "setMark", 2, 1);
            Game.call("diary", "setMark", -1, 1);
            assertArrayEquals("out of range: ignored", new int[] {0, 0}, (int[]) Game.get("diary.marks"));
            assertFalse((Boolean) Game.call("diary", "isAllMarked"));

            Game.call("diary", "setMark", 0, 1);
            assertFalse("one of two", (Boolean) Game.call("diary", "isAllMarked"));
            // A mark of -1 counts as done, so with both paragraphs marked the day is complete.
            Game.call("diary", "setMark", 1, -1);
            assertTrue("a dash (-1) counts too", (Boolean) Game.call("diary", "isAllMarked"));
        } finally {
            // Reloading day 1 is what clears the marks set above.
            Game.call("diary", "loadDay", 1);
        }
    }

    @Test
    public void d_aTakenAmmoPackGivesEnergyAndIsNoLongerDrawn() throws Exception {
        // Ammo pack 0 lies in room (1, 2); it is taken only below the base energy (0 at start).
        // The room and camera are set first, then the player, so no trigger of room row 0 sees
        // the player on its way.
        Game.set("roomY", 2);
        // Standing height 199, the same as in room row 0, shifted down by two rows of 224.
        Game.set("player.y", 2 * 224 + 199);
        // Starting 30 px right of the pack, he reaches it by walking left.
        Game.set("player.x", Game.num("ammoPacks[0].posX") + 30);
        Game.set("roomX", 1);
        Game.call("tileMap", "setCamera", 1, 2);
        assertTrue("drawn before", Game.drawnPixels("ammoPacks[0]") > 0);
        // The walk only starts once he stands (action 0), so the pick-up comes from walking rather
        // than from the drop into place.
        Game.waitFor("the player to stand", () -> Game.num("player.action") == 0);
        Game.holdUntil(-2, "the player to take ammo pack 0", () -> Game.is("ammoPacks[0].hidden"));
        assertEquals("100 energy", 100, Game.num("player.energy"));
        assertEquals("gone", 0, Game.drawnPixels("ammoPacks[0]"));
    }

    @Test
    public void e_theBarrierStopsThePlayerWalkingLeftIntoIt() throws Exception {
        // Level 1's barrier stands at x 848-876 at the right end of room 4; the player comes at
        // it from room 5, walking left.
        int barrierX = Game.num("barriers[0].posX");
        // 848 / 176 = 4 in integer division, so the barrier lies in room 4.
        assertEquals(4, barrierX / 176);
        Game.set("player.y", 199);
        // 5 * 176 + 12 = 892, 12 px into room 5.
        Game.set("player.x", 5 * 176 + 12);
        Game.set("roomX", 5);
        Game.call("tileMap", "setCamera", 5, 0);
        Game.set("roomY", 0);
        // Dialog 0's trigger (x > triggerX[0] in room row 0) opens on the way; read it through.
        Game.waitFor("dialog 0", () -> Game.num("state") == 6 && Game.num("dialogId") == 0);
        Game.closeDialog();
        assertEquals(2, Game.num("state"));

        // The 2.5 s limit ends the hold even when the barrier stops him and x never passes
        // barrierX.
        long end = System.currentTimeMillis() + 2500;
        Game.holdUntil(-2, "2.5 s of walking left", () -> System.currentTimeMillis() > end || Game.num("player.x") < barrierX);
        assertEquals("scrolled into room 4", 4, Game.num("roomX"));
        int x = Game.num("player.x");
        // The barrier is 28 wide, so its right side is barrierX + 28; for 848 that is 876, and x
        // must land in 861..880.
        assertTrue("stopped at the barrier's right side, x " + x, x > barrierX + 28 - 16 && x <= barrierX + 28 + 4);
    }
}
