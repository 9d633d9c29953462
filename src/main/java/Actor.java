/*
 * Models every moving thing in a side-view tile world. Vehicles, shots, pickups, markers, debris,
 * particles, weather drops and score popups all share this class and are told apart by actorType,
 * and Vehicle extends it for cars. Each frame, tick branches on actorType and usually calls
 * applyMotion, which adds gravity, picks the list of opponents and calls move. move walks the tile
 * map in short steps, settles the actor on slopes or stops it at solid tiles, then checkHits finds
 * overlapping actors and calls onHit. remove only queues an actor on game.removeTrigger, while
 * destroy unlinks it and spawns follow-up effects or re-arms triggers. Static fields hold the
 * world that every actor shares (map arrays, bounds, slopeTable, effect counters, scores and
 * lookup tables), so initWorld must run before any actor moves.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Positions, sizes and speeds are fixed point with 10 fractional bits: init shifts pixel inputs
 * left by 10 and paint shifts them back, so 1024 is one pixel and a 16-pixel tile spans 16384. The
 * y axis grows upward: gravity subtracts from vertical speed, and paint flips y against the canvas
 * height.
 */
public class Actor
{
    /**
     * When true, a Shot is removed as soon as move reports it on the ground. Shot kinds 3, 5 and 6
     * clear it in spawnProjectile, so they are not removed on landing.
     */
    public boolean     keepAlive = true;
    /**
     * Set for shot kinds 3, 5 and 6. onHit leaves such a shot alive after it damages something,
     * and each of its scoring hits adds 1 instead of 2 to the firing team's score.
     */
    public boolean     explosive;
    /**
     * Latches on the first scoring hit, so one shot adds at most one entry to hitCounts and 5
     * points to pendingScore, even when onHit runs for it against several targets.
     */
    public boolean     scored;
    public byte        kind = 0;
    /**
     * Stays -1 unless spawnProjectile fired the shot from game.playerCar, which stores the car's
     * itemType here. That value indexes shotCounts and hitCounts, so it has to stay below 7.
     */
    public byte        scoreIndex = -1;
    /**
     * Amount a shot takes from a target through applyDamage(-damage). remove sets it to 0, and
     * onHit returns at once for a zero-damage shot, so a shot already queued for removal cannot
     * hurt anything else in the same frame.
     */
    public int         damage;
    /**
     * For shots, the horizontal speed handed to applyMotion every tick. spawnProjectile negates it
     * when the shot is fired for team 1, so the shot travels left.
     */
    public int         angle;
    /**
     * For shots, the vertical input to applyMotion. Kind 3 raises it by 1700 on each tick that its
     * frame 0 shows, which makes the flame climb.
     */
    public int         tilt;
    /**
     * Value of game.spawnTimer at the last smoke puff of a kind 7 shot. A new puff waits until
     * spawnTimer has moved more than spawnDelay past it.
     */
    public long        lastSpawn;
    /**
     * Actor that fired this shot, or null for shots fired by the level. onHit never damages the
     * parent, credits it with kills and team score, and destroy passes it on to the blasts a shot
     * breaks into.
     */
    public Actor       parent;
    /**
     * Sprite sheet for each Item2 itemIndex 0..4, read in the Item2 constructor; itemIndex 2, for
     * example, draws from Sprite.sprites[33].
     */
    public static final byte[] typeCodes = {
        20, 24, 33, 1, 54
    };
    public static byte[] spareTable;
    /**
     * Per-weapon shot and hit counts for the current round, seven slots indexed by scoreIndex.
     * accumulateStats adds them into the totals on the next line and clears them, and sumCounts
     * adds up one array.
     */
    public static final int shotCounts[] = new int[7], hitCounts[] = new int[7];
    public static final int totalShotCounts[] = new int[7], totalHitCounts[] = new int[7];
    /**
     * Left limit that move applies to team 0 Vehicle actors instead of 0, so those cars cannot
     * move left of it; initWorld resets it to 0.
     */
    public static int                       scrollOffset;
    public static int                       scrollBase;
    /**
     * Right limit for team 0 vehicles in move. initWorld sets it to the same value as boundRight,
     * which is the right limit for every other actor and for the out-of-world test in applyMotion.
     */
    public static int                       worldRight;
    public static int                       worldBottom;
    public static int                       boundRight;
    /**
     * Height from which move skips tile lookups, so probe points at or above it read no tile;
     * spawnWeather starts its drops at one and a half times this height.
     */
    public static int                       boundBottom;
    /**
     * Compared in initWorld so that slopeTable is built on the first call only and kept for later
     * levels.
     */
    public static int                       gridVersion;
    /**
     * Number of live Pixel particles. spawnParticle stops creating them at MAX_SPAWNS_FIRE, and
     * destroy decrements it for each removed Pixel.
     */
    public static int                       totalSpawns;
    /**
     * Number of live Explosion and Item effect actors. spawnBody and spawnObstacle refuse new ones
     * at 50, destroy gives a slot back for each one removed, and initWorld zeroes the count at
     * every level start.
     */
    public static int                       spawnCount;
    public static byte                      itemFrames[];
    public static byte                      itemSounds[];
    /**
     * Maps a tile type to its row of slopeTable, that is, the surface shape the tile has.
     */
    public static byte                      tileLevel[];
    /**
     * Indexed [column][row], with row 0 at the bottom; -1 marks an empty cell, and any other value
     * indexes tileLevel, slopeTiles and blockTiles.
     */
    public static byte                      tileMap[][];
    public static byte                      models[][][];
    public static boolean                   slopeTiles[];
    public static boolean                   blockTiles[];
    /**
     * For each column, the row that holds the ground surface. move and the weather drops treat
     * that row specially, and a probe that sinks below it is lifted back onto that tile's surface.
     */
    public static byte                      groundRows[];
    public static short                     scoreTable[][];
    /**
     * Surface height per [shape][pixel column 0..15], in fixed point, measured from the bottom
     * edge of the tile.
     */
    public static int                       slopeTable[][];
    public static int[]                     trigTable;
    /**
     * The one Item2 of variant 3 created under a landed Mount. A new landing, or a car mounting,
     * removes the previous one first.
     */
    public static Actor                     linkedActor;
    /**
     * After initWorld both names refer to the same GameMenu.
     */
    public static GameMenu                  game, menu;
    public static Random                    random    = new Random();
    public boolean     hasGravity = true;
    public boolean     animLoops = true;
    public boolean     collides = true;
    public boolean     stationary;
    public boolean     onGround;
    public boolean     moving;
    public boolean     animated;
    public boolean     skidding;
    public boolean     hurt;
    public boolean     blocked;
    public boolean     hitWall;
    public boolean     blinkOn;
    public boolean     tracking;
    /**
     * When true, the next applyMotion of a tracking actor repeats game.findTrigger for its
     * position and stores the result in zone. applyMotion sets it on the tick the actor lands, and
     * RoadMarker ticks force it every frame.
     */
    public boolean     needsRefresh = true;
    public boolean     alarmed;
    public boolean     disabled;
    public byte        actorType = 0;
    public byte        subType;
    /**
     * 5 while the actor moves right and 2 while it moves left. applyMotion updates it from the
     * sign of the last displacement and keeps it unchanged when the actor stops.
     */
    public byte        facing = 5;
    public byte        frameIdx;
    public byte        animIndex;
    public byte        team = 0;
    public byte        direction;
    public byte        variant;
    /**
     * For Item2 variant 3, the bob offset 0..5 in pixels that paint adds. For a Pickup, the
     * argument onHit passes to setWeapon, read back as 0..255.
     */
    public byte        bobPhase;
    /**
     * Bob step of +1 or -1 for Item2 variant 3. RoadMarker variant 1 reuses it as its index into
     * game.pointOwners, game.itemDist and game.controlPoints.
     */
    public byte        bobStep = 1;
    public int         posX;
    public int         posY;
    public int         prevX;
    public int         prevY;
    public int         velX;
    public int         velY;
    public int         prevVelX;
    public int         prevVelY;
    public int         width;
    public int         height;
    public int         halfWidth;
    public int         boundX0;
    public int         boundY0;
    public int         boundX1;
    public int         boundY1;
    public int         colorR;
    public int         colorG;
    public int         colorB;
    public int         colorRStep;
    public int         colorGStep;
    public int         colorBStep;
    /**
     * Extra pixel offset added to the drawn y; spawnTarget sets 4 for its markers.
     */
    public int         bobOffset;
    /**
     * A health of -1 makes applyDamage leave the actor alone, as for pickups and markers, and
     * collected or captured ones are set to -2. Shots, Pixels and popups add healthStep every tick
     * and leave once health reaches 0.
     */
    public int         maxHealth = 255;
    public int         health = 255;
    public int         healthStep = -5;
    /**
     * Acts as gravity: applyMotion subtracts it from the vertical input on every tick when
     * hasGravity is set. Item2 variant 4 instead counts its approach stages here, starting from
     * the 0 its constructor stores.
     */
    public int         aimLevel = 1500;
    /**
     * Nearest approach found so far while checkHits tests several actors. checkHits seeds these
     * with the absolute speed and sweepTest lowers them.
     */
    public int         rangeX;
    public int         rangeY;
    /**
     * Copy of the team's timer taken at the start of each tick; the millisecond comparisons in
     * tick and animate use it.
     */
    public long        lastTime;
    /**
     * lastTime at the moment startHurt ran; animate shows the hurt sequence until turnDuration ms
     * have passed since then.
     */
    public long        rivalTime;
    public long        turnDuration = 600L;
    public long        lastFrameTime;
    /**
     * Milliseconds between frames in animate. A ScorePopup stores here the number that paint
     * draws.
     */
    public long        frameDelay = 70L;
    public long        alarmStart;
    public long        lastShot;
    /**
     * For an overlay in labelSprites, frameMap turns a body frame into an overlay frame, and
     * animTable gives that frame's x, y offset in pixels.
     */
    public int         animTable[][];
    public byte        frameMap[];
    /**
     * Frame sequence now playing, one of frameGroups; frameIdx indexes it.
     */
    public byte[]      currentFrames;
    public byte[]      frameGroups[];
    public Sprite[]    sprites;
    public Sprite[]    labelSprites;
    /**
     * List this actor is linked into; destroy removes it from this list.
     */
    public Trigger     trigger;
    /**
     * Trigger found by game.findTrigger at the actor's position, refreshed by applyMotion and
     * ensureTarget.
     */
    public Trigger     zone;
    /**
     * Trigger this actor re-arms when it is destroyed, or, for Item2 variant 4, when it reaches
     * stage 2. It is cleared after use, so it fires once.
     */
    public Trigger     spawnTrigger;
    public static short specialCarProperties[];
    /**
     * Nine bytes filled by readTables.
     */
    public static byte tilePalette[] = new byte[9];
    public static long totalScore;
    public static long roundScore;
    /**
     * Points earned in the current round; accumulateStats moves them into totalScore.
     */
    public static long pendingScore;
    public static byte[] vehicleSound;
    public static byte[] projectileTypes;
    public static int statPlayerDeaths;
    public static int statPlayerKills;
    public static int statDamageTaken;
    public static int statDamageDealt;
    public static int statCoins;
    public static int statShots;
    public static int statKills;
    public static int statHits;
    public static short[] carWidths;
    public static int[] wanderDurations;
    public static int[] wanderTimes;
    public static short[] offsetTable;
    public static byte[] pickupItems;
    public static int extraCount;
    public static byte[] weaponIcons;
    public static byte[][] itemSprites;
    public static byte[] soundSets;
    public static long[] timings;
    public static boolean[] flags;
    public static int airControl = 2048;
    public static byte[] carOffsets;
    public static int[][] defaultOffsets;
    public static int[][] altOffsets;
    public static int[][] riderOffsets;
    public static int[][] riderAltOffsets;
    public static int[] wanderMin;
    public static byte[] defaultFrameMap;
    public static byte[] riderFrameMap;
    public static byte[] frameSteps;
    public static byte burnFrames[];
    public static byte spinFrames[];
    public static byte[] frameTable;
    public static int[] sprayDuration;
    public static int[] trackLengths, trackOffsets;
    public static byte[] soundFrames;
    public static byte[] labelFrames;
    public static byte[] specialFrames;
    public static byte[] costTable;
    public static byte[] levelTable;
    public static byte[] rankTable;
    public static byte[] bonusTable;
    public static byte[] particleLife;
    public static byte[] particleSpeed;
    public static byte[] particleStep;
    /**
     * Least spawnTimer gap between the smoke puffs of kind 7 shots. At 0, a puff comes on every
     * tick that spawnTimer has advanced.
     */
    public static long spawnDelay = 0L;
    public int timeLimit = 60000;
    public static byte[][][] tileTables;
    public static short[][][] tileValues;
    public static byte[] groupTypes;
    public static byte[][][] groupBytes;
    public static short[][][] groupShorts;
    
    /**
     * Caps for spawnBody without force and for spawnObstacle; both are 50 and both count against
     * the shared spawnCount.
     */
    private static final int MAX_SPAWNS_BODY = 50;
    private static final int MAX_SPAWNS_OBSTACLE = 50;
    /**
     * Cap on live Pixel particles, counted in totalSpawns.
     */
    private static final int MAX_SPAWNS_FIRE = 10;
    
    /**
     * actorType values, which choose the branch in tick, onHit, paint and destroy.
     */
    public static final byte Vehicle = 1;
    public static final byte Pixel = 2;
    public static final byte Shot = 3;
    public static final byte Explosion = 4;
    public static final byte VehicleBonus = 5;
    public static final byte Item = 6;
    public static final byte Item2 = 7; 
    public static final byte Pickup = 8; 
    public static final byte Weather = 9;
    public static final byte RoadMarker = 10;
    public static final byte Mount = 11;
    public static final byte EnemyVehicle = 12;
    public static final byte ScorePopup = 13;
    
    /**
     * Points frameGroups at models[group] and starts that group's first sequence at frame 0.
     * Callers that want another sequence, such as spawnProjectile, overwrite currentFrames
     * afterwards.
     */
    public void setFrameGroup(byte group)
    {
        frameGroups = models[group];
        frameIdx = 0;
        currentFrames = frameGroups[0];
    }
    
    /**
     * Builds a collectible dropped at pixel position px, py with pixel speeds vx, vy, shifted into
     * fixed point. Its box comes from frame 0 of sprite sheet 66, and because currentFrames stays
     * null, paint draws frame animIndex, taken from itemFrames. Health -1 keeps applyDamage away,
     * and team 1 makes applyMotion test it against game.playerTrigger outside gameMode 1. phase is
     * kept in bobPhase for onHit to pass to setWeapon.
     */
    public Actor(int px, int py, int vx, int vy, byte itemIndex, byte phase)
    {
        init(Pickup, px, py, Sprite.sprites[66][0].width, Sprite.sprites[66][0].height, false);
        animated = false;
        velX = vx << 10;
        velY = vy << 10;
        variant = itemIndex;
        animIndex = itemFrames[itemIndex];
        frameIdx = 0;
        blinkOn = true;
        sprites = Sprite.sprites[66];
        health = -1;
        trigger = game.pickupTrigger;
        team = 1;
        trigger.addChild(this, null);
        bobPhase = phase;
        tracking = true;
    }
    
    /**
     * Empty constructor for the spawn helpers, which set fields directly and then call init.
     */
    public Actor()
    {
    }
    
    /**
     * The result lies between -(limit - 1) and limit - 1, because % keeps the sign of nextInt;
     * randomBelow(2), for example, yields -1, 0 or 1. A limit of 0 throws ArithmeticException.
     */
    public static final int randomBelow(int limit)
    {
        return nextRandom() % limit;
    }
    
