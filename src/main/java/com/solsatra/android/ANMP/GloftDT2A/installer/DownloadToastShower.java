/*
 * Runnable that shows a long toast centered on screen, built from the download toast layout with
 * the given message and an optional title.
 */
package com.solsatra.android.ANMP.GloftDT2A.installer;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.solsatra.android.ANMP.GloftDT2A.R;

class DownloadToastShower implements Runnable {

    final String title;
    final String message;
    final GameInstaller installer;

    /**
     * Note the parameter order: message comes before title, the reverse of the field order.
     */
    DownloadToastShower(GameInstaller setter, String message, String title) {

        super();
        this.installer = setter;
        this.message = message;
        this.title = title;
    }

    public void run() {
        // With a non-null root, inflate attaches the new views to it and returns that root; with a
        // null root it returns the inflated layout itself, and either way the lookups below search
        // its children.
        View layout = installer.getLayoutInflater().inflate(R.layout.gi_layout_download_toast_message, (ViewGroup) installer
                .findViewById(R.id.toast_layout));

        TextView text = (TextView) layout.findViewById(R.id.txDownloading_notif);
        text.setText(message);
        // A null title leaves whatever title text the layout defines.
        if (title != null) {
            TextView title_Layout = (TextView) layout.findViewById(R.id.toast_title);
            title_Layout.setText(title);
        }
        Toast toast = new Toast(installer.getApplicationContext());
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }
}
