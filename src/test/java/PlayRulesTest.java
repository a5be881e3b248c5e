/*
 * Tests the play rules of GameCanvas2 and its entities by calling them directly on one shared
 * game. That game is opened in level 1 once for the class. It is then paused and kept from
 * drawing, so the game loop leaves the state alone. Jumper, Enemy and Pickup objects are built
 * fresh and driven by hand, and GameCanvas2.frameTime is advanced by the test wherever timers must
 * run. The private methods loadLevelData, checkLevelEnd, updateLevelScript and spawnEffect are
 * reached by reflection, after setting the fields they read. Static fields such as levelIndex,
 * frameTime and layerRects are shared and left changed from test to test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under play: the jumper, the triggers of enemies and pickups, level loading, the level end. */
public class PlayRulesTest {
    static GameCanvas2 game;

    @BeforeClass
    public static void startPhone() {
        Phone.wipe();
        // startLevel unlocks level 1, opens it and dismisses its intro message, so game.player and
        // the loaded level exist.
        game = Phone.startLevel(1);
        // Paused, and with painting skipped as while the name form shows, so the test alone moves it.
        Phone.press(Phone.RIGHT_SOFT);
        GameCanvas2.inMenu = true;
    }

    @AfterClass
    public static void stopPhone() {
        Phone.stop();
    }

    private static Jumper jumper() {
        // Each call gives a new jumper with sprite 23 cut into 30x33 frames; it starts with energy
        // 100 and score 0.
        return new Jumper(game, ImageCache.getImage(GameCanvas2.spriteNames[23]), 30, 33);
    }

    @Test
    public void actionsCostEnergyAndScore() {
        Jumper j = jumper();
        // Action 10 costs 10 energy and scores 100 (100 to 90). With lockEnergy set it still
        // scores, reaching 200, but costs nothing; action 99 changes neither value.
        j.applyAction(10);
        assertEquals(90, j.energy);
        assertEquals(100, j.score);
        j.lockEnergy = true;
        j.applyAction(10);
        assertEquals(90, j.energy);
        assertEquals(200, j.score);
        j.applyAction(99);
        assertEquals(200, j.score);

        // Refilling past 100 clamps and scores nothing; reaching 0 ends the fall.
        j.energy = 95;
        // Action 26 adds energy, so 95 clamps to 100. Action 8 at energy 10 reaches 0 and sets
        // state 5.
        j.applyAction(26);
        assertEquals(100, j.energy);
        assertEquals(200, j.score);
        j.energy = 10;
        j.applyAction(8);
        assertEquals(0, j.energy);
        assertEquals(5, j.state);
    }

    @Test
    public void eventsBounceAndSteerTheFall() {
        Jumper j = jumper();
        j.angle = 100;
        // setState(2) starts the fall; at swing angle 100 it scores 0, while angle 150 below
        // scores 250.
        j.setState(2);
        assertEquals(0, j.score);
        j.velY = 80;
        // Each event sets velY from its kind. Kind 4 turns 80 into -62 and kind 12 turns 80 into
        // -82. Kind 5 gives velY 82 and a rightward velX, kind 2 a leftward one, and kind 0 flips
        // -20 to 20.
        j.bounce(4);
        assertEquals(-62, j.velY);
        j.velY = 80;
        j.bounce(12);
        assertEquals(-82, j.velY);
        j.bounce(5);
        assertTrue(j.velX > 0);
        assertEquals(82, j.velY);
        j.bounce(2);
        assertTrue(j.velX < 0);
        j.velY = -20;
        j.bounce(0);
        assertEquals(20, j.velY);
        // Below the floor by a whole height, events no longer act.
        j.posY = 1000;
        j.velY = 80;
        j.bounce(4);
        assertEquals(80, j.velY);

        Jumper k = jumper();
        k.angle = 150;
        k.setState(2);
        assertEquals(250, k.score);
        // setState(0) puts the jumper back on the swing with score 0 and energy 100.
        k.setState(0);
        assertEquals(0, k.score);
        assertEquals(100, k.energy);
    }

    private static Enemy enemy(int kind, int x, int y) {
        // spriteTypeIndex maps an enemy kind to its sprite slot, whose image name and frame size
        // come from spriteNames and spriteSizes.
        int idx = GameCanvas2.spriteTypeIndex[kind];
        Enemy e = new Enemy(ImageCache.getImage(GameCanvas2.spriteNames[idx]), GameCanvas2.spriteSizes[idx][0], GameCanvas2.spriteSizes[idx][1], 0, GameCanvas2.spriteNames[idx]);
        e.setup(1, kind, x, y);
        return e;
    }

