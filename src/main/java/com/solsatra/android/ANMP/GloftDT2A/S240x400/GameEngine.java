/*
 * Runs a canvas-driven game loop. The constructor maps device key codes to game key slots and
 * shows the canvas, start() seeds the random source and queues run() on the display, and run()
 * re-queues itself after each pass. Meanwhile the paint callback snapshots keys, measures frame
 * time and calls the subclass's update(). Static helpers draw gradients, tiles and clipped pixel
 * arrays, read little-endian data, serialized arrays and string tables, and persist a single
 * record. Resource data comes from a chunked archive whose entries may be LZMA-compressed;
 * openArchive, seekChunk and decompressChunk share the stream, its position resourcePos and the
 * chunk tables, so entries are reached through seekChunk after openArchive.
 */
package com.solsatra.android.ANMP.GloftDT2A.S240x400;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import com.solsatra.android.wrapper.ResourceHelper;
import javax.microedition.androidwrapper.Command;
import javax.microedition.androidwrapper.Graphics;
import javax.microedition.androidwrapper.Image;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Subclasses supply update(), which the paint callback invokes once per unpaused frame with
 * currentGraphics set to the paint target.
 */
public abstract class GameEngine extends javax.microedition.lcdui.Canvas implements Runnable
{
	/**
	 * Acts only while state is negative, as the constructor leaves it, so repeated calls after
	 * startup do nothing. It allocates the key tables, reseeds the shared Random with the current
	 * time, sets state to 0 so run() keeps re-queuing itself, and queues run() on the display to
	 * begin the frame cycle.
	 */
	protected final void start()
	{
		if (state < 0)
		{
			screenWidth = 240;
			screenHeight = 400;

			keyDown = new byte[keyTableSize];
			keyHeld = new byte[keyTableSize];

			long now = System.currentTimeMillis();

			if (random == null)
				random = new Random(now);
			else
				random.setSeed(now);

			state = 0;

			if (host != null)
				host.callSerially(this);
		}
	}

	/**
	 * Publishes the instance and leaves state at -1 until start(). It also sets updating, so paint
	 * callbacks arriving before the first run() skip their frame.
	 */
	public GameEngine(Object midletObject, Object displayObject)
	{
		instance = this;
		state = -1;
		updating = true;

		midlet = (MIDlet) midletObject;
		host = (Display) displayObject;

		init();

		// Device key codes map to game key slots 1 to 19. keyCodeMap is consulted before
		// keyCodeMapExtra, and the extra codes land on slots 1 to 5, which main entries also use;
		// for example -5 and 53 both give slot 5. Slots 18 and 19 are the only ones the paint loop
		// treats as one-shot (index 18 and up).
		keyCodeMapExtra = new Hashtable();
		keyCodeMap = new Hashtable();
		keyCodeMap.put(new Integer(48), new Integer(6));
		keyCodeMap.put(new Integer(49), new Integer(7));
		keyCodeMap.put(new Integer(50), new Integer(1));
		keyCodeMap.put(new Integer(51), new Integer(9));
		keyCodeMap.put(new Integer(52), new Integer(3));
		keyCodeMap.put(new Integer(53), new Integer(5));
		keyCodeMap.put(new Integer(54), new Integer(4));
		keyCodeMap.put(new Integer(55), new Integer(13));
		keyCodeMap.put(new Integer(56), new Integer(2));
		keyCodeMap.put(new Integer(57), new Integer(15));
		keyCodeMap.put(new Integer(35), new Integer(17));
		keyCodeMap.put(new Integer(42), new Integer(16));
		keyCodeMap.put(new Integer(-6), new Integer(18));
		keyCodeMap.put(new Integer(-7), new Integer(19));
		keyCodeMapExtra.put(new Integer(-5), new Integer(5));
		keyCodeMapExtra.put(new Integer(-1), new Integer(1));
		keyCodeMapExtra.put(new Integer(-2), new Integer(2));
		keyCodeMapExtra.put(new Integer(-3), new Integer(3));
		keyCodeMapExtra.put(new Integer(-4), new Integer(4));
		// Both timestamps start now, so the first frameDelta and the first run() pacing are
		// measured from construction.
		lastFrameTime = System.currentTimeMillis();
		lastRunTime = lastFrameTime;
	}

	/**
	 * Makes this canvas the displayed one if it is not already; resume() calls this again after a
	 * pause.
	 */
	private void init()
	{
		e(true);

		if (host != null)
		{
			if (host.getCurrent() != this)
				host.setCurrent(this);
		}
	}

	public static Graphics currentGraphics = null;

	private static Graphics defaultGraphics = null;

	private static Graphics activeGraphics = null;

	static int screenWidth = 240;
	static int screenHeight = 400;

	private static int minFrameMs = 3;
	private static int sleepMs = -1;

	private static Image cachedImage = null;
	private static Graphics spareGraphics = null;
	static boolean visible = true;
	private static int noKey = -9999;

	private static int keyTableSize = 24;
	private static int paletteSize = 256;

	static final int halfSize = 256 >> 1;
	private static int bufferSize = 256;

	private static int tableSize = 804;
	private static int bytesRead = 0;

	static String charset = "UTF-8";

	private static boolean debugFlag = false;

	static final boolean debug = false;

	private static boolean dirty = false;
	static int pendingCount = 0;

	static int[][] layers = null;

	private static Image tempImage = null;
	private static Graphics tempGraphics = null;

	static Image lastImage = null;
	private static int scrollX = 0;
	private static int scrollY = 0;

	private static int layerWidth;
	private static int layerHeight;

	/**
	 * Called from the paint callback once per unpaused frame; an exception thrown here sets state
	 * to -1, which makes the next run() end the application.
	 */
	abstract void update() throws InterruptedException;

	/**
	 * Key press: a slot that is idle or released (negative) restarts its held count at 1, while a
	 * slot that is already positive is left for the paint loop to advance, so repeated press
	 * events do not inflate the count.
	 */
	@Override
	protected void a(int keyCode)
	{
		byte key = mapKeyCode(keyCode);

		if (keyHeld != null)
		{
			if (keyHeld[key] <= 0)
			{
				if (keyHeld[key] < 0)
					keyHeld[key] = 0;

				if (keyHeld[key] < 126)
					keyHeld[key]++;
			}
		}
	}

	/**
	 * Key release: a positive held count is negated, so the next frame still sees how long the key
	 * was held before the paint loop sets the slot to 0. Releasing a slot that is not held does
	 * nothing.
	 */
	@Override
	protected void b(int keyCode)
	{
		byte key = mapKeyCode(keyCode);

		if (keyHeld != null)
		{
			if (keyHeld[key] > 0)
				keyHeld[key] = (byte) (-keyHeld[key]);
		}
	}

	@Override
	protected void d(int pointerX, int pointerY)
	{
	}

	@Override
	protected void e(int pointerX, int pointerY)
	{
	}

	@Override
	protected void f(int pointerX, int pointerY)
	{
	}

	@Override
	public void a(Command command)
	{
		super.a(command);
	}

	/**
	 * Stores the new size in the static screen dimensions, which drawTransformedRegion and
	 * resetLayers use as drawing limits.
	 */
	@Override
	public void a(int width, int height)
	{
		GameEngine.screenWidth = width;
		GameEngine.screenHeight = height;
	}

	/**
	 * Pauses the game through initOnce(), which acts only on the first call while running.
	 */
	@Override
	public void e()
	{
		initOnce();
	}

	@Override
	public void f()
	{
		resume();
	}

	/**
	 * Builds a 32 by 32 single-color image for tileRegion, rebuilding only when the color changes
	 * or no image exists yet. It fills SpriteRenderer.pixelBuffer when that buffer is set,
	 * overwriting its contents, and otherwise allocates 1024 ints of its own.
	 */
	public static void initPalette(int color)
	{
		if (color != paletteKey || tileImage == null)
		{
			paletteKey = color;
			palette = SpriteRenderer.pixelBuffer;

			if (palette == null)
				palette = new int[1024];

			for (int index = 1024; index > 0;)
				palette[--index] = color;

			tileImage = createImageFromInts(palette, 32, 32, true);
		}
	}

	/**
	 * Draws tileImage in 32-pixel steps over the part of the rectangle inside the current clip.
	 * For a rectangle at (10,10) of 100 by 50 inside a clip of (0,0,240,400), tiles start at x 10,
	 * 42, 74 and 106 and at y 10 and 42. An empty intersection draws nothing.
	 */
	public static void tileRegion(Graphics graphics, int left, int top, int width, int height)
	{
		int clipX = getClipX(graphics);
		int clipY = getClipY(graphics);
		int clipWidth = getClipWidth(graphics);
		int clipHeight = getClipHeight(graphics);
		// The intersection's start is the larger left edge and its end the smaller right edge; a
		// span that is not positive means no overlap.
		int startX = left > clipX ? left : clipX;
		int startY = top > clipY ? top : clipY;
		int spanX = (left + width < clipX + clipWidth ? left + width : clipX + clipWidth) - startX;
		int spanY = (top + height < clipY + clipHeight ? top + height : clipY + clipHeight) - startY;

		if (spanX > 0 && spanY > 0)
		{
			// fillRect receives the intersection before the tiles are drawn, and the clip
			// rectangle read at entry after them.
			fillRect(graphics, startX, startY, spanX, spanY);
			spanX += startX;
			spanY += startY;

			for (int tileX = startX; tileX < spanX; tileX += 32)
			{
				for (int tileY = startY; tileY < spanY; tileY += 32)
				{
					Image image = tileImage;

					// A failure on one tile is ignored so that the remaining tiles still draw.
					try
					{
						graphics.a(image, tileX, tileY, 20);
					}
					catch (Exception exception)
					{
					}
				}
			}

			fillRect(graphics, clipX, clipY, clipWidth, clipHeight);
		}
	}

