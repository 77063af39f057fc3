/*
 * Plays frame animations cut from one shared sprite sheet. The static table holds one row per
 * animation, four values per frame (x, y, width, height of the region), and loadSheet scales it
 * once to the device, so loadSheet must run before any draw. Each instance keeps its own row,
 * frame offset, countdown timer and playback state. tick moves the offset one frame per elapsed
 * delay, and draw cuts the current region and places it relative to Game.cameraX/Y by the anchor.
 * save and load write and read the per-instance fields in the same order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import app.Game;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite
{
	// Each frame takes four values: x, y, width and height of its region in the sheet
	private static int[][] frames =
	{
		{1, 25, 14, 14,		
		126, 22, 29, 18,
		125, 0, 20, 22,		
		126, 22, 18, 18},
		
		{0, 0, 24, 16,		
		24, 0, 25, 40,
		49, 0, 25, 40,
		74, 0, 28, 40,
		102, 0, 24, 39,
		0, 16, 16, 8,
		16, 16, 7, 7},
		
		{0, 40, 32, 32,		
		32, 40, 32, 32,
		64, 40, 32, 32,
		96, 40, 32, 32,
		
		0, 40, 32, 32,		
		32, 40, 32, 32,
		64, 40, 32, 32,
		96, 40, 32, 32},
		
		{96, 40, 32, 32,
		64, 40, 32, 32,
		32, 40, 32, 32,
		0, 40, 32, 32,		
		
		96, 40, 32, 32,
		64, 40, 32, 32,
		32, 40, 32, 32,
		0, 40, 32, 32},
		
		{128, 40, 16, 16,
		128, 56, 16, 16,
		128, 72, 16, 16},
		
		{235, 111, 7, 7,		
		220, 160, 1, 1,
		235, 103, 8, 8,
		220, 160, 1, 1,
		235, 79, 18, 24,
		220, 160, 1, 1,
		202, 79, 33, 49,		
		220, 160, 1, 1,
		202, 0, 55, 78,		
		0, 0, 201, 206,
		
		
		202, 0, 55, 78,		
		0, 0, 201, 206,
		202, 0, 55, 78,		
		0, 0, 201, 206,
		202, 0, 55, 78,		
		0, 0, 201, 206,
		0, 0, 201, 206,
		0, 0, 201, 206,
		0, 0, 201, 206},
		
		{155, 0, 28, 46,
		162, 0, 21, 46,
		169, 0, 14, 46,
		176, 0, 7, 46,
		
		176, 0, 7, 46,
		169, 0, 14, 46,
		162, 0, 21, 46},
		
		{155, 46, 28, 45,
		162, 46, 21, 45,
		169, 46, 14, 45,
		176, 46, 7, 45,
		
		176, 46, 7, 45,
		169, 46, 14, 45,
		162, 46, 21, 45},
		
		{183, 0, 28, 53,
		190, 0, 21, 53,
		197, 0, 14, 53,
		204, 0, 7, 53},
		
		{211, 0, 31, 53,
		218, 0, 24, 53,
		225, 0, 17, 53,
		232, 0, 10, 53},
		
		{183, 53, 8, 26,
		191, 53, 11, 17,
		191, 70, 8, 7},
		
		{90, 72, 8, 7,
		98, 72, 8, 8,
		106, 72, 7, 8,
		51, 72, 8, 8,
		59, 72, 8, 7,
		67, 72, 8, 8,
		75, 72, 8, 8,
		82, 72, 8, 8},
		
		{97, 80, 16, 3,
		86, 80, 11, 11,
		48, 70, 3, 16,
		75, 80, 11, 11},
		
		{51, 80, 8, 3,
		59, 80, 7, 6,
		66, 80, 3, 8,
		51, 83, 7, 6,
		59, 88, 8, 3,
		59, 80, 7, 6,
		66, 80, 3, 8,
		51, 83, 7, 6},
		
		{9, 72, 8, 8,
		17, 72, 8, 10,
		25, 72, 8, 8,
		17, 72, 8, 10,
		32, 72, 8, 8,
		17, 72, 8, 10,
		40, 72, 8, 8,
		17, 72, 8, 10},
		
		{29, 80, 19, 9},
		
		{97, 83, 7, 7,
		104, 83, 7, 7},
		
		{69, 80, 4, 4,
		69, 84, 4, 4},
		
		{0, 91, 80, 12,
		2, 91, 80, 12,
		5, 91, 80, 12},
		
		{5, 91, 80, 12,
		2, 91, 80, 12,
		0, 91, 80, 12},
		
		{202, 53, 8, 8,
		202, 61, 8, 8,
		202, 69, 8, 8,
		202, 77, 8, 8},
		
		{210, 53, 8, 8,
		210, 61, 8, 8,
		210, 69, 8, 8,
		210, 77, 8, 8},
		
		{218, 53, 8, 8,
		218, 61, 8, 8,
		218, 69, 8, 8,
		218, 77, 8, 8},
		
		{13, 82, 16, 8},
		
		{242, 12, 40, 48,
		242, 8, 40, 48,
		242, 4, 40, 48,
		242, 0, 40, 48},
		
		{242, 64, 40, 16},
		
		{0, 0, 1, 1,
		226, 53, 7, 15,
		226, 69, 16, 16,
		189, 87, 24, 16,
		214, 87, 40, 16,
		113, 87, 40, 16},
	
		{0, 71, 1, 9},
		
		{102, 92, 8, 11,
		88, 91, 22, 12,
		254, 80, 19, 23,
		0, 0, 1, 1},
	};
	
	/**
	 * Guards the scaling loop so a second loadSheet call does not scale the already scaled table
	 * again.
	 */
	private static boolean framesScaled;
	public static Image sheet;
	/**
	 * Anchor codes read by draw; any other value draws the frame's top-left corner at the
	 * position.
	 */
	public static byte anchorCenter = 1;
	public static byte anchorBottom = 2;
	/**
	 * Time per frame in the units tick receives, shared by every instance.
	 */
	private static short frameDelay = 150;
	 /**
	  * frameIndex is the offset of the current frame's x value within its row, so tick, rewind and
	  * seekEnd keep it a multiple of 4.
	  */
	 public byte frameIndex = 0, state;
	private short frameTimer = frameDelay;
	private byte anchor, animId;
	
	public boolean visible;
	
	/**
	 * A new sprite starts on its first frame in state 0, which loops forever.
	 */
	public AnimatedSprite(byte animationId, byte setAnchor)
	{
		super();
		
		anchor = setAnchor;
		animId = animationId;		
		state = 0;
		visible = true;
	}
	
	/**
	 * If the image fails to load the error is only printed, sheet keeps its previous value, and
	 * the table is still scaled.
	 */
	public static void loadSheet(String sheetName)
	{
		try
		{
			sheet = Image.createImage(sheetName);
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		
		// The frame table is scaled to the screen only once
		if(!framesScaled)
		{
			// Every value in the table goes through Game.toDeviceX, the region origins as well as the
			// sizes, so they match a sheet drawn for the current screen.
			for(int u = 0; u < frames.length; u++)
			{
				for(int y = 0; y < frames[u].length; y++)
					frames[u][y] = Game.toDeviceX(frames[u][y]);
			}
			
			framesScaled = true;
		}
	}
	
	public final void setState(byte newState)
	{
		state = newState;
	}
	
	public final void rewind()
	{
		frameIndex = 0;
	}
	
	public final void seekEnd()
	{
		// Points at the last frame: a row of three frames has 12 values, giving offset 8.
		frameIndex = (byte)(frames[animId].length - 4);
	}

	// States 0, 1, 3 and 5 play forward, 4 and 6 play backward, 2 is stopped
	public final boolean tick(int deltaTime)
	{
		if(state == 2)
			return true;
		
		frameTimer -= deltaTime;
		
		if(frameTimer <= 0)
		{
			frameTimer = frameDelay;
			
			if(state == 0 || state == 1 || state == 3 || state == 5)
			{
				frameIndex += 4;
				
				// For a 12-value row, offset 8 plus 4 gives 12, so the end is reached here; state
				// 3 then steps back to 8 and holds it.
				if(frameIndex >= frames[animId].length)
				{
					if(state == 0)
					{
						frameIndex = 0;
					}
					else if(state == 1)
					{
						frameIndex = 0;
						state = 2;
					}
					else if(state == 3)
					{
						frameIndex -= 4;
						
						state = 2;
					}
					else if(state == 5)
					{
						frameIndex -= 4;
						
						state = 4;
					}
					
					return false;
				}
			}
			else
			{
				frameIndex -= 4;
				
				// In state 6 the offset reaching 0 jumps straight back to the last frame, so for
				// three frames the sequence is 8, 4, then 8 again and frame 0 is not shown.
				if(frameIndex <= 0)
				{
					if(state == 4)
					{
						frameIndex = 0;
						state = 2;
					}
					else if(state == 6)
						seekEnd();
					
					return false;
				}
			}
		}
		
		return true;
	}
	
	public final void draw(Graphics g, int x, int y, int flip)
	{
		if(!visible)
			return;
		
		// Row 5 ignores the anchor and draws without Game.toDeviceX on the position, since x and y
		// here already count as screen units; only its frames at region x 0 get the extra 4 and 5
		// pixel offset.
		if(animId == 5)
		{
			if(frames[animId][frameIndex] == 0)
			{
				g.drawRegion(sheet, frames[animId][frameIndex], frames[animId][frameIndex + 1], frames[animId][frameIndex + 2], frames[animId][frameIndex + 3], flip,
						x - Game.cameraX - (frames[animId][frameIndex + 2] >> 1) + 4, y - Game.cameraY - (frames[animId][frameIndex + 3] >> 1) + 5, 0);
				
				return;
			}
			
			g.drawRegion(sheet, frames[animId][frameIndex], frames[animId][frameIndex + 1], frames[animId][frameIndex + 2], frames[animId][frameIndex + 3], flip,
					x - Game.cameraX - (frames[animId][frameIndex + 2] >> 1), y - Game.cameraY - (frames[animId][frameIndex + 3] >> 1), 0);
			
			return;
		}
		
		// The position is offset by half the frame width and the full height, so the frame's
		// bottom centre sits on the point; a 14-wide, 14-high frame shifts left 7 and up 14.
		if(anchor == anchorBottom)
		{
			g.drawRegion(sheet, frames[animId][frameIndex], frames[animId][frameIndex + 1], frames[animId][frameIndex + 2], frames[animId][frameIndex + 3], flip,
					Game.toDeviceX(x - Game.cameraX - (frames[animId][frameIndex + 2] >> 1)), Game.toDeviceX(y - Game.cameraY - frames[animId][frameIndex + 3]), 0);
				
			return;
		}
		
		// Half width and half height are subtracted here, so the point is the frame's centre.
		if(anchor == anchorCenter)
		{
			g.drawRegion(sheet, frames[animId][frameIndex], frames[animId][frameIndex + 1], frames[animId][frameIndex + 2], frames[animId][frameIndex + 3], flip,
					Game.toDeviceX(x - Game.cameraX - (frames[animId][frameIndex + 2] >> 1)), Game.toDeviceX(y - Game.cameraY - (frames[animId][frameIndex + 3] >> 1)), 0);
			
			return;
		}
		
		// The final 0 anchor in these drawRegion calls is treated as top-left by Graphics, so all
		// placement comes from the offsets computed here.
		g.drawRegion(sheet, frames[animId][frameIndex], frames[animId][frameIndex + 1], frames[animId][frameIndex + 2], frames[animId][frameIndex + 3], flip,
				Game.toDeviceX(x - Game.cameraX), Game.toDeviceX(y - Game.cameraY), 0);
	}
	
	/**
	 * Draws an arbitrary region of the shared sheet with no camera offset or scaling applied to
	 * the coordinates.
	 */
	public static void drawFrame(Graphics g, int xFrame, int yFrame, int wFrame, int hFrame, int flip, int x, int y, int anchor)
	{
		g.drawRegion(sheet, xFrame, yFrame, wFrame, hFrame, flip, x, y, anchor);
	}
	
	/**
	 * Writes a byte, a short and three bytes; visible is not part of the record, and after a write
	 * error the remaining fields are skipped.
	 */
	public final void save(DataOutputStream out)
	{
		try
		{
			out.writeByte(frameIndex);
			out.writeShort(frameTimer);
			out.writeByte(anchor);
			out.writeByte(animId);
			out.writeByte(state);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Fields must be read in the order save wrote them; if reading fails partway, the fields
	 * already read keep their new values.
	 */
	public final void load(DataInputStream in)
	{
		try
		{
			frameIndex = in.readByte();
			frameTimer = in.readShort();
			anchor = in.readByte();
			animId = in.readByte();
			state = in.readByte();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
