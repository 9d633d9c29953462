import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen
{
    public static GameCanvas display;
    public static Font       normalFont = Font.getDefaultFont();
    public static int        loadedSteps;
    public static String     previewName;
    public static int        pendingState;
    public static boolean    cheatSkipLevel;
    public static int        playerLives;
    public static int        selectedTab;
    public static byte[]     readBuffer;

    public byte state;

    public GameScreen(byte state)
    {
        this.state = state;
    }

    public static void loadSaveData() {}

    public static InputStream openResource(String name)
    {
        return GameScreen.class.getResourceAsStream("/" + name);
    }

    public static Image loadImageResource(String name) throws Exception
    {
        return Image.createImage("/" + name);
    }

    public static byte[] loadRawResource(String name) throws Exception
    {
        InputStream in = openResource(name);
        if (readBuffer == null)
            readBuffer = new byte[4096];
        byte[] data = new byte[0];
        int n;
        while ((n = in.read(readBuffer)) > 0)
        {
            byte[] grown = new byte[data.length + n];
            System.arraycopy(data, 0, grown, 0, data.length);
            System.arraycopy(readBuffer, 0, grown, data.length, n);
            data = grown;
        }
        in.close();
        return data;
    }

    public static void createOffscreen(int size)
    {
        readBuffer = new byte[size];
    }

    public static void clearCaches()
    {
        System.gc();
    }

    public void updateFrame() {}

    public void paintScreen(Graphics g) {}

    public void pauseScreen() {}
}