    /**
     * Takes the absolute value first, so the result stays at or above 0; randomPositive(2), for
     * example, gives 0 or 1.
     */
    public static final int randomPositive(int limit)
    {
        return abs(nextRandom()) % limit;
    }
    
    public static final int nextRandom()
    {
        return random.nextInt();
    }
    
    /**
     * Creates a floating number at fixed-point px, py. paint draws frameDelay as text, so frames
     * is the value shown. The popup is stationary, so move only adds velY, one pixel up per tick,
     * and health falls by step every tick: starting at 255 with a step of -10 it lasts 26 ticks.
     */
    public static final void spawnEffect(int px, int py, int frames, int step)
    {
        Actor a = new Actor();
        // px and py are shifted down to pixels because init shifts them back up.
        a.init(ScorePopup, px >> 10, py >> 10, 0, 0, true);
        a.healthStep = step;
        a.hasGravity = false;
        a.collides = false;
        a.animated = false;
        a.frameDelay = frames;
        a.trigger = game.effectTrigger;
        a.trigger.addChild(a, null);
        a.velY = 1024;
    }
    
    /**
     * Places an item of kind itemIndex at the pixel position of tr and remembers tr as
     * spawnTrigger. For indexes 0, 1 and 2 the v argument is replaced by a fixed health, so v only
     * matters for 3 and 4. Those two get no frame group, draw frame 0, have no gravity and are
     * stationary, which skips tile and hit checks. Index 4 goes to game.effectTrigger, and its
     * aimLevel of 0 starts the approach handled in tick.
     */
    public Actor(Trigger tr, byte itemIndex, short v)
    {
        variant = itemIndex;
        spawnTrigger = tr;
        animated = true;
        frameDelay = 150L;
        turnDuration = 200L;
        sprites = Sprite.sprites[typeCodes[itemIndex]];
        trigger = game.itemTrigger;
        boolean still = false;
        switch (itemIndex)
        {
        case 0: 
            setFrameGroup((byte) 0); 
            blinkOn = true;
            v = 38;
            break;
        case 1: 
            setFrameGroup((byte) 1); 
            v = 114;
            break;
        case 2: 
            setFrameGroup((byte) 3); 
            v = 95;
            break;
        case 3:
            collides = false;
            still = true;
            animated = false;
            hasGravity = false;
            animIndex = 0;
            break;
        case 4:
            trigger = game.effectTrigger;
            collides = false;
            still = true;
            animated = false;
            hasGravity = false;
            animIndex = 0;
            aimLevel = 0;
            break;
        }
        maxHealth = v;
        health = v;
        team = 1;
        trigger.addChild(this, null);
        // init runs after the switch, so the box takes its size from frame 0 of the chosen sheet
        // and its position from tr, converted to pixels.
        init(Item2, tr.x >> 10, tr.y >> 10, sprites[0].width, sprites[0].height, still);
        if (itemIndex == 4)
        {
            // Index 4 replaces that position with one just left of game.leftEdge at height
            // heightTiles, and x is clamped at 0 because applyMotion removes actors with a
            // negative x.
            posX = game.leftEdge - width;
            posY = game.heightTiles << 10;
            if (posX < 0)
                posX = 0;
        }
    }
    
    /**
     * Binds the shared static world to menu before a level starts. It sets both game references,
     * the right and top bounds in fixed point and the map arrays, and resets the scroll and effect
     * counts.
     */
    public static final void initWorld(GameMenu menu)
    {
        game = Actor.menu = menu;
        boundRight = worldRight = menu.widthTiles << 10;
        boundBottom = worldBottom = menu.heightTiles << 10;
        scrollBase = 0;
        scrollOffset = 0;
        tileMap = menu.tileMap;
        slopeTiles = menu.slopeTiles;
        tileLevel = menu.tileLevel;
        blockTiles = menu.blockTiles;
        spawnCount = 0;
        if (gridVersion != 10240)
        {
            gridVersion = 10240;
            // surface height profiles for the seven tile shapes (flat, rising, falling and mirrored)
            int steps = 16;
            int cells = 16;
            slopeTable = new int[7][steps];
            // rise is 16 * 512 / 16 = 512 per pixel column, half a pixel. Traced through the loop:
            // shape 0 stays at 10240, shape 1 climbs from 10240 to 17920, shape 2 from -5120 to
            // 2560, and shape 3 is filled in the second half of the loop from 2048 to 9728.
            int rise = cells * 512 / steps;
            for (int i = 0; i < 2 * steps; i++)
            {
                int level = rise * i + 10240;
                if (i < steps)
                {
                    slopeTable[0][i] = 10240;
                    slopeTable[1][i] = level;
                    slopeTable[2][i] = 1024 + level - (cells << 10);
                }
                else
                    slopeTable[3][i - steps] = level - (cells << 10);
            }
            // Shapes 4, 5 and 6 are shapes 1, 2 and 3 read right to left; slopeTable[4][0], for
            // example, equals slopeTable[1][15], which is 17920.
            for (int i = 0; i < steps; i++)
            {
                slopeTable[4][i] = slopeTable[1][15 - i];
                slopeTable[5][i] = slopeTable[2][15 - i];
                slopeTable[6][i] = slopeTable[3][15 - i];
            }
        }
    }
    
    /**
     * Sets the type, pixel position and pixel size, converting all of them to fixed point, and
     * copies the position into prevX and prevY so the first move or sweep sees no travel. b makes
     * the actor stationary, and move then adds velocity without tile or hit checks.
     */
    public void init(byte type, int px, int py, int w, int h, boolean b)
    {
        actorType = type;
        prevX = px << 10;
        posX = prevX;
        prevY = py << 10;
        posY = prevY;
        width = w << 10;
        height = h << 10;
        halfWidth = width >> 1;
        stationary = b;
    }
    
    /**
     * Moves the actor by vx, vy in fixed point. Unless it is stationary, move then replays the
     * motion as a probe through the tile map to settle it on slopes and stop it at solid tiles,
     * stores the real displacement as velocity and checks hits against trigger's list. The
     * horizontal limits are applied first, and then the probe walks in equal steps of at most
     * about half a tile.
     */
    public void move(int vx, int vy, Trigger trigger)
    {
        // While game.selectedCar is set, actors of the other teams move at a third of their speed:
        // a vx of 3072 becomes 1024.
        if (game.selectedCar != -1)
            if (team != game.selectedCar)
            {
                vx /= 3;
                vy /= 3;
            }
        // The previous values are saved before the new ones are written; sweepTest, updateBounds
        // and the probe below all start from prevX and prevY.
        prevVelX = velX;
        prevVelY = velY;
        prevX = posX;
        prevY = posY;
        velX = vx;
        velY = vy;
        posX += velX;
        posY += velY;
        if (!stationary)
        {
            // The probe starts at the bottom middle of the old position; x2 is the new middle,
            // used for the limit checks.
            int x = prevX + halfWidth,
                y = prevY,
                x2 = posX + halfWidth,
                vx2 = velX,
                vy2 = velY;
            int min = 0,
                max = boundRight;
            // Team 0 vehicles are kept between scrollOffset and worldRight, and every other actor
            // between 0 and boundRight.
            if (team == 0 && actorType == Vehicle)
            {
                min = scrollOffset;
                max = worldRight;
            }
            // A left overflow pushes both the middle and the speed back. With min 0 and a left
            // edge at -2048, each gains 2048, which leaves the actor flush with the limit.
            int over = (x2 - halfWidth) - min;
            if (over < 0)
            {
                x2 -= over;
                vx2 -= over;
                blocked = true;
            }
            // A right overflow only reduces the speed: a right edge 1000 past max takes 1000 off
            // vx2.
            over = max - (x2 + halfWidth);
            if (over < 0)
            {
                vx2 += over;
                blocked = true;
            }
            // Positive vertical speed is upward, so it lifts the actor off the ground. A grounded
            // actor with zero or downward speed has that speed doubled, which sends the probe
            // twice as deep before the surface snap below sets its height.
            if (vy2 > 0)
                onGround = false;
            else if (onGround)
                vy2 *= 2;
            // wY is boundBottom; probe points at or above it read no tile.
            int x3 = x,
                y3 = y,
                wY = boundBottom;
            // The step count is the speed in half tiles (8192) plus two, taking the larger of the
            // two axes. With vx2 20000 and vy2 -3000 that gives 4 and 2 (the division truncates
            // toward zero), so the probe takes 4 steps of 5000 across and -750 down.
            int len = 1 << 13;
            int cellsX = vx2 / len + 2,
                cellsY = vy2 / len + 2;
            int maxCells = cellsX;
            if (cellsY > maxCells)
                maxCells = cellsY;
            int spx = vx2 / maxCells,
                spy = vy2 / maxCells;
            // Before stepping, the cell one step ahead at the starting height is tested. If that
            // cell is solid, the horizontal part of every step is dropped and hitWall is set.
            if (spx != 0)
            {
                int i = (x3 + spx) / (1 << 14),
                    j = y3 / (1 << 14);
                if (y3 < wY && tileMap[i][j] != -1)
                    if (blockTiles[tileMap[i][j]])
                    {
                        spx = 0;
                        hitWall = true;
                    }
            }
            // minCells 0, used only by kind 3 shots, ends the walk at the first ground contact or
            // wall. Other actors keep walking, and a wall costs them one step and all further
            // horizontal motion.
            int minCells = 1;
            boolean done = false;
            if (actorType == Shot && kind == 3)
                minCells = 0;
            // Level or falling motion is tested against slopes and ground; rising motion, in the
            // second loop, is tested against solid tiles only.
            if (vy2 <= 0)
                for (int c=0; c<maxCells && !done; c++)
                {
                    x3 += spx;
                    y3 += spy;
                    int cellX = x3 / (1 << 14),
                        cellY = y3 / (1 << 14);
                    int rx = cellX * (1 << 14),
                        ry = cellY * (1 << 14);
                    // sx is the pixel column 0..15 inside the tile and indexes slopeTable; dy is
                    // the probe's height above the tile's bottom edge.
                    int sx = (x3 - rx) >> 10,
                        dy = y3 - ry;
                    if (y3 < wY)
                    {
                        byte type = tileMap[cellX][cellY];
                        byte level = groundRows[cellX];
                        // In the column's ground row the surface always holds: a probe at or below
                        // it is lifted onto it and the actor is marked grounded.
                        if (cellY == level)
                        {
                            int height = slopeTable[tileLevel[type]][sx];
                            if (dy <= height && vy2 <= 0)
                            {
                                y3 = ry + height;
                                onGround = true;
                                if (minCells == 0)
                                    done = true;
                            }
                        }
                        else if (type != -1)
                        {
                            // Slope tiles outside the ground row only catch the actor when it
                            // started at or above their surface, since y is the starting height,
                            // so an actor coming from below passes through.
                            if (slopeTiles[type] && vy2 <= 0)
                            {
                                int height = slopeTable[tileLevel[type]][sx];
                                if (dy <= height && vy2 <= 0)
                                    if (y >= (ry + height))
                                    {
                                        y3 = ry + height;
                                        onGround = true;
                                        if (minCells == 0)
                                            done = true;
                                    }
                            }
                            else
                                onGround = false;
                            // A solid tile undoes this step, so the probe ends just before the
                            // tile.
                            if (blockTiles[type])
                            {
                                x3 -= spx;
                                y3 -= spy;
                                spx = 0;
                                hitWall = true;
                                if (minCells == 0)
                                    done = true;
                                else
                                {
                                    spx = 0;
                                    maxCells--;
                                }
                            }
                            else if (cellY < level)
                            {
                                // A probe that sank below the column's ground row is lifted onto
                                // the surface of that row's tile, at its surface height plus level
                                // * 16384.
                                byte ground = tileMap[cellX][level];
                                y3 = slopeTable[tileLevel[ground]][sx] + level * (1 << 14);
                                onGround = true;
                                if (minCells == 0)
                                    done = true;
                            }
                        }
                        else
                            onGround = false;
                    }
                }
            else
                for (int i = 0; i < maxCells && done == false; i++)
                {
                    // Going up, only solid tiles stop the probe, and slopes are ignored.
                    x3 += spx;
                    y3 += spy;
                    int j = x3 / (1 << 14),
                        k = y3 / (1 << 14);
                    if (y3 < wY)
                    {
                        byte type = tileMap[j][k];
                        if (type != -1)
                            if (blockTiles[type])
                            {
                                x3 -= spx;
                                y3 -= spy;
                                spx = 0;
                                hitWall = true;
                                if (minCells == 0)
                                    done = true;
                                else
                                {
                                    spx = 0;
                                    maxCells--;
                                }
                            }
                    }
                }
            // Velocity becomes the probe's real displacement and position is rebuilt from prev, so
            // speed lost to walls and limits is not carried into the next tick.
            vx2 = x3 - x;
            vy2 = y3 - y;
            velX = vx2;
            velY = vy2;
            posX = prevX + vx2;
            posY = prevY + vy2;
            // Hits are tested only after the final position is known, against the list the caller
            // passed.
            if (collides)
                checkHits(trigger);
        }
        // vehicleType 9 enemies test hits here whether or not they are stationary.
        if (actorType == EnemyVehicle && collides)
            if (((Vehicle)this).vehicleType == 9)
                checkHits(trigger);
    }
    
    /**
     * Collects the actors in list whose boxes overlap this actor's swept box, then calls onHit for
     * each collected one that still overlaps. The list is walked through firstChild, with each
     * actor in data. When sweepTest reports a nearer approach, the candidates gathered so far are
     * dropped, so the result is the nearest one plus any overlapping actors met after it that were
     * not nearer.
     */
    public final void checkHits(Trigger list)
    {
        Trigger buffer = new Trigger();
        if (list == null)
            return;
        Trigger t = list.firstChild;
        // The swept box covers both the old and the new position, so a fast actor still meets
        // targets it passed through. rangeX and rangeY start at the full travel, so any approach
        // shorter than that on one axis counts as nearer.
        updateBounds(true);
        rangeX = abs(velX);
        rangeY = abs(velY);
        while (t != null)
        {
            Actor other = (Actor)t.data;
            t = t.firstChild;
            if (other.collides)
                if (other != this)
                    if (other.collidesWith(this))
                    {
                        // sweepTest moves this actor's box while probing; updateBounds(true) after
                        // each overlap restores the swept box before the next test.
                        if (other.sweepTest(this))
                            buffer.clearChildren();
                        buffer.addChild(other, null);
                        updateBounds(true);
                    }
        }
        // Second pass: each kept actor is tested again against the restored box, and this actor
        // reacts to it through onHit.
        for (t = buffer.firstChild; t != null; t = t.firstChild)
        {
            Actor other = (Actor)t.data;
            if (other.collidesWith(this))
                onHit(other);
        }
    }
    
