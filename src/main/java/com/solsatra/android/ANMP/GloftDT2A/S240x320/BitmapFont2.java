package com.solsatra.android.ANMP.GloftDT2A.S240x320;

import javax.microedition.androidwrapper.Graphics;
import javax.microedition.androidwrapper.Image;

public final class BitmapFont2
{
    private static int savedPalette;
    private static short[] shortBuffer;
    private static byte[] byteBuffer;
    public static int textWidth;
    private static int nMaxXH;
    private static int nMaxXL;
    private static int nMaxYL;
    private static int nMaxYH;
    public static int textHeight;
    static short[] wrapBuffer;
    static int[] pixelBuffer;
    static int[] pixelBuffer2;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    private static byte[] pngSignature = {-119, 80, 78, 71, 13, 10, 26, 10};
    private static byte[] ihdrTag = {73, 72, 68, 82};
    private static byte[] plteTag = {80, 76, 84, 69};
    private static byte[] trnsTag = {116, 82, 78, 83};
    private static byte[] idatTag = {73, 68, 65, 84};
    private static byte[] ihdrIndexedInfo;
    private static byte[] iendChunk;
    private static byte[] zlibHeader;
    private static int[] crcTable;
    public static boolean sharedEnabled;
    private static boolean sharedPending;
    private static int sharedCount;
    private static int sharedTotal;
    private static final boolean DEFAULT_ENABLED;
    private static int[] sharedInts;
    private static boolean sharedReady;
    private static byte[] sharedBytes;
    private static int lineStart;
    private static int lineEnd;
    private static int maxChars;
    private static int markStart;
    private static int markEnd;
    private static int measureMode;
    static int screenWidth;
    static int screenHeight;
    private static int drawCount;
    private static int[] transformTable;
    private static int[] flipXTable;
    private static int[] flipYTable;
    private static int[] rotateTable;
    private static int[] boundsTemp;
    private static boolean gcEnabled;
    static boolean extraFlag;
    static char specialChar;
    private BitmapFont glyphRenderer;
    private int lineIndex;
    private int clipBottom;
    private int lineHeight;
    private int rowHeight;
    private int spacing;
    private int spaceWidth;
    private int baseOffset;
    private short[][] charMap;
    private short charMapBuckets;
    private byte[] reservedBytes;
    private byte[] glyphFrames;
    private byte[] glyphFlipBits;
    private short[] deltaX;
    private short[] deltaY;
    private byte[] animFrameCounts;
    private short[] animStart;
    private byte[] animReserved;
    private byte[] animFrameIds;
    private byte[] animFrameTimes;
    private byte[] animOffsetX;
    private byte[] animOffsetY;
    private byte[] animFlags;
    private short[][] moduleMappings;
    private int currentMapping;
    private byte[] pixelData;
    private int[] pixelOffsets;
    private byte[][] pngBlocks;
    private int headerFlags;
    private short[][] paletteShorts;
    private int[][] paletteTable;
    private byte[] paletteData;
    private int paletteSize;
    private int currentFrame;
    private boolean hasAlpha;
    private boolean hasTransparency;
    private int[] paletteIndices;
    private int frameCount;
    private short[] frameOriginX;
    private short[] frameOriginY;
    private short[] frameWidths;
    private short[] frameHeights;
    private short[] extraData;
    private short[] extraIndices;
    private byte[] frameSpriteCounts;
    private short[] glyphStart;
    private byte[] frameRects;
    private short[] frameRectsWide;
    private byte[] rectReservedBytes;
    private short[] rectReservedShorts;
    private byte[] frameExtraBytes;
    private short[] frameExtraShorts;
    private short[] frameExtraStart;
    private int renderFlags;
    private short encodingType;
    private int pixelMask;
    private int pixelShift;
    private int[][][] intFrames;
    private Image[][] imageFrames;
    private Image[] imageCache;
    private int[] cacheA;
    private int[] cacheB;
    private int[] cacheC;
    private int[] cacheD;
    private int[] cacheE;
    private byte[] frameTypes;
    private byte[] frameBlocks;
    private int[] frameTags;
    private byte paletteBlockCount;
    private byte[][] paletteBlocks;
    private int[] paletteBlockSizes;
    public int paletteCount;
    private int pendingIndex = -1;
    private int pendingStart = -1;
    private int pendingEnd = -1;
    private boolean customRenderer = false;
    private boolean dirty = false;
    private int extraOffset = 0;
    boolean underlineMode = false;
    boolean superscriptMode = false;
    private byte[] cacheBuffer = null;
    private int lastIndex = -1;
    private int[] rect = new int[4];
    private int colorKey = -1;

    static {
        byte[] iendTag = {73, 69, 78, 68};
        byte[] ihdrTrueColorInfo = {8, 6, 0, 0, 0};
        ihdrIndexedInfo = new byte[]{8, 3, 0, 0, 0};
        iendChunk = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
        zlibHeader = new byte[]{120, -100, 1};
        crcTable = new int[256];
        for (int n = 0; n < 256; n++) {
            int crc = n;
            for (int bit = 8; bit > 0; bit--) {
                if ((crc & 1) == 1) {
                    crc = crc >>> 1 ^ 0xedb88320;
                } else {
                    crc >>>= 1;
                }
            }
            crcTable[n] = crc;
        }
        sharedEnabled = false;
        sharedPending = false;
        sharedCount = 0;
        sharedTotal = 0;
        DEFAULT_ENABLED = true;
        sharedInts = null;
        sharedReady = false;
        sharedBytes = null;
        lineStart = -1;
        lineEnd = -1;
        maxChars = -1;
        markStart = -1;
        markEnd = -1;
        measureMode = 0;
        screenWidth = 240;
        screenHeight = 320;
        drawCount = 0;
        transformTable = new int[]{0, 2, 1, 3, 5, 7, 4, 6};
        flipXTable = new int[]{1, 0, 3, 2, 6, 7, 4, 5};
        flipYTable = new int[]{2, 3, 0, 1, 5, 4, 7, 6};
        rotateTable = new int[]{4, 5, 6, 7, 3, 2, 1, 0};
        boundsTemp = new int[4];
        gcEnabled = true;
        extraFlag = false;
        specialChar = '|';
    }

    private static int readShorts(byte[] data, int offset, short[] out, int outOffset, int count, boolean singleByte) {
        int n = 0;
        while (n < count) {
            short value;
            if (singleByte) {
                value = (short) data[offset++];
            } else {
                value = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
            }
            out[n] = value;
            n++;
        }
        return offset;
    }

    // Wrapped lines are stored as (end, width, style) triplets after a count
    private static final int getLineEnd(short[] lines, int line) {
        return lines[line * 3 + 1];
    }

    public static void setBuffer(Object buffer) {
        if (buffer instanceof int[]) {
            pixelBuffer = (int[]) buffer;
        } else if (buffer instanceof short[]) {
            shortBuffer = (short[]) buffer;
        } else {
            byteBuffer = (byte[]) buffer;
        }
    }

    private void drawTextLayout(Graphics g, String text, int x, int y, int anchor, boolean restorePalette) {
        if (text != null) {
            int drawY = baseOffset + y;
            int fromString;
            if (text != null) {
                fromString = 1;
            } else {
                fromString = 0;
            }
            measureText(text, null);
            if ((anchor & 0x2b) != 0) {
                if ((anchor & 8) != 0) {
                    x -= textWidth;
                } else if ((anchor & 1) != 0) {
                    x -= textWidth >> 1;
                }
                if ((anchor & 0x20) != 0) {
                    drawY -= textHeight;
                } else if ((anchor & 2) != 0) {
                    drawY -= textHeight >> 1;
                }
            }
            if (restorePalette) {
                savedPalette = currentFrame;
            }
            int pos = lineStart >= 0 ? lineStart : 0;
            int end;
            if (fromString != 0) {
                if (lineEnd >= 0) {
                    end = lineEnd;
                } else {
                    end = text.length();
                }
            } else if (lineEnd >= 0) {
                end = lineEnd;
            } else {
                end = ((Object[]) null).length;
            }
            int limit = maxChars >= 0 && end > maxChars ? maxChars : end;
            int drawX = x;
            for (; pos < limit; pos++) {
                char ch;
                if (fromString != 0) {
                    ch = text.charAt(pos);
                } else {
                    ch = ((char[]) null)[pos];
                }
                if (ch == '\\') {
                    pos++;
                    char code;
                    if (fromString != 0) {
                        code = text.charAt(pos);
                    } else {
                        code = ((char[]) null)[pos];
                    }
                    if (code == '_') {
                        underlineMode = !underlineMode;
                    } else if (code == '^') {
                        superscriptMode = !superscriptMode;
                    } else {
                        setFrame((code & 0xff) - 48);
                    }
                } else if (!customRenderer || ch != specialChar) {
                    int glyph;
                    if (ch > ' ') {
                        glyph = mapChar(ch);
                    } else {
                        if (ch == ' ') {
                            if (underlineMode) {
                                if (customRenderer) {
                                    int underlineX = (spaceWidth - charAdvance(95) >> 1) + drawX;
                                    glyphRenderer.drawChar(g, '_', underlineX, drawY);
                                } else {
                                    int underlineGlyph = mapChar(95);
                                    drawFrameAt(g, underlineGlyph, drawX + (spaceWidth - charAdvance(underlineGlyph) >> 1), drawY, 0, 0, 0);
                                }
                            }
                            drawX = spaceWidth + drawX;
                            continue;
                        }
                        if (ch == '\n') {
                            drawY = rowHeight + lineHeight + drawY;
                            drawX = x;
                            continue;
                        }
                        if (ch == '\u0001') {
                            pos++;
                            char paletteCode;
                            if (fromString != 0) {
                                paletteCode = text.charAt(pos);
                            } else {
                                paletteCode = ((char[]) null)[pos];
                            }
                            if (paletteCode < this.paletteCount) {
                                setFrame(paletteCode);
                            }
                            if (paletteCode == '\u00ff') {
                                currentFrame = savedPalette;
                            }
                            continue;
                        }
                        if (ch != '\u0002') {
                            continue;
                        }
                        pos++;
                        if (fromString != 0) {
                            glyph = text.charAt(pos);
                        } else {
                            glyph = ((char[]) null)[pos];
                        }
                    }
                    if (customRenderer) {
                        glyphRenderer.drawChar(g, fromString != 0 ? text.charAt(pos) : ((char[]) null)[pos], drawX, drawY);
                    } else {
                        drawFrameAt(g, glyph, drawX, drawY, 0, 0, 0);
                    }
                    if (underlineMode) {
                        if (customRenderer) {
                            int underlineX = (charAdvance(fromString != 0 ? (int) text.charAt(pos) : (int) ((char[]) null)[pos]) - charAdvance(95) >> 1) + drawX;
                            glyphRenderer.drawChar(g, '_', underlineX, drawY);
                        } else {
                            int underlineGlyph = mapChar(95);
                            drawFrameAt(g, underlineGlyph, drawX + (charAdvance(glyph) - charAdvance(underlineGlyph) >> 1), drawY, 0, 0, 0);
                        }
                    }
                    if (superscriptMode) {
                        // bold effect: draw the glyph a second time one pixel to the right
                        drawX++;
                        if (customRenderer) {
                            glyphRenderer.drawChar(g, fromString != 0 ? text.charAt(pos) : ((char[]) null)[pos], drawX, drawY);
                        } else {
                            drawFrameAt(g, glyph, drawX, drawY, 0, 0, 0);
                        }
                    }
                    if (customRenderer) {
                        drawX += charAdvance(fromString != 0 ? (int) text.charAt(pos) : (int) ((char[]) null)[pos]) + spacing;
                    } else {
                        drawX += charAdvance(glyph) + spacing;
                    }
                }
            }
            if (restorePalette) {
                currentFrame = savedPalette;
            }
        }
    }

