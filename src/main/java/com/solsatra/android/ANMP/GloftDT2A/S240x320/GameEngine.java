/*
 * Runs a full-screen MIDP game: the constructor installs key tables and shows the canvas,
 * startGame queues run(), and each run() repaints so paint() can advance key states, time the
 * frame and call the subclass's update(), then paces itself and requeues with callSerially until
 * state turns negative. Key events from a(), keyReleased and the pause hooks only change the
 * shared static key arrays and flags, which paint() reads once per frame. Game data comes from a
 * chunked archive whose entries are located by seekChunk and may be LZMA-compressed, decoded by
 * the range decoder here. The archive yields string tables and tagged nested arrays, and a
 * separate resource holds a list of UTF-8 strings. Saved data lives in record 1 of a record store,
 * and the static drawing helpers render gradients, tiled color fills and ARGB blocks onto
 * graphics.
 */
package com.solsatra.android.ANMP.GloftDT2A.S240x320;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import com.solsatra.android.wrapper.ResourceHelper;
import javax.microedition.androidwrapper.Graphics;
import javax.microedition.androidwrapper.Image;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Subclasses supply update(), which paint() calls once per frame with graphics set to that frame's
 * Graphics; nearly all state is static, and instance holds the canvas built last.
 */
public abstract class GameEngine extends javax.microedition.lcdui.Canvas implements Runnable {
	public static Graphics graphics = null;
	private static Graphics defaultGraphics = null;
	private static Graphics currentGraphics = null;
	/**
	 * Logical screen size; startGame resets it to 240x320 and sizeChanged overwrites it with the
	 * real size.
	 */
	static int screenWidth = 240, screenHeight = 320;
	/**
	 * Target milliseconds between frames when threadDelay is negative; 41 ms gives about 24 frames
	 * per second.
	 */
	private static int updateInterval = 41;
	/**
	 * A negative value selects the updateInterval pacing loop in run(); 0 only yields, and a
	 * positive value sleeps that many milliseconds per frame.
	 */
	private static int threadDelay = -1;
	private static Image backBuffer = null;
	private static Graphics backGraphics = null;
	static boolean drawBuffered = true;
	private static int keyDelay = -9999, keyDelayCounter,
			maxKeys = 24, maxButtons = 256;
	/**
	 * keyBuffer per game key: positive is the number of frames held, negative is a released key
	 * with its held count negated, and 0 is idle; prevKeys is the copy taken at the start of each
	 * frame.
	 */
	private static byte prevKeys[], keyBuffer[];
	/**
	 * keyMap is searched first and altKeyMap second; both map Integer key codes to Integer game
	 * codes.
	 */
	private static Hashtable keyMap, altKeyMap;
	// the game's random numbers, seeded with the time when the thread starts
	static Random random;
	static final int border = maxButtons / 2;
	private static int reservedSize = 256;
	private static int reservedOffset = 804;
	/**
	 * Charset for archive strings; with UTF-8, getCachedString uses decodeUtf8 instead of the
	 * String decoder.
	 */
	static String encoding = "UTF-8";
	private static boolean extraOption = false;
	static final boolean optionFlag = false;
	private static boolean stateReset = false;
	static int remainingBlocks = 0;
	static int[][] layerArray = null;
	private static Image cachedImage = null;
	private static Graphics cachedGraphics = null;
	private static int layerIndex = 0;
	private static int layerOffset = 0;
	private static int clipX2;
	private static int clipY2;
	private static int elapsedTotal;
	static int state;
	static long startTime;
	static int frameTime;
	static int playTime;
	static int frameCount;
	static GameEngine instance;
	static int compressionFlag;
	static long gameTime;
	private static Display parent;
	/**
	 * True while a frame's update is running and from construction until run() first clears it, so
	 * paint() neither re-enters update() nor runs it before the loop starts.
	 */
	private static boolean updating;
	private static MIDlet midlet;
	/**
	 * Set by pauseGame and cleared by resumeGame; while it is set, run() keeps requeuing without
	 * painting.
	 */
	static boolean isPaused;
	private static boolean exiting;
    /**
     * Archive resource name; fileCount counts all entries, chunkMap[k] is the first entry id
     * stored in chunk k, and contentSize holds the current chunk's entry offsets plus one end
     * offset.
     */
    private static String fileName;
    private static short fileCount;
    private static int[] contentSize;
    private static short chunkCount;
    private static short[] chunkMap;
    private static int currentChunk;
    /**
     * Set by setCompressionFlag when the current entry's flag byte is 127 or more.
     */
    private static boolean lzmaMotion;
    private static byte[] fileData;
    private static byte[][] stringBytes;
    private static byte[] compressed;
    private static int compressedSize;
    /**
     * Range decoder state for decompressData: codeRange and codeValue are held in longs so they
     * stay unsigned 32-bit values, streamPos indexes compressed, and model holds the 11-bit
     * adaptive bit probabilities.
     */
    private static long codeRange;
    private static long codeValue;
    private static byte[] decompressed;
    private static int streamPos;
    private static short[] model;
    /**
     * Earliest gameTime at which vibrate may call the device again.
     */
    private static long lastFlush;
    /**
     * Counts bytes taken through readByte and fill, apart from readPos.
     */
    private static int bytesRead;
    /**
     * Resource id loaded into each slot, -1 when empty; the string arrays below are indexed by
     * resource id and have 32 entries each.
     */
    private static int[] accumulatedFiles;
    private static byte[][] stringData;
    private static int[] stringCounts;
    private static int[][] stringOffsets;
    private static String[][] cachedStrings;
    private static javax.microedition.rms.UncheckedRecordStore recordStore;
    private static int patternColor;
    private static int[] cachedColorBlock;
    static long timeElapsed;
    /**
     * Open archive stream; readPos counts the bytes consumed from it, which seekChunk uses to
     * choose between skipping forward and reopening.
     */
    private static InputStream baseStream;
    /**
     * 1 opens assets, 3 reads sourceBytes from sourceOffset, and 2 opens nothing.
     */
    private static int sourceType;
    private static byte[] sourceBytes;
    private static int sourceOffset;
    private static int readPos;
    private long updateTime1;

	/**
	 * Sets updating so that no frame runs before startGame's callSerially reaches run(), shows
	 * this canvas full screen, and installs the default key tables.
	 */
	public GameEngine(Object app, Object display) {
		instance = this;
		state = -1;
		updating = true;

		midlet = (MIDlet) app;
		parent = (Display) display;
		initState();
		altKeyMap = new Hashtable();
		keyMap = new Hashtable();

		// Digit keys 0 to 9 (codes 48 to 57) map to game codes; for example 50 ('2') gives 1, 56
		// ('8') gives 2, 52 gives 3, 54 gives 4 and 53 gives 5.
		keyMap.put(new Integer(48), new Integer(6));
		keyMap.put(new Integer(49), new Integer(7));
		keyMap.put(new Integer(50), new Integer(1));
		keyMap.put(new Integer(51), new Integer(9));
		keyMap.put(new Integer(52), new Integer(3));
		keyMap.put(new Integer(53), new Integer(5));
		keyMap.put(new Integer(54), new Integer(4));
		keyMap.put(new Integer(55), new Integer(13));
		keyMap.put(new Integer(56), new Integer(2));
		keyMap.put(new Integer(57), new Integer(15));

		// '#' (35) and '*' (42) map to 17 and 16; key codes -6 and -7 map to 18 and 19, which
		// paint() turns into one-frame presses.
		keyMap.put(new Integer(35), new Integer(17));
		keyMap.put(new Integer(42), new Integer(16));
		keyMap.put(new Integer(-6), new Integer(18));
		keyMap.put(new Integer(-7), new Integer(19));

		// Used only when keyMap has no entry; codes 19, 20 and 23 give 1, 2 and 5, the same game
		// codes as '2', '8' and '5'.
		altKeyMap.put(new Integer(23), new Integer(5));
		altKeyMap.put(new Integer(19), new Integer(1));
		altKeyMap.put(new Integer(20), new Integer(2));
		// The left and right pad keys (21 and 22) map to 3 and 4.
		altKeyMap.put(new Integer(21), new Integer(3));
		altKeyMap.put(new Integer(22), new Integer(4));

		// Seeds the frame clock so that the first frameTime is measured from construction.
		timeElapsed = System.currentTimeMillis();
		updateTime1 = timeElapsed;
	}

	// Reads len bytes into b from position 0; the offset argument is ignored.
	private static int fill(InputStream is, byte[] b, int off, int len) {
		// Loops because read may return fewer bytes than asked; an exception stops the loop, and
		// len is returned and added to bytesRead either way.
		int read;
		int pos = 0;
		int remaining = len;

		while (remaining > 0) {
			try {
				read = is.read(b, pos, remaining);
			} catch (Exception ex) {
				break;
			}

			pos += read;
			remaining -= read;
		}

		bytesRead += len;
		return len;
	}

