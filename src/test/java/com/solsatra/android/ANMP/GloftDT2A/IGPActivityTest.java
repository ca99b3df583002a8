package com.solsatra.android.ANMP.GloftDT2A;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.solsatra.android.ANMP.GloftDT2A.common.Base64Variant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTelephonyManager;

/** The promotion page: its address, its links, the back key and incoming calls. */
@RunWith(RobolectricTestRunner.class)
public class IGPActivityTest {
    private ShadowTelephonyManager telephony;

    @Before
    public void setUp() {
        System.setProperty("ads.host", "http://127.0.0.1:8090");
        telephony = shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setDeviceId("356938035643809");
        Start.instance = Robolectric.buildActivity(Start.class).get();
        IGPActivity.canGoBack = false;
    }

    @After
    public void tearDown() {
        System.clearProperty("ads.host");
        Start.instance = null;
    }

    private IGPActivity open(int language) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IGPActivity.class).putExtra("language", language);
        return Robolectric.buildActivity(IGPActivity.class, intent).setup().get();
    }

    @Test
    public void promotionUrlHasItsPlaceholdersFilled() {
        IGPActivity activity = open(1);
        String expected = "http://127.0.0.1:8090/redir/android/index.php?from=DT2A&lg=FR&udid="
                + Base64Variant.encode("356938035643809") + "&d=robolectric_robolectric&f=15&ver=1.1.2&country=" + java.util.Locale.getDefault().getCountry() + "&height="
                + IGPActivity.screenHeight + "&enc=1";
        assertEquals(expected, IGPActivity.currentUrl);
        assertEquals(expected, shadowOf(IGPActivity.webView).getLastLoadedUrl());
        assertEquals(activity, IGPActivity.webView.getContext());
    }

    @Test
    public void languageOutOfRangeFallsBackToEnglish() {
        open(42);
        assertTrue(IGPActivity.currentUrl, IGPActivity.currentUrl.contains("&lg=EN&"));
    }

    @Test
    public void backKeyReturnsToTheGame() {
        IGPActivity activity = open(0);
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(Start.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageLinks() {
        IGPActivity activity = open(0);
        AdWebViewClient2 client = (AdWebViewClient2) shadowOf(IGPActivity.webView).getWebViewClient();

        assertFalse(client.shouldOverrideUrlLoading(IGPActivity.webView, IGPActivity.gameInfoUrl));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(IGPActivity.webView, "vnd.youtube:abc"));
        assertEquals("http://www.youtube.com/watch?v=abc", shadowOf(activity).getNextStartedActivity().getDataString());

        assertTrue(client.shouldOverrideUrlLoading(IGPActivity.webView, IGPActivity.adRedirectUrl + "DT2A"));
        assertEquals("http://127.0.0.1:8090/redir/?from=DT2A", shadowOf(activity).getNextStartedActivity().getDataString());

        assertTrue(client.shouldOverrideUrlLoading(IGPActivity.webView, "http://callback.example"));
        assertEquals(Start.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closedPageKeepsNoViewsOfItsOwn() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IGPActivity.class);
        ActivityController<IGPActivity> first = Robolectric.buildActivity(IGPActivity.class, intent).setup();
        ActivityController<IGPActivity> second = Robolectric.buildActivity(IGPActivity.class, intent).setup();
        first.pause().stop().destroy();
        assertEquals(second.get(), IGPActivity.webView.getContext());
        second.pause().stop().destroy();
        assertEquals(null, IGPActivity.webView);
        assertEquals(null, IGPActivity.layout);
    }

    @Test
    public void incomingCallSendsThePageBackAndItReturnsAfter() {
        IGPActivity activity = open(0);
        activity.onWindowFocusChanged(true);
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "555");
        assertTrue(IGPActivity.resumeAfterCall);
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        assertFalse(IGPActivity.resumeAfterCall);
        assertEquals(Start.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
