package javax.microedition.androidwrapper;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * A screen showing its title, its ticker and a choice of elements, one per line. The D-pad moves
 * the focus; centre, enter or a touch selects the focused element, and in an implicit list
 * (CHOICE_TYPE_3) also gives the select command to the command listener.
 */
public class List2 extends Screen implements ChoiceGroupApi {
	/**
	 * The command an implicit list gives its listener when an element is selected.
	 */
	public static final Command SELECT_COMMAND = new Command("", Command.COMMAND_TYPE_1, 0);

	private final ChoiceGroupStub choices;
	private Command selectCommand = SELECT_COMMAND;
	private String title;
	private Ticker ticker;
	/** Top of the first element and height of a line, as last painted. */
	private int listTop, lineHeight = 1;

	public List2(String title, int listType) {
		this(title, listType, new String[0], null);
	}

	public List2(String title, int listType, String[] stringElements,
			Image[] imageElements) {
		choices = new ChoiceGroupStub(null, listType, stringElements, imageElements);
		this.title = title;
	}

	@Override
	public int size2() {
		return choices.size2();
	}

	@Override
	public int append3(String p0, Image p1) {
		int index = choices.append3(p0, p1);
		repaint();
		return index;
	}

	@Override
	public int getSelectedFlags2(boolean[] p0) {
		return choices.getSelectedFlags2(p0);
	}

	@Override
	public String getString3(int p0) {
		return choices.getString3(p0);
	}

	@Override
	public void insert3(int p0, String p1, Image p2) {
		choices.insert3(p0, p1, p2);
		repaint();
	}

	@Override
	public void setFont2(int p0, Font p1) {
		choices.setFont2(p0, p1);
	}

	@Override
	public void setSelectedIndex2(int p0, boolean p1) {
		choices.setSelectedIndex2(p0, p1);
		repaint();
	}

	@Override
	public void setTicker2(Ticker p0) {
		ticker = p0;
		repaint();
	}

	@Override
	public Ticker getTicker() {
		return ticker;
	}

	@Override
	public Image getImage4(int p0) {
		return choices.getImage4(p0);
	}

	@Override
	public void deleteAll2() {
		choices.deleteAll2();
		repaint();
	}

	@Override
	public void set2(int p0, String p1, Image p2) {
		choices.set2(p0, p1, p2);
		repaint();
	}

	/**
	 * Removing the select command leaves the list without one.
	 */
	@Override
	public void removeCommand2(Command p0) {
		super.removeCommand2(p0);
		if (p0 == selectCommand) selectCommand = null;
	}

	@Override
	public void setSelectedFlags2(boolean[] p0) {
		choices.setSelectedFlags2(p0);
		repaint();
	}

	@Override
	public int getSelectedIndex2() {
		return choices.getSelectedIndex2();
	}

	@Override
	public void delete2(int p0) {
		choices.delete2(p0);
		repaint();
	}

	/**
	 * Only an implicit list has a select command; null leaves it without one.
	 */
	public void setSelectCommand2(Command p0) {
		if (choices.getChoiceType() != CHOICE_TYPE_3) return;
		if (p0 != null && p0 != SELECT_COMMAND) addCommand2(p0);
		selectCommand = p0;
	}

	@Override
	public int getFitPolicy2() {
		return choices.getFitPolicy2();
	}

	@Override
	public boolean isSelected2(int p0) {
		return choices.isSelected2(p0);
	}

	@Override
	public void setFitPolicy2(int p0) {
		choices.setFitPolicy2(p0);
	}

	@Override
	public Font getFont2(int p0) {
		return choices.getFont2(p0);
	}

	@Override
	public void setTitle2(String p0) {
		title = p0;
		repaint();
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	protected void paint(Canvas canvas) {
		Paint paint = FormView.textPaint();
		canvas.drawColor(Color.WHITE);
		int top = 0;
		if (title != null) top = FormView.drawText(canvas, paint, title, top);
		if (ticker != null) top = FormView.drawText(canvas, paint, ticker.getString(), top);
		listTop = top;
		lineHeight = (int) Math.ceil(paint.getFontSpacing());
		FormView.drawText(canvas, paint, choices.text(), top);
	}

	@Override
	public boolean onKeyEvent(KeyEvent event) {
		if (event.getAction() != KeyEvent.ACTION_DOWN || !choices.key(event)) return false;
		if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
			selected();
		}
		repaint();
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int index = ((int) event.getY() - listTop) / lineHeight;
		if (event.getAction() != MotionEvent.ACTION_UP || event.getY() < listTop || index >= choices.size2()) return false;
		choices.focus = index;
		choices.setSelectedIndex2(index, choices.getChoiceType() != CHOICE_TYPE_2 || !choices.isSelected2(index));
		selected();
		repaint();
		return true;
	}

	private void selected() {
		if (choices.getChoiceType() == CHOICE_TYPE_3 && selectCommand != null && commandListener != null) {
			commandListener.commandAction(selectCommand, this);
		}
	}
}
