/*
 * Connection that accepts data through a plain OutputStream or a DataOutputStream, either of which
 * may throw IOException.
 */
package javax.microedition.connection;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public interface OutputConnection extends Connection {

    public DataOutputStream openDataOutputStream() throws IOException;

    public OutputStream openOutputStream() throws IOException;
}
