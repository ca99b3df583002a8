/*
 * Loads a bitmap font from a resource and draws its glyphs. The header gives the glyph count, the
 * glyph height and the bits per pixel, and is followed by each glyph's character code, advance
 * width and packed pixels. loadGlyphs must succeed first, which sets the loaded flag. Until then
 * measuring and drawing return 0. drawChar finds a glyph, unpacks it into a shared ARGB buffer and
 * passes it to GameEngine, returning the advance.
 */
package com.solsatra.android.ANMP.GloftDT2A.S240x400;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.androidwrapper.Graphics;

import com.solsatra.android.wrapper.ResourceHelper;

public final class BitmapFont
{

  public int spaceWidth;

  /**
   * Character codes in file order, kept as a String so a lookup is a single indexOf.
   */
  private String charset;

  private int gridSize;

  private int shadowColor;

  private int outlineColor;

  private boolean hasOutline;

  /**
   * After loading, holds the glyph count read from the header.
   */
  private int readValue;

  private byte advances[];

  private byte pixelData[];

  /**
   * Entry i is where glyph i starts in pixelData, and entry i+1 minus entry i is its byte length,
   * so the array has one entry more than there are glyphs.
   */
  private int offsets[];

  private char chars[];

  /**
   * Holds 2 × height² ints, so it fits glyphs up to twice as wide as they are tall.
   */
  private int argbBuffer[];

  private int bitsPerPixel;

  private int shift;

  private int mask;

  private int maskBits;

  private int alphaShift;

  public byte spacing = 0;

  private boolean loaded = false;
  private int lineHeight;

  public BitmapFont()
  {
    // Every instance gets a serial number, starting at 1.
    instanceCount++;
    instanceId = instanceCount;
  }

  public BitmapFont(String resourceName)
  {
    instanceCount++;
    instanceId = instanceCount;

    loadGlyphs(resourceName);
  }

  public static final InputStream loadResource(Class localClass, String res) {
    return ResourceHelper.openAsset(res);
  }

  /**
   * Walks the pixels from last to first. At 1 bit per pixel, pixel 13 is bit 5 of byte 1. At 2
   * bits, pixel 13 is bits 2–3 of byte 3. A stored 1 gives the shadow color, 2 or more gives the
   * outline color when the outline is enabled, and 0 stays 0.
   */
  private void decodeGlyph(int index, int buffer[])
  {
    int len = gridSize * advances[index];
    int ai[] = buffer != null ? buffer : new int[len];

    while (--len >= 0) {
      int piIdx = len >> shift;
      int shift_b = (len & mask) << alphaShift;
      int pix = ((pixelData[piIdx + offsets[index]] >> shift_b) & maskBits) - 1;

      if (pix == 0) {
        ai[len] = shadowColor | 0xf000000;
      } else if (hasOutline && pix > 0) {
        ai[len] = outlineColor | 0xf000000;
      } else {
        ai[len] = 0;
      }
    }
  }

