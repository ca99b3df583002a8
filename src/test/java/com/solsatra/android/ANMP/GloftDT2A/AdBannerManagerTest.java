package com.solsatra.android.ANMP.GloftDT2A;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;

import com.solsatra.android.ANMP.GloftDT2A.common.DeviceUtils;
import com.solsatra.android.wrapper.MidletTestRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import standin.AdServerStandIn;

/** The ad screen against the stand-in ad server: provider walk, show/hide, free cash. */
@RunWith(MidletTestRunner.class)
public class AdBannerManagerTest {
    private AdServerStandIn server;

    @Before
    public void startServer() throws Exception {
        server = AdServerStandIn.start(0);
        System.setProperty("ads.host", server.address());
        DeviceUtils.setContext(RuntimeEnvironment.getApplication());
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        AdBannerManager.shouldShowAdMob = false;
        AdBannerManager.shouldShowInMobi = false;
        AdBannerManager.shouldShowWebView = false;
    }

    @After
    public void stopServer() {
        System.clearProperty("ads.host");
        server.stop();
    }

    /** Runs the main looper until the condition holds (or 8 s pass), then once more. */
    static void pumpUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AdServerActivity openAdScreen() throws Exception {
        final AdServerActivity activity = Robolectric.buildActivity(AdServerActivity.class).setup().get();
        pumpUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !activity.adManager.started;
            }
        });
        return activity;
    }

    private List<String> paths() {
        List<String> paths = new ArrayList<String>();
        synchronized (server.requests) {
            for (String request : server.requests) {
                int q = request.indexOf('?');
                paths.add(q < 0 ? request : request.substring(0, q));
            }
        }
        return paths;
    }

    private static View button(AdServerActivity activity, int index) {
        return ((ViewGroup) activity.container.getParent()).getChildAt(index);
    }

    @Test
    public void failingFirstProviderGivesWayToTheNextAndTheBannerShowsAndHides() throws Exception {
        server.providerOrder = "INMOBI|ADMOB|TAPJOY|";
        server.noFill.add("INMOBI");
        AdServerActivity activity = openAdScreen();
        AdBannerManager manager = activity.adManager;

        assertEquals("ADMOB", manager.currentOfferType);
        List<String> paths = paths();
        assertTrue(paths.indexOf("GET /ads/order") < paths.indexOf("POST /inmobi/ad"));
        assertTrue(paths.indexOf("POST /inmobi/ad") < paths.indexOf("GET /admob/ad"));
        assertFalse(paths.contains("GET /tapjoy/display"));
        String order = server.requests.get(paths.indexOf("GET /ads/order"));
        assertTrue(order, order.contains("lg=EN&game=DT2A&udid=356938035643809&d="));
        assertFalse(order, order.contains("DEVICE_NAME") || order.contains("FIRMWARE") || order.contains("GAMEVERSION") || order.substring(4).contains(" "));

        button(activity, 0).performClick();
        assertEquals(View.VISIBLE, manager.adMobView.getVisibility());
        assertEquals(View.GONE, manager.inMobiView.getVisibility());
        assertTrue(manager.adMobView.getText().toString().startsWith("ADMOB banner"));

        button(activity, 1).performClick();
        assertEquals(View.GONE, manager.adMobView.getVisibility());
    }

    @Test
    public void houseAdPageErrorGivesWayToTapjoy() throws Exception {
        server.providerOrder = "SOLSATRA|TAPJOY|";
        final AdServerActivity activity = Robolectric.buildActivity(AdServerActivity.class).setup().get();
        final AdBannerManager manager = activity.adManager;
        pumpUntil(new Callable<Boolean>() {
            public Boolean call() {
                return manager.currentOfferType == "SOLSATRA_LOADING";
            }
        });
        String page = shadowOf(manager.webView).getLastLoadedUrl();
        assertTrue(page, page.startsWith(server.address() + "/ads/view?lg=EN&game=DT2A&udid=356938035643809&d="));
        android.webkit.WebViewClient client = shadowOf(manager.webView).getWebViewClient();
        client.onReceivedError(manager.webView, -2, "host lookup", page);
        client.onPageFinished(manager.webView, page);
        pumpUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !manager.started;
            }
        });

        assertEquals("TAPJOY", manager.currentOfferType);
        assertFalse(AdBannerManager.shouldShowWebView);
        assertEquals(activity.container, manager.adContainerView.getParent());
        button(activity, 0).performClick();
        assertEquals(View.VISIBLE, manager.adContainerView.getVisibility());
        assertEquals(View.GONE, manager.webView.getVisibility());
    }

    @Test
    public void noProviderDeliveringOrNoServerLeavesNothingShownAndLoadingCanStartAgain() throws Exception {
        server.providerOrder = "NOSUCHNETWORK|INMOBI|";
        server.noFill.add("INMOBI");
        AdServerActivity activity = openAdScreen();
        assertEquals("none", activity.adManager.currentOfferType);
        assertTrue(paths().contains("POST /inmobi/ad"));
        button(activity, 0).performClick();
        assertEquals(View.GONE, activity.adManager.inMobiView.getVisibility());

        server.stop();
        activity.adManager.loadAds(0);
        pumpUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !activity.adManager.started;
            }
        });
        assertFalse(activity.adManager.isAdLoading());
    }

    @Test
    public void aLateAnswerOfAnotherProviderDoesNotEndTheWaitForTheNext() throws Exception {
        server.providerOrder = "ADMOB|";
        server.noFill.add("ADMOB");
        final AdBannerManager manager = Robolectric.buildActivity(AdServerActivity.class).setup().get().adManager;
        // the loader waits for AdMob, whose request is still queued on the main thread
        long end = System.currentTimeMillis() + 8000;
        while (!(paths().contains("GET /ads/order") && manager.workerThread.getState() == Thread.State.TIMED_WAITING)
                && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // InMobi answers late
        manager.inMobiRequestListener.a(manager.inMobiView);
        pumpUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !manager.started;
            }
        });
        assertEquals("none", manager.currentOfferType);
    }

    /** A game activity on the J2ME layer. */
    public static class AdsMidlet extends MIDlet {
    }

    @Test
    public void gameAdsRequestsReachTheManagerThroughPlatformRequest() throws Exception {
        server.providerOrder = "INMOBI|";
        MIDlet.useAdLayout = true;
        final MIDlet midlet = Robolectric.buildActivity(AdsMidlet.class).setup().get();
        MIDlet.useAdLayout = false;
        final AdBannerManager manager = MIDlet.adHelper;
        midlet.setContentView(MIDlet.mainLayout);
        manager.initAdViews(MIDlet.mainLayout);

        assertFalse(midlet.platformRequest("MIDlet://Ads_loadAds_1"));
        assertTrue(midlet.platformRequest("MIDlet://Ads_isAdLoading"));
        pumpUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !manager.started;
            }
        });
        assertFalse(midlet.platformRequest("MIDlet://Ads_isAdLoading"));
        assertEquals("INMOBI", manager.currentOfferType);

        // the game area drawn twice its size, 30 pixels down, as Start sets it for a 480x700 screen
        javax.microedition.lcdui.Canvas.setScale(2f, 2f);
        javax.microedition.lcdui.Canvas.setScaled(true);
        javax.microedition.lcdui.Canvas.setGameArea(0, 30, 240, 320);
        midlet.platformRequest("MIDlet://Ads_showAdsAt_1_0_284");
        javax.microedition.lcdui.Canvas.setScale(1f, 1f);
        javax.microedition.lcdui.Canvas.setScaled(false);
        javax.microedition.lcdui.Canvas.setGameArea(0, 0, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, manager.inMobiView.getVisibility());
        assertEquals(30 + 284 * 2, ((ViewGroup.MarginLayoutParams) manager.inMobiView.getLayoutParams()).topMargin);

        midlet.platformRequest("MIDlet://Ads_hideAds");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, manager.inMobiView.getVisibility());

        midlet.platformRequest("MIDlet://Ads_forceHideAds");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, manager.inMobiView.getParent());
        midlet.platformRequest("MIDlet://Ads_showAdsAt_1_0_250");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MIDlet.mainLayout, manager.inMobiView.getParent());
        assertEquals(View.VISIBLE, manager.inMobiView.getVisibility());
    }

    private void clickFreeCash(AdServerActivity activity) throws Exception {
        button(activity, 2).performClick();
        pumpUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.shownToastCount() > 1;
            }
        });
    }

    @Test
    public void freeCashShowsTheServersOffer() throws Exception {
        server.providerOrder = "";
        server.freeCash = 100;
        AdServerActivity activity = openAdScreen();
        clickFreeCash(activity);
        assertEquals("Success.", ShadowToast.getTextOfLatestToast());
        String offer = shadowOf(activity.adManager.webView).getLastLoadedUrl();
        assertTrue(offer, offer.startsWith(server.address() + "/ads/offer?game=DT2A&amount=100"));
        assertEquals(View.VISIBLE, activity.adManager.webView.getVisibility());
    }

    @Test
    public void freeCashAnswerZeroMeansNoOffer() throws Exception {
        server.providerOrder = "";
        server.freeCash = 0;
        AdServerActivity activity = openAdScreen();
        clickFreeCash(activity);
        assertEquals("No free cash.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.adManager.hasPendingOffer);
        assertEquals(null, shadowOf(activity.adManager.webView).getLastLoadedUrl());
    }
}
