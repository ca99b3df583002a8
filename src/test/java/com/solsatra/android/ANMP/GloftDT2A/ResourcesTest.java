package com.solsatra.android.ANMP.GloftDT2A;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The resources that aapt compiles from res/ are the ones the app reads through R. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void appNameComesFromCompiledResources() {
        assertEquals("GloftDT2A", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
