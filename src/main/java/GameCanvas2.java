/*
 * Runs a J2ME game through five screen states (logo, splash, menu, play and loading) from public
 * update, render and key methods on one shared instance. A state change is only requested at
 * first; update applies it at the end of a frame by switching to the loading state and running
 * changeState on a new thread. changeState releases the old state's sprites and menus, loads the
 * next state's sprite group through ImageCache and builds its objects, and only then makes that
 * state current. Play scrolls a four-layer world read from level files in 1/16-pixel steps, tests
 * the player against its objects and runs per-level scripts, timers and win checks. Unlocks, level
 * scores, total, player name and the high-score table are kept as text in one record store, and
 * MIDI players supply the music.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The class is the game controller rather than a Canvas. It implements Runnable so
 * applyStateChange can run changeState on a loader thread, PlayerListener so a track can restart
 * when it ends, and CommandListener for the player-name form.
 */
public final class GameCanvas2 implements Runnable, PlayerListener, CommandListener {
    /**
     * Set by the constructor; loadMusic and playMusic register it as the listener on each player
     * they create, so music must not be set up before a GameCanvas2 exists.
     */
    public static GameCanvas2 instance;
    /**
     * Written by applyStateChange just before the switch and read by changeState to decide which
     * state's sprites, menus and lists to release; it is -1 until the first change.
     */
    public int previousState = -1;
    // 0 logo, 1 splash, 2 menu, 3 game, 4 loading
    public int state = 4;
    /**
     * Target of the running state change. While state is 4, render reads it to pick the loading
     * background and the divisor for the progress bar; with the initial -1 the loading screen is a
     * plain white fill with no bar.
     */
    public int nextState = -1;
    /**
     * Volatile because loadLevelData raises it on the loader thread while render reads it for the
     * bar; applyStateChange zeroes it before each load starts.
     */
    public static volatile int loadProgress = 0;
    /**
     * Set by loadLevelData to the number of entity records plus marked sprites, plus two on level
     * 0. The play-loading bar divides by it, and render skips that bar while it is still 0 so
     * nothing is divided by zero.
     */
    private int progressTotal = 0;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public Font font;
    public static boolean soundOn = true;
    public static boolean musicOn = true;
    /**
     * Passed to VolumeControl.setLevel, which takes 0 to 100; only the path with preloaded false
     * uses it.
     */
    public static int volume = 50;
    public static int pendingTrack = -1;
    /**
     * Read as a frame counter: animations and blinks step when frameTime % n hits a value, and
     * timings compare it with stored start frames.
     */
    public static long frameTime;
    /**
     * Set to frameTime when a state finishes loading and when a locked level is picked;
     * drawLockedBanner shows its banner for 18 frames after this value.
     */
    public static long stateStartTime;
    /**
     * Frame of the last key press on a message; update closes the message 5 frames later and
     * keyReleased after 3. A value of 0 means no press is pending, which is why both checks also
     * test it against 0.
     */
    private static long pauseStartTime;
    /**
     * While true updateGame is skipped; set by the pause keys, by pauseGame and by showMessage
     * with its pause flag.
     */
    public static boolean paused = false;
    /**
     * Text table read by fixed index throughout; it must be filled before the constructor runs,
     * because the constructor reads entries 3, 4, 5, 15 and 86.
     */
    public static String[] strings;
    public static final Random random = new Random();
    public Sprite menuBackground;
    public Jumper player;
    private Sprite dialSprite;
    public Sprite startSprite;
    private Sprite exhaustSprite;
    /**
     * Set by pauseGame; resumeMusic restarts the current track only when it is set.
     */
    public static boolean wasHidden = false;
    /**
     * True while the name form replaces the canvas; pauseGame and resumeMusic do nothing while it
     * is set, and commandAction clears it on both OK and cancel.
     */
    public static boolean inMenu = false;
    /**
     * Which ListMenu takes keys and is painted, as set by setMenu: 0 main, 1 high scores, 2 help,
     * 3 about, 4 play, 5 level list, 6 player count, 7 pause, 8 message.
     */
    private int menuIndex = -1;
    public ListMenu mainMenu;
    public ListMenu highScoreMenu;
    public ListMenu helpMenu;
    public ListMenu aboutMenu;
    public ListMenu playMenu;
    public ListMenu levelMenu;
    public ListMenu playersMenu;
    public ListMenu pauseMenu;
    public ListMenu messageMenu;
    /**
     * Assigned by setMenu; update compares it with the box menus to return to the main menu once
     * the open one has scrolled to its end.
     */
    public ListMenu activeMenu;
    /**
     * True while a score, help or about box is open; drawIntroScreen then hides hudSprites 2 and
     * 3.
     */
    public boolean panelShown = false;
    public boolean pauseShown = false;
    public boolean messageShown = false;
    /**
     * Corner positions of the two soft-key label tabs. They are evaluated when the instance is
     * created, so screenWidth and screenHeight must already be set by then.
     */
    public int[][] hudPositions = { { -7, screenHeight - 17 }, { screenWidth - 39, screenHeight - 17 } };
    /**
     * Both caches are indexed by the third column of menuBarLayout; drawMenuFrame draws
     * spriteCacheAlt first and spriteCache over it.
     */
    public Sprite[] spriteCache = new Sprite[4];
    public Sprite[] spriteCacheAlt = new Sprite[4];
    public Sprite[] cloudSprites = new Sprite[4];
    public int panelWidth = 80;
    public int panelHeight = 49;
    /**
     * Each row is {x offset, y offset, sprite cache index} measured from the panel's top-left
     * corner; drawMenuFrame walks the rows in order.
     */
    private static final int[][] menuBarLayout = new int[][] {
        { -9, -10, 1 }, { -9, 33, 3 }, { 16, 33, 3 }, { 46, 33, 3 }, { 60, -10, 1 }, { 29, -11, 3 }, { 2, -10, 3 }
    };
    private String[] menuItems;
    /**
     * One entry per level of the level menu. levelMenu.itemEnabled points at this same array, so
     * replacing it, as resetProgress does, requires pointing the menu at the new one.
     */
    public static boolean[] unlockedLevels = new boolean[11];
    public static int[] levelScores = new int[unlockedLevels.length];
    /**
     * Replaced from the name form, whose field holds at most 5 characters; saved as record 5 and
     * written into the high-score table by insertHighScore.
     */
    public static String playerName = "amigo";
    public Form nameForm;
    public TextField nameField;
    public Command okCommand;
    public Command cancelCommand;
    public static int totalScore = 0;
    /**
     * Parallel arrays kept in descending score order; insertHighScore shifts both together and
     * saveHighScores stores them as record 6.
     */
    public static String[] highScoreNames = new String[] {
        "ace", "bolt", "comet", "dart", "echo", "flint", "gale", "hawk", "ion", "jet"
    };
    public static int[] highScoreValues = new int[] {
        2154, 1932, 1834, 1543, 1452, 1411, 1403, 1399, 1264, 823
    };
    public static Sprite bitmapFont;
    public static Sprite digitFontImages;
    /**
     * Where select and back keys lead on the menu screen: 0 main, 1 play menu, 2 level list, 3
     * player count, and 11, 12 and 13 the score, help and about boxes.
     */
    private static int menuStep = 0;
    /**
     * Index into levelRules, the level file name and the music table in update; 11 is the
     * shared-play mode.
     */
    public static int levelIndex = 3;
    /**
     * Soft-key captions drawn in the bottom corners of the menu screen; drawIntroScreen also sizes
     * the label tabs from their lengths.
     */
    private static String leftLabel;
    private static String rightLabel;
    public Sprite logoSprite;
    public boolean musicStarted;
    /**
     * requestState only records the wish here; update applies it after the frame's own work, so a
     * state never changes part-way through an update.
     */
    private boolean stateChangePending;
    private int requestedState;
    /**
     * Used only when preloaded is false; with preloaded true the players built by loadMusic and
     * currentMusicPlayer are used instead.
     */
    public static Player musicPlayer;
    public static int musicTrack;
    /**
     * Set by stopPlayer so the end-of-media event a stop can cause does not restart the track;
     * playerUpdate clears it on the next event other than stopped.
     */
    public static boolean ignoreEnd;
    /**
     * Chooses between the players built once by loadMusic (true) and a player created per track by
     * playMusic (false).
     */
    public static boolean preloaded;
    public static Player[] musicPlayers;
    public static Player currentMusicPlayer;
    public static final String[] musicFiles;
    /**
     * When false the sound toggle is removed from the main and pause menus.
     */
    public static boolean soundToggleVisible;
    /**
     * Rows are {x, y, frame period} for hudSprites; rows 7 to 9 are alternative positions for
     * hudSprites[7], chosen by hudSprites[6]'s current frame.
     */
    public final int[][] hudLayout;
    public Sprite[] hudSprites;
    /**
     * Vertical slide of the menu panel; it starts at screenHeight and drops to 0 in
     * drawIntroScreen, and keyPressed passes keys to the menus only once it is 0.
     */
    public int scrollOffset;
    /**
     * Points of two dotted lines on the menu screen: wavePoints is fixed by loadHud, while
     * waveBuffer is recomputed every frame from the slide.
     */
    public int[][] wavePoints;
    public int[][] waveBuffer;
    /**
     * Horizontal sway of the panel between -3 and 3, stepped every 8 frames by drawIntroScreen.
     */
    private int swayStep;
    private int swayOffset;
    private boolean swayRising;
    /**
     * World height in pixels after scale: scale(2592) is 1884. worldHeightFixed is the same height
     * in 1/16-pixel units, 30144.
     */
    public static final int worldHeight;
    /**
     * scale(208) is 151 and scale(104) is 75; the intro offset runs from introLimit down to
     * -introLimit.
     */
    public static final int startOffset;
    public static final int introLimit;
    public static final int worldHeightFixed;
    public static int scaledWidth;
    public static int scaledHeight;
    /**
     * Per-layer position in 1/16 pixel; moveLayer accumulates here so slow layers still move over
     * several frames.
     */
    public int[][] layerFixed;
    /**
     * Per layer {x, y, first index in objectList, object count}. The x and y are whole pixels from
     * layerFixed >> 4, and each layer's objects form one contiguous slice.
     */
    public int[][] layerRects;
    /**
     * Index 0 mirrors the pixel x, index 1 the pixel y plus worldHeight and is passed to each
     * object's move, and index 4 is 1 when clampLayers may wrap the layer, as set by
     * setScrollLocked.
     */
    public int[][] layerPosScaled;
    /**
     * Set for shared play: it keeps the dial hidden, lifts the bottom clamp in scrollLayers and
     * turns on wrapping in clampLayers.
     */
    public static boolean scrollLocked;
    /**
     * All level objects in layer order, rebuilt by loadLevelData; enemies and effects live in
     * their own lists and move with layer 1.
     */
    private ObjectList objectList;
    public ObjectList enemyList;
    public ObjectList effectList;
    private Sprite[] cloudOutlines;
    /**
     * Object kinds built as Pickup rather than Enemy when a level is read.
     */
    public int[] specialKinds;
    /**
     * Rows are {kind as text, name fragments}; markLevelSprites marks every level sprite whose
     * name contains a fragment of a matching row. Kind -1 rows are loaded for every level, -2 only
     * for level 0.
     */
    public String[][] spriteGroups;
    /**
     * Added to each layer's x when objects are moved.
     */
    public static int scrollX;
    public static boolean fastDescent;
    /**
     * Horizontal scroll returned by player.update each frame and passed to scrollLayers;
     * keyReleased zeroes it.
     */
    private int playerScroll;
    /**
     * Vertical scroll applied each frame in 1/16 pixel; set by the intro and by the player's fall,
     * and zeroed when the player stops.
     */
    public static int cameraOffset;
    /**
     * Intro fly-in progress: updateIntro lowers it by 3 a frame from introLimit, and at
     * -introLimit the intro is over.
     */
    private int introOffset;
    private Sprite[] introSprites;
    private int introPhase;
    private int introBaseX;
    private int introBaseY;
    /**
     * Divisors per intro sprite: 100 moves a sprite one pixel per unit of offset, 50 two pixels,
     * and a negative value moves it the other way.
     */
    private int[][] introSpeeds;
    private final int panelBoxWidth;
    private int panelBoxHeight;
    /**
     * Index of a locked level the player tried to open; 0 means no banner, as resetProgress
     * unlocks level 0.
     */
    public int lockedLevel;
    private Sprite messageSpinner;
    private Sprite messageFace;
    private Sprite messageFrame;
    /**
     * Set by showMessage and cleared by restartLevel; while a message shown since the last restart
     * is up, the select key does not start the jump.
     */
    public boolean messageSinceRestart;
    private int arrowAngle;
    /**
     * Top-left of the level-0 angle meter, drawn as two 29-pixel gradients side by side.
     */
    public final int barX;
    public final int barY;
    public int dialX;
    public int dialY;
    public boolean dialHidden;
    /**
     * popupTimer counts from 0 to 8 after showPopup, and at 8 the popup is hidden, so the initial
     * 8 means no popup.
     */
    public int popupValue;
    public int popupTimer;
    /**
     * 0 before the jump, 1 running, 2 won, 3 lost; checkLevelEnd sets 2 or 3.
     */
    public int levelState;
    /**
     * Per level {kills needed, score needed, seconds allowed}, where 0 disables a rule. Rows 0 to
     * 11 cover every levelIndex, shared play included.
     */
    public int[][] levelRules;
    /**
     * killCount counts goal hits from onEntityHit; timeLeft counts down seconds on timed levels.
     */
    public int killCount;
    public int timeLeft;
    /**
     * Frames since the jump ended while the level runs; at 36 checkLevelEnd is called.
     */
    public int levelTicks;
    /**
     * Set on level 1 when the goal object near the bottom is hit; a level 1 win requires it.
     */
    public boolean targetHit;
    /**
     * Number of players in shared play (the selected index plus 2); scoreIndex is the 1-based
     * current turn and scoreRecords holds each finished turn's score.
     */
    public int scoreCount;
    public int scoreIndex;
    public int[] scoreRecords;
    public Sprite pointerSprite;
    public Sprite targetArrow;
    public int arrowOffset;
    public int arrowDir;
    public ObjectList targetList;
    /**
     * Script position: -2 before the first message and -1 after it; on level 0 the values from 0
     * up to scriptSteps.length index scriptSteps.
     */
    public int scriptStep;
    /**
     * Each row starts with the layer-1 y at which that level-0 step fires, followed by object
     * kinds to mark with targetArrow. The world moves up, so later steps are more negative; the
     * last row fires when the world bottom reaches the screen, e.g. -1884 + 72 + 160 = -1652 on a
     * 160-pixel screen.
     */
    public int[][] scriptSteps;
    /**
     * Sizes of consecutive runs of spriteNames: group 0 logo (2), 1 splash (1), 2 menu (20), 3
     * level (57), 4 empty. Group numbers match state numbers, so loadBatch(nextState) loads a
     * state's run.
     */
    public static int[] spriteGroupSizes;
    /**
     * Image names read through ImageCache; positions are fixed and referenced by number throughout
     * the class.
     */
    public static String[] spriteNames;
    /**
     * Rows parallel to spriteNames: frame width, frame height and a third value that this class
     * does not read.
     */
    public static int[][] spriteSizes;
    /**
     * Maps a level-file type byte to a spriteNames index, with -1 for types that create no object;
     * the type byte is used directly as the index.
     */
    public static int[] spriteTypeIndex;

