package com.solsatra.android.ANMP.GloftDT2A;

/**
 * Flags the AdMob banner for display after a successful load.
 */
class AdMobLoadedTask implements Runnable {
    final AdProviderLoader parent;

    AdMobLoadedTask(AdProviderLoader loader) {
        this.parent = loader;
    }

    @Override
    public void run() {
        AdBannerManager.shouldShowAdMob = true;
    }
}
