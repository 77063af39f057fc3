package unnamed;

public final class FrameData
{
	public Frame[] frames;

	public short[] offsetsX;
	
	public short[] offsetsY;
	
	int count;

	/**
	 * The arrays hold count entries, but count starts at zero.
	 */
	FrameData(int count)
	{
		frames = new Frame[count];
		offsetsX = new short[count];
		offsetsY = new short[count];

		this.count = 0;
	}
}
