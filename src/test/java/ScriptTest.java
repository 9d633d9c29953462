/*
 * Runs the missions' own level scripts: cutscenes, signal lines, timers, riding the machine and
 * the boss and rival fights. start opens a chosen mission level with two lives and gets past the
 * briefing, and run steps frames with a key held. Trigger records are built from raw bytes by
 * record, in the layout the Trigger constructor reads, so a test can fire script actions directly.
 * The world's state fields (cutscene, gameState, endState, nextStage, panX) show how each script
 * proceeds.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Before;
import org.junit.Test;

/** Scripted events, the mount and the bosses, through the missions' own levels. */
public class ScriptTest
{
    private GameMenu world;

    private void start(int mode) throws Exception
    {
        Host.start();
        GameMenu.gameMode = 0;
        GameMenu.mode = mode;
        GameScreen.playerLives = 2;
        GameCanvas.keyState = 0;
        world = new GameMenu();
        run(1, 0);
        run(1, 32); // the briefing is read
    }

    private void run(int frames, int keys)
    {
        for (int i = 0; i < frames; i++)
        {
            GameCanvas.keyState = keys;
            world.update();
        }
        GameCanvas.keyState = 0;
    }

    /**
     * Each int is cut to one byte. The first byte is read as the trigger type, and the constructor
     * reads the rest from the same stream.
     */
    private static Trigger record(int... bytes) throws Exception
    {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            data[i] = (byte) bytes[i];
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        return new Trigger(in, in.readByte());
    }

    @Test
    public void missionTextHoldsTheCutsceneUntilTheScriptEndsIt() throws Exception
    {
        Host.start();
        GameMenu.gameMode = 0;
        GameMenu.mode = 0;
        world = new GameMenu();
        // No briefing key is sent here, so the script's mission text is still on screen.
        run(3, 0);
        assertTrue(world.cutscene);
        assertEquals(Trigger.getText(31), world.missionText);
        assertEquals("paused by the script", 2, world.gameState);
        int x = world.playerCar.posX;
        // Key 16 must not move the player while the cutscene holds input. Key 32 then ends the
        // cutscene.
        run(5, 16);
        assertEquals("input locked", x, world.playerCar.posX);
        run(1, 32);
        assertFalse(world.cutscene);
        assertEquals(1, world.gameState);
        run(5, 16);
        assertTrue(world.playerCar.posX > x);
    }

    @Test
    public void lineSignalsItsScript() throws Exception
    {
        start(0);
        // Placing the player at x 250 units crosses the line, which on the next frame brings up
        // text 37.
        world.playerCar.posX = 250 << 10;
        run(1, 0);
        assertTrue(world.cutscene);
        assertEquals(Trigger.getText(37), world.missionText);
    }

    @Test
    public void multiStageSignalUsesOneGroupAFireAndThenEndsTheLevel() throws Exception
    {
        start(0);
        world.playerCar.posX = 250 << 10;
        // type 0, x, y, x-line, action 1: two groups of targets, each the "ride the machine" script
        int script = 7;
        Trigger t = record(0, 0, 0, 0, 0, 0, 0, 0, 0, 0x21, -1, -1, 0, 0, 0, 0, 0, 2, 1, script, 1, script + 1);
        // Each activation works through the groups of targets. Only the third sets nextStage to
        // 15, and the next frame ends the level as won.
        t.activate();
        assertEquals(Trigger.getText(37), world.missionText);
        assertEquals(0, world.nextStage);
        t.activate();
        assertEquals(0, world.nextStage);
        t.activate();
        assertEquals(15, world.nextStage);
        run(1, 0);
        assertEquals(4, world.gameState);
        assertEquals(1, world.endState);
    }

    @Test
    public void timerFiresItsActionsAndRearms() throws Exception
    {
        start(0);
        // type 0 at the player, action 4, handler 3: 1 s (randomised below it), again every 2 s, drop pickup 5
        int px = world.playerCar.posX >> 10, py = 120;
        // px is written as four bytes, high byte first, each cut to its low 8 bits by record.
        Trigger t = record(0, px >> 24, px >> 16, px >> 8, px, 0, 0, 0, py, 0x04, -1, -1, 3, 1, 2, 1, 105);
        int items = world.pickupTrigger.value;
        // The first firing adds one pickup within 26 frames. The rearmed timer adds a second
        // within 50 more frames.
        run(26, 0);
        assertEquals(items + 1, world.pickupTrigger.value);
        run(50, 0);
        assertEquals(items + 2, world.pickupTrigger.value);
    }

