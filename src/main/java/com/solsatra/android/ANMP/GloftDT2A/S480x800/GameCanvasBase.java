/*
 * Provides an abstract canvas that runs a game: startThread starts a thread whose run loop repeats
 * while runState is non-negative, and each paint callback times the frame, snapshots the key bit
 * masks and calls the subclass's onUpdate with the Graphics kept in static fields. Resources come
 * from segmented archive files: setArchive reads an index header, seekSegment positions the shared
 * archiveStream at one entry and reads its flag byte, and decompressSegment returns that entry's
 * bytes, running a range decoder when the flag marks it compressed. loadSegment, loadStringTable
 * and readResource turn entries into string sets, a string table or nested primitive arrays, and
 * saveRecord and readRecord keep one record per named record store. Nearly all state is static and
 * shared, so archive reads must run one after another on the single stream.
 */
package com.solsatra.android.ANMP.GloftDT2A.S480x800;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.androidwrapper.Command;
import javax.microedition.androidwrapper.Graphics;
import javax.microedition.androidwrapper.Image;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Subclasses supply onUpdate. The run loop, the key callbacks and the paint callback all share the
 * static fields below, and busy keeps a frame from starting while another is running or before the
 * thread has begun.
 */
public abstract class GameCanvasBase extends javax.microedition.lcdui.Canvas implements Runnable {
   static MIDlet midlet;
   /**
    * Milliseconds between the last two painted frames, clamped to the range 0..1000 in
    * a(Graphics).
    */
   static int frameTime;
   static int totalElapsed;
   static int frameCount;
   /**
    * A value of -1 means stopped or not started; startThread sets 0, run loops while it is
    * non-negative, and any exception in a frame or in the loop sets it back to -1.
    */
   static int runState;
   /**
    * Time the run loop last finished a tick; with minFrameMs it paces the loop when frameSleepMs
    * is negative.
    */
   private long lastTickTime;
   /**
    * Start time of the current painted frame, also used by vibrate to space out calls.
    */
   private static long frameStart;
   private static long lastFrameMillis;
   static GameCanvasBase instance;

   public static Graphics currentGraphics = null;
   static Graphics baseGraphics = null;

   /**
    * While positive, every frame clears all input masks and subtracts frameTime; Integer.MAX_VALUE
    * is never decremented, so input stays blocked until it is changed elsewhere.
    */
   private static int pauseTimer;
   private static Graphics activeGraphics = null;

   static int screenWidth = 480;
   static int screenHeight = 800;

   /**
    * Used only when frameSleepMs is negative: the loop yields until at least this many
    * milliseconds have passed since lastTickTime.
    */
   private static int minFrameMs = 3;

   /**
    * -1 selects the yield-until-minFrameMs pacing, 0 yields once per tick, and a positive value
    * sleeps that many milliseconds per tick.
    */
   private static int frameSleepMs = -1;

   private static Image spareHandle = null;
   private static Graphics spareGraphics = null;

   /**
    * Set by seekSegment from an entry's first byte, with 127 removed when that byte marks the
    * entry as compressed.
    */
   static int flagByte;

   static boolean paused;

   /**
    * True from construction until run starts and during each frame's onUpdate; a paint callback
    * that sees it set skips the frame.
    */
   private static boolean busy;

   /**
    * Bits of keys pressed since the last frame; lastKeyState keeps the previous frame's copy after
    * a(Graphics) clears this one.
    */
   private static int keyState;
   private static int lastKeyState;
   private static int lastInputState;

   /**
    * Bits of keys released since the last frame; currentInputState holds the bits of keys still
    * held down.
    */
   private static int releasedKeyState;
   private static int currentInputState;
   static boolean enabled = true;

   /**
    * vibrate acts only when frameStart is past this value, which it then sets to 200 ms after the
    * current frame's start.
    */
   private static long lastPollTime;
   /**
    * Both tables map a key code to a bit index; keyMapA is checked first and is the only one
    * mapKey changes.
    */
   private static Hashtable keyMapA;
   private static Hashtable keyMapB;

   private static Random random;

   private static int lineHeight = 24;
   private static int charTableSize = 256;
   static final int halfTableSize = 256 >> 1;
   private static int colorTableSize = 256;
   private static int reservedSize = 804;
   /**
    * Counted up by readByte and readStreamFully; readResource resets it so it can measure how many
    * bytes an uncompressed object used.
    */
   private static int bytesConsumed = 0;
   static String encoding = "UTF-8";

   static int renderState = 0;
   static int[][] layerStack = null;
   private static Image overlayImage = null;
   private static Graphics overlayGraphics = null;
   static Image backBufferImage = null;
   private static int layerCount = 0;
   private static int layerTop = 0;

   /**
    * The order matters: platformHandler must be set before initSystem uses it, and busy stays true
    * so no frame runs until run clears it.
    */
   public GameCanvasBase(Object midletObject, Object display) {
      instance = this;
      runState = -1;
      busy = true;
      midlet = (MIDlet) midletObject;
      platformHandler = (Display) display;
      initSystem();
      keyMapB = new Hashtable();
      keyMapA = new Hashtable();
      // key codes mapped to game key bit indices
      keyMapA.put(new Integer(48), new Integer(6));
      // Example: key code 49 maps to index 7, so a press ORs 1 << 7 = 128 into keyState and
      // currentInputState.
      keyMapA.put(new Integer(49), new Integer(7));
      keyMapA.put(new Integer(50), new Integer(1));
      keyMapA.put(new Integer(51), new Integer(9));
      keyMapA.put(new Integer(52), new Integer(3));
      keyMapA.put(new Integer(53), new Integer(5));
      keyMapA.put(new Integer(54), new Integer(4));
      keyMapA.put(new Integer(55), new Integer(13));
      keyMapA.put(new Integer(56), new Integer(2));
      keyMapA.put(new Integer(57), new Integer(15));
      keyMapA.put(new Integer(35), new Integer(17));
      keyMapA.put(new Integer(42), new Integer(16));
      keyMapA.put(new Integer(-6), new Integer(18));
      keyMapA.put(new Integer(-7), new Integer(19));
      // keyMapB is consulted only when keyMapA has no entry for the code, so a remap through
      // mapKey of one of these codes overrides it.
      keyMapB.put(new Integer(-5), new Integer(5));
      keyMapB.put(new Integer(-1), new Integer(1));
      keyMapB.put(new Integer(-2), new Integer(2));
      keyMapB.put(new Integer(-3), new Integer(3));
      keyMapB.put(new Integer(-4), new Integer(4));
      // Both timestamps start at construction, so the first frame's frameTime is measured from
      // here and then clamped to 1000.
      lastFrameMillis = System.currentTimeMillis();
      lastTickTime = lastFrameMillis;
   }

   /**
    * Reads into buffer from index 0 upward until length bytes are counted, and stops on the first
    * exception. Both bytesConsumed and the return value use the requested length.
    */
   private static int readStreamFully(InputStream stream, byte[] buffer,
         int offset, int length) {
      int totalRead = 0;

      for (int remaining = length; remaining > 0;) {
         try {
            int bytesRead = stream.read(buffer, totalRead, remaining);
            remaining -= bytesRead;
            totalRead += bytesRead;
         } catch (Exception e) {
            break;
         }
      }

      bytesConsumed += length;

      return length;
   }

   /**
    * Same loop as readStreamFully but on archiveStream, and it advances archiveReadPos, which
    * seekSegment compares with entry offsets to decide whether to skip forward or reopen.
    */
   private static int readArchiveFully(byte[] buffer, int offset, int length) {
      int totalRead = 0;

      for (int remaining = length; remaining > 0;) {
         try {
            int bytesRead = archiveStream.read(buffer, totalRead, remaining);
            remaining -= bytesRead;
            totalRead += bytesRead;
         } catch (Exception e) {
            break;
         }
      }

      archiveReadPos += length;

      return length;
   }

