/*
 * Opens the URL in the first params row of TapjoyVideoView.currentVideo with an ACTION_VIEW intent
 * started from the held view. If the intent cannot be started, the exception is ignored.
 */
package com.tapjoy;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

class OpenUrlClickListener implements View.OnClickListener
{
	final TapjoyVideoView view;
	
	OpenUrlClickListener(TapjoyVideoView view)
	{
		this.view = view;
	}
	
	public void onClick(View v)
	{
		Uri uri = Uri.parse(TapjoyVideoView.currentVideo.params[0][1]);
		
		try
		{
		    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		    view.startActivity(intent);
		}
		catch (Exception e)
		{
	
		}
	}
}
