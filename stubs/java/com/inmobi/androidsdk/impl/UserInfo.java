// Stand-in for the InMobi SDK's request context: where the ad server is (system property
// "ads.host", the local ad stand-in server) and who asks (the app's package).
package com.inmobi.androidsdk.impl;

import android.content.Context;

public class UserInfo {
    public final String serverAddress;
    public final String appId;

    public UserInfo(Context context) {
        serverAddress = System.getProperty("ads.host", "http://127.0.0.1:8089");
        appId = context.getPackageName();
    }
}
