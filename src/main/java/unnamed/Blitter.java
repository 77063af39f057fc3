/*
 * Gives sprites and tile layers one shared drawing call, which passes every argument unchanged to
 * Graphics.drawRegion.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Blitter
{	
	/**
	 * Passes straight through to Graphics.drawRegion.
	 */
	public static void drawRegion(Graphics g, Image src,
							int srcX, int srcY,
							int width, int height,
							int transform, int x, int y, int anchor)
	{
		g.drawRegion(src, srcX, srcY, width, height, transform, x, y, anchor);
	}
}