   private static int sentinelValue = -9999;

   /**
    * The class argument is not passed on; only path reaches the wrapper lookup.
    */
   public final static InputStream openResourceIn(Class cls, String path) {
      return com.solsatra.android.wrapper.c.a(path);
   }

   public static InputStream openResource(String name) {
      return openResourceIn("".getClass(), name);
   }

   /**
    * Byte offsets of the entries in the open segment file, one more than the entry count, so entry
    * i spans entryOffsets[i] up to entryOffsets[i + 1].
    */
   private static int[] entryOffsets;
   /**
    * Which archive file is open: 0 is archiveName itself, and n is archiveName + "." + n.
    */
   private static int currentSegment;
   /**
    * Global index of the first entry in each segment file, in ascending order as seekSegment's
    * search requires.
    */
   private static short[] segmentStarts;
   private static short segmentCount;
   private static InputStream archiveStream;
   /**
    * Global entry count, which closes the last segment's range.
    */
   private static short indexEnd;
   /**
    * Bytes read from archiveStream since it was opened; closeArchive resets it to 0.
    */
   private static int archiveReadPos;
   private static String archiveName;
   private static boolean compressedFlag;
   private static byte[] skipBuffer;
   /**
    * Mode 1 opens files through openResource and mode 3 reads from archiveBytes starting at
    * archiveOffset; openSegmentStream returns null for any other mode.
    */
   private static int loadMode;
   private static byte[] archiveBytes;
   private static int archiveOffset;
   private static byte[] rangeCoderInput;
   private static int inputPos;
   private static int inputLength;
   /**
    * Range decoder state: rangeValue is the current range width and rangeCode the code value, both
    * kept within 32 bits by the byte-wise normalization in decodeBit.
    */
   private static long rangeValue;
   private static long rangeCode;
   private static byte[] outputBuffer;
   /**
    * Adaptive probabilities out of 2048, one per context slot, set to 1024 (one half) before each
    * decode.
    */
   private static short[] probabilities;
   private static int fillValue;
   /**
    * 256 ints of one colour set by fillBufferValue, read by drawTiled as a 16 by 16 tile or as a
    * small block.
    */
   private static int[] fillBuffer;

   /**
    * The header byte holds the encoding in its high nibble, the element kind in its low three
    * bits, and in bit 3 whether the length is 16-bit. Example: 0x1A gives encoding 1, kind 2 and a
    * two-byte length, so the result is an int[] filled from 16-bit values.
    */
   private static Object readObject(InputStream stream) {
      Object result = null;

      try {
         int typeByte = readByte(stream);
         int encoding = typeByte >> 4;
         int elementSize = typeByte & 0x07;
         int length;
         if ((typeByte & 0x08) != 0) {
            length = readShort(stream);
         } else {
            length = readByte(stream);
         }

         // Kinds 0, 1 and 2 are flat byte, short and int arrays; every other kind is an array of
         // arrays whose elements are read by recursive calls.
         switch (elementSize) {
         case 0: {
            byte[] arr = new byte[length];
            result = arr;
            for (int i = 0; i < length; i++)
               arr[i] = (byte) readByte(stream);
            break;
         }
         case 1: {
            short[] arr = new short[length];
            result = arr;
            if (encoding == 0) {
               for (int i = 0; i < length; i++)
                  arr[i] = (byte) readByte(stream);
            } else {
               for (int i = 0; i < length; i++)
                  arr[i] = (short) readShort(stream);
            }
            break;
         }
         case 2: {
            int[] arr = new int[length];
            result = arr;
            if (encoding == 0) {
               for (int i = 0; i < length; i++)
                  arr[i] = (byte) readByte(stream);
            } else if (encoding == 1) {
               for (int i = 0; i < length; i++)
                  arr[i] = (short) readShort(stream);
            } else {
               for (int i = 0; i < length; i++)
                  arr[i] = readInt(stream);
            }
            break;
         }
         default: {
            Object[] arr;
            // elementSize & 3 picks byte, short or int (3 also falls to int), and encoding 2 picks
            // two levels of nesting while any other encoding picks three.
            switch (elementSize & 0x03) {
            case 0:
               if (encoding == 2) {
                  byte[][] typed = new byte[length][];
                  result = typed;
                  arr = typed;
               } else {
                  byte[][][] typed = new byte[length][][];
                  result = typed;
                  arr = typed;
               }
               break;
            case 1:
               if (encoding == 2) {
                  short[][] typed = new short[length][];
                  result = typed;
                  arr = typed;
               } else {
                  short[][][] typed = new short[length][][];
                  result = typed;
                  arr = typed;
               }
               break;
            default:
               if (encoding == 2) {
                  int[][] typed = new int[length][];
                  result = typed;
                  arr = typed;
               } else {
                  int[][][] typed = new int[length][][];
                  result = typed;
                  arr = typed;
               }
               break;
            }

            for (int i = 0; i < length; i++) {
               // Storing a child whose array type does not match the container raises
               // ArrayStoreException, which the catch below turns into a null for this whole
               // object.
               arr[i] = readObject(stream);
            }
            break;
         }
         }
      } catch (Exception e) {
         // A failure inside a nested call is caught there and leaves a null element, while a
         // failure at this level discards the whole result.
         result = null;
      }

      return result;
   }

   /**
    * Little-endian: bytes 0x34, 0x12 give 0x1234; values above 0x7FFF come back negative because
    * of the short cast.
    */
   static short readShortLE(byte[] buffer, int offset) {
      return (short) ((buffer[offset] & 0xFF) | ((buffer[offset + 1] & 0xFF) << 8));
   }

   private static byte[][] stringTable;

   /**
    * Forwards to drawRgbScaled with the Graphics stored by the last painted frame, so it needs a
    * frame to have run first.
    */
   public static void drawSprite(int x, int y, int width, int height,
         int startRgb, int endRgb, int direction) {
      drawRgbScaled(currentGraphics, x, y, width, height, startRgb, endRgb,
            direction);
   }

   /**
    * Each table has 32 slots indexed by a string set's id byte; segmentIndex maps a caller's slot
    * to the set id stored there, with -1 for an empty slot.
    */
   private static int[] segmentIndex;
   private static byte[][] segmentData;
   private static int[] segmentSizes;

   /**
    * Frees whatever set slot 0 held, reads archive entry 0 of the named archive, parses it as a
    * string set, records its id in slot 0 and then converts it into cached Strings.
    */
   static void loadSegment(String name, int count) {
      unloadSegment(0);

      setArchive(name);

      seekSegment(0);

      // Allocated once on first use; -1 marks every slot as empty.
      if (segmentIndex == null) {
         segmentIndex = new int[32];
         for (int i = 0; i < 32; i++)
            segmentIndex[i] = -1;
         segmentData = new byte[32][];
         stringOffsets = new int[32][];
         segmentSizes = new int[32];
         stringCache = new String[32][];
      }

      if (compressedFlag) {
         byte[] data = decompressSegment(0);
         ByteArrayInputStream stream = new ByteArrayInputStream(data);
         segmentIndex[0] = loadSegmentIndex(stream);
      } else {
         segmentIndex[0] = loadSegmentIndex(archiveStream);
      }

      // The stream can be released before caching because loadSegmentIndex has already copied the
      // whole set into memory.
      releaseStream();

      cacheSegmentStrings(segmentIndex[0]);
   }

   /**
    * Overwrites record 1 when the store already holds records, otherwise adds it as the first;
    * store errors are ignored and releaseRecord always closes the store.
    */
   static void saveRecord(String recordId, byte[] data) {
      int dataLength = data.length;
      try {
         openRecord(recordId);
         if (recordStore.getNumRecords() > 0) {
            recordStore.setRecord(1, data, 0, dataLength);
         } else {
            recordStore.addRecord(data, 0, dataLength);
         }
      } catch (javax.microedition.rms.RecordStoreException ex) {
      }
      releaseRecord();
   }

