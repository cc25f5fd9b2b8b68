/*
 * Runs one level of a scrolling shooter as a per-frame state machine: renderFrame advances the
 * logic and returns a result code, paintWorld draws the same state, and the key handlers feed
 * inputX and inputY. A row of levelConfig picks one of two kinds of level. In a free-flight level,
 * enemies come from a byte script of 6-byte wave records and fly over a tiled perspective ground.
 * In a road level, walls and barriers come from a seeded random generator and are drawn in
 * projection. Player, sparks and rockets keep positions in 16.16 fixed point, and a 450-entry
 * degree sine table serves the bobbing and rocket steering. During play each frame moves the
 * player, ticks eight reusable Missile slots, fires sparks and homing rockets and tests hits; the
 * end of the script or road, or a final crash, leads through fly-out, rank and medal screens to a
 * result of 3, or to result 1.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The play scene: one level's main loop, from the fly-in to the medal screen.
 */
public class PlayScene {
    /**
     * Owning game object: supplies images, sounds, the random source and popups, and holds the
     * energy, lives, planes, rockets and score that this scene reads and changes.
     */
    Interceptor host;
    /**
     * When true, crashKamui does not take a plane away.
     */
    public static boolean demoMode = false;

    int loopCount = 0;
    int score = 0;
    int stageCount = 0;
    /**
     * Returned by every renderFrame call: 0 while the level runs, 1 once missionFailed has run, 2
     * after quitGame, 3 after the medal screen.
     */
    int result = 0;

    /**
     * Per-level tallies that chooseMedal reads; sparkKillCount and missileKillCount split
     * killCount by weapon, and wasHit is set by any positive damage.
     */
    int killCount = 0;
    int sparkKillCount = 0;
    int missileKillCount = 0;
    boolean wasHit = false;

    // counts kills until the next bonus pickup is dropped
    private int pickupCounter = 0;

    private Sprite rankSprite;
    private Sprite medalSprite;
    /**
     * While set, renderFrame only makes sure the host popup is shown and paintWorld draws nothing;
     * resume clears it.
     */
    private boolean paused = false;

    /**
     * Fields from trackMode through baseSpeed are copied from one levelConfig row by
     * loadLevelConfig.
     */
    int backdropIndex;
    int skyIndex;
    int groundIndex;
    int trackLength;
    int difficulty1;
    /**
     * Set by the wave script's end record or by endWaves; updateEnemies ends the level once it is
     * set and no slot is live.
     */
    boolean endWave = false;
    int cameraFollow;
    int baseSpeed;
    /**
     * Scroll added to bgOffsetY each frame; approachTargetSpeed eases it toward targetSpeed, which
     * is 0 after a crash and 2 or -2 during the closing fly-out.
     */
    int gameSpeed;
    int targetSpeed;
    int level;
    /**
     * Wrapped lines for the rank screen; a gameStatusPopupSize of 0 means the text has not been
     * wrapped yet.
     */
    String[] gameStatusPopup = new String[3];
    private int gameStatusPopupSize = 0;
    /**
     * Ranks derived from career points at level start and at the rank screen; newRank stays -1
     * until state 8 computes it.
     */
    int startRank;
    int newRank = -1;

    /**
     * Millisecond timestamp for the 3-second waits of states 6 to 9; 0 means the current state has
     * not started its timer, and moving it back shortens the wait.
     */
    long start = 0L;
    /**
     * Time of the last once-per-second score award in state 5.
     */
    long secondTimer = 0L;

    /**
     * Screen rows of the nearest barrier that drawTerrain drew at a depth between 150 and 250, or
     * -1 when none; clampCamera tests the player against them, so collisions use the last painted
     * frame.
     */
    private int barrierTop;
    private int barrierBottom;
    /**
     * Wrapped description of the awarded medal; medalTextSize stays -1 when no medal was given,
     * which hides the medal screen.
     */
    private String[] medalText = new String[10];
    private int medalTextSize = -1;
    private int medalIndex = 0;

    private Sprite energyPanel;
    private Sprite healthBar;
    private Sprite livesIcon;
    private Sprite ammoBar;
    private Sprite scorePanel;
    private Sprite progressMarker;
    private Sprite leftCorner;
    private Sprite rightCorner;

    /**
     * One row per level, indexed by level. Columns in order: trackMode, roadOffsetX, cameraHeight,
     * bgOffsetY, backgroundPatternPosition, currentColor, gameBgType, backdropIndex, skyIndex,
     * groundIndex, cameraFollow, difficulty1, baseSpeed. Road rows (first column 1) start
     * bgOffsetY negative with a positive speed; the others start at 20000 and scroll with a
     * negative speed.
     */
    private int[][] levelConfig = new int[][]{
            {0, 0, -50, 20000, 384, 0x2f6b1f, 12, 1, 1, 1, 1, 0, -8},
            {0, 0, -50, 20000, 100, 0xc9a45a, 14, 2, 4, 2, 1, 0, -9},
            {1, 0, -50, -30000, 0, 0x6b5a3a, 0, 0, 3, 0, 0, 0, 20},
            {0, 0, -50, 20000, 200, 0x404048, 13, 3, 2, 3, 1, 0, -10},
            {0, 0, -50, 20000, 600, 0x2f6b1f, 12, 1, 2, 1, 1, 0, -10},
            {1, 0, -50, -40000, 0, 0x7a6040, 0, 0, 4, 0, 0, 1, 22},
            {0, 0, -50, 20000, 300, 0xc9a45a, 14, 2, 1, 2, 1, 0, -11},
            {0, 0, -50, 20000, 500, 0x303038, 13, 3, 5, 4, 1, 0, -12},
            {1, 0, -50, -50000, 0, 0x5a4a30, 0, 0, 5, 0, 0, 1, 26},
            {0, 0, -50, 20000, 700, 0x383840, 13, 3, 5, 5, 1, 0, -12},
    };
    /**
     * Wave script read in the constructor; stays null when the level resource yields no bytes, and
     * then readWaves and computeTrackLength do nothing.
     */
    private byte[] waveData;
    /**
     * Index of the current 6-byte record; waitCount counts consumed wait records and drives the
     * free-flight progress gauge.
     */
    private int waveRecord = 0;
    private int waitCount = 0;
    /**
     * Eight reusable slots; a slot whose isDone is true is free for getFreeEnemyIndex.
     */
    Missile[] enemies;
    /**
     * Origin added to spawn coordinates, set by type-2 records; waveLimit is the count of live
     * non-pickup enemies at or below which the script keeps being read.
     */
    private int waveOriginX = 0;
    private int waveOriginY = 0;
    private int waveLimit = 0;
    /**
     * Frames of immunity; hitKamui and clampCamera deal no damage while it is positive, and the
     * player sprite blinks.
     */
    private int invulnerableTimer;
    /**
     * Frames of screen shake after a non-fatal hit; shakeX and shakeY hold the random 0..5 pixel
     * offset for this frame.
     */
    private int shakeTimer;
    private int shakeX;
    private int shakeY;
    /**
     * 0 for free flight over tiles, 1 for the road; loadLevelConfig sets it before anything else
     * reads it.
     */
    private int trackMode = 1;
    /**
     * Fill color for the road level's lower half and for the free-flight ground when skyIndex is 0
     * or less.
     */
    private int currentColor;
    private int gameBgType;
    /**
     * Counts down the steering time after the fly-in; state 5 starts when it reaches zero.
     */
    private int introTimer;
    private int tickCount = 0;
    private int stepCount = 0;
    /**
     * 1 while a crashed plane is falling; isPlaying is true only at 0.
     */
    int crashState = 0;
    int bounceCount;
    /**
     * Frame state: 0 setup, 3 level build, 4 fly-in, 5 play, 6 fly-out, 7 game over, 8 rank
     * screen, 9 medal screen.
     */
    private int gameState = 0;
    /**
     * 256-entry color tables filled by interpolateColors from the chosen gradients; unused entries
     * stay 0.
     */
    int[] skyPalette = new int[256];
    int[] groundPalette = new int[256];
    /**
     * Screen rows and tile-map rows of the five visible tile rows, written by drawTiles and read
     * by drawGroundGradient.
     */
    int[] rowScreenY = new int[8];
    int[] rowTileIndex = new int[8];
    /**
     * X of the progress marker, kept between 8 and the right end of the gauge by updateGauge.
     */
    private int gaugeX = 8;
    /**
     * Horizontal camera shift in road units, added to every wall x before projection; in road mode
     * steering changes it instead of the player's X.
     */
    int roadOffsetX = 0;
    /**
     * Eye height used in every road projection; walls at height 0 project relative to it.
     */
    int cameraHeight = -50;
    /**
     * Forward scroll position: road levels run it up toward -2500, free-flight levels run it down
     * and wrap it.
     */
    int bgOffsetY = 0;
    /**
     * Vertical camera lift in pixels, kept between 0 and about 50 by the movement code; drawn Y
     * values subtract it and hit-test Y values add it.
     */
    public static int heightCamera = 0;
    /**
     * Horizontal tile scroll, wrapped into 0..tileScrollRange-1 by moveFree.
     */
    public int backgroundPatternPosition = 0;
    /**
     * Horizontal offset of the repeating skyline, wrapped over the skyline sprite's width.
     */
    public int skylineX = 0;
    /**
     * X offset between the player's screen position and the world position used for hit tests.
     */
    public static int playerOffsetX1 = 0;
    /**
     * Bobbing angle in degrees, 0..359, used as an index into table.
     */
    int bobAngle = 0;
    /**
     * Player sprite with nine frames laid out as a 3x3 grid: row from vertical motion or position,
     * column from horizontal.
     */
    Sprite mKamui;
    Sprite skylineSprite;
    Sprite rocketSprite;
    Sprite debrisSprite;
    /**
     * Six debris animations, one per row of debrisOffsets, loaded by crashKamui and stepped while
     * crashState is 1.
     */
    ScriptInterpreter[] ani_Kamui = new ScriptInterpreter[6];
    /**
     * Pixel offsets from the player at which each debris piece is drawn.
     */
    private static final int[][] debrisOffsets = new int[][]{
            {-14, -6},
            {12, -8},
            {0, -12},
            {-10, 8},
            {14, 6},
            {2, 10},
    };
    /**
     * Animation scripts loaded into ani_Kamui by crashKamui, one per debris piece.
     */
    private static int[] anim_Kamui0 = new int[]{32768, 1, 0, 1, 2, 3, 4, 5, 6, 7, 32769};
    private static int[] anim_Kamui1 = new int[]{32768, 2, 1, 2, 3, 4, 5, 6, 7, 32769};
    private static int[] anim_Kamui2 = new int[]{32768, 1, 2, 3, 4, 5, 6, 7, 32769};
    private static int[] anim_Kamui3 = new int[]{32768, 3, 0, 2, 4, 6, 7, 32769};
    private static int[] anim_Kamui4 = new int[]{32768, 2, 3, 4, 5, 6, 7, 32769};
    private static int[] anim_Kamui5 = new int[]{32768, 1, 0, 1, 3, 5, 7, 32769};
    /**
     * Sine table in 16.16 fixed point indexed by degree from 0 to 449, so table[a + 90] gives the
     * cosine for any a from 0 to 359.
     */
    int[] table = new int[450];
    // player position, 16.16 fixed point
    private int playerAbsoluteX;
    /**
     * Player position in 16.16 fixed point, which the other fields also refer to as pixel position
     * after a >> 16.
     */
    private int playerAbsoluteY;
    /**
     * Whole-pixel player position used for hit tests, aiming and sparks: X plus playerOffsetX1, Y
     * plus heightCamera.
     */
    public int playerAbsoluteX1;
    public int playerAbsoluteY1;
    /**
     * Direction keys held, each -1, 0 or 1; during a crash inputY instead holds the fall velocity
     * in 16.16.
     */
    public static int inputX;
    public static int inputY;
    /**
     * Player velocity in 16.16 pixels per frame, kept within plus or minus 9 pixels by applyInput.
     */
    private int speedX;
    private int speedY;
    /**
     * A quarter of speedX while moveFree pins the player at a side edge, otherwise 0.
     */
    public int edgePush;
    /**
     * True while the spark gun fires; lastSparkTime and fireDownStartTime pace the trail and the
     * non-autofire timeout.
     */
    private boolean fireDown = false;
    private long lastSparkTime;
    private long fireDownStartTime;
    /**
     * Fourteen spark slots: position and velocity in 16.16, and a life that counts down by 12 per
     * frame, where 0 means free.
     */
    private int[] sparkX = new int[14];
    private int[] sparkY = new int[14];
    private int[] sparkLife = new int[14];
    private int[] sparkSpeedX = new int[14];
    private int[] sparkSpeedY = new int[14];
    /**
     * Two rocket slots: phase 0 is launch and phase 1 is homing; rocketTarget is an enemy slot or
     * -1, and rocketAcceleration scales the homing speed.
     */
    private boolean[] rocketActive = new boolean[2];
    private int[] rocketTarget = new int[2];
    private int[] rocketPhase = new int[2];
    private int[] rocketX = new int[2];
    private int[] rocketY = new int[2];
    private int[] rocketTimer = new int[2];
    private int[] rocketSpeedX = new int[2];
    private int[] rocketSpeedY = new int[2];
    private int[] rocketAngle = new int[2];
    private int[] rocketAcceleration = new int[2];
    private ScriptInterpreter[] rocketAnims = new ScriptInterpreter[2];
    private static int[] rocketAnim0 = new int[]{32768, 1, 32770, 0, 1, 2, 3, 4, 32771};
    /**
     * Aim point in pixels, set by updateAim from the player's frame.
     */
    int aimX;
    int aimY;
    /**
     * One row per player frame 0..8, giving the aim point relative to the player.
     */
    private static final int[][] aimOffsets = new int[][]{
            {-12, -44},
            {0, -48},
            {12, -44},
            {-12, -36},
            {0, -40},
            {12, -36},
            {-12, -28},
            {0, -32},
            {12, -28},
    };
    /**
     * Gradient rows of {steps, color}, ended by a row with 0 steps; two 6-step segments fill 12
     * palette entries, one per tile row.
     */
    private int[][] groundGradient1 = new int[][]{
            {6, 0x2f6b1f},
            {6, 0x3f8a2a},
            {0, 0x2f6b1f},
    };
    private int[][] groundGradient2 = new int[][]{
            {6, 0xc9a45a},
            {6, 0xd8b872},
            {0, 0xc9a45a},
    };
    private int[][] groundGradient3 = new int[][]{
            {6, 0x505058},
            {6, 0x606068},
            {0, 0x505058},
    };
    private int[][] groundGradient4 = new int[][]{
            {6, 0x202028},
            {6, 0x303038},
            {0, 0x202028},
    };
    private int[][] groundGradient5 = new int[][]{
            {6, 0x283020},
            {6, 0x384030},
            {0, 0x283020},
    };
    /**
     * Indexed by groundIndex; index 0 is null, so the ground palette stays all zero.
     */
    private int[][][] groundGradients = new int[][][]{(int[][]) null, groundGradient1, groundGradient2, groundGradient3, groundGradient4, groundGradient5};
    /**
     * 26 + 26 + 18 steps fill 70 sky palette entries.
     */
    private int[][] skyGradient1 = new int[][]{
            {26, 0x1848a0},
            {26, 0x5090e0},
            {18, 0x9cc8f0},
            {0, 0xd8ecff},
    };
    private int[][] skyGradient2 = new int[][]{
            {26, 0x202060},
            {26, 0x8040a0},
            {18, 0xf08040},
            {0, 0xffd080},
    };
    private int[][] skyGradient3 = new int[][]{
            {26, 0x506070},
            {26, 0x8090a0},
            {18, 0xb0b8c0},
            {0, 0xd0d4d8},
    };
    private int[][] skyGradient4 = new int[][]{
            {26, 0x3070c0},
            {26, 0x70a8e0},
            {18, 0xd0d8c0},
            {0, 0xf0e0b0},
    };
    private int[][] skyGradient5 = new int[][]{
            {26, 0x000010},
            {26, 0x101838},
            {18, 0x283060},
            {0, 0x404878},
    };
    /**
     * Indexed by skyIndex; index 0 is null and leaves the sky palette zero.
     */
    private int[][][] skyGradients = new int[][][]{(int[][]) null, skyGradient1, skyGradient2, skyGradient3, skyGradient4, skyGradient5};
    /**
     * Tile map layout set by loadBackdrop: 16 columns, 12 rows, and a scroll range of 16 * 48 =
     * 768.
     */
    private int tileColumns;
    private int tileRows;
    private int tileScrollRange;
    /**
     * 12 rows of 16 bytes, row-major; 0 is an empty cell and any other value v draws shapes[v -
     * 1].
     */
    private byte[] tileMap = new byte[192];
    /**
     * Resource names indexed by backdropIndex; loadBackdrop skips index 0.
     */
    private int[] backdropFiles = new int[]{0, 10, 11, 12};
    /**
     * Sine of 0 to 90 degrees scaled by 65536; the last entry is 1.0.
     */
    static final int[] sineValues = new int[]{
            0, 1144, 2287, 3430, 4572, 5712, 6850, 7987, 9121, 10252,
            11380, 12505, 13626, 14742, 15855, 16962, 18064, 19161, 20252, 21336,
            22415, 23486, 24550, 25607, 26656, 27697, 28729, 29753, 30767, 31772,
            32768, 33754, 34729, 35693, 36647, 37590, 38521, 39441, 40348, 41243,
            42126, 42995, 43852, 44695, 45525, 46341, 47143, 47930, 48703, 49461,
            50203, 50931, 51643, 52339, 53020, 53684, 54332, 54963, 55578, 56175,
            56756, 57319, 57865, 58393, 58903, 59396, 59870, 60326, 60764, 61183,
            61584, 61966, 62328, 62672, 62997, 63303, 63589, 63856, 64104, 64332,
            64540, 64729, 64898, 65048, 65177, 65287, 65376, 65446, 65496, 65526,
            65536
    };
    /**
     * Top and bottom row of each screen column for fillTrapezoid; 300 entries, so the screen can
     * be at most 300 pixels wide.
     */
    int[] left_line = new int[300];
    int[] right_line = new int[300];
    /**
     * Road segments from generateRoad: lineA1 and lineA2 are the left and right wall bases, lineB1
     * and lineB2 their tops, each row holding x, z, height and, on the left arrays, a barrier
     * height.
     */
    int[][] lineA1;
    int[][] lineA2;
    int[][] lineB1;
    int[][] lineB2;
    /**
     * Opcodes that drawShape interprets; each is followed by its operands in the same char array.
     */
    private final char PNT_LINE = 0x0001;
    private final char PNT_FILL_RECT = 0x0002;
    private final char PNT_DRAW_ARC = 0x0003;
    private final char PNT_SET_POINTS = 0x0004;
    private final char PNT_SET_COLOR = 0x0005;
    private final char PNT_DRAW_RECT = 0x0006;
    private final char PNT_FILL_ARC = 0x0007;
    private final char PNT_ROUNDRECT = 0x0008;
    private final char PNT_NOP = 0x0009;
    private final char PNT_CIRCLE = 0x000a;
    // projected shape points, x/y pairs
    private final int[] points = new int[128];

