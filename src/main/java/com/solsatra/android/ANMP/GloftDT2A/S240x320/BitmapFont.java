/*
 * Loads a bitmap font resource into packed per-glyph pixel data and draws single characters from
 * it through GameEngine. load reads the header and every glyph into glyphChars, glyphWidths,
 * glyphOffsets and glyphBitmap. decodeGlyph then unpacks one glyph into ARGB pixels, which
 * drawChar passes to GameEngine.drawTransformedPixels. Width queries and drawing find glyphs by a
 * linear search of the loaded characters. They return 0 for any character that is missing, which
 * is every non-space character when loading failed.
 */
package com.solsatra.android.ANMP.GloftDT2A.S240x320;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.androidwrapper.Graphics;

public final class BitmapFont {
    private static int instanceCount = 0;
    /**
     * Each constructor increments this and takes the new value as its id, so the first font gets
     * 1.
     */
    private static int nextId = 0;
    public int spaceWidth;
    private int height;
    private int color;
    private int outlineColor;
    private boolean hasOutline;
    private int glyphCount;
    private char[] glyphChars;
    private String glyphString;
    private int[] pixelBuffer;
    private byte[] glyphWidths;
    private byte[] glyphBitmap;
    /**
     * Start of each glyph's bytes in glyphBitmap; the extra last entry holds the total length.
     */
    private int[] glyphOffsets;
    private int bitDepth;
    /**
     * Together with mask and bitShift this locates a pixel: the byte index is pixel >> shiftBits,
     * the bit position is (pixel & mask) << bitShift, and maskLevel masks the value read there.
     */
    private int shiftBits;
    private int mask;
    private int maskLevel;
    private int bitShift;
    private int letterSpacing;
    public byte kerning = 0;
    private boolean loaded = false;
    private int id;

    public BitmapFont() {
        nextId++;
        id = nextId;
    }

    public BitmapFont(String name) {
        nextId++;
        id = nextId;
        load(name);
    }

    /**
     * Unpacks glyph glyphIndex row by row into output, or into a new array when output is null,
     * walking the pixels from last to first.
     */
    private void decodeGlyph(int glyphIndex, int[] output) {
        int pixels = height * glyphWidths[glyphIndex];
        int[] buf = output == null ? new int[pixels] : output;
        while (--pixels >= 0) {
            int idx = pixels >> shiftBits;
            // A stored value of 1 gives the fill colour, 2 or more gives the outline colour when
            // outlines are on, and 0 gives a zero pixel. For bitDepth 2, pixel 9 lies in byte 2 at
            // bits 2 and 3.
            int level = ((glyphBitmap[idx + glyphOffsets[glyphIndex]] >> ((mask & pixels) << bitShift)) & maskLevel) - 1;
            if (level == 0) {
                buf[pixels] = color | 0xf000000;
                continue;
            }
            if (hasOutline && level > 0) {
                buf[pixels] = outlineColor | 0xf000000;
                continue;
            }
            buf[pixels] = 0;
        }
    }

