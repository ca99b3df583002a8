package javax.microedition.game;

import android.util.Log;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every method only logs an error. The inherited width and height stay 0, so Sprite.collidesWith
 * treats this layer as a single point at its position.
 */
public class TiledLayer extends Layer{
	
	/**
	 * The arguments are ignored; no tile grid or image is stored.
	 */
	public TiledLayer(int cols, int rows, Image image, int tilewidth, int tileheight){
		Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/game/TiledLayer :: public  javax/microedition/lcdui/game/TiledLayer(int p0, int p1, javax.microedition.lcdui.Image p2, int p3, int p4)");
	}
	
	public int createAnimatedTile(int staticTileIndex){
		Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/game/TiledLayer :: public  createAnimatedTile(int p0)");
		// Callers receive 0 as the animated tile index regardless of input.
		return 0;
	}
	
	public void setCell(int col, int row, int tileIndex){
		Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/game/TiledLayer :: public  setCell(int p0, int p1, int p2)");
	}
	
	public void fillCells(int col, int row, int numCols, int numRows, int tileIndex){
		Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/game/TiledLayer :: public  fillCells(int p0, int p1, int p2, int p3, int p4)");
	}
	
	@Override
	public final void paint(Graphics g){
		// Nothing is drawn, so the layer is invisible on screen even when isVisible() is true.
		Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/game/TiledLayer :: public final  paint(javax.microedition.lcdui.Graphics p0)");
	}
	
	public void setStaticTileSet(Image img, int tilewidth, int tileheight){
		Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/game/TiledLayer :: public  setStaticTileSet(javax.microedition.lcdui.Image p0, int p1, int p2)");
	}
	
	public int getAnimatedTile(int animatedTileIndex){
		Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/game/TiledLayer :: public  getAnimatedTile(int p0)");
		return 0;
	}
	
	public void setAnimatedTile(int animatedTileIndex, int staticTileIndex){
		Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/game/TiledLayer :: public  setAnimatedTile(int p0, int p1)");
	}
	
	public int getCell(int col, int row){
		Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/game/TiledLayer :: public  getCell(int p0, int p1)");
		// Every cell reads back as 0 whatever was set.
		return 0;
	}
	
	public final int getCellWidth(){
		Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/game/TiledLayer :: public final  getCellWidth()");
		// Cell sizes read back as 0; callers dividing by them would get an ArithmeticException.
		return 0;
	}
	
	public final int getCellHeight(){
		Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/game/TiledLayer :: public final  getCellHeight()");
		return 0;
	}
	
	public final int getColumns(){
		Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/game/TiledLayer :: public final  getColumns()");
		// Grid dimensions read back as 0, so loops over columns and rows run zero times.
		return 0;
	}
	
	public final int getRows(){
		Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/game/TiledLayer :: public final  getRows()");
		return 0;
	}
}
