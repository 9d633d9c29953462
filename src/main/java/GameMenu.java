import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

public class GameMenu
{
    // game options, set by GameScreen
    public static int       mode;
    public static int       subMode;
    public static int       gameMode;
    public static int       playerMode;
    public static boolean   fastMode;
    public static boolean   unlimitedLives;
    public static int       roundBonus;
    public static long      currentTime;
    public static GameCanvas canvas;
    // actor lists (Trigger list heads)
    public Trigger pickupTrigger = new Trigger();
    public Trigger effectTrigger = new Trigger();
    public Trigger itemTrigger = new Trigger();
    public Trigger playerTrigger = new Trigger();
    public Trigger enemyTrigger = new Trigger();
    public Trigger shotTrigger = new Trigger();
    public Trigger bulletTrigger = new Trigger();
    public Trigger decorTrigger = new Trigger();
    public Trigger removeTrigger = new Trigger();
    public Trigger patrolPoints = new Trigger();
    public Trigger spawnPoints = new Trigger();
    public Trigger timers = new Trigger();
    // tile world (sizes in pixels, map in tiles)
    public int         widthTiles;
    public int         heightTiles;
    public int         mapColumns;
    public int         mapRows;
    public byte        tileMap[][];
    public boolean     slopeTiles[];
    public byte        tileLevel[];
    public boolean     blockTiles[];
    public byte        columnStart[];
    public byte        columnEnd[];
    public Trigger     zoneTable[];
    public byte        roadGrid[][][];
    public int         leftEdge;
    public int         rightEdge;
    public int         viewWidth;
    public int         hudX;
    public int         laneHeight;
    public int         accelFactor;
    public int         rivalBase;
    public int         rivalOffset;
    // actors
    public Vehicle     playerCar;
    public Vehicle     rival;
    public Vehicle     partner;
    public Vehicle     teamCars[];
    public Vehicle     chaserCar;
    public Vehicle     helicopter;
    public Vehicle     leftCar;
    public Vehicle     rightCar;
    public Actor       bossActor;
    public Actor       car3;
    public Object      bonusObject;
    public Actor       enemyBase;
    public Actor       playerBase;
    public Actor       playerItem;
    public Actor       enemyItem;
    public Actor       controlPoints[];
    public byte        pointOwners[];
    public int         itemDist[][];
    public Trigger     triggers[];
    public Trigger     pendingTrigger;
    public Trigger     otherTrigger;
    // state
    public long        timerTeam0;
    public long        timerTeam1;
    public long        spawnTimer;
    public int         selectedCar = -1;
    public int         team0Score;
    public int         team1Score;
    public int         kills;
    public int         hits;
    public int         coins;
    public int         shots;
    public int         lastScorer;
    public int         combo;
    public boolean     ready;
    public boolean     alarm;
    public boolean     gameOver;
    public int         lives;
    public int         endState;
    public int         roundIndex;
    public int         gameState;
    public boolean     fightActive;
    public boolean     aiActive;
    public boolean     playing;
    public boolean     finishedFlag;
    public int         bossMaxHealth;
    public int         bossHealth;
    public int         specialCharge;
    public int         specialTeam = -1;
    public boolean     specialArmed;
    public byte        savedWeapon;
    public int         savedAmmo;
    public int         chaserX;
    public int         chaserY;
    public short       chaserHeading;
    public int         chaserTargetX;
    public int         chaserTargetY;
    public int         rightTargetX;
    public int         rightTargetY;
    public int         chaserSpeedX;
    public int         chaserSpeedY;
    public int         rightSpeedX;
    public int         rightSpeedY;
    public long        leftTimer;
    public long        rightTimer;
    public boolean     muted;
    public boolean     cutscene;
    public boolean     victoryPlayed;
    public boolean     bonusActive;
    public boolean     inputLocked;
    public String      missionText;
    public int         missionIndex;
    public int         nextStage;
    public long        missionTime;

    public Vector      areaTriggers = new Vector();
    public long        roundEndTime;
    public int         panX = -1;
    public int         panSpeed;
    public long        panHold;
    public int         arenaLeft = -1;
    public int         arenaRight;
    public int         arms[][][] = new int[2][6][2];

