package com.tapjoy;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

// ClickListener for the video's link.
class VideoLinkClickListener implements View.OnClickListener
{
	final TapjoyVideoView videoView; // the TapjoyVideoView reference
	
	VideoLinkClickListener(TapjoyVideoView videoView)
	{
		this.videoView = videoView;
	}
	
	public void onClick(View v)
	{
		// Index [1][1] must exist in params, or this line throws before the try block, which
		// only guards the activity launch.
		Uri uri = Uri.parse(videoView.videoData.params[1][1]);
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			videoView.startActivity(intent);
		}
		catch (Exception ex)
		{
			// Error starting intent
		}
	}
}
