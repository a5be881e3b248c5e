import java.io.File;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/** Starts the real MIDlet in MicroEmulator's headless mode, in this JVM, and drives it by keys. */
final class Phone {
    /**
     * Raw key codes, passed straight to keyPressed.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** The file record store lives here, so a test can restart the MIDlet on the same data. */
    static final File HOME = new File("target/phone-home").getAbsoluteFile();

    static {
        // Runs before any start and applies to the whole JVM.
        System.setProperty("user.home", HOME.getPath());
    }

    /** Deletes the record store, so the next start is a first run. */
    static void wipe() {
        File store = new File(HOME, ".microemulator/suite-null/data.rs");
        // The result is ignored: if no store exists, the next start is already a first run.
        store.delete();
    }

    static GameCanvas2 start() {
        // Cleared first, or the new game loop would end as soon as it starts.
        MainCanvas.quit = false;
        // A new process would start the menus at their first step.
        try {
            // menuStep is private, hence the reflection. paused is reset with it.
            java.lang.reflect.Field step = GameCanvas2.class.getDeclaredField("menuStep");
            step.setAccessible(true);
            step.setInt(null, 0);
            GameCanvas2.paused = false;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        // The system class loader lets the test read the same GameCanvas2 statics as the running
        // MIDlet.
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "file", "Main"});
        // Waits for a new instance, since stop clears the old one.
        waitFor(() -> GameCanvas2.instance != null && GameCanvas2.instance.state == 0);
        return GameCanvas2.instance;
    }

    /** Ends the game loop as quitting does, and waits for its last tick. */
    static void stop() {
        MainCanvas.quit = true;
        sleep(400);
        GameCanvas2.instance = null;
    }

    static void press(int key) {
        Main.mc.keyPressed(key);
        sleep(250);
        Main.mc.keyReleased(key);
        sleep(150);
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; i++) press(key);
    }

    /** From the logo with music off to the main menu, the panel slid into place. */
    static GameCanvas2 toMenu() {
        GameCanvas2 g = start();
        press(RIGHT_SOFT);
        waitFor(() -> g.state == 1);
        press(FIRE);
        waitFor(() -> g.state == 2);
        press(LEFT);
        return g;
    }

    /** Holds a key for more than 3 frames, as dismissing a message needs. */
    static void hold(int key) {
        Main.mc.keyPressed(key);
        long start = GameCanvas2.frameTime;
        // More than 4 ticks after the press, so at least 5 frames see the key held.
        waitFor(() -> GameCanvas2.frameTime > start + 4);
        Main.mc.keyReleased(key);
        sleep(150);
    }

    /** From the logo through play, continue and the level list into the level, intro done. */
    static GameCanvas2 startLevel(int level) {
        GameCanvas2 g = toMenu();
        press(FIRE);
        press(FIRE);
        // Unlocked first so any level can be chosen. DOWN counts from the top of the list.
        GameCanvas2.unlockedLevels[level] = true;
        press(DOWN, level);
        press(FIRE);
        waitFor(() -> g.state == 3 && g.player != null);
        waitFor(() -> g.messageShown);
        hold(FIRE);
        return g;
    }

    /** Dismisses the messages before the jump, fires while the swing is outside the middle, waits for the fall. */
    static void launch(GameCanvas2 g) {
        int ready = GameCanvas2.levelIndex == 0 || GameCanvas2.levelIndex == 11 ? 0 : -1;
        waitFor(() -> {
            if (g.messageShown) {
                hold(LEFT);
            } else if (g.scriptStep == ready && (g.player.angle < 60 || g.player.angle > 140)) {
                // During the intro, fire first skips it.
                press(FIRE);
            }
            return g.player.state == 2;
        });
    }

    /** Waits until layer 1 has scrolled to the depth, dismissing any message on the way. */
    static void fallTo(GameCanvas2 g, int depth) {
        waitFor(() -> {
            if (g.messageShown) hold(LEFT);
            // Also returns once the fall ends, so a crash doesn't run into the 60 second timeout.
            return g.layerRects[1][1] <= -depth || g.player.state != 2;
        }, 60000);
    }

    static void waitFor(BooleanSupplier condition) {
        waitFor(condition, 15000);
    }

    static void waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            // An AssertionError reports a timeout as a test failure.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            sleep(50);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
