/*
 * Loads and draws the game's graphics and plays its music. loadSpriteTable reads names, cell sizes
 * and frame records for 88 entries. loadSprite then cuts each image into cells and adds frames
 * built from an overlay plus a base cell. loadAllSprites loads every entry, builds two recoloured
 * copies of entry 12 by patching its PNG palette, and drops the tables. Static state tracks the
 * current track and playing flag; MIDI players are used when the media API is present, otherwise a
 * tone Sound. Other helpers draw outlined text, digit strings and per-mode level sprites, and
 * build the controls label.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class Sprite {
  public static final String[] pngNames = {"_e.png", "_i.png", "a.png", "gameover.png", "menulogo.png"};
  public static boolean soundEnabled = true;

  public static byte bitMask = 15;

  public static Sprite[] titleSprites;

  public static Sprite[] altSprites;

  public Image image;

  public Image overlayImage;

  public int width;

  public int height;

  public int offsetX;

  public int offsetY;

  public int overlayOffsetX;

  public int overlayOffsetY;

  public boolean clipped = false;

  public boolean overlayClipped = false;

  /**
   * 16-bit 4444 ARGB pixels, row by row, used instead of image when directPixels is set.
   */
  public short[] pixels;

  public boolean directPixels;

  public static Sprite[][] sprites = null;

  private static String[] spriteNames = null;

  private static byte[][][] frameData = null;

  private static byte[] spriteInfo = null;

  public static byte sizeCode = 2;

  public static byte altSizeCode = 2;

  public static int levelValue;

  public static int topOffset;

  public static int bottomY;

  public static Sprite logo;

  public static Sprite topSprite;

  public static Sprite leftSprite;

  public static Sprite rightSprite;

  public static Sprite[] bottomSprites;

  private static Player[] midiPlayers;

  private static Player currentPlayer;

  public static boolean midiSupported = false;

  public static Sound sound;

  public static int currentTrack = -1;

  public static boolean playing = false;

  public static boolean muted = false;

  public static String labelText;

  public static int keyRight = 0xF7;

  public static int keyLeft = 0xFB;

  public static void init() {}

  public static void drawOutlinedString(Graphics g, String s, int x, int y) {
    g.setColor(0x1079408D);
    // Draws the text four times, shifted one pixel diagonally each way, then once in white on top,
    // to make an outline.
    g.drawString(s, x - 1, y + 1, 17);
    g.drawString(s, x - 1, y - 1, 17);
    g.drawString(s, x + 1, y - 1, 17);
    g.drawString(s, x + 1, y + 1, 17);
    g.setColor(0xFFFFFF);
    g.drawString(s, x, y, 17);
  }

  // Recolors the PNG palette and rewrites the CRC of the PLTE chunk
  private static final void loadSpriteSheet(byte[] pngData, boolean swapColors) {
    int count = sprites[12].length;
    Sprite[] result = new Sprite[count];
    byte[] data = new byte[pngData.length];
    System.arraycopy(pngData, 0, data, 0, pngData.length);
    // PNG stores a 4-byte big-endian length before each chunk type and a CRC after its data; pos
    // keeps this start value if no PLTE type is found.
    int pos = 37;
    int i = 0;
    while (i < data.length - 4) {
      if (data[i] == 'P' && data[i + 1] == 'L' && data[i + 2] == 'T' && data[i + 3] == 'E') {
        pos = i;
        break;
      }
      i++;
    }
    pos -= 4;
    int palLen = (data[pos] & 0xFF) << 24 | (data[pos + 1] & 0xFF) << 16 | (data[pos + 2] & 0xFF) << 8 | data[pos + 3] & 0xFF;
    pos += 4;
    int crc = -1;
    int j;
    // The CRC covers the four type bytes before the palette data, as PNG requires.
    for (j = 0; j < 4; j++)
      crc = crcStep(data[pos + j], crc); 
    pos += 4;
    int crcStart = pos;
    for (j = pos; j < pos + palLen; j += 3) {
      int r = data[j] & 0xFF;
      int g = data[j + 1] & 0xFF;
      int b = data[j + 2] & 0xFF;
      if (r == 0 && g == 88 && b == 38) {
        if (swapColors) {
          data[j] = 6;
          data[j + 1] = 105;
          data[j + 2] = -78;
        } else {
          data[j] = -44;
          data[j + 1] = 0;
          data[j + 2] = 23;
        } 
      }
      if (r == 0 && g == 88 && b == 38) {
        if (swapColors) {
          data[j] = 6;
          data[j + 1] = 55;
          data[j + 2] = -128;
        } else {
          data[j] = -54;
          data[j + 1] = 0;
          data[j + 2] = 33;
        } 
      }
      // The CRC is taken after any rewrite, so it matches the palette bytes that are written out.
      crc = crcStep(data[j], crc);
      crc = crcStep(data[j + 1], crc);
      crc = crcStep(data[j + 2], crc);
    } 
    // Final complement of the standard PNG CRC-32, stored big-endian just after the palette data.
    crc = ~crc;
    int crcPos = crcStart + palLen;
    data[crcPos] = (byte)(crc >> 24);
    data[crcPos + 1] = (byte)(crc >> 16);
    data[crcPos + 2] = (byte)(crc >> 8);
    data[crcPos + 3] = (byte)crc;
    Image img = Image.createImage(data, 0, data.length);
    for (int k = 0; k < count; k++) {
      // Each copy keeps entry 12's cell geometry but points at the recoloured image.
      result[k] = new Sprite(sprites[12][k]);
      result[k].image = img;
    } 
    if (swapColors) {
      titleSprites = result;
    } else {
      altSprites = result;
    } 
  }

  /**
   * One byte of a reflected CRC-32 with polynomial 0xEDB88320, shifting eight times; the caller
   * starts at -1 and complements the result.
   */
  private static int crcStep(byte b, int running) {
    int crc32 = running;
    crc32 ^= b & 0xFF;
    for (int i = 0; i < 8; i++) {
      if ((crc32 & 0x1) != 0) {
        crc32 = crc32 >>> 1 ^ 0xEDB88320;
      } else {
        crc32 >>>= 1;
      } 
    } 
    return crc32;
  }

  public Sprite(String fileName) {
    // These two names get a 2x2 size and no image or pixel data.
    if (fileName.equals("_i.png") || fileName.equals("_e.png")) {
      width = 2;
      height = 2;
      return;
    } 
    try {
      for (int i = 0; i < pngNames.length; i++)
        directPixels |= fileName.equals(pngNames[i]); 
      if (directPixels) {
        DataInputStream dis = new DataInputStream(GameScreen.openResource(fileName));
        this.width = dis.readShort();
        this.height = dis.readShort();
        pixels = new short[this.width * this.height];
        for (int j = 0; j < pixels.length; j++)
          pixels[j] = dis.readShort(); 
        dis.close();
      } else {
        this.image = GameScreen.loadImageResource(fileName);
        this.width = (short)this.image.getWidth();
        this.height = (short)this.image.getHeight();
      } 
    } catch (Exception e) {}
  }

  /**
   * Shares the parent's image and marks a window of it at offX, offY, w by h, so draw shows just
   * that cell.
   */
  public Sprite(Sprite parent, int offX, int offY, int w, int h) {
    this.image = parent.image;
    this.width = (short)w;
    this.height = (short)h;
    this.offsetX = (short)offX;
    this.offsetY = (short)offY;
    this.clipped = true;
  }

  public void draw(Graphics g, int x, int y) {
    if (directPixels) {
      DirectUtils.getDirectGraphics(g)
        .drawPixels(this.pixels, true, 0, this.width, x, y, this.width, this.height, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
    } else if (clipped) {
      int oldClipX = g.getClipX();
      int oldClipY = g.getClipY();
      int oldClipW = g.getClipWidth();
      int oldClipH = g.getClipHeight();
      // Narrows the clip to the cell at x, y and shifts the whole image by the offset so the cell
      // lands there. For a 16x16 cell at offset 32,0 drawn at 10,10, the image is drawn at -22,10
      // and clipped to 10,10,16,16.
      g.clipRect(x, y, Math.min(x + this.width, oldClipX + oldClipW) - x, Math.min(y + this.height, oldClipY + oldClipH) - y);
      g.drawImage(this.image, x - this.offsetX, y - this.offsetY, 0x14);
      g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    } else {
      g.drawImage(this.image, x, y, 0x14);
    } 
  }

  /**
   * Copies the image and cell geometry only; pixels and directPixels are not copied, so a copy
   * draws through image.
   */
  public Sprite(Sprite parent) {
    this.image = parent.image;
    this.width = parent.width;
    this.height = parent.height;
    this.offsetX = parent.offsetX;
    this.offsetY = parent.offsetY;
    this.clipped = parent.clipped;
  }

  /**
   * Takes its cell from idx2 and its overlay image, offset and clip flag from idx1; the overlay is
   * clipped to the base's width and height.
   */
  public Sprite(Sprite[] sprite_info, byte idx1, byte idx2) {
    this(sprite_info[idx2]);
    this.overlayImage = sprite_info[idx1].image;
    this.overlayOffsetX = sprite_info[idx1].offsetX;
    this.overlayOffsetY = sprite_info[idx1].offsetY;
    this.overlayClipped = sprite_info[idx1].clipped;
  }

  public void drawWithOverlay(Graphics g, int x, int y) {
    if (this.overlayImage != null)
      if (this.overlayClipped) {
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        g.clipRect(x, y, Math.min(x + this.width, oldClipX + oldClipW) - x, 
            Math.min(y + this.height, oldClipY + oldClipH) - y);
        g.drawImage(this.overlayImage, x - this.overlayOffsetX, y - this.overlayOffsetY, 0x14);
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
      } else {
        g.drawImage(this.overlayImage, x, y, 0x14);
      }  
    // The overlay is drawn first, so the base cell lands on top of it.
    draw(g, x, y);
  }

  /**
   * Does nothing for an entry already loaded. Otherwise it cuts the image into a grid of cells of
   * the entry's size, read as unsigned bytes. A size of 0 or at least the image's size yields one
   * cell. For example, a 64x32 image with 16x16 cells gives 4 by 2, so 8 cells in row order,
   * followed by the entry's extra frames.
   */
  public static final void loadSprite(int spriteID) {
    if (sprites[spriteID] != null)
      return; 
    // Counts only entries actually loaded, for the loading progress.
    GameScreen.loadedSteps++;
    String fileName = spriteNames[spriteID];
    Sprite img = new Sprite(fileName);
    int single_width = spriteInfo[spriteID * 3];
    int single_height = spriteInfo[spriteID * 3 + 1];
    if (single_width < 0)
      single_width += 256; 
    if (single_height < 0)
      single_height += 256; 
    int num_width = 1;
    if (single_width < img.width && single_width != 0)
      num_width = img.width / single_width; 
    int num_height = 1;
    if (single_height < img.height && single_height != 0)
      num_height = img.height / single_height; 
    int total_regions = num_width * num_height;
    Sprite[] new_sprite = new Sprite[total_regions + spriteInfo[spriteID * 3 + 2]];
    if (total_regions == 1) {
      new_sprite[0] = img;
    } else {
      // Here x walks the rows and y the columns, so cell index is row * num_width + column.
      for (int x = 0; x < num_height; x++) {
        for (int y = 0; y < num_width; y++)
          new_sprite[x * num_width + y] = new Sprite(img, single_width * y, single_height * x, single_width, single_height); 
      } 
    } 
    // a record of kind 4 ends with its base frame; one of another kind has none and copies its overlay frame
    for (int i = 0; i < spriteInfo[spriteID * 3 + 2]; i++)
      new_sprite[total_regions + i] = new Sprite(new_sprite, frameData[spriteID][i][1], frameData[spriteID][i][frameData[spriteID][i].length - 1]); 
    sprites[spriteID] = new_sprite;
  }

  /**
   * Runs once, since later calls return while sprites is set. The file has a skipped leading byte,
   * then per entry a UTF name and three bytes (cell width, cell height, frame count). These are
   * followed by a kind and an overlay index for each frame, plus one more byte when the kind is 4.
   */
  public static final void loadSpriteTable(int buffsize) throws Exception {
    if (sprites != null)
      return; 
    GameScreen.createOffscreen(buffsize);
    sprites = new Sprite[88][];
    spriteNames = new String[88];
    frameData = new byte[88][][];
    spriteInfo = new byte[264];
    DataInputStream dis = new DataInputStream(GameScreen.openResource("spr_s60.dat"));
    GameScreen.clearCaches();
    dis.readByte();
    for (int i = 0; i < 88; i++) {
      spriteNames[i] = dis.readUTF();
      spriteInfo[i * 3] = dis.readByte();
      spriteInfo[i * 3 + 1] = dis.readByte();
      spriteInfo[i * 3 + 2] = dis.readByte();
      byte frame_data = spriteInfo[i * 3 + 2];
      if (frame_data > 0) {
        frameData[i] = new byte[frame_data][];
        for (int j = 0; j < frame_data; j++) {
          short kind = (short)dis.readByte();
          short overlayIndex = (short)dis.readByte();
          if (kind == 4) {
            frameData[i][j] = new byte[3];
            frameData[i][j][2] = dis.readByte();
          } else {
            frameData[i][j] = new byte[2];
          } 
          frameData[i][j][0] = (byte)kind;
          frameData[i][j][1] = (byte)overlayIndex;
        } 
      } 
    } 
    dis.close();
  }

  /**
   * Left-pads s with zeros to totalDigits but never trims it, and draws digit c from cell c - 48
   * of entry 0. Each glyph advances 5 pixels, and ':' uses cell 10 and steps back 1 first, so it
   * takes 4. "7" with 3 digits draws "007" at x, x+5 and x+10.
   */
  public static void drawNumber(Graphics g, String s, int x, int y, int totalDigits) {
    int numDigits = s.length();
    while (numDigits < totalDigits) {
      s = "0" + s;
      numDigits++;
    } 
    int pos = 0;
    for (int i = 0; i < numDigits; i++) {
      char c = s.charAt(pos);
      if (c == ':') {
        sprites[0][10].draw(g, x, y);
        x--;
      } else {
        sprites[0][c - 48].draw(g, x, y);
      } 
      x += 5;
      pos++;
    } 
  }

  public static void loadAllSprites() {
    GameScreen.previewName = spriteNames[12];
    // Entry 61 is loaded first; the loop then skips it as already loaded.
    loadSprite(61);
    for (int i = 0; i < 88; i++)
      loadSprite(i); 
    logo = sprites[79][0];
    try {
      byte[] buff = GameScreen.loadRawResource(spriteNames[12]);
      // Both recoloured sheets are built from the raw bytes of entry 12's file, which the loop
      // above has loaded.
      loadSpriteSheet(buff, true);
      loadSpriteSheet(buff, false);
    } catch (Exception e) {}
    // With these tables gone, loadSprite can no longer load further entries.
    spriteNames = null;
    frameData = null;
    spriteInfo = null;
  }

  /**
   * Picks the side and bottom sprites for GameMenu.mode 0 to 3; any other mode leaves them all
   * null. topSprite stays null here, so topOffset is always 0. bottomY is the canvas height when
   * there is no left sprite, and otherwise the canvas height minus the mode's track offset.
   */
  public static void updateLevelSprites() throws Exception {
    topSprite = null;
    leftSprite = null;
    rightSprite = null;
    bottomSprites = null;
    switch (GameMenu.mode) {
      case 0:
        leftSprite = sprites[3][0];
        rightSprite = sprites[4][0];
        bottomSprites = sprites[81];
        break;
      case 1:
        leftSprite = sprites[5][0];
        rightSprite = sprites[6][0];
        bottomSprites = sprites[82];
        break;
      case 2:
        leftSprite = null;
        rightSprite = sprites[7][0];
        bottomSprites = sprites[83];
        break;
      case 3:
        leftSprite = null;
        rightSprite = sprites[8][0];
        bottomSprites = sprites[84];
        break;
    } 
    levelValue = Actor.trackLengths[GameMenu.mode];
    topOffset = (topSprite == null) ? 0 : topSprite.height;
    bottomY = (leftSprite == null) ? GameCanvas.canvasHeight : (GameCanvas.canvasHeight - Actor.trackOffsets[GameMenu.mode]);
  }

  public static void checkMidi() {
    try {
      // MIDI is used only when the Player class exists on the device.
      Class.forName("javax.microedition.media.Player");
      midiSupported = true;
    } catch (Exception e) {}
    if (midiSupported)
      try {
        // The player is discarded, and a failure here leaves midiSupported unchanged.
        Manager.createPlayer(null, "audio/midi");
      } catch (Exception e) {}  
  }

  /**
   * Each branch that completes adds two loading steps, keeping progress counts the same with or
   * without sound. With MIDI it realizes and prefetches t0.mid and t1.mid; otherwise it loads
   * theme.ott as a tone Sound.
   */
  public static void loadSounds() {
    try {
      if (!soundEnabled) {
        GameScreen.loadedSteps += 2;
        return;
      } 
      if (midiSupported) {
        char type = 't';
        midiPlayers = new Player[2];
        for (int i = 0; i < 2; i++) {
          GameScreen.loadedSteps++;
          midiPlayers[i] = Manager.createPlayer(GameScreen.openResource("" + type + i + ".mid"), "audio/midi");
          midiPlayers[i].realize();
          midiPlayers[i].prefetch();
        } 
      } else {
        byte[] buf = GameScreen.loadRawResource("theme.ott");
        sound = new Sound(buf, Sound.FORMAT_TONE);
        GameScreen.loadedSteps += 2;
      } 
    } catch (Exception e) {}
  }

  public static void resumeMusic() {
    if (playing)
      return; 
    playTrack(currentTrack);
  }

  /**
   * Any positive track becomes 1, or 0 without MIDI, and -1 means no music: playTrack(5) plays
   * track 1 with MIDI and track 0 without. When sound is off or muted, only the track is recorded.
   */
  public static void playTrack(int newTrack) {
    if (newTrack > 0)
      newTrack = 1; 
    if (!midiSupported && newTrack > 0)
      newTrack = 0; 
    if (!soundEnabled || muted) {
      currentTrack = newTrack;
      return;
    } 
    // A request for the track already playing does nothing, so it does not restart.
    if (currentTrack == newTrack && playing)
      return; 
    currentTrack = newTrack;
    if (currentTrack == -1)
      return; 
    try {
      if (midiSupported) {
        stopMusic();
        boolean done = false;
        currentPlayer = midiPlayers[newTrack];
        // Retry until the player reports the started state; a player that fails leaves the music off
        while (!done) {
          try {
            Thread.sleep(500L);
            currentPlayer.setLoopCount(-1);
            currentPlayer.setMediaTime(0L);
            currentPlayer.start();
            try {
              RecordStore store = RecordStore.openRecordStore("toto", false);
              if (store != null)
                store.closeRecordStore(); 
            } catch (Exception e) {}
            int state = currentPlayer.getState();
            if (state == Player.STARTED)
              done = true; 
          } catch (Exception ex) {
            return;
          }
        } 
      } else {
        sound.play(0);
      } 
      playing = true;
    } catch (Throwable e) {}
  }

  public static void stopMusic() {
    // The flag is cleared even when sound is disabled, so resumeMusic will try the current track
    // again.
    playing = false;
    if (!soundEnabled)
      return; 
    try {
      if (midiSupported) {
        if (currentPlayer != null) {
          boolean done = false;
          // Retries stop until it returns without an exception, then forgets the player.
          while (!done) {
            try {
              currentPlayer.stop();
              done = true;
            } catch (Exception exception) {}
          } 
          currentPlayer = null;
        } 
      } else {
        sound.stop();
      } 
    } catch (Exception e) {}
  }

  /**
   * Fills placeholders in text 134 with texts that differ by device: both layouts share %F, but
   * the others come from different text numbers on 3650 devices.
   */
  public static final void buildLabel() {
    String text = Trigger.getText(134);
    if (GameCanvas.is3650) {
      text = Trigger.replace(text, "%F", Trigger.getText(233));
      text = Trigger.replace(text, "%M", Trigger.getText(243));
      text = Trigger.replace(text, "%J", Trigger.getText(244));
      text = Trigger.replace(text, "%B", Trigger.getText(247));
      text = Trigger.replace(text, "%L", Trigger.getText(248));
      text = Trigger.replace(text, "%D", Trigger.getText(249));
      text = Trigger.replace(text, "%Q", Trigger.getText(245));
      text = Trigger.replace(text, "%W", Trigger.getText(246));
    } else {
      text = Trigger.replace(text, "%F", Trigger.getText(233));
      text = Trigger.replace(text, "%M", Trigger.getText(234));
      text = Trigger.replace(text, "%J", Trigger.getText(235));
      text = Trigger.replace(text, "%B", Trigger.getText(238));
      text = Trigger.replace(text, "%L", Trigger.getText(239));
      text = Trigger.replace(text, "%D", Trigger.getText(240));
      text = Trigger.replace(text, "%Q", Trigger.getText(236));
      text = Trigger.replace(text, "%W", Trigger.getText(237));
    } 
    labelText = text;
  }
}
