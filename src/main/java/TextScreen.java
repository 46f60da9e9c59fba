import javax.microedition.lcdui.Graphics;

public final class TextScreen {
	static boolean pendingReset;
	static boolean dirty;
	static boolean active;
	static int scrollOffset;
	static int cursorPos;
	static int selectedIndex;
	public static int frameCount;

	static AnimatedSprite idleState;
	static AnimatedSprite menuState;
	static AnimatedSprite frontState;
	static AnimatedSprite helpState;
	static AnimatedSprite gameState;
	static AnimatedSprite treeLine;
	static AnimatedSprite pauseState;
	static AnimatedSprite exitState;

	static String[] messageLines;
	static String[] buttonLabels;

	static int[] lineLengths;
	static byte mode;
	static int elapsed;

	public static final void resetGame() {
		GameView.resetDisplay();
		GameView.showLabel(14, 0);
		GameMidlet.instance.initFrameTimes();
		dirty = false;
	}

	public static final void drawRevealedLines(Graphics g, int revealed, int total, String[] lines, int startY) {
		if (revealed < 0) {
			return;
		}

		int lineHeight = VineGame.optionNormal.getHeight();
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
				VineGame.optionFocus.drawString(g, text, Layout.screenWidth - VineGame.optionFocus.stringWidth(lines[i]) >> 1, y + i * lineHeight + (lineHeight >> 1), 36);
				visibleChars -= len;
			}
		}
	}
}
