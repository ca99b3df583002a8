// Stand-in for the Tapjoy display-ad listener (obfuscated name com.tapjoy.bm).
package com.tapjoy;

import android.view.View;

public interface bm {
    /** A display ad loaded; the view is ready to be added. */
    void a(View view);

    /** No display ad; the reason. */
    void a(String error);
}
