package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Tileset
{
	public String name;
	public int index;
	public FrameData[] parts;
	public int partCount;
	public String label;
	public int extent;
	public byte kind;
	public int width;
	public int spanWidth;
	public boolean solid;

	/**
	 * Fields are read in stream order. Each part is a byte index into the shared shapes array.
	 */
	private void readFields(DataInputStream in, FrameData[] shapes)
		throws IOException
	{
		name = in.readUTF();
		width = in.readShort();
		label = in.readUTF();
		kind = in.readByte();
		solid = in.readBoolean();
		partCount = in.readByte();
		parts = new FrameData[partCount];

		for (int i = 0; i < partCount; i++)
		{
			parts[i] = shapes[in.readByte()];
		}

		// For example, width 16 with 3 parts gives 48.
		spanWidth = width * partCount;
	}

	public Tileset(DataInputStream in, FrameData[] shapes, int index)
		throws IOException
	{
		this.index = index;

		readFields(in, shapes);
	}
}
