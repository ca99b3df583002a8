/*
 * Wraps an Android Bitmap as the image type that Graphics draws. Static factories decode streams,
 * assets and byte arrays, or build blank and pixel-array bitmaps, and the named methods forward to
 * single-letter ones. Two static flags, set together by setModes, choose 16-bit formats for new
 * images and allow the bitmap to be freed through equals. getGraphics hands out one Graphics per
 * image and rolls its canvas back to a saved level on each call.
 */
package javax.microedition.androidwrapper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Log;

import com.solsatra.android.wrapper.ResourceHelper;

import java.io.IOException;
import java.io.InputStream;

/**
 * Image wrapper around an Android Bitmap. width and height hold the size it had when the wrapper was built.
 */
public class Image {
	
	/**
	 * May be replaced by a mutable copy during Graphics drawRegion, or set to null when freed
	 * through equals.
	 */
	public Bitmap bitmap;
	private Graphics graphics;
	/**
	 * Fixed at construction; these values do not follow later replacement of bitmap.
	 */
	public final int width, height;
	/**
	 * Canvas save level recorded by the last call to a(), and restored to on the next call.
	 */
	private int saveCount;

	public static boolean recycleEnabled = false;
	public static boolean rgb565Mode = false;
	
	public Image(Bitmap bitmap) {
		this.bitmap = bitmap;
		this.width = bitmap.getWidth();
		this.height = bitmap.getHeight();
	}
	
	/**
	 * The new blank image is filled with opaque white.
	 */
	public static Image a(int width, int height) {
		// Flag rgb565Mode chooses RGB_565 over ARGB_8888 for new blank images.
		Bitmap bitmap = Bitmap.createBitmap(width, height, rgb565Mode ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFFFFFFFF);
		return new Image(bitmap);
	}
	
	public static Image createImage(InputStream is) {
		return new Image(BitmapFactory.decodeStream(is));
	}
	
	/**
	 * The asset stream is closed in finally, even if decoding throws.
	 */
	public static Image a(String name) {
		InputStream is = ResourceHelper.openAsset(name);
		try {
			return new Image(BitmapFactory.decodeStream(is));
		} finally {
			try {
				is.close();
			} catch(IOException e) {
				Log.d("Image", "createImage: couldn't close asset stream.");
			}
		}
	}
	
	/**
	 * Builds a new wrapper around the same Bitmap object; no pixels are copied here.
	 */
	public static Image createImage(Image source) {
		return new Image(source.bitmap);
	}
	
	public static Image createImage(Image source, int x, int y, int width, int height, int transform) {
		return new Image(Bitmap.createBitmap(source.bitmap, x, y, width, height, null, false));
	}
	
	public static Image createImage(byte[] data, int offset, int length) {
		return new Image(BitmapFactory.decodeByteArray(data, offset, length));
	}
	
	/**
	 * Uses ARGB_8888 by default; in rgb565Mode it uses RGB_565, or ARGB_4444 when alpha is needed.
	 * Without processAlpha, the first width*height entries are copied with alpha forced to 0xFF,
	 * so the caller's array is left unchanged.
	 */
	public static Image a(int[] rgbData, int width, int height, boolean processAlpha) {
		Bitmap.Config config = Bitmap.Config.ARGB_8888;
		if(rgb565Mode) {
			config = Bitmap.Config.RGB_565;
			if(processAlpha) {
				config = Bitmap.Config.ARGB_4444;
			}
		}
		if(!processAlpha) {
			int[] opaque = new int[width * height];
			for(int i = 0; i < opaque.length; i++) {
				opaque[i] = rgbData[i] | 0xFF000000;
			}
			rgbData = opaque;
		}
		return new Image(Bitmap.createBitmap(rgbData, width, height, config));
	}
	
	public static void setModes(boolean setRgb565Mode, boolean setRecycleEnabled) {
		rgb565Mode = setRgb565Mode;
		recycleEnabled = setRecycleEnabled;
	}
	
	public Bitmap getRegionBitmap(int x, int y, int width, int height) {
		return Bitmap.createBitmap(bitmap, x, y, width, height);
	}
	
	/**
	 * Only mutable bitmaps can be drawn on. One Graphics is reused per image, and each call first
	 * restores the canvas to the state saved last time.
	 */
	public Graphics a() {
		if(!bitmap.isMutable()) {
			throw new IllegalStateException();	
		}
		if(graphics == null) {
			graphics = new Graphics(new Canvas(bitmap));
			saveCount = graphics.canvas.save();
		} else {
			if(saveCount>0) {
				graphics.canvas.restoreToCount(saveCount);
			}
			saveCount = graphics.canvas.save();
		}
		return graphics;
	}
	
	public void a(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height) {
		this.bitmap.getPixels(rgbData, offset, scanlength, x, y, width, height);
	}
	
	public int b() {
		return width;
	}
	
	public int c() {
		return height;
	}
	
	public boolean isMutable() {
		return bitmap.isMutable();
	}
	
	/**
	 * When recycleEnabled is set and o is the same String instance as this literal, the bitmap is
	 * recycled and dropped, and is also dropped if recycling throws. The result is always the
	 * identity comparison from Object.equals.
	 */
	@Override
	public boolean equals(Object o) {
		boolean eq = super.equals(o);
		if(recycleEnabled && o == "freeBitmap") {
			if(bitmap!=null&&!bitmap.isRecycled()) {
				try {
					bitmap.recycle();
					bitmap = null;
				} catch(Exception e) {
					Log.d("Image", "freeBitmap: couldn't recycle bitmap.");
					if(ResourceHelper.debugMode) {
						e.printStackTrace();
					}
					bitmap = null;
				}
			}
		}
		return eq;
	}
	
	public static Image createImage(String name) {
		return a(name);
	}

	public static Image createImage(int width, int height) {
		return a(width, height);
	}

	public static Image createRGBImage(int[] rgbData, int width, int height, boolean processAlpha) {
		return a(rgbData, width, height, processAlpha);
	}

	public Graphics getGraphics() {
		return a();
	}

	public void getRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height) {
		a(rgbData, offset, scanlength, x, y, width, height);
	}

	public int getWidth() {
		return b();
	}

	public int getHeight() {
		return c();
	}
	
}
