/*
 * Implements ch with three callbacks that each return without acting, including a(int), whose
 * switch has only a default case.
 */
package com.solsatra.android.ANMP.GloftDT2A;

import com.tapjoy.ch;

class TapjoyNoOpListener implements ch {
    final AdBannerManager owner;

    TapjoyNoOpListener(AdBannerManager manager) {
        this.owner = manager;
    }

    @Override
    public void a() {
    }

    @Override
    public void a(int code) {
        switch (code) {
            default:
                return;
        }
    }

    @Override
    public void b() {
    }
}
