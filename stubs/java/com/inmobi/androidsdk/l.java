// Stand-in for the InMobi SDK's failure report (obfuscated name com.inmobi.androidsdk.l).
package com.inmobi.androidsdk;

public class l {
    public final ErrorCode code;

    public l(ErrorCode code) {
        this.code = code;
    }
}
