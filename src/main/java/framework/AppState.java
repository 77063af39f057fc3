package framework;

import javax.microedition.lcdui.Graphics;

/**
 * An AppState represents one (or potentially more) different
 * states of the game.
 * 
 * @see StateCanvas
 */
public abstract class AppState
{
	/**
	 * The name is the key in the canvas's state table and must be unique per canvas.
	 */
	private String stateName;
	private StateCanvas owner;
	
	/**
	 * Constructor for an AppState.
	 * @param stateName : A String identifier used to reference this state.
	 * @param owner : The StateCanvas who contains this AppState.
	 */
	public AppState(String stateName, StateCanvas owner)
	{
		this.stateName = stateName;
		this.owner = owner;
	}
	
	/**
	 * This method is called when the canvas enters this state.
	 * @return Default true. The canvas does not use the result.
	 */
	public boolean enter()
	{
		// Runs on the loop thread each time the state becomes current. It may call changeState to
		// redirect at once.
		return true;
	}
	
	/**
	 * This method is called every frame whilst this state is the current state.
	 * Update all the positions and data as necessary.
	 * @param delta : Number of millis since the last update.
	 */
	public void update(int delta){}
	
	/**
	 * This method paints the current state onto the argument g Graphics object.
	 * @param g : Graphics object to paint to.
	 */
	public void paint(Graphics g){}
	
	/**
	 * Handles key pressed events (single events).
	 * @param keyCode : The code (as an integer) that was pressed.
	 * @see #keyReleased(int)
	 */
	public void keyPressed(int keyCode){}
	
	/**
	 * Handles key released events (single events).
	 * @param keyCode : The code (as an integer) that was released.
	 * @see #keyPressed(int)
	 */
	public void keyReleased(int keyCode){}
	
	/**
	 * Tells the canvas to pause itself.
	 */
	public void setPaused(boolean p)
	{
		// Overriding this without calling super stops the canvas from pausing when it is hidden.
		owner.setPaused(p);
	}
	
	/**
	 * This method should release any objects allocated by the state.
	 * It is called on the current state when the canvas is destroyed.
	 */
	public void release(){}
	
	public final String getStateName()
	{
		return stateName;
	}
}
