package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.Fighter;

/**
 * Levels 1 to 11 end as their own code says and hand over to the next level's intro (or the next
 * level), skill "supreme master". Each method jumps to its level the way the game hands over.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelEndingsTest {
	@BeforeClass
	public static void supremeMaster() throws Exception {
		Phone.startAtMenu();
		Game.maxSkillIndex = 2;
		Levels.newGame(2);
	}

	@Test
	public void l01_walkThroughTheWaves_thenLevel2() throws Exception {
		Levels.play(1);
		Levels.holdUntil(Phone.RIGHT, "level 2's intro", () -> Game.screen != null);
		Levels.intro(1, 2);
	}

	@Test
	public void l02_heliLandsBeforeWave3AndTakesOffToLevel3() throws Exception {
		Levels.jumpTo(2);
		Levels.enterWave(3, 700, 130, 0);
		Levels.fightUntil("the heli to land", () -> {
			boolean spawned = Game.level.waves[3].reserved2 > 0 || Game.level.waves[3].reserved1 > 0;
			assertFalse("wave 3 waits for the heli", spawned && Game.heliFlying);
			return !Game.heliFlying;
		});
		Phone.waitFor("wave 3 after the landing", () -> Game.level.waves[3].reserved2 > 0 || Game.level.waves[3].reserved1 > 0);
		Levels.holdUntil(Phone.RIGHT, "level 3's intro", () -> Game.screen != null && Game.pendingLevel == 3);
		Levels.intro(2, 3);
		assertEquals(Game.heliMinY, Game.heliY);
	}

	@Test
	public void l03_doorPullsTowardIt_thenLevel4() throws Exception {
		Levels.jumpTo(3);
		Levels.moveTo(235);
		Levels.fightUntil("the door to open", () -> Game.doorOpen);
		Levels.fightUntil("the pull to x 191", () -> Game.doorOpen && Game.player.posX == 191 << 8);
		Levels.enterWave(2, 500, 225, 0);
		Levels.fightUntil("level 4's intro", () -> Game.screen != null);
		Levels.intro(4, 4);
	}

	@Test
	public void l04_riverLiftAndWarp_thenExitToLevel5() throws Exception {
		Levels.jumpTo(4);
		Levels.holdUntil(Phone.RIGHT, "wave 0 beaten", () -> Game.riverJump);
		Levels.holdUntil(Phone.RIGHT, "the river at x 420", () -> !Game.riverJump && Game.player.posX >> 8 >= 432);
		Levels.holdUntil(Phone.UP, "the lift", () -> Game.player.state == 100 && Game.overlayImage != null);
		Phone.waitFor("the lift's floor", 30000, () -> Game.player.state != 100 && Game.overlayImage == null);
		assertEquals(1, Game.player.segment);
		Levels.fightUntil("wave 2 beaten", () -> Game.level.waves[2].reserved1 == Game.level.waves[2].layerCount);
		Thread.sleep(500);
		assertEquals("wave 2 waits for the warp", 2, Game.level.waveIndex);
		Levels.moveTo(990);
		Levels.holdUntil(Phone.UP, "warp -20", () -> Game.level.waveIndex == 3);
		assertEquals(2, Game.player.segment);
		assertEquals(1232, Game.player.posX >> 8);
		Levels.moveTo(1410);
		Levels.holdUntil(Phone.UP, "level 5's intro", () -> Game.screen != null);
		Levels.intro(5, 5);
	}

	@Test
	public void l05_rideTheTrainToItsStop_thenLevel6() throws Exception {
		Levels.jumpTo(5);
		int line22 = Game.level.leftLines[22].xs[0];
		int line16 = Game.level.leftLines[16].xs[2];
		Levels.enterWave(5, 1000, 130, 0);
		assertTrue("the train turned at its near end while the player was not on 22", Levels.rideTheTrain());
		Levels.between(() -> {
			assertEquals(-7680, (int) (Integer) Phone.get("trainOffset"));
			assertEquals("decks carried 145 px", line22 - 145, Game.level.leftLines[22].xs[0]);
			assertEquals(line16 - 145, Game.level.leftLines[16].xs[2]);
		});
		Levels.fightUntil("level 6's intro", () -> Game.screen != null);
		Levels.intro(6, 6);
	}

	@Test
	public void l06_exitToLevel7() throws Exception {
		Levels.jumpTo(6);
		Levels.enterWave(3, 815, 122, 19);
		Levels.holdUntil(Phone.UP, "level 7's intro", () -> Game.screen != null);
		Levels.intro(7, 7);
	}

	@Test
	public void l07_warpsThroughTheZones_thenLevel8() throws Exception {
		Levels.jumpTo(7);
		Levels.moveTo(235);
		Levels.holdUntil(Phone.UP, "warp -21", () -> Game.level.waveIndex == 1);
		assertEquals(5, Game.player.segment);
		Phone.waitFor("wave 1's enemies", () -> Game.actorCount > 0);
		Levels.moveTo(535);
		Phone.hold(Phone.UP, 600);
		assertEquals("-22 is a floor while enemies live", 1, Game.level.waveIndex);
		Levels.moveTo(535);
		Levels.holdUntil(Phone.UP, "warp -22", () -> Game.level.waveIndex == 2);
		assertEquals(6, Game.player.segment);
		Levels.holdUntil(Phone.RIGHT, "the conveyor up to the warp", () -> Game.player.segment == 7 && Game.player.posX >> 8 >= 765);
		Levels.holdUntil(Phone.UP, "warp -23", () -> Game.level.waveIndex == 3);
		assertEquals(19, Game.player.segment);
		Levels.moveTo(1025);
		Levels.holdUntil(Phone.UP, "warp -24", () -> Game.level.waveIndex == 4);
		assertEquals(20, Game.player.segment);
		Levels.fightUntil("level 8's intro", () -> Game.screen != null);
		Levels.intro(9, 8);
	}

	@Test
	public void l08_level9LoadsWithoutIntro() throws Exception {
		Levels.jumpTo(8);
		Levels.enterWave(2, 500, 130, 0);
		Levels.fightUntil("level 9", () -> Levels.inLevel(9));
	}

	@Test
	public void l09_thenLevel10() throws Exception {
		Levels.jumpTo(9);
		Levels.enterWave(2, 500, 130, 0);
		Levels.fightUntil("level 10's intro", () -> Game.screen != null);
		Levels.intro(10, 10);
	}

	@Test
	public void l10_runOutPastX130_thenLevel11() throws Exception {
		Levels.jumpTo(10);
		Levels.holdUntil(Phone.RIGHT, "level 11's intro", () -> Game.screen != null);
		Levels.intro(12, 11);
	}

	@Test
	public void l11_bossLeavesTheStage_thenLevel12() throws Exception {
		Levels.jumpTo(11);
		Levels.enterWave(2, 500, 130, 0);
		Levels.fightUntil("level 12", () -> Levels.inLevel(12));
		Fighter boss = null;
		for (Fighter f : Levels.struck) {
			if (f.kind == 67) {
				boss = f;
			}
		}
		assertEquals("the beaten boss ran off the stage", 23, boss.state);
	}
}