	public static final InputStream openResourceFrom(Class cls, String name) {
		return ResourceHelper.openAsset(name);
	}

	public static InputStream openResource(String x) {
		return openResourceFrom("".getClass(), x);
	}

	/**
	 * Reads one tagged value: a header byte whose high nibble is the element width or nesting
	 * kind, whose low three bits are the kind, and whose bit 3 selects a 16-bit rather than 8-bit
	 * length. Kinds 0 to 2 are byte, short and int arrays, with type 0 or 1 values read as signed
	 * bytes or shorts and widened; kinds 3 and up are nested arrays whose elements are read
	 * recursively. Any exception at this level yields null.
	 */
	private static Object readObject(InputStream src) {
		Object dest = null;
		try {
			int header = readByte(src);
			int type = header >> 4;
			int id = header & 7;
			int length;

			// Example: header 0x12 is type 1, kind 2 and an 8-bit length, so it reads one length
			// byte and then that many little-endian shorts into an int[].
			if ((header & 8) != 0) {
				length = readShort(src);
			} else
				length = readByte(src);

			switch (id) {
			case 0:
				dest = new byte[length];
				for (int i = 0; i < length; i++)
					((byte[]) dest)[i] = (byte) readByte(src);
				break;
			case 1:
				dest = new short[length];
				if (type == 0) {

					for (int i = 0; i < length; i++)
						((short[]) dest)[i] = (byte) readByte(src);
				} else {

					for (int i = 0; i < length; i++)
						((short[]) dest)[i] = (short) readShort(src);
				}
				break;
			case 2:
				dest = new int[length];
				if (type == 0) {

					for (int i = 0; i < length; i++)
						((int[]) dest)[i] = (byte) readByte(src);
				} else if (type == 1) {

					for (int i = 0; i < length; i++)
						((int[]) dest)[i] = (short) readShort(src);
				} else {

					for (int i = 0; i < length; i++)
						((int[]) dest)[i] = readInt(src);
				}
				break;
			default:
				// id & 3 picks the element base type (0 byte, 1 short, otherwise int); type 2
				// makes a two-level array and any other type a three-level one. Example: 0x2C has
				// type 2, kind 4 and a 16-bit length, giving byte[length][].
				switch (id & 3) {
				case 0:
					if (type == 2)
						dest = new byte[length][];
					else
						dest = new byte[length][][];
					break;
				case 1:
					if (type == 2)
						dest = new short[length][];
					else
						dest = new short[length][][];
					break;
				default:
					if (type == 2)
						dest = new int[length][];
					else
						dest = new int[length][][];
					break;
				}

				for (int i = 0; i < length; i++)
					((Object[]) dest)[i] = readObject(src);
			}
		} catch (Exception ex) {
			dest = null;
		}
		return dest;
	}

	/**
	 * Decodes imageLength bytes starting at index 0 of imageData.
	 */
	public static final Image createImage(byte[] imageData, int imageOffset, int imageLength) {
		return Image.createImage(imageData, 0, imageLength);
	}

	static final Image createImageFromPixels(int[] rgb, int width, int height, boolean alpha) {
		return Image.createRGBImage(rgb, width, height, alpha);
	}

	/**
	 * Little-endian: i[x] is the low byte and i[x+1] the high one, sign-extended to short; bytes
	 * 0x34 and 0x12 give 0x1234.
	 */
	static short readShortAt(byte[] i, int x) {
		return (short) (i[x] & 255 | (i[x + 1] & 255) << 8);
	}

	/**
	 * Forces full alpha, so x, y and z must already be in the range 0 to 255.
	 */
	private static void setColorRgb(int x, int y, int z) {
		graphics.setColor(0xff000000 | x << 16 | y << 8 | z);
	}

	/**
	 * Fills the triangle with corners (x,y), (z,w) and (h,w2).
	 */
	final static void drawRegion(int x, int y, int z, int w, int h, int w2) {
		graphics.fillTriangle(x, y, z, w, h, w2);
	}

	/**
	 * Draws one line per column or row, with the color stepped in 16.16 fixed point. Mode 4 runs
	 * from the right edge leftward and mode 8 from the left edge rightward, both with vertical
	 * lines; mode 16 runs from the bottom up and mode 32 from the top down, with horizontal lines.
	 * st_argb is the first line's color, only the RGB bytes are used, and any other mode draws
	 * nothing.
	 */
	public static void drawGradientRect(int x, int y, int w, int h,
			int st_argb, int en_argb, int mode) {
		final int color_mask_fixed_point = 16;
		int start_r = (st_argb >> 16) & 0xff;
		int start_g = (st_argb >> 8) & 0xff;
		int start_b = st_argb & 0xff;
		int range_r = ((en_argb >> 16) & 0xff) - start_r;
		int range_g = ((en_argb >> 8) & 0xff) - start_g;
		int range_b = (en_argb & 0xff) - start_b;
		int x2 = w + x - 1;
		int y2 = h + y - 1;
		int en_r;
		int en_g;
		int en_b;
		int steps;

		start_r <<= color_mask_fixed_point;
		start_g <<= color_mask_fixed_point;
		start_b <<= color_mask_fixed_point;
		if (mode == 4) {
			// steps is one less than the line count, so the last line lands on en_argb; because
			// steps is a divisor, the rectangle needs at least two lines in the gradient
			// direction. Example: w 11 with red going from 0 to 200 gives steps 10 and a red step
			// of 20.
			steps = x2 - x;
			en_r = (range_r << color_mask_fixed_point) / steps;
			en_g = (range_g << color_mask_fixed_point) / steps;
			en_b = (range_b << color_mask_fixed_point) / steps;
			for (; x2 >= x; x2--) {
				setColorRgb(start_r >> color_mask_fixed_point, start_g
						>> color_mask_fixed_point, start_b >> color_mask_fixed_point);
				// setClipRaw draws a line here, from (x2,y) to (x2,y2).
				setClipRaw(graphics, x2, y, x2, y2);
				start_r += en_r;
				start_g += en_g;
				start_b += en_b;
			}
		} else if (mode == 8) {
			steps = x2 - x;
			en_r = (range_r << color_mask_fixed_point) / steps;
			en_g = (range_g << color_mask_fixed_point) / steps;
			en_b = (range_b << color_mask_fixed_point) / steps;
			for (; x <= x2; x++) {
				setColorRgb(start_r >> color_mask_fixed_point, start_g
						>> color_mask_fixed_point, start_b >> color_mask_fixed_point);
				setClipRaw(graphics, x, y, x, y2);
				start_r += en_r;
				start_g += en_g;
				start_b += en_b;
			}
		} else if (mode == 16) {
			steps = y2 - y;
			en_r = (range_r << color_mask_fixed_point) / steps;
			en_g = (range_g << color_mask_fixed_point) / steps;
			en_b = (range_b << color_mask_fixed_point) / steps;
			for (; y2 >= y; y2--) {
				setColorRgb(start_r >> color_mask_fixed_point, start_g
						>> color_mask_fixed_point, start_b >> color_mask_fixed_point);
				setClipRaw(graphics, x, y2, x2, y2);
				start_r += en_r;
				start_g += en_g;
				start_b += en_b;
			}
		} else if (mode == 32) {
			steps = y2 - y;
			en_r = (range_r << color_mask_fixed_point) / steps;
			en_g = (range_g << color_mask_fixed_point) / steps;
			en_b = (range_b << color_mask_fixed_point) / steps;
			for (; y <= y2; y++) {
				setColorRgb(start_r >> color_mask_fixed_point, start_g
						>> color_mask_fixed_point, start_b >> color_mask_fixed_point);
				setClipRaw(graphics, x, y, x2, y);
				start_r += en_r;
				start_g += en_g;
				start_b += en_b;
			}
		}
	}

	/**
	 * Loads the string table stored in entry 0 of archive resName into slot 0, replacing whatever
	 * resource slot 0 held. The first seekChunk only reads entry 0's flag byte to set lzmaMotion;
	 * decompressData then seeks again, which reopens the stream because readPos is already past
	 * the entry start.
	 */
	static void loadChunk(String resName, int packedId) {
		// prepara
		releaseChunk(0);

		// Lee metadatos del archivo
		openArchive(resName);
		seekChunk(0);

		// Inicializa metadatos si es necesario
		if (accumulatedFiles == null) {
			// The per-resource string arrays are created once, on first use.
			accumulatedFiles = new int[32];
			for (int i = 0; i < 32; i++) {
				accumulatedFiles[i] = -1;
			}
			stringData = new byte[32][];
			stringOffsets = new int[32][];
			stringCounts = new int[32];
			cachedStrings = new String[32][];
		}

		// Lee y guarda información extendida.
		if (lzmaMotion) {
			// For a compressed entry the header is parsed from the decompressed bytes; otherwise
			// it is read straight from baseStream, which is already positioned after the flag
			// byte.
			byte[] blockData = decompressData(0);
			ByteArrayInputStream inputStream = new ByteArrayInputStream(blockData);
			accumulatedFiles[0] = readChunkHeader(inputStream);

		} else
			accumulatedFiles[0] = readChunkHeader(baseStream);

		// cierra el archivo
		releaseSource();

		// crea 'cachedStrings'
		loadStrings(accumulatedFiles[0]);

	}

