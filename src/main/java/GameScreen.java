/*
 * Runs the game's screens as a state machine. Each frame, step reads the keys once, works out
 * which ones were newly pressed, and acts on the current state: loading sprites in batches, moving
 * through the menu, running one GameMenu world frame, or stepping through results and the score
 * screen. paintScreen draws the same states. A finished round keeps running for 2 s of world time
 * before its results appear. Name entry uses a TextBox whose command hands a background thread the
 * HTTP score upload, and `sending` holds the exit key until the reply is in `message`.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class GameScreen implements CommandListener, Runnable
{
    public static GameCanvas display;
    public static Font       normalFont = Font.getDefaultFont();
    public static int        loadedSteps;
    public static String     previewName;
    public static int        pendingState;
    public static boolean    invulnerable;
    public static int        playerLives;
    public static int        selectedTab;
    public static byte[]     readBuffer;

    /**
     * step has no case for NAME, so frames do nothing while the TextBox is up, until commandAction
     * switches to SCORE.
     */
    public static final byte LOADING = -2, MENU = 0, HELP = 1, PLAYING = 2, RESULTS = 3, NAME = 4, SCORE = 5;
    // menu entries: text ids of lang.dat
    public static final int[] menuTexts = {0, 1, 2, 3, 4, 6, 7};
    /**
     * The full length of the loading bar: paintScreen draws loadedSteps out of this total.
     */
    public static final int LOAD_STEPS = 88 + 2 + 1;

    public byte state;
    public int selected;
    public int lastKeys;
    public String[] lines;
    public GameMenu menu;
    public long[] results;
    public int[] resultTexts;
    public String playerName;
    public String message;
    public boolean sending;

    public GameScreen(byte state)
    {
        this.state = state;
    }

    // the settings kept in the record store "settings": one byte, sound on (1) or off (0)
    public static void loadSaveData()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("settings", true);
            // Record ids in a record store start at 1, and only the first byte of that record is
            // read.
            if (store.getNumRecords() > 0)
                Sprite.soundEnabled = store.getRecord(1)[0] == 1;
            store.closeRecordStore();
        }
        catch (Exception e) {}
    }

    public static void saveData()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("settings", true);
            byte[] data = {(byte) (Sprite.soundEnabled ? 1 : 0)};
            // Once a record exists it is overwritten, so the store keeps a single record; the
            // first save on an empty new store adds it as id 1.
            if (store.getNumRecords() > 0)
                store.setRecord(1, data, 0, 1);
            else
                store.addRecord(data, 0, 1);
            store.closeRecordStore();
        }
        catch (Exception e) {}
    }

    public static InputStream openResource(String name)
    {
        return GameScreen.class.getResourceAsStream("/" + name);
    }

    public static Image loadImageResource(String name) throws Exception
    {
        return Image.createImage(openResource(name));
    }

    public static byte[] loadRawResource(String name) throws Exception
    {
        InputStream in = openResource(name);
        // One shared chunk buffer serves every raw load; createOffscreen can replace it with one
        // of another size.
        if (readBuffer == null)
            readBuffer = new byte[4096];
        byte[] data = new byte[0];
        int n;
        // The result grows by one copy per chunk. For example, a 5000-byte resource read as 4096
        // and then 904 bytes gives arrays of 4096 and then 5000. The loop ends when read returns
        // -1 at the end of the stream.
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

    public void updateFrame()
    {
        try
        {
            step();
        }
        catch (Exception e)
        {
            // Wraps the checked exceptions of loading and level building in an unchecked one
            // carrying only the message text, so callers of updateFrame need no throws clause.
            throw new RuntimeException(e.toString());
        }
    }

    // the loading steps, a few per frame, then one frame per menu or world step
    public void step() throws Exception
    {
        int keys = GameCanvas.keyState;
        // Keeps only the bits that are down now but were up last frame. For example, lastKeys 2
        // and keys 6 give pressed 4, so a held key acts once.
        int pressed = keys & ~lastKeys;
        lastKeys = keys;
        switch (state)
        {
        case LOADING:
            if (Sprite.sprites == null)
            {
                // The first frame loads only the sprite table and sprite 61, then returns so that
                // the loading screen can draw sprite 61 as its background.
                Sprite.loadSpriteTable(4096);
                Sprite.loadSprite(61);
                return;
            }
            // At most 8 missing sprites are loaded per frame, which spreads the work so the bar
            // can be redrawn between batches.
            for (int i = 0, n = 0; i < 88 && n < 8; i++)
                if (Sprite.sprites[i] == null)
                {
                    Sprite.loadSprite(i);
                    n++;
                }
            // The remaining steps wait until loadedSteps reaches 88.
            if (loadedSteps < 88)
                return;
            Sprite.loadAllSprites();
            Sprite.loadSounds();
            DataInputStream in = new DataInputStream(openResource("tables.dat"));
            Actor.readTables(in);
            in.close();
            loadedSteps++;
            openMenu();
            break;
        case MENU:
            // Adding length - 1 instead of subtracting 1 keeps the modulo operand non-negative, so
            // up from entry 0 wraps to entry 6 of the 7.
            if ((pressed & 2) != 0)
                selected = (selected + menuTexts.length - 1) % menuTexts.length;
            if ((pressed & 4) != 0)
                selected = (selected + 1) % menuTexts.length;
            if ((pressed & (32 | 64)) != 0)
                select(selected);
            break;
        case HELP:
            if (pressed != 0)
                openMenu();
            break;
        case PLAYING:
            // Key bit 128 quits the round: its stats are added to the totals and the menu opens
            // without a results screen.
            if ((pressed & 128) != 0)
            {
                Actor.accumulateStats(menu);
                openMenu();
                return;
            }
            menu.update();
            // closeRound stamps roundEndTime, and GameMenu.update keeps the clock running for 2000
            // ms after that, so this test is eventually met.
            if (menu.gameState == 4 && menu.timerTeam0 - menu.roundEndTime >= 2000L)
                showResults();
            break;
        case RESULTS:
            if ((pressed & (32 | 64)) != 0)
            {
                // A won mission level 0..2 loads the next one. After the last level, a loss or a
                // battle, a positive total score asks for a name; otherwise the menu opens.
                if (menu.endState == 1 && GameMenu.gameMode != 1 && GameMenu.mode < 3)
                {
                    GameMenu.mode++;
                    startLevel();
                }
                else if (GameMenu.gameMode != 1 && Actor.totalScore > 0)
                    askName();
                else
                    openMenu();
            }
            break;
        case SCORE:
            // Leaving is blocked while the upload thread runs, so the reply replaces the waiting
            // text before the player can go.
            if (!sending && (pressed & (32 | 64)) != 0)
                openMenu();
            break;
        }
    }

    public void openMenu()
    {
        state = MENU;
        menu = null;
        // Clearing both the held keys and lastKeys stops the press that chose this screen from
        // acting on it.
        GameCanvas.keyState = lastKeys = 0;
        Sprite.playTrack(0);
    }

    // a menu entry: the mission game, the three team battles, sound, help, exit
    public void select(int entry) throws Exception
    {
        switch (entry)
        {
        case 0:
        case 1:
        case 2:
        case 3:
            // Entry 0 gives the missions with selectedTab -1; entries 1..3 give the team battle
            // with selectedTab 0..2.
            GameMenu.gameMode = entry == 0 ? 0 : 1;
            GameMenu.mode = 0;
            selectedTab = entry - 1;
            Actor.resetStats();
            // GameMenu's constructor adds pendingState to these lives, which is why it is reset
            // here too.
            playerLives = 2;
            pendingState = 0;
            startLevel();
            break;
        case 4:
            if (Sprite.soundEnabled)
            {
                Sprite.stopMusic();
                Sprite.soundEnabled = false;
            }
            else
            {
                Sprite.soundEnabled = true;
                // Sounds are reloaded each time sound is turned back on.
                Sprite.loadSounds();
                Sprite.playTrack(0);
            }
            saveData();
            break;
        case 5:
            state = HELP;
            lines = Trigger.wrapText(Sprite.labelText, GameCanvas.canvasWidth - 8, normalFont);
            break;
        case 6:
            Main.stopRunning();
            break;
        }
    }

    public void startLevel() throws Exception
    {
        // GameMenu's constructor picks its level file from the static mode and gameMode, so these
        // must be set before this call.
        menu = new GameMenu();
        state = PLAYING;
        GameCanvas.keyState = lastKeys = 0;
        Sprite.playTrack(1);
    }

    // the game is over with a score: the player types a name for the high-score table
    public void askName()
    {
        // The name is limited to 12 characters.
        TextBox box = new TextBox(Trigger.getText(23), "", 12, TextField.ANY);
        box.addCommand(new Command(Trigger.getText(28), Command.OK, 1));
        box.setCommandListener(this);
        state = NAME;
        display.showTextBox(box);
    }

    // the name is typed: back to the game's screen, which sends the score on its own thread
    public void commandAction(Command c, Displayable d)
    {
        // The box carries a single command, so any command is taken as confirming the typed name.
        playerName = ((TextBox) d).getString();
        display.showCanvas();
        message = Trigger.getText(24);
        sending = true;
        state = SCORE;
        // The network call runs off the frame thread, so the canvas keeps painting the waiting
        // message until run replaces it.
        new Thread(this).start();
    }

    public void run()
    {
        message = submitScore(playerName, Actor.totalScore);
        sending = false;
    }

    // sends name and score with the game's codes to the high-score server; the answer is the rank
    public static String submitScore(String name, long score)
    {
        // Without a server URL, text 26 is returned and no connection is opened.
        if (Main.serverUrl == null || Main.serverUrl.length() == 0)
            return Trigger.getText(26);
        HttpConnection connection = null;
        try
        {
            connection = (HttpConnection) Connector.open(Main.serverUrl + "?game=" + encode(Main.gameCode)
                + "&portal=" + encode(Main.portalCode) + "&name=" + encode(name) + "&score=" + score);
            if (connection.getResponseCode() != HttpConnection.HTTP_OK)
                return Trigger.getText(27);
            InputStream in = connection.openInputStream();
            StringBuffer rank = new StringBuffer();
            int c;
            while ((c = in.read()) != -1)
                rank.append((char) c);
            in.close();
            // The reply body is read byte by byte as characters and trimmed, then shown after text
            // 25.
            return Trigger.getText(25) + " " + rank.toString().trim();
        }
        catch (Exception e)
        {
            return Trigger.getText(27);
        }
        finally
        {
            // The connection is closed on every path out of the try, and errors from closing are
            // ignored.
            try
            {
                if (connection != null)
                    connection.close();
            }
            catch (Exception e) {}
        }
    }

    // URL encoding of a query value: letters and digits stay, every other byte of its UTF-8 form becomes %XX
    public static String encode(String text) throws Exception
    {
        StringBuffer out = new StringBuffer();
        if (text != null)
        {
            byte[] bytes = text.getBytes("UTF-8");
            for (int i = 0; i < bytes.length; i++)
            {
                // Masking gives 0..255. For example, a space (0x20) becomes "%20", and a character
                // taking two UTF-8 bytes becomes two escapes.
                char c = (char) (bytes[i] & 0xff);
                if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9')
                    out.append(c);
                else
                    out.append('%').append("0123456789ABCDEF".charAt(c >> 4 & 15)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return out.toString();
    }

    // the results of the round: score, shots, hits (taken before accumulateStats clears them); a team battle
    // adds the player's kills and deaths and, in the hunt and the flag battle, the two teams' kills or captures
    public void showResults()
    {
        long shots = Actor.sumCounts(false);
        long hits = Actor.sumCounts(true);
        Actor.accumulateStats(menu);
        long[] all = {Actor.totalScore, shots, hits, Actor.statPlayerKills, Actor.statPlayerDeaths, -1, Actor.statKills, Actor.statHits};
        // Missions keep 3 values, the control-point battle keeps 5, and the hunt and flag battles
        // keep 8. Entry 5 is -1, so paintScreen prints its label (18 in the flag battle, 14
        // otherwise) with no number.
        results = new long[GameMenu.gameMode != 1 ? 3 : selectedTab == 2 ? 5 : 8];
        System.arraycopy(all, 0, results, 0, results.length);
        resultTexts = new int[] {11, 12, 13, 14, 38, selectedTab == 1 ? 18 : 14, 19, 20};
        state = RESULTS;
        GameCanvas.keyState = lastKeys = 0;
    }

    public void paintScreen(Graphics g)
    {
        int w = GameCanvas.canvasWidth, h = GameCanvas.canvasHeight;
        g.setFont(normalFont);
        if (state == PLAYING)
        {
            menu.paint(g);
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        int fh = normalFont.getHeight();
        switch (state)
        {
        case LOADING:
            if (Sprite.sprites != null && Sprite.sprites[61] != null)
                Sprite.sprites[61][0].draw(g, 0, 0);
            g.setColor(0xffffff);
            g.drawString(Trigger.getText(130), w >> 1, h / 2 - fh, 17);
            g.drawRect(10, h / 2 + 4, w - 21, 8);
            // The fill is proportional to progress: at loadedSteps = LOAD_STEPS it spans the full
            // w - 24 pixels inside the frame.
            g.fillRect(12, h / 2 + 6, (w - 24) * loadedSteps / LOAD_STEPS, 5);
            break;
        case MENU:
            Sprite.logo.draw(g, w - Sprite.logo.width >> 1, 8);
            for (int i = 0; i < menuTexts.length; i++)
            {
                // The sound entry shows text 4 while sound is on and text 5 while it is off.
                String text = Trigger.getText(menuTexts[i] == 4 && !Sprite.soundEnabled ? 5 : menuTexts[i]);
                int y = 56 + i * (fh + 4);
                if (i == selected)
                {
                    g.setColor(0x79408D);
                    g.fillRect(4, y - 2, w - 8, fh + 3);
                }
                g.setColor(0xffffff);
                g.drawString(text, w >> 1, y, 17);
            }
            break;
        case HELP:
            for (int i = 0; i < lines.length; i++)
                Sprite.drawOutlinedString(g, lines[i], w >> 1, 8 + i * fh);
            break;
        case RESULTS:
            // Text 16 is for a win and 15 for a loss; a win on mission level 3 uses text 22, and
            // any team battle uses 29 or 30 instead.
            String title = Trigger.getText(menu.endState == 1 ? 16 : 15);
            if (menu.endState == 1 && GameMenu.mode == 3)
                title = Trigger.getText(22);
            if (GameMenu.gameMode == 1)
                title = Trigger.getText(menu.endState == 1 ? 29 : 30);
            Sprite.drawOutlinedString(g, title, w >> 1, 20);
            for (int i = 0; i < results.length; i++)
            {
                g.setColor(0xffffff);
                g.drawString(Trigger.getText(resultTexts[i]), 10, 44 + i * (fh + 2), 20);
                // Negative values, such as the -1 spacer, show their label without a number.
                if (results[i] >= 0)
                    g.drawString("" + results[i], w - 10, 44 + i * (fh + 2), 24);
            }
            g.drawString(Trigger.getText(17), w >> 1, h - fh - 6, 17);
            break;
        case SCORE:
            Sprite.drawOutlinedString(g, message, w >> 1, h / 2 - fh);
            // The hint to go on appears only once the reply has arrived, matching the key check in
            // step.
            if (!sending)
            {
                g.setColor(0xffffff);
                g.drawString(Trigger.getText(28), w >> 1, h - fh - 6, 17);
            }
            break;
        }
    }

    // the phone hid the game: forget the keys held, so nothing stays pressed after the pause
    public void pauseScreen()
    {
        GameCanvas.keyState = lastKeys = 0;
    }
}
