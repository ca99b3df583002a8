package javax.messaging;

import android.util.Log;

import java.io.InputStream;

/**
 * Android version of javax.messaging.MessagePart
 */
public class MessagePart
{
	/**
	 * Every constructor and getter here only logs a debug line; no content is stored, so getters
	 * return null, or 0 for the length.
	 */
	public MessagePart(InputStream stream, String mimeType, String contentId, String contentLocation, String encoding) {
		Log.d("MessagePart", "Not Implemented! javax/wireless/messaging/MessagePart :: public  javax/wireless/messaging/MessagePart(java.io.InputStream p0, java.lang.String p1, java.lang.String p2, java.lang.String p3, java.lang.String p4)");
	}
	public MessagePart(byte[] contents, int offset, int length, String mimeType, String contentId, String contentLocation, String encoding) {
		Log.d("MessagePart", "Not Implemented! javax/wireless/messaging/MessagePart :: public  javax/wireless/messaging/MessagePart(byte[] p0, int p1, int p2, java.lang.String p3, java.lang.String p4, java.lang.String p5, java.lang.String p6)");
	}
	public MessagePart(byte[] contents, String mimeType, String contentId, String contentLocation, String encoding) {
		Log.d("MessagePart", "Not Implemented! javax/wireless/messaging/MessagePart :: public  javax/wireless/messaging/MessagePart(byte[] p0, java.lang.String p1, java.lang.String p2, java.lang.String p3, java.lang.String p4)");
	}
	/**
	 * The names end in 2, so these do not match getContent(), getContentID() and the others that
	 * the log lines name.
	 */
	public byte[] getContent2() {
		Log.d("MessagePart", "Not Implemented! javax/wireless/messaging/MessagePart :: public  getContent()");
		return null;
	}
	public InputStream getContentAsStream2() {
		Log.d("MessagePart", "Not Implemented! javax/wireless/messaging/MessagePart :: public  getContentAsStream()");
		return null;
	}
	public String getContentID2() {
		Log.d("MessagePart", "Not Implemented! javax/wireless/messaging/MessagePart :: public  getContentID()");
		return null;
	}
	public String getContentLocation2() {
		Log.d("MessagePart", "Not Implemented! javax/wireless/messaging/MessagePart :: public  getContentLocation()");
		return null;
	}
	public String getEncoding2() {
		Log.d("MessagePart", "Not Implemented! javax/wireless/messaging/MessagePart :: public  getEncoding()");
		return null;
	}
	/**
	 * Returns 0 whatever was passed to the constructor.
	 */
	public int getLength2() {
		Log.d("MessagePart", "Not Implemented! javax/wireless/messaging/MessagePart :: public  getLength()");
		return 0;
	}
	public String getMIMEType2() {
		Log.d("MessagePart", "Not Implemented! javax/wireless/messaging/MessagePart :: public  getMIMEType()");
		return null;
	}
}
