import javax.microedition.lcdui.Image;

/** State of the "more games" pages (driven by VineScreen, states 0x16-0x20). */
public final class MenuNav {
	public static int elapsed;          // ms, drives the arrow bounce
	public static int linkIndex;        // page wanted: >= 0 items, -1 backPanel, -2 nextPanel
	public static int mode;             // linkIndex of the page shown
	public static int savedIndex;       // page to return to from nextPanel
	public static int expectedCode;     // soft key label that opens the link
	public static int panelCount;       // pages; > 1 shows the arrows
	public static String[] links;       // one per page (null: no link, "nolink": info panel)
	public static String linkText;      // link being opened
	public static Form[] items;         // one page per link table entry
	public static Form current;
	public static Form backPanel;       // "could not open"
	public static Form nextPanel;       // no-link info
	public static Image leftArrow, arrowRight;
	public static int[][] linkTable;    // [row][entry]: title, text, icon, banner ids

	/** Builds the pages: one per entry of texts (string ids) with its banner, title and icon. */
	public static void init(int[] texts, int[] banners, int[] titles, int[] icons, String[] links, int cmd, int back) {
		int count = texts.length;
		MenuNav.links = new String[links.length == 0 ? 0 : count];
		for (int i = 0; i < MenuNav.links.length; i++) {
			MenuNav.links[i] = i < links.length ? links[i] : null;
		}
		leftArrow = loadImage(0xC0007);
		arrowRight = loadImage(0xC0008);
		panelCount = count;
		int width = 176;
		if (count > 1) {
			width -= 2 * ((arrowRight != null ? arrowRight.getWidth() : 0) + 5);
		}
		items = new Form[count];
		for (int i = 0; i < count; i++) {
			Image banner = loadImage(banners[i]);
			Image icon = loadImage(icons[i]);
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
			if (link != null && !"none".equals(link)) {
				f.setSoftKey(cmd, 0);
			}
			f.setSoftKey(back, 1);
			f.layoutItems(width, 204);
			items[i] = f;
		}
		backPanel = textPanel(176, back);
		nextPanel = textPanel(177, back);
		expectedCode = cmd;
		linkIndex = 0;
		mode = 0;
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
