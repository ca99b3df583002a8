package javax.microedition.androidwrapper;

public abstract class Item {
	/**
	 * Horizontal values 0 to 3 fill the low two bits. Vertical values 16, 32 and 48 use bits 4 and
	 * 5.
	 */
	public static final int LAYOUT_DEFAULT = 0;
	public static final int LAYOUT_LEFT = 1;
	public static final int LAYOUT_RIGHT = 2;
	public static final int LAYOUT_CENTER = 3;
	public static final int LAYOUT_2 = 16;
	public static final int LAYOUT_BOTTOM = 32;
	public static final int LAYOUT_TOP = 48;
	/**
	 * From here on, each value is a single bit that can be combined with OR. For example,
	 * LAYOUT_CENTER | LAYOUT_NEWLINE_AFTER = 3 | 512 = 515.
	 */
	public static final int LAYOUT_NEWLINE_BEFORE = 256;
	public static final int LAYOUT_NEWLINE_AFTER = 512;
	public static final int LAYOUT_SHRINK = 1024;
	public static final int LAYOUT_VSHRINK = 2048;
	public static final int LAYOUT_EXPAND = 4096;
	public static final int LAYOUT_VEXPAND = 8192;
	public static final int LAYOUT_2_NEWLINE = 16384;
	/**
	 * Appearance modes. These are plain values, not bit flags.
	 */
	public static final int PLAIN = 0;
	public static final int HYPERLINK = 1;
	public static final int BUTTON = 2;

	private String label;
	private int layout = LAYOUT_DEFAULT;
	private int preferredWidth = -1, preferredHeight = -1;
	java.util.ArrayList<Command> commands = new java.util.ArrayList<Command>();
	Command defaultCommand;
	ItemCommandListener itemCommandListener;
	/** The form the item was appended to, or null. */
	FormView owner;

	/**
	 * -1 for either size leaves it to the item's content.
	 */
	public void setPreferredSize2(int p0, int p1) {
		preferredWidth = p0;
		preferredHeight = p1;
	}

	public void setLabel2(String p0) {
		label = p0;
		repaint();
	}

	public void setItemCommandListener2(ItemCommandListener p0) {
		itemCommandListener = p0;
	}

	public void addCommand3(Command p0) {
		if (!commands.contains(p0)) commands.add(p0);
	}

	public void setLayout2(int p0) {
		layout = p0;
	}

	/**
	 * The default command is also one of the item's commands.
	 */
	public void setDefaultCommand2(Command p0) {
		defaultCommand = p0;
		if (p0 != null) addCommand3(p0);
	}

	public int getLayout2() {
		return layout;
	}

	public void removeCommand3(Command p0) {
		commands.remove(p0);
		if (p0 == defaultCommand) defaultCommand = null;
	}

	public String getLabel2() {
		return label;
	}

	/**
	 * The locked preferred size, or the minimum size while it is not locked.
	 */
	public int getPreferredWidth2() {
		return preferredWidth >= 0 ? preferredWidth : getMinimumWidth2();
	}

	public int getPreferredHeight2() {
		return preferredHeight >= 0 ? preferredHeight : getMinimumHeight2();
	}

	public int getMinimumWidth2() {
		return 0;
	}

	public int getMinimumHeight2() {
		return 0;
	}

	/**
	 * Tells the listener of the form the item is on.
	 */
	public void notifyStateChanged2() {
		if (owner != null && owner.itemStateListener != null) {
			owner.itemStateListener.itemStateChanged(this);
		}
	}

	/**
	 * The item's content as the form shows it, as one text.
	 */
	String text() {
		return null;
	}

	/**
	 * A key pressed while the item has the focus on its form; returns whether the item took it.
	 */
	boolean key(android.view.KeyEvent event) {
		return false;
	}

	/**
	 * Asks the form the item is on to draw again.
	 */
	void repaint() {
		if (owner != null) owner.repaint();
	}
}
