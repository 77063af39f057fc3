package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.function.IntSupplier;

import org.junit.Test;

import unnamed.Fighter;

/** Job 9: level 1 played from the keys, against its first wave, to GAME OVER and the menu. */
public class PlayTest {
	/**
	 * State 3 is the plain jump; 43 and 48 are the jump kick and the cyclone kick.
	 */
	private static final int[] ATTACKS = {44, 45, 46, 47, 49, 28}, JUMPS = {3, 43, 48};

	@Test
	public void levelOneIsPlayedToGameOver() throws Exception {
		Phone.startAtMenu();
		Phone.playLevelOne();
		Fighter p = Game.player;
		assertEquals(1, Game.stageId);
		Phone.waitFor("the first enemy, with a bat", () -> Game.actorCount > 0 && Game.actors[1].heldItem != null
				&& Game.actors[1].heldItem.type == 4);
		walks(Phone.RIGHT, () -> p.posX, 1);
		walks(Phone.LEFT, () -> p.posX, -1);
		walks(Phone.UP, () -> p.posY, -1);
		walks(Phone.DOWN, () -> p.posY, 1);
		acts('0', ATTACKS);
		acts('*', ATTACKS);
		acts(Phone.FIRE, ATTACKS);
		acts('7', JUMPS);
		acts('8', JUMPS);
		// the wave's enemies walk up to him and fight: their hits cost him health, his score
		Phone.waitFor("two enemies", () -> Game.actorCount == 2);
		Phone.waitFor("an enemy at his side", 20000, () -> near(p) != null);
		// 80 is full health, the value a new life starts with.
		Phone.waitFor("a hit on him", 20000, () -> p.health < 80);
		Phone.waitFor("a hit of his", 30000, () -> {
			Fighter e = near(p);
			if (e != null) {
				// The player attacks toward the enemy: '0' to the right, '*' to the left.
				Phone.hold(e.posX > p.posX ? '0' : '*', 100);
			}
			return p.score > 0;
		});
		// The high score equals the score because the run starts from a fresh home with no earlier
		// scores.
		Phone.waitFor("the HUD: health, lives, score, high score", () -> (Integer) Phone.get("lastDrawnHealth") == p.health
				&& (Integer) Phone.get("lastDrawnLives") == p.lives && (Integer) Phone.get("lastDrawnScore") == p.score
				&& (Integer) Phone.get("highScore") == p.score);
		// With health at 1, the next hit costs a life.
		p.health = 1;
		Phone.waitFor("a life lost and a new one", 30000, () -> fought(p) && p.lives == 2 && p.health == 80);
		// With no lives left, the next life lost ends the game.
		p.lives = 0;
		p.health = 1;
		Phone.waitFor("GAME OVER", 30000, () -> fought(p) && Game.level == null && Phone.screen() == 4
				&& Game.pendingMenu == -1);
		Phone.press(Phone.FIRE);
		Phone.waitScreen(1);
		// After GAME OVER there is no saved game for "continue".
		assertFalse("no game to continue", (Boolean) Phone.get("gameSaved"));
	}

	/** Holds an arrow until the player has walked 3 px its way (a hit may throw him back). */
	private static void walks(int key, IntSupplier pos, int sign) throws Exception {
		Phone.waitFor("a walk on key " + key, () -> {
			int from = pos.getAsInt();
			Phone.hold(key, 250);
			// 3 << 8 is 768 in 1/256 px, which is 3 px.
			return (pos.getAsInt() - from) * sign >= 3 << 8;
		});
	}

	/** Presses a key until the player is seen in one of the states (a hit may swallow a press). */
	private static void acts(int key, int... states) throws Exception {
		Phone.waitFor("a move on key " + key, () -> {
			Phone.hold(key, 100);
			// This polls up to 30 times at 20 ms, about 600 ms.
			for (int t = 0; t < 30; t++, Thread.sleep(20)) {
				for (int s : states) {
					if (Game.player.state == s) {
						return true;
					}
				}
			}
			return false;
		});
	}

	private static Fighter near(Fighter p) {
		for (int i = 1; i <= Game.actorCount; i++) {
			Fighter e = Game.actors[i];
			// 50 << 8 is 50 px.
			if (e != null && Math.abs(e.posX - p.posX) < 50 << 8) {
				return e;
			}
		}
		return null;
	}

	/** With no enemy left, one of the kind on the sheet comes on beside him, as a wave spawns one, so hits keep coming. */
	private static boolean fought(Fighter p) throws Exception {
		if (Game.level != null && Game.actorCount == 0) {
			Levels.between(() -> {
				if (Game.level != null && Game.screen == null && Game.actorCount == 0) {
					Game.spawnActor((p.posX >> 8) + 40, p.posY >> 8, p.segment, (Integer) Phone.get("sheetKey"), 0);
				}
			});
		}
		// This always returns true, so it can stand first in a && chain of wait conditions.
		return true;
	}
}
