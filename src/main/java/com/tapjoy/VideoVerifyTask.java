package com.tapjoy;

// Asks the server about the video; the video counts as verified when the response contains "OK"
class VideoVerifyTask implements Runnable
{
	final TapjoyVideoView videoView; // the TapjoyVideoView reference
	
	VideoVerifyTask(TapjoyVideoView videoView)
	{
		this.videoView = videoView;
	}
	
	@Override
	public void run()
	{
		// grabs the server response for the video
		HttpHelper helper = new HttpHelper();
		// A null response leaves videoVerified unchanged, so a failed fetch never marks the video
		// verified.
		String videoUrlResponse = helper.fetch(videoView.videoData.verifyURL);
		
		// verifies video from server response
		if (videoUrlResponse != null && videoUrlResponse.contains("OK"))
		{
			videoView.videoVerified = true;
		}
	}
}
