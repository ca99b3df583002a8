/*
 * Loads a bitmap font from a packed resource and draws its characters one at a time. loadFont
 * reads the glyph table and all pixel bits into one byte array, with an offset for each glyph.
 * drawChar finds the glyph by searching charString, unpacks it into the shared pixelBuffer with
 * decodeGlyph, and passes that buffer to GraphicsUtil.drawGlyph. Width queries and drawing return
 * 0 for unknown characters and for a font that did not load.
 */
package com.solsatra.android.ANMP.GloftDT2A.S320x480;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.androidwrapper.Graphics;

/**
 * Bitmap font loaded from a packed glyph resource.
 */
public final class BitmapFont{
    private byte[] charWidths;
    public int spaceWidth;
    private boolean loaded = false;
    public byte kerning = 0;
    private int instanceId; 
    private int spacing;
    private int glyphSize;
    private char chars[];
    private int bitDepth;
    private int color;
    private int glyphCount;
    /**
     * Reused by every drawChar call. It is sized 2 × glyphSize², so a glyph may be at most twice
     * as wide as it is tall.
     */
    private int pixelBuffer[];
    private int pixelMask;
    private int bitShift;
    private boolean hasOutline;
    private int outlineColor;
    /**
     * Start of each glyph's bytes in pixelData; entry glyphCount holds the total length.
     */
    private int offsets[];
    private byte pixelData[];
    private int byteShift;
    private int bitMask;
    private String charString;
    private static int idSeedUnused = 0;
    private static int instanceCount = 0;

    public BitmapFont(){
        instanceCount++;
        instanceId = instanceCount;
    }
    
    public BitmapFont(String fntName){
        instanceCount++;
        instanceId = instanceCount;
        loadFont(fntName);
    }

    /**
     * For pixel n, the bits sit in byte offsets[index] + (n >> byteShift), at bit (n & bitMask) <<
     * bitShift. At 1-bit depth, pixel 13 is bit 5 of byte 1. The masked value minus 1 is 0 for the
     * main color and positive for the outline color when the outline is on; anything else becomes
     * 0.
     */
    private void decodeGlyph(int index, int out[]){
        int size = glyphSize * charWidths[index];
        int buffer[] = out==null ? new int[size]:out;
        while (--size >= 0)
        {
            int shiftAmount = (size >> byteShift);
            int idx = size & bitMask;
            int pixel = idx << bitShift;
            int currentValue = pixelData[shiftAmount + offsets[index]] >> pixel;
            currentValue &= pixelMask;
            currentValue--;
            if (currentValue == 0)
                buffer[size] = color | 0xf000000;
            else if (hasOutline && currentValue > 0)
                buffer[size] = outlineColor | 0xf000000;
            else
                buffer[size] = 0;
        }

    }

    /**
     * Linear search over the loaded characters; returns -1 when the character is absent.
     */
    private int glyphIndex(char ch){
        return charString.indexOf(ch);
    }

