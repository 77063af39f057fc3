/*
 * Holds parallel region and X/Y offset arrays sized by the constructor, with count starting at
 * zero.
 */
package unnamed;

public final class Frame
{
	public Region[] regions;

	public short[] offsetsX;
	
	public short[] offsetsY;
	
	int count;

	Frame(int count)
	{
		regions = new Region[count];
		offsetsX = new short[count];
		offsetsY = new short[count];

		this.count = 0;
	}
}
