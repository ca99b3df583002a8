/*
 * Runnable that shows or hides the progress bar with the given id, using INVISIBLE so the bar
 * keeps its space in the layout.
 */
package com.solsatra.android.ANMP.GloftDT2A.installer;

import android.view.View;
import android.widget.ProgressBar;

class ProgressBarVisibilityUpdater implements Runnable {

    final int viewId;
    final boolean visible;
    final GameInstaller installer;

    ProgressBarVisibilityUpdater(GameInstaller setter, int viewId, boolean visible) {

        super();
        this.installer = setter;
        this.viewId = viewId;
        this.visible = visible;
    }

    public void run() {
        // A missing view or an id that is not a ProgressBar throws, and the exception is
        // discarded, leaving visibility unchanged.
        try {
            ProgressBar view = (ProgressBar) installer.findViewById(viewId);
            view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        } catch (Exception exception) {
            ;
        }

    }
}
