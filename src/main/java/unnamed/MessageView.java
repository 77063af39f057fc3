/*
 * Paints one message from Game.texts for the current language, one wrapped line per row; when
 * redraw is set, a single paint call instead shows the loading word centred on the screen and
 * clears the flag.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import app.Game;

public final class MessageView
{
	public byte messageIndex;
	public boolean redraw;
	
	public MessageView(byte message)
	{
		super();
		
		messageIndex = message;
	}
	
	public final void paint(Graphics g)
	{
		if(redraw)
		{
			Game.drawText(Game.loadingWords[Game.languageIndex], g,
					Game.relativeX(500),
					Game.relativeY(500), 1);
			redraw = false;
			return;
		}
		
		int y;
		
		int rows = Game.texts[Game.languageIndex][messageIndex].length;
		
		for(int m = 0; m < rows; m++)
		{
			// With a 320-high screen, row 0 lands at 32, or 136 when it is the only row of a
			// nonzero message, row 1 at 152, row 2 at 248, and any further row back at 32.
			y = Game.screenHeight / 10;
			
			if(m == 0 && rows == 1 && messageIndex != 0)
				y = Game.screenHeight / 2 - 24;
			if(m == 1)
				y = Game.screenHeight / 2 - 8;
			if(m == 2)
				y = 3 * Game.screenHeight / 4 + 8;
			
			Game.drawWrappedText(Game.texts[Game.languageIndex][messageIndex][m], g,
		  			64, y, 112, 7, 1);
		}
	}
}
