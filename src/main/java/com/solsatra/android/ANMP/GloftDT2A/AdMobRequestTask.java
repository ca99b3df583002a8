/*
 * Starts the AdMob banner load on the UI thread, where AdProviderLoader posts it.
 */
package com.solsatra.android.ANMP.GloftDT2A;

class AdMobRequestTask implements Runnable {
    final AdProviderLoader parent;

    AdMobRequestTask(AdProviderLoader loader) {
        this.parent = loader;
    }

    @Override
    public void run() {
        parent.owner.adMobView.a(parent.owner.adMobRequest);
    }
}
