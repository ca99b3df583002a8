package javax.microedition.game;

import android.util.Log;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite class
 *
 */
public class Sprite extends Layer{

	private Image image;

	private int frameIndex, transform;
	
	private int[] frameSequence;
			
	public static final int TRANSFORM_NONE = 0;
	public static final int TRANSFORM_MIRROR_ROT180 = 1;
	public static final int TRANSFORM_MIRROR = 2;
	public static final int TRANSFORM_ROT180 = 3;
	public static final int TRANSFORM_MIRROR_ROT270 = 4;
	public static final int TRANSFORM_ROT90 = 5;
	public static final int TRANSFORM_ROT270 = 6;
	public static final int TRANSFORM_MIRROR_ROT90 = 7;
	

	public Sprite(Sprite s){
		this(s.image, s.getWidth(), s.getHeight());
	}
	
	public Sprite(Image image){
		this(image, image.getWidth(), image.getHeight());
	}
	
	public Sprite(Image image, int frameWidth, int frameHeight){
	   
		setImage(image, frameWidth, frameHeight);
	}
	
	public void setFrame(int sequenceIndex) { 
		// Need to throw IndexOutOfBoundsException: If the sequenceIndex arguments
		// refers to a non-existent frame in the Sprite.
		if (sequenceIndex < 0 || sequenceIndex >= frameSequence.length )
			throw new IndexOutOfBoundsException("Invalid frame " + sequenceIndex);
			
		// frameIndex indexes frameSequence rather than naming a raw frame; paint maps it through
		// the sequence.
		frameIndex = sequenceIndex; 
	}
	
	public void defineCollisionRectangle(int x, int y, int width, int height){
		Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/game/Sprite :: public  defineCollisionRectangle(int p0, int p1, int p2, int p3)");
	}
	
	@Override
	public final void paint(Graphics g){
		
		// Frames are laid out left to right, then top to bottom, in a grid of frameCols by
		// frameRows cells, each getWidth() by getHeight() pixels. setImage ensures both divisions
		// are exact.
		int frameCols = image.getWidth() / getWidth();
		int frameRows = image.getHeight() / getHeight();
		// frameIndex selects a position in the sequence, and the sequence entry gives the raw
		// frame number to draw.
		int actualFrame = frameSequence[ frameIndex ];
		int numbgrid = actualFrame + 1;
		
		// Frames in the first row sit at column actualFrame and row 0.
		if (actualFrame < frameCols){
			g.drawRegion(image, actualFrame*getWidth(), 0, getWidth(), getHeight(), 
					transform, getX(), getY(), 0);
		}else{
			// Later frames are located with a 1-based count. For example, with frameCols = 4,
			// frame 5 gives numbgrid 6 and modFrame 2, so it is drawn from column 1, row 1.
			int modFrame = numbgrid % frameCols; 
			if (modFrame == 0){
				// A remainder of 0 means the frame is the last in its row. For example, with
				// frameCols = 4, frame 7 gives 8 / 4 - 1, so it is drawn from row 1, column 3.
				int modLevel = ((actualFrame+1) / frameCols) - 1;
				g.drawRegion(image, (frameCols - 1)*getWidth(), modLevel*getHeight(), getWidth(), getHeight(), 
						transform, getX(), getY(), 0);
			}else{
				g.drawRegion(image, (modFrame-1)*getWidth(), 
						((actualFrame+1) / frameCols)*getHeight(), getWidth(), getHeight(), 
						transform, getX(), getY(), 0);
			}
			
		}
	}
	
	public void setImage(Image img, int frameWidth, int frameHeight){
		if ( img == null )
            throw new NullPointerException();

        // The image is assigned before the size checks, so a call that throws
        // IllegalArgumentException still leaves the new image in place.
        image = img;

        if (frameWidth < 1 || frameHeight < 1) 
        	throw new IllegalArgumentException("invalid width or height ("+frameWidth + "," + frameHeight+")");
        	
        if (img.getWidth() % frameWidth != 0)
        	throw new IllegalArgumentException("Image width " + img.getWidth()+" must be multiple of "+frameWidth);
        
        if (img.getHeight() % frameHeight != 0)
        	throw new IllegalArgumentException("Image height " + img.getHeight()+" must be multiple of "+frameHeight);
        
        // The frame size must be stored before getFrameCount(), which divides by getWidth() and
        // getHeight().
        width = frameWidth;
        height = frameHeight;

        // Initialize the frame sequence
        frameSequence = new int[ getFrameCount() ];
        for (int i = 0; i < frameSequence.length; i++)
        	frameSequence[i] = i;
	}
	
