// Stand-in for the InMobi SDK's ad request: the banner format asked for.
package com.inmobi.androidsdk.impl.net;

public class AdRequest {
    public String format = "320x50";
}
