package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the Nokia UI API class of the same name, which no registry serves:
 * hands out the DirectGraphics that draws raw pixel arrays onto a Graphics.
 */
public class DirectUtils
{
	public static DirectGraphics getDirectGraphics(Graphics g)
	{ return new DirectGraphics(g); }
}
