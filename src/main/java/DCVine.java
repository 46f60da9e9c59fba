import javax.microedition.lcdui.Graphics;

/**
 * The MIDlet. Builds the fonts, sprites, labels and progress at start, then runs the screen flow:
 * states, their loading groups, the menus it builds, branches, events and the back history.
 * VineScreen supplies the callbacks; the tables below say how they are joined.
 */
public final class DCVine extends GameMidlet {
	// menus: state, layout mode, item count, layout flags, title text (-2 = title image), left and right soft key,
	// then per item: ref, type (0 choice, 1 text, 5 option), text id, event
	private static final int[][] menus = new int[][] {
		{ 0x07, 0, 2, 3, 2, 0, -1, 0, 0, 3, 0x1b, 1, 0, 4, 0x1c },
		{ 0x00, 0, 14, 3, -2, 0, 6, 0, 0, 45, 0x40, 1, 0, 8, 0x41, 2, 0, 5, 1, 3, 0, 6, 2, 7, 0, 7, 0x47, 8, 0, 8, 0x48, 10, 0, 9, 0x4a, 11, 0, 10, 0x4b, 13, 0, 11, 4 },
		{ 0x04, 0, 5, 3, 7, 0, 5, 0, 5, 12, 0x16, 4, 0, 15, 0x44 },
		{ 0x0b, 0, 2, 3, 16, 0, 5, 0, 0, 3, 0x19, 1, 0, 4, 0x45 },
		{ 0x0a, 0, 5, 3, 19, 0, -1, 0, 0, 17, 0xe, 1, 5, 12, 0xf, 4, 0, 18, 0x13 },
		{ 0x05, 1, 1, 0, 9, -1, 5, 0, 1, 20, -1 },
		{ 0x03, 1, 1, 0, 10, -1, 5, 0, 1, 21, -1 },
		{ 0x11, 1, 1, 0, 23, 1, -1, 0, 1, 22, 0x11 },
		{ 0x12, 0, 0, 0, -1, -1, -1 },
		{ 0x13, 0, 0, 0, -1, -1, -1 },
		{ 0x10000, 1, 0, 0, -1, -1, -1 } };

	// routes: state, event (0x100 + label id for a soft key), event given to handleAction, target (-1 stay, -3 back)
	private static final int[] routes = new int[] {
		0x07, 0x1b, 0x1b, 0x14, 0x07, 0x1c, 0x1c, 0x14,
		0x00, 0x40, 0x40, 0x1b, 0x00, 0x41, 0x41, 0x17, 0x00, 1, 1, 0x2a, 0x00, 2, 2, 0x11, 0x00, 0x47, 0x47, 0x04,
		0x00, 0x48, 0x48, 0x17, 0x00, 0x4a, 0x4a, 0x05, 0x00, 0x4b, 0x4b, 0x03,
		0x04, 0x44, 0x44, 0x0b, 0x0b, 0x19, 0x19, 0x00, 0x0b, 0x45, 0x45, -3,
		0x0a, 0xe, 0xe, 0x2b, 0x0a, 0x13, 0x13, 0x00,
		0x11, 0x101, 0x11, 0x1c, 0x12, 5, 5, 0x13, 0x13, 6, 6, 0x11, 0x10000, 0x101, 0x101, 0x12,
		0x1c, 8, 8, 0x0a, 0x1c, 0xa, 0xa, 0x2e, 0x1c, 0xb, 0xb, 0x2d,
		0x21, 0x12, 0x12, 0x12, 0x22, 0x14, 0x14, 0x1c, 0x22, 8, 8, 0x0a, 0x23, 0x15, 0x15, 0x15 };

	// where a game screen goes when it is done (-2)
	private static final int[] nextStates = new int[] { 0x14, 0x15, 0x15, 0x19, 0x19, 0x00, 0x1e, 0x00 };

	// branches: condition, target when true, target when false
	private static final int[] branches = new int[] {
		0x2a, 0x21, 0x1000b, 0x1000b, 0x10000, 0x12, 0x2b, 0x21, 0x1c, 0x2e, 0x00, 0x13, 0x2d, 0x23, 0x2c, 0x2c, 0x22, 0x1c };

	// loading groups: group, then its states; -1 ends a group
	private static final int[] groups = new int[] {
		0, 0x00, 0x03, 0x04, 0x05, 0x0b, 0x11, 0x17, 0x10000, -1, 2, 0x12, 0x13, -1, 3, 0x19, 0x1b, 0x1e, -1,
		4, 0x07, 0x21, 0x23, -1, 5, 0x14, 0x15, -1, 7, 0x1c, 0x0a, 0x22, -1 };

