import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Main game canvas: runs the update loop on a background thread and
 * delegates drawing to GameCanvas2.
 */
public final class MainCanvas extends GameCanvas implements Runnable, CommandListener {

    public static boolean quit = false;

    /** Reference to the shared game-logic/render engine. */
    public GameCanvas2 game;

    /** Reset at the start of each frame in drawFrame. */
    public static int paintCount = 0;

    /** Sentinel meaning no pending key event. */
    private static final int NO_KEY = -123123999;

    // FPS counters
    private int fpsFrames;
    private long fpsTimer;
    private final StringBuffer fpsText = new StringBuffer(16);

    /** Measured update/render time in ms; used to throttle to 83 ms per frame. */
    public static int frameTime;

    public static boolean showPending = false;
    public static boolean hidePending = false;

    // Pending key events (consumed by the game thread)
    public int pendingKeyPressed  = NO_KEY;
    public int pendingKeyReleased = NO_KEY;

    // -------------------------------------------------------------------------
    // Construction
    // -------------------------------------------------------------------------

    public MainCanvas(Display display) {
        super(false);
        setFullScreenMode(true);
        // getGraphics() is called and its result dropped before the screen size is read.
        getGraphics();

        GameCanvas2.screenWidth  = getWidth();
        GameCanvas2.screenHeight = getHeight();
        GameCanvas2.centerX      = GameCanvas2.screenWidth  / 2;
        GameCanvas2.centerY      = GameCanvas2.screenHeight / 2;
        // Screen size and centre have to be set before GameCanvas2 is built.
        game = new GameCanvas2(0);

        // The extra bits give 4 fractional bits, so the values are pixels times 16.
        GameCanvas2.scaledWidth  = GameCanvas2.screenWidth  << 4;
        GameCanvas2.scaledHeight = GameCanvas2.screenHeight << 4;
        game.requestState(0);
        // The loop starts once the sizes and the first state are set.
        new Thread(this).start();
    }

    // -------------------------------------------------------------------------
    // Game loop (background thread)
    // -------------------------------------------------------------------------

