/*
 * Runs every car-like actor in the game: the keypad-driven player car, team cars, track cars and
 * three boss vehicles, each set up by one of the constructors. On each frame, updateFrame advances
 * timers and respawn stages, then takes a key mask from the keypad, an auto-walk or updateVehicle,
 * and turns it into velocity, motion and weapon animation. updateVehicle dispatches to the AI
 * deciders, which return the same mask the keypad gives (2 jump, 8 left, 16 right, 32 fire), built
 * either from computeRoadFlags' rule tables or from computeApproachFlags' steering. setWeapon
 * loads per-weapon tables, and updateAnimation, playWalk and playItemEffect then run them as an
 * idle, charge, fire and recover cycle. Much state is shared through the menu: team trigger lists,
 * per-team clocks, boss health and the arm targets of the chaser boss.
 */
import javax.microedition.lcdui.Graphics;

public class Vehicle extends Actor
{
  public boolean drawEnabled = true;
  public boolean canChooseTarget = true;
  /**
   * When true, the rival scan in updateVehicle skips opponents whose zone type differs from this
   * car's. It is loaded from the stage table and cleared for team cars outside team mode.
   */
  public boolean sameZoneOnly;
  /**
   * Set by updateVehicle when a rival is inside engageRange during a chase, and by
   * driveAutomatically when a boss is near its goal point. The deciders read it as the wish to
   * fire (bit 32), and computeRoadFlags exposes it as condition 12.
   */
  public boolean drifting;
  public boolean hasRival;
  /**
   * Scales speed to 30/32 in updateFrame and selects the team-mode branches of decideAction, where
   * a car on track is treated as a carrier.
   */
  public boolean onTrack;
  public boolean chasing;
  public boolean autoWalking;
  public boolean hasCompanion;
  public boolean hasEffects = true;
  public boolean skidMarks;
  /**
   * wasHit comes from the weapon's flag table. When it is false, updateAnimation sets stopped
   * while the weapon charges, and the deciders then return 0 or drop the fire bit so the car
   * stands still.
   */
  public boolean wasHit;
  public boolean stopped;
  public boolean emitsSmoke;
  /**
   * Constructor type minus 3. Values 0 to 6 index the per-type stage tables, and 7, 8 and 9 are
   * the boss vehicles driven by driveAutomatically.
   */
  public byte vehicleType;
  public byte stage;
  public byte aiMode;
  public byte boostCharges;
  public byte lapCount;
  /**
   * Not used for the respawn stages; stage carries those in updateFrame.
   */
  public byte state;
  /**
   * In chooseItemAction, counts the calls left during which the previous target is kept. In the
   * type 9 boss, it guards the one-time explosion burst.
   */
  public byte delayTicks;
  /**
   * Boss state machine step. The value -1 means dying, which driveAutomatically handles before
   * anything else.
   */
  public byte phase;
  public byte turnState;
  public byte mode;
  public byte nextMode;
  public byte lastDirection;
  public byte kind = 0;
  public byte itemType = 0;
  public byte itemSubtype = 0;
  public byte animState = 0;
  public byte characterType;
  public byte drawOffsetX;
  public byte drawOffsetY;
  /**
   * Rotated by 10 degrees every 30 clock units while a timed aiMode is active.
   */
  public short heading;
  public int deaths;
  public int kills;
  public int damageTaken;
  public int damageDealt;
  public int steerAngle;
  public int throttle;
  public int lives;
  public int trackRange;
  public int engageRange;
  public int cooldown;
  public int recoverTime;
  public int rivalX;
  public int rivalY;
  public int rivalDistance;
  public int nearestDistance;
  /**
   * The helicopter boss uses it as its side of the screen (2 or 5, copied into facing).
   * chooseItemAction uses it to hold the fire bit it saved.
   */
  public int lastSide;
  /**
   * Holds different things per type: a hover offset for boss 7 (20000 to 40000), a phase duration
   * for boss 8, and an index into wanderDurations for boss 9.
   */
  public int wanderTimer;
  /**
   * Bob direction for types 0 and 1; updateVehicle flips it so bobOffset swings between -3 and -8.
   */
  public int turnDir = -1;
  /**
   * Team-mode fire budget. It is negative while attacking is barred, climbs by 50 per call back to
   * 0, and is drained or refilled by the action chosen; see updateVehicle.
   */
  public int waitTimer;
  public int slot;
  /**
   * 1 when a jump may start. It is cleared on take-off and re-armed only when the jump key is
   * released on the ground or the car lands, so holding jump gives a single jump.
   */
  public int jumpReady = 1;
  public int targetX;
  public int sideJitter;
  public int heightJitter;
  public int sideOffset;
  public int heightOffset;
  /**
   * Ammo left for the current weapon. -1 means unlimited: playWalk only decrements other values,
   * and updateAnimation stops starting bursts at 0.
   */
  public int frameLimit = -1;
  /**
   * Ammo for the weapon restored when the current one runs out. 0 means fall back to weapon 0 with
   * unlimited ammo.
   */
  public int nextAction = -1;
  /**
   * Frame counter for the animated weapons 8 to 17 and 19. It stays -1 when no shot animation is
   * running, and drawSprites then draws nothing for them.
   */
  public int spriteIndex = -1;
  public int drawFrame;
  public long lastHornTime;
  public long lastTurnTime;
  public long lastSlowTime;
  public long lastAnimTime;
  public long lastAiTime;
  public long lastHitTime;
  public long lastStateTime;
  public long lastStepTime;
  public long chargeDuration;
  public long walkDuration;
  public long recoverDuration;
  public long idleDuration;
  public long animStartTime;
  /**
   * Shots per burst, copied into remainingTicks each time a burst starts.
   */
  public long ammoCount = 1L;
  public long remainingTicks;
  public long lastFireTime;
  public Trigger startTrigger;
  public Trigger endTrigger;
  public Trigger checkpoint;
  public Vehicle nearestCar;
  public Vehicle rivalCar;
  public Vehicle targetCar;
  public Vehicle secondaryTarget;
  public Vehicle fallbackTarget;
  public Vehicle backupTarget;
  public Vehicle leader;
  public Actor targetItem;
  public Actor nearestItem;
  public Actor pendingItem;
  public Actor companion;
  /**
   * Scratch array shared by all vehicles and reused per call. computeRoadFlags rewrites indexes 1
   * to 34 before reading them, so no value carries over between vehicles.
   */
  public static final boolean[] conditions = new boolean[35];
  /**
   * currentSequence is null or points at one of the three sequences below. Each holds two indexes
   * into spriteFrames: [0] for facing right and [1] for facing left.
   */
  public Sprite[] spriteFrames;
  public byte[] idleSequence;
  public byte[] walkSequence;
  public byte[] crashSequence;
  public byte[] currentSequence;

  /**
   * Starts a timed AI state. The three timers are moved 100 clock units into the past so that
   * updateFrame's 100 and 30 unit checks fire on the very next frame. Any nonzero aiMode lasts
   * 5000 units (10000 for mode 1), after which updateFrame calls setState(0).
   */
  public void setState(byte aiMode)
  {
    this.menu.updateTimers();
    this.aiMode = aiMode;
    long l1 = GameMenu.currentTime - 100L;
    this.lastAnimTime = l1;
    this.lastSlowTime = l1;
    this.lastTurnTime = l1;
    this.lapCount = 0;
    this.boostCharges = 1;
  }

  /**
   * Builds a track car or a boss. Coordinates arrive in world units (1024 per pixel) and are
   * shifted down by 10 before init, so x = 20480 places the car at pixel 20. The car registers as
   * a child of owner, whose list the update loops walk.
   */
  public Vehicle(Trigger startTrigger, Trigger endTrigger, byte type, byte stage, int x, int y, Trigger owner)
  {
    this.kind = 2;
    byte carType = (byte)(type - 3);
    this.vehicleType = carType;
    this.stage = stage;
    this.startTrigger = startTrigger;
    this.endTrigger = endTrigger;
    this.trigger = owner;
    owner.addChild(this, null);
    this.team = 1;
    // Types 7 to 9 are bosses: kind becomes 4, per-type stats are hard-coded, and the stage tables
    // below are skipped.
    if (this.vehicleType >= 7)
    {
      this.kind = 4;
      switch (this.vehicleType)
      {
      case 7:
        this.sprites = Sprite.sprites[13];
        this.animated = false;
        this.blinkOn = true;
        this.hasGravity = false;
        this.drawEnabled = true;
        this.emitsSmoke = true;
        this.throttle = 0;
        this.steerAngle = 0;
        this.turnDuration = 230L;
        this.frameDelay = 70L;
        this.lastSide = 2;
        init(EnemyVehicle, x >> 10, y >> 10, 38, 41, true);
        this.maxHealth = 3000;
        this.health = this.maxHealth;
        // The boss cases set aimLevel as well as health. A maxHealth of -1, as for type 9, marks a
        // vehicle whose health is not tracked as a number.
        this.aimLevel = 1000;
        this.drawOffsetX = 0;
        this.drawOffsetY = 23;
        setWeapon((byte)18, -1);
        this.turnState = -1;
        this.menu.helicopter = this;
        break;
      case 8:
        this.sprites = Sprite.sprites[11];
        this.animated = false;
        this.blinkOn = false;
        this.hasGravity = false;
        this.drawEnabled = false;
        this.emitsSmoke = false;
        this.throttle = 0;
        this.steerAngle = 0;
        this.turnDuration = 230L;
        this.frameDelay = 170L;
        init(EnemyVehicle, x >> 10, y >> 10, 29, 30, true);
        // Subtraction binds tighter than the shift, so the bottom edge sits at (accelFactor - 94)
        // pixels and the left edge at the world's right edge minus the width.
        this.posX = (this.worldRight - this.width);
        this.posY = ((this.menu.accelFactor - 94 << 10) - this.height);
        this.aimLevel = 500;
        this.maxHealth = 5000;
        this.health = this.maxHealth;
        this.turnState = -1;
        this.menu.chaserCar = this;
        // The recorded position becomes the centre of the orbit that updateVehicle traces for this
        // boss each frame.
        this.menu.chaserX = this.posX;
        this.menu.chaserY = this.posY;
        this.menu.spawnArms();
        setWeapon((byte)6, -1);
        this.drawOffsetX = -6;
        this.drawOffsetY = 56;
        break;
      case 9:
        this.sprites = Sprite.sprites[9];
        this.animated = false;
        this.blinkOn = false;
        this.hasGravity = false;
        this.drawEnabled = true;
        this.emitsSmoke = true;
        this.throttle = 0;
        this.steerAngle = 0;
        init(EnemyVehicle, x >> 10, y >> 10, 24, 26, true);
        this.posX = (this.worldRight - this.width);
        this.posY = ((this.menu.accelFactor - 94 << 10) - this.height);
        this.aimLevel = 150;
        this.maxHealth = -1;
        this.health = -1;
        this.turnState = -1;
        this.drawOffsetX = -12;
        this.drawOffsetY = 13;
        setWeapon((byte)16, -1);
        // Starts the arm at a random entry of wanderDurations so that the two arms do not change
        // course in step.
        this.wanderTimer = randomPositive(wanderDurations.length);
        break;
      default:
        break;
      }
      return;
    }
    // True only when the group value shifted right by one equals 1, that is for values 2 and 3.
    this.blinkOn = (groupTypes[carType] >> 1 == 1);
    this.tracking = true;
    // Width comes from carWidths at index 2 × type, minus 3 pixels; height comes from the next
    // entry.
    init(VehicleBonus, x >> 10, y >> 10, carWidths[(carType * 2)] - 3, carWidths[(carType * 2 + 1)], false);
    this.animated = false;
    this.drawOffsetX = carOffsets[(carType * 2)];
    this.drawOffsetY = carOffsets[(carType * 2 + 1)];
    // Per-stage tuning row: byte column 0 is the weapon, 1 the horizontal speed, 2 the jump speed,
    // 3 the same-zone flag and 4 the rule set used by computeRoadFlags. Shifting by 10 turns the
    // pixel values into world units.
    this.steerAngle = (groupBytes[carType][stage][1] << 10);
    this.throttle = (groupBytes[carType][stage][2] << 10);
    this.sameZoneOnly = (groupBytes[carType][stage][3] == 1);
    // Short columns give the tracking range, engage range, chase cooldown, recovery time and
    // health. Only the two ranges are in pixels and need the shift.
    this.trackRange = (groupShorts[carType][stage][0] << 10);
    this.engageRange = (groupShorts[carType][stage][1] << 10);
    this.cooldown = groupShorts[carType][stage][2];
    this.recoverTime = groupShorts[carType][stage][3];
    this.health = (this.maxHealth = groupShorts[carType][stage][4]);
    setWeapon(groupBytes[carType][stage][0], -1);
    // Only the sign matters here: the car starts heading toward the player's side.
    if (this.menu.playerCar != null)
    {
      if (this.posX < this.menu.playerCar.posX)
        this.velX = 1;
      else
        this.velX = -1;
    }
    switch (this.vehicleType)
    {
    case 0:
    case 1:
      this.aimLevel = 200;
      setFrameGroup((byte)8);
      this.drawEnabled = false;
      this.turnDuration = 250L;
      this.sprites = Sprite.sprites[(this.vehicleType == 1 ? 32 : 31)];
      this.animIndex = 2;
      this.bobOffset = -3;
      this.emitsSmoke = false;
      this.skidMarks = false;
      // For these types throttle becomes a frame interval rather than a speed. A table value of 5
      // gives 5120, then 5120 × 20 >> 10 = 100, which updateVehicle compares against the time
      // since the last frame change.
      this.throttle = (this.throttle * 20 >> 10);
      break;
    case 2:
      this.animated = true;
      this.sprites = Sprite.sprites[56];
      setFrameGroup((byte)9);
      this.currentFrames = frameGroups[0];
      this.frameIdx = 0;
      this.frameDelay = 70L;
      break;
    case 3:
      this.animated = true;
      this.sprites = Sprite.sprites[53];
      setFrameGroup((byte)10);
      this.currentFrames = frameGroups[0];
      this.frameIdx = 0;
      this.frameDelay = 70L;
      break;
    case 4:
      this.animated = true;
      setFrameGroup((byte)19);
      this.drawEnabled = false;
      this.turnDuration = 150L;
      this.sprites = Sprite.sprites[70];
      this.mode = 2;
      this.frameDelay = 80L;
      break;
    case 5:
      this.hasGravity = false;
      this.stationary = true;
      this.sprites = Sprite.sprites[80];
      this.turnDuration = 150L;
      // Raises the car by two pixels.
      this.posY -= 2048;
      this.drawEnabled = false;
      break;
    case 6:
      this.aimLevel = 200;
      this.hasGravity = false;
      this.stationary = true;
      this.drawEnabled = false;
      this.turnDuration = 250L;
      this.sprites = Sprite.sprites[71];
      this.emitsSmoke = false;
      this.skidMarks = false;
      this.throttle = 0;
      this.steerAngle = 0;
      this.turnDuration = 230L;
      this.frameDelay = 70L;
      break;
    default:
      break;
    }
  }