   static final void drawRectOn(Graphics g, int x, int y, int width, int height) {
      g.d(x, y, width, height);
   }

   static final void drawRegionOn(Graphics g, int x, int y, int s1, int s2,
         int s3, int s4) {
      g.b(x, y, s1, s2, s3, s4);
   }

   /**
    * Fills the rectangle with a linear colour ramp, one drawLineOn call per column or row, using
    * 16.16 fixed point per channel. Direction 4 puts startRgb at the right edge, 8 at the left, 16
    * at the bottom and 32 at the top; other values draw nothing. Example: black to 0xFF0000 over
    * width 256 gives stepR = (255 << 16) / 255 = 65536, so red rises by exactly 1 per column.
    */
   public static void drawRgbScaled(Graphics g, int x, int y, int width,
         int height, int startRgb, int endRgb, int direction) {
      int startR = startRgb >> 16 & 0xFF;
      int startG = startRgb >> 8 & 0xFF;
      int startB = startRgb & 0xFF;
      int spanR = (endRgb >> 16 & 0xFF) - startR;
      int spanG = (endRgb >> 8 & 0xFF) - startG;
      int spanB = (endRgb & 0xFF) - startB;
      int x1 = width + x - 1;
      int y1 = height + y - 1;
      int curR = startR << 16;
      int curG = startG << 16;
      int curB = startB << 16;
      if (direction == 4) {
         // steps is one less than the span so the last line reaches endRgb; the span must be at
         // least 2 for the division to be defined.
         int steps = x1 - x;
         int stepR = (spanR << 16) / steps;
         int stepG = (spanG << 16) / steps;
         int stepB = (spanB << 16) / steps;
         for (; x1 >= x; x1--) {
            // >> binds tighter than |, so each channel keeps only the integer part of its
            // fixed-point value before being packed into 0xRRGGBB.
            g.a((curR >> 16 << 16) | (curG >> 16 << 8) | (curB) >> 16);
            drawLineOn(g, x1, y, x1, y1);
            curR += stepR;
            curG += stepG;
            curB += stepB;
         }
      } else if (direction == 8) {
         int steps = x1 - x;
         int stepR = (spanR << 16) / steps;
         int stepG = (spanG << 16) / steps;
         int stepB = (spanB << 16) / steps;
         for (; x <= x1; x++) {
            g.a((curR >> 16 << 16) | (curG >> 16 << 8) | (curB) >> 16);
            drawLineOn(g, x, y, x, y1);
            curR += stepR;
            curG += stepG;
            curB += stepB;
         }
      } else if (direction == 16) {
         int steps = y1 - y;
         int stepR = (spanR << 16) / steps;
         int stepG = (spanG << 16) / steps;
         int stepB = (spanB << 16) / steps;
         for (; y1 >= y; y1--) {
            g.a((curR >> 16 << 16) | (curG >> 16 << 8) | (curB) >> 16);
            drawLineOn(g, x, y1, x1, y1);
            curR += stepR;
            curG += stepG;
            curB += stepB;
         }
      } else if (direction == 32) {
         int steps = y1 - y;
         int stepR = (spanR << 16) / steps;
         int stepG = (spanG << 16) / steps;
         int stepB = (spanB << 16) / steps;
         for (; y <= y1; y++) {
            g.a((curR >> 16 << 16) | (curG >> 16 << 8) | (curB) >> 16);
            drawLineOn(g, x, y, x1, y);
            curR += stepR;
            curG += stepG;
            curB += stepB;
         }
      }
   }

   /**
    * Works in absolute coordinates: it applies the negatives of g.i() and g.j() through g.a, adds
    * them to x and y, and restores them before returning. Only drawing to baseGraphics is clipped
    * to screenW by screenH, by moving offset and shrinking width or height.
    */
   public static final void drawIntArrayRegion(Graphics g, int screenW,
         int screenH, int[] rgbData, int scanlength, int offset,
         int startRow, int x, int y, int width, int height,
         boolean processAlpha) {
      int translateX = g.i();
      int translateY = g.j();
      g.a(-translateX, -translateY);
      x += translateX;
      y += translateY;
      // startRow skips whole rows of the source, scanlength ints each.
      offset += startRow * scanlength;
      if (g == baseGraphics) {
         // Nothing on screen: restore the offsets and return without drawing.
         if (x >= screenW || x + width <= 0 || y >= screenH || y + height <= 0) {
            g.a(translateX, translateY);
            return;
         }
         // Example: x = -10 with width 50 moves offset 10 pixels right, leaves width 40 and starts
         // at x = 0.
         if (x <= 0) {
            offset -= x;
            width += x;
            x = 0;
         }
         if (x + width >= screenW) {
            width = screenW - x;
         }
         if (y + height >= screenH) {
            height = screenH - y;
         }
         // A negative y skips -y source rows, each scanlength long.
         if (y <= 0) {
            offset -= y * scanlength;
            height += y;
            y = 0;
         }
      }
      g.a(rgbData, offset, scanlength, x, y, width, height,
            processAlpha);
      g.a(translateX, translateY);
   }

   /**
    * Pixels go through SpriteSheet.transformPixels only when transform is non-zero; the drawing
    * then uses the same coordinate adjustment as drawIntArrayRegion but without clipping.
    */
   static final void drawIntArrayTransformed(Graphics g, int[] rgbData,
         int offset, int scanlength, int x, int y, int width, int height,
         boolean processAlpha, boolean quality, int transform,
         int anchor, boolean dirty) {
      int newScanlength;
      int newWidth;
      int newHeight;
      int[] transformedArray;
      if (transform != 0) {
         if ((transform & 4) != 0) {
            // quarter-turn transforms swap the drawn dimensions
            newScanlength = height;
            newWidth = height;
            newHeight = width;
            transformedArray = SpriteSheet.transformPixels(rgbData, height,
                  scanlength, transform, null);
         } else {
            newScanlength = scanlength;
            newWidth = width;
            newHeight = height;
            transformedArray = SpriteSheet.transformPixels(rgbData, width,
                  height, transform, null);
         }
      } else {
         newScanlength = scanlength;
         newWidth = width;
         newHeight = height;
         transformedArray = rgbData;
      }
      int translateX = g.i();
      int translateY = g.j();
      g.a(-translateX, -translateY);
      g.a(transformedArray, offset, newScanlength, x + translateX,
            y + translateY, newWidth, newHeight, processAlpha);
      g.a(translateX, translateY);
   }

   /**
    * Replaces any earlier keyMapA entry for the key with the new bit index; keyMapB is never
    * changed here.
    */
   public static void mapKey(boolean s1, int key, int action) {
      Integer keyInt = new Integer(key);
      Hashtable map = keyMapA;
      Integer prevAction = (Integer) map.get(keyInt);
      if (prevAction != null) {
         map.remove(keyInt);
      }
      map.put(keyInt, new Integer(action));
   }

   /**
    * Only bytes actually returned are counted; at end of stream -1 comes back uncounted, and
    * readShort and readInt mask it to 0xFF.
    */
   private static int readByte(InputStream s) throws IOException {
      int b = s.read();
      if (b >= 0)
         bytesConsumed++;
      return b;
   }

   static final int getGraphicsX(Graphics g) {
      return g.m();
   }