    // builds the world of one level: GameMenu.mode 0..3 are the missions, gameMode 1 the arena
    public GameMenu() throws Exception
    {
        canvas = GameCanvas.instance;
        Trigger.game = this;
        // Missions 0..3 read l0..l3.dat and the arena reads l4.dat. The reads below follow the
        // file's layout, so their order cannot change.
        DataInputStream in = new DataInputStream(GameScreen.openResource("l" + (gameMode == 1 ? 4 : mode) + ".dat"));
        mapColumns = in.readUnsignedByte();
        mapRows = in.readByte();
        int kinds = in.readByte();
        slopeTiles = new boolean[kinds];
        blockTiles = new boolean[kinds];
        tileLevel = new byte[kinds];
        for (int i = 0; i < kinds; i++)
        {
            slopeTiles[i] = in.readByte() == 1;
            blockTiles[i] = in.readByte() == 1;
            tileLevel[i] = in.readByte();
        }
        // tileMap is indexed [column][row], and each column's rows are stored as one block in the
        // file.
        tileMap = new byte[mapColumns][mapRows];
        for (int c = 0; c < mapColumns; c++)
            in.readFully(tileMap[c]);
        Actor.groundRows = new byte[mapColumns];
        in.readFully(Actor.groundRows);
        columnStart = new byte[mapColumns];
        columnEnd = new byte[mapColumns];
        for (int c = 0; c < mapColumns; c++)
        {
            columnStart[c] = in.readByte();
            columnEnd[c] = in.readByte();
        }
        int zones = in.readByte();
        zoneTable = new Trigger[zones];
        for (int i = 0; i < zones; i++)
        {
            Trigger zone = new Trigger(0, 0, 0);
            zone.zoneType = i;
            zone.startRow = in.readUnsignedByte();
            zone.rowSpan = in.readUnsignedByte();
            zone.height = in.readByte();
            zoneTable[i] = zone;
        }
        roadGrid = new byte[zones][zones][2];
        for (int i = 0; i < zones; i++)
            for (int j = 0; j < zones; j++)
                in.readFully(roadGrid[i][j]);
        int startX = in.readShort();
        int startY = in.readShort();
        // Positions are in units of 1/1024 px, the same scale leftEdge uses (x << 10), so the
        // pixel value read here is shifted up by 10.
        laneHeight = in.readShort() << 10;
        accelFactor = in.readShort();
        rivalOffset = in.readShort();
        // The map is 16 px per tile, so 40 columns give 640 px.
        widthTiles = mapColumns << 4;
        heightTiles = mapRows << 4;
        viewWidth = hudX = GameCanvas.canvasWidth;
        Actor.initWorld(this);
        Actor.totalSpawns = 0;
        Sprite.updateLevelSprites();
        // The trigger count is an unsigned byte, so there are at most 255 triggers. Each trigger's
        // type byte is read before the constructor reads the rest of it from the same stream.
        triggers = new Trigger[in.readUnsignedByte()];
        for (int i = 0; i < triggers.length; i++)
        {
            Trigger t = triggers[i] = new Trigger(in, in.readByte());
            // Only triggers whose high nibble is 0 and whose low nibble is 1 (box) or 2 (x line)
            // are watched by checkTriggers.
            if (t.flags >> 4 == 0 && ((t.flags & 0x0f) == 1 || (t.flags & 0x0f) == 2))
                areaTriggers.addElement(t);
        }
        in.close();
        playerCar = new Vehicle((byte) 0, startX, startY, playerTrigger, (byte) 0);
        if (gameMode == 1)
            startBattle();
        // Pending lives are added once and then cleared, so the next level does not add them
        // again.
        GameScreen.playerLives += GameScreen.pendingState;
        GameScreen.pendingState = 0;
        playerCar.lives = GameScreen.playerLives;
        rivalBase = playerCar.posY;
        updateCamera();
        for (int i = 0; i < 4; i++)
            Actor.spawnWeather(this, mode & 1);
        // State 1 runs the world, and checkTriggers and checkBattle only work in it. pauseGame
        // sets 2, and closeRound sets 4 for a finished round.
        gameState = 1;
    }

