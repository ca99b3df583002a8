/*
 * Implements the javax.microedition drawing calls on top of an Android Canvas. The public named
 * methods forward to single-letter methods, which set up one shared Paint through getPaint and
 * then issue Canvas calls. Colour, font, translation totals and the clip rectangle are kept in
 * fields, so the getters report them without querying the canvas. setCanvas, or the Canvas
 * constructor, must run before any drawing, because every draw call dereferences canvas. scale and
 * setClip both write clipSaveCount, the save level that setClip restores to before it pushes a new
 * clip.
 */
package javax.microedition.androidwrapper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.Log;

/**
 * Drawing surface over an Android Canvas, with one shared Paint reused by every draw call. Colour
 * is kept as 24-bit RGB in color.
 */
public class Graphics {
	
	// anchor bit flags, combined with bitwise or
	
	public static final int b=0;
	public static final int c = 1; // horizontal center
	public static final int d = c;
	public static final int e = 2; // vertical center
	public static final int f = 4; // left
	public static final int g = 8; // right
	public static final int h = 16; // top
	public static final int i = 32; // bottom
	public static final int j = 64;

	public static final int HCENTER = c;
	public static final int VCENTER = e;
	public static final int LEFT = f;
	public static final int RIGHT = g;
	public static final int TOP = h;
	public static final int BOTTOM = i;
	public static final int BASELINE = j;

	// paint styles
	private static final int FILL = 0; // fill
	private static final int STROKE = 1; // stroke
	public static boolean useCanvasTransforms = true;
	// Save count of the last clip, per canvas: an image's clip must not restore the screen's canvas.
	private int clipSaveCount = -1;
	/**
	 * Holds only the low 24 bits; the opaque alpha byte is added only when the value is pushed to
	 * the Paint.
	 */
	private int color;
	public Canvas canvas;
	public Bitmap bitmap;
	private Font font;
	private Paint paint;
	/**
	 * The clip fields are written by d, clipRect and setCanvas; canvasWidth and canvasHeight are
	 * the bounds that d trims requests against.
	 */
	private int clipWidth, clipHeight, canvasWidth, canvasHeight, clipX, clipY;
	/**
	 * One-element buffer that lets drawChar pass a single char to drawChars without allocating.
	 */
	private char[] charBuffer;
	/**
	 * Reused by drawRoundRect and fillRoundRect, so no RectF is allocated per call.
	 */
	private RectF roundRect;
	private Path trianglePath;
	/**
	 * Set by setStrokeStyle and returned by getStrokeStyle and p; the draw methods choose their
	 * Paint style themselves.
	 */
	private byte strokeStyle;
	/**
	 * Running totals of every non-zero translation applied through a(int, int).
	 */
	private int translateX = 0, translateY = 0;
	
	// flip the pixels horizontal (used for flipping images)
	private static int[] flipHorizontal(int[] pixels, int width, int height) {
		int[] result = new int[pixels.length];
		for(int y = 0; y < height; y++) {
			for(int x = 0; x < width; x++) {
				result[(y*width)+x] = pixels[(y*width) + (width-x-1)];
			}
		}
		return result;
	}

	/**
	 * Reconfigures and returns the single shared Paint, so the colour, font and text alignment set
	 * earlier carry over; any style other than STROKE yields FILL.
	 */
	private Paint getPaint(int style) {
		Paint paint = this.paint;
		paint.setAntiAlias(true);
		paint.setStyle(style == STROKE ? Paint.Style.STROKE : Paint.Style.FILL);
		return paint;
	}

	/**
	 * Leaves canvas null, so setCanvas must be called before any draw or clip method.
	 */
	public Graphics() {
		init();
	}

	public Graphics(Canvas canvas) {
		setCanvas(canvas);
		init();
	}

