/*
 * Stores and reads string preferences in a private SharedPreferences file reached through the
 * application context. Helpers turn entries named by RMS_KEYS into a number, a text or on/off
 * flags. A flag counts as set only when its stored value is exactly "1".
 */
package com.solsatra.android2d.iap.server;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.solsatra.android2d.iap.IapConstants;

public class SmsPrefs implements IapConstants {

    /**
     * Returns -1 when the entry is missing, empty or not a valid integer; for example "7" gives 7
     * and "x" gives -1.
     */
    public static int getStoredInt() {
        int parsedInt = -1;
        String prefString = getPref(RMS_KEYS[2]);
        try {
            if(prefString == null || prefString.length() == 0) {
                parsedInt = -1;
            } else {
                parsedInt = Integer.parseInt(prefString);
            }
        } catch(Exception exception) { 
        }
        return parsedInt;
    }

    public static String getPref(String prefName) {
        Context context = AppContext.getContext();
        // A missing key yields the empty string, so callers see "" rather than null for absent
        // entries.
        String value = "";
        value = context.getSharedPreferences("SMSPrefsFile", Activity.MODE_PRIVATE).getString(prefName, "");
        return value;
    }

    public static void setPref(String prefName, String prefValue) {
        Context context = AppContext.getContext();
        SharedPreferences.Editor editor = context.getSharedPreferences("SMSPrefsFile", Activity.MODE_PRIVATE).edit();
        editor.putString(prefName, prefValue);
        // commit writes synchronously, so the value is persisted before this returns.
        editor.commit();
    }

    public static boolean isFirstFlagSet() {
        String prefString = getPref(RMS_KEYS[0]);
        return (prefString != null && prefString.equals("1"));
    }

    public static boolean isSecondFlagSet() {
        String prefString = getPref(RMS_KEYS[4]);
        return (prefString != null && prefString.equals("1"));
    }

    public static String getStoredText() {
        String prefString = getPref(RMS_KEYS[1]);
        return (prefString == null) ? "" : prefString;
    }

    public static boolean isFifthFlagSet() {
        String prefString = getPref(RMS_KEYS[5]);
        return (prefString != null && prefString.equals("1"));
    }
}
