/*
 * Renders text and multi-part sprite cells from one packed binary resource, plus static ARGB pixel
 * routines (fill, blit, line) that clip against the shared static clip fields. load parses the
 * resource into per-frame, per-part, per-cell and per-animation arrays, palettes and encoded pixel
 * streams; cacheFrames and drawGlyphs decode frames with the palette chosen by currentFrame. Text
 * calls map each character to a cell and draw that cell's parts, while measureMode 1 turns the
 * same walk into bounds measurement. wrapText fills a shared line table that drawWrappedLines
 * reads, steering drawText through the static range fields.
 */
package com.solsatra.android.ANMP.GloftDT2A.S320x480;

import javax.microedition.androidwrapper.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont2 {
    /**
     * Palette index remembered at the start of a styled draw; control character 1 with argument
     * 0xFF, the end of drawText when it saved, and the end of drawWrappedLines all restore
     * currentFrame from it.
     */
    private static int savedFrame;

    /**
     * Shared result of wrapText, allocated once at 1000 shorts: slot 0 holds the line count and
     * each line n uses slots 3n+1 to 3n+3 for its end offset, pixel width and style word. Every
     * wrapText call overwrites it, so a caller must finish with one table before wrapping other
     * text.
     */
    private static short[] lineBreaks;

    /**
     * Set only through setData when it receives a short[].
     */
    private static short[] shortData;

    private static byte[] byteData;

    /**
     * Width in pixels of the widest line from the last measureText call, with one trailing
     * character spacing removed; static, so shared by every instance.
     */
    public static int textWidth;

    /**
     * Bounds accumulated by drawGlyphs while measureMode is 1; computeBounds and computeBoundsFlag
     * reset them to the int extremes before measuring.
     */
    private static int boundsMinX;

    private static int boundsMinY;

    private static int boundsMaxX;

    private static int boundsMaxY;

    /**
     * Height in pixels from the last measureText: one line height, plus gap and height for each
     * newline.
     */
    public static int textHeight;

    /**
     * Shared ARGB scratch buffer of 24576 ints, created on first use; decodePixels writes every
     * decoded frame here, so its contents last only until the next decode.
     */
    static int[] pixelBuffer;

    /**
     * Second scratch buffer, handed out by getTempBuffer when the caller already holds
     * pixelBuffer.
     */
    static int[] pixelBuffer2;

    /**
     * When non-null, drawGlyphs copies images into a temp buffer and draws them with
     * GameCanvas.drawRgb instead of drawRegion or drawImage.
     */
    public static int[] altBuffer;

    static int scratchIndexA;

    static int scratchIndexB;

    static int scratchIndexC;

    /**
     * Clip rectangle for fillRectAlpha, blitTransformed and drawLineAlpha, in buffer pixels; these
     * routines do not read the Graphics clip. Left at zero width and height, they write nothing.
     */
    public static int clipX;

    public static int clipY;

    public static int clipWidth;

    public static int clipHeight;

    private static byte[] pngSignature;

    private static byte[] pngChunkIhdr;

    private static byte[] pngChunkPlte;

    private static byte[] pngChunkTrns;

    private static byte[] pngChunkIdat;

    private static byte[] pngIhdrTail;

    private static byte[] pngIendChunk;

    private static byte[] zlibHeader;

    private static int[] crcTable;

    public static boolean enabled;

    private static boolean initialized;

    private static int frameCounterA;

    private static int frameCounterB;

    private static final boolean supportsAlpha = true;

    private static int[] cacheArray;

    private static boolean cacheValid;

    private static byte[] cacheBytes;

    /**
     * Character window for drawText and measureText: rangeStart and rangeEnd bound the characters
     * read and rangeLimit further caps drawText; -1 means no bound. drawWrappedLines sets them per
     * line and resets all three to -1 when done.
     */
    private static int rangeStart;

    private static int rangeEnd;

    private static int rangeLimit;

    private static int markA;

    private static int markB;

    /**
     * 1 makes drawGlyphs record part bounds into the bounds fields instead of drawing; 0 draws.
     */
    private static int measureMode;

    static int screenWidth;

    static int screenHeight;

    private static int layoutFlags;

    /**
     * Maps the 3-bit transform code (bit 0 mirror X, bit 1 mirror Y, bit 2 rotate, as drawFrame
     * and drawGlyphs apply them) to the transform value passed to drawRegion.
     */
    private static int[] rotateMap;

    /**
     * Remaps a part's own 3-bit transform when the whole cell is mirrored in X; flipYMap and
     * flipXYMap do the same for mirror Y and for the rotate bit. Example: flipXMap[0] is 1, so an
     * unflipped part becomes X-mirrored.
     */
    private static int[] flipXMap;

    private static int[] flipYMap;

    private static int[] flipXYMap;

    /**
     * Four-int scratch that load passes to computeBoundsFlag to receive minX, minY, maxX and maxY
     * of each cell.
     */
    static int[] tempArray;

    /**
     * Gates every System.gc call in this class.
     */
    private static boolean gcEnabled;

    static boolean flagR;

    /**
     * In renderer mode drawText skips characters equal to this and measureText gives them no
     * width.
     */
    static char specialChar;

    static boolean wrapEnabled;

    private static boolean debugFlag;

    private static int cacheKeyA;

    private static int cacheKeyB;

    /**
     * External font that draws and measures characters once setRenderer has set rendererMode; cell
     * lookups are bypassed then.
     */
    private BitmapFont renderer;

    private int cursor;

    /**
     * Screen height captured by setRenderer; in renderer mode drawWrappedLines stops at the first
     * line whose y passes it.
     */
    private int visibleBottom;

    /**
     * Unscaled metrics; read them through the getters, which apply scalePercent.
     */
    private int lineHeight;

    private int lineGap;

    private int charSpacing;

    private int spaceWidth;

    private int baseY;

    /**
     * Four values per cell (minX, minY, width, height), as bytes unless flag 0x400 or renderFlags
     * bit 2 selects the short array; read from the resource, or computed by load when flag 0x1000
     * is set.
     */
    private byte[] glyphMetrics8;

    private short[] glyphMetrics16;

    private byte[] glyphAlt8;

    private short[] glyphAlt16;

    private byte[] extraData8;

    private short[] extraData16;

    /**
     * Prefix sums of the per-cell byte counts read with flag 0x8000, plus one slot holding the
     * grand total; counts 2 and 3 give 0, 2, 5.
     */
    private short[] glyphOffsets;

    private byte[] glyphFlags;

    private byte[] glyphFrameIndex;

    /**
     * Per-part flag byte: its low bits are the part's own transform, and bit 4 hides the part from
     * getLinkRects.
     */
    private byte[] glyphFlip;

    /**
     * Per-part offsets from the cell origin; part k of cell c sits at index cellStart[c] + k.
     * Parts of cell 0 also supply font metrics, and a glyph cell's part 0 X offset is used as its
     * advance width.
     */
    private short[] glyphOffsetX;

    private short[] glyphOffsetY;

    /**
     * Per-animation byte read by getCharAdvance; charTableIndex holds each animation's first entry
     * in the per-frame tables below.
     */
    private byte[] charAdvance;

    private short[] charTableIndex;

    private byte[] charTableAux;

    /**
     * Per animation-frame tables: cell index, a byte read by getCharAdvanceAt, x and y offsets and
     * transform flags, all indexed by charTableIndex[animation] + frame.
     */
    private byte[] frameIndexTable;

    private byte[] charAdvanceTable;

    private byte[] frameOffsetX;

    private byte[] frameOffsetY;

    private byte[] frameFlags;

    /**
     * Up to 16 frame-number substitution tables; when activeRemap is 0 or more, drawGlyphs
     * replaces each part's frame number through remapTables[activeRemap]. load sets activeRemap to
     * -1.
     */
    private short[][] remapTables;

    private int activeRemap;

    /**
     * Every frame's encoded pixel stream concatenated, with imageOffsets[f] where frame f starts.
     * In single embedded-image mode it holds one image file instead, whose palette bytes
     * cacheFrames patches in place.
     */
    private byte[] imageData;

    private int[] imageOffsets;

    /**
     * One embedded image file per sprite sheet when flag 0x40000000 is set, patched the same way
     * as imageData.
     */
    private byte[][] frameData;

    /**
     * Header flag word read by load. Bits used: 0x4 sprite index per frame, 0x10 16-bit sizes,
     * 0x20 anchors, 0x40 skip table, 0x80 32-bit stream lengths, 0x400 16-bit offsets, 0x1000
     * computed metrics, 0x8000 extra data, 0x1000000 palettes and pixel streams, 0x20000000
     * embedded images, 0x40000000 several embedded images.
     */
    private int formatFlags;

    /**
     * Hash buckets indexed by character code modulo charMapBuckets; each bucket is a flat list of
     * (character, cell) pairs searched by mapChar.
     */
    private short[][] charMap;

    private short charMapBuckets;

    /**
     * Renderer-mode colour pairs set by setFrameCoords: entries 2f and 2f+1 are the text and
     * outline colours for palette f.
     */
    private int[] frameCoords;

    private int frameCount;

    /**
     * Top-left of each frame inside the shared embedded image, used as the source origin when flag
     * 0x20 is set.
     */
    private short[] frameAnchorX;

    private short[] frameAnchorY;

    /**
     * Frame sizes stored as shorts and read unsigned through getFrameWidth and getFrameHeight.
     */
    private short[] frameWidths;

    private short[] frameHeights;

    /**
     * Parameters of shape frames packed back to back: 2 shorts for arcs, 3 for gradients, 4 for
     * triangles. transformIndex holds (frame, start offset) pairs into it, searched by
     * findTransformIndex.
     */
    private short[] transformData;

    private short[] transformIndex;

    /**
     * For each cell, its part count (read unsigned) and the index of its first part.
     */
    private byte[] cellCounts;

    private short[] cellStart;

    /**
     * ARGB colour of each shape frame, built from four little-endian bytes by load.
     */
    private int[] frameColors;

    /**
     * Per-frame byte; cacheFrames skips frames whose entry is 0. Null means no frame is skipped.
     */
    private byte[] frameSkip;

    /**
     * Number of embedded images: 1 unless flag 0x40000000 supplies a count.
     */
    private byte paletteCount;

    /**
     * For each embedded image, frameTotal palette entries of PLTE payload plus its CRC followed by
     * tRNS payload plus its CRC, copied into the image file by cacheFrames.
     */
    private byte[][] paletteFrames;

    private int[] paletteSizes;

    private short[][] frameCache16;

    /**
     * Up to 16 decoded ARGB palettes; palettes[currentFrame] colours every decoded frame.
     */
    private int[][] palettes;

    private byte[] paletteImage;

    private int paletteSize;

    /**
     * Index of the active palette: decodePixels colours with palettes[currentFrame] and drawGlyphs
     * reads the caches at [currentFrame]. Set through setFrame or text escapes.
     */
    private int currentFrame;

    /**
     * Set by load when any palette entry is not fully opaque; hasSemiAlpha when some entry is
     * neither opaque nor fully transparent.
     */
    private boolean hasAlpha;

    private boolean hasSemiAlpha;

    /**
     * Bit 0 keeps decoded frames as ARGB arrays in frameImages instead of Image objects in
     * frameObjects; bit 2 forces 16-bit glyph metrics.
     */
    private int renderFlags;

    /**
     * Encoding code of the pixel streams, read by load and switched on in decodePixels;
     * compressImageRle changes 22018 to 22258.
     */
    private short pixelFormat;

    /**
     * For the packed run formats: the low indexShift bits of each byte are the palette index and
     * the bits above are a run length. A 16-colour palette gives mask 15 and shift 4.
     */
    private int indexMask;

    private int indexShift;

    /**
     * Frame cache indexed [palette][frame]; renderFlags bit 0 decides which of the two arrays is
     * used.
     */
    private int[][][] frameImages;

    private Image[][] frameObjects;

    private Image[] tmpFrameObjects;

    private int[] scratchIntsA;

    private int[] scratchIntsB;

    private int[] scratchIntsC;

    private int[] scratchIntsD;

    private int[] scratchIntsE;

    /**
     * Per-frame kind: 0 bitmap, 1 rectangle outline, 2 filled rectangle, 3 arc, 4 filled arc, 5
     * point marker, 6 triangle outline, 7 filled triangle, 8 line, 9 gradient rectangle. Null when
     * every frame is a bitmap.
     */
    private byte[] frameType;

    /**
     * Which embedded image holds each frame when flag 0x40000000 is set.
     */
    private byte[] frameSpriteIndex;

    /**
     * Number of palettes (or colour pairs in renderer mode); setFrame rejects indexes at or above
     * it.
     */
    public int frameTotal;

    private int lastIndexA = -1;

    private int lastIndexB = -1;

    private int lastIndexC = -1;

    private boolean rendererMode = false;

    private boolean pendingFlag = false;

    private int scrollOffset = 0;

    /**
     * Text style toggled by the \_ and \^ escapes; both persist on the instance between drawText
     * calls unless drawWrappedLines restores them.
     */
    private boolean underlineOn = false;

    private boolean highlightOn = false;

    private byte[] fontData = null;

    /**
     * Scale in 1/256 units when 0 or more: 256 is unscaled and 128 halves every metric; -1
     * disables scaling.
     */
    private int scalePercent = -1;

    private int[] tempBounds = new int[4];

    private boolean visibleOnly = false;

    /**
     * Blend mode passed to drawRgb when drawing ARGB frame arrays.
     */
    private int activeBlend = -1;

    static {
        pngSignature = new byte[] {
                -119, 80, 78, 71, 13, 10, 26, 10
        };
        pngChunkIhdr = new byte[] {
                73, 72, 68, 82
        }; // IHDR
        pngChunkPlte = new byte[] {
                80, 76, 84, 69
        }; // PLTE
        pngChunkTrns = new byte[] {
                116, 82, 78, 83
        }; // tRNS
        pngChunkIdat = new byte[] {
                73, 68, 65, 84
        }; // IDAT
        byte[] iendName = {
                73, 69, 78, 68
        };
        byte[] ihdrRgbaTail = {
                8, 6, 0, 0, 0
        };
        pngIhdrTail = (new byte[] {
                8, 3, 0, 0, 0
        });
        pngIendChunk = (new byte[] {
                0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 // IEND
        });
        zlibHeader = new byte[] {
                120, -100, 1
        };
        // CRC-32 lookup table
        crcTable = new int[256];
        // Each entry is its index run through eight shift steps, XORing the reflected polynomial
        // whenever the bit shifted out is 1, giving the usual table for byte-at-a-time CRC-32.
        for (int n1 = 0; n1 < 256; n1++) {
            int crc = n1;
            for (int bit = 8; bit > 0; bit--) {
                if ((crc & 1) == 1) {
                    crc = crc >>> 1 ^ 0xEDB88320;
                } else {
                    crc >>>= 1;
                }
            }
            crcTable[n1] = crc;
        }
        enabled = false;
        initialized = false;
        frameCounterA = 0;
        frameCounterB = 0;
        cacheArray = null;
        cacheValid = false;
        cacheBytes = null;
        rangeStart = -1;
        rangeEnd = -1;
        rangeLimit = -1;
        markA = -1;
        markB = -1;
        measureMode = 0;
        screenWidth = 320;
        screenHeight = 480;
        layoutFlags = 0;
        rotateMap = (new int[] {
                0, 2, 1, 3, 5, 7, 4, 6
        });
        flipXMap = (new int[] {
                1, 0, 3, 2, 6, 7, 4, 5
        });
        flipYMap = (new int[] {
                2, 3, 0, 1, 5, 4, 7, 6
        });
        flipXYMap = (new int[] {
                4, 5, 6, 7, 3, 2, 1, 0
        });
        tempArray = new int[4];
        gcEnabled = true;
        flagR = false;
        specialChar = '|';
        wrapEnabled = false;
        debugFlag = false;
        cacheKeyA = -1;
        cacheKeyB = -1;
    }

    /**
     * Reads count values starting at pos into out from index 0 on: one signed byte each when
     * signedBytes is true, else a little-endian 16-bit pair, so bytes 0x34, 0x12 give 0x1234.
     * Returns the position just past the last byte read.
     */
    private static int readShortArray(byte[] bytes, int pos, short[] out, int outOffset, int count, boolean signedBytes) {
        int i = 0;
        while (i < count) {
            int next;
            short value;
            if (signedBytes) {
                next = pos + 1;
                value = (short) bytes[pos];
            } else {
                int high = pos + 1;
                value = (short) ((bytes[pos] & 0xFF) + ((bytes[high] & 0xFF) << 8));
                next = high + 1;
            }
            out[i] = value;
            i++;
            pos = next;
        }
        return pos;
    }

    /**
     * Where line `line` of a wrapText table ends (exclusive); the next line starts at this offset.
     */
    private static final int getLineOffset(short[] ss, int line) {
        return ss[line * 3 + 1];
    }

    /**
     * Routes the argument by runtime type: an int[] becomes the shared pixelBuffer that all
     * decoding writes to, a short[] goes to shortData, and anything else, null included, is cast
     * to byte[].
     */
    public static void setData(Object data) {
        if (data instanceof int[]) {
            pixelBuffer = (int[]) data;
        } else if (data instanceof short[]) {
            shortData = (short[]) data;
        } else {
            byteData = (byte[]) data;
        }
    }

    /**
     * Draws text (or the window set by the range fields) with the first baseline at y plus baseY.
     * Escapes: \_ and \^ toggle underline and highlight, a backslash before a digit picks that
     * palette, control character 1 plus n picks palette n (0xFF restores the saved one), control
     * character 2 plus n draws cell n directly, and a newline restarts at x one line lower. Anchor
     * bits 8 and 1 shift left by the whole or half width; 0x20 and 2 shift up by the whole or half
     * height.
     */
    private void drawText(Graphics gfx, String text, int x, int y, int anchor, boolean saveFrame) {
        int glyph;
        if (text == null) {
            return;
        }
        int baseLine;
        // baseY scales with scalePercent like the other metrics: baseY 10 at scale 128 gives 5.
        if (scalePercent >= 0) {
            baseLine = (baseY * scalePercent >> 8) + y;
        } else {
            baseLine = baseY + y;
        }
        int hasText;
        char ch;
        if (text != null) {
            hasText = 1;
        } else {
            hasText = 0;
        }
        // measureText fills textWidth and textHeight for the anchor shift below; it honours
        // rangeStart and rangeEnd but not rangeLimit.
        measureText(text, null);
        // 0x2b covers the four anchor bits tested here; anchor 1 with a 40-pixel width moves x
        // left by 20.
        if ((anchor & 0x2b) != 0) {
            if ((anchor & 8) != 0) {
                x -= textWidth;
            } else if ((anchor & 1) != 0) {
                x -= textWidth >> 1;
            }
            if ((anchor & 0x20) != 0) {
                baseLine -= textHeight;
            } else if ((anchor & 2) != 0) {
                baseLine -= textHeight >> 1;
            }
        }
        // Remembering the palette lets the escapes change colour for this call only; it is
        // restored after the loop.
        if (saveFrame) {
            savedFrame = currentFrame;
        }
        int start = rangeStart >= 0 ? rangeStart : 0;
        int end;
        if (hasText != 0) {
            end = rangeEnd >= 0 ? rangeEnd : text.length();
        } else if (rangeEnd >= 0) {
            end = rangeEnd;
        } else {
            end = ((char[]) null).length;
        }
        // rangeLimit cuts the window short: with end 50 and rangeLimit 30, only characters before
        // index 30 are drawn.
        int limit = rangeLimit >= 0 && end > rangeLimit ? rangeLimit : end;
        int penX = x;
        for (; start < limit; start++) {
            if (hasText != 0) {
                ch = text.charAt(start);
            } else {
                ch = ((char[]) null)[start];
            }
            // A backslash consumes the following character as its argument.
            if (ch == '\\') {
                start++;
                char escape;
                if (hasText != 0) {
                    escape = text.charAt(start);
                } else {
                    escape = ((char[]) null)[start];
                }
                if (escape == '_') {
                    underlineOn = !underlineOn;
                    continue;
                }
                if (escape == '^') {
                    highlightOn = !highlightOn;
                    continue;
                }
                // Digits select palettes: '3' minus 48 is 3. setFrame ignores results outside
                // 0..frameTotal-1, so other escape characters change nothing unless they land in
                // range.
                setFrame((escape & 0xFF) - 48);
                continue;
            }
            if (rendererMode && ch == specialChar) {
                continue;
            }
            // Printable characters go through charMap; in renderer mode mapChar returns the
            // character unchanged.
            if (ch > ' ') {
                glyph = mapChar(ch);
            } else {
                // A space draws nothing except an optional centred underscore, then advances by
                // the space width without character spacing.
                if (ch == ' ') {
                    if (underlineOn) {
                        if (rendererMode) {
                            // Centres the underscore in the space: space width 6 and underscore
                            // width 4 put it 1 pixel right of the pen.
                            int ux = (getSpaceWidth() - getCharWidth(95) >> 1) + penX;
                            renderer.drawChar(gfx, '_', ux, baseLine);
                        } else {
                            int underGlyph = mapChar(95);
                            drawString(gfx, underGlyph, penX + (getSpaceWidth() - getCharWidth(underGlyph) >> 1), baseLine, 0, 0, 0);
                        }
                    }
                    penX = getSpaceWidth() + penX;
                    continue;
                }
                if (ch == '\n') {
                    // A newline drops the baseline by gap plus height and returns the pen to x as
                    // already shifted by the anchor.
                    baseLine = getLineGap() + getLineHeight() + baseLine;
                    penX = x;
                    continue;
                }
                // Control character 1 takes the next character as a palette number.
                if (ch == '\001') {
                    start++;
                    char escape;
                    if (hasText != 0) {
                        escape = text.charAt(start);
                    } else {
                        escape = ((char[]) null)[start];
                    }
                    if (escape < frameTotal) {
                        setFrame(escape);
                    }
                    if (escape == '\377') {
                        currentFrame = savedFrame;
                    }
                    continue;
                }
                // Other control characters are skipped without advancing the pen.
                if (ch != '\002') {
                    continue;
                }
                // Control character 2 takes the next character as a raw cell index, bypassing
                // charMap.
                start++;
                if (hasText != 0) {
                    glyph = text.charAt(start);
                } else {
                    glyph = ((char[]) null)[start];
                }
            }
            // Renderer mode draws the original character; cell mode draws the mapped cell at the
            // baseline.
            if (rendererMode) {
                renderer.drawChar(gfx, hasText != 0 ? text.charAt(start) : ((char[]) null)[start], penX, baseLine);
            } else {
                drawString(gfx, glyph, penX, baseLine, 0, 0, 0);
            }
            // The underscore is centred on the glyph: glyph width 8 and underscore width 4 give an
            // offset of 2.
            if (underlineOn) {
                if (rendererMode) {
                    int ux = (getCharWidth(hasText != 0 ? (int) text.charAt(start) : (int) ((char[]) null)[start]) - getCharWidth(95) >> 1) + penX;
                    renderer.drawChar(gfx, '_', ux, baseLine);
                } else {
                    int underGlyph = mapChar(95);
                    drawString(gfx, underGlyph, penX + (getCharWidth(glyph) - getCharWidth(underGlyph) >> 1), baseLine, 0, 0, 0);
                }
            }
            // Highlight redraws the glyph one pixel to the right; the shifted pen carries into the
            // advance, matching the extra pixel measureText adds per highlighted glyph.
            if (highlightOn) {
                penX++;
                if (rendererMode) {
                    renderer.drawChar(gfx, hasText != 0 ? text.charAt(start) : ((char[]) null)[start], penX, baseLine);
                } else {
                    drawString(gfx, glyph, penX, baseLine, 0, 0, 0);
                }
            }
            // The advance is the glyph's width plus character spacing, both scaled.
            if (rendererMode) {
                penX += getCharWidth(hasText != 0 ? (int) text.charAt(start) : (int) ((char[]) null)[start]) + getCharSpacing();
            } else {
                penX += getCharWidth(glyph) + getCharSpacing();
            }
        }
        if (saveFrame) {
            currentFrame = savedFrame;
        }
    }

    /**
     * Stores decoded pixels for palette frame and frame index. The pixels usually sit in the
     * shared pixelBuffer, so the ARGB branch copies them, while the Image branch hands them to
     * createRgbImage with a transparency flag.
     */
    private void setFrameImage(int[] pixels, int width, int height, int frame, int index) {
        int count = width * height;
        // Image storage: the flag turns true at the first pixel whose alpha byte is not 0xFF, and
        // stays false when every pixel is opaque or count is 0.
        if ((renderFlags & 0x1) == 0) {
            int i = 0;
            boolean hasTransparency;
            while (true) {
                if (i >= count) {
                    hasTransparency = false;
                    break;
                }
                if ((pixels[i] & ~0xffffff) != -16777216) {
                    hasTransparency = true;
                    break;
                }
                i++;
            }
            frameObjects[frame][index] = GameCanvas.createRgbImage(pixels, width, height, hasTransparency);
            return;
        }
        // ARGB storage reuses the cached array when its length already matches, otherwise
        // allocates a new one.
        if (frameImages[frame][index] == null || frameImages[frame][index].length != count) {
            frameImages[frame][index] = new int[count];
        }
        System.arraycopy(pixels, 0, frameImages[frame][index], 0, count);
    }

    /**
     * Fills a rectangle of a packed ARGB buffer with argb, clipped to the buffer and to the static
     * clip rectangle. Alpha 0 does nothing, alpha 255 overwrites, blendFlag 0 blends over a
     * destination treated as opaque and leaves it opaque, and any other blendFlag composites onto
     * destinations that may be transparent.
     */
    static void fillRectAlpha(int[] pixels, int bufWidth, int bufHeight, int blendFlag, int rectX, int rectY, int rectW, int rectH, int argb) {
        int x0;
        int x1;
        if (rectW <= 0 || rectH <= 0) {
            return;
        }
        if (rectX > 0) {
            x0 = rectX;
        } else {
            x0 = 0;
        }
        // x1 and y1 are exclusive edges.
        if (rectX + rectW < bufWidth) {
            x1 = rectX + rectW;
        } else {
            x1 = bufWidth;
        }
        int y0;
        if (rectY > 0) {
            y0 = rectY;
        } else {
            y0 = 0;
        }
        if (rectY + rectH < bufHeight) {
            // bufHeight is reused here as the exclusive bottom edge.
            bufHeight = rectY + rectH;
        }
        int y1 = bufHeight;
        // Intersects with the static clip; a zero-sized clip leaves an empty span.
        if (x0 <= clipX) {
            x0 = clipX;
        }
        if (x1 >= clipX + clipWidth) {
            x1 = clipX + clipWidth;
        }
        if (y0 <= clipY) {
            y0 = clipY;
        }
        if (y1 >= clipY + clipHeight) {
            y1 = clipY + clipHeight;
        }
        // Equal edges pass this test but give zero columns or rows, so nothing is written.
        if (x0 > x1 || y0 > y1) {
            return;
        }
        int alpha = argb >>> 24;
        if (alpha == 0) {
            return;
        }
        int spanW = x1 - x0;
        int rows = y1 - y0;
        int skip = bufWidth - spanW;
        // idx starts one before the first pixel because every write pre-increments it, and skip
        // jumps from a row's last pixel to just before the next row's first. For a 100-wide buffer
        // with x0 10 and y0 5, idx starts at 509.
        int idx = bufWidth * y0 + x0 - 1;
        if (alpha == 255) {
            while (--rows >= 0) {
                int cols = spanW;
                while (--cols >= 0) {
                    idx++;
                    pixels[idx] = argb;
                }
                idx += skip;
            }
            return;
        }
        // Red and blue are processed together in one int under the 0xFF00FF mask, green on its
        // own.
        int srcRb = 0xFF00FF & argb;
        int srcG = 0xFF00 & argb;
        if (blendFlag == 0) {
            // Each channel becomes src + (dst - src) * (255 - alpha) / 256: at alpha 128, dst red
            // 200 and src red 100 give 100 + 100 * 127 / 256 = 149.
            int inv = 255 - alpha;
            while (--rows >= 0) {
                int cols = spanW;
                while (--cols >= 0) {
                    idx++;
                    pixels[idx] = 0xff000000 | (((pixels[idx] & 0xff00ff) - srcRb) * inv >> 8) + srcRb & 0xff00ff
                            | (((pixels[idx] & 0xff00) - srcG) * inv >> 8) + srcG & 0xff00;
                }
                idx += skip;
            }
            return;
        }
        while (--rows >= 0) {
            int cols = spanW;
            while (--cols >= 0) {
                idx++;
                // Transparent destination pixels take the colour as it is; opaque ones use the
                // simpler blend.
                int dstA = pixels[idx] >>> 24;
                if (dstA == 0) {
                    pixels[idx] = argb;
                    continue;
                }
                if (dstA == 255) {
                    int inv = 255 - alpha;
                    pixels[idx] = 0xff000000 | (((pixels[idx] & 0xff00ff) - srcRb) * inv >> 8) + srcRb & 0xff00ff
                            | (((pixels[idx] & 0xff00) - srcG) * inv >> 8) + srcG & 0xff00;
                    continue;
                }
                // Combined alpha is 255 minus the product of both transparencies, scaled:
                // destination alpha 128 and source alpha 128 give (65025 - 127 * 127) >> 8 = 191.
                int outA = 65025 - (255 - dstA) * (255 - alpha) >> 8;
                if (outA == 0) {
                    pixels[idx] = 0;
                    continue;
                }
                int mixA = dstA * (255 - alpha);
                // Each channel sums the destination colour weighted by its alpha times the
                // source's transparency and the source colour weighted by its alpha, then divides
                // by the combined alpha; clamping absorbs rounding above 255.
                int outR = (((pixels[idx] >> 16 & 0xff) * mixA >> 8) + (argb >> 16 & 0xff) * alpha) / outA;
                int outG = (((pixels[idx] >> 8 & 0xff) * mixA >> 8) + (argb >> 8 & 0xff) * alpha) / outA;
                int outB = ((mixA * (pixels[idx] & 0xff) >> 8) + (argb & 0xff) * alpha) / outA;
                if (outR > 255) {
                    outR = 255;
                }
                if (outG > 255) {
                    outG = 255;
                }
                if (outB > 255) {
                    outB = 255;
                }
                pixels[idx] = outB | (outA << 24 | outR << 16 | outG << 8);
            }
            idx += skip;
        }
    }

    /**
     * Copies a srcWidth x srcHeight ARGB image into dst at (dstX, dstY) in one of eight
     * orientations given by transform's low 3 bits, clipped to dst and the static clip. drawMode 0
     * copies and 1 skips fully transparent source pixels; other modes blend by source alpha over
     * an opaque destination when blendFlag is 0, otherwise mode 3 skips pixels equal to -1 and the
     * rest composite with full alpha math.
     */
    static void blitTransformed(int[] dst, int dstWidth, int dstHeight, int blendFlag, int dstX, int dstY, int[] src, int srcWidth, int srcHeight, int drawMode, int transform, int unused) {
        int left;
        int right;
        int top;
        int bottom;
        if (srcWidth <= 0 || srcHeight <= 0) {
            return;
        }
        // From here srcHeight holds the drawn width and srcWidth the drawn height: without the
        // rotate bit the source's own width runs across, with it the two sides trade places.
        if ((transform & 0x4) == 0) {
            int swap = srcHeight;
            srcHeight = srcWidth;
            srcWidth = swap;
        }
        if (dstX > 0) {
            left = dstX;
        } else {
            left = 0;
        }
        if (dstX + srcHeight < dstWidth) {
            right = dstX + srcHeight;
        } else {
            right = dstWidth;
        }
        if (dstY > 0) {
            top = dstY;
        } else {
            top = 0;
        }
        if (dstY + srcWidth < dstHeight) {
            bottom = dstY + srcWidth;
        } else {
            bottom = dstHeight;
        }
        if (left <= clipX) {
            left = clipX;
        }
        if (right >= clipX + clipWidth) {
            right = clipX + clipWidth;
        }
        if (top <= clipY) {
            top = clipY;
        }
        if (bottom >= clipY + clipHeight) {
            bottom = clipY + clipHeight;
        }
        // Fully clipped images give zero spans, so the loops below do nothing.
        if (left <= right && top <= bottom) {
            int spanW = right - left;
            int spanH = bottom - top;
            int skip = srcHeight - spanW;
            int op = transform & 0x7;
            int rowStride;
            int outer;
            // In both branches rowStride ends as the source's row length and srcHeight as its row
            // count. With rotation each outer pass walks one source row down a destination column,
            // so the spans trade places.
            if ((op & 0x4) != 0) {
                rowStride = srcWidth;
                skip = srcWidth - spanH;
                outer = spanW;
                spanW = spanH;
            } else {
                rowStride = srcHeight;
                outer = spanH;
                srcHeight = srcWidth;
            }
            int dstStep;
            int dstIdx;
            int srcIdx;
            int dstRowSkip;
            // Each case puts dstIdx one step before the first destination pixel and srcIdx one
            // before the first visible source pixel, with per-row corrections in dstRowSkip and
            // skip. Case 0: a 100-wide dst with left 10 and top 5 gives dstIdx 509; drawing at
            // dstX -3 starts srcIdx at 2, so source columns 0 to 2 are skipped.
            if (op == 0) {
                dstStep = 1;
                dstIdx = dstWidth * top + left - 1;
                srcIdx = (left - dstX) + (top - dstY) * rowStride - 1;
                dstRowSkip = dstWidth - spanW;
            } else if (op == 1) {
                // Mirrored in X: writes run right to left from the right edge.
                dstStep = -1;
                dstIdx = dstWidth * top + right;
                srcIdx = rowStride - (right - dstX) + (top - dstY) * rowStride - 1;
                dstRowSkip = dstWidth + spanW;
            } else if (op == 2) {
                // Mirrored in Y: starts on the bottom row, and dstRowSkip moves up a row after
                // each pass.
                dstRowSkip = -(dstWidth + spanW);
                dstStep = 1;
                dstIdx = dstWidth * (bottom - 1) + left - 1;
                srcIdx = (srcHeight - (bottom - dstY)) * rowStride + (left - dstX) - 1;
            } else if (op == 3) {
                dstRowSkip = -(dstWidth - spanW);
                dstStep = -1;
                dstIdx = dstWidth * (bottom - 1) + right;
                srcIdx = (srcHeight - (bottom - dstY)) * rowStride + (rowStride - (right - dstX)) - 1;
            } else if (op == 4) {
                // Cases 4 to 7 write destination columns: dstStep is a whole row, and dstRowSkip
                // returns to the top or bottom of the next column.
                dstStep = dstWidth;
                srcIdx = (srcHeight - (right - dstX)) * rowStride + (top - dstY) - 1;
                dstRowSkip = -(dstWidth * spanW) - 1;
                dstIdx = (top - 1) * dstWidth + right - 1;
            } else if (op == 5) {
                dstRowSkip = dstWidth * spanW - 1;
                dstStep = -dstWidth;
                dstIdx = dstWidth * bottom + right - 1;
                srcIdx = rowStride - (bottom - dstY) + (srcHeight - (right - dstX)) * rowStride - 1;
            } else if (op == 6) {
                dstStep = dstWidth;
                srcIdx = (left - dstX) * rowStride + (top - dstY) - 1;
                dstRowSkip = -(dstWidth * spanW) + 1;
                dstIdx = (top - 1) * dstWidth + left;
            } else if (op == 7) {
                dstRowSkip = dstWidth * spanW + 1;
                dstStep = -dstWidth;
                dstIdx = dstWidth * bottom + left;
                srcIdx = rowStride - (bottom - dstY) + (left - dstX) * rowStride - 1;
            } else {
                dstStep = 0;
                dstIdx = 0;
                srcIdx = 0;
                dstRowSkip = 0;
            }
            // Plain copy: every source pixel replaces the destination.
            if (drawMode == 0) {
                while (--outer >= 0) {
                    int cols = spanW;
                    while (--cols >= 0) {
                        dst[dstIdx += dstStep] = src[++srcIdx];
                    }
                    dstIdx += dstRowSkip;
                    srcIdx += skip;
                }
                return;
            }
            if (drawMode == 1) {
                while (--outer >= 0) {
                    int cols = spanW;
                    while (--cols >= 0) {
                        // Mode 1 keeps the destination wherever the source alpha is 0.
                        if ((src[++srcIdx] & ~0xffffff) != 0) {
                            dst[dstIdx += dstStep] = src[srcIdx];
                        } else {
                            dstIdx += dstStep;
                        }
                    }
                    dstIdx += dstRowSkip;
                    srcIdx += skip;
                }
                return;
            }
            if (blendFlag == 0) {
                while (--outer >= 0) {
                    int cols = spanW;
                    while (--cols >= 0) {
                        // Opaque source pixels copy, transparent ones are skipped, and the rest
                        // blend as dst + (src - dst) * alpha / 256 with the result forced opaque.
                        int srcA = src[++srcIdx] >>> 24;
                        dstIdx += dstStep;
                        if (srcA == 255) {
                            dst[dstIdx] = src[srcIdx];
                        } else if (srcA != 0) {
                            int dstRb = dst[dstIdx] & 0xff00ff;
                            int blendRb = 0xff000000 | dstRb + (((src[srcIdx] & 0xff00ff) - dstRb) * srcA >> 8) & 0xff00ff;
                            int dstG = dst[dstIdx] & 0xff00;
                            dst[dstIdx] = (srcA * ((src[srcIdx] & 0xff00) - dstG) >> 8) + dstG & 0xff00 | blendRb;
                        }
                    }
                    dstIdx += dstRowSkip;
                    srcIdx += skip;
                }
                return;
            }
            if (drawMode == 3) {
                while (--outer >= 0) {
                    int cols = spanW;
                    while (--cols >= 0) {
                        // Mode 3 with blendFlag set treats the value -1 as the transparent key.
                        if (src[++srcIdx] != -1) {
                            dst[dstIdx += dstStep] = src[srcIdx];
                        } else {
                            dstIdx += dstStep;
                        }
                    }
                    dstIdx += dstRowSkip;
                    srcIdx += skip;
                }
                return;
            }
            while (--outer >= 0) {
                int cols = spanW;
                while (--cols >= 0) {
                    // Remaining modes composite as in fillRectAlpha, taking each pixel's alpha
                    // from the source.
                    int dstA = dst[dstIdx += dstStep] >>> 24;
                    int srcA = src[++srcIdx] >>> 24;
                    if (dstA == 0 || srcA == 255) {
                        dst[dstIdx] = src[srcIdx];
                    } else if (srcA != 0) {
                        if (dstA == 255) {
                            int dstRb = dst[dstIdx] & 0xff00ff;
                            int mixRb = 0xff000000 | dstRb + (((src[srcIdx] & 0xff00ff) - dstRb) * srcA >> 8) & 0xff00ff;
                            int dstG = dst[dstIdx] & 0xff00;
                            dst[dstIdx] = mixRb | (srcA * ((src[srcIdx] & 0xff00) - dstG) >> 8) + dstG & 0xff00;
                        } else {
                            int outA = 65025 - (255 - dstA) * (255 - srcA) >> 8;
                            if (outA == 0) {
                                dst[dstIdx] = 0;
                            } else {
                                int mixA = dstA * (255 - srcA);
                                int outR = (((dst[dstIdx] >> 16 & 0xff) * mixA >> 8) + (src[srcIdx] >> 16 & 0xff) * srcA) / outA;
                                int outG = (((dst[dstIdx] >> 8 & 0xff) * mixA >> 8) + (src[srcIdx] >> 8 & 0xff) * srcA) / outA;
                                int outB = ((mixA * (dst[dstIdx] & 0xff) >> 8) + srcA * (src[srcIdx] & 0xff)) / outA;
                                int clampR = outR > 255 ? 255 : outR;
                                int clampG = outG > 255 ? 255 : outG;
                                if (outB > 255) {
                                    outB = 255;
                                }
                                dst[dstIdx] = outB | (clampR << 16 | outA << 24 | clampG << 8);
                            }
                        }
                    }
                }
                dstIdx += dstRowSkip;
                srcIdx += skip;
            }
        }
    }

    /**
     * Copies a w x h window at (x, y) of src into dst from dstOffset on, dst rows being dstStride
     * apart, with the window clipped to src. When the window starts left of src, as with x -2 and
     * w 10, eight columns are copied from source column 0 into window columns 2 onward.
     */
    static void copyRegion(int[] src, int srcWidth, int srcHeight, int[] dst, int dstOffset, int dstStride, int x, int y, int w, int h) {
        int left;
        int right;
        int top;
        int bottom;
        if (x > 0) {
            left = x;
        } else {
            left = 0;
        }
        if (x + w < srcWidth) {
            right = x + w;
        } else {
            right = srcWidth;
        }
        if (y > 0) {
            top = y;
        } else {
            top = 0;
        }
        if (y + h < srcHeight) {
            bottom = y + h;
        } else {
            bottom = srcHeight;
        }
        if (left <= right && top <= bottom) {
            int spanW = right - left;
            int dIdx = dstOffset + (w - spanW + (h - (bottom - top)) * dstStride - 1);
            int rows = bottom - top;
            int sIdx = x + w - spanW + (y + h - rows) * srcWidth - 1;
            while (--rows >= 0) {
                int cols = spanW;
                while (--cols >= 0) {
                    ++dIdx;
                    dst[dIdx] = src[++sIdx];
                }
                // Moves both indices to just before the next row's first copied pixel.
                dIdx = dstStride - spanW + dIdx;
                sIdx += srcWidth - spanW;
            }
        }
    }

    /**
     * Reports whether a rectangle overlaps the Graphics clip. Effect 13 first scales the size by
     * the canvas's percent scales; otherwise effect 15 skips the test and reports visible. Edges
     * that only touch count as visible: x -10 with width 10 against a clip starting at 0 passes.
     */
    private static boolean isRectVisible(Graphics gfx, int x, int y, int rectW, int rectH) {
        int left = GameCanvas.getClipX(gfx);
        int top = GameCanvas.getClipY(gfx);
        int width = GameCanvas.getClipWidth(gfx);
        int height = GameCanvas.getClipHeight(gfx);
        if (GameCanvas.hasEffect(13)) {
            int scaleX = GameCanvas.getScaleX();
            int scaleY = GameCanvas.getScaleY();
            rectW = scaleX * rectW / 100;
            rectH = scaleY * rectH / 100;
        } else if (GameCanvas.hasEffect(15)) {
            return true;
        }
        if (rectW + x < left || rectH + y < top || x >= left + width || y >= height + top) {
            return false;
        }
        return true;
    }

    /**
     * Decodes one frame's palette-indexed stream at pos into the shared pixelBuffer as ARGB,
     * colouring with palettes[currentFrame]. Returns false when no palettes are loaded or that
     * palette is null, which callers treat as a missing frame. pixelFormat picks the encoding, and
     * width * height must fit in pixelBuffer.
     */
    private boolean decodePixels(byte[] bytes, int pos, int width, int height) {
        int written = 0;
        int total = width * height;
        if (pixelBuffer == null) {
            pixelBuffer = new int[24576];
        }
        boolean ok;
        if (palettes == null) {
            ok = false;
            return ok;
        }
        int[] palette = palettes[currentFrame];
        if (palette == null) {
            ok = false;
            return ok;
        }
        // Packed runs: each byte gives a colour in its low indexShift bits and a run length in the
        // rest, and writes run + 1 pixels. With mask 15 and shift 4, byte 0x35 writes colour 5
        // four times.
        if (pixelFormat == 25840) {
            int src = pos;
            while (written < total) {
                int value = bytes[src] & 0xFF;
                int color = palette[indexMask & value];
                int run = value >> indexShift;
                int out = written;
                int count = run;
                while (true) {
                    int countNext = count - 1;
                    if (count < 0) {
                        break;
                    }
                    pixelBuffer[out] = color;
                    count = countNext;
                    out++;
                }
                written = out;
                src++;
            }
            ok = true;
            return ok;
        }
        // A byte with the high bit set writes (byte - 128) copies of the colour indexed by the
        // next byte; any other byte is itself an index for one pixel. 0x83 0x07 writes colour 7
        // three times.
        if (pixelFormat == 10225) {
            int src = pos;
            while (written < total) {
                int value = bytes[src] & 0xFF;
                if (value > 127) {
                    int color = palette[bytes[src + 1] & 0xFF];
                    value -= 128;
                    int out = written;
                    int countNext = value;
                    while (true) {
                        int count = countNext - 1;
                        if (countNext <= 0) {
                            break;
                        }
                        pixelBuffer[out] = color;
                        countNext = count;
                        out++;
                    }
                    written = out;
                    src += 2;
                } else {
                    pixelBuffer[written++] = palette[value];
                    src++;
                }
            }
            ok = true;
            return ok;
        }
        // Format produced by compressImageRle: a negative byte n starts n + 128 literal indices, a
        // non-negative byte n repeats the next index n times. Both use do-while loops, so a count
        // of 0 still writes one pixel. out starts at -1 and total is reduced by one so the loop
        // stops once the last pixel is written.
        if (pixelFormat == 22258) {
            int src = pos - 1;
            int out = 0 - 1;
            total--;
            while (out < total) {
                int value = bytes[++src];
                if (value < 0) {
                    value += 128;
                    int s2 = src;
                    int o2 = out;
                    int countNext = value;
                    do {
                        int[] d1 = pixelBuffer;
                        o2++;
                        int value2 = palette[bytes[++s2] & 0xFF];
                        d1[o2] = value2;
                    } while (--countNext > 0);
                    out = o2;
                    src = s2;
                } else {
                    int color = palette[bytes[++src] & 0xFF];
                    int o3 = out;
                    int countNext = value;
                    do {
                        int[] d1 = pixelBuffer;
                        o3++;
                        d1[o3] = color;
                    } while (--countNext > 0);
                    out = o3;
                }
            }
            ok = true;
            return ok;
        }
        // Two 4-bit indices per byte, high nibble first. An odd total rounds up a byte: 5 pixels
        // read 3 bytes and write 6 entries.
        if (pixelFormat == 5632) {
            int count = (total + ((total & 1) == 0 ? 0 : 2)) >> 1;
            int src = pos;
            while (--count >= 0) {
                byte b1 = bytes[src];
                int[] d1 = pixelBuffer;
                int o2 = written + 1;
                d1[written] = palette[b1 >> 4 & 0xf];
                pixelBuffer[o2] = palette[b1 & 0xf];
                written = o2 + 1;
                src++;
            }
            ok = true;
            return ok;
        }
        // Four 2-bit indices per byte, highest bits first; 6 pixels read 2 bytes and write 8
        // entries.
        if (pixelFormat == 1024) {
            int count = (total + ((total & 3) == 0 ? 0 : 4)) >> 2;
            int src = pos;
            while (--count >= 0) {
                byte b1 = bytes[src];
                int[] d1 = pixelBuffer;
                int o1 = written + 1;
                d1[written] = palette[b1 >> 6 & 3];
                int[] d2 = pixelBuffer;
                int o2 = o1 + 1;
                d2[o1] = palette[b1 >> 4 & 3];
                int[] d3 = pixelBuffer;
                int o3 = o2 + 1;
                d3[o2] = palette[b1 >> 2 & 3];
                pixelBuffer[o3] = palette[b1 & 3];
                written = o3 + 1;
                src++;
            }
            ok = true;
            return ok;
        }
        // Eight 1-bit indices per byte, most significant bit first.
        if (pixelFormat == 512) {
            int count = (total + ((total & 7) == 0 ? 0 : 8)) >> 3;
            int src = pos;
            while (--count >= 0) {
                byte b1 = bytes[src];
                int[] d1 = pixelBuffer;
                int o1 = written + 1;
                d1[written] = palette[b1 >> 7 & 1];
                int[] d2 = pixelBuffer;
                int o2 = o1 + 1;
                d2[o1] = palette[b1 >> 6 & 1];
                int[] d3 = pixelBuffer;
                int o3 = o2 + 1;
                d3[o2] = palette[b1 >> 5 & 1];
                int[] d4 = pixelBuffer;
                int o4 = o3 + 1;
                d4[o3] = palette[b1 >> 4 & 1];
                int[] d5 = pixelBuffer;
                int o5 = o4 + 1;
                d5[o4] = palette[b1 >> 3 & 1];
                int[] d6 = pixelBuffer;
                int o6 = o5 + 1;
                d6[o5] = palette[b1 >> 2 & 1];
                int[] d7 = pixelBuffer;
                int o7 = o6 + 1;
                d7[o6] = palette[b1 >> 1 & 1];
                pixelBuffer[o7] = palette[b1 & 1];
                written = o7 + 1;
                src++;
            }
            ok = true;
            return ok;
        }
        // One palette index byte per pixel, uncompressed.
        if (pixelFormat == 22018) {
            int src = pos;
            while (true) {
                int total2 = total - 1;
                if (total <= 0) {
                    break;
                }
                pixelBuffer[written] = palette[bytes[src] & 0xFF];
                written++;
                total = total2;
                src++;
            }
            ok = true;
            return ok;
        }
        // Two bytes per pixel: an alpha byte, then an index whose palette colour contributes only
        // its RGB.
        if (pixelFormat == -23198) {
            int src = pos;
            while (true) {
                int total2 = total - 1;
                if (total <= 0) {
                    break;
                }
                int[] d1 = pixelBuffer;
                int next = src + 1;
                d1[written] = (bytes[src] & 0xFF) << 24 | palette[bytes[next] & 0xFF] & 0xFFFFFF;
                written++;
                src = next + 1;
                total = total2;
            }
            ok = true;
            return ok;
        }
        // Colour pass: high-bit bytes start (byte - 128) literal indices, other bytes repeat the
        // next index that many times. An alpha pass over the same pixels follows.
        if (pixelFormat == -23978) {
            int src = pos;
            while (written < total) {
                int next = src + 1;
                int value = bytes[src] & 0xFF;
                if (value > 127) {
                    value -= 128;
                    int out = written;
                    int countNext = value;
                    while (true) {
                        int count = countNext - 1;
                        if (countNext <= 0) {
                            break;
                        }
                        pixelBuffer[out] = palette[bytes[next] & 0xFF];
                        countNext = count;
                        out++;
                        next++;
                    }
                    written = out;
                    src = next;
                } else {
                    src = next + 1;
                    int color = palette[bytes[next] & 0xFF];
                    int out = written;
                    int countNext = value;
                    while (true) {
                        int count = countNext - 1;
                        if (countNext <= 0) {
                            break;
                        }
                        pixelBuffer[out] = color;
                        countNext = count;
                        out++;
                    }
                    written = out;
                }
            }
            // alpha channel follows the color data, 254 marks a run
            int alphaPos = src;
            int alphaIdx = 0;
            // Byte 254 is followed by a count and an alpha value for that many pixels; any other
            // byte is one pixel's alpha. Only the alpha byte of each already decoded pixel
            // changes.
            while (alphaIdx < total) {
                int next = alphaPos + 1;
                int value = bytes[alphaPos] & 0xFF;
                if (value == 254) {
                    int next2 = next + 1;
                    int run = bytes[next] & 0xFF;
                    int next3 = next2 + 1;
                    int alphaVal = bytes[next2] & 0xFF;
                    while (true) {
                        int runNext = run - 1;
                        if (run <= 0) {
                            break;
                        }
                        pixelBuffer[alphaIdx] = (alphaVal << 24) | (pixelBuffer[alphaIdx] & 0xFFFFFF);
                        alphaIdx++;
                        run = runNext;
                    }
                    alphaPos = next3;
                } else {
                    pixelBuffer[alphaIdx] = (value << 24) | (pixelBuffer[alphaIdx] & 0xFFFFFF);
                    alphaIdx++;
                    alphaPos = next;
                }
            }
            ok = true;
            return ok;
        }
        ok = true;
        return ok;
    }

    /**
     * Returns a scratch buffer different from src: pixelBuffer normally, pixelBuffer2 when src is
     * pixelBuffer, and null only when src is both. Each is created at 24576 ints on first use.
     * Passing null yields pixelBuffer, the same array decodePixels fills.
     */
    public static int[] getTempBuffer(int[] src) {
        int[] result;
        if (src != null && src == pixelBuffer) {
            if (src != null && src == pixelBuffer2) {
                result = null;
            } else {
                if (pixelBuffer2 == null) {
                    pixelBuffer2 = new int[24576];
                }
                result = pixelBuffer2;
            }
        } else {
            if (pixelBuffer == null) {
                pixelBuffer = new int[24576];
            }
            result = pixelBuffer;
        }
        return result;
    }

    /**
     * The size and the third argument are not read; same result as getTempBuffer(src).
     */
    final static int[] getTempBufferOf(int[] src, int size, int unused) {
        return getTempBuffer(src);
    }

    /**
     * Returns src itself for transform 0; otherwise writes the reoriented pixels into
     * getTempBuffer(src) and returns that buffer, which the next decode or temp request can
     * overwrite.
     */
    final static int[] transformImage(int[] src, int width, int height, int transform, int[] unused) {
        int offset = 0;
        int[] dst;
        if ((transform & 0x7) == 0) {
            dst = src;
        } else {
            dst = getTempBuffer(src);
            switch (transform & 0x7) {
                // Mirror in X: source rows are read forward from the last row up while dst is
                // filled backward from its end, so each row comes out reversed in its own place.
                case 1: {
                    int s = (height - 1) * width;
                    int d = width * height;
                    while (--height >= 0) {
                        int cols = width;
                        while (--cols >= 0) {
                            d--;
                            int srcS = s++;
                            dst[d] = src[srcS];
                        }
                        s -= width << 1;
                    }
                    break;
                }

                // Mirror in Y: whole rows are copied in reverse order.
                case 2: {
                    int s = (height - 1) * width;
                    while (--height >= 0) {
                        System.arraycopy(src, offset, dst, s, width);
                        s -= width;
                        offset += width;
                    }
                    break;
                }

                // Both mirrors: the whole array reversed.
                case 3: {
                    int s = width * height - 1;
                    while (s >= 0) {
                        dst[offset] = src[s--];
                        offset++;
                    }
                    break;
                }

                // Cases 4 to 7 read the source as rows of height pixels, stepping by height to
                // walk a column, and write the transposed result, each case with a different
                // mirroring.
                case 4: {
                    int d = width * height;
                    int col = height;
                    while (--col >= 0) {
                        int cols = width;
                        int s = col;
                        while (--cols >= 0) {
                            d--;
                            dst[d] = src[s];
                            s += height;
                        }
                    }
                    break;
                }

                case 5: {
                    int d = width * height;
                    int col = height;
                    while (--col >= 0) {
                        int cols = width;
                        int s = height - 1 - col;
                        while (--cols >= 0) {
                            d--;
                            dst[d] = src[s];
                            s += height;
                        }
                    }
                    break;
                }

                case 6: {
                    int d = width * height;
                    int s = d - 1;
                    int row = height;
                    while (--row >= 0) {
                        int next = s - 1;
                        int cols = width;
                        while (--cols >= 0) {
                            d--;
                            dst[d] = src[s];
                            s -= height;
                        }
                        s = next;
                    }
                    break;
                }

                case 7: {
                    int d = width * height;
                    int s = d - height;
                    int row = height;
                    while (--row >= 0) {
                        int next = s + 1;
                        int cols = width;
                        while (--cols >= 0) {
                            d--;
                            dst[d] = src[s];
                            s -= height;
                        }
                        s = next;
                    }
                    break;
                }

                default:
                    break;
            }
        }
        return dst;
    }

    /**
     * Pixel width recorded by wrapText for line `line`.
     */
    private static final int getLineWidth(short[] ss, int line) {
        return ss[line * 3 + 2];
    }

    /**
     * Outlines the rectangle from (x, y) to (x + w, y + h) inclusive with four drawLineAlpha
     * calls, so it covers w + 1 by h + 1 pixels.
     */
    static void drawQuad(int[] pixels, int bufWidth, int bufHeight, int blendFlag, int x, int y, int w, int h, int argb) {
        drawLineAlpha(pixels, bufWidth, bufHeight, blendFlag, x, y, x + w, y, argb);
        drawLineAlpha(pixels, bufWidth, bufHeight, blendFlag, x, y, x, y + h, argb);
        drawLineAlpha(pixels, bufWidth, bufHeight, blendFlag, x + w, y, x + w, y + h, argb);
        drawLineAlpha(pixels, bufWidth, bufHeight, blendFlag, x, y + h, x + w, y + h, argb);
    }

    /**
     * X offset of part `index` of cell `group`; for part 0 of a glyph cell it serves as the
     * advance width.
     */
    private int getGlyphX(int group, int index) {
        int at2 = cellStart[group] + index;
        return glyphOffsetX[at2];
    }

    /**
     * Style word recorded by wrapText for the line: palette in the low 12 bits, 0x1000 highlight,
     * 0x2000 underline.
     */
    private static final int getLineStyle(short[] ss, int line) {
        return ss[line * 3 + 3];
    }

    /**
     * Draws a one-pixel line from (x0, y0) to (x1, y1), both ends included, into an ARGB buffer
     * with Bresenham stepping, clipped to the buffer and the static clip, using the same three
     * alpha paths as fillRectAlpha.
     */
    static void drawLineAlpha(int[] pixels, int bufWidth, int bufHeight, int blendFlag, int x0, int y0, int x1, int y1, int argb) {
        int alpha = argb >>> 24;
        if (alpha == 0) {
            return;
        }
        int minX;
        if (clipX > 0) {
            minX = clipX;
        } else {
            minX = 0;
        }
        int maxX;
        if (clipX + clipWidth < bufWidth) {
            maxX = clipX + clipWidth;
        } else {
            maxX = bufWidth;
        }
        int minY;
        if (clipY > 0) {
            minY = clipY;
        } else {
            minY = 0;
        }
        int maxY;
        if (clipY + clipHeight < bufHeight) {
            maxY = clipY + clipHeight;
        } else {
            maxY = bufHeight;
        }
        // From here the clip limits are inclusive.
        maxX--;
        maxY--;
        // Rejects the line early when its bounding box misses the clip.
        if ((x0 > x1 ? x0 : x1) < minX
                || (x0 < x1 ? x0 : x1) > maxX
                || (y0 > y1 ? y0 : y1) < minY
                || (y0 < y1 ? y0 : y1) > maxY) {
            return;
        }
        int dx = x1 - x0;
        int dy = y1 - y0;
        // Bresenham stepping along the longer axis
        boolean steep;
        int majorStart;
        int majorEnd;
        int majorMin;
        int majorMax;
        int minor;
        int minorEnd;
        int minorMin;
        int minorMax;
        // The axis with the larger delta is the major one, stepped once per pixel; the other moves
        // by dir whenever the error term goes negative.
        if ((dy < 0 ? -dy : dy) > (dx < 0 ? -dx : dx)) {
            steep = true;
            majorStart = y0;
            majorEnd = y1;
            majorMin = minY;
            majorMax = maxY;
            minor = x0;
            minorEnd = x1;
            minorMin = minX;
            minorMax = maxX;
        } else {
            steep = false;
            majorStart = x0;
            majorEnd = x1;
            majorMin = minX;
            majorMax = maxX;
            minor = y0;
            minorEnd = y1;
            minorMin = minY;
            minorMax = maxY;
        }
        // Swapping the endpoints makes the major coordinate increase; dir then carries the minor
        // direction.
        if (majorStart > majorEnd) {
            int swap = minor;
            minor = minorEnd;
            minorEnd = swap;
            int swap2 = majorStart;
            majorStart = majorEnd;
            majorEnd = swap2;
        }
        // The error term starts at half the major length. For (0,0)-(10,4): ca 10, cb 4, accum 5,
        // and y rises after x = 1, 3, 6 and 8, ending on (10,4).
        int ca = majorEnd - majorStart;
        int cb = (minorEnd - minor) < 0 ? -(minorEnd - minor) : (minorEnd - minor);
        int accum = ca / 2;
        int dir = minor < minorEnd ? 1 : -1;
        // Runs the error term over the major positions before the clip without drawing, so a
        // clipped line keeps the same pixels as the unclipped one.
        if (majorStart < majorMin) {
            for (; majorStart < majorMin; majorStart++) {
                accum -= cb;
                if (accum < 0) {
                    minor += dir;
                    accum += ca;
                }
            }
            majorStart = majorMin;
        }
        // Moves forward until the minor coordinate enters the clip; a line that never enters ends
        // at its last point or the clip's edge.
        while (minor < minorMin || minor > minorMax) {
            if (majorStart >= majorEnd || majorStart >= majorMax) {
                return;
            }
            majorStart++;
            accum -= cb;
            if (accum < 0) {
                minor += dir;
                accum += ca;
            }
        }
        // Pixel count: from the first visible major position through the smaller of the end and
        // the clip's maximum, inclusive.
        int steps = (majorEnd < majorMax ? majorEnd : majorMax) - (majorStart - 1);
        int idx;
        int majorStep;
        int minorStep;
        // In a steep line the major step is a whole row and the minor step one column; otherwise
        // the reverse, with the row step negated when y decreases.
        if (steep) {
            idx = majorStart * bufWidth + minor;
            majorStep = bufWidth;
            minorStep = dir;
        } else {
            idx = minor * bufWidth + majorStart;
            majorStep = 1;
            minorStep = bufWidth;
            if (dir <= 0) {
                minorStep = -bufWidth;
            }
        }
        if (alpha == 255) {
            while (--steps >= 0) {
                pixels[idx] = argb;
                idx += majorStep;
                accum -= cb;
                if (accum < 0) {
                    minor += dir;
                    idx += minorStep;
                    accum += ca;
                    // Stops as soon as the minor coordinate leaves the clip; a straight line
                    // cannot re-enter it.
                    if (minor >= minorMin && minor <= minorMax) {
                        continue;
                    }
                    return;
                }
            }
            return;
        }
        if (blendFlag == 0) {
            while (--steps >= 0) {
                int dstRb = pixels[idx] & 0xff00ff;
                int dstG = pixels[idx] & 0xff00;
                // Blends toward argb by alpha / 256 per channel, result opaque.
                pixels[idx] = 0xff000000 | dstRb + (((0xff00ff & argb) - dstRb) * alpha >> 8) & 0xff00ff
                        | dstG + (((0xff00 & argb) - dstG) * alpha >> 8) & 0xff00;
                idx += majorStep;
                accum -= cb;
                if (accum < 0) {
                    minor += dir;
                    idx += minorStep;
                    accum += ca;
                    if (minor >= minorMin && minor <= minorMax) {
                        continue;
                    }
                    return;
                }
            }
            return;
        }
        while (--steps >= 0) {
            int dstA = pixels[idx] >>> 24;
            if (dstA == 0) {
                pixels[idx] = argb;
            } else if (dstA == 255) {
                int dstRb = pixels[idx] & 0xff00ff;
                int dstG = pixels[idx] & 0xff00;
                pixels[idx] = 0xff000000 | dstRb + (((0xff00ff & argb) - dstRb) * alpha >> 8) & 0xff00ff
                        | dstG + (((0xff00 & argb) - dstG) * alpha >> 8) & 0xff00;
            } else {
                int outA = 65025 - (255 - dstA) * (255 - alpha) >> 8;
                if (outA == 0) {
                    pixels[idx] = 0;
                } else {
                    int mixA = dstA * (255 - alpha);
                    int outR = (((pixels[idx] >> 16 & 0xff) * mixA >> 8) + (argb >> 16 & 0xff) * alpha) / outA;
                    int outG = (((pixels[idx] >> 8 & 0xff) * mixA >> 8) + (argb >> 8 & 0xff) * alpha) / outA;
                    int outB = ((mixA * (pixels[idx] & 0xff) >> 8) + (argb & 0xff) * alpha) / outA;
                    if (outR > 255) {
                        outR = 255;
                    }
                    if (outG > 255) {
                        outG = 255;
                    }
                    if (outB > 255) {
                        outB = 255;
                    }
                    pixels[idx] = outB | (outA << 24 | outR << 16 | outG << 8);
                }
            }
            idx += majorStep;
            accum -= cb;
            if (accum < 0) {
                minor += dir;
                idx += minorStep;
                accum += ca;
                if (minor >= minorMin && minor <= minorMax) {
                    continue;
                }
                return;
            }
        }
    }

    private int getGlyphY(int group, int index) {
        int at2 = cellStart[group] + index;
        return glyphOffsetY[at2];
    }

    /**
     * 0 before load has read any cells.
     */
    private int getCellCount() {
        return cellCounts == null ? 0 : cellCounts.length;
    }

    /**
     * The getters scale by scalePercent / 256: gap 4 at scale 128 gives 2.
     */
    private int getLineGap() {
        return scalePercent >= 0 ? lineGap * scalePercent >> 8 : lineGap;
    }

    /**
     * Allocates frameType and frameColors once, sized to count; load calls it at the first shape
     * frame, so both stay null for resources made only of bitmaps.
     */
    private void ensureCellBuffers(int count) {
        if (frameType == null) {
            frameType = new byte[count];
            for (int i = 0; i < count; i++) {
                frameType[i] = 0;
            }
        }
        if (frameColors == null) {
            frameColors = new int[count];
        }
    }

    /**
     * Part count of a cell, read as unsigned 0 to 255.
     */
    private int getSubCount(int group) {
        return cellCounts[group] & 0xFF;
    }

    /**
     * Renderer mode uses a quarter of the line height; cell mode takes the difference between the
     * Y offsets of parts 2 and 1 of cell 0.
     */
    private void computeLineGap() {
        if (rendererMode) {
            lineGap = lineHeight >> 2;
        } else {
            lineGap = getGlyphY(0, 2) - getGlyphY(0, 1);
        }
    }

    private int getSpaceWidth() {
        return scalePercent >= 0 ? spaceWidth * scalePercent >> 8 : spaceWidth;
    }

    /**
     * 0 (bitmap) for every frame when no shape frames were loaded.
     */
    private int getFrameType(int frame) {
        return frameType != null ? (int) frameType[frame] : 0;
    }

    private int getFrameWidth(int frame) {
        return frameWidths[frame] & 0xFFFF;
    }

    /**
     * Renderer mode uses a fixed 6 and copies it to the renderer; cell mode takes part 0's X
     * offset from the cell mapped for a space.
     */
    private void initSpaceWidth() {
        if (rendererMode) {
            spaceWidth = 6;
            renderer.spaceWidth = spaceWidth;
        } else {
            spaceWidth = getGlyphX(mapChar(32), 0);
        }
    }

    private int getCharSpacing() {
        return scalePercent >= 0 ? charSpacing * scalePercent >> 8 : charSpacing;
    }

    private int getFrameHeight(int frame) {
        return frameHeights[frame] & 0xFFFF;
    }

    /**
     * Character spacing is 1 pixel in renderer mode and 0 for cell fonts.
     */
    private void initCharSpacing() {
        if (rendererMode) {
            charSpacing = 1;
        } else {
            charSpacing = 0;
        }
    }

    private boolean hasImageData(int frame) {
        return imageOffsets == null ? false : imageData != null;
    }

    private int getLineHeight() {
        return scalePercent >= 0 ? lineHeight * scalePercent >> 8 : lineHeight;
    }

    /**
     * -1 when no pixel streams are loaded.
     */
    private int getImageOffset(int frame) {
        return imageOffsets != null ? imageOffsets[frame] : -1;
    }

    /**
     * Allocates the cache for palette frame when missing: an outer array of frameTotal slots and
     * an inner one of frameCount entries, in the storage chosen by renderFlags bit 0. frame must
     * be below frameTotal.
     */
    private void ensureFrameArrays(int frame) {
        if ((renderFlags & 0x1) != 0) {
            if (frameImages == null) {
                frameImages = new int[frameTotal][][];
            }
            if (frameImages[frame] == null) {
                frameImages[frame] = new int[frameCount][];
            }
        } else {
            if (frameObjects == null) {
                frameObjects = new Image[frameTotal][];
            }
            if (frameObjects[frame] == null) {
                frameObjects[frame] = new Image[frameCount];
            }
        }
    }

    /**
     * Linear search of (frame, offset) pairs; returns the start of that frame's parameters in
     * transformData, or -1.
     */
    private int findTransformIndex(int key) {
        if (transformIndex != null) {
            for (int i = 0; i < transformIndex.length; i += 2) {
                if (transformIndex[i] == key) {
                    return transformIndex[i + 1];
                }
            }
        }
        return -1;
    }

    /**
     * Returns the shared pixelBuffer holding frame decoded with the active palette, or null when
     * no pixel data or palette exists; copy the result before the next decode.
     */
    private int[] decodeFrame(int frame) {
        if (hasImageData(frame)) {
            if (decodePixels(imageData, getImageOffset(frame), getFrameWidth(frame), getFrameHeight(frame))) {
                return pixelBuffer;
            }
        }
        return null;
    }

    /**
     * Maps a character code to a cell through charMap: bucket code % charMapBuckets, first pair
     * checked directly, then the rest. Missing codes give cell 1 and no map gives cell 0; renderer
     * mode returns the code unchanged. With 2 buckets holding {64,3,66,5} and {65,4}, code 66 maps
     * to 5.
     */
    private int mapChar(int ch) {
        int m;
        if (!rendererMode) {
            if (charMap == null) {
                ch = 0;
            } else {
                m = ch % charMapBuckets;
                if (charMap[m][0] == ch) {
                    ch = charMap[m][1];
                } else {
                    int k2 = 2;
                    int length = charMap[m].length;
                    for (; k2 < length && charMap[m][k2] != ch; k2 += 2) {
                    }
                    if (k2 >= length) {
                        ch = 1;
                    } else {
                        short[] bucket = charMap[m];
                        k2++;
                        ch = bucket[k2];
                    }
                }
            }
        }
        return ch;
    }

    /**
     * Width of a cell, or of a character in renderer mode, scaled by scalePercent / 256.
     */
    private final int getCharWidth(int ch) {
        return rendererMode ? (scalePercent >= 0 ? renderer.getCharWidth((char) ch) * scalePercent >> 8 : renderer.getCharWidth((char) ch))
                : (scalePercent >= 0 ? getGlyphX(ch, 0) * scalePercent >> 8 : getGlyphX(ch, 0));
    }

    public final int getCharAdvance(int index) {
        return charAdvance[index] & 0xFF;
    }

    public final int getCharAdvanceAt(int group, int index) {
        return charAdvanceTable[charTableIndex[group] + index] & 0xFF;
    }

    /**
     * Nulls the cell, part-index, metric and animation tables, remap tables, palettes and frame
     * caches, while the pixel streams stay loaded. Drawing or measuring afterwards reads nulled
     * arrays such as cellCounts, so load must run again first.
     */
    final void release() {
        int i;
        frameAnchorY = null;
        frameAnchorX = null;
        frameWidths = null;
        frameHeights = null;
        glyphFrameIndex = null;
        cellCounts = null;
        frameIndexTable = null;
        charAdvance = null;
        cellStart = null;
        glyphMetrics8 = null;
        glyphMetrics16 = null;
        glyphAlt8 = null;
        glyphAlt16 = null;
        extraData8 = null;
        extraData16 = null;
        glyphOffsets = null;
        glyphFlags = null;
        charTableIndex = null;
        charTableAux = null;
        if (remapTables != null) {
            for (i = 0; i < remapTables.length; i++) {
                remapTables[i] = null;
            }
            remapTables = null;
        }
        if (palettes != null) {
            for (i = 0; i < palettes.length; i++) {
                palettes[i] = null;
            }
            palettes = null;
        }
        clearFrames();
        tmpFrameObjects = null;
        scratchIntsA = null;
        scratchIntsB = null;
        scratchIntsC = null;
        scratchIntsD = null;
        scratchIntsE = null;
    }

    /**
     * Fills the cache for palette frame. For per-frame bitmaps (flag 0x1000008), frames from..to
     * (to -1 means the last) are copied by reference from palette source's cache when source is 0
     * or more, or else decoded with palette frame, passed through canvas effects and stored. For
     * embedded images (flag 0x20000000), that palette's bytes are written into the image file,
     * which is then decoded into the cache; failures there are swallowed and leave empty slots.
     */
    public final void cacheFrames(int frame, int from, int to, int source) {
        int previousFrame;
        int i;
        int w;
        int hgt;
        int[] pixels;
        ensureFrameArrays(frame);
        if (frameCount != 0) {
            if (to == -1) {
                to = frameCount - 1;
            }
            if ((formatFlags & 0x1000008) != 0) {
                if (source >= 0) {
                    for (; from <= to; from++) {
                        if ((renderFlags & 0x1) != 0) {
                            frameImages[frame][from] = frameImages[source][from];
                        } else {
                            frameObjects[frame][from] = frameObjects[source][from];
                        }
                    }
                } else {
                    // decodePixels reads palettes[currentFrame], so the target palette is made
                    // current for the loop and restored after it.
                    previousFrame = currentFrame;
                    currentFrame = frame;
                    if (gcEnabled) {
                        System.gc();
                    }
                    for (; from <= to; from++) {
                        // Only bitmap frames not marked 0 in frameSkip are decoded, and zero-sized
                        // frames are passed over.
                        if ((frameSkip == null || frameSkip[from] != 0)
                                && getFrameType(from) == 0) {
                            w = getFrameWidth(from);
                            hgt = getFrameHeight(from);
                            if (w <= 0 || hgt <= 0) {
                                continue;
                            }
                            pixels = decodeFrame(from);
                            if (pixels != null) {
                                // Effects may resize the frame, so width and height come from the
                                // effect's output.
                                if (GameCanvas.effectsEnabled
                                        && (GameCanvas.effectFlags & 0x1f7e0) != 0) {
                                    pixels = GameCanvas.applyEffects(null, pixels, 0, 0, w, hgt, 0, hasAlpha, hasSemiAlpha, false);
                                    w = GameCanvas.effectOutWidth;
                                    hgt = GameCanvas.effectOutHeight;
                                }
                                setFrameImage(pixels, w, hgt, frame, from);
                            }
                        }
                    }
                    if (gcEnabled) {
                        System.gc();
                    }
                    currentFrame = previousFrame;
                }
            }
            if ((formatFlags & 0x20000000) != 0) {
                try {
                    if ((renderFlags & 0x1) != 0) {
                        if (frameImages[frame] == null) {
                            frameImages[frame] = new int[1][];
                        }
                    } else if (frameObjects[frame] == null) {
                        if ((formatFlags & 0x40000000) != 0) {
                            frameObjects[frame] = new Image[paletteCount];
                        } else {
                            frameObjects[frame] = new Image[1];
                        }
                    }
                    byte[] imageBytes = imageData;
                    int stepA;
                    int stepB;
                    // swap the PLTE and tRNS payloads of the embedded PNG for this palette
                    if ((formatFlags & 0x40000000) != 0) {
                        // Each palette entry is PLTE payload plus CRC (3 bytes per colour + 4)
                        // then tRNS payload plus CRC (1 per colour + 4): 16 colours give 52 + 20 =
                        // 72 bytes, so palette 2 starts at byte 144.
                        for (i = 0; i < paletteCount; i++) {
                            stepA = paletteSizes[i] * 3 + 4;
                            stepB = paletteSizes[i] + 4;
                            // Offset 41 is 8 signature bytes, the 25-byte header chunk, then
                            // PLTE's own length and type; the tRNS payload lands 8 bytes past the
                            // PLTE CRC, after tRNS's length and type.
                            System.arraycopy(paletteFrames[i], (stepA + stepB) * frame, frameData[i], 41, stepA);
                            System.arraycopy(paletteFrames[i], (stepA + stepB) * frame + stepA, frameData[i], stepA + 41 + 8, stepB);
                        }
                    } else {
                        stepA = paletteSize * 3 + 4;
                        stepB = paletteSize + 4;
                        System.arraycopy(paletteImage, (stepA + stepB) * frame, imageBytes, 41, stepA);
                        System.arraycopy(paletteImage, (stepA + stepB) * frame + stepA, imageBytes, stepA + 41 + 8, stepB);
                    }
                    // ARGB storage reads the decoded image back into one array at slot 0; Image
                    // storage keeps one image per sprite sheet.
                    if ((renderFlags & 0x1) != 0) {
                        Image image = GameCanvas.createImage(imageBytes, 0, imageBytes.length);
                        frameImages[frame][0] = new int[image.getWidth() * image.getHeight()];
                        image.getRGB(frameImages[frame][0], 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
                    } else if ((formatFlags & 0x40000000) != 0) {
                        for (i = 0; i < paletteCount; i++) {
                            frameObjects[frame][i] = GameCanvas.createImage(frameData[i], 0, frameData[i].length);
                        }
                    } else {
                        frameObjects[frame][0] = GameCanvas.createImage(imageBytes, 0, imageBytes.length);
                    }
                } catch (Exception e) {
                }
            }
            if (gcEnabled) {
                System.gc();
            }
        }
    }

    /**
     * Switches the instance to an external font: space width, spacing and line height come from
     * the renderer setup, and the visible bottom from the screen height. rendererMode is set first
     * because every metric helper branches on it.
     */
    final void setRenderer(BitmapFont font) {
        rendererMode = true;
        renderer = font;
        initSpaceWidth();
        if (rendererMode) {
            lineHeight = renderer.getHeight();
        } else {
            lineHeight = -getGlyphY(0, 0) + getGlyphY(0, 1);
        }
        computeLineGap();
        initCharSpacing();
        cursor = 0;
        visibleBottom = GameCanvas.screenHeight;
    }

    /**
     * Measures text, or chars when text is null, over the range fields, into textWidth (widest
     * line) and textHeight (line height plus gap and height per newline). Widths follow drawText:
     * glyph width plus spacing, one extra pixel per glyph while highlighted, space width for
     * spaces, and nothing for escapes or control character 1 with its argument.
     */
    final void measureText(String text, char[] chars) {
        int lineW;
        char ch;
        if (text == null && chars == null) {
            return;
        }
        textWidth = 0;
        textHeight = getLineHeight();
        int hasText;
        if (text != null) {
            hasText = 1;
        } else {
            hasText = 0;
        }
        int start = rangeStart >= 0 ? rangeStart : 0;
        int limit = hasText != 0 ? (rangeEnd >= 0 ? rangeEnd : text.length()) : (rangeEnd >= 0 ? rangeEnd : chars.length);
        lineW = 0;
        // Highlight is tracked locally so measuring leaves the instance's style untouched.
        boolean highlight = highlightOn;
        for (; start < limit; start++) {
            if (hasText != 0) {
                ch = text.charAt(start);
            } else {
                ch = chars[start];
            }
            if (ch == '\\') {
                start++;
                // Only \^ affects width; other escapes, palette digits and \_ included, are
                // skipped with their argument.
                if ((hasText != 0 ? text.charAt(start) : chars[start]) == '^') {
                    if (!highlight) {
                        highlight = true;
                    } else {
                        highlight = false;
                    }
                }
            } else if (ch > ' ') {
                int glyph = mapChar(ch);
                if (rendererMode) {
                    lineW = getCharWidth(hasText != 0 ? (int) text.charAt(start) : chars[start]) + getCharSpacing() + lineW;
                } else {
                    lineW = getCharWidth(glyph) + getCharSpacing() + lineW;
                }
                if (highlight) {
                    lineW++;
                }
            } else {
                // Spaces add space width without spacing; in renderer mode specialChar adds
                // nothing.
                if (ch == ' ' || rendererMode && ch == specialChar) {
                    if (ch == ' ') {
                        lineW += getSpaceWidth();
                    }
                    continue;
                }
                if (ch == ' ') {
                    lineW += getSpaceWidth();
                } else if (ch == '\n') {
                    // A newline closes the line: its width competes for textWidth and the height
                    // grows by gap plus height.
                    if (lineW > textWidth) {
                        textWidth = lineW;
                    }
                    textHeight += getLineGap() + getLineHeight();
                    lineW = 0;
                } else if (ch == '\001') {
                    start++;
                } else if (ch == '\002') {
                    // Control character 2 measures the raw cell index that follows.
                    start++;
                    if (rendererMode) {
                        lineW = getCharWidth(hasText != 0 ? (int) text.charAt(start) : chars[start]) + getCharSpacing() + lineW;
                    } else {
                        ch = (char) (hasText != 0 ? text.charAt(start) : chars[start]);
                        lineW = getCharWidth(ch) + getCharSpacing() + lineW;
                    }
                    if (highlight) {
                        lineW++;
                    }
                }
            }
        }
        if (lineW > textWidth) {
            textWidth = lineW;
        }
        // Removes the spacing after the last glyph once, from the final maximum: two glyphs of
        // width 5 with spacing 1 measure 12 - 1 = 11.
        if (textWidth > 0) {
            textWidth -= getCharSpacing();
        }
    }

    /**
     * Draws cell frame with its origin at (x, y) and cell transform flip; the last two arguments
     * go on to drawGlyphs.
     */
    public final void drawString(Graphics graphics, int frame, int x, int y, int flip, int palette, int extra) {
        drawGlyphs(graphics, frame, x, y, flip, palette, extra);
    }

    /**
     * Draws frame flags of animation frameIdx: the per-frame tables give a cell, an offset and a
     * transform, the caller's transform bits (1 mirror X, 2 mirror Y, 4 rotate) adjust both, and
     * effect 13 scales the offset by percent. Rotation turns offset (dx, dy) into (-dy, dx), so
     * (3, -2) becomes (2, 3).
     */
    public final void drawFrame(Graphics g, int frameIdx, int flags, int x, int y, int transform, int extraA, int extraB) {
        int ci = flags + charTableIndex[frameIdx];
        int fi = frameIndexTable[ci] & 0xFF;
        int dx = frameOffsetX[ci];
        int dy = frameOffsetY[ci];
        int t = frameFlags[ci] & 0xF;
        int hi;
        int lo;
        if ((transform & 1) != 0) {
            // & -8 keeps the bits above the transform and replaces the low 3 through the map.
            t = t & -8 | flipXMap[t & 7];
            dx = -dx;
        }
        if ((transform & 2) != 0) {
            t = t & -8 | flipYMap[t & 7];
            dy = -dy;
        }
        if ((transform & 4) != 0) {
            t = t & -8 | flipXYMap[t & 7];
            hi = dy;
            lo = dx;
            dx = -hi;
            dy = lo;
        }
        // Unlike drawGlyphs, this scaling also applies while measuring.
        if (GameCanvas.hasEffect(13)) {
            hi = GameCanvas.getScaleX();
            lo = GameCanvas.getScaleY();
            dx = dx * hi / 100;
            dy = dy * lo / 100;
        }
        drawString(g, fi, x + dx, y + dy, t, 0, 0);
    }

    public final void drawTextAnchored(Graphics graphics, String text, int x, int y, int anchor) {
        drawText(graphics, text, x, y, anchor, true);
    }

    /**
     * Passes a line count of 3 and align 6 to drawWrappedLines; bit 2 of that value centres the
     * block vertically on y while x stays the left edge.
     */
    public final void drawWrappedText(Graphics graphics, String text, short[] ss, int x, int y, int topLine, int numLines, int anchor, int maxWidth) {
        drawWrappedLines(graphics, text, ss, x, y, topLine, 3, 6, maxWidth, false);
    }

    /**
     * Draws lines topLine onward from a wrapText table ss over text, each through drawText with
     * the range fields set to that line's characters and the line's recorded style restored.
     * numLines -1 means all; align bits match drawText's anchor but use the recorded widths;
     * maxWidth of 0 or more caps the characters drawn; reverse puts the last line at y and earlier
     * lines below it.
     */
    public final void drawWrappedLines(Graphics graphics, String text, short[] ss, int x, int y, int topLine, int numLines, int align, int maxWidth, boolean reverse) {
        short total = ss[0];
        int lineH = getLineHeight();
        if (numLines == -1) {
            numLines = total;
        }
        // Clamps so no line past the table's end is drawn.
        if (topLine + numLines > total) {
            numLines = total - topLine;
        }
        int step = getLineGap() + lineH;
        // The vertical anchor moves the first line up: bottom (0x20) by all but one line step,
        // centre (2) by half that; each line then also shifts by its own height or half of it.
        if ((align & 0x20) != 0) {
            y -= (numLines - 1) * step;
        } else if ((align & 2) != 0) {
            y -= (numLines - 1) * step >> 1;
        }
        // Palette and style are saved here and restored at the end, since each line's style word
        // overwrites them.
        savedFrame = currentFrame;
        boolean savedHighlight = highlightOn;
        boolean savedUnderline = underlineOn;
        // rangeLimit counts characters, not pixels: with topLine's text starting at index 40 and
        // maxWidth 25, drawing stops before index 65 on every line.
        if (maxWidth >= 0) {
            int lb;
            if (topLine > 0) {
                lb = getLineOffset(ss, topLine - 1);
            } else {
                lb = 0;
            }
            rangeLimit = lb;
            rangeLimit = lb + maxWidth;
        }
        // Lines whose y lies more than one line step above the Graphics clip are skipped, and the
        // first one more than a step below it ends the loop.
        int clipTop = GameCanvas.getClipY(graphics);
        int clipBottom = GameCanvas.getClipHeight(graphics) + clipTop;
        int lowTop = clipTop - step;
        int highBottom = clipBottom + step;
        if (reverse) {
            int line = total - 1;
            for (int k = 0; line >= topLine && k <= numLines - 1; k++, line--) {
                rangeStart = line > 0 ? getLineOffset(ss, line - 1) : 0;
                rangeEnd = getLineOffset(ss, line);
                // wrapText records a newline's own index as the line end, so the next line starts
                // on that newline, which is skipped here.
                if (rangeStart < text.length() && text.charAt(rangeStart) == '\n') {
                    rangeStart++;
                }
                int lineY = k * step + y;
                if (lineY >= lowTop) {
                    if (lineY > highBottom) {
                        break;
                    }
                    // Renderer mode also skips lines above 0 and stops past visibleBottom.
                    if (rendererMode) {
                        if (lineY < 0) {
                            continue;
                        } else if (lineY > visibleBottom) {
                            break;
                        }
                    }
                    int lineX;
                    if ((align & 0x2b) != 0) {
                        // Horizontal offsets use the width recorded by wrapText, scaled when
                        // needed; >> 9 gives half of width * scalePercent / 256, so width 100 at
                        // scale 256 moves x by 50.
                        if (scalePercent >= 0) {
                            if ((align & 0x8) != 0) {
                                lineX = x - (getLineWidth(ss, line) * scalePercent >> 8);
                            } else if ((align & 0x1) != 0) {
                                lineX = x - (getLineWidth(ss, line) * scalePercent >> 9);
                            } else {
                                lineX = x;
                            }
                        } else if ((align & 0x8) != 0) {
                            lineX = x - getLineWidth(ss, line);
                        } else if ((align & 0x1) != 0) {
                            lineX = x - (getLineWidth(ss, line) >> 1);
                        } else {
                            lineX = x;
                        }
                        if ((align & 0x20) != 0) {
                            lineY -= getLineHeight();
                        } else if ((align & 0x2) != 0) {
                            lineY -= getLineHeight() >> 1;
                        }
                    } else {
                        lineX = x;
                    }
                    // Style word 0x1003 turns highlight on, underline off and selects palette 3.
                    int style = getLineStyle(ss, line);
                    highlightOn = (style & 0x1000) != 0;
                    underlineOn = (style & 0x2000) != 0;
                    setFrame(style & 0xfff);
                    // saveFrame false keeps drawText from overwriting savedFrame, which still
                    // holds the palette saved above for the 0xFF escape and the final restore.
                    drawText(graphics, text, lineX, lineY, 0, false);
                }
            }
        } else {
            // Forward order: line topLine at y, following lines below it.
            for (int k = 0; topLine < total && k <= numLines - 1; k++, topLine++) {
                rangeStart = topLine > 0 ? getLineOffset(ss, topLine - 1) : 0;
                rangeEnd = getLineOffset(ss, topLine);
                if (rangeStart < text.length() && text.charAt(rangeStart) == '\n') {
                    rangeStart++;
                }
                int lineY = k * step + y;
                if (lineY >= lowTop) {
                    if (lineY > highBottom) {
                        break;
                    }
                    if (rendererMode) {
                        if (lineY < 0) {
                            continue;
                        } else if (lineY > visibleBottom) {
                            break;
                        }
                    }
                    int lineX;
                    if ((align & 0x2b) != 0) {
                        if (scalePercent >= 0) {
                            if ((align & 0x8) != 0) {
                                lineX = x - (getLineWidth(ss, topLine) * scalePercent >> 8);
                            } else if ((align & 0x1) != 0) {
                                lineX = x - (getLineWidth(ss, topLine) * scalePercent >> 9);
                            } else {
                                lineX = x;
                            }
                        } else if ((align & 0x8) != 0) {
                            lineX = x - getLineWidth(ss, topLine);
                        } else if ((align & 0x1) != 0) {
                            lineX = x - (getLineWidth(ss, topLine) >> 1);
                        } else {
                            lineX = x;
                        }
                        if ((align & 0x20) != 0) {
                            lineY -= getLineHeight();
                        } else if ((align & 0x2) != 0) {
                            lineY -= getLineHeight() >> 1;
                        }
                    } else {
                        lineX = x;
                    }
                    int style = getLineStyle(ss, topLine);
                    highlightOn = (style & 0x1000) != 0;
                    underlineOn = (style & 0x2000) != 0;
                    setFrame(style & 0xfff);
                    drawText(graphics, text, lineX, lineY, 0, false);
                }
            }
        }
        // Clears the window so later drawText and measureText calls see the whole string.
        rangeStart = -1;
        rangeEnd = -1;
        rangeLimit = -1;
        currentFrame = savedFrame;
        highlightOn = savedHighlight;
        underlineOn = savedUnderline;
    }

    /**
     * Drops palettes, embedded palette bytes, encoded pixel streams and the skip table; cached
     * frames stay, so later drawing relies on them. Bitmap frames that were never cached are then
     * passed over, because decodeFrame returns null.
     */
    final void releaseCaches(boolean released) {
        if ((formatFlags & 0x20000000) != 0) {
            paletteImage = null;
        }
        paletteImage = null;
        frameCache16 = null;
        palettes = null;
        imageData = null;
        imageOffsets = null;
        frameSkip = null;
        if (gcEnabled) {
            System.gc();
        }
    }

    /**
     * Re-encodes one-byte-per-pixel streams (format 22018) frame by frame into the run format
     * decoded as 22258, rewriting imageOffsets and trimming imageData. A run is a count byte below
     * 128 then the value; a literal is 0x80 | count then count bytes; both cap at 127. Literal
     * bytes wait in pixelBuffer via getTempBuffer(null). Bytes A B B B C become 0x81 A, 3 B, 0x81
     * C.
     */
    public final void compressImageRle(boolean enable, byte[] table) {
        if (imageData == null) {
            return;
        }
        if (pixelFormat != 22018) {
            return;
        }
        byte[] rle = new byte[imageData.length];
        int packedSize = 0;
        for (int f = 0; f < frameCount; f++) {
            byte[] src = imageData;
            int srcPos = getImageOffset(f);
            int len;
            // A frame's length runs to the next frame's offset, or to the end of imageData for the
            // last frame.
            if (f + 1 == imageOffsets.length) {
                len = imageData.length - imageOffsets[f];
            } else {
                len = imageOffsets[f + 1] - imageOffsets[f];
            }
            int[] buf = getTempBuffer(null);
            srcPos--;
            int outPos = packedSize;
            int runLen = 0;
            int litLen = 0;
            byte prev = -1;
            while (--len >= 0) {
                byte cur = src[++srcPos];
                // runLen 0 means a literal is being gathered; 1 means a run is open, its length
                // kept in litLen.
                if (runLen == 0) {
                    if (prev == cur) {
                        // A repeat ends the literal: all gathered bytes except the previous one
                        // are flushed, and that byte plus this one open a run of 2.
                        int count = litLen - 1;
                        if (count > 0) {
                            rle[outPos] = (byte) (count | 0x80);
                            int bi = -1;
                            do {
                                rle[++outPos] = (byte) buf[++bi];
                            } while (--count > 0);
                            outPos++;
                        }
                        runLen = 1;
                        litLen = 2;
                    } else {
                        int next;
                        // A full literal of 127 is flushed before this byte is stored.
                        if (litLen == 127) {
                            rle[outPos] = (byte) (litLen | 0x80);
                            next = -1;
                            do {
                                rle[++outPos] = (byte) buf[++next];
                            } while (--litLen > 0);
                            outPos++;
                            next = 0;
                        } else {
                            next = litLen;
                        }
                        litLen = next + 1;
                        buf[next] = cur;
                    }
                } else if (prev == cur && litLen != 127) {
                    // The same byte extends the run up to 127; anything else writes the run and
                    // starts a new literal with this byte.
                    litLen++;
                } else {
                    rle[outPos++] = (byte) litLen;
                    rle[outPos++] = prev;
                    buf[0] = cur;
                    runLen = 0;
                    litLen = 1;
                }
                prev = cur;
            }
            // Flushes whatever is pending at the frame's end.
            if (runLen == 0) {
                if (litLen > 0) {
                    rle[outPos] = (byte) (litLen | 0x80);
                    int bi = -1;
                    do {
                        rle[++outPos] = (byte) buf[++bi];
                    } while (--litLen > 0);
                    outPos++;
                }
            } else {
                rle[outPos++] = (byte) litLen;
                rle[outPos++] = prev;
            }
            int used = outPos - packedSize;
            // Offsets now point into the new packed array, frames laid back to back from 0.
            imageOffsets[f] = packedSize;
            packedSize += used;
        }
        byte[] trimmed = new byte[packedSize];
        System.arraycopy(rle, 0, trimmed, 0, packedSize);
        imageData = null;
        imageData = trimmed;
        pixelFormat = 22258;
    }

    /**
     * Parses a resource from its third byte on: 32-bit little-endian flags, frame table, part
     * table, optional extra data, cell table, animation-frame and animation tables, then palettes
     * with pixel streams or embedded images. Multi-byte values are little-endian and offset is not
     * read. Any exception, such as from truncated data, is swallowed and leaves the fields parsed
     * so far.
     */
    public final void load(byte[] data, int offset) {
        if (data != null) {
            try {
                if (gcEnabled) {
                    System.gc();
                }
                int pos = 0 + 1 + 1;
                int flags = data[pos++] & 0xFF;
                flags += (data[pos++] & 0xFF) << 8;
                flags += (data[pos++] & 0xFF) << 16;
                formatFlags = flags + ((data[pos++] & 0xFF) << 24);
                int lo = data[pos++] & 0xFF;
                // The frame count is a signed 16-bit value; 0 or less skips the frame table.
                frameCount = (short) (((data[pos++] & 0xFF) << 8) + lo);
                if (frameCount > 0) {
                    if ((formatFlags & 0x20) != 0) {
                        frameAnchorX = new short[frameCount];
                        frameAnchorY = new short[frameCount];
                    }
                    frameWidths = new short[frameCount];
                    frameHeights = new short[frameCount];
                    if ((formatFlags & 4) != 0) {
                        frameSpriteIndex = new byte[frameCount];
                    }
                    int hasAnchor = 0;
                    int extraSize = 0;
                    int hasSize = 0;
                    int extraCount = 0;
                    int hasColor = 0;
                    short[][] extras = null;
                    for (int f = 0; f < frameCount; f++) {
                        int hasGradient;
                        int hasArc;
                        int hasTriangle;
                        // Each frame starts with a marker byte: 0 is a bitmap with optional sprite
                        // index, anchor and size; 255 down to 247 are shapes of types 1, 2, 5, 3,
                        // 4, 6, 7, 8, 9, followed by the fields their flags select.
                        int marker = data[pos] & 0xFF;
                        if (marker == 0) {
                            pos++;
                            hasSize = 1;
                            if ((formatFlags & 4) != 0) {
                                frameSpriteIndex[f] = data[pos++];
                            }
                            hasGradient = 0;
                            hasAnchor = 1;
                            hasArc = 0;
                            hasTriangle = 0;
                            hasColor = 0;
                        } else if (marker == 255) {
                            ensureCellBuffers(frameCount);
                            frameType[f] = 1;
                            hasSize = 1;
                            pos++;
                            hasGradient = 0;
                            hasAnchor = 0;
                            hasArc = 0;
                            hasTriangle = 0;
                            hasColor = 1;
                        } else if (marker == 254) {
                            ensureCellBuffers(frameCount);
                            frameType[f] = 2;
                            hasSize = 1;
                            pos++;
                            hasGradient = 0;
                            hasAnchor = 0;
                            hasArc = 0;
                            hasTriangle = 0;
                            hasColor = 1;
                        } else if (marker == 253) {
                            ensureCellBuffers(frameCount);
                            frameType[f] = 5;
                            hasSize = 1;
                            pos++;
                            hasGradient = 0;
                            hasAnchor = 0;
                            hasArc = 0;
                            hasTriangle = 0;
                            hasColor = 0;
                        } else if (marker == 252) {
                            ensureCellBuffers(frameCount);
                            frameType[f] = 3;
                            hasSize = 1;
                            pos++;
                            hasGradient = 0;
                            hasAnchor = 0;
                            hasArc = 1;
                            hasTriangle = 0;
                            hasColor = 1;
                        } else if (marker == 251) {
                            ensureCellBuffers(frameCount);
                            frameType[f] = 4;
                            hasSize = 1;
                            pos++;
                            hasGradient = 0;
                            hasAnchor = 0;
                            hasArc = 1;
                            hasTriangle = 0;
                            hasColor = 1;
                        } else if (marker == 250) {
                            ensureCellBuffers(frameCount);
                            frameType[f] = 6;
                            hasSize = 0;
                            pos++;
                            hasGradient = 0;
                            hasAnchor = 0;
                            hasArc = 0;
                            hasTriangle = 1;
                            hasColor = 1;
                        } else if (marker == 249) {
                            ensureCellBuffers(frameCount);
                            frameType[f] = 7;
                            hasSize = 0;
                            pos++;
                            hasGradient = 0;
                            hasAnchor = 0;
                            hasArc = 0;
                            hasTriangle = 1;
                            hasColor = 1;
                        } else if (marker == 248) {
                            ensureCellBuffers(frameCount);
                            frameType[f] = 8;
                            hasSize = 1;
                            pos++;
                            hasGradient = 0;
                            hasAnchor = 0;
                            hasArc = 0;
                            hasTriangle = 0;
                            hasColor = 1;
                        } else if (marker == 247) {
                            ensureCellBuffers(frameCount);
                            frameType[f] = 9;
                            hasArc = 0;
                            hasAnchor = 0;
                            hasSize = 1;
                            hasColor = 1;
                            hasTriangle = 0;
                            pos++;
                            hasGradient = 1;
                        } else {
                            // Any other marker byte is not consumed: the gradient, arc and
                            // triangle flags clear, while the size, anchor and colour flags keep
                            // the previous frame's values (all 0 for frame 0).
                            hasGradient = 0;
                            hasArc = 0;
                            hasTriangle = 0;
                        }
                        // The colour is four little-endian bytes forming one int, stored
                        // unchanged.
                        if (hasColor != 0) {
                            int color = data[pos++] & 0xFF;
                            color += (data[pos++] & 0xFF) << 8;
                            color += (data[pos++] & 0xFF) << 16;
                            frameColors[f] = color + ((data[pos++] & 0xFF) << 24);
                        }
                        // Gradient frames read a second colour, split into low and high shorts,
                        // then a signed direction byte.
                        if (hasGradient != 0) {
                            if (extras == null) {
                                extras = new short[frameCount][];
                            }
                            short[] entry = new short[3];
                            int v = data[pos++] & 0xFF;
                            v += (data[pos++] & 0xFF) << 8;
                            v += (data[pos++] & 0xFF) << 16;
                            v += (data[pos++] & 0xFF) << 24;
                            entry[0] = (short) v;
                            entry[1] = (short) (v >> 16);
                            entry[2] = (short) data[pos++];
                            extras[f] = entry;
                            extraSize += 3;
                            extraCount++;
                        }
                        if (hasAnchor != 0 && (formatFlags & 0x20) != 0) {
                            lo = data[pos++] & 0xFF;
                            frameAnchorX[f] = (short) (lo + ((data[pos++] & 0xFF) << 8));
                            lo = data[pos++] & 0xFF;
                            frameAnchorY[f] = (short) (((data[pos++] & 0xFF) << 8) + lo);
                        }
                        if (hasSize != 0) {
                            // Sizes are unsigned bytes unless flag 0x10 selects 16-bit values.
                            if ((formatFlags & 0x10) == 0) {
                                frameWidths[f] = (short) (data[pos++] & 0xFF);
                                frameHeights[f] = (short) (data[pos++] & 0xFF);
                            } else {
                                lo = data[pos++] & 0xFF;
                                frameWidths[f] = (short) (lo + ((data[pos++] & 0xFF) << 8));
                                lo = data[pos++] & 0xFF;
                                frameHeights[f] = (short) (((data[pos++] & 0xFF) << 8) + lo);
                            }
                        }
                        // Arc frames read two shorts, used by drawGlyphs as start angle and arc
                        // angle.
                        if (hasArc != 0) {
                            if (extras == null) {
                                extras = new short[frameCount][];
                            }
                            short[] entry = new short[2];
                            lo = data[pos++] & 0xFF;
                            entry[0] = (short) (lo + ((data[pos++] & 0xFF) << 8));
                            lo = data[pos++] & 0xFF;
                            entry[1] = (short) (((data[pos++] & 0xFF) << 8) + lo);
                            extras[f] = entry;
                            extraSize += 2;
                            extraCount++;
                        }
                        // Triangle frames read two vertex offsets (x1, y1, x2, y2) relative to the
                        // first vertex.
                        if (hasTriangle != 0) {
                            if (extras == null) {
                                extras = new short[frameCount][];
                            }
                            short[] entry = new short[4];
                            lo = data[pos++] & 0xFF;
                            entry[0] = (short) (lo + ((data[pos++] & 0xFF) << 8));
                            lo = data[pos++] & 0xFF;
                            entry[1] = (short) (((data[pos++] & 0xFF) << 8) + lo);
                            lo = data[pos++] & 0xFF;
                            entry[2] = (short) (((data[pos++] & 0xFF) << 8) + lo);
                            lo = data[pos++] & 0xFF;
                            entry[3] = (short) (((data[pos++] & 0xFF) << 8) + lo);
                            extras[f] = entry;
                            extraSize += 4;
                            extraCount++;
                        }
                    }
                    // Shape parameters are packed into transformData in frame order, with
                    // transformIndex holding each frame's number and start offset; a frame takes
                    // 2, 3 or 4 shorts by type.
                    if (extraCount > 0) {
                        transformData = new short[extraSize];
                        transformIndex = new short[extraCount << 1];
                        int entryIdx = 0;
                        int dataPos = 0;
                        for (int f = 0; f < frameCount; f++) {
                            int size;
                            if (frameType[f] != 3 && frameType[f] != 4) {
                                if (frameType[f] != 6 && frameType[f] != 7) {
                                    if (frameType[f] == 9) {
                                        size = 3;
                                    } else {
                                        size = -1;
                                    }
                                } else {
                                    size = 4;
                                }
                            } else {
                                size = 2;
                            }
                            if (size > 0) {
                                transformIndex[entryIdx << 1] = (short) f;
                                transformIndex[(entryIdx << 1) + 1] = (short) dataPos;
                                for (int k = 0; k < size; k++) {
                                    transformData[dataPos] = extras[f][k];
                                    dataPos++;
                                    dataPos = (short) dataPos;
                                }
                                extras[f] = null;
                                entryIdx++;
                            }
                        }
                    }
                }
                // Flag 0x40: one skip byte per frame.
                if ((formatFlags & 0x40) != 0) {
                    frameSkip = new byte[frameCount];
                    System.arraycopy(data, pos, frameSkip, 0, frameCount);
                    pos += frameCount;
                }
                // Part table: frame byte, x and y offsets (signed bytes, or shorts with flag
                // 0x400) and a flag byte per part.
                lo = data[pos++] & 0xFF;
                short moduleCount = (short) (lo + ((data[pos++] & 0xFF) << 8));
                if (moduleCount > 0) {
                    glyphFrameIndex = new byte[moduleCount];
                    glyphOffsetX = new short[moduleCount];
                    glyphOffsetY = new short[moduleCount];
                    glyphFlip = new byte[moduleCount];
                    int m = 0;
                    while (m < moduleCount) {
                        glyphFrameIndex[m] = data[pos++];
                        if ((formatFlags & 0x400) == 0) {
                            glyphOffsetX[m] = (short) data[pos++];
                            glyphOffsetY[m] = (short) data[pos++];
                        } else {
                            lo = data[pos++] & 0xFF;
                            glyphOffsetX[m] = (short) (((data[pos++] & 0xFF) << 8) + lo);
                            lo = data[pos++] & 0xFF;
                            glyphOffsetY[m] = (short) (((data[pos++] & 0xFF) << 8) + lo);
                        }
                        glyphFlip[m] = data[pos++];
                        m++;
                    }
                }
                // Flag 0x8000: a count of extra entries, four values each, as bytes or shorts.
                if ((formatFlags & 0x8000) != 0) {
                    lo = data[pos++] & 0xFF;
                    short extraTotal = (short) (lo + ((data[pos++] & 0xFF) << 8));
                    if ((formatFlags & 0x400) == 0) {
                        extraData8 = new byte[extraTotal << 2];
                        System.arraycopy(data, pos, extraData8, 0, extraTotal << 2);
                        pos = (extraTotal << 2) + pos;
                    } else {
                        extraData16 = new short[extraTotal << 2];
                        pos = readShortArray(data, pos, extraData16, 0, extraTotal << 2, false);
                    }
                }
                // Cell table: part-count byte and first-part short per cell, plus with flag 0x8000
                // a byte count summed into glyphOffsets.
                lo = data[pos++] & 0xFF;
                short cellTotal = (short) (lo + ((data[pos++] & 0xFF) << 8));
                if (cellTotal > 0) {
                    cellCounts = new byte[cellTotal];
                    cellStart = new short[cellTotal];
                    if ((formatFlags & 0x8000) != 0) {
                        glyphOffsets = new short[cellTotal + 1];
                    }
                    short runningTotal = 0;
                    for (int c = 0; c < cellTotal; c++) {
                        cellCounts[c] = data[pos++];
                        lo = data[pos++] & 0xFF;
                        cellStart[c] = (short) (((data[pos++] & 0xFF) << 8) + lo);
                        if ((formatFlags & 0x8000) != 0 && (formatFlags & 0x8000) != 0) {
                            glyphOffsets[c] = runningTotal;
                            runningTotal += data[pos++];
                        }
                    }
                    if ((formatFlags & 0x8000) != 0) {
                        glyphOffsets[glyphOffsets.length - 1] = runningTotal;
                    }
                    // Without flag 0x1000 the four metrics per cell follow in the data; with it
                    // they are computed once loading is done.
                    if ((formatFlags & 0x1000) == 0) {
                        int metricCount = cellTotal << 2;
                        if ((formatFlags & 0x400) == 0) {
                            glyphMetrics8 = new byte[metricCount];
                            int c = 0;
                            while (c < metricCount) {
                                glyphMetrics8[c] = data[pos];
                                c++;
                                pos++;
                            }
                        } else {
                            glyphMetrics16 = new short[metricCount];
                            int c = 0;
                            while (c < metricCount) {
                                glyphMetrics16[c] = (short) ((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
                                c++;
                                pos += 2;
                            }
                        }
                    }
                }
                // Animation-frame table: five bytes per entry.
                lo = data[pos++] & 0xFF;
                short animFrameCount = (short) (lo + ((data[pos++] & 0xFF) << 8));
                if (animFrameCount > 0) {
                    frameIndexTable = new byte[animFrameCount];
                    charAdvanceTable = new byte[animFrameCount];
                    frameOffsetX = new byte[animFrameCount];
                    frameOffsetY = new byte[animFrameCount];
                    frameFlags = new byte[animFrameCount];
                    int index = 0;
                    while (index < animFrameCount) {
                        frameIndexTable[index] = data[pos++];
                        charAdvanceTable[index] = data[pos++];
                        frameOffsetX[index] = data[pos++];
                        frameOffsetY[index] = data[pos++];
                        frameFlags[index] = data[pos++];
                        index++;
                    }
                }
                // Animation table: advance byte and first-entry short per animation.
                lo = data[pos++] & 0xFF;
                short animCount = (short) (lo + ((data[pos++] & 0xFF) << 8));
                if (animCount > 0) {
                    charAdvance = new byte[animCount];
                    charTableIndex = new short[animCount];
                    int index = 0;
                    while (index < animCount) {
                        charAdvance[index] = data[pos++];
                        lo = data[pos++] & 0xFF;
                        charTableIndex[index] = (short) (((data[pos++] & 0xFF) << 8) + lo);
                        index++;
                    }
                }
                if (frameCount <= 0) {
                    if (gcEnabled) {
                        System.gc();
                    }
                } else {
                    // Palette block, read only when data remains: format code, palette count
                    // (frameTotal), entries per palette (0 means 256), then every palette.
                    // palettes has 16 slots, so a count above 16 does not fit.
                    if ((formatFlags & 0x1000000) != 0 && (formatFlags & 0x1000000) != 0 && pos < data.length) {
                        lo = data[pos++] & 0xFF;
                        short paletteFormat = (short) (lo + ((data[pos++] & 0xFF) << 8));
                        frameTotal = data[pos++] & 0xFF;
                        paletteSize = data[pos++] & 0xFF;
                        if (paletteSize == 0) {
                            paletteSize = 256;
                        }
                        if (palettes == null) {
                            palettes = new int[16][];
                        }
                        for (int pal = 0; pal < frameTotal; pal++) {
                            palettes[pal] = new int[paletteSize];
                            // 32-bit ARGB entries; any alpha below 255 sets hasAlpha, and any
                            // alpha other than 0 or 255 also sets hasSemiAlpha.
                            if (paletteFormat == -30584) {
                                for (int c = 0; c < paletteSize; c++) {
                                    int color = data[pos++] & 0xFF;
                                    color += (data[pos++] & 0xFF) << 8;
                                    color += (data[pos++] & 0xFF) << 16;
                                    color += (data[pos++] & 0xFF) << 24;
                                    if ((~0xffffff & color) != -16777216) {
                                        hasAlpha = true;
                                        if ((~0xffffff & color) != 0) {
                                            hasSemiAlpha = true;
                                        }
                                    }
                                    palettes[pal][c] = color;
                                }
                            } else if (paletteFormat == 17476) {
                                // 16-bit entries with four bits per channel, alpha on top; each
                                // nibble is repeated to widen it, so 0xF4A0 becomes 0xFF44AA00.
                                for (int c = 0; c < paletteSize; c++) {
                                    lo = data[pos++] & 0xFF;
                                    short color = (short) (lo + ((data[pos++] & 0xFF) << 8));
                                    if ((0xf000 & color) != 61440) {
                                        hasAlpha = true;
                                        if ((0xf000 & color) != 0) {
                                            hasSemiAlpha = true;
                                        }
                                    }
                                    palettes[pal][c] = color & 0xf | ((0xf000 & color) << 16 | (0xf000 & color) << 12
                                            | (color & 0xf00) << 12 | (color & 0xf00) << 8 | (color & 0xf0) << 8
                                            | (color & 0xf0) << 4 | (color & 0xf) << 4);
                                }
                            } else if (paletteFormat == 21781) {
                                // 16-bit entries with 5 bits per channel; a clear top bit makes
                                // the entry fully transparent. Channels are shifted left by 3, so
                                // their low 3 bits stay 0.
                                for (int c = 0; c < paletteSize; c++) {
                                    lo = data[pos++] & 0xFF;
                                    short color = (short) (lo + ((data[pos++] & 0xFF) << 8));
                                    int alphaBits = -16777216;
                                    if ((0x8000 & color) != 32768) {
                                        alphaBits = 0;
                                        hasAlpha = true;
                                    }
                                    int rgb = (color & 0x1f) << 3 | (alphaBits | (color & 0x7c00) << 9 | (color & 0x3e0) << 6);
                                    if (rgb == 16253176) {
                                        rgb = 16711935;
                                    }
                                    palettes[pal][c] = rgb;
                                }
                            } else if (paletteFormat == 25861) {
                                // 16-bit entries with 5, 6 and 5 bits for red, green and blue; the
                                // single code 63519 marks a transparent entry.
                                for (int c = 0; c < paletteSize; c++) {
                                    lo = data[pos++] & 0xFF;
                                    short color = (short) (lo + ((data[pos++] & 0xFF) << 8));
                                    int alphaBits = -16777216;
                                    if ((0xffff & color) == 63519) {
                                        alphaBits = 0;
                                        hasAlpha = true;
                                    }
                                    int rgb = (color & 0x1f) << 3 | (alphaBits | (0xf800 & color) << 8 | (color & 0x7e0) << 5);
                                    if (rgb == 16253176) {
                                        rgb = 16711935;
                                    }
                                    palettes[pal][c] = rgb;
                                }
                            } else if (paletteFormat == -30712) {
                                // 24-bit entries: 16711935 stays at alpha 0 and sets hasAlpha,
                                // every other colour gets alpha 255.
                                hasSemiAlpha = false;
                                for (int c = 0; c < paletteSize; c++) {
                                    int color = data[pos++] & 0xFF;
                                    color += (data[pos++] & 0xFF) << 8;
                                    color += (data[pos++] & 0xFF) << 16;
                                    if (color == 16711935) {
                                        hasAlpha = true;
                                    } else {
                                        color |= 0xff000000;
                                    }
                                    palettes[pal][c] = color;
                                }
                            }
                        }
                        lo = data[pos++] & 0xFF;
                        pixelFormat = (short) (((data[pos++] & 0xFF) << 8) + lo);
                        // Streams that carry their own alpha count as translucent.
                        if (pixelFormat == -23978 || pixelFormat == -23198) {
                            hasAlpha = true;
                            hasSemiAlpha = true;
                        }
                        // Index bits for the packed run formats: the shift is the number of bits
                        // needed for paletteSize - 1 and the mask has that many low bits set, so
                        // 16 entries give shift 4 and mask 15, and 256 give 8 and 255, leaving no
                        // run bits.
                        if (pixelFormat == 25840 || pixelFormat == -22976) {
                            int bits = paletteSize - 1;
                            indexMask = 1;
                            indexShift = 0;
                            while (bits != 0) {
                                bits >>= 1;
                                indexMask <<= 1;
                                indexShift++;
                            }
                            indexMask--;
                        }
                        // Two passes over the length-prefixed streams (16-bit lengths, or 32-bit
                        // with flag 0x80): the first sums sizes and records offsets so one array
                        // can be allocated, the second copies the bytes.
                        if (frameCount > 0) {
                            imageOffsets = new int[frameCount];
                            int scan = pos;
                            int totalSize = 0;
                            for (int f = 0; f < frameCount; f++) {
                                int size;
                                int start;
                                if ((formatFlags & 0x80) != 0) {
                                    size = (data[scan] & 0xFF) + ((data[scan + 1] & 0xFF) << 8)
                                            + ((data[scan + 2] & 0xFF) << 16) + ((data[scan + 3] & 0xFF) << 24);
                                    start = scan + 4;
                                } else {
                                    size = (data[scan] & 0xFF) + ((data[scan + 1] & 0xFF) << 8);
                                    start = scan + 2;
                                }
                                imageOffsets[f] = totalSize;
                                totalSize += size;
                                scan = size + start;
                            }
                            imageData = new byte[totalSize];
                            for (int f = 0; f < frameCount; f++) {
                                int size;
                                int start;
                                if ((formatFlags & 0x80) != 0) {
                                    size = (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8)
                                            + ((data[pos + 2] & 0xFF) << 16) + ((data[pos + 3] & 0xFF) << 24);
                                    start = pos + 4;
                                } else {
                                    size = (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8);
                                    start = pos + 2;
                                }
                                System.arraycopy(data, start, imageData, getImageOffset(f), size);
                                pos = size + start;
                            }
                        }
                    }
                    // Embedded-image block: with flag 0x40000000 a count byte and several images,
                    // each preceded by four skipped bytes; otherwise one image. Each image's bytes
                    // are followed by a palette count and palette size.
                    if ((formatFlags & 0x20000000) != 0 && (formatFlags & 0x20000000) != 0) {
                        if ((formatFlags & 0x40000000) != 0) {
                            paletteCount = data[pos];
                            frameData = new byte[paletteCount][];
                            paletteFrames = new byte[paletteCount][];
                            paletteSizes = new int[paletteCount];
                            pos++;
                        } else {
                            paletteCount = 1;
                        }
                        for (int img = 0; img < paletteCount; img++) {
                            if ((formatFlags & 0x40000000) != 0) {
                                pos++;
                                pos = pos + 1 + 1 + 1;
                            }
                            int size;
                            int start;
                            if ((formatFlags & 0x80) != 0) {
                                size = (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8)
                                        + ((data[pos + 2] & 0xFF) << 16) + ((data[pos + 3] & 0xFF) << 24);
                                start = pos + 4;
                            } else {
                                size = (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8);
                                start = pos + 2;
                            }
                            int next;
                            if ((formatFlags & 0x40000000) != 0) {
                                frameData[img] = new byte[size];
                                System.arraycopy(data, start, frameData[img], 0, size);
                                next = size + start;
                            } else {
                                imageData = new byte[size];
                                System.arraycopy(data, start, imageData, 0, size);
                                next = size + start;
                            }
                            frameTotal = data[next++] & 0xFF;
                            // 41 is where the PLTE payload starts inside the embedded PNG;
                            // the tRNS payload follows after the PLTE CRC and the tRNS header
                            if ((formatFlags & 0x40000000) != 0) {
                                paletteSizes[img] = data[next++] & 0xFF;
                                if (paletteSizes[img] == 0) {
                                    paletteSizes[img] = 256;
                                }
                                int plteSize = paletteSizes[img] * 3 + 4;
                                int trnsSize = paletteSizes[img] + 4;
                                int entrySize = plteSize + trnsSize;
                                paletteFrames[img] = new byte[frameTotal * entrySize];
                                System.arraycopy(frameData[img], 41, paletteFrames[img], 0, plteSize);
                                System.arraycopy(frameData[img], plteSize + 41 + 8, paletteFrames[img], plteSize, trnsSize);
                                // The first palette entry is copied out of the image itself; the
                                // other frameTotal - 1 entries follow in the data.
                                System.arraycopy(data, next, paletteFrames[img], entrySize, (frameTotal - 1) * entrySize);
                                pos = (frameTotal - 1) * entrySize + next;
                            } else {
                                paletteSize = data[next++] & 0xFF;
                                if (paletteSize == 0) {
                                    paletteSize = 256;
                                }
                                int plteSize = paletteSize * 3 + 4;
                                int trnsSize = paletteSize + 4;
                                int entrySize = plteSize + trnsSize;
                                paletteImage = new byte[frameTotal * entrySize];
                                System.arraycopy(imageData, 41, paletteImage, 0, plteSize);
                                System.arraycopy(imageData, plteSize + 41 + 8, paletteImage, plteSize, trnsSize);
                                System.arraycopy(data, next, paletteImage, entrySize, (frameTotal - 1) * entrySize);
                                pos = next + (frameTotal - 1) * entrySize;
                                // Scans every palette's tRNS bytes for alpha flags: after one
                                // palette's entries, adding plteSize + 4 steps over the CRC and
                                // the next PLTE part to the next tRNS payload.
                                int alphaPos = plteSize;
                                for (int pal = 0; pal < frameTotal; pal++) {
                                    for (int c = 0; c < paletteSize; c++) {
                                        int alphaValue = paletteImage[alphaPos] & 0xFF;
                                        if (alphaValue != 255) {
                                            hasAlpha = true;
                                            if (alphaValue != 0) {
                                                hasSemiAlpha = true;
                                            }
                                        }
                                        alphaPos++;
                                    }
                                    alphaPos = plteSize + 4 + alphaPos;
                                }
                            }
                        }
                    }
                    // No remap table is active after loading.
                    remapTables = new short[16][];
                    activeRemap = -1;
                    // Flag 0x1000: each cell is measured at the origin with no transform and its
                    // minX, minY, width and height stored, as bytes unless flag 0x400 or
                    // renderFlags bit 2 asks for shorts.
                    if ((formatFlags & 0x1000) != 0) {
                        int cells = getCellCount();
                        if (cells > 0) {
                            if ((formatFlags & 0x400) == 0 && (renderFlags & 4) == 0) {
                                glyphMetrics8 = new byte[cells << 2];
                                int c = 0;
                                int out = 0;
                                while (c < cells) {
                                    computeBoundsFlag(tempArray, c, 0, 0, 0, false);
                                    glyphMetrics8[out++] = (byte) tempArray[0];
                                    glyphMetrics8[out++] = (byte) tempArray[1];
                                    glyphMetrics8[out++] = (byte) (tempArray[2] - tempArray[0]);
                                    glyphMetrics8[out++] = (byte) (tempArray[3] - tempArray[1]);
                                    c++;
                                }
                            } else {
                                glyphMetrics16 = new short[cells << 2];
                                int c = 0;
                                int out = 0;
                                while (c < cells) {
                                    computeBoundsFlag(tempArray, c, 0, 0, 0, false);
                                    glyphMetrics16[out++] = (short) tempArray[0];
                                    glyphMetrics16[out++] = (short) tempArray[1];
                                    glyphMetrics16[out++] = (short) (tempArray[2] - tempArray[0]);
                                    glyphMetrics16[out++] = (short) (tempArray[3] - tempArray[1]);
                                    c++;
                                }
                            }
                        }
                    } else if ((renderFlags & 4) != 0) {
                        // Without computed metrics the 16-bit override bit is cleared, so
                        // getGlyphMetric reads the byte array unless flag 0x400 is set.
                        renderFlags &= ~4;
                    }
                    if (gcEnabled) {
                        System.gc();
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Measures one animation frame by running drawFrame with no Graphics while measureMode is 1, a
     * being the transform. out receives the min and max corners; a frame with no parts leaves them
     * at Integer.MAX_VALUE and MIN_VALUE.
     */
    public final void computeBounds(int[] out, int frameIdx, int flags, int x, int y, int a) {
        boundsMinX = Integer.MAX_VALUE;
        boundsMinY = Integer.MAX_VALUE;
        boundsMaxX = Integer.MIN_VALUE;
        boundsMaxY = Integer.MIN_VALUE;
        measureMode = 1;
        drawFrame(null, frameIdx, flags, x, y, a, 0, 0);
        measureMode = 0;
        out[0] = boundsMinX;
        out[1] = boundsMinY;
        out[2] = boundsMaxX;
        out[3] = boundsMaxY;
    }

    /**
     * Measures one cell's bounds at the given origin and transform; the flag argument is not
     * read.
     */
    public final void computeBoundsFlag(int[] out, int frameIdx, int flags, int x, int y, boolean firstFrameOnly) {
        // Starting from the int extremes lets the first measured part set every bound.
        boundsMinX = Integer.MAX_VALUE;
        boundsMinY = Integer.MAX_VALUE;
        boundsMaxX = Integer.MIN_VALUE;
        boundsMaxY = Integer.MIN_VALUE;
        measureMode = 1;
        drawString(null, frameIdx, flags, x, y, 0, 0);
        measureMode = 0;
        out[0] = boundsMinX;
        out[1] = boundsMinY;
        out[2] = boundsMaxX;
        out[3] = boundsMaxY;
    }

    /**
     * Builds charMap from a flat short array: blob[0] is the bucket count, then one (character,
     * cell) pair per bucket, then records of (bucket, n, n more pairs) that extend a bucket;
     * ignored in renderer mode. Afterwards baseY, line height, gap and space width are recomputed
     * from cell 0. For blob {2, 64,3, 65,4, 0,1, 66,5}, bucket 0 ends as {64,3,66,5}.
     */
    public final void setCharMap(short[] blob) {
        if (rendererMode) {
            return;
        }
        charMapBuckets = blob[0];
        charMap = new short[charMapBuckets][];
        int i = 0;
        int k = 1;
        while (i < charMapBuckets) {
            charMap[i] = new short[2];
            charMap[i][0] = blob[k++];
            charMap[i][1] = blob[k++];
            i++;
        }
        // extra entries for buckets that hold more than one character
        while (k < blob.length) {
            int bucketA = blob[k++];
            int countB = blob[k++];
            short[] merged = new short[2 + (countB << 1)];
            merged[0] = charMap[bucketA][0];
            merged[1] = charMap[bucketA][1];
            int j2 = 0;
            while (j2 < countB) {
                merged[2 + (j2 << 1)] = blob[k++];
                merged[3 + (j2 << 1)] = blob[k++];
                j2++;
            }
            charMap[bucketA] = merged;
        }
        if (rendererMode) {
            baseY = 0;
            computeLineGap();
            initSpaceWidth();
            initCharSpacing();
        } else {
            // baseY is the negated Y offset of cell 0's part 0, and the line height adds part 1's
            // Y: offsets -10 and 3 give baseY 10 and height 13.
            baseY = -getGlyphY(0, 0);
            lineHeight = getGlyphY(0, 1) + baseY;
            computeLineGap();
            initSpaceWidth();
        }
    }

    /**
     * Splits text into lines no wider than maxWidth and returns the shared lineBreaks table.
     * Renderer mode breaks before any character that overflows; cell mode breaks at spaces, and a
     * word with no earlier space on its line is left to overflow. Escapes are followed so each
     * line's style word records the palette, highlight and underline in effect where it starts.
     * flag is not read.
     */
    public final short[] wrapText(String text, int maxWidth, boolean flag) {
        if (lineBreaks == null) {
            lineBreaks = new short[1000];
        }
        int length = text.length();
        short[] result;
        if (rendererMode) {
            boolean highlight = highlightOn;
            boolean underline = underlineOn;
            int frame = currentFrame;
            short lineW = 0;
            // Style word: palette in the low 12 bits, 0x1000 highlight, 0x2000 underline.
            int styleWord = frame & 0xfff | (highlight ? 4096 : 0) | (underline ? 8192 : 0);
            short i = 1;
            for (int j = 0; j < length; j++) {
                char ch = text.charAt(j);
                // A newline ends the line at its own index; drawWrappedLines skips that character
                // at the next line's start.
                if (ch == '\n') {
                    lineBreaks[i++] = (short) j;
                    lineBreaks[i++] = lineW;
                    lineBreaks[i++] = (short) styleWord;
                    styleWord = frame & 0xfff | (highlight ? 4096 : 0) | (underline ? 8192 : 0);
                    lineW = 0;
                } else if (ch == '\\') {
                    j++;
                    char escape = text.charAt(j);
                    if (escape == '^') {
                        if (!highlight) {
                            highlight = true;
                        } else {
                            highlight = false;
                        }
                    } else if (escape == '_') {
                        if (!underline) {
                            underline = true;
                        } else {
                            underline = false;
                        }
                    } else {
                        int frameNum = (escape & 0xFF) - 48;
                        if (frameNum < frameTotal) {
                            frame = frameNum;
                        }
                    }
                } else {
                    lineW += getCharWidth(ch) + getCharSpacing();
                    // On overflow the line ends before character j, its width excludes j, and j--
                    // makes the loop measure j again as the first character of the next line.
                    if (lineW > maxWidth) {
                        lineBreaks[i++] = (short) j;
                        lineBreaks[i++] = (short) (lineW - getCharWidth(ch) - getCharSpacing());
                        lineBreaks[i++] = (short) styleWord;
                        styleWord = frame & 0xfff | (highlight ? 4096 : 0) | (underline ? 8192 : 0);
                        j--;
                        lineW = 0;
                    }
                }
            }
            lineBreaks[i++] = (short) length;
            lineBreaks[i++] = lineW;
            lineBreaks[i] = (short) styleWord;
            lineBreaks[0] = (short) ((short) (i + 1) / 3);
            result = lineBreaks;
        } else {
            // The line* variables hold the style at the last space, where a break would resume;
            // highlight, underline and frame follow the text as it is read.
            boolean lineHighlight = highlightOn;
            boolean lineUnderline = underlineOn;
            int lineFrame = currentFrame;
            // hasBreak is 1 once the current line has a space to break at, and wordW is the width
            // added since that space.
            int hasBreak = 0;
            boolean highlight = highlightOn;
            boolean underline = underlineOn;
            int frame = currentFrame;
            short lineW = 0;
            short lastSpace = 0;
            short wordW = 0;
            int styleWord = frame & 0xfff | (highlight ? 4096 : 0) | (underline ? 8192 : 0);
            short i = 1;
            for (int j = 0; j < length; j++) {
                char ch = text.charAt(j);
                if (ch != ' ' && (!rendererMode || ch != specialChar)) {
                    if (ch == '\\') {
                        j++;
                        char escape = text.charAt(j);
                        if (escape == '^') {
                            if (!highlight) {
                                highlight = true;
                            } else {
                                highlight = false;
                            }
                        } else if (escape == '_') {
                            if (!underline) {
                                underline = true;
                            } else {
                                underline = false;
                            }
                        } else {
                            int frameNum = (escape & 0xFF) - 48;
                            if (frameNum < frameTotal) {
                                frame = frameNum;
                            }
                        }
                    } else if (ch == '\n') {
                        lineBreaks[i++] = (short) j;
                        lineBreaks[i++] = lineW;
                        lineBreaks[i++] = (short) styleWord;
                        styleWord = frame & 0xfff | (highlight ? 4096 : 0) | (underline ? 8192 : 0);
                        lineW = 0;
                        wordW = 0;
                    } else {
                        int glyph;
                        if (ch < ' ') {
                            if (ch == '\001') {
                                j++;
                                continue;
                            }
                            if (ch != '\002') {
                                continue;
                            }
                            j++;
                            glyph = text.charAt(j);
                        } else {
                            glyph = mapChar(ch);
                        }
                        int adv;
                        if (rendererMode) {
                            adv = getCharWidth(text.charAt(j)) + getCharSpacing();
                        } else {
                            // Cell indexes past the cell count are measured as cell 0.
                            if (glyph >= getCellCount()) {
                                glyph = 0;
                            }
                            adv = getCharWidth(glyph) + getCharSpacing();
                        }
                        if (highlight) {
                            adv++;
                        }
                        wordW += (short) adv;
                        lineW = (short) ((short) adv + lineW);
                        // With a space available, spaces at and before it are taken off the width,
                        // the line ends after lastSpace with the current word's width excluded,
                        // style rolls back to its state at the space, and j returns to lastSpace
                        // so the word is measured again on the next line.
                        if (lineW > maxWidth && hasBreak != 0) {
                            // break the line at the last space, carrying the current word over
                            for (int back = lastSpace; back >= 0 && (text.charAt(back) == ' ' || rendererMode && glyph == specialChar); back--) {
                                if (text.charAt(back) == ' ') {
                                    lineW -= (short) getSpaceWidth();
                                }
                            }
                            lineBreaks[i++] = (short) (lastSpace + 1);
                            lineBreaks[i++] = (short) (lineW - wordW);
                            lineBreaks[i++] = (short) styleWord;
                            highlight = lineHighlight;
                            hasBreak = 0;
                            lineW = 0;
                            styleWord = lineFrame & 0xfff | (lineHighlight ? 4096 : 0) | (lineUnderline ? 8192 : 0);
                            frame = lineFrame;
                            underline = lineUnderline;
                            j = lastSpace;
                        }
                    }
                } else {
                    // A space adds its width without spacing and becomes the break candidate.
                    if (ch == ' ') {
                        lineW = (short) ((short) getSpaceWidth() + lineW);
                    }
                    lastSpace = (short) j;
                    // If the space itself overflows, trailing spaces leave the width, the scan
                    // jumps past any run of spaces, and the break falls after the last of them.
                    if (lineW > maxWidth) {
                        for (int back = lastSpace; back >= 0 && (text.charAt(back) == ' ' || rendererMode && text.charAt(back) == specialChar); back--) {
                            if (text.charAt(back) == ' ') {
                                lineW -= (short) getSpaceWidth();
                            }
                        }
                        int k = lastSpace;
                        for (; k < length && (text.charAt(k) == ' ' || rendererMode && text.charAt(k) == specialChar); k++) {
                        }
                        lastSpace = (short) (k - 1);
                        lineBreaks[i++] = (short) (lastSpace + 1);
                        lineBreaks[i++] = lineW;
                        lineBreaks[i++] = (short) styleWord;
                        styleWord = frame & 0xfff | (highlight ? 4096 : 0) | (underline ? 8192 : 0);
                        lineHighlight = highlight;
                        lineW = 0;
                        hasBreak = 0;
                        lineFrame = frame;
                        j = lastSpace;
                        wordW = 0;
                        lineUnderline = underline;
                        continue;
                    }
                    // Otherwise the style at this space is remembered for a later break.
                    lineHighlight = highlight;
                    wordW = 0;
                    hasBreak = 1;
                    lineUnderline = underline;
                    lineFrame = frame;
                }
            }
            lineBreaks[i++] = (short) length;
            lineBreaks[i++] = lineW;
            lineBreaks[i] = (short) styleWord;
            // The count is (i + 1) / 3: one line leaves i at 3 and gives 1.
            lineBreaks[0] = (short) ((short) (i + 1) / 3);
            result = lineBreaks;
        }
        return result;
    }

    /**
     * Width entry (index 2 of 4) of a cell's metrics, unsigned, from whichever array load filled.
     */
    final int getGlyphMetric(int cell) {
        return (formatFlags & 0x400) == 0 && (renderFlags & 0x4) == 0 ? glyphMetrics8[(cell << 2) + 2] & 255 : glyphMetrics16[(cell << 2) + 2] & 65535;
    }

    /**
     * Cell index of frame `index` of animation `group`.
     */
    final int getFrameIndex(int group, int index) {
        int at2 = charTableIndex[group] + index;
        return frameIndexTable[at2] & 0xFF;
    }

    /**
     * Clears only the cache kind selected by renderFlags bit 0.
     */
    final void clearFrames() {
        if ((renderFlags & 0x1) != 0) {
            if (frameImages != null) {
                for (int i = 0; i < frameImages.length; i++) {
                    if (frameImages[i] != null) {
                        for (int j = 0; j < frameImages[i].length; j++) {
                            frameImages[i][j] = null;
                        }
                        frameImages[i] = null;
                    }
                }
                frameImages = null;
            }
        } else {
            if (frameObjects != null) {
                for (int i = 0; i < frameObjects.length; i++) {
                    frameObjects[i] = null;
                }
                frameObjects = null;
            }
        }
    }

    /**
     * Draws every part of cell glyphIndex with the cell origin at (posX, posY) and cell transform
     * flip (bits 1, 2, 4). Each part's frame is remapped when a remap table is active, offset and
     * reoriented, then drawn as a shape, measured into the bounds fields when measureMode is 1, or
     * drawn as a bitmap from the caches or a fresh decode. palette and extra are not read.
     */
    final void drawGlyphs(Graphics gfx, int glyphIndex, int posX, int posY, int flip, int palette, int extra) {
        int glyphCount = getSubCount(glyphIndex);
        if (glyphCount <= 0) {
            return;
        }
        for (int k = 0; k < glyphCount; k++) {
            int gi = cellStart[glyphIndex] + k;
            int flags = glyphFlip[gi] & 0xFF;
            int frameNum = glyphFrameIndex[gi] & 0xFF;
            int sizeFrame;
            if (activeRemap >= 0) {
                sizeFrame = remapTables[activeRemap][frameNum];
            } else {
                sizeFrame = frameNum;
            }
            int w = getFrameWidth(sizeFrame);
            int hgt = getFrameHeight(sizeFrame);
            short ox = glyphOffsetX[gi];
            int oy = glyphOffsetY[gi];
            // A part rotated by its own flags swaps width and height before the cell transform
            // applies.
            if ((flags & 0x4) != 0) {
                int swap = w;
                w = hgt;
                hgt = swap;
            }
            int dx;
            // Mirroring in X reflects the part's box around the cell origin: offset 2 with width 5
            // becomes -7, covering -7..-2 instead of 2..7.
            if ((flip & 0x1) != 0) {
                flags = flags & -8 | flipXMap[flags & 0x7];
                dx = -ox - w;
            } else {
                dx = ox;
            }
            if ((flip & 0x2) != 0) {
                flags = flags & -8 | flipYMap[flags & 0x7];
                oy = -oy - hgt;
            }
            // Rotation turns the box position (dx, oy) into (-oy - h, dx).
            if ((flip & 0x4) != 0) {
                flags = flags & -8 | flipXYMap[flags & 0x7];
                int swap = dx;
                dx = -oy - hgt;
                oy = swap;
            }
            // Effect 13 scales offsets by percent when drawing but not when measuring.
            if (GameCanvas.hasEffect(13) && measureMode != 1) {
                int scaleX = GameCanvas.getScaleX();
                int scaleY = GameCanvas.getScaleY();
                dx = dx * scaleX / 100;
                oy = oy * scaleY / 100;
            }
            int drawX = dx + posX;
            int drawY = posY + oy;
            int transform = flags & 0xF;
            if (activeRemap >= 0) {
                frameNum = remapTables[activeRemap][frameNum];
            }
            int imgW = getFrameWidth(frameNum);
            int imgH = getFrameHeight(frameNum);
            int drawW;
            int drawH;
            // drawW and drawH are the on-screen size, swapped when the combined transform rotates.
            if ((transform & 0x4) != 0) {
                drawH = imgW;
                drawW = imgH;
            } else {
                drawH = imgH;
                drawW = imgW;
            }
            // Shape frames need a Graphics; with null Graphics they are measured in measure mode
            // and skipped otherwise.
            if (getFrameType(frameNum) != 0 && gfx != null) {
                // Effect 9 filters the colour and effect 14 replaces it.
                if (GameCanvas.hasEffect(9)) {
                    gfx.setColor(GameCanvas.filterColor(frameColors[frameNum]));
                } else if (GameCanvas.hasEffect(14)) {
                    gfx.setColor(GameCanvas.effectParams[14][0]);
                } else {
                    gfx.setColor(frameColors[frameNum]);
                }
                if (GameCanvas.hasEffect(13)) {
                    int scaleX = GameCanvas.getScaleX();
                    int scaleY = GameCanvas.getScaleY();
                    drawW = drawW * scaleX / 100;
                    drawH = drawH * scaleY / 100;
                }
                switch (frameType[frameNum]) {
                    case 1:
                        // The outline is drawn with width and height one smaller than the frame's
                        // size.
                        drawW--;
                        drawH--;
                        if (GameCanvas.hasEffect(12)) {
                            GameCanvas.drawRectAlpha(gfx, drawX, drawY, drawW, drawH, GameCanvas.effectParams[12][1] << 24 | frameColors[frameNum] & 0xffffff);
                            break;
                        }
                        GameCanvas.drawRect(gfx, drawX, drawY, drawW, drawH);
                        break;
                    case 2:
                        // Colours with partial alpha go through the blended fill; effect 12
                        // supplies an alpha for the others.
                        if ((frameColors[frameNum] & ~0xffffff) != -16777216 && (frameColors[frameNum] & ~0xffffff) != 0) {
                            if (GameCanvas.hasEffect(9)) {
                                GameCanvas.setColor(GameCanvas.filterColor(frameColors[frameNum]));
                                GameCanvas.fillRectBlended(gfx, drawX, drawY, drawW, drawH);
                                break;
                            }
                            GameCanvas.setColor(frameColors[frameNum]);
                            GameCanvas.fillRectBlended(gfx, drawX, drawY, drawW, drawH);
                            break;
                        }
                        if (GameCanvas.hasEffect(12)) {
                            int alpha = GameCanvas.effectParams[12][1];
                            GameCanvas.setColor(frameColors[frameNum] & 0xffffff | alpha << 24);
                            GameCanvas.fillRectBlended(gfx, drawX, drawY, drawW, drawH);
                            break;
                        }
                        GameCanvas.fillRect(gfx, drawX, drawY, drawW, drawH);
                        break;
                    case 3:
                    case 4: {
                        int idx = findTransformIndex(frameNum);
                        if (idx != -1) {
                            int startAngle = transformData[idx];
                            short rawArc = transformData[idx + 1];
                            // Mirror X maps the start angle to 90 minus it, mirror Y negates both
                            // angles, and rotation subtracts 90 from the start.
                            if ((transform & 1) != 0) {
                                startAngle = 90 - startAngle;
                            }
                            int arcAngle;
                            if ((transform & 2) != 0) {
                                arcAngle = -rawArc;
                                startAngle = -startAngle;
                            } else {
                                arcAngle = rawArc;
                            }
                            if ((transform & 4) != 0) {
                                startAngle -= 90;
                            }
                            if (frameType[frameNum] == 3) {
                                GameCanvas.drawArc(gfx, drawX, drawY, drawW, drawH, startAngle, arcAngle);
                                break;
                            }
                            GameCanvas.fillArc(gfx, drawX, drawY, drawW, drawH, startAngle, arcAngle);
                        }
                        break;
                    }
                    case 6:
                    case 7: {
                        int idx = findTransformIndex(frameNum);
                        if (idx != -1) {
                            short rawX1 = transformData[idx];
                            int rawY1 = transformData[idx + 1];
                            short rawX2 = transformData[idx + 2];
                            int rawY2 = transformData[idx + 3];
                            int originX;
                            int x1;
                            int x2;
                            // Mirroring negates the vertex offsets, and the first vertex moves
                            // right by the larger absolute x offset (or down by the larger
                            // absolute y offset).
                            if ((transform & 1) != 0) {
                                x1 = -rawX1;
                                x2 = -rawX2;
                                originX = (Math.abs(x1) > Math.abs(x2) ? Math.abs(x1) : Math.abs(x2)) + drawX;
                            } else {
                                originX = drawX;
                                x2 = rawX2;
                                x1 = rawX1;
                            }
                            int startY;
                            if ((transform & 2) != 0) {
                                rawY1 = -rawY1;
                                rawY2 = -rawY2;
                                startY = (Math.abs(rawY1) > Math.abs(rawY2) ? Math.abs(rawY1) : Math.abs(rawY2)) + drawY;
                            } else {
                                startY = drawY;
                            }
                            int originY;
                            int x1Off;
                            int y1Off;
                            int x2Off;
                            int y2Off;
                            // Rotation turns each offset (x, y) into (-y, x) and repositions the
                            // first vertex from the mirrored origin.
                            if ((transform & 4) != 0) {
                                int extent = Math.abs(rawY1) > Math.abs(rawY2) ? Math.abs(rawY1) : Math.abs(rawY2);
                                originY = drawY + (originX - drawX);
                                originX = drawX - (startY - drawY) + extent;
                                y2Off = x2;
                                x2Off = -rawY2;
                                x1Off = -rawY1;
                                y1Off = x1;
                            } else {
                                originY = startY;
                                y2Off = rawY2;
                                x1Off = x1;
                                y1Off = rawY1;
                                x2Off = x2;
                            }
                            if (frameType[frameNum] == 6) {
                                GameCanvas.drawLine(gfx, originX, originY, originX + x1Off, originY + y1Off);
                                GameCanvas.drawLine(gfx, originX + x1Off, originY + y1Off, originX + x2Off, originY + y2Off);
                                GameCanvas.drawLine(gfx, originX, originY, originX + x2Off, originY + y2Off);
                                break;
                            }
                            GameCanvas.fillTriangle(gfx, originX, originY, x1Off + originX, y1Off + originY, x2Off + originX, y2Off + originY);
                        }
                        break;
                    }
                    case 8: {
                        // Draws one diagonal of the box: top-left to bottom-right by default,
                        // bottom-left to top-right with mirror Y; mirror X and rotation each swap
                        // the x ends.
                        int endX = drawX + drawW;
                        int endY = drawY + drawH;
                        if ((transform & 1) != 0) {
                            int swap = drawX;
                            drawX = endX;
                            endX = swap;
                        }
                        if ((transform & 2) == 0) {
                            int swap = endY;
                            endY = drawY;
                            drawY = swap;
                        }
                        if ((transform & 4) != 0) {
                            int swap = drawX;
                            drawX = endX;
                            endX = swap;
                        }
                        GameCanvas.drawLine(gfx, drawX, endY, endX, drawY);
                        break;
                    }
                    case 9: {
                        int idx = findTransformIndex(frameNum);
                        if (idx != -1) {
                            int color1 = frameColors[frameNum];
                            // The second colour is rebuilt from its two stored halves.
                            int color2 = transformData[idx] & 0xffff | transformData[idx + 1] << 16 & ~0xffff;
                            short direction = transformData[idx + 2];
                            int first;
                            // Directions 0 to 3 select fill flags 4, 8, 16, 32. Mirror X swaps the
                            // colours for directions 0 and 1, mirror Y for 2 and 3, and rotation
                            // maps 4 to 16, 8 to 32, 16 to 8 and 32 to 4.
                            if ((transform & 1) != 0 && direction < 2) {
                                first = color1;
                                color1 = color2;
                            } else {
                                first = color2;
                            }
                            int second;
                            if ((transform & 2) != 0 && direction > 1) {
                                second = color1;
                            } else {
                                second = first;
                                first = color1;
                            }
                            int gradientFlag;
                            if (direction == 0) {
                                gradientFlag = 4;
                            } else if (direction == 1) {
                                gradientFlag = 8;
                            } else if (direction == 2) {
                                gradientFlag = 16;
                            } else {
                                gradientFlag = 32;
                            }
                            if ((transform & 4) != 0) {
                                if (gradientFlag == 4) {
                                    gradientFlag = 16;
                                } else if (gradientFlag == 8) {
                                    gradientFlag = 32;
                                } else if (gradientFlag == 16) {
                                    gradientFlag = 8;
                                } else if (gradientFlag == 32) {
                                    gradientFlag = 4;
                                }
                            }
                            GameCanvas.fillGradientRect(gfx, drawX, drawY, drawW, drawH, first, second, gradientFlag);
                        }
                        break;
                    }
                    default:
                        break;
                }
            } else if (measureMode == 1) {
                // Point markers are centred on their position: width 10 at x 20 spans 15 to 25.
                if (getFrameType(frameNum) == 5) {
                    drawX -= drawW >> 1;
                    drawY -= drawH >> 1;
                }
                if (drawX < boundsMinX) {
                    boundsMinX = drawX;
                }
                if (drawY < boundsMinY) {
                    boundsMinY = drawY;
                }
                if (drawX + drawW > boundsMaxX) {
                    boundsMaxX = drawX + drawW;
                }
                if (drawY + drawH > boundsMaxY) {
                    boundsMaxY = drawY + drawH;
                }
            } else if (getFrameType(frameNum) == 0 && drawW > 0 && drawH > 0
                    && (!GameCanvas.hasClip(gfx) || isRectVisible(gfx, drawX, drawY, drawW, drawH))) {
                int srcW;
                int srcH;
                Image image;
                // Embedded-image mode draws a region of the shared image at the frame's anchor,
                // caching palette currentFrame on first use.
                if ((formatFlags & 0x20000000) != 0) {
                    if ((transform & 0x4) != 0) {
                        srcW = drawH;
                        srcH = drawW;
                    } else {
                        srcW = drawW;
                        srcH = drawH;
                    }
                    if ((formatFlags & 0x20000000) != 0) {
                        if ((renderFlags & 0x1) == 0) {
                            if (frameObjects == null || frameObjects[currentFrame] == null) {
                                // The embedded-image step of cacheFrames builds this palette's
                                // image; the range arguments matter only for per-frame bitmaps.
                                cacheFrames(currentFrame, 0, 0, 0);
                            }
                            short srcX;
                            short srcY;
                            if ((formatFlags & 0x20) != 0) {
                                srcX = frameAnchorX[frameNum];
                                srcY = frameAnchorY[frameNum];
                            } else {
                                srcY = 0;
                                srcX = 0;
                            }
                            if ((formatFlags & 0x40000000) != 0) {
                                image = frameObjects[currentFrame][frameSpriteIndex[frameNum]];
                            } else {
                                image = frameObjects[currentFrame][0];
                            }
                            // With canvas effects on, the region is read into a temp buffer, run
                            // through the effects and drawn as ARGB.
                            if (GameCanvas.effectsEnabled && (GameCanvas.effectFlags & 0x1f7e0) != 0) {
                                boolean alpha = hasAlpha;
                                int[] buf = getTempBuffer(null);
                                GameCanvas.getRgb(image, buf, 0, srcW, srcX, srcY, srcW, srcH);
                                int[] buf2 = GameCanvas.applyEffects(gfx, buf, drawX, drawY, imgW, imgH, transform, alpha, hasSemiAlpha, true);
                                if (buf2 == null) {
                                    continue;
                                }
                                imgW = GameCanvas.effectWidth;
                                imgH = GameCanvas.effectHeight;
                                GameCanvas.drawRgb(gfx, buf2, 0, imgW, drawX, drawY, imgW, imgH, alpha, true, 0, -1, true);
                                srcH = imgH;
                                srcW = imgW;
                                transform = 0;
                            } else if (altBuffer != null) {
                                boolean alpha = GameCanvas.effectAlpha;
                                int[] buf = getTempBuffer(null);
                                GameCanvas.getRgb(image, buf, 0, srcW, srcX, srcY, srcW, srcH);
                                GameCanvas.drawRgb(gfx, buf, 0, srcW, drawX, drawY, srcW, srcH, alpha, alpha, transform, -1, false);
                            } else {
                                // Otherwise the platform draws the region directly, its transform
                                // translated through rotateMap.
                                int rotation = rotateMap[transform & 7];
                                if (image != null) {
                                    gfx.drawRegion(image, srcX, srcY, srcW, srcH, rotation, drawX, drawY, 0);
                                }
                            }
                        } else {
                            if (frameImages == null || frameImages[currentFrame] == null) {
                                cacheFrames(currentFrame, 0, 0, 0);
                            }
                            // ARGB storage draws the whole stored image at slot 0 with no
                            // transform.
                            if (frameImages[currentFrame][0] != null) {
                                GameCanvas.drawRgb(gfx, frameImages[currentFrame][0], 0, srcW, drawX, drawY, srcW, srcH, hasAlpha, hasSemiAlpha, 0, -1, true);
                            }
                            image = null;
                        }
                    } else {
                        image = null;
                    }
                } else {
                    srcH = drawH;
                    srcW = drawW;
                    image = null;
                }
                // Per-frame bitmaps: a cached Image or ARGB array is used when present, otherwise
                // the frame is decoded now with the active palette.
                if ((formatFlags & 0x1000008) != 0) {
                    if (frameObjects != null && frameObjects[currentFrame] != null) {
                        image = frameObjects[currentFrame][frameNum];
                    }
                    int[] pixels;
                    if (frameImages != null && frameImages[currentFrame] != null) {
                        pixels = frameImages[currentFrame][frameNum];
                    } else {
                        pixels = null;
                    }
                    boolean alpha = hasAlpha;
                    // ARGB storage draws the pixel array directly, passing the transform to
                    // drawRgb.
                    if ((renderFlags & 0x1) != 0) {
                        if (pixels == null) {
                            pixels = decodeFrame(frameNum);
                        }
                        if (GameCanvas.effectsEnabled && (GameCanvas.effectFlags & 0x1f7e0) != 0) {
                            pixels = GameCanvas.applyEffects(gfx, pixels, drawX, drawY, imgW, imgH, transform, alpha, hasSemiAlpha, true);
                            if (pixels == null) {
                                continue;
                            }
                            alpha = GameCanvas.effectAlpha;
                            imgW = GameCanvas.effectWidth;
                            imgH = GameCanvas.effectHeight;
                            transform = 0;
                        }
                        if (pixels != null) {
                            GameCanvas.drawRgb(gfx, pixels, 0, imgW, drawX, drawY, imgW, imgH, alpha, alpha, transform, activeBlend, true);
                        }
                    } else {
                        // With no cached Image, the decoded pixels are drawn as ARGB under effects
                        // or altBuffer, or else wrapped in a new Image on each draw.
                        if (image == null) {
                            if (pixels == null) {
                                pixels = decodeFrame(frameNum);
                            }
                            if (pixels == null) {
                                continue;
                            }
                            if (GameCanvas.effectsEnabled && (GameCanvas.effectFlags & 0x1f7e0) != 0) {
                                if (GameCanvas.effectsEnabled && (GameCanvas.effectFlags & 0x1f7e0) != 0) {
                                    pixels = GameCanvas.applyEffects(gfx, pixels, drawX, drawY, imgW, imgH, transform, alpha, hasSemiAlpha, true);
                                    if (pixels == null) {
                                        continue;
                                    }
                                    alpha = GameCanvas.effectAlpha;
                                    imgW = GameCanvas.effectWidth;
                                    imgH = GameCanvas.effectHeight;
                                    transform = 0;
                                }
                                GameCanvas.drawRgb(gfx, pixels, 0, imgW, drawX, drawY, imgW, imgH, alpha, alpha, transform, -1, true);
                                continue;
                            }
                            if (altBuffer != null) {
                                GameCanvas.drawRgb(gfx, pixels, 0, imgW, drawX, drawY, imgW, imgH, alpha, alpha, transform, -1, true);
                                continue;
                            }
                            if ((transform & 0x4) != 0) {
                                // A rotated frame's pixels are still in source orientation, so the
                                // image takes the unswapped size.
                                image = GameCanvas.createRgbImage(pixels, srcH, srcW, hasAlpha);
                            } else {
                                image = GameCanvas.createRgbImage(pixels, srcW, srcH, hasAlpha);
                            }
                        }
                        if (GameCanvas.effectsEnabled && (GameCanvas.effectFlags & 0x1f7e0) != 0) {
                            int[] out = GameCanvas.applyEffectsToImage(gfx, image, drawX, drawY, imgW, imgH, transform, alpha, hasSemiAlpha);
                            if (out != null) {
                                boolean outAlpha = GameCanvas.effectAlpha;
                                int outW = GameCanvas.effectWidth;
                                GameCanvas.drawRgb(gfx, out, 0, outW, drawX, drawY, outW, GameCanvas.effectHeight, outAlpha, true, 0, -1, true);
                            }
                        } else {
                            int frameW = getFrameWidth(frameNum);
                            int frameH = getFrameHeight(frameNum);
                            // altBuffer routes the image through a temp buffer so drawRgb applies
                            // the transform.
                            if (altBuffer != null) {
                                int[] buf = getTempBuffer(altBuffer);
                                GameCanvas.getRgb(image, buf, 0, frameW, 0, 0, frameW, frameH);
                                GameCanvas.drawRgb(gfx, buf, 0, frameW, drawX, drawY, frameW, frameH, alpha, alpha, transform, -1, false);
                            } else {
                                int rotation = rotateMap[transform & 7];
                                if (image != null) {
                                    // Untransformed frames use drawImage; others use drawRegion
                                    // with the mapped transform.
                                    if (rotation == 0) {
                                        gfx.drawImage(image, drawX, drawY, 0);
                                    } else {
                                        gfx.drawRegion(image, 0, 0, frameW, frameH, rotation, drawX, drawY, 0);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets renderFlags bit 0 so frames are cached as ARGB arrays; the argument is not read. The
     * bit decides which cache every other method uses, so set it before the first cacheFrames.
     */
    final void enableFrameCache(boolean enable) {
        renderFlags |= 0x1;
    }

    /**
     * Renderer mode only: stores (text colour, outline colour) pairs and sets frameTotal to the
     * pair count, so setFrame accepts indexes below it.
     */
    final void setFrameCoords(int[] coords) {
        if (rendererMode) {
            frameCoords = coords;
            frameTotal = (frameCoords.length >> 1);
        }
    }

    final void reset() {
    }

    /**
     * Collects the (x, y) offsets of the point-marker parts (frame type 5) of a cell whose flag
     * bit 4 is clear, as pairs in one array, or returns null when there are none. The offsets are
     * the stored ones, without transform or scaling.
     */
    public final int[] getLinkRects(int group) {
        int glyphCount = getSubCount(group);
        int linkCount = 0;
        for (int k = 0; k < glyphCount; k++) {
            int gi = cellStart[group] + k;
            int fl = glyphFlip[gi] & 0xFF;
            int fr = glyphFrameIndex[gi] & 0xFF;
            if ((fl & 0x10) == 0
                    && getFrameType(fr) == 5
                    && (-1 == -1 || -1 == fr)) {
                linkCount++;
            }
        }
        int[] rects;
        if (linkCount > 0) {
            rects = new int[linkCount << 1];
            glyphCount = getSubCount(group);
            int out = 0;
            for (int k = 0; k < glyphCount; k++) {
                int gi = cellStart[group] + k;
                int fl = glyphFlip[gi] & 0xFF;
                int fr = glyphFrameIndex[gi] & 0xFF;
                if ((fl & 0x10) == 0
                        && getFrameType(fr) == 5) {
                    rects[out] = getGlyphX(group, k);
                    rects[out + 1] = getGlyphY(group, k);
                    out += 2;
                }
            }
        } else {
            rects = null;
        }
        return rects;
    }

    final int getScaledLineHeight() {
        return scalePercent >= 0 ? lineHeight * scalePercent >> 8 : lineHeight;
    }

    /**
     * False when nothing is cached as Images for that palette or the index lies past the cache.
     */
    public final boolean hasFrame(int frame) {
        return frameObjects == null ? false : frameObjects.length <= frame ? false : frameObjects[frame] != null;
    }

    final int getCurrentFrame() {
        return currentFrame;
    }

    final void resetCharSpacing(int mode) {
        boolean flag = rendererMode;
        charSpacing = 1;
    }

    /**
     * Switches the active palette; indexes outside 0..frameTotal-1 are ignored. In renderer mode
     * with colour pairs set, the renderer also receives setSpacing with the index and the pair's
     * text and outline colours.
     */
    public final void setFrame(int frame) {
        if (frame >= frameTotal || frame < 0) {
            return;
        }
        currentFrame = frame;
        if (rendererMode && renderer != null && frameCoords != null) {
            if ((frame << 1) + 1 < frameCoords.length) {
                renderer.setSpacing(currentFrame);
                renderer.setColor(frameCoords[frame << 1]);
                renderer.setOutlineColor(frameCoords[(frame << 1) + 1]);
            }
        }
    }
}
