import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//===============================================
/**
 * A TileMap is a Sprite that is divided into a number of equal sized cells.
 * <p>
 * Each cell of a TileMap is referenced by its <em>column</em> and <em>row</em> indexes. The top-left cell of a TileMap is at column
 * 0, row 0. All cells are initially empty.
 * <p>
 * An empty cell holds 0; any other value is the index + 1 of a tile image in the FrameSet.
 */
public class TileMap extends Sprite
{
    /**
     * These scratch fields are static and shared by all TileMaps, so draw() and buildImage() must
     * not run at the same time on two maps.
     */
    static int startCol;
    static int startRow;
    static int endCol;
    static int endRow;
    static int drawX;
    static int drawY;
    static int tileValue = 0;
    static int viewX, viewY;
    static int cellBase, cellOffset, cellX, rowOffset, spare;
    /**
     * Cells are stored row by row: index = row * columns + col.
     */
    byte[] tiles;
    Image[] tileImages;
    int columns, rows, tileWidth, tileHeight, tileCount;
    int fillColor, spareIndex, startY;

    // ==============================================
    ///
    /**
     * Create a new, empty TileMap.
     * 
     * @param columns
     *            The number of columns in this TileMap.
     * @param rows
     *            The number of rows in this TileMap.
     * @param frameSet
     *            The FrameSet from which the tiles of the TileMap will be drawn.
     * @param tileWidth
     *            The width of each cell in pixels.
     * @param tileHeight
     *            The height of each cell in pixels.
     * @exception NullPointerException
     *                Thrown if frameSet is <code>null</code>.
     */
    public TileMap(int columns, int rows, FrameSet frameSet, int tileWidth, int tileHeight)
    {
        super(frameSet.width, frameSet.height);

        tileImages = frameSet.frames;
        this.columns = columns;
        this.rows = rows;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;

        tileCount = this.columns * this.rows;
        tiles = new byte[tileCount];

        width = this.tileWidth * this.columns;
        height = this.tileHeight * this.rows;
    }

    // ==============================================
    ///
    public void reset()
    {
        // After reset(), any getTile, setTile or draw call throws.
        tiles = null;
        tileImages = null;
    }

    // ==============================================
    ///
    /**
     * Gets the cell value at (col, row); 0 means the cell is empty.
     */
    public int getTile(int col, int row)
    {
        // Values are bytes, so a tile stored as 128 or more reads back negative.
        return tiles[((row) * columns) + col];
    }

    // ==============================================
    ///
    /**
     * Gets the height of each cell in this TileMap.
     */
    public final int getTileHeight()
    {
        return tileHeight;
    }

    // ==============================================
    ///
    /**
     * Gets the width of each cell in this TileMap.
     */
    public final int getTileWidth()
    {
        return tileWidth;
    }

    // ==============================================
    ///
    /**
     * Gets the number of columns in this TileMap.
     */
    public final int getColumns()
    {
        return columns;
    }

    // ==============================================
    ///
    /**
     * Gets the number of rows in this TileMap.
     */
    public final int getRows()
    {
        return rows;
    }

    // ==============================================
    ///
    /**
     * Gets the width of this TileMap in pixels (columns * tileWidth).
     */
    public final int getPixelWidth()
    {
        return width;
    }

    // ==============================================
    ///
    public void setTile(int col, int row, int tileIndex)
    {
        // The value is cut to a byte, so only the values 0..127 read back unchanged; 0 clears the
        // cell.
        tiles[((row) * columns) + col] = (byte) tileIndex;
    }

    // ==============================================
    ///
    public void onTick()
    {
    }

    // ==============================================
    ///
    public void draw(Graphics g)
    {
        // get current view rect for current translation
        viewX = (-g.getTranslateX()) - x;
        // The view position in map space: the negative translation minus the map's own position.
        viewY = (-g.getTranslateY()) - y;

        int w = 176, h = 208;
        int x2 = viewX + w, y2 = viewY + h;

        // calculate visible cells
        startCol = viewX > 0 ? viewX / tileWidth : 0;
        startRow = viewY > 0 ? viewY / tileHeight : 0;
        endCol = x2 > width ? columns - 1 : (x2 - 1) / tileWidth;
        endRow = y2 > height ? rows - 1 : (y2 - 1) / tileHeight;

        // calculate x and y values to start iterating.
        drawX = (startCol * tileWidth) + x;
        drawY = (startRow * tileHeight) + y;

        directGraphics = DirectUtils.getDirectGraphics(g);

        if (visible)
        {
            tileValue = 0;

            for (int row = startRow; row <= endRow; row++)
            {
                cellX = drawX;
                rowOffset = row * columns;

                for (int col = startCol; col <= endCol; col++)
                {
                    tileValue = tiles[rowOffset + col];

                    // 0 marks an empty cell, so stored value v draws frame v - 1.
                    if (tileValue != 0)
                    {
                        directGraphics.drawImage(tileImages[tileValue - 1], cellX, drawY, Graphics.TOP | Graphics.LEFT,
                            0);
                    }

                    cellX += tileWidth;
                }

                drawY += tileHeight;
            }
        }
    }

    // ==============================================
    ///
    FrameSet buildImage()
    {
        FrameSet tilemapified = new FrameSet();

        tilemapified.frames = new Image[1];
        // The whole map is drawn into one image with a single frame, to be drawn as a plain sprite
        // later.
        tilemapified.frames[0] = DirectUtils.createImage(width, height, 0);
        Graphics g = tilemapified.frames[0].getGraphics();
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);

        startCol = 0;
        startRow = 0;
        endCol = columns - 1;
        endRow = rows - 1;
        drawX = 0;
        drawY = 0;
        tileValue = 0;
        startY = endRow;

        // Empty cells keep fillColor, because only non-zero cells are drawn over it.
        g.setColor(fillColor);
        g.fillRect(0, 0, width, height);

        for (int row = 0; row <= rows - 1; row++)
        {
            cellX = drawX;
            rowOffset = row * columns;

            for (int col = startCol; col <= endCol; col++)
            {
                tileValue = tiles[rowOffset + col];

                if (tileValue != 0)
                {
                    directGraphics.drawImage(tileImages[tileValue - 1], cellX, drawY, Graphics.TOP | Graphics.LEFT, 0);
                }

                cellX += tileWidth;
            }

            drawY += tileHeight;
        }

        return tilemapified;
    }
}
