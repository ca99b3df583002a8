package com.solsatra.android.ANMP.GloftDT2A;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.google.ads.c;
import com.inmobi.androidsdk.IMAdView;
import com.inmobi.androidsdk.i;
import com.tapjoy.bb;
import com.tapjoy.bm;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Owns the banner views and the ad server addresses. AdProviderLoader fills a banner from the
 * first provider that the ad server lists and that delivers; ConfigFetchTask asks for free cash.
 * The game reaches it through its "MIDlet://Ads_*" requests.
 */
public class AdBannerManager {
    static boolean shouldShowAdMob = false;
    static boolean shouldShowInMobi = false;
    static boolean shouldShowWebView = false;

    volatile boolean ready = false;
    volatile boolean started = false;
    volatile boolean hasPendingOffer = false;
    Thread workerThread;
    volatile String currentOfferType = "none";

    WebView webView;
    com.google.ads.a adMobView;
    c adMobRequest;
    IMAdView inMobiView;
    i inMobiRequestListener;
    bm tapjoyListener;
    View adContainerView;
    ViewGroup.LayoutParams layoutParams;
    Activity activity;
    ViewGroup container;
    boolean visible = false;

    String adServerUrl;
    String adServerViewUrl;
    String adServerFreecashUrl;
    String cachedAdUrl;
    String cachedViewUrl;
    String cachedFreecashUrl;
    String gameCode = "DT2A";
    String sdkVersion = "1.1.2";
    volatile String pendingOffer;
    String[] supportedLanguages = { "EN", "FR", "DE", "IT", "SP", "JP", "KR", "CN", "BR" };
    // The game's languages (EN, DE, FR, ES, IT, BR, PT, TR, RU, PL, ZH) as indexes of that list.
    static final int[] gameLanguages = { 0, 2, 1, 4, 3, 8, 0, 0, 0, 0, 7 };
    // The language index the URLs are built with (set by loadAds).
    int lastRewardAmount = 0;

    // The game asks while its canvas draws: the views change after that frame, not inside it.
    // The provider loader's thread loads the web view through it too.
    final Handler main = new Handler(Looper.getMainLooper());

