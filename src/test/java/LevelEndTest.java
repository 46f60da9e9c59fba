import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The goal line ends a level with its results; the last level of a world opens the next; the last level plays the ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelEndTest {
	@Test
	public void a_levelCompleteUnlocksTheNextWorldAndShowsItsIntroOnce() {
		Phone.toMainMenu(null);
		Phone.onGameThread(() -> {
			// Level select opens at the newest open item, so this lands on level 4.
			VineGame.maxLevel = 4; // the last level of world 0
			return true;
		});
		Phone.toLevel();
		assertEquals(4, VineGame.currentLevel);
		// 0 leaves health as it is, giving the best score for this run.
		int best = finish(0);
		byte[] stars = (byte[]) Phone.peek(VineGame.class, "levelStars");
		// The stars saved for level 4 match the rating shown.
		assertTrue(best > 0 && stars[4] > 0 && stars[4] == (int) (Integer) Phone.peek(VineGame.class, "starRating"));
		assertEquals(5, VineGame.maxLevel);
		// Laying out the results table a second time must not lose the row heights of row 5.
		assertTrue(Phone.onGameThread(() -> { // the results table laid out again keeps its rows
			int rows = ((int[][]) Phone.peek(VineGame.dialog, "cellRowHeights"))[5].length;
			VineGame.dialog.layoutItems((Integer) Phone.peek(VineGame.class, "dialogWidth"), (Integer) Phone.peek(VineGame.class, "dialogHeight"));
			return rows > 0 && ((int[][]) Phone.peek(VineGame.dialog, "cellRowHeights"))[5].length == rows;
		}));
		// Passes if setItemColumns on item 3 throws nothing after init grows the form from 2 to 4
		// items.
		assertTrue(Phone.onGameThread(() -> { // a form set up again with more items takes columns on all of them
			Form form = new Form();
			form.init(1, 2, 0);
			form.setItemColumns(1, new int[] { -1 }, new int[] { 0 }, new String[] { "a" });
			form.init(1, 4, 0);
			form.setItemColumns(3, new int[] { -1 }, new int[] { 0 }, new String[] { "b" });
			return true;
		}));
		Phone.press(Phone.FIRE);
		Phone.reach(0x22);
		assertEquals(5, VineGame.currentLevel);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> VineGame.introStage == 1);
		assertNotNull(Layout.worldImage);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> VineGame.introStage == 2);
		Phone.press(Phone.FIRE);
		Phone.reach(0x1c);

		// the same level again, worse: the best score stays, and world 1's intro is not shown again
		Phone.onGameThread(() -> {
			// Replays level 4 with world 1 already open.
			VineGame.currentLevel = 4;
			new VineGame().restartLevel();
			return true;
		});
		// Lower health gives a lower score, which must not replace the saved best.
		finish(1000);
		assertEquals(best, VineGame.levelScores[4]);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> VineGame.currentLevel == 5);
		// Goes straight back to play, with no world intro.
		assertEquals(0x1c, Phone.game().state);
	}

	@Test
	public void b_lastLevelPlaysTheEnding() {
		Phone.onGameThread(() -> {
			// Level 41 is the last one, so finishing it leads to the ending.
			VineGame.currentLevel = 41;
			new VineGame().restartLevel();
			return !VineGame.endingSeen;
		});
		finish(0);
		Phone.press(Phone.FIRE);
		Phone.reach(0x23);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.reach(0x15);
		assertTrue(VineGame.endingSeen);
	}

	/** Puts the vine's tip over the goal line (health set first when given) and waits for the results table. */
	private static int finish(int health) {
		Phone.waitFor(() -> VineGame.currentState == 0);
		Phone.onGameThread(() -> {
			if (health > 0) {
				VineGame.health = health;
			}
			// Puts the tip 200 px above the goal line, so the goal counts as reached.
			VineGame.tipY = VineGame.goalY - 200;
			return true;
		});
		// Waits 250 ms into state 2 before pressing fire.
		Phone.waitFor(() -> VineGame.currentState == 2 && VineGame.stateTimer > 250);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> VineGame.currentState == 4 && VineGame.stateTimer > 1500); // the results table, keys open
		int[] score = new int[1];
		Phone.onGameThread(() -> {
			score[0] = VineGame.computeScore(false);
			return true;
		});
		return score[0];
	}
}
