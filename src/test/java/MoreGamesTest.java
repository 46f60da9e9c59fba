import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * More games (DCHOC-5) and the debug cheat (DCHOC-16) on one phone without a trial.
 * The methods run in name order on one launch, each from and back to the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MoreGamesTest {
	/**
	 * Four links for three pages: the last one is dropped. Page 0 lacks the parameters, page 1 has
	 * none, and page 2 has all of them.
	 */
	static final String LINKS = "DCHOC-5: http://localhost/a?x=1!.!nolink!.!http://localhost/b?aid=5&clk=2&car=c&lng=de!.!http://localhost/extra";
	static final java.util.List<String> opened = new java.util.Vector<>();

	/** The blinking item opens the pages; 4/6 turn them, Go opens a link or the no-link page; the plain item shows after. */
	@Test
	public void a_moreGamesPages() {
		// Records every message MicroEmulator reports; opening a link adds one, and only one is
		// expected.
		org.microemu.app.ui.Message.addListener((level, title, text, e) -> opened.add(title + " " + text));
		Phone.toMainMenu(Phone.jad(LINKS, "DCHOC-2: op1", "DCHOC-16: 1"));
		// With links, item 1 (the blinking more-games item) shows and item 8 (the plain one) is
		// hidden.
		assertEquals(0, ((int[]) Phone.peek(Phone.form(), "itemTypes"))[1]);
		assertEquals(-1, ((int[]) Phone.peek(Phone.form(), "itemTypes"))[8]);
		assertEquals(1, Phone.peek(Phone.form(), "markedItem"));
		Phone.choose(1);
		Phone.reach(0x17);
		page(0);
		// 54 is the 6 key, the next page.
		Phone.press(54);
		page(1);
		// Page 1's link is "nolink", so Go shows the no-link panel (-2) and not a browser.
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(() -> MenuNav.shownIndex == -2);
		// Back returns to the page saved before the panel.
		Phone.press(Phone.RIGHT_SOFT);
		page(1);
		// 52 is the 4 key: 1 to 0, then wraps to 2.
		Phone.press(52);
		Phone.press(52);
		page(2);
		// From the last page, 6 wraps to page 0.
		Phone.press(54);
		page(0);
		// Go on page 0 opens its link and returns to the main menu.
		Phone.press(Phone.LEFT_SOFT);
		Phone.reach(0x00);
		Phone.waitFor(MoreGamesTest::drawn); // opening the link gave the canvas a new buffer: the menu is drawn in it
		assertEquals(1, opened.size());
		// The link already has a query, so the added parameters follow an "&".
		assertTrue(opened.get(0), opened.get(0).contains("http://localhost/a?x=1&"));
		int[] types = (int[]) Phone.peek(Phone.form(), "itemTypes");
		// After one visit the items swap: the blinking item is hidden, the plain one shows and
		// nothing is marked. Byte 3 of the saved settings keeps this.
		assertEquals(-1, types[1]);
		assertEquals(0, types[8]);
		assertEquals(-1, Phone.peek(Phone.form(), "markedItem"));
		assertEquals(1, GameView.loadRecord("vinesettings")[3]);
	}

	/** The link rules: "!.!" separates the pages' links, missing parameters are added, "nolink" stays, surplus links are dropped. */
	@Test
	public void b_linkParsing() {
		Phone.choose(8);
		Phone.reach(0x17);
		// car comes from DCHOC-2 (op1); aid, clk and lng are filled in when missing. "nolink" and
		// complete links stay unchanged.
		assertArrayEquals(new String[] { "http://localhost/a?x=1&aid=APP_ID&clk=0&car=op1&lng=en", "nolink",
				"http://localhost/b?aid=5&clk=2&car=c&lng=de" }, MenuNav.links);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.reach(0x00);
	}

	/** 8-4-6-3-8-4-6-3 on the main menu shows the hint for two seconds and turns on debug mode (2 debug view, 0 skips the level). */
	@Test
	public void c_debugCheat() {
		for (int key : new int[] { 56, 52, 54, 51, 56, 52, 54, 51 }) {
			Phone.press(key);
		}
		Form hint = (Form) Phone.peek(Phone.peek(Phone.game(), "screen"), "hintPanel");
		assertEquals(GameView.getString(0x19), Phone.text(hint));
		int shownFor = (Integer) Phone.peek(Phone.peek(Phone.game(), "screen"), "hintTimer");
		// The hint timer starts at no more than two seconds and counts down. The lower bound
		// allows for the frames run since the last key.
		assertTrue("hint timer " + shownFor, shownFor > 1200 && shownFor <= 2000);
		assertTrue(VineGame.debugMode);
		Phone.choose(2);
		Phone.reach(0x21);
		Phone.press(Phone.FIRE);
		for (int state : new int[] { 0x12, 0x13, 0x11 }) {
			Phone.reach(state);
			Phone.press(Phone.FIRE);
		}
		Phone.reach(0x1c);
		// Waits until more than two seconds of play have passed before the debug keys.
		Phone.waitFor(() -> VineGame.currentState == 0 && VineGame.stateTimer > 2000);
		// 50 is the 2 key, the debug view; 48 is the 0 key, which skips the level and opens level
		// 1.
		Phone.press(50);
		assertEquals(true, Phone.peek(VineGame.class, "showDebug"));
		Phone.press(48);
		Phone.waitFor(() -> VineGame.maxLevel == 1);
		assertEquals(null, Phone.peek(Phone.peek(Phone.game(), "screen"), "hintPanel"));
	}

	/** Whether the canvas's current buffer holds a picture (not one flat colour). */
	static boolean drawn() {
		try {
			// Reads GameCanvas's private buffer to see what was last drawn.
			java.lang.reflect.Field f = javax.microedition.lcdui.game.GameCanvas.class.getDeclaredField("offscreenBuffer");
			f.setAccessible(true);
			javax.microedition.lcdui.Image buffer = (javax.microedition.lcdui.Image) f.get(Phone.view());
			int[] pixels = new int[buffer.getWidth() * buffer.getHeight()];
			buffer.getRGB(pixels, 0, buffer.getWidth(), 0, 0, buffer.getWidth(), buffer.getHeight());
			// One pixel differing from the first is enough to count as a picture.
			return java.util.Arrays.stream(pixels).anyMatch(p -> p != pixels[0]);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void page(int index) {
		// Also waits for the pages to exist, since they are built on the game thread.
		Phone.waitFor(() -> MenuNav.pages != null && MenuNav.current == MenuNav.pages[index]);
	}
}
