package com.solsatra.android2d.iap.server;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import com.solsatra.android.ANMP.GloftDT2A.R;

import java.security.SecureRandom;

/**
 * The activity the IAP library runs in, and what it tells about the device: its key and serial,
 * whether the store can be reached, and the unlock codes.
 */
public class AppContext {
    /** System property that overrides the purchase server address of R.string.iap_server_url. */
    public static final String SERVER_URL_PROPERTY = "iap.server.url";
    private static Activity activity;
    private static final SecureRandom random = new SecureRandom();

    public static void init(Activity activity) {
        AppContext.activity = activity;
    }

    public static Context getContext() {
        return activity;
    }

    public static String getDeviceKey() {
        String key = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        return (key == null) ? "" : key;
    }

    public static String getDeviceSerial() {
        return (Build.SERIAL == null) ? "" : Build.SERIAL;
    }

    /** The store needs the network: it is enabled when the device has a connection. */
    public static boolean isStoreEnabled() {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = (manager == null) ? null : manager.getActiveNetworkInfo();
        return (network != null) && network.isConnected();
    }

    /**
     * A random code from min to max inclusive. It is a new code: never the one stored now, so a
     * code that was used can't verify again.
     */
    public static String generateCode(int min, int max) {
        String current = SmsPrefs.getStoredText();
        String code;
        do {
            code = String.valueOf(min + random.nextInt(max - min + 1));
        } while (code.equals(current));
        return code;
    }

    public static boolean checkCode(String inputCode, String unlockCode) {
        return unlockCode.equals(inputCode);
    }

    /** The url with its scheme and host replaced by the purchase server's address. */
    static String serverUrl(String url) {
        String base = System.getProperty(SERVER_URL_PROPERTY);
        if (base == null || base.length() == 0) {
            base = activity.getString(R.string.iap_server_url);
        }
        int path = url.indexOf('/', url.indexOf("://") + 3);
        return base + ((path < 0) ? "" : url.substring(path));
    }
}
