package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Animation
{
	public String name;
	public int index;
	public Frame[] frames;
	public int frameCount;
	public String nextName;
	public int nextIndex;
	public byte playMode;
	public int frameTime;
	public int duration;
	public boolean mirrored;

	/**
	 * Fields are read in stream order. Each frame is a byte index into the shared frames array.
	 */
	private void readFields(DataInputStream in, Frame[] shapes)
		throws IOException
	{
		// Fields are read in exactly this order; reordering any read shifts every later field.
		name = in.readUTF();
		frameTime = in.readShort();
		nextName = in.readUTF();
		playMode = in.readByte();
		mirrored = in.readBoolean();
		// A signed byte, so at most 127 frames.
		frameCount = in.readByte();
		frames = new Frame[frameCount];

		for (int i = 0; i < frameCount; i++)
		{
			// readByte is signed, so only shapes 0 to 127 can be named here.
			frames[i] = shapes[in.readByte()];
		}

		// For example, frameTime 16 with 3 frames gives 48.
		duration = frameTime * frameCount;
	}

	public Animation(DataInputStream in, Frame[] shapes, int index)
		throws IOException
	{
		this.index = index;

		readFields(in, shapes);
	}
}
