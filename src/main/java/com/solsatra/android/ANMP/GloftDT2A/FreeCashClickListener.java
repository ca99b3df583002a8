/*
 * On click, shows a waiting toast and starts FreeCashTask on a new thread so the request and its
 * delay stay off the UI thread.
 */
package com.solsatra.android.ANMP.GloftDT2A;

import android.view.View;
import android.widget.Toast;

class FreeCashClickListener implements View.OnClickListener {
    final AdServerActivity activity;

    FreeCashClickListener(AdServerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Toast.makeText(activity, "Request sent. Waiting for reply...", Toast.LENGTH_SHORT).show();
        new Thread(new FreeCashTask(this)).start();
    }
}
