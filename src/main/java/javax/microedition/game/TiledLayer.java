package javax.microedition.game;

import javax.microedition.androidwrapper.Graphics;
import javax.microedition.androidwrapper.Image;

/**
 * A grid of cells, each showing one tile of the tile set image: 0 is an empty cell, a positive
 * index is a static tile (numbered from 1, left to right, then top to bottom) and a negative
 * index is an animated tile, which shows the static tile set for it by setAnimatedTile.
 */
public class TiledLayer extends Layer{
	
	private Image image;
	private int cellWidth, cellHeight, tileCount;
	private int[][] cells;
	private int[] animatedTiles = new int[0];

	public TiledLayer(int cols, int rows, Image image, int tilewidth, int tileheight){
		if (cols < 1 || rows < 1)
			throw new IllegalArgumentException("invalid columns or rows (" + cols + "," + rows + ")");
		cells = new int[rows][cols];
		setStaticTileSet(image, tilewidth, tileheight);
	}
	
	/**
	 * Returns the new animated tile's index: -1 for the first, -2 for the next, and so on.
	 */
	public int createAnimatedTile(int staticTileIndex){
		checkTile(staticTileIndex);
		int[] tiles = new int[animatedTiles.length + 1];
		System.arraycopy(animatedTiles, 0, tiles, 0, animatedTiles.length);
		tiles[animatedTiles.length] = staticTileIndex;
		animatedTiles = tiles;
		return -animatedTiles.length;
	}
	
	public void setCell(int col, int row, int tileIndex){
		checkCell(col, row);
		checkIndex(tileIndex);
		cells[row][col] = tileIndex;
	}
	
	public void fillCells(int col, int row, int numCols, int numRows, int tileIndex){
		if (numCols < 0 || numRows < 0)
			throw new IllegalArgumentException();
		if (col < 0 || row < 0 || col + numCols > getColumns() || row + numRows > getRows())
			throw new IndexOutOfBoundsException();
		checkIndex(tileIndex);
		for (int r = row; r < row + numRows; r++)
			for (int c = col; c < col + numCols; c++)
				cells[r][c] = tileIndex;
	}
	
	/**
	 * Draws the non-empty cells from the layer's position; a hidden layer draws nothing.
	 */
	@Override
	public final void paint(Graphics g){
		if (!isVisible())
			return;
		int tileCols = image.getWidth() / cellWidth;
		for (int row = 0; row < getRows(); row++) {
			for (int col = 0; col < getColumns(); col++) {
				int tile = cells[row][col];
				if (tile < 0)
					tile = animatedTiles[-tile - 1];
				if (tile == 0)
					continue;
				g.drawRegion(image, ((tile - 1) % tileCols) * cellWidth, ((tile - 1) / tileCols) * cellHeight,
						cellWidth, cellHeight, Sprite.TRANSFORM_NONE,
						getX() + col * cellWidth, getY() + row * cellHeight, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
	
	/**
	 * A tile set with at least as many tiles keeps the cells and animated tiles; a smaller one
	 * empties every cell and drops the animated tiles.
	 */
	public void setStaticTileSet(Image img, int tilewidth, int tileheight){
		if (img == null)
			throw new NullPointerException();
		if (tilewidth < 1 || tileheight < 1 || img.getWidth() % tilewidth != 0 || img.getHeight() % tileheight != 0)
			throw new IllegalArgumentException("invalid tile size (" + tilewidth + "," + tileheight + ")");
		int count = (img.getWidth() / tilewidth) * (img.getHeight() / tileheight);
		if (count < tileCount) {
			cells = new int[getRows()][getColumns()];
			animatedTiles = new int[0];
		}
		image = img;
		tileCount = count;
		cellWidth = tilewidth;
		cellHeight = tileheight;
		width = getColumns() * cellWidth;
		height = getRows() * cellHeight;
	}
	
	public int getAnimatedTile(int animatedTileIndex){
		checkAnimated(animatedTileIndex);
		return animatedTiles[-animatedTileIndex - 1];
	}
	
	public void setAnimatedTile(int animatedTileIndex, int staticTileIndex){
		checkAnimated(animatedTileIndex);
		checkTile(staticTileIndex);
		animatedTiles[-animatedTileIndex - 1] = staticTileIndex;
	}
	
	public int getCell(int col, int row){
		checkCell(col, row);
		return cells[row][col];
	}
	
	public final int getCellWidth(){
		return cellWidth;
	}
	
	public final int getCellHeight(){
		return cellHeight;
	}
	
	public final int getColumns(){
		return cells[0].length;
	}
	
	public final int getRows(){
		return cells.length;
	}

	/**
	 * The pixels of a static tile, one cell's width to a row.
	 */
	int[] tilePixels(int tile) {
		int tileCols = image.getWidth() / cellWidth;
		int[] pixels = new int[cellWidth * cellHeight];
		image.getRGB(pixels, 0, cellWidth, ((tile - 1) % tileCols) * cellWidth, ((tile - 1) / tileCols) * cellHeight, cellWidth, cellHeight);
		return pixels;
	}

	private void checkCell(int col, int row) {
		if (col < 0 || row < 0 || col >= getColumns() || row >= getRows())
			throw new IndexOutOfBoundsException("cell (" + col + "," + row + ")");
	}

	private void checkTile(int staticTileIndex) {
		if (staticTileIndex < 0 || staticTileIndex > tileCount)
			throw new IndexOutOfBoundsException("tile " + staticTileIndex);
	}

	private void checkIndex(int tileIndex) {
		if (tileIndex < 0)
			checkAnimated(tileIndex);
		else
			checkTile(tileIndex);
	}

	private void checkAnimated(int animatedTileIndex) {
		if (animatedTileIndex >= 0 || -animatedTileIndex > animatedTiles.length)
			throw new IndexOutOfBoundsException("animated tile " + animatedTileIndex);
	}
}
