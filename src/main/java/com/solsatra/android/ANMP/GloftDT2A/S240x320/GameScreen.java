/*
 * Declares a final subclass of GameEngine that holds its state almost entirely in static fields:
 * primitives, arrays, strings, Date, Random, Entity, BitmapFont2, SoundMixer and two single-letter
 * library types, plus one private instance flag. No methods appear, so every field starts at the
 * Java default (zero, false or null) unless an initializer sets it, and any code that reads these
 * fields depends on them having been assigned first. Because the fields are static, all GameScreen
 * instances share one copy, and the values last for the life of the loaded class.
 */
package com.solsatra.android.ANMP.GloftDT2A.S240x320;

import java.util.Date;
import java.util.Random;

import javax.microedition.androidwrapper.y;
import javax.microedition.androidwrapper.z;

/**
 * The class is final, so nothing can extend it. It declares no constructor, so the implicit
 * no-argument constructor calls GameEngine's no-argument constructor, which must exist and be
 * accessible for this class to compile.
 */
public final class GameScreen extends GameEngine
{

    /**
     * Fields from here down have no initializer, so int fields read 0, boolean fields read false,
     * and every reference, array and string reads null until assigned. Creating a new GameScreen
     * does not reset any of them; a restart must assign each one it depends on.
     */
    private static int timerD;
    private static boolean goLeft;
    private static boolean goRight;
    private static int shuffleTimer;
    private static int bonusCount;
    private static int bonusCount2;
    /**
     * A long holds up to 2^63 - 1. An int counting milliseconds would wrap after 2,147,483,647 ms,
     * about 24.8 days, so the difference between two long time values stays exact where an int
     * would not.
     */
    private static long lastFrameTime;
    private static long frameStartTime;
    /**
     * frameDelta is an int, so storing the difference of two long values here needs a narrowing
     * cast. Any gap above 2,147,483,647 keeps only its low 32 bits and can come out negative.
     */
    private static int frameDelta;
    private static z backBuffer;
    private static y p1Image;
    private static y p2Image;
    private static boolean loadingDone;
    private static String loadingText;
    private static int loadingStep;
    private static int loadingProgress;
    private static z menuBuffer;
    private static z hudBuffer;
    private static int hudOffset;
    private static BitmapFont2 patchImage;
    private static BitmapFont2 destImage;
    private static BitmapFont2 pointerImage;
    private static int bonusDelay;
    private static int bonusCooldown;
    private static int shakeOffset;
    private static boolean waitForRelease2;
    private static int doubleTapTimer;
    private static String highlightText;
    private static boolean highlightVisible;
    /**
     * A String[] is null until allocated. Even a freshly allocated one, such as new String[3],
     * holds three null entries that must each be filled before they can be used as text.
     */
    private static String[] txts;
    private static String helpHeader;
    private static int lastTouchIndex;
    private static int popupPhase;
    private static int slideOffset;
    private static int slideAccel;
    private static int previewFrames;
    private static int previewCellSize;
    private static int previewCellX;
    private static int previewCellY;
    private static int previewX;
    private static int barY;
    private static int barWidth;
    private static int barX;
    private static boolean previewPlaying;
    private static int previewFrame;
    private static int bonusIndex;
    /**
     * short elements range from -32768 to 32767. A value of 40000 stored through a cast reads back
     * as -25536 (40000 - 65536), so anything kept in this array must stay within that range.
     */
    private static short[] highlightSolution;
    private static int placeholderPhase;
    private static int placeholderMax;
    private static int placeholderScale;
    private static int blinkTimer;
    private static int blinkPhase;
    private static int popupLife;
    private static int popupY;
    private static int popupY2;
    private static int comboHeight;
    private static int popupTime;
    private static int combo;
    private static int popupX;
    private static int maxChain;
    private static int maxChainLength;
    private static boolean comboActive;
    private static boolean chainActive;
    private static BitmapFont2 comboFont;
    private static int gameMode;
    private static int lastGameMode;
    private static int pauseConfirmCountdown;
    private static int inputLayoutType;
    private static int inputSpecificity;
    private static int inputCenterX;
    private static int inputCenterY;
    private static int inputWidth;
    private static boolean inputEnabled;
    private static int inputHeight;
    private static int inputDeviceType;
    private static int timerC;
    private static String statusMessage;
    private static int bonusLevel;
    private static int bonus1Gems;
    private static int bonus2Gems;
    private static int bonusGems;
    private static int variant;
    private static int variantMax;
    /**
     * Like the other long fields, bonusStartTime starts at 0. A subtraction against it before it
     * is set measures from zero rather than from any real start point.
     */
    private static long bonusStartTime;
    private static int spinStep;
    private static int bonusFirstGem;
    private static int bonusTotalChange;
    private static int penaltyDuration;
    private static int tankHP;
    private static int tankAngle;
    private static int spawnTimer;
    private static int usedEnergy;
    private static int brickTimer;
    private static String levelName;
    private static String levelDescription;
    private static int ballHP;
    private static int poweredWallType;
    private static int auraRadius;
    private static int auraOffset;
    private static int playerAngle;
    private static int sinceLastShot;
    /**
     * Entity references such as this one start null. A member access on any of them before
     * assignment throws NullPointerException.
     */
    private static Entity playerEntity;
    private static int shotAngle;
    private static int moveStartX;
    private static int moveStartY;
    private static int floodCounter;
    private static int floodCounter2;
    private static int scrollSpeed;
    private static int survivedKills;
    private static int bombTimer;
    private static int targetIndex;
    /**
     * Each of these short[][] grids is an array of row arrays. Rows can differ in length or be
     * null, so gridLayout[r].length need not equal gridLayout[0].length unless the code that
     * builds the grid makes it so.
     */
    private static short[][] gridLayout;
    private static short[][] gridOverlay;
    private static short[][] gridTargets;
    private static short[][] tileFrames;
    private static short[][] tileOffsets;
    private static short[][] tileFlags;
    private static short[][] tileAnims;
    /**
     * Allocating an Entity[][] with both sizes, such as new Entity[4][5], creates four rows of
     * five null slots each. No Entity objects exist until they are stored into the slots.
     */
    private static Entity[][] entityGrid;
    private static int fadeCounter;
    private static int lastWave;
    private static int victoryState;
    private static int lastQuest;
    private static int lastKill;
    private static boolean waveStarted;
    private static int spawnTimer2;
    private static int killTimer;
    private static int tutorialCounter;
    /**
     * A byte holds -128 to 127, and assigning an int to it needs a cast. For example, 130 cast to
     * byte becomes -126, so phase numbers kept here must fit that range.
     */
    private static byte currentPhase;
    private static short[][] pathNodes;
    private static short[] pathLengths;
    /**
     * pathCount and pathIndex are short. An expression such as pathIndex + 1 evaluates as an int
     * and must be cast back when stored; pathIndex++ compiles without a cast but wraps from 32767
     * to -32768.
     */
    private static short pathCount;
    private static short pathIndex;
    private static int maxChained;
    private static int neededCount;
    private static int playerHP;
    /**
     * The Entity[] is separate from any count field near it. Its length and the number of non-null
     * slots can differ, so loops over it need a null check or a kept count.
     */
    private static Entity[] enemies;
    private static Entity cursorEntity;
    private static int curWaveKills;
    private static int waveTotal;
    private static int waveIndex;
    private static int waveDelay;
    private static Entity targetEntity;
    private static Entity selectedEntity;
    private static int cooldown;
    private static int keyCode;
    private static int playerFrame;
    private static int bossFrame;
    private static int randomSeed;
    private static int collectCount;
    private static int timerE;
    private static int timerF;
    private static int difficulty;
    private static int spawnMod;
    private static int lastKilled;
    private static int remainingCount;
    private static int openStartTime;
    private static int levelEventId;
    private static int modelCount;
    private static int loopCounter;
    private static int freezeTime;
    private static int remindTimer;
    private static int nightSpawnTimer;
    private static int scoreBonus;
    private static int medal;
    private static int idleStartTime;
    private static int lastMenu;
    private static boolean remind;
    private static int prevMenuY;
    private static int menuX;
    private static int menuY;
    private static int menuTargetX;
    private static int menuTargetY;
    private static int menuScrollY;
    private static int menuWidth;
    private static int menuItemCount;
    private static int arrowTimer;
    private static int spawnDelay;
    private static int lastMatchTime;
    private static int matchTime;
    private static int matchSeconds;
    private static int lastMatchSeconds;
    private static int chainNum;
    private static int turn;
    private static int chainLength;
    private static int monsterTimer;
    private static int trapTimer;
    private static int playerCash;
    private static boolean modeOver;
    private static boolean overKey;
    private static int monsterCash;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static int cashLost;
    private static int backCounter;
    private static int ownerIndex;
    /**
     * gameState, menuState, popupState and the similar int state fields all start at 0. Whatever
     * state value 0 is made to mean is the state the class is in before any assignment.
     */
    private static int gameState;
    private static int bonusValue;
    private static int jewelsAppeared;
    private static int combo2;
    private static boolean collectMode;
    private static int toCollect;
    private static int difficultyLevel;
    private static int scoreMultiplier;
    private static int soundTimer;
    private static int volumeLevel;
    private static int speedLevel;
    private static int levelIndex;
    private static int stageIndex;
    private static int worldIndex;
    private static int unlockedLevels;
    private static int totalLevels;
    private static int selectedLevel;
    private static int selectedStage;
    private static int selectedWorld;
    private static int menuState;
    private static int menuSubState;
    private static int menuSelection;
    private static int menuTimer;
    private static int menuItemOffset;
    private static boolean menuChanged;
    private static int popupState;
    private static int popupSelection;
    private static int popupTimer;
    private static int popupWidth;
    private static int popupHeight;
    private static int popupItemCount;
    private static int textScrollY;
    private static int textLineCount;
    private static int textPage;
    private static int textPageCount;
    private static int textWidth;
    private static int textHeight;
    private static int textX;
    private static int textY;
    private static int textSpeed;
    private static int textTimer;
    private static boolean textFinished;
    private static int dialogId;
    private static int dialogLine;
    private static int dialogSpeaker;
    private static int dialogTimer;
    private static int dialogCount;
    private static boolean tutorialActive;
    private static int tutorialStep;
    private static int tutorialTimer;
    private static int tutorialX;
    private static int tutorialY;
    private static int tutorialArrow;
    private static int scoreDisplay;
    private static int scoreTarget;
    private static int scoreTimer;
    /**
     * Byte array elements are signed, so a stored 0xFF reads back as -1. Masking with & 0xFF
     * recovers 255 wherever the bytes stand for unsigned data.
     */
    private static byte[] saveData;
    private static byte[] saveBuffer;
    private static byte[] settingsData;
    private static byte[] progressData;
    private static byte[] highScoreData;
    /**
     * saveDirty, like every boolean field here, starts false. Code that waits for it to become
     * true sees nothing pending until something sets it.
     */
    private static boolean saveDirty;
    private static int shopSelection;
    private static int shopCount;
    private static boolean shopOpen;
    private static boolean purchasePending;
    private static String purchaseMessage;
    private static int coins;
    private static int gems;
    /**
     * java.util.Date is mutable. Sharing one instance through this static reference means a
     * setTime call made through any reference changes the time every reader sees.
     */
    private static Date lastPlayDate;
    private static int dailyBonus;
    private static int dayStreak;
    private static int rewardIndex;
    private static int rewardTimer;
    private static int rewardAmount;
    private static int achievementIndex;
    private static int achievementTimer;
    private static boolean achievementShown;
    private static int statKills;
    private static int statShots;
    private static int statHits;
    private static int statPlayTime;
    private static boolean statsLoaded;
    private static boolean statsChanged;
    private static boolean statsVisible;
    private static int statsPage;
    private static int statsScroll;
    private static boolean demoMode;
    private static boolean paused;
    private static byte[] levelData;
    private static int levelWidth;
    private static int levelHeight;
    private static int levelTileSize;
    private static int cameraX;
    private static int cameraY;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static int cameraSpeed;
    private static int viewWidth;
    private static int viewHeight;
    private static int viewX;
    private static int viewY;
    private static int shakeTimer;
    private static int shakeAmount;
    private static int effectTimer;
    private static boolean effectActive;
    private static int effectX;
    private static int effectY;
    private static int effectFrame;
    private static Entity bossEntity;
    private static Entity bossShadow;
    private static int bossHP;
    private static boolean bossActive;
    private static int bossX;
    private static int bossY;
    /**
     * Arrays of BitmapFont2 start null. Once allocated, their slots hold null until each font
     * object is stored, so sizing the array alone provides nothing to draw with.
     */
    private static BitmapFont2[] uiFonts;
    private static int flashTimer;
    private static int flashColor;
    private static int fadeAlpha;
    private static int fadeTarget;
    private static int fadeSpeed;
    private static int transitionState;
    private static int transitionTimer;
    private static int transitionType;
    private static int nextState;
    private static int prevState;
    private static int stateTimer;
    private static int loadStep;
    private static int loadTotal;
    private static int loadTimer;
    private static int splashTimer;
    private static int splashFrame;
    private static int logoTimer;
    private static int logoFrame;
    private static BitmapFont2[] menuFonts;
    private static BitmapFont2[] hudFonts;
    /**
     * musicPlayer and effectPlayer are two separate SoundMixer references. Assigning one does not
     * affect the other, and both stay null until set.
     */
    private static SoundMixer musicPlayer;
    private static SoundMixer effectPlayer;
    private static BitmapFont2[] iconSprites;
    private static BitmapFont2 mainFont;
    private static BitmapFont2 smallFont;
    private static BitmapFont2 titleFont;
    private static BitmapFont2 numberFont;
    private static int[] soundIds;
    private static int[] musicIds;
    private static boolean musicPlaying;
    private static int frameCounter;
    private static int tickCounter;
    /**
     * These initializers run once, in textual order, when the class is initialized. initialized,
     * resourcesLoaded, loadPhase and slowMode only restate Java's defaults, and none of them runs
     * again when another instance is created.
     */
    private static boolean initialized = false;
    private static boolean resourcesLoaded = false;
    private static int loadPhase = 0;
    /**
     * Three-level short arrays index as [a][b][c]. Each level is its own array object, so
     * animFrames[a] or animFrames[a][b] can be null or a different length even after the outer
     * array exists.
     */
    private static short[][][] animFrames = null;
    private static short[][][] animOffsets = null;
    /**
     * animCounts is set to null here and is not tied to the lengths of animFrames or animOffsets.
     * Nothing forces the three arrays to match in size.
     */
    private static int[] animCounts = null;
    private static BitmapFont2[] sprites = null;
    private static byte[] spriteFlags = null;
    /**
     * frameDelay is the only field given a non-default starting value, 40. That value is set once
     * at class initialization and is replaced only by a later assignment, never by creating a new
     * instance.
     */
    private static int frameDelay = 40;
    private static boolean slowMode = false;
    /**
     * keyStates is null until allocated. Indexing it first throws NullPointerException, and an
     * index at or past its length throws ArrayIndexOutOfBoundsException.
     */
    private static int[] keyStates;
    private static int keyPressed;
    private static int keyReleased;
    private static int keyHeld;
    private static int keyRepeat;
    private static int pointerX;
    private static int pointerY;
    private static int pointerStartX;
    private static int pointerStartY;
    private static int pointerLastX;
    private static int pointerLastY;
    private static int pointerDragX;
    private static int pointerDragY;
    private static int pointerState;
    private static int pointerTimer;
    private static int screenWidth;
    private static int screenHeight;
    private static int halfWidth;
    private static int halfHeight;
    private static int softKeyLeft;
    private static int softKeyRight;
    private static int softKeyHeight;
    private static int softKeyWidth;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int drawOffsetX;
    private static int drawOffsetY;
    private static int drawLayer;
    private static boolean[] layerVisible;
    private static long gameStartTime;
    private static long pauseStartTime;
    private static int elapsedSeconds;
    private static int elapsedMinutes;
    private static int timeLimit;
    /**
     * An int tops out at 2,147,483,647, and adding 1 to that wraps to -2,147,483,648. Totals kept
     * in int fields such as this one and highScore stay correct only while they remain below that
     * bound.
     */
    private static int score;
    private static int highScore;
    /**
     * These board arrays are separate objects, and nothing ties their lengths together. Reading
     * boardX[i] and boardColor[i] for the same i is valid only if both were allocated with at
     * least i + 1 elements.
     */
    private static int[] boardX;
    private static int[] boardY;
    private static int[] boardType;
    private static int[] boardState;
    private static int[] boardTimer;
    private static int[] boardFrame;
    private static int[] boardOffsetX;
    private static int[] boardOffsetY;
    private static int[] boardSpeedX;
    private static int[] boardSpeedY;
    private static int[] boardTargetX;
    private static int[] boardTargetY;
    private static int[] boardColor;
    private static int[] boardFlags;
    private static int[] boardScore;
    private static int[] boardLinks;
    private static int boardColumns;
    private static int boardRows;
    private static int boardLeft;
    private static int boardTop;
    private static int cellWidth;
    private static int cellHeight;
    private static int selectedCol;
    private static int selectedRow;
    private static int swapCol;
    private static int swapRow;
    private static int swapTimer;
    private static int swapDirection;
    private static int fallTimer;
    private static int matchCount;
    private static int[] matchCols;
    private static int[] matchRows;
    /**
     * matchGroups is an array of int arrays, so each group can have its own length. matchSizes is
     * a separate array and agrees with those lengths only if the code that fills them keeps it so.
     */
    private static int[][] matchGroups;
    private static int[] matchSizes;
    private static boolean matchFound;
    private static short[] hintMoves;
    private static int[] hintCells;
    private static int hintCount;
    private static Entity hintEntity;
    private static long hintStartTime;
    private static String versionText;
    /**
     * char is an unsigned 16-bit type, 0 to 65535, and a new char[] is filled with the zero
     * character. Unused positions in inputChars or nameChars therefore hold that character rather
     * than a space.
     */
    private static char[] inputChars;
    private static char[] nameChars;
    private static int nameLength;
    private static int[] letterIndices;
    private static int letterCursor;
    private static boolean nameEntered;
    private static boolean nameEditing;
    private static boolean nameConfirmed;
    private static String playerName;
    private static int rankIndex;
    private static int[] rankScores;
    private static boolean rankingLoaded;
    private static short[][] fontWidths;
    private static int fontHeight;
    private static byte[] fontMap;
    private static short[] fontOffsets;
    private static boolean fontLoaded;
    private static int stringWidth;
    private static int stringLines;
    private static int stringAnchor;
    private static Entity labelEntity;
    private static int labelX;
    private static int labelY;
    private static int labelTimer;
    private static boolean labelVisible;
    private static int menuCursor;
    private static boolean menuVisible;
    private static int menuAlpha;
    private static boolean menuLocked;
    private static int menuPage;
    private static boolean menuScrolling;
    private static int menuScrollTarget;
    private static boolean optionSound;
    private static boolean optionMusic;
    private static boolean optionVibration;
    private static boolean optionHints;
    private static boolean optionTutorial;
    private static boolean optionLeftHanded;
    private static int optionLanguage;
    private static int optionSpeed;
    private static int optionBrightness;
    private static int optionControl;
    private static boolean confirmExit;
    private static boolean confirmReset;
    private static boolean confirmBuy;
    private static int[] itemPrices;
    private static int[] itemCounts;
    private static int[] itemLevels;
    private static int[] itemMax;
    private static int[] itemIcons;
    private static boolean itemBought;
    private static int itemSelected;
    private static boolean itemLocked;
    private static boolean itemVisible;
    private static String[] itemNames;
    private static int itemCount;
    private static int itemScroll;
    private static int itemTimer;
    private static int[] levelScores;
    private static int[] levelStars;
    private static int[] levelTimes;
    private static int[] levelMoves;
    private static int[] levelGoals;
    private static int[] levelTargets;
    private static int[] levelRewards;
    private static int[] levelUnlocks;
    private static int[] levelBackgrounds;
    private static int[] levelMusic;
    private static int[] levelTypes;
    private static int[] levelColors;
    private static int[] levelSizes;
    private static int[] levelSpeeds;
    private static int[] levelLimits;
    private static int[] levelBonuses;
    private static int[] levelEnemies;
    private static int[] levelItems;
    private static int[] levelPowerups;
    private static int[] levelObstacles;
    private static int[] levelSpawns;
    private static int[] levelWaves;
    private static int[] levelBosses;
    private static int[] levelMedals;
    private static int[] levelRecords;
    private static int levelTotal;
    private static int levelCurrent;
    /**
     * A new boolean[] starts all false, so levelCompleted[i] reads false for every level until it
     * is set. Its length is independent of levelTotal.
     */
    private static boolean[] levelCompleted;
    private static int earnedStars;
    private static int medalCount;
    private static boolean allCompleted;
    private static int[] powerupCounts;
    /**
     * powerupSlots and powerupEffects are arrays of rows. Allocating only the outer array, such as
     * new int[3][], leaves every row null until each one is assigned.
     */
    private static int[][] powerupSlots;
    private static int[][] powerupEffects;
    private static int powerupActive;
    private static int[] powerupTimers;
    private static byte[] powerupTypes;
    private static int[] powerupIcons;
    private static BitmapFont2[] powerupSprites;
    /**
     * particleData and particleColors are built the same way, from per-row int arrays.
     * particleCount and particleMax are plain ints that bound their use only where code checks
     * them.
     */
    private static int[][] particleData;
    private static int[][] particleColors;
    private static int particleCount;
    private static int[] particleTimers;
    private static byte[] particleTypes;
    private static int particleMax;
    private static int particleIndex;
    private static int[][] trailPoints;
    private static int trailCount;
    private static int[] trailColors;
    private static byte[] cellTypes;
    private static byte[] cellStates;
    private static byte[] cellFlags;
    private static byte[] cellAnims;
    private static int cellCount;
    private static int cellIndex;
    private static byte[] gemTypes;
    private static byte[] gemStates;
    private static int gemCount;
    private static int gemIndex;
    private static boolean gemsMoving;
    private static boolean gemsFalling;
    /**
     * gemX and gemY are int arrays, while gemFrames and gemColors are short arrays. Values copied
     * from the int arrays into the short ones need a cast and must fit -32768 to 32767.
     */
    private static int[] gemX;
    private static short[] gemFrames;
    private static int[] gemY;
    private static int gemSpeed;
    private static int gemAccel;
    private static short[] gemColors;
    private static byte[] gemSpecials;
    private static int specialCount;
    private static int[] specialTimers;
    private static int[] specialX;
    private static int[] specialY;
    private static int specialIndex;
    private static int specialType;
    private static int[] explosionX;
    private static int[] explosionY;
    private static int[] explosionTimer;
    private static int[] explosionType;
    private static int[] explosionSize;
    private static int[] explosionFrame;
    private static byte[] enemyTypes;
    private static byte[] enemyStates;
    private static byte[] enemyDirections;
    private static byte[] enemyFrames;
    private static int[] enemyX;
    private static int[] enemyY;
    private static byte[] bulletTypes;
    private static byte[] bulletStates;
    private static byte[] bulletDirections;
    private static byte[] bulletOwners;
    private static byte[] bulletFrames;
    private static int[] bulletX;
    private static byte[] pickupTypes;
    private static byte[] pickupStates;
    private static byte[] pickupFrames;
    private static int[] pickupX;
    private static int[] pickupY;
    private static int[] pickupTimers;
    private static byte[] trapTypes;
    private static byte[] trapStates;
    private static int[] trapX;
    private static byte[] doorTypes;
    private static int[] doorX;
    private static byte[] switchTypes;
    private static int[] switchX;
    private static byte[] wallTypes;
    private static int[] wallX;
    private static byte[] decorTypes;
    private static int[] decorX;
    private static int[] decorY;
    private static int[] decorFrames;
    private static byte[] decorFlags;
    private static int[] decorTimers;
    private static int decorCount;
    private static int decorIndex;
    /**
     * entityOrder holds int values with no fixed link to any Entity array. An entry used as an
     * index must lie between zero and that array's length minus one.
     */
    private static int[] entityOrder;
    private static Entity heroEntity;
    private static Entity shadowEntity;
    private static Entity weaponEntity;
    private static Entity shieldEntity;
    private static byte[] waveTypes;
    private static byte[] waveCounts;
    private static int[] waveTimers;
    private static int waveSpawned;
    private static int waveRemaining;
    private static int waveBonus;
    private static int waveTotalKills;
    private static boolean waveCleared;
    private static boolean waveFailed;
    private static boolean waveWarning;
    private static Entity warningEntity;
    private static Entity[] allyEntities;
    private static boolean alliesActive;
    private static int allyCount;
    private static boolean gameOver;
    private static boolean gameWon;
    private static boolean levelStarted;
    private static boolean levelEnded;
    private static boolean timeUp;
    private static boolean bonusRound;
    private static boolean newRecord;
    private static boolean showResults;
    private static boolean resultsShown;
    private static boolean resultsSkipped;
    private static int resultsTimer;
    private static int resultsStep;
    private static int[] resultValues;
    private static int[] resultTargets;
    private static int[] resultCounters;
    private static int[] resultX;
    private static int[] resultY;
    private static int[] resultColors;
    private static int[] comboValues;
    private static int[] comboTimers;
    private static int[] comboPositions;
    private static int comboIndex;
    private static boolean flagHintUsed;
    private static boolean flagShuffleUsed;
    private static boolean flagBombUsed;
    private static boolean flagFreezeUsed;
    private static boolean flagDoubleUsed;
    private static boolean flagExtraTime;
    private static boolean flagNoMistakes;
    private static boolean flagPerfectRun;
    private static boolean flagFirstBlood;
    private static boolean flagSpeedRun;
    private static boolean flagChainBonus;
    private static boolean flagComboBonus;
    private static boolean flagStarBonus;
    private static boolean flagLastSecond;
    private static boolean flagUntouched;
    private static boolean flagCollector;
    private static boolean flagExplorer;
    private static boolean flagSurvivor;
    private static boolean flagChampion;
    private static int flagCount;
    private static int cursorX;
    private static int cursorY;
    private static boolean cursorVisible;
    private static int[] cursorPath;
    private static int cursorTimer;
    private static int cursorFrame;
    private static int[] trophyIds;
    private static int[] trophyValues;
    private static byte[] trophyStates;
    private static int[] trophyProgress;
    private static byte[] trophyFlags;
    private static int trophyCount;
    /**
     * A Date[] holds references, so two slots can point to the same Date object. Changing that
     * object through one slot changes what the other slot reports.
     */
    private static Date[] trophyDates;
    private static int[] rankingScores;
    private static int[] rankingLevels;
    private static boolean rankingChanged;
    private static int rankingIndex;
    private static int rankingCount;
    private static boolean rankingVisible;
    private static boolean rankingScrolling;
    private static boolean rankingNewEntry;
    private static int[] profileValues;
    private static int[] profileStats;
    private static String[] profileNames;
    private static int[] profileScores;
    private static int[] profileLevels;
    private static int[] profileTimes;
    private static int[] profileCoins;
    private static boolean[] profileUsed;
    private static int[] profileOrder;
    private static boolean profileLoaded;
    private static boolean profileSaved;
    private static int profileIndex;
    private static int[] profileGems;
    private static boolean syncPending;
    private static boolean syncDone;
    private static long lastSaveTime;
    private static int saveSlot;
    private static int saveVersion;
    private static long lastLoadTime;
    private static int[] slotScores;
    private static int[] slotLevels;
    private static boolean slotsLoaded;
    private static int[] slotTimes;
    private static int[] slotCoins;
    private static int slotCount;
    private static int slotIndex;
    private static int[] bonusX;
    private static int[] bonusY;
    private static int[] bonusTypes;
    private static int[] bonusTimers;
    private static int[] bonusValues;
    private static int[] bonusFrames;
    private static int bonusActiveCount;
    private static boolean bonusSpawned;
    private static Entity bonusEntity;
    private static String bonusText;
    private static int[] bonusOrder;
    private static int fxTimer;
    private static int fxFrame;
    private static int fxX;
    private static int fxY;
    private static int fxType;
    private static int fxColor;
    private static int fxCount;
    private static int hudScore;
    private static int hudTimer;
    private static byte[] hudIcons;
    private static byte[] hudDigits;
    private static byte[] hudBars;
    private static byte[] hudFlags;
    private static int[] hudX;
    private static int[] hudY;
    private static int[] hudWidths;
    private static boolean hudVisible;
    private static int[] starX;
    private static int[] starY;
    private static int[] starSpeed;
    private static int[] starSize;
    private static int[] starColor;
    private static int[] starTimer;
    private static int starFieldCount;
    private static int[] cloudX;
    private static int[] cloudY;
    private static int[] cloudSpeed;
    private static int[] cloudType;
    private static int[] layerOffsets;
    private static int scrollX;
    private static int scrollY;
    private static int scrollTargetX;
    private static int scrollTargetY;
    private static int scrollSpeedX;
    private static int scrollSpeedY;
    private static int scrollMinX;
    private static int scrollMinY;
    private static int scrollMaxX;
    private static int scrollMaxY;
    private static int zoomLevel;
    private static int zoomTarget;
    private static int zoomSpeed;
    private static int rotation;
    private static int rotationSpeed;
    private static int tiltX;
    private static int tiltY;
    private static int messageTimer;
    private static int messageIndex;
    private static int[] messageQueue;
    private static int messageCount;
    private static String messageText;
    private static Entity messageEntity;
    private static int[][] pathGrid;
    private static int[][] pathCosts;
    private static int pathLength;
    private static boolean pathFound;
    private static Entity[] followers;
    private static int[] followerOrder;
    private static int followerCount;
    private static int leaderIndex;
    private static boolean formationActive;
    private static int formationType;
    private static boolean aiEnabled;
    private static boolean aiThinking;
    private static int aiTimer;
    private static int aiLevel;
    private static boolean aiMoved;
    private static boolean aiWaiting;
    private static int aiMove;
    /**
     * random is null until assigned, and calling a method on it before then throws
     * NullPointerException. A java.util.Random built with a given seed always yields the same
     * sequence; for example, two new Random(5) objects return identical nextInt() results.
     */
    private static Random random;
    private static boolean randomInitialized;
    private static int randomValue;
    private static int randomRange;
    private static boolean cheatsEnabled;
    private static boolean godMode;
    private static boolean infiniteTime;
    private static boolean showFps;
    private static boolean debugDraw;
    private static boolean skipIntro;
    private static boolean introPlayed;
    private static int[] introFrames;
    private static int introIndex;
    private static int[] introTimes;
    private static boolean[] introShown;
    private static boolean[] tipsShown;
    private static int[] tipIds;
    private static int tipIndex;
    private static int tipTimer;
    private static int tipX;
    private static int tipY;
    private static long sessionStart;
    private static long sessionTime;
    private static boolean sessionActive;
    private static boolean sessionSaved;
    private static int sessionCount;
    /**
     * replayMoves is an int[][] with rows that can differ in length. replayLength and replayIndex
     * are plain ints, and stepping through the rows is valid only while the index stays below the
     * outer array's length.
     */
    private static int[][] replayMoves;
    private static int replayIndex;
    private static int replayLength;
    private static boolean replayMode;
    private static boolean replayPaused;
    private static boolean replayFinished;
    private static int replaySpeed;
    private static int[] replayTimes;
    private static int replayFrame;
    private static int[] replayScores;
    /**
     * ghostPath is structured like replayMoves, as an array of row arrays. ghostIndex must stay
     * within its outer length for ghostPath[ghostIndex] to be valid.
     */
    private static int[][] ghostPath;
    private static int ghostIndex;
    private static int ghostX;
    private static int ghostY;
    private static int ghostFrame;
    private static int ghostTimer;
    private static int ghostAlpha;
    private static int ghostDirection;
    private static int ghostSpeed;
    private static int ghostTarget;
    private static int ghostState;
    private static int[] ghostColors;
    private static int ghostCount;
    private static int ghostDelay;
    private static int ghostLives;
    private static int[] ghostScores;
    private static int[] soundVolumes;
    private static int[] soundPriorities;
    /**
     * textPrefix has no private modifier, so it has package access. It is the only static field
     * here that other classes in this package can read or replace directly.
     */
    static String textPrefix;
    private static String lastMessage;
    private static String pendingMessage;
    /**
     * active is the only instance field. Unlike every static field above, each GameScreen object
     * has its own copy, and it starts false.
     */
    private boolean active;
}
