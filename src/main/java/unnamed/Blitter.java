package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Blitter
{	
	/**
	 * Passes straight through to Graphics.drawRegion. "opacity" is really the transform, and
	 * startAnchor is the anchor; 20 means TOP|LEFT.
	 */
	public static void drawRegion(Graphics g, Image src,
							int srcX, int srcY,
							int width, int height,
							int opacity, int modX, int modY, int startAnchor)
	{
		g.drawRegion(src, srcX, srcY, width, height, opacity, modX, modY, startAnchor);
	}
}
