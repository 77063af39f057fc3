/*
 * Works the Options screen, screen 3, from the main menu in name order. Every test goes back to
 * screen 1 so the next one can open Options the same way. Results are checked through game fields,
 * Phone.get values and the dd2scores record. Test d binds '6' to the first control row, and test e
 * checks in level 1 that '6' now moves the player while the right arrow no longer does, so e needs
 * d to have run first.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 2, 3, 6 and 7 from the Options screen; each test starts and ends on the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.startAtMenu();
	}

	/** From the main menu ("new game" selected) to Options, down some rows, select. */
	private static void option(int downs) throws Exception {
		// Down then fire leaves "new game" and opens Options, where downs pick the row.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitScreen(3);
		for (int i = 0; i < downs; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
	}

	private static void backToMenu() throws Exception {
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitScreen(1);
	}

	@Test
	public void a_languageFromOptions() throws Exception {
		option(3);
		Phone.waitScreen(15);
		// Three downs on the language screen pick language 3.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitScreen(3);
		assertEquals(3, Game.languageIndex);
		backToMenu();
	}

	@Test
	public void b_musicAndVolume() throws Exception {
		// Music starts off.
		assertFalse((Boolean) Phone.get("musicOn"));
		option(1);
		Phone.waitScreen(11);
		// Right on screen 11 while music is off sets no volume, so savedVolume stays -1.
		Phone.press(Phone.RIGHT); // music off: no volume
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitScreen(3);
		assertEquals(-1, Phone.get("savedVolume"));
		// Fire on row 0 of Options toggles music.
		Phone.press(Phone.FIRE);
		Phone.waitFor("music on", () -> (Boolean) Phone.get("musicOn"));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitScreen(11);
		// the emulator's MIDI volume control always reads 0, so each step starts from 0 here
		Phone.press(Phone.RIGHT);
		Phone.waitFor("volume 10", () -> (Integer) Phone.get("savedVolume") == 10);
		Phone.press(Phone.LEFT);
		Phone.waitFor("volume 0", () -> (Integer) Phone.get("savedVolume") == 0);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitScreen(3);
		Phone.press(Phone.FIRE);
		Phone.waitFor("music off", () -> !(Boolean) Phone.get("musicOn"));
		backToMenu();
	}

	@Test
	public void c_clearHighScore() throws Exception {
		// The score is set in memory only. Backing out of screen 6 with right soft keeps it and
		// writes no dd2scores record.
		Phone.set("highScore", 1200);
		option(2);
		Phone.waitScreen(6);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitScreen(3);
		assertEquals(1200, Phone.get("highScore"));
		assertNull(Phone.record("dd2scores"));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitScreen(6);
		// Fire on screen 6 confirms, so the score drops to 0 and dd2scores is written starting
		// with that 0.
		Phone.press(Phone.FIRE);
		Phone.waitScreen(3);
		assertEquals(0, Phone.get("highScore"));
		assertEquals(0, new DataInputStream(new ByteArrayInputStream(Phone.record("dd2scores"))).readInt());
		backToMenu();
	}

	@Test
	public void d_controls() throws Exception {
		byte[] keys = ((byte[]) Phone.get("keyCodes")).clone();
		option(2); // with no high score "clear high score" is skipped: item 5
		Phone.waitScreen(7);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.press('0'); // already "attack right": that row is cleared, the set dropped
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitScreen(3);
		// -100 marks the cleared row in controlKeysTemp. keyCodes is unchanged because the set was
		// dropped.
		assertEquals(-100, ((byte[]) Phone.get("controlKeysTemp"))[4]);
		assertArrayEquals(keys, (byte[]) Phone.get("keyCodes"));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitScreen(7);
		Phone.press(Phone.FIRE);
		// Fire on the first row, then '6', binds '6' to it, and right soft saves the binding into
		// keyCodes[0].
		Phone.press('6');
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitScreen(3);
		keys[0] = '6';
		assertArrayEquals(keys, (byte[]) Phone.get("keyCodes"));
		backToMenu();
	}

	@Test
	public void e_newKeyIsMoveRightInPlay() throws Exception {
		Phone.press(Phone.FIRE);
		Phone.waitScreen(12);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the intro", () -> Game.screen != null);
		Phone.press(Phone.FIRE);
		Phone.waitFor("level 1", () -> Game.level != null && Game.screen == null && !(Boolean) Phone.get("loadingLevel"));
		// The right arrow no longer feeds slot 0, so keyPressed[0] stays 0 after 300 ms.
		Phone.down(Phone.RIGHT);
		Thread.sleep(300);
		assertEquals(0, Game.keyPressed[0]);
		Phone.up(Phone.RIGHT);
		Phone.down('6');
		// '6' now raises keyDuration[0], the slot the right arrow used to fill.
		Phone.waitFor("'6' held as move right", () -> Game.keyDuration[0] > 0);
		Phone.up('6');
	}
}