	/**
	 * Keeps save data as a single record: record 1 is overwritten when the store has any record,
	 * and otherwise the payload is added. Record store errors are dropped and the store is closed
	 * either way; a null payload throws before the store is opened.
	 */
	static void writeRecord(String name, byte[] payload) {
		int size = payload.length;
		try {
			openRecordStore(name);
			if (recordStore.getNumRecords() > 0)
				recordStore.setRecord(1, payload, 0, size);
			else
				recordStore.addRecord(payload, 0, size);
		} catch (javax.microedition.rms.RecordStoreException rse)
		{
		}
		closeRecordStore();
		return;
	}

	/**
	 * Sets the clip rectangle; drawLayer uses it to narrow the clip and then restore it.
	 */
	final static void fillRectRaw(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}

	/**
	 * Fills an arc of the oval bounded by x, y, w and h, starting at angle w2 and spanning h2
	 * degrees.
	 */
	final static void drawRegionRaw(Graphics g, int x,
			int y, int w, int h, int w2, int h2) {
		g.fillArc(x, y, w, h, w2, h2);
	}

	/**
	 * Blits a block of ARGB pixels in screen coordinates; the translation is removed for the call
	 * and restored on every exit path. Only when g is defaultGraphics is the block cropped to
	 * clipWidth by clipHeight, and a block wholly outside that area is skipped; other targets get
	 * the values unchanged. start is the first pixel, row scan lines into the source.
	 */
	public static final void drawScaledPixels(Graphics g,
			int clipWidth, int clipHeight, int[] pixels, int scanLength, int offset,
			int row, int x, int y, int width, int height,
			boolean alpha) {
		int tx = g.getTranslateX();
		int ty = g.getTranslateY();
		g.translate(-tx, -ty);
		int px = x + tx;
		int py = y + ty;
		int start = offset + row * scanLength;
		int drawY;
		int drawX;
		if (g == defaultGraphics) {
			if (px >= clipWidth || px + width <= 0 || py >= clipHeight
					|| py + height <= 0) {
				g.translate(tx, ty);
				return;
			}
			// Cropping the left edge moves start right by the hidden columns: px -5 with width 20
			// gives drawX 0, start + 5 and width 15. The top edge is cropped the same way, in
			// whole scan lines.
			if (px <= 0) {
				drawX = 0;
				start -= px;
				width += px;
			} else
				drawX = px;
			if (drawX + width >= clipWidth)
				width = clipWidth - drawX;
			if (py + height >= clipHeight)
				height = clipHeight - py;
			if (py <= 0) {
				height += py;
				drawY = 0;
				start -= py * scanLength;
			} else
				drawY = py;
		} else {
			drawY = py;
			drawX = px;
		}
		g.drawRGB(pixels, start, scanLength, drawX, drawY, width, height, alpha);
		g.translate(tx, ty);
	}

	/**
	 * When transform is non-zero, the pixels go through BitmapFont2.transformPixels first; the 0x4
	 * bit swaps width and height, and the swapped width also becomes the scan length. The result
	 * is drawn at x, y relative to the current translation, which is cleared for drawRGB and then
	 * put back.
	 */
	static final void drawTransformedPixels(
			Graphics g, int[] pixels, int offset, int scanLength,
			int x, int y, int width, int height, boolean alpha,
			boolean reservedFlag, int transform, int reservedValue, boolean reservedFlag2) {
		int rows;
		int[] data;
		if (transform != 0) {
			if ((transform & 0x4) != 0) {
				// ancho y alto se intercambian
				rows = width;
				width = height;
				scanLength = height;
			} else {
				rows = height;
			}
			data = BitmapFont2.transformPixels(pixels, width, rows, transform, null);
		} else {
			rows = height;
			data = pixels;
		}
		int tx = g.getTranslateX();
		int ty = g.getTranslateY();
		g.translate(-tx, -ty);
		g.drawRGB(data, offset, scanLength, x + tx, y + ty,
				width, rows, alpha);
		g.translate(tx, ty);
	}

	/**
	 * Asigna un código de juego a un código de tecla.
	 */
	public static void putKeyMapping(boolean replace, int keyCode, int gameCode) {
		// Any earlier entry for keyCode is dropped before the new one is put, so each key code
		// maps to one game code; altKeyMap is not touched.
		Integer keyCodeObj = new Integer(keyCode);
		Object value = keyMap.get(keyCodeObj);
		if (value != null)
			keyMap.remove(keyCodeObj);

		keyMap.put(keyCodeObj, new Integer(gameCode));
	}

	/**
	 * Computes value * 256 / max rounded to the nearest integer by working at twice the scale and
	 * halving: value 1 and max 3 give 512 / 3 = 170, plus 1 is 171, halved is 85. max must be
	 * non-zero.
	 */
	final static int scaleValue(int value, int max) {
		return (int) ((((long) value << 8) << 1) / max + 1L) >> 1;
	}

	/**
	 * Returns -1 at end of stream without counting it.
	 */
	private static int readByte(InputStream is) throws IOException {
		int b = is.read();
		if (b >= 0)
			bytesRead++;

		return b;
	}

	// Reads len bytes into b from position 0; the offset argument is ignored.
	private static int readBytes(byte[] b, int off, int len) {
		// Same loop as fill but on baseStream, and it advances readPos by len, which seekChunk
		// relies on to know the stream position.
		int read;
		int offset = 0;
		int remaining = len;

		while (remaining > 0) {
			try {
				read = baseStream.read(b, offset, remaining);
			} catch (Exception ex) {
				break;
			}

			offset += read;
			remaining -= read;
		}

		readPos += len;
		return len;
	}

	/**
	 * Renders an ARGB gradient, alpha included, through drawRGB. Modes 16 and 32 vary along the
	 * height and the others along the width; for the same mode, the end that gets argbA matches
	 * drawGradientRect (4 right, 8 left, 16 bottom, 32 top). The gradient is built once in the
	 * scratch buffer, as many lines as fit, and then stamped repeatedly across the span. It needs
	 * at least two pixels along the gradient direction.
	 */
	public static void fillGradient(int x, int y, int w, int h,
			int argbA, int argbB, int mode) {
		int steps, span;

		if (mode != 16 && mode != 32) {
			span = h;
			steps = w;
		} else {
			span = w;
			steps = h;
		}

		// Modes 8 and 32 start from argbA, so the colors are swapped to keep the first pixel equal
		// to argbB.
		if (mode != 4 && mode != 16) {
			int tmp = argbB;
			argbB = argbA;
			argbA = tmp;
		}
		int[] buff = BitmapFont2.getScratchBuffer(null);

		int rows;
		// rows is how many copies of the gradient line fit in the buffer, capped at span; for
		// example, a buffer of 4096 ints and w 240 in mode 4 give 17 rows.
		if (span < buff.length / steps)
			rows = span;
		else
			rows = buff.length / steps;

		int aa = argbB >>> 24;
		int ra = (argbB >> 16) & 0xff;
		int ga = (argbB >> 8) & 0xff;
		int ba = argbB & 0xff;
		int rb = (argbA >> 16) & 0xff;
		int gb = (argbA >> 8) & 0xff;
		int bb = argbA & 0xff;
		steps--;
		int da = ((argbA >>> 24) - aa << 16) / steps;
		int dr = (rb - ra << 16) / steps;
		int dg = (gb - ga << 16) / steps;
		int db = (bb - ba << 16) / steps;
		int count = steps + 1;
		int a = aa << 16;
		int r = ra << 16;
		int g = ga << 16;
		int b = ba << 16;

		int skip, stride;
		// Modes 4 and 8 write each color down a column of rows pixels with stride w, and skip
		// brings ci back to the top of the next column. Modes 16 and 32 write each color as a run
		// of rows consecutive pixels, which, read with scan length rows, is one row of an image
		// rows pixels wide.
		if (mode != 4 && mode != 8) {
			stride = 1;
			skip = 0;
		} else {
			skip = -(w * rows) + 1;
			stride = w;
		}

		int color = argbB;
		int ci = 0;
		int i = 0;
		while (i < count) {
			int n = rows;
			while (--n >= 0) {
				buff[ci] = color;
				ci += stride;
			}
			a += da;
			r += dr;
			g += dg;
			b += db;
			i++;
			// Repacks the 16.16 channels: a << 8 puts alpha's integer part in the top byte, and
			// each color channel's integer part is masked into its own byte.
			color = a << 8 & ~0xffffff | 0xff0000 & r | g >> 8 & 0xff00 | b >> 16 & 0xff;
			ci += skip;
		}

		// Modes 16 and 32 stamp strips rows pixels wide from left to right, and modes 4 and 8
		// stamp strips rows pixels high from top to bottom, with the last strip cut to what is
		// left of span. Any other mode draws nothing.
		if (mode != 4 && mode != 8) {
			if (mode == 16 || mode == 32) {
				while (span > 0) {
					drawTransformedPixels(graphics, buff, 0, rows, x, y, rows < span ? rows : span,
							h, true, true, 0, -1, true);
					span -= rows;
					x += rows;
				}
			}
		} else {
			while (span > 0) {
				drawTransformedPixels(graphics, buff, 0, w, x, y, w,
						rows < span ? rows : span, true, true, 0, -1, true);
				span -= rows;
				y += rows;
			}
		}
	}

