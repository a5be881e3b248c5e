/*
 * Plays whole levels on the running MIDlet. Each test starts from a wiped record store, reaches a
 * level with Phone.startLevel or the menus, and drives the jumper with key presses. Shared
 * GameCanvas2 fields are polled under time limits. Results are checked in the game's fields, and
 * in one test again after a restart on the same store, to show they were saved. Fields such as
 * energy and timeLeft are sometimes set directly to force an outcome quickly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The jobs of play, through the real MIDlet: levels, the pull-up, clocks, tutorial, rounds, pause. */
public class PlayTest {

    @Before
    public void firstRun() {
        Phone.wipe();
    }

    @After
    public void end() {
        Phone.stop();
    }

    @Test
    public void fallBouncesScoresAndAPullNearTheBottomWins() {
        GameCanvas2 g = Phone.startLevel(3);
        // Waits for the swing angle to change, so the swing is moving before launch reads it.
        int swing = g.player.angle;
        Phone.waitFor(() -> g.player.angle != swing);
        Phone.launch(g);
        // Steered left into the lane of a wide cloud: it bounces him up and the hit bursts.
        Phone.waitFor(() -> {
            // LEFT is pressed again and again until the jumper reaches x 0.
            if (g.player.posX > 0) Phone.press(Phone.LEFT);
            return g.player.posX == 0;
        });
        // Flags in an array can be set inside the lambda, and the upward bounce and the burst may
        // show up on different polls.
        boolean[] seen = new boolean[2];
        Phone.waitFor(() -> {
            seen[0] |= g.player.velY < 0;
            seen[1] |= g.effectList.count > 0;
            return seen[0] && seen[1];
        });
        Phone.waitFor(() -> {
            // The jumper is then steered right to x 100 or more before falling to depth 1620,
            // where the pull-up counts.
            if (g.player.posX < 100) Phone.press(Phone.RIGHT);
            return g.player.posX >= 100;
        });
        Phone.fallTo(g, 1620);
        assertTrue(g.killCount >= 10);
        assertTrue(g.player.energy < 100);
        // FIRE pulls up. Level 3 also needs at least 10 kills, which the bounces supplied.
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> g.levelState == 2, 30000);
        int score = g.player.score;
        Phone.hold(Phone.LEFT);
        Phone.waitFor(() -> g.state == 2);
        // The store was wiped, so the total before this level was 0 and now equals the level's
        // score. Level 4 is unlocked, and the score appears in the high score table under the
        // player's name.
        assertEquals(score, GameCanvas2.levelScores[3]);
        assertEquals(score, GameCanvas2.totalScore);
        assertTrue(GameCanvas2.unlockedLevels[4]);
        int row = 0;
        while (GameCanvas2.highScoreValues[row] != score) row++;
        assertEquals(GameCanvas2.playerName, GameCanvas2.highScoreNames[row]);
        assertSame(g.levelMenu, g.activeMenu);
        Phone.stop();

