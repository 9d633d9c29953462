import static org.junit.Assert.*;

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
        assertEquals("Loading...", Trigger.getText(130));
        assertTrue(Sprite.labelText.indexOf("5 fire") >= 0);
        for (int i = 0; i < 88; i++)
            assertNotNull("sprite " + i, Sprite.sprites[i]);
        assertEquals(11, Sprite.sprites[0].length);
        assertNotNull(Sprite.titleSprites);
        assertNotNull(Sprite.altSprites);
        assertEquals(GameScreen.LOAD_STEPS, GameScreen.loadedSteps);
        assertEquals(7, Actor.groupBytes.length);
    }

    @Test
    public void soundSettingWrittenByTheMenuIsReadBack() throws Exception
    {
        GameScreen screen = new GameScreen(GameScreen.MENU);
        boolean before = Sprite.soundEnabled;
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
    public void menuSelectionSetsTheGameModeAndTab() throws Exception
    {
        GameScreen screen = new GameScreen(GameScreen.MENU);
        GameCanvas.keyState = 4;
        screen.updateFrame();
        GameCanvas.keyState = 0;
        screen.updateFrame();
        GameCanvas.keyState = 4;
        screen.updateFrame();
        assertEquals(2, screen.selected);
        GameCanvas.keyState = 32;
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
}
