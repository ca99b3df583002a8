// Stand-in for the Tapjoy connect notifier (obfuscated name com.tapjoy.ch).
package com.tapjoy;

public interface ch {
    /** Connected to the service. */
    void a();

    /** Connecting failed with this HTTP status (0: unreachable). */
    void a(int code);

    /** Not sent by this stand-in (disconnected). */
    void b();
}
