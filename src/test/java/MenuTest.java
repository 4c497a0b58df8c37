import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The main menu and the screens it opens, on a fresh start with no level to continue (jobs 2, 13,
 * 14, 15). The host gets the properties of the JAD the build writes beside the jar (the README's
 * start uses it), and its MicroEmulator is wrapped so the test sees what the MIDlet asks the host
 * to open.
 */
public class MenuTest {

    // The pom's midlet.site.
    private static final String SITE = "http://localhost/zone";
    /**
     * Synchronized because the host's thread adds to the list while the test thread reads it.
     */
    private static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    @BeforeClass
    public static void startWithTheBuiltJad() throws Exception {
        // Started with the built JAD, so the MIDlet's properties, the site URL among them, come
        // from the real build.
        Game.start("--propertiesjad", "target/zone.jad");
        // Headless answers platformRequest by only printing the URL; the wrapper records it on the way.
        Game.watchHost("platformRequest", args -> requests.add((String) args[0]));
        // The sound question comes before the menu and must be answered first.
        Game.answerSoundQuestion();
    }

    @Test
    public void leftAndRightCycleTheShownItemsSkippingContinueAndFirePicks() throws Exception {
        // Starts from item 0, so the eight right presses run through every shown item.
        select(0);
        List<Integer> seen = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            Game.press(-5);
            seen.add(Game.pick());
        }
        // Level 1 and no game started: nothing to continue, so item 8 never comes up.
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 0), seen);
        // Left from item 0 wraps round to 7.
        Game.press(-2);
        assertEquals(7, Game.pick());
        // Fire opens the item's screen: menu.state becomes the item's number.
        Game.press(-20);
        assertEquals(7, Game.num("menu.state"));
        // The right soft key goes back to the list, keeping the selection.
        Game.press(-22);
        assertList();
        assertEquals(7, Game.pick());
    }

    @Test
    public void selectionSkipsHiddenItems() throws Exception {
        // A Menu2 of its own, apart from the running game's menu, so items can be hidden freely.
        Object menu = Game.type("Menu2").getConstructor(int.class, int.class, boolean.class).newInstance(176, 204, false);
        // With 1 and 2 hidden, right from 0 goes to 3 and left from 3 goes back to 0.
        Game.callOn(menu, "show", 1, false);
        Game.callOn(menu, "show", 2, false);
        Game.callOn(menu, "moveChoice", true);
        assertEquals(3, Game.callOn(menu, "pick"));
        Game.callOn(menu, "moveChoice", false);
        assertEquals(0, Game.callOn(menu, "pick"));
        // With 8 hidden as well, left from 0 wraps round to 7.
        Game.callOn(menu, "show", 8, false);
        Game.callOn(menu, "moveChoice", false);
        assertEquals(7, Game.callOn(menu, "pick"));
        // Hiding the selected item moves the selection on to the next shown one.
        Game.callOn(menu, "show", 7, false);
        assertEquals(0, Game.callOn(menu, "pick"));
    }

    @Test
    public void settingsToggleSoundAndVibration() throws Exception {
        // Read first, since the tests share one game and their order is not fixed.
        boolean sound = Game.is("VibrationController.soundEnabled");
        boolean vibration = Game.is("VibrationController.vibrationEnabled");
        select(2);
        // The settings screen opens with its cursor on 0, the sound entry.
        Game.press(-20);
        assertEquals(2, Game.num("menu.state"));
        assertEquals(0, Game.num("menu.cursor"));
        // Fire on the sound entry toggles sound only and goes back to the list.
        Game.press(-20);
        assertList();
        assertEquals(!sound, Game.is("VibrationController.soundEnabled"));
        assertEquals(vibration, Game.is("VibrationController.vibrationEnabled"));

        Game.press(-20);
        Game.press(-6);
        assertEquals(1, Game.num("menu.cursor"));
        // The left soft key acts on the entry as fire does: here it toggles vibration.
        Game.press(-21);
        assertList();
        assertEquals(!vibration, Game.is("VibrationController.vibrationEnabled"));
        assertEquals(!sound, Game.is("VibrationController.soundEnabled"));
    }

    @Test
    public void textScreensShowAndScrollAndCloseBackToTheList() throws Exception {
        select(3);
        Game.press(-20);
        assertEquals(3, Game.num("menu.state"));
        // Down on screen 3 scrolls, staying on that screen.
        Game.press(-6);
        assertEquals(3, Game.num("menu.state"));
        Game.press(-20);
        assertList();

        openAtTopAndScrollDown(4);
        // Two presses up from offset 1 stop at 0: scrolling never goes above the top.
        Game.press(-1);
        Game.press(-1);
        assertEquals(0, Game.num("menu.scrollOffset"));
        Game.press(-6);
        Game.press(-22);
        assertList();

        // The next screen starts at its top, not where the last one was left.
        openAtTopAndScrollDown(5);
        // Fire also closes a text screen.
        Game.press(-20);
        assertList();
    }

    @Test
    public void siteLinkAsksTheHostToOpenTheSiteUrl() throws Exception {
        select(6);
        Game.press(-20);
        assertEquals(6, Game.num("menu.state"));
        // Opening the site screen asks the host for nothing; only the left soft key sends the
        // request.
        assertTrue(requests.isEmpty());
        Game.press(-21);
        assertEquals(Collections.singletonList(SITE), requests);
        Game.press(-22);
        assertList();
    }

    /** Back to the list if a screen is open, then right until the item is selected. */
    private static void select(int item) throws Exception {
        if (Game.num("menu.state") != 0) {
            Game.press(-22);
        }
        // At most 9 presses, one for each item 0 to 8.
        for (int i = 0; i < 9 && Game.pick() != item; i++) {
            Game.press(-5);
        }
        assertList();
        assertEquals(item, Game.pick());
    }

    /** Opens the text screen of the item, at its top, and scrolls it one row down. */
    private static void openAtTopAndScrollDown(int item) throws Exception {
        select(item);
        Game.press(-20);
        assertEquals(item, Game.num("menu.state"));
        assertEquals(0, Game.num("menu.scrollOffset"));
        Game.press(-6);
        assertEquals(1, Game.num("menu.scrollOffset"));
    }

    private static void assertList() throws Exception {
        Game.waitFor("the main list", () -> Game.num("state") == 1 && Game.num("menu.state") == 0);
    }
}