	/**
	 * openResource ignores its class argument and opens the name through ResourceHelper.openAsset.
	 */
	public static InputStream openResourceByName(String string)
	{
		Class stringClass = "".getClass();

		return openResource(stringClass, string);
	}

	public static final InputStream openResource(Class class_, String string)
	{
		return ResourceHelper.openAsset(string);
	}

	/**
	 * Loops until length bytes have arrived, since one read may return fewer; an exception stops
	 * the loop. bytesRead grows by the requested length and that length is returned either way.
	 * Unlike readBytes, this does not touch resourcePos.
	 */
	private static int readFully(InputStream inputstream, byte[] buffer, int offset, int length)
	{
		int position = 0;
		int remaining = length;

		while (remaining > 0)
		{
			try
			{
				int count = inputstream.read(buffer, position, remaining);

				remaining -= count;
				position += count;
			}
			catch (Exception exception)
			{
				break;
			}
		}

		GameEngine.bytesRead += length;

		return length;
	}

	/**
	 * Each byte read successfully is counted into bytesRead, which loadObject uses to advance
	 * resourcePos after reading straight from the archive stream. End of stream returns -1 without
	 * being counted.
	 */
	private static int readByte(InputStream inputstream) throws IOException
	{
		int value = inputstream.read();

		if (value >= 0)
			GameEngine.bytesRead++;

		return value;
	}

	/**
	 * Little-endian: Java evaluates the left operand first, so the first byte read is the low
	 * byte; 0x34 followed by 0x12 gives 0x1234.
	 */
	private static int readShort(InputStream inputstream) throws IOException
	{
		return (readByte(inputstream) & 0xff) | ((readByte(inputstream) & 0xff) << 8);
	}

	/**
	 * Same little-endian order over four bytes; 0x78, 0x56, 0x34, 0x12 give 0x12345678.
	 */
	private static int readInt(InputStream inputstream) throws IOException
	{
		return ((readByte(inputstream) & 0xff) | ((readByte(inputstream) & 0xff) << 8)) | (((readByte(inputstream) & 0xff ) << 16) | ((readByte(inputstream) & 0xff) << 24));
	}

	// Reads a serialized array; the header byte holds the element size (high nibble), a wide-count flag (bit 3) and the type (low bits)
	private static Object readObject(InputStream inputstream)
	{
		Object object = null;

		try
		{
			int header = readByte(inputstream);
			// Example: header 0x1A has elementSize 1, bit 3 set so a 16-bit count follows, and
			// type 2, which yields an int[] whose values are read as sign-extended shorts.
			int elementSize = header >> 4;
			int type = header & 0x7;
			int count;

			if ((header & 0x8) != 0)
				count = readShort(inputstream);
			else
				count = readByte(inputstream);

			switch (type)
			{
				case 0:
				{
					byte[] bytes = new byte[count];

					object = bytes;

					for (int index = 0; index < count; index++)
						bytes[index] = (byte) readByte(inputstream);
				}
				break;

				case 1:
				{
					short[] shorts = new short[count];

					object = shorts;

					// elementSize 0 stores each value as one signed byte widened to short; any
					// other size reads two-byte shorts.
					if (elementSize == 0)
					{
						for (int index = 0; index < count; index++)
							shorts[index] = (byte) readByte(inputstream);
					}
					else
					{
						for (int index = 0; index < count; index++)
							shorts[index] = (short)readShort(inputstream);
					}
				}
				break;

				case 2:
				{
					int[] ints = new int[count];

					object = ints;

					// For int arrays, elementSize 0 reads signed bytes, 1 reads signed shorts and
					// anything larger reads four-byte ints.
					if (elementSize == 0)
					{
						for (int index = 0; index < count; index++)
							ints[index] = (byte) readByte(inputstream);
					}
					else if (elementSize == 1)
					{
						for (int index = 0; index < count; index++)
							ints[index] = (short) readShort(inputstream);
					}
					else
					{
						for (int index = 0; index < count; index++)
							ints[index] = readInt(inputstream);
					}
				}
				break;

				// Types 3 to 7 hold nested arrays. The low two bits pick the base type: 0 byte, 1
				// short, 2 or 3 int. elementSize 2 makes an array of plain arrays; any other size
				// makes arrays of arrays. Each element is itself a serialized array, read
				// recursively.
				default:
				{
					Object[] nested;

					switch (type & 0x3)
					{
						case 0:
							if (elementSize == 2)
								nested = new byte[count][] ;
							else
								nested = new byte[count][][];

							object = nested;
							break;

						case 1:
							if (elementSize == 2)
								nested = new short[count][];
							else
								nested = new short[count][][];

							object = nested;
							break;

						default:
							if (elementSize == 2)
								nested = new int[count][];
							else
								nested = new int[count][][];

							object = nested;
							break;
					}

					// Each recursive call catches its own exceptions and returns null, so a bad
					// element leaves a null slot. An element array of the wrong type throws
					// ArrayStoreException here, and the catch below then makes the whole result
					// null.
					for (int index = 0; index < count; index++)
						nested[index] = readObject(inputstream);
				}
				break;
			}
		}
		catch (Exception exception)
		{
			object = null;
		}

		return object;
	}

	public static final Image createImage(byte[] bytes, int offset, int length)
	{
		return Image.a(bytes, 0, length);
	}

	static final Image createImageFromInts(int[] rgb, int width, int height, boolean processAlpha)
	{
		return Image.a(rgb, width, height, processAlpha);
	}

	/**
	 * Little-endian pair: data {0x34, 0x12} at offset 0 gives 0x1234; the cast makes values of
	 * 0x8000 and above negative.
	 */
	static short readShortLE(byte[] data, int offset)
	{
		int low = data[offset]  & 0xff;

		return (short) (low | ((data[offset + 1] & 0xff) << 8));
	}

	/**
	 * Draws on currentGraphics, which the paint callback or setGraphics sets.
	 */
	public static void drawSpriteRegion(int left, int top, int width, int height, int startColor, int endColor, int direction)
	{
		drawGradientRect(currentGraphics, left, top, width, height, startColor, endColor, direction);
	}

	static final int getClipHeight(Graphics graphics)
	{
		return graphics.k();
	}

	static final int getClipWidth(Graphics graphics)
	{
		return graphics.l();
	}

	/**
	 * Reads from the shared resourceStream and advances resourcePos by one on every call, whatever
	 * read returns. This keeps resourcePos comparable with the chunk-table offsets that seekChunk
	 * uses. A read that throws returns 0.
	 */
	private static int readUnsignedByte()
	{
		int value = 0;

		try
		{
			value = resourceStream.read();
		}
		catch (Exception exception)
		{
		}

		GameEngine.resourcePos++;

		return value;
	}

	private static int readUnsignedShort()
	{
		return (readUnsignedByte() & 0xff) | ((readUnsignedByte() & 0xff) << 8);
	}

	static final int getClipX(Graphics graphics)
	{
		return graphics.m();
	}

	static final int getClipY(Graphics graphics)
	{
		return graphics.n();
	}

	static final void setClip(Graphics graphics, int first, int second, int third, int fourth)
	{
		graphics.c(first, second, third, fourth);
	}

	static final void fillRect(Graphics graphics, int left, int top, int width, int height)
	{
		graphics.d(left, top, width, height);
	}

	static final void drawArc(Graphics graphics, int first, int second, int third, int fourth)
	{
		graphics.b(first, second, third, fourth);
	}

	static final void drawLine(Graphics graphics, int startX, int startY, int endX, int endY)
	{
		graphics.a(startX, startY, endX, endY);
	}

	static final void drawImageRegion(Graphics graphics, int first, int second, int third, int fourth, int fifth, int sixth)
	{
		graphics.b(first, second, third, fourth, fifth, sixth);
	}

	static final void drawRGBRegion(Graphics graphics, int first, int second, int third, int fourth, int fifth, int sixth)
	{
		graphics.a(first, second, third, fourth, fifth, sixth);
	}

	static final void drawShape(Graphics graphics, int first, int second, int third, int fourth, int fifth, int sixth)
	{
		graphics.c(first, second, third, fourth, fifth, sixth);
	}

