package javax.microedition.media;

import android.media.AudioManager;

import javax.microedition.midlet.MIDlet;

/**
 * Android Volume Controller to handle Volume Settings  properties.
 * @ExcludeFromApidoc
 */
final class AndroidVolumeControl implements javax.microedition.media.control.LevelControl{

	/**
	 * All level reads and changes act on the music stream only.
	 */
	private static final int STREAM_TYPE =  AudioManager.STREAM_MUSIC; 
	AudioManager audioManager = null;

	public AndroidVolumeControl( Object audioService ){
		audioManager = (AudioManager)audioService;
	}

	@Override
	public int setLevel(int level)  {
		int len = audioManager.getStreamVolume(STREAM_TYPE);
		// Maps a 0 to 100 percentage onto the stream's steps. With a maximum of 15, level 50 gives
		// 15 * 50 / 100 = 7 after integer division.
		int clampedLevel = ((audioManager.getStreamMaxVolume( STREAM_TYPE ) * level) / 100);
		// step the stream volume until it reaches the target or stops changing
		if (clampedLevel < len) {
			do {
				// While the volume is locked no step is made, so the next check sees no change and
				// the loop ends.
				if( !MIDlet.volumeLocked ) 
					audioManager.adjustStreamVolume(STREAM_TYPE, AudioManager.ADJUST_LOWER, 0);
				// Leaves the loop when a step changes nothing, such as at the stream's limit, so
				// it cannot spin forever.
				if (len == audioManager.getStreamVolume(STREAM_TYPE))
					break;
			} while ((len = audioManager.getStreamVolume(STREAM_TYPE)) > clampedLevel);
		} else  if (clampedLevel > len) {
			do {
				if( !MIDlet.volumeLocked )
					audioManager.adjustStreamVolume(STREAM_TYPE, AudioManager.ADJUST_RAISE, 0);
				if (len == audioManager.getStreamVolume(STREAM_TYPE))
					break;
			} while ((len = audioManager.getStreamVolume(STREAM_TYPE)) < clampedLevel);
		}
		// Returns the level actually reached, as getLevel gives it.
		return getLevel();
	}

	@Override
	public void setMute(boolean mute) {
	    audioManager.setStreamMute(STREAM_TYPE, mute);
	}

	@Override
	public boolean isMute() {
		return audioManager.isStreamMute(STREAM_TYPE);
	}

	/**
	 * The stream's step as a 0 to 100 percentage, rounded up so that setLevel with it returns to
	 * the same step: step 7 of 15 gives 47, and setLevel(47) gives 15 * 47 / 100 = 7.
	 */
	@Override
	public int getLevel()   {
		int max = audioManager.getStreamMaxVolume(STREAM_TYPE);
		return (audioManager.getStreamVolume(STREAM_TYPE) * 100 + max - 1) / max;
	}

}