   /**
    * Numbers below 1000, negatives included, come back plain. Otherwise the digits are grouped in
    * threes with a separator picked by style: ',' for 0 and 7-9, '.' for 1, 3 and 5, a space for
    * 12 and 13, a space from 10000 up for 2, 4, 6 and 10, '.' from 10000 up for 11 and 14, and
    * none below 10000 for these last two groups; an unknown style returns plain digits.
    */
   static String formatNumber(int number, int style) {
      String sep = " ";
      String str;
      if (number >= 1000) {
         switch (style) {
         case 0:
         case 7:
         case 8:
         case 9:
            sep = ",";
            break;
         case 1:
         case 3:
         case 5:
            sep = ".";
            break;
         case 2:
         case 4:
         case 6:
         case 10:
            if (number < 10000)
               sep = "";
            break;
         case 11:
         case 14:
            if (number >= 10000)
               sep = ".";
            else
               sep = "";
            break;
         case 12:
         case 13:
            break;
         default:
            return "" + number;
         }
         int value = number % 1000 < 0 ? -(number % 1000) : number % 1000;
         int pos = number / 1000;
         str = "";
         // Builds the string from the lowest group up, padding inner groups to three digits.
         // Example 1234567 with style 0: "567", then ",567", then "234,567", then the leading
         // group gives "1,234,567".
         while (value != 0 || pos != 0) {
            if (value < 10) {
               str = "00" + (value < 0 ? -value : value) + str;
            } else if (value < 100) {
               str = "0" + (value < 0 ? -value : value) + str;
            } else
               str = (value < 0 ? -value : value) + str;
            value = pos % 1000;
            pos /= 1000;
            if (pos != 0) {
               str = sep + str;
            } else if (value != 0) {
               // The leading group is added without padding and value is zeroed to end the loop.
               str = value + sep + str;
               value = 0;
            }
         }
         return str;
      }
      str = "" + number;
      return str;
   }

   /**
    * Fills a gradient that includes alpha into the scratch buffer from
    * SpriteSheet.getScratchBuffer and draws it in strips. Directions 4 and 8 vary colour across
    * the width and 16 and 32 down the height, with the same edge placement as drawRgbScaled; any
    * other direction fills the buffer but draws nothing.
    */
   public static void fillTiled(int x, int y, int width, int height,
         int startRgb, int endRgb, int direction) {
      int dim1, dim2;
      if (direction != 16 && direction != 32) {
         dim1 = height;
         dim2 = width;
      } else {
         dim1 = width;
         dim2 = height;
      }
      // Swapping for 8 and 32 lets one fill loop serve both directions, because the loop always
      // starts at endRgb and steps toward startRgb.
      if (direction != 4 && direction != 16) {
         int temp = endRgb;
         endRgb = startRgb;
         startRgb = temp;
      }
      int[] buffer = SpriteSheet.getScratchBuffer((int[]) null);
      int iterations;
      // A strip is as many lines as fit in the scratch buffer. Example: with a 4096-int buffer and
      // width 100, a strip is 40 rows, so height 100 is drawn as 40, 40 and 20 rows.
      if (dim1 < buffer.length / dim2)
         iterations = dim1;
      else
         iterations = buffer.length / dim2;
      int endAlpha = endRgb >>> 24;
      int endR = endRgb >> 16 & 0xFF;
      int endG = endRgb >> 8 & 0xFF;
      int endB = endRgb & 0xFF;
      int startR = startRgb >> 16 & 0xFF;
      int startG = startRgb >> 8 & 0xFF;
      int startB = startRgb & 0xFF;
      int steps = dim2 - 1;
      // - binds tighter than <<, so the alpha difference is shifted into 16.16 form; >>> keeps
      // alpha unsigned. steps is the gradient span minus one and must be non-zero.
      int stepAlpha = ((startRgb >>> 24) - endAlpha << 16) / steps;
      int stepR = ((startR - endR) << 16) / steps;
      int stepG = ((startG - endG) << 16) / steps;
      int stepB = ((startB - endB) << 16) / steps;
      int iterations2 = steps + 1;
      int curAlpha = endAlpha << 16;
      int curR = endR << 16;
      int curG = endG << 16;
      int curB = endB << 16;
      int rowSkip;
      int rowIncrement;
      // For 16 and 32 each gradient line is iterations contiguous ints. For 4 and 8 each gradient
      // step is a column written downward with stride width, and rowSkip jumps back to the top of
      // the next column.
      if (direction != 4 && direction != 8) {
         rowIncrement = 1;
         rowSkip = 0;
      } else {
         rowSkip = -(width * iterations) + 1;
         rowIncrement = width;
      }
      int offset = 0;
      for (int i = 0; i < iterations2; i++) {
         for (int j = iterations; --j >= 0;) {
            buffer[offset] = endRgb;
            offset += rowIncrement;
         }
         curAlpha += stepAlpha;
         curR += stepR;
         curG += stepG;
         curB += stepB;
         // Repacks the integer parts: alpha from bits 16-23 moves up 8, red already sits at bits
         // 16-23, green moves down 8 and blue down 16.
         endRgb = (curAlpha << 8) & 0xFF000000
               | (curR) & 0xFF0000 | (curG >> 8) & 0xFF00
               | (curB >> 16) & 0x00FF;
         offset += rowSkip;
      }
      if (direction != 4 && direction != 8) {
         if (direction == 16 || direction == 32) {
            for (; dim1 > 0; dim1 -= iterations) {
               drawIntArrayTransformed(currentGraphics, buffer, 0, iterations, x,
                     y, iterations < dim1 ? iterations : dim1, height, true, true,
                     0, -1, true);
               x += iterations;
            }
         }
      } else {
         for (; dim1 > 0; dim1 -= iterations) {
            drawIntArrayTransformed(currentGraphics, buffer, 0, width, x, y,
                  width, iterations < dim1 ? iterations : dim1, true, true, 0,
                  -1, true);
            y += iterations;
         }
      }
   }

   /**
    * Reopens only when the name differs or either name is null; seekSegment clears archiveName to
    * force a reopen. The header is the total entry count, the segment count, each segment's first
    * index as little-endian shorts, then segment 0's offset table.
    */
   static final void setArchive(String path) {
      loadMode = 1;
      if (archiveName == null || path == null || path.compareTo(archiveName) != 0) {
         releaseStream();
         archiveName = path;
         archiveBytes = null;
         archiveOffset = 0;
         archiveStream = openSegmentStream(archiveName);
         indexEnd = (short) readShortFromArchive();
         segmentCount = (short) readShortFromArchive();
         segmentStarts = new short[segmentCount];
         for (int i = 0; i < segmentCount; i++)
            segmentStarts[i] = (short) readShortFromArchive();
         currentSegment = 0;
         loadSegmentOffsets();
      }
   }

   static final void drawLineOn(Graphics g, int x, int y, int width, int height) {
      g.a(x, y, width, height);
   }

   static final void drawArcOn(Graphics g, int x, int y, int width, int height,
         int start, int arc) {
      g.a(x, y, width, height, start, arc);
   }

   /**
    * Decodes bitCount bits most significant first through a bit tree rooted at p. Example with
    * bits 1, 0, 1: m goes 1, 3, 6, 13, and 13 - 8 = 5.
    */
   private static int decodeBits(int p, int bitCount) {
      int m = 1;
      for (int i = bitCount; i > 0; i--) {
         m = decodeBit(m + p) + (m << 1);
      }
      return m - (1 << bitCount);
   }

   private static int readShort(InputStream s) throws IOException {
      return (readByte(s) & 0xFF) | ((readByte(s) & 0xFF) << 8);
   }

   static final int getGraphicsY(Graphics g) {
      return g.n();
   }

   /**
    * Pauses only on the first call after running, so SoundManager.flushCommands runs once per
    * pause; paused stops both the run loop's work and frame updates.
    */
   protected static void startOnce() {
      if (!paused) {
         paused = true;
         SoundManager.flushCommands();
      }
   }

