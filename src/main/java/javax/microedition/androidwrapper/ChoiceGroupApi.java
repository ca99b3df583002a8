/*
 * Declares the operations of a choice group: indexed access to its elements, selection,
 * per-element fonts and a fit policy. ChoiceGroupStub implements it with parallel lists of
 * strings, images, fonts and selection flags, so every index runs from 0 to size2() minus one.
 */
package javax.microedition.androidwrapper;

public interface ChoiceGroupApi{

	/**
	 * ChoiceGroupStub rejects types outside 1 to 4. In type 2 each element is selected on its own,
	 * while the other types keep a single selected element.
	 */
	public static final int CHOICE_TYPE_1 = 1;
	public static final int CHOICE_TYPE_2 = 2;
	public static final int CHOICE_TYPE_3 = 3;
	public static final int CHOICE_TYPE_4 = 4;

	public static final int CHOICE_MODE_0 = 0;
	public static final int CHOICE_MODE_1 = 1;
	public static final int CHOICE_MODE_2 = 2;

	public abstract int size2();

	public abstract int append3(String string, Image image);

	/**
	 * Fills the array from its start and returns how many entries are set; in ChoiceGroupStub,
	 * entries past the element count come back false.
	 */
	public abstract int getSelectedFlags2(boolean[] aboolean);

	public abstract String getString3(int i);

	public abstract void insert3(int i, String string, Image image);

	public abstract void setFont2(int i, Font font);

	public abstract void setSelectedIndex2(int i, boolean flag);

	public abstract Image getImage4(int i);

	public abstract void deleteAll2();

	public abstract void set2(int i, String string, Image image);

	public abstract void setSelectedFlags2(boolean[] aboolean);

	public abstract int getSelectedIndex2();

	public abstract void delete2(int i);

	public abstract int getFitPolicy2();

	public abstract boolean isSelected2(int i);

	public abstract void setFitPolicy2(int i);

	public abstract Font getFont2(int i);
}
