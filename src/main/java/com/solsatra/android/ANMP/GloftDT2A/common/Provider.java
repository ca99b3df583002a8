/*
 * Shared constants: feature flags, mode numbers 0 to 8, a start label, and four URLs that are all
 * null. Interface fields are implicitly public, static and final, so implementing classes inherit
 * them directly.
 */
package com.solsatra.android.ANMP.GloftDT2A.common;

public interface Provider {
    static final String START_LABEL = "Start";
    static final boolean DEBUG_LOG = false;
    static final boolean DEBUG_NET = false;
    static final boolean USE_WIFI = true;
    static final boolean USE_SMS = false;
    static final boolean USE_HTTP = true;
    static final int MODE_NONE = 0;
    static final int MODE_ONE = 1;
    static final int MODE_TWO = 2;
    static final int MODE_THREE = 3;
    static final int MODE_FOUR = 4;
    static final int MODE_FIVE = 5;
    static final int MODE_SIX = 6;
    static final int MODE_SEVEN = 7;
    static final int MODE_EIGHT = 8;
    static final String SERVER_URL = null;
    static final String BACKUP_URL = null;
    static final String CONFIG_URL = null;
    static final String UPDATE_URL = null;
}
