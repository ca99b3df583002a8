/*
 * Static helpers built around one shared application Context. They cover typed SharedPreferences
 * access keyed by a preferences-file name, asset and raw-resource readers, file reads and writes
 * by path, an airplane-mode query and toggle, and device or package identity strings. setContext
 * must run before any helper that touches preferences, assets, resources or settings, and
 * clearContext sets the Context back to null. Most failures are swallowed and show up only in
 * return values: null for reads, false for writes, the string "null" for the serial key and a
 * built-in string for the version name. The path-based file helpers and getSerialKey close their
 * stream again through closeQuietly in a finally block.
 */
package com.solsatra.android.ANMP.GloftDT2A.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.provider.Settings;

import com.solsatra.android.ANMP.GloftDT2A.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Random;
import java.util.Vector;

public class DeviceUtils implements Provider {

    /**
     * Set only by setContext and cleared by clearContext. Helpers dereference it without a null
     * check, so a call made while it is null throws unless that helper catches the exception.
     */
    private static Context appContext = null;
    
    /**
     * For non-negative bounds the result lies in i..i1 inclusive. For example, with i=3 and i1=5,
     * nextDouble()*3+3 falls in [3,6) and truncates to 3, 4 or 5. A new Random is created on each
     * call.
     */
    protected static int randomInt(int i, int i1) {
        return (int)(new Random().nextDouble() * (double)((i1 - i) + 1) + (double)i);
    }

    public static int getIntPreference(String s, int i, String s1) {
        return getContext().getSharedPreferences(s1, Context.MODE_PRIVATE).getInt(s, i);
    }

    public static long getLongPreference(String s, long l, String s1) {
        return Long.valueOf(getContext().getSharedPreferences(s1, Context.MODE_PRIVATE).getLong(s, l));
    }

    public static Context getContext() {
        return appContext;
    }

    /**
     * Returns null instead of throwing when the asset cannot be opened; the caller must close the
     * returned stream.
     */
    public static InputStream openAsset(String s) {
        InputStream inputstream = null;

        AssetManager assetmanager = appContext.getAssets();

        try {
            inputstream = assetmanager.open(s);
        } catch (IOException ioexception) {
            inputstream = null;
        }
        return inputstream;
    }

    /**
     * Copies the resource one byte at a time and decodes it with the platform default charset. A
     * read error ends the loop early, and the bytes read so far are still returned as text.
     */
    public static String readRawResourceString(int i) {
        String s = null;

        InputStream inputstream = appContext.getResources().openRawResource(i);
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();

        try {
            for (int j = inputstream.read(); j != -1; j = inputstream.read()) {
                bytearrayoutputstream.write(j);
            }

            inputstream.close();
        } catch (IOException ioexception) {

        }

        s = bytearrayoutputstream.toString();

        return s;
    }

    public static String getStringPreference(String s, String s1, String s2) {
        return getContext().getSharedPreferences(s2, Context.MODE_PRIVATE).getString(s, s1);
    }

    public static void setContext(Context context) {
        appContext = context;
    }

    protected static void initialize(Context context, String s) {

    }

    /**
     * Only String, Integer, Boolean and Long values are stored. Any other type, or null, leaves
     * the editor empty, yet commit still runs and writes synchronously.
     */
    public static void putPreference(String s, Object obj, String s1) {
        SharedPreferences.Editor editor = getContext().getSharedPreferences(s1, Context.MODE_PRIVATE).edit();
        if (obj instanceof String) {
            editor.putString(s, (String) obj);
        } else if (obj instanceof Integer) {
            editor.putInt(s, ((Integer) obj).intValue());
        } else if (obj instanceof Boolean) {
            editor.putBoolean(s, ((Boolean) obj).booleanValue());
        } else if (obj instanceof Long) {
            editor.putLong(s, ((Long) obj).longValue());
        }
        editor.commit();
    }

