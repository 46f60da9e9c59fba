import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Endless keeps its best score by height; progress and settings are saved, read back and reset.
 * Runs without trial properties (the trial locks saves, see TrialController).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
	@Test
	public void a_endlessKeepsTheBestHeight() {
		Phone.toMainMenu(null);
		int best = endless(3000);
		assertTrue(best > 0);
		assertEquals(0, Phone.peek(VineGame.class, "scoreBackup"));
		endless(0);
		assertEquals(best, Phone.peek(VineGame.class, "highScore"));
		assertEquals(best, Phone.peek(VineGame.class, "scoreBackup")); // shown as the previous best
	}

	@Test
	public void b_progressAndSettingsAreSavedReadBackAndReset() {
		Phone.onGameThread(() -> {
			// Finishing level 4 must open level 5.
			VineGame.maxLevel = 4;
			return true;
		});
		Phone.toLevel();
		Phone.onGameThread(() -> {
			// 200 above the goal, so the climb ends at once.
			VineGame.tipY = VineGame.goalY - 200;
			return true;
		});
		// FIRE is sent only after the state has run 250 ms.
		Phone.waitFor(() -> VineGame.currentState == 2 && VineGame.stateTimer > 250);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> VineGame.currentState == 4); // the results: progress saved
		int[] saved = VineGame.levelScores.clone();
		assertTrue(saved[4] > 0);
		Phone.onGameThread(() -> {
			// Clearing the values in memory first proves that loadProgress reads them from the
			// store.
			VineGame.maxLevel = 0;
			VineGame.levelScores[4] = 0;
			VineGame.loadProgress(); // what the next start reads
			return true;
		});
		assertEquals(5, VineGame.maxLevel);
		assertArrayEquals(saved, VineGame.levelScores);

		Phone.waitFor(() -> VineGame.stateTimer > 1500);
		Phone.press(Phone.FIRE);
		Phone.reach(0x22); // world 1 opens with its intro
		for (int stage = 1; stage <= 3; stage++) {
			int next = stage;
			Phone.press(Phone.FIRE);
			// Either the next intro stage, or the game has already gone on to play.
			Phone.waitFor(() -> VineGame.introStage == next || Phone.game().state == 0x1c);
		}
		Phone.reach(0x1c);
		Phone.press(Phone.RIGHT_SOFT); // pause, then the main menu: the settings are saved
		Phone.reach(0x0a);
		Phone.select(4);
		Phone.press(Phone.FIRE);
		Phone.reach(0x00);
		// The settings record is 4 bytes.
		assertEquals(4, GameView.loadRecord("vinesettings").length);

		Phone.select(7); // Options
		Phone.press(Phone.FIRE);
		Phone.reach(0x04);
		Phone.select(4); // Reset progress
		Phone.press(Phone.FIRE);
		Phone.reach(0x0b);
		Phone.select(1); // No
		Phone.press(Phone.FIRE);
		Phone.reach(0x04);
		assertEquals(5, VineGame.maxLevel);
		Phone.select(4);
		Phone.press(Phone.FIRE);
		Phone.reach(0x0b);
		Phone.select(0); // Yes
		Phone.press(Phone.FIRE);
		Phone.reach(0x00);
		Phone.onGameThread(() -> {
			// Set to 9 so that a 0 after loading can only come from the stored reset.
			VineGame.maxLevel = 9;
			VineGame.loadProgress();
			return true;
		});
		assertEquals(0, VineGame.maxLevel);
		assertEquals(0, VineGame.levelScores[4]);
	}

	/** One endless run from the main menu: climbs the given height, dies, and returns the score shown. */
	private static int endless(int climb) {
		Phone.select(3);
		Phone.press(Phone.FIRE);
		Phone.reach(0x11);
		Phone.press(Phone.LEFT_SOFT);
		Phone.reach(0x1c);
		Phone.waitFor(() -> VineGame.currentState == 0 && VineGame.endlessMode && VineGame.currentLevel == 42);
		int[] score = new int[1];
		// The endless tip starts at 30000, so a climb of 3000 puts it at 27000.
		int top = 30000 - climb;
		Phone.onGameThread(() -> {
			VineGame.tipY = top;
			return true;
		});
		Phone.waitFor(() -> VineGame.playerY < top + 200);
		Phone.onGameThread(() -> {
			// At 100 health, one hazard ends the run.
			VineGame.health = 100;
			SpriteManager.spawn(1, VineGame.playerX + 5, VineGame.playerY + 5);
			return true;
		});
		Phone.waitFor(() -> VineGame.currentState == 4 && VineGame.stateTimer > 1500);
		assertTrue(Phone.text(VineGame.dialog).startsWith(GameView.getString(6) + " ")); // the results are titled Endless
		Phone.onGameThread(() -> {
			score[0] = VineGame.computeScore(false);
			return true;
		});
		Phone.press(Phone.RIGHT_SOFT); // Menu
		Phone.reach(0x00);
		return score[0];
	}
}