    /**
     * Reaction of this actor to touching a, chosen by this actor's type. Shots deal damage and
     * score, markers run flag and control-point play, pickups apply to the car, mounts let a car
     * ride, and charging enemies ram. Types without a branch ignore the contact.
     */
    public void onHit(Actor a)
    {
        if (actorType == Shot)
        {
            // A shot already removed in this frame has damage 0 and is ignored.
            if (damage == 0)
                return;
            else if (a.actorType == Vehicle || 
                     a.actorType == VehicleBonus || 
                     a.actorType == Item2 || 
                     a.actorType == EnemyVehicle)
            {
                // A shot passes through its own parent. Against another team it deals damage and
                // scores; against its own team it does no damage, but the branch below still
                // absorbs it.
                if (a != parent)
                {
                    if (team != a.team)
                    {
                        if (!scored)
                            if (scoreIndex != -1)
                            {
                                scored = true;
                                hitCounts[scoreIndex] = hitCounts[scoreIndex] + 1;
                                pendingScore += 5;
                            }
                        if (a.actorType == VehicleBonus || a.actorType == EnemyVehicle)
                        {
                            Vehicle car = (Vehicle)a;
                            // vehicleType 4 takes half damage without the hurt flash unless its
                            // mode is 3 or 5, when it takes full damage and flashes; half of 45 is
                            // 22 by integer division.
                            if (car.vehicleType == 4)
                            {
                                if (car.mode != 3 && car.mode != 5)
                                    car.applyDamage(-damage / 2, false, this);
                                else
                                    car.applyDamage(-damage, true, this);
                            }
                            else
                                car.applyDamage(-damage, true, this);
                        }
                        else if (a.actorType == Vehicle) {        
                            Vehicle car = (Vehicle)a;
                            // Vehicle hits are skipped for kind 3 cars on the player's team
                            // outside gameMode 1, and for any car in aiMode 2. A car with a
                            // companion passes the damage to the companion, without the hurt
                            // flash.
                            if (car.kind != 3 || GameMenu.gameMode == 1 || a.team != game.playerCar.team)
                                if (car.aiMode != 2)
                                {
                                    if (car.hasCompanion)
                                        car.companion.applyDamage(-damage, false, this);
                                    else
                                        a.applyDamage(-damage, true, this);
                                    // The firing vehicle is credited with a kill when the target's
                                    // health is 0 after this hit.
                                    if (car.health == 0)
                                        if (parent != null)
                                            if (parent.actorType == Vehicle)                                       
                                                game.countKill(parent);
                                }
                        } else
                            a.applyDamage(-damage, true, this);
                        // Records the way the shot flew on the target, 2 for leftward and 5
                        // otherwise; onCarHit reads it to throw a knocked-out car in that
                        // direction.
                        a.direction = velX < 0 ? (byte) 2 : (byte) 5;
                        // Team score: 2 per hit and 1 for explosive shots. Kinds 5 and 6,
                        // parentless shots and parents outside teams 0 and 1 add nothing.
                        if (parent != null)
                            if (kind != 5 && kind != 6)
                            {
                                int inc = 2;
                                if (explosive)
                                    inc = 1;
                                switch (parent.team)
                                {
                                case 0:
                                    game.team0Score += inc;
                                    break;
                                case 1:
                                    game.team1Score += inc;
                                    break;
                                }
                            }
                    }
                    // A non-explosive shot ends at its first victim. An explosive one keeps going,
                    // and a kind 3 flame throws a spark at each contact.
                    if (!explosive)
                        remove();
                    else if (kind == 3)
                        spawnParticle(game, posX, posY, 60, 60, 255, 255, 0, 129, 129, 129, 30);
                }
            }
        }
        else if (actorType == RoadMarker)
        {
            // Variant 3 is the marker onCarHit drops when a car carrying one is knocked out. At
            // game.playerItem, a team 0 car picks it up (onTrack) with a smoke puff, while a team
            // 1 car sets game.enemyBase.health to -1. Any other variant 3 is game.enemyItem, which
            // mirrors this with the teams and the base swapped.
            if (variant == 3 && a.actorType == Vehicle)
            {
                Vehicle car = (Vehicle)a;
                if (this == game.playerItem)
                {
                    game.playerItem = null;
                    remove();
                    if (car.team == 0)
                    {
                        car.onTrack = true;
                        spawnBody(game, (byte) 2, posX, posY + height, 0, 1024, 0, 0, 255);
                    }
                    else
                    {
                        game.enemyBase.health = -1;
                    }
                }
                else
                {
                    game.enemyItem = null;
                    remove();
                    if (car.team == 1)
                        car.onTrack = true;
                    else
                        game.playerBase.health = -1;
                }
            }
            else if (variant == 2)
            {
                // Variant 2 are the bases, and only a base with health -1 reacts. A team 0 car at
                // game.enemyBase sets its health to -2, marks the car onTrack and throws five
                // puffs. At the other base while onTrack, it scores: game.kills, lastScorer and
                // combo are updated, enemyBase is re-armed to -1, and the player car earns 700
                // points. Team 1 cars mirror this with playerBase and game.hits.
                if (health == -1 && a.actorType == Vehicle)
                {
                    Vehicle car = (Vehicle)a;
                    if (a.team == 0)
                    {
                        if (this == game.enemyBase)
                        {
                            health = -2;
                            car.onTrack = true;
                            for (int j=0; j<5; j++)
                                spawnBody(game, (byte) 2, posX, posY + height, 0, 1024, 5, 5, 255);
                        }
                        else if (car.onTrack)
                        {
                            car.onTrack = false;
                            game.kills++;
                            game.lastScorer = car.team;
                            game.combo = GameMenu.roundBonus;
                            game.enemyBase.health = -1;
                            if (car == game.playerCar)
                                pendingScore += 700L;
                        }
                    }
                    else if (this == game.playerBase)
                    {
                        health = -2;
                        car.onTrack = true;
                        for (int j=0; j<5; j++)
                            spawnBody(game, (byte) 2, posX, posY + height, 0, 1024, 5, 5, 255);
                    }
                    else if (car.onTrack)
                    {
                        car.onTrack = false;
                        game.hits++;
                        game.lastScorer = car.team;
                        game.combo = GameMenu.roundBonus;
                        game.playerBase.health = -1;
                    }
                }
            }
            else if (variant == 1 && a.actorType == Vehicle)
            {
                // Variant 1 is a control point indexed by bobStep. A car of the owning team sets
                // the owner's meter to 0 and the other meter to 1000, so tick's next pass resets
                // both and keeps the owner. A team 0 car on a point its team does not own lowers
                // meter 0 by 50, so 20 contacts take it from 1000 to 0, and the player car earns
                // 200 per contact once it is there.
                lastFrameTime = lastTime;
                int lane = game.pointOwners[bobStep];
                if (lane == a.team && lane != -1)
                {
                    if (lane == 0)
                    {
                        game.itemDist[bobStep][0] = 0;
                        game.itemDist[bobStep][1] = 1000;
                    }
                    else
                    {
                        game.itemDist[bobStep][0] = 1000;
                        game.itemDist[bobStep][1] = 0;
                    }
                }
                else if (a.team == 0)
                {
                    game.itemDist[bobStep][0] -= 50;
                    if (game.itemDist[bobStep][0] <= 0)
                    {
                        if (a == game.playerCar)
                            pendingScore += 200L;
                    }
                }
                else
                    game.itemDist[bobStep][1] -= 50;
            }
        }
        else if (actorType == Item2)
        {
            // An Item2 touched by a shot lets the shot run its own onHit, so damage is dealt
            // whichever side of the pair checkHits ran for; variant 4 ignores shots.
            if (a.actorType == Shot && variant != 4)
                a.onHit(this);
        }
        else if (actorType == Pickup)
        {
            // A pickup can be collected only after it lands, and only by a car without a
            // companion. A health pickup (frame 5) is left for a car at full health unless the car
            // is kind 3. a is treated as a Vehicle here.
            if (onGround)
            {
                Vehicle car = (Vehicle)a;
                if (!car.hasCompanion)
                    if (animIndex != 5 || car.health != car.maxHealth || car.kind == 3)
                    {
                        // bobPhase is a signed byte; adding 256 to negative values gives 0..255,
                        // so -56 becomes 200.
                        int arg = bobPhase;
                        if (arg < 0)
                            arg += 256;
                        car.targetItem = null;
                        if (car == game.playerCar)
                            pendingScore += 50;
                        // Frames 5 to 9 apply an effect to the car, and frames 0 to 4 give the
                        // weapon pickupItems maps them to. Health -2 after remove marks the pickup
                        // collected.
                        if (animIndex >= 5)
                        {
                            switch (animIndex)
                            {
                            case 5:
                                car.health = car.maxHealth;
                                break;
                            case 6:
                                car.setState((byte) 2);
                                break;
                            case 7:
                                car.setState((byte) 1);
                                break;
                            case 8:
                                if (car.team == 0)
                                    game.team0Score = 255;
                                else if (car.team == 1)
                                    game.team1Score = 255;
                                break;
                            case 9:
                                car.lives++;
                                if (car == game.playerCar)
                                    GameScreen.pendingState++;
                                break;
                            }
                        }
                        else
                            car.setWeapon(pickupItems[animIndex], arg);
                        remove();
                        health = -2;
                    }
            }
        }     
        else if (actorType == Mount)
        {
            // In gameMode 1, any car other than game.playerCar mounts on contact, while the player
            // car needs key bit 4 held. keyState is cleared so the same press is not reused.
            if ((a != game.playerCar && GameMenu.gameMode == 1) || (a == game.playerCar && (GameCanvas.keyState & 4) != 0))
                if (a.actorType == Vehicle && disabled != true)
                {
                    GameCanvas.keyState = 0;
                    Vehicle car = (Vehicle)a;
                    if (car.hasCompanion)
                        return;
                    // initAsPlayerCar switches the car, and this Mount becomes its companion,
                    // which from then on takes the car's shot damage. The linked Item2 is removed,
                    // and variant 2 marks the mount as ridden.
                    car.initAsPlayerCar();
                    car.companion = this;
                    if (linkedActor != null)
                    {
                        linkedActor.remove();
                        linkedActor = null;
                    }
                    variant = 2;
                }
        }   
        else if (actorType == EnemyVehicle)
        {
            // Ramming works only in phase 3, with turnState above 0 and posY above 10000;
            // turnState is zeroed so one charge hurts only once.
            Vehicle car = (Vehicle) this;
            if (car.phase != 3)
                return;
            if (car.turnState <= 0 || posY <= 10000)
                return;
            car.turnState = 0;
            Vehicle foe = (Vehicle) a;
            // The rammed car loses 50 health unless it is in aiMode 2. If it survives, it is
            // thrown with twice the rammer's horizontal speed and the negated double of its
            // vertical speed, set to stage 3 and lifted off the ground, and three forced
            // explosions mark the impact.
            if (foe.aiMode != 2)
                foe.applyDamage(-50, true, this);
            if (foe.health > 0)
            {
                foe.velX = 2 * velX;
                foe.velY = -2 * velY;
                foe.stage = 3;
                foe.onGround = false;
                spawnBody(game, (byte) 0, posX, posY, 0, 0, 3, 3, 255, false);
                spawnBody(game, (byte) 0, posX, posY, 0, 0, 3, 3, 255, false);
                spawnBody(game, (byte) 0, posX, posY, 0, 0, 3, 3, 255, false);
            }
        }
    }
    
    // steps the mover along its last movement to find how close it got before overlapping this actor
    public boolean sweepTest(Actor a)
    {
        // a's real position is saved because the loop below moves a.
        int firstX = a.posX,
            firstY = a.posY;
        int x0 = a.prevX,
            y0 = a.prevY;
        int x1 = a.posX,
            y1 = a.posY;
        int dX = x1 - x0;
        // Moving right, the probe follows a's right edge, the leading one, instead of its left
        // edge.
        if (dX > 0)
        {
            x0 = x0 + a.width;
            x1 = x1 + a.width;
        }
        // The probe takes one step per tile crossed on the busier axis, plus one. With prevX 0,
        // posX 40000, width 8192 and the same row: x0 8192, x1 48192, tiles 0 to 2, maxCells 3 and
        // steps of 13333.
        int cellX0 = x0 / (1 << 14),
            cellX1 = x1 / (1 << 14);
        int cellY0 = y0 / (1 << 14),
            cellY1 = y1 / (1 << 14);
        int dCellX = cellX0 - cellX1,
            dCellY = cellY0 - cellY1;
        int xCells = abs(dCellX) + 1, 
            yCells = abs(dCellY) + 1;
        int maxCells = yCells;
        if (xCells > yCells)
            maxCells = xCells;
        int stepX = (x1 - x0) / maxCells,
            stepY = (y1 - y0) / maxCells;
        int x = x0,
            y = y0;
        boolean done = false;
        
        // Runs up to maxCells + 1 steps and stops at the first step whose point box touches this
        // actor.
        for (int c=0; c<=maxCells && !done; c++)
        {
            x = x + stepX;
            y = y + stepY;     
            a.posX = x;
            a.posY = y;
            a.updateBounds(false);
            if (collidesWith(a))
                done = true;
        }
           
        a.posX = firstX;
        a.posY = firstY;
        // Travel before the touching step, measured from the probe's start; if no step touched, it
        // is the whole walk.
        int vX = x - x0 - stepX,
            vY = y - y0 - stepY;
        vX = abs(vX);
        vY = abs(vY);
        // Returns true and records the new range when the approach is nearer than the best so far
        // on at least one axis, which makes checkHits drop its earlier candidates.
        if (vX >= a.rangeX && vY >= a.rangeY)
            return false;
        else
        {
            a.rangeX = vX;
            a.rangeY = vY;
            return true;
        }
    }
    
    /**
     * With swept true, the box spans both the previous and the current position; prevX 5000, posX
     * 2000 and width 8192, for example, give 2000 to 13192. Otherwise it is the current box only.
     * collidesWith reads these fields, so they must be brought up to date before a test.
     */
    public void updateBounds(boolean swept)
    {
        if (swept)
        {
            if (prevX > posX)
            {
                boundX0 = posX;
                boundX1 = prevX + width;
            } 
            else
            {
                boundX0 = prevX;
                boundX1 = posX + width;
            }
            if (prevY > posY)
            {
                boundY0 = posY;
                boundY1 = prevY + height;
            } 
            else
            {
                boundY0 = prevY;
                boundY1 = posY + height;
            }
        } 
        else
        {
            boundX0 = posX;
            boundX1 = posX + width;
            boundY0 = posY;
            boundY1 = posY + height;
        }
    }
    
    /**
     * Compares this actor's current box with a's stored bounds; edges that only touch do not count
     * as an overlap.
     */
    public boolean collidesWith(Actor a)
    {
        if (a.boundX0 >= posX + width)
            return false;
        if (a.boundX1 <= posX)
            return false;
        if (a.boundY0 >= posY + height)
            return false;
        if (a.boundY1 <= posY)
            return false;
        else
            return true;
    }
    
    public static final int abs(int i)
    {
        if (i < 0)
            return -i;
        else
            return i;
    }
    
