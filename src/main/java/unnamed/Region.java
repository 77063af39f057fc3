package unnamed;

/**
 * A rectangle of a sprite sheet: one part of a Frame, cut by Sprite with drawRegion.
 */
public final class Region
{
	public int x;
	public int y;
	public int width;
	public int height;

	/**
	 * Values are stored as given, with no check on zero or negative sizes.
	 */
	public Region(int x, int y, int width, int height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
