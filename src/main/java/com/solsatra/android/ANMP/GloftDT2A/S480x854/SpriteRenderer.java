package com.solsatra.android.ANMP.GloftDT2A.S480x854;

import javax.microedition.androidwrapper.Graphics;
import javax.microedition.androidwrapper.Image;

/**
 * Loads packed sprite data, decodes indexed module images and draws
 * modules, frames, animations and text with them or with a bitmap font.
 */
public final class SpriteRenderer {
    private static int savedBank;
    private static int textWidth;
    private static byte[] bytePixels;
    private static int[] scratchPixels;
    public static int cursorY;
    private static int boundsTop;
    private static int boundsRight;
    private static int boundsBottom;
    private static int boundsLeft;
    static short[] lineBreaks;
    static int[] intPixels;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    private static byte[] pngSignature = {-119, 80, 78, 71, 13, 10, 26, 10};
    private static byte[] ihdrTag = {73, 72, 68, 82};
    private static byte[] plteTag = {80, 76, 84, 69};
    private static byte[] trnsTag = {116, 82, 78, 83};
    private static byte[] idatTag = {73, 68, 65, 84};
    private static byte[] ihdrIndexed;
    private static byte[] iendChunk;
    private static byte[] zlibHeader;
    private static int[] crcTable;
    public static boolean isReady;
    private static boolean hasAlpha;
    private static int offsetX;
    private static int offsetY;
    private static final boolean ENABLE_CUSTOM_BANKS;
    private static int[] palette;
    private static boolean decoded;
    private static byte[] lastBuffer;
    private static int textStart;
    private static int textEnd;
    private static int textLimit;
    private static int lastIndex;
    private static int lastPage;
    private static int measuringMode;
    static int spacingX;
    static int spacingY;
    private static int charFramePosition;
    private static int[] transformMapA;
    private static int[] transformMapB;
    private static int[] transformMapC;
    private static int[] transformMapD;
    private static int[] boundsScratch;
    private static boolean gcOnLoad;
    static boolean clipEnabled;
    static char separatorChar;
    private BitmapFont glyphSource;
    private int viewTop;
    private int viewBottom;
    private int lineHeight;
    private int lineSpacing;
    private int charSpacing;
    private int spaceWidth;
    private int baseY;
    private short[][] charMap;
    private short charMapSize;
    private byte[] frameRectBytes;
    private short[] frameRectShorts;
    private short[] frameRectStarts;
    private byte[] glyphMapData;
    private byte[] frameModuleIds;
    private byte[] frameModuleFlags;
    private short[] frameModuleX;
    private short[] frameModuleY;
    private byte[] frameModuleXBytes;
    private byte[] frameModuleYBytes;
    private byte[] animFrameCounts;
    private short[] animFrameStarts;
    private byte[] animData;
    private byte[] animFrameIds;
    private byte[] animFrameTimes;
    private byte[] animFrameX;
    private byte[] animFrameY;
    private byte[] animFrameFlags;
    private short[][] moduleRemaps;
    private int activeRemap;
    private byte[] imageData;
    private int[] imageOffsets;
    private byte[][] imageDataBanks;
    private int formatFlags;
    private short[][] rowCache;
    private int[][] paletteBanks;
    private int[] customColors;
    private int moduleCount;
    private byte[] modulePosXBytes;
    private byte[] modulePosYBytes;
    private short[] modulePosX;
    private short[] modulePosY;
    private short[] moduleWidths;
    private short[] moduleHeights;
    private byte[] moduleWidthBytes;
    private byte[] moduleHeightBytes;
    private short[] shapeParams;
    private short[] shapeParamIndex;
    private byte[] frameModuleCounts;
    private short[] frameModuleStarts;
    private byte[] frameBoundBytes;
    private short[] frameBoundShorts;
    private byte[] extraFrameBytes;
    private short[] extraFrameShorts;
    private byte[] rawImageData;
    private int paletteSize;
    private int currentBank;
    private boolean hasTransparency;
    private boolean hasPartialAlpha;
    private int loadFlags;
    private short compressionType;
    private int indexMask;
    private int indexShift;
    private int[][][] bankPixels;
    private Image[][] bankImages;
    private Image[] spriteCache;
    private int[] cachedFrameX;
    private int[] cachedFrameY;
    private int[] cachedFrameWidth;
    private int[] cachedFrameHeight;
    private int[] cachedFrameIds;
    private byte[] moduleTypes;
    private byte[] moduleExtFlags;
    private int[] moduleColors;
    public int bankCount;
    private int lastTextX = -1;
    private int lastTextY = -1;
    private int bankRemapValue = -1;
    private boolean hasGlyphSource = false;
    private boolean isCustomLoop = false;
    private int extraSpace = 0;
    private boolean underlined = false;
    private boolean boldMode = false;
    private byte[] charToIndex = null;
    private int sequenceId = -1;
    private int[] extraMetrics = new int[4];
    private int blendMode = -1;

    static {
        byte[] iendTag = {73, 69, 78, 68};
        byte[] ihdrTrueColor = {8, 6, 0, 0, 0};
        ihdrIndexed = new byte[]{8, 3, 0, 0, 0};
        iendChunk = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
        zlibHeader = new byte[]{120, -100, 1};
        crcTable = new int[256];
        isReady = false;
        hasAlpha = false;
        offsetX = 0;
        offsetY = 0;
        ENABLE_CUSTOM_BANKS = Config.customBanksEnabled;
        palette = null;
        decoded = false;
        lastBuffer = null;
        textStart = -1;
        textEnd = -1;
        textLimit = -1;
        lastIndex = -1;
        lastPage = -1;
        measuringMode = 0;
        spacingX = Config.screenWidth;
        spacingY = Config.screenHeight;
        charFramePosition = 0;
        transformMapA = new int[]{0, 2, 1, 3, 5, 7, 4, 6};
        transformMapB = new int[]{1, 0, 3, 2, 6, 7, 4, 5};
        transformMapC = new int[]{2, 3, 0, 1, 5, 4, 7, 6};
        transformMapD = new int[]{4, 5, 6, 7, 3, 2, 1, 0};
        boundsScratch = new int[4];
        gcOnLoad = true;
        clipEnabled = false;
        separatorChar = '|';
    }

    private static int readShorts(byte[] data, int pos, short[] out, int outPos, int count, boolean isByte) {
        int i = 0;
        while (i < count) {
            int next;
            short value;
            if (isByte) {
                next = pos + 1;
                value = (short) data[pos];
            } else {
                int high = pos + 1;
                value = (short) ((data[pos] & 0xff) + ((data[high] & 0xff) << 8));
                next = high + 1;
            }
            out[i] = value;
            i++;
            pos = next;
        }
        return pos;
    }

    // Character index just past the given line of a wrapText() result.
    private static final int getLineEnd(short[] lines, int line) {
        return lines[lineStride() * line + 1];
    }

    private void measureText(String text, char[] chars) {
        if (text != null || chars != null) {
            textWidth = 0;
            cursorY = lineHeight;
            boolean fromString = text != null;
            int pos = textStart >= 0 ? textStart : 0;
            int end = fromString ? textEnd >= 0 ? textEnd : text.length() : textEnd >= 0 ? textEnd : chars.length;
            boolean bold = boldMode;
            int x = 0;
            for (; pos < end; pos++) {
                char ch = fromString ? text.charAt(pos) : chars[pos];
                if (Config.textEscapes && ch == '\\') {
                    pos++;
                    if ((fromString ? text.charAt(pos) : chars[pos]) == '^') {
                        bold = !bold;
                    }
                } else {
                    int glyph;
                    if (ch > ' ') {
                        if (Config.useCharMap) {
                            glyph = mapChar(ch);
                        } else {
                            glyph = charToIndex[ch] & 0xff;
                        }
                    } else {
                        if (ch == ' ' || Config.useBitmapFont && hasGlyphSource && ch == separatorChar) {
                            if (!Config.useBitmapFont || ch == ' ') {
                                x += spaceWidth;
                            }
                            continue;
                        }
                        if (ch == ' ') {
                            x += spaceWidth;
                            continue;
                        }
                        if (ch == '\n') {
                            if (x > textWidth) {
                                textWidth = x;
                            }
                            cursorY += lineSpacing + lineHeight;
                            x = 0;
                            continue;
                        }
                        if (ch == '\u0001') {
                            pos++;
                            continue;
                        }
                        if (ch != '\u0002') {
                            continue;
                        }
                        pos++;
                        glyph = fromString ? text.charAt(pos) : chars[pos];
                    }
                    if (Config.useBitmapFont && hasGlyphSource) {
                        x = getGlyphAdvance(fromString ? (int) text.charAt(pos) : (int) chars[pos]) + charSpacing + x;
                    } else {
                        x = getGlyphAdvance(glyph) + charSpacing + x;
                    }
                    if (bold) {
                        x++;
                    }
                }
            }
            if (x > textWidth) {
                textWidth = x;
            }
            if (textWidth > 0) {
                textWidth -= charSpacing;
            }
        }
    }

