/*
 * Broadcast receiver that calls the installer's onConnectivityChanged while its connectivity flag
 * is still FALSE, or afterwards whenever hasConnectivityChanged reports a change.
 */
package com.solsatra.android.ANMP.GloftDT2A.installer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ConnectivityReceiver extends BroadcastReceiver {

    final GameInstaller installer;

    ConnectivityReceiver(GameInstaller setter) {

        super();
        this.installer = setter;
    }

    public void onReceive(Context context, Intent arg1) {

        if (installer.connectivityInitialized == Boolean.FALSE || installer.hasConnectivityChanged(context)) {
            // The first qualifying broadcast marks the flag TRUE, so later ones pass only through
            // hasConnectivityChanged.
            if (installer.connectivityInitialized == Boolean.FALSE) {
                installer.connectivityInitialized = Boolean.TRUE;
            }
            installer.onConnectivityChanged();
        }

    }
}
