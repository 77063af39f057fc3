package framework;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Quick setup for a MIDlet. Takes care of creating the main objects
 * and handling the MIDlet life cycle status.
 *
 * Instructions:
 * Inherit this class and implement initGame().
 */
public abstract class MIDletTemplate extends MIDlet
{
	/**
	 * This token stores a reference to <b>this</b>, so that the running
	 * MIDletTemplate is available throughout the app.
	 */
	public static MIDletTemplate midlet;
		
	/** Reference to the application display of this MIDlet. */
	private Display display;
	
	/** Reference to the StateCanvas that handles the game states. */
	protected StateCanvas canvas;
	
	/**
	 * Base constructor for this MIDlet. Sets up the base components.
	 * 
	 * 1. Gets an internal reference to the MIDlet and the MIDlet's
	 *    Display component.
	 * 2. Creates the canvas that does the actual drawing.
	 * 3. Calls its own implementation of initGame().
	 *
	 * Custom code should be implemented in the initGame() method
	 * that will be called by the constructor.
	 */
	public MIDletTemplate()
	{
		// Set first so vibrate() and other static users can reach this MIDlet as soon as
		// construction starts.
		midlet = this;
		
		display = Display.getDisplay(this);
		
		// The canvas must exist before initGame() runs, because subclasses register their states
		// on it.
		canvas = new StateCanvas();
		
		/* Abstract method to be implemented by child classes. */
		initGame();
		
		// The canvas is shown only after initGame(), so the first paint already has a current
		// state.
		display.setCurrent(canvas);
		canvas.repaint();
	}
	
	/**
	 * This method is the implementation to be overridden by child classes.
	 * This should:
	 * 1. Register any states with the canvas.
	 * 2. Set the initial state.
	 */
	protected abstract void initGame();
		
	/**
	 * START() call to the MIDlet. Runs the canvas.
	 */
	protected void startApp()
	{
		// Called again on every resume; StateCanvas.start() creates a new thread only if none
		// exists or the old loop has finished.
		canvas.start();
	}
	
	/**
	 * PAUSE() call to the MIDlet. Not implemented; the canvas pauses
	 * itself when it is hidden.
	 */
	protected void pauseApp(){}

	/**
	 * DESTROY() call to the MIDlet. This occurs either when the user
	 * calls "exit" on the phone, or the system removes the MIDlet.
	 * 
	 * This method first ensures that the StateCanvas destroys itself
	 * in turn, then destroys this MIDlet.
	 */
	public final void destroyApp(boolean unconditional)
	{
		// The current state is released before the loop stops, so one last frame may still run on
		// a released state.
		canvas.destroy();
		canvas.stop();
		// Called from a public method, so a direct call here also ends the MIDlet, not just a call
		// from the system.
		notifyDestroyed();
	}
	
	/**
	 * VIBRATE method, calls the display to do this.
	 * @param duration : Duration of the vibration in milliseconds.
	 */
	public static final void vibrate(int duration)
	{
		// Throws if no MIDletTemplate has been constructed yet, because midlet would be null.
		MIDletTemplate.midlet.display.vibrate(duration);
	}
}
