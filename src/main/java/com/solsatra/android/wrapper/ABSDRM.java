package com.solsatra.android.wrapper;

import android.app.Activity;

/**
 * Empty Activity subclass; it declares no behaviour of its own beyond Activity.
 */
public class ABSDRM extends Activity {
}
