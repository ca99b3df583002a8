/*
 * Keeps an ordered list of items and a focus index into it, and draws everything from paint. Paint
 * also records each item's top in itemTops, which onTouchEvent reads to map a touch to an item.
 * Inserting, replacing or deleting an item sets or clears that item's owner and schedules a
 * repaint. Key and touch handlers move the focus and then hand the chosen item to
 * fireDefaultCommand.
 */
package javax.microedition.androidwrapper;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;
import com.solsatra.android.wrapper.ResourceHelper;

import java.util.ArrayList;

/**
 * A screen showing the title and appended text of its TextView, its ticker, then its items, one
 * under the other. The focused item takes the keys it uses; otherwise the D-pad moves the focus,
 * and centre, enter or a touch gives the focused item's default command to its
 * ItemCommandListener.
 */
public class FormView extends Screen {
	private String text;
	public TextView textView;
	/**
	 * Items in display order; every listed item has this form as its owner.
	 */
	ArrayList<Item> items = new ArrayList<Item>();
	ItemStateListener itemStateListener;
	/**
	 * Index of the focused item, kept at 0 when the list is empty.
	 */
	private int focus;
	private Ticker ticker;
	/** Top of each item as last painted, for touches. */
	private int[] itemTops = new int[0];

	public FormView (String title) {
		text = title;
		textView = new TextView(ResourceHelper.getContext());
		textView.setText(title);
	}

	/**
	 * Appends each item in array order, so an item already on a form throws IllegalStateException.
	 */
	public FormView (String p0, Item[] p1) {
		this(p0);
		if (p1 != null) {
			for (Item item : p1) append(item);
		}
	}

	public int appendText (String str) {
		textView.append(str);
		repaint();
		// Returns 0 whatever was appended.
		return 0;
	}

	/**
	 * An item stands on one form at a time; returns its index.
	 */
	public int append (Item p0) {
		insertItem(items.size(), p0);
		return items.size() - 1;
	}

	public int appendImage (Image p0) {
		return append(new ImageItem(null, p0, Item.LAYOUT_DEFAULT, null));
	}


	/**
	 * Empties only the TextView text; items and ticker stay.
	 */
	public void clear () {
		textView.setText("");
		repaint();
	}

	public void deleteItem (int p0) {
		// The removed item's owner is cleared so it can join another form. Focus is then clamped:
		// with three items and focus 2, deleting index 2 leaves focus 1, and an empty list gives
		// max(0, -1) = 0.
		items.remove(p0).owner = null;
		focus = Math.max(0, Math.min(focus, items.size() - 1));
		repaint();
	}

	public void insertItem (int p0, Item p1) {
		if (p1.owner != null) throw new IllegalStateException("item is on a form");
		items.add(p0, p1);
		p1.owner = this;
		repaint();
	}

	@Override
	public void setTicker2(Ticker t) {
		ticker = t;
		repaint();
	}

	@Override
	public Ticker getTicker() {
		return ticker;
	}

	public void setItemStateListener2 (ItemStateListener p0) {
		itemStateListener = p0;
	}

	public int getItemCount () {
		return items.size();
	}

	public Item getItem (int p0) {
		return items.get(p0);
	}

	public void setItem (int p0, Item p1) {
		if (p1.owner != null) throw new IllegalStateException("item is on a form");
		// The replaced item is released from this form.
		items.set(p0, p1).owner = null;
		p1.owner = this;
		repaint();
	}

	@Override
	protected void paint(Canvas canvas) {
		Paint paint = textPaint();
		canvas.drawColor(Color.WHITE);
		int top = drawText(canvas, paint, textView.getText().toString(), 0);
		if (ticker != null) top = drawText(canvas, paint, ticker.getString(), top);
		// Rebuilt on every paint so touches follow the latest layout.
		itemTops = new int[items.size()];
		for (int i = 0; i < items.size(); i++) {
			Item item = items.get(i);
			itemTops[i] = top;
			int itemTop = top;
			if (item.getLabel2() != null) top = drawText(canvas, paint, item.getLabel2(), top);
			if (item instanceof ImageItem && ((ImageItem) item).getImage3() != null) {
				Image image = ((ImageItem) item).getImage3();
				canvas.drawBitmap(image.bitmap, 0, top, null);
				top += image.getHeight();
			} else if (item instanceof CustomItemBase) {
				CustomItemBase custom = (CustomItemBase) item;
				// Translating and clipping let the custom item paint in its own coordinates from
				// the origin; restoreToCount undoes both for the next item.
				int saved = canvas.save();
				canvas.translate(0, top);
				canvas.clipRect(0, 0, custom.getContentWidth(), custom.getContentHeight());
				custom.paint(new Graphics(canvas), custom.getContentWidth(), custom.getContentHeight());
				canvas.restoreToCount(saved);
				top += custom.getContentHeight();
			} else if (item.text() != null) {
				top = drawText(canvas, paint, item.text(), top);
			}
			// An item takes at least its minimum height: top 40, content ending at 56 and a
			// minimum of 30 give 70.
			top = Math.max(top, itemTop + item.getMinimumHeight2());
			if (i == focus) {
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawRect(0, itemTop, canvas.getWidth() - 1, top - 1, paint);
				// Back to FILL so later text is drawn filled.
				paint.setStyle(Paint.Style.FILL);
			}
		}
	}

	@Override
	public boolean onKeyEvent(KeyEvent event) {
		if (event.getAction() != KeyEvent.ACTION_DOWN || items.isEmpty()) return false;
		Item item = items.get(focus);
		// The focused item sees the key first. Pressing up at the first item or down at the last
		// falls through to return false.
		if (item.key(event)) {
			return true;
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP && focus > 0) {
			focus--;
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN && focus < items.size() - 1) {
			focus++;
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
			fireDefaultCommand(item);
		} else {
			return false;
		}
		repaint();
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() != MotionEvent.ACTION_UP) return false;
		// Scans from the last item, so the first top at or above the touch picks the item it falls
		// in: with tops 0, 40 and 90, y = 50 picks item 1. A touch above every item top is
		// ignored.
		for (int i = itemTops.length - 1; i >= 0; i--) {
			if (event.getY() >= itemTops[i]) {
				focus = i;
				fireDefaultCommand(items.get(i));
				repaint();
				return true;
			}
		}
		return false;
	}

	private void fireDefaultCommand(Item item) {
		// Fires only when the item has both a default command and a listener.
		if (item.defaultCommand != null && item.itemCommandListener != null) {
			item.itemCommandListener.commandAction(item.defaultCommand, item);
		}
	}

	/**
	 * The paint the screens write their text with.
	 */
	static Paint textPaint() {
		// Creates a new paint on each call, so callers may change its style freely.
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		paint.setTextSize(16);
		return paint;
	}

	/**
	 * Draws the text from the given top, one line per line of the text; returns the top of the
	 * next line.
	 */
	static int drawText(Canvas canvas, Paint paint, String text, int top) {
		// The line height is the font spacing rounded up to whole pixels.
		int lineHeight = (int) Math.ceil(paint.getFontSpacing());
		// A limit of -1 keeps trailing empty lines, so "a\n" takes two lines.
		for (String line : text.split("\n", -1)) {
			// The baseline is top minus the negative ascent, so each line's top edge sits at top,
			// 2 pixels in from the left.
			canvas.drawText(line, 2, top - paint.ascent(), paint);
			top += lineHeight;
		}
		return top;
	}
}
