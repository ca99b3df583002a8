package javax.microedition.a;

import java.io.IOException;

/**
 * The short name of ConnectionNotFoundException, which a platform request may throw.
 */
public class c extends IOException {

	public c(String message) {
		super(message);
	}
}
