/*
 * Keeps one shared tab state in static fields: open sets the tabs and resets the selection,
 * handleKey moves it, and draw paints the panel with the selected tab highlighted. open must run
 * before handleKey or draw, because both read titles.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The tab menu of the help screen and of the bag: a panel with its tabs in a row along the
 * top, each drawn as its uiSprite icon when icons are given, else as its title.
 */
public final class Menu {

	// 当前选中的标签
	public static int selected;

	private static String[] titles;
	private static int[] icons;

	public static void open(int style, String[] tabTitles, int[] tabIcons) {
		titles = tabTitles;
		icons = tabIcons;
		selected = 0;
	}

	/**
	 * LEFT and RIGHT move the selection within the tabs; true only when it changed.
	 */
	public static boolean handleKey(int gameAction) {
		if (gameAction == Canvas.LEFT && selected > 0) {
			selected--;
			return true;
		}
		if (gameAction == Canvas.RIGHT && selected < titles.length - 1) {
			selected++;
			return true;
		}
		return false;
	}

	public static void draw(Graphics g, int w, int h) {
		GameCanvas.drawPanel(g, 0, 0, w - 2, h - 2, true);
		// The tabs share the inner width equally; with w 176 and three tabs each is (176 - 8) / 3
		// = 56 pixels wide, starting at x 4, 60 and 116.
		int tabW = (w - 8) / titles.length;
		for (int i = 0; i < titles.length; i++) {
			int x = 4 + i * tabW;
			if (i == selected) {
				g.setColor(0xFFCC66);
				g.fillRect(x, 4, tabW - 2, 20);
				g.setColor(0xCC0000);
				g.drawRect(x, 4, tabW - 2, 20);
			}
			// Icons are indexed like titles, so an icon array needs at least one entry per title.
			if (icons != null) {
				GameCanvas.uiSprite.drawFrame(
					g, icons[i], x + (tabW >> 1) - 1, 14, Graphics.HCENTER | Graphics.VCENTER, false
				);
			} else {
				g.setColor(i == selected ? 0xCC0000 : 0x000000);
				g.drawString(titles[i], x + (tabW >> 1) - 1, 8, Graphics.TOP | Graphics.HCENTER);
			}
		}
		g.setColor(0x993300);
		g.drawLine(2, 26, w - 4, 26);
	}

}
