package com.solsatra.android.wrapper;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Debug;

import com.solsatra.android.ANMP.GloftDT2A.Start;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ResourceHelper
{
    public static boolean debugMode = true;
    private static Context appContext;

    static {
        appContext = null;
    }

    public static Context getContext() {
        return appContext;
    }

    /**
     * Opens "<currentPath><currentSize>/img/Logo.png" from the folder that the installer filled
     * when it holds the file. Else it maps the path to the drawable name "img/res_logo" and tries
     * that resource. If none is found it opens "<currentSize>/img/Logo.png" from assets and
     * returns null when that fails.
     */
    public static final InputStream openAsset(String asset_name) {
        InputStream asset = null;
        // A leading slash is dropped so the asset path is relative to the assets root.
        if(asset_name.startsWith("/")) {
            asset_name = asset_name.substring(1);
        }
        String asset_path = asset_name;
        File installed = new File(Start.currentPath + Start.currentSize + "/" + asset_path);
        if(Start.currentPath.length() > 0 && installed.isFile()) {
            try {
                return new FileInputStream(installed);
            }
            catch(IOException e) {
            }
        }
        // 47 is the '/' character; the folder part keeps its trailing slash, or is empty when
        // there is none.
        String asset_folder = asset_name.substring(0, asset_name.lastIndexOf(47) + 1);
        asset_name = asset_name.substring(asset_name.lastIndexOf(47) + 1).toLowerCase();
        // 46 is '.'; everything from the first dot onward is cut, so "a.b.png" becomes "a".
        int extensionPos = asset_name.indexOf(46);
        if(extensionPos != -1) {
            asset_name = asset_name.substring(0, extensionPos);
        }
        asset_name = asset_folder + "res_" + asset_name;
        if(ResourceHelper.debugMode) {
        }
        else {
        }
        // Look for a bundled drawable resource first, then fall back to the assets folder
        int res_id = appContext.getResources().getIdentifier(asset_name, "drawable", appContext.getPackageName());
        if(res_id != 0) {
            if(ResourceHelper.debugMode) {
            }
            else {
            }
            asset = appContext.getResources().openRawResource(res_id);
            if( asset != null) {
                return asset;
            }
        }
        if(ResourceHelper.debugMode) {
        }
        else {
        }
        AssetManager manager = appContext.getAssets();
        try {
            if(ResourceHelper.debugMode) {
            }
            else {
            }
            // The original mixed-case path is used here, not the lowercased resource name.
            asset = manager.open(Start.currentSize + "/" + asset_path);
            return asset;
        }
        catch(IOException e) {
            if(ResourceHelper.debugMode) {
            }
            else {
            }
            asset = null;
            return asset;
        }
    }

    /**
     * Must be called before openAsset or startTracing, which dereference appContext.
     */
    public static void setContext(Context theContext) {
        appContext = theContext;
    }

    public static final void startTracing() {
        if(ResourceHelper.debugMode) {
        }
        else {
        }
        Debug.startMethodTracing(appContext.getPackageName());
    }

    public static final void stopTracing() {
        if(ResourceHelper.debugMode) {
        }
        else {
        }
        Debug.stopMethodTracing();
    }
}