  /**
   * Team-mode car. playerSide chooses both the team and the trigger list it joins. A tracking
   * range of Integer.MAX_VALUE lets the rival scan accept an opponent at any distance.
   */
  public Vehicle(int x, int y, byte character, boolean playerSide)
  {
    this.kind = 3;
    if (playerSide)
    {
      this.team = 0;
      setItem(Vehicle, x, y, this.menu.playerTrigger, character);
    }
    else
    {
      this.team = 1;
      setItem(Vehicle, x, y, this.menu.enemyTrigger, character);
    }
    this.trackRange = Integer.MAX_VALUE;
    this.canChooseTarget = true;
  }

  /**
   * Generic car with an explicit kind, always on team 0.
   */
  public Vehicle(byte kind, int x, int y, Trigger owner, byte character)
  {
    this.kind = kind;
    this.team = 0;
    setItem(Vehicle, x, y, owner, character);
  }

  /**
   * Builds conditions 1 to 34 from this car's motion, its column bounds, the rival, the screen
   * edges, slopes and the nearest teammate. It then applies the rule set for this type and stage:
   * each matching rule adds four weights. The result has 32 while drifting, 2 if any jump weight
   * was added, 16 when right beats both left and stay, and 8 when left is at least right and beats
   * stay. For example, left 3, right 5, stay 4 gives 16; left 5, right 5, stay 4 gives 8.
   */
  public int computeRoadFlags()
  {
    int leftWeight = 0;
    int rightWeight = 0;
    int stayWeight = 0;
    int jumpWeight = 0;
    ensureTarget();
    int firstCol = this.zone.startRow;
    int lastCol = firstCol + this.zone.rowSpan - 1;
    // Columns are 16 pixels (16384 units) wide. midCol uses the car's centre and endCol its right
    // edge.
    int midCol = (this.posX + this.halfWidth) / 16384;
    int endCol = (this.posX + this.width) / 16384;
    int col = this.posX / 16384;
    int row = this.posY / 16384;
    // In zone type 0 the walkable columns come from per-column tables rather than from the zone's
    // own span, and the first column is clamped at 0.
    if (this.zone.zoneType == 0)
    {
      firstCol = this.menu.columnStart[col] + 1;
      lastCol = this.menu.columnEnd[col];
      if (firstCol < 0)
        firstCol = 0;
    }
    conditions[1] = this.velX < 0;
    conditions[2] = this.velX > 0;
    conditions[3] = this.velX == 0;
    conditions[4] = this.hitWall;
    conditions[5] = abs(midCol - firstCol) < 1;
    conditions[6] = abs(endCol - lastCol) < 1;
    conditions[7] = midCol == firstCol;
    conditions[8] = endCol == lastCol;
    conditions[9] = this.health < 30;
    conditions[10] = this.hurt;
    conditions[11] = this.zone.zoneType == 0;
    conditions[12] = this.drifting;
    conditions[13] = this.hasRival;
    if (this.hasRival)
    {
      Vehicle rival = this.rivalCar;
      int otherX = this.rivalX;
      int otherY = this.rivalY;
      int otherDistance = this.rivalDistance;
      conditions[14] = rival.health < 30;
      conditions[15] = rival.velX < 0;
      conditions[16] = rival.velX > 0;
      conditions[17] = rival.animState == 2;
      conditions[18] = rival.hitWall;
      conditions[19] = rival.hurt;
      conditions[20] = otherX <= this.posX;
      conditions[21] = otherX >= this.posX;
      conditions[22] = otherY > this.posY;
      conditions[23] = otherY < this.posY;
      conditions[24] = rival.zone.zoneType == this.zone.zoneType;
      conditions[25] = otherDistance < this.engageRange;
      conditions[26] = otherDistance < this.engageRange / 2;
      conditions[27] = rival.zone.zoneType == 0;
    }
    else
    {
      for (int n = 14; n <= 27; n++)
        conditions[n] = false;
    }
    // Facing 2 is left and 5 is right, as the rival-facing tests in decideAction show.
    conditions[28] = this.facing == 2;
    conditions[29] = this.facing == 5;
    int rightMargin = 0;
    int leftMargin = 0;
    // When the car faces the way a rival lies, its edge test on that side is loosened by 20000
    // units, so condition 30 or 31 turns true earlier.
    if (conditions[28] && conditions[20])
      rightMargin = 20000;
    else if (conditions[29] && conditions[21])
      leftMargin = 20000;
    conditions[30] = this.posX > this.menu.rightEdge - rightMargin;
    conditions[31] = this.posX + this.width < this.menu.leftEdge + leftMargin;
    conditions[32] = false;
    // Looks at the tile under the car, or at the next column ahead when that tile is not a slope,
    // for a slope rising the way the car faces. Levels 4 to 6 count when facing left and 1 to 3
    // when facing right.
    if (this.onGround)
    {
      byte tile = this.menu.tileMap[col][row];
      if (tile == -1 || !this.menu.slopeTiles[tile])
      {
        int nextCol = col + (conditions[28] ? -1 : 1);
        if (nextCol < 0)
          nextCol = 0;
        tile = this.menu.tileMap[nextCol][row];
      }
      if (tile != -1 && this.menu.slopeTiles[tile])
      {
        if (conditions[28])
        {
          byte kindOfTile = this.menu.tileLevel[tile];
          conditions[32] = kindOfTile >= 4 && kindOfTile <= 6;
        }
        else
        {
          byte kindOfTile = this.menu.tileLevel[tile];
          conditions[32] = kindOfTile >= 1 && kindOfTile <= 3;
        }
      }
    }
    for (int n = 34; n >= 33; n--)
      conditions[n] = false;
    // Conditions 33 and 34 need a teammate no farther than halfWidth that faces the same way. 33
    // means this car trails it in the facing direction; 34 means it leads.
    if (this.nearestCar != null && this.nearestDistance <= this.halfWidth && this.nearestCar.facing == this.facing)
    {
      if (this.facing == 2)
      {
        if (this.posX > this.nearestCar.posX)
          conditions[33] = true;
        else
          conditions[34] = true;
      }
      else if (this.posX < this.nearestCar.posX)
        conditions[33] = true;
      else
        conditions[34] = true;
    }
    byte ruleSet = groupBytes[this.vehicleType][this.stage][4];
    byte[][] rules = tileTables[ruleSet];
    short[][] weights = tileValues[ruleSet];
    int ruleCount = rules.length;
    for (int n = 0; n < ruleCount; n++)
    {
      boolean matches = true;
      // A null rule has no terms and matches on every call.
      if (rules[n] != null)
      {
        int termCount = rules[n].length;
        for (int t = 0; t < termCount && matches; t++)
        {
          byte term = rules[n][t];
          // positive terms require a condition, negative terms require its absence
          if (term > 0)
            matches &= conditions[term];
          else
            matches &= !conditions[-term];
        }
      }
      if (matches)
      {
        leftWeight += weights[n][0];
        rightWeight += weights[n][1];
        stayWeight += weights[n][2];
        jumpWeight += weights[n][3];
        // A fifth weight of 1 cancels drifting, both for the rules after this one (condition 12)
        // and for the fire bit of the result.
        if (weights[n][4] == 1)
        {
          conditions[12] = false;
          this.drifting = false;
        }
      }
    }
    int result = this.drifting ? 32 : 0;
    if (jumpWeight > 0)
      result |= 2;
    if (leftWeight < rightWeight)
    {
      if (rightWeight > stayWeight)
        result |= 16;
    }
    else if (leftWeight > stayWeight)
      result |= 8;
    return result;
  }

  /**
   * Picks targetCar from the two opposing cars. With null, the backup is chosen unless the leader
   * already targets it or it is missing, in which case the fallback is chosen. secondaryTarget
   * always becomes whichever of fallback or backup is not the current target.
   */
  public void setTarget(Vehicle target)
  {
    Object leaderTarget = null;
    if (this.leader != null)
      leaderTarget = this.leader.targetCar;
    if (target == null)
    {
      if ((leaderTarget == this.backupTarget) || (this.backupTarget == null))
        this.targetCar = this.fallbackTarget;
      else
        this.targetCar = this.backupTarget;
    }
    else
      this.targetCar = target;
    if (this.targetCar == this.fallbackTarget)
      this.secondaryTarget = this.backupTarget;
    else
      this.secondaryTarget = this.fallbackTarget;
  }

  /**
   * Scans the opposing team's list for the closest car in the same zone type and at most 133120
   * units (130 pixels) away. rivalDistance is left holding that distance, or Integer.MAX_VALUE
   * when none qualifies.
   */
  public Actor findNearestRival()
  {
    Vehicle nearest = null;
    ensureTarget();
    int zoneType = this.zone.zoneType;
    Trigger node = (this.trigger == this.menu.playerTrigger ? this.menu.enemyTrigger : this.menu.playerTrigger).firstChild;
    this.rivalDistance = Integer.MAX_VALUE;
    while (node != null)
    {
      Vehicle other = (Vehicle)node.data;
      // The list is chained through firstChild, so each node's firstChild is the next entry.
      node = node.firstChild;
      if (other.zone.zoneType == zoneType)
      {
        int dist = approxDistance(other.posX - this.posX, other.posY - this.posY);
        if ((dist < this.rivalDistance) && (dist <= 133120))
        {
          this.rivalDistance = dist;
          nearest = other;
        }
      }
    }
    return nearest;
  }

  /**
   * Finds the closest pickup, ignoring any with health -2, and filters by priority against the
   * car's own held item and the leader's. Pickups with animIndex 5 or more are skipped when this
   * car is in aiMode 5000 and its leader is not. Others are mapped through pickupItems and skipped
   * when the leader already holds something better than the best so far and the candidate outranks
   * it. With no leader, 15 and true are used for the leader's item and mode.
   */
  public Actor findNearestItem()
  {
    Trigger node = this.menu.pickupTrigger.firstChild;
    Actor nearest = null;
    int bestDistance = Integer.MAX_VALUE;
    byte bestPriority = this.itemType;
    boolean ownSpecial = this.aiMode == 5000;
    byte leaderPriority = 15;
    boolean leaderSpecial = true;
    if (this.leader != null)
    {
      leaderPriority = this.leader.itemType;
      leaderSpecial = this.leader.aiMode == 5000;
    }
    while (node != null)
    {
      Actor candidate = (Actor)node.data;
      // The node advances before any continue below, so a skipped candidate cannot stall the loop.
      node = node.firstChild;
      int dist = approxDistance(candidate.posX - this.posX, candidate.posY - this.posY);
      byte priority = candidate.animIndex;
      if (candidate.health != -2 && dist < bestDistance)
      {
        if (priority >= 5)
        {
          if (ownSpecial && !leaderSpecial)
            continue;
        }
        else
        {
          priority = pickupItems[priority];
          if (leaderPriority < bestPriority && priority > leaderPriority)
            continue;
        }
        bestDistance = dist;
        nearest = candidate;
        bestPriority = priority;
      }
    }
    // A pickup whose zone is unset is reported as none.
    return nearest != null && nearest.zone != null ? nearest : null;
  }

