/*
 * Four tests run in name order and share one MIDlet and its user.home through Phone. The first
 * test starts a fresh run, picks a language and turns music on. The next two open the exit dialog,
 * answering no and then yes, and the yes answer ends the canvas loop and writes "dd2scores". The
 * last test starts a second MIDlet on the same home in a child JVM through main and checks the
 * screen it prints.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import framework.MIDletTemplate;
import framework.StateCanvas;
import unnamed.MusicPlayer;

/** Jobs 1, 2, 3 and 5: first run, exit, a later run (a second MIDlet start in a child JVM). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartExitTest {
	@Test
	public void a_firstRunAsksLanguageThenMusic() throws Exception {
		// A new home has no stored scores, so the first screen is 15, the language choice.
		Phone.start(null);
		assertNull(Phone.record("dd2scores"));
		assertEquals(15, Phone.screen());
		// Two DOWN presses move the choice to the third language, index 2, which is checked at the
		// music screen.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitScreen(8);
		assertEquals(2, Game.languageIndex);
		Phone.press(Phone.FIRE);
		Phone.waitScreen(1);
		assertTrue((Boolean) Phone.get("musicOn"));
		assertNotNull(MusicPlayer.getPlayingId());
	}

	@Test
	public void b_exitNoGoesBack() throws Exception {
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitScreen(13);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitScreen(1);
	}

	@Test
	public void c_exitYesEndsAndSaves() throws Exception {
		Field f = MIDletTemplate.class.getDeclaredField("canvas");
		f.setAccessible(true);
		// The canvas is fetched before the exit press so that its finished flag can be polled once
		// the MIDlet has ended.
		StateCanvas canvas = (StateCanvas) f.get(MIDletTemplate.midlet);
		Field finished = StateCanvas.class.getDeclaredField("finished");
		finished.setAccessible(true);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitScreen(13);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the loop to end", () -> (Boolean) finished.get(canvas));
		assertEquals(2, Phone.record("dd2scores")[11]);
	}

	@Test
	public void d_laterRunAsksMusicFirst() throws Exception {
		// The child JVM gets the same home and class path, because each JVM can start only one
		// MIDlet.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Duser.home=" + Phone.home, "-cp", System.getProperty("java.class.path"),
				StartExitTest.class.getName(), Phone.home.getPath()).redirectErrorStream(true).start();
		BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line, seen = null;
		// The child's output is read to its end, and the last "screen " line is kept.
		while ((line = in.readLine()) != null) {
			if (line.startsWith("screen ")) {
				seen = line;
			}
		}
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		// A later run opens on screen 8, the music question, and keeps language 2 from the first
		// run.
		assertEquals("screen 8 language 2", seen);
	}

	/** The later run: starts the MIDlet on the given home and prints where it stands. */
	public static void main(String[] args) throws Exception {
		try {
			Phone.start(new File(args[0]));
			System.out.println("screen " + Phone.screen() + " language " + Game.languageIndex);
		} finally {
			// The exit runs even if start throws, so the reading loop in d_laterRunAsksMusicFirst
			// reaches end of stream.
			System.exit(0);
		}
	}
}