   /**
    * Loads only once per run; it reads through a temporarily swapped archiveStream and then puts
    * the previous stream back. The format is a count byte, then for each string a length byte and
    * its bytes, so a string holds at most 255 bytes.
    */
   static void loadStringTable(String path) {
      if (stringTable == null) {
         InputStream arch = archiveStream;
         archiveStream = openSegmentStream(path);
         int numStrings = readByteFromArchive();
         stringTable = new byte[numStrings][];
         for (int i = 0; i < numStrings; i++) {
            int len = readByteFromArchive();
            stringTable[i] = new byte[len];
            readArchiveFully(stringTable[i], 0, len);
         }
         try {
            archiveStream.close();
         } catch (Exception e) {
         }
         archiveStream = arch;
      }
   }

   static final void clipRectOn(Graphics g, int x, int y, int width, int height) {
      g.c(x, y, width, height);
   }

   static final void clipRegionOn(Graphics g, int x, int y, int x2, int y2,
         int x3, int y3) {
      g.c(x, y, x2, y2, x3, y3);
   }

   /**
    * Returns entry row of the open archive, decompressed when its flag byte marks it as
    * compressed.
    */
   static final byte[] loadBytes(int row) {
      return decompressSegment(row);
   }

   private static int readInt(InputStream s) throws IOException {
      return (readByte(s) & 0xFF)
            | ((readByte(s) & 0xFF) << 8)
            | ((readByte(s) & 0xFF) << 16)
            | ((readByte(s) & 0xFF) << 24);
   }

   // LZMA range decoder: decodes one bit with an adaptive probability
   private static int decodeBit(int m) {
      int b;
      // Probabilities are 11-bit, so the range is cut into a part for 0 sized by probabilities[m]
      // / 2048 and the rest for 1.
      long bound = (rangeValue >> 11) * probabilities[m];
      if (rangeCode < bound) {
         rangeValue = bound;
         // Moves the probability 1/32 of the way toward the decoded bit: 1024 becomes 1056 after a
         // 0, or 992 after a 1.
         probabilities[m] += (2048 - probabilities[m]) >> 5;
         // Once the range falls below 2^24, one more input byte is shifted in so the range stays
         // within 32 bits with 24 bits of precision.
         if (rangeValue < 16777216L) {
            rangeCode = ((rangeCode << 8) | (rangeCoderInput[inputPos++] & 0xFF));
            rangeValue <<= 8;
         }
         b = 0;
      } else {
         rangeValue -= bound;
         rangeCode -= bound;
         probabilities[m] -= probabilities[m] >> 5;
         if (rangeValue < 16777216L) {
            rangeCode = ((rangeCode << 8) | (rangeCoderInput[inputPos++] & 0xFF));
            rangeValue <<= 8;
         }
         b = 1;
      }
      return b;
   }

   static final int getGraphicsWidth(Graphics g) {
      return g.l();
   }

   /**
    * Reads entry 3 of the current archive as an object; the index argument does not choose the
    * entry.
    */
   static final Object readResource(int index) {
      seekSegment(3);
      bytesConsumed = 0;
      Object data;
      if (compressedFlag) {
         byte[] dataBytes = decompressSegment(3);
         data = readObject(new ByteArrayInputStream(dataBytes));
      } else {
         data = readObject(archiveStream);
         // readObject reads through readByte, which does not move archiveReadPos, so the byte
         // count is added here to keep seekSegment's position correct.
         archiveReadPos += bytesConsumed;
      }
      return data;
   }

   static final void fillRectOn(Graphics g, int x, int y, int width, int height) {
      g.b(x, y, width, height);
   }

   /**
    * Returns record 1 of the named store, or null when the store is empty or cannot be opened.
    */
   static byte[] readRecord(String fileId) {
      return loadRecordBytes(fileId);
   }

   /**
    * The layout is a set id byte, a string count capped at 1024 to fit getStringAt's 10-bit index,
    * that many end offsets (the start of string 0 stays 0), then the text bytes up to the last
    * offset. On any failure the id read so far is returned with the tables partly filled.
    */
   private static int loadSegmentIndex(InputStream stream) {
      int idx = 0;
      try {
         idx = readByte(stream);

         segmentSizes[idx] = readInt(stream);

         if (segmentSizes[idx] > 1024)
            segmentSizes[idx] = 1024;

         stringOffsets[idx] = new int[segmentSizes[idx] + 1];

         for (int i = 1; i < segmentSizes[idx] + 1; i++)
            stringOffsets[idx][i] = readInt(stream);

         segmentData[idx] = new byte[stringOffsets[idx][segmentSizes[idx]]];

         readStreamFully(stream, segmentData[idx], 0, segmentData[idx].length);

      } catch (Exception e) {
      }
      return idx;
   }

   static final int getGraphicsHeight(Graphics g) {
      return g.k();
   }

   private static int viewWidth;

   /**
    * In mode 3 the path is ignored and the stream reads archiveBytes from archiveOffset to the
    * end.
    */
   private static InputStream openSegmentStream(String path) {
      InputStream strm = null;
      if (loadMode == 3) {
         strm = new ByteArrayInputStream(archiveBytes, archiveOffset,
               archiveBytes.length - archiveOffset);
      } else if (loadMode != 2 && loadMode == 1) {
         strm = openResource(path);
      }
      return strm;
   }

   /**
    * Returns "" for an index past the end or bytes that fail to decode; stringTable must have been
    * loaded by loadStringTable first.
    */
   static String getString(int index) {
      String result;
      if (index >= stringTable.length) {
         result = "";
      } else {
         result = "";
         try {
            result = new String(stringTable[index], "UTF-8");
         } catch (Exception e) {
         }
      }
      return result;
   }

   /**
    * Intersects the rectangle with the one given by g.m(), g.n(), g.l() and g.k(), calls
    * drawRectOn with the result, draws fillBuffer there and then calls drawRectOn again with the
    * saved rectangle. fillBufferValue must have run first so fillBuffer exists.
    */
   public static void drawTiled(Graphics g, int x, int y, int width, int height) {
      int clipX = g.m();
      int clipY = g.n();
      int clipW = g.l();
      int clipH = g.k();
      int dstX = x > clipX ? x : clipX;
      int dstY = y > clipY ? y : clipY;
      width = (x + width < clipX + clipW ? x + width : clipX + clipW) - dstX;
      height = (y + height < clipY + clipH ? y + height : clipY + clipH) - dstY;
      if (width > 0 && height > 0) {
         drawRectOn(g, dstX, dstY, width, height);
         // Under 256 pixels the area fits in fillBuffer as one block; example: 10 by 20 reads 200
         // of its 256 ints with scanlength 10.
         if (width * height < 256) {
            drawIntArrayTransformed(g, fillBuffer, 0, width, dstX, dstY, width,
                  height, true, true, 0, -1, true);
         } else {
            int dstX2 = width + dstX;
            int dstY2 = height + dstY;
            // Larger areas are covered with 16 by 16 tiles; the last tiles in each row and column
            // can reach past the area's edge.
            for (; dstX < dstX2; dstX += 16) {
               for (int tileY = dstY; tileY < dstY2; tileY += 16) {
                  drawIntArrayTransformed(g, fillBuffer, 0, 16, dstX, tileY, 16,
                        16, true, true, 0, -1, true);
               }
            }
         }
         drawRectOn(g, clipX, clipY, clipW, clipH);
      }
   }

   /**
    * Vibrates at most once per 200 ms of frame start times: the next call succeeds only in a frame
    * that starts after frameStart + 200; errors are ignored.
    */
   public static void vibrate(int milliseconds) {
      try {
         if (lastPollTime < frameStart) {
            platformHandler.vibrate(milliseconds);
            lastPollTime = frameStart + 200L;
         }
      } catch (Exception e) {
      }
   }

   private static void openRecord(String id) {
      recordStore = javax.microedition.rms.UncheckedRecordStore.open(id, true);
   }

   private static String[][] stringCache;

