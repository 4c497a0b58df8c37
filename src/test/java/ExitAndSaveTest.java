import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * Exit from the menu (job 17) and the progress it saves across a restart of the MIDlet (job 18).
 * The host keeps its record stores in files (--rms file) under a temporary user.home: a second
 * Headless start in this JVM gets a new MIDlet class loader, so fresh game classes, and reads the
 * same files, as a phone does after the game is closed and opened again. (The default memory store
 * is made anew by each start, so it cannot carry a record across.)
 */
public class ExitAndSaveTest {

    /**
     * Shared by both tests: playLevel2ThenExit plays only once and records here what each test
     * asserts.
     */
    private static boolean exited;
    private static Object firstMidlet;
    private static boolean loopRunningAfterExit;
    private static final AtomicInteger destroyNotices = new AtomicInteger();
    private static byte[] savedRecord;
    /**
     * Read at class load, before any test moves it, so the real home can be restored afterwards.
     */
    private static final String userHome = System.getProperty("user.home");
    private static File home;

    @AfterClass
    public static void removeTheStores() throws Exception {
        // The real home is restored first, then the temporary tree is deleted.
        System.setProperty("user.home", userHome);
        if (home != null) {
            try (Stream<Path> files = Files.walk(home.toPath())) {
                // Reverse order puts children before their parents, so each directory is already
                // empty when its own delete runs.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    @Test
    public void exitSavesTheLevelReachedAndEndsTheMidlet() throws Exception {
        playLevel2ThenExit();
        // The game loop's running flag must be false once the MIDlet has ended.
        assertFalse(loopRunningAfterExit);
        // notifyDestroyed reached the host exactly once.
        assertEquals(1, destroyNotices.get());
        // byte 0 the level, byte 1 vibration (0 = on), byte 2 the 150-health boost (0 = on)
        assertArrayEquals(new byte[] {2, 1, 0}, savedRecord);
    }

    @Test
    public void afterARestartContinueStartsTheSavedLevelWithItsSettings() throws Exception {
        playLevel2ThenExit();
        // A second start with the same file stores. A new class loader means new statics, so the
        // settings can come only from the saved record.
        Game.start("--rms", "file");
        // Different Class objects show that the game classes were loaded anew.
        assertNotSame(firstMidlet.getClass(), Game.midlet.getClass());
        assertFalse(Game.is("VibrationController.vibrationEnabled"));
        Game.answerSoundQuestion();
        // One press of -2 from where the list starts must land on item 8.
        Game.press(-2);
        assertEquals(8, Game.pick());
        Game.press(-20);
        Game.waitFor("the saved level", () -> Game.num("state") == 2);
        assertEquals(2, Game.num("GameScreen.level"));
        assertEquals(Game.num("startX[1]"), Game.num("player.x"));
        // Health 150 shows that byte 2 of the record carried the boost across the restart.
        assertEquals(150, Game.num("player.hp"));
    }

    /**
     * Once per JVM: starts GM with file record stores, starts a new game, reaches level 2 (the
     * game's own nextStage, called while paused in the menu), turns vibration off in the settings,
     * gets the 150-health boost as dialog 17 gives it, then exits through menu item 7.
     */
    private static synchronized void playLevel2ThenExit() throws Exception {
        // Both tests call this. Only the first call plays; the second reuses the recorded results.
        if (exited) {
            return;
        }
        home = Files.createTempDirectory("zone-home").toFile();
        // user.home must point at the temporary directory before the start, so the file stores are
        // made there.
        System.setProperty("user.home", home.getPath());
        Game.start("--rms", "file");
        firstMidlet = Game.midlet;
        // Counts notifyDestroyed calls on their way to the host; the real host is put back after
        // the exit.
        MicroEmulator host = Game.watchHost("notifyDestroyed", args -> destroyNotices.incrementAndGet());
        Game.answerSoundQuestion();
        Game.press(-20);
        Game.waitFor("level 1", () -> Game.num("state") == 2);
        // -22 opens the pause menu from play.
        Game.pressToChange(-22, "state");
        Game.waitFor("the pause menu", () -> Game.num("state") == 1 && Game.num("menu.state") == 0);
        // Raises the level to 2 while paused, without level 1 being played.
        Game.call("", "nextStage");
        assertEquals(2, Game.num("GameScreen.level"));
        select(2);
        // With item 2 selected, -20, -6, -20 must leave vibration off, as the next assertion
        // checks.
        Game.press(-20);
        Game.press(-6);
        Game.press(-20);
        assertFalse(Game.is("VibrationController.vibrationEnabled"));
        // Sets maximum health to 150 as dialog 17 would.
        Game.call("player", "setMaxHp", 150, true);
        select(7);
        Game.press(-20);
        // Item 7 leaves the menu in its state 7; the left soft key then ends the MIDlet.
        assertEquals(7, Game.num("menu.state"));
        Game.press(-21);
        Game.waitFor("the MIDlet to end", () -> destroyNotices.get() > 0);
        // Read after the destroy notice, to check that the game loop stopped.
        loopRunningAfterExit = Game.is("running");
        // false: the store must already exist, written by the exit.
        RecordStore store = RecordStore.openRecordStore("zonegame", false);
        try {
            savedRecord = store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
        // The real host goes back, so the next start is not seen through the proxy.
        MIDletBridge.setMicroEmulator(host);
        exited = true;
    }

    private static void select(int item) throws Exception {
        // At most 9 presses of -5; the assertion catches an item never reached.
        for (int i = 0; i < 9 && Game.pick() != item; i++) {
            Game.press(-5);
        }
        assertEquals(item, Game.pick());
        // The list must settle before the next key is sent.
        Game.waitFor("the main list", () -> Game.num("state") == 1 && Game.num("menu.state") == 0);
    }
}