	/**
	 * Null restores the graphics of the current paint callback, so the drawing helpers fall back
	 * to it after targeting another graphics.
	 */
	static final void setGraphics(Graphics graphics)
	{
		if (graphics == null)
			GameEngine.currentGraphics = defaultGraphics;
		else
			GameEngine.currentGraphics = graphics;
	}

	/**
	 * Interpolates color in 16.16 fixed point, drawing one line per pixel row or column, from
	 * startColor on the first line to endColor on the last. Direction 4 runs right to left with
	 * vertical lines, 8 runs left to right, 16 runs bottom to top with horizontal lines and 32
	 * runs top to bottom; other values draw nothing. Example: black to 0xFF0000 over width 11
	 * gives span 10 and a red step of 16711680 / 10 = 1671168, about 25.5 per line, reaching 255
	 * on the eleventh line.
	 */
	public static void drawGradientRect(Graphics graphics, int left, int top, int width, int height, int startColor, int endColor, int direction)
	{
		int red = (startColor >> 16) & 0xff;
		int green = (startColor >> 8) & 0xff;
		int blue = startColor & 0xff;
		// The deltas are shifted into 16.16 before division so that fractional steps accumulate,
		// and the shift keeps negative deltas negative.
		int deltaRed = ((((endColor >> 16) & 0xff) - red) << 16);
		int deltaGreen = ((((endColor >> 8) & 0xff) - green) << 16);
		int deltaBlue = (((endColor & 0xff) - blue) << 16);
		int right = left + width - 1;
		int bottom = top + height - 1;
		red <<= 16;
		green <<= 16;
		blue <<= 16;

		if (direction == 4)
		{
			// span is the pixel count minus one, so the last of the span + 1 lines lands on
			// endColor. A width or height of 1 makes span 0 and the division throws
			// ArithmeticException.
			int span = right - left;
			int stepRed = deltaRed / span;
			int stepGreen = deltaGreen / span;
			int stepBlue = deltaBlue / span;

			for (/**/; right >= left; --right)
			{
				setColor(graphics, red >> 16, green >> 16, blue >> 16);
				drawLine(graphics, right, top, right, bottom);
				red += stepRed;
				green += stepGreen;
				blue += stepBlue;
			}
		}
		else if (direction == 8)
		{
			int span = right - left;
			int stepRed = deltaRed / span;
			int stepGreen = deltaGreen / span;
			int stepBlue = deltaBlue / span;

			for (/**/; left <= right; ++left)
			{
				setColor(graphics, red >> 16, green >> 16, blue >> 16);
				drawLine(graphics, left, top, left, bottom);
				red += stepRed;
				green += stepGreen;
				blue += stepBlue;
			}
		}
		else if (direction == 16)
		{
			int span = bottom - top;
			int stepRed = deltaRed / span;
			int stepGreen = deltaGreen / span;
			int stepBlue = deltaBlue / span;

			for (/**/; bottom >= top; --bottom)
			{
				setColor(graphics, red >> 16, green >> 16, blue >> 16);
				drawLine(graphics, left, bottom, right, bottom);
				red += stepRed;
				green += stepGreen;
				blue += stepBlue;
			}
		}
		else if (direction == 32)
		{
			int span = bottom - top;
			int stepRed = deltaRed / span;
			int stepGreen = deltaGreen / span;
			int stepBlue = deltaBlue / span;

			for (/**/; top <= bottom; ++top)
			{
				setColor(graphics, red >> 16, green >> 16, blue >> 16);
				drawLine(graphics, left, top, right, top);
				red += stepRed;
				green += stepGreen;
				blue += stepBlue;
			}
		}
	}

	/**
	 * Packs the components as 0xRRGGBB; each is expected to be in the range 0 to 255.
	 */
	private static void setColor(Graphics graphics, int red, int green, int blue)
	{
		graphics.a(red << 16 | green << 8 | blue);
	}

	/**
	 * Clips a pixel-array blit against the box from (0,0) to (limitX,limitY) and draws what
	 * remains. The translateX and translateY values from i() and j() are added to the destination
	 * while a(int,int) receives their negation; the same values are passed back at the end.
	 * Nothing is drawn when the destination, or the rectangle from currentGraphics' m(), n(), l()
	 * and k(), lies wholly outside the box.
	 */
	public static final void drawIntArrayRegion(Graphics graphics, int limitX, int limitY, int[] pixels, int scanLength, int srcX, int srcY, int destX, int destY, int width, int height, boolean processAlpha)
	{
		int translateX = graphics.i();
		int translateY = graphics.j();

		graphics.a(-translateX, -translateY);
		destX += translateX;
		destY += translateY;
		int offset = srcX + srcY * scanLength;

		if (destX < limitX && destX + width > 0 && destY < limitY && destY + height > 0)
		{
			int clipX = currentGraphics.m();
			int clipY = currentGraphics.n();
			int clipWidth = currentGraphics.l();
			int clipHeight = currentGraphics.k();

			if (clipX < limitX && clipX + clipWidth > 0 && clipY < limitY && clipY + clipHeight > 0)
			{
				int drawX;

				// Left clipping moves the source start right by the hidden amount: destX -5 with
				// width 20 draws at x 0 with width 15, starting 5 pixels into the source.
				if (destX <= 0)
				{
					drawX = 0;
					offset -= destX;
					width += destX;
				}
				else
					drawX = destX;

				// Right and bottom overhangs are trimmed to the limits.
				if (drawX + width >= limitX)
					width = limitX - drawX;

				if (destY + height >= limitY)
					height = limitY - destY;

				int drawY;

				// Top clipping skips whole source rows: destY -3 moves offset forward by 3 *
				// scanLength and reduces height by 3.
				if (destY <= 0)
				{
					height += destY;
					drawY = 0;
					offset -= destY * scanLength;
				}
				else
					drawY = destY;

				graphics.a(pixels, offset, scanLength, drawX, drawY, width, height, processAlpha);
			}
		}

		graphics.a(translateX, translateY);
	}

	/**
	 * Prepares pixels for drawIntArrayRegion. A nonzero transform passes them through
	 * SpriteRenderer.transformPixels, and bit 0x4 swaps the drawn width and height, with the scan
	 * set to the old height. The flat offset is split into source column offset % scan and row
	 * offset / scan; offset 250 with scan 100 gives column 50, row 2. The paint graphics is
	 * limited to the screen size, and any other graphics by the sums m()+l() and n()+k().
	 */
	static final void drawTransformedRegion(Graphics graphics, int[] pixels, int offset, int scanLength, int destX, int destY, int width, int height, boolean processAlpha, boolean unusedFlag, int transform, int unusedValue, boolean unusedFlag2)
	{
		int drawWidth;
		int drawHeight;
		int scan;
		int[] source;

		if (transform != 0)
		{
			if ((transform & 0x4) != 0)
			{
				scan = height;
				drawWidth = height;
				drawHeight = width;
				source = SpriteRenderer.transformPixels(pixels, height, scanLength, transform, null);
			}
			else
			{
				scan = scanLength;
				drawWidth = width;
				drawHeight = height;
				source = SpriteRenderer.transformPixels(pixels, width, height, transform, null);
			}
		}
		else
		{
			drawWidth = width;
			drawHeight = height;
			scan = scanLength;
			source = pixels;
		}

		if (graphics == defaultGraphics)
			drawIntArrayRegion(graphics, GameEngine.screenWidth, GameEngine.screenHeight, source, scan, offset % scan, offset / scan, destX, destY, drawWidth, drawHeight, processAlpha);
		else
			drawIntArrayRegion(graphics, graphics.m() + graphics.l(), graphics.n() + graphics.k(), source, scan, offset % scan, offset / scan, destX, destY, drawWidth, drawHeight, processAlpha);
	}

	// Rounded fixed-point (8 fractional bits) division
	static final int scaleFactor(int value, int divisor)
	{
		// The numerator is doubled and one is added before halving, which rounds to the nearest
		// value: 3 and 2 give (1536 / 2 + 1) >> 1 = 384, which is 1.5 with 8 fractional bits, and
		// 1 and 3 give (512 / 3 + 1) >> 1 = 85. The long cast stops the shift from overflowing.
		return (int) (((long) value << 8 << 1) / divisor + 1L) >> 1;
	}