    @Test
    public void enemiesReactOnceToAHit() throws Exception {
        // Coordinates keep their parity through scaling: even x faces right, odd y stays in place.
        Enemy angel = enemy(22, 200, 11);
        assertEquals(2, angel.startTransform);
        assertFalse(angel.movesHorizontally);
        // The first hit starts a trigger time and sets speedX 4. A second hit after moving offsetX
        // back changes neither, and reset clears the time and makes the angel active again.
        angel.onTrigger();
        int time = angel.getTriggerTime();
        assertTrue(time != 0);
        assertEquals(4, angel.speedX);
        angel.offsetX = 0;
        angel.onTrigger();
        assertEquals(time, angel.getTriggerTime());
        assertEquals(4, angel.speedX);
        angel.reset();
        assertEquals(0, angel.getTriggerTime());
        assertTrue(angel.isActive());

        Enemy balloon = enemy(27, 10, 10);
        // Kind 27 jumps to Enemy.lastFrame when hit, and kind 26 stops being active.
        balloon.onTrigger();
        assertEquals(Enemy.lastFrame, balloon.getFrame());
        Enemy pepper = enemy(26, 10, 10);
        pepper.onTrigger();
        assertFalse(pepper.isActive());

        Enemy cloud = enemy(9, 10, 10);
        cloud.onTrigger();
        assertArrayEquals(Enemy.kind9HitFrames, cloud.frameSequence);
        // Kind 9 shows its hit frames until the trigger time runs out. frameTime is stepped by
        // hand because the paused loop does not advance it.
        while (cloud.getTriggerTime() != 0) {
            GameCanvas2.frameTime++;
            cloud.update();
        }
        assertArrayEquals(Enemy.kind9Frames, cloud.frameSequence);

        // A hit's burst first updated on an odd frame still plays its frames before it goes.
        Method spawn = GameCanvas2.class.getDeclaredMethod("spawnEffect", int.class, int.class, int.class, int.class);
        spawn.setAccessible(true);
        game.effectList.clear();
        // The OR sets the low bit, so the burst is spawned on an odd frame.
        GameCanvas2.frameTime |= 1;
        spawn.invoke(game, 32, 44, 10, 10);
        Enemy burst = (Enemy) game.effectList.getItem(0);
        int updates = 0;
        // The burst takes itself out of effectList when done; counting the updates shows it
        // outlived one update per frame.
        while (game.effectList.count > 0) {
            burst.update();
            GameCanvas2.frameTime++;
            updates++;
        }
        assertTrue(updates > burst.frameSequence.length);
    }

    @Test
    public void pickupTimersAndTheWrapBelow() {
        // Hits are tested by the fourth constructor argument. With 11, a repeat hit within the
        // timer keeps the same time, and one made 10 frames later clears it. With 0, the timer
        // still runs after 79 frames. With 4, no timer starts.
        Pickup small = new Pickup(ImageCache.getImage(GameCanvas2.spriteNames[51]), 10, 10, 11, 1);
        small.onTrigger();
        int time = small.getTriggerTime();
        assertTrue(time != 0);
        small.onTrigger();
        assertEquals(time, small.getTriggerTime());
        GameCanvas2.frameTime += 10;
        small.onTrigger();
        assertEquals(0, small.getTriggerTime());

        Pickup big = new Pickup(ImageCache.getImage(GameCanvas2.spriteNames[36]), 10, 10, 0, 1);
        big.onTrigger();
        GameCanvas2.frameTime += 79;
        big.onTrigger();
        assertTrue(big.getTriggerTime() != 0);
        Pickup scenery = new Pickup(ImageCache.getImage(GameCanvas2.spriteNames[56]), 10, 10, 4, 1);
        scenery.onTrigger();
        assertEquals(0, scenery.getTriggerTime());

        // Once 1000 above the screen it follows the base one world lower.
        big.move(0, -1010, 500);
        big.move(0, -1010, 500);
        assertEquals(500 + big.homeY, big.getY());
        big.reset();
        big.move(0, 0, 500);
        assertEquals(big.homeY, big.getY());

        // Boxes that only share an edge do not touch; hidden ones never do.
        Sprite s = GameCanvas2.loadSprite(22);
        // Placed flush to the left, the sprite's right edge only touches the pickup; one pixel to
        // the right they overlap.
        s.setPosition(big.getX() - s.width, big.getY());
        assertFalse(big.collidesWith(s));
        s.translate(1, 0);
        assertTrue(big.collidesWith(s));
        s.visible = false;
        assertFalse(big.collidesWith(s));
    }

    private static Object field(String name) throws Exception {
        Field f = GameCanvas2.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(game);
    }

    /**
     * Counts objects in list indices [from, to) of the given kind whose start Y is at least minY.
     */
    private static int count(ObjectList list, int from, int to, int kind, int minY) {
        int n = 0;
        for (int i = from; i < to; i++) {
            Entity e = list.getItem(i);
            if (e.getKind() == kind && e.getStartY() >= minY) n++;
        }
        return n;
    }