   /**
    * The index packs the set id above bit 10 and the string number in the low 10 bits; example:
    * 2053 is string 5 of set 2. Cached sets answer from stringCache, otherwise the text is cut
    * from segmentData, and a zero-length or failing entry gives null.
    */
   static String getStringAt(int index) {
      int setIndex = index >> 10;
      index &= 1023;
      String result;
      if (stringCache != null && stringCache[setIndex] != null) {
         result = stringCache[setIndex][index];
      } else {
         result = null;
         try {
            int no = stringOffsets[setIndex][index + 1]
                  - stringOffsets[setIndex][index];
            if (no == 0)
               result = null;
            else
               result = new String(segmentData[setIndex],
                     stringOffsets[setIndex][index], no, encoding);
         } catch (Exception e) {
         }
      }
      return result;
   }

   /**
    * Closes the stream, resets the read position and, in mode 3, drops the in-memory archive
    * before requesting garbage collection.
    */
   static final void releaseStream() {
      closeArchive();
      if (loadMode == 3)
         archiveBytes = null;
      System.gc();
   }

   /**
    * Sums string counts over all 32 set slots; unloaded slots count 0.
    */
   static final int getTotalStringCount() {
      int no = 0;
      if (segmentSizes == null) {
         no = 0;
      } else {
         for (int i = 0; i < 32; i++) {
            no += segmentSizes[i];
         }
      }
      return no;
   }

   private static int[][] stringOffsets;

   /**
    * setIndex names a slot in segmentIndex, whose value is the set id to free; that set's strings,
    * offsets and data are dropped and the slot is marked empty.
    */
   static void unloadSegment(int setIndex) {
      if (segmentIndex != null) {
         int dataset = segmentIndex[setIndex];
         if (dataset != -1) {
            if (stringCache[dataset] != null) {
               for (int j = 0; j < segmentSizes[dataset]; j++)
                  stringCache[dataset][j] = null;
               stringCache[dataset] = null;
            }
            stringOffsets[dataset] = null;
            segmentData[dataset] = null;
            segmentSizes[dataset] = 0;
            segmentIndex[setIndex] = -1;
         }
      }
   }

   private static byte[] loadRecordBytes(String id) {
      byte[] result = null;
      try {
         openRecord(id);
         result = recordStore.getNumRecords() > 0 ? recordStore.getRecord(1) : null;
      } catch (javax.microedition.rms.RecordStoreException ex) {
      }
      releaseRecord();
      return result;
   }

   /**
    * Decodes a length symbol from the block at dist: a first choice bit selects 3 bits for 0-7
    * under posState, a second selects 3 bits plus 8 for 8-15, otherwise 8 bits plus 16 for 16-271.
    */
   private static int decodeDistance(int dist, int posState) {
      if (decodeBit(dist) == 0) {
         return decodeBits(dist + 2 + (posState << 3), 3);
      } else if (decodeBit(dist + 1) == 0) {
         return decodeBits(dist + 130 + (posState << 3), 3) + 8;
      }
      return decodeBits(dist + 258, 8) + 16;
   }

   private static int viewHeight;

   /**
    * Resets the render counters, sets the view size from the current screen size and allocates a
    * fresh 16-entry layer stack.
    */
   static final void resetRenderState() {
      renderState = 0;
      cycleCount = 0;

      viewWidth = screenWidth;
      viewHeight = screenHeight;
      layerStack = new int[16][];

      layerCount = 0;

      viewReady = true;
   }

   /**
    * Refills the 256 ints only when the colour changes or on first use, so repeated calls with one
    * colour cost nothing.
    */
   public static void fillBufferValue(int value) {
      if (value != fillValue || fillBuffer == null) {
         fillValue = value;
         if (fillBuffer == null)
            fillBuffer = new int[256];
         for (int i = 256; i > 0;)
            fillBuffer[--i] = value;
      }
   }

   /**
    * Decodes bits least significant first through a bit tree at probs. Example with bits 1, 0, 1:
    * result is 1 + 4 = 5 while m goes 1, 3, 6, 13.
    */
   private static int decodeBitTree(int probs, int bitCount) {
      int result = 0;
      int m = 1;
      for (int bit = 0; bit < bitCount; bit++) {
         int b = decodeBit(probs + m);
         m = (m << 1) + b;
         result |= (b << bit);
      }
      return result;
   }

   /**
    * Calls e(true), then makes this canvas the display's current screen when it is not already.
    */
   private void initSystem() {
      e(true);
      if (platformHandler != null && platformHandler.getCurrent() != this) {
         platformHandler.setCurrent(this);
      }
   }

   private static Display platformHandler;

   /**
    * Clearing all five masks means no key counts as pressed, held or released after a pause, a
    * resume or while pauseTimer runs.
    */
   private static void resetInputState() {
      lastKeyState = 0;
      lastInputState = 0;
      currentInputState = 0;
      keyState = 0;
      releasedKeyState = 0;
   }

   static final void advanceCycles(int cycles) {
      cycleCount += cycles;
   }

   /**
    * Returns the bit index for a key code, or 0 when neither map has it or the maps are not built
    * yet, so unmapped keys all share bit 0.
    */
   private static byte getKeyMapping(int gameKey) {
      Integer key = new Integer(gameKey);
      if (keyMapA == null)
         return 0;
      Integer value = (Integer) keyMapA.get(key);
      if (value != null)
         return value.byteValue();
      value = (Integer) keyMapB.get(key);
      if (value != null)
         return value.byteValue();
      return 0;
   }

   /**
    * The entry count is the gap to the next segment's first index, or to indexEnd for the last
    * segment; count + 1 little-endian offsets are then read from the stream's current position.
    * Example: starts {0, 40} and indexEnd 100 give segment 1 sixty entries and 61 offsets.
    */
   private static void loadSegmentOffsets() {
      int count;
      if (currentSegment == segmentCount - 1)
         count = indexEnd - segmentStarts[currentSegment];
      else
         count = segmentStarts[currentSegment + 1] - segmentStarts[currentSegment];
      entryOffsets = new int[count + 1];
      for (int i = 0; i < count + 1; i++)
         entryOffsets[i] = ((readByteFromArchive() & 0xFF))
               | ((readByteFromArchive() & 0xFF) << 8)
               | ((readByteFromArchive() & 0xFF) << 16)
               | ((readByteFromArchive() & 0xFF) << 24);
   }

   private static final void closeArchive() {
      if (archiveStream != null) {
         try {
            archiveStream.close();
         } catch (Exception ex1) {
         }
         archiveStream = null;
      }
      archiveReadPos = 0;
   }

   private static int cycleCount;