    private void storeFrameImage(int[] pixels, int width, int height, int palette, int frame) {
        int size = width * height;
        if ((renderFlags & 1) == 0) {
            int n = 0;
            boolean translucent;
            while (true) {
                if (n >= size) {
                    translucent = false;
                    break;
                }
                if ((pixels[n] & ~0xffffff) != -16777216) {
                    translucent = true;
                    break;
                }
                n++;
            }
            imageFrames[palette][frame] = GameEngine.createImageFromPixels(pixels, width, height, translucent);
            return;
        }
        if (intFrames[palette][frame] == null || intFrames[palette][frame].length != size) {
            intFrames[palette][frame] = new int[size];
        }
        System.arraycopy(pixels, 0, intFrames[palette][frame], 0, size);
    }

    static void fillRectBlend(int[] dst, int dstWidth, int dstHeight, int blendMode, int x, int y, int width, int height, int color) {
        if (width > 0 && height > 0) {
            int left;
            if (x > 0) {
                left = x;
            } else {
                left = 0;
            }
            int right;
            if (x + width < dstWidth) {
                right = x + width;
            } else {
                right = dstWidth;
            }
            int top;
            if (y > 0) {
                top = y;
            } else {
                top = 0;
            }
            int bottom = dstHeight;
            if (y + height < dstHeight) {
                bottom = y + height;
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
            if (left <= right && top <= bottom) {
                int alpha = color >>> 24;
                if (alpha != 0) {
                    int w = right - left;
                    int rows = bottom - top;
                    int skip = dstWidth - w;
                    int index = dstWidth * top + left - 1;
                    if (alpha == 255) {
                        while (--rows >= 0) {
                            int cols = w;
                            while (--cols >= 0) {
                                index++;
                                dst[index] = color;
                            }
                            index += skip;
                        }
                    } else {
                        int colorRB = 0xff00ff & color;
                        int colorG = 0xff00 & color;
                        if (blendMode == 0) {
                            int inverse = 255 - alpha;
                            while (--rows >= 0) {
                                int cols = w;
                                while (--cols >= 0) {
                                    index++;
                                    dst[index] = 0xff000000 | (((dst[index] & 0xff00ff) - colorRB) * inverse >> 8) + colorRB & 0xff00ff
                                            | (((dst[index] & 0xff00) - colorG) * inverse >> 8) + colorG & 0xff00;
                                }
                                index += skip;
                            }
                        } else {
                            while (--rows >= 0) {
                                int cols = w;
                                while (--cols >= 0) {
                                    index++;
                                    int dstAlpha = dst[index] >>> 24;
                                    if (dstAlpha == 0) {
                                        dst[index] = color;
                                        continue;
                                    }
                                    if (dstAlpha == 255) {
                                        int inverse = 255 - alpha;
                                        dst[index] = 0xff000000
                                                | (((dst[index] & 0xff00ff) - colorRB) * inverse >> 8) + colorRB & 0xff00ff
                                                | (((dst[index] & 0xff00) - colorG) * inverse >> 8) + colorG & 0xff00;
                                        continue;
                                    }
                                    int outAlpha = 65025 - (255 - dstAlpha) * (255 - alpha) >> 8;
                                    if (outAlpha == 0) {
                                        dst[index] = 0;
                                        continue;
                                    }
                                    int dstWeight = dstAlpha * (255 - alpha);
                                    int red = (((dst[index] >> 16 & 0xff) * dstWeight >> 8) + (color >> 16 & 0xff) * alpha) / outAlpha;
                                    int green = (((dst[index] >> 8 & 0xff) * dstWeight >> 8) + (color >> 8 & 0xff) * alpha) / outAlpha;
                                    int blue = ((dstWeight * (dst[index] & 0xff) >> 8) + (color & 0xff) * alpha) / outAlpha;
                                    if (red > 255) {
                                        red = 255;
                                    }
                                    if (green > 255) {
                                        green = 255;
                                    }
                                    if (blue > 255) {
                                        blue = 255;
                                    }
                                    dst[index] = blue | (outAlpha << 24 | red << 16 | green << 8);
                                }
                                index += skip;
                            }
                        }
                    }
                }
            }
        }
    }

    private boolean decodeFrameData(byte[] data, int offset, int width, int height) {
        int out = 0;
        int pixelCount = width * height;
        if (pixelBuffer == null) {
            pixelBuffer = new int[24576];
        }
        boolean decoded;
        if (paletteTable == null) {
            decoded = false;
        } else {
            int[] palette = paletteTable[currentFrame];
            if (palette == null) {
                decoded = false;
            } else {
                if (encodingType == 25840) {
                    // packed bytes: low bits palette index, high bits repeat count
                    int pos = offset;
                    while (out < pixelCount) {
                        int packed = data[pos++] & 0xff;
                        int color = palette[pixelMask & packed];
                        int run = packed >> pixelShift;
                        while (run-- >= 0) {
                            pixelBuffer[out++] = color;
                        }
                    }
                } else if (encodingType == 10225) {
                    int pos = offset;
                    while (out < pixelCount) {
                        int value = data[pos++] & 0xff;
                        if (value > 127) {
                            int color = palette[data[pos++] & 0xff];
                            int run = value - 128;
                            while (run-- > 0) {
                                pixelBuffer[out++] = color;
                            }
                            continue;
                        }
                        pixelBuffer[out] = palette[value];
                        out++;
                    }
                } else if (encodingType == 22258) {
                    int pos = offset - 1;
                    int target = 0 - 1;
                    pixelCount--;
                    while (target < pixelCount) {
                        pos++;
                        int value = data[pos];
                        if (value < 0) {
                            // literal run of palette indices
                            int run = value + 128;
                            do {
                                target++;
                                pos++;
                                pixelBuffer[target] = palette[data[pos] & 0xff];
                            } while (--run > 0);
                            continue;
                        }
                        pos++;
                        int color = palette[data[pos] & 0xff];
                        int run = value;
                        do {
                            target++;
                            pixelBuffer[target] = color;
                        } while (--run > 0);
                    }
                } else if (encodingType == 5632) {
                    // two 4-bit indices per byte
                    int count = pixelCount + ((pixelCount & 1) == 0 ? 0 : 2) >> 1;
                    int pos = offset;
                    while (--count >= 0) {
                        byte packed = data[pos];
                        pixelBuffer[out++] = palette[packed >> 4 & 0xf];
                        pixelBuffer[out++] = palette[packed & 0xf];
                        pos++;
                    }
                } else if (encodingType == 1024) {
                    // four 2-bit indices per byte
                    int count = pixelCount + ((pixelCount & 3) == 0 ? 0 : 4) >> 2;
                    int pos = offset;
                    while (--count >= 0) {
                        byte packed = data[pos++];
                        pixelBuffer[out++] = palette[packed >> 6 & 3];
                        pixelBuffer[out++] = palette[packed >> 4 & 3];
                        pixelBuffer[out++] = palette[packed >> 2 & 3];
                        pixelBuffer[out++] = palette[packed & 3];
                    }
                } else if (encodingType == 512) {
                    // eight 1-bit indices per byte
                    int count = pixelCount + ((pixelCount & 7) == 0 ? 0 : 8) >> 3;
                    int pos = offset;
                    while (--count >= 0) {
                        byte packed = data[pos++];
                        pixelBuffer[out++] = palette[packed >> 7 & 1];
                        pixelBuffer[out++] = palette[packed >> 6 & 1];
                        pixelBuffer[out++] = palette[packed >> 5 & 1];
                        pixelBuffer[out++] = palette[packed >> 4 & 1];
                        pixelBuffer[out++] = palette[packed >> 3 & 1];
                        pixelBuffer[out++] = palette[packed >> 2 & 1];
                        pixelBuffer[out++] = palette[packed >> 1 & 1];
                        pixelBuffer[out++] = palette[packed & 1];
                    }
                } else if (encodingType == 22018) {
                    // one 8-bit index per byte
                    int pos = offset;
                    while (--pixelCount >= 0) {
                        pixelBuffer[out] = palette[data[pos] & 0xff];
                        out++;
                        pos++;
                    }
                } else if (encodingType == -23198) {
                    // alpha byte followed by an 8-bit index
                    int pos = offset;
                    while (--pixelCount >= 0) {
                        int alphaValue = data[pos++] & 0xff;
                        pixelBuffer[out] = alphaValue << 24 | palette[data[pos++] & 0xff] & 0xffffff;
                        out++;
                    }
                } else if (encodingType == -23978) {
                    // run-length color data followed by a run-length alpha channel
                    int pos = offset;
                    while (out < pixelCount) {
                        int value = data[pos++] & 0xff;
                        if (value > 127) {
                            int run = value - 128;
                            while (run-- > 0) {
                                pixelBuffer[out++] = palette[data[pos++] & 0xff];
                            }
                            continue;
                        }
                        int color = palette[data[pos++] & 0xff];
                        int run = value;
                        while (run-- > 0) {
                            pixelBuffer[out++] = color;
                        }
                    }
                    int n = 0;
                    while (n < pixelCount) {
                        int alphaValue = data[pos++] & 0xff;
                        if (alphaValue == 254) {
                            int run = data[pos++] & 0xff;
                            int runAlpha = data[pos++] & 0xff;
                            while (run-- > 0) {
                                pixelBuffer[n] = runAlpha << 24 | pixelBuffer[n] & 0xffffff;
                                n++;
                            }
                            continue;
                        }
                        pixelBuffer[n] = alphaValue << 24 | pixelBuffer[n] & 0xffffff;
                        n++;
                    }
                }
                decoded = true;
            }
        }
        return decoded;
    }

    public static int[] getScratchBuffer(int[] src) {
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

    static final int[] transformPixels(int[] pixels, int width, int height, int transform, int[] reserved) {
        int srcPos = 0;
        int[] dst;
        if ((transform & 7) == 0) {
            dst = pixels;
        } else {
            dst = getScratchBuffer(pixels);
            switch (transform & 7) {
                case 1: {
                    int src = (height - 1) * width;
                    int target = width * height;
                    while (--height >= 0) {
                        int col = width;
                        while (--col >= 0) {
                            target--;
                            dst[target] = pixels[src];
                            src++;
                        }
                        src -= width << 1;
                    }
                    break;
                }
                case 2: {
                    int target = (height - 1) * width;
                    while (--height >= 0) {
                        System.arraycopy(pixels, srcPos, dst, target, width);
                        target -= width;
                        srcPos += width;
                    }
                    break;
                }
                case 3: {
                    int src = width * height - 1;
                    while (src >= 0) {
                        dst[srcPos] = pixels[src];
                        src--;
                        srcPos++;
                    }
                    break;
                }
                case 4: {
                    int target = width * height;
                    int row = height;
                    while (--row >= 0) {
                        int col = width;
                        int src = row;
                        while (--col >= 0) {
                            target--;
                            dst[target] = pixels[src];
                            src += height;
                        }
                    }
                    break;
                }
                case 5: {
                    int target = width * height;
                    int row = height;
                    while (--row >= 0) {
                        int col = width;
                        int src = height - 1 - row;
                        while (--col >= 0) {
                            target--;
                            dst[target] = pixels[src];
                            src += height;
                        }
                    }
                    break;
                }
                case 6: {
                    int target = width * height;
                    int src = target - 1;
                    int row = height;
                    while (--row >= 0) {
                        int nextSrc = src - 1;
                        int col = width;
                        while (--col >= 0) {
                            target--;
                            dst[target] = pixels[src];
                            src -= height;
                        }
                        src = nextSrc;
                    }
                    break;
                }
                case 7: {
                    int target = width * height;
                    int src = target - height;
                    int row = height;
                    while (--row >= 0) {
                        int nextSrc = src + 1;
                        int col = width;
                        while (--col >= 0) {
                            target--;
                            dst[target] = pixels[src];
                            src -= height;
                        }
                        src = nextSrc;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        return dst;
    }

    private static final int getLineWidth(short[] lines, int line) {
        return lines[line * 3 + 2];
    }

    static void drawLineBlend(int[] dst, int dstWidth, int dstHeight, int blendMode, int x1, int y1, int x2, int y2, int color) {
        int alpha = color >>> 24;
        if (alpha != 0) {
            int limitLeft;
            if (clipX > 0) {
                limitLeft = clipX;
            } else {
                limitLeft = 0;
            }
            int limitRight;
            if (clipX + clipWidth < dstWidth) {
                limitRight = clipX + clipWidth;
            } else {
                limitRight = dstWidth;
            }
            int limitTop;
            if (clipY > 0) {
                limitTop = clipY;
            } else {
                limitTop = 0;
            }
            int limitBottom = dstHeight;
            if (clipY + clipHeight < dstHeight) {
                limitBottom = clipY + clipHeight;
            }
            limitRight--;
            limitBottom--;
            if ((x1 > x2 ? x1 : x2) >= limitLeft && (x1 < x2 ? x1 : x2) <= limitRight && (y1 > y2 ? y1 : y2) >= limitTop
                    && (y1 < y2 ? y1 : y2) <= limitBottom) {
                int dx = x2 - x1;
                int dy = y2 - y1;
                int minorMax;
                int majorEnd;
                int majorMin;
                int steep;
                int minor;
                int minorEnd;
                int majorMax;
                int minorMin;
                int major;
                if ((dy < 0 ? -dy : dy) > (dx < 0 ? -dx : dx)) {
                    minorMax = limitRight;
                    minor = x1;
                    majorEnd = y2;
                    minorEnd = x2;
                    majorMin = limitTop;
                    steep = 1;
                    majorMax = limitBottom;
                    minorMin = limitLeft;
                    major = y1;
                } else {
                    minorMax = limitBottom;
                    steep = 0;
                    minor = y1;
                    majorMax = limitRight;
                    majorMin = limitLeft;
                    majorEnd = x2;
                    minorMin = limitTop;
                    major = x1;
                    minorEnd = y2;
                }
                if (major > majorEnd) {
                    int swap = minor;
                    minor = minorEnd;
                    minorEnd = swap;
                    swap = major;
                    major = majorEnd;
                    majorEnd = swap;
                }
                int majorLength = majorEnd - major;
                int minorLength;
                if (minorEnd - minor < 0) {
                    minorLength = -(minorEnd - minor);
                } else {
                    minorLength = minorEnd - minor;
                }
                int error = majorLength / 2;
                int minorStep;
                if (minor < minorEnd) {
                    minorStep = 1;
                } else {
                    minorStep = -1;
                }
                // advance the line to the clip area
                if (major < majorMin) {
                    for (; major < majorMin; major++) {
                        error -= minorLength;
                        if (error < 0) {
                            minor += minorStep;
                            error += majorLength;
                        }
                    }
                    major = majorMin;
                }
                while (minor < minorMin || minor > minorMax) {
                    if (major >= majorEnd || major >= majorMax) {
                        return;
                    }
                    major++;
                    error -= minorLength;
                    if (error < 0) {
                        minor += minorStep;
                        error += majorLength;
                    }
                }
                int remaining = (majorEnd < majorMax ? majorEnd : majorMax) - (major - 1);
                int majorStride;
                int minorStride;
                int index;
                if (steep != 0) {
                    index = major * dstWidth + minor;
                    majorStride = dstWidth;
                    minorStride = minorStep;
                } else {
                    index = minor * dstWidth + major;
                    majorStride = 1;
                    minorStride = dstWidth;
                    if (minorStep <= 0) {
                        minorStride = -dstWidth;
                    }
                }
                if (alpha == 255) {
                    while (--remaining >= 0) {
                        dst[index] = color;
                        index += majorStride;
                        error -= minorLength;
                        if (error < 0) {
                            minor += minorStep;
                            index += minorStride;
                            error += majorLength;
                            if (minor >= minorMin && minor <= minorMax) {
                                continue;
                            }
                            return;
                        }
                    }
                    return;
                }
                if (blendMode == 0) {
                    while (--remaining >= 0) {
                        int dstRB = dst[index] & 0xff00ff;
                        int dstG = dst[index] & 0xff00;
                        dst[index] = 0xff000000 | dstRB + (((0xff00ff & color) - dstRB) * alpha >> 8) & 0xff00ff
                                | dstG + (((0xff00 & color) - dstG) * alpha >> 8) & 0xff00;
                        index += majorStride;
                        error -= minorLength;
                        if (error < 0) {
                            minor += minorStep;
                            index += minorStride;
                            error += majorLength;
                            if (minor >= minorMin && minor <= minorMax) {
                                continue;
                            }
                            return;
                        }
                    }
                    return;
                }
                while (--remaining >= 0) {
                    int dstAlpha = dst[index] >>> 24;
                    if (dstAlpha == 0) {
                        dst[index] = color;
                    } else if (dstAlpha == 255) {
                        int dstRB = dst[index] & 0xff00ff;
                        int dstG = dst[index] & 0xff00;
                        dst[index] = 0xff000000 | dstRB + (((0xff00ff & color) - dstRB) * alpha >> 8) & 0xff00ff
                                | dstG + (((0xff00 & color) - dstG) * alpha >> 8) & 0xff00;
                    } else {
                        int outAlpha = 65025 - (255 - dstAlpha) * (255 - alpha) >> 8;
                        if (outAlpha == 0) {
                            dst[index] = 0;
                        } else {
                            int dstWeight = dstAlpha * (255 - alpha);
                            int red = (((dst[index] >> 16 & 0xff) * dstWeight >> 8) + (color >> 16 & 0xff) * alpha) / outAlpha;
                            int green = (((dst[index] >> 8 & 0xff) * dstWeight >> 8) + (color >> 8 & 0xff) * alpha) / outAlpha;
                            int blue = ((dstWeight * (dst[index] & 0xff) >> 8) + (color & 0xff) * alpha) / outAlpha;
                            if (red > 255) {
                                red = 255;
                            }
                            if (green > 255) {
                                green = 255;
                            }
                            if (blue > 255) {
                                blue = 255;
                            }
                            dst[index] = blue | (outAlpha << 24 | red << 16 | green << 8);
                        }
                    }
                    index += majorStride;
                    error -= minorLength;
                    if (error < 0) {
                        minor += minorStep;
                        index += minorStride;
                        error += majorLength;
                        if (minor >= minorMin && minor <= minorMax) {
                            continue;
                        }
                        return;
                    }
                }
                return;
            }
        }
    }

    private int getGlyphOffsetX(int frame, int sprite) {
        int index = glyphStart[frame] + sprite;
        return deltaX[index];
    }

    private int getGlyphOffsetY(int frame, int sprite) {
        int index = glyphStart[frame] + sprite;
        return deltaY[index];
    }

    private void ensureBufferSize(int size) {
        if (frameTypes == null) {
            frameTypes = new byte[size];
            for (int n = 0; n < size; n++) {
                frameTypes[n] = 0;
            }
        }
        if (frameTags == null) {
            frameTags = new int[size];
        }
    }

    private int getSpriteCount(int frame) {
        return frameSpriteCounts[frame] & 0xff;
    }

    private void updateRowHeight() {
        if (customRenderer) {
            rowHeight = lineHeight >> 2;
        } else {
            rowHeight = getGlyphOffsetY(0, 2) - getGlyphOffsetY(0, 1);
        }
    }

    private int getRenderType(int module) {
        return frameTypes != null ? (int) frameTypes[module] : 0;
    }

    private void updateSpaceWidth() {
        if (customRenderer) {
            spaceWidth = 6;
            glyphRenderer.spaceWidth = spaceWidth;
        } else {
            spaceWidth = getGlyphOffsetX(mapChar(32), 0);
        }
    }

    private int getFrameWidth(int module) {
        return frameWidths[module] & 0xffff;
    }

    private void updateCharSpacing() {
        if (customRenderer) {
            spacing = 1;
        } else {
            spacing = 0;
        }
    }

    private int getFrameHeight(int module) {
        return frameHeights[module] & 0xffff;
    }

    private boolean hasPixelData(int module) {
        return pixelOffsets == null ? false : pixelData != null;
    }

    private void ensureFrameSlots(int palette) {
        if ((renderFlags & 1) != 0) {
            if (intFrames == null) {
                intFrames = new int[this.paletteCount][][];
            }
            if (intFrames[palette] == null) {
                intFrames[palette] = new int[frameCount][];
            }
        } else {
            if (imageFrames == null) {
                imageFrames = new Image[this.paletteCount][];
            }
            if (imageFrames[palette] == null) {
                imageFrames[palette] = new Image[frameCount];
            }
        }
    }

    private int findExtraIndex(int module) {
        if (this.extraIndices != null) {
            for (int n = 0; n < this.extraIndices.length; n += 2) {
                if (this.extraIndices[n] == module) {
                    return extraIndices[n + 1];
                }
            }
        }
        return -1;
    }

    private int[] decodeFrameImage(int module) {
        return hasPixelData(module) && decodeFrameData(pixelData, pixelOffsets[module], getFrameWidth(module), getFrameHeight(module)) ? pixelBuffer : null;
    }

    private int mapChar(int character) {
        if (!customRenderer) {
            if (charMap == null) {
                character = 0;
            } else {
                int bucket = character % charMapBuckets;
                if (charMap[bucket][0] == character) {
                    character = charMap[bucket][1];
                } else {
                    int n = 2;
                    int length = charMap[bucket].length;
                    for (; n < length && charMap[bucket][n] != character; n += 2) {}
                    if (n >= length) {
                        character = 1;
                    } else {
                        character = charMap[bucket][n + 1];
                    }
                }
            }
        }
        return character;
    }

    final int charAdvance(int glyph) {
        return customRenderer ? glyphRenderer.getCharWidth((char) glyph) : getGlyphOffsetX(glyph, 0);
    }

    final int getCharAdvance(char character) {
        return character == ' ' ? spaceWidth : customRenderer ? glyphRenderer.getCharWidth(character) : getGlyphOffsetX(mapChar(character), 0);
    }

    public final int getAnimFrameCount(int anim) {
        return animFrameCounts[anim] & 0xff;
    }

    public final int getAnimFrameTime(int anim, int frame) {
        return animFrameTimes[animStart[anim] + frame] & 0xff;
    }

    final void reset() {
        frameOriginY = null;
        frameOriginX = null;
        frameWidths = null;
        frameHeights = null;
        glyphFrames = null;
        frameSpriteCounts = null;
        animFrameIds = null;
        animFrameCounts = null;
        glyphStart = null;
        frameRects = null;
        frameRectsWide = null;
        rectReservedBytes = null;
        rectReservedShorts = null;
        frameExtraBytes = null;
        frameExtraShorts = null;
        frameExtraStart = null;
        reservedBytes = null;
        animStart = null;
        animReserved = null;
        if (moduleMappings != null) {
            for (int n = 0; n < moduleMappings.length; n++) {
                moduleMappings[n] = null;
            }
            moduleMappings = null;
        }
        if (paletteTable != null) {
            for (int n = 0; n < paletteTable.length; n++) {
                paletteTable[n] = null;
            }
            paletteTable = null;
        }
        releaseImages();
        imageCache = null;
        cacheA = null;
        cacheB = null;
        cacheC = null;
        cacheD = null;
        cacheE = null;
    }

    public final void renderFrameRange(int palette, int first, int last, int sourcePalette) {
        ensureFrameSlots(palette);
        if (frameCount != 0) {
            if (last == -1) {
                last = frameCount - 1;
            }
            if ((headerFlags & 0x1000008) != 0) {
                if (sourcePalette >= 0) {
                    for (; first <= last; first++) {
                        if ((renderFlags & 1) != 0) {
                            intFrames[palette][first] = intFrames[sourcePalette][first];
                        } else {
                            imageFrames[palette][first] = imageFrames[sourcePalette][first];
                        }
                    }
                } else {
                    int previousPalette = this.currentFrame;
                    this.currentFrame = palette;
                    if (gcEnabled) {
                        System.gc();
                    }
                    for (; first <= last; first++) {
                        if (getRenderType(first) == 0) {
                            int width = getFrameWidth(first);
                            int height = getFrameHeight(first);
                            if (width > 0 && height > 0) {
                                int[] pixels = decodeFrameImage(first);
                                if (pixels != null) {
                                    storeFrameImage(pixels, width, height, palette, first);
                                }
                            }
                        }
                    }
                    if (gcEnabled) {
                        System.gc();
                    }
                    this.currentFrame = previousPalette;
                }
            }
            if ((headerFlags & 0x20000000) != 0) {
                try {
                    if ((renderFlags & 1) != 0) {
                        if (intFrames[palette] == null) {
                            intFrames[palette] = new int[1][];
                        }
                    } else if (imageFrames[palette] == null) {
                        if ((headerFlags & 0x40000000) != 0) {
                            imageFrames[palette] = new Image[paletteBlockCount];
                        } else {
                            imageFrames[palette] = new Image[1];
                        }
                    }
                    byte[] png = this.pixelData;
                    // the palette chunk data of the embedded PNG starts at byte 41
                    if ((headerFlags & 0x40000000) != 0) {
                        for (int block = 0; block < paletteBlockCount; block++) {
                            int plteLength = paletteBlockSizes[block] * 3 + 4;
                            int trnsLength = paletteBlockSizes[block] + 4;
                            System.arraycopy(paletteBlocks[block], (plteLength + trnsLength) * palette, pngBlocks[block], 41, plteLength);
                            System.arraycopy(paletteBlocks[block], (plteLength + trnsLength) * palette + plteLength, pngBlocks[block], plteLength + 41 + 8, trnsLength);
                        }
                    } else {
                        int plteLength = paletteSize * 3 + 4;
                        int trnsLength = paletteSize + 4;
                        System.arraycopy(paletteData, (plteLength + trnsLength) * palette, png, 41, plteLength);
                        System.arraycopy(paletteData, (plteLength + trnsLength) * palette + plteLength, png, plteLength + 41 + 8, trnsLength);
                    }
                    if ((renderFlags & 1) != 0) {
                        Image image = GameEngine.createImage(png, 0, png.length);
                        intFrames[palette][0] = new int[image.getWidth() * image.getHeight()];
                        image.getRGB(intFrames[palette][0], 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
                    } else if ((headerFlags & 0x40000000) != 0) {
                        for (int block = 0; block < paletteBlockCount; block++) {
                            imageFrames[palette][block] = GameEngine.createImage(pngBlocks[block], 0, pngBlocks[block].length);
                        }
                    } else {
                        imageFrames[palette][0] = GameEngine.createImage(png, 0, png.length);
                    }
                } catch (Exception e) {}
            }
            if (gcEnabled) {
                System.gc();
            }
        }
    }

    final void setRenderer(BitmapFont bitmapFont) {
        customRenderer = true;
        glyphRenderer = bitmapFont;
        updateSpaceWidth();
        if (customRenderer) {
            lineHeight = glyphRenderer.getHeight();
        } else {
            lineHeight = -getGlyphOffsetY(0, 0) + getGlyphOffsetY(0, 1);
        }
        updateRowHeight();
        updateCharSpacing();
        lineIndex = 0;
        clipBottom = GameEngine.screenHeight;
    }

    final void measureText(String text, char[] chars) {
        if (text != null || chars != null) {
            textWidth = 0;
            textHeight = lineHeight;
            int fromString;
            if (text != null) {
                fromString = 1;
            } else {
                fromString = 0;
            }
            int pos = lineStart >= 0 ? lineStart : 0;
            int end = fromString != 0 ? lineEnd >= 0 ? lineEnd : text.length() : lineEnd >= 0 ? lineEnd : chars.length;
            boolean superscript = this.superscriptMode;
            int width = 0;
            for (; pos < end; pos++) {
                char character;
                if (fromString != 0) {
                    character = text.charAt(pos);
                } else {
                    character = chars[pos];
                }
                if (character == '\\') {
                    pos++;
                    if ((fromString != 0 ? text.charAt(pos) : chars[pos]) == '^') {
                        if (!superscript) {
                            superscript = true;
                        } else {
                            superscript = false;
                        }
                    }
                } else {
                    int glyph;
                    if (character > ' ' && !(customRenderer && character == specialChar)) {
                        glyph = mapChar(character);
                    } else {
                        if (character == ' ' || customRenderer && character == specialChar) {
                            if (character == ' ') {
                                width += spaceWidth;
                            }
                            continue;
                        }
                        if (character == ' ') {
                            width += spaceWidth;
                            continue;
                        }
                        if (character == '\n') {
                            if (width > textWidth) {
                                textWidth = width;
                            }
                            textHeight += rowHeight + lineHeight;
                            width = 0;
                            continue;
                        }
                        if (character == '\u0001') {
                            pos++;
                            continue;
                        }
                        if (character != '\u0002') {
                            continue;
                        }
                        pos++;
                        if (fromString != 0) {
                            glyph = text.charAt(pos);
                        } else {
                            glyph = chars[pos];
                        }
                    }
                    if (customRenderer) {
                        width = charAdvance(fromString != 0 ? (int) text.charAt(pos) : (int) chars[pos]) + spacing + width;
                    } else {
                        width = charAdvance(glyph) + spacing + width;
                    }
                    if (superscript) {
                        width++;
                    }
                }
            }
            if (width > textWidth) {
                textWidth = width;
            }
            if (textWidth > 0) {
                textWidth -= spacing;
            }
        }
    }

    public final void drawFrameAt(Graphics graphics, int frame, int x, int y, int transform, int drawFlags, int drawParam) {
        drawFrameSprites(graphics, frame, x, y, transform, drawFlags, drawParam);
    }

    public final void drawAnimFrame(Graphics graphics, int anim, int frame, int x, int y, int transform, int drawFlags, int drawParam) {
        int index = animStart[anim] + frame;
        int frameId = animFrameIds[index] & 0xff;
        int offsetX = animOffsetX[index];
        int offsetY = animOffsetY[index];
        int flags = animFlags[index] & 0xf;
        if ((transform & 1) != 0) {
            flags = flags & ~7 | flipXTable[flags & 7];
            offsetX = -offsetX;
        }
        if ((transform & 2) != 0) {
            flags = flags & ~7 | flipYTable[flags & 7];
            offsetY = -offsetY;
        }
        int rotatedY;
        if ((transform & 4) != 0) {
            flags = flags & ~7 | rotateTable[flags & 7];
            rotatedY = offsetX;
            offsetX = -offsetY;
        } else {
            rotatedY = offsetY;
        }
        drawFrameAt(graphics, frameId, x + offsetX, y + rotatedY, flags, 0, 0);
    }

    public final void drawString(Graphics graphics, String string, int x, int y, int anchor) {
        drawTextLayout(graphics, string, x, y, anchor, true);
    }

    public final void drawWrappedText(Graphics graphics, String string, short[] lineOffsets, int x, int y, int start, int count, int align,
            int charLimit) {
        short numLines = lineOffsets[0];
        int height = lineHeight;
        if (count == -1) {
            count = numLines;
        }
        if (start + count > numLines) {
            count = numLines - start;
        }
        int lineStep = rowHeight + height;
        int alignedY = (align & 0x20) != 0 ? y - (count - 1) * lineStep : (align & 2) != 0 ? y - ((count - 1) * lineStep >> 1) : y;
        savedPalette = currentFrame;
        boolean superscript = this.superscriptMode;
        boolean underline = this.underlineMode;
        if (charLimit >= 0) {
            int firstOffset;
            if (start > 0) {
                firstOffset = getLineEnd(lineOffsets, start - 1);
            } else {
                firstOffset = 0;
            }
            maxChars = firstOffset + charLimit;
        }
        int clipTop = GameEngine.getY(graphics);
        int clipEnd = GameEngine.getHeight(graphics) + clipTop;
        int visibleTop = clipTop - lineStep;
        int visibleBottom = clipEnd + lineStep;
        for (int line = 0; start < numLines && line <= count - 1; line++, start++) {
            lineStart = start > 0 ? getLineEnd(lineOffsets, start - 1) : 0;
            lineEnd = getLineEnd(lineOffsets, start);
            if (lineStart < string.length() && string.charAt(lineStart) == '\n') {
                lineStart++;
            }
            int lineY = line * lineStep + alignedY;
            if (lineY >= visibleTop) {
                if (lineY > visibleBottom) {
                    break;
                }
                if (customRenderer) {
                    if (lineY < 0) {
                        continue;
                    }
                    if (lineY > clipBottom) {
                        break;
                    }
                }
                int lineX;
                if ((align & 0x2b) != 0) {
                    if ((align & 8) != 0) {
                        lineX = x - getLineWidth(lineOffsets, start);
                    } else if ((align & 1) != 0) {
                        lineX = x - (getLineWidth(lineOffsets, start) >> 1);
                    } else {
                        lineX = x;
                    }
                    if ((align & 0x20) != 0) {
                        lineY -= lineHeight;
                    } else if ((align & 2) != 0) {
                        lineY -= lineHeight >> 1;
                    }
                } else {
                    lineX = x;
                }
                short style = lineOffsets[start * 3 + 3];
                this.superscriptMode = (style & 0x1000) != 0;
                this.underlineMode = (style & 0x2000) != 0;
                setFrame(style & 0xfff);
                drawTextLayout(graphics, string, lineX, lineY, 0, false);
            }
        }
        lineStart = -1;
        lineEnd = -1;
        maxChars = -1;
        currentFrame = savedPalette;
        this.superscriptMode = superscript;
        this.underlineMode = underline;
    }

    final void clearCaches(boolean clearAll) {
        if ((headerFlags & 0x20000000) != 0) {
            paletteData = null;
        }
        paletteData = null;
        paletteShorts = null;
        paletteTable = null;
        pixelData = null;
        pixelOffsets = null;
        if (gcEnabled) {
            System.gc();
        }
    }

    public final void convertPixelFormat(boolean grayscale, byte[] palette) {
        // re-encodes raw 8-bit index data as run-length data
        if (this.pixelData != null && encodingType == 22018) {
            byte[] encoded = new byte[this.pixelData.length];
            int total = 0;
            for (int frame = 0; frame < frameCount; frame++) {
                byte[] source = this.pixelData;
                int readPos = pixelOffsets[frame];
                int length = frame + 1 == pixelOffsets.length ? this.pixelData.length - pixelOffsets[frame] : pixelOffsets[frame + 1] - pixelOffsets[frame];
                int[] literals = getScratchBuffer((int[]) null);
                readPos--;
                int writePos = total;
                int runMode = 0;
                int count = 0;
                byte previous = -1;
                while (--length >= 0) {
                    readPos++;
                    byte current = source[readPos];
                    if (runMode == 0) {
                        if (previous == current) {
                            int literalCount = count - 1;
                            if (literalCount > 0) {
                                encoded[writePos] = (byte) (literalCount | 0x80);
                                int k = -1;
                                do {
                                    writePos++;
                                    k++;
                                    encoded[writePos] = (byte) literals[k];
                                } while (--literalCount > 0);
                                writePos++;
                            }
                            runMode = 1;
                            count = 2;
                        } else {
                            int stored;
                            if (count == 127) {
                                encoded[writePos] = (byte) (count | 0x80);
                                int k = -1;
                                do {
                                    writePos++;
                                    k++;
                                    encoded[writePos] = (byte) literals[k];
                                } while (--count > 0);
                                writePos++;
                                stored = 0;
                            } else {
                                stored = count;
                            }
                            count = stored + 1;
                            literals[stored] = current;
                        }
                    } else if (previous == current && count != 127) {
                        count++;
                    } else {
                        encoded[writePos++] = (byte) count;
                        encoded[writePos++] = previous;
                        literals[0] = current;
                        runMode = 0;
                        count = 1;
                    }
                    previous = current;
                }
                if (runMode == 0) {
                    if (count > 0) {
                        encoded[writePos] = (byte) (count | 0x80);
                        int k = -1;
                        do {
                            writePos++;
                            k++;
                            encoded[writePos] = (byte) literals[k];
                        } while (--count > 0);
                        writePos++;
                    }
                } else {
                    encoded[writePos++] = (byte) count;
                    encoded[writePos++] = previous;
                }
                int written = writePos - total;
                pixelOffsets[frame] = total;
                total += written;
            }
            byte[] trimmed = new byte[total];
            System.arraycopy(encoded, 0, trimmed, 0, total);
            this.pixelData = null;
            this.pixelData = trimmed;
            encodingType = 22258;
        }
    }

    public final void loadFromBytes(byte[] data, int offset) {
        if (data != null) {
            try {
                if (gcEnabled) {
                    System.gc();
                }
                // skip the two-byte header
                int pos = 0 + 1 + 1;
                int flags = data[pos++] & 0xff;
                flags += (data[pos++] & 0xff) << 8;
                flags += (data[pos++] & 0xff) << 16;
                headerFlags = flags + ((data[pos++] & 0xff) << 24);
                int countLow = data[pos++] & 0xff;
                frameCount = (short) (((data[pos++] & 0xff) << 8) + countLow);
                if (frameCount > 0) {
                    if ((headerFlags & 0x20) != 0) {
                        this.frameOriginX = new short[frameCount];
                        this.frameOriginY = new short[frameCount];
                    }
                    this.frameWidths = new short[frameCount];
                    this.frameHeights = new short[frameCount];
                    if ((headerFlags & 4) != 0) {
                        this.frameBlocks = new byte[frameCount];
                    }
                    int readOrigin = 0;
                    int extraSize = 0;
                    int readSize = 0;
                    int extraCount = 0;
                    int readColor = 0;
                    short[][] extras = null;
                    for (int frame = 0; frame < frameCount; frame++) {
                        int readGradient;
                        int readArc;
                        int readTriangle;
                        if ((data[pos] & 0xff) == 0) {
                            pos++;
                            readSize = 1;
                            if ((headerFlags & 4) != 0) {
                                this.frameBlocks[frame] = data[pos];
                                readGradient = 0;
                                pos++;
                                readOrigin = 1;
                                readArc = 0;
                                readTriangle = 0;
                                readColor = 0;
                            } else {
                                readGradient = 0;
                                readOrigin = 1;
                                readArc = 0;
                                readTriangle = 0;
                                readColor = 0;
                            }
                        } else if ((data[pos] & 0xff) == 255) {
                            ensureBufferSize(frameCount);
                            frameTypes[frame] = 1;
                            readSize = 1;
                            pos++;
                            readGradient = 0;
                            readOrigin = 0;
                            readArc = 0;
                            readTriangle = 0;
                            readColor = 1;
                        } else if ((data[pos] & 0xff) == 254) {
                            ensureBufferSize(frameCount);
                            frameTypes[frame] = 2;
                            readSize = 1;
                            pos++;
                            readGradient = 0;
                            readOrigin = 0;
                            readArc = 0;
                            readTriangle = 0;
                            readColor = 1;
                        } else if ((data[pos] & 0xff) == 253) {
                            ensureBufferSize(frameCount);
                            frameTypes[frame] = 5;
                            readSize = 1;
                            pos++;
                            readGradient = 0;
                            readOrigin = 0;
                            readArc = 0;
                            readTriangle = 0;
                            readColor = 0;
                        } else if ((data[pos] & 0xff) == 252) {
                            ensureBufferSize(frameCount);
                            frameTypes[frame] = 3;
                            readSize = 1;
                            pos++;
                            readGradient = 0;
                            readOrigin = 0;
                            readArc = 1;
                            readTriangle = 0;
                            readColor = 1;
                        } else if ((data[pos] & 0xff) == 251) {
                            ensureBufferSize(frameCount);
                            frameTypes[frame] = 4;
                            readSize = 1;
                            pos++;
                            readGradient = 0;
                            readOrigin = 0;
                            readArc = 1;
                            readTriangle = 0;
                            readColor = 1;
                        } else if ((data[pos] & 0xff) == 250) {
                            ensureBufferSize(frameCount);
                            frameTypes[frame] = 6;
                            readSize = 0;
                            pos++;
                            readGradient = 0;
                            readOrigin = 0;
                            readArc = 0;
                            readTriangle = 1;
                            readColor = 1;
                        } else if ((data[pos] & 0xff) == 249) {
                            ensureBufferSize(frameCount);
                            frameTypes[frame] = 7;
                            readSize = 0;
                            pos++;
                            readGradient = 0;
                            readOrigin = 0;
                            readArc = 0;
                            readTriangle = 1;
                            readColor = 1;
                        } else if ((data[pos] & 0xff) == 248) {
                            ensureBufferSize(frameCount);
                            frameTypes[frame] = 8;
                            readSize = 1;
                            pos++;
                            readGradient = 0;
                            readOrigin = 0;
                            readArc = 0;
                            readTriangle = 0;
                            readColor = 1;
                        } else if ((data[pos] & 0xff) == 247) {
                            ensureBufferSize(frameCount);
                            frameTypes[frame] = 9;
                            readArc = 0;
                            readOrigin = 0;
                            readSize = 1;
                            readColor = 1;
                            readTriangle = 0;
                            pos++;
                            readGradient = 1;
                        } else {
                            readGradient = 0;
                            readArc = 0;
                            readTriangle = 0;
                        }
                        if (readColor != 0) {
                            int[] tags = this.frameTags;
                            tags[frame] = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 24);
                        }
                        if (readGradient != 0) {
                            if (extras == null) {
                                extras = new short[frameCount][];
                            }
                            short[] gradient = new short[3];
                            int color = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 24);
                            gradient[0] = (short) color;
                            gradient[1] = (short) (color >> 16);
                            gradient[2] = (short) data[pos++];
                            extras[frame] = gradient;
                            extraSize += 3;
                            extraCount++;
                        }
                        if (readOrigin != 0 && (headerFlags & 0x20) != 0) {
                            this.frameOriginX[frame] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                            int originLow = data[pos++] & 0xff;
                            this.frameOriginY[frame] = (short) (((data[pos++] & 0xff) << 8) + originLow);
                        }
                        if (readSize != 0) {
                            if ((headerFlags & 0x10) == 0) {
                                this.frameWidths[frame] = (short) (data[pos++] & 0xff);
                                this.frameHeights[frame] = (short) (data[pos++] & 0xff);
                            } else {
                                this.frameWidths[frame] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                                int heightLow = data[pos++] & 0xff;
                                this.frameHeights[frame] = (short) (((data[pos++] & 0xff) << 8) + heightLow);
                            }
                        }
                        if (readArc != 0) {
                            if (extras == null) {
                                extras = new short[frameCount][];
                            }
                            short[] arc = new short[2];
                            arc[0] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                            int arcLow = data[pos++] & 0xff;
                            arc[1] = (short) (((data[pos++] & 0xff) << 8) + arcLow);
                            extras[frame] = arc;
                            extraSize += 2;
                            extraCount++;
                        }
                        if (readTriangle != 0) {
                            if (extras == null) {
                                extras = new short[frameCount][];
                            }
                            short[] triangle = new short[4];
                            triangle[0] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                            int low1 = data[pos++] & 0xff;
                            triangle[1] = (short) (((data[pos++] & 0xff) << 8) + low1);
                            int low2 = data[pos++] & 0xff;
                            triangle[2] = (short) (((data[pos++] & 0xff) << 8) + low2);
                            int low3 = data[pos++] & 0xff;
                            triangle[3] = (short) (((data[pos++] & 0xff) << 8) + low3);
                            extras[frame] = triangle;
                            extraSize += 4;
                            extraCount++;
                        }
                    }
                    if (extraCount > 0) {
                        extraData = new short[extraSize];
                        extraIndices = new short[extraCount << 1];
                        int entry = 0;
                        int dataPos = 0;
                        for (int frame = 0; frame < frameCount; frame++) {
                            int valueCount;
                            if (frameTypes[frame] != 3 && frameTypes[frame] != 4) {
                                if (frameTypes[frame] != 6 && frameTypes[frame] != 7) {
                                    if (frameTypes[frame] == 9) {
                                        valueCount = 3;
                                    } else {
                                        valueCount = -1;
                                    }
                                } else {
                                    valueCount = 4;
                                }
                            } else {
                                valueCount = 2;
                            }
                            if (valueCount > 0) {
                                extraIndices[entry << 1] = (short) frame;
                                extraIndices[(entry << 1) + 1] = (short) dataPos;
                                for (int n = 0; n < valueCount; n++) {
                                    extraData[dataPos] = extras[frame][n];
                                    dataPos++;
                                    dataPos = (short) dataPos;
                                }
                                extras[frame] = null;
                                entry++;
                            }
                        }
                    }
                }
                short spriteCount = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                if (spriteCount > 0) {
                    this.glyphFrames = new byte[spriteCount];
                    this.deltaX = new short[spriteCount];
                    this.deltaY = new short[spriteCount];
                    glyphFlipBits = new byte[spriteCount];
                    int n = 0;
                    while (n < spriteCount) {
                        this.glyphFrames[n] = data[pos++];
                        if ((headerFlags & 0x400) == 0) {
                            this.deltaX[n] = (short) data[pos++];
                            this.deltaY[n] = (short) data[pos++];
                        } else {
                            int lowX = data[pos++] & 0xff;
                            this.deltaX[n] = (short) (((data[pos++] & 0xff) << 8) + lowX);
                            int lowY = data[pos++] & 0xff;
                            this.deltaY[n] = (short) (((data[pos++] & 0xff) << 8) + lowY);
                        }
                        glyphFlipBits[n] = data[pos++];
                        n++;
                    }
                }
                if ((headerFlags & 0x8000) != 0) {
                    short extraBlockCount = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                    if ((headerFlags & 0x400) == 0) {
                        frameExtraBytes = new byte[extraBlockCount << 2];
                        System.arraycopy(data, pos, frameExtraBytes, 0, extraBlockCount << 2);
                        pos = (extraBlockCount << 2) + pos;
                    } else {
                        frameExtraShorts = new short[extraBlockCount << 2];
                        pos = readShorts(data, pos, frameExtraShorts, 0, extraBlockCount << 2, false);
                    }
                }
                short frameTotal = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                if (frameTotal > 0) {
                    this.frameSpriteCounts = new byte[frameTotal];
                    this.glyphStart = new short[frameTotal];
                    if ((headerFlags & 0x8000) != 0) {
                        frameExtraStart = new short[frameTotal + 1];
                    }
                    short extraTotal = 0;
                    for (int n = 0; n < frameTotal; n++) {
                        this.frameSpriteCounts[n] = data[pos++];
                        int startLow = data[pos++] & 0xff;
                        this.glyphStart[n] = (short) (((data[pos++] & 0xff) << 8) + startLow);
                        if ((headerFlags & 0x8000) != 0 && (headerFlags & 0x8000) != 0) {
                            frameExtraStart[n] = extraTotal;
                            extraTotal += data[pos++];
                        }
                    }
                    if ((headerFlags & 0x8000) != 0) {
                        frameExtraStart[frameExtraStart.length - 1] = extraTotal;
                    }
                    if ((headerFlags & 0x1000) == 0) {
                        int rectSize = frameTotal << 2;
                        if ((headerFlags & 0x400) == 0) {
                            this.frameRects = new byte[rectSize];
                            int n = 0;
                            while (n < rectSize) {
                                this.frameRects[n] = data[pos];
                                n++;
                                pos++;
                            }
                        } else {
                            this.frameRectsWide = new short[rectSize];
                            int n = 0;
                            while (n < rectSize) {
                                this.frameRectsWide[n] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                                n++;
                            }
                        }
                    }
                }
                short animFrameTotal = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                if (animFrameTotal > 0) {
                    this.animFrameIds = new byte[animFrameTotal];
                    this.animFrameTimes = new byte[animFrameTotal];
                    this.animOffsetX = new byte[animFrameTotal];
                    this.animOffsetY = new byte[animFrameTotal];
                    animFlags = new byte[animFrameTotal];
                    int n = 0;
                    while (n < animFrameTotal) {
                        this.animFrameIds[n] = data[pos++];
                        this.animFrameTimes[n] = data[pos++];
                        this.animOffsetX[n] = data[pos++];
                        this.animOffsetY[n] = data[pos++];
                        animFlags[n] = data[pos++];
                        n++;
                    }
                }
                short animTotal = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                if (animTotal > 0) {
                    this.animFrameCounts = new byte[animTotal];
                    this.animStart = new short[animTotal];
                    int n = 0;
                    while (n < animTotal) {
                        this.animFrameCounts[n] = data[pos++];
                        int startLow = data[pos++] & 0xff;
                        this.animStart[n] = (short) (((data[pos++] & 0xff) << 8) + startLow);
                        n++;
                    }
                }
                if (frameCount <= 0) {
                    if (gcEnabled) {
                        System.gc();
                    }
                } else {
                    if ((headerFlags & 0x1000000) != 0 && (headerFlags & 0x1000000) != 0 && pos < data.length) {
                        short paletteFormat = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                        this.paletteCount = data[pos++] & 0xff;
                        paletteSize = data[pos++] & 0xff;
                        if (paletteSize == 0) {
                            paletteSize = 256;
                        }
                        if (paletteTable == null) {
                            paletteTable = new int[16][];
                        }
                        for (int p = 0; p < this.paletteCount; p++) {
                            paletteTable[p] = new int[paletteSize];
                            if (paletteFormat == -30584) {
                                // 32-bit ARGB entries
                                for (int c = 0; c < paletteSize; c++) {
                                    int color = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 24);
                                    if ((~0xffffff & color) != -16777216) {
                                        hasAlpha = true;
                                        if ((~0xffffff & color) != 0) {
                                            hasTransparency = true;
                                        }
                                    }
                                    paletteTable[p][c] = color;
                                }
                            } else if (paletteFormat == 17476) {
                                // 16-bit ARGB 4444 entries
                                for (int c = 0; c < paletteSize; c++) {
                                    short color = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                                    if ((0xf000 & color) != 61440) {
                                        hasAlpha = true;
                                        if ((0xf000 & color) != 0) {
                                            hasTransparency = true;
                                        }
                                    }
                                    paletteTable[p][c] = color & 0xf | ((0xf000 & color) << 16 | (0xf000 & color) << 12
                                            | (color & 0xf00) << 12 | (color & 0xf00) << 8 | (color & 0xf0) << 8
                                            | (color & 0xf0) << 4 | (color & 0xf) << 4);
                                }
                            } else if (paletteFormat == 21781) {
                                // 16-bit ARGB 1555 entries
                                for (int c = 0; c < paletteSize; c++) {
                                    short color = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                                    int alphaMask = -16777216;
                                    if ((0x8000 & color) != 32768) {
                                        alphaMask = 0;
                                        hasAlpha = true;
                                    }
                                    int rgb = (color & 0x1f) << 3 | (alphaMask | (color & 0x7c00) << 9 | (color & 0x3e0) << 6);
                                    if (rgb == 16253176) {
                                        rgb = 16711935;
                                    }
                                    paletteTable[p][c] = rgb;
                                }
                            } else if (paletteFormat == 25861) {
                                // 16-bit RGB 565 entries, magenta marks transparency
                                for (int c = 0; c < paletteSize; c++) {
                                    short color = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                                    int alphaMask = -16777216;
                                    if ((0xffff & color) == 63519) {
                                        alphaMask = 0;
                                        hasAlpha = true;
                                    }
                                    int rgb = (color & 0x1f) << 3 | (alphaMask | (0xf800 & color) << 8 | (color & 0x7e0) << 5);
                                    if (rgb == 16253176) {
                                        rgb = 16711935;
                                    }
                                    paletteTable[p][c] = rgb;
                                }
                            } else if (paletteFormat == -30712) {
                                // 24-bit RGB entries, magenta marks transparency
                                hasTransparency = false;
                                for (int c = 0; c < paletteSize; c++) {
                                    int color = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16);
                                    if (color == 16711935) {
                                        hasAlpha = true;
                                    } else {
                                        color |= 0xff000000;
                                    }
                                    paletteTable[p][c] = color;
                                }
                            }
                        }
                        int encodingLow = data[pos++] & 0xff;
                        encodingType = (short) (((data[pos++] & 0xff) << 8) + encodingLow);
                        if (encodingType == -23978 || encodingType == -23198) {
                            hasAlpha = true;
                            hasTransparency = true;
                        }
                        if (encodingType == 25840 || encodingType == -22976) {
                            int bits = paletteSize - 1;
                            pixelMask = 1;
                            pixelShift = 0;
                            while (bits != 0) {
                                bits >>= 1;
                                pixelMask <<= 1;
                                pixelShift++;
                            }
                            pixelMask--;
                        }
                        if (frameCount > 0) {
                            pixelOffsets = new int[frameCount];
                            int cursor = pos;
                            int total = 0;
                            for (int frame = 0; frame < frameCount; frame++) {
                                int size;
                                if ((headerFlags & 0x80) != 0) {
                                    size = (data[cursor++] & 0xff) + ((data[cursor++] & 0xff) << 8) + ((data[cursor++] & 0xff) << 16) + ((data[cursor++] & 0xff) << 24);
                                } else {
                                    size = (data[cursor++] & 0xff) + ((data[cursor++] & 0xff) << 8);
                                }
                                pixelOffsets[frame] = total;
                                total += size;
                                cursor = size + cursor;
                            }
                            pixelData = new byte[total];
                            for (int frame = 0; frame < frameCount; frame++) {
                                int size;
                                if ((headerFlags & 0x80) != 0) {
                                    size = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 24);
                                } else {
                                    size = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
                                }
                                System.arraycopy(data, pos, pixelData, pixelOffsets[frame], size);
                                pos = size + pos;
                            }
                        }
                    }
                    if ((headerFlags & 0x20000000) != 0 && (headerFlags & 0x20000000) != 0) {
                        if ((headerFlags & 0x40000000) != 0) {
                            paletteBlockCount = data[pos];
                            pngBlocks = new byte[paletteBlockCount][];
                            paletteBlocks = new byte[paletteBlockCount][];
                            this.paletteBlockSizes = new int[paletteBlockCount];
                            pos++;
                        } else {
                            paletteBlockCount = 1;
                        }
                        for (int block = 0; block < paletteBlockCount; block++) {
                            if ((headerFlags & 0x40000000) != 0) {
                                pos++;
                                pos = pos + 1 + 1 + 1;
                            }
                            int length;
                            if ((headerFlags & 0x80) != 0) {
                                length = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 24);
                            } else {
                                length = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
                            }
                            if ((headerFlags & 0x40000000) != 0) {
                                pngBlocks[block] = new byte[length];
                                System.arraycopy(data, pos, pngBlocks[block], 0, length);
                            } else {
                                pixelData = new byte[length];
                                System.arraycopy(data, pos, pixelData, 0, length);
                            }
                            pos = length + pos;
                            this.paletteCount = data[pos++] & 0xff;
                            if ((headerFlags & 0x40000000) != 0) {
                                this.paletteBlockSizes[block] = data[pos++] & 0xff;
                                if (this.paletteBlockSizes[block] == 0) {
                                    this.paletteBlockSizes[block] = 256;
                                }
                                int plteLength = this.paletteBlockSizes[block] * 3 + 4;
                                int trnsLength = this.paletteBlockSizes[block] + 4;
                                int entryLength = plteLength + trnsLength;
                                paletteBlocks[block] = new byte[this.paletteCount * entryLength];
                                System.arraycopy(pngBlocks[block], 41, paletteBlocks[block], 0, plteLength);
                                System.arraycopy(pngBlocks[block], plteLength + 41 + 8, paletteBlocks[block], plteLength, trnsLength);
                                System.arraycopy(data, pos, paletteBlocks[block], entryLength, (this.paletteCount - 1) * entryLength);
                                pos = (this.paletteCount - 1) * entryLength + pos;
                            } else {
                                paletteSize = data[pos++] & 0xff;
                                if (paletteSize == 0) {
                                    paletteSize = 256;
                                }
                                int plteLength = paletteSize * 3 + 4;
                                int trnsLength = paletteSize + 4;
                                int entryLength = plteLength + trnsLength;
                                paletteData = new byte[this.paletteCount * entryLength];
                                System.arraycopy(pixelData, 41, paletteData, 0, plteLength);
                                System.arraycopy(pixelData, plteLength + 41 + 8, paletteData, plteLength, trnsLength);
                                System.arraycopy(data, pos, paletteData, entryLength, (this.paletteCount - 1) * entryLength);
                                pos = pos + (this.paletteCount - 1) * entryLength;
                                int alphaPos = plteLength;
                                for (int p = 0; p < this.paletteCount; p++) {
                                    for (int c = 0; c < paletteSize; c++) {
                                        int alphaValue = paletteData[alphaPos] & 0xff;
                                        if (alphaValue != 255) {
                                            hasAlpha = true;
                                            if (alphaValue != 0) {
                                                hasTransparency = true;
                                            }
                                        }
                                        alphaPos++;
                                    }
                                    alphaPos = plteLength + 4 + alphaPos;
                                }
                            }
                        }
                    }
                    moduleMappings = new short[16][];
                    currentMapping = -1;
                    if ((headerFlags & 0x1000) != 0) {
                        int rectCount = getFrameCount();
                        if (rectCount > 0) {
                            if ((headerFlags & 0x400) == 0 && (renderFlags & 4) == 0) {
                                this.frameRects = new byte[rectCount << 2];
                                int n = 0;
                                int out = 0;
                                while (n < rectCount) {
                                    measureFrameBounds(boundsTemp, n, 0, 0, 0, false);
                                    this.frameRects[out++] = (byte) boundsTemp[0];
                                    this.frameRects[out++] = (byte) boundsTemp[1];
                                    this.frameRects[out++] = (byte) (boundsTemp[2] - boundsTemp[0]);
                                    this.frameRects[out++] = (byte) (boundsTemp[3] - boundsTemp[1]);
                                    n++;
                                }
                            } else {
                                this.frameRectsWide = new short[rectCount << 2];
                                int n = 0;
                                int out = 0;
                                while (n < rectCount) {
                                    measureFrameBounds(boundsTemp, n, 0, 0, 0, false);
                                    this.frameRectsWide[out++] = (short) boundsTemp[0];
                                    this.frameRectsWide[out++] = (short) boundsTemp[1];
                                    this.frameRectsWide[out++] = (short) (boundsTemp[2] - boundsTemp[0]);
                                    this.frameRectsWide[out++] = (short) (boundsTemp[3] - boundsTemp[1]);
                                    n++;
                                }
                            }
                        }
                    } else if ((renderFlags & 4) != 0) {
                        renderFlags &= ~4;
                    }
                    if (gcEnabled) {
                        System.gc();
                    }
                }
            } catch (Exception e) {}
        }
    }

    public final void measureAnimBounds(int[] bounds, int anim, int frame, int x, int y, int transform) {
        nMaxXL = Integer.MAX_VALUE;
        nMaxYL = Integer.MAX_VALUE;
        nMaxXH = Integer.MIN_VALUE;
        nMaxYH = Integer.MIN_VALUE;
        measureMode = 1;
        drawAnimFrame(null, anim, frame, x, y, transform, 0, 0);
        measureMode = 0;
        bounds[0] = nMaxXL;
        bounds[1] = nMaxYL;
        bounds[2] = nMaxXH;
        bounds[3] = nMaxYH;
    }

    public final void measureFrameBounds(int[] bounds, int frame, int x, int y, int transform, boolean flag) {
        nMaxXL = Integer.MAX_VALUE;
        nMaxYL = Integer.MAX_VALUE;
        nMaxXH = Integer.MIN_VALUE;
        nMaxYH = Integer.MIN_VALUE;
        measureMode = 1;
        drawFrameAt(null, frame, x, y, transform, 0, 0);
        measureMode = 0;
        bounds[0] = nMaxXL;
        bounds[1] = nMaxYL;
        bounds[2] = nMaxXH;
        bounds[3] = nMaxYH;
    }

    public final void loadCharMap(short[] data) {
        if (!customRenderer) {
            charMapBuckets = data[0];
            charMap = new short[charMapBuckets][];
            int bucket = 0;
            int pos = 1;
            while (bucket < charMapBuckets) {
                charMap[bucket] = new short[2];
                charMap[bucket][0] = data[pos++];
                charMap[bucket][1] = data[pos++];
                bucket++;
            }
            // collision lists: bucket, entry count, then (character, glyph) pairs
            while (pos < data.length) {
                short target = data[pos++];
                short entryCount = data[pos++];
                short[] entries = new short[(entryCount << 1) + 2];
                entries[0] = charMap[target][0];
                entries[1] = charMap[target][1];
                int n = 0;
                while (n < entryCount) {
                    entries[(n << 1) + 2] = data[pos++];
                    entries[(n << 1) + 3] = data[pos++];
                    n++;
                }
                charMap[target] = entries;
            }
            if (customRenderer) {
                baseOffset = 0;
                updateRowHeight();
                updateSpaceWidth();
                updateCharSpacing();
            } else {
                baseOffset = -getGlyphOffsetY(0, 0);
                lineHeight = getGlyphOffsetY(0, 1) + baseOffset;
                updateRowHeight();
                updateSpaceWidth();
            }
        }
    }

    public final short[] wrapText(String string, int availableWidth, boolean isPhone) {
        if (wrapBuffer == null) {
            wrapBuffer = new short[100];
        }
        int length = string.length();
        short[] result;
        if (customRenderer) {
            boolean superscript = this.superscriptMode;
            boolean underline = this.underlineMode;
            int palette = this.currentFrame;
            short lineWidth = 0;
            int style = palette & 0xfff | (superscript ? 4096 : 0) | (underline ? 8192 : 0);
            short out = 1;
            for (int n = 0; n < length; n++) {
                char c = string.charAt(n);
                if (c == '\n') {
                    wrapBuffer[out++] = (short) n;
                    wrapBuffer[out++] = lineWidth;
                    wrapBuffer[out++] = (short) style;
                    style = palette & 0xfff | (superscript ? 4096 : 0) | (underline ? 8192 : 0);
                    lineWidth = 0;
                } else if (c == '\\') {
                    n++;
                    char code = string.charAt(n);
                    if (code == '^') {
                        if (!superscript) {
                            superscript = true;
                        } else {
                            superscript = false;
                        }
                    } else if (code == '_') {
                        if (!underline) {
                            underline = true;
                        } else {
                            underline = false;
                        }
                    } else {
                        int index = (code & 0xff) - 48;
                        if (index < this.paletteCount) {
                            palette = index;
                        }
                    }
                } else {
                    lineWidth += charAdvance(c) + spacing;
                    if (lineWidth > availableWidth) {
                        wrapBuffer[out++] = (short) n;
                        wrapBuffer[out++] = (short) (lineWidth - charAdvance(c) - spacing);
                        wrapBuffer[out++] = (short) style;
                        style = palette & 0xfff | (superscript ? 4096 : 0) | (underline ? 8192 : 0);
                        n--;
                        lineWidth = 0;
                    }
                }
            }
            wrapBuffer[out++] = (short) length;
            wrapBuffer[out++] = lineWidth;
            wrapBuffer[out] = (short) style;
            wrapBuffer[0] = (short) ((short) (out + 1) / 3);
            result = wrapBuffer;
        } else {
            // state at the last word break
            boolean breakSuperscript = this.superscriptMode;
            boolean breakUnderline = this.underlineMode;
            int breakPalette = this.currentFrame;
            int hasBreak = 0;
            // running state
            boolean superscript = this.superscriptMode;
            boolean underline = this.underlineMode;
            int palette = this.currentFrame;
            short lineWidth = 0;
            short lastSpace = 0;
            short wordWidth = 0;
            int style = palette & 0xfff | (superscript ? 4096 : 0) | (underline ? 8192 : 0);
            short out = 1;
            for (int n = 0; n < length; n++) {
                char c = string.charAt(n);
                if (c != ' ' && (!customRenderer || c != specialChar)) {
                    if (c == '\\') {
                        n++;
                        char code = string.charAt(n);
                        if (code == '^') {
                            if (!superscript) {
                                superscript = true;
                            } else {
                                superscript = false;
                            }
                        } else if (code == '_') {
                            if (!underline) {
                                underline = true;
                            } else {
                                underline = false;
                            }
                        } else {
                            int index = (code & 0xff) - 48;
                            if (index < this.paletteCount) {
                                palette = index;
                            }
                        }
                    } else if (c == '\n') {
                        wrapBuffer[out++] = (short) n;
                        wrapBuffer[out++] = lineWidth;
                        wrapBuffer[out++] = (short) style;
                        style = palette & 0xfff | (superscript ? 4096 : 0) | (underline ? 8192 : 0);
                        lineWidth = 0;
                        wordWidth = 0;
                    } else {
                        int glyph;
                        if (c < ' ') {
                            if (c == '\u0001') {
                                n++;
                                continue;
                            }
                            if (c != '\u0002') {
                                continue;
                            }
                            n++;
                            glyph = string.charAt(n);
                        } else {
                            glyph = mapChar(c);
                        }
                        int advance;
                        if (customRenderer) {
                            advance = charAdvance(string.charAt(n)) + spacing;
                        } else {
                            if (glyph >= getFrameCount()) {
                                glyph = 0;
                            }
                            advance = charAdvance(glyph) + spacing;
                        }
                        if (superscript) {
                            advance++;
                        }
                        wordWidth += (short) advance;
                        lineWidth = (short) ((short) advance + lineWidth);
                        if (lineWidth > availableWidth && hasBreak != 0) {
                            for (int k = lastSpace; k >= 0 && (string.charAt(k) == ' ' || customRenderer && glyph == specialChar); k--) {
                                if (string.charAt(k) == ' ') {
                                    lineWidth -= (short) spaceWidth;
                                }
                            }
                            wrapBuffer[out++] = (short) (lastSpace + 1);
                            wrapBuffer[out++] = (short) (lineWidth - wordWidth);
                            wrapBuffer[out++] = (short) style;
                            superscript = breakSuperscript;
                            hasBreak = 0;
                            lineWidth = 0;
                            style = breakPalette & 0xfff | (breakSuperscript ? 4096 : 0) | (breakUnderline ? 8192 : 0);
                            palette = breakPalette;
                            underline = breakUnderline;
                            n = lastSpace;
                        }
                    }
                } else {
                    if (c == ' ') {
                        lineWidth = (short) ((short) spaceWidth + lineWidth);
                    }
                    lastSpace = (short) n;
                    if (lineWidth > availableWidth) {
                        int k = lastSpace;
                        int next;
                        while (true) {
                            if (k < 0) {
                                next = lastSpace;
                                break;
                            }
                            if (string.charAt(k) != ' ' && (!customRenderer || string.charAt(k) != specialChar)) {
                                next = lastSpace;
                                break;
                            }
                            if (string.charAt(k) == ' ') {
                                lineWidth -= (short) spaceWidth;
                            }
                            k--;
                        }
                        for (; next < length && (string.charAt(next) == ' ' || customRenderer && string.charAt(next) == specialChar); next = (short) (next + 1)) {}
                        lastSpace = (short) (next - 1);
                        wrapBuffer[out++] = (short) (lastSpace + 1);
                        wrapBuffer[out++] = lineWidth;
                        wrapBuffer[out++] = (short) style;
                        style = palette & 0xfff | (superscript ? 4096 : 0) | (underline ? 8192 : 0);
                        breakSuperscript = superscript;
                        lineWidth = 0;
                        hasBreak = 0;
                        breakPalette = palette;
                        n = lastSpace;
                        wordWidth = 0;
                        breakUnderline = underline;
                        continue;
                    }
                    breakSuperscript = superscript;
                    wordWidth = 0;
                    hasBreak = 1;
                    breakUnderline = underline;
                    breakPalette = palette;
                }
            }
            wrapBuffer[out++] = (short) length;
            wrapBuffer[out++] = lineWidth;
            wrapBuffer[out] = (short) style;
            wrapBuffer[0] = (short) ((short) (out + 1) / 3);
            result = wrapBuffer;
        }
        return result;
    }

    final int getFrameCount() {
        return frameSpriteCounts == null ? 0 : frameSpriteCounts.length;
    }

    final int getFrameRectWidth(int frame) {
        return (headerFlags & 0x400) == 0 && (renderFlags & 4) == 0 ? frameRects[(frame << 2) + 2] & 0xff : frameRectsWide[(frame << 2) + 2] & 0xffff;
    }

    final int getAnimFrameId(int anim, int frame) {
        int index = animStart[anim] + frame;
        return animFrameIds[index] & 0xff;
    }

    final void drawFrameSprites(Graphics g, int frame, int x, int y, int transform, int drawFlags, int drawParam) {
        int spriteCount = getSpriteCount(frame);
        if (spriteCount > 0) {
            for (int n = 0; n < spriteCount; n++) {
                int index = glyphStart[frame] + n;
                int spriteFlags = glyphFlipBits[index] & 0xff;
                int module = glyphFrames[index] & 0xff;
                int mapped;
                if (currentMapping >= 0) {
                    mapped = moduleMappings[currentMapping][module];
                } else {
                    mapped = module;
                }
                int width = getFrameWidth(mapped);
                int height = getFrameHeight(mapped);
                short offsetX = deltaX[index];
                int offsetY = deltaY[index];
                if ((spriteFlags & 4) != 0) {
                    int swap = width;
                    width = height;
                    height = swap;
                }
                int drawOffsetX;
                if ((transform & 1) != 0) {
                    spriteFlags = spriteFlags & ~7 | flipXTable[spriteFlags & 7];
                    drawOffsetX = -offsetX - width;
                } else {
                    drawOffsetX = offsetX;
                }
                if ((transform & 2) != 0) {
                    spriteFlags = spriteFlags & ~7 | flipYTable[spriteFlags & 7];
                    offsetY = -offsetY - height;
                }
                if ((transform & 4) != 0) {
                    spriteFlags = spriteFlags & ~7 | rotateTable[spriteFlags & 7];
                    int swap = drawOffsetX;
                    drawOffsetX = -offsetY - height;
                    offsetY = swap;
                }
                int drawX = drawOffsetX + x;
                int drawY = y + offsetY;
                int flags = spriteFlags & 0xf;
                if (currentMapping >= 0) {
                    module = moduleMappings[currentMapping][module];
                }
                int moduleWidth = getFrameWidth(module);
                int moduleHeight = getFrameHeight(module);
                int drawHeight;
                int drawWidth;
                if ((flags & 4) != 0) {
                    drawHeight = moduleWidth;
                    drawWidth = moduleHeight;
                } else {
                    drawHeight = moduleHeight;
                    drawWidth = moduleWidth;
                }
                if (getRenderType(module) != 0 && g != null) {
                    // shape modules
                    g.setColor(frameTags[module]);
                    switch (frameTypes[module]) {
                        case 1:
                            GameEngine.setOffsetRaw(GameEngine.graphics, drawX, drawY, drawWidth - 1, drawHeight - 1);
                            break;
                        case 2:
                            if ((frameTags[module] & ~0xffffff) != -16777216 && (frameTags[module] & ~0xffffff) != 0) {
                                GameEngine.setFillColor(frameTags[module]);
                                GameEngine.drawLayer(g, drawX, drawY, drawWidth, drawHeight);
                                break;
                            }
                            GameEngine.drawFrameSprites(g, drawX, drawY, drawWidth, drawHeight);
                            break;
                        case 3:
                        case 4: {
                            int extraIdx = findExtraIndex(module);
                            if (extraIdx != -1) {
                                int startAngle = this.extraData[extraIdx];
                                short arcAngle = this.extraData[extraIdx + 1];
                                if ((flags & 1) != 0) {
                                    startAngle = 90 - startAngle;
                                }
                                int sweep;
                                if ((flags & 2) != 0) {
                                    startAngle = -startAngle;
                                    sweep = -arcAngle;
                                } else {
                                    sweep = arcAngle;
                                }
                                if ((flags & 4) != 0) {
                                    startAngle -= 90;
                                }
                                if (frameTypes[module] == 3) {
                                    GameEngine.setDrawRegion(GameEngine.graphics, drawX, drawY, drawWidth, drawHeight, startAngle, sweep);
                                    break;
                                }
                                GameEngine.drawRegionRaw(GameEngine.graphics, drawX, drawY, drawWidth, drawHeight, startAngle, sweep);
                            }
                            break;
                        }
                        case 6:
                        case 7: {
                            int extraIdx = findExtraIndex(module);
                            if (extraIdx != -1) {
                                short pointX1 = this.extraData[extraIdx];
                                int pointY1 = this.extraData[extraIdx + 1];
                                short pointX2 = this.extraData[extraIdx + 2];
                                int pointY2 = this.extraData[extraIdx + 3];
                                int originX;
                                int flippedX2;
                                int flippedX1;
                                if ((flags & 1) != 0) {
                                    flippedX1 = -pointX1;
                                    flippedX2 = -pointX2;
                                    originX = (Math.abs(flippedX1) > Math.abs(flippedX2) ? Math.abs(flippedX1) : Math.abs(flippedX2)) + drawX;
                                } else {
                                    originX = drawX;
                                    flippedX2 = pointX2;
                                    flippedX1 = pointX1;
                                }
                                int originY;
                                if ((flags & 2) != 0) {
                                    pointY1 = -pointY1;
                                    pointY2 = -pointY2;
                                    originY = (Math.abs(pointY1) > Math.abs(pointY2) ? Math.abs(pointY1) : Math.abs(pointY2)) + drawY;
                                } else {
                                    originY = drawY;
                                }
                                int baseX;
                                int dx1;
                                int dy1;
                                int dx2;
                                int dy2;
                                if ((flags & 4) != 0) {
                                    baseX = (Math.abs(pointY1) > Math.abs(pointY2) ? Math.abs(pointY1) : Math.abs(pointY2))
                                            + (drawX - (originY - drawY));
                                    dy2 = flippedX2;
                                    dx2 = -pointY2;
                                    originY = drawY + (originX - drawX);
                                    dx1 = -pointY1;
                                    dy1 = flippedX1;
                                } else {
                                    dx1 = flippedX1;
                                    baseX = originX;
                                    dy2 = pointY2;
                                    dy1 = pointY1;
                                    dx2 = flippedX2;
                                }
                                if (frameTypes[module] == 6) {
                                    GameEngine.setClipRaw(GameEngine.graphics, baseX, originY, baseX + dx1, originY + dy1);
                                    GameEngine.setClipRaw(GameEngine.graphics, dx1 + baseX, dy1 + originY, baseX + dx2, originY + dy2);
                                    GameEngine.setClipRaw(GameEngine.graphics, baseX, originY, baseX + dx2, originY + dy2);
                                    break;
                                }
                                GameEngine.drawRegion(baseX, originY, dx1 + baseX, dy1 + originY, dx2 + baseX, dy2 + originY);
                            }
                            break;
                        }
                        case 8: {
                            int endX = drawWidth + drawX;
                            int endY = drawHeight + drawY;
                            if ((flags & 1) == 0) {
                                int swap = endX;
                                endX = drawX;
                                drawX = swap;
                            }
                            if ((flags & 2) == 0) {
                                int swap = endY;
                                endY = drawY;
                                drawY = swap;
                            }
                            int lineEndX;
                            if ((flags & 4) != 0) {
                                lineEndX = endX;
                            } else {
                                lineEndX = drawX;
                                drawX = endX;
                            }
                            GameEngine.setClipRaw(g, drawX, endY, lineEndX, drawY);
                            break;
                        }
                        case 9: {
                            int extraIdx = findExtraIndex(module);
                            if (extraIdx != -1) {
                                int endColor = frameTags[module];
                                int otherColor = this.extraData[extraIdx] & 0xffff | this.extraData[extraIdx + 1] << 16 & ~0xffff;
                                short direction = this.extraData[extraIdx + 2];
                                int startColor;
                                if ((flags & 1) != 0 && direction < 2) {
                                    startColor = endColor;
                                    endColor = otherColor;
                                } else {
                                    startColor = otherColor;
                                }
                                if ((flags & 2) == 0 || direction <= 1) {
                                    int swap = startColor;
                                    startColor = endColor;
                                    endColor = swap;
                                }
                                int gradientType;
                                if (direction == 0) {
                                    gradientType = 4;
                                } else if (direction == 1) {
                                    gradientType = 8;
                                } else if (direction == 2) {
                                    gradientType = 16;
                                } else {
                                    gradientType = 32;
                                }
                                if ((flags & 4) != 0) {
                                    if (gradientType == 4) {
                                        gradientType = 16;
                                    } else if (gradientType == 8) {
                                        gradientType = 32;
                                    } else if (gradientType == 16) {
                                        gradientType = 8;
                                    } else if (gradientType == 32) {
                                        gradientType = 4;
                                    }
                                }
                                GameEngine.drawGradientRect(drawX, drawY, drawWidth, drawHeight, startColor, endColor, gradientType);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                } else if (measureMode == 1) {
                    // bounds measuring only
                    if (getRenderType(module) == 5) {
                        drawX -= drawWidth >> 1;
                        drawY -= drawHeight >> 1;
                    }
                    if (drawX < nMaxXL) {
                        nMaxXL = drawX;
                    }
                    if (drawY < nMaxYL) {
                        nMaxYL = drawY;
                    }
                    if (drawX + drawWidth > nMaxXH) {
                        nMaxXH = drawX + drawWidth;
                    }
                    if (drawY + drawHeight > nMaxYH) {
                        nMaxYH = drawY + drawHeight;
                    }
                } else if (getRenderType(module) == 0 && drawWidth > 0 && drawHeight > 0) {
                    if (GameEngine.hasGraphics(g)) {
                        int clipLeft = GameEngine.getX(g);
                        int clipTop = GameEngine.getY(g);
                        int clipW = GameEngine.getWidth(g);
                        int clipH = GameEngine.getHeight(g);
                        if (drawX + drawWidth < clipLeft || drawY + drawHeight < clipTop || drawX >= clipLeft + clipW || drawY >= clipTop + clipH) {
                            continue;
                        }
                    }
                    Image image;
                    if ((headerFlags & 0x20000000) != 0) {
                        int regionHeight;
                        if ((flags & 4) != 0) {
                            regionHeight = drawWidth;
                            drawWidth = drawHeight;
                        } else {
                            regionHeight = drawHeight;
                        }
                        if ((headerFlags & 0x20000000) != 0) {
                            if ((renderFlags & 1) == 0) {
                                if (imageFrames == null || imageFrames[currentFrame] == null) {
                                    renderFrameRange(currentFrame, 0, 0, 0);
                                }
                                short originY;
                                short originX;
                                if ((headerFlags & 0x20) != 0) {
                                    originX = frameOriginX[module];
                                    originY = frameOriginY[module];
                                } else {
                                    originY = 0;
                                    originX = 0;
                                }
                                if ((headerFlags & 0x40000000) != 0) {
                                    image = imageFrames[currentFrame][frameBlocks[module]];
                                } else {
                                    image = imageFrames[currentFrame][0];
                                }
                                int transformCode = transformTable[flags & 7];
                                if (image != null) {
                                    g.drawRegion(image, originX, originY, drawWidth, regionHeight, transformCode, drawX, drawY, 0);
                                }
                                drawHeight = regionHeight;
                            } else {
                                if (intFrames == null || intFrames[currentFrame] == null) {
                                    renderFrameRange(currentFrame, 0, 0, 0);
                                }
                                if (intFrames[currentFrame][0] != null) {
                                    GameEngine.drawTransformedPixels(g, intFrames[currentFrame][0], 0, drawWidth, drawX, drawY, drawWidth, regionHeight, this.hasAlpha, hasTransparency, 0, -1, true);
                                }
                                image = null;
                                drawHeight = regionHeight;
                            }
                        } else {
                            image = null;
                            drawHeight = regionHeight;
                        }
                    } else {
                        image = null;
                    }
                    if ((headerFlags & 0x1000008) != 0) {
                        if (imageFrames != null && imageFrames[currentFrame] != null) {
                            image = imageFrames[currentFrame][module];
                        }
                        int[] pixels;
                        if (intFrames != null && intFrames[currentFrame] != null) {
                            pixels = intFrames[currentFrame][module];
                        } else {
                            pixels = null;
                        }
                        boolean transparent = this.hasAlpha;
                        if ((renderFlags & 1) != 0) {
                            if (pixels == null) {
                                pixels = decodeFrameImage(module);
                            }
                            if (pixels != null) {
                                GameEngine.drawTransformedPixels(g, pixels, 0, moduleWidth, drawX, drawY, moduleWidth, moduleHeight, transparent, transparent, flags, colorKey, true);
                            }
                        } else {
                            if (image == null) {
                                if (pixels == null) {
                                    pixels = decodeFrameImage(module);
                                }
                                if (pixels == null) {
                                    continue;
                                }
                                if ((flags & 4) != 0) {
                                    image = GameEngine.createImageFromPixels(pixels, drawHeight, drawWidth, this.hasAlpha);
                                } else {
                                    image = GameEngine.createImageFromPixels(pixels, drawWidth, drawHeight, this.hasAlpha);
                                }
                            }
                            int regionWidth = getFrameWidth(module);
                            int regionHeight = getFrameHeight(module);
                            int transformCode = transformTable[flags & 7];
                            if (image != null) {
                                if (transformCode == 0) {
                                    g.drawImage(image, drawX, drawY, 0);
                                } else {
                                    g.drawRegion(image, 0, 0, regionWidth, regionHeight, transformCode, drawX, drawY, 0);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    final void setPixelMode(boolean enabled) {
        renderFlags |= 1;
    }

    final void setPaletteColors(int[] colors) {
        if (customRenderer) {
            this.paletteIndices = colors;
            paletteCount = this.paletteIndices.length >> 1;
        }
    }

    final void releaseImages() {
        if ((renderFlags & 1) != 0) {
            if (intFrames != null) {
                for (int p = 0; p < intFrames.length; p++) {
                    if (intFrames[p] != null) {
                        for (int n = 0; n < intFrames[p].length; n++) {
                            intFrames[p][n] = null;
                        }
                        intFrames[p] = null;
                    }
                }
                intFrames = null;
            }
        } else if (imageFrames != null) {
            for (int p = 0; p < imageFrames.length; p++) {
                imageFrames[p] = null;
            }
            imageFrames = null;
        }
    }

    public final int[] getAnchorPoints(int frame) {
        int spriteCount = getSpriteCount(frame);
        int found = 0;
        for (int n = 0; n < spriteCount; n++) {
            int index = glyphStart[frame] + n;
            int spriteFlags = glyphFlipBits[index] & 0xff;
            int module = glyphFrames[index] & 0xff;
            if ((spriteFlags & 0x10) == 0 && getRenderType(module) == 5) {
                found++;
            }
        }
        int[] points;
        if (found > 0) {
            points = new int[found << 1];
            int count = getSpriteCount(frame);
            int out = 0;
            for (int n = 0; n < count; n++) {
                int index = glyphStart[frame] + n;
                int spriteFlags = glyphFlipBits[index] & 0xff;
                int module = glyphFrames[index] & 0xff;
                if ((spriteFlags & 0x10) == 0 && getRenderType(module) == 5) {
                    points[out] = getGlyphOffsetX(frame, n);
                    points[out + 1] = getGlyphOffsetY(frame, n);
                    out += 2;
                }
            }
        } else {
            points = null;
        }
        return points;
    }

    final void resetState() {
    }

    public final boolean hasImage(int frame) {
        return imageFrames == null ? false : imageFrames.length <= frame ? false : imageFrames[frame] != null;
    }

    final int getLineHeight() {
        return lineHeight;
    }

    final void setSpacing(int pixels) {
        spacing = 1;
    }

    final int getSpacing() {
        return spacing;
    }

    public final void setFrame(int frame) {
        if (frame < paletteCount && frame >= 0) {
            this.currentFrame = frame;
            if (customRenderer && glyphRenderer != null && paletteIndices != null && (frame << 1) + 1 < paletteIndices.length) {
                glyphRenderer.setLetterSpacing(this.currentFrame);
                glyphRenderer.setColor(paletteIndices[frame << 1]);
                glyphRenderer.setOutlineColor(paletteIndices[(frame << 1) + 1]);
            }
        }
    }

    final int getFrame() {
        return currentFrame;
    }
}
