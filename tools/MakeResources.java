/*
 * Builds each resource in memory through a DataOutputStream over a ByteArrayOutputStream, then
 * passes the bytes to writeFile, which needs the folder that main sets first. png draws and
 * encodes one flat image, and frames repeats it behind 2-byte lengths after a pack's leading frame
 * count. scene serialises one map with its tables, and the two chapter writers put scenes between
 * a header and two closing bytes. Objects, triggers, actions and events point at each other by row
 * index.
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the game's resource files into the folder it is given (src/main/resources):
 * java tools/MakeResources.java src/main/resources
 * Every picture is a blank placeholder, a plain rectangle of one flat colour. The packs
 * (ui.png, p<n>.png, 60b<n>.png) are frame packs as Sprite reads them, and m<n>.png the chapter
 * data as GameCanvas.loadLevel and Stage.load read it.
 */
public final class MakeResources {

	/**
	 * Set by main from args[0] before any write; writeFile resolves every name against it.
	 */
	private static File folder;

	// 地图格子：低3位为地面图块，第4位不可通行
	private static final String GROUND = ".:#~_,=";

	/**
	 * With no folder argument this throws ArrayIndexOutOfBoundsException before anything is
	 * written.
	 */
	public static void main(String[] args) throws IOException {
		folder = new File(args[0]);
		folder.mkdirs();
		writeImage("l0.png", 120, 60, 0xCC3333);
		writeImage("l1.png", 120, 60, 0x3366CC);
		writeImage("m.png", 176, 208, 0x336633);
		ByteArrayOutputStream pack = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(pack);
		// Frame count, equal to the frames written below: 8 + 1 + 3 + 3 + 5 + 1 + 1 + 4 + 1 + 4 +
		// 4 = 35.
		out.writeByte(35);
		frames(out, 8, 16, 16, 0xFF3333);     // 0-7 the hero on the map, by facing
		frames(out, 1, 30, 30, 0xFF99CC);     // 8 portrait of 杨凤儿
		frames(out, 3, 24, 32, 0xFF3333);     // 9-11 胡天行 in battle
		frames(out, 3, 24, 32, 0xFF66AA);     // 12-14 杨凤儿 in battle
		frames(out, 5, 48, 48, 0xFFFF66);     // 15-19 spell effects
		frames(out, 1, 30, 30, 0xFF9966);     // 20 portrait of 胡天行
		frames(out, 1, 12, 12, 0xFFCC00);     // 21 coin
		frames(out, 4, 12, 12, 0x666699);     // 22-25 weapon, armour, charm and herb icons
		frames(out, 1, 10, 6, 0xFF0000);      // 26 target marker
		frames(out, 4, 14, 14, 0x993300);     // 27-30 battle menu marks
		frames(out, 4, 14, 14, 0xFFCC66);     // 31-34 their blink frames
		writeFile("ui.png", pack.toByteArray());
		for (int n = 0; n <= 6; n++) {
			pack.reset();
			// Ground tiles 0-6, then chapter 0's objects: merchant, chest, open chest,
			// companion, boss.
			out.writeByte(n == 0 ? 12 : 7);
			// Every pack gets seven ground frames, and only chapter 0 gets five object frames
			// after them, hence 12 or 7 above; those are frames 7 to 11, the numbers the object
			// rows use (8 the chest, 7 the merchant).
			int[] ground = {0x55AA55, 0xCCAA77, 0x777777, 0x3366CC, 0xBB9966, 0xDDCC88, 0x668866};
			for (int i = 0; i < ground.length; i++) {
				frames(out, 1, 16, 16, ground[i]);
			}
			if (n == 0) {
				frames(out, 1, 16, 16, 0xCC6600);
				frames(out, 1, 16, 16, 0x996633);
				frames(out, 1, 16, 16, 0x664422);
				frames(out, 1, 16, 16, 0xFF66AA);
				frames(out, 1, 16, 16, 0x990000);
			}
			writeFile(new StringBuffer().append("p").append(n).append(".png").toString(), pack.toByteArray());
			pack.reset();
			// The battle background, then stand, strike and cast for each enemy picture.
			out.writeByte(n == 0 ? 10 : 1);
			// One background frame, then three per enemy in chapter 0: 1 + 3 × 3 = 10, the count
			// written above.
			frames(out, 1, 176, 208, 0x334455);
			if (n == 0) {
				frames(out, 3, 48, 48, 0x88AA44);
				frames(out, 3, 48, 48, 0xAA8844);
				frames(out, 3, 48, 48, 0x990000);
			}
			writeFile(new StringBuffer().append("60b").append(n).append(".png").toString(), pack.toByteArray());
		}
		writeChapter0();
		for (int n = 1; n <= 6; n++) {
			writeChapter(n);
		}
	}

