package javax.microedition.game;

import javax.microedition.androidwrapper.Graphics;

/**
 * Layer base class
 *
 */
public abstract class Layer {

	/**
	 * Layer width and height, in pixels
	 */
	protected int width, height;

	/**
	 * is the layer visible?
	 */
	private boolean visible = true;

	/**
	 * Coordinates of upper-left corner of layer 
	 */
	private int x, y;

	/**
	 * Returns X coordinate of upper-left corner of the layer
	 * @return X coordinate of upper-left corner of the layer
	 */
	public final int getX(){
		// Position starts at (0,0) until setPosition or move is called.
		return x;
	}

	/**
	 * position the layer at the specified x & y coordinates
	 * 
	 * @param x	
	 * @param y
	 */
	public void setPosition(int x, int y){
		// Coordinates are absolute; see move for relative changes.
		this.x = x;
		this.y = y;
	}
	/**
	 * Paint the layer
	 * @param g
	 */
	public abstract void paint(Graphics g);
	
	/**
	 * Checks whether the layer is visible
	 * @return true if the layer is visible,
	 *         false otherwise.
	 */
	public final boolean isVisible(){
		// Layers start visible; a hidden layer's paint draws nothing.
		return visible;
	}

	/**
	 * Set the layer visible
	 * @param visible true, the layer will be visible,
	 * false, it won't.
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * Returns Y coordinate of upper-left corner of the layer
	 * @return Y coordinate of upper-left corner of the layer
	 */
	public final int getY(){ 
		return y;
	}

	/**
	 * Moves a layer from one position to another. 
	 * 
	 * @param 	dx The relative horizontal distance of pixels to move
	 * @param   dy The relative vertical distance of pixels to move in the coordinate space of the Graphics object 
	 */
	public void move(int dx, int dy) {
		// Plain int addition, so very large offsets wrap around without any error.
		this.x += dx;
		this.y += dy;
	}
	
	/**
	 * Returns Width as an int 
	 * @return integer in pixels
	 */
	public final int getWidth(){
		// Set by subclasses; Sprite sets it to the frame width, so this is one frame's size, not
		// the whole image's.
		return width;
	}

	/**
	 * Returns Height as an int 
	 * @return integer in pixels
	 */
	public final int getHeight(){
		return height;
	}
}
