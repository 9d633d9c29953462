/*
 * Drives the team battle through GameScreen's menu, one JUnit test per rule, and checks the hunt,
 * flag and control-point kinds. Each test loads the shared host once, opens a fresh menu screen
 * and starts a kind with start. It then steps whole frames with run and places actors by hand with
 * moveTo. Positions are in units of 1/1024, so the code shifts by 10 to convert, and an actor's
 * state is read from the GameMenu that the screen holds.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The team battle in its three kinds, as the menu starts it. */
public class BattleTest
{
    private GameScreen screen;

    @Before
    public void load() throws Exception
    {
        Host.start();
        screen = new GameScreen(GameScreen.MENU);
    }

    /**
     * Menu items from 1 onward are the battle tabs, so tab 0 is item 1. Both team triggers must
     * report value 2 before any test acts.
     */
    private GameMenu start(int tab) throws Exception
    {
        screen.select(1 + tab);
        assertEquals(2, screen.menu.playerTrigger.value);
        assertEquals(2, screen.menu.enemyTrigger.value);
        return screen.menu;
    }

    private void run(int frames)
    {
        for (int i = 0; i < frames; i++)
            screen.updateFrame();
    }

    /**
     * Centres who on where by making their centre points match. For example, where.posX 10240 with
     * halfWidth 2048 and who.halfWidth 1024 puts who at 11264. who is also set 2048 off where's
     * posY.
     */
    private static void moveTo(Actor who, Actor where)
    {
        who.posX = where.posX + where.halfWidth - who.halfWidth;
        who.posY = where.posY + 2048;
    }

    @Test
    public void huntCountsTheKillsOfThePlayersTeam() throws Exception
    {
        GameMenu m = start(0);
        run(100);
        Vehicle enemy = (Vehicle) m.enemyTrigger.firstChild.data;
        enemy.health = 1;
        enemy.setState((byte) 0);
        // Puts a player-team projectile at the enemy's position in whole units, shifted 8 back in
        // x and 8 on in y, so that it hits within the next frames.
        Actor.spawnProjectile(m.playerCar, m, (byte) 0, (enemy.posX >> 10) - 8, (enemy.posY >> 10) + 8, 0);
        run(20);
        assertTrue(m.kills >= 1);
    }

    @Test
    public void flagTakenAtTheEnemyBaseIsCapturedAtHome() throws Exception
    {
        GameMenu m = start(1);
        assertNotNull(m.enemyBase);
        assertNotNull(m.playerBase);
        run(5);
        // Touching the enemy base picks up its flag, which onTrack then reports.
        moveTo(m.playerCar, m.enemyBase);
        run(3);
        assertTrue("carries the flag", m.playerCar.onTrack);
        moveTo(m.playerCar, m.playerBase);
        run(3);
        assertEquals(1, m.kills);
        assertFalse(m.playerCar.onTrack);
        // Runs again whenever the enemy flag is back at its base (health -1) and the game is not
        // over (gameState 4). It stops after 1000 rounds or when the screen leaves PLAYING.
        for (int i = 0; i < 1000 && screen.state == GameScreen.PLAYING; i++)
        {
            if (m.enemyBase.health == -1 && m.gameState != 4)
            {
                moveTo(m.playerCar, m.enemyBase);
                run(3);
                moveTo(m.playerCar, m.playerBase);
            }
            run(3);
        }
        assertEquals("three captures win", GameScreen.RESULTS, screen.state);
        assertEquals(1, m.endState);
        // The results screen has to show text 18 in slot 5 and the match's kills and hits in slots
        // 6 and 7.
        assertEquals(18, screen.resultTexts[5]);
        assertTrue(m.kills >= 3);
        assertEquals(m.kills, screen.results[6]);
        assertEquals(m.hits, screen.results[7]);
    }

    @Test
    public void droppedFlagIsReturnedWhenTheOtherTeamTouchesIt() throws Exception
    {
        GameMenu m = start(1);
        run(5);
        moveTo(m.playerCar, m.enemyBase);
        run(3);
        Actor hitter = new Actor();
        hitter.posX = m.playerCar.posX;
        // A hit from another actor makes the carrier drop the flag, which then shows up as
        // playerItem.
        hitter.onCarHit(m.playerCar);
        assertFalse(m.playerCar.onTrack);
        Actor dropped = m.playerItem;
        assertNotNull("the flag is dropped", dropped);
        Vehicle enemy = (Vehicle) m.enemyTrigger.firstChild.data;
        for (int i = 0; i < 10 && m.playerItem != null; i++)
        {
            // Moves every member of the player's team, found through the firstChild chain, to x 40
            // units, so that only the enemy can touch the dropped flag.
            for (Trigger n = m.playerTrigger.firstChild; n != null; n = n.firstChild)
                ((Actor) n.data).posX = 40 << 10;
            moveTo(enemy, dropped);
            run(1);
        }
        assertNull(m.playerItem);
        assertEquals("back at its base", -1, m.enemyBase.health);
        assertEquals(0, m.kills + m.hits);
    }

    @Test
    public void deadCharacterRespawnsOnItsTeamsSide() throws Exception
    {
        GameMenu m = start(0);
        run(5);
        Vehicle enemy = (Vehicle) m.enemyTrigger.firstChild.data;
        enemy.posX = 100 << 10;
        enemy.setState((byte) 0);
        // A large negative amount kills the enemy, with the player named as the one who killed it.
        enemy.applyDamage(-1000, true, m.playerCar);
        run(80);
        assertEquals(0, enemy.stage);
        assertEquals(enemy.maxHealth, enemy.health);
        // widthTiles << 9 is half of the world's width in position units. With widthTiles 100 the
        // enemy must respawn past 51200.
        assertTrue("right half", enemy.posX > m.widthTiles << 9);
    }

    @Test
    public void controlPointStoodOnIsTakenByThePlayersTeam() throws Exception
    {
        GameMenu m = start(2);
        assertEquals(3, m.controlPoints.length);
        run(5);
        for (int i = 0; i < 40 && m.pointOwners[0] != 0; i++)
        {
            moveTo(m.playerCar, m.controlPoints[0]);
            run(1);
        }
        assertEquals(0, m.pointOwners[0]);
    }
}
