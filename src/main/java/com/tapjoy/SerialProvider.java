/*
 * Returns the hardware serial string that the platform exposes as Build.SERIAL.
 */
package com.tapjoy;

import android.os.Build;

public class SerialProvider {
	public SerialProvider() {
	}

	public String getSerial() {
		return Build.SERIAL;
	}
}
