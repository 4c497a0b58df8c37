import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.function.Consumer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

/**
 * Starts GM in MicroEmulator's Headless host inside the test JVM, loaded from target/classes by
 * the host's own MIDlet class loader as a phone would load the jar (one start per JVM: surefire
 * forks a new JVM for each test class). Keys go in through the display; the game's fields are
 * read and written by name, since its classes are the host's copies, not the test's.
 */
final class Game {

    /** How often a held key repeats, as a handset's auto-repeat does. */
    private static final int REPEAT_MS = 150;

    /**
     * Both set by start; a second start replaces them with the new MIDlet's objects.
     */
    static Object midlet;
    static Object screen;

    static void start(String... hostArgs) throws Exception {
        // Host arguments first, then the class path, then the MIDlet class name last.
        String[] args = new String[hostArgs.length + 3];
        System.arraycopy(hostArgs, 0, args, 0, hostArgs.length);
        args[hostArgs.length] = "--appclasspath";
        args[hostArgs.length + 1] = "target/classes";
        args[hostArgs.length + 2] = "GM";
        Headless.main(args);
        // The canvas is awaited too, since every path read starts from it.
        waitFor("GM to start", () -> MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GM")
                && get(MIDletBridge.getCurrentMIDlet(), "canvas") != null);
        midlet = MIDletBridge.getCurrentMIDlet();
        screen = get(midlet, "canvas");
    }

    /** Starts the game, answers the sound question and waits for the main menu. */
    static void toMenu() throws Exception {
        start();
        answerSoundQuestion();
    }

    /** Waits for the sound question, answers it with the left soft key and waits for the main menu. */
    static void answerSoundQuestion() throws Exception {
        waitFor("the sound question", () -> num("state") == 1 && num("menu.state") == 9);
        press(-21);
        waitFor("the main menu", () -> num("state") == 1 && num("menu.state") == 0);
    }

    /**
     * Wraps the host's MicroEmulator so that each call of the named method is shown to seen (its
     * arguments) on its way to the host; returns the host, to be put back with setMicroEmulator.
     */
    static MicroEmulator watchHost(String method, Consumer<Object[]> seen) {
        MicroEmulator host = MIDletBridge.getMicroEmulator();
        // Every call goes on to the real host; seen is told before the call is made.
        InvocationHandler recorder = (proxy, m, args) -> {
            if (m.getName().equals(method)) {
                seen.accept(args);
            }
            try {
                return m.invoke(host, args);
            } catch (InvocationTargetException e) {
                // The host's own exception is rethrown, not its reflection wrapper.
                throw e.getCause();
            }
        };
        // A proxy of the MicroEmulator interface, made with that interface's loader.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, recorder));
        return host;
    }

    /** The menu item selected in the main list. */
    static int pick() throws Exception {
        return (Integer) call("menu", "pick");
    }

    /** From a fresh start: picks "new game" in the menu and waits for level 1 to be played. */
    static void newGame() throws Exception {
        toMenu();
        press(-20);
        waitFor("level 1 to begin", () -> num("state") == 2);
    }