  /**
   * Decider for team-mode tab 1. Checked in order, it heads to the own team's item, to the enemy
   * item when it is closer than to the leader, then handles opposing carriers on track, own
   * carriers on track, the enemy base, and finally chooseDefaultAction. fallbackTarget must be
   * set, since it is read without a null check.
   */
  public int decideAction(boolean canAttack)
  {
    ensureTarget();
    Actor item = findNearestItem();
    if (item != null)
      item.ensureTarget();
    Vehicle rival = (Vehicle)findNearestRival();
    int rivalDist = Integer.MAX_VALUE;
    if (rival != null)
    {
      rivalDist = distance(this, rival);
      rival.ensureTarget();
    }
    // With no rival, rivalDist stays at Integer.MAX_VALUE, so the first test fails and rival is
    // never dereferenced. A rival that is airborne, or not above this car, can be attacked.
    boolean attack = (rivalDist < 133120 && this.zone.zoneType == rival.zone.zoneType && (!rival.onGround || this.posY >= rival.posY)) & canAttack;
    boolean facingRival = false;
    if (attack)
    {
      boolean rivalOnRight = this.posX < rival.posX;
      facingRival = rivalOnRight && this.facing == 5 || !rivalOnRight && this.facing == 2;
    }
    if (this.stopped && !this.wasHit)
      facingRival = false;
    // Fire is requested only when already facing the rival, and never while the weapon holds the
    // car stopped.
    int fireFlag = facingRival && (!this.stopped || this.wasHit) ? 32 : 0;
    // A quarter of the maximum: with maxHealth 500, health below 125 counts as low.
    boolean lowHealth = this.health < this.maxHealth / 4;
    boolean teamOnTrack = this.onTrack || (this.leader != null && this.leader.onTrack);
    boolean rivalsOnTrack = this.fallbackTarget.onTrack || (this.backupTarget != null && this.backupTarget.onTrack);
    Actor ownItem = this.team == 0 ? this.menu.playerItem : this.menu.enemyItem;
    boolean hasOwnItem = ownItem != null;
    Actor ownCheck = this.team == 0 ? this.menu.playerBase : this.menu.enemyBase;
    Actor enemyCheck = this.team == 0 ? this.menu.enemyBase : this.menu.playerBase;
    if (hasOwnItem)
      return computeApproachFlags(ownItem, false) | fireFlag;
    Actor enemyItem = this.team == 0 ? this.menu.enemyItem : this.menu.playerItem;
    if ((enemyItem != null) && ((this.leader == null) || (distance(this, enemyItem) < distance(this.leader, enemyItem))))
      return computeApproachFlags(enemyItem, false) | fireFlag;
    if (rivalsOnTrack)
    {
      Vehicle carrier = this.fallbackTarget.onTrack ? this.fallbackTarget : this.backupTarget;
      if (this.onTrack)
      {
        if (attack && !lowHealth)
        {
          // Turns toward the rival: a gap below 2000 faces right, above 2000 faces left, and
          // exactly 2000 keeps the current facing.
          int gap = this.posX - rival.posX;
          if (this.hurt)
            fireFlag |= 2;
          if (gap < 2000)
            this.facing = 5;
          else if (gap > 2000)
            this.facing = 2;
          // Stands and fights: only the fire bit, plus jump when hurt, with no movement.
          return fireFlag;
        }
        // A carrier on track goes for a nearer pickup before closing on the opposing carrier; the
        // wide approach stops short of the target.
        if ((item != null) && (distance(this, item) < distance(this, carrier)))
          return computeApproachFlags(item, false) | fireFlag;
        return computeApproachFlags(carrier, true) | fireFlag;
      }
      // Off track, the car lets the leader chase the carrier when the leader is closer, and heads
      // for the enemy base instead.
      if ((this.leader == null) || (distance(this, carrier) >= distance(this.leader, carrier)))
        return computeApproachFlags(enemyCheck, false) | fireFlag;
      return computeApproachFlags(carrier, true) | fireFlag;
    }
    if (teamOnTrack)
    {
      boolean enemyItemPresent = (this.team == 0 ? this.menu.enemyItem : this.menu.playerItem) != null;
      if (this.onTrack)
      {
        if (this.hurt)
          fireFlag |= 2;
        // Attacks only when holding a higher item type than the rival; the return drops any jump
        // bit.
        if (attack && this.itemType > rival.itemType && !lowHealth)
        {
          int gap = this.posX - rival.posX;
          if (gap < 2000)
            this.facing = 5;
          else if (gap > 2000)
            this.facing = 2;
          return 32;
        }
        return computeApproachFlags(ownCheck, false) | fireFlag;
      }
      if ((this.leader != null) && (this.leader.hurt))
        return computeApproachFlags(this.leader, true) | fireFlag;
      return chooseDefaultAction(canAttack);
    }
    if ((this.leader == null) || (distance(this, enemyCheck) < distance(this.leader, enemyCheck)))
    {
      if ((item != null) && (distance(this, item) < distance(this, enemyCheck)))
      {
        if (this.hurt)
          fireFlag |= 2;
        return computeApproachFlags(item, false) | fireFlag;
      }
      if (!lowHealth)
      {
        if (this.hurt)
          fireFlag |= 2;
        if (attack && this.itemType > rival.itemType)
        {
          int gap = this.posX - rival.posX;
          if (gap < 2000)
            this.facing = 5;
          else if (gap > 2000)
            this.facing = 2;
          return 32;
        }
        return computeApproachFlags(enemyCheck, false) | fireFlag;
      }
    }
    return chooseDefaultAction(canAttack);
  }

  /**
   * Decider for team-mode tab 2 (control points). After each decision it keeps heading for
   * pendingItem with the saved fire bit for 15 further calls. It then picks a control point not
   * owned by its team, avoids the point its leader is heading to unless the leader is below a
   * quarter of its health, and goes for it, for a closer pickup, or for an intercept on a rival.
   */
  public int chooseItemAction(boolean canAttack)
  {
    if (this.delayTicks != 0)
    {
      this.delayTicks--;
      return computeApproachFlags(this.pendingItem, false) | this.lastSide;
    }
    ensureTarget();
    Actor item = findNearestItem();
    int itemDistance = Integer.MAX_VALUE;
    if (item != null)
    {
      item.ensureTarget();
      itemDistance = distance(this, item);
    }
    Vehicle rival = (Vehicle)findNearestRival();
    int rivalDist = Integer.MAX_VALUE;
    if (rival != null)
    {
      rivalDist = distance(this, rival);
      rival.ensureTarget();
    }
    boolean attack = (rivalDist < 133120 && this.zone.zoneType == rival.zone.zoneType && (!rival.onGround || this.posY >= rival.posY)) & canAttack;
    boolean facingRival = false;
    if (attack)
    {
      boolean rivalOnRight = this.posX < rival.posX;
      facingRival = rivalOnRight && this.facing == 5 || !rivalOnRight && this.facing == 2;
    }
    if ((this.stopped) && (!this.wasHit))
      facingRival = false;
    int fireFlag = facingRival ? 32 : 0;
    boolean lowHealth = this.health < this.maxHealth / 4;
    int bestDistance = Integer.MAX_VALUE;
    Actor best = this.nearestItem;
    // If no point was chosen before, the first one is taken regardless of owner. Otherwise
    // bestDistance starts at Integer.MAX_VALUE, so the first unowned point found replaces the old
    // choice.
    for (int n = 0; n < this.menu.controlPoints.length; n++)
    {
      Actor base = this.menu.controlPoints[n];
      int dist = distance(this, base);
      boolean better = false;
      if (best == null)
      {
        best = base;
        bestDistance = dist;
      }
      if (this.menu.pointOwners[n] != this.team)
      {
        if (this.leader != null)
        {
          if ((this.leader.nearestItem != base) && (dist < bestDistance))
            better = true;
          if ((this.leader.nearestItem == base) && (this.leader.health < this.leader.maxHealth / 4))
            better = true;
        }
        else if (dist < bestDistance)
        {
          better = true;
        }
      }
      if (better)
      {
        best = base;
        bestDistance = dist;
      }
    }
    this.nearestItem = best;
    // The control point's bobStep is used as its index into pointOwners.
    byte baseSlot = this.nearestItem.bobStep;
    int baseDistance = distance(this, this.nearestItem);
    if (this.menu.pointOwners[baseSlot] != this.team && !lowHealth)
    {
      if (attack)
      {
        int gap = this.posX - rival.posX;
        if (gap < 2000)
          this.facing = 5;
        else if (gap > 2000)
          this.facing = 2;
      }
      // Saves the fire bit and opens the 15-call lock read at the top of the method.
      this.lastSide = fireFlag;
      this.delayTicks = 15;
      // With weapon 0, a pickup closer than the point is taken first.
      if (this.itemType == 0)
      {
        if ((item != null) && (itemDistance < baseDistance))
        {
          this.pendingItem = item;
          return computeApproachFlags(item, false) | fireFlag;
        }
        this.pendingItem = this.nearestItem;
        return computeApproachFlags(this.nearestItem, false) | fireFlag;
      }
      // Intercepts a rival when the point is more than 20000 units farther than the rival and the
      // rival is within 40000 of its own target point. Here fire is sent whenever attack holds,
      // even if not facing the rival.
      if ((rival != null) && (baseDistance > distance(this, rival) + 20000) && (distance(rival, rival.nearestItem) < 40000))
      {
        this.pendingItem = rival;
        return computeApproachFlags(rival, true) | (attack ? 32 : 0);
      }
      int result = computeApproachFlags(this.nearestItem, false) | (attack ? 32 : 0);
      this.pendingItem = this.nearestItem;
      return result;
    }
    return chooseDefaultAction(canAttack);
  }

  /**
   * Fallback decider used by the others and by tab 0. It attacks targetCar when it is in range,
   * else retargets, else patrols random patrol points. After 5000 clock units without a new chase
   * it heads for targetItem, and after 10000 it heads for targetCar. targetCar must be non-null.
   */
  public int chooseDefaultAction(boolean canAttack)
  {
    Actor item = findNearestItem();
    Actor leaderItem = null;
    Vehicle leaderTarget = null;
    if (this.leader != null)
    {
      leaderTarget = this.leader.targetCar;
      leaderItem = this.leader.targetItem;
    }
    int targetDistance = distance(this, this.targetCar);
    int secondaryDistance = Integer.MAX_VALUE;
    if (this.secondaryTarget != null)
      secondaryDistance = distance(this, this.secondaryTarget);
    boolean attack = (targetDistance < 133120 && this.zone.zoneType == this.targetCar.zone.zoneType && (!this.targetCar.onGround || this.posY >= this.targetCar.posY)) & canAttack;
    if (attack)
    {
      // A target in aiMode 2, which reset starts after a respawn, is spared. A car in aiMode 2
      // that holds a weapon above 0 still attacks.
      if (this.targetCar.aiMode == 2)
        attack = false;
      if ((this.aiMode == 2) && (this.itemType > 0))
        attack = true;
    }
    boolean lowHealth = this.health < this.maxHealth / 4;
    // A low-health attacker breaks off to a pickup the leader is not already going for.
    if (attack && lowHealth && (item != null) && (item != leaderItem))
    {
      this.targetItem = item;
      return computeApproachFlags(item, false);
    }
    if (!attack)
    {
      // Switches to the secondary target when it lies within 512000 units (500 pixels), or when
      // the leader already chases the same target and the secondary one is closer.
      if (secondaryDistance < 512000)
        setTarget(this.secondaryTarget);
      else if (leaderTarget == this.targetCar && secondaryDistance < targetDistance)
        setTarget(this.secondaryTarget);
    }
    else if (attack)
    {
      if (targetDistance < 133120)
      {
        // The start of a chase is stamped so the 5000 and 10000 unit timers below measure from it.
        if (!this.chasing)
        {
          this.chasing = true;
          this.lastAiTime = this.lastTime;
        }
        if (this.posX < this.targetCar.posX)
          this.facing = 5;
        else
          this.facing = 2;
        // While the weapon holds the car stopped, nothing is sent, not even fire.
        if ((this.stopped) && (!this.wasHit))
          return 0;
        return 32;
      }
      if (targetDistance > 5120)
        return computeApproachFlags(this.targetCar, true);
    }
    // A new patrol point is drawn when there is none or the car is within 13000 units of it. The
    // do-while walks skip steps down the chained list: a draw of 2 lands on the second node and a
    // draw of 0 on the first.
    if ((this.checkpoint == null) || (approxDistance(this.posX - this.checkpoint.x, this.posY - this.checkpoint.y) < 13000))
    {
      int count = this.menu.patrolPoints.value;
      if (count > 0)
      {
        int skip = randomPositive(count);
        Trigger node = this.menu.patrolPoints.firstChild;
        do
        {
          skip--;
          this.checkpoint = ((Trigger)node.data);
          node = node.firstChild;
        }
        while (skip > 0);
      }
    }
    if (this.lastTime - this.lastAiTime > 5000L)
    {
      if (this.lastTime - this.lastAiTime > 10000L)
      {
        this.lastAiTime = this.lastTime;
        return computeApproachFlags(this.targetCar, true);
      }
      if (this.targetItem != null)
        return computeApproachFlags(this.targetItem, false);
    }
    // A throwaway Actor carries the patrol point's position and zone so computeApproachFlags can
    // steer toward a trigger.
    Actor waypoint = new Actor();
    waypoint.posX = this.checkpoint.x;
    waypoint.posY = this.checkpoint.y;
    waypoint.zone = this.menu.findTrigger(waypoint.posX, waypoint.posY);
    return computeApproachFlags(waypoint, false);
  }

  /**
   * Returns left, right and jump bits that bring the car to target. In the same zone type, it aims
   * at a dead band of ±5120 units around the target's centre. Across zones, it follows the first
   * hop of roadGrid. With wide, the band grows by 20480 on each side, and inside it the car moves
   * toward the nearer outer edge to keep its distance.
   */
  public int computeApproachFlags(Actor target, boolean wide)
  {
    ensureTarget();
    target.ensureTarget();
    boolean goLeft = false;
    boolean goRight = false;
    boolean jump = false;
    int zoneType = this.zone.zoneType;
    int targetZone = target.zone.zoneType;
    int firstCol = this.zone.startRow;
    int lastCol = firstCol + this.zone.rowSpan - 1;
    int col = (this.posX + this.halfWidth) / 16384;
    if (zoneType == targetZone)
    {
      // Example: target centre 110000 gives a band of 104880 to 115120, and a car at 90000 goes
      // right. With wide the band is 84400 to 135600, and a car at 130000 compares 50720 with 480
      // and goes right, away from the target.
      int minX = target.posX + target.halfWidth - 5120;
      int maxX = target.posX + target.halfWidth + 5120;
      if (wide)
      {
        minX -= 20480;
        maxX += 20480;
      }
      if (this.posX < minX)
        goRight = true;
      else if (this.posX > maxX)
        goLeft = true;
      else if ((wide) && (this.posX > minX + 5120) && (this.posX < maxX - 5120))
      {
        goRight = false;
        goLeft = false;
        if (this.posX - minX + 5120 > maxX - 5120 - this.posX)
          goRight = true;
        else
          goLeft = true;
      }
      // Jumps at the zone's first column, or at its last column when the target is airborne, but
      // only while the target's vertical velocity is positive.
      if (((col == firstCol) || ((col == lastCol) && (!target.onGround))) && (target.velY > 0))
        jump = true;
    }
    else
    {
      // route[0] is the zone to pass through and route[1] how to get there. Via zone 0 means head
      // to the nearer end of the current zone's span.
      byte[] route = this.menu.roadGrid[zoneType][targetZone];
      byte via = route[0];
      int viaFirst = this.menu.zoneTable[via].startRow;
      int viaLast = viaFirst + this.menu.zoneTable[via].rowSpan - 1;
      if (via == 0)
      {
        if (col - firstCol > lastCol - col)
          goRight = true;
        else
          goLeft = true;
      }
      else
        switch (route[1])
        {
        // Codes 0 and 1 walk toward the via zone's first or last column. Codes 2 and 3 walk left
        // or right and jump at this zone's edge.
        case 0:
          if (col > viaFirst)
          {
            goLeft = true;
            break;
          }
          goRight = true;
          break;
        case 1:
          if (col < viaLast)
          {
            goRight = true;
            break;
          }
          goLeft = true;
          break;
        case 2:
          if (col == firstCol)
            jump = true;
          goLeft = true;
          break;
        case 3:
          if (col == lastCol)
            jump = true;
          goRight = true;
          break;
        // Code 4: outside the via span, walk toward it. Inside it, jump when in zone type 0 and
        // within 40960 units of the via zone's height line, or in any other zone; otherwise keep
        // going the way the car faces. Then also jump when one speed step would cross this zone's
        // edge.
        case 4:
          if (col > viaFirst)
          {
            if (col < viaLast)
            {
              if (zoneType == 0)
              {
                if (this.menu.zoneTable[via].height * 16384 - this.posY <= 40960)
                  jump = true;
                else if (this.facing == 2)
                  goLeft = true;
                else
                  goRight = true;
              }
              else
              {
                jump = true;
              }
            }
            else
              goLeft = true;
          }
          else
            goRight = true;
          if (goLeft)
          {
            if (this.posX + this.halfWidth - this.steerAngle <= firstCol * 16384)
              jump = true;
            break;
          }
          if ((goRight) && (this.posX + this.halfWidth + this.steerAngle >= lastCol * 16384))
            jump = true;
          break;
        default:
          break;
        }
    }
    int result = 0;
    if (goLeft)
      result |= 8;
    if (goRight)
      result |= 16;
    // A jump request is dropped until jumpReady is re-armed, so holding the key does not chain
    // jumps.
    if ((jump) && (this.jumpReady > 0))
      result |= 2;
    return result;
  }

