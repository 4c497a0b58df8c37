import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GM in MicroEmulator's Headless host inside the test JVM, loaded from target/classes by
 * the host's own MIDlet class loader as a phone would load the jar (one start per JVM: surefire
 * forks a new JVM for each test class). Keys go in through the display; the game's fields are
 * read and written by name, since its classes are the host's copies, not the test's.
 */
final class Game {

    static Object midlet;
    static Object screen;

    static void start(String... hostArgs) throws Exception {
        String[] args = new String[hostArgs.length + 3];
        System.arraycopy(hostArgs, 0, args, 0, hostArgs.length);
        args[hostArgs.length] = "--appclasspath";
        args[hostArgs.length + 1] = "target/classes";
        args[hostArgs.length + 2] = "GM";
        Headless.main(args);
        waitFor("GM to start", () -> MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GM")
                && get(MIDletBridge.getCurrentMIDlet(), "canvas") != null);
        midlet = MIDletBridge.getCurrentMIDlet();
        screen = get(midlet, "canvas");
    }

    /** Starts the game, answers the sound question and waits for the main menu. */
    static void toMenu() throws Exception {
        start();
        waitFor("the sound question", () -> num("state") == 1 && num("menu.state") == 9);
        press(-21);
        waitFor("the main menu", () -> num("state") == 1 && num("menu.state") == 0);
    }

    /** From a fresh start: picks "new game" in the menu and waits for level 1 to be played. */
    static void newGame() throws Exception {
        toMenu();
        press(-20);
        waitFor("level 1 to begin", () -> num("state") == 2);
    }

    static void press(int key) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        Thread.sleep(150);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        Thread.sleep(100);
    }

    /** Holds a key until the condition holds (or the time runs out), then lets it go. */
    static void holdUntil(int key, String what, Condition condition) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        try {
            waitFor(what, condition);
        } finally {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
            Thread.sleep(100);
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception {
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
            if (Character.isUpperCase(part.charAt(0))) {
                value = type(part);
                continue;
            }
            int bracket = part.indexOf('[');
            value = get(value, bracket < 0 ? part : part.substring(0, bracket));
            if (bracket >= 0) {
                value = Array.get(value, Integer.parseInt(part.substring(bracket + 1, part.length() - 1)));
            }
        }
        return value;
    }

    static int num(String path) throws Exception {
        return ((Number) get(path)).intValue();
    }

    static boolean is(String path) throws Exception {
        return (Boolean) get(path);
    }

    /** Sets the last field of a path, e.g. set("player.hp", 10). */
    static void set(String path, Object value) throws Exception {
        int dot = path.lastIndexOf('.');
        Object owner = dot < 0 ? screen : get(path.substring(0, dot));
        String name = path.substring(dot + 1);
        field(owner instanceof Class ? (Class<?>) owner : owner.getClass(), name).set(owner instanceof Class ? null : owner, value);
    }

    /** Calls a method by name on the object at a path ("" for the screen). */
    static Object call(String path, String method, Object... args) throws Exception {
        Object owner = path.isEmpty() ? screen : get(path);
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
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

    /** A game class as the host loaded it. */
    static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, screen.getClass().getClassLoader());
    }

    /** How many pixels the sprite's own draw changes on a blank room-sized image of the current room. */
    static int drawnPixels(String sprite) throws Exception {
        int background = 0x123456;
        Image image = Image.createImage(176, 224);
        Graphics g = image.getGraphics();
        g.setColor(background);
        g.fillRect(0, 0, 176, 224);
        Game.call(sprite, "draw", g, Game.num("roomX"), Game.num("roomY"));
        int[] pixels = new int[176 * 224];
        image.getRGB(pixels, 0, 176, 0, 0, 176, 224);
        int drawn = 0;
        for (int pixel : pixels) {
            drawn += (pixel & 0xffffff) != background ? 1 : 0;
        }
        return drawn;
    }

    static Object get(Object owner, String name) throws Exception {
        if (owner instanceof Class) {
            return field((Class<?>) owner, name).get(null);
        }
        return field(owner.getClass(), name).get(owner);
    }

    private static Field field(Class<?> type, String name) throws Exception {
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
