/*
 * Runnable that shows or hides one button on the installer screen, using INVISIBLE rather than
 * GONE so the hidden button keeps its space in the layout.
 */
package com.solsatra.android.ANMP.GloftDT2A.installer;

import android.view.View;
import android.widget.Button;

class ButtonVisibilityUpdater implements Runnable {

    final int buttonId;
    final boolean visible;
    final GameInstaller installer;

    ButtonVisibilityUpdater(GameInstaller setter, int buttonId, boolean visible) {

        super();
        this.installer = setter;
        this.buttonId = buttonId;
        this.visible = visible;
    }

    public void run() {
    	// If the id does not resolve to a Button in the current layout, the cast or null call
    	// throws and is silently swallowed.
    	try {
    		((Button) installer.findViewById(buttonId)).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    	} catch (Exception e) {}
    }
}
