package com.tapjoy;

// update the timer display
class CountdownUpdater implements Runnable
{
	final TapjoyVideoView videoView; // the TapjoyVideoView reference
	
	CountdownUpdater(TapjoyVideoView videoView)
	{
		this.videoView = videoView;
	}
	
	@Override
	public void run()
	{
		// displays the time of the video
		videoView.countdownText.setText( videoView.getRemainingTime() + " seconds" );
	}
}
