package Main;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import unnamed.Constants;

/**
 * Runs the game in the headless MicroEmulator inside the test JVM (once per JVM) and drives it:
 * keys, touches, waiting for frames or conditions, and reading private scene state. Surefire
 * starts a fresh JVM for each test class, so each class gets a fresh game.
 */
public final class GameHarness {
    /** Time limit of waits; frames slow down on a busy machine. */
    public static final long TIMEOUT_MS = 30000;
    /** The canvas adds this to its tick counter once a frame. */
    private static final int TICK_STEP = 13;
    private static volatile Throwable crash;

    private GameHarness() {
    }

    /** Starts the emulator with Main.GameMidlet unless it runs, and waits for the first scene. */
    public static synchronized GameCanvas start() {
        if (GameCanvas.instance == null) {
            System.setProperty("java.awt.headless", "true");
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
                crash = e;
                e.printStackTrace();
            });
            Thread boot = new Thread(() -> org.microemu.app.Headless.main(new String[] {
                "--rms", "memory", "--appclassloader", "system", "Main.GameMidlet"}), "emulator");
            boot.setDaemon(true);
            boot.start();
            await("the MIDlet to start", () -> GameCanvas.instance != null && get(GameCanvas.instance, "gameThread") != null
                    && org.microemu.MIDletBridge.getCurrentMIDlet() == GameMidlet.self);
        }
        return GameCanvas.instance;
    }

    public static Scene scene() {
        return GameCanvas.currentScene;
    }

    /** Presses and releases a key as the emulator does (on a thread other than the game loop). */
    public static void press(int keyCode) {
        GameCanvas.instance.keyPressed(keyCode);
        GameCanvas.instance.keyReleased(keyCode);
    }

    public static void touch(int x, int y) {
        GameCanvas.instance.pointerPressed(x, y);
    }

    /** The canvas' frame counter; it stands still while the game is paused. */
    public static int ticks() {
        return getInt(GameCanvas.instance, "tickCount");
    }

    /** Waits until the game loop has run n more frames. */
    public static void frames(int n) {
        final int target = ticks() + n * TICK_STEP;
        await(n + " frames", () -> ticks() >= target);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    public static void await(String what, BooleanSupplier condition) {
        await(what, TIMEOUT_MS, condition);
    }

    /** Waits until the condition holds; fails on timeout or once the game thread has died. */
    public static void await(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            if (crash != null) {
                throw new AssertionError("a game thread died while waiting for " + what, crash);
            }
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMs + " ms waiting for " + what);
            }
            sleep(5);
        }
    }

    /** Waits until a scene of this type is current and no switch is pending. */
    public static <T extends Scene> T waitScene(final Class<T> type) {
        await(type.getSimpleName(), () -> type.isInstance(GameCanvas.currentScene) && GameCanvas.nextScene == null);
        return type.cast(GameCanvas.currentScene);
    }

    /** Switches as a scene would (canvas.switchScene(id)) and waits for the new scene. */
    public static <T extends Scene> T switchTo(int id, Class<T> type) {
        await("the end of a scene switch", () -> !(GameCanvas.currentScene instanceof LoadingScene));
        GameCanvas.instance.switchScene(id);
        return waitScene(type);
    }

    /**
     * A fresh title screen (GameScreen state 10, menu loaded), skipping the intro cutscene as a
     * finished one does. Its menu follows the save present now.
     */
    public static GameScreen title() {
        skipIntro();
        final GameScreen screen = switchTo(3, GameScreen.class);
        await("the title", () -> getInt(screen, "state") == 10 && get(screen, "menuAnimation") != null);
        return screen;
    }

    /** Marks the intro cutscene as seen (as its wipe does), so the title opens without it. */
    public static void skipIntro() {
        if (Constants.wipeWidth == 0) {
            Constants.wipeWidth = 30;
        }
    }

    /** Stops the game loop (as hideNotify does) and waits out the frame in progress. */
    public static void hold() {
        GameCanvas.instance.hideNotify();
        int ticks;
        do {
            ticks = ticks();
            sleep(200);
        } while (ticks != ticks());
    }

    public static void release() {
        GameCanvas.instance.showNotify();
    }

    public static void deleteSave() {
        try {
            RecordStore.deleteRecordStore("cosplay");
        } catch (Exception e) {
            // There was none.
        }
    }

    /** A pixel of the frame last drawn (0xRRGGBB). */
    public static int pixel(int x, int y) {
        int[] rgb = new int[1];
        ((Image) get(GameCanvas.instance, "backBuffer")).getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    public static Object get(Object target, String name) {
        try {
            return field(target, name).get(target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    public static int getInt(Object target, String name) {
        return ((Number) get(target, name)).intValue();
    }

    public static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object target, String name) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // Look in the superclass.
            }
        }
        throw new AssertionError("no field " + name + " in " + target.getClass());
    }
}
