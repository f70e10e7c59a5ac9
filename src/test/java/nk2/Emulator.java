package nk2;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts nk2.nk2Main in MicroEmulator headless, from the classes folder that Maven builds, and
 * drives its canvas through keyPressed and keyReleased. One emulator a JVM: Surefire forks a JVM
 * for each test class.
 */
public final class Emulator {

    /**
     * Raw key codes, passed to keyPressed as they are, not through getKeyCode.
     */
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;
    /**
     * 42 is the '*' character, Canvas.KEY_STAR.
     */
    public static final int STAR = 42;

    public static Canvas canvas;
    /**
     * Headless.main runs once a JVM; canvas can be null again after restart() while started stays
     * true.
     */
    private static boolean started;

    private Emulator() {
    }

    /** Starts the MIDlet once and waits for its canvas. */
    public static Canvas start() throws Exception {
        if (canvas == null) {
            if (!started) {
                started = true;
                Headless.main(new String[] {"--appclasspath", System.getProperty("midlet.classes"), "nk2.nk2Main"});
            }
            // startApp builds the canvas after Headless.main returns, so the field is polled until
            // it is set.
            waitFor(() -> gameCanvas() != null, 10000);
            canvas = gameCanvas();
        }
        return canvas;
    }

    /** Starts the MIDlet again after it was destroyed, as the phone's launcher does. */
    public static Canvas restart() throws Exception {
        Field instance = Common.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Common.class.getMethod("initMIDlet", boolean.class).invoke(instance.get(null), true);
        // Cleared after initMIDlet so start() waits for the new MIDlet's canvas, not the destroyed
        // one.
        canvas = null;
        return start();
    }

    private static Canvas gameCanvas() {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        try {
            return (Canvas) midlet.getClass().getField("canvas").get(midlet);
        } catch (Exception e) {
            return null;
        }
    }

    /** Starts the MIDlet and waits for the main menu after the flash and the logo. */
    public static Canvas startAtMenu() throws Exception {
        start();
        waitFor(() -> state() == 105, 15000);
        return canvas;
    }

    /** From the main menu: New game, then waits until the first level is played. */
    public static void newGame() throws Exception {
        startAtMenu();
        // Waits only for the menu to be left, then separately for play (state 1).
        pressUntil(key(Canvas.FIRE), () -> state() != 105);
        waitFor(() -> state() == 1, 10000);
    }

    public static int x() {
        return intField("playerX");
    }

    /** The player's top in pixels (playerY is 20.12 fixed point). */
    public static int y() {
        // Example: 401408 >> 12 = 98, since 98 * 4096 = 401408.
        return intField("playerY") >> 12;
    }

    /** Holds left or right until the player reaches x, or stops for good. */
    public static void walkTo(int x) throws Exception {
        // Already at x holds left and returns at once, because x() <= x is already true.
        boolean right = x > x();
        holdUntil(key(right ? Canvas.RIGHT : Canvas.LEFT), () -> right ? x() >= x : x() <= x, 20000);
        // Lets the last step settle before the next action reads the position.
        Thread.sleep(100);
    }

    /** Holds a direction until the player has not moved for a second. */
    public static void walkUntilStopped(int gameAction) throws Exception {
        int code = key(gameAction);
        down(code);
        try {
            int last;
            do {
                last = x();
                // A blocked player keeps the same x across one second, which ends the loop.
                Thread.sleep(1000);
            } while (x() != last);
        } finally {
            up(code);
        }
    }

    /** Presses * until the game leaves play (a door, a switch or the locked message). */
    public static void use() throws Exception {
        pressUntil(STAR, () -> state() != 1);
    }

    /** Walks to the exit door left of the start, uses it and waits for the next level. */
    public static void takeExit(int doorX) throws Exception {
        int level = intField("levelNumber");
        walkTo(doorX);
        use();
        // && binds before ||, so state 117 alone ends the wait; the last exit leads there, not to
        // a new level.
        waitFor(() -> intField("levelNumber") != level && state() == 1 || state() == 117, 20000);
    }

    /** Fire, then waits for the swing to end and for what it knocks loose to land. */
    public static void swing() throws Exception {
        press(key(Canvas.FIRE));
        Thread.sleep(1200);
    }

    /** The index of the first object of a type, or -1. */
    public static int objectOfType(int type) {
        byte[] types = (byte[]) field("objectType");
        // Bounded by objectCount, not the array length.
        for (int i = 0; i < intField("objectCount"); i++) {
            if (types[i] == type) {
                return i;
            }
        }
        return -1;
    }

    public static byte flagAt(int row, int col) {
        // Row-major: on a 60-wide map, row 7 column 20 is index 440.
        return ((byte[]) field("tileFlags"))[row * intField("mapWidth") + col];
    }

    public static int key(int gameAction) {
        // Needs start() first; canvas is null until then.
        return canvas.getKeyCode(gameAction);
    }

    public static void down(int keyCode) throws Exception {
        call("keyPressed", keyCode);
    }

    public static void up(int keyCode) throws Exception {
        call("keyReleased", keyCode);
    }

    /** A short press: held for a few frames so the game's loop sees it. */
    public static void press(int keyCode) throws Exception {
        down(keyCode);
        // 150 ms is long enough for the game's loop to see the key down.
        Thread.sleep(150);
        up(keyCode);
        Thread.sleep(100);
    }

    /** Presses a key again until the game shows the press took effect. */
    public static void pressUntil(int keyCode, BooleanSupplier done) throws Exception {
        // At most 10 presses, then up to 3 s more before the wait fails.
        for (int i = 0; i < 10 && !done.getAsBoolean(); i++) {
            press(keyCode);
        }
        waitFor(done, 3000);
    }

    /**
     * Holds 3 (the jump to the right) until the player reaches x. The jump's rise and reach
     * follow the frames it is held for, so it is held by position, not by time.
     */
    public static void jumpRightTo(int x) throws Exception {
        // 51 is the '3' character, Canvas.KEY_NUM3.
        holdUntil(51, () -> x() >= x, 3000);
    }

    /** Holds a key until the game shows the press took effect. */
    public static void holdUntil(int keyCode, BooleanSupplier done, long millis) throws Exception {
        down(keyCode);
        try {
            waitFor(done, millis);
        } finally {
            up(keyCode);
        }
    }

    /** Holds a key for the given time. */
    public static void hold(int keyCode, long millis) throws Exception {
        down(keyCode);
        Thread.sleep(millis);
        up(keyCode);
        Thread.sleep(60);
    }

    public static int state() {
        return intField("gameState");
    }

    public static Object field(String name) {
        try {
            // Only the canvas's own class is searched, not its superclasses.
            Field f = canvas.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(canvas);
        } catch (ReflectiveOperationException e) {
            // Turned into a failure rather than an error, like a failed assertion.
            throw new AssertionError(e);
        }
    }

    public static int intField(String name) {
        // Number covers byte, short, int and long fields.
        return ((Number) field(name)).intValue();
    }

    public static Object call(String name, Object... args) throws Exception {
        for (Method m : canvas.getClass().getDeclaredMethods()) {
            // Matches by name and argument count only; the first such method wins, and boxed ints
            // are unboxed by invoke.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(canvas, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    public static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // The condition is checked before the deadline, so one true at the last poll still
            // passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + millis + " ms");
            }
            Thread.sleep(20);
        }
    }
}
