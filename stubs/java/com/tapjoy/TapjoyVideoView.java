/*
 * Stand-in for the Tapjoy SDK's video offer player activity: plays the cached video of
 * currentVideo with a countdown, verifies the offer with the server, reports a verified video
 * watched to the end, and then shows the video's thumbnail with replay and link buttons.
 */
package com.tapjoy;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.Timer;

public class TapjoyVideoView extends Activity implements MediaPlayer.OnCompletionListener
{
	public static VideoData currentVideo;

	VideoData videoData;
	String imageUrl;
	Bitmap bitmap;
	boolean videoVerified = false;
	TextView countdownText;
	Handler handler = new Handler();
	Runnable timerRunnable = new CountdownUpdater(this);
	VideoView videoPlayer;
	int seekTime = 0;
	private Timer timer;
	private LinearLayout endScreen;
	private ImageView endImage;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		videoData = currentVideo;
		imageUrl = videoData.thumbnailUrl;

		FrameLayout root = new FrameLayout(this);
		videoPlayer = new VideoView(this);
		videoPlayer.setOnCompletionListener(this);
		root.addView(videoPlayer);
		LinearLayout bar = new LinearLayout(this);
		countdownText = new TextView(this);
		bar.addView(countdownText);
		if (videoData.paramCount > 1)
		{
			bar.addView(button(videoData.params[1][0], new VideoLinkClickListener(this)));
		}
		root.addView(bar);

		endScreen = new LinearLayout(this);
		endScreen.setOrientation(LinearLayout.VERTICAL);
		endImage = new ImageView(this);
		endScreen.addView(endImage);
		endScreen.addView(button("Replay", new PlaybackClickListener(this)));
		if (videoData.paramCount > 0)
		{
			endScreen.addView(button(videoData.params[0][0], new OpenUrlClickListener(this)));
		}
		endScreen.addView(button("Close", new CloseClickListener(this)));
		endScreen.setVisibility(View.GONE);
		root.addView(endScreen);
		setContentView(root);

		new Thread(new VideoVerifyTask(this)).start();
		if (imageUrl != null)
		{
			new Thread(new BitmapLoadTask(this)).start();
		}
		videoPlayer.setVideoPath(videoData.localPath);
		startPlayback();
	}

	private Button button(String text, View.OnClickListener listener)
	{
		Button b = new Button(this);
		b.setText(text);
		b.setOnClickListener(listener);
		return b;
	}

	void startPlayback()
	{
		endScreen.setVisibility(View.GONE);
		seekTime = 0;
		videoPlayer.seekTo(0);
		videoPlayer.start();
		timer = new Timer();
		timer.schedule(new ProgressTimerTask(this), 0, 500);
	}

	/** Whole seconds left to play. */
	int getRemainingTime()
	{
		return (videoPlayer.getDuration() - videoPlayer.getCurrentPosition()) / 1000;
	}

	public void onCompletion(MediaPlayer mp)
	{
		timer.cancel();
		new Thread(new CompletionReporter(this)).start();
		endImage.setImageBitmap(bitmap);
		endScreen.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (videoPlayer.isPlaying())
		{
			seekTime = videoPlayer.getCurrentPosition();
			videoPlayer.pause();
		}
	}

	@Override
	protected void onDestroy()
	{
		timer.cancel();
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (seekTime > 0)
		{
			new AlertDialog.Builder(this).setMessage("Resume the video?")
			                             .setPositiveButton("Resume", new ReplayDialogListener(this))
			                             .setNegativeButton("Close", new DialogDismissListener(this))
			                             .show();
		}
	}
}
