package com.nokia.mid.sound;

/**
 * Plain stand-in for the Nokia phone's tone player (com.nokia.mid.sound.Sound), which no
 * registry serves: it keeps the tune it is given and plays nothing.
 */
public class Sound
{
	public static final int FORMAT_TONE = 1;
	private byte[] data;
	private int state;

	public Sound(byte[] data, int type)
	{ this.data = data; }

	public void play(int loop)
	{ state = data == null ? 0 : 1; }

	public void stop()
	{ state = 0; }
}
