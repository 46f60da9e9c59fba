/*
 * Plays timed frame animations held as int arrays and draws them. Each array keeps the bounds at
 * indexes 0 to 3 and the frame count at 4. From index 5 it keeps a triple per frame: the offset of
 * that frame's data, then its duration in ms. update moves the frame forward by elapsed time,
 * while setFrame and selectFrame jump straight to a frame. paint reads the current frame's layers,
 * and release lowers ImageCache use counts for every animation.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Timed-frame sprite over ImageCache.decodeSprite output; one decoded resource per animation. */
public final class AnimatedSprite {
	private int[][] anims;
	private int anim;       // current animation
	private int frame;      // current frame
	private int time;       // ms spent in the current frame
	private int loops;      // plays left, -1 = forever
	private boolean finished;

	public AnimatedSprite(int[][] anims) {
		this.anims = anims;
		loops = -1;
	}

	public final int getAnimationCount() {
		return anims.length;
	}

	/** loops: -1 forever, n > 0 plays n times, 0 plays once. */
	public final void setAnimation(int a, int loops, boolean restart) {
		if (a < 0) {
			a = 0;
		} else if (a >= anims.length) {
			a = anims.length - 1;
		}
		// Selecting the current animation again without restart keeps its frame, time and
		// remaining loops.
		if (restart || a != anim) {
			anim = a;
			frame = 0;
			time = 0;
			// A loops value of 0 is stored as 1, so "play once" ends after one pass like n = 1.
			this.loops = loops == 0 ? 1 : loops;
			finished = false;
		}
	}

	public final int getAnimation() {
		return anim;
	}

	public final boolean isFinished() {
		return finished;
	}

	private int duration(int f) {
		int d = anims[anim][6 + 3 * f];
		// Durations of zero or less become 1 ms, so the loops in update and setFrame always use up
		// time and end.
		return d > 0 ? d : 1;
	}

	public final void update(int dt) {
		if (finished) {
			return;
		}
		int count = getFrameCount();
		time += dt;
		int d;
		// A large dt can pass several frames. With two 100 ms frames, time 50 and dt 180, time 230
		// drops to 130 and then 30, wrapping back to frame 0.
		while (time >= (d = duration(frame))) {
			time -= d;
			if (++frame >= count) {
				// A play is counted at each wrap, and when none are left the sprite holds its last
				// frame.
				if (loops != -1 && --loops <= 0) {
					frame = count - 1;
					time = 0;
					finished = true;
					return;
				}
				frame = 0;
			}
		}
	}

	public final void selectFrame(int i) {
		int count = getFrameCount();
		frame = i < 0 ? 0 : i >= count ? count - 1 : i;
		time = 0;
	}

	/** Jumps to the frame shown ms after the start, wrapping modulo getLength(). */
	public final void setFrame(int ms) {
		int length = getLength();
		ms %= length;
		// Java's % keeps the sign of ms, so -50 with length 300 becomes 250.
		if (ms < 0) {
			ms += length;
		}
		int count = getFrameCount();
		int f = 0;
		int d;
		// The last frame takes whatever ms remain.
		while (f < count - 1 && ms >= (d = duration(f))) {
			ms -= d;
			f++;
		}
		frame = f;
		time = ms;
	}

	public final int getLength() {
		long sum = 0;
		int count = getFrameCount();
		for (int f = 0; f < count; f++) {
			sum += duration(f);
		}
		return sum > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) sum;
	}

	public final int getFrameCount() {
		int count = anims[anim][4];
		return count > 0 ? count : 1;
	}

	public final int[] getData() {
		return anims[anim];
	}

	public final int getOffset() {
		return anims[anim][5 + 3 * frame] & 0x7FFFFFFF;
	}

	/** Draws the current frame's layers with the sprite origin at (x, y). */
	public final void paint(Graphics g, int x, int y) {
		int[] data = anims[anim];
		int i = getOffset();
		// Skips the record block: a count, then five ints per record.
		i += data[i] * 5 + 1;
		int layers = data[i++];
		while (--layers >= 0) {
			if (data[i] == 1) {
				int idx = data[i + 3] & 0x7FFFFFF;
				// Indexes outside the image list draw nothing.
				Image img = idx < ImageCache.images.size() ? (Image) ImageCache.images.elementAt(idx) : null;
				if (img != null) {
					g.drawImage(img, x + data[i + 1], y + data[i + 2], Graphics.TOP | Graphics.LEFT);
				}
				i += 4;
			} else {
				// The colour's top byte and low 16 bits come from two separate entries.
				g.setColor((data[i + 1] & 0xFF) << 16 | data[i + 2] & 0xFFFF);
				g.fillRect(x + data[i + 3], y + data[i + 4], data[i + 5], data[i + 6]);
				i += 7;
			}
		}
	}

	public final int getOffsetX() {
		return -anims[anim][0];
	}

	public final int getOffsetY() {
		return -anims[anim][1];
	}

	public final int getWidth() {
		return anims[anim][2];
	}

	public final int getHeight() {
		return anims[anim][3];
	}

	public final void release() {
		for (int i = 0; i < anims.length; i++) {
			ImageCache.adjustUseCounts(anims[i], -1);
		}
	}
}
