/*
 * Selects the tapped store row's item: reads the row's vg_row_index text, takes that item from
 * owner.storeItems, and passes its owner.entries entry, keyed by item ID, to owner.select.
 */
package com.tapjoy;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

class ItemClickListener implements View.OnClickListener
{
	final TJCVirtualGoods owner;
	
	ItemClickListener(TJCVirtualGoods owner)
	{
		this.owner = owner;
	}
	
	public void onClick(View v)
	{
		// Assumes the clicked view sits two levels below the row layout.
		LinearLayout thisRowLayout = (LinearLayout)(v.getParent().getParent());
		TextView indexView = (TextView)(thisRowLayout.findViewById(this.owner.getResources().getIdentifier("vg_row_index", "id", this.owner.getPackageName())));
		
		int index = Integer.parseInt(indexView.getText().toString());
		VirtualGood selectedItem = (VirtualGood)(this.owner.storeItems.get(index));
		VirtualGoodEntry entry = (VirtualGoodEntry)(this.owner.entries.get(selectedItem.getItemId()));
	
		this.owner.select(entry);
	}
}