	// Abre el archivo y lee su índice de bloques
	static final void openArchive(String name) {
		// Reopens only when the name differs from the open one or either name is null; seekChunk
		// clears fileName to force a fresh read of the header. The header holds the entry count,
		// the chunk count and one first-entry id per chunk, each an unsigned little-endian short,
		// followed by chunk 0's offset table. readPos counts these header bytes, so the offsets
		// are absolute positions in the file.
		sourceType = 1;
		if (fileName == null || name == null || name.compareTo(fileName) != 0) {
			releaseSource();
			fileName = name;
			sourceBytes = null;
			sourceOffset = 0;
			baseStream = openStream(fileName);
			fileCount = (short) readUnsignedShort();
			chunkMap = new short[chunkCount = (short) readUnsignedShort()];
			for (int i = 0; i < chunkCount; i++) {
				chunkMap[i] = (short) readUnsignedShort();
			}
			currentChunk = 0;
			loadChunkSizes();
		}
	}

	static final void setGraphics(Graphics g) {
		graphics = (g == null ? defaultGraphics : g);
	}

	/**
	 * Draws a line from (x,y) to (w,h); the gradient code passes line end points here.
	 */
	final static void setClipRaw(Graphics g, int x, int y, int w, int h) {
		g.drawLine(x, y, w, h);
	}

	/**
	 * Draws an arc outline, taking the same arguments as drawRegionRaw.
	 */
	final static void setDrawRegion(Graphics g, int x, int y, int w, int h, int w2, int h2) {
		g.drawArc(x, y, w, h, w2, h2);
	}

	/**
	 * Little-endian unsigned 16-bit value; at end of stream the -1 bytes mask to 0xff, so it
	 * yields 0xffff.
	 */
	private static int readShort(InputStream is) throws IOException {
		return readByte(is) & 255 | (readByte(is) & 255) << 8;
	}

	/**
	 * getX, getY, getWidth and getHeight return the clip rectangle of g.
	 */
	final static int getX(Graphics g) {
		return g.getClipX();
	}

	/**
	 * Formatea un número con separador de miles según el tipo de formato.
	 */
	static String formatNumber(int value, int type) {
		// Splits the number into groups of three digits from the right, pads inner groups with
		// zeros, and puts the separator between groups. Types 0, 7, 8 and 9 use a comma, 1, 3 and
		// 5 a period, and 12 and 13 a space; 2, 4, 6 and 10 use no separator below 10000 and a
		// space from there up, while 11 and 14 use none below 10000 and a period from there up.
		// Unknown types and values under 1000, including all negatives, print plainly.
		int d, u;
		int num = value;
		String result;
		String separator = " ";
		result = "";

		if (num >= 1000) {

			switch (type) {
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
				if (num < 10000)
					separator = "";
				break;
			case 11:
			case 14:
				if (num < 10000)
					separator = "";
				else
					separator = ".";
				break;
			case 12:
			case 13:
				break;
			default:
				return new StringBuffer().append("").append(value).toString();
			}

			d = num % 1000;
			if (d < 0)
				d = -d;
			u = num / 1000;
			// Example, 1234567 with type 0: the groups are 567, then 234 with a comma before it,
			// and when u reaches 0 the top group 1 is written unpadded, giving 1,234,567. For
			// 1000000 the zero groups pad to 000, giving 1,000,000.
			while (d != 0 || u != 0) {

				if (d < 10) {
					result = new StringBuffer().append("00")
							.append(d < 0 ? -d : d).append(result)
							.toString();
				} else if (d < 100) {
					result = new StringBuffer().append("0")
							.append(d < 0 ? -d : d).append(result)
							.toString();
				} else {
					result = new StringBuffer().append(d < 0 ? -d : d)
							.append(result).toString();
				}

				d = u % 1000;
				u = u / 1000;
				if (u != 0) {
					result = new StringBuffer().append(separator)
							.append(result).toString();
				} else if (d != 0) {
					result = new StringBuffer().append(d)
							.append(separator).append(result).toString();
					d = 0;
				}
			}
		} else {
			result = new StringBuffer().append("").append(num)
					.toString();
		}

		return result;
	}

	/**
	 * Decodes one-, two- and three-byte UTF-8 sequences into chars; output is sized to length_
	 * because a sequence never yields more chars than bytes. The three-byte test comes first,
	 * since a byte with the 0xE0 prefix would also pass the two-byte 0xC0 test. A truncated or
	 * malformed sequence makes the whole result empty. Example: bytes C3 A9 give (3 << 6) | 0x29 =
	 * 0xE9.
	 */
	private static String decodeUtf8(byte[] data, int start, int length_) {
		char[] output = new char[length_];
		int clip = start + length_;
		int outPtr_ = 0;

		for (; start < clip; outPtr_++) {
			if ((data[start] & 0x80) == 0) {
				output[outPtr_] = (char) data[start];
				start++;
			} else if ((data[start] & 0xe0) == 0xe0 && start + 2 < clip
					&& (data[start + 1] & 0xc0) == 0x80
					&& (data[start + 2] & 0xc0) == 0x80) {
				output[outPtr_] = (char) ((data[start] & 0xf) << 12
						| (data[start + 1] & 0x3f) << 6 | data[start + 2]
						& 0x3f);
				start += 3;
			} else if ((data[start] & 0xc0) == 0xc0 && start + 1 < clip
					&& (data[start + 1] & 0xc0) == 0x80) {
				output[outPtr_] = (char) ((data[start] & 0x1f) << 6 | data[start + 1] & 0x3f);
				start += 2;
			} else {
				return "";
			}
		}

		return new String(output, 0, outPtr_);
	}

	/**
	 * Set while the MIDlet is being destroyed: the loop then ends without notifying it again.
	 */
	static void setExiting(boolean value) {
		exiting = value;
	}

	/**
	 * Pausa el juego.
	 */
	protected static void pauseGame() {
		// Only the first call while the game is running has an effect, so SoundMixer.flush runs
		// once per pause; hideNotify calls this.
		if (!isPaused) {
			isPaused = true;
			SoundMixer.flush();

		}
		return;
	}

	/**
	 * Reads the one-time list of UTF-8 strings used by getUtf8String: a count byte, then for each
	 * string a length byte and its bytes, so each string holds at most 255 bytes. The archive
	 * stream and readPos are saved and restored around it, so an archive position in progress is
	 * kept. Nothing is read while stringBytes is set; run() clears it when the loop ends.
	 */
	static void loadStringTable(String resName) {
		if (stringBytes == null) {

			InputStream savedBase = baseStream;
			int savedPos = readPos;
			baseStream = openStream(resName);
			int totalBlocks = readUnsignedByte();
			stringBytes = new byte[totalBlocks][];

			for (int bi = 0; bi < totalBlocks; bi++) {
				int blockSize = readUnsignedByte();
				stringBytes[bi] = new byte[blockSize];
				readBytes(stringBytes[bi], 0, blockSize);
			}

			try {
				baseStream.close();
			} catch (Exception ex) {
			}

			baseStream = savedBase;
			readPos = savedPos;
		}
	}

	/**
	 * Fills the rectangle with the current color.
	 */
	final static void drawFrameSprites(Graphics g, int x, int y, int w, int h) {
		g.fillRect(x, y, w, h);
	}

	/**
	 * Returns entry idx of the open archive, decompressed when its flag byte says so.
	 */
	final static byte[] decompressChunk(int idx) {

		return decompressData(idx);
	}

