// Stand-in for the InMobi banner listener (obfuscated name com.inmobi.androidsdk.i).
package com.inmobi.androidsdk;

public interface i {
    /** A banner loaded. */
    void a(IMAdView view);

    /** The banner failed to load. */
    void a(IMAdView view, l error);

    /** Not sent by this stand-in (screen shown over the app). */
    void b(IMAdView view);

    /** Not sent by this stand-in (screen dismissed). */
    void c(IMAdView view);
}
