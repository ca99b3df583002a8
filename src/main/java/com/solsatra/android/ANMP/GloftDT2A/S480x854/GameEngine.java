/*
 * Runs a MIDP canvas game loop and gives the subclass's game its shared services: frame pacing,
 * key input, drawing helpers, resource packs, strings and record-store saving. A thread started by
 * startEngine calls repaint in a loop, and paint snapshots key state, measures frame time and
 * calls the subclass's paintFrame, drawing through an off-screen back buffer when one is in use.
 * Packs are read through one shared stream: setFrameBank reads the part table, seekEntry moves to
 * an entry while bytesRead tracks the position, and readEntryBytes returns raw or LZMA-decoded
 * bytes. String tables come from entry 0 of a pack and tagged objects from entry 3, while loadBlob
 * and readBlob store byte arrays as chunked record stores. Nearly all state is static, so every
 * instance shares it.
 */
package com.solsatra.android.ANMP.GloftDT2A.S480x854;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.androidwrapper.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.androidwrapper.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import com.solsatra.android.wrapper.AssetLoader;

public abstract class GameEngine extends Canvas implements Runnable {
    /**
     * Source of pack streams for openStreamNamed: 1 opens a named asset, 3 wraps dataBytes from
     * dataOffset, and any other value gives no stream.
     */
    private static int dataMode;
    private static byte[] dataBytes;
    private static int dataOffset;
    /**
     * Count of bytes taken from packStream since it was opened; seekEntry compares it with entry
     * offsets to choose between skipping forward and reopening, so each read of packStream has to
     * add to it.
     */
    private static int bytesRead;
    private static short entryCount;
    /**
     * Start offsets of the entries in the current part, plus one closing value, so entry i spans
     * entryOffsets[i] up to entryOffsets[i + 1].
     */
    private static int[] entryOffsets;
    private static short partCount;
    /**
     * First global entry index of each part; part 0 is the pack file itself and part n is the file
     * named after the pack plus a dot and n.
     */
    private static short[] partStarts;
    private static int currentPart;
    private static boolean entryCompressed;
    /**
     * Scratch buffer that skipBytes reads into when it skips by reading; allocated on first use.
     */
    private static byte[] skipBuffer;
    /**
     * Texts loaded once by openRecordFor and read by readStringAt.
     */
    private static byte[][] textTable;
    /**
     * LZMA range-decoder state, set up by readEntryBytes and used by decodeBit; it only holds
     * meaning during one decode.
     */
    private static byte[] lzmaInput;
    private static int lzmaInputLength;
    private static long rangeSize;
    private static long rangeCode;
    private static byte[] lzmaOutput;
    private static int lzmaInputPos;
    /**
     * Adaptive 11-bit probabilities, each starting at 1024, half of 2048.
     */
    private static short[] lzmaProbs;
    /**
     * Earliest currentTime at which vibrateFor may vibrate again.
     */
    private static long nextVibrateTime;
    private static int stringCount;
    /**
     * Raw string bytes and their offsets in plain (non-bank) mode; strings holds them decoded when
     * caching is on.
     */
    private static byte[] stringData;
    private static int[] stringOffsets;
    private static String[] strings;
    private static long lastFrameTime;
    /**
     * Per-frame copy of keyCounters taken in paint: a positive value counts frames a key has been
     * held, a negative one marks a release seen this frame, zero means idle.
     */
    private static byte[] keyStates;
    /**
     * Key counters written by the key event handlers between frames, indexed by game key.
     */
    private static byte[] keyCounters;
    /**
     * Bit masks indexed by game key for use when USE_KEY_COUNTERS is off: keysPressed and keysHeld
     * are the per-frame snapshots, and the pending and current masks are filled by key events
     * between frames.
     */
    private static int keysPressed;
    private static int keysHeld;
    private static int currentKeysHeld;
    private static int pendingKeysPressed;
    private static int pendingKeysReleased;
    /**
     * While positive, paint clears all key state each frame; it counts down by frame time.
     */
    private static int keyLockTime;
    /**
     * Key code to game key tables; keyMap is consulted first and extraKeyMap only for codes keyMap
     * lacks.
     */
    private static Hashtable keyMap;
    private static Hashtable extraKeyMap;
    private static Random random;
    private static String packName;
    private static InputStream packStream;
    static boolean paused;
    /**
     * Maps a load slot to the bank index it holds, or -1 when empty; loadEntryByName only fills
     * slot 0.
     */
    private static int[] bankIds;
    private static byte[][] bankData;
    private static int[] bankCounts;
    private static int[][] bankOffsets;
    private static String[][] bankStrings;
    private static RecordStore recordStore;
    private static int bgColor;
    /**
     * One tile of the background color, TILE_SIZE squared pixels, drawn by drawTiledBackground.
     */
    private static int[] bgTile;
    private static int bufferWidth;
    private static int bufferHeight;
    private static int bufferTime;
    private static int pointerState;
    /**
     * Milliseconds between the last two frames, clamped to 0..1000 in paint; totalTime sums them
     * and frameCount counts frames.
     */
    static int frameDelta;
    static int totalTime;
    static int frameCount;
    static GameEngine instance;
    static int entryFlags;
    static boolean rgbProcessAlpha;
    static int rgbWidth;
    static int rgbHeight;
    /**
     * Negative means stopped: startEngine starts the loop only while it is negative, and run exits
     * and destroys the midlet once it goes negative.
     */
    private static int engineState;
    private static long currentTime;
    private static Display display;
    /**
     * True while a frame is being painted, and from construction until run starts, so paint never
     * runs twice at once.
     */
    private static boolean painting;
    private static MIDlet midlet;
    /**
     * Target of the static drawing helpers that take no Graphics argument; paint points it at the
     * screen or the back buffer for each frame.
     */
    public static Graphics currentGraphics = null;
    private static Graphics mainGraphics = null;
    private static Graphics paintGraphics = null;
    private static int screenWidth = Config.SCREEN_WIDTH;
    private static int screenHeight = Config.SCREEN_HEIGHT;
    /**
     * Minimum milliseconds per frame when pacing by time; at 25 FPS it would be 40.
     */
    private static int frameInterval = 1000 / Config.FPS;
    private static int sleepTime = -1;
    private static Image spareImage = null;
    private static Graphics spareGraphics = null;
    private static boolean drawFlag = true;
    private static int invalidValue = -9999;
    private static int keyCount = 24;
    private static int fixedOne = 1 << Config.FIXED_SHIFT;
    static final int fixedHalf = GameEngine.fixedOne >> 1;
    private static int precisionOne = 1 << Config.PRECISION_SHIFT;
    // pi in fixed point
    private static int fixedPi = 1686629713 >> 29 - Config.FIXED_SHIFT;
    /**
     * Bytes counted by readUnsigned and readFully while reading objects and string banks;
     * loadObject adds it to bytesRead when reading the pack stream directly.
     */
    private static int objectBytesRead = 0;
    /**
     * Character encoding used by getStringAt to decode string bytes.
     */
    private static String encoding = "UTF-8";
    private static boolean useBackBuffer = false;
    static final boolean debugMode;
    private static boolean backBufferReady;
    private static int layerFlags;
    private static int[][] layerData;
    private static Image backBufferImage;
    private static Graphics backBufferGraphics;
    private static Image secondaryImage;
    /**
     * Nonzero values make hasPendingFlush true, which routes drawing to the back buffer when it is
     * in use.
     */
    private static int pendingDraws;
    private static int pendingFlush;
    /**
     * Time the last frame wait ended, used by run to pace frames.
     */
    private long wTime;

    static {
        debugMode = false;
        backBufferReady = false;
        layerFlags = 0;
        layerData = null;
        backBufferImage = null;
        backBufferGraphics = null;
        secondaryImage = null;
        pendingDraws = 0;
        pendingFlush = 0;
    }

    /**
     * Stores this as the shared instance and leaves engineState at -1 so startEngine can start the
     * loop; painting starts true so paint ignores calls until run clears it.
     */
    public GameEngine(Object midletObject, Object displayObject) {
        instance = this;
        GameEngine.engineState = -1;
        painting = true;
        midlet = (MIDlet) midletObject;
        display = (Display) displayObject;
        attachDisplay();
        extraKeyMap = new Hashtable();
        // keypad digits, '#' and '*' to game keys
        (keyMap = new Hashtable()).put(new Integer(48), new Integer(6));
        keyMap.put(new Integer(49), new Integer(7));
        keyMap.put(new Integer(50), new Integer(1));
        keyMap.put(new Integer(51), new Integer(9));
        keyMap.put(new Integer(52), new Integer(3));
        keyMap.put(new Integer(53), new Integer(5));
        keyMap.put(new Integer(54), new Integer(4));
        keyMap.put(new Integer(55), new Integer(13));
        keyMap.put(new Integer(56), new Integer(2));
        keyMap.put(new Integer(57), new Integer(15));
        keyMap.put(new Integer(35), new Integer(17));
        keyMap.put(new Integer(42), new Integer(16));
        // The two soft keys map to game keys 18 and 19, swapped when SWAP_SOFT_KEYS is set; paint
        // treats game keys from 18 up as one-frame presses.
        if (Config.SWAP_SOFT_KEYS) {
            keyMap.put(new Integer(Config.LEFT_SOFT_KEY), new Integer(18));
            keyMap.put(new Integer(Config.RIGHT_SOFT_KEY), new Integer(19));
        } else {
            keyMap.put(new Integer(Config.LEFT_SOFT_KEY), new Integer(19));
            keyMap.put(new Integer(Config.RIGHT_SOFT_KEY), new Integer(18));
        }
        // These codes are used only when keyMap has no entry, so a keyMap binding wins for the
        // same code.
        extraKeyMap.put(new Integer(Config.KEY_CODE_FIRE), new Integer(5));
        extraKeyMap.put(new Integer(Config.KEY_CODE_UP), new Integer(1));
        extraKeyMap.put(new Integer(Config.KEY_CODE_DOWN), new Integer(2));
        extraKeyMap.put(new Integer(Config.KEY_CODE_LEFT), new Integer(3));
        extraKeyMap.put(new Integer(Config.KEY_CODE_RIGHT), new Integer(4));
        // Seeding both time bases here keeps the first frame's delta and wait small.
        lastFrameTime = System.currentTimeMillis();
        wTime = lastFrameTime;
    }

    /**
     * Switches to full screen and makes this canvas the current displayable if it is not already.
     */
    private void attachDisplay() {
        setFullScreenMode(true);
        if (display != null && display.getCurrent() != this) {
            display.setCurrent(this);
        }
    }