    /**
     * Per-frame update chosen by actorType. Any exception inside it, such as a map index outside
     * tileMap, removes the actor instead of ending the frame.
     */
    public void tick()
    {   
        try
        {
            // lastTime comes from the actor's own team timer, so each team's actors run on that
            // team's clock.
            if (team == 0)
                lastTime = game.timerTeam0;
            else
                lastTime = game.timerTeam1;
            
            if (actorType == Shot)
            {
                if (team == 0)
                    lastTime = game.timerTeam0;
                else
                    lastTime = game.timerTeam1;
                // Kinds 0, 1, 2, 5, 9 and 15 fly straight with angle across and tilt up.
                switch (kind)
                {
                case 0:
                case 1:
                case 2:
                case 5:
                case 9:
                case 15:
                    applyMotion(angle, tilt);
                    break;
                case 3:
                    // Kind 3 flames: on each tick that frame value 0 shows, angle moves 1700
                    // toward zero, possibly past it, and tilt rises by 1700, so the flame slows
                    // and climbs. It also jitters by less than a pixel either way.
                    if (currentFrames[frameIdx] == 0)
                    {
                        frameDelay = 70;
                        if (angle > 0)
                            angle = angle - 1700;
                        else
                        if (angle < 0)
                            angle = angle + 1700;
                        tilt = tilt + 1700;
                    }
                    applyMotion(angle, tilt);
                    posY += randomBelow(1024);
                    // randomBelow(10) spans -9..9 and only 1 matches, which happens about one tick
                    // in twenty.
                    if (randomBelow(10) == 1)
                        spawnBody(game, (byte) 2, posX, posY + 5048, velX >> 1, velY >> 1, 10, 10, 255);
                    break;
                // Kinds 4 and 14 feed their own vertical speed back in. applyMotion subtracts
                // gravity every tick and move stores the real displacement, so these shots fly an
                // arc.
                case 4:
                case 14:
                    applyMotion(angle, velY);
                    break;
                case 6:
                    applyMotion(angle + (randomBelow(2) << 10), tilt + ((randomBelow(2) + 1) << 10));
                    break;
                // Kind 7 drops a smoke puff behind itself whenever spawnTimer has moved more than
                // spawnDelay since the last one; kind 8 drops one on every tick. Both place the
                // puff against the direction of travel.
                case 7:
                    applyMotion(angle, tilt);
                    if (game.spawnTimer - lastSpawn > spawnDelay)
                    {
                        lastSpawn = game.spawnTimer;
                        if (velX > 0)
                            spawnBody(game, (byte) 0, posX - width - 4096, posY + 5120, 0, 0, 2, 2, 200, true);
                        else
                            spawnBody(game, (byte) 0, posX + width, posY + 5120, 0, 0, 2, 2, 200, true);
                    }
                    break;
                case 8:
                    applyMotion(angle, velY);
                    if (velX > 0)
                        spawnBody(game, (byte) 0, posX - 6000, posY + 6000, 0, 0, 2, 2, 140);
                    else
                        spawnBody(game, (byte) 0, posX + width - 11000, posY + 6000, 0, 0, 2, 2, 140);
                    break;
                }
                // Lifetime: health falls by healthStep every tick and becomes 0 outside the world
                // or when blocked. Kind 0, with a step of -20, lasts 13 ticks from 255. A shot
                // also ends on hitting a wall, and on landing unless keepAlive is false.
                health += healthStep;
                if (posX <= 0 || posY <= 0 || posX + width >= boundRight || blocked)
                    health = 0;
                if (health > 0 && !hitWall)
                {
                    if (onGround && keepAlive)
                        remove();
                } else
                {
                    remove();
                }
            }
            else if (actorType == Pickup)
            {
                // In gameMode 1 a pickup moves twice per tick. A zero move as team 0, without
                // gravity, tests it against game.enemyTrigger; then a normal move as team 1 tests
                // it against game.playerTrigger, so cars of both teams can collect it.
                if (GameMenu.gameMode == 1)
                {
                    hasGravity = false;
                    int vX = velX,
                        vY = velY;
                    team = 0;
                    applyMotion(0, 0);
                    hasGravity = true;
                    team = 1;
                    applyMotion(vX, vY);
                }
                else
                    applyMotion(velX, velY);
                // A landed pickup loses its horizontal speed and stays put.
                if (onGround)
                    velX = 0;
            }
            else if (actorType == RoadMarker)
            {
                needsRefresh = true;
                if (GameMenu.gameMode == 1)
                {
                    // In gameMode 1 markers do nothing before game.ready.
                    if (!game.ready)
                        return;
                    hasGravity = false;
                    int x = velX,
                        y = velY;
                    team = 0;
                    applyMotion(0, 0);
                    hasGravity = true;
                    team = 1;
                    applyMotion(x, y);
                    zone = game.findTrigger(posX + halfWidth, posY);
                    if (variant == 1)
                    {
                        if (game.itemDist == null)
                            return;
                        // When a meter reaches zero the point changes hands: both meters reset to
                        // 1000, pointOwners takes the team, and the control point's frame becomes
                        // 3 for team 0 or 2 for team 1.
                        if (game.itemDist[bobStep][0] <= 0)
                        {
                            game.itemDist[bobStep][0] = 1000;
                            game.itemDist[bobStep][1] = 1000;
                            game.pointOwners[bobStep] = 0;
                            game.controlPoints[bobStep].animIndex = 3;
                        }
                        if (game.itemDist[bobStep][1] <= 0)
                        {
                            game.itemDist[bobStep][0] = 1000;
                            game.itemDist[bobStep][1] = 1000;
                            game.pointOwners[bobStep] = 1;
                            game.controlPoints[bobStep].animIndex = 2;
                        }
                        game.findTrigger(game.pointOwners[bobStep], 200);
                    }
                }
                else
                {
                    applyMotion(velX, velY);
                }
                if (onGround)
                    velX = 0;
            }
            else if (actorType == Item2)
            {
                // Variant 4 steers toward a spot 32768 above the top of the player car; d is its
                // height over that top. Each tick its speed changes by 150 across and 100 up or
                // down, clamped to ±2048 and ±1024. Once aimLevel reaches 2 it stops tracking and
                // accelerates right and up.
                if (variant == 4)
                {
                    int x = 0;
                    int y = 0;
                    int d = 0;
                    int lastD = Integer.MAX_VALUE;
                    Vehicle target = game.playerCar;
                    if (target != null && aimLevel < 2)
                    {
                        int y2 = target.posY + target.height;
                        d = posY - y2;
                        lastD = posX + halfWidth - (target.posX + target.halfWidth);
                        // The nudge is skipped only when the car is within 10000 and d is exactly
                        // 32768.
                        if (distance(this, target) > 10000 || d != 32768)
                        {
                            if (d < 32768)
                                y = 100;
                            else if (d > 32768)
                                y = -100;
                            if (posX < target.posX)
                                x = 150;
                            else
                                x = -150;
                        }
                    }
                    if (aimLevel >= 2)
                    {
                        x = 150;
                        y = 100;
                    }
                    int vx = velX,
                        vy = velY;
                    vx += x;
                    if (vx < -2048)
                        vx = -2048;
                    if (vx > 2048)
                        vx = 2048;
                    vy += y;
                    if (vy < -1024)
                        vy = -1024;
                    if (vy > 1024)
                        vy = 1024;
                    onGround = true;
                    applyMotion(vx, vy);
                    velX = vx;
                    velY = vy;
                    if (posX >= game.rightEdge && aimLevel > 6)
                        remove();
                    // Within 1000 above the target height and 26000 of the car's middle, each tick
                    // adds one to aimLevel. On reaching 2 it fires spawnTrigger once, with its
                    // centre stored as the trigger's duration and originalDuration.
                    if (d < 33768 && d > 32768 && abs(lastD) < 26000)
                    {
                        aimLevel++;
                        if (aimLevel == 2 && spawnTrigger != null)
                        {
                            spawnTrigger.timer = 0;
                            spawnTrigger.duration = posX + halfWidth;
                            spawnTrigger.originalDuration = posY + height / 2;
                            spawnTrigger.child = null;
                            spawnTrigger.activate();
                            spawnTrigger = null;
                        }
                    }
                    if (velX > 0 && randomBelow(3) == 0)
                    {
                        spawnBody(game, (byte) 2, posX - 6000, posY + (height >> 1) + 9000, -1300, 1000, 0, 0, 255);
                    }
                    // blinkOn flips at most every 50 ms, which switches the frame of sprite sheet
                    // 55 drawn above it.
                    if (lastTime - lastFrameTime > 50L)
                    {
                        lastFrameTime = lastTime;
                        blinkOn = !blinkOn;
                    }
                    return;
                }
                applyMotion(velX, velY);
                // Variant 3 bobs one pixel per tick between 0 and 5.
                if (variant == 3)
                {
                    bobPhase += bobStep;
                    if (bobPhase == 0)
                    {
                        bobStep = 1;
                    } else
                    if (bobPhase == 5)
                    {
                        bobStep = -1;
                    }
                }
                else if (variant == 1 && !disabled)
                {
                    // Variant 1 arms once it is inside the view. Five seconds later it flashes
                    // hurt every 2 * frameDelay ms, 300 ms with the constructor's 150. At seven
                    // seconds it removes itself with alarmed cleared, which lets destroy spawn its
                    // Vehicle.
                    if (alarmed)
                    {
                        if (lastTime - alarmStart > 5000L)
                        {
                            if (lastTime - lastShot > frameDelay * 2L)
                            {
                                lastShot = lastTime;
                                startHurt();
                            }
                            if (lastTime - alarmStart > 7000L)
                            {
                                alarmed = false;
                                remove();
                                return;
                            }
                        }
                    } else
                    if (posX > game.leftEdge && posX < game.rightEdge)
                    {
                        alarmStart = lastTime;
                        alarmed = true;
                    }
                }
            } else
            if (actorType == Item)
            {
                // Debris flies until it lands or stops, then is removed.
                applyMotion(velX, velY);
                if (onGround || velX == 0 && velY == 0)
                    remove();
            } else
            if (actorType == Pixel)
            {
                // The colour channels move toward their end values as health fades. Passing half
                // of velX and velY, which move then stores, halves the speed each tick while
                // gravity pulls down.
                colorR += colorRStep;
                colorG += colorGStep;
                colorB += colorBStep;
                health += healthStep;
                if (health <= 0)
                {
                    health = 0;
                    remove();
                }
                applyMotion(velX / 2, velY / 2);
            } else
            if (actorType == Explosion)
            {
                // Explosions move without gravity or tile checks, and subType 2 loses three
                // quarters of its horizontal speed each tick; animate removes them after their
                // last frame.
                posX += velX;
                posY += velY;
                if (subType == 2)
                    velX /= 4;
                animate();
            } else
            if (actorType == ScorePopup)
            {
                applyMotion(0, velY);
                health += healthStep;
                if (health <= 0)
                    remove();
            } else
            if (actorType == Mount)
            {
                // A Mount falls until it lands. It then stops, and unless disabled it replaces
                // linkedActor with a new Item2 of variant 3, placed 6000 right of it and height +
                // 4000 up, and marks itself variant 1.
                if (hasGravity)
                {
                    applyMotion(velX, velY);
                    if (onGround)
                    {
                        hasGravity = false;
                        velY = 0;
                        velX = 0;
                        if (!disabled)
                        {
                            if (linkedActor != null)
                                linkedActor.remove();
                            Trigger tr = new Trigger();
                            tr.x = posX + 6000;
                            tr.y = posY + height + 4000;
                            linkedActor = new Actor(tr, (byte) 3, (short) -1);
                            linkedActor.spawnTrigger = null;
                            variant = 1;
                        }
                    }
                } else
                {
                    applyMotion(0, 0);
                }
                // A disabled mount switches between frames 3 and 0 every 30 ms, puffs smoke, and
                // leaves 2000 ms after lastFrameTime.
                if (disabled)
                {
                    if (lastTime - lastShot > 30L)
                    {
                        alarmed = !alarmed;
                        lastShot = lastTime;
                        spawnBody(game, (byte) 2, posX + 4096, posY + 10000, velX >> 1, 2048, 15, 15, 255);
                    }
                    if (alarmed)
                        animIndex = 3;
                    else
                        animIndex = 0;
                    if (lastTime - lastFrameTime > 2000L)
                    {
                        disabled = false;
                        remove();
                    }
                }
            } else
            if (actorType != Weather)
            {
                // Other types except Weather take a zero move, so only gravity and collisions act
                // on them.
                applyMotion(0, 0);
            } else
            if (subType != 0 && subType != 1)
            {
                // Weather of subType 2 and above falls until it lands or stops.
                applyMotion(velX, velY);
                if (onGround || velY == 0)
                    remove();
            } else
            {
                // Drops of subType 0 and 1 move directly, without move, and are removed on leaving
                // the map, falling left of the view or stopping. A drop that sinks below the
                // surface of a slope tile is put onto it and removed; subType 1 does this only in
                // the column's ground row.
                posX += velX;
                posY += velY;
                int tX = posX / 16384;
                int tY = posY / 16384;
                if (tX < 0 || posX <= 0 || tX >= game.mapColumns - 1 || tY <= 0 || velY == 0 || posX < game.leftEdge)
                {
                    remove();
                } else
                if (tY < game.mapRows)
                {
                    byte type = tileMap[tX][tY];
                    if (type > 0)
                        if (slopeTiles[type])
                        {
                            int index = tileLevel[type];
                            int x = (posX - tX * 16384) >> 10;
                            int y = posY - tY * 16384;
                            int height = slopeTable[index][x];
                            if (y < height)
                            {
                                if (groundRows[tX] == tY || subType == 0)
                                {
                                    posY = slopeTable[index][x] + tY * 16384;
                                    remove();
                                }
                            }
                        }
                }
            }
        }
        catch (Exception e)
        {
            remove();
        }
    }
    
    /**
     * Adds gravity, chooses the opponents' list, calls move, then updates facing, animation and
     * zone. An actor whose x or y is negative, or whose right edge is past boundRight, is removed,
     * except an EnemyVehicle.
     */
    public void applyMotion(int vx, int vy)
    {
        if (posX >= 0 && posY >= 0 && posX + width <= boundRight || actorType == EnemyVehicle)
        {
            if (hasGravity)
            {
                // The vertical input is clamped at -15360, a fall of 15 pixels per tick.
                vy -= aimLevel;
                if (vy < -15360)
                    vy = -15360;
            }
            // Team 1 actors test against game.playerTrigger and all others against
            // game.enemyTrigger; a team 1 Item2 tests against game.shotTrigger instead.
            Trigger tr = null;
            if (team == 1)
                tr = game.playerTrigger;
            else
                tr = game.enemyTrigger;
            if (team == 1 && actorType == Item2)
                tr = game.shotTrigger;
            if (team == 1 && actorType == EnemyVehicle)
            {
                if (((Vehicle)this).vehicleType == 9)
                    tr = game.playerTrigger;
            }
            // grounded keeps the state before the move, so needsRefresh turns true only on the
            // move that landed the actor, and the zone is looked up again then.
            boolean grounded = false;
            if (vy <= 0)
                grounded = onGround;
            move(vx, vy, tr);
            needsRefresh = !grounded && onGround;
            // facing changes only when x changed; standing still keeps the last facing and clears
            // moving.
            if (posX - prevX > 0)
            {
                facing = 5;
                moving = true;
            } else
            if (prevX - posX > 0)
            {
                facing = 2;
                moving = true;
            } else
            {
                moving = false;
            }
            if (animated)
                animate();
            if (tracking)
            {
                if (zone == null)
                    needsRefresh = true;
                if (needsRefresh)
                {
                    needsRefresh = false;
                    zone = game.findTrigger(posX + halfWidth, posY);
                }
            }
        } else
        {
            remove();
        }
    }
    