  /**
   * Decider for team-0 team cars outside team mode, reached from the end of updateVehicle. Near
   * the player (same zone type, within timeLimit, player not hurt) it fights a rival in range or
   * shoots at the nearest item-list actor on its own level. Otherwise it walks back to the player.
   * It returns 0 until the player, its zone and roadGrid all exist.
   */
  public int updateFollowPlayer()
  {
    ensureTarget();
    Vehicle player = this.menu.playerCar;
    if ((player != null) && (player.zone != null) && (this.menu.roadGrid != null))
    {
      int fireFlag = this.drifting ? 32 : 0;
      if ((this.stopped) && (!this.wasHit))
        fireFlag = 0;
      if ((player.zone.zoneType == this.zone.zoneType) && (distance(this, player) <= this.timeLimit) && (!player.hurt))
      {
        if (this.drifting)
        {
          if (this.rivalX < this.posX)
            this.facing = 2;
          else
            this.facing = 5;
          // A rival at or above this car's posY is fired at from where the car stands. A lower
          // rival adds a jump when the rival has no gravity or this car is hurt.
          if (this.rivalY <= this.posY)
            return fireFlag;
          if ((!this.rivalCar.hasGravity) || (this.hurt))
            return 0x2 | fireFlag;
        }
        Trigger node = this.menu.itemTrigger.firstChild;
        Actor nearest = null;
        int bestDistance = Integer.MAX_VALUE;
        while (node != null)
        {
          Actor candidate = (Actor)node.data;
          node = node.firstChild;
          // Candidates without a zone get one looked up first; those still without a zone are
          // skipped.
          if (candidate.zone == null)
            candidate.ensureTarget();
          if ((candidate.zone != null) && (candidate.zone.zoneType == this.zone.zoneType))
          {
            int dist = approxDistance(candidate.posX - this.posX, candidate.posY - this.posY);
            if ((dist < bestDistance) && (dist <= this.trackRange))
            {
              bestDistance = dist;
              nearest = candidate;
            }
          }
        }
        // Targets are engaged only at exactly the same posY. Inside engageRange the car turns and
        // fires in place; farther out it closes in wide and fires unless the weapon holds it
        // stopped.
        if ((nearest != null) && (nearest.posY == this.posY))
        {
          if (bestDistance < this.engageRange)
          {
            if (nearest.posX < this.posX)
              this.facing = 2;
            else
              this.facing = 5;
            if ((this.stopped) && (!this.wasHit))
              return 0;
            return 32;
          }
          if ((this.stopped) && (!this.wasHit))
            return computeApproachFlags(nearest, true);
          return computeApproachFlags(nearest, true) | 0x20;
        }
        return 0;
      }
      return computeApproachFlags(player, false) | fireFlag;
    }
    return 0;
  }

  /**
   * Controls the three bosses and returns a key mask. It returns 0 until a fight is active and the
   * player car exists. A phase of -1 runs the dying fall first. Type 9 is one of the two arms of
   * the chaser boss, type 7 flies around the player in three phases, and the remaining type (8)
   * only switches between timed phases and reports its health.
   */
  public int driveAutomatically()
  {
    int climb = 0;
    int dy = 0;
    int dx = Integer.MAX_VALUE;
    int dxTarget = 0;
    int dyTarget = 0;
    int hStep = 75;
    int vStep = 50;
    boolean fire = false;
    int fireRange = 48000;
    int maxHSpeed = 2048;
    int maxVSpeed = 1024;
    boolean homing = false;
    if (!this.menu.fightActive)
      return 0;
    Vehicle player = this.menu.playerCar;
    if (player == null)
      return 0;
    // Dying: gravity is turned on and the boss is removed once its row reaches the ground row
    // listed for its column. onDestroyed is called on every dying frame, not only at removal.
    if (this.phase == -1)
    {
      this.hasGravity = true;
      this.menu.finishedFlag = true;
      if (this.vehicleType == 7)
      {
        if (this.lastSide == 2)
          this.animIndex = 2;
        else
          this.animIndex = 5;
      }
      else
        this.animIndex = 2;
      if (this.posY / 16384 <= groundRows[(this.posX / 16384)])
      {
        this.hasGravity = false;
        this.velY = 0;
        this.velX = 0;
        remove();
      }
      onDestroyed(null);
      return 0;
    }
    if (this.vehicleType == 9)
    {
      Vehicle chaser = this.menu.chaserCar;
      this.facing = 2;
      // The two arms share this code. Their goals, speeds and attack timers sit on the menu, with
      // the chaserTarget fields for the left arm and the right fields for the other.
      boolean isLeft = this == this.menu.leftCar;
      if (!this.menu.playing)
        return 0;
      int hoverHeight = 10000;
      int hoverDistance = 10000;
      int maxClimb = 1500;
      int maxSpeed9 = 1500;
      int speedStep = 300;
      int climbStep = 200;
      // Phase 4, returning: the goal snaps to the chaser with gains several times higher. After
      // 500 units the next attack is timed (5000 to about 20000 later for the left arm, 4000 to
      // about 24000 for the right), and after 1000 the arm goes back to phase 0.
      if (this.phase == 4)
      {
        if (isLeft)
        {
          this.menu.chaserTargetX = chaser.posX;
          this.menu.chaserTargetY = chaser.posY;
          if (this.lastTime - this.lastStateTime > 500L)
            this.menu.leftTimer = randomPositive(15000) + this.lastTime + 5000L;
        }
        else
        {
          this.menu.rightTargetX = chaser.posX;
          this.menu.rightTargetY = chaser.posY;
          if (this.lastTime - this.lastStateTime > 500L)
            this.menu.rightTimer = randomPositive(20000) + this.lastTime + 4000L;
        }
        hoverHeight = 5000;
        hoverDistance = 5000;
        maxSpeed9 = 3000;
        maxClimb = 3000;
        speedStep = 1500;
        climbStep = 2000;
        if (this.lastTime - this.lastStateTime > 1000L)
        {
          this.animIndex = 0;
          this.phase = 0;
          this.lastFrameTime = this.lastTime;
        }
      }
      // Phase 3, striking: once the arm has climbed to posY 10000 or left the screen on the left,
      // it stops, bursts particles once (delayTicks guards against a repeat), idles for 2000 units
      // and then enters phase 4.
      if (this.phase == 3)
      {
        homing = true;
        if ((this.posY <= 10000) || (this.posX + this.width < this.scrollOffset))
        {
          if (this.delayTicks == 0)
          {
            this.throttle = 0;
            this.steerAngle = 0;
            this.delayTicks = 1;
            spawnParticle(this.menu, this.posX, 16000, 60, 60, 255, 255, 0, 129, 129, 129, 30);
            spawnParticle(this.menu, this.posX, 16000, 60, 60, 255, 0, 0, 129, 129, 129, 30);
            for (int n = 0; n < 5; n++)
              spawnBody(this.menu, (byte)0, this.posX, 16000, -1024, 1024, 2, 2, 255, true);
          }
          if (this.lastTime - this.lastStateTime <= 2000L)
          {
            if (this.posX + this.width < this.scrollOffset)
              applyMotion(-maxSpeed9, 0);
            return 0;
          }
          this.phase = 4;
          this.animIndex = 1;
          this.lastStateTime = this.lastTime;
        }
      }
      // Phase 2, wind-up: the goal slides 4000 units left per call for 300 units of time. Then a
      // straight strike at the player is planned, with each axis split into steps of at most 8000.
      if (this.phase == 2)
      {
        if (isLeft)
          this.menu.chaserTargetX -= 4000;
        else
          this.menu.rightTargetX -= 4000;
        if (this.lastTime - this.lastStateTime > 300L)
        {
          this.phase = 3;
          this.turnState = 1;
          this.delayTicks = 0;
          this.animIndex = 3;
          this.lastStateTime = this.lastTime;
          int toPlayerX = this.menu.playerCar.posX - this.posX;
          int toPlayerY = this.menu.playerCar.posY - this.posY;
          if (this.menu.playerCar.posY < 10000)
            toPlayerY = 10000 - this.posY;
          // Example: 40000 left and 20000 down gives 6 and 3 steps, so steps is 6 and each call
          // moves by -6666 and 3333.
          int stepsX = abs(toPlayerX / 8000) + 1;
          int stepsY = abs(toPlayerY / 8000) + 1;
          int steps = stepsX;
          if (stepsY > stepsX)
            steps = stepsY;
          int stepX = toPlayerX / steps;
          int stepY = toPlayerY / steps;
          if (isLeft)
          {
            this.menu.chaserTargetY = 10000;
            this.menu.chaserTargetX = this.menu.playerCar.posX;
            this.menu.chaserSpeedX = stepX;
            this.menu.chaserSpeedY = stepY;
          }
          else
          {
            this.menu.rightTargetY = 10000;
            this.menu.rightTargetX = this.menu.playerCar.posX;
            this.menu.rightSpeedX = stepX;
            this.menu.rightSpeedY = stepY;
          }
        }
      }
      if ((this.phase == 1) && (this.lastTime - this.lastStateTime > 1000L))
      {
        this.animIndex = 1;
        this.lastStateTime = this.lastTime;
        this.phase = 2;
      }
      // Phase 0, hovering: the arm waits for its attack timer and meanwhile picks a new random
      // goal near the chaser after each wanderDurations interval, asking to fire (32) on each
      // change.
      if (this.phase == 0)
      {
        if (isLeft)
        {
          if (this.lastTime > this.menu.leftTimer)
          {
            this.animIndex = 2;
            this.phase = 1;
            this.menu.chaserTargetX = chaser.posX;
            this.lastStateTime = this.lastTime;
          }
        }
        else if (this.lastTime > this.menu.rightTimer)
        {
          this.animIndex = 2;
          this.phase = 1;
          this.menu.rightTargetX = (chaser.posX - chaser.width);
          this.lastStateTime = this.lastTime;
        }
        if (this.lastTime - this.lastFrameTime > wanderDurations[this.wanderTimer])
        {
          this.wanderTimer = ((this.wanderTimer + 1) % wanderDurations.length);
          this.lastFrameTime = this.lastTime;
          int spread = 30000;
          int chaserHeight = chaser.height;
          if (isLeft)
          {
            this.menu.chaserTargetX = (chaser.posX - randomPositive(spread));
            this.menu.chaserTargetY = (chaser.posY + randomPositive(chaserHeight));
          }
          else
          {
            this.menu.rightTargetX = (chaser.posX - randomPositive(spread) - chaser.halfWidth);
            this.menu.rightTargetY = (chaser.posY + randomPositive(chaserHeight));
          }
          return 32;
        }
      }
      int goalX = this.menu.rightTargetX;
      int goalY = this.menu.rightTargetY;
      if (isLeft)
      {
        goalX = this.menu.chaserTargetX;
        goalY = this.menu.chaserTargetY;
      }
      // The goal is kept at least 36000 units inside the left edge and, for each arm, no farther
      // right than its side of the chaser.
      int minX = this.menu.leftEdge + 20000 + 16000;
      if (goalX < minX)
        goalX = minX;
      if ((isLeft) && (goalX > chaser.posX + chaser.halfWidth))
        goalX = chaser.posX + chaser.halfWidth;
      if ((!isLeft) && (goalX > chaser.posX - chaser.width))
        goalX = chaser.posX - chaser.width;
      int offsetX = this.posX - goalX;
      int offsetY = this.posY + (this.height >> 1) - goalY;
      if (homing)
      {
        if (isLeft)
        {
          this.steerAngle = this.menu.chaserSpeedX;
          this.throttle = this.menu.chaserSpeedY;
        }
        else
        {
          this.steerAngle = this.menu.rightSpeedX;
          this.throttle = this.menu.rightSpeedY;
        }
      }
      else
      {
        // Outside the strike, speeds move by fixed steps toward a point hoverDistance and
        // hoverHeight from the goal, clamped to the maximums. For example, a speed of 1400 plus a
        // step of 300 is clamped to 1500.
        if (offsetY < hoverHeight)
          climb = climbStep;
        else if (offsetY > hoverHeight)
          climb = -climbStep;
        int accel;
        if (offsetX > hoverDistance)
          accel = -speedStep;
        else
          accel = speedStep;
        this.steerAngle += accel;
        if (this.steerAngle < -maxSpeed9)
          this.steerAngle = (-maxSpeed9);
        if (this.steerAngle > maxSpeed9)
          this.steerAngle = maxSpeed9;
        this.throttle += climb;
        if (this.throttle < -maxClimb)
          this.throttle = (-maxClimb);
        if (this.throttle > maxClimb)
          this.throttle = maxClimb;
      }
      this.onGround = true;
      this.jumpReady = 1;
      applyMotion(this.steerAngle, this.throttle);
      this.facing = 2;
      return 0;
    }
    // Type 7: phase 0 hovers beside the player at a random offset of 20000 to 40000 on lastSide.
    // Phase 1 rises to twice the lane height on that side. Phase 2 sweeps across to the far side
    // while firing, then flips lastSide and returns to phase 0 with weapon 18. turnState counts
    // the passes between phases. Each phase change re-runs the method at once so the new phase
    // steers on the same frame.
    if (this.vehicleType == 7)
    {
      this.menu.bossMaxHealth = this.maxHealth;
      this.menu.bossHealth = this.health;
      int leftLimit = this.menu.leftEdge + 20000;
      int rightLimit = this.menu.rightEdge - 20000 - this.width;
      boolean pastLeft = this.posX < leftLimit;
      boolean pastRight = this.posX > rightLimit;
      if (this.phase == 2)
      {
        dy = this.posY + (this.height >> 1) - player.posY + 15000;
        hStep *= 2;
        vStep *= 2;
        if (this.turnState == 0)
        {
          if (this.lastSide == 2)
          {
            dx = this.posX - (rightLimit - 40000 + this.width);
            dxTarget = 10000;
          }
          else
          {
            dx = this.posX + this.width - (leftLimit + 40000);
            dxTarget = -10000;
          }
        }
        else
        {
          hStep *= 2;
          maxHSpeed *= 2;
          if (this.lastSide == 2)
          {
            dx = this.posX - (leftLimit - 2 * this.width - 40000);
            dxTarget = 10000;
          }
          else
          {
            dx = this.posX + this.width - (rightLimit + 2 * this.width + 40000);
            dxTarget = -10000;
          }
          // Once more than two widths past the opposite limit, the sweep ends and the boss settles
          // on that side.
          if (this.posX + 2 * this.width < leftLimit)
          {
            this.lastSide = 5;
            this.phase = 0;
            setWeapon((byte)18, -1);
            return driveAutomatically();
          }
          if (this.posX - 2 * this.width > rightLimit)
          {
            this.lastSide = 2;
            this.phase = 0;
            setWeapon((byte)18, -1);
            return driveAutomatically();
          }
        }
        dyTarget = 32768;
        // Reaching the player's height band ends the countdown for this sweep by setting turnState
        // to -1.
        if (abs(dy) < dyTarget)
          this.turnState = -1;
        fire = true;
      }
      else if (this.phase == 1)
      {
        if (this.turnState == 0)
        {
          setWeapon((byte)3, -1);
          this.phase = 2;
          return driveAutomatically();
        }
        dy = this.posY - 2 * this.menu.laneHeight;
        if (this.lastSide == 2)
        {
          dx = this.posX - (rightLimit - 40000 + this.width);
          dxTarget = 10000;
        }
        else
        {
          dx = this.posX + this.width - (leftLimit + 40000);
          dxTarget = -10000;
        }
        dyTarget = 32768;
        if (this.drifting)
          fire = true;
      }
      else if (this.phase == 0)
      {
        if (this.turnState == -1)
        {
          this.turnState = (byte)(randomPositive(10) + 5);
          this.wanderTimer = (randomPositive(20000) + 20000);
        }
        if (this.turnState == 0)
        {
          this.phase = 1;
          this.turnState = (byte)(randomPositive(3) + 3);
          return driveAutomatically();
        }
        dy = this.posY - player.posY;
        if (this.lastSide == 2)
        {
          dx = this.posX - (player.posX + player.width);
          dxTarget = this.wanderTimer;
        }
        else
        {
          dx = this.posX + this.width - player.posX;
          dxTarget = -this.wanderTimer;
        }
        dyTarget = 32768;
        // Past a screen limit, the horizontal error is forced so the boss is pushed back inside.
        if (pastLeft)
          dx = -this.wanderTimer - 5000;
        if (pastRight)
          dx = this.wanderTimer + 5000;
        if (this.drifting)
          fire = true;
      }
      if (dy < dyTarget)
        climb = vStep;
      else if (dy > dyTarget)
        climb = -vStep;
      int accel;
      if (dx < dxTarget)
        accel = hStep;
      else
        accel = -hStep;
      // Acceleration and speed cap double while the player is beyond the boss in the direction it
      // is accelerating, so it catches up.
      if ((accel > 0) && (player.posX > this.posX + this.width))
      {
        accel *= 2;
        maxHSpeed *= 2;
      }
      if ((accel < 0) && (player.posX + player.width < this.posX))
      {
        accel *= 2;
        maxHSpeed *= 2;
      }
      this.steerAngle += accel;
      if (this.steerAngle < -maxHSpeed)
        this.steerAngle = (-maxHSpeed);
      if (this.steerAngle > maxHSpeed)
        this.steerAngle = maxHSpeed;
      this.throttle += climb;
      if (this.throttle < -maxVSpeed)
        this.throttle = (-maxVSpeed);
      if (this.throttle > maxVSpeed)
        this.throttle = maxVSpeed;
      this.onGround = true;
      this.jumpReady = 1;
      applyMotion(this.steerAngle, this.throttle);
      if ((this.hurt) && (this.lastTime - this.rivalTime > this.turnDuration))
      {
        this.hurt = false;
        this.animIndex = 0;
      }
      else if (this.hurt)
      {
        this.animIndex = 2;
      }
      else if ((this.animState != 2) && (this.animState != 3))
        this.animIndex = 0;
      else
        this.animIndex = 1;
      // Sprites for lastSide 5 are three frames later in the set. Exhaust is spawned behind the
      // boss on either side.
      if (this.lastSide == 5)
      {
        this.animIndex += 3;
        spawnBody(this.menu, (byte)0, this.posX - 7000, this.posY + 10000, -3024, 2000, 2, 2, randomPositive(254) + 1);
      }
      else
      {
        spawnBody(this.menu, (byte)0, this.posX + this.width - 7000, this.posY + 10000, 3024, 2000, 2, 2, randomPositive(254) + 1);
      }
      // Being within fireRange of the goal point becomes drifting, which makes phases 0 and 1 fire
      // on the next call.
      this.drifting = (approxDistance(dx, dy) < fireRange);
      this.facing = ((byte)this.lastSide);
      if ((distance(this, player) < 20000) && (this.lastTime - this.lastHornTime > 100L))
        this.lastHornTime = this.lastTime;
      if (fire)
      {
        this.lastFrameTime = this.lastTime;
        return 32;
      }
      return 0;
    }
    this.menu.bossMaxHealth = this.maxHealth;
    this.menu.bossHealth = this.health;
    this.facing = 2;
    if ((this.hurt) && (this.lastTime - this.rivalTime < this.turnDuration))
      this.animIndex = 2;
    else
    {
      if (this.lastTime - this.rivalTime > this.turnDuration)
        this.hurt = false;
      this.animIndex = ((byte)(this.health < this.maxHealth / 3 ? 1 : 0));
    }
    boolean wanderDue = false;
    if (this.lastTime - this.lastFrameTime > this.wanderTimer)
    {
      this.lastFrameTime = this.lastTime;
      wanderDue = true;
    }
    // In phase 2, fire is requested once per phase when half its time has passed; turnState is
    // cleared so the request does not repeat.
    if ((this.phase == 2) && (this.lastTime - this.lastFrameTime > this.wanderTimer / 2) && (this.turnState > 0))
    {
      this.turnState = 0;
      return 32;
    }
    // Zeroing the left arm's timer makes its phase-0 test pass at once, so a close player draws an
    // immediate arm strike.
    if (this.menu.playerCar.posX >= this.posX - 16000)
      this.menu.leftTimer = 0L;
    // Phase changes: from 0 there is a one-in-three chance of phase 2, otherwise phase 1; any
    // other phase goes back to 0. The new duration is random up to wanderTimes for the phase,
    // raised to at least wanderMin.
    if (wanderDue)
    {
      this.turnState = 1;
      if (this.phase == 0)
      {
        if (randomPositive(3) == 0)
          this.phase = 2;
        else
          this.phase = 1;
      }
      else
        this.phase = 0;
      this.wanderTimer = randomPositive(wanderTimes[this.phase]);
      int minWander = wanderMin[this.phase];
      if (this.wanderTimer < minWander)
        this.wanderTimer = minWander;
    }
    return 0;
  }

