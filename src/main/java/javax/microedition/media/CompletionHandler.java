package javax.microedition.media;

import android.media.MediaPlayer;

/**
 * Puts the player back to <code>PREFETCHED</code> and rewinds it when playback ends.
 * @ExcludeFromApidoc
 */
class CompletionHandler  implements MediaPlayer.OnCompletionListener
{

	/**
	 * The handler writes the player's state field directly, so it must keep a reference to that
	 * player.
	 */
	final TonePlayer player;     
	CompletionHandler( TonePlayer player )    
	{ 
		this.player = player; 
	}    

	@Override
	public void onCompletion( MediaPlayer mediaPlayer )
	{
		if (player.playAgain(mediaPlayer)) {
			return;
		}
		// After playback ends the player counts as prefetched again, so a later start replays it.
		player.gain = Player.PREFETCHED;  
		// Rewinding to the start lets the next start play from the beginning.
		mediaPlayer.seekTo(0);  	    
	}
}