    /**
     * Converts to pixels and flips y, because screen y grows downward: the bottom of the actor is
     * drawn at canvasHeight - y, offset by oX and oY. Vehicles and enemy vehicles are drawn even
     * when they are off screen horizontally.
     */
    public void paint(Graphics g, int oX, int oY)
    {
        int h = height >> 10;
        int w = width >> 10;
        int x = posX >> 10;
        int y = posY >> 10;
        if (x + oX > game.viewWidth || x + oX + w < 0)
            if (actorType != Vehicle && actorType != EnemyVehicle)
                return;
        if (actorType == Pixel)
        {
            // The channels are 8.8 fixed point. & 0xff00 keeps the whole part, already shifted by
            // 8, so colorR 65280 (255) lands on 0xff0000 and colorB's whole part is shifted down
            // to the low byte.
            g.setColor(0xff000000 | ((colorR & 0xff00) << 8) | colorG & 0xff00 | ((colorB & 0xff00) >> 8));
            g.fillRect(oX + x, oY + GameCanvas.canvasHeight - y - h, w, h);
        } else
        if (actorType == ScorePopup)
        {
            Sprite.drawNumber(g, "" + frameDelay, oX + x - 7, oY + GameCanvas.canvasHeight - y, 3);
        } else
        {
            byte frame = animIndex;
            int xs = oX + x;
            int ys = (oY + GameCanvas.canvasHeight) - y - h;
            if (actorType == Item2)
            {
                if (variant == 3)
                {
                    // Variant 3 draws frame 0 twice, 10 pixels apart, at its bob height, and
                    // returns.
                    sprites[0].draw(g, xs, ys + bobOffset + bobPhase - 5);
                    sprites[0].draw(g, xs, ys + bobOffset + bobPhase - 15);
                    return;
                }
                if (variant == 4)
                    Sprite.sprites[55][blinkOn ? 0 : 1].draw(g, xs + 4, ys - 6);
            }
            // Non-stationary actors with a sequence draw the frame from currentFrames, and the
            // others draw animIndex.
            if (!stationary && currentFrames != null)
                frame = currentFrames[frameIdx];
            // drawSpecial and drawSprites are empty hooks called before and after the body is
            // drawn.
            drawSpecial(g, xs, oY + GameCanvas.canvasHeight - y);
            if (actorType == Vehicle)
            {
                Vehicle car = (Vehicle)this;
                if (car.aiMode != 0)
                {
                    // seven sprites orbiting the vehicle
                    int s = oY + GameCanvas.canvasHeight - y;
                    // When aiMode is not 0, seven sprites circle the car's centre 51 degrees
                    // apart, starting at car.heading, so the ring covers 357 degrees at a radius
                    // of boostCharges pixels. Sheet 76 is used in aiMode 2 and sheet 68 otherwise.
                    // lapCount picks the first sprite and is wrapped into the sheet's range, and
                    // >> 10 undoes the 1024 scale of sin and cos.
                    int xt = oX + ((posX + halfWidth) >> 10);
                    int yt = s - (height >> 11) - 6;
                    int phase = car.heading;
                    int step = 51;
                    Sprite bodies[] = null;
                    if (car.aiMode == 2)
                        bodies = Sprite.sprites[76];
                    else
                        bodies = Sprite.sprites[68];
                    xt -= bodies[0].width >> 1;
                    yt -= bodies[0].height >> 1;
                    int numberOfBodies = bodies.length;
                    car.lapCount %= numberOfBodies;
                    int i = car.lapCount;
                    for (int count = 0; count < 7; count++)
                    {
                        int jx = (sin(phase) * car.boostCharges) >> 10;
                        int jy = (cos(phase) * car.boostCharges) >> 10;
                        bodies[i].draw(g, xt + jx, yt + jy);
                        i = ((i + 1) % numberOfBodies);
                        phase = ((phase + step) % 360);
                    }
                }
            }
            sprites[frame].draw(g, xs, ys + bobOffset);
            // An overlay frame is chosen by frameMap and drawn at its animTable offset from the
            // body.
            if (labelSprites != null)
                labelSprites[frameMap[frame]].draw(g, xs + animTable[frame][0], ys + animTable[frame][1]);
            
            // A base with health -1 shows a marker above it: frame 1 on playerBase and frame 0
            // otherwise.
            if (actorType == RoadMarker)
                if (variant == 2 && health == -1)
                {
                    Sprite markers[] = Sprite.sprites[30];
                    int markerIndex = 0;
                    if (this == game.playerBase)
                        markerIndex = 1;
                    markers[markerIndex].draw(g, xs + 12, (oY - 6) + GameCanvas.canvasHeight - y - markers[0].height);
                }
            drawSprites(g, xs, oY + GameCanvas.canvasHeight - y);
        }
    }
    public void drawSpecial(Graphics g, int x, int y)
    {
    }
    public void drawSprites(Graphics g, int x, int y)
    {
    }
    
    /**
     * Chooses the sequence from ground state, facing and motion, and advances one frame whenever
     * more than frameDelay ms have passed. Ending a sequence can trigger type-specific events:
     * removal, mode changes or smoke.
     */
    public void animate()
    {
        byte prevFrames[] = currentFrames;
        if (onGround)
        {
            animLoops = true;
            // skidding is set on every airborne tick, so the first ground tick puffs smoke while
            // blinkOn is set. If the model has a landing sequence and the actor has stopped
            // horizontally, that landing sequence plays once.
            if (skidding && blinkOn)
                spawnBody(game, (byte) 2, posX - velX + (facing != 2 ? halfWidth - 6144 : halfWidth), posY, -velX / 2, 2048, 1, 1, 255);
            if (skidding && frameGroups[4] != null && velX == 0)
            {
                skidding = false;
                currentFrames = facing != 2 ? frameGroups[5] : frameGroups[4];
            } else
            {
                skidding = false;
                if (facing == 2)
                {
                    if (moving)
                        currentFrames = frameGroups[0];
                    else
                        currentFrames = frameGroups[2];
                } else
                if (moving)
                    currentFrames = frameGroups[1];
                else
                    currentFrames = frameGroups[3];
            }
        } else
        {
            animLoops = false;
            skidding = true;
            if (velY > 0)
            {
                if (facing == 2)
                    currentFrames = frameGroups[6];
                else
                    currentFrames = frameGroups[8];
            } else
            if (facing == 2)
                currentFrames = frameGroups[7];
            else
                currentFrames = frameGroups[9];
        }
        // The hurt sequence overrides the others within turnDuration ms of startHurt, after which
        // hurt clears.
        if (hurt && lastTime - rivalTime < turnDuration && frameGroups[10] != null)
        {
            if (facing == 2)
                currentFrames = frameGroups[10];
            else
                currentFrames = frameGroups[11];
        } else
        if (hurt && lastTime - rivalTime > turnDuration)
            hurt = false;
        // A change of sequence restarts at frame 0 and resets the frame clock.
        if (currentFrames != prevFrames)
        {
            frameIdx = 0;
            lastFrameTime = lastTime;
        } else
        if (lastTime - lastFrameTime > frameDelay)
        {
            lastFrameTime = lastTime;
            frameIdx = (byte) (frameIdx + 1);
            // At the end, a looping sequence restarts (shots always loop), while a non-looping one
            // holds its last frame.
            if (frameIdx == currentFrames.length)
            {
                if (actorType == Shot)
                    animLoops = true;
                if (animLoops)
                {
                    frameIdx = 0;
                    if (skidding)
                        skidding = false;
                } else
                {
                    frameIdx--;
                }
                // End-of-sequence events: explosions leave, vehicleType 4 moves from mode 3 to 5
                // or from 4 to 2 with the matching frame group for its facing, and shots of kinds
                // 3, 5 and 6 leave after one pass.
                if (actorType == Explosion)
                    remove();
                if (actorType == VehicleBonus)
                {
                    Vehicle car = (Vehicle)this;
                    if (car.vehicleType == 4)
                        switch (car.mode)
                        {
                        case 3:
                            byte dir = facing == 2 ? (byte) 1 : 0;
                            car.mode = 5;
                            setFrameGroup(dir != 0 ? (byte) 17 : (byte) 18);
                            break;
                        case 4:
                            byte dir1 = facing == 2 ? (byte) 1 : 0;
                            car.mode = 2;
                            setFrameGroup(dir1 != 0 ? (byte) 19 : (byte) 20);
                            break;
                        }
                }
                if (actorType == Shot && (kind == 3 || kind == 5 || kind == 6))
                    remove();
            }
            else if (frameIdx == currentFrames.length - 1)
                if (actorType == Item2 && variant == 2)
                {
                    // Item2 variant 2 puffs smoke when a pass reaches its last frame; the puff's
                    // frames last 250 ms.
                    Actor actor = spawnBody(game, (byte) 2, posX + halfWidth - 2048, posY + height + 2048, 0, 2048, 5, 5, 255);
                    if (actor != null)
                        actor.frameDelay = 250L;
                }
        }
    }
    
    /**
     * Starts the hurt window that animate shows for turnDuration ms.
     */
    public void startHurt()
    {
        hurt = true;
        rivalTime = lastTime;
    }
    
    /**
     * Creates a 2×2 pixel particle at fixed-point x, y that fades from colour (rc, bc, cc) to (r,
     * g, b). Each tick, health drops by step and each channel moves by (end - start) * 256 / (255
     * / step). With step 30 the divisor is 8, so red going from 255 to 129 moves -4032 per tick
     * and reaches 129 after 8 ticks, while health runs out on the 9th tick. The speed is up to
     * giveX - 1 pixels either way across and 0 to giveY - 1 pixels up.
     */
    public static final void spawnParticle(GameMenu midlet, int x, int y, int giveX, int giveY, int rc, int bc, int cc, int r, int g, int b, int step)
    {
        int sx = x >> 10,
            sy = y >> 10;
        int w = 2,
            h = 2;
        // New particles stop at MAX_SPAWNS_FIRE live ones and are made only when the whole 2×2 box
        // lies inside the map.
        if (totalSpawns != MAX_SPAWNS_FIRE)
        {
            if (sx > 0 && sy > 0)
                if (sx + w < midlet.widthTiles && sy + h < midlet.heightTiles)
                {
                    totalSpawns++;
                    Actor actor = new Actor();
                    actor.init(Pixel, sx, sy, w, h, false);
                    actor.colorR = rc << 8;
                    actor.colorG = bc << 8;
                    actor.colorB = cc << 8;
                    actor.colorRStep = r - rc << 8;
                    actor.colorRStep = actor.colorRStep / (255 / step);
                    actor.colorGStep = g - bc << 8;
                    actor.colorGStep = actor.colorGStep / (255 / step);
                    actor.colorBStep = b - cc << 8;
                    actor.colorBStep = actor.colorBStep / (255 / step);
                    actor.healthStep = -step;
                    actor.velX = randomBelow(giveX) << 10;
                    actor.velY = randomBelow(giveY) << 10;
                    actor.velY = abs(actor.velY);
                    actor.trigger = midlet.effectTrigger;
                    actor.trigger.addChild(actor, null);
                    actor.actorType = Pixel;
                    actor.collides = false;
                    actor.stationary = true;
                }
        }
    }
    
    /**
     * Queues the actor on game.removeTrigger; destroy does the unlinking. Zeroing damage keeps a
     * queued shot from hurting anything else.
     */
    public void remove()
    {
        game.removeTrigger.addChild(this, null);
        damage = 0;
    }
    
    /**
     * Unlinks the actor from its list, then runs the aftermath for its type.
     */
    public void destroy()
    {
        if (trigger != null)
            trigger.removeChild(trigger.findChild(this));
        trigger = null;
        switch (actorType)
        {
        case Vehicle:
        case VehicleBonus:
        {
            Vehicle car = (Vehicle)this;
            // Breaks the two-way nearestCar link, so the other car can choose a new target.
            if (car.nearestCar != null)
            {
                car.nearestCar.canChooseTarget = true;
                car.nearestCar.nearestCar = null;
                car.nearestCar = null;
            }
            // A kind 2 car passes its centre to endTrigger and counts down and activates both
            // endTrigger and startTrigger, or, without an endTrigger, passes its centre to
            // startTrigger alone. A kind 0 car ends the round.
            if (car.kind == 2)
            {
                if (car.endTrigger != null)
                {
                    car.endTrigger.duration = posX + halfWidth;
                    car.endTrigger.originalDuration = posY + height / 2;
                    car.endTrigger.timer--;
                    car.endTrigger.activate();
                } 
                else
                {
                    car.startTrigger.duration = posX + halfWidth;
                    car.startTrigger.originalDuration = posY + height / 2;
                }
                car.startTrigger.timer--;
                car.startTrigger.activate();
            }
            else if (car.kind == 0)
                game.finishRound();
            break;
        }
        case Pixel:
            totalSpawns--;
            break;
        case Shot:
            // Shots whose health decayed below zero vanish without effect. Those ended by a hit, a
            // wall or a landing (health above 0), or by leaving the world (health 0), burst
            // according to their kind.
            if (health >= 0)
                switch (kind)
                {
                case 0:
                case 1:
                case 9:
                case 15:
                    // Kinds 0, 1, 9 and 15 make an explosion with the shot's health as drawconst,
                    // so a shot near the end of its life starts its puff later in the sequence,
                    // plus three particles.
                    spawnBody(game, (byte) 0, posX - velX / 2, posY, 0, 1024, 3, 3, health);
                    spawnParticle(game, posX + halfWidth, posY + height / 2, 20, 60, 255, 0, 60, 0, 0, 0, 40);
                    spawnParticle(game, posX + halfWidth, posY + height / 2, 20, 60, 255, 0, 60, 0, 0, 0, 40);
                    spawnParticle(game, posX + halfWidth, posY + height / 2, 20, 60, 255, 100, 100, 0, 0, 0, 60);
                    break;
                case 2:
                    spawnBody(game, (byte) 1, posX, posY, angle / 2, 3072, 3, 3, health - 30);
                    break;
                case 4:
                case 14:
                    // Kinds 4 and 14 split into four kind 5 blasts around the impact, each of
                    // which also spawns a kind 6. Parentless ones add debris and two more blasts
                    // higher up.
                    spawnProjectile(parent, game, (byte) 5, posX >> 10, posY >> 10, 0);
                    spawnProjectile(parent, game, (byte) 5, (posX >> 10) - 1, (posY >> 10) + 1, 0);
                    spawnProjectile(parent, game, (byte) 5, (posX >> 10) - 1, (posY >> 10) - 1, 0);
                    spawnProjectile(parent, game, (byte) 5, (posX >> 10) + 1, (posY >> 10) + 1, 0);
                    if (parent == null)
                    {
                        spawnObstacle(game, 1, posX, posY + 17000);
                        spawnObstacle(game, 1, posX, posY + 17000);
                        spawnObstacle(game, 1, posX, posY + 17000);
                        spawnProjectile(parent, game, (byte) 5, (posX >> 10) + 1, (posY >> 10) + 9, 0);
                        spawnProjectile(parent, game, (byte) 5, (posX >> 10) + 1, (posY >> 10) + 7, 0);
                    }
                    break;
                case 7:
                    // Kind 7 from a VehicleBonus splits into kind 6 blasts, and any other kind 7
                    // into kind 5 blasts. A parentless kind 7 sets game.alarm and costs a life,
                    // and the game ends with endState 4 when lives reach 0.
                    if (parent != null && parent.actorType == VehicleBonus)
                    {
                        spawnProjectile(parent, game, (byte)6, (posX >> 10), (posY >> 10), 0);
                        spawnProjectile(parent, game, (byte)6, (posX >> 10) - 1, (posY >> 10) + 1, 0);
                        spawnProjectile(parent, game, (byte)6, (posX >> 10) - 1, (posY >> 10) - 1, 0);
                        spawnProjectile(parent, game, (byte)6, (posX >> 10) + 1, (posY >> 10) + 1, 0);
                        break;
                    } 
                    spawnProjectile(parent, game, (byte)5, (posX >> 10), (posY >> 10), 0);
                    spawnProjectile(parent, game, (byte)5, (posX >> 10) - 1, (posY >> 10) + 1, 0);
                    spawnProjectile(parent, game, (byte)5, (posX >> 10) - 1, (posY >> 10) - 1, 0);
                    spawnProjectile(parent, game, (byte)5, (posX >> 10) + 1, (posY >> 10) + 1, 0);
                    if (parent == null)
                    {
                        game.alarm = true;
                        if (--game.lives <= 0)
                        {
                            game.gameOver = true;
                            game.endState = 4;
                        }
                    }
                    break;
                case 8:
                    spawnProjectile(parent, game, (byte)5, (posX >> 10), (posY >> 10), 0);
                    spawnProjectile(parent, game, (byte)5, (posX >> 10) - 1, (posY >> 10) + 1, 0);
                    spawnProjectile(parent, game, (byte)5, (posX >> 10) - 1, (posY >> 10) - 1, 0);
                    spawnProjectile(parent, game, (byte)5, (posX >> 10) + 1, (posY >> 10) + 1, 0);
                    break;
                }
            break;
        // Explosion and Item actors give back their spawnCount slot.
        case Explosion:
            spawnCount--;
            break;
        case Item:
            spawnCount--;
            spawnBody(game, (byte) 2, posX + 4096, posY, velX >> 1, 2048, 0, 0, 255);
            break;
        case Item2:
        {
            if (variant == 4)
                return;
            // Every variant except 3 bursts into three explosions and debris, kind 2 debris for
            // variant 1 and kind 1 otherwise.
            if (variant != 3)
            {
                int x = posX + halfWidth;
                int y = posY + (height >> 1);
                int velX = 512;
                spawnBody(game, (byte) 0, x, y, velX, 1024, 1, 8, 255);
                spawnBody(game, (byte) 0, x, y, -velX, 1024, 2, 8, 255);
                spawnBody(game, (byte) 0, x, y, velX, 1024, 3, 8, 200);
                if (variant != 1)
                {
                    spawnObstacle(game, 1, x, y);
                    spawnObstacle(game, 1, x, y);
                }
                if (variant == 1)
                {
                    spawnObstacle(game, 2, x, y);
                    spawnObstacle(game, 2, x, y);
                
                    // Variant 1 stays as a wreck: disabled, frame group 2, no collisions, and
                    // linked back into game.itemTrigger after the unlink above. If it was not
                    // alarmed, its trigger spawns a team 1 Vehicle at its position, and the method
                    // returns before the trigger activation below.
                    disabled = true;
                    setFrameGroup((byte) 2);
                    collides = false;
                    trigger = game.itemTrigger;
                    trigger.addChild(this, null);
                    
                    if (!alarmed)
                    {
                        if (spawnTrigger != null)
                        {
                            Vehicle car = new Vehicle(spawnTrigger, null, (byte) 3, (byte) 2, posX, posY, game.enemyTrigger);
                            car.team = 1;
                            spawnTrigger.timer = 1;
                            spawnTrigger.child = null;
                            spawnTrigger = null;
                        }
                        return;
                    }
                }
            }
            // Otherwise spawnTrigger receives the centre in minX and minY and is activated once.
            if (spawnTrigger != null)
            {
                spawnTrigger.timer = 0;
                spawnTrigger.minX = posX + halfWidth;
                spawnTrigger.minY = posY + height / 2;
                spawnTrigger.child = null;
                spawnTrigger.activate();
                spawnTrigger = null;
            }
            break;
        }
        // A collected pickup counts down its trigger and activates it.
        case Pickup:
            if (spawnTrigger != null)
            {
                spawnTrigger.timer--;
                spawnTrigger.activate();
                spawnTrigger = null;
            }
            break;
        case Weather:
        {
            // Each weather drop is replaced: subType 0 by a new level 0 drop and any other by a
            // level 1 drop. A subType 0 drop ending inside the view splashes three particles.
            if (subType == 0)
            {
                spawnWeather(game, 0);
                if (posX >= game.leftEdge && posX <= game.rightEdge)
                {
                    spawnParticle(game, posX, posY, 20, 30, 255, 255, 255, 30, 30, 128, 30);
                    spawnParticle(game, posX, posY, 20, 30, 255, 255, 255, 30, 30, 128, 30);
                    spawnParticle(game, posX, posY, 20, 30, 255, 255, 255, 30, 30, 128, 30);
                } 
            }
            else
                spawnWeather(game, 1);
            break;
        }
        case Mount:
        {
            // Destroying a mount knocks out the player car if that car has a companion. It then
            // runs ten rounds of two explosions and four debris pieces, all limited by spawnCount.
            if (game.playerCar.hasCompanion)
                onCarHit(game.playerCar);
            int x = posX + halfWidth;
            int y = posY + (height >> 1);
            int size = 10;
            for (int i = 0; i < size; i++)
            {
                int randX = randomBelow(halfWidth);
                int randY = randomBelow(height >> 1);
                int scale = 8000;
                int velX = randomBelow(scale);
                int velY = randomBelow(scale);
                spawnBody(game, (byte) 0, x + randX, y + randY, velX, velY, 0, 0, 255);
                randX = randomBelow(halfWidth);
                randY = randomBelow(height >> 1);
                velX = randomBelow(scale);
                velY = randomBelow(scale);
                spawnBody(game, (byte) 0, x + randX, y + randY, velX, velY, 0, 0, 255);
                spawnObstacle(game, 1, x, y);
                spawnObstacle(game, 1, x, y);
                spawnObstacle(game, 1, x, y);
                spawnObstacle(game, 1, x, y);
            }
            break;
        }
        case EnemyVehicle:
        {
            int x = posX + halfWidth;
            int y = posY + (height >> 1);
            health = -2;
            ((Vehicle) this).phase = -1;
            // The boss counts at double size, so its debris spreads further; width and height stay
            // doubled on the actor afterwards.
            if (this == game.bossActor)
            {
                x = posX;
                width *= 2;
                height *= 2;
                halfWidth *= 2;
            }
            for (int i = 0; i < 10; i++)
            {
                spawnBody(game, (byte) 0, x + randomBelow(halfWidth), y + randomBelow(height >> 1), randomBelow(8000), randomBelow(8000), 0, 0, 255);
                spawnBody(game, (byte) 1, x + randomBelow(halfWidth), y + randomBelow(height >> 1), randomBelow(8000), randomBelow(8000), 0, 0, 255);
                spawnObstacle(game, 2, x, y);
                spawnObstacle(game, 2, x, y);
                spawnObstacle(game, 2, x, y);
                spawnObstacle(game, 2, x, y);
            }
            // Destroying any EnemyVehicle ends the round.
            game.finishRound();
            break;
        }
        }
    }
    /**
     * Same as the full spawnBody with force false, so it respects the 50-effect cap.
     */
    public static final Actor spawnBody(GameMenu m, byte variant, int px, int py, int vx, int vy, int w, int h, int drawconst)
    {
        return spawnBody(m, variant, px, py, vx, vy, w, h, drawconst, false);
    }
    
