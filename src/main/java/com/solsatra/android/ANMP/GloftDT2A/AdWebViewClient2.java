package com.solsatra.android.ANMP.GloftDT2A;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Handles the promotion page's links: the callback URL returns to the game, video links open the
 * video, redirect and store links leave for the outside app; other pages (game information)
 * open in the page, which the back key can then go back from.
 */
class AdWebViewClient2 extends WebViewClient {
    final IGPActivity owner;

    AdWebViewClient2(IGPActivity activity) {
        this.owner = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        IGPActivity.canGoBack = view.canGoBack();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith(IGPActivity.signalBackUrl)) {
            owner.returnToStart();
            return true;
        }
        if (url.startsWith("vnd.youtube:")) {
            owner.openVideo(url);
            return true;
        }
        if (url.startsWith(IGPActivity.adRedirectUrl) || url.startsWith("market:")) {
            try {
                owner.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        // The game information page and the rest of the site load in the page.
        return false;
    }
}
