/*
 * Holds the game's global values as public static fields with no methods, so every class reads and
 * writes them directly and all scenes share them.
 */
package unnamed;

/**
 * Shared game state. The save (GameCanvas.saveGame/loadGame) reads and writes most of these fields.
 */
public final class Constants {
    public static final int SCREEN_WIDTH = 240;
    public static final int SCREEN_HEIGHT = 320;
    public static final int CENTER_X = SCREEN_WIDTH / 2;
    public static final int CENTER_Y = SCREEN_HEIGHT / 2;
    // Copies under the names BattleScene uses.
    public static final int screenWidth = SCREEN_WIDTH;
    public static final int screenHeight = SCREEN_HEIGHT;
    public static final int centerX = CENTER_X;
    public static final int centerY = CENTER_Y;

    // 声音
    public static boolean soundOn = false;
    public static SoundPlayer soundPlayer = null;

    // 模式与地图：gameMode 11 是限时模式
    public static int gameMode = 0;
    public static byte roleId = 0;
    /**
     * On map 3 the walkable band starts at y 100 instead of five eighths of the map height.
     */
    public static byte currentMap = 0;
    public static int subMap = 0;
    public static byte selectedMap = 0;
    public static int spawnSide = 0;
    /** Last sub-map index of each map 0..7. */
    public static int[] stageLength = {1, 0, 0, 0, 0, 0, 0, 0};
    public static byte[] mapOrder = {0};

    // 存档
    public static int saveMagic = 0x43535059;
    public static byte saveVersion = 1;
    public static byte saveFlag = 0;
    public static int difficulty = 0;
    public static int gold = 100;
    public static int score = 0;
    public static byte[] partyMembers = {0};
    /**
     * ActorSprite.upgradeStats skips entry 0 and reads the others as upgrades: 1 attack +5, 2 HP
     * limit +50, 3 crit +5, 4 regeneration period -1. The default {0, 1} therefore gives attack
     * 25.
     */
    public static int[] levels = {0, 1};
    public static byte[] potions = new byte[2];
    public static int[][] taskList = null;
    public static int[] taskProgress = null;
    public static String[] taskNames = null;
    public static String[] taskItemNames = null;
    public static byte followerEnabled = 0;

    // 本轮统计
    public static int elapsedTime = 0;
    public static int killCount = 0;
    /**
     * The best combo: hits less than 30 ticks apart extend the current one.
     */
    public static int comboCount = 0;
    public static int deathCount = 0;
    public static int levelUps = 0;
    public static long nowMillis = 0;
    public static long lastSecondMillis = 0;

    // 角色成长
    public static int statValue = 0;
    public static int levelValue = 1;
    public static int[] upgradeCosts = {100, 200, 300, 400, 500, 600, 700, 800, 900, 1000};

    // 数据表
    public static String[][] roleTable = null;
    public static int[][] enemyTable = null;

    // 场景
    public static int tutorialStep = 0;
    public static int wipeWidth = 0;
    public static EventManager eventManager = null;
    public static boolean eventRunning = false;

    private Constants() {
    }
}