    /**
     * Creates an explosion-type effect at fixed-point px, py, offset by randomBelow of the spread
     * in pixels. Variant 0 is a blast (sheet 28), 1 a directional blast (sheet 27, sequence chosen
     * by the sign of vx) and 2 smoke (sheet 77). drawconst 0..255 picks the starting frame, lower
     * values starting later: with 8 frames, 200 starts at frame 1 and 140 at frame 3. force
     * bypasses the cap but still counts, and null is returned when capped.
     */
    public static final Actor spawnBody(GameMenu midlet, byte variant, int px, int py, int vx, int vy, int spreadX, int spreadY, int drawconst, boolean force)
    {
        if (spawnCount >= MAX_SPAWNS_BODY && !force)
            return null;
        spawnCount++;
        Actor actor = new Actor();
        int w = 0,
            h = 0;
        int x = px >> 10,
            y = py >> 10;
        // A spread of 0 becomes 2, so randomBelow gives -1..1 pixels.
        if (spreadX == 0)
            spreadX = 2;
        if (spreadY == 0)
            spreadY = 2;
        int randX = x + randomBelow(spreadX);
        int randY = y + randomBelow(spreadY);
        actor.hasGravity = false;
        actor.collides = false;
        actor.subType = variant;
        actor.animated = true;
        actor.velX = vx;
        actor.velY = vy;
        switch (variant)
        {
        case 0:
            actor.frameDelay = 70L;
            actor.sprites = Sprite.sprites[28];
            actor.setFrameGroup((byte) 4);
            w = 16;
            h = 16;
            break;
        case 1:
            actor.frameDelay = 70L;
            actor.sprites = Sprite.sprites[27];
            if (vx > 0)
                actor.setFrameGroup((byte) 6);
            else
                actor.setFrameGroup((byte) 5);
            w = 16;
            h = 16;
            break;
        case 2:
            actor.frameDelay = 70L;
            actor.sprites = Sprite.sprites[77];
            actor.setFrameGroup((byte) 7);
            h = 6;
            w = 8;
            break;
        }
        if (drawconst > 255)
            drawconst = 255;
        if (drawconst < 0)
            drawconst = 0;
        actor.frameIdx = (byte) (((255 - drawconst) * actor.currentFrames.length) >> 8);
        // subType keeps the variant, and subtracting h / 2 centres the box vertically on the
        // point.
        actor.init(Explosion, randX, randY - h / 2, w, h, false);
        actor.trigger = midlet.effectTrigger;
        actor.trigger.addChild(actor, null);
        return actor;
    }
    
    /**
     * Adds a weather drop above the world, at y = 1.5 * boundBottom and an x within half the
     * view's span of the view's middle, retrying when x falls outside the world. Level 0 falls
     * straight at 6000 to 8999 per tick. Level 1 starts at rivalBase plus rivalOffset and half a
     * view further right, also drifts left by up to 9 pixels per tick, and uses frame 1 when its
     * sideways speed is beyond 5000.
     */
    public static final void spawnWeather(GameMenu midlet, int level)
    {
        Actor actor = new Actor();
        int w = midlet.rightEdge, 
            e = midlet.leftEdge;
        int baseX = ((w + e) >> 1) + randomBelow(w - e >> 1),
            baseY = boundBottom + (boundBottom >> 1);
        int x = baseX >> 10;
        if (x < 0 || x >= boundRight)
        {
            spawnWeather(midlet, level);
            return;
        }
        int y = baseY >> 10;
        x += randomBelow(5);
        if (level == 0)
        {
            actor.hasGravity = false;
            actor.collides = false;
            actor.animated = false;
            actor.velX = 0;
            actor.velY = randomBelow(3000);
            if (actor.velY > 0)
                actor.velY = -actor.velY;
            actor.velY = actor.velY - 6000;
            actor.aimLevel = 0;
            actor.healthStep = 0;
            actor.stationary = true;
            actor.sprites = Sprite.sprites[86];
            actor.animIndex = 0;
            actor.init(Weather, x, y, 1, 7, false);
        } 
        else
        {
            int py = (midlet.rivalBase >> 10);
            py += midlet.rivalOffset;
            actor.hasGravity = false;
            actor.collides = false;
            actor.animated = false;
            actor.stationary = true;
            actor.velX = randomBelow(10) << 10;
            actor.velY = randomBelow(3000);
            if (actor.velY > 0)
                actor.velY = -actor.velY;
            if (actor.velX > 0)
                actor.velX = -actor.velX;
            actor.velY = actor.velY - 6000;
            x += midlet.viewWidth / 2;
            actor.aimLevel = 0;
            actor.healthStep = 0;
            actor.sprites = Sprite.sprites[78];
            if (actor.velX < -5000)
                actor.animIndex = 1;
            actor.init(Weather, x, py, 3, 3, false);
        }
        actor.trigger = midlet.decorTrigger;
        actor.trigger.addChild(actor, null);
        actor.subType = (byte) level;
    }
    
    /**
     * Places a marker 10 pixels left of the point and links it into itemTrigger with health -1, so
     * damage never changes it. Variants below 3 use sheet 64 (frame 0 for variant 0, frame 1
     * otherwise), and variant 3 uses sheet 30. onHit and tick treat variant 1 as a control point,
     * 2 as a base and 3 as a dropped marker.
     */
    public static final Actor spawnTarget(GameMenu midlet, int variant, int px, int py)
    {
        Actor actor = new Actor();
        actor.animated = false;
        if (variant < 3)
        {
            actor.sprites = Sprite.sprites[64];
            actor.animIndex = (byte) (variant != 0 ? 1 : 0);
            actor.init(RoadMarker, (px >> 10) - 10, py >> 10, 32, 13, false);
            actor.bobOffset = 4;
        } 
        else
        {
            actor.sprites = Sprite.sprites[30];
            actor.animIndex = 0;
            actor.init(RoadMarker, (px >> 10) - 10, py >> 10, 16, 20, false);
        }
        actor.trigger = midlet.itemTrigger;
        actor.trigger.addChild(actor, null);
        actor.tracking = true;
        actor.variant = (byte) variant;
        actor.ensureTarget();
        actor.health = -1;
        return actor;
    }
    
    /**
     * Creates an 8-pixel square piece of debris (type Item) near the point, off by -4..4 pixels
     * and limited by spawnCount. randomBelow(4) << 10 is at most 3072, always below 5120, so velY
     * becomes 5120 minus it, 2048 to 8192 upward; across it gets -5..5 pixels. Variants 1 and 2
     * pick one of two frames of sheet 22 (frames 2 and 3 for variant 2), and variants 3 and 4 use
     * frames 1 and 0 of sheet 35.
     */
    public static final Actor spawnObstacle(GameMenu midlet, int variant, int px, int py)
    {
        if (spawnCount >= MAX_SPAWNS_OBSTACLE)
            return null;
        spawnCount++;
        Actor actor = new Actor();
        int x = px >> 10,
            y = py >> 10;
        int randX = randomBelow(5), 
            randY = randomBelow(5);
        x += randX;
        y += randY;
        actor.collides = false;
        actor.animated = false;
        actor.velX = randomBelow(6) << 10;
        actor.velY = randomBelow(4) << 10;
        actor.healthStep = 0;
        if (actor.velY < 5120)
            actor.velY = 5120 + -actor.velY;
        switch (variant)
        {
        case 1:
        case 2:
            actor.sprites = Sprite.sprites[22];
            actor.animIndex = (byte) randomPositive(2);
            actor.animIndex += (variant != 1 ? (byte) 2 : (byte) 0);
            break;
        case 3:
        case 4:
            actor.sprites = Sprite.sprites[35];
            actor.animIndex = (byte) (variant != 3 ? 0 : 1);
            break;
        default:
            actor.sprites = Sprite.sprites[35];
            actor.animIndex = 0;
            break;
        }
        int size = 8;
        actor.init(Item, x, y - size / 2, size, size, false);
        actor.trigger = midlet.effectTrigger;
        actor.trigger.addChild(actor, null);
        return actor;
    }
    
