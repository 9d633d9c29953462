/*
 * Plays the mission mode one frame at a time through GameMenu.update. The setup opens the first
 * level with two lives and gets past the briefing. Input goes through the static
 * GameCanvas.keyState, which run sets before each frame and clears afterwards. Extra enemies, the
 * partner and crates come from triggers that the tests build and run on purpose. Static game state
 * such as the pending score and the lives is shared with GameScreen and Actor, so each test sets
 * what it depends on.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The mission game: GameMenu's world as GameScreen starts it. */
public class GameMenuTest
{
    private GameMenu world;

    @Before
    public void startLevel() throws Exception
    {
        Host.start();
        GameMenu.gameMode = 0;
        GameMenu.mode = 0;
        GameScreen.playerLives = 2;
        GameCanvas.keyState = 0;
        world = new GameMenu();
        // The first frame runs with no key and the second with key 32. Only then is gameState 1.
        run(1, 0);
        run(1, 32); // the player reads the mission briefing
        assertEquals(1, world.gameState);
    }

    private void run(int frames, int keys)
    {
        for (int i = 0; i < frames; i++)
        {
            GameCanvas.keyState = keys;
            world.update();
        }
        // The key is cleared so that a key held in the last frame does not carry into code that
        // runs outside run.
        GameCanvas.keyState = 0;
    }

    private Vehicle enemyAhead(int type)
    {
        // The spawner is placed 40 units ahead of the player in x and 4 units off in y. Running
        // action 20 + type spawns one enemy of that type.
        Trigger spawner = new Trigger(world.playerCar.posX + 40960, world.playerCar.posY + 4096, 1);
        world.runTrigger(spawner, (byte) (20 + type), (short) 1);
        // The newest enemy is taken as the last child of the enemy trigger.
        return (Vehicle) world.enemyTrigger.lastChild.data;
    }

    @Test
    public void levelLoadsTilesGroundZonesAndTriggers()
    {
        // Each map column is 16 tiles wide, and the right bound is that width in position units.
        assertEquals(world.mapColumns << 4, world.widthTiles);
        assertEquals(world.widthTiles << 10, Actor.boundRight);
        // Each column's ground row has to point to a tile that is present (not negative).
        for (int c = 0; c < world.mapColumns; c++)
            assertTrue(world.tileMap[c][Actor.groundRows[c]] >= 0);
        assertEquals(0, world.findTrigger(world.playerCar.posX, world.playerCar.posY).zoneType);
        assertTrue(world.zoneTable.length > 1);
        assertTrue(world.triggers.length > 0);
        assertSame(world.playerCar, world.playerTrigger.firstChild.data);
    }

    @Test
    public void playerWalksLandsAndJumps()
    {
        run(20, 0);
        assertTrue(world.playerCar.onGround);
        int x = world.playerCar.posX, y = world.playerCar.posY;
        // Key 16 moves the player right. Three frames of key 2 then raise posY, so in this world a
        // jump makes y larger.
        run(10, 16);
        assertTrue(world.playerCar.posX > x);
        run(3, 2);
        assertTrue(world.playerCar.posY > y);
        run(40, 0);
        assertTrue(world.playerCar.onGround);
        // After landing, the player has to be back on the same ground band of 16 units (posY >>
        // 14).
        assertEquals(y >> 14, world.playerCar.posY >> 14);
    }

    @Test
    public void playerShotKillsAnEnemyAndScores()
    {
        run(20, 0);
        Vehicle enemy = enemyAhead(2);
        enemy.health = 1;
        world.playerCar.facing = 5;
        long score = Actor.pendingScore;
        // Fire (key 32) is sent on every other frame, for up to 60 frames. The loop stops as soon
        // as the enemy has lost its trigger, which marks it as destroyed.
        for (int i = 0; i < 60 && enemy.trigger != null; i++)
            run(1, i % 2 == 0 ? 32 : 0);
        assertNull("enemy destroyed", enemy.trigger);
        assertTrue(Actor.pendingScore > score);
    }

    @Test
    public void pickupGivesItsWeapon()
    {
        run(20, 0);
        Vehicle player = world.playerCar;
        // The pickup is made in whole units at the player's position, so it is touched on the next
        // frames.
        new Actor(player.posX >> 10, player.posY >> 10, 0, 0, (byte) 1, (byte) 30);
        run(5, 0);
        // The weapon given comes from pickupItems, indexed by the frame that itemFrames maps to
        // this pickup kind.
        assertEquals(Actor.pickupItems[Actor.itemFrames[1]], player.itemType);
    }

    @Test
    public void dyingCostsALifeAndTheLastOneEndsTheGame()
    {
        run(20, 0);
        Vehicle player = world.playerCar;
        // The Vehicle and the GameScreen both keep a life count, and each has to drop.
        player.lives = 1;
        GameScreen.playerLives = 1;
        player.setState((byte) 0);
        player.applyDamage(-10000, true, null);
        run(80, 0);
        assertEquals(0, player.lives);
        assertEquals(0, GameScreen.playerLives);
        // The first death takes the last spare life and the player respawns. The second death ends
        // the game with gameState 4 and endState 2.
        assertEquals("back on its feet", 0, player.stage);
        assertFalse(world.gameOver);
        player.setState((byte) 0);
        player.applyDamage(-10000, true, null);
        run(80, 0);
        assertTrue(world.gameOver);
        assertEquals(4, world.gameState);
        assertEquals(2, world.endState);
    }