    /**
     * Does nothing when the setting already matches the request. Otherwise it writes
     * AIRPLANE_MODE_ON as 1 or 0 and broadcasts ACTION_AIRPLANE_MODE_CHANGED with the same value
     * in its state extra.
     */
    public static void setAirplaneMode(boolean on) {
        boolean current_status = isAirplaneModeOn();
        if ((current_status == true && on == true) || (current_status == false && on ==
                false)) {
            return;
        } else {
            if (current_status == true && on == false) {
                // Turn airplane mode off
                Settings.System.putInt(appContext.getContentResolver(),
                        Settings.System.AIRPLANE_MODE_ON, 0);
                Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
                intent.putExtra("state", 0);
                appContext.sendBroadcast(intent);
            } else if (current_status == false && on == true) {
                // Turn airplane mode on
                Settings.System.putInt(appContext.getContentResolver(),
                        Settings.System.AIRPLANE_MODE_ON, 1);
                Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
                intent.putExtra("state", 1);
                appContext.sendBroadcast(intent);
            }
        }
    }

    /**
     * Any exception, such as a null Context or a stored value of another type, yields false rather
     * than the supplied default flag.
     */
    public static boolean getBooleanPreference(String s, boolean flag, String s1) {
        boolean flag1 = false;
        try {
            flag1 = getContext().getSharedPreferences(s1, Context.MODE_PRIVATE).getBoolean(s, flag);
        } catch (Exception exception) {
            flag1 = false;
        }
        return flag1;
    }

    /**
     * Returns true only when the whole array is written and both streams close; an existing file
     * is truncated first.
     */
    public static boolean writeBytesToFile(String fileName, byte[] data) {
        try {
            File f = new File(fileName);
            // Missing parent directories and the file are created first. Errors here are ignored,
            // and any real problem surfaces when the output stream is opened.
            if (!f.exists()) {
                String s = f.getParent();
                File dir = new File(s);
                dir.mkdirs();
                f.createNewFile();
            }
        } catch (Exception e) {
        }

        FileOutputStream outFile = null;
        try {
            outFile = new FileOutputStream(fileName);
            DataOutputStream out = new DataOutputStream(outFile);
            out.write(data, 0, data.length);
            out.flush();
            out.close();
            outFile.close();
            return true;
        } catch (Exception e) {
        } finally {
            closeQuietly(outFile);
        }
        // Writing failed.
        return false;
    }

    /**
     * Returns null when the asset is missing or unreadable, because the failure on the null stream
     * or while decoding is caught and s stays null.
     */
    protected static String[] readLines(String path, String encoding) {
        InputStream in = openAsset(path);
        String s = null;
        String[] parts = null;
        try {
            byte[] data = new byte[in.available()];
            in.read(data);
            s = new String(data, encoding);
            in.close();
        } catch (IOException e) {
        } catch (Exception e) {
        }
        // Splits on '\n' only; text after the last newline is kept as a final line, and a '\r'
        // before each newline is kept.
        if (s != null) {
            Vector v = new Vector();
            String line = "";
            for (int i = 0; i < s.length(); i++) {
                char ch = s.charAt(i);
                if (ch == '\n') {
                    v.addElement(line);
                    line = "";
                } else {
                    line += ch;
                }
            }
            // A trailing newline adds no empty final line, so "a\n\nb\n" gives a, an empty line,
            // then b.
            if (line.length() > 0) {
                v.addElement(line);
            }
            parts = new String[v.size()];
            v.copyInto(parts);
        }
        return parts;
    }

