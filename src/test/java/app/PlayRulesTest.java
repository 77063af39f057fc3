package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Fighter;
import unnamed.Item;
import unnamed.LevelData;
import unnamed.MapHeader;
import unnamed.Point;
import unnamed.TileLayer;

/**
 * The rules level play rests on, run by the game's own code in level 1 with the loop stopped:
 * fighters step 16 ms at a time with key slots held as Game.update hands them on (0 right,
 * 1 left, 2 up, 3 down, 4 attack right, 5 attack left, 6 jump, 7 jump forward), enemies without
 * their AI.
 */
public class PlayRulesTest {
	/**
	 * Fighter.updatePending is static. It is cleared on every step so that enemies stand without
	 * their AI.
	 */
	private static Field aiPending;

	@BeforeClass
	public static void levelOneStopped() throws Exception {
		Phone.startAtMenu();
		Phone.playLevelOne();
		// The loop is paused and given time to stop, so only these tests move the game from here
		// on.
		Phone.game().setPaused(true);
		Thread.sleep(300);
		aiPending = Fighter.class.getDeclaredField("updatePending");
		aiPending.setAccessible(true);
	}

	@Test
	public void findStopAndFindTargetFollowTheLines() throws Exception {
		// 0: a band, its upper line flat to x 150, then rising to (250,60) where it links to 1;
		// 1: a floor from x 250 (link back to 0) to 290 (a drop); 2: a floor nothing links to
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream path = new DataOutputStream(b);
		path.writeByte(3);
		band(path, 0, new int[] {0, 100, -1, 150, 100, 1, 250, 60}, new int[] {0, 160, -1, 250, 160});
		band(path, 1, new int[] {250, 60, 0, 290, 60, -100, 300, 60}, new int[] {250, 60, -1, 300, 60});
		band(path, 1, new int[] {10, 170, -1, 20, 170, -1, 30, 170}, new int[] {10, 170, -1, 30, 170});
		// The tiles are 6 header bytes, then a 20 x 11 grid. At 12 px a tile that grid is 240 x
		// 132 device px.
		byte[] tiles = new byte[6 + 20 * 11];
		tiles[1] = (byte) 240; // 240 x 132 device px: 319 logical px wide
		tiles[3] = (byte) 132;
		tiles[4] = tiles[5] = 12;
		LevelData level = new LevelData(new TileLayer(stream(tiles), true, 128, 132), stream(b.toByteArray()),
				stream(new byte[] {0, 60, 0, (byte) 130, 0, 0, 0}));
		// A point past either map edge is pulled to 17 px inside it: 0 + 17 = 17, and 319 - 17 =
		// 302.
		assertPoint(17, 120, 0, level.findStop(10, 120, 0)); // left map edge
		assertPoint(302, 120, 0, level.findStop(310, 120, 0)); // right map edge
		assertNull(level.findStop(100, 130, 0)); // inside the band
		assertPoint(100, 105, 0, level.findStop(100, 90, 0)); // above a flat line: 5 px under it
		assertPoint(100, 155, 0, level.findStop(100, 170, 0)); // below one: 5 px over it
		// The slope from (150,100) to (250,60) is 80 high at x 200.
		assertPoint(235, 80, 0, level.findStop(200, 70, 0)); // above the slope: its height at x
		assertNull(level.findStop(200, 90, 0));
		assertNull(level.findStop(260, 60, 1)); // on the floor
		assertPoint(252, 60, 0, level.findStop(245, 60, 1)); // past its start
		assertPoint(288, 60, 3, level.findStop(295, 60, 1)); // past its end, a drop
		assertPoint(205, 79, 0, level.findTarget(0, 1)); // the middle of the linking piece
		assertPoint(245, 60, 0, level.findTarget(1, 0)); // the floor's linking end
		assertPoint(205, 79, 0, level.findTarget(0, 2)); // no link to 2: head for 1, next to it
		assertNull(level.findTarget(2, 0));
	}

