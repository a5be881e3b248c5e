/*
 * JUnit tests of the game's rules, run against one game that startPhone boots for the whole class.
 * They read and write numbered records through GameCanvas2's static helpers. They also drive the
 * private high-score insert by reflection, check ObjectList ordering and growth, and steer
 * ListMenu with key codes. Every test works on GameCanvas2's static fields and shared records, so
 * one test's values, such as playerName or highScoreNames, stay in place for the tests after it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the menus: the record helpers, the high-score table, ObjectList and ListMenu. */
public class RulesTest {
    /**
     * Created once in startPhone; every ListMenu built here takes it as its owner.
     */
    static GameCanvas2 game;

    @BeforeClass
    public static void startPhone() {
        // Runs before start, so the records that firstRunWritesEveryRecordInOrder reads are the
        // ones this start writes.
        Phone.wipe();
        game = Phone.start();
    }

    @AfterClass
    public static void stopPhone() {
        Phone.stop();
    }

    @Test
    public void firstRunWritesEveryRecordInOrder() {
        assertFalse(GameCanvas2.isFirstRun());
        // Record 2 holds one "true|" or "false|" per level, eleven in all, with only the first two
        // levels unlocked; each field ends with the separator.
        assertEquals("true|true|false|false|false|false|false|false|false|false|false|", GameCanvas2.loadRecord(2));
        assertEquals("0", GameCanvas2.loadRecord(4));
        assertEquals(GameCanvas2.playerName, GameCanvas2.loadRecord(5));
        assertTrue(GameCanvas2.loadRecord(6).startsWith(GameCanvas2.highScoreNames[0] + "\t"));
        assertEquals("0|0|0|0|0|0|0|0|0|0|0|", GameCanvas2.loadRecord(7));
        // The first run writes nothing past record 7, so loadRecord gives null here.
        assertNull(GameCanvas2.loadRecord(8));
    }

    @Test
    public void savedProgressReadsBack() {
        GameCanvas2.unlockedLevels[4] = true;
        GameCanvas2.levelScores[3] = 321;
        GameCanvas2.saveScores();
        GameCanvas2.resetProgress();
        assertFalse(GameCanvas2.unlockedLevels[4]);
        GameCanvas2.unlockedLevels[4] = true;
        // saveScores left record 2 alone, so reloading it brings back the first-run false for
        // level 4 and overwrites the true set just above.
        GameCanvas2.loadUnlocks();
        assertFalse(GameCanvas2.unlockedLevels[4]);
        assertTrue(GameCanvas2.unlockedLevels[1]);
        GameCanvas2.loadScores();
        assertEquals(321, GameCanvas2.levelScores[3]);

        // An unparsable field keeps the value it had; the last field needs no separator.
        GameCanvas2.saveRecord("5|x|7", 7);
        // Fields parse in order: "5" gives 5, "x" fails and leaves the 0 from resetProgress, and
        // the last field gives 7.
        GameCanvas2.loadScores();
        assertEquals(5, GameCanvas2.levelScores[0]);
        assertEquals(0, GameCanvas2.levelScores[1]);
        assertEquals(7, GameCanvas2.levelScores[2]);
    }

    @Test
    public void highScoreInsertionKeepsTheTableSorted() throws Exception {
        // insertHighScore is private and static, hence getDeclaredMethod, setAccessible and invoke
        // with a null target.
        Method insert = GameCanvas2.class.getDeclaredMethod("insertHighScore");
        insert.setAccessible(true);
        // These copies hold the table from before the insert, so the shifted rows can be checked
        // against them.
        String[] names = GameCanvas2.highScoreNames.clone();
        int[] values = GameCanvas2.highScoreValues.clone();
        GameCanvas2.playerName = "new";

        // A tie goes above the equal score; the last row drops off.
        GameCanvas2.totalScore = values[2];
        insert.invoke(null);
        assertEquals("new", GameCanvas2.highScoreNames[2]);
        assertEquals(names[2], GameCanvas2.highScoreNames[3]);
        assertEquals(names[8], GameCanvas2.highScoreNames[9]);
        assertEquals(values[8], GameCanvas2.highScoreValues[9]);

        // With the names emptied, only the reload from the record can bring "new" back, which
        // shows the insert was saved.
        GameCanvas2.highScoreNames = new String[10];
        GameCanvas2.loadHighScores();
        assertEquals("new", GameCanvas2.highScoreNames[2]);

        // Lower than every row: the table stays, the total is still saved.
        int[] before = GameCanvas2.highScoreValues.clone();
        GameCanvas2.totalScore = 1;
        insert.invoke(null);
        assertArrayEquals(before, GameCanvas2.highScoreValues);
        // Record 4 stores the total as decimal text.
        assertEquals("1", GameCanvas2.loadRecord(4));
    }

    private static Entity entity() {
        // The proxy answers every call with null; the list tests need only distinct object
        // identities.
        return (Entity) Proxy.newProxyInstance(Entity.class.getClassLoader(), new Class[] {Entity.class}, (p, m, a) -> null);
    }