    static {
        // scale is static, so the scaled world constants below are computed as the class loads.
        musicTrack = 0;
        ignoreEnd = false;
        preloaded = true;
        // Track numbers index this array: 0 for the menu, 1 to 3 for levels as chosen in update.
        musicFiles = new String[] { "menu.mid", "bg1.mid", "bg2.mid", "bg3.mid" };
        soundToggleVisible = true;
        worldHeight = scale(2592);
        startOffset = scale(208);
        introLimit = scale(104);
        worldHeightFixed = worldHeight << 4;
        scrollLocked = false;
        scrollX = 0;
        fastDescent = false;
        cameraOffset = 0;
        spriteGroupSizes = new int[] { 2, 1, 20, 57, 0 };
        spriteNames = new String[] {
            "mq_sepm_38x35_53",
            "qmg_font_5x8",
            "s_spla1_128x128",
            "mq_sepm_38x35_53",
            "m_osm_39x39_54",
            "qmg_font_5x8",
            "gm_chm2_31x58_01",
            "gm_chmo2_31x58",
            "gm_chm1_29x59_00",
            "gm_chmo1_29x59",
            "gm_chmtr_49x31_07",
            "gm_chm3_47x32_02",
            "gm_chmo3_47x32",
            "gm_chm4_45x29_03",
            "gm_chmo4_45x29",
            "gm_chmn2_44x20_05",
            "gm_chmn1_38x18_04",
            "gm_aure_20x13_41",
            "m_nodes_27x19_57",
            "m_gldes_17x24",
            "m_oos_11x10",
            "m_krazk_9x18_56",
            "gm_wskaz_9x9",
            "g_despe_30x33_21",
            "g_sepik_46x37_25",
            "g_gsmow_33x36",
            "g_osiol_44x43_20",
            "g_aniol3_32x37_24",
            "g_kurz1_36x30_43",
            "g_glan2_28x24_23",
            "qmg_font_5x8",
            "g_chmod_36x16_09",
            "g_kurz2_27x27_44",
            "g_aniol1_33x31_22",
            "gm_chm2_31x58_01",
            "gm_chmo2_31x58",
            "gm_chm1_29x59_00",
            "gm_chmo1_29x59",
            "g_czcyfr_12x13",
            "gm_chmtr_49x31_07",
            "gm_chm3_47x32_02",
            "gm_chmo3_47x32",
            "g_chmbu_37x19_08",
            "g_balon_15x23_27",
            "g_pal3_30x46_15",
            "gm_chm4_45x29_03",
            "gm_chmo4_45x29",
            "g_bung2_38x33_12",
            "g_wska_34x34",
            "g_ow_33x33_50",
            "g_bulw_40x25_16",
            "g_bung1_36x26_11",
            "g_aniol4_30x30",
            "gm_chmn2_44x20_05",
            "g_pal2_22x37_14",
            "g_kakt1_25x31_19",
            "gm_chmn1_38x18_04",
            "g_sl_25x25_52",
            "g_tu_26x23",
            "g_papry_17x17_46",
            "g_chmsn_38x15_10",
            "g_kakt2_22x25_42",
            "g_teq_17x16_26",
            "g_boc_19x14_31",
            "g_om_23x23_49",
            "gm_aure_20x13_41",
            "g_zur_16x13_39",
            "g_zzz_16x11",
            "g_tulan2_24x11",
            "g_bal_13x19_29",
            "g_strz_15x16",
            "g_sznur_4x16",
            "g_pl_13x13_51",
            "g_blysk_6x14",
            "gm_wskaz_9x9",
            "g_strzd_13x11",
            "g_pl_11x11_51",
            "g_bull_9x6_58",
            "g_sn2_9x9",
            "g_sn1_5x5"
        };
        spriteSizes = new int[][] {
            { 38, 35, 53 },
            { 5, 8, -1 },
            { 128, 128, -1 },
            { 38, 35, 53 },
            { 39, 39, 54 },
            { 5, 8, -1 },
            { 31, 58, 1 },
            { 31, 58, -1 },
            { 29, 59, 0 },
            { 29, 59, -1 },
            { 49, 31, 7 },
            { 47, 32, 2 },
            { 47, 32, -1 },
            { 45, 29, 3 },
            { 45, 29, -1 },
            { 44, 20, 5 },
            { 38, 18, 4 },
            { 20, 13, 41 },
            { 27, 19, 57 },
            { 17, 24, -1 },
            { 11, 10, -1 },
            { 9, 18, 56 },
            { 9, 9, -1 },
            { 30, 33, 21 },
            { 46, 37, 25 },
            { 33, 36, -1 },
            { 44, 43, 20 },
            { 32, 37, 24 },
            { 36, 30, 43 },
            { 28, 24, 23 },
            { 5, 8, -1 },
            { 36, 16, 9 },
            { 27, 27, 44 },
            { 33, 31, 22 },
            { 31, 58, 1 },
            { 31, 58, -1 },
            { 29, 59, 0 },
            { 29, 59, -1 },
            { 12, 13, -1 },
            { 49, 31, 7 },
            { 47, 32, 2 },
            { 47, 32, -1 },
            { 37, 19, 8 },
            { 15, 23, 27 },
            { 30, 46, 15 },
            { 45, 29, 3 },
            { 45, 29, -1 },
            { 38, 33, 12 },
            { 34, 34, -1 },
            { 33, 33, 50 },
            { 40, 25, 16 },
            { 36, 26, 11 },
            { 30, 30, -1 },
            { 44, 20, 5 },
            { 22, 37, 14 },
            { 25, 31, 19 },
            { 38, 18, 4 },
            { 25, 25, 52 },
            { 26, 23, -1 },
            { 17, 17, 46 },
            { 38, 15, 10 },
            { 22, 25, 42 },
            { 17, 16, 26 },
            { 19, 14, 31 },
            { 23, 23, 49 },
            { 20, 13, 41 },
            { 16, 13, 39 },
            { 16, 11, -1 },
            { 24, 11, -1 },
            { 13, 19, 29 },
            { 15, 16, -1 },
            { 4, 16, -1 },
            { 13, 13, 51 },
            { 6, 14, -1 },
            { 9, 9, -1 },
            { 13, 11, -1 },
            { 11, 11, 51 },
            { 9, 6, 58 },
            { 9, 9, -1 },
            { 5, 5, -1 }
        };
        spriteTypeIndex = new int[] {
            36, 34, 40, 45, 56, 53, -1, 39, 42, 31, 60, 51, 47, -1, 54, 44, 50, -1, -1, 55, 26, 23, 33, 29,
            27, 24, 62, 43, -1, 69, -1, 63, -1, -1, -1, -1, -1, -1, -1, 66, -1, 65, 61, 28, 32, -1, 59, -1,
            -1, 64, 49, 76, 57, 3, 4, -1, 21, 18, 77, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1
        };
    }

    /**
     * Requires strings and the static screen sizes to be set beforehand. It builds the name form
     * and loads the background and the start and exhaust sprites that the loading screen draws
     * before any state has loaded.
     */
    public GameCanvas2(int initialState) {
        this.musicStarted = false;
        this.stateChangePending = false;
        this.requestedState = 0;
        this.hudLayout = new int[][] {
            { 8, screenHeight - scale(77), 14 },
            { screenWidth - 35, screenHeight - scale(60), 13 },
            { centerX - 13, 2, 1 },
            { centerX - 6, -6, 1 },
            { centerX - 3, -10, 5 },
            { 3, screenHeight - scale(70), 5 },
            { screenWidth - 39, screenHeight - scale(66), 5 },
            { screenWidth - 31, screenHeight - scale(43), 5 },
            { screenWidth - 31, screenHeight - scale(42), 5 },
            { screenWidth - 30, screenHeight - scale(42), 5 }
        };
        this.hudSprites = new Sprite[8];
        // Starts the menu panel a full screen below its resting place so it slides in.
        this.scrollOffset = screenHeight;
        this.wavePoints = new int[20][2];
        this.waveBuffer = new int[20][2];
        this.swayStep = 0;
        this.swayOffset = 0;
        this.layerFixed = new int[][] { { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } };
        this.layerRects = new int[][] { { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 } };
        this.layerPosScaled = new int[][] { { 0, 0, 0, 0, 1, -1 }, { 0, 0, 0, 0, -1, -1 }, { 0, 0, 0, 0, -1, -1 }, { 0, 0, 0, 0, 1, -1 } };
        this.objectList = new ObjectList();
        this.enemyList = new ObjectList();
        this.effectList = new ObjectList();
        this.specialKinds = new int[] { 0, 1, 2, 3, 4, 5, 7, 11, 12, 14, 15, 16, 19, 42 };
        this.spriteGroups = new String[][] {
            { "0", "chm1", "chmo1" },
            { "1", "chm2", "chmo2" },
            { "2", "chm3", "chmo3" },
            { "3", "chm4", "chmo4" },
            { "4", "chmn1" },
            { "5", "chmn2" },
            { "7", "chmtr" },
            { "8", "chmbu", "blysk" },
            { "9", "chmod" },
            { "10", "chmsn", "sn1" },
            { "11", "bung1" },
            { "12", "bung2" },
            { "14", "pal2" },
            { "15", "pal3" },
            { "16", "bulw" },
            { "19", "kakt1" },
            { "42", "kakt2" },
            { "22", "aniol1", "aure", "aniol4" },
            { "23", "glan2", "tulan", "zzz" },
            { "24", "aniol3", "aure", "aniol4", "bull" },
            { "25", "sepik", "aure" },
            { "26", "teq" },
            { "27", "balon", "sznur" },
            { "46", "papry" },
            { "29", "bal" },
            { "31", "boc" },
            { "39", "zur" },
            { "20", "osiol", "aure" },
            { "21", "despe" },
            { "43", "kurz1" },
            { "44", "kurz2" },
            { "-1", "om" },
            { "-1", "ow" },
            { "-1", "pl" },
            { "-1", "sl" },
            { "-1", "gsmow" },
            { "-1", "tu" },
            { "-1", "wskaz" },
            { "-1", "font" },
            { "-1", "czcyfr" },
            { "-1", "wska" },
            { "-2", "stp" },
            { "-2", "strz" }
        };
        this.playerScroll = 0;
        this.introOffset = centerY;
        this.introSprites = new Sprite[7];
        this.introPhase = 14;
        // Three halves of centerX, e.g. 96 when centerX is 64.
        this.introBaseX = 3 * centerX >> 1;
        this.introBaseY = centerY - 16;
        // Pairs of {x divisor, y divisor}, one per intro sprite, used by drawIntroSprites.
        this.introSpeeds = new int[][] { { 100, 100 }, { 100, 100 }, { -100, -100 }, { -50, -50 }, { -83, -83 }, { -31, -31 }, { -22, -22 } };
        this.panelBoxWidth = screenWidth - 7;
        this.lockedLevel = 0;
        this.messageSinceRestart = false;
        this.arrowAngle = 0;
        this.barX = centerX - 29;
        this.barY = centerY - 3 + 14;
        this.dialX = 0;
        this.dialY = screenHeight;
        this.dialHidden = false;
        this.popupValue = 0;
        // 8 means the popup is hidden.
        this.popupTimer = 8;
        this.levelState = 0;
        // For example, row 7 allows 35 seconds, row 10 needs a score of 4000, rows 1, 3 and 4 need
        // 10 kills and row 6 needs 6.
        this.levelRules = new int[][] {
            { 0, 0, 0 }, { 10, 0, 0 }, { 0, 0, 0 }, { 10, 0, 0 }, { 10, 0, 0 }, { 0, 0, 0 }, { 6, 0, 0 }, { 0, 0, 35 }, { 0, 0, 30 }, { 0, 0, 0 }, { 0, 4000, 0 }, { 0, 0, 0 }
        };
        this.killCount = 0;
        this.timeLeft = 0;
        this.levelTicks = 0;
        this.targetHit = false;
        this.scoreCount = 2;
        this.scoreIndex = 0;
        this.scoreRecords = new int[3];
        this.arrowOffset = 0;
        this.arrowDir = -1;
        this.targetList = new ObjectList();
        this.scriptStep = -2;
        this.scriptSteps = new int[][] { { -290 }, { -349, 11, 12, 14, 15 }, { -484, 26 }, { -639, 46 }, { -730, 27 }, { -945, 25 }, { -1128, 9 }, { -1193, 10 }, { -1507, 8 }, { -worldHeight + 72 + screenHeight } };
        // Published for static code such as loadMusic and playMusic, which register it as the
        // player listener.
        instance = this;
        leftLabel = strings[3];
        rightLabel = strings[4];
        this.nameForm = new Form(strings[15]);
        // At most 5 characters, prefilled with the current name.
        this.nameField = new TextField(" ", playerName, 5, TextField.ANY);
        this.nameForm.append(this.nameField);
        this.nameForm.append(strings[86]);
        this.okCommand = new Command(strings[3], Command.OK, 1);
        this.cancelCommand = new Command(strings[5], Command.BACK, 1);
        this.nameForm.addCommand(this.okCommand);
        this.nameForm.addCommand(this.cancelCommand);
        this.nameForm.setCommandListener(this);
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // These three sprites are drawn by render's loading state before any changeState has run.
        this.menuBackground = loadSprite(2);
        this.startSprite = loadSprite(26);
        this.startSprite.setFrames(new int[] { 0, 1, 2, 1 });
        this.exhaustSprite = loadSprite(17);
    }

    /**
     * Handles only the name form. OK starts a fresh profile: it saves the name as record 5, wipes
     * level scores and unlocks, zeroes the total in record 4 and opens the level list; both
     * commands return to the canvas and clear inMenu.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (displayable != this.nameForm) {
            return;
        }
        if (command == this.okCommand) {
            playerName = this.nameField.getString();
            saveRecord(playerName, 5);
            resetScores();
            resetProgress();
            // resetProgress allocated a new array, so the level menu must be pointed at it or it
            // would keep showing the old unlock flags.
            this.levelMenu.itemEnabled = unlockedLevels;
            totalScore = 0;
            saveRecord(String.valueOf(totalScore), 4);
            // selectLevel scrolls to the highest unlocked level, which is 1 right after
            // resetProgress.
            menuStep = 2;
            selectLevel();
            setMenu(5);
            Main.display.setCurrent(Main.mc);
            inMenu = false;
        } else {
            if (command != this.cancelCommand) {
                return;
            }
            Main.display.setCurrent(Main.mc);
            inMenu = false;
        }
    }

    /**
     * Restarts the last track after pauseGame stopped it, unless the name form is up.
     */
    public final void resumeMusic() {
        if (!inMenu && wasHidden) {
            playMusic(-1);
        }
    }

    /**
     * Stops music and, during play, pauses the game and opens the pause menu at its top; does
     * nothing while the name form is shown.
     */
    public final void pauseGame() {
        if (!inMenu) {
            stopPlayer(true);
            wasHidden = true;
            if (this.state == 3) {
                paused = true;
                this.pauseMenu.resetScroll();
                this.pauseShown = true;
            }
        }
    }

    /**
     * Per-frame logic by state; a pending state change is applied last, so the whole frame runs on
     * the old state.
     */
    public final void update() {
        switch (this.state) {
            case 0:
                // The logo advances every second frame.
                if (frameTime % 2L == 0L) {
                    this.logoSprite.nextFrame();
                }
                break;
            case 2:
                // Box menus return to the main menu by themselves once scrolled to the end.
                if (this.helpMenu.endReached && this.activeMenu == this.helpMenu || this.aboutMenu.endReached && this.activeMenu == this.aboutMenu || this.highScoreMenu.endReached && this.activeMenu == this.highScoreMenu) {
                    menuStep = 0;
                    this.panelShown = false;
                    rightLabel = strings[4];
                    setMenu(0);
                }
                break;
            case 3:
                // A message closes 5 frames after a key press on it even if the key is held;
                // pauseStartTime 0 means no press is pending.
                if (this.messageShown && !this.pauseShown && pauseStartTime + 5L < frameTime && pauseStartTime != 0L) {
                    this.messageShown = false;
                    this.messageMenu.resetScroll();
                    paused = false;
                    pauseStartTime = 0L;
                }
                // Music starts on the first play frame rather than in changeState. Tracks cycle 1,
                // 2, 3 by level, e.g. level 4 plays track 2 and shared play (11) track 3.
                if (!this.musicStarted) {
                    int[] tracks = new int[] { 1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3 };
                    this.musicStarted = true;
                    playMusic(tracks[levelIndex]);
                }
                if (!paused) {
                    this.updateGame();
                }
                // Called every play frame to keep the backlight on at full level.
                DeviceControl.setLights(0, 100);
                break;
            default:
                break;
        }
        // Applied only after this frame's update so the state switch starts from a finished frame.
        if (this.stateChangePending) {
            this.applyStateChange();
            this.stateChangePending = false;
        }
    }

    /**
     * Draws the seven frame pieces from menuBarLayout, alt set then main set, then fills the panel
     * rectangle white over their inner parts so menu text can be painted on it.
     */
    private void drawMenuFrame(Graphics graphics, int x, int y) {
        for (int i = 0; i < menuBarLayout.length; i++) {
            this.spriteCacheAlt[menuBarLayout[i][2]].setPosition(x + menuBarLayout[i][0], y + menuBarLayout[i][1]);
            this.spriteCacheAlt[menuBarLayout[i][2]].draw(graphics);
        }

        for (int i = 0; i < menuBarLayout.length; i++) {
            this.spriteCache[menuBarLayout[i][2]].setPosition(x + menuBarLayout[i][0], y + menuBarLayout[i][1]);
            this.spriteCache[menuBarLayout[i][2]].draw(graphics);
        }

        graphics.setColor(-1);
        graphics.fillRect(x, y, this.panelWidth, this.panelHeight);
    }

    /**
     * Fills both caches with the frame pieces drawMenuFrame uses; loadLevelData loads the same
     * four alt images as cloud outlines.
     */
    private final void loadMenuSprites() {
        this.spriteCacheAlt[0] = loadSprite(9);
        this.spriteCacheAlt[1] = loadSprite(7);
        this.spriteCacheAlt[2] = loadSprite(12);
        this.spriteCacheAlt[3] = loadSprite(14);
        this.spriteCache[1] = loadSprite(6);
        this.spriteCache[2] = loadSprite(11);
        this.spriteCache[0] = loadSprite(8);
        this.spriteCache[3] = loadSprite(13);
    }

    /**
     * Three drifting clouds with start positions, plus a fourth sprite that drawIntroScreen tiles
     * along the top edge.
     */
    private final void loadCloudSprites() {
        this.cloudSprites[0] = loadSprite(16);
        this.cloudSprites[0].setPosition(18, 21);
        this.cloudSprites[1] = loadSprite(15);
        this.cloudSprites[1].setPosition(screenWidth - 21, centerY);
        this.cloudSprites[2] = loadSprite(16);
        this.cloudSprites[2].setPosition(65, screenHeight - 21);
        this.cloudSprites[3] = loadSprite(10);
    }

    /**
     * Drops references so the images can be collected by the gc call in changeState.
     */
    private void clearMenuSprites() {
        for (int i = 0; i < this.spriteCache.length; i++) this.spriteCache[i] = null;
        for (int i = 0; i < this.spriteCacheAlt.length; i++) this.spriteCacheAlt[i] = null;
        for (int i = 0; i < this.cloudSprites.length; i++) this.cloudSprites[i] = null;
    }

    /**
     * Makes a menu current. Most menus are reset to their top, while the main and level menus keep
     * their selection.
     */
    private void setMenu(int index) {
        this.menuIndex = index;
        switch (this.menuIndex) {
            case 0:
                this.activeMenu = this.mainMenu;
                break;
            case 1:
                this.highScoreMenu.resetScroll();
                this.activeMenu = this.highScoreMenu;
                break;
            case 2:
                this.helpMenu.resetScroll();
                this.activeMenu = this.helpMenu;
                break;
            case 3:
                this.aboutMenu.resetScroll();
                this.activeMenu = this.aboutMenu;
                break;
            case 4:
                this.playMenu.resetScroll();
                this.activeMenu = this.playMenu;
                break;
            case 5:
                this.activeMenu = this.levelMenu;
                break;
            case 6:
                this.playersMenu.resetScroll();
                this.activeMenu = this.playersMenu;
                break;
            case 7:
                this.pauseMenu.resetScroll();
                this.activeMenu = this.pauseMenu;
                break;
            case 8:
                this.messageMenu.resetScroll();
                this.activeMenu = this.messageMenu;
                break;
            default:
                break;
        }
    }

    /**
     * Paints the menus shown inside the small frame panel; box menus are painted by drawMenuBox.
     */
    private void drawMenuBar(Graphics graphics, int x, int y) {
        switch (this.menuIndex) {
            case 0:
                this.mainMenu.paint(graphics, x, y);
                break;
            case 4:
                this.playMenu.paint(graphics, x, y);
                break;
            case 5:
                this.levelMenu.paint(graphics, x, y);
                break;
            case 6:
                this.playersMenu.paint(graphics, x, y);
                break;
            case 7:
                this.pauseMenu.paint(graphics, x, y);
                break;
            default:
                break;
        }
    }

