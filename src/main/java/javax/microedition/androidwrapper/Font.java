/*
 * Describes a font by face, style and size and applies it to Android text paints. A static block
 * builds eight typefaces and records which requested style bits each typeface does not provide. A
 * single anti-aliased paint is shared by every font and reconfigured by applyToPaint before each
 * measurement. Each measurement locks on that paint. The font's height and baseline are measured
 * once, in the constructor.
 */
package javax.microedition.androidwrapper;

import android.graphics.Paint;
import android.graphics.Typeface;

public class Font {
	private byte face; 
	private byte style;
	private byte size;
	private byte height;
	private byte baseline;
	
	public static final int FACE_SYSTEM = 0;
	public static final int FACE_MONOSPACE = 32;
	public static final int FACE_PROPORTIONAL = 64;
	
	public static final int FLAG_NONE = 0;
	public static final int FLAG_ONE = 1;
	
	public static final int SIZE_MEDIUM = 0;
	public static final int SIZE_SMALL = 8;
	public static final int SIZE_LARGE = 16;
	
	public static final int STYLE_PLAIN = 0;
	public static final int STYLE_BOLD = 1;
	public static final int STYLE_ITALIC = 2;
	public static final int STYLE_UNDERLINED = 4;
	
	/**
	 * Indexed by size >> 3, so SIZE_MEDIUM (0) gives 14, SIZE_SMALL (8) gives 11 and SIZE_LARGE
	 * (16) gives 18.
	 */
	private static float [] fontSizes = { 14, 11, 18};
	
	/**
	 * Shared instance for the system, plain, medium font, created on first request.
	 */
	private static Font cachedInstance = null;
	
	private static Typeface typefaces [];
	private static byte styleFlags [];
	
	private char [] charBuffer;
	
	private static Paint sharedPaint;
	
	private static Font getCachedFont() {
		if ( cachedInstance == null ) {
			cachedInstance = new Font(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		}
		return cachedInstance;
	}
	
	static {
		typefaces = new Typeface [8];
		styleFlags = new byte [8];
		String mon = null;
		// Index bit 4 selects the monospace family, the low two bits the style
		for (int i = 0; i < 8; i++) {
			if ( ( i & 4 ) != 0 ) {
				mon = "monospace";
			}
			typefaces[i] = Typeface.create(mon, i & 3);
			
			// Keeps the requested bold or italic bits that the created typeface lacks, so
			// applyToPaint can imitate them.
			styleFlags[i] = (byte)(i & 3 & ~typefaces[i].getStyle());
		}
		
		sharedPaint = new Paint ();
		sharedPaint.setAntiAlias(true);
	}
	
	/**
	 * Returns the shared default font whatever the specifier is.
	 */
	public static Font getFont(int specifier) {
		return getCachedFont();
	}

	public static Font getFont(int face, int style, int size) {
		return createFont(face, style, size);
	}

	public static Font createFont(int face, int style, int size) {
		if ( face != FACE_MONOSPACE && face != FACE_PROPORTIONAL && face != FACE_SYSTEM ) {
			throw new IllegalArgumentException ();
		}
		// Only single style values pass this check, so a combination such as STYLE_BOLD |
		// STYLE_ITALIC (3) throws.
		if ( style != STYLE_BOLD && style != STYLE_ITALIC && style != STYLE_PLAIN && style != STYLE_UNDERLINED ) {
			throw new IllegalArgumentException ();
		}
		if ( size != SIZE_LARGE && size != SIZE_MEDIUM && size != SIZE_SMALL ) {
			throw new IllegalArgumentException ();
		}
		
		// The default combination returns the shared instance rather than a new object.
		if ( face == FACE_SYSTEM && style == STYLE_PLAIN && size == SIZE_MEDIUM ) {
			return getCachedFont();
		}
		
		return new Font(face, style, size);
	}

	public static Font getDefaultFont() {
		return getCachedFont();
	}
	
	private Font(int face, int style, int size) {
		this.face = (byte)face;
		this.style = (byte)style;
		this.size = (byte)size;
		
		// Locks because the shared paint is reconfigured while it is measured.
		synchronized ( sharedPaint ) {
			Paint p = getPaint();
			
			int mavsc = Math.round(p.ascent());
			int mdesc = Math.round(p.descent());
			
			// Ascent is negative, so an ascent of -13 and a descent of 4 give a height of 17 and a
			// baseline of 13.
			height = (byte) ( mdesc - mavsc );
			baseline = (byte) ( -mavsc );
		}
	}
	
	private Paint getPaint() {
		return applyToPaint (sharedPaint);
	}
	
	public int getBaseline() {
		return baseline;
	}

	public int getCharWidth(char ch) {
		if ( charBuffer == null ) {
			charBuffer = new char [1];
		}
		// Reuses this font's one-character buffer rather than allocating one per call.
		charBuffer[0] = ch;
		return getCharsWidth(charBuffer, 0, 1);
	}

	public int getStringWidth(String str) {
		return getSubstringWidth(str, 0, str.length ());
	}

	public int getSubstringWidth(String str, int offset, int len) {
		Paint p = sharedPaint;
		
		synchronized ( sharedPaint ) {
			return Math.round(getPaint().measureText(str, offset, len));
		}
	}
	
	public int getCharsWidth (char [] chars, int offset, int len) {
		Paint p = sharedPaint;
		
		synchronized ( sharedPaint ) {
			return Math.round(getPaint().measureText(chars, offset, len));
		}
	}
	
	public Paint applyToPaint (Paint p) {
		// Face bit 32 shifted right by three gives index bit 4, so monospace bold (style 1) maps
		// to index 5. FACE_PROPORTIONAL has no bit 32 and shares the system entries.
		int typefaceIndex = style & 3 | ( ( face & 32 ) >> 3 ); 
		
		byte sf = styleFlags [typefaceIndex];

		p.setTypeface( typefaces [typefaceIndex] );
		p.setTextSize( fontSizes [size >> 3] );
		
		// Bold is faked only when the typeface lacks it.
		p.setFakeBoldText( ( sf & 1 ) != 0 );
		// Italic is not a real style of the chosen typeface, so it is imitated with a fixed
		// horizontal skew of -0.25.
		p.setTextSkewX( ( sf & 2 ) == 0 ? 0 : -0.25f );
		
		return p;
	}


	public int getFace() {
		return face;
	}

	public int getHeight() {
		return height;
	}

	public int getSize() {
		return size;
	}

	public int getStyle2() {
		return style;
	}

	public boolean isBold() { 
		return ( style & 1 ) != 0;
	}
	public boolean isItalic() {
		return ( style & 2 ) != 0;
	}

	public boolean isPlain() {
		return style == 0;
	}

	public boolean isUnderlined() {
		return ( style & 4 ) != 0;
	}

}
