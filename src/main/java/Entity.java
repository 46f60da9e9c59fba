/** One pooled level object of SpriteManager: position, motion, capture and area bookkeeping. */
public final class Entity {
	/** Hit box of the last sprite tested by SpriteManager.checkHits. */
	public static int hitX, hitY, hitW, hitH;

	/** Bits: 1 alive, 2 cull off-screen, 4 repelled, 8 targeted, 16 triggered, 32 player near. */
	public int flags;
	public int type;
	public int posX, posY;          // 16.16 world position
	public int homeX, homeY;        // 16.16 spawn point
	public int originX, originY;    // px: spawn point, or start of the capture flight
	public int radius;              // LevelData.data[type][0]
	public int range;               // LevelData.data[type][1]
	public int enemyId;             // path enemy the sprite rides on, 0 = none
	public int age;                 // ms
	public int angle;
	public int timer;               // ms
	public int velX, velY;          // 16.16 (mode 1 offset) or direction (mode 6, 256 = 1.0)
	public int anchorX, anchorY;    // capture target in px, Integer.MIN_VALUE = free
	public int anchorTime;          // ms of the capture flight
	public int spawnRef;            // spawnTable index of the catcher
	public int entitySlot;          // area slot in VineGame's entity data
	public int column;              // map column copy the area sprite belongs to

	/**
	 * anchorX at Integer.MIN_VALUE marks the sprite as free; isHostile relies on this.
	 */
	public final void init() {
		flags = 0;
		type = 0;
		posX = posY = homeX = homeY = 0;
		originX = originY = 0;
		radius = range = enemyId = 0;
		age = angle = timer = 0;
		velX = velY = 0;
		anchorX = anchorY = Integer.MIN_VALUE;
		anchorTime = 0;
		spawnRef = entitySlot = column = 0;
	}

	/** Starts a new run (mode 6): age restarts and a missing direction points roughly down. */
	public final void respawn() {
		age = 0;
		// Only mode 6 sprites with no direction yet get one; a set direction is kept.
		if (LevelData.data[type][3] == 6 && velX == 0 && velY == 0) {
			// An offset of -128..127 out of 1024 steps keeps the direction within about 45 degrees
			// of straight down (0).
			int a = MathUtil.scaleRandom(256) - 128;
			// sin and cos are scaled by 4096, so >> 4 gives 256 = 1.0. For a = 0 that is velX 0
			// and velY 256.
			velX = MathUtil.sin(a) >> 4;
			velY = MathUtil.cos(a) >> 4;
		}
	}

	/** Mode 1 left its wander radius: restore the previous offset (px), turn and maybe rest. */
	public final void moveBack(int px, int py) {
		// The offsets are whole px, shifted into 16.16.
		velX = px << 16;
		velY = py << 16;
		angle = 1 + MathUtil.scaleRandom(1023);
		if (MathUtil.scaleRandom(2) == 0) {
			timer = MathUtil.scaleRandom(LevelData.data[type][4] >> 1);
		}
	}

	/** After a hit (type 8): jump to the mirrored offset (px) around home and change course. */
	public final void mirrorAroundHome(int x, int y) {
		velX = -x << 16;
		velY = -y << 16;
		// The offset is applied at once, so the sprite jumps there in this call.
		posX = homeX + velX;
		posY = homeY + velY;
		angle = MathUtil.scaleRandom(1024);
	}

	public final boolean hasFlag(int bit) {
		return (flags & bit) != 0;
	}

	public final void setFlag(int bit, boolean on) {
		if (on) {
			flags |= bit;
		} else {
			flags &= ~bit;
		}
	}

	/** Live hostile: in use, harmful and not being caught. */
	public final boolean isHostile() {
		// A negative entityStats[type][2] marks a harmful type. A sprite being caught has an
		// anchor and is not hostile.
		return (flags & 1) != 0 && LevelData.entityStats[type][2] < 0 && anchorX == Integer.MIN_VALUE;
	}

	/** Can be caught by leaves. */
	public final boolean isCatchable() {
		return (flags & 1) != 0 && isCollectible(type);
	}

	/** Uses the 20 px half box and hurts even when not hostile. */
	public final boolean isLarge() {
		return LevelData.data[type][7] == 255;
	}

	public final boolean isPickup() {
		return type >= 20 && type <= 25;
	}

	/** Type 6 hurts only in the first half of every 2048 ms. */
	public final boolean isArmed() {
		// Bit 10 of age: 0..1023 is armed, 1024..2047 is not, then it repeats. Age 1500 is not
		// armed.
		return (age >> 10 & 1) == 0;
	}

	public static final boolean isCollectible(int t) {
		return t >= 10 && t <= 19;
	}
}
