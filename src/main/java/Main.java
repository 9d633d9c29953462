/*
 * Entry point: the constructor copies three highscore settings from application properties into
 * statics, then builds the game canvas, and startApp and pauseApp forward to that canvas's show
 * and hide notifications once it exists.
 */
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet
{
	public static Main instance;
	public static String serverUrl; // highscore server url
	public static String gameCode;
	public static String portalCode;
	public static boolean running = true;

	public Main() { instance = this;
		serverUrl = getAppProperty("ProvisionX-Highscore-Url");
		gameCode = getAppProperty("ProvisionX-Highscore-gameCode");
		portalCode = getAppProperty("ProvisionX-Highscore-portalCode");
		// Failures are rethrown unchecked, keeping only the exception's text.
		try
		{ new GameCanvas(this); }
		catch (Exception ex) { throw new RuntimeException(ex.toString()); }
	}
	public void startApp() { if (GameCanvas.instance != null) GameCanvas.instance.showNotify(); }
	public void pauseApp() { if (GameCanvas.instance != null) GameCanvas.instance.hideNotify(); }
	public void destroyApp(boolean cond) {}
	public static void stopRunning() { running = false; }
}
