package com.solsatra.android.ANMP.GloftDT2A;

/**
 * Flags the AdMob banner for display after a successful load, and shows it if the game has asked
 * for a banner.
 */
class AdMobLoadedTask implements Runnable {
    final AdProviderLoader parent;

    AdMobLoadedTask(AdProviderLoader loader) {
        this.parent = loader;
    }

    @Override
    public void run() {
        AdBannerManager.shouldShowAdMob = true;
        parent.owner.updateVisibility();
    }
}
