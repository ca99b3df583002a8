package javax.microedition.game;

import static org.junit.Assert.assertEquals;

import android.graphics.Canvas;
import android.view.KeyEvent;

import com.solsatra.android.wrapper.MidletTestRunner;
import com.solsatra.android.wrapper.ResourceHelper;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.androidwrapper.Graphics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

/** A game canvas keeps key states and shows what was drawn off screen once flushed. */
@RunWith(MidletTestRunner.class)
public class GameCanvasTest {

    static class Game extends GameCanvas {
        final List<Integer> keys = new ArrayList<Integer>();

        Game() {
            super(true);
        }

        @Override
        protected void a(int keyCode) {
            keys.add(keyCode);
        }
    }

    @Before
    public void keysReachTheCanvas() {
        ResourceHelper.setContext(RuntimeEnvironment.getApplication());
        javax.microedition.androidwrapper.GameCanvas.keyPassThrough = true;
        // a game area as large as the view, neither moved nor scaled
        javax.microedition.androidwrapper.GameCanvas.setGameArea(0, 0, 0, 0);
        javax.microedition.androidwrapper.GameCanvas.setScale(1f, 1f);
        javax.microedition.androidwrapper.GameCanvas.setScaled(false);
    }

    @After
    public void restore() {
        javax.microedition.androidwrapper.GameCanvas.keyPassThrough = false;
    }

    private static void key(Game game, int action, int keyCode) {
        game.getView().handleKeyEvent(new KeyEvent(action, keyCode));
    }

    @Test
    public void keyStatesLatchPressesAndFollowHeldKeys() {
        Game game = new Game();
        key(game, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
        key(game, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT);
        key(game, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5);
        // a press is seen once even when the key is already up; a held key until released
        assertEquals(GameCanvas.KEY_LEFT_PRESSED | GameCanvas.KEY_FIRE_PRESSED, game.getKeyStates());
        assertEquals(GameCanvas.KEY_FIRE_PRESSED, game.getKeyStates());
        key(game, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_5);
        assertEquals(0, game.getKeyStates());
        // game keys are suppressed, other keys still reach keyPressed
        key(game, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_STAR);
        assertEquals(List.of(KeyEvent.KEYCODE_STAR), game.keys);
    }

    /** What the canvas's view draws, as Robolectric describes it. */
    private static String shown(Game game) {
        Canvas screen = new Canvas();
        game.getView().layout(0, 0, 240, 320);
        game.getView().draw(screen);
        ShadowLegacyCanvas shadow = Shadow.extract(screen);
        return shadow.getDescription();
    }

    @Test
    public void flushShowsTheOffScreenBuffer() {
        Game game = new Game();
        assertEquals("", shown(game));

        Graphics g = game.getGraphics();
        g.setColor(0xff0000);
        g.fillRect(1, 2, 3, 4);
        game.flushGraphics();
        // the buffer is as large as the canvas
        assertEquals("Bitmap (240, 320) erased with 0xffffffff", shown(game));
    }
}
