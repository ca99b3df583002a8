/*
 * Connection that supplies its data as a plain InputStream or a DataInputStream, either of which
 * may throw IOException.
 */
package javax.microedition.connection;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public interface InputConnection extends Connection {

    public DataInputStream openDataInputStream() throws IOException;
    
    public InputStream openInputStream() throws IOException;
}
