package com.solsatra.android.ANMP.GloftDT2A.S240x320;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.solsatra.android.ANMP.GloftDT2A.Start;
import com.solsatra.android.ANMP.GloftDT2A.installer.GameInstaller;
import com.solsatra.android.wrapper.MidletTestRunner;

import javax.microedition.media.Manager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A first level of GloftDIT2 as Start launches it on a 240x320 screen, in a JVM of its own (the
 * game's state is static, as in a new process). The frame loop runs without its 41 ms pacing.
 */
@RunWith(MidletTestRunner.class)
public class GamePlayTest {
    private ActivityController<GloftDIT2> controller;
    private final Bitmap screen = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);

    private void run(int frames) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < frames; i++) {
            for (int n = 0; n < 4 && !looper.isIdle(); n++) {
                looper.runOneTask();
            }
            controller.get().getWindow().getDecorView().draw(new Canvas(screen));
            ShadowSystemClock.advanceBy(Duration.ofMillis(41));
        }
    }

    private static Object field(String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static void set(String name, Object value) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static int playersMade() throws Exception {
        Field made = Manager.class.getDeclaredField("tempFileCounter");
        made.setAccessible(true);
        return ((AtomicInteger) made.get(null)).get();
    }

    /** Runs frames until the named field holds the value (at most 600 frames), then 20 more. */
    private void runUntil(String name, int value) throws Exception {
        for (int i = 0; i < 600 && !Integer.valueOf(value).equals(field(name)); i++) {
            run(1);
        }
        assertEquals(name, value, field(name));
        run(20);
    }

    /** The game drops a tap or key within 650 ms of the last (wall clock time), so a user waits. */
    private static void waitAsAUser() throws InterruptedException {
        Thread.sleep(700);
    }

    /**
     * A tap at x, y opens screen mode `mode`, which loads (screen state `state`); a tap at
     * `leave` (the Back key when none is given) leaves it for screen mode `back`.
     */
    private void opensAndLeaves(int x, int y, int mode, int state, int back, int... leave) throws Exception {
        waitAsAUser();
        drag(x, y, x, y);
        runUntil("screenMode", mode);
        assertEquals(state, field("screenState"));
        waitAsAUser();
        if (leave.length == 0) {
            key(KeyEvent.KEYCODE_BACK);
        } else {
            drag(leave[0], leave[1], leave[0], leave[1]);
        }
        runUntil("screenMode", back);
    }

    private void drag(int x1, int y1, int x2, int y2) {
        long down = SystemClock.uptimeMillis();
        controller.get().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, y1, 0));
        run(1);
        for (int i = 1; i <= 8; i++) {
            controller.get().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 8, y1 + (y2 - y1) * i / 8, 0));
            run(1);
        }
        controller.get().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x2, y2, 0));
        run(1);
    }

    /**
     * Language (English, the first), title, the main menu's other screens, play and the level's
     * intro, as a new user goes; the board shows.
     */
    private void startLevel() throws Exception {
        Field delay = GameEngine.class.getDeclaredField("threadDelay");
        delay.setAccessible(true);
        delay.setInt(null, 0);
        GameInstaller.sbStarted = true;
        Robolectric.buildActivity(Start.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        Intent game = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        controller = Robolectric.buildActivity(GloftDIT2.class, game);
        controller.create().start().postCreate(null).visible().resume().postResume();

        runUntil("currentScreen", 45);
        drag(120, 67, 120, 67);
        runUntil("screenMode", 23);
        drag(120, 200, 120, 200);
        runUntil("currentScreen", 2);

        // the main menu's bonus entry lists the bonus game's best scores (mode 13, state 31) and
        // makes the bonus level (75) the one to play; its back button leaves
        opensAndLeaves(60, 195, 13, 31, 4, 192, 40);
        assertEquals(75, field("levelIndex2"));

        // the options' last row opens a menu whose two entries, the rank list and the collection,
        // load their lists (state 27) and close with the Back key, as does that menu and the
        // options; the main menu's world map (its lower right entry) loads its cities (state 24)
        waitAsAUser();
        drag(54, 65, 54, 65);
        runUntil("currentScreen", 4);
        waitAsAUser();
        drag(130, 263, 130, 263);
        runUntil("currentScreen", 32);
        opensAndLeaves(130, 186, 16, 27, 4);
        opensAndLeaves(130, 155, 14, 27, 4);
        waitAsAUser();
        key(KeyEvent.KEYCODE_BACK);
        runUntil("currentScreen", 4);
        waitAsAUser();
        key(KeyEvent.KEYCODE_BACK);
        runUntil("currentScreen", 2);
        opensAndLeaves(190, 215, 9, 24, 4);

        drag(80, 140, 80, 140);
        runUntil("gameMode4", 20);
        drag(120, 160, 120, 160);
        runUntil("gameMode4", 0);
        // the refills draw from random2: one seed gives every run the same cascade
        set("random2", new Random(1));
        assertNotEquals(0xFFFFFFFF, screen.getPixel(15, 51 + 75));
    }

    /**
     * A level: a swap that makes a line of three (cells 12 and 13 of the first level's board)
     * clears it, scores, sounds and refills the board; a swap that makes no line is taken back;
     * the level's clock (its time record) runs and stops while the game is paused or hidden, and
     * when it runs out the level ends: the board is swept empty and the results menu (layer 29)
     * opens, whose first entry starts it again. A board with no move is re-rolled; two lines made
     * at once both clear. Reaching the target score wins it: the board is
     * swept, the level marked done and saved, the results shown (with sound off, switched in the
     * in-game menu's options, silently). The in-game menu's exit ends the app.
     */
    @Test
    @Config(qualifiers = "w240dp-h320dp-mdpi")
    public void aLevelClearsLinesRefusesOtherSwapsEndsWhenTheClockRunsOutAndIsWonAtItsTarget() throws Exception {
        startLevel();
        int[] board = ((int[]) field("cellTypes3")).clone();
        assertEquals(1, board[10]);
        assertEquals(1, board[11]);
        assertEquals(1, board[13]);
        int players = playersMade();
        drag(165, 96, 135, 96);
        // the cleared row's cells are filled from the column above them (the first fall; the
        // frames follow the wall clock, so what the refills go on to match can differ)
        int[] cells = (int[]) field("cellTypes3");
        for (int i = 0; i < 600 && cells[10] != 25; i++) {
            run(1);
        }
        for (int i = 0; i < 600 && cells[10] == 25; i++) {
            run(1);
        }
        assertEquals(board[2], cells[10]);
        runUntil("gameMode4", 0);
        // its sounds play through the J2ME Player, which the Manager makes for each
        assertTrue(playersMade() > players);
        assertTrue((Integer) field("score") > 0);
        int[] after = (int[]) field("cellTypes3");
        for (int cell = 0; cell < 64; cell++) {
            assertNotEquals("cell " + cell, 25, after[cell]);
        }

        board = after.clone();
        int score = (Integer) field("score");
        drag(105, 96, 135, 96);
        run(60);
        assertArrayEquals(board, (int[]) field("cellTypes3"));
        assertEquals(score, field("score"));

        int left = (Integer) field("timeLeft");
        run(20);
        assertTrue(left > 0 && left < 120000 && (Integer) field("timeLeft") < left);

        // pause (menu key): the in-game menu (layer 11) stops the clock; its back button resumes
        key(KeyEvent.KEYCODE_MENU);
        runUntil("currentScreen", 11);
        left = (Integer) field("timeLeft");
        run(20);
        assertEquals(left, field("timeLeft"));
        drag(192, 40, 192, 40);
        runUntil("screenMode", 2);
        assertTrue((Integer) field("timeLeft") < left);

        // hidden (the activity paused), the game stops; shown again, it goes on
        controller.pause();
        left = (Integer) field("timeLeft");
        run(20);
        assertEquals(left, field("timeLeft"));
        controller.resume();
        run(20);
        assertTrue((Integer) field("timeLeft") < left);

        set("timeLeft", 1);
        runUntil("gameMode4", 7);
        runUntil("screenMode", 6);
        assertEquals(29, field("currentScreen"));
        for (int cell : (int[]) field("cellTypes3")) {
            assertEquals(25, cell);
        }

        // keys: no entry is chosen yet (the pause menu opened with none), so down twice, past the
        // menu's icon, reaches its first entry, which starts the level again (its intro)
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        run(20);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        run(20);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        runUntil("gameMode4", 20);

        // the in-game menu's options (layer 12): the two sound rows switch sound off, and the
        // tips row the tips; the level's win then plays nothing
        key(KeyEvent.KEYCODE_MENU);
        runUntil("currentScreen", 11);
        // its item browser (mode 17) leaves back to it
        opensAndLeaves(120, 171, 17, 28, 6, 8, 65);
        assertEquals(11, field("currentScreen"));
        waitAsAUser();
        drag(120, 140, 120, 140);
        runUntil("currentScreen", 12);
        drag(120, 94, 120, 94);
        run(10);
        drag(120, 125, 120, 125);
        run(10);
        drag(120, 218, 120, 218);
        run(10);
        assertEquals(false, field("soundOn2"));
        assertEquals(false, field("adRewardA"));
        assertEquals(0, field("menuVariant"));
        drag(8, 65, 8, 65);
        runUntil("currentScreen", 11);
        drag(192, 40, 192, 40);
        runUntil("screenMode", 2);
        players = playersMade();

        // the level won: reaching the target score sweeps the board, marks the level done, and
        // two taps pass the results and start the next level
        drag(120, 160, 120, 160);
        runUntil("gameMode4", 0);
        assertEquals(0, field("score"));
        // a board with no move left (as a fall can leave one) is re-rolled until it has one, for
        // ten seconds of the clock; its re-rolled cells have all turned when the next one comes
        cells = (int[]) field("cellTypes3");
        for (int round = 0; round < 2; round++) {
            noMoveBoard(cells);
            set("hintsReady", false);
            left = (Integer) field("timeLeft");
            runUntil("gameMode4", 17);
            runUntil("gameMode4", 0);
            assertNotEquals(0, field("hintCount"));
            assertTrue((Integer) field("timeLeft") <= left - 10000);
        }
        for (int cell : cells) {
            assertTrue(cell >= 0);
        }
        // a swap that makes two lines at once (cell 19 down into a row and a column of its
        // colour) clears and scores both
        noMoveBoard(cells);
        for (int cell : new int[] {19, 25, 26, 35, 43}) {
            cells[cell] = 1;
        }
        waitAsAUser();
        drag(105, 126, 105, 156);
        for (int i = 0; i < 600 && Integer.valueOf(0).equals(field("score")); i++) {
            run(1);
        }
        assertTrue((Integer) field("score") >= 60);
        set("score", field("bonusThreshold"));
        runUntil("gameMode4", 46);
        assertEquals(players, playersMade());
        for (int cell : (int[]) field("cellTypes3")) {
            assertEquals(25, cell);
        }
        assertEquals(2, ((byte[]) field("cellRevealed"))[0]);
        drag(120, 160, 120, 160);
        runUntil("gameMode4", 8);
        // the results count up first: taps before that are not taken
        for (int i = 0; i < 10 && Integer.valueOf(8).equals(field("gameMode4")); i++) {
            drag(120, 160, 120, 160);
            run(20);
        }
        // the next level (its intro), with the medal that the time left earned and the score
        // kept as the won level's bests
        runUntil("gameMode4", 20);
        assertEquals(1, field("levelIndex2"));
        assertEquals(400, field("bonusThreshold"));
        assertTrue(((byte[]) field("bestMedals"))[0] > 0);
        assertTrue(((int[]) field("bestScores"))[0] >= 300);

        // the in-game menu's main-menu entry asks first (layer 23); its yes leaves for the main
        // menu, whose buttons answer (the options) and whose play entry goes on with that level
        key(KeyEvent.KEYCODE_MENU);
        runUntil("currentScreen", 11);
        drag(120, 233, 120, 233);
        runUntil("currentScreen", 23);
        drag(120, 156, 120, 156);
        runUntil("currentScreen", 2);
        assertEquals(4, field("screenMode"));
        waitAsAUser();
        drag(54, 65, 54, 65);
        runUntil("currentScreen", 4);
        waitAsAUser();
        key(KeyEvent.KEYCODE_BACK);
        runUntil("currentScreen", 2);
        set("levelIndex2", 0);
        drag(80, 140, 80, 140);
        runUntil("screenMode", 2);
        runUntil("gameMode4", 20);
        assertEquals(1, field("levelIndex2"));

        // exit, by keys: the in-game menu opens with no entry chosen, so up twice (past its back
        // button) reaches its last entry, which asks first, and its yes ends the app
        key(KeyEvent.KEYCODE_MENU);
        runUntil("currentScreen", 11);
        key(KeyEvent.KEYCODE_DPAD_UP);
        run(20);
        key(KeyEvent.KEYCODE_DPAD_UP);
        run(20);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        runUntil("currentScreen", 35);
        drag(120, 156, 120, 156);
        // no frame is drawn after the end: the game has freed its key buffers
        for (int i = 0; i < 10 && !controller.get().isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(controller.get().isFinishing());

        // the won level was saved ("CasinoDQ"): the record store's load, as a new start runs it,
        // finds it done again
        ((byte[]) field("cellRevealed"))[0] = 0;
        set("gameSubMode", 0);
        Method load = GameScreen.class.getDeclaredMethod("syncRecordStore", boolean.class);
        load.setAccessible(true);
        load.invoke(null, false);
        assertEquals(2, ((byte[]) field("cellRevealed"))[0]);
        // and the level to go on with, which the main menu's continue starts
        assertEquals(1, field("gameSubMode"));
    }

    /** Fills the board with a pattern in which no swap makes a line. */
    private static void noMoveBoard(int[] cells) {
        for (int cell = 0; cell < 64; cell++) {
            cells[cell] = (cell % 8 + cell / 8 * 2) % 6;
        }
    }

    private void key(int code) {
        long now = SystemClock.uptimeMillis();
        controller.get().dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        run(1);
        controller.get().dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
        run(1);
    }
}
