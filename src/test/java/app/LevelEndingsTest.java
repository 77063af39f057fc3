/*
 * Plays levels 1 to 11 in name order at the top skill, with each test starting from the intro the
 * previous one reached and jumping into its own level through Levels.jumpTo, which requests the
 * same transition a level's end does. Each test then drives the level with held keys while
 * Levels.fightUntil knocks out every enemy and tops up the player's health, until the level's own
 * ending code shows the next intro or loads the next level. Fields are written, or read as a
 * group, inside Levels.between so they all come from one paused frame. Single values are polled
 * live.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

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
		// Raising maxSkillIndex to 2 lets newGame's two downs reach the third row of the skill
		// list. Below that, the cursor stops at the highest unlocked row.
		Game.maxSkillIndex = 2;
		Levels.newGame(2);
	}

	@Test
	public void l01_walkThroughTheWaves_thenLevel2() throws Exception {
		// Level 1 is still behind newGame's intro, so play pages through it instead of jumpTo.
		// Holding right walks through the waves while fightUntil clears each one.
		Levels.play(1);
		Levels.holdUntil(Phone.RIGHT, "level 2's intro", () -> Game.screen != null);
		Levels.intro(1, 2);
	}

	@Test
	public void l02_heliLandsBeforeWave3AndTakesOffToLevel3() throws Exception {
		Levels.jumpTo(2);
		// Drops the player into wave 3 at x 700, y 130 on segment 0, after the current wave's
		// enemies are removed.
		Levels.enterWave(3, 700, 130, 0);
		Levels.fightUntil("the heli to land", () -> {
			// Wave 3 counts as started once its part or layer counter leaves 0. It must never
			// start while the heli is still flying, and the wait ends when the heli is down.
			boolean spawned = Game.level.waves[3].nextPart > 0 || Game.level.waves[3].currentLayer > 0;
			assertFalse("wave 3 waits for the heli", spawned && Game.heliFlying);
			return !Game.heliFlying;
		});
		Phone.waitFor("wave 3 after the landing", () -> Game.level.waves[3].nextPart > 0 || Game.level.waves[3].currentLayer > 0);
		Levels.holdUntil(Phone.RIGHT, "level 3's intro", () -> Game.screen != null && Game.pendingLevel == 3);
		Levels.intro(2, 3);
		assertEquals(Game.heliMinY, Game.heliY);
	}

	@Test
	public void l03_doorTakesAnEnemy_thenLevel4() throws Exception {
		Levels.jumpTo(3);
		// Losing a life here would mean the pull reached the hero too.
		int lives = Game.player.lives;
		Fighter taken = doorTakes();
		// Health left and no hurt state show that the door removed the enemy, not a blow.
		assertTrue("taken with health left, not knocked down: " + taken.state, taken.health > 0 && !taken.isHurt());
		// The door removes it at x 176-207, y <= 175; the rest of that update may move it a few px.
		assertTrue("taken at the door: " + (taken.posX >> 8) + "," + (taken.posY >> 8),
				Math.abs((taken.posX >> 8) - 191) <= 20 && taken.posY >> 8 <= 178);
		assertEquals("the hero kept clear of the pull", lives, Game.player.lives);
		Levels.holdUntil(Phone.RIGHT, "level 4's intro", () -> Game.screen != null);
		// The intro before level 4 opens on message 4. From level 7 on, the message and level
		// numbers differ, as the later intro calls show.
		Levels.intro(4, 4);
	}

	/**
	 * Level 3, played with the arrows and no blows: the hero walks up onto the high floor just right
	 * of the door and stands there while it is shut; the enemies come to him. Once it opens he lets
	 * the pull draw him a few px toward it, then walks right against it. Returns the first enemy
	 * removed (released: no animator) while the door is open.
	 */
	private static Fighter doorTakes() throws Exception {
		// Keys presses or releases each arrow only when its wanted state changes between polls, so
		// a held arrow is not repeated on every poll.
		Levels.Keys keys = new Levels.Keys();
		List<Fighter> about = new ArrayList<>();
		// One-element arrays let the polling lambda keep results across polls, since it can
		// capture only effectively final locals.
		Fighter[] taken = new Fighter[1];
		int[] openedAt = {-1};
		boolean[] pulled = new boolean[1];
		try {
			Phone.waitFor("an enemy taken by the open door, and the hero drawn toward it", 90000, () -> {
				int x = Game.player.posX >> 8;
				boolean open = Game.doorOpen;
				// While the door is shut, right is held below x 222 and left above 230, so he
				// settles between 222 and 230. Once it opens, right comes back only when the pull
				// has dragged him below 218.
				keys.hold(Phone.RIGHT, x < (open ? 218 : 222));
				keys.hold(Phone.LEFT, !open && x > 230);
				// Up is held while shut and below y 176, which climbs him onto the high floor.
				keys.hold(Phone.UP, !open && Game.player.posY >> 8 > 176);
				// openedAt is the x at the first open poll and resets to -1 whenever the door
				// shuts. For example, opening at x 226 and later seeing x 224 sets pulled.
				openedAt[0] = !open ? -1 : openedAt[0] < 0 ? x : openedAt[0];
				pulled[0] |= open && x < openedAt[0];
				for (Fighter f : about) {
					// An enemy that was tracked and has lost its animator while the door is open
					// is the one taken.
					if (f.animator == null && open && taken[0] == null) {
						taken[0] = f;
					}
				}
				// Released enemies are dropped every poll, so one released while the door is shut
				// is never counted later.
				about.removeIf(f -> f.animator == null);
				// Actors are indexed from 1 to actorCount inclusive, and slot 0 is not an enemy
				// here.
				for (int i = 1; i <= Game.actorCount; i++) {
					Fighter f = Game.actors[i];
					if (f != null && f.animator != null && !about.contains(f)) {
						about.add(f);
					}
				}
				// A top-up to 80 below 40 health keeps the hero alive without striking anyone.
				if (Game.player.health < 40) {
					Levels.between(() -> Game.player.health = 80);
				}
				return taken[0] != null && pulled[0];
			});
		} finally {
			// Releasing in finally keeps a failed wait from leaving arrows held into the next
			// test.
			keys.releaseAll();
		}
		return taken[0];
	}

	@Test
	public void l04_riverLiftAndWarp_thenExitToLevel5() throws Exception {
		Levels.jumpTo(4);
		Levels.holdUntil(Phone.RIGHT, "wave 0 beaten", () -> Game.riverJump);
		Levels.holdUntil(Phone.RIGHT, "the river at x 420", () -> !Game.riverJump && Game.player.posX >> 8 >= 432);
		// The test takes state 100 together with an overlay image as the lift ride. The next wait
		// allows 30 s for both to clear.
		Levels.holdUntil(Phone.UP, "the lift", () -> Game.player.state == 100 && Game.overlayImage != null);
		Phone.waitFor("the lift's floor", 30000, () -> Game.player.state != 100 && Game.overlayImage == null);
		assertEquals(1, Game.player.segment);
		Levels.fightUntil("wave 2 beaten", () -> Game.level.waves[2].currentLayer == Game.level.waves[2].layerCount);
		// The 500 ms pause gives the game time to move past wave 2 if it were going to. The assert
		// then shows it waits for the warp.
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
		// The deck x values are read before the ride so the later checks can measure how far the
		// train carried them.
		int line22 = Game.level.leftLines[22].xs[0];
		int line16 = Game.level.leftLines[16].xs[2];
		Levels.enterWave(5, 1000, 130, 0);
		assertTrue("the train turned at its near end while the player was not on 22", Levels.rideTheTrain());
		// Offset and lines are read in one paused frame so they agree.
		Levels.between(() -> {
			assertEquals(-7680, (int) (Integer) Phone.get("trainOffset"));
			assertEquals("decks carried 145 px", line22 - 145, Game.level.leftLines[22].xs[0]);
			assertEquals(line16 - 145, Game.level.leftLines[16].xs[2]);
		});
		Levels.fightUntil("level 6's intro", () -> Game.screen != null);
		Levels.intro(6, 6);
	}

	@Test
	public void l06_upTheVanishingPlatformsByJumps_thenExitToLevel7() throws Exception {
		Levels.jumpTo(6);
		Levels.fightUntil("waves 0 and 1", () -> Game.level.waveIndex == 2);
		byte lives = Game.player.lives;
		Levels.holdUntil(Phone.LEFT, "the pit", () -> x() <= 182);
		jump(Phone.LEFT, 13);
		// Deck 13 is not open yet, so it vanishes under him. The respawn puts him on segment 12 at
		// (185, 120).
		Phone.waitFor("13 to vanish under him, the fall and the respawn", 10000, () -> Game.player.lives < lives);
		assertEquals(12, Game.player.segment);
		assertEquals(185, x());
		assertEquals(120, Game.player.posY >> 8);
		// The second try from the same pit edge is timed by jump and stays on 13.
		Levels.holdUntil(Phone.LEFT, "the pit", () -> x() <= 182);
		jump(Phone.LEFT, 13);
		jump(Phone.LEFT, 14);
		Levels.holdUntil(Phone.RIGHT, "14's right: 15 is a jump (40 px) away", () -> x() >= 104);
		jump(Phone.LEFT, 15);
		jump(Phone.LEFT, 16);
		Levels.holdUntil(Phone.RIGHT, "16's middle", () -> x() >= 38);
		jump(Phone.RIGHT, 17);
		Levels.holdUntil(Phone.RIGHT, "17's right", () -> x() >= 92);
		jump(Phone.RIGHT, 11);
		Levels.holdUntil(Phone.RIGHT, "the drop to 6", () -> Game.player.segment == 6 && x() >= 516);
		Levels.between(() -> Game.player.invulnTimer = (short) 30000); // Game's bombs at x 577..639 knock him off
		jump(Phone.RIGHT, 3);
		jump(Phone.RIGHT, 4);
		jump(Phone.LEFT, 5);
		jump(Phone.RIGHT, 2);
		Levels.holdUntil(Phone.RIGHT, "the ladder", () -> x() >= 619);
		Levels.holdUntil(Phone.DOWN, "band 19", () -> Game.player.segment == 19);
		Levels.holdUntil(Phone.RIGHT, "the exit", () -> x() >= 805);
		Levels.holdUntil(Phone.UP, "level 7's intro", () -> Game.screen != null);
		Levels.intro(7, 7);
	}

	private static int x() {
		// posX keeps 8 fraction bits, so shifting gives pixels: 47360 >> 8 = 185.
		return Game.player.posX >> 8;
	}

	/**
	 * Jumps ('7' with dir held) onto seg and waits to stand there: onto a platform from a platform
	 * in the last 400 ms before seg opens, from the ground while seg is open, onto a ledge at once.
	 */
	private static void jump(int dir, int seg) throws Exception {
		// Taken once before waiting, since the player stands still on his current segment while
		// the timing is awaited.
		boolean fromPlatform = platform(Game.player.segment);
		Phone.waitFor("the time to jump onto " + seg, 20000, () -> {
			int t = (Integer) Phone.get("stateTimer");
			boolean open = Game.platformFrameA == seg || Game.platformFrameB == seg;
			// A ledge is jumped at once. From a platform he waits for stateTimer above 3100. From
			// the ground, seg must be one of the two open frames and the timer must be below 2000.
			return !platform(seg) || (fromPlatform ? t > 3100 : open && t < 2000);
		});
		Phone.down(dir);
		// Key 55 is '7' and is tapped for 80 ms while the direction stays down. State 1 in the
		// next wait is standing.
		Phone.hold(55, 80);
		Phone.up(dir);
		Phone.waitFor("the player on " + seg, 5000, () -> Game.player.segment == seg && Game.player.state == 1);
	}

	/** A vanishing platform: 13 to 17 or 3 to 5. */
	private static boolean platform(int seg) {
		// && binds tighter than ||, so these are two separate ranges.
		return seg >= 13 && seg <= 17 || seg >= 3 && seg <= 5;
	}

	@Test
	public void l07_warpsThroughTheZones_thenLevel8() throws Exception {
		Levels.jumpTo(7);
		Levels.moveTo(235);
		Levels.holdUntil(Phone.UP, "warp -21", () -> Game.level.waveIndex == 1);
		assertEquals(5, Game.player.segment);
		Phone.waitFor("wave 1's enemies", () -> Game.actorCount > 0);
		Levels.moveTo(535);
		// Holding up for 600 ms at x 535 while wave 1's enemies live must not warp him. The player
		// is then put back at 535 before the real warp.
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
		// Level 9 has no intro, so inLevel's null-screen check is met straight away.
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
		// struck collects every fighter struck across the class, so the last kind-67 one struck is
		// taken as the boss. The fight skips states 8 and 23, leaving 23 free to mark the boss
		// running off.
		Fighter boss = null;
		for (Fighter f : Levels.struck) {
			if (f.kind == 67) {
				boss = f;
			}
		}
		assertEquals("the beaten boss ran off the stage", 23, boss.state);
	}
}
