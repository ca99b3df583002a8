// Stand-in for the AdMob failure code (obfuscated name com.google.ads.d).
package com.google.ads;

public enum d {
    NO_FILL, NETWORK_ERROR, INTERNAL_ERROR
}
