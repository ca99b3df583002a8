package javax.microedition.androidwrapper;

import java.util.Date;
import java.util.TimeZone;

/**
 * A date field showing its date, its time or both.
 */
public class DateFieldStub extends Item {

	public static final int DATE = 1;
	public static final int TIME = 2;
	public static final int DATE_TIME = 3;

	private Date date;
	private int inputMode;
	private TimeZone timeZone;

	public DateFieldStub(String label, int inputMode) {
		this(label, inputMode, null);
	}

	/**
	 * A null time zone is the default one.
	 */
	public DateFieldStub(String label, int inputMode,TimeZone timeZone) {
		setLabel2(label);
		setInputMode2(inputMode);
		this.timeZone = timeZone == null ? TimeZone.getDefault() : timeZone;
	}

	/**
	 * Null until a date is set.
	 */
	public Date getDate2(){
		return date;
	}
	public void setInputMode2(int mode)
	{
		if (mode < DATE || mode > DATE_TIME) throw new IllegalArgumentException("mode " + mode);
		inputMode = mode;
		repaint();
	}

	public void setDate2(Date date)
	{
		this.date = date;
		repaint();
	}
	public int getInputMode2(){
		return inputMode;
	}

	/**
	 * The date, the time or both, as the input mode says.
	 */
	@Override
	String text() {
		if (date == null) return "";
		String pattern = inputMode == DATE ? "yyyy-MM-dd" : inputMode == TIME ? "HH:mm" : "yyyy-MM-dd HH:mm";
		java.text.SimpleDateFormat format = new java.text.SimpleDateFormat(pattern);
		format.setTimeZone(timeZone);
		return format.format(date);
	}
}
