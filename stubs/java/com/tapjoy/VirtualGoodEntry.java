/*
 * Stand-in for the Tapjoy SDK's store entry: one item of the store list with its place in the
 * list and the row that shows it.
 */
package com.tapjoy;

import android.view.View;

public class VirtualGoodEntry
{
	public final VirtualGood item;
	public final int index;
	public final View row;

	public VirtualGoodEntry(VirtualGood item, int index, View row)
	{
		this.item = item;
		this.index = index;
		this.row = row;
	}
}
