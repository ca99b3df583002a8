/*
 * Shows a fullscreen WebView page whose address is built from a URL template. Its placeholders are
 * filled with the language code, game code, country, an encoded device id, the device model, the
 * firmware, the version and the screen height. onCreate needs Start.instance; without it the
 * activity goes straight back to Start. Otherwise it points the URL templates at the host from
 * AdBannerManager, listens for call state, sizes everything to the display and calls loadAdPage.
 * Back navigates inside the page while canGoBack is set, else returns to Start. Most fields are
 * static, so they are shared with other classes and persist across instances.
 */
package com.solsatra.android.ANMP.GloftDT2A;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.solsatra.android.ANMP.GloftDT2A.common.Base64Variant;
import com.solsatra.android.ANMP.GloftDT2A.common.DeviceIdProvider;
import com.solsatra.android.ANMP.GloftDT2A.common.DeviceUtils;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

public class IGPActivity extends Activity
{
  static int screenWidth = 480;
  static int screenHeight = 800;
  public static WebView webView;

  public static boolean started = false;
  public static boolean canGoBack = false;
  public static int language = 0;
  public static boolean loaded = false;
  public static boolean resumeAfterCall = false;
  public static TelephonyManager telephonyManager = null;

  /**
   * Each upper-case placeholder is swapped by plain String.replace in loadAdPage, and its host
   * part is rewritten once in onCreate.
   */
  public static String baseUrl = "http://ads.example/redir/android/index.php?from=GAME_CODE&lg=LANGUAGE&udid=UDIDPHONE&d=DEVICE_ANDROID&f=FIRMWARE_ANDROID&ver=GAME_VERSION&country=COUNTRY_DETECTED&height=DEVICE_HEIGHT";

  public static String currentUrl = "";
  public static String signalBackUrl = "http://callback.example";
  public static String gameInfoUrl = "http://ads.example/redir/android/index.php?page=gameinformation";
  public static String adRedirectUrl = "http://ads.example/redir/?from=";

  /**
   * The context is handed to DeviceUtils in the constructor, before onCreate runs.
   */
  public IGPActivity()
  {
    DeviceUtils.setContext(this);
  }

  /**
   * Tries each source in a fixed order and keeps the first non-null one: telephony id,
   * getFallbackId (which returns null here), the serial property, the Wi-Fi MAC and the secure
   * Android id. Returns null only if all of them fail.
   */
  public String getDeviceIdentifier()
  {
    String deviceId = null;

    deviceId = getDeviceId2();
    if (deviceId == null)
    {
      deviceId = getFallbackId();
      if (deviceId == null)
      {
        deviceId = getSerialNumber();
        if (deviceId == null)
        {
          deviceId = getMacAddress2();
          if (deviceId == null) {
            deviceId = getAndroidId();
          }
        }
      }
    }
    return deviceId;
  }

  public String getDeviceId2()
  {
    try
    {
      TelephonyManager telManager = (TelephonyManager)getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
      // A null id throws inside the try; the exception is caught and the method returns null, like
      // an empty id.
      String deviceId = telManager.getDeviceId();
      if (deviceId.length() > 0) {
        return deviceId;
      }
    }
    catch (Exception e) {}
    return null;
  }

  public String getFallbackId()
  {
    return null;
  }

  public String getSerialNumber()
  {
    try
    {
      // SystemProperties is reached by reflection, and any lookup or invoke failure yields null.
      // The value "unknown" counts as absent.
      Class systemProperties = Class.forName("android.os.SystemProperties");

      Method getMethod = systemProperties.getMethod("get", new Class[] { String.class });

      Object[] params = new Object[1];
      params[0] = "ro.serialno";

      String serial = (String)getMethod.invoke(systemProperties, params);
      if ((serial.length() > 0) && (!serial.equals("unknown"))) {
        return serial;
      }
    }
    catch (Exception ex) {}
    return null;
  }

