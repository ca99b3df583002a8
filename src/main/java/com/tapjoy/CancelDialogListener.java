/*
 * Dialog button handler for a TJCVirtualGoods screen that cancels the dialog it belongs to.
 */
package com.tapjoy;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener
{
	final TJCVirtualGoods owner;
	
	CancelDialogListener(TJCVirtualGoods owner)
	{
		this.owner = owner;
	}
	
	public void onClick(DialogInterface dialog, int id)
	{
		dialog.cancel();
	}
}