    // the team battle: the player's team and the enemy team of AI characters, at their spawn points
    private void startBattle()
    {
        playerMode = GameScreen.selectedTab == 1 ? 1 : 0;
        Trigger spawn = getSpawnPoint(true);
        playerCar.posX = spawn.x;
        playerCar.posY = spawn.y;
        Vehicle[] cars = teamCars = new Vehicle[4];
        cars[0] = playerCar;
        for (int i = 1; i < 4; i++)
        {
            // Car 1 spawns on side 0 with the player; cars 2 and 3 spawn on side 1.
            spawn = getSpawnPoint(i == 1);
            // Spawn points are in units, while this constructor takes pixels.
            cars[i] = new Vehicle(spawn.x >> 10, spawn.y >> 10, (byte) i, i == 1);
            cars[i].slot = i;
        }
        // two against two: each character aims at the two rivals and follows its team's first
        for (int i = 1; i < 4; i++)
        {
            // Cars 0 and 1 are one team and cars 2 and 3 the other. Car 1 aims at cars 2 and 3,
            // and cars 2 and 3 aim at cars 0 and 1. Car 1 follows the player, car 3 follows car 2,
            // and car 2 has no leader.
            int rivals = i < 2 ? 2 : 0;
            cars[i].fallbackTarget = cars[rivals];
            cars[i].backupTarget = cars[rivals + 1];
            cars[i].leader = i == 3 ? cars[2] : i == 1 ? playerCar : null;
            cars[i].setTarget(null);
            cars[i].ensureTarget();
        }
        aiActive = ready = true;
    }

    // one 40 ms frame of the world
    public void update()
    {
        // The clock advances 40 ms a frame. Once the round is over it runs exactly 2000 ms more
        // and then stops, so timerTeam0 - roundEndTime settles at 2000, the value GameScreen.step
        // waits for before showing the results.
        if (gameState != 4 || timerTeam0 - roundEndTime < 2000L)
        {
            timerTeam0 += 40L;
            timerTeam1 += 40L;
        }
        spawnTimer = currentTime = timerTeam0;
        // The charge rises one step a frame up to 100, which takes 4 s from 0.
        if (specialCharge < 100)
            specialCharge++;
        updateCamera();
        if (gameState == 1)
            checkTriggers();
        if (cutscene && inputLocked && missionText != null && (GameCanvas.keyState & 32) != 0)
        {
            // the player has read the briefing: the script goes on with trigger missionIndex
            GameCanvas.keyState = 0;
            missionText = null;
            signalTrigger(null, (byte) missionIndex, false);
        }
        if (nextStage == 15)
            finishRound();
        if (gameMode == 1 && gameState == 1)
            checkBattle();
        // The lists update in this fixed order, which decides who moves first within a frame.
        update(playerTrigger);
        update(enemyTrigger);
        update(itemTrigger);
        update(pickupTrigger);
        update(shotTrigger);
        update(bulletTrigger);
        update(effectTrigger);
        update(decorTrigger);
        // Removals are deferred: actors queued on removeTrigger while the lists above ran are
        // destroyed only now, so no list changes while it is walked. The queue is swapped for a
        // fresh one first, so removals queued by destroy() wait for the next frame. The done
        // vector keeps an actor queued twice from being destroyed twice.
        Trigger removed = removeTrigger;
        removeTrigger = new Trigger();
        Vector done = new Vector();
        for (Trigger n = removed.firstChild; n != null; n = n.firstChild)
            if (!done.contains(n.data))
            {
                done.addElement(n.data);
                ((Actor) n.data).destroy();
            }
    }

    // the end of a battle: a full team meter, or 5 kills (hunt), 3 captures (flag), every point held
    private void checkBattle()
    {
        // A full meter is 255. Team 0 is checked first, so if both meters fill in the same frame,
        // team 0 wins.
        int winner = team0Score >= 255 ? 0 : team1Score >= 255 ? 1 : -1;
        // selectedTab 0 is the hunt (5 kills to win) and 1 is the flag battle (3 captures); kills
        // and hits hold team 0's and team 1's counts. In tab 2 a winner needs every point held by
        // one owner; points still at -1 (unowned) give no winner.
        int limit = GameScreen.selectedTab == 0 ? 5 : 3;
        if (GameScreen.selectedTab < 2 && (kills >= limit || hits >= limit))
            winner = kills >= limit ? 0 : 1;
        if (GameScreen.selectedTab == 2)
        {
            int owner = pointOwners[0];
            for (int i = 1; i < pointOwners.length; i++)
                if (pointOwners[i] != owner)
                    owner = -1;
            if (owner != -1)
                winner = owner;
        }
        if (winner != -1)
            closeRound(winner == 0 ? 1 : 2);
    }

