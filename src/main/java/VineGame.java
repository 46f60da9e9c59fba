/*
 * Runs the play session of a game in which a tip grows a chain of curved segments up a tiled map
 * while sprites, moving enemies and pickups interact with it, and stores the player's progress.
 * resetLevel parses one level record from a packed binary resource into flat int arrays:
 * entityData (13 ints per spawn area), enemyData (24 per moving enemy), objectData, spawnTable (7
 * per leaf spawn), trailData (8 per segment) and shotData (4 per shot). tick then drives a state
 * machine: it applies a pending state change first, then a queued command key, then steps the
 * current state at most once per 16 ms. handleKey folds key presses into bitmasks that tick reads.
 * resetLevel must run before a level is played, because it builds the leaf tables and enemy arrays
 * that tick indexes. Positions, health and shots use 16 fractional bits, angles use 1024 units per
 * turn, and MathUtil.sin results are scaled by 4096.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class VineGame {
	/**
	 * The four tables below are indexed by growthStyle 0..6: the curl returned by getCurl, the
	 * milliseconds a full charge takes, the segment length scale, and the heading step used by
	 * computeNextHeading.
	 */
	private static int[] curlAmounts = new int[] { 13, 16, 12, 13, 2, 2, 8 };
	private static int[] chargeTimes = new int[] { 2400, 2200, 1900, 1800, 2100, 1800, 1900 };
	private static int[] lengthScales = new int[] { 150, 130, 125, 125, 125, 125, 150 };
	private static int[] headingOffsets = new int[] { -102, -25, 204, 230, 76, -307, 51 };
	/**
	 * String ids read by updateWorldIntro: entries 0..5 are used for worlds 1..6 as the first
	 * dialog text, and entries 6..11 as the action text, so world 0 has no intro.
	 */
	private static int[] worldIntroTexts = new int[] { 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114 };
	public static boolean introSeen;
	public static boolean endingSeen;
	public static int worldIntrosSeen;
	/**
	 * paint draws the level only after resetLevel has finished parsing, and resetLevel clears this
	 * flag at its start.
	 */
	private static boolean levelLoaded;
	/**
	 * paint skips drawing for one frame after this is cleared, which happens on every state change
	 * or reload.
	 */
	private static boolean viewActive;
	public static boolean endlessMode;
	private static int highScore;
	private static int scoreBackup;
	public static long currentTime;
	private static long lastTime;
	public static int stateTimer;
	private static boolean invincible;
	/**
	 * Bitmasks of mapped keys: 42 sets 64, 48 sets 32, 50 sets 4, 52 sets 1, 53 sets 16, 54 sets 2
	 * and 56 sets 8, with 16 acting as the fire and confirm key. A press that is released before
	 * the next tick is lost.
	 */
	private static int keysPressed;
	private static int keysHeld;
	/**
	 * Set when fire is pressed but the segment is still too short, so the launch is retried on
	 * later frames without another press.
	 */
	private static boolean launchPending;
	private static int hitCount;
	/**
	 * A command key queued by handleKey with action 3. tick copies it to currentKey and clears it;
	 * -1 means nothing is queued.
	 */
	private static int pendingKey = -1;
	private static int currentKey = -1;
	public static boolean debugMode;
	private static boolean showDebug;
	private static boolean labelsPending;
	private static boolean okLabelShown;
	private static int kills;
	private static int elapsedMs;
	public static BitmapFont bodyFont;
	public static BitmapFont labelFont;
	public static BitmapFont titleFont;
	public static boolean needsInit;
	public static boolean oneTimeTextShown;
	/**
	 * Six leaf ids per world copied from LevelData.worldLeaves, where -1 marks an empty slot,
	 * together with their angles in degrees.
	 */
	private static int[] leafSlots;
	private static int[] leafSlotAngles;
	/**
	 * Per-level records for all 42 levels; they are persisted by saveProgress and kept as best
	 * values across plays.
	 */
	public static int[] levelScores = new int[42];
	private static byte[] levelStars = new byte[42];
	/**
	 * Stars earned on the last completed level, shown on the result screen.
	 */
	private static int starRating;
	private static boolean[] levelDone = new boolean[42];
	public static int maxLevel;
	public static int currentLevel;
	public static int currentWorld;
	public static int levelInWorld;
	private static int worldSize;
	/**
	 * Chosen per world in resetLevel (always 0 in endless mode); it selects the curl, charge time,
	 * length and heading behaviour.
	 */
	public static int growthStyle;
	/**
	 * Zeroed on every frame in which the charge is not yet full, so it measures how long the
	 * charge has been held at full.
	 */
	public static int levelTimer;
	public static boolean isAtVineStart;
	/**
	 * Set when finishing the furthest unlocked level moves maxLevel into a new world; the save
	 * happens when the player continues from the results.
	 */
	private static boolean pendingSave;
	/**
	 * nextState -1 means no change is pending; tick switches currentState to nextState at the
	 * start of the next frame and consumes that frame.
	 */
	public static int currentState;
	private static int nextState;
	public static int startX;
	public static int startY;
	public static int playerX;
	public static int playerY;
	public static int playerW;
	public static int playerH;
	/**
	 * Index into leafThresholds of the next leaf to drop during the current charge; reset to 0
	 * after each segment.
	 */
	private static int nextLeaf;
	private static int spawnCount;
	/**
	 * Starts at 65536000, drops by 13107200 on each kill, and is clamped between 13107200 and
	 * 65536000.
	 */
	private static int heatLevel;
	/**
	 * After one leaf is added, further addSpawn calls are ignored until tick clears this before
	 * the next threshold or segment; type 11 ignores the lock.
	 */
	private static boolean spawnLocked;
	private static int spawnSlot;
	/**
	 * Ring of 15 leaf records of 7 ints: type (0 when free), x, y, age in ms, facing angle, shots
	 * fired or kills credited, and sprites caught.
	 */
	public static int[] spawnTable;
	/**
	 * Health with 65536 as full; 22937 at the start of a level is about 35 percent.
	 */
	public static int health;
	private static int hurtTimer;
	private static int calmTimer;
	/**
	 * -1 means alive. When health drops below zero it is set to 0, and the next frame's dt makes
	 * it positive, which triggers the death handling.
	 */
	public static int deathTimer;
	private static int[] hitHistory;
	/**
	 * Power state set by pickups (1, 2 or 3) for powerTimer milliseconds; in mode 2 the hit box
	 * grows to 30 pixels and touches deal no damage.
	 */
	public static int powerMode;
	public static int powerTimer;
	/**
	 * Dynamic difficulty, persisted, kept between 65 and 150 with 100 as neutral. It rises by 5
	 * per completed level, falls by 10 per death, and scales harmful spawn counts in
	 * updateEntities.
	 */
	private static int difficulty;
	private static int difficultyAcc;
	private static int hitsTaken;
	private static int enemyCount;
	/**
	 * 24 ints per enemy: [0] kind (0 path, 1 circle), [1] easing, [2] pause ms, [3] speed, [4..13]
	 * up to five path points, [10..15] wave, radius and pulse for circles, [16] elapsed ms, [17]
	 * segment duration, [18] point index, [19,20] current position or offset, [21,22] extents,
	 * [23] id.
	 */
	private static int[] enemyData;
	/**
	 * Maps an enemy id byte from the level data to its base offset in enemyData; the ids must be
	 * below 32.
	 */
	public static int[] enemyIndex;
	private static int objectCount;
	/**
	 * Up to five periodic spawners of 3 ints: sprite type, vertical spacing, and the y at which
	 * the next sprite appears.
	 */
	private static int[] objectData;
	/**
	 * 150 spawn areas of 13 ints: [0] type (0 means free), [1..4] x, y, width, height, [5] sprites
	 * remaining, [6..9] map copy columns the area is live in (MIN_VALUE when unused), [10] linked
	 * enemy id, [12] launch angle.
	 */
	private static int[] entityData;
	/**
	 * The largest extents of any enemy linked to an area; updateEntities widens its column range
	 * by these so moving areas spawn before they show.
	 */
	private static int maxBoundX;
	private static int maxBoundY;
	/**
	 * The level is complete once the player box rises above this y; y decreases upward.
	 */
	public static int goalY;
	private static int mapWidth;
	public static int mapHeight;
	/**
	 * Number of tile rows; toWorldY subtracts it so the bottom row maps to y 0 and the map extends
	 * into negative y.
	 */
	private static int mapOffset;
	private static byte[] mapData;
	public static int tipX;
	public static int tipY;
	public static int heading;
	/**
	 * Milliseconds charged on the current segment, capped at chargeMax; it feeds getSegmentLength.
	 */
	private static int chargeTimer;
	public static int segmentCount;
	private static int sequence;
	/**
	 * Ring of 10 placed segments of 8 ints: heading, start x, start y, length, curl, sequence and,
	 * at [7], an age that grows to 1024 ms.
	 */
	public static int[] trailData;
	private static int trailIndex;
	private static int chargeBase;
	private static int chargeMax;
	public static int lengthScale;
	/**
	 * 20 shots of 4 ints: x and y with 16 fractional bits (both MIN_VALUE when free), heading
	 * shifted left 16 bits, and kind; shotTargets holds the target for the same index.
	 */
	public static int[] shotData;
	private static Entity[] shotTargets;
	private static int activeShots;
	private static int bonusPoints;
	public static int introStage;
	/**
	 * The world sizes add up to 42 levels, which sets the size of the per-level arrays.
	 */
	public static final int[] worldSizes = new int[] { 5, 5, 6, 6, 6, 7, 7 };
	/**
	 * Built by loadLeaves with ascending charge thresholds out of 256 and a final sentinel entry
	 * of 1024 that the charge can never reach.
	 */
	private static int[] leafThresholds;
	private static int[] leafTypes;
	private static int[] leafAngles;
	public static Form dialog;
	public static int dialogWidth;
	public static int dialogHeight;
	private static byte pauseFlag;
	/**
	 * newFlags holds the flags first set since the last clearFlags, so clearFlags can remove them
	 * from the persisted savedFlags.
	 */
	private static int newFlags;
	private static int savedFlags;

	static {
		byte[][] layoutPattern = new byte[][] { { 2, 1, 4, 0, 4, 0, 0 }, { 6, 0, 1, 4, 0, 0, 0 }, { 2, 4, 0, 1, 4, 0, 0 }, { 2, 0, 1, 0, 4, 0, 0 }, { 2, 0, 1, 0, 4, 0, 0 }, { 2, 0, 0, 4, 0, 0, 0 }, { 2, 0, 0, 4, 0, 0, 0 } };
		nextLeaf = 0;
		spawnCount = 0;
		// The sizes are record count times record width: 15 by 7 leaves, 100 by 4 hit records, 32
		// enemy ids, 5 by 3 spawners, 150 by 13 areas, 10 by 8 segments and 20 by 4 shots.
		spawnTable = new int[105];
		hitHistory = new int[400];
		enemyIndex = new int[32];
		objectData = new int[15];
		entityData = new int[1950];
		trailData = new int[80];
		shotData = new int[80];
		shotTargets = new Entity[20];
	}

	/**
	 * Builds the three bitmap fonts from glyph images and metric streams and registers them with
	 * Form. An IOException leaves any font not yet built at its previous value, and the text
	 * renderer is set either way.
	 */
	public static void initFonts() {
		try {
			Font f = Font.getFont(0, 0, 8);
			Image normalImage = GameView.loadImage(589825);
			Image focusImage = GameView.loadImage(524290);
			Image activeImage = GameView.loadImage(524288);
			bodyFont = new BitmapFont(normalImage, GameView.openStream(589826), f, 0, -1);
			labelFont = new BitmapFont(focusImage, GameView.openStream(589824), f, 0, -1);
			titleFont = new BitmapFont(activeImage, GameView.openStream(524289), f, 16776960, 0);
			Form.setFonts(titleFont, bodyFont, labelFont);
		} catch (IOException ioex) {
		}

		GameView.setTextRenderer(labelFont);
	}

	/**
	 * Rolls back the flags set since the last call. For example, with savedFlags 1, setFlag(2)
	 * makes it 3 and newFlags 2, and clearFlags brings it back to 1.
	 */
	public static void clearFlags() {
		savedFlags &= ~newFlags;
		newFlags = 0;
	}

	/**
	 * Clears all per-level state, then parses the current level's record and places the camera at
	 * the start point. It must run before tick plays a level, and tick calls it again for retries
	 * and for the next level.
	 */
	public final void resetLevel() {
		viewActive = false;
		okLabelShown = false;
		currentKey = -1;
		// Endless mode uses level index 42, which getWorld maps to world 6 and getLevelInWorld
		// maps to 0.
		if (endlessMode)
			currentLevel = 42;

		hitCount = 0;
		newFlags = 0;
		nextState = 0;
		elapsedMs = 0;
		kills = 0;
		levelLoaded = false;
		levelTimer = 0;
		nextLeaf = 0;
		spawnCount = 0;
		objectCount = 0;
		for (int i = 0; i < objectData.length; i++) {
			objectData[i] = 0;
		}

		// Empty trail records are marked by -1 in their first element.
		for (int i = 0; i < 80; i += 8) {
			for (int a = 0; a < 8; a++) {
				trailData[i + a] = 0;
			}

			trailData[i] = -1;
		}

		trailIndex = -1;
		tipX = startX;
		tipY = startY;
		chargeTimer = 0;
		segmentCount = 0;
		chargeMax = chargeTimes[growthStyle] * 10 / 10;
		chargeBase = chargeTimes[growthStyle] * 10 / 10;
		heading = 0;
		sequence = 1;

		// Column tags are MIN_VALUE so that updateEntities sees every area as not yet live in any
		// map copy.
		for (int i = 0; i < 1950; i += 13) {
			for (int a = 0; a < 13; a++) {
				entityData[i + a] = 0;
			}

			for (int j = 0; j < 4; j++) {
				entityData[i + 6 + j] = Integer.MIN_VALUE;
			}
		}

		for (int i = 0; i < 400; i += 4) {
			for (int a = 0; a < 4; a++) {
				hitHistory[i + a] = 0;
			}

			hitHistory[i] = Integer.MIN_VALUE;
		}

		resetTimer();
		heatLevel = 65536000;
		powerMode = 0;
		powerTimer = 0;

		for (int i = 0; i < 80; i += 4) {
			for (int a = 0; a < 4; a++) {
				shotData[i + a] = 0;
			}

			shotData[i] = Integer.MIN_VALUE;
			shotData[i + 1] = Integer.MIN_VALUE;
			shotData[i + 3] = 0;
		}

		activeShots = 0;
		stateTimer = 0;
		deathTimer = -1;
		health = 22937;
		// Below neutral difficulty the player starts with extra health: at difficulty 65 the bonus
		// is 35, adding 35 shifted left 15 then divided by 35, which is 32768, for 55705 in total;
		// at 99 it adds 936.
		if (!endlessMode && difficulty < 100) {
			int bonus = 35 - (difficulty - 65);
			health += (bonus << 15) / 35;
		}

		SpriteManager.initPool();
		// Called here for the current world and again after the start record sets growthStyle, so
		// lengthScale matches the final style.
		loadLeaves();
		Layout.reset();
		difficultyAcc = 0;
		hitsTaken = 0;

		for (int i = 0; i < 105; i++) {
			spawnTable[i] = 0;
		}

		spawnSlot = 0;
		// The level resource is read once and then cached for all later levels.
		if (mapData == null)
			mapData = GameView.readResource(131072);

		int level = currentLevel;
		goalY = Integer.MAX_VALUE;
		currentWorld = getWorld(level);
		levelInWorld = getLevelInWorld(level);
		worldSize = worldSizes[currentWorld];
		Layout.isLastLevel = levelInWorld + 1 == worldSize;

		// the resource starts with a table of big-endian offsets, one per level
		int header = 1 + (level << 2);
		// The offset stored in the level table is relative to the table entry itself. For level 2
		// the entry is at byte 9, and the record starts at 9 plus the stored value; the next four
		// bytes are then skipped.
		int a = header + (mapData[header + 3] & 255 | (mapData[header + 2] & 255) << 8 | (mapData[header + 1] & 255) << 16 | (mapData[header] & 255) << 24);
		a += 4;
		// Sizes are in 32-pixel tiles. For example, 20 columns by 100 rows gives a 640 by 3200
		// pixel map.
		int columns = (mapData[a++] & 255) << 8 | mapData[a++] & 255;
		int rows;
		mapOffset = rows = (mapData[a++] & 255) << 8 | mapData[a++] & 255;
		mapWidth = columns << 5;
		mapHeight = rows << 5;
		int enemiesLeft;
		// The two header bytes are added together, and each type 8 or 9 record uses up one of
		// these enemy slots.
		enemyCount = enemiesLeft = mapData[a++] + mapData[a++];
		if (enemiesLeft > 0) {
			enemyData = new int[enemyCount * 24];

			for (int i = 0; i < enemyData.length; i++) {
				enemyData[i] = Integer.MIN_VALUE;
			}

			for (int i = 0; i < 32; i++) {
				enemyIndex[i] = 0;
			}
		}

		// Each record is a type byte followed by a fixed-length payload that its case reads in
		// full; a record of an unknown type reads no payload.
		int recordCount = (mapData[a++] & 255) << 8 | mapData[a++] & 255;

		for (int record = 0; record < recordCount; record++) {
			byte recordType = mapData[a++];
			switch (recordType) {
			case 0:
				startX = ((mapData[a++] & 255) << 8 | mapData[a++] & 255) << 5;
				// The start row is taken one tile lower than stored, then converted to pixels like
				// every other row.
				startY = toWorldY(((mapData[a++] & 255) << 8 | mapData[a++] & 255) + 1);
				tipX = startX;
				tipY = startY;
				if (endlessMode) {
					growthStyle = 0;
				} else {
					switch (currentWorld) {
					case 0:
						growthStyle = 0;
						break;
					case 1:
						growthStyle = 3;
						break;
					case 2:
						growthStyle = 4;
						break;
					case 3:
						growthStyle = 6;
						break;
					case 4:
						growthStyle = 1;
						break;
					case 5:
						growthStyle = 2;
						break;
					default:
						growthStyle = 5;
						break;
					}
				}

				// A 16-bit heading multiplied by 4 through the shift pair.
				heading = ((mapData[a++] & 255) << 8 | mapData[a++] & 255) << 10 >> 8;

				for (int i = 0; i < 12; i++) {
					a++;
				}

				loadLeaves();
				break;
			case 1: {
				byte objType = mapData[a++];
				byte density = mapData[a++];
				// density must not be zero because it divides the map height; for example, a
				// 3200-pixel map with density 8 spawns a sprite every 400 pixels.
				int spacing = mapHeight / density;
				int slot = objectCount * 3;
				objectData[slot] = objType;
				objectData[slot + 1] = spacing;
				int offset = 0;
				if (endlessMode)
					offset = 30000;

				// The first spawn is placed half a spacing plus a random part of a spacing above y
				// 0, or above 30000 in endless mode, so periodic sprites start out of step with
				// each other.
				objectData[slot + 2] = -(spacing >> 1) - MathUtil.nextRandom() % (spacing == 0 ? 1 : spacing) + offset;
				objectCount++;
				break;
			}
			case 2:
			case 4:
			case 5: {
				byte entityType = mapData[a++];
				int slot = allocEntity(entityType);
				int x = ((mapData[a++] & 255) << 8 | mapData[a++] & 255) << 5;
				int y = toWorldY((mapData[a++] & 255) << 8 | mapData[a++] & 255);
				int cols = (mapData[a++] & 255) << 8 | mapData[a++] & 255;
				int rowsHigh = (mapData[a++] & 255) << 8 | mapData[a++] & 255;
				int w;
				int h;
				// An area one tile or smaller becomes a 1 by 1 point at the tile centre instead of
				// a spawn rectangle.
				if (cols <= 1 && rowsHigh <= 1) {
					x += 16;
					w = 1;
					y += 16;
					h = 1;
				} else {
					w = cols << 5;
					h = rowsHigh << 5;
				}

				byte count = mapData[a++];
				// A negative type keeps the area's geometry and count at zero, but the slot is
				// still taken and its enemy link is still read.
				if (entityType >= 0) {
					entityData[slot + 1] = x;
					entityData[slot + 2] = y;
					entityData[slot + 3] = w;
					entityData[slot + 4] = h;
					entityData[slot + 5] = endlessMode ? 0 : count;
				}

				// The enemy id that carries this area's sprites along an enemy's motion; 0 means
				// none.
				entityData[slot + 10] = mapData[a++];
				break;
			}
			case 3: {
				int slot = allocEntity(5);
				int x = ((mapData[a++] & 255) << 8 | mapData[a++] & 255) << 5;
				int y = toWorldY((mapData[a++] & 255) << 8 | mapData[a++] & 255);
				int cols = (mapData[a++] & 255) << 8 | mapData[a++] & 255;
				int rowsHigh = (mapData[a++] & 255) << 8 | mapData[a++] & 255;
				int w;
				int h;
				if (cols <= 1 && rowsHigh <= 1) {
					x += 16;
					w = 1;
					y += 16;
					h = 1;
				} else {
					w = cols << 5;
					h = rowsHigh << 5;
				}

				byte count = mapData[a++];
				entityData[slot + 1] = x;
				entityData[slot + 2] = y;
				entityData[slot + 3] = w;
				entityData[slot + 4] = h;
				entityData[slot + 5] = endlessMode ? 0 : count;
				// The launch angle byte is multiplied by 4 into angle units; updateEntities uses
				// it as the velocity direction for type 5 sprites.
				entityData[slot + 12] = mapData[a++] << 2;
				entityData[slot + 11] = 0;
				break;
			}
			case 6:
				for (int i = 0; i < 8; i++) {
					a++;
				}
				break;
			case 7:
				a++;
				a++;
				goalY = toWorldY((mapData[a++] & 255) << 8 | mapData[a++] & 255);
				break;
			case 8:
				// enemy moving along a list of up to five points
				if (enemiesLeft > 0) {
					// Enemy records fill enemyData from the last entry downward.
					enemiesLeft--;
					int j = enemiesLeft * 24;
					enemyData[j] = 0;
					enemyData[j + 16] = 0;
					enemyData[j + 23] = mapData[a++];
					enemyIndex[enemyData[j + 23]] = j;
					enemyData[j + 1] = mapData[a++];
					enemyData[j + 3] = mapData[a++];
					// A zero speed or pause byte becomes 1 so that tick never divides by zero. The
					// pause is stored in milliseconds, so a byte of 10 gives 500.
					if (enemyData[j + 3] == 0)
						enemyData[j + 3] = 1;

					enemyData[j + 2] = mapData[a++];
					if (enemyData[j + 2] == 0)
						enemyData[j + 2] = 1;

					enemyData[j + 2] *= 50;
					byte enemyPointCount;
					// At most five points fit in [4..13]; point pairs that are not written keep
					// the MIN_VALUE fill, which tick treats as the end of the path.
					if ((enemyPointCount = mapData[a++]) > 5)
						enemyPointCount = 5;

					for (int i = 0; i < enemyPointCount; i++) {
						int off = i << 1;
						enemyData[j + 4 + off] = ((mapData[a++] & 255) << 8 | mapData[a++] & 255) << 5;
						enemyData[j + 5 + off] = toWorldY((mapData[a++] & 255) << 8 | mapData[a++] & 255);
					}

					// Starting with point index -1, elapsed 0 and a MIN_VALUE duration, the first
					// tick finds the segment over and begins a pause. When the pause ends, the
					// index moves to 0 and movement toward point 1 starts.
					enemyData[j + 18] = -1;
					enemyData[j + 19] = enemyData[j + 4];
					enemyData[j + 20] = enemyData[j + 5];
					int minX = Integer.MAX_VALUE;
					int minY = Integer.MAX_VALUE;
					int maxX = Integer.MIN_VALUE;
					int maxY = Integer.MIN_VALUE;

					for (int i = 0; i < enemyPointCount; i++) {
						int off = i << 1;
						minX = Math.min(enemyData[j + 4 + off], minX);
						minY = Math.min(enemyData[j + 5 + off], minY);
						maxX = Math.max(enemyData[j + 4 + off], maxX);
						maxY = Math.max(enemyData[j + 5 + off], maxY);
					}

					// The extents of the path's bounding box, later used to widen an area's
					// visibility test.
					enemyData[j + 21] = maxX - minX;
					enemyData[j + 22] = maxY - minY;
				}
				break;
			case 9:
				// enemy circling with optional oscillation
				if (enemiesLeft > 0) {
					enemiesLeft--;
					int j = enemiesLeft * 24;

					// Circle records clear all 24 fields, so their unused path slots hold 0 rather
					// than MIN_VALUE.
					for (int i = 0; i < 24; i++) {
						enemyData[j + i] = 0;
					}

					enemyData[j] = 1;
					enemyData[j + 16] = 0;
					enemyData[j + 23] = mapData[a++];
					enemyIndex[enemyData[j + 23]] = j;
					enemyData[j + 3] = mapData[a++];
					// Radius byte multiplied by 4; the extents are set to the radius.
					enemyData[j + 14] = mapData[a++] << 5 >> 3;
					enemyData[j + 15] = mapData[a++];
					enemyData[j + 10] = mapData[a++];
					enemyData[j + 11] = mapData[a++];
					enemyData[j + 12] = mapData[a++];
					enemyData[j + 13] = mapData[a++];
					enemyData[j + 21] = enemyData[j + 14];
					enemyData[j + 22] = enemyData[j + 14];
				}
				break;
			default:
				break;
			}
		}

		// Without a goal record, the goal is the top edge of the map, since toWorldY of row 0 is
		// -mapHeight.
		if (goalY == Integer.MAX_VALUE)
			goalY = -mapHeight;

		// In endless mode the start is raised by 30000 and the goal is at -30005, a climb at which
		// computeScore would reach 1200.
		if (endlessMode)
			goalY = -30005;

		maxBoundX = 0;
		maxBoundY = 0;

		// maxBoundX and maxBoundY take the largest extents of any enemy linked to an occupied
		// area.
		for (int i = 0; i < 1950; i += 13) {
			if (entityData[i] != 0 && entityData[i + 10] != 0) {
				int base = enemyIndex[entityData[i + 10]];
				if (maxBoundX < enemyData[base + 21]) {
					maxBoundX = enemyData[base + 21];
				}

				if (maxBoundY < enemyData[base + 22]) {
					maxBoundY = enemyData[base + 22];
				}
			}
		}

		levelLoaded = true;
		Layout.setCamera(startX, startY, Layout.screenWidth >> 1, Layout.screenHeight >> 1);
	}

	/**
	 * Clears viewActive so that nothing is drawn while the layout loads this step.
	 */
	public static void loadGameStep(int i) {
		viewActive = false;
		Layout.loadGameStep(i);
	}

	/**
	 * Returns 0 on most frames. It returns 1 for command key 9, 3 when key 13 is taken on a retry
	 * or endless result screen, 7 after restarting the level, and 5 after moving to the next level
	 * or confirming state 9.
	 */
	public final int tick(int frameTime) {
		// A state change takes up the whole frame. Entering state 3 saves progress, and in endless
		// mode it first keeps the old high score for the result screen and then raises it.
		if (nextState != -1) {
			stateTimer = 0;
			currentState = nextState;
			nextState = -1;
			viewActive = false;
			if (currentState == 3) {
				if (endlessMode) {
					scoreBackup = highScore;
					int score = computeScore(false);
					if (highScore < score) {
						highScore = score;
					}
				}

				saveProgress();
			}

			pauseFlag = 0;
			clearInput();
			showStateLabels();
			return 0;
		}

		if (labelsPending) {
			showStateLabels();
			labelsPending = false;
		}

		if (pendingKey != -1) {
			int key;
			currentKey = key = pendingKey;
			clearInput();
			if (key == 9) {
				return 1;
			}
		}

		int diff;
		// Frames are stepped at most every 16 ms, and dt is capped at 200 ms, so a 500 ms stall
		// advances the game by only 200 ms.
		if ((diff = (int) ((currentTime = System.currentTimeMillis()) - lastTime)) >= 16) {
			int dt = Math.min(diff, 200);
			lastTime = currentTime;
			stateTimer += dt;
			switch (currentState) {
			case 0: {
				if (debugMode && (keysPressed & 64) != 0) {
					invincible = !invincible;
					keysPressed &= ~64;
				}

				elapsedMs += dt;
				levelTimer += dt;
				if (enemyCount != 0) {
					for (int e = 0; e < enemyCount; e++) {
						int base = e * 24;
						switch (enemyData[base]) {
						case 0: {
							// negative progress is the pause before the next segment
							if (enemyData[base + 16] < 0) {
								enemyData[base + 16] += dt;
								// When the pause runs out, the enemy moves to the next point, and
								// it wraps to point 0 when that point slot holds MIN_VALUE.
								if (enemyData[base + 16] >= 0) {
									enemyData[base + 18]++;
									int point = enemyData[base + 18] << 1;
									if (enemyData[base + 4 + point] == Integer.MIN_VALUE && enemyData[base + 5 + point] == Integer.MIN_VALUE) {
										enemyData[base + 18] = 0;
										point = 0;
									}

									int fromX = enemyData[base + 4 + point];
									int fromY = enemyData[base + 5 + point];
									int toX = enemyData[base + 4 + point + 2];
									int toY = enemyData[base + 5 + point + 2];
									if (toX == Integer.MIN_VALUE && toX == Integer.MIN_VALUE) {
										toX = enemyData[base + 4];
										toY = enemyData[base + 5];
									}

									// Duration in ms is distance times 1000 divided by twice the
									// speed byte. For example, 200 pixels at byte 50 (speed 100)
									// takes 2000 ms.
									int distance = MathUtil.approxDistance(toX - fromX, toY - fromY);
									enemyData[base + 16] = 0;
									int speed;
									if ((speed = enemyData[base + 3] << 5 >> 4) == 0) {
										speed = 1;
									}

									enemyData[base + 17] = distance * 1000 / speed;
								}
								break;
							}

							enemyData[base + 16] += dt;
							// When a segment finishes, the elapsed time goes negative by the pause
							// length, which starts the wait before the next segment.
							if (enemyData[base + 16] > enemyData[base + 17]) {
								enemyData[base + 16] = -enemyData[base + 2];
								break;
							}

							// Easing uses a quarter sine wave: phase runs from 0 to about 256 over
							// the duration, so at half time the enemy is about 71 percent along
							// the segment.
							int easing = enemyData[base + 1] << 1;
							int point = enemyData[base + 18] << 1;
							int fromX = enemyData[base + 4 + point];
							int fromY = enemyData[base + 5 + point];
							int toX = enemyData[base + 4 + point + 2];
							int toY = enemyData[base + 5 + point + 2];
							if (toX == Integer.MIN_VALUE && toX == Integer.MIN_VALUE) {
								toX = enemyData[base + 4];
								toY = enemyData[base + 5];
							}

							int dx = toX - fromX;
							int dy = toY - fromY;
							int duration;
							if ((duration = enemyData[base + 17]) == 0) {
								duration = 1;
							}

							int offX;
							int offY;
							if (easing == 0) {
								offX = dx * enemyData[base + 16] / duration;
								offY = dy * enemyData[base + 16] / duration;
							} else {
								int phase = (enemyData[base + 16] * 1023 >> 2) / duration;
								offX = dx * MathUtil.sin(phase) >> 12;
								offY = dy * MathUtil.sin(phase) >> 12;
							}

							enemyData[base + 19] = fromX + offX;
							enemyData[base + 20] = fromY + offY;
							break;
						}
						// A circling enemy's spin and pulse rates are centred on 64, so a byte of
						// 64 means no rotation or no pulse. A pulse changes the radius by up to
						// half of it.
						case 1: {
							int radius = enemyData[base + 14];
							int spin = enemyData[base + 3] - 64;
							enemyData[base + 16] += dt;
							int time = enemyData[base + 16];
							int pulse;
							if ((pulse = enemyData[base + 15] - 64) != 0) {
								radius += (radius >> 1) * MathUtil.sin(time * pulse >> 6) >> 12;
							}

							int waveX = enemyData[base + 10] - 64;
							int ampX = enemyData[base + 11];
							int waveY = enemyData[base + 12] - 64;
							int ampY = enemyData[base + 13];
							int offX = 0;
							if (waveX != 0 && ampX != 0) {
								offX = MathUtil.sin(time * waveX >> 6) * ampX >> 12;
							}

							int offY = 0;
							if (waveY != 0 && ampY != 0) {
								offY = MathUtil.cos(time * waveY >> 6) * ampY >> 12;
							}

							// For circles, [19,20] is an offset that updateEntityPosition adds to
							// the sprite's origin; for path enemies, it is an absolute point.
							enemyData[base + 19] = offX + (MathUtil.sin(time * spin >> 6) * radius >> 12);
							enemyData[base + 20] = offY + (MathUtil.cos(time * spin >> 6) * radius >> 12);
							break;
						}
						default:
							break;
						}
					}
				}

				// On the first level of each world, growth waits 2 seconds before charging starts.
				if (levelInWorld != 0 || stateTimer >= 2000) {
					if (debugMode && (keysPressed & 4) != 0) {
						showDebug = !showDebug;
						keysPressed &= ~4;
					}

					if (chargeTimer < chargeMax) {
						levelTimer = 0;
					}

					int cycle = chargeTimes[growthStyle] * 10 / 10;
					if (chargeBase > cycle) {
						chargeBase = cycle;
					}

					// A leaf is dropped when the charge passes its threshold out of 256 of
					// chargeMax. For example, threshold 179 with chargeMax 2400 fires at about
					// 1678 ms. The 1024 sentinel needs four full charges, so nextLeaf stops there.
					int threshold = leafThresholds[nextLeaf];
					int over = chargeTimer - (threshold * chargeMax >> 8);
					if (over > 0) {
						int speed = getSegmentLength();
						int angle = Layout.aimAngle(heading, speed + (speed >> 1), getCurl());
						spawnLocked = false;
						addSpawn(leafTypes[nextLeaf], playerX, playerY, angle + leafAngles[nextLeaf]);
						nextLeaf++;
					}

					// Fire only takes effect after more than 100 ms of charge, either from a fresh
					// press or from a launch that is still pending.
					if ((chargeTimer = Math.min(chargeTimer + dt, chargeMax)) > 100 && ((keysPressed & 16) != 0 || launchPending)) {
						if (pauseFlag == 2 && pauseFlag != 0 && pauseFlag != 3) {
							pauseFlag = 3;
						}

						if (currentState == 0) {
							hitCount++;
						}

						launchPending = false;
						int speed = getSegmentLength();
						int reach;
						// A segment needs a length over 30; otherwise the launch stays pending and
						// is tried again on the next frames.
						if ((reach = getFixableLength()) > 0) {
							spawnLocked = false;
							nextLeaf = 0;
							int direction = getCurl();
							if (++trailIndex >= 10) {
								trailIndex = 0;
							}

							// The segment's start state goes into the trail ring before the tip
							// moves, and the ring wraps after 10 records.
							int slot = trailIndex << 3;
							trailData[slot] = heading;
							trailData[slot + 1] = tipX;
							trailData[slot + 2] = tipY;
							trailData[slot + 3] = speed;
							trailData[slot + 4] = direction;
							trailData[slot + 5] = sequence;
							trailData[slot + 7] = 0;
							chargeMax = chargeTimes[growthStyle] * 10 / 10;
							Layout.computeSwing(tipX, tipY, heading, speed, getCurl());
							Layout.playEffect(1);
							Layout.computeSwing(tipX, tipY, heading, reach, getCurl());
							// The tip moves to the far end of the new segment, as computed by
							// Layout.computeSwing.
							tipX = Layout.swingX;
							tipY = Layout.swingY;
							int tolerance = chargeTimes[growthStyle] * 10 / 10 / 8;
							int deviation = Math.abs(chargeTimer - (chargeMax - chargeMax / 3)) - tolerance;
							chargeBase += deviation >> 1;
							chargeBase = chargeTimes[growthStyle] * 10 / 10;
							chargeTimer = 0;
							// segmentCount is raised before computeNextHeading, so getCurl inside
							// it already uses the next segment's parity.
							segmentCount++;
							heading = computeNextHeading(speed, heading);
						} else {
							launchPending = true;
						}

						keysPressed = 0;
					}

					// The camera follows the end of the segment being charged, keeping it at three
					// quarters of the screen height.
					Layout.computeSwing(tipX, tipY, heading, getFixableLength(), getCurl());
					Layout.scrollTo(Layout.swingX, Layout.swingY, Layout.screenWidth >> 1, Layout.screenHeight * 3 >> 2);
				}

				// The player hit box is centred on the end of the charging segment: 10 pixels
				// square, or 30 in power mode 2.
				int boxW = 10;
				int boxH = 10;
				if (powerMode == 2) {
					boxW = 30;
					boxH = 30;
				}

				Layout.computeSwing(tipX, tipY, heading, getSegmentLength(), getCurl());
				playerX = Layout.swingX - (boxW >> 1);
				playerY = Layout.swingY - (boxH >> 1);
				playerW = boxW;
				playerH = boxH;
				SpriteManager.updateAll(dt);
				SpriteManager.checkHits(playerX, playerY, playerW, playerW);
				Layout.update(dt);

				int spawnLine = Layout.cameraY - 70;
				int obstacleInfo = 0;
				for (int obstacleIndex = 0; obstacleIndex < objectCount; obstacleIndex++) {
					if (objectData[obstacleInfo + 2] > spawnLine) {
						int safeWidth = Layout.viewWidth == 0 ? 1 : Layout.viewWidth;
						Entity sprite;
						if ((sprite = SpriteManager.spawn(objectData[obstacleInfo], Layout.cameraX + MathUtil.nextRandom() % safeWidth, spawnLine)) != null) {
							sprite.setFlag(2, true);
						}

						objectData[obstacleInfo + 2] = spawnLine - objectData[obstacleInfo + 1];
					}

					obstacleInfo += 3;
				}

				// After an endless score of 250, the first spawner of type 1..9 or 31..39 (30
				// excluded) is switched to type 31, one spawner per frame.
				if (endlessMode && computeScore(false) > 250) {
					obstacleInfo = 0;

					for (int obstacleIndex = 0; obstacleIndex < objectCount; obstacleIndex++) {
						int objType = objectData[obstacleInfo];
						boolean followUp = objType >= 1 && objType <= 9 || objType >= 30 && objType <= 39;
						if (followUp && objType != 30) {
							objectData[obstacleInfo] = 31;
							break;
						}

						obstacleInfo += 3;
					}
				}

				for (int i = 0; i < 80; i += 8) {
					if (trailData[i + 7] < 1024) {
						trailData[i + 7] = Math.min(1024, trailData[i + 7] + dt);
					}
				}

				int areaW = Layout.viewWidth + 100 + 100;
				int areaH = Layout.viewHeight + 100 + 100;
				int spriteCount = SpriteManager.getCount();
				Entity[] list = SpriteManager.getSprites();

				for (int leaf = 0; leaf < 105; leaf += 7) {
					int leafType;
					if ((leafType = spawnTable[leaf]) != 0) {
						int leafX = spawnTable[leaf + 1];
						int leafY = spawnTable[leaf + 2];
						// A leaf more than 100 pixels outside the view is freed, but it is still
						// processed for the rest of this frame.
						if (!MathUtil.rectsOverlap(-100, -100, areaW, areaH, leafX - Layout.cameraX, leafY - Layout.cameraY, 1, 1)) {
							spawnTable[leaf] = 0;
						}

						spawnTable[leaf + 3] += dt;
						// spawnStats[type][3] is a leaf's capacity; the leaf stays active while
						// either its shots or kills, or its catches, are below it.
						if (LevelData.spawnStats[spawnTable[leaf]][3] > spawnTable[leaf + 5] || LevelData.spawnStats[spawnTable[leaf]][3] > spawnTable[leaf + 6]) {
							switch (leafType) {
							// These leaf types catch any free, catchable sprite with flag 1 within
							// the sprite's radius plus the leaf's range. A cheap per-axis test
							// runs before approxDistance, and each catch anchors the sprite to the
							// leaf until capacity is reached.
							case 1:
							case 7:
							case 10:
							case 11:
								for (int n = 0; n < spriteCount; n++) {
									if ((list[n].flags & 1) != 0 && list[n].isCatchable() && list[n].anchorX == Integer.MIN_VALUE && list[n].anchorY == Integer.MIN_VALUE) {
										int ex = list[n].posX >> 16;
										int ey = list[n].posY >> 16;
										int dist = list[n].radius + LevelData.spawnStats[leafType][1];
										int dx = leafX - ex;
										int dy = leafY - ey;
										if ((dx < 0 ? -dx : dx) < dist || (dy < 0 ? -dy : dy) < dist) {
											if (MathUtil.approxDistance(dx, dy) < dist) {
												spawnTable[leaf + 6]++;
												if (LevelData.spawnStats[spawnTable[leaf]][3] >= spawnTable[leaf + 6]) {
													list[n].spawnRef = leaf;
													list[n].anchorX = leafX;
													list[n].anchorY = leafY;
													list[n].originX = ex;
													list[n].originY = ey;
													list[n].anchorTime = 0;
												}
											}
										}
									}
								}
								break;
							case 2:
							case 4:
							case 5:
								for (int n = 0; n < spriteCount; n++) {
									if ((list[n].flags & 1) != 0 && list[n].isCatchable() && list[n].anchorX == Integer.MIN_VALUE && list[n].anchorY == Integer.MIN_VALUE) {
										int ex = list[n].posX >> 16;
										int ey = list[n].posY >> 16;
										int dx = ex - leafX;
										int dy = ey - leafY;
										int dist = list[n].radius + LevelData.spawnStats[leafType][1];
										int distance;
										if (((dx < 0 ? -dx : dx) < dist || (dy < 0 ? -dy : dy) < dist) && (distance = MathUtil.approxDistance(dx, dy)) < dist) {
											if (distance == 0) {
												distance = 1;
											}

											// Unit direction scaled to 256, compared with the
											// leaf's facing scaled to 255. For example, with
											// spawnStats[2] at 128 the dot product must exceed
											// 127, which is about 60 degrees either side.
											int nx = (dx << 8) / distance;
											int ny = (dy << 8) / distance;
											// only sprites inside the cone facing the spawn angle are caught
											if (nx * (MathUtil.sin(spawnTable[leaf + 4]) * 255 >> 12) + ny * (MathUtil.cos(spawnTable[leaf + 4]) * 255 >> 12) >> 8 > 255 - LevelData.spawnStats[leafType][2]) {
												spawnTable[leaf + 6]++;
												if (LevelData.spawnStats[spawnTable[leaf]][3] >= spawnTable[leaf + 6]) {
													list[n].spawnRef = leaf;
													list[n].anchorX = leafX;
													list[n].anchorY = leafY;
													list[n].originX = ex;
													list[n].originY = ey;
													list[n].anchorTime = 0;
												}
											}
										}
									}
								}
								break;
							case 3:
							case 6: {
								// One shot is due per 250 ms of the leaf's age, and only while
								// that count stays below the leaf's capacity.
								int due = spawnTable[leaf + 3] / 250;
								if (spawnTable[leaf + 5] < due && due < LevelData.spawnStats[leafType][3]) {
									int angle = spawnTable[leaf + 4];
									int targetParam = LevelData.spawnStats[leafType][2];
									int rangeParam = LevelData.spawnStats[leafType][1];
									int kind = leafType == 3 ? 0 : 1;
									int fixedY = leafY << 16;
									int fixedX = leafX << 16;
									int pth = 0;
									boolean launched = false;

									// take the first free path slot
									for (int slot = 0; slot < 80; slot += 4) {
										if (shotData[slot] != Integer.MIN_VALUE || shotData[slot + 1] != Integer.MIN_VALUE) {
											pth++;
											continue;
										}

										int vx = MathUtil.sin(angle) >> 4;
										int vy = MathUtil.cos(angle) >> 4;
										shotTargets[pth] = SpriteManager.findTarget(fixedX >> 16, fixedY >> 16, vx, vy, targetParam, rangeParam);
										if (shotTargets[pth] != null) {
											for (int k = 0; k < 4; k++) {
												shotData[slot + k] = 0;
											}

											shotData[slot] = fixedX;
											shotData[slot + 1] = fixedY;
											shotData[slot + 2] = angle << 16;
											shotData[slot + 3] = kind;
											activeShots++;
											launched = true;
										}
										break;
									}

									// A shot counts only when a target was found; otherwise the
									// leaf tries again on the next frame.
									if (launched) {
										spawnTable[leaf + 5]++;
									}
								}
								break;
							}
							default:
								break;
							}
						}
					}
				}

				if (activeShots != 0) {
					int pth = 0;

					for (int shot = 0; shot < 80; shot += 4) {
						int fixedX = shotData[shot];
						int fixedY = shotData[shot + 1];
						if (fixedX != Integer.MIN_VALUE && fixedY != Integer.MIN_VALUE) {
							int px = fixedX >> 16;
							int py = fixedY >> 16;
							Entity target;
							if ((target = shotTargets[pth]) == null) {
								// A shot without a target flies straight along its heading at a
								// quarter of the tracking speed.
								int moveX = MathUtil.sin(shotData[shot + 2] >> 16) * 10 * dt >> 8 << 4;
								int moveY = MathUtil.cos(shotData[shot + 2] >> 16) * 10 * dt >> 8 << 4;
								shotData[shot] += moveX;
								shotData[shot + 1] += moveY;
							} else {
								int dx = (target.posX >> 16) - px;
								int dy = (target.posY >> 16) - py;
								int distance;
								// Within 20 pixels the shot hits: it clears the target's flag 1
								// and frees its own slot.
								if ((distance = MathUtil.approxDistance(dx, dy)) < 20) {
									MathUtil.scaleRandom(1024);
									target.setFlag(1, false);
									shotData[shot] = Integer.MIN_VALUE;
									shotData[shot + 1] = Integer.MIN_VALUE;
									activeShots--;
									pth++;
									continue;
								}

								int nx = (dx << 8) / distance;
								int turn;
								// steer towards the target when it is off the current heading
								if (Math.abs(turn = -((dy << 8) / distance) * (MathUtil.sin(shotData[shot + 2] >> 16) >> 4) + nx * (MathUtil.cos(shotData[shot + 2] >> 16) >> 4)) >= 2000) {
									if (turn > 0) {
										// The heading is kept shifted left 16 bits, so turning by
										// 50000 per ms is about three quarters of an angle unit
										// per ms. The shot turns only when the cross product is at
										// least 2000.
										shotData[shot + 2] += dt * 50000;
									} else {
										shotData[shot + 2] -= dt * 50000;
									}
								}

								int moveX = MathUtil.sin(shotData[shot + 2] >> 16) * 38 * dt >> 8 << 4;
								int moveY = MathUtil.cos(shotData[shot + 2] >> 16) * 38 * dt >> 8 << 4;
								shotData[shot] += moveX;
								shotData[shot + 1] += moveY;
							}
						}

						pth++;
					}
				}

				// A hit sets calmTimer to 0, so hurtTimer is cleared again on the next frame.
				if ((calmTimer -= dt) < 0) {
					hurtTimer = 0;
				}

				// Death lowers difficulty by 10, with a floor of 65. Endless mode goes straight to
				// the results. Otherwise the first death, while flag 32 is still unset, shows a
				// one-time dialog (state 5), and later deaths show the retry dialog (state 1).
				if (deathTimer != -1 && (deathTimer += dt) > 0) {
					if ((difficulty -= 10) < 65) {
						difficulty = 65;
					}

					if (endlessMode) {
						nextState = 3;
					} else if (!isFlagSet(32)) {
						showDialog(null, GameView.getString(56), GameView.getString(73), true, null);
						nextState = 5;
					} else {
						showDialogFull(null, GameView.getString(56), GameView.getString(57), true, null, null, true);
						nextState = 1;
					}

					deathTimer = 0;
				}

				boolean goalReached;
				if (playerY < goalY) {
					goalReached = true;
				} else {
					goalReached = false;
				}

				if (goalReached || debugMode && (keysPressed & 32) != 0) {
					if (!endlessMode) {
						if ((difficulty += 5) > 150) {
							difficulty = 150;
						}

						// maxLevel advances only when the furthest unlocked level is finished,
						// because of the short-circuit. For example, finishing level 4 sets
						// maxLevel 5, and getWorld(5) is 1, which is greater than 0, so
						// pendingSave is set.
						if (currentLevel >= maxLevel && getWorld(maxLevel = currentLevel + 1) > getWorld(maxLevel - 1)) {
							pendingSave = true;
						}

						int score;
						if ((score = computeScore(false)) > levelScores[currentLevel]) {
							levelScores[currentLevel] = score;
						}

						// Stars come from fractions of computeMaxScore. With a maximum of 900,
						// scores of 540, 450, 270 and 90 give 4, 3, 2 and 1 stars.
						int maxScore = computeMaxScore();
						int stars;
						if (score >= maxScore * 60 / 100) {
							stars = 4;
						} else if (score >= maxScore * 50 / 100) {
							stars = 3;
						} else if (score >= maxScore * 30 / 100) {
							stars = 2;
						} else if (score >= maxScore * 10 / 100) {
							stars = 1;
						} else {
							stars = 0;
						}

						if (debugMode) {
							stars = 4;
						}

						starRating = stars;
						if (stars > levelStars[currentLevel]) {
							levelStars[currentLevel] = (byte) stars;
						}
					}

					nextState = 2;
				}

				updateEntities();
				if ((powerTimer -= dt) <= 0) {
					powerMode = 0;
					powerTimer = 0;
				}
				break;
			}
			// Retry dialog: after 1.5 s, key 13 leaves through return value 3, while key 23 or
			// fire reloads the level and returns 7.
			case 1:
				Layout.update(dt);
				dialog.update(dt);
				if (stateTimer > 1500 && currentKey == 13) {
					currentKey = -1;
					clearInput();
					return 3;
				}

				if (stateTimer > 1500 && (currentKey == 23 || (keysPressed & 16) != 0)) {
					currentKey = -1;
					clearInput();
					nextState = 0;
					resetLevel();
					return 7;
				}
				break;
			case 2:
				Layout.update(dt);
				// On level complete, the OK label appears after 4 s, but confirm is accepted after
				// only 250 ms and moves on to state 3.
				if (stateTimer > 4000 && !okLabelShown) {
					currentKey = -1;
					GameView.resetDisplay();
					GameView.showLabel(1, 0);
					okLabelShown = true;
				}

				if (stateTimer > 250 && (currentKey == 1 || currentKey == 14 || (keysPressed & 16) != 0)) {
					currentKey = -1;
					keysPressed &= ~16;
					nextState = 3;
				}
				break;
			case 3:
				Layout.update(dt);
				// After 1.5 s, a result Form is built once, and the state moves to 4.
				if (stateTimer > 1500) {
					clearInput();
					viewActive = false;
					nextState = 4;
					if (dialog == null) {
						dialog = new Form();
					}

					dialog.init(1, 17, 1);
					dialog.setStyle(2);
					int computedScore = computeScore(false);
					int rating;
					if (endlessMode) {
						// In endless mode the rating is one step per 60 points, capped at 4; the
						// displayed value is rating plus one.
						rating = Math.min(4, computedScore / 60);
					} else {
						rating = starRating;
					}

					dialog.setItem(1, 1, Layout.levelName, null, -1);
					dialog.setItemSprite(2, 1, null, null, -1);
					String hitTitle = GameView.formatString(GameView.getString(87), new String[] { (new StringBuffer()).append("").append(rating + 1).toString() });
					String scoreLabel = GameView.getString(97);
					String scoreValueStr = (new StringBuffer()).append(" ").append(computedScore).toString();
					String scoreText = (new StringBuffer()).append(scoreLabel).append(scoreValueStr).toString();
					dialog.setItem(3, 1, hitTitle, null, -1);
					dialog.setItem(4, 1, scoreText, null, -1);
					if (endlessMode) {
						int current = computeScore(false);
						dialog.setItemColumns(5, new int[] { -1, -1 }, new int[] { 0, 4 }, new String[] { GameView.getString(90), (new StringBuffer()).append("").append(current).toString() });
						int previousBest = scoreBackup;
						dialog.setItemColumns(6, new int[] { -1, -1 }, new int[] { 0, 4 }, new String[] { GameView.getString(91), "" });
						dialog.setItemColumns(7, new int[] { -1, -1 }, new int[] { 0, 4 }, new String[] { "", (new StringBuffer()).append("").append(previousBest).toString() });
						if (current > previousBest) {
							String titleKey = GameView.getString(92);
							dialog.setItem(8, 1, titleKey, null, -1);
						}
					} else {
						// Elapsed time as minutes and zero-padded seconds; 125000 ms gives 2:05.
						String elapsedStr = (new StringBuffer()).append("").append(elapsedMs / 60000).toString();
						String elapsedSec;
						if ((elapsedSec = (new StringBuffer()).append("").append(elapsedMs / 1000 % 60).toString()).length() < 2) {
							elapsedSec = (new StringBuffer()).append("0").append(elapsedSec).toString();
						}

						// The par time is 30 ms per map pixel, the same rule computeScore uses for
						// its 150-point bonus; a 3200-pixel map gives 96 seconds.
						int parTime = mapHeight * 30;
						dialog.setItemColumns(5, new int[] { -1, -1, -1 }, new int[] { 0, 1, 4 }, new String[] { GameView.getString(98), null, GameView.getString(99) });
						int total = computeScore(false);
						dialog.setItemColumns(6, new int[] { -1, -1, -1 }, new int[] { 0, 1, 4 }, new String[] { GameView.getString(93), (new StringBuffer()).append("").append(elapsedStr).append(":").append(elapsedSec).toString(), "" });
						dialog.setItemColumns(7, new int[] { -1, -1, -1 }, new int[] { 0, 1, 4 }, new String[] { GameView.getString(94), "", (new StringBuffer()).append("").append(elapsedMs <= parTime ? 150 : 0).toString() });
						dialog.setItemColumns(8, new int[] { -1, -1, -1 }, new int[] { 0, 1, 4 }, new String[] { GameView.getString(95), "", "" });
						dialog.setItemColumns(9, new int[] { -1, -1, -1 }, new int[] { 0, 1, 4 }, new String[] { "", (new StringBuffer()).append("").append(kills).toString(), (new StringBuffer()).append("").append(kills * 10).toString() });
						// Health percent is rounded up by one and capped at 100, at 5 points per
						// percent; health 32768 gives 51 percent and 255 points.
						int healthPct = Math.min(100, (health * 100 >> 16) + 1);
						dialog.setItemColumns(10, new int[] { -1, -1, -1 }, new int[] { 0, 1, 4 }, new String[] { GameView.getString(96), (new StringBuffer()).append("").append(healthPct).append("%").toString(), (new StringBuffer()).append("").append(healthPct * 5).toString() });
						dialog.setItemColumns(11, new int[] { -1, -1, -1 }, new int[] { 0, 1, 4 }, new String[] { GameView.getString(97), "", "" });
						dialog.setItemColumns(12, new int[] { -1, -1, -1 }, new int[] { 0, 1, 4 }, new String[] { "", "", (new StringBuffer()).append("").append(total).toString() });
					}

					dialog.setItemFonts(titleFont, bodyFont, labelFont);
					dialogWidth = Layout.screenWidth * 80 / 100;
					dialogHeight = Layout.screenHeight * 70 / 100;
					dialog.layoutItems(dialogWidth, dialogHeight);
					dialog.markActive();
				}
				break;
			case 4:
				dialog.update(dt);
				if (endlessMode) {
					if (stateTimer > 1500 && currentKey == 13) {
						currentKey = -1;
						clearInput();
						return 3;
					}

					if (stateTimer > 1500 && (currentKey == 23 || (keysPressed & 16) != 0)) {
						viewActive = false;
						currentKey = -1;
						clearInput();
						nextState = 0;
						resetLevel();
						return 7;
					}
					break;
				}

				// Outside endless mode, confirming saves any pending world unlock, then loads the
				// next level and returns 5.
				if (stateTimer > 1500 && (currentKey == 1 || (keysPressed & 16) != 0)) {
					if (pendingSave) {
						needsInit = true;
						saveProgress();
						pendingSave = false;
					}

					currentKey = -1;
					clearInput();
					++currentLevel;
					resetLevel();
					nextState = 0;
					return 5;
				}
				break;
			case 5:
				Layout.update(dt);
				dialog.update(dt);
				// Confirming the one-time death dialog sets flag 32 so it is not shown again,
				// saves, and opens the retry dialog.
				if (stateTimer > 1500 && (currentKey == 1 || (keysPressed & 16) != 0)) {
					setFlag(32);
					saveProgress();
					currentKey = -1;
					clearInput();
					showDialogFull(null, GameView.getString(56), GameView.getString(57), true, null, null, true);
					nextState = 1;
					viewActive = false;
				}
				break;
			case 9:
				dialog.update(dt);
				if (stateTimer > 1500 && (currentKey == 1 || (keysPressed & 16) != 0)) {
					currentKey = -1;
					clearInput();
					resetLevel();
					nextState = 0;
					return 5;
				}
				break;
			default:
				break;
			}
		}

		return 0;
	}

	/**
	 * Right after a view reset, or while a state change is pending, this call only sets viewActive
	 * and draws nothing; drawing resumes on the following call.
	 */
	public static void paint(Graphics g) {
		if (!viewActive || nextState != -1) {
			viewActive = true;
		} else {
			if (levelLoaded) {
				Layout.paint(g);
			}

			if (debugMode && showDebug) {
				labelFont.drawString(g, "UP Toggle this view", 5, Layout.screenHeight - 3, 36);
				labelFont.drawString(g, (new StringBuffer()).append("Dynamic difficulty: ").append(difficulty).toString(),
						5, Layout.screenHeight - 3 - labelFont.getHeight(), 36);
			}
		}
	}

	/**
	 * Key events go to the dialog whenever one exists. Actions 0 and 1 press and release mapped
	 * keys in the bitmasks, and action 3 queues the raw key code for tick.
	 */
	public static void handleKey(int keyCode, int action) {
		if (currentState == 4 || currentState == 1 || currentState == 5 || currentState == 9) {
			dialog.handleEvent(keyCode, action);
		} else if (dialog != null) {
			dialog.handleEvent(keyCode, action);
		}

		if (action == 0 || action == 1) {
			keyCode = GameView.mapKey(keyCode);
			int mask = 0;
			switch (keyCode) {
			case 42:
				mask = 64;
				break;
			case 48:
				mask = 32;
				break;
			case 50:
				mask = 4;
				break;
			case 52:
				mask = 1;
				break;
			case 53:
				mask = 16;
				break;
			case 54:
				mask = 2;
				break;
			case 56:
				mask = 8;
			}

			if (action == 0) {
				keysPressed |= mask;
				keysHeld |= mask;
			} else {
				keysPressed &= ~mask;
				keysHeld &= ~mask;
			}
		} else if (action == 3) {
			pendingKey = keyCode;
		}

	}

	public static final void enableDebug() {
		debugMode = true;
	}

	/**
	 * Resetting the frame clock keeps the time spent paused from arriving as one large dt.
	 */
	public static final void resumeGame() {
		clearInput();
		labelsPending = true;
		resetTimer();
	}

	public final void restartLevel() {
		viewActive = false;
		labelsPending = true;
		resetLevel();
		stateTimer = 0;
		clearInput();
	}

	private static final void clearInput() {
		launchPending = false;
		pendingKey = -1;
		keysPressed = 0;
		keysHeld = 0;
	}

	/**
	 * Shows the soft labels for the current state. State 2 once its OK label is up, and state 4
	 * outside endless mode, fall through to the shared OK label at the end.
	 */
	private static final void showStateLabels() {
		GameView.resetDisplay();
		switch (currentState) {
		case 0:
			GameView.showLabel(9, 0);
			return;
		case 1:
			GameView.showLabel(13, 0);
			GameView.showLabel(23, 0);
			return;
		case 2:
			if (!okLabelShown) {
				GameView.showLabel(1, 0);
				return;
			}
			break;
		case 4:
			if (endlessMode) {
				GameView.showLabel(13, 0);
				GameView.showLabel(23, 0);
				return;
			}
			break;
		case 5:
			GameView.showLabel(1, 0);
			return;
		case 8:
			return;
		case 9:
			GameView.showLabel(1, 0);
			return;
		default:
			return;
		}

		GameView.showLabel(1, 0);
	}

	/**
	 * Rebuilds the leaf tables for the current world. leafSlots must already exist, since
	 * initLeafSlots allocates them.
	 */
	private static final void loadLeaves() {
		int world = getWorld(currentLevel);
		for (int i = 0; i < LevelData.worldLeaves[world].length; i++) {
			leafSlots[i] = LevelData.worldLeaves[world][i];
			leafSlotAngles[i] = 0;
		}

		int count = 0;
		for (int i = 0; i < 6; i++) {
			if (leafSlots[i] != -1) {
				count++;
			}
		}

		leafThresholds = new int[count + 1];
		leafTypes = new int[count + 1];
		leafAngles = new int[count + 1];
		leafTypes[count] = 1;
		leafThresholds[count] = 1024;

		for (int i = 0; i < 6; i++) {
			if (leafSlots[i] != -1) {
				count--;
				// Filling from the back makes thresholds rise along the array: slot 5 gets 255
				// minus 219, which is 36, and slot 0 gets 215, the last entry before the sentinel.
				leafThresholds[count] = 255 - (40 + i * 215 / 6);
				int type;
				// Leaf ids 0..6 become leaf types 1..7, and any other id becomes type 0.
				switch (leafSlots[i]) {
				case 0:
					type = 1;
					break;
				case 1:
					type = 2;
					break;
				case 2:
					type = 3;
					break;
				case 3:
					type = 4;
					break;
				case 4:
					type = 5;
					break;
				case 5:
					type = 6;
					break;
				case 6:
					type = 7;
					break;
				default:
					type = 0;
					break;
				}

				leafTypes[count] = type;
				// Degrees are turned into angle units with a quarter-turn shift; an angle of 0
				// degrees gives -256.
				leafAngles[count] = (leafSlotAngles[i] - 90 << 10) / 360;
			}
		}

		// Endless mode replaces the world's leaves with two type 7 leaves, at 128 and 240 out of
		// 256 of the charge, plus the sentinel.
		if (endlessMode) {
			leafThresholds = new int[3];
			leafThresholds[0] = 128;
			leafThresholds[1] = 240;
			leafThresholds[2] = 1024;
			leafTypes = new int[3];
			leafTypes[0] = 7;
			leafTypes[1] = 7;
			leafTypes[2] = 7;
			leafAngles = new int[3];
			leafAngles[0] = 0;
			leafAngles[1] = 0;
			leafAngles[2] = 0;
		}

		lengthScale = lengthScales[growthStyle];
	}

	public static final void clearResources() {
		SpriteManager.resetPool();
	}

	/**
	 * A kill adds the type's health gain up to full, cancels a pending death, counts toward the
	 * score, credits the leaf whose spawnRef caught the sprite, lowers heatLevel, and takes one
	 * sprite off its area's count before releasing it.
	 */
	public static final void onKill(Entity sprite, int leafX, int leafY) {
		int gain = LevelData.entityStats[sprite.type][2];
		if ((health += gain) > 65536) {
			health = 65536;
		}

		deathTimer = -1;
		++kills;
		spawnTable[sprite.spawnRef + 5]++;
		Layout.playEffect(0);
		heatLevel -= 13107200;
		heatLevel = Math.min(65536000, Math.max(heatLevel, 13107200));
		decrementCount(sprite.entitySlot);
		SpriteManager.release(sprite);
	}

	/**
	 * Writes into the ring slot at spawnSlot, overwriting the oldest record once all 15 are used;
	 * the angle is reduced to 0..1023.
	 */
	private static void addSpawn(int type, int spawnX, int spawnY, int angle) {
		if (spawnLocked && type != 11) {
			return;
		}

		spawnLocked = true;
		++spawnCount;
		int slot = spawnSlot * 7;
		spawnTable[slot + 1] = spawnX;
		spawnTable[slot + 2] = spawnY;
		spawnTable[slot] = type;
		spawnTable[slot + 3] = 0;
		spawnTable[slot + 4] = Math.abs(angle & 1023);
		spawnTable[slot + 5] = 0;
		spawnTable[slot + 6] = 0;
		if (++spawnSlot >= 15) {
			spawnSlot = 0;
		}
	}

	/**
	 * Handles the player touching a sprite. Type 6 counts only when armed, type 31 only once its
	 * timer passes 1024, and type 8 only once its timer reaches 500. Pickups apply their effect
	 * and stop; anything else deals damage unless power mode 2 is active.
	 */
	public static final void onTouch(Entity sprite) {
		int type = sprite.type;
		if (type != 6 || sprite.isArmed()) {
			if (type == 31 && sprite.timer <= 1024) {
				return;
			}

			if (type != 8 || sprite.timer >= 500) {
				sprite.setFlag(16, true);
				if (type != 8 && type != 31) {
					sprite.setFlag(1, false);
				}

				if (sprite.isPickup()) {
					decrementCount(sprite.entitySlot);
					Layout.playEffect(3);
					// Pickup effects: 20 drops a type 11 leaf that ignores the spawn lock, 21, 23
					// and 24 set power modes 3, 1 and 2 for 5, 5 and 8 seconds, 22 calls
					// explodeAll, and 25 spawns a ring 50 pixels above.
					switch (type) {
					case 20:
						addSpawn(11, sprite.posX >> 16, sprite.posY >> 16, 0);
						return;
					case 21:
						powerMode = 3;
						powerTimer = 5000;
						return;
					case 22:
						SpriteManager.explodeAll();
						return;
					case 23:
						powerMode = 1;
						powerTimer = 5000;
						return;
					case 24:
						powerMode = 2;
						powerTimer = 8000;
						return;
					case 25:
						SpriteManager.spawnRing(sprite.posX >> 16, (sprite.posY >> 16) - 50);
						break;
					default:
						break;
					}
					return;
				}

				++hitsTaken;
				if (powerMode != 2) {
					// The damage is the absolute value of the type's stat; debug invincibility
					// skips the health change but still plays the effect.
					int damage = LevelData.entityStats[type][2];
					if (damage < 0) {
						damage = -damage;
					}

					if (!debugMode || !invincible) {
						hurtTimer += damage;
						calmTimer = 0;
						if ((health -= damage) < 0) {
							if (deathTimer == -1) {
								deathTimer = 0;
							}

							health = 0;
						}

						// True when health is below 16384, a quarter; flag 128 makes this happen
						// only once per save.
						if (4 - (health >> 14) == 4 && !isFlagSet(128)) {
							GameView.getString(-2);
							setFlag(128);
						}
					}

					Layout.playEffect(2);
					if (type == 8) {
						sprite.mirrorAroundHome(sprite.velX >> 16, sprite.velY >> 16);
						sprite.timer = 0;
					}

					if (type == 31) {
						sprite.timer = 0;
						return;
					}
				} else {
					Layout.playEffect(4);
				}
			}
		}
	}

	/**
	 * True once the enemy is more than 150 ms into its current segment or circle time.
	 */
	public static final boolean isEnemyReady(int idx) {
		return enemyData[idx + 16] > 150;
	}

	/**
	 * Moves a sprite with its linked enemy. A path enemy adds its displacement from the first
	 * point to the sprite's origin, and a circling enemy adds its offset; the result gets 16
	 * fractional bits.
	 */
	public static final void updateEntityPosition(Entity sprite) {
		int base = enemyIndex[sprite.enemyId];
		int originX = enemyData[base + 4];
		int originY = enemyData[base + 5];
		int currentX = enemyData[base + 19];
		int currentY = enemyData[base + 20];
		int baseX = sprite.originX;
		int baseY = sprite.originY;
		switch (enemyData[base]) {
		case 0:
			sprite.posX = baseX + (currentX - originX) << 16;
			sprite.posY = baseY + (currentY - originY) << 16;
			return;
		case 1:
			sprite.posX = baseX + currentX << 16;
			sprite.posY = baseY + currentY << 16;
			break;
		default:
			break;
		}
	}

	/**
	 * Returns the base index of the first free area, clearing it and tagging it with type. Type 0
	 * would leave the slot looking free, and the method returns -1 when all 150 are in use.
	 */
	private static int allocEntity(int type) {
		for (int slot = 0; slot < 1950; slot += 13) {
			if (entityData[slot] == 0) {
				for (int i = 0; i < 13; i++) {
					entityData[slot + i] = 0;
				}

				for (int i = 0; i < 4; i++) {
					entityData[slot + 6 + i] = Integer.MIN_VALUE;
				}

				entityData[slot] = type;
				return slot;
			}
		}

		return -1;
	}

	/**
	 * Treats the map as repeating every mapWidth horizontally and visits each repeat (column) near
	 * the view. An area spawns its sprites the first time it enters view in a column, records that
	 * column in one of its four tags, and releases the sprites when it leaves.
	 */
	private static void updateEntities() {
		int firstCol = (Layout.cameraX - maxBoundX - 70) / mapWidth;
		int lastCol = (Layout.cameraX + Layout.viewWidth + maxBoundX + 70) / mapWidth + 1;
		// Integer division rounds toward zero, so negative positions need one extra column. For
		// example, -100/640 is 0, so the range has to start at column -1.
		if (Layout.cameraX - maxBoundX < 0) {
			firstCol--;
		}

		if (Layout.cameraX + Layout.viewWidth + maxBoundX < 0) {
			lastCol--;
		}

		int colX = firstCol * mapWidth;
		for (int col = firstCol; col < lastCol; col++) {
			for (int slot = 0; slot < 1950; slot += 13) {
				if (entityData[slot] != 0) {
					int screenX = colX + entityData[slot + 1] - Layout.cameraX;
					int screenY = entityData[slot + 2] - Layout.cameraY;
					int w = entityData[slot + 3];
					int h = entityData[slot + 4];
					boolean tracked = false;
					for (int t = 0; t < 4; t++) {
						if (entityData[slot + 6 + t] == col) {
							tracked = true;
							break;
						}
					}

					int padX = 0;
					int padY = 0;
					if (entityData[slot + 10] != 0) {
						int base = enemyIndex[entityData[slot + 10]];
						padX = enemyData[base + 21];
						padY = enemyData[base + 22];
					}

					// The visibility test uses a 70-pixel margin around the view, widened by the
					// linked enemy's extents on each side.
					if (MathUtil.rectsOverlap(-70, -70, Layout.viewWidth + 140, Layout.viewHeight + 140, screenX - padX, screenY - padY, w + (padX << 1), h + (padY << 1))) {
						if (!tracked) {
							for (int t = 0; t < 4; t++) {
								if (entityData[slot + 6 + t] == Integer.MIN_VALUE) {
									entityData[slot + 6 + t] = col;
									break;
								}
							}

							int enemyId = entityData[slot + 10];
							int areaX = colX + entityData[slot + 1];
							int areaY = entityData[slot + 2];
							int areaW = entityData[slot + 3];
							int areaH = entityData[slot + 4];
							int count = entityData[slot + 5];
							int type = entityData[slot];
							if (count > 0) {
								int effect = LevelData.entityStats[type][2];
								if (effect < 0) {
									// harmful entities scale with the dynamic difficulty
									int adjusted;
									if (!endlessMode) {
										if (difficulty > 150) {
											difficulty = 150;
										}

										if (difficulty < 65) {
											difficulty = 65;
										}

										if (difficulty != 100) {
											if (difficulty < 100) {
												int step;
												if ((step = 100 / (100 - difficulty)) == 0) {
													step = 1;
												}

												if ((difficultyAcc += count) > step) {
													int removed = difficultyAcc / step;
													difficultyAcc %= step;
													adjusted = count - removed;
												} else {
													adjusted = count;
												}
											} else {
												int step = 100 / (difficulty - 100);
												if ((difficultyAcc += count) > step) {
													if (step == 0) {
														step = 1;
													}

													int added = difficultyAcc / step;
													difficultyAcc %= step;
													adjusted = count + added;
												} else {
													adjusted = count;
												}
											}
										} else {
											adjusted = count;
										}
									} else {
										adjusted = count;
									}

									count = adjusted;
								}

								if (count > 0) {
									int halfW = areaW >> 1;
									int halfH = areaH >> 1;
									int start = MathUtil.nextRandom() % count;
									for (int k = 0; k < count; k++) {
										int spawnX;
										int spawnY;
										// spread spawns over the four quarters of the area
										switch (start + k & 3) {
										case 0:
											spawnX = areaX + MathUtil.scaleRandom(halfW);
											spawnY = areaY + MathUtil.scaleRandom(halfH);
											break;
										case 1:
											spawnX = areaX + halfW + MathUtil.scaleRandom(halfW);
											spawnY = areaY + MathUtil.scaleRandom(halfH);
											break;
										case 2:
											spawnX = areaX + MathUtil.scaleRandom(halfW);
											spawnY = areaY + halfH + MathUtil.scaleRandom(halfH);
											break;
										default:
											spawnX = areaX + halfW + MathUtil.scaleRandom(halfW);
											spawnY = areaY + halfH + MathUtil.scaleRandom(halfH);
											break;
										}

										Entity sprite;
										if ((sprite = SpriteManager.spawn(type, spawnX, spawnY)) != null) {
											sprite.entitySlot = slot;
											sprite.column = col;
											sprite.enemyId = enemyId;
											// Types 5 and 7 get flag 2, and type 5 is also
											// launched along the area's stored angle.
											if (type == 5 || type == 7) {
												sprite.setFlag(2, true);
												if (type == 5) {
													sprite.velX = MathUtil.sin(entityData[slot + 12]) >> 4;
													sprite.velY = MathUtil.cos(entityData[slot + 12]) >> 4;
												}
											}
										}
									}
								}
							}
						}
					} else {
						if (tracked) {
							SpriteManager.releaseAreaSprites(col, slot);
							freeEntitySlot(col, slot);
						}

						// endless mode recycles areas that scrolled off the bottom
						if (endlessMode && Layout.viewHeight + 140 < screenY - padY) {
							int score;
							if ((score = computeScore(false)) > 180) {
								entityData[slot + 3] = (mapWidth >> 1) + (3 - MathUtil.scaleRandom(5) << 5);
							}

							int range;
							if ((range = mapWidth - entityData[slot + 3]) == 0) {
								range = 1;
							}

							entityData[slot + 1] = MathUtil.nextRandom() % range;
							entityData[slot + 2] -= mapHeight;
							SpriteManager.releaseAreaSprites(col, slot);
							for (int t = 0; t < 4; t++) {
								int kind;
								if (Entity.isCollectible(kind = entityData[slot])) {
									// The collectible count falls from 15 to 0 as the score goes
									// from 50 to 150; at 100 it is 8.
									entityData[slot + 5] = 15 - (Math.max(Math.min(150, score), 50) - 50) * 15 / 100;
								} else if (!(kind >= 20 && kind <= 29) && kind != 4) {
									// Other areas (not types 20..29 or 4) get 7 to 37 sprites as
									// the score goes from 50 to 400, and a random type from 1 up
									// to 8 at score 250. A roll of 4 keeps the old type; at score
									// 225 the count is 22 and the roll is 1..7.
									entityData[slot + 5] = 7 + (Math.max(Math.min(400, score), 50) - 50) * 30 / 350;
									int roll;
									if ((roll = 1 + MathUtil.nextRandom() % Math.max(1, (Math.min(score, 250) << 3) / 250)) != 4) {
										kind = roll;
									}

									entityData[slot] = kind;
								}

								if (entityData[slot + 6 + t] == col) {
									entityData[slot + 6 + t] = Integer.MIN_VALUE;
									break;
								}
							}
						}
					}
				}
			}

			colX += mapWidth;
		}

		// Any column tag left outside the visited range has its sprites released and its tag
		// freed.
		for (int slot = 0; slot < 1950; slot += 13) {
			for (int t = 0; t < 4; t++) {
				int col;
				if ((col = entityData[slot + 6 + t]) != Integer.MIN_VALUE && (col < firstCol || col > lastCol)) {
					SpriteManager.releaseAreaSprites(col, slot);
					freeEntitySlot(col, slot);
				}
			}
		}
	}

	/**
	 * Clears only the first tag equal to column.
	 */
	private static void freeEntitySlot(int column, int slot) {
		for (int i = 0; i < 4; i++) {
			if (entityData[slot + 6 + i] == column) {
				entityData[slot + 6 + i] = Integer.MIN_VALUE;
				return;
			}
		}
	}

	private static void decrementCount(int idx) {
		entityData[idx + 5]--;
	}

	/**
	 * Endless mode scores one point per 50 pixels climbed. Otherwise the score is 10 per kill,
	 * plus 150 within par time, plus 5 per health percent; noTimeBonus drops the last two. For
	 * example, 12 kills on time at full health gives 120 + 150 + 500 = 770.
	 */
	public static final int computeScore(boolean noTimeBonus) {
		if (endlessMode) {
			return Math.max(0, -(playerY - 30000 + 5) / 50);
		}

		return 0 + kills * 10 + (!noTimeBonus && mapHeight * 30 >= elapsedMs ? 150 : 0) + (noTimeBonus ? 0 : Math.min(100, (health * 100 >> 16) + 1) * 5);
	}

	private static void resetTimer() {
		GameMidlet.instance.initFrameTimes();
		lastTime = System.currentTimeMillis();
	}

	/**
	 * Counts 10 per sprite still remaining in collectible areas, plus the full time and health
	 * bonuses of 150 and 500.
	 */
	private static final int computeMaxScore() {
		int total = 0;

		for (int slot = 0; slot < 1950; slot += 13) {
			int count = entityData[slot + 5];
			if (Entity.isCollectible(entityData[slot])) {
				total += count;
			}
		}

		return 0 + total * 10 + 150 + 500;
	}

	/**
	 * Converts a tile row to a pixel y with the bottom row at 0, or at 30000 in endless mode.
	 */
	private static final int toWorldY(int row) {
		int offset = 0;
		if (endlessMode) {
			offset = 30000;
		}

		return (row - mapOffset << 5) + offset;
	}

	/**
	 * The length follows a quarter sine wave of the charge fraction times lengthScale: a full
	 * charge gives lengthScale, and half a charge gives about 71 percent (106 of 150). A zero
	 * chargeMax is raised to 1 first.
	 */
	public static final int getSegmentLength() {
		if (chargeMax == 0) {
			chargeMax = 1;
		}

		return MathUtil.sin((chargeTimer << 10) / 4 / chargeMax) * lengthScale >> 12;
	}

	/**
	 * The curl flips sign with the parity of segmentCount; in style 2 it is positive only for
	 * segments 0 and 3.
	 */
	public static final int getCurl() {
		if (growthStyle == 2) {
			if (segmentCount != 0 && segmentCount != 3) {
				return -curlAmounts[growthStyle];
			}

			return curlAmounts[growthStyle];
		}

		if ((segmentCount & 1) == 0) {
			return curlAmounts[growthStyle];
		}

		return -curlAmounts[growthStyle];
	}

	/**
	 * A segment can be placed only when its length is above 30; with lengthScale 150 that needs
	 * about 13 percent of the charge.
	 */
	private static int getFixableLength() {
		int speed;
		if ((speed = getSegmentLength()) > 30) {
			return speed;
		}

		return -1;
	}

	/**
	 * Turns by a per-style rule. Style 2 alternates pairs of offsets, style 3 adds the curl and
	 * alternates the offset, and style 5 uses twice the length with a fixed 558. Style 4 applies a
	 * length-scaled turn and then the general rule. For example, in style 0 with length 150 and
	 * segmentCount 1, next is previous + 195 + 102.
	 */
	public static final int computeNextHeading(int length, int previous) {
		if (growthStyle == 2) {
			int next;
			if ((segmentCount & 3) < 2) {
				next = previous + headingOffsets[growthStyle];
			} else {
				next = previous - headingOffsets[growthStyle];
			}

			return next;
		}

		if (growthStyle == 3) {
			int next;
			if ((segmentCount & 1) != 0) {
				next = previous - getCurl() + headingOffsets[growthStyle];
			} else {
				next = previous - getCurl() - headingOffsets[growthStyle];
			}

			return next;
		}

		if (growthStyle == 5) {
			int next;
			if ((segmentCount & 1) == 0) {
				next = previous - getCurl() * ((length << 1) / 10) - 558;
			} else {
				next = previous - getCurl() * ((length << 1) / 10) + 558;
			}

			return next;
		}

		if (growthStyle == 4) {
			switch (segmentCount & 1) {
			case 0:
				previous = previous - getCurl() * (length >> 2) + headingOffsets[growthStyle];
				break;
			default:
				previous = previous - getCurl() * (length >> 2) - headingOffsets[growthStyle];
				break;
			}
		}

		int next;
		switch (segmentCount & 1) {
		case 0:
			next = previous - getCurl() * (length / 10) + headingOffsets[growthStyle];
			break;
		default:
			next = previous - getCurl() * (length / 10) - headingOffsets[growthStyle];
			break;
		}

		return next;
	}

	/**
	 * Reads the save record in exactly the order saveProgress writes it, 278 bytes for 42 levels.
	 * A missing or short record leads to resetProgress, which overwrites every field read so far,
	 * and a fresh save.
	 */
	public static final void loadProgress() {
		byte[] data;
		if ((data = GameView.loadRecord("VineRS")) != null) {
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));

			try {
				difficulty = stream.readInt();
				maxLevel = stream.readInt();
				introSeen = stream.readBoolean();
				endingSeen = stream.readBoolean();

				for (int i = 0; i < levelScores.length; i++) {
					levelScores[i] = stream.readInt();
				}

				for (int i = 0; i < levelStars.length; i++) {
					levelStars[i] = stream.readByte();
				}

				for (int i = 0; i < levelDone.length; i++) {
					levelDone[i] = stream.readBoolean();
				}

				savedFlags = stream.readInt();
				highScore = stream.readInt();
				worldIntrosSeen = stream.readInt();
				bonusPoints = stream.readInt();
				stream.close();
				return;
			} catch (IOException ioex) {
			}
		}

		resetProgress();
		saveProgress();
	}

	/**
	 * Serialises progress into the "VineRS" record; in debug mode nothing is written.
	 */
	public static final void saveProgress() {
		if (debugMode) {
			return;
		}

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(bytes);

		try {
			stream.writeInt(difficulty);
			stream.writeInt(maxLevel);
			stream.writeBoolean(introSeen);
			stream.writeBoolean(endingSeen);

			for (int i = 0; i < levelScores.length; i++) {
				stream.writeInt(levelScores[i]);
			}

			for (int i = 0; i < levelStars.length; i++) {
				stream.writeByte(levelStars[i]);
			}

			for (int i = 0; i < levelDone.length; i++) {
				stream.writeBoolean(levelDone[i]);
			}

			stream.writeInt(savedFlags);
			stream.writeInt(highScore);
			stream.writeInt(worldIntrosSeen);
			stream.writeInt(bonusPoints);
			stream.close();
		} catch (IOException ioex) {
		}

		GameView.saveRecord("VineRS", bytes.toByteArray(), 0);
	}

	/**
	 * Restores default progress at neutral difficulty 100 and rebuilds the leaf slots through
	 * initLeafSlots by setting needsInit.
	 */
	public static final void resetProgress() {
		difficulty = 100;
		maxLevel = 0;
		currentLevel = 0;
		introSeen = false;
		endingSeen = false;
		needsInit = true;
		initLeafSlots();

		for (int i = 0; i < levelScores.length; i++) {
			levelScores[i] = 0;
		}

		for (int i = 0; i < levelStars.length; i++) {
			levelStars[i] = 0;
		}

		for (int i = 0; i < levelDone.length; i++) {
			levelDone[i] = false;
		}

		savedFlags = 0;
		highScore = 0;
		worldIntrosSeen = 0;
		bonusPoints = 0;
	}

	public static final void resetSession() {
		viewActive = false;
		labelsPending = true;
		stateTimer = 0;
		clearInput();
	}

	public static void loadSelectStep(int audioPack) {
		Layout.loadSelectStep(audioPack);
	}

	/**
	 * Runs the world intro in three stages. Stage 0 waits for confirm (the OK label appears after
	 * 5 s), then loads the world image and opens the intro dialog. Confirm in stage 1 moves to
	 * stage 2, whose label appears after 3.5 s, and confirm in stage 2 saves and returns 6.
	 * currentWorld must be at least 1.
	 */
	public static final int updateWorldIntro(int dt) {
		if (labelsPending) {
			GameView.resetDisplay();
			if (!okLabelShown) {
				GameView.showLabel(14, 0);
			} else {
				GameView.showLabel(1, 0);
			}

			labelsPending = false;
			okLabelShown = false;
		}

		if (!okLabelShown && (introStage == 0 && stateTimer > 5000 || introStage == 2 && stateTimer > 3500)) {
			GameView.resetDisplay();
			GameView.showLabel(1, 0);
			okLabelShown = true;
		}

		if (introStage == 1) {
			dialog.update(dt);
		}

		levelTimer += dt;
		stateTimer += dt;
		if (pendingKey != -1) {
			currentKey = pendingKey;
			clearInput();
		}

		if (currentKey == 1 || currentKey == 14 || (keysPressed & 16) != 0) {
			if (introStage == 0) {
				stateTimer = 0;
				currentKey = -1;
				keysPressed &= ~16;
				Layout.loadWorldImage(Layout.worldImageIds[currentWorld]);
				showDialog(GameView.getString(worldIntroTexts[currentWorld - 1]), null, GameView.getString(worldIntroTexts[6 + currentWorld - 1]), false, Layout.worldImage);
				introStage = 1;
				labelsPending = true;
				okLabelShown = true;
			} else {
				if (introStage != 1) {
					currentKey = -1;
					keysPressed &= ~16;
					saveProgress();
					return 6;
				}

				stateTimer = 0;
				currentKey = -1;
				keysPressed &= ~16;
				introStage = 2;
				labelsPending = true;
				okLabelShown = false;
			}
		}

		return 0;
	}

	public static final void resetWorldIntro() {
		labelsPending = true;
		stateTimer = 0;
		clearInput();
		introStage = 0;
	}

	public static void loadWorldIntroStep(int mode) {
		if (mode == 0) {
			levelTimer = 0;
			stateTimer = 0;
			introStage = 0;
		}

		Layout.loadWorldIntroStep(mode);
	}

	/**
	 * Copies the current world's leaf ids into fresh slot arrays only when needsInit is set, then
	 * prepares the layout in every case.
	 */
	public static final void initLeafSlots() {
		stateTimer = 0;
		if (needsInit) {
			leafSlots = new int[6];
			leafSlotAngles = new int[6];

			for (int id = 0; id < 6; id++) {
				leafSlots[id] = LevelData.worldLeaves[getWorld(currentLevel)][id];
				leafSlotAngles[id] = 0;
			}

			needsInit = false;
		}

		Layout.prepare();
	}

	/**
	 * Subtracts the sizes of earlier worlds. For example, level 12 is in world 2 and gives 12 - 5
	 * - 5 = 2.
	 */
	public static final int getLevelInWorld(int level) {
		if (level >= 42) {
			return 0;
		}

		int world = getWorld(level);

		for (int j = 0; j < world; j++) {
			level -= worldSizes[j];
		}

		return level;
	}

	/**
	 * Walks the cumulative world sizes; level 42 and above, or a level that matches no world, give
	 * world 6.
	 */
	public static final int getWorld(int level) {
		if (level >= 42) {
			return 6;
		}

		int first = 0;
		for (int world = 0; world < worldSizes.length; world++) {
			if (level >= first && level < first + worldSizes[world]) {
				return world;
			}

			first += worldSizes[world];
		}

		return worldSizes.length - 1;
	}

	public static boolean hasLeafType(int type) {
		for (int i = 0; i < leafTypes.length; i++) {
			if (leafTypes[i] == type) {
				return true;
			}
		}

		return false;
	}

	public static final void showDialog(String title, String text, String action, boolean animFlag,
			Image image) {
		showDialogFull(title, text, action, animFlag, null, image, false);
	}

	/**
	 * Replaces any current dialog with a new Form. The title and a spacer go in items 1 and 2,
	 * then the text, then the image or, when an action follows and hasImage is false, a blank
	 * item, then the action. For example, a call with no title puts the text at 1, the blank at 2
	 * and the action at 3.
	 */
	private static void showDialogFull(String title, String text, String action, boolean animFlag,
			AnimatedSprite screenText, Image image, boolean hasImage) {
		(dialog = new Form()).init(1, 7, 3);
		dialog.setStyle(2);
		int writeIndex = 0;
		if (title != null) {
			writeIndex++;
			dialog.setItem(1, 1, title, null, -1);
			writeIndex++;
			dialog.setItemSprite(2, 1, null, null, -1);
		}

		dialog.setItem(++writeIndex, 1, text, null, -1);
		if (image == null) {
			if (action != null && !hasImage) {
				dialog.setItem(++writeIndex, 1, "", null, -1);
			}
		} else {
			writeIndex++;
			dialog.setItem(writeIndex, 1, null, new Image[] { image }, -1);
		}

		if (action != null) {
			dialog.setItem(++writeIndex, 1, action, null, -1);
		}

		dialog.setItemFonts(titleFont, bodyFont, labelFont);
		dialogWidth = Layout.screenWidth * 80 / 100;
		// Dialogs with an image get 75 percent of the screen height instead of 60.
		dialogHeight = Layout.screenHeight * (image == null ? 60 : 75) / 100;
		dialog.layoutItems(dialogWidth, dialogHeight);
		if (animFlag) {
			dialog.markActive();
		}
	}

	/**
	 * Records the flag in newFlags only if it was not already saved, so clearFlags never removes a
	 * flag set in an earlier session.
	 */
	public static final void setFlag(int flag) {
		if ((savedFlags & flag) == 0) {
			newFlags |= flag;
		}

		savedFlags |= flag;
	}

	public static final boolean isFlagSet(int flag) {
		if ((savedFlags & flag) != 0) {
			return true;
		}

		return false;
	}
}