    /**
     * Creates a shot of kind variant at a pixel position, taking the parent's team, or team 0
     * without a parent. The team argument only sets direction: team 1 negates angle, shifts the
     * shot left by its width and picks sequence 2, otherwise sequence 3 is used. A shot starting
     * at x ≤ 0, below the bottom or past widthTiles is not added. Shots from actors in
     * playerTrigger go to shotTrigger, parentless ones too, and all others to bulletTrigger.
     */
    public static final void spawnProjectile(Actor parent, GameMenu midlet, byte variant, int px, int py, int team)
    {
        Actor actor = new Actor();
        actor.parent = parent;
        actor.kind = variant;
        actor.animated = true;
        if (parent != null)
            actor.team = parent.team;
        else
            actor.team = 0;
        int w = 0,
            h = 0;
        if (parent != null && parent == midlet.playerCar)
        {
            actor.scoreIndex = ((Vehicle)parent).itemType;
            shotCounts[actor.scoreIndex] = (shotCounts[actor.scoreIndex] + 1);
        }
        switch (variant)
        {
        case 0:
            actor.hasGravity = false;
            actor.damage = 30;
            actor.angle = 10240;
            actor.tilt = 0;
            actor.sprites = Sprite.sprites[15];
            actor.setFrameGroup((byte) 23);
            w = 13;
            h = 4;
            actor.healthStep = -20;
            break;
        case 1:
            actor.hasGravity = false;
            actor.damage = GameMenu.fastMode ? 900 : 20;
            actor.angle = 10240;
            actor.tilt = 0;
            actor.sprites = Sprite.sprites[16];
            actor.setFrameGroup((byte) 24);
            w = 13;
            h = 4;
            actor.healthStep = -20;
            break;
        case 2:
            actor.hasGravity = false;
            actor.damage = 45;
            actor.angle = 10240;
            actor.tilt = 0;
            actor.sprites = Sprite.sprites[17];
            actor.setFrameGroup((byte) 25);
            w = 13;
            h = 4;
            py--;
            actor.healthStep = -20;
            break;
        case 3:
            actor.explosive = true;
            actor.hasGravity = false;
            actor.damage = 5;
            actor.angle = 7168;
            actor.tilt = 0;
            actor.sprites = Sprite.sprites[28];
            actor.setFrameGroup((byte) 26);
            w = 16;
            h = 16;
            py += 4;
            if (team == 1)
                px += 3;
            else
                px -= 3;
            actor.healthStep = 0;
            actor.frameDelay = 50L;
            actor.keepAlive = false;
            break;
        case 4:
            actor.damage = 50;
            actor.angle = 6144;
            if (parent == null)
                actor.angle = 2048;
            actor.tilt = 7168;
            actor.velY = 7168;
            actor.sprites = Sprite.sprites[34];
            actor.setFrameGroup((byte) 27);
            if (team == 1)
                actor.currentFrames = actor.frameGroups[0];
            else
                actor.currentFrames = actor.frameGroups[1];
            w = 8;
            h = 8;
            actor.healthStep = 0;
            break;
        case 5:
        case 6:
            actor.explosive = true;
            // Kind 5 spawns a kind 6 at the same spot; kind 6 adds two particles and uses 50 ms
            // frames with a parent or 200 ms without. Traced through randomBelow: kind 5 gets
            // angle -1024..1024 and tilt 0..2048, kind 6 angle -4096..4096 and tilt -1024..3072.
            int maxAngle = 2;
            int maxTilt = 2;
            actor.frameDelay = 150L;
            if (variant == 6)
            {
                if (parent != null)
                    actor.frameDelay = 50L;
                else
                    actor.frameDelay = 200L;
                maxAngle = 5;
                maxTilt = 3;
                spawnParticle(midlet, px << 10, py << 10, 60, 60, 255, 255, 0, 129, 129, 129, 30);
                spawnParticle(midlet, px << 10, py << 10, 60, 60, 255, 0, 0, 129, 129, 129, 30);
            }
            else
                spawnProjectile(parent, midlet, (byte) 6, px, py, 0);
            actor.hasGravity = false;
            actor.damage = 1;
            actor.angle = randomBelow(maxAngle) << 10;
            actor.tilt = (randomBelow(maxTilt) + maxTilt / 2) << 10;
            actor.sprites = Sprite.sprites[28];
            actor.setFrameGroup((byte) 28);
            w = 16;
            h = 16;
            actor.healthStep = 0;
            actor.keepAlive = false;
            break;
        case 7:
            actor.hasGravity = false;
            if (parent != null && parent.actorType == VehicleBonus)
                actor.damage = 20;
            else
                actor.damage = 50;
            actor.angle = 7168;
            actor.tilt = 0;
            actor.sprites = Sprite.sprites[69];
            actor.setFrameGroup((byte) 29);
            w = 8;
            h = 8;
            actor.healthStep = 0;
            break;
        case 8:
            actor.damage = 60;
            if (parent != null && parent.actorType == EnemyVehicle)
                actor.angle = randomPositive(6) + 4 << 10;
            else
                actor.angle = 6144;
            actor.tilt = 3548;
            actor.velY = 3548;
            actor.sprites = Sprite.sprites[19];
            actor.setFrameGroup((byte) 30);
            w = 8;
            h = 8;
            actor.healthStep = 0;
            break;
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
            // Kinds 9 to 13 take row variant - 9 of the particle tables and then become kind 9 for
            // tick. Variant 9, for example, gets damage 10, a speed of 4096 and health -15 per
            // tick, lasting 17 ticks from 255.
            int n = variant - 9;
            actor.hasGravity = false;
            actor.damage = particleLife[n];
            actor.angle = particleSpeed[n] << 10;
            actor.tilt = 0;
            actor.sprites = Sprite.sprites[25];
            actor.setFrameGroup((byte) 21);
            w = 6;
            h = 6;
            actor.healthStep = particleStep[n];
            actor.kind = 9;
            actor.frameDelay = 100L;
            break;
        case 14:
            actor.damage = 15;
            actor.angle = 6144;
            actor.tilt = 10240;
            actor.velY = 10240;
            // A kind 14 shot fired by an EnemyVehicle lobs lower and uses up one of the parent's
            // turnState.
            if (parent != null && parent.actorType == EnemyVehicle)
            {
                actor.angle = 6144;
                actor.tilt = 6144;
                actor.velY = 6144;
                ((Vehicle)parent).turnState--;
            }
            actor.sprites = Sprite.sprites[26];
            actor.setFrameGroup((byte) 22);
            w = 8;
            h = 8;
            actor.healthStep = 0;
            actor.frameDelay = 150L;
            break;
        case 15:
            actor.damage = 45;
            actor.sprites = Sprite.sprites[72];
            actor.animIndex = 5;
            w = 8;
            h = 8;
            actor.healthStep = -1;
            actor.tilt = -500;
            actor.animated = false;
            break;
        }
        actor.frameIdx = 0;
        if (actor.frameGroups != null)
        {
            actor.currentFrames = actor.frameGroups[3];
            if (team == 1)
            {
                px -= w;
                actor.angle = -actor.angle;
                actor.currentFrames = actor.frameGroups[2];
            }
        }
        if (px <= 0 || py + h / 2 <= 0 || px + w >= midlet.widthTiles)
            return;
        actor.init(Shot, px, py - h / 2, w, h, false);
        if (parent != null)
        {
            actor.trigger = parent.trigger == midlet.playerTrigger ? midlet.shotTrigger : midlet.bulletTrigger;
        } 
        else
        {
            actor.trigger = midlet.shotTrigger;
        }
        actor.trigger.addChild(actor, null);
        // Shots from vehicles in aiMode 1 deal four times the damage.
        if (parent != null && parent.actorType == Vehicle && ((Vehicle)parent).aiMode == 1)
            actor.damage *= 4;
    }
    
    /**
     * Adds damage (negative values hurt) to health, clamped to 0..maxHealth. For vehicles it first
     * books damageTaken and the shooter's damageDealt, and game.playerCar ignores everything while
     * GameScreen.invulnerable is set. Actors with health -1 are left unchanged. onDestroyed runs
     * only when health actually changes, so health 30 hit for -45 becomes 0 once, and a car
     * already at 0 does not die again.
     */
    public void applyDamage(int damage, boolean forward, Actor attacker)
    {
        if (actorType == Vehicle)
        {
            if (GameScreen.invulnerable && this == game.playerCar)
                return;
            Vehicle car = (Vehicle)this;
            if (damage < 0)
                car.damageTaken -= damage;
            if (attacker != null && attacker.actorType == Shot && attacker.parent != null && attacker.parent.actorType == Vehicle)
                ((Vehicle)attacker.parent).damageDealt -= damage;
        }
        if (health == -1)
            return;
        int health = this.health + damage;
        if (health < 0)
            health = 0;
        else if (health > maxHealth)
            health = maxHealth;
        if (damage < 0 && forward)
            startHurt();
        if (health != this.health)
        {
            this.health = health;
            onDestroyed(attacker);
        }
    }
    
    /**
     * Acts only when health has reached 0. It awards points for kills made by the player car's
     * shots, with scoreTable indexed by vehicleType and stage, then plays the death for the
     * actor's type.
     */
    public void onDestroyed(Actor attacker)
    {
        if (health == 0)
        {
            if (attacker != null && attacker.actorType == Shot && attacker.parent == game.playerCar)
            {
                if (actorType == VehicleBonus)
                {
                    Vehicle car = (Vehicle)this;
                    pendingScore += scoreTable[car.vehicleType][car.stage];
                } 
                else
                if (actorType == Item2)
                {
                    if (variant == 0)
                    {
                        pendingScore += 100L;
                        spawnEffect(posX + halfWidth, posY + (height >> 1), 100, -10);
                    } 
                    else
                    if (variant == 2)
                    {
                        pendingScore += 250L;
                        spawnEffect(posX + halfWidth, posY + (height >> 1), 250, -10);
                    }
                } 
                else if (actorType == EnemyVehicle)
                {
                    Vehicle car = (Vehicle) this;
                    if (car.vehicleType == 7)
                        pendingScore += 12000L;
                    else if (car.vehicleType == 8)
                        pendingScore += 150000L;
                }
            }
            if (actorType == Mount)
            {
                remove();
            } 
            else
            if (actorType == VehicleBonus)
            {
                Vehicle car = (Vehicle)this;
                if (car.kind == 3)
                {
                    onCarHit(car);
                    return;
                }
                remove();
                // vehicleSound[type] chooses the wreck: 0 or 2 gives blast variant 0 and any other
                // value the directional variant 1. Values above 1 add six debris pieces, kind 1
                // for 2 and kind 2 otherwise, so type 4, with value 3, gives directional blasts
                // and kind 2 debris.
                byte i = vehicleSound[((Vehicle)this).vehicleType];
                byte variant = 0;
                if (i != 0 && i != 2)
                    variant = 1;
                int x = posX + halfWidth;
                int y = posY + (height >> 1);
                int vx = 512;
                // The blasts drift against the direction the vehicle faced.
                if (facing == 5)
                    vx = -vx;
                spawnBody(game, variant, x, y, vx, 1024, 1, 8, 255);
                spawnBody(game, variant, x, y, vx, 1024, 2, 8, 255);
                spawnBody(game, variant, x, y, vx, 1024, 3, 8, 200);
                if (i > 1)
                {
                    spawnObstacle(game, i != 2 ? 2 : 1, x, y);
                    spawnObstacle(game, i != 2 ? 2 : 1, x, y);
                    spawnObstacle(game, i != 2 ? 2 : 1, x, y);
                    spawnObstacle(game, i != 2 ? 2 : 1, x, y);
                    spawnObstacle(game, i != 2 ? 2 : 1, x, y);
                    spawnObstacle(game, i != 2 ? 2 : 1, x, y);
                }
            } 
            else if (actorType == Vehicle)
            {
                Vehicle car = (Vehicle)this;
                onCarHit(car);
                car.deaths++;
                if (attacker != null && attacker.actorType == Shot && attacker.parent != null && 
                    attacker.parent.actorType == Vehicle)
                    ((Vehicle)attacker.parent).kills++;
                // In gameMode 1 a dead car drops its weapon as a pickup. itemSounds turns itemType
                // into the pickup index, and frameLimit rides along as bobPhase, the setWeapon
                // argument.
                if (GameMenu.gameMode == 1 && car.itemType != 0)
                    new Actor(car.posX >> 10, car.posY >> 10, -car.velX >> 10, car.velY >> 11, itemSounds[car.itemType], (byte) car.frameLimit);
            }
            else if (actorType == Item2)
                remove();
            else if (actorType == EnemyVehicle)
            {
                int x = posX + halfWidth;
                int y = posY + (height >> 1);
                ((Vehicle) this).phase = -1;
                // Three small puffs; destroy makes the larger effect.
                for (int i = 0; i < 3; i++)
                {
                    int randX = randomBelow(halfWidth);
                    int randY = randomBelow(height >> 1);
                    int velX = randomBelow(2000);
                    int velY = randomBelow(2000);
                    spawnBody(game, (byte) 0, x + randX, y + randY, velX, velY, 0, 0, 255);
                }
            }
        }
    }
    
    /**
     * Knocks a car out once, since stage 1 stops any repeat. This actor's direction (2 after a
     * leftward shot) picks the spin or burn frames, the facing and the side the car flies to. A
     * car carrying a marker (onTrack) drops it as a new spawnTarget of variant 3, which becomes
     * playerItem or enemyItem, and one piece of debris flies off. The player car knocked out while
     * game.bonusObject exists drops a pickup of index 3.
     */
    public void onCarHit(Vehicle car)
    {
        if (car.stage != 1)
        {
            car.initDefaults();
            car.stage = 1;
            car.currentFrames = direction != 2 ? spinFrames : burnFrames;
            if (direction != 2)
                car.facing = 2;
            else
                car.facing = 5;
            car.animIndex = 0;
            car.animated = false;
            car.frameIdx = 0;
            car.collides = false;
            car.velY = car.throttle;
            car.velX = (direction == 2 ? -1 : 1) * car.steerAngle;
            game.stopSound();
            if (car.onTrack)
            {
                car.onTrack = false;
                Actor a = spawnTarget(game, 3, car.posX, car.posY);
                a.velY = car.throttle;
                a.velX = (car.direction == 2 ? -1 : 1) * car.steerAngle / 2;
                if (car.team == 0)
                   game.playerItem = a;
                else
                {
                    game.enemyItem = a;
                    a.animIndex = 1;
                }
            }
            car.animState = 0;
            Actor a = spawnObstacle(game, direction == 2 ? 3 : 4, posX, posY + 3000);
            if (a != null)
            {
                a.velX = car.velX + (direction == 2 ? -1 : 1) * 2000;
                a.velY = car.velY + 2000;
            }
            if (this == game.car3)
                game.roundIndex = 0;
            if (this == game.playerCar)
                if (game.bonusObject != null)
                    new Actor(posX >> 10, posY >> 10, 0, 0, (byte) 3, (byte) 30);
        }
    }
    
    /**
     * Approximate distance between the two actors' positions, in the same units as those
     * positions.
     */
    public static int distance(Actor a, Actor b)
    {
        int dX = a.posX - b.posX,
            dY = a.posY - b.posY;
        return approxDistance(dX, dY);
    }
    
    /**
     * Octagonal approximation without a square root: (1007 * max + 441 * min) / 1024, minus 40 *
     * max / 1024 when max is less than 16 times min, rounded. Raw 3 and 4: 4028 + 1323 - 160 + 512
     * = 5703, and 5703 >> 10 = 5. Raw 10000 and 0 gives 9834, so straight lines read about 1.7
     * percent short.
     */
    public static int approxDistance(int dX, int dY)
    {
        if (dX < 0)
            dX = -dX;
        if (dY < 0)
            dY = -dY;
        int min = dX,
            max = dY;
        if (dX >= dY)
        {
            min = dY;
            max = dX;
        }
        int dist = (1007 * max + 441 * min) - ((max < (min << 4)) ? (40 * max) : 0);
        dist += 512; // round to nearest
        return dist >> 10;
    }
    
    /**
     * Angles are whole degrees and must not be negative, since % keeps the sign. Results are
     * scaled by 1024: cos(120) is -trigTable[30], which is -512.
     */
    public static int cos(int angle)
    {
        angle %= 360;
        if (angle < 180)
        {
            if (angle > 90)
                return -trigTable[angle - 90];
            else
                return trigTable[90 - angle];
        }
        angle -= 180;
        if (angle > 90)
            return trigTable[angle - 90];
        else
            return -trigTable[90 - angle];
    }
    
    /**
     * Same folding as cos: sin(120) is trigTable[60], 887, and sin(200) is -trigTable[20], -350.
     */
    public static int sin(int angle)
    {
        angle %= 360;
        if (angle < 180)
        {
            if (angle > 90)
                return trigTable[180 - angle];
            else
                return trigTable[angle];
        }
        angle -= 180;
        if (angle > 90)
            return -trigTable[180 - angle];
        else
            return -trigTable[angle];
    }
    
    /**
     * Looks up the zone only when none is set yet.
     */
    public void ensureTarget()
    {
        if (zone == null)
            zone = game.findTrigger(posX, posY);
    }
    
