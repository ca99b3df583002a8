package com.tapjoy;

import java.util.TimerTask;

// timer task that posts the video view's timer update
class ProgressTimerTask extends TimerTask
{
	final TapjoyVideoView videoView; // the TapjoyVideoView reference
	
	ProgressTimerTask(TapjoyVideoView videoView)
	{
		super();
		this.videoView = videoView;
	}
	
	@Override
	public void run()
	{
		// runs the timer update on the view's handler
		videoView.handler.post( videoView.timerRunnable );
	}
}
