/*
 * Loads a sprite set from two resources opened through Game.openResource. The first holds a region
 * table, then frames that list region indices with x and y offsets. The second holds animations
 * built over those frames. Each animation is then linked to its successor by name. Any exception
 * ends loading silently and leaves the fields that were filled so far.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import app.Game;

public final class SpriteSet
{
	private SpriteSet[] linked;
	public Animation[] animations;
	public int animationCount;
	private int partCount;
	public Image image;
	private Frame[] parts;

	public SpriteSet (int idx, int imageIndex, int aniIndex, int imageSize, SpriteSet[] linked)
	{
		try
		{
	        // 1- read parts offset file
			DataInputStream dis = new DataInputStream(Game.openResource(idx, 1));
	        this.linked = null;

	        Region[] regions =
	            new Region[dis.readShort()];
	        for (int a = 0; a < regions.length; a++)
	        {
                // Each region takes four shorts, handed to Region in stream order; frames refer to
                // regions by their index in this table.
                regions[a] = new Region(dis.readShort(), dis.readShort(), dis.readShort(), dis.readShort());
	        }

	        this.partCount = dis.readShort();
	        this.parts = new Frame[this.partCount];
	        for (int a = 0; a < this.partCount; a++)
	        {
	        	short regionCount;
	        	this.parts[a] = new Frame(regionCount = dis.readShort());
	            for (int b = 0; b < regionCount; b++)
	            {
	                Frame part = this.parts[a];
	                // Each entry is a region index and two offsets; part.count advances after each
	                // entry, so the next triple fills the next slot.
	                part.regions[part.count] = regions[dis.readShort()];
	                part.offsetsX[part.count] = dis.readShort();
	                part.offsetsY[part.count] = dis.readShort();
	                part.count++;
	            }
	        }
	        // 2- close file
	        dis.close();

	        // 3- read animation file
			dis = new DataInputStream(Game.openResource(aniIndex, 1));
	        this.animations =
	            new Animation[this.animationCount = dis.readByte()];

	        for (int a = 0; a < this.animationCount; a++)
	        {
	            this.animations[a] = new Animation(dis, this.parts, a);
	        }
	        // link animations
	        for (int a = 0; a < this.animationCount; a++)
	        {
	            for (int b = 0; b < this.animationCount; b++)
	            {
	                // compareTo returning 0 means equal strings; the first match wins, and an
	                // animation whose nextName matches none keeps its nextIndex as Animation set
	                // it.
	                if (this.animations[a].nextName.compareTo(this.animations[b].name) == 0)
	                {
	                    this.animations[a].nextIndex = this.animations[b].index;
	                    break;
	                }
	            }
	        }
	        // 4- close file
	        dis.close();
	    }
	    catch (Exception e)
	    {
	    }
	}

	public final void release()
	{
	    // The image reference is not cleared here.
	    this.linked = null;
	    this.animations = null;
	    this.parts = null;
	}
}
