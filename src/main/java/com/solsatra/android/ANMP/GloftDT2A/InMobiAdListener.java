/*
 * Relays InMobi banner results to AdBannerManager while the type is INMOBI_LOADING. The a callback
 * with a status clears ready, and the one without sets it. Both interrupt the worker thread so
 * AdProviderLoader's ten-second wait ends early, while b and c do nothing.
 */
package com.solsatra.android.ANMP.GloftDT2A;

import com.inmobi.androidsdk.IMAdView;
import com.inmobi.androidsdk.i;
import com.inmobi.androidsdk.l;

class InMobiAdListener implements i {
    final AdBannerManager owner;

    InMobiAdListener(AdBannerManager manager) {
        this.owner = manager;
    }

    @Override
    public void b(IMAdView banner) {
    }

    @Override
    public void c(IMAdView banner) {
    }

    @Override
    public void a(IMAdView banner, l status) {
        if (owner.currentOfferType != "INMOBI_LOADING") {
            return;
        }
        owner.ready = false;
        try {
            owner.workerThread.interrupt();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void a(IMAdView adView) {
        if (owner.currentOfferType != "INMOBI_LOADING") {
            return;
        }
        owner.ready = true;
        try {
            owner.workerThread.interrupt();
        } catch (Exception ignored) {
        }
    }
}
