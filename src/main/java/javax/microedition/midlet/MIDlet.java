package javax.microedition.midlet;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.solsatra.android.ANMP.GloftDT2A.AdBannerManager;
import com.solsatra.android.wrapper.ResourceHelper;

import javax.microedition.androidwrapper.Command;
import javax.microedition.androidwrapper.DisplayManager;
import javax.microedition.androidwrapper.Screen2;
import javax.microedition.connection.ConnectionNotFoundException;

/**
 * The Activity that hosts a MIDlet. The life cycle reaches the MIDlet under both of its names:
 * startApp or a() from onResume, pauseApp or b() from onPause, destroyApp(boolean) or a(boolean)
 * from onDestroy. Keys go to the view of the current screen.
 */
public abstract class MIDlet extends Activity {

	/** Settings that Start writes before the MIDlet is launched. */
	public static boolean e, h_2, i_2, j, k, l, p, r, t, v, y;
	public static String m, n, o;

	/** With the ad layout, screens are shown inside mainLayout next to the ad views. */
	public static boolean useAdLayout = false;
	public static RelativeLayout mainLayout;
	public static AdBannerManager adHelper;
	/** While set, the volume control leaves the stream volume alone. */
	public static boolean volumeLocked = false;

	/** The screen whose view is the content, set by the Display. */
	public Screen2 currentScreen;

	private boolean destroyed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ResourceHelper.setContext(this);
		// The device's language as J2ME reports it, such as "en-US".
		System.setProperty("microedition.locale", java.util.Locale.getDefault().toLanguageTag());

		int orientation = getIntent().getIntExtra("SCREEN_ORIENTATION", -1);
		if (orientation != -1) {
			setRequestedOrientation(orientation);
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (useAdLayout) {
			mainLayout = new RelativeLayout(this);
			adHelper = new AdBannerManager(this);
		}

		DisplayManager display = DisplayManager.getInstance(this);
		DisplayManager.ready = true;
		Runnable pending = DisplayManager.pendingRunnable;
		if (pending != null) {
			DisplayManager.pendingRunnable = null;
			display.callSerially(pending);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		startApp();
	}

	@Override
	protected void onPause() {
		super.onPause();
		pauseApp();
	}

	@Override
	protected void onDestroy() {
		if (!destroyed) {
			destroyed = true;
			destroyApp(true);
		}
		super.onDestroy();
	}

	public void startApp() {
		a();
	}

	public void pauseApp() {
		b();
	}

	public void destroyApp(boolean unconditional) {
		a(unconditional);
	}

	public void a() {
	}

	public void b() {
	}

	public void a(boolean unconditional) {
	}

	/**
	 * Ends the MIDlet; destroyApp is not called again for it.
	 */
	public void notifyDestroyed() {
		destroyed = true;
		finish();
	}

	public void c() {
		notifyDestroyed();
	}

	/**
	 * The right soft key's exit: the MIDlet is destroyed and ends.
	 */
	public void exitGame() {
		if (!destroyed) {
			destroyApp(true);
		}
		notifyDestroyed();
	}

	public void handleRightSoftKey() {
		exitGame();
	}

	/**
	 * "MIDlet://Ads_..." goes to adRequest; any other URL is opened by the activity that views
	 * it. Returns false: the MIDlet need not exit first (or, for Ads_isAdLoading, no ad loads).
	 */
	public boolean platformRequest(String url) throws ConnectionNotFoundException {
		if (url.startsWith("MIDlet://Ads_")) {
			return adRequest(url.substring("MIDlet://Ads_".length()));
		}
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			throw new ConnectionNotFoundException(url);
		}
		return false;
	}

	/**
	 * The one routing point of the game's ad requests (loadAds_<language>,
	 * showAdsAt_<language>_<x>_<y>, isAdLoading, hideAds, forceHideAds, Refresh), carried out by
	 * the ad manager; without the ad layout no ad is shown and every request answers false.
	 */
	protected boolean adRequest(String request) {
		return adHelper != null && adHelper.request(request);
	}

	public boolean b(String url) throws ConnectionNotFoundException {
		return platformRequest(url);
	}

	public boolean openArchive(String url) throws ConnectionNotFoundException {
		return platformRequest(url);
	}

	public boolean sendCommand(String url) throws ConnectionNotFoundException {
		return platformRequest(url);
	}

	public boolean openUrl(String url) throws ConnectionNotFoundException {
		return platformRequest(url);
	}

	/**
	 * Answers MIDlet-Version with the app's version name; other keys are not set.
	 */
	public String getAppProperty(String key) {
		if ("MIDlet-Version".equals(key)) {
			try {
				return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				return null;
			}
		}
		return null;
	}

	public String loadText(String key) {
		return getAppProperty(key);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (currentScreen != null && currentScreen.getView().handleKeyEvent(event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (currentScreen != null && currentScreen.getView().handleKeyEvent(event)) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * The current screen's commands are the options menu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		if (currentScreen == null) {
			return false;
		}
		for (int i = 0; i < currentScreen.commands.size(); i++) {
			menu.add(Menu.NONE, i, i, ((Command) currentScreen.commands.get(i)).getLabel());
		}
		return menu.size() > 0;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (currentScreen != null && currentScreen.commandListener != null
				&& item.getItemId() < currentScreen.commands.size()) {
			currentScreen.commandListener.commandAction((Command) currentScreen.commands.get(item.getItemId()), currentScreen);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