    @Test
    public void chargedSpecialMarksThenStrikesTheEnemiesOnScreen()
    {
        Vehicle enemy = enemyAhead(2);
        // Key 8192 asks for the special. It arms only after charging, which takes less than 100
        // frames here.
        run(1, 8192);
        assertFalse("not charged yet", world.specialArmed);
        run(100, 0);
        run(1, 8192);
        assertTrue(world.specialArmed);
        int health = enemy.health;
        run(5, 0);
        // While armed, the special only marks targets and does no damage yet.
        assertEquals(health, enemy.health);
        Vehicle player = world.playerCar;
        // Kind 6 is a pickup that sets a non-zero aiMode (the shield). Picking it up must not set
        // off the armed special.
        new Actor(player.posX >> 10, player.posY >> 10, 0, 0, (byte) 6, (byte) 30);
        run(5, 0);
        assertTrue("shield taken", player.aiMode != 0);
        assertEquals("a pickup does not strike", health, enemy.health);
        run(1, 8192);
        assertTrue(enemy.health < health);
        assertFalse(world.specialArmed);
        assertEquals("charging again", 0, world.specialCharge);
    }

    @Test
    public void partnerWalksToACrateOnItsPlatformAndShootsItOpen()
    {
        run(20, 0);
        Vehicle player = world.playerCar;
        // Action 5 brings in the partner, using a trigger 30 units ahead of the player.
        world.triggerAction((byte) 5, (byte) 0, new Trigger(player.posX + 30720, player.posY, 0), false);
        Vehicle partner = world.partner;
        // The crate is spawned 74 units to the partner's right and 8 units off in y. Action 0 with
        // count 1 leaves it as the spawner's child.
        Trigger spawner = new Trigger(partner.posX + 75776, partner.posY + 8192, 1);
        world.runTrigger(spawner, (byte) 0, (short) 1);
        Actor crate = spawner.child;
        int x = partner.posX;
        for (int i = 0; i < 200 && crate.trigger != null; i++)
            run(1, 0);
        assertTrue("walked toward the crate", partner.posX > x);
        assertNull("shot open", crate.trigger);
    }

    @Test
    public void finishingALevelShowsResultsAndStartsTheNext() throws Exception
    {
        GameScreen screen = new GameScreen(GameScreen.MENU);
        screen.select(0);
        // Action 0 with the final flag set ends the level at once. The screen then has up to 80
        // frames to show the results.
        screen.menu.triggerAction((byte) 0, (byte) 0, null, true);
        for (int i = 0; i < 80 && screen.state == GameScreen.PLAYING; i++)
            screen.updateFrame();
        assertEquals(GameScreen.RESULTS, screen.state);
        assertEquals(1, screen.menu.endState);
        assertEquals(Actor.totalScore, screen.results[0]);
        // Mission results hold score, shots and hits, with slot 0 equal to Actor.totalScore.
        assertEquals("score, shots and hits", 3, screen.results.length);
        GameCanvas.keyState = 32;
        screen.updateFrame();
        GameCanvas.keyState = 0;
        // Pressing 32 on the results screen moves GameMenu.mode to the next level (1) and goes
        // straight back to PLAYING.
        assertEquals(1, GameMenu.mode);
        assertEquals(GameScreen.PLAYING, screen.state);
    }

    @Test
    public void removedTwiceIsDestroyedOnce()
    {
        Vehicle enemy = enemyAhead(2);
        Trigger spawner = enemy.startTrigger;
        // The spawner's timer counts its living enemies. It starts at 2, so one counted death
        // leaves 1 even though remove is called twice.
        spawner.timer = 2;
        enemy.remove();
        enemy.remove();
        run(1, 0);
        assertEquals("one death counted", 1, spawner.timer);
        assertNull(enemy.trigger);
    }

    @Test
    public void spawnerActsOnlyWhenItsLastEnemyDies()
    {
        Trigger spawner = new Trigger(world.playerCar.posX + 81920, world.playerCar.posY, 2);
        // Action 103 runs when the spawner's last enemy is gone. It adds one to the pickup
        // trigger's count.
        spawner.onEnterActions = new byte[] {(byte) 103};
        // The spawner is built with timer 2, and running it with action 22 and that count spawns
        // two enemies.
        world.runTrigger(spawner, (byte) 22, spawner.timer);
        assertEquals(2, world.enemyTrigger.value);
        int pickups = world.pickupTrigger.value;
        ((Actor) world.enemyTrigger.firstChild.data).remove();
        run(1, 0);
        assertEquals(pickups, world.pickupTrigger.value);
        ((Actor) world.enemyTrigger.firstChild.data).remove();
        run(1, 0);
        assertEquals(pickups + 1, world.pickupTrigger.value);
    }

    @Test
    public void sinAndCosFollowTheCircleInEveryQuadrant()
    {
        for (int a = 0; a < 360; a++)
        {
            // Angles are in degrees and results are scaled by 1024. Every degree from 0 to 359 has
            // to be within 2 of Math's value.
            assertEquals("sin " + a, Math.sin(Math.toRadians(a)) * 1024, Actor.sin(a), 2);
            assertEquals("cos " + a, Math.cos(Math.toRadians(a)) * 1024, Actor.cos(a), 2);
        }
    }
}
