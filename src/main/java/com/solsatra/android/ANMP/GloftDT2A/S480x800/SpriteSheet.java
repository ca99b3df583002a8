package com.solsatra.android.ANMP.GloftDT2A.S480x800;

import javax.microedition.androidwrapper.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    private static int savedFrame;
    private static int[] scratchPixels;
    private static int boundsLeft;
    private static int boundsTop;
    private static int boundsRight;
    private static int boundsBottom;
    public static int textWidth;
    public static int textHeight;
    static short[] lineBreaks;
    static int[] pixelBuffer;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    private static byte[] pngSignature = {-119, 80, 78, 71, 13, 10, 26, 10};
    private static byte[] ihdrChunk = {73, 72, 68, 82};
    private static byte[] plteChunk = {80, 76, 84, 69};
    private static byte[] trnsChunk = {116, 82, 78, 83};
    private static byte[] idatChunk = {73, 68, 65, 84};
    private static byte[] ihdrTail;
    private static byte[] iendTrailer;
    private static byte[] zlibHeader;
    private static int[] crcTable;
    public static boolean globalFlag;
    public static boolean secondaryFlag;
    public static int globalCounter;
    public static int secondaryCounter;
    private static final boolean featureEnabled;
    private static int[] pngColors;
    private static boolean pngReady;
    private static byte[] pngData;
    private static int rangeStart;
    private static int rangeEnd;
    private static int rangeLimit;
    private static int reservedIndex;
    private static int reservedOffset;
    private static int measuring;
    static int screenWidth;
    static int screenHeight;
    private static int imageCounter;
    private static int[] rotateMap;
    private static int[] flipXMap;
    private static int[] flipYMap;
    private static int[] flipDiagMap;
    private static int[] scratchInts;
    private static boolean gcEnabled;
    static boolean sharedFlag;
    static char separatorChar;
    private BitmapFont textFont;
    private int lineIndex;
    private int clipBottom;
    private int lineHeight;
    private int lineSpacing;
    private int spacing;
    private int spaceWidth;
    private int originX;
    private short[][] charMap;
    private short charMapBuckets;
    private byte[] partFlipsA;
    private short[] partOffsetX;
    private short[] partBoundsShort;
    private byte[] glyphAdvances;
    private short[] glyphStart;
    private byte[] animData;
    private byte[] glyphFlags;
    private byte[] glyphPixels;
    private byte[] glyphOriginX;
    private byte[] glyphOriginY;
    private byte[] glyphFlagsA;
    private short[][] altRows;
    private int remapIndex;
    private byte[] moduleData;
    private int[] rowOffsets;
    private byte[][] rowPalettes;
    private int formatFlags;
    private short[][] extraModuleTables;
    private int[][] palettes;
    private byte[] extraModuleData;
    private int paletteSize;
    private int currentFrame;
    private boolean hasTransparency;
    private boolean hasAlpha;
    private int renderFlags;
    private short pixelFormat;
    private int[] frameIndices;
    private int frameCount;
    private short[] pivotX;
    private short[] pivotY;
    private short[] frameWidths;
    private short[] frameHeights;
    private short[] frameParams;
    private short[] frameParamIndex;
    private byte[] partCounts;
    private short[] partStart;
    private byte[] partBounds;
    private short[] partShortsB;
    private byte[] boxBytes;
    private short[] boxShorts;
    private byte[] partBytesB;
    private short[] partShortsAlt;
    private short[] partPrefix;
    private byte[] moduleExtra;
    private byte[] partModuleIds;
    private int indexMask;
    private int indexShift;
    private int[][][] cachedPixels;
    private Image[][] cachedImages;
    private Image[] extraImages;
    private int[] cacheKeys;
    private int[] cacheSizes;
    private int[] cacheWidths;
    private int[] cacheHeights;
    private int[] cacheOffsets;
    private byte[] partTypes;
    private byte[] partMirrors;
    private int[] partColors;
    public int paletteCount;
    private int firstIndex = -1;
    private int secondIndex = -1;
    private int thirdIndex = -1;
    private boolean textMode = false;
    private boolean initialized = false;
    private int counter = 0;
    boolean underline = false;
    boolean bold = false;
    private byte[] rawData = null;
    private int lastPalette = -1;
    private int[] rectBuffer = new int[4];
    private int lastIndex = -1;

    static {
        byte[] iendChunk = {73, 69, 78, 68};
        byte[] rgbaHeaderTail = {8, 6, 0, 0, 0};
        ihdrTail = new byte[]{8, 3, 0, 0, 0};
        iendTrailer = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
        zlibHeader = new byte[]{120, -100, 1};
        crcTable = new int[256];
        globalFlag = false;
        secondaryFlag = false;
        globalCounter = 0;
        secondaryCounter = 0;
        featureEnabled = true;
        pngColors = null;
        pngReady = false;
        pngData = null;
        rangeStart = -1;
        rangeEnd = -1;
        rangeLimit = -1;
        reservedIndex = -1;
        reservedOffset = -1;
        measuring = 0;
        screenWidth = 480;
        screenHeight = 800;
        imageCounter = 0;
        rotateMap = new int[]{0, 2, 1, 3, 5, 7, 4, 6};
        flipXMap = new int[]{1, 0, 3, 2, 6, 7, 4, 5};
        flipYMap = new int[]{2, 3, 0, 1, 5, 4, 7, 6};
        flipDiagMap = new int[]{4, 5, 6, 7, 3, 2, 1, 0};
        scratchInts = new int[4];
        gcEnabled = true;
        sharedFlag = false;
        separatorChar = '|';
    }

    private static int readShorts(byte[] data, int offset, short[] out, int outOffset, int count, boolean signedBytes) {
        int index = 0;
        while (index < count) {
            int next;
            short value;
            if (signedBytes) {
                next = offset + 1;
                value = (short) data[offset];
            } else {
                int high = offset + 1;
                value = (short) ((data[offset] & 0xff) + ((data[high] & 0xff) << 8));
                next = high + 1;
            }
            out[index] = value;
            index++;
            offset = next;
        }
        return offset;
    }

    private static final int getBreakIndex(short[] breaks, int line) {
        return breaks[line * 3 + 1];
    }

    private void drawText(Graphics g, String text, int x, int y, int anchor, boolean restorePalette) {
        if (text != null) {
            int drawY = originX + y;
            int hasString;
            if (text != null) {
                hasString = 1;
            } else {
                hasString = 0;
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
                savedFrame = currentFrame;
            }
            int index = rangeStart >= 0 ? rangeStart : 0;
            int length;
            if (hasString != 0) {
                if (rangeEnd >= 0) {
                    length = rangeEnd;
                } else {
                    length = text.length();
                }
            } else if (rangeEnd >= 0) {
                length = rangeEnd;
            } else {
                length = ((Object[]) null).length;
            }
            int end = rangeLimit >= 0 && length > rangeLimit ? rangeLimit : length;
            int penX = x;
            for (; index < end; index++) {
                char ch;
                if (hasString != 0) {
                    ch = text.charAt(index);
                } else {
                    ch = ((char[]) null)[index];
                }
                if (ch == '\\') {
                    index++;
                    char code;
                    if (hasString != 0) {
                        code = text.charAt(index);
                    } else {
                        code = ((char[]) null)[index];
                    }
                    if (code == '_') {
                        underline = !underline;
                    } else if (code == '^') {
                        bold = !bold;
                    } else {
                        setFillColor((code & 0xff) - 48);
                    }
                } else if (!textMode || ch != separatorChar) {
                    int glyph;
                    if (ch > ' ') {
                        glyph = mapChar(ch);
                    } else {
                        if (ch == ' ') {
                            if (underline) {
                                if (textMode) {
                                    int underlineX = (spaceWidth - measureChar(95) >> 1) + penX;
                                    textFont.drawChar(g, '_', underlineX, drawY);
                                } else {
                                    int underlineGlyph = mapChar(95);
                                    drawFrame(g, underlineGlyph, penX + (spaceWidth - measureChar(underlineGlyph) >> 1), drawY, 0, 0, 0);
                                }
                            }
                            penX = spaceWidth + penX;
                            continue;
                        }
                        if (ch == '\n') {
                            drawY = lineSpacing + lineHeight + drawY;
                            penX = x;
                            continue;
                        }
                        if (ch == '\u0001') {
                            index++;
                            char code;
                            if (hasString != 0) {
                                code = text.charAt(index);
                            } else {
                                code = ((char[]) null)[index];
                            }
                            if (code < paletteCount) {
                                setFillColor(code);
                            }
                            if (code == '\u00ff') {
                                currentFrame = savedFrame;
                            }
                            continue;
                        }
                        if (ch != '\u0002') {
                            continue;
                        }
                        index++;
                        if (hasString != 0) {
                            glyph = text.charAt(index);
                        } else {
                            glyph = ((char[]) null)[index];
                        }
                    }
                    if (textMode) {
                        textFont.drawChar(g, hasString != 0 ? text.charAt(index) : ((char[]) null)[index], penX, drawY);
                    } else {
                        drawFrame(g, glyph, penX, drawY, 0, 0, 0);
                    }
                    if (underline) {
                        if (textMode) {
                            int underlineX = (measureChar(hasString != 0 ? (int) text.charAt(index) : (int) ((char[]) null)[index]) - measureChar(95) >> 1) + penX;
                            textFont.drawChar(g, '_', underlineX, drawY);
                        } else {
                            int underlineGlyph = mapChar(95);
                            drawFrame(g, underlineGlyph, penX + (measureChar(glyph) - measureChar(underlineGlyph) >> 1), drawY, 0, 0, 0);
                        }
                    }
                    if (bold) {
                        // bold text is drawn twice, one pixel apart
                        penX++;
                        if (textMode) {
                            textFont.drawChar(g, hasString != 0 ? text.charAt(index) : ((char[]) null)[index], penX, drawY);
                        } else {
                            drawFrame(g, glyph, penX, drawY, 0, 0, 0);
                        }
                    }
                    if (textMode) {
                        penX += measureChar(hasString != 0 ? (int) text.charAt(index) : (int) ((char[]) null)[index]) + spacing;
                    } else {
                        penX += measureChar(glyph) + spacing;
                    }
                }
            }
            if (restorePalette) {
                currentFrame = savedFrame;
            }
        }
    }

    static void blendRect(int[] pixels, int width, int height, int blendMode, int x, int y, int rectWidth, int rectHeight, int color) {
        if (rectWidth > 0 && rectHeight > 0) {
            int left;
            if (x > 0) {
                left = x;
            } else {
                left = 0;
            }
            int right;
            if (x + rectWidth < width) {
                right = x + rectWidth;
            } else {
                right = width;
            }
            int top;
            if (y > 0) {
                top = y;
            } else {
                top = 0;
            }
            if (y + rectHeight < height) {
                height = y + rectHeight;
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
            if (height >= clipY + clipHeight) {
                height = clipY + clipHeight;
            }
            if (left <= right && top <= height) {
                int alpha = color >>> 24;
                if (alpha != 0) {
                    int spanWidth = right - left;
                    int rows = height - top;
                    int stride = width - spanWidth;
                    int pos = width * top + left - 1;
                    if (alpha == 255) {
                        while (--rows >= 0) {
                            int cols = spanWidth;
                            while (--cols >= 0) {
                                pos++;
                                pixels[pos] = color;
                            }
                            pos += stride;
                        }
                    } else {
                        int colorRb = 0xff00ff & color;
                        int colorG = 0xff00 & color;
                        if (blendMode == 0) {
                            int inverse = 255 - alpha;
                            while (--rows >= 0) {
                                int cols = spanWidth;
                                while (--cols >= 0) {
                                    pos++;
                                    pixels[pos] = 0xff000000 | (((pixels[pos] & 0xff00ff) - colorRb) * inverse >> 8) + colorRb & 0xff00ff
                                            | (((pixels[pos] & 0xff00) - colorG) * inverse >> 8) + colorG & 0xff00;
                                }
                                pos += stride;
                            }
                        } else {
                            while (--rows >= 0) {
                                int cols = spanWidth;
                                while (--cols >= 0) {
                                    pos++;
                                    int dstAlpha = pixels[pos] >>> 24;
                                    if (dstAlpha == 0) {
                                        pixels[pos] = color;
                                        continue;
                                    }
                                    if (dstAlpha == 255) {
                                        int inverse = 255 - alpha;
                                        pixels[pos] = 0xff000000
                                                | (((pixels[pos] & 0xff00ff) - colorRb) * inverse >> 8) + colorRb & 0xff00ff
                                                | (((pixels[pos] & 0xff00) - colorG) * inverse >> 8) + colorG & 0xff00;
                                        continue;
                                    }
                                    int outAlpha = 65025 - (255 - dstAlpha) * (255 - alpha) >> 8;
                                    if (outAlpha == 0) {
                                        pixels[pos] = 0;
                                        continue;
                                    }
                                    int dstWeight = dstAlpha * (255 - alpha);
                                    int red = (((pixels[pos] >> 16 & 0xff) * dstWeight >> 8) + (color >> 16 & 0xff) * alpha) / outAlpha;
                                    int green = (((pixels[pos] >> 8 & 0xff) * dstWeight >> 8) + (color >> 8 & 0xff) * alpha) / outAlpha;
                                    int blue = ((dstWeight * (pixels[pos] & 0xff) >> 8) + (color & 0xff) * alpha) / outAlpha;
                                    if (red > 255) {
                                        red = 255;
                                    }
                                    if (green > 255) {
                                        green = 255;
                                    }
                                    if (blue > 255) {
                                        blue = 255;
                                    }
                                    pixels[pos] = blue | (outAlpha << 24 | red << 16 | green << 8);
                                }
                                pos += stride;
                            }
                        }
                    }
                }
            }
        }
    }

    private void computeBounds(int[] out, int index, int x, int y, int flags, boolean unused, boolean useFrame) {
        if (!useFrame) {
            int partX = getPartX(index);
            int partY = getPartY(index);
            int partWidth = getPartWidth(index);
            int partHeight = getPartHeight(index);
            if ((flags & 1) != 0) {
                partX = -partX - partWidth;
            }
            if ((flags & 2) != 0) {
                partY = -partY - partHeight;
            }
            int left;
            int width;
            if ((flags & 4) != 0) {
                left = -partY - partHeight;
                width = partHeight;
                partHeight = partWidth;
                partY = partX;
            } else {
                left = partX;
                width = partWidth;
            }
            boundsLeft = left + x;
            boundsTop = partY + y;
            boundsRight = width + boundsLeft;
            boundsBottom = boundsTop + partHeight;
        } else {
            boundsLeft = Integer.MAX_VALUE;
            boundsTop = Integer.MAX_VALUE;
            boundsRight = Integer.MIN_VALUE;
            boundsBottom = Integer.MIN_VALUE;
            measuring = 1;
            drawFrame((Graphics) null, index, x, y, flags, 0, 0);
            measuring = 0;
        }
        out[0] = boundsLeft;
        out[1] = boundsTop;
        out[2] = boundsRight;
        out[3] = boundsBottom;
    }

    // Decodes one module into pixelBuffer using the current palette.
    private boolean decodePixels(byte[] data, int offset, int width, int height) {
        int out = 0;
        int total = width * height;
        if (pixelBuffer == null) {
            pixelBuffer = new int[24576];
        }
        boolean decoded;
        if (palettes == null) {
            decoded = false;
        } else {
            int[] palette = palettes[currentFrame];
            if (palette == null) {
                decoded = false;
            } else {
                if (pixelFormat == 25840) {
                    int src = offset;
                    while (out < total) {
                        int value = data[src++] & 0xff;
                        int color = palette[indexMask & value];
                        int run = value >> indexShift;
                        while (run-- >= 0) {
                            pixelBuffer[out++] = color;
                        }
                    }
                } else if (pixelFormat == 10225) {
                    int src = offset;
                    while (out < total) {
                        int value = data[src++] & 0xff;
                        if (value > 127) {
                            int color = palette[data[src++] & 0xff];
                            value -= 128;
                            while (value-- > 0) {
                                pixelBuffer[out++] = color;
                            }
                            continue;
                        }
                        pixelBuffer[out++] = palette[value];
                    }
                } else if (pixelFormat == 5632) {
                    int count = total + ((total & 1) == 0 ? 0 : 2) >> 1;
                    int src = offset;
                    while (--count >= 0) {
                        byte packed = data[src];
                        pixelBuffer[out++] = palette[packed >> 4 & 0xf];
                        pixelBuffer[out++] = palette[packed & 0xf];
                        src++;
                    }
                } else if (pixelFormat == 1024) {
                    int count = total + ((total & 3) == 0 ? 0 : 4) >> 2;
                    int src = offset;
                    while (--count >= 0) {
                        byte packed = data[src++];
                        pixelBuffer[out++] = palette[packed >> 6 & 3];
                        pixelBuffer[out++] = palette[packed >> 4 & 3];
                        pixelBuffer[out++] = palette[packed >> 2 & 3];
                        pixelBuffer[out++] = palette[packed & 3];
                    }
                } else if (pixelFormat == 512) {
                    int count = total + ((total & 7) == 0 ? 0 : 8) >> 3;
                    int src = offset;
                    while (--count >= 0) {
                        byte packed = data[src++];
                        pixelBuffer[out++] = palette[packed >> 7 & 1];
                        pixelBuffer[out++] = palette[packed >> 6 & 1];
                        pixelBuffer[out++] = palette[packed >> 5 & 1];
                        pixelBuffer[out++] = palette[packed >> 4 & 1];
                        pixelBuffer[out++] = palette[packed >> 3 & 1];
                        pixelBuffer[out++] = palette[packed >> 2 & 1];
                        pixelBuffer[out++] = palette[packed >> 1 & 1];
                        pixelBuffer[out++] = palette[packed & 1];
                    }
                } else if (pixelFormat == 22018) {
                    int src = offset;
                    while (--total >= 0) {
                        pixelBuffer[out] = palette[data[src] & 0xff];
                        out++;
                        src++;
                    }
                } else if (pixelFormat == -23198) {
                    int src = offset;
                    while (--total >= 0) {
                        pixelBuffer[out++] = (data[src] & 0xff) << 24 | palette[data[src + 1] & 0xff] & 0xffffff;
                        src += 2;
                    }
                } else if (pixelFormat == -23978) {
                    // run-length encoded colors followed by run-length encoded alpha
                    int src = offset;
                    while (out < total) {
                        int value = data[src++] & 0xff;
                        if (value > 127) {
                            value -= 128;
                            while (value-- > 0) {
                                pixelBuffer[out++] = palette[data[src++] & 0xff];
                            }
                            continue;
                        }
                        int color = palette[data[src++] & 0xff];
                        while (value-- > 0) {
                            pixelBuffer[out++] = color;
                        }
                    }
                    int target = 0;
                    while (target < total) {
                        int value = data[src++] & 0xff;
                        if (value == 254) {
                            int run = data[src++] & 0xff;
                            int alpha = data[src++] & 0xff;
                            while (run-- > 0) {
                                pixelBuffer[target] = alpha << 24 | pixelBuffer[target] & 0xffffff;
                                target++;
                            }
                            continue;
                        }
                        pixelBuffer[target] = value << 24 | pixelBuffer[target] & 0xffffff;
                        target++;
                    }
                }
                decoded = true;
            }
        }
        return decoded;
    }

    public static int[] getScratchBuffer(int[] inUse) {
        int[] buffer;
        if (inUse != null && inUse == pixelBuffer) {
            if (inUse != null && inUse == scratchPixels) {
                buffer = null;
            } else {
                if (scratchPixels == null) {
                    scratchPixels = new int[24576];
                }
                buffer = scratchPixels;
            }
        } else {
            if (pixelBuffer == null) {
                pixelBuffer = new int[24576];
            }
            buffer = pixelBuffer;
        }
        return buffer;
    }

    static final int[] transformPixels(int[] source, int width, int height, int flags, int[] unused) {
        int srcPos = 0;
        int[] result;
        if ((flags & 7) == 0) {
            result = source;
        } else {
            result = getScratchBuffer(source);
            switch (flags & 7) {
                case 1:
                    {
                        int from = (height - 1) * width;
                        int to = width * height;
                        while (--height >= 0) {
                            int cols = width;
                            while (--cols >= 0) {
                                to--;
                                result[to] = source[from];
                                from++;
                            }
                            from -= width << 1;
                        }
                        break;
                    }
                case 2:
                    {
                        int to = (height - 1) * width;
                        while (--height >= 0) {
                            System.arraycopy(source, srcPos, result, to, width);
                            to -= width;
                            srcPos += width;
                        }
                        break;
                    }
                case 3:
                    {
                        int from = width * height - 1;
                        while (from >= 0) {
                            result[srcPos] = source[from];
                            from--;
                            srcPos++;
                        }
                        break;
                    }
                case 4:
                    {
                        int to = width * height;
                        int row = height;
                        while (--row >= 0) {
                            int cols = width;
                            int from = row;
                            while (--cols >= 0) {
                                to--;
                                result[to] = source[from];
                                from += height;
                            }
                        }
                        break;
                    }
                case 5:
                    {
                        int to = width * height;
                        int row = height;
                        while (--row >= 0) {
                            int cols = width;
                            int from = height - 1 - row;
                            while (--cols >= 0) {
                                to--;
                                result[to] = source[from];
                                from += height;
                            }
                        }
                        break;
                    }
                case 6:
                    {
                        int to = width * height;
                        int from = to - 1;
                        int row = height;
                        while (--row >= 0) {
                            int nextFrom = from - 1;
                            int cols = width;
                            while (--cols >= 0) {
                                to--;
                                result[to] = source[from];
                                from -= height;
                            }
                            from = nextFrom;
                        }
                        break;
                    }
                case 7:
                    {
                        int to = width * height;
                        int from = to - height;
                        int row = height;
                        while (--row >= 0) {
                            int nextFrom = from + 1;
                            int cols = width;
                            while (--cols >= 0) {
                                to--;
                                result[to] = source[from];
                                from -= height;
                            }
                            from = nextFrom;
                        }
                        break;
                    }
                default:
                    break;
            }
        }
        return result;
    }

    private static final int getBreakWidth(short[] breaks, int line) {
        return breaks[line * 3 + 2];
    }

    private void storeImage(int[] pixels, int width, int height, int palette, int module) {
        int size = width * height;
        if ((renderFlags & 1) == 0) {
            int index = 0;
            boolean transparent;
            while (true) {
                if (index >= size) {
                    transparent = false;
                    break;
                }
                if ((pixels[index] & ~0xffffff) != -16777216) {
                    transparent = true;
                    break;
                }
                index++;
            }
            cachedImages[palette][module] = Image.createRGBImage(pixels, width, height, transparent);
            return;
        }
        if (cachedPixels[palette][module] == null || cachedPixels[palette][module].length != size) {
            cachedPixels[palette][module] = new int[size];
        }
        System.arraycopy(pixels, 0, cachedPixels[palette][module], 0, size);
    }

    static void drawLine(int[] pixels, int width, int height, int blendMode, int x1, int y1, int x2, int y2, int color) {
        int alpha = color >>> 24;
        if (alpha != 0) {
            int minX;
            if (clipX > 0) {
                minX = clipX;
            } else {
                minX = 0;
            }
            int maxX;
            if (clipX + clipWidth < width) {
                maxX = clipX + clipWidth;
            } else {
                maxX = width;
            }
            int minY;
            if (clipY > 0) {
                minY = clipY;
            } else {
                minY = 0;
            }
            if (clipY + clipHeight < height) {
                height = clipY + clipHeight;
            }
            maxX--;
            height--;
            if ((x1 > x2 ? x1 : x2) >= minX && (x1 < x2 ? x1 : x2) <= maxX && (y1 > y2 ? y1 : y2) >= minY
                    && (y1 < y2 ? y1 : y2) <= height) {
                int dx = x2 - x1;
                int dy = y2 - y1;
                int minorMax;
                int majorEnd;
                int majorMin;
                int steep;
                int minor;
                int major;
                int majorMax;
                int minorMin;
                int minorEnd;
                // walk along the longer axis (Bresenham)
                if ((dy < 0 ? -dy : dy) > (dx < 0 ? -dx : dx)) {
                    minorMax = maxX;
                    minor = x1;
                    majorEnd = y2;
                    minorEnd = x2;
                    majorMin = minY;
                    steep = 1;
                    major = y1;
                    majorMax = height;
                    minorMin = minX;
                } else {
                    minorMax = height;
                    steep = 0;
                    minor = y1;
                    majorMax = maxX;
                    majorMin = minX;
                    majorEnd = x2;
                    minorMin = minY;
                    major = x1;
                    minorEnd = y2;
                }
                if (major > majorEnd) {
                    int swapMinor = minor;
                    minor = minorEnd;
                    minorEnd = swapMinor;
                    int swapMajor = major;
                    major = majorEnd;
                    majorEnd = swapMajor;
                }
                int span = majorEnd - major;
                int delta;
                if (minorEnd - minor < 0) {
                    delta = -(minorEnd - minor);
                } else {
                    delta = minorEnd - minor;
                }
                int error = span / 2;
                int stepDir;
                if (minor < minorEnd) {
                    stepDir = 1;
                } else {
                    stepDir = -1;
                }
                if (major < majorMin) {
                    for (; major < majorMin; major++) {
                        error -= delta;
                        if (error < 0) {
                            minor += stepDir;
                            error += span;
                        }
                    }
                    major = majorMin;
                }
                while (minor < minorMin || minor > minorMax) {
                    if (major >= majorEnd) {
                        return;
                    }
                    major++;
                    error -= delta;
                    if (error < 0) {
                        minor += stepDir;
                        error += span;
                    }
                }
                int count = (majorEnd < majorMax ? majorEnd : majorMax) - (major - 1);
                int step;
                int pos;
                int minorStep;
                if (steep != 0) {
                    pos = major * width + minor;
                    step = width;
                    minorStep = stepDir;
                } else {
                    pos = minor * width + major;
                    step = 1;
                    minorStep = width;
                    if (stepDir <= 0) {
                        minorStep = -width;
                    }
                }
                if (alpha == 255) {
                    while (--count >= 0) {
                        pixels[pos] = color;
                        pos += step;
                        error -= delta;
                        if (error < 0) {
                            minor += stepDir;
                            pos += minorStep;
                            error += span;
                            if (minor >= minorMin && minor <= minorMax) {
                                continue;
                            }
                            return;
                        }
                    }
                    return;
                }
                if (blendMode == 0) {
                    while (--count >= 0) {
                        int dstRb = pixels[pos] & 0xff00ff;
                        int dstG = pixels[pos] & 0xff00;
                        pixels[pos] = 0xff000000 | dstRb + (((0xff00ff & color) - dstRb) * alpha >> 8) & 0xff00ff
                                | dstG + (((0xff00 & color) - dstG) * alpha >> 8) & 0xff00;
                        pos += step;
                        error -= delta;
                        if (error < 0) {
                            minor += stepDir;
                            pos += minorStep;
                            error += span;
                            if (minor >= minorMin && minor <= minorMax) {
                                continue;
                            }
                            return;
                        }
                    }
                    return;
                }
                while (--count >= 0) {
                    int dstAlpha = pixels[pos] >>> 24;
                    if (dstAlpha == 0) {
                        pixels[pos] = color;
                    } else if (dstAlpha == 255) {
                        int dstRb = pixels[pos] & 0xff00ff;
                        int dstG = pixels[pos] & 0xff00;
                        pixels[pos] = 0xff000000 | dstRb + (((0xff00ff & color) - dstRb) * alpha >> 8) & 0xff00ff
                                | dstG + (((0xff00 & color) - dstG) * alpha >> 8) & 0xff00;
                    } else {
                        int outAlpha = 65025 - (255 - dstAlpha) * (255 - alpha) >> 8;
                        if (outAlpha == 0) {
                            pixels[pos] = 0;
                        } else {
                            int dstWeight = dstAlpha * (255 - alpha);
                            int red = (((pixels[pos] >> 16 & 0xff) * dstWeight >> 8) + (color >> 16 & 0xff) * alpha) / outAlpha;
                            int green = (((pixels[pos] >> 8 & 0xff) * dstWeight >> 8) + (color >> 8 & 0xff) * alpha) / outAlpha;
                            int blue = ((dstWeight * (pixels[pos] & 0xff) >> 8) + (color & 0xff) * alpha) / outAlpha;
                            if (red > 255) {
                                red = 255;
                            }
                            if (green > 255) {
                                green = 255;
                            }
                            if (blue > 255) {
                                blue = 255;
                            }
                            pixels[pos] = blue | (outAlpha << 24 | red << 16 | green << 8);
                        }
                    }
                    pos += step;
                    error -= delta;
                    if (error < 0) {
                        minor += stepDir;
                        pos += minorStep;
                        error += span;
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

    private int getGlyphOffsetX(int frame, int index) {
        int entry = partStart[frame] + index;
        return partOffsetX[entry];
    }

    private int getGlyphOffsetY(int frame, int index) {
        int entry = partStart[frame] + index;
        return partBoundsShort[entry];
    }

    private int getPartTableSize() {
        return partCounts == null ? 0 : partCounts.length;
    }

    private void updateLineSpacing() {
        if (textMode) {
            lineSpacing = lineHeight >> 2;
        } else {
            lineSpacing = getGlyphOffsetY(0, 2) - getGlyphOffsetY(0, 1);
        }
    }

    private void updateSpaceWidth() {
        if (textMode) {
            spaceWidth = 6;
            textFont.spaceWidth = spaceWidth;
        } else {
            spaceWidth = getGlyphOffsetX(mapChar(32), 0);
        }
    }

    private void allocateFlags(int count) {
        if (partTypes == null) {
            partTypes = new byte[count];
            for (int i = 0; i < count; i++) {
                partTypes[i] = 0;
            }
        }
        if (partColors == null) {
            partColors = new int[count];
        }
    }

    private int getPartCount(int frame) {
        return partCounts[frame] & 0xff;
    }

    private void updateCharSpacing() {
        if (textMode) {
            spacing = 1;
        } else {
            spacing = 0;
        }
    }

    private boolean isModuleDataLoaded(int module) {
        return rowOffsets == null ? false : moduleData != null;
    }

    private void ensureCache(int palette) {
        if ((renderFlags & 1) != 0) {
            if (cachedPixels == null) {
                cachedPixels = new int[paletteCount][][];
            }
            if (cachedPixels[palette] == null) {
                cachedPixels[palette] = new int[frameCount][];
            }
        } else {
            if (cachedImages == null) {
                cachedImages = new Image[paletteCount][];
            }
            if (cachedImages[palette] == null) {
                cachedImages[palette] = new Image[frameCount];
            }
        }
    }

    private int findFrameParams(int module) {
        if (this.frameParamIndex != null) {
            for (int i = 0; i < this.frameParamIndex.length; i += 2) {
                if (this.frameParamIndex[i] == module) {
                    return this.frameParamIndex[i + 1];
                }
            }
        }
        return -1;
    }

    private int[] decodeFrame(int module) {
        return isModuleDataLoaded(module) && decodePixels(moduleData, rowOffsets[module], frameWidths[module] & 0xffff, frameHeights[module] & 0xffff) ? pixelBuffer : null;
    }

    private int mapChar(int ch) {
        if (!textMode) {
            if (charMap == null) {
                ch = 0;
            } else {
                int bucket = ch % charMapBuckets;
                if (charMap[bucket][0] == ch) {
                    ch = charMap[bucket][1];
                } else {
                    int index = 2;
                    int length = charMap[bucket].length;
                    for (; index < length && charMap[bucket][index] != ch; index += 2) {}
                    if (index >= length) {
                        ch = 1;
                    } else {
                        ch = charMap[bucket][index + 1];
                    }
                }
            }
        }
        return ch;
    }

    private final int measureChar(int ch) {
        return textMode ? textFont.charWidth((char) ch) : getGlyphOffsetX(ch, 0);
    }

    final int charWidth(char ch) {
        return ch == ' ' ? spaceWidth : textMode ? textFont.charWidth(ch) : getGlyphOffsetX(mapChar(ch), 0);
    }

    public final int getGlyphAdvance(int anim) {
        return glyphAdvances[anim] & 0xff;
    }

    public final int getGlyphFlags(int anim, int frame) {
        return glyphPixels[glyphStart[anim] + frame] & 0xff;
    }

    final void flush() {
        pivotY = null;
        pivotX = null;
        frameWidths = null;
        frameHeights = null;
        partModuleIds = null;
        partCounts = null;
        glyphFlags = null;
        glyphAdvances = null;
        partStart = null;
        partBounds = null;
        partShortsB = null;
        boxBytes = null;
        boxShorts = null;
        partBytesB = null;
        partShortsAlt = null;
        partPrefix = null;
        moduleExtra = null;
        glyphStart = null;
        animData = null;
        if (altRows != null) {
            for (int i = 0; i < altRows.length; i++) {
                altRows[i] = null;
            }
            altRows = null;
        }
        if (palettes != null) {
            for (int i = 0; i < palettes.length; i++) {
                palettes[i] = null;
            }
            palettes = null;
        }
        clearPartCache();
        extraImages = null;
        cacheKeys = null;
        cacheSizes = null;
        cacheWidths = null;
        cacheHeights = null;
        cacheOffsets = null;
    }

    public final void preload(int palette, int first, int last, int flags) {
        ensureCache(palette);
        if (frameCount != 0) {
            int end = last == -1 ? frameCount - 1 : last;
            if ((formatFlags & 0x1000008) != 0) {
                int previousFrame = this.currentFrame;
                this.currentFrame = palette;
                if (gcEnabled) {
                    System.gc();
                }
                for (; first <= end; first++) {
                    if ((partTypes != null ? partTypes[first] : (byte) 0) == 0) {
                        int width = frameWidths[first] & 0xffff;
                        int height = frameHeights[first] & 0xffff;
                        if (width > 0 && height > 0) {
                            int[] pixels = decodeFrame(first);
                            if (pixels != null) {
                                storeImage(pixels, width, height, palette, first);
                            }
                        }
                    }
                }
                if (gcEnabled) {
                    System.gc();
                }
                this.currentFrame = previousFrame;
            }
            if (gcEnabled) {
                System.gc();
            }
        }
    }

    final void setTextFont(BitmapFont font) {
        textMode = true;
        textFont = font;
        updateSpaceWidth();
        if (textMode) {
            lineHeight = textFont.getHeight();
        } else {
            lineHeight = -getGlyphOffsetY(0, 0) + getGlyphOffsetY(0, 1);
        }
        updateLineSpacing();
        updateCharSpacing();
        lineIndex = 0;
        clipBottom = GameCanvasBase.screenHeight;
    }

    final void measureText(String text, char[] chars) {
        if (text != null || chars != null) {
            textWidth = 0;
            textHeight = lineHeight;
            int hasString;
            if (text != null) {
                hasString = 1;
            } else {
                hasString = 0;
            }
            int index = rangeStart >= 0 ? rangeStart : 0;
            int end = hasString != 0 ? rangeEnd >= 0 ? rangeEnd : text.length() : rangeEnd >= 0 ? rangeEnd : chars.length;
            boolean boldOn = this.bold;
            int lineWidth = 0;
            for (; index < end; index++) {
                char ch;
                if (hasString != 0) {
                    ch = text.charAt(index);
                } else {
                    ch = chars[index];
                }
                if (ch == '\\') {
                    index++;
                    if ((hasString != 0 ? text.charAt(index) : chars[index]) == '^') {
                        if (!boldOn) {
                            boldOn = true;
                        } else {
                            boldOn = false;
                        }
                    }
                } else {
                    int glyph;
                    if (ch > ' ' && !(textMode && ch == separatorChar)) {
                        glyph = mapChar(ch);
                    } else {
                        if (ch == ' ' || textMode && ch == separatorChar) {
                            if (ch == ' ') {
                                lineWidth += spaceWidth;
                            }
                            continue;
                        }
                        if (ch == ' ') {
                            lineWidth += spaceWidth;
                            continue;
                        }
                        if (ch == '\n') {
                            if (lineWidth > textWidth) {
                                textWidth = lineWidth;
                            }
                            textHeight += lineSpacing + lineHeight;
                            lineWidth = 0;
                            continue;
                        }
                        if (ch == '\u0001') {
                            index++;
                            continue;
                        }
                        if (ch != '\u0002') {
                            continue;
                        }
                        index++;
                        if (hasString != 0) {
                            glyph = text.charAt(index);
                        } else {
                            glyph = chars[index];
                        }
                    }
                    if (textMode) {
                        lineWidth = measureChar(hasString != 0 ? (int) text.charAt(index) : (int) chars[index]) + spacing + lineWidth;
                    } else {
                        lineWidth = measureChar(glyph) + spacing + lineWidth;
                    }
                    if (boldOn) {
                        lineWidth++;
                    }
                }
            }
            if (lineWidth > textWidth) {
                textWidth = lineWidth;
            }
            if (textWidth > 0) {
                textWidth -= spacing;
            }
        }
    }

    public final void drawFrame(Graphics g, int frame, int x, int y, int flags, int unusedA, int unusedB) {
        drawPartTable(g, frame, x, y, flags, unusedA, unusedB);
    }

    public final void drawGlyph(Graphics g, int anim, int frame, int x, int y, int flags, int unusedA, int unusedB) {
        int entry = glyphStart[anim] + frame;
        int slot = glyphFlags[entry] & 0xff;
        int offsetX = glyphOriginX[entry];
        int offsetY = glyphOriginY[entry];
        int transform = glyphFlagsA[entry] & 0xf;
        if ((flags & 1) != 0) {
            transform = transform & ~7 | flipXMap[transform & 7];
            offsetX = -offsetX;
        }
        if ((flags & 2) != 0) {
            transform = transform & ~7 | flipYMap[transform & 7];
            offsetY = -offsetY;
        }
        int drawOffsetY;
        if ((flags & 4) != 0) {
            transform = transform & ~7 | flipDiagMap[transform & 7];
            drawOffsetY = offsetX;
            offsetX = -offsetY;
        } else {
            drawOffsetY = offsetY;
        }
        drawFrame(g, slot, x + offsetX, y + drawOffsetY, transform, 0, 0);
    }

    public final void drawString(Graphics g, String text, int x, int y, int anchor) {
        drawText(g, text, x, y, anchor, true);
    }

    public final void drawWrapped(Graphics g, String text, short[] breaks, int x, int y, int firstLine, int lineCount, int anchor, int maxChars) {
        short totalLines = breaks[0];
        int height = lineHeight;
        if (lineCount == -1) {
            lineCount = totalLines;
        }
        if (firstLine + lineCount > totalLines) {
            lineCount = totalLines - firstLine;
        }
        int lineStep = lineSpacing + height;
        int top = (anchor & 0x20) != 0 ? y - (lineCount - 1) * lineStep : (anchor & 2) != 0 ? y - ((lineCount - 1) * lineStep >> 1) : y;
        savedFrame = currentFrame;
        boolean savedBold = this.bold;
        boolean savedUnderline = this.underline;
        if (maxChars >= 0) {
            int lineStart;
            if (firstLine > 0) {
                lineStart = getBreakIndex(breaks, firstLine - 1);
            } else {
                lineStart = 0;
            }
            rangeLimit = lineStart;
            rangeLimit = lineStart + maxChars;
        }
        int clipTop = GameCanvasBase.getGraphicsY(g);
        int clipEnd = GameCanvasBase.getGraphicsHeight(g) + clipTop;
        int visibleTop = clipTop - lineStep;
        int visibleBottom = clipEnd + lineStep;
        for (int line = 0; firstLine < totalLines && line <= lineCount - 1; line++, firstLine++) {
            rangeStart = firstLine > 0 ? getBreakIndex(breaks, firstLine - 1) : 0;
            rangeEnd = getBreakIndex(breaks, firstLine);
            if (rangeStart < text.length() && text.charAt(rangeStart) == '\n') {
                rangeStart++;
            }
            int lineY = line * lineStep + top;
            if (lineY >= visibleTop) {
                if (lineY > visibleBottom) {
                    break;
                }
                if (textMode) {
                    if (lineY < 0) {
                        continue;
                    }
                    if (lineY > clipBottom) {
                        break;
                    }
                }
                int lineX;
                if ((anchor & 0x2b) != 0) {
                    if ((anchor & 8) != 0) {
                        lineX = x - getBreakWidth(breaks, firstLine);
                    } else if ((anchor & 1) != 0) {
                        lineX = x - (getBreakWidth(breaks, firstLine) >> 1);
                    } else {
                        lineX = x;
                    }
                    if ((anchor & 0x20) != 0) {
                        lineY -= lineHeight;
                    } else if ((anchor & 2) != 0) {
                        lineY -= lineHeight >> 1;
                    }
                } else {
                    lineX = x;
                }
                // per-line style: palette in the low 12 bits, bold and underline flags above
                short style = breaks[firstLine * 3 + 3];
                this.bold = (style & 0x1000) != 0;
                this.underline = (style & 0x2000) != 0;
                setFillColor(style & 0xfff);
                drawText(g, text, lineX, lineY, 0, false);
            }
        }
        rangeStart = -1;
        rangeEnd = -1;
        rangeLimit = -1;
        currentFrame = savedFrame;
        this.bold = savedBold;
        this.underline = savedUnderline;
    }

    final void clearCaches(boolean unused) {
        extraModuleData = null;
        extraModuleTables = null;
        palettes = null;
        moduleData = null;
        rowOffsets = null;
        if (gcEnabled) {
            System.gc();
        }
    }

    // Re-encodes 8-bit module data with run-length encoding.
    public final void compressModules(boolean unused, byte[] unusedData) {
        if (rowPalettes != null && pixelFormat == 22018) {
            byte[] packed = new byte[this.moduleData.length];
            int packedLength = 0;
            for (int module = 0; module < frameCount; module++) {
                byte[] source = this.moduleData;
                int src = rowOffsets[module];
                int remaining = module + 1 == rowOffsets.length ? this.moduleData.length - rowOffsets[module] : rowOffsets[module + 1] - rowOffsets[module];
                int[] literals = getScratchBuffer((int[]) null);
                src--;
                int dst = packedLength;
                int inRun = 0;
                int count = 0;
                byte previous = -1;
                while (--remaining >= 0) {
                    src++;
                    byte current = source[src];
                    if (inRun == 0) {
                        if (previous == current) {
                            int literalCount = count - 1;
                            if (literalCount > 0) {
                                packed[dst] = (byte) (literalCount | 0x80);
                                int literal = -1;
                                do {
                                    dst++;
                                    literal++;
                                    packed[dst] = (byte) literals[literal];
                                } while (--literalCount > 0);
                                dst++;
                            }
                            inRun = 1;
                            count = 2;
                        } else {
                            int next;
                            if (count == 127) {
                                packed[dst] = (byte) (count | 0x80);
                                int literal = -1;
                                do {
                                    dst++;
                                    literal++;
                                    packed[dst] = (byte) literals[literal];
                                } while (--count > 0);
                                dst++;
                                next = 0;
                            } else {
                                next = count;
                            }
                            count = next + 1;
                            literals[next] = current;
                        }
                    } else if (previous == current && count != 127) {
                        count++;
                    } else {
                        packed[dst++] = (byte) count;
                        packed[dst++] = previous;
                        literals[0] = current;
                        inRun = 0;
                        count = 1;
                    }
                    previous = current;
                }
                if (inRun == 0) {
                    if (count > 0) {
                        packed[dst] = (byte) (count | 0x80);
                        int literal = -1;
                        do {
                            dst++;
                            literal++;
                            packed[dst] = (byte) literals[literal];
                        } while (--count > 0);
                        dst++;
                    }
                } else {
                    packed[dst++] = (byte) count;
                    packed[dst++] = previous;
                }
                int written = dst - packedLength;
                rowOffsets[module] = packedLength;
                packedLength += written;
            }
            byte[] trimmed = new byte[packedLength];
            System.arraycopy(packed, 0, trimmed, 0, packedLength);
            this.moduleData = null;
            this.moduleData = trimmed;
            pixelFormat = 22258;
        }
    }

    public final void load(byte[] data, int unused) {
        if (data != null) {
            try {
                if (gcEnabled) {
                    System.gc();
                }
                // skip the two-byte version header
                int pos = 2;
                formatFlags = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 24);
                frameCount = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                if (frameCount > 0) {
                    if ((formatFlags & 0x20) != 0) {
                        this.pivotX = new short[frameCount];
                        this.pivotY = new short[frameCount];
                    }
                    this.frameWidths = new short[frameCount];
                    this.frameHeights = new short[frameCount];
                    if ((formatFlags & 4) != 0) {
                        partMirrors = new byte[frameCount];
                    }
                    int hasPivot = 0;
                    int paramTotal = 0;
                    int hasSize = 0;
                    int paramModules = 0;
                    int hasColor = 0;
                    short[][] moduleParams = null;
                    for (int module = 0; module < frameCount; module++) {
                        int hasGradient;
                        int hasArcParams;
                        int hasTriangleParams;
                        int type = data[pos] & 0xff;
                        if (type == 0) {
                            pos++;
                            hasSize = 1;
                            if ((formatFlags & 4) != 0) {
                                partMirrors[module] = data[pos];
                                pos++;
                            }
                            hasGradient = 0;
                            hasPivot = 1;
                            hasArcParams = 0;
                            hasTriangleParams = 0;
                            hasColor = 0;
                        } else if (type == 255) {
                            allocateFlags(frameCount);
                            partTypes[module] = 1;
                            hasSize = 1;
                            pos++;
                            hasGradient = 0;
                            hasPivot = 0;
                            hasArcParams = 0;
                            hasTriangleParams = 0;
                            hasColor = 1;
                        } else if (type == 254) {
                            allocateFlags(frameCount);
                            partTypes[module] = 2;
                            hasSize = 1;
                            pos++;
                            hasGradient = 0;
                            hasPivot = 0;
                            hasArcParams = 0;
                            hasTriangleParams = 0;
                            hasColor = 1;
                        } else if (type == 253) {
                            allocateFlags(frameCount);
                            partTypes[module] = 5;
                            hasSize = 1;
                            pos++;
                            hasGradient = 0;
                            hasPivot = 0;
                            hasArcParams = 0;
                            hasTriangleParams = 0;
                            hasColor = 0;
                        } else if (type == 252) {
                            allocateFlags(frameCount);
                            partTypes[module] = 3;
                            hasSize = 1;
                            pos++;
                            hasGradient = 0;
                            hasPivot = 0;
                            hasArcParams = 1;
                            hasTriangleParams = 0;
                            hasColor = 1;
                        } else if (type == 251) {
                            allocateFlags(frameCount);
                            partTypes[module] = 4;
                            hasSize = 1;
                            pos++;
                            hasGradient = 0;
                            hasPivot = 0;
                            hasArcParams = 1;
                            hasTriangleParams = 0;
                            hasColor = 1;
                        } else if (type == 250) {
                            allocateFlags(frameCount);
                            partTypes[module] = 6;
                            hasSize = 0;
                            pos++;
                            hasGradient = 0;
                            hasPivot = 0;
                            hasArcParams = 0;
                            hasTriangleParams = 1;
                            hasColor = 1;
                        } else if (type == 249) {
                            allocateFlags(frameCount);
                            partTypes[module] = 7;
                            hasSize = 0;
                            pos++;
                            hasGradient = 0;
                            hasPivot = 0;
                            hasArcParams = 0;
                            hasTriangleParams = 1;
                            hasColor = 1;
                        } else if (type == 248) {
                            allocateFlags(frameCount);
                            partTypes[module] = 8;
                            hasSize = 1;
                            pos++;
                            hasGradient = 0;
                            hasPivot = 0;
                            hasArcParams = 0;
                            hasTriangleParams = 0;
                            hasColor = 1;
                        } else if (type == 247) {
                            allocateFlags(frameCount);
                            partTypes[module] = 9;
                            hasArcParams = 0;
                            hasPivot = 0;
                            hasSize = 1;
                            hasColor = 1;
                            hasTriangleParams = 0;
                            pos++;
                            hasGradient = 1;
                        } else {
                            hasGradient = 0;
                            hasArcParams = 0;
                            hasTriangleParams = 0;
                        }
                        if (hasColor != 0) {
                            partColors[module] = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 24);
                        }
                        if (hasGradient != 0) {
                            if (moduleParams == null) {
                                moduleParams = new short[frameCount][];
                            }
                            short[] params = new short[3];
                            int packedColor = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 24);
                            params[0] = (short) packedColor;
                            params[1] = (short) (packedColor >> 16);
                            params[2] = (short) data[pos++];
                            moduleParams[module] = params;
                            paramTotal += 3;
                            paramModules++;
                        }
                        if (hasPivot != 0 && (formatFlags & 0x20) != 0) {
                            pivotX[module] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                            pivotY[module] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                        }
                        if (hasSize != 0) {
                            if ((formatFlags & 0x10) == 0) {
                                frameWidths[module] = (short) (data[pos++] & 0xff);
                                frameHeights[module] = (short) (data[pos++] & 0xff);
                            } else {
                                frameWidths[module] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                                frameHeights[module] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                            }
                        }
                        if (hasArcParams != 0) {
                            if (moduleParams == null) {
                                moduleParams = new short[frameCount][];
                            }
                            short[] params = new short[2];
                            params[0] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                            params[1] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                            moduleParams[module] = params;
                            paramTotal += 2;
                            paramModules++;
                        }
                        if (hasTriangleParams != 0) {
                            if (moduleParams == null) {
                                moduleParams = new short[frameCount][];
                            }
                            short[] params = new short[4];
                            params[0] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                            params[1] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                            params[2] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                            params[3] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                            moduleParams[module] = params;
                            paramTotal += 4;
                            paramModules++;
                        }
                    }
                    if (paramModules > 0) {
                        // flatten the per-module parameters into frameParams, indexed by frameParamIndex
                        frameParams = new short[paramTotal];
                        frameParamIndex = new short[paramModules << 1];
                        int indexed = 0;
                        int written = 0;
                        for (int module = 0; module < frameCount; module++, module = (short) module) {
                            int length;
                            if (partTypes[module] != 3 && partTypes[module] != 4) {
                                if (partTypes[module] != 6 && partTypes[module] != 7) {
                                    if (partTypes[module] == 9) {
                                        length = 3;
                                    } else {
                                        length = -1;
                                    }
                                } else {
                                    length = 4;
                                }
                            } else {
                                length = 2;
                            }
                            if (length > 0) {
                                frameParamIndex[indexed << 1] = (short) module;
                                frameParamIndex[(indexed << 1) + 1] = (short) written;
                                for (int j = 0; j < length; j++) {
                                    frameParams[written] = moduleParams[module][j];
                                    written++;
                                    written = (short) written;
                                }
                                moduleParams[module] = null;
                                indexed++;
                            }
                        }
                    }
                }
                short entryCount = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                if (entryCount > 0) {
                    this.partModuleIds = new byte[entryCount];
                    this.partOffsetX = new short[entryCount];
                    this.partBoundsShort = new short[entryCount];
                    partFlipsA = new byte[entryCount];
                    int entry = 0;
                    while (entry < entryCount) {
                        partModuleIds[entry] = data[pos++];
                        if ((formatFlags & 0x400) == 0) {
                            partOffsetX[entry] = (short) data[pos++];
                            partBoundsShort[entry] = (short) data[pos++];
                        } else {
                            partOffsetX[entry] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                            partBoundsShort[entry] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                        }
                        partFlipsA[entry] = data[pos++];
                        entry++;
                    }
                }
                if ((formatFlags & 0x8000) != 0) {
                    short rectCount = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                    if ((formatFlags & 0x400) == 0) {
                        partBytesB = new byte[rectCount << 2];
                        System.arraycopy(data, pos, partBytesB, 0, rectCount << 2);
                        pos = (rectCount << 2) + pos;
                    } else {
                        partShortsAlt = new short[rectCount << 2];
                        pos = readShorts(data, pos, partShortsAlt, 0, rectCount << 2, false);
                    }
                }
                short partTableCount = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                if (partTableCount > 0) {
                    this.partCounts = new byte[partTableCount];
                    this.partStart = new short[partTableCount];
                    if ((formatFlags & 0x8000) != 0) {
                        partPrefix = new short[partTableCount + 1];
                    }
                    short prefix = 0;
                    for (int part = 0; part < partTableCount; part++) {
                        partCounts[part] = data[pos++];
                        partStart[part] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                        if ((formatFlags & 0x8000) != 0 && (formatFlags & 0x8000) != 0) {
                            partPrefix[part] = prefix;
                            prefix += data[pos++];
                        }
                    }
                    if ((formatFlags & 0x8000) != 0) {
                        partPrefix[partPrefix.length - 1] = prefix;
                    }
                    if ((formatFlags & 0x1000) == 0) {
                        int boundsSize = partTableCount << 2;
                        if ((formatFlags & 0x400) == 0) {
                            this.partBounds = new byte[boundsSize];
                            int i = 0;
                            while (i < boundsSize) {
                                this.partBounds[i] = data[pos];
                                i++;
                                pos++;
                            }
                        } else {
                            this.partShortsB = new short[boundsSize];
                            int i = 0;
                            while (i < boundsSize) {
                                partShortsB[i] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                                i++;
                            }
                        }
                    }
                }
                short animFrameCount = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                if (animFrameCount > 0) {
                    this.glyphFlags = new byte[animFrameCount];
                    this.glyphPixels = new byte[animFrameCount];
                    this.glyphOriginX = new byte[animFrameCount];
                    this.glyphOriginY = new byte[animFrameCount];
                    glyphFlagsA = new byte[animFrameCount];
                    int i = 0;
                    while (i < animFrameCount) {
                        glyphFlags[i] = data[pos++];
                        glyphPixels[i] = data[pos++];
                        glyphOriginX[i] = data[pos++];
                        glyphOriginY[i] = data[pos++];
                        glyphFlagsA[i] = data[pos++];
                        i++;
                    }
                }
                short animCount = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                if (animCount > 0) {
                    this.glyphAdvances = new byte[animCount];
                    this.glyphStart = new short[animCount];
                    int i = 0;
                    while (i < animCount) {
                        glyphAdvances[i] = data[pos++];
                        glyphStart[i] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                        i++;
                    }
                }
                if (frameCount <= 0) {
                    if (gcEnabled) {
                        System.gc();
                    }
                } else {
                    if ((formatFlags & 0x1000000) != 0 && (formatFlags & 0x1000000) != 0 && pos < data.length) {
                        short paletteFormat = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                        paletteCount = data[pos++] & 0xff;
                        paletteSize = data[pos++] & 0xff;
                        if (paletteSize == 0) {
                            paletteSize = 256;
                        }
                        if (palettes == null) {
                            palettes = new int[16][];
                        }
                        for (int palette = 0; palette < paletteCount; palette++) {
                            palettes[palette] = new int[paletteSize];
                            if (paletteFormat == -30584) {
                                // ARGB 8888
                                for (int i = 0; i < paletteSize; i++) {
                                    int color = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 24);
                                    if ((~0xffffff & color) != -16777216) {
                                        hasTransparency = true;
                                        if ((~0xffffff & color) != 0) {
                                            hasAlpha = true;
                                        }
                                    }
                                    palettes[palette][i] = color;
                                }
                            } else if (paletteFormat == 17476) {
                                // ARGB 4444
                                for (int i = 0; i < paletteSize; i++) {
                                    short value = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                                    if ((0xf000 & value) != 61440) {
                                        hasTransparency = true;
                                        if ((0xf000 & value) != 0) {
                                            hasAlpha = true;
                                        }
                                    }
                                    palettes[palette][i] = value & 0xf | ((0xf000 & value) << 16 | (0xf000 & value) << 12
                                            | (value & 0xf00) << 12 | (value & 0xf00) << 8 | (value & 0xf0) << 8
                                            | (value & 0xf0) << 4 | (value & 0xf) << 4);
                                }
                            } else if (paletteFormat == 21781) {
                                // ARGB 1555
                                for (int i = 0; i < paletteSize; i++) {
                                    short value = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                                    int alpha = -16777216;
                                    if ((0x8000 & value) != 32768) {
                                        alpha = 0;
                                        hasTransparency = true;
                                    }
                                    int color = (value & 0x1f) << 3 | (alpha | (value & 0x7c00) << 9 | (value & 0x3e0) << 6);
                                    if (color == 16253176) {
                                        color = 16711935;
                                    }
                                    palettes[palette][i] = color;
                                }
                            } else if (paletteFormat == 25861) {
                                // RGB 565 with magenta as the transparent key
                                for (int i = 0; i < paletteSize; i++) {
                                    short value = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                                    int alpha = -16777216;
                                    if ((0xffff & value) == 63519) {
                                        alpha = 0;
                                        hasTransparency = true;
                                    }
                                    int color = (value & 0x1f) << 3 | (alpha | (0xf800 & value) << 8 | (value & 0x7e0) << 5);
                                    if (color == 16253176) {
                                        color = 16711935;
                                    }
                                    palettes[palette][i] = color;
                                }
                            } else if (paletteFormat == -30712) {
                                // RGB 888 with magenta as the transparent key
                                hasAlpha = false;
                                for (int i = 0; i < paletteSize; i++) {
                                    int color = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16);
                                    if (color == 16711935) {
                                        hasTransparency = true;
                                    } else {
                                        color |= 0xff000000;
                                    }
                                    palettes[palette][i] = color;
                                }
                            }
                        }
                        pixelFormat = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                        if (pixelFormat == -23978 || pixelFormat == -23198) {
                            hasTransparency = true;
                            hasAlpha = true;
                        }
                        if (pixelFormat == 25840 || pixelFormat == -22976) {
                            int remaining = paletteSize - 1;
                            indexMask = 1;
                            indexShift = 0;
                            while (remaining != 0) {
                                remaining >>= 1;
                                indexMask <<= 1;
                                indexShift++;
                            }
                            indexMask--;
                        }
                        if (frameCount > 0) {
                            rowOffsets = new int[frameCount];
                            int cursor = pos;
                            int total = 0;
                            for (int module = 0; module < frameCount; module++) {
                                int size;
                                if ((formatFlags & 0x80) != 0) {
                                    size = (data[cursor++] & 0xff) + ((data[cursor++] & 0xff) << 8) + ((data[cursor++] & 0xff) << 16) + ((data[cursor++] & 0xff) << 24);
                                } else {
                                    size = (data[cursor++] & 0xff) + ((data[cursor++] & 0xff) << 8);
                                }
                                rowOffsets[module] = total;
                                total += size;
                                cursor += size;
                            }
                            moduleData = new byte[total];
                            for (int module = 0; module < frameCount; module++) {
                                int size;
                                if ((formatFlags & 0x80) != 0) {
                                    size = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 24);
                                } else {
                                    size = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
                                }
                                System.arraycopy(data, pos, moduleData, rowOffsets[module], size);
                                pos += size;
                            }
                        }
                    }
                    altRows = new short[16][];
                    remapIndex = -1;
                    if ((formatFlags & 0x1000) != 0) {
                        // bounds are not stored in the file; compute them from the frame contents
                        int partTotal = getPartTableSize();
                        if (partTotal > 0) {
                            if ((formatFlags & 0x400) == 0 && (renderFlags & 4) == 0) {
                                this.partBounds = new byte[partTotal << 2];
                                int part = 0;
                                int out = 0;
                                while (part < partTotal) {
                                    computePartBounds(scratchInts, part, 0, 0, 0, false);
                                    partBounds[out++] = (byte) scratchInts[0];
                                    partBounds[out++] = (byte) scratchInts[1];
                                    partBounds[out++] = (byte) (scratchInts[2] - scratchInts[0]);
                                    partBounds[out++] = (byte) (scratchInts[3] - scratchInts[1]);
                                    part++;
                                }
                            } else {
                                this.partShortsB = new short[partTotal << 2];
                                int part = 0;
                                int out = 0;
                                while (part < partTotal) {
                                    computePartBounds(scratchInts, part, 0, 0, 0, false);
                                    partShortsB[out++] = (short) scratchInts[0];
                                    partShortsB[out++] = (short) scratchInts[1];
                                    partShortsB[out++] = (short) (scratchInts[2] - scratchInts[0]);
                                    partShortsB[out++] = (short) (scratchInts[3] - scratchInts[1]);
                                    part++;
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
            } catch (Exception e) {
                // malformed data leaves the sprite partially loaded
            }
        }
    }

    final void renderPart(int[] out, int part, int x, int y, int flags) {
        computeBounds(out, 2, 0, 0, 0, false, false);
    }

    public final void computeFrameBounds(int[] out, int anim, int frame, int x, int y, int flags) {
        boundsLeft = Integer.MAX_VALUE;
        boundsTop = Integer.MAX_VALUE;
        boundsRight = Integer.MIN_VALUE;
        boundsBottom = Integer.MIN_VALUE;
        measuring = 1;
        drawGlyph((Graphics) null, anim, frame, 0, 0, 0, 0, 0);
        measuring = 0;
        out[0] = boundsLeft;
        out[1] = boundsTop;
        out[2] = boundsRight;
        out[3] = boundsBottom;
    }

    public final void computePartBounds(int[] out, int frame, int x, int y, int flags, boolean unused) {
        computeBounds(out, frame, 0, y, 0, false, true);
    }

    public final void setCharMap(short[] map) {
        if (!textMode) {
            charMapBuckets = map[0];
            charMap = new short[charMapBuckets][];
            int bucket = 0;
            int pos = 1;
            while (bucket < charMapBuckets) {
                charMap[bucket] = new short[2];
                charMap[bucket][0] = map[pos++];
                charMap[bucket][1] = map[pos++];
                bucket++;
            }
            // remaining entries add collision chains to buckets
            while (pos < map.length) {
                short target = map[pos++];
                short extra = map[pos++];
                short[] entries = new short[(extra << 1) + 2];
                entries[0] = charMap[target][0];
                entries[1] = charMap[target][1];
                int i = 0;
                while (i < extra) {
                    entries[(i << 1) + 2] = map[pos++];
                    entries[(i << 1) + 3] = map[pos++];
                    i++;
                }
                charMap[target] = entries;
            }
            if (textMode) {
                originX = 0;
                updateLineSpacing();
                updateSpaceWidth();
                updateCharSpacing();
            } else {
                originX = -getGlyphOffsetY(0, 0);
                lineHeight = getGlyphOffsetY(0, 1) + originX;
                updateLineSpacing();
                updateSpaceWidth();
            }
        }
    }

    public final int[] getPartPoints(int frame, int[] unused, int x, int y) {
        int count = getPartCount(frame);
        int found = 0;
        for (int i = 0; i < count; i++) {
            int entry = partStart[frame] + i;
            int entryFlags = partFlipsA[entry] & 0xff;
            int module = partModuleIds[entry] & 0xff;
            if ((entryFlags & 0x10) == 0 && (partTypes != null ? partTypes[module] : (byte) 0) == 5 && (-1 == -1 || -1 == module)) {
                found++;
            }
        }
        int[] points;
        if (found > 0) {
            points = new int[found << 1];
            int total = getPartCount(frame);
            int out = 0;
            for (int i = 0; i < total; i++) {
                int entry = partStart[frame] + i;
                int entryFlags = partFlipsA[entry] & 0xff;
                int module = partModuleIds[entry] & 0xff;
                if ((entryFlags & 0x10) == 0 && (partTypes != null ? partTypes[module] : (byte) 0) == 5) {
                    points[out] = getGlyphOffsetX(frame, i);
                    points[out + 1] = getGlyphOffsetY(frame, i);
                    out += 2;
                }
            }
        } else {
            points = null;
        }
        return points;
    }

    // Returns line breaks as [count, (endIndex, width, style) ...].
    public final short[] wrapText(String text, int maxWidth, boolean unused) {
        if (lineBreaks == null) {
            lineBreaks = new short[100];
        }
        int length = text.length();
        short[] result;
        if (textMode) {
            boolean boldOn = this.bold;
            boolean underlineOn = this.underline;
            int palette = this.currentFrame;
            short lineWidth = 0;
            int lineStyle = palette & 0xfff | (boldOn ? 4096 : 0) | (underlineOn ? 8192 : 0);
            int out = 1;
            for (int index = 0; index < length; index++) {
                char ch = text.charAt(index);
                if (ch == '\n') {
                    lineBreaks[out++] = (short) index;
                    lineBreaks[out++] = lineWidth;
                    lineBreaks[out++] = (short) lineStyle;
                    lineStyle = palette & 0xfff | (boldOn ? 4096 : 0) | (underlineOn ? 8192 : 0);
                    lineWidth = 0;
                } else if (ch == '\\') {
                    index++;
                    char code = text.charAt(index);
                    if (code == '^') {
                        if (!boldOn) {
                            boldOn = true;
                        } else {
                            boldOn = false;
                        }
                    } else if (code == '_') {
                        if (!underlineOn) {
                            underlineOn = true;
                        } else {
                            underlineOn = false;
                        }
                    } else {
                        int value = (code & 0xff) - 48;
                        if (value < paletteCount) {
                            palette = value;
                        }
                    }
                } else {
                    lineWidth += measureChar(ch) + spacing;
                    if (lineWidth > maxWidth) {
                        lineBreaks[out++] = (short) index;
                        lineBreaks[out++] = (short) (lineWidth - measureChar(ch) - spacing);
                        lineBreaks[out++] = (short) lineStyle;
                        lineStyle = palette & 0xfff | (boldOn ? 4096 : 0) | (underlineOn ? 8192 : 0);
                        index--;
                        lineWidth = 0;
                    }
                }
            }
            lineBreaks[out++] = (short) length;
            lineBreaks[out++] = lineWidth;
            lineBreaks[out++] = (short) lineStyle;
            lineBreaks[0] = (short) ((short) out / 3);
            result = lineBreaks;
        } else {
            // style at the last possible break point
            boolean savedBold = this.bold;
            boolean savedUnderline = this.underline;
            int savedPalette = this.currentFrame;
            int canBreak = 0;
            boolean boldOn = this.bold;
            boolean underlineOn = this.underline;
            int palette = this.currentFrame;
            short lineWidth = 0;
            short lastSpace = 0;
            short wordWidth = 0;
            int lineStyle = palette & 0xfff | (boldOn ? 4096 : 0) | (underlineOn ? 8192 : 0);
            int out = 1;
            for (int index = 0; index < length; index++) {
                char ch = text.charAt(index);
                if (ch != ' ' && (!textMode || ch != separatorChar)) {
                    if (ch == '\\') {
                        index++;
                        char code = text.charAt(index);
                        if (code == '^') {
                            if (!boldOn) {
                                boldOn = true;
                            } else {
                                boldOn = false;
                            }
                        } else if (code == '_') {
                            if (!underlineOn) {
                                underlineOn = true;
                            } else {
                                underlineOn = false;
                            }
                        } else {
                            int value = (code & 0xff) - 48;
                            if (value < paletteCount) {
                                palette = value;
                            }
                        }
                    } else if (ch == '\n') {
                        lineBreaks[out++] = (short) index;
                        lineBreaks[out++] = lineWidth;
                        lineBreaks[out++] = (short) lineStyle;
                        lineStyle = palette & 0xfff | (boldOn ? 4096 : 0) | (underlineOn ? 8192 : 0);
                        lineWidth = 0;
                        wordWidth = 0;
                    } else {
                        int glyph;
                        if (ch < ' ') {
                            if (ch == '\u0001') {
                                index++;
                                continue;
                            }
                            if (ch != '\u0002') {
                                continue;
                            }
                            index++;
                            glyph = text.charAt(index);
                        } else {
                            glyph = mapChar(ch);
                        }
                        int advance;
                        if (textMode) {
                            advance = measureChar(text.charAt(index)) + spacing;
                        } else {
                            if (glyph > getPartTableSize()) {
                                glyph = 0;
                            }
                            advance = measureChar(glyph) + spacing;
                        }
                        if (boldOn) {
                            advance++;
                        }
                        wordWidth += (short) advance;
                        lineWidth = (short) ((short) advance + lineWidth);
                        if (lineWidth > maxWidth && canBreak != 0) {
                            for (int back = lastSpace; back >= 0 && (text.charAt(back) == ' ' || textMode && glyph == separatorChar); back--) {
                                if (text.charAt(back) == ' ') {
                                    lineWidth -= (short) spaceWidth;
                                }
                            }
                            lineBreaks[out++] = (short) (lastSpace + 1);
                            lineBreaks[out++] = (short) (lineWidth - wordWidth);
                            lineBreaks[out++] = (short) lineStyle;
                            boldOn = savedBold;
                            canBreak = 0;
                            lineWidth = 0;
                            lineStyle = savedPalette & 0xfff | (savedBold ? 4096 : 0) | (savedUnderline ? 8192 : 0);
                            palette = savedPalette;
                            underlineOn = savedUnderline;
                            index = lastSpace;
                        }
                    }
                } else {
                    if (ch == ' ') {
                        lineWidth = (short) ((short) spaceWidth + lineWidth);
                    }
                    lastSpace = (short) index;
                    if (lineWidth > maxWidth) {
                        int back = lastSpace;
                        int next;
                        while (true) {
                            if (back < 0) {
                                next = lastSpace;
                                break;
                            }
                            if (text.charAt(back) != ' ' && (!textMode || text.charAt(back) != separatorChar)) {
                                next = lastSpace;
                                break;
                            }
                            if (text.charAt(back) == ' ') {
                                lineWidth -= (short) spaceWidth;
                            }
                            back--;
                        }
                        for (; next < length && (text.charAt(next) == ' ' || textMode && text.charAt(next) == separatorChar); next++, next = (short) next) {}
                        lastSpace = (short) (next - 1);
                        lineBreaks[out++] = (short) (lastSpace + 1);
                        lineBreaks[out++] = (short) lineWidth;
                        lineBreaks[out++] = (short) lineStyle;
                        lineStyle = palette & 0xfff | (boldOn ? 4096 : 0) | (underlineOn ? 8192 : 0);
                        savedBold = boldOn;
                        lineWidth = 0;
                        canBreak = 0;
                        savedPalette = palette;
                        index = lastSpace;
                        wordWidth = 0;
                        savedUnderline = underlineOn;
                        continue;
                    }
                    savedBold = boldOn;
                    wordWidth = 0;
                    canBreak = 1;
                    savedUnderline = underlineOn;
                    savedPalette = palette;
                }
            }
            lineBreaks[out++] = (short) length;
            lineBreaks[out++] = lineWidth;
            lineBreaks[out++] = (short) lineStyle;
            lineBreaks[0] = (short) ((short) out / 3);
            result = lineBreaks;
        }
        return result;
    }

    final int getPartWidth(int part) {
        return (formatFlags & 0x400) == 0 && (renderFlags & 4) == 0 ? partBounds[(part << 2) + 2] & 0xff : partShortsB[(part << 2) + 2] & 0xffff;
    }

    final int getGlyphSlot(int anim, int frame) {
        int entry = glyphStart[anim] + frame;
        return glyphFlags[entry] & 0xff;
    }

    final void clearPartCache() {
        if ((renderFlags & 1) != 0) {
            if (cachedPixels != null) {
                for (int palette = 0; palette < cachedPixels.length; palette++) {
                    if (cachedPixels[palette] != null) {
                        for (int module = 0; module < cachedPixels[palette].length; module++) {
                            cachedPixels[palette][module] = null;
                        }
                        cachedPixels[palette] = null;
                    }
                }
                cachedPixels = null;
            }
        } else if (cachedImages != null) {
            for (int palette = 0; palette < cachedImages.length; palette++) {
                cachedImages[palette] = null;
            }
            cachedImages = null;
        }
    }

    final void drawPartTable(Graphics g, int frame, int x, int y, int flags, int unusedA, int unusedB) {
        int count = getPartCount(frame);
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                int entry = partStart[frame] + i;
                int transform = partFlipsA[entry] & 0xff;
                int module = partModuleIds[entry] & 0xff;
                int sizeModule;
                if (remapIndex >= 0) {
                    sizeModule = altRows[remapIndex][module];
                } else {
                    sizeModule = module;
                }
                int width = frameWidths[sizeModule] & 0xffff;
                int height = frameHeights[sizeModule] & 0xffff;
                short offsetX = partOffsetX[entry];
                int offsetY = partBoundsShort[entry];
                if ((transform & 4) != 0) {
                    int swap = width;
                    width = height;
                    height = swap;
                }
                int posX;
                if ((flags & 1) != 0) {
                    transform = transform & ~7 | flipXMap[transform & 7];
                    posX = -offsetX - width;
                } else {
                    posX = offsetX;
                }
                if ((flags & 2) != 0) {
                    transform = transform & ~7 | flipYMap[transform & 7];
                    offsetY = -offsetY - height;
                }
                if ((flags & 4) != 0) {
                    transform = transform & ~7 | flipDiagMap[transform & 7];
                    int swap = posX;
                    posX = -offsetY - height;
                    offsetY = swap;
                }
                int drawX = posX + x;
                int drawY = y + offsetY;
                int drawTransform = transform & 0xf;
                if (remapIndex >= 0) {
                    module = altRows[remapIndex][module];
                }
                int moduleWidth = frameWidths[module] & 0xffff;
                int moduleHeight = frameHeights[module] & 0xffff;
                int drawHeight;
                int drawWidth;
                if ((drawTransform & 4) != 0) {
                    drawHeight = moduleWidth;
                    drawWidth = moduleHeight;
                } else {
                    drawHeight = moduleHeight;
                    drawWidth = moduleWidth;
                }
                if ((partTypes != null ? partTypes[module] : (byte) 0) != 0 && g != null) {
                    // shape modules are drawn with primitives instead of bitmaps
                    g.setColor(partColors[module]);
                    switch (partTypes[module]) {
                        case 1:
                            GameCanvasBase.fillRectOn(g, drawX, drawY, drawWidth - 1, drawHeight - 1);
                            break;
                        case 2:
                            if ((partColors[module] & ~0xffffff) != -16777216 && (partColors[module] & ~0xffffff) != 0) {
                                GameCanvasBase.fillBufferValue(partColors[module]);
                                GameCanvasBase.drawTiled(g, drawX, drawY, drawWidth, drawHeight);
                                break;
                            }
                            GameCanvasBase.clipRectOn(g, drawX, drawY, drawWidth, drawHeight);
                            break;
                        case 3:
                        case 4:
                            {
                                int paramIndex = findFrameParams(module);
                                if (paramIndex != -1) {
                                    int startAngle = this.frameParams[paramIndex];
                                    short arc = this.frameParams[paramIndex + 1];
                                    if ((drawTransform & 1) != 0) {
                                        startAngle = 90 - startAngle;
                                    }
                                    int arcAngle;
                                    if ((drawTransform & 2) != 0) {
                                        startAngle = -startAngle;
                                        arcAngle = -arc;
                                    } else {
                                        arcAngle = arc;
                                    }
                                    if ((drawTransform & 4) != 0) {
                                        startAngle -= 90;
                                    }
                                    if (partTypes[module] == 3) {
                                        GameCanvasBase.drawArcOn(g, drawX, drawY, drawWidth, drawHeight, startAngle, arcAngle);
                                        break;
                                    }
                                    GameCanvasBase.drawRegionOn(g, drawX, drawY, drawWidth, drawHeight, startAngle, arcAngle);
                                }
                                break;
                            }
                        case 6:
                        case 7:
                            {
                                int paramIndex = findFrameParams(module);
                                if (paramIndex != -1) {
                                    short firstX = this.frameParams[paramIndex];
                                    short firstY = this.frameParams[paramIndex + 1];
                                    short secondX = this.frameParams[paramIndex + 2];
                                    short secondY = this.frameParams[paramIndex + 3];
                                    int dx1;
                                    int dx2;
                                    int baseX;
                                    if ((drawTransform & 1) != 0) {
                                        dx1 = -firstX;
                                        dx2 = -secondX;
                                        baseX = (Math.abs(dx1) > Math.abs(dx2) ? Math.abs(dx1) : Math.abs(dx2)) + drawX;
                                    } else {
                                        baseX = drawX;
                                        dx2 = secondX;
                                        dx1 = firstX;
                                    }
                                    int baseY;
                                    int dy2;
                                    int dy1;
                                    if ((drawTransform & 2) != 0) {
                                        dy1 = -firstY;
                                        dy2 = -secondY;
                                        baseY = (Math.abs(dy1) > Math.abs(dy2) ? Math.abs(dy1) : Math.abs(dy2)) + drawY;
                                    } else {
                                        baseY = drawY;
                                        dy1 = firstY;
                                        dy2 = secondY;
                                    }
                                    int startY;
                                    int pointX1;
                                    int pointX2;
                                    if ((drawTransform & 4) != 0) {
                                        int extent = Math.abs(dy1) > Math.abs(dy2) ? Math.abs(dy1) : Math.abs(dy2);
                                        startY = drawY + (baseX - drawX);
                                        baseX = drawX - (baseY - drawY) + extent;
                                        pointX1 = -dy1;
                                        pointX2 = -dy2;
                                        dy2 = dx2;
                                        dy1 = dx1;
                                    } else {
                                        startY = baseY;
                                        pointX2 = dx2;
                                        pointX1 = dx1;
                                    }
                                    if (partTypes[module] == 6) {
                                        GameCanvasBase.drawLineOn(g, baseX, startY, baseX + pointX1, startY + dy1);
                                        GameCanvasBase.drawLineOn(g, baseX + pointX1, startY + dy1, baseX + pointX2, startY + dy2);
                                        GameCanvasBase.drawLineOn(g, baseX, startY, baseX + pointX2, startY + dy2);
                                        break;
                                    }
                                    GameCanvasBase.clipRegionOn(g, baseX, startY, pointX1 + baseX, dy1 + startY, pointX2 + baseX, dy2 + startY);
                                }
                                break;
                            }
                        case 8:
                            {
                                int endX = drawX + drawWidth;
                                int endY = drawY + drawHeight;
                                if ((drawTransform & 1) != 0) {
                                    int swap = drawX;
                                    drawX = endX;
                                    endX = swap;
                                }
                                if ((drawTransform & 2) == 0) {
                                    int swap = endY;
                                    endY = drawY;
                                    drawY = swap;
                                }
                                if ((drawTransform & 4) != 0) {
                                    int swap = drawX;
                                    drawX = endX;
                                    endX = swap;
                                }
                                GameCanvasBase.drawLineOn(g, drawX, endY, endX, drawY);
                                break;
                            }
                        case 9:
                            {
                                int paramIndex = findFrameParams(module);
                                if (paramIndex != -1) {
                                    int firstColor = partColors[module];
                                    int secondColor = this.frameParams[paramIndex] & 0xffff | this.frameParams[paramIndex + 1] << 16 & ~0xffff;
                                    short direction = this.frameParams[paramIndex + 2];
                                    int startColor;
                                    if ((drawTransform & 1) != 0 && direction < 2) {
                                        startColor = secondColor;
                                    } else {
                                        startColor = firstColor;
                                        firstColor = secondColor;
                                    }
                                    int endColor;
                                    if ((drawTransform & 2) != 0 && direction > 1) {
                                        endColor = startColor;
                                        startColor = firstColor;
                                    } else {
                                        endColor = firstColor;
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
                                    if ((drawTransform & 4) != 0) {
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
                                    GameCanvasBase.drawRgbScaled(g, drawX, drawY, drawWidth, drawHeight, startColor, endColor, gradientType);
                                }
                                break;
                            }
                        default:
                            break;
                    }
                } else if (measuring == 1) {
                    if ((partTypes != null ? partTypes[module] : (byte) 0) == 5) {
                        drawX -= drawWidth >> 1;
                        drawY -= drawHeight >> 1;
                    }
                    if (drawX < boundsLeft) {
                        boundsLeft = drawX;
                    }
                    if (drawY < boundsTop) {
                        boundsTop = drawY;
                    }
                    if (drawX + drawWidth > boundsRight) {
                        boundsRight = drawX + drawWidth;
                    }
                    if (drawY + drawHeight > boundsBottom) {
                        boundsBottom = drawY + drawHeight;
                    }
                } else if ((partTypes != null ? partTypes[module] : (byte) 0) == 0 && drawWidth > 0 && drawHeight > 0) {
                    if (g != null) {
                        int clipLeft = GameCanvasBase.getGraphicsX(g);
                        int clipTop = GameCanvasBase.getGraphicsY(g);
                        int clipW = GameCanvasBase.getGraphicsWidth(g);
                        int clipH = GameCanvasBase.getGraphicsHeight(g);
                        if (drawX + drawWidth < clipLeft || drawY + drawHeight < clipTop || drawX >= clipLeft + clipW || drawY >= clipTop + clipH) {
                            continue;
                        }
                    }
                    int[] pixels = null;
                    Image image = null;
                    if ((formatFlags & 0x1000008) != 0) {
                        if (cachedImages != null && cachedImages[currentFrame] != null) {
                            image = cachedImages[currentFrame][module];
                        }
                        if (cachedPixels != null && cachedPixels[currentFrame] != null) {
                            pixels = cachedPixels[currentFrame][module];
                        }
                        boolean transparent = this.hasTransparency;
                        if ((renderFlags & 1) != 0) {
                            if (pixels == null) {
                                pixels = decodeFrame(module);
                            }
                            if (pixels != null) {
                                GameCanvasBase.drawIntArrayTransformed(g, pixels, 0, moduleWidth, drawX, drawY, moduleWidth, moduleHeight, transparent, transparent, drawTransform, lastIndex, true);
                            }
                        } else {
                            if (image == null) {
                                if (pixels == null) {
                                    pixels = decodeFrame(module);
                                }
                                if (pixels == null) {
                                    continue;
                                }
                                if ((drawTransform & 4) != 0) {
                                    image = Image.createRGBImage(pixels, drawHeight, drawWidth, this.hasTransparency);
                                } else {
                                    image = Image.createRGBImage(pixels, drawWidth, drawHeight, this.hasTransparency);
                                }
                            }
                            int regionWidth = frameWidths[module] & 0xffff;
                            int regionHeight = frameHeights[module] & 0xffff;
                            int rotation = rotateMap[drawTransform & 7];
                            if (image != null) {
                                if (rotateMap[drawTransform & 7] == 0) {
                                    g.drawImage(image, drawX, drawY, 0);
                                } else {
                                    g.drawRegion(image, 0, 0, regionWidth, regionHeight, rotateMap[drawTransform & 7], drawX, drawY, 0);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    final void setRawPixelMode(boolean unused) {
        renderFlags |= 1;
    }

    final void setFrameIndices(int[] frameIndices) {
        if (textMode) {
            this.frameIndices = frameIndices;
            paletteCount = this.frameIndices.length >> 1;
        }
    }

    final int getPartHeight(int part) {
        return (formatFlags & 0x400) == 0 && (renderFlags & 4) == 0 ? partBounds[(part << 2) + 3] & 0xff : partShortsB[(part << 2) + 3] & 0xffff;
    }

    final void spriteSim() {}

    final int getLineHeight() {
        return lineHeight;
    }

    final int getPartX(int part) {
        return (formatFlags & 0x400) == 0 && (renderFlags & 4) == 0 ? (int) partBounds[part << 2] : (int) partShortsB[part << 2];
    }

    final int getSpacing() {
        return spacing;
    }

    final int getPartY(int part) {
        return (formatFlags & 0x400) == 0 && (renderFlags & 4) == 0 ? (int) partBounds[(part << 2) + 1] : (int) partShortsB[(part << 2) + 1];
    }

    final int getCurrentFrame() {
        return currentFrame;
    }

    public final boolean hasCachedImages(int unused) {
        return cachedImages == null ? false : cachedImages.length <= 0 ? false : cachedImages[0] != null;
    }

    final void enableCharSpacing(int unused) {
        boolean wasTextMode = textMode;
        spacing = 1;
    }

    public final void setFillColor(int palette) {
        if (palette < paletteCount && palette >= 0) {
            this.currentFrame = palette;
            if (textMode && textFont != null && frameIndices != null && (palette << 1) + 1 < frameIndices.length) {
                textFont.setPalette(this.currentFrame);
                textFont.setColor(frameIndices[palette << 1]);
                textFont.setBorderColor(frameIndices[(palette << 1) + 1]);
            }
        }
    }
}