    /**
     * Resource layout: the glyph count as two little-endian bytes, the glyph height, and the bit
     * depth. Then each glyph has a little-endian char code, a width byte, and ((width × height) >>
     * byteShift) + 1 pixel bytes; width 6 and height 10 at depth 1 need (60 >> 3) + 1 = 8 bytes. A
     * short read or any exception returns false with loaded still false, and the stream is closed
     * in finally. path must not be empty.
     */
    private boolean loadFont(String path){
        color = (byte) 255 << 24 | 0;
        outlineColor = 255 << 24 | 0;
        hasOutline = true;
        bitDepth = 1;
        spaceWidth = 6;

        if (path.charAt(0) != '/')
            path = "/".concat(path);
        InputStream in = null;
        try{
            in = GraphicsUtil.openStream(path);
            if (in == null)
                return false;
            glyphCount = in.read();
            if (glyphCount == -1)
                return false;
            int tmp = in.read();
            if (tmp == -1)
                return false;
            glyphCount = tmp << 8 | glyphCount;
            chars = new char[glyphCount];
            charWidths = new byte[glyphCount];
            glyphSize = in.read();
            if (glyphSize == -1)
                return false;
            pixelBuffer = new int[glyphSize * glyphSize << 1];
            bitDepth = in.read();
            // Depth 1 gives byteShift 3 (8 pixels per byte, 1 bit each). Depth 2 gives byteShift 2
            // with the 2-bit layout (4 pixels per byte).
            byteShift = 4 - bitDepth;
            if (bitDepth == 1) {
                bitMask = (1 << byteShift) - 1;
                pixelMask = (1 << bitDepth) - 1;
                bitShift = 0;
            } else {
                bitMask = 3;
                pixelMask = 3;
                bitShift = 1;
            }

            offsets = new int[glyphCount+ 1];
            offsets[0] = 0;
            ByteArrayOutputStream byteout = new ByteArrayOutputStream();
            byte chr[] = new byte[2];
            byte buffer[] = new byte[1000];
            for (int i = 0; i < glyphCount; i++) {
                if (in.read(chr, 0, 2) == -1)
                    return false;
                chars[i] = (char) ((chr[0] & 0xff| (chr[1] & 0xff) << 8));
                int width = in.read();
                if (width == -1)
                    return false;
                charWidths[i] = (byte)width;
                int len = ((charWidths[i] * glyphSize) >> byteShift) + 1;
                int status = 0;
                // read may return fewer bytes than asked, so this loops until len bytes arrive or
                // the stream ends. len must fit the 1000-byte buffer.
                for (int got = 0; got < len; got += status) {
                    status = in.read(buffer, got, len - got);
                    if (status == -1)
                        break;
                }
                offsets[i + 1] = offsets[i] + len;
                byteout.write(buffer, 0, len);
                if (status == -1)
                    return false;
            }

            in.close();
            pixelData = byteout.toByteArray();
            byteout.close();
            charString = new String(chars);
            loaded = true;
            return true;
            } catch (Exception ex){
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
        return false;
    }

    public final int getHeight(){
        return glyphSize;
    }

    /**
     * A space uses spaceWidth (6 by default). BitmapFont2.specialChar and characters missing from
     * the font have width 0.
     */
    public final int getCharWidth(char ch){
        int ret;
        if (ch == 32) /*  ' ' */ 
            ret = spaceWidth;
        else if (ch == BitmapFont2.specialChar)
            ret = 0;
        else if (!loaded)
            ret = 0;
        else {
            int index = glyphIndex(ch);
            ret = index == -1 ? 0 : charWidths[index];
        }
        return ret;
    }

    /**
     * Returns the same width as getCharWidth. Only glyphs present in a loaded font are drawn,
     * through the shared pixelBuffer.
     */
    public final int drawChar(Graphics g, char ch, int x, int y){
        int retval;
        if (ch == 32) { /*  ' ' */
            retval = spaceWidth;
        } else {
            if (ch == BitmapFont2.specialChar) {
                retval = 0;
           } else {
                if (!loaded) {
                    retval = 0;
                } else {
                    int v = glyphIndex(ch);
                    if (v == -1) {
                        retval = 0;
                    } else {
                        decodeGlyph(v, pixelBuffer);
                        retval = charWidths[v];
                        GraphicsUtil.drawGlyph(g, pixelBuffer, 0, retval, x, y, retval, glyphSize, true, true, 0, -1, true);
                    }
                }
            }
        }
        return retval;
    }

    /**
     * Keeps col and forces the top byte to 0xFF, since (byte) 255 is -1.
     */
    public final void setColor(int col){
        color = ((byte) 255 << 24) | col;
    }

    /**
     * Also turns on outline pixels for glyph values above 1.
     */
    public final void setOutlineColor(int col){
        hasOutline = true;
        outlineColor = (255<< 24) | col;
    }

    public final void setSpacing(int spac){
        spacing = spac;
    }
}