    /**
     * Reads the shared tables from stream in a fixed order: a count and four shorts per entry; a
     * group count with, per group, a type byte and five records of three bytes, five shorts and
     * two bytes; then a count, nine palette bytes, and per group a count followed by that many
     * byte arrays, each with five unsigned bytes. A first count of 3, for example, reads 12
     * shorts. Counts are signed bytes, so they must stay within 0..127.
     */
    public static final void readTables(DataInputStream stream) throws Exception
    {
        byte length = stream.readByte();
        specialCarProperties = new short[4 * length];
        
        for (int i=0; i<length * 4; i++)
            specialCarProperties[i] = stream.readShort();
        
        byte groups = stream.readByte();
        groupTypes = new byte[groups];
        groupBytes = new byte[groups][5][5];
        groupShorts = new short[groups][5][5];
        for (int i=0; i<groups; i++)
        {
            groupTypes[i] = stream.readByte();
            for (int j=0; j<5; j++)
            {
                groupBytes[i][j][0] = stream.readByte();
                groupBytes[i][j][1] = stream.readByte();
                groupBytes[i][j][2] = stream.readByte();
                groupShorts[i][j][0] = stream.readShort();
                groupShorts[i][j][1] = stream.readShort();
                groupShorts[i][j][2] = stream.readShort();
                groupShorts[i][j][3] = stream.readShort();
                groupShorts[i][j][4] = stream.readShort();
                groupBytes[i][j][3] = stream.readByte();
                groupBytes[i][j][4] = stream.readByte();
            }
        }
        
        length = stream.readByte();
        for (int i = 0; i < 9; i++)
            tilePalette[i] = stream.readByte();
        tileTables = new byte[length][][];
        tileValues = new short[length][][];
        for (int i=0; i<length; i++)
        {
            byte group = stream.readByte();
            tileTables[i] = new byte[group][];
            tileValues[i] = new short[group][5];
            for (int j=0; j<group; j++)
            {
                tileTables[i][j] = Trigger.readBytes(stream);
                for (int k=0; k<5; k++)
                {
                    tileValues[i][j][k] = (short) stream.readByte();
                    // stored as unsigned bytes
                    if (tileValues[i][j][k] < 0)
                        tileValues[i][j][k] += 256;
                }
            }
        }
    }
    
    /**
     * Ends a round: folds the per-weapon counts and pendingScore into the totals and clears them,
     * moves GameMenu.roundBonus into roundScore, and copies the player car's and the game's
     * counters into the stat fields.
     */
    public static final void accumulateStats(GameMenu midlet)
    {
        for (int i=0; i<7; i++)
        {
            totalShotCounts[i] += shotCounts[i];
            totalHitCounts[i] += hitCounts[i];
            shotCounts[i] = hitCounts[i] = 0;
        }
        totalScore += pendingScore;
        pendingScore = 0;
        roundScore += GameMenu.roundBonus;
        GameMenu.roundBonus = 0;
        statDamageTaken = midlet.playerCar.damageTaken;
        statDamageDealt = midlet.playerCar.damageDealt;
        statPlayerKills = midlet.playerCar.kills;
        statPlayerDeaths = midlet.playerCar.deaths;
        statCoins = midlet.coins;
        statShots = midlet.shots;
        statKills = midlet.kills;
        statHits = midlet.hits;
    }
    
    /**
     * Clears the totals for a new game; the per-round counts and pendingScore are left unchanged.
     */
    public static final void resetStats()
    {
        for (int i=0; i<7; i++)
            totalShotCounts[i] = totalHitCounts[i] = 0;
        totalScore = roundScore = 0;
    }
    
    /**
     * Sum of the current round's hits or shots over all seven weapons.
     */
    public static final long sumCounts(boolean hits)
    {
        int src[] = hits ? hitCounts : shotCounts;
        long ret = 0;
        for (int i=0; i<src.length; i++)
            ret += src[i];
        return ret;
    }
    
    // Literal data of the tables the code reads and nothing else fills. Frame numbers stay below the
    // frame counts of their sprite sheets.
    static
    {
        // sin(i degrees) * 1024, i = 0..90
        trigTable = new int[] {
            0, 18, 36, 54, 71, 89, 107, 125, 143, 160, 178, 195, 213,
            230, 248, 265, 282, 299, 316, 333, 350, 367, 384, 400, 416, 433,
            449, 465, 481, 496, 512, 527, 543, 558, 573, 587, 602, 616, 630,
            644, 658, 672, 685, 698, 711, 724, 737, 749, 761, 773, 784, 796,
            807, 818, 828, 839, 849, 859, 868, 878, 887, 896, 904, 912, 920,
            928, 935, 943, 949, 956, 962, 968, 974, 979, 984, 989, 994, 998,
            1002, 1005, 1008, 1011, 1014, 1016, 1018, 1020, 1022, 1023, 1023, 1024, 1024
        };

        // models[group][sequence]: 0/1 move left/right, 2/3 idle, 4/5 landing, 6/7 rising/falling
        // facing left, 8/9 rising/falling facing right, 10/11 hurt. Groups that look the same in
        // every state take l[g] for the left-facing and r[g] for the right-facing sequences.
        byte[][] l = new byte[33][], r = new byte[33][];
        l[0] = r[0] = new byte[] {0};                          // Item2 variant 0 (sprite 20)
        l[1] = r[1] = new byte[] {0};                          // Item2 variant 1 (24)
        l[2] = r[2] = new byte[] {3};                          //   destroyed
        l[3] = r[3] = new byte[] {0, 1, 2};                    // Item2 variant 2 (33), smokes on 2
        l[4] = r[4] = l[28] = r[28] = new byte[] {0, 1, 2, 3, 4, 5, 6, 7}; // explosion, blast (28)
        l[5] = r[5] = new byte[] {0, 1, 2};                    // directional explosion (27) left
        l[6] = r[6] = new byte[] {3, 4, 5};                    //   right
        l[7] = r[7] = new byte[] {0, 1, 2, 3};                 // smoke (77)
        l[8] = r[8] = new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}; // types 0/1 (31/32), see frameTable
        l[11] = r[11] = new byte[] {5};                        // type 4 (70): hurt left
        l[12] = r[12] = new byte[] {11};                       //   hurt right
        l[13] = r[13] = new byte[] {3, 4};                     //   fire left
        l[14] = r[14] = new byte[] {9, 10};                    //   fire right
        l[15] = r[15] = l[19] = r[19] = new byte[] {0, 1, 2, 1}; // walk left
        l[16] = r[16] = l[20] = r[20] = new byte[] {6, 7, 8, 7}; // walk right
        l[17] = r[17] = new byte[] {0};                        //   stand left
        l[18] = r[18] = new byte[] {6};                        //   stand right
        l[26] = r[26] = new byte[] {1, 2, 3, 0, 0, 0, 4, 5, 6, 7}; // flame (28): 0 = slow down, rise
        l[27] = r[27] = new byte[] {0, 1, 2, 3};               // grenade (34)
        byte[] left = {0, 1}, right = {2, 3};                  // shots: left frames, right frames
        l[21] = l[22] = l[23] = l[24] = l[25] = l[29] = l[30] = left;   // sprites 25, 26, 15-17, 69, 19
        r[21] = r[22] = r[23] = r[24] = r[25] = r[29] = r[30] = right;
        models = new byte[33][12][];
        // Bits of 0xB2A are set at 1, 3, 5, 8, 9 and 11, so those sequences take the right-facing
        // r[g] and the others the left-facing l[g].
        for (int g = 0; g < 33; g++)
            for (int s = 0; s < 12; s++)
                models[g][s] = ((0xB2A >> s & 1) != 0 ? r : l)[g];
        // Sequences 10 and 11 of groups 0, 1 and 3 get their own frames after the fill, replacing
        // the shared ones, and animate plays them while hurt.
        models[0][10] = models[0][11] = new byte[] {1};        // hit flash
        models[1][10] = models[1][11] = new byte[] {1, 2};     // alarm
        models[3][10] = models[3][11] = new byte[] {3};        // hit
        // types 2 and 3 (sprites 56, 53): frames 0-3 face left, 4-7 face right
        byte[] w0 = {0, 1}, w1 = {4, 5}, s0 = {0}, s1 = {4}, j0 = {2}, j1 = {6};
        // Groups 9 and 10 share one array of twelve sequences. The jump frames serve for landing
        // as well as for rising and falling on each side.
        models[9] = models[10] = new byte[][] {w0, w1, s0, s1, j0, j1, j0, j0, j1, j1, {3}, {7}};
        // player (sprite 12) and rider (62): 0-2 walk, 3 stand, 4 rise, 5 fall, 6 knocked down,
        // 7 lying facing left; 8-15 the same facing right
        w0 = new byte[] {0, 1, 2, 1};
        w1 = new byte[] {8, 9, 10, 9};
        s0 = new byte[] {3};
        s1 = new byte[] {11};
        // Groups 31 and 32 share one array, and landing reuses the standing frames.
        models[31] = models[32] = new byte[][] {w0, w1, s0, s1, s0, s1, {4}, {5}, {12}, {13}, {6}, {14}};
        spinFrames = new byte[] {6, 7};
        burnFrames = new byte[] {14, 15};

        // head overlay (sprites 37+c, 16 frames) per body frame: frame map and x, y offset
        defaultFrameMap = new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
        // The rider uses the same map, so each body frame has its own overlay frame.
        riderFrameMap = defaultFrameMap;
        int[] h0 = {4, 0}, h1 = {9, 0}, k0 = {4, 1}, k1 = {9, 1};
        // One {x, y} pair per body frame 0..15; the lying frames 7 and 15 move the head to the
        // side.
        defaultOffsets = new int[][] {h0, h0, h0, h0, h0, h0, k0, {-2, 10}, h1, h1, h1, h1, h1, h1, k1, {15, 10}};
        h0 = new int[] {4, -1};
        h1 = new int[] {9, -1};
        altOffsets = new int[][] {h0, h0, h0, h0, h0, h0, k0, {-2, 9}, h1, h1, h1, h1, h1, h1, k1, {15, 9}};
        h0 = new int[] {4, 19};
        h1 = new int[] {9, 19};
        k0 = new int[] {4, 20};
        k1 = new int[] {9, 20};
        riderOffsets = new int[][] {h0, h0, h0, h0, h0, h0, k0, k0, h1, h1, h1, h1, h1, h1, k1, k1};
        h0 = new int[] {4, 18};
        h1 = new int[] {9, 18};
        riderAltOffsets = new int[][] {h0, h0, h0, h0, h0, h0, k0, k0, h1, h1, h1, h1, h1, h1, k1, k1};
        // mount y = 14 - value px, per rider body frame
        offsetTable = new short[] {14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14};

        // pickups: index -> frame of sprite 66 (0-4 weapons, 5 health, 6 shield, 7 quad damage,
        // 8 team meter, 9 extra life); weapon pickup frame -> weapon; weapon -> dropped pickup
        itemFrames = new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        // Pickup frames 0 to 4 give weapons 1 to 5 through setWeapon in onHit.
        pickupItems = new byte[] {1, 2, 3, 4, 5};
        // Traced from a dead car's weapon back to a pickup: weapon 3 gives index 2, frame 2 and
        // pickupItems[2] = 3, so the same weapon is dropped. Weapons 5 and 6 both come back as
        // weapon 5.
        itemSounds = new byte[] {0, 0, 1, 2, 3, 4, 4};

        // weapons: 0 pistol, 1 machine gun, 2 heavy rifle, 3 flamethrower, 4 grenade launcher,
        // 5 rocket launcher, 6 mounted cannon (rider, boss 8); enemy only: 7 rifle, 8-12 energy
        // guns, 13 rockets, 14 shells, 15 grenades, 16 boss 9, 17 energy gun, 18 bombs (boss 7),
        // 19 drop bomb (sprite 72 animation). 8-17 and 19 draw their own animation.
        projectileTypes = new byte[] {0, 1, 2, 3, 4, 7, 8, 0, 9, 10, 11, 12, 13, 7, 8, 4, 12, 9, 14, 15};
        weaponIcons = new byte[] {-1, 0, 1, 2, 3, 4, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        // muzzle frames of sprite 36 {facing right, facing left} in fire states 1, 2, 3
        byte[] f0 = {0, 1}, f1 = {2, 3}, f2 = {4, 5};
        // Sixty entries, three fire states for each of the 20 weapons.
        itemSprites = new byte[][] {
            f0, f0, null,   f1, f1, null,   f1, f1, f2,   null, null, null,
            f0, f0, f2,     f1, f1, f2,     f1, f1, f2,   f0, f0, null,
            null, null, null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null, null, null
        };
        // muzzle x, y jitter px
        soundSets = new byte[] {0, 0, 2, 2, 0, 0, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // first-shot state ms, ms between shots, cool-down ms, idle ms before firing, shots per burst
        timings = new long[] {
            100, 100, 150, 0, 1,      60, 100, 150, 0, 3,      100, 100, 300, 0, 1,
            50, 80, 150, 0, 8,        100, 100, 400, 0, 1,     150, 100, 500, 0, 1,
            100, 100, 400, 0, 1,      100, 100, 200, 700, 1,   100, 100, 200, 800, 1,
            100, 100, 200, 700, 1,    100, 100, 200, 600, 1,   100, 100, 200, 500, 1,
            100, 100, 200, 400, 1,    100, 100, 300, 1500, 1,  100, 100, 300, 1500, 1,
            100, 100, 300, 1200, 1,   100, 100, 100, 0, 1,     100, 100, 200, 800, 1,
            100, 250, 300, 400, 1,    100, 100, 200, 1000, 1
        };
        // auto-repeat, smoke puff, muzzle-flash pixels
        boolean y = true, n = false;
        // Sixty entries, three flags for each of the 20 weapons.
        flags = new boolean[] {
            n, n, y,   y, n, y,   n, y, y,   y, n, n,   n, y, n,   n, y, y,   n, y, y,
            y, n, y,   y, n, n,   y, n, n,   y, n, n,   y, n, n,   y, n, n,   y, y, n,
            y, y, n,   y, n, n,   y, n, n,   y, n, n,   y, n, n,   y, n, n
        };
        soundFrames = new byte[] {6, 7, 8};                    // flame frames of sprite 36, left
        labelFrames = new byte[] {9, 10, 11};                  //   right
        specialFrames = new byte[] {0, 1, 2, 3, 4};            // weapon 19 (sprite 72), drops at 3
        // projectiles 9-13: damage, speed px per tick, health step per tick
        particleLife = new byte[] {10, 15, 20, 25, 30};
        particleSpeed = new byte[] {4, 5, 5, 6, 6};
        // Variant 13, for example, gets damage 30 and a step of -6, so it lasts 43 ticks from 255.
        particleStep = new byte[] {-15, -12, -10, -8, -6};

        // enemy vehicle types 0..6: box width + 3 and height, weapon anchor x and height
        carWidths = new short[] {20, 18, 20, 18, 22, 22, 22, 22, 24, 28, 26, 24, 24, 20};
        carOffsets = new byte[] {0, 12, 0, 12, 0, 13, 0, 13, 0, 18, 0, 12, -11, 0};
        // points per type and stage; death effect per type
        scoreTable = new short[][] {
            {100, 200, 300, 400, 500}, {150, 300, 450, 600, 750}, {100, 200, 300, 400, 500},
            {150, 300, 450, 600, 750}, {500, 1000, 1500, 2000, 2500}, {200, 400, 600, 800, 1000},
            {200, 400, 600, 800, 1000}
        };
        // One entry per vehicle type, read by onDestroyed to choose the wreck effect.
        vehicleSound = new byte[] {1, 1, 0, 0, 3, 2, 3};
        // types 0/1, positions in their sequence: hurt left, right; left loop; turn targets past
        // the hurt positions; recovery; right loop
        frameTable = new byte[] {4, 5, 0, 1, 3, 6, 3, 6, 8, 9};
        wanderDurations = new int[] {1500, 2500, 2000};        // type 9: hover time ms
        wanderTimes = new int[] {4000, 3000, 3000};            // type 8: phase length ms
        wanderMin = new int[] {2000, 1500, 1500};
        sprayDuration = new int[] {800, 700, 600, 500, 400};   // type 5: ms per mode step, by stage

        // per level (GameMenu.mode 0..3)
        trackLengths = new int[] {0, 0, 0, 0};
        // One entry per level, four levels.
        trackOffsets = new int[] {16, 16, 16, 16};
    }
}
