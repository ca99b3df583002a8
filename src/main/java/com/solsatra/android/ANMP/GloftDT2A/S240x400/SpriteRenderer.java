package com.solsatra.android.ANMP.GloftDT2A.S240x400;

import javax.microedition.androidwrapper.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteRenderer
{
  /**
   * Holds currentFrame across a text draw so palette escapes inside the string are undone at the
   * end; static, so it is shared by every renderer.
   */
  private static int savedFrame;
  /**
   * Filled only by setBuffer when it is given a short array.
   */
  private static short[] shortBuffer;
  /**
   * Filled by setBuffer for any argument that is neither an int nor a short array.
   */
  private static byte[] byteBuffer;
  /**
   * Output of measureText: width in pixels of the widest line, with the trailing character spacing
   * removed; read right after the call by drawTextLine for anchoring.
   */
  public static int maxLineWidth;
  /**
   * Running box filled by drawSprite while measuring is 1; the measure methods seed the minimums
   * with Integer.MAX_VALUE and the maximums with Integer.MIN_VALUE.
   */
  private static int boundsMaxY;
  private static int boundsMinX;
  private static int boundsMinY;
  private static int boundsMaxX;
  /**
   * Output of measureText: fontHeight plus lineGap + fontHeight for each newline counted.
   */
  public static int textHeight;
  /**
   * Shared wrap table returned by computeLineBreaks: slot 0 is the line count, then three shorts
   * per line (end index, pixel width, attributes). Its 100 slots leave room for 33 lines, and
   * every call overwrites the previous result.
   */
  static short[] lineBreaks;
  /**
   * Shared decode target, created with 24576 entries when first needed; decodePixels writes width
   * * height entries (rounded up to whole bytes for packed formats), so one part cannot need more
   * than that.
   */
  static int[] pixelBuffer;
  /**
   * Second shared buffer, handed out by getAltBuffer when the caller's source is pixelBuffer, so a
   * transform never reads and writes the same array.
   */
  static int[] scratchBuffer;
  /**
   * Clip rectangle honored by fillRectBlend and drawLineBlend on top of the bounds of the target
   * array.
   */
  public static int clipX;
  public static int clipY;
  public static int clipWidth;
  public static int clipHeight;
  private static byte[] PNG_SIGNATURE = { -119, 80, 78, 71, 13, 10, 26, 10 };
  private static byte[] TYPE_IHDR = { 73, 72, 68, 82 };
  private static byte[] TYPE_PLTE = { 80, 76, 84, 69 };
  private static byte[] TYPE_TRNS = { 116, 82, 78, 83 };
  private static byte[] TYPE_IDAT = { 73, 68, 65, 84 };
  private static byte[] TEMPLATE_IHDR_INDEXED = { 8, 3, 0, 0, 0 };
  private static byte[] IEND_CHUNK = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
  private static byte[] ZLIB_CHUNK = { 120, -100, 1 };
  /**
   * CRC-32 lookup table filled once by the static initializer.
   */
  private static int[] CRC_TABLE = new int[256];
  public static boolean enabled = false;
  private static boolean inUse = false;
  private static int offsetX = 0;
  private static int offsetY = 0;
  private static final boolean supportsAlpha = true;
  private static int[] altBuffer = null;
  private static boolean hasActiveClip = false;
  private static byte[] scratchBytes = null;
  /**
   * Start index of the text range; -1 means from 0. drawWrappedText sets it for each line and
   * resets it to -1 afterwards.
   */
  private static int textStart = -1;
  /**
   * End index (exclusive) of the text range; -1 means to the end of the string or array.
   */
  private static int textEnd = -1;
  /**
   * Upper cap on the end index used by drawTextLine to reveal text gradually; -1 means no cap.
   */
  private static int textLimit = -1;
  private static int markerA = -1;
  private static int markerB = -1;
  /**
   * When 1, drawSprite records part rectangles into the static bounds instead of drawing; set and
   * cleared only around single calls by the measure methods.
   */
  private static int measuring = 0;
  static int screenHeight = 240;
  static int screenWidth = 400;
  private static int renderMode = 0;
  /**
   * Maps the 3-bit transform code (bit 0 mirror X, bit 1 mirror Y, bit 2 swap axes) to the
   * transform argument that Graphics.drawRegion expects.
   */
  private static int[] rotateTable = { 0, 2, 1, 3, 5, 7, 4, 6 };
  /**
   * Composes a horizontal mirror onto a transform code: codes 0 to 3 toggle bit 0, while for codes
   * 4 to 7 bit 1 toggles, because after an axis swap the screen X mirror acts on the source Y
   * axis; for example 4 becomes 6.
   */
  private static int[] flipXTable = { 1, 0, 3, 2, 6, 7, 4, 5 };
  /**
   * Composes a vertical mirror onto a transform code: bit 1 toggles for codes 0 to 3 and bit 0 for
   * codes 4 to 7, for example 5 becomes 4.
   */
  private static int[] flipYTable = { 2, 3, 0, 1, 5, 4, 7, 6 };
  /**
   * Composes an axis swap onto a transform code: 0 to 3 gain bit 2, while 4 to 7 map to 3, 2, 1,
   * 0, so 4 becomes 3.
   */
  private static int[] flipDiagTable = { 4, 5, 6, 7, 3, 2, 1, 0 };
  /**
   * Scratch box used by loadData when it computes per-frame bounds with measureBounds.
   */
  private static int[] boundsTemp = new int[4];
  private static boolean dirty = true;
  static boolean wrapEnabled = false;
  static char separator = '|';

  private BitmapFont glyphs;
  private int textOriginX;
  private int limit;
  private int fontHeight;
  private int lineGap;
  private int charSpacing;
  private int spaceWidth;
  private int baseOffset;
  /**
   * Hash buckets for mapCharIndex: bucket ch % charMapSize holds pairs of character and frame
   * index, laid out as char, frame, char, frame.
   */
  private short[][] charMap;
  private short charMapSize;
  private byte[] auxBytes;
  private byte[] partIndexes;
  private byte[] cellFlags;
  private short[] partOffsetXs;
  private short[] partOffsetYs;
  /**
   * Per animation: number of steps, read as an unsigned byte.
   */
  private byte[] animLengths;
  /**
   * Per animation: index of its first step in animFrames, animTimes, animOffsetX, animOffsetY and
   * animFlags.
   */
  private short[] animStart;
  private byte[] animAux;
  private byte[] animFrames;
  private byte[] animTimes;
  private byte[] animOffsetX;
  private byte[] animOffsetY;
  private byte[] animFlags;
  /**
   * Sixteen optional part remap tables; while currentMapping is -1, drawSprite uses the part
   * indexes as stored.
   */
  private short[][] partMappings;
  private int currentMapping;
  /**
   * Pixel data of all parts laid end to end; frameOffsets holds where each part starts. In PNG
   * mode it holds one whole stored image instead.
   */
  private byte[] frameBitmap;
  private int[] frameOffsets;
  private byte[][] extraBitmaps;
  private int formatFlags;
  /**
   * Decoded palettes, up to 16, each holding paletteSize ARGB ints; currentFrame picks the one
   * decodePixels uses.
   */
  private short[][] paletteShorts;
  private int[][] palettes;
  /**
   * In PNG mode: one record per palette of colorSize + alphaSize bytes, copied into the stored
   * image by copyFrames.
   */
  private byte[] paletteBitmap;
  private int paletteSize;
  private boolean hasAlpha;
  private boolean hasSemiAlpha;
  private int[] frameCoords;
  private int frameCount;
  private short[] pivotX;
  private short[] pivotY;
  private short[] partWidths;
  private short[] partHeights;
  /**
   * Extra shape parameters of all parts laid end to end: arcs take 2 shorts, triangles 4 and
   * gradients 3.
   */
  private short[] extraTable;
  /**
   * Pairs of part index and offset into extraTable, searched by findExtraIndex.
   */
  private short[] extraIndex;
  /**
   * Per frame: number of cells, read as an unsigned byte so 0 to 255.
   */
  private byte[] cellCounts;
  /**
   * Per frame: index of its first cell in partIndexes, partOffsetXs, partOffsetYs and cellFlags.
   */
  private short[] cellStart;
  /**
   * Four values per frame (x, y, width, height) as bytes; frameBoundsWide holds the same as shorts
   * when bit 0x400 of formatFlags or bit 0x4 of flags is set.
   */
  private byte[] frameBounds;
  private short[] frameBoundsWide;
  private byte[] rectAux;
  private short[] rectAuxWide;
  private byte[] frameRects;
  private short[] frameRectsWide;
  private short[] frameRectStart;
  /**
   * Bit 0 picks raw int caches (pixelCache) over Image caches (frameImages); bit 2 forces bounds
   * to be stored as shorts.
   */
  private int flags;
  private short pixelFormat;
  /**
   * Low-bit mask and shift for pixel format 25840, derived in loadData from paletteSize.
   */
  private int indexMask;
  private int indexShift;
  /**
   * Raw cache indexed by palette then part, used when bit 0 of flags is set.
   */
  private int[][][] pixelCache;
  /**
   * Image cache indexed by palette then part, used when bit 0 of flags is clear; in PNG mode each
   * palette has one slot, or numPal slots.
   */
  private Image[][] frameImages;
  private Image[] imageList;
  private int[] cachedX;
  private int[] cachedY;
  private int[] cachedWidths;
  private int[] cachedHeights;
  private int[] cachedIds;
  /**
   * Part kind: 0 bitmap, otherwise a shape drawn by drawSprite (1 clip, 2 rectangle, 3 and 4 arc,
   * 5 anchor, 6 and 7 triangle, 8 line, 9 gradient); null means every part is a bitmap.
   */
  private byte[] partTypes;
  private byte[] partPaletteIndex;
  private int[] partColors;
  private byte numPal;
  private byte[][] palVar;
  private int[] paletteWidths;
  /**
   * Number of palettes from loadData, or of coordinate pairs from setFrameCoords; setFrame rejects
   * anything at or above it.
   */
  public int numFrames;
  private int selectedFrame = -1;
  private int selectedPart = -1;
  private int selectedAnim = -1;
  private boolean useGlyphProvider = false;
  private boolean initialized = false;
  private int extraCount = 0;
  boolean underlined = false;
  boolean bold = false;
  private byte[] tempBytes = null;
  private int selectedIndex = -1;
  private int[] rectBuffer = new int[4];
  private int paletteIndex = -1;

  /**
   * Builds the reflected CRC-32 table with polynomial 0xEDB88320: each entry is its index shifted
   * right eight times, XORing in the polynomial whenever a 1 bit drops out.
   */
  static
  {
    byte[] iendType = { 73, 69, 78, 68 };
    byte[] ihdrRgba = { 8, 6, 0, 0, 0 };

    for (int i = 0; i < 256; i++) {
      int j = i;
      for (int k = 8; k > 0; k--) {
        if ((j & 0x1) == 1)
          j = j >>> 1 ^ 0xEDB88320;
        else {
          j >>>= 1;
        }
      }
      CRC_TABLE[i] = j;
    }
  }

  /**
   * Reads count values from src starting at srcOff, either signed single bytes or 16-bit
   * little-endian pairs (bytes 0x34, 0x12 give 0x1234), and returns the offset just past the last
   * byte read, so callers can continue parsing.
   */
  private static int readShorts(byte[] src, int srcOff, short[] dst, int dstOff, int count, boolean singleByte)
  {
    int i = 0;
    while (i < count)
    {
      short val;

      if (singleByte) {
        val = src[srcOff++];
      } else {
        val = (short)((src[srcOff++] & 0xFF) + ((src[srcOff++] & 0xFF) << 8));
      }
      dst[i] = val;
      i++;
    }

    return srcOff;
  }

  /**
   * Line entry index occupies slots 3*index+1 (end), +2 (width) and +3 (attributes) of a table
   * from computeLineBreaks, since slot 0 holds the count.
   */
  private static final int getSegmentEnd(short[] array, int index)
  {
    return array[(index * 3 + 1)];
  }

  /**
   * Picks the destination by runtime type; a null argument fails both instanceof tests and sets
   * byteBuffer to null, and any other type throws ClassCastException.
   */
  public static void setBuffer(Object paramObject)
  {
    if ((paramObject instanceof int[]))
      pixelBuffer = ((int[])paramObject);
    else if ((paramObject instanceof short[]))
      shortBuffer = ((short[])paramObject);
    else
      byteBuffer = ((byte[])paramObject);
  }

  /**
   * Draws one string, or the textStart..textEnd range of it, from left to right, advancing by each
   * glyph's width plus charSpacing. saveFrame restores the palette at the end; drawWrappedText
   * passes false and restores the palette itself.
   */
  private void drawTextLine(Graphics g, String str, int x, int y, int anchor, boolean saveFrame) {
    if (str == null) {
      return;
    }

    int baseY = this.baseOffset + y;
    // Fills the static maxLineWidth and textHeight for the same text range, which the anchor
    // adjustment right below depends on.
    measureText(str, null);

    // Anchor bits follow the MIDP Graphics constants: 8 right, 1 horizontal center, 32 bottom, 2
    // vertical center; 0x2B tests all four. With maxLineWidth 60 and anchor 1, x moves left by 30.
    if ((anchor & 0x2B) != 0) {
      if ((anchor & 0x8) != 0) {
        x -= maxLineWidth;
      } else if ((anchor & 0x1) != 0) {
        x -= (maxLineWidth >> 1);
      }

      if ((anchor & 0x20) != 0) {
        baseY -= textHeight;
      } else if ((anchor & 0x2) != 0) {
        baseY -= (textHeight >> 1);
      }
    }

    if (saveFrame)
    {
      savedFrame = this.currentFrame;
    }

    // The range comes from the static textStart and textEnd, and textLimit caps its end; all three
    // are -1 unless drawWrappedText has set them.
    int ptr = textStart >= 0 ? textStart : 0;
    int last = textEnd >= 0 ? textEnd : str.length();

    if ((textLimit >= 0) && (last > textLimit)) {
      last = textLimit;
    }
    int start = x;
    for (; ptr < last; ptr++)
    {
      char ch = str.charAt(ptr);
      // A backslash escape consumes the next character: '_' toggles underline, '^' toggles bold,
      // anything else picks palette ch - 48, so '3' selects palette 3 and values out of range are
      // ignored by setFrame. A backslash as the last character throws
      // StringIndexOutOfBoundsException.
      if (ch == '\\') {
        ch = str.charAt(++ptr);
        if (ch == '_')
          this.underlined = (!this.underlined);
        else if (ch == '^')
          this.bold = (!this.bold);
        else
          setFrame((ch & 0xFF) - 48);
      }
      else if (!this.useGlyphProvider || ch != separator)
      {
        int frame;
        if (ch > ' ') {
          frame = mapCharIndex(ch);
        } else if (ch == ' ') {
          // A space draws no glyph, but when underlined an underscore is centered in the space's
          // width so the line stays unbroken.
          if (this.underlined) {
            if (this.useGlyphProvider) {
              this.glyphs.drawChar(g, '_', (this.spaceWidth - getCharWidth('_') >> 1) + start, baseY);
            } else {
              int underline = mapCharIndex('_');
              drawFrame(g, underline, start + (this.spaceWidth - getCharWidth(underline) >> 1), baseY, 0, 0, 0);
            }
          }
          start = this.spaceWidth + start;
          continue;
        } else if (ch == '\n') {
          // A newline moves down by fontHeight + lineGap and returns to the anchored start x.
          baseY = this.lineGap + this.fontHeight + baseY;
          start = x;
          continue;
        } else if (ch == '\001') {
          // Character 1 is followed by a palette index character; setFrame only accepts indexes
          // below numFrames.
          int palette = str.charAt(++ptr);

          if (palette < this.numFrames) {
            setFrame(palette);
          }
          // 0xFF restores the palette that was active before the line
          if (palette == 255) {
            this.currentFrame = savedFrame;
          }
          continue;
        } else if (ch == '\002') {
          // Character 2 is followed by a character whose code is used as a frame index directly,
          // bypassing the character table.
          frame = str.charAt(++ptr);
        } else {
          // Any other control character is skipped and takes no width, matching measureText.
          continue;
        }

        if (this.useGlyphProvider) {
          this.glyphs.drawChar(g, str.charAt(ptr), start, baseY);
        } else {
          drawFrame(g, frame, start, baseY, 0, 0, 0);
        }
        if (this.underlined) {
          if (this.useGlyphProvider) {
            // The underscore is centered under the glyph by half the width difference; for a
            // 7-pixel glyph and a 5-pixel underscore it shifts 1 pixel right.
            int colX = (getCharWidth(str.charAt(ptr)) - getCharWidth('_') >> 1) + start;
            this.glyphs.drawChar(g, '_', colX, baseY);
          } else {
            int underline = mapCharIndex('_');
            drawFrame(g, underline, start + (getCharWidth(frame) - getCharWidth(underline) >> 1), baseY, 0, 0, 0);
          }
        }
        // Bold draws the glyph a second time one pixel to the right, and that extra pixel stays in
        // the advance, as measureText and computeLineBreaks also count it.
        if (this.bold) {
          start++;
          if (this.useGlyphProvider)
            this.glyphs.drawChar(g, str.charAt(ptr), start, baseY);
          else
            drawFrame(g, frame, start, baseY, 0, 0, 0);
        }
        if (this.useGlyphProvider) {
          start += getCharWidth(str.charAt(ptr)) + this.charSpacing;
        } else {
          start += getCharWidth(frame) + this.charSpacing;
        }
      }
    }
    if (saveFrame)
      this.currentFrame = savedFrame;
  }

  /**
   * Stores decoded pixels for palette index and part subIndex. In Image mode it scans for any
   * pixel that is not fully opaque to decide whether the Image needs alpha; in raw mode it copies
   * into a cached array, reused when the length matches, because frame usually is the shared
   * pixelBuffer that the next decode overwrites.
   */
  private void createFrameImage(int[] frame, int width, int height, int index, int subIndex)
  {
    int len = width * height;

    if ((this.flags & 0x1) == 0) {
      boolean alpha = false;
      for (int i = 0; i < len; i++) {
        if ((frame[i] & 0xFF000000) != -16777216) {
          alpha = true;
          break;
        }
      }

      this.frameImages[index][subIndex] = GameEngine.createImageFromInts(frame, width, height, alpha);
      return;
    }
    if ((this.pixelCache[index][subIndex] == null) || (this.pixelCache[index][subIndex].length != len))
    {
      this.pixelCache[index][subIndex] = new int[len];
    }
    System.arraycopy(frame, 0, this.pixelCache[index][subIndex], 0, len);
  }

  /**
   * Fills a rectangle of the w x h array dst with argb, clipped to the array and to
   * clipX/clipY/clipWidth/clipHeight. Fully transparent colors return early and opaque ones
   * overwrite; otherwise mode 0 blends onto an opaque destination and any other mode composites
   * over the destination's own alpha.
   */
  static void fillRectBlend(int[] dst, int w, int h, int mode, int x, int y, int rectW, int rectH, int argb)
  {
    if ((rectW <= 0) || (rectH <= 0)) {
      return;
    }
    int startX = x > 0 ? x : 0;
    int endX = x + rectW < w ? x + rectW : w;
    int startY = y > 0 ? y : 0;
    int endY = y + rectH < h ? y + rectH : h;

    if (startX <= clipX)
      startX = clipX;
    if (endX >= clipX + clipWidth)
      endX = clipX + clipWidth;
    if (startY <= clipY)
      startY = clipY;
    if (endY >= clipY + clipHeight)
      endY = clipY + clipHeight;

    // Equal start and end pass this test but give zero columns or rows, so the loops below write
    // nothing.
    if ((startX > endX) || (startY > endY)) {
      return;
    }
    int alpha = argb >>> 24;

    if (alpha == 0) {
      return;
    }
    int cols = endX - startX;
    int rows = endY - startY;
    // Columns skipped between the end of one row and the start of the next.
    int off = w - cols;
    // One less than the first pixel because each inner loop increments before writing.
    int idx = w * startY + startX - 1;

    if (alpha == 255) {
      while (--rows >= 0) {
        int c = cols;
        while (--c >= 0) {
          idx++;
          dst[idx] = argb;
        }
        idx += off;
      }
    }
    else {
      // Red and blue sit 16 bits apart, so one multiply blends both: with alpha 128 (inv 127),
      // destination red 200 and source red 100 give (100 * 127 >> 8) + 100 = 149; the result is
      // always opaque.
      int rB = 0xFF00FF & argb;
      int gMask = 0xFF00 & argb;

      if (mode == 0) {
        int inv = 255 - alpha;
        while (--rows >= 0) {
          int c = cols;
          while (--c >= 0) {
            idx++;
            dst[idx] = (0xFF000000 | (((dst[idx] & 0xFF00FF) - rB) * inv >> 8) + rB & 0xFF00FF | (((dst[idx] & 0xFF00) - gMask) * inv >> 8) + gMask & 0xFF00);
          }
          idx += off;
        }
      }
      else {
        int inv = 255 - alpha;
        while (--rows >= 0) {
          int c = cols;
          while (--c >= 0) {
            idx++;
            int eA = dst[idx] >>> 24;

            // A fully transparent destination simply takes the source color, alpha included.
            if (eA == 0)
            {
              dst[idx] = argb;
              continue;
            }
            if (eA == 255) {
              dst[idx] = (0xFF000000 | (((dst[idx] & 0xFF00FF) - rB) * inv >> 8) + rB & 0xFF00FF | (((dst[idx] & 0xFF00) - gMask) * inv >> 8) + gMask & 0xFF00);
              continue;
            }
            // Output alpha is 255 - (255 - eA)(255 - a)/255, in integers: eA 128 and alpha 128
            // give (65025 - 16129) >> 8 = 191.
            int outA = 65025 - (255 - eA) * (255 - alpha) >> 8;

            if (outA == 0) {
              dst[idx] = 0;
              continue;
            }
            // Destination channels are weighted by eA(255 - alpha) and source channels by alpha,
            // then divided by the output alpha; the clamps below catch rounding above 255.
            int maL = eA * (255 - alpha);
            int _r = (((dst[idx] >> 16 & 0xFF) * maL >> 8) + (argb >> 16 & 0xFF) * alpha) / outA;
            int _g = (((dst[idx] >> 8 & 0xFF) * maL >> 8) + (argb >> 8 & 0xFF) * alpha) / outA;
            int _b = ((maL * (dst[idx] & 0xFF) >> 8) + (argb & 0xFF) * alpha) / outA;

            if (_r > 255)
              _r = 255;
            if (_g > 255)
              _g = 255;
            if (_b > 255) {
              _b = 255;
            }

            dst[idx] = _b | (outA << 24 | _r << 16 | _g << 8);
          }
          idx += off;
        }
      }
    }
  }

  /**
   * Decodes one part of width x height into pixelBuffer with the palette selected by currentFrame,
   * using the encoding in pixelFormat. Returns false when no palette is loaded; a pixelFormat none
   * of the branches knows leaves the buffer untouched but still returns true.
   */
  private boolean decodePixels(byte[] src, int offset, int width, int height) {
    int c = 0;
    int len = width * height;

    if (pixelBuffer == null) {
      pixelBuffer = new int[24576];
    }
    if (this.palettes == null) {
      return false;
    }
    int[] palette = this.palettes[this.currentFrame];
    if (palette == null) {
      return false;
    }

    if (this.pixelFormat == 25840)
    {
      // run length packed into the high bits of each index byte
      int idx = offset;
      // The loop `count-- >= 0` writes count + 1 pixels. With 16 colors the mask is 15 and the
      // shift 4, so byte 0x35 writes palette entry 5 four times.
      while (c < len) {
        int value = src[idx++] & 0xFF;
        int color = palette[(this.indexMask & value)];
        int count = value >> this.indexShift;

        while (count-- >= 0) {
          pixelBuffer[c++] = color;
        }
      }
    }
    else if (this.pixelFormat == 10225)
    {
      int idx = offset;
      while (c < len) {
        int value = src[idx++] & 0xFF;

        // A byte above 127 repeats the following index value - 128 times; smaller bytes are single
        // indexes, so an index above 127 can only appear inside a run.
        if (value > 127) {
          int color = palette[(src[idx++] & 0xFF)];
          int count = value - 128;

          while (count-- > 0)
            pixelBuffer[c++] = color;
        }
        else
        {
          pixelBuffer[c++] = palette[value];
        }
      }
    }
    else if (this.pixelFormat == 22258)
    {
      // negative counts are literal runs, positive counts repeat one index
      int idx = offset - 1;
      // Both cursors start one before their data because every access pre-increments.
      c = -1;
      int last = len - 1;
      while (c < last) {
        // A negative count adds 128 to give a literal length, so 0x83 (-125) is followed by 3
        // indexes; a non-negative count repeats the next index. The do-while writes at least one
        // pixel even for a count of 0. compressPixels produces this layout.
        int count = src[++idx];

        if (count < 0) {
          count += 128;
          do {
            pixelBuffer[++c] = palette[(src[++idx] & 0xFF)];
          }
          while (--count > 0);
        }
        else {
          int color = palette[(src[++idx] & 0xFF)];
          do {
            pixelBuffer[++c] = color;
          }
          while (--count > 0);
        }
      }
    }
    else if (this.pixelFormat == 5632)
    {
      // Two 4-bit indexes per byte, high nibble first. An odd pixel count rounds up to a whole
      // byte, so 5 pixels read 3 bytes and write 6 entries.
      int bytes = len + ((len & 0x1) == 0 ? 0 : 2) >> 1;
      int idx = offset;
      while (--bytes >= 0) {
        byte b = src[idx];
        pixelBuffer[c++] = palette[(b >> 4 & 0xF)];
        pixelBuffer[c++] = palette[(b & 0xF)];
        idx++;
      }
    }
    else if (this.pixelFormat == 1024)
    {
      // Four 2-bit indexes per byte, from the top bits down; the count rounds up, so 5 pixels read
      // 2 bytes and write 8 entries.
      int bytes = len + ((len & 0x3) == 0 ? 0 : 4) >> 2;
      int idx = offset;
      while (--bytes >= 0) {
        byte b = src[idx++];
        pixelBuffer[c++] = palette[(b >> 6 & 0x3)];
        pixelBuffer[c++] = palette[(b >> 4 & 0x3)];
        pixelBuffer[c++] = palette[(b >> 2 & 0x3)];
        pixelBuffer[c++] = palette[(b & 0x3)];
      }
    }
    else if (this.pixelFormat == 512)
    {
      // Eight 1-bit indexes per byte, most significant bit first; the count rounds up to whole
      // bytes.
      int bytes = len + ((len & 0x7) == 0 ? 0 : 8) >> 3;
      int idx = offset;
      while (--bytes >= 0) {
        byte b = src[idx++];
        pixelBuffer[c++] = palette[(b >> 7 & 0x1)];
        pixelBuffer[c++] = palette[(b >> 6 & 0x1)];
        pixelBuffer[c++] = palette[(b >> 5 & 0x1)];
        pixelBuffer[c++] = palette[(b >> 4 & 0x1)];
        pixelBuffer[c++] = palette[(b >> 3 & 0x1)];
        pixelBuffer[c++] = palette[(b >> 2 & 0x1)];
        pixelBuffer[c++] = palette[(b >> 1 & 0x1)];
        pixelBuffer[c++] = palette[(b & 0x1)];
      }
    }
    else if (this.pixelFormat == 22018)
    {
      // One byte per pixel, read as an unsigned palette index.
      int idx = offset;
      while (--len >= 0) {
        pixelBuffer[c++] = palette[(src[idx] & 0xFF)];
        idx++;
      }
    }
    else if (this.pixelFormat == -23198)
    {
      // alpha byte followed by palette index
      int idx = offset;
      while (--len >= 0) {
        // The palette supplies only the RGB bits, the stored byte replaces the alpha.
        pixelBuffer[c++] = (src[idx] & 0xFF) << 24 | palette[(src[idx + 1] & 0xFF)] & 0xFFFFFF;
        idx += 2;
      }
    }
    else if (this.pixelFormat == -23978)
    {
      // The color pass uses the opposite convention to format 10225: a byte above 127 starts value
      // - 128 literal indexes, a smaller byte repeats the next index that many times.
      int idx = offset;
      while (c < len) {
        int value = src[idx++] & 0xFF;
        if (value > 127) {
          value -= 128;
          while (value-- > 0)
            pixelBuffer[c++] = palette[(src[idx++] & 0xFF)];
        }
        else
        {
          int color = palette[(src[idx++] & 0xFF)];
          while (value-- > 0) {
            pixelBuffer[c++] = color;
          }
        }
      }

      // second pass applies the alpha channel, 254 introduces an alpha run
      int a = 0;
      // The alpha stream begins right after the last color byte consumed above.
      int alphaIdx = idx;

      while (a < len) {
        int value = src[alphaIdx++] & 0xFF;

        if (value == 254)
        {
          int count = src[alphaIdx++] & 0xFF;
          int transparency = src[alphaIdx++] & 0xFF;
          while (count-- > 0) {
            pixelBuffer[a] = transparency << 24 | pixelBuffer[a] & 0xFFFFFF;
            a++;
          }
        }
        else
        {
          pixelBuffer[a] = value << 24 | pixelBuffer[a] & 0xFFFFFF;
          a++;
        }
      }
    }

    return true;
  }

  /**
   * Returns a work buffer different from mainBuffer: scratchBuffer when mainBuffer is pixelBuffer,
   * otherwise pixelBuffer, each created with 24576 entries on first use. It returns null only when
   * pixelBuffer and scratchBuffer are the same array and that array was passed in.
   */
  public static int[] getAltBuffer(int[] mainBuffer)
  {
    int[] buffer;

    if ((mainBuffer != null) && (mainBuffer == pixelBuffer))
    {
      if ((mainBuffer != null) && (mainBuffer == scratchBuffer)) {
        buffer = null;
      } else {
        if (scratchBuffer == null)
          scratchBuffer = new int[24576];
        buffer = scratchBuffer;
      }
    }
    else
    {
      if (pixelBuffer == null)
        pixelBuffer = new int[24576];
      buffer = pixelBuffer;
    }

    return buffer;
  }

  /**
   * Applies the low three bits of transform to a srcW x srcH pixel array. Code 0 returns src
   * unchanged; any other code writes into the buffer from getAltBuffer and returns that, so the
   * result is shared scratch space that the next decode or transform may overwrite.
   */
  static final int[] transformPixels(int[] src, int srcW, int srcH, int transform, int[] dst)
  {
    int srcPos = 0;
    int[] temp;
    if ((transform & 0x7) == 0) {
      temp = src;
    } else {
      temp = getAltBuffer(src);

      switch (transform & 0x7) {
      case 1: {
        // Mirrors each row: a row is read left to right and written right to left into the same
        // row position, then read steps back two rows because the inner loop advanced one.
        int read = (srcH - 1) * srcW;
        int write = srcW * srcH;
        while (--srcH >= 0) {
          int col = srcW;
          while (--col >= 0) {
            write--;
            temp[write] = src[read];
            read++;
          }
          read -= srcW << 1;
        }
        break;
      }
      case 2: {
        // Copies whole rows in reverse order, which flips the image vertically.
        int write = (srcH - 1) * srcW;
        while (--srcH >= 0) {
          System.arraycopy(src, srcPos, temp, write, srcW);
          write -= srcW;
          srcPos += srcW;
        }
        break;
      }
      case 3: {
        // Reversing the whole array turns the image by 180 degrees.
        int read = srcW * srcH - 1;
        while (read >= 0) {
          temp[srcPos] = src[read];
          read--;
          srcPos++;
        }
        break;
      }
      case 4: {
        // Codes 4 to 7 swap axes: they read src with a stride of srcH, so src is taken as srcW
        // rows of srcH pixels and the output has srcH rows of srcW; the four cases differ in which
        // end of each source row and column they start from.
        int write = srcW * srcH;
        int row = srcH;
        while (--row >= 0) {
          int col = srcW;
          int read = row;
          while (--col >= 0) {
            write--;
            temp[write] = src[read];
            read += srcH;
          }
        }
        break;
      }
      case 5: {
        int write = srcW * srcH;
        int row = srcH;
        while (--row >= 0) {
          int col = srcW;
          int read = srcH - 1 - row;
          while (--col >= 0) {
            write--;
            temp[write] = src[read];
            read += srcH;
          }
        }
        break;
      }
      case 6: {
        int write = srcW * srcH;
        int read = write - 1;
        int row = srcH;
        while (--row >= 0) {
          int next = read - 1;
          int col = srcW;
          while (--col >= 0) {
            write--;
            temp[write] = src[read];
            read -= srcH;
          }
          read = next;
        }
        break;
      }
      case 7: {
        int write = srcW * srcH;
        int read = write - srcH;
        int row = srcH;
        while (--row >= 0) {
          int next = read + 1;
          int col = srcW;
          while (--col >= 0) {
            write--;
            temp[write] = src[read];
            read -= srcH;
          }
          read = next;
        }
        break;
      }
      default:
        break;
      }
    }

    return temp;
  }

  /**
   * Width of line index in a table from computeLineBreaks.
   */
  private static final int getSegmentWidth(short[] array, int index) {
    return array[(index * 3 + 2)];
  }

  /**
   * Draws a line into the w x h array dst with error-accumulation stepping, clipped to the array
   * and the clip fields. It uses the same three color rules as fillRectBlend: overwrite when
   * opaque, blend onto an opaque destination in mode 0, otherwise alpha-composite.
   */
  static void drawLineBlend(int[] dst, int w, int h, int mode, int startX, int startY, int endX, int endY, int rgba) {
    int alpha = rgba >>> 24;

    if (alpha == 0) {
      return;
    }

    int minX = clipX > 0 ? clipX : 0;
    int maxX = clipX + clipWidth < w ? clipX + clipWidth : w;
    int minY = clipY > 0 ? clipY : 0;
    int maxY = clipY + clipHeight < h ? clipY + clipHeight : h;

    // Turns the exclusive limits into the last usable column and row.
    maxX--;
    maxY--;

    // Rejects the line when its bounding box lies wholly outside the clip.
    if (((startX > endX ? startX : endX) < minX) || ((startX < endX ? startX : endX) > maxX) || ((startY > endY ? startY : endY) < minY) || ((startY < endY ? startY : endY) > maxY))
    {
      return;
    }

    int deltaX = endX - startX;
    int deltaY = endY - startY;

    // walk along the major axis, stepping the minor axis by error accumulation
    boolean steep = (deltaY < 0 ? -deltaY : deltaY) > (deltaX < 0 ? -deltaX : deltaX);
    int majorStart;
    int majorEnd;
    int minor;
    int minorEnd;
    int majorMin;
    int majorMax;
    int minorMin;
    int minorMax;
    if (steep) {
      majorStart = startY;
      majorEnd = endY;
      minor = startX;
      minorEnd = endX;
      majorMin = minY;
      majorMax = maxY;
      minorMin = minX;
      minorMax = maxX;
    }
    else {
      majorStart = startX;
      majorEnd = endX;
      minor = startY;
      minorEnd = endY;
      majorMin = minX;
      majorMax = maxX;
      minorMin = minY;
      minorMax = maxY;
    }

    // Swaps the endpoints so the major coordinate always increases; the minor step below carries
    // the direction.
    if (majorStart > majorEnd) {
      int tmp = minor; minor = minorEnd; minorEnd = tmp;
      tmp = majorStart; majorStart = majorEnd; majorEnd = tmp;
    }

    int majorDelta = majorEnd - majorStart;
    int minorDelta = minorEnd - minor < 0 ? -(minorEnd - minor) : minorEnd - minor;
    // Starting the error at half the major length rounds the minor steps. For (0,0) to (4,2):
    // error 2, minorDelta 2, and the pixels are (0,0), (1,0), (2,1), (3,1), (4,2).
    int error = majorDelta / 2;
    int step = minor < minorEnd ? 1 : -1;

    // Steps the error through the part of the line before the clip edge without drawing, so the
    // visible pixels land where the unclipped line would put them.
    if (majorStart < majorMin) {
      for (; majorStart < majorMin; majorStart++)
      {
        error -= minorDelta;
        if (error < 0) {
          minor += step;
          error += majorDelta;
        }
      }
      majorStart = majorMin;
    }

    // Skips ahead until the minor coordinate enters the clip; returns if the line reaches its end
    // or the clip edge first.
    while (minor < minorMin || minor > minorMax)
    {
      if (majorStart >= majorEnd || majorStart >= majorMax)
        return;
      majorStart++;
      error -= minorDelta;
      if (error < 0) {
        minor += step;
        error += majorDelta;
      }
    }

    // Number of pixels from the first visible one to the end of the line or the clip edge,
    // whichever comes first.
    int len = (majorEnd < majorMax ? majorEnd : majorMax) - (majorStart - 1);
    int pos;
    int majorInc;
    int minorInc;

    if (steep) {
      pos = majorStart * w + minor;
      majorInc = w;
      minorInc = step;
    }
    else {
      pos = minor * w + majorStart;
      majorInc = 1;
      // For a shallow line a minor step is a whole row, up or down by w.
      minorInc = step <= 0 ? -w : w;
    }

    if (alpha == 255) {
      while (--len >= 0) {
        dst[pos] = rgba;
        pos += majorInc;
        error -= minorDelta;
        if (error < 0) {
          minor += step;
          pos += minorInc;
          error += majorDelta;
          // Stops once the minor coordinate leaves the clip, since nothing further along can be
          // visible.
          if ((minor < minorMin) || (minor > minorMax)) return;
        }
      }
      return;
    }
    if (mode == 0)
    {
      while (--len >= 0) {
        int rB = dst[pos] & 0xFF00FF;
        int gMask = dst[pos] & 0xFF00;
        // Same packed red/blue blend as fillRectBlend, written as dst + (src - dst) * alpha >> 8;
        // the result is opaque.
        dst[pos] = (0xFF000000 | rB + (((0xFF00FF & rgba) - rB) * alpha >> 8) & 0xFF00FF | gMask + (((0xFF00 & rgba) - gMask) * alpha >> 8) & 0xFF00);
        pos += majorInc;
        error -= minorDelta;
        if (error < 0) {
          minor += step;
          pos += minorInc;
          error += majorDelta;
          if ((minor < minorMin) || (minor > minorMax)) return;
        }
      }
      return;
    }
    while (--len >= 0) {
      int eA = dst[pos] >>> 24;

      if (eA == 0)
      {
        dst[pos] = rgba;
      }
      else if (eA == 255) {
        int rB = dst[pos] & 0xFF00FF;
        int gMask = dst[pos] & 0xFF00;
        dst[pos] = (0xFF000000 | rB + (((0xFF00FF & rgba) - rB) * alpha >> 8) & 0xFF00FF | gMask + (((0xFF00 & rgba) - gMask) * alpha >> 8) & 0xFF00);
      }
      else
      {
        int outA = 65025 - (255 - eA) * (255 - alpha) >> 8;

        if (outA == 0) {
          dst[pos] = 0;
        }
        else {
          int maL = eA * (255 - alpha);
          int _r = (((dst[pos] >> 16 & 0xFF) * maL >> 8) + (rgba >> 16 & 0xFF) * alpha) / outA;
          int _g = (((dst[pos] >> 8 & 0xFF) * maL >> 8) + (rgba >> 8 & 0xFF) * alpha) / outA;
          int _b = ((maL * (dst[pos] & 0xFF) >> 8) + (rgba & 0xFF) * alpha) / outA;

          if (_r > 255)
            _r = 255;
          if (_g > 255)
            _g = 255;
          if (_b > 255) {
            _b = 255;
          }

          dst[pos] = _b | (outA << 24 | _r << 16 | _g << 8);
        }
      }

      pos += majorInc;
      error -= minorDelta;
      if (error < 0) {
        minor += step;
        pos += minorInc;
        error += majorDelta;
        if ((minor < minorMin) || (minor > minorMax)) return;
      }
    }
  }

  /**
   * X offset of cell part of frame; for font frames cell 0 holds the glyph advance and frame 0
   * holds the font metrics.
   */
  private int getPartOffsetX(int frame, int part) {
    int index = this.cellStart[frame] + part;
    return this.partOffsetXs[index];
  }

  private int getPartOffsetY(int frame, int part) {
    int index = this.cellStart[frame] + part;
    return this.partOffsetYs[index];
  }

  /**
   * Created on the first non-bitmap part, zero-filled so every other part stays type 0 (bitmap);
   * partColors gets the same length.
   */
  private void allocPartTypes(int count) {
    if (this.partTypes == null) {
      this.partTypes = new byte[count];
      for (int i = 0; i < count; i++) {
        this.partTypes[i] = 0;
      }
    }
    if (this.partColors == null)
      this.partColors = new int[count];
  }

  private int getFrameCellCount(int frame)
  {
    return this.cellCounts[frame] & 0xFF;
  }

  /**
   * For character-table fonts the gap is the y offset of cell 2 minus that of cell 1 in frame 0;
   * with y offsets -10, 2, 5 that gives 3.
   */
  private void computeLineGap() {
    if (this.useGlyphProvider)
      this.lineGap = (this.fontHeight >> 2);
    else
      this.lineGap = (getPartOffsetY(0, 2) - getPartOffsetY(0, 1));
  }

  private int getPartType(int part)
  {
    return this.partTypes != null ? this.partTypes[part] : 0;
  }

  /**
   * For character-table fonts the width of a space is the advance (cell 0 x offset) of the frame
   * mapped from character 32; the glyph-provider width of 6 is also pushed to the font.
   */
  private void computeSpaceWidth() {
    if (this.useGlyphProvider) {
      this.spaceWidth = 6;
      this.glyphs.spaceWidth = this.spaceWidth;
    } else {
      this.spaceWidth = getPartOffsetX(mapCharIndex(32), 0);
    }
  }

  private int getPartWidth(int part) {
    return this.partWidths[part] & 0xFFFF;
  }

  private void computeCharSpacing() {
    if (this.useGlyphProvider) {
      this.charSpacing = 1;
    } else {
      this.charSpacing = 0;
    }
  }

  private int getPartHeight(int part)
  {
    return this.partHeights[part] & 0xFFFF;
  }

  /**
   * True whenever the pixel data and offsets are loaded; clearCaches sets both to null.
   */
  private boolean hasPixels(int frame)
  {
    return (this.frameOffsets == null ? false : this.frameBitmap != null);
  }

  /**
   * Allocates the cache level for one palette, as frameCount empty slots, in whichever cache bit 0
   * of flags selects; the outer array has one entry per palette (numFrames).
   */
  private void ensureFrameCache(int frame)
  {
    if ((this.flags & 0x1) != 0) {
      if (this.pixelCache == null)
        this.pixelCache = new int[this.numFrames][][];
      if (this.pixelCache[frame] == null)
        this.pixelCache[frame] = new int[this.frameCount][];
    }
    else {
      if (this.frameImages == null) {
        this.frameImages = new Image[this.numFrames][];
      }
      if (this.frameImages[frame] == null) {
        this.frameImages[frame] = new Image[this.frameCount];
      }
    }
  }

  /**
   * Linear scan of the (part, offset) pairs: with extraIndex {3, 0, 7, 2}, part 7 gives offset 2.
   * Returns -1 for parts without extra data.
   */
  private int findExtraIndex(int target) {
    if (this.extraIndex != null) {
      for (int i = 0; i < this.extraIndex.length; i += 2) {
        if (this.extraIndex[i] == target) {
          return this.extraIndex[(i + 1)];
        }
      }
    }
    return -1;
  }

  /**
   * Returns the shared pixelBuffer, so the pixels are only valid until the next decode; null when
   * no data or palette is loaded.
   */
  private int[] getFramePixels(int part) {
    return hasPixels(part) && decodePixels(this.frameBitmap, this.frameOffsets[part], getPartWidth(part), getPartHeight(part)) ? pixelBuffer : null;
  }

  /**
   * Maps a character to a frame index: 0 without a table, 1 for characters not in the table, and
   * the character itself with a glyph provider. With 64 buckets, 'A' (65) is looked up in bucket
   * 1: the first pair is checked directly, the rest of the bucket pair by pair.
   */
  private int mapCharIndex(int ch)
  {
    if (!this.useGlyphProvider) {
      if (this.charMap == null) {
        ch = 0;
      }
      else {
        int bucket = ch % this.charMapSize;

        if (this.charMap[bucket][0] == ch) {
          ch = this.charMap[bucket][1];
        }
        else {
          int i = 2;
          int len = this.charMap[bucket].length;
          for (; (i < len) && (this.charMap[bucket][i] != ch); i += 2);
          if (i >= len)
            ch = 1;
          else
            ch = this.charMap[bucket][(i + 1)];
        }
      }
    }
    return ch;
  }

  /**
   * Takes a frame index for character-table fonts but a character with a glyph provider, so
   * callers pass whichever the current mode uses.
   */
  private final int getCharWidth(int frame)
  {
    return this.useGlyphProvider ? this.glyphs.getAdvance((char)frame) : getPartOffsetX(frame, 0);
  }

  /**
   * Unlike getCharWidth this takes a character in both modes, and a space always gives spaceWidth.
   */
  final int getCharAdvance(char ch)
  {
    return ch == ' ' ? this.spaceWidth : this.useGlyphProvider ? this.glyphs.getAdvance(ch) : getPartOffsetX(mapCharIndex(ch), 0);
  }

  public final int getFrameLength(int frame)
  {
    return this.animLengths[frame] & 0xFF;
  }

  /**
   * Returns the animTimes byte of step part of animation frame, as 0 to 255.
   */
  public final int getFramePartX(int frame, int part)
  {
    return this.animTimes[(this.animStart[frame] + part)] & 0xFF;
  }

  /**
   * Drops the parsed tables, palettes, caches and image lists; partMappings and palettes are
   * emptied entry by entry before the arrays are dropped.
   */
  final void releaseResources()
  {
    this.pivotY = null;
    this.pivotX = null;
    this.partWidths = null;
    this.partHeights = null;
    this.partIndexes = null;
    this.cellCounts = null;
    this.animFrames = null;
    this.animLengths = null;
    this.cellStart = null;
    this.frameBounds = null;
    this.frameBoundsWide = null;
    this.rectAux = null;
    this.rectAuxWide = null;
    this.frameRects = null;
    this.frameRectsWide = null;
    this.frameRectStart = null;
    this.auxBytes = null;
    this.animStart = null;
    this.animAux = null;
    if (this.partMappings != null) {
      for (int i = 0; i < this.partMappings.length; i++) {
        this.partMappings[i] = null;
      }
      this.partMappings = null;
    }
    if (this.palettes != null) {
      for (int i = 0; i < this.palettes.length; i++) {
        this.palettes[i] = null;
      }
      this.palettes = null;
    }

    clearFrameCache();

    this.imageList = null;
    this.cachedX = null;
    this.cachedY = null;
    this.cachedWidths = null;
    this.cachedHeights = null;
    this.cachedIds = null;
  }

  /**
   * Fills the per-palette cache of palette targetFrame for parts firstPart through lastPart (-1
   * means up to the last part). In indexed mode a non-negative sourceFrame shares the cache
   * entries of that palette instead of decoding; in PNG mode the palette records are copied into
   * the stored image bytes and the image is rebuilt.
   */
  public final void copyFrames(int targetFrame, int firstPart, int lastPart, int sourceFrame)
  {
    ensureFrameCache(targetFrame);

    if (this.frameCount == 0) {
      return;
    }
    if (lastPart == -1) {
      lastPart = this.frameCount - 1;
    }
    if ((this.formatFlags & 0x1000008) != 0) {
      if (sourceFrame >= 0)
      {
        for (; firstPart <= lastPart; firstPart++) {
          if ((this.flags & 0x1) != 0)
            this.pixelCache[targetFrame][firstPart] = this.pixelCache[sourceFrame][firstPart];
          else
            this.frameImages[targetFrame][firstPart] = this.frameImages[sourceFrame][firstPart];
        }
      }
      else
      {
        // decodePixels reads its palette from currentFrame, so it is switched to the target for
        // the loop and put back afterwards.
        int previousFrame = this.currentFrame;
        this.currentFrame = targetFrame;

        for (; firstPart <= lastPart; firstPart++)
        {
          // Only type 0 parts carry pixels; shape parts and empty parts stay without a cache
          // entry.
          if (getPartType(firstPart) == 0) {
            int w = getPartWidth(firstPart);
            int h = getPartHeight(firstPart);

            if ((w > 0) && (h > 0)) {
              int[] buf = getFramePixels(firstPart);

              if (buf != null) {
                createFrameImage(buf, w, h, targetFrame, firstPart);
              }
            }
          }
        }
        this.currentFrame = previousFrame;
      }
    }

    if ((this.formatFlags & 0x20000000) != 0)
    {
      try
      {
        if ((this.flags & 0x1) != 0) {
          if (this.pixelCache[targetFrame] == null)
            this.pixelCache[targetFrame] = new int[1][];
        }
        else if (this.frameImages[targetFrame] == null) {
          if ((this.formatFlags & 0x40000000) != 0)
            this.frameImages[targetFrame] = new Image[this.numPal];
          else {
            this.frameImages[targetFrame] = new Image[1];
          }
        }

        byte[] data = this.frameBitmap;

        // patch the palette and transparency chunks of the stored PNG
        if ((this.formatFlags & 0x40000000) != 0) {
          for (int i = 0; i < this.numPal; i++) {
            // Each palette record is the color block followed by the alpha block; with 16 entries
            // these take 52 and 20 bytes, so palette 2 starts at 144.
            int colorDataSize = this.paletteWidths[i] * 3 + 4;
            int alphaDataSize = this.paletteWidths[i] + 4;

            System.arraycopy(this.palVar[i], (colorDataSize + alphaDataSize) * targetFrame, this.extraBitmaps[i], 41, colorDataSize);

            System.arraycopy(this.palVar[i], (colorDataSize + alphaDataSize) * targetFrame + colorDataSize, this.extraBitmaps[i], colorDataSize + 41 + 8, alphaDataSize);
          }
        }
        else
        {
          int colorDataSize = this.paletteSize * 3 + 4;
          int alphaDataSize = this.paletteSize + 4;

          System.arraycopy(this.paletteBitmap, (colorDataSize + alphaDataSize) * targetFrame, data, 41, colorDataSize);

          System.arraycopy(this.paletteBitmap, (colorDataSize + alphaDataSize) * targetFrame + colorDataSize, data, colorDataSize + 41 + 8, alphaDataSize);
        }

        // In raw mode the rebuilt image is read back as ARGB into slot 0 of the palette's raw
        // cache.
        if ((this.flags & 0x1) != 0) {
          Image image = GameEngine.createImage(data, 0, data.length);
          this.pixelCache[targetFrame][0] = new int[image.getWidth() * image.getHeight()];
          image.getRGB(this.pixelCache[targetFrame][0], 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        } else if ((this.formatFlags & 0x40000000) != 0) {
          for (int i = 0; i < this.numPal; i++)
            this.frameImages[targetFrame][i] = GameEngine.createImage(this.extraBitmaps[i], 0, this.extraBitmaps[i].length);
        }
        else this.frameImages[targetFrame][0] = GameEngine.createImage(data, 0, data.length);

      }
      catch (Exception localException)
      {
      }
    }
  }

  /**
   * Switches text drawing to the BitmapFont: metrics come from the font, a space is 6 pixels,
   * glyphs get 1 pixel of spacing, and drawWrappedText stops at lines below the screen height.
   */
  final void setGlyphProvider(BitmapFont f) {
    this.useGlyphProvider = true;
    this.glyphs = f;
    computeSpaceWidth();
    if (this.useGlyphProvider)
      this.fontHeight = this.glyphs.getHeight();
    else
      this.fontHeight = (-getPartOffsetY(0, 0) + getPartOffsetY(0, 1));
    computeLineGap();
    computeCharSpacing();
    this.textOriginX = 0;
    this.limit = GameEngine.screenHeight;
  }

  /**
   * Measures the text range (textStart..textEnd) of a string, or of buffer when str is null, with
   * the same escapes and widths as drawTextLine. With 5-pixel glyphs and spacing 1, "ab" measures
   * 5+1+5+1 = 12, reduced to 11 at the end.
   */
  final void measureText(String str, char[] buffer)
  {
    if ((str == null) && (buffer == null)) {
      return;
    }
    maxLineWidth = 0;
    textHeight = this.fontHeight;

    boolean fromString = str != null;

    int idx = textStart >= 0 ? textStart : 0;
    int last = fromString ? textEnd >= 0 ? textEnd : str.length() : textEnd >= 0 ? textEnd : buffer.length;

    // Bold escapes are followed on a local copy, starting from the current style, so measuring
    // does not change it; underline and palette escapes are consumed without effect on width.
    boolean wasBold = this.bold;
    int lineWidth = 0;

    for (; idx < last; idx++) {
      char ch = fromString ? str.charAt(idx) : buffer[idx];

      if (ch == '\\') {
        idx++;
        if ((fromString ? str.charAt(idx) : buffer[idx]) == '^')
          wasBold = !wasBold;
      }
      else
      {
        int frame;
        if (ch > ' ') {
          frame = mapCharIndex(ch);
        } else if ((ch == ' ') || ((this.useGlyphProvider) && (ch == separator))) {
          if (ch == ' ')
            lineWidth += this.spaceWidth;
          continue;
        } else if (ch == ' ') {
          lineWidth += this.spaceWidth;
          continue;
        } else if (ch == '\n') {
          if (lineWidth > maxLineWidth)
            maxLineWidth = lineWidth;
          // Each newline closes a line and adds one more line of height, gap included.
          textHeight += this.lineGap + this.fontHeight;
          lineWidth = 0;
          continue;
        } else if (ch == '\001') {
          idx++;
          continue;
        } else if (ch == '\002') {
          idx++;
          frame = fromString ? str.charAt(idx) : buffer[idx];
        } else {
          continue;
        }

        if (this.useGlyphProvider) {
          lineWidth = getCharWidth(fromString ? str.charAt(idx) : buffer[idx]) + this.charSpacing + lineWidth;
        }
        else
        {
          lineWidth = getCharWidth(frame) + this.charSpacing + lineWidth;
        }

        if (wasBold)
          lineWidth++;
      }
    }
    if (lineWidth > maxLineWidth)
      maxLineWidth = lineWidth;
    // Removes the spacing added after the last glyph so the width ends at the glyph's edge.
    if (maxLineWidth > 0) {
      maxLineWidth -= this.charSpacing;
    }
  }

  public final void drawFrame(Graphics g, int frame, int x, int y, int transform, int color, int colorMode)
  {
    drawSprite(g, frame, x, y, transform, color, colorMode);
  }

  /**
   * Draws step part of animation frame: the step names the frame, an offset and its own transform.
   * The requested transform is composed onto the step's through the flip tables and the offset is
   * mirrored to match; an axis swap turns offset (x, y) into (-y, x). Color arguments are not
   * passed on.
   */
  public final void drawPart(Graphics g, int frame, int part, int x, int y, int transform, int color, int colorMode)
  {
    int index = this.animStart[frame] + part;

    int _frame = this.animFrames[index] & 0xFF;
    int _x = this.animOffsetX[index];
    int _y = this.animOffsetY[index];
    int flags = this.animFlags[index] & 0xF;

    if ((transform & 0x1) != 0) {
      flags = flags & 0xFFFFFFF8 | flipXTable[(flags & 0x7)];

      _x = -_x;
    }

    if ((transform & 0x2) != 0) {
      flags = flags & 0xFFFFFFF8 | flipYTable[(flags & 0x7)];

      _y = -_y;
    }

    if ((transform & 0x4) != 0) {
      flags = flags & 0xFFFFFFF8 | flipDiagTable[(flags & 0x7)];
      int _tmp = _x;
      _x = -_y;
      _y = _tmp;
    }

    drawFrame(g, _frame, x + _x, y + _y, flags, 0, 0);
  }

  public final void drawText(Graphics g, String str, int x, int y, int anchor)
  {
    drawTextLine(g, str, x, y, anchor, true);
  }

  /**
   * Draws lines startLine onward from a table made by computeLineBreaks, with lineCount -1 meaning
   * all of them and counts past the end trimmed. Each line takes its bold, underline and palette
   * from its stored attributes, and the caller's style and palette are restored at the end.
   */
  public final void drawWrappedText(Graphics g, String str, short[] lineBreaks, int x, int y, int startLine, int lineCount, int anchor, int charLimit)
  {
    short totalLines = lineBreaks[0];
    int height = this.fontHeight;

    if (lineCount == -1) {
      lineCount = totalLines;
    }
    if (startLine + lineCount > totalLines) {
      lineCount = totalLines - startLine;
    }
    int lineSpacing = this.lineGap + height;
    // A bottom anchor lifts the block by the whole stacked height and a vertical center by half: 3
    // lines of spacing 14 with anchor 32 start 28 pixels higher, and each line is raised by
    // fontHeight further down.
    int _y = (anchor & 0x20) != 0 ? y - (lineCount - 1) * lineSpacing : (anchor & 0x2) != 0 ? y - ((lineCount - 1) * lineSpacing >> 1) : y;

    savedFrame = this.currentFrame;

    boolean wasBold = this.bold;
    boolean wasUnderlined = this.underlined;

    // charLimit counts characters from the first drawn line's start, so text can be revealed
    // progressively across lines.
    if (charLimit >= 0) {
      int pos = startLine > 0 ? getSegmentEnd(lineBreaks, startLine - 1) : 0;
      textLimit = pos;
      textLimit = pos + charLimit;
    }

    int clipTop = GameEngine.getClipY(g);
    int clipBottom = GameEngine.getClipHeight(g) + clipTop;
    // Lines more than one line spacing above the clip are skipped and drawing stops at the first
    // line that far below it.
    int visibleTop = clipTop - lineSpacing;
    int visibleBottom = clipBottom + lineSpacing;

    for (int line = 0; (startLine < totalLines) && (line <= lineCount - 1); line++, startLine++) {
      textStart = (startLine > 0 ? getSegmentEnd(lineBreaks, startLine - 1) : 0);
      textEnd = getSegmentEnd(lineBreaks, startLine);

      // A line ending at a newline leaves the next line starting on it, so that character is
      // stepped over.
      if ((textStart < str.length()) && (str.charAt(textStart) == '\n')) {
        textStart += 1;
      }

      int _lineY = line * lineSpacing + _y;

      if (_lineY >= visibleTop) {
        if (_lineY > visibleBottom) {
          break;
        }
        if (this.useGlyphProvider) {
          if (_lineY < 0) {
            continue;
          }
          if (_lineY > this.limit) {
            break;
          }
        }

        int _x;
        if ((anchor & 0x2B) != 0) {
          if ((anchor & 0x8) != 0) {
            _x = x - getSegmentWidth(lineBreaks, startLine);
          } else if ((anchor & 0x1) != 0) {
            _x = x - (getSegmentWidth(lineBreaks, startLine) >> 1);
          } else {
            _x = x;
          }

          if ((anchor & 0x20) != 0) {
            _lineY -= this.fontHeight;
          } else if ((anchor & 0x2) != 0) {
            _lineY -= (this.fontHeight >> 1);
          }
        } else {
          _x = x;
        }

        // Attributes: low 12 bits palette, 0x1000 bold, 0x2000 underline, as packed by
        // computeLineBreaks.
        short lineAttr = lineBreaks[(startLine * 3 + 3)];
        this.bold = ((lineAttr & 0x1000) != 0);
        this.underlined = ((lineAttr & 0x2000) != 0);
        setFrame(lineAttr & 0xFFF);

        drawTextLine(g, str, _x, _lineY, 0, false);
      }
    }

    // Resets the shared text range so later drawText and measureText calls see whole strings
    // again.
    textStart = -1;
    textEnd = -1;
    textLimit = -1;

    this.currentFrame = savedFrame;
    this.bold = wasBold;
    this.underlined = wasUnderlined;
  }

  /**
   * Drops palettes and pixel data; afterwards getFramePixels returns null and decodePixels returns
   * false, so only already cached parts can still be drawn.
   */
  final void clearCaches(boolean partial)
  {
    if ((this.formatFlags & 0x20000000) != 0)
      this.paletteBitmap = null;
    this.paletteBitmap = null;

    this.paletteShorts = null;
    this.palettes = null;
    this.frameBitmap = null;
    this.frameOffsets = null;
  }

  /**
   * Re-encodes 8-bit index data of every part into the run-length form decoded under pixel format
   * 22258, then rewrites frameOffsets and the format to match.
   */
  public final void compressPixels(boolean partial, byte[] out)
  {
    if ((this.frameBitmap == null) || (this.pixelFormat != 22018))
      return;
    // Output buffer as large as the input; the packed result is copied into an exact-size array at
    // the end.
    byte[] packed = new byte[this.frameBitmap.length];
    int offset = 0;

    for (int f = 0; f < this.frameCount; f++) {
      byte[] src = this.frameBitmap;
      int idx = this.frameOffsets[f];
      // Byte length of part f: up to the next part's offset, or to the end of the data for the
      // last part. frameOffsets[f] is rewritten only after this, so the next part still reads its
      // original start.
      int end = f + 1 == this.frameOffsets.length ? this.frameBitmap.length - this.frameOffsets[f] : this.frameOffsets[(f + 1)] - this.frameOffsets[f];

      // Holds the bytes of the literal run being collected, read back when the run is written.
      int[] literal = getAltBuffer(null);
      idx--;

      int write = offset;
      int inRun = 0;
      int repeat = 0;
      byte identical = -1;

      // literal runs are stored with the high bit set, repeated runs as count and value
      while (--end >= 0) {
        idx++;
        byte newValue = src[idx];

        // While collecting literals, a byte equal to the previous one writes out all collected
        // literals but that last one, which becomes the first byte of a repeat run of 2. Bytes
        // 5,7,7,7,9 encode as 0x81 5, 3 7, 0x81 9.
        if (inRun == 0) {
          if (identical == newValue) {
            int pending = repeat - 1;
            if (pending > 0) {
              packed[write] = ((byte)(pending | 0x80));
              int i = -1;
              do {
                write++;
                i++;
                packed[write] = (byte)literal[i];
              } while (--pending > 0);
              write++;
            }

            inRun = 1;
            repeat = 2;
          }
          else {
            int next;
            // A full literal run of 127 is written out and collecting starts again at index 0.
            if (repeat == 127) {
              packed[write] = ((byte)(repeat | 0x80));
              int i = -1;
              do {
                write++;
                i++;
                packed[write] = (byte)literal[i];
              } while (--repeat > 0);
              write++;
              next = 0;
            } else {
              next = repeat;
            }
            repeat = next + 1;
            literal[next] = newValue;
          }
        }
        else if ((identical == newValue) && (repeat != 127)) {
          repeat++;
        }
        else {
          packed[write++] = ((byte)repeat);
          packed[write++] = identical;

          literal[0] = newValue;
          inRun = 0;
          repeat = 1;
        }
        identical = newValue;
      }

      // Writes whatever run is still open when the part's bytes end.
      if (inRun == 0) {
        if (repeat > 0) {
          packed[write] = ((byte)(repeat | 0x80));
          int i = -1;
          do {
            write++;
            i++;
            packed[write] = (byte)literal[i];
          } while (--repeat > 0);
          write++;
        }
      }
      else
      {
        packed[write++] = ((byte)repeat);
        packed[write++] = identical;
      }

      int rangeSize = write - offset;
      this.frameOffsets[f] = offset;

      offset += rangeSize;
    }
    byte[] dst = new byte[offset];
    System.arraycopy(packed, 0, dst, 0, offset);
    this.frameBitmap = null;
    this.frameBitmap = dst;
    this.pixelFormat = 22258;
  }

  /**
   * Parses the whole description: part records, cells, optional rectangles, frames with optional
   * bounds, animation steps and animations, then palettes and pixel data or stored images. All
   * counts and multi-byte values are little-endian, and any exception ends parsing silently,
   * leaving the fields read so far in place.
   */
  public final void loadData(byte[] src, int advance)
  {
    if (src == null) {
      return;
    }
    try {
      // the header is read from byte 2 on, the second argument is not used
      int offset = 2;

      // formatFlags gates every optional section below; for example 0x10 gives 2-byte part sizes,
      // 0x400 2-byte offsets and bounds, 0x80 4-byte data lengths.
      this.formatFlags = (src[offset++] & 0xFF) + ((src[offset++] & 0xFF) << 8) + ((src[offset++] & 0xFF) << 16) + ((src[offset++] & 0xFF) << 24);

      this.frameCount = (short)((src[offset++] & 0xFF) + ((src[offset++] & 0xFF) << 8));

      if (this.frameCount > 0) {
        if ((this.formatFlags & 0x20) != 0) {
          this.pivotX = new short[this.frameCount];
          this.pivotY = new short[this.frameCount];
        }

        this.partWidths = new short[this.frameCount];
        this.partHeights = new short[this.frameCount];

        if ((this.formatFlags & 0x4) != 0) {
          this.partPaletteIndex = new byte[this.frameCount];
        }

        boolean hasPivot = false;
        int extraTotal = 0;
        boolean hasSize = false;
        int extraCount = 0;
        boolean hasColor = false;
        short[][] extra = null;

        for (int i = 0; i < this.frameCount; i++) {
          boolean hasGradient;
          boolean hasArc;
          boolean hasTriangle;
          // The first byte of each part record is its kind: 0 is a bitmap (optional palette index,
          // pivot and size follow), 247 to 255 are shapes with a color and per-kind extra data;
          // the flags set here choose which fields follow in the record.
          int type = src[offset] & 0xFF;

          if (type == 0) {
            offset++;
            hasSize = true;
            if ((this.formatFlags & 0x4) != 0) {
              this.partPaletteIndex[i] = src[offset++];
            }
            hasGradient = false; hasPivot = true; hasArc = false; hasTriangle = false; hasColor = false;
          }
          else if (type == 255) {
            allocPartTypes(this.frameCount);
            this.partTypes[i] = 1;
            hasSize = true;
            offset++;
            hasGradient = false; hasPivot = false; hasArc = false; hasTriangle = false; hasColor = true;
          }
          else if (type == 254) {
            allocPartTypes(this.frameCount);
            this.partTypes[i] = 2;
            hasSize = true;
            offset++;
            hasGradient = false; hasPivot = false; hasArc = false; hasTriangle = false; hasColor = true;
          } else if (type == 253) {
            allocPartTypes(this.frameCount);
            this.partTypes[i] = 5;
            hasSize = true;
            offset++;
            hasGradient = false; hasPivot = false; hasArc = false; hasTriangle = false; hasColor = false;
          } else if (type == 252) {
            allocPartTypes(this.frameCount);
            this.partTypes[i] = 3;
            hasSize = true;
            offset++;
            hasGradient = false; hasPivot = false; hasArc = true; hasTriangle = false; hasColor = true;
          } else if (type == 251) {
            allocPartTypes(this.frameCount);
            this.partTypes[i] = 4;
            hasSize = true;
            offset++;
            hasGradient = false; hasPivot = false; hasArc = true; hasTriangle = false; hasColor = true;
          } else if (type == 250) {
            allocPartTypes(this.frameCount);
            this.partTypes[i] = 6;
            hasSize = false;
            offset++;
            hasGradient = false; hasPivot = false; hasArc = false; hasTriangle = true; hasColor = true;
          } else if (type == 249) {
            allocPartTypes(this.frameCount);
            this.partTypes[i] = 7;
            hasSize = false;
            offset++;
            hasGradient = false; hasPivot = false; hasArc = false; hasTriangle = true; hasColor = true;
          } else if (type == 248) {
            allocPartTypes(this.frameCount);
            this.partTypes[i] = 8;
            hasSize = true;
            offset++;
            hasGradient = false; hasPivot = false; hasArc = false; hasTriangle = false; hasColor = true;
          } else if (type == 247) {
            allocPartTypes(this.frameCount);
            this.partTypes[i] = 9;
            hasArc = false; hasPivot = false; hasSize = true; hasColor = true; hasTriangle = false;
            offset++;
            hasGradient = true;
          } else {
            hasGradient = false; hasArc = false; hasTriangle = false;
          }

          // Colors are 4-byte little-endian ARGB.
          if (hasColor) {
            this.partColors[i] = (src[offset++] & 0xFF) + ((src[offset++] & 0xFF) << 8) + ((src[offset++] & 0xFF) << 16) + ((src[offset++] & 0xFF) << 24);
          }

          if (hasGradient) {
            if (extra == null) {
              extra = new short[this.frameCount][];
            }
            short[] data = new short[3];
            // A gradient stores a second color as two shorts (low half, then high half) plus a
            // mode byte; drawSprite joins the halves back together.
            int value = (src[offset++] & 0xFF) + ((src[offset++] & 0xFF) << 8) + ((src[offset++] & 0xFF) << 16) + ((src[offset++] & 0xFF) << 24);
            data[0] = (short)value;
            data[1] = (short)(value >> 16);
            data[2] = (short)src[offset++];

            extra[i] = data;
            extraTotal += 3;
            extraCount++;
          }

          // Pivots exist only for bitmap parts and only when formatFlags has 0x20.
          if (hasPivot && ((this.formatFlags & 0x20) != 0)) {
            this.pivotX[i] = (short)((src[offset++] & 0xFF) + ((src[offset++] & 0xFF) << 8));

            this.pivotY[i] = (short)((src[offset++] & 0xFF) + ((src[offset++] & 0xFF) << 8));
          }

          if (hasSize) {
            if ((this.formatFlags & 0x10) == 0) {
              this.partWidths[i] = (short)(src[offset++] & 0xFF);
              this.partHeights[i] = (short)(src[offset++] & 0xFF);
            } else {
              this.partWidths[i] = (short)((src[offset++] & 0xFF) + ((src[offset++] & 0xFF) << 8));

              this.partHeights[i] = (short)((src[offset++] & 0xFF) + ((src[offset++] & 0xFF) << 8));
            }
          }

          // Arc parts store a start value and an arc length, 2 shorts.
          if (hasArc) {
            if (extra == null)
              extra = new short[this.frameCount][];
            short[] data = new short[2];

            data[0] = (short)((src[offset++] & 0xFF) + ((src[offset++] & 0xFF) << 8));

            data[1] = (short)((src[offset++] & 0xFF) + ((src[offset++] & 0xFF) << 8));

            extra[i] = data;
            extraTotal += 2;
            extraCount++;
          }

          // Triangle parts store two corner offsets relative to the part origin, 4 shorts.
          if (hasTriangle) {
            if (extra == null)
              extra = new short[this.frameCount][];
            short[] data = new short[4];

            data[0] = (short)((src[offset++] & 0xFF) + ((src[offset++] & 0xFF) << 8));

            data[1] = (short)((src[offset++] & 0xFF) + ((src[offset++] & 0xFF) << 8));

            data[2] = (short)((src[offset++] & 0xFF) + ((src[offset++] & 0xFF) << 8));

            data[3] = (short)((src[offset++] & 0xFF) + ((src[offset++] & 0xFF) << 8));

            extra[i] = data;
            extraTotal += 4;
            extraCount++;
          }
        }
        // flatten the per-part extra data into one table with a part to offset index
        if (extraCount > 0) {
          // extraTable gets each part's data back to back in part order, and extraIndex records
          // where each part's data starts.
          this.extraTable = new short[extraTotal];
          this.extraIndex = new short[extraCount << 1];
          int entry = 0;
          short write = 0;

          for (short i = 0; i < this.frameCount; i++) {
            int size;
            if ((this.partTypes[i] == 3) || (this.partTypes[i] == 4))
              size = 2;
            else if ((this.partTypes[i] == 6) || (this.partTypes[i] == 7))
              size = 4;
            else if (this.partTypes[i] == 9)
              size = 3;
            else
              size = -1;

            if (size > 0) {
              this.extraIndex[(entry << 1)] = i;
              this.extraIndex[((entry << 1) + 1)] = write;

              for (int k = 0; k < size; k++) {
                this.extraTable[write] = extra[i][k];
                write++;
              }

              extra[i] = null;
              entry++;
            }
          }
        }
      }

      // Each cell stores a part index byte, x and y offsets (signed bytes, or shorts with 0x400)
      // and a transform flag byte.
      short cellTotal = (short)((src[offset++] & 0xFF) + ((src[offset++] & 0xFF) << 8));

      if (cellTotal > 0) {
        this.partIndexes = new byte[cellTotal];
        this.partOffsetXs = new short[cellTotal];
        this.partOffsetYs = new short[cellTotal];
        this.cellFlags = new byte[cellTotal];

        for (int i = 0; i < cellTotal; i++) {
          this.partIndexes[i] = src[offset++];

          if ((this.formatFlags & 0x400) == 0) {
            this.partOffsetXs[i] = src[offset++];
            this.partOffsetYs[i] = src[offset++];
          }
          else {
            this.partOffsetXs[i] = (short)((src[offset++] & 0xFF) + ((src[offset++] & 0xFF) << 8));

            this.partOffsetYs[i] = (short)((src[offset++] & 0xFF) + ((src[offset++] & 0xFF) << 8));
          }

          this.cellFlags[i] = src[offset++];
        }
      }

      if ((this.formatFlags & 0x8000) != 0) {
        short rectCount = (short)((src[offset++] & 0xFF) + ((src[offset++] & 0xFF) << 8));

        if ((this.formatFlags & 0x400) == 0) {
          this.frameRects = new byte[rectCount << 2];
          System.arraycopy(src, offset, this.frameRects, 0, rectCount << 2);

          offset += rectCount << 2;
        }
        else {
          this.frameRectsWide = new short[rectCount << 2];
          offset = readShorts(src, offset, this.frameRectsWide, 0, rectCount << 2, false);
        }
      }

      // Per frame: cell count byte, first cell index, and with 0x8000 a rectangle count;
      // frameRectStart gets one extra closing entry so frame i's rectangles run from entry i up to
      // entry i + 1.
      short frameTotal = (short)((src[offset++] & 0xFF) + ((src[offset++] & 0xFF) << 8));

      if (frameTotal > 0) {
        this.cellCounts = new byte[frameTotal];
        this.cellStart = new short[frameTotal];

        if ((this.formatFlags & 0x8000) != 0) {
          this.frameRectStart = new short[frameTotal + 1];
        }

        short rectStart = 0;

        for (int i = 0; i < frameTotal; i++) {
          this.cellCounts[i] = src[offset++];

          this.cellStart[i] = (short)((src[offset++] & 0xFF) + ((src[offset++] & 0xFF) << 8));

          if ((this.formatFlags & 0x8000) != 0 && (this.formatFlags & 0x8000) != 0) {
            this.frameRectStart[i] = rectStart;
            rectStart += src[offset++];
          }
        }
        if ((this.formatFlags & 0x8000) != 0) {
          this.frameRectStart[(this.frameRectStart.length - 1)] = rectStart;
        }

        // Bounds come from the data only when 0x1000 is clear; otherwise they are computed from
        // the cells at the end of loading.
        if ((this.formatFlags & 0x1000) == 0) {
          int size = frameTotal << 2;

          if ((this.formatFlags & 0x400) == 0) {
            this.frameBounds = new byte[size];

            for (int i = 0; i < size; i++)
              this.frameBounds[i] = src[offset++];
          }
          else {
            this.frameBoundsWide = new short[size];

            for (int i = 0; i < size; i++) {
              this.frameBoundsWide[i] = (short)((src[offset++] & 0xFF) + ((src[offset++] & 0xFF) << 8));
            }
          }
        }
      }

      short animFrameTotal = (short)((src[offset++] & 0xFF) + ((src[offset++] & 0xFF) << 8));

      if (animFrameTotal > 0) {
        this.animFrames = new byte[animFrameTotal];
        this.animTimes = new byte[animFrameTotal];
        this.animOffsetX = new byte[animFrameTotal];
        this.animOffsetY = new byte[animFrameTotal];
        this.animFlags = new byte[animFrameTotal];

        // Each animation step is five bytes: frame, time, x offset, y offset, transform flags.
        for (int i = 0; i < animFrameTotal; i++) {
          this.animFrames[i] = src[offset++];
          this.animTimes[i] = src[offset++];
          this.animOffsetX[i] = src[offset++];
          this.animOffsetY[i] = src[offset++];
          this.animFlags[i] = src[offset++];
        }
      }

      short animTotal = (short)((src[offset++] & 0xFF) + ((src[offset++] & 0xFF) << 8));

      if (animTotal > 0) {
        this.animLengths = new byte[animTotal];
        this.animStart = new short[animTotal];

        for (int i = 0; i < animTotal; i++) {
          this.animLengths[i] = src[offset++];

          this.animStart[i] = (short)((src[offset++] & 0xFF) + ((src[offset++] & 0xFF) << 8));
        }
      }

      if (this.frameCount > 0) {
        if (((this.formatFlags & 0x1000000) != 0) && ((this.formatFlags & 0x1000000) != 0) && (offset < src.length))
        {
          // Palette section: palette encoding, number of palettes, and entries per palette where 0
          // stands for 256.
          short format = (short)((src[offset++] & 0xFF) + ((src[offset++] & 0xFF) << 8));

          this.numFrames = src[offset++] & 0xFF;
          this.paletteSize = src[offset++] & 0xFF;

          if (this.paletteSize == 0)
            this.paletteSize = 256;
          if (this.palettes == null)
            this.palettes = new int[16][];

          for (int p = 0; p < this.numFrames; p++) {
            this.palettes[p] = new int[this.paletteSize];

            // 32-bit ARGB entries; any entry that is not fully opaque sets hasAlpha, and a partly
            // transparent one also sets hasSemiAlpha.
            if (format == -30584)
            {
              for (int j = 0; j < this.paletteSize; j++) {
                int pal = (src[offset++] & 0xFF) + ((src[offset++] & 0xFF) << 8) + ((src[offset++] & 0xFF) << 16) + ((src[offset++] & 0xFF) << 24);

                if ((0xFF000000 & pal) != -16777216)
                {
                  this.hasAlpha = true;

                  if ((0xFF000000 & pal) != 0) this.hasSemiAlpha = true;
                }
                this.palettes[p][j] = pal;
              }
            }
            else if (format == 17476) {
              for (int j = 0; j < this.paletteSize; j++) {
                short pal = (short)((src[offset++] & 0xFF) + ((src[offset++] & 0xFF) << 8));

                if ((0xF000 & pal) != 61440) {
                  this.hasAlpha = true;

                  if ((0xF000 & pal) != 0) this.hasSemiAlpha = true;
                }
                // 16-bit entries with four bits per channel, each nibble copied into both halves
                // of its byte: 0xF80F becomes 0xFF8800FF.
                this.palettes[p][j] = pal & 0xF | ((0xF000 & pal) << 16 | (0xF000 & pal) << 12 | (pal & 0xF00) << 12 | (pal & 0xF00) << 8 | (pal & 0xF0) << 8 | (pal & 0xF0) << 4 | (pal & 0xF) << 4);
              }
            }
            else if (format == 21781) {
              for (int j = 0; j < this.paletteSize; j++)
              {
                short pal = (short)((src[offset++] & 0xFF) + ((src[offset++] & 0xFF) << 8));
                int alpha = -16777216;

                // 16-bit entries with five bits per color channel, shifted up three bits, and a
                // top bit that makes the entry opaque when set; an entry whose converted value is
                // 0xF800F8 (transparent) is turned into 0xFF00FF.
                if ((0x8000 & pal) != 32768) {
                  alpha = 0;
                  this.hasAlpha = true;
                }
                int color = (pal & 0x1F) << 3 | (alpha | (pal & 0x7C00) << 9 | (pal & 0x3E0) << 6);

                if (color == 16253176) {
                  color = 16711935;
                }
                this.palettes[p][j] = color;
              }
            }
            else if (format == 25861) {
              for (int j = 0; j < this.paletteSize; j++) {
                short pal = (short)((src[offset++] & 0xFF) + ((src[offset++] & 0xFF) << 8));
                int alpha = -16777216;

                // 16-bit entries with five, six and five bits per channel; only the entry 0xF81F
                // is made transparent, the rest are opaque.
                if ((0xFFFF & pal) == 63519) {
                  alpha = 0;
                  this.hasAlpha = true;
                }
                int color = (pal & 0x1F) << 3 | (alpha | (0xF800 & pal) << 8 | (pal & 0x7E0) << 5);

                if (color == 16253176) {
                  color = 16711935;
                }
                this.palettes[p][j] = color;
              }
            }
            else if (format == -30712) {
              // 24-bit RGB entries: 0xFF00FF stays at alpha 0 and marks the palette as having
              // transparency, all others are made opaque.
              this.hasSemiAlpha = false;
              for (int j = 0; j < this.paletteSize; j++) {
                int pal = (src[offset++] & 0xFF) + ((src[offset++] & 0xFF) << 8) + ((src[offset++] & 0xFF) << 16);

                if (pal == 16711935)
                  this.hasAlpha = true;
                else {
                  pal |= -16777216;
                }

                this.palettes[p][j] = pal;
              }
            }
          }

          this.pixelFormat = (short)((src[offset++] & 0xFF) + ((src[offset++] & 0xFF) << 8));

          // These two formats carry per-pixel alpha, so both alpha flags are forced on.
          if ((this.pixelFormat == -23978) || (this.pixelFormat == -23198))
          {
            this.hasAlpha = true;
            this.hasSemiAlpha = true;
          }

          if ((this.pixelFormat == 25840) || (this.pixelFormat == -22976))
          {
            // Derives the bit split for run-length bytes: paletteSize 16 loops four times, giving
            // indexMask 15 and indexShift 4, so the upper bits hold the run count.
            int val = this.paletteSize - 1;
            this.indexMask = 1;
            this.indexShift = 0;
            while (val != 0) {
              val >>= 1;
              this.indexMask <<= 1;
              this.indexShift += 1;
            }
            this.indexMask -= 1;
          }

          if (this.frameCount > 0) {
            this.frameOffsets = new int[this.frameCount];
            int offs = offset;
            int total = 0;

            // First pass only sums the length-prefixed blocks to size frameBitmap and record each
            // part's start; the second pass copies the data.
            for (int i = 0; i < this.frameCount; i++) {
              int stride;
              int dataStart;

              if ((this.formatFlags & 0x80) != 0)
              {
                stride = (src[offs] & 0xFF) + ((src[offs + 1] & 0xFF) << 8) + ((src[offs + 2] & 0xFF) << 16) + ((src[offs + 3] & 0xFF) << 24);
                dataStart = offs + 4;
              }
              else
              {
                stride = (short)((src[offs] & 0xFF) + ((src[offs + 1] & 0xFF) << 8));
                dataStart = offs + 2;
              }

              this.frameOffsets[i] = total;
              total += stride;

              offs = stride + dataStart;
            }
            this.frameBitmap = new byte[total];

            for (int i = 0; i < this.frameCount; i++) {
              int stride;
              int dataStart;

              if ((this.formatFlags & 0x80) != 0)
              {
                stride = (src[offset] & 0xFF) + ((src[offset + 1] & 0xFF) << 8) + ((src[offset + 2] & 0xFF) << 16) + ((src[offset + 3] & 0xFF) << 24);
                dataStart = offset + 4;
              }
              else {
                stride = (short)((src[offset] & 0xFF) + ((src[offset + 1] & 0xFF) << 8));
                dataStart = offset + 2;
              }

              System.arraycopy(src, dataStart, this.frameBitmap, this.frameOffsets[i], stride);
              offset = stride + dataStart;
            }
          }
        }

        // Stored-image mode: one image (or numPal images with 0x40000000), each followed by its
        // palette count and the other palettes' records; the first record is lifted out of the
        // image bytes, the rest come from the data.
        if (((this.formatFlags & 0x20000000) != 0) && ((this.formatFlags & 0x20000000) != 0)) {
          if ((this.formatFlags & 0x40000000) != 0) {
            this.numPal = src[offset];

            this.extraBitmaps = new byte[this.numPal][];
            this.palVar = new byte[this.numPal][];
            this.paletteWidths = new int[this.numPal];
            offset++;
          } else {
            this.numPal = 1;
          }

          for (int i = 0; i < this.numPal; i++)
          {
            if ((this.formatFlags & 0x40000000) != 0) {
              offset += 4;
            }

            int contentSize;
            int dataStart;

            if ((this.formatFlags & 0x80) != 0)
            {
              contentSize = (src[offset] & 0xFF) + ((src[offset + 1] & 0xFF) << 8) + ((src[offset + 2] & 0xFF) << 16) + ((src[offset + 3] & 0xFF) << 24);
              dataStart = offset + 4;
            }
            else {
              contentSize = (src[offset] & 0xFF) + ((src[offset + 1] & 0xFF) << 8);
              dataStart = offset + 2;
            }

            if ((this.formatFlags & 0x40000000) != 0) {
              this.extraBitmaps[i] = new byte[contentSize];

              System.arraycopy(src, dataStart, this.extraBitmaps[i], 0, contentSize);
            }
            else {
              this.frameBitmap = new byte[contentSize];
              System.arraycopy(src, dataStart, this.frameBitmap, 0, contentSize);
            }
            offset = contentSize + dataStart;

            this.numFrames = src[offset++] & 0xFF;

            if ((this.formatFlags & 0x40000000) != 0)
            {
              this.paletteWidths[i] = src[offset++] & 0xFF;

              if (this.paletteWidths[i] == 0)
                this.paletteWidths[i] = 256;
              int colorSize = this.paletteWidths[i] * 3 + 4;
              int alphaSize = this.paletteWidths[i] + 4;
              int realWidth = colorSize + alphaSize;

              this.palVar[i] = new byte[this.numFrames * realWidth];

              System.arraycopy(this.extraBitmaps[i], 41, this.palVar[i], 0, colorSize);

              System.arraycopy(this.extraBitmaps[i], colorSize + 41 + 8, this.palVar[i], colorSize, alphaSize);

              System.arraycopy(src, offset, this.palVar[i], realWidth, (this.numFrames - 1) * realWidth);

              offset = (this.numFrames - 1) * realWidth + offset;
            }
            else {
              this.paletteSize = src[offset++] & 0xFF;

              if (this.paletteSize == 0)
                this.paletteSize = 256;
              int colorSize = this.paletteSize * 3 + 4;
              int alphaSize = this.paletteSize + 4;
              int realWidth = colorSize + alphaSize;

              this.paletteBitmap = new byte[this.numFrames * realWidth];

              System.arraycopy(this.frameBitmap, 41, this.paletteBitmap, 0, colorSize);

              System.arraycopy(this.frameBitmap, colorSize + 41 + 8, this.paletteBitmap, colorSize, alphaSize);

              System.arraycopy(src, offset, this.paletteBitmap, realWidth, (this.numFrames - 1) * realWidth);

              offset += (this.numFrames - 1) * realWidth;

              // Scans every palette's alpha bytes; after each block the index skips the 4 bytes
              // closing it and the next color block to reach the next alpha block.
              int alphaIdx = colorSize;

              for (int j = 0; j < this.numFrames; j++) {
                for (int k = 0; k < this.paletteSize; k++) {
                  int val = this.paletteBitmap[alphaIdx] & 0xFF;

                  if (val != 255) {
                    this.hasAlpha = true;

                    if (val != 0) this.hasSemiAlpha = true;
                  }
                  alphaIdx++;
                }

                alphaIdx = colorSize + 4 + alphaIdx;
              }
            }
          }
        }

        // Sixteen empty mapping slots with no mapping selected.
        this.partMappings = new short[16][];
        this.currentMapping = -1;

        if ((this.formatFlags & 0x1000) != 0) {
          // Computes each frame's bounds by measuring it at the origin with no transform, stored
          // as x, y, width, height; bytes are used unless 0x400 or flags bit 0x4 ask for shorts.
          int count = getTotalCellCount();
          if (count > 0) {
            if (((this.formatFlags & 0x400) == 0) && ((this.flags & 0x4) == 0))
            {
              this.frameBounds = new byte[count << 2];

              int write = 0;
              for (int i = 0; i < count; i++) {
                measureBounds(boundsTemp, i, 0, 0, 0, false);

                this.frameBounds[write++] = (byte)boundsTemp[0];
                this.frameBounds[write++] = (byte)boundsTemp[1];
                this.frameBounds[write++] = (byte)(boundsTemp[2] - boundsTemp[0]);
                this.frameBounds[write++] = (byte)(boundsTemp[3] - boundsTemp[1]);
              }
            }
            else
            {
              this.frameBoundsWide = new short[count << 2];

              int write = 0;
              for (int i = 0; i < count; i++) {
                measureBounds(boundsTemp, i, 0, 0, 0, false);

                this.frameBoundsWide[write++] = (short)boundsTemp[0];
                this.frameBoundsWide[write++] = (short)boundsTemp[1];
                this.frameBoundsWide[write++] = (short)(boundsTemp[2] - boundsTemp[0]);
                this.frameBoundsWide[write++] = (short)(boundsTemp[3] - boundsTemp[1]);
              }
            }
          }
        }
        else if ((this.flags & 0x4) != 0) {
          // Clears flags bit 0x4 so getCellFlags reads the narrow bounds that were read from the
          // data.
          this.flags &= -5;
        }
      }
    }
    catch (Exception localException)
    {
    }
  }

  /**
   * Runs drawPart in measuring mode, with no drawing, to collect the part's bounding box into
   * bounds as minX, minY, maxX, maxY, at x, y with the transform. A part with no cells leaves
   * the MAX/MIN sentinel values.
   */
  public final void measureFrameBounds(int[] bounds, int frame, int part, int x, int y, int transform)
  {
    boundsMinX = 2147483647;
    boundsMinY = 2147483647;
    boundsMaxX = -2147483648;
    boundsMaxY = -2147483648;
    measuring = 1;
    drawPart(null, frame, part, x, y, transform, 0, 0);
    measuring = 0;
    bounds[0] = boundsMinX;
    bounds[1] = boundsMinY;
    bounds[2] = boundsMaxX;
    bounds[3] = boundsMaxY;
  }

  /**
   * Same as measureFrameBounds for a whole frame; flag is not used. measuring is static,
   * so two renderers measuring at once would collect into the same bounds.
   */
  public final void measureBounds(int[] bounds, int frame, int x, int y, int transform, boolean flag)
  {
    boundsMinX = 2147483647;
    boundsMinY = 2147483647;
    boundsMaxX = -2147483648;
    boundsMaxY = -2147483648;
    measuring = 1;
    drawFrame(null, frame, x, y, transform, 0, 0);
    measuring = 0;
    bounds[0] = boundsMinX;
    bounds[1] = boundsMinY;
    bounds[2] = boundsMaxX;
    bounds[3] = boundsMaxY;
  }

  /**
   * Builds the hashed character table: data[0] is the bucket count, then one character and frame
   * pair per bucket, then overflow records of bucket, count n and n more pairs. Frame 0's cell y
   * offsets then give the baseline offset, font height and line gap: offsets -10, 2, 5 give 10, 12
   * and 3.
   */
  public final void loadGlyphTable(short[] data)
  {
    if (this.useGlyphProvider) {
      return;
    }

    this.charMapSize = data[0];

    this.charMap = new short[this.charMapSize][];

    int idx = 1;
    for (int i = 0; i < this.charMapSize; i++) {
      this.charMap[i] = new short[2];

      this.charMap[i][0] = data[(idx++)];

      this.charMap[i][1] = data[(idx++)];
    }

    // extra entries sharing a hash bucket
    while (idx < data.length) {
      short c = data[(idx++)];
      short n = data[(idx++)];

      short[] newArray = new short[(n << 1) + 2];

      // An overflow record replaces its bucket with a longer array that keeps the bucket's first
      // pair in front.
      newArray[0] = this.charMap[c][0];
      newArray[1] = this.charMap[c][1];

      for (int i = 0; i < n; i++) {
        newArray[((i << 1) + 2)] = data[(idx++)];
        newArray[((i << 1) + 3)] = data[(idx++)];
      }

      this.charMap[c] = newArray;
    }

    if (this.useGlyphProvider) {
      this.baseOffset = 0;
      computeLineGap();
      computeSpaceWidth();
      computeCharSpacing();
    }
    else
    {
      this.baseOffset = (-getPartOffsetY(0, 0));
      this.fontHeight = (getPartOffsetY(0, 1) + this.baseOffset);
      computeLineGap();
      computeSpaceWidth();
    }
  }

  /**
   * Splits text into lines no wider than maxWidth and returns the shared lineBreaks table. Each
   * line records its end index, width and the bold, underline and palette state it starts with,
   * which drawWrappedText applies. Indexes and widths are stored as shorts.
   */
  public final short[] computeLineBreaks(String text, int maxWidth, boolean restoreFrame) {
    if (lineBreaks == null) {
      lineBreaks = new short[100];
    }
    int len = text.length();

    // each line stores its end index, its width and its palette/bold/underline attributes
    if (this.useGlyphProvider) {
      boolean lineBold = this.bold;
      boolean lineUnderlined = this.underlined;
      int lineFrame = this.currentFrame;
      short width = 0;

      // Attributes pack the palette into the low 12 bits, bold as 0x1000 and underline as 0x2000.
      int attr = lineFrame & 0xFFF | (lineBold ? 4096 : 0) | (lineUnderlined ? 8192 : 0);

      short idx = 1;

      for (int aa = 0; aa < len; aa++) {
        char ch = text.charAt(aa);

        // With a glyph provider lines break per character: a newline ends the line at its own
        // index.
        if (ch == '\n') {
          lineBreaks[idx++] = (short)aa;
          lineBreaks[idx++] = width;
          lineBreaks[idx++] = (short)attr;

          attr = lineFrame & 0xFFF | (lineBold ? 4096 : 0) | (lineUnderlined ? 8192 : 0);

          width = 0;
        }
        else if (ch == '\\') {
          aa++;
          ch = text.charAt(aa);

          if (ch == '^')
            lineBold = !lineBold;
          else if (ch == '_')
            lineUnderlined = !lineUnderlined;
          else {
            int palette = (ch & 0xFF) - 48;
            if (palette < this.numFrames) {
              lineFrame = palette;
            }
          }
        }
        else
        {
          width += getCharWidth(ch) + this.charSpacing;

          // The character that overflows starts the next line: aa-- makes the loop read it again,
          // and the recorded width leaves it out. With 6-pixel glyphs, spacing 1 and maxWidth 20,
          // widths run 7, 14, 21, so the break falls at index 2 with width 14.
          if (width > maxWidth)
          {
            lineBreaks[idx++] = (short)aa;
            lineBreaks[idx++] = (short)(width - getCharWidth(ch) - this.charSpacing);
            lineBreaks[idx++] = (short)attr;

            attr = lineFrame & 0xFFF | (lineBold ? 4096 : 0) | (lineUnderlined ? 8192 : 0);

            aa--;
            width = 0;
          }
        }
      }

      lineBreaks[idx++] = (short)len;
      lineBreaks[idx++] = width;
      lineBreaks[idx++] = (short)attr;

      lineBreaks[0] = (short)(idx / 3);
    }
    else
    {
      // state at the last word boundary
      boolean wordBold = this.bold;
      boolean wordUnderlined = this.underlined;
      int wordFrame = this.currentFrame;
      boolean hasWordBreak = false;

      // state at the current character
      boolean curBold = this.bold;
      boolean curUnderlined = this.underlined;
      int curFrame = this.currentFrame;

      short total = 0;
      short lastSpace = 0;
      short wordWidth = 0;

      int attr = curFrame & 0xFFF | (curBold ? 4096 : 0) | (curUnderlined ? 8192 : 0);
      short idx = 1;

      for (int i = 0; i < len; i++) {
        char ch = text.charAt(i);

        // Outside spaces: escapes update the current style, newlines close the line, and visible
        // characters add their advance to both the line total and the current word.
        if ((ch != ' ') && ((!this.useGlyphProvider) || (ch != separator)))
        {
          if (ch == '\\') {
            i++;
            ch = text.charAt(i);

            if (ch == '^')
              curBold = !curBold;
            else if (ch == '_')
              curUnderlined = !curUnderlined;
            else {
              int palette = (ch & 0xFF) - 48;

              if (palette < this.numFrames)
                curFrame = palette;
            }
          } else if (ch == '\n') {
            lineBreaks[idx++] = (short)i;
            lineBreaks[idx++] = total;
            lineBreaks[idx++] = (short)attr;

            attr = curFrame & 0xFFF | (curBold ? 4096 : 0) | (curUnderlined ? 8192 : 0);

            total = 0;
            wordWidth = 0;
          } else {
            int glyph;
            if (ch < ' ') {
              if (ch == '\001') {
                i++;
                continue;
              }
              if (ch != '\002')
                continue;
              i++;
              glyph = text.charAt(i);
            } else {
              glyph = mapCharIndex(ch);
            }

            int advance;
            if (this.useGlyphProvider) {
              advance = getCharWidth(text.charAt(i)) + this.charSpacing;
            } else {
              // Frame indexes at or beyond the frame count fall back to frame 0 for width.
              if (glyph >= getTotalCellCount())
                glyph = 0;
              advance = getCharWidth(glyph) + this.charSpacing;
            }
            if (curBold)
              advance++;
            wordWidth += (short)advance;
            total += (short)advance;

            // break before the current word
            if ((total > maxWidth) && hasWordBreak)
            {
              // Spaces right before the word were counted in total but end the line, so their
              // width is taken back out.
              for (int k = lastSpace; (k >= 0) && ((text.charAt(k) == ' ') || ((this.useGlyphProvider) && (glyph == separator))); k--) {
                if (text.charAt(k) == ' ') {
                  total -= (short)this.spaceWidth;
                }
              }

              lineBreaks[idx++] = (short)(lastSpace + 1);
              lineBreaks[idx++] = (short)(total - wordWidth);
              lineBreaks[idx++] = (short)attr;

              curBold = wordBold;
              hasWordBreak = false;
              total = 0;
              attr = wordFrame & 0xFFF | (wordBold ? 4096 : 0) | (wordUnderlined ? 8192 : 0);
              curFrame = wordFrame;
              curUnderlined = wordUnderlined;
              i = lastSpace;
            }
          }
        }
        else
        {
          // At a space the word boundary state is recorded; if the space itself overflows, the
          // line ends there with trailing spaces trimmed and the following spaces skipped.
          if (ch == ' ') {
            total += (short)this.spaceWidth;
          }
          lastSpace = (short)i;

          if (total > maxWidth) {
            int aa = lastSpace;
            while (aa >= 0) {
              if ((text.charAt(aa) != ' ') && ((!this.useGlyphProvider) || (text.charAt(aa) != separator)))
              {
                break;
              }
              if (text.charAt(aa) == ' ') {
                total -= (short)this.spaceWidth;
              }
              aa--;
            }

            short end = lastSpace;
            for (; (end < len) && ((text.charAt(end) == ' ') || ((this.useGlyphProvider) && (text.charAt(end) == separator))); end++);
            lastSpace = (short)(end - 1);

            lineBreaks[idx++] = (short)(lastSpace + 1);
            lineBreaks[idx++] = total;
            lineBreaks[idx++] = (short)attr;

            attr = curFrame & 0xFFF | (curBold ? 4096 : 0) | (curUnderlined ? 8192 : 0);
            wordBold = curBold;
            total = 0;
            hasWordBreak = false;
            wordFrame = curFrame;
            i = lastSpace;
            wordWidth = 0;
            wordUnderlined = curUnderlined;
            continue;
          }
          wordBold = curBold;
          wordWidth = 0;
          hasWordBreak = true;
          wordUnderlined = curUnderlined;
          wordFrame = curFrame;
        }
      }

      // The final line always ends at the text length, even when the text is empty, so the count
      // is at least 1.
      lineBreaks[idx++] = (short)len;
      lineBreaks[idx++] = total;
      lineBreaks[idx++] = (short)attr;

      lineBreaks[0] = (short)(idx / 3);
    }

    return lineBreaks;
  }

  /**
   * Counts frame entries (the length of cellCounts), not cells; 0 before anything is loaded.
   */
  final int getTotalCellCount() {
    return this.cellCounts == null ? 0 : this.cellCounts.length;
  }

  /**
   * Returns the third value of a frame's bounds record, which loadData stores as the width; byte
   * records read as 0 to 255, wide ones as 0 to 65535.
   */
  final int getCellFlags(int frame) {
    return ((this.formatFlags & 0x400) == 0) && ((this.flags & 0x4) == 0) ? this.frameBounds[((frame << 2) + 2)] & 0xFF : this.frameBoundsWide[((frame << 2) + 2)] & 0xFFFF;
  }

  final int getFramePartImage(int frame, int part)
  {
    int index = this.animStart[frame] + part;
    return this.animFrames[index] & 0xFF;
  }

  /**
   * Draws every cell of frame at x, y: each cell places a part, remapped through the current
   * mapping, at its offset with its own transform composed with the requested one. Shape parts
   * draw through GameEngine with their color; while measuring is 1 parts only widen the static
   * bounds; bitmap parts are culled against the clip and drawn from the image or pixel caches,
   * decoding when nothing is cached.
   */
  final void drawSprite(Graphics g, int frame, int x, int y, int transform, int color, int colorMode)
  {
    int cellCount = getFrameCellCount(frame);
    if (cellCount <= 0)
      return;
    for (int i = 0; i < cellCount; i++) {
      int index = this.cellStart[frame] + i;

      int t = this.cellFlags[index] & 0xFF;
      int p = this.partIndexes[index] & 0xFF;

      int mapped;
      if (this.currentMapping >= 0)
        mapped = this.partMappings[this.currentMapping][p];
      else
        mapped = p;
      int pWidth = getPartWidth(mapped);
      int pHeight = getPartHeight(mapped);

      short offX = this.partOffsetXs[index];
      int ay = this.partOffsetYs[index];

      // A cell transform with an axis swap exchanges the part's width and height before the
      // offsets are mirrored.
      if ((t & 0x4) != 0)
      {
        int _tmp = pWidth;
        pWidth = pHeight;
        pHeight = _tmp;
      }

      int ax;
      if ((transform & 0x1) != 0) {
        t = t & 0xFFFFFFF8 | flipXTable[(t & 0x7)];
        // Mirroring moves the part's far edge to the mirrored position: offset 3 with width 10
        // becomes -13, covering -13..-3 instead of 3..13.
        ax = -offX - pWidth;
      } else {
        ax = offX;
      }

      if ((transform & 0x2) != 0) {
        t = t & 0xFFFFFFF8 | flipYTable[(t & 0x7)];
        ay = -ay - pHeight;
      }

      // An axis swap turns the offset (ax, ay) into (-ay - height, ax).
      if ((transform & 0x4) != 0) {
        t = t & 0xFFFFFFF8 | flipDiagTable[(t & 0x7)];
        int _tmp = ax;
        ax = -ay - pHeight;
        ay = _tmp;
      }

      ax += x;
      ay += y;

      int tr = t & 0xF;

      if (this.currentMapping >= 0)
        p = this.partMappings[this.currentMapping][p];
      int _width = getPartWidth(p);
      int _height = getPartHeight(p);
      int _pw;
      int _ph;
      if ((tr & 0x4) != 0) {
        _ph = _width;
        _pw = _height;
      } else {
        _ph = _height;
        _pw = _width;
      }

      // Shapes draw only with a Graphics; the measure methods pass null, so in that case shapes
      // fall through to bounds collection.
      if ((getPartType(p) != 0) && (g != null))
      {
        g.setColor(this.partColors[p]);

        switch (this.partTypes[p]) {
        case 1:
          // A clip part sets the clip to the part rectangle, one pixel smaller in each dimension,
          // for whatever is drawn after it.
          GameEngine.setClip(g, ax, ay, _pw - 1, _ph - 1);
          break;
        case 2:
          // A rectangle part whose color is neither fully opaque nor fully transparent is filled
          // with alpha; any other color goes to GameEngine.drawArc.
          if (((this.partColors[p] & 0xFF000000) != -16777216) && ((this.partColors[p] & 0xFF000000) != 0)) {
            GameEngine.setAlphaColor(this.partColors[p]);
            GameEngine.fillAlphaRect(g, ax, ay, _pw, _ph);
            break;
          }
          GameEngine.drawArc(g, ax, ay, _pw, _ph);
          break;
        case 3:
        case 4: {
          int exRef = findExtraIndex(p);
          if (exRef != -1) {
            int s = this.extraTable[exRef];
            short arc = this.extraTable[exRef + 1];
            // Mirrors adjust the angle values: an X mirror turns the start into 90 - start, a Y
            // mirror negates start and arc, and an axis swap subtracts 90.
            if ((tr & 0x1) != 0) {
              s = 90 - s;
            }
            int e;
            if ((tr & 0x2) != 0) {
              s = -s;
              e = -arc;
            } else {
              e = arc;
            }
            if ((tr & 0x4) != 0) {
              s -= 90;
            }
            if (this.partTypes[p] == 3) {
              GameEngine.fillGradient(g, ax, ay, _pw, _ph, s, e);
              break;
            }
            GameEngine.drawSpan(g, ax, ay, _pw, _ph, s, e);
          }
          break;
        }
        case 6:
        case 7: {
          int exRef = findExtraIndex(p);
          if (exRef != -1) {
            short p1x = this.extraTable[exRef];
            int p1y = this.extraTable[exRef + 1];
            short p2x = this.extraTable[exRef + 2];
            int p2y = this.extraTable[exRef + 3];
            int x1;
            int x2;
            int baseX;
            // Mirrors negate the corner offsets and move the base by the largest offset magnitude
            // so the shape stays inside the part box.
            if ((tr & 0x1) != 0) {
              x1 = -p1x;
              x2 = -p2x;
              baseX = (Math.abs(x1) > Math.abs(x2) ? Math.abs(x1) : Math.abs(x2)) + ax;
            } else {
              baseX = ax;
              x2 = p2x;
              x1 = p1x;
            }
            int baseY;
            if ((tr & 0x2) != 0) {
              p1y = -p1y;
              p2y = -p2y;
              baseY = (Math.abs(p1y) > Math.abs(p2y) ? Math.abs(p1y) : Math.abs(p2y)) + ay;
            } else {
              baseY = ay;
            }
            int drawY;
            int dx1;
            int dy1;
            int dx2;
            if ((tr & 0x4) != 0) {
              int span = Math.abs(p1y) > Math.abs(p2y) ? Math.abs(p1y) : Math.abs(p2y);
              drawY = ay + (baseX - ax);
              dx2 = -p2y;
              dx1 = -p1y;
              dy1 = x1;
              baseX = span + (ax - (baseY - ay));
              p2y = x2;
            } else {
              drawY = baseY;
              dx1 = x1;
              dy1 = p1y;
              dx2 = x2;
            }
            if (this.partTypes[p] == 6) {
              GameEngine.drawLine(g, baseX, drawY, baseX + dx1, drawY + dy1);
              GameEngine.drawLine(g, dx1 + baseX, dy1 + drawY, baseX + dx2, drawY + p2y);
              GameEngine.drawLine(g, baseX, drawY, baseX + dx2, p2y + drawY);
              break;
            }
            GameEngine.drawRGBRegion(g, baseX, drawY, dx1 + baseX, dy1 + drawY, dx2 + baseX, drawY + p2y);
          }
          break;
        }
        case 8: {
          // The line joins two corners of the part box; the mirror bits pick which pair.
          int u = _pw + ax;
          int v = _ph + ay;
          if ((tr & 0x1) == 0) {
            int _tmp = u;
            u = ax;
            ax = _tmp;
          }
          if ((tr & 0x2) == 0) {
            int _tmp = v;
            v = ay;
            ay = _tmp;
          }
          int endX;
          if ((tr & 0x4) != 0) {
            endX = u;
          } else {
            endX = ax;
            ax = u;
          }
          GameEngine.drawLine(g, ax, v, endX, ay);
          break;
        }
        case 9: {
          int exRef = findExtraIndex(p);
          if (exRef != -1) {
            int c1 = this.partColors[p];
            // Rejoins the second color from its two stored halves, low 16 bits first.
            int c2 = this.extraTable[exRef] & 0xFFFF | this.extraTable[exRef + 1] << 16 & 0xFFFF0000;
            short mode = this.extraTable[exRef + 2];

            int from;
            if (((tr & 0x1) != 0) && (mode < 2)) {
              from = c1;
              c1 = c2;
            } else {
              from = c2;
            }

            // With no mirror the colors reach drawGradientRect as the stored part color first and
            // the second color after; mirrors exchange them depending on the mode.
            if (((tr & 0x2) == 0) || (mode <= 1)) {
              int _tmp = from;
              from = c1;
              c1 = _tmp;
            }

            // Modes 0 to 3 select direction values 4, 8, 16 and 32; an axis swap rotates them 4 to
            // 16, 8 to 32, 16 to 8 and 32 to 4.
            int _dir;
            if (mode == 0)
              _dir = 4;
            else if (mode == 1)
              _dir = 8;
            else if (mode == 2)
              _dir = 16;
            else
              _dir = 32;

            if ((tr & 0x4) != 0) {
              if (_dir == 4)
                _dir = 16;
              else if (_dir == 8)
                _dir = 32;
              else if (_dir == 16)
                _dir = 8;
              else if (_dir == 32)
                _dir = 4;
            }

            GameEngine.drawGradientRect(g, ax, ay, _pw, _ph, from, c1, _dir);
          }
          break;
        }
        default:
          break;
        }
      }
      else if (measuring == 1) {
        // Anchor parts are centered on their offset, so their box is shifted back by half its
        // size.
        if (getPartType(p) == 5)
        {
          ax -= (_pw >> 1);
          ay -= (_ph >> 1);
        }

        if (ax < boundsMinX)
          boundsMinX = ax;
        if (ay < boundsMinY)
          boundsMinY = ay;
        if (ax + _pw > boundsMaxX)
          boundsMaxX = ax + _pw;
        if (ay + _ph > boundsMaxY) {
          boundsMaxY = ay + _ph;
        }
      }
      else if ((getPartType(p) == 0) && (_pw > 0) && (_ph > 0)) {
        if (GameEngine.isGraphicsSet(g)) {
          int clipLeft = GameEngine.getClipX(g);
          int clipTop = GameEngine.getClipY(g);
          int clipW = GameEngine.getClipWidth(g);
          int clipH = GameEngine.getClipHeight(g);
          // Skips bitmap parts lying wholly outside the current clip.
          if ((ax + _pw < clipLeft) || (ay + _ph < clipTop) || (ax >= clipLeft + clipW) || (ay >= clipTop + clipH))
          {
            continue;
          }
        }
        Image image = null;

        if ((this.formatFlags & 0x20000000) != 0) {
          int regionW;
          int regionH;
          // The source region is taken before the transform, so an axis swap exchanges the
          // on-screen width and height back.
          if ((tr & 0x4) != 0) {
            regionW = _ph;
            regionH = _pw;
          } else {
            regionW = _pw;
            regionH = _ph;
          }

          if ((this.formatFlags & 0x20000000) != 0) {
            if ((this.flags & 0x1) == 0)
            {
              if ((this.frameImages == null) || (this.frameImages[this.currentFrame] == null)) {
                // Builds the palette's image from the stored data the first time it is needed.
                copyFrames(this.currentFrame, 0, 0, 0);
              }
              short srcX;
              short srcY;

              // With 0x20 the part's pivot pair gives where its pixels start inside the stored
              // image; otherwise the region starts at the image's corner.
              if ((this.formatFlags & 0x20) != 0) {
                srcX = this.pivotX[p];
                srcY = this.pivotY[p];
              } else {
                srcY = 0;
                srcX = 0;
              }

              if ((this.formatFlags & 0x40000000) != 0)
                image = this.frameImages[this.currentFrame][this.partPaletteIndex[p]];
              else
                image = this.frameImages[this.currentFrame][0];

              if (image != null)
              {
                g.drawRegion(image, srcX, srcY, regionW, regionH, rotateTable[(tr & 0x7)], ax, ay, 0);
              }
            }
            else
            {
              if ((this.pixelCache == null) || (this.pixelCache[this.currentFrame] == null)) {
                copyFrames(this.currentFrame, 0, 0, 0);
              }

              if (this.pixelCache[this.currentFrame][0] != null)
              {
                GameEngine.drawTransformedRegion(g, this.pixelCache[this.currentFrame][0], 0, regionW, ax, ay, regionW, regionH, this.hasAlpha, this.hasSemiAlpha, 0, -1, true);
              }
              image = null;
            }
          }
        }

        // Indexed mode prefers a cached Image, then cached pixels, and decodes into pixelBuffer
        // only when neither exists.
        if ((this.formatFlags & 0x1000008) != 0) {
          if ((this.frameImages != null) && (this.frameImages[this.currentFrame] != null)) {
            image = this.frameImages[this.currentFrame][p];
          }

          int[] pixels;
          if ((this.pixelCache != null) && (this.pixelCache[this.currentFrame] != null))
            pixels = this.pixelCache[this.currentFrame][p];
          else
            pixels = null;

          boolean hasAlpha = this.hasAlpha;

          if ((this.flags & 0x1) != 0) {
            if (pixels == null)
              pixels = getFramePixels(p);
            if (pixels != null)
              GameEngine.drawTransformedRegion(g, pixels, 0, _width, ax, ay, _width, _height, hasAlpha, hasAlpha, tr, this.paletteIndex, true);
          }
          else if (image == null)
          {
            if (pixels == null)
              pixels = getFramePixels(p);
            if (pixels != null)
              GameEngine.drawTransformedRegion(g, pixels, 0, _width, ax, ay, _width, _height, hasAlpha, hasAlpha, tr, -1, true);
          }
          else
          {
            int _w = getPartWidth(p);
            int _h = getPartHeight(p);

            if (image != null) {
              // An identity transform draws the whole cached image; any other transform draws its
              // part-sized region through drawRegion.
              if (rotateTable[(tr & 0x7)] == 0) {
                g.drawImage(image, ax, ay, 0);
              }
              else {
                g.drawRegion(image, 0, 0, _w, _h, rotateTable[(tr & 0x7)], ax, ay, 0);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Sets bit 0 of flags, making the caches hold int arrays; call it before any cache is filled,
   * since drawSprite and clearFrameCache look only at the cache this bit selects.
   */
  final void setRawCacheMode(boolean raw)
  {
    this.flags |= 1;
  }

  /**
   * Accepted only with a glyph provider: each palette gets a pair of a shadow color and a line
   * height, which setFrame passes to the font, and numFrames becomes the number of pairs.
   */
  final void setFrameCoords(int[] coords)
  {
    if (this.useGlyphProvider) {
      this.frameCoords = coords;
      this.numFrames = (this.frameCoords.length >> 1);
    }
  }

  /**
   * Frees only the cache that bit 0 of flags currently selects.
   */
  final void clearFrameCache()
  {
    if ((this.flags & 0x1) != 0) {
      if (this.pixelCache != null) {
        for (int i = 0; i < this.pixelCache.length; i++) {
          if (this.pixelCache[i] != null) {
            for (int j = 0; j < this.pixelCache[i].length; j++) {
              this.pixelCache[i][j] = null;
            }
            this.pixelCache[i] = null;
          }
        }
        this.pixelCache = null;
      }
    }
    else if (this.frameImages != null) {
      for (int i = 0; i < this.frameImages.length; i++) {
        this.frameImages[i] = null;
      }
      this.frameImages = null;
    }
  }

  /**
   * Collects x, y pairs of the anchor parts (type 5) of a frame whose cell flag 0x10 is clear, in
   * cell order; the first pass counts them to size the array, and a frame without such cells gives
   * null.
   */
  public final int[] getAnchorPoints(int frame)
  {
    int cellCount = getFrameCellCount(frame);
    int total = 0;
    for (int i = 0; i < cellCount; i++) {
      int index = this.cellStart[frame] + i;

      int t = this.cellFlags[index] & 0xFF;
      int p = this.partIndexes[index] & 0xFF;

      if (((t & 0x10) == 0) && (getPartType(p) == 5) && ((-1 == -1) || (-1 == p)))
        total++;
    }

    int[] anchors;

    if (total > 0) {
      anchors = new int[total << 1];

      cellCount = getFrameCellCount(frame);
      int id = 0;
      for (int i = 0; i < cellCount; i++) {
        int index = this.cellStart[frame] + i;

        int t = this.cellFlags[index] & 0xFF;
        int p = this.partIndexes[index] & 0xFF;

        if (((t & 0x10) == 0) && (getPartType(p) == 5))
        {
          anchors[id] = getPartOffsetX(frame, i);
          anchors[(id + 1)] = getPartOffsetY(frame, i);

          id += 2;
        }
      }
    } else {
      anchors = null;
    }

    return anchors;
  }

  final void clearState()
  {
  }

  /**
   * True only when an Image cache exists for that palette; raw mode does not fill frameImages.
   */
  public final boolean hasFrameData(int frame)
  {
    return this.frameImages == null ? false : this.frameImages.length <= frame ? false : this.frameImages[frame] != null;
  }

  final int getFontHeight() {
    return this.fontHeight;
  }

  /**
   * Forces one pixel of spacing between glyphs, which measureText, drawTextLine and
   * computeLineBreaks add after every glyph.
   */
  final void resetSpacing(int mode) {
    boolean usingGlyphs = this.useGlyphProvider;
    this.charSpacing = 1;
  }

  final int getCharSpacing()
  {
    return this.charSpacing;
  }

  /**
   * Selects the palette for decoding, caches and text; out-of-range values are ignored. With a
   * glyph provider it also sends the font the outline color index and the shadow color and line
   * height from setFrameCoords.
   */
  public final void setFrame(int frame)
  {
    if ((frame < this.numFrames) && (frame >= 0)) {
      this.currentFrame = frame;

      if ((this.useGlyphProvider) && (this.glyphs != null) && (this.frameCoords != null) && ((frame << 1) + 1 < this.frameCoords.length)) {
        this.glyphs.setOutlineColor(this.currentFrame);
        this.glyphs.setShadowColor(this.frameCoords[(frame << 1)]);
        this.glyphs.setLineHeight(this.frameCoords[((frame << 1) + 1)]);
      }
    }
  }

  final int getFrame()
  {
    return this.currentFrame;
  }

  /**
   * Palette selector read by decodePixels, the cache lookups and the text escape codes; it starts
   * at 0.
   */
  private int currentFrame;
}