    static void press(int key) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        // 150 ms held and 100 ms after release give the game loop, at its 45 ms frame delay,
        // frames to see both.
        Thread.sleep(150);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        Thread.sleep(100);
    }

    /**
     * Presses a key until the condition shows that the press took. In play and in dialogs the game
     * loop clears its key every frame, so a press that lands just before a clear is lost, as on a
     * phone; when nothing has changed 2 s after a press, the key is pressed again.
     */
    static void pressUntil(int key, String what, Condition took) throws Exception {
        // 30 s in all, with a new press after each 2 s that bring no change.
        long end = System.currentTimeMillis() + 30000;
        do {
            press(key);
            long again = System.currentTimeMillis() + 2000;
            while (!took.holds() && System.currentTimeMillis() < again) {
                Thread.sleep(20);
            }
        } while (!took.holds() && System.currentTimeMillis() < end);
        if (!took.holds()) {
            throw new AssertionError("timed out pressing for " + what + " (state " + num("state") + ")");
        }
    }

    /** Presses a key (again, if the press was lost) until the value at the path changes. */
    static void pressToChange(int key, String path) throws Exception {
        Object before = get(path);
        // Compared with equals, so the path's value must not be null.
        pressUntil(key, path + " to change", () -> !get(path).equals(before));
    }

    /**
     * Holds a key until the condition holds (or the time runs out), then lets it go; while it is
     * held, the key repeats as on a phone.
     */
    static void holdUntil(int key, String what, Condition condition) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        // The first repeat comes REPEAT_MS after the press, then every 150 ms. A 500 ms hold
        // repeats at about 150, 300 and 450 ms, each up to one 20 ms poll late.
        long[] repeat = {System.currentTimeMillis() + REPEAT_MS};
        try {
            waitFor(what, () -> {
                if (System.currentTimeMillis() >= repeat[0]) {
                    display.keyRepeated(key);
                    repeat[0] += REPEAT_MS;
                }
                return condition.holds();
            });
        } finally {
            display.keyReleased(key);
            Thread.sleep(100);
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception {
        // Checked every 20 ms, giving up after 30 s.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + num("state") + ")");
            }
            Thread.sleep(20);
        }
    }

    /** A path of fields from the game screen, e.g. "enemies[0].health"; "GameScreen.level" is static. */
    static Object get(String path) throws Exception {
        Object value = screen;
        for (String part : path.split("\\.")) {
            // A part starting with an upper-case letter names a class, and the next field is read
            // as a static. The value so far is dropped, so "GameScreen.level" starts from the
            // class, not the screen.
            if (Character.isUpperCase(part.charAt(0))) {
                value = type(part);
                continue;
            }
            int bracket = part.indexOf('[');
            value = get(value, bracket < 0 ? part : part.substring(0, bracket));
            if (bracket >= 0) {
                // One index per part, between "[" and the last character: "enemies[0]" is field
                // enemies, element 0.
                value = Array.get(value, Integer.parseInt(part.substring(bracket + 1, part.length() - 1)));
            }
        }
        return value;
    }

    static int num(String path) throws Exception {
        // Any Number is narrowed to int.
        return ((Number) get(path)).intValue();
    }

    static boolean is(String path) throws Exception {
        return (Boolean) get(path);
    }

    /** Sets the last field of a path, e.g. set("player.hp", 10). */
    static void set(String path, Object value) throws Exception {
        int dot = path.lastIndexOf('.');
        // With no dot the field is on the screen. A Class owner means a static field, set with a
        // null receiver.
        Object owner = dot < 0 ? screen : get(path.substring(0, dot));
        String name = path.substring(dot + 1);
        field(owner instanceof Class ? (Class<?>) owner : owner.getClass(), name).set(owner instanceof Class ? null : owner, value);
    }

    /** Calls a method by name on the object at a path ("" for the screen). */
    static Object call(String path, String method, Object... args) throws Exception {
        Object owner = path.isEmpty() ? screen : get(path);
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        // The first declared method with this name and parameter count wins, searching up through
        // the superclasses. Parameter types are not compared.
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(owner instanceof Class ? null : owner, args);
                }
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** Game.call for an object no path reaches (one the test makes): its class's own methods only. */
    static Object callOn(Object owner, String method, Object... args) throws Exception {
        // Unlike call, no superclass is searched.
        for (Method m : owner.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                return m.invoke(owner, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** A game class as the host loaded it. */
    static Class<?> type(String name) throws Exception {
        // Loaded through the host's loader. The test's own copy of a class is a different class
        // with separate statics.
        return Class.forName(name, true, screen.getClass().getClassLoader());
    }

    /** How many pixels the sprite's own draw changes on a blank room-sized image of the current room. */
    static int drawnPixels(String sprite) throws Exception {
        // A pixel counts as drawn if its RGB, alpha masked off, differs from this background. The
        // image is one 176 by 224 room, 39,424 pixels.
        int background = 0x123456;
        Image image = Image.createImage(176, 224);
        Graphics g = image.getGraphics();
        g.setColor(background);
        g.fillRect(0, 0, 176, 224);
        // Drawn with the current room's origin, so only what falls in this room reaches the image.
        Game.call(sprite, "draw", g, Game.num("roomX"), Game.num("roomY"));
        int[] pixels = new int[176 * 224];
        image.getRGB(pixels, 0, 176, 0, 0, 176, 224);
        int drawn = 0;
        for (int pixel : pixels) {
            drawn += (pixel & 0xffffff) != background ? 1 : 0;
        }
        return drawn;
    }

    // ---- play: levels, dialogs, the player's moves ----

    static int[] marks() throws Exception {
        return (int[]) get("diary.marks");
    }

    /**
     * Starts level n as the death and continue paths do: state 3 runs setStage(false) for
     * GameScreen.level until the level is ready. The level is set while the diary is open (state
     * 7, in which update() does nothing), so no frame of play runs with a half-changed level.
     */
    static void startLevel(int n) throws Exception {
        // An open dialog would keep the left soft key from opening the diary.
        if (num("state") == 6) {
            closeDialog();
        }
        // Keys are not taken in play while a fade runs (handleInput returns early).
        waitFor("play or the diary", () -> num("state") == 2 && !is("fading") || num("state") == 7);
        // From play, the left soft key opens the diary.
        if (num("state") == 2) {
            pressToChange(-21, "state");
            waitFor("the diary", () -> num("state") == 7);
        }
        set("GameScreen.level", n);
        set("stageReady", false);
        set("renderEnabled", true);
        set("state", 3);
        // stageReady was cleared just above, so its turning true marks this setup finishing, not
        // an earlier one.
        waitFor("level " + n + " to be set up", () -> num("state") == 2 && is("stageReady"));
        assertEquals(n, num("GameScreen.level"));
    }

    /**
     * Waits through a stretch that takes no input (a fade, a cutscene) with the game loop's frame
     * delay cut from 45 ms to 5 ms: the same frames run, only the sleeps between them are shorter.
     */
    static void waitFast(String what, Condition condition) throws Exception {
        // The old delay is restored in finally, even on a timeout.
        Object delay = get("frameDelay");
        set("frameDelay", 5);
        try {
            waitFor(what, condition);
        } finally {
            set("frameDelay", delay);
        }
    }

    /** Right soft until the dialog closes (it may chain into another). */
    static void closeDialog() throws Exception {
        int id = num("dialogId");
        // Up to 12 presses, stopping when the dialog closes or chains into another id.
        for (int i = 0; i < 12 && num("state") == 6 && num("dialogId") == id; i++) {
            press(-22);
        }
        assertFalse("dialog " + id + " closes", num("state") == 6 && num("dialogId") == id);
    }

    /** Right soft until the dialog's choice line (mode 5). */
    static void toChoice() throws Exception {
        // The mode field holds a char, so it is compared with '5', not 5.
        for (int i = 0; i < 12 && !get("dialogBox.mode").equals('5'); i++) {
            press(-22);
        }
        assertEquals('5', get("dialogBox.mode"));
        assertEquals(6, num("state"));
    }

    /** A key pressed while the player is busy is used up: wait for him to stand (action 0). */
    static void standStill() throws Exception {
        waitFor("the player to stand", () -> num("player.action") == 0);
    }

    /** As standStill, or until play stops (state 2 left). */
    static void standStillOrStop() throws Exception {
        waitFor("the player to stand", () -> num("player.action") == 0 || num("state") != 2);
    }

    /** Waits for the player to stand (action 0) or hold the guard stance (12), or for play to stop. */
    static void standOrGuard() throws Exception {
        waitFor("the player to stand", () -> num("player.action") == 0 || num("player.action") == 12
                || num("state") != 2);
    }

    /** Up leaves the guard stance (action 12) that a weapon strike from the stance returns to. */
    static void leaveGuard() throws Exception {
        standOrGuard();
        // Up is pressed only while still in play and in the guard stance.
        if (num("state") == 2 && num("player.action") == 12) {
            pressUntil(-1, "the player to leave the guard stance", () -> num("player.action") == 0);
        }
    }

    /**
     * Puts the player, standing, on the gate's left within its reach, in the gate's room, with
     * level 1's first dialog marked seen so it does not open there; no energy takes a share.
     */
    static void standBesideTheGate(int hp) throws Exception {
        waitFor("the gate at rest", () -> num("gate.phase") == 0);
        // gatePos[0] is the gate's x and gatePos[1] its y, in level pixels.
        int gateX = num("gatePos[0]");
        int gateY = num("gatePos[1]");
        // Event 0 is marked seen.
        Array.setBoolean(get("shownEvents"), 0, true);
        // 11 px left of the gate's x and 48 px below its y.
        call("player", "setPosition", gateX - 11, gateY + 48);
        set("roomX", gateX / 176);
        set("roomY", gateY / 224);
        // The camera moves to the same room, so the gate comes into view.
        call("tileMap", "setCamera", gateX / 176, gateY / 224);
        set("player.energy", 0);
        set("player.hp", hp);
        waitFor("the gate in view", () -> is("gate.visible"));
        // A few frames run at the new spot before state and health are checked for change.
        Thread.sleep(300);
        assertEquals(2, num("state"));
        assertEquals(hp, num("player.hp"));
    }

    /** Puts the player at x in the room he is in, a shortcut over a walk to the next event. */
    static void place(int x) throws Exception {
        leaveGuard();
        // Room index is x / 176: x 400 is room 2, which must be roomX.
        assertEquals("the place is in the player's room", num("roomX"), x / 176);
        set("player.x", x);
    }

    /**
     * Up at a door: it is taken only from a standing player (action 0). A door taken warps behind
     * a fade (state 9), opens, or ends the level.
     */
    static void useDoor() throws Exception {
        leaveGuard();
        int open = openDoors();
        // Done when play stops, a fade starts or the number of open doors changes: a level ended,
        // a warp or a door opened.
        pressUntil(-1, "the door to be used", () -> num("state") != 2 || is("fading") || openDoors() != open);
    }

    private static int openDoors() throws Exception {
        int open = 0;
        for (int i = 0; i < num("doorCount"); i++) {
            open += is("doors[" + i + "].open") ? 1 : 0;
        }
        return open;
    }

    /**
     * Holds a direction key until the condition holds. A key pressed while the player is busy
     * (striking, hurt) is used up, so the key is pressed anew each time the player stands again.
     */
    static void walk(int key, String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out walking to " + what + " (state " + num("state") + ", x "
                        + num("player.x") + ")");
            }
            // While a dialog or fade runs, keys do nothing, so only wait.
            if (num("state") != 2 || is("fading")) {
                Thread.sleep(20);
                continue;
            }
            leaveGuard();
            // The key is let go once the player is no longer standing or walking (actions 0 and
            // 1), and is pressed anew on the next pass.
            holdUntil(key, what, () -> condition.holds() || num("state") != 2
                    || num("player.action") != 0 && num("player.action") != 1);
        }
    }

    static Object get(Object owner, String name) throws Exception {
        if (owner instanceof Class) {
            // A Class owner means a static field.
            return field((Class<?>) owner, name).get(null);
        }
        return field(owner.getClass(), name).get(owner);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        // Each class declares its own fields, so superclasses are searched in turn.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
