/*
 * Loads a packed bitmap font resource and draws single characters with it. load reads each
 * character's code, width and packed pixel bits, joining the bits into glyphData with glyphOffsets
 * marking where each glyph starts. charString keeps the codes in file order, so a code's index is
 * also its glyph index. drawChar looks a character up, has renderGlyph unpack it into the shared
 * glyphBuffer as opaque fill, outline or transparent pixels, and passes that buffer to
 * GameCanvasBase.drawIntArrayRegion.
 */
package com.solsatra.android.ANMP.GloftDT2A.S480x800;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.androidwrapper.Graphics;

public final class BitmapFont
{

    public BitmapFont()
    {
        nextId++;
        fontId = nextId;
    }

    /**
     * A failed load is not reported; it leaves loaded false, so drawChar draws nothing.
     */
    public BitmapFont(String s)
    {
        nextId++;
        fontId = nextId;
        load(s);
    }

    /**
     * Fills j, or a new array when j is null, with width × gridSize pixels, row by row. Packed
     * value 1 gives fillColor, 2 or 3 give outlineColor when hasOutline is set, and 0 is
     * transparent; 1-bit fonts only hold 0 or 1, so they never show outline pixels.
     */
    private void renderGlyph(int i, int j[])
    {
        int k = gridSize * glyphWidths[i];
        int ai[];
        if(j == null)
            ai = new int[k];
        else
            ai = j;
        while(--k >= 0)
        {
            // For example, in 2-bit mode pixel 13 is in byte 13 >> 2 = 3, at bit (13 & 3) << 1 =
            // 2.
            int l = k >> indexShift;
            int i1 = (k & pixelMask) << alphaShift;
            int j1 = ((glyphData[l + glyphOffsets[i]] >> i1) & alphaMask) - 1;
            if(j1 == 0)
                ai[k] = fillColor | 0xf000000;
            else
            if(hasOutline && j1 > 0)
                ai[k] = outlineColor | 0xf000000;
            else
                ai[k] = 0;
        }

    }

    /**
     * The format is a little-endian 16-bit count, a grid size byte and a mode byte, then for each
     * character a little-endian 16-bit code, a width byte and its pixel bytes. A short stream, a
     * missing resource or any exception returns false.
     */
    private boolean load(String s)
    {
        fillColor = 0xff000000;
        outlineColor = 0xff000000;
        hasOutline = true;
        pixelMode = 1;
        spaceWidth = 6;
        if(s.charAt(0) != '/')
            s = (new StringBuffer()).append("/").append(s).toString();
        try
        {
            InputStream inputstream = GameCanvasBase.openResource(s);
            if(inputstream == null)
                return false;
            charCount = inputstream.read();
            if(charCount == -1)
                return false;
            int i = inputstream.read();
            if(i == -1)
                return false;
            charCount = i << 8 | charCount;
            chars = new char[charCount];
            glyphWidths = new byte[charCount];
            gridSize = inputstream.read();
            if(gridSize == -1)
                return false;
            // This is twice gridSize squared, so glyphs up to 2 × gridSize pixels wide fit.
            glyphBuffer = new int[gridSize * gridSize << 1];
            pixelMode = inputstream.read();
            // Mode 1 packs eight 1-bit pixels per byte; mode 2 packs four 2-bit pixels per byte.
            indexShift = 4 - pixelMode;
            if(pixelMode == 1)
            {
                pixelMask = 7;
                alphaMask = 1;
                alphaShift = 0;
            } else
            {
                pixelMask = 3;
                alphaMask = 3;
                alphaShift = 1;
            }
            glyphOffsets = new int[charCount + 1];
            glyphOffsets[0] = 0;
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            byte abyte0[] = new byte[2];
            byte abyte2[] = new byte[1000];
            for(int j = 0; j < charCount; j++)
            {
                int l = inputstream.read(abyte0, 0, 2);
                if(l == -1)
                    return false;
                int i1 = abyte0[0] & 0xff | (abyte0[1] & 0xff) << 8;
                chars[j] = (char)i1;
                int k1 = inputstream.read();
                if(k1 == -1)
                    return false;
                glyphWidths[j] = (byte)k1;
                // For example, width 6, grid 12 and mode 1 give (72 >> 3) + 1 = 10 bytes; more
                // than 1000 bytes overflows abyte2, and the catch returns false.
                int l1 = (glyphWidths[j] * gridSize >> indexShift) + 1;
                int i2 = 0;
                int j2;
                // read can return fewer bytes than asked, so this loops until the glyph is
                // complete or the stream ends.
                while(i2 < l1 && (j2 = inputstream.read(abyte2, i2, l1 - i2)) > 0)
                    i2 += j2;
                glyphOffsets[j + 1] = glyphOffsets[j] + l1;
                bytearrayoutputstream.write(abyte2, 0, l1);
                if(i2 < l1)
                    return false;
            }

            inputstream.close();
            glyphData = bytearrayoutputstream.toByteArray();
            bytearrayoutputstream.close();
            charString = new String(chars);
            loaded = true;
        }
        catch(Exception _ex)
        {
            return false;
        }
        return true;
    }

    private int indexOfChar(char c)
    {
        if(charString == null)
            return -1;
        return charString.indexOf(c);
    }

    public final int getGridSize()
    {
        return gridSize;
    }

    public final int getCharWidth(char c)
    {
        int i;
        if(c == ' ')
            i = spaceWidth;
        else
        if(c == SpriteSheet.separatorChar)
        {
            return 0;
        } else
        {
            int j = indexOfChar(c);
            if(j == -1)
                return 0;
            i = glyphWidths[j];
        }
        return i;
    }

    /**
     * Draws c at (i, j) and returns the same advance that getCharWidth gives for c.
     */
    public final int drawChar(Graphics g, char c, int i, int j)
    {
        if(c == ' ')
            return spaceWidth;
        if(c == SpriteSheet.separatorChar)
            return 0;
        if(!loaded)
            return 0;
        int k = indexOfChar(c);
        if(k == -1)
            return 0;
        renderGlyph(k, glyphBuffer);
        int l = glyphWidths[k];
        GameCanvasBase.drawIntArrayRegion(g, glyphBuffer, 0, l, i, j, l, gridSize, true, true, 0, -1, true);
        return l;
    }

    /**
     * The top byte is forced to 0xff, so the colour is always opaque.
     */
    public final void setFillColor(int i)
    {
        fillColor = 0xff000000 | i;
    }

    /**
     * Also enables outlines, which load enables too; nothing in this class disables them.
     */
    public final void setOutlineColor(int i)
    {
        hasOutline = true;
        outlineColor = 0xff000000 | i;
    }

    public final void setLineWidth(int i)
    {
        lineWidth = i;
    }

    private static int fontCount = 0;
    private static int nextId = 0;
    public int spaceWidth;
    private int gridSize;
    private int fillColor;
    private int outlineColor;
    private boolean hasOutline;
    private int charCount;
    private char chars[];
    private String charString;
    private int glyphBuffer[];
    private byte glyphWidths[];
    private byte glyphData[];
    private int glyphOffsets[];
    private int pixelMode;
    private int indexShift;
    private int pixelMask;
    private int alphaMask;
    private int alphaShift;
    private int lineWidth;
    public byte kerning = 0;
    private boolean loaded = false;
    private int fontId;

}
