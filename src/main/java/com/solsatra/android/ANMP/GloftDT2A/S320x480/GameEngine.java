/*
 * Runs a MIDP game on a Canvas and supplies its resource loading, text, save-data, input and
 * drawing helpers as shared static state. The run() thread loops while runState is non-negative
 * and paces frames by calling B() and C(). The paint callback a(Graphics) turns the time since the
 * last frame into frameTime, takes a snapshot of the key masks, calls the subclass logic() and
 * then copies the off-screen effect buffer to the screen when a screen effect is active. Resource
 * packs are read in a fixed order: openPack reads the header, seekEntry moves forward through the
 * stream to an entry, and readEntry returns its bytes, decoding them with an LZMA range decoder
 * when the entry's type byte marks it compressed. Drawing helpers send pixels to SoftRenderer when
 * SoftRenderer.target is set and otherwise to the Graphics object, while applyEffects changes
 * pixel arrays according to the bits of activeEffects.
 */
package com.solsatra.android.ANMP.GloftDT2A.S320x480;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import com.solsatra.android.wrapper.ResourceHelper;
import javax.microedition.androidwrapper.Command;
import javax.microedition.androidwrapper.Graphics;
import javax.microedition.androidwrapper.Image;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class GameEngine extends javax.microedition.lcdui.Canvas implements Runnable
{
  /**
   * Created by startGame on its first run and reseeded from the clock on later runs.
   */
  private static Random random;
  private static String packName;
  /**
   * Stream of the open pack or sub-pack. Streams can only move forward, so packPosition records
   * how many bytes have been consumed and seekEntry uses it to decide between skipping ahead and
   * reopening the stream.
   */
  private static InputStream packStream;
  /**
   * Source used by openStream: 1 reads a named resource, 3 reads packData from packDataOffset, and
   * any other value gives a null stream. openPack always sets it to 1.
   */
  private static int streamSource;
  private static byte[] packData;
  private static int packDataOffset;
  private static int packPosition;
  /**
   * Total number of entries across all sub-packs. readEntryOffsets uses it to size the table of
   * the last sub-pack.
   */
  private static short entryCount;
  /**
   * Entry offsets of the current sub-pack only, holding one more value than the entry count, so
   * that entry i spans entryOffsets[i] to entryOffsets[i+1].
   */
  private static int[] entryOffsets;
  private static short subPackCount;
  /**
   * Global index of the first entry in each sub-pack, in ascending order. seekEntry scans it from
   * the end to find the sub-pack that holds an index.
   */
  private static short[] subPackFirstEntry;
  private static int currentSubPack;
  /**
   * Set by seekEntry, through setEntryType, from the type byte at the start of each entry.
   * readEntry and loadObject read it to choose the decompressing path.
   */
  private static boolean entryCompressed;
  private static byte[] skipBuffer;
  private static long now;
  private static Display display;
  private static boolean inPaint;
  private static MIDlet midlet;
  private static long lastFrameTime;
  /**
   * Snapshots taken at the start of each paint frame, so logic() sees a stable set of key bits for
   * the whole frame.
   */
  private static int framePressedKeys;
  private static int frameHeldKeys;
  /**
   * Bitmasks indexed by action number, each action being 1 << getKeyAction(keyCode). pressedKeys
   * and releasedKeys collect events between frames and are reset in a(Graphics). heldKeys lasts
   * until the key's release.
   */
  private static int heldKeys;
  private static int pressedKeys;
  private static int releasedKeys;
  /**
   * While positive, every frame clears all key masks and subtracts frameTime. The value
   * Integer.MAX_VALUE blocks keys until it is changed elsewhere.
   */
  private static int keyBlockTime;
  private static Hashtable keyMap;
  private static Hashtable directionKeyMap;
  /**
   * While true, run() skips its frame work and a(Graphics) skips logic(). audioInit sets it and
   * resume clears it.
   */
  static boolean initialized;
  private static int effectBufferHeight;
  private static int effectTime;
  /**
   * Strings loaded once by loadStrings and kept as UTF-8 bytes until getRawString decodes one.
   */
  private static byte[][] rawStrings;
  /**
   * Range decoder state used by decodeBit while readEntry decompresses. rangeRange and rangeCode
   * are held in longs so they can be treated as unsigned 32-bit values.
   */
  private static byte[] rangeInput;
  private static int rangeInputLength;
  private static long rangeRange;
  private static long rangeCode;
  private static byte[] decodeOutput;
  private static int rangeInputPos;
  /**
   * Adaptive probabilities on an 11-bit scale (0 to 2048), allocated for each decompressed entry
   * and released afterwards.
   */
  private static short[] probabilities;
  /**
   * Earliest frame time at which vibrate may call the display again.
   */
  private static long nextVibrateTime;
  /**
   * Maps a slot to the pack id loaded into it, with -1 meaning empty. The four arrays after it are
   * indexed by pack id, which ranges from 0 to 31.
   */
  private static int[] textPackSlots;
  private static byte[][] textData;
  private static int[] textCounts;
  private static int[][] textOffsets;
  private static String[][] texts;
  private static javax.microedition.rms.UncheckedRecordStore recordStore;
  /**
   * Colour and pixels behind fillImage, the 360x360 tile that fillArea repeats across an area.
   */
  private static int fillColor;
  private static int[] fillPixels;
  private static Image fillImage;
  private static int effectBufferWidth;
  /**
   * A negative value means stopped: startGame launches the thread only then, and the run loop
   * exits once any exception sets it back to -1.
   */
  static int runState;
  /**
   * Milliseconds since the previous paint frame, clamped to the range 0 to 1000. totalTime and
   * frameCount add up over all frames.
   */
  static int frameTime;
  static int totalTime;
  static int frameCount;
  static GameEngine instance;
  static int entryType;
  /**
   * Output of the last effect pass: whether the returned pixels need alpha and their dimensions.
   * scaledWidth and scaledHeight are the size after scaling.
   */
  static boolean effectAlpha;
  static int effectWidth;
  static int effectHeight;
  static int scaledWidth;
  static int scaledHeight;
  /**
   * Target for drawing calls in the game code. It is either the real paint Graphics or
   * effectGraphics while a screen effect is active.
   */
  public static Graphics currentGraphics = null;
  private static Graphics screenGraphics = null;
  private static Graphics paintGraphics = null;
  static int viewWidth = 320;
  static int viewHeight = 480;
  /**
   * When sleepTime is negative, run() yields in a loop until at least minFrameTime ms have passed
   * since the last tick. When it is zero or more, run() yields once or sleeps for that many ms
   * instead.
   */
  private static int minFrameTime = 3;
  private static int sleepTime = -1;
  private static Image spareImage = null;
  private static Graphics spareGraphics = null;
  static boolean defaultActive = true;
  /**
   * -9999 means no key is currently tracked as down. a(int) uses the tracked code to release the
   * previous key before a new one is pressed.
   */
  private static int lastKeyCode = -9999;
  private static int defaultRate = 25;
  private static int defaultDelay = 500;
  private static int defaultStep = 5;
  private static int defaultColor = 65280;
  private static int defaultOffset = 0;
  private static boolean defaultDisabled = false;
  private static boolean defaultEnabled = true;
  private static int defaultIndex = -1;
  private static int defaultSize = 256;
  static final int halfAngle;
  private static int angleUnits;
  private static int angle90;
  private static int angle180;
  private static int angle270;
  private static int angle360;
  private static int fixedPi;
  private static int streamBytesRead;
  static String textEncoding;
  private static boolean useEffectBuffer;
  static final boolean effectsAvailable;
  private static boolean effectsInitialized;
  static int activeEffects;
  static int[][] effectParams;
  private static Image effectBuffer;
  private static Graphics effectGraphics;
  static Image sharedImage;
  private static int activeScreenEffects;
  private static int screenEffectPending;
  private long lastTick;

  static {
    // Angles use 256 units per turn, so halfAngle and angle180 are 128, angle90 is 64, angle270 is
    // 192 and angle360 is 256.
    halfAngle = 256 >> 1;
    angleUnits = 256;
    angle90 = angleUnits * 90 / 360;
    angle180 = angleUnits * 180 / 360;
    angle270 = angleUnits * 270 / 360;
    angle360 = angleUnits * 360 / 360;
    fixedPi = 804;
    streamBytesRead = 0;
    textEncoding = "UTF-8";
    useEffectBuffer = true;
    effectsAvailable = true;
    effectsInitialized = false;
    activeEffects = 0;
    effectParams = null;
    effectBuffer = null;
    effectGraphics = null;
    sharedImage = null;
    activeScreenEffects = 0;
    screenEffectPending = 0;
  }

  /**
   * Registers this canvas as the single shared instance. runState starts at -1 so that startGame
   * can launch the thread. inPaint starts true so that paint does nothing until run() clears it.
   */
  public GameEngine(Object midletObject, Object displayObject) {
    instance = this;
    runState = -1;
    inPaint = true;
    midlet = (MIDlet) midletObject;
    display = (Display) displayObject;
    makeCurrent();
    directionKeyMap = new Hashtable<>();
    (keyMap = new Hashtable<>()).put(new Integer(48), new Integer(6));
    keyMap.put(new Integer(49), new Integer(7));
    keyMap.put(new Integer(50), new Integer(1));
    keyMap.put(new Integer(51), new Integer(9));
    keyMap.put(new Integer(52), new Integer(3));
    keyMap.put(new Integer(53), new Integer(5));
    keyMap.put(new Integer(54), new Integer(4));
    keyMap.put(new Integer(55), new Integer(13));
    keyMap.put(new Integer(56), new Integer(2));
    keyMap.put(new Integer(57), new Integer(15));
    keyMap.put(new Integer(35), new Integer(17));
    keyMap.put(new Integer(42), new Integer(16));
    keyMap.put(new Integer(-6), new Integer(18));
    keyMap.put(new Integer(-7), new Integer(19));
    keyMap.put(new Integer(-8), new Integer(24));
    // Negative key codes -1 to -5 map to actions 1 to 5. These mappings are used only when keyMap
    // has no entry for the same code.
    directionKeyMap.put(new Integer(-5), new Integer(5));
    directionKeyMap.put(new Integer(-1), new Integer(1));
    directionKeyMap.put(new Integer(-2), new Integer(2));
    directionKeyMap.put(new Integer(-3), new Integer(3));
    directionKeyMap.put(new Integer(-4), new Integer(4));
    // Both timestamps start at construction so that the first frame's frameTime and run()'s pacing
    // are measured from now.
    lastFrameTime = System.currentTimeMillis();
    lastTick = lastFrameTime;
  }

  /**
   * Releases the strings, offsets and raw bytes of the pack id stored in the slot and marks the
   * slot empty. Nothing happens when the slot tables have not been allocated or the slot is
   * already -1.
   */
  private static void unloadTextPack(int slot) {
    if (textPackSlots != null) {
      int pack = textPackSlots[slot];
      if (pack != -1) {
        if (texts[pack] != null) {
          for (int index = 0; index < textCounts[pack]; index++) {
            texts[pack][index] = null;
          }
          texts[pack] = null;
        }
        textOffsets[pack] = null;
        textData[pack] = null;
        textCounts[pack] = 0;
        textPackSlots[slot] = -1;
      }
    }
  }

  /**
   * Restores the default values of an effect's parameter row. Only the listed indexes change, and
   * the row must already exist, since initEffects allocates rows only for effects 0, 1, 5, 6 and 9
   * to 14. Effects 0 and 1 store their fade speed per millisecond at index 4 and index 3.
   */
  private static void resetEffectParams(int effect) {
    switch (effect) {
      case 0:
        effectParams[0][4] = 250;
        break;
      case 1:
        effectParams[1][3] = 250;
        break;
      case 5:
        effectParams[5][0] = 255;
        break;
      case 6:
        effectParams[6][0] = 255;
        break;
      case 9:
        effectParams[9][1] = -1;
        effectParams[9][0] = -1;
        // Values of -1 at indexes 0 and 1 mean the alpha flag passes through resolveFlag unchanged
        // and the source alpha is kept. Index 2 is the saturation that applyGrayscale blends with.
        effectParams[9][2] = 0;
        break;
      case 10:
        effectParams[10][1] = 0;
        effectParams[10][2] = 40;
        effectParams[10][3] = 16777215;
        effectParams[10][4] = 0;
        effectParams[10][5] = 8;
        // Defaults for applyShine: start column 0, band 40 pixels wide, colour white, positions
        // relative to the image, and shift 8, which gives a peak alpha of 255.
        effectParams[10][0] = -1;
        break;
      case 11:
        effectParams[11][0] = 172;
        effectParams[11][1] = 104;
        effectParams[11][2] = 2;
        effectParams[11][3] = 0;
        effectParams[11][4] = 0;
        effectParams[11][5] = 0;
        effectParams[11][6] = 256;
        effectParams[11][7] = 512;
        effectParams[11][8] = 4;
        effectParams[11][9] = 4;
        effectParams[11][10] = 16;
        effectParams[11][11] = 112;
        effectParams[11][12] = 64;
        effectParams[11][13] = 72;
        effectParams[11][14] = 3;
        break;
      case 12:
        effectParams[12][1] = 255;
        effectParams[12][0] = -1;
        break;
      case 13:
        // A uniform scale of 100 percent means getScaleX and getScaleY use the per-axis values at
        // indexes 3 and 4. A value of -1 at index 2 selects the plain copy path in applyEffects.
        effectParams[13][1] = 100;
        effectParams[13][2] = -1;
        effectParams[13][0] = -1;
        effectParams[13][3] = 100;
        effectParams[13][4] = 100;
        break;
      case 14:
        effectParams[14][0] = -16777216;
        break;
      case 16:
        effectParams[16][0] = 0;
        break;
      default:
        break;
    }
  }

  /**
   * Loops until length bytes arrive, storing them from index 0 of the buffer. The first exception
   * ends the loop. The full requested length is always added to streamBytesRead and returned, even
   * when fewer bytes were read.
   */
  private static int readFully(InputStream stream, byte[] buffer, int offset, int length) {
    int position = 0;
    int remaining = length;
    while (remaining > 0) {
      try {
        int read = stream.read(buffer, position, remaining);
        remaining -= read;
        position += read;
        continue;
      } catch (Exception e) {}
      break;
    }
    streamBytesRead += length;
    return length;
  }

  /**
   * Looks up the resource by name only; the class argument is not used.
   */
  public static final InputStream getResourceStream(Class type, String name) {
    return ResourceHelper.getResourceAsStream(name);
  }

  public static InputStream openResource(String name) {
    return getResourceStream("".getClass(), name);
  }

  /**
   * Reads one serialized value. In the header byte, the high nibble is an element-size code, bits
   * 0 to 2 give the kind and bit 3 selects a 16-bit count instead of an 8-bit one. For example,
   * 0x21 is kind 1 with size code 2, so it yields a short[] whose 8-bit count is followed by
   * 16-bit little-endian values. Kinds 3 to 7 are nested arrays whose children are read
   * recursively. Any exception, including a negative count at the end of the stream, makes the
   * whole value null.
   */
  private static Object readObject(InputStream stream) {
    Object result;
    try {
      int header = readByte(stream);
      int elementSize = header >> 4;
      int kind = header & 7;
      int count;
      if ((header & 8) != 0) {
        count = readShort(stream);
      } else {
        count = readByte(stream);
      }
      switch (kind) {
        case 0:
          {
            byte[] bytes = new byte[count];
            result = bytes;
            for (int index = 0; index < count; index++) {
              bytes[index] = (byte) readByte(stream);
            }
            break;
          }
        case 1:
          {
            short[] shorts = new short[count];
            result = shorts;
            if (elementSize == 0) {
              for (int index = 0; index < count; index++) {
                // With size code 0 each element takes one byte, cast to byte so that it is
                // sign-extended.
                shorts[index] = (byte) readByte(stream);
              }
              break;
            }
            for (int index = 0; index < count; index++) {
              shorts[index] = (short) readShort(stream);
            }
            break;
          }
        case 2:
          {
            int[] values = new int[count];
            result = values;
            if (elementSize == 0) {
              for (int index = 0; index < count; index++) {
                values[index] = (byte) readByte(stream);
              }
              break;
            }
            if (elementSize == 1) {
              for (int index = 0; index < count; index++) {
                values[index] = (short) readShort(stream);
              }
              break;
            }
            for (int index = 0; index < count; index++) {
              values[index] = readInt(stream);
            }
            break;
          }
        default:
          {
            Object[] array;
            // kind & 3 picks the leaf element type (0 byte, 1 short, otherwise int). Size code 2
            // creates one level of nesting, such as byte[count][], and any other code creates two
            // levels, such as byte[count][][].
            switch (kind & 3) {
              case 0:
                if (elementSize == 2) {
                  array = (Object[]) new byte[count][];
                  result = array;
                  break;
                }
                array = (Object[]) new byte[count][][];
                result = array;
                break;
              case 1:
                if (elementSize == 2) {
                  array = (Object[]) new short[count][];
                  result = array;
                  break;
                }
                array = (Object[]) new short[count][][];
                result = array;
                break;
              default:
                if (elementSize == 2) {
                  array = (Object[]) new int[count][];
                  result = array;
                  break;
                }
                array = (Object[]) new int[count][][];
                result = array;
                break;
            }
            for (int index = 0; index < count; index++) {
              array[index] = readObject(stream);
            }
            break;
          }
      }
    } catch (Exception e) {
      result = null;
    }
    return result;
  }

  public static final Image createImage(byte[] data, int offset, int length) {
    return Image.a(data, 0, length);
  }

  static final Image createRgbImage(int[] pixels, int width, int height, boolean alpha) {
    return Image.a(pixels, width, height, alpha);
  }

  /**
   * Little-endian: bytes {0x34, 0x12} give 0x1234, and the cast to short keeps the sign of the
   * high byte.
   */
  static short readShortLE(byte[] data, int offset) {
    int low = data[offset] & 0xff;
    return (short) ((data[offset + 1] & 0xff) << 8 | low);
  }

  public static void drawGradient(int x, int top, int width, int height, int colorFrom, int colorTo, int direction) {
    drawGradientRect(currentGraphics, x, top, width, height, colorFrom, colorTo, direction);
  }

  /**
   * Sets the effect's bit in activeEffects. Effects 0 to 4 are also recorded in
   * activeScreenEffects, which makes a(Graphics) and updateEffects send drawing to the off-screen
   * effect buffer. The flag argument is not used.
   */
  static final void enableEffect(int effect, boolean flag) {
    activeEffects |= 1 << effect;
    if ((1 << effect & 0x1f) != 0) {
      activeScreenEffects |= 1 << effect;
    }
  }

  /**
   * Always loads entry 0 of the named pack into slot 0, replacing what slot 0 held before.
   * seekEntry runs first so that entryCompressed is known before choosing how to read. Afterwards
   * the pack is closed and every string is decoded into the cache by cacheTexts.
   */
  static void loadTextPack(String name, int index) {
    unloadTextPack(0);
    openPack(name);
    seekEntry(0);
    // The 32 per-pack tables are allocated once and reused by later calls.
    if (textPackSlots == null) {
      textPackSlots = new int[32];
      for (int slot = 0; slot < 32; slot++) {
        textPackSlots[slot] = -1;
      }
      textData = new byte[32][];
      textOffsets = new int[32][];
      textCounts = new int[32];
      texts = new String[32][];
    }
    if (entryCompressed) {
      // readEntry seeks to the entry again by itself and returns the decompressed bytes, which
      // readTextPack then parses from memory.
      byte[] data = readEntry(0);
      ByteArrayInputStream stream = new ByteArrayInputStream(data);
      textPackSlots[0] = readTextPack(stream);
    } else {
      textPackSlots[0] = readTextPack(packStream);
    }
    closePack();
    cacheTexts(textPackSlots[0]);
  }

  /**
   * Keeps at most one record per store: record 1 is overwritten when the store has any record and
   * added otherwise. Record store errors are ignored, and the store is closed on every path.
   */
  static void saveRecord(String name, byte[] data) {
    int length = data.length;
    try {
      openRecordStore(name);
      if (recordStore.getNumRecords() > 0) {
        recordStore.setRecord(1, data, 0, length);
      } else {
        recordStore.addRecord(data, 0, length);
      }
    } catch (javax.microedition.rms.RecordStoreException e) {}
    closeRecordStore();
  }

  /**
   * Packs the three channels into one 0xRRGGBB value; for example, 255, 128 and 0 give 0xFF8000.
   * Each channel must already be in the range 0 to 255, because nothing masks it.
   */
  private static void setColor(Graphics g, int red, int green, int blue) {
    g.a(red << 16 | green << 8 | blue);
  }

  /**
   * When a SoftRenderer target is active, the clip is held only in SoftRenderer's fields, and
   * getClipX and the related getters read it back from there.
   */
  static final void setClip(Graphics g, int x, int top, int width, int height) {
    if (SoftRenderer.target != null) {
      SoftRenderer.clipX = x;
      SoftRenderer.clipY = top;
      SoftRenderer.clipWidth = width;
      SoftRenderer.clipHeight = height;
    } else {
      g.d(x, top, width, height);
    }
  }

  /**
   * Splits argb into an alpha byte and a 24-bit colour (0x80FF0000 gives alpha 128 and colour
   * 0xFF0000) and draws the four outline edges as antialiased lines with a constant alpha.
   */
  static void drawAlphaRect(Graphics g, int x, int top, int width, int height, int argb) {
    int alpha = argb >>> 24;
    int rgb = argb & 0xffffff;
    drawAntialiasedLine(g, x + 1, top, x + width, top, rgb, alpha, alpha);
    drawAntialiasedLine(g, x, top, x, top + height, rgb, alpha, alpha);
    drawAntialiasedLine(g, x + width, top + height, x + width, top, rgb, alpha, alpha);
    drawAntialiasedLine(g, x + width + 1, top + height, x, top + height, rgb, alpha, alpha);
  }

  static final void drawRoundShape(Graphics g, int x, int top, int width, int height, int arcA, int arcB) {
    g.b(x, top, width, height, arcA, arcB);
  }

  /**
   * Draws a linear gradient one line at a time in 16.16 fixed point. Direction 4 runs from
   * colorFrom at the right edge to the left, 8 from the left edge, 16 from the bottom row and 32
   * from the top. Any other value draws nothing. Each step is the channel difference divided by
   * the span, so the area must be at least 2 pixels long along the gradient. For example, red from
   * 0 to 255 over a width of 256 gives a span of 255 and a step of 65536, so red rises by 1 per
   * column.
   */
  public static void drawGradientRect(Graphics g, int x, int top, int width, int height, int colorFrom, int colorTo,
      int direction) {
    int red = colorFrom >> 16 & 0xff;
    int green = colorFrom >> 8 & 0xff;
    int blue = colorFrom & 0xff;
    int redDelta = (colorTo >> 16 & 0xff) - red;
    int greenDelta = (colorTo >> 8 & 0xff) - green;
    int blueDelta = (colorTo & 0xff) - blue;
    int right = width + x - 1;
    int bottom = height + top - 1;
    int redFixed = red << 16;
    int greenFixed = green << 16;
    int blueFixed = blue << 16;
    if (direction == 4) {
      int span = right - x;
      int redStep = (redDelta << 16) / span;
      int greenStep = (greenDelta << 16) / span;
      int blueStep = (blueDelta << 16) / span;
      for (; right >= x; right--) {
        setColor(g, redFixed >> 16, greenFixed >> 16, blueFixed >> 16);
        drawLine(g, right, top, right, bottom);
        redFixed += redStep;
        greenFixed += greenStep;
        blueFixed += blueStep;
      }
    } else if (direction == 8) {
      int span = right - x;
      int redStep = (redDelta << 16) / span;
      int greenStep = (greenDelta << 16) / span;
      int blueStep = (blueDelta << 16) / span;
      for (; x <= right; x++) {
        setColor(g, redFixed >> 16, greenFixed >> 16, blueFixed >> 16);
        drawLine(g, x, top, x, bottom);
        redFixed += redStep;
        greenFixed += greenStep;
        blueFixed += blueStep;
      }
    } else if (direction == 16) {
      int span = bottom - top;
      int redStep = (redDelta << 16) / span;
      int greenStep = (greenDelta << 16) / span;
      int blueStep = (blueDelta << 16) / span;
      for (; bottom >= top; bottom--) {
        setColor(g, redFixed >> 16, greenFixed >> 16, blueFixed >> 16);
        drawLine(g, x, bottom, right, bottom);
        redFixed += redStep;
        greenFixed += greenStep;
        blueFixed += blueStep;
      }
    } else if (direction == 32) {
      int span = bottom - top;
      int redStep = (redDelta << 16) / span;
      int greenStep = (greenDelta << 16) / span;
      int blueStep = (blueDelta << 16) / span;
      for (; top <= bottom; top++) {
        setColor(g, redFixed >> 16, greenFixed >> 16, blueFixed >> 16);
        drawLine(g, x, top, right, top);
        redFixed += redStep;
        greenFixed += greenStep;
        blueFixed += blueStep;
      }
    }
  }

  /**
   * Undoes the offsets read from g.i() and g.j() for the duration of the call and restores them at
   * the end, so destination coordinates are absolute. Only drawing to screenGraphics is clipped to
   * limitWidth by limitHeight.
   */
  public static final void drawRgbClipped(Graphics g, int limitWidth, int limitHeight, int[] pixels, int scanLength,
      int offset, int startRow, int x, int top, int width, int height, boolean alpha) {
    int translateX = g.i();
    int translateY = g.j();
    g.a(-translateX, -translateY);
    int drawX = x + translateX;
    int drawY = top + translateY;
    int pixelOffset = offset + startRow * scanLength;
    int destY;
    int destX;
    if (g == screenGraphics) {
      // Returns early, with the offsets restored, when the rectangle lies entirely outside the
      // limits.
      if (drawX >= limitWidth || drawX + width <= 0 || drawY >= limitHeight || drawY + height <= 0) {
        g.a(translateX, translateY);
        return;
      }
      // Cutting off the left edge moves the source start forward; for example, drawX = -10 gives
      // destX 0, pixelOffset + 10 and a width 10 pixels smaller.
      if (drawX <= 0) {
        destX = 0;
        pixelOffset -= drawX;
        width += drawX;
      } else {
        destX = drawX;
      }
      if (destX + width >= limitWidth) {
        width = limitWidth - destX;
      }
      if (drawY + height >= limitHeight) {
        height = limitHeight - drawY;
      }
      // Cutting off the top skips whole source rows, hence drawY * scanLength.
      if (drawY <= 0) {
        height += drawY;
        destY = 0;
        pixelOffset -= drawY * scanLength;
      } else {
        destY = drawY;
      }
    } else {
      destY = drawY;
      destX = drawX;
    }
    g.a(pixels, pixelOffset, scanLength, destX, destY, width, height, alpha);
    g.a(translateX, translateY);
  }

  /**
   * With a SoftRenderer target, the image is copied in horizontal bands through the shared buffer.
   * For example, a 4096-int buffer and a width of 100 give 40-row bands, so a 90-row image is
   * copied as 40, 40 and 10 rows. The loop ends when a band has zero rows. If the image is wider
   * than the buffer, rows starts at 0 and nothing is drawn. The anchor and flag arguments are
   * ignored; the Graphics path always passes anchor 20 and discards any exception.
   */
  private static void drawImage(Graphics g, Image image, int x, int top, int anchor, boolean flag) {
    if (SoftRenderer.target != null) {
      int width = image.b();
      int height = image.c();
      int[] buffer = SoftRenderer.getBuffer((int[]) null);
      int rows = buffer.length / width;
      int row = 0;
      while (rows != 0) {
        if (rows >= height - row) {
          rows = height - row;
        }
        getRgb(image, buffer, 0, width, 0, row, width, rows);
        drawRgb(g, buffer, 0, width, x, top + row, width, rows, false, true, 0, -1, true);
        row += rows;
      }
    } else {
      try {
        g.a(image, x, top, 20);
      } catch (Exception e) {}
    }
  }

  /**
   * Always reads the pixels from index 0 and draws them blended.
   */
  private static final void drawRgbBlock(Graphics g, int[] pixels, int offset, int scanLength, int x, int top, int width,
      int height, boolean alpha) {
    drawRgb(g, pixels, 0, scanLength, x, top, width, height, alpha, true, 0, -1, true);
  }

  /**
   * With a SoftRenderer target, the pixels go there with blend mode 2 when alpha and blend are
   * both set, 1 for alpha alone and 0 for opaque. Otherwise any transform is first applied by
   * SoftRenderer.transform.
   */
  static final void drawRgb(Graphics g, int[] pixels, int offset, int scanLength, int x, int top, int width, int height,
      boolean alpha, boolean blend, int transform, int reserved, boolean reservedFlag) {
    if (SoftRenderer.target != null) {
      SoftRenderer.drawRgb(SoftRenderer.target, SoftRenderer.targetWidth, SoftRenderer.targetHeight,
          SoftRenderer.targetFormat, x, top, pixels, width, height, alpha ? blend ? 2 : 1 : 0, transform, -1);
    } else {
      int drawHeight;
      int drawScan;
      int[] source;
      // After this branch, height holds the drawn width and drawHeight holds the drawn row count.
      // They are swapped relative to the input when transform bit 4 is set, because that transform
      // turns the image sideways.
      if (transform != 0) {
        if ((transform & 4) != 0) {
          drawScan = height;
          drawHeight = width;
        } else {
          drawScan = scanLength;
          drawHeight = 0;
          scanLength = height;
          height = width;
        }
        source = SoftRenderer.transform(pixels, height, scanLength, transform, null);
        if ((transform & 4) == 0) {
          drawHeight = scanLength;
        }
      } else {
        drawHeight = height;
        height = width;
        drawScan = scanLength;
        source = pixels;
      }
      int translateX = g.i();
      int translateY = g.j();
      g.a(-translateX, -translateY);
      g.a(source, offset, drawScan, x + translateX, top + translateY, height, drawHeight, alpha);
      g.a(translateX, translateY);
    }
  }

  /**
   * Copies a region of the image into pixels, starting at offset with the given row stride.
   */
  public static final void getRgb(Image image, int[] pixels, int offset, int scanLength, int x, int top, int width,
      int height) {
    image.a(pixels, offset, scanLength, x, top, width, height);
  }

  /**
   * Changes only keyMap. Because getKeyAction checks keyMap first, a code mapped here also
   * overrides a directionKeyMap entry for the same code. The flag argument is not used.
   */
  public static void remapKey(boolean flag, int keyCode, int action) {
    Integer key = new Integer(keyCode);
    Hashtable keyMap = GameEngine.keyMap;
    if ((Integer) keyMap.get(key) != null) {
      keyMap.remove(key);
    }
    keyMap.put(key, new Integer(action));
  }

  /**
   * Adds each source pixel to dest channel by channel, clamping each channel at its maximum. For
   * example, red 0xC0 plus 0x80 gives 0x140, which clamps to 0xFF. Every result gets the fixed
   * alpha passed in. dest is written in order from index 0, while the source index starts at
   * sourceOffset + columnOffset and moves by columnStep per pixel and by sourceRowStep per row, so
   * the caller can read a flipped or rotated source. The row parameter only counts from row to
   * endRow.
   */
  private static final void blendAdditive(int[] source, int sourceOffset, int columnOffset, int sourceRowStep,
      int[] dest, int row, int rowStep, int endRow, int lastColumn, int columnStep, int alpha) {
    int alphaBits = (alpha & 0xff) << 24;
    int destIndex = 0;
    while (row != endRow) {
      int sourceIndex = sourceOffset + columnOffset;
      for (int column = lastColumn; column >= 0; column--) {
        int layer = source[sourceIndex];
        int base = dest[destIndex];
        int layerGreen = 0xff00 & layer;
        int layerBlue = layer & 0xff;
        int baseGreen = 0xff00 & base;
        int baseBlue = base & 0xff;
        int red = (0xff0000 & layer) + (0xff0000 & base);
        if (red > 16711680) {
          red = 16711680;
        }
        int green = layerGreen + baseGreen;
        if (green > 65280) {
          green = 65280;
        }
        int blue = layerBlue + baseBlue;
        if (blue > 255) {
          blue = 255;
        }
        dest[destIndex] = blue | (alphaBits | red | green);
        sourceIndex += columnStep;
        destIndex++;
      }
      row += rowStep;
      sourceOffset += sourceRowStep;
    }
  }

  /**
   * Overlay blend using >>7 in place of *2/255. A blend channel below 128 multiplies (100 with 64
   * gives 100*64 >> 7 = 50), and a blend channel of 128 or more screens (100 with 200 gives 255 -
   * (155*55 >> 7) = 189). In mode 0 the existing dest pixel is the base and the source channel
   * decides the formula; any other mode swaps their roles. The traversal is the same as in
   * blendAdditive.
   */
  private static final void blendOverlay(int[] source, int sourceOffset, int columnOffset, int sourceRowStep,
      int[] dest, int row, int rowStep, int endRow, int lastColumn, int columnStep, int alpha, int mode) {
    if (mode == 0) {
      int destIndex = 0;
      while (row != endRow) {
        int sourceIndex = sourceOffset + columnOffset;
        for (int column = lastColumn; column >= 0; column--) {
          int first = dest[destIndex];
          int second = source[sourceIndex];
          int firstRed = first >> 16 & 0xff;
          int firstGreen = first >> 8 & 0xff;
          int firstBlue = first & 0xff;
          int secondRed = second >> 16 & 0xff;
          int secondGreen = second >> 8 & 0xff;
          int secondBlue = second & 0xff;
          dest[destIndex] = (secondBlue < 128 ? firstBlue * secondBlue >> 7
              : 255 - ((255 - firstBlue) * (255 - secondBlue) >> 7)) | (alpha << 24
              | (secondRed < 128 ? firstRed * secondRed >> 7 : 255 - ((255 - firstRed) * (255 - secondRed) >> 7)) << 16
              | (secondGreen < 128 ? firstGreen * secondGreen >> 7
                  : 255 - ((255 - firstGreen) * (255 - secondGreen) >> 7)) << 8);
          sourceIndex += columnStep;
          destIndex++;
        }
        row += rowStep;
        sourceOffset += sourceRowStep;
      }
    } else {
      int destIndex = 0;
      while (row != endRow) {
        int sourceIndex = sourceOffset + columnOffset;
        for (int column = lastColumn; column >= 0; column--) {
          int first = source[sourceIndex];
          int second = dest[destIndex];
          int firstRed = first >> 16 & 0xff;
          int firstGreen = first >> 8 & 0xff;
          int firstBlue = first & 0xff;
          int secondRed = second >> 16 & 0xff;
          int secondGreen = second >> 8 & 0xff;
          int secondBlue = second & 0xff;
          dest[destIndex] = (secondBlue < 128 ? firstBlue * secondBlue >> 7
              : 255 - ((255 - firstBlue) * (255 - secondBlue) >> 7)) | (alpha << 24
              | (secondRed < 128 ? firstRed * secondRed >> 7 : 255 - ((255 - firstRed) * (255 - secondRed) >> 7)) << 16
              | (secondGreen < 128 ? firstGreen * secondGreen >> 7
                  : 255 - ((255 - firstGreen) * (255 - secondGreen) >> 7)) << 8);
          sourceIndex += columnStep;
          destIndex++;
        }
        row += rowStep;
        sourceOffset += sourceRowStep;
      }
    }
  }

  /**
   * Mode 1 forces false, mode 2 forces true, and any other mode, such as the default -1, returns
   * value unchanged.
   */
  private static final boolean resolveFlag(boolean value, int mode) {
    return mode == 1 ? false : mode == 2 ? true : value;
  }

  /**
   * Reads the image into SoftRenderer's shared buffer and runs the effect pass with drawing
   * enabled. The image must fit in that buffer.
   */
  static final int[] drawImageWithEffects(Graphics g, Image image, int x, int top, int width, int height, int transform,
      boolean hasAlpha, boolean keepAlpha) {
    int[] buffer = SoftRenderer.getBuffer((int[]) null);
    getRgb(image, buffer, 0, width, 0, 0, width, height);
    return applyEffects(g, buffer, x, top, width, height, transform, hasAlpha, keepAlpha, true);
  }

  /**
   * Applies the active effect with the highest priority to a pixel array. The scaled drawing of
   * effect 13 draws by itself and returns null. The other effects return a processed buffer, and
   * nothing active also gives null. effectAlpha, effectWidth, effectHeight, scaledWidth and
   * scaledHeight describe the result for the caller.
   */
  static final int[] applyEffects(Graphics g, int[] pixels, int x, int top, int width, int height, int transform,
      boolean hasAlpha, boolean keepAlpha, boolean draw) {
    effectAlpha = hasAlpha;
    effectWidth = width;
    effectHeight = height;
    scaledWidth = width;
    scaledHeight = height;
    int[] source;
    // Bits 9, 10, 12 and 14 select the effects handled by applyGrayscale, applyShine, applyAlpha
    // and applyColorFill. These work on flat pixel arrays, so the transform is applied here first,
    // and bit 4 of transform swaps width and height.
    if ((activeEffects & 0x5600) != 0) {
      if ((transform & 4) != 0) {
        effectWidth = height;
        effectHeight = width;
        width = effectWidth;
        height = effectHeight;
      }
      source = SoftRenderer.transform(pixels, width, height, transform, null);
    } else {
      source = pixels;
    }
    int[] output = SoftRenderer.getOutputBuffer(source, width, height);
    int[] result;
    // Scaled drawing comes first; while it is active, the other per-image effects below are
    // skipped.
    if ((activeEffects & 0x2000) != 0) {
      // scaled drawing
      boolean useAlpha = resolveFlag(keepAlpha, effectParams[13][0]);
      int scaleX = getScaleX();
      int scaleY = getScaleY();
      int scaleAlpha = effectParams[13][2];
      // Without bit 4, bit 0 of transform (a horizontal mirror) is taken out and handled later by
      // stepping through the source backwards. Only the remaining bits go to
      // SoftRenderer.transform. With bit 4, the whole transform goes through
      // SoftRenderer.transform.
      int unmirrored = transform & ~1;
      int mirrorFlags;
      if ((transform & 4) != 0) {
        mirrorFlags = 0;
      } else {
        mirrorFlags = transform;
        transform = unmirrored;
      }
      if (transform != 0) {
        if ((transform & 4) != 0) {
          effectWidth = height;
          effectHeight = width;
          width = effectWidth;
          height = effectHeight;
        }
        int[] transformed;
        source = transformed = SoftRenderer.transform(source, width, height, transform, null);
        output = SoftRenderer.getOutputBuffer(transformed, width, height);
      }
      // Scaled sizes round up: a width of 50 at 33 percent gives 1650 / 100 = 16 with a remainder,
      // so the new width is 17.
      int widthFloor = width * scaleX / 100;
      int newWidth = (scaleX * width % 100 != 0 ? 1 : 0) + widthFloor;
      int heightFloor = height * scaleY / 100;
      int newHeight = (scaleY * height % 100 != 0 ? 1 : 0) + heightFloor;
      scaledWidth = newWidth;
      scaledHeight = newHeight;
      if (newWidth > 0 && newHeight > 0) {
        // Source steps per output pixel in 24.8 fixed point; 50 source columns over 17 outputs
        // gives 12800 / 17 = 752, about 2.94 source pixels per output pixel.
        int stepX = (width << 8) / newWidth;
        int stepY = (height << 8) / newHeight;
        int limitWidth = SoftRenderer.screenWidth;
        int limitHeight = SoftRenderer.screenHeight;
        int skipX;
        int visibleWidth;
        // Clips the scaled rectangle against SoftRenderer's screen size. skipX and skipY count the
        // scaled pixels cut off at the left and top, and the method returns null as soon as
        // nothing is visible.
        if (x < 0) {
          visibleWidth = newWidth + x;
          if (visibleWidth <= 0) {
            return null;
          }
          skipX = -x;
          x = 0;
        } else {
          visibleWidth = newWidth;
          skipX = 0;
        }
        int skipY;
        if (top < 0) {
          newHeight += top;
          if (newHeight <= 0) {
            return null;
          }
          skipY = -top;
          top = 0;
        } else {
          skipY = 0;
        }
        int endX;
        if (x + visibleWidth > limitWidth) {
          visibleWidth = limitWidth - x;
          if (visibleWidth <= 0) {
            return null;
          }
          endX = skipX + visibleWidth;
        } else {
          endX = newWidth;
        }
        if (top + newHeight > limitHeight) {
          newHeight = limitHeight - top;
          if (newHeight <= 0) {
            return null;
          }
        }
        // Output is produced in chunks of whole rows that fit the output buffer. A buffer too
        // small for one row gives a null result.
        int rowsPerChunk = output.length / visibleWidth;
        if (rowsPerChunk <= 0) {
          result = null;
        } else {
          // Negative scale alpha selects a plain copy. Rows fill from the bottom chunk upwards and
          // each row from right to left, writing output backwards. The first chunk takes the
          // remainder rows so that every later chunk is full; for example, 100 rows in 30-row
          // chunks go as 10, 30, 30 and 30.
          if (scaleAlpha < 0) {
            int chunkSize = rowsPerChunk * visibleWidth;
            int sourceX;
            // Because output is written backwards, a forward source step produces the mirrored
            // image, and a negative step from the right edge produces the normal one.
            if ((mirrorFlags & 1) != 0) {
              sourceX = (newWidth - endX) * stepX;
            } else {
              sourceX = (endX - 1) * stepX;
              stepX = -stepX;
            }
            int chunkRows = newHeight - newHeight / rowsPerChunk * rowsPerChunk;
            if (chunkRows == 0) {
              chunkRows = rowsPerChunk;
            }
            int outIndex = chunkRows * visibleWidth;
            int chunkTop = top + newHeight - chunkRows;
            int rowsLeft = chunkRows;
            int sourceY = (skipY + newHeight) * stepY;
            while (true) {
              newHeight--;
              if (newHeight < 0) {
                break;
              }
              sourceY -= stepY;
              int sourcePos = ((sourceY >> 8) * width << 8) + sourceX;
              int column = endX;
              while (true) {
                column--;
                if (column < skipX) {
                  break;
                }
                outIndex--;
                output[outIndex] = source[sourcePos >> 8];
                sourcePos += stepX;
              }
              if (--rowsLeft == 0) {
                if (draw) {
                  drawRgbBlock(g, output, 0, visibleWidth, x, chunkTop, visibleWidth, chunkRows, hasAlpha);
                }
                chunkTop -= rowsPerChunk;
                chunkRows = rowsPerChunk;
                outIndex = chunkSize;
                rowsLeft = rowsPerChunk;
              }
            }
          } else {
            // A non-negative scale alpha selects a top-down pass with three pixel rules. An opaque
            // source gets the constant alpha. An alpha-keyed source turns RGB 16711935 or 0 into a
            // fully transparent pixel. In the third case the source alpha is scaled, for example
            // 200 * 128 >> 8 = 100 when scale alpha is 128.
            int startX;
            if ((mirrorFlags & 1) != 0) {
              startX = (newWidth - skipX - 1) * stepX;
              stepX = -stepX;
            } else {
              startX = skipX * stepX;
            }
            int rowsLeft;
            if (!useAlpha && !hasAlpha) {
              int alphaBits = (scaleAlpha & 0xff) << 24;
              int outIndex = 0;
              int sourceY = skipY * stepY;
              rowsLeft = rowsPerChunk;
              for (int row = 0; row < newHeight; row++) {
                int rowOffset = (sourceY >> 8) * width;
                int column = 0;
                int sourceX = startX;
                while (column < visibleWidth) {
                  output[outIndex] = source[(sourceX >> 8) + rowOffset] & 0xffffff | alphaBits;
                  column++;
                  sourceX += stepX;
                  outIndex++;
                }
                if (--rowsLeft == 0) {
                  if (draw) {
                    drawRgbBlock(g, output, 0, visibleWidth, x, top, visibleWidth, rowsPerChunk, true);
                  }
                  top += rowsPerChunk;
                  outIndex = 0;
                  rowsLeft = rowsPerChunk;
                }
                sourceY += stepY;
              }
            } else if (!useAlpha && hasAlpha) {
              int alphaBits = (scaleAlpha & 0xff) << 24;
              int outIndex = 0;
              int sourceY = skipY * stepY;
              rowsLeft = rowsPerChunk;
              for (int row = 0; row < newHeight; row++) {
                int rowOffset = (sourceY >> 8) * width;
                int column = 0;
                int sourceX = startX;
                while (column < visibleWidth) {
                  int color = source[(sourceX >> 8) + rowOffset] & 0xffffff;
                  if (color != 16711935 && color != 0) {
                    output[outIndex] = color | alphaBits;
                    outIndex++;
                  } else {
                    int next = outIndex + 1;
                    output[outIndex] = 0;
                    outIndex = next;
                  }
                  column++;
                  sourceX += stepX;
                }
                if (--rowsLeft == 0) {
                  if (draw) {
                    drawRgbBlock(g, output, 0, visibleWidth, x, top, visibleWidth, rowsPerChunk, true);
                  }
                  top += rowsPerChunk;
                  outIndex = 0;
                  rowsLeft = rowsPerChunk;
                }
                sourceY += stepY;
              }
            } else {
              int sourceY = skipY * stepY;
              int outIndex = 0;
              rowsLeft = rowsPerChunk;
              for (int row = 0; row < newHeight; row++) {
                int rowOffset = (sourceY >> 8) * width;
                int column = 0;
                int sourceX = startX;
                while (column < visibleWidth) {
                  int sourceIndex = (sourceX >> 8) + rowOffset;
                  int alpha = ((source[sourceIndex] >>> 24) * scaleAlpha >> 8 & 0xff & 0xff) << 24;
                  output[outIndex] = source[sourceIndex] & 0xffffff | alpha;
                  column++;
                  sourceX += stepX;
                  outIndex++;
                }
                if (--rowsLeft == 0) {
                  if (draw) {
                    drawRgbBlock(g, output, 0, visibleWidth, x, top, visibleWidth, rowsPerChunk, true);
                  }
                  top += rowsPerChunk;
                  outIndex = 0;
                  rowsLeft = rowsPerChunk;
                }
                sourceY += stepY;
              }
            }
            // Draws the last partial chunk, whose row count is rowsPerChunk - rowsLeft.
            if (draw && rowsLeft != rowsPerChunk) {
              drawRgbBlock(g, output, 0, visibleWidth, x, top, visibleWidth, rowsPerChunk - rowsLeft, true);
            }
          }
          // With draw false, the output buffer is returned holding only the most recently filled
          // chunk.
          result = draw ? null : output;
        }
      } else {
        result = null;
      }
    } else {
      // Bit 16 turns off every effect below. Otherwise the first match wins, in the order of bits
      // 12, 9, 10, 5, 6 and 14.
      if ((activeEffects & 0x10000) == 0) {
        if ((activeEffects & 0x1000) != 0) {
          boolean useAlpha = resolveFlag(keepAlpha, effectParams[12][0]);
          return applyAlpha(source, output, width * height, effectParams[12][1], hasAlpha, useAlpha);
        }
        if ((activeEffects & 0x200) != 0) {
          boolean useAlpha = resolveFlag(keepAlpha, effectParams[9][0]);
          return applyGrayscale(source, output, width * height, effectParams[9][2], effectParams[9][1], hasAlpha,
              useAlpha);
        }
        if ((activeEffects & 0x400) != 0) {
          return applyShine(g, source, output, x, top, width, height, resolveFlag(keepAlpha, effectParams[10][0]));
        }
        if ((activeEffects & 0x20) != 0) {
          // For effects 5 and 6, bits 5 to 8 are passed as blend modes (additive, brighten,
          // overlay, colour dodge), so bits 7 and 8 only have an effect together with 5 or 6. The
          // alpha comes from the parameter row of effect 5 or 6.
          return applyBlendEffect(g, source, output, x, top, width, height, transform, activeEffects & 0x1e0,
              effectParams[5][0], 0, true);
        }
        if ((activeEffects & 0x40) != 0) {
          return applyBlendEffect(g, source, output, x, top, width, height, transform, activeEffects & 0x1e0,
              effectParams[6][0], 0, true);
        }
        // Colour fill applies only when neither blend bit 7 nor 8 is set.
        if ((activeEffects & 0x80) == 0 && (activeEffects & 0x100) == 0 && (activeEffects & 0x4000) != 0) {
          return applyColorFill(source, output, width * height, effectParams[14][0]);
        }
      }
      result = null;
    }
    return result;
  }

  /**
   * Blends the image onto the background behind it. Despite its name, width is the source row
   * stride, and columns arrives holding the image height. The two are swapped into rows and
   * columns here according to bit 4 of transform. The area is clipped to the current clip, the
   * background is read into dest, blended in place and returned as dest. When no area is visible,
   * source is returned untouched.
   */
  private static int[] applyBlendEffect(Graphics g, int[] source, int[] dest, int x, int top, int width, int columns,
      int transform, int modes, int alpha, int mode, boolean readBackground) {
    int clipX = getClipX(g);
    int clipY = getClipY(g);
    int clipWidth = getClipWidth(g);
    int clipHeight = getClipHeight(g);
    int rows;
    if ((transform & 4) != 0) {
      rows = width;
    } else {
      rows = columns;
      columns = width;
    }
    int visibleRows;
    if (top + rows > clipHeight + clipY) {
      visibleRows = clipHeight + clipY - top;
    } else {
      visibleRows = rows;
    }
    int visibleColumns;
    if (x + columns > clipWidth + clipX) {
      visibleColumns = clipWidth + clipX - x;
    } else {
      visibleColumns = columns;
    }
    int skipColumns;
    if (x < clipX) {
      skipColumns = clipX - x;
      x += skipColumns;
      visibleColumns -= skipColumns;
    } else {
      skipColumns = 0;
    }
    int skipRows;
    if (top < clipY) {
      skipRows = clipY - top;
      visibleRows -= skipRows;
      top += skipRows;
    } else {
      skipRows = 0;
    }
    int[] result;
    if (columns > 0 && visibleColumns > 0) {
      if (rows > 0 && visibleRows > 0) {
        if (readBackground) {
          if (SoftRenderer.target != null) {
            // Reads only the visible part of the background, packed with visibleColumns as its
            // stride, either from the SoftRenderer target or from the effect buffer. With
            // readBackground false, dest keeps its previous contents.
            SoftRenderer.readRgb(SoftRenderer.target, SoftRenderer.targetWidth, SoftRenderer.targetHeight, dest, 0,
                visibleColumns, x, top, visibleColumns, visibleRows);
          } else if (useEffectBuffer) {
            getRgb(effectBuffer, dest, 0, visibleColumns, x, top, visibleColumns, visibleRows);
          }
        }
        // Spreads the packed rows out to full-width positions. Copying from the last row back to
        // the first keeps each move from overwriting rows that have not been copied yet in the
        // same array.
        if (visibleColumns != columns || visibleRows != rows) {
          for (int row = visibleRows - 1; row >= 0; row--) {
            System.arraycopy(dest, row * visibleColumns, dest, (row + skipRows) * columns + skipColumns,
                visibleColumns);
          }
        }
        // With bit 4 the source is stored by column, so the rows advance by one element and the
        // columns step by ±rows. Bits 0 and 1 pick the direction of each.
        if ((transform & 4) != 0) {
          int rowStep;
          int startRow;
          int endRow;
          if ((transform & 1) != 0) {
            rowStep = -1;
            startRow = rows - 1;
            endRow = -1;
          } else {
            rowStep = 1;
            startRow = 0;
            endRow = rows;
          }
          int lastColumn = columns - 1;
          int columnStep = -rows;
          int columnOffset = (columns - 1) * rows;
          if ((transform & 2) != 0) {
            columnStep = rows;
            columnOffset = 0;
          }
          if ((modes & 0x20) != 0) {
            blendAdditive(source, startRow, columnOffset, rowStep, dest, startRow, rowStep, endRow, lastColumn,
                columnStep, alpha);
          }
          if ((modes & 0x40) != 0) {
            blendBrighten(source, startRow, columnOffset, rowStep, dest, startRow, rowStep, endRow, lastColumn,
                columnStep, alpha);
          }
          if ((modes & 0x80) != 0) {
            blendOverlay(source, startRow, columnOffset, rowStep, dest, startRow, rowStep, endRow, lastColumn,
                columnStep, alpha, mode);
          }
          if ((modes & 0x100) != 0) {
            blendColorDodge(source, startRow, columnOffset, rowStep, dest, startRow, rowStep, endRow, lastColumn,
                columnStep, alpha);
          }
        } else {
          // Without bit 4, bit 1 flips the rows and bit 0 flips the columns. A source row is width
          // elements long.
          int endRow;
          int rowStep;
          int startRow;
          if ((transform & 2) != 0) {
            endRow = -1;
            rowStep = -1;
            startRow = rows - 1;
          } else {
            endRow = rows;
            rowStep = 1;
            startRow = 0;
          }
          int lastColumn = columns - 1;
          int columnStep;
          int columnOffset;
          if ((transform & 1) != 0) {
            columnStep = -1;
            columnOffset = columns - 1;
          } else {
            columnStep = 1;
            columnOffset = 0;
          }
          int sourceRowStep = rowStep * width;
          int sourceOffset = startRow * width;
          if ((modes & 0x20) != 0) {
            blendAdditive(source, sourceOffset, columnOffset, sourceRowStep, dest, startRow, rowStep, endRow,
                lastColumn, columnStep, alpha);
          }
          if ((modes & 0x40) != 0) {
            blendBrighten(source, sourceOffset, columnOffset, sourceRowStep, dest, startRow, rowStep, endRow,
                lastColumn, columnStep, alpha);
          }
          if ((modes & 0x80) != 0) {
            blendOverlay(source, sourceOffset, columnOffset, sourceRowStep, dest, startRow, rowStep, endRow,
                lastColumn, columnStep, alpha, mode);
          }
          if ((modes & 0x100) != 0) {
            blendColorDodge(source, sourceOffset, columnOffset, sourceRowStep, dest, startRow, rowStep, endRow,
                lastColumn, columnStep, alpha);
          }
        }
        // The result has alpha only when the blend alpha is below 255.
        effectWidth = columns;
        effectHeight = rows;
        effectAlpha = alpha < 255;
        result = dest;
      } else {
        result = source;
      }
    } else {
      result = source;
    }
    return result;
  }

  /**
   * Draws the source as it is, then returns an overlay in the shine colour whose alpha peaks at
   * the centre of a band of columns and falls off linearly. The overlay appears only over source
   * pixels with non-zero alpha. When index 4 is non-zero, the start position is screen-relative
   * and is turned into a position relative to the image, centred on the band. The peak alpha is (1
   * << shift) - 1.
   */
  private static final int[] applyShine(Graphics g, int[] source, int[] dest, int x, int top, int width, int height,
      boolean useAlpha) {
    int start = effectParams[10][1];
    int bandWidth = effectParams[10][2];
    int color = effectParams[10][3] & 0xffffff;
    int shift = effectParams[10][5];
    int maxAlpha = (1 << shift) - 1;
    if (effectParams[10][4] != 0) {
      start = start - x - (bandWidth >> 1);
    }
    drawRgbBlock(g, source, 0, width, x, top, width, height, true);
    if (!useAlpha) {
      int index = 0;
      for (int row = 0; row < height; row++) {
        for (int column = 0; column < width; column++) {
          int alpha = 0;
          if (column > start && column < start + bandWidth && (source[index] & ~0xffffff) != 0) {
            // Example with shift 8, a band of 40 and start 0: column 30 lies 10 from the centre,
            // (10 << 8) - 1 = 2559, 2559 / 20 = 127, so alpha is 255 - 127 = 128.
            alpha = maxAlpha - (((column - ((bandWidth >> 1) + start) < 0 ? -(column - ((bandWidth >> 1) + start))
                : column - ((bandWidth >> 1) + start)) << shift) - 1) / (bandWidth >> 1);
          }
          dest[index] = (alpha & 0xff) << 24 | color;
          index++;
        }
      }
    } else {
      int index = 0;
      for (int row = 0; row < height; row++) {
        for (int column = 0; column < width; column++) {
          int alpha = 0;
          if (column > start && column < start + bandWidth && (source[index] & ~0xffffff) != 0) {
            alpha = maxAlpha - ((column - ((bandWidth >> 1) + start) < 0 ? -(column - ((bandWidth >> 1) + start))
                : column - ((bandWidth >> 1) + start)) << shift) / (bandWidth >> 1);
          }
          // When the source alpha is used, it scales the shine alpha as alpha * sourceAlpha >> 8.
          dest[index] = (alpha * (source[index] >>> 24) >> 8 & 0xff) << 24 | color;
          index++;
        }
      }
    }
    effectAlpha = true;
    return dest;
  }

  /**
   * Gives every pixel with a non-zero alpha byte the fill colour and copies transparent pixels
   * unchanged. effectAlpha is set unless the fill colour is fully opaque, as the default -16777216
   * is.
   */
  private static final int[] applyColorFill(int[] source, int[] dest, int count, int color) {
    while (count > 0) {
      count--;
      if ((source[count] & ~0xffffff) != 0) {
        dest[count] = color;
        continue;
      }
      dest[count] = source[count];
    }
    if ((color & ~0xffffff) != -16777216) {
      effectAlpha = true;
    }
    return dest;
  }

  /**
   * Makes gray by copying the red channel into green and blue rather than computing a luminance.
   * With a negative alpha the source alpha is kept: saturation 0 or less gives full gray, 255 or
   * more returns the source itself, and values between move green and blue from red towards their
   * own values. For example, red 200, green 100 and saturation 128 give green -100*128 >> 8 + 200
   * = 150.
   */
  private static final int[] applyGrayscale(int[] source, int[] dest, int count, int saturation, int alpha,
      boolean hasAlpha, boolean useAlpha) {
    if (alpha < 0) {
      if (saturation <= 0) {
        while (count != 0) {
          count--;
          int color = source[count];
          int red = color >> 16 & 0xff & 0xff;
          dest[count] = color & ~0xffff | red << 8 | red;
        }
      } else {
        if (saturation >= 255) {
          return source;
        }
        while (count != 0) {
          count--;
          int color = source[count];
          int red = color >> 16 & 0xff & 0xff;
          dest[count] = color & ~0xffff;
          dest[count] = ((((color >> 8 & 0xff & 0xff) - red) * saturation >> 8) + red & 0xff) << 8 | dest[count];
          dest[count] = (((color & 0xff) - red) * saturation >> 8) + red & 0xff | dest[count];
        }
      }
    } else {
      // A non-negative alpha replaces the source alpha: it scales the source alpha when useAlpha
      // is set, and otherwise is applied as a fixed value. In the hasAlpha case, pixels whose red
      // and blue bytes are both 255 become fully transparent whatever their green.
      effectAlpha = true;
      if (useAlpha) {
        while (count != 0) {
          count--;
          int red = source[count] >> 16 & 0xff & 0xff;
          dest[count] = red | (((source[count] >>> 24) * alpha >> 8 & 0xff) << 24 | red << 16 | red << 8);
        }
      } else if (hasAlpha) {
        int alphaBits = alpha << 24;
        while (count != 0) {
          count--;
          int color = source[count];
          if ((color & 0xff00ff) != 16711935) {
            int red = color >> 16 & 0xff & 0xff;
            dest[count] = red | (red << 16 | alphaBits | red << 8);
            continue;
          }
          dest[count] = 0;
        }
      } else {
        int alphaBits = alpha << 24;
        while (count != 0) {
          count--;
          int red = source[count] >> 16 & 0xff & 0xff;
          dest[count] = red | (red << 16 | alphaBits | red << 8);
        }
      }
    }
    return dest;
  }

  /**
   * Clamps the requested alpha to the range 0 to 255. When useAlpha is set it multiplies the
   * source alpha, so 255 at level 128 gives 127. With hasAlpha only, visible pixels get the fixed
   * level and transparent ones stay 0. Otherwise every pixel gets the fixed level.
   */
  private static final int[] applyAlpha(int[] source, int[] dest, int count, int alphaValue, boolean hasAlpha,
      boolean useAlpha) {
    int alpha = 255;
    if (alphaValue < 0) {
      alpha = 0;
    } else if (alphaValue <= 255) {
      alpha = alphaValue;
    }
    int level = alpha & 0xff;
    if (useAlpha) {
      while (count > 0) {
        count--;
        int sourceAlpha = source[count] >>> 24;
        if (sourceAlpha != 0) {
          dest[count] = (sourceAlpha * level >> 8 & 0xff) << 24 | source[count] & 0xffffff;
          continue;
        }
        dest[count] = 0;
      }
    } else if (hasAlpha) {
      int alphaBits = level << 24;
      while (count > 0) {
        count--;
        if ((source[count] & ~0xffffff) != 0) {
          dest[count] = source[count] & 0xffffff | alphaBits;
          continue;
        }
        dest[count] = 0;
      }
    } else {
      int alphaBits = level << 24;
      while (count > 0) {
        count--;
        dest[count] = source[count] & 0xffffff | alphaBits;
      }
    }
    effectAlpha = true;
    return dest;
  }

  /**
   * Returns value / divisor in 8.8 fixed point, rounded to nearest by computing twice the
   * quotient, adding one and halving. For example, 1/3 gives 512/3 = 170, then 171 >> 1 = 85,
   * close to 85.33. A divisor of zero throws.
   */
  static final int fixedDiv(int value, int divisor) {
    return (int) (((long) value << 8 << 1) / divisor + 1L) >> 1;
  }

  /**
   * Counts only bytes actually read; the end-of-stream value -1 is passed through uncounted.
   */
  private static int readByte(InputStream stream) throws IOException {
    int read = stream.read();
    if (read >= 0) {
      streamBytesRead++;
    }
    return read;
  }

  /**
   * Adds the full requested length to packPosition even when the read stops early, so seekEntry's
   * position record assumes every read succeeds.
   */
  private static int readPack(byte[] buffer, int offset, int length) {
    int position = 0;
    int remaining = length;
    while (remaining > 0) {
      try {
        int read = packStream.read(buffer, position, remaining);
        remaining -= read;
        position += read;
        continue;
      } catch (Exception e) {}
      break;
    }
    packPosition += length;
    return length;
  }

  /**
   * Builds one strip of a colour-and-alpha gradient in the shared buffer and draws it repeatedly
   * to cover the area. Directions 4 and 8 vary along x and repeat the strip downwards, and
   * directions 16 and 32 vary along y and repeat it across. The first line uses startColor for
   * directions 4 and 16 and endColor for 8 and 32. Because the steps divide by count - 1, the area
   * must be at least 2 pixels long along the gradient.
   */
  public static void fillAlphaGradient(int x, int top, int width, int height, int endColor, int startColor,
      int direction) {
    int steps;
    int span;
    if (direction != 16 && direction != 32) {
      span = height;
      steps = width;
    } else {
      span = width;
      steps = height;
    }
    if (direction != 4 && direction != 16) {
      int swap = startColor;
      startColor = endColor;
      endColor = swap;
    }
    int[] buffer = SoftRenderer.getBuffer((int[]) null);
    int rowsPerChunk;
    // rowsPerChunk is how many lines of the strip fit in the buffer, capped at the span of the
    // area.
    if (span < buffer.length / steps) {
      rowsPerChunk = span;
    } else {
      rowsPerChunk = buffer.length / steps;
    }
    int startAlpha = startColor >>> 24;
    int startRed = startColor >> 16 & 0xff;
    int startGreen = startColor >> 8 & 0xff;
    int startBlue = startColor & 0xff;
    int endRed = endColor >> 16 & 0xff;
    int endGreen = endColor >> 8 & 0xff;
    int endBlue = endColor & 0xff;
    steps--;
    int alphaStep = ((endColor >>> 24) - startAlpha << 16) / steps;
    int redStep = (endRed - startRed << 16) / steps;
    int greenStep = (endGreen - startGreen << 16) / steps;
    int blueStep = (endBlue - startBlue << 16) / steps;
    int stepCount = steps + 1;
    int alphaFixed = startAlpha << 16;
    int redFixed = startRed << 16;
    int greenFixed = startGreen << 16;
    int blueFixed = startBlue << 16;
    int wrapStep;
    int stride;
    // For directions 4 and 8, each colour step fills one column of the strip by moving down a
    // whole row at a time, then wrapStep jumps back to the top of the next column. For 16 and 32,
    // each step fills rowsPerChunk consecutive ints, which is one row of a strip rowsPerChunk
    // wide.
    if (direction != 4 && direction != 8) {
      stride = 1;
      wrapStep = 0;
    } else {
      wrapStep = -(width * rowsPerChunk) + 1;
      stride = width;
    }
    int index = 0;
    int step = 0;
    while (step < stepCount) {
      int remaining = rowsPerChunk;
      while (--remaining >= 0) {
        buffer[index] = startColor;
        index += stride;
      }
      alphaFixed += alphaStep;
      redFixed += redStep;
      greenFixed += greenStep;
      blueFixed += blueStep;
      step++;
      // Puts each 16.16 channel back in its byte position: alpha << 8 brings bits 16 to 23 up to
      // 24 to 31, red already sits in bits 16 to 23, and green and blue are shifted down.
      startColor = alphaFixed << 8 & ~0xffffff | 0xff0000 & redFixed | greenFixed >> 8 & 0xff00
          | blueFixed >> 16 & 0xff;
      index += wrapStep;
    }
    if (direction != 4 && direction != 8) {
      if (direction == 16 || direction == 32) {
        while (span > 0) {
          drawRgb(currentGraphics, buffer, 0, rowsPerChunk, x, top, rowsPerChunk < span ? rowsPerChunk : span,
              height, true, true, 0, -1, true);
          span -= rowsPerChunk;
          x += rowsPerChunk;
        }
      }
    } else {
      while (span > 0) {
        drawRgb(currentGraphics, buffer, 0, width, x, top, width, rowsPerChunk < span ? rowsPerChunk : span, true,
            true, 0, -1, true);
        span -= rowsPerChunk;
        top += rowsPerChunk;
      }
    }
  }

  /**
   * Effect 0 is not switched off at once: its state moves to 2, which starts a fade-out in
   * updateEffects. Once the fade ends, updateEffects sets state 3 and calls this again, and only
   * then is the bit cleared. A state already at 2 is left alone.
   */
  static final void disableEffect(int effect, boolean flag) {
    if (effect == 0 && effectParams[0][3] != 3) {
      if (effectParams[0][3] < 2) {
        effectParams[0][3] = 2;
      }
    } else {
      activeEffects &= ~(1 << effect);
      if ((1 << effect & 0x1f) != 0) {
        activeScreenEffects &= ~(1 << effect);
      }
    }
  }

  /**
   * Reopens only when the name differs from the open pack. The header holds a 16-bit entry count,
   * a 16-bit sub-pack count, the first entry index of each sub-pack and then sub-pack 0's offset
   * table. closePack resets packPosition to 0 first, so entry offsets count from the start of the
   * stream, header included.
   */
  static final void openPack(String name) {
    streamSource = 1;
    if (packName == null || name == null || name.compareTo(packName) != 0) {
      closePack();
      packName = name;
      packData = null;
      packDataOffset = 0;
      packStream = openStream(packName);
      entryCount = (short) readPackShort();
      subPackFirstEntry = new short[subPackCount = (short) readPackShort()];
      for (int index = 0; index < subPackCount; index++) {
        subPackFirstEntry[index] = (short) readPackShort();
      }
      currentSubPack = 0;
      readEntryOffsets();
    }
  }

  /**
   * A null argument restores drawing to screenGraphics.
   */
  static final void setGraphics(Graphics graphics) {
    if (graphics == null) {
      currentGraphics = screenGraphics;
    } else {
      currentGraphics = graphics;
    }
  }

  /**
   * For SoftRenderer, the colour comes from g.a() with the alpha byte forced to 0xFF.
   */
  static final void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
    if (SoftRenderer.target != null) {
      SoftRenderer.drawLine(SoftRenderer.target, SoftRenderer.targetWidth, SoftRenderer.targetHeight,
          SoftRenderer.targetFormat, x1, y1, x2, y2, 0xff000000 | g.a());
    } else {
      g.a(x1, y1, x2, y2);
    }
  }

  static final void fillRoundShape(Graphics g, int x, int top, int width, int height, int arcA, int arcB) {
    g.a(x, top, width, height, arcA, arcB);
  }

  /**
   * Draws a line with the alpha shared between the two pixels nearest the exact position at each
   * step along its longer axis. The alpha also changes linearly from alpha1 to alpha2 along the
   * line. The endpoints are reordered so the loop always runs towards larger x or y. Afterwards
   * startX or y2 holds the start, x1 or endY the end, and alpha2 the starting alpha. The final
   * position itself is not drawn.
   */
  private static void drawAntialiasedLine(Graphics g, int x1, int y1, int x2, int y2, int color, int alpha1,
      int alpha2) {
    int deltaX = x2 - x1;
    int deltaY = y2 - y1;
    if ((deltaX < 0 ? -deltaX : deltaX) > (deltaY < 0 ? -deltaY : deltaY)) {
      int endAlpha;
      int startX;
      int endY;
      if (x2 < x1) {
        endAlpha = alpha1;
        startX = x2;
        endY = y1;
      } else {
        startX = x1;
        endAlpha = alpha2;
        x1 = x2;
        endY = y2;
        alpha2 = alpha1;
        y2 = y1;
      }
      int lengthX = x1 - startX;
      int lengthY = endY - y2;
      int slope;
      if (lengthX != 0) {
        slope = (lengthY << 16) / lengthX;
      } else {
        slope = 0;
      }
      // Position and alpha are 16.16 fixed point, and the first sample is already one slope step
      // from the start.
      int yFixed = (y2 << 16) + 0 + slope;
      int alphaSlope;
      if (lengthX != 0) {
        alphaSlope = (endAlpha - alpha2 << 16) / lengthX;
      } else {
        alphaSlope = 0;
      }
      int[] buffer = SoftRenderer.getBuffer((int[]) null);
      int alphaFixed = alpha2 << 16;
      int position;
      // The run is clamped to the range from g.m() to g.m() + g.l(). Skipped positions advance y
      // and alpha by the same number of steps, so the visible part stays on the true line.
      if (startX > g.m()) {
        position = startX;
      } else {
        position = g.m();
      }
      if (x1 >= g.m() + g.l()) {
        x1 = g.m() + g.l();
      }
      int skipped = position - startX;
      int currentY = yFixed + slope * skipped;
      int currentAlpha = alphaFixed + skipped * alphaSlope;
      int clipBottom = g.n() + g.k();
      int clipTop = g.n();
      int drawn = 0;
      for (; position < x1; position++) {
        int row = currentY >> 16;
        if (row >= clipTop && row < clipBottom) {
          drawn = 1;
          int fraction = 0xffff & currentY;
          // The top alpha byte of (weight >> 8) * alpha16 is the alpha share of each pixel. At
          // half coverage (fraction 0x8000) and alpha 255, the weight is 127, and 127 * 255 =
          // 32385 gives about 126 for each pixel.
          buffer[0] = (65535 - fraction >> 8) * currentAlpha & ~0xffffff | color;
          buffer[1] = (fraction >> 8) * currentAlpha & ~0xffffff | color;
          drawRgb(g, buffer, 0, 1, position, row, 1, 2, true, true, 0, -1, true);
          currentY += slope;
          currentAlpha += alphaSlope;
        } else {
          currentY += slope;
          currentAlpha += alphaSlope;
          // Once the line has been visible and then leaves the clipped rows, it cannot come back,
          // so drawing stops.
          if (drawn != 0) {
            return;
          }
        }
      }
    } else {
      int endAlpha;
      int startX;
      int endY;
      if (y2 < y1) {
        endAlpha = alpha1;
        startX = x2;
        endY = y1;
      } else {
        startX = x1;
        endAlpha = alpha2;
        x1 = x2;
        endY = y2;
        alpha2 = alpha1;
        y2 = y1;
      }
      int lengthX = x1 - startX;
      int lengthY = endY - y2;
      int slope;
      if (lengthY != 0) {
        slope = (lengthX << 16) / lengthY;
      } else {
        slope = 0;
      }
      // The mostly vertical case mirrors the horizontal one with x and y swapped, using the clip
      // from g.n() and g.k() along y and writing two pixels side by side in
      // SoftRenderer.lineBuffer.
      int xFixed = (startX << 16) + 0 + slope;
      int alphaSlope;
      if (lengthY != 0) {
        alphaSlope = (endAlpha - alpha2 << 16) / lengthY;
      } else {
        alphaSlope = 0;
      }
      int alphaFixed = alpha2 << 16;
      int[] buffer = SoftRenderer.lineBuffer;
      int position;
      if (y2 > g.n()) {
        position = y2;
      } else {
        position = g.n();
      }
      if (endY >= g.n() + g.k()) {
        endY = g.n() + g.k();
      }
      int skipped = position - y2;
      int currentX = xFixed + slope * skipped;
      int currentAlpha = alphaFixed + skipped * alphaSlope;
      int clipRight = g.m() + g.l();
      int clipLeft = g.m();
      int drawn = 0;
      for (; position < endY; position++) {
        int column = currentX >> 16;
        if (column >= clipLeft && column < clipRight) {
          drawn = 1;
          int fraction = 0xffff & currentX;
          buffer[0] = (65535 - fraction >> 8) * currentAlpha & ~0xffffff | color;
          buffer[1] = (fraction >> 8) * currentAlpha & ~0xffffff | color;
          drawRgb(g, buffer, 0, 2, column, position, 2, 1, true, true, 0, -1, true);
          currentX += slope;
          currentAlpha += alphaSlope;
        } else {
          currentX += slope;
          currentAlpha += alphaSlope;
          if (drawn != 0) {
            return;
          }
        }
      }
    }
  }

  /**
   * Brightens the base by base * layer / 64, clamping at 255; base 100 with layer 32 gives 100 +
   * 50 = 150. dest is written in order, and the traversal is the same as in blendAdditive.
   */
  private static final void blendBrighten(int[] source, int sourceOffset, int columnOffset, int sourceRowStep,
      int[] dest, int row, int rowStep, int endRow, int lastColumn, int columnStep, int alpha) {
    int alphaBits = (alpha & 0xff) << 24;
    int destIndex = 0;
    while (row != endRow) {
      int sourceIndex = sourceOffset + columnOffset;
      for (int column = lastColumn; column >= 0; column--) {
        int layer = source[sourceIndex];
        int base = dest[destIndex];
        int layerGreen = layer >> 8 & 0xff;
        int layerBlue = layer & 0xff;
        int baseRed = base >> 16 & 0xff;
        int baseGreen = base >> 8 & 0xff;
        int baseBlue = base & 0xff;
        int red = ((layer >> 16 & 0xff) * baseRed >> 6) + baseRed;
        if (red > 255) {
          red = 255;
        }
        int green = (layerGreen * baseGreen >> 6) + baseGreen;
        if (green > 255) {
          green = 255;
        }
        int blue = (layerBlue * baseBlue >> 6) + baseBlue;
        if (blue > 255) {
          blue = 255;
        }
        dest[destIndex] = blue | (red << 16 | alphaBits | green << 8);
        sourceIndex += columnStep;
        destIndex++;
      }
      row += rowStep;
      sourceOffset += sourceRowStep;
    }
  }

  /**
   * Little-endian 16-bit value; at the end of the stream each missing byte reads as 0xFF.
   */
  private static int readShort(InputStream stream) throws IOException {
    return readByte(stream) & 0xff | (readByte(stream) & 0xff) << 8;
  }

  /**
   * These four clip getters report the SoftRenderer clip while a target is active, so they agree
   * with setClip.
   */
  static final int getClipX(Graphics g) {
    return SoftRenderer.target != null ? SoftRenderer.clipX : g.m();
  }

  /**
   * Groups thousands for the given language index, using ",", "." or " " as the separator. Values
   * below 1000, negative values and unlisted indexes come back as plain digits. Indexes 2, 4, 6
   * and 10 leave 4-digit values ungrouped and use a space from 10000. Indexes 11 and 14 leave
   * 4-digit values ungrouped and use "." from 10000.
   */
  static String formatNumber(int value, int language) {
    String separator = " ";
    String text;
    if (value >= 1000) {
      switch (language) {
        case 0:
        case 7:
        case 8:
        case 9:
        case 15:
        case 17:
          separator = ",";
          break;
        case 1:
        case 3:
        case 5:
        case 16:
          separator = ".";
          break;
        case 2:
        case 4:
        case 6:
        case 10:
          if (value < 10000) {
            separator = "";
          }
          break;
        case 11:
        case 14:
          if (value >= 10000) {
            separator = ".";
            break;
          }
          separator = "";
          break;
        case 12:
        case 13:
          break;
        default:
          return new StringBuffer().append("").append(value).toString();
      }
      // Builds the text from the lowest group of three digits upwards, padding inner groups with
      // zeros. For 1234567 in language 0: "567", then ",567", then "234,567", and the final group
      // 1 is put in front to give "1,234,567". For 1000 the result is "1,000".
      int group = value % 1000 < 0 ? -(value % 1000) : value % 1000;
      int rest = value / 1000;
      text = "";
      while (group != 0 || rest != 0) {
        if (group < 10) {
          StringBuffer buffer = new StringBuffer().append("00");
          if (group < 0) {
            group = -group;
          }
          text = buffer.append(group).append(text).toString();
        } else if (group < 100) {
          StringBuffer buffer = new StringBuffer().append("0");
          if (group < 0) {
            group = -group;
          }
          text = buffer.append(group).append(text).toString();
        } else {
          StringBuffer buffer = new StringBuffer();
          if (group < 0) {
            group = -group;
          }
          text = buffer.append(group).append(text).toString();
        }
        group = rest % 1000;
        rest /= 1000;
        if (rest != 0) {
          text = new StringBuffer().append(separator).append(text).toString();
          continue;
        }
        if (group != 0) {
          text = new StringBuffer().append(group).append(separator).append(text).toString();
          group = 0;
        }
      }
      return text;
    }
    text = new StringBuffer().append("").append(value).toString();
    return text;
  }

  /**
   * Sets initialized, which pauses frame updates in run() and in a(Graphics) until resume clears
   * it. The AudioMixer call runs only when the flag was clear before.
   */
  protected static void audioInit() {
    if (!initialized) {
      initialized = true;
      AudioMixer.audioInit();
    }
  }

  /**
   * Loads the string table only on the first call. It holds a count byte, then for each string a
   * length byte (so at most 255 bytes) followed by its bytes. The open pack stream and
   * packPosition are saved and restored, so a pack can be open while this runs.
   */
  static void loadStrings(String name) {
    if (rawStrings == null) {
      InputStream previous = packStream;
      int previousPosition = packPosition;
      packStream = openStream(name);
      int count = readPackByte();
      rawStrings = new byte[count][];
      for (int index = 0; index < count; index++) {
        int length = readPackByte();
        rawStrings[index] = new byte[length];
        readPack(rawStrings[index], 0, length);
      }
      try {
        packStream.close();
      } catch (Exception e) {}
      packStream = previous;
      packPosition = previousPosition;
    }
  }

  static final void drawRect(Graphics g, int x, int top, int width, int height) {
    if (SoftRenderer.target != null) {
      SoftRenderer.drawRect(SoftRenderer.target, SoftRenderer.targetWidth, SoftRenderer.targetHeight,
          SoftRenderer.targetFormat, x, top, width, height, 0xff000000 | g.a());
    } else {
      g.c(x, top, width, height);
    }
  }

  /**
   * Draws the three edges as lines before the 6-argument g.c call.
   */
  static final void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
    drawLine(g, x1, y1, x2, y2);
    drawLine(g, x1, y1, x3, y3);
    drawLine(g, x3, y3, x2, y2);
    g.c(x1, y1, x2, y2, x3, y3);
  }

  /**
   * Colour dodge: base * 256 / (255 - layer), clamped to 255. A layer channel of 255 gives 255
   * directly, avoiding a division by zero; base 100 with layer 128 gives 25600 / 127 = 201. Every
   * pixel gets the fixed alpha passed in.
   */
  private static final void blendColorDodge(int[] source, int sourceOffset, int columnOffset, int sourceRowStep,
      int[] dest, int row, int rowStep, int endRow, int lastColumn, int columnStep, int alpha) {
    int destIndex = 0;
    while (row != endRow) {
      int sourceIndex = sourceOffset + columnOffset;
      for (int column = lastColumn; column >= 0; column--) {
        int base = dest[destIndex];
        int layer = source[sourceIndex];
        int baseRed = base >> 16 & 0xff;
        int baseGreen = base >> 8 & 0xff;
        int baseBlue = base & 0xff;
        int layerRed = layer >> 16 & 0xff;
        int layerGreen = layer >> 8 & 0xff;
        int layerBlue = layer & 0xff;
        int red;
        if (layerRed == 255) {
          red = 255;
        } else {
          red = (baseRed << 8) / (255 - layerRed);
          if (red > 255) {
            red = 255;
          }
        }
        int green;
        if (layerGreen == 255) {
          green = 255;
        } else {
          green = (baseGreen << 8) / (255 - layerGreen);
          if (green > 255) {
            green = 255;
          }
        }
        int blue;
        if (layerBlue == 255) {
          blue = 255;
        } else {
          blue = (baseBlue << 8) / (255 - layerBlue);
          if (blue > 255) {
            blue = 255;
          }
        }
        dest[destIndex] = blue | (alpha << 24 | red << 16 | green << 8);
        sourceIndex += columnStep;
        destIndex++;
      }
      row += rowStep;
      sourceOffset += sourceRowStep;
    }
  }

  static final byte[] getEntry(int index) {
    return readEntry(index);
  }

  /**
   * Little-endian 32-bit value built from four bytes.
   */
  private static int readInt(InputStream stream) throws IOException {
    return readByte(stream) & 0xff | (readByte(stream) & 0xff) << 8
        | ((readByte(stream) & 0xff) << 16 | (readByte(stream) & 0xff) << 24);
  }

  static final int getClipY(Graphics g) {
    return SoftRenderer.target != null ? SoftRenderer.clipY : g.n();
  }

  /**
   * Always deserializes entry 3 of the open pack. streamBytesRead is reset first, so that on the
   * uncompressed path the bytes readObject took from packStream can be added to packPosition,
   * which readByte does not update.
   */
  static final Object loadObject(int index) {
    seekEntry(3);
    streamBytesRead = 0;
    Object result;
    if (entryCompressed) {
      byte[] data = readEntry(3);
      result = readObject(new ByteArrayInputStream(data));
    } else {
      result = readObject(packStream);
      packPosition += streamBytesRead;
    }
    return result;
  }

  static final void fillRect(Graphics g, int x, int top, int width, int height) {
    if (SoftRenderer.target != null) {
      SoftRenderer.fillRect(SoftRenderer.target, SoftRenderer.targetWidth, SoftRenderer.targetHeight,
          SoftRenderer.targetFormat, x, top, width, height, 0xff000000 | g.a());
    } else {
      g.b(x, top, width, height);
    }
  }

  /**
   * Returns false when the request throws.
   */
  static final boolean platformRequest(String url) {
    boolean result = false;
    try {
      result = midlet.platformRequest(url);
    } catch (Exception e) {}
    return result;
  }

  /**
   * Text pack format: a pack id byte, a 32-bit string count capped at 1024 to fit the 10-bit index
   * in getText, then count end offsets. The first offset is left at 0, and the last offset gives
   * the size of the data. On an exception it returns the pack id read so far, with its tables
   * possibly incomplete.
   */
  private static int readTextPack(InputStream stream) {
    int pack = 0;
    try {
      pack = readByte(stream);
      textCounts[pack] = readInt(stream);
      if (textCounts[pack] > 1024) {
        textCounts[pack] = 1024;
      }
      textOffsets[pack] = new int[textCounts[pack] + 1];
      for (int index = 1; index < textCounts[pack] + 1; index++) {
        textOffsets[pack][index] = readInt(stream);
      }
      textData[pack] = new byte[textOffsets[pack][textCounts[pack]]];
      readFully(stream, textData[pack], 0, textData[pack].length);
    } catch (Exception e) {}
    return pack;
  }

  static final int getClipWidth(Graphics g) {
    return SoftRenderer.target != null ? SoftRenderer.clipWidth : g.l();
  }

  /**
   * Returns "" when the index is past the table or UTF-8 decoding fails.
   */
  static String getRawString(int index) {
    String text;
    if (index >= rawStrings.length) {
      text = "";
    } else {
      text = "";
      try {
        text = new String(rawStrings[index], "UTF-8");
      } catch (Exception e) {}
    }
    return text;
  }

  /**
   * Intersects the area with the current clip, narrows the clip to that intersection, covers it
   * with 360x360 fillImage tiles and then restores the old clip. setFillColor must have created
   * fillImage first. An empty intersection draws nothing and leaves the clip unchanged.
   */
  public static void fillArea(Graphics g, int x, int top, int width, int height) {
    int clipX = getClipX(g);
    int clipY = getClipY(g);
    int clipWidth = getClipWidth(g);
    int clipHeight = getClipHeight(g);
    int left;
    if (x > clipX) {
      left = x;
    } else {
      left = clipX;
    }
    int upper;
    if (top > clipY) {
      upper = top;
    } else {
      upper = clipY;
    }
    int visibleWidth = (x + width < clipX + clipWidth ? x + width : clipX + clipWidth) - left;
    int visibleHeight = (top + height < clipY + clipHeight ? top + height : clipY + clipHeight) - upper;
    if (visibleWidth > 0 && visibleHeight > 0) {
      setClip(g, left, upper, visibleWidth, visibleHeight);
      int right = visibleWidth + left;
      int bottom = visibleHeight + upper;
      for (; left < right; left += 360) {
        for (int row = upper; row < bottom; row += 360) {
          drawImage(g, fillImage, left, row, 20, true);
        }
      }
      setClip(g, clipX, clipY, clipWidth, clipHeight);
    }
  }

  static byte[] loadRecord(String name) {
    return readRecord(name);
  }

  static final int getClipHeight(Graphics g) {
    return SoftRenderer.target != null ? SoftRenderer.clipHeight : g.k();
  }

  /**
   * Source 3 reads the in-memory pack from packDataOffset to the end, source 1 opens a resource,
   * and any other value returns null.
   */
  private static InputStream openStream(String name) {
    InputStream stream = null;
    if (streamSource == 3) {
      stream = new ByteArrayInputStream(packData, packDataOffset, packData.length - packDataOffset);
    } else if (streamSource != 2 && streamSource == 1) {
      stream = openResource(name);
    }
    return stream;
  }

  /**
   * Limits vibration to one call per 200 ms, measured against the frame clock now, which is
   * updated only in a(Graphics). Errors from the display are ignored.
   */
  public static void vibrate(int duration) {
    try {
      if (nextVibrateTime < now) {
        display.vibrate(duration);
        nextVibrateTime = now + 200L;
      }
    } catch (Exception e) {}
  }

  /**
   * The top bits of id select the pack and the low 10 bits select the string; id 2053 is pack 2,
   * string 5. Cached strings are used when present. Otherwise the string is decoded from the raw
   * bytes, giving null for an empty string or on any failure.
   */
  static String getText(int id) {
    int pack = id >> 10;
    int index = id & 0x3ff;
    String text;
    if (texts != null && texts[pack] != null) {
      text = texts[pack][index];
    } else {
      text = null;
      try {
        int length = textOffsets[pack][index + 1] - textOffsets[pack][index];
        text = length == 0 ? null : new String(textData[pack], textOffsets[pack][index], length, textEncoding);
      } catch (Exception e) {}
    }
    return text;
  }

  /**
   * Releases the in-memory pack data only when that was the source, then requests garbage
   * collection.
   */
  static final void closePack() {
    closeStream();
    if (streamSource == 3) {
      packData = null;
    }
    System.gc();
  }

  static final boolean isValidGraphics(Graphics g) {
    return SoftRenderer.target != null ? true : g != null;
  }

  /**
   * Allocates parameter rows only for effects 0, 1, 5, 6 and 9 to 14 and fills in their defaults.
   * The effect buffer is created with the view size at the time of the call. This must run before
   * effects are enabled or updated, because other methods index effectParams directly.
   */
  static final void initEffects() {
    activeEffects = 0;
    effectTime = 0;
    effectBufferWidth = viewWidth;
    effectBufferHeight = viewHeight;
    (effectParams = new int[17][])[0] = new int[5];
    resetEffectParams(0);
    effectParams[1] = new int[6];
    resetEffectParams(1);
    effectParams[9] = new int[3];
    resetEffectParams(9);
    effectParams[10] = new int[6];
    resetEffectParams(10);
    effectParams[11] = new int[20];
    resetEffectParams(11);
    effectParams[12] = new int[2];
    resetEffectParams(12);
    effectParams[13] = new int[5];
    resetEffectParams(13);
    effectParams[14] = new int[1];
    resetEffectParams(14);
    effectParams[5] = new int[1];
    resetEffectParams(5);
    effectParams[6] = new int[1];
    resetEffectParams(6);
    if (useEffectBuffer) {
      effectGraphics = (effectBuffer = Image.a(effectBufferWidth, effectBufferHeight)).a();
    }
    activeScreenEffects = 0;
    effectsInitialized = true;
  }

  /**
   * Rebuilds the tile only when the colour changes or no tile exists yet. The 360*360 = 129600-int
   * array is allocated once and refilled.
   */
  public static void setFillColor(int color) {
    if (color != fillColor || fillImage == null) {
      fillColor = color;
      if (fillPixels == null) {
        fillPixels = new int[360 * 360];
      }
      int index = 360 * 360;
      while (index > 0) {
        int[] pixels = fillPixels;
        index--;
        pixels[index] = color;
      }
      fillImage = createRgbImage(fillPixels, 360, 360, true);
    }
  }

  /**
   * The second argument creates the store when it does not exist.
   */
  private static void openRecordStore(String name) {
    recordStore = javax.microedition.rms.UncheckedRecordStore.open(name, true);
  }

  /**
   * Index 1 holds a uniform scale percentage. The value 100 means the per-axis values at index 3
   * (x) and index 4 (y) are used instead. setScale writes the same value to all three.
   */
  static final int getScaleX() {
    int scale = effectParams[13][1];
    return scale == 100 ? effectParams[13][3] : scale;
  }

  /**
   * Keeps alpha and red and copies red into green and blue; 0xFF804020 becomes 0xFF808080.
   */
  static final int grayFromRed(int color) {
    int red = color >> 16 & 0xff & 0xff;
    return red | (~0xffff & color | red << 8);
  }

  /**
   * Decodes bits bits most significant first, walking a binary tree of probabilities rooted at
   * base + 1. The leading 1 of the node index is removed at the end, so 3 bits give a value from 0
   * to 7.
   */
  private static int decodeBitTree(int base, int bits) {
    int value = 1;
    for (int bit = bits; bit > 0; bit--) {
      value = decodeBit(value + base) + (value << 1);
    }
    return value - (1 << bits);
  }

  private static byte[] readRecord(String name) {
    byte[] data = null;
    try {
      openRecordStore(name);
      data = recordStore.getNumRecords() > 0 ? recordStore.getRecord(1) : null;
    } catch (javax.microedition.rms.RecordStoreException e) {}
    closeRecordStore();
    return data;
  }

  static final int getScaleY() {
    int scale = effectParams[13][1];
    return scale == 100 ? effectParams[13][4] : scale;
  }

  /**
   * LZMA length decoding: a choice bit at base picks a low 3-bit tree per posState (lengths 0 to
   * 7); a second bit picks a middle 3-bit tree (8 to 15) or the shared 8-bit high tree (16 to
   * 271). The caller adds the minimum match length of 2.
   */
  private static int decodeLength(int base, int posState) {
    return decodeBit(base) == 0 ? decodeBitTree(base + 2 + (posState << 3), 3)
        : decodeBit(base + 1) == 0 ? decodeBitTree(base + 130 + (posState << 3), 3) + 8
            : decodeBitTree(base + 258, 8) + 16;
  }

  /**
   * Decodes bits least significant first, as used for distance low bits and the alignment bits.
   */
  private static int decodeReverseBitTree(int base, int bits) {
    int result = 0;
    int index = 1;
    for (int bit = 0; bit < bits; bit++) {
      int value = decodeBit(base + index);
      index = (index << 1) + value;
      result |= value << bit;
    }
    return result;
  }

  /**
   * Makes this canvas the displayed screen unless it already is.
   */
  private void makeCurrent() {
    e(true);
    if (display != null && display.getCurrent() != this) {
      display.setCurrent(this);
    }
  }

  static final boolean isEffectActive(int effect) {
    return (activeEffects & 1 << effect) != 0;
  }

  private static void clearKeys() {
    framePressedKeys = 0;
    frameHeldKeys = 0;
    heldKeys = 0;
    pressedKeys = 0;
    releasedKeys = 0;
  }

  /**
   * Advances the fades of effects 0 and 1 by elapsed ms. The state index moves 0 (rising) to 1
   * (holding) and 2 (falling) to 3 (done). For effect 0, index 1 is the target, index 2 the level
   * and index 4 the step per ms, so a step of 250 over 40 ms adds 10000. Effect 1 switches itself
   * off when its rise completes, and while its counter at index 5 is non-zero it keeps a screen
   * redraw pending; a negative counter never runs out.
   */
  static final void updateEffects(int elapsed) {
    if (isEffectActive(0)) {
      int level = effectParams[0][2];
      if (effectParams[0][3] == 0) {
        if (level < effectParams[0][1]) {
          int next = level + effectParams[0][4] * elapsed;
          if (next >= effectParams[0][1]) {
            next = effectParams[0][1];
            effectParams[0][3] = 1;
          }
          effectParams[0][2] = next;
        }
      } else if (effectParams[0][3] == 2 && level > 0) {
        int next = level - effectParams[0][4] * elapsed;
        if (next <= 0) {
          effectParams[0][3] = 3;
          disableEffect(0, false);
          next = 0;
        }
        effectParams[0][2] = next;
      }
    }
    if (isEffectActive(1)) {
      if (effectParams[1][5] != 0) {
        if (effectParams[1][5] > 0) {
          effectParams[1][5]--;
        }
        screenEffectPending = 1;
      }
      int level = effectParams[1][1];
      if (effectParams[1][2] == 0) {
        if (level < effectParams[1][0]) {
          int next = level + effectParams[1][3] * elapsed;
          if (next >= effectParams[1][0]) {
            next = effectParams[1][0];
            effectParams[1][2] = 1;
            disableEffect(1, false);
          }
          effectParams[1][1] = next;
        }
      } else if (effectParams[1][2] == 2 && level > 0) {
        int next = level - effectParams[1][3] * elapsed;
        if (next <= 0) {
          effectParams[1][2] = 3;
          disableEffect(1, false);
          next = 0;
        }
        effectParams[1][1] = next;
      }
    }
    // Once a screen effect is active, the rest of the frame is drawn into the effect buffer, which
    // a(Graphics) copies to the screen after logic().
    if (isScreenEffectActive() && useEffectBuffer) {
      currentGraphics = screenGraphics = effectGraphics;
    }
    effectTime += elapsed;
  }

  /**
   * The current sub-pack's entry count is the next sub-pack's first index minus its own, or
   * entryCount minus its own for the last sub-pack. One more offset than that count is read, each
   * as a 32-bit little-endian value.
   */
  private static void readEntryOffsets() {
    int count;
    if (currentSubPack == subPackCount - 1) {
      count = entryCount - subPackFirstEntry[currentSubPack];
    } else {
      count = subPackFirstEntry[currentSubPack + 1] - subPackFirstEntry[currentSubPack];
    }
    entryOffsets = new int[count + 1];
    for (int index = 0; index < count + 1; index++) {
      entryOffsets[index] = readPackByte() & 0xff | (readPackByte() & 0xff) << 8
          | ((readPackByte() & 0xff) << 16 | (readPackByte() & 0xff) << 24);
    }
  }

  static final void setScale(int scale) {
    effectParams[13][1] = scale;
    effectParams[13][3] = scale;
    effectParams[13][4] = scale;
  }

  private static final void closeStream() {
    if (packStream != null) {
      try {
        packStream.close();
      } catch (Exception e) {}
      packStream = null;
    }
    packPosition = 0;
  }

  /**
   * Returns 0 when read throws, or -1 at the end of the stream. packPosition advances in either
   * case.
   */
  private static int readPackByte() {
    int value = 0;
    try {
      value = packStream.read();
    } catch (Exception e) {}
    packPosition++;
    return value;
  }

  private static int readPackShort() {
    return readPackByte() & 0xff | (readPackByte() & 0xff) << 8;
  }

  /**
   * Always clears the field, even when closing fails.
   */
  private static void closeRecordStore() {
    if (recordStore != null) {
      try {
        if (false) {
          throw (javax.microedition.rms.RecordStoreException) null;
        }
        recordStore.closeRecordStore();
      } catch (javax.microedition.rms.RecordStoreException e) {}
      recordStore = null;
    }
  }

  private static boolean isScreenEffectActive() {
    return screenEffectPending != 0 || activeScreenEffects != 0;
  }

  /**
   * Returns 0 for unmapped codes or before the constructor builds the tables, so such keys all set
   * bit 0 of the key masks.
   */
  private static byte getKeyAction(int keyCode) {
    Integer key = new Integer(keyCode);
    byte action;
    if (keyMap == null) {
      action = 0;
    } else {
      Integer mapped = (Integer) keyMap.get(key);
      if (mapped != null) {
        action = mapped.byteValue();
      } else {
        Integer direction = (Integer) directionKeyMap.get(key);
        action = direction != null ? direction.byteValue() : (byte) 0;
      }
    }
    return action;
  }

  // Reads an entry of the current pack, decompressing it (LZMA) when it is stored compressed.
  private static byte[] readEntry(int index) {
    // seekEntry leaves the stream just past the entry's type byte and returns the size of the
    // remaining data.
    int size = seekEntry(index);
    byte[] data;
    if (entryCompressed) {
      data = null;
      try {
        InputStream stream = packStream;
        // One spare byte past the data is set to 0xFF below, so a decoder read one byte past the
        // compressed data stays inside the array.
        byte[] input = new byte[size + 1];
        readFully(stream, input, 0, size);
        int outputSize = 0;
        // Bytes 5 to 8 of the 13-byte header hold the low 32 bits of the decompressed size. Bytes
        // 1 to 4 are not needed because the whole output is one array.
        for (int byteIndex = 0; byteIndex < 4; byteIndex++) {
          outputSize += (input[byteIndex + 5] & 0xff) << (byteIndex << 3);
        }
        // The properties byte encodes pb * 45 + lp * 9 + lc; for example, 93 gives pb 2, lp 0 and
        // lc 3.
        int properties = input[0] & 0xff;
        int posBits = properties / 45;
        int remainder = properties % 45;
        int literalPosBits = remainder / 9;
        int literalContextBits = remainder % 9;
        // 1846 fixed context probabilities plus 768 for each literal context; lc 3 and lp 0 give
        // 768 * 8 + 1846 = 7990.
        int probabilityCount = (768 << literalContextBits + literalPosBits) + 1846;
        decodeOutput = new byte[outputSize];
        probabilities = new short[probabilityCount];
        int initCount = (768 << literalContextBits + literalPosBits) + 1846;
        short[] probs = probabilities;
        int posMask = (1 << posBits) - 1;
        int literalPosMask = (1 << literalPosBits) - 1;
        if (probabilityCount << 1 >= initCount << 1) {
          for (int probIndex = 0; probIndex < initCount; probIndex++) {
            // 1024 is half of the 2048 probability scale, so every bit starts as equally likely.
            probs[probIndex] = 1024;
          }
          int length = input.length;
          rangeInput = input;
          rangeInputLength = length;
          // Decoding starts after the 13-byte header, and the first 5 bytes prime the 32-bit code.
          rangeInputPos = 13;
          rangeCode = 0L;
          rangeRange = 4294967295L;
          input[rangeInputLength - 1] = -1;
          for (int byteIndex = 0; byteIndex < 5; byteIndex++) {
            rangeCode = rangeCode << 8 | rangeInput[rangeInputPos++] & 0xff;
          }
          int position = 0;
          // Recent match distances are stored one larger than the back-reference, so 1 means the
          // previous byte.
          int rep3 = 1;
          int rep2 = 1;
          int rep1 = 1;
          int state = 0;
          int rep0 = 1;
          int previousByte = 0;
          int matchMode = 0;
          while (position < outputSize) {
            int posState = position & posMask;
            // The is-match bit for this state and position; 0 means a literal follows.
            if (decodeBit((state << 4) + 0 + posState) == 0) {
              // Chooses the literal probability table from the top lc bits of the previous byte
              // and the low lp bits of the position.
              int literalBase = (((previousByte & 0xff) >> 8 - literalContextBits)
                  + ((position & literalPosMask) << literalContextBits)) * 768 + 1846;
              if (state < 4) {
                state = 0;
              } else if (state < 10) {
                state -= 3;
              } else {
                state -= 6;
              }
              // Right after a match, the literal is decoded against the byte at distance rep0
              // until the first bit that differs, then continues as a plain literal.
              if (matchMode != 0) {
                byte matchByte = decodeOutput[position - rep0];
                int symbol = 1;
                do {
                  int matchBit = matchByte >> 7 & 1;
                  matchByte <<= 1;
                  int bit = decodeBit((matchBit + 1 << 8) + literalBase + symbol);
                  symbol = symbol << 1 | bit;
                  if (matchBit != bit) {
                    for (; symbol < 256; symbol = decodeBit(symbol + literalBase) | symbol << 1) {}
                    break;
                  }
                } while (symbol < 256);
                previousByte = symbol & 0xff;
                matchMode = 0;
              } else {
                int symbol = 1;
                do {
                  int shifted = symbol << 1;
                  symbol = decodeBit(symbol + literalBase) | shifted;
                } while (symbol < 256);
                previousByte = symbol & 0xff;
              }
              decodeOutput[position] = (byte) previousByte;
              position++;
              continue;
            }
            int matchLength;
            // Probabilities at 192, 204, 216 and 228 hold the is-rep, rep0, rep1 and rep2 choices
            // for each state. A rep0 with its long bit clear at 240 copies a single byte.
            if (decodeBit(state + 192) == 1) {
              if (decodeBit(state + 204) == 0) {
                if (decodeBit((state << 4) + 240 + posState) == 0) {
                  state = state < 7 ? 9 : 11;
                  previousByte = decodeOutput[position - rep0] & 0xff;
                  decodeOutput[position] = (byte) previousByte;
                  position++;
                  matchMode = 1;
                  continue;
                }
              } else {
                // Reusing an older distance moves it to the front of rep0 to rep3, keeping the
                // others in order.
                if (decodeBit(state + 216) != 0) {
                  if (decodeBit(state + 228) != 0) {
                    int swap = rep2;
                    rep2 = rep3;
                    rep3 = swap;
                  }
                  int swap = rep1;
                  rep1 = rep2;
                  rep2 = swap;
                }
                int swap = rep0;
                rep0 = rep1;
                rep1 = swap;
              }
              matchLength = decodeLength(1332, posState);
              state = state < 7 ? 8 : 11;
            } else {
              state = state < 7 ? 7 : 10;
              matchLength = decodeLength(818, posState);
              // The distance slot tree is picked by min(length, 3); slots 0 to 3 are the distance
              // itself.
              int distance = decodeBitTree(((matchLength < 4 ? matchLength : 3) << 6) + 432, 6);
              if (distance >= 4) {
                // Slots 4 and above encode a base of (2 or 3) shifted left by directBits, plus
                // directBits extra bits. Slots below 14 read those bits with a reverse tree at
                // 688; larger slots read the middle bits directly from the range coder and the
                // last 4 bits with the alignment tree at 802.
                int directBits = (distance >> 1) - 1;
                int base = (distance & 1 | 2) << directBits;
                if (distance < 14) {
                  distance = decodeReverseBitTree(base + 688 - distance - 1, directBits) + base;
                } else {
                  long range = rangeRange;
                  long code = rangeCode;
                  int direct = 0;
                  for (int bit = directBits - 4; bit > 0; bit--) {
                    range >>= 1;
                    direct <<= 1;
                    if (code >= range) {
                      code -= range;
                      direct |= 1;
                    }
                    if (range < 16777216L) {
                      range <<= 8;
                      code = code << 8 | rangeInput[rangeInputPos++] & 0xff;
                    }
                  }
                  rangeRange = range;
                  rangeCode = code;
                  distance = (direct << 4) + base + decodeReverseBitTree(802, 4);
                }
              }
              distance++;
              rep3 = rep2;
              rep2 = rep1;
              rep1 = rep0;
              rep0 = distance;
            }
            // A match copies length + 2 bytes one at a time, which allows sources that overlap the
            // output. The copy stops early at the end of the output.
            matchLength += 2;
            int next;
            while (true) {
              previousByte = decodeOutput[position - rep0] & 0xff;
              byte[] output = decodeOutput;
              next = position + 1;
              output[position] = (byte) previousByte;
              matchLength--;
              if (matchLength <= 0 || next >= outputSize) {
                break;
              }
              position = next;
            }
            position = next;
            matchMode = 1;
          }
        }
        // The decoder tables are dropped after each entry, and packPosition advances by the
        // compressed size that was read. Any exception leaves data null.
        probabilities = null;
        rangeInput = null;
        System.gc();
        packPosition = size + packPosition;
        data = decodeOutput;
        decodeOutput = null;
      } catch (Exception e) {}
    } else {
      data = new byte[size];
      readPack(data, 0, data.length);
    }
    return data;
  }

  /**
   * Finds the sub-pack holding the global index by scanning from the last one; with first indexes
   * {0, 50}, index 60 is sub-pack 1, local entry 10. Moving to another sub-pack reopens its
   * stream: sub-pack 0 as the main pack, with packName cleared to force openPack to reread it, and
   * others as name plus "." plus the sub-pack number, reading that file's own offset table.
   */
  private static int seekEntry(int index) {
    int subPack;
    for (subPack = subPackCount - 1; subPack >= 0 && subPackFirstEntry[subPack] > index; subPack--) {}
    if (currentSubPack != subPack) {
      currentSubPack = subPack;
      closePack();
      if (currentSubPack == 0) {
        String name = packName;
        packName = null;
        openPack(name);
      } else {
        packStream = openStream(new StringBuffer().append(packName).append(".").append(currentSubPack).toString());
        readEntryOffsets();
      }
    } else if (packStream == null) {
      if (currentSubPack == 0) {
        String name = packName;
        packName = null;
        openPack(name);
      } else {
        packStream = openStream(new StringBuffer().append(packName).append(".").append(currentSubPack).toString());
      }
    }
    int localIndex = index - subPackFirstEntry[currentSubPack];
    int offset = entryOffsets[localIndex];
    int size = entryOffsets[localIndex + 1] - entryOffsets[localIndex];
    // Streams cannot move backwards, so a target behind the current position reopens the stream
    // from 0 and skips the full offset. A target ahead skips only the difference.
    if (packPosition != offset) {
      if (packPosition > offset) {
        closeStream();
        if (currentSubPack == 0) {
          packStream = openStream(packName);
        } else {
          packStream = openStream(
              new StringBuffer().append(packName).append(".").append(currentSubPack).toString());
        }
      } else {
        offset -= packPosition;
      }
      skip(offset);
    }
    // The first byte of a non-empty entry is its type byte and is not counted in the returned
    // size.
    entryCompressed = false;
    if (size > 0) {
      setEntryType(readPackByte() & 0xff);
      size--;
    }
    return size;
  }

  /**
   * A type of 127 or more marks a compressed entry, and 127 is subtracted; 130 gives type 3,
   * compressed.
   */
  private static void setEntryType(int type) {
    entryType = type;
    if (type >= 127) {
      entryType -= 127;
      entryCompressed = true;
    }
  }

  /**
   * The in-memory source uses InputStream.skip. Other sources read through a 256-byte scratch
   * buffer, which keeps packPosition in step through readPack.
   */
  private static void skip(int count) {
    if (count != 0) {
      if (streamSource == 3) {
        packPosition += count;
        while (count > 0) {
          long remaining = count;
          try {
            count = (int) (remaining - packStream.skip(count));
          } catch (Exception e) {
            return;
          }
        }
        return;
      }
      if (skipBuffer == null) {
        skipBuffer = new byte[256];
      }
      for (; count > 256; count -= 256) {
        readPack(skipBuffer, 0, 256);
      }
      if (count > 0) {
        readPack(skipBuffer, 0, count);
      }
    }
  }

  /**
   * Decodes one binary decision: bound = (range >> 11) * probability splits the range, a 0 adapts
   * the probability up by 1/32 of its distance to 2048, and a 1 adapts it down. A probability of
   * 1024 splits the range in half. Whenever the range drops below 2^24, one more input byte is
   * shifted into the code.
   */
  private static int decodeBit(int index) {
    long bound = (rangeRange >> 11) * probabilities[index];
    int bit;
    if (rangeCode < bound) {
      rangeRange = bound;
      probabilities[index] += 2048 - probabilities[index] >> 5;
      if (rangeRange < 16777216L) {
        rangeCode = rangeCode << 8 | rangeInput[rangeInputPos++] & 0xff;
        rangeRange <<= 8;
      }
      bit = 0;
    } else {
      rangeRange -= bound;
      rangeCode -= bound;
      probabilities[index] -= probabilities[index] >> 5;
      if (rangeRange < 16777216L) {
        rangeCode = rangeCode << 8 | rangeInput[rangeInputPos++] & 0xff;
        rangeRange <<= 8;
      }
      bit = 1;
    }
    return bit;
  }

  /**
   * Decodes every string of the pack through getText, which still reads the raw bytes because
   * texts[pack] is set only after the loop. The raw arrays are then released.
   */
  private static void cacheTexts(int pack) {
    if (textCounts[pack] != 0) {
      String[] strings = new String[textCounts[pack]];
      for (int index = 0; index < textCounts[pack]; index++) {
        strings[index] = getText((pack << 10) + index);
      }
      texts[pack] = strings;
      textOffsets[pack] = null;
      textData[pack] = null;
      System.gc();
    }
  }

  /**
   * Called once per paint frame, after the key snapshot and frame timing are updated.
   */
  abstract void logic() throws InterruptedException;

  /**
   * Tracks one key at a time: pressing a different key first releases the previous one through
   * b(int). The key's action bit is then set in the pressed and held masks.
   */
  @Override
  protected void a(int keyCode) {
    if (lastKeyCode != keyCode && lastKeyCode != -9999) {
      b(lastKeyCode);
    }
    lastKeyCode = keyCode;
    int bit = 1 << getKeyAction(keyCode);
    pressedKeys |= bit;
    heldKeys = bit | heldKeys;
  }

  @Override
  public void a(int width, int height) {
    viewWidth = width;
    viewHeight = height;
  }

  @Override
  public void a(Command command) {
    super.a(command);
  }

  /**
   * Runs one frame unless paused or already inside a frame. It takes a snapshot of the key masks,
   * clamps frameTime to 0 to 1000 ms, picks the effect buffer or the real Graphics as the target,
   * calls logic() and then copies the effect buffer to the screen. A non-zero effectParams[1][4]
   * skips that copy for one frame. Any exception sets runState to -1, which ends the run loop.
   */
  @Override
  public void a(Graphics graphics) {
    paintGraphics = graphics;
    if (!initialized && !inPaint) {
      inPaint = true;
      framePressedKeys = pressedKeys;
      frameHeldKeys = heldKeys;
      pressedKeys = 0;
      releasedKeys = 0;
      if (keyBlockTime > 0) {
        if (keyBlockTime != Integer.MAX_VALUE) {
          keyBlockTime -= frameTime;
        }
        clearKeys();
      }
      // A clock that goes backwards gives 0, and a long pause is capped at 1000 ms.
      if ((frameTime = (int) ((now = System.currentTimeMillis()) - lastFrameTime)) < 0) {
        frameTime = 0;
      }
      if (frameTime > 1000) {
        frameTime = 1000;
      }
      lastFrameTime = now;
      totalTime += frameTime;
      frameCount++;
      try {
        if (useEffectBuffer && isScreenEffectActive()) {
          currentGraphics = screenGraphics = effectGraphics;
        } else {
          screenGraphics = graphics;
          currentGraphics = graphics;
        }
        logic();
        if (useEffectBuffer && effectsInitialized) {
          int skipDraw = effectParams[1][4] != 0 ? 1 : 0;
          effectParams[1][4] = 0;
          if (isScreenEffectActive()) {
            if (skipDraw == 0) {
              screenGraphics = graphics;
              currentGraphics = graphics;
              drawImage(graphics, effectBuffer, 0, 0, 20, true);
            }
            screenEffectPending = 0;
          }
        }
      } catch (Exception e) {
        runState = -1;
      }
      inPaint = false;
      paintGraphics = null;
    }
  }

  /**
   * Does nothing while already running. Otherwise it resets the view size to 320x480, seeds the
   * random generator with the clock and starts the run thread.
   */
  protected final void startGame() {
    if (runState < 0) {
      viewWidth = 320;
      viewHeight = 480;
      long currentTimeMillis = System.currentTimeMillis();
      if (random == null) {
        random = new Random(currentTimeMillis);
      } else {
        random.setSeed(currentTimeMillis);
      }
      runState = 0;
      new Thread(this).start();
    }
  }

  /**
   * Clears the tracked code if this key was the one tracked, sets its released bit and clears its
   * held bit.
   */
  @Override
  protected void b(int keyCode) {
    if (keyCode == lastKeyCode) {
      lastKeyCode = -9999;
    }
    int bit = 1 << getKeyAction(keyCode);
    releasedKeys |= bit;
    heldKeys = ~bit & heldKeys;
  }

  /**
   * Acts only while paused. All timestamps are reset to now so the first frame after the pause
   * does not count the paused time, and keys pressed before the pause are dropped.
   */
  protected final void resume() {
    if (initialized) {
      long currentTimeMillis = System.currentTimeMillis();
      now = currentTimeMillis;
      lastFrameTime = currentTimeMillis;
      lastTick = currentTimeMillis;
      initialized = false;
      makeCurrent();
      if (!inPaint) {
        B();
      }
      clearKeys();
    }
  }

  @Override
  protected void d(int x, int top) {}

  @Override
  public void e() {
    audioInit();
  }

  @Override
  protected void e(int x, int top) {}

  @Override
  public void f() {
    resume();
  }

  @Override
  protected void f(int x, int top) {}

  /**
   * While running and not paused, it calls B() and C() and then paces the loop: a non-negative
   * sleepTime yields or sleeps for that many ms, and otherwise it yields until minFrameTime ms
   * have passed since the last tick. Math.min keeps lastTick from getting ahead of a clock that
   * moved backwards. When the loop ends, the string table is dropped and the MIDlet is notified
   * that it is destroyed.
   */
  @Override
  public void run() {
    try {
      makeCurrent();
      inPaint = false;
      while (runState >= 0) {
        if (!initialized) {
          B();
          C();
          long currentTimeMillis = System.currentTimeMillis();
          lastTick = Math.min(lastTick, currentTimeMillis);
          if (sleepTime >= 0) {
            if (sleepTime == 0) {
              Thread.yield();
            } else {
              Thread.sleep(sleepTime);
            }
          } else {
            while (currentTimeMillis - lastTick < minFrameTime) {
              Thread.yield();
              currentTimeMillis = System.currentTimeMillis();
              lastTick = Math.min(lastTick, currentTimeMillis);
            }
          }
          lastTick = System.currentTimeMillis();
          continue;
        }
        lastTick = Math.min(lastTick, System.currentTimeMillis());
        Thread.yield();
      }
    } catch (Exception e) {
      runState = -1;
    }
    rawStrings = null;
    System.gc();
    midlet.notifyDestroyed();
  }
}
