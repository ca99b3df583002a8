package javax.messaging;

import android.util.Log;

import java.io.IOException;

/**
 * Android version of javax.messaging.SizeExceededException
 */
public class SizeExceededException extends IOException
{
	/**
	 * The message is neither stored nor passed to super, so getMessage() returns null; the
	 * constructor only logs.
	 */
	public SizeExceededException(String message) {
		super();
		Log.d("SizeExceededException", "Not Implemented! javax/wireless/messaging/SizeExceededException :: public  javax/wireless/messaging/SizeExceededException(java.lang.String p0)");
	}
}
