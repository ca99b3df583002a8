package javax.microedition.connection;

import java.io.IOException;

/**
 * A ConnectionException can be thrown when a problem with
a connection occurs.
 */
public class ConnectionException extends IOException
{
	/**
	 * Both constructors call super() without the message, so getMessage() returns null.
	 */
	public ConnectionException() {
		super();
	}

	public ConnectionException(String message) {
		super();
	}
}
