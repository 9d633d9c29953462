/*
 * Covers the start-up load, the main menu, the saved sound setting, sprite frame loading and music
 * start-up, with GameScreen driven frame by frame. Host.start runs the loading screen once, and
 * the tests share its loaded sprites, texts and tables. Tests that swap static Sprite tables or
 * players through reflection restore them in finally blocks, so that later tests still see the
 * loaded data.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/** Start, loading, the menu and the saved settings. */
public class GameScreenTest
{
    @Before
    public void load() throws Exception
    {
        Host.start();
    }

    @Test
    public void loadingReadsTextsSpritesSoundsAndTables()
    {
        // Text 130 comes from lang.dat, which Host loads, and the label built from the texts has
        // to contain the fire key hint.
        assertEquals("Loading...", Trigger.getText(130));
        assertTrue(Sprite.labelText.indexOf("5 fire") >= 0);
        for (int i = 0; i < 88; i++)
            assertNotNull("sprite " + i, Sprite.sprites[i]);
        assertEquals(11, Sprite.sprites[0].length);
        assertNotNull(Sprite.titleSprites);
        assertNotNull(Sprite.altSprites);
        // The loading screen counts each step, and a finished load reaches LOAD_STEPS.
        assertEquals(GameScreen.LOAD_STEPS, GameScreen.loadedSteps);
        assertEquals(7, Actor.groupBytes.length);
    }

    @Test
    public void soundSettingWrittenByTheMenuIsReadBack() throws Exception
    {
        GameScreen screen = new GameScreen(GameScreen.MENU);
        boolean before = Sprite.soundEnabled;
        // Menu item 4 toggles the sound and writes the setting to the record store. Resetting the
        // field in memory and then reloading proves the value came from storage.
        screen.select(4);
        assertEquals(!before, Sprite.soundEnabled);
        Sprite.soundEnabled = before;
        GameScreen.loadSaveData();
        assertEquals(!before, Sprite.soundEnabled);
        screen.select(4);
        GameScreen.loadSaveData();
        assertEquals(before, Sprite.soundEnabled);
    }

    @Test
    public void quittingAGameStartsTheNextOneWithoutItsScoreAndShots() throws Exception
    {
        GameScreen screen = new GameScreen(GameScreen.MENU);
        screen.select(0);
        for (int i = 0; i < 40; i++)
        {
            // Alternating 32 with no key first gets past the briefing and then keeps firing, which
            // adds to the shot counts.
            GameCanvas.keyState = i % 2 == 0 ? 32 : 0; // reads the briefing, then fires
            screen.updateFrame();
        }
        Vehicle player = screen.menu.playerCar;
        new Actor(player.posX >> 10, player.posY >> 10, 0, 0, (byte) 1, (byte) 30);
        GameCanvas.keyState = 0;
        screen.updateFrame();
        assertTrue(Actor.pendingScore > 0);
        assertTrue(Actor.sumCounts(false) > 0);
        // Key 128 quits to the menu. Starting again through select(0) must zero both the pending
        // and total score and both kinds of count.
        GameCanvas.keyState = 128;
        screen.updateFrame();
        assertEquals(GameScreen.MENU, screen.state);
        screen.select(0);
        assertEquals(0, Actor.pendingScore + Actor.totalScore);
        assertEquals(0, Actor.sumCounts(false) + Actor.sumCounts(true));
    }

    @Test
    public void menuSelectionSetsTheGameModeAndTab() throws Exception
    {
        GameScreen screen = new GameScreen(GameScreen.MENU);
        // Key 4 moves the selection down. Two presses with a frame of no key between them leave
        // item 2 selected.
        GameCanvas.keyState = 4;
        screen.updateFrame();
        GameCanvas.keyState = 0;
        screen.updateFrame();
        GameCanvas.keyState = 4;
        screen.updateFrame();
        assertEquals(2, screen.selected);
        GameCanvas.keyState = 32;
        // Confirming item 2 starts battle tab 1 (gameMode 1). Item 0 later goes back to the
        // missions with mode 0.
        screen.updateFrame();
        assertEquals(1, GameMenu.gameMode);
        assertEquals(1, GameScreen.selectedTab);
        assertEquals(GameScreen.PLAYING, screen.state);

        screen.openMenu();
        screen.select(0);
        assertEquals(0, GameMenu.gameMode);
        assertEquals(0, GameMenu.mode);
        assertEquals(GameScreen.PLAYING, screen.state);
    }

    @Test
    public void extraFrameRecordOfAnotherKindCopiesItsOverlayFrame() throws Exception
    {
        Sprite[][] sprites = Sprite.sprites;
        int steps = GameScreen.loadedSteps;
        try
        {
            // Fresh tables are swapped in so that loadSprite(0) reads only the one file and the
            // one frame record given here.
            Sprite.sprites = new Sprite[88][];
            setSpriteTable("spriteNames", new String[] {"s00.png"});
            setSpriteTable("spriteInfo", new byte[] {5, 7, 1});
            // The extra record has kind 0 and points at frame 3, so loading adds frame 11 as a
            // copy that keeps frame 3's offsetX.
            setSpriteTable("frameData", new byte[][][] {{{0, 3}}}); // kind 0, overlay frame 3
            Sprite.loadSprite(0);
            assertEquals(12, Sprite.sprites[0].length);
            assertEquals(Sprite.sprites[0][3].offsetX, Sprite.sprites[0][11].offsetX);
        }
        finally
        {
            Sprite.sprites = sprites;
            setSpriteTable("spriteNames", null);
            setSpriteTable("spriteInfo", null);
            setSpriteTable("frameData", null);
            // The loading test compares loadedSteps with LOAD_STEPS, so the count from before is
            // put back.
            GameScreen.loadedSteps = steps;
        }
    }

    /**
     * Sets a private static field of Sprite through reflection. A null value means the field is
     * set to null.
     */
    private static void setSpriteTable(String name, Object value) throws Exception
    {
        Field field = Sprite.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @Test
    public void musicWhosePlayerFailedToLoadStaysOffInsteadOfRetrying() throws Exception
    {
        Field players = Sprite.class.getDeclaredField("midiPlayers");
        players.setAccessible(true);
        Object loaded = players.get(null);
        boolean sound = Sprite.soundEnabled, midi = Sprite.midiSupported;
        // Two empty player slots stand for players that failed to load. Sound and MIDI are
        // switched on so that playTrack does try to use them.
        players.set(null, new Player[2]);
        Sprite.soundEnabled = Sprite.midiSupported = true;
        Thread music = new Thread()
        {
            public void run()
            {
                Sprite.playTrack(1);
            }
        };
        // The thread is a daemon, so a playTrack that never returns cannot keep the JVM running
        // after the tests.
        music.setDaemon(true);
        try
        {
            music.start();
            // playTrack has to return within 5 seconds and leave playing false.
            music.join(5000);
            assertFalse("still retrying", music.isAlive());
            assertFalse(Sprite.playing);
        }
        finally
        {
            players.set(null, loaded);
            Sprite.soundEnabled = sound;
            Sprite.midiSupported = midi;
        }
    }
}
