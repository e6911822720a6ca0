/*
 * Starts the game by showing one GameCanvas, creating it on the first startApp and showing the
 * same one again after a pause.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: one GameCanvas, shown full screen. GameCanvas ends the MIDlet through the
 * static midlet when the player quits from the title.
 */
public final class MainMidlet extends MIDlet {

	/**
	 * Set by the constructor; GameTest reads it to find the display and the running canvas.
	 */
	public static MainMidlet midlet;

	private GameCanvas canvas;

	public MainMidlet() {
		midlet = this;
	}

	protected void startApp() {
		// A resume shows the same canvas again.
		if (canvas == null) {
			canvas = new GameCanvas();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

}