   // Reads an archive entry, decoding it with LZMA when it is flagged as compressed
   private static byte[] decompressSegment(int setIndex) {
      // The entry's first byte has already been consumed by seekSegment, so dataLength covers only
      // the payload.
      int dataLength = seekSegment(setIndex);
      byte[] result;
      if (compressedFlag) {
         result = null;
         try {
            InputStream is = archiveStream;
            // The extra last byte is set to 0xFF below so normalization has a byte to read if it
            // runs past the stored data.
            byte[] buffer = new byte[dataLength + 1];
            readStreamFully(is, buffer, 0, dataLength);
            int newSize = 0;
            // Bytes 5-8 of the header give the decompressed size, little-endian; bytes 1-4 and
            // 9-12 are skipped, so decoding starts at byte 13.
            for (int i = 0; i < 4; i++)
               newSize += (buffer[i + 5] & 0xFF) << (i << 3);
            // The property byte packs pb * 45 + lp * 9 + lc. Example: 93 gives pb 2, lp 0 and lc
            // 3, so 768 << 3 + 1846 = 7990 probabilities.
            int sb = buffer[0] & 0xFF;
            int pb = sb / 45;
            int rem = sb % 45;
            int lp = rem / 9;
            int lc = rem % 9;
            int numProbs = (768 << (lc + lp)) + 1846;
            outputBuffer = new byte[newSize];
            probabilities = new short[numProbs];
            int estimatedProbs = (768 << (lc + lp)) + 1846;
            short[] localProbs = probabilities;
            int posBitsMask = (1 << pb) - 1;
            int literalPosMask = (1 << lp) - 1;
            if ((numProbs << 1) >= (estimatedProbs << 1)) {
               for (int i = 0; i < estimatedProbs; i++)
                  localProbs[i] = 1024;
               int inputLen = buffer.length;
               rangeCoderInput = buffer;
               inputLength = inputLen;
               inputPos = 13;
               rangeCode = 0L;
               rangeValue = 4294967295L;
               buffer[inputLength - 1] = -1;
               // The first five bytes after the header fill rangeCode before any bit is decoded.
               for (int i = 0; i < 5; i++) {
                  rangeCode = (rangeCode << 8)
                        | (rangeCoderInput[inputPos++] & 0xFF);
               }
               int outPos = 0;
               int lastDist3 = 1;
               int lastDist2 = 1;
               int lastDist1 = 1;
               int state = 0;
               int lastDist0 = 1;
               int lastByte = 0;
               int hasLastByte = 0;
               // Probability layout: 0 match flags by state and posState, 192-228 repeat flags,
               // 240 short-repeat flags, 432 distance slots, 688 and 802 distance bits, 818 match
               // lengths, 1332 repeat lengths, 1846 onward literal tables of 768 each.
               while (outPos < newSize) {
                  int posState = outPos & posBitsMask;
                  if (decodeBit((state << 4) + 0 + posState) == 0) {
                     // The literal table is chosen by the top lc bits of the previous byte and the
                     // low lp bits of the position.
                     int probsBase = (((lastByte & 0xFF) >> (8 - lc)) + ((outPos & literalPosMask) << lc)) * 768 + 1846;
                     if (state < 4)
                        state = 0;
                     else if (state < 10)
                        state -= 3;
                     else
                        state -= 6;
                     // Right after a match the literal is decoded against the byte at lastDist0:
                     // each of its bits picks one of two sub-tables until a decoded bit differs,
                     // after which plain decoding finishes the byte.
                     if (hasLastByte != 0) {
                        byte byteVal = outputBuffer[outPos - lastDist0];
                        int symb = 1;
                        do {
                           int b = (byteVal >> 7) & 1;
                           byteVal <<= 1;
                           int bit = decodeBit(((b + 1) << 8) + probsBase + symb);
                           symb = (symb << 1) | bit;
                           if (b != bit) {
                              while (symb < 256) {
                                 symb = decodeBit(symb + probsBase) | (symb << 1);
                              }
                              break;
                           }
                        } while (symb < 256);
                        lastByte = symb & 0xFF;
                        hasLastByte = 0;
                     } else {
                        int symb = 1;
                        do {
                           int shifted = symb << 1;
                           symb = decodeBit(symb + probsBase) | shifted;
                        } while (symb < 256);
                        lastByte = symb & 0xFF;
                     }
                     outputBuffer[outPos] = (byte) lastByte;
                     outPos++;
                     continue;
                  }
                  int len;
                  if (decodeBit(state + 192) == 1) {
                     if (decodeBit(state + 204) == 0) {
                        // A short repeat copies one byte from lastDist0 without decoding a length.
                        if (decodeBit((state << 4) + 240 + posState) == 0) {
                           state = state < 7 ? 9 : 11;
                           lastByte = outputBuffer[outPos - lastDist0] & 0xFF;
                           outputBuffer[outPos] = (byte) lastByte;
                           outPos++;
                           hasLastByte = 1;
                           continue;
                        }
                     } else {
                        // The repeat flags choose which older distance moves to the front; the
                        // others shift back one place.
                        if (decodeBit(state + 216) != 0) {
                           if (decodeBit(state + 228) != 0) {
                              int temp = lastDist2;
                              lastDist2 = lastDist3;
                              lastDist3 = temp;
                           }
                           int temp = lastDist1;
                           lastDist1 = lastDist2;
                           lastDist2 = temp;
                        }
                        int temp = lastDist0;
                        lastDist0 = lastDist1;
                        lastDist1 = temp;
                     }
                     len = decodeDistance(1332, posState);
                     state = state < 7 ? 8 : 11;
                  } else {
                     state = state < 7 ? 7 : 10;
                     len = decodeDistance(818, posState);
                     // The distance slot uses one of four 64-entry tables picked by the length
                     // symbol, capped at 3.
                     int distPos = decodeBits(((len < 4 ? len : 3) << 6) + 432, 6);
                     // Slots 0-3 are the distance itself. Higher slots give distBits = slot / 2 -
                     // 1 and base (2 | slot & 1) << distBits; example: slot 9 gives base 24 plus 3
                     // decoded bits, 24..31.
                     if (distPos >= 4) {
                        int distBits = (distPos >> 1) - 1;
                        int distBase = ((distPos & 1) | 2) << distBits;
                        if (distPos < 14) {
                           distPos = decodeBitTree(distBase + 688 - distPos - 1, distBits) + distBase;
                        } else {
                           // Slots 14 and up take their middle bits at a fixed probability of one
                           // half, worked on local copies of the range state, then 4 low bits from
                           // the table at 802.
                           long rv = rangeValue;
                           long rc = rangeCode;
                           int temp = 0;
                           for (int i = distBits - 4; i > 0; i--) {
                              rv >>= 1;
                              temp <<= 1;
                              if (rc >= rv) {
                                 rc -= rv;
                                 temp |= 1;
                              }
                              if (rv < 16777216L) {
                                 rv <<= 8;
                                 rc = ((rc << 8) | (rangeCoderInput[inputPos++] & 0xFF));
                              }
                           }
                           rangeValue = rv;
                           rangeCode = rc;
                           distPos = (temp << 4) + distBase + decodeBitTree(802, 4);
                        }
                     }
                     // Stored distances are one more than the decoded value, so outPos - lastDist0
                     // points at the byte to copy.
                     distPos++;
                     lastDist3 = lastDist2;
                     lastDist2 = lastDist1;
                     lastDist1 = lastDist0;
                     lastDist0 = distPos;
                  }
                  // Length symbols start at a minimum match of 2; the copy also stops at newSize
                  // so the output never overruns.
                  len += 2;
                  while (true) {
                     lastByte = outputBuffer[outPos - lastDist0] & 0xFF;
                     outputBuffer[outPos++] = (byte) lastByte;
                     len--;
                     if (len <= 0 || outPos >= newSize)
                        break;
                  }
                  hasLastByte = 1;
               }
            }
            // The decoder buffers are dropped before returning, and archiveReadPos is advanced
            // here because readStreamFully does not move it.
            probabilities = null;
            rangeCoderInput = null;
            System.gc();
            archiveReadPos += dataLength;
            result = outputBuffer;
            outputBuffer = null;
         } catch (Exception e) {
         }
      } else {
         result = new byte[dataLength];
         readArchiveFully(result, 0, result.length);
      }
      return result;
   }

   /**
    * archiveReadPos advances even when the read fails, keeping it equal to the number of bytes
    * requested from the stream.
    */
   private static int readByteFromArchive() {
      int b = 0;
      try {
         b = archiveStream.read();
      } catch (Exception e) {
      }
      archiveReadPos++;
      return b;
   }

   private static int readShortFromArchive() {
      return (readByteFromArchive() & 0xFF)
            | ((readByteFromArchive() & 0xFF) << 8);
   }

   /**
    * Closes the store and clears the field so the next openRecord starts fresh; close errors are
    * ignored.
    */
   private static void releaseRecord() {
      if (recordStore != null) {
         try {
            if (false)
               throw (javax.microedition.rms.RecordStoreException) null;
            recordStore.closeRecordStore();
         } catch (javax.microedition.rms.RecordStoreException ex) {
         }
         recordStore = null;
      }
   }

