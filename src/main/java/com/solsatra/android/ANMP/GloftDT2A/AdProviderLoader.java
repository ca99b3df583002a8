/*
 * Runs on a worker thread to pick a banner provider. It fills the ad and view URL templates with
 * device and game details, fetches a list of provider names each ending in '|', and tries them in
 * order until one loads. Each try clears owner.ready, sets a _LOADING type, starts the request and
 * sleeps up to ten seconds; the provider's listener cuts the sleep short by interrupting
 * owner.workerThread. Success sets the type to the provider name and posts a display task, and
 * failure sets it to "none".
 */
package com.solsatra.android.ANMP.GloftDT2A;

import android.view.ViewGroup;

import com.solsatra.android.ANMP.GloftDT2A.common.DeviceIdProvider;
import com.tapjoy.bb;

class AdProviderLoader implements Runnable {
    final AdBannerManager owner;
    ViewGroup container;

    AdProviderLoader(AdBannerManager manager, ViewGroup container) {
        this.owner = manager;
        this.container = container;
    }

    /**
     * Succeeds only when AdWebViewClient reports a finished page without an error before the wait
     * runs out.
     */
    private boolean trySolsatra() {
        try {
            owner.ready = false;
            // AdWebViewClient only reports readiness while the type is SOLSATRA_LOADING, so this
            // must be set before loadUrl.
            owner.currentOfferType = "SOLSATRA_LOADING";
            // WebView calls belong on the UI thread, so loadUrl is posted through owner.main and
            // the sleep below starts without waiting for it.
            owner.main.post(new Runnable() {
                @Override
                public void run() {
                    owner.webView.loadUrl(owner.cachedViewUrl);
                }
            });

            // Wait until a listener interrupts this thread or the timeout passes
            try {
                // If a listener interrupts before this sleep begins, the thread's interrupt flag
                // stays set and sleep throws at once, so an early answer still ends the wait.
                Thread.sleep(10000L);
            } catch (InterruptedException ignored) {
            }

            if (owner.ready) {
                owner.webView.post(new SolsatraLoadedTask(this));
                owner.currentOfferType = "SOLSATRA";
                return true;
            }
            owner.currentOfferType = "none";
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            owner.currentOfferType = "none";
            return false;
        }
    }

    /**
     * Same wait pattern: ready is cleared, the request is made, and the listener's interrupt or
     * the timeout ends the wait. Each provider's listener answers only while its _LOADING type
     * is set, so a late answer cannot end another provider's wait.
     */
    private boolean tryInMobi() {
        owner.ready = false;
        owner.currentOfferType = "INMOBI_LOADING";
        owner.inMobiView.a(owner.inMobiRequestListener);

        try {
            Thread.sleep(10000L);
        } catch (InterruptedException ignored) {
        }

        if (owner.ready) {
            owner.inMobiView.post(new InMobiLoadedTask(this));
            owner.currentOfferType = "INMOBI";
            return true;
        }
        owner.currentOfferType = "none";
        return false;
    }

    private boolean tryAdMob() {
        owner.ready = false;
        owner.currentOfferType = "ADMOB_LOADING";
        owner.adMobView.post(new AdMobRequestTask(this));

        try {
            Thread.sleep(10000L);
        } catch (InterruptedException ignored) {
        }

        if (owner.ready) {
            owner.adMobView.post(new AdMobLoadedTask(this));
            owner.currentOfferType = "ADMOB";
            return true;
        }
        owner.currentOfferType = "none";
        return false;
    }

    private boolean tryTapjoy() {
        owner.ready = false;
        owner.currentOfferType = "TAPJOY_LOADING";
        bb.a().a(owner.tapjoyListener);

        try {
            Thread.sleep(10000L);
        } catch (InterruptedException ignored) {
        }

        if (owner.ready) {
            // Unlike the other providers, a Tapjoy success adds the returned view to the container
            // instead of setting a show flag.
            container.post(new TapjoyAddViewTask(this));
            owner.currentOfferType = "TAPJOY";
            return true;
        }
        owner.currentOfferType = "none";
        return false;
    }

