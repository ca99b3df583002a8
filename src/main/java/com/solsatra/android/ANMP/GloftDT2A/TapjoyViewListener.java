/*
 * Reports Tapjoy results to AdBannerManager while the type is TAPJOY_LOADING: a(View) sets ready
 * and keeps the view, a(String) clears ready, and both interrupt the worker's wait.
 */
package com.solsatra.android.ANMP.GloftDT2A;

import android.view.View;

import com.tapjoy.bm;

class TapjoyViewListener implements bm {
    final AdBannerManager owner;

    TapjoyViewListener(AdBannerManager manager) {
        this.owner = manager;
    }

    @Override
    public void a(View view) {
        if (owner.currentOfferType != "TAPJOY_LOADING") {
            return;
        }
        owner.ready = true;
        // Stored before the interrupt, so the view is already set when the woken loader posts
        // TapjoyAddViewTask.
        owner.adContainerView = view;
        try {
            owner.workerThread.interrupt();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void a(String error) {
        if (owner.currentOfferType != "TAPJOY_LOADING") {
            return;
        }
        owner.ready = false;
        try {
            owner.workerThread.interrupt();
        } catch (Exception ignored) {
        }
    }
}