    /**
     * Box menus get a white rounded panel with a black outline, with content placed 8 pixels down
     * and 5 to the left of the box corner.
     */
    private void drawMenuBox(Graphics graphics, int x, int y) {
        switch (this.menuIndex) {
            case 1:
                graphics.setColor(-1);
                graphics.fillRoundRect(x, y, this.panelBoxWidth, this.panelBoxHeight, 20, 15);
                graphics.setColor(-16777216);
                graphics.drawRoundRect(x, y, this.panelBoxWidth, this.panelBoxHeight, 20, 15);
                this.highScoreMenu.paint(graphics, x - 5, y + 8);
                break;
            case 2:
                graphics.setColor(-1);
                graphics.fillRoundRect(x, y, this.panelBoxWidth, this.panelBoxHeight, 20, 15);
                graphics.setColor(-16777216);
                graphics.drawRoundRect(x, y, this.panelBoxWidth, this.panelBoxHeight, 20, 15);
                this.helpMenu.paint(graphics, x - 5, y + 8);
                break;
            case 3:
                graphics.setColor(-1);
                graphics.fillRoundRect(x, y, this.panelBoxWidth, this.panelBoxHeight, 20, 15);
                graphics.setColor(-16777216);
                graphics.drawRoundRect(x, y, this.panelBoxWidth, this.panelBoxHeight, 20, 15);
                this.aboutMenu.paint(graphics, x - 5, y + 8);
                break;
            default:
                break;
        }
    }

    /**
     * Builds every menu on the menu screen. Main items are strings 6 to 12, with entries 4 and 5
     * replaced by the music and sound labels plus an on or off suffix (strings 1 or 2); keyPressed
     * matches items by substring, so the suffix does not stop a match.
     */
    private void buildMenus() {
        this.menuItems = copyRange(strings, 6, 12);
        if (musicOn) {
            this.menuItems = setString(this.menuItems, strings[10] + " " + strings[1], 4);
        } else {
            this.menuItems = setString(this.menuItems, strings[10] + " " + strings[2], 4);
        }

        if (soundToggleVisible) {
            if (soundOn) {
                this.menuItems = setString(this.menuItems, strings[11] + " " + strings[1], 5);
            } else {
                this.menuItems = setString(this.menuItems, strings[11] + " " + strings[2], 5);
            }
        } else {
            // Removing the sound entry moves the last entry up one place; main-menu choices are
            // matched by text, so nothing else has to change.
            this.menuItems = removeAt(this.menuItems, 5);
        }

        // Sized from panelWidth and panelHeight to fit inside the frame panel; fitToContent then
        // adapts it to the items.
        this.mainMenu = new ListMenu(this.panelWidth, this.panelHeight, 3, 2, "", false, this, 2, 0);
        this.mainMenu.showNumbered(this.menuItems, Graphics.HCENTER);
        this.mainMenu.fitToContent();
        this.highScoreMenu = new ListMenu(this.panelBoxWidth, this.panelBoxHeight - 16, 3, 2, strings[7], true, this, 2, 10);
        this.highScoreMenu.endMarker = true;
        this.helpMenu = new ListMenu(this.panelBoxWidth, this.panelBoxHeight - 16, 0, 2, strings[8], true, this, 1, 10);
        this.helpMenu.showList(new String[] { strings[30] }, Graphics.LEFT);
        this.helpMenu.fitToContent();
        this.helpMenu.endMarker = true;
        this.aboutMenu = new ListMenu(this.panelBoxWidth, this.panelBoxHeight - 16, 0, 2, strings[9], true, this, 1, 10);
        this.aboutMenu.showList(new String[] { strings[31] }, Graphics.LEFT);
        this.aboutMenu.fitToContent();
        this.aboutMenu.endMarker = true;
        this.playMenu = new ListMenu(this.panelWidth, this.panelHeight, 0, 0, "", false, this, 1, 0);
        this.playMenu.showNumbered(copyRange(strings, 14, 16), Graphics.HCENTER);
        this.playMenu.fitToContent();
        this.levelMenu = new ListMenu(this.panelWidth, this.panelHeight, 0, 0, "", false, this, 1, 0);
        // Eleven entries, strings 18 to 28, one per unlock flag; itemEnabled shares
        // unlockedLevels, so an unlock shows without rebuilding the menu.
        this.levelMenu.numbered = true;
        this.levelMenu.showNumbered(copyRange(strings, 18, 28), Graphics.LEFT);
        this.levelMenu.itemColor = -65536;
        this.levelMenu.itemEnabled = unlockedLevels;
        this.levelMenu.fitToContent();
        this.playersMenu = new ListMenu(this.panelWidth, this.panelHeight, 0, 0, "", false, this, 1, 0);
        // The three entries stand for 2, 3 and 4 players; keyPressed turns the selected index into
        // scoreCount by adding 2.
        this.playersMenu.showNumbered(new String[] { "2 " + strings[90], "3 " + strings[90], "4 " + strings[90] }, Graphics.HCENTER);
        this.playersMenu.fitToContent();
    }

    /**
     * Pause items are strings 32 to 36, with entries 2 and 3 becoming music and sound labels with
     * an on or off suffix, as in buildMenus.
     */
    private void buildPauseMenu() {
        this.menuItems = copyRange(strings, 32, 36);
        if (musicOn) {
            this.menuItems = setString(this.menuItems, strings[10] + " " + strings[1], 2);
        } else {
            this.menuItems = setString(this.menuItems, strings[10] + " " + strings[2], 2);
        }

        if (soundToggleVisible) {
            if (soundOn) {
                this.menuItems = setString(this.menuItems, strings[11] + " " + strings[1], 3);
            } else {
                this.menuItems = setString(this.menuItems, strings[11] + " " + strings[2], 3);
            }
        } else {
            this.menuItems = removeAt(this.menuItems, 3);
        }

        this.pauseMenu = new ListMenu(this.panelWidth, this.panelHeight, 3, 0, "", false, this, 2, 0);
        this.pauseMenu.showNumbered(this.menuItems, Graphics.HCENTER);
        this.pauseMenu.fitToContent();
    }

    /**
     * Drops all menus; changeState rebuilds those the next state needs.
     */
    private void clearMenus() {
        this.menuItems = null;
        this.mainMenu = null;
        this.highScoreMenu = null;
        this.helpMenu = null;
        this.aboutMenu = null;
        this.playMenu = null;
        this.levelMenu = null;
        this.playersMenu = null;
        this.pauseMenu = null;
        this.messageMenu = null;
        this.activeMenu = null;
    }