    @Test
    public void objectListHoldsEachEntityOnceAndGrows() {
        ObjectList list = new ObjectList(2);
        Entity a = entity(), b = entity(), c = entity();
        list.add(a);
        list.add(b);
        // Adding a present item moves it to the end and does not store it twice, leaving b then a
        // with count 2.
        list.add(a);
        assertEquals(2, list.count);
        assertSame(b, list.getItem(0));
        assertSame(a, list.getItem(1));
        // This is the third item in a list made with room for two, so the list has to grow.
        list.add(c);
        assertEquals(3, list.count);
        assertSame(c, list.peekItem(2));
        // Removing b shifts a and c down one slot each.
        list.remove(b);
        assertSame(a, list.getItem(0));
        assertSame(c, list.getItem(1));
        list.trimToSize();
        // After trimToSize the list has no spare room, so this add has to grow it again.
        list.add(b);
        assertSame(b, list.getItem(2));
        list.clear();
        assertEquals(0, list.count);
    }

    private static ListMenu menu(String[] items, boolean wrap) {
        // Bitmap font: 6 px a glyph, rows of 10 px, so 60 x 30 shows three rows.
        ListMenu menu = new ListMenu(60, 30, 0, 0, "", false, game, 2, 0);
        menu.wrapAround = wrap;
        menu.showNumbered(items, 1);
        return menu;
    }

    @Test
    public void textWrapsAtWordsNewlinesAndLongWords() {
        ListMenu.bitmapFont = GameCanvas2.loadSprite(1);
        ListMenu text = new ListMenu(60, 30, 0, 0, "", false, game, 2, 0);
        // Lines: "AAAA BBBB", "CC", "DDDD EEEE", "XXXXXXXXX", "XXXXX".
        text.showList(new String[] {"AAAA BBBB CC\nDDDD EEEE XXXXXXXXXXXXXX"}, 4);
        // Five wrapped lines with three visible rows allow at most two lines of scroll, so three
        // presses of down (17) end at top 2.
        text.handleKey(17);
        text.handleKey(17);
        text.handleKey(17);
        assertEquals(2, text.topIndex);
        text.resetScroll();
        assertEquals(0, text.topIndex);
    }

    @Test
    public void selectionStopsOrWrapsAtTheEnds() {
        ListMenu stops = menu(new String[] {"A", "B", "C", "D", "E"}, false);
        // Up (15) at the first item without wrapAround stays at index 0.
        stops.handleKey(15);
        assertEquals(0, stops.selectedIndex);
        for (int i = 0; i < 6; i++) stops.handleKey(17);
        assertEquals("E", stops.getSelectedItem());
        // With only three rows showing, reaching E at index 4 must scroll the top past 0.
        assertTrue(stops.topIndex > 0);
        // A page is three rows, so the selection goes from index 4 to 1 (B) and the top back to 0.
        stops.scrollPages(1);
        assertEquals("B", stops.getSelectedItem());
        assertEquals(0, stops.topIndex);

        ListMenu wraps = menu(new String[] {"A", "B", "C"}, true);
        // With wrapAround, up from A goes to the last item and down from C goes back to A.
        wraps.handleKey(15);
        assertEquals("C", wraps.getSelectedItem());
        wraps.handleKey(17);
        assertEquals("A", wraps.getSelectedItem());
    }

    @Test
    public void aMenuBuiltWithoutArrowsShowsTextWithThem() {
        // System font, no alignment ever set, arrows asked for only after construction.
        ListMenu menu = new ListMenu(60, 30, 0, 0, "", false, game, 1, 0);
        menu.setItemsWithArrow(new String[] {"one two three four five six seven eight nine ten"}, 2);
        // The test passes if wrapping and painting with arrows throw nothing.
        menu.paint(Image.createImage(100, 60).getGraphics(), 0, 0);
    }

    @Test
    public void regionsAreCulledOnTheTranslatedScreen() {
        Image screen = Image.createImage(GameCanvas2.screenWidth, GameCanvas2.screenHeight);
        Graphics g = screen.getGraphics();
        int[] pixel = new int[1];
        // Reads pixel (5, 20) before drawing, to compare against afterwards.
        screen.getRGB(pixel, 0, 1, 5, 20, 1, 1);
        int blank = pixel[0];
        // Scrolled 500 down: the region at map y 510 shows at screen y 10.
        g.translate(0, -500);
        // The 30 x 33 region lands at map y 510..543, shown at screen y 10..43, which covers pixel
        // (5, 20); a change there means it was not culled against the untranslated coordinates.
        ImageCache.getImage(GameCanvas2.spriteNames[23]).drawRegion(g, 0, 0, 30, 33, 0, 0, 510, Graphics.TOP | Graphics.LEFT);
        screen.getRGB(pixel, 0, 1, 5, 20, 1, 1);
        assertTrue(pixel[0] != blank);
    }
}