    /**
     * Each shape is two points of (x, y, z) in a 0..100 box, and its commands set an RGB color and
     * fill the rectangle from point 0 to point 1; operands 0..3 index points as x0, y0, x1, y1.
     */
    private final int[] shapePoints11 = new int[]{30, 30, 0, 70, 100, 0};
    private final char[] shapeCommands11 = new char[]{PNT_SET_COLOR, 80, 90, 110, PNT_FILL_RECT, 0, 1, 2, 3};
    private final int[] shapePoints12 = new int[]{20, 40, 0, 80, 100, 0};
    private final char[] shapeCommands12 = new char[]{PNT_SET_COLOR, 140, 140, 150, PNT_FILL_RECT, 0, 1, 2, 3};
    private final int[] shapePoints13 = new int[]{35, 0, 0, 65, 100, 0};
    private final char[] shapeCommands13 = new char[]{PNT_SET_COLOR, 90, 100, 130, PNT_FILL_RECT, 0, 1, 2, 3};
    private final int[] shapePoints0 = new int[]{35, 30, 0, 65, 100, 0};
    private final char[] shapeCommands0 = new char[]{PNT_SET_COLOR, 40, 110, 40, PNT_FILL_RECT, 0, 1, 2, 3};
    private final int[] shapePoints1 = new int[]{30, 50, 0, 70, 100, 0};
    private final char[] shapeCommands1 = new char[]{PNT_SET_COLOR, 60, 130, 50, PNT_FILL_RECT, 0, 1, 2, 3};
    private final int[] shapePoints2 = new int[]{40, 10, 0, 60, 100, 0};
    private final char[] shapeCommands2 = new char[]{PNT_SET_COLOR, 30, 90, 30, PNT_FILL_RECT, 0, 1, 2, 3};
    private final int[] shapePoints3 = new int[]{25, 60, 0, 75, 100, 0};
    private final char[] shapeCommands3 = new char[]{PNT_SET_COLOR, 80, 140, 60, PNT_FILL_RECT, 0, 1, 2, 3};
    private final int[] shapePoints4 = new int[]{38, 40, 0, 62, 100, 0};
    private final char[] shapeCommands4 = new char[]{PNT_SET_COLOR, 50, 100, 30, PNT_FILL_RECT, 0, 1, 2, 3};
    private final int[] shapePoints5 = new int[]{30, 70, 0, 70, 100, 0};
    private final char[] shapeCommands5 = new char[]{PNT_SET_COLOR, 150, 120, 80, PNT_FILL_RECT, 0, 1, 2, 3};
    private final int[] shapePoints6 = new int[]{42, 30, 0, 58, 100, 0};
    private final char[] shapeCommands6 = new char[]{PNT_SET_COLOR, 90, 130, 60, PNT_FILL_RECT, 0, 1, 2, 3};
    private final int[] shapePoints7 = new int[]{20, 80, 0, 80, 100, 0};
    private final char[] shapeCommands7 = new char[]{PNT_SET_COLOR, 170, 140, 100, PNT_FILL_RECT, 0, 1, 2, 3};
    private final int[] shapePoints8 = new int[]{35, 55, 0, 65, 100, 0};
    private final char[] shapeCommands8 = new char[]{PNT_SET_COLOR, 130, 100, 70, PNT_FILL_RECT, 0, 1, 2, 3};
    private final int[] shapePoints9 = new int[]{25, 65, 0, 75, 100, 0};
    private final char[] shapeCommands9 = new char[]{PNT_SET_COLOR, 190, 160, 110, PNT_FILL_RECT, 0, 1, 2, 3};
    private final int[] shapePoints10 = new int[]{25, 10, 0, 75, 100, 0};
    private final char[] shapeCommands10 = new char[]{PNT_SET_COLOR, 110, 110, 120, PNT_FILL_RECT, 0, 1, 2, 3};
    private final int[] shapePoints14 = new int[]{28, 50, 0, 72, 100, 0};
    private final char[] shapeCommands14 = new char[]{PNT_SET_COLOR, 120, 120, 100, PNT_FILL_RECT, 0, 1, 2, 3};

    /**
     * Indexed by a tile value minus 1; shapesDraw holds the matching command lists in the same
     * order.
     */
    private int[][] shapes = new int[][]{
            shapePoints0,
            shapePoints1,
            shapePoints2,
            shapePoints3,
            shapePoints4,
            shapePoints5,
            shapePoints6,
            shapePoints7,
            shapePoints8,
            shapePoints9,
            shapePoints10,
            shapePoints11,
            shapePoints12,
            shapePoints13,
            shapePoints14
    };
    private char[][] shapesDraw = new char[][]{
            shapeCommands0,
            shapeCommands1,
            shapeCommands2,
            shapeCommands3,
            shapeCommands4,
            shapeCommands5,
            shapeCommands6,
            shapeCommands7,
            shapeCommands8,
            shapeCommands9,
            shapeCommands10,
            shapeCommands11,
            shapeCommands12,
            shapeCommands13,
            shapeCommands14
    };

    /**
     * Loads the wave script from the resource named by the decimal level number, so level 3 reads
     * "3"; the size is counted first so the array fits exactly. Sprites and the rest of the level
     * are built later by renderFrame.
     */
    PlayScene(Interceptor prnt, int level) {
        host = prnt;
        this.level = level;

        String name = "" + level + "";
        int n = resourceSize(name);
        if (n > 0) {
            waveData = new byte[n];
            readResourceInto(name, waveData, false);
        }
    }

    /**
     * Reads bytes into array until an exception ends the loop (end of stream or a full array) and
     * closes both streams in that catch; any earlier exception leaves the array as it was.
     */
    private void readResourceInto(String name, byte[] array, boolean addb) {
        int i = 0;
        try {
            int sz = resourceSize(name);

            System.out.println("file:" + name + " size:" + sz);

            InputStream is =
                    host.getClass().getResourceAsStream(name);
            DataInputStream dis =
                    new DataInputStream(is);

            System.out.println("dest:" + array + "  len:" + array.length);

            try {
                for (; ; ) {
                    array[i++] = (byte) dis.readUnsignedByte();
                }
            } catch (Exception e) {
                dis.close();
                is.close();
            }
        } catch (Exception e2) {
        }
    }

    /**
     * Counts bytes by reading the whole stream once; any exception ends the count, so a resource
     * that cannot be read gives 0.
     */
    private int resourceSize(String name) {
        int sz = 0;
        try {
            InputStream is =
                    host.getClass().getResourceAsStream(name);
            DataInputStream dis =
                    new DataInputStream(is);

            try {
                for (; ; ) {
                    dis.readUnsignedByte();
                    sz++;
                }
            } catch (Exception e) {
                dis.close();
                is.close();
            }
        } catch (Exception e2) {
        }

        return sz;
    }

