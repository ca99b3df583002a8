/*
 * A form item holding an image, an alternative text and an appearance mode; the form shows the
 * alternative text, through text(). The constructor passes label and layout through Item's
 * setters; their repaint does nothing then, as no form owns the item yet.
 */
package javax.microedition.androidwrapper;

public class ImageItem extends Item {
	/**
	 * Same values as Item's LAYOUT_DEFAULT through LAYOUT_NEWLINE_AFTER.
	 */
	public static final int LAYOUT_DEFAULT2 = 0;
	public static final int LAYOUT_LEFT2 = 1;
	public static final int LAYOUT_RIGHT2 = 2;
	public static final int LAYOUT_CENTER2 = 3;
	public static final int LAYOUT_NEWLINE_BEFORE2 = 256;
	public static final int LAYOUT_NEWLINE_AFTER2 = 512;

	private Image image;
	private String altText;
	private int appearanceMode;

	public ImageItem(String label, Image p1, int p2, String altText) {
		this(label, p1, p2, altText, PLAIN);
	}

	public ImageItem(String label, Image p1, int p2, String altText,
			int appearanceMode) {
		setLabel2(label);
		image = p1;
		setLayout2(p2);
		this.altText = altText;
		this.appearanceMode = appearanceMode;
	}

	public Image getImage3() {
		return image;
	}

	public void setImage3(Image p0) {
		image = p0;
		repaint();
	}

	public String getAltText2() {
		return altText;
	}

	public void setAltText2(String p0) {
		altText = p0;
	}

	public int getAppearanceMode2() {
		return appearanceMode;
	}

	/**
	 * Shown in place of a missing image.
	 */
	@Override
	String text() {
		return altText;
	}
}