    /**
     * Draws the current state; the play and menu screens are handed to drawPlayScreen and
     * drawIntroScreen.
     */
    public final void render(Graphics graphics) {
        graphics.setFont(this.font);
        switch (this.state) {
            case 0:
                graphics.setColor(-1);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                this.logoSprite.draw(graphics);
                ListMenu.drawBitmapText(graphics, strings[87], centerX, this.logoSprite.posY + this.logoSprite.height + 5, false, Graphics.TOP | Graphics.HCENTER);
                ListMenu.drawBitmapText(graphics, strings[88], 1, screenHeight - 1 - bitmapFont.height, false, Graphics.TOP | Graphics.LEFT);
                ListMenu.drawBitmapText(graphics, strings[89], screenWidth - 1, screenHeight - 1 - bitmapFont.height, false, Graphics.TOP | Graphics.RIGHT);
                return;
            case 1:
                this.menuBackground.setPosition(0, 0);
                this.menuBackground.draw(graphics);
                graphics.setColor(-1);
                // The prompt shows on frames where frameTime % 8 is 3 to 7, so it blinks off 3 of
                // every 8 frames.
                if (frameTime % 8L > 2L) {
                    graphics.setColor(-1);
                    graphics.drawString(strings[92], screenWidth - 4, screenHeight - this.font.getHeight() - 3, Graphics.TOP | Graphics.RIGHT);
                    return;
                }
                break;
            case 2:
                drawIntroScreen(graphics);
                return;
            case 3:
                drawPlayScreen(graphics);
                return;
            case 4: {
                // Loading into the menu or play shows the animated start sprite on a coloured
                // fill; other loads get a plain white screen.
                if (this.nextState != 2 && this.nextState != 3) {
                    graphics.setColor(-1);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.setColor(-16777216);
                } else {
                    if (frameTime % 2L == 0L) {
                        this.startSprite.nextFrame();
                    }
                    if (frameTime % 6L == 0L) {
                        this.exhaustSprite.nextFrame();
                    }
                    graphics.setColor(13823737);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    this.startSprite.setPosition(centerX - this.startSprite.width / 2, centerY - this.startSprite.height / 2);
                    // The exhaust sits in from the start sprite's right edge by 5/4 of its own
                    // width.
                    this.exhaustSprite.setPosition(this.startSprite.posX + this.startSprite.width - 5 * (this.exhaustSprite.width >> 2), this.startSprite.posY + (this.exhaustSprite.height >> 2));
                    this.startSprite.draw(graphics);
                    this.exhaustSprite.draw(graphics);
                }

                graphics.setColor(-16776961);
                if (this.nextState == 1) {
                    if (this.menuBackground != null) {
                        this.menuBackground.setPosition(0, 0);
                        this.menuBackground.draw(graphics);
                    }
                    graphics.setColor(3460864);
                    // Bar width is (screenWidth - 4) * loadProgress / divisor, e.g. with
                    // screenWidth 128 and 10 of 21 it is 124 * 10 / 21 = 59 pixels.
                    graphics.fillRoundRect(2, screenHeight - 7, (screenWidth - 4) * loadProgress / (spriteGroupSizes[2] + 1), 5, 2, 2);
                } else if (this.nextState == 3) {
                    if (this.progressTotal > 0) {
                        graphics.fillRoundRect(2, screenHeight - 7, (screenWidth - 4) * loadProgress / this.progressTotal, 5, 2, 2);
                    }
                } else if (this.nextState >= 0) {
                    // Other targets divide by their group size, e.g. 2 for the logo and 20 for the
                    // menu.
                    graphics.fillRoundRect(2, screenHeight - 7, (screenWidth - 4) * loadProgress / spriteGroupSizes[this.nextState], 5, 2, 2);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Stores record 2 as each flag's text followed by "|", e.g. "true|true|false|...|".
     */
    private static void saveUnlocks() {
        String text = new String();

        for (int i = 0; i < unlockedLevels.length; i++) {
            text = text + String.valueOf(unlockedLevels[i]) + "|";
        }

        saveRecord(text, 2);
    }

    /**
     * Starts a new profile: levels 0 and 1 unlocked, all level scores zero, and the flags saved at
     * once.
     */
    public static void resetProgress() {
        unlockedLevels = new boolean[11];
        levelScores = new int[unlockedLevels.length];
        unlockedLevels[0] = true;
        unlockedLevels[1] = true;
        saveUnlocks();
    }

    /**
     * Scrolls the level list to the highest unlocked index; with levels 0 to 3 unlocked it lands
     * on 3.
     */
    private void selectLevel() {
        int last = 0;

        for (int i = 0; i < unlockedLevels.length; i++) {
            if (unlockedLevels[i]) {
                last = i;
            }
        }

        if (this.levelMenu != null) {
            this.levelMenu.scrollPages(last);
        }
    }

    /**
     * Parses record 2 back into the flags; any text other than exactly "true" reads as false, and
     * flags past the stored count keep their values.
     */
    public static void loadUnlocks() {
        Vector vector = split(loadRecord(2), "|");

        for (int i = 0; i < vector.size(); i++) {
            unlockedLevels[i] = parseBool((String) vector.elementAt(i));
        }
    }

    /**
     * Record 7 holds each level's best score followed by "|".
     */
    public static void saveScores() {
        String text = new String();

        for (int i = 0; i < levelScores.length; i++) {
            text = text + String.valueOf(levelScores[i]) + "|";
        }

        saveRecord(text, 7);
    }

    private static void resetScores() {
        levelScores = new int[unlockedLevels.length];
        saveScores();
    }

    /**
     * Entries that fail to parse leave the existing score in place.
     */
    public static void loadScores() {
        Vector vector = split(loadRecord(7), "|");

        for (int i = 0; i < vector.size(); i++) {
            try {
                levelScores[i] = Integer.parseInt((String) vector.elementAt(i));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Exact, case-sensitive comparison.
     */
    public static boolean parseBool(String text) {
        if (text.compareTo("true") == 0) {
            return true;
        }
        return false;
    }

    /**
     * Record 6 holds one line per row, name and score separated by a tab.
     */
    public static void saveHighScores() {
        String text = new String();

        for (int i = 0; i < highScoreNames.length; i++) {
            text = text + highScoreNames[i] + "\t" + highScoreValues[i] + "\n";
        }

        saveRecord(text, 6);
    }

    /**
     * Rows missing from the record keep their defaults; a row whose score does not parse takes the
     * stored name but keeps its old score.
     */
    public static void loadHighScores() {
        Vector lines = split(loadRecord(6), "\n");

        for (int i = 0; i < lines.size(); i++) {
            Vector fields = split((String) lines.elementAt(i), "\t");
            highScoreNames[i] = (String) fields.elementAt(0);

            try {
                highScoreValues[i] = Integer.parseInt((String) fields.elementAt(1));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Saves the total as record 4, then inserts it at the first row whose score it equals or
     * beats, shifting lower rows down and dropping the last one. For example 1500 against the
     * defaults lands in row 4, after 1543, and the 823 row falls off; a total below every row
     * changes nothing.
     */
    private static void insertHighScore() {
        saveRecord(String.valueOf(totalScore), 4);

        for (int i = 0; i < highScoreValues.length; i++) {
            if (totalScore >= highScoreValues[i]) {
                System.arraycopy(highScoreNames, i, highScoreNames, i + 1, highScoreNames.length - i - 1);
                System.arraycopy(highScoreValues, i, highScoreValues, i + 1, highScoreValues.length - i - 1);
                highScoreNames[i] = playerName;
                highScoreValues[i] = totalScore;
                saveHighScores();
                return;
            }
        }
    }

    /**
     * Replaces only the first occurrence; without one the text comes back unchanged.
     */
    private static String replaceFirst(String text, String pattern, String replacement) {
        int index = text.indexOf(pattern);
        StringBuffer sb = new StringBuffer(text);
        if (index != -1) {
            sb.delete(index, index + pattern.length());
            sb.insert(index, replacement);
        }

        return sb.toString();
    }

    /**
     * Dispatches keys by state. The numeric codes come from the caller: 19, 21 and 5 act as
     * select, 20 as back or pause, and 16 and 18 together with 6 and 4 as right and left.
     */
    public final void keyPressed(int key) {
        if (this.state == 2) {
            // Menus take keys only once the slide-in has finished.
            if (this.scrollOffset == 0) {
                switch (this.menuIndex) {
                    case 0:
                        this.mainMenu.handleKey(key);
                        break;
                    case 1:
                        this.highScoreMenu.handleKey(key);
                        break;
                    case 2:
                        this.helpMenu.handleKey(key);
                        break;
                    case 3:
                        this.aboutMenu.handleKey(key);
                        break;
                    case 4:
                        this.playMenu.handleKey(key);
                        break;
                    case 5:
                        this.levelMenu.handleKey(key);
                        break;
                    case 6:
                        this.playersMenu.handleKey(key);
                        break;
                    default:
                        break;
                }

                // Navigation keys have already moved the menu selection above, so nothing else
                // happens.
                switch (key) {
                    case 15:
                    case 17:
                    case Canvas.KEY_NUM2:
                    case Canvas.KEY_NUM3:
                    case Canvas.KEY_NUM8:
                        return;
                    case 19:
                    case 21:
                    case Canvas.KEY_NUM5:
                        switch (menuStep) {
                            case 0: {
                                // Choices are found by searching the selected text for each label,
                                // so items can move without changing this code.
                                String item = this.mainMenu.getSelectedItem();
                                if (item.indexOf(strings[6]) != -1) {
                                    menuStep = 1;
                                    rightLabel = strings[5];
                                    this.setMenu(4);
                                    return;
                                }
                                if (item.indexOf(strings[7]) != -1) {
                                    rightLabel = strings[5];
                                    this.panelShown = true;
                                    // The score box is rebuilt on every opening so it shows the
                                    // current table.
                                    this.highScoreMenu.showList(buildScoreText(), Graphics.HCENTER);
                                    this.highScoreMenu.fitToContent();
                                    menuStep = 11;
                                    this.setMenu(1);
                                    return;
                                }
                                if (item.indexOf(strings[8]) != -1) {
                                    this.panelShown = true;
                                    rightLabel = strings[5];
                                    menuStep = 12;
                                    this.setMenu(2);
                                    return;
                                }
                                if (item.indexOf(strings[9]) != -1) {
                                    this.panelShown = true;
                                    rightLabel = strings[5];
                                    menuStep = 13;
                                    this.setMenu(3);
                                    return;
                                }
                                if (item.indexOf(strings[10]) != -1) {
                                    if (musicOn) {
                                        musicOn = false;
                                        stopPlayer(true);
                                        this.menuItems = setString(this.menuItems, strings[10] + " " + strings[2], 4);
                                    } else {
                                        musicOn = true;
                                        playMusic(0);
                                        this.menuItems = setString(this.menuItems, strings[10] + " " + strings[1], 4);
                                    }

                                    // setItems loses the selection; scrolling back keeps the
                                    // cursor on the toggle.
                                    int selected = this.mainMenu.selectedIndex;
                                    this.mainMenu.setItems(this.menuItems);
                                    this.mainMenu.scrollPages(selected);
                                    return;
                                }
                                if (item.indexOf(strings[11]) != -1) {
                                    if (soundOn) {
                                        soundOn = false;
                                        this.menuItems = setString(this.menuItems, strings[11] + " " + strings[2], 5);
                                    } else {
                                        soundOn = true;
                                        this.menuItems = setString(this.menuItems, strings[11] + " " + strings[1], 5);
                                    }

                                    int selected = this.mainMenu.selectedIndex;
                                    this.mainMenu.setItems(this.menuItems);
                                    this.mainMenu.scrollPages(selected);
                                    return;
                                }
                                if (item.indexOf(strings[12]) != -1) {
                                    MainCanvas.quit = true;
                                    return;
                                }
                                return;
                            }
                            case 1:
                                // Play menu: 0 opens the level list, 1 asks for a new player name
                                // through the form, 2 opens the player-count list.
                                switch (this.playMenu.selectedIndex) {
                                    case 0:
                                        this.setScrollLocked(false);
                                        menuStep = 2;
                                        this.levelMenu.itemEnabled = unlockedLevels;
                                        this.setMenu(5);
                                        return;
                                    case 1:
                                        this.setScrollLocked(false);
                                        // inMenu keeps pauseGame and resumeMusic idle while the
                                        // form is used; its field is refilled with the current
                                        // name.
                                        inMenu = true;
                                        Main.switchToScreen = true;
                                        this.nameField.setString(playerName);
                                        return;
                                    case 2:
                                        menuStep = 3;
                                        this.setMenu(6);
                                        return;
                                    default:
                                        return;
                                }
                            case 2:
                                // Only unlocked levels start; for a locked one the index and the
                                // current frame start the banner in drawLockedBanner.
                                if (unlockedLevels[this.levelMenu.selectedIndex]) {
                                    this.lockedLevel = 0;
                                    levelIndex = this.levelMenu.selectedIndex;
                                    this.requestState(3);
                                    return;
                                }
                                this.lockedLevel = this.levelMenu.selectedIndex;
                                stateStartTime = frameTime;
                                return;
                            case 3:
                                // For example the second entry, index 1, gives 3 players; scroll
                                // locking turns on wrapping for the shared course.
                                this.scoreCount = this.playersMenu.selectedIndex + 2;
                                this.initScoreList();
                                this.setScrollLocked(true);
                                // Level index 11 is the shared-play mode for 2 to 4 players,
                                // chosen by playersMenu position + 2.
                                levelIndex = 11;
                                this.requestState(3);
                                return;
                            case 4:
                                return;
                            case 11:
                            case 12:
                            case 13:
                                menuStep = 0;
                                this.panelShown = false;
                                rightLabel = strings[4];
                                this.setMenu(0);
                                return;
                            default:
                                return;
                        }
                    case 20:
                        switch (menuStep) {
                            case 0:
                                MainCanvas.quit = true;
                                return;
                            case 1:
                            case 11:
                            case 12:
                            case 13:
                                this.panelShown = false;
                                menuStep = 0;
                                rightLabel = strings[4];
                                this.setMenu(0);
                                return;
                            case 2:
                            case 3:
                                menuStep = 1;
                                rightLabel = strings[5];
                                this.setMenu(4);
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            }
            // Before the slide-in ends, back quits and any other key finishes the slide at once.
            switch (key) {
                case 20:
                    MainCanvas.quit = true;
                    return;
                default:
                    this.scrollOffset = 0;
                    return;
            }
        } else if (this.state == 0) {
            // The logo asks about music: select turns it on and back turns it off, and both go on
            // to the splash.
            boolean enabled;
            switch (key) {
                case 19:
                case 21:
                case Canvas.KEY_NUM5:
                    enabled = true;
                    break;
                case 20:
                    enabled = false;
                    break;
                default:
                    return;
            }

            musicOn = enabled;
            this.requestState(1);
        } else if (this.state == 1) {
            // Any key leaves the splash.
            this.requestState(2);
        } else if (this.state == 3) {
            // Play keys act only while neither paused nor showing a message; otherwise they go to
            // the message or the pause menu below.
            if (!paused && !this.messageShown) {
                switch (key) {
                    case 16:
                    case Canvas.KEY_NUM6:
                        // Steering works only in player state 2 while not hitting; with lockEnergy
                        // set the directions are swapped.
                        if (this.player.state == 2 && !this.player.hitting) {
                            if (this.player.lockEnergy) {
                                this.player.startMovingLeft(true);
                                return;
                            }
                            this.player.startMovingRight(true);
                            return;
                        }
                        break;
                    case 18:
                    case Canvas.KEY_NUM4:
                        if (this.player.state == 2 && !this.player.hitting) {
                            if (this.player.lockEnergy) {
                                this.player.startMovingRight(true);
                                return;
                            }
                            this.player.startMovingLeft(true);
                            return;
                        }
                        break;
                    case 19:
                    case 20:
                        // Either 19 or 20 opens the pause menu at its top.
                        paused = true;
                        this.pauseMenu.resetScroll();
                        this.pauseShown = true;
                        break;
                    case 21:
                    case Canvas.KEY_NUM5:
                        // Once the intro is over, select starts the jump from state 0, or moves
                        // state 2 to state 3 after the start sprite has left the top. During the
                        // intro, select skips it by jumping the layers straight to the start view.
                        if (this.introOffset <= -introLimit) {
                            if (this.player.state == 0) {
                                if (this.scriptStep >= -1) {
                                    boolean allowed = true;
                                    // Levels 0 and 11 allow the jump only once their script
                                    // reaches step 0, after the opening messages.
                                    if ((levelIndex == 0 || levelIndex == 11) && this.scriptStep != 0) {
                                        allowed = false;
                                    }
                                    if (this.messageShown && this.messageSinceRestart) {
                                        allowed = false;
                                    }
                                    if (allowed) {
                                        this.player.setState(2);
                                        this.levelState = 1;
                                        this.player.resetTrail(this.startSprite.posX + this.startSprite.width / 2, -this.startSprite.posY);
                                    }
                                    return;
                                }
                                break;
                            }
                            if (this.player.state == 2 && this.startSprite.posY + this.startSprite.height <= 0) {
                                this.player.resetTrail(this.startSprite.posX + this.startSprite.width / 2, -this.startSprite.posY);
                                this.player.setState(3);
                                return;
                            }
                            break;
                        }
                        // With centerX 64, layer 1 goes to x -32, which puts the start point at 96
                        // - 32 = 64, mid-screen.
                        this.scrollLevel(-96 + centerX, -startOffset);
                        cameraOffset = 0;
                        this.introOffset = -introLimit;
                        return;
                    case Canvas.KEY_NUM1:
                    case Canvas.KEY_NUM3:
                        return;
                    default:
                        break;
                }
                return;
            }

            // Keys on a message scroll it; pauseStartTime records the press so update or
            // keyReleased can close it.
            if (this.messageShown && !this.pauseShown) {
                this.messageMenu.handleKey(key);
                pauseStartTime = frameTime;
                return;
            }

            // The pause menu moves its selection first; the select and back keys then act on the
            // item now selected.
            this.pauseMenu.handleKey(key);
            switch (key) {
                case 19:
                case 20:
                case 21:
                case Canvas.KEY_NUM5: {
                    String item = this.pauseMenu.getSelectedItem();
                    if (item.indexOf(strings[32]) != -1) {
                        this.pauseShown = false;
                        paused = false;
                        return;
                    }
                    if (item.indexOf(strings[33]) != -1) {
                        // In shared play restarting also clears the turn scores, so every player
                        // starts again.
                        this.restartLevel();
                        if (levelIndex == 11) {
                            this.initScoreList();
                            return;
                        }
                        break;
                    }
                    if (item.indexOf(strings[34]) != -1) {
                        if (musicOn) {
                            musicOn = false;
                            stopPlayer(true);
                            this.menuItems = setString(this.menuItems, strings[10] + " " + strings[2], 2);
                        } else {
                            musicOn = true;
                            playMusic(-1);
                            this.menuItems = setString(this.menuItems, strings[10] + " " + strings[1], 2);
                        }

                        int selected = this.pauseMenu.selectedIndex;
                        this.pauseMenu.setItems(this.menuItems);
                        this.pauseMenu.scrollPages(selected);
                        return;
                    }
                    if (item.indexOf(strings[35]) != -1) {
                        if (soundOn) {
                            soundOn = false;
                            this.menuItems = setString(this.menuItems, strings[11] + " " + strings[2], 3);
                        } else {
                            soundOn = true;
                            this.menuItems = setString(this.menuItems, strings[11] + " " + strings[1], 3);
                        }

                        int selected = this.pauseMenu.selectedIndex;
                        this.pauseMenu.setItems(this.menuItems);
                        this.pauseMenu.scrollPages(selected);
                        return;
                    }
                    if (item.indexOf(strings[36]) != -1) {
                        this.quitToMenu();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Puts the level back to its start: layers to the top, the intro replays from introLimit, the
     * player hangs again in state 0, objects reset, and resetLevel clears counters, timer and
     * script.
     */
    private void restartLevel() {
        this.messageSinceRestart = false;
        this.pauseShown = false;
        paused = false;
        this.scrollLevel(-96 + centerX, 0);
        this.introOffset = introLimit;
        this.startSprite.setPosition(this.layerRects[1][0] + 96 - (this.startSprite.width >> 1), introLimit + this.introOffset);
        this.player.setState(0);
        this.resetObjects();
    }

    /**
     * Leaves play through the normal state change; changeState then rebuilds the menus and opens
     * the level or player list.
     */
    private void quitToMenu() {
        Jumper.showTrail = false;
        this.lockedLevel = 0;
        rightLabel = strings[5];
        this.requestState(2);
        paused = false;
    }

    /**
     * In play, releasing a key closes a message 3 or more frames after the press, and the pending
     * press is cleared on every release.
     */
    public final void keyReleased(int key) {
        if (this.state == 3) {
            if (this.messageShown && !this.pauseShown && pauseStartTime + 3L < frameTime && pauseStartTime != 0L) {
                this.messageShown = false;
                this.messageMenu.resetScroll();
                paused = false;
            }

            pauseStartTime = 0L;
        }

        if (this.state == 0) {
            switch (key) {
                case 16:
                case 18:
                    this.playerScroll = 0;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Centred on the screen.
     */
    private void drawPauseMenu(Graphics graphics) {
        if (this.pauseShown) {
            this.drawMenuFrame(graphics, centerX - this.panelWidth / 2, centerY - this.panelHeight / 2);
            this.drawMenuBar(graphics, centerX - this.panelWidth / 2, centerY - this.panelHeight / 2);
        }
    }

    /**
     * Runs on the loader thread while state is 4. It first releases what the previous state held,
     * clears the image cache and collects garbage, then loads the next state's sprite group and
     * builds its objects; state is set only at the end, so render keeps drawing the loading screen
     * until everything is ready.
     */
    private void changeState() {
        switch (this.previousState) {
            case 0:
                bitmapFont = null;
                this.logoSprite = null;
                break;
            case 1:
                this.menuBackground = null;
                break;
            case 2:
                bitmapFont = null;
                this.clearHud();
                this.clearMenuSprites();
                this.clearMenus();
                stopPlayer(true);
                break;
            case 3:
                this.clearMenuSprites();
                this.clearMenus();
                this.musicStarted = false;
                this.objectList.clear();
                this.objectList = new ObjectList();
                this.enemyList.clear();
                this.enemyList = new ObjectList();
                this.effectList.clear();
                this.effectList = new ObjectList();
                this.targetList.clear();
                this.targetList = new ObjectList();
                stopPlayer(true);
                this.unloadMessageBox();
                this.dialSprite = null;
                this.player = null;
                break;
            default:
                break;
        }

        // Going from splash to menu keeps the cache, because the splash load already read the menu
        // group.
        if (this.previousState != 1 || this.nextState != 2) {
            ImageCache.clearCache();
        }

        System.gc();
        // Play loads only the level sprites it marks, inside loadLevelData, and splash-to-menu
        // needs nothing new, so both skip the group load here.
        if (this.nextState != 3 && (this.previousState != 1 || this.nextState != 2)) {
            loadBatch(this.nextState, null);
        }

        switch (this.nextState) {
            case 0:
                bitmapFont = loadSprite(1);
                ListMenu.bitmapFont = bitmapFont;
                this.logoSprite = loadSprite(0);
                this.logoSprite.setPosition(centerX - this.logoSprite.width / 2, centerY - this.logoSprite.height);
                // Frames 0, 1 and 2 held for different lengths give the logo its animation.
                this.logoSprite.setFrames(new int[] { 0, 0, 1, 1, 1, 2, 2, 2, 2, 2, 2, 1, 1, 0, 0 });
                break;
            case 1:
                loadBatch(2, null);
                this.loadMenuSprites();
                this.loadCloudSprites();
                this.loadHud();
                // panelBoxHeight ends as the top of the left label tab, so boxes stop above it.
                this.panelBoxHeight = this.hudPositions[0][1] - (this.hudSprites[4].height + this.hudSprites[5].height) + 16;
                this.panelBoxHeight = this.hudPositions[0][1];
                this.buildMenus();
                this.setMenu(0);
                break;
            case 2:
                bitmapFont = loadSprite(1);
                // Play cleared the menu sprites and menus, so they are rebuilt here. scrollLocked
                // tells whether shared play was running: then the player-count list reopens,
                // otherwise the level list at the highest unlocked level.
                if (this.previousState == 3) {
                    this.loadHud();
                    this.loadMenuSprites();
                    this.loadCloudSprites();
                    this.buildMenus();
                    if (scrollLocked) {
                        this.setMenu(6);
                    } else {
                        this.selectLevel();
                        this.setMenu(5);
                    }
                }

                // The menu track plays on entering the menu from any state.
                playMusic(0);
                break;
            case 3:
                // Loaded first, since it fills the cache with this level's marked sprites before
                // the remaining sprites are made.
                this.loadLevelData(levelIndex);
                this.startSprite = loadSprite(26);
                this.startSprite.setFrames(new int[] { 0, 1, 2, 1 });
                bitmapFont = loadSprite(1);
                this.exhaustSprite = loadSprite(17);
                this.loadMenuSprites();
                this.buildPauseMenu();
                this.setMenu(7);
                this.pauseShown = false;
                this.loadMessageBox();
                this.loadIntroSprites();
                this.introOffset = introLimit;
                this.scrollLevel(-96 + centerX, 0);
                this.introOffset = introLimit;
                digitFontImages = loadSprite(38);
                this.startSprite.setPosition(this.layerRects[1][0] + 96 - (this.startSprite.width >> 1), 0);
                this.dialSprite = loadSprite(48);
                this.dialSprite.setPosition(0, screenHeight - this.dialSprite.height);
                // The player uses sprite 23's image and frame size.
                this.player = new Jumper(this, ImageCache.getImage(spriteNames[23]), spriteSizes[23][0], spriteSizes[23][1]);
                this.resetLevel();
                break;
            default:
                break;
        }

        // Switching state last lets update and render start on fully built objects.
        this.state = this.nextState;
        stateStartTime = frameTime;
    }

    /**
     * Only records the request; update applies it.
     */
    public final void requestState(int newState) {
        this.stateChangePending = true;
        this.requestedState = newState;
    }

    /**
     * Moves to the loading state first, then starts a thread for changeState so the screen keeps
     * animating while sprites load.
     */
    private void applyStateChange() {
        loadProgress = 0;
        this.previousState = this.state;
        this.state = 4;
        this.nextState = this.requestedState;
        new Thread(this).start();
    }

    public final void run() {
        this.changeState();
    }

    /**
     * Maps the listed character codes to bitmap-font frames; any other code gives -1, so drawText
     * goes on to its other mappings.
     */
    public static int mapAccentToFrame(int ch) {
        switch (ch) {
            case 225:
                return 2;
            case 228:
                return 64;
            case 233:
                return 3;
            case 237:
                return 4;
            case 243:
                return 60;
            case 250:
                return 65;
            case 253:
                return 5;
            case 269:
                return 6;
            case 271:
                return 59;
            case 283:
                return 8;
            case 328:
                return 63;
            case 345:
                return 29;
            case 353:
                return 9;
            case 357:
                return 61;
            case 367:
                return 30;
            case 382:
                return 28;
            default:
                return -1;
        }
    }

    /**
     * Upper and lower case forms share one frame.
     */
    public static int mapUmlautToFrame(int ch) {
        switch (ch) {
            case 196:
            case 228:
                return 64;
            case 220:
            case 252:
                return 65;
            default:
                return -1;
        }
    }

    /**
     * Draws text with the bitmap font, or with the digit font when digits is set; it returns at
     * once if the needed font is not loaded.
     */
    private static void drawText(Graphics graphics, String text, int x, int y, boolean digits, int anchor) {
        if (bitmapFont == null && !digits) {
            return;
        }
        if (digitFontImages == null && digits) {
            return;
        }
        Sprite sprite = digits ? digitFontImages : bitmapFont;
        // Glyphs are one pixel apart: n glyphs of width w take n * w + n - 1, e.g. four 12-pixel
        // digits take 51.
        int textWidth = text.length() * sprite.width + text.length() - 1;
        int drawX = x;
        // RIGHT aligns the right edge at x and HCENTER centers on x; any other value leaves x as
        // the left edge.
        if (anchor == Graphics.RIGHT) {
            drawX -= textWidth;
        }

        if (anchor == Graphics.HCENTER) {
            drawX -= textWidth / 2;
        }

        for (int i = 0; i < text.length(); i++) {
            int frame = text.charAt(i);
            if (digits) {
                // Digits map to frames 0 to 9; other characters are skipped without moving x.
                frame -= 48;
                if (frame < 0 || frame > 9) {
                    continue;
                }
            } else {
                // Lower case is folded to upper case, then ASCII 32 to 95 maps to frames 0 to 63;
                // characters with a special mapping skip that offset.
                if (frame >= 97 && frame <= 122) {
                    frame -= 32;
                }

                int special = mapAccentToFrame(frame);
                if (special != -1) {
                    frame = special;
                } else if (mapUmlautToFrame(frame) != -1) {
                    frame = mapUmlautToFrame(frame);
                } else {
                    frame -= 32;
                }

                if (frame < 0 || frame > 63) {
                    continue;
                }
            }

            sprite.setPosition(drawX, y);
            sprite.setFrame(frame);
            sprite.draw(graphics);
            drawX += sprite.width + 1;
        }
    }

    /**
     * Both ends are inclusive: copyRange(strings, 6, 12) gives seven items.
     */
    private static String[] copyRange(String[] src, int start, int end) {
        String[] dst = new String[end - start + 1];

        for (int i = 0; i < dst.length; i++) dst[i] = src[i + start];

        return dst;
    }

    /**
     * Writes into the given array and returns that same array.
     */
    private static String[] setString(String[] src, String s, int i) {
        src[i] = s;
        return src;
    }

    /**
     * For example, removing index 5 of seven items yields six, with the old index 6 moved to 5.
     */
    private static String[] removeAt(String[] src, int cut) {
        String[] dst = new String[src.length - 1];
        System.arraycopy(src, 0, dst, 0, cut);
        System.arraycopy(src, cut + 1, dst, cut, src.length - cut - 1);
        return dst;
    }

    /**
     * Splits on a one-character separator. Both "a|b|" and "a|b" give [a, b], the last piece being
     * added because end is set to the length; text with no separator gives an empty vector.
     */
    private static Vector split(String text, String separator) {
        Vector vector = new Vector();
        int start = 0;
        int end = text.indexOf(separator);

        while (end >= 0 && start < text.length()) {
            vector.addElement(text.substring(start, end));
            start = end + 1;
            end = text.indexOf(separator, start);
            if (end == -1) {
                end = text.length();
            }
        }

        return vector;
    }

    /**
     * Slot n lives in record ID n + 1 of the "data" store. A missing slot is appended and takes
     * the next free ID, so slots are expected to be written in order; store errors are ignored.
     */
    public static void saveRecord(String text, int index) {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("data", true);
            int count = recordStore.getNumRecords();
            byte[] bytes = text.getBytes();
            if (index + 1 > count) {
                recordStore.addRecord(bytes, 0, bytes.length);
            } else {
                recordStore.setRecord(index + 1, bytes, 0, bytes.length);
            }
        } catch (RecordStoreException e) {
        } finally {
            // Closed also when adding or setting the record failed.
            try {
                if (recordStore != null) recordStore.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }
    }

    /**
     * Returns null when the slot does not exist yet or the store fails.
     */
    public static String loadRecord(int index) {
        String text = null;

        try {
            RecordStore recordStore = RecordStore.openRecordStore("data", true);
            if (index + 1 <= recordStore.getNumRecords()) {
                byte[] bytes = recordStore.getRecord(index + 1);
                if (bytes != null) {
                    text = new String(bytes);
                }
            }

            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
        }

        return text;
    }

    /**
     * Slot 0 is absent until something has written it.
     */
    public static boolean isFirstRun() {
        return loadRecord(0) == null;
    }

    public static int randomUpTo(int n) {
        // Result lies in 0..n inclusive: randomUpTo(1) returns 0 or 1 and randomUpTo(10) returns
        // 0..10.
        return Math.abs(random.nextInt() % (n + 1));
    }

    public static int randomRange(int min, int max) {
        // Because randomUpTo includes its bound, the result runs from min to max inclusive, e.g.
        // randomRange(0, 20) gives 0..20.
        int offset = randomUpTo(max - min);
        return offset + min;
    }

    /**
     * Prefixes the path with a fixed resource folder, giving "/folder/file".
     */
    public static String resourcePath(String path) {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(basePath());
        stringBuffer.append("/" + path);
        return stringBuffer.toString();
    }

    private static String basePath() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("/");
        stringBuffer.append("nokia_6230");
        return stringBuffer.toString();
    }

    /**
     * Creates one MIDI player per file with the shared instance as listener; returns true only if
     * all were created, and false on any exception.
     */
    public static boolean loadMusic() {
        musicPlayers = new Player[musicFiles.length];
        int loaded = 0;
        try {
            for (int i = 0; i < musicFiles.length; i++) {
                InputStream stream = musicFiles.getClass().getResourceAsStream(resourcePath(musicFiles[i]));
                musicPlayers[i] = Manager.createPlayer(stream, "audio/midi");
                musicPlayers[i].addPlayerListener(instance);
                if (musicPlayers[i] != null) {
                    loaded++;
                }
            }
            if (loaded != musicFiles.length) {
                return false;
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Starts only if the previous player stopped cleanly; each start realizes and prefetches, sets
     * 15 loops and remembers the player for the next stop.
     */
    private static boolean startMusic(int n) {
        if (stopCurrentMusic()) {
            try {
                musicPlayers[n].realize();
                musicPlayers[n].prefetch();
                musicPlayers[n].setLoopCount(15);
                musicPlayers[n].start();
                currentMusicPlayer = musicPlayers[n];
                return true;
            } catch (MediaException ignored) {
                return false;
            }
        }
        return false;
    }

    /**
     * Returns false if stopping threw, leaving currentMusicPlayer set.
     */
    private static boolean stopCurrentMusic() {
        if (currentMusicPlayer != null) {
            try {
                currentMusicPlayer.stop();
                currentMusicPlayer.deallocate();
                currentMusicPlayer = null;
            } catch (MediaException ignored) {
                return false;
            }
        }
        return true;
    }

    /**
     * -1 replays the last track. The track is remembered even with music off, so turning music on
     * later with -1 resumes the right one.
     */
    private static void playMusic(int n) {
        if (n == -1) {
            n = musicTrack;
        }
        musicTrack = n;
        if (musicOn) {
            // stopPlayer(true) sets ignoreEnd, so this stop does not restart a track through
            // playerUpdate.
            stopPlayer(true);
            if (preloaded) {
                startMusic(n);
                return;
            }
            try {
                InputStream stream = musicFiles.getClass().getResourceAsStream(resourcePath(musicFiles[n]));
                musicPlayer = Manager.createPlayer(stream, "audio/midi");
                musicPlayer.realize();
                musicPlayer.prefetch();
                musicPlayer.addPlayerListener(instance);
                VolumeControl control = (VolumeControl) musicPlayer.getControl("VolumeControl");
                control.setLevel(volume);
                musicPlayer.start();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Restarts the current track when it ends by itself; an end that follows stopPlayer is
     * swallowed by ignoreEnd.
     */
    public final void playerUpdate(Player player, String event, Object data) {
        try {
            if (event.equals("stopped")) {
                return;
            }
            if (event.equals("endOfMedia") && !ignoreEnd) {
                stopPlayer(true);
                playMusic(-1);
            }
            ignoreEnd = false;
        } catch (Exception ignored) {
        }
    }

    /**
     * ignore is stored in ignoreEnd and applies to the next player event.
     */
    public static void stopPlayer(boolean ignore) {
        ignoreEnd = ignore;
        if (preloaded) {
            stopCurrentMusic();
            return;
        }
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer = null;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Vibration follows the sound setting.
     */
    private static void vibrate(int n) {
        try {
            if (soundOn) {
                Main.display.vibrate(n);
            }
        } catch (Exception ignored) {
        }
    }

    private void clearHud() {
        for (int i = 0; i < this.hudSprites.length; i++) {
            this.hudSprites[i] = null;
        }
    }

    /**
     * Loads the eight menu-screen decorations with their frame sequences and lays the fixed dotted
     * line from the top centre towards the bottom right.
     */
    private void loadHud() {
        this.hudSprites[0] = loadSprite(17);
        this.hudSprites[1] = loadSprite(17);
        this.hudSprites[2] = loadSprite(18);
        this.hudSprites[3] = loadSprite(19);
        this.hudSprites[4] = loadSprite(21);
        this.hudSprites[5] = loadSprite(0);
        this.hudSprites[6] = loadSprite(4);
        this.hudSprites[7] = loadSprite(20);
        this.hudSprites[5].setFrames(new int[] { 0, 1, 2, 1, 2, 1, 2, 1, 3, 4, 3, 4, 3, 4 });
        this.hudSprites[7].setFrames(new int[] { 0, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 1 });
        this.hudSprites[2].setPosition(centerX, 0);
        spreadPoints(this.wavePoints, centerX, 13, screenWidth - 21, screenHeight);
    }

    // Spreads the points evenly along the line from (x0, y0) towards (x1, y1).
    private static void spreadPoints(int[][] layout, int x0, int y0, int x1, int y1) {
        // Steps use absolute differences, so points go right and down from the start; e.g. 20
        // points from (64, 13) to (107, 160) step by 2 and 7.
        int stepX = Math.abs(x1 - x0) / layout.length;
        int stepY = Math.abs(y1 - y0) / layout.length;

        for (int i = 0; i < layout.length; i++) {
            layout[i][0] = x0 + i * stepX;
            layout[i][1] = y0 + i * stepY;
        }
    }

    /**
     * Draws the menu screen each frame and also advances its slide, sway and decoration
     * animations, so drawing and animation are tied together here.
     */
    private void drawIntroScreen(Graphics graphics) {
        // One band per five pixels of height, e.g. 32 bands on a 160-pixel screen.
        drawGradient(graphics, 0, 0, screenWidth, screenHeight, 2102366, 6222833, screenHeight / 5, 0);
        if (frameTime % 2L == 0L) {
            // On even frames the panel rises 8 pixels three times then drops 5, a net 19 pixels
            // every 8 frames, until it stops at 0.
            if (this.scrollOffset > 0) {
                if (this.swayStep < 3) {
                    this.scrollOffset -= 8;
                    this.swayStep++;
                } else {
                    this.scrollOffset += 5;
                    this.swayStep = 0;
                }
            } else {
                this.scrollOffset = 0;
            }
        }

        if (frameTime % 8L == 0L) {
            // Swings down to -3, then back up to 3, and so on.
            if (this.swayOffset > -3 && !this.swayRising) {
                this.swayOffset--;
            } else if (this.swayOffset < 3) {
                this.swayOffset++;
                this.swayRising = this.swayOffset < 3;
            }
        }

        // Tiles overlap by 7 pixels, so the count covers the width plus the 7-pixel start offset.
        int tiles = (screenWidth + 7) / (this.cloudSprites[3].width - 7) + 1;

        for (int i = 0; i < tiles; i++) {
            this.cloudSprites[3].setPosition(-7 + i * (this.cloudSprites[3].width - 7), -14);
            this.cloudSprites[3].draw(graphics);
        }

        // Clouds drift left a pixel per frame and re-enter at the right edge once fully
        // off-screen.
        for (int i = 0; i < 3; i++) {
            this.cloudSprites[i].draw(graphics);
            this.cloudSprites[i].translate(-1, 0);
            if (this.cloudSprites[i].posX + this.cloudSprites[i].width <= 0) {
                this.cloudSprites[i].setPosition(screenWidth, this.cloudSprites[i].posY);
            }

            // randomUpTo(10) gives 0 to 10, so this happens with odds of 1 in 11 per cloud per
            // frame.
            if (randomUpTo(10) == 5) {
                // randomUpTo(1) returns 0 or 1, so this nudges up or down with equal odds.
                this.cloudSprites[i].translate(0, randomUpTo(1) == 0 ? -1 : 1);
            }
        }

        graphics.setColor(16492034);
        graphics.drawLine(centerX - 2, 14, centerX - 2, 21);
        // The moving line runs from above the screen, lowered by the slide offset, down to
        // hudSprites[2], so it travels with the panel during the slide.
        spreadPoints(
            this.waveBuffer,
            centerX - 2,
            14 - screenHeight + this.scrollOffset,
            this.hudSprites[2].posX + this.hudSprites[2].width / 2,
            this.hudSprites[2].posY + 2 * this.hudSprites[2].height / 2
        );

        // Segments alternate colour and black; during the slide the pattern swaps every 5 frames
        // so it appears to march, and at rest it holds still.
        for (int i = 0; i < this.waveBuffer.length - 2; i++) {
            if (this.scrollOffset != 0) {
                int color;
                if (frameTime % 10L >= 5L) {
                    if (i % 2 != 0) {
                        color = 0;
                    } else {
                        color = 16492034;
                    }
                } else if (i % 2 == 0) {
                    color = 0;
                } else {
                    color = 16492034;
                }

                graphics.setColor(color);
            } else {
                graphics.setColor(i % 2 == 0 ? 16492034 : 0);
            }

            // The moving line is drawn only below y 11 and only while the slide runs.
            if (this.waveBuffer[i][1] > 11 && this.scrollOffset != 0) {
                graphics.drawLine(this.waveBuffer[i][0], this.waveBuffer[i][1], this.waveBuffer[i + 1][0], this.waveBuffer[i + 1][1]);
            }

            // The fixed line is drawn every frame, shifted by the sway.
            graphics.drawLine(
                this.wavePoints[i][0] - this.swayOffset,
                this.wavePoints[i][1],
                this.wavePoints[i + 1][0] - this.swayOffset,
                this.wavePoints[i + 1][1]
            );
        }

        // The panel takes the sway sideways and the slide downwards.
        this.drawMenuFrame(graphics, centerX - this.panelWidth / 2 + this.swayOffset, 23 + this.scrollOffset);
        this.drawMenuBar(graphics, centerX - this.panelWidth / 2 + this.swayOffset, 23 + this.scrollOffset);
        // Same width rule as drawText: glyph count times width plus one-pixel gaps.
        int leftWidth = leftLabel.length() * bitmapFont.width + leftLabel.length() - 1;
        int rightWidth = rightLabel.length() * bitmapFont.width + rightLabel.length() - 1;

        for (int i = 0; i < this.hudPositions.length; i++) {
            this.spriteCacheAlt[2].setPosition(this.hudPositions[i][0], this.hudPositions[i][1]);
            this.spriteCacheAlt[2].draw(graphics);
            // A label wider than its tab gets a second tab piece drawn further in, by the overflow
            // plus 8 pixels.
            if (i == 0 && this.hudPositions[i][0] + this.spriteCache[2].width - 8 < leftWidth) {
                int extra = leftWidth - (this.hudPositions[i][0] + this.spriteCache[2].width);
                this.spriteCacheAlt[2].setPosition(this.hudPositions[i][0] + extra + 8, this.hudPositions[i][1]);
                this.spriteCacheAlt[2].draw(graphics);
            } else if (i == 1 && screenWidth - this.hudPositions[i][0] - 8 < rightWidth) {
                int extra = rightWidth - (screenWidth - this.hudPositions[i][0]);
                this.spriteCacheAlt[2].setPosition(this.hudPositions[i][0] - extra - 8, this.hudPositions[i][1]);
                this.spriteCacheAlt[2].draw(graphics);
            }
        }

        for (int i = 0; i < this.hudPositions.length; i++) {
            this.spriteCache[2].setPosition(this.hudPositions[i][0], this.hudPositions[i][1]);
            this.spriteCache[2].draw(graphics);
            if (i == 0 && this.hudPositions[i][0] + this.spriteCache[2].width - 8 < leftWidth) {
                int extra = leftWidth - (this.hudPositions[i][0] + this.spriteCache[2].width);
                this.spriteCache[2].setPosition(this.hudPositions[i][0] + extra + 8, this.hudPositions[i][1]);
                this.spriteCache[2].draw(graphics);
            } else if (i == 1 && screenWidth - this.hudPositions[i][0] - 8 < rightWidth) {
                int extra = rightWidth - (screenWidth - this.hudPositions[i][0]);
                this.spriteCache[2].setPosition(this.hudPositions[i][0] - extra - 8, this.hudPositions[i][1]);
                this.spriteCache[2].draw(graphics);
            }
        }

        this.hudSprites[4].setPosition(this.hudLayout[4][0], this.hudLayout[4][1]);
        this.hudSprites[4].draw(graphics);

        // The last sprite is left out of the loop's own draw and is placed inside it at the
        // hudLayout row picked by hudSprites[6]'s frame.
        for (int i = 0; i < this.hudSprites.length - 1; i++) {
            if (i == 2) {
                this.hudSprites[i].setPosition(this.hudLayout[i][0] + this.swayOffset, this.hudLayout[i][1] + this.scrollOffset);
            } else if (i == 3) {
                this.hudSprites[i].setPosition(this.hudLayout[i][0] + 2 * this.swayOffset, this.hudLayout[i][1] + this.scrollOffset);
            } else {
                this.hudSprites[i].setPosition(this.hudLayout[i][0], this.hudLayout[i][1]);
            }

            // While a panel is shown, sprites 2 and 3 are hidden and 4 is shown; otherwise 4 is
            // hidden.
            if (this.panelShown ? i != 2 && i != 3 : i != 4) {
                this.hudSprites[i].draw(graphics);
            }

            // Runs every pass; the frame index of hudSprites[6] picks hudLayout row 7, 8 or 9.
            this.hudSprites[7].setPosition(this.hudLayout[7 + this.hudSprites[6].currentFrame][0], this.hudLayout[7 + this.hudSprites[6].currentFrame][1]);
            this.hudSprites[7].draw(graphics);
            // Each sprite advances when frameTime divides by its row's period, e.g. every 14
            // frames for row 0. hudSprites[7] animates only while hudSprites[5] is past frame 7;
            // otherwise it is held at frame 0.
            if (frameTime % this.hudLayout[i][2] == 0L) {
                this.hudSprites[i].nextFrame();
                if (this.hudSprites[5].currentFrame > 7) {
                    this.hudSprites[7].nextFrame();
                } else {
                    this.hudSprites[7].setFrame(0);
                }
            }
        }

        // Blinking arcs in the bottom-right corner swap colours every 5 frames.
        if (frameTime % 10L >= 5L) {
            graphics.setColor(16492034);
            graphics.drawArc(screenWidth - 33, screenHeight - 14, 20, 30, 20, 35);
            graphics.setColor(0);
            graphics.drawArc(screenWidth - 33, screenHeight - 14, 20, 30, 55, 35);
        } else {
            graphics.setColor(0);
            graphics.drawArc(screenWidth - 33, screenHeight - 14, 20, 20, 20, 35);
            graphics.setColor(16492034);
            graphics.drawArc(screenWidth - 33, screenHeight - 14, 20, 20, 55, 35);
        }

        graphics.setColor(2102366);
        ListMenu.drawBitmapText(graphics, leftLabel, 1, screenHeight - 2, false, Graphics.BOTTOM | Graphics.LEFT);
        ListMenu.drawBitmapText(graphics, rightLabel, screenWidth - 1, screenHeight - 2, false, Graphics.BOTTOM | Graphics.RIGHT);
        // Banner and box are drawn last, on top of everything else.
        this.drawLockedBanner(graphics, centerX, 2);
        this.drawMenuBox(graphics, 3, 1);
    }

    // direction 0 fills horizontal bands top to bottom, direction 1 vertical bands left to right.
    private static void drawGradient(Graphics graphics, int x, int y, int width, int height, int fromColor, int toColor, int steps, int direction) {
        // Fixed-point gradient with 10 fractional bits. Band i gets from + i * (to - from) / steps
        // per channel, so the last band stops one step short of toColor.
        int fromRed = (fromColor & 0xff0000) >> 16;
        int fromGreen = (fromColor & 0xff00) >> 8;
        int fromBlue = fromColor & 0xff;
        int toRed = (toColor & 0xff0000) >> 16;
        int toGreen = (toColor & 0xff00) >> 8;
        int toBlue = toColor & 0xff;
        int scaledSteps = steps << 10;
        int pos = 0;
        int stepSize = 0;
        // For 160 pixels in 32 bands stepSize is 5120, which is 5 pixels; each band is drawn one
        // pixel taller so rounding leaves no gaps.
        if (direction == 0) {
            pos = y << 10;
            stepSize = (height << 10) / steps;
        } else if (direction == 1) {
            pos = x << 10;
            stepSize = (width << 10) / steps;
        }

        for (int i = 0; i < steps; i++) {
            int red = fromRed + (i * (toRed - fromRed) << 10) / scaledSteps;
            int green = fromGreen + (i * (toGreen - fromGreen) << 10) / scaledSteps;
            int blue = fromBlue + (i * (toBlue - fromBlue) << 10) / scaledSteps;
            graphics.setColor(red, green, blue);
            if (direction == 0) {
                graphics.fillRect(x, pos >> 10, width, (stepSize >> 10) + 1);
            } else if (direction == 1) {
                graphics.fillRect(pos >> 10, y, (stepSize >> 10) + 1, height);
            } else {
                continue;
            }

            pos += stepSize;
        }
    }

    /**
     * Index 4 of every layer decides whether clampLayers may wrap it; it is 1 when locked.
     */
    private void setScrollLocked(boolean locked) {
        scrollLocked = locked;

        for (int i = 0; i < 4; i++) {
            this.layerPosScaled[i][4] = locked ? 1 : -1;
        }
    }

    /**
     * Creates a one-off effect at world coordinates (x, y) measured from layer 1, tagged with
     * kind, and adds it to effectList, which scrollLayers moves with layer 1.
     */
    private void spawnEffect(int sprite, int kind, int x, int y) {
        Enemy enemy = new Enemy(ImageCache.getImage(spriteNames[sprite]), spriteSizes[sprite][0], spriteSizes[sprite][1], 0, spriteNames[sprite]);
        enemy.kind = kind;
        enemy.offsetX = x;
        enemy.offsetY = y;
        enemy.startOffsetX = enemy.offsetX;
        enemy.startOffsetY = enemy.offsetY;
        enemy.initAnimation();
        this.effectList.add(enemy);
    }

    /**
     * Multiplies by 0.7272 and truncates, e.g. scale(77) is 55. The product overflows int for
     * values above about 295,000.
     */
    public static final int scale(int value) {
        return value * 7272 / 10000;
    }

    /**
     * Back to front: layer 2, outlines for layer 1, layer 1, enemies, layer 0, then layer 3.
     */
    private void drawLayers(Graphics graphics) {
        this.drawLayer(graphics, 2);
        this.drawCloudOutlines(graphics, 1, false);
        this.drawLayer(graphics, 1);

        for (int i = 0; i < this.enemyList.count; i++) {
            this.enemyList.peekItem(i).render(graphics);
        }

        this.drawLayer(graphics, 0);
        this.drawLayer(graphics, 3);
    }

    private void drawLayer(Graphics graphics, int layer) {
        int end = this.layerRects[layer][2] + this.layerRects[layer][3];

        for (int i = this.layerRects[layer][2]; i < end; i++) {
            Entity entity = this.objectList.peekItem(i);
            // Objects are culled to those whose y lies between -100 and the screen height.
            if (entity.getY() + 100 > 0 && entity.getY() < screenHeight) {
                entity.render(graphics);
            }
        }
    }

    /**
     * For layer objects of kinds 0 to 3, draws the matching outline centred on the object; skip
     * turns this off.
     */
    private void drawCloudOutlines(Graphics graphics, int layer, boolean skip) {
        if (!skip) {
            for (int i = this.layerRects[layer][2]; i < this.layerRects[layer][2] + this.layerRects[layer][3]; i++) {
                Entity entity = this.objectList.peekItem(i);
                if (entity.getY() + 100 > 0 && entity.getY() < screenHeight && entity.getKind() < 4) {
                    this.cloudOutlines[entity.getKind()].setPosition(entity.getX(), entity.getY());
                    this.cloudOutlines[entity.getKind()].draw(graphics);
                }
            }
        }
    }

    /**
     * Updates on-screen layer objects, every enemy and every effect. An enemy touching the player,
     * unless the player is in state 3, applies its kind as an action, is removed and leaves an
     * effect at the player's feet in layer-1 world coordinates.
     */
    private void updateObjects() {
        for (int i = 0; i < this.objectList.count; i++) {
            Entity entity = this.objectList.peekItem(i);
            if (entity.getY() + 100 > 0 && entity.getY() < screenHeight) {
                entity.update();
            }
        }

        for (int i = 0; i < this.enemyList.count; i++) {
            Entity entity = this.enemyList.peekItem(i);
            entity.update();
            if (this.player.state != 3 && entity.collidesWith(this.player)) {
                this.player.applyAction(entity.getKind());
                this.player.setAnimation(12);
                this.enemyList.remove(entity);
                this.spawnEffect(32, 44, Math.abs(this.layerRects[1][0]) + this.player.posX, Math.abs(this.layerRects[1][1]) + this.player.posY + this.player.height - this.player.height / 3);
            }
        }

        for (int i = 0; i < this.effectList.count; i++) {
            this.effectList.peekItem(i).update();
        }
    }

    private void resetObjects() {
        for (int i = 0; i < this.objectList.count; i++) {
            this.objectList.peekItem(i).reset();
        }

        this.resetLevel();
    }

    private boolean isSpecial(int kind) {
        for (int i = 0; i < this.specialKinds.length; i++) {
            if (kind == this.specialKinds[i]) {
                return true;
            }
        }

        return false;
    }

    /**
     * base is the size of groups 0 to 2, 23, so marks[k] stands for spriteNames[23 + k]. A row
     * with a matching kind marks every name containing any of its fragments; for kinds 0 and up
     * the first match ends the search, while negative kinds go on, as several rows share -1. Rows
     * that fail to parse are skipped.
     */
    private void markLevelSprites(int kind, int[] marks) {
        int base = 0;

        for (int i = 0; i < 3; i++) {
            base += spriteGroupSizes[i];
        }

        for (int i = 0; i < this.spriteGroups.length; i++) {
            try {
                if (Integer.parseInt(this.spriteGroups[i][0]) != kind) {
                    continue;
                }
                for (int j = 1; j < this.spriteGroups[i].length; j++) {
                    String name = this.spriteGroups[i][j];
                    for (int k = 0; k < marks.length; k++) {
                        if (spriteNames[base + k].indexOf(name) != -1) {
                            marks[k] = 1;
                        }
                    }
                }

                if (kind < 0) {
                    continue;
                }
                return;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads two streams side by side: first.lev3 supplies layer 0 and level_N.lev3 the other
     * layers, and each header field is read from both so they stay aligned. It then marks and
     * loads the sprites used, builds every object, and finishes with cloud outlines and the start
     * scroll.
     */
    private void loadLevelData(int level) {
        int total = 0;
        try {
            this.resetLevel();
            String path = "/level_" + level + ".lev3";
            DataInputStream str = new DataInputStream(this.getClass().getResourceAsStream(basePath() + path));
            DataInputStream all = new DataInputStream(this.getClass().getResourceAsStream(basePath() + "/first.lev3"));
            // The leading UTF string of each file is skipped; the layer count comes from the level
            // file.
            all.readUTF();
            all.readShort();
            str.readUTF();
            short layers = str.readShort();
            int[] counts = new int[layers];
            int countSum = 0;
            int offset = 0;
            // Layer 0's count comes from the shared file and the rest from the level file, the
            // other stream's count being read and dropped. Slices are laid out back to back, e.g.
            // counts 10, 30, 5 and 8 give starts 0, 10, 40 and 45.
            for (int i = 0; i < layers; i++) {
                if (i == 0) {
                    counts[i] = all.readShort();
                    str.readShort();
                } else {
                    all.readShort();
                    counts[i] = str.readShort();
                }
                total += counts[i];

                this.layerRects[i][3] = counts[i];
                this.layerRects[i][2] = offset;
                offset += this.layerRects[i][3];
                countSum += counts[i];
            }
            this.objectList = new ObjectList(countSum);
            int[] marks = new int[spriteGroupSizes[3]];
            // Each file lists its object kinds as a byte count followed by kind bytes, and each
            // kind's sprites are marked.
            byte firstKinds = all.readByte();
            for (int i = 0; i < firstKinds; i++) {
                this.markLevelSprites(all.readByte(), marks);
            }
            byte levelKinds = str.readByte();
            for (int i = 0; i < levelKinds; i++) {
                byte mark = str.readByte();
                this.markLevelSprites(mark, marks);
                // Kinds 26 and 46 also pull in kind 27's sprites.
                if (mark == 26 || mark == 46) {
                    this.markLevelSprites(27, marks);
                }
            }
            // Kind -1 and kinds 20, 21, 43 and 44 are marked for every level, -2 only for level 0.
            this.markLevelSprites(-1, marks);
            if (level == 0) {
                this.markLevelSprites(-2, marks);
            }
            this.markLevelSprites(20, marks);
            this.markLevelSprites(21, marks);
            this.markLevelSprites(43, marks);
            this.markLevelSprites(44, marks);
            // The progress total is the record count plus the number of sprites marked for
            // loading.
            for (int i = 0; i < marks.length; i++) {
                if (marks[i] == 1) {
                    total++;
                }
            }
            // Level 0 adds two to the progress total for pointerSprite and targetArrow, loaded
            // below.
            if (level == 0) {
                total += 2;
            }

            this.progressTotal = total;
            // Marked sprites are loaded before objects are built so ImageCache can supply their
            // images.
            loadBatch(3, marks);
            if (level == 0) {
                this.pointerSprite = loadSprite(70);
                this.targetArrow = loadSprite(75);
            }

            // Records are {short x, short y, byte type}, read per layer from the stream that
            // supplied its count.
            for (int i = 0; i < layers; i++) {
                DataInputStream src = i == 0 ? all : str;

                for (int j = 0; j < counts[i]; j++) {
                    short x = src.readShort();
                    short y = src.readShort();
                    byte type = src.readByte();
                    // Types mapped to -1 are read and dropped without creating an object or moving
                    // the progress bar.
                    int idx = spriteTypeIndex[type];
                    if (idx != -1) {
                        Entity entity;

                        // Special kinds become Pickups; the rest become Enemies set up with their
                        // layer, type and position.
                        if (this.isSpecial(type)) {
                            entity = new Pickup(ImageCache.loadImage(spriteNames[idx]), x, y, type, i);
                        } else {
                            Enemy enemy = new Enemy(ImageCache.getImage(spriteNames[idx]), spriteSizes[idx][0], spriteSizes[idx][1], 0, spriteNames[idx]);
                            entity = enemy;
                            enemy.setup(i, type, x, y);
                        }
                        this.objectList.add(entity);
                        loadProgress++;
                    }
                }
            }

            str.close();
            all.close();
        } catch (Exception e) {
            // On a read error the trace is printed and the level keeps whatever objects were read;
            // the steps below still run.
            e.printStackTrace();
        }

        // Cloud outlines and the start scroll are set up whether or not the read succeeded.
        this.objectList.trimToSize();
        this.cloudOutlines = new Sprite[4];
        this.cloudOutlines[0] = loadSprite(9);
        this.cloudOutlines[1] = loadSprite(7);
        this.cloudOutlines[2] = loadSprite(12);
        this.cloudOutlines[3] = loadSprite(14);

        for (int i = 0; i < this.cloudOutlines.length; i++) {
            // Cloud outlines are anchored at their centers because drawCloudOutlines positions them
            // at the entity's point.
            this.cloudOutlines[i].setAnchor(this.cloudOutlines[i].width / 2, this.cloudOutlines[i].height / 2);
        }

        this.scrollLevel(-96 + centerX, 0);
    }

    // Moves the layers by a fixed-point (x16) offset, each at its own parallax rate, and keeps them in bounds.
    private void scrollLayers(int dx, int dy) {
        // Layer 1 is the reference. Layers 0 and 3 move with it sideways but 2.2 times as far
        // vertically, and layer 2 moves about 17% sideways and 8% vertically; e.g. dx 160, 10
        // pixels, moves layer 2 by 160 - 132 = 28, under 2 pixels.
        this.moveLayer(dx, dy, 1);
        this.moveLayer(dx, dy + dy * 120 / 100, 0);
        this.moveLayer(dx - dx * 83 / 100, dy - dy * 92 / 100, 2);
        this.moveLayer(dx, dy + dy * 120 / 100, 3);
        // The recursive corrections re-apply the rates to every layer. 3072 is 192 pixels in x16
        // units, the width tested against scaledWidth on the right.
        if (this.layerFixed[0][0] > 0) {
            this.scrollLayers(-this.layerFixed[0][0], 0);
        }

        if (this.layerFixed[0][0] + 3072 < scaledWidth) {
            this.scrollLayers(scaledWidth - (this.layerFixed[0][0] + 3072), 0);
        }

        // Without scroll lock the world bottom may not rise above the screen bottom.
        if (!scrollLocked && this.layerFixed[1][1] + worldHeightFixed < scaledHeight) {
            this.scrollLayers(0, scaledHeight - (this.layerFixed[1][1] + worldHeightFixed));
        }

        // Wrapping runs after the clamps, and then every object is moved to its layer's new pixel
        // position.
        this.clampLayers();

        for (int i = 0; i < 4; i++) {
            for (int j = this.layerRects[i][2]; j < this.layerRects[i][2] + this.layerRects[i][3]; j++) {
                this.objectList.peekItem(j).move(this.layerRects[i][0] + scrollX, this.layerRects[i][1], this.layerPosScaled[i][1]);
            }

            // Enemies and effects are placed with layer 1.
            if (i == 1) {
                for (int j = 0; j < this.enemyList.count; j++) {
                    this.enemyList.peekItem(j).move(this.layerRects[i][0] + scrollX, this.layerRects[i][1], this.layerPosScaled[i][1]);
                }

                for (int j = 0; j < this.effectList.count; j++) {
                    this.effectList.peekItem(j).move(this.layerRects[i][0] + scrollX, this.layerRects[i][1], this.layerPosScaled[i][1]);
                }
            }
        }
    }

    /**
     * With wrapping on, a layer whose bottom has passed the top of the screen (y + worldHeight at
     * or below 0) jumps down by worldHeight so the course repeats: y -1884 becomes 0. Its objects
     * are deactivated, and for layer 1 the player's trail restarts just above the screen.
     */
    private void clampLayers() {
        for (int i = 0; i < 4; i++) {
            if (this.layerPosScaled[i][4] == 1 && this.layerRects[i][1] + worldHeight <= 0) {
                if (i == 1) {
                    if (Math.abs(this.layerRects[1][0]) + this.player.posX > 96) {
                        this.player.resetTrail(-this.layerRects[1][0] + this.player.posX, -this.player.height);
                    } else {
                        this.player.resetTrail(-this.layerRects[1][0] + this.player.trail[1][0], -this.player.height);
                    }
                }

                for (int j = this.layerRects[i][2]; j < this.layerRects[i][2] + this.layerRects[i][3]; j++) {
                    this.objectList.peekItem(j).setActive(false);
                }

                this.layerRects[i][1] = this.layerRects[i][1] + worldHeight;
                this.layerFixed[i][1] = this.layerRects[i][1] << 4;
                this.layerPosScaled[i][1] = this.layerRects[i][1] + worldHeight;
            }
        }
    }

    // Bit 4: sprite above the entity, bit 2: left of it, bit 1: right of it.
    private static int getSide(Sprite sprite, Entity entity) {
        boolean[] sides = { false, false, false };
        // Left and right compare the sprite's centre x with margins one eighth in from the
        // entity's edges: for x 100 and width 40 they are 105 and 135.
        if (sprite.posX + (sprite.width >> 1) < entity.getX() + (entity.getWidth() >> 3)) {
            sides[1] = !sides[1];
        } else if (sprite.posX + (sprite.width >> 1) > entity.getX() + entity.getWidth() - (entity.getWidth() >> 3)) {
            sides[2] = !sides[2];
        }

        // Shifts bind looser than + here, so this compares halved bottom edges: (posY + height) /
        // 2 against (y + height) / 2.
        if (sprite.posY + sprite.height >> 1 < entity.getY() + entity.getHeight() >> 1) {
            sides[0] = !sides[0];
        }

        return (sides[0] ? 4 : 0) + (sides[1] ? 2 : 0) + (sides[2] ? 1 : 0);
    }

    /**
     * Tests the visible objects of layers 0 and 1 against the player. Each hit goes to onEntityHit
     * and then onTrigger; the first hit per layer per frame outside kinds 22 to 27 also sets the
     * player's reaction.
     */
    private void checkCollisions() {
        boolean handled = false;
        int comboBonus = 0;
        int[] layersToCheck = new int[] { 0, 1 };

        for (int layer = 0; layer < layersToCheck.length; layer++) {
            int start = this.layerRects[layer][2];
            int end = this.layerRects[layer][2] + this.layerRects[layer][3];

            for (int i = start; i < end; i++) {
                Entity object = this.objectList.peekItem(i);
                if (object.getY() + 100 > 0 && object.getY() < screenHeight && object.collidesWith(this.player)) {
                    this.onEntityHit(object);
                    int kind = object.getKind();
                    // An object's action applies on its first trigger only, and only while the
                    // world bottom is still more than the player's height below the screen.
                    if (object.getTriggerTime() == 0 && this.layerRects[1][1] + worldHeight - this.player.height > screenHeight) {
                        this.player.applyAction(kind);
                    }

                    if (!handled && kind != 22 && kind != 23 && kind != 24 && kind != 25 && kind != 26 && kind != 27) {
                        switch (kind) {
                            case 8:
                                this.player.setAnimation(14);
                                break;
                            case 9:
                                // Kind 9 adds 8 to the side code, giving bounce codes 8 to 15
                                // instead of 0 to 7, then takes the default path.
                                comboBonus = 8;
                                // falls through
                            default: {
                                // Only layer-1 hits bounce the player; a layer-0 hit still
                                // vibrates and leaves an effect.
                                if (layer > 0) {
                                    this.player.hitting = true;
                                    this.player.bounce(comboBonus + getSide(this.player, object));
                                    comboBonus = 0;
                                }
                                vibrate(500);
                                boolean fromLeft = object.getX() <= this.player.posX;
                                // Kinds 19 and 42 use effect sprite 32 and the others 28; the
                                // effect is set 8 pixels toward the side the object is on.
                                int effectSprite = (kind != 19 && kind != 42) ? 28 : 32;
                                int fx = Math.abs(this.layerRects[1][0]) + this.player.posX + (fromLeft ? -8 : 8);
                                int fy = Math.abs(this.layerRects[1][1]) + this.player.posY + this.player.height - this.player.height / 3;
                                this.spawnEffect(effectSprite, 43, fx, fy);
                                break;
                            }
                            case 10:
                                this.player.setAnimation(11);
                                this.player.hitting = true;
                                fastDescent = true;
                                break;
                            case 46:
                                fastDescent = true;
                                this.player.setAnimation(13);
                                break;
                        }

                        handled = true;
                    }

                    object.onTrigger();
                }
            }
            // The one-reaction limit is reset for the next layer.
            handled = false;
        }
    }

    /**
     * Resets all layers to 0, then scrolls so layer 1 sits at (x, y); the shift by 4 converts to
     * x16 units. With centerX 64, x is -32 and the start point at layer x 96 lands at 64,
     * mid-screen.
     */
    private void scrollLevel(int x, int y) {
        for (int i = 0; i < 4; i++) {
            this.setLayerPos(0, 0, i);
        }
        this.scrollLayers(x - this.layerRects[1][0] << 4, y - this.layerRects[1][1] << 4);
    }

    private void setLayerPos(int x, int y, int layer) {
        this.layerRects[layer][0] = x;
        this.layerRects[layer][1] = y;
        this.layerFixed[layer][0] = this.layerRects[layer][0] << 4;
        this.layerFixed[layer][1] = this.layerRects[layer][1] << 4;
        this.layerPosScaled[layer][0] = this.layerRects[layer][0];
        // The stored y is offset by worldHeight, and index 5 is reset to -1.
        this.layerPosScaled[layer][1] = this.layerRects[layer][1] + worldHeight;
        this.layerPosScaled[layer][5] = -1;
    }

    /**
     * Adds in 1/16-pixel units and re-derives whole pixels, so fractional steps add up across
     * frames: 28 per frame moves 1 or 2 pixels at a time.
     */
    private void moveLayer(int dx, int dy, int layer) {
        this.layerFixed[layer][0] += dx;
        this.layerFixed[layer][1] += dy;
        this.layerRects[layer][0] = this.layerFixed[layer][0] >> 4;
        this.layerRects[layer][1] = this.layerFixed[layer][1] >> 4;
        this.layerPosScaled[layer][0] = this.layerRects[layer][0];
        this.layerPosScaled[layer][1] = this.layerRects[layer][1] + worldHeight;
    }

    /**
     * One play frame: objects, intro, start-sprite animation, player update, camera by player
     * state, popup timer, trail, level script, and finally the scroll, so the next draw uses the
     * scrolled positions.
     */
    private void updateGame() {
        this.updateObjects();
        this.updateIntro();
        // The start sprite animates only while some of it is on screen.
        if (this.startSprite.posY + this.startSprite.height > 0) {
            if (frameTime % 2L == 0L) {
                this.startSprite.nextFrame();
            }
            if (frameTime % 7L == 0L) {
                this.exhaustSprite.nextFrame();
            }
        }
        this.playerScroll = this.player.update();
        switch (this.player.state) {
            case 0:
                Jumper.showTrail = false;
                Jumper.trailEnabled = true;
                break;
            case 2:
                Jumper.showTrail = true;
                this.checkCollisions();
                if (fastDescent) {
                    // In fast descent the camera follows at 4/3 of fall speed, e.g. velY 9
                    // gives -12.
                    cameraOffset = -(this.player.velY << 2) / 3;
                    break;
                }
                // The camera moves against the player's vertical speed, so the player stays put on
                // screen while the world scrolls.
                cameraOffset = -this.player.velY;
                break;
            case 3:
                Jumper.showTrail = true;
                Jumper.trailDrag = 1;
                break;
            case 4:
            case 5:
                cameraOffset = 0;
                Jumper.showTrail = false;
                Jumper.trailEnabled = false;
                break;
            default:
                break;
        }

        // Counts the popup's 8 frames after showPopup reset it to 0.
        if (this.popupTimer < 8) {
            this.popupTimer++;
        }

        // Trail points are in layer-1 world coordinates, so they move with the world.
        this.player.pushTrail(-this.layerRects[1][0] + this.player.posX, -this.layerRects[1][1] + this.player.posY);
        this.updateLevelScript();
        // Scrolling comes last, after collisions and the script have used this frame's positions.
        this.scrollLayers(this.playerScroll, cameraOffset);
    }

    /**
     * Seven intro sprites, three of which share one image, positioned by introSpeeds in
     * drawIntroSprites.
     */
    private void loadIntroSprites() {
        this.introSprites[0] = loadSprite(57);
        this.introSprites[1] = loadSprite(72);
        this.introSprites[2] = loadSprite(64);
        this.introSprites[3] = loadSprite(49);
        this.introSprites[4] = loadSprite(72);
        this.introSprites[5] = loadSprite(64);
        this.introSprites[6] = loadSprite(72);
    }

    /**
     * Sprite i sits at base + 100 * phase / x divisor and base + 100 * introOffset / y divisor;
     * e.g. offset 75 with divisor -50 gives -150. The front call draws sprite 0 only, the other
     * call the rest; after the intro it pins the offset and stops the camera.
     */
    private void drawIntroSprites(Graphics graphics, boolean front) {
        if (this.introOffset > -introLimit) {
            graphics.setColor(-1);

            for (int i = 0; i < this.introSprites.length; i++) {
                Sprite sprite = this.introSprites[i];
                sprite.setPosition(
                    this.introBaseX + 100 * this.introPhase / this.introSpeeds[i][0] - sprite.width / 2,
                    this.introBaseY + 100 * this.introOffset / this.introSpeeds[i][1] - sprite.height / 2
                );
                if (front && i < 1 || !front && i > 0) {
                    sprite.draw(graphics);
                }
            }
            return;
        }
        cameraOffset = 0;
        this.introOffset = -introLimit;
    }

    private void updateIntro() {
        if (this.introOffset > -introLimit) {
            this.introOffset -= 3;
            // -48 in x16 units is 3 pixels a frame, matching the step of introOffset; going from
            // 75 to -75 takes 50 frames.
            cameraOffset = -48;
        }
    }

    /**
     * Returns one string of ten lines: a number, a dot, the name padded to 6 and the score
     * right-aligned in 6, e.g. "/1.ace" then five spaces and "2154". Numbers below 10 get a
     * leading "/"; the array holds one element because showList takes a list.
     */
    private static String[] buildScoreText() {
        String[] result = new String[1];

        String text = new String();

        for (int i = 0; i < highScoreNames.length; i++) {
            String name = highScoreNames[i];

            for (int j = 0; j < 6 - highScoreNames[i].length(); j++) {
                name = name + " ";
            }

            String space = "";

            for (int j = 0; j < 6 - Integer.toString(highScoreValues[i]).length(); j++) {
                space = space + " ";
            }

            String value = space + Integer.toString(highScoreValues[i]);
            String index = i < 9 ? "/" + String.valueOf(i + 1) : String.valueOf(i + 1);
            text = text + index + "." + name + value + (i != highScoreNames.length - 1 ? "\n" : "");
        }
        result[0] = text;
        return result;
    }

    /**
     * For 18 frames after stateStartTime it shows strings[0] with "#1234" replaced by the 1-based
     * level number, blinking off one frame in four; afterwards lockedLevel returns to 0.
     */
    private void drawLockedBanner(Graphics graphics, int x, int y) {
        if (this.lockedLevel != 0 && stateStartTime + 18L > frameTime) {
            if (frameTime % 4L >= 1L) {
                String text = replaceFirst(strings[0], "#1234", Integer.toString(this.lockedLevel + 1));
                // Box width follows the glyph rule plus 6 pixels of margin, and half-arcs round
                // off both ends.
                int boxWidth = text.length() * bitmapFont.width + text.length() - 1 + 6;
                int boxHeight = bitmapFont.height + 4;

                drawGradient(graphics, x - boxWidth / 2, y, boxWidth, boxHeight, 16772096, 16737792, 33, 1);
                graphics.setColor(16772096);
                graphics.fillArc(x - (boxWidth / 2 + 3), y, 6, boxHeight, 90, 180);
                graphics.setColor(16737792);
                graphics.fillArc(x + (boxWidth / 2 - 4), y, 6, boxHeight, -90, 180);
                ListMenu.drawBitmapText(graphics, text, x, y + 2, false, Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            this.lockedLevel = 0;
        }
    }

    /**
     * Loads the parts of the bottom message box and a placeholder menu text; showMessage fills in
     * the real text.
     */
    private void loadMessageBox() {
        loadSprite(22);
        loadSprite(22);
        this.messageFrame = loadSprite(58);
        this.messageFace = loadSprite(25);
        this.messageSpinner = loadSprite(17);
        this.messageFace.setFrames(new int[] { 0, 2, 3, 2, 3, 0, 0, 0, 0, 2, 3, 2, 3, 2, 3 });
        this.messageMenu = new ListMenu(screenWidth - this.messageFace.width - 9, 38, 0, 2, "", false, this, 1, 4);
        this.messageMenu.showList(new String[] { "temporary" }, Graphics.LEFT);
        this.messageMenu.endMarker = true;
        this.messageShown = false;
    }

    private void unloadMessageBox() {
        this.messageMenu = null;
        this.messageFrame = null;
        this.messageFace = null;
        this.messageSpinner = null;
    }

    /**
     * pause freezes updateGame while the message is up; the text scrolls from the top.
     */
    private void showMessage(String text, boolean pause) {
        paused = pause;
        this.messageMenu.setItemsWithArrow(new String[] { text }, 2);
        this.messageMenu.resetScroll();
        this.messageSinceRestart = true;
        this.messageShown = true;
    }

    /**
     * Draws a 39-pixel box at the bottom. The face animates while text remains and rests on frame
     * 4 at the end; when the menu reaches its end, the message closes and unpauses in the same
     * call without being drawn.
     */
    private void drawMessage(Graphics graphics, int x, int y) {
        if (this.messageShown) {
            this.messageFrame.setPosition(x, y + 39 - this.messageFrame.height);
            this.messageFace.setPosition(x + 5, y + 39 - this.messageFrame.height - 28);
            this.messageSpinner.setPosition(x, y + 39 - this.messageFrame.height - 39);
            if (frameTime % 7L == 0L) {
                this.messageSpinner.nextFrame();
            }

            if (this.messageMenu.endReached) {
                if (this.messageFace.getFrame() > 5) {
                    this.messageFace.setFrames(null);
                }

                this.messageFace.setFrame(4);
            } else {
                if (this.messageFace.getFrame() < 6) {
                    this.messageFace.setFrames(new int[] { 0, 2, 3, 2, 3, 0, 0, 0, 0, 2, 3, 2, 3, 2, 3 });
                }

                if (frameTime % 3L == 0L) {
                    this.messageFace.nextFrame();
                }
            }

            if (this.messageMenu.endReached) {
                this.messageShown = false;
                paused = false;
                pauseStartTime = 0L;
                this.messageMenu.resetScroll();
                return;
            }

            graphics.setColor(15526450);
            graphics.fillRoundRect(x, y - 3, screenWidth, 7, 15, 10);
            drawGradient(graphics, x, y + 1, screenWidth, 39, 15526450, 834619, 13, 0);
            this.messageMenu.paint(graphics, x + 6 + this.messageFace.width, y - 3 + 2);
            this.messageFrame.draw(graphics);
            this.messageFace.draw(graphics);
            this.messageSpinner.draw(graphics);
        }
    }

    /**
     * arrowAngle maps depth to 0 to 90 degrees as 90 * |layer y - player y - height| /
     * worldHeight, so halfway down a 1884-pixel world gives 45. Nothing is drawn in shared play or
     * while hidden.
     */
    private void drawDial(Graphics graphics, int x, int y, boolean hidden) {
        if (!scrollLocked && !hidden) {
            if (this.player.state == 0 || this.player.state == 2) {
                // The angle is updated only in player states 0 and 2, so it holds still during the
                // others.
                this.arrowAngle = 90 * Math.abs(this.layerRects[1][1] - this.player.posY - this.player.height) / worldHeight;
            }

            this.dialSprite.setPosition(x, y - this.dialSprite.width);
            this.dialSprite.draw(graphics);
            graphics.setColor(-16777216);
            // The needle is built from black triangles around 261 to 287 degrees plus the angle,
            // with white ones one pixel higher on top.
            graphics.fillTriangle(
                x + 24 * Jumper.cos(261 + this.arrowAngle) / 100,
                y + 24 * Jumper.sin(261 + this.arrowAngle) / 100,
                x + 24 * Jumper.cos(276 + this.arrowAngle) / 100,
                y + 24 * Jumper.sin(276 + this.arrowAngle) / 100,
                x,
                y
            );
            graphics.fillTriangle(
                Jumper.positionAt(x, y, 24, 261 + this.arrowAngle)[0],
                Jumper.positionAt(x, y, 24, 261 + this.arrowAngle)[1],
                Jumper.positionAt(x, y, 24, 276 + this.arrowAngle)[0],
                Jumper.positionAt(x, y, 24, 276 + this.arrowAngle)[1],
                x,
                y
            );
            graphics.fillTriangle(
                Jumper.positionAt(x, y, 24, 250 + this.arrowAngle)[0],
                Jumper.positionAt(x, y, 26, 250 + this.arrowAngle)[1],
                Jumper.positionAt(x, y, 24, 287 + this.arrowAngle)[0],
                Jumper.positionAt(x, y, 26, 287 + this.arrowAngle)[1],
                Jumper.positionAt(x, y, 36, 270 + this.arrowAngle)[0],
                Jumper.positionAt(x, y, 36, 270 + this.arrowAngle)[1]
            );
            graphics.setColor(-1);
            graphics.fillTriangle(
                Jumper.positionAt(x, y - 1, 24, 266 + this.arrowAngle)[0],
                Jumper.positionAt(x, y - 1, 24, 266 + this.arrowAngle)[1],
                Jumper.positionAt(x, y - 1, 24, 274 + this.arrowAngle)[0],
                Jumper.positionAt(x, y - 1, 24, 274 + this.arrowAngle)[1],
                x,
                y - 1
            );
            graphics.fillTriangle(
                Jumper.positionAt(x, y - 1, 24, 255 + this.arrowAngle)[0],
                Jumper.positionAt(x, y - 1, 24, 255 + this.arrowAngle)[1],
                Jumper.positionAt(x, y - 1, 24, 285 + this.arrowAngle)[0],
                Jumper.positionAt(x, y - 1, 24, 285 + this.arrowAngle)[1],
                Jumper.positionAt(x, y - 1, 34, 270 + this.arrowAngle)[0],
                Jumper.positionAt(x, y - 1, 34, 270 + this.arrowAngle)[1]
            );
        }
    }

    /**
     * A positive width is drawn only while energy is left, a zero or negative width only when it
     * is gone; while jumping the colours change and the bar blinks.
     */
    private void drawBar(Graphics graphics, int x, int y, int width, int height) {
        if (width > 0 && this.player.energy == 0) {
            return;
        }
        if (width <= 0 && this.player.energy > 0) {
            return;
        }
        int fromColor = 15526450;
        int toColor = 834619;
        int blink = 1;
        if (this.player.jumping) {
            fromColor = 15256365;
            toColor = 15475234;
            blink = 4;
        }

        // With jumping set the bar blinks, off 2 of every 4 frames; otherwise blink is 1 and it is
        // always drawn.
        if (frameTime % blink >= blink / 2) {
            if (width > 7) {
                graphics.setColor(fromColor);
                graphics.fillArc(x, y + 1, 7, height, 90, 180);
                // About one gradient band per 3 pixels, at least one; bars of 7 pixels or less are
                // drawn as a red dot.
                drawGradient(graphics, x + 3, y + 1, width - 7, height, fromColor, toColor, width / 3 == 0 ? 1 : width / 3, 1);
                graphics.setColor(toColor);
                graphics.fillArc(x + width - 7 - 2, y + 1, 7, height, -90, 180);
            } else {
                graphics.setColor(-65536);
                graphics.fillArc(x, y + 1, width, height, 0, 360);
            }
        }
    }

    /**
     * Draws a play frame back to front: sky, intro sprites, layers, level-0 meter, score, trail,
     * start sprite and rope, player, effects, markers, energy bar, dial, popup, pause menu, timer
     * and message.
     */
    private void drawPlayScreen(Graphics graphics) {
        drawGradient(graphics, 0, 0, screenWidth, screenHeight, 2102366, 6222833, screenHeight / 5, 0);
        this.drawIntroSprites(graphics, true);
        this.drawLayers(graphics);
        // The level-0 meter maps player.angle 16 to 192 onto the bar from right to left, x = barX
        // + 58 - (angle - 16) * 58 / 176, so angle 104 marks the middle at 29.
        if (this.player.state == 0 && this.introOffset <= -introLimit && levelIndex == 0) {
            drawGradient(graphics, this.barX, this.barY, 29, 7, -16711936, -65536, 9, 1);
            drawGradient(graphics, this.barX + 29 - 1, this.barY, 29, 7, -65536, -16711936, 9, 1);
            graphics.fillArc(this.barX - 4 + 1, this.barY, 8, 7, 90, 180);
            graphics.fillArc(this.barX + 58 - 2 - 4, this.barY, 8, 7, 270, 180);
            graphics.setColor(-256);
            graphics.drawLine(
                this.barX + 58 - (this.player.angle - 16) * 58 / 176,
                this.barY,
                this.barX + 58 - (this.player.angle - 16) * 58 / 176,
                this.barY + 7
            );
        }

        graphics.setColor(-16777216);
        // While the message at script step 5 is up, the score blinks off one frame in eight.
        if (!this.messageShown || this.scriptStep != 5 || frameTime % 8L <= 6L) {
            drawText(graphics, Integer.toString(this.player.score), screenWidth, 0, true, Graphics.RIGHT);
        }

        // Like the start sprite and the rope, the player takes the intro offset only while hanging.
        this.player.setPosition(this.player.posX, this.player.state == 0 ? this.player.posY + startOffset + this.introOffset : this.player.posY);
        this.player.drawTrail(graphics, this.player.posX + 14, this.player.posY + 14);
        // While the player hangs in state 0, the rope runs from the start sprite to the player's
        // rope point, both lowered by the intro offset; afterwards the start sprite follows layer
        // 1's y minus twice the intro offset.
        if (this.startSprite.posY > -this.startSprite.height) {
            if (this.player.state == 0) {
                graphics.setColor(-16777216);
                graphics.drawLine(
                    this.layerRects[1][0] + 96 - 6, this.startSprite.height - 5 + startOffset + this.introOffset, this.player.ropeX, this.player.ropeY + startOffset + this.introOffset
                );
                this.startSprite.setPosition(this.layerRects[1][0] + 96 - (this.startSprite.width >> 1), startOffset + this.introOffset);
            } else {
                this.startSprite.setPosition(this.layerRects[1][0] + 96 - (this.startSprite.width >> 1), this.layerRects[1][1] - 2 * this.introOffset);
            }

            this.exhaustSprite.setPosition(this.startSprite.posX + this.startSprite.width - 5 * (this.exhaustSprite.width >> 2), this.startSprite.posY + (this.exhaustSprite.height >> 2));
            this.startSprite.draw(graphics);
            this.exhaustSprite.draw(graphics);
        }

        this.player.draw(graphics);

        for (int i = 0; i < this.effectList.count; i++) {
            this.effectList.peekItem(i).render(graphics);
        }

        graphics.setColor(-16777216);
        this.drawIntroSprites(graphics, false);
        // Level 0 only: marker arrows bob over every active target and the target corners flash on
        // even frames.
        if (levelIndex == 0) {
            if (this.arrowDir == -1) {
                this.arrowOffset += 2;
            } else if (this.arrowDir == 1) {
                this.arrowOffset -= 2;
            }

            // The target arrow bobs between offsets 0 and 10 in steps of 2; the direction flips
            // only at the ends, so the start must be even.
            if (this.arrowOffset == 0 || this.arrowOffset == 10) {
                this.arrowDir *= -1;
            }

            for (int i = 0; i < this.targetList.count; i++) {
                Entity entity = this.targetList.peekItem(i);
                if (entity.isActive()) {
                    this.targetArrow.setPosition(entity.getX() + entity.getWidth() / 2 - this.targetArrow.width / 2, entity.getY() - this.targetArrow.height - this.arrowOffset);
                    this.targetArrow.draw(graphics);
                    if (frameTime % 2L == 0L) {
                        graphics.setColor(-1);
                        graphics.drawLine(entity.getX(), entity.getY(), entity.getX() + 4, entity.getY());
                        graphics.drawLine(entity.getX(), entity.getY(), entity.getX(), entity.getY() + 4);
                    }
                }
            }

            // At script step 1 two pointers flank the centre, blinking off every third frame.
            if (levelIndex == 0 && this.scriptStep == 1 && this.messageShown && frameTime % 3L != 0L) {
                this.pointerSprite.setTransform(0);
                this.pointerSprite.setPosition(centerX - 2 * this.pointerSprite.width, centerY);
                this.pointerSprite.draw(graphics);
                this.pointerSprite.setTransform(2);
                this.pointerSprite.setPosition(centerX + this.pointerSprite.width, centerY);
                this.pointerSprite.draw(graphics);
            }
        }

        // At script step 2 the energy bar blinks while its message is up. Width is scale(energy *
        // 7 / 10), so energy 100 gives 50 pixels.
        if (this.scriptStep != 2 || !this.messageShown || levelIndex != 0 || frameTime % 8L <= 6L) {
            this.drawBar(graphics, 0, 0, scale(this.player.energy * 7 / 10), 10);
        }

        // Near the world bottom, the last script threshold, the dial blinks, hidden 2 frames in 4;
        // on level 1 it does not blink.
        if (this.layerRects[1][1] <= -worldHeight + 72 + screenHeight && levelIndex != 1) {
            if (frameTime % 4L > 1L) {
                this.dialHidden = false;
            } else {
                this.dialHidden = true;
                // While hidden its position is reset, and it moves to mid-screen for the level-0
                // message at step 10.
                this.dialY = this.messageShown && levelIndex == 0 && this.scriptStep == 10 ? centerY : screenHeight;
            }
        } else {
            this.dialY = screenHeight;
        }

        this.drawDial(graphics, this.dialX, this.dialY, this.dialHidden);
        this.drawPopup(graphics);
        this.drawPauseMenu(graphics);
        // Timed levels count timeLeft down once every 10 frames while the level runs, the game is
        // unpaused and the player is in none of states 3 to 5.
        if (this.levelRules[levelIndex][2] != 0) {
            if (this.levelState == 1 && !paused && frameTime % 10L == 0L && this.player.state != 3 && this.player.state != 4 && this.player.state != 5) {
                this.timeLeft--;
            }

            int minutes = 0;
            int seconds = 0;
            String text;
            // Shown as mm:ss, e.g. 35 becomes "00:35"; the last 5 seconds turn red and blink.
            if (this.timeLeft > 0) {
                minutes = this.timeLeft / 60;
                seconds = this.timeLeft % 60;
                text = (minutes > 9 ? String.valueOf(minutes) : "0" + minutes) + ":" + (seconds > 9 ? String.valueOf(seconds) : "0" + seconds);
                graphics.setColor(-16777216);
                if (minutes == 0 && seconds <= 5 && seconds >= 0) {
                    graphics.setColor(-65536);
                }
            } else {
                graphics.setColor(-65536);
                text = "00:00";
            }

            // At 0 the player is set to state 5 once; timeLeft drops to -1 so this does not
            // repeat.
            if (this.timeLeft == 0) {
                this.player.setState(5);
                this.timeLeft--;
            }

            if (minutes != 0 || seconds > 5 || frameTime % 2L == 0L) {
                graphics.drawString(text, screenWidth - 1, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }

        this.drawMessage(graphics, 0, screenHeight - 39);
    }

    /**
     * The current kill count shows at the centre inside a growing ring for 8 frames.
     */
    private void drawPopup(Graphics graphics) {
        if (this.popupTimer < 8) {
            drawText(graphics, Integer.toString(this.popupValue), centerX, centerY - digitFontImages.height / 2, true, Graphics.HCENTER);
            graphics.setColor(-256);
            int size = Math.max(digitFontImages.width, digitFontImages.height);
            int grow = 3 * this.popupTimer;
            // The ring grows 3 pixels a side per frame for 8 frames after showPopup resets
            // popupTimer.
            graphics.drawArc(centerX - size / 2 - grow, centerY - size / 2 - grow, size + 2 * grow, size + 2 * grow, 0, 360);
        }
    }

    /**
     * Restarts the popup at timer 0.
     */
    private final void showPopup(int value) {
        this.popupValue = value;
        this.popupTimer = 0;
    }

    /**
     * Decides win (2) or loss (3) from levelRules and the player's state and depth. Level 1 has
     * its own rule: it needs targetHit and no failure state 5, and ignores depth.
     */
    private void checkLevelEnd() {
        boolean won = true;
        // Levels 7 and 8 count running out of time as a loss.
        if ((levelIndex == 7 || levelIndex == 8) && this.timeLeft <= 0) {
            won = false;
        }

        if (this.killCount < this.levelRules[levelIndex][0]) {
            won = false;
        }

        if (this.player.score < this.levelRules[levelIndex][1]) {
            won = false;
        }

        if ((this.player.state == 5 || this.player.state == 4) && levelIndex != 1) {
            won = false;
        }

        if ((this.player.state == 5 || !this.targetHit) && levelIndex == 1) {
            won = false;
        }

        // The player must end within two of its heights of the world bottom.
        if (Math.abs(this.layerRects[1][1]) + this.player.pullUpY + this.player.height < worldHeight - 2 * this.player.height && levelIndex != 1) {
            won = false;
        }

        if (levelIndex == 0) {
            // Level 0 jumps its script to the result step handled in updateLevelScript.
            this.scriptStep = this.scriptSteps.length;
        }

        this.levelState = won ? 2 : 3;
    }

    /**
     * Clears counters, restarts the timer from levelRules and returns the script to -2; level 2
     * starts with energy 25. Music restarts only when called during play.
     */
    private void resetLevel() {
        this.levelTicks = 0;
        this.killCount = 0;
        this.timeLeft = this.levelRules[levelIndex][2];
        if (this.player != null) {
            this.player.pullUpY = 0;
            if (levelIndex == 2) {
                this.player.energy = 25;
            }
        }

        this.scriptStep = -2;
        this.targetList.clear();
        this.targetHit = false;
        this.levelState = 0;
        this.dialHidden = false;
        Jumper.showTrail = false;
        if (this.state == 3) {
            playMusic(-1);
        }
    }

    /**
     * Starts shared play at turn 0 with one zeroed score per player.
     */
    private void initScoreList() {
        this.scoreIndex = 0;
        this.scoreRecords = new int[this.scoreCount];
    }

    /**
     * Counts frames after the jump ends (player state 4 or 5, or 3 once off the top), and 36 such
     * frames trigger checkLevelEnd. It then runs the level's script and, outside shared play,
     * leaves on a win or restarts on a loss once any message has closed.
     */
    private void updateLevelScript() {
        if ((this.player.state == 5 || this.player.state == 4 || this.player.state == 3 && this.player.posY + this.player.height <= 0) && this.levelState == 1) {
            this.levelTicks++;
        }

        if (this.levelTicks == 36) {
            this.checkLevelEnd();
            this.levelTicks = 0;
        }

        switch (levelIndex) {
            case 0:
                if (this.player.state != 3) {
                    // Level 0: the first message waits for the intro and the second for the player
                    // hanging; later steps fire as layer 1 passes each threshold, marking the
                    // listed kinds and showing strings[39 + step] with play paused.
                    if (this.scriptStep == -2 && !this.messageShown && this.introOffset <= -introLimit) {
                        this.showMessage(strings[37], false);
                        this.scriptStep++;
                    }

                    if (this.scriptStep == -1 && !this.messageShown && this.player.state == 0) {
                        this.showMessage(strings[38], false);
                        this.scriptStep++;
                    }

                    if (this.scriptStep < this.scriptSteps.length && this.scriptStep >= 0 && this.layerRects[1][1] <= this.scriptSteps[this.scriptStep][0]) {
                        this.targetList.clear();

                        for (int i = 1; i < this.scriptSteps[this.scriptStep].length; i++) {
                            ObjectList found = this.findEntities(this.scriptSteps[this.scriptStep][i]);

                            for (int j = 0; j < found.count; j++) {
                                this.targetList.add(found.getItem(j));
                            }
                        }

                        this.showMessage(strings[39 + this.scriptStep], true);
                        this.scriptStep++;
                    }
                }

                // Once checkLevelEnd has set the step to the row count, strings[49] reports a win
                // after the score is saved and strings[50] a loss; the step then moves past so
                // each shows once.
                if (this.scriptStep == this.scriptSteps.length && (this.levelState == 2 || this.levelState == 3)) {
                    if (this.levelState == 2) {
                        this.recordScore();
                        this.showMessage(strings[49], false);
                        this.scriptStep++;
                    }

                    if (this.levelState == 3) {
                        this.showMessage(strings[50], false);
                        this.scriptStep++;
                    }
                }
                break;
            case 11:
                // Shared play: the welcome message shows once, at turn 0, and moves to turn 1.
                if (this.levelState == 0 && this.scoreIndex == 0 && this.scriptStep == -2) {
                    this.showMessage(strings[81], false);
                    this.scriptStep++;
                    this.scoreIndex++;
                }

                // "#X" is replaced by the current turn number.
                if (this.scriptStep == -1 && !this.messageShown && this.player.state == 0) {
                    this.showMessage(replaceFirst(strings[82], "#X", String.valueOf(this.scoreIndex)), false);
                    this.scriptStep++;
                }

                // At the end of a turn the score is shown, stored at scoreIndex - 1, and the turn
                // advances.
                if ((this.levelState == 2 || this.levelState == 3) && !this.messageShown && this.scoreIndex <= this.scoreCount && this.scriptStep == 0) {
                    this.showMessage(replaceFirst(replaceFirst(strings[83], "#X", String.valueOf(this.scoreIndex)), "#1234", String.valueOf(this.player.score)), true);
                    this.scoreRecords[this.scoreIndex - 1] = this.player.score;
                    this.scriptStep++;
                    this.scoreIndex++;
                }

                if ((this.levelState == 2 || this.levelState == 3) && !this.messageShown && this.scriptStep == 1) {
                    if (this.scoreIndex <= this.scoreCount) {
                        // restartLevel resets scriptStep to -2, so the increment below leaves it
                        // at -1 and the next player's prompt shows.
                        this.restartLevel();
                    } else {
                        // After the last turn the highest score wins; e.g. scores 300, 500 and 200
                        // name player 2.
                        int maxIdx = 0;
                        int max = 0;
                        boolean tie = false;

                        // max starts at 0, so if all scores are 0 they are all highest and tie.
                        for (int i = 0; i < this.scoreRecords.length; i++) {
                            if (this.scoreRecords[i] > max) {
                                max = this.scoreRecords[i];
                                maxIdx = i;
                            }
                        }

                        for (int i = 0; i < this.scoreRecords.length; i++) {
                            for (int j = 0; j < this.scoreRecords.length; j++) {
                                // Only two equal highest scores count as a tie.
                                if (i != j && this.scoreRecords[i] == this.scoreRecords[j] && this.scoreRecords[i] == max) {
                                    tie = true;
                                    break;
                                }
                            }
                        }

                        if (tie) {
                            this.showMessage(strings[91], true);
                        } else {
                            this.showMessage(replaceFirst(strings[84], "#X", String.valueOf(maxIdx + 1)), true);
                        }
                    }

                    this.scriptStep++;
                }

                if ((this.levelState == 2 || this.levelState == 3) && !this.messageShown && this.scriptStep == 2) {
                    this.quitToMenu();
                }
                break;
            default:
                // Other levels use three strings per level from 51: intro, win and loss, e.g.
                // level 2 uses 54, 55 and 56.
                if (this.levelState == 0 && this.scriptStep == -2 && this.introOffset <= -introLimit) {
                    this.showMessage(strings[51 + (levelIndex - 1) * 3], false);
                    this.scriptStep++;
                }

                if (this.levelState == 2 && this.scriptStep == -1) {
                    this.recordScore();
                    // A win unlocks the next level, up to the last entry, and the flags are saved
                    // at once.
                    if (levelIndex < unlockedLevels.length - 1) {
                        unlockedLevels[levelIndex + 1] = true;
                    }

                    saveUnlocks();
                    this.showMessage(strings[52 + (levelIndex - 1) * 3], false);
                    this.scriptStep++;
                }

                if (this.levelState == 3 && this.scriptStep == -1) {
                    this.showMessage(strings[53 + (levelIndex - 1) * 3], false);
                    this.scriptStep++;
                }
                break;
        }

        // Shared play handles its own ending above through quitToMenu and restartLevel.
        if (levelIndex != 11) {
            if (this.levelState == 2 && !this.messageShown) {
                this.quitToMenu();
            }

            if (this.levelState == 3 && !this.messageShown) {
                this.restartLevel();
            }
        }
    }

    /**
     * Only an improvement counts: the total swaps the old level best for the new score, e.g. a
     * total of 2000 with best 500 and new 800 becomes 2300. Scores, total and the high-score table
     * are then saved.
     */
    private void recordScore() {
        if (this.player.score > levelScores[levelIndex]) {
            totalScore -= levelScores[levelIndex];
            totalScore += this.player.score;
            levelScores[levelIndex] = this.player.score;
            saveScores();
            saveRecord(String.valueOf(totalScore), 4);
            insertHighScore();
        }
    }

    /**
     * Counts goal hits on their first trigger: kind 27 on level 1, 23 on level 3, 22 on level 4
     * and 25 on level 6, each showing the new count. These match the kill targets in levelRules.
     */
    private void onEntityHit(Entity entity) {
        if (entity.getTriggerTime() != 0) {
            return;
        }
        switch (levelIndex) {
            case 1:
                if (entity.getKind() == 27) {
                    this.killCount++;
                    this.showPopup(this.killCount);
                }

                // On level 1 an object of kind 12 near the world bottom sets targetHit, which
                // checkLevelEnd needs for a win. It bursts into ten effects and hides.
                if (entity.getKind() == 12 && entity.getStartY() >= worldHeight - 2 * this.player.height) {
                    this.targetHit = true;

                    // Ten effects scatter over the object's area before it is hidden.
                    for (int i = 0; i < 10; i++) {
                        this.spawnEffect(
                            28, 43, Math.abs(this.layerRects[1][0]) + entity.getX() - 10 + randomRange(0, entity.getWidth() + 10), Math.abs(this.layerRects[1][1]) + entity.getY() - 10 + randomRange(0, entity.getHeight())
                        );
                    }

                    entity.setActive(false);
                    return;
                }
                return;
            case 3:
                if (entity.getKind() == 23) {
                    break;
                }
                return;
            case 4:
                if (entity.getKind() == 22) {
                    break;
                }
                return;
            case 6:
                if (entity.getKind() == 25) {
                    break;
                }
                return;
            default:
                return;
        }

        this.killCount++;
        this.showPopup(this.killCount);
    }

    /**
     * Collects layer-1 objects of a kind that are roughly on screen, using a fixed 49 by 59 margin
     * rather than each object's size.
     */
    private ObjectList findEntities(int kind) {
        ObjectList found = new ObjectList();

        for (int i = this.layerRects[1][2]; i < this.layerRects[1][2] + this.layerRects[1][3]; i++) {
            Entity entity = this.objectList.peekItem(i);
            if (entity.getX() < screenWidth && entity.getX() + 49 > 0 && entity.getY() + 59 > 0 && entity.getY() < screenHeight && entity.getKind() == kind) {
                found.add(entity);
            }
        }

        return found;
    }

    /**
     * A group's first index is the sum of the sizes before it, e.g. group 2 covers indexes 3 to
     * 22; group 3 loads only entries whose mark is 1.
     */
    private static void loadBatch(int group, int[] marks) {
        int start = 0;
        int size = spriteGroupSizes[group];

        for (int i = 0; i < group; i++) {
            start += spriteGroupSizes[i];
        }

        for (int i = start; i < start + size; i++) {
            if (group == 3) {
                if (marks[i - start] == 1) {
                    ImageCache.loadImage(spriteNames[i]);
                }
            } else {
                ImageCache.loadImage(spriteNames[i]);
            }
        }
    }

    public static Sprite loadSprite(int index) {
        Sprite sprite = new Sprite(ImageCache.getImage(spriteNames[index]), spriteSizes[index][0], spriteSizes[index][1]);
        // The anchor is the centre of one frame.
        sprite.setAnchor(sprite.width / 2, sprite.height / 2);
        return sprite;
    }
}