	private VineScreen screen;
	/**
	 * -1 means no state yet; while it holds, go() neither pushes history nor unloads a screen.
	 */
	int state = -1;
	private int group = -1;
	private Form form;
	/**
	 * Back stack of states. Pushes stop once all 16 slots are used.
	 */
	private int[] history = new int[16];
	private int historySize;
	/**
	 * -1 means not loading. Otherwise it is the index of the next load step: group steps come
	 * first, then screen steps.
	 */
	int loadStep = -1;
	private int loadSlots;
	private int loadTotal;
	private int previous;
	private boolean expired;
	private long frameEnd;

	public void onStateChange(int change) {
		switch (change) {
		case 1:
			screen.resetState();
			break;
		case 2:
			MathUtil.initSinTable();
			ImageCache.loadPalettes();
			VineGame.initFonts();
			Form.setScrollArrows(Layout.loadSprites(new int[] { 0xb000c, 0xb000d, 0xb000e }), Layout.loadSprites(new int[] { 0xb000f, 0xb0010, 0xb0011 }));
			Form.setOptionArrows(Layout.loadSprites(new int[] { 0xb0012, 0xb0013, 0xb0014 }), Layout.loadSprites(new int[] { 0xb0015, 0xb0016, 0xb0017 }));
			// Triples of id, text id and a third value for GameView.putEntry.
			int[] labels = new int[] { 0, 26, 0, 1, 27, 0, 5, 28, 2, 6, 11, 2, 9, 29, 2, 13, 30, 2, 14, 31, 2, 23, 32, 0 };
			for (int i = 0; i < labels.length; i += 3) {
				GameView.putEntry(labels[i], labels[i + 1], null, labels[i + 2]);
			}
			VineGame.loadProgress();
			VineGame.needsInit = true;
			VineGame.initLeafSlots();
			screen = new VineScreen(this);
			// Everything above must exist before the first go(), because go() calls into the
			// screen.
			go(0x07, false);
			break;
		case 5:
			expired = true;
			go(0x1e, false);
			break;
		default:
			break;
		}
	}