  private boolean loadGlyphs(String resourceName)
  {
    InputStream inp = null;

    shadowColor = 0xff000000;
    outlineColor = 0xff000000;

    hasOutline = true;
    bitsPerPixel = 1;

    String path = "";

    spaceWidth = 6;

    // An empty name throws here, before the try, so the constructor fails instead of returning
    // false.
    if (resourceName.charAt(0) != '/') {
      path = '/' + resourceName;
    } else {
      path = resourceName;
    }

    try {

     inp = GameEngine.openResourceByName(path);

      if (inp == null) {
        return false;
      }

      readValue = inp.read();

      if (readValue == -1) {
        return false;
      }

      int ret = inp.read();

      if (ret == -1) {
        return false;
      }

      // The count is stored as two bytes, low byte first.
      readValue=ret<<8|readValue;

      chars = new char[readValue];
      advances = new byte[readValue];

      gridSize = inp.read();

      if (gridSize == -1) {
        return false;
      }

      argbBuffer = new int[gridSize * gridSize << 1];
      bitsPerPixel = inp.read();

      // 1 bit per pixel gives shift 3 (8 pixels per byte), and 2 bits give shift 2 (4 pixels per
      // byte).
      shift = 4 - bitsPerPixel;

      if (bitsPerPixel == 1) {
        mask = 7;
        maskBits = 1;
        alphaShift = 0;
      } else {
        mask = 3;
        maskBits = 3;
        alphaShift = 1;
      }

      offsets = new int[readValue + 1];
      offsets[0] = 0;

      ByteArrayOutputStream dos = new ByteArrayOutputStream();
      byte buf[] = new byte[2];
      byte buff[] = new byte[1000];

      for (int i = 0; i < readValue; i++) {

        if (inp.read(buf, 0, 2) == -1) {
          return false;
        }

        chars[i] = (char) ((buf[0] & 255) | (buf[1] & 255) << 8);
        ret = inp.read();

        if (ret == -1) {
          return false;
        }

        advances[i] = (byte) ret;
        // Example: advance 6 at height 14 with 1 bit per pixel gives 84 >> 3 = 10, plus 1, so 11
        // bytes.
        int len = (advances[i] * gridSize >> shift) + 1;
        int got = 0;
        // read can return fewer bytes than asked for, so it repeats until the glyph is complete or
        // the stream ends. A glyph longer than 1000 bytes overflows buff, and the catch turns that
        // into false.
        do {
          ret = inp.read(buff, got, len - got);
          got += ret;
        } while (ret != -1 && got < len);
        offsets[i + 1] = offsets[i] + len;
        dos.write(buff, 0, len);

        if (ret == -1) {
          return false;
        }

      }

      inp.close();
      pixelData = dos.toByteArray();
      dos.close();
      charset = new String(chars);
      loaded = true;
      return true;
    }
    catch (Exception e) {

    }
    finally {
      if (inp != null) {
        try {
          inp.close();
        } catch (Exception e) {
        }
      }
    }

    return false;
  }

  /**
   * With duplicate codes, the first glyph in file order wins.
   */
  private int findIndex(char charCode)
  {
    return charset.indexOf(charCode);
  }

  public final int getHeight()
  {
    return gridSize;
  }

  /**
   * A space returns spaceWidth even before loading. The separator, an unloaded font and an unknown
   * character all return 0.
   */
  public final int getAdvance(char charCode)
  {

    if (charCode == ' ') {
      return spaceWidth;
    }

    if (charCode == SpriteRenderer.separator) {
      return 0;
    }

    if (!loaded) {
      return 0;
    }

    int index = findIndex(charCode);
    return index == -1 ? 0 : advances[index];
  }

  public final int drawChar(Graphics gfx, char charCode, int var2, int var3)
  {
    if (charCode == ' ') {
      return spaceWidth;
    }

    if (charCode == SpriteRenderer.separator) {
      return 0;
    }

    if (!loaded) {
      return 0;
    }

    int charIndex = findIndex(charCode);

    if (charIndex == -1) {
      return 0;
    }

    // The buffer is overwritten on every call, so it is only valid until the next drawChar on this
    // font.
    decodeGlyph(charIndex, argbBuffer);
    byte advance = advances[charIndex];

    GameEngine.drawTransformedRegion(gfx, argbBuffer, 0, advance, var2, var3, advance, gridSize, true,
            true, 0, -1, true);
    return advance;
  }

  public final void setShadowColor(int _col)
  {
    shadowColor = 0xff000000 | _col;
  }

  /**
   * Also turns outline pixels back on, and forces full alpha onto the RGB.
   */
  public final void setOutlineColor(int _col)
  {
    hasOutline = true;
    outlineColor = 0xff000000 | _col;
  }

  private static int loadCount = 0;
  private static int instanceCount = 0;
  private int instanceId;

  public final void setLineHeight(int lineHeight)
  {
    this.lineHeight = lineHeight;
  }
}
