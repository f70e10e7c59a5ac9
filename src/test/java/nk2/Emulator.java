package nk2;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts nk2.nk2Main in MicroEmulator headless, from the classes folder that Maven builds, and
 * drives its canvas through keyPressed and keyReleased. One emulator a JVM: Surefire forks a JVM
 * for each test class.
 */
public final class Emulator {

    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;
    public static final int STAR = 42;

    public static Canvas canvas;

    private Emulator() {
    }

    /** Starts the MIDlet once and waits for its canvas. */
    public static Canvas start() throws Exception {
        if (canvas == null) {
            Headless.main(new String[] {"--appclasspath", System.getProperty("midlet.classes"), "nk2.nk2Main"});
            waitFor(() -> MIDletBridge.getCurrentMIDlet() != null, 10000);
            Object midlet = MIDletBridge.getCurrentMIDlet();
            waitFor(() -> {
                try {
                    return midlet.getClass().getField("canvas").get(midlet) != null;
                } catch (Exception e) {
                    return false;
                }
            }, 10000);
            canvas = (Canvas) midlet.getClass().getField("canvas").get(midlet);
        }
        return canvas;
    }

    /** Starts the MIDlet and waits for the main menu after the flash and the logo. */
    public static Canvas startAtMenu() throws Exception {
        start();
        waitFor(() -> state() == 105, 15000);
        return canvas;
    }

    public static int key(int gameAction) {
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
        Thread.sleep(150);
        up(keyCode);
        Thread.sleep(100);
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
            Field f = canvas.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(canvas);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static int intField(String name) {
        return ((Number) field(name)).intValue();
    }

    public static void setField(String name, Object value) {
        try {
            Field f = canvas.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(canvas, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static Object call(String name, Object... args) throws Exception {
        for (Method m : canvas.getClass().getDeclaredMethods()) {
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
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + millis + " ms");
            }
            Thread.sleep(20);
        }
    }
}