	/**
	 * Little-endian 32-bit value built from four readByte calls.
	 */
	private static int readInt(InputStream is) throws IOException {
		return (readByte(is) & 255 | (readByte(is) & 255) << 8
				| (readByte(is) & 255) << 16 | (readByte(is) & 255) << 24);
	}

	final static int getY(Graphics g) {
		return g.getClipY();
	}

	/**
	 * Reads the tagged value stored in archive entry 3. bytesRead is zeroed first so that, when
	 * reading straight from baseStream, the bytes readObject took can be added to readPos, keeping
	 * seekChunk's position right.
	 */
	final static Object readObjectAt(int chunkId) {
		seekChunk(3);

		bytesRead = 0;
		Object o = null;
		if (lzmaMotion) {
			byte[] blockData = decompressData(3);
			InputStream inputStream = new ByteArrayInputStream(blockData);

			o = readObject(inputStream);
		} else {
			o = readObject(baseStream);
			readPos += bytesRead;
		}

		return o;
	}

	final static void setOffsetRaw(Graphics g, int x, int y, int w, int h) {
		g.drawRect(x, y, w, h);
	}

	/**
	 * Returns false on any exception as well as when the MIDlet refuses the request.
	 */
	final static boolean platformRequest(String i) {
		boolean x = false;
		try {
			x = midlet.platformRequest(i);
		} catch (Exception ex) {
			x = false;
		}
		return x;
	}

	/**
	 * Parses a string resource: a resource id byte, a string count capped at 1024 to fit the
	 * 10-bit index of getCachedString, that many end offsets as 32-bit little-endian values, then
	 * the text bytes, whose total length is the last offset. Slot 0 of the offsets stays 0, so
	 * string i spans offsets i to i + 1. Any exception keeps what was read so far and still
	 * returns the id.
	 */
	private static int readChunkHeader(InputStream inputStream) {
		int id = 0;

		try {

			id = readByte(inputStream);
			stringCounts[id] = readInt(inputStream);
			if (stringCounts[id] > 0x400)
				stringCounts[id] = 0x400;

			stringOffsets[id] = new int[stringCounts[id] + 1];
			for (int i = 1; i < stringCounts[id] + 1; i++)
				stringOffsets[id][i] = readInt(inputStream);

			stringData[id] = new byte[stringOffsets[id][stringCounts[id]]];
			fill(inputStream, stringData[id], 0, stringData[id].length);
		} catch (Exception ex) {
		}

		return id;
	}

	/**
	 * Returns the string at idx from loadStringTable's list, or an empty string when idx is past
	 * its end or decoding fails; loadStringTable must have run first.
	 */
	static String getUtf8String(int idx) {
		String utf8String = "";
		if (idx >= stringBytes.length) {
			utf8String = "";
		} else {
			try {
				utf8String = new String(stringBytes[idx], "UTF-8");
			} catch (Exception e2) {
				return "";
			}
		}
		return utf8String;
	}

	/**
	 * Rellena con 'cachedColorBlock' la intersección del rectángulo con el
	 * área de recorte actual, en bloques de 16x16.
	 */
	public static void drawLayer(Graphics g, int x,
			int y, int w, int h) {
		// Needs setFillColor to have run first. The clip is narrowed to the overlap so that
		// partial tiles are cut at its edges, and the saved clip is restored at the end.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();

		int left = (x > clipX ? x : clipX);
		int top = (y > clipY ? y : clipY);
		int width = ((x + w < clipX + clipW) ? x + w : clipX + clipW) - left;
		int height = ((y + h < clipY + clipH) ? y + h : clipY + clipH) - top;
		if (width > 0 && height > 0) {

			fillRectRaw(g, left, top, width, height);
			// Under 256 pixels the whole area fits in the 256-entry block, so one drawRGB with
			// scan length width covers it; every entry has the same color, so the layout does not
			// matter.
			if (width * height < 16 * 16) {

				drawTransformedPixels(g, cachedColorBlock, 0, width, left,
						top, width, height, true, true, 0, -1, true);

			} else {

				int right = width + left;
				int bottom = height + top;

				// Larger areas are tiled with 16 by 16 stamps from the top-left corner; the last
				// row and column overhang and are cut by the clip.
				for (int cx = left; cx < right; cx += 16) {

					for (int cy = top; cy < bottom; cy += 16) {

						drawTransformedPixels(g, cachedColorBlock, 0, 16, cx, cy,
								16, 16, true, true, 0, -1, true);

					}
				}
			}

			fillRectRaw(g, clipX, clipY, clipW, clipH);

		}
	}

	/**
	 * Returns record 1 of the named store, or null.
	 */
	static byte[] loadRecordBytes(String string) {
		return readRecord(string);
	}

	final static int getWidth(Graphics g) {
		return g.getClipWidth();
	}

	final static int getHeight(Graphics g) {
		return g.getClipHeight();
	}

	/**
	 * Opens according to sourceType: 3 wraps the rest of sourceBytes from sourceOffset in memory,
	 * 1 opens the named asset, and 2 or any other value returns null.
	 */
	private static InputStream openStream(String fileName) {
		InputStream inputStream = null;

		if (sourceType == 3) {
			inputStream = new ByteArrayInputStream(sourceBytes, sourceOffset,
					(sourceBytes.length - sourceOffset));
		} else if (sourceType == 2) {
		} else if (sourceType == 1) {
			inputStream = openResource(fileName);
		}

		return inputStream;
	}

