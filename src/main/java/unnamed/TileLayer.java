/*
 * Holds one tile map read from a stream and draws the part of it under a 128 by 132 view. The
 * constructor reads the map and sizes an off-screen buffer slightly larger than the view.
 * setTileImage must supply the tile sheet before scrollTo or paint, since both draw from it.
 * scrollTo keeps the buffer as a wrap-around ring and redraws only the tiles that scroll in, and
 * paint copies the ring to the screen in up to four pieces.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileLayer
{
	public int layerWidth;
	public int layerHeight;
	
	private int tileWidth;
	private int tileHeight;
	private int cols;
	private int rows;
	
	/* view */
	private int viewWidth  = 128;
    private int viewHeight = 132;
	private int viewX;
	private int viewY;
	
	/* map */
	private short[] tiles;
	
	/* tiles*/
	private Image tileImage;
	private int   tilesPerRow;
	
	/* buffer */
	private boolean buffered;
	private Image buffer;
	private int   bufferWidth;
	private int   bufferHeight;
	private Graphics bufferGraphics;
	
	private int offsetX;
	private int offsetY;
	
	private int bufCols;
	private int bufRows;
	
	public int firstCol;
	public int firstRow;
	
	/**
	 * Layout: width and height as shorts, tile width and height as bytes, then one byte per tile
	 * in row order. Any failure, such as a size that is not a whole number of tiles, leaves
	 * unchanged through sneakyThrow.
	 */
	public TileLayer (DataInputStream dis, boolean map_copy, int numCols, int numRows)
	{
		// this TileLayer draws through an off-screen buffer
		this.buffered = true;

		try
		{
			// read map header
			this.layerWidth = dis.readShort();
			this.layerHeight = dis.readShort();
			this.tileWidth = dis.readByte();
			this.tileHeight = dis.readByte();
			
			this.cols = this.layerWidth / this.tileWidth;
			this.rows = this.layerHeight / this.tileHeight;
			
			if ((this.layerWidth % this.tileWidth) != 0 || (this.layerHeight % this.tileHeight) != 0)
			{
				throw new Exception("LayerWidth or layerHeight size incorrect");
			}
			
			this.tiles = new short[this.rows * this.cols];
			
			for (int a = 0; a < this.rows * this.cols; a++)
			{
				// Stored as signed bytes; getTile turns negatives back into 128 to 255.
				this.tiles[a] = dis.readByte();
			}
			
			/* Create buffer */
			bufCols = (viewWidth / tileWidth) + 1;
			// With 16-pixel tiles, 128 wide gives 9 columns, and 132 high gives 8 + 1 + 1 = 10
			// rows because the view ends mid-tile, for a 144 by 160 buffer.
			if ((viewWidth % tileWidth) != 0)
			{
			    bufCols++;
			}
			bufRows = (viewHeight / tileHeight) + 1;
			if ((viewHeight % tileHeight) != 0)
			{
			    bufRows++;
			}

			bufferWidth = bufCols * tileWidth;
			bufferHeight = bufRows * tileHeight;
			buffer = Image.createImage(bufferWidth, bufferHeight);
			bufferGraphics = buffer.getGraphics();
			// A negative firstCol forces a full redraw on the first scrollTo.
			firstCol = -1;
			firstRow = -1;
			
		}
		catch (Throwable th)
		{
			throw sneakyThrow(th);
		}
	}
	
	public final void setTileImage(Image tileImage)
	{
		this.tileImage = tileImage;
		// Tile t comes from sheet column t % tilesPerRow and row t / tilesPerRow; with a 64-wide
		// sheet of 16-pixel tiles, tile 6 is at (32, 16).
		this.tilesPerRow = (tileImage.getWidth() / this.tileWidth);
	}
	
	/**
	 * Repaints the Tilemap to the Graphics g.
	 * @param g : Graphics to paint to.
	 */
	public final void paint(Graphics g)
	{
		if (buffered)
		{
		    // The view's top-left sits at (offsetX, offsetY) in the ring, and blitW is the width
		    // that fits before the buffer's right edge; a 144-wide buffer with offsetX 100 gives
		    // 44.
		    int blitW = bufCols * tileWidth - offsetX;
		    if (blitW > viewWidth)
		    {
		        blitW = viewWidth;
		    }

		    int blitH = bufRows * tileHeight - offsetY;
		    if (blitH > viewHeight)
		    {
		        blitH = viewHeight;
		    }
			
		    Blitter.drawRegion(g, buffer, offsetX, offsetY, blitW,
		                         blitH, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
		
		    if (blitW < viewWidth)
		    {
		        // The remaining width wraps to buffer column 0, which here is 84 pixels drawn at
		        // screen x 44.
		        Blitter.drawRegion(g, buffer, 0, offsetY,
		                             viewWidth - blitW, blitH,
		                             0, blitW, 0, Graphics.TOP | Graphics.LEFT);
		        if (blitH < viewHeight)
		        {
		           // When both axes wrap, the bottom-right screen corner comes from the buffer's
		           // top-left.
		           Blitter.drawRegion(g, buffer, 0, 0,
		                                viewWidth - blitW,
		                                viewHeight - blitH,
		                                0, blitW, blitH, Graphics.TOP | Graphics.LEFT);
		        }
		    }
		
		    if (blitH < viewHeight)
		    {
		        // The remaining height wraps to buffer row 0 and fills the bottom-left of the
		        // view.
		        Blitter.drawRegion(g, buffer, offsetX, 0,
		                             blitW, viewHeight - blitH,
		                             0, 0, blitH, Graphics.TOP | Graphics.LEFT);
		    }
		}
		else
		{
		    // get the actual tiles that need to be drawn
		    int startRow = viewY / tileHeight;
		    int startCol = viewX / tileWidth;
		    int pixelY = viewY % tileHeight;
		    int pixelX = viewX % tileWidth;
		    int endRow = (viewY + viewHeight) / tileHeight + 1;
		    int endCol = (viewX + viewWidth) / tileWidth + 1;
		    // Unbuffered drawing reads the map directly, shifting tiles by the view's part-tile
		    // offset.
		    if (endRow > rows)
		    {
		        endRow = rows;
		    }
		
		    if (endCol > cols)
		    {
		        endCol = cols;
		    }
				
		    // draw all the exposed background tiles
			int tile;
		    for (int i = startRow; i < endRow; i++)
		    {
		        for (int j = startCol; j < endCol; j++)
		        {
		            tile = getTile(j, i);
		            
					Blitter.drawRegion(g, tileImage, (tile % tilesPerRow) * tileWidth,
		                                    (tile / tilesPerRow) * tileHeight, tileWidth, tileHeight,
		                                    0, ((j - startCol) * tileWidth) - pixelX,
		                                    ((i - startRow) * tileHeight) - pixelY, Graphics.TOP | Graphics.LEFT);
		        }
		    }
		}
	}
	
	/* scrolls to this position */
	public final void scrollTo (int x, int y)
	{		
	    int dx = x - viewX;	   
	    int dy = y - viewY;
	    viewX = x;
	    viewY = y;

	    if (!buffered)
	    {
	        return;   // no buffer to update
	    }
		
	    // check for a complete re-draw
	    if ((this.firstCol < 0) || (dx > (this.bufferWidth >> 1)) || (dx < -(this.bufferWidth >> 1)) || (dy > (this.bufferHeight >> 1)) || (dy < -(this.bufferHeight >> 1)))
	    {
	        // A full redraw happens on the first call or when a move exceeds half the buffer on
	        // either axis; with a 144-wide buffer, dx 80 redraws everything. firstCol is clamped
	        // so the buffer stays inside the map, then to 0 for small maps.
	        this.firstCol = this.viewX / tileWidth;
	        if (this.firstCol > this.cols - this.bufCols)
	        {
	            this.firstCol = this.cols - this.bufCols;
	        }

	        this.firstRow = this.viewY / tileHeight;
	        if (this.firstRow > this.rows - this.bufRows)
	        {
	            this.firstRow = this.rows - this.bufRows;
	        }

	        if (this.firstRow < 0)
	        {
	            this.firstRow = 0;
	        }
	        if (this.firstCol < 0)
	        {
	            this.firstCol = 0;
	        }

	        // calculate the bufferOffset
	        this.offsetX = this.viewX - (this.firstCol * tileWidth);
	        // Buffer cell (0, 0) now holds map tile (firstCol, firstRow); viewX 50 with 16-pixel
	        // tiles gives firstCol 3 and offsetX 2.
	        this.offsetY = this.viewY - (this.firstRow * tileHeight);

	        for (int row = 0; row < this.bufRows; row++)
	        {
	            for (int col = 0; col < this.bufCols; col++)
	            {
	                drawTile(col, row, getTile(this.firstCol + col,
	                                          this.firstRow + row));
	            }
	        }
	        return;
	    }

	    // This test comes after the full-redraw test, so the first call draws even without
	    // movement.
	    if (dx == 0 && dy == 0)
	    {
	        return;   // no movement
	    }

	    // update map vector
	    this.offsetX += dx;
	    // Moves that reach here are at most half the buffer, so one addition fixes a negative
	    // offset.
	    if (this.offsetX < 0)
	    {
	        this.offsetX = this.bufferWidth + this.offsetX;
	    }
	    while (this.offsetX >= this.bufferWidth)
	    {
	        this.offsetX -= this.bufferWidth;
	    }

	    // horizontally shift buffer
		int col;
	    // Moving left, the exposed columns col to firstCol - 1 go into the ring from the slot of
	    // the new offsetX.
	    if ((col = this.viewX / tileWidth) < this.firstCol)
	    {
	        // shift tiles to right
	        int bufCol = this.offsetX / tileWidth;
	        for (int mapCol = col; mapCol < this.firstCol; mapCol++)
	        {
	            if (bufCol >= this.bufCols)
	            {
	                bufCol = 0;
	            }
	            drawColumn(bufCol++, mapCol);
	        }
	        this.firstCol = col;
	    }
	    else if (col > this.firstCol)
	    {
	        // shift tiles to left
	        int bufCol = this.offsetX / tileWidth - 1;
	        // Moving right, the freed slots receive the columns entering on the right: with
	        // bufCols 9 and firstCol 3, offsetX going from 0 to 16 gives bufCol 0, where map
	        // column 12 is drawn.
	        for (int mapCol = col - 1; mapCol >= this.firstCol; mapCol--)
	        {
	            if (bufCol < 0)
	            {
	                bufCol = this.bufCols - 1;
	            }
	            drawColumn(bufCol--, mapCol + this.bufCols);
	        }
	        this.firstCol = col;
	    }

	    // update vertical map vector
	    this.offsetY += dy;
	    // The horizontal pass ran before offsetY changed, so drawColumn filled the rows the ring
	    // held then; the vertical pass uses the new firstCol and offsetX.
	    if (this.offsetY < 0)
	    {
	        this.offsetY = this.bufferHeight + this.offsetY;
	    }
	    if (this.offsetY >= this.bufferHeight)
	    {
	        this.offsetY -= this.bufferHeight;
	    }

	    // vertically shift buffer
	    int row;
	    // Rows mirror the column logic, with moves up filling from the new offset slot.
	    if ((row = this.viewY / tileHeight) < this.firstRow)
	    {
	        // shift tiles down
	        int bufRow = this.offsetY / tileHeight;
	        for (int mapRow = row; mapRow < this.firstRow; mapRow++)
	        {
	            drawRow(bufRow++, mapRow);
	            if (bufRow >= this.bufRows)
	            {
	                bufRow = 0;
	            }
	        }
	        this.firstRow = row;
	    }
	    else if (row > this.firstRow)
	    {
	        // shift tiles up
	        int bufRow = this.offsetY / tileHeight - 1;
	        for (int mapRow = row - 1; mapRow >= this.firstRow; mapRow--)
	        {
	            if (bufRow < 0)
	            {
	                bufRow = this.bufRows - 1;
	            }
	            drawRow(bufRow--, mapRow + this.bufRows);
	        }
	        this.firstRow = row;
	    }
	}
	
	/* draws a column within the map */
	private void drawColumn (int bufCol, int col)
	{
	    // Columns past the map edge, asked for by a right shift near it, are skipped.
	    if (col < 0 || col >= this.cols)
	    {
	        return;
	    }

	    // Walks down from the ring row holding firstRow, wrapping to row 0.
	    int bufRow = this.offsetY / tileHeight;
	    int limit = this.firstRow + this.bufRows;
	    if (limit > this.rows)
	    {
	        limit = this.rows;
	    }
	    for (int row = this.firstRow; row < limit; row++)
	    {
	        drawTile(bufCol, bufRow, getTile(col, row));
	        if (++bufRow >= this.bufRows)
	        {
	            bufRow = 0;
	        }
	    }
	}
	
	/* draws a row within the map */
	private void drawRow (int bufRow, int row)
	{
	    if (row < 0 || row >= this.rows)
	    {
	        return;
	    }

	    int bufCol = this.offsetX / tileWidth;
	    int limit = this.firstCol + this.bufCols;
	    if (limit > this.cols)
	    {
	        limit = this.cols;
	    }

	    for (int col = this.firstCol; col < limit; col++)
	    {
	        drawTile(bufCol, bufRow, getTile(col, row));
	        if (++bufCol >= this.bufCols)
	        {
	            bufCol = 0;
	        }
	    }
	}
	
	public final void release()
	{
	    this.tileImage = null;
	    this.buffer = null;
	    this.bufferGraphics = null;
	}
	
	// Private methods
	
	private void drawTile(int col, int row, int tile)
	{
	   // col and row are buffer cells, so the tile lands at their pixel position in the ring
	   // image.
	   Blitter.drawRegion(bufferGraphics, tileImage,
	                        (tile % tilesPerRow) * tileWidth,
	                        (tile / tilesPerRow) * tileHeight,
	                        tileWidth, tileHeight, 0, col * tileWidth,
	                        row * tileHeight, Graphics.TOP | Graphics.LEFT);
	}
	
	private int getTile(int col, int row)
	{
	    int tile = 0;
		try
		{
		    // Indices past the last column or row are clamped to it; an index still outside the
		    // array is caught and printed, and tile 0 is returned.
		    if (col >= cols)
		    {
		        col = cols - 1;
		    }

		    if (row >= rows)
		    {
		        row = rows - 1;
		    }

		    // remove signage
		    if ((tile = tiles[col + (row * cols)]) < 0)
		    {
		        // Restores the unsigned byte value, so a stored -1 becomes 255.
		        tile += 256;
		    }
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	    return tile;
	}

	/* Rethrows any throwable without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast is unchecked and erased, so the original throwable is thrown as it is; the
		// return type only lets callers write throw.
		throw (T) thrown;
	}
}
