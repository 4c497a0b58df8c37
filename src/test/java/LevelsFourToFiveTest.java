import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 11, levels 4 and 5 and the ending: each level is started directly through the game's
 * restart path (state 3 runs setStage(false) for GameScreen.level) and played to its end along its
 * way through the world (see the README); level 5's door 28 shows the ending (state 15, then 14),
 * and a key there returns to the menu with level 1. A doctor beaten on level 4 stands again when
 * the level starts anew. Foes are left with a hit's worth of health or armour, so that a few real
 * strikes finish them; fades are waited through at a shorter frame delay.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelsFourToFiveTest {

    @BeforeClass
    public static void newGame() throws Exception {
        Game.newGame();
    }

    /**
     * NAME_ASCENDING runs a_, b_ and c_ in that order; each starts its own level, so none relies
     * on another's play.
     */
    @Test
    public void a_levelFourEndsAtDoorFifteenOnceTheHelperAndTheDoctorAreDone() throws Exception {
        Game.startLevel(4);
        // Level n starts at startX[n - 1]: level 4 at startX[3].
        assertEquals(Game.num("startX[3]"), Game.num("player.x"));

        // Door 10 (task 1) leads to door 11 in row 2.
        Game.walk(-5, "door 10", () -> Game.num("player.x") >= Game.num("doors[10].x") - 4);
        Game.useDoor();
        // The warp counts as done only once the fade is over; waitFast waits it through at the
        // shorter frame delay.
        Game.waitFast("the warp to row 2", () -> Game.num("state") == 2 && Game.num("roomY") == 2 && !Game.is("fading"));
        assertEquals("door 10 ticks task 1", 1, Game.marks()[0]);

        // The first step opens dialog 14; choice 2 starts the helper (Stage), who fights after a
        // while. It is left with one weapon hit's worth (health 200; slot 2 takes 40).
        Game.walk(-5, "dialog 14", () -> Game.num("state") == 6 && Game.num("dialogId") == 14);
        Game.toChoice();
        // Key 50 is the digit '2', so this picks choice 2; 49 and 51 pick choices 1 and 3.
        Game.pressToChange(50, "state");
        Game.waitFor("the helper to fight", () -> Game.num("stage.mode") == 4);
        // Cut only once the helper fights (mode 4): 40 is exactly one slot-2 hit.
        Game.set("stage.health", 40);
        strikeUntil("the helper's fall", () -> Game.marks()[1] != 0);
        assertEquals("the helper beaten ticks task 2", 1, Game.marks()[1]);

        // The doctor's zone, triggerX[19..20], opens dialog 16: choice 1 ticks task 4 (a dash).
        Game.place(160);
        Game.walk(-5, "dialog 16", () -> Game.num("state") == 6 && Game.num("dialogId") == 16);
        Game.toChoice();
        Game.pressToChange(49, "state");
        // -1 is the dash: task 4 is settled without being counted among the ticked tasks.
        assertEquals(-1, Game.marks()[3]);
        assertEquals("three tasks of four do not end the level", 4, Game.num("GameScreen.level"));

        // Door 15 ticks task 3, the last: level 5 begins with its diary.
        Game.place(330);
        Game.walk(-5, "door 15", () -> Game.num("player.x") >= Game.num("doors[15].x") - 4);
        Game.useDoor();
        Game.waitFor("level 5 to begin with its diary",
                () -> Game.num("GameScreen.level") == 5 && Game.is("stageReady") && Game.num("state") == 7);
        assertEquals(10, Game.num("diary.day"));
        // The left soft key closes the diary.
        Game.press(-21);
        assertEquals("play goes on after the diary", 2, Game.num("state"));
        assertTrue("door 16 is open on level 5", Game.is("doors[16].open"));
    }

    @Test
    public void b_aDoctorBeatenOnLevelFourStandsAgainWhenTheLevelStartsAnew() throws Exception {
        Game.startLevel(4);
        Game.walk(-5, "door 10", () -> Game.num("player.x") >= Game.num("doors[10].x") - 4);
        Game.useDoor();
        Game.waitFast("the warp to row 2", () -> Game.num("state") == 2 && Game.num("roomY") == 2 && !Game.is("fading"));
        Game.walk(-5, "dialog 14", () -> Game.num("state") == 6 && Game.num("dialogId") == 14);
        Game.toChoice();
        Game.pressToChange(50, "state");

        // Dialog 16's choice 2 sets the doctor on the player; one slot-2 hit (40) takes his 40.
        Game.place(160);
        Game.walk(-5, "dialog 16", () -> Game.num("state") == 6 && Game.num("dialogId") == 16);
        Game.toChoice();
        Game.pressToChange(50, "state");
        // Choice 2 turns the doctor hostile at once (phase 3); choice 1 in test a does not.
        assertEquals("the doctor attacks", 3, Game.num("doctor.phase"));
        strikeUntil("the doctor's fall", () -> Game.num("doctor.phase") == 5);
        assertEquals("he lies", 5, Game.num("doctor.animation"));

        // Starting the same level again must reset the doctor as well as the room.
        Game.startLevel(4);
        assertFalse(Game.is("doctor.dead"));
        assertEquals("he stands again", 0, Game.num("doctor.animation"));
    }

    @Test
    public void c_levelFiveEndsAtDoorTwentyEightWithTheEndingThenTheMenuWithLevelOne() throws Exception {
        Game.startLevel(5);
        // Level 5 places the player at door 16's x plus 10, close enough to use the door without
        // walking.
        assertEquals(Game.num("doors[16].x") + 10, Game.num("player.x"));

        // Door 16 leads to door 17 in row 4; guard 1 waits in room 1, blocking in turns. It is
        // left with one hit's worth (200 health behind 100 armour).
        Game.useDoor();
        Game.waitFast("the warp to row 4", () -> Game.num("state") == 2 && Game.num("roomY") == 4 && !Game.is("fading"));
        Game.place(160);
        Game.walk(-5, "guard 1's room", () -> Game.num("roomX") == 1);
        // Health 1 and no armour, so that one real strike fells guard 1.
        Game.set("guards[1].health", 1);
        Game.set("guards[1].armor", 0);
        // Guard 1's fall opens dialog 18, so play leaving state 2 for state 6 marks the fall.
        strikeUntil("guard 1's fall", () -> Game.num("state") == 6);
        assertEquals("dialog 18 when guard 1 falls", 18, Game.num("dialogId"));
        Game.toChoice();
        Game.pressToChange(49, "state");
        assertTrue("choice 1 opens door 24", Game.is("doors[24].open"));

        // Choice 1 flips caches 0 and 1 in room 2 (cache 2 is flipped here as cutscene 2 would):
        // walked over, they give full health, slot 3 and 150 energy, each once.
        assertTrue(Game.is("caches[0].flipped") && Game.is("caches[1].flipped"));
        // Set by hand, since cutscene 2 is not played here.
        Game.set("caches[2].flipped", true);
        // Low health and no energy, so that each cache's gain shows.
        Game.set("player.hp", 10);
        Game.set("player.energy", 0);
        Game.place(340);
        // 15 past cache 2's x, so all three caches have been walked over.
        Game.walk(-5, "past the caches", () -> Game.num("player.x") > Game.num("caches[2].posX") + 15);
        assertEquals("cache 0: full health", Game.num("player.maxHp"), Game.num("player.hp"));
        assertTrue("cache 1: slot 3", ((boolean[]) Game.get("player.slots"))[3]);
        assertEquals("cache 2: 150 energy", 150, Game.num("player.energy"));
        assertTrue("each taken once", Game.is("caches[0].done") && Game.is("caches[1].done") && Game.is("caches[2].done"));

        // Door 24 leads to door 25 in row 5; dialog 19 past x 176 sets the boss walking. Its two
        // guards are left with one hit's worth each (400 behind 400).
        Game.place(515);
        Game.walk(-5, "door 24", () -> Game.num("player.x") >= Game.num("doors[24].x") - 4);
        Game.useDoor();
        Game.waitFast("the warp to row 5", () -> Game.num("state") == 2 && Game.num("roomY") == 5 && !Game.is("fading"));
        Game.place(160);
        Game.walk(-5, "dialog 19", () -> Game.num("state") == 6 && Game.num("dialogId") == 19);
        // Cut before the choice is made, since choice 1 is what sets the boss and its guards
        // moving.
        for (int guard = 2; guard <= 3; guard++) {
            Game.set("guards[" + guard + "].health", 1);
            Game.set("guards[" + guard + "].armor", 0);
        }
        Game.toChoice();
        Game.pressToChange(49, "state");
        assertEquals("the boss walks", 1, Game.num("guards[0].phase"));
        strikeUntil("the boss's guards' fall", () -> Game.is("guards[2].defeated") && Game.is("guards[3].defeated"));

        // The boss's stops: it fights at triggerX[13]; with its armour gone it walks on past
        // triggerX[15] to triggerX[17], where doors 26 and 27 open; there it can fall.
        Game.place(340);
        Game.walk(-5, "the boss's first stop, room 2", () -> Game.num("roomX") == 2);
        Game.waitFor("the boss's first stop", () -> Game.num("progress") == 8);
        // A little armour, so that strikes soon wear it away; progress 9 marks it gone.
        Game.set("guards[0].armor", 30);
        strikeUntil("the boss's armour to go", () -> Game.num("progress") >= 9);
        Game.place(515);
        Game.walk(-5, "the boss's last stop, room 3", () -> Game.num("roomX") == 3);
        // Progress 11 is the last stop, where doors 26 and 27 open.
        Game.waitFor("the boss's last stop", () -> Game.num("progress") == 11);
        assertTrue("doors 26 and 27 open at the last stop", Game.is("doors[26].open") && Game.is("doors[27].open"));
        Game.set("guards[0].health", 10);
        Game.set("guards[0].armor", 0);
        // The fall takes play out of state 2; the diary of day 11 follows.
        strikeUntil("the boss's fall", () -> Game.num("state") != 2);
        Game.waitFor("the diary of day 11", () -> Game.num("state") == 7);
        assertEquals(11, Game.num("diary.day"));
        assertTrue("door 28 opens", Game.is("doors[28].open"));
        Game.press(-21);

        // Door 26 leads to door 27 in the exit room; door 28 there ends the game.
        Game.leaveGuard();
        Game.walk(-5, "door 26", () -> Game.num("player.x") >= Game.num("doors[26].x") - 4);
        Game.useDoor();
        Game.waitFast("the warp to door 27", () -> Game.num("state") == 2 && Game.num("roomX") == 5 && !Game.is("fading"));
        // The warp lands the player at door 27's x plus 10.
        assertEquals(Game.num("doors[27].x") + 10, Game.num("player.x"));
        Game.walk(-5, "door 28", () -> Game.num("player.x") >= Game.num("doors[28].x") - 4);
        Game.useDoor();
        Game.waitFast("the ending (state 15)", () -> Game.num("state") == 15);
        Game.waitFast("the ending to wait for a key (state 14)", () -> Game.num("state") == 14);
        // Any key passes the ending; fire is used here.
        Game.press(-20);
        Game.waitFor("the main menu", () -> Game.num("state") == 1 && Game.num("menu.state") == 0);
        // Leaving the ending resets the game to level 1.
        assertEquals("the game is reset to level 1", 1, Game.num("GameScreen.level"));
    }

    // ---- helpers ----

    /** Fire (from the guard stance, if the player holds it) until the condition holds. */
    private static void strikeUntil(String what, Game.Condition condition) throws Exception {
        // Gives up after 20 s, naming what was being struck for and the state reached.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out striking for " + what + " (state " + Game.num("state") + ")");
            }
            // Fire is pressed from standing or from the guard stance, whichever the player is in.
            Game.standOrGuard();
            // Outside play (dialog, diary, fade) a press would act on that screen instead, so the
            // loop only waits.
            if (Game.num("state") != 2) {
                Thread.sleep(20);
            } else if (!condition.holds()) {
                Game.press(-20);
            }
        }
    }
}
