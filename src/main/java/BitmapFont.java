import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Text renderer: a one-row glyph strip with metrics, or a system font with an optional outline. */
public final class BitmapFont {
	public Image bitmap;
	public boolean padded;
	public int[] charWidths;
	public int charSpacing;
	public Font systemFont;

	private String chars;
	private int[] glyphX;
	private int colour, outline;

	/**
	 * Metrics stream (bitmap case): readUTF() glyph characters in strip order, one unsigned byte
	 * width per glyph, then a signed byte char spacing. Bitmap and stream null: system font.
	 */
	public BitmapFont(Image bitmap, DataInputStream metrics, Font systemFont, int colour, int outline) throws IOException {
		this.bitmap = bitmap;
		this.systemFont = systemFont;
		this.colour = colour;
		this.outline = outline;
		this.padded = outline != -1;
		if (bitmap != null && metrics != null) {
			chars = metrics.readUTF();
			int n = chars.length();
			charWidths = new int[n];
			glyphX = new int[n];
			int x = 0;
			for (int i = 0; i < n; i++) {
				charWidths[i] = metrics.readUnsignedByte();
				glyphX[i] = x;
				x += charWidths[i];
			}
			charSpacing = metrics.readByte();
			metrics.close();
		} else {
			this.bitmap = null;
		}
	}

	public final int getHeight() {
		if (bitmap != null) {
			return bitmap.getHeight();
		}
		return systemFont.getHeight() + (padded ? 2 : 0);
	}

	public final int stringWidth(String s) {
		if (bitmap == null) {
			return systemFont.stringWidth(s) + (padded ? 2 : 0);
		}
		int w = 0;
		for (int i = 0; i < s.length(); i++) {
			w += charWidths[charIndex(s.charAt(i))] + charSpacing;
		}
		return w;
	}

	/** Glyph index of c; unknown characters use the ' ' glyph. */
	public final int charIndex(char c) {
		int i = chars.indexOf(c);
		if (i < 0) {
			i = chars.indexOf(' ');
		}
		return i < 0 ? 0 : i;
	}

	/** Anchors: TOP or BOTTOM (VCENTER/BASELINE treated like them), LEFT, HCENTER or RIGHT. */
	public final void drawString(Graphics g, String s, int x, int y, int anchor) {
		if (bitmap == null) {
			g.setFont(systemFont);
			if ((anchor & Graphics.VCENTER) != 0) {
				anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
				y -= getHeight() >> 1;
			}
			if (padded) {
				int dx = (anchor & Graphics.RIGHT) != 0 ? -1 : (anchor & Graphics.HCENTER) != 0 ? 0 : 1;
				int dy = (anchor & Graphics.TOP) != 0 ? 1 : -1;
				x += dx;
				y += dy;
				g.setColor(outline);
				g.drawString(s, x - 1, y, anchor);
				g.drawString(s, x, y - 1, anchor);
				g.drawString(s, x + 1, y, anchor);
				g.drawString(s, x, y + 1, anchor);
			}
			g.setColor(colour);
			g.drawString(s, x, y, anchor);
			return;
		}
		int h = bitmap.getHeight();
		if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
			y -= h;
		} else if ((anchor & Graphics.VCENTER) != 0) {
			y -= h >> 1;
		}
		if ((anchor & Graphics.RIGHT) != 0) {
			x -= stringWidth(s);
		} else if ((anchor & Graphics.HCENTER) != 0) {
			x -= stringWidth(s) >> 1;
		}
		for (int i = 0; i < s.length(); i++) {
			int k = charIndex(s.charAt(i));
			int w = charWidths[k];
			if (w > 0 && glyphX[k] + w <= bitmap.getWidth()) {
				g.drawRegion(bitmap, glyphX[k], 0, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
			}
			x += w + charSpacing;
		}
	}
}