    /**
     * Clears all key state in the active input mode; used during a key lock and on resume so
     * earlier presses are dropped.
     */
    private static void resetKeys() {
        if (Config.USE_KEY_COUNTERS) {
            if (keyStates != null && keyCounters != null) {
                for (int i = 0; i < keyCount; i++) {
                    keyStates[i] = 0;
                    keyCounters[i] = 0;
                }
            }
        } else {
            keysPressed = 0;
            keysHeld = 0;
            currentKeysHeld = 0;
            pendingKeysPressed = 0;
            pendingKeysReleased = 0;
        }
    }

    // reads the entry offsets of the current part
    private static void loadFrameTable() {
        int count;
        // The last part runs to entryCount and every other part ends where the next one starts:
        // with entryCount 25 and partStarts {0, 10}, part 0 has 10 entries and part 1 has 15.
        if (currentPart == partCount - 1) {
            count = entryCount - partStarts[currentPart];
        } else {
            count = partStarts[currentPart + 1] - partStarts[currentPart];
        }
        entryOffsets = new int[count + 1];
        for (int i = 0; i < count + 1; i++) {
            // Offsets are little-endian 32-bit values, and each byte read advances bytesRead.
            entryOffsets[i] = asuInputStreamRead() & 0xff | (asuInputStreamRead() & 0xff) << 8
                    | ((asuInputStreamRead() & 0xff) << 16 | (asuInputStreamRead() & 0xff) << 24);
        }
    }

    /**
     * Zeroing bytesRead matters: a reopened stream starts at offset 0, and seekEntry relies on the
     * counter to know its position.
     */
    private static final void closeStream() {
        if (packStream != null) {
            try {
                packStream.close();
            } catch (Exception e) {}
            packStream = null;
        }
        bytesRead = 0;
    }

    /**
     * A read error yields 0 and end of stream yields -1; bytesRead advances either way, so it
     * counts requested bytes.
     */
    private static int asuInputStreamRead() {
        int value = 0;
        try {
            value = packStream.read();
        } catch (Exception e) {}
        bytesRead++;
        return value;
    }

    /**
     * Little-endian: bytes 0x34 then 0x12 give 0x1234.
     */
    private static int readUnsignedShort() {
        return asuInputStreamRead() & 0xff | (asuInputStreamRead() & 0xff) << 8;
    }

    /**
     * Turns loaded raw string data into String objects. In plain mode every string is decoded into
     * a local array before it is published, because getStringAt reads the cache as soon as strings
     * is non-null; the raw bytes are then dropped.
     */
    private static void loadStringsAll() {
        int i = 0;
        if (Config.USE_STRING_BANKS) {
            for (int bank = 0; bank < Config.STRING_BANK_COUNT; bank++) {
                buildStrings(bank);
            }
        } else {
            String[] texts = new String[stringCount];
            for (; i < stringCount; i++) {
                texts[i] = getStringAt(i);
            }
            strings = texts;
            stringOffsets = null;
            stringData = null;
            callGc();
        }
    }

    /**
     * Drops all string data in the active mode; in plain mode the count is zeroed too, so
     * countEntries then returns 0.
     */
    private static void releaseStrings() {
        if (Config.USE_STRING_BANKS) {
            for (int i = 0; i < Config.STRING_BANK_COUNT; i++) {
                releaseBank(i);
            }
        } else {
            if (strings != null) {
                for (int i = 0; i < stringCount; i++) {
                    strings[i] = null;
                }
                strings = null;
            }
            stringOffsets = null;
            stringData = null;
            stringCount = 0;
        }
    }

