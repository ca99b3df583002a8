package javax.microedition.androidwrapper;

import android.view.KeyEvent;

import java.util.ArrayList;

/**
 * A group of elements (a string and an image each), of which one is selected (exclusive, implicit
 * and popup types) or any number (multiple type). One element has the focus: the D-pad moves it
 * and centre or enter selects it.
 */
public class ChoiceGroupStub extends Item implements ChoiceGroupApi {

	private int choiceType;
	private final ArrayList<String> strings = new ArrayList<String>();
	private final ArrayList<Image> images = new ArrayList<Image>();
	private final ArrayList<Font> fonts = new ArrayList<Font>();
	private final ArrayList<Boolean> selected = new ArrayList<Boolean>();
	private int fitPolicy;
	int focus;

	public ChoiceGroupStub(String label, int choiceType) {
		setLabel2(label);
		if (choiceType < CHOICE_TYPE_1 || choiceType > CHOICE_TYPE_4) throw new IllegalArgumentException("type " + choiceType);
		this.choiceType = choiceType;
	}


	public ChoiceGroupStub (String label, int choiceType, String[] stringElements, Image[] imageElements){
		this(label, choiceType);
		for (int i = 0; i < stringElements.length; i++) {
			append3(stringElements[i], imageElements == null ? null : imageElements[i]);
		}
	}

	int getChoiceType() {
		return choiceType;
	}

	@Override
	public int size2() {
		return strings.size();
	}

	@Override
	public int append3(String string, Image image) {
		insert3(strings.size(), string, image);
		return strings.size() - 1;
	}

	/**
	 * The first element of a single-choice group is selected when it comes.
	 */
	@Override
	public int getSelectedFlags2(boolean[] aboolean) {
		int count = 0;
		for (int i = 0; i < aboolean.length; i++) {
			aboolean[i] = i < selected.size() && selected.get(i);
			if (aboolean[i]) count++;
		}
		return count;
	}

	@Override
	public String getString3(int i) {
		return strings.get(i);
	}

	@Override
	public void insert3(int i, String string, Image image) {
		if (string == null) throw new NullPointerException();
		strings.add(i, string);
		images.add(i, image);
		fonts.add(i, null);
		selected.add(i, choiceType != CHOICE_TYPE_2 && selected.indexOf(true) < 0);
		repaint();
	}

	@Override
	public void setFont2(int i, Font font) {
		fonts.set(i, font);
	}

	/**
	 * In a single-choice group only selecting counts; the other elements are unselected.
	 */
	@Override
	public void setSelectedIndex2(int i, boolean flag) {
		if (i < 0 || i >= strings.size()) throw new IndexOutOfBoundsException("index " + i);
		if (choiceType == CHOICE_TYPE_2) {
			selected.set(i, flag);
		} else if (flag) {
			for (int j = 0; j < selected.size(); j++) selected.set(j, j == i);
		}
		repaint();
	}

	@Override
	public Image getImage4(int i) {
		return images.get(i);
	}

	@Override
	public void deleteAll2() {
		strings.clear();
		images.clear();
		fonts.clear();
		selected.clear();
		focus = 0;
		repaint();
	}

	@Override
	public void set2(int i, String string, Image image) {
		if (string == null) throw new NullPointerException();
		strings.set(i, string);
		images.set(i, image);
		repaint();
	}

	@Override
	public void setSelectedFlags2(boolean[] aboolean) {
		if (choiceType == CHOICE_TYPE_2) {
			for (int i = 0; i < selected.size(); i++) selected.set(i, aboolean[i]);
		} else {
			for (int i = 0; i < selected.size(); i++) {
				if (aboolean[i]) {
					setSelectedIndex2(i, true);
					return;
				}
			}
			if (!selected.isEmpty()) setSelectedIndex2(0, true);
		}
		repaint();
	}

	/**
	 * -1 when nothing is selected and for a multiple-choice group.
	 */
	@Override
	public int getSelectedIndex2() {
		return choiceType == CHOICE_TYPE_2 ? -1 : selected.indexOf(true);
	}

	@Override
	public void delete2(int i) {
		boolean wasSelected = selected.get(i);
		strings.remove(i);
		images.remove(i);
		fonts.remove(i);
		selected.remove(i);
		if (wasSelected && choiceType != CHOICE_TYPE_2 && !selected.isEmpty()) selected.set(Math.min(i, selected.size() - 1), true);
		focus = Math.max(0, Math.min(focus, strings.size() - 1));
		repaint();
	}

	@Override
	public int getFitPolicy2() {
		return fitPolicy;
	}

	@Override
	public boolean isSelected2(int i) {
		return selected.get(i);
	}

	@Override
	public void setFitPolicy2(int i) {
		fitPolicy = i;
	}

	@Override
	public Font getFont2(int i) {
		return fonts.get(i);
	}

	/**
	 * Up and down move the focus, centre and enter select the focused element (toggle it in a
	 * multiple-choice group).
	 */
	@Override
	boolean key(KeyEvent event) {
		switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_DPAD_UP:
				if (focus == 0) return false;
				focus--;
				repaint();
				return true;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				if (focus >= strings.size() - 1) return false;
				focus++;
				repaint();
				return true;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				if (strings.isEmpty()) return false;
				setSelectedIndex2(focus, choiceType != CHOICE_TYPE_2 || !selected.get(focus));
				notifyStateChanged2();
				return true;
			default:
				return false;
		}
	}

	/**
	 * One line per element, marked when selected and pointed at when focused.
	 */
	@Override
	String text() {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < strings.size(); i++) {
			if (i > 0) text.append('\n');
			text.append(i == focus ? "> " : "  ").append(selected.get(i) ? "[x] " : "[ ] ").append(strings.get(i));
		}
		return text.toString();
	}
}
