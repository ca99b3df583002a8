// Stand-in for the InMobi SDK's build settings.
package com.inmobi.androidsdk.impl;

public class SdkConfig {
    public static boolean DEBUG = false;
}
