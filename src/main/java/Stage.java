/*
 * Holds one scene as parallel byte arrays that load fills in the stream's fixed order, then
 * answers movement checks and paints the view. Each table is indexed by entry: object i is
 * objectX[i], objectY[i], objectTiles[i] and stateBytes[i], and the trigger and action tables work
 * the same way. draw uses GameCanvas's current event and step to pick the action whose text it
 * shows.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * One scene of a chapter. GameCanvas runs its triggers and actions; the scene holds them and
 * draws the map. A chapter file m<n>.png is 2 bytes that are skipped, 1 byte scene count, the
 * scenes, then the hero's start x and y. A scene is, in single signed bytes unless said:
 * rows, cols, then rows x cols cells (low 3 bits the ground tile, bit 3 blocks); the battle
 * background frame; the object count, then x, y, tile, state for each; the encounter count,
 * then enemy id and picture frame for each; the target count, then x, y for each; the trigger
 * count, then kind, minX, minY, maxX, maxY for each; the action count, then opcode, argA, argB,
 * argC, argD for each; the event count, then for each its flag, trigger count, trigger indices,
 * step count and action indices; last, the scene's texts as one readUTF string, separated by
 * '\n'.
 */
public final class Stage {

	public static Sprite mapSprite;

	// 视野中心所在的格子
	public byte posX, posY;
	public byte rows, cols;
	/**
	 * Indexed [row][column], so the cell at x, y is tiles[y][x].
	 */
	public byte[][] tiles;
	public byte battleBackground;

	public byte objectCount;
	public byte[] objectX, objectY;
	public byte[] objectTiles;
	// 为0时隐藏物体
	public byte[] stateBytes;

	public byte encounterCount;
	public byte[] encounterEnemies, encounterFrames;

	public byte[] targetX, targetY;

	public byte[] triggerKinds, minX, minY, maxX, maxY;

	public byte[] opcodes, argA, argB, argC, argD;

	public byte eventCount;
	public byte[] eventFlags;
	/**
	 * triggerRefs[e] holds indices into the trigger tables, and eventSlots[e][step] holds an index
	 * into the action tables.
	 */
	public byte[][] triggerRefs, eventSlots;

	public String textData;
	/**
	 * textEnd is inclusive, so text i is substring(textStart[i], textEnd[i] + 1).
	 */
	public int[] textStart, textEnd;

	public void load(InputStream in, byte index) throws IOException {
		DataInputStream data = new DataInputStream(in);
		// Sizes and counts are signed bytes, so each is at most 127, and a negative one makes its
		// array allocation throw.
		rows = data.readByte();
		cols = data.readByte();
		tiles = new byte[rows][cols];
		for (int r = 0; r < rows; r++) {
			data.readFully(tiles[r]);
		}
		battleBackground = data.readByte();
		byte[][] rowsRead = readRows(data, 4);
		objectX = rowsRead[0];
		objectY = rowsRead[1];
		objectTiles = rowsRead[2];
		stateBytes = rowsRead[3];
		objectCount = (byte) objectX.length;
		rowsRead = readRows(data, 2);
		encounterEnemies = rowsRead[0];
		encounterFrames = rowsRead[1];
		encounterCount = (byte) encounterEnemies.length;
		rowsRead = readRows(data, 2);
		targetX = rowsRead[0];
		targetY = rowsRead[1];
		rowsRead = readRows(data, 5);
		triggerKinds = rowsRead[0];
		minX = rowsRead[1];
		minY = rowsRead[2];
		maxX = rowsRead[3];
		maxY = rowsRead[4];
		rowsRead = readRows(data, 5);
		opcodes = rowsRead[0];
		argA = rowsRead[1];
		argB = rowsRead[2];
		argC = rowsRead[3];
		argD = rowsRead[4];
		eventCount = data.readByte();
		eventFlags = new byte[eventCount];
		triggerRefs = new byte[eventCount][];
		eventSlots = new byte[eventCount][];
		for (int i = 0; i < eventCount; i++) {
			eventFlags[i] = data.readByte();
			triggerRefs[i] = new byte[data.readByte()];
			data.readFully(triggerRefs[i]);
			eventSlots[i] = new byte[data.readByte()];
			data.readFully(eventSlots[i]);
		}
		textData = data.readUTF();
		// There is one more text than separators: "a\nb" holds two texts, and a string with no
		// separator still holds one.
		int count = 1;
		for (int i = textData.indexOf('\n'); i >= 0; i = textData.indexOf('\n', i + 1)) {
			count++;
		}
		textStart = new int[count];
		textEnd = new int[count];
		int start = 0;
		for (int i = 0; i < count; i++) {
			int end = textData.indexOf('\n', start);
			if (end < 0) {
				end = textData.length();
			}
			textStart[i] = start;
			// For "甲：一\n\n乙" this gives the (start, end) pairs (0, 2), (4, 3) and (5, 5); the
			// middle pair has end below start and makes the empty text.
			textEnd[i] = end - 1;
			start = end + 1;
		}
	}

