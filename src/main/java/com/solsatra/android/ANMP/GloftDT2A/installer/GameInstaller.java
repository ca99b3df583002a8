package com.solsatra.android.ANMP.GloftDT2A.installer;

import android.app.Activity;

/**
 * The data installer activity: checks the game's data, downloads the missing packs and then
 * launches the game.
 */
public class GameInstaller extends Activity {
    /** True once the game's data is installed; Start sends a first run here while it is false. */
    public static boolean sbStarted;
}
