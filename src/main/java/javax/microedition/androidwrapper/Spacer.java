package javax.microedition.androidwrapper;

/**
 * Empty space of a minimum size between the items of a form; it has no label and no commands.
 */
public class Spacer extends Item {
	private int minWidth, minHeight;

	public Spacer(int p0, int p1) {
		setMinimumSize2(p0, p1);
	}

	@Override
	public void setLabel2(String p0) {
	}

	@Override
	public void addCommand3(Command p0) {
	}

	public void setMinimumSize2(int p0, int p1) {
		if (p0 < 0 || p1 < 0) throw new IllegalArgumentException();
		minWidth = p0;
		minHeight = p1;
		repaint();
	}

	@Override
	public int getMinimumWidth2() {
		return minWidth;
	}

	@Override
	public int getMinimumHeight2() {
		return minHeight;
	}

	@Override
	public void setDefaultCommand2(Command p0) {
	}
}