	public void update(int dt) {
		// the host runs frames back to back; the game's timers count on a phone's pace of about 40 ms a frame
		long wait = frameEnd - System.currentTimeMillis();
		if (wait > 0) {
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e) {
			}
		}
		frameEnd = System.currentTimeMillis() + 40;
		if (loadStep >= 0) {
			// At most 25 load steps per frame, so render can show the progress bar between frames.
			for (int n = 0; n < 25 && loadStep < loadTotal; n++, loadStep++) {
				if (loadStep < loadSlots) {
					screen.loadGroup(group, loadStep);
				} else {
					// Screen steps are numbered from 0 again, after the group's loadSlots steps.
					screen.loadScreen(state, loadStep - loadSlots);
				}
			}
			if (loadStep == loadTotal) {
				loadStep = -1;
				screen.setLoading(false);
				arrive();
			}
			// No tick and no routing happen until the load is done.
			return;
		}
		int event = screen.tick(state, dt);
		// While a menu form is shown, the event from tick is ignored.
		if (form != null) {
			int[] result = form.update(dt);
			if (result != null) {
				// Item events pass as they are. Soft keys become 0x100 + key id, the form used in
				// routes (soft key 1 gives 0x101).
				route(result[0] == 1 ? result[1] : 0x100 + result[1]);
			}
		} else if (event == -2) {
			// A state missing from nextStates gives -1, and go() then leaves everything unchanged.
			go(find(nextStates, 2, state, 1, -1), false);
		} else if (event == -3) {
			back();
		} else if (event > 0) {
			route(event);
		}
	}

	public void render(Graphics g) {
		if (screen == null) {
			return;
		}
		if (loadStep >= 0) {
			// Example: step 30 of 60 paints 50 percent.
			screen.paintFrame(g, loadStep * 100 / Math.max(1, loadTotal));
		} else if (form != null) {
			screen.paintPanel(state, g, form);
		} else {
			screen.paint(state, g);
		}
	}

	public void onKey(int key, int type) {
		if (screen == null || loadStep >= 0) {
			return;
		}
		if (form != null) {
			form.handleEvent(key, type);
		}
		// The screen gets every key, even after the form has handled it.
		screen.handleKey(state, key, type);
	}

	/** Runs an event of the current state: the action first, then the transition. */
	private void route(int key) {
		int i = 0;
		// Rows are 4 ints wide; the first row matching both state and key wins.
		while (i < routes.length && (routes[i] != state || routes[i + 1] != key)) {
			i += 4;
		}
		if (i < routes.length) {
			// The action runs before the transition, so it still sees the old state.
			screen.handleAction(routes[i + 2]);
			if (routes[i + 3] == -3) {
				back();
			} else if (routes[i + 3] != -1) {
				go(routes[i + 3], false);
			}
		} else if (key == 0x105) {
			back();
		} else if (key == 0x106) {
			screen.handleAction(4);
		} else if (key < 0x100) {
			screen.handleAction(key);
		}
	}

	private void back() {
		// An empty history makes back a no-op.
		if (historySize > 0) {
			// isBack keeps the popped state from being pushed again.
			go(history[--historySize], true);
		}
	}

	/**
	 * step is the row width. The value returned comes from the first row whose first int equals
	 * key.
	 */
	private static int find(int[] table, int step, int key, int column, int otherwise) {
		for (int i = 0; i < table.length; i += step) {
			if (table[i] == key) {
				return table[i + column];
			}
		}
		return otherwise;
	}

	private static int groupOf(int s) {
		// The first int after the start or after a -1 is the group id. States in no group give -1.
		int g = -1;
		for (int i = 0; i < groups.length; i++) {
			if (g == -1) {
				g = groups[i];
			} else if (groups[i] == -1) {
				g = -1;
			} else if (groups[i] == s) {
				return g;
			}
		}
		return -1;
	}

	/** Leaves the current state for the next one, following branches, and loads what the new one needs. */
	private void go(int next, boolean isBack) {
		// Resolves chains of conditions. For example 0x2a leads to 0x21 or 0x1000b, and 0x1000b is
		// itself a condition leading to 0x10000 or 0x12.
		while (find(branches, 3, next, 0, -1) != -1) {
			next = find(branches, 3, next, screen.checkCondition(next) ? 1 : 2, -1);
		}
		if (next == -1) {
			return;
		}
		if (!isBack && state != -1) {
			// Going forward to a state already in history cuts history back to its last
			// occurrence, so menu loops don't grow the stack.
			int kept = historySize;
			for (int i = 0; i < historySize; i++) {
				if (history[i] == next) {
					kept = i;
				}
			}
			if (kept < historySize) {
				historySize = kept;
			} else if (form != null && VineScreen.isKeptInHistory(state) && historySize < history.length) {
				history[historySize++] = state;
			}
		}
		if (state != -1) {
			screen.unloadScreen(state);
		}
		previous = state;
		state = next;
		form = null;
		int newGroup = groupOf(next);
		// When the group stays the same, only the new screen's own steps are loaded.
		loadSlots = 0;
		if (newGroup != group) {
			if (group != -1 && !VineScreen.keepsGroupLoaded(group, newGroup)) {
				screen.unloadGroup(group);
			}
			group = newGroup;
			loadSlots = newGroup == -1 ? 0 : screen.getGroupSteps(newGroup);
		}
		loadTotal = loadSlots + VineScreen.getLoadSteps(next);
		if (loadTotal > 0) {
			loadStep = 0;
			screen.setLoading(true);
		} else {
			arrive();
		}
	}

	/** Builds the menu of a menu state and hands the arrival to VineScreen. */
	private void arrive() {
		GameView.resetDisplay();
		if (state == 0x14 || state == 0x15) {
			GameView.showLabel(1, 0);
		}
		if (expired && state == 0x1e) {
			GameView.getSettings().state = 1;
		}
		int[] m = null;
		// The last row with a matching state wins.
		for (int i = 0; i < menus.length; i++) {
			if (menus[i][0] == state) {
				m = menus[i];
			}
		}
		if (m != null && VineScreen.hasMenu(state)) {
			Form f = new Form();
			screen.fillPanel(state, f, 0);
			screen.initPanel(state, f, m[1], m[2], m[3]);
			VineScreen.setPanelStyle(f, 2);
			// -2 means the title image, -1 means no title, anything else is a text id.
			if (m[4] == -2) {
				screen.addTitleImage(0, f, null, null, 1);
			} else if (m[4] != -1) {
				VineScreen.addTitle(f, screen.getText(state, m[4], -1), null, 1);
			}
			if (m[5] != -1) {
				VineScreen.addSoftKey(f, m[5], 0);
			}
			if (m[6] != -1) {
				VineScreen.addSoftKey(f, m[6], 1);
			}
			// The two choices every option item offers.
			String[] options = new String[] { GameView.getString(13), GameView.getString(14) };
			// Item rows of 4 from index 7: ref, type, text id, event. Menu 0x07 has item (0, 0, 3,
			// 0x1b).
			for (int i = 7; i < m.length; i += 4) {
				String text = screen.getText(state, m[i + 2], m[i]);
				if (m[i + 1] == 5) {
					screen.addOptionItem(state, f, m[i], text, null, null, options, null, null, m[i + 3]);
				} else {
					screen.addItem(state, f, m[i], m[i + 1], text, null, null, m[i + 3]);
				}
			}
			// fillPanel phases: 0 before the items, 1 after them, 2 after layout.
			screen.fillPanel(state, f, 1);
			screen.layoutPanel(state, f);
			screen.fillPanel(state, f, 2);
			form = f;
		}
		// Called for states without a menu too; form is then null.
		screen.enterPanel(previous, state, form);
		if (form != null) {
			form.reset();
		}
	}
}
