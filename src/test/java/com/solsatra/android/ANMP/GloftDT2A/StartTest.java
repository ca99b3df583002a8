package com.solsatra.android.ANMP.GloftDT2A;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.solsatra.android.ANMP.GloftDT2A.installer.GameInstaller;
import com.solsatra.android.wrapper.MidletTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Start as the launcher starts it: it picks the resolution activity for the screen among those
 * the package declares (here the built S240x320 and, added to the package, an S480x800), or
 * hands a first run to the installer.
 */
@RunWith(MidletTestRunner.class)
public class StartTest {
    static final String PKG = "com.solsatra.android.ANMP.GloftDT2A";

    @Before
    public void setUp() throws Exception {
        Start.candidates.clear();
        GameInstaller.sbStarted = true;
        ComponentName big = new ComponentName(PKG, PKG + ".S480x800.GloftDIT2");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(big);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(big, filter);
    }

    private Intent launch() {
        Robolectric.buildActivity(Start.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private ScaleInfo selected() {
        return (ScaleInfo) Start.candidates.get(Start.selectedIndex);
    }

    @Test
    @Config(qualifiers = "w240dp-h320dp-mdpi")
    public void aScreenOfTheGamesSizeGetsThatActivityUnscaled() {
        Intent intent = launch();
        assertEquals(PKG + ".S240x320.GloftDIT2", intent.getComponent().getClassName());
        assertEquals("240x320", Start.currentSize);
        assertEquals(1.0f, selected().scaleX, 0.0f);
        assertEquals(0, selected().offsetY);
        assertEquals(1, intent.getIntExtra("SCREEN_ORIENTATION", -1));
    }

    @Test
    @Config(qualifiers = "w480dp-h854dp-mdpi")
    public void aTallerScreenGetsTheClosestActivityCentred() {
        Intent intent = launch();
        assertEquals(PKG + ".S480x800.GloftDIT2", intent.getComponent().getClassName());
        assertEquals("480x800", Start.currentSize);
        assertEquals(1.0f, selected().scaleX, 0.0f);
        assertEquals(27, selected().offsetY);
    }

    @Test
    @Config(qualifiers = "w240dp-h320dp-mdpi")
    public void aFirstRunGoesToTheInstaller() {
        GameInstaller.sbStarted = false;
        assertEquals(GameInstaller.class.getName(), launch().getComponent().getClassName());
    }
}
