/*
 * Level triggers are read from a binary stream in three record formats. The format is kept in the
 * high nibble of flags and chooses the branch taken in execute and activate. Both methods act
 * through the static game and null out one-time lists after use. The class also serves as a doubly
 * linked list: a head's firstChild and lastChild are head and tail, a node's are next and
 * previous, value counts entries and data holds the payload. Static helpers load localized strings
 * and wrap text to a pixel width.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public class Trigger
{
	/**
	 * Shared by all triggers; set it before reading records whose handlers register in its lists.
	 */
	public static GameMenu game;
	public static byte[] buffer = new byte[1];
// loaded data
	public byte flags;
	public byte actionType;
	public byte soundId;
	public byte stopSoundId;
	public byte param;
	/**
	 * activate returns early while this is positive, and otherwise forces it to zero.
	 */
	public short timer = -1;
	public int value;
	public int minX, maxX, minY, maxY; // activation area
	public int x, y;
	public int zoneType, startRow, rowSpan, height; // zone (platform) built by GameMenu
	public int duration;
	public int originalDuration;
	public boolean loop = true;
	public boolean oneShot;
	public byte[] onEnterActions;
	public byte[] onExitActions;

	private byte[][] actions; // actions for signal triggers and trigger groups
	public Actor child; // associated actor

	public Trigger(int x, int y, int timer) // create a trigger at a position
	{ this.x = x; this.y = y; this.timer = (short)timer; }

	public Trigger(DataInputStream in, byte type) throws Exception
	{
		// Load type goes to the high nibble, so flags >> 4 recovers 0, 1 or 2.
		this.flags = (byte)(type << 4);
		if (type == 0)
		{
// physical properties:
			this.x = in.readInt() << 10;
			this.y = in.readInt() << 10;
			byte b = in.readByte();
			this.flags |= (b >> 4) & 0x0f; // trigger type
			this.actionType = (byte)(b & 0x0f); // action type
			this.soundId = in.readByte();
			this.stopSoundId = in.readByte();
			switch (this.flags & 0x0f) // depending on trigger type:
			{
				case 1: // activation area relative to start coordinates
				// Width is scaled by half of x's factor, so it acts as a half-extent: raw 4 gives
				// 2048, spanning x-2048 to x+2048.
				int w = in.readInt() << 9; int h = in.readInt() << 10;
				this.minX = this.x - w; this.maxX = this.x + w;
				this.minY = this.y; this.maxY = this.y + h;
				break;
				case 2: // one-point activation area
				this.maxX = this.minX = in.readInt() << 10;
			}
			switch (this.actionType) // depending on action type:
			{
				case 0:
				this.param = in.readByte();
				// A param of -2 or less ends the record here; execute calls runTrigger only for
				// params of zero or more.
				if (this.param > -2)
				{
					this.timer = in.readShort();
					this.onEnterActions = readBytes(in);
					// The coordinates double as the duration pair that activate hands to
					// scheduleActions.
					this.duration = this.x;
					this.originalDuration = this.y;
					this.loop = this.timer != 0;
				}
				break;
				case 1: // signal
				// One-shot signals pack two nibbles into param, which execute splits for
				// triggerAction.
				if (this.oneShot = in.readByte() == 1)
					this.param = in.readByte();
				else
				{
					byte tc = in.readByte(); // target-trigger count
					// With no targets, actions stays null and execute plays the stop sound instead
					// of activating.
					if (tc > 0)
					{
						this.actions = new byte[tc][];
						for (int i = 0; i < tc; i++)
						this.actions[i] = readBytes(in);
					}
				}
				break;
				case 2:
				in.readShort(); // unused
				break;
				case 3:
				this.value = in.readByte();
				break;
				case 4: // special:
				this.value = in.readByte(); // handler id
				// Ids 0, 2 and 3 join one of game's lists; id 1 either acts during loading or is
				// stored on game, the field chosen by the second byte read.
				switch (this.value)
				{
					case 0:
					game.patrolPoints.addChild(this, null); break;
					case 1:
					byte track = in.readByte();
					byte ch = in.readByte();
					if (track == 0)
						game.triggerAction(ch, (byte)0, this, false);
					else
					{
						if (ch == 0) game.pendingTrigger = this;
						else
						game.otherTrigger = this;
					}
					break;
					case 2:
					game.spawnPoints.addChild(this, null);
					break;
					case 3: // timer
					game.timers.addChild(this, null);
					this.duration = in.readByte() * 1000; // total time
					this.duration = Actor.randomPositive(this.duration);
					this.param = in.readByte();
					this.onEnterActions = readBytes(in);
				}
			}
		}
		else if (type == 1)
		{ byte b = in.readByte();
			// Bits 0-3 are param, bits 4-6 value and bit 7 oneShot: 0xA5 gives param 5, value 2
			// and oneShot true.
			this.param = (byte)(b & 0x0f);
			this.value = (byte)((b >> 4) & 0x07);
			this.oneShot = (b & 0x80) != 0;
			b = in.readByte();
			this.actionType = (byte)(b & 0x3f);
			this.flags |= (b >> 6) & 0x03;
			this.timer = (short)this.actionType;
			this.onEnterActions = readBytes(in);
			this.onExitActions = readBytes(in); // sounds
		}
		else if (type == 2)
		{ this.timer = (short)in.readByte();
			this.onEnterActions = readBytes(in);
			this.onExitActions = readBytes(in); // sounds
			byte tc = in.readByte(); // action count
			if (tc > 0)
			{ this.actions = new byte[tc][];
				for (int i = 0; i < tc; i++)
				{ byte b = in.readByte();
					// Header 0x34 yields id 3 with four parameters, stored as a five-byte array.
					int id = (b >> 4) & 0x0f; // action id
					int size = b & 0x0f; // parameter count
					this.actions[i] = new byte[size+1];
					this.actions[i][0] = (byte)id;
					if (size > 0) for (int j = 0; j < size; j++)
					this.actions[i][j+1] = in.readByte(); // read parameters
				}
			}
		}
	}
	/**
	 * A length byte of zero or less yields null, so lists hold at most 127 bytes and callers test
	 * for null.
	 */
	public static byte[] readBytes(DataInputStream in) throws Exception
	{ byte[] bytes = null; byte b = in.readByte(); if (b > 0)
	{ bytes = new byte[b]; for (int i = 0; i < b; i++) bytes[i] = in.readByte(); } return bytes; }

	/**
	 * Load type 1 has no branch here; type 2 runs its stored lists.
	 */
	public void execute() // perform the trigger's actions
	{ switch (this.flags >> 4)
		{ case 0: if (this.soundId >= 0) game.playSound(this.soundId);
			switch (this.actionType)
			{ case 0: if (this.param > -1) game.runTrigger(this, this.param,
				this.timer); if (this.timer == 0) activate(); break; case 1:
				if (this.oneShot) { if (GameMenu.mode == 1 && GameMenu.subMode
				== 1) break; byte h = (byte)((this.param >> 4) &
				0x0f); byte l = (byte)(this.param & 0x0f); Trigger.game.
				triggerAction(h, l, this, true); } else if (this.actions !=
				null) activate(); else if (this.stopSoundId >= 0)
				Trigger.game.playSound(this.stopSoundId); break; case 3:
				game.signalTrigger(this, (byte)this.value, true);
				break; case 4: return;
			}
			// Each list runs last entry first and is then dropped, so a second call does nothing.
			break; case 2: if (this.onEnterActions != null)
			{ for (int i = this.onEnterActions.length-1; i >= 0; i--)
				game.enterAction(this.onEnterActions[i]);
				this.onEnterActions = null; }
			if (this.onExitActions != null) // sounds
			{ for (int i = this.onExitActions.length-1; i >= 0; i--)
					game.playSound(this.onExitActions[i]);
				this.onExitActions = null; }
			if (this.actions != null) // actions
			{ for (int i = this.actions.length-1; i >= 0; i--)
				{ byte[] cmd = this.actions[i]; if (cmd != null) switch (cmd[0]) // action id
					{ case 0: switch (cmd[1])
						{ case 0: this.game.muted = true; break;
							case 1: if (Trigger.game.mode == 1)
									Trigger.game.endRound();
								Trigger.game.muted = false; Trigger.game.cutscene = false; break;
							case 3: Trigger.game.pauseGame(); break;
							case 4: Trigger.game.resumeGame(); break;
							// The first call plays track 5; later calls stop the victory instead.
							case 5: if (!Trigger.game.victoryPlayed) { Trigger.game.victoryPlayed = true;
								Sprite.playTrack(5); }
								else Trigger.game.stopVictory(); break;
							case 6: Trigger.game.bonusActive = true;
									Trigger.game.inputLocked = false; break;
						}
						// Speed is raised to at least the integer part of steerAngle: 5120 with a
						// cmd[3] of 3 gives 5.
						break; case 3: game.clearPlayerState(); int speed = cmd[3];
						if (speed <= game.playerCar.steerAngle >> 10) speed =
						game.playerCar.steerAngle >> 10; game.startAction(null,
						game.playerCar, cmd[2], cmd[1] == 1, (byte)speed); break; case 4:
						game.linkTriggers(game.triggers[cmd[1]].x, game.triggers[cmd[2]].x);
						break; case 5: game.startAction(game.triggers[cmd[2]], null,
						cmd[3], cmd[1] == 1, cmd[4]); break; case 6: Trigger.game.playerCar
						.autoWalking = true; Trigger.game.playerCar.targetX = Trigger
						.game.triggers[cmd[1]].x; Trigger.game.playerCar.lastDirection =
						cmd[2]; break; case 8: Trigger t = game.triggers[cmd[1]]; if
						(t.child != null) t.child.remove(); else { t.timer = 0;
						t.activate(); } break; case 9: Trigger.game.rival.autoWalking
						= true; Trigger.game.rival.targetX = Trigger.game
						.triggers[cmd[2]].x; Trigger.game.rival.lastDirection =
						cmd[3]; break; case 10: Trigger.game.cutscene = true;
						// getText maps negative byte ids up by 256, so cmd[2] can reach entries
						// 128 to 255.
						Trigger.game.inputLocked = true; Trigger.game.missionText =
						getText(cmd[2]); Trigger.game.startMission(); Trigger.game
						.missionIndex = cmd[1]; GameMenu.canvas.keyState = 0; break;
					}
					this.actions[i] = null; // unload
				}
				this.actions = null; // unload
			} }
	}

		/**
		 * For load type 0, the action type decides whether the stop path runs: play the stop
		 * sound, then schedule onEnterActions.
		 */
		public void activate()
	{ if (this.timer > 0) return; this.timer = 0; switch (this.flags >> 4)
		{ case 0: boolean stopStop = false; if (this.actionType == 3)
			stopStop = true; else if (this.actionType == 1) // signal
			{ int j; for (j = 0; j < this.actions.length; j++) { if (
				this.actions[j] == null) continue; for (int i = 0; i <
				this.actions[j].length; i++)
				game.signalTrigger(this, this.actions[j][i], false);
				// Each call signals the first remaining group and clears it; a call that finds
				// none runs the stop path and, with two or more groups, sets nextStage to 15. With
				// two groups, calls one and two signal, and call three sets stage 15.
				this.actions[j] = null; break; } if (j == this.actions
				.length) stopStop = true; if (this.actions.length > 1
				&& stopStop) game.nextStage = 15;
			} else if (this.actionType == 0) { if (this.child != null)
				this.child.remove();
				else stopStop = true; }
			else if (this.actionType == 4) { this.timer = -1;
				// Action type 4 only rearms: timer goes to -1 and duration is restored, seeded on
				// first use from param, so 3 gives 3000.
				if (this.originalDuration == 0) this.originalDuration = this
				.duration = this.param * 1000; else this.duration = this.
				originalDuration; return; }
			if (stopStop && this.stopSoundId >= 0) game.playSound(this.stopSoundId);
			if (stopStop) game.scheduleActions(this.onEnterActions, this.duration,
				this.originalDuration, this.loop, null);
			// Sounds play only on the first activation; scheduling happens every time.
			break; case 1: if (this.onExitActions != null)
			{ for (int i = 0; i < this.onExitActions.length; i++) game.
				playSound(this.onExitActions[i]); this.onExitActions = null; }
			game.scheduleActions(this.onEnterActions, this.duration,
				this.originalDuration, this.loop, null);
			break;
		}
	}

	// linked list of child entries:
		public Trigger firstChild, lastChild; public Object data;
		public static Trigger instance; public Trigger() { instance = this; }
	/**
	 * Returns payloads from head to tail in an array sized by value, or null when empty.
	 */
	public Trigger[] getChildren() { // enumerate all entries
		if (this.value == 0) return null;
		Trigger[] items = new Trigger[this.value]; int i = 0; for (Trigger t =
		firstChild; t != null; t = t.firstChild) { items[i++] = (Trigger)t.data; }
		return items; }
	/**
	 * Inserts before p, becoming head if p was first, or appends at the tail when p is null.
	 */
	public void addChild(Object o, Trigger p) { Trigger t = new Trigger(); t.data
		= o; if (p != null) { if ((t.lastChild = p.lastChild) != null) t.lastChild
		.firstChild = t; else firstChild = t; t.firstChild = p; p.lastChild = t; }
		else if (lastChild != null) { t.lastChild = lastChild; lastChild.firstChild
		= t; lastChild = t; } else { lastChild = t = this.firstChild = t; } value
		++; }
	/**
	 * Matches by reference and returns null when nothing matches.
	 */
	public Trigger findChild(Object o) { Trigger t; for (t = firstChild; t != null;
		t = t.firstChild) if (t.data == o) return t; return t; }
	/**
	 * Moves head or tail when t was at an end; a null node is ignored.
	 */
	public void removeChild(Trigger t) { if (t == null) return; if (t.lastChild !=
		null) t.lastChild.firstChild = t.firstChild; else firstChild = t.firstChild
		; if (t.firstChild != null) t.firstChild.lastChild = t.lastChild; else lastChild
		= t.lastChild; value--; }
	public void clearChildren() { lastChild = this.firstChild = null; value =
		0; }