    @Test
    public void levelsLoadTheirLayersAndWhatTheirRulesNeed() throws Exception {
        Method load = GameCanvas2.class.getDeclaredMethod("loadLevelData", int.class);
        load.setAccessible(true);
        // Each row is {level, kind, minimum count} that layer 1 of that level must hold; for
        // example level 1 needs at least 10 objects of kind 27.
        int[][] needs = { {1, 27, 10}, {3, 23, 10}, {4, 22, 10}, {6, 25, 6} };
        int firstLayer = -1;
        for (int level = 0; level <= 11; level++) {
            load.invoke(game, level);
            ObjectList list = (ObjectList) field("objectList");
            int[][] rects = game.layerRects;
            // For each layer, layerRects[layer][2] is its first index in objectList and [3] its
            // count. The four counts must cover the list, and layer 0 has the same size in every
            // level.
            assertEquals(list.count, rects[0][3] + rects[1][3] + rects[2][3] + rects[3][3]);
            assertTrue(rects[1][3] > 0);
            if (firstLayer == -1) firstLayer = rects[0][3];
            assertEquals(firstLayer, rects[0][3]);
            int start = rects[1][2], end = start + rects[1][3];
            for (int[] need : needs) {
                if (need[0] == level) assertTrue(count(list, start, end, need[1], 0) >= need[2]);
            }
            // Level 1 must hold a kind-12 object within 66 of the world's bottom.
            if (level == 1) assertTrue(count(list, start, end, 12, GameCanvas2.worldHeight - 66) > 0);
            if (level == 0) {
                // Each middle tutorial step stores its depth negated in entry 0, followed by the
                // kinds it points at. The two counts subtract to the objects starting in [depth -
                // 59, depth + screenHeight), and at least one must be of a listed kind.
                for (int step = 1; step < game.scriptSteps.length - 1; step++) {
                    int depth = -game.scriptSteps[step][0];
                    int found = 0;
                    for (int k = 1; k < game.scriptSteps[step].length; k++) {
                        found += count(list, start, end, game.scriptSteps[step][k], depth - 59) - count(list, start, end, game.scriptSteps[step][k], depth + GameCanvas2.screenHeight);
                    }
                    assertTrue("step " + step, found > 0);
                }
            }
        }
    }

    /**
     * Sets every field checkLevelEnd reads, runs it and returns levelState: 2 means the level is
     * won and 3 that it is lost.
     */
    private static int end(int level, int state, int depth, int pullUpY, int kills, int score, boolean targetHit, int time) throws Exception {
        GameCanvas2.levelIndex = level;
        game.player.state = state;
        game.layerRects[1][1] = -depth;
        game.player.pullUpY = pullUpY;
        game.player.score = score;
        game.killCount = kills;
        game.targetHit = targetHit;
        game.timeLeft = time;
        Method check = GameCanvas2.class.getDeclaredMethod("checkLevelEnd");
        check.setAccessible(true);
        check.invoke(game);
        return game.levelState;
    }

    @Test
    public void levelEndRules() throws Exception {
        // A pull-up wins when the jumper came within two heights of the world's bottom.
        assertEquals(2, end(2, 3, 1600, 190, 0, 0, false, 0));
        // At depth 1600 a pull-up with pullUpY 190 wins, while 1500 is too shallow. States 4 and 5
        // lose even at depth 1664.
        assertEquals(3, end(2, 3, 1500, 190, 0, 0, false, 0));
        assertEquals(3, end(2, 4, 1664, 190, 0, 0, false, 0));
        assertEquals(3, end(2, 5, 1664, 190, 0, 0, false, 0));
        // Level 1: ten balloons and the bottom target, depth and crash aside.
        assertEquals(2, end(1, 4, 0, 0, 10, 0, true, 0));
        assertEquals(3, end(1, 4, 0, 0, 9, 0, true, 0));
        assertEquals(3, end(1, 3, 0, 0, 10, 0, false, 0));
        assertEquals(3, end(1, 5, 0, 0, 10, 0, true, 0));
        // Levels 3 and 8 lose with 9 kills and with time 0. Level 7 wins with one second left, and
        // level 10 wins at score 4000 but not at 3999.
        assertEquals(3, end(3, 3, 1600, 190, 9, 0, false, 0));
        assertEquals(2, end(7, 3, 1600, 190, 0, 0, false, 1));
        assertEquals(3, end(8, 3, 1600, 190, 0, 0, false, 0));
        assertEquals(3, end(10, 3, 1600, 190, 0, 3999, false, 0));
        assertEquals(2, end(10, 3, 1600, 190, 0, 4000, false, 0));
        assertEquals(2, end(0, 3, 1600, 190, 0, 0, false, 0));
        // Winning the tutorial also moves scriptStep past its last step.
        assertEquals(game.scriptSteps.length, game.scriptStep);

        // A round names its best player; only equal best scores tie.
        assertEquals(GameCanvas2.strings[84].replace("#X", "2"), round(0, 900, 0));
        assertEquals(GameCanvas2.strings[91], round(900, 0, 900));
    }

    private static String round(int... scores) throws Exception {
        // Sets up a round on level 11 whose turns are all played, with the given scores, and
        // returns the message that updateLevelScript shows.
        GameCanvas2.levelIndex = 11;
        game.levelState = 3;
        game.messageShown = false;
        game.scriptStep = 1;
        game.scoreCount = scores.length;
        game.scoreIndex = scores.length + 1;
        game.scoreRecords = scores;
        Method script = GameCanvas2.class.getDeclaredMethod("updateLevelScript");
        script.setAccessible(true);
        script.invoke(game);
        return game.messageMenu.getSelectedItem();
    }
}