    private void update(Trigger list)
    {
        for (Trigger n = list.firstChild; n != null; )
        {
            Actor a = (Actor) n.data;
            // The next link is read before the actor updates, so an actor that unlinks itself
            // during its update does not cut the walk short.
            n = n.firstChild;
            if (a.actorType == Actor.Vehicle || a.actorType == Actor.VehicleBonus || a.actorType == Actor.EnemyVehicle)
                ((Vehicle) a).updateFrame();
            else
                a.tick();
        }
    }

    private void updateCamera()
    {
        // x is the view's left edge in pixels, centred on the player's middle. A middle at 500 px
        // in a 176 px view gives 412.
        int x = (playerCar.posX + playerCar.halfWidth >> 10) - (viewWidth >> 1);
        if (panX >= 0)
        {
            // a scripted pan: towards panX at panSpeed px a frame, hold there, then back to the player
            int from = leftEdge >> 10;
            x = clampView(panX - (viewWidth >> 1));
            // The camera moves at most panSpeed px a frame. The hold only counts down once the
            // camera has arrived.
            if (Math.abs(x - from) > panSpeed)
                x = from + (x > from ? panSpeed : -panSpeed);
            else if ((panHold -= 40) <= 0)
            {
                panX = -1;
                // The cutscene ends with the pan only if no mission text is waiting to be read.
                if (inputLocked && missionText == null)
                    endRound();
            }
        }
        x = clampView(x);
        leftEdge = x << 10;
        rightEdge = x + viewWidth << 10;
        // While an arena is locked, actors scroll by the arena's left end; otherwise they scroll
        // by the view's left edge.
        Actor.scrollOffset = arenaLeft >= 0 ? arenaLeft : leftEdge;
    }

    // the camera's left edge held inside the locked arena and the world; an arena narrower than
    // the view is seen from its left end
    private int clampView(int x)
    {
        if (arenaLeft >= 0 && x > (arenaRight >> 10) - viewWidth)
            x = (arenaRight >> 10) - viewWidth;
        if (arenaLeft >= 0 && x < arenaLeft >> 10)
            x = arenaLeft >> 10;
        // The world clamps run last, so they win over the arena clamps. A world narrower than the
        // view gives x = 0.
        if (x > widthTiles - viewWidth)
            x = widthTiles - viewWidth;
        if (x < 0)
            x = 0;
        return x;
    }

    // the player enters trigger areas: a box (kind 1) or an x line (kind 2), each once
    private void checkTriggers()
    {
        int x = playerCar.posX + playerCar.halfWidth;
        int y = playerCar.posY;
        // The walk runs backwards so that removing element i does not skip the element after it.
        for (int i = areaTriggers.size() - 1; i >= 0; i--)
        {
            Trigger t = (Trigger) areaTriggers.elementAt(i);
            // An x-line trigger ignores y and fires once the player's middle is at or right of
            // minX.
            boolean inside = (t.flags & 0x0f) == 2 ? x >= t.minX
                : x >= t.minX && x <= t.maxX && y >= t.minY && y <= t.maxY;
            if (inside)
            {
                // The trigger is removed before it executes, so it fires only once even if
                // execute() reaches this check again.
                areaTriggers.removeElementAt(i);
                t.execute();
            }
        }
        for (Trigger n = timers.firstChild; n != null; n = n.firstChild)
        {
            Trigger t = (Trigger) n.data;
            // A timer of -1 marks a running countdown. The duration drops 40 a frame and the timer
            // is reset to 0 so it fires once; for example, a duration of 1000 fires after 25
            // frames.
            if (t.timer == -1 && (t.duration -= 40) <= 0)
            {
                t.timer = 0;
                scheduleActions(t.onEnterActions, t.x, t.y, t.loop, null);
                if (t.param > 0)
                    t.activate();
            }
        }
    }