	/**
	 * Gives the Paint a 1-pixel, square-capped stroke; the default font is stored but only setFont
	 * applies a font to the Paint.
	 */
	private void init() {
		paint = new Paint();
		paint.setDither(false);
		paint.setStrokeWidth(1);
		paint.setStrokeCap(android.graphics.Paint.Cap.SQUARE);
		font = Font.getDefaultFont();
		charBuffer = new char[1];
		roundRect = new RectF();
		trianglePath = new Path();
	}

	public int getColor() {
		return color;
	}

	/**
	 * Reuses charBuffer to pass the char as an array of length one.
	 */
	public void drawChar(char ch, int x, int y, int anchor) {
		charBuffer[0] = ch;
		drawChars(charBuffer, 0, 1, x, y, anchor);
	}

	/**
	 * Saves before scaling and records that save count in clipSaveCount; a later d restores to it
	 * but reapplies the current matrix, so the scale itself carries over.
	 */
	public void scale(float sx, float sy) {
		clipSaveCount = canvas.save();
		canvas.scale(sx, sy);
	}

	/**
	 * Masks off the alpha byte: a(0x80123456) stores 0x123456, and the Paint gets the opaque
	 * 0xFF123456.
	 */
	public void a(int rgb) {
		color = rgb & 0x00FFFFFF;
		paint.setColor(0xFF000000|color);
	}

	public void a(int sx, int sy) {
		// Zero offsets skip the canvas call; translateX and translateY keep the running total of all translations.
		if((sx | sy) != 0) {
			translateX += sx;
			translateY += sy;
			canvas.translate(sx, sy);
		}
	}

	/**
	 * A component outside 0..255 leaves a bit set after the shift and throws; r=256 gives
	 * 256>>8=1, and a negative value keeps its sign bits.
	 */
	public void setColor(int r, int g, int b) {
		if(((r|g|b) >> 8) != 0) {
			throw new IllegalArgumentException();
		}
		color = (r << 16) | (g << 8) | b;
		paint.setColor(0xFF000000|color);
	}

	/**
	 * Equal endpoints fall back to a 1x1 filled rectangle. Otherwise the endpoints are ordered so
	 * the stroke starts at the one with the smaller or equal y.
	 */
	public void a(int x1, int y1, int x2, int y2) {
		if(x1 == x2 && y1 == y2) {
			c(x1, y1, 1, 1);
		} else {
  		Paint paint = getPaint(STROKE);
  		int x, y, lx, ly;
  		if(y1 > y2) {
  			x = x1;
  			y = y1;
  			lx = x2;
  			ly = y2;
  		} else {
  			x = x2;
  			y = y2;
  			lx = x1;
  			ly = y1;
  		}
  		// the +0.5f offsets place the line on pixel centers
  		canvas.drawLine(lx+0.5f, ly+0.5f, x+0.5f, y+0.5f, paint);
		}
	}

