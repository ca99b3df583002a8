package javax.microedition.game;

import javax.microedition.androidwrapper.Graphics;
import javax.microedition.androidwrapper.Image;

/**
 * Sprite class
 *
 */
public class Sprite extends Layer{

	private Image image;

	private int frameIndex, transform;

	/**
	 * Frame size, reference pixel and collision rectangle, in the untransformed frame; width and
	 * height are the transformed frame's.
	 */
	private int frameWidth, frameHeight, refX, refY, collX, collY, collWidth, collHeight;
	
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
		this(s.image, s.frameWidth, s.frameHeight);
		setFrameSequence(s.frameSequence);
		setFrame(s.frameIndex);
		defineReferencePixel(s.refX, s.refY);
		defineCollisionRectangle(s.collX, s.collY, s.collWidth, s.collHeight);
		setTransform(s.transform);
		setPosition(s.getX(), s.getY());
		setVisible(s.isVisible());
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
	
	/**
	 * The rectangle is given in the untransformed frame and turns with the sprite's transform.
	 */
	public void defineCollisionRectangle(int x, int y, int width, int height){
		if (width < 0 || height < 0)
			throw new IllegalArgumentException();
		collX = x;
		collY = y;
		collWidth = width;
		collHeight = height;
	}
	
	@Override
	public final void paint(Graphics g){
		if (!isVisible())
			return;
		
		// Frames are laid out left to right, then top to bottom, in a grid of frameCols by
		// frameRows cells, each frameWidth by frameHeight pixels. setImage ensures both divisions
		// are exact.
		int frameCols = image.getWidth() / frameWidth;
		int frameRows = image.getHeight() / frameHeight;
		// frameIndex selects a position in the sequence, and the sequence entry gives the raw
		// frame number to draw.
		int actualFrame = frameSequence[ frameIndex ];
		int numbgrid = actualFrame + 1;
		
		// Frames in the first row sit at column actualFrame and row 0.
		if (actualFrame < frameCols){
			g.drawRegion(image, actualFrame*frameWidth, 0, frameWidth, frameHeight, 
					transform, getX(), getY(), 0);
		}else{
			// Later frames are located with a 1-based count. For example, with frameCols = 4,
			// frame 5 gives numbgrid 6 and modFrame 2, so it is drawn from column 1, row 1.
			int modFrame = numbgrid % frameCols; 
			if (modFrame == 0){
				// A remainder of 0 means the frame is the last in its row. For example, with
				// frameCols = 4, frame 7 gives 8 / 4 - 1, so it is drawn from row 1, column 3.
				int modLevel = ((actualFrame+1) / frameCols) - 1;
				g.drawRegion(image, (frameCols - 1)*frameWidth, modLevel*frameHeight, frameWidth, frameHeight, 
						transform, getX(), getY(), 0);
			}else{
				g.drawRegion(image, (modFrame-1)*frameWidth, 
						((actualFrame+1) / frameCols)*frameHeight, frameWidth, frameHeight, 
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
        
        // The frame size must be stored before getFrameCount(), which divides by it.
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        boolean turned = (transform & 4) != 0;
        width = turned ? frameHeight : frameWidth;
        height = turned ? frameWidth : frameHeight;
        defineCollisionRectangle(0, 0, frameWidth, frameHeight);

        // Initialize the frame sequence
        frameSequence = new int[ getFrameCount() ];
        for (int i = 0; i < frameSequence.length; i++)
        	frameSequence[i] = i;
        if (frameIndex >= frameSequence.length)
        	frameIndex = 0;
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
        frameIndex = 0;
	}
	
    /**
     * The collision rectangles overlap; at pixel level, they also share a pixel that is opaque in
     * both sprites' frames.
     */
    public final boolean collidesWith(Sprite t, boolean pixelLevel){

    	if (!isVisible() || !t.isVisible())
    		return false;
    	// Rectangle intersection method
    	int[] a = collisionBounds(), b = t.collisionBounds();
    	if (!intersects(a, b[0], b[1], b[2], b[3]))
    		return false;
    	if (!pixelLevel)
    		return true;
    	int[] overlap = overlap(a, b, t.getX(), t.getY(), t.width, t.height);
    	return opaqueOverlap(t.framePixels(), t.getX(), t.getY(), t.width, overlap);
    }  
    
    /**
     * The sprite collides where its collision rectangle covers a cell that is not empty; at pixel
     * level, where an opaque pixel of its frame covers an opaque pixel of the cell's tile.
     */
    public final boolean collidesWith(TiledLayer t, boolean pixelLevel){
    	
    	if (!isVisible() || !t.isVisible())
    		return false;
    	int[] a = collisionBounds();
    	int firstCol = Math.max(0, floorDiv(a[0] - t.getX(), t.getCellWidth()));
    	int lastCol = Math.min(t.getColumns() - 1, floorDiv(a[0] + a[2] - 1 - t.getX(), t.getCellWidth()));
    	int firstRow = Math.max(0, floorDiv(a[1] - t.getY(), t.getCellHeight()));
    	int lastRow = Math.min(t.getRows() - 1, floorDiv(a[1] + a[3] - 1 - t.getY(), t.getCellHeight()));
    	for (int row = firstRow; row <= lastRow; row++) {
    		for (int col = firstCol; col <= lastCol; col++) {
    			int tile = t.getCell(col, row);
    			if (tile < 0)
    				tile = t.getAnimatedTile(tile);
    			if (tile == 0 || a[2] <= 0 || a[3] <= 0)
    				continue;
    			if (!pixelLevel)
    				return true;
    			int cellX = t.getX() + col * t.getCellWidth(), cellY = t.getY() + row * t.getCellHeight();
    			int[] cell = { cellX, cellY, t.getCellWidth(), t.getCellHeight() };
    			if (opaqueOverlap(t.tilePixels(tile), cellX, cellY, t.getCellWidth(), overlap(a, cell, cellX, cellY, cell[2], cell[3])))
    				return true;
    		}
    	}
    	return false;
    }
    
    public final boolean collidesWith(Image image, int x, int y, boolean pixelLevel){
    	if (!isVisible())
    		return false;
    	// Rectangle intersection method
    	int[] a = collisionBounds(), b = { x, y, image.getWidth(), image.getHeight() };
    	if (!intersects(a, x, y, b[2], b[3]))
    		return false;
    	if (!pixelLevel)
    		return true;
    	int[] pixels = new int[b[2] * b[3]];
    	image.getRGB(pixels, 0, b[2], 0, 0, b[2], b[3]);
    	return opaqueOverlap(pixels, x, y, b[2], overlap(a, b, x, y, b[2], b[3]));
    }

    /**
     * The part of two rectangles that both cover, within this sprite's frame and the other
     * thing's bounds: left, top, right, bottom.
     */
    private int[] overlap(int[] a, int[] b, int otherX, int otherY, int otherWidth, int otherHeight) {
    	return new int[] {
    		Math.max(Math.max(a[0], b[0]), Math.max(getX(), otherX)),
    		Math.max(Math.max(a[1], b[1]), Math.max(getY(), otherY)),
    		Math.min(Math.min(a[0] + a[2], b[0] + b[2]), Math.min(getX() + width, otherX + otherWidth)),
    		Math.min(Math.min(a[1] + a[3], b[1] + b[3]), Math.min(getY() + height, otherY + otherHeight)) };
    }

    /**
     * Whether a pixel of the area is opaque both in this sprite's frame and in the other pixels,
     * which lie on screen from (otherX, otherY), otherWidth to a row.
     */
    private boolean opaqueOverlap(int[] other, int otherX, int otherY, int otherWidth, int[] area) {
    	int[] own = framePixels();
    	for (int y = area[1]; y < area[3]; y++)
    		for (int x = area[0]; x < area[2]; x++)
    			if ((own[(y - getY()) * width + x - getX()] >>> 24) != 0
    					&& (other[(y - otherY) * otherWidth + x - otherX] >>> 24) != 0)
    				return true;
    	return false;
    }

    /**
     * The current frame's pixels as drawn, turned by the transform: width * height ARGB values.
     */
    private int[] framePixels() {
    	int frame = frameSequence[frameIndex];
    	int frameCols = image.getWidth() / frameWidth;
    	int[] raw = new int[frameWidth * frameHeight];
    	image.getRGB(raw, 0, frameWidth, (frame % frameCols) * frameWidth, (frame / frameCols) * frameHeight, frameWidth, frameHeight);
    	int[] pixels = new int[width * height];
    	for (int py = 0; py < frameHeight; py++) {
    		for (int px = 0; px < frameWidth; px++) {
    			int[] corner1 = transformed(px, py), corner2 = transformed(px + 1, py + 1);
    			pixels[Math.min(corner1[1], corner2[1]) * width + Math.min(corner1[0], corner2[0])] = raw[py * frameWidth + px];
    		}
    	}
    	return pixels;
    }

    private static int floorDiv(int a, int b) {
    	return (int) Math.floor((double) a / b);
    }

    private static boolean intersects(int[] a, int x, int y, int width, int height) {
    	return a[0] < x + width && x < a[0] + a[2] && a[1] < y + height && y < a[1] + a[3];
    }

    /**
     * The collision rectangle on screen: x, y, width, height.
     */
    private int[] collisionBounds() {
    	int[] corner1 = transformed(collX, collY), corner2 = transformed(collX + collWidth, collY + collHeight);
    	return new int[] { getX() + Math.min(corner1[0], corner2[0]), getY() + Math.min(corner1[1], corner2[1]),
    			Math.abs(corner2[0] - corner1[0]), Math.abs(corner2[1] - corner1[1]) };
    }

    /**
     * Where a point of the untransformed frame lies in the transformed frame.
     */
    private int[] transformed(int px, int py) {
    	switch (transform) {
    		case TRANSFORM_MIRROR: return new int[] { frameWidth - px, py };
    		case TRANSFORM_MIRROR_ROT180: return new int[] { px, frameHeight - py };
    		case TRANSFORM_ROT180: return new int[] { frameWidth - px, frameHeight - py };
    		case TRANSFORM_ROT90: return new int[] { frameHeight - py, px };
    		case TRANSFORM_ROT270: return new int[] { py, frameWidth - px };
    		case TRANSFORM_MIRROR_ROT90: return new int[] { frameHeight - py, frameWidth - px };
    		case TRANSFORM_MIRROR_ROT270: return new int[] { py, px };
    		default: return new int[] { px, py };
    	}
    }
    
    /**
     * The sprite turns about its reference pixel, which stays where it is on screen.
     */
    public void setTransform(int transform) {
    	
    	// The value is passed unchecked to drawRegion in paint.
    	int refPixelX = getRefPixelX(), refPixelY = getRefPixelY();
    	this.transform = transform;
    	boolean turned = (transform & 4) != 0;
    	width = turned ? frameHeight : frameWidth;
    	height = turned ? frameWidth : frameHeight;
    	setRefPixelPosition(refPixelX, refPixelY);
    }
    
	public void defineReferencePixel(int x, int y){
		refX = x;
		refY = y;
	}
	
	public void setRefPixelPosition(int x, int y){
		int[] ref = transformed(refX, refY);
		setPosition(x - ref[0], y - ref[1]);
	}
	
	public int getRefPixelX(){
		return getX() + transformed(refX, refY)[0];
	}
	
	public int getRefPixelY(){
		return getY() + transformed(refX, refY)[1];
	}
	
	public final int getFrame(){ 
		return frameIndex; 
	}
	
	public int getFrameCount(){ 
		// Integer division; setImage rejects sizes that do not divide evenly, so no partial frames
		// are counted.
		return (image.getWidth()/frameWidth) * (image.getHeight()/frameHeight); 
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
