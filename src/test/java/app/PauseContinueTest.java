package app;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import unnamed.Fighter;
import unnamed.MapHeader;

/** Job 12: the right soft key in play saves and returns to the menu; "continue" resumes there. */
public class PauseContinueTest {
	@Test
	public void rightSoftKeySavesAndContinueResumesTheLevel() throws Exception {
		Phone.startAtMenu();
		Phone.playLevelOne();
		Phone.waitFor("two enemies", () -> Game.actorCount == 2);
		Phone.hold(Phone.RIGHT, 300);
		// Hiding them before the sleep lets the last moves settle, so the scene read next stays as
		// it is until the save.
		Game.hideActors = true; // the fighters hold still, so what is saved is what is seen here
		Thread.sleep(300);
		String before = scene();
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitScreen(1);
		// The first byte of the saved record is 1 for a game saved in a level.
		assertEquals("a level record", 1, Phone.record("dd2save")[0]);
		// the loop stops; the restore then runs as one of its frames, before any fighter moves
		Game game = Phone.game();
		game.setPaused(true);
		Thread.sleep(200);
		// From the main menu, up then fire picks "continue", which leads to screen 14.
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertEquals(14, Phone.screen());
		// With the loop paused, one paint and one update run the restore by hand, and no fighter
		// gets a frame of its own first.
		game.paint(Image.createImage(128, 160).getGraphics());
		game.update(50);
		assertEquals(before, scene());
		game.setPaused(false);
		// Holding right until the player moves shows that the loop runs again after the pause.
		int x = Game.player.posX;
		Phone.waitFor("play going on", () -> {
			Phone.hold(Phone.RIGHT, 200);
			return Game.player.posX > x;
		});
	}

	private static String scene() {
		MapHeader w = Game.level.waves[Game.level.waveIndex];
		StringBuilder s = new StringBuilder("level " + Game.stageId + " wave " + Game.level.waveIndex + " layer "
				+ w.currentLayer + "/" + w.nextPart + " camera " + Game.cameraX + "," + Game.cameraY + " lives "
				+ Game.player.lives + " score " + Game.player.score);
		// This runs from index 0 up to and including actorCount, so slot 0 is listed along with
		// the enemy slots 1..actorCount.
		for (int i = 0; i <= Game.actorCount; i++) {
			Fighter f = Game.actors[i];
			s.append("\nfighter " + f.kind + " at " + f.posX + "," + f.posY + " state " + f.state + " health " + f.health
					+ " facing " + f.facing + (f.heldItem == null ? "" : " holding " + f.heldItem.type));
		}
		for (int i = 0; i < Game.itemCount; i++) {
			s.append("\nitem " + Game.items[i].type + " at " + Game.items[i].posX + "," + Game.items[i].posY);
		}
		for (int i = 0; i < Game.animations.length; i++) {
			s.append("\nprop " + Game.animations[i].state + " frame " + Game.animations[i].frameIndex);
		}
		return s.toString();
	}
}
