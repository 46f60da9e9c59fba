import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Play runs the intro once, then the one-time text once a session, then world and level select with locks. */
public class StoryTest {
	@Test
	public void storyThenWorldAndLevelSelectWithLocks() {
		Phone.toMainMenu(null);
		Phone.onGameThread(() -> {
			VineGame.maxLevel = 6; // world 1 level 1 is the newest open level
			// The test needs an unseen intro.
			return !VineGame.introSeen;
		});
		play(0x21);
		Phone.press(Phone.FIRE);
		Phone.reach(0x12);
		assertTrue(Phone.onGameThread(() -> VineGame.introSeen));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.reach(0x00);
		// The one-time text shows on the second Play of the session.
		play(0x10000);
		Phone.press(Phone.LEFT_SOFT);
		Phone.reach(0x12);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.reach(0x00);
		play(0x12); // no intro and no text any more

		assertEquals(1, Phone.form().getSelected());
		Phone.select(6);
		// Key code 56 is the 8 key. From index 6 it wraps to 0, so there are 7 worlds.
		Phone.press(56);
		assertEquals(0, Phone.form().getSelected()); // 7 worlds
		Phone.select(2);
		stillAfterFire(0x12); // locked
		Phone.select(1);
		Phone.press(Phone.FIRE);
		Phone.reach(0x13);
		assertEquals(1, VineGame.currentWorld);
		assertEquals(1, Phone.form().getSelected());
		Phone.select(2);
		stillAfterFire(0x13);
		Phone.select(1);
		Phone.press(Phone.FIRE);
		Phone.reach(0x11);
		Phone.press(Phone.LEFT_SOFT);
		Phone.reach(0x1c);
		// Level 6 is world 1 level 1, the level chosen.
		Phone.waitFor(() -> VineGame.currentLevel == 6 && VineGame.currentState == 0 && VineGame.mapHeight > 0);
	}

	private static void play(int first) {
		Phone.select(2);
		Phone.press(Phone.FIRE);
		Phone.reach(first);
	}

	private static void stillAfterFire(int state) {
		Phone.press(Phone.FIRE);
		int t = Layout.elapsedTotal;
		// 200 ms of game time gives a state change time to show.
		Phone.waitFor(() -> Layout.elapsedTotal > t + 200);
		assertEquals(state, Phone.game().state);
	}
}