    /**
     * Each element's toString() is used, so a null element throws NullPointerException.
     */
    protected static String[] toStringArray(Object[] objects) {
        String[] lines = new String[objects.length];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = objects[i].toString();
        }
        return lines;
    }

    /**
     * The buffer is sized from File.length(), filled by a single read and decoded with the
     * platform default charset. A missing or unreadable file returns null.
     */
    public static String readFileText(String fileName) {
        String fileContents = null;
        FileInputStream inputFile = null;
        try {
            File f = new File(fileName);
            byte[] buffer = new byte[(int) f.length()];
            inputFile = new FileInputStream(f);
            inputFile.read(buffer);
            inputFile.close();
            fileContents = new String(buffer);
        } catch (Exception e) {
        } finally {
            closeQuietly(inputFile);
        }
        return fileContents;
    }

    public static void clearContext() {
        appContext = null;
    }

    /**
     * Uses the same create-then-write steps as writeBytesToFile, but OutputStreamWriter encodes
     * the text with the platform default charset. Returns false on any failure.
     */
    public static boolean writeTextFile(String fileName, String fileContents) {
        try {
            File f = new File(fileName);
            if (!f.exists()) {
                String s = f.getParent();
                File dir = new File(s);
                dir.mkdirs();
                f.createNewFile();
            }
        } catch (Exception e) {
        }

        FileOutputStream outFile = null;
        try {
            outFile = new FileOutputStream(fileName);
            OutputStreamWriter out = new OutputStreamWriter(outFile);
            out.append(fileContents);
            out.flush();
            out.close();
            outFile.close();
            return true;
        } catch (Exception e) {
        } finally {
            closeQuietly(outFile);
        }
        // Writing failed.
        return false;
    }

    /**
     * Byte counterpart of readRawResourceString: a read error still returns the bytes collected
     * before it.
     */
    public static byte[] readRawResourceBytes(int resourceId) {
        byte[] result = null;
        InputStream inputStream = appContext.getResources().openRawResource(resourceId);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        try {
            for (int i = inputStream.read(); i != -1; i = inputStream.read()) {
                outputStream.write(i);
            }

            inputStream.close();
        } catch (IOException e) {

        }

        result = outputStream.toByteArray();

        return result;
    }

    /**
     * Returns the trimmed text after the first '=' on the first line that starts with key. For
     * example, key port and line "port = 80" give "80". Matching is a prefix test, so "portal=1"
     * also matches port. A matching line without '=' returns the whole trimmed line, because
     * indexOf gives -1. No match or a read error returns null.
     */
    public static String readConfigValue(String filePath, String key) {
        String val = null;
        FileReader fReader = null;
        try {
            fReader = new FileReader(filePath);
            BufferedReader bReader = new BufferedReader(fReader);
            String line = "";
            while ((line = bReader.readLine()) != null) {
                if (line.startsWith(key)) {
                    line = line.substring(line.indexOf("=") + 1);
                    val = line.trim();
                    break;
                }
            }

            bReader.close();
            fReader.close();
        } catch (Exception e) {
        } finally {
            closeQuietly(fReader);
        }
        return val;
    }

    public static boolean isAirplaneModeOn() {
        // An unset value defaults to 0, which reports airplane mode as off.
        return Settings.System.getInt(appContext.getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Reads the whole file by its reported length in one read; any failure, including a missing
     * file, returns null.
     */
    public static byte[] readFileBytes(String fileName) {
        byte[] result = null;
        FileInputStream inputFile = null;
        try {
            File f = new File(fileName);
            byte[] buffer = new byte[(int) f.length()];
            inputFile = new FileInputStream(f);
            inputFile.read(buffer);
            inputFile.close();
            result = buffer;
        } catch (Exception e) {
        } finally {
            closeQuietly(inputFile);
        }
        return result;
    }
    
    // returns the string "null" when the key can't be read
    public static String getSerialKey() {
		InputStream inputStream = null;
		try {
	        Context c = getContext();
	        inputStream = c.getResources().openRawResource(R.raw.serialkey);

	        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("UTF-8")));

	        // Only the first line, decoded as UTF-8, is used, and an empty resource also yields
	        // the string "null".
	        String key = reader.readLine();
	        if(key == null) key = "null";
	        return key;
	    } catch (Exception e) {
	    } finally {
	        closeQuietly(inputStream);
	    }
		return "null";
	}
	
    public static String getPreferenceOrEmpty(String s, String s1) {
        // A missing key gives the empty string, since no caller default is accepted.
        return getContext().getSharedPreferences(s1, Context.MODE_PRIVATE).getString(s, "");
    }

    public static String getDeviceName() {
        return Build.DEVICE;
    }

    public static String getModelName() {
        return Build.MODEL;
    }

    public static String getProductName() {
        return Build.PRODUCT;
    }

    public static String getManufacturerName() {
        return Build.MANUFACTURER;
    }

    public static String getPackageName() {
        // Fixed name rather than the Context's own package, so getVersionName always looks up this
        // package.
        return "com.solsatra.android.ANMP.GloftDT2A";
    }

    public static String getVersionName() {
        String b = "1.1.2";

        try {
            // Keeps the built-in "1.1.2" when the Context is null or the package lookup throws.
            b = appContext.getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).versionName;
        } catch (Exception e) {
        }

        return b;
    }

    /** Closes a stream or reader left open by a failed read or write; null is skipped. */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }
}
