/*
 * Collects and caches device and network identity: a device ID, operator and SIM details, phone
 * number, country codes, roaming flag, WebView user agent and a random session seed. All of it
 * lives in static fields filled by initialize. initialize runs from the constructor when
 * DeviceUtils already holds a Context, from attach after storing one, or from refresh. Most values
 * are looked up once and kept. The byte getters return a one-byte zero array for missing values.
 * The Wi-Fi instance methods use wifiManager, which only isWifiOn assigns.
 */
package com.solsatra.android.ANMP.GloftDT2A.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import java.io.File;
import java.net.URLEncoder;
import java.util.Random;
import java.util.UUID;

public class DeviceIdProvider {
    private final String protocolVersion;
    public static final boolean DEBUG_ENABLED = true;
    public static final boolean TEST_MODE = false;
    public static final boolean OFFLINE_MODE = false;
    public static final boolean SHOW_SPLASH = true;
    public static final String GAME_CODE = "DT2A";
    private final String clientVersion;
    public static final int SERVER_PORT = 53412;
    private final String unlockCode;
    public final String platformId;
    public static WifiManager wifiManager;
    WifiManager.WifiLock wifiLock;
    private static int sessionSeed;
    private static boolean roaming;
    private static ResultData resultData;
    private static final int RANDOM_MIN = 1111;
    private static final int RANDOM_MAX = 9999;
    private static String deviceId;
    private static String userAgent;
    private static String networkOperator;
    private static String networkOperatorName;
    private static String simOperator;
    private static String simOperatorName;
    private static String phoneNumber;
    private static String networkCountry;
    private static String simCountry;
    private static WebView webView;
    static ConnectivityManager connectivityManager;
    public static final String[][] LANGUAGE_MAP = {
        {"eng", "en"}, {"fra", "fr"}, {"deu", "de"}, {"esl", "es"},
        {"spa", "es"}, {"ita", "it"}, {"jpn", "jp"}, {"por", "br"},
        {"por", "pt"}
    };
    /**
     * A single zero byte returned in place of null strings, so byte getters never return an empty
     * array. The same array instance is shared by every caller.
     */
    private static byte[] EMPTY_BYTES;
    private String extraInfo;

    static {
        deviceId = null;
        userAgent = null;
        networkOperator = null;
        networkOperatorName = null;
        simOperator = null;
        simOperatorName = null;
        phoneNumber = null;
        networkCountry = null;
        simCountry = null;
        webView = null;
        connectivityManager = null;
        EMPTY_BYTES = new byte[]{0};
    }

    /**
     * The identity fields are fixed literals. initialize runs here only when a Context is already
     * registered; otherwise attach must be called before the statics are filled.
     */
    public DeviceIdProvider() {
        protocolVersion = "4";
        clientVersion = "V007";
        unlockCode = "UNLOCK";
        platformId = "1";
        extraInfo = "";
        if (DeviceUtils.getContext() != null) {
            initialize();
        }
    }

    public static int generateRandom() {
        Random rng = new Random();
        // nextDouble is in [0,1), so truncation gives 1111 to 9999 inclusive. For example, 0.5
        // gives 5555.5, which is cast to 5555.
        return (int) (rng.nextDouble() * 8889.0 + 1111.0);
    }

    public static int getSessionSeed() {
        return sessionSeed;
    }

    public static byte[] getSdkVersionBytes() {
        return "1.1.2".getBytes();
    }

    public static void refresh() {
        initialize();
    }

    public static byte[] getDeviceIdBytes() {
        return deviceId == null ? EMPTY_BYTES : deviceId.getBytes();
    }

    public static byte[] getNetworkOperatorNameBytes() {
        return networkOperatorName == null ? EMPTY_BYTES : networkOperatorName.getBytes();
    }

    public static byte[] getPhoneNumberBytes() {
        return phoneNumber == null ? EMPTY_BYTES : phoneNumber.getBytes();
    }

    public static byte[] getBuildModelBytes() {
        return (Build.MODEL + "_" + Build.PRODUCT).getBytes();
    }

