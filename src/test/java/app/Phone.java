package app;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import framework.StateCanvas;

/**
 * Test helper: starts app.MyMidlet in MicroEmulator (headless, on the test class path, record
 * stores as files under a fresh user.home), presses keys on its canvas as a player does and reads
 * what the game did. One MIDlet per JVM.
 */
public final class Phone {
	/**
	 * Arrows, fire and the soft keys are the negative codes the emulated device sends; digit and
	 * '*' keys are passed as their character codes.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/**
	 * This is kept so that a later run in a child JVM and the record-store file reads can find the
	 * same home.
	 */
	public static File home;

	/** Starts the MIDlet with a new user.home, or the given one for a later run, and waits through the splash. */
	public static void start(File userHome) throws Exception {
		home = userHome != null ? userHome : Files.createTempDirectory("phone").toFile();
		System.setProperty("user.home", home.getPath());
		// With the system class loader, the Game statics these tests read are the ones the MIDlet
		// runs. "--rms file" puts the record stores under user.home.
		Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "app.MyMidlet"});
		waitFor("the splash", () -> game() != null && screen() == 16);
		// A first run opens on the language screen (15); a later run opens on the music question
		// (8).
		waitFor("the first screen after the splash", () -> screen() == ((Boolean) get("firstRun") ? 15 : 8));
	}

	/** A first run answered "no" to music: the main menu. */
	public static void startAtMenu() throws Exception {
		start(null);
		// Fire takes the language already selected; the right soft key then answers "no" to music.
		press(FIRE);
		waitScreen(8);
		press(RIGHT_SOFT);
		waitScreen(1);
	}

	/** From the main menu as a player: new game, the first skill, the intro paged on: level 1 in play. */
	public static void playLevelOne() throws Exception {
		press(FIRE);
		waitScreen(12);
		press(FIRE);
		waitFor("the intro", () -> Game.screen != null);
		press(FIRE);
		waitFor("level 1 in play", () -> Game.level != null && Game.screen == null && Game.player != null
				&& !(Boolean) get("loadingLevel") && !(Boolean) get("transitionPending"));
	}

	public static Game game() {
		try {
			// The current displayable's currentState holds the Game. This gives null before the
			// canvas exists, or when that state is no Game and the cast fails.
			Object canvas = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
			Field f = StateCanvas.class.getDeclaredField("currentState");
			f.setAccessible(true);
			return (Game) f.get(canvas);
		} catch (Exception e) {
			return null;
		}
	}

	/** A field of the running Game, private ones included. */
	public static Object get(String name) {
		try {
			Field f = Game.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(game());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void set(String name, Object value) throws Exception {
		Field f = Game.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(game(), value);
	}

	public static int screen() {
		return (Integer) get("screenState");
	}

	/** One press and release, then a few frames for the game to act on it. */
	public static void press(int key) throws Exception {
		down(key);
		up(key);
		// These 150 ms give the game loop a few frames to act on the key.
		Thread.sleep(150);
	}

	public static void down(int key) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
	}

	public static void up(int key) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
	}

	/** Holds a key for the given time. */
	public static void hold(int key, int ms) throws Exception {
		down(key);
		Thread.sleep(ms);
		up(key);
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	public static void waitFor(String what, Condition c) throws Exception {
		waitFor(what, 10000, c);
	}

	public static void waitFor(String what, int ms, Condition c) throws Exception {
		long end = System.currentTimeMillis() + ms;
		// A condition that holds at once returns without a sleep. It is then polled every 20 ms,
		// and a condition that throws ends the wait.
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	public static void waitScreen(int state) throws Exception {
		// A screen number alone can show while a level, an intro or a transition is still winding
		// down, so all four must hold.
		waitFor("screen " + state, () -> Game.level == null && Game.screen == null && screen() == state
				&& !(Boolean) get("transitionPending"));
	}

	/** The first record of a RecordStore, or null when there is none. */
	public static byte[] record(String store) throws Exception {
		// Opening with create set makes a missing store an empty one, so "none" gives null rather
		// than an exception.
		RecordStore rs = RecordStore.openRecordStore(store, true);
		try {
			return rs.getNumRecords() == 0 ? null : rs.enumerateRecords(null, null, false).nextRecord();
		} finally {
			rs.closeRecordStore();
		}
	}
}
