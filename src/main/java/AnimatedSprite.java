/*
 * Wraps a FrameSet's images in a sprite that steps through them either in array order or through
 * an index sequence, and draws the current frame at x, y with Nokia DirectGraphics. A separate
 * collision box (offset plus boxW by boxH, by default width2 by height2 at the origin) is used by
 * the overlap test against another sprite and by the tile scan against a TileMap, which records
 * the tile it found. Both tests share static scratch fields, so those values only mean something
 * right after a call.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite extends Sprite
{
    public final static int FLAG_BIT   = 8192;
    public final static int FLAG_NONE   = 0;
    /**
     * True while a sequence from setSequence drives frame changes; false steps through frames in
     * array order.
     */
    boolean looping;
    int frameCount;
    int frameIndex;
    Image currentImage;
    int seqIndex;
    int[] sequence;
    /**
     * Column and row of the tile found by the last sweepAgainst that returned true; left unchanged
     * when it returns false.
     */
    int hitCol;
    int hitRow;
    FrameSet data;
    int height2;
    int width2;
    Image[] frames;
    int offsetX;
    int offsetY;
    int boxW;
    int boxH;
    int layer;

    /**
     * width2 and height2 also size the default collision box, while the super call gets the
     * sheet's full width and height.
     */
    public AnimatedSprite(FrameSet p_set, int p_width2, int p_height2)
    throws NullPointerException, IllegalArgumentException
    {
        super(p_set.width, p_set.height);
        looping = false;
        data = p_set;
        frames = p_set.frames;
        width2 = p_width2;
        height2 = p_height2;
        frameCount = frames.length;
        offsetX = 0;
        offsetY = 0;
        boxW = width2;
        boxH = height2;
        if(frameCount == 0)
        {
            frameCount = 1;
        }
        currentImage = frames[frameIndex];
    }

    // shared scratch values for the collision tests
    static int scanCol;
    static int maxCol;
    static int maxRow;
    static int tileH;
    static int rectLeft;
    static int rectRight;
    static int rectTop;
    static int rectBottom;
    static int scanRow;
    static int minCol;
    static int minRow;
    static int myLeft;
    static int myRight;
    static int myTop;
    static int myBottom;
    static int tileW;
    /**
     * Compares the two collision boxes with Game.overlaps; an invisible sprite on either side
     * never collides.
     */
    public final boolean collidesWith(AnimatedSprite p_other, boolean p_flip)
    {
        if(visible && p_other.visible)
        {
            rectRight = p_other.x + p_other.offsetX;
            rectBottom = p_other.y + p_other.offsetY;
            rectLeft = x + offsetX;
            rectTop = y + offsetY;
            return Game.overlaps(rectRight, rectBottom, rectRight + p_other.boxW, rectBottom + p_other.boxH, rectLeft, rectTop, rectLeft + boxW, rectTop + boxH);
        }
        return false;
    }

    public final boolean sweepAgainst(TileMap p_other, boolean p_flip)
    {
        rectLeft = p_other.x;
        rectTop = p_other.y;
        rectRight = rectLeft + p_other.width;
        rectBottom = rectTop + p_other.height;
        tileW = p_other.tileWidth;
        tileH = p_other.tileHeight;
        myLeft = x + offsetX;
        myTop = y + offsetY;
        myRight = myLeft + boxW;
        myBottom = myTop + boxH;
        // Leaves before any tile is read when the box misses the map's bounds entirely.
        if(!Game.overlaps(rectLeft, rectTop, rectRight, rectBottom, myLeft, myTop, myRight, myBottom))
        {
            return false;
        }
        // Columns and rows come from the sprite coordinates less the map origin, divided by tile size.
        minCol = myLeft > rectLeft ? (myLeft - rectLeft) / tileW : 0;
        minRow = myTop > rectTop ? (myTop - rectTop) / tileH : 0;
        // maxCol is one past the last column to scan while maxRow is the last row itself; a box
        // edge at or past the map's far side clamps to the last column or row. With the map at x
        // 0, 16-pixel tiles and the box spanning 40 to 72, minCol is 2 and maxCol is 5, so columns
        // 4, 3 and 2 are scanned.
        maxCol = (myRight >= rectRight ? p_other.getColumns() - 1 : (myRight - rectLeft) / tileW) + 1;
        maxRow = myBottom >= rectBottom ? p_other.getRows() - 1 : (myBottom - rectTop) / tileH;
        // Starting one past maxRow lets the pre-decrement visit maxRow first; rows go bottom to
        // top, columns right to left, and the first non-zero tile wins.
        scanRow = maxRow + 1;
        scanRowLoop:
        do
        {
            if(--scanRow < minRow)
            {
                break;
            }
            scanCol = maxCol;
            do
            {
                if(--scanCol < minCol)
                {
                    continue scanRowLoop;
                }
            }
            while(p_other.getTile(scanCol, scanRow) == 0);
            hitCol = scanCol;
            hitRow = scanRow;
            return true;
        }
        while(true);
        return false;
    }

    public void setOffset(int p_offsetX, int p_offsetY, int p_boxW, int p_boxH)
    {
        offsetX = p_offsetX;
        offsetY = p_offsetY;
        boxW = p_boxW;
        boxH = p_boxH;
    }

    /**
     * Drops the sequence and frame array; Swarm.clear calls this on each sprite before discarding
     * it.
     */
    public void reset()
    {
        sequence = null;
        frames = null;
    }

    public int getHitCol()
    {
        return hitCol;
    }

    public int getHitRow()
    {
        return hitRow;
    }

    public  int getHeight2()
    {
        return height2;
    }

    public int getSequenceLength()
    {
        return sequence.length;
    }

    public int getWidth2()
    {
        return width2;
    }

       /**
        * Whichever counter looping selects wraps to 0 at its end, and currentImage is refreshed
        * from frames either way.
        */
       public void nextFrame()
    {
        if(looping){
            seqIndex++;
            if(seqIndex >= sequence.length)
                seqIndex = 0;
            frameIndex = sequence[seqIndex];
        } else {
            frameIndex++;
            if(frameIndex >= frameCount)
                frameIndex = 0;
        }
        currentImage = frames[frameIndex];
    }

    public void draw(Graphics p_gfx)
    {
    	// The DirectGraphics is fetched from the Graphics on every call; manipulation 0 draws the
    	// image as stored, ignoring the collision offset.
    	directGraphics = DirectUtils.getDirectGraphics(p_gfx);

    	directGraphics.drawImage(currentImage, x, y, Graphics.TOP | Graphics.LEFT, 0);
    }

    public void setFrame(int p_frameIndex) throws IndexOutOfBoundsException
    {
        if(looping)
        {
            seqIndex = p_frameIndex;
        } else
        {
            frameIndex = p_frameIndex;
        }
        currentImage = frames[frameIndex];
    }

    /**
     * A null sequence returns to plain frame order at frame 0; otherwise playback restarts at the
     * sequence's first entry.
     */
    public void setSequence(int[] p_sequence)
    {
        sequence = p_sequence;
        looping = true;
        seqIndex = 0;
        if(p_sequence == null)
        {
            looping = false;
            frameIndex = 0;
        } else
        {
            frameIndex = sequence[seqIndex];
        }
        currentImage = frames[frameIndex];
    }

    void reset(int p_animIndex){}
	
    public void setPosition(int p_x, int p_y)
	{
		x = p_x;
		y = p_y;
	}

        public void setLayer(int val){layer = val;}

}