	/**
	 * Calls parent.vibrate(dt) at most once per 200 ms of game time.
	 */
	public static void vibrate(int dt) {
		// Exceptions from the device call are swallowed. gameTime only advances in paint, so the
		// gap is measured between frame timestamps.
		try {
			if (lastFlush < gameTime) {
				parent.vibrate(dt);
				lastFlush = gameTime + 200;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * index packs the resource id in the bits above 10 and the string number in the low 10: 2053
	 * is resource 2, string 5. Before loadStrings has cached the resource, it decodes straight
	 * from stringData and returns null for an empty string or on any error, such as a missing
	 * resource; afterwards it reads the cache.
	 */
	static String getCachedString(int index) {
		int fileId = index >> 10;
		index &= 1023;
		String string = null;
		if (cachedStrings == null || cachedStrings[fileId] == null) {

			try {
				int length = stringOffsets[fileId][index + 1]
						- stringOffsets[fileId][index];

				if (length == 0)
					return null;

				return !encoding.equals("UTF-8") ? new String(
						stringData[fileId], stringOffsets[fileId][index],
						length, encoding) : decodeUtf8(stringData[fileId],
						stringOffsets[fileId][index], length);
			} catch (Exception ex)
			{
			}
			return string;
		}

		string = cachedStrings[fileId][index];

		return string;
	}

	/**
	 * Closes the archive stream, which resets readPos, and drops the in-memory source when
	 * sourceType is 3.
	 */
	final static void releaseSource() {
		closeStream();

		if (sourceType == 3)
			sourceBytes = null;
	}

	final static boolean hasGraphics(Graphics g) {
		return g != null;
	}

	/**
	 * Resets the layer bookkeeping: the clip bounds go back to the screen size and a fresh table
	 * of 14 layer arrays is made.
	 */
	final static void resetState() {
		remainingBlocks = 0;
		elapsedTotal = 0;
		clipX2 = screenWidth;
		clipY2 = screenHeight;
		layerArray = new int[14][];

		layerIndex = 0;
		stateReset = true;
	}

	/**
	 * Precalcula un arreglo con los colores y facilita dibujar llenando un
	 * determinado área.
	 * 
	 * @param color
	 *            El color de relleno
	 */
	public static void setFillColor(int color) {
		// The 256-entry block is refilled only when the color changes or the block has not been
		// created yet; drawLayer draws from it.
		if (color != patternColor || cachedColorBlock == null) {
			patternColor = color;
			if (cachedColorBlock == null)
				cachedColorBlock = new int[256];

			for (int i = 256; i > 0;)
				cachedColorBlock[--i] = color;

		}
	}

	/**
	 * writeRecord and readRecord always pair this with closeRecordStore.
	 */
	private static void openRecordStore(String recordName) {
		recordStore = javax.microedition.rms.UncheckedRecordStore.open(recordName, true);
	}

	/**
	 * Decodes a bit tree of numBits bits.
	 */
	private static int decodeBits(int baseIndex, int numBits) {
		// Walks the tree from the root at context 1, appending each decoded bit on the right, most
		// significant bit first; subtracting 1 << numBits drops the leading 1. Example: the 3 bits
		// 1, 0, 1 take the context from 1 to 3, 6 and 13, returning 5.
		int context = 1;

		for (int i = numBits; i > 0; i--)
			context = decodeBit(baseIndex + context) + (context << 1);

		return context - (1 << numBits);
	}

	/**
	 * Switches to full-screen mode and makes this canvas the current displayable if it is not
	 * already; resumeGame repeats this after a pause.
	 */
	private void initState() {
		setFullScreenMode(true);

		if (parent != null && parent.getCurrent() != this)
			parent.setCurrent(this);
	}

	/**
	 * elapsedTotal is cleared by resetState.
	 */
	final static void addElapsed(int i) {
		elapsedTotal += i;
	}

	/**
	 * Returns record 1 when the store has any record, otherwise null; store errors also give null,
	 * and the store is closed either way.
	 */
	private static byte[] readRecord(String string) {
		byte[] results = null;
		try {
			openRecordStore(string);
			results = recordStore.getNumRecords() > 0 ? recordStore.getRecord(1) : null;
		} catch (javax.microedition.rms.RecordStoreException rse)
		{
		}
		closeRecordStore();
		return results;
	}

	/**
	 * LZMA length decoder: a choice bit picks lengths 0 to 7 from a 3-bit tree selected by state,
	 * a second choice bit picks 8 to 15 from another per-state tree, and otherwise a shared 8-bit
	 * tree gives 16 to 271. Each per-state tree takes 8 probabilities, hence state << 3; the
	 * caller passes the position state and adds 2, the minimum match length.
	 */
	private static int decodeLength(int baseIndex, int state) {
		int len;
		if (decodeBit(baseIndex) == 0)
			len = decodeBits(baseIndex + 2 + (state << 3), 3);
		else if (decodeBit(baseIndex + 1) == 0)
			len = 8 + decodeBits(baseIndex + 129 + 1 + (state << 3), 3);
		else
			len = 16 + decodeBits(baseIndex + 258, 8);
		return len;
	}

	/**
	 * Zeroes both key arrays so that no key reads as held or released; does nothing before
	 * startGame allocates them.
	 */
	private static void clearStates() {
		if (prevKeys != null && keyBuffer != null) {
			for (int i = 0; i < maxKeys; i++) {
				prevKeys[i] = 0;
				keyBuffer[i] = 0;
			}
		}
	}

	/**
	 * Traduce un código de tecla al índice usado por el juego.
	 * 
	 * @param keyCode
	 *            EL codigo de tecla verdadero
	 */
	private static byte mapKey(int keyCode) {
		// keyMap wins over altKeyMap, and any unmapped code gives 0, so every unknown key shares
		// game code 0.
		Integer keyObject = new Integer(keyCode);

		byte mappedKey;
		if (keyMap == null)
			mappedKey = 0;
		else {
			Object result = keyMap.get(keyObject);
			if (result != null) {
				Integer code = (Integer) result;
				mappedKey = (byte) code.intValue();
			} else {
				result = altKeyMap.get(keyObject);
				if (result != null) {
					Integer code = (Integer) result;
					mappedKey = (byte) code.intValue();
				} else
					mappedKey = 0;
			}
		}
		return mappedKey;
	}

	/**
	 * Decodes a reverse bit tree of numBits bits.
	 */
	private static int decodeBitTree(int baseIndex, int numBits) {
		// Reverse tree: the path through the probabilities is walked as in decodeBits, but bit i
		// of the result is the i-th decoded bit, least significant first. Example: the bits 1, 1,
		// 0 give 3, where decodeBits would give 6.
		int result = 0;
		int context = 1;
		for (int i = 0; i < numBits; i++) {
			int bit = decodeBit(baseIndex + context);
			context = (context << 1) + bit;
			result |= bit << i;
		}
		return result;
	}

	/**
	 * Reads the current chunk's offset table: one 32-bit little-endian offset per entry plus an
	 * end offset. The entry count is the gap to the next chunk's first id, or to fileCount for the
	 * last chunk; with fileCount 10 and chunkMap {0, 6}, chunk 0 has 6 entries and chunk 1 has 4.
	 */
	private static void loadChunkSizes() {
		int filesInChunk = currentChunk == chunkCount - 1 ? fileCount
				- chunkMap[currentChunk] : chunkMap[(currentChunk + 1)]
				- chunkMap[currentChunk];

		contentSize = new int[filesInChunk + 1];
		for (int fileIdx = 0; fileIdx < filesInChunk + 1; fileIdx++) {
			contentSize[fileIdx] = readUnsignedByte() & 0xff
					| (readUnsignedByte() & 0xff) << 8
					| (readUnsignedByte() & 0xff) << 16
					| (readUnsignedByte() & 0xff) << 24;
		}
	}

	/**
	 * readPos returns to 0 because the next open starts from the beginning of a stream.
	 */
	private static final void closeStream() {
		if (baseStream != null) {
			try {
				baseStream.close();
			} catch (Exception ex) {
			}

			baseStream = null;
		}
		readPos = 0;
	}

	// Lee el archivo pedido; si está comprimido, lo descomprime con LZMA
	private static byte[] decompressData(int reqFileId) {
		// Seeks to the entry, then either reads its bytes as stored or runs an LZMA decoder over
		// them. Compressed data carries the standard 13-byte LZMA header: a properties byte, a
		// 4-byte dictionary size not used here, and an 8-byte uncompressed size of which only the
		// low 4 bytes are read. Any exception while decoding gives a null result.
		int size4Decomp = seekChunk(reqFileId);
		byte[] result;
		if (lzmaMotion) {
			result = null;
			try {
				InputStream is = baseStream;
				// The array has one more byte than the entry; that byte is set to 0xff below and
				// is the last byte the decoder can read.
				byte[] data = new byte[size4Decomp + 1];
				fill(is, data, 0, size4Decomp);
				int size = 0;

				for (int i = 0; i < 4; i++)
					size += (data[5 + i] & 0xff) << (i << 3);

				// The properties byte packs pb, lp and lc as (pb * 5 + lp) * 9 + lc: the value 93
				// gives pb 2, lp 0 and lc 3.
				int props = data[0] & 0xff;
				int pb = props / 45;
				int rem = props % 45;
				int lp = rem / 9;
				int lc = rem % 9;

				// The model holds 1846 fixed probabilities followed by 768 literal probabilities
				// for each of the 2^(lc+lp) literal contexts; all start at 1024, a probability of
				// one half on the 11-bit scale.
				int size2 = (768 << lc + lp) + 1846;

				decompressed = new byte[size];
				model = new short[size2];

				int pEnd = (768 << lc + lp) + 1846;
				// ps1 masks the output position down to the pb position state, and ps3 down to the
				// lp literal position bits.
				int ps1 = (1 << pb) - 1;
				int ps3 = (1 << lp) - 1;

				if ((size2 << 1) >= (pEnd << 1)) {
					for (int i = 0; i < pEnd; i++) {
						model[i] = 1024;
					}

					compressedSize = data.length;
					compressed = data;
					// The range decoder starts after the header and loads its first 5 bytes into
					// codeValue, with the range at its full 32-bit value.
					streamPos = 13;
					codeValue = 0L;
					codeRange = 4294967295L;

					data[compressedSize - 1] = -1;
					for (int i = 0; i < 5; i++)
						codeValue = (codeValue << 8) | (compressed[streamPos++] & 0xff);

					// streamVal is the last output byte, repDist_0 to repDist_3 are the four most
					// recent match distances, state is the 12-state LZMA history, and isRep
					// records whether the previous step copied bytes, which switches the next
					// literal to matched decoding.
					int streamVal = 0, repDist_0 = 1, repDist_1 = 1;
					int repDist_2 = 1, repDist_3 = 1, state = 0;
					int i = 0;
					boolean isRep = false;

					while (i < size) {
						int posState = ps1 & i;

						// The probability at (state << 4) + posState decides between a literal and
						// a match.
						if (decodeBit((state << 4) + 0 + posState) == 0) {
							// probIdx selects the literal table from the top lc bits of the
							// previous byte and the low lp bits of the position. Example: lc 3, lp
							// 0 and previous byte 0xC8 give 0xC8 >> 5 = 6, so table 6 at 1846 + 6
							// * 768.
							int probIdx = (((streamVal & 255) >> 8 - lc) + ((i & ps3) << lc)) * 768 + 1846;

							state = state < 4 ? 0 : (state < 10 ? state - 3 : state - 6);

							if (isRep) {

								// After a match, the literal is decoded against the byte at the
								// last distance: each of that byte's bits chooses one of two
								// probability sets until a decoded bit differs from it, after
								// which plain literal decoding finishes the byte.
								byte k = decompressed[(i - repDist_0)];
								int s = 1;
								do {
									int matchBit = (k >> 7) & 1;
									k <<= 1;
									int bit = decodeBit((matchBit + 1 << 8) + probIdx + s);
									s = s << 1 | bit;
									if (matchBit != bit) {
										while (s < 256)
											s = decodeBit(s + probIdx) | s << 1;
										break;
									}
								} while (s < 256);
								streamVal = s & 255;
								isRep = false;
							} else {
								int s = 1;
								do
									s = decodeBit(s + probIdx) | (s << 1);
								while (s < 256);
								streamVal = s & 255;
							}
							decompressed[i] = (byte) streamVal;
							i++;
						} else {
							int len;
							// Offsets 192, 204, 216 and 228 hold the is-rep and rep-selection
							// bits, and offset 240 holds the bit that tells a one-byte copy from
							// distance repDist_0 apart from a full rep match.
							if (decodeBit(state + 192) == 1) {
								if (decodeBit(state + 204) == 0) {

									// Short rep: one byte is copied from distance repDist_0 and no
									// length is decoded.
									if (decodeBit((state << 4) + 240 + posState) == 0) {
										state = state < 7 ? 9 : 11;
										streamVal = decompressed[(i - repDist_0)] & 255;
										decompressed[i] = (byte) streamVal;
										i++;
										isRep = true;
										continue;
									}
								} else {

									// Using rep distance 1, 2 or 3 moves it to the front of the
									// list and shifts the distances before it back by one.
									if (decodeBit(state + 216) != 0) {

										if (decodeBit(state + 228) != 0) {
											int prev = repDist_2;
											repDist_2 = repDist_3;
											repDist_3 = prev;
										}

										int prev = repDist_1;
										repDist_1 = repDist_2;
										repDist_2 = prev;
									}

									int prev = repDist_0;
									repDist_0 = repDist_1;
									repDist_1 = prev;
								}

								// Rep matches use the length coder at 1332; new matches use the
								// one at 818.
								len = decodeLength(1332, posState);
								state = state < 7 ? 8 : 11;
							} else {
								state = state < 7 ? 7 : 10;

								len = decodeLength(818, posState);

								// The 6-bit distance slot uses one of four trees, chosen by the
								// length capped at 3. Slots 0 to 3 are the distance itself; higher
								// slots give a base of (2 or 3) << footerBits plus extra bits,
								// taken from small reverse trees at 688 for slots under 14, or
								// else as direct bits from the range coder followed by 4 bits from
								// the align tree at 802. Example: slot 9 gives footerBits 3 and
								// base 24, then adds 0 to 7.
								int dist = decodeBits(((len < 4 ? len : 3) << 6) + 432, 6);
								if (dist >= 4) {
									int footerBits = (dist >> 1) - 1;
									int base = (dist & 1 | 2) << footerBits;

									if (dist < 14)
										dist = decodeBitTree(base + 688 - dist - 1, footerBits) + base;
									else {
										long cr = codeRange;
										long cv = codeValue;
										int lv = 0;
										// Direct bits have no probability: each one halves the
										// range and yields 1 when codeValue lies in the upper
										// half, then renormalizes like decodeBit.
										for (int remaining = footerBits - 4; remaining > 0; remaining--) {
											cr >>= 1;
											lv <<= 1;
											if (cv >= cr) {
												cv -= cr;
												lv |= 1;
											}
											if (cr < 16777216L) {
												cr <<= 8;
												cv = cv << 8 | compressed[streamPos++] & 0xff;
											}
										}
										codeRange = cr;
										codeValue = cv;
										dist = (lv << 4) + base + decodeBitTree(802, 4);
									}
								}
								// Stored distances are one less than the real ones, so a decoded 0
								// becomes distance 1, which copies the previous byte.
								dist++;

								repDist_3 = repDist_2;
								repDist_2 = repDist_1;
								repDist_1 = repDist_0;
								repDist_0 = dist;
							}
							// Match lengths start at 2; the copy stops early when the output is
							// full, and an overlapping copy with a short distance repeats bytes.
							len += 2;
							do {
								streamVal = decompressed[(i - repDist_0)] & 255;
								decompressed[i] = (byte) streamVal;
								i++;
								len--;
							} while (len > 0 && i < size);
							isRep = true;
						}
					}
				}

				model = null;
				compressed = null;
				// fill counted only bytesRead, so readPos is moved past the entry here to keep
				// seekChunk's position right.
				readPos = size4Decomp + readPos;

				result = decompressed;
				decompressed = null;

			} catch (Exception e) {
			}
		} else {
			// Uncompressed entries are read as stored, and readBytes advances readPos.
			result = new byte[size4Decomp];
			readBytes(result, 0, result.length);
		}

		return result;
	}

	/**
	 * Reads one byte from baseStream and counts it in readPos even when the read fails or returns
	 * -1 at end of stream.
	 */
	private static int readUnsignedByte() {
		int x = 0;
		try {
			x = baseStream.read();
		} catch (Exception ex) {
		}
		readPos++;
		return x;
	}

	/**
	 * Positions baseStream at entry reqFileId, reads its flag byte and returns the entry's
	 * remaining size. The chunk is the last one whose first id is not above reqFileId; switching
	 * chunks reopens chunk 0 through openArchive, or opens resource fileName.k and reads its
	 * offset table. Example: chunkMap {0, 6} and entry 8 give chunk 1 and local index 2, read from
	 * fileName.1.
	 */
	private static int seekChunk(int reqFileId) {
		int pc = 0;
		for (pc = chunkCount - 1; pc >= 0 && chunkMap[pc] > reqFileId; pc--);

		if (currentChunk != pc) {
			currentChunk = pc;
			releaseSource();
			if (currentChunk == 0) {
				String temp = fileName;
				fileName = null;
				openArchive(temp);
			} else {
				baseStream = openStream(new StringBuffer().append(fileName)
						.append(".").append(currentChunk).toString());
				loadChunkSizes();
			}
		} else if (baseStream == null) {
			if (currentChunk == 0) {
				String temp = fileName;
				fileName = null;
				openArchive(temp);
			} else {
				baseStream = openStream(new StringBuffer().append(fileName)
						.append(".").append(currentChunk).toString());
			}
		}

		reqFileId -= chunkMap[currentChunk];

		int start = contentSize[reqFileId];
		int size = contentSize[(reqFileId + 1)]
				- contentSize[reqFileId];

		// Streams only move forward: when readPos is already past the start, the stream is
		// reopened from 0 and skipped by the full offset; otherwise only the gap is skipped.
		if (readPos != start) {
			if (readPos > start) {
				closeStream();
				if (currentChunk == 0) {
					baseStream = openStream(fileName);
				} else {
					baseStream = openStream(new StringBuffer().append(fileName)
							.append(".").append(currentChunk).toString());
				}
			} else
				start -= readPos;
			skipBytes(start);
		}
		// lzmaMotion is cleared for every entry and set again only by this entry's flag; an empty
		// entry has no flag byte.
		lzmaMotion = false;
		if (size > 0) {
			setCompressionFlag(readUnsignedByte() & 0xFF);
			size--;
		}
		return size;
	}

	/**
	 * Unsigned little-endian 16-bit value read from baseStream.
	 */
	private static int readUnsignedShort() {
		return (readUnsignedByte() & 0xff | (readUnsignedByte() & 0xff) << 8);
	}

	private static void closeRecordStore() {
		if (recordStore != null) {
			try {
				recordStore.closeRecordStore();
			} catch (javax.microedition.rms.RecordStoreException rse)
			{
			}
			recordStore = null;
		}
	}

	/**
	 * Flags of 127 and up mark LZMA data and keep the excess: 128 sets lzmaMotion and leaves
	 * compressionFlag at 1.
	 */
	private static void setCompressionFlag(int read) {
		compressionFlag = read;
		if (compressionFlag >= 127) {
			compressionFlag -= 127;
			lzmaMotion = true;
		}
	}

	/**
	 * Advances readPos by len, using skip for an in-memory source and otherwise reading through a
	 * 256-byte scratch buffer.
	 */
	private static void skipBytes(int len) {

		if (len == 0)
			return;

		if (sourceType == 3) {
			readPos += len;
			while (len > 0) {
				try {
					long temp = len;
					len = (int) (temp - baseStream.skip(len));
				} catch (Exception e) {
					break;
				}
			}
		} else {
			if (fileData == null)
				fileData = new byte[256];

			while (len > 256) {
				readBytes(fileData, 0, 256);
				len -= 256;
			}

			if (len > 0)
				readBytes(fileData, 0, len);
		}
	}

	/**
	 * Binary range decoding with an 11-bit probability: bound splits the range in proportion to
	 * model[ffs], and the lower part means 0. The probability moves 1/32 of the way toward the
	 * decoded bit, and once the range drops under 2^24 one more byte is shifted in. Example: range
	 * 0xFFFFFFFF and probability 1024 give a bound of about half the range.
	 */
	private static int decodeBit(int ffs) {
		int returnValue;
		long bound = (codeRange >> 11) * model[ffs];
		if (codeValue < bound) {
			codeRange = bound;
			model[ffs] += (2048 - model[ffs]) >> 5;
			if (codeRange < 16777216L) {
				codeValue = codeValue << 8;
				codeRange <<= 8;
				codeValue |= compressed[streamPos++] & 0xff;
			}
			returnValue = 0;
		} else {
			codeRange -= bound;
			codeValue -= bound;
			model[ffs] -= model[ffs] >> 5;
			if (codeRange < 16777216L) {
				codeRange = codeRange << 8;
				codeValue = codeValue << 8;
				codeValue |= compressed[streamPos++] & 0xff;
			}
			returnValue = 1;
		}
		return returnValue;
	}

	/**
	 * Decodes every string of resource resId into cachedStrings, then frees the raw offsets and
	 * bytes. The table is stored only after the loop, so getCachedString still reads the raw data
	 * during it. A resource with no strings is left as it is.
	 */
	static void loadStrings(int resId) {
		if (stringCounts[resId] != 0) {
			String[] resourceTable = new String[stringCounts[resId]];
			for (int i = 0; i < stringCounts[resId]; i++) {
				resourceTable[i] = getCachedString((resId << 10) + i);
			}
			cachedStrings[resId] = resourceTable;
			stringOffsets[resId] = null;
			stringData[resId] = null;
		}
	}

	/**
	 * Frees all string data of the resource held in slot and marks the slot empty; does nothing
	 * before the first loadChunk or for an empty slot.
	 */
	private static void releaseChunk(int slot) {
		if (accumulatedFiles == null)
			return;

		int resId = accumulatedFiles[slot];
		if (resId == -1)
			return;

		if (cachedStrings[resId] != null) {

			for (int idx = 0; idx < stringCounts[resId]; idx++) {
				cachedStrings[resId][idx] = null;
			}

			cachedStrings[resId] = null;
		}

		stringOffsets[resId] = null;
		stringData[resId] = null;
		stringCounts[resId] = 0;
		accumulatedFiles[slot] = -1;
	}

	/**
	 * Runs one frame of game logic; paint calls it with graphics and defaultGraphics set to the
	 * frame's Graphics and frameTime already updated. An exception thrown from it stops the loop.
	 */
	abstract void update();

	/**
	 * Records a press: an idle or released key restarts at 1 held frame, while a key already held
	 * keeps its count. An unmapped code lands in slot 0.
	 */
	@Override
	protected void a(int i) {

		byte keyCode = mapKey(i);
		if (keyBuffer != null && keyBuffer[keyCode] <= 0) {
			if (keyBuffer[keyCode] < 0)
				keyBuffer[keyCode] = 0;

			if (keyBuffer[keyCode] < (byte) 126)
				keyBuffer[keyCode]++;
		}
	}

	@Override
	public void sizeChanged(int width, int height) {
		// Keeps the canvas size current; startGame sets it back to 240x320.
		screenWidth = width;
		screenHeight = height;
	}

	@Override
	public void paint(Graphics g) {
		// Runs a frame only when the game is not paused and no frame is running; the updating flag
		// also blocks frames until run() first clears it.
		currentGraphics = g;

		if (!isPaused && !updating) {
			updating = true;
			/* Bloque para controlar el tiempo que un tecla se mantiene presionada */
			for (int i = 0; i < maxKeys; i++) {

				// prevKeys keeps the previous frame's value. Released keys reset to 0 and held
				// keys count up to 126, while codes 18 and above are negated right after counting,
				// so they become a release in the same frame and are cleared in the next. Example:
				// a fresh press at 1 becomes 2, but for key 18 it becomes -2 and then 0 one frame
				// later.
				prevKeys[i] = keyBuffer[i];
				if (keyBuffer[i] != 0)
					if (keyBuffer[i] < 0)
						keyBuffer[i] = (byte) 0;
					else if (keyBuffer[i] < (byte) 126) {
						keyBuffer[i]++;

						if (i >= 18)
							keyBuffer[i] = (byte) -keyBuffer[i];
					}
			}

			// While keyDelayCounter is positive, all key input is cleared each frame and the
			// counter runs down by the previous frame's time; Integer.MAX_VALUE holds it without
			// counting down.
			if (keyDelayCounter > 0) {
				if (keyDelayCounter != 2147483647)
					keyDelayCounter -= frameTime;

				clearStates();
			}
			gameTime = System.currentTimeMillis();
			// Frame time is clamped to 0 to 1000 ms, so a clock step or a long stall cannot make
			// one frame's time negative or longer than a second.
			frameTime = (int) (gameTime - timeElapsed);
			if (frameTime < 0)
				frameTime = 0;
			if (frameTime > 1000)
				frameTime = 1000;

			timeElapsed = gameTime;

			playTime += frameTime;

			frameCount++;
			try {
				defaultGraphics = g;
				graphics = g;
				update();
			} catch (Exception e) {
				// A failed update marks the engine stopped, and the next run() then ends the loop.
				state = -1;
			}
			updating = false;
			currentGraphics = null;
		}
	}

	/**
	 * Does nothing once the game is running. Allocates the key arrays, seeds random from the clock
	 * and queues the first run() through callSerially, which clears updating and starts the
	 * frames.
	 */
	protected final void startGame() {
		if (state < 0) {
			screenWidth = 240;
			screenHeight = 320;

			prevKeys = new byte[maxKeys];
			keyBuffer = new byte[maxKeys];
			long time = System.currentTimeMillis();
			if (random == null) {
				random = new Random(time);
			} else {
				random.setSeed(time);
			}
			state = 0;
			if (parent != null)
				parent.callSerially(this);
		}
	}

	@Override
	protected void keyReleased(int i) {
		// Negates a held count so that the next frame can tell a release from an idle key; a key
		// that is not held is left alone.
		byte keyCode = mapKey(i);
		if (keyBuffer != null && keyBuffer[keyCode] > 0)
			keyBuffer[keyCode] = (byte) -keyBuffer[keyCode];
	}

	/**
	 * Restarts all frame clocks so that the paused time is not counted as one long frame, puts the
	 * canvas back on screen, repaints unless a frame is in progress, and drops keys pressed or
	 * released during the pause.
	 */
	protected final void resumeGame() {
		if (isPaused) {
			long now = System.currentTimeMillis();
			gameTime = now;
			timeElapsed = now;
			updateTime1 = now;
			isPaused = false;
			initState();
			if (!updating)
				repaint();

			clearStates();
		}
	}

	/**
	 * Touch input is ignored; this and the other pointer handlers do nothing.
	 */
	@Override
	protected void pointerPressed(int i, int i1) {
		return;
	}

	/**
	 * Leaving the screen pauses the game, and showNotify resumes it.
	 */
	@Override
	public void hideNotify() {
		pauseGame();
	}

	@Override
	protected void pointerReleased(int i, int i1) {
		return;
	}

	@Override
	public void showNotify() {
		resumeGame();
	}

	@Override
	protected void pointerDragged(int i, int i1) {
		return;
	}

	/**
	 * One loop step: paints a frame synchronously, waits out the pacing, then queues itself again
	 * with callSerially. Once state is negative, it frees the key arrays and the string list and,
	 * unless setExiting was set, tells the MIDlet it is destroyed.
	 */
	@Override
	public void run() {
		try {
			updating = false;
			if (state >= 0) {
				if (!isPaused) {
					repaint();
					serviceRepaints();
					long i = System.currentTimeMillis();
					// Taking the minimum keeps updateTime1 from staying ahead of the clock if the
					// clock steps back.
					updateTime1 = Math.min(updateTime1, i);
					if (threadDelay >= 0) {
						if (threadDelay == 0)
							Thread.yield();
						else
							Thread.sleep(threadDelay);
					} else {
						// Default pacing yields until updateInterval milliseconds, 41 by default,
						// have passed since the last frame ended.
						while (i - updateTime1 < updateInterval) {
							Thread.yield();
							i = System.currentTimeMillis();
							updateTime1 = Math.min(updateTime1, i);
						}
					}
					updateTime1 = System.currentTimeMillis();
				} else {
					// While paused, the step only yields and requeues, so resumeGame finds the
					// loop still alive.
					updateTime1 = Math.min(updateTime1, System.currentTimeMillis());
					Thread.yield();
				}
				parent.callSerially(this);
				return;
			}
		} catch (Exception ex) {
			state = -1;
		}

		// Reached only when state is negative or run threw an exception.
		prevKeys = null;
		keyBuffer = null;
		stringBytes = null;

		if (!exiting)
			midlet.notifyDestroyed();
	}
}
