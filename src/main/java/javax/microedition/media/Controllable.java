package javax.microedition.media;

/**
 * The <code>Controllable</code> interface provides access to named controllers.
 * 
 */ 
public interface Controllable 
{
    /**
     * Returns the controller of the given type.
     * @param type controller's name.
     * @return the controller identified by <code>type</code>, or <code>null</code> if control is not found.
     */ 
    public Control getControl( String type );

    /**
     * Returns all objects implementing <code>Control</code> for this <code>Controllable</code> object.
     * @return an array of Control objects.
     */
    public Control[] getControls();
}
