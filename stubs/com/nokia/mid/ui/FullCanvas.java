/*
 * Stand-in for the phone maker's UI API, which no package registry serves. It is not that API:
 * only what GameCanvas uses, a Canvas that shows itself full screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Nokia's FullCanvas throws on addCommand; this stub does not.
 */
public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}

}
