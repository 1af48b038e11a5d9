import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;

public final class GameCanvas extends Canvas {
	private byte phase;
	private int timer;
	private boolean paused;

	private String hint;
	private String footer;
	private String aboutText;

	private int score;
	private Image image;
	private Player player;
	private javax.microedition.lcdui.Image[] heroFrames;
	private int state = -10;
	private javax.microedition.lcdui.Image[] cgImages;
	private int introStep;

	private int frame;

	private int gravity = -20;
	private int animFrame3;
	private int viewWidth = 320;
	private int cursorPos;
	private int bombCount;
	private int bonus;
	private int combo = 0;
	/**
	 * screenWidth is static and set before any instance exists, so these start at 80 and 160.
	 * Later changes to screenWidth do not update them.
	 */
	private int quarterWidth = screenWidth / 4;
	private int centerX = screenWidth / 2;
	private static int fadeAccum = 0;
	private static int fadeAlpha = 0;
	private int lifeCount;

	private int[] levelIds = new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22,
			23, 24 };
	private MessageConnection connection = null;
	private boolean exitRequested = false;

	private static javax.microedition.lcdui.Image[] backgroundImages;
	private static javax.microedition.lcdui.Image[] digits;
	private static int cameraMode = 1;
	private static int mapWidth;
	private static int mapHeight;
	private static int mapTheme;
	private int[][] sprites;
	private int mapWidth2;
	private byte[] mapData;
	private int leftWidth;
	private int dataOffset;
	private int bgTile = -1;
	private int rightWidth;
	private int hookSpeed;
	private int focusSlot = -1;
	private int dragX;
	private int dragY;
	private int dragStart;
	private int hoverIndex = -1;
	private int actionCount;
	private Vector blocks = new Vector();
	private Vector pickups = new Vector();
	private Vector effectList = new Vector();
	private Vector bullets = new Vector();
	private javax.microedition.lcdui.Image backImage;
	private int bombCount2 = 0;
	private int difficulty = 0;
	private int[][][] animFrames;
	private javax.microedition.lcdui.Image backgroundImage;
	private byte[][][] attackFrames;
	private javax.microedition.lcdui.Image overlayImage;
	private byte[][][] collisionMap;
	private Vector enemies = new Vector();
	private Vector decorations = new Vector();
	private Vector bullets2 = new Vector();
	private int[][] attackTable;
	private int flashTimer = 0;
	private int difficulty2 = 0;
	private boolean clipEnabled;
	private short[] fadeBuffer;
	private Vector popups = new Vector();
	private static Graphics screenGraphics;
	protected static int screenWidth = 320;
	protected static int screenHeight = 240;
	private int cameraX2 = 0;
	private int cameraY2 = 0;
	private static boolean debugMode = false;

	/**
	 * Returns false until the current mission's end condition holds. Once it does, this blocks the
	 * caller and plays the whole ending, with each frame drawn synchronously through repaintNow.
	 */
	private final boolean checkStageEnd() {
		switch (difficulty2) {
		case 1:
			if (!(cameraMode == 15 && effectList.size() == 0)) {
				return false;
			}
			break;
		case 2:
			if (!(cameraMode == 10 && effectList.size() == 0 && bullets2.size() == 0)) {
				return false;
			}
			break;
		case 3:
			if (!(cameraMode == 16 && bullets2.size() == 0)) {
				return false;
			}
			break;
		default:
			return false;
		}
		flashTimer = 1;
		bullets2.removeAllElements();
		decorations.removeAllElements();
		// The world keeps running until landOnGround reports true, so the ending animation always
		// starts from the ground.
		while (!landOnGround()) {
			settleProjectiles();
			updateEntities();
			updateGame();
			updateEntries();
			adjustEntries();
			moveMovers();
			updateEffects();
			updateEffects2();
			repaintNow();
		}
		setAnimation(43);
		// flashTimer was set to 1 above, so this loop draws 29 frames of animation 43.
		while (flashTimer < 30) {
			flashTimer++;
			advanceFrame();
			settleProjectiles();
			updateEntries();
			adjustEntries();
			updateEffects();
			updateEffects2();
			repaintNow();
		}
		// The fade back in runs only when another stage follows. Mission 3 saves the score and
		// requests exit instead.
		fadeTransition(0, 1);
		flashTimer = 0;
		switch (difficulty2) {
		case 1:
			startStage(2);
			saveMission(2);
			fadeTransition(0, -1);
			break;
		case 2:
			startStage(3);
			saveMission(3);
			fadeTransition(0, -1);
			break;
		case 3:
			saveScores(bombCount2);
			exitRequested = true;
			break;
		}
		return true;
	}

	/**
	 * Each stage load clears every entity list first, so nothing from the previous stage survives.
	 * Any exception ends the load early, leaving only what was read before it.
	 */
	private final void loadStage(int stageId) {
		cameraMode = stageId;
		resetTimers();
		InputStream stream = openResource("/plat.bin");
		try {
			byte reader;
			resetTimers();
			mapData = null;
			sprites = null;
			popups.removeAllElements();
			effectList.removeAllElements();
			bullets.removeAllElements();
			blocks.removeAllElements();
			bullets2.removeAllElements();
			decorations.removeAllElements();
			pickups.removeAllElements();
			enemies.removeAllElements();
			// The file opens with a table of 16-bit little-endian offsets, two bytes per stage.
			// For stage 3, six bytes are skipped, bytes 6 and 7 are read, and that many bytes are
			// then skipped from just after them.
			skipBytes(stream, stageId << 1);
			skipBytes(stream, stream.read() + (stream.read() << 8));
			boolean[] seen = new boolean[backgroundImages.length];
			for (int j = stream.read() - 1; j >= 0; j--) {
				seen[stream.read()] = true;
			}
			mapWidth = stream.read();
			mapHeight = stream.read();
			// Bytes read and discarded here still have to be read to keep the stream aligned with
			// the record layout.
			stream.read();
			mapTheme = stream.read();
			stream.read();
			stream.read();
			final GameCanvas game = this;
			final InputStream reader2 = stream;
			// These are cast to signed bytes, so values 128 to 255 become negative and fall into
			// the else branches, which disable that layer with -1.
			reader = (byte) reader2.read();
			byte b2 = (byte) reader2.read();
			byte b3 = (byte) reader2.read();
			readShort(reader2);
			readShort(reader2);
			byte b4 = (byte) reader2.read();
			byte b5 = (byte) reader2.read();
			if (reader >= 0 && reader < backgroundImages.length) {
				game.bgTile = reader;
				game.leftWidth = backgroundImages[reader].getWidth();
				game.dataOffset = backgroundImages[reader].getHeight();
			} else {
				game.bgTile = -1;
			}
			if (b2 >= 0 && b2 < backgroundImages.length) {
				game.focusSlot = b2;
				game.rightWidth = backgroundImages[b2].getWidth();
				game.dragX = 0;
				game.hookSpeed = b4;
			} else {
				game.focusSlot = -1;
			}
			if (b3 >= 0 && b3 < backgroundImages.length) {
				game.hoverIndex = b3;
				game.dragY = backgroundImages[b3].getWidth();
				game.actionCount = 0;
				game.dragStart = b5;
			} else {
				game.hoverIndex = -1;
			}
			final InputStream reader3 = stream;
			final GameCanvas game3 = this;
			// Two map cells are packed per byte. A 40 by 30 map needs 600 bytes, and an odd cell
			// count rounds down.
			mapData = new byte[mapHeight * mapWidth >> 1];
			reader3.read(game3.mapData);
			final InputStream reader4 = stream;
			final GameCanvas game4 = this;
			mapWidth2 = readShort(reader4);
			final int spriteCount = readShort(reader4);
			// Each sprite row holds left, top, right, bottom, transform and image index, in that
			// order.
			game4.sprites = new int[spriteCount][6];
			for (int j = 0; j < spriteCount; j++) {
				final int[] array = game4.sprites[j];
				// Positions are signed bytes in 8-pixel units, so a byte of 0xFE gives -16.
				array[0] = (byte) reader4.read() << 3;
				final int[] array2 = game4.sprites[j];
				array2[1] = (byte) reader4.read() << 3;
				final int[] array3 = game4.sprites[j];
				int transform;
				// File codes are remapped to drawRegion transform values. Any unknown code means
				// no transform.
				switch (reader4.read()) {
				case 2: {
					transform = 1;
					break;
				}
				case 1: {
					transform = 2;
					break;
				}
				case 3: {
					transform = 5;
					break;
				}
				case 4: {
					transform = 3;
					break;
				}
				case 5: {
					transform = 6;
					break;
				}
				default: {
					transform = 0;
					break;
				}
				}
				array3[4] = transform;
				game4.sprites[j][5] = reader4.read();
				if (game4.sprites[j][4] == 90 || game4.sprites[j][4] == 270) {
					game4.sprites[j][2] = game4.sprites[j][0] + backgroundImages[game4.sprites[j][5]].getHeight();
					game4.sprites[j][3] = game4.sprites[j][1] + backgroundImages[game4.sprites[j][5]].getWidth();
				} else {
					game4.sprites[j][2] = game4.sprites[j][0] + backgroundImages[game4.sprites[j][5]].getWidth();
					game4.sprites[j][3] = game4.sprites[j][1] + backgroundImages[game4.sprites[j][5]].getHeight();
				}
			}

			// This is a count byte followed by one triple per effect: image index, then signed x
			// and y in 8-pixel units.
			for (int j = stream.read() - 1; j >= 0; j--) {
				game.addEffect(stream.read(), (byte) stream.read() << 3, (byte) stream.read() << 3, 0, 0, 0, 0, -1, 1);
			}

			int rows = stream.read();
			for (int j = 0; j < rows; j++) {
				int[] entry = new int[9];
				entry[0] = stream.read();
				entry[1] = (byte) stream.read() << 3;
				entry[2] = (byte) stream.read() << 3;
				entry[8] = stream.read();
				entry[6] = (byte) stream.read();
				entry[7] = stream.read();
				entry[5] = (byte) stream.read();
				// The width and height come from the image itself, so entry[0] must be a valid
				// index into backgroundImages.
				entry[3] = backgroundImages[entry[0]].getWidth();
				entry[4] = backgroundImages[entry[0]].getHeight();
				effectList.addElement(entry);
			}

			for (int j = stream.read() - 1; j >= 0; j--) {
				int[] entry = new int[10];
				entry[0] = stream.read();
				entry[1] = (byte) stream.read() << 3;
				entry[2] = (byte) stream.read() << 3;
				entry[3] = stream.read();
				entry[4] = stream.read();
				entry[5] = 0;
				entry[6] = -1;
				entry[7] = 0;
				entry[8] = 0;
				entry[9] = 0;
				pickups.addElement(entry);
			}

			int count2 = stream.read();
			for (int j = 0; j < count2; j++) {
				int[] entry = new int[7];
				// Enemy coordinates are unsigned bytes times 8, so they range from 0 to 2040.
				entry[0] = stream.read() << 3;
				entry[1] = stream.read() << 3;
				entry[2] = 0;
				entry[3] = 0;
				entry[4] = 0;
				// A nonzero flag byte is stored as 16384, and zero is stored as 0.
				entry[5] = stream.read() != 0 ? 16384 : 0;
				entry[6] = 3;
				enemies.addElement(entry);
			}

			for (int j = stream.read() - 1; j >= 0; j--) {
				int kind = stream.read();
				int posX = readShort(stream);
				int posY = readShort(stream);
				int[] entry = new int[15];
				entry[0] = kind;
				// attackTable must already have a row for every kind in the file, or the lookup
				// throws and the rest of the stage is not loaded.
				entry[1] = attackTable[entry[0]][0];
				entry[2] = posX;
				entry[3] = posY;
				entry[4] = 0;
				entry[5] = 1;
				entry[6] = 0;
				entry[7] = 0;
				entry[8] = attackTable[entry[0]][1];
				entry[9] = 0;
				entry[12] = 0;
				entry[13] = 0;
				entry[14] = 0;
				game.bullets2.addElement(entry);
			}
			cameraX2 = 0;
			stream.close();
			// Difficulty is fixed by stage id: stages 4 and 17 get 2, stages 5 and 6 get 1, and
			// every other stage gets 0.
			switch (cameraMode) {
			case 4:
			case 17:
				game.difficulty = 2;
				break;
			case 5:
			case 6:
				game.difficulty = 1;
				break;
			default:
				game.difficulty = 0;
				break;
			}
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			System.gc();
		}
	}

	/**
	 * Expects number >= 0, because each character indexes the 0 to 9 strip. Align 0 is left, 1
	 * ends at x, and 2 centres on x. The clip is left set on return.
	 */
	private static void drawNumber(final int number, final int x, int y, final int align, int style) {
		int viewWidth3, digitHeight, imageIndex;
		switch (style) {
		case 0: {
			viewWidth3 = 5;
			digitHeight = 6;
			imageIndex = 6;
			break;
		}
		case 1: {
			viewWidth3 = 8;
			digitHeight = 8;
			imageIndex = 7;
			break;
		}
		case 2: {
			viewWidth3 = 13;
			digitHeight = 17;
			imageIndex = 8;
			break;
		}
		default: {
			return;
		}
		}
		final String value = String.valueOf(number);
		final int length = value.length();
		int startX = 0;
		switch (align) {
		case 0: {
			startX = x;
			break;
		}
		case 1: {
			startX = x - length * viewWidth3;
			break;
		}
		case 2: {
			// The shift binds after the subtraction. For 123 in style 1 centred on x=100, the
			// result is (200 - 24) >> 1 = 88.
			startX = (x << 1) - length * viewWidth3 >> 1;
			break;
		}
		}
		for (int i = 0; i < length; ++i) {
			final int digitX = startX + i * viewWidth3;
			screenGraphics.setClip(digitX, y, viewWidth3, digitHeight);
			// the digit strip holds 0-9 side by side; shift it so the wanted digit lands in the clip
			screenGraphics.drawImage(digits[imageIndex], digitX - (value.charAt(i) - '0') * viewWidth3, y, 0);
		}
	}

	private void fadeTransition(final int mode, final int step) {
		fadeBuffer = new short[screenWidth];
		clipEnabled = true;
		// A positive step climbs levels 0 to 15 and a negative step descends 15 to 0. Either way
		// there are 16 synchronous repaints.
		int i = (step > 0) ? 0 : 15;
		while (i <= 15 && i >= 0) {
			// The level goes into the top four bits of each short, so level 3 becomes 0x3000.
			final short level = (short) (i << 12);
			for (int j = 0; j < screenWidth; ++j) {
				fadeBuffer[j] = level;
			}
			repaintNow();
			i += step;
		}
		clipEnabled = false;
		fadeBuffer = null;
		System.gc();
	}

	private final void loadImages() {
		InputStream reader = openResource("/face.bin");
		final GameCanvas game = this;
		final InputStream inputStream = openResource("/hero.bin");
		try {
			final byte[] bytes = new byte[readShort(inputStream)];
			inputStream.read(bytes, 6, bytes.length - 6);
			System.arraycopy("GIF89a".getBytes(), 0, bytes, 0, 6);
			game.backImage = javax.microedition.lcdui.Image.createImage("/hero_face.png");
			game.animFrames = new int[inputStream.read()][][];
			for (int i = 0; i < game.animFrames.length; i++) {
				final int read1 = inputStream.read();
				// Each frame row holds 20 ints: 6 signed bytes, then two groups of 7 in which the
				// first 4 are signed and the last 3 unsigned.
				game.animFrames[i] = new int[read1][20];
				for (int i1 = 0; i1 < read1; i1++) {
					for (int i2 = 0; i2 < 6; i2++) {
						game.animFrames[i][i1][i2] = (byte) inputStream.read();
					}
					for (int i2 = 0; i2 < 2; i2++) {
						for (int i3 = 0; i3 < 7; i3++) {
							game.animFrames[i][i1][6 + i2 * 7 + i3] = ((i3 < 4) ? ((byte) inputStream.read())
									: inputStream.read());
						}
					}
				}
			}
		} catch (final Exception ex) {
			ex.printStackTrace();
		}

		final GameCanvas game1 = this;
		final InputStream inputStream2 = openResource("/plan.bin");
		try {
			final byte[] bytes2 = new byte[readShort(inputStream2)];
			inputStream2.read(bytes2, 6, bytes2.length - 6);
			System.arraycopy("GIF89a".getBytes(), 0, bytes2, 0, 6);
			game1.backgroundImage = javax.microedition.lcdui.Image.createImage("/plan_face.png");
			game1.attackFrames = new byte[inputStream2.read()][][];
			for (int j = 0; j < game1.attackFrames.length; ++j) {
				// Rows are fixed at 34 bytes and read straight from the stream.
				game1.attackFrames[j] = new byte[inputStream2.read()][34];
				for (int j2 = 0; j2 < game1.attackFrames[j].length; ++j2) {
					inputStream2.read(game1.attackFrames[j][j2]);
				}
			}
		} catch (final Exception ex2) {
			ex2.printStackTrace();
		}

		final GameCanvas game2 = this;
		final InputStream inputStream3 = openResource("/tank.bin");
		try {
			final byte[] bytes3 = new byte[readShort(inputStream3)];
			inputStream3.read(bytes3, 6, bytes3.length - 6);
			System.arraycopy("GIF89a".getBytes(), 0, bytes3, 0, 6);
			game2.overlayImage = javax.microedition.lcdui.Image.createImage("/tank_face.png");
			game2.collisionMap = new byte[inputStream3.read()][][];
			for (int k = 0; k < game2.collisionMap.length; ++k) {
				game2.collisionMap[k] = new byte[inputStream3.read()][34];
				for (int row = 0; row < game2.collisionMap[k].length; ++row) {
					inputStream3.read(game2.collisionMap[k][row]);
				}
			}
		} catch (final Exception ex3) {
			ex3.printStackTrace();
		}

		try {
			// face.bin starts with a 16-bit little-endian image count, followed by two bytes per
			// image that are skipped.
			backgroundImages = new javax.microedition.lcdui.Image[reader.read() + (reader.read() << 8)];
			skipBytes(reader, backgroundImages.length << 1);
			for (int index = 0; index < backgroundImages.length; ++index) {
				backgroundImages[index] = javax.microedition.lcdui.Image.createImage("/0" + index + ".png");
			}
			// Slots 39, 53 and 54 share image 33, so at least 55 images are required. A short
			// array throws here and the init calls below, including setState(1), are skipped.
			backgroundImages[39] = backgroundImages[33];
			backgroundImages[53] = backgroundImages[33];
			backgroundImages[54] = backgroundImages[33];
			initResources();
			initTables();
			loadFrameTable();
			setState(1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The new score is merged into the stored top 8 and sorted in descending order. The lowest of
	 * the 9 is dropped.
	 */
	private final void saveScores(final int newScore) {
		final int[] array = loadScores();
		final int[] array2 = new int[9];
		System.arraycopy(array, 0, array2, 0, 8);
		array2[8] = newScore;
		for (int i = 0; i < 8; ++i) {
			for (int j = i + 1; j < 9; ++j) {
				if (array2[i] < array2[j]) {
					final int swap = array2[i];
					array2[i] = array2[j];
					array2[j] = swap;
				}
			}
		}
		try {
			final RecordStore openRecordStore = RecordStore.openRecordStore("highmark", true);
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			for (int k = 0; k < 8; ++k) {
				dataOutputStream.writeInt(array2[k]);
			}
			final byte[] byteArray = byteArrayOutputStream.toByteArray();
			// Record 1 is the only record. It is created on the first save and overwritten after
			// that.
			if (openRecordStore.getNumRecords() == 0) {
				openRecordStore.addRecord(byteArray, 0, byteArray.length);
			} else {
				openRecordStore.setRecord(1, byteArray, 0, byteArray.length);
			}
			openRecordStore.closeRecordStore();
			dataOutputStream.close();
			byteArrayOutputStream.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns eight zeros when no record exists or reading fails. The record is expected to hold 8
	 * ints, which is 32 bytes.
	 */
	private static int[] loadScores() {
		final int[] array = new int[8];
		try {
			final RecordStore openRecordStore = RecordStore.openRecordStore("highmark", true);
			if (openRecordStore.getNumRecords() > 0) {
				final byte[] record = openRecordStore.getRecord(1);
				final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
				for (int i = 0; i < 8; ++i) {
					array[i] = dataInputStream.readInt();
				}
			}
			openRecordStore.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return array;
	}

	private final void saveMission(final int mission) {
		// The stored mission only ever rises. An equal value is simply written again.
		if (loadMission() > mission) {
			return;
		}
		try {
			final RecordStore openRecordStore = RecordStore.openRecordStore("mission_mark", true);
			final byte[] array = new byte[1];
			array[0] = (byte) mission;
			if (openRecordStore.getNumRecords() == 0) {
				openRecordStore.addRecord(array, 0, array.length);
			} else {
				openRecordStore.setRecord(1, array, 0, array.length);
			}
			openRecordStore.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static int loadMission() {
		byte b = 1;
		try {
			final RecordStore openRecordStore = RecordStore.openRecordStore("mission_mark", true);
			if (openRecordStore.getNumRecords() > 0) {
				final byte[] record = openRecordStore.getRecord(1);
				if (record.length == 1) {
					b = record[0];
				}
			}
			openRecordStore.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Values of 1 or less, missing records and records of any other length all give mission 1.
		if (b > 1) {
			return b;
		}
		return 1;
	}

	private final int toScreenX(final int x) {
		// Stages 15 and 16 do not scroll horizontally.
		if (cameraMode == 15 || cameraMode == 16) {
			return x;
		}
		return x - cameraX2;
	}

	private final boolean isOnScreen(final int left, final int top, final int right, final int bottom) {
		// The top test is against a fixed -100, not the camera, so objects far above the view
		// still count as visible.
		return right > cameraX2 && left < cameraX2 + screenWidth && bottom > -100 && top < cameraY2 + screenHeight;
	}

	private final void setClipRect(final int x, final int y, final int width, final int height) {
		// World y is drawn 32 pixels lower on screen. drawImageScrolled uses the same offset.
		screenGraphics.setClip(toScreenX(x), y + 32, width, height);
	}

	private final void drawImageScrolled(final javax.microedition.lcdui.Image image, final int x, final int y,
			final int transform) {
		screenGraphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, toScreenX(x), y + 32, 0);
	}

	private static void fillShortArray(final int from, final int to, final short value) {
		final short[] array = new short[to - from + 1];
		for (int i = to - from; i >= 0; i--) {
			array[i] = value;
		}
	}

	private final void updateEffects() {
		// The loop runs backwards so that removing an element does not skip the next one. [1]
		// moves up each tick, [3] counts age, and the popup goes once [3] exceeds [4].
		for (int i = this.popups.size() - 1; i >= 0; i--) {
			final int[] array = (int[]) this.popups.elementAt(i);
			array[1]--;
			array[3]++;
			if (array[3] > array[4]) {
				this.popups.removeElementAt(i);
			}
		}
	}

	private void repaintNow() {
		// serviceRepaints blocks until paint has finished, so the loops that call this draw every
		// frame before moving on.
		repaint();
		serviceRepaints();
	}

	public final void reset() {
	}

	public static void pauseGame() {
		debugMode = true;
	}

	protected final void hideNotify() {
	}
}