  public String getAndroidId()
  {
    String androidId = Settings.Secure.getString(
      getApplicationContext().getContentResolver(), "android_id");
    if ((androidId == null) || (androidId.length() <= 0)) {
      return null;
    }
    return androidId;
  }

  public String getMacAddress2()
  {
    try
    {
      WifiManager wifiMan = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);

      WifiInfo wifiInf = wifiMan.getConnectionInfo();

      String mac = wifiInf.getMacAddress();

      if ((mac == null) || (mac.length() <= 0)) {
        return null;
      }
      // Colons are stripped, so "00:11:22:33:44:55" becomes "001122334455".
      return mac.replaceAll(":", "");
    }
    catch (Exception ex) {}
    return null;
  }

  /**
   * started is cleared before Start is launched. If this is reached from onCreate before layout
   * exists, removeView throws and the catch swallows it, after startActivity and finish have
   * already run.
   */
  public void returnToStart()
  {
    try
    {
      started = false;

      startActivity(new Intent(this, Start.class));
      finish();
      layout.removeView(webView);
    }
    catch (Exception e) {}
  }

  private PhoneStateListener phoneStateListener = new CallStateListener(this);
  /**
   * Indexed by language, in the same order as languageCodes (nine entries each).
   */
  public static int[] loadingStringIds = { R.string.IGP_LOADING_EN, R.string.IGP_LOADING_FR, R.string.IGP_LOADING_DE, R.string.IGP_LOADING_IT, R.string.IGP_LOADING_SP,
    R.string.IGP_LOADING_JP, R.string.IGP_LOADING_KR, R.string.IGP_LOADING_CN, R.string.IGP_LOADING_BR };
  public static String[] languageCodes = { "EN", "FR", "DE", "IT", "SP", "JP", "KR", "CN", "BR" };

  static boolean optionFlag = false;
  /**
   * When mode is 2, onResume and focus gain push the task to the back instead of showing the page.
   */
  static int mode = 0;
  public static RelativeLayout layout;
  private Display display;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Without a live Start there is no game to return to, so the page is never built.
    if (Start.instance == null)
    {
      returnToStart();
    }
    else
    {
      String host = AdBannerManager.adHost(this);
      baseUrl = baseUrl.replace("http://ads.example", host);
      gameInfoUrl = gameInfoUrl.replace("http://ads.example", host);
      adRedirectUrl = adRedirectUrl.replace("http://ads.example", host);

      getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

      telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      // phoneStateListener stays registered until onDestroy sets LISTEN_NONE.
      telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

      WindowManager mgr = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
      this.display = mgr.getDefaultDisplay();
      screenHeight = this.display.getHeight();
      screenWidth = this.display.getWidth();

      layout = new RelativeLayout(this);

      webView = new WebView(this);

      webView.getSettings().setJavaScriptEnabled(true);
      webView.getSettings().setAppCacheEnabled(false);
      webView.getSettings().setSupportZoom(false);
      webView.getSettings().setDefaultTextEncodingName("utf-8");
      webView.getSettings().setLightTouchEnabled(true);
      webView.getSettings().setLoadsImagesAutomatically(true);
      webView.setWebViewClient(new AdWebViewClient2(this));

      webView.setVerticalScrollBarEnabled(false);

      setContentView(layout);

      Intent intent = getIntent();

      int lng = 0;
      // A missing "language" key makes getInt return 0. The range check maps values outside 0..8
      // to English: for example 12 becomes 0.
      if (intent.getExtras() != null)
      {
        lng = intent.getExtras().getInt("language");
      }
      else
      {
        lng = language;
      }
      if ((lng < 0) || (lng >= languageCodes.length)) {
        lng = 0;
      }
      // loadAdPage adds webView to layout, so both must be created first.
      loadAdPage(lng, "DT2A");

      started = true;
    }
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    try
    {
      if (telephonyManager != null) {
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
      }
      telephonyManager = null;
    }
    catch (Exception e) {}
    // The static fields are cleared only when they belong to this activity, so a newer instance's
    // views survive an older one's destruction.
    if ((layout != null) && (layout.getContext() == this))
    {
      layout = null;
      webView = null;
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    if (keyCode == KeyEvent.KEYCODE_MENU)
    {
      // Consuming MENU down with startTracking lets the system report a long press, which
      // onKeyLongPress then declines.
      event.startTracking();
      return true;
    }
    return false;
  }

  @Override
  public boolean onKeyLongPress(int keyCode, KeyEvent event)
  {
    if (keyCode == KeyEvent.KEYCODE_MENU)
    {
      return false;
    }
    return true;
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event)
  {
    // BACK is handled on key up. Every other key returns true here and is treated as consumed.
    if (keyCode == KeyEvent.KEYCODE_BACK)
    {
      if (canGoBack) {
        webView.goBack();
      } else {
        returnToStart();
      }
      return false;
    }
    return true;
  }

  public static native void nativeInit();

  final void openVideo(String url)
  {
    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));

    PackageManager mgr = getPackageManager();
    // 65536 is PackageManager.MATCH_DEFAULT_ONLY, so only activities that accept default VIEW
    // intents count.
    List<ResolveInfo> list = mgr.queryIntentActivities(intent, 65536);
    // Fall back to the web player when no app handles the video link
    if (list.size() == 0) {
      // The scheme prefix is stripped to leave the video id, so "vnd.youtube:abc" becomes
      // "...watch?v=abc".
      intent = new Intent("android.intent.action.VIEW", Uri.parse(new StringBuilder().append("http://www.youtube.com/watch?v=").append(url.replace("vnd.youtube:", "")).toString()));
    }
    startActivity(intent);
  }

  @Override
  protected void onPause()
  {
    super.onPause();
  }

  @Override
  protected void onResume()
  {
    super.onResume();

    if (mode == 2) {
      moveTaskToBack(true);
    }
  }

  @Override
  protected void onStart()
  {
    super.onStart();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
  }

  void loadAdPage(int lng, String gameCode)
  {
    loaded = true;
    language = lng;

    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

    // A fixed id is used when DeviceIdProvider has none, so the UDIDPHONE slot is never left as
    // the literal placeholder.
    String deviceId = DeviceIdProvider.getDeviceId();
    if (deviceId == null) {
      deviceId = "GLOFT_EMU_001";
    }

    String country = Locale.getDefault().getCountry();

    String device = Build.MANUFACTURER + "_" + Build.MODEL;
    String firmWare = Build.VERSION.RELEASE;

    // The URL carries the id only in Base64Variant form.
    String udid = Base64Variant.encode(deviceId);

    currentUrl = baseUrl.replace("LANGUAGE", languageCodes[language]);

    currentUrl = currentUrl.replace("GAME_CODE", gameCode);
    currentUrl = currentUrl.replace("COUNTRY_DETECTED", country);
    currentUrl = currentUrl.replace("UDIDPHONE", udid);
    currentUrl = currentUrl.replace("DEVICE_ANDROID", device);
    currentUrl = currentUrl.replace("FIRMWARE_ANDROID", firmWare);

    currentUrl = currentUrl.replace("GAME_VERSION",
      "1.1.2");

    currentUrl = currentUrl.replace("DEVICE_HEIGHT", "" + screenHeight);

    // All spaces are removed after substitution. A manufacturer "Foo Bar" with model "X 1" ends up
    // as "FooBar_X1".
    currentUrl = currentUrl.replaceAll(" ", "");

    currentUrl += "&enc=1";

    webView.loadUrl(currentUrl);
    // The WebView gets the full display size captured in onCreate.
    RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(screenWidth, screenHeight);

    layout.addView(webView, rp);

    webView.requestFocus();
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus)
  {
    if ((hasFocus) && (mode == 2)) {
      moveTaskToBack(true);
    } else {
      // loaded tracks window focus except while mode 2 pushes the task back.
      loaded = hasFocus;
    }
  }
}