    private void renderString(Graphics g, String text, int x, int top, int anchor, boolean restoreBank) {
        if (text != null) {
            int drawY;
            if (Config.useCharMap) {
                drawY = baseY + top;
            } else {
                drawY = top - getFrameModuleY(0);
            }
            boolean fromString = text != null;
            char[] chars = null;
            measureText(text, null);
            if ((anchor & 0x2b) != 0) {
                if ((anchor & 8) != 0) {
                    x -= textWidth;
                } else if ((anchor & 1) != 0) {
                    x -= textWidth >> 1;
                }
                if ((anchor & 0x20) != 0) {
                    drawY -= cursorY;
                } else if ((anchor & 2) != 0) {
                    drawY -= cursorY >> 1;
                }
            }
            if (restoreBank) {
                savedBank = currentBank;
            }
            int pos = textStart >= 0 ? textStart : 0;
            int end;
            if (fromString) {
                end = textEnd >= 0 ? textEnd : text.length();
            } else {
                end = textEnd >= 0 ? textEnd : chars.length;
            }
            int limit = textLimit >= 0 && end > textLimit ? textLimit : end;
            int penX = x;
            for (; pos < limit; pos++) {
                char ch = fromString ? text.charAt(pos) : chars[pos];
                if (Config.textEscapes && ch == '\\') {
                    pos++;
                    char code = fromString ? text.charAt(pos) : chars[pos];
                    if (code == '_') {
                        underlined = !underlined;
                    } else if (code == '^') {
                        boldMode = !boldMode;
                    } else {
                        setPalette((code & 0xff) - 48);
                    }
                } else if (!Config.useBitmapFont || !hasGlyphSource || ch != separatorChar) {
                    int glyph;
                    if (ch > ' ') {
                        if (Config.useCharMap) {
                            glyph = mapChar(ch);
                        } else {
                            glyph = charToIndex[ch] & 0xff;
                        }
                    } else {
                        if (ch == ' ') {
                            if (underlined) {
                                if (Config.useCharMap) {
                                    if (Config.useBitmapFont && hasGlyphSource) {
                                        int underlineX = (spaceWidth - getGlyphAdvance(95) >> 1) + penX;
                                        glyphSource.drawChar(g, '_', underlineX, drawY);
                                    } else {
                                        int underscore = mapChar(95);
                                        paintFrame(g, underscore, penX + (spaceWidth - getGlyphAdvance(underscore) >> 1), drawY, 0);
                                    }
                                } else {
                                    int underscore = charToIndex[95] & 0xff;
                                    if (Config.useBitmapFont && hasGlyphSource) {
                                        int underlineX = (spaceWidth - getGlyphAdvance(95) >> 1) + penX;
                                        glyphSource.drawChar(g, '_', underlineX, drawY);
                                    } else {
                                        drawModule(g, 0, underscore, penX + (spaceWidth - getGlyphAdvance(underscore) >> 1), drawY, 0, 0, 0);
                                    }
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
                            pos++;
                            char code = fromString ? text.charAt(pos) : chars[pos];
                            if (code < bankCount) {
                                setPalette(code);
                            }
                            if (code == '\u00ff') {
                                currentBank = savedBank;
                            }
                            continue;
                        }
                        if (ch != '\u0002') {
                            continue;
                        }
                        pos++;
                        glyph = fromString ? text.charAt(pos) : chars[pos];
                    }
                    if (Config.useCharMap) {
                        if (Config.useBitmapFont && hasGlyphSource) {
                            glyphSource.drawChar(g, fromString ? text.charAt(pos) : chars[pos], penX, drawY);
                        } else {
                            paintFrame(g, glyph, penX, drawY, 0);
                        }
                        if (underlined) {
                            if (Config.useBitmapFont && hasGlyphSource) {
                                int underlineX = (getGlyphAdvance(fromString ? (int) text.charAt(pos) : (int) chars[pos]) - getGlyphAdvance(95) >> 1)
                                        + penX;
                                glyphSource.drawChar(g, '_', underlineX, drawY);
                            } else {
                                int underscore = mapChar(95);
                                paintFrame(g, underscore, penX + (getGlyphAdvance(glyph) - getGlyphAdvance(underscore) >> 1), drawY, 0);
                            }
                        }
                        if (boldMode) {
                            penX++;
                            if (Config.useBitmapFont && hasGlyphSource) {
                                glyphSource.drawChar(g, fromString ? text.charAt(pos) : chars[pos], penX, drawY);
                            } else {
                                paintFrame(g, glyph, penX, drawY, 0);
                            }
                        }
                        if (Config.useBitmapFont && hasGlyphSource) {
                            penX += getGlyphAdvance(fromString ? (int) text.charAt(pos) : (int) chars[pos]) + charSpacing;
                        } else {
                            penX += getGlyphAdvance(glyph) + charSpacing;
                        }
                    } else {
                        if (underlined) {
                            int underscore = charToIndex[95] & 0xff;
                            if (Config.useBitmapFont && hasGlyphSource) {
                                int underlineX = (getGlyphAdvance(fromString ? (int) text.charAt(pos) : (int) chars[pos]) - getGlyphAdvance(95) >> 1)
                                        + penX;
                                glyphSource.drawChar(g, '_', underlineX, drawY);
                            } else {
                                drawModule(g, 0, underscore, penX + (getGlyphAdvance(glyph) - getGlyphAdvance(underscore) >> 1), drawY, 0, 0, 0);
                            }
                        }
                        if (Config.useBitmapFont && hasGlyphSource) {
                            glyphSource.drawChar(g, fromString ? text.charAt(pos) : chars[pos], penX, drawY);
                        } else {
                            drawModule(g, 0, glyph, penX, drawY, 0, 0, 0);
                        }
                        if (Config.useBitmapFont && hasGlyphSource) {
                            penX = getGlyphAdvance(fromString ? (int) text.charAt(pos) : (int) chars[pos]) + charSpacing + penX;
                        } else {
                            penX = getGlyphAdvance(glyph) + charSpacing + penX;
                        }
                    }
                }
            }
            if (restoreBank) {
                currentBank = savedBank;
            }
        }
    }

    static void blendRect(int[] pixels, int bufWidth, int bufHeight, int keepAlpha, int x, int top, int w, int h, int color) {
        if (w > 0 && h > 0) {
            int left;
            if (x > 0) {
                left = x;
            } else {
                left = 0;
            }
            int right;
            if (x + w < bufWidth) {
                right = x + w;
            } else {
                right = bufWidth;
            }
            int upper;
            if (top > 0) {
                upper = top;
            } else {
                upper = 0;
            }
            int bottom = bufHeight;
            if (top + h < bottom) {
                bottom = top + h;
            }
            if (left <= clipX) {
                left = clipX;
            }
            if (right >= clipX + clipWidth) {
                right = clipX + clipWidth;
            }
            if (upper <= clipY) {
                upper = clipY;
            }
            if (bottom >= clipY + clipHeight) {
                bottom = clipY + clipHeight;
            }
            if (left <= right && upper <= bottom) {
                int alpha = color >>> 24;
                if (alpha != 0) {
                    int cols = right - left;
                    int rows = bottom - upper;
                    int skip = bufWidth - cols;
                    int index = bufWidth * upper + left - 1;
                    if (alpha == 255) {
                        while (--rows >= 0) {
                            int col = cols;
                            while (--col >= 0) {
                                index++;
                                pixels[index] = color;
                            }
                            index += skip;
                        }
                    } else {
                        int redBlue = 0xff00ff & color;
                        int green = 0xff00 & color;
                        if (keepAlpha == 0) {
                            int inverse = 255 - alpha;
                            while (--rows >= 0) {
                                int col = cols;
                                while (--col >= 0) {
                                    index++;
                                    pixels[index] = 0xff000000 | (((pixels[index] & 0xff00ff) - redBlue) * inverse >> 8) + redBlue & 0xff00ff
                                            | (((pixels[index] & 0xff00) - green) * inverse >> 8) + green & 0xff00;
                                }
                                index += skip;
                            }
                        } else {
                            while (--rows >= 0) {
                                int col = cols;
                                while (--col >= 0) {
                                    index++;
                                    int dstAlpha = pixels[index] >>> 24;
                                    if (dstAlpha == 0) {
                                        pixels[index] = color;
                                        continue;
                                    }
                                    if (dstAlpha == 255) {
                                        int inverse = 255 - alpha;
                                        pixels[index] = 0xff000000
                                                | (((pixels[index] & 0xff00ff) - redBlue) * inverse >> 8) + redBlue & 0xff00ff
                                                | (((pixels[index] & 0xff00) - green) * inverse >> 8) + green & 0xff00;
                                        continue;
                                    }
                                    int outAlpha = 65025 - (255 - dstAlpha) * (255 - alpha) >> 8;
                                    if (outAlpha == 0) {
                                        pixels[index] = 0;
                                        continue;
                                    }
                                    int dstWeight = dstAlpha * (255 - alpha);
                                    int red = (((pixels[index] >> 16 & 0xff) * dstWeight >> 8) + (color >> 16 & 0xff) * alpha) / outAlpha;
                                    int grn = (((pixels[index] >> 8 & 0xff) * dstWeight >> 8) + (color >> 8 & 0xff) * alpha) / outAlpha;
                                    int blue = ((dstWeight * (pixels[index] & 0xff) >> 8) + (color & 0xff) * alpha) / outAlpha;
                                    if (red > 255) {
                                        red = 255;
                                    }
                                    if (grn > 255) {
                                        grn = 255;
                                    }
                                    if (blue > 255) {
                                        blue = 255;
                                    }
                                    pixels[index] = blue | (outAlpha << 24 | red << 16 | grn << 8);
                                }
                                index += skip;
                            }
                        }
                    }
                }
            }
        }
    }

    private void computeBounds(int[] out, int frame, int x, int top, int flags, boolean cached, boolean measure) {
        if (Config.precomputedBounds && !measure) {
            int left = getFrameLeft(frame);
            int upper = getFrameTop(frame);
            int width = getFrameWidth(frame);
            int height = getFrameHeight(frame);
            if ((flags & 1) != 0) {
                left = -left - width;
            }
            if ((flags & 2) != 0) {
                upper = -upper - height;
            }
            int outLeft;
            int outWidth;
            if ((flags & 4) != 0) {
                outLeft = -upper - height;
                outWidth = height;
                height = width;
                upper = left;
            } else {
                outLeft = left;
                outWidth = width;
            }
            boundsLeft = outLeft + x;
            boundsTop = upper + top;
            boundsRight = outWidth + boundsLeft;
            boundsBottom = boundsTop + height;
        } else {
            boundsLeft = Integer.MAX_VALUE;
            boundsTop = Integer.MAX_VALUE;
            boundsRight = Integer.MIN_VALUE;
            boundsBottom = Integer.MIN_VALUE;
            measuringMode = 1;
            paintFrame((Graphics) null, frame, x, top, flags);
            measuringMode = 0;
        }
        out[0] = boundsLeft;
        out[1] = boundsTop;
        out[2] = boundsRight;
        out[3] = boundsBottom;
    }

    // Decodes one module image into intPixels (true colour) or bytePixels (indices).
    private boolean decodeImage(byte[] data, int offset, int width, int height) {
        int out = 0;
        int count = width * height;
        if (Config.trueColor) {
            if (intPixels == null) {
                intPixels = new int[Config.pixelBufferSize];
            }
        } else if (bytePixels == null) {
            bytePixels = new byte[Config.pixelBufferSize];
        }
        int[] pal = null;
        if (Config.trueColor) {
            if (paletteBanks == null) {
                return false;
            }
            pal = paletteBanks[currentBank];
            if (pal == null) {
                return false;
            }
        }
        int color = 0;
        if (Config.encodingMaskRle && compressionType == 25840) {
            int src = offset;
            byte index = 0;
            int pos = 0;
            while (pos < count) {
                int value = data[src] & 0xff;
                src++;
                if (Config.trueColor) {
                    color = pal[indexMask & value];
                } else {
                    index = (byte) (indexMask & value);
                }
                int run = value >> indexShift;
                while (run-- >= 0) {
                    if (Config.trueColor) {
                        intPixels[pos] = color;
                    } else {
                        bytePixels[pos] = index;
                    }
                    pos++;
                }
            }
        } else if (Config.encodingRle && compressionType == 10225) {
            int src = offset;
            byte index = 0;
            int pos = 0;
            while (pos < count) {
                int value = data[src] & 0xff;
                src++;
                if (value > 127) {
                    int palIndex = data[src] & 0xff;
                    src++;
                    if (Config.trueColor) {
                        color = pal[palIndex];
                    } else {
                        index = (byte) palIndex;
                    }
                    int run = value - 128;
                    while (run-- > 0) {
                        if (Config.trueColor) {
                            intPixels[pos] = color;
                        } else {
                            bytePixels[pos] = index;
                        }
                        pos++;
                    }
                    continue;
                }
                if (Config.trueColor) {
                    intPixels[pos] = pal[value];
                } else {
                    bytePixels[pos] = (byte) value;
                }
                pos++;
            }
        } else if (Config.encodingSignedRle && compressionType == 22258) {
            int src = offset - 1;
            int last = count - 1;
            int pos = -1;
            byte index = 0;
            while (pos < last) {
                src++;
                int value = data[src];
                if (value < 0) {
                    // literal run
                    int run = value + 128;
                    do {
                        pos++;
                        src++;
                        if (Config.trueColor) {
                            intPixels[pos] = pal[data[src] & 0xff];
                        } else {
                            bytePixels[pos] = data[src];
                        }
                    } while (--run > 0);
                    continue;
                }
                src++;
                if (Config.trueColor) {
                    color = pal[data[src] & 0xff];
                } else {
                    index = data[src];
                }
                int run = value;
                do {
                    pos++;
                    if (Config.trueColor) {
                        intPixels[pos] = color;
                    } else {
                        bytePixels[pos] = index;
                    }
                } while (--run > 0);
            }
        } else if (Config.encoding4Bit && compressionType == 5632) {
            int bytes = (count + ((count & 1) == 0 ? 0 : 2)) >> 1;
            int src = offset;
            while (--bytes >= 0) {
                byte value = data[src];
                src++;
                if (Config.trueColor) {
                    intPixels[out++] = pal[value >> 4 & 0xf];
                    intPixels[out++] = pal[value & 0xf];
                    continue;
                }
                bytePixels[out++] = (byte) (value >> 4 & 0xf);
                bytePixels[out++] = (byte) (value & 0xf);
            }
        } else if (Config.encoding2Bit && compressionType == 1024) {
            int bytes = (count + ((count & 3) == 0 ? 0 : 4)) >> 2;
            int src = offset;
            while (--bytes >= 0) {
                byte value = data[src];
                src++;
                if (Config.trueColor) {
                    intPixels[out++] = pal[value >> 6 & 3];
                    intPixels[out++] = pal[value >> 4 & 3];
                    intPixels[out++] = pal[value >> 2 & 3];
                    intPixels[out++] = pal[value & 3];
                    continue;
                }
                bytePixels[out++] = (byte) (value >> 6 & 3);
                bytePixels[out++] = (byte) (value >> 4 & 3);
                bytePixels[out++] = (byte) (value >> 2 & 3);
                bytePixels[out++] = (byte) (value & 3);
            }
        } else if (Config.encoding1Bit && compressionType == 512) {
            int bytes = (count + ((count & 7) == 0 ? 0 : 8)) >> 3;
            int src = offset;
            while (--bytes >= 0) {
                byte value = data[src];
                src++;
                if (Config.trueColor) {
                    intPixels[out++] = pal[value >> 7 & 1];
                    intPixels[out++] = pal[value >> 6 & 1];
                    intPixels[out++] = pal[value >> 5 & 1];
                    intPixels[out++] = pal[value >> 4 & 1];
                    intPixels[out++] = pal[value >> 3 & 1];
                    intPixels[out++] = pal[value >> 2 & 1];
                    intPixels[out++] = pal[value >> 1 & 1];
                    intPixels[out++] = pal[value & 1];
                    continue;
                }
                bytePixels[out++] = (byte) (value >> 7 & 1);
                bytePixels[out++] = (byte) (value >> 6 & 1);
                bytePixels[out++] = (byte) (value >> 5 & 1);
                bytePixels[out++] = (byte) (value >> 4 & 1);
                bytePixels[out++] = (byte) (value >> 3 & 1);
                bytePixels[out++] = (byte) (value >> 2 & 1);
                bytePixels[out++] = (byte) (value >> 1 & 1);
                bytePixels[out++] = (byte) (value & 1);
            }
        } else if (Config.encoding8Bit && compressionType == 22018) {
            int src = offset;
            while (--count >= 0) {
                if (Config.trueColor) {
                    intPixels[out] = pal[data[src] & 0xff];
                } else {
                    bytePixels[out] = data[src];
                }
                out++;
                src++;
            }
        } else if (Config.encodingAlpha8 && compressionType == -23198) {
            int src = offset;
            while (--count >= 0) {
                if (Config.trueColor) {
                    intPixels[out] = (data[src] & 0xff) << 24 | pal[data[src + 1] & 0xff] & 0xffffff;
                    out++;
                    src += 2;
                    continue;
                }
                bytePixels[out] = data[src];
                out++;
                src++;
            }
        } else if (Config.encodingAlphaRle && compressionType == -23978) {
            int src = offset;
            byte index = 0;
            int pos = 0;
            while (pos < count) {
                int value = data[src] & 0xff;
                src++;
                if (value > 127) {
                    int run = value - 128;
                    while (run-- > 0) {
                        if (Config.trueColor) {
                            intPixels[pos] = pal[data[src] & 0xff];
                        } else {
                            bytePixels[pos] = data[src];
                        }
                        pos++;
                        src++;
                    }
                    continue;
                }
                if (Config.trueColor) {
                    color = pal[data[src] & 0xff];
                } else {
                    index = data[src];
                }
                src++;
                int run = value;
                while (run-- > 0) {
                    if (Config.trueColor) {
                        intPixels[pos] = color;
                    } else {
                        bytePixels[pos] = index;
                    }
                    pos++;
                }
            }
            // alpha channel follows the colour data, 254 marks an alpha run
            int alphaPos = 0;
            while (alphaPos < count) {
                int value = data[src] & 0xff;
                src++;
                if (value == 254) {
                    int run = data[src] & 0xff;
                    src++;
                    int alpha = data[src] & 0xff;
                    src++;
                    while (run-- > 0) {
                        if (Config.trueColor) {
                            intPixels[alphaPos] = alpha << 24 | intPixels[alphaPos] & 0xffffff;
                            alphaPos++;
                        }
                    }
                    continue;
                }
                if (Config.trueColor) {
                    intPixels[alphaPos] = value << 24 | intPixels[alphaPos] & 0xffffff;
                    alphaPos++;
                }
            }
        }
        return true;
    }

    public static int[] getScratchBuffer(int[] inUse) {
        int[] result;
        if (inUse != null && inUse == intPixels) {
            if (inUse != null && inUse == scratchPixels) {
                result = null;
            } else {
                if (scratchPixels == null) {
                    if (Config.scratchBufferSize > 0) {
                        scratchPixels = new int[Config.scratchBufferSize];
                    } else {
                        scratchPixels = new int[Config.pixelBufferSize];
                    }
                }
                result = scratchPixels;
            }
        } else {
            if (intPixels == null) {
                intPixels = new int[Config.pixelBufferSize];
            }
            result = intPixels;
        }
        return result;
    }

    static final int[] prepareBuffer(int[] src, int width, int height) {
        return getScratchBuffer(src);
    }

    static final int[] transformBuffer(int[] src, int width, int height, int transform) {
        int srcPos = 0;
        int[] dst = null;
        if ((transform & 7) == 0) {
            dst = src;
        } else {
            if (dst == null) {
                dst = getScratchBuffer(src);
            }
            switch (transform & 7) {
                case 1: {
                    int from = (height - 1) * width;
                    int to = width * height;
                    while (--height >= 0) {
                        int col = width;
                        while (--col >= 0) {
                            to--;
                            dst[to] = src[from];
                            from++;
                        }
                        from -= width << 1;
                    }
                    break;
                }
                case 2: {
                    int to = (height - 1) * width;
                    while (--height >= 0) {
                        System.arraycopy(src, srcPos, dst, to, width);
                        to -= width;
                        srcPos += width;
                    }
                    break;
                }
                case 3: {
                    int from = width * height - 1;
                    while (from >= 0) {
                        dst[srcPos] = src[from];
                        from--;
                        srcPos++;
                    }
                    break;
                }
                case 4: {
                    int to = width * height;
                    int row = height;
                    while (--row >= 0) {
                        int col = width;
                        int from = row;
                        while (--col >= 0) {
                            to--;
                            dst[to] = src[from];
                            from += height;
                        }
                    }
                    break;
                }
                case 5: {
                    int to = width * height;
                    int row = height;
                    while (--row >= 0) {
                        int col = width;
                        int from = height - 1 - row;
                        while (--col >= 0) {
                            to--;
                            dst[to] = src[from];
                            from += height;
                        }
                    }
                    break;
                }
                case 6: {
                    int to = width * height;
                    int from = to - 1;
                    int row = height;
                    while (--row >= 0) {
                        int next = from - 1;
                        int col = width;
                        while (--col >= 0) {
                            to--;
                            dst[to] = src[from];
                            from -= height;
                        }
                        from = next;
                    }
                    break;
                }
                case 7: {
                    int to = width * height;
                    int from = to - height;
                    int row = height;
                    while (--row >= 0) {
                        int next = from + 1;
                        int col = width;
                        while (--col >= 0) {
                            to--;
                            dst[to] = src[from];
                            from -= height;
                        }
                        from = next;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        return dst;
    }

    // Pixel width of the given line of a wrapText() result.
    private static final int getLineWidth(short[] lines, int line) {
        return lines[lineStride() * line + 2];
    }

    private void drawModule(Graphics g, int frame, int part, int x, int top, int flags, int animOffsetX, int animOffsetY) {
        int frameModule = frameModuleStarts[frame] + part;
        int moduleFlags = frameModuleFlags[frameModule] & 0xff;
        int module = frameModuleIds[frameModule] & 0xff;
        int sizeModule;
        if (Config.moduleRemap && activeRemap >= 0) {
            sizeModule = moduleRemaps[activeRemap][module];
        } else {
            sizeModule = module;
        }
        int moduleWidth = getModuleWidth(sizeModule);
        int moduleHeight = getModuleHeight(sizeModule);
        int offY;
        int offX;
        if (Config.transformTables) {
            offX = getFrameModuleX(frameModule);
            offY = getFrameModuleY(frameModule);
            if ((moduleFlags & 4) != 0) {
                int swap = moduleWidth;
                moduleWidth = moduleHeight;
                moduleHeight = swap;
            }
            if ((flags & 1) != 0) {
                moduleFlags = moduleFlags & ~7 | transformMapB[moduleFlags & 7];
                offX = -offX - moduleWidth;
            }
            if ((flags & 2) != 0) {
                moduleFlags = moduleFlags & ~7 | transformMapC[moduleFlags & 7];
                offY = -offY - moduleHeight;
            }
            if ((flags & 4) != 0) {
                moduleFlags = moduleFlags & ~7 | transformMapD[moduleFlags & 7];
                int swap = offX;
                offX = -offY - moduleHeight;
                offY = swap;
            }
        } else {
            moduleFlags ^= flags;
            if ((moduleFlags & 4) != 0) {
                int swap = moduleWidth;
                moduleWidth = moduleHeight;
                moduleHeight = swap;
            }
            if (Config.rotateSupport && (flags & 4) != 0) {
                if (Config.flipSupport) {
                    if ((flags & 1) != 0) {
                        offY = -(moduleHeight + getFrameModuleX(frameModule));
                    } else {
                        offY = getFrameModuleX(frameModule);
                    }
                    if ((flags & 2) != 0) {
                        offX = getFrameModuleY(frameModule) + moduleWidth;
                    } else {
                        offX = -(getFrameModuleY(frameModule) + moduleWidth);
                    }
                } else {
                    offY = getFrameModuleX(frameModule);
                    offX = -(getFrameModuleY(frameModule) + moduleWidth);
                }
            } else if (Config.flipSupport) {
                if ((flags & 1) != 0) {
                    offX = -(moduleWidth + getFrameModuleX(frameModule));
                } else {
                    offX = getFrameModuleX(frameModule);
                }
                if ((flags & 2) != 0) {
                    offY = -(getFrameModuleY(frameModule) + moduleHeight);
                } else {
                    offY = getFrameModuleY(frameModule);
                }
            } else {
                offX = getFrameModuleX(frameModule);
                offY = getFrameModuleY(frameModule);
            }
        }
        int drawX = offX + x;
        int drawY = top + offY;
        int transform = moduleFlags & 0xf;
        if (Config.moduleRemap && activeRemap >= 0) {
            module = moduleRemaps[activeRemap][module];
        }
        int width = getModuleWidth(module);
        int height = getModuleHeight(module);
        int drawH;
        int drawW;
        if ((transform & 4) != 0) {
            drawH = width;
            drawW = height;
        } else {
            drawH = height;
            drawW = width;
        }
        if (Config.shapeModules && getModuleType(module) != 0 && g != null) {
            g.a(moduleColors[module]);
            switch (moduleTypes[module]) {
                case 1:
                    GraphicsUtil.drawRect(g, drawX, drawY, drawW - 1, drawH - 1);
                    break;
                case 2:
                    if ((moduleColors[module] & ~0xffffff) != -16777216 && (moduleColors[module] & ~0xffffff) != 0) {
                        GraphicsUtil.setAlphaColor(moduleColors[module]);
                        GraphicsUtil.fillAlphaRect(g, drawX, drawY, drawW, drawH);
                        break;
                    }
                    GraphicsUtil.fillRect(g, drawX, drawY, drawW, drawH);
                    break;
                case 3:
                case 4: {
                    int param = findShapeParams(module);
                    if (param != -1) {
                        int start = shapeParams[param];
                        short arc = shapeParams[param + 1];
                        if ((transform & 1) != 0) {
                            start = 90 - start;
                        }
                        int sweep;
                        if ((transform & 2) != 0) {
                            start = -start;
                            sweep = -arc;
                        } else {
                            sweep = arc;
                        }
                        if ((transform & 4) != 0) {
                            start -= 90;
                        }
                        if (moduleTypes[module] == 3) {
                            GraphicsUtil.drawArc(g, drawX, drawY, drawW, drawH, start, sweep);
                            break;
                        }
                        GraphicsUtil.fillArc(g, drawX, drawY, drawW, drawH, start, sweep);
                    }
                    break;
                }
                case 6:
                case 7: {
                    int param = findShapeParams(module);
                    if (param != -1) {
                        short firstX = shapeParams[param];
                        int firstY = shapeParams[param + 1];
                        short secondX = shapeParams[param + 2];
                        int secondY = shapeParams[param + 3];
                        int originX;
                        int secondDx;
                        int firstDx;
                        if ((transform & 1) != 0) {
                            firstDx = -firstX;
                            secondDx = -secondX;
                            originX = (GraphicsUtil.abs(firstDx) > GraphicsUtil.abs(secondDx) ? GraphicsUtil.abs(firstDx) : GraphicsUtil.abs(secondDx)) + drawX;
                        } else {
                            originX = drawX;
                            secondDx = secondX;
                            firstDx = firstX;
                        }
                        int flippedY;
                        if ((transform & 2) != 0) {
                            firstY = -firstY;
                            secondY = -secondY;
                            flippedY = (GraphicsUtil.abs(firstY) > GraphicsUtil.abs(secondY) ? GraphicsUtil.abs(firstY) : GraphicsUtil.abs(secondY)) + drawY;
                        } else {
                            flippedY = drawY;
                        }
                        int originY;
                        int p1x;
                        int p1y;
                        int p2x;
                        int p2y;
                        if ((transform & 4) != 0) {
                            int extent = GraphicsUtil.abs(firstY) > GraphicsUtil.abs(secondY) ? GraphicsUtil.abs(firstY) : GraphicsUtil.abs(secondY);
                            originY = drawY + (originX - drawX);
                            originX = drawX - (flippedY - drawY) + extent;
                            p1y = firstDx;
                            p1x = -firstY;
                            p2x = -secondY;
                            p2y = secondDx;
                        } else {
                            originY = flippedY;
                            p2x = secondDx;
                            p1y = firstY;
                            p2y = secondY;
                            p1x = firstDx;
                        }
                        if (moduleTypes[module] == 6) {
                            GraphicsUtil.drawLine(g, originX, originY, originX + p1x, originY + p1y);
                            GraphicsUtil.drawLine(g, originX + p1x, originY + p1y, originX + p2x, originY + p2y);
                            GraphicsUtil.drawLine(g, originX, originY, originX + p2x, originY + p2y);
                            break;
                        }
                        GraphicsUtil.fillTriangle(g, originX, originY, p1x + originX, p1y + originY, p2x + originX, p2y + originY);
                    }
                    break;
                }
                case 8: {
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
                    GraphicsUtil.drawLine(g, drawX, endY, endX, drawY);
                    break;
                }
                case 9: {
                    int param = findShapeParams(module);
                    if (param != -1) {
                        int colorA = moduleColors[module];
                        int colorB = shapeParams[param] & 0xffff | shapeParams[param + 1] << 16 & ~0xffff;
                        short direction = shapeParams[param + 2];
                        int first;
                        int other;
                        if ((transform & 1) != 0 && direction < 2) {
                            first = colorB;
                            other = colorA;
                        } else {
                            first = colorA;
                            other = colorB;
                        }
                        int second;
                        if ((transform & 2) != 0 && direction > 1) {
                            second = first;
                            first = other;
                        } else {
                            second = other;
                        }
                        int mode;
                        if (direction == 0) {
                            mode = 4;
                        } else if (direction == 1) {
                            mode = 8;
                        } else if (direction == 2) {
                            mode = 16;
                        } else {
                            mode = 32;
                        }
                        if ((transform & 4) != 0) {
                            if (mode == 4) {
                                mode = 16;
                            } else if (mode == 8) {
                                mode = 32;
                            } else if (mode == 16) {
                                mode = 8;
                            } else if (mode == 32) {
                                mode = 4;
                            }
                        }
                        GraphicsUtil.fillGradient(g, drawX, drawY, drawW, drawH, first, second, mode);
                    }
                    break;
                }
                default:
                    break;
            }
        } else if (Config.boundsMeasure && measuringMode == 1) {
            if (Config.shapeModules && getModuleType(module) == 5) {
                drawX -= drawW >> 1;
                drawY -= drawH >> 1;
            }
            if (drawX < boundsLeft) {
                boundsLeft = drawX;
            }
            if (drawY < boundsTop) {
                boundsTop = drawY;
            }
            if (drawX + drawW > boundsRight) {
                boundsRight = drawX + drawW;
            }
            if (drawY + drawH > boundsBottom) {
                boundsBottom = drawY + drawH;
            }
        } else if ((!Config.skipShapes || !Config.shapeModules || getModuleType(module) == 0) && drawW > 0 && drawH > 0) {
            if (GraphicsUtil.hasClip(g)) {
                int cx = GraphicsUtil.getClipX(g);
                int cy = GraphicsUtil.getClipY(g);
                int cw = GraphicsUtil.getClipWidth(g);
                int ch = GraphicsUtil.getClipHeight(g);
                if (drawX + drawW < cx || drawY + drawH < cy || drawX >= cx + cw || drawY >= cy + ch) {
                    return;
                }
            }
            int[] pixels = null;
            Image image = null;
            if (Config.imageCache && (!Config.checkFormatFlags || (formatFlags & 0x1000008) != 0)) {
                if (bankImages != null && bankImages[currentBank] != null) {
                    image = bankImages[currentBank][module];
                }
                if (bankPixels != null && bankPixels[currentBank] != null) {
                    pixels = bankPixels[currentBank][module];
                }
                boolean translucent = hasTransparency;
                if (Config.pixelCache && (loadFlags & 1) != 0) {
                    if (pixels == null) {
                        pixels = decodeModule(module);
                    }
                    if (GraphicsUtil.effectsEnabled && GraphicsUtil.getEffectMode() != 0) {
                        pixels = GraphicsUtil.applyEffect(g, pixels, drawX, drawY, width, height, transform, translucent, hasPartialAlpha);
                        if (pixels == null) {
                            return;
                        }
                        translucent = GraphicsUtil.effectAlpha;
                        width = GraphicsUtil.effectWidth;
                        height = GraphicsUtil.effectHeight;
                        transform = 0;
                    }
                    if (pixels != null) {
                        GraphicsUtil.drawPixelsTransformed(g, pixels, 0, width, drawX, drawY, width, height, translucent, translucent, transform,
                                blendMode, true);
                    }
                } else {
                    if (image == null) {
                        if (pixels == null) {
                            pixels = decodeModule(module);
                        }
                        if (pixels == null) {
                            return;
                        }
                        if (GraphicsUtil.effectsEnabled && GraphicsUtil.getEffectMode() != 0) {
                            if (GraphicsUtil.effectsEnabled && GraphicsUtil.getEffectMode() != 0) {
                                pixels = GraphicsUtil.applyEffect(g, pixels, drawX, drawY, width, height, transform, translucent, hasPartialAlpha);
                                if (pixels == null) {
                                    return;
                                }
                                translucent = GraphicsUtil.effectAlpha;
                                width = GraphicsUtil.effectWidth;
                                height = GraphicsUtil.effectHeight;
                                transform = 0;
                            }
                            GraphicsUtil.drawPixelsFlipped(g, pixels, 0, width, drawX, drawY, width, height, translucent, translucent, transform);
                            return;
                        }
                        if ((transform & 4) != 0) {
                            image = GraphicsUtil.createImage(pixels, drawH, drawW, hasTransparency);
                        } else {
                            image = GraphicsUtil.createImage(pixels, drawW, drawH, hasTransparency);
                        }
                    }
                    if (GraphicsUtil.effectsEnabled && GraphicsUtil.getEffectMode() != 0) {
                        int[] transformed = GraphicsUtil.applyEffectToImage(g, image, drawX, drawY, width, height, transform, translucent,
                                hasPartialAlpha);
                        if (transformed != null) {
                            boolean effectTranslucent = GraphicsUtil.effectAlpha;
                            int effectWidth = GraphicsUtil.effectWidth;
                            GraphicsUtil.drawPixels(g, transformed, 0, effectWidth, drawX, drawY, effectWidth, GraphicsUtil.effectHeight,
                                    effectTranslucent);
                        }
                    } else {
                        int regionWidth = getModuleWidth(module);
                        int regionHeight = getModuleHeight(module);
                        int regionTransform = transformMapA[transform & 7];
                        if (image != null) {
                            if (transformMapA[transform & 7] == 0) {
                                g.a(image, drawX, drawY, 0);
                            } else {
                                g.a(image, 0, 0, regionWidth, regionHeight, transformMapA[transform & 7], drawX, drawY, 0);
                            }
                        }
                    }
                }
            }
        }
    }

    static void blendLine(int[] pixels, int bufWidth, int bufHeight, int keepAlpha, int x0, int y0, int x1, int y1, int color) {
        int alpha = color >>> 24;
        if (alpha != 0) {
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
            int maxY = bufHeight;
            if (clipY + clipHeight < maxY) {
                maxY = clipY + clipHeight;
            }
            maxX--;
            maxY--;
            if ((x0 > x1 ? x0 : x1) >= minX && (x0 < x1 ? x0 : x1) <= maxX && (y0 > y1 ? y0 : y1) >= minY
                    && (y0 < y1 ? y0 : y1) <= maxY) {
                int dx = x1 - x0;
                int dy = y1 - y0;
                int majorStart;
                int majorEnd;
                int minorStart;
                int minorEnd;
                int majorMin;
                int majorMax;
                int minorMin;
                int minorMax;
                boolean steep;
                if ((dy < 0 ? -dy : dy) > (dx < 0 ? -dx : dx)) {
                    majorStart = y0;
                    majorEnd = y1;
                    minorStart = x0;
                    minorEnd = x1;
                    majorMin = minY;
                    majorMax = maxY;
                    minorMin = minX;
                    minorMax = maxX;
                    steep = true;
                } else {
                    majorStart = x0;
                    majorEnd = x1;
                    minorStart = y0;
                    minorEnd = y1;
                    majorMin = minX;
                    majorMax = maxX;
                    minorMin = minY;
                    minorMax = maxY;
                    steep = false;
                }
                if (majorStart > majorEnd) {
                    int swap = minorStart;
                    minorStart = minorEnd;
                    minorEnd = swap;
                    swap = majorStart;
                    majorStart = majorEnd;
                    majorEnd = swap;
                }
                int length = majorEnd - majorStart;
                int delta;
                if (minorEnd - minorStart < 0) {
                    delta = -(minorEnd - minorStart);
                } else {
                    delta = minorEnd - minorStart;
                }
                int error = length / 2;
                int step;
                if (minorStart < minorEnd) {
                    step = 1;
                } else {
                    step = -1;
                }
                if (majorStart < majorMin) {
                    for (; majorStart < majorMin; majorStart++) {
                        error -= delta;
                        if (error < 0) {
                            minorStart += step;
                            error += length;
                        }
                    }
                    majorStart = majorMin;
                }
                while (minorStart < minorMin || minorStart > minorMax) {
                    if (majorStart >= majorEnd || majorStart >= majorMax) {
                        return;
                    }
                    majorStart++;
                    error -= delta;
                    if (error < 0) {
                        minorStart += step;
                        error += length;
                    }
                }
                int count = (majorEnd < majorMax ? majorEnd : majorMax) - (majorStart - 1);
                int majorStep;
                int index;
                int minorStep;
                if (steep) {
                    index = majorStart * bufWidth + minorStart;
                    majorStep = bufWidth;
                    minorStep = step;
                } else {
                    index = minorStart * bufWidth + majorStart;
                    majorStep = 1;
                    minorStep = step <= 0 ? -bufWidth : bufWidth;
                }
                if (alpha == 255) {
                    while (--count >= 0) {
                        pixels[index] = color;
                        index += majorStep;
                        error -= delta;
                        if (error < 0) {
                            minorStart += step;
                            index += minorStep;
                            error += length;
                            if (minorStart >= minorMin && minorStart <= minorMax) {
                                continue;
                            }
                            return;
                        }
                    }
                    return;
                }
                if (keepAlpha == 0) {
                    while (--count >= 0) {
                        int redBlue = pixels[index] & 0xff00ff;
                        int green = pixels[index] & 0xff00;
                        pixels[index] = 0xff000000 | redBlue + (((0xff00ff & color) - redBlue) * alpha >> 8) & 0xff00ff
                                | green + (((0xff00 & color) - green) * alpha >> 8) & 0xff00;
                        index += majorStep;
                        error -= delta;
                        if (error < 0) {
                            minorStart += step;
                            index += minorStep;
                            error += length;
                            if (minorStart >= minorMin && minorStart <= minorMax) {
                                continue;
                            }
                            return;
                        }
                    }
                    return;
                }
                while (--count >= 0) {
                    int dstAlpha = pixels[index] >>> 24;
                    if (dstAlpha == 0) {
                        pixels[index] = color;
                    } else if (dstAlpha == 255) {
                        int redBlue = pixels[index] & 0xff00ff;
                        int green = pixels[index] & 0xff00;
                        pixels[index] = 0xff000000 | redBlue + (((0xff00ff & color) - redBlue) * alpha >> 8) & 0xff00ff
                                | green + (((0xff00 & color) - green) * alpha >> 8) & 0xff00;
                    } else {
                        int outAlpha = 65025 - (255 - dstAlpha) * (255 - alpha) >> 8;
                        if (outAlpha == 0) {
                            pixels[index] = 0;
                        } else {
                            int dstWeight = dstAlpha * (255 - alpha);
                            int red = (((pixels[index] >> 16 & 0xff) * dstWeight >> 8) + (color >> 16 & 0xff) * alpha) / outAlpha;
                            int grn = (((pixels[index] >> 8 & 0xff) * dstWeight >> 8) + (color >> 8 & 0xff) * alpha) / outAlpha;
                            int blue = ((dstWeight * (pixels[index] & 0xff) >> 8) + (color & 0xff) * alpha) / outAlpha;
                            if (red > 255) {
                                red = 255;
                            }
                            if (grn > 255) {
                                grn = 255;
                            }
                            if (blue > 255) {
                                blue = 255;
                            }
                            pixels[index] = blue | (outAlpha << 24 | red << 16 | grn << 8);
                        }
                    }
                    index += majorStep;
                    error -= delta;
                    if (error < 0) {
                        minorStart += step;
                        index += minorStep;
                        error += length;
                        if (minorStart >= minorMin && minorStart <= minorMax) {
                            continue;
                        }
                        return;
                    }
                }
                return;
            }
        }
    }

    private int getCharX(int frame, int part) {
        return getFrameModuleX(frameModuleStarts[frame] + part);
    }

    private int getCharY(int frame, int part) {
        return getFrameModuleY(frameModuleStarts[frame] + part);
    }

    private void cacheBank(int[] pixels, int width, int height, int bank, int module) {
        int size = width * height;
        if (!Config.pixelCache || (loadFlags & 1) == 0) {
            int i = 0;
            boolean translucent;
            while (true) {
                if (i >= size) {
                    translucent = false;
                    break;
                }
                if ((pixels[i] & ~0xffffff) != -16777216) {
                    translucent = true;
                    break;
                }
                i++;
            }
            bankImages[bank][module] = GraphicsUtil.createImage(pixels, width, height, translucent);
            return;
        }
        if (bankPixels[bank][module] == null || bankPixels[bank][module].length != size) {
            bankPixels[bank][module] = new int[size];
        }
        System.arraycopy(pixels, 0, bankPixels[bank][module], 0, size);
    }

    static final int getTextWidth() {
        return textWidth;
    }

    private void allocateSpriteBuffers(int count) {
        if (moduleTypes == null) {
            moduleTypes = new byte[count];
            for (int i = 0; i < count; i++) {
                moduleTypes[i] = 0;
            }
        }
        if (moduleColors == null) {
            moduleColors = new int[count];
        }
    }

    private int getFrameCount() {
        return frameModuleCounts == null ? 0 : frameModuleCounts.length;
    }

    private int getFrameModuleCount(int frame) {
        return frameModuleCounts[frame] & 0xff;
    }

    private int getModuleType(int module) {
        return Config.shapeModules && moduleTypes != null ? (int) moduleTypes[module] : 0;
    }

    private void computeLineSpacing() {
        if (Config.useBitmapFont && hasGlyphSource) {
            lineSpacing = lineHeight >> 2;
        } else if (Config.useCharMap) {
            lineSpacing = getCharY(0, 2) - getCharY(0, 1);
        } else {
            lineSpacing = getModuleHeight(0) >> 1;
        }
    }

    private int getModuleWidth(int module) {
        return Config.shortModuleSizes ? moduleWidths[module] & 0xffff : moduleWidthBytes[module] & 0xff;
    }

    private void computeSpaceWidth() {
        if (Config.useBitmapFont && hasGlyphSource) {
            spaceWidth = 6;
            glyphSource.spaceWidth = spaceWidth;
        } else if (Config.useCharMap) {
            spaceWidth = getCharX(mapChar(32), 0);
        } else {
            spaceWidth = getModuleWidth(0);
        }
    }

    private int getModuleHeight(int module) {
        return Config.shortModuleSizes ? moduleHeights[module] & 0xffff : moduleHeightBytes[module] & 0xff;
    }

    private void computeCharSpacing() {
        if (Config.useBitmapFont && hasGlyphSource) {
            charSpacing = 1;
        } else if (Config.useCharMap) {
            charSpacing = 0;
        } else {
            charSpacing = getFrameModuleX(0);
        }
    }

    // Number of shorts stored per line by wrapText(): end, width and optionally style.
    private static final int lineStride() {
        return Config.lineStyles ? 3 : 2;
    }

    private int getFrameModuleX(int frameModule) {
        return Config.shortModuleOffsets ? (int) frameModuleX[frameModule] : (int) frameModuleXBytes[frameModule];
    }

    private int getFrameModuleY(int frameModule) {
        return Config.shortModuleOffsets ? (int) frameModuleY[frameModule] : (int) frameModuleYBytes[frameModule];
    }

    private boolean hasImageData(int module) {
        return imageOffsets == null ? false : imageData != null;
    }

    private void allocateBankCache(int bank) {
        if (Config.pixelCache && (loadFlags & 1) != 0) {
            if (bankPixels == null) {
                bankPixels = new int[bankCount][][];
            }
            if (bankPixels[bank] == null) {
                bankPixels[bank] = new int[moduleCount][];
            }
        } else {
            if (bankImages == null) {
                bankImages = new Image[bankCount][];
            }
            if (bankImages[bank] == null) {
                bankImages[bank] = new Image[moduleCount];
            }
        }
    }

    private int findShapeParams(int module) {
        if (shapeParamIndex != null) {
            for (int i = 0; i < shapeParamIndex.length; i += 2) {
                if (shapeParamIndex[i] == module) {
                    return shapeParamIndex[i + 1];
                }
            }
        }
        return -1;
    }

    private int[] decodeModule(int module) {
        return Config.trueColor && hasImageData(module)
                && decodeImage(imageData, imageOffsets[module], getModuleWidth(module), getModuleHeight(module)) ? intPixels : null;
    }

    private int mapChar(int ch) {
        if (!Config.useBitmapFont || !hasGlyphSource) {
            if (charMap == null) {
                ch = 0;
            } else {
                int bucket = ch % charMapSize;
                if (charMap[bucket][0] == ch) {
                    ch = charMap[bucket][1];
                } else {
                    int i = 2;
                    int length = charMap[bucket].length;
                    for (; i < length && charMap[bucket][i] != ch; i += 2) {
                    }
                    if (i >= length) {
                        ch = 1;
                    } else {
                        ch = charMap[bucket][i + 1];
                    }
                }
            }
        }
        return ch;
    }

    private final int getGlyphAdvance(int glyph) {
        int advance;
        if (Config.useBitmapFont && hasGlyphSource) {
            advance = glyphSource.charWidth((char) glyph);
        } else if (Config.useCharMap) {
            advance = getCharX(glyph, 0);
        } else {
            int module = frameModuleIds[glyph] & 0xff;
            advance = module >= moduleCount ? 0 : getModuleWidth(module) - getFrameModuleX(glyph);
        }
        return advance;
    }

    final int measureChar(char ch) {
        int width;
        if (ch == ' ') {
            width = spaceWidth;
        } else if (Config.useBitmapFont && hasGlyphSource) {
            width = glyphSource.charWidth(ch);
        } else if (Config.useCharMap) {
            width = getCharX(mapChar(ch), 0);
        } else if (charToIndex != null && ch > ' ' && ch < charToIndex.length) {
            int glyph = charToIndex[ch] & 0xff;
            int glyphWidth = getModuleWidth(glyphMapData[glyph << 2] & 0xff) & 0xff;
            width = glyphMapData[(glyph << 2) + 1] + glyphWidth + glyphMapData[1];
        } else {
            width = 0;
        }
        return width;
    }

    public final int getAnimFrameCount(int anim) {
        return animFrameCounts[anim] & 0xff;
    }

    public final int getAnimFrameTime(int anim, int frame) {
        return animFrameTimes[animFrameStarts[anim] + frame] & 0xff;
    }

    final void releaseBuffers() {
        if (Config.modulePositions) {
            modulePosY = null;
            modulePosX = null;
        } else {
            modulePosXBytes = null;
            modulePosYBytes = null;
        }
        if (Config.shortModuleSizes) {
            moduleWidths = null;
            moduleHeights = null;
        } else {
            moduleWidthBytes = null;
            moduleHeightBytes = null;
        }
        frameModuleIds = null;
        frameModuleCounts = null;
        animFrameIds = null;
        animFrameCounts = null;
        frameModuleStarts = null;
        frameBoundBytes = null;
        frameBoundShorts = null;
        extraFrameBytes = null;
        extraFrameShorts = null;
        frameRectBytes = null;
        frameRectShorts = null;
        frameRectStarts = null;
        glyphMapData = null;
        animFrameStarts = null;
        animData = null;
        if (moduleRemaps != null) {
            for (int i = 0; i < moduleRemaps.length; i++) {
                moduleRemaps[i] = null;
            }
            moduleRemaps = null;
        }
        if (Config.trueColor && paletteBanks != null) {
            for (int i = 0; i < paletteBanks.length; i++) {
                paletteBanks[i] = null;
            }
            paletteBanks = null;
        }
        releaseBankCache();
        spriteCache = null;
        cachedFrameX = null;
        cachedFrameY = null;
        cachedFrameWidth = null;
        cachedFrameHeight = null;
        cachedFrameIds = null;
    }

    public final void buildBankCache(int bank, int first, int last, int sourceBank) {
        allocateBankCache(bank);
        if (moduleCount != 0) {
            if (last == -1) {
                last = moduleCount - 1;
            }
            if (Config.imageCache && (!Config.checkFormatFlags || (formatFlags & 0x1000008) != 0)) {
                if (sourceBank >= 0) {
                    for (; first <= last; first++) {
                        if (Config.pixelCache && (loadFlags & 1) != 0) {
                            bankPixels[bank][first] = bankPixels[sourceBank][first];
                        } else {
                            bankImages[bank][first] = bankImages[sourceBank][first];
                        }
                    }
                } else {
                    int previousBank = currentBank;
                    currentBank = bank;
                    if (gcOnLoad) {
                        System.gc();
                    }
                    for (; first <= last; first++) {
                        if (!Config.shapeModules || getModuleType(first) == 0) {
                            int width = getModuleWidth(first);
                            int height = getModuleHeight(first);
                            if (width > 0 && height > 0) {
                                int[] pixels = decodeModule(first);
                                if (pixels != null) {
                                    cacheBank(pixels, width, height, bank, first);
                                }
                            }
                        }
                    }
                    if (gcOnLoad) {
                        System.gc();
                    }
                    currentBank = previousBank;
                }
            }
            if (gcOnLoad) {
                System.gc();
            }
        }
    }

    final void setGlyphSource(BitmapFont font) {
        hasGlyphSource = true;
        glyphSource = font;
        computeSpaceWidth();
        if (Config.useBitmapFont && hasGlyphSource) {
            lineHeight = glyphSource.getLineHeight();
        } else if (Config.useCharMap) {
            lineHeight = -getCharY(0, 0) + getCharY(0, 1);
        } else {
            lineHeight = getModuleHeight(0);
        }
        computeLineSpacing();
        computeCharSpacing();
        viewTop = 0;
        viewBottom = GraphicsUtil.getScreenHeight();
    }

    public final void measureString(String text) {
        measureText(text, null);
    }

    public final void paintFrame(Graphics g, int frame, int x, int top, int flags) {
        paintFrameOffset(g, frame, x, top, flags, 0, 0);
    }

    public final void paintAnimFrame(Graphics g, int anim, int frame, int x, int top, int flags) {
        paintAnimFrameOffset(g, anim, frame, x, top, flags, 0, 0);
    }

    public final void paintFrameOffset(Graphics g, int frame, int x, int top, int flags, int animOffsetX, int animOffsetY) {
        drawFrameModules(g, frame, x, top, flags, animOffsetX, animOffsetY);
    }

    public final void paintAnimFrameOffset(Graphics g, int anim, int frame, int x, int top, int flags, int unusedX, int unusedY) {
        if (Config.transformTables) {
            int animFrame = animFrameStarts[anim] + frame;
            int frameId = animFrameIds[animFrame] & 0xff;
            int dx = animFrameX[animFrame];
            int dy = animFrameY[animFrame];
            int transform = animFrameFlags[animFrame] & 0xf;
            if ((flags & 1) != 0) {
                transform = transform & ~7 | transformMapB[transform & 7];
                dx = -dx;
            }
            if ((flags & 2) != 0) {
                transform = transform & ~7 | transformMapC[transform & 7];
                dy = -dy;
            }
            int outDy;
            if ((flags & 4) != 0) {
                transform = transform & ~7 | transformMapD[transform & 7];
                outDy = dx;
                dx = -dy;
            } else {
                outDy = dy;
            }
            paintFrameOffset(g, frameId, x + dx, top + outDy, transform, 0, 0);
        } else {
            int animFrame = animFrameStarts[anim] + frame;
            int frameId = animFrameIds[animFrame] & 0xff;
            int offY;
            int offX;
            if (Config.flipSupport) {
                if ((flags & 1) != 0) {
                    offX = animFrameX[animFrame] + 0;
                } else {
                    offX = 0 - animFrameX[animFrame];
                }
                if ((flags & 2) != 0) {
                    offY = animFrameY[animFrame] + 0;
                } else {
                    offY = 0 - animFrameY[animFrame];
                }
            } else {
                offX = 0 - animFrameX[animFrame];
                offY = 0 - animFrameY[animFrame];
            }
            paintFrameOffset(g, frameId, x - offX, top - offY, flags ^ animFrameFlags[animFrame] & 0xf, offX, offY);
        }
    }

    public final void drawString(Graphics g, String text, int x, int top, int anchor) {
        renderString(g, text, x, top, anchor, true);
    }

    public final void drawWrapped(Graphics g, String text, short[] lines, int x, int top, int firstLine, int lineCount, int anchor) {
        drawWrappedLines(g, text, lines, x, top, firstLine, lineCount, anchor, -1);
    }

    public final void drawWrappedLines(Graphics g, String text, short[] lines, int x, int top, int firstLine, int lineCount, int anchor,
            int charLimit) {
        short totalLines = lines[0];
        int height = lineHeight;
        if (lineCount == -1) {
            lineCount = totalLines;
        }
        if (firstLine + lineCount > totalLines) {
            lineCount = totalLines - firstLine;
        }
        int lineStep = lineSpacing + height;
        int startY = (anchor & 0x20) != 0 ? top - (lineCount - 1) * lineStep
                : (anchor & 2) != 0 ? top - ((lineCount - 1) * lineStep >> 1) : top;
        savedBank = currentBank;
        boolean bold = boldMode;
        boolean under = underlined;
        if (charLimit >= 0) {
            int start;
            if (firstLine > 0) {
                start = getLineEnd(lines, firstLine - 1);
            } else {
                start = 0;
            }
            textLimit = start;
            textLimit = start + charLimit;
        }
        int clipTop = GraphicsUtil.getClipY(g);
        int clipBottom = GraphicsUtil.getClipHeight(g) + clipTop;
        int minY = clipTop - lineStep;
        int maxY = clipBottom + lineStep;
        for (int row = 0; firstLine < totalLines && row <= lineCount - 1; row++, firstLine++) {
            textStart = firstLine > 0 ? getLineEnd(lines, firstLine - 1) : 0;
            textEnd = getLineEnd(lines, firstLine);
            if (textStart < text.length() && text.charAt(textStart) == '\n') {
                textStart++;
            }
            int lineY = row * lineStep + startY;
            if (lineY >= minY) {
                if (lineY > maxY) {
                    break;
                }
                if (Config.useBitmapFont && hasGlyphSource) {
                    if (lineY < 0) {
                        continue;
                    }
                    if (lineY > viewBottom) {
                        break;
                    }
                }
                int lineX;
                if ((anchor & 0x2b) != 0) {
                    if ((anchor & 8) != 0) {
                        lineX = x - getLineWidth(lines, firstLine);
                    } else if ((anchor & 1) != 0) {
                        lineX = x - (getLineWidth(lines, firstLine) >> 1);
                    } else {
                        lineX = x;
                    }
                    if ((anchor & 0x20) != 0) {
                        if (Config.useCharMap) {
                            lineY -= lineHeight;
                        } else if (Config.useBitmapFont && hasGlyphSource) {
                            lineY -= lineHeight;
                        } else {
                            lineY -= getModuleHeight(1);
                        }
                    } else if ((anchor & 2) != 0) {
                        if (Config.useCharMap) {
                            lineY -= lineHeight >> 1;
                        } else if (Config.useBitmapFont && hasGlyphSource) {
                            lineY -= lineHeight >> 1;
                        } else {
                            lineY -= getModuleHeight(1) >> 1;
                        }
                    }
                } else {
                    lineX = x;
                }
                if (Config.lineStyles) {
                    short style = lines[lineStride() * firstLine + 3];
                    boldMode = (style & 0x1000) != 0;
                    underlined = (style & 0x2000) != 0;
                    setPalette(style & 0xfff);
                }
                renderString(g, text, lineX, lineY, 0, false);
            }
        }
        textStart = -1;
        textEnd = -1;
        textLimit = -1;
        currentBank = savedBank;
        if (Config.lineStyles) {
            boldMode = bold;
            underlined = under;
        }
    }

    final void markDirty(boolean dirty) {
        if (Config.pixelCache) {
            loadFlags |= 1;
        }
    }

    public final void loadData(byte[] data, int unusedOffset) {
        if (data != null) {
            try {
                if (gcOnLoad) {
                    System.gc();
                }
                int pos = 2;
                formatFlags = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16)
                        + ((data[pos++] & 0xff) << 24);
                moduleCount = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                if (moduleCount > 0) {
                    if (Config.modulePositions && (!Config.checkFormatFlags || (formatFlags & 0x20) != 0)) {
                        modulePosX = new short[moduleCount];
                        modulePosY = new short[moduleCount];
                    }
                    if (Config.shortModuleSizes) {
                        moduleWidths = new short[moduleCount];
                        moduleHeights = new short[moduleCount];
                    } else {
                        moduleWidthBytes = new byte[moduleCount];
                        moduleHeightBytes = new byte[moduleCount];
                    }
                    if (Config.shapeModules && (formatFlags & 4) != 0) {
                        moduleExtFlags = new byte[moduleCount];
                    }
                    boolean hasPosition = false;
                    int paramTotal = 0;
                    boolean hasSize = false;
                    int paramModules = 0;
                    boolean hasColor = false;
                    short[][] params = null;
                    for (int module = 0; module < moduleCount; module++) {
                        boolean hasGradient;
                        boolean hasArc;
                        boolean hasTriangle;
                        int kind = data[pos] & 0xff;
                        if (Config.shapeModules) {
                            if (kind == 0) {
                                pos++;
                                hasSize = true;
                                if ((formatFlags & 4) != 0) {
                                    moduleExtFlags[module] = data[pos];
                                    pos++;
                                }
                                hasGradient = false;
                                hasPosition = true;
                                hasArc = false;
                                hasTriangle = false;
                                hasColor = false;
                            } else if (kind == 255 || kind == 254 || kind == 253 || kind == 252 || kind == 251 || kind == 250
                                    || kind == 249 || kind == 248 || kind == 247) {
                                allocateSpriteBuffers(moduleCount);
                                pos++;
                                hasGradient = false;
                                hasPosition = false;
                                hasArc = false;
                                hasTriangle = false;
                                hasSize = true;
                                hasColor = true;
                                if (kind == 255) {
                                    moduleTypes[module] = 1;
                                } else if (kind == 254) {
                                    moduleTypes[module] = 2;
                                } else if (kind == 253) {
                                    moduleTypes[module] = 5;
                                    hasColor = false;
                                } else if (kind == 252) {
                                    moduleTypes[module] = 3;
                                    hasArc = true;
                                } else if (kind == 251) {
                                    moduleTypes[module] = 4;
                                    hasArc = true;
                                } else if (kind == 250) {
                                    moduleTypes[module] = 6;
                                    hasSize = false;
                                    hasTriangle = true;
                                } else if (kind == 249) {
                                    moduleTypes[module] = 7;
                                    hasSize = false;
                                    hasTriangle = true;
                                } else if (kind == 248) {
                                    moduleTypes[module] = 8;
                                } else {
                                    moduleTypes[module] = 9;
                                    hasGradient = true;
                                }
                            } else {
                                hasGradient = false;
                                hasArc = false;
                                hasTriangle = false;
                            }
                        } else if (kind == 0) {
                            hasSize = true;
                            pos++;
                            hasGradient = false;
                            hasPosition = true;
                            hasArc = false;
                            hasTriangle = false;
                            hasColor = false;
                        } else {
                            hasGradient = false;
                            hasArc = false;
                            hasTriangle = false;
                        }
                        if (Config.shapeModules) {
                            if (hasColor) {
                                moduleColors[module] = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16)
                                        + ((data[pos++] & 0xff) << 24);
                            }
                            if (hasGradient) {
                                if (params == null) {
                                    params = new short[moduleCount][];
                                }
                                short[] entry = new short[3];
                                int secondColor = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16)
                                        + ((data[pos++] & 0xff) << 24);
                                entry[0] = (short) secondColor;
                                entry[1] = (short) (secondColor >> 16);
                                entry[2] = (short) data[pos++];
                                params[module] = entry;
                                paramTotal += 3;
                                paramModules++;
                            }
                        }
                        if (hasPosition && Config.modulePositions && (!Config.checkFormatFlags || (formatFlags & 0x20) != 0)) {
                            modulePosX[module] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                            modulePosY[module] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                        }
                        if (hasSize) {
                            if (Config.shortModuleSizes) {
                                if (Config.checkFormatFlags && (formatFlags & 0x10) == 0) {
                                    moduleWidths[module] = (short) (data[pos++] & 0xff);
                                    moduleHeights[module] = (short) (data[pos++] & 0xff);
                                } else {
                                    moduleWidths[module] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                                    moduleHeights[module] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                                }
                            } else {
                                moduleWidthBytes[module] = data[pos++];
                                moduleHeightBytes[module] = data[pos++];
                            }
                        }
                        if (Config.shapeModules) {
                            if (hasArc) {
                                if (params == null) {
                                    params = new short[moduleCount][];
                                }
                                short[] entry = new short[2];
                                entry[0] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                                entry[1] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                                params[module] = entry;
                                paramTotal += 2;
                                paramModules++;
                            }
                            if (hasTriangle) {
                                if (params == null) {
                                    params = new short[moduleCount][];
                                }
                                short[] entry = new short[4];
                                entry[0] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                                entry[1] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                                entry[2] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                                entry[3] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                                params[module] = entry;
                                paramTotal += 4;
                                paramModules++;
                            }
                        }
                    }
                    if (Config.shapeModules && paramModules > 0) {
                        shapeParams = new short[paramTotal];
                        shapeParamIndex = new short[paramModules << 1];
                        int entryIndex = 0;
                        short write = 0;
                        for (short module = 0; module < moduleCount; module++) {
                            int paramCount;
                            if (moduleTypes[module] != 3 && moduleTypes[module] != 4) {
                                if (moduleTypes[module] != 6 && moduleTypes[module] != 7) {
                                    if (moduleTypes[module] == 9) {
                                        paramCount = 3;
                                    } else {
                                        paramCount = -1;
                                    }
                                } else {
                                    paramCount = 4;
                                }
                            } else {
                                paramCount = 2;
                            }
                            if (paramCount > 0) {
                                shapeParamIndex[entryIndex << 1] = module;
                                shapeParamIndex[(entryIndex << 1) + 1] = write;
                                for (int k = 0; k < paramCount; k++) {
                                    shapeParams[write] = params[module][k];
                                    write++;
                                }
                                params[module] = null;
                                entryIndex++;
                            }
                        }
                    }
                }
                short frameModuleTotal = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                if (frameModuleTotal > 0) {
                    frameModuleIds = new byte[frameModuleTotal];
                    if (Config.shortModuleOffsets) {
                        frameModuleX = new short[frameModuleTotal];
                        frameModuleY = new short[frameModuleTotal];
                    } else {
                        frameModuleXBytes = new byte[frameModuleTotal];
                        frameModuleYBytes = new byte[frameModuleTotal];
                    }
                    frameModuleFlags = new byte[frameModuleTotal];
                    for (int i = 0; i < frameModuleTotal; i++) {
                        frameModuleIds[i] = data[pos++];
                        if (Config.shortModuleOffsets) {
                            if (Config.checkFormatFlags && (formatFlags & 0x400) == 0) {
                                frameModuleX[i] = (short) data[pos++];
                                frameModuleY[i] = (short) data[pos++];
                            } else {
                                frameModuleX[i] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                                frameModuleY[i] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                            }
                        } else {
                            frameModuleXBytes[i] = data[pos++];
                            frameModuleYBytes[i] = data[pos++];
                        }
                        frameModuleFlags[i] = data[pos++];
                    }
                }
                if (Config.frameRects && (formatFlags & 0x8000) != 0) {
                    short rectCount = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                    if ((formatFlags & 0x400) == 0) {
                        frameRectBytes = new byte[rectCount << 2];
                        System.arraycopy(data, pos, frameRectBytes, 0, rectCount << 2);
                        pos = (rectCount << 2) + pos;
                    } else {
                        frameRectShorts = new short[rectCount << 2];
                        pos = readShorts(data, pos, frameRectShorts, 0, rectCount << 2, false);
                    }
                }
                short frameTotal = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                if (frameTotal > 0) {
                    frameModuleCounts = new byte[frameTotal];
                    frameModuleStarts = new short[frameTotal];
                    if (Config.frameRects && (formatFlags & 0x8000) != 0) {
                        frameRectStarts = new short[frameTotal + 1];
                    }
                    short rectStart = 0;
                    for (int frame = 0; frame < frameTotal; frame++) {
                        frameModuleCounts[frame] = data[pos++];
                        frameModuleStarts[frame] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                        if (Config.frameRects && (formatFlags & 0x8000) != 0 && (formatFlags & 0x8000) != 0) {
                            frameRectStarts[frame] = rectStart;
                            rectStart += data[pos++];
                        }
                    }
                    if (Config.frameRects && (formatFlags & 0x8000) != 0) {
                        frameRectStarts[frameRectStarts.length - 1] = rectStart;
                    }
                    if ((formatFlags & 0x1000) == 0) {
                        if (Config.precomputedBounds) {
                            int boundCount = frameTotal << 2;
                            if ((formatFlags & 0x400) == 0) {
                                frameBoundBytes = new byte[boundCount];
                                for (int i = 0; i < boundCount; i++) {
                                    frameBoundBytes[i] = data[pos++];
                                }
                            } else {
                                frameBoundShorts = new short[boundCount];
                                for (int i = 0; i < boundCount; i++) {
                                    frameBoundShorts[i] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                                }
                            }
                        } else if ((formatFlags & 0x400) == 0) {
                            pos = (frameTotal << 2) + pos;
                        } else {
                            pos = (frameTotal << 3) + pos;
                        }
                    }
                }
                short animFrameTotal = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                if (animFrameTotal > 0) {
                    animFrameIds = new byte[animFrameTotal];
                    animFrameTimes = new byte[animFrameTotal];
                    animFrameX = new byte[animFrameTotal];
                    animFrameY = new byte[animFrameTotal];
                    animFrameFlags = new byte[animFrameTotal];
                    for (int i = 0; i < animFrameTotal; i++) {
                        animFrameIds[i] = data[pos++];
                        animFrameTimes[i] = data[pos++];
                        animFrameX[i] = data[pos++];
                        animFrameY[i] = data[pos++];
                        animFrameFlags[i] = data[pos++];
                    }
                }
                short animTotal = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                if (animTotal > 0) {
                    animFrameCounts = new byte[animTotal];
                    animFrameStarts = new short[animTotal];
                    for (int i = 0; i < animTotal; i++) {
                        animFrameCounts[i] = data[pos++];
                        animFrameStarts[i] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                    }
                }
                if (moduleCount <= 0) {
                    if (gcOnLoad) {
                        System.gc();
                    }
                } else {
                    if (Config.imageCache && (!Config.checkFormatFlags || (formatFlags & 0x1000000) != 0)
                            && (!Config.checkFormatFlags || (formatFlags & 0x1000000) != 0) && pos < data.length) {
                        short paletteFormat = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                        bankCount = data[pos++] & 0xff;
                        paletteSize = data[pos++] & 0xff;
                        if ((Config.encoding8Bit || Config.encodingSignedRle || Config.encodingAlphaRle) && paletteSize == 0) {
                            paletteSize = 256;
                        }
                        if (paletteBanks == null) {
                            paletteBanks = new int[Config.maxPalettes][];
                        }
                        for (int bank = 0; bank < bankCount; bank++) {
                            paletteBanks[bank] = new int[paletteSize];
                            if (Config.palette8888 && paletteFormat == -30584) {
                                for (int c = 0; c < paletteSize; c++) {
                                    int color = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16)
                                            + ((data[pos++] & 0xff) << 24);
                                    if ((~0xffffff & color) != -16777216) {
                                        hasTransparency = true;
                                        if ((~0xffffff & color) != 0) {
                                            hasPartialAlpha = true;
                                        }
                                    }
                                    paletteBanks[bank][c] = color;
                                }
                            } else if (Config.palette4444 && paletteFormat == 17476) {
                                for (int c = 0; c < paletteSize; c++) {
                                    short color = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                                    if ((0xf000 & color) != 61440) {
                                        hasTransparency = true;
                                        if ((0xf000 & color) != 0) {
                                            hasPartialAlpha = true;
                                        }
                                    }
                                    paletteBanks[bank][c] = color & 0xf | ((0xf000 & color) << 16 | (0xf000 & color) << 12
                                            | (color & 0xf00) << 12 | (color & 0xf00) << 8 | (color & 0xf0) << 8
                                            | (color & 0xf0) << 4 | (color & 0xf) << 4);
                                }
                            } else if (Config.palette1555 && paletteFormat == 21781) {
                                for (int c = 0; c < paletteSize; c++) {
                                    short color = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                                    int alpha = -16777216;
                                    if ((0x8000 & color) != 32768) {
                                        alpha = 0;
                                        hasTransparency = true;
                                    }
                                    int argb = (color & 0x1f) << 3 | (alpha | (color & 0x7c00) << 9 | (color & 0x3e0) << 6);
                                    if (argb == 16253176) {
                                        argb = 16711935;
                                    }
                                    paletteBanks[bank][c] = argb;
                                }
                            } else if (Config.palette565 && paletteFormat == 25861) {
                                for (int c = 0; c < paletteSize; c++) {
                                    short color = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                                    int alpha = -16777216;
                                    if ((0xffff & color) == 63519) {
                                        alpha = 0;
                                        hasTransparency = true;
                                    }
                                    int argb = (color & 0x1f) << 3 | (alpha | (0xf800 & color) << 8 | (color & 0x7e0) << 5);
                                    if (argb == 16253176) {
                                        argb = 16711935;
                                    }
                                    paletteBanks[bank][c] = argb;
                                }
                            } else if (Config.palette888 && paletteFormat == -30712) {
                                hasPartialAlpha = false;
                                for (int c = 0; c < paletteSize; c++) {
                                    int color = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16);
                                    if (color == 16711935) {
                                        hasTransparency = true;
                                    } else {
                                        color |= 0xff000000;
                                    }
                                    paletteBanks[bank][c] = color;
                                }
                            }
                        }
                        compressionType = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                        if (Config.encodingAlphaRle && compressionType == -23978 || Config.encodingAlpha8 && compressionType == -23198) {
                            hasTransparency = true;
                            hasPartialAlpha = true;
                        }
                        if (Config.encodingMaskRle && (compressionType == 25840 || compressionType == -22976)) {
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
                        if (moduleCount > 0) {
                            imageOffsets = new int[moduleCount];
                            int scan = pos;
                            int total = 0;
                            for (int module = 0; module < moduleCount; module++) {
                                int size;
                                if ((formatFlags & 0x80) != 0) {
                                    size = (data[scan++] & 0xff) + ((data[scan++] & 0xff) << 8) + ((data[scan++] & 0xff) << 16)
                                            + ((data[scan++] & 0xff) << 24);
                                } else {
                                    size = (data[scan++] & 0xff) + ((data[scan++] & 0xff) << 8);
                                }
                                imageOffsets[module] = total;
                                total += size;
                                scan += size;
                            }
                            imageData = new byte[total];
                            for (int module = 0; module < moduleCount; module++) {
                                int size;
                                if ((formatFlags & 0x80) != 0) {
                                    size = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16)
                                            + ((data[pos++] & 0xff) << 24);
                                } else {
                                    size = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
                                }
                                System.arraycopy(data, pos, imageData, imageOffsets[module], size);
                                pos += size;
                            }
                        }
                    }
                    if (Config.moduleRemap) {
                        moduleRemaps = new short[Config.moduleRemapCount][];
                        activeRemap = -1;
                    }
                    if (Config.precomputedBounds && (formatFlags & 0x1000) != 0) {
                        int frames = getFrameCount();
                        if (frames > 0) {
                            if ((formatFlags & 0x400) == 0 && (loadFlags & 4) == 0) {
                                frameBoundBytes = new byte[frames << 2];
                                int out = 0;
                                for (int frame = 0; frame < frames; frame++) {
                                    getFrameBoundsMeasured(boundsScratch, frame, 0, 0, 0);
                                    frameBoundBytes[out++] = (byte) boundsScratch[0];
                                    frameBoundBytes[out++] = (byte) boundsScratch[1];
                                    frameBoundBytes[out++] = (byte) (boundsScratch[2] - boundsScratch[0]);
                                    frameBoundBytes[out++] = (byte) (boundsScratch[3] - boundsScratch[1]);
                                }
                            } else {
                                frameBoundShorts = new short[frames << 2];
                                int out = 0;
                                for (int frame = 0; frame < frames; frame++) {
                                    getFrameBoundsMeasured(boundsScratch, frame, 0, 0, 0);
                                    frameBoundShorts[out++] = (short) boundsScratch[0];
                                    frameBoundShorts[out++] = (short) boundsScratch[1];
                                    frameBoundShorts[out++] = (short) (boundsScratch[2] - boundsScratch[0]);
                                    frameBoundShorts[out++] = (short) (boundsScratch[3] - boundsScratch[1]);
                                }
                            }
                        }
                    } else if ((loadFlags & 4) != 0 && Config.precomputedBounds) {
                        loadFlags &= ~4;
                    }
                    if (gcOnLoad) {
                        System.gc();
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    public final void getFrameBounds(int[] out, int frame, int x, int top, int flags) {
        getFrameBoundsMeasured(out, frame, x, top, flags);
    }

    public final void measureBounds(int[] out, int anim, int frame, int x, int top, int flags) {
        boundsLeft = Integer.MAX_VALUE;
        boundsTop = Integer.MAX_VALUE;
        boundsRight = Integer.MIN_VALUE;
        boundsBottom = Integer.MIN_VALUE;
        measuringMode = 1;
        paintAnimFrame((Graphics) null, anim, frame, x, top, flags);
        measuringMode = 0;
        out[0] = boundsLeft;
        out[1] = boundsTop;
        out[2] = boundsRight;
        out[3] = boundsBottom;
    }

    // Table layout: bucket count, one (char, glyph) pair per bucket, then per bucket extra pair lists.
    public final void setCharMap(short[] table) {
        if ((!Config.useBitmapFont || !hasGlyphSource) && Config.useCharMap) {
            charMapSize = table[0];
            charMap = new short[charMapSize][];
            int bucket = 0;
            int pos = 1;
            while (bucket < charMapSize) {
                charMap[bucket] = new short[2];
                charMap[bucket][0] = table[pos++];
                charMap[bucket][1] = table[pos++];
                bucket++;
            }
            while (pos < table.length) {
                short target = table[pos++];
                short pairs = table[pos++];
                short[] entries = new short[(pairs << 1) + 2];
                entries[0] = charMap[target][0];
                entries[1] = charMap[target][1];
                for (int k = 0; k < pairs; k++) {
                    entries[(k << 1) + 2] = table[pos++];
                    entries[(k << 1) + 3] = table[pos++];
                }
                charMap[target] = entries;
            }
            if (Config.useBitmapFont && hasGlyphSource) {
                baseY = 0;
                computeLineSpacing();
                computeSpaceWidth();
                computeCharSpacing();
            } else {
                baseY = -getCharY(0, 0);
                lineHeight = getCharY(0, 1) + baseY;
                computeLineSpacing();
                computeSpaceWidth();
            }
        }
    }

    // Result: [0] = line count, then per line end index, width and (with line styles) style bits.
    public final short[] wrapText(String text, int maxWidth, int unusedWidth) {
        if (lineBreaks == null) {
            lineBreaks = new short[Config.lineBufferSize];
        }
        int length = text.length();
        short[] result;
        if (Config.useBitmapFont && Config.bitmapFontWrap && hasGlyphSource) {
            boolean bold = boldMode;
            boolean under = underlined;
            int bank = currentBank;
            int style = Config.lineStyles ? bank & 0xfff | (bold ? 4096 : 0) | (under ? 8192 : 0) : 0;
            short width = 0;
            short count = 1;
            for (int i = 0; i < length; i++) {
                char ch = text.charAt(i);
                if (ch == '\n') {
                    lineBreaks[count++] = (short) i;
                    lineBreaks[count++] = width;
                    if (Config.lineStyles) {
                        lineBreaks[count] = (short) style;
                        style = bank & 0xfff | (bold ? 4096 : 0) | (under ? 8192 : 0);
                        count++;
                    }
                    width = 0;
                } else if (Config.textEscapes && ch == '\\') {
                    i++;
                    char code = text.charAt(i);
                    if (code == '^') {
                        bold = !bold;
                    } else if (Config.lineStyles) {
                        if (code == '_') {
                            under = !under;
                        } else {
                            int newBank = (code & 0xff) - 48;
                            if (newBank < bankCount) {
                                bank = newBank;
                            }
                        }
                    }
                } else {
                    width += getGlyphAdvance(ch) + charSpacing;
                    if (width > maxWidth) {
                        lineBreaks[count++] = (short) i;
                        lineBreaks[count++] = (short) (width - getGlyphAdvance(ch) - charSpacing);
                        if (Config.lineStyles) {
                            lineBreaks[count] = (short) style;
                            style = bank & 0xfff | (bold ? 4096 : 0) | (under ? 8192 : 0);
                            count++;
                        }
                        width = 0;
                        i--;
                    }
                }
            }
            lineBreaks[count++] = (short) length;
            lineBreaks[count++] = width;
            if (Config.lineStyles) {
                lineBreaks[count] = (short) style;
                count++;
            }
            lineBreaks[0] = (short) (count / lineStride());
            result = lineBreaks;
        } else {
            boolean wordBold = boldMode;
            boolean wordUnder = underlined;
            int wordBank = currentBank;
            boolean canBreak = false;
            boolean bold = boldMode;
            boolean under = underlined;
            int bank = currentBank;
            int style = Config.lineStyles ? bank & 0xfff | (bold ? 4096 : 0) | (under ? 8192 : 0) : 0;
            short lineWidth = 0;
            short lastSpace = 0;
            short wordWidth = 0;
            short count = 1;
            for (int i = 0; i < length; i++) {
                char ch = text.charAt(i);
                if (ch != ' ' && (!Config.useBitmapFont || !hasGlyphSource || ch != separatorChar)) {
                    if (Config.textEscapes && ch == '\\') {
                        i++;
                        char code = text.charAt(i);
                        if (code == '^') {
                            bold = !bold;
                        } else if (Config.lineStyles) {
                            if (code == '_') {
                                under = !under;
                            } else {
                                int newBank = (code & 0xff) - 48;
                                if (newBank < bankCount) {
                                    bank = newBank;
                                }
                            }
                        }
                    } else if (ch == '\n') {
                        lineBreaks[count++] = (short) i;
                        lineBreaks[count++] = lineWidth;
                        if (Config.lineStyles) {
                            lineBreaks[count] = (short) style;
                            style = bank & 0xfff | (bold ? 4096 : 0) | (under ? 8192 : 0);
                            count++;
                        }
                        lineWidth = 0;
                        wordWidth = 0;
                    } else {
                        int glyph;
                        if (ch < ' ') {
                            if (ch == '\u0001') {
                                i++;
                                continue;
                            }
                            if (ch != '\u0002') {
                                continue;
                            }
                            i++;
                            glyph = text.charAt(i);
                        } else if (Config.useCharMap) {
                            glyph = mapChar(ch);
                        } else {
                            glyph = charToIndex[ch] & 0xff;
                        }
                        int advance;
                        if (Config.useCharMap) {
                            if (Config.useBitmapFont && hasGlyphSource) {
                                advance = getGlyphAdvance(text.charAt(i)) + charSpacing;
                            } else {
                                if (glyph >= getFrameCount()) {
                                    glyph = 0;
                                }
                                advance = getGlyphAdvance(glyph) + charSpacing;
                            }
                        } else if (Config.useBitmapFont && hasGlyphSource) {
                            advance = getGlyphAdvance(text.charAt(i)) + charSpacing;
                        } else {
                            if (glyph >= getFrameModuleCount(0)) {
                                glyph = 0;
                            }
                            advance = getGlyphAdvance(glyph) + charSpacing;
                        }
                        if (bold) {
                            advance++;
                        }
                        wordWidth += (short) advance;
                        lineWidth = (short) ((short) advance + lineWidth);
                        if (lineWidth > maxWidth && canBreak) {
                            // break before the current word
                            for (int k = lastSpace; k >= 0
                                    && (text.charAt(k) == ' ' || Config.useBitmapFont && hasGlyphSource && glyph == separatorChar); k--) {
                                if (!Config.useBitmapFont || text.charAt(k) == ' ') {
                                    lineWidth -= (short) spaceWidth;
                                }
                            }
                            lineBreaks[count++] = (short) (lastSpace + 1);
                            lineBreaks[count++] = (short) (lineWidth - wordWidth);
                            if (Config.lineStyles) {
                                lineBreaks[count] = (short) style;
                                style = wordBank & 0xfff | (wordBold ? 4096 : 0) | (wordUnder ? 8192 : 0);
                                bank = wordBank;
                                count++;
                                under = wordUnder;
                            }
                            lineWidth = 0;
                            canBreak = false;
                            bold = wordBold;
                            i = lastSpace;
                        }
                    }
                } else {
                    if (!Config.useBitmapFont || ch == ' ') {
                        lineWidth = (short) ((short) spaceWidth + lineWidth);
                    }
                    lastSpace = (short) i;
                    if (Config.lineStyles) {
                        wordBank = bank;
                        wordUnder = under;
                    }
                    if (lineWidth > maxWidth) {
                        int k = lastSpace;
                        int next;
                        while (true) {
                            if (k < 0) {
                                next = lastSpace;
                                break;
                            }
                            if (text.charAt(k) != ' ' && (!Config.useBitmapFont || !hasGlyphSource || text.charAt(k) != separatorChar)) {
                                next = lastSpace;
                                break;
                            }
                            if (!Config.useBitmapFont || text.charAt(k) == ' ') {
                                lineWidth -= (short) spaceWidth;
                            }
                            k--;
                        }
                        for (; next < length && (text.charAt(next) == ' '
                                || Config.useBitmapFont && hasGlyphSource && text.charAt(next) == separatorChar); next = (short) (next + 1)) {
                        }
                        lastSpace = (short) (next - 1);
                        lineBreaks[count++] = (short) (lastSpace + 1);
                        lineBreaks[count++] = lineWidth;
                        if (Config.lineStyles) {
                            lineBreaks[count] = (short) style;
                            style = wordBank & 0xfff | (bold ? 4096 : 0) | (wordUnder ? 8192 : 0);
                            bank = wordBank;
                            count++;
                            under = wordUnder;
                        }
                        lineWidth = 0;
                        canBreak = false;
                        wordBold = bold;
                        i = lastSpace;
                        wordWidth = 0;
                        continue;
                    }
                    wordWidth = 0;
                    canBreak = true;
                    wordBold = bold;
                }
            }
            lineBreaks[count++] = (short) length;
            lineBreaks[count++] = lineWidth;
            if (Config.lineStyles) {
                lineBreaks[count] = (short) style;
                count++;
            }
            lineBreaks[0] = (short) (count / lineStride());
            result = lineBreaks;
        }
        return result;
    }

    final int getFrameWidth(int frame) {
        int width;
        if (Config.precomputedBounds) {
            width = (formatFlags & 0x400) == 0 && (loadFlags & 4) == 0 ? frameBoundBytes[(frame << 2) + 2] & 0xff
                    : frameBoundShorts[(frame << 2) + 2] & 0xffff;
        } else {
            getFrameBoundsMeasured(boundsScratch, frame, 0, 0, 0);
            width = boundsScratch[2] - boundsScratch[0];
        }
        return width;
    }

    final int getAnimFrame(int anim, int frame) {
        int animFrame = animFrameStarts[anim] + frame;
        return animFrameIds[animFrame] & 0xff;
    }

    final void releaseImageData() {
        rawImageData = null;
        rowCache = null;
        paletteBanks = null;
        imageData = null;
        imageOffsets = null;
        if (gcOnLoad) {
            System.gc();
        }
    }

    final void drawFrameModules(Graphics g, int frame, int x, int top, int flags, int animOffsetX, int animOffsetY) {
        int parts = getFrameModuleCount(frame);
        if (parts > 0) {
            for (int part = 0; part < parts; part++) {
                drawModule(g, frame, part, x, top, flags, animOffsetX, animOffsetY);
            }
        }
    }

    // Re-encodes raw 8-bit module images into the signed run-length format.
    public final void compressRows(boolean unused) {
        if (imageData != null && compressionType == 22018) {
            byte[] out = new byte[imageData.length];
            int total = 0;
            for (int module = 0; module < moduleCount; module++) {
                byte[] src = imageData;
                int read = imageOffsets[module];
                int remaining = module + 1 == imageOffsets.length ? imageData.length - imageOffsets[module]
                        : imageOffsets[module + 1] - imageOffsets[module];
                int[] literals = getScratchBuffer((int[]) null);
                read--;
                int write = total;
                boolean inRun = false;
                int runLength = 0;
                byte previous = -1;
                while (--remaining >= 0) {
                    read++;
                    byte value = src[read];
                    if (!inRun) {
                        if (previous == value) {
                            int pending = runLength - 1;
                            if (pending > 0) {
                                out[write] = (byte) (pending | 0x80);
                                int k = -1;
                                do {
                                    write++;
                                    k++;
                                    out[write] = (byte) literals[k];
                                } while (--pending > 0);
                                write++;
                            }
                            inRun = true;
                            runLength = 2;
                        } else {
                            int kept;
                            if (runLength == 127) {
                                out[write] = (byte) (runLength | 0x80);
                                int k = -1;
                                do {
                                    write++;
                                    k++;
                                    out[write] = (byte) literals[k];
                                } while (--runLength > 0);
                                write++;
                                kept = 0;
                            } else {
                                kept = runLength;
                            }
                            runLength = kept + 1;
                            literals[kept] = value;
                        }
                    } else if (previous == value && runLength != 127) {
                        runLength++;
                    } else {
                        out[write++] = (byte) runLength;
                        out[write++] = previous;
                        literals[0] = value;
                        inRun = false;
                        runLength = 1;
                    }
                    previous = value;
                }
                if (!inRun) {
                    if (runLength > 0) {
                        out[write] = (byte) (runLength | 0x80);
                        int k = -1;
                        do {
                            write++;
                            k++;
                            out[write] = (byte) literals[k];
                        } while (--runLength > 0);
                        write++;
                    }
                } else {
                    out[write++] = (byte) runLength;
                    out[write++] = previous;
                }
                int size = write - total;
                imageOffsets[module] = total;
                total += size;
            }
            byte[] packed = new byte[total];
            System.arraycopy(out, 0, packed, 0, total);
            imageData = null;
            imageData = packed;
            compressionType = 22258;
        }
    }

    final void setCustomColors(int[] colors) {
        if (Config.useBitmapFont && hasGlyphSource) {
            customColors = colors;
            bankCount = customColors.length >> 1;
        }
    }

    public final void getFrameBoundsMeasured(int[] out, int frame, int x, int top, int flags) {
        computeBounds(out, frame, x, top, flags, false, true);
    }

    final int getFrameHeight(int frame) {
        int height;
        if (Config.precomputedBounds) {
            height = (formatFlags & 0x400) == 0 && (loadFlags & 4) == 0 ? frameBoundBytes[(frame << 2) + 3] & 0xff
                    : frameBoundShorts[(frame << 2) + 3] & 0xffff;
        } else {
            getFrameBoundsMeasured(boundsScratch, frame, 0, 0, 0);
            height = boundsScratch[3] - boundsScratch[1];
        }
        return height;
    }

    final void releaseBankCache() {
        if (Config.pixelCache && (loadFlags & 1) != 0) {
            if (bankPixels != null) {
                for (int i = 0; i < bankPixels.length; i++) {
                    if (bankPixels[i] != null) {
                        for (int j = 0; j < bankPixels[i].length; j++) {
                            bankPixels[i][j] = null;
                        }
                        bankPixels[i] = null;
                    }
                }
                bankPixels = null;
            }
        } else if (bankImages != null) {
            for (int i = 0; i < bankImages.length; i++) {
                bankImages[i] = null;
            }
            bankImages = null;
        }
    }

    final void getFrameBoundsFixed(int[] out, int frame, int x, int top, int flags) {
        computeBounds(out, frame, x, top, flags, false, false);
    }

    final int getFrameLeft(int frame) {
        int left;
        if (Config.precomputedBounds) {
            left = (formatFlags & 0x400) == 0 && (loadFlags & 4) == 0 ? (int) frameBoundBytes[frame << 2] : (int) frameBoundShorts[frame << 2];
        } else {
            getFrameBoundsMeasured(boundsScratch, frame, 0, 0, 0);
            left = boundsScratch[0];
        }
        return left;
    }

    final void onReset() {
    }

    final int getFrameTop(int frame) {
        int top;
        if (Config.precomputedBounds) {
            top = (formatFlags & 0x400) == 0 && (loadFlags & 4) == 0 ? (int) frameBoundBytes[(frame << 2) + 1]
                    : (int) frameBoundShorts[(frame << 2) + 1];
        } else {
            getFrameBoundsMeasured(boundsScratch, frame, 0, 0, 0);
            top = boundsScratch[1];
        }
        return top;
    }

    final int getFontHeight() {
        return Config.useCharMap ? lineHeight : Config.shortModuleSizes ? moduleHeights[0] & 0xff : moduleHeightBytes[0] & 0xff;
    }

    // Returns x,y pairs of the anchor-point modules (type 5) of the frame, or null.
    public final int[] getAnchorPoints(int frame) {
        int[] points;
        if (Config.shapeModules) {
            int found;
            if (Config.shapeModules) {
                int parts = getFrameModuleCount(frame);
                found = 0;
                for (int part = 0; part < parts; part++) {
                    int frameModule = frameModuleStarts[frame] + part;
                    int flags = frameModuleFlags[frameModule] & 0xff;
                    int module = frameModuleIds[frameModule] & 0xff;
                    if ((flags & 0x10) == 0 && getModuleType(module) == 5) {
                        found++;
                    }
                }
            } else {
                found = 0;
            }
            if (found > 0) {
                points = new int[found << 1];
                int parts = getFrameModuleCount(frame);
                int index = 0;
                for (int part = 0; part < parts; part++) {
                    int frameModule = frameModuleStarts[frame] + part;
                    int flags = frameModuleFlags[frameModule] & 0xff;
                    int module = frameModuleIds[frameModule] & 0xff;
                    if ((flags & 0x10) == 0 && getModuleType(module) == 5) {
                        points[index] = getCharX(frame, part);
                        points[index + 1] = getCharY(frame, part);
                        index += 2;
                    }
                }
            } else {
                points = null;
            }
        } else {
            points = null;
        }
        return points;
    }

    final int getCharSpacing() {
        return charSpacing;
    }

    public final boolean isCached(int bank) {
        return bankImages == null ? false : bankImages.length <= bank ? false : bankImages[bank] != null;
    }

    final void resetCharSpacing(int value) {
        charSpacing = 1;
    }

    final boolean isUnderlined() {
        return underlined;
    }

    public final void setPalette(int bank) {
        if (bank < bankCount && bank >= 0) {
            currentBank = bank;
            if (Config.useBitmapFont && hasGlyphSource && glyphSource != null && customColors != null
                    && (bank << 1) + 1 < customColors.length) {
                glyphSource.setPalette(currentBank);
                glyphSource.setColor(customColors[bank << 1]);
                glyphSource.setOutlineColor(customColors[(bank << 1) + 1]);
            }
        }
    }

    final boolean isBold() {
        return boldMode;
    }

    final int getCurrentPalette() {
        return currentBank;
    }
}
