package com.solsatra.android.ANMP.GloftDT2A;

/**
 * Flags the web view for display once the Solsatra page has loaded, and shows it if the game
 * has asked for a banner.
 */
class SolsatraLoadedTask implements Runnable {
    final AdProviderLoader parent;

    SolsatraLoadedTask(AdProviderLoader loader) {
        this.parent = loader;
    }

    @Override
    public void run() {
        AdBannerManager.shouldShowWebView = true;
        parent.owner.updateVisibility();
    }
}
