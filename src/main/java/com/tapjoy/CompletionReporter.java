package com.tapjoy;

// Video completed, only reported when video is verified
class CompletionReporter implements Runnable
{
	final TapjoyVideoView videoView; // the TapjoyVideoView reference
	
	CompletionReporter(TapjoyVideoView videoView)
	{
		this.videoView = videoView;
	}
	
	@Override
	public void run()
	{
		// if video is verified run
		if (videoView.videoVerified)
		{
			// reports the video completion
			AppInfo.getInstance().videoComplete(videoView.videoData.videoId);
		}
	}
}