	private static void writeChapter0() throws IOException {
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(file);
		out.writeShort(0);
		// 2 here and 1 in writeChapter, matching the scene calls that follow.
		out.writeByte(2);
		// Ten columns by eight rows; the exit ':' at (9, 4) is the cell trigger 3 names twice, and
		// the chest at (2, 2) stands on trigger 2's cell.
		scene(
			out,
			new String[]{
				"##########",
				"#........#",
				"#........#",
				"#........#",
				"#...~~...:",
				"#........#",
				"#........#",
				"##########"
			},
			new int[][]{{2, 2, 8, 1}, {6, 2, 7, 1}},
			new int[][]{},
			new int[][]{},
			new int[][]{
				{1, 0, 0, 0, 0},    // 0 first step
				{3, 6, 2, 0, 0},    // 1 the merchant's cell
				{3, 2, 2, 0, 0},    // 2 the chest's cell
				{2, 9, 4, 9, 4}     // 3 the exit
			},
			new int[][]{
				{6, 1, 0, 0, 0},    // 0 opening dialogue
				{19, 1, 0, 0, 0},   // 1 quest
				{20, 4, 0, 0, 0},   // 2 skill 烈火诀
				{2, 10, 1, 0, 0},   // 3 flag 10
				{6, 0, 2, 0, 0},    // 4 merchant
				{14, 0, 0, 0, 0},   // 5 weapon shop
				{14, 4, 0, 0, 0},   // 6 selling
				{12, 20, 0, 0, 0},  // 7 跌打药
				{12, 45, 0, 0, 0},  // 8 50 coins
				{10, 0, 9, 0, 0},   // 9 open chest
				{7, 0, 3, 0, 0},    // 10 notice
				{3, 1, 1, 5, 4}     // 11 to scene 1
			},
			new int[][]{
				{0, 1, 0, 4, 0, 1, 2, 3},
				{1, 1, 1, 3, 4, 5, 6},
				{0, 1, 2, 4, 7, 8, 9, 10},
				{1, 1, 3, 1, 11}
			},
			new String[]{
				"胡天行：师父让我下山走一趟，听说山下近来很不太平。先去找商人备些兵器，再到东边的林子里看看。",
				"前往东边的林子",
				"商人：客官，来看看兵器吧。",
				"得到跌打药和五十文钱"
			}
		);
		// Each event row is a first value, a trigger count with its triggers, then an action count
		// with its actions. So the boss battle, action 12, needs triggers 3 and 4. Flag 11, behind
		// trigger 4, is set only by action 11, in an event that needs flag 10 from scene 0's
		// action 3.
		scene(
			out,
			new String[]{
				"############",
				"#..........#",
				"#..........#",
				"#..........#",
				"#..........#",
				":..........#",
				"#..........#",
				"#..........#",
				"############"
			},
			new int[][]{{4, 3, 10, 1}, {9, 5, 11, 1}},
			new int[][]{{1, 1}, {1, 4}},
			new int[][]{{9, 5}},
			new int[][]{
				{2, 0, 5, 0, 5},    // 0 the way back
				{2, 2, 4, 3, 6},    // 1 where the companion waits
				{4, 10, 1, 0, 0},   // 2 flag 10 set
				{3, 9, 5, 0, 0},    // 3 the boss's cell
				{4, 11, 1, 0, 0},   // 4 flag 11 set
				{5, 2, 0, 0, 0}     // 5 the boss beaten
			},
			new int[][]{
				{3, 0, 8, 4, 0},    // 0 to scene 0
				{4, 4, 4, 0, 0},    // 1 walk
				{5, -1, 0, 0, 0},   // 2 look at the boss
				{5, -1, -1, 0, 0},  // 3 and back
				{6, 1, 0, 0, 0},    // 4 dialogue
				{21, 2, 0, 0, 0},   // 5 party of two
				{17, 99, 0, 0, 0},  // 6 level match
				{17, 30, 10, 0, 0}, // 7 experience for the hero
				{20, 11, 0, 0, 0},  // 8 skill 回生诀
				{18, 4, 0, 0, 0},   // 9 face right
				{11, 0, 0, 0, 0},   // 10 hide the companion
				{2, 11, 1, 0, 0},   // 11 flag 11
				{13, 2, 7, 0, 0},   // 12 boss battle
				{9, 5, 11, 1, 0},   // 13 open the way
				{8, 0, 1, 0, 0},    // 14 pause
				{1, 0, 0, 0, 0}     // 15 end of the chapter
			},
			new int[][]{
				{1, 1, 0, 1, 0},
				{0, 2, 1, 2, 11, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11},
				{1, 2, 3, 4, 1, 12},
				{0, 1, 5, 3, 13, 14, 15}
			},
			new String[]{
				"杨凤儿：天行哥，等等我！我和你一起去。",
				"东边的路通了"
			}
		);
		out.writeByte(2);
		out.writeByte(5);
		writeFile("m0.png", file.toByteArray());
	}

