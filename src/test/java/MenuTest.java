import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menus, sound, help, about, the cheat keys without DCHOC-16, the title images and exit, on one phone without JAD properties (no trial, no links).
 * The methods run in name order on one launch; each leaves the game on the main menu, the last one ends it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	/** Answering No on the sound prompt, the splashes, the English title images, a main menu without Buy or more games. */
	@Test
	public void a_startWithoutSound() {
		Phone.start(null);
		Phone.reach(0x07);
		// 56 is the 8 key: it moves the choice to No before fire.
		Phone.press(56);
		Phone.press(Phone.FIRE);
		Phone.reach(0x14);
		// 0 is sound off.
		assertEquals(0, GameView.getSoundState());
		Phone.press(Phone.FIRE);
		Phone.reach(0x15);
		// Checks the title image shown is resource 0x30000 and not 0x40000.
		assertTrue(Phone.onGameThread(() -> "en".equals(GameView.getLanguage())
				&& same((Image) Phone.peek(Phone.peek(Phone.game(), "screen"), "titleImage"), 0x30000, 0x40000)));
		Phone.press(Phone.FIRE);
		Phone.reach(0x00);
		assertTrue(Phone.onGameThread(() -> same((Image) Phone.peek(Phone.form(), "titleImage"), 0x70000, 0x70001)));
		// With sound off, no player has been created.
		assertNull(Phone.peek(GameView.class, "player"));
		int[] types = (int[]) Phone.peek(Phone.form(), "itemTypes");
		// One entry per menu item. As MoreGamesTest shows, -1 marks an item not shown, so Buy and
		// more games are hidden here.
		assertArrayEquals(new int[] { -1, -1, 0, 0, -1, -1, -1, 0, -1, -1, 0, 0, -1, 0 }, types);
	}

	/** The options and pause menus show the current sound state; a change sets it and plays the jingle. */
	@Test
	public void b_soundOptions() {
		Phone.choose(7);
		Phone.reach(0x04);
		assertEquals(0, Phone.form().getOptionIndex(0));
		Phone.press(Phone.FIRE);
		// Turning sound on selects state 3 and plays jingle 0x90003.
		Phone.waitFor(() -> GameView.getSoundState() == 3 && (Integer) Phone.peek(GameView.class, "musicId") == 0x90003);
		assertEquals(1, Phone.form().getOptionIndex(0));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.reach(0x00);
		Phone.waitFor(() -> (Integer) Phone.peek(GameView.class, "musicId") == 0xa0000);
		// Goes into a level and pauses it, to check the pause menu's sound option too.
		Phone.choose(3);
		Phone.reach(0x11);
		Phone.press(Phone.FIRE);
		Phone.reach(0x1c);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.reach(0x0a);
		assertEquals(1, Phone.form().getOptionIndex(1));
		Phone.choose(1);
		// Turning sound off also drops the player, and it stays null back on the main menu.
		Phone.waitFor(() -> GameView.getSoundState() == 0 && Phone.peek(GameView.class, "player") == null);
		Phone.choose(4);
		Phone.reach(0x00);
		assertNull(Phone.peek(GameView.class, "player"));
	}

	/** Help scrolls with 8, About shows the full edition's text; Back returns from both. */
	@Test
	public void c_helpAndAbout() {
		Phone.choose(10);
		Phone.reach(0x05);
		// The help string holds literal "\n" pairs. Phone.text joins wrapped lines with spaces, so
		// the pairs are swapped for spaces to compare.
		assertEquals(GameView.getString(20).replace("\\n", " "), Phone.text(Phone.form()));
		Phone.press(56);
		Phone.waitFor(() -> (Integer) Phone.peek(Phone.form(), "scrollPos") > 0);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.reach(0x00);
		Phone.choose(11);
		Phone.reach(0x03);
		assertEquals(GameView.getString(21).replace("\\n", " "), Phone.text(Phone.form()));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.reach(0x00);
	}

	/** Without DCHOC-16 the cheat keys do nothing. */
	@Test
	public void d_noCheatWithoutProperty() {
		// The same sequence turns on debug mode in MoreGamesTest when DCHOC-16 is set.
		for (int key : new int[] { 56, 52, 54, 51, 56, 52, 54, 51 }) {
			Phone.press(key);
		}
		assertNull(Phone.peek(Phone.peek(Phone.game(), "screen"), "hintPanel"));
		assertFalse(VineGame.debugMode);
	}

	/** The rule under every soft key: GameView.showLabel puts order-0 labels left, order-2 labels right. */
	@Test
	public void e_softKeyLabelPlacement() {
		// Each row lists the label ids shown in turn. The expected row holds the left and right
		// ids, and -1 marks an empty side.
		int[][] cases = { { 0, 6 }, { 5 }, { 1 }, { 9 }, { 13, 23 } };
		int[][] expected = { { 0, 6 }, { -1, 5 }, { 1, -1 }, { -1, 9 }, { 23, 13 } };
		for (int i = 0; i < cases.length; i++) {
			int[] labels = cases[i];
			int[] shown = new int[2];
			Phone.onGameThread(() -> {
				// Clears both labels first, so each case starts from empty sides.
				GameView.resetDisplay();
				for (int id : labels) {
					GameView.showLabel(id, 0);
				}
				shown[0] = (Integer) Phone.peek(GameView.class, "leftId");
				shown[1] = (Integer) Phone.peek(GameView.class, "rightId");
				// Resets the form so the next case sees no labels left from this one.
				Phone.form().reset();
				return true;
			});
			assertArrayEquals("labels " + java.util.Arrays.toString(labels), expected[i], shown);
		}
	}

	/** Exit on the main menu ends the MIDlet. */
	@Test
	public void z_exitEndsTheMidlet() {
		Phone.select(13);
		// Exit ends the MIDlet, so no key release can follow.
		Phone.pressToEnd(Phone.FIRE);
		assertTrue(Phone.game().exiting);
	}

	/** Whether the image shows the resource's pixels and not the other one's. */
	static boolean same(Image image, int id, int otherId) {
		// The second comparison makes the check tell the two resources apart, so it only passes
		// when their pixels differ.
		return image != null && java.util.Arrays.equals(pixels(image), pixels(GameView.loadImage(id))) && !java.util.Arrays.equals(pixels(image), pixels(GameView.loadImage(otherId)));
	}

	static int[] pixels(Image image) {
		int[] rgb = new int[image.getWidth() * image.getHeight()];
		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return rgb;
	}
}
