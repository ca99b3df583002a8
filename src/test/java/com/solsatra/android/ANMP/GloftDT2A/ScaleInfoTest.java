package com.solsatra.android.ANMP.GloftDT2A;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How Start weighs the resolution activities against a screen. */
@RunWith(RobolectricTestRunner.class)
public class ScaleInfoTest {
    static final String PKG = "com.solsatra.android.ANMP.GloftDT2A";

    @Test
    public void theLeastUnusedScreenWinsAndWithNoneWithinHalfTheGameIsStretched() {
        Start.candidates.clear();
        Start.candidates.add(new ScaleInfo(PKG + ".S240x320.GloftDIT2", 240, 320));
        Start.candidates.add(new ScaleInfo(PKG + ".S480x800.GloftDIT2", 480, 800));

        // a wide 800x240 screen: kept in shape, 240x320 fills 180x240 (22%), 480x800 fills 144x240
        assertEquals(0, Start.selectCandidate(800, 240));
        ScaleInfo chosen = (ScaleInfo) Start.candidates.get(0);
        assertEquals(800f / 240, chosen.scaleX, 0.001f);
        assertEquals(0.75f, chosen.scaleY, 0.001f);
        assertEquals(0, chosen.offsetX);

        // a 520x800 screen: both leave up to a quarter unused, 480x800 (8%) less than 240x320 (13%)
        assertEquals(1, Start.selectCandidate(520, 800));
        ScaleInfo centred = (ScaleInfo) Start.candidates.get(1);
        assertEquals(1.0f, centred.scaleX, 0.0f);
        assertEquals(20, centred.offsetX);
    }
}
