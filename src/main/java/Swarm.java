/*
 * Plays a fixed group animation: load reads each sprite's sheet and a dx, dy byte pair per sprite
 * per frame, place sets start points from the frame 0 pairs, and update moves the sprites frame by
 * frame until the frames run out, then hides them. index and current are static, so every Swarm
 * shares them.
 */
import java.io.DataInputStream;

public class Swarm {
	
	static int index;
	static AnimatedSprite current;
	
	public boolean animating = false;
	public int frameCount;
	public int frame;
	public int count;
	short[] xs;
	short[] ys;
	
	public byte[][] dyTable;
	
	public AnimatedSprite[] sprites;
	
	public byte[][] dxTable;

public void clear()
{
	xs = null;
	ys = null;
	for(int i=0; i<dxTable.length; ++i)
		dxTable[i] = null;	
	dxTable = null;
	for(int i=0; i<dyTable.length; ++i)
		dyTable[i] = null;		
	dyTable = null;
	
	for(int i=0; i<sprites.length; ++i)
	{
		sprites[i].reset();
		sprites[i] = null;
	}
	sprites = null;
}

	public void place(int posX, int posY)
	{
		try
		{
		for(index = 0; index < count; ++index)
		{
			current = sprites[index];
			// Subtracting half of width2 and height2 centres each sprite on its point; the sum is
			// cut to a short.
			xs[index] = (short)(posX + dxTable[0][index] - current.width2 / 2);
			ys[index] = (short)(posY + dyTable[0][index] - current.height2 / 2);
			current.setFrame(0);
		}
		frame = 0;
		setAnimating(true);
		}
		
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	void load(DataInputStream dis) throws Exception
	{
		frameCount = dis.readByte();
		count = dis.readByte();
		xs = new short[count];
		ys = new short[count];
		sprites = new AnimatedSprite[count];
		for(	index = 0; index < count; ++index)
		{
			FrameSet frameSet = GameCanvasBase.findSheet(dis.readShort());
			// Each sheet holds frameCount frames side by side, so one frame is the sheet width
			// over frameCount.
			sprites[index] = new AnimatedSprite(frameSet, frameSet.width / frameCount, frameSet.height);
			sprites[index].setVisible(false);
		}
		dxTable = new byte[frameCount][];
		dyTable = new byte[frameCount][];
		// Pairs are read interleaved, dx then dy for each sprite, frame by frame.
		for(		index = 0; index < frameCount; ++index)
		{
			dxTable[index] = new byte[count];
			dyTable[index] = new byte[count];
			for( int i=0; i<count; ++i)
			{
				dxTable[index][i] = dis.readByte();
				dyTable[index][i] = dis.readByte();
			}
		}
	}
	
	public void update(int cameraX)
	{
		if(!animating)
			return;
		
		try {
			for(index = 0; index < count; ++index)
				sprites[index].setPosition(xs[index] + cameraX, ys[index]);
			// Rows after frame 0 are steps added to the running position. With three frames, the
			// first two calls add rows 1 and 2, and the third positions the group and then hides
			// it.
			if(++frame >= frameCount) {
				setAnimating(false);
				return;
			}
			for(index = 0; index < count; ++index) {
				xs[index] += dxTable[frame][index];
				ys[index] += dyTable[frame][index];			
				sprites[index].nextFrame();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	void setAnimating(boolean p_value)
	{
		// Visibility is only touched when the state changes.
		if(animating == p_value)
			return;
		animating = p_value;
		for(index = 0; index < count; ++index)
			sprites[index].setVisible(p_value);
	}
}
