/*
 * Drives game over, the pause menu and a hidden display on one launch, with the methods run in
 * name order and each starting where the last one stopped. Test a ends on state 0x13, which b
 * leaves through FIRE and the left soft key to start play. Test b quits back to the main menu
 * before c starts a level. The die helper ends the player's health quickly.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Game over with Retry and Menu; the pause menu; the phone hiding the game pauses it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
	@Test
	public void a_gameOverRetriesOrGoesToLevelSelect() {
		Phone.toMainMenu(null);
		Phone.toLevel();
		die();
		// The stateTimer wait gives the panel time to settle before FIRE is pressed.
		Phone.waitFor(() -> VineGame.currentState == 5 && VineGame.stateTimer > 1500); // first death: the hint
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> VineGame.currentState == 1 && VineGame.stateTimer > 1500);
		Phone.press(Phone.LEFT_SOFT); // Retry
		// A segmentCount of 0 shows that the retried level restarted from scratch.
		Phone.waitFor(() -> VineGame.currentState == 0 && VineGame.health > 0 && VineGame.segmentCount == 0);
		die();
		Phone.waitFor(() -> VineGame.currentState == 1 && VineGame.stateTimer > 1500); // no hint any more
		Phone.press(Phone.RIGHT_SOFT); // Menu
		Phone.reach(0x13);
	}

	@Test
	public void b_pauseMenuResumesSetsSoundAndQuits() {
		Phone.press(Phone.FIRE);
		Phone.reach(0x11);
		Phone.press(Phone.LEFT_SOFT);
		Phone.reach(0x1c);
		Phone.press(Phone.RIGHT_SOFT); // Pause
		Phone.reach(0x0a);
		Phone.select(0);
		Phone.press(Phone.FIRE);
		Phone.reach(0x1c);
		Phone.waitFor(() -> VineGame.currentState == 0);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.reach(0x0a);
		int sound = GameView.getSoundState();
		Phone.select(1);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> GameView.getSoundState() != sound);
		Phone.select(4);
		Phone.press(Phone.FIRE);
		Phone.reach(0x00);
	}

	@Test
	public void c_hidingTheGamePausesIt() {
		Phone.toLevel();
		Phone.onGameThread(() -> {
			Phone.view().hideNotify();
			return true;
		});
		Phone.onGameThread(() -> {
			Phone.view().showNotify();
			return true;
		});
		Phone.reach(0x0a);
		Phone.select(0);
		Phone.press(Phone.FIRE);
		Phone.reach(0x1c);
	}

	private static void die() {
		Phone.onGameThread(() -> {
			// Entity type 1 costs 10000 health on contact, going by LevelData.entityStats, so 100
			// is gone after one touch.
			VineGame.health = 100;
			SpriteManager.spawn(1, VineGame.playerX + 5, VineGame.playerY + 5);
			return true;
		});
	}
}