	public void setFrameSequence(int[] sequence){
		
        // IllegalArgumentException if sequence is empty.
        if (sequence.length == 0)
        	throw new IllegalArgumentException();
        	
        // Entries are checked against the current image's frame count, and duplicates are allowed.
        for (int i = 0; i < sequence.length; i++)
        	//ArrayIndexOutOfBoundsException - If any of the indices in the sequence are invalid 
        	if (sequence[i] < 0 || sequence[i] >= getFrameCount()) 
        		throw new ArrayIndexOutOfBoundsException("Invalid frame number "+sequence[i]);

        // Copy the frame sequence
        frameSequence = new int[ sequence.length ];
        // The array is copied, so later changes to the caller's array do not affect the sprite.
        System.arraycopy( sequence, 0, frameSequence, 0, sequence.length );
	}
	
    public final boolean collidesWith(Sprite t, boolean pixelLevel){

    	if (pixelLevel) {
    		// Pixel-level detection is not implemented; the rectangle check below is used instead
    		Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/game/Sprite :: public final  collidesWith(javax.microedition.lcdui.game.Sprite p0, boolean p1)");
    	}
    	// Rectangle intersection method
    	return (getX() <= (t.getX() + t.getWidth())) && (getY() <= (t.getY() + t.getHeight())) && (t.getX() <= (getX() + getWidth())) && (t.getY() <= (getY() + getHeight()));
    }  
    
    public final boolean collidesWith(TiledLayer t, boolean pixelLevel){
    	
    	if (pixelLevel){ 
    		// Pixel-level detection is not implemented; the rectangle check below is used instead
    		Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/game/Sprite :: public final  collidesWith(javax.microedition.lcdui.game.TiledLayer p0, boolean p1)");
    	}
    	// Rectangle intersection method
    	return (getX() <= (t.getX() + t.getWidth())) && (getY() <= (t.getY() + t.getHeight())) && (t.getX() <= (getX() + getWidth())) && (t.getY() <= (getY() + getHeight()));
    }
    
    public final boolean collidesWith(Image image, int x, int y, boolean pixelLevel){
    	if (pixelLevel) { 
    		// Pixel-level detection is not implemented; the rectangle check below is used instead
    		Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/game/Sprite :: public final  collidesWith(javax.microedition.lcdui.Image p0, int p1, int p2, boolean p3)");
    	}
    	// Rectangle intersection method
    	return (getX() <= (x + image.getWidth())) && (getY() <= (y + image.getHeight())) && (x <= (getX() + getWidth())) && (y <= (getY() + getHeight()));
    }
    
    public void setTransform(int transform) {
    	
    	// The value is passed unchecked to drawRegion in paint.
    	this.transform = transform;
    }
    
	public void defineReferencePixel(int x, int y){
		Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/game/Sprite :: public  defineReferencePixel(int p0, int p1)");
	}
	
	public void setRefPixelPosition(int x, int y){
		Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/game/Sprite :: public  setRefPixelPosition(int p0, int p1)");
	}
	
	public int getRefPixelX(){
		Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/game/Sprite :: public  getRefPixelX()");
		return 0;
	}
	
	public int getRefPixelY(){
		Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/game/Sprite :: public  getRefPixelY()");
		return 0;
	}
	
	public final int getFrame(){ 
		return frameIndex; 
	}
	
	public int getFrameCount(){ 
		// Integer division; setImage rejects sizes that do not divide evenly, so no partial frames
		// are counted.
		return (image.getWidth()/getWidth()) * (image.getHeight()/getHeight()); 
	}

	public int getFrameSequenceLength(){ 
		return frameSequence.length; 
	}

	public void nextFrame(){ 
		// The index wraps to 0 past the end of the sequence, so animation loops.
		frameIndex++; 
		if( frameIndex >= frameSequence.length ) {
			frameIndex = 0;
		}
	}

	public void prevFrame(){ 
		// The index wraps to the last sequence entry below 0.
		frameIndex--; 
		if( frameIndex < 0 ) {
			frameIndex = frameSequence.length-1;
		}
	}
}
