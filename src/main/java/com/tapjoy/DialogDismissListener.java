/*
 * Dialog button listener that finishes the TapjoyVideoView it holds for any button; the dialog and
 * the button index are ignored.
 */
package com.tapjoy;

import android.content.DialogInterface;

class DialogDismissListener implements DialogInterface.OnClickListener
{
	final TapjoyVideoView view;
	
	DialogDismissListener(TapjoyVideoView view)
	{
		this.view = view;
	}
	
	public void onClick(DialogInterface dialog, int which)
	{
		this.view.finish();
	}
}
