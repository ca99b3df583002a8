/*
 * Declares the recording control contract, pairing a destination locator or output stream with
 * calls that start, stop, commit and reset recording; implementers decide the behavior.
 */
package javax.microedition.media.control;

import java.io.OutputStream;

import javax.microedition.media.Control;

/**
 * The   <code>RecordControl</code> interface contains methods used to control recording.
 * 
 */
public interface RecordControl extends Control {

    public int getSizeLimit(int byteSize);

    public String getLocator();

    public void writeTo(OutputStream stream);
    
    public void setLocator(String location);

    public void startRecording();

    public void commit();

    public void reset();

    public void stopRecording();

}
