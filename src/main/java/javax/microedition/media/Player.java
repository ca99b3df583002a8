package javax.microedition.media;

/**
 * The   <code>Player</code> provides the control for media playing.
 * @see PlayerListener
 * @see Control
 * @see Controllable
 * 
 */
public interface Player 
{

    /**
     * The four states rise in steps of 100, so their order can be compared numerically.
     */
    public static final int UNREALIZED = 100;
    public static final int REALIZED = 200;
    public static final int PREFETCHED = 300;
    public static final int STARTED = 400;

    /**
     * Time value used when a time is not known.
     */
    public static final long TIME_UNKNOWN  = -1;

    /**
     * Zero sits outside the four state values, so it can mark a state that was never set.
     */
    public static final int UNKNOWN = 0;


    
    /**
     * Adds a <code>PlayerListener</code> object to this <code>Player</code>.
     * @param listener the listener to add
     */
     public void addPlayerListener( final PlayerListener listener);

    /**
     * Releases scarce resources held by this Player.
     */
    public void deallocate();

    /**
     * Releases the resources the <code>Player</code> is holding.
     */
    public void close();


    /**
     * Returns the length of the media in microseconds. 
     * @return the duration in microseconds.
     */
    public long getDuration();
    
    /**
     * Returns the content type of the media for this Player. 
     *
     * @return a content type string
     */
    public String getContentType();
    
    /**
     * Returns the control of the given type.
     * @param control a String naming the Control to get
     * @return the named Control or null 
     */
    public Control getControl( String control );


     /**
     * Returns all the controls for this <code>Player</code>.
     * @return an array of <code>Control</code> objects.
     */
    public Control[] getControls();

    /**
     * Get the current media time.
     * @return the current media time in microseconds.
     * @see #setMediaTime
     */
    public long getMediaTime();

    /**
     * Get the state the <code>Player</code> is in.
     * <code>UNREALIZED</code>, <code>REALIZED</code>, <code>PREFETCHED</code>, or <code>STARTED</code>.
     * @return the player's state.
     */
    public int getState();

    /**
     * Moves the Player towards the <code>PREFETCHED</code> state.
     */
    public void prefetch();

    /**
     * Moves the Player towards the <code>REALIZED</code> state.
     */
    public void realize();

    /**
     * Removes a <code>PlayerListener</code> object previously added 
     * to this <code>Player</code>.
     * @param listener the PlayerListener object to be removed
     */
    public void removePlayerListener(final PlayerListener listener);

    /**
     * Set the repeat count for the Player.
     * @param count the number of times to play the media
     */
    public void setLoopCount( int count );

    /**
     * Set the current media time.
     * @param when the desired media time in microseconds
     * @see #getMediaTime()
     * @return the media time actually set
     */
    public long setMediaTime( long when );

    /**
     * Starts the <code>Player</code>.
     */
    public void start();
    /**
     * Stop pauses the Player.
     */
    public void stop();

}
