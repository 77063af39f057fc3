/*
 * Drives the main menu by key presses in name order from a single start. Help and About each open
 * and back out to screen 1. Test c then starts level 1, and d relies on that running level to save
 * on leaving, then goes through the question shown before a new game over a save. select counts
 * downs from the menu's top row.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 4 and 8: help, about, new game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.startAtMenu();
	}

	private static void select(int downs, int screen) throws Exception {
		for (int i = 0; i < downs; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		Phone.waitScreen(screen);
	}

	@Test
	public void a_helpScrollsDownAndUp() throws Exception {
		select(2, 9);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.UP);
		// Down, down, up leaves help one line down, which is relativeY(62).
		Phone.waitFor("help one line down", () -> (Integer) Phone.get("helpScroll") == Game.relativeY(62));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitScreen(1);
	}

	@Test
	public void b_aboutCreditsScroll() throws Exception {
		select(3, 10);
		int from = (Integer) Phone.get("creditsScroll");
		Phone.waitFor("the credits to scroll", () -> (Integer) Phone.get("creditsScroll") > from + 10);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitScreen(1);
	}

	@Test
	public void c_newGameShowsIntroThenLevel1() throws Exception {
		select(0, 12);
		Phone.press(Phone.DOWN); // only "beginner" is unlocked
		Phone.press(Phone.FIRE);
		Phone.waitFor("the intro", () -> Game.screen != null && !(Boolean) Phone.get("transitionPending"));
		assertEquals(Game.levelIds[0], Game.screen.messageIndex);
		assertEquals(0, Game.selectedSkill);
		Phone.press(Phone.DOWN); // does not page on
		// Left soft pages on from the intro to level 1.
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("level 1", () -> Game.level != null && Game.screen == null && !(Boolean) Phone.get("loadingLevel"));
		assertEquals(1, Game.stageId);
	}

	@Test
	public void d_newGameOverSavedGameAsksFirst() throws Exception {
		Phone.press(Phone.RIGHT_SOFT); // saves and goes to the menu
		Phone.waitScreen(1);
		assertTrue(Game.gameSaved);
		assertNotNull(Phone.record("dd2save"));
		// With a save present, row 1 opens screen 5 first, and right soft there backs out to the
		// menu.
		select(1, 5);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitScreen(1);
		Game.maxSkillIndex = 1; // as after finishing "beginner"
		select(1, 5);
		// Fire on screen 5's first row goes on to the skill list. Two downs reach only row 1,
		// since maxSkillIndex is 1.
		select(0, 12);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the intro", () -> Game.screen != null);
		assertEquals(1, Game.selectedSkill);
	}
}
