/*
 * IOException subtype whose only constructor takes a detail message.
 */
package javax.messaging;

import java.io.IOException;

/**
 * Android version of javax.messaging.SizeExceededException
 */
public class SizeExceededException extends IOException
{
	public SizeExceededException(String message) {
		super(message);
	}
}
