package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;

import framework.AppState;
import framework.StateCanvas;
import unnamed.Fighter;
import unnamed.PointTrack;

/**
 * Test helper for the level tests: a new game, a jump to a level the way the game hands over
 * between levels, the player put into a wave the way the warps do it, and fights ended by blows.
 */
final class Levels {
	/** Every fighter fightUntil has struck, in order. */
	static final List<Fighter> struck = new ArrayList<>();

	interface Step {
		void run() throws Exception;
	}

	/** From the main menu: new game, the skill at that row of the list, then level 1's intro. */
	static void newGame(int skill) throws Exception {
		Phone.press(Phone.FIRE);
		// Screen 12 is the skill list.
		Phone.waitScreen(12);
		for (int i = 0; i < skill; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		// Level 1's intro starts at message 0.
		intro(0, 1);
	}

	/** Sets pendingLevel and requests the transition, as a level's end does, then plays into level n. */
	static void jumpTo(int n) throws Exception {
		// Done between frames so no update sees a half-set hand-over.
		between(() -> {
			Game.pendingLevel = (byte) n;
			Game.requestTransition();
		});
		// Until this clears, fire could land during the hand-over, so play starts after it.
		Phone.waitFor("the hand-over", () -> !(Boolean) Phone.get("transitionPending"));
		play(n);
	}

	/** Pages through the intro on screen (fire) until level n has loaded. */
	static void play(int n) throws Exception {
		Phone.waitFor("level " + n, 30000, () -> {
			// Fire only once the intro is drawn and no hand-over is pending, so each press pages
			// once.
			if (Game.screen != null && !Game.screen.redraw && !(Boolean) Phone.get("transitionPending")) {
				Phone.press(Phone.FIRE);
			}
			return inLevel(n);
		});
	}

	/** Level n is loaded and in play. */
	static boolean inLevel(int n) {
		return Game.level != null && Game.stageId == n && Game.screen == null && Game.player != null
				&& !(Boolean) Phone.get("loadingLevel");
	}

	/** Waits for the intro of level n, whose first message is msg. */
	static void intro(int msg, int n) throws Exception {
		Phone.waitFor("message " + msg + " before level " + n, 60000,
				() -> Game.screen != null && Game.screen.messageIndex == msg && Game.pendingLevel == n);
	}

	/** The skill list after a route's end: no level, no message, the hand-over done (pendingMenu cleared). */
	static boolean onSkillList() {
		return Game.level == null && Game.screen == null && Phone.screen() == 12 && !(Boolean) Phone.get("transitionPending")
				&& Game.pendingMenu == -1;
	}

	/**
	 * Runs s between two frames of the game loop: the loop's next update waits in a stand-in state
	 * (which hands keys on to the game) until s is done, then goes on as the game's own.
	 */
	static void between(Step s) throws Exception {
		StateCanvas canvas = (StateCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
		Field current = StateCanvas.class.getDeclaredField("currentState");
		current.setAccessible(true);
		AppState game = (AppState) current.get(canvas);
		CountDownLatch reached = new CountDownLatch(1), done = new CountDownLatch(1);
		current.set(canvas, new AppState("between", canvas) {
			public void update(int f) {
				try {
					// Restored before signalling, so s sees and writes the game's own state.
					current.set(canvas, game);
					reached.countDown();
					// The loop thread blocks here until s ends; nothing in the game moves
					// meanwhile.
					done.await();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				// That frame then runs as usual.
				game.update(f);
			}

			// Keys arriving during the wait still reach the game.
			public void keyPressed(int key) {
				game.keyPressed(key);
			}

			public void keyReleased(int key) {
				game.keyReleased(key);
			}
		});
		try {
			if (!reached.await(30, TimeUnit.SECONDS)) {
				current.set(canvas, game);
				throw new AssertionError("the game loop ran no frame");
			}
			s.run();
		} finally {
			// In finally so the loop is freed even when s throws; otherwise it would block for
			// good.
			done.countDown();
		}
	}

	/**
	 * Puts the player at (x, y) on segment seg in wave w, as the warp links do. The enemies still
	 * about go first: the wave's own kind takes over the shared sprite sheet.
	 */
	static void enterWave(int w, int x, int y, int seg) throws Exception {
		between(() -> {
			// Always removes the top slot, so actorCount falls by one each pass.
			while (Game.actorCount > 0) {
				Game.removeActor(Game.actorCount);
			}
			Game.level.waveIndex = (byte) w;
			Game.player.zone = w;
			Game.player.lastZone = w;
			// Positions are in 1/256 px: x 700 is stored as 179200.
			Game.player.posX = x << 8;
			Game.player.posY = y << 8;
			Game.player.segment = seg;
			// Moves the camera to the new position.
			Game.updateCamera();
		});
	}

	/** Moves the player to x on his floor. */
	static void moveTo(int x) throws Exception {
		between(() -> Game.player.posX = x << 8);
	}

	/**
	 * Until c holds: every enemy gets a blow that leaves it no health (knocked flying, state 16),
	 * so the game's own landing and death code removes it; the player's health is topped up.
	 */
	static void fightUntil(String what, Phone.Condition c) throws Exception {
		try {
			fight(what, c);
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + "; " + status(), e);
		}
	}

	/** Level, wave and fighters, for failure messages. */
	static String status() {
		StringBuilder b = new StringBuilder("stage " + Game.stageId + ", screen " + (Game.screen == null ? -1 : Game.screen.messageIndex)
				+ ", pendingLevel " + Game.pendingLevel + ", pendingMenu " + Game.pendingMenu);
		if (Game.level != null && Game.player != null) {
			b.append(", wave " + Game.level.waveIndex + " layer " + Game.level.waves[Game.level.waveIndex].currentLayer + " zone "
					+ Game.player.zone + "/" + Game.player.lastZone + ", actors");
			// Bounded by the array as well, since the loop counts up to actorCount inclusive.
			for (int i = 0; i <= Game.actorCount && i < Game.actors.length; i++) {
				Fighter f = Game.actors[i];
				b.append(f == null ? " -" : " " + f.kind + ":" + f.state + "@" + (f.posX >> 8) + "," + (f.posY >> 8) + "/" + f.segment + " hp" + f.health);
			}
		}
		return b.toString();
	}

	private static void fight(String what, Phone.Condition c) throws Exception {
		Phone.waitFor(what, 90000, () -> {
			// Blows only while a level is in play; otherwise this just polls c.
			if (Game.level != null && Game.screen == null && Game.player != null
					&& (Game.actorCount > 0 || Game.player.health < 40)) {
				between(() -> {
					for (int i = 1; i <= Game.actorCount; i++) {
						Fighter f = Game.actors[i];
						// Fighters in state 8 or 23 are left alone and are not added to struck.
						if (f.state != 8 && f.state != 23) {
							struck.add(f);
							f.health = 0;
							f.setState((byte) 16, 1);
						}
					}
					Game.player.health = 80;
				});
			}
			return c.holds();
		});
	}

	/**
	 * Level 5, wave 5, from the floor: beats the first layer, then as a player goes from the floor
	 * down the steps (15) to the track (16) and jumps from deck to deck up to the train's top (22)
	 * until the train stops. Returns whether it turned at its near end before that.
	 */
	static boolean rideTheTrain() throws Exception {
		fightUntil("the train to run", () -> Game.trainRunning);
		Keys keys = new Keys();
		boolean[] turn = {false, false}; // seen heading for its near end, then back from it
		try {
			fightUntil("the train's stop", () -> {
				Fighter p = Game.player;
				// Route: 0 to 15 to 16 to 18, then one up each time to 22; 17 is skipped.
				int s = p.segment, next = s == 0 ? 15 : s == 15 ? 16 : s == 16 ? 18 : s + 1;
				PointTrack line = s == 0 ? Game.level.rightLines[0] : Game.level.leftLines[s];
				int d = 0;
				// On 15 and 22 no target is looked for, so d stays 0.
				for (int i = 0; i < line.count - 1 && s != 15 && s != 22; i++) {
					if (line.kinds[i] == next) {
						// + binds before >>, so this is the edge's midpoint: xs 100 and 140 give
						// 120.
						d = (line.xs[i] + line.xs[i + 1] >> 1) - (p.posX >> 8);
					}
				}
				// one key at a time, as on the phone: walk there (on 19..21, where the train's hazards
				// hit, hop there with '8' once facing it), down at the steps, then '7' straight up
				boolean there = Math.abs(d) <= 8, idle = keys.held.isEmpty();
				int want = s == 15 || s == 0 && there ? Phone.DOWN : s == 22 || there ? 0
						: s > 18 && p.facing == (d > 0 ? 0 : 1) ? 56 : d > 0 ? Phone.RIGHT : Phone.LEFT;
				// Every other key goes up first, so at most one is down.
				for (int k : new int[] {Phone.DOWN, Phone.LEFT, Phone.RIGHT, 56}) {
					if (k != want) {
						keys.hold(k, false);
					}
				}
				if (want != 0) {
					keys.hold(want, true);
				}
				// With no key held and standing on 16 to 21, a tap of '7' (55) jumps to the next
				// deck.
				if (want == 0 && idle && s >= 16 && s < 22 && (p.state == 1 || p.state == 2)) {
					Phone.hold(55, 100);
				}
				int speed = (Integer) Phone.get("trainSpeed");
				// A turn needs negative speed first, then positive speed after it.
				turn[0] |= speed < 0 && Game.trainRunning;
				turn[1] |= turn[0] && speed > 0 && Game.trainRunning;
				assertTrue("no enemy while the train runs", Game.actorCount == 0 || !Game.trainRunning);
				return !Game.trainRunning;
			});
		} finally {
			keys.releaseAll();
		}
		assertEquals("the train stops with the player on 22", 22, Game.player.segment);
		return turn[1];
	}

	/** Keys held down across the polls of a wait: each is pressed or released only when that changes. */
	static final class Keys {
		final Set<Integer> held = new HashSet<>();

		void hold(int key, boolean down) {
			// add and remove report a change, so a key is pressed or released once per change.
			if (down ? held.add(key) : held.remove(key)) {
				if (down) {
					Phone.down(key);
				} else {
					Phone.up(key);
				}
			}
		}

		void releaseAll() {
			for (int k : held) {
				Phone.up(k);
			}
			held.clear();
		}
	}

	/** Holds a key until c holds. */
	static void holdUntil(int key, String what, Phone.Condition c) throws Exception {
		Phone.down(key);
		try {
			fightUntil(what, c);
		} finally {
			// Released even if the wait fails.
			Phone.up(key);
		}
	}
}
