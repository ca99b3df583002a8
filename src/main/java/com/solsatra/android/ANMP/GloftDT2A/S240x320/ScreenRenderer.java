package com.solsatra.android.ANMP.GloftDT2A.S240x320;

/**
 * Which promotion rows the main menus offer: option 73 enters the promotion page (Igp.enter),
 * option 382 shows it again (Igp.show); both need the page.
 */
final class ScreenRenderer {

    static boolean isOption73Enabled() {
        return Igp.isAvailable();
    }

    static boolean isOption382Enabled() {
        return Igp.isAvailable();
    }
}
