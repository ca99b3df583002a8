/*
 * A screen around a label-less TextField that holds the text, caret, max size and constraints.
 * Each editing call goes to the field and then repaints this screen, as the field belongs to no
 * form and its own repaint does nothing. Painting stacks title, ticker and the field's shown text.
 */
package javax.microedition.androidwrapper;

import android.graphics.Canvas;
import android.graphics.Color;
import android.view.KeyEvent;

/**
 * A screen for editing a text: it shows its title, its ticker and the text, which the keys type
 * into as in a TextField.
 */
public class TextBox extends Screen {
	private final TextField field;
	private String title;
	private Ticker ticker;

	public TextBox(String title, String text, int maxSize, int constraints) {
		// The TextField constructor throws IllegalArgumentException for a max size of zero or less
		// or a text longer than it, so this constructor does too.
		field = new TextField(null, text, maxSize, constraints);
		this.title = title;
	}

	public int setMaxSize2(int p0) {
		// A longer text is cut: "hello" with a new size of 3 becomes "hel", and the caret moves
		// back to at most 3.
		int size = field.setMaxSize3(p0);
		repaint();
		return size;
	}

	public int getChars2(char[] p0) {
		// The array must hold the whole text, or StringBuilder.getChars throws
		// IndexOutOfBoundsException.
		return field.getChars3(p0);
	}

	public String getString4() {
		return field.getString5();
	}

	public void setString3(String p0) {
		field.setString4(p0);
		repaint();
	}

	public void insert5(String p0, int p1) {
		field.insert7(p0, p1);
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

	public void setChars2(char[] p0, int p1, int p2) {
		field.setChars3(p0, p1, p2);
		repaint();
	}

	public void insert4(char[] p0, int p1, int p2, int p3) {
		field.insert6(p0, p1, p2, p3);
		repaint();
	}

	public int getMaxSize2() {
		return field.getMaxSize3();
	}

	public void setConstraints2(int p0) {
		field.setConstraints3(p0);
		repaint();
	}

	public void delete3(int p0, int p1) {
		field.delete4(p0, p1);
		repaint();
	}

	public void setInitialInputMode2(String p0) {
		// Only stored; nothing painted changes, so there is no repaint.
		field.setInitialInputMode3(p0);
	}

	public int size3() {
		return field.size4();
	}

	public int getCaretPosition2() {
		return field.getCaretPosition3();
	}

	public int getConstraints2() {
		return field.getConstraints3();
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
		android.graphics.Paint paint = FormView.textPaint();
		canvas.drawColor(Color.WHITE);
		int top = 0;
		if (title != null) top = FormView.drawText(canvas, paint, title, top);
		if (ticker != null) top = FormView.drawText(canvas, paint, ticker.getString(), top);
		// field.text() rather than getString5, so a PASSWORD field shows stars.
		FormView.drawText(canvas, paint, field.text(), top);
	}

	@Override
	public boolean onKeyEvent(KeyEvent event) {
		// The field declines when UNEDITABLE, on DEL with the caret at 0, on a non-printable key
		// or when full; false lets other handlers see the key.
		if (event.getAction() != KeyEvent.ACTION_DOWN || !field.key(event)) return false;
		repaint();
		return true;
	}
}
