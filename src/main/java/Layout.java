import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's own view: vine geometry, camera, the playfield painter, the menu backdrops,
 * the world intro, the loading frame and the scenery sprites of the intro and the ending.
 *
 * Geometry: a heading has 4096 steps per turn and points along (sin, cos) of heading >> 2
 * (MathUtil's 1024-step table), so 0 is down (+y), 1024 right, 2048 up and 3072 left.
 * A vine segment is an arc: its direction at length s is heading + curl * s / 10.
 */
public final class Layout {
	/**
	 * World px of the screen's top-left corner: screen = world - camera.
	 */
	public static int cameraX;
	public static int cameraY;
	public static int viewWidth;
	public static int viewHeight;
	public static int screenWidth;
	public static int screenHeight;
	// output of computeSwing (the painters reuse it, so read it right after the call)
	public static int swingX;
	public static int swingY;
	public static boolean isLastLevel;
	public static String levelName;
	public static Image worldImage;
	public static int[] worldImageIds;
	public static int highlightBounce;
	public static int elapsedTotal;

	public static AnimatedSprite bushSprite;
	public static AnimatedSprite[] bushes;
	public static AnimatedSprite cloudSprite;
	public static AnimatedSprite crownSprite;
	public static AnimatedSprite grassSprite;
	public static AnimatedSprite groundSprite;
	public static AnimatedSprite hillSprite;
	public static AnimatedSprite treeSprite;
	public static AnimatedSprite starSprite;
	public static AnimatedSprite skyTiles;
	public static AnimatedSprite hazeTiles;

	/**
	 * The heading that points up (-y); see the class comment.
	 */
	private static final int UP = 2048;
	private static final int STEP = 4;
	private static final int CAMERA_MS = 250;
	private static final int RING_MS = 400;
	private static final int FLASH_MS = 300;
	private static final int INTRO_GROW_MS = 2000;

	private static final int VINE_DARK = 0x1E6414;
	private static final int VINE_YOUNG = 0x8CE03C;
	private static final int LEAF = 0x3CB428;
	private static final int GROUND = 0x6E4A28;
	private static final int BACK_TOP = 0xC8F0A0;
	private static final int BACK_BOTTOM = 0x4A9A32;
	private static final int TITLE_BAND = 0x2C6E1E;

	// per world (garden, forest, swamp, cliffs, caves, storm, sky): sky at the foot of a level and at its top
	private static final int[] SKY_LOW = { 0x9FDCFF, 0x8FD0B0, 0xB0C090, 0xC8D0D8, 0x907868, 0x8090A0, 0xB8E0FF };
	private static final int[] SKY_HIGH = { 0x4A90E0, 0x3C8C6C, 0x607850, 0x7890B0, 0x403028, 0x303848, 0x102060 };
	// playEffect ids 0 catch, 1 segment fixed, 2 hurt, 3 pickup, 4 touched while invulnerable
	private static final int[] EFFECT_COLOURS = { 0x60FF60, 0xFFFFFF, 0xFF3030, 0xFFE040, 0xE0E0FF };
	private static final int[] CREATURE_COLOURS = { 0x20B0A0, 0x30C030, 0x3080FF, 0x50D070, 0x6060FF };
	private static final int[] PICKUP_MARKS = { 0x30A030, 0x40C0FF, 0x202020, 0xFF8000, 0xFFFFFF, 0xC040C0 };

	private static int targetX;
	private static int targetY;
	// expanding rings: x, y (world px), age (ms), colour
	private static final int RINGS = 4;
	/**
	 * A ring slot is free when its age is RING_MS or more; reset() sets every slot to that.
	 */
	private static int[] rings = new int[RINGS * 4];
	private static int nextRing;
	private static int flashTimer;

	static {
		screenWidth = 176;
		screenHeight = 204;
		viewWidth = screenWidth;
		viewHeight = screenHeight;
		levelName = "";
		worldImageIds = new int[] { 0xC0000, 0xC0001, 0xC0002, 0xC0003, 0xC0004, 0xC0005, 0xC0006 };
		// The rings array is already allocated, because field initializers above this block run
		// first.
		reset();
	}

	// ---------------------------------------------------------------- geometry and camera

	/** Integrates the arc (heading, curl) from (x, y) over length px into swingX/swingY; length <= 0 gives (x, y). */
	public static void computeSwing(int x, int y, int heading, int length, int curl) {
		trace(null, x, y, heading, length, curl, 0, 0);
	}

	/** The tangent direction of the arc at that length, in 1024 steps per turn. */
	public static int aimAngle(int heading, int length, int curl) {
		// The shift applies to the whole sum. Heading 2048 with curl 0 gives 512.
		return heading + curl * length / 10 >> 2;
	}

	/** Eases the camera (in update) until world point (x, y) shows at screen point (sx, sy). */
	public static void scrollTo(int x, int y, int sx, int sy) {
		targetX = x - sx;
		targetY = y - sy;
	}

	/** Puts world point (x, y) at screen point (sx, sy) at once. Called when a level has been read. */
	public static void setCamera(int x, int y, int sx, int sy) {
		scrollTo(x, y, sx, sy);
		cameraX = targetX;
		cameraY = targetY;
		// Endless mode uses string 6. Otherwise the name is string 0x9b plus the 1-based level
		// number.
		levelName = VineGame.endlessMode ? GameView.getString(6) : new StringBuffer().append(GameView.getString(0x9b)).append(' ').append(VineGame.currentLevel + 1).toString();
	}

	/**
	 * Walks the arc in steps of STEP px (8 fractional bits) and leaves its end in swingX/swingY.
	 * With a Graphics it also draws it, 2 px wide, at world minus (ox, oy).
	 */
	private static void trace(Graphics g, int x, int y, int heading, int length, int curl, int ox, int oy) {
		// Both coordinates carry 8 fractional bits while the arc is walked.
		int fx = x << 8;
		int fy = y << 8;
		int lastX = x - ox;
		int lastY = y - oy;
		for (int s = 0; s < length;) {
			int ds = Math.min(STEP, length - s);
			// direction at the middle of the step
			int a = heading + curl * ((s << 1) + ds) / 20 >> 2;
			// sin scaled by 4096 times px, shifted by 4, leaves 8 fractional bits. With heading 0,
			// curl 0 and length 10, the steps are 4, 4 and 2 px and end 10 px lower.
			fx += MathUtil.sin(a) * ds >> 4;
			fy += MathUtil.cos(a) * ds >> 4;
			s += ds;
			if (g != null) {
				int nx = (fx >> 8) - ox;
				int ny = (fy >> 8) - oy;
				g.drawLine(lastX, lastY, nx, ny);
				// The copy one px to the right gives the 2 px width.
				g.drawLine(lastX + 1, lastY, nx + 1, ny);
				lastX = nx;
				lastY = ny;
			}
		}
		// Adding 128 rounds to the nearest px instead of down.
		swingX = fx + 128 >> 8;
		swingY = fy + 128 >> 8;
	}

	// ---------------------------------------------------------------- timers and effects

	/** Advances the effects and eases the camera towards the scrollTo target. */
	public static void update(int dt) {
		for (int i = 0; i < rings.length; i += 4) {
			if (rings[i + 2] < RING_MS) {
				rings[i + 2] += dt;
			}
		}
		flashTimer = Math.max(0, flashTimer - dt);
		// Fraction of the remaining distance covered this frame, out of 256. dt 40 gives 40, about
		// 16%. dt of 250 or more snaps the camera.
		int k = Math.min(256, (dt << 8) / CAMERA_MS);
		cameraX += ease(targetX - cameraX, k);
		cameraY += ease(targetY - cameraY, k);
	}

	private static int ease(int distance, int k) {
		int move = distance * k >> 8;
		if (move == 0 && distance != 0) {
			// Moves at least 1 px, so the camera reaches the target instead of stalling short of
			// it.
			move = distance > 0 ? 1 : -1;
		}
		return move;
	}

	/** Clears the per-level visuals. */
	public static void reset() {
		for (int i = 0; i < rings.length; i += 4) {
			rings[i + 2] = RING_MS;
		}
		flashTimer = 0;
		targetX = cameraX;
		targetY = cameraY;
	}

	/** Short feedback: 0 catch, 1 segment fixed (at swingX/swingY), 2 hurt, 3 pickup, 4 touched while invulnerable. */
	public static void playEffect(int id) {
		// Four slots are used in turn, so a fifth effect replaces the oldest ring.
		int slot = nextRing << 2;
		nextRing = (nextRing + 1) % RINGS;
		if (id == 1) {
			// Id 1 reads swingX/swingY, so the caller must have just run computeSwing.
			rings[slot] = swingX;
			rings[slot + 1] = swingY;
		} else {
			rings[slot] = VineGame.playerX + (VineGame.playerW >> 1);
			rings[slot + 1] = VineGame.playerY + (VineGame.playerH >> 1);
		}
		rings[slot + 2] = 0;
		// The id indexes EFFECT_COLOURS, so only ids 0..4 are valid.
		rings[slot + 3] = EFFECT_COLOURS[id];
		if (id == 2) {
			flashTimer = FLASH_MS;
		}
	}

	// ---------------------------------------------------------------- step loaders and releasers

	/** One step (0..99) of the game's load; the game view needs nothing but clean state. */
	public static void loadGameStep(int step) {
		if (step == 0) {
			reset();
		}
	}

	/** One step of the world list, level list and 0x10001 loads: they use no Layout resources. */
	public static void loadSelectStep(int step) {
	}

	/** Undoes loadSelectStep. */
	public static void unloadSelect() {
	}

	/** One step of the world intro load: it starts without an image (loadWorldImage sets it). */
	public static void loadWorldIntroStep(int step) {
		if (step == 0) {
			worldImage = null;
		}
	}

	/** Frees the world intro. */
	public static void unloadWorldIntro() {
		worldImage = null;
	}

	/** Unload hook of screen 0x10002, which loads nothing. */
	public static void flush() {
	}

	/** Per-game preparation after the leaf slots are set: start with clean visuals. */
	public static void prepare() {
		reset();
	}

	public static void loadWorldImage(int resId) {
		worldImage = GameView.loadImage(resId);
	}

	// ---------------------------------------------------------------- sprites

	public static AnimatedSprite loadSprite(int resId) {
		return loadSprites(new int[] { resId });
	}

	/** One sprite with one animation per resource; its images are loaded before it returns. */
	public static AnimatedSprite loadSprites(int[] resIds) {
		int[][] anims = ImageCache.decodeSprites(resIds);
		for (int i = 0; i < anims.length; i++) {
			// Each animation's images get one more use; release() and releaseUnused() undo this.
			ImageCache.adjustUseCounts(anims[i], 1);
		}
		// Drains the whole ImageCache queue, so the sprite is ready when returned.
		while (ImageCache.getEntryCount() > 0) {
			ImageCache.loadNext();
		}
		return new AnimatedSprite(anims);
	}

	/** Releases s and returns what the field should hold afterwards. */
	public static AnimatedSprite releaseSprite(AnimatedSprite s) {
		if (s != null) {
			s.release();
		}
		ImageCache.releaseUnused();
		// Always null, for use as field = releaseSprite(field).
		return null;
	}

	/** Loads the intro and ending scenery. */
	public static void initLayers() {
		cloudSprite = loadSprite(0xB0000);
		hillSprite = loadSprite(0xB0001);
		treeSprite = loadSprite(0xB0002);
		groundSprite = loadSprite(0xB0003);
		bushSprite = loadSprite(0xB0004);
		bushes = new AnimatedSprite[3];
		for (int i = 0; i < bushes.length; i++) {
			bushes[i] = loadSprite(0xB0005);
		}
		starSprite = loadSprites(new int[] { 0xB0006, 0xB0007 });
		grassSprite = loadSprite(0xB0008);
		crownSprite = loadSprite(0xB0009);
		skyTiles = loadSprite(0xB000A);
		hazeTiles = loadSprite(0xB000B);
	}

	public static void releaseLayers() {
		cloudSprite = releaseSprite(cloudSprite);
		hillSprite = releaseSprite(hillSprite);
		treeSprite = releaseSprite(treeSprite);
		groundSprite = releaseSprite(groundSprite);
		bushSprite = releaseSprite(bushSprite);
		if (bushes != null) {
			for (int i = 0; i < bushes.length; i++) {
				bushes[i] = releaseSprite(bushes[i]);
			}
			bushes = null;
		}
		starSprite = releaseSprite(starSprite);
		grassSprite = releaseSprite(grassSprite);
		crownSprite = releaseSprite(crownSprite);
		skyTiles = releaseSprite(skyTiles);
		hazeTiles = releaseSprite(hazeTiles);
	}

	// ---------------------------------------------------------------- the game screen

	/** Paints the level and, in the states that have one, VineGame.dialog. */
	public static void paint(Graphics g) {
		int w = screenWidth;
		int h = screenHeight;
		g.setClip(0, 0, w, h);
		paintBackground(g, w, h);

		// Trail rows of 8: heading, x, y, length, curl, shown flag, then colour age in the last
		// int.
		for (int i = 0; i < VineGame.trailData.length; i += 8) {
			int[] t = VineGame.trailData;
			if (t[i + 5] != 0) {
				g.setColor(MathUtil.lerpColor(VINE_YOUNG, VINE_DARK, t[i + 7] >> 2));
				trace(g, t[i + 1], t[i + 2], t[i], t[i + 3], t[i + 4], cameraX, cameraY);
				paintDot(g, t[i + 1] - cameraX, t[i + 2] - cameraY, 2, VINE_DARK);
			}
		}
		g.setColor(VINE_YOUNG);
		trace(g, VineGame.tipX, VineGame.tipY, VineGame.heading, VineGame.getSegmentLength(), VineGame.getCurl(), cameraX, cameraY);

		paintLeaves(g);
		int count = SpriteManager.getCount();
		Entity[] sprites = SpriteManager.getSprites();
		for (int i = 0; i < count; i++) {
			Entity e = sprites[i];
			int sx = (e.posX >> 16) - cameraX;
			int sy = (e.posY >> 16) - cameraY;
			// 40 px margin, so large sprites near the edge still show.
			if ((e.flags & 1) != 0 && sx > -40 && sx < w + 40 && sy > -40 && sy < h + 40) {
				paintEntity(g, e, sx, sy);
			}
		}
		paintShots(g);
		paintPlayer(g);

		for (int i = 0; i < rings.length; i += 4) {
			int age = rings[i + 2];
			if (age < RING_MS) {
				// The radius grows from 4 to 24 px over RING_MS; at age 200 it is 14.
				int r = 4 + age * 20 / RING_MS;
				g.setColor(rings[i + 3]);
				g.drawArc(rings[i] - cameraX - r, rings[i + 1] - cameraY - r, r << 1, r << 1, 0, 360);
			}
		}
		if (flashTimer > 0) {
			g.setColor(0xFF2020);
			for (int i = 0; i < 3; i++) {
				g.drawRect(i, i, w - 1 - (i << 1), h - 1 - (i << 1));
			}
		}
		paintHud(g, w, h);

		int state = VineGame.currentState;
		// The level name shows for the first 1500 ms of state 0 and throughout states 2 and 3.
		if (state == 0 && VineGame.stateTimer < 1500 || state == 2 || state == 3) {
			paintBanner(g, levelName, w, h / 3);
		}
		if ((state == 1 || state == 4 || state == 5 || state == 9) && VineGame.dialog != null) {
			// The shift applies to the difference, centring the box.
			int ox = w - VineGame.dialogWidth >> 1;
			int oy = h - VineGame.dialogHeight >> 1;
			drawDialogBox(g, ox, oy, VineGame.dialogWidth, VineGame.dialogHeight);
			VineGame.dialog.paint(g, ox, oy);
		}
	}

	/** Sky by world and height, a trellis grid that moves with the camera, the ground and the goal line. */
	private static void paintBackground(Graphics g, int w, int h) {
		int world = VineGame.currentWorld;
		int base = VineGame.endlessMode ? 30000 : 0;
		int span = VineGame.endlessMode ? 30000 : Math.max(1, VineGame.mapHeight);
		// 0 when the view's bottom is at the ground, 255 once it has climbed span px. With
		// mapHeight 2000 and the view bottom at y -1000, the value is 127.
		int height = Math.max(0, Math.min(255, (base - cameraY - viewHeight) * 255 / span));
		int sky = MathUtil.lerpColor(SKY_LOW[world], SKY_HIGH[world], height);
		g.setColor(sky);
		g.fillRect(0, 0, w, h);

		g.setColor(MathUtil.lerpColor(sky, 0xFFFFFF, 40));
		// & 31 stays in 0..31 even for a negative camera, so the lines stay on the 32 px world
		// grid.
		for (int x = -(cameraX & 31); x < w; x += 32) {
			g.drawLine(x, 0, x, h);
		}
		for (int y = -(cameraY & 31); y < h; y += 32) {
			g.drawLine(0, y, w, y);
		}

		int groundY = base - cameraY;
		if (groundY < h) {
			g.setColor(GROUND);
			g.fillRect(0, groundY, w, h - groundY);
			g.setColor(LEAF);
			g.fillRect(0, groundY, w, 3);
		}

		int goalY = VineGame.goalY - cameraY;
		if (!VineGame.endlessMode && goalY > -4 && goalY < h) {
			for (int x = 0; x < w; x += 4) {
				g.setColor((x >> 2 & 1) == 0 ? 0xFFFFFF : 0x000000);
				g.fillRect(x, goalY - 2, 4, 2);
				g.setColor((x >> 2 & 1) == 0 ? 0x000000 : 0xFFFFFF);
				g.fillRect(x, goalY, 4, 2);
			}
		}
	}

	/** Leaves (spawnTable): catchers show their reach for a moment, launchers a pod. */
	private static void paintLeaves(Graphics g) {
		int[] table = VineGame.spawnTable;
		// spawnTable rows of 7; type 0 marks an empty row.
		for (int i = 0; i < table.length; i += 7) {
			int type = table[i];
			if (type == 0) {
				continue;
			}
			int sx = table[i + 1] - cameraX;
			int sy = table[i + 2] - cameraY;
			int age = table[i + 3];
			int angle = table[i + 4];
			int reach = type < LevelData.spawnStats.length ? LevelData.spawnStats[type][1] : 0;
			// The reach ring grows to full size over the first 300 ms.
			int r = reach * Math.min(age, 300) / 300;
			g.setColor(MathUtil.lerpColor(0xFFFFFF, LEAF, age >> 2));
			switch (type) {
			case 2:
			case 4:
			case 5:
				if (age < 1000) {
					// 1024-step world direction (y down) to MIDP degrees (counter-clockwise from 3 o'clock)
					int degrees = (270 + (angle * 45 >> 7)) % 360;
					g.drawArc(sx - r, sy - r, r << 1, r << 1, degrees - 30, 60);
				}
				break;
			case 3:
			case 6:
				g.setColor(VINE_DARK);
				// Scaled by 4096, so the stalk is 8 px long.
				g.drawLine(sx, sy, sx + (MathUtil.sin(angle) * 8 >> 12), sy + (MathUtil.cos(angle) * 8 >> 12));
				g.fillRect(sx - 3, sy - 3, 6, 6);
				break;
			default:
				if (age < 1000) {
					g.drawArc(sx - r, sy - r, r << 1, r << 1, 0, 360);
				}
				break;
			}
			g.setColor(LEAF);
			g.fillArc(sx - 5, sy - 3, 10, 6, 0, 360);
		}
	}

	/** Placeholder art for one sprite, coloured by type group. */
	private static void paintEntity(Graphics g, Entity e, int sx, int sy) {
		int type = e.type;
		if (type == 5) {
			paintDot(g, sx, sy, 3, 0xFF8020);
		} else if (type >= 1 && type <= 9) {
			int r = e.isLarge() ? 18 : 6;
			boolean dim = type == 6 && !e.isArmed() || type == 8 && e.timer < 500;
			g.setColor(0xC00000);
			g.drawLine(sx - r - 3, sy - r - 3, sx + r + 3, sy + r + 3);
			g.drawLine(sx - r - 3, sy + r + 3, sx + r + 3, sy - r - 3);
			paintDot(g, sx, sy, r, dim ? 0x905050 : 0xE02020);
			if (e.hasFlag(32)) {
				g.setColor(0xFF9000);
				g.drawArc(sx - r - 5, sy - r - 5, r + 5 << 1, r + 5 << 1, 0, 360);
			}
		} else if (type >= 10 && type <= 19) {
			if (e.anchorX != Integer.MIN_VALUE) {
				g.setColor(0xFFFFFF);
				g.drawLine(sx, sy, e.anchorX - cameraX, e.anchorY - cameraY);
			}
			paintDot(g, sx, sy, type == 10 ? 3 : 5, CREATURE_COLOURS[Math.min(type - 10, CREATURE_COLOURS.length - 1)]);
			g.setColor(0xFFFFFF);
			g.fillRect(sx + 1, sy - 2, 2, 2);
		} else if (type >= 20 && type <= 29) {
			g.setColor(0xFFE020);
			g.fillRoundRect(sx - 5, sy - 5, 10, 10, 4, 4);
			g.setColor(PICKUP_MARKS[Math.min(type - 20, PICKUP_MARKS.length - 1)]);
			g.fillRect(sx - 2, sy - 2, 4, 4);
		} else if (type == 30) {
			g.setColor(0x8C5A2C);
			g.fillRect(sx - 13, sy - 7, 26, 15);
			g.setColor(0x6A2A14);
			g.fillRect(sx - 25, sy - 13, 12, 12);
			g.fillRect(sx + 13, sy + 1, 12, 12);
		} else if (type == 31) {
			int pulse = e.timer > 1024 ? MathUtil.sin(elapsedTotal) * 3 >> 12 : 0;
			paintDot(g, sx, sy, 26 + pulse, e.timer > 1024 ? 0xA020C0 : 0x703080);
		} else {
			paintDot(g, sx, sy, 5, 0x808080);
		}
	}

	/** Homing shots (shotData). */
	private static void paintShots(Graphics g) {
		int[] shots = VineGame.shotData;
		for (int i = 0; i < shots.length; i += 4) {
			if (shots[i] != Integer.MIN_VALUE) {
				int sx = (shots[i] >> 16) - cameraX;
				int sy = (shots[i + 1] >> 16) - cameraY;
				int a = shots[i + 2] >> 16;
				int colour = shots[i + 3] == 0 ? 0xFF8000 : 0x40E0FF;
				g.setColor(colour);
				g.drawLine(sx, sy, sx - (MathUtil.sin(a) * 7 >> 12), sy - (MathUtil.cos(a) * 7 >> 12));
				paintDot(g, sx, sy, 2, colour);
			}
		}
	}

	/** The vine's tip: the player box, golden while big, with a ring while repelling. */
	private static void paintPlayer(Graphics g) {
		int x = VineGame.playerX - cameraX;
		int y = VineGame.playerY - cameraY;
		int pw = VineGame.playerW;
		int ph = VineGame.playerH;
		boolean big = VineGame.powerMode == 2;
		boolean blink = VineGame.powerTimer < 1500 && (elapsedTotal >> 7 & 1) != 0;
		g.setColor(big && !blink ? 0xFFD040 : 0xB0FF40);
		g.fillArc(x, y, pw, ph, 0, 360);
		g.setColor(VINE_DARK);
		g.drawArc(x, y, pw - 1, ph - 1, 0, 360);
		if (VineGame.powerMode == 3) {
			int r = 20 + (elapsedTotal >> 5 & 7);
			g.setColor(0x80D0FF);
			g.drawArc(x + (pw >> 1) - r, y + (ph >> 1) - r, r << 1, r << 1, 0, 360);
		}
	}

	/** Health in four quarters, the score and (outside endless mode) a climb gauge. */
	private static void paintHud(Graphics g, int w, int h) {
		for (int i = 0; i < 4; i++) {
			// 16384 health per quarter, up to 10 px of bar each. Health 40960 fills 10, 10, 5 and
			// 0 px.
			int fill = Math.max(0, Math.min(16384, VineGame.health - (i << 14))) * 10 >> 14;
			g.setColor(0x203010);
			g.fillRect(4 + i * 13, 4, 12, 8);
			g.setColor(0x60E030);
			g.fillRect(5 + i * 13, 5, fill, 6);
		}
		BitmapFont font = VineGame.labelFont;
		String score = String.valueOf(VineGame.computeScore(false));
		font.drawString(g, score, w - 4 - font.stringWidth(score), 3, 20);

		if (!VineGame.endlessMode) {
			int total = Math.max(1, VineGame.startY - VineGame.goalY);
			// Climb progress is clamped to 0..total; the dot rises from the gauge's bottom.
			int done = Math.max(0, Math.min(total, VineGame.startY - VineGame.playerY));
			int top = 24;
			int len = h - 48;
			g.setColor(0x203010);
			g.fillRect(w - 7, top, 3, len);
			paintDot(g, w - 6, top + len - done * len / total, 3, 0xB0FF40);
		}
	}

	/** A text in a small dialog box, centred on (w / 2, y). */
	private static void paintBanner(Graphics g, String text, int w, int y) {
		BitmapFont font = VineGame.titleFont;
		int tw = font.stringWidth(text);
		int th = font.getHeight();
		drawDialogBox(g, (w - tw >> 1) - 10, y - (th >> 1) - 6, tw + 20, th + 12);
		font.drawString(g, text, w - tw >> 1, y + (th >> 1), 36);
	}

	private static void paintDot(Graphics g, int x, int y, int r, int colour) {
		g.setColor(colour);
		g.fillArc(x - r, y - r, r << 1, r << 1, 0, 360);
	}

	// ---------------------------------------------------------------- menus and transitions

	/** Dialog menus (centred box): the sound prompt (0x07) and the reset confirmation (0x0b). */
	public static boolean isDialogScreen(int screenKind) {
		return screenKind == 0x07 || screenKind == 0x0b;
	}

	/** Menu background: a green gradient with a vine on each side, the title band and, for dialogs, the box. */
	public static void drawBackdrop(Graphics g, int screenKind, int titleHeight) {
		int w = screenWidth;
		int h = screenHeight;
		for (int i = 0; i < 12; i++) {
			int y = i * h / 12;
			g.setColor(MathUtil.lerpColor(BACK_TOP, BACK_BOTTOM, i * 255 / 11));
			// Each band's height is the difference of the rounded edges, so the 12 bands fill h
			// exactly.
			g.fillRect(0, y, w, (i + 1) * h / 12 - y);
		}
		paintEdgeVine(g, 8, h, 0);
		paintEdgeVine(g, w - 9, h, 512);
		if (titleHeight > 0) {
			g.setColor(TITLE_BAND);
			g.fillRect(0, 0, w, titleHeight);
			g.setColor(VINE_DARK);
			g.drawLine(0, titleHeight, w, titleHeight);
		}
		if (isDialogScreen(screenKind)) {
			int ph = (h - GameView.getLineHeight()) * 90 / 100;
			// 158 px wide from x 9, centred on the 176 px screen.
			drawDialogBox(g, 9, h - ph >> 1, 158, ph);
		}
	}

	/** A swaying vertical vine with leaves at column x. */
	private static void paintEdgeVine(Graphics g, int x, int h, int phase) {
		int t = (elapsedTotal >> 3) + phase;
		int lastX = x;
		for (int y = 0; y <= h; y += 6) {
			int vx = x + (MathUtil.sin((y << 3) + t) * 4 >> 12);
			g.setColor(VINE_DARK);
			// The first segment starts 6 px above the screen, so the vine reaches the top.
			g.drawLine(lastX, y - 6, vx, y);
			if (y % 24 == 0) {
				g.setColor(LEAF);
				// A leaf every 24 px, on alternating sides.
				g.fillArc((y / 24 & 1) == 0 ? vx - 8 : vx, y - 3, 8, 5, 0, 360);
			}
			lastX = vx;
		}
	}

	/** Dialog box background, drawn under a Form of style 2. */
	public static void drawDialogBox(Graphics g, int x, int y, int w, int h) {
		// Smaller boxes would leave no room for the 2 px border.
		if (w <= 4 || h <= 4) {
			return;
		}
		g.setColor(VINE_DARK);
		g.fillRoundRect(x, y, w, h, 10, 10);
		g.setColor(0xFFF6D8);
		g.fillRoundRect(x + 2, y + 2, w - 4, h - 4, 8, 8);
	}

	/**
	 * The lower sky: the caller has filled the screen above the horizon y1 with colour; this fills the rest,
	 * from colour at y1 to a pale haze at the bottom, and lays a row of tiles along y2 (the callers pass
	 * the horizon for both).
	 */
	public static void drawBand(Graphics g, int y1, int y2, AnimatedSprite tiles, int colour) {
		int w = screenWidth;
		int h = screenHeight;
		for (int y = Math.max(y1, 0); y < h; y += 8) {
			// The loop runs only when y1 < h, so the divisor is positive. The blend goes from
			// colour at y1 to 160/255 white at the bottom.
			g.setColor(MathUtil.lerpColor(colour, 0xFFFFFF, (y - y1) * 160 / (h - y1)));
			g.fillRect(0, y, w, 8);
		}
		if (tiles != null && tiles.getWidth() > 0) {
			for (int x = 0; x < w; x += tiles.getWidth()) {
				tiles.paint(g, x, y2);
			}
		}
	}

	/**
	 * A closing iris: cover 0 leaves the screen clear, 0x10000 covers it in black. The edge of the
	 * opening around (cx, cy) ripples with t.
	 */
	public static void drawOverlay(Graphics g, int cover, int cx, int cy, int t) {
		if (cover <= 0) {
			return;
		}
		int w = screenWidth;
		int h = screenHeight;
		g.setColor(0x000000);
		if (cover >= 0x10000) {
			g.fillRect(0, 0, w, h);
			return;
		}
		// Farthest corner plus 4 px, so a small cover still leaves the whole screen open.
		int maxR = MathUtil.approxDistance(Math.max(cx, w - cx), Math.max(cy, h - cy)) + 4;
		int r = maxR * (0x10000 - cover) >> 16;
		for (int y = 0; y < h; y += 4) {
			// Each 4 px row is measured at its centre. The opening's edge ripples by up to 3 px.
			int dy = y + 2 - cy;
			int half = dy * dy < r * r ? isqrt(r * r - dy * dy) + (MathUtil.sin((y << 3) + (t << 2)) * 3 >> 12) : 0;
			if (half <= 0) {
				g.fillRect(0, y, w, 4);
			} else {
				g.fillRect(0, y, cx - half, 4);
				g.fillRect(cx + half, y, w - cx - half, 4);
			}
		}
	}

	/**
	 * Floor square root built bit by bit from 1024, so the result is at most 2047. For 50 it
	 * returns 7.
	 */
	private static int isqrt(int n) {
		int r = 0;
		for (int b = 1 << 10; b > 0; b >>= 1) {
			if ((r + b) * (r + b) <= n) {
				r += b;
			}
		}
		return r;
	}

	/**
	 * The world intro (screen 0x22, driven by VineGame.updateWorldIntro): stage 0 grows a vine and spells the
	 * world name, stage 1 opens the world dialog, stage 2 closes the iris before the game starts.
	 */
	public static void paintWorldIntro(Graphics g) {
		int w = screenWidth;
		int h = screenHeight;
		int world = VineGame.currentWorld;
		int stage = VineGame.introStage;
		int t = VineGame.stateTimer;
		for (int i = 0; i < 12; i++) {
			int y = i * h / 12;
			g.setColor(MathUtil.lerpColor(SKY_HIGH[world], SKY_LOW[world], i * 255 / 11));
			g.fillRect(0, y, w, (i + 1) * h / 12 - y);
		}
		g.setColor(GROUND);
		g.fillRect(0, h - 16, w, 16);

		int full = h * 2 / 3;
		// Stage 0 grows the vine to 2/3 of the height over 2000 ms; stage 2 keeps growing 1 px per
		// 16 ms.
		int length = stage == 0 ? Math.min(t, INTRO_GROW_MS) * full / INTRO_GROW_MS : full;
		if (stage == 2) {
			length += t >> 4;
		}
		paintSprout(g, w >> 1, h - 16, length);

		String name = getWorldName(world);
		BitmapFont font = VineGame.titleFont;
		int shown = stage == 0 ? name.length() * Math.min(t, 1500) / 1500 : name.length();
		// Centred on the full name's width, so letters don't shift as more of them appear.
		font.drawString(g, name.substring(0, shown), w - font.stringWidth(name) >> 1, h / 5, 36);

		if (stage == 1 && VineGame.dialog != null) {
			// The box scales up over 512 ms; its text is painted only at full size.
			int sc = (Math.min(t, 512) << 16) / 512;
			int pw = VineGame.dialogWidth * sc >> 16;
			int ph = VineGame.dialogHeight * sc >> 16;
			int ox = w - pw >> 1;
			int oy = h - ph >> 1;
			drawDialogBox(g, ox, oy, pw, ph);
			if (sc >= 0x10000) {
				VineGame.dialog.paint(g, ox, oy);
			}
		}
		if (stage == 2) {
			// Cover reaches 0xB000 after 3000 ms and stops there, short of full black.
			drawOverlay(g, Math.min(t, 3000) * 0xB000 / 3000, w >> 1, h >> 1, VineGame.levelTimer >> 3);
		}
	}

	/** A vine of alternating arcs growing up from (x, y), with a leaf at each joint. */
	private static void paintSprout(Graphics g, int x, int y, int length) {
		int heading = UP;
		int curl = 16;
		while (length > 0) {
			int l = Math.min(length, 40);
			g.setColor(VINE_DARK);
			trace(g, x, y, heading, l, curl, 0, 0);
			x = swingX;
			y = swingY;
			// Continues from the arc's end direction (heading + curl * length / 10), so joints
			// have no kink.
			heading += curl * l / 10;
			curl = -curl;
			length -= l;
			g.setColor(LEAF);
			// curl has already flipped, so the leaf side alternates with the bends.
			g.fillArc(curl > 0 ? x - 9 : x + 1, y - 3, 9, 6, 0, 360);
		}
	}

	/** Loading frame: the menu backdrop, a sprout that grows with the progress and a progress bar. */
	public static void paintFrame(Graphics g, int percent) {
		int w = screenWidth;
		int h = screenHeight;
		percent = Math.max(0, Math.min(100, percent));
		drawBackdrop(g, -1, 0);
		int bw = w * 3 / 5;
		int bx = w - bw >> 1;
		int by = h * 3 / 4;
		// At 100 percent the sprout is 2/5 of the height, 81 px on a 204 px screen.
		paintSprout(g, w >> 1, by - 4, percent * h / 250);
		g.setColor(VINE_DARK);
		g.fillRect(bx - 2, by - 2, bw + 4, 10);
		g.setColor(VINE_YOUNG);
		g.fillRect(bx, by, bw * percent / 100, 6);
	}

	/** World name, world 0..6. */
	public static String getWorldName(int world) {
		// World 0..6 maps to strings 115..121.
		return GameView.getString(115 + world);
	}
}
