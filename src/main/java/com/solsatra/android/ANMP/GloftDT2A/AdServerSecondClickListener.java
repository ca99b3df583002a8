/*
 * Button handler that tells the activity's ad manager to hide its ads from the activity's
 * container.
 */
package com.solsatra.android.ANMP.GloftDT2A;

import android.view.View;

class AdServerSecondClickListener implements View.OnClickListener {
    final AdServerActivity activity;

    AdServerSecondClickListener(AdServerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.adManager.hideAds(activity.container);
    }
}