        // The unlock and the high score are read back on the next start.
        GameCanvas2.unlockedLevels[4] = false;
        GameCanvas2.highScoreValues[row] = 0;
        Phone.start();
        assertTrue(GameCanvas2.unlockedLevels[4]);
        assertEquals(score, GameCanvas2.highScoreValues[row]);
    }

    @Test
    public void lateOrEmptyFallsRestartTheLevel() {
        // The depth 9999 is never reached, so fallTo returns once the fall ends. Falling through
        // without a pull-up gives state 4 and a loss; dismissing the loss restarts the level at
        // energy 100.
        GameCanvas2 g = Phone.startLevel(4);
        Phone.launch(g);
        Phone.fallTo(g, 9999);
        Phone.waitFor(() -> g.player.state == 4);
        Phone.waitFor(() -> g.levelState == 3, 10000);
        Phone.hold(Phone.LEFT);
        Phone.waitFor(() -> g.levelState == 0 && g.player.state == 0);
        assertEquals(100, g.player.energy);
        Phone.launch(g);
        // With energy 1, the next hit or action drains it, giving state 5 and another restart.
        g.player.energy = 1;
        Phone.waitFor(() -> g.player.state == 5, 30000);
        Phone.waitFor(() -> g.levelState == 3, 10000);
        Phone.hold(Phone.LEFT);
        Phone.waitFor(() -> g.levelState == 0 && g.player.state == 0);
    }

    @Test
    public void clockLevelsRunDown() {
        GameCanvas2 g = Phone.startLevel(8);
        // Level 8 starts with 30 seconds and level 7 with 35; setting 1 left makes the clock end
        // the fall in state 5.
        assertEquals(30, g.timeLeft);
        Phone.launch(g);
        Phone.waitFor(() -> g.timeLeft < 29);
        g.timeLeft = 1;
        Phone.waitFor(() -> g.player.state == 5);
        Phone.waitFor(() -> g.levelState == 3, 10000);
        Phone.stop();

        GameCanvas2 h = Phone.startLevel(7);
        assertEquals(35, h.timeLeft);
    }

    @Test
    public void tutorialShowsItsStepsAndMarksInOrder() {
        GameCanvas2 g = Phone.startLevel(0);
        Phone.launch(g);
        // Each step shows a message with scriptStep one past the step and pauses the game. Targets
        // are shown only when the step lists kinds, and every target is of a listed kind.
        for (int step = 0; step < g.scriptSteps.length; step++) {
            int s = step;
            Phone.waitFor(() -> g.messageShown && g.scriptStep == s + 1, 30000);
            assertEquals(g.scriptSteps[step].length > 1, g.targetList.count > 0);
            for (int i = 0; i < g.targetList.count; i++) {
                int kind = g.targetList.getItem(i).getKind();
                boolean listed = false;
                for (int k = 1; k < g.scriptSteps[step].length; k++) listed |= g.scriptSteps[step][k] == kind;
                assertTrue(listed);
            }
            assertTrue(GameCanvas2.paused);
            Phone.hold(Phone.LEFT);
        }
        // FIRE pulls up after the last step; the level is then won and a score is saved for level
        // 0.
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> g.messageShown && g.scriptStep == g.scriptSteps.length + 1, 30000);
        assertEquals(2, g.levelState);
        Phone.hold(Phone.LEFT);
        Phone.waitFor(() -> g.state == 2);
        assertTrue(GameCanvas2.levelScores[0] > 0);
    }

    @Test
    public void severalPlayersTakeTurnsAndAWinnerIsNamed() {
        GameCanvas2 g = Phone.toMenu();
        Phone.press(Phone.FIRE);
        // Entry 2 of the play menu opens the players menu; its first entry starts a two-player
        // round on level 11.
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        assertSame(g.playersMenu, g.activeMenu);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> g.state == 3 && g.player != null);
        assertEquals(11, GameCanvas2.levelIndex);
        assertEquals(2, g.scoreCount);
        for (int turn = 1; turn <= 2; turn++) {
            Phone.launch(g);
            // One falls to the pull-up, the other loses all energy.
            if (turn == 1) {
                Phone.fallTo(g, 1620);
                Phone.press(Phone.FIRE);
            } else {
                // Setting energy to 1 makes this turn end by running out of energy.
                g.player.energy = 1;
            }
            // After each turn, scriptStep 1 shows a message holding that turn's score.
            Phone.waitFor(() -> g.messageShown && g.scriptStep == 1, 40000);
            assertTrue(g.messageMenu.getSelectedItem().indexOf(String.valueOf(g.scoreRecords[turn - 1])) != -1);
            Phone.hold(Phone.LEFT);
        }
        // The scores must differ, so the winner message is expected rather than the tie message.
        assertNotEquals(g.scoreRecords[0], g.scoreRecords[1]);
        Phone.waitFor(() -> g.messageShown && g.scriptStep == 2);
        String winner = g.scoreRecords[0] > g.scoreRecords[1] ? "1" : "2";
        assertEquals(GameCanvas2.strings[84].replace("#X", winner), g.messageMenu.getSelectedItem());
        Phone.hold(Phone.LEFT);
        Phone.waitFor(() -> g.state == 2);
        assertSame(g.playersMenu, g.activeMenu);
    }

    @Test
    public void pauseMenuResumesRestartsSwitchesAndLeaves() {
        GameCanvas2 g = Phone.startLevel(1);
        Phone.launch(g);
        // The right soft key pauses the game and opens the pause menu; the depth stays the same
        // over 300 ms.
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(GameCanvas2.paused);
        assertSame(g.pauseMenu, g.activeMenu);
        int depth = g.layerRects[1][1];
        Phone.sleep(300);
        assertEquals(depth, g.layerRects[1][1]);
        Phone.press(Phone.FIRE);
        assertFalse(GameCanvas2.paused);

        // Pause menu entries as reached here: 0 resume, 1 restart, 2 music, 3 sound, 4 leave.
        // Restart puts the jumper back in state 0, unpaused.
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.DOWN, 2);
        boolean music = GameCanvas2.musicOn;
        Phone.press(Phone.FIRE);
        assertEquals(!music, GameCanvas2.musicOn);
        assertEquals(music ? "Music off" : "Music on", g.pauseMenu.getSelectedItem());
        Phone.press(Phone.DOWN);
        boolean sound = GameCanvas2.soundOn;
        Phone.press(Phone.FIRE);
        assertEquals(!sound, GameCanvas2.soundOn);
        Phone.press(Phone.UP, 3);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertFalse(GameCanvas2.paused);
        assertEquals(0, g.player.state);

        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.DOWN, 4);
        // Leaving returns to the menus with the level list active.
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> g.state == 2);
        assertSame(g.levelMenu, g.activeMenu);
    }

    @Test
    public void hidingTheGamePausesIt() {
        GameCanvas2 g = Phone.startLevel(1);
        // Showing another screen hides the canvas, and that alone pauses the game and opens the
        // pause menu.
        Main.display.setCurrent(new Form("call"));
        Phone.waitFor(() -> GameCanvas2.paused);
        assertSame(g.pauseMenu, g.activeMenu);
    }
}
