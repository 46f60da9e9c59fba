import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start leads through the sound prompt, splash (skipped with OK), title and trial info to the main menu. */
public class StartTest {
	@Test
	public void startReachesTheMainMenu() {
		// Without a JAD there are no trial properties, so the trial info is skipped.
		Phone.start(null);
		Phone.reach(0x07);
		Phone.press(Phone.FIRE);
		Phone.reach(0x14);
		Phone.press(Phone.LEFT_SOFT);
		Phone.reach(0x15);
		Phone.press(Phone.FIRE);
		Phone.reach(0x00);
		assertEquals(3, GameView.getSoundState());
		assertTrue(VineGame.bodyFont.stringWidth("Play") > 0);
		// Index 2 holds Play.
		assertEquals("the highlight starts on the first item, Play", 2, Phone.form().getSelected());
	}
}