	/**
	 * Negates the angles to turn counter-clockwise degrees from 3 o'clock into Android's clockwise
	 * ones: start 90 with arc 90 becomes start 270 with sweep -90, which is the upper-left
	 * quarter.
	 */
	public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		Paint paint = getPaint(STROKE);
		RectF rect = new RectF(x, y, x+width, y+height);
		canvas.drawArc(rect, 360-startAngle, -arcAngle, false, paint);
	}

	// no-op
	public void a(int x, int y, int width, int height, int startAngle, int arcAngle, int argbColor) {
	}

	/**
	 * The clip size starts as the full canvas size; clipX and clipY are left as they were.
	 */
	public void setCanvas(Canvas canvas) {
		this.canvas = canvas;
		clipWidth = canvas.getWidth();
		clipHeight = canvas.getHeight();
		// The full canvas size is kept in canvasWidth and canvasHeight as the bound that later clip requests are
		// trimmed against.
		canvasWidth = canvas.getWidth();
		canvasHeight = canvas.getHeight();
	}

	/**
	 * Draws the whole string; a null str throws on str.length().
	 */
	public void a(String str, int x, int y, int anchor) {
		drawSubstring(str, 0, str.length(), x, y, anchor);
	}

	/**
	 * An anchor with no vertical bit defaults to TOP, and one with no horizontal bit defaults to
	 * LEFT. For the Paint alignment LEFT wins over RIGHT, and RIGHT over HCENTER. ascent is
	 * negative, so TOP moves y down by the ascent: ascent -12 with y=10 gives y=22. VCENTER moves
	 * y by half of it, and BOTTOM and BASELINE leave y on the baseline. The alignment set here
	 * stays on the shared Paint.
	 */
	public void drawSubstring(String str, int start, int count, int x, int y, int anchor) {
		if((anchor & (h|i|e|j)) == 0) {
			anchor |= h;
		}
		if((anchor & (f|d|g)) == 0) {
			anchor |= f;
		}
		if((anchor & f) != 0) {
			paint.setTextAlign(Paint.Align.LEFT);
		} else if((anchor & g) != 0) {
			paint.setTextAlign(Paint.Align.RIGHT);
		} else if((anchor & c) != 0) {
			paint.setTextAlign(Paint.Align.CENTER);
		}
		if((anchor & h) != 0) {
			y = (int)(y - paint.ascent());
		} else if((anchor & e) != 0) {
			y = (int)(y - paint.ascent() / 2f);
		}
		canvas.drawText(str, start, count, x, y, getPaint(FILL));
	}

	/**
	 * A null font means the default font; it is applied to the shared Paint, so all later text
	 * uses it.
	 */
	public void setFont(Font font) {
		if(font == null) {
			font = Font.getDefaultFont();
		}
		this.font = font;
		font.applyToPaint(paint);
	}

	/**
	 * RIGHT and BOTTOM shift by the full size, HCENTER and VCENTER by half: with width 10, x=50
	 * and HCENTER, the image is drawn at x=45.
	 */
	public void a(Image image, int x, int y, int anchor) {
		Paint paint = getPaint(FILL);
		int width = image.getWidth(), height = image.getHeight();
		if((anchor & g) != 0) {
			x -= width;
		}
		if((anchor & i) != 0) {
			y -= height;
		}
		if((anchor & e) != 0) {
			y = y-height/2;
		}
		if((anchor & c) != 0) {
			x = x-width/2;
		}
		canvas.drawBitmap(image.bitmap, x, y, paint);
	}

	/**
	 * Draws a width x height region of the image with one of transforms 0..7. Either a canvas
	 * transform is used, or, when useCanvasTransforms is false, a pixel flip plus rectangle mapping.
	 */
	public void a(Image image, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest, int anchor) {
		if(width <= 0 || height <= 0) {
			// nothing to draw for non-positive sizes
			return;
		}
		if(useCanvasTransforms) {
			if(transform != 0) {
				canvas.save();
			}
			// Transforms 0 to 3 keep the region's orientation, so the anchor offsets use width
			// across and height down; HCENTER takes precedence over RIGHT, and VCENTER over
			// BOTTOM.
			if(transform <= 3) {
				if((anchor&d) != 0) {
					x_dest -= width >> 1;
				} else if((anchor&g) != 0) {
					x_dest -= width;
				}
				if((anchor&e) != 0) {
					y_dest -= height >> 1;
				} else if((anchor&i) != 0) {
					y_dest -= height;
				}
			} else {
				// transforms 4 to 7 swap width and height
				if((anchor&d) != 0) {
					x_dest -= height >> 1;
				} else if((anchor&g) != 0) {
					x_dest -= height;
				}
				if((anchor&e) != 0) {
					y_dest -= width >> 1;
				} else if((anchor&i) != 0) {
					y_dest -= width;
				}
			}
			// Each case rotates or mirrors the canvas about a pivot so that the transformed region
			// lands at the anchored spot. It then moves x_dest and y_dest to where the
			// untransformed origin must go. For case 2 with x_dest=10 and width=20, the pivot is
			// 30, and the bitmap is drawn over 30..50, which mirrors onto 10..30.
			switch(transform) {
				case 3:
					canvas.rotate(180f, x_dest+width, y_dest+height);
					x_dest += width;
					y_dest += height;
					break;
				case 2:
					canvas.scale(-1, 1, x_dest+width, y_dest);
					x_dest += width;
					break;
				case 0:
					break;
				case 5:
					canvas.rotate(90f, x_dest+height, y_dest);
					x_dest += height;
					break;
				case 6:
					canvas.rotate(-90f, x_dest, y_dest+width);
					y_dest += width;
					break;
				case 1:
					canvas.scale(1, -1, x_dest, y_dest+height);
					y_dest += height;
					break;
				case 4:
					canvas.rotate(-90f, x_dest, y_dest);
					canvas.scale(-1, 1, x_dest, y_dest);
					break;
				case 7:
					canvas.rotate(90f, x_dest+height, y_dest+width);
					canvas.scale(-1, 1, x_dest+height, y_dest+width);
					y_dest += width;
					x_dest += height;
					break;
			}
			// A full image is drawn directly. For a sub-region the canvas is clipped to the region
			// and the bitmap is offset by the source origin: x_src=16 and x_dest=100 place the
			// bitmap at 84, so column 16 appears at 100.
			if(width == image.width && height == image.height) {
				canvas.drawBitmap(image.bitmap,x_dest,y_dest,null);
			} else {
				canvas.save(Canvas.CLIP_SAVE_FLAG);
				canvas.clipRect(x_dest, y_dest, x_dest+width, y_dest+height, Region.Op.INTERSECT);
				canvas.drawBitmap(image.bitmap,x_dest-x_src,y_dest-y_src,null);
				canvas.restore();
			}
			// Pairs with the save taken before the transform was applied.
			if(transform != 0) {
				canvas.restore();
			}
		} else {
			// In this branch each anchor bit is applied on its own, and width and height are not
			// swapped for transforms 4 to 7.
			if((anchor&g) != 0) {
				x_dest -= width;
			}
			if((anchor&i) != 0) {
				y_dest -= height;
			}
			if((anchor&e) != 0) {
				y_dest -= height >> 1;
			}
			if((anchor&d) != 0) {
				x_dest -= width >> 1;
			}
			// These two saves are undone by the two restores that follow the draw.
			if(transform != 0) {
				canvas.save();
			}
			Paint paint = getPaint(FILL);
			canvas.save();
	
			// hack for image flipping
			boolean flippedImage = false;
			int[] oldPixelData = null;
			// For the mirrored transforms, the top-left width x height pixels of the bitmap are
			// flipped in place. An immutable bitmap is first replaced by a mutable copy, and
			// image.bitmap keeps pointing at that copy afterwards.
			if(transform == 7 || transform == 2 || transform == 1 || transform == 4) {
				oldPixelData = new int[width*height];
				image.bitmap.getPixels(oldPixelData, 0, width, 0, 0, width, height);
				if(!image.isMutable()) {
					image.bitmap = image.bitmap.copy(image.bitmap.getConfig(), true);
				}
				int[] flippedPixelData = flipHorizontal(oldPixelData, width, height);
				image.bitmap.setPixels(flippedPixelData, 0, width, 0, 0, width, height);
				flippedImage = true;
			}
			
			Rect src, dst;
			switch(transform) {
				case 0: {
					src = new Rect(x_src, y_src, x_src+width, y_src+height);
					dst = new Rect(x_dest, y_dest, x_dest+width, y_dest+height);
					break;
				}
				case 2: {
					src = new Rect(0-width-x_src, y_src, 0-width-x_src+width, y_src+height);
					dst = new Rect(x_dest, y_dest, x_dest+width, y_dest+height);
					break;
				}
				case 3: {
					src = new Rect(x_src, y_src, x_src+width, y_src+height);
					dst = new Rect(x_dest-width, y_dest+height, x_dest, y_dest+height+height);
					canvas.rotate(180f, x_dest, y_dest+height);
					break;
				}
				case 1: {
					src = new Rect(0-width-x_src, y_src, 0-width-x_src+width, y_src+height);
					dst = new Rect(x_dest-width, y_dest+height, x_dest+width-width, y_dest+height+height);
					canvas.rotate(180f, x_dest, y_dest+height);
					break;
				}
				case 4: {
					src = new Rect(0-width-x_src, y_src, 0-width-x_src+width, y_src+height);
					dst = new Rect(x_dest-width, y_dest, x_dest+width-width, y_dest+height);
					canvas.rotate(-90f, x_dest, y_dest);
					break;
				}
				case 7: {
					src = new Rect(0-width-x_src, y_src, 0-width-x_src+width, y_src+height);
					dst = new Rect(x_dest-height, y_dest, x_dest+width-height, y_dest+height);
					canvas.rotate(90f, x_dest, y_dest+height);
					break;
				}
				case 5: {
					src = new Rect(x_src, y_src, x_src+width, y_src+height);
					dst = new Rect(x_dest-height, y_dest, x_dest+width-height, y_dest+height);
					canvas.rotate(90f, x_dest, y_dest+height);
					break;
				}
				case 6: {
					src = new Rect(x_src, y_src, x_src+width, y_src+height);
					dst = new Rect(x_dest-width, y_dest, x_dest+width-width, y_dest+height);
					canvas.rotate(-90f, x_dest, y_dest);
					break;
				}
				// Transform values outside 0..7 are drawn without any transform, the same as case
				// 0.
				default: {
					src = new Rect(x_src, y_src, x_src+width, y_src+height);
					dst = new Rect(x_dest, y_dest, x_dest+width, y_dest+height);
					break;
				}
			}
			canvas.drawBitmap(image.bitmap, src, dst, paint);
			
			// Writes the saved pixels back into whatever bitmap image.bitmap now holds, which is
			// the copy if one was made above.
			if(flippedImage) {
				image.bitmap.setPixels(oldPixelData, 0, width, 0, 0, width, height);
			}
			
			// The unconditional save is undone here, then the extra save taken for a non-zero
			// transform.
			canvas.restore();
			if(transform != 0) {
				canvas.restore();
			}
		}
	}

	/**
	 * Same anchor and alignment handling as drawSubstring, but with a char array, a start offset
	 * and a length.
	 */
	public void drawChars(char[] data, int offset, int length, int x, int y, int anchor) {
		if((anchor & (h|i|e|j)) == 0) {
			anchor |= h;
		}
		if((anchor & (f|d|g)) == 0) {
			anchor |= f;
		}
		if((anchor & f) != 0) {
			paint.setTextAlign(Paint.Align.LEFT);
		} else if((anchor & g) != 0) {
			paint.setTextAlign(Paint.Align.RIGHT);
		} else if((anchor & c) != 0) {
			paint.setTextAlign(Paint.Align.CENTER);
		}
		if((anchor & h) != 0) {
			y = (int)(y - paint.ascent());
		} else if((anchor & e) != 0) {
			y = (int)(y - paint.ascent() / 2f);
		}
		canvas.drawText(data, offset, length, x, y, getPaint(FILL));
	}
	
	/**
	 * A row stride smaller in magnitude than width is logged and nothing is drawn. A negative
	 * scanlength passes when its magnitude is at least width: -10 with width 8 is drawn.
	 */
	public void a(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
		Paint paint = getPaint(FILL);
		if(Math.abs(scanlength) < width) {
			Log.e("Graphics", "DRAWRGB ERROR: "+offset+" "+scanlength+" "+x+" "+y+" "+width+" "+height+" "+processAlpha);
		} else {
			canvas.drawBitmap(rgbData, offset, scanlength, x, y, width, height, processAlpha, paint);
		}
	}

	/**
	 * color never exceeds 24 bits, so the shift yields 0..255 without masking.
	 */
	public int getRedComponent() {
		return color >> 16;
	}

	/**
	 * Sets the raw ARGB value on the Paint without updating the stored colour.
	 */
	public void setPaintColor(int rgb) {
		paint.setColor(rgb);
	}

	/**
	 * width|height is negative exactly when either value is negative, and then nothing is drawn.
	 * Both zero gives one pixel, and a single zero gives a line: width 0 with height 5 runs from y
	 * to y+5. The +0.5f centres the outline on the pixels.
	 */
	public void b(int x, int y, int width, int height) {
		int value = width|height;
		if(value < 0) {
			return;
		} else if(value == 0) {
			c(x, y, 1, 1);
		} else if(width == 0) {
			a(x, y, x, y+height);
		} else if(height == 0) {
			a(x, y, x+width, y);
		} else {
			canvas.drawRect(x+0.5f, y+0.5f, x+width+0.5f, y+height+0.5f, getPaint(STROKE));
		}
	}

	/**
	 * Uses the same angle conversion as drawArc; the true argument joins the ends to the centre,
	 * which fills a pie slice.
	 */
	public void b(int x, int y, int width, int height, int startAngle, int arcAngle) {
		Paint paint = getPaint(FILL);
		RectF rect = new RectF(x, y, x+width, y+height);
		canvas.drawArc(rect, 360-startAngle, -arcAngle, true, paint);
	}

	public int getGreenComponent() {
		return (color >> 8) & 0xFF;
	}

	/**
	 * A value outside 0..255 throws through setColor.
	 */
	public void setGrayScale(int v) {
		setColor(v, v, v);
	}

	/**
	 * No half-pixel offset, so the fill covers exactly x..x+width by y..y+height.
	 */
	public void c(int x, int y, int width, int height) {
		canvas.drawRect(x, y, x+width, y+height, getPaint(FILL));
	}

	/**
	 * The path is left open; filling joins the last point back to the first.
	 */
	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		Path path = trianglePath;
		path.reset();
		path.moveTo(x1, y1);
		path.lineTo(x2, y2);
		path.lineTo(x3, y3);
		canvas.drawPath(path, getPaint(FILL));
	}

	public int getBlueComponent() {
		return color & 0xFF;
	}

	/**
	 * Only 0 and 1 are accepted; any other value throws.
	 */
	public void setStrokeStyle(int style) {
		if(style != STROKE && style != FILL) {
			throw new IllegalArgumentException();
		}
		strokeStyle = (byte)style;
	}

	/**
	 * A negative x or y is moved to 0, and the size shrinks by the same amount; then the far edge
	 * is trimmed to the canvas. With x=-5 and width=20, the clip becomes x=0, width=15; with
	 * canvasWidth 100, x=90 and width 20 gives clipWidth 10.
	 */
	public void d(int x, int y, int width, int height) {
		try {
			if(x < 0) {
				width = x+width;
				x = 0;
			}
			if(y < 0) {
				height += y;
				y = 0;
			}
			clipX = x;
			clipY = y;
			clipWidth = x+width >= canvasWidth ? canvasWidth-x : width;
			clipHeight = y+height < canvasHeight ? height : canvasHeight-y;
			// The matrix is captured before the restore and reapplied after the new save, so
			// translations and scales survive the restore.
			Matrix matrix = canvas.getMatrix();
			
			try {
				// A restore happens only when an earlier save was recorded; -1 means there is none
				// yet.
				if(clipSaveCount>0) {
					canvas.restoreToCount(clipSaveCount);
				}
			} catch(Exception e) {
				Log.e("SetClip ERROR", "SetClip() canvas.restore Exception!!!");
			}
			
			clipSaveCount = canvas.save();
			canvas.setMatrix(matrix);
			// The restore above already dropped the previous clip, so intersecting sets it anew.
			canvas.clipRect(clipX, clipY, clipX+clipWidth, clipY+clipHeight);
		} catch(Exception e) {
			Log.e("SetClip ERROR", e.getMessage());
		}
	}

	/**
	 * The arc width and height are diameters, so they are halved to get the corner radii that
	 * Android expects.
	 */
	public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		RectF rect = roundRect;
		rect.set(x+0.5f, y+0.5f, x+width+0.5f, y+height+0.5f);
		canvas.drawRoundRect(rect, arcWidth*0.5f, arcHeight*0.5f, getPaint(STROKE));
	}

	public int e() {
		return color;
	}

	public int getDisplayColor(int a) {
		return a;
	}

	/**
	 * A negative width or height collapses the rectangle to an empty one at (x, y). The request is
	 * intersected with the current clip, and the stored clip is read back from the canvas, so it
	 * reflects the intersection.
	 */
	public void clipRect(int x, int y, int width, int height) {
		if((width|height) < 0) {
			width = height = 0;
		}
		canvas.clipRect(x, y, width+x, height+y);
		clipX = canvas.getClipBounds().left;
		clipY = canvas.getClipBounds().top;
		clipWidth = canvas.getClipBounds().right-clipX;
		clipHeight = canvas.getClipBounds().bottom-clipY;
	}

	public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		RectF rect = roundRect;
		rect.set(x+0.5f, y+0.5f, x+width+0.5f, y+height+0.5f);
		canvas.drawRoundRect(rect, arcWidth*0.5f, arcHeight*0.5f, getPaint(FILL));
	}

	/**
	 * The integer weights add up to 65536, so >>16 divides by it: white (255, 255, 255) gives 255.
	 */
	public int getGrayScale() {
		return (19661 * getRedComponent() + 38666 * getGreenComponent() + 7209 * getBlueComponent()) >> 16;
	}

	public Font getFont() {
		return font;
	}

	public int getStrokeStyle() {
		return strokeStyle;
	}

	public int i() {
		return translateX;
	}

	public int j() {
		return translateY;
	}

	public int l() {
		return clipWidth;
	}

	public int k() {
		return clipHeight;
	}
	
	public int m() {
		return clipX;
	}
	
	public int n() {
		return clipY;
	}

	/**
	 * Pops one canvas save level and lowers clipSaveCount to match.
	 */
	public void o() {
		if(clipSaveCount>0) {
			canvas.restore();
			--clipSaveCount;
		}
	}

	public int p() {
		return strokeStyle;
	}


	/**
	 * From here on, the named methods forward to the single-letter implementations above.
	 */
	public void setColor(int rgb) {
		a(rgb);
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		a(x1, y1, x2, y2);
	}

	public void drawRect(int x, int y, int width, int height) {
		b(x, y, width, height);
	}

	public void fillRect(int x, int y, int width, int height) {
		c(x, y, width, height);
	}

	public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		b(x, y, width, height, startAngle, arcAngle);
	}

	public void drawString(String str, int x, int y, int anchor) {
		a(str, x, y, anchor);
	}

	public void drawImage(Image image, int x, int y, int anchor) {
		a(image, x, y, anchor);
	}

	public void drawRegion(Image image, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest, int anchor) {
		a(image, x_src, y_src, width, height, transform, x_dest, y_dest, anchor);
	}

	public void drawRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
		a(rgbData, offset, scanlength, x, y, width, height, processAlpha);
	}

	public void setClip(int x, int y, int width, int height) {
		d(x, y, width, height);
	}

	public int getClipX() {
		return m();
	}

	public int getClipY() {
		return n();
	}

	public int getClipWidth() {
		return l();
	}

	public int getClipHeight() {
		return k();
	}

	public void translate(int x, int y) {
		a(x, y);
	}

	public int getTranslateX() {
		return i();
	}

	public int getTranslateY() {
		return j();
	}
}
