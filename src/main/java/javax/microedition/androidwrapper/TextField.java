package javax.microedition.androidwrapper;

public class TextField extends Item {
	/**
	 * Modifier flags sit above bit 15, outside CONSTRAINT_MASK, so they combine with OR.
	 */
	public static final int NON_PREDICTIVE = 524288;
	public static final int INITIAL_CAPS_SENTENCE = 1048576;
	public static final int INITIAL_CAPS_WORD = 2097152;
	/**
	 * The low 16 bits hold exactly one of ANY to DECIMAL. For example, (NUMERIC | PASSWORD) =
	 * 65538, and 65538 & CONSTRAINT_MASK = 2, which is NUMERIC.
	 */
	public static final int CONSTRAINT_MASK = 65535;
	public static final int ANY = 0;
	public static final int EMAILADDR = 1;
	public static final int NUMERIC = 2;
	public static final int PHONENUMBER = 3;
	public static final int URL = 4;
	public static final int DECIMAL = 5;
	/**
	 * PASSWORD, UNEDITABLE and SENSITIVE are single bits: 2^16, 2^17 and 2^18.
	 */
	public static final int PASSWORD = 65536;
	public static final int UNEDITABLE = 131072;
	public static final int SENSITIVE = 262144;

	private StringBuilder text = new StringBuilder();
	private int maxSize, constraints, caret;
	private String inputMode;

	/**
	 * The text may not be longer than the max size.
	 */
	public TextField(String label, String p1, int p2, int p3) {
		setLabel2(label);
		if (p2 <= 0) throw new IllegalArgumentException("maxSize " + p2);
		maxSize = p2;
		constraints = p3;
		setString4(p1);
	}

	/**
	 * Copies the text into the array and returns its length.
	 */
	public int getChars3(char[] p0) {
		text.getChars(0, text.length(), p0, 0);
		return text.length();
	}

	public String getString5() {
		return text.toString();
	}

	/**
	 * A position outside the text is taken as its start or end.
	 */
	public void insert7(String p0, int p1) {
		if (text.length() + p0.length() > maxSize) throw new IllegalArgumentException("text longer than " + maxSize);
		int position = Math.max(0, Math.min(p1, text.length()));
		text.insert(position, p0);
		caret = position + p0.length();
		repaint();
	}

	public void setChars3(char[] p0, int p1, int p2) {
		setString4(p0 == null ? null : new String(p0, p1, p2));
	}

	public void insert6(char[] p0, int p1, int p2, int p3) {
		insert7(new String(p0, p1, p2), p3);
	}

	public int getMaxSize3() {
		return maxSize;
	}

	/**
	 * A text longer than the new size is cut to it; returns the size set.
	 */
	public int setMaxSize3(int p0) {
		if (p0 <= 0) throw new IllegalArgumentException("maxSize " + p0);
		maxSize = p0;
		if (text.length() > maxSize) text.setLength(maxSize);
		caret = Math.min(caret, text.length());
		return maxSize;
	}

	/**
	 * A null text empties the field.
	 */
	public void setString4(String p0) {
		String s = p0 == null ? "" : p0;
		if (s.length() > maxSize) throw new IllegalArgumentException("text longer than " + maxSize);
		text.setLength(0);
		insert7(s, 0);
	}

	public void delete4(int p0, int p1) {
		if (p0 < 0 || p1 < 0 || p0 + p1 > text.length()) throw new StringIndexOutOfBoundsException();
		text.delete(p0, p0 + p1);
		caret = p0;
		repaint();
	}

	public void setConstraints3(int p0) {
		constraints = p0;
	}

	public void setInitialInputMode3(String p0) {
		inputMode = p0;
	}

	public int size4() {
		return text.length();
	}

	public int getCaretPosition3() {
		return caret;
	}

	public int getConstraints3() {
		return constraints;
	}

	/**
	 * Typing: a printable key is inserted at the caret and DEL removes the character before it.
	 * Returns whether the key was taken.
	 */
	@Override
	boolean key(android.view.KeyEvent event) {
		if ((constraints & UNEDITABLE) != 0) return false;
		if (event.getKeyCode() == android.view.KeyEvent.KEYCODE_DEL) {
			if (caret == 0) return false;
			delete4(caret - 1, 1);
			notifyStateChanged2();
			return true;
		}
		int c = event.getUnicodeChar();
		if (c == 0 || Character.isISOControl(c) || text.length() >= maxSize) return false;
		insert7(String.valueOf((char) c), caret);
		notifyStateChanged2();
		return true;
	}

	/**
	 * A password shows as stars.
	 */
	@Override
	String text() {
		if ((constraints & PASSWORD) != 0) return text.toString().replaceAll(".", "*");
		return text.toString();
	}
}