    /**
     * Names must match exactly and are case-sensitive. An unknown name, such as the empty entry
     * produced by "||", returns false, so run tries the next one.
     */
    public boolean tryProvider(String provider) {
        if (provider.equals("SOLSATRA")) {
            return trySolsatra();
        }
        if (provider.equals("INMOBI")) {
            return tryInMobi();
        }
        if (provider.equals("ADMOB")) {
            return tryAdMob();
        }
        if (provider.equals("TAPJOY")) {
            return tryTapjoy();
        }
        return false;
    }

    @Override
    public void run() {
        String uid = DeviceIdProvider.getDeviceId();
        // An unknown device id becomes empty because String.replace throws on a null replacement.
        if (uid == null) {
            uid = "";
        }
        String maker = android.os.Build.MANUFACTURER;
        String model = android.os.Build.MODEL;
        String firmware = android.os.Build.VERSION.RELEASE;

        // Each replace swaps every occurrence of its placeholder. DEVICE_NAME becomes maker_model,
        // and the language is supportedLanguages at index lastRewardAmount.
        owner.cachedAdUrl = owner.adServerUrl.replace("LANGUAGE", owner.supportedLanguages[owner.lastRewardAmount]);
        owner.cachedAdUrl = owner.cachedAdUrl.replace("GAME_CODE", owner.gameCode);
        owner.cachedAdUrl = owner.cachedAdUrl.replace("UDID", uid);
        owner.cachedAdUrl = owner.cachedAdUrl.replace("DEVICE_NAME", maker + "_" + model);
        owner.cachedAdUrl = owner.cachedAdUrl.replace("FIRMWARE", firmware);
        owner.cachedAdUrl = owner.cachedAdUrl.replace("GAMEVERSION", owner.sdkVersion);
        // A single space is also a valid regex that matches only itself, so every space is
        // removed; a model "Phone X" yields "PhoneX".
        owner.cachedAdUrl = owner.cachedAdUrl.replaceAll(" ", "");

        owner.cachedViewUrl = owner.adServerViewUrl.replace("LANGUAGE", owner.supportedLanguages[owner.lastRewardAmount]);
        owner.cachedViewUrl = owner.cachedViewUrl.replace("GAME_CODE", owner.gameCode);
        owner.cachedViewUrl = owner.cachedViewUrl.replace("UDID", uid);
        owner.cachedViewUrl = owner.cachedViewUrl.replace("DEVICE_NAME", maker + "_" + model);
        owner.cachedViewUrl = owner.cachedViewUrl.replace("FIRMWARE", firmware);
        owner.cachedViewUrl = owner.cachedViewUrl.replace("GAMEVERSION", owner.sdkVersion);
        owner.cachedViewUrl = owner.cachedViewUrl.replaceAll(" ", "");

        // On a null response no provider is tried and only started is cleared.
        String response = owner.fetchUrl(owner.cachedAdUrl);
        if (response != null) {
            // The response lists provider names, each terminated by '|'
            int count = 0;
            // Counting '|' sizes the array, so "ADMOB|TAPJOY|" gives 2 entries and any text after
            // the last '|' is dropped.
            for (int i = 0; i < response.length(); i++) {
                if (response.charAt(i) == '|') {
                    count++;
                }
            }

            String[] providers = new String[count];
            int from = 0;
            int to = 0;

            for (int i = 0; i < providers.length; i++) {
                // 124 is '|'. For "ADMOB|TAPJOY|", indexOf gives 5, so substring(0, 5) is "ADMOB";
                // then from 6 it gives 12, producing "TAPJOY".
                to = response.indexOf(124, from);
                providers[i] = response.substring(from, to);
                from = to + 1;
            }

            // Stops at the first provider that returns true. Tries run one after another, so list
            // order is priority and each failure can cost ten seconds.
            for (int i = 0; i < providers.length && !tryProvider(providers[i]); i++) {
            }
        }

        owner.started = false;
    }
}
