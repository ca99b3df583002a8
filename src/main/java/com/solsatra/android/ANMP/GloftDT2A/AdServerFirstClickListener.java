/*
 * Button handler that tells the activity's ad manager to show its ads inside the activity's
 * container.
 */
package com.solsatra.android.ANMP.GloftDT2A;

import android.view.View;

class AdServerFirstClickListener implements View.OnClickListener {
    final AdServerActivity activity;

    AdServerFirstClickListener(AdServerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.adManager.showAds(activity.container);
    }
}
