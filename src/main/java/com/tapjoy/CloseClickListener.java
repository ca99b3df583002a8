/*
 * Click listener that finishes the TapjoyVideoView it holds, whatever view was clicked.
 */
package com.tapjoy;

import android.view.View;

class CloseClickListener implements View.OnClickListener
{
	final TapjoyVideoView view;
	
	CloseClickListener(TapjoyVideoView view)
	{
	  this.view = view;
	}
	
	public void onClick(View view)
	{
	  this.view.finish();
	}
}
