/*
 * Checks the logo, splash and menu screens by pressing keys on the running MIDlet through Phone
 * and polling GameCanvas2 fields. Each test starts from a wiped record store, so startApp takes
 * its first-run branch, and each ends with Phone.stop. The number of DOWN presses before FIRE is
 * how each test picks a menu entry. In the main menu these are play, high scores, help, about,
 * music, sound and quit, at positions 0 to 6. States 0, 1, 2 and 3 are reached in that order:
 * logo, splash, menus, play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The jobs of the logo, the splash and the menus, played through the real MIDlet. */
public class MenuTest {

    @Before
    public void firstRun() {
        Phone.wipe();
    }

    @After
    public void end() {
        Phone.stop();
    }

    @Test
    public void logoAnswersSetMusicAndSplashLeadsToMenu() {
        // On the logo, the left soft key turns music on and the right one turns it off; both move
        // on to state 1.
        GameCanvas2 g = Phone.start();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> g.state == 1);
        assertTrue(GameCanvas2.musicOn);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> g.state == 2);
        assertSame(g.mainMenu, g.activeMenu);
        // The MIDlet is stopped here so the second start below runs a new instance on the same
        // store; @After then stops that instance too.
        Phone.stop();

        GameCanvas2 h = Phone.start();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> h.state == 1);
        assertFalse(GameCanvas2.musicOn);
    }

    @Test
    public void highScoresShowTenRows() {
        GameCanvas2 g = Phone.toMenu();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertSame(g.highScoreMenu, g.activeMenu);
        String table = g.highScoreMenu.getSelectedItem();
        // The whole table is one item whose rows are joined by '\n', so splitting it gives ten
        // rows.
        assertEquals(10, table.split("\n").length);
        assertTrue(table.indexOf(GameCanvas2.highScoreNames[0]) != -1);
        Phone.press(Phone.RIGHT_SOFT);
        assertSame(g.mainMenu, g.activeMenu);
    }

    @Test
    public void helpAndAboutShowTheirTexts() {
        GameCanvas2 g = Phone.toMenu();
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        assertSame(g.helpMenu, g.activeMenu);
        assertEquals(GameCanvas2.strings[30], g.helpMenu.getSelectedItem());
        // FIRE on the help page goes back to the main menu with help still selected, so one DOWN
        // reaches about.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertSame(g.aboutMenu, g.activeMenu);
        assertEquals(GameCanvas2.strings[31], g.aboutMenu.getSelectedItem());
    }

    @Test
    public void musicAndSoundItemsSwitch() {
        GameCanvas2 g = Phone.toMenu();
        Phone.press(Phone.DOWN, 4);
        Phone.press(Phone.FIRE);
        // toMenu pressed the right soft key on the logo, so music starts off and the first FIRE
        // turns it on.
        assertTrue(GameCanvas2.musicOn);
        assertEquals("Music on", g.mainMenu.getSelectedItem());
        Phone.press(Phone.FIRE);
        assertFalse(GameCanvas2.musicOn);
        assertEquals("Music off", g.mainMenu.getSelectedItem());
        // toMenu does not fix sound, so its value is read first and only the flip is checked.
        boolean sound = GameCanvas2.soundOn;
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(!sound, GameCanvas2.soundOn);
        assertEquals(sound ? "Sound off" : "Sound on", g.mainMenu.getSelectedItem());
    }

    @Test
    public void newPlayerNameIsSavedAndSurvivesRestart() {
        GameCanvas2 g = Phone.toMenu();
        // In the play menu, entry 0 continues and entry 1 asks for a new player's name.
        Phone.press(Phone.FIRE);
        assertSame(g.playMenu, g.activeMenu);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Main.display.getCurrent() == g.nameForm);
        // The form's commands are sent straight to the game's CommandListener rather than through
        // the form.
        g.commandAction(g.cancelCommand, g.nameForm);
        Phone.waitFor(() -> Main.display.getCurrent() == Main.mc);
        assertSame(g.playMenu, g.activeMenu);

        // A level is unlocked by hand so the test can see that confirming a new name clears the
        // unlocks. The selection is still on the new-player entry, so FIRE opens the form again.
        GameCanvas2.unlockedLevels[5] = true;
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Main.display.getCurrent() == g.nameForm);
        g.nameField.setString("zed");
        g.commandAction(g.okCommand, g.nameForm);
        Phone.waitFor(() -> Main.display.getCurrent() == Main.mc);
        assertSame(g.levelMenu, g.activeMenu);
        assertFalse(GameCanvas2.unlockedLevels[5]);
        // The name goes to record slot 5, which startApp reads back on a later run.
        assertEquals("zed", GameCanvas2.loadRecord(5));
        Phone.stop();

        // The name is cleared in memory so that only the reload on start can bring "zed" back.
        GameCanvas2.playerName = "";
        Phone.start();
        assertEquals("zed", GameCanvas2.playerName);
    }

    @Test
    public void levelListStartsUnlockedAndBannersLocked() {
        GameCanvas2 g = Phone.toMenu();
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertSame(g.levelMenu, g.activeMenu);
        // After a first run, level 2 is locked: choosing it records lockedLevel 2 and stays in the
        // menus. Level 1 is unlocked and starts play with levelIndex 1.
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        assertEquals(2, g.lockedLevel);
        assertEquals(2, g.state);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> g.state == 3);
        assertEquals(1, GameCanvas2.levelIndex);
    }

    @Test
    public void quitAndRightSoftKeyCloseTheMidlet() {
        Phone.toMenu();
        MIDlet game = Main.main;
        // Quit, entry 6, ends the MIDlet: MicroEmulator drops its context and MainCanvas.quit is
        // set.
        Phone.press(Phone.DOWN, 6);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> MIDletBridge.getMIDletContext(game) == null);
        assertTrue(MainCanvas.quit);

        // The first instance is destroyed, so toMenu starts a new one; on that main menu the right
        // soft key quits as well.
        Phone.toMenu();
        MIDlet again = Main.main;
        assertNotSame(game, again);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> MIDletBridge.getMIDletContext(again) == null);
    }
}
