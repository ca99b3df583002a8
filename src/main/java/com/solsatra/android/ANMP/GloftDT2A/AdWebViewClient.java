/*
 * Reports Solsatra page loads to AdBannerManager. An error during a load sets hasError, and a
 * finish while the type is SOLSATRA_LOADING sets ready from that flag and interrupts the worker's
 * wait. Links tapped in the page open through a VIEW intent.
 */
package com.solsatra.android.ANMP.GloftDT2A;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class AdWebViewClient extends WebViewClient {
    final AdBannerManager owner;
    boolean hasError = false;

    AdWebViewClient(AdBannerManager manager) {
        this.owner = manager;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        hasError = true;
        if (owner.currentOfferType == "SOLSATRA") {
            // Hides a failed Solsatra page.
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (owner.currentOfferType == "SOLSATRA_LOADING") {
            if (hasError) {
                owner.ready = false;
            } else {
                owner.ready = true;
            }
            try {
                owner.workerThread.interrupt();
            } catch (Exception ignored) {
            }
        }
        // Reset after every finish so one failed page does not mark the next page as failed.
        hasError = false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Intent intent = null;
        try {
            intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
            owner.activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returning true keeps the web view from loading the link itself, even when starting the
        // activity failed.
        return true;
    }
}
