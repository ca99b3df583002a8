package com.solsatra.android.wrapper;

import java.io.InputStream;

/**
 * Loads a game resource the way ResourceHelper.openAsset does.
 */
public class AssetLoader {

    public static InputStream getResourceAsStream(String name) {
        return ResourceHelper.openAsset(name);
    }
}
