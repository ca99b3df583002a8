package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * The   <code>BufferControl</code> interface contains methods to control buffering.
 * 
 */
public interface BufferControl extends Control {

    /**
     * FLAG_ALL and FLAG_NONE both equal 0, so writeBuffer cannot tell them apart.
     */
    public static final int FLAG_ALL = 0;
    
    /**
     * An interface field is implicitly public static final, so this is a constant even without the
     * modifiers.
     */
    public int FLAG_NONE = 0;
    
    /**
     * Each of these methods is implicitly public because it is declared in an interface.
     */
    int[] getFrames(int poolSize);

    boolean isReady();

    /**
     * Writes data to the buffer.
     * @param buffer the data to write
     * @param size the size of the data
     * @param flag the write flag
     * @return the result of the write
     */
    public int writeBuffer( byte[] buffer,int size, int flag );    

    void setRegion(int size, int flags, int type);

    void fillRange(int poolCount, int type, int mode);    
    
    public int[] getSamples(int poolCount);
    
    public int getSample( int stepValue ); 

    void setRange(int packetSize, int step);    
    
    public String getText(int poolCount, int index);    

    public String getTextRange(int poolSize, int lag, int size);    

    public int[] getFramesFiltered(boolean marker);

}
