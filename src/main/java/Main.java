/*
 * Loads the text strings and the saved progress, then shows the game canvas. startApp does all of
 * this once per instance. It reads strings.txt into GameCanvas2.strings. On a first run it seeds
 * every record slot with defaults. On later runs it reads the player name, total score, unlocks,
 * level scores and high scores back into GameCanvas2's statics. Only after that does it build the
 * MainCanvas, load music and make the canvas current.
 */
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: loads the strings and the saved progress, then shows the MainCanvas.
 */
public final class Main extends MIDlet {

    public static Display display;

    public static MainCanvas mc;

    public static Main main;

    /** Set by the menu; the game thread then shows the name form. */
    public static boolean switchToScreen = false;

    protected void startApp() {
        // MIDP calls startApp again when a paused MIDlet resumes, so this guard keeps a resume
        // from reloading data and building a second canvas.
        if (main == this) {
            return;
        }
        main = this;
        display = Display.getDisplay(this);
        GameCanvas2.strings = readLines(GameCanvas2.resourcePath("strings.txt"));

        // Record ids follow the order of first writing, so indices 0..7 go in ascending order.
        if (GameCanvas2.isFirstRun()) {
            GameCanvas2.saveRecord("1", 0);
            GameCanvas2.saveRecord("", 1);
            GameCanvas2.resetProgress();
            GameCanvas2.saveRecord("", 3);
            GameCanvas2.saveRecord(String.valueOf(GameCanvas2.totalScore), 4);
            GameCanvas2.saveRecord(GameCanvas2.playerName, 5);
            GameCanvas2.saveHighScores();
            GameCanvas2.saveScores();
        } else {
            GameCanvas2.playerName = GameCanvas2.loadRecord(5);
            // Slot 4 holds the total as decimal text, written that way on first run; anything that
            // is not a number would make parseInt throw here.
            GameCanvas2.totalScore = Integer.parseInt(GameCanvas2.loadRecord(4));
            GameCanvas2.loadUnlocks();
            GameCanvas2.loadScores();
            GameCanvas2.loadHighScores();
        }

        // The canvas is built only after the static progress fields are filled in either branch.
        mc = new MainCanvas(display);
        GameCanvas2.loadMusic();
        display.setCurrent(mc);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void exitMidlet() {
        notifyDestroyed();
    }

    /** One string a line, UTF-8. */
    private static String[] readLines(String path) {
        // A string is kept only when a '\n' ends it, so text after the last newline is dropped;
        // "a\nb\n" gives {"a", "b"}.
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        try {
            InputStreamReader reader = new InputStreamReader(Main.class.getResourceAsStream(path), "UTF-8");
            for (int c = reader.read(); c != -1; c = reader.read()) {
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
