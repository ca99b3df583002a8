/*
 * Broadcast receiver that moves the installer to state 6 when a network state change arrives while
 * wifi is enabled and the installer is not already in state 6.
 */
package com.solsatra.android.ANMP.GloftDT2A.installer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

class WifiStateReceiver extends BroadcastReceiver {

    final GameInstaller installer;

    WifiStateReceiver(GameInstaller setter) {

        super();
        this.installer = setter;
    }

    public void onReceive(Context context, Intent intent) {
        String s = intent.getAction();

        // A TRUE ignore flag consumes exactly one broadcast, whatever its action, and resets
        // itself to FALSE.
        if (installer.ignoreNextWifiEvent == Boolean.TRUE) {
            installer.ignoreNextWifiEvent = Boolean.FALSE;
        } else {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(s)) {
                int wifiState = wifiManager.getWifiState();
                // Only the adapter's enabled state is checked, not whether a wifi network is
                // connected.
                if (wifiState == WifiManager.WIFI_STATE_ENABLED && installer.currentState != 6) {
                    installer.setState(6);
                }
            }
        }
    }

}
