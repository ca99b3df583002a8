/*
 * A form item whose text the form shows through text(); setText2 repaints the owning form, while
 * the font is only stored.
 */
package javax.microedition.androidwrapper;

public class StringItem extends Item {
	private String text;
	/**
	 * Only kept for getAppearanceMode3; the two-argument constructor sets PLAIN.
	 */
	private int appearanceMode;
	private Font font;

	public StringItem(String label, String p1) {
		this(label, p1, PLAIN);
	}

	public StringItem(String label, String p1, int appearanceMode) {
		setLabel2(label);
		text = p1;
		this.appearanceMode = appearanceMode;
	}

	public String getText2() {
		return text;
	}

	public void setFont3(Font p0) {
		font = p0;
	}

	public int getAppearanceMode3() {
		return appearanceMode;
	}

	public void setText2(String p0) {
		text = p0;
		repaint();
	}

	public Font getFont3() {
		return font;
	}

	@Override
	String text() {
		return text;
	}
}