    /**
     * Close errors are ignored and the field is cleared either way.
     */
    private static void closeRecord() {
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (RecordStoreException e) {}
            recordStore = null;
        }
    }

    /**
     * Loops until length bytes arrived or a read throws, and counts length in objectBytesRead
     * rather than bytesRead, so callers reading packStream this way update bytesRead themselves,
     * as readEntryBytes does, or close the stream afterwards, as loadEntryByName does.
     */
    private static int readFully(InputStream stream, byte[] buffer, int offset, int length) {
        int position = 0;
        int remaining = length;
        while (remaining > 0) {
            try {
                int read = stream.read(buffer, position, remaining);
                remaining -= read;
                position += read;
                continue;
            } catch (Exception e) {}
            break;
        }
        objectBytesRead += length;
        return length;
    }

    /**
     * Same loop on packStream, adding the requested length to bytesRead and returning it.
     */
    private static int readFullyCurrent(byte[] buffer, int offset, int length) {
        int position = 0;
        int remaining = length;
        while (remaining > 0) {
            try {
                int read = packStream.read(buffer, position, remaining);
                remaining -= read;
                position += read;
                continue;
            } catch (Exception e) {}
            break;
        }
        bytesRead += length;
        return length;
    }

    /**
     * The owner class plays no part; AssetLoader resolves the name.
     */
    public static final InputStream openResourceStream(Class owner, String name) {
        return AssetLoader.getResourceAsStream(name);
    }

    public static InputStream openStream(String name) {
        return openResourceStream("".getClass(), name);
    }

    // header: low 3 bits type, bit 3 wide length, high bits element size
    private static Object readObject(InputStream stream) {
        // Reads one tagged value, recursing for nested arrays. Header 0x19 has type 1, the
        // wide-length bit set and element size 1, so it yields a short[] whose length and values
        // are all 16-bit. Any exception makes the whole result null.
        Object result;
        try {
            int header = readUnsigned(stream);
            int valueSize = header >> 4;
            int type = header & 7;
            int length;
            if ((header & 8) != 0) {
                length = readShortStream(stream);
            } else {
                length = readUnsigned(stream);
            }
            switch (type) {
                case 0:
                    {
                        // Each byte is stored as read; the cast keeps values above 127 as negative
                        // bytes.
                        byte[] bytes = new byte[length];
                        result = bytes;
                        for (int i = 0; i < length; i++) {
                            bytes[i] = (byte) readUnsigned(stream);
                        }
                        break;
                    }
                case 1:
                    {
                        short[] shorts = new short[length];
                        result = shorts;
                        // Element size 0 packs each short into one signed byte, so 0xFF becomes
                        // -1; otherwise values are 16-bit little-endian.
                        if (valueSize == 0) {
                            for (int i = 0; i < length; i++) {
                                shorts[i] = (byte) readUnsigned(stream);
                            }
                            break;
                        }
                        for (int i = 0; i < length; i++) {
                            shorts[i] = (short) readShortStream(stream);
                        }
                        break;
                    }
                case 2:
                    {
                        int[] ints = new int[length];
                        result = ints;
                        // Element size 0 reads signed bytes, 1 signed 16-bit values, and any other
                        // size 32-bit little-endian ints.
                        if (valueSize == 0) {
                            for (int i = 0; i < length; i++) {
                                ints[i] = (byte) readUnsigned(stream);
                            }
                            break;
                        }
                        if (valueSize == 1) {
                            for (int i = 0; i < length; i++) {
                                ints[i] = (short) readShortStream(stream);
                            }
                            break;
                        }
                        for (int i = 0; i < length; i++) {
                            ints[i] = readIntStream(stream);
                        }
                        break;
                    }
                default:
                    {
                        // Types 3 to 7 are arrays of arrays: type & 3 picks byte, short or int (2
                        // and 3 both give int), element size 2 gives two dimensions and any other
                        // size three, and each element is read by a recursive call.
                        Object[] array;
                        switch (type & 3) {
                            case 0:
                                if (valueSize == 2) {
                                    array = new byte[length][];
                                    result = array;
                                    break;
                                }
                                array = new byte[length][][];
                                result = array;
                                break;
                            case 1:
                                if (valueSize == 2) {
                                    array = new short[length][];
                                    result = array;
                                    break;
                                }
                                array = new short[length][][];
                                result = array;
                                break;
                            default:
                                if (valueSize == 2) {
                                    array = new int[length][];
                                    result = array;
                                    break;
                                }
                                array = new int[length][][];
                                result = array;
                                break;
                        }
                        for (int i = 0; i < length; i++) {
                            array[i] = readObject(stream);
                        }
                        break;
                    }
            }
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    static final Image createBitmapFromInts(int[] rgb, int width, int height, boolean alpha) {
        return Image.createRGBImage(rgb, width, height, alpha);
    }

    /**
     * Little-endian 16-bit read: bytes 0x34, 0x12 at offset give 0x1234.
     */
    static short getShort(byte[] data, int offset) {
        int low = data[offset] & 0xff;
        return (short) ((data[offset + 1] & 0xff) << 8 | low);
    }

    public static void drawPixelRow(int x, int y, int width, int height, int fromColor, int toColor, int direction) {
        drawGradientLines(currentGraphics, x, y, width, height, fromColor, toColor, direction);
    }

    /**
     * Loads the string table stored as entry 0 of the named pack, replacing what was loaded
     * before. The stream is closed afterwards, which also resets bytesRead, so the next seekEntry
     * reopens the pack.
     */
    static void loadEntryByName(String name, int unused) {
        if (Config.USE_STRING_BANKS) {
            releaseBank(0);
        } else {
            releaseStrings();
        }
        setFrameBank(name);
        seekEntry(0);
        if (Config.USE_STRING_BANKS) {
            // Bank arrays are allocated once with every slot empty (-1).
            if (bankIds == null) {
                bankIds = new int[Config.STRING_BANK_COUNT];
                for (int i = 0; i < Config.STRING_BANK_COUNT; i++) {
                    bankIds[i] = -1;
                }
                bankData = new byte[Config.STRING_BANK_COUNT][];
                bankOffsets = new int[Config.STRING_BANK_COUNT][];
                bankCounts = new int[Config.STRING_BANK_COUNT];
                if (Config.CACHE_STRINGS) {
                    bankStrings = new String[Config.STRING_BANK_COUNT][];
                }
            }
            // A compressed entry is fully decoded first and parsed from memory; an uncompressed
            // one is parsed straight from the pack stream that seekEntry positioned.
            if (Config.USE_LZMA && entryCompressed) {
                byte[] data = readEntryBytes(0);
                ByteArrayInputStream stream = new ByteArrayInputStream(data);
                bankIds[0] = readStringBank(stream);
            } else {
                bankIds[0] = readStringBank(packStream);
            }
            closeCurrent();
            if (Config.CACHE_STRINGS) {
                buildStrings(bankIds[0]);
            }
        } else {
            if (Config.USE_LZMA && entryCompressed) {
                byte[] data = readEntryBytes(0);
                readStringBank(new ByteArrayInputStream(data));
            } else {
                readStringBank(packStream);
            }
            closeCurrent();
            if (Config.CACHE_STRINGS) {
                loadStringsAll();
            }
        }
    }

    // stores the data in records of at most RECORD_CHUNK_SIZE bytes when chunking is on
    static void loadBlob(String name, byte[] data) {
        // With a chunk size of 1000, a 2500-byte array named save goes to stores save0 (1000
        // bytes), save1 (1000) and save2 (500).
        if (Config.RECORD_CHUNK_SIZE > 0) {
            int remaining = data.length;
            int offset = 0;
            int chunk = 0;
            while (remaining > 0) {
                // Each chunk's length is the smaller of the chunk size and the bytes left.
                writeRecord(new StringBuffer().append(name).append(chunk).toString(), data, offset,
                        Config.RECORD_CHUNK_SIZE < remaining ? Config.RECORD_CHUNK_SIZE : remaining);
                offset += Config.RECORD_CHUNK_SIZE;
                remaining -= Config.RECORD_CHUNK_SIZE;
                chunk++;
            }
        } else {
            writeRecord(name, data, 0, data.length);
        }
    }

    /**
     * Each store holds one record with id 1: an existing record is overwritten, otherwise one is
     * added. Record store errors are swallowed and the store is closed in every case.
     */
    private static void writeRecord(String name, byte[] data, int offset, int length) {
        try {
            openRecord(name);
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, data, offset, length);
            } else {
                recordStore.addRecord(data, offset, length);
            }
        } catch (RecordStoreException e) {}
        closeRecord();
    }

    /**
     * Components are combined without masking, so each must already be 0 to 255.
     */
    private static void setColorRgb(Graphics g, int red, int green, int blue) {
        g.setColor(red << 16 | green << 8 | blue);
    }

    static final void setClipG(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    static final void drawShapeG(Graphics g, int value1, int value2, int value3, int value4, int value5, int value6) {
        g.b(value1, value2, value3, value4, value5, value6);
    }

    // draws a gradient as one line per step; direction 4/8 horizontal, 16/32 vertical
    public static void drawGradientLines(Graphics g, int x, int y, int width, int height, int fromColor, int toColor,
            int direction) {
        // Colors are stepped in 16.16 fixed point so fractional steps accumulate: going from red 0
        // to 255 across 101 columns gives a span of 100 and a step of 255 * 65536 / 100 = 167116
        // per column.
        int startRed = fromColor >> 16 & 0xff;
        int startGreen = fromColor >> 8 & 0xff;
        int startBlue = fromColor & 0xff;
        int deltaRed = (toColor >> 16 & 0xff) - startRed;
        int deltaGreen = (toColor >> 8 & 0xff) - startGreen;
        int deltaBlue = (toColor & 0xff) - startBlue;
        int right = width + x - 1;
        int bottom = height + y - 1;
        int red = startRed << 16;
        int green = startGreen << 16;
        int blue = startBlue << 16;
        if (direction == 4) {
            // Direction 4 draws the first color at the right edge and walks left; the span is a
            // divisor, so the width has to be at least 2.
            int span = right - x;
            int stepRed = (deltaRed << 16) / span;
            int stepGreen = (deltaGreen << 16) / span;
            int stepBlue = (deltaBlue << 16) / span;
            for (; right >= x; right--) {
                setColorRgb(g, red >> 16, green >> 16, blue >> 16);
                drawLineG(g, right, y, right, bottom);
                red += stepRed;
                green += stepGreen;
                blue += stepBlue;
            }
        } else if (direction == 8) {
            // Direction 8 walks left to right, so the first color is at the left edge.
            int span = right - x;
            int stepRed = (deltaRed << 16) / span;
            int stepGreen = (deltaGreen << 16) / span;
            int stepBlue = (deltaBlue << 16) / span;
            for (; x <= right; x++) {
                setColorRgb(g, red >> 16, green >> 16, blue >> 16);
                drawLineG(g, x, y, x, bottom);
                red += stepRed;
                green += stepGreen;
                blue += stepBlue;
            }
        } else if (direction == 16) {
            // Direction 16 starts at the bottom row and walks up; any direction other than 4, 8,
            // 16 or 32 draws nothing.
            int span = bottom - y;
            int stepRed = (deltaRed << 16) / span;
            int stepGreen = (deltaGreen << 16) / span;
            int stepBlue = (deltaBlue << 16) / span;
            for (; bottom >= y; bottom--) {
                setColorRgb(g, red >> 16, green >> 16, blue >> 16);
                drawLineG(g, x, bottom, right, bottom);
                red += stepRed;
                green += stepGreen;
                blue += stepBlue;
            }
        } else if (direction == 32) {
            // Direction 32 starts the first color at the top row.
            int span = bottom - y;
            int stepRed = (deltaRed << 16) / span;
            int stepGreen = (deltaGreen << 16) / span;
            int stepBlue = (deltaBlue << 16) / span;
            for (; y <= bottom; y++) {
                setColorRgb(g, red >> 16, green >> 16, blue >> 16);
                drawLineG(g, x, y, right, y);
                red += stepRed;
                green += stepGreen;
                blue += stepBlue;
            }
        }
    }

    // clips against the screen size when drawing on the main graphics
    public static final void drawRgbClipped(Graphics g, int clipWidth, int clipHeight, int[] rgb, int scanLength,
            int srcX, int srcY, int x, int y, int width, int height, boolean alpha) {
        // When RESET_TRANSLATE is set the translation is removed for the call and added to x and
        // y, so drawing uses absolute screen coordinates, and it is restored on every exit path.
        int translateY;
        int translateX;
        if (Config.RESET_TRANSLATE) {
            translateX = g.getTranslateX();
            translateY = g.getTranslateY();
            g.translate(-translateX, -translateY);
            x += translateX;
            y += translateY;
        } else {
            translateY = 0;
            translateX = 0;
        }
        // Index in rgb of the source rectangle's top-left pixel.
        int offset = srcX + srcY * scanLength;
        int drawY;
        int drawX;
        // Only the main graphics is clipped here, against clipWidth and clipHeight; other targets
        // receive the rectangle unchanged.
        if (g == mainGraphics) {
            // A rectangle fully outside the area returns at once, after the translation is
            // restored.
            if (x >= clipWidth || x + width <= 0 || y >= clipHeight || y + height <= 0) {
                if (Config.RESET_TRANSLATE) {
                    g.translate(translateX, translateY);
                }
                return;
            }
            // A left overhang moves the source start right and shrinks the width: x = -10 with
            // width 50 gives drawX 0, offset + 10 and width 40.
            if (x <= 0) {
                drawX = 0;
                offset -= x;
                width += x;
            } else {
                drawX = x;
            }
            if (drawX + width >= clipWidth) {
                width = clipWidth - drawX;
            }
            // The bottom is trimmed before the top: with y = -5, height 20 and clipHeight 100 the
            // height stays 20 here, then drops to 15 below while the offset advances by 5 rows.
            if (y + height >= clipHeight) {
                height = clipHeight - y;
            }
            if (y <= 0) {
                height += y;
                drawY = 0;
                offset -= y * scanLength;
            } else {
                drawY = y;
            }
        } else {
            drawY = y;
            drawX = x;
        }
        g.drawRGB(rgb, offset, scanLength, drawX, drawY, width, height, alpha);
        if (Config.RESET_TRANSLATE) {
            g.translate(translateX, translateY);
        }
    }

    /**
     * Exceptions from drawImage are swallowed so a failed blit does not abort the frame.
     */
    private static void drawImageSafe(Graphics g, Image image, int x, int y, int anchor, boolean unused) {
        try {
            g.drawImage(image, x, y, anchor);
        } catch (Exception e) {}
    }

    /**
     * Untransformed drawRGB through drawRgbFull, so the RESET_TRANSLATE handling applies.
     */
    static final void drawRgb(Graphics g, int[] rgb, int offset, int scanLength, int x, int y, int width, int height,
            boolean alpha) {
        drawRgbWithTransform(g, rgb, offset, scanLength, x, y, width, height, alpha, true, 0);
    }

    static final void drawRgbWithTransform(Graphics g, int[] rgb, int offset, int scanLength, int x, int y, int width,
            int height, boolean alpha, boolean flag, int transform) {
        drawRgbFull(g, rgb, offset, scanLength, x, y, width, height, alpha, flag, transform, -1, true);
    }

    /**
     * Draws an ARGB array, first passing it through ImageUtils.transform when transform is
     * non-zero; in the width-height swap case the height also becomes the scan length.
     */
    static final void drawRgbFull(Graphics g, int[] rgb, int offset, int scanLength, int x, int y, int width,
            int height, boolean alpha, boolean flag, int transform, int unusedValue, boolean unusedFlag) {
        int drawWidth;
        int drawHeight;
        int drawScan;
        int[] pixels;
        if (transform != 0) {
            // bit 4 swaps width and height
            if ((transform & 4) != 0) {
                drawScan = height;
                drawHeight = width;
                drawWidth = height;
                pixels = ImageUtils.transform(rgb, height, scanLength, transform);
            } else {
                drawScan = scanLength;
                drawWidth = width;
                drawHeight = height;
                pixels = ImageUtils.transform(rgb, width, height, transform);
            }
        } else {
            drawHeight = height;
            drawWidth = width;
            drawScan = scanLength;
            pixels = rgb;
        }
        // With RESET_TRANSLATE the pixels are drawn at absolute coordinates by removing the
        // translation and adding it to x and y, then it is restored.
        if (Config.RESET_TRANSLATE) {
            int translateX = g.getTranslateX();
            int translateY = g.getTranslateY();
            g.translate(-translateX, -translateY);
            g.drawRGB(pixels, offset, drawScan, x + translateX, y + translateY, drawWidth, drawHeight, alpha);
            g.translate(translateX, translateY);
        } else {
            g.drawRGB(pixels, offset, drawScan, x, y, drawWidth, drawHeight, alpha);
        }
    }

    public static final void getImageRgb(Image image, int[] rgb, int offset, int scanLength, int x, int y, int width,
            int height) {
        image.getRGB(rgb, offset, scanLength, x, y, width, height);
    }

    /**
     * Binds keyCode to gameKey in keyMap, replacing any earlier binding; because getGameKey checks
     * keyMap first, this also overrides an extraKeyMap entry for the same code.
     */
    public static void remapKey(boolean unused, int keyCode, int gameKey) {
        Integer key = new Integer(keyCode);
        Hashtable map = GameEngine.keyMap;
        if ((Integer) map.get(key) != null) {
            map.remove(key);
        }
        map.put(key, new Integer(gameKey));
    }

    /**
     * Copies the width by height area from the image's top-left corner into the shared ImageUtils
     * pixel buffer, which must hold width * height ints, then passes it on; x and y play no part
     * in the copy.
     */
    static final int[] readBitmaps(Graphics g, Image image, int x, int y, int width, int height, int transform,
            boolean alpha, boolean flag) {
        int[] rgb = ImageUtils.getPixelBuffer((int[]) null);
        getImageRgb(image, rgb, 0, width, 0, 0, width, height);
        return drawGradientInternal(g, rgb, x, y, width, height, transform, alpha, flag);
    }

    /**
     * Publishes alpha, width and height in static fields, transforms the pixels only when
     * layerFlags has a bit of 0x5600 set, runs ImageUtils.applyEffects on the result and returns
     * null.
     */
    static final int[] drawGradientInternal(Graphics g, int[] rgb, int x, int y, int width, int height,
            int transform, boolean alpha, boolean flag) {
        GameEngine.rgbProcessAlpha = alpha;
        GameEngine.rgbWidth = width;
        GameEngine.rgbHeight = height;
        int[] pixels;
        if ((layerFlags & 0x5600) != 0) {
            // A swapping transform swaps the published width and height as well as the local ones.
            if ((transform & 4) != 0) {
                GameEngine.rgbWidth = height;
                GameEngine.rgbHeight = width;
                width = GameEngine.rgbWidth;
                height = GameEngine.rgbHeight;
            }
            pixels = ImageUtils.transform(rgb, width, height, transform);
        } else {
            pixels = rgb;
        }
        ImageUtils.applyEffects(pixels, width, height);
        return null;
    }

    private static boolean hasPendingFlush() {
        return pendingFlush != 0 || pendingDraws != 0;
    }

    // rounded fixed-point division
    static final int fixedDivide(int dividend, int divisor) {
        // The quotient is computed at twice the scale, then 1 is added and the result halved,
        // which rounds to nearest. With a shift of 8, 1 / 3 gives 512 / 3 = 170, plus 1 is 171,
        // halved is 85, about 0.332. The long keeps the shifted dividend from overflowing.
        return (int) (((long) dividend << Config.FIXED_SHIFT << 1) / divisor + 1L) >> 1;
    }

    /**
     * Only bytes actually read are counted in objectBytesRead; -1 at end of stream is passed
     * through uncounted.
     */
    private static int readUnsigned(InputStream stream) throws IOException {
        int read = stream.read();
        if (read >= 0) {
            objectBytesRead++;
        }
        return read;
    }

    // draws a gradient through a pixel buffer, several lines per drawRGB call
    public static void drawGradientRect(int x, int y, int width, int height, int endColor, int startColor,
            int direction) {
        // The buffer holds a band of lines lines, each lineLength pixels long and all carrying the
        // same gradient; the band is then drawn repeatedly to cover the rectangle. For directions
        // 16 and 32 the gradient runs down each column and bands advance across; otherwise it runs
        // along each row and bands advance downward.
        int lineLength;
        int lineCount;
        if (direction != 16 && direction != 32) {
            lineCount = height;
            lineLength = width;
        } else {
            lineCount = width;
            lineLength = height;
        }
        // directions other than 4 and 16 run from the first color to the second
        if (direction != 4 && direction != 16) {
            int swap = startColor;
            startColor = endColor;
            endColor = swap;
        }
        int[] buffer = ImageUtils.getPixelBuffer((int[]) null);
        int lines;
        // Lines per band are capped by what fits in the shared buffer: with a 1000-int buffer,
        // width 100 and height 40, ten rows fit, so the band is drawn four times.
        if (lineCount < buffer.length / lineLength) {
            lines = lineCount;
        } else {
            lines = buffer.length / lineLength;
        }
        // Alpha is interpolated too; the unsigned shift keeps it in 0 to 255 even with the top bit
        // set.
        int startAlpha = startColor >>> 24;
        int startRed = startColor >> 16 & 0xff;
        int startGreen = startColor >> 8 & 0xff;
        int startBlue = startColor & 0xff;
        int endRed = endColor >> 16 & 0xff;
        int endGreen = endColor >> 8 & 0xff;
        int endBlue = endColor & 0xff;
        // Steps divide by the length minus one so the last pixel lands on the end color up to
        // rounding; each line therefore needs at least 2 pixels, since the divisor may not be
        // zero.
        lineLength--;
        int stepAlpha = ((endColor >>> 24) - startAlpha << 16) / lineLength;
        int stepRed = (endRed - startRed << 16) / lineLength;
        int stepGreen = (endGreen - startGreen << 16) / lineLength;
        int stepBlue = (endBlue - startBlue << 16) / lineLength;
        int steps = lineLength + 1;
        int alpha = startAlpha << 16;
        int red = startRed << 16;
        int green = startGreen << 16;
        int blue = startBlue << 16;
        int rowStep;
        int stride;
        // Row gradients write each color down one column of the band (stride width) and jump back
        // to the top of the next column; column gradients write each color to consecutive cells,
        // forming one row of the band.
        if (direction != 4 && direction != 8) {
            stride = 1;
            rowStep = 0;
        } else {
            rowStep = -(width * lines) + 1;
            stride = width;
        }
        int index = 0;
        int step = 0;
        while (step < steps) {
            int count = lines;
            while (--count >= 0) {
                // The first pass writes the start color as given; each later color is rebuilt from
                // the integer parts of the 16.16 accumulators.
                buffer[index] = startColor;
                index += stride;
            }
            alpha += stepAlpha;
            red += stepRed;
            green += stepGreen;
            blue += stepBlue;
            step++;
            startColor = alpha << 8 & ~0xffffff | 0xff0000 & red | green >> 8 & 0xff00 | blue >> 16 & 0xff;
            index += rowStep;
        }
        // The final band is narrowed to the lines left, so nothing is drawn past the rectangle.
        if (direction != 4 && direction != 8) {
            if (direction == 16 || direction == 32) {
                while (lineCount > 0) {
                    drawRgb(currentGraphics, buffer, 0, lines, x, y, lines < lineCount ? lines : lineCount, height,
                            true);
                    lineCount -= lines;
                    x += lines;
                }
            }
        } else {
            while (lineCount > 0) {
                drawRgb(currentGraphics, buffer, 0, width, x, y, width, lines < lineCount ? lines : lineCount, true);
                lineCount -= lines;
                y += lines;
            }
        }
    }

    // opens a pack file and reads its part table
    static final void setFrameBank(String name) {
        // Pack header: entry count and part count as little-endian 16-bit values, then the first
        // entry index of each part, then the offset table of part 0. The file is reopened only
        // when the name differs, which is why seekEntry clears packName first to force it.
        dataMode = 1;
        if (packName == null || name == null || name.compareTo(packName) != 0) {
            closeCurrent();
            packName = name;
            dataBytes = null;
            dataOffset = 0;
            packStream = openStreamNamed(packName);
            entryCount = (short) readUnsignedShort();
            partStarts = new short[partCount = (short) readUnsignedShort()];
            for (int i = 0; i < partCount; i++) {
                partStarts[i] = (short) readUnsignedShort();
            }
            currentPart = 0;
            loadFrameTable();
        }
    }

    /**
     * null restores the main graphics as the target of the static helpers.
     */
    static final void setMainGraphics(Graphics graphics) {
        if (graphics == null) {
            currentGraphics = mainGraphics;
        } else {
            currentGraphics = graphics;
        }
    }

    static final void drawLineG(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    static final void fillShapeG(Graphics g, int value1, int value2, int value3, int value4, int value5, int value6) {
        g.a(value1, value2, value3, value4, value5, value6);
    }

    static final int absValue(int value) {
        return Math.abs(value);
    }

    private static int readShortStream(InputStream stream) throws IOException {
        return readUnsigned(stream) & 0xff | (readUnsigned(stream) & 0xff) << 8;
    }

    static final int getClipX(Graphics g) {
        return g.getClipX();
    }

    // groups thousands with the separator of the given language
    static String formatNumber(int value, int language) {
        // Values below 1000, including all negatives, come back as plain digits. From 1000 up,
        // languages 0, 7, 8 and 9 use commas, 1, 3 and 5 dots, 12 and 13 a space; 2, 4, 6 and 10
        // use a space only from 10000 up; 11 and 14 use a dot only from 10000 up; any other
        // language gets no grouping.
        String separator = " ";
        String result;
        if (value >= 1000) {
            switch (language) {
                case 0:
                case 7:
                case 8:
                case 9:
                    separator = ",";
                    break;
                case 1:
                case 3:
                case 5:
                    separator = ".";
                    break;
                case 2:
                case 4:
                case 6:
                case 10:
                    if (value < 10000) {
                        separator = "";
                    }
                    break;
                case 11:
                case 14:
                    if (value >= 10000) {
                        separator = ".";
                        break;
                    }
                    separator = "";
                    break;
                case 12:
                case 13:
                    break;
                default:
                    return new StringBuffer().append("").append(value).toString();
            }
            // Groups are built right to left, with inner groups padded to three digits. For
            // 1234567 with a comma: 567, then ,567, then 234,567, and the leading 1 is prefixed
            // unpadded, giving 1,234,567.
            int group = value % 1000 < 0 ? -(value % 1000) : value % 1000;
            int rest = value / 1000;
            result = "";
            // For 1000 the group 0 is padded to 000, and the leading 1 with its separator gives
            // 1,000.
            while (group != 0 || rest != 0) {
                if (group < 10) {
                    StringBuffer buffer = new StringBuffer().append("00");
                    if (group < 0) {
                        group = -group;
                    }
                    result = buffer.append(group).append(result).toString();
                } else if (group < 100) {
                    StringBuffer buffer = new StringBuffer().append("0");
                    if (group < 0) {
                        group = -group;
                    }
                    result = buffer.append(group).append(result).toString();
                } else {
                    StringBuffer buffer = new StringBuffer();
                    if (group < 0) {
                        group = -group;
                    }
                    result = buffer.append(group).append(result).toString();
                }
                group = rest % 1000;
                rest /= 1000;
                // While more groups remain the separator goes before the next padded group; the
                // last group is written unpadded together with its separator.
                if (rest != 0) {
                    result = new StringBuffer().append(separator).append(result).toString();
                    continue;
                }
                if (group != 0) {
                    result = new StringBuffer().append(group).append(separator).append(result).toString();
                    group = 0;
                }
            }
            return result;
        }
        result = new StringBuffer().append("").append(value).toString();
        return result;
    }

    /**
     * Audio is paused only on the first call, so repeated hide events do not pause it again.
     */
    protected static void setPauseState() {
        if (!paused) {
            paused = true;
            AudioMixer.pauseAll();
        }
    }

    // loads the text table from the given file once
    static void openRecordFor(String name) {
        // The current pack stream and its position are saved and restored, so an open pack can
        // still be read afterwards. The file holds a count byte, then for each text a length byte
        // and its bytes, which limits both to 255.
        if (textTable == null) {
            InputStream previous = packStream;
            int previousRead = bytesRead;
            packStream = openStreamNamed(name);
            int count = asuInputStreamRead();
            textTable = new byte[count][];
            for (int i = 0; i < count; i++) {
                int length = asuInputStreamRead();
                textTable[i] = new byte[length];
                readFullyCurrent(textTable[i], 0, length);
            }
            try {
                packStream.close();
            } catch (Exception e) {}
            packStream = previous;
            bytesRead = previousRead;
        }
    }

    static final void fillRectG(Graphics g, int x, int y, int width, int height) {
        g.c(x, y, width, height);
    }

    static final void outlineShapeG(Graphics g, int value1, int value2, int value3, int value4, int value5,
            int value6) {
        g.c(value1, value2, value3, value4, value5, value6);
    }

    private static int readIntStream(InputStream stream) throws IOException {
        return readUnsigned(stream) & 0xff | (readUnsigned(stream) & 0xff) << 8
                | ((readUnsigned(stream) & 0xff) << 16 | (readUnsigned(stream) & 0xff) << 24);
    }

    static final int getClipY(Graphics g) {
        return g.getClipY();
    }

    static final void drawRectG(Graphics g, int x, int y, int width, int height) {
        g.b(x, y, width, height);
    }

    /**
     * Returns false when platformRequest throws, otherwise its result.
     */
    static final boolean openUrl(String url) {
        boolean result = false;
        try {
            result = midlet.platformRequest(url);
        } catch (Exception e) {}
        return result;
    }

    /**
     * Returns the raw or decoded bytes of an entry, or null when decoding failed.
     */
    static final byte[] getEntryBytes(int index) {
        return readEntryBytes(index);
    }

    // returns the bank index in bank mode, else the size of the string table
    private static int readStringBank(InputStream stream) {
        // In bank mode the first byte is the bank index and the count is capped at 1 <<
        // STRING_BANK_SHIFT. Offsets fill from index 1 with index 0 left at 0, so string i spans
        // offsets[i] to offsets[i + 1] and the data length is the last offset. Example: count 3
        // with offsets 5, 9, 9 gives 9 data bytes and an empty third string, and plain mode
        // returns 9 + 16 = 25.
        int result;
        if (Config.USE_STRING_BANKS) {
            result = 0;
            try {
                result = readUnsigned(stream);
                bankCounts[result] = readIntStream(stream);
                if (bankCounts[result] > 1 << Config.STRING_BANK_SHIFT) {
                    bankCounts[result] = 1 << Config.STRING_BANK_SHIFT;
                }
                bankOffsets[result] = new int[bankCounts[result] + 1];
                for (int i = 1; i < bankCounts[result] + 1; i++) {
                    bankOffsets[result][i] = readIntStream(stream);
                }
                bankData[result] = new byte[bankOffsets[result][bankCounts[result]]];
                readFully(stream, bankData[result], 0, bankData[result].length);
            } catch (Exception e) {}
        } else {
            try {
                stringOffsets = new int[(stringCount = readIntStream(stream)) + 1];
                for (int i = 1; i < stringCount + 1; i++) {
                    stringOffsets[i] = readIntStream(stream);
                }
                stringData = new byte[stringOffsets[stringCount]];
                readFully(stream, stringData, 0, stringData.length);
            } catch (Exception e) {}
            result = stringData.length + (stringCount + 1 << 2);
        }
        return result;
    }

    static final int getClipWidth(Graphics g) {
        return g.getClipWidth();
    }

    /**
     * Reads the tagged object stored as entry 3 of the open pack. When it is read straight from
     * the stream, the bytes readUnsigned counted are added to bytesRead so later seeks still know
     * the position.
     */
    static final Object loadObject(int unused) {
        seekEntry(3);
        objectBytesRead = 0;
        Object result;
        if (Config.USE_LZMA && entryCompressed) {
            byte[] data = readEntryBytes(3);
            result = readObject(new ByteArrayInputStream(data));
        } else {
            result = readObject(packStream);
            bytesRead += objectBytesRead;
        }
        return result;
    }

    static final void setEncoding(String encoding) {
        GameEngine.encoding = encoding;
    }

    /**
     * Fills the part of the rectangle inside the current clip with the tile set by setBankColor,
     * which has to run first.
     */
    public static void drawTiledBackground(Graphics g, int x, int y, int width, int height) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int left;
        if (x > clipX) {
            left = x;
        } else {
            left = clipX;
        }
        int top;
        if (y > clipY) {
            top = y;
        } else {
            top = clipY;
        }
        int areaWidth = (x + width < clipX + clipWidth ? x + width : clipX + clipWidth) - left;
        int areaHeight = (y + height < clipY + clipHeight ? y + height : clipY + clipHeight) - top;
        if (areaWidth > 0 && areaHeight > 0) {
            setClipG(g, left, top, areaWidth, areaHeight);
            // An area smaller than one tile is drawn in one call with its own width as scan
            // length, which reads areaWidth * areaHeight cells of the single-color tile and fits
            // because the area is below TILE_SIZE squared; with TILE_SIZE 16, a 10 by 20 area of
            // 200 cells takes this path.
            if (areaWidth * areaHeight < Config.TILE_SIZE * Config.TILE_SIZE) {
                drawRgb(g, bgTile, 0, areaWidth, left, top, areaWidth, areaHeight, true);
            } else {
                int right = areaWidth + left;
                int bottom = areaHeight + top;
                // Larger areas are covered tile by tile; the clip set above cuts tiles that
                // overhang the right or bottom edge.
                for (; left < right; left = Config.TILE_SIZE + left) {
                    for (int tileY = top; tileY < bottom; tileY = Config.TILE_SIZE + tileY) {
                        drawRgb(g, bgTile, 0, Config.TILE_SIZE, left, tileY, Config.TILE_SIZE, Config.TILE_SIZE,
                                true);
                    }
                }
            }
            // The caller's clip is put back.
            setClipG(g, clipX, clipY, clipWidth, clipHeight);
        }
    }

    static final int getClipHeight(Graphics g) {
        return g.getClipHeight();
    }

    /**
     * Decodes a text from the table loaded by openRecordFor as UTF-8 whatever encoding is set; an
     * index past the table or a decoding error gives an empty string.
     */
    static String readStringAt(int index) {
        String text;
        if (index >= textTable.length) {
            text = "";
        } else {
            text = "";
            try {
                text = new String(textTable[index], "UTF-8");
            } catch (Exception e) {}
        }
        return text;
    }

    // reads a blob saved by loadBlob, joining its chunks
    static byte[] readBlob(String name) {
        byte[] data;
        if (Config.RECORD_CHUNK_SIZE > 0) {
            int total = 0;
            int chunks = 0;
            boolean finished = false;
            // Counts consecutive stores name0, name1 and so on. Opening a missing store with
            // create set to true makes an empty one, and its record count of 0 ends the scan.
            while (!finished) {
                try {
                    openRecord(new StringBuffer().append(name).append(chunks).toString());
                    if (recordStore.getNumRecords() > 0) {
                        total += recordStore.getRecordSize(1);
                        chunks++;
                    } else {
                        finished = true;
                    }
                    closeRecord();
                    continue;
                } catch (Exception e) {}
                break;
            }
            // Chunks are read again in order and copied end to end; a total of zero gives null.
            if (total > 0) {
                data = new byte[total];
                int offset = 0;
                for (int chunk = 0; chunk < chunks; chunk++) {
                    byte[] part = readRecord(new StringBuffer().append(name).append(chunk).toString());
                    System.arraycopy(part, 0, data, offset, part.length);
                    offset += part.length;
                }
                return data;
            }
            return null;
        }
        // Without chunking the blob is record 1 of the store with the given name, or null when it
        // has no records.
        data = readRecord(name);
        return data;
    }

    protected static final void resetOState() {
        engineState = -1;
    }

    static final void setColor(int color) {
        currentGraphics.setColor(color);
    }

    static final boolean hasGraphics(Graphics g) {
        return g != null;
    }

    /**
     * Mode 3 wraps the in-memory pack from dataOffset and ignores the name; mode 1 opens the named
     * asset; any other mode returns null.
     */
    private static InputStream openStreamNamed(String name) {
        InputStream stream = null;
        if (dataMode == 3) {
            stream = new ByteArrayInputStream(dataBytes, dataOffset, dataBytes.length - dataOffset);
        } else if (dataMode != 2 && dataMode == 1) {
            stream = openStream(name);
        }
        return stream;
    }

    public static final void setDrawFlag() {
        drawFlag = true;
    }

    /**
     * Vibrates at most once per 200 ms of currentTime, which paint updates each frame; calls
     * inside that window are ignored and errors are swallowed.
     */
    public static void vibrateFor(int duration) {
        try {
            if (nextVibrateTime < currentTime) {
                display.vibrate(duration);
                nextVibrateTime = currentTime + 200L;
            }
        } catch (Exception e) {}
    }

    // range decoder bit tree
    private static int readBits(int base, int bits) {
        // Decodes bits most significant first, walking a tree whose node index starts at 1 and
        // becomes twice itself plus the bit; subtracting 1 << bits removes the leading 1. For 3
        // bits, decoded bits 1, 0, 1 walk nodes 1, 3, 6, 13, giving 13 - 8 = 5.
        int value = 1;
        for (int count = bits; count > 0; count--) {
            value = decodeBit(value + base) + (value << 1);
        }
        return value - (1 << bits);
    }

    /**
     * In bank mode the high bits of index pick the bank and the low STRING_BANK_SHIFT bits the
     * slot: with a shift of 8, index 0x203 is bank 2, slot 3. Cached arrays are used when present,
     * else bytes are decoded on demand; empty strings and any failure, such as an unloaded bank,
     * give null.
     */
    static String getStringAt(int index) {
        String text;
        if (Config.USE_STRING_BANKS) {
            int bank = index >> Config.STRING_BANK_SHIFT;
            int slot = (1 << Config.STRING_BANK_SHIFT) - 1 & index;
            if (Config.CACHE_STRINGS && bankStrings != null && bankStrings[bank] != null) {
                text = bankStrings[bank][slot];
            } else {
                text = null;
                try {
                    int length = bankOffsets[bank][slot + 1] - bankOffsets[bank][slot];
                    text = length == 0 ? null : new String(bankData[bank], bankOffsets[bank][slot], length, encoding);
                } catch (Exception e) {}
            }
        } else if (Config.CACHE_STRINGS && strings != null) {
            text = strings[index];
        } else {
            text = null;
            try {
                int length = stringOffsets[index + 1] - stringOffsets[index];
                text = length == 0 ? null : new String(stringData, stringOffsets[index], length, encoding);
            } catch (Exception e) {}
        }
        return text;
    }

    public static final void clearDrawFlag() {
        drawFlag = false;
    }

    /**
     * Opens or creates the named store into the shared recordStore; callers close it with
     * closeRecord afterwards.
     */
    private static void openRecord(String name) throws RecordStoreException {
        recordStore = RecordStore.openRecordStore(name, true);
    }

    // LZMA match length decoder
    private static int decodeLength(int base, int posState) {
        // A first choice bit of 0 selects a 3-bit low tree per posState (0 to 7); otherwise a
        // second bit selects a 3-bit middle tree (8 to 15) or the shared 8-bit high tree (16 to
        // 271). The caller adds 2 to get the final length.
        return decodeBit(base) == 0 ? readBits(base + 2 + (posState << 3), 3)
                : decodeBit(base + 1) == 0 ? readBits(base + 130 + (posState << 3), 3) + 8
                        : readBits(base + 258, 8) + 16;
    }

    /**
     * Closes the pack stream, drops an in-memory pack in mode 3 and optionally collects garbage.
     */
    static final void closeCurrent() {
        closeStream();
        if (dataMode == 3) {
            dataBytes = null;
        }
        callGc();
    }

    /**
     * Returns record 1 of the named store, or null when it is empty or opening fails; the store is
     * closed in every case.
     */
    private static byte[] readRecord(String name) {
        byte[] data = null;
        try {
            openRecord(name);
            data = recordStore.getNumRecords() > 0 ? recordStore.getRecord(1) : null;
        } catch (RecordStoreException e) {}
        closeRecord();
        return data;
    }

    /**
     * Returns the screen height, which startEngine and sizeChanged set.
     */
    static final int getRenderRate() {
        return screenHeight;
    }

    // range decoder reverse bit tree
    private static int decodeTree(int base, int bits) {
        // Reverse bit tree: the node index walks the tree as in readBits, but each bit goes to
        // position i of the result, so the first decoded bit is the least significant; bits 1, 1,
        // 0 give 0b011 = 3.
        int result = 0;
        int index = 1;
        for (int i = 0; i < bits; i++) {
            int bit = decodeBit(base + index);
            index = (index << 1) + bit;
            result |= bit << i;
        }
        return result;
    }

    /**
     * Frees the bank held by the given slot, including its cached Strings, and marks the slot
     * empty; an empty slot or missing bank arrays does nothing.
     */
    static void releaseBank(int slot) {
        if (Config.USE_STRING_BANKS && bankIds != null) {
            int bank = bankIds[slot];
            if (bank != -1) {
                if (Config.CACHE_STRINGS && bankStrings[bank] != null) {
                    for (int i = 0; i < bankCounts[bank]; i++) {
                        bankStrings[bank][i] = null;
                    }
                    bankStrings[bank] = null;
                }
                bankOffsets[bank] = null;
                bankData[bank] = null;
                bankCounts[bank] = 0;
                bankIds[slot] = -1;
            }
        }
    }

    /**
     * Runs System.gc only when ENABLE_GC is set; the loaders call it after dropping large arrays.
     */
    static final void callGc() {
        if (Config.ENABLE_GC) {
            System.gc();
        }
    }

    /**
     * Refills the background tile only when the color changes or on first use.
     */
    public static void setBankColor(int color) {
        if (color != bgColor || bgTile == null) {
            bgColor = color;
            if (bgTile == null) {
                bgTile = new int[Config.TILE_SIZE * Config.TILE_SIZE];
            }
            int i = Config.TILE_SIZE * Config.TILE_SIZE;
            while (i > 0) {
                int[] tile = bgTile;
                i--;
                tile[i] = color;
            }
        }
    }

    static final int getGraphicsLeft() {
        return currentGraphics.getClipX();
    }

    /**
     * Sends drawing to the back buffer when it is in use and a flush or draw is pending, and adds
     * time to bufferTime.
     */
    static final void addFrameTime(int time) {
        if (hasPendingFlush() && useBackBuffer) {
            currentGraphics = mainGraphics = backBufferGraphics;
        }
        bufferTime += time;
    }

    static final int getGraphicsTop() {
        return currentGraphics.getClipY();
    }

    static final int getGraphicsWidth() {
        return currentGraphics.getClipWidth();
    }

    static final int getGraphicsHeight() {
        return currentGraphics.getClipHeight();
    }

    /**
     * Total loaded strings: the sum over all banks in bank mode, else stringCount.
     */
    static final int countEntries() {
        int count = 0;
        if (Config.USE_STRING_BANKS) {
            if (bankCounts == null) {
                count = 0;
            } else {
                for (int i = 0; i < Config.STRING_BANK_COUNT; i++) {
                    count += bankCounts[i];
                }
            }
        } else {
            count = stringCount;
        }
        return count;
    }

    /**
     * Sizes the back buffer to the current screen and creates the off-screen image only when
     * useBackBuffer is set; backBufferReady is what lets paint copy it to the screen.
     */
    static final void initBackBuffer() {
        layerFlags = 0;
        bufferTime = 0;
        bufferWidth = screenWidth;
        bufferHeight = screenHeight;
        layerData = new int[16][];
        if (useBackBuffer) {
            backBufferGraphics = (backBufferImage = Image.createImage(bufferWidth, bufferHeight)).getGraphics();
        }
        pendingDraws = 0;
        backBufferReady = true;
    }

    static final int getLayerFlags() {
        return layerFlags & 0xf7e0;
    }

    /**
     * Looks up keyMap first, then extraKeyMap; unmapped codes, or no maps yet, give game key 0.
     * The result indexes keyCounters or selects a bit, so mapped values have to stay below
     * keyCount.
     */
    private static byte getGameKey(int keyCode) {
        Integer key = new Integer(keyCode);
        byte gameKey;
        if (keyMap == null) {
            gameKey = 0;
        } else {
            Integer mapped = (Integer) keyMap.get(key);
            if (mapped != null) {
                gameKey = mapped.byteValue();
            } else {
                Integer extra = (Integer) extraKeyMap.get(key);
                gameKey = extra != null ? extra.byteValue() : (byte) 0;
            }
        }
        return gameKey;
    }

    // reads an entry, decoding it with LZMA when it is compressed
    private static byte[] readEntryBytes(int index) {
        // Positions the stream at the entry; the size excludes the flags byte that seekEntry
        // consumed.
        int size = seekEntry(index);
        byte[] data;
        if (Config.USE_LZMA && entryCompressed) {
            data = null;
            try {
                InputStream stream = packStream;
                if (Config.USE_LZMA) {
                    // The input gets one spare byte, set to 0xFF below, so a decoder read just
                    // past the compressed data stays inside the array.
                    byte[] input = new byte[size + 1];
                    readFully(stream, input, 0, size);
                    int outputSize = 0;
                    // The 13-byte LZMA header holds a properties byte, four dictionary-size bytes
                    // and the unpacked size, whose low four bytes (offsets 5 to 8) are read
                    // little-endian; bytes 00 10 00 00 give 4096.
                    for (int i = 0; i < 4; i++) {
                        outputSize += (input[i + 5] & 0xff) << (i << 3);
                    }
                    // The properties byte packs (posBits * 5 + literalPosBits) * 9 +
                    // literalContextBits; the value 93 gives posBits 2, literalPosBits 0 and
                    // literalContextBits 3.
                    int properties = input[0] & 0xff;
                    int posBits = properties / 45;
                    int remainder = properties % 45;
                    int literalPosBits = remainder / 9;
                    int literalContextBits = remainder % 9;
                    // The table has 1846 fixed entries plus one 768-entry literal table per
                    // literal context; with 3 context bits and 0 position bits that is 1846 + 6144
                    // = 7990.
                    int probCount = (768 << literalContextBits + literalPosBits) + 1846;
                    lzmaOutput = new byte[outputSize];
                    lzmaProbs = new short[probCount];
                    int initCount = (768 << literalContextBits + literalPosBits) + 1846;
                    short[] probs = lzmaProbs;
                    int posMask = (1 << posBits) - 1;
                    int literalPosMask = (1 << literalPosBits) - 1;
                    if (probCount << 1 >= initCount << 1) {
                        for (int i = 0; i < initCount; i++) {
                            probs[i] = 1024;
                        }
                        int length = input.length;
                        lzmaInput = input;
                        lzmaInputLength = length;
                        // Decoding starts after the header: the range starts at 0xFFFFFFFF and the
                        // code is loaded from the next five bytes.
                        lzmaInputPos = 13;
                        rangeCode = 0L;
                        rangeSize = 4294967295L;
                        input[lzmaInputLength - 1] = -1;
                        for (int i = 0; i < 5; i++) {
                            rangeCode = rangeCode << 8 | lzmaInput[lzmaInputPos++] & 0xff;
                        }
                        int outPos = 0;
                        // rep0 to rep3 hold the last four match distances, all starting at 1;
                        // state records the recent pattern of literals and matches and selects
                        // probability sets.
                        int rep3 = 1;
                        int rep2 = 1;
                        int rep1 = 1;
                        int state = 0;
                        int rep0 = 1;
                        int prevByte = 0;
                        int afterMatch = 0;
                        while (outPos < outputSize) {
                            // posState is the output position's low posBits bits.
                            int posState = outPos & posMask;
                            // A 0 bit from the is-match probability of this state and posState
                            // means a literal byte follows.
                            if (decodeBit((state << 4) + posState) == 0) {
                                // The literal table is chosen by the high literalContextBits bits
                                // of the previous byte and the low literalPosBits bits of the
                                // position: with 3 context bits and 0 position bits, previous byte
                                // 0x61 gives 0x61 >> 5 = 3 and base 3 * 768 + 1846 = 4150.
                                int literalBase = (((prevByte & 0xff) >> 8 - literalContextBits)
                                        + ((outPos & literalPosMask) << literalContextBits)) * 768 + 1846;
                                // After a literal, states below 4 drop to 0, states 4 to 9 lose 3
                                // and higher states lose 6.
                                if (state < 4) {
                                    state = 0;
                                } else if (state < 10) {
                                    state -= 3;
                                } else {
                                    state -= 6;
                                }
                                // Right after a match the byte at distance rep0 guides decoding:
                                // each of its bits selects one of two extra 256-entry halves of
                                // the table until a decoded bit differs, and the rest is then
                                // decoded as a plain literal.
                                if (afterMatch != 0) {
                                    byte matchByte = lzmaOutput[outPos - rep0];
                                    int symbol = 1;
                                    do {
                                        int matchBit = matchByte >> 7 & 1;
                                        matchByte <<= 1;
                                        int bit = decodeBit((matchBit + 1 << 8) + literalBase + symbol);
                                        symbol = symbol << 1 | bit;
                                        if (matchBit != bit) {
                                            for (; symbol < 256; symbol = decodeBit(symbol + literalBase)
                                                    | symbol << 1) {}
                                            break;
                                        }
                                    } while (symbol < 256);
                                    prevByte = symbol & 0xff;
                                    afterMatch = 0;
                                } else {
                                    // A plain literal decodes eight bits most significant first;
                                    // symbol starts at 1 and ends at 256 to 511, whose low byte is
                                    // the value.
                                    int symbol = 1;
                                    do {
                                        int shifted = symbol << 1;
                                        symbol = decodeBit(symbol + literalBase) | shifted;
                                    } while (symbol < 256);
                                    prevByte = symbol & 0xff;
                                }
                                lzmaOutput[outPos] = (byte) prevByte;
                                outPos++;
                                continue;
                            }
                            int matchLength;
                            // A 1 bit at state + 192 marks a repeat of one of the last four
                            // distances; a 0 marks a new match with its own distance.
                            if (decodeBit(state + 192) == 1) {
                                if (decodeBit(state + 204) == 0) {
                                    // A 0 bit here is a one-byte repeat at rep0: the byte is
                                    // copied, state becomes 9 or 11, and no length is decoded.
                                    if (decodeBit((state << 4) + 240 + posState) == 0) {
                                        state = state < 7 ? 9 : 11;
                                        prevByte = lzmaOutput[outPos - rep0] & 0xff;
                                        lzmaOutput[outPos] = (byte) prevByte;
                                        outPos++;
                                        afterMatch = 1;
                                        continue;
                                    }
                                } else {
                                    // Choosing rep1, rep2 or rep3 moves that distance to rep0 and
                                    // shifts the ones in front of it down one place.
                                    if (decodeBit(state + 216) != 0) {
                                        if (decodeBit(state + 228) != 0) {
                                            int swap = rep2;
                                            rep2 = rep3;
                                            rep3 = swap;
                                        }
                                        int swap = rep1;
                                        rep1 = rep2;
                                        rep2 = swap;
                                    }
                                    int swap = rep0;
                                    rep0 = rep1;
                                    rep1 = swap;
                                }
                                // Repeat lengths use the length decoder at offset 1332, and state
                                // becomes 8 or 11.
                                matchLength = decodeLength(1332, posState);
                                state = state < 7 ? 8 : 11;
                            } else {
                                // New matches set state 7 or 10 and use the length decoder at
                                // offset 818.
                                state = state < 7 ? 7 : 10;
                                matchLength = decodeLength(818, posState);
                                // The 6-bit distance slot uses one of four trees chosen by the
                                // coded length: lengths 2, 3 and 4 each have their own and longer
                                // ones share the last.
                                int distance = readBits(((matchLength < 4 ? matchLength : 3) << 6) + 432, 6);
                                // Slots 0 to 3 are the distance itself; higher slots give a base
                                // of 2 or 3 shifted left by slot / 2 - 1, plus that many extra
                                // bits. Slot 6 gives two extra bits on base 8, so distances 8 to
                                // 11.
                                if (distance >= 4) {
                                    int directBits = (distance >> 1) - 1;
                                    int distanceBase = (distance & 1 | 2) << directBits;
                                    // Slots below 14 read all extra bits with a reverse tree;
                                    // larger slots read all but the last four as direct bits and
                                    // the last four through the align tree at 802.
                                    if (distance < 14) {
                                        distance = decodeTree(distanceBase + 688 - distance - 1, directBits)
                                                + distanceBase;
                                    } else {
                                        long range = rangeSize;
                                        long code = rangeCode;
                                        int direct = 0;
                                        // Direct bits have a fixed one-half probability: halving
                                        // the range and comparing the code decodes one bit with no
                                        // adaptive state, renormalizing as decodeBit does.
                                        for (int count = directBits - 4; count > 0; count--) {
                                            range >>= 1;
                                            direct <<= 1;
                                            if (code >= range) {
                                                code -= range;
                                                direct |= 1;
                                            }
                                            if (range < 16777216L) {
                                                range <<= 8;
                                                code = code << 8 | lzmaInput[lzmaInputPos++] & 0xff;
                                            }
                                        }
                                        // The local range and code are written back so decodeBit
                                        // continues from them.
                                        rangeSize = range;
                                        rangeCode = code;
                                        distance = (direct << 4) + distanceBase + decodeTree(802, 4);
                                    }
                                }
                                // Distances are coded from 0, so 1 is added; the new distance is
                                // pushed onto the repeat history.
                                distance++;
                                rep3 = rep2;
                                rep2 = rep1;
                                rep1 = rep0;
                                rep0 = distance;
                            }
                            // Coded lengths start at 2.
                            matchLength += 2;
                            int nextPos;
                            // Bytes are copied one at a time so an overlapping source works: with
                            // rep0 1 and length 5 the previous byte is repeated five times.
                            // Copying stops early at the end of the output.
                            while (true) {
                                prevByte = lzmaOutput[outPos - rep0] & 0xff;
                                byte[] output = lzmaOutput;
                                nextPos = outPos + 1;
                                output[outPos] = (byte) prevByte;
                                matchLength--;
                                if (matchLength <= 0 || nextPos >= outputSize) {
                                    break;
                                }
                                outPos = nextPos;
                            }
                            outPos = nextPos;
                            // The next literal is decoded as a matched literal.
                            afterMatch = 1;
                        }
                    }
                    // Decoder tables and input are dropped before returning to free memory.
                    lzmaProbs = null;
                    lzmaInput = null;
                    callGc();
                }
                // The stream advanced by the compressed size, which readFully did not add to
                // bytesRead.
                bytesRead = size + bytesRead;
                // On any exception data stays null.
                data = lzmaOutput;
                lzmaOutput = null;
            } catch (Exception e) {}
        } else {
            // Uncompressed entries are read as stored, and readFullyCurrent keeps bytesRead in
            // step.
            data = new byte[size];
            readFullyCurrent(data, 0, data.length);
        }
        return data;
    }

    // positions the pack stream at an entry and returns its size
    private static int seekEntry(int index) {
        int part;
        // Finds the last part whose first entry index is at most index; with partStarts {0, 10},
        // index 12 is in part 1 at local position 2.
        for (part = partCount - 1; part >= 0 && partStarts[part] > index; part--) {}
        // Moving to another part closes the stream; part 0 is reopened through setFrameBank, with
        // packName cleared so its name comparison forces a reopen, and part n opens the file named
        // after the pack plus a dot and n and reads its own offset table.
        if (currentPart != part) {
            currentPart = part;
            closeCurrent();
            if (currentPart == 0) {
                String name = packName;
                packName = null;
                setFrameBank(name);
            } else {
                packStream = openStreamNamed(
                        new StringBuffer().append(packName).append(".").append(currentPart).toString());
                loadFrameTable();
            }
        } else if (packStream == null) {
            if (currentPart == 0) {
                String name = packName;
                packName = null;
                setFrameBank(name);
            } else {
                packStream = openStreamNamed(
                        new StringBuffer().append(packName).append(".").append(currentPart).toString());
            }
        }
        int local = index - partStarts[currentPart];
        int offset = entryOffsets[local];
        int size = entryOffsets[local + 1] - entryOffsets[local];
        // Offsets count from the start of the part file, header and table included. If the stream
        // is already past the entry it is reopened and skipped from 0; otherwise only the gap is
        // skipped. At position 500, offset 800 skips 300; at position 900, offset 800 reopens and
        // skips 800.
        if (bytesRead != offset) {
            if (bytesRead > offset) {
                closeStream();
                if (currentPart == 0) {
                    packStream = openStreamNamed(packName);
                } else {
                    packStream = openStreamNamed(
                            new StringBuffer().append(packName).append(".").append(currentPart).toString());
                }
            } else {
                offset -= bytesRead;
            }
            skipBytes(offset);
        }
        // The first byte of each non-empty entry is a flags byte; it is consumed here and left out
        // of the returned size, and an empty entry leaves entryCompressed false.
        entryCompressed = false;
        if (size > 0) {
            setEntryFlags(asuInputStreamRead() & 0xff);
            size--;
        }
        return size;
    }

    /**
     * With LZMA enabled, flag values from 127 up mark a compressed entry and 127 is subtracted to
     * leave the other flags: 130 means compressed with flags 3.
     */
    private static void setEntryFlags(int flags) {
        GameEngine.entryFlags = flags;
        if (Config.USE_LZMA && GameEngine.entryFlags >= 127) {
            GameEngine.entryFlags -= 127;
            entryCompressed = true;
        }
    }

    private static void skipBytes(int count) {
        if (count != 0) {
            // Without a skip buffer, or for an in-memory pack, skip is used and bytesRead is
            // advanced up front; an exception returns early.
            if (Config.SKIP_BUFFER_SIZE == 0 || dataMode == 3) {
                bytesRead += count;
                while (count > 0) {
                    long remaining = count;
                    try {
                        count = (int) (remaining - packStream.skip(count));
                    } catch (Exception e) {
                        return;
                    }
                }
                return;
            }
            if (skipBuffer == null) {
                skipBuffer = new byte[Config.SKIP_BUFFER_SIZE];
            }
            // Otherwise bytes are read into the scratch buffer in chunks counted by
            // readFullyCurrent: with a 1024-byte buffer, 2500 bytes take reads of 1024, 1024 and
            // 452.
            for (; count > Config.SKIP_BUFFER_SIZE; count -= Config.SKIP_BUFFER_SIZE) {
                readFullyCurrent(skipBuffer, 0, Config.SKIP_BUFFER_SIZE);
            }
            if (count > 0) {
                readFullyCurrent(skipBuffer, 0, count);
            }
        }
    }

    // range decoder: one bit with adaptive probability
    private static int decodeBit(int index) {
        // Splits the range in proportion to the probability of a 0 out of 2048. At the start, with
        // range 0xFFFFFFFF and probability 1024, bound is 2097151 * 1024 = 2147482624, close to
        // half.
        long bound = (rangeSize >> 11) * lzmaProbs[index];
        int bit;
        if (rangeCode < bound) {
            rangeSize = bound;
            // A 0 moves the probability 1/32 of the way toward 2048: 1024 becomes 1056.
            lzmaProbs[index] += 2048 - lzmaProbs[index] >> 5;
            // When the range drops below 2^24 another input byte is shifted in, so the range keeps
            // at least 24 bits of precision.
            if (rangeSize < 16777216L) {
                rangeCode = rangeCode << 8 | lzmaInput[lzmaInputPos++] & 0xff;
                rangeSize <<= 8;
            }
            bit = 0;
        } else {
            rangeSize -= bound;
            rangeCode -= bound;
            // A 1 moves the probability 1/32 of the way toward 0: 1024 becomes 992.
            lzmaProbs[index] -= lzmaProbs[index] >> 5;
            if (rangeSize < 16777216L) {
                rangeCode = rangeCode << 8 | lzmaInput[lzmaInputPos++] & 0xff;
                rangeSize <<= 8;
            }
            bit = 1;
        }
        return bit;
    }

    /**
     * Decodes every string of a bank into a cached array, then drops the bank's raw bytes and
     * offsets. getStringAt reads the raw bytes while bankStrings[bank] is still null, so the array
     * is assigned only after the loop; bankStrings exists only with CACHE_STRINGS.
     */
    private static void buildStrings(int bank) {
        if (Config.USE_STRING_BANKS && bankCounts[bank] != 0) {
            String[] texts = new String[bankCounts[bank]];
            for (int i = 0; i < bankCounts[bank]; i++) {
                texts[i] = getStringAt((bank << Config.STRING_BANK_SHIFT) + i);
            }
            bankStrings[bank] = texts;
            bankOffsets[bank] = null;
            bankData[bank] = null;
            callGc();
        }
    }

    /**
     * Implemented by the subclass to draw one frame; it runs inside paint with currentGraphics
     * already set to the screen or the back buffer.
     */
    abstract void paintFrame();

    @Override
    protected void keyPressed(int keyCode) {
        // In counter mode a press counts only when the key is not already counting: a released
        // (negative) counter is reset and set to 1, capped at 126. In bitmask mode the key's bit
        // is set in both the press mask and the held mask.
        if (Config.USE_KEY_COUNTERS) {
            byte key = getGameKey(keyCode);
            if (keyCounters != null && keyCounters[key] <= 0) {
                if (keyCounters[key] < 0) {
                    keyCounters[key] = 0;
                }
                if (keyCounters[key] < 126) {
                    keyCounters[key]++;
                }
            }
        } else {
            int bit = 1 << getGameKey(keyCode);
            pendingKeysPressed |= bit;
            currentKeysHeld = bit | currentKeysHeld;
        }
    }

    @Override
    public void sizeChanged(int width, int height) {
        // Records the new size for getRenderRate and the drawing helpers that read it.
        GameEngine.screenWidth = width;
        GameEngine.screenHeight = height;
    }

    @Override
    public void a(Command command) {
        super.a(command);
    }

    @Override
    public void paint(Graphics graphics) {
        // Calls are ignored while paused or while a frame is in progress, including before run has
        // started, since painting starts true.
        GameEngine.paintGraphics = graphics;
        if (!paused && !painting) {
            painting = true;
            // Counters are copied to keyStates first, so the game reads a stable snapshot. A held
            // key counts frames up to 126; a released key's negative value is seen for one frame
            // and then cleared. Game keys from 18 up are negated right after the first increment,
            // so a soft key press shows as 1 one frame and -2 the next.
            if (Config.USE_KEY_COUNTERS) {
                for (int i = 0; i < keyCount; i++) {
                    keyStates[i] = keyCounters[i];
                    if (keyCounters[i] != 0) {
                        if (keyCounters[i] < 0) {
                            keyCounters[i] = 0;
                        } else if (keyCounters[i] < 126) {
                            keyCounters[i]++;
                            if (i >= 18) {
                                byte[] counters = keyCounters;
                                counters[i] = (byte) -counters[i];
                            }
                        }
                    }
                }
            } else {
                // keysPressed gets the keys pressed since the last frame and keysHeld the keys
                // down now; the pending masks start over.
                keysPressed = pendingKeysPressed;
                keysHeld = currentKeysHeld;
                pendingKeysPressed = 0;
                pendingKeysReleased = 0;
            }
            // While keyLockTime is positive the snapshot is cleared, so input is ignored; the lock
            // counts down by the previous frame's delta, and Integer.MAX_VALUE is never counted
            // down.
            if (keyLockTime > 0) {
                if (Config.TRACK_FRAME_TIME && keyLockTime != Integer.MAX_VALUE) {
                    keyLockTime -= frameDelta;
                }
                resetKeys();
            }
            currentTime = System.currentTimeMillis();
            if (Config.TRACK_FRAME_TIME) {
                // The delta is clamped to 0 to 1000 ms so a clock stepping back or a long stall
                // does not feed a huge step to the game.
                if ((frameDelta = (int) (currentTime - lastFrameTime)) < 0) {
                    frameDelta = 0;
                }
                if (frameDelta > 1000) {
                    frameDelta = 1000;
                }
                lastFrameTime = currentTime;
                totalTime += frameDelta;
            }
            frameCount++;
            try {
                // With a back buffer and a pending flush the frame is drawn off-screen and then
                // copied to the screen at 0, 0 with anchor 20, which is TOP | LEFT.
                if (useBackBuffer && hasPendingFlush()) {
                    currentGraphics = mainGraphics = backBufferGraphics;
                } else {
                    mainGraphics = paintGraphics;
                    currentGraphics = paintGraphics;
                }
                paintFrame();
                if (useBackBuffer && backBufferReady && hasPendingFlush()) {
                    mainGraphics = paintGraphics;
                    currentGraphics = paintGraphics;
                    drawImageSafe(paintGraphics, backBufferImage, 0, 0, 20, true);
                    pendingFlush = 0;
                }
            } catch (Exception e) {
                // An exception from the frame ends the run loop, which then destroys the midlet.
                engineState = -1;
            }
            painting = false;
            GameEngine.paintGraphics = null;
        }
    }

    protected final void startEngine() {
        // Starts only when stopped. Key counter arrays are allocated before the thread starts
        // because paint and the key handlers index them, and the random generator is reseeded from
        // the clock.
        if (engineState < 0) {
            screenWidth = Config.SCREEN_WIDTH;
            screenHeight = Config.SCREEN_HEIGHT;
            if (Config.USE_KEY_COUNTERS) {
                keyStates = new byte[keyCount];
                keyCounters = new byte[keyCount];
            }
            long now = System.currentTimeMillis();
            if (random == null) {
                random = new Random(now);
            } else {
                random.setSeed(now);
            }
            engineState = 0;
            new Thread(this).start();
        }
    }

    @Override
    protected void keyReleased(int keyCode) {
        // In counter mode a release negates a positive counter, keeping the held duration visible
        // for one frame before paint clears it. In bitmask mode the bit is added to the release
        // mask and removed from the held mask.
        if (Config.USE_KEY_COUNTERS) {
            byte key = getGameKey(keyCode);
            if (keyCounters != null && keyCounters[key] > 0) {
                byte[] counters = keyCounters;
                counters[key] = (byte) -counters[key];
            }
        } else {
            int bit = 1 << getGameKey(keyCode);
            pendingKeysReleased |= bit;
            currentKeysHeld = ~bit & currentKeysHeld;
        }
    }

    protected final void resumeEngine() {
        // Acts only after a pause. Resetting every time base keeps the first frame after resuming
        // from treating the paused time as its delta or wait, and keys are cleared so presses from
        // before the pause are dropped.
        if (paused) {
            long now = System.currentTimeMillis();
            currentTime = now;
            lastFrameTime = now;
            wTime = now;
            paused = false;
            attachDisplay();
            if (Config.REPAINT_ON_RESUME && !painting) {
                repaint();
            }
            resetKeys();
        }
    }

    @Override
    protected void d(int x, int y) {
        int state = pointerState;
    }

    @Override
    public void hideNotify() {
        // Hiding the canvas pauses the loop and the audio; showNotify resumes both.
        setPauseState();
    }

    @Override
    protected void e(int x, int y) {
        int state = pointerState;
    }

    @Override
    public void showNotify() {
        resumeEngine();
    }

    @Override
    protected void f(int x, int y) {
        int state = pointerState;
    }

    @Override
    public void run() {
        // The loop runs until engineState goes negative, through an error here or in paint.
        try {
            attachDisplay();
            // Clearing painting here lets paint start drawing frames.
            painting = false;
            while (engineState >= 0) {
                if (!paused) {
                    repaint();
                    if (Config.SERVICE_REPAINTS) {
                        serviceRepaints();
                    }
                    long now = System.currentTimeMillis();
                    // wTime is kept at or below the current time, so if the clock steps back the
                    // wait below is not stretched.
                    wTime = Math.min(wTime, now);
                    // A non-negative sleepTime with USE_SLEEP gives a fixed sleep, where 0 only
                    // yields; otherwise the thread yields until frameInterval ms have passed since
                    // the last wait ended, at 25 FPS until 40 ms have passed.
                    if (Config.USE_SLEEP && sleepTime >= 0) {
                        if (sleepTime == 0) {
                            Thread.yield();
                        } else {
                            Thread.sleep(sleepTime);
                        }
                    } else {
                        while (now - wTime < frameInterval) {
                            Thread.yield();
                            now = System.currentTimeMillis();
                            wTime = Math.min(wTime, now);
                        }
                    }
                    wTime = System.currentTimeMillis();
                    continue;
                }
                // While paused no repaints are requested and the thread only yields.
                wTime = Math.min(wTime, System.currentTimeMillis());
                Thread.yield();
            }
        } catch (Exception e) {
            engineState = -1;
        }
        // On exit the key arrays and the text table are dropped and the midlet is told it is
        // destroyed.
        if (Config.USE_KEY_COUNTERS) {
            keyStates = null;
            keyCounters = null;
        }
        textTable = null;
        callGc();
        midlet.notifyDestroyed();
    }
}
