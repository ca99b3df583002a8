package com.solsatra.android.ANMP.GloftDT2A.S240x320;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.solsatra.android.ANMP.GloftDT2A.IGPActivity;
import com.solsatra.android.ANMP.GloftDT2A.Start;
import com.solsatra.android.ANMP.GloftDT2A.common.DeviceUtils;
import com.solsatra.android.ANMP.GloftDT2A.installer.GameInstaller;
import com.solsatra.android.wrapper.MidletTestRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

import standin.AdServerStandIn;

/** GloftDIT2 as Start launches it on a 240x320 screen. */
@RunWith(MidletTestRunner.class)
public class GloftDIT2Test {
    private ActivityController<GloftDIT2> controller;
    private final Bitmap screen = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
    private AdServerStandIn ads;

    /** What the device does for a while: runs the main thread's due tasks and shows the window. */
    private void run(int frames) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < frames; i++) {
            for (int n = 0; n < 20 && !looper.isIdle(); n++) {
                looper.runOneTask();
            }
            View root = controller.get().getWindow().getDecorView();
            root.draw(new Canvas(screen));
            ShadowSystemClock.advanceBy(Duration.ofMillis(41));
        }
    }

    private static Object field(String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Starts the game as Start hands it over, with a new engine as in a new process. */
    @Before
    public void start() throws Exception {
        Field engine = GloftDIT2.class.getDeclaredField("engine");
        engine.setAccessible(true);
        engine.set(null, null);
        GameEngine.state = -1;
        GameInstaller.sbStarted = true;
        DeviceUtils.setContext(RuntimeEnvironment.getApplication()); // as the installer does
        ads = AdServerStandIn.start(0);
        ads.providerOrder = "";
        System.setProperty("ads.host", ads.address());
        Robolectric.buildActivity(Start.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        Intent game = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        controller = Robolectric.buildActivity(GloftDIT2.class, game);
        controller.create().start().postCreate(null).visible().resume().postResume();
    }

    @After
    public void stopAds() {
        System.clearProperty("ads.host");
        ads.stop();
    }

    private void tap(int x, int y) {
        long now = SystemClock.uptimeMillis();
        controller.get().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        run(1);
        controller.get().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        run(1);
    }

    @Test
    @Config(qualifiers = "w240dp-h320dp-mdpi")
    public void frameLoopPaintsAndTakesAKey() throws Exception {
        int frames = GameEngine.frameCount;
        run(30);
        assertTrue(GameEngine.frameCount > frames + 10);
        assertTrue(GameEngine.state >= 0);

        long now = SystemClock.uptimeMillis();
        controller.get().dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0));
        assertEquals(KeyEvent.KEYCODE_DPAD_CENTER, field("lastKeyCode2"));
        controller.get().dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0));
        run(2);
    }

    /**
     * First run: a language from the list (its second entry, German), the title, then the main
     * menu, which asks for a banner at its foot: when the game shows again it loads one (in
     * German), which shows there once loaded. Its "more games" entry opens the promotion page in
     * the chosen language (the page's own index of DE). Its Back key goes through Start, whose
     * CLEAR_TOP brings the running game (singleTop) back, its frame loop running again.
     */
    @Test
    @Config(qualifiers = "w240dp-h320dp-mdpi")
    public void moreGamesOpensThePromotionPage() throws Exception {
        run(150);
        assertEquals(45, field("currentScreen"));
        tap(120, 98);
        run(60);
        tap(120, 200);
        run(10);
        assertEquals(2, field("currentScreen"));
        ads.providerOrder = "INMOBI|";
        View root = controller.get().getWindow().getDecorView();
        root.dispatchWindowFocusChanged(false);
        root.dispatchWindowFocusChanged(true);
        ArrayList<View> banner = new ArrayList<View>();
        for (int i = 0; i < 100 && banner.isEmpty(); i++) {
            run(1);
            root.findViewsWithText(banner, "INMOBI banner", View.FIND_VIEWS_WITH_TEXT);
        }
        assertTrue(ads.requests.toString(), ads.requests.toString().contains("/ads/order?lg=DE&"));
        assertEquals(284, ((ViewGroup.MarginLayoutParams) ((View) banner.get(0).getParent()).getLayoutParams()).topMargin);
        tap(20, 80);
        run(2);
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(IGPActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(2, page.getIntExtra("language", -1));

        controller.pause().stop();
        ActivityController<IGPActivity> igp = Robolectric.buildActivity(IGPActivity.class, page).create().start().resume();
        long now = SystemClock.uptimeMillis();
        igp.get().dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Robolectric.buildActivity(Start.class, start).create();
        Intent game = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue((game.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, controller.get().getPackageManager()
                .getActivityInfo(game.getComponent(), 0).launchMode);
        controller.newIntent(game).restart().resume();
        int frames = GameEngine.frameCount;
        run(10);
        assertTrue(GameEngine.frameCount > frames + 5);
        assertEquals(2, field("currentScreen"));
        assertEquals(0, ItemRenderer.getMode());
    }
}
