package com.solsatra.android.ANMP.GloftDT2A;

/**
 * Flags the InMobi banner for display after a successful load, and shows it if the game has asked
 * for a banner.
 */
class InMobiLoadedTask implements Runnable {
    final AdProviderLoader parent;

    InMobiLoadedTask(AdProviderLoader loader) {
        this.parent = loader;
    }

    @Override
    public void run() {
        AdBannerManager.shouldShowInMobi = true;
        parent.owner.updateVisibility();
    }
}
