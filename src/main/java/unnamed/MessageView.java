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
			// While redraw is set, only the notice is drawn for one paint, and the message shows
			// on the next one.
			Game.drawText(Game.notices[Game.language], g,
					Game.screenX(500),
					Game.screenY(500), 1);
			redraw = false;
			return;
		}
		
		int y;
		
		int rows = Game.messages[Game.language][messageIndex].length;
		
		for(int m = 0; m < rows; m++)
		{
			// The first row sits near the top; a lone row of any message but 0 is moved up near
			// the middle.
			y = Game.screenHeight / 10;
			
			if(m == 0 && rows == 1 && messageIndex != 0)
				y = Game.screenHeight / 2 - 24;
			if(m == 1)
				y = Game.screenHeight / 2 - 8;
			if(m == 2)
				y = 3 * Game.screenHeight / 4 + 8;
			
			Game.drawTextBox(Game.messages[Game.language][messageIndex][m], g,
		  			64, y, 112, 7, 1);
		}
	}
}
