/*
 * Reads a frame pack once into byte arrays and turns frames into Images on demand, so callers
 * choose which frames hold decoded memory. drawFrame works with whatever is decoded at that
 * moment, so a kind 0 frame needs loadTile before it can appear.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A pack of frames read from one stream: 1 byte frame count, then for each frame a 2-byte
 * big-endian length and that many bytes of a PNG image. Kind 1 decodes every frame when it is
 * made. Kind 0 keeps the bytes and decodes a frame only on loadTile, and releaseTile lets the
 * decoded image go again. A frame that is not decoded, or past the frame count, is not drawn.
 */
public final class Sprite {

	private byte[][] frameData;
	private Image[] frames;

	public Sprite(int kind, InputStream in, int screenWidth, int screenHeight) throws IOException {
		DataInputStream data = new DataInputStream(in);
		// The count and lengths are read unsigned, so a pack holds 0 to 255 frames of up to 65535
		// bytes each.
		int count = data.readUnsignedByte();
		frameData = new byte[count][];
		frames = new Image[count];
		for (int i = 0; i < count; i++) {
			frameData[i] = new byte[data.readUnsignedShort()];
			data.readFully(frameData[i]);
			if (kind == 1) {
				loadTile(i);
			}
		}
	}

	public int frameCount() {
		return frames.length;
	}

	// 释放一帧的图像
	public void releaseTile(int frame) {
		frames[frame] = null;
	}

	// 解码一帧
	public void loadTile(int frame) {
		// Decoding only when the slot is empty makes repeated loadTile calls cheap and keeps the
		// same Image.
		if (frames[frame] == null) {
			frames[frame] = Image.createImage(frameData[frame], 0, frameData[frame].length);
		}
	}

	public void drawFrame(Graphics g, int frame, int x, int y) {
		drawFrame(g, frame, x, y, Graphics.TOP | Graphics.LEFT, false);
	}

	public void drawFrame(Graphics g, int frame, int x, int y, int anchor, boolean mirror) {
		// Out-of-range and released frames are skipped quietly instead of throwing.
		if (frame < 0 || frame >= frames.length || frames[frame] == null) {
			return;
		}
		Image image = frames[frame];
		if (mirror) {
			// The whole image is flipped horizontally by TRANS_MIRROR, and the anchor applies to
			// the flipped region.
			g.drawRegion(
				image, 0, 0, image.getWidth(), image.getHeight(),
				javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, x, y, anchor
			);
		} else {
			g.drawImage(image, x, y, anchor);
		}
	}

}