    public void paint(Graphics g)
    {
        int oX = -(leftEdge >> 10);
        int oY = Sprite.bottomY - GameCanvas.canvasHeight;
        g.setColor(0x6080b0);
        g.fillRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
        if (Sprite.leftSprite != null)
            Sprite.leftSprite.draw(g, 0, 0);
        if (Sprite.rightSprite != null)
            Sprite.rightSprite.draw(g, GameCanvas.canvasWidth - Sprite.rightSprite.width, 0);
        Sprite[] tiles = Sprite.sprites[14];
        // Only the columns in view are drawn. A left edge at 200 px starts at column 12.
        for (int c = -oX >> 4; c < mapColumns && (c << 4) + oX < viewWidth; c++)
            for (int r = 0; r < mapRows; r++)
                if (tileMap[c][r] >= 0)
                    tiles[tileMap[c][r]].draw(g, (c << 4) + oX, Sprite.bottomY - (r + 1 << 4));
        if (Sprite.bottomSprites != null)
            Sprite.bottomSprites[0].draw(g, 0, Sprite.bottomY);
        paint(g, decorTrigger, oX, oY);
        paint(g, itemTrigger, oX, oY);
        paint(g, pickupTrigger, oX, oY);
        paint(g, enemyTrigger, oX, oY);
        paint(g, playerTrigger, oX, oY);
        paint(g, shotTrigger, oX, oY);
        paint(g, bulletTrigger, oX, oY);
        paint(g, effectTrigger, oX, oY);
        if (specialArmed)
        {
            g.setColor(0xff0000);
            for (Trigger n = enemyTrigger.firstChild; n != null; n = n.firstChild)
            {
                Actor a = (Actor) n.data;
                // World y grows upward, so the screen y is flipped from the actor's top edge.
                g.drawRect((a.posX >> 10) + oX, oY + GameCanvas.canvasHeight - (a.posY + a.height >> 10), a.width >> 10, a.height >> 10);
            }
        }
        // The player is drawn last, on top of everything; the list painter skips it.
        playerCar.paint(g, oX, oY);
        if (gameMode == 1)
        {
            // the team meters: the player's team above, the enemy team below
            g.setColor(0x0637ff);
            // The meters scale 0..255 to 0..50 px, so 128 draws 25 px.
            g.fillRect(viewWidth - 56, 34, team0Score * 50 / 255, 3);
            g.setColor(0xca0021);
            g.fillRect(viewWidth - 56, 39, team1Score * 50 / 255, 3);
            Sprite.drawNumber(g, kills + ":" + hits, viewWidth - 30, 44, 3);
        }
        if (fightActive && bossMaxHealth > 0)
        {
            // the boss's health bar
            int y = Sprite.bottomY - 8;
            g.setColor(0xffffff);
            g.drawRect(9, y - 1, viewWidth - 19, 5);
            g.setColor(0xff2020);
            // Health is clamped at 0, so negative health draws an empty bar. bossMaxHealth > 0 is
            // checked above, so the division is never by zero.
            g.fillRect(10, y, (viewWidth - 20) * Math.max(bossHealth, 0) / bossMaxHealth, 4);
        }
        if (missionText != null && (cutscene || timerTeam0 - missionTime < 3000L))
        {
            String[] lines = Trigger.wrapText(missionText, viewWidth - 8, GameScreen.normalFont);
            for (int i = 0; i < lines.length; i++)
                Sprite.drawOutlinedString(g, lines[i], viewWidth >> 1, 60 + i * GameScreen.normalFont.getHeight());
        }
    }

    private void paint(Graphics g, Trigger list, int oX, int oY)
    {
        for (Trigger n = list.firstChild; n != null; n = n.firstChild)
            if (n.data != playerCar)
                ((Actor) n.data).paint(g, oX, oY);
    }

    // the zone (platform) under a point; zone 0 is the ground
    public Trigger findTrigger(int x, int y)
    {
        // Shifting by 14 is >> 10 to pixels, then >> 4 to tiles. row is the tile row below the
        // point; for example, y = 48 px gives row 2, which matches a zone of height 2 or 3. Zones
        // are searched from the last one down to 1, and the first match wins.
        int col = x >> 14;
        int row = (y >> 14) - 1;
        for (int i = zoneTable.length - 1; i > 0; i--)
        {
            Trigger zone = zoneTable[i];
            if (col >= zone.startRow && col < zone.startRow + zone.rowSpan && (row == zone.height || row + 1 == zone.height))
                return zone;
        }
        return zoneTable[0];
    }