    private boolean load(String name) {
        color = -16777216;
        outlineColor = -16777216;
        hasOutline = true;
        bitDepth = 1;
        spaceWidth = 6;
        // Resource names are made absolute, so "a" opens "/a".
        if (name.charAt(0) != '/') {
            StringBuffer sb = new StringBuffer().append("/").append(name);
            name = sb.toString();
        }
        InputStream stream = null;
        try {
            stream = GameEngine.openResource(name);
            if (stream == null) {
                return false;
            }
            glyphCount = stream.read();
            if (glyphCount == -1) {
                return false;
            }
            int hi = stream.read();
            if (hi == -1) {
                return false;
            }
            // The glyph count is a little-endian 16-bit value: bytes 0x2C then 0x01 give 300.
            glyphCount = hi << 8 | glyphCount;
            glyphChars = new char[glyphCount];
            glyphWidths = new byte[glyphCount];
            height = stream.read();
            if (height == -1) {
                return false;
            }
            // Shared decode buffer of 2 × height² pixels; a glyph must be no wider than twice the
            // height to fit.
            pixelBuffer = new int[height * height << 1];
            bitDepth = stream.read();
            // For bitDepth 1 this is 3, eight pixels per byte, and for 2 it is 2, four pixels per
            // byte; any depth other than 1 takes the 2-bit masks below.
            shiftBits = 4 - bitDepth;
            if (bitDepth == 1) {
                mask = 7;
                maskLevel = 1;
                bitShift = 0;
            } else {
                mask = 3;
                maskLevel = 3;
                bitShift = 1;
            }
            glyphOffsets = new int[glyphCount + 1];
            glyphOffsets[0] = 0;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] tmp = new byte[2];
            byte[] row = new byte[1000];
            for (int i = 0; i < glyphCount; i++) {
                // Each glyph record is a little-endian char code, a width byte and the glyph's
                // packed pixel bytes; reaching the end of the stream early returns false and
                // leaves the font unloaded.
                if (stream.read(tmp, 0, 2) == -1) {
                    return false;
                }
                glyphChars[i] = (char) ((tmp[0] & 0xff) | ((tmp[1] & 0xff) << 8));
                int w = stream.read();
                if (w == -1) {
                    return false;
                }
                glyphWidths[i] = (byte) w;
                // Packed size plus one byte, e.g. 1-bit, width 5, height 8: 40 >> 3 = 5, so 6
                // bytes. It must fit the 1000-byte row buffer, or the read throws and load returns
                // false.
                int rowBytes = (glyphWidths[i] * height >> shiftBits) + 1;
                int read = 0;
                while (read < rowBytes) {
                    int n = stream.read(row, read, rowBytes - read);
                    if (n == -1) {
                        return false;
                    }
                    read += n;
                }
                glyphOffsets[i + 1] = glyphOffsets[i] + rowBytes;
                // Bytes are appended once the whole row has been read.
                bos.write(row, 0, rowBytes);
            }
            glyphBitmap = bos.toByteArray();
            bos.close();
            glyphString = new String(glyphChars);
            loaded = true;
            return true;
        } catch (Exception ex) {
            return false;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Returns the first match in glyphString, so with duplicate characters the earliest glyph
     * wins; returns -1 when the character is absent.
     */
    private int indexOf(char c) {
        return glyphString.indexOf(c);
    }

    public final int getHeight() {
        return height;
    }

    public final int getCharWidth(char c) {
        if (c == ' ') {
            return spaceWidth;
        }
        if (c == BitmapFont2.specialChar) {
            return 0;
        }
        // Before a successful load glyphString is null, so the lookup is skipped and the width is
        // 0.
        int idx = loaded ? indexOf(c) : -1;
        return idx == -1 ? 0 : glyphWidths[idx];
    }

    public final int drawChar(Graphics g, char c, int x, int y) {
        if (c == ' ') {
            return spaceWidth;
        }
        if (c == BitmapFont2.specialChar) {
            return 0;
        }
        if (!loaded) {
            return 0;
        }
        int idx = indexOf(c);
        if (idx == -1) {
            return 0;
        }
        // Each call overwrites the shared pixelBuffer, so the previous glyph's pixels are lost.
        decodeGlyph(idx, pixelBuffer);
        int w = glyphWidths[idx];
        // Scanline length and drawn width are both the glyph width, which is also returned as the
        // horizontal advance.
        GameEngine.drawTransformedPixels(g, pixelBuffer, 0, w, x, y, w, height, true, true, 0, -1, true);
        return w;
    }

    public final void setColor(int argb) {
        // The alpha byte is forced to 0xFF, so 0x00FF00 becomes 0xFF00FF00.
        color = 0xff000000 | argb;
    }

    public final void setOutlineColor(int argb) {
        hasOutline = true;
        outlineColor = 0xff000000 | argb;
    }

    public final void setLetterSpacing(int spacing) {
        letterSpacing = spacing;
    }
}
