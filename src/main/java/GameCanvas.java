/*
 * Boots the game on a full-screen canvas, runs a fixed-rate loop on its own thread, turns key
 * events into a bitmask and handles pausing when the canvas is hidden. The constructor loads
 * texts, builds the key label, shows the canvas, loads save data and starts the thread. run then
 * creates the GameScreen and calls tick every frame. tick drives updates and repaints, and paint
 * draws the game, a loading message or a blinking pause screen. The static fields are shared with
 * GameScreen and Sprite.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

public class GameCanvas
  extends FullCanvas
  implements Runnable
{
  public static String loadingText = "";
  
  public static GameCanvas instance;
  
  public static long lastFrameTime;
  
  public static int canvasWidth;
  
  public static int canvasHeight;
  
  /**
   * Bitwise OR of the mapKey bits for every key held down; any non-zero value ends a pause in
   * tick.
   */
  public static int keyState = 0;
  
  public Display display;
  
  public static boolean is3650;
  
  public GameScreen gameScreen;
  
  public static String loadingMessage = "";
  
  /**
   * Mirrors showNotify and hideNotify; while false, tick neither updates nor repaints.
   */
  public static boolean visible = true;
  
  /**
   * Cleared while a TextBox is shown, so hiding the canvas for it does not set paused in
   * hideNotify.
   */
  public static boolean inputEnabled = true;
  
  public static long lastBlinkTime;
  
  /**
   * Flipped in tick once more than 200 ms have passed since lastBlinkTime, so pause graphics blink
   * about every 200 ms.
   */
  public static boolean blinkOn;
  
  public static boolean paused = false;
  
  public GameCanvas(MIDlet midlet) throws Exception {
    // Devices whose platform property lacks "3650" get other key values for Sprite, and buildLabel
    // and mapKey also branch on this flag.
    is3650 = System.getProperty("microedition.platform").indexOf("3650") != -1;
    if (!is3650) {
      Sprite.keyLeft = 242;
      Sprite.keyRight = 238;
    } 
    instance = this;
    Sprite.checkMidi();
    // Texts must be loaded before buildLabel and getText(130) read them.
    Trigger.loadTexts("/lang.dat");
    Sprite.buildLabel();
    loadingMessage = Trigger.getText(130);
    this.display = Display.getDisplay(midlet);
    GameScreen.display = this;
    this.display.setCurrent(this);
    lastFrameTime = System.currentTimeMillis();
    // The size may still be zero before the canvas is shown; run reads it again, and paint skips
    // the loading screen while canvasWidth is 0.
    canvasWidth = getWidth();
    canvasHeight = getHeight();
    GameScreen.loadSaveData();
    (new Thread(this)).start();
  }
  
  public void paint(Graphics g) {
    try {
      if (Main.instance == null)
        return; 
      g.setClip(0, 0, getWidth(), getHeight());
      if (paused) {
        g.setColor(0);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        if (Sprite.sprites != null && Sprite.sprites[67] != null) {
          Sprite sprite = Sprite.sprites[67][0];
          if (blinkOn)
            sprite
              .draw(g, canvasWidth - sprite.width >> 1, canvasHeight - sprite.height >> 1); 
        } else {
          g.setColor(16777215);
          String message = Trigger.getText(230);
          if (blinkOn)
            g.drawString(message, canvasWidth >> 1, canvasHeight >> 1, 17); 
        } 
        return;
      } 
      if (this.gameScreen != null) {
        try {
          this.gameScreen.paintScreen(g);
        } catch (Exception e) {}
      } else if (canvasWidth != 0) {
        g.setColor(0);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        g.setColor(16777215);
        g.setFont(GameScreen.normalFont);
        g.drawString(loadingMessage, canvasWidth >> 1, canvasHeight >> 1, 17);
      } 
    } catch (Exception e) {}
  }

  /**
   * Returns one bit per logical key. The 3650 layout and the other layout differ. On the other
   * layout, keys 2, 4, 6, 8 and 5 give the same bits as the UP, LEFT, RIGHT, DOWN and FIRE game
   * actions. Codes matched by neither table fall through to getGameAction, and anything else
   * returns 32768.
   */
  public int mapKey(int k) {
    if (is3650) {
      switch (k) {
        case -7:
          return 128;

        case -6:
          return 64;

        case 35:
          return 8192;

        case 42:
          return 16;

        case 48:
          return 256;

        case 49:
          return 2;

        case 50:
          return 8;

        case 51:
          return 4;

        case 53:
          return 32;

        case 57:
          return 512;
      }

    }
    else {

      switch (k) {
        case -7:
          return 128;

        case -6:
          return 64;

        case 35:
          return 16384;

        case 42:
          return 4096;

        case 48:
          return 8192;

        case 49:
          return 256;

        case 50:
          return 2;

        case 51:
          return 512;

        case 52:
          return 8;

        case 53:
          return 32;

        case 54:
          return 16;

        case 55:
          return 1024;

        case 56:
          return 4;

        case 57:
          return 2048;
      }

    } 
    switch (getGameAction(k)) {
      case RIGHT:
        return 16;

      case UP:
        return 2;

      case DOWN:
        return 4;

      case FIRE:
        return 32;

      case LEFT:
        return 8;
    } 
    return 32768;
  }

  public void keyPressed(int keyCode) {
    keyState |= mapKey(keyCode);
  }

  public void keyReleased(int keyCode) {
    // Every unmapped key shares bit 32768, so releasing any one of them clears it for all.
    keyState &= ~mapKey(keyCode);
  }

  public void showTextBox(TextBox tb) {
    inputEnabled = false;
    this.display.setCurrent(tb);
    repaint();
    serviceRepaints();
  }

  public void showCanvas() {
    this.display.setCurrent(this);
    repaint();
    serviceRepaints();
    // Input is turned back on only after the canvas has been repainted.
    inputEnabled = true;
  }

  public void showNotify() {
    if (!paused)
      Sprite.resumeMusic(); 
    visible = true;
  }

  public void hideNotify() {
    Sprite.stopMusic();
    if (this.gameScreen != null)
      this.gameScreen.pauseScreen(); 
    visible = false;
    // Pauses only when input is enabled, so switching to a TextBox does not pause the game.
    paused = inputEnabled;
  }

  public void tick() {
    long tickStartTime = System.currentTimeMillis();
    if (tickStartTime - lastBlinkTime > 200L) {
      lastBlinkTime = tickStartTime;
      blinkOn = !blinkOn;
    } 
    if (paused) {
      if (visible) {
        if (keyState != 0) {
          // The key that ends the pause is dropped here, so it is not passed to the game on the
          // next frame.
          keyState = 0;
          paused = false;
          Sprite.resumeMusic();
        } 
        instance.repaint();
        instance.serviceRepaints();
      } 
      return;
    } 
    if (this.gameScreen != null && visible) {
      this.gameScreen.updateFrame();
      instance.repaint();
      instance.serviceRepaints();
    } 
  }

  public void run() {
    try {
      Thread.sleep(50L);
    } catch (Exception e) {}
    if (!Main.running) {
      Sprite.stopMusic();
      Main.instance.notifyDestroyed();
      return;
    } 
    canvasWidth = getWidth();
    canvasHeight = getHeight();
    // Built on the loop thread, after the 50 ms wait, with the size read again.
    this.gameScreen = new GameScreen(GameScreen.LOADING);
    while (Main.running) {
      try {
        long tickStartTime = System.currentTimeMillis();
        tick();
        // Advances by a fixed 40 ms per frame, however long the frame really took.
        lastFrameTime += 40L;
        // Aims for 40 ms frames with at least 15 ms of sleep: a 30 ms tick gives 10, which is
        // raised to 15.
        long sleepTime = 40L - (System.currentTimeMillis() - tickStartTime);
        if (sleepTime < 15L)
          sleepTime = 15L; 
        try {
          Thread.sleep(sleepTime);
        } catch (Exception e) {}
      } catch (Exception e) {}
    } 
    Sprite.stopMusic();
    Main.instance.notifyDestroyed();
  }
}
