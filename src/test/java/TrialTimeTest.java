/*
 * Starts a trial from a generated JAD with a short play-time limit, begins play from the main
 * menu, and checks that the trial-over screen ends play within the expected time and that its Exit
 * ends the MIDlet.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The play-time limit (DCHOC-11) ends play with the trial-over screen, whose Exit ends the MIDlet. */
public class TrialTimeTest {
	@Test
	public void timeLimitEndsPlay() {
		Phone.toMainMenuPastTrialInfo(Phone.jad("DCHOC-10: nolink", "DCHOC-11: 4", "DCHOC-12: 10"));
		// The clock starts before the menu choice, so the window below also covers navigation and
		// loading time.
		long start = System.currentTimeMillis();
		Phone.choose(3);
		Phone.reach(0x11);
		Phone.press(Phone.FIRE);
		Phone.reach(0x1c);
		Phone.reach(0x1e);
		long played = System.currentTimeMillis() - start;
		assertTrue("played " + played + " ms", played > 3500 && played < 6000);
		TrialController trial = GameView.getSettings();
		Phone.waitFor(() -> trial.state == 1 && trial.screen != null);
		assertTrue(Phone.text(trial.screen).endsWith(GameView.getString(173)));
		assertArrayEquals(new int[] { -1, 6 }, (int[]) Phone.peek(trial.screen, "softKeys"));
		Phone.pressToEnd(Phone.RIGHT_SOFT);
		// Read after the MIDlet has ended, this shows the controller stayed in its trial-over
		// state.
		assertEquals(1, trial.state);
	}
}
