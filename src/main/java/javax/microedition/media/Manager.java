package javax.microedition.media;

import android.util.Log;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The Manager is the access point for obtaining players.
 * 
 */
public final class Manager 
{
	/**
	 * Locator string for the tone device; createPlayerForUrl never acts on it and always returns
	 * null.
	 */
	public static final String TONE_URL = "device://tone";
	/**
	 * Not assigned by any shown code.
	 */
	static Player lastPlayer;
	static AtomicInteger tempFileCounter = new AtomicInteger(0);

	/**
	 * Create a Player for handle media from an <code>InputStream</code>.
	 * @param stream is a InputStream that provide media to play.
	 * @param contentType the content type; not used.
	 * @return a Player to handle the media of the <code>InputStream</code>.
	 */
	public static Player createPlayer( InputStream stream, String contentType )
	{
		// getAndIncrement gives each call a distinct index even when called from several threads,
		// so temp file names do not collide.
		int index = tempFileCounter.getAndIncrement();

		// The file name embeds the counter, so the first call writes "SndDmp0.tmp", the next
		// "SndDmp1.tmp".
		String tmpFileName = new String( "SndDmp" + index + ".tmp");

		//create temporary file and copy generate sound from InputStream to it
		TonePlayer player = new TonePlayer( tmpFileName, stream );
		Log.d( "Player createPlayer", "created temp file '" + tmpFileName + "' for sound" );
		return player;
	}


	/**
	 * Like <code>createPlayer</code>, but names the temporary file after the given index.
	 */
	public static Player createIndexedPlayer( InputStream stream, String contentType, int index )
	{

		// The caller owns the index; reusing an index from an earlier call gives the same file
		// name as that player.
		String tmpFileName = new String( "SndDmp" + index + ".tmp");

		//create temporary file and copy generate sound from InputStream to it
		TonePlayer player = new TonePlayer( tmpFileName, stream );
		Log.d( "Player createPlayer", "created temp file '" + tmpFileName + "' for sound" );
		return player;
	}



	/**
	 * Players for locators are not supported.
	 * @return always <code>null</code>.
	 */
	public static Player createPlayerForUrl( String UrlLocator ){
		// Callers must handle null; no player is built for any locator.
		return null;
	}

	/**
	 * Does nothing.
	 */
	public static void configure( int route, int rotation, int appearance ) {        
	}

	/**
	 * Content type lookup is not supported.
	 * @return always <code>null</code>.
	 */
	public static String[] getSupportedContentTypes( String protocol ) {    
		return null;      
	}

	/**
	 * Protocol lookup is not supported.
	 * @return always <code>null</code>.
	 */
	public static String[] getSupportedProtocols( String type ) {
		return null;
	}
}
