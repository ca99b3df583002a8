package javax.microedition.connection;

import java.io.IOException;

/**
 * Thrown by a platform request whose URL nothing can open.
 */
public class ConnectionNotFoundException extends IOException {

	public ConnectionNotFoundException(String message) {
		super(message);
	}
}