  /**
   * Returns this frame's key mask by kind. Kind 0 reads the keypad (nothing in game state 5). Kind
   * 4 runs the boss code. Kind 3 runs the team AI or follows the player. Other kinds use the
   * per-type track-car logic. -1 means "no input" and makes updateFrame just idle the car; it is
   * returned when the zone or player data needed by the AI is missing.
   */
  public int updateVehicle()
  {
    if (this.kind == 0)
    {
      int keys;
      if (this.menu.gameState == 5)
        keys = 0;
      else
        keys = GameCanvas.keyState;
      return keys;
    }
    if (this.kind == 4)
    {
      if (this == this.menu.chaserCar)
      {
        if (this.phase != -1)
        {
          // The chaser follows a fixed curve around its start point, advancing 3 degrees per
          // frame: x is a sum of four sines and y a sum of two cosines of multiples of the angle.
          this.menu.chaserHeading = ((short)((this.menu.chaserHeading + 3) % 360));
          short angle = this.menu.chaserHeading;
          this.posX = (this.menu.chaserX - 7168 + 7 * (10 * (sin(angle) + sin(3 * angle)) + sin(2 * angle) + sin(4 * angle)) / 10);
          this.posY = (this.menu.chaserY + 7 * (6 * cos(angle) + 10 * cos(3 * angle)) / 10);
        }
        int leftRepeats = 1;
        int rightRepeats = 1;
        // The chain of an arm that is winding up, striking or returning is stepped seven times per
        // frame so it keeps up.
        if ((this.menu.leftCar.phase == 3) || (this.menu.leftCar.phase == 2) || (this.menu.leftCar.phase == 4))
          leftRepeats = 7;
        if ((this.menu.rightCar.phase == 3) || (this.menu.rightCar.phase == 2) || (this.menu.rightCar.phase == 4))
          rightRepeats = 7;
        for (int n = 0; n < leftRepeats; n++)
          this.menu.moveChain(0);
        for (int n = 0; n < rightRepeats; n++)
          this.menu.moveChain(1);
      }
      return driveAutomatically();
    }
    if ((this.zone != null) && (this.menu.playerCar != null) && (this.menu.playerCar.zone != null))
    {
      if (this.kind == 3)
      {
        if (GameMenu.gameMode == 1)
        {
          if (!this.menu.aiActive)
            return 0;
          // waitTimer example: idle or fire-only actions add 50 per call, so from 0 the budget
          // passes 3000 after 61 calls (3050) and flips to -3050. Attacking is then barred until
          // it climbs back to 0, another 61 calls. Movement drains 70 per call, down to 0.
          boolean canAttack = this.waitTimer >= 0;
          int action = 0;
          if (GameScreen.selectedTab == 0)
            action = chooseDefaultAction(canAttack);
          else if (GameScreen.selectedTab == 2)
            action = chooseItemAction(canAttack);
          else if (GameScreen.selectedTab == 1)
            action = decideAction(canAttack);
          if (this.waitTimer < 0)
          {
            this.waitTimer += 50;
            if (this.waitTimer > 0)
              this.waitTimer = 0;
          }
          else if ((action != 32) && (action != 0))
          {
            this.waitTimer -= 70;
            if (this.waitTimer < 0)
              this.waitTimer = 0;
          }
          else
          {
            this.waitTimer += 50;
            if (this.waitTimer > 3000)
              this.waitTimer = (-this.waitTimer);
          }
          return action;
        }
        // Outside team mode a kind-3 car gets fixed ranges, scans every zone, and does not pair
        // with teammates.
        this.trackRange = 80000;
        this.engageRange = 60000;
        this.sameZoneOnly = false;
        this.canChooseTarget = false;
        if (this.team == 1)
        {
          if (this.menu.fightActive)
          {
            // When the fight begins with the partner at full health, the partner is set to 1
            // health and hit once.
            if (this.menu.partner.health == this.menu.partner.maxHealth)
            {
              this.menu.partner.health = 1;
              playItemEffect();
              onCarHit(this.menu.partner);
              return 0;
            }
            // Run once per fight: the rival joins the team array in slot 2, targets the player
            // with weapon 1 and gets 500 health, and its health feeds the boss bar.
            if (this.menu.teamCars == null)
            {
              this.menu.teamCars = new Vehicle[4];
              this.menu.teamCars[0] = this.menu.playerCar;
              this.menu.teamCars[2] = this;
              this.menu.teamCars[2].slot = 2;
              this.targetCar = (this.fallbackTarget = this.menu.playerCar);
              setWeapon((byte)1, -1);
              this.maxHealth = 500;
              this.health = 500;
            }
            this.menu.bossMaxHealth = this.maxHealth;
            this.menu.bossHealth = this.health;
            return chooseDefaultAction(true);
          }
          this.health = -1;
          this.maxHealth = -1;
          return 0;
        }
      }
      this.hasRival = false;
      this.drifting = false;
      long now = this.lastTime;
      int zoneType = this.zone.zoneType;
      // Tracks the closest opponent within trackRange, honouring sameZoneOnly. hasRival and
      // drifting are cleared first, so a frame with no rival leaves both false.
      Trigger node = (this.trigger == this.menu.playerTrigger ? this.menu.enemyTrigger : this.menu.playerTrigger).firstChild;
      this.rivalDistance = Integer.MAX_VALUE;
      while (node != null)
      {
        Vehicle other = (Vehicle)node.data;
        node = node.firstChild;
        if ((other.zone != null) && ((!this.sameZoneOnly) || (other.zone.zoneType == zoneType)))
        {
          int dist = approxDistance(other.posX - this.posX, other.posY - this.posY);
          if ((dist < this.rivalDistance) && (dist <= this.trackRange))
          {
            this.rivalDistance = dist;
            this.rivalX = other.posX;
            this.rivalY = other.posY;
            this.rivalCar = other;
            this.rivalDistance = dist;
            this.hasRival = true;
          }
        }
      }
      // Pairs each car with its nearest teammate. The mate receives the pairing and distance and
      // stops scanning for itself, since its canChooseTarget is cleared.
      if (this.canChooseTarget)
      {
        Trigger mateNode = this.trigger.firstChild;
        this.nearestCar = null;
        this.nearestDistance = Integer.MAX_VALUE;
        while (mateNode != null)
        {
          Vehicle mate = (Vehicle)mateNode.data;
          mateNode = mateNode.firstChild;
          if (mate != this)
          {
            int dist = approxDistance(mate.posX - this.posX, mate.posY - this.posY);
            if (dist < this.nearestDistance)
            {
              this.nearestDistance = dist;
              this.nearestCar = mate;
            }
          }
        }
        if (this.nearestCar != null)
        {
          this.nearestCar.canChooseTarget = false;
          this.nearestCar.nearestCar = this;
          this.nearestCar.nearestDistance = this.nearestDistance;
        }
      }
      boolean inRange = (this.hasRival) && (this.rivalDistance < this.engageRange);
      // Chase cycle for track cars: a chase lasts cooldown units, firing while the rival is in
      // range, then recoverTime units must pass before a new chase can start. Example: with
      // cooldown 3000 and recoverTime 2000, a car attacks for up to 3000 units and then rests for
      // 2000.
      if (this.kind != 3)
      {
        if (this.chasing)
        {
          if (now - this.lastAiTime > this.cooldown)
          {
            this.chasing = false;
            this.lastHitTime = now;
          }
          else if (inRange)
          {
            this.drifting = true;
          }
        }
        else if (now - this.lastHitTime > this.recoverTime)
        {
          this.lastAiTime = now;
          this.chasing = inRange;
          this.drifting = inRange;
        }
        switch (this.vehicleType)
        {
        case 0:
        case 1:
        {
          // Frame table for these types: frames 2 to 3 loop while moving left and 8 to 9 while
          // moving right. Frames 0 and 1 are the hurt frames, 6 and 7 follow a hurt, and 4 and 5
          // replace a step that lands on a hurt frame while turning.
          byte[] frames = frameTable;
          if (now - this.lastStateTime > 70L)
          {
            this.lastStateTime = now;
            this.bobOffset += this.turnDir;
            if (this.bobOffset == -3)
              this.turnDir = -1;
            else if (this.bobOffset == -8)
              this.turnDir = 1;
          }
          int moveFlags = computeRoadFlags();
          int dir = 1;
          if ((moveFlags & 0x8) != 0)
            dir = -1;
          if ((this.hurt) && (now - this.rivalTime > this.turnDuration))
          {
            this.hurt = false;
            if (this.frameIdx == frames[0])
              this.frameIdx = frames[6];
            else
              this.frameIdx = frames[7];
            return 0;
          }
          if (this.hurt)
          {
            if (this.frameIdx <= frames[0])
              this.frameIdx = frames[0];
            else
              this.frameIdx = frames[1];
            return 0;
          }
          // Already in the run range for its direction: the frame advances every throttle units
          // and the rule flags are returned.
          if ((this.frameIdx <= frames[3]) && (dir == -1))
          {
            if (now - this.lastFrameTime >= this.throttle)
            {
              this.lastFrameTime = now;
              this.frameIdx += dir;
              if (this.frameIdx < frames[2])
                this.frameIdx = frames[3];
            }
            return moveFlags;
          }
          if ((this.frameIdx >= frames[8]) && (dir == 1))
          {
            if (now - this.lastFrameTime >= this.throttle)
            {
              this.lastFrameTime = now;
              this.frameIdx += dir;
              if (this.frameIdx > frames[9])
                this.frameIdx = frames[8];
            }
            return moveFlags;
          }
          // Shortly after a hit, the car is pushed toward the side its frame shows.
          if (now - this.rivalTime <= this.turnDuration + 100L)
          {
            if (this.frameIdx <= frames[0])
              return 8;
            return 16;
          }
          // Otherwise it is turning: frames step toward the other run range and no movement is
          // sent until it gets there.
          if ((!this.hurt) && (now - this.lastFrameTime >= this.throttle))
          {
            this.lastFrameTime = now;
            this.frameIdx += dir;
            if (this.frameIdx < frames[2])
              this.frameIdx = frames[3];
            else if (this.frameIdx > frames[9])
              this.frameIdx = frames[8];
            if ((this.frameIdx == frames[0]) || (this.frameIdx == frames[1]))
            {
              if (dir == -1)
                this.frameIdx = frames[4];
              else
                this.frameIdx = frames[5];
            }
          }
          return 0;
        }
        case 2:
        case 3:
          return computeRoadFlags();
        case 4:
        {
          // Mode machine: 2 walks and turns, and on a fire request switches to mode 3 with the
          // firing frames. A hurt forces mode 1, and leaving mode 1 passes through mode 5, which
          // starts moving frames and mode 4 once motion is requested. Modes 1 and 3 send no input.
          int moveFlags = computeRoadFlags();
          boolean facingLeft = this.facing == 2;
          boolean wantsFire = (moveFlags & 0x20) != 0;
          boolean goLeft = (moveFlags & 0x8) != 0;
          boolean goRight = (moveFlags & 0x10) != 0;
          boolean moving = goLeft || goRight;
          if (this.hurt)
          {
            this.mode = 1;
            setFrameGroup(facingLeft ? (byte)11 : (byte)12);
          }
          else if (this.mode == 1)
          {
            this.mode = 5;
            setFrameGroup(facingLeft ? (byte)17 : (byte)18);
          }
          switch (this.mode)
          {
          case 1:
            return 0;
          case 2:
            if ((facingLeft) && (goRight))
              setFrameGroup((byte)20);
            else if ((!facingLeft) && (goLeft))
              setFrameGroup((byte)19);
            if (wantsFire)
            {
              this.mode = 3;
              setFrameGroup(facingLeft ? (byte)13 : (byte)14);
              return 0;
            }
            return moveFlags;
          case 3:
            return 0;
          case 4:
            return moveFlags;
          case 5:
            if (moving)
            {
              setFrameGroup(goLeft ? (byte)15 : (byte)16);
              this.mode = 4;
            }
            return moveFlags;
          default:
            return moveFlags;
          }
        }
        case 5:
          // Cycles modes 0, 1, 2, 3 and back to 0. The next mode is staged in nextMode and applied
          // once sprayDuration for the stage has passed. A rival in range during a chase opens the
          // cycle from mode 0 and holds it at mode 2, facing the rival. Fire is sent only while in
          // mode 2, and the car is drawn only in modes 2 and 3.
          if (this.mode == 1)
            this.nextMode = 2;
          if (this.mode == 3)
            this.nextMode = 0;
          if (this.drifting)
          {
            if (this.mode != 2)
            {
              this.drifting = false;
              if (this.mode == 0)
                this.nextMode = 1;
            }
            else
            {
              this.nextMode = 2;
              if (this.rivalX < this.posX)
                this.facing = 2;
              else
                this.facing = 5;
            }
          }
          else if ((this.mode == 2) && (!this.chasing))
            this.nextMode = 3;
          if (now - this.lastStepTime > sprayDuration[this.stage])
          {
            this.lastStepTime = now;
            this.mode = this.nextMode;
          }
          if ((this.hurt) && (this.lastTime - this.rivalTime > this.turnDuration))
            this.hurt = false;
          this.animIndex = this.mode;
          if (this.animIndex == 3)
            this.animIndex = 1;
          if ((this.hurt) && (this.animIndex == 2))
            this.animIndex = 3;
          this.drawEnabled = (this.animIndex >= 2);
          return this.drifting ? 32 : 0;
        case 6:
        {
          // Flies to hover 32768 units (32 pixels) above the rival's bottom edge, changing speeds
          // by ±150 horizontally and ±100 vertically, capped at ±2048 and ±1024. Once within 10000
          // units and at exactly that height, it stops adjusting.
          int accel = 0;
          int climb = 0;
          int gapY = 0;
          int gapX = Integer.MAX_VALUE;
          if (this.hasRival)
          {
            int rivalTop = this.rivalCar.posY + this.rivalCar.height;
            gapY = this.posY - rivalTop;
            gapX = this.posX + this.halfWidth - (this.rivalX + this.rivalCar.halfWidth);
            if ((distance(this, this.rivalCar) > 10000) || (gapY != 32768))
            {
              if (gapY < 32768)
                climb = 100;
              else if (gapY > 32768)
                climb = -100;
              if (this.posX < this.rivalCar.posX)
                accel = 150;
              else
                accel = -150;
            }
          }
          boolean wasReversing = this.steerAngle < 0;
          this.steerAngle += accel;
          if (this.steerAngle < -2048)
            this.steerAngle = -2048;
          if (this.steerAngle > 2048)
            this.steerAngle = 2048;
          this.throttle += climb;
          if (this.throttle < -1024)
            this.throttle = -1024;
          if (this.throttle > 1024)
            this.throttle = 1024;
          // A puff is spawned on the trailing side each time the horizontal speed changes sign,
          // and one at random about every eighth frame while climbing.
          if ((wasReversing) && (this.steerAngle > 0))
            spawnBody(this.menu, (byte)2, this.posX, this.posY + (this.height >> 1), 0, 512, 0, 0, 255);
          else if ((!wasReversing) && (this.steerAngle < 0))
            spawnBody(this.menu, (byte)2, this.posX + this.width, this.posY + (this.height >> 1), 0, 512, 0, 0, 255);
          if ((this.throttle > 0) && (randomBelow(8) == 0))
            spawnBody(this.menu, (byte)2, this.posX + this.halfWidth, this.posY - 1024, 0, 512, 0, 0, 255);
          this.onGround = true;
          this.jumpReady = 1;
          applyMotion(this.steerAngle, this.throttle);
          if ((this.hurt) && (now - this.rivalTime > this.turnDuration))
          {
            this.hurt = false;
            this.animIndex = 0;
          }
          else if (this.hurt)
          {
            this.animIndex = 2;
          }
          else if (now - this.lastFrameTime > this.frameDelay)
          {
            this.lastFrameTime = now;
            this.animIndex = ((byte)((this.animIndex + 1) % 2));
          }
          // Fires only when above the hover height, drifting and within 26000 units horizontally
          // of the rival.
          if ((gapY > 32768) && (this.drifting) && (abs(gapX) < 26000))
            return 32;
          return 0;
        }
        default:
          return -1;
        }
      }
      // Kind 3 cars reach here only when they were not handled by team mode or the rival fight
      // above.
      this.drifting = inRange;
      return updateFollowPlayer();
    }
    ensureTarget();
    return -1;
  }

