/*
 * Checks the rules of level machinery at the first skill. Crusher floors on level 4 hurt at a
 * given crusher phase, and on level 7 a coin wall pushes the player while a conveyor moves him
 * only while its prop animation runs. Both tests reach their level through Levels.jumpTo, so
 * neither relies on the other's end state. Fields are read and written inside Levels.between so
 * each sample comes from one paused frame.
 */
package app;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the level machinery rests on: crusher floors, coin walls, conveyors. */
public class MachineryTest {
	@BeforeClass
	public static void newGame() throws Exception {
		Phone.startAtMenu();
		Levels.newGame(0);
	}

	/** Puts the standing player at x of his floor when the crusher is as given (retries otherwise). */
	private static void standOnCrusherFloor(int x, boolean closed) throws Exception {
		boolean[] placed = {false};
		// Each poll looks at one paused frame and places him only if he is standing and the
		// crusher matches. Otherwise the next poll tries again, for up to 20 s.
		Phone.waitFor("a standing player, crusher " + (closed ? "closed" : "open"), 20000, () -> {
			Levels.between(() -> {
				if (Game.player.state == 1 && Game.crusherClosed == closed) {
					Game.player.posX = x << 8;
					// Full health of 80 lets crusherAtBlow treat any drop below 80 as the blow.
					Game.player.health = 80;
					placed[0] = true;
				}
			});
			return placed[0];
		});
	}

	@Test
	public void crusherFloorsHurtMinus11WhenClosedAndMinus12WhenOpen() throws Exception {
		Levels.jumpTo(4);
		Levels.enterWave(2, 700, 630, 1);
		Levels.fightUntil("wave 2 beaten", () -> Game.level.waves[2].currentLayer == Game.level.waves[2].layerCount);
		// He is placed on -11 while the crusher is open, so the blow is seen once it closes. On
		// -12 it is the other way round.
		standOnCrusherFloor(549, false);
		assertEquals("crusher closed at the blow on -11", true, crusherAtBlow());
		standOnCrusherFloor(661, true);
		assertEquals("crusher closed at the blow on -12", false, crusherAtBlow());
	}

	/** Whether the crusher was closed when the player was first hurt (seen between frames). */
	private static boolean crusherAtBlow() throws Exception {
		boolean[] seen = {false, false};
		Phone.waitFor("a blow", 30000, () -> {
			Levels.between(() -> {
				// Health and crusher state come from the same frame, so the first frame showing
				// the blow also gives the crusher phase.
				seen[0] = Game.player.health < 80;
				seen[1] = Game.crusherClosed;
			});
			return seen[0];
		});
		return seen[1];
	}

	@Test
	public void coinWallPushesAndConveyorRunsWithItsProp() throws Exception {
		Levels.jumpTo(7);
		Levels.moveTo(235);
		Levels.holdUntil(Phone.UP, "warp -21", () -> Game.level.waveIndex == 1);
		Levels.fightUntil("wave 1 beaten", () -> Game.level.waves[1].currentLayer == Game.level.waves[1].layerCount);
		int[] wall = new int[2];
		Levels.between(() -> {
			wall[0] = Game.level.leftLines[5].xs[0];
			wall[1] = (Byte) Phone.get("coinsA");
			// The shift applies after the addition, which puts him 3 px right of the wall.
			Game.player.posX = wall[0] + 3 << 8;
		});
		Phone.waitFor("a coin", 5000, () -> (Byte) Phone.get("coinsA") > wall[1]);
		// After a coin, the wall's x moves 8 px right and the player is pushed along to its new x.
		Phone.waitFor("the push", 2000, () -> Game.player.posX >> 8 == Game.level.leftLines[5].xs[0]);
		assertEquals(wall[0] + 8, Game.level.leftLines[5].xs[0]);

		Levels.moveTo(535);
		Levels.holdUntil(Phone.UP, "warp -22", () -> Game.level.waveIndex == 2);
		Levels.holdUntil(Phone.RIGHT, "the conveyor", () -> Game.player.segment == 7);
		// Checked first with the prop stopped (animations[0] in state 2), then running. Each 300
		// ms sample counts only if the prop state is the same before and after it.
		for (boolean stopped : new boolean[] {true, false}) {
			Phone.waitFor("the conveyor " + (stopped ? "stopped" : "running"), 15000, () -> {
				if (Game.player.state != 1 || (Game.animations[0].state == 2) != stopped) {
					return false;
				}
				int x = Game.player.posX;
				Thread.sleep(300);
				if ((Game.animations[0].state == 2) != stopped) {
					return false;
				}
				assertEquals(stopped, Game.player.posX == x);
				return true;
			});
		}
	}
}
