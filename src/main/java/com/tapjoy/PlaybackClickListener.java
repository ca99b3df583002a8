/*
 * Click listener that calls startPlayback() on the TapjoyVideoView it holds, whatever view was
 * clicked.
 */
package com.tapjoy;

import android.view.View;

class PlaybackClickListener implements View.OnClickListener
{
	final TapjoyVideoView view;

	PlaybackClickListener(TapjoyVideoView view)
	{
		this.view = view;
	}

	public void onClick(View view)
	{
		this.view.startPlayback();
	}
}
