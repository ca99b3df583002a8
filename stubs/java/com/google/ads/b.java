// Stand-in for the AdMob ad listener (obfuscated name com.google.ads.b).
package com.google.ads;

public interface b {
    /** A banner loaded. */
    void a(a view);

    /** The banner failed to load. */
    void a(a view, d error);

    /** Not sent by this stand-in (screen shown over the app). */
    void b(a view);

    /** Not sent by this stand-in (screen dismissed). */
    void c(a view);

    /** Not sent by this stand-in (user left the app). */
    void d(a view);
}