    /**
     * Advances the level by one frame and returns result, which the caller checks to leave the
     * scene.
     */
    public int renderFrame(Graphics gx) {

        // The popup is requested only when none is shown, so pausing calls showPopup once.
        if (paused && host.popup == null) {
            host.showPopup();
        }

        if (paused) {
            return result;
        }

        switch (gameState) {
            // One-time setup, then state 3 on the next frame; buildSineTable must run here because
            // bobbing and rocket steering index table from state 5 on.
            case 0:
                for (int i = 0; i < ani_Kamui.length; i++) {
                    ani_Kamui[i] = new ScriptInterpreter();
                }

                for (int i = 0; i < 2; i++) {
                    rocketAnims[i] = new ScriptInterpreter();
                }

                this.startRank = MenuScreen.scoreToRank(Interceptor.careerPoints);
                this.rankSprite = new Sprite(host.images[3], 7);
                rankSprite.setAnchor(1);
                this.medalSprite = new Sprite(host.images[2], 5);
                medalSprite.setAnchor(1);
                buildSineTable();
                this.energyPanel = new Sprite(host.images[5], 1);
                this.healthBar = new Sprite(host.images[6], 1);
                this.livesIcon = new Sprite(host.images[7], 1);
                this.ammoBar = new Sprite(host.images[8], 1);
                this.scorePanel = new Sprite(host.images[9], 1);
                this.progressMarker = new Sprite(host.images[10], 1);
                this.leftCorner = new Sprite(host.images[11], 1);
                this.rightCorner = new Sprite(host.images[11], 1);

                this.energyPanel.setPosition(GameCanvas.screenWidth - 11 - 58, 15);
                this.healthBar.setPosition(GameCanvas.screenWidth - 11 - 57, 27);
                this.livesIcon.setPosition(3, GameCanvas.screenHeight - 21 - 8);
                this.ammoBar.setPosition(GameCanvas.screenWidth - 11 - 63, GameCanvas.screenHeight - 21);
                this.scorePanel.setPosition(11, 15);
                this.progressMarker.setPosition(20, 0);
                this.leftCorner.setPosition(1, 3);
                this.rightCorner.setPosition(GameCanvas.screenWidth - 9, 3);

                gameState = 3;

                // Each level starts with 8 rockets, full energy and the camera lowered to 0.
                this.resetAmmo();
                host.energy = 100;
                heightCamera = 0;

                break;

            // Order matters: loadLevelConfig sets trackMode, bgOffsetY and difficulty1 that
            // computeTrackLength and generateRoad read, setInitialPlayerCoords needs mKamui
            // created above, and roadTargetX needs the road lines.
            case 3:

                this.mKamui = new Sprite(host.images[18], 9);
                this.mKamui.setAnchor(1);
                this.rocketSprite = new Sprite(host.images[19], 5);
                this.rocketSprite.setAnchor(1);

                debrisSprite = new Sprite(host.images[15], 8);
                debrisSprite.setAnchor(1);

                enemies = new Missile[8];

                for (int i = 0; i < 8; i++)
                    enemies[i] = new Missile(this);

                loadLevelConfig();

                computeTrackLength();
                setInitialPlayerCoords();

                interpolateColors(skyGradients[skyIndex], skyPalette);
                interpolateColors(groundGradients[groundIndex], groundPalette);
                if (trackMode == 0)
                    loadBackdrop(backdropIndex);
                else {
                    generateRoad();
                    roadOffsetX = roadTargetX();
                }

                // Overrides the centered start from setInitialPlayerCoords so the player begins 20
                // pixels above the screen for the fly-in.
                this.playerAbsoluteX = (GameCanvas.screenWidth / 2) << 16;
                this.playerAbsoluteY = -20 << 16;
                this.invulnerableTimer = 0;
                this.shakeTimer = 0;
                this.introTimer = 0;

                this.gameSpeed = this.baseSpeed;
                this.targetSpeed = this.baseSpeed;

                gameState = 4;

                if (gameBgType != 0) {
                    this.skylineSprite = new Sprite(host.images[gameBgType], 1);
                }

                break;

            // The player descends 4 pixels per frame to mid-screen, then may steer for 20 frames;
            // on a 320-pixel screen the descent from -20 takes (160 + 20) / 4 = 45 frames.
            case 4: {
                // fly in from the top before the level starts
                if ((playerAbsoluteY >> 16) < (GameCanvas.screenHeight / 2)
                        && this.introTimer == 0) {

                    playerAbsoluteY += 4 << 16;
                    if ((playerAbsoluteY >> 16) >= (GameCanvas.screenHeight / 2)) {
                        this.introTimer = 20;
                    }

                } else {
                    updateMovement();
                }
                // On the road the camera keeps easing toward the road center during the intro.
                if (trackMode == 1)
                    stepCameraTowardTarget();
                // frame picked from the screen third the player is in
                int x1 = (playerAbsoluteX >> 16) / ((GameCanvas.screenWidth / 3) + 1);
                int y1 = (playerAbsoluteY >> 16) / ((GameCanvas.screenHeight / 3) + 1);
                // With a 240-pixel-wide screen the divisor is 81, so X 0..80 is column 0, 81..161
                // column 1 and 162 up column 2; rows work the same way, giving frames 0..8.
                mKamui.setFrame(y1 * 3 + x1);
                updateScroll();
                // The timer only runs after it was set at mid-screen; play then starts with 20
                // frames of immunity.
                if (this.introTimer > 0 && --this.introTimer <= 0) {
                    gameState = 5;
                    this.invulnerableTimer = 20;
                    secondTimer = System.currentTimeMillis();
                }
                break;
            }

            case 5:
                if (invulnerableTimer > 0) {
                    invulnerableTimer--;
                }

                // Ten degrees per frame gives a 36-frame bobbing cycle.
                bobAngle += 10;
                if (bobAngle > 359)
                    bobAngle -= 360;

                if (this.shakeTimer > 0) {
                    this.shakeTimer--;
                    int value;
                    // nextInt() % 6 lies in -5..5; negative values are drawn again, so each shake
                    // offset is 0..5 pixels.
                    do {
                        value = host.random.nextInt() % 6;
                    } while (this.shakeX < 0 || value < 0);
                    this.shakeX = value;

                    do {
                        value = host.random.nextInt() % 6;
                    } while (this.shakeY < 0 || value < 0);
                    this.shakeY = value;

                } else {
                    this.shakeX = 0;
                    this.shakeY = 0;
                }
                // Speed is eased on every other frame, which halves how fast approachTargetSpeed
                // converges.
                if (((GameCanvas.frameCount) & 1) == 0) {
                    approachTargetSpeed();
                }

                updateGauge();
                // Awards 100 points for each second of play while not crashed.
                if ((System.currentTimeMillis() - secondTimer) > 1000L) {
                    secondTimer = System.currentTimeMillis();
                    if (isPlaying()) {
                        addScore(100);
                    }
                }
                // Order matters: updateMovement refreshes the hit position and aim point that the
                // enemy, spark and collision steps read next, and updateSparks moves sparks before
                // checkSparkHits tests them.
                updateMovement();
                updateEnemies();
                triggerNearEnemies();
                updateSparks();
                checkSparkHits();
                updateShots();
                hitKamui();
                autoPilot();
                updateScroll();

                // Debris animations advance only while the crashed plane falls.
                if (crashState == 1) {
                    for (int i = 0; i < ani_Kamui.length; i++) {
                        ani_Kamui[i].next();
                    }
                }

                break;

            // Level finished: on the first frame the game is saved, projectiles are cleared and
            // the speed eases to 2 in the current direction. The player then climbs 4 pixels per
            // frame, and after 3 seconds with the speed settled state 8 follows.
            case 6:
                if (start == 0L) {
                    mKamui.enable();
                    host.saveGame();
                    clearSparks();
                    clearShots();

                    start = System.currentTimeMillis();
                    if (this.gameSpeed < 0) {
                        targetSpeed = -2;
                    } else {
                        targetSpeed = 2;
                    }
                }
                inputX = 0;
                inputY = 0;
                playerAbsoluteY = playerAbsoluteY - (4 << 16);
                if (trackMode == 1)
                    stepCameraTowardTarget();

                mKamui.setFrame(1);

                updateScroll();
                if ((GameCanvas.frameCount & 3) == 0) {
                    approachTargetSpeed();
                }

                // Both conditions are needed; a level ending at high speed waits until
                // approachTargetSpeed has snapped gameSpeed to plus or minus 2.
                if ((System.currentTimeMillis() - start) > 3000L && targetSpeed == gameSpeed) {
                    start = 0L;
                    gameState = 8;
                }

                break;

            // Game over, entered from fall when no planes remain; the scene keeps scrolling and
            // result becomes 1 after 3 seconds.
            case 7: {
                if (start == 0L) {
                    clearSparks();
                    clearShots();
                    start = System.currentTimeMillis();
                }

                if (trackMode == 1)
                    stepCameraTowardTarget();

                int x = (playerAbsoluteX >> 16) / ((GameCanvas.screenWidth / 3) + 1);
                int y = (playerAbsoluteY >> 16) / ((GameCanvas.screenHeight / 3) + 1);
                mKamui.setFrame(y * 3 + x);
                updateScroll();

                if ((System.currentTimeMillis() - start) > 3000L) {
                    missionFailed();
                }

                break;
            }

            // Rank screen: newRank is taken once from career points. When it equals startRank,
            // start is moved back 4 seconds so the 3-second test passes on this frame and nothing
            // is shown.
            case 8:
                if (start == 0L) {
                    start = System.currentTimeMillis();
                    this.newRank = MenuScreen.scoreToRank(Interceptor.careerPoints);

                    // no rank change, skip the rank screen
                    if (newRank == this.startRank) {
                        start -= 4000L;
                    }
                }

                if ((System.currentTimeMillis() - start) > 3000L) {
                    start = 0L;
                    gameState = 9;
                }

                if (trackMode == 1)
                    stepCameraTowardTarget();

                mKamui.setFrame(1);

                updateScroll();
                break;

            // Medal screen: a medal is counted and saved once, and its description is wrapped from
            // string 34 + 2 * medal + 1. With no medal, start is moved back so the level completes
            // at once.
            case 9:
                if (start == 0L) {
                    start = System.currentTimeMillis();
                    medalIndex = chooseMedal();

                    if (medalIndex != -1) {
                        this.medalTextSize = MenuScreen.wrapText(34 + medalIndex * 2 + 1, GameCanvas.screenWidth - 40, this.medalText, MenuScreen.smallBoldFont);
                        Interceptor.medalCounts[medalIndex]++;
                        host.saveGame();
                    } else {
                        start -= 4000L;
                    }
                }
                // Sets result 3; the caller sees it on this frame's return.
                if ((System.currentTimeMillis() - start) > 3000L) {
                    missionComplete();
                }

                if (trackMode == 1)
                    stepCameraTowardTarget();

                mKamui.setFrame(1);

                updateScroll();

                break;

            default:
                break;
        }

        return result;
    }

    /**
     * When host.level is 9 the medal is 4 with exactly 3 lives and 3 otherwise. Other levels first
     * prefer a medal never earned, then allow repeats, and give -1 when no rule matches. For
     * example, 40 spark kills and 20 rocket kills with medal 0 owned and medal 1 not gives 1.
     */
    private int chooseMedal() {
        if (host.level == 9) {
            if (host.lives == 3) {
                return 4;
            }
            return 3;
        }

        if (Interceptor.medalCounts[0] == 0 && sparkKillCount > 35) {
            return 0;
        }
        if (Interceptor.medalCounts[1] == 0 && missileKillCount > 15) {
            return 1;
        }
        if (Interceptor.medalCounts[2] == 0 && !wasHit) {
            return 2;
        }

        if (sparkKillCount > 35) {
            return 0;
        }
        if (missileKillCount > 15) {
            return 1;
        }
        if (!wasHit) {
            return 2;
        }
        return -1;
    }

    /**
     * Effect numbers as used here: 0 crash, 1 kill, 2 rocket launch, 3 hit, 4 pickup drop; nothing
     * plays unless soundOff is 0.
     */
    private void playEffect(int effectNumber) {

        if (Interceptor.soundOff == 0) {
            host.sounds.playSound(effectNumber);
        }

    }