	/**
	 * Fills a rectangle with a color-and-alpha gradient. One band of pixels is built in
	 * SpriteRenderer's alternate buffer and blitted repeatedly through drawTransformedRegion with
	 * alpha processing on. Directions 16 and 32 step the color along the height and tile the band
	 * across the width; 4 and 8 step it along the width and tile down the height. For 8 and 32 the
	 * two colors are swapped first, so the gradient runs the other way. Other direction values
	 * fill the buffer but draw nothing.
	 */
	public static void fillGradient(int left, int top, int width, int height, int firstColor, int secondColor, int direction)
	{
		int steps;
		int span;

		if (direction != 16 && direction != 32)
		{
			span = height;
			steps = width;
		}
		else
		{
			span = width;
			steps = height;
		}

		if (direction != 4 && direction != 16)
		{
			int swap = secondColor;

			secondColor = firstColor;
			firstColor = swap;
		}

		int[] buffer = SpriteRenderer.getAltBuffer((int[]) null);
		int bandSize;

		// bandSize is how many lines fit in the buffer for one full gradient, capped by span. If
		// the buffer held 2000 ints, a gradient 100 steps long would give bands of 20 lines, so a
		// span of 50 would be drawn as strips of 20, 20 and 10.
		if (span < buffer.length / steps)
			bandSize = span;
		else
			bandSize = buffer.length / steps;

		int startAlpha = secondColor >>> 24;
		int startRed = (secondColor >> 16) & 0xff;
		int startGreen = (secondColor >> 8) & 0xff;
		int startBlue = secondColor & 0xff;
		int endRed = (firstColor >> 16) & 0xff;
		int endGreen = (firstColor >> 8) & 0xff;
		int endBlue = firstColor & 0xff;
		// steps is reduced by one before dividing, so the last of the original count of lines gets
		// exactly the end color. A gradient one pixel long makes the divisor 0 and throws.
		steps--;

		int stepAlpha = (((firstColor >>> 24) - startAlpha) << 16) / steps;
		int stepRed = ((endRed - startRed) << 16) / steps;
		int stepGreen = ((endGreen - startGreen) << 16) / steps;
		int stepBlue = ((endBlue - startBlue) << 16) / steps;

		int stepCount = steps + 1;

		int alpha = startAlpha << 16;
		int red = startRed << 16;
		int green = startGreen << 16;
		int blue = startBlue << 16;
		int lineAdvance;
		int pixelAdvance;

		// For directions 4 and 8 the buffer is width wide: each color fills one column of bandSize
		// pixels by stepping width, and lineAdvance jumps back to the top of the next column.
		// Otherwise each color fills bandSize consecutive ints, giving rows bandSize wide.
		if (direction != 4 && direction != 8)
		{
			pixelAdvance = 1;
			lineAdvance = 0;
		}
		else
		{
			lineAdvance = -(width * bandSize) + 1;
			pixelAdvance = width;
		}

		int color = secondColor;
		int position = 0;
		int step = 0;

		while (step < stepCount)
		{
			int remaining = bandSize;

			while (--remaining >= 0)
			{
				buffer[position] = color;
				position += pixelAdvance;
			}

			alpha += stepAlpha;
			red += stepRed;
			green += stepGreen;
			blue += stepBlue;
			step++;
			// Repacks the 16.16 channels: alpha << 8 puts its integer part in bits 24 to 31, red's
			// integer part is already in bits 16 to 23, and green and blue shift down into bits 8
			// to 15 and 0 to 7.
			color = (alpha << 8 & ~0xffffff) | (0xff0000 & red) | (green >> 8 & 0xff00) | (blue >> 16 & 0xff);
			position += lineAdvance;
		}

		if (direction != 4 && direction != 8)
		{
			if (direction == 16 || direction == 32)
			{
				while (span > 0)
				{
					// Each pass draws a strip bandSize wide, or narrower for the last one, moving
					// right until the width is covered.
					drawTransformedRegion(GameEngine.currentGraphics, buffer, 0, bandSize, left, top, bandSize < span ? bandSize : span, height, true, true, 0, -1, true);
					span -= bandSize;
					left += bandSize;
				}
			}
		}
		else
		{
			while (span > 0)
			{
				// Each pass draws a strip bandSize tall, or shorter for the last one, moving down
				// until the height is covered.
				drawTransformedRegion(GameEngine.currentGraphics, buffer, 0, width, left, top, width, bandSize < span ? bandSize : span, true, true, 0, -1, true);
				span -= bandSize;
				top += bandSize;
			}
		}
	}

	/**
	 * Decodes bitCount bits, most significant first, through a binary tree of probabilities at
	 * base + node; node starts at 1 and appends each bit. For 3 bits node ends between 8 and 15,
	 * and subtracting 1 << 3 leaves 0 to 7.
	 */
	private static int readBitsLZ(int base, int bitCount)
	{
		int value = 1;

		for (int remaining = bitCount; remaining > 0; remaining--)
			value = decodeBit(value + base) + (value << 1);

		return value - (1 << bitCount);
	}

	// Reads bits least significant first
	private static int readBitTree(int base, int bitCount)
	{
		// Walks the same kind of tree as readBitsLZ but puts the i-th decoded bit at position i of
		// the result, so decoded bits 1, 1, 0 give 0b011 = 3.
		int result = 0;
		int node = 1;

		for (int bitIndex = 0; bitIndex < bitCount; bitIndex++)
		{
			int bit = decodeBit(base + node);

			node = (node << 1) + bit;
			result |= bit << bitIndex;
		}

		return result;
	}

	/**
	 * Adaptive 11-bit probabilities (out of 2048, starting at 1024 for an even chance) for the
	 * range decoder; decompressChunk allocates them and drops them after each entry.
	 */
	private static short[] probs = null;
	/**
	 * rangeCode and rangeRange are the decoder's code value and interval width; long storage holds
	 * their unsigned 32-bit values.
	 */
	private static long rangeCode;
	private static long rangeRange;
	/**
	 * lzInput is the packed entry, and lzInputPos is the next byte the decoder pulls in.
	 */
	private static int lzInputPos;
	private static byte[] lzInput = null;
	private static int lzInputLength;
	private static byte[] decodedBuffer = null;

	// Range decoder: decodes one bit and adapts its probability
	private static int decodeBit(int index)
	{
		// bound splits the range in proportion to the probability of a 0; with probability 1024 it
		// is half the range. A 0 keeps the lower part and moves the probability 1/32 of the way
		// toward 2048; a 1 keeps the upper part and moves it 1/32 toward 0.
		long bound = (rangeRange >> 11) * probs[index];
		int bit;

		if (rangeCode < bound)
		{
			rangeRange = bound;
			probs[index] += (2048 - probs[index]) >> 5;
			bit = 0;

			// When the range drops below 2^24, one more input byte is shifted in so that the range
			// keeps at least 24 significant bits.
			if (rangeRange < 16777216L)
			{
				rangeCode = (rangeCode << 8) | (lzInput[lzInputPos++] & 0xff);
				rangeRange <<= 8;
			}
		}
		else
		{
			rangeRange -= bound;
			rangeCode -= bound;
			probs[index] -= probs[index] >> 5;
			bit = 1;

			if (rangeRange < 16777216L)
			{
				rangeCode = (rangeCode << 8) | (lzInput[lzInputPos++] & 0xff);
				rangeRange <<= 8;
			}
		}

		return bit;
	}

	/**
	 * Tables are indexed by the table number read from each table's first byte, up to 32.
	 * stringSlot records which table a load slot holds, with -1 for none.
	 */
	private static byte[][] stringData = null;
	private static int[] stringSlot = null;
	private static byte[][] stringBytes;
	private static int[][] stringOffsets;
	private static int[] stringCounts;
	private static String[][] stringCache = null;

	/**
	 * Replaces the table in slot 0 with the one stored in archive entry 0 of resource. The old
	 * table is released, the entry is read (decompressed first when flagged), its table number is
	 * recorded in slot 0, and all its strings are decoded into stringCache.
	 */
	static void loadStringTable(String resource, int index)
	{
		releaseSlot(0);
		openArchive(resource);
		seekChunk(0);

		// The slot and table arrays are created on first use, with room for 32 tables.
		if (stringSlot == null)
		{
			stringSlot = new int[32];

			for (int slot = 0; slot < 32; slot++)
				stringSlot[slot] = -1;

			stringBytes = new byte[32][];
			stringOffsets = new int[32][];
			stringCounts = new int[32];
			stringCache = new String[32][];
		}

		if (chunkCompressed)
		{
			byte[] data = decompressChunk(0);
			ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data);

			stringSlot[0] = readStringTable(bytearrayinputstream);
		}
		else
			stringSlot[0] = readStringTable(resourceStream);

