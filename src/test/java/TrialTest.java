import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The trial with the shipped trial JAD (10 launches, 300 s, no purchase link). The methods run in name order
 * on one launch, each from and back to the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrialTest {
	static final TrialController trial() {
		return GameView.getSettings();
	}

	/** The first launch is counted in "pc" and the trial info says how many are left; OK leads to a menu with Buy. */
	@Test
	public void a_trialInfoCountsTheLaunch() {
		Phone.start("src/main/jad/vine.jad");
		for (int state : new int[] { 0x07, 0x14, 0x15 }) {
			Phone.reach(state);
			Phone.press(Phone.FIRE);
		}
		Phone.reach(0x19);
		Phone.waitFor(() -> trial().screen != null);
		assertEquals(GameView.getString(166) + " Plays left: 10", Phone.text(trial().screen));
		// The plays left include the current launch: 10 - 1 + 1 = 10. With a stored count of 9 it
		// is 2.
		assertEquals(1, GameView.loadRecord("pc")[0]);
		Phone.press(Phone.FIRE);
		Phone.reach(0x00);
		// Item 0, of type 0, is Buy.
		assertEquals(0, ((int[]) Phone.peek(Phone.form(), "itemTypes"))[0]);
		assertEquals("Buy full game", ((String[][]) Phone.peek(Phone.form(), "itemLines"))[0][0].trim());
	}

	/** Buy opens the buy screen (text only: no purchase link), whose Back returns. */
	@Test
	public void b_buyScreen() {
		Phone.choose(0);
		Phone.reach(0x1b);
		Phone.waitFor(() -> trial().state == 2 && trial().screen != null);
		assertEquals(GameView.getString(173), Phone.text(trial().screen));
		// There is no left soft key, and the right one goes back.
		assertArrayEquals(new int[] { -1, 5 }, (int[]) Phone.peek(trial().screen, "softKeys"));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.reach(0x00);
	}

	/** Progress saves are locked: the story intro unlocks and saves its flag, but the save made at the first start stays as it was. */
	@Test
	public void c_progressSavesLocked() {
		// This is the record written at the first start. It is read before the intro saves its
		// flag.
		byte[] saved = GameView.loadRecord("VineRS");
		Phone.choose(2);
		Phone.reach(0x21);
		Phone.press(Phone.FIRE);
		Phone.reach(0x12);
		assertTrue(VineGame.introSeen);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.reach(0x00);
		assertArrayEquals(saved, GameView.loadRecord("VineRS"));
	}

	/** About shows the trial edition's text (string 0x18). */
	@Test
	public void d_aboutTellsTheTrial() {
		Phone.choose(11);
		Phone.reach(0x03);
		assertEquals(GameView.getString(0x18).replace("\\n", " "), Phone.text(Phone.form()));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.reach(0x00);
	}

	/** The launch count rules, as each launch builds its TrialController: counted, past the limit only the trial-over screen, no wrap-round. */
	@Test
	public void e_launchCountRules() {
		// 127 is the largest byte, so the stored count stays at 127 instead of wrapping negative.
		int[][] cases = { { 8, 9, 0 }, { 10, 11, 1 }, { 127, 127, 1 } }; // stored count, count after the launch, state
		for (int[] c : cases) {
			Object[] seen = new Object[4];
			Phone.onGameThread(() -> {
				GameView.saveRecord("pc", new byte[] { (byte) c[0] }, 1);
				TrialController launch = new TrialController();
				seen[0] = (int) GameView.loadRecord("pc")[0];
				// -1 means the input was refused.
				seen[1] = launch.handleInput(2) ? launch.state : -1;
				launch.update(40);
				seen[2] = Phone.text(launch.screen);
				seen[3] = Phone.peek(launch.screen, "softKeys");
				// Clears the form this launch's screen used, so the menu remains for the next
				// case.
				Phone.form().reset();
				return true;
			});
			assertEquals(c[1], seen[0]);
			assertEquals(c[2], seen[1]);
			if (c[2] == 0) {
				assertEquals(GameView.getString(166) + " Plays left: 2", seen[2]);
			} else {
				assertTrue((String) seen[2], ((String) seen[2]).startsWith(GameView.getString(168) + " "));
				// There is no left soft key, and the right one is Exit.
				assertArrayEquals(new int[] { -1, 6 }, (int[]) seen[3]);
			}
		}
	}
}