    // team spawn points: team 0 uses those in the left half of the map, team 1 those in the right half
    public Trigger getSpawnPoint(boolean side0)
    {
        Trigger[] points = spawnPoints.getChildren();
        Trigger found = null;
        // The search starts at a random index and wraps around once. It returns the first point on
        // the wanted side, otherwise the last point seen on the other side, and null if there are
        // no spawn points. widthTiles << 9 is half the map width in units: a 640 px map splits at
        // 327680.
        for (int i = Actor.randomPositive(points.length), n = 0; n < points.length; n++, i = (i + 1) % points.length)
            if ((points[i].x < widthTiles << 9) == side0)
                return points[i];
            else
                found = points[i];
        return found;
    }

    // a Vehicle killed by another's shot: in the hunt, a kill for the killer's team
    public void countKill(Actor shooter)
    {
        if (GameScreen.selectedTab != 0)
            return;
        if (shooter.team == 0)
            kills++;
        else
            hits++;
    }

    // the round is over: won, unless the player's own car was destroyed
    public void finishRound()
    {
        if (gameState == 4)
            return;
        // A car whose trigger list is null counts as destroyed.
        gameOver = playerCar.trigger == null;
        closeRound(gameOver ? 2 : 1);
    }

    // the player is out of lives
    public void outOfLives()
    {
        gameOver = true;
        closeRound(2);
    }

    // ends the round once, won (1) or lost (2); GameScreen shows the results 2 s later
    private void closeRound(int state)
    {
        // Only the first call counts. roundEndTime starts the 2 s wait that update and
        // GameScreen.step measure.
        if (gameState == 4)
            return;
        endState = state;
        gameState = 4;
        roundEndTime = timerTeam0;
    }

    // the end of a script's round: the cutscene is over and the keys are back
    public void endRound()
    {
        cutscene = false;
        inputLocked = false;
    }

    // a lost life: the player comes back at the left of the view and falls onto the ground
    public void respawnPlayer()
    {
        if (playerCar.posX < leftEdge)
            playerCar.posX = leftEdge;
        // The player is placed 40 px below the top of the map, in units.
        playerCar.posY = heightTiles - 40 << 10;
        playerCar.onGround = false;
    }

    // the rival is beaten: the fight and the level are over
    public void rivalBeaten()
    {
        fightActive = false;
        finishRound();
    }

    // the big boss (type 8) comes with its two arms (type 9), each on a chain of segments
    public void spawnArms()
    {
        Vehicle[] pair = new Vehicle[2];
        for (int arm = 0; arm < 2; arm++)
        {
            pair[arm] = new Vehicle(chaserCar.startTrigger, null, (byte) 12, (byte) 0, chaserX, chaserY, enemyTrigger);
            pair[arm].team = 1;
            for (int k = 0; k < arms[arm].length; k++)
            {
                // Every segment starts at the boss's point, so the chain grows out of it.
                arms[arm][k][0] = chaserX;
                arms[arm][k][1] = chaserY;
            }
        }
        leftCar = pair[0];
        rightCar = pair[1];
        chaserTargetX = rightTargetX = chaserX;
        chaserTargetY = rightTargetY = chaserY;
        // The two arms get timers 3 s apart.
        leftTimer = timerTeam0 + 5000L;
        rightTimer = timerTeam0 + 8000L;
        bossActor = chaserCar;
        playing = true;
    }

    // one step of arm `arm`'s chain: each segment moves a quarter of the way to its place on the
    // line from the boss to the arm
    public void moveChain(int arm)
    {
        Vehicle end = arm == 0 ? leftCar : rightCar;
        int x0 = chaserCar.posX + chaserCar.halfWidth, y0 = chaserCar.posY + (chaserCar.height >> 1);
        int x1 = end.posX + end.halfWidth, y1 = end.posY + (end.height >> 1);
        int[][] chain = arms[arm];
        for (int k = 0; k < chain.length; k++)
        {
            // With 6 segments, segment k aims at (k+1)/7 of the line and covers a quarter of the
            // gap each call. Integer division leaves gaps under 4 units unclosed.
            chain[k][0] += (x0 + (x1 - x0) * (k + 1) / (chain.length + 1) - chain[k][0]) / 4;
            chain[k][1] += (y0 + (y1 - y0) * (k + 1) / (chain.length + 1) - chain[k][1]) / 4;
        }
    }

