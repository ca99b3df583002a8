/*
 * Posted by AdProviderLoader after Tapjoy succeeds; adds owner.adContainerView to the container on
 * the UI thread.
 */
package com.solsatra.android.ANMP.GloftDT2A;

class TapjoyAddViewTask implements Runnable {
    final AdProviderLoader parent;

    TapjoyAddViewTask(AdProviderLoader loader) {
        this.parent = loader;
    }

    @Override
    public void run() {
        parent.container.addView(parent.owner.adContainerView, parent.owner.layoutParams);
    }
}