    /**
     * Tries four sources in order: the telephony device ID, the ro.serialno system property read
     * by reflection, the secure Android ID, and an ID stored in a .nomedia file under the storage
     * folder. Returns null when no Context is set. Being synchronized, the file fallback never
     * runs in two threads at once.
     */
    public static synchronized String resolveDeviceId() {
        if (DeviceUtils.getContext() == null) return null;

        TelephonyManager tm = (TelephonyManager) DeviceUtils.getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        String id = tm.getDeviceId();

        if (id == null) {
            try {
                Class systemProps = Class.forName("android.os.SystemProperties");
                java.lang.reflect.Method getMethod = systemProps.getMethod("get", String.class);
                id = (String) getMethod.invoke(systemProps, "ro.serialno");
                // A serial is accepted only if it is non-empty and not the literal "unknown".
                // Otherwise, or if reflection throws, the search continues with the Android ID.
                if (id != null && id.length() > 0 && !id.equals("unknown")) {
                    return id;
                }
            } catch (Exception e) {
                // fallthrough
            }

            id = Settings.Secure.getString(DeviceUtils.getContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            // Reached only when the Android ID is null or empty. The folder comes from the
            // SDFolder preference, with a default path.
            if (id == null || id.length() <= 0) {
                String prefix = DeviceUtils.getStringPreference("SDFolder",
                        "/sdcard/gameloft/games/GloftDT2A", DeviceUtils.getPackageName());
                String filePath = prefix + "/.nomedia";
                String fileContent = DeviceUtils.readFileText(filePath);

                // Null or empty file content yields a new UUID with its dashes removed (32 hex
                // characters). It is written to the file, which is then made read-only so later
                // runs read it back.
                if (fileContent == null || fileContent.length() == 0) {
                    id = UUID.randomUUID().toString().replaceAll("-", "");
                    DeviceUtils.writeTextFile(filePath, id);
                    try {
                        File f = new File(filePath);
                        if (f.exists()) {
                            f.setReadOnly();
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                } else {
                    id = fileContent;
                }
            }
        }

        return id;
    }

    private static void initialize() {
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager)
                    DeviceUtils.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        TelephonyManager tm = (TelephonyManager)
                DeviceUtils.getContext().getSystemService(Context.TELEPHONY_SERVICE);

        String simErrorStatus;
        // Values 1, 2 and 3 are TelephonyManager's absent, PIN-required and PUK-required SIM
        // states. The chosen label replaces any operator field that comes back blank.
        switch (tm.getSimState()) {
            case 1:
                simErrorStatus = "SIM_ABSENT";
                break;
            case 2:
                simErrorStatus = "SIM_PIN_REQUIRED";
                break;
            case 3:
                simErrorStatus = "SIM_PUK_REQUIRED";
                break;
            default:
                simErrorStatus = "SIM_ERROR_UNKNOWN";
                break;
        }

        if (deviceId == null) {
            deviceId = currentDeviceId();
        }

        if (networkOperator == null) {
            networkOperator = tm.getNetworkOperator();
        }
        // Blank checks run on every call, cached values included, so a whitespace-only operator
        // becomes the SIM label. For example, with no SIM it becomes "SIM_ABSENT".
        if (networkOperator.trim().length() == 0) {
            networkOperator = simErrorStatus;
        }

        if (networkOperatorName == null) {
            // Names are URL-encoded once before caching, so spaces become '+'.
            networkOperatorName = urlEncode(tm.getNetworkOperatorName());
        }
        if (networkOperatorName.trim().length() == 0) {
            networkOperatorName = simErrorStatus;
        }

        if (simOperator == null) {
            simOperator = tm.getSimOperator();
        }
        if (simOperator.trim().length() == 0) {
            simOperator = simErrorStatus;
        }

        if (simOperatorName == null) {
            simOperatorName = urlEncode(tm.getSimOperatorName());
        }
        if (simOperatorName.trim().length() == 0) {
            simOperatorName = simErrorStatus;
        }

        // "00" records an earlier empty lookup, so the line number is queried again on each
        // initialize until the service returns one.
        if (phoneNumber == null || phoneNumber.equals("00")) {
            phoneNumber = tm.getLine1Number();
        }
        if (phoneNumber == null) {
            phoneNumber = "00";
        }

        if (networkCountry == null) {
            networkCountry = tm.getNetworkCountryIso();
        }

        if (simCountry == null) {
            simCountry = tm.getSimCountryIso();
        }

        // Roaming, the session seed, the user agent and resultData are replaced on every call,
        // unlike the cached fields above.
        roaming = tm.isNetworkRoaming();
        sessionSeed = generateRandom();

        // The WebView is created once and reused. If creating it or reading its agent throws, a
        // fixed agent string is used instead.
        try {
            if (webView == null) {
                webView = new WebView(DeviceUtils.getContext());
            }
            userAgent = webView.getSettings().getUserAgentString();
        } catch (Exception e) {
            userAgent = "GL_EMU_001";
        }

        resultData = new ResultData();
    }

    /**
     * Both branches call resolveDeviceId, so the result is the same either way. The Wi-Fi check
     * still runs and leaves wifiManager set.
     */
    public static String currentDeviceId() {
        String model = Build.MODEL;
        String device = Build.DEVICE;

        if (isWifiOn() && model != null && device != null) {
            return resolveDeviceId();
        } else {
            return resolveDeviceId();
        }
    }

    public static void setSessionSeed(int seed) {
        sessionSeed = seed;
    }

    /**
     * Returns the input unchanged if encoding throws.
     */
    public static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * Compares the three-letter code case-insensitively and returns the first hit, so "por" always
     * gives "br". Unknown codes give "en".
     */
    private static String toLanguageCode(String lang) {
        for (int i = 0; i < LANGUAGE_MAP.length; i++) {
            if (lang.compareToIgnoreCase(LANGUAGE_MAP[i][0]) == 0) {
                return LANGUAGE_MAP[i][1];
            }
        }
        return "en";
    }

    /**
     * State 3 is WifiManager's enabled state. This also stores the manager in the static
     * wifiManager used by the instance Wi-Fi methods.
     */
    public static boolean isWifiOn() {
        wifiManager = (WifiManager)
                DeviceUtils.getContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getWifiState() == 3;
    }

    public static String getUserAgent() {
        return userAgent;
    }

    public static byte[] getUserAgentBytes() {
        return getUserAgent().getBytes();
    }

    public String getProtocolVersion() {
        return "4";
    }

    public void setExtraInfo(String info) {
        extraInfo = info;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    /**
     * Uses the stored wifiManager, so isWifiOn must have run first. currentDeviceId runs it.
     */
    public void disableWifi() {
        wifiManager.setWifiEnabled(false);
    }

    public void enableWifi() {
        wifiManager.setWifiEnabled(true);
    }

    public boolean isWifiDisabled() {
        return wifiManager.getWifiState() == 0;
    }

    /**
     * State 2 is WifiManager's enabling state.
     */
    public boolean isWifiEnabling() {
        return wifiManager.getWifiState() == 2;
    }

    /**
     * Checks only the mobile-data network: true when it exists and is connected. Needs
     * connectivityManager, which initialize sets.
     */
    public boolean isNetworkConnected() {
        NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return info != null && info.getState() == NetworkInfo.State.CONNECTED;
    }

    /**
     * Resolves the ID on first use and caches it. A null result is not cached, so it is looked up
     * again next time.
     */
    public static String getDeviceId() {
        if (deviceId == null) {
            deviceId = currentDeviceId();
        }
        return deviceId;
    }

    /**
     * The Context is stored before initialize, since every lookup there goes through
     * DeviceUtils.getContext.
     */
    public void attach(Context context) {
        DeviceUtils.setContext(context);
        initialize();
    }

    public String getPlatformId() {
        return "1";
    }

    public String getNetworkOperator() {
        return networkOperator;
    }

    public String getNetworkOperatorName() {
        return networkOperatorName;
    }

    public String getSimOperator() {
        return simOperator;
    }

    public String getSimOperatorName() {
        return simOperatorName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getNetworkCountry() {
        return networkCountry;
    }

    public String getSimCountry() {
        return simCountry;
    }

    public String getEncodedModel() {
        return urlEncode(Build.MODEL);
    }

    public String getEncodedDevice() {
        return urlEncode(Build.DEVICE);
    }

    public String getGameCode() {
        return "DT2A";
    }

    public String getUnlockCode() {
        return "UNLOCK";
    }

    public String getClientVersion() {
        return "V007";
    }

    public boolean isRoaming() {
        return roaming;
    }

    public ResultData getResultData() {
        return resultData;
    }
}
