/*
 * Registers a single state named Game with the canvas and makes it current at once.
 */
package app;

import framework.MIDletTemplate;

public class MyMidlet extends MIDletTemplate
{
    protected final void initGame()
    {
        canvas.registerState(new Game("Game", canvas));
        canvas.changeState("Game", null);
    }
}
