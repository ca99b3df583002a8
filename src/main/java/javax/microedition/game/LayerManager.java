package javax.microedition.game;

import java.util.ArrayList;

import javax.microedition.androidwrapper.Graphics;

/**
 * LayerManager: keeps layers in order, index 0 nearest the viewer, and paints the part of them
 * inside its view window.
 */
public class LayerManager {
	
	private ArrayList<Layer> layers = new ArrayList<Layer>();
	private int viewX, viewY;
	private int viewWidth = Integer.MAX_VALUE, viewHeight = Integer.MAX_VALUE;

	public LayerManager(){
	}
	
	public int getSize(){
		return layers.size();
	}

	public Layer getLayerAt(int index){
		return layers.get(index);
	}
	
	public void setViewWindow(int x, int y, int width, int height){
		if (width < 0 || height < 0)
			throw new IllegalArgumentException();
		viewX = x;
		viewY = y;
		viewWidth = width;
		viewHeight = height;
	}
	
	/**
	 * Adds the layer at the back; a layer already present is moved there.
	 */
	public void append(Layer layer){
		layers.remove(layer);
		layers.add(layer);
	}
	
	public void insert(Layer layer, int index){
		layers.remove(layer);
		layers.add(index, layer);
	}
	
	/**
	 * Paints the visible layers from the back one to index 0, the view window's corner placed at
	 * (x, y) and the drawing clipped to the window.
	 */
	public void paint(Graphics g, int x, int y){
		int clipX = g.getClipX(), clipY = g.getClipY();
		int clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
		int saved = g.canvas.save();
		g.clipRect(x, y, Math.min(viewWidth, clipX + clipWidth - x), Math.min(viewHeight, clipY + clipHeight - y));
		g.translate(x - viewX, y - viewY);
		for (int i = layers.size() - 1; i >= 0; i--) {
			Layer layer = layers.get(i);
			if (layer.isVisible())
				layer.paint(g);
		}
		g.translate(viewX - x, viewY - y);
		g.canvas.restoreToCount(saved);
		// reads the caller's clip back into g
		g.clipRect(clipX, clipY, clipWidth, clipHeight);
	}
	
	public void remove(Layer layer){
		layers.remove(layer);
	}
}
