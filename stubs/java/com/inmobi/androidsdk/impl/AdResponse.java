// Stand-in for the InMobi SDK's parsed ad: the banner text and the impression URL to ping.
package com.inmobi.androidsdk.impl;

public class AdResponse {
    public final String markup;
    public final String impressionUrl;

    public AdResponse(String markup, String impressionUrl) {
        this.markup = markup;
        this.impressionUrl = impressionUrl;
    }
}
