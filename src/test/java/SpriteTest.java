/*
 * Draws single frames onto a white 60 by 60 image and reads pixels back, to check when a frame is
 * drawn and where its anchor puts it.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SpriteTest extends GameTest {

	private static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Masks off the alpha byte so that colours compare as plain RGB.
		return rgb[0] & 0xFFFFFF;
	}

	private static Image blank() {
		Image image = Image.createImage(60, 60);
		Graphics g = image.getGraphics();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, 60, 60);
		return image;
	}

	@Test
	public void framesAreDrawnOnlyWhileDecoded() throws Exception {
		Sprite tiles = new Sprite(0, Sprite.class.getResourceAsStream("/p0.png"), 176, 208);
		assertEquals(12, tiles.frameCount());
		Image image = blank();
		tiles.drawFrame(image.getGraphics(), 0, 0, 0);
		// A kind 0 frame is not decoded yet, so the image stays white.
		assertEquals(0xFFFFFF, pixel(image, 8, 8));
		tiles.loadTile(0);
		tiles.drawFrame(image.getGraphics(), 0, 0, 0);
		assertEquals(0x55AA55, pixel(image, 8, 8));
		tiles.releaseTile(0);
		image = blank();
		tiles.drawFrame(image.getGraphics(), 0, 0, 0);
		// Frame 12 is past the 12 frames and is skipped like a released one.
		tiles.drawFrame(image.getGraphics(), 12, 0, 0);
		assertEquals(0xFFFFFF, pixel(image, 8, 8));
	}

	@Test
	public void kindOneIsDecodedWhenMadeAndDrawnByItsAnchor() throws Exception {
		Sprite battle = new Sprite(1, Sprite.class.getResourceAsStream("/60b0.png"), 176, 208);
		Image image = blank();
		// 48 x 48, centred on (30, 30).
		battle.drawFrame(image.getGraphics(), 1, 30, 30, Graphics.HCENTER | Graphics.VCENTER, true);
		// Centred on 30, a 48-pixel frame covers 6 to 53 on each axis, so (7, 7) and (53, 53) fall
		// inside it and (5, 5) and (55, 55) outside.
		assertEquals(0x88AA44, pixel(image, 7, 7));
		assertEquals(0xFFFFFF, pixel(image, 5, 5));
		assertEquals(0x88AA44, pixel(image, 53, 53));
		assertEquals(0xFFFFFF, pixel(image, 55, 55));
	}

}