  /**
   * Sets up a team car. Health comes from specialCarProperties, which holds four values per
   * character: column 0 health, 1 speed and 2 jump speed. The car joins owner's list last, after
   * init and initDefaults have run.
   */
  public void setItem(byte type, int x, int y, Trigger owner, byte character)
  {
    this.trigger = owner;
    this.characterType = character;
    this.lives = 2;
    this.blinkOn = true;
    this.tracking = true;
    init(type, x, y, 23, 20, false);
    this.maxHealth = (this.health = specialCarProperties[(4 * this.characterType + 0)]);
    this.state = 0;
    initDefaults();
    this.animated = true;
    owner.addChild(this, null);
  }

  /**
   * Per-frame update for every vehicle. In order it advances the timed aiMode state, takes the
   * team's clock, handles cutscenes and the fall and respawn stages, obtains the key mask, turns
   * it into velocity and calls applyMotion, then moves the rider companion and runs
   * updateAnimation.
   */
  public void updateFrame()
  {
    if ((this.jumpReady == 0) && (this.onGround))
      this.jumpReady = 1;
    int speed = this.steerAngle;
    // On track, speed drops to 30/32: 3500 becomes 3281.
    if (this.onTrack)
      speed = speed * 30 / 32;
    if (this == this.menu.playerCar)
    {
      // In control-point mode the player's nearestItem is kept on the closest point.
      if ((GameMenu.gameMode == 1) && (GameScreen.selectedTab == 2))
      {
        int bestDistance = Integer.MAX_VALUE;
        for (int n = 0; n < this.menu.controlPoints.length; n++)
        {
          Actor base = this.menu.controlPoints[n];
          int dist = distance(this, base);
          if (dist < bestDistance)
          {
            this.nearestItem = base;
            bestDistance = dist;
          }
        }
      }
    }
    if (this.aiMode != 0)
    {
      long sinceState = GameMenu.currentTime - this.lastTurnTime;
      long sinceSlow = GameMenu.currentTime - this.lastSlowTime;
      long sinceAnim = GameMenu.currentTime - this.lastAnimTime;
      long duration = 5000L;
      if (this.aiMode == 1)
        duration = 10000L;
      long half = duration >> 1;
      if (sinceAnim > 100L)
      {
        this.lastAnimTime = GameMenu.currentTime;
        this.lapCount++;
      }
      // Every 30 units, boostCharges climbs by 1 up to 20 during the first half of the state and
      // then falls with the time left. Example: with a duration of 5000, half is 2500, and 3750
      // units in gives (5000 − 3750) × 20 / 2500 = 10.
      if (sinceSlow > 30L)
      {
        this.lastSlowTime = GameMenu.currentTime;
        this.heading = ((short)((this.heading + 10) % 360));
        if (sinceState <= half)
        {
          this.boostCharges++;
          if (this.boostCharges > 20)
            this.boostCharges = 20;
        }
        else
        {
          this.boostCharges = ((byte)((duration - sinceState) * 20L / half));
        }
      }
      if (sinceState > duration)
        setState((byte)0);
    }
    // Each team runs on its own clock, so every timer comparison in this class uses the team's
    // time.
    if (this.team == 0)
      this.lastTime = this.menu.timerTeam0;
    else
      this.lastTime = this.menu.timerTeam1;
    // During a cutscene only auto-walking cars move; the others idle, and only in game state 5.
    if ((this.menu.cutscene) && (!this.autoWalking))
    {
      if (this.menu.gameState == 5)
      {
        updateAnimation(0);
        applyMotion(0, 0);
      }
      return;
    }
    // Fall and respawn stages for kinds 0 and 3. Stage 3 is a plain fall that ends on landing.
    // Stage 1 is a knocked-out fall that becomes stage 2 on landing. Stage 2 waits 1000 units,
    // then ends the game when no lives are left, respawns in team mode, removes the partner or
    // beats the rival, or takes a life and respawns.
    if ((this.kind != 2) && (this.kind != 4) && (this.stage != 0))
    {
      if (this.stage == 3)
      {
        applyMotion(this.velX, this.velY);
        if (this.onGround)
          this.stage = 0;
      }
      if (this.stage == 1)
      {
        applyMotion(this.velX, this.velY);
        if (this.onGround)
        {
          this.stage = 2;
          this.frameIdx = 1;
          this.animIndex = 1;
          this.lastHitTime = this.lastTime;
        }
      }
      else if ((this.stage == 2) && (this.lastTime - this.lastHitTime > 1000L))
      {
        if (this.lives == 0)
        {
          this.menu.outOfLives();
          return;
        }
        if (GameMenu.gameMode == 1)
        {
          reset();
          Trigger spawn = this.menu.getSpawnPoint(this.team == 0);
          this.posX = spawn.x;
          this.posY = spawn.y;
          // A respawned car facing left is nudged 6 pixels left of the spawn point.
          if (this.facing == 2)
            this.posX -= 6144;
          this.zone = this.menu.findTrigger(this.posX + this.halfWidth, this.posY);
        }
        else
        {
          if (this == this.menu.partner)
          {
            this.stage = 4;
            return;
          }
          if (this == this.menu.rival)
          {
            this.menu.bossHealth = (this.health = 0);
            this.stage = 4;
            this.menu.rivalBeaten();
            return;
          }
          reset();
          if (!GameMenu.unlimitedLives)
          {
            this.lives--;
            if (this == this.menu.playerCar)
              GameScreen.playerLives--;
          }
          this.menu.respawnPlayer();
        }
      }
      return;
    }
    int keys = 0;
    boolean runAi;
    // Kinds 0 and 3 think only in game state 1 and never while auto-walking. Track cars and bosses
    // also think in states 3 and 5.
    if ((this.kind != 2) && (this.kind != 4))
      runAi = (!this.autoWalking) && (this.menu.gameState == 1);
    else
      runAi = (this.menu.gameState == 3) || (this.menu.gameState == 1) || (this.menu.gameState == 5);
    if (runAi)
      keys = updateVehicle();
    else if ((this.autoWalking) && (this.menu.gameState != 2))
    {
      // Auto-walk steps toward targetX at the current speed and ends when the next step would
      // reach or pass it. Example: posX 50000, target 40000 and speed 3500 give a step of -3500,
      // which is not yet arrived, and key 8.
      int step = speed;
      boolean arrived = false;
      if (this.posX > this.targetX)
      {
        step = -speed;
        if (this.posX + step <= this.targetX)
          arrived = true;
      }
      else if (this.posX + step >= this.targetX)
      {
        arrived = true;
      }
      if (step > 0)
        keys = 16;
      else
        keys = 8;
      if (arrived)
      {
        this.autoWalking = false;
        this.menu.playTurn(this.lastDirection);
        this.lastDirection = -1;
      }
    }
    if (keys == -1)
    {
      updateAnimation(0);
      applyMotion(0, 0);
      return;
    }
    // Key 4 dismounts the rider: the weapon saved by initAsPlayerCar is restored, the companion is
    // released to fall, and the key state is cleared so the press is not read again.
    if ((this.hasCompanion) && ((keys & 0x4) != 0))
    {
      initDefaults();
      setWeapon(this.menu.savedWeapon, this.menu.savedAmmo);
      this.companion.disabled = true;
      this.companion.hasGravity = true;
      this.companion.lastFrameTime = this.lastTime;
      GameCanvas.keyState = 0;
    }
    // Bits 0x100 and 0x200 act as combined keys: 0x100 means left and jump, 0x200 means right and
    // jump.
    boolean jump = (keys & 0x302) != 0;
    boolean left = (keys & 0x108) != 0;
    boolean right = (keys & 0x210) != 0;
    int oldSpeedX = this.velX;
    // On the ground, velocity is set directly from the keys and a jump launches with throttle as
    // the vertical speed. In the air, each key nudges velX by airControl toward a cap of
    // ±airControl, but never slows a car already moving faster that way.
    if (this.onGround)
    {
      this.velY = 0;
      if (left)
        this.velX = (-speed);
      else if (right)
        this.velX = speed;
      else
        this.velX = 0;
      if (jump)
      {
        if (this.jumpReady > 0)
        {
          this.jumpReady = 0;
          this.velY = this.throttle;
        }
      }
      else
      {
        this.jumpReady = 1;
        this.velY = 0;
      }
    }
    else if (left)
    {
      if (this.velX > -this.airControl)
      {
        this.velX -= this.airControl;
        if (this.velX < -this.airControl)
          this.velX = (-this.airControl);
      }
    }
    else if ((right) && (this.velX < this.airControl))
    {
      this.velX += this.airControl;
      if (this.velX > this.airControl)
        this.velX = this.airControl;
    }
    applyMotion(this.velX, this.velY);
    if (this.hasCompanion)
    {
      // The rider sits 2 pixels left of the car and is raised by the bob offset of the current
      // frame. Its animIndex is 0 while riding freely, 1 in the charge or fire states, and 2
      // otherwise.
      this.companion.posX = (this.posX - 2048);
      this.companion.posY = (this.posY + (14 - offsetTable[this.currentFrames[this.frameIdx]] << 10));
      this.companion.animIndex = 2;
      switch (this.animState)
      {
      case 0:
        if (!this.stopped)
          this.companion.animIndex = 0;
        break;
      case 1:
      case 2:
        this.companion.animIndex = 1;
        break;
      default:
        break;
      }
      // A damaged companion blinks and smokes, faster as health drops: every 150 units below 100,
      // every 70 below 70 and every 30 below 30.
      if (this.companion.health < 100)
      {
        long blinkDelay = 150L;
        if (this.companion.health < 70)
          blinkDelay = 70L;
        if (this.companion.health < 30)
          blinkDelay = 30L;
        if (this.lastTime - this.companion.lastShot > blinkDelay)
        {
          this.companion.alarmed = (!this.companion.alarmed);
          this.companion.lastShot = this.lastTime;
          spawnBody(this.menu, (byte)2, this.posX + 4096, this.posY + 10000, this.velX >> 1, 2048, 15, 15, 255);
        }
        if (this.companion.alarmed)
          this.companion.animIndex = 3;
      }
      if (this.facing == 2)
        this.companion.animIndex += 4;
    }
    // A skid puff is spawned when the player car reverses direction on the ground.
    if ((this.kind == 0) && (this.onGround) && ((oldSpeedX < 0) && (this.velX > 0) || (oldSpeedX > 0) && (this.velX < 0)))
      spawnBody(this.menu, (byte)2, this.posX - this.velX + (this.facing == 2 ? this.halfWidth : this.halfWidth - 6144), this.posY, -this.velX / 2, 2048, 1, 1, 255);
    updateAnimation(keys);
    if ((this.hasCompanion) && (this.onGround) && (this.moving))
    {
      if (this.velX > 0)
        spawnParticle(this.menu, this.posX, this.posY, 20, 40, 169, 131, 79, 0, 0, 0, 10);
      else
        spawnParticle(this.menu, this.posX + this.width, this.posY, 20, 40, 169, 131, 79, 0, 0, 0, 10);
    }
  }

