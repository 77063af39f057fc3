package app;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Test;

/**
 * The three routes in one session: beginner ends after level 5 on the skill list and unlocks
 * master, master ends after level 7 and unlocks supreme master, supreme master ends with level 12,
 * the ending messages and the menu; beginner played again takes nothing back; the unlocked skill is
 * kept in "dd2scores" on exit.
 */
public class RoutesTest {
	@Test
	public void beginnerThenMasterThenSupremeMaster() throws Exception {
		Phone.startAtMenu();
		beginnerToTheSkillList();
		// A maxSkillIndex of 1 means master is unlocked.
		assertEquals(1, Game.maxSkillIndex);

		// Two downs are one more than master needs, to show the list stops at the highest skill
		// unlocked.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Levels.intro(0, 1);
		assertEquals("the list stops at master", 1, Game.selectedSkill);
		Levels.jumpTo(7);
		Levels.enterWave(4, 1085, 153, 20);
		Levels.fightUntil("the skill list after level 7", Levels::onSkillList);
		assertEquals(2, Game.maxSkillIndex);

		// Three downs are again one more than needed, now that supreme master is unlocked.
		for (int i = 0; i < 3; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		Levels.intro(0, 1);
		assertEquals(2, Game.selectedSkill);
		Levels.jumpTo(12);
		Levels.enterWave(2, 500, 130, 0);
		Levels.fightUntil("the ending", () -> Game.screen != null);
		List<Integer> shown = new ArrayList<>();
		Phone.waitFor("the menu after the ending", 60000, () -> {
			if (Game.screen != null && (shown.isEmpty() || shown.get(shown.size() - 1) != Game.screen.messageIndex)) {
				shown.add((int) Game.screen.messageIndex);
			}
			// Fire is pressed only on a fully drawn message with no transition pending, so no
			// press is lost.
			if (Game.screen != null && !Game.screen.redraw && !(Boolean) Phone.get("transitionPending")) {
				Phone.press(Phone.FIRE);
			}
			return Game.level == null && Game.screen == null && Phone.screen() == 1;
		});
		// These are the ending's messages in order, with repeats of one message merged.
		assertEquals("[15, 16, 17, 18, 21]", shown.toString());

		beginnerToTheSkillList();
		assertEquals("beginner again keeps supreme master unlocked", 2, Game.maxSkillIndex);
		// These steps go back to the menu, then to the exit question (13), and answer yes with
		// fire.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitScreen(1);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitScreen(13);
		Phone.press(Phone.FIRE);
		Phone.waitFor("dd2scores written on exit", 20000, () -> {
			byte[] scores = scores();
			// The file's last byte holds the highest skill unlocked.
			return scores != null && scores[scores.length - 1] == 2;
		});
	}

	/** From the menu: a new beginner game, played from level 5's last wave to the skill list. */
	private static void beginnerToTheSkillList() throws Exception {
		Levels.newGame(0);
		Levels.jumpTo(5);
		Levels.enterWave(5, 1000, 130, 0);
		Levels.rideTheTrain();
		Levels.fightUntil("the skill list after level 5", Levels::onSkillList);
	}

	/** The file MicroEmulator keeps "dd2scores" in (read after the MIDlet has ended). */
	private static byte[] scores() throws Exception {
		// The store file sits somewhere below .microemulator in the home, so the search walks the
		// whole tree.
		try (Stream<Path> files = Files.walk(new File(Phone.home, ".microemulator").toPath())) {
			Path p = files.filter(f -> f.endsWith("dd2scores.rs")).findFirst().orElse(null);
			return p == null ? null : Files.readAllBytes(p);
		}
	}
}
