package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 13: the phone ending the MIDlet mid-level saves the game, the settings and the high score. */
public class LeaveTest {
	@Test
	public void leavingMidLevelSavesTheGameAndTheScores() throws Exception {
		Phone.startAtMenu();
		Phone.playLevelOne();
		Phone.hold(Phone.RIGHT, 300);
		Game.player.score = 1230;
		// The score must reach the HUD's high score before the MIDlet ends, or the save would miss
		// it.
		Phone.waitFor("the HUD taking the high score", () -> (Integer) Phone.get("highScore") == 1230);
		Game.hideActors = true; // the fighters hold still while the MIDlet is ended
		// Lets a frame pass so the hidden fighters stop before their positions and count are
		// taken.
		Thread.sleep(200);
		int x = Game.player.posX, y = Game.player.posY, enemies = Game.actorCount;
		// Kept before destroyApp, since loadGame is called on this same instance afterwards.
		Game game = Phone.game();
		MIDletBridge.getMIDletAccess().destroyApp(true);
		// The record holds the high score as an int, then a flag for a saved game.
		DataInputStream scores = new DataInputStream(new ByteArrayInputStream(Phone.record("dd2scores")));
		assertEquals("high score", 1230, scores.readInt());
		assertTrue("a game to continue", scores.readBoolean());
		// what "continue" reads on the next start puts the level back as it was
		Method load = Game.class.getDeclaredMethod("loadGame");
		// loadGame is private, so it is reached by reflection.
		load.setAccessible(true);
		load.invoke(game);
		assertEquals(1, Game.stageId);
		assertEquals(x, Game.player.posX);
		assertEquals(y, Game.player.posY);
		assertEquals(1230, Game.player.score);
		assertEquals(enemies, Game.actorCount);
	}
}
