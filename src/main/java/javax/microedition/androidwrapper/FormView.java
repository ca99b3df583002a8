package javax.microedition.androidwrapper;

import android.util.Log;
import android.widget.TextView;
import com.solsatra.android.wrapper.ResourceHelper;

/**
 * A screen whose only working content is a TextView holding the title and appended text.
 */
public class FormView extends Screen {
	private String text;
	public TextView textView;
	/**
	 * The title is both stored and shown as the initial text of the TextView.
	 */
	public FormView (String title) {
		text = title;
		textView = new TextView(ResourceHelper.getContext());
		textView.setText(title);
	}

	/**
	 * This constructor only logs. textView stays null, so appendText and clear would throw a
	 * NullPointerException on an instance built this way.
	 */
	public FormView (String p0, Item[] p1) {
		Log.e("Android Wrapper", "Not Implemented! " + "javax/microedition/lcdui/Form :: public  javax/microedition/lcdui/Form(java.lang.String p0, javax.microedition.lcdui.Item[] p1)");
	}

	/**
	 * The text is added to the end of the TextView. The returned index is always 0.
	 */
	public int appendText (String str) {
		textView.append(str);
		
		return 0;
	}

	public int append (Item p0) {
		Log.e("Android Wrapper", "Not Implemented! " + "javax/microedition/lcdui/Form :: public  append(javax.microedition.lcdui.Item p0)");
		return 0;
	}

	public int appendImage (BitmapImage p0) {
		Log.e("Android Wrapper", "Not Implemented! " + "javax/microedition/lcdui/Form :: public  append(javax.microedition.lcdui.Image p0)");
		return 0;
	}


	/**
	 * Clearing the text also removes the title set by the constructor.
	 */
	public void clear () {
		textView.setText("");
	}

	public void deleteItem (int p0) {
		Log.e("Android Wrapper", "Not Implemented! " + "javax/microedition/lcdui/Form :: public  delete(int p0)");
	}

	public void insertItem (int p0, Item p1) {
		Log.e("Android Wrapper", "Not Implemented! " + "javax/microedition/lcdui/Form :: public  insert(int p0, javax.microedition.lcdui.Item p1)");
	}

	public void setItemStateListener2 (ItemStateListener p0) {
		Log.e("Android Wrapper", "Not Implemented! " + "javax/microedition/lcdui/Form :: public  setItemStateListener(javax.microedition.lcdui.ItemStateListener p0)");
	}

	public int getItemCount () {
		Log.e("Android Wrapper", "Not Implemented! " + "javax/microedition/lcdui/Form :: public  size()");
		return 0;
	}

	public Item getItem (int p0) {
		Log.e("Android Wrapper", "Not Implemented! " + "javax/microedition/lcdui/Form :: public  get(int p0)");
		return null;
	}

	public void setItem (int p0, Item p1) {
		Log.e("Android Wrapper", "Not Implemented! " + "javax/microedition/lcdui/Form :: public  set(int p0, javax.microedition.lcdui.Item p1)");
	}

	/**
	 * This only logs, and reports 0 for both the width and the height.
	 */
	@Override
	public int getViewHeight() {
		Log.e("Android Wrapper", "Not Implemented! " + "javax/microedition/lcdui/Form :: public  getHeight()");
		return 0;
	}

	@Override
	public int getViewWidth() {
		Log.e("Android Wrapper", "Not Implemented! " + "javax/microedition/lcdui/Form :: public  getWidth()");
		return 0;
	}
}