  /**
   * Restores a car after respawn: it turns to face against its stored direction, refills health,
   * re-arms collisions, starts the protective aiMode 2 and, for kind 3, picks a new target. The
   * player's special charge is emptied.
   */
  public void reset()
  {
    this.facing = (this.direction == 2 ? (byte)5 : (byte)2);
    this.currentFrames = frameGroups[(this.facing == 2 ? 0 : 1)];
    this.frameIdx = 0;
    this.animated = true;
    this.stage = 0;
    this.health = this.maxHealth;
    this.collides = true;
    if (this.nextAction == 0)
      setWeapon((byte)0, -1);
    else
      setWeapon(this.itemSubtype, this.nextAction);
    this.velY = 0;
    this.velX = 0;
    initDefaults();
    setState((byte)2);
    if (this == this.menu.playerCar)
      this.menu.specialCharge = 0;
    if (this.kind == 3)
      setTarget(null);
  }

  /**
   * Mounts the rider companion on the player car: faster movement (3500) and jump (14000), the
   * rider sprite set, and weapon 6 with 50 ammo. The size grows to 23 by 35 pixels.
   */
  public void initAsPlayerCar()
  {
    this.hasCompanion = true;
    this.halfWidth = (this.width >> 1);
    this.steerAngle = 3500;
    this.throttle = 14000;
    this.frameMap = riderFrameMap;
    this.animIndex = 0;
    this.sprites = Sprite.sprites[62];
    this.animTable = riderOffsets;
    if (this.characterType == 2)
      this.animTable = riderAltOffsets;
    setFrameGroup((byte)31);
    this.currentFrames = frameGroups[1];
    this.frameIdx = 0;
    this.frameDelay = 70L;
    this.drawOffsetY = 27;
    // remembered so the weapon can be restored when the rider gets off
    this.menu.savedWeapon = this.itemType;
    this.menu.savedAmmo = this.frameLimit;
    setWeapon((byte)6, 50);
    this.width = 23552;
    this.height = 35840;
    this.halfWidth = (this.width >> 1);
    this.bobOffset = 21;
  }

  /**
   * Returns the car to its unmounted form: stats from specialCarProperties, the team sprite set in
   * team mode, a label sprite chosen by character, a size of 23 by 20 pixels, and weapon 0 with
   * unlimited ammo.
   */
  public void initDefaults()
  {
    this.hasCompanion = false;
    this.steerAngle = specialCarProperties[(4 * this.characterType + 1)];
    this.throttle = specialCarProperties[(4 * this.characterType + 2)];
    this.halfWidth = (this.width >> 1);
    this.animIndex = 0;
    this.sprites = Sprite.sprites[12];
    // In team mode each team gets its own sprite set.
    if (GameMenu.gameMode == 1)
      this.sprites = (this.team == 0 ? Sprite.titleSprites : Sprite.altSprites);
    int labelIndex = 37 + this.characterType;
    this.animTable = defaultOffsets;
    switch (this.characterType)
    {
    case 2:
      this.animTable = altOffsets;
      break;
    default:
      break;
    }
    this.labelSprites = Sprite.sprites[labelIndex];
    this.frameMap = defaultFrameMap;
    setFrameGroup((byte)32);
    this.currentFrames = frameGroups[1];
    this.frameIdx = 0;
    this.frameDelay = 70L;
    this.drawOffsetY = 12;
    this.width = 23552;
    this.height = 20480;
    this.halfWidth = (this.width >> 1);
    this.bobOffset = 0;
    setWeapon((byte)0, -1);
  }

  /**
   * Team cars never collide with each other. Against other actors they use their own box extended
   * 8 pixels below. Track cars defer to the inherited test, except type 5, which has no collision
   * in mode 0.
   */
  public boolean collidesWith(Actor other)
  {
    if (other.actorType == Vehicle)
      return false;
    if (this.actorType == Vehicle)
    {
      if ((other.boundX0 < this.posX + this.width) && (other.boundX1 > this.posX) && (other.boundY0 < this.posY + this.height + 8192) && (other.boundY1 > this.posY))
        return true;
      return false;
    }
    switch (this.vehicleType)
    {
    case 0:
    case 1:
      return super.collidesWith(other);
    case 4:
      return super.collidesWith(other);
    case 5:
      if (this.mode != 0)
        return super.collidesWith(other);
      return false;
    default:
      return super.collidesWith(other);
    }
  }

  /**
   * Draws extras over the car. In player mode 1, a team-coloured marker is drawn above a car on
   * track, offset by the label sprite's half width and mirrored by facing. Boss 8 draws a head
   * sprite with a second frame given by its phase (2 while dying). The right arm draws its chain
   * back to the chaser.
   */
  public void drawSpecial(Graphics graphics, int x, int y)
  {
    if (this.actorType == Vehicle)
    {
      if (GameMenu.playerMode == 1)
      {
        if (this.onTrack)
        {
          byte iconIndex = 0;
          // Marker index: team adds 1 and facing right adds 2, giving four markers.
          if (this.team == 1)
            iconIndex = 1;
          boolean facingRight = this.facing == 5;
          if (facingRight)
            iconIndex += 2;
          byte frame = this.currentFrames[this.frameIdx];
          Sprite[] icons = Sprite.sprites[30];
          int top = y - icons[0].height;
          int left;
          if (facingRight)
            left = x + (this.animTable[frame][0] - (this.labelSprites[this.frameMap[frame]].width >> 1));
          else
            left = x + (this.animTable[frame][0] + (this.labelSprites[this.frameMap[frame]].width >> 1));
          int iconY = top + (this.animTable[frame][1] - 12);
          icons[iconIndex].draw(graphics, left, iconY);
        }
        return;
      }
    }
    if (this.actorType == EnemyVehicle)
    {
      if (this.vehicleType == 8)
      {
        Sprite.sprites[2][0].draw(graphics, x - 9, y - 74 - (this.height >> 10));
        byte frame = this.phase;
        if (frame < 0)
          frame = 2;
        Sprite.sprites[10][frame].draw(graphics, x - 9, y - 74 - (this.height >> 10) + 24);
      }
      else if ((this.vehicleType == 9) && (this == this.menu.rightCar))
      {
        // Chain endpoint: the chaser's screen position, found by shifting this car's screen point
        // by the pixel gap between the two world positions.
        this.menu.drawChain(graphics, 1, x - (this.posX >> 10) + (this.menu.chaserCar.posX >> 10), y + (this.posY >> 10) - (this.menu.chaserCar.posY >> 10));
      }
    }
  }

