/*
 * Click handler that re-selects the item at owner.selectedIndex, passing its owner.entries entry
 * to owner.select.
 */
package com.tapjoy;

import android.view.View;

class SelectedItemClickListener implements View.OnClickListener
{
	final TJCVirtualGoods owner;
	
	SelectedItemClickListener(TJCVirtualGoods owner)
	{
		this.owner = owner;
	}
	
	public void onClick(View v)
	{
		// Exceptions are swallowed, so a failed lookup skips owner.select.
		try
		{
			VirtualGood selectedItem = (VirtualGood)(this.owner.storeItems.get(this.owner.selectedIndex));
			VirtualGoodEntry entry = (VirtualGoodEntry)(this.owner.entries.get(selectedItem.getItemId()));

			this.owner.select(entry);
		}
		catch(Exception e)
		{
		}
	}
}