    // draws arm `arm`'s chain; (sx, sy) is the boss's screen x and bottom y
    public void drawChain(Graphics g, int arm, int sx, int sy)
    {
        Sprite link = Sprite.sprites[21][0];
        int[][] chain = arms[arm];
        for (int k = 0; k < chain.length; k++)
            link.draw(g, sx + (chain[k][0] - chaserCar.posX >> 10) - (link.width >> 1),
                sy - (chain[k][1] - chaserCar.posY >> 10) - (link.height >> 1));
    }

    // a sound effect: a short tone of the phone's tone generator, pitch by id
    public void playSound(byte id)
    {
        if (Sprite.soundEnabled && !muted && id >= 0)
            try
            {
                // The tone is note 60 + id % 24, a two-octave range, played for 120 ms at volume
                // 80. Exceptions are swallowed, so a failed tone is silent. Negative ids never
                // play.
                Manager.playTone(60 + id % 24, 120, 80);
            }
            catch (Exception e) {}
    }

    // tones stop by themselves: nothing is left to stop
    public void stopSound() {}

    // a spawner: 0..2 crates, 5..14 pickups, 20 + type + 10 * stage enemies, count of them 24 px apart.
    // Only a crate is the trigger's child: it clears the link itself when it dies, the others do not
    public void runTrigger(Trigger t, byte what, short count)
    {
        if (what < 5)
            t.child = new Actor(t, what, count);
        else if (what < 20)
            new Actor(t.x >> 10, t.y >> 10, 0, 0, (byte) (what - 5), (byte) 30).spawnTrigger = t;
        else
            for (int i = 0; i < count; i++)
            {
                // For code 20 and up, the kind is (what - 20) % 10 + 3 and the stage is (what -
                // 20) / 10; code 34 gives kind 7 at stage 1. 24576 units is the 24 px spacing.
                Vehicle car = new Vehicle(t, null, (byte) ((what - 20) % 10 + 3), (byte) ((what - 20) / 10), t.x + i * 24576, t.y, enemyTrigger);
                car.team = 1;
                if (car.kind == 4)
                {
                    // a boss: the fight begins
                    fightActive = true;
                    if (bossActor == null)
                        bossActor = car;
                }
            }
    }

    // special actions: 0 ends the level, 2 starts the fight with the rival; at load 1 places the
    // rideable machine, 3 a flag base, 4 a control point, 5 the partner and 6 the rival
    public void triggerAction(byte a, byte b, Trigger t, boolean runtime)
    {
        if (a == 0)
            finishRound();
        else if (a == 2)
            fightActive = true;
        else if (a == 5)
            partner = new Vehicle(t.x >> 10, t.y >> 10, (byte) 1, true);
        else if (a == 6)
            rival = new Vehicle(t.x >> 10, t.y >> 10, (byte) 2, false);
        else if (a == 3 && gameMode == 1 && GameScreen.selectedTab == 1)
        {
            // the flag bases: team 0 takes the flag at enemyBase, the right one, and brings it home to playerBase
            Actor base = Actor.spawnTarget(this, 2, t.x, t.y);
            // The first base placed becomes playerBase and the second becomes enemyBase, so the
            // level's trigger order decides.
            if (playerBase == null)
                playerBase = base;
            else
                enemyBase = base;
        }
        else if (a == 4 && gameMode == 1 && GameScreen.selectedTab == 2)
        {
            // The arrays grow by one for each control point. bobStep holds the point's index, the
            // owner starts at -1 (unowned) and both meters start at 1000.
            int n = controlPoints == null ? 0 : controlPoints.length;
            Actor[] points = new Actor[n + 1];
            byte[] owners = new byte[n + 1];
            int[][] meters = new int[n + 1][];
            if (n > 0)
            {
                System.arraycopy(controlPoints, 0, points, 0, n);
                System.arraycopy(pointOwners, 0, owners, 0, n);
                System.arraycopy(itemDist, 0, meters, 0, n);
            }
            points[n] = Actor.spawnTarget(this, 1, t.x, t.y);
            points[n].bobStep = (byte) n;
            owners[n] = -1;
            meters[n] = new int[] {1000, 1000};
            controlPoints = points;
            pointOwners = owners;
            itemDist = meters;
        }
        else if (a == 1)
        {
            Actor mount = new Actor();
            mount.sprites = Sprite.sprites[63];
            mount.init(Actor.Mount, t.x >> 10, t.y >> 10, 32, 24, false);
            mount.animated = false;
            mount.health = mount.maxHealth = 100;
            mount.team = 1;
            mount.trigger = itemTrigger;
            itemTrigger.addChild(mount, null);
        }
    }

