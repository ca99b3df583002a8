package com.tapjoy;

import android.content.DialogInterface;

// ClickListener for the dialog, seeks back to the saved position and plays the video
class ReplayDialogListener implements DialogInterface.OnClickListener
{
	final TapjoyVideoView videoView; // the TapjoyVideoView reference
	
	ReplayDialogListener(TapjoyVideoView videoView)
	{
		this.videoView = videoView;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int id)
	{
		// The dialog is dismissed first, then playback resumes from the saved seekTime rather than
		// from the start.
		dialog.dismiss();
		videoView.videoPlayer.seekTo(videoView.seekTime);
		videoView.videoPlayer.start();

	}
}
