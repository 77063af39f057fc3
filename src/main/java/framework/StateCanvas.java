package framework;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import app.Game;

/**
 * This Canvas implements Runnable, meaning that the Canvas
 * itself runs and carries out the update() and paint() loop
 * itself. This gives the advantage of not having to
 * re-create a new thread for the painting state every time
 * changeState() is called later in the game.
 */
public final class StateCanvas extends GameCanvas implements Runnable
{
	/* -- STATIC VARIABLES -- */
	
	/**
	 * The total time (millis) that has passed during execution of this
	 * canvas's thread.
	 */
	private static long totalTime = 0L;
	
	/**
	 * Static, so every StateCanvas shares one frame clock; -1 means the next frame only resets the
	 * timing and draws nothing.
	 */
	public static long frameStart, now;
	
	/* -- INSTANCE VARIABLES -- */
	
	/** The number of frames that have passed in the run loop. */
	private long frameCount;
	
	/** Thread for this canvas. */
	private Thread gameThread;
	
	/**
	 * The thread currently processing the loop. stop() does not
	 * wait for the loop to finish when called from this thread.
	 */
	private Thread loopThread;
	/**
	 * finished is only written by the loop thread and busy-read by stop(), which polls it every 50
	 * ms.
	 */
	private volatile boolean stopped, finished;
	private volatile boolean paused;
	private int frameDelta;
	
	private Hashtable states;
	
	private AppState currentState;
	private AppState nextState;
	
	private Object stateArg;
	
	private Graphics graphics;
	
	/**
	 * Constructor for this StateCanvas. Sets the base items
	 * and calls the setFullScreenMode method.
	 */
	public StateCanvas()
	{
		super(false);
		
		setFullScreenMode(true);
		
		this.states = new Hashtable();
	}
	
	/**
	 * Start the controlling (running) thread.
	 */
	public final void start()
	{
		// A thread that is still running is reused and simply un-stopped, so start/stop/start
		// never leaves two loops.
		if (finished || gameThread == null)
		{
			gameThread = new Thread(this);
			gameThread.start();
		}
		
		stopped = false;
	}
	
	/**
	 * Awaits the finishing of the game thread, or sets it to stop.
	 */
	public final void stop()
	{
		stopped = true;
		
		// If stop() is called from the loop thread itself, it does not wait, because the loop
		// cannot finish while it is blocked here.
		if (!Thread.currentThread().equals(loopThread))
		{
			// With no loop ever started there is nothing to wait for.
			while (gameThread != null && !finished)
			{
				sleep(50);
			}
		}
	}
	
	/**
	 * Method to add states to the Hashtable.
	 * @param state
	 */
	public final void registerState(AppState state)
	{
		// Check that a state of this name doesn't already exist:
		if (states.containsKey(state.getStateName()))
		{
			// Names must be unique; a duplicate is a programming error and fails at once.
			throw new RuntimeException(":: State with name " + state.getStateName() + " has already been registered.");
		}
		
		// Store the state for use later, keyed on its name.
		states.put(state.getStateName(), state);
	}
	
	/**
	 * Changes to the state associated with stateName.
	 * @param stateName The name of the state to change into
	 * @param stateArg (OBJECT) The arguments to pass to the state
	 */
	public final void changeState(String stateName, Object stateArg)
	{
		// If there is no matching state name, change state to error state:
		if (!states.containsKey(stateName))
		{
			// Redirects to a state named "ErrorAppState". If that name is not registered either,
			// this recurses without end.
			changeState("ErrorAppState", "Error: There's no such\nstate as " + stateName + ".");
			return;
		}
		
		nextState = (AppState)states.get(stateName);
		this.stateArg = stateArg;
		
		// Before the loop starts there is no current state, so the first change takes effect
		// immediately. Later changes wait for the loop.
		if (this.currentState == null)
		{
			enterState(nextState, stateArg);
		}
	}
	
	public final void run()
	{
		loopThread = Thread.currentThread();
		finished = false;
		graphics = this.getGraphics();
		
		while (!stopped)
		{	
			if (nextState != null)
			{
				// Loops because a state could queue another change while it is being entered.
				do
				{
					enterState(nextState, stateArg);
				}
				while (nextState != null);
			}
			
			if (!paused)
			{
				now = System.currentTimeMillis();
				// The first frame after a state change or pause only records the time, so the
				// first delta never spans the gap.
				if (frameStart == -1L)
				{
					frameStart = now;
				}
				else
				{
					frameDelta = (int)(now - frameStart);
					// Caps the frame rate. For example, with stepCap 40 and only 25 ms
					// passed, it sleeps 15 ms and then measures again.
					if (frameDelta < Game.stepCap)
					{
						sleep(Game.stepCap - frameDelta);
						now = System.currentTimeMillis();
						frameDelta = (int)(now - frameStart);
					}
					totalTime += frameDelta;
					currentState.update(frameDelta);
					currentState.paint(graphics);
					frameStart = now;
					frameCount++;
				
					try
					{
						flushGraphics();
					}
					catch (Exception e){}
					Thread.yield();
				}
			}
			else
			{
				sleep(50);
			}
		}
		
		finished = true;
	}
	
	/**
	 * Sets the paused flag. frameStart is reset on pausing and again on resuming, so that
	 * the next frame after resuming gets a correct time delta even when a frame was still
	 * running (and set frameStart) as the pause came.
	 * 
	 * Pausing is turned on/off when the canvas is hidden or shown.
	 */
	final void setPaused(boolean value)
	{
		paused = value;
		
		// restart the frame timing after a pause
		frameStart = -1L;
	}
	
	/**
	 * Makes the given state the current one.
	 * @param state
	 */
	private void enterState(AppState state, Object stateArg)
	{
		// nextState is cleared first, so the loop in run() can detect whether enter() queued
		// another change.
		nextState = null;
		this.stateArg = null;
		this.currentState = state;
		// The return value is ignored; this only tells the state it has been entered.
		this.currentState.enter();
		
		// restart the frame timing for the new state
		frameStart = -1;
	}
	
	protected final void keyPressed(int key)
	{
		currentState.keyPressed(key);
	}
	
	protected final void keyReleased(int key)
	{
		currentState.keyReleased(key);
	}
	
	protected final void showNotify()
	{
		if (paused)
		{
			// A state that overrides setPaused can handle resume itself. The default forwards back
			// to setPaused on this canvas.
			currentState.setPaused(false);
		}
		
		// Takes a fresh Graphics, since the earlier one may no longer be valid after the canvas
		// was hidden.
		graphics = this.getGraphics();
	}
	
	protected final void hideNotify()
	{
		currentState.setPaused(true);
	}
	
	public final void destroy()
	{
		if (currentState != null)
		{
			currentState.release();
		}
	}
	
	/**
	 * Does a troublefree sleep.
	 * @param time : Time to sleep for
	 */
	private void sleep(int time)
	{
	    // Callers may pass a negative amount, which is treated as no wait.
	    if (time < 0)
	    {
	        return;   // no sleeping necessary
	    }

	    try
	    {
	        Thread.sleep(time);
	    }
	    catch (InterruptedException e)
	    {
	    }
	}
	
    public static boolean isDownKey(int key)
    {
        // Accepts the raw code -2 as well as the numeric keypad 8.
        return key == -2 || key == KEY_NUM8;
    }

    public static boolean isUpKey(int key)
    {
        return key == -1 || key == KEY_NUM2;
    }

    public static boolean isSelectKey(int key)
    {
        return key == -5 || key == KEY_NUM5;
    }
}
