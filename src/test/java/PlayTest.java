import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Growing the vine, the camera, catching, hazards, pickups, moving enemies, emitters, breakables and the bar. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	/**
	 * Runs first and starts from the main menu. The later tests take the level, health and power
	 * state it leaves.
	 */
	@Test
	public void a_fireFixesASegmentAndLeavesCatchWhileHazardsHurt() {
		Phone.toMainMenu(null);
		Phone.toLevel();
		Phone.waitFor(() -> VineGame.getSegmentLength() > 100);
		int[] was = new int[3];
		// Both readings are taken on the game thread, so the tip and the camera come from the same
		// tick.
		Phone.onGameThread(() -> {
			was[0] = VineGame.tipY;
			was[1] = Layout.cameraY;
			SpriteManager.spawn(11, VineGame.playerX + 5, VineGame.playerY - 20); // a creature near the next leaves
			return true;
		});
		Phone.press(Phone.FIRE);
		assertTrue(Phone.onGameThread(() -> {
			int[] t = VineGame.trailData;
			// The fixed segment's own trail fields, run back through computeSwing, must land
			// exactly on the tip.
			Layout.computeSwing(t[1], t[2], t[0], t[3], t[4]);
			return VineGame.segmentCount == 1 && t[5] == 1 && VineGame.tipX == Layout.swingX && VineGame.tipY == Layout.swingY;
		}));
		assertEquals(1, VineGame.segmentCount);
		assertTrue(VineGame.tipY < was[0] - 60); // the vine climbs
		Phone.waitFor(() -> Layout.cameraY < was[1] - 60); // and the camera follows
		// A leaf's catch shows up both in the score and in health.
		Phone.waitFor(() -> VineGame.computeScore(true) >= 10 && VineGame.health > 22937); // caught: kills and health
		int[] health = new int[1];
		Phone.onGameThread(() -> {
			health[0] = VineGame.health;
			SpriteManager.spawn(1, VineGame.playerX + 5, VineGame.playerY + 5);
			return true;
		});
		// An exact match: a type 1 hazard costs 10000, and any other hit in between keeps the wait
		// from ending.
		Phone.waitFor(() -> VineGame.health == health[0] - 10000);
		// The test passes as long as a zero offset between the hornet and the player does not
		// throw.
		assertTrue(Phone.onGameThread(() -> { // a hornet right on the player's centre: no direction to home in on, no fault
			health[0] = VineGame.health;
			atCentre(4);
			SpriteManager.updateAll(40);
			return true;
		}));
		// A hornet hit costs 14000.
		Phone.waitFor(() -> VineGame.health == health[0] - 14000);
		// getRGB returns ARGB, so the mask drops alpha. At full health (65536) the last quarter is
		// bright. At three quarters (49152) it is the dim colour.
		assertEquals(0x60E030, bar(65536) & 0xFFFFFF);
		assertEquals(0x203010, bar(3 * 16384) & 0xFFFFFF);
	}

	@Test
	public void b_pickupsAndBreakablesDoWhatTheyAreFor() {
		// Each touch spawns a pickup on the player's centre, so it is collected on the next check.
		touch(20);
		Phone.waitFor(() -> leaves(11) == 1); // a catcher leaf
		touch(21);
		Phone.waitFor(() -> VineGame.powerMode == 3); // repel
		assertTrue(Phone.onGameThread(() -> { // even a (static) hazard right on the player's centre is pushed away
			atCentre(6);
			SpriteManager.updateAll(40);
			SpriteManager.updateAll(40);
			return true;
		}));
		// A hazard 60 to the right, for the bomb to clear.
		Phone.onGameThread(() -> SpriteManager.spawn(2, VineGame.playerX + 60, VineGame.playerY) != null);
		touch(22);
		Phone.waitFor(() -> count(2) == 0); // the bomb turns hazards into pieces
		touch(23);
		Phone.waitFor(() -> VineGame.powerMode == 1);
		int[] pieces = new int[2];
		Phone.onGameThread(() -> {
			pieces[0] = count(10);
			return true;
		});
		touch(25);
		// At least 20 new pieces, counted against the figure read on the game thread before.
		Phone.waitFor(() -> count(10) >= pieces[0] + 20); // a ring of pieces
		touch(24);
		Phone.waitFor(() -> VineGame.powerMode == 2 && VineGame.playerW == 30); // big and unhurt
		int[] health = new int[2];
		assertTrue(Phone.onGameThread(() -> { // a hazard and a breakable touched in one step of the game's own check, so no leaf's catch comes between the readings
			health[0] = VineGame.health;
			pieces[1] = count(10);
			atCentre(1);
			atCentre(30);
			// Calls the hit check directly, so both spawns are judged in the same pass.
			SpriteManager.checkHits(VineGame.playerX, VineGame.playerY, VineGame.playerW, VineGame.playerW);
			health[1] = VineGame.health;
			return count(30) == 0 && count(10) >= pieces[1] + 2; // a breakable splits in two
		}));
		// In big mode, touching a hazard does not change health.
		assertEquals(health[0], health[1]);
	}

	@Test
	public void c_pathAndCirclingEnemiesMoveAndEmittersShoot() {
		for (int level : new int[] { 10, 16 }) {
			goTo(level, 10);
			int[] at = new int[2];
			Phone.waitFor(() -> {
				for (int i = 0; i < SpriteManager.getCount(); i++) {
					Entity e = SpriteManager.getSprites()[i];
					// Bit 0 of flags marks a live sprite, as in count.
					if ((e.flags & 1) != 0 && e.enemyId != 0) {
						at[0] = i;
						// The xor is a one-number print of the position. Any change in it counts
						// as a move.
						at[1] = e.posX ^ e.posY;
						return true;
					}
				}
				return false;
			});
			Phone.waitFor(() -> (SpriteManager.getSprites()[at[0]].posX ^ SpriteManager.getSprites()[at[0]].posY) != at[1]);
		}
		goTo(6, 0);
		Phone.waitFor(() -> {
			for (int i = 0; i < SpriteManager.getCount(); i++) {
				Entity e = SpriteManager.getSprites()[i];
				// A live type 5 sprite away from its home X.
				if (e.type == 5 && (e.flags & 1) != 0 && e.posX != e.homeX) {
					return true;
				}
			}
			return false;
		});
	}

	@Test
	public void d_segmentsAreArcsFromTheirAnchorAimedAlongTheirTangent() {
		assertTrue(Phone.onGameThread(() -> {
			// A length of -1 yields the anchor, whatever the heading and curl.
			Layout.computeSwing(40, 50, 777, -1, 13);
			boolean anchor = Layout.swingX == 40 && Layout.swingY == 50;
			Layout.computeSwing(40, 50, 2048, 100, 0);
			// With no curl the end is a straight line. In 12-bit fixed point, x is 40 + (100 *
			// sin(512) >> 12), within 1.
			boolean straight = near(Layout.swingX, 40 + (100 * MathUtil.sin(512) >> 12)) && near(Layout.swingY, 50 + (100 * MathUtil.cos(512) >> 12));
			int sx = Layout.swingX;
			Layout.computeSwing(40, 50, 2048, 100, 16);
			boolean curls = Layout.swingX < sx - 10; // towards 3072 (left) as the heading grows
			// Going from length 60 to 68 adds 8 units. The step must point along aimAngle at the
			// midpoint, length 64.
			Layout.computeSwing(0, 0, 2048, 60, 16);
			int x = Layout.swingX;
			int y = Layout.swingY;
			Layout.computeSwing(0, 0, 2048, 68, 16);
			int a = Layout.aimAngle(2048, 64, 16);
			return anchor && straight && curls && near(Layout.swingX - x, 8 * MathUtil.sin(a) >> 12) && near(Layout.swingY - y, 8 * MathUtil.cos(a) >> 12);
		}));
	}

	private static boolean near(int a, int b) {
		// Allows one unit of fixed-point rounding.
		return Math.abs(a - b) <= 1;
	}

	/** Loads a level and puts the vine just below the first area that has the given column set (10: rides an enemy, 0: the emitter). */
	private static void goTo(int level, int column) {
		Phone.onGameThread(() -> {
			VineGame.currentLevel = level;
			new VineGame().restartLevel();
			// entityData holds 13 ints per slot: [0] is the type, [1] and [2] the position, and
			// [10] is nonzero for a rider.
			int[] data = (int[]) Phone.peek(VineGame.class, "entityData");
			for (int slot = 0; slot < data.length; slot += 13) {
				if (column == 10 ? data[slot + 10] != 0 : data[slot] == 5) {
					VineGame.tipX = data[slot + 1];
					// 120 added to Y puts the tip below the area.
					VineGame.tipY = data[slot + 2] + 120;
					return true;
				}
			}
			return false;
		});
	}

	private static void touch(int type) {
		Phone.onGameThread(() -> atCentre(type));
	}

	/** Spawns a sprite of the type on the player's centre (call it on the game thread). */
	private static boolean atCentre(int type) {
		// The shifts halve the player's width and height.
		return SpriteManager.spawn(type, VineGame.playerX + (VineGame.playerW >> 1), VineGame.playerY + (VineGame.playerH >> 1)) != null;
	}

	/** Live sprites of a type (call it on the game thread, e.g. in waitFor). */
	private static int count(int type) {
		int n = 0;
		for (int i = 0; i < SpriteManager.getCount(); i++) {
			n += SpriteManager.getSprites()[i].type == type && (SpriteManager.getSprites()[i].flags & 1) != 0 ? 1 : 0;
		}
		return n;
	}

	private static int leaves(int type) {
		int n = 0;
		// spawnTable holds 7 ints per entry, with the type first.
		for (int i = 0; i < VineGame.spawnTable.length; i += 7) {
			n += VineGame.spawnTable[i] == type ? 1 : 0;
		}
		return n;
	}

	/** The colour in the middle of the health bar's last quarter, painted with that health. */
	private static int bar(int health) {
		Image image = Image.createImage(176, 204);
		int[] rgb = new int[1];
		Phone.onGameThread(() -> {
			VineGame.health = health;
			Layout.paint(image.getGraphics());
			// The bar starts at x 4 with 13-pixel quarters, so the middle of the fourth is 4 + 39
			// + 6 = 49, at y 8.
			image.getRGB(rgb, 0, 1, 4 + 3 * 13 + 6, 8, 1, 1);
			return true;
		});
		return rgb[0];
	}
}
