import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/** Starts DCVine on MicroEmulator's headless MIDP implementation and presses its keys like a player. */
final class Phone {
	static final int FIRE = 53;
	static final int LEFT_SOFT = -21;
	static final int RIGHT_SOFT = -22;

	/** Starts the game with the given JAD's properties (null: none) and waits for its first screen. */
	static DCVine start(String jad) {
		String[] args = jad == null ? new String[] { "--usesystemclassloader", "DCVine" }
				: new String[] { "--usesystemclassloader", "--propertiesjad", jad, "DCVine" };
		Headless.main(args);
		waitFor(() -> GameMidlet.instance != null && ((DCVine) GameMidlet.instance).state != -1);
		return game();
	}

	static DCVine game() {
		return (DCVine) GameMidlet.instance;
	}

	/** Waits until the condition holds, checking it on the game's own thread. */
	static void waitFor(java.util.function.BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!onGameThread(condition)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting; state 0x" + Integer.toHexString(game().state));
			}
			sleep(20);
		}
	}

	/** Waits until the game shows the state (after its loading). */
	static void reach(int state) {
		waitFor(() -> game().state == state && game().loadStep == -1);
	}

	/** Presses a key and lets the game see it held for a few frames before releasing it. */
	static void press(int key) {
		onGameThread(() -> {
			view().keyPressed(key);
			return true;
		});
		sleep(150);
		onGameThread(() -> {
			view().keyReleased(key);
			return true;
		});
		sleep(100);
	}

	static GameView view() {
		return (GameView) Display.getDisplay(game()).getCurrent();
	}

	/** Writes a JAD with the given "name: value" lines (the game's properties) and returns its path. */
	static String jad(String... properties) {
		try {
			java.io.File file = java.io.File.createTempFile("vine", ".jad");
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
		synchronized (done) {
			Display.getDisplay(game()).callSerially(() -> {
				synchronized (done) {
					result[0] = task.getAsBoolean();
					done.notify();
				}
			});
			try {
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
}
