/*
 * Reads a path of count points from a stream; each point except the last is followed by a kind
 * byte and, when the kind is not negative, an offset and a length byte for the segment to the next
 * point. In stage 7 every point is nudged: y gains 2, and x 800 becomes 796 and then 794. Read
 * errors are swallowed, leaving arrays partly filled.
 */
package unnamed;

import java.io.DataInputStream;

import app.Game;

public final class PointTrack
{
	public byte count;
	public short  [] xs;
	public short  [] ys;
	public byte   [] kinds;
	public byte   [] offsets;
	public byte   [] lengths;
	
	public PointTrack(DataInputStream in)
	{
		try
		{
			count = in.readByte();
			xs = new short  [count];
			ys = new short  [count];
			kinds = new byte[count-1];
			offsets = new byte[count-1];
			lengths = new byte[count-1];
			
			for(int k = 0; k < count; k++)
			{
				xs[k] = in.readShort();
				ys[k] = in.readShort();
				if(Game.stageId == 7)
				{
					ys[k] += 2;
					
					if(xs[k] >= 798)
						xs[k] -= 4;
					if(xs[k] >= 266)
						xs[k] -= 2;
				}
				
				if(k < count-1)
				{
					kinds[k] = in.readByte();
					
					if(kinds[k] >= 0)
					{
						offsets[k] = in.readByte();
						lengths[k] = in.readByte();
					}
				}
			}
		}
		catch (Exception e)
		{}
	}
	
	public final void shiftX(int i, int delta)
	{
		this.xs[i] += delta;
	}
}