	@Test
	public void wavesSpawnTwoAtATimeLayerByLayer() throws Exception {
		scene(0, 0, 0);
		LevelData level = Game.level;
		// The chained assignment puts the player's zone, his last zone and the wave index all on
		// wave 1.
		Game.player.zone = Game.player.lastZone = level.waveIndex = 1; // 3 of kind 2 in one layer
		level.update();
		assertEquals(2, Game.actorCount);
		// Positions are kept in 1/256 px, so >> 8 gives whole pixels.
		assertEquals(Game.cameraX + 190, Game.actors[1].posX >> 8); // right of the view
		assertEquals(Game.cameraX - 20, Game.actors[2].posX >> 8); // then left
		// With two on the stage, a further update spawns no one.
		level.update();
		assertEquals(2, Game.actorCount);
		Game.removeActor(2);
		// Freeing one slot lets the third of the layer in.
		level.update();
		assertEquals(2, Game.actorCount);
		assertEquals(2, Game.actors[2].kind);
		Game.removeActor(2);
		Game.removeActor(1);
		level.update();
		level.update();
		assertEquals("the next wave once this one is beaten", 2, level.waveIndex);
		Game.player.zone = Game.player.lastZone = level.waveIndex = 3; // layers of kind 1, then 2
		level.update();
		assertEquals(1, Game.animations[0].state); // the wave's props start with its layers
		assertEquals(1, Game.actors[1].kind);
		Game.removeActor(2);
		level.update();
		assertEquals("the next layer waits for this one", 1, Game.actorCount);
		Game.removeActor(1);
		level.update();
		level.update();
		assertEquals(2, Game.actors[1].kind);
	}

	@Test
	public void keysStartJumpsAndKicks() throws Exception {
		Fighter p = Game.player;
		scene(200, 1, 0);
		step(6);
		assertEquals(3, p.state);
		until("landing", -1, () -> p.state == 1);
		// A plain jump keeps x to the exact 1/256 px.
		assertEquals("straight up", 100 << 8, p.posX);
		step(7);
		assertEquals(3, p.state);
		until("landing", -1, () -> p.state == 1);
		assertTrue("forward", p.posX > 130 << 8);
		Fighter e = scene(120, 1, 0);
		step(7);
		steps(5, -1);
		step(4);
		assertEquals("jump kick", 43, p.state);
		until("a hit", -1, () -> e.state == 16);
		// A kind-1 enemy has 6 health, and the jump kick takes 2: 6 - 2 = 4.
		assertEquals(4, e.health);
		Fighter f = scene(125, 1, 0);
		step(6);
		// After 24 steps of 16 ms the jump is at its top, where attack gives the cyclone kick (48)
		// and not the jump kick (43).
		steps(23, -1);
		step(4);
		assertEquals("cyclone kick at the top of the jump", 48, p.state);
		until("a hit", -1, () -> f.state == 16);
		// The cyclone kick takes 4: 6 - 4 = 2.
		assertEquals(2, f.health);
	}

	@Test
	public void grabKneeElbowThrowKickUppercut() throws Exception {
		Fighter p = Game.player;
		Fighter e = scene(115, 1, 0);
		until("a stun from three punches", 4, () -> e.state == 25);
		// Key slot 0 walks right into the stunned one.
		until("a grab on walking into him", 0, () -> p.state == 12 && e.state == 13);
		until("a knee", 4, () -> p.state == 32);
		until("the hold again", -1, () -> p.state == 12);
		until("an elbow", 3, () -> p.state == 35);
		until("the hold again", -1, () -> p.state == 12);
		int health = e.health;
		// Slot 5 attacks away from the one held.
		until("a throw", 5, () -> p.state == 15 && e.state == 14);
		until("over his shoulder", -1, () -> e.state != 14);
		assertTrue(e.posX < p.posX && e.health < health);
		Fighter f = scene(115, 1, 0);
		until("a stun", 4, () -> f.state == 25);
		until("a grab", 0, () -> p.state == 12);
		until("a kick up", 2, () -> p.state == 36 && f.state == 16);
		Fighter g = scene(85, 1, 0);
		// The enemy stands left of the player at 85, so the attack-left slot kicks behind.
		until("a kick behind stuns", 5, () -> g.state == 25);
		step(1);
		step(5);
		until("an uppercut on the stunned one", -1, () -> "uppercate".equals(p.animator.animation.name));
		assertEquals(16, g.state);
	}

