package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves.
 * Only drawPixels for short arrays in the ARGB4444 format (4444) is given: each pixel is
 * widened to ARGB8888 and drawn with Graphics.drawRGB.
 */
public class DirectGraphics
{
	public static final int TYPE_USHORT_4444_ARGB = 4444;
	private Graphics g;

	public DirectGraphics(Graphics g)
	{ this.g = g; }

	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
		int x, int y, int width, int height, int manipulation, int format)
	{
		if (format != TYPE_USHORT_4444_ARGB)
			throw new IllegalArgumentException("format " + format);
		int[] rgb = new int[width * height];
		for (int row = 0; row < height; row++)
			for (int col = 0; col < width; col++)
			{
				int p = pixels[offset + row * scanlength + col];
				int argb = 0;
				for (int shift = 0; shift < 16; shift += 4)
					argb |= ((p >> shift) & 15) * 0x11 << (shift * 2);
				if (!transparency)
					argb |= 0xff000000;
				rgb[row * width + col] = argb;
			}
		g.drawRGB(rgb, 0, width, x, y, width, height, true);
	}
}