		// resetStream closes the archive stream and sets resourcePos to 0. This is needed because
		// the uncompressed path reads through readByte and readFully, which count into bytesRead
		// rather than resourcePos. The next seekChunk then reopens the file and skips from a known
		// position.
		resetStream();
		buildStringCache(GameEngine.stringSlot[0]);
	}

	/**
	 * Format: one table-number byte, a 32-bit count, count 32-bit end offsets, then the string
	 * bytes. offsets[0] stays 0, so entry i spans offsets[i] to offsets[i+1]; count 3 with ends 5,
	 * 9, 9 gives entries 5, 4 and 0 bytes long, and the empty one reads back as null. Counts above
	 * 1024 are cut to 1024, the most a 10-bit index in getStringAt can reach.
	 */
	private static int readStringTable(InputStream inputstream)
	{
		int table = 0;

		try
		{
			table = readByte(inputstream);
			GameEngine.stringCounts[table] = readInt(inputstream);

			if (GameEngine.stringCounts[table] > 1024)
				GameEngine.stringCounts[table] = 1024;

			GameEngine.stringOffsets[table] = new int[GameEngine.stringCounts[table] + 1];

			for (int index = 1; index < GameEngine.stringCounts[table] + 1; index++)
				GameEngine.stringOffsets[table][index] = readInt(inputstream);

			GameEngine.stringBytes[table] = new byte[GameEngine.stringOffsets[table][GameEngine.stringCounts[table]]];
			readFully(inputstream, GameEngine.stringBytes[table], 0, GameEngine.stringBytes[table].length);
		}
		catch (Exception exception)
		{
		}

		return table;
	}

	/**
	 * Loads a flat list once: a count byte, then a length byte and that many bytes for each
	 * string, so the list holds at most 255 strings of at most 255 bytes each. The archive stream
	 * and resourcePos are saved first and restored afterwards, so a pending archive read resumes
	 * where it was. Later calls do nothing while stringData is set; run() clears it on exit.
	 */
	static void loadStrings(String string)
	{
		if (stringData == null)
		{
			InputStream inputstream = GameEngine.resourceStream;
			int position = GameEngine.resourcePos;

			GameEngine.resourceStream = openStream(string);

			int count = readUnsignedByte();

			stringData = new byte[count][];

			for (int index = 0; index < count; index++)
			{
				int length = readUnsignedByte();

				stringData[index] = new byte[length];
				readBytes(stringData[index], 0, length);
			}

			try
			{
				resourceStream.close();
			}
			catch (Exception exception)
			{
			}

			GameEngine.resourceStream = inputstream;
			GameEngine.resourcePos = position;
		}
	}

	/**
	 * Decodes the indexed entry of the loadStrings list as UTF-8; an index past the end, or a
	 * decoding failure, gives the empty string.
	 */
	static String getString(int index)
	{
		String string;

		if (index >= stringData.length)
			string = "";
		else
		{
			string = "";

			try
			{
				string = new String(stringData[index], "UTF-8");
			}
			catch (Exception exception)
			{
			}
		}

		return string;
	}

	// The high bits of the id select the table, the low 10 bits the entry
	static String getStringAt(int id)
	{
		// Example: id 2053 is table 2 (2053 >> 10), entry 5 (2053 & 0x3ff).
		int table = id >> 10;
		int index = id & 0x3ff;

		String string;

		// Once buildStringCache has run for a table, its raw bytes are gone and the cache is the
		// only source. Before that the entry is decoded from stringBytes, and a zero-length entry
		// gives null.
		if (stringCache != null && stringCache[table] != null)
			string = stringCache[table][index];
		else
		{
			string = null;

			try
			{
				int length = stringOffsets[table][index + 1] - stringOffsets[table][index];

				if (length == 0)
					string = null;
				else
					string = new String(stringBytes[table], stringOffsets[table][index], length, charset);
			}
			catch (Exception exception)
			{
			}
		}

		return string;
	}

	/**
	 * Inserts a separator between groups of three digits, chosen by separatorStyle. Styles 0 and 7
	 * to 9 use a comma, and 1, 3 and 5 a period. 12 and 13 use a space, 2, 4, 6 and 10 a space
	 * only from 10000 up, and 11 and 14 a period only from 10000 up. Values below 1000, including
	 * all negatives, and unknown styles print plainly.
	 */
	static String formatNumber(int value, int separatorStyle)
	{
		String separator = " ";
		String result;

		if (value >= 1000)
		{
			switch (separatorStyle)
			{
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
					if (value < 10000)
						separator = "";

					break;

				case 11:
				case 14:
					if (value >= 10000)
					{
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

			// Trace for 1234567 with style 0: the first group is 567 with rest 1234; the next pass
			// adds a comma and 234; when rest reaches 0 the leading 1 and a comma are added,
			// giving 1,234,567. With style 1, 1005 gives 005 and then 1.005.
			int group = value % 1000 < 0 ? -(value % 1000) : value % 1000;
			int rest = value / 1000;

			result = "";

			while (group != 0 || rest != 0)
			{
				// Inner groups are padded to three digits so that zeros such as those in 1005 are
				// kept; the leading group is added unpadded in the rest == 0 branch.
				if (group < 10)
				{
					StringBuffer buffer = new StringBuffer().append("00");

					if (group < 0)
						group = -group;

					result = buffer.append(group).append(result).toString();
				}
				else if (group < 100)
				{
					StringBuffer buffer = new StringBuffer().append("0");

					if (group < 0)
						group = -group;

					result = buffer.append(group).append(result).toString();
				}
				else
				{
					StringBuffer buffer = new StringBuffer();

					if (group < 0)
						group = -group;

					result = buffer.append(group).append(result).toString();
				}

				group = rest % 1000;
				rest /= 1000;

				if (rest != 0)
				{
					result = new StringBuffer().append(separator).append(result).toString();
					continue;
				}

				if (group != 0)
				{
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
	 * Keeps one record per store: record 1 is overwritten when the store has any record, otherwise
	 * the data is added as the first. The store is closed afterwards, also after a swallowed
	 * RecordStoreException.
	 */
	static void saveRecord(String resource, byte[] data)
	{
		int length = data.length;

		try
		{
			openRecord(resource);

			if (recordStore.getNumRecords() > 0)
				recordStore.setRecord(1, data, 0, length);
			else
				recordStore.addRecord(data, 0, length);
		}
		catch (javax.microedition.rms.RecordStoreException recordstoreexception)
		{
		}

		closeRecord();
	}

	static byte[] loadRawBytes(String resource)
	{
		return loadRecord(resource);
	}

	private static javax.microedition.rms.UncheckedRecordStore recordStore;

	private static void openRecord(String string)
	{
		recordStore = javax.microedition.rms.UncheckedRecordStore.open(string, true);
	}

	private static void closeRecord()
	{
		if (recordStore != null)
		{
			try
			{
				if (false)
					throw (javax.microedition.rms.RecordStoreException) null;

				recordStore.closeRecordStore();
			}
			catch (javax.microedition.rms.RecordStoreException recordstoreexception)
			{
			}

			recordStore = null;
		}
	}

	/**
	 * Returns the bytes of record 1, or null when the store is empty or a RecordStoreException
	 * occurs; the store is closed each time.
	 */
	private static byte[] loadRecord(String resource)
	{
		byte[] data = null;

		try
		{
			openRecord(resource);
			data = recordStore.getNumRecords() > 0 ? recordStore.getRecord(1) : null;
		}
		catch (javax.microedition.rms.RecordStoreException recordstoreexception)
		{
		}

		closeRecord();

		return data;
	}

	static final boolean isGraphicsSet(Graphics graphics)
	{
		return graphics != null;
	}

	private static int paletteKey;
	private static int[] palette;
	private static Image tileImage;

	/**
	 * initOnce() sets paused and resume() clears it; while it is set, paint skips frames and run()
	 * only yields.
	 */
	static boolean paused;
	/**
	 * A negative value means stopped. The constructor starts at -1 and start() sets 0. An
	 * exception in update() or run() returns it to -1, which ends the loop.
	 */
	static int state = 0;

	/**
	 * Milliseconds since the previous frame, clamped to 0 to 1000; totalTime sums it and
	 * frameCount counts frames.
	 */
	static int frameDelta;

	static int totalTime;
	static int frameCount;

	static GameEngine instance = null;
	private static long lastFrameTime;

	/**
	 * The first byte of the current archive entry, with 127 subtracted when it marks compression.
	 */
	static int chunkFlag;

	private static byte[] skipBuffer = null;

	// Values of 127 and above mark a compressed chunk
	private static void setChunkFlag(int flag)
	{
		// A flag byte of 130 means compressed with chunkFlag 3, and 126 means uncompressed with
		// chunkFlag 126. This method only ever sets chunkCompressed, so seekChunk clears it first.
		chunkFlag = flag;

		if (chunkFlag >= 127)
		{
			chunkFlag -= 127;
			chunkCompressed = true;
		}
	}

	/**
	 * Advances the resource stream by count bytes. A byte-array source (mode 3) uses skip, adding
	 * count to resourcePos up front and looping until skip has covered it all. Other sources read
	 * and discard through a 256-byte scratch buffer, and readBytes advances resourcePos.
	 */
	private static void skipBytes(int count)
	{
		if (count != 0)
		{
			if (resourceMode == 3)
			{
				GameEngine.resourcePos += count;

				while (count > 0)
				{
					try
					{
						long l = count;
						long skipped = resourceStream.skip(count);

						count = (int) (l - skipped);
					}
					catch (Exception exception)
					{
						// An exception ends the skipping, with the position already counted.
						count = 0;
					}
				}
			}
			else
			{
				if (skipBuffer == null)
					skipBuffer = new byte[256];

				while (count > 256)
				{
					readBytes(skipBuffer, 0, 256);
					count -= 256;
				}

				if (count > 0)
					readBytes(skipBuffer, 0, count);
			}
		}
	}

	/**
	 * Decodes every entry of the table into a String array, then drops the offsets and raw bytes.
	 * The entries must go through getStringAt before stringCache[table] is set, while the raw data
	 * still exists; afterwards getStringAt reads only the cache.
	 */
	private static void buildStringCache(int table)
	{
		if (stringCounts[table] != 0)
		{
			String[] strings = new String[stringCounts[table]];

			for (int index = 0; index < stringCounts[table]; index++)
				strings[index] = getStringAt((table << 10) + index);

			stringCache[table] = strings;
			stringOffsets[table] = null;
			stringBytes[table] = null;
		}
	}

	/**
	 * Frees the table the slot holds and marks the slot empty with -1; an empty slot, or tables
	 * not yet created, are left alone.
	 */
	private static void releaseSlot(int slot)
	{
		if (stringSlot != null)
		{
			int table = stringSlot[slot];

			if (table != -1)
			{
				if (stringCache[table] != null)
				{
					for (int index = 0; index < stringCounts[table]; index++)
						stringCache[table][index] = null;

					stringCache[table] = null;
				}

				stringOffsets[table] = null;
				stringBytes[table] = null;
				stringCounts[table] = 0;
				stringSlot[slot] = -1;
			}
		}
	}

	/**
	 * Returns the MIDlet's answer, or false if the call throws.
	 */
	static final boolean platformRequest(String url)
	{
		boolean bool = false;

		try
		{
			bool = midlet.platformRequest(url);
		}
		catch (Exception exception)
		{
		}

		return bool;
	}

	/**
	 * Throttled to one vibration per 200 ms of frame time. currentTime is refreshed once per frame
	 * in the paint callback and by resume(), and nextRepaintTime holds when the next vibration may
	 * start.
	 */
	public static void vibrate(int duration)
	{
		try
		{
			if (nextRepaintTime < currentTime)
			{
				host.vibrate(duration);
				nextRepaintTime = currentTime + 200L;
			}
		}
		catch (Exception exception)
		{
		}
	}

	static final void resetLayers()
	{
		pendingCount = 0;
		animTime = 0;
		layerWidth = screenWidth;
		layerHeight = screenHeight;
		layers = new int[16][];
		scrollX = 0;
		dirty = true;
	}

	static final void advanceTime(int amount)
	{
		animTime += amount;
	}

	/**
	 * Same loop as readFully, but over the shared resourceStream. It advances resourcePos by the
	 * requested length, which keeps seekChunk's offset arithmetic in step with skipBytes and
	 * readUnsignedByte.
	 */
	private static int readBytes(byte[] buffer, int offset, int length)
	{
		int position = 0;
		int remaining = length;

		while (remaining > 0)
		{
			try
			{
				int count = resourceStream.read(buffer, position, remaining);

				remaining -= count;
				position += count;
			}
			catch (Exception exception)
			{
				break;
			}
		}

		GameEngine.resourcePos += length;

		return length;
	}

	private static final void closeStream()
	{
		if (resourceStream != null)
		{
			try
			{
				resourceStream.close();
			}
			catch (Exception exception)
			{
			}

			resourceStream = null;
		}

		// resourcePos returns to 0 because a reopened stream starts at the beginning of its file.
		GameEngine.resourcePos = 0;
	}

	/**
	 * resourceMode selects the source: 3 reads resourceBytes from resourceOffset onward, 1 opens a
	 * named asset, and 2 or any other value yields null.
	 */
	private static InputStream openStream(String string)
	{
		InputStream inputstream = null;

		if (resourceMode == 3)
			inputstream = new ByteArrayInputStream(GameEngine.resourceBytes, GameEngine.resourceOffset, GameEngine.resourceBytes.length - GameEngine.resourceOffset);
		else if (resourceMode == 2)
			;
		else if (resourceMode == 1)
			inputstream = openResourceByName(string);

		return inputstream;
	}

	static final void resetStream()
	{
		closeStream();

		// In mode 3 the byte array is released as well.
		if (GameEngine.resourceMode == 3)
			GameEngine.resourceBytes = null;
	}

	private static String resourceName = null;

	private static InputStream resourceStream = null;
	private static int resourceMode = 0;
	private static byte[] resourceBytes = null;

	private static int resourceOffset = 0;
	private static int resourcePos = 0;

	/**
	 * The archive may be split into files name, name.1, name.2 and so on. chunkStarts[k] is the
	 * first entry number held by part k, chunkTotal is the entry count over all parts, and
	 * chunkOffsets holds the byte offsets of the current part's entries.
	 */
	private static short chunkTotal;
	private static short[] chunkStarts;
	private static short chunkCount;
	private static int[] chunkOffsets = null;
	private static int currentChunk;

	/**
	 * Switches to asset mode and reads the archive header only when the name differs from the open
	 * one. The header holds a 16-bit entry total, a 16-bit part count, each part's first entry
	 * number, and then part 0's offset table. Opening the same name again keeps the current stream
	 * and position; seekChunk forces a reread by clearing resourceName first.
	 */
	static final void openArchive(String string)
	{
		GameEngine.resourceMode = 1;

		if (resourceName == null || string == null || string.compareTo(resourceName) != 0)
		{
			resetStream();
			GameEngine.resourceName = string;
			GameEngine.resourceBytes = null;
			GameEngine.resourceOffset = 0;
			GameEngine.resourceStream = openStream(GameEngine.resourceName);
			GameEngine.chunkTotal = (short) readUnsignedShort();
			GameEngine.chunkStarts = new short[GameEngine.chunkCount = (short) readUnsignedShort()];

			for (int i = 0; i < GameEngine.chunkCount; i++)
				GameEngine.chunkStarts[i] = (short) readUnsignedShort();

			GameEngine.currentChunk = 0;
			loadChunkTable();
		}
	}

	/**
	 * Reads count + 1 little-endian 32-bit offsets for the current part, so each entry's size is
	 * the gap to the next offset. Example: starts {0, 50} with a total of 80 give part 0 fifty
	 * entries and part 1 thirty. seekChunk compares these offsets with resourcePos, which also
	 * counts the header bytes, so they are positions from the start of the file.
	 */
	private static void loadChunkTable()
	{
		int count;

		if (GameEngine.currentChunk == GameEngine.chunkCount - 1)
			count = GameEngine.chunkTotal - GameEngine.chunkStarts[GameEngine.currentChunk];
		else
			count = GameEngine.chunkStarts[GameEngine.currentChunk + 1] - GameEngine.chunkStarts[GameEngine.currentChunk];

		GameEngine.chunkOffsets = new int[count + 1];

		for (int index = 0; index < count + 1; index++)
			GameEngine.chunkOffsets[index] = readUnsignedByte() & 0xff | (readUnsignedByte() & 0xff) << 8 | ((readUnsignedByte() & 0xff) << 16 | (readUnsignedByte() & 0xff) << 24);
	}

	private static boolean chunkCompressed = false;

	// Positions the stream at the given entry and returns its data size
	private static int seekChunk(int index)
	{
		// Finds the part whose first entry number is at or below index by scanning down from the
		// last part; with starts {0, 50}, entry 55 is in part 1 as local entry 5.
		int part = GameEngine.chunkCount - 1;

		while (part >= 0 && GameEngine.chunkStarts[part] > index)
			part--;

		// Changing part closes the stream and opens the other file. Part 0 goes through
		// openArchive with resourceName cleared, so its header is read again, leaving the stream
		// past the header with part 0's offset table loaded.
		if (GameEngine.currentChunk != part)
		{
			GameEngine.currentChunk = part;
			resetStream();

			if (GameEngine.currentChunk == 0)
			{
				String string = GameEngine.resourceName;

				GameEngine.resourceName = null;
				openArchive(string);
			}
			else
			{
				GameEngine.resourceStream = openStream(new StringBuffer().append(GameEngine.resourceName).append(".").append(GameEngine.currentChunk).toString());
				loadChunkTable();
			}
		}
		else if (GameEngine.resourceStream == null)
		{
			// Same part but a closed stream, as after resetStream, only needs the file reopened,
			// since the offset table still matches. For part 0, openArchive is used so that the
			// header is read past.
			if (GameEngine.currentChunk == 0)
			{
				String string = GameEngine.resourceName;

				GameEngine.resourceName = null;
				openArchive(string);
			}
			else
				GameEngine.resourceStream = openStream(new StringBuffer().append(GameEngine.resourceName).append(".").append(GameEngine.currentChunk).toString());
		}

		index -= GameEngine.chunkStarts[GameEngine.currentChunk];

		int offset = GameEngine.chunkOffsets[index];
		int size = GameEngine.chunkOffsets[index + 1] - GameEngine.chunkOffsets[index];

		// Streams only move forward. A target behind resourcePos means reopening the file
		// (closeStream sets resourcePos to 0) and skipping the full offset; a target ahead skips
		// only the difference.
		if (GameEngine.resourcePos != offset)
		{
			if (GameEngine.resourcePos > offset)
			{
				closeStream();

				if (GameEngine.currentChunk == 0)
					GameEngine.resourceStream = openStream(GameEngine.resourceName);
				else
					GameEngine.resourceStream = openStream(new StringBuffer().append(GameEngine.resourceName).append(".").append(GameEngine.currentChunk).toString());
			}
			else
				offset -= GameEngine.resourcePos;

			skipBytes(offset);
		}

		// The first byte of a non-empty entry is its flag, read through setChunkFlag, so the
		// returned size excludes it. An empty entry returns 0 with chunkCompressed false.
		GameEngine.chunkCompressed = false;

		if (size > 0)
		{
			setChunkFlag(readUnsignedByte() & 0xff);
			size--;
		}

		return size;
	}

	// Reads an entry, decoding it with the LZMA range decoder when it is compressed
	private static byte[] decompressChunk(int index)
	{
		// loadObject calls seekChunk before this call, so the flag byte has already been read. The
		// repeated seek here finds resourcePos past the entry start, reopens the file and skips
		// back to the entry.
		int size = seekChunk(index);

		byte[] result;

		if (GameEngine.chunkCompressed)
		{
			// result stays null if decoding throws, for example on corrupt data that runs past the
			// buffers.
			result = null;

			try
			{
				InputStream inputstream = GameEngine.resourceStream;
				// The buffer is one byte longer than size, and that byte is set to 0xFF below,
				// giving the decoder a defined byte if it reads one past the packed data.
				byte[] packed = new byte[size + 1];

				readFully(inputstream, packed, 0, size);

				int unpackedSize = 0;

				// Bytes 5 to 8 of the 13-byte header give the unpacked size, little-endian; the
				// coded data starts at byte 13.
				for (int shift = 0; shift < 4; shift++)
					unpackedSize += ((packed[shift + 5] & 0xff) << (shift << 3));

				// The properties byte packs three parameters as (posBits * 5 + literalPosBits) * 9
				// + literalContextBits. The value 93 gives posBits 2, literalPosBits 0 and
				// literalContextBits 3, so the table needs (768 << 3) + 1846 = 7990 probabilities.
				int properties = packed[0] & 0xff;
				int posBits = properties / 45;
				int remainder = properties % 45;
				int literalPosBits = remainder / 9;
				int literalContextBits = remainder % 9;
				int probCount = (768 << literalContextBits + literalPosBits) + 1846;

				GameEngine.decodedBuffer = new byte[unpackedSize];
				GameEngine.probs = new short[probCount];

				int initCount = (768 << literalContextBits + literalPosBits) + 1846;
				short[] probabilities = GameEngine.probs;
				int posMask = (1 << posBits) - 1;
				int literalPosMask = (1 << literalPosBits) - 1;

				if ((probCount << 1) >= (initCount << 1))
				{
					for (int k = 0; k < initCount; k++)
						probabilities[k] = 1024;

					int length = packed.length;

					GameEngine.lzInput = packed;
					GameEngine.lzInputLength = length;
					GameEngine.lzInputPos = 13;
					GameEngine.rangeCode = 0L;
					GameEngine.rangeRange = 4294967295L;
					packed[GameEngine.lzInputLength - 1] = -1;

					// The range code is primed with five bytes, bytes 13 to 17.
					for (int k = 0; k < 5; k++)
						GameEngine.rangeCode = GameEngine.rangeCode << 8 | (GameEngine.lzInput[GameEngine.lzInputPos++] & 0xff);

					int outPos = 0;
					// rep0 to rep3 keep the four most recent match distances, each stored one
					// above the decoded value. lzState tracks the recent mix of literals and
					// matches and selects the probabilities for the next decisions.
					int rep3 = 1;
					int rep2 = 1;
					int rep1 = 1;
					int lzState = 0;
					int rep0 = 1;
					int previousByte = 0;
					int afterMatch = 0;

					while (outPos < unpackedSize)
					{
						int posState = outPos & posMask;

						// A 0 decoded with the probability picked by lzState and the position bits
						// produces one literal byte.
						if (decodeBit((lzState << 4) + 0 + posState) == 0)
						{
							// The literal's probabilities are chosen by the top literalContextBits
							// of the previous byte and the low literalPosBits of the position;
							// each context owns 768 entries after the first 1846.
							int literalBase = (((previousByte & 0xff) >> 8 - literalContextBits) + ((outPos & literalPosMask) << literalContextBits)) * 768 + 1846;

							if (lzState < 4)
								lzState = 0;
							else if (lzState < 10)
								lzState -= 3;
							else
								lzState -= 6;

							// Right after a match, the literal is decoded against the byte at
							// distance rep0. While its bits agree with that byte, the matched
							// probabilities are used; after the first disagreement the rest is
							// decoded normally.
							if (afterMatch != 0)
							{
								byte matchByte = GameEngine.decodedBuffer[outPos - rep0];
								int symbol = 1;

								do
								{
									int matchBit = matchByte >> 7 & 1;

									matchByte <<= 1;

									int bit = decodeBit((matchBit + 1 << 8) + literalBase + symbol);

									symbol = symbol << 1 | bit;

									if (matchBit != bit)
									{
										while (symbol < 256)
											symbol = decodeBit(symbol + literalBase) | symbol << 1;

										break;
									}
								}
								while (symbol < 256);

								previousByte = symbol & 0xff;
								afterMatch = 0;
							}
							else
							{
								// Plain literal: eight bits, most significant first; symbol runs
								// from 1 to 256, and its low byte is the result.
								int symbol = 1;

								do
								{
									int shifted = symbol << 1;

									symbol = decodeBit(symbol + literalBase) | shifted;
								}
								while (symbol < 256);

								previousByte = symbol & 0xff;
							}

							GameEngine.decodedBuffer[outPos] = (byte) previousByte;
							outPos++;
							continue;
						}

						int matchLength;

						// A 1 here reuses a stored distance; a 0 reads a new distance and pushes
						// the older ones down.
						if (decodeBit(lzState + 192) == 1)
						{
							if (decodeBit(lzState + 204) == 0)
							{
								// This path copies a single byte from distance rep0 and skips
								// length decoding.
								if (decodeBit((lzState << 4) + 240 + posState) == 0)
								{
									lzState = lzState < 7 ? 9 : 11;
									previousByte = GameEngine.decodedBuffer[outPos - rep0] & 0xff;
									GameEngine.decodedBuffer[outPos] = (byte) previousByte;
									outPos++;
									afterMatch = 1;
									continue;
								}
							}
							else
							{
								// Choosing rep1, rep2 or rep3 moves that distance to rep0 and
								// shifts the ones before it down by one place.
								if (decodeBit(lzState + 216) != 0)
								{
									if (decodeBit(lzState + 228) != 0)
									{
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

							matchLength = decodeDistance(1332, posState);
							lzState = lzState < 7 ? 8 : 11;
						}
						else
						{
							lzState = lzState < 7 ? 7 : 10;
							matchLength = decodeDistance(818, posState);

							// A 6-bit slot is decoded with probabilities picked by the length,
							// capped at 3; slots 0 to 3 are the distance itself.
							int distance = readBitsLZ(((matchLength < 4 ? matchLength : 3) << 6) + 432, 6);

							if (distance >= 4)
							{
								// Larger slots give a base and a count of extra bits: slot 9 has 3
								// extra bits and base (1|2) << 3 = 24, covering distances 24 to
								// 31. Slots below 14 read the extra bits through a probability
								// tree.
								int directBits = (distance >> 1) - 1;
								int base = (distance & 1 | 2) << directBits;

								if (distance < 14)
									distance = readBitTree(base + 688 - distance - 1, directBits) + base;
								else
								{
									// From slot 14 up, all but the last four extra bits are read
									// with fixed even odds, using local copies of the range state,
									// and the last four go through the tree at 802. Slot 20, for
									// example, has 9 extra bits and base 1024: five are read
									// directly and four through the tree.
									long range = GameEngine.rangeRange;
									long code = GameEngine.rangeCode;
									int direct = 0;

									for (int remaining = directBits - 4; remaining > 0; remaining--)
									{
										range >>= 1;
										direct <<= 1;

										if (code >= range)
										{
											code -= range;
											direct |= 1;
										}

										if (range < 16777216L)
										{
											range <<= 8;
											code = code << 8 | (GameEngine.lzInput[GameEngine.lzInputPos++] & 0xff);
										}
									}

									GameEngine.rangeRange = range;
									GameEngine.rangeCode = code;
									distance = (direct << 4) + base + readBitTree(802, 4);
								}
							}

							// Distances are stored plus one, so a decoded 0 copies the byte
							// written just before.
							distance++;
							rep3 = rep2;
							rep2 = rep1;
							rep1 = rep0;
							rep0 = distance;
						}

						// decodeDistance returns 0 to 271 here, so a match copies 2 to 273 bytes.
						matchLength += 2;

						int nextPos;

						// The byte-by-byte copy lets a distance shorter than the length repeat
						// recent bytes; the copy stops early at unpackedSize.
						while (true)
						{
							previousByte = GameEngine.decodedBuffer[outPos - rep0] & 0xff;
							nextPos = outPos + 1;
							GameEngine.decodedBuffer[outPos] = (byte) previousByte;
							matchLength--;

							if (matchLength <= 0 || nextPos >= unpackedSize)
								break;

							outPos = nextPos;
						}

						outPos = nextPos;
						afterMatch = 1;
					}
				}

				// The decoder state is dropped, and resourcePos is advanced by the packed size
				// here because readFully does not move it.
				GameEngine.probs = null;
				GameEngine.lzInput = null;
				GameEngine.resourcePos = size + GameEngine.resourcePos;
				result = GameEngine.decodedBuffer;
				GameEngine.decodedBuffer = null;
			}
			catch (Exception exception)
			{
			}
		}
		else
		{
			// An uncompressed entry is read directly, and readBytes advances resourcePos itself.
			result = new byte[size];
			readBytes(result, 0, result.length);
		}

		return result;
	}

	static final byte[] loadChunk(int index)
	{
		return decompressChunk(index);
	}

	/**
	 * Reads archive entry 3 as a serialized array. bytesRead is zeroed first, so that when the
	 * entry is read straight from the stream, the bytes readObject consumed can be added to
	 * resourcePos. On the compressed path, decompressChunk has already moved resourcePos.
	 */
	static final Object loadObject(int index)
	{
		seekChunk(3);
		GameEngine.bytesRead = 0;

		Object object;

		if (chunkCompressed)
		{
			byte[] data = decompressChunk(3);

			object = readObject(new ByteArrayInputStream(data));
		}
		else
		{
			object = readObject(resourceStream);
			GameEngine.resourcePos += GameEngine.bytesRead;
		}

		return object;
	}

	/**
	 * Returns a value from one of three ranges. A first 0 bit gives 0 to 7 from a 3-bit tree
	 * chosen by posState; 1 then 0 gives 8 to 15 from another per-posState tree; 1 then 1 gives 16
	 * to 271 from a shared 8-bit tree. decompressChunk passes base 818 or 1332 to pick between two
	 * such tables.
	 */
	private static int decodeDistance(int base, int posState)
	{
		int value;

		if (decodeBit(base) == 0)
			value = readBitsLZ(base + 2 + (posState << 3), 3);
		else if (decodeBit(base + 1) == 0)
			value = 8 + readBitsLZ(base + 130 + (posState << 3), 3);
		else
			value = 16 + readBitsLZ(base + 258, 8);

		return value;
	}

	private long lastRunTime;
	private static Hashtable keyCodeMap, keyCodeMapExtra;
	/**
	 * keyHeld is the live per-slot state changed by key events: 0 idle, a positive count of frames
	 * held, or that count negated after release. keyDown is the copy taken at the start of each
	 * frame, for update() to read.
	 */
	private static byte[] keyHeld, keyDown;
	private static Random random;
	private static int animTime;
	private static long currentTime;
	/**
	 * While ticksLeft is positive, keys are cleared every frame and ticksLeft counts down by
	 * frameDelta; the value 0x7FFFFFFF blocks keys without counting down.
	 */
	private static int ticksLeft;
	private static Display host;
	/**
	 * True while the paint callback is running a frame, and also from construction until the first
	 * run(); paint skips frames while it is set.
	 */
	private static boolean updating;
	private static MIDlet midlet;

	/**
	 * The earliest currentTime at which vibrate() may start another vibration.
	 */
	private static long nextRepaintTime;

	/**
	 * Unmapped codes, and any code before the tables exist, map to slot 0, so slot 0 collects
	 * every unknown key.
	 */
	private static byte mapKeyCode(int keyCode)
	{
		Integer integer = new Integer(keyCode);

		if (keyCodeMap == null)
			return (byte) 0;

		Integer mapped = (Integer) keyCodeMap.get(integer);

		if (mapped != null)
			return mapped.byteValue();

		mapped = (Integer) keyCodeMapExtra.get(integer);

		if (mapped != null)
			return mapped.byteValue();

		return (byte) 0;
	}

	/**
	 * Handles one pass per queued call. While state is non-negative and not paused, it calls B(),
	 * C() and onResume(), waits out the frame pacing, and queues itself again on the display. Once
	 * state is negative, whether set elsewhere or by an exception here, it drops the key tables
	 * and the string list and calls notifyDestroyed on the MIDlet.
	 */
	@Override
	public void run()
	{
		try
		{
			// Clearing updating lets the next paint callback run a frame.
			updating = false;

			if (state >= 0)
			{
				if (!paused)
				{
					B();
					C();
					onResume();

					long now = System.currentTimeMillis();

					// Taking the minimum guards against the clock stepping backwards, which would
					// otherwise stretch the wait below.
					lastRunTime = Math.min(lastRunTime, now);

					// sleepMs 0 yields once and a positive value sleeps that long. The default -1
					// yields until at least minFrameMs (3 ms) have passed since the previous pass
					// ended.
					if (sleepMs >= 0)
					{
						if (sleepMs == 0)
							Thread.yield();
						else
							Thread.sleep(sleepMs);
					}
					else
					{
						while (now - lastRunTime < minFrameMs)
						{
							Thread.yield();
							now = System.currentTimeMillis();
							lastRunTime = Math.min(lastRunTime, now);
						}
					}

					lastRunTime = System.currentTimeMillis();
				}
				else
				{
					lastRunTime = Math.min(lastRunTime, System.currentTimeMillis());
					Thread.yield();
				}

				// Re-queuing keeps the loop going, and returning here skips the shutdown steps
				// below.
				host.callSerially(this);

				return;
			}
		}
		catch (Exception exception)
		{
			state = -1;
		}

		keyDown = null;
		keyHeld = null;
		stringData = null;
		GameEngine.midlet.notifyDestroyed();
	}

	public void onResume()
	{
	}

	/**
	 * Game.onPause() runs only on the transition from running to paused.
	 */
	protected static void initOnce()
	{
		if (!paused)
		{
			paused = true;
			Game.onPause();
		}
	}

	/**
	 * Leaves the pause. All timestamps move to now, so the first frame's frameDelta and the run()
	 * pacing ignore the paused time. The canvas is shown again, B() runs unless a frame is in
	 * progress, and held keys are cleared so that no press spans the pause.
	 */
	protected final void resume()
	{
		if (paused)
		{
			long now = System.currentTimeMillis();

			currentTime = now;
			lastFrameTime = now;
			lastRunTime = now;
			paused = false;
			init();

			if (!updating)
				B();

			clearKeys();
		}
	}

	private static void clearKeys()
	{
		if (keyDown != null && keyHeld != null)
		{
			for (int i = 0; i < keyTableSize; i++)
			{
				keyDown[i] = 0;
				keyHeld[i] = 0;
			}
		}
	}

	/**
	 * Runs one frame unless paused or a frame is already running: snapshots keys, updates timing,
	 * points currentGraphics and defaultGraphics at this graphics, and calls update().
	 */
	@Override
	public void a(Graphics graphics)
	{
		activeGraphics = graphics;

		if (! (paused || updating))
		{
			updating = true;

			// For each slot, keyDown takes this frame's value, a released (negative) slot then
			// goes idle, and a held slot counts up to 126. Slots 18 and up are negated right after
			// counting, so a press shows in one frame and reads as released in the next: keyHeld 1
			// becomes keyDown 1 with keyHeld -2, then keyDown -2 with keyHeld 0.
			for (int i = 0; i < keyTableSize; i++)
			{
				GameEngine.keyDown[i] = GameEngine.keyHeld[i];

				if (GameEngine.keyHeld[i] != 0)
				{
					if (GameEngine.keyHeld[i] < 0)
						GameEngine.keyHeld[i] = 0;
					else if (GameEngine.keyHeld[i] < 126)
					{
						GameEngine.keyHeld[i]++;

						if (i >= 18)
							GameEngine.keyHeld[i] = (byte) -GameEngine.keyHeld[i];
					}
				}
			}

			// While ticksLeft is positive, keys are cleared after the snapshot, so update() sees
			// none of them.
			if (ticksLeft > 0)
			{
				if (ticksLeft != 0x7FFFFFFF)
					ticksLeft -= frameDelta;

				clearKeys();
			}

			currentTime = System.currentTimeMillis();
			// Clamping stops a backward clock step from giving negative time and a long stall from
			// passing more than one second to update().
			frameDelta = (int) (currentTime - lastFrameTime);

			if (frameDelta < 0)
				frameDelta = 0;

			if (frameDelta > 1000)
				frameDelta = 1000;

			lastFrameTime = currentTime;

			totalTime += frameDelta;
			frameCount++;

			try
			{
				defaultGraphics = graphics;
				currentGraphics = graphics;
				update();
			}
			catch (Exception exception)
			{
				state = -1;
			}

			// When free heap falls below 204800 bytes, a collection is requested on every frame.
			if (Runtime.getRuntime().freeMemory() < 204800L)
				System.gc();

			updating = false;
			activeGraphics = null;
		}
	}

	/**
	 * Points keyCode at gameKey in the main table, replacing any earlier entry. Since mapKeyCode
	 * looks there first, this also overrides a code listed in the extra table. gameKey must be
	 * below 24 to index the key tables.
	 */
	public static void putKeyMapping(boolean unusedFlag, int keyCode, int gameKey)
	{
		Integer integer = new Integer(keyCode);
		Hashtable hashtable = keyCodeMap;
		Integer existing = (Integer) hashtable.get(integer);

		if (existing != null)
			hashtable.remove(integer);

		hashtable.put(integer, new Integer(gameKey));
	}
}
