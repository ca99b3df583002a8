package javax.microedition.androidwrapper;

/**
 * A gauge: a value from 0 to its maximum, or, with an INDEFINITE maximum, one of the four states.
 */
public class GaugeView extends Item {
	/**
	 * These constants follow the usual gauge states. INDEFINITE is -1, and the four states run
	 * from 0 to 3.
	 */
	public static final int INDEFINITE = -1;
	public static final int CONTINUOUS_IDLE = 0;
	public static final int CONTINUOUS_RUNNING = 1;
	public static final int INCREMENTAL_IDLE = 2;
	public static final int INCREMENTAL_UPDATING = 3;


	private boolean interactive;
	private int value, maxValue;

	/**
	 * Label, interactive, maximum and initial value.
	 */
	public GaugeView (String p0, boolean p1, int p2, int p3) {
		setLabel2(p0);
		interactive = p1;
		setMaxValue2(p2);
		setValue2(p3);
	}

	public int getValue2 () {
		return value;
	}

	public int getMaxValue2 () {
		return maxValue;
	}

	/**
	 * A value outside 0..max is taken as the nearer end; an indefinite gauge keeps one of its
	 * states.
	 */
	public void setValue2 (int p0) {
		value = maxValue == INDEFINITE ? Math.max(CONTINUOUS_IDLE, Math.min(p0, INCREMENTAL_UPDATING)) : Math.max(0, Math.min(p0, maxValue));
		repaint();
	}

	public void setMaxValue2 (int p0) {
		maxValue = p0;
		setValue2(value);
	}

	public boolean isInteractive2 () {
		return interactive;
	}

	/**
	 * Left and right change the value of an interactive gauge by one.
	 */
	@Override
	boolean key(android.view.KeyEvent event) {
		int step = event.getKeyCode() == android.view.KeyEvent.KEYCODE_DPAD_LEFT ? -1 : event.getKeyCode() == android.view.KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : 0;
		if (!interactive || step == 0 || maxValue == INDEFINITE) return false;
		setValue2(value + step);
		notifyStateChanged2();
		return true;
	}

	@Override
	String text() {
		return maxValue == INDEFINITE ? "..." : value + " / " + maxValue;
	}
}
