package javax.microedition.game;

import android.util.Log;

import javax.microedition.lcdui.Graphics;

/**
 * LayerManager
 */
public class LayerManager {
	
	/**
	 * Every method in this class only logs an error; none keeps any layers, so getSize stays 0 and
	 * getLayerAt returns null for any index.
	 */
	public LayerManager(){
		Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/game/LayerManager :: public  javax/microedition/lcdui/game/LayerManager()");
	}
	
	public int getSize(){
		Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/game/LayerManager :: public  getSize()");
		return 0;
	}

	public Layer getLayerAt(int index){
		Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/game/LayerManager :: public  getLayerAt(int p0)");
		return null;
	}
	
	public void setViewWindow(int x, int y, int width, int height){
		Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/game/LayerManager :: public  setViewWindow(int p0, int p1, int p2, int p3)");
	}
	
	public void append(Layer layer){
		Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/game/LayerManager :: public  append(javax.microedition.lcdui.game.Layer p0)");
	}
	
	public void insert(Layer layer, int index){
		Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/game/LayerManager :: public  insert(javax.microedition.lcdui.game.Layer p0, int p1)");
	}
	
	public void paint(Graphics g, int x, int y){
		Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/game/LayerManager :: public  paint(javax.microedition.lcdui.Graphics p0, int p1, int p2)");
	}
	
	public void remove(Layer layer){
		Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/game/LayerManager :: public  remove(javax.microedition.lcdui.game.Layer p0)");
	}
}
