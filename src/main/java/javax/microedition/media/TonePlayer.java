package javax.microedition.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.solsatra.android.wrapper.ResourceHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Player over Android's MediaPlayer. The sound is copied from its stream to a temporary file in
 * the app's cache folder, which MediaPlayer then plays. gain holds the Player state (UNREALIZED
 * to STARTED, or CLOSED).
 */
public class TonePlayer implements Player {

	private static final int CLOSED = 0;

	int gain = UNREALIZED;
	private final File file;
	private MediaPlayer mediaPlayer;
	private int loopCount = 1;
	private int loopsLeft;
	private final ArrayList<PlayerListener> listeners = new ArrayList<PlayerListener>();

	public TonePlayer(String tmpFileName, InputStream stream) {
		Context context = ResourceHelper.getContext();
		File dir = context != null ? context.getCacheDir() : new File(System.getProperty("java.io.tmpdir"));
		file = new File(dir, tmpFileName);
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[4096];
				int read;
				while ((read = stream.read(buffer)) > 0) {
					out.write(buffer, 0, read);
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.e("TonePlayer", "could not write " + file + ": " + e);
		}
	}

	@Override
	public void realize() {
		if (gain == UNREALIZED) {
			gain = REALIZED;
		}
	}

	@Override
	public void prefetch() {
		realize();
		if (gain != REALIZED) {
			return;
		}
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(file.getAbsolutePath());
			player.setOnCompletionListener(new CompletionHandler(this));
			player.setLooping(loopCount == -1);
			player.prepare();
		} catch (Exception e) {
			Log.e("TonePlayer", "could not prepare " + file + ": " + e);
			player.release();
			return;
		}
		mediaPlayer = player;
		gain = PREFETCHED;
	}

	@Override
	public void start() {
		prefetch();
		if (gain != PREFETCHED) {
			return;
		}
		loopsLeft = loopCount;
		mediaPlayer.start();
		gain = STARTED;
		notifyListeners(PlayerListener.STARTED, null);
	}

	/**
	 * Called by CompletionHandler at the end of the media: true when a loop is left to play.
	 */
	boolean playAgain(MediaPlayer player) {
		if (loopsLeft > 1) {
			loopsLeft--;
			player.seekTo(0);
			player.start();
			return true;
		}
		notifyListeners(PlayerListener.END_OF_MEDIA, null);
		return false;
	}

	@Override
	public void stop() {
		if (gain == STARTED) {
			mediaPlayer.pause();
			gain = PREFETCHED;
			notifyListeners(PlayerListener.STOPPED, null);
		}
	}

	@Override
	public void deallocate() {
		stop();
		if (gain == PREFETCHED) {
			mediaPlayer.release();
			mediaPlayer = null;
			gain = REALIZED;
		}
	}

	@Override
	public void close() {
		if (gain == CLOSED) {
			return;
		}
		deallocate();
		file.delete();
		gain = CLOSED;
		notifyListeners(PlayerListener.CLOSED, null);
	}

	@Override
	public int getState() {
		return gain;
	}

	/**
	 * -1 loops without end; a count n plays the media n times.
	 */
	@Override
	public void setLoopCount(int count) {
		loopCount = count;
		if (mediaPlayer != null) {
			mediaPlayer.setLooping(count == -1);
		}
	}

	@Override
	public long setMediaTime(long when) {
		if (mediaPlayer == null) {
			return 0;
		}
		mediaPlayer.seekTo((int) (when / 1000));
		return getMediaTime();
	}

	@Override
	public long getMediaTime() {
		if (mediaPlayer == null) {
			return TIME_UNKNOWN;
		}
		return mediaPlayer.getCurrentPosition() * 1000L;
	}

	@Override
	public long getDuration() {
		if (mediaPlayer == null) {
			return TIME_UNKNOWN;
		}
		return mediaPlayer.getDuration() * 1000L;
	}

	/**
	 * Manager does not pass the content type on, so it is not known.
	 */
	@Override
	public String getContentType() {
		return null;
	}

	@Override
	public Control getControl(String control) {
		if (control.endsWith("VolumeControl")) {
			return new AndroidVolumeControl(ResourceHelper.getContext().getSystemService(Context.AUDIO_SERVICE));
		}
		return null;
	}

	@Override
	public Control[] getControls() {
		return new Control[] { getControl("VolumeControl") };
	}

	@Override
	public void addPlayerListener(PlayerListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removePlayerListener(PlayerListener listener) {
		listeners.remove(listener);
	}

	private void notifyListeners(String event, Object data) {
		for (PlayerListener listener : new ArrayList<PlayerListener>(listeners)) {
			listener.playerUpdate(this, event, data);
		}
	}
}