	@Test
	public void weaponsArePickedUpSwungAndThrown() throws Exception {
		Fighter p = Game.player;
		Fighter e = scene(115, 1, 4);
		step(6);
		steps(5, -1);
		step(4);
		until("the bat dropped by the kicked one", -1, () -> Game.itemCount == 1 && Game.items[0].state == 2);
		Item bat = Game.items[0];
		e.posX = 160 << 8;
		until("next to the bat", 0, () -> bat.isNear(p.posX, p.posY));
		until("picked up", 4, () -> p.state == 11 && p.heldItem == bat && Game.itemCount == 0);
		until("standing", -1, () -> p.state == 1 && e.state == 1);
		// This puts the enemy 30 px in front, within the bat's reach.
		e.posX = p.posX + (30 << 8);
		until("a swing", 4, () -> p.state == 33);
		until("a hit", -1, () -> e.state == 16);
		assertEquals("6, less 2 for the jump kick, less 4 for the bat", 0, e.health);
		until("standing", -1, () -> p.state == 1);
		Game.spawnActor((p.posX >> 8) + 50, 130, 0, 1, 0);
		Fighter f = Game.actors[Game.actorCount];
		until("a throw", 5, () -> p.state == 31);
		// The thrown bat is back on the item list, apart from the player.
		until("thrown", -1, () -> p.heldItem == null && Game.itemCount == 1 && bat.state == 0 && bat.spawned);
		until("a hit", -1, () -> f.state == 16);
		// The thrown bat takes 4 of a kind-1 enemy's 6.
		assertEquals(2, f.health);
	}

	@Test
	public void threeFightersAreDrawnBackToFront() throws Exception {
		scene(0, 0, 0);
		Game.spawnActor(100, 140, 0, 1, 0);
		Game.spawnActor(100, 120, 0, 2, 0);
		Game.player.posY = 130 << 8; // the player between the two
		List<String> order = new ArrayList<>();
		Image playerImage = Game.player.sprites.image;
		Graphics g = new Graphics() { // draws nothing: it notes whose sheet each region comes from
			public void setColor(int rgb) {}
			public void setColor(int r, int gr, int b) {}
			public void setClip(int x, int y, int w, int h) {}
			public void fillRect(int x, int y, int w, int h) {}
			public void drawImage(Image img, int x, int y, int anchor) {}
			public void drawRegion(Image src, int x, int y, int w, int h, int t, int dx, int dy, int anchor) {
				// Every enemy draws from Game.enemyImage. A fighter draws several regions, so runs
				// from one sheet count once.
				String who = src == Game.enemyImage ? "enemy" : src == playerImage ? "player" : null;
				if (who != null && (order.isEmpty() || !order.get(order.size() - 1).equals(who))) {
					order.add(who);
				}
			}
		};
		Phone.game().paint(g); // a level's first paint may only clear the screen
		order.clear();
		Phone.game().paint(g);
		// The enemies stand at y 120 and y 140 with the player at y 130, so the lower y is drawn
		// first.
		assertEquals(Arrays.asList("enemy", "player", "enemy"), order);
	}

	@Test
	public void saveAndLoadRestoreTheLevel() throws Exception {
		Fighter p = Game.player;
		Fighter e = scene(115, 2, 3);
		until("a stun", 4, () -> e.state == 25);
		until("a grab", 0, () -> p.state == 12);
		Game.spawnItem(150 << 8, 130 << 8, 0, 0, 130 << 8, 4);
		Game.items[0].state = 2;
		Game.level.waveIndex = 2;
		MapHeader wave = Game.level.waves[2];
		wave.currentLayer = 1;
		wave.nextPart = 1;
		Game.animations[1].setState((byte) 1);
		p.score = 1230;
		p.lives = 2;
		int x = p.posX, health = e.health;
		call("saveGame");
		call("releaseLevel");
		// After the load, fighters are read again from Game.player and Game.actors; p and e are
		// not used.
		call("loadGame");
		assertEquals(1, Game.stageId);
		assertEquals(2, Game.level.waveIndex);
		assertEquals(1, Game.level.waves[2].currentLayer);
		assertEquals(1, Game.level.waves[2].nextPart);
		Fighter q = Game.player, r = Game.actors[1];
		assertEquals(x, q.posX);
		assertEquals(12, q.state);
		assertEquals(1230, q.score);
		assertEquals(2, q.lives);
		assertEquals(1, Game.actorCount);
		assertEquals(2, r.kind);
		assertEquals(health, r.health);
		assertEquals(13, r.state);
		assertEquals(3, r.heldItem.type);
		assertEquals(1, Game.itemCount);
		assertEquals(4, Game.items[0].type);
		assertEquals(150, Game.items[0].posX >> 8);
		assertEquals(1, Game.animations[1].state);
		// The hold comes back from the save, so a knee still lands on the same enemy.
		until("a knee on the one still held", 4, () -> q.state == 32);
		until("the hold again", -1, () -> q.state == 12 && r.health < health);
	}

