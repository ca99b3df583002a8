// Stand-in for the InMobi SDK's request failure: 100 no fill, 200 server error, 300 bad request.
package com.inmobi.androidsdk.impl;

public class AdRequestException extends Exception {
    private final int code;

    public AdRequestException(int code) {
        super("ad request failed: " + code);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
