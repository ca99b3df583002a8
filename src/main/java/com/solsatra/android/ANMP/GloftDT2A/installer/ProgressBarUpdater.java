/*
 * Runnable that sets the installer's download progress bar: in state 20 it shows only
 * progressOffset, otherwise downloadedSize divided by 1024 plus that offset.
 */
package com.solsatra.android.ANMP.GloftDT2A.installer;

import android.widget.ProgressBar;

import com.solsatra.android.ANMP.GloftDT2A.R;

class ProgressBarUpdater implements Runnable {

    final GameInstaller installer;

    ProgressBarUpdater(GameInstaller setter) {

        super();
        this.installer = setter;
    }

    public void run() {
        try {
            ProgressBar pogreesBar = (ProgressBar) installer.findViewById(R.id.donloadProgressBar);

            if (pogreesBar != null) {
                if (installer.currentState == 20) {
                    pogreesBar.setProgress(installer.progressOffset);
                } else {
                    // E.g. downloadedSize 1,536,000 with offset 10 gives 1500 + 10 = 1510.
                    pogreesBar.setProgress((int)(installer.downloadedSize/1024) + installer.progressOffset);
                }
            }
        } catch (Exception exception) {
        }

    }
}