    // signals trigger id: a script runs, a type-1 trigger schedules its actions, a type-0 one executes
    public void signalTrigger(Trigger src, byte id, boolean direct)
    {
        // Ids outside the table are ignored.
        if (id < 0 || id >= triggers.length)
            return;
        Trigger t = triggers[id];
        if (t.flags >> 4 == 1)
            t.activate();
        else
            t.execute();
    }

    // action codes: c < 100 signals trigger c, 100 + k drops pickup k at (x, y)
    public void scheduleActions(byte[] acts, int x, int y, boolean loop, Object extra)
    {
        if (acts != null)
            for (int i = 0; i < acts.length; i++)
                if (acts[i] >= 100)
                    new Actor(x >> 10, y >> 10, 0, 3, (byte) (acts[i] - 100), (byte) 30);
                else
                    signalTrigger(null, acts[i], false);
    }

    public void enterAction(byte code)
    {
        scheduleActions(new byte[] {code}, playerCar.posX, playerCar.posY, false, null);
    }

    // the scripted action stops (no keys, no AI) and goes on
    public void pauseGame()
    {
        gameState = 2;
    }

    public void resumeGame()
    {
        gameState = 1;
    }

    public void stopVictory()
    {
        Sprite.stopMusic();
    }

    // before a scripted move: no key held, no run-up
    public void clearPlayerState()
    {
        GameCanvas.keyState = 0;
        playerCar.velX = 0;
    }

    // a camera pan to a trigger or an actor at `speed` px a frame, held `kind` tenths of a second;
    // with `flag` the input stays locked until the camera is back
    public void startAction(Trigger target, Vehicle who, byte kind, boolean flag, byte speed)
    {
        panX = (target != null ? target.x : who.posX + who.halfWidth) >> 10;
        // The speed is at least 1, so a pan always arrives. The hold is kind * 100 ms, so 15 gives
        // 1.5 s. who must not be null when target is.
        panSpeed = Math.max(speed, 1);
        panHold = kind * 100L;
        if (flag)
            cutscene = inputLocked = true;
    }

    // locks the scrolling and the player between two x positions; the same one twice frees them
    public void linkTriggers(int x1, int x2)
    {
        if (x1 == x2)
        {
            arenaLeft = -1;
            Actor.worldRight = Actor.boundRight;
            return;
        }
        arenaLeft = Math.min(x1, x2);
        // The arena's right end also bounds the actors; the same x twice restores
        // Actor.boundRight.
        arenaRight = Actor.worldRight = Math.max(x1, x2);
    }

    // the mission text is shown until the player presses fire (see update)
    public void startMission()
    {
        missionTime = timerTeam0;
    }

    // the world clock, refreshed before a state change reads it
    public void updateTimers()
    {
        currentTime = timerTeam0;
    }

    // the second press of the charged special strikes every enemy on screen
    public void strikeOnScreen()
    {
        if (specialTeam != -1 && specialArmed)
        {
            for (Trigger n = enemyTrigger.firstChild; n != null; n = n.firstChild)
            {
                Actor a = (Actor) n.data;
                // The on-screen test is done in units against the view edges.
                if (a.posX + a.width >= leftEdge && a.posX <= rightEdge)
                    a.applyDamage(-100, false, playerCar);
            }
            specialTeam = -1;
            specialArmed = false;
            // The charge restarts at 0, so the next special takes another 100 frames.
            specialCharge = 0;
        }
    }

    // a scripted walk has arrived: the walker turns to `dir`; once the player has arrived too,
    // the fight with the rival begins
    public void playTurn(byte dir)
    {
        Vehicle[] walkers = {playerCar, rival};
        for (int i = 0; i < 2; i++)
            if (walkers[i] != null && !walkers[i].autoWalking && walkers[i].lastDirection == dir)
                walkers[i].facing = dir;
        if (rival != null && !playerCar.autoWalking && !rival.autoWalking)
            fightActive = true;
    }
}
