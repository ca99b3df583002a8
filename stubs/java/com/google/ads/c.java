// Stand-in for the AdMob ad request (obfuscated name com.google.ads.c); the app sets nothing on it.
package com.google.ads;

public class c {
}
