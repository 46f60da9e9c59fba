/** Game-balance tables for level objects, leaves and the leaf slots of each world. */
public final class LevelData {
	/*
	 * Per entity type: [0] radius px (added to a leaf's reach), [1] flee range px (mode 4),
	 * [2] unused, [3] movement mode (0 static, 1 wander, 2 home in, 3 bob, 4 flee, 5 Lissajous,
	 * 6 straight run, 7 rise), [4] mode 1 max pause ms | mode 3 bob depth px | mode 5 amplitude A px |
	 * row 5: shot lifetime ms, [5] mode 1 speed | mode 4 speed | mode 5 amplitude B px,
	 * [6] mode 1 wander radius px | mode 5 frequency (/256) | mode 6 speed (px/ms * 256),
	 * [7] hit box: 0 = 10x10, 1..254 = half size v*5>>8, 255 = large (40x40; pickups need it: checkHits
	 * tests only live hostiles and large sprites).
	 */
	public static final int[][] data = {
		{ 0, 0, 0, 0, 0, 0, 0, 0 },          // 0 unused
		{ 8, 0, 0, 1, 1500, 8, 40, 0 },      // 1 wasp: wanders around home
		{ 8, 0, 0, 3, 48, 0, 0, 0 },         // 2 spider: bobs on its thread
		{ 8, 0, 0, 5, 40, 24, 384, 0 },      // 3 bird: Lissajous loops
		{ 8, 0, 0, 2, 0, 0, 0, 0 },          // 4 hornet: homes in on the player
		{ 4, 0, 0, 6, 3000, 0, 20, 160 },    // 5 emitter shot: straight run, 3 s, small box
		{ 8, 0, 0, 0, 0, 0, 0, 0 },          // 6 thorn flower: static, armed half the time
		{ 8, 0, 0, 2, 0, 0, 0, 0 },          // 7 slow homer
		{ 8, 0, 0, 5, 30, 30, 256, 0 },      // 8 ghost: loops, jumps after a hit
		{ 20, 0, 0, 7, 0, 0, 0, 255 },       // 9 boulder: large, rises once passed
		{ 6, 0, 0, 0, 0, 0, 0, 0 },          // 10 loose piece
		{ 10, 0, 0, 1, 800, 6, 30, 0 },      // 11 butterfly: wanders
		{ 10, 90, 0, 4, 0, 24, 0, 0 },       // 12 frog: flees within 90 px
		{ 10, 0, 0, 3, 24, 0, 0, 0 },        // 13 beetle: bobs
		{ 10, 0, 0, 5, 36, 36, 320, 0 },     // 14 firefly: Lissajous
		{ 8, 0, 0, 0, 0, 0, 0, 0 },          // 15-19 spare collectibles (static)
		{ 8, 0, 0, 0, 0, 0, 0, 0 },
		{ 8, 0, 0, 0, 0, 0, 0, 0 },
		{ 8, 0, 0, 0, 0, 0, 0, 0 },
		{ 8, 0, 0, 0, 0, 0, 0, 0 },
		{ 8, 0, 0, 3, 6, 0, 0, 255 },        // 20 catcher pickup (pickups bob gently)
		{ 8, 0, 0, 3, 6, 0, 0, 255 },        // 21 repel
		{ 8, 0, 0, 3, 6, 0, 0, 255 },        // 22 bomb
		{ 8, 0, 0, 3, 6, 0, 0, 255 },        // 23 power
		{ 8, 0, 0, 3, 6, 0, 0, 255 },        // 24 big / invulnerable
		{ 8, 0, 0, 3, 6, 0, 0, 255 },        // 25 ring of pieces
		{ 0, 0, 0, 0, 0, 0, 0, 0 },          // 26-29 unused
		{ 0, 0, 0, 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0, 0, 0, 0 },
		{ 13, 0, 0, 0, 0, 0, 0, 0 },         // 30 breakable: static (own 26x15 body, 12x12 side boxes)
		{ 30, 0, 0, 3, 16, 0, 0, 0 }         // 31 big hazard: bobs (mode 3 raises timer), own 60x60 box
	};

	/*
	 * Per entity type, column 2 = health delta (65536 = full): > 0 gained when caught,
	 * < 0 marks a hazard and |v| is lost on contact. Pickups 0.
	 */
	public static final int[][] entityStats = {
		{ 0, 0, 0 },
		{ 0, 0, -10000 }, { 0, 0, -12000 }, { 0, 0, -10000 }, { 0, 0, -14000 }, { 0, 0, -8000 },
		{ 0, 0, -12000 }, { 0, 0, -16000 }, { 0, 0, -12000 }, { 0, 0, -14000 },
		{ 0, 0, 4000 },
		{ 0, 0, 6000 }, { 0, 0, 10000 }, { 0, 0, 8000 }, { 0, 0, 12000 },
		{ 0, 0, 6000 }, { 0, 0, 6000 }, { 0, 0, 6000 }, { 0, 0, 6000 }, { 0, 0, 6000 },
		{ 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 },
		{ 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 },
		{ 0, 0, -10000 },
		{ 0, 0, -20000 }
	};

	/*
	 * Per leaf (spawn) type: [0] unused, [1] reach px (catchers, plus the sprite radius) or
	 * target distance (launchers), [2] cone tolerance 0..510 (cones; 255 = half plane) or aiming
	 * spread (launchers), [3] capacity (catchers) or shot limit + 1 (launchers, one per 250 ms).
	 * 1, 7, 10, 11 circle catchers; 2, 4, 5 cone catchers; 3, 6 homing launchers.
	 */
	public static final int[][] spawnStats = {
		{ 0, 0, 0, 0 },
		{ 0, 40, 0, 3 },      // 1 small circle
		{ 0, 70, 60, 3 },     // 2 narrow cone
		{ 0, 160, 140, 4 },   // 3 launcher, 3 shots
		{ 0, 90, 100, 4 },    // 4 wide cone
		{ 0, 110, 40, 5 },    // 5 long narrow cone
		{ 0, 200, 255, 6 },   // 6 launcher, 5 shots, half plane
		{ 0, 55, 0, 5 },      // 7 big circle (endless)
		{ 0, 0, 0, 0 },
		{ 0, 0, 0, 0 },
		{ 0, 45, 0, 3 },      // 10 circle
		{ 0, 90, 0, 10 }      // 11 catcher pickup: large circle
	};

	/*
	 * Leaves grown along each segment, per world: 6 slots (slot 5 fires first, slot 0 at full
	 * charge); -1 empty, 0..6 = leaf type 1..7.
	 */
	public static final int[][] worldLeaves = {
		{ 0, -1, 0, -1, 0, -1 },
		{ 1, -1, 0, -1, 1, -1 },
		{ 0, 2, -1, 1, -1, 0 },
		{ 3, -1, 1, 0, -1, 2 },
		{ 4, 1, -1, 5, 0, -1 },
		{ 5, 3, 2, -1, 4, -1 },
		{ 6, 4, 5, 3, -1, 6 }
	};
}
