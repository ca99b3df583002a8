/*
 * Static platform queries that answer with fixed values whatever the input: getLongProperty gives
 * 0 and ignores defaultValue, support checks give false, keys and properties give null, and log
 * does nothing.
 */
package javax.microedition.connection;

public class PlatformSupport {

    public static long getLongProperty(String property, long defaultValue) {
        return 0;
    }

    public static void log(String string, String string1, String string2) {
    }

    public static boolean isSupported(String string) {
        return false;
    }
    
    public static String[] getSupportedKeys(boolean bln) {
        return null;
    }
    
    public static String getProperty(String property) {
        return null;
    }

    public static String getPropertyAlt(String property) {
        return null;
    }
    
}
