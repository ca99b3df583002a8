/*
 * Extends the key-based settings control with sound buffer queries and setters; every method is
 * abstract, so implementers define their meaning.
 */
package javax.microedition.media.control;

/**
 * The   <code>SoundControl</code> interface contains methods to control sound buffers.
 * 
 */
public interface SoundControl extends CustomControl {
	
	static final int DEFAULT_FLAGS = 0x0000;

	public int getCapacity();
	
	public int getLength();
	
	public int getCount();

	public int getBufferSize();
	
	public int getPosition();
	
	public void setEnabled(boolean value);

	/**
	 * Redeclares the inherited lookup with differently named parameters; the signature and
	 * contract are unchanged.
	 */
	@Override
	public Object getSetting(int size, Object value);

	public int getIndex();

	public void setActive(boolean flag);
	
	
	public void setValue(int flags, int value);
	
	public void setParameter(int count, int buffSize);
	
	public byte[] getData(String location);
	
}
