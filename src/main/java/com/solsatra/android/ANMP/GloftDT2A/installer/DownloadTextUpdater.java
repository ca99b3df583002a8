/*
 * Runnable that makes the installer's downloading text view visible and sets it to a fixed
 * message, skipping a missing view and ignoring any exception.
 */
package com.solsatra.android.ANMP.GloftDT2A.installer;

import android.view.View;
import android.widget.TextView;

import com.solsatra.android.ANMP.GloftDT2A.R;

class DownloadTextUpdater implements Runnable {

    final String message;
    final GameInstaller installer;

    DownloadTextUpdater(GameInstaller setter, String message) {

        super();
        this.installer = setter;
        this.message = message;
    }

    public void run() {
        TextView view = null;
        try {
            view = (TextView) installer.findViewById(R.id.txDownloading);
            // findViewById yields null when the current content view has no view with this id.
            if (view != null) {
                view.setVisibility(View.VISIBLE);
                view.setText(message);
            }
        } catch (Exception exception) {
            ;
        }

    }
}
