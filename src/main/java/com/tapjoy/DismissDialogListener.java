/*
 * Dialog button handler for a ShopDialog that dismisses the dialog, whichever button was pressed.
 */
package com.tapjoy;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener
{
	final ShopDialog owner;
	
	DismissDialogListener(ShopDialog owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}
}
