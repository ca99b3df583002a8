package javax.microedition.connection;

import java.io.IOException;

/**
 * A ConnectionException can be thrown when a problem with
a connection occurs.
 */
public class ConnectionException extends IOException
{
	public ConnectionException() {
		super();
	}

	public ConnectionException(String message) {
		super(message);
	}
}