    public final void run() {
        while (!quit) {
            long frameStart = System.currentTimeMillis();

            // FPS counting
            fpsFrames++;
            if (frameStart - fpsTimer > 500L) {
                fpsTimer = frameStart;
                fpsText.delete(0, fpsText.length());
                fpsText.append("FPS: ");
                // The count covers 500 ms, so doubling it gives frames per second.
                fpsText.append(fpsFrames << 1);
                fpsFrames = 0;
            }

            try {
                game.update();
                // Show and hide flags set on the UI thread are handled here, after update(), so
                // they never run during it.
                if (showPending) { game.resumeMusic(); showPending = false; }
                if (hidePending) { game.pauseGame();   hidePending = false; }
            } catch (Exception e) {
                e.printStackTrace();
            }

            GameCanvas2.frameTime++;
            repaint();
            serviceRepaints();

            long t2 = System.currentTimeMillis();
            int elapsed = (int)(t2 - frameStart);
            // Cap artificial spikes
            frameTime = elapsed > 500 ? 83 : elapsed;

            // Throttle to ~12 logic ticks/sec (83 ms per frame)
            long sleep = 83 - frameTime;
            if (sleep > 0L) {
                // After sleeping, the frame is recorded as exactly 83 ms.
                frameTime = 83;
                try {
                    Thread.sleep(sleep);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            // Dispatch pending key events on the game thread, taken and cleared under the lock
            // that keyPressed and keyReleased hold, so a key queued meanwhile is kept.
            int pressed, released;
            synchronized (this) {
                pressed  = pendingKeyPressed;
                released = pendingKeyReleased;
                pendingKeyPressed = pendingKeyReleased = NO_KEY;
            }
            if (pressed != NO_KEY) {
                dispatchKey(pressed, true);
            }
            if (released != NO_KEY) {
                dispatchKey(released, false);
            }

            // Defer screen switch until safely on the game thread
            if (Main.switchToScreen) {
                Main.display.setCurrent(game.nameForm);
                Main.switchToScreen = false;
            }
        }

        // Runs only after quit is set. It shuts down the engine and then exits the MIDlet.
        GameCanvas2.stopPlayer(true);
        Main.main.exitMidlet();
    }

    // -------------------------------------------------------------------------
    // Rendering
    // -------------------------------------------------------------------------

    /** Called by the platform when it needs a full repaint. */
    public final void paint(Graphics g) {
        // Skips drawing, so the screen keeps its last image while inMenu is set.
        if (GameCanvas2.inMenu) return;
        drawFrame(g);
    }

    /** Render one frame: clear screen, call game.render(). */
    private void drawFrame(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);

        // Per-frame counters have to be zeroed before render() adds to them.
        paintCount = 0;
        ImageCache.totalDrawMillis  = 0L;
        ImageCache.regionDrawMillis = 0L;
        ImageCache.drawCount        = 0;

        try {
            game.render(g);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // -------------------------------------------------------------------------
    // Input
    // -------------------------------------------------------------------------

    /** Queue key-press for processing on the game thread. */
    public final synchronized void keyPressed(int keyCode) {
        // Only records the key code. dispatchKey() runs later on the game thread.
        pendingKeyPressed = keyCode;
    }

    /** Queue key-release for processing on the game thread. */
    public final synchronized void keyReleased(int keyCode) {
        pendingKeyReleased = keyCode;
    }

    // -------------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------------

    /** Queue the show notification for the game thread. */
    public final void showNotify() {
        showPending = true;
    }

    /** Queue the hide notification for the game thread. */
    public final void hideNotify() {
        hidePending = true;
    }

    public final void commandAction(Command command, Displayable displayable) {}

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    /**
     * Map a platform keyCode to GameCanvas2 key codes
     * (15 = up, 16 = right, 17 = down, 18 = left, 19/20 = soft keys, 21 = select).
     * Tries getGameAction() and getKeyName() as fallbacks for platforms
     * with non-standard key events.
     */
    private void dispatchKey(int keyCode, boolean pressed) {
        int gameAction = -1234;
        String keyName = "";

        // getKeyName may throw for unknown codes. Any failure leaves the -1234 and "" defaults in
        // place.
        try {
            gameAction = getGameAction(keyCode);
            keyName    = getKeyName(keyCode).toLowerCase();
        } catch (Exception e) {}

        int mapped = keyCode;
        boolean isKeypad = true;

        // Normalise common keyCodes
        switch (Math.abs(keyCode)) {
            case -123456789:
            case 5: mapped = 21; break;
            case 1: mapped = 15; break;
            case 2: mapped = 17; break;
            case 3: mapped = 18; break;
            case 4: mapped = 16; break;
            case 6: mapped = 19; break;
            case 7: mapped = 20; break;
            default: isKeypad = false; break;
        }

        // Fall back to gameAction if no keypad match
        boolean isGameAction = true;
        // Digit keys 48–57, '*' (42) and '#' (35) pass through as they are.
        if (!isKeypad && (mapped < KEY_NUM0 || mapped > KEY_NUM9) && mapped != KEY_STAR && mapped != KEY_POUND) {
            switch (gameAction) {
                case Canvas.UP:    mapped = 15; break;
                case Canvas.LEFT:  mapped = 18; break;
                case Canvas.RIGHT: mapped = 16; break;
                case Canvas.DOWN:  mapped = 17; break;
                case Canvas.FIRE:  mapped = 21; break;
                default: isGameAction = false; break;
            }
        }

        // Fall back to key name
        if (!isGameAction && (mapped < KEY_NUM0 || mapped > KEY_NUM9) && mapped != KEY_STAR && mapped != KEY_POUND) {
            if (keyName.indexOf("soft1") != -1
                    || keyName.indexOf("softkey1") != -1
                    || keyName.indexOf("softkey 1") != -1) {
                mapped = 19;
            } else if (keyName.indexOf("soft2") != -1
                    || keyName.indexOf("softkey4") != -1
                    || keyName.indexOf("softkey 4") != -1) {
                mapped = 20;
            } else if (keyName.indexOf("soft3") != -1
                    || keyName.indexOf("navi-center") != -1
                    || keyName.indexOf("center") != -1
                    || keyName.indexOf("select") != -1) {
                mapped = 21;
            } else if (keyName.indexOf("left") != -1) {
                mapped = 18;
            } else if (keyName.indexOf("right") != -1) {
                mapped = 16;
            } else if (keyName.indexOf("up") != -1) {
                mapped = 15;
            } else if (keyName.indexOf("down") != -1) {
                mapped = 17;
            }
        }

        if (pressed) {
            // Negative codes that are not mapped are passed on as their absolute value.
            game.keyPressed(Math.abs(mapped));
        } else {
            game.keyReleased(Math.abs(mapped));
        }
    }

    /** Ignore size-change notifications. */
    public final void sizeChanged(int w, int h) {}
}