  /**
   * Draws the HUD for the player, then the weapon's effect sprite. Animated weapons use
   * spriteIndex, weapon 3 draws a flickering flame, and others draw the sequence for the current
   * animation state. The effect is placed at the car's front edge plus the jitter offsets.
   */
  public void drawSprites(Graphics graphics, int x, int y)
  {
    if (this.kind == 4)
    {
      if (this.vehicleType == 7)
        this.facing = ((byte)this.lastSide);
      else if (this.vehicleType == 8)
        this.menu.drawChain(graphics, 0, x, y);
      else if (this.vehicleType == 9)
        this.facing = 2;
    }
    if ((this.kind != 2) && (this.kind != 4))
    {
      if ((this.kind == 0) && (this == this.menu.playerCar))
      {
        byte icon = weaponIcons[this.itemType];
        if (icon != -1)
          Sprite.sprites[66][icon].draw(graphics, 5, 5);
        Sprite scoreIcon = Sprite.sprites[87][0];
        scoreIcon.draw(graphics, 3, 3);
        long score = this.totalScore;
        // Pending points are shown only while the game state is below 4 and is not 3.
        long bonus = (this.menu.gameState < 4) && (this.menu.gameState != 3) ? this.pendingScore : 0L;
        Sprite.drawNumber(graphics, "" + (score + bonus), 3 + scoreIcon.width + 5, 3 + (scoreIcon.height >> 1) - 2, 8);
        Sprite.sprites[52][0].draw(graphics, 3, 24);
        int barWidth = Sprite.sprites[52][0].width - 4;
        // The health bar fades from blue when full to red when empty. Level 128 gives red 255 +
        // (-32640 >> 8) = 127 and blue 127. The width rounds to nearest: a 40-pixel bar at level
        // 128 fills (5120 + 127) >> 8 = 20.
        int level = this.health * 255 / this.maxHealth;
        if (level < 0)
          level = 0;
        if (level > 255)
          level = 255;
        int red = 255 + (-255 * level >> 8);
        int green = 0 + (0 * level >> 8);
        int blue = 0 + (255 * level >> 8);
        int fill = barWidth * level + 127 >> 8;
        graphics.setColor(red, green, blue);
        graphics.fillRect(5, 26, fill, 3);
      }
      if ((GameMenu.gameMode != 1) && (this == this.menu.playerCar))
      {
        // Outside team mode, the lives count and the character label are drawn at the top right.
        Sprite.drawNumber(graphics, "" + this.lives, this.menu.hudX - 15, (this.labelSprites[0].height - 9 >> 1) + 3 + 2, 1);
        this.labelSprites[0].draw(graphics, this.menu.hudX - 15 - this.labelSprites[0].width - 3, 3);
      }
    }
    if (((this.itemType >= 8) && (this.itemType <= 17)) || (this.itemType == 19))
    {
      if (this.spriteIndex == -1)
        return;
      byte offsetX = this.drawOffsetX;
      int drawY = this.heightOffset - this.drawOffsetY + y;
      this.drawFrame = this.spriteIndex;
      int drawX;
      boolean mirrored;
      // Facing left, the sprite is mirrored and drawn to the left of the anchor. Facing right, it
      // uses the frames four further on.
      if (this.facing == 2)
      {
        drawX = x - offsetX;
        mirrored = true;
      }
      else
      {
        drawX = x + (this.width >> 10) + offsetX;
        mirrored = false;
        this.drawFrame += 4;
      }
      if (this.itemType == 19)
      {
        Sprite frame = Sprite.sprites[72][specialFrames[this.spriteIndex]];
        frame.draw(graphics, x + (this.width >> 10) + this.drawOffsetX, drawY - (frame.height >> 1));
      }
      else
      {
        // Any exception from the frame lookup or draw is ignored, and nothing is drawn for this
        // frame.
        try
        {
          Sprite frame = Sprite.sprites[29][this.drawFrame];
          if (mirrored)
            drawX -= frame.width;
          frame.draw(graphics, drawX, drawY - (frame.height >> 1));
        }
        catch (Exception exception)
        {
        }
      }
      return;
    }
    if (!this.drawEnabled)
      return;
    if (this.itemType == 3)
    {
      int offset = this.sideOffset + this.drawOffsetX;
      int drawY = this.heightOffset - this.drawOffsetY - 4 + y;
      int drawX;
      byte[] flames;
      if (this.facing == 2)
      {
        drawX = x - offset - 8;
        if (this.animState == 2)
          flames = soundFrames;
        else
          flames = soundFrames;
      }
      else
      {
        drawX = x + (this.width >> 10) + offset;
        if (this.animState == 2)
          flames = labelFrames;
        else
          flames = labelFrames;
      }
      // A random flame frame is chosen on each draw, and the sprite is raised by its own index in
      // pixels.
      int pick = abs(nextRandom()) % flames.length;
      if ((this.kind == 2) || (this.kind == 4) || (this.stage == 0))
        Sprite.sprites[36][flames[pick]].draw(graphics, drawX, drawY - pick);
      return;
    }
    // The sequence holds the right-facing frame at 0 and the left-facing frame at 1; the left one
    // is drawn ending at the anchor.
    if ((this.animState != 0) && (this.currentSequence != null))
    {
      int offset = this.sideOffset + this.drawOffsetX;
      int drawY = this.heightOffset - this.drawOffsetY + y;
      int drawX;
      int dirIndex;
      if (this.facing == 2)
      {
        drawX = x - offset;
        dirIndex = 1;
      }
      else
      {
        drawX = x + (this.width >> 10) + offset;
        dirIndex = 0;
      }
      Sprite frame = this.spriteFrames[this.currentSequence[dirIndex]];
      if (dirIndex == 1)
        drawX -= frame.width;
      frame.draw(graphics, drawX, drawY - (frame.height >> 1));
    }
  }

  /**
   * Runs the weapon cycle from the key mask. animState 0 is idle, 1 charging (idleSequence), 2
   * firing (walkSequence) and 3 recovering (crashSequence). Each state lasts the time loaded by
   * setWeapon. The fire bit (32) must be held to leave the idle state, and releasing it while
   * firing jumps straight to recovery.
   */
  public void updateAnimation(int keys)
  {
    long now = this.lastTime;
    // Animated weapons step one frame every 100 units. The shot is released on frame 2 of 4, or
    // two frames before the end of specialFrames for weapon 19, and spriteIndex returns to -1 when
    // done.
    if ((((this.itemType >= 8) && (this.itemType <= 17)) || (this.itemType == 19)) && (this.spriteIndex != -1) && (now - this.lastFireTime > 100L))
    {
      this.lastFireTime = now;
      this.spriteIndex++;
      if (this.itemType == 19)
      {
        if (this.spriteIndex >= specialFrames.length)
          this.spriteIndex = -1;
        else if (this.spriteIndex == specialFrames.length - 2)
          playItemEffect();
      }
      else if (this.spriteIndex >= 4)
        this.spriteIndex = -1;
      else if (this.spriteIndex == 2)
        playItemEffect();
    }
    // The special key is consumed at once. Team 0 with a full charge (100) arms it for its team;
    // pressing again by the holding team triggers the strike.
    if ((keys & 0x2000) != 0)
    {
      if (GameMenu.gameMode != 1)
      {
        GameCanvas.keyState &= ~0x2000;
        if (this.menu.specialTeam == -1)
        {
          if ((this.team == 0) && (this.menu.specialCharge >= 100))
          {
            setState((byte)0);
            this.menu.specialTeam = this.team;
            this.menu.specialArmed = true;
          }
          else
          {
            this.menu.specialTeam = -1;
          }
        }
        else if (this.menu.specialTeam == this.team)
          this.menu.strikeOnScreen();
      }
    }
    if ((keys & 0x20) == 0)
    {
      if (this.animState == 2)
      {
        this.animState = 3;
        this.animStartTime = this.lastTime;
        this.currentSequence = this.crashSequence;
      }
      else if (this.animState == 0)
      {
        this.stopped = false;
        return;
      }
    }
    // While firing, the effect is jittered within the weapon's ranges. Outside firing the offsets
    // are reset to 0.
    if (this.hasEffects)
    {
      if (this.animState == 2)
      {
        this.lastHornTime = now;
        if (this.sideJitter != 0)
          this.sideOffset = randomPositive(this.sideJitter);
        if (this.heightJitter != 0)
          this.heightOffset = randomBelow(this.heightJitter);
      }
      else
      {
        this.heightOffset = 0;
        this.sideOffset = 0;
      }
    }
    switch (this.animState)
    {
    case 0:
      if (this.stopped)
        return;
      // After idleDuration, a burst of ammoCount shots starts when ammo remains. On success the
      // car charges and, unless the weapon's wasHit flag is set, is held stopped. With no ammo
      // left, the weapon is swapped for the fallback one.
      if (now - this.animStartTime > this.idleDuration)
      {
        this.animStartTime = now;
        if (this.frameLimit != 0)
        {
          this.remainingTicks = this.ammoCount;
          if (playWalk())
          {
            this.animState = 1;
            this.animStartTime = now;
            this.currentSequence = this.idleSequence;
            if (!this.wasHit)
              this.stopped = true;
            return;
          }
        }
        if (this.nextAction == 0)
        {
          setWeapon((byte)0, -1);
          break;
        }
        setWeapon(this.itemSubtype, this.nextAction);
      }
      break;
    case 1:
      if (now - this.animStartTime > this.chargeDuration)
      {
        this.animState = 2;
        this.animStartTime = now;
        this.currentSequence = this.walkSequence;
      }
      break;
    case 2:
      // Each walkDuration fires another shot of the burst; when playWalk reports the burst empty,
      // the car recovers.
      if (now - this.animStartTime > this.walkDuration)
      {
        this.animStartTime = now;
        if ((this.frameLimit != 0) && (playWalk()))
          break;
        this.animState = 3;
        this.animStartTime = this.lastTime;
        this.currentSequence = this.crashSequence;
      }
      break;
    case 3:
      if (now - this.animStartTime > this.recoverDuration)
      {
        this.animState = 0;
        this.animStartTime = now;
        this.currentSequence = null;
      }
      break;
    default:
      break;
    }
  }

  /**
   * Uses one shot of the current burst and one unit of ammo, unless ammo is unlimited (-1).
   * Animated weapons only start their frames here, and the shot itself comes from updateAnimation;
   * others fire at once. Returns false only when the burst is already empty.
   */
  public boolean playWalk()
  {
    if (this.remainingTicks == 0L)
      return false;
    if (this.frameLimit != -1)
      this.frameLimit -= 1;
    this.remainingTicks -= 1L;
    if (((this.itemType >= 8) && (this.itemType <= 17)) || (this.itemType == 19))
    {
      if (this.spriteIndex == -1)
      {
        this.spriteIndex = 0;
        this.lastFireTime = this.lastTime;
        return true;
      }
      return true;
    }
    playItemEffect();
    return true;
  }

  public void playItemEffect()
  {
    // Firing while carrying the rider passes -10 to the companion's applyDamage.
    if (this.hasCompanion)
      this.companion.applyDamage(-10, false, this);
    // Muzzle point in pixels: the car's front edge for its facing plus the jitter and draw
    // offsets. flashX moves left by the sprite width when facing left, so the flash ends at the
    // muzzle.
    int offsetX = this.sideOffset + this.drawOffsetX;
    int offsetY = this.heightOffset + this.drawOffsetY;
    int relX;
    int dirIndex;
    if (this.facing == 2)
    {
      relX = -offsetX;
      dirIndex = 1;
    }
    else
    {
      relX = (this.width >> 10) + offsetX;
      dirIndex = 0;
    }
    int shotX = relX + (this.posX >> 10);
    int shotY = offsetY + (this.posY >> 10);
    int flashX = shotX;
    if (this.walkSequence != null)
    {
      Sprite frame = this.spriteFrames[this.walkSequence[dirIndex]];
      if (dirIndex == 1)
        flashX -= frame.width;
    }
    // The addition binds before the shift, so the casing is spawned 3 pixels behind the flash and
    // converted back to world units.
    if (this.skidMarks)
      Actor.spawnBody(this.menu, (byte)2, flashX + (dirIndex == 0 ? -3 : 3) << 10, shotY + 9 << 10, this.velX / 2, 2048, 2, 3, 255);
    // Weapon 19 fires from the car's right edge with direction 0, whichever way the car faces.
    if (this.itemType == 19)
      spawnProjectile(this, this.menu, projectileTypes[this.itemType], (this.posX + this.width >> 10) + this.drawOffsetX, shotY, 0);
    else
      spawnProjectile(this, this.menu, projectileTypes[this.itemType], shotX, shotY, dirIndex);
    if (this.emitsSmoke)
      spawnParticle(this.menu, flashX << 10, shotY << 10, 20, 60, 255, 255, 60, 0, 0, 0, 40);
  }

  /**
   * Loads a weapon from the per-weapon tables: three sprite sequences, two jitter ranges, five
   * timings (charge, fire, recover, idle, shots per burst) and three flags. For example, weapon 6
   * reads timings 30 to 34. Effects are turned on only when a jitter range is nonzero. The
   * animation restarts idle, and ammo of -1 means unlimited.
   */
  public void setWeapon(byte weapon, int ammo)
  {
    this.itemSubtype = 0;
    this.itemType = weapon;
    this.nextAction = -1;
    this.frameLimit = ammo;
    this.animState = 0;
    this.animStartTime = this.lastTime;
    this.heightOffset = 0;
    this.sideOffset = 0;
    this.spriteFrames = Sprite.sprites[36];
    this.currentSequence = null;
    this.idleSequence = itemSprites[(weapon * 3)];
    this.walkSequence = itemSprites[(weapon * 3 + 1)];
    this.crashSequence = itemSprites[(weapon * 3 + 2)];
    this.sideJitter = soundSets[(weapon * 2)];
    this.heightJitter = soundSets[(weapon * 2 + 1)];
    this.hasEffects = ((this.sideJitter != 0) || (this.heightJitter != 0));
    this.chargeDuration = timings[(weapon * 5)];
    this.walkDuration = timings[(weapon * 5 + 1)];
    this.recoverDuration = timings[(weapon * 5 + 2)];
    this.idleDuration = timings[(weapon * 5 + 3)];
    this.ammoCount = timings[(weapon * 5 + 4)];
    this.wasHit = flags[(weapon * 3)];
    this.skidMarks = flags[(weapon * 3 + 1)];
    this.emitsSmoke = flags[(weapon * 3 + 2)];
    this.remainingTicks = this.chargeDuration;
    this.stopped = false;
  }
}
