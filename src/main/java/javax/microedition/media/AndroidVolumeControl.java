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
		int len = getLevel();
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
				if (len == getLevel())
					break;
			} while ((len = getLevel()) > clampedLevel);
		} else  if (clampedLevel > len) {
			do {
				if( !MIDlet.volumeLocked )
					audioManager.adjustStreamVolume(STREAM_TYPE, AudioManager.ADJUST_RAISE, 0);
				if (len == getLevel())
					break;
			} while ((len = getLevel()) < clampedLevel);
		}
		// Returns the stream step actually reached, not the requested percentage.
		return len;
	}

	@Override
	public void setMute(boolean mute) {
	    audioManager.setMicrophoneMute(mute);
	}

	@Override
	public boolean isMute() {
		return !audioManager.isSpeakerphoneOn();
	}

	@Override
	public int getLevel()   {
		return audioManager.getStreamVolume(STREAM_TYPE);
	}

}
