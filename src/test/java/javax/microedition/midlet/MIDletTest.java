package javax.microedition.midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Region;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.solsatra.android.wrapper.MidletTestRunner;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.androidwrapper.Command;
import javax.microedition.androidwrapper.CommandListener;
import javax.microedition.androidwrapper.Screen2;
import javax.microedition.androidwrapper.Graphics;
import javax.microedition.androidwrapper.Image;
import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;

/**
 * A MIDlet run as the game runs it: started as an Activity, showing its Canvas, taking keys and
 * taps, and drawing through the Graphics.
 */
@RunWith(MidletTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class MIDletTest {

    /** A canvas that overrides the short names. */
    public static class ShortNameCanvas extends javax.microedition.lcdui.Canvas {
        final List<String> events = new ArrayList<String>();
        final List<String> notices = new ArrayList<String>();
        Image image;

        @Override
        public void a(int width, int height) {
            notices.add("size " + width + "," + height);
        }

        @Override
        public void e() {
            notices.add("hide");
        }

        @Override
        public void f() {
            notices.add("show");
        }

        @Override
        protected void a(int keyCode) {
            events.add("key " + keyCode);
        }

        @Override
        protected void d(int x, int y) {
            events.add("press " + x + "," + y);
        }

        @Override
        protected void e(int x, int y) {
            events.add("release " + x + "," + y);
        }

        @Override
        public void a(Graphics g) {
            events.add("origin " + g.getTranslateX() + "," + g.getTranslateY());
            g.setColor(0x00ff00);
            g.fillRect(1, 2, 30, 40);
            g.drawLine(0, 0, 5, 5);
            g.drawString("SCORE", 3, 4, Graphics.TOP | Graphics.LEFT);
            g.setClip(-5, 0, 20, 10);
            events.add("clip " + g.getClipX() + "," + g.getClipY() + "," + g.getClipWidth() + "," + g.getClipHeight());
            g.drawImage(image, 7, 8, Graphics.TOP | Graphics.LEFT);
            g.translate(3, 3);
        }
    }

    /** Like the built game's GloftDIT2: the short life cycle names. */
    public static class ShortNameMidlet extends MIDlet {
        ShortNameCanvas canvas;
        final List<String> calls = new ArrayList<String>();

        @Override
        public void a() {
            calls.add("start");
            if (canvas == null) {
                canvas = new ShortNameCanvas();
                Display.getDisplay(this).setCurrent(canvas);
            }
        }

        @Override
        public void b() {
            calls.add("pause");
        }

        @Override
        public void a(boolean unconditional) {
            calls.add("destroy " + unconditional);
        }
    }

    /** A canvas that overrides the readable names. */
    public static class ReadableCanvas extends javax.microedition.lcdui.Canvas {
        final List<String> events = new ArrayList<String>();

        @Override
        protected void keyPressed(int keyCode) {
            events.add("key " + keyCode);
        }

        @Override
        protected void pointerPressed(int x, int y) {
            events.add("press " + x + "," + y);
        }
    }

    /** Like the readable copies' GloftDIT2: startApp, pauseApp, destroyApp and Display. */
    public static class ReadableMidlet extends MIDlet {
        ReadableCanvas canvas;
        final List<String> calls = new ArrayList<String>();

        @Override
        public void startApp() {
            calls.add("start");
            if (canvas == null) {
                canvas = new ReadableCanvas();
                Display.getDisplay(this).setCurrent(canvas);
            }
        }

        @Override
        public void pauseApp() {
            calls.add("pause");
        }

        @Override
        public void destroyApp(boolean unconditional) {
            calls.add("destroy " + unconditional);
        }
    }

    @Before
    public void setUp() {
        // As Start sets them for a 240x320 game on a 500x680 screen
        javax.microedition.lcdui.Canvas.setScale(2.0f, 2.0f);
        javax.microedition.lcdui.Canvas.setScaled(true);
        javax.microedition.lcdui.Canvas.setGameArea(10, 20, 240, 320);
        javax.microedition.lcdui.Canvas.setKeyPassThrough(true);
        javax.microedition.lcdui.Canvas.setBackKeyCode(-7);
        MIDlet.useAdLayout = false; // the plain layout (Start turns the ad layout on)
    }

    @After
    public void tearDown() {
        javax.microedition.lcdui.Canvas.setScale(1.0f, 1.0f);
        javax.microedition.lcdui.Canvas.setScaled(false);
        javax.microedition.lcdui.Canvas.setGameArea(0, 0, 0, 0);
        javax.microedition.lcdui.Canvas.setKeyPassThrough(false);
        javax.microedition.lcdui.Canvas.setBackKeyCode(0);
    }

    @Test
    public void aStartedMidletGetsStartAppAndShowsItsCanvas() {
        ShortNameMidlet midlet = Robolectric.buildActivity(ShortNameMidlet.class).setup().get();

        assertEquals("[start]", midlet.calls.toString());
        ViewGroup content = midlet.findViewById(android.R.id.content);
        assertSame(midlet.canvas.getView(), content.getChildAt(0));
        assertSame(midlet.canvas, midlet.currentScreen);
        assertTrue(midlet.canvas.getView().isShown());
    }

    @Test
    public void withTheAdLayoutAScreenShownBeforeIsShownAgain() {
        MIDlet.useAdLayout = true;
        try {
            ShortNameMidlet midlet = Robolectric.buildActivity(ShortNameMidlet.class).setup().get();
            ShortNameCanvas other = new ShortNameCanvas();
            Display.getDisplay(midlet).setCurrent(other);
            Display.getDisplay(midlet).setCurrent(midlet.canvas);

            assertSame(midlet.canvas, midlet.currentScreen);
            assertSame(MIDlet.mainLayout, midlet.canvas.getView().getParent());
            assertNull(other.getView().getParent());
        } finally {
            MIDlet.adHelper = null; // the other tests' MIDlets have no ad manager
        }
    }

    @Test
    public void theLifeCycleReachesEitherNameOnce() {
        ActivityController<ReadableMidlet> readable = Robolectric.buildActivity(ReadableMidlet.class).setup();
        readable.pause().resume().pause().stop().destroy();
        assertEquals("[start, pause, start, pause, destroy true]", readable.get().calls.toString());

        // After notifyDestroyed the MIDlet is finished and destroyApp is not called for it again
        ActivityController<ShortNameMidlet> shortNames = Robolectric.buildActivity(ShortNameMidlet.class).setup();
        shortNames.get().c();
        assertTrue(shortNames.get().isFinishing());
        shortNames.pause().stop().destroy();
        assertEquals("[start, pause]", shortNames.get().calls.toString());
    }

    @Test
    public void keysAndTapsReachTheCanvasOverridesScaled() {
        ShortNameMidlet midlet = Robolectric.buildActivity(ShortNameMidlet.class).setup().get();

        midlet.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        midlet.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // screen (50,60) is game ((50-10)/2, (60-20)/2)
        midlet.canvas.getView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50f, 60f, 0));
        midlet.canvas.getView().dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 52f, 62f, 0));
        assertEquals("[key 19, key -7, press 20,20, release 20,20]", midlet.canvas.events.toString());

        ReadableMidlet readable = Robolectric.buildActivity(ReadableMidlet.class).setup().get();
        readable.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        readable.canvas.getView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 490f, 660f, 0));
        assertEquals("[key -8, press 240,320]", readable.canvas.events.toString());
    }

    @Test
    public void theWindowsSizeAndFocusReachTheCanvas() {
        ActivityController<ShortNameMidlet> controller = Robolectric.buildActivity(ShortNameMidlet.class).setup();
        ShortNameCanvas canvas = controller.get().canvas;
        controller.windowFocusChanged(false);
        controller.windowFocusChanged(true);
        assertEquals("[size 240,320, hide, show]", canvas.notices.toString());
    }

    @Test
    public void theCanvasCommandsAreTheMenuAndReachTheListener() {
        ShortNameMidlet midlet = Robolectric.buildActivity(ShortNameMidlet.class).setup().get();
        final List<String> actions = new ArrayList<String>();
        midlet.canvas.a(new Command("Pause", 1, 1));
        midlet.canvas.a(new Command("Quit", 7, 2));
        midlet.canvas.setCommandListener2(new CommandListener() {
            @Override
            public void commandAction(Command command, Screen2 screen) {
                actions.add(command.getLabel() + (screen == midlet.canvas ? " on the canvas" : ""));
            }
        });

        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(midlet);
        assertTrue(midlet.onPrepareOptionsMenu(menu));
        assertEquals("Quit", menu.getItem(1).getTitle().toString());
        midlet.onOptionsItemSelected(menu.getItem(1));
        assertEquals("[Quit on the canvas]", actions.toString());
    }

    @Test
    public void keysOtherThanMenuAndBackStayWithTheSystemWithoutPassThrough() {
        javax.microedition.lcdui.Canvas.setKeyPassThrough(false);
        ShortNameMidlet midlet = Robolectric.buildActivity(ShortNameMidlet.class).setup().get();
        midlet.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        midlet.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("[key -7]", midlet.canvas.events.toString());
        assertFalse(midlet.isFinishing());
    }

    /** A canvas that keeps the clips that took effect. */
    static class ClipRecordingCanvas extends Canvas {
        final List<String> clips = new ArrayList<String>();

        ClipRecordingCanvas(Bitmap bitmap) {
            super(bitmap);
        }

        @Override
        public boolean clipRect(int left, int top, int right, int bottom) {
            boolean result = super.clipRect(left, top, right, bottom);
            clips.add(left + "," + top + "," + right + "," + bottom);
            return result;
        }

        @Override
        public boolean clipRect(float left, float top, float right, float bottom, Region.Op op) {
            boolean result = super.clipRect(left, top, right, bottom, op);
            clips.add((int) left + "," + (int) top + "," + (int) right + "," + (int) bottom);
            return result;
        }
    }

    @Test
    public void drawingThroughGraphicsLandsInTheViewsBitmap() throws Exception {
        // What the device sets up for the manifest's targetSdkVersion (34)
        java.lang.reflect.Method compatibility = Canvas.class.getDeclaredMethod("setCompatibilityVersion", int.class);
        compatibility.setAccessible(true);
        compatibility.invoke(null, 34);
        ShortNameMidlet midlet = Robolectric.buildActivity(ShortNameMidlet.class).setup().get();
        midlet.canvas.image = Image.createImage(5, 6);

        Bitmap bitmap = Bitmap.createBitmap(500, 680, Bitmap.Config.ARGB_8888);
        ClipRecordingCanvas screen = new ClipRecordingCanvas(bitmap);
        midlet.canvas.getView().draw(screen);

        ShadowCanvas drawn = shadowOf(screen);
        assertEquals(0xff00ff00, drawn.getLastDrawnRect().paint.getColor());
        assertEquals(1f, drawn.getLastDrawnRect().left, 0f);
        assertEquals(42f, drawn.getLastDrawnRect().bottom, 0f);
        assertEquals(5.5f, drawn.getDrawnLine(0).stopX, 0f);
        assertEquals("SCORE", drawn.getDrawnTextEvent(0).text);
        // the image lands in the bitmap, placed at the game area's origin and scaled by 2
        assertTrue(shadowOf(bitmap).getDescription(),
                shadowOf(bitmap).getDescription().contains("Bitmap (5, 6) erased with 0xffffffff at (17,28) scaled by (2.0,2.0)"));
        // the clip is cut to the canvas and replaces the one before
        assertEquals("[0,0,15,10]", screen.clips.toString());

        // the next paint starts from the origin again, whatever the last one left
        midlet.canvas.getView().draw(new Canvas(bitmap));
        assertEquals("[origin 0,0, clip 0,0,15,10, origin 0,0, clip 0,0,15,10]", midlet.canvas.events.toString());
    }

    @Test
    public void platformRequestsOpenUrlsAndLeaveAdsUnshown() throws Exception {
        ShortNameMidlet midlet = Robolectric.buildActivity(ShortNameMidlet.class).setup().get();

        assertFalse(midlet.b("MIDlet://Ads_isAdLoading"));
        assertFalse(midlet.openArchive("MIDlet://Ads_Refresh"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        assertFalse(midlet.platformRequest("http://localhost/more"));
        Intent view = shadowOf(midlet).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://localhost/more", view.getDataString());

        assertEquals("1.1.2", midlet.loadText("MIDlet-Version"));
        assertNull(midlet.getAppProperty("MIDlet-Name"));
    }
}
