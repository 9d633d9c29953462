import javax.microedition.lcdui.Graphics;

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
    public Trigger vehicleTrigger = new Trigger();
    public Trigger effectTrigger = new Trigger();
    public Trigger itemTrigger = new Trigger();
    public Trigger playerTrigger = new Trigger();
    public Trigger enemyTrigger = new Trigger();
    public Trigger shotTrigger = new Trigger();
    public Trigger bulletTrigger = new Trigger();
    public Trigger decorTrigger = new Trigger();
    public Trigger removeTrigger = new Trigger();
    public Trigger waypointTrigger = new Trigger();
    public Trigger trackCheckpoints = new Trigger();
    public Trigger triggerHandler = trackCheckpoints;
    public Trigger itemHandler = new Trigger();
    public Trigger timerHandler = new Trigger();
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
    public Vehicle     playerCar2;
    public Vehicle     enemyCar2;
    public Vehicle     teamCars[];
    public Vehicle     chaserCar;
    public Vehicle     helicopter;
    public Vehicle     leftCar;
    public Vehicle     rightCar;
    public Actor       bossActor;
    public Actor       car3;
    public Object      bonusObject;
    public Actor       item0;
    public Actor       item1;
    public Actor       playerItem;
    public Actor       enemyItem;
    public Actor       aiCars[];
    public byte        item2[];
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
    public boolean     raceActive;
    public boolean     aiActive;
    public boolean     playing;
    public boolean     finishedFlag;
    public int         cameraTarget;
    public int         cameraMode;
    public int         recordTime;
    public int         retryPending = -1;
    public boolean     showBoxes;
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

    public Trigger findTrigger(int x, int y)
    {
        return null;
    }

    public Trigger getSpawnPoint(boolean side0)
    {
        return null;
    }

    public void returnCar(Actor shooter) {}
    public void finishRound() {}
    public void endRace() {}
    public void endRound() {}
    public void removeCar() {}
    public void initRace() {}
    public void resetRace() {}
    public void advanceSpawn(int arm) {}
    public void drawBox(Graphics g, int arm, int sx, int sy) {}
    public void playSound(byte id) {}
    public void stopSound() {}
    public void runTrigger(Trigger t, byte what, short count) {}
    public void triggerAction(byte a, byte b, Trigger t, boolean runtime) {}
    public void signalTrigger(Trigger src, byte id, boolean direct) {}
    public void scheduleActions(byte[] acts, int x, int y, boolean loop, Object extra) {}
    public void enterAction(byte code) {}
    public void pauseGame() {}
    public void resumeGame() {}
    public void stopVictory() {}
    public void clearPlayerState() {}
    public void startAction(Trigger target, Vehicle who, byte kind, boolean flag, byte speed) {}
    public void linkTriggers(int x1, int x2) {}
    public void startMission() {}
    public void updateTimers() {}
    public void playTurn(byte dir) {}
}
