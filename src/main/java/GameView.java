/*
 * Acts as the game's full-screen canvas and as a static service layer behind it. Key events are
 * kept on a held-key stack and forwarded to the midlet. Packed resource files are loaded one at a
 * time into a shared buffer and sliced into images, strings, streams and music. Two bottom-corner
 * labels are placed by priority and painted over each midlet frame. Resource ids pack a file
 * number in the high 16 bits and an entry index in the low 16 bits. setMidlet must run before
 * init, because many methods use the single instance it creates, and init must run before any
 * labels or strings are used.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameView extends GameCanvas implements PlayerListener {
	private static GameView instance;
	private static GameMidlet midlet;
	private static Graphics graphics;

	private static boolean windowed;
	private static int leftId;
	private static String leftText;
	private static Image leftImage;
	private static int leftOrder;
	private static int rightId;
	private static String rightText;
	private static Image rightImage;
	private static int rightOrder;

	private static Hashtable labelTable;
	private static Font font;
	private static BitmapFont textRenderer;
	private static int lineHeight;

	/**
	 * Stack of currently held key codes; keyCount is the index of the top entry, so -1 means no
	 * key is held.
	 */
	private static int[] heldKeys;
	private static int keyCount;

	private static int musicId;
	private static Player player;
	private static int musicLoops;
	private static int soundState;
	/**
	 * Only the first entry is used, since createPlayer always passes audio/midi.
	 */
	private static final String[] mimeTypes = {"audio/midi", "audio/wav", "audio/amr", "audio/mpeg"};

	/**
	 * Name of the file now held in resourceData; asking for a different name discards the buffer
	 * and reads the new file.
	 */
	private static String loadedName;
	private static byte[] resourceData;

	private static String[] languages;
	private static String[] strings;

	/**
	 * Once set, saveRecord writes only slot 1.
	 */
	private static boolean saveLocked;
	private static TrialController trialController;

	static {
		// File extensions matching mimeTypes (not used)
		String[] extensions = {".mid", ".wav", ".amr", ".mp3"};
	}

	public static void stopMusic() {
		if (player != null) {
			try {
				player.stop();
			} catch (Exception e) {}
		}
	}

	public GameView() {
		super(false);
		setFullScreenMode(true);
		heldKeys = new int[5];
		keyCount = -1;
	}

	/**
	 * Compacts the stack in place and drops every copy of the key. Example: with stack [a,b,c] and
	 * b released, index 1 takes c, index 2 is left as is, and keyCount falls from 2 to 1. Codes
	 * ±21 and ±22 are not forwarded on release, because keyPressed already sends them as label
	 * ids.
	 */
	protected final void keyReleased(int key) {
		int remove = 0;
		for (int i = 0; i <= keyCount; i++) {
			if (heldKeys[i] == key) {
				remove++;
			}
			if (i + remove <= keyCount) {
				heldKeys[i] = heldKeys[i + remove];
			}
		}
		keyCount -= remove;
		if (key != 21 && key != -21 && key != 22 && key != -22) {
			midlet.onKey(key, 1);
		}
	}

	public static void closeMusic() {
		closePlayer(player);
		musicId = -1;
		player = null;
	}

	/**
	 * In windowed mode the canvas is hidden on purpose, so the midlet is not paused.
	 */
	protected final void hideNotify() {
		try {
			if (!windowed) {
				midlet.pauseApp();
			}
		} catch (Throwable e) {}
	}

	/**
	 * Example: id 0x00020005 loads file r2 and returns entry 5 as a new array.
	 */
	public static byte[] readResource(int id) {
		if (id != -1) {
			int part = id >>> 16;
			int index = id & 0xffff;
			loadResourceFile(new StringBuffer().append("r").append(part).toString());
			return getResourceSlice(index);
		}
		return null;
	}

	/**
	 * Only event 0 flushes: every held key is sent as a release and the stack is emptied. Any
	 * other value does nothing.
	 */
	public static void releaseHeldKeys(int event) {
		if (event == 0) {
			for (int i = 0; i <= keyCount; i++) {
				midlet.onKey(heldKeys[i], 1);
			}
			keyCount = -1;
		}
	}

	/**
	 * File layout is a big-endian int giving the whole file size, including itself, then the entry
	 * count, then one offset per entry measured from the file start. Returns false, with no file
	 * cached, when the resource is missing or reading fails.
	 */
	private static boolean loadResourceFile(String name) {
		if (name.equals(loadedName)) {
			return true;
		} else {
			GameMidlet.skipTick = true;
			loadedName = null;
			resourceData = null;
			try {
				resourceData = new byte[4];
				InputStream stream = instance.getClass().getResourceAsStream(name);
				if (stream != null) {
					stream.read(resourceData, 0, 4);
					// The size counts the four header bytes, so the new buffer is filled from
					// index 4 and table offsets match buffer positions; bytes 0 to 3 of the new
					// buffer stay zero.
					int size = readInt(0);
					int read = 4;
					resourceData = new byte[size];
					// read may return fewer bytes than asked, so this loops until the buffer is
					// full.
					for (; read < size; read += stream.read(resourceData, read, size - read)) {}
					stream.close();
					loadedName = name;
					return true;
				}
			} catch (Exception e) {}
			return false;
		}
	}

	protected final void keyRepeated(int key) {
		if (key != 21 && key != -21 && key != 22 && key != -22) {
			midlet.onKey(key, 2);
		}
	}

	/**
	 * Throws NullPointerException if the id was never registered through putEntry.
	 */
	public static int getLabelOrder(int id) {
		return ((Integer) labelTable.get(new Integer(0x3000000 | id))).intValue();
	}

	public static void clearPlayer() {
		closePlayer(null);
	}

	public static void setFullScreen(boolean full) {
		instance.setFullScreenMode(full);
		if (full) {
			windowed = false;
			// showing the canvas again while it is shown makes MicroEmulator send a late hideNotify, which pauses the game for good
			if (!instance.isShown()) {
				GameMidlet.setScreen(instance);
			}
			// a full-screen change gives the canvas a new buffer: draw into that one
			graphics = instance.getGraphics();
		} else {
			windowed = true;
		}
	}

	public static void resetDisplay() {
		leftId = -1;
		leftImage = null;
		leftText = null;
		rightId = -1;
		rightImage = null;
		rightText = null;
	}

	public static DataInputStream openStream(int id) {
		if (id != -1) {
			return new DataInputStream(new ByteArrayInputStream(readResource(id)));
		}
		return null;
	}

	public static void setMidlet(GameMidlet midlet) {
		if (instance == null) {
			instance = new GameView();
		}
		GameView.midlet = midlet;
	}

	public static void clearResourceData() {
		loadedName = null;
		resourceData = null;
	}

	/**
	 * Does nothing while sound is off or for id -1; the current music player is closed before the
	 * new one starts.
	 */
	public static void playMusic(int id, int loops) {
		if (soundState != 0 && id != -1) {
			closePlayer(null);
			closeMusic();
			musicLoops = loops;
			player = startPlayer(id, loops);
			musicId = id;
		}
	}

	/**
	 * Big-endian 32-bit read from the shared resource buffer.
	 */
	private static int readInt(int offset) {
		return (resourceData[offset] & 0xff) << 24 | (resourceData[offset + 1] & 0xff) << 16 | (resourceData[offset + 2] & 0xff) << 8 | resourceData[offset + 3] & 0xff;
	}

	/**
	 * Digits, * and # pass through unchanged. Otherwise the MIDP game action picks a keypad digit:
	 * FIRE gives 5, UP 2, DOWN 8, LEFT 4 and RIGHT 6. Anything else gives 0.
	 */
	public static int mapKey(int key) {
		if (key >= 48 && key <= 57 || key == 42 || key == 35) {
			return key;
		}
		int action = 0;
		try {
			action = instance.getGameAction(key);
		} catch (Exception e) {}
		if (action != 0) {
			int result;
			if (action == 8) {
				result = 53;
			} else if (action == 1) {
				result = 50;
			} else if (action == 6) {
				result = 56;
			} else if (action == 2) {
				result = 52;
			} else if (action == 5) {
				result = 54;
			} else {
				result = 0;
			}
			return result;
		}
		return 0;
	}

	/**
	 * Fills the 24 settings from resource p as pairs of a byte key and a UTF string, read until
	 * end of stream; a key outside 1 to 24 throws and ends the read early. Application properties
	 * DCHOC-1 to DCHOC-24 then override the matching entries.
	 */
	public static void init() {
		GameMidlet.skipTick = true;
		strings = new String[24];
		try {
			InputStream stream = instance.getClass().getResourceAsStream("p");
			if (stream != null) {
				DataInputStream data = new DataInputStream(stream);
				try {
					for (;;) {
						int key = data.readByte();
						strings[key - 1] = data.readUTF();
					}
				} catch (EOFException e) {
					data.close();
				}
			}
		} catch (Exception e) {}
		for (int i = 1; i <= 24; i++) {
			String value = GameMidlet.instance.getAppProperty(new StringBuffer().append("DCHOC-").append(i).toString());
			if (value != null) {
				strings[i - 1] = value;
			}
		}
		// The language name is string id 1, which is entry 1 of file l0_0.
		languages = new String[1];
		languages[0] = getString(1);

		labelTable = new Hashtable();
		leftId = -1;
		rightId = -1;

		// Monospace, bold, small; the line height adds 6 pixels of padding to the font height.
		font = Font.getFont(32, 1, 8);
		lineHeight = font.getHeight() + 2 + 2 + 2;
		graphics = instance.getGraphics();
	}

	/**
	 * Returns null on any failure, and startPlayer catches the resulting exception.
	 */
	private static Player createPlayer(int id) {
		try {
			Player p = Manager.createPlayer(new ByteArrayInputStream(readResource(id)), mimeTypes[0]);
			p.addPlayerListener(instance);
			return p;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The midlet draws the frame first and the labels go on top, clipped to 176 by 204. Images use
	 * a top-left anchor with their bottom placed at y 202. Text uses bottom-left (36) or
	 * bottom-right (40) anchors, 2 pixels in from each edge.
	 */
	public static void paintFrame() {
		midlet.render(graphics);
		Graphics g = graphics;
		g.setClip(0, 0, 176, 204);
		g.setFont(font);
		if (leftId != -1) {
			if (leftImage != null) {
				g.drawImage(leftImage, 2, 202 - leftImage.getHeight(), 20);
			} else if (textRenderer != null) {
				textRenderer.drawString(g, leftText, 2, 202, 36);
			} else {
				g.setColor(0);
				g.drawString(leftText, 2, 201, 36);
				g.drawString(leftText, 3, 200, 36);
				g.drawString(leftText, 4, 201, 36);
				g.drawString(leftText, 3, 202, 36);
				g.setColor(16777215);
				g.drawString(leftText, 3, 201, 36);
			}
		}
		if (rightId != -1) {
			if (rightImage != null) {
				g.drawImage(rightImage, 174 - rightImage.getWidth(), 202 - rightImage.getHeight(), 20);
			} else if (textRenderer != null) {
				textRenderer.drawString(g, rightText, 174 - textRenderer.stringWidth(rightText), 202, 36);
			} else {
				g.setColor(0);
				g.drawString(rightText, 173, 201, 40);
				g.drawString(rightText, 174, 200, 40);
				g.drawString(rightText, 175, 201, 40);
				g.drawString(rightText, 174, 202, 40);
				g.setColor(16777215);
				g.drawString(rightText, 174, 201, 40);
			}
		}
		instance.flushGraphics();
	}

	public static void lockSaves() {
		saveLocked = true;
	}

	public final void paint(Graphics g) { super.paint(g); }

	/**
	 * Returns null when the store does not exist or record 1 cannot be read.
	 */
	public static byte[] loadRecord(String name) {
		GameMidlet.skipTick = true;
		byte[] record = null;
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			record = store.getRecord(1);
			store.closeRecordStore();
		} catch (Exception e) {}
		return record;
	}

	/**
	 * Stores up to four entries per id in one table, told apart by the top byte of the key: 0
	 * holds the text id, 1 the resolved string, 2 the image (only if given), 3 the order.
	 * Registering the same id again overwrites them, but an old image stays when the new one is
	 * null.
	 */
	public static void putEntry(int id, int textId, Image image, int order) {
		labelTable.put(new Integer(0 | id), new Integer(textId));
		labelTable.put(new Integer(0x1000000 | id), getString(textId));
		if (image != null) {
			labelTable.put(new Integer(0x2000000 | id), image);
		}
		labelTable.put(new Integer(0x3000000 | id), new Integer(order));
	}

	/**
	 * The last entry runs to the end of the file, and any other ends where the next begins.
	 * Example: with 3 entries, index 1 takes bytes from the offset stored at 12 up to the offset
	 * stored at 16.
	 */
	private static byte[] getResourceSlice(int index) {
		int total = resourceData.length;
		int count = readInt(4);
		int offset = readInt(8 + (index << 2));
		int length;
		if (index == count - 1) {
			length = total - offset;
		} else {
			length = readInt(8 + (index << 2) + 4) - offset;
		}
		byte[] slice = new byte[length];
		System.arraycopy(resourceData, offset, slice, 0, length);
		return slice;
	}

	/**
	 * Closing the player leaves it in the CLOSED state (0), so turning sound on rebuilds the last
	 * music with its saved loop count; start is called only for a player in any other state.
	 */
	public static void setSoundState(int state) {
		soundState = state;
		if (state == 0) {
			closeMusic();
		} else {
			closePlayer(player);
			if (soundState != 0 && player != null) {
				try {
					if (player.getState() == 0) {
						player = startPlayer(musicId, musicLoops);
					} else {
						player.start();
					}
				} catch (Exception e) {}
			}
		}
	}

	/**
	 * Prefetches unless the player is already PREFETCHED (300), then sets the loop count and full
	 * volume before starting. Failures are swallowed, so the returned player may be null or not
	 * playing.
	 */
	private static Player startPlayer(int id, int loops) {
		Player p = null;
		try {
			p = createPlayer(id);
			if (p.getState() != 300) {
				p.prefetch();
			}
			p.setLoopCount(loops);
			VolumeControl volume = (VolumeControl) p.getControl("VolumeControl");
			if (volume != null) {
				volume.setLevel(100);
			}
			p.start();
		} catch (Exception e) {}
		return p;
	}

	/**
	 * Pushes the key and grows the array by one slot when it is full. Codes ±21 and ±22 send the
	 * left or right label id as event 3 when that label is shown; every other key goes to the
	 * midlet as event 0.
	 */
	protected final void keyPressed(int key) {
		this.releaseHeldKeys(3);
		keyCount++;
		if (keyCount >= heldKeys.length) {
			int[] old = heldKeys;
			heldKeys = new int[old.length + 1];
			System.arraycopy(old, 0, heldKeys, 0, old.length);
		}
		heldKeys[keyCount] = key;

		if (key == 21 || key == -21) {
			if (leftId != -1) {
				midlet.onKey(leftId, 3);
			}
		} else if (key == 22 || key == -22) {
			if (rightId != -1) {
				midlet.onKey(rightId, 3);
			}
		} else {
			midlet.onKey(key, 0);
		}
	}

	/**
	 * Setting 22 (strings[21]) is parsed as a column of the third table row. Ids -1 and -2 resolve
	 * to null and to the empty string, and a one-character result is also discarded. Those cases,
	 * and an absent setting, all return "".
	 */
	public static String getSpecialLabel(int index) {
		String result = null;
		int[][] table = {
			{-1, -2, -2, -2, -2},
			{-1, -2, -2, -2, -1},
			{-1, 158, -2, 159, 160}
		};
		String value = strings[21];
		if (value != null) {
			int row = Integer.parseInt(value);
			result = getString(table[2][row]);
			if (result != null && result.length() == 1) {
				result = null;
			}
		}
		if (result != null) {
			return result;
		}
		return "";
	}

	/**
	 * One argument replaces %U, while more arguments replace %0U, %1U and so on. Only the first
	 * occurrence of each token is replaced. Example: "Level %0U of %1U" with {"3","9"} gives
	 * "Level 3 of 9".
	 */
	public static String formatString(String text, String[] args) {
		try {
			if (args.length == 1) {
				text = replaceToken(text, "%U", args[0]);
			} else {
				for (int i = 0; i < args.length; i++) {
					text = replaceToken(text, new StringBuffer().append("%").append(i).append("U").toString(), args[i]);
				}
			}
		} catch (Exception e) {}
		return text;
	}

	public static int getSoundState() {
		return soundState;
	}

	public static Image loadImage(int id) {
		Image image = null;
		if (id != -1) {
			byte[] data = readResource(id);
			image = Image.createImage(data, 0, data.length);
		}
		return image;
	}

	/**
	 * Other ids read a UTF string from entry id & 0xffff of file l0_ followed by id >>> 16. Any
	 * failure returns null.
	 */
	public static String getString(int id) {
		String result = null;
		if (id == -1) {
			return null;
		}
		if (id == -2) {
			return "";
		}
		try {
			int part = id >>> 16;
			int index = id & 0xffff;
			loadResourceFile(new StringBuffer().append("l").append(0).append("_").append(part).toString());
			byte[] data = getResourceSlice(index);
			DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
			result = input.readUTF();
			input.close();
		} catch (Exception e) {}
		return result;
	}

	public static int getLineHeight() {
		return lineHeight;
	}

	/**
	 * Null data deletes the whole store. Otherwise the store keeps a single record, id 1, which
	 * each save overwrites. While saves are locked, only slot 1 is written.
	 */
	public static void saveRecord(String name, byte[] data, int slot) {
		GameMidlet.skipTick = true;
		if (saveLocked && slot != 1) {
			return;
		}

		if (data != null) {
			RecordStore store = null;
			try {
				store = RecordStore.openRecordStore(name, true);
				if (store.getNumRecords() > 0) {
					store.setRecord(1, data, 0, data.length);
				} else {
					store.addRecord(data, 0, data.length);
				}
				store.closeRecordStore();
			} catch (Exception e) {
				try {
					store.closeRecordStore();
				} catch (Exception e2) {}
			}
		} else {
			try {
				RecordStore.deleteRecordStore(name);
			} catch (Exception e) {}
		}
	}

	/**
	 * Flag 1 puts the label on the left, and any flag other than 0 or 1 puts it on the right. With
	 * flag 0, orders 0 and 1 aim for the left: a lower order than the current left label takes it
	 * and the old label moves right, otherwise the new label goes right. Higher orders aim for the
	 * right: a free slot, or a higher order than the current label, takes it and the old label
	 * moves left, otherwise the new label goes left. A move clears both slots first, so a label in
	 * the other slot is dropped.
	 */
	public static void showLabel(int id, int flag) {
		String text = (String) labelTable.get(new Integer(0x1000000 | id));
		Image image = (Image) labelTable.get(new Integer(0x2000000 | id));
		int priority = ((Integer) labelTable.get(new Integer(0x3000000 | id))).intValue();
		boolean useLeft = true;
		int replaceCase = -1;

		if (flag == 0) {
			if (priority == 0 || priority == 1) {
				if (leftId != -1) {
					if (priority < leftOrder) {
						replaceCase = leftId;
					} else {
						useLeft = false;
					}
				} else if (rightId != -1) {
				}
			} else {
				if (rightId == -1) {
					useLeft = false;
				} else if (priority > rightOrder) {
					replaceCase = rightId;
					useLeft = false;
				}
			}
			if (replaceCase != -1) {
				resetDisplay();
				if (useLeft) {
					showLabel(replaceCase, 3);
				} else {
					showLabel(replaceCase, 1);
				}
			}
		} else if (flag != 1) {
			useLeft = false;
		}

		if (useLeft) {
			leftId = id;
			leftImage = image;
			leftText = text;
			leftOrder = priority;
		} else {
			rightId = id;
			rightImage = image;
			rightText = text;
			rightOrder = priority;
		}
	}

	public final void playerUpdate(Player player, String event, Object data) {}

	private static String replaceToken(String text, String token, String replacement) {
		int index = text.indexOf(token);
		if (index >= 0) {
			return new StringBuffer().append(text.substring(0, index)).append(replacement).append(text.substring(index + token.length())).toString();
		}
		return text;
	}

	private static void closePlayer(Player p) {
		if (p != null) {
			try {
				p.close();
			} catch (Exception e) {}
		}
	}

	public static String getLanguage() {
		return languages[0];
	}

	/**
	 * Each time the canvas becomes visible the midlet's startApp runs; any Throwable from it is
	 * ignored.
	 */
	protected final void showNotify() {
		try {
			midlet.startApp();
		} catch (Throwable e) {}
	}

	public static String getStringByIndex(int index) {
		return strings[index - 1];
	}

	/**
	 * The line height only grows: bitmap height plus 4 replaces it when larger.
	 */
	public static void setTextRenderer(BitmapFont renderer) {
		textRenderer = renderer;
		if (renderer != null) {
			int height = textRenderer.getHeight() + 2 + 2;
			if (height > lineHeight) {
				lineHeight = height;
			}
		}
	}

	/**
	 * Created on first use and shared afterwards.
	 */
	public static TrialController getSettings() {
		if (trialController == null) {
			trialController = new TrialController();
		}
		return trialController;
	}
}
