import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs the real MIDlet in MicroEmulator without a display, presses the emulator's
 * keys and reads the canvas's fields.
 */
final class Game {
    // MIDP key codes as MicroEmulator sends them
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final String[] STORES = {"open", "lost", "shoulei", "wudi", "mission_mark", "highmark"};

    static GameCanvas canvas;
    static Display display;
    // what the running canvas's runGameLoop returned, null while it runs
    static volatile Boolean loopResult;

    /** Starts the MIDlet once per JVM and waits for its canvas. */
    static GameCanvas boot() throws Exception {
        if (GameMidlet.instance == null) {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "320", "240", "--appclassloader", "system",
                        "GameMidlet"});
                }
            });
            t.setDaemon(true);
            t.start();
            waitFor("the MIDlet's canvas", new Callable<Boolean>() {
                public Boolean call() {
                    return current() instanceof GameCanvas;
                }
            }, 20000);
            waitFor("the MIDlet's game loop", () -> running(), 20000);
        }
        canvas = (GameCanvas)current();
        display = Display.getDisplay(GameMidlet.instance);
        return canvas;
    }

    /**
     * Stops the running game loop, clears the stores and starts a new canvas with its own loop, as
     * the MIDlet does.
     */
    static GameCanvas fresh() throws Exception {
        boot();
        stop();
        setStatic("keyBits", 0);
        // ticks every 25 ms instead of 100, so the tests wait less
        setStatic("tickMillis", 25);
        for (int i = 0; i < STORES.length; ++i) {
            try {
                RecordStore.deleteRecordStore(STORES[i]);
            } catch (Exception e) {
                // not there yet
            }
        }
        return start();
    }

    /** Ends the running game loop, as a restart of the phone would, and waits until it is out. */
    static void stop() throws Exception {
        setStatic("running", false);
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getMethodName().equals("runGameLoop")) {
                    thread.getKey().join(10000);
                }
            }
        }
        setStatic("quitRequested", false);
    }

    static boolean running() throws Exception {
        return (Boolean)field("running").get(null) && !(Boolean)field("quitRequested").get(null);
    }

    /** A new canvas on the MIDlet's display, its loop on a thread of its own. */
    static GameCanvas start() throws Exception {
        canvas = new GameCanvas();
        display.setCurrent(canvas);
        final GameCanvas c = canvas;
        loopResult = null;
        Thread loop = new Thread(new Runnable() {
            public void run() {
                loopResult = c.runGameLoop();
            }
        });
        loop.setDaemon(true);
        loop.start();
        return canvas;
    }

    /** A fresh game taken from the sound prompt (sound off) through the opening to the menu. */
    static GameCanvas toMenu() throws Exception {
        fresh();
        waitState(90, 10000);
        press(RIGHT_SOFT);
        waitState(0, 30000);
        return canvas;
    }

    /** From the menu through the new-game screen (98) to its next screen. */
    static void newGame() throws Exception {
        choose(0);
        waitState(98, 5000);
        waitFor("the new-game screen to take keys", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return getInt("newGameStep") >= 11;
            }
        }, 15000);
        press(FIRE);
    }

    /** A fresh game, its activation set paid by the test, in play on stage 1. */
    static GameCanvas play() throws Exception {
        toMenu();
        MenuItem activation = (MenuItem)get("frontSprite");
        activation.sent = activation.total;
        newGame();
        waitState(1, 10000);
        return canvas;
    }

    /** Moves the menu to the entry and chooses it. */
    static void choose(int entry) throws Exception {
        while (getInt("mainMenuIndex") < entry) {
            press(DOWN);
        }
        press(FIRE);
    }

    static Displayable current() {
        try {
            return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        } catch (Exception e) {
            return null;
        }
    }

    /** Presses the key, holds it for two ticks of the game loop and waits until both are handled. */
    static void press(int keyCode) throws Exception {
        down(keyCode);
        handled();
        final int start = getInt("tickCount");
        waitFor("two ticks with the key down", () -> !running() || (getInt("tickCount") - start + 10000) % 10000 >= 2, 5000);
        up(keyCode);
        handled();
    }

    /** Waits until the emulator has run the canvas's handlers for every key sent so far. */
    static void handled() throws Exception {
        final AtomicBoolean done = new AtomicBoolean();
        display.callSerially(() -> done.set(true));
        waitFor("the key handled", () -> done.get() || !(current() instanceof GameCanvas), 30000);
    }

    static void down(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
    }

    static void up(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    }

    static Field field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) throws Exception {
        return field(name).get(canvas);
    }

    static int getInt(String name) throws Exception {
        return ((Number)get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(canvas, value);
    }

    static void setStatic(String name, Object value) throws Exception {
        field(name).set(null, value);
    }

    static int state() throws Exception {
        return getInt("state");
    }

    static void waitState(final int state, long ms) throws Exception {
        waitFor("state " + state, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return state() == state && !Boolean.TRUE.equals(get("inputLocked"));
            }
        }, ms);
    }

    static void waitFor(String what, Callable<Boolean> condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " in state " + state()
                        + (Boolean.TRUE.equals(get("inputLocked")) ? ", input locked" : ""));
            }
            Thread.sleep(20);
        }
    }
}
