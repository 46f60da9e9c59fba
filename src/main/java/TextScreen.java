/*
 * Holds static state for a story and message sequence and draws text with a typewriter reveal.
 * startSequence clears both corner labels, shows label 14 with automatic placement and resets the
 * midlet's frame timing. drawRevealedLines centres the block of lines vertically around startY and
 * shows a share of all characters proportional to revealed over total.
 */
import javax.microedition.lcdui.Graphics;

public final class TextScreen {
	static boolean okLabelPending;
	static boolean okLabelShown;
	static boolean skipPressed;
	static int fadeTime;
	static int sequenceTime;
	static int scrollPos;
	public static int nextEvent;

	static AnimatedSprite motes;
	static AnimatedSprite skyLayer;
	static AnimatedSprite hillLayer;
	static AnimatedSprite bushLayer;
	static AnimatedSprite mountainLayer;
	static AnimatedSprite treeLayer;
	static AnimatedSprite horizonLayer;
	static AnimatedSprite sparkles;

	static String[] messageLines;
	static String[] storyLines;

	static int[] sceneEnds;
	static byte mode;
	static int elapsed;

	public static final void startSequence() {
		GameView.resetDisplay();
		GameView.showLabel(14, 0);
		GameMidlet.instance.initFrameTimes();
		okLabelShown = false;
	}

	/**
	 * Each line is centred by its full width, so its letters keep their place as more appear.
	 * Example: with lines of 10 and 6 characters and revealed 1 of total 2, 8 characters of the
	 * first line show and none of the second. total must not be 0.
	 */
	public static final void drawRevealedLines(Graphics g, int revealed, int total, String[] lines, int startY) {
		if (revealed < 0) {
			return;
		}

		int lineHeight = VineGame.bodyFont.getHeight();
		int y = startY - ((lines.length - 1) * lineHeight >> 1);
		int totalChars = 0;

		for (int i = 0; i < lines.length; i++) {
			totalChars += lines[i].length();
		}

		int visibleChars = Math.min(totalChars, totalChars * revealed / total);
		for (int i = 0; i < lines.length; i++) {
			if (visibleChars > 0) {
				int len = lines[i].length();
				String text = lines[i].substring(0, Math.min(len, visibleChars));
				VineGame.labelFont.drawString(g, text, Layout.screenWidth - VineGame.labelFont.stringWidth(lines[i]) >> 1, y + i * lineHeight + (lineHeight >> 1), 36);
				visibleChars -= len;
			}
		}
	}
}
