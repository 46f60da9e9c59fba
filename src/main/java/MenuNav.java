import javax.microedition.lcdui.Image;

/** State of the "more games" pages (driven by VineScreen, states 0x16-0x20). */
public final class MenuNav {
	public static int elapsed;          // ms, drives the arrow bounce
	public static int linkIndex;        // page wanted: >= 0 pages, -1 failedPanel, -2 noLinkPanel
	public static int shownIndex;       // linkIndex of the page shown
	public static int savedIndex;       // page to return to from noLinkPanel
	public static int goLabel;          // soft key label that opens the link
	public static int pageCount;        // pages; > 1 shows the arrows
	public static String[] links;       // one per page (null: no link, "nolink": info panel)
	public static String linkText;      // link being opened
	public static Form[] pages;         // one page per link table entry
	public static Form current;
	public static Form failedPanel;     // "could not open"
	public static Form noLinkPanel;     // no-link info
	public static Image leftArrow, rightArrow;
	public static int[][] linkTable;    // [row][entry]: title, text, icon, banner ids

	/** Builds the pages: one per entry of texts (string ids) with its banner, title and icon. */
	public static void init(int[] texts, int[] banners, int[] titles, int[] icons, String[] links, int cmd, int back) {
		int count = texts.length;
		// With no links at all the array stays empty and no page gets Go. Otherwise it has one
		// slot per page: links past the page count are dropped and pages without a link get null.
		MenuNav.links = new String[links.length == 0 ? 0 : count];
		for (int i = 0; i < MenuNav.links.length; i++) {
			MenuNav.links[i] = i < links.length ? links[i] : null;
		}
		leftArrow = loadImage(0xC0007);
		rightArrow = loadImage(0xC0008);
		pageCount = count;
		int width = 176;
		if (count > 1) {
			// Arrows take one arrow width plus 5 px on each side. For example, a 10 px arrow
			// leaves 176 - 2 * 15 = 146 px for the text.
			width -= 2 * ((rightArrow != null ? rightArrow.getWidth() : 0) + 5);
		}
		pages = new Form[count];
		for (int i = 0; i < count; i++) {
			Image banner = loadImage(banners[i]);
			Image icon = loadImage(icons[i]);
			// One text item, plus one item for each image that loaded.
			int n = 1 + (banner != null ? 1 : 0) + (icon != null ? 1 : 0);
			Form f = new Form();
			f.init(1, n, 0);
			f.setTitle(GameView.getString(titles[i]), null, 1);
			int k = 0;
			if (banner != null) {
				f.setItem(k++, 1, null, new Image[] { banner }, -1);
			}
			if (icon != null) {
				f.setItem(k++, 1, null, new Image[] { icon }, -1);
			}
			f.setItem(k, 1, GameView.getString(texts[i]), null, -1);
			String link = MenuNav.links.length > i ? MenuNav.links[i] : null;
			// Only a page with a link gets the Go soft key; Back is always added.
			if (link != null && !"none".equals(link)) {
				f.setSoftKey(cmd, 0);
			}
			f.setSoftKey(back, 1);
			f.layoutItems(width, 204);
			pages[i] = f;
		}
		failedPanel = textPanel(176, back);
		noLinkPanel = textPanel(177, back);
		goLabel = cmd;
		linkIndex = 0;
		shownIndex = 0;
		savedIndex = 0;
		current = null;
		elapsed = 0;
	}

	private static Form textPanel(int textId, int back) {
		Form f = new Form();
		f.init(1, 1, 0);
		f.setItem(0, 1, GameView.getString(textId), null, -1);
		f.setSoftKey(back, 1);
		f.layoutItems(176, 204);
		return f;
	}

	private static Image loadImage(int id) {
		try {
			return GameView.loadImage(id);
		} catch (Exception e) {
			return null;
		}
	}
}
