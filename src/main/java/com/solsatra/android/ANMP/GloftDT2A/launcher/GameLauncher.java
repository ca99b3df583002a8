/*
 * Launch callback that binds to the installer activity in init and initializes Start with its
 * package manager and display. When told the logo layout is shown it replaces it with the main
 * layout. Game state codes are kept as an integer preference under CurrentGameID, and the game's
 * main activity can be started by class name, after which the installer finishes.
 */
package com.solsatra.android.ANMP.GloftDT2A.launcher;

import android.content.Context;
import android.content.Intent;

import com.solsatra.android.ANMP.GloftDT2A.R;
import com.solsatra.android.ANMP.GloftDT2A.Start;
import com.solsatra.android.ANMP.GloftDT2A.common.DeviceUtils;
import com.solsatra.android.ANMP.GloftDT2A.installer.GameInstaller;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

public class GameLauncher implements LaunchCallback {
	private boolean started;
	private boolean loaded;
	
	/**
	 * Set by init; every method here that touches it assumes init has already run.
	 */
	GameInstaller installer;
	
	private final String mainActivityName = "com.solsatra.android.ANMP.GloftDT2A.Start";
	private final String gameName = "UNO";
	private final String saveFilePath = "/sdcard/solsatra/games/GloftDT2A/UNOMatch.sav";
	
	//possible states
	public static final int STATE_INVALID = -2;
	public static final int STATE_MISSING = -1;
	public static final int STATE_NEW = 0;
	public static final int STATE_READY = 2;
	public static final int STATE_SAVED = 3;
	
	private int lastState;
	
	/**
	 * Reads the stored state code, defaulting to STATE_NEW (0) when none is saved.
	 */
	private int readCurrentGameId(){
		return DeviceUtils.getIntPreference("CurrentGameID", 0, GameInstaller.mPreferencesName);
	}
	
	/**
	 * Checks if a given url is reachable.
	 * 
	 * @param url
	 *            the url that needs to be checked
	 */
	private boolean isUrlReachable(String url){
		// Reachable means the stream reports bytes available right after opening; an empty body, a
		// timeout, a 404 surfacing as FileNotFoundException, or any other error gives false.
		try {
			URL url0 = new URL(url);
			URLConnection conn = url0.openConnection();
			InputStream urlStream = new BufferedInputStream(conn.getInputStream());
			boolean isConnected = (urlStream.available() > 0);
			urlStream.close();
			return isConnected;
		} catch (SocketTimeoutException e) {
			return false;
		} catch (FileNotFoundException e) {
			return false;
		} catch (Exception e) {
			return false;
		}
	}
	
	private void checkSaveState(){
			try {
				
				DeviceUtils.getContext().openFileInput(gameName);
				saveGameState(STATE_READY);
				
			} catch (Exception e) {
				saveGameState(STATE_NEW);
			}
			
			if(new File(saveFilePath).exists()){
				saveGameState(STATE_SAVED);
			}
			
			saveGameState(STATE_READY);
	}
	
	private void launchGame(){
		// READY is stored and the installer's static started flag set before the game activity is
		// launched.
		saveGameState(STATE_READY);
        GameInstaller.sbStarted = true;
        Intent intent = new Intent();
        intent.setClassName(installer.getPackageName(), mainActivityName);
        // CLEAR_TOP removes activities above an existing instance of the target, and finish then
        // closes the installer itself.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        installer.startActivity(intent);
        installer.finish();
	}
	
	private void saveGameState(int state){
		//no verification is needed
		//just save the received state
		DeviceUtils.putPreference("CurrentGameID", state, GameInstaller.mPreferencesName);
	}
	
	@Override
	public boolean shouldWait(boolean gameMissing) {
		// Never asks the installer to wait, whether or not the game is missing.
		return false;
	}

	@Override
	public void onStateChanged(int displayLayout) {
		// Called by the layout setup after each layout change; only the logo layout is swapped,
		// for the main layout.
		if(displayLayout == R.layout.gi_layout_logo){
			installer.setContentView(R.layout.gi_main);
		}
	}

	@Override
	public int getResultCode(int displayLayout) {
		// Always -1, whatever layout is passed.
		return -1;
	}

	@Override
	public void init(Context context) {
		// The context must be the GameInstaller activity; any other context throws
		// ClassCastException here.
		this.installer = (GameInstaller) context;
		Start.init(installer.getPackageManager(), installer.getWindowManager().getDefaultDisplay());
	}
	@Override
	public int getStateCode(int displayLayout) {
		// a saved state maps to the invalid code, every other state to missing
		return displayLayout == STATE_SAVED ? STATE_INVALID : STATE_MISSING;
	}
}
