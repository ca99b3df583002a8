/*
 * Loads a bitmap font with 1 or 2 bits per pixel from a stream and draws single characters by
 * unpacking a glyph into an ARGB int buffer handed to GameEngine.drawRGB. load reads a header (a
 * 16-bit little-endian glyph count, a cell size and a depth), then for each glyph a 16-bit
 * character code, an advance byte and packed pixel bytes, which are joined into bitmapData with a
 * start offset per glyph. Characters are found by their position in charString, and drawChar draws
 * nothing until a load has succeeded.
 */
package com.solsatra.android.ANMP.GloftDT2A.S480x854;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.androidwrapper.Graphics;

public final class BitmapFont {
	public int spaceWidth;
	public byte padding = 0;
	private int id;
	private int cellSize;
	private int lineSpacing;
	private char[] chars;
	private String charString;
	private int glyphCount;
	private byte[] advances;
	private byte[] bitmapData;
	private int[] glyphBuffer;
	private int[] offsets;
	private int depth;
	private int shiftAmount;
	private int pixelMask;
	private int valueMask;
	private int bitShift;
	private boolean hasShadow;
	private int color;
	private int shadowColor;
	private boolean loaded = false;
	private static int spare = 0;
	private static int instanceCount = 0;

	/**
	 * Walks the cellSize × advance pixels backwards and reads each pixel's value from byte pixel
	 * >> shiftAmount at bit offset (pixel & pixelMask) << bitShift; at depth 1, pixel 10 reads bit
	 * 2 of byte 1.
	 */
	private void decodeGlyph(int glyph, int[] target) {
		int pixel = this.cellSize * this.advances[glyph];
		if (target == null) {
			target = new int[pixel];
		}

		while (--pixel >= 0) {
			int byteIndex = pixel >> this.shiftAmount;
			int shift = (pixel & this.pixelMask) << this.bitShift;
			int value = (this.bitmapData[byteIndex + this.offsets[glyph]] >> shift & this.valueMask) - 1;
			// A stored value of 1 is the main color, larger values are the shadow when hasShadow
			// is set, and 0 is transparent.
			if (value == 0) {
				target[pixel] = this.color | 0xf000000;
			} else if (this.hasShadow && value > 0) {
				target[pixel] = this.shadowColor | 0xf000000;
			} else {
				target[pixel] = 0;
			}
		}

	}

	/**
	 * Returns false on a missing stream, any short read or any exception, and the finally block
	 * always closes the stream.
	 */
	private boolean load(String path) {
		this.color = -16777216;
		this.shadowColor = -16777216;
		this.hasShadow = true;
		this.depth = 1;
		this.spaceWidth = 6;
		if (path.charAt(0) != '/') {
			path = new StringBuffer().append("/").append(path).toString();
		}

		boolean result = false;
		InputStream stream = null;

		try {
			stream = GameEngine.openStream(path);
			if (stream == null) {
				return result;
			}

			this.glyphCount = stream.read();
			if (this.glyphCount == -1) {
				return result;
			}

			int high = stream.read();
			if (high == -1) {
				return result;
			}

			this.glyphCount = high << 8 | this.glyphCount;
			this.chars = new char[this.glyphCount];
			this.advances = new byte[this.glyphCount];
			this.cellSize = stream.read();
			if (this.cellSize == -1) {
				return result;
			}

			// Twice a cell's area, so a glyph up to twice the cell width fits.
			this.glyphBuffer = new int[(this.cellSize * this.cellSize) << 1];
			this.depth = stream.read();
			// Depth 1 packs 8 pixels per byte (shift 3, 1-bit values); any other depth packs 4 per
			// byte (shift 2, 2-bit values).
			this.shiftAmount = 4 - this.depth;
			if (this.depth == 1) {
				this.pixelMask = 7;
				this.valueMask = 1;
				this.bitShift = 0;
			} else {
				this.pixelMask = 3;
				this.valueMask = 3;
				this.bitShift = 1;
			}

			this.offsets = new int[this.glyphCount + 1];
			this.offsets[0] = 0;
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] code = new byte[2];
			byte[] chunk = new byte[1000];

			for (int glyph = 0; glyph < this.glyphCount; ++glyph) {
				if (stream.read(code, 0, 2) == -1) {
					return false;
				}

				this.chars[glyph] = (char) (code[0] & 255 | (code[1] & 255) << 8);
				int advance = stream.read();
				if (advance == -1) {
					return false;
				}

				this.advances[glyph] = (byte) advance;
				// For example, advance 6, cell size 10 and depth 1 give (60 >> 3) + 1 = 8 bytes.
				int size = (this.advances[glyph] * this.cellSize >> this.shiftAmount) + 1;
				int read = 0;
				// A single read may return fewer bytes than asked for, so it repeats until the
				// glyph's bytes are complete.
				while (read < size) {
					int n = stream.read(chunk, read, size - read);
					if (n == -1) {
						return false;
					}
					read += n;
				}
				// Offsets add up, so glyph g's bytes start at offsets[g] in bitmapData.
				this.offsets[glyph + 1] = this.offsets[glyph] + size;
				buffer.write(chunk, 0, size);
				if (read == -1) {
					return false;
				}
			}

			stream.close();
			this.bitmapData = buffer.toByteArray();
			buffer.close();
			this.charString = new String(this.chars);
			this.loaded = true;
			result = true;
		} catch (Exception e) {
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception e) {
				}
			}
		}

		return result;
	}

	/**
	 * Returns -1 before a successful load.
	 */
	private int indexOf(char c) {
		return this.charString == null ? -1 : this.charString.indexOf(c);
	}

	public final int getCellSize() {
		return this.cellSize;
	}

	/**
	 * Space uses spaceWidth, the separator has no width, and unknown characters give 0.
	 */
	public final int getAdvance(char c) {
		if (c == ' ') {
			return this.spaceWidth;
		} else if (c == SpriteRenderer.separatorChar) {
			return 0;
		} else {
			int index = this.indexOf(c);
			return index == -1 ? 0 : this.advances[index];
		}
	}

	/**
	 * Returns the width drawn so callers can move x forward; a space advances without drawing.
	 */
	public final int drawChar(Graphics g, char c, int x, int y) {
		if (c == ' ') {
			return this.spaceWidth;
		} else if (c == SpriteRenderer.separatorChar) {
			return 0;
		} else if (!this.loaded) {
			return 0;
		} else {
			int index = this.indexOf(c);
			if (index == -1) {
				return 0;
			} else {
				this.decodeGlyph(index, this.glyphBuffer);
				byte width = this.advances[index];
				GameEngine.drawRGB(g, this.glyphBuffer, 0, width, x, y, width,
						this.cellSize, true);
				return width;
			}
		}
	}

	/**
	 * Full alpha is forced onto the given RGB.
	 */
	public final void setColor(int rgb) {
		this.color = -16777216 | rgb;
	}

	public final void setShadowColor(int rgb) {
		this.hasShadow = true;
		this.shadowColor = -16777216 | rgb;
	}

	public final void setLineSpacing(int spacing) {
		this.lineSpacing = spacing;
	}

	/**
	 * Each instance takes the next value of the shared counter as its id.
	 */
	public BitmapFont(String path) {
		++instanceCount;
		this.id = instanceCount;
		this.load(path);
	}

	public BitmapFont() {
		++instanceCount;
		this.id = instanceCount;
	}
}