	/**
	 * A count byte, then that many rows of width bytes; returns the rows' columns, one array a
	 * field.
	 */
	private static byte[][] readRows(DataInputStream data, int width) throws IOException {
		// A zero count gives width empty arrays. Bytes come row by row, so width 2, count 1 and
		// bytes 5, 4 give the columns {5} and {4}.
		byte[][] columns = new byte[width][data.readByte()];
		for (int i = 0; i < columns[0].length; i++) {
			for (int j = 0; j < width; j++) {
				columns[j][i] = data.readByte();
			}
		}
		return columns;
	}

	public boolean canMove(int x, int y) {
		// Cells outside the map block, and so does any cell with bit 3 set, whatever its ground
		// tile.
		if (x < 0 || y < 0 || x >= cols || y >= rows || (tiles[y][x] & 8) != 0) {
			return false;
		}
		for (int i = 0; i < objectCount; i++) {
			if (stateBytes[i] != 0 && objectX[i] == x && objectY[i] == y) {
				return false;
			}
		}
		return true;
	}

	public void draw(Graphics g, byte facing, byte x, byte y) {
		int w = GameCanvas.screenWidth;
		int h = GameCanvas.screenHeight;
		// 以(posX, posY)为屏幕中心
		int left = (w >> 1) - 8 - posX * 16;
		int top = (h >> 1) - 8 - posY * 16;
		g.setColor(0x000000);
		g.fillRect(0, 0, w, h);
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				mapSprite.drawFrame(g, tiles[r][c] & 7, left + c * 16, top + r * 16);
			}
		}
		for (int i = 0; i < objectCount; i++) {
			if (stateBytes[i] != 0) {
				mapSprite.drawFrame(g, objectTiles[i], left + objectX[i] * 16, top + objectY[i] * 16);
			}
		}
		GameCanvas.uiSprite.drawFrame(g, facing, left + x * 16, top + y * 16);
		// The game thread changes these while this paints, so they are read once and checked.
		int event = GameCanvas.pendingEvent;
		int step = GameCanvas.eventStep;
		if (event < 0 || event >= eventCount || step < 0 || step >= eventSlots[event].length) {
			return;
		}
		int slot = eventSlots[event][step];
		// Only opcodes 6 to 8 show text here: 7 and 8 as centred text, and 6 as a paged dialogue
		// panel.
		if (opcodes[slot] < 6 || opcodes[slot] > 8) {
			return;
		}
		String text = textData.substring(textStart[argB[slot]], textEnd[argB[slot]] + 1);
		if (opcodes[slot] != 6) {
			GameCanvas.drawCenteredText(g, text);
			return;
		}
		if (argA[slot] == 0) {
			// With argA 0 the text up to and including the first full-width colon U+FF1A is cut
			// off; with no colon indexOf gives -1 and the whole text stays.
			text = text.substring(text.indexOf(0xFF1A) + 1);
		}
		// 每页两行，与GameCanvas翻页的计算相同
		int perLine = GameCanvas.maxCharsPerLine;
		int lineH = GameCanvas.fontHeight + 2;
		// With a font height of 16, lineH is 18, and on a 208-pixel-high screen the panel starts
		// at 208 - 36 - 12 = 160.
		int panelTop = h - (lineH << 1) - 12;
		GameCanvas.drawPanel(g, 4, panelTop, w - 6, h - 5, true);
		g.setColor(0x000000);
		for (int line = 0; line < 2; line++) {
			// Page subIndex starts at character subIndex * 2 * perLine; with perLine 10, page 1
			// shows characters 20 to 29 and 30 to 39, and a line past the end is left blank.
			int from = (GameCanvas.subIndex * 2 + line) * perLine;
			if (from < text.length()) {
				g.drawString(
					text.substring(from, Math.min(from + perLine, text.length())),
					10, panelTop + 5 + line * lineH, Graphics.TOP | Graphics.LEFT
				);
			}
		}
	}

}
