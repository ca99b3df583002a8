package javax.microedition.connection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.motion.MotionSensorImpl;
import javax.wireless.messaging.SmsConnection;

/**
 * Factory that maps connection names to implementations.
 */
public class Connector {
   
    public static final int MODE_READ = 1;
    public static final int MODE_WRITE = 2;
    public static final int MODE_READ_WRITE = 3;

    public Connector() {
    }
    
    /**
     * The timeouts flag is ignored.
     */
    public static Connection open(String name, int mode, boolean timeouts) throws IOException {
        return open(name, mode);
    }
    
    public static DataInputStream openDataInputStream(String string) throws IOException {
        return new DataInputStream(openInputStream(string));
    }

    public static DataOutputStream openDataOutputStream(String string) throws IOException {
        return new DataOutputStream(openOutputStream(string));
    }

    public static InputStream openInputStream(String string) throws IOException {
        // The result must implement InputConnection; an unrecognised name makes open return null,
        // and calling openInputStream on that throws NullPointerException.
        return ((InputConnection) open(string, MODE_READ)).openInputStream();
    }
    
    public static OutputStream openOutputStream( String name) throws IOException {
        return ((OutputConnection) open(name, MODE_WRITE)).openOutputStream();
    }
    
    public static Connection open(String name) throws IOException {
        if("android://sensorinfo_JSR256_acceleration".equals(name)){
            return MotionSensorImpl.getInstance();
        }
        // Matches the prefix only in all lower or all upper case; a mixed form such as Sms: falls
        // through.
        if (name.startsWith("sms:") || name.startsWith("sms:".toUpperCase())) {
            return new SmsConnection(name);
        }
        if (name.startsWith("http://")) {
            return new HttpConnectionImpl(name, MODE_READ_WRITE);
        }
        if (name.startsWith("https://")) {
            return new HttpsConnectionImpl(name, MODE_READ_WRITE);
        }
        return null;
    }
    
    /**
     * HTTP and HTTPS connections are opened in the given mode; other names as open(String).
     */
    public static Connection open(String name, int mode) throws IOException {
        // Trace for openOutputStream on an http name: mode 2 reaches HttpConnectionImpl, where 2 &
        // 1 is 0 so input is off and 2 & 2 is nonzero so output is enabled.
        if (name.startsWith("http://")) {
            return new HttpConnectionImpl(name, mode);
        }
        if (name.startsWith("https://")) {
            return new HttpsConnectionImpl(name, mode);
        }
        return open(name);
    }
  
}
