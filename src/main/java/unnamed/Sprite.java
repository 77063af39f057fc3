package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
	public SpriteSet sprites;
	public Animation animation;
	public int position;
	public int frameNumber;
	
	/**
	 * x is ignored, and animation starts as null, so setAnimation must be called before paint.
	 */
	public Sprite(SpriteSet sprites, int x)
	{
		this.sprites       = sprites;
	}

	public final void advance(int value)
	{
		if (animation == null)
		{
		    return;   // no animation to advance
		}

		setPosition(position + value, false);
	}

	/*
	 * This will set the position within the current animation
	 * and pick the matching frame.
	 */
	private int setPosition(int pos, boolean resetToCurrentAni)
	{
		position = pos;
		// For example, with frameTime 100, position 250 gives frame 2.
		frameNumber = position / this.animation.frameTime;
		
		/* Is the position within animation bounds? */
		if (frameNumber >= this.animation.frameCount || position < 0)
		{
		    // playMode 0 loops. For example, with duration 400 and position -50, the remainder is
		    // 350, giving frame 3.
		    if (this.animation.playMode == 0)
		    {
		        // wrap the position around the animation length
		        int remainder = position % this.animation.duration;
		        if (remainder < 0)
		        	remainder += this.animation.duration;
		        frameNumber = remainder / this.animation.frameTime;
		    }
		    else
		    {
		        // stay on the last frame
		        frameNumber = this.animation.frameCount - 1;
		    }
		}

		// Always returns -1; callers ignore the result.
		return -1;
	}
	
	public final void setAnimation(String aName, int pos)
	{
		Animation newAnimation      = null;
		
		if (animation != null)
		{
			// Choosing the same animation again only moves its position, so it does not restart.
			if (animation.name.compareTo(aName) == 0)
			{
				setPosition(pos, false);
				return;
			}
		}
		/* Set the animation */
		for (int i = 0; i < sprites.animationCount; i++)
		{
		    if (sprites.animations[i].name.compareTo(aName) == 0)
		    {
		        newAnimation = sprites.animations[i];
		        break;
		    }
		}

		if (newAnimation == null)
		{
			animation = null;
		}

		// An unknown name leaves animation null, and then setPosition below throws
		// NullPointerException.
		animation = newAnimation;

		// init position
		setPosition(pos, false);
	}
	
	/**
	 * Take the current information, and paint to this graphics at this X, Y position.
	 * @param g : The Graphics to paint to
	 * @param x : The X Position to paint at (top-left)
	 * @param y : The Y Position to paint at (top-left)
	 */
	public final void paint(Graphics g, int x, int y, int flags)
	{
		for (int a = 0; a < this.animation.frames[this.frameNumber].count; a++)
        {
            int colX = animation.frames[this.frameNumber].offsetsX[a];
            // Flag 2 is a horizontal mirror, so each part's x offset is reflected around the
            // anchor.
            if (flags == 2)  // mirrored: flip the part's x offset
            {
                colX = -(animation.frames[this.frameNumber].regions[a].width +
                           animation.frames[this.frameNumber].offsetsX[a]);
            }
            Blitter.drawRegion(g, sprites.image, animation.frames[this.frameNumber].regions[a].x,
                                animation.frames[this.frameNumber].regions[a].y,
                                animation.frames[this.frameNumber].regions[a].width,
                                animation.frames[this.frameNumber].regions[a].height,
                                flags, x + colX,
                                y + animation.frames[this.frameNumber].offsetsY[a], 0);
        }
	}
	
	/**
	 * The same as paint, but takes the pixels from the given image, for example a recoloured copy
	 * of the sheet.
	 */
	public final void paintWithImage(Graphics g, int x, int y, int flags, Image image)
	{
		for (int a = 0; a < this.animation.frames[this.frameNumber].count; a++)
        {
            int colX = animation.frames[this.frameNumber].offsetsX[a];
            if (flags == 2)  // mirrored: flip the part's x offset
            {
                colX = -(animation.frames[this.frameNumber].regions[a].width +
                           animation.frames[this.frameNumber].offsetsX[a]);
            }
            Blitter.drawRegion(g, image, animation.frames[this.frameNumber].regions[a].x,
                                animation.frames[this.frameNumber].regions[a].y,
                                animation.frames[this.frameNumber].regions[a].width,
                                animation.frames[this.frameNumber].regions[a].height,
                                flags, x + colX,
                                y + animation.frames[this.frameNumber].offsetsY[a], 0);
        }
	}
}
