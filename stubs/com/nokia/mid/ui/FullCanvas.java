package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API class of the same name, which no registry serves:
 * a Canvas that covers the whole screen, soft-key area included.
 */
public abstract class FullCanvas extends Canvas
{
	/**
	 * This stub still accepts commands, unlike Nokia's FullCanvas, whose addCommand throws
	 * IllegalStateException.
	 */
	protected FullCanvas()
	{ setFullScreenMode(true); }
}