	/** Clears the stage around the player at (100,130) facing right; one enemy, if a kind is given. */
	private static Fighter scene(int x, int kind, int item) throws Exception {
		while (Game.actorCount > 0) {
			// Removing the highest slot each time empties the stage down to the player.
			Game.removeActor(Game.actorCount);
		}
		while (Game.itemCount > 0) {
			Game.removeItem(0);
		}
		Fighter p = Game.player;
		p.setState((byte) 1, 0);
		p.heldItem = null;
		// Thirty empty steps come after the reset to standing (state 1).
		steps(30, -1); // a move the last case left pending plays out
		// 100 << 8 is 25600, which is x 100 in 1/256 px.
		p.posX = 100 << 8;
		p.posY = 130 << 8;
		p.facing = 0;
		if (kind == 0) {
			return null;
		}
		Game.spawnActor(x, 130, 0, kind, item);
		step(-1);
		return Game.actors[1];
	}

	private static void step(int key) throws Exception {
		for (int i = 0; i < 9; i++) {
			// Key -1 clears all 9 slots. A held slot gets exactly one 16 ms step.
			Game.keyDuration[i] = i == key ? 16 : 0;
		}
		Game.player.update(16);
		// This is cleared after the player's update and before any enemy's, on every step.
		aiPending.set(null, false);
		for (int i = 1; i <= Game.actorCount; i++) {
			Game.actors[i].update(16);
		}
		for (int i = 0; i < Game.itemCount; i++) {
			if (!Game.items[i].update(16)) {
				// The i-- makes slot i be looked at again after a removal.
				Game.removeItem(i--);
			}
		}
	}

	private static void steps(int n, int key) throws Exception {
		for (int i = 0; i < n; i++) {
			step(key);
		}
	}

	/** Steps with the key held until the condition holds, at most 200 steps. */
	private static void until(String what, int key, Phone.Condition c) throws Exception {
		// 200 steps of 16 ms come to 3.2 s of game time.
		for (int i = 0; i < 200; i++) {
			step(key);
			if (c.holds()) {
				return;
			}
		}
		throw new AssertionError("not reached: " + what);
	}

	private static void call(String method) throws Exception {
		Method m = Game.class.getDeclaredMethod(method);
		m.setAccessible(true);
		m.invoke(Phone.game());
	}

	/** A type and two PointTracks: {x, y, link, x, y, link, ..., x, y}. */
	private static void band(DataOutputStream out, int type, int[] upper, int[] lower) throws Exception {
		out.writeByte(type);
		for (int[] line : new int[][] {upper, lower}) {
			// This is the point count: 8 values give (8+1)/3 = 3 points and 5 give 2. The last
			// point has no link.
			out.writeByte((line.length + 1) / 3);
			for (int i = 0; i < line.length; i += 3) {
				out.writeShort(line[i]);
				out.writeShort(line[i + 1]);
				if (i + 2 < line.length) {
					out.writeByte(line[i + 2]);
					// Only a link of 0 or more is followed by a short.
					if (line[i + 2] >= 0) {
						out.writeShort(0); // offset 0, length 0
					}
				}
			}
		}
	}

	private static DataInputStream stream(byte[] b) {
		return new DataInputStream(new ByteArrayInputStream(b));
	}

	private static void assertPoint(int x, int y, int side, Point p) {
		assertEquals(x + "," + y + " side " + side, p.posX + "," + p.posY + " side " + p.side);
	}
}
