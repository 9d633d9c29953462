/*
 * Sends high scores over HTTP to HighscoreServer, started on a free port in the test, and shows
 * what the player sees with and without it. GameScreen.submitScore returns the text to display:
 * the rank text followed by the rank, or one of two error texts. Main.serverUrl selects the
 * server, and stop clears it and shuts the server down so that each test starts with no server.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** A finished game's score sent to the high-score server, and the game without one. */
public class HighscoreTest
{
    private HttpServer server;

    @Before
    public void load() throws Exception
    {
        Host.start();
        Main.gameCode = "soldier";
        Main.portalCode = "local";
    }

    @After
    public void stop()
    {
        if (server != null)
            server.stop(0);
        Main.serverUrl = null;
    }

    @Test
    public void scoreComesBackWithItsRankAmongTheScoresReceived() throws Exception
    {
        // Port 0 lets the system pick a free port, and the actual port is read back from the
        // server's address.
        server = HighscoreServer.start(0);
        Main.serverUrl = "http://localhost:" + server.getAddress().getPort() + "/score";
        String rank = Trigger.getText(25) + " ";
        // Ranks count the scores already received: 500 is first, 300 second, 900 takes first, and
        // 100 is fourth.
        assertEquals(rank + "1", GameScreen.submitScore("Ann Lee", 500));
        assertEquals(rank + "2", GameScreen.submitScore("Bob", 300));
        assertEquals(rank + "1", GameScreen.submitScore("Cy", 900));
        // Names are sent as percent-encoded UTF-8 bytes, so a two-byte letter becomes two escapes.
        assertEquals("UTF-8 bytes", "Zo%C3%AB", GameScreen.encode("Zo\u00eb"));
        assertEquals(rank + "4", GameScreen.submitScore("Zo\u00eb", 100));
        Main.gameCode = "other";
        // Scores under another game code are ranked apart from these.
        assertEquals("ranked per game code", rank + "1", GameScreen.submitScore("Dee", 100));
    }

    @Test
    public void withoutServerTheGameSaysSoAndGoesBackToTheMenu() throws Exception
    {
        // With no URL set the game shows text 26. A URL to a port whose server was stopped shows
        // text 27.
        assertEquals(Trigger.getText(26), GameScreen.submitScore("Ann", 500));
        server = HighscoreServer.start(0);
        int port = server.getAddress().getPort();
        server.stop(0);
        server = null;
        Main.serverUrl = "http://localhost:" + port + "/score";
        assertEquals(Trigger.getText(27), GameScreen.submitScore("Ann", 500));

        GameScreen screen = new GameScreen(GameScreen.SCORE);
        screen.message = Trigger.getText(27);
        // On the score screen, key 32 returns to the menu.
        GameCanvas.keyState = 32;
        screen.updateFrame();
        GameCanvas.keyState = 0;
        assertEquals(GameScreen.MENU, screen.state);
    }
}
