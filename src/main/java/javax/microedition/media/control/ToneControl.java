package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * The   <code>ToneControl</code> interface sets the tones a Player plays.
 * 
 */
public interface ToneControl extends Control{

	/**
	 * All tone codes are negative, so they never clash with note values such as MIDDLE_C at 60.
	 */
	static final byte TONE_CODE_A = -2;
	static final byte TONE_CODE_B = -3;
	static final byte TONE_CODE_C = -4;
	static final byte TONE_CODE_D = -5;
	static final byte TONE_CODE_E = -6;
	static final byte TONE_CODE_F = -7;
	static final byte TONE_CODE_G = -8;
	static final byte TONE_CODE_H = -9;

	/** Tone for Middle C */
	static final byte MIDDLE_C = 60;
	/**
	 * Minus one sits above every tone code, which run from -2 down to -9.
	 */
	static final byte NONE = -1;		
	
	
    /**
    * Used to set up the tones that the media will play 
    * @param schedule the tone sequence
    */    
	public void setSequence(byte[] schedule);
}