    /**
     * Returns the lowest slot whose isDone is true, or -1 when all eight are busy.
     */
    private int getFreeEnemyIndex() {

        for (int i = 0; i < 8; i++) {
            if (enemies[i].isDone()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Ticks live slots and counts them, leaving kind 10 (the pickups launched by spawnPickup) out
     * of the hunter count that gates the wave script. It also ends the level once the script is
     * over and nothing is left.
     */
    private void updateEnemies() {
        int done = 0;
        int cnt = 0;
        int m_hunters = 0;

        for (int i = 0; i < 8; i++) {

            if (enemies[i] != null) {

                if (!enemies[i].isDone()) {
                    enemies[i].tick();
                }

                // Checked again after tick so an enemy that finished this frame drops any rocket
                // lock on it at once.
                if (enemies[i].isDone()) {
                    releaseRocketTarget(i);
                    done = done + 1;
                } else {
                    cnt = cnt + 1;
                    if (enemies[i].kind != 10) {
                        m_hunters = m_hunters + 1;
                    }
                }
            }
        }

        // For example, with waveLimit 2 and three hunters alive nothing is read; once one is gone,
        // the next call reads records up to the next wait.
        if (m_hunters <= waveLimit) {
            readWaves();
        }

        // The level cannot end during a crash, and it waits for the speed to settle before the
        // fly-out.
        if (endWave && cnt == 0) {
            if (!this.isPlaying()) return;
            if (gameSpeed == this.targetSpeed) {
                start = 0L;
                gameState = 6;
            }
        }
    }

    /**
     * Calls arm on each flying enemy whose distanceSquared to the aim point is below 400.
     */
    private void triggerNearEnemies() {

        for (int i = 0; i < 8; i++) {

            if (enemies[i].isFlying()) {

                int distance = Interceptor.distanceSquared(aimX, aimY, enemies[i].posX >> 16,
                        enemies[i].posY >> 16);

                if (distance < 400) {
                    enemies[i].arm();
                }

            }

        }

    }

    /**
     * Tests live enemies against the player, and mines against the player, by distanceSquared. A
     * non-fatal hit sets invulnerableTimer, which stops the loop, so at most one non-fatal hit
     * lands per frame.
     */
    private void hitKamui() {

        for (int i = 0; i < 8 && this.invulnerableTimer <= 0; i++) {

            if (!enemies[i].isDone()) {

                // versus player
                if (enemies[i].bounced) {
                    int distance = Interceptor.distanceSquared(playerAbsoluteX1, playerAbsoluteY1, enemies[i].posX >> 16, enemies[i].posY >> 16);
                    if (distance < enemies[i].range) {
                        damagePlayer(25);
                    }
                }

                // versus mine
                if (enemies[i].deployed && enemies[i].exploded) {
                    int distance = Interceptor.distanceSquared(playerAbsoluteX1, playerAbsoluteY1, enemies[i].childX >> 16, enemies[i].childY >> 16);
                    if (distance < enemies[i].lifetime) {
                        enemies[i].retract();
                        damagePlayer(25);
                    }
                }

            }

        }

    }

    /**
     * Moves a quarter of the remaining gap, or the whole gap once it is under 4; from 20 toward 0
     * the speed goes 20, 15, 12, 9, 7, 6, 5, 4, 3, then 0.
     */
    private void approachTargetSpeed() {
        if (this.gameSpeed == this.targetSpeed) {
            return;
        }

        int delta = this.gameSpeed - this.targetSpeed;
        int speed = (delta) / 4;
        if (speed == 0) speed = delta;

        this.gameSpeed -= speed;
    }

    private void updateScroll() {

        // Free flight scrolls with a negative speed; jumping to 32767 once below 40 keeps the
        // offset positive, so the modulo in drawTiles stays in 0..575.
        if (trackMode == 0) {
            bgOffsetY = bgOffsetY + gameSpeed;

            if (bgOffsetY < 40) {
                bgOffsetY = 32767;
            }

        } else {
            // With a start of -30000 and speed 20, the road end at -2500 comes after 1375 frames.
            bgOffsetY = bgOffsetY + gameSpeed;

            // end of the road reached
            if (this.bgOffsetY > -2500 && gameState == 5 && isPlaying()) {
                start = 0L;
                gameState = 6;
            }

        }

    }

    /**
     * Draws only in states 4 to 9, in back-to-front order: sky strips, ground or road, shadow,
     * enemies, reticle, sparks, rockets, player, debris, panels, state text and HUD.
     */
    public void paintWorld(Graphics gx) {

        switch (gameState) {
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:

                if (result > 0 || paused) return;

                gx.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

                // draws the background layer
                {
                    // The palette window shifts with the camera: heightCamera 0 uses entries 6..57
                    // and 50 uses 12..63, inside the 70 filled sky entries; 52 strips of 4 pixels
                    // cover 208 rows.
                    int v1 = (50 + heightCamera) / 8;
                    int v11 = 52;

                    int v12 = 4; // height of strip

                    for (int k = 0; k < v11 && k <= 160 + heightCamera; k++) {
                        gx.setColor(skyPalette[k + v1]);
                        gx.fillRect(0, k * v12, GameCanvas.screenWidth, v12);
                    }
                }

                GameCanvas.resetClip(gx);

                // drawGroundGradient runs before drawTiles, so it uses the row positions from the
                // previous frame.
                if (trackMode == 0) {
                    drawSky(gx);
                    drawGroundGradient(gx);
                    drawStripes(gx);
                    drawTiles(gx);
                } else {
                    // On the road the lower half is filled with the level color before the walls
                    // are drawn over it.
                    gx.setColor(currentColor);
                    gx.fillRect(0, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth, GameCanvas.screenHeight - (GameCanvas.screenHeight >> 1));
                    drawTerrain(gx, lineA1, lineB1, lineA2, lineB2);
                }

                GameCanvas.resetClip(gx);

                // draws shadows
                gx.setColor(0x202020);
                // Ground line for the shadow: in free flight it moves with the camera, on the road
                // it is 18 pixels above the bottom.
                int sh;
                if (trackMode == 0)
                    sh = GameCanvas.screenHeight + 32 - heightCamera;
                else
                    sh = GameCanvas.screenHeight - 18;

                int deltaY = sh - (playerAbsoluteY >> 16);

                // The shadow grows as the player nears the ground: 40 pixels above it gives rr 60,
                // a 30 by 9 ellipse; beyond 100 pixels none is drawn.
                if (deltaY <= 100 && mKamui.isEnabled()) {
                    int rr = 100 - deltaY;
                    int rw = 50 * rr / 100;
                    int rh = 15 * rr / 100;
                    gx.fillArc((playerAbsoluteX >> 16) - (rw >> 1), sh - (rh >> 1), rw, rh, 0, 360);
                }

                for (int i = 0; i < 8; i++) {
                    enemies[i].render(gx);
                }

                drawTargetReticle(gx);

                GameCanvas.resetClip(gx);
                drawSparks(gx);
                drawShots(gx);

                // X comes from the position; Y is then replaced by the bobbed value, where table
                // values up to 65536 shifted left once add at most 2 pixels.
                mKamui.setPosition(playerAbsoluteX >> 16, playerAbsoluteY >> 16);
                int bobY = playerAbsoluteY + (table[bobAngle] << 1);
                mKamui.setPosY(bobY >> 16);

                //shake Kamui
                if (this.shakeTimer > 0) {
                    mKamui.setPosX(mKamui.getPosX() + shakeX);
                    mKamui.setPosY(mKamui.getPosY() + shakeY);
                }

                // blink while invulnerable
                if (this.invulnerableTimer > 0) {
                    // Drawn only on odd timer values, so the sprite shows on every other frame.
                    if ((invulnerableTimer & 1) == 1) {
                        mKamui.draw(gx);
                    }
                } else {
                    mKamui.draw(gx);
                }

                // Each unfinished debris animation draws its frame at its fixed offset from the
                // player.
                if (crashState == 1) {
                    for (int i = 0; i < ani_Kamui.length; i++) {

                        if (!ani_Kamui[i].isFinished()) {
                            debrisSprite.setPosition((playerAbsoluteX >> 16) + debrisOffsets[i][0], (playerAbsoluteY >> 16) + debrisOffsets[i][1]);
                            debrisSprite.setFrame(ani_Kamui[i].getValue());
                            debrisSprite.draw(gx);
                        }
                    }
                }

                drawOverlay(gx);

                // Intro caption: text 30 followed by level + 1, so level 0 reads as 1.
                if (gameState == 4) {
                    StringBuffer sb = new StringBuffer();
                    sb.append(Interceptor.texts[30]).append(" ").append(level + 1);
                    drawShadowText(gx, sb.toString(), GameCanvas.screenWidth / 2, 130);
                    drawShadowText(gx, Interceptor.texts[31], GameCanvas.screenWidth / 2, 147);
                }

                if (gameState == 6) {
                    drawWrappedText(gx, 29, GameCanvas.screenWidth / 2, 130);
                }

                if (gameState == 7) {
                    drawWrappedText(gx, 32, GameCanvas.screenWidth / 2, 130);
                }

                // Rank layout: the wrapped title from 70 down, the rank sprite 24 pixels below it,
                // then the rank text 50 pixels further in 17-pixel lines; the sprite frame is
                // capped at 6 for its 7 frames.
                if (gameState == 8 && newRank != -1 && this.startRank != newRank) {

                    int v20 = 70; // y

                    v20 = drawWrappedText(gx, 28, GameCanvas.screenWidth / 2, v20);

                    int v21 = newRank;

                    int v8 = v21 + 19;
                    // Wrapped once and cached; wrapText's count then stays non-zero.
                    if (gameStatusPopupSize == 0)
                        this.gameStatusPopupSize = MenuScreen.wrapText(v8, GameCanvas.screenWidth, this.gameStatusPopup, MenuScreen.smallBoldFont);

                    v20 += 24;

                    if (v21 > 6)
                        v21 = 6;

                    this.rankSprite.setFrame(v21);
                    this.rankSprite.setPosition(GameCanvas.screenWidth >> 1, v20);
                    this.rankSprite.draw(gx);

                    v20 += 50;

                    for (int k = 0; k < this.gameStatusPopupSize; k++) {
                        drawShadowText(gx, this.gameStatusPopup[k], GameCanvas.screenWidth >> 1, v20);
                        v20 += 17;
                    }

                }

                // Medal layout: title, the medal sprite 2 pixels below it, the medal name 30
                // pixels lower, then the wrapped description.
                if (gameState == 9 && this.medalTextSize != -1) {

                    int v20 = 70;
                    v20 = drawWrappedText(gx, 33, GameCanvas.screenWidth / 2, v20);

                    this.medalSprite.setFrame(medalIndex);

                    v20 += 2;
                    this.medalSprite.setPosition(GameCanvas.screenWidth / 2, v20);
                    this.medalSprite.draw(gx);

                    v20 += 30;

                    drawShadowText(gx, Interceptor.texts[34 + medalIndex * 2], GameCanvas.screenWidth / 2, v20);

                    v20 += 17;
                    for (int k = 0; k < this.medalTextSize; k++) {
                        drawShadowText(gx, this.medalText[k], GameCanvas.screenWidth / 2, v20);
                        v20 += 17;
                    }
                }

                drawHud(gx);
                break;

            default:
                break;
        }
    }

    /**
     * Draws black at (x, y) and white one pixel up and left, giving a drop shadow.
     */
    private void drawShadowText(Graphics gx, String str, int x, int y) {
        GameCanvas.resetClip(gx);
        gx.setFont(MenuScreen.smallBoldFont);
        gx.setColor(0);
        gx.drawString(str, x, y, Graphics.HCENTER | Graphics.BASELINE);
        gx.setColor(0xffffff);
        gx.drawString(str, x - 1, y - 1, Graphics.HCENTER | Graphics.BASELINE);
    }

    /**
     * Result codes read through renderFrame: 2 here, 3 for missionComplete and 1 for
     * missionFailed.
     */
    private void quitToMenu() {
        this.result = 2;
    }

    private void missionComplete() {
        this.result = 3;
    }

    private void missionFailed() {
        this.result = 1;
    }

    /**
     * Draws the frame lines, score and plane count with one-pixel shadows, the two labels, the
     * health bar, the rocket bar and the progress marker.
     */
    private void drawHud(Graphics gg) {
        GameCanvas.resetClip(gg);

        gg.setColor(0xffffff);
        gg.fillRect(8, 6, GameCanvas.screenWidth - 16, 1);

        gg.setColor(0x5dd54b);
        gg.fillRect(3, 14, 1, 12);
        gg.fillRect(4, 26, 68, 1);
        gg.fillRect(72, 27, 1, 12);

        gg.fillRect(GameCanvas.screenWidth - 4, 14, 1, 12);
        gg.fillRect(GameCanvas.screenWidth - 71, 26, 67, 1);
        gg.fillRect(GameCanvas.screenWidth - 72, 27, 1, 12);

        gg.setFont(MenuScreen.smallFont);
        gg.setColor(0);
        gg.drawString("" + host.score, 70, 31, Graphics.RIGHT | Graphics.TOP);
        gg.setColor(0xffffff);
        gg.drawString("" + host.score, 69, 30, Graphics.RIGHT | Graphics.TOP);

        gg.setFont(MenuScreen.smallBoldFont);
        gg.setColor(0);
        gg.drawString("" + host.planes, 28, GameCanvas.screenHeight - 19, Graphics.LEFT | Graphics.TOP);
        gg.setColor(0xffffff);
        gg.drawString("" + host.planes, 27, GameCanvas.screenHeight - 18, Graphics.LEFT | Graphics.TOP);

        gg.setFont(MenuScreen.smallBoldFont);
        gg.setColor(0);
        gg.drawString(Interceptor.texts[60], 10, 22, Graphics.LEFT | Graphics.BASELINE);
        gg.drawString(Interceptor.texts[61], GameCanvas.screenWidth - 10, 22, Graphics.RIGHT | Graphics.BASELINE);
        gg.setColor(0x5dd54b);
        gg.drawString(Interceptor.texts[60], 11, 23, Graphics.LEFT | Graphics.BASELINE);
        gg.drawString(Interceptor.texts[61], GameCanvas.screenWidth - 11, 23, Graphics.RIGHT | Graphics.BASELINE);

        // Missing health in quarters: energy 100 gives 0, 75 gives 1, 25 gives 3, and the bar is
        // trimmed by t * 16 pixels.
        int t = (100 - host.energy) / 25;
        boolean flag = true;

        // the last health segment blinks
        if (t == 3) {
            // At the last segment the bar shows on 2 frames out of every 4.
            flag = ((GameCanvas.frameCount) & 3) >= 2;
        }

        if (flag) this.healthBar.drawTrimmed(gg, t * 16);

        this.livesIcon.draw(gg);

        // Offset 72 - 9 * rockets: 8 rockets give 0 and 1 rocket gives 63.
        if (host.rockets > 0) {
            this.ammoBar.drawOffset(gg, 72 - host.rockets * 9);
        }

        this.leftCorner.draw(gg);
        this.rightCorner.draw(gg);
        this.progressMarker.setPosX(gaugeX);
        this.progressMarker.draw(gg);
    }

    /**
     * Moves the progress marker over w pixels of gauge; with no track length it stays at 8.
     */
    private void updateGauge() {

        if (trackLength == 0) {
            gaugeX = 8;
            return;
        }

        int w = (GameCanvas.screenWidth - 16) - progressMarker.frameWidth;
        if (trackMode == 1) {
            // Road progress from the start offset: with trackLength 28000 (a start of -30000) and
            // bgOffsetY at -16000, the marker sits at 8 + w - 16000w/28000, about 8 + 0.43w.
            gaugeX = 8 + (w - ((-bgOffsetY) * w / trackLength));
        } else {
            // Free flight targets a share of the wait records consumed; the marker creeps 1 pixel
            // per frame toward it and never moves back.
            int g = (waitCount + 1) * (w) / trackLength;

            if (gaugeX < g) gaugeX++;
        }
    }

    /**
     * Only the road has walls to keep the player within.
     */
    private void autoPilot() {
        if (trackMode == 1) {
            clampCamera();
        }
    }

    private void drawOverlay(Graphics g) {
        this.energyPanel.draw(g);
        this.scorePanel.draw(g);
    }

    /**
     * Copies the 13 columns of this level's row in order; level must be 0..9.
     */
    private void loadLevelConfig() {

        int b = 0;
        this.trackMode = levelConfig[this.level][b++];
        this.roadOffsetX = levelConfig[this.level][b++];
        this.cameraHeight = levelConfig[this.level][b++];
        this.bgOffsetY = levelConfig[this.level][b++];
        this.backgroundPatternPosition = levelConfig[this.level][b++];
        this.currentColor = levelConfig[this.level][b++];
        this.gameBgType = levelConfig[this.level][b++];
        this.backdropIndex = levelConfig[this.level][b++];
        this.skyIndex = levelConfig[this.level][b++];
        this.groundIndex = levelConfig[this.level][b++];
        this.cameraFollow = levelConfig[this.level][b++];
        this.difficulty1 = levelConfig[this.level][b++];
        this.baseSpeed = levelConfig[this.level][b++];
    }

    /**
     * Road length is the distance from the start offset to -2000, e.g. -30000 gives 28000. Free
     * flight counts wait records up to the first end record, so the script must contain one.
     */
    private void computeTrackLength() {
        this.trackLength = 0;
        if (this.trackMode == 1) {
            this.trackLength = -this.bgOffsetY - 2000;
        } else {
            // count the wait records up to the end record
            byte[] ef = this.waveData;
            if (ef != null) {
                int d = 0;
                while (true) {
                    byte b = ef[d * 6];
                    if (b == 0) this.trackLength++;
                    if (b == 1) return;
                    d++;
                }
            }
        }
    }

    /* creates waves from 6-byte records */
    private void readWaves() {

        // Records are 6 signed bytes: type, then five values. Wait (0) and end (1) return; shift
        // (2) and limit (3) set state; any other type spawns enemies and reading goes on. Each
        // call thus handles everything up to and including the next wait.
        byte[] ef = this.waveData;

        if (ef == null) return;

        while (true) {

            switch (ef[this.waveRecord * 6 + 0]) {
                case 0: //wait
                    this.waveRecord++;
                    this.waitCount++;
                    return;

                // The end record is not stepped past, so every later call returns here at once.
                case 1: //party end
                    this.endWave = true;
                    return;

                // Special X codes: -5 centers, -2 is the right edge, -1 the left edge. Special Y
                // codes: -5 is (height + 50) / 2, -4 is height + 50, -3 is 0. Other values are
                // taken as pixels.
                case 2: //shift
                    switch (ef[this.waveRecord * 6 + 1]) {
                        case -5:
                            this.waveOriginX = GameCanvas.screenWidth >> 1;
                            break;
                        case -2:
                            this.waveOriginX = GameCanvas.screenWidth;
                            break;
                        case -1:
                            this.waveOriginX = 0;
                            break;
                        default:
                            this.waveOriginX = ef[this.waveRecord * 6 + 1];
                            break;
                    }

                    switch (ef[this.waveRecord * 6 + 2]) {
                        case -5:
                            this.waveOriginY = (GameCanvas.screenHeight + 50) >> 1;
                            break;
                        case -4:
                            this.waveOriginY = GameCanvas.screenHeight + 50;
                            break;
                        case -3:
                            this.waveOriginY = 0;
                            break;

                        default:
                            this.waveOriginY = ef[this.waveRecord * 6 + 2];
                            break;
                    }
                    break;

                case 3: //Wave limit
                    waveLimit = ef[this.waveRecord * 6 + 1];
                    break;

                // The type doubles as the enemy kind, byte 1 is the count, bytes 2 and 3 offset
                // the origin and bytes 4 and 5 pass through to launch. With origin (120, 0),
                // record {5, 3, -20, 10, ...} launches three kind-5 enemies at (100, 10); if there
                // are no free slots the rest are dropped.
                default: //other
                {
                    int count = ef[this.waveRecord * 6 + 1];
                    for (int i = 0; i < count; i++) {
                        int index = getFreeEnemyIndex();
                        if (index != -1) {
                            enemies[index].launch(
                                    ef[this.waveRecord * 6 + 0],
                                    ef[this.waveRecord * 6 + 2] + this.waveOriginX,
                                    ef[this.waveRecord * 6 + 3] + this.waveOriginY,
                                    ef[this.waveRecord * 6 + 4],
                                    ef[this.waveRecord * 6 + 5]
                            );
                        } else {
                            System.out.println("Out of enemies!");
                        }
                    }

                }
                break;
            }

            // Stepped here only for records that do not return, so the loop moves on to the next
            // record.
            this.waveRecord++;

        }
    }

    /**
     * Unfolds the quarter wave into five quarters: table[100] is sineValues[80], table[200] is
     * -sineValues[20] and table[370] is sineValues[10].
     */
    public void buildSineTable() {
        for (int i = 0; i < 90; i++) {
            this.table[i] = sineValues[i];
            this.table[i + 90] = sineValues[90 - i];
            this.table[i + 90 + 90] = -sineValues[i];
            this.table[i + 90 + 90 + 90] = -sineValues[90 - i];
            this.table[90 + 90 + 90 + 90 + i] = sineValues[i];
        }
    }

    // angle in degrees from (x2, y2) to (x1, y1), by octant
    public static int calculateAngle(int x1, int y1, int x2, int y2) {
        // Differences are scaled to 16.16, so abs >> 16 recovers whole pixels and each division
        // yields a 16.16 tangent. Within each 45-degree octant the angle is taken as linear in
        // that tangent: dx 20, dy 10 gives 22 where the exact angle is about 26.6.
        int dx = (x1 - x2) << 16;
        int dy = (y1 - y2) << 16;

        int abs_x = Math.abs(dx);
        int abs_y = Math.abs(dy);
        int a = 0;

        // Coincident points give 0 instead of dividing by zero.
        if (dx == 0 && dy == 0) return 0;

        try {
            int octant;
            int fraction;

            if (dx > 0) {
                if (dy > 0) {
                    if (abs_x < abs_y) {
                        octant = 1;
                        fraction = 65536 - abs_x / (abs_y >> 16);
                    } else {
                        octant = 0;
                        fraction = abs_y / (abs_x >> 16);
                    }
                } else if (abs_x < abs_y) {
                    octant = 6;
                    fraction = abs_x / (abs_y >> 16);
                } else {
                    octant = 7;
                    fraction = 65536 - abs_y / (abs_x >> 16);
                }
            } else if (dy > 0) {
                if (abs_x < abs_y) {
                    octant = 2;
                    fraction = abs_x / (abs_y >> 16);
                } else {
                    octant = 3;
                    fraction = 65536 - abs_y / (abs_x >> 16);
                }
            } else if (abs_x < abs_y) {
                octant = 5;
                fraction = 65536 - abs_x / (abs_y >> 16);
            } else {
                octant = 4;
                fraction = abs_y / (abs_x >> 16);
            }

            // Octant times 45 plus the fraction of 45: dx 10, dy 10 is octant 0 with fraction
            // 65536, giving 45.
            a = (fraction + (octant << 16)) * 45 >> 16;

            // Shifting by -90 and wrapping matches the table convention in updateShots. For a
            // rocket at (0, 0) and an enemy at (10, 0): octant 4 with fraction 0 gives 180 - 90 =
            // 90, so speedX is table[90] > 0, speedY is -table[180] = 0, and the rocket flies
            // toward the enemy.
            a = a - 90;
            if (a < 0) a = 360 + a;

        } catch (ArithmeticException ex) {
        }
        return a;
    }

    /**
     * Clears the pause and asks the host to hide the popup.
     */
    public void resume() {
        paused = false;
        host.hidePopup();
    }

    /**
     * Sets lives to 0 and result to 2, which the caller sees on the next renderFrame.
     */
    public void quitGame() {
        resume();
        host.lives = 0;
        quitToMenu();
    }

    /**
     * Forces the end of the script; the level then finishes once no enemy slot is live.
     */
    public void endWaves() {
        resume();
        endWave = true;
    }

    /**
     * Only flags the pause; renderFrame shows the popup on its next call.
     */
    public void showPausedPopup() {
        paused = true;
    }

    /**
     * Ignored while crashed because inputY then holds the fall velocity. FIRE returns before the
     * key-code switch so a fire key is not handled twice. Soft key -7 pauses, and -6 or # fires a
     * rocket from the player's pixel position.
     */
    public void gamekeyPressed(int keyCode, int gameAction) {
        if (paused) return;
        if (crashState == 1) {
            return;
        }

        switch (gameAction) {
            case Canvas.UP:
                inputY = -1;
                break;

            case Canvas.LEFT:
                inputX = -1;
                break;

            case Canvas.RIGHT:
                inputX = 1;
                break;

            case Canvas.DOWN:
                inputY = 1;
                break;

            case Canvas.FIRE:
                pressFire();
                return;

            default:
                break;
        }

        switch (keyCode) {
            case -7: // right soft key
                if (!paused) showPausedPopup();
                break;

            case -6: // left soft key
            case Canvas.KEY_POUND:
                if (!paused) fireRocket(playerAbsoluteX >> 16, playerAbsoluteY >> 16);
                break;

            case Canvas.KEY_NUM1:
                inputX = -1;
                inputY = -1;
                break;

            case Canvas.KEY_NUM2:
                inputY = -1;
                break;

            case Canvas.KEY_NUM3:
                inputX = 1;
                inputY = -1;
                break;

            case Canvas.KEY_NUM4:
                inputX = -1;
                break;

            case Canvas.KEY_NUM5:
                pressFire();
                break;

            case Canvas.KEY_NUM6:
                inputX = 1;
                break;

            case Canvas.KEY_NUM7:
                inputX = -1;
                inputY = 1;
                break;

            case Canvas.KEY_NUM8:
                inputY = 1;
                break;

            case Canvas.KEY_NUM9:
                inputX = 1;
                inputY = 1;
                break;

            default:
                break;
        }
    }

    /**
     * In states 8 and 9 each press moves the timer back 3 seconds, ending that screen's wait at
     * once.
     */
    private void pressFire() {

        switch (gameState) {
            case 5: // gameplay
                toggleFire();
                break;

            case 8:
            case 9:
                start = start - 3000L;
                break;

            default:
                break;
        }

    }

    /**
     * Also ignored while crashed; releasing any digit key clears both axes, so diagonal keys stop
     * all movement.
     */
    public void gamekeyReleased(int keyCode, int gameAction) {
        if (crashState == 1) return;
        switch (gameAction) {
            case Canvas.UP:
                inputY = 0;
                break;

            case Canvas.LEFT:
                inputX = 0;
                break;

            case Canvas.RIGHT:
                inputX = 0;
                break;

            case Canvas.DOWN:
                inputY = 0;
                break;

            default:
                break;
        }

        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            inputX = 0;
            inputY = 0;
        }
    }

    /**
     * The player's frame selects the aim row: frame 4 puts the aim 40 pixels straight above the
     * hit position.
     */
    private void updateAim(int frame) {
        this.aimX = this.playerAbsoluteX1 + aimOffsets[frame][0];
        this.aimY = this.playerAbsoluteY1 + aimOffsets[frame][1];
    }

    /**
     * A crash replaces steering with falling until fall respawns the player or ends the game.
     */
    private void updateMovement() {

        if (crashState == 1) {
            fall();
            return;
        }

        switch (trackMode) {
            case 0:
                moveFree();
                break;

            case 1:
                moveOnRoad();
                break;

            default:
                break;
        }
    }

    /**
     * Falls from 1 pixel per frame, gaining 0.5 pixel per frame each frame, while a following
     * camera lowers 2 per frame up to 50. At the ground the speed is divided by 8 and reversed.
     * After 4 ground contacts the plane respawns if planes remain, otherwise state 7 begins.
     */
    private void fall() {
        // inputY holds the falling velocity after a crash
        playerAbsoluteY += inputY;
        this.playerAbsoluteY1 = (playerAbsoluteY >> 16) + heightCamera;
        mKamui.setFrame(4);
        inputY += 8 * 4096;

        if (this.cameraFollow > 0 && heightCamera < 50) {
            heightCamera = heightCamera + 2;
        }

        int h = GameCanvas.screenHeight - 5 - mKamui.frameHeight / 2;

        if ((playerAbsoluteY >> 16) > h) {
            bounceCount++;
            playerAbsoluteY = (h - 1) << 16;
            // Reaching the ground at 6 pixels per frame rebounds at 0.75 pixel per frame upward.
            inputY = inputY / 8;
            inputY = -inputY;

            if (bounceCount >= 4) {
                mKamui.disable();
                debrisSprite.disable();
                if (host.planes > 0) {
                    this.crashState = 0;
                    setInitialPlayerCoords();
                    targetSpeed = this.baseSpeed;
                } else {
                    gameState = 7;
                    introTimer = 50;
                }
            }
        }
    }

    /**
     * The player's X is pinned to screen center and horizontal speed scrolls the road instead; Y
     * is clamped between 25 + half the sprite height and 5 above the bottom.
     */
    private void moveOnRoad() {
        boolean blocked = false;
        applyInput();
        playerAbsoluteX = (GameCanvas.screenWidth / 2) << 16;
        playerAbsoluteY += speedY;

        int minHeightAbsolute = 25 + mKamui.frameHeight / 2;

        int maxHeightAbsolute = GameCanvas.screenHeight - 5 - mKamui.frameHeight / 2;

        //limit Kamui on the y axis
        if (playerAbsoluteY >> 16 < minHeightAbsolute) {
            playerAbsoluteY = minHeightAbsolute << 16;
            blocked = true;
        }

        if (playerAbsoluteY >> 16 > maxHeightAbsolute) {
            playerAbsoluteY = maxHeightAbsolute << 16;
            blocked = true;
        }

        roadOffsetX = roadOffsetX - (speedX >> 16);

        // Tilt frame from speed with a 2-pixel dead zone: speedX -3 pixels and speedY 0 give
        // column 0 and row 1, so frame 3. A clamped Y keeps the middle row.
        int c = 1;
        int c2 = 1;
        if (!blocked) {
            if (speedY < -2 * 65536) {
                c2 = 0;
            } else if (speedY > 2 * 65536) {
                c2 = 2;
            }
        }

        if (speedX < -2 * 65536) {
            c = 0;
        } else if (speedX > 2 * 65536) {
            c = 2;
        }

        int cx = (c2 * 3 + c);
        mKamui.setFrame(cx);

        this.updateAim(mKamui.getFrame());

        this.playerAbsoluteX1 = (playerAbsoluteX >> 16) + playerOffsetX1;
        this.playerAbsoluteY1 = (playerAbsoluteY >> 16) + heightCamera;

    }

    /**
     * Moves freely within the screen; pushing a side edge scrolls the tiles and skyline when
     * cameraFollow is on, and pushing the top or bottom moves the camera in steps of 5 within
     * 0..50.
     */
    private void moveFree() {
        boolean blocked = false;

        applyInput();

        playerAbsoluteX = playerAbsoluteX + speedX;
        playerAbsoluteY = playerAbsoluteY + speedY;

        int minWidthAbsolute = 0 + mKamui.frameWidth / 2;
        int maxWidthAbsolute = GameCanvas.screenWidth - 0 - mKamui.frameWidth / 2;

        int minHeightAbsolute = 5 + mKamui.frameHeight / 2;
        int maxHeightAbsolute = (GameCanvas.screenHeight) - 5 - mKamui.frameHeight / 2;

        this.edgePush = 0;

        //limit Kamui on the x axis, scrolling the scenery instead
        if ((playerAbsoluteX >> 16) <= minWidthAbsolute) {
            // Tiles move twice the pixel speed, the skyline half of it the other way; e.g. speedX
            // -9 pixels turns pattern position 0 into -18, wrapped to 750.
            this.edgePush = speedX >> 2;
            playerAbsoluteX = (minWidthAbsolute << 16);

            if (this.cameraFollow > 0) {
                backgroundPatternPosition += ((speedX >> 16)) << 1;
                if (backgroundPatternPosition < 0) backgroundPatternPosition += tileScrollRange;
                if (backgroundPatternPosition >= tileScrollRange) backgroundPatternPosition -= tileScrollRange;

                if (gameBgType != 0) {
                    skylineX += (-speedX >> 16) >> 1;

                    if (skylineX < 0) skylineX = skylineSprite.frameWidth - 1;

                    if (skylineX > skylineSprite.frameWidth - 1) skylineX = 0;
                }

            }
        }

        if ((playerAbsoluteX >> 16) >= maxWidthAbsolute) {
            this.edgePush = speedX >> 2;
            playerAbsoluteX = (maxWidthAbsolute << 16);

            if (this.cameraFollow > 0) {
                backgroundPatternPosition += ((speedX >> 16)) << 1;
                if (backgroundPatternPosition < 0) backgroundPatternPosition += tileScrollRange;
                if (backgroundPatternPosition >= tileScrollRange) backgroundPatternPosition -= tileScrollRange;

                if (gameBgType != 0) {
                    skylineX += (-speedX >> 16) >> 1;

                    if (skylineX < 0) skylineX = skylineSprite.frameWidth - 1;
                    if (skylineX > skylineSprite.frameWidth - 1) skylineX = 0;
                }

            }

        }

        //limit Kamui on the y axis, moving the camera instead
        if ((playerAbsoluteY >> 16) < minHeightAbsolute) {
            playerAbsoluteY = minHeightAbsolute << 16;

            // The row only locks as blocked once the camera is at its limit; before that the
            // camera absorbs the push.
            if (this.cameraFollow > 0) {
                if (heightCamera > 0)
                    heightCamera -= 5;

                else {
                    blocked = true;
                    heightCamera = 0;
                }
            }
        }

        if ((playerAbsoluteY >> 16) > maxHeightAbsolute) {
            playerAbsoluteY = maxHeightAbsolute << 16;

            if (this.cameraFollow > 0) {
                if (heightCamera < 50)
                    heightCamera += 5;

                else {
                    blocked = true;
                    heightCamera = 50;
                }
            }

        }

        int c = 1;
        int c2 = 1;
        if (!blocked) {
            if (speedY < -2 * 65536) {
                c2 = 0;
            } else if (speedY > 2 * 65536) {
                c2 = 2;
            }

        }

        if (speedX < -2 * 65536) {
            c = 0;
        } else if (speedX > 2 * 65536) {
            c = 2;
        }

        int cx = (c2 * 3 + c);

        mKamui.setFrame(cx);

        this.updateAim(mKamui.getFrame());

        this.playerAbsoluteX1 = (playerAbsoluteX >> 16) + playerOffsetX1;
        this.playerAbsoluteY1 = (playerAbsoluteY >> 16) + heightCamera;

    }

    // accelerates toward the pressed direction, decelerates to rest otherwise
    private void applyInput() {

        // Acceleration is 72 * 4096 = 4.5 pixels per frame per frame with a cap of 9, so full
        // speed comes after 2 frames. Without input, speed falls by the same step and stops at 0
        // without changing sign.
        if (inputX < 0) {
            speedX -= 72 * 4096;
            if (speedX < -9 * 65536) speedX = -9 * 65536;
        } else if (inputX > 0) {
            speedX += 72 * 4096;
            if (speedX > 9 * 65536) speedX = 9 * 65536;

        } else {
            if (speedX < 0) {
                speedX += 72 * 4096;
                if (speedX > 0) speedX = 0;
            } else if (speedX > 0) {
                speedX -= 72 * 4096;
                if (speedX < 0) speedX = 0;

            }
        }

        if (inputY < 0) {
            this.speedY -= 72 * 4096;
            if (speedY < -9 * 65536) speedY = -9 * 65536;

        } else if (inputY > 0) {
            this.speedY += 72 * 4096;
            if (speedY > 9 * 65536) speedY = 9 * 65536;
        } else {
            if (speedY < 0) {
                speedY += 72 * 4096;
                if (speedY > 0) speedY = 0;
            } else if (speedY > 0) {
                speedY -= 72 * 4096;
                if (speedY < 0) speedY = 0;

            }
        }
    }

    /**
     * Draws two 10-pixel bracket sides 20 pixels apart around the aim point, shifted back into
     * screen space; shown only while playing and not crashed.
     */
    private void drawTargetReticle(Graphics g) {
        if (isPlaying() && gameState == 5) {
            int x = aimX - playerOffsetX1;
            int y = this.aimY - heightCamera;

            {
                int x2 = toScreenCoord(x);
                g.setColor(0xf8f8f8);
                g.drawLine(x2 - 10, y - 5, x2 - 10, y + 5);
                g.drawLine(x2 + 10, y - 5, x2 + 10, y + 5);

                g.drawLine(x2 - 10, y - 5, x2 - 10 + 3, y - 5);
                g.drawLine(x2 - 10, y + 5, x2 - 10 + 3, y + 5);

                g.drawLine(x2 + 10, y - 5, x2 + 10 - 3, y - 5);
                g.drawLine(x2 + 10, y + 5, x2 + 10 - 3, y + 5);
            }
            return;
        }
    }

    /**
     * Fills tileMap from the level's backdrop resource; index 0 leaves it all zero, so no tiles
     * are drawn.
     */
    private void loadBackdrop(int index) {

        if (backdropIndex != 0)
            readResourceInto("" + this.backdropFiles[backdropIndex] + "", tileMap, false);

        this.tileRows = 12;
        this.tileColumns = 16;
        this.tileScrollRange = this.tileColumns * 48;

    }

    private void drawTiles(Graphics g) {

        {
            // horizon offset
            int un_1a = 200;

            // which chunk we're in (48 unit chunks)
            int chunkOffset = bgOffsetY % (tileRows * 48);

            // Each tile row covers 48 scroll units; the five rows from chunk onward are the ones
            // on screen.
            int chunk = chunkOffset / 48;

            // start from the X offset
            int x1 = this.backgroundPatternPosition / 48;

            // part of the chunk we're in
            int y1 = backgroundPatternPosition - x1 * 48;

            for (int i = 0; i < 5; i++) {

                int row = chunk + i;

                if (row >= tileRows)
                    row -= tileRows;

                int mult = (chunk + i) * 48;

                // depth is 200 - 48i + chunkOffset % 48, so row 4 is still at least 8 deep and
                // never divides by zero.
                int depth = un_1a - mult + chunkOffset;

                // With chunkOffset a multiple of 48, rows fall at 177, 177 + 4800/152 = 208 and
                // 177 + 9600/104 = 269 before the camera shift.
                int rowY = 177 + ((mult - chunkOffset) * 100 / depth) - heightCamera;

                this.rowScreenY[i] = rowY;
                this.rowTileIndex[i] = row;

                for (int f = 0; f < tileColumns; f++) {

                    int cd = x1 + f;

                    if (cd >= tileColumns)
                        cd -= tileColumns;

                    // Row-major index with 16 columns; the column wraps so tiles repeat
                    // horizontally.
                    int tile = this.tileMap[(row << 4) + cd];

                    if (tile != 0) {

                        tile--;
                        // X is centered on the scroll range and scaled by 80 / depth; with pattern
                        // position 384 the first column sits 336 units left of center, about 134
                        // pixels at depth 200.
                        int relX = f * 48 - ((this.tileScrollRange >> 1)) + (48 - y1);
                        int sx = GameCanvas.screenWidth / 2 + ((relX * 80) / depth);

                        this.projectShape(shapes[tile], sx, rowY, depth);
                        this.drawShape(shapesDraw[tile], g);

                    }

                }
            }
        }
    }

    /**
     * Fills a band from the horizon to each tile row's screen edge in that row's ground color, at
     * least 1 pixel tall and clipped at the bottom. With no rows recorded yet it fills one flat
     * band in the first palette color.
     */
    private void drawGroundGradient(Graphics g) {

        int oldBY = 160 - heightCamera;

        if (rowScreenY[0] == 0) {
            g.setColor(this.groundPalette[0]);
            g.fillRect(0, oldBY, GameCanvas.screenWidth, GameCanvas.screenHeight - oldBY);
            return;
        }

        for (int i = 0; i < 5; i++) {

            int i2 = this.rowTileIndex[i];

            int color = this.groundPalette[i2];

            int by2 = this.rowScreenY[i];

            if (by2 == 0) return;
            if (by2 > GameCanvas.screenHeight) by2 = GameCanvas.screenHeight;

            by2++;
            if ((by2 - oldBY) < 1)
                by2++;

            g.setColor(color);

            int by_ = by2 - oldBY;
            g.fillRect(0, oldBY, GameCanvas.screenWidth, by_);

            oldBY = by2;
        }
    }

    /**
     * Moves roadOffsetX toward the road center by at most 3 units per call.
     */
    private void stepCameraTowardTarget() {
        int target = roadTargetX();
        int u = Math.abs(target - roadOffsetX);

        if (u > 3) u = 3;

        if (target < roadOffsetX) {
            roadOffsetX -= u;
        } else if (target > roadOffsetX) {
            roadOffsetX += u;
        }
    }

    // camera offset that centers the road segment under the player
    private int roadTargetX() {
        // Segment index whose projected depth is 196..295 (4096 - 3900 plus the rounding
        // remainder); bgOffsetY -30000 gives segment 339. The result is minus that segment's
        // center.
        int dfgas = (-bgOffsetY + 3900) / 100;

        int half = (lineA2[dfgas][0] - lineA1[dfgas][0]) / 2;

        return -(lineA1[dfgas][0] + half);
    }

    /**
     * Uses the same segment as roadTargetX. Coming within 10 units of a wall pulls the camera back
     * by up to 15 units and deals 25 damage unless the player is immune. A barrier hits when the
     * player's Y overlaps its rows with 5 pixels to spare.
     */
    private void clampCamera() {
        int digD = -roadOffsetX;
        int dfgas = (-bgOffsetY + 3900) / 100;

        // hit the left wall
        if (digD - 10 < lineA1[dfgas][0]) {
            for (int i = 0; i < 5; i++)
                stepCameraTowardTarget();

            if (this.invulnerableTimer == 0)
                damagePlayer(25);
        }

        // hit the right wall
        if (digD + 10 > lineA2[dfgas][0]) {

            for (int i = 0; i < 5; i++)
                stepCameraTowardTarget();

            if (this.invulnerableTimer == 0)
                damagePlayer(25);

        }

        // hit the barrier across the road
        if (invulnerableTimer == 0 && barrierTop != 0 && barrierBottom != 0
                && (playerAbsoluteY >> 16) > (barrierTop - 5) && (playerAbsoluteY >> 16) < (barrierBottom + 5)) {
            damagePlayer(25);
        }

    }

    // draws the road walls and barriers in perspective
    private void drawTerrain(Graphics gg, int[][] leftBase, int[][] leftTop, int[][] rightBase, int[][] rightTop) {
        // Projects each point as center + value * 512 / z with z = 4096 - segment z - bgOffsetY.
        // Starting 20 segments past the scroll gives z about 2100, and each later segment is 100
        // nearer, so the 22 segments are drawn far to near.
        int consty = 512;
        int absoluteX = (GameCanvas.screenWidth >> 1);
        int absoluteY = (GameCanvas.screenHeight >> 1);
        barrierTop = -1;
        barrierBottom = -1;

        int color = 0x8c6a3e;
        int colorStep = 0x040505;

        int offX = this.roadOffsetX;

        int offZ = this.bgOffsetY;

        // E.g. bgOffsetY -30000 starts at segment 320; the loop reads up to index st + 22, so that
        // must stay under 950.
        int st = (-this.bgOffsetY + 2000) / 100;
        if (st < 0) st = 0;

        for (int y = st, z = 0; z < 22; y++, z++) {
            // left wall
            int lzf = 4096 - leftBase[y + 0][1] - offZ;
            if (lzf > 0) {
                int lyf = absoluteY - (cameraHeight + leftBase[y + 0][2]) * consty / lzf;
                int lz = 4096 - leftTop[y + 0][1] - offZ;
                if (lz != 0) {
                    int lx = (offX + leftTop[y + 0][0]) * consty / lz + absoluteX;
                    int ly = absoluteY - (cameraHeight + leftTop[y + 0][2]) * consty / lz;
                    int lzf2 = 4096 - leftBase[y + 1][1] - offZ;
                    if (lzf2 != 0) {
                        int lyf2 = absoluteY - (cameraHeight + leftBase[y + 1][2]) * consty / lzf2;
                        int lz2 = 4096 - leftTop[y + 1][1] - offZ;
                        if (lz2 != 0) {
                            int lx2 = (offX + leftTop[y + 1][0]) * consty / lz2 + absoluteX;
                            int ly2 = absoluteY - (cameraHeight + leftTop[y + 1][2]) * consty / lz2;

                            // The wall face is filled only when the next segment is in front of
                            // the eye and the edges are ordered left of each other.
                            if (lz2 > 0 && lx > lx2) {
                                gg.setColor(color);
                                fillTrapezoid(gg, lx2, ly2, lx, ly, lyf2, lyf);
                            }

                            // The strip from the screen edge to the wall is filled in a darker
                            // shade.
                            if (lx > 0 && ly2 > ly) {
                                gg.setColor(color - 0x303030);
                                gg.fillRect(0, ly, lx, ly2 - ly);
                                gg.setColor(color);
                            }

                            // right wall
                            int rzf = 4096 - rightBase[y + 0][1] - offZ;
                            if (rzf != 0) {
                                int ryf = absoluteY - (cameraHeight + rightBase[y + 0][2]) * consty / rzf;
                                int rz = 4096 - rightTop[y + 0][1] - offZ;
                                if (rz != 0) {
                                    int rx = (offX + rightTop[y + 0][0]) * consty / rz + absoluteX;
                                    int ry = absoluteY - (cameraHeight + rightTop[y + 0][2]) * consty / rz;
                                    int rzf2 = 4096 - rightBase[y + 1][1] - offZ;
                                    if (rzf2 != 0) {
                                        int ryf2 = absoluteY - (cameraHeight + rightBase[y + 1][2]) * consty / rzf2;
                                        int rzn = 4096 - rightTop[y + 1][1] - offZ;
                                        if (rzn != 0) {
                                            int rxn = (offX + rightTop[y + 1][0]) * consty / rzn + absoluteX;
                                            int ryn = absoluteY - (cameraHeight + rightTop[y + 1][2]) * consty / rzn;

                                            if (rzn > 0 && rxn > rx) {
                                                gg.setColor(color);
                                                fillTrapezoid(gg, rxn, ryn, rx, ry, ryf2, ryf);
                                            }

                                            if (rx < GameCanvas.screenWidth && ryn > ry) {
                                                gg.setColor(color - 0x303030);
                                                gg.fillRect(rx, ry, GameCanvas.screenWidth - rx, ryn - ry);
                                                gg.setColor(color);
                                            }

                                            // barrier across the road
                                            if (leftTop[y][3] > 0 && rz > 150) {

                                                // A barrier spans heights leftBase[y][3] to
                                                // leftTop[y][3], 20 units apart. It is drawn while
                                                // farther than 150 and recorded for collision while
                                                // nearer than 250.
                                                int lleni = (offX + leftTop[y][0]) * consty / rz + absoluteX;
                                                int rleni = (offX + rightTop[y][0]) * consty / rz + absoluteX;

                                                int top = absoluteY - (cameraHeight + leftTop[y][3]) * consty / rz;
                                                int bottom = absoluteY - (cameraHeight + leftBase[y][3]) * consty / rz;
                                                if (rz < 250) {
                                                    barrierTop = top;
                                                    barrierBottom = bottom;
                                                }

                                                gg.setColor(color - 0x303030);
                                                gg.fillRect(lleni, top, rleni - lleni + 3, bottom - top);
                                            }

                                            // Nearer segments get lighter: after 22 steps the
                                            // color reaches 0xe4d8ac with no channel carrying
                                            // over.
                                            color += colorStep;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    // fills columns between two edges interpolated in 16.16 fixed point
    private void fillTrapezoid(Graphics graphics, int x1, int top1, int x2, int top2, int bottom1, int bottom2) {

        // Clip to the screen.
        if (x1 < 0) {
            x1 = 0;
        }
        if (x2 < 0) {
            x2 = 0;
        }
        if (x1 > GameCanvas.screenWidth) {
            x1 = GameCanvas.screenWidth;
        }
        if (x2 > GameCanvas.screenWidth) {
            x2 = GameCanvas.screenWidth;
        }

        // After clipping both x values to the screen, it walks one column per step from x1 toward
        // x2, interpolating the top and bottom edges in 16.16.
        int width = (x2 - x1);

        if (width == 0) return;

        int topDelta = (top2 - top1);
        int bottomDelta = (bottom2 - bottom1);

        // Compute direction for x loop.
        int dir = 1;
        if (width < 0) {
            width = -width;
            dir = -1;
        }

        // E.g. from x 0 to 4 with tops 10 and 18, the step is 2 << 16, so the stored tops are 12,
        // 14, 16 and 18; the first column is already one step in.
        int topStep = ((topDelta << 16) / width);
        int bottomStep = ((bottomDelta << 16) / width);

        int top = (top1 << 16);
        int bottom = (bottom1 << 16);

        int cad = x1;
        for (int k = 0; k < width; k++) {
            top = (top + topStep);
            bottom = (bottom + bottomStep);

            if (cad >= 0 && cad < GameCanvas.screenWidth) {
                left_line[cad] = top >> 16;
                right_line[cad] = bottom >> 16;

                if (left_line[cad] < 0) {
                    left_line[cad] = 0;
                }
                if (right_line[cad] > GameCanvas.screenHeight) {
                    right_line[cad] = GameCanvas.screenHeight;
                }

            }
            cad = cad + dir;
        }

        // A second pass fills each recorded column as a 1-pixel-wide rectangle from top to bottom.
        int cad2 = x1;
        for (int k = 0; k < width; k++) {
            if (cad2 >= 0 && cad2 < GameCanvas.screenWidth) {
                graphics.fillRect(cad2, left_line[cad2], 1, (right_line[cad2] - left_line[cad2]));
            }
            cad2 = cad2 + dir;
        }

    }

    /**
     * Builds 950 segments 100 units apart in z. The seed is fixed per difficulty, so each
     * difficulty always yields the same road.
     */
    private void generateRoad() {
        Random rand = new Random();

        int may_f = 950;
        int v = 0;
        int step = 100;

        int reduse = 0;
        int xt_2 = 0;
        int difficuluty_2 = 0;
        int barrierCounter = 0;

        lineA1 = new int[may_f][4]; //x,z,y,depth
        lineA2 = new int[may_f][3];
        lineB1 = new int[may_f][4];
        lineB2 = new int[may_f][3];

        // The road width must lie between reduse and xt_2; difficuluty_2 sets the gap between
        // barrier candidates.
        if (difficulty1 == 0) {
            reduse = 100; // min road width
            xt_2 = 130; // max road width
            difficuluty_2 = 15;
            rand.setSeed(304L);
        } else if (difficulty1 == 1) {
            reduse = 85;
            xt_2 = 130;
            difficuluty_2 = 12;
            rand.setSeed(1111L);
        }

        // Starting edges: x = -100 >> 1 = -50 (or -85 >> 1 = -43) and y = 65.
        int xt = -reduse >> 1;
        int yt = xt_2 >> 1;
        int curve = 0;
        int i = 0;
        for (int f = 0; f < may_f; f++) {

            // Every 20..39 segments a new curve of -8, 0 or 8 is drawn, different from the last
            // one.
            if (--i < 0) {
                i = Math.abs(rand.nextInt()) % 20 + 20; //generate curvature timing
                int x_ = curve;
                do {
                    curve = rand.nextInt() % 2 * 8;
                } while (x_ == curve);
            }

            int x;
            int y;
            // Each edge moves by the curve plus -5..5 of jitter, redrawn until the width is in
            // range.
            do {
                x = rand.nextInt() % 6 + (xt + curve);
                y = rand.nextInt() % 6 + (yt + curve);
            }
            while (y - x < reduse || y - x > xt_2);

            xt = x; //remember previous value
            yt = y;

            lineA1[f][0] = x;
            lineB1[f][0] = x;
            lineA2[f][0] = y;
            lineB2[f][0] = y;

            lineA1[f][2] = 0;
            lineA2[f][2] = 0;
            // Wall tops get heights 81..119.
            lineB1[f][2] = 100 + rand.nextInt() % 20;
            lineB2[f][2] = 100 + rand.nextInt() % 20;

            lineA1[f][1] = v;
            lineA2[f][1] = v;
            lineB1[f][1] = v;
            lineB2[f][1] = v;

            lineB1[f][3] = 0;
            lineA1[f][3] = 0;

            // Every difficuluty_2 + 1 segments a barrier of height 0..59 may be placed, but only
            // at z above 10000 and below the start distance minus 1000, e.g. under 29000 for a
            // start of -30000.
            if (++barrierCounter > difficuluty_2) {
                barrierCounter = 0;
                if (v < -bgOffsetY - 1000 && v > 10000) {
                    int fef = Math.abs(rand.nextInt() % 60);
                    lineA1[f][3] = fef;
                    lineB1[f][3] = fef + 20;
                }
            }

            v += step;

        }
    }

    /**
     * The skyline is drawn at skylineX and one sprite width to the left so it wraps seamlessly.
     */
    private void drawSky(Graphics gx) {

        int y = 160 - heightCamera;

        if (this.gameBgType != 0) {

            if (this.skylineX < GameCanvas.screenWidth) {
                this.skylineSprite.setPosition(this.skylineX, y - this.skylineSprite.frameHeight);
                this.skylineSprite.draw(gx);
            }

            this.skylineSprite.setPosition(this.skylineX - this.skylineSprite.frameWidth, y - this.skylineSprite.frameHeight);
            this.skylineSprite.draw(gx);
        }

        gx.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        if (this.skyIndex <= 0) {
            gx.setColor(currentColor);
            gx.fillRect(0, y, GameCanvas.screenWidth, GameCanvas.screenHeight - y);
        }
    }

    /**
     * Only for background type 13: a black center stripe 20 pixels wide at the horizon, widening
     * by 0.625 pixel per row.
     */
    private void drawStripes(Graphics gx) {

        if (this.gameBgType == 13) {
            gx.setColor(0);
            int stx = GameCanvas.screenWidth / 2;
            int v2 = 160 - heightCamera;

            int length = 20 << 16;

            do {
                int pz = length >> 16;
                gx.fillRect(stx - (pz / 2), v2, pz, 1);

                length = length + (1310720 >> 5);
                v2++;
            } while (v2 < GameCanvas.screenHeight);
        }
    }

    /**
     * Used at level build and on respawn: full energy, 20 frames of immunity, centered at rest,
     * sprite shown, projectiles cleared. mKamui must already exist.
     */
    private void setInitialPlayerCoords() {
        this.invulnerableTimer = 20;
        host.energy = 100;
        this.playerAbsoluteX = (GameCanvas.screenWidth / 2) << 16;
        this.playerAbsoluteY = (GameCanvas.screenHeight / 2) << 16;
        inputX = 0;
        inputY = 0;
        this.speedX = 0;
        this.speedY = 0;
        mKamui.enable();
        clearSparks();
        clearShots();
    }

    /**
     * Positive damage marks the level as hit and either crashes the plane (energy at or below 0)
     * or starts shake and immunity. Zero or negative damage heals, capped at 100. E.g. 25 energy
     * minus 25 crashes.
     */
    public void damagePlayer(int damage) {

        host.energy -= damage;

        if (damage > 0) {

            wasHit = true;
            if (host.energy <= 0) {
                crashKamui();
            } else {
                this.shakeTimer = 20;
                this.invulnerableTimer = 20;
                playEffect(3);
            }
        } else {
            if (host.energy > 100) host.energy = 100;
        }
    }

    /**
     * Returns the lowest spark slot with life 0, or -1 when all 14 are busy.
     */
    private int getFreeSparkIndex() {

        for (int i = 0; i < 14; i++) {
            if (sparkLife[i] == 0) {
                return i;
            }
        }

        return -1;

    }

    private void clearSparks() {
        for (int i = 0; i < 14; i++) {
            sparkLife[i] = 0;
        }
    }

    /**
     * Speed is the distance over 50 / 12 = 4 updates, so the spark reaches its target on its
     * fourth update. E.g. from (100, 105) to (96, 60) it moves -1 and -11.25 pixels per frame;
     * with no free slot the spark is dropped.
     */
    private void spawnSpark(int frX, int frY, int x, int y) {

        int index = getFreeSparkIndex();
        if (index == -1) return;

        sparkLife[index] = 50;
        sparkX[index] = frX << 16;
        sparkY[index] = frY << 16;

        int cx = x - frX;
        int cy = y - frY;

        sparkSpeedX[index] = (cx << 16) / (sparkLife[index] / 12);
        sparkSpeedY[index] = (cy << 16) / (sparkLife[index] / 12);

    }

    /**
     * With autofire disabled, firing stops 500 ms after it began. Trails follow every 80 ms while
     * firing. Life runs 50, 38, 26, 14, 2, then clamps to 0 on the fifth update.
     */
    private void updateSparks() {

        if (this.fireDown) {
            long now = System.currentTimeMillis();

            if (now - this.fireDownStartTime > 500L)
                if (Interceptor.autofireOff != 0) this.fireDown = false;

            if (now - this.lastSparkTime > 80L && this.fireDown) {
                spawnTrail();
            }
        }

        for (int i = 0; i < 14; i++) {
            if (sparkLife[i] > 0) {

                sparkLife[i] -= 12;
                sparkX[i] += sparkSpeedX[i];
                sparkY[i] += sparkSpeedY[i];

                if ((sparkX[i] >> 16) > 511) sparkX[i] -= 0;

                if ((sparkX[i] >> 16) < 0) sparkX[i] += 0;

                if (sparkLife[i] < 0) sparkLife[i] = 0;
            }
        }

    }

    /**
     * Two sparks from 20 pixels either side of the player converge on points 4 pixels either side
     * of the aim.
     */
    private void spawnTrail() {
        spawnSpark(this.playerAbsoluteX1 - 20, this.playerAbsoluteY1 + 5, this.aimX - 4, this.aimY);
        spawnSpark(this.playerAbsoluteX1 + 20, this.playerAbsoluteY1 + 5, this.aimX + 4, this.aimY);
        lastSparkTime = System.currentTimeMillis();
    }

    /**
     * With autofire enabled, fire toggles on and off; otherwise a press starts a burst that
     * updateSparks ends after 500 ms, and presses during a burst are ignored.
     */
    private void toggleFire() {

        if (gameState != 5) return;
        if (!isPlaying()) return;

        if (Interceptor.autofireOff == 0) {
            if (this.fireDown) {
                this.fireDown = false;
            } else {
                this.fireDown = true;
                this.fireDownStartTime = System.currentTimeMillis();

                spawnTrail();
            }
        } else {
            if (this.fireDown) return;

            this.fireDown = true;
            this.fireDownStartTime = System.currentTimeMillis();

            spawnTrail();
        }
    }

    /**
     * Size is life / 16 + 1, so 4 pixels at life 50 and 1 pixel from 14 down; positions are
     * shifted by the camera.
     */
    private void drawSparks(Graphics g) {
        for (int i = 0; i < 14; i++) {
            if (sparkLife[i] > 0) {
                int s = ((sparkLife[i] >> 4)) + 1;
                int frX = (sparkX[i] >> 16) - (s >> 1);
                frX = toScreenCoord(frX - playerOffsetX1);

                g.setColor(0xffff00);
                g.fillArc(frX, (sparkY[i] >> 16) - (s >> 1) - heightCamera, s, s, 0, 360);
                g.setColor(0xFF0000);
                g.drawArc(frX, (sparkY[i] >> 16) - (s >> 1) - heightCamera, s + 1, s + 1, 0, 360);
            }
        }
    }

    /**
     * Returns its argument unchanged, so world and screen X coincide here.
     */
    public static int toScreenCoord(int frX) {
        return frX;
    }

    /**
     * Only sparks below life 15 can hit, which means the last two updates: 3/4 of the way and at
     * the target. A hit scores the enemy's speed value, and an armed enemy may drop a pickup.
     */
    private void checkSparkHits() {

        for (int j = 0; j < 14; j++) {
            if (sparkLife[j] > 0) {
                if (sparkLife[j] < 15) {
                    for (int i = 0; i < 8; i++) {
                        if (enemies[i].isFlying()) {
                            if (enemies[i].isFlying())
                                if (enemies[i].finished) {
                                    int distance = Interceptor.distanceSquared((sparkX[j] >> 16), (sparkY[j] >> 16), enemies[i].posX >> 16,
                                            enemies[i].posY >> 16);

                                    if (distance < 150) {
                                        addScore(enemies[i].speed);
                                        enemies[i].bounce();
                                        playEffect(1);
                                        killCount++;
                                        sparkKillCount++;
                                        if (enemies[i].armed) {
                                            spawnPickup(enemies[i].posX >> 16, enemies[i].posY >> 16);
                                        }

                                    }
                                }
                        }

                    }
                }
            }
        }

    }

    // every sixth kill drops a bonus pickup
    private void spawnPickup(int x, int y) {

        // Counts only calls, which come from armed kills; every sixth launches a kind-10 pickup at
        // the kill point, and the counter resets even when no slot is free.
        if (++pickupCounter > 5) {
            pickupCounter = 0;

            int index = getFreeEnemyIndex();
            if (index != -1) {
                enemies[index].launch(10, x, y, 0, 0);
                playEffect(4);
            }
        }

    }

    /**
     * Returns the first idle rocket slot, or -1 when both are flying.
     */
    private int getFreeShotIndex() {

        for (int i = 0; i < 2; i++) {
            if (!rocketActive[i]) return i;
        }

        return -1;
    }

    private void clearShots() {
        for (int i = 0; i < 2; i++) {
            rocketActive[i] = false;
        }
    }

    /**
     * Needs state 5, a rocket in stock and a free slot; the rocket starts with a downward speed of
     * 5 pixels and angle 180.
     */
    private void fireRocket(int x, int y) {

        if (gameState != 5) return;

        if (this.host.rockets <= 0) return;

        int index = getFreeShotIndex();
        if (index == -1) return;

        this.host.rockets--;

        this.rocketPhase[index] = 0;
        rocketTarget[index] = findRocketTarget();
        // Marking the target spent makes a second rocket choose a different enemy.
        if (rocketTarget[index] != -1) enemies[rocketTarget[index]].spent = true;

        this.rocketX[index] = (x << 16);
        this.rocketY[index] = (y << 16);
        this.rocketTimer[index] = 50;
        this.rocketActive[index] = true;

        rocketAngle[index] = 180;

        this.rocketSpeedX[index] = 0;

        this.rocketSpeedY[index] = 5 * 65536;

        rocketAnims[index].load(rocketAnim0);
        playEffect(2);

    }

    /**
     * First slot, in index order, that is flying, not yet targeted and in phase 2; -1 if none.
     */
    private int findRocketTarget() {
        for (int i = 0; i < 8; i++) {
            if (enemies[i].isFlying() && !enemies[i].spent && enemies[i].phase == 2) return i;
        }

        return -1;
    }

    private void updateShots() {

        for (int i = 0; i < 2; i++) {

            if (rocketActive[i]) {

                switch (this.rocketPhase[i]) {
                    case 0:
                        // launch upward until the rocket stalls, then home in
                        this.rocketSpeedY[i] -= (7 * 65536) / 4;
                        // Launch speed drops by 1.75 pixels per frame: 5, 3.25, 1.5, -0.25, so
                        // homing starts on the third update.
                        if (this.rocketSpeedY[i] < 0) {
                            this.rocketPhase[i] = 1;
                            rocketAngle[i] = 0;
                        }

                        // Homing starts at acceleration 1.
                        this.rocketAcceleration[i] = 1;
                        break;

                    case 1: {

                        rocketAnims[i].next();

                        // Without a target the last angle is kept; angle 0 gives speedX 0 and a
                        // negative speedY.
                        int ch_i = rocketTarget[i];

                        if (ch_i != -1) {
                            rocketAngle[i] = calculateAngle(rocketX[i] >> 16, rocketY[i] >> 16, enemies[ch_i].posX >> 16, enemies[ch_i].posY >> 16);
                        }

                        int dfa = rocketAngle[i];

                        this.rocketSpeedX[i] = table[dfa] * rocketAcceleration[i];
                        this.rocketSpeedY[i] = -table[dfa + 90] * rocketAcceleration[i];

                        // Acceleration goes 1, 3, 5 ... 13 and then stays, so the homing speed
                        // reaches 13 pixels per frame.
                        if (rocketAcceleration[i] < 12) rocketAcceleration[i] = rocketAcceleration[i] + 2;
                        checkRocketHits(i);

                        this.rocketSpeedX[i] = table[dfa] * rocketAcceleration[i];
                        this.rocketSpeedY[i] = -table[dfa + 90] * rocketAcceleration[i];

                        checkRocketHits(i);

                        break;
                    }

                    default:
                        break;
                }

                rocketX[i] = rocketX[i] + rocketSpeedX[i];
                rocketY[i] = rocketY[i] + rocketSpeedY[i];

            }
        }
    }

    /**
     * Called for each finished enemy so no rocket keeps steering at a slot that may be reused.
     */
    private void releaseRocketTarget(int enemyIndex) {
        for (int k = 0; k < 2; k++) {
            if (rocketActive[k] && this.rocketTarget[k] == enemyIndex) this.rocketTarget[k] = -1;
        }

    }

    /**
     * Eight rockets fill the 72-pixel HUD bar at 9 pixels each.
     */
    public void resetAmmo() {
        host.rockets = 8;
    }

    /**
     * Tests the rocket's pixel position against each flying, finished enemy; below 200 the enemy
     * bounces, the rocket is spent and the kill is counted.
     */
    private void checkRocketHits(int rocket) {

        int rx = this.rocketX[rocket] >> 16;
        int ry = this.rocketY[rocket] >> 16;

        for (int i = 0; i < 8; i++) {

            if (enemies[i].isFlying()) {

                if (enemies[i].finished) {

                    int distance = Interceptor.distanceSquared(rx, ry, enemies[i].posX >> 16, enemies[i].posY >> 16);

                    if (distance < 200) {

                        enemies[i].bounce();
                        playEffect(1);

                        rocketActive[rocket] = false;

                        killCount++;
                        missileKillCount++;
                        if (enemies[i].armed) {
                            spawnPickup(enemies[i].posX >> 16, enemies[i].posY >> 16);
                        }
                    }
                }
            }

        }

    }

    /**
     * A homing rocket trails 8 puffs starting one frame back, stepping an eighth of its velocity
     * back each time and growing from 2 to 6 pixels while fading from 0x404040 to 0xcccccc. A
     * rocket is freed once its sprite is off screen.
     */
    private void drawShots(Graphics g) {
        for (int i = 0; i < 2; i++) {
            if (rocketActive[i]) {
                this.rocketSprite.setPosition(rocketX[i] >> 16, rocketY[i] >> 16);
                this.rocketSprite.setFrame(rocketAnims[i].getValue());
                this.rocketSprite.draw(g);

                // smoke trail behind a homing rocket
                if (this.rocketPhase[i] == 1) {
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    int vx = rocketX[i];
                    int vy = rocketY[i];
                    int mx = -rocketSpeedX[i];
                    int my = -rocketSpeedY[i];
                    vx = vx + mx;
                    vy = vy + my;
                    int col = 0x404040;
                    int r = 2;
                    for (int k = 0; k < 8; k++) {
                        g.setColor(col);
                        g.fillArc((vx >> 16) - (r >> 1), (vy >> 16) - (r >> 1), r, r, 0, 360);
                        col += 0x141414;

                        if ((k & 1) == 0) r++;

                        vx = vx + (mx / 8);
                        vy = vy + (my / 8);
                    }
                }

                if (!rocketSprite.onScreen) {
                    rocketActive[i] = false;
                }
            }

        }
    }

    /**
     * Starts the crash once: sound, six debris animations, stopped scrolling and, outside demo
     * mode, one plane fewer.
     */
    private void crashKamui() {

        if (crashState == 1) return;

        playEffect(0);

        this.crashState = 1;
        this.bounceCount = 0;
        inputX = 0;
        // inputY is reused as the fall velocity, starting at 1 pixel per frame.
        inputY = 65536;

        this.fireDown = false;

        ani_Kamui[0].load(anim_Kamui0);
        ani_Kamui[1].load(anim_Kamui1);

        ani_Kamui[2].load(anim_Kamui2);
        ani_Kamui[3].load(anim_Kamui3);

        ani_Kamui[4].load(anim_Kamui4);
        ani_Kamui[5].load(anim_Kamui5);

        targetSpeed = 0;

        debrisSprite.enable();

        if (!demoMode) {
            host.planes--;
        }

    }

    // expands {steps, color} pairs into a smooth palette
    private void interpolateColors(int[][] gradient, int[] big_palette) {
        // Each segment fills steps entries from one color to the next, and a row with 0 steps ends
        // the fill; entry 0 is already one step past the first color and the last entry lands on
        // the next color. skyGradient1 fills 26 + 26 + 18 = 70 entries.
        int i = 0;
        int s = 0;

        if (gradient == null) return;

        int div = big_palette.length;

        do {

            int steps = gradient[s][0];

            //if division number is 0 then return
            if (steps == 0) return;

            int color1 = gradient[s][1];
            int color2 = gradient[s + 1][1];

            // Each channel is moved to bits 16..23 so the per-step increment keeps 16 fractional
            // bits.
            int blue = (color1 & 0xff) << 16;
            int blueStep = (((color2 & 0xff) << 16) - blue) / steps;

            int green = (color1 & 0xff00) << 8;
            int greenStep = (((color2 & 0xff00) << 8) - green) / steps;

            int red = color1 & 0xff0000;
            int redStep = ((color2 & 0xff0000) - red) / steps;

            for (int sd = 0; sd < steps; sd++) {
                blue += blueStep;
                green += greenStep;
                red += redStep;
                // The top byte of each channel accumulator is packed back into 0xRRGGBB.
                big_palette[i++] = red & 0xff0000 | (green & 0xff0000) >> 8 | (blue & 0xff0000) >> 16;
            }
            s++;

        } while (i < div);
    }

    /**
     * True unless a crash is in progress.
     */
    public boolean isPlaying() {
        return crashState == 0;
    }

    /**
     * Career points only grow while below 1500000, so they may pass it by one award and then stop.
     */
    private void addScore(int s) {
        host.score += s;

        if (Interceptor.careerPoints < 1500000)
            Interceptor.careerPoints += s;
    }

    // projects a shape's points for the given depth
    private final void projectShape(int[] ipoints, int x, int y, int z) {

        // Points are scaled by (250 - depth) / 256 around (50, 100) of the shape box. At depth 200
        // the point (35, 30) lands 3 pixels left of and 13 above the anchor, and (65, 100) lands 2
        // pixels right on the anchor row.
        int a = 0;
        int z_ = 250 - z;
        if (z_ <= 0) z_ = 1;

        for (int i = 0; i < ipoints.length; i += 3) {

            int x2 = ((ipoints[i + 0] - 50) << 8) * z_;
            int y2 = ((100 - ipoints[i + 1]) << 8) * z_;

            this.points[a++] = x + (x2 >> 16);
            this.points[a++] = y - (y2 >> 16);
        }

    }

    // runs the drawing commands of a shape over the projected points
    private void drawShape(char[] ipoints, Graphics gp) {
        // Runs the command list from the start; operands that name points index the x/y pairs
        // written by projectShape.
        int integers[] = new int[3];
        int hor[] = new int[3];

        gp.getColor();

        int commandIndex = 0;
        int length = ipoints.length;

        while (commandIndex < length) {
            switch (ipoints[commandIndex++]) {
                case PNT_LINE:
                    gp.drawLine(points[ipoints[commandIndex++]], points[ipoints[commandIndex++]], points[ipoints[commandIndex++]], points[ipoints[commandIndex++]]);
                    continue;

                case PNT_FILL_RECT: {
                    int x = points[ipoints[commandIndex++]];
                    int y = points[ipoints[commandIndex++]];
                    gp.fillRect(x, y, points[ipoints[commandIndex++]] - x, points[ipoints[commandIndex++]] - y);
                    continue;
                }

                case PNT_DRAW_ARC: {
                    int x = points[ipoints[commandIndex++]];
                    int y = points[ipoints[commandIndex++]];
                    gp.drawArc(x, y, points[ipoints[commandIndex++]] - x, points[ipoints[commandIndex++]] - y, ipoints[commandIndex], ipoints[commandIndex + 1]);
                    commandIndex += 2;
                    continue;
                }

                case PNT_SET_POINTS:
                    hor[0] = points[ipoints[commandIndex++]];
                    integers[0] = points[ipoints[commandIndex++]];
                    hor[1] = points[ipoints[commandIndex++]];
                    integers[1] = points[ipoints[commandIndex++]];
                    hor[2] = points[ipoints[commandIndex++]];
                    integers[2] = points[ipoints[commandIndex++]];
                    continue;

                // The next three chars are red, green and blue.
                case PNT_SET_COLOR:
                    gp.setColor(ipoints[commandIndex++] << 16 | ipoints[commandIndex++] << 8 | ipoints[commandIndex++]);
                    continue;

                case PNT_DRAW_RECT: {
                    int x = points[ipoints[commandIndex++]];
                    int y = points[ipoints[commandIndex++]];
                    gp.drawRect(x, y, points[ipoints[commandIndex++]] - x, points[ipoints[commandIndex++]] - y);
                    continue;
                }

                case PNT_FILL_ARC: {
                    int x = points[ipoints[commandIndex++]];
                    int y = points[ipoints[commandIndex++]];
                    gp.fillArc(x, y, points[ipoints[commandIndex++]] - x, points[ipoints[commandIndex++]] - y, ipoints[commandIndex], ipoints[commandIndex + 1]);
                    commandIndex += 2;
                    continue;
                }

                case PNT_ROUNDRECT: {
                    int x = points[ipoints[commandIndex++]];
                    int y = points[ipoints[commandIndex++]];
                    int w = points[ipoints[commandIndex++]] - x;
                    int h = points[ipoints[commandIndex++]] - y;
                    gp.fillRoundRect(x, y, w, h, w >> 1, h >> 1);
                    continue;
                }

                // Operands are x index, y index and radius index; the radius is read before the
                // index advances.
                case PNT_CIRCLE: {
                    // the radius comes from the command's third value
                    int radius = points[ipoints[commandIndex + 2]];
                    int x = points[ipoints[commandIndex++]];
                    int y = points[ipoints[commandIndex++]];
                    commandIndex++;
                    gp.fillArc(x, y, radius, radius, 0, 360);
                    continue;
                }

                // PNT_NOP and any unknown opcode take no operands and are skipped.
                default:
                    continue;
            }
        }
    }

    /**
     * Wraps the string to the screen width and draws it in 17-pixel lines; it returns the Y below
     * the last line so callers can stack more below.
     */
    private int drawWrappedText(Graphics g, int stringIndex, int centerX, int startY) {
        String[] lines = new String[10];
        int n = MenuScreen.wrapText(stringIndex, GameCanvas.screenWidth, lines, MenuScreen.smallBoldFont);
        int y = startY;
        for (int k = 0; k < n; k++) {
            drawShadowText(g, lines[k], centerX, y);
            y += 17;
        }
        return y;
    }
}
