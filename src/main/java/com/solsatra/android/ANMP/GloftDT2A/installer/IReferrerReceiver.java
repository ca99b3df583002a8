package com.solsatra.android.ANMP.GloftDT2A.installer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps the referrer of the install broadcast (com.android.vending.INSTALL_REFERRER) in the
 * installer's preferences, for the referrer ping.
 */
public class IReferrerReceiver extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (referrer != null) {
            context.getSharedPreferences(GameInstaller.mPreferencesName, Context.MODE_PRIVATE).edit().putString("referrer", referrer).commit();
        }
    }

    public static String getReferrer(Context context) {
        return context.getSharedPreferences(GameInstaller.mPreferencesName, Context.MODE_PRIVATE).getString("referrer", "");
    }
}