    public AdBannerManager(Activity activity) {
        this.activity = activity;
        String host = adHost(activity);
        adServerUrl = host + activity.getString(R.string.ads_order_path);
        adServerViewUrl = host + activity.getString(R.string.ads_view_path);
        adServerFreecashUrl = host + activity.getString(R.string.ads_freecash_path);
        float density = activity.getResources().getDisplayMetrics().density;
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (50 * density));
    }

    /** The ad and promotion server address: system property "ads.host", else the resource ads_host. */
    static String adHost(Context context) {
        return System.getProperty("ads.host", context.getString(R.string.ads_host));
    }

    /** Returns the body of a 200 answer, or null. */
    String fetchUrl(String url) {
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            Log.w("AdBannerManager", "fetch failed", e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** Puts the banner views into the layout (on top of what it holds); makes them the first time. */
    public void initAdViews(ViewGroup layout) {
        container = layout;
        if (webView == null) {
            webView = new WebView(activity);
            webView.setWebViewClient(new AdWebViewClient(this));
            adMobView = new com.google.ads.a(activity);
            adMobView.a(new AdMobListener(this));
            adMobRequest = new c();
            inMobiView = new IMAdView(activity);
            inMobiRequestListener = new InMobiAdListener(this);
            tapjoyListener = new TapjoyViewListener(this);
            bb.a().a(activity, new TapjoyNoOpListener(this));
        }
        attach(webView);
        attach(inMobiView);
        attach(adMobView);
        if (adContainerView != null) {
            attach(adContainerView);
        }
        updateVisibility();
    }

    private void attach(View view) {
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.addView(view, layoutParams);
    }

    /** Shows the banner that loaded, if any. */
    void updateVisibility() {
        webView.setVisibility(visible && shouldShowWebView ? View.VISIBLE : View.GONE);
        inMobiView.setVisibility(visible && shouldShowInMobi ? View.VISIBLE : View.GONE);
        adMobView.setVisibility(visible && shouldShowAdMob ? View.VISIBLE : View.GONE);
        if (adContainerView != null) {
            adContainerView.setVisibility(visible && currentOfferType == "TAPJOY" ? View.VISIBLE : View.GONE);
        }
    }

    /** Starts walking the providers for a banner in this language, unless a walk is running. */
    public void loadAds(int language) {
        lastRewardAmount = language;
        if (started) {
            return;
        }
        started = true;
        shouldShowAdMob = false;
        shouldShowInMobi = false;
        shouldShowWebView = false;
        currentOfferType = "none";
        workerThread = new Thread(new AdProviderLoader(this, container));
        workerThread.start();
    }

    public boolean isAdLoading() {
        return started;
    }

    void showAds(ViewGroup target) {
        if (webView == null || webView.getParent() != target) {
            initAdViews(target);
        }
        visible = true;
        updateVisibility();
    }

    void hideAds(ViewGroup target) {
        visible = false;
        updateVisibility();
    }

    /** Asks the ad server for free cash; ConfigFetchTask sets hasPendingOffer and pendingOffer. */
    void startLoading() {
        new Thread(new ConfigFetchTask(this)).start();
    }

    /** Opens the free-cash offer in the banner web view. */
    void showPendingOffer() {
        if (pendingOffer == null) {
            return;
        }
        webView.loadUrl(pendingOffer);
        webView.setVisibility(View.VISIBLE);
        hasPendingOffer = false;
    }

    /** Shows the banner at (x, y) of the layout; y is in game pixels, placed as the canvas places them. */
    public void showAdsAt(int language, int x, int y) {
        lastRewardAmount = language;
        y = javax.microedition.lcdui.Canvas.originY + (int) (y * (javax.microedition.lcdui.Canvas.scaled ? javax.microedition.lcdui.Canvas.scaleY : 1));
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) layoutParams).leftMargin = x;
            ((ViewGroup.MarginLayoutParams) layoutParams).topMargin = y;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                showAds(container);
                container.requestLayout();
            }
        });
    }

    public void hideAds() {
        main.post(new Runnable() {
            @Override
            public void run() {
                hideAds(container);
            }
        });
    }

    /** Hides and takes the banner views out of the layout; the next show puts them back. */
    public void forceHideAds() {
        main.post(new Runnable() {
            @Override
            public void run() {
                hideAds(container);
                for (View view : new View[] { webView, inMobiView, adMobView, adContainerView }) {
                    if (view != null && view.getParent() != null) {
                        ((ViewGroup) view.getParent()).removeView(view);
                    }
                }
            }
        });
    }

    /** Loads a fresh banner (the game asks on resume). */
    public void refresh() {
        loadAds(lastRewardAmount);
    }

    /**
     * Carries out a "MIDlet://Ads_*" request of the game, given without that prefix: loadAds_L,
     * showAdsAt_L_X_Y, isAdLoading, hideAds, forceHideAds, Refresh. Only isAdLoading answers true
     * (while a walk runs).
     */
    public boolean request(String request) {
        String[] parts = request.split("_");
        String command = parts[0];
        if (command.equals("loadAds")) {
            loadAds(language(parts[1]));
        } else if (command.equals("showAdsAt")) {
            showAdsAt(language(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
        } else if (command.equals("isAdLoading")) {
            return isAdLoading();
        } else if (command.equals("hideAds")) {
            hideAds();
        } else if (command.equals("forceHideAds")) {
            forceHideAds();
        } else if (command.equals("Refresh")) {
            refresh();
        }
        return false;
    }

    private int language(String index) {
        return listLanguage(Integer.parseInt(index));
    }

    /** The list's index of the game's language index (EN for one the list lacks). */
    public static int listLanguage(int lng) {
        return lng < 0 || lng >= gameLanguages.length ? 0 : gameLanguages[lng];
    }
}
