import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/** Starts DCVine on MicroEmulator's headless MIDP implementation and presses its keys like a player. */
final class Phone {
	/**
	 * 53 is the 5 key, used as fire. -21 and -22 are the soft key codes the emulator sends.
	 */
	static final int FIRE = 53;
	static final int LEFT_SOFT = -21;
	static final int RIGHT_SOFT = -22;

	/** Starts the game with the given JAD's properties (null: none) and waits for its first screen. */
	static DCVine start(String jad) {
		// The system class loader loads the game's classes in the test's own loader, so peek and
		// the static fields read here are the game's.
		String[] args = jad == null ? new String[] { "--usesystemclassloader", "DCVine" }
				: new String[] { "--usesystemclassloader", "--propertiesjad", jad, "DCVine" };
		Headless.main(args);
		// state stays -1 until the first screen is set.
		waitFor(() -> GameMidlet.instance != null && ((DCVine) GameMidlet.instance).state != -1);
		return game();
	}

	static DCVine game() {
		return (DCVine) GameMidlet.instance;
	}

	/** Waits until the condition holds, checking it on the game's own thread. */
	static void waitFor(java.util.function.BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		// Checking on the game thread means the condition never reads fields in the middle of a
		// frame.
		while (!onGameThread(condition)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting; state 0x" + Integer.toHexString(game().state));
			}
			sleep(20);
		}
	}

	/** Waits until the game shows the state (after its loading). */
	static void reach(int state) {
		// loadStep is -1 once the state's loading has finished.
		waitFor(() -> game().state == state && game().loadStep == -1);
	}

	/** Presses a key and lets the game see it held for a few frames before releasing it. */
	static void press(int key) {
		onGameThread(() -> {
			view().keyPressed(key);
			return true;
		});
		// Held 150 ms so at least one frame sees the key down. The 100 ms after the release lets
		// the game act on it.
		sleep(150);
		onGameThread(() -> {
			view().keyReleased(key);
			return true;
		});
		sleep(100);
	}

	/** As toMainMenu, for a trial JAD: also confirms the trial info (0x19). */
	static DCVine toMainMenuPastTrialInfo(String jad) {
		start(jad);
		for (int state : new int[] { 0x07, 0x14, 0x15, 0x19 }) {
			reach(state);
			press(FIRE);
		}
		reach(0x00);
		return game();
	}

	/** Reads a field the game keeps private (a static one when target is a Class), for checks with no public view. */
	static Object peek(Object target, String name) {
		try {
			// A Class target reads a static field, which takes null as the instance.
			Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
			java.lang.reflect.Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(target instanceof Class ? null : target);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Moves to the menu item with this ref and presses fire on it. */
	static void choose(int ref) {
		select(ref);
		press(FIRE);
	}

	/** Presses a key that ends the MIDlet (no release: the game thread is gone then) and waits until it has ended. */
	static void pressToEnd(int key) {
		onGameThread(() -> {
			view().keyPressed(key);
			return true;
		});
		long end = System.currentTimeMillis() + 10000;
		// The MIDlet context is gone once the MIDlet has ended.
		while (org.microemu.MIDletBridge.getMIDletContext(game()) != null) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the MIDlet did not end; state 0x" + Integer.toHexString(game().state));
			}
			sleep(20);
		}
	}

	/** The text items of a panel, their wrapped lines joined by spaces. */
	static String text(Form form) {
		StringBuilder text = new StringBuilder();
		for (String[] lines : (String[][]) peek(form, "itemLines")) {
			// Items without text have null lines and are skipped.
			for (int i = 0; lines != null && i < lines.length; i++) {
				text.append(text.length() > 0 ? " " : "").append(lines[i].trim());
			}
		}
		return text.toString();
	}

	static GameView view() {
		return (GameView) Display.getDisplay(game()).getCurrent();
	}

	/** Writes a JAD with the given "name: value" lines (the game's properties) and returns its path. */
	static String jad(String... properties) {
		try {
			java.io.File file = java.io.File.createTempFile("vine", ".jad");
			// The MIDlet-1 and MIDlet-Name lines let the emulator find DCVine; the caller adds
			// only the game's properties.
			StringBuilder text = new StringBuilder("MIDlet-1: Vine, , DCVine\nMIDlet-Name: Vine\n");
			for (String line : properties) {
				text.append(line).append('\n');
			}
			java.nio.file.Files.write(file.toPath(), text.toString().getBytes("UTF-8"));
			return file.getPath();
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	static boolean onGameThread(java.util.function.BooleanSupplier task) {
		boolean[] result = new boolean[1];
		Object done = new Object();
		// done is locked before the task is queued. The task cannot take the lock and notify until
		// wait releases it, so the notify is never missed.
		synchronized (done) {
			Display.getDisplay(game()).callSerially(() -> {
				synchronized (done) {
					result[0] = task.getAsBoolean();
					done.notify();
				}
			});
			try {
				// After 5 s without the task running, the wait gives up and false is returned.
				done.wait(5000);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		return result[0];
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Starts the game (see start) and answers the sound prompt and splashes until the main menu shows. */
	static DCVine toMainMenu(String jad) {
		start(jad);
		for (int state : new int[] { 0x07, 0x14, 0x15 }) {
			reach(state);
			press(FIRE);
		}
		reach(0x00);
		return game();
	}

	/** From the main menu through Play, world and level select (each at its newest open item) into the level. */
	static void toLevel() {
		onGameThread(() -> {
			// Skips the story and one-time texts so FIRE goes straight through the menus.
			VineGame.introSeen = true; // story seen (StoryTest covers it)
			VineGame.oneTimeTextShown = true;
			return true;
		});
		// Item 2 is Play; the world and level menus then open at their newest open item.
		select(2);
		press(FIRE);
		for (int state : new int[] { 0x12, 0x13 }) {
			reach(state);
			press(FIRE);
		}
		reach(0x11);
		press(LEFT_SOFT);
		reach(0x1c);
		waitFor(() -> VineGame.currentState == 0);
	}

	/** Moves the highlight of the menu the engine built down to item ref (the menu's own order, wrapping). */
	static void select(int ref) {
		// Presses the 8 key up to 16 times, moving down with wrap-around. The waitFor then covers
		// a last move not yet applied.
		for (int i = 0; i < 16 && !onGameThread(() -> form().getSelected() == ref); i++) {
			press(56);
		}
		waitFor(() -> form().getSelected() == ref);
	}

	static Form form() {
		try {
			// DCVine keeps the current menu in a private field.
			java.lang.reflect.Field f = DCVine.class.getDeclaredField("form");
			f.setAccessible(true);
			return (Form) f.get(game());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
