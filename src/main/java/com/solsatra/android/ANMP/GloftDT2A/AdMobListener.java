/*
 * Relays AdMob banner results to AdBannerManager while the type is ADMOB_LOADING: a(a, d) clears
 * ready and a(a) sets it, and each then interrupts the worker thread to end AdProviderLoader's
 * ten-second wait. b, c and d do nothing.
 */
package com.solsatra.android.ANMP.GloftDT2A;

import com.google.ads.a;
import com.google.ads.b;
import com.google.ads.d;

class AdMobListener implements b {
    final AdBannerManager owner;

    AdMobListener(AdBannerManager manager) {
        this.owner = manager;
    }

    @Override
    public void a(a view, d status) {
        if (owner.currentOfferType != "ADMOB_LOADING") {
            return;
        }
        owner.ready = false;
        owner.workerThread.interrupt();
    }

    @Override
    public void a(a adView) {
        if (owner.currentOfferType != "ADMOB_LOADING") {
            return;
        }
        owner.ready = true;
        try {
            owner.workerThread.interrupt();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void b(a adView) {
    }

    @Override
    public void c(a adView) {
    }

    @Override
    public void d(a adView) {
    }
}
