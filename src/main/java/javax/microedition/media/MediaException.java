package javax.microedition.media;

/**
 * The Exception base class for Exceptions thrown as a result of media errors.
 * 
 */
public class MediaException extends Exception {
/**
 * Creates a new MediaException.
 */
    public MediaException() {}
/**
 * Creates a new MediaException with the given detail message.
 * @param message the detail message.
 */
    public MediaException(String message) { super(message); }


}