// localized texts:
	public static String[] texts;
	public static int loadTexts(String fileName) throws Exception {
		new Trigger(); instance.texts = null; InputStream in = instance.getClass()
		.getResourceAsStream(fileName); DataInputStream data = new
		DataInputStream(in); instance.texts = new String[data.readInt()]
		; for (int i=0; i<texts.length; i++) { texts[i] = data.readUTF(
		); } data.close(); return texts.length; }
	/**
	 * Ids past the table return a placeholder naming the id instead of failing.
	 */
	public static String getText(int id) { if (id<0) id = 256+id; if (id
		<texts.length) return texts[id]; else return "No text: "+id;
		}

// additional utility methods:
	public static String replace(String source, String badFragment,
		String replaFragment) { String result = ""; int index = 0; index
		= source.indexOf(badFragment); if (index != -1) result = source
		.substring(0, index) + replaFragment + source.substring(index+
		badFragment.length()); else result = source; return result; }
	/**
	 * Each line grows break by break until it is wider than pWidth, then falls back to the last
	 * break that fit; newlines force breaks. For "ab cd" where only "ab" fits, the lines are "ab",
	 * then "cd".
	 */
	public static String[] wrapText(String pText, int pWidth, Font pFont)
		{ Vector lines = new Vector(); int start = 0, lastStart = 0,
		length = pText.length(); String lastLine = null; while (true)
		{ lastStart = start; int newline = pText.indexOf('\n', start);
		do { int prevStart = start; String prevLine = lastLine; start
		= nextLineBreak(pText, start); if (newline > -1 && newline <
		start) start = newline; String line = pText.substring(lastStart
		, start).trim(); lastLine = line; if (pFont.stringWidth(line) > pWidth) { if (
		prevStart == lastStart) {
		// A first segment wider than the limit is cut at its longest fitting prefix.
		for (int i=line.length()-1; i>0; i--) { String sub = line.substring
		(0, i); if (pFont.stringWidth(sub) <= pWidth) { start = prevStart + i;
		lastLine = sub; break; } } break; } else { start = prevStart;
		lastLine = prevLine; break; } } if (start == newline)
		{ start += 1; break; } } while (start < length); lines.addElement
		(lastLine); if (start >= length) break; } String[] result = new
		String[lines.size()]; lines.copyInto(result); return result; }
	// returns the next position where a line may be broken
	private static int nextLineBreak(String pText, int pOffset) { if (isWideChar
		(pText.charAt(pOffset))) return pOffset+1; else { int space =
		pText.indexOf(' ', pOffset); while (space == 0) { pOffset++;
		// The break lies just past the next space, or at the end, unless a wide character comes
		// first; "ab cd" from 0 breaks at 3.
		space = pText.indexOf(' ', pOffset); } int end = (space == -1
		) ? pText.length() : space+1;	while (pOffset+1 < end) { if (isWideChar
		(pText.charAt(pOffset+1))) return pOffset+1; else pOffset++;
		} return end; } }
	/**
	 * Characters in these ranges may break on their own, which lets text without spaces wrap.
	 */
	private static boolean isWideChar(int ch) { if ((ch >= 0x2e80 &&
		ch < 0xac00) || (ch >= 0xf900 && ch < 0xfb00) || (ch >= 0xff00
		&& ch < 0xffe0)) return true; else return false; }
}