   private static javax.microedition.rms.UncheckedRecordStore recordStore;

   /**
    * Finds the file holding a global entry, opens it if needed, moves to the entry and reads its
    * flag byte. Example: starts {0, 40, 80} and target 55 pick segment 1 and local entry 15.
    * Returns the payload length without the flag byte, 0 for an empty entry.
    */
   private static int seekSegment(int targetIndex) {
      int segment = segmentCount - 1;
      while (segment >= 0 && segmentStarts[segment] > targetIndex)
         segment--;
      if (currentSegment != segment) {
         currentSegment = segment;
         releaseStream();
         if (currentSegment == 0) {
            String path = archiveName;
            archiveName = null;
            // Clearing archiveName makes setArchive reopen and reread the header together with
            // segment 0's offsets.
            setArchive(path);
         } else {
            archiveStream = openSegmentStream(archiveName + "."
                  + currentSegment);
            loadSegmentOffsets();
         }
      } else if (archiveStream == null) {
         if (currentSegment == 0) {
            String path = archiveName;
            archiveName = null;
            setArchive(path);
         } else
            archiveStream = openSegmentStream(archiveName + "."
                  + currentSegment);
      }
      targetIndex -= segmentStarts[currentSegment];
      int offset = entryOffsets[targetIndex];
      int dataLength = entryOffsets[targetIndex + 1] - entryOffsets[targetIndex];
      // The stream only moves forward, so a target behind the current position reopens the file
      // and skips the full offset from its start.
      if (archiveReadPos != offset) {
         if (archiveReadPos > offset) {
            closeArchive();
            if (currentSegment == 0)
               archiveStream = openSegmentStream(archiveName);
            else
               archiveStream = openSegmentStream(archiveName + "."
                     + currentSegment);
         } else
            offset -= archiveReadPos;
         skipBytes(offset);
      }
      compressedFlag = false;
      if (dataLength > 0) {
         flagByte = readByteFromArchive() & 0xFF;
         // Flag values of 127 and up mark a compressed entry; the remainder is kept in flagByte.
         if (flagByte >= 127) {
            flagByte -= 127;
            compressedFlag = true;
         }
         dataLength--;
      }
      return dataLength;
   }

   /**
    * Mode 3 adds the count to archiveReadPos up front and uses skip; other modes read through a
    * 256-byte scratch buffer, where readArchiveFully advances the position itself.
    */
   private static void skipBytes(int count) {
      if (count != 0) {
         if (loadMode == 3) {
            archiveReadPos += count;
            while (count > 0) {
               try {
                  count -= archiveStream.skip(count);
               } catch (Exception e) {
                  return;
               }
            }
         } else {
            if (skipBuffer == null)
               skipBuffer = new byte[256];
            while (count > 256) {
               readArchiveFully(skipBuffer, 0, 256);
               count -= 256;
            }
            if (count > 0)
               readArchiveFully(skipBuffer, 0, count);
         }
      }
   }

   /**
    * Decodes every string of the set once, then frees the raw bytes and offsets. The cache is
    * stored only after the loop, because getStringAt reads the raw data while stringCache[segment]
    * is still null.
    */
   private static void cacheSegmentStrings(int segment) {
      if (segmentSizes[segment] == 0)
         return;
      String[] cache = new String[segmentSizes[segment]];
      for (int i = 0; i < segmentSizes[segment]; i++) {
         cache[i] = getStringAt((segment << 10) + i);
      }
      stringCache[segment] = cache;

      stringOffsets[segment] = null;
      segmentData[segment] = null;
      System.gc();
   }

   /**
    * Called once per painted frame with currentGraphics and baseGraphics set; an exception from it
    * sets runState to -1, which ends the run loop.
    */
   abstract void onUpdate();

   @Override
   protected void a(int keyCode) {
      int gameKey = getKeyMapping(keyCode);
      int value = 1 << gameKey;
      keyState |= value;
      currentInputState |= value;
   }

   @Override
   public void a(int w, int h) {
      screenWidth = w;
      screenHeight = h;
   }

   private static boolean loadingFlag = false;

   @Override
   public void a(Command cmd) {
      super.a(cmd);
   }

   @Override
   public void a(Graphics g) {
      activeGraphics = g;
      if (!paused && !busy) {
         busy = true;

         lastKeyState = keyState;
         lastInputState = currentInputState;
         keyState = 0;
         releasedKeyState = 0;
         // While pauseTimer runs, input is wiped every frame, so onUpdate sees no keys.
         if (pauseTimer > 0) {
            if (pauseTimer != Integer.MAX_VALUE)
               pauseTimer -= frameTime;
            resetInputState();
         }
         frameStart = System.currentTimeMillis();
         frameTime = (int) (frameStart - lastFrameMillis);
         if (frameTime < 0) {
            frameTime = 0;
         }
         if (frameTime > 1000) {
            frameTime = 1000;
         }
         lastFrameMillis = frameStart;
         totalElapsed += frameTime;
         frameCount++;
         try {
            baseGraphics = g;
            currentGraphics = g;
            onUpdate();
         } catch (Exception e) {
            runState = -1;
         }
         busy = false;

         // activeGraphics is set for every callback but cleared only after a frame has run.
         activeGraphics = null;
      }
   }

   /**
    * Starts only when stopped, resets the size to 480 by 800 and seeds the shared Random with the
    * current time.
    */
   protected final void startThread() {
      if (runState < 0) {
         screenWidth = 480;
         screenHeight = 800;
         long now = System.currentTimeMillis();
         if (random == null) {
            random = new Random(now);
         } else {
            random.setSeed(now);
         }
         runState = 0;
         new Thread(this).start();
      }
   }

   @Override
   protected void b(int keyCode) {
      int gameKey = getKeyMapping(keyCode);
      int value = 1 << gameKey;
      releasedKeyState |= value;
      currentInputState &= ~value;
   }

   static final boolean debugFlag = false;

   private static boolean viewReady = false;

   /**
    * Resets all timestamps to now so the first frame after a resume does not count the paused
    * time, calls B() when no frame is running, and clears input.
    */
   protected final void resumeGame() {
      if (paused) {
         long now = System.currentTimeMillis();
         frameStart = now;
         lastFrameMillis = now;
         lastTickTime = now;
         paused = false;
         initSystem();
         if (!busy) {
            B();
         }
         resetInputState();
      }
   }

   @Override
   protected void d(int keyCode, int gameAction) {
   }

   @Override
   public void e() {
      startOnce();
   }

   @Override
   protected void e(int key, int action) {
   }

   @Override
   public void f() {
      resumeGame();
   }

   @Override
   protected void f(int keyCode, int repeatedKeyCode) {
   }

   @Override
   public void run() {
      try {
         initSystem();
         // Clearing busy here lets paint callbacks run frames only once this thread has started.
         busy = false;
         while (runState >= 0) {
            if (!paused) {
               B();
               C();
               long reference = System.currentTimeMillis();
               lastTickTime = Math.min(lastTickTime, reference);
               if (frameSleepMs >= 0) {
                  if (frameSleepMs == 0) {
                     Thread.yield();
                  } else {
                     Thread.sleep(frameSleepMs);
                  }
               } else {
                  while (reference - lastTickTime < minFrameMs) {
                     Thread.yield();
                     reference = System.currentTimeMillis();
                     lastTickTime = Math.min(lastTickTime, reference);
                  }
               }
               lastTickTime = System.currentTimeMillis();
            } else {
               lastTickTime = Math.min(lastTickTime,
                     System.currentTimeMillis());
               Thread.yield();
            }
         }
      } catch (Exception e) {
         runState = -1;
      }
      stringTable = null;
      System.gc();
      midlet.notifyDestroyed();
   }

}