    @Test
    public void playerMountsAndDismountsTheMachine() throws Exception
    {
        start(0);
        Vehicle player = world.playerCar;
        player.posX = 300 << 10;
        run(1, 0);
        run(1, 32); // "ride the machine"
        run(30, 0);
        // Key 4 mounts the machine, giving item type 6 and sprite set 62. Pressing it again gets
        // off and disables the mount.
        run(1, 4);
        assertTrue(player.hasCompanion);
        assertEquals(6, player.itemType);
        assertSame(Sprite.sprites[62], player.sprites);
        Actor mount = player.companion;
        run(5, 0);
        run(1, 4);
        assertFalse(player.hasCompanion);
        assertEquals(0, player.itemType);
        assertTrue(mount.disabled);
    }

    @Test
    public void bigBossFightsWithItsArmsAndItsDeathEndsTheLevel() throws Exception
    {
        start(3);
        // Action 28 spawns the boss as chaserCar, with its two arms as leftCar and rightCar.
        world.runTrigger(new Trigger(world.playerCar.posX, world.playerCar.posY, 1), (byte) 28, (short) 1);
        Vehicle boss = world.chaserCar;
        assertNotNull(boss);
        assertNotNull(world.leftCar);
        assertNotNull(world.rightCar);
        assertTrue(world.fightActive);
        int link = world.arms[0][2][0];
        run(200, 0);
        // A changed chain link value in arms shows the arm chain moving after the boss.
        assertTrue("the chain follows", world.arms[0][2][0] != link);
        assertTrue("an arm attacked", world.leftCar.phase != 0 || world.rightCar.phase != 0);
        assertEquals(boss.maxHealth, world.bossMaxHealth);
        // Damage equal to the boss's maximum health kills it. Within 150 frames it is removed and
        // the level ends as won.
        boss.applyDamage(-boss.maxHealth, false, world.playerCar);
        run(150, 0);
        assertNull(boss.trigger);
        assertEquals(4, world.gameState);
        assertEquals(1, world.endState);
    }

    @Test
    public void arenaLockPansToTheBossAndTheBossArrivesRightOfThePlayersArena() throws Exception
    {
        start(3);
        world.playerCar.posX = 1700 << 10; // before the lock line; from here on the player walks
        // The player walks from x 1700 units, for up to 40 frames, until the arena lock starts a
        // camera pan.
        for (int i = 0; i < 40 && !world.cutscene; i++)
            run(1, 16);
        assertTrue("the lock pans the camera", world.cutscene && world.panX > 0);
        for (int i = 0; i < 400 && world.chaserCar == null; i++)
            run(1, 16);
        assertEquals("the pan has arrived and gone back", -1, world.panX);
        assertFalse(world.cutscene);
        assertNotNull("the boss arrives", world.chaserCar);
        // The arena's right edge is fixed at 1830 units, and both arms stand beyond it. The view's
        // left edge settles at 1728 units.
        assertEquals("the arena ends left of the arms", 1830 << 10, Actor.worldRight);
        assertTrue(world.leftCar.posX > Actor.worldRight && world.rightCar.posX > Actor.worldRight);
        assertEquals("the boss is in view", 1728 << 10, world.leftEdge);
    }

    @Test
    public void rivalDownsThePartnerAndHisDefeatEndsTheLevel() throws Exception
    {
        start(2);
        Vehicle rival = world.rival, partner = world.partner;
        // Placing the player at x 1450 units starts the rival fight within 300 frames. By then the
        // partner must be down.
        world.playerCar.posX = 1450 << 10;
        run(300, 0);
        assertTrue(world.fightActive);
        assertTrue("the partner is down", partner.stage != 0);
        rival.applyDamage(-rival.maxHealth, false, world.playerCar);
        run(100, 0);
        assertEquals(4, world.gameState);
        assertEquals(1, world.endState);
    }
}