	private static void writeChapter(int n) throws IOException {
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(file);
		out.writeShort(0);
		out.writeByte(1);
		// 每关的地面各不相同
		char floor = GROUND.charAt(4 + n % 3);
		// A wall and six floor cells; with the closing '#' or ':' each row is eight wide, like the
		// border rows.
		String row = new StringBuffer().append('#').append(floor).append(floor).append(floor)
			.append(floor).append(floor).append(floor).toString();
		// The ':' at (7, 2) is the cell the one trigger names twice, and the one event lists
		// actions 0 and 1.
		scene(
			out,
			new String[]{"########", row + "#", row + ":", row + "#", row + "#", "########"},
			new int[][]{},
			new int[][]{},
			new int[][]{},
			new int[][]{{2, 7, 2, 7, 2}},
			new int[][]{{7, 0, 0, 0, 0}, {1, 0, 0, 0, 0}},
			new int[][]{{0, 1, 0, 2, 0, 1}},
			new String[]{new StringBuffer().append("第").append(n + 1).append("关完成").toString()}
		);
		out.writeByte(5);
		out.writeByte(2);
		writeFile(new StringBuffer().append("m").append(n).append(".png").toString(), file.toByteArray());
	}

	/**
	 * One scene in Stage.load's layout. Each row of objects, encounters, targets, triggers,
	 * actions and events is written as it stands, after the count of rows.
	 */
	private static void scene(
		DataOutputStream out, String[] map, int[][] objects, int[][] encounters, int[][] targets,
		int[][] triggers, int[][] actions, int[][] events, String[] texts
	) throws IOException {
		out.writeByte(map.length);
		// Width comes from the first row only, yet each row writes all its cells, so every row
		// must be that long for the grid to read back.
		out.writeByte(map[0].length());
		for (int r = 0; r < map.length; r++) {
			for (int c = 0; c < map[r].length(); c++) {
				// A cell is its character's index in GROUND, with bit 8 added for '#' and '~': '#'
				// gives 2 | 8 = 10 and '.' gives 0, while an unknown character gives -1, written
				// as 0xFF.
				int ground = GROUND.indexOf(map[r].charAt(c));
				out.writeByte(ground == 2 || ground == 3 ? ground | 8 : ground);
			}
		}
		out.writeByte(0);
		int[][][] sections = {objects, encounters, targets, triggers, actions, events};
		for (int s = 0; s < sections.length; s++) {
			// writeByte keeps the low 8 bits, so -1 in an action goes out as 0xFF and a section
			// over 255 rows would wrap.
			out.writeByte(sections[s].length);
			for (int i = 0; i < sections[s].length; i++) {
				for (int j = 0; j < sections[s][i].length; j++) {
					out.writeByte(sections[s][i][j]);
				}
			}
		}
		// The texts become one newline-joined writeUTF string; its encoded form must fit in 65535
		// bytes or writeUTF throws UTFDataFormatException, and each Chinese character takes three
		// bytes.
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < texts.length; i++) {
			if (i > 0) {
				text.append('\n');
			}
			text.append(texts[i]);
		}
		out.writeUTF(text.toString());
	}

	// count frames of one size and colour, each a 2-byte length and a PNG image
	private static void frames(DataOutputStream out, int count, int w, int h, int rgb) throws IOException {
		byte[] png = png(w, h, rgb);
		for (int i = 0; i < count; i++) {
			out.writeShort(png.length);
			out.write(png);
		}
	}

	private static byte[] png(int w, int h, int rgb) throws IOException {
		// TYPE_INT_RGB has no alpha, so each image is opaque; Color uses only the low 24 bits of
		// rgb.
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = image.getGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, h);
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	private static void writeImage(String name, int w, int h, int rgb) throws IOException {
		writeFile(name, png(w, h, rgb));
	}

	private static void writeFile(String name, byte[] data) throws IOException {
		FileOutputStream file = new FileOutputStream(new File(folder, name));
		file.write(data);
		file.close();
	}

}
