/*
 * Keeps all of the screen's state in static fields of a final subclass of GameCanvasBase, so every
 * GameScreen instance and every static method of the class reads and writes one shared copy and
 * nothing is held per instance. Almost every field starts at Java's default of 0, false or null,
 * and each array, sprite, font, image, date and string field stays null until something assigns
 * it, so code that reads one must run after that assignment. Seven fields carry explicit
 * initializers, which run once, in declaration order, when the class is initialized. Every field
 * is private except label, which other classes in the same package can reach.
 */
package com.solsatra.android.ANMP.GloftDT2A.S480x800;

import java.util.Date;
import java.util.Random;

import javax.microedition.androidwrapper.Graphics;
import javax.microedition.androidwrapper.Image;

/**
 * Being final, this class cannot be subclassed. Because every field is static, creating a second
 * instance does not give it separate state; both instances see and change the same values.
 */
public final class GameScreen extends GameCanvasBase {
    /**
     * Starts null. Being static, one assignment here is seen by every instance until it is
     * replaced.
     */
    private static Image backgroundImage;
    /**
     * The SpriteSheet references cursorSprite, hudRight and hudCenter all start null, so drawing
     * through any of them before assignment throws NullPointerException.
     */
    private static SpriteSheet cursorSprite;
    private static SpriteSheet hudRight;
    private static SpriteSheet hudCenter;
    /**
     * Boolean flags such as isPaused and hintsEnabled start false, so the screen begins unpaused
     * with hints off until code sets them.
     */
    private static boolean isPaused;
    private static boolean hintsEnabled;
    /**
     * The frame counters start at 0. An int increased past 2,147,483,647 wraps to -2,147,483,648,
     * after which a remainder taken on it such as counter % 4 can come out negative.
     */
    private static int frameCounter;
    private static int frameCounter2;
    private static int activeCount;
    /**
     * startTime is a long, so it holds a full 64-bit value. Narrowing it to int keeps only the low
     * 32 bits, which changes any value above 2,147,483,647.
     */
    private static long startTime;
    private static long lastTickTime2;
    private static int frameCounter3;
    /**
     * backBuffer, canvasGraphics and graphics all start null, and this class assigns no initial
     * value to them.
     */
    private static Image backBuffer;
    private static Graphics canvasGraphics;
    private static Graphics graphics;
    /**
     * The array reference starts null. Reading strings[i] before an array is assigned throws
     * NullPointerException, and after assignment an index outside 0 to length-1 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static String[] strings;
    private static int bonusCount;
    /**
     * Each short element holds -32768 to 32767. Storing an int width means a cast that keeps the
     * low 16 bits, so for example 40000 reads back as -25536.
     */
    private static short[] textWidths;
    private static int boardOffset;
    private static int cursorRow;
    private static int cursorY;
    private static int idleFrames;
    private static int panelWidth;
    private static int bonusOffset;
    private static int cursorX;
    private static int cursorY2;
    private static int menuWidth;
    private static int itemCount;
    private static int bonusCount2;
    private static int bottomBarHeight;
    private static int barMaxHeight;
    private static int barShift;
    /**
     * exitRequested and isBusy start false.
     */
    private static boolean exitRequested;
    private static boolean isBusy;
    /**
     * Starts null. It shares the SpriteSheet type with the title, help and notice panels, so any
     * of those can be assigned to it.
     */
    private static SpriteSheet currentPanel;
    private static int timer;
    private static int nextScreenId;
    private static int bonusBase;
    /**
     * String fields such as statusText start null rather than empty, so calling a method on one
     * before assignment throws NullPointerException.
     */
    private static String statusText;
    private static int lastMenuId;
    private static boolean isDragging;
    private static int cursorX2;
    private static int bgLeft;
    private static int bgWidth;
    private static int blinkTimer;
    private static int boardSize;
    private static boolean hintShown;
    private static int hintTimer;
    private static int textBlockHeight;
    private static int lineHeight;
    /**
     * elapsedMillis is a long, while elapsedMillis2 is an int. Copying the long into the int
     * narrows it to the low 32 bits.
     */
    private static long elapsedMillis;
    private static int queueSize;
    private static int slotX;
    private static int queueHead;
    private static int pageIndex;
    private static int fadeOffset;
    private static int hudTopY;
    private static int lastSelected;
    private static String selectedLabel;
    private static boolean hasExtra;
    private static String[] labelTable;
    private static String itemLabel;
    private static int levelIndex;
    private static int panelX;
    private static int panelY;
    private static int textY;
    private static int cursorIndex;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static String progressText;
    private static int prevSelection;
    private static int anchorX;
    private static int anchorY2;
    private static int hudRightX;
    private static int hudBottomY;
    private static int hudMidY;
    private static int hudSideY;
    private static int hudBaseX;
    private static int frameCounter4;
    private static int exitCode;
    private static int screenState;
    /**
     * These are arrays of arrays. spriteSlots, paletteTable and spriteDefs start null, and after
     * the outer array is allocated each row is a separate reference that can be null or of its own
     * length.
     */
    private static short[][] spriteSlots;
    private static short[][] paletteTable;
    private static short[][] spriteDefs;
    private static int savedObjectCount;
    private static int savedParticleCount;
    private static int hudOffsetY;
    private static int hudOffsetX;
    private static int currentItem;
    private static String currentItemName;
    private static String currentItemLabel;
    private static int menuWidth2;
    private static int itemX;
    private static int itemTextX;
    private static int panelX2;
    private static int panelWidth2;
    private static int rowHeight;
    private static int listX;
    private static int cellHeight2;
    private static int cellWidth;
    private static int loadIndex;
    private static int difficulty2;
    private static int historyCount;
    /**
     * Each row of eventScripts is independent, so eventScripts[i].length can differ from row to
     * row.
     */
    private static short[][] eventScripts;
    private static short[] difficultyTable;
    /**
     * gameMode and difficulty3 are shorts. Assigning an int expression to them needs a cast that
     * keeps only the low 16 bits.
     */
    private static short gameMode;
    private static short difficulty3;
    private static int pickupCount;
    private static int targetLimit;
    /**
     * The short[][] tables animTable2, levelData2, levelGrid and levelFlags start null. Allocating
     * new short[r][c] zero-fills every element.
     */
    private static short[][] animTable2;
    private static short[][] levelData2;
    private static short[][] levelGrid;
    private static short[][] levelFlags;
    /**
     * A two-dimensional array of SoundManager references. Allocating it creates only null element
     * slots, so each cell holds no object until one is stored there.
     */
    private static SoundManager[][] cellGrid2;
    private static int spareA;
    private static int spareB;
    private static int spareC;
    private static int spareD;
    private static int iconHeight;
    private static int fontHeight;
    private static int iconIndex2;
    private static int iconSpacing;
    /**
     * hintIcon starts null. Like the other single SoundManager fields, it points to no object
     * until one is assigned.
     */
    private static SoundManager hintIcon;
    private static boolean inLevel;
    private static int cursorRow2;
    private static int levelIndex2;
    private static int currentLevel;
    /**
     * A byte holds -128 to 127, so a value above 127 stored with a cast reads back negative. For
     * example, (byte) 200 reads back as -56.
     */
    private static byte languageIndex;
    private static int gameState;
    /**
     * Allocating this array leaves every element null, so code iterating over it must handle null
     * entries until each slot is filled.
     */
    private static SoundManager[] activeActors;
    private static SoundManager cursorCell;
    private static int attackDelayA;
    private static int attackDelayB;
    private static int bossDirection;
    private static int bossX;
    private static SoundManager cursorSprite2;
    private static SoundManager currentDialog;
    private static int bonusPoints;
    private static int effectTimer;
    private static boolean dirtyFlag2;
    private static int phaseTicks;
    private static int elapsedTicks;
    private static int posX;
    private static int posY;
    private static int speed;
    private static int angle;
    private static int activeCount2;
    private static int pendingCount;
    private static int lastButtonMask;
    private static int frameTimer;
    private static int selectedCell;
    private static int boundY;
    private static int boundX;
    private static int chainKind;
    private static int floodDepth;
    private static int elapsedMillis2;
    private static int timeElapsed;
    private static int comboCount2;
    private static int rateDivisor;
    private static int lastScore;
    private static int turnCount;
    private static int remainingCount;
    private static int startTime2;
    private static int nextDropTime;
    private static int dropAccum;
    private static int idleCounter;
    private static int spareCounter;
    private static int chainLength;
    private static int activeTiles;
    private static int cycleInterval;
    private static int activeIndex;
    private static int cursorCol;
    private static boolean dragging;
    private static boolean actionLocked;
    private static int abilityIndex;
    private static int dragStartCol;
    private static int dragStartRow;
    private static int cursorRow3;
    private static int frameDivA;
    private static int frameDivB;
    private static boolean anyMatch;
    private static int turnLimit;
    private static int energyA;
    private static int timedMode;
    private static int elapsedA;
    private static int maxEnergy;
    private static int elapsedTicks3;
    /**
     * levelCleared and shouldReset start false, so a fresh class load begins with the level
     * neither cleared nor marked for reset.
     */
    private static boolean levelCleared;
    private static boolean shouldReset;
    private static int rowIndex;
    private static int colIndex;
    private static int idleTicks;
    private static int repeatCounter;
    private static int heldKey;
    private static int bonusType;
    private static int fromRow;
    private static int idleTick;
    private static int anchorX3;
    private static int fxTimer;
    private static int scoreAccum;
    private static int dirtyMinX;
    private static int dirtyMaxX;
    private static int dirtyMinY;
    private static int dirtyMaxY;
    private static int turnStamp;
    private static int multiplier;
    private static int bonusA;
    private static int bonusB;
    private static int scoreC;
    private static int anchorX2;
    private static int anchorY3;
    private static int filledCount;
    private static int listTop;
    private static int listCount;
    private static int flashTimer;
    private static int historyIndex;
    private static boolean historyFull;
    private static int historyLimit;
    private static int lastPath;
    private static int cursorCol2;
    private static int cursorRow4;
    private static int nextIndex;
    private static int highScoreIndex;
    private static boolean hasPendingMove;
    private static int elapsedTime;
    private static int pageIndex2;
    private static int hotspotHover;
    private static int lastHotspot;
    private static int helpStep;
    /**
     * Byte elements are signed, so pieceE and the pieceA to pieceD arrays below hold -128 to 127
     * per entry. Widening an element to int keeps its sign unless it is masked with 0xFF.
     */
    private static byte[] pieceE;
    private static boolean needsRefill;
    private static boolean dirty;
    private static int totalPieces;
    private static int extraA;
    private static int doubleCount;
    private static int lastRun;
    private static int comboStep;
    private static int comboLimit;
    private static int dropSpeed;
    private static int dropTimer;
    private static int shakeTimer;
    private static int shakeAmount;
    private static int fallSpeed;
    private static int fallTimer;
    private static int spawnTimer;
    private static int spawnCount;
    private static int refillStep;
    private static int spareValue;
    /**
     * pieceA to pieceD share the element type of pieceE. A freshly allocated byte array is filled
     * with 0.
     */
    private static byte[] pieceA;
    private static byte[] pieceB;
    private static byte[] pieceC;
    private static byte[] pieceD;
    private static int menuScroll;
    private static int menuScrollMax;
    private static int dialogTimer;
    private static int dialogLine;
    private static int dialogLineCount;
    private static boolean dialogOpen;
    private static boolean dialogWaiting;
    private static int resultTimer;
    private static int resultStep;
    private static int recordScore;
    private static int recordLevel;
    /**
     * Starts null, with no Date object until one is assigned.
     */
    private static Date playerDate;
    private static int recordTime;
    private static int idleTicks3;
    private static int targetStage;
    private static int touchX;
    private static int touchY;
    private static int dragX;
    private static int dragY;
    private static int touchState;
    private static boolean touchHeld;
    private static int gestureTime;
    private static int holdStart;
    private static int holdTicks;
    private static int gestureStart;
    private static boolean dragCancelled;
    private static boolean paused2;
    private static boolean canHold;
    private static int keyMask;
    private static int keyHeldMask;
    private static String currentPath;
    private static boolean active;
    /**
     * A new byte[n] starts with every entry 0.
     */
    private static byte[] flags;
    private static int cooldown;
    private static int keyMask2;
    private static int hoverIndex2;
    private static int clickCount;
    private static int touchX2;
    private static int touchY2;
    private static int pressX;
    private static int pressY;
    private static int pendingKey;
    private static int cellBaseX;
    private static int cellBaseY;
    private static int cellWidth3;
    private static int cellMarginX;
    private static int cellHeight4;
    private static int scrollBase;
    private static int moveCount2;
    private static int scrollAnchor;
    private static boolean hasHint;
    private static int scrollMax;
    private static int bonusCount3;
    private static int animScale;
    private static SoundManager spriteA;
    private static SoundManager leftCursor;
    private static SoundManager rightCursor;
    /**
     * Each int element can carry a full 32-bit value, so one int per pixel can hold four 8-bit
     * channels.
     */
    private static int[] backdropPixels;
    private static int backdropColor;
    /**
     * blurBuffer and backdropPixels are separate int arrays. Assigning one to the other copies
     * only the reference, so writes through either name would then change the same elements.
     */
    private static int[] blurBuffer;
    private static boolean adsEnabled;
    private static int countA;
    private static int countB;
    private static int lastSavedScore;
    private static int frameIndex;
    private static int stageDone;
    private static int elapsed;
    private static int scrollTarget;
    private static int scrollBase2;
    private static int accumulated;
    private static int bonusCount4;
    private static boolean adsShown;
    private static boolean adBannerActive;
    private static boolean adPending;
    private static int lastPanelId;
    private static boolean exitRequested3;
    private static int focusIndex2;
    private static int menuState;
    /**
     * Arrays of SpriteSheet. After allocation each element is null until a sheet is stored, so an
     * index in range can still yield no sheet.
     */
    private static SpriteSheet[] fontSprites;
    private static SpriteSheet[] defaultSkinSprites;
    private static SpriteSheet[] hintPanels;
    /**
     * largeFont and smallFont start null. largeFontWidths and smallFontWidths at the end of the
     * class are separate int arrays, also null at first.
     */
    private static BitmapFont largeFont;
    private static BitmapFont smallFont;
    private static SpriteSheet[] sprites;
    private static SpriteSheet boardSprite;
    private static SpriteSheet panelTitle;
    private static SpriteSheet panelHelp;
    private static SpriteSheet panelNotice;
    private static boolean cutsceneActive;
    private static int screenId;
    private static int screenId2;
    private static int cellStep;
    /**
     * Three-dimensional arrays animFrames and animModules start null. The explicit = null matches
     * the default, and these initializers run once in the static initializer in declaration order.
     */
    private static short[][][] animFrames = null;
    private static short[][][] animModules = null;
    private static int[] animOffsets = null;
    /**
     * loadedSprites and resourceData also start explicitly null, so no sprite or byte data exists
     * before code assigns it.
     */
    private static SpriteSheet[] loadedSprites = null;
    private static byte[] resourceData = null;
    /**
     * refreshDelay starts at 40, so any read before code changes it returns 40, unlike the other
     * ints here, which start at 0.
     */
    private static int refreshDelay = 40;
    /**
     * The explicit false matches the default. Code that tests this flag sees false until something
     * sets it.
     */
    private static boolean resourcesLoaded = false;
    /**
     * keyStates starts null, and keyCount starts at 0.
     */
    private static int[] keyStates;
    private static int keyCount;
    /**
     * menuItems is a jagged int[][]. menuItemIds and menuItemEnabled are one-dimensional, and a
     * new boolean[] starts all false, so every item would read as disabled until set.
     */
    private static int[][] menuItems;
    private static int[] menuItemIds;
    private static boolean[] menuItemEnabled;
    private static int menuItemCount;
    private static int menuTop;
    private static int menuBottom;
    /**
     * These tile int arrays start null. Allocating each of them with new int[n] zero-fills it, so
     * every position, type, state and timer begins at 0.
     */
    private static int[] tileX;
    private static int[] tileY;
    private static int[] tileTypes;
    private static int[] tileStates;
    private static int[] tileTimers;
    private static int[] tileOffsetX;
    private static int[] tileOffsetY;
    private static int[] tileTargetX;
    private static int[] tileTargetY;
    private static int[] tileSpeeds;
    private static int[] tileFlags;
    private static int[] tileColors;
    private static int[] tileScores;
    private static int[] tileFrames;
    private static int[] tileDelays;
    private static int[] tileLinks;
    private static int boardX;
    private static int boardY;
    private static int boardWidth;
    private static int boardHeight;
    private static int boardCols;
    private static int boardRows;
    private static int tileWidth;
    private static int tileHeight;
    private static int tileCount;
    private static int tilesMoving;
    private static int tilesFalling;
    private static int tilesCleared;
    /**
     * boardDirty starts false.
     */
    private static boolean boardDirty;
    private static int levelGoal;
    /**
     * goalCounts and goalTargets are separate arrays that start null. A goal compare on either
     * before allocation throws NullPointerException.
     */
    private static int[] goalCounts;
    private static int[] goalTargets;
    private static int[][] levelLayouts;
    private static int[] levelTimes;
    private static short[] textOffsets;
    private static int[] lineStarts;
    private static int lineCount;
    /**
     * messageBox starts null.
     */
    private static SoundManager messageBox;
    private static String titleText;
    private static int titleWidth;
    private static char[] inputChars;
    private static char[] scoreChars;
    private static int inputLength;
    /**
     * queueItems starts null. queueTail and queueHead start at 0, and queueFull starts false.
     */
    private static int[] queueItems;
    private static int queueTail;
    private static boolean queueFull;
    /**
     * soundEnabled, vibrationEnabled and musicOn all start false, so sound, vibration and music
     * read as off until code sets them.
     */
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static String versionText;
    private static int[] pageOffsets;
    private static boolean pageChanged;
    /**
     * Each row of textLines is a separate short[] that can have its own length. textLineCount
     * starts at 0.
     */
    private static short[][] textLines;
    private static int textLineCount;
    private static byte[] textFlags;
    private static short[] textColors;
    private static boolean textScrolling;
    private static int scrollY;
    private static int scrollSpeed;
    private static int scrollLimit;
    /**
     * scrollArrow starts null, and arrowVisible starts false.
     */
    private static SoundManager scrollArrow;
    private static int arrowX;
    private static int arrowY;
    private static int arrowFrame;
    private static boolean arrowVisible;
    private static boolean hudVisible;
    private static int hudX;
    private static int hudY;
    private static boolean hudAnimating;
    private static int hudFrame;
    /**
     * The show flags from showScore to showBonus all start false, so none of these HUD parts reads
     * as visible until set.
     */
    private static boolean showScore;
    private static boolean showTime;
    private static boolean showLevel;
    private static boolean showMoves;
    private static boolean showGoal;
    private static boolean showBonus;
    private static int scoreX;
    private static int scoreY;
    private static int timeX;
    private static int timeY;
    private static boolean scoreChanged;
    private static boolean timeChanged;
    /**
     * The digit arrays start null. digitsReady starts false and digitCount starts at 0.
     */
    private static int[] digitX;
    private static int[] digitY;
    private static int[] digitWidths;
    private static int[] digitValues;
    private static int[] digitColors;
    private static boolean digitsReady;
    private static int digitCount;
    /**
     * confirmShown and confirmResult start false, and confirmLines starts null.
     */
    private static boolean confirmShown;
    private static boolean confirmResult;
    private static String[] confirmLines;
    private static int confirmX;
    private static int confirmY;
    /**
     * The particle arrays start null, and each one that is allocated starts zero-filled. Nothing
     * in the type system keeps their lengths equal.
     */
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleVX;
    private static int[] particleVY;
    private static int[] particleLife;
    private static int[] particleType;
    private static int[] particleFrame;
    private static int[] particleColor;
    private static int[] popupX;
    private static int[] popupY;
    private static int[] popupValue;
    private static int[] popupTimer;
    private static int[] popupColor;
    private static int[] starX;
    private static int[] starY;
    private static int[] starTimer;
    private static int[] starScale;
    private static int[] trailX;
    private static int[] trailY;
    private static int[] trailTimer;
    private static int[] sparkX;
    private static int[] sparkY;
    private static int[] sparkTimer;
    private static int[] sparkType;
    private static int[] sparkFrame;
    private static int particleCount;
    private static int popupCount;
    /**
     * After allocation every particleActive element is false, and particleCount starts at 0.
     */
    private static boolean[] particleActive;
    private static int starCount;
    private static int[] trailLengths;
    /**
     * trailPointsX and trailPointsY are jagged. Each row can be allocated with its own length,
     * independent of trailLengths.
     */
    private static int[][] trailPointsX;
    private static int[][] trailPointsY;
    private static int sparkCount;
    private static int[] effectIds;
    private static byte[] effectTypes;
    private static int[] effectTimers;
    private static SpriteSheet[] effectSprites;
    /**
     * savedBoard and savedState start null. Assigning another int[][] to them shares the same row
     * arrays rather than duplicating them.
     */
    private static int[][] savedBoard;
    private static int[][] savedState;
    private static int savedVersion;
    private static int[] savedScores;
    private static byte[] savedData;
    private static int savedLevel;
    private static int savedMode;
    /**
     * levelStars and levelScores are jagged int[][]. The byte arrays that follow hold signed
     * values from -128 to 127 per level.
     */
    private static int[][] levelStars;
    private static int levelCount;
    private static int[][] levelScores;
    private static byte[] levelUnlocked;
    private static byte[] levelCompleted;
    private static byte[] levelBonus;
    private static byte[] levelMedals;
    private static int unlockedCount;
    private static int completedCount;
    /**
     * optionValues and optionDefaults are separate byte arrays. Until assigned both are null, and
     * optionsChanged and settingsSaved start false.
     */
    private static byte[] optionValues;
    private static byte[] optionDefaults;
    private static int optionIndex;
    private static int optionCount;
    private static boolean optionsChanged;
    private static boolean settingsSaved;
    /**
     * achievementValues holds shorts from -32768 to 32767, while achievementTargets holds ints.
     * Comparing the two widens the short without changing its value.
     */
    private static int[] achievementIds;
    private static short[] achievementValues;
    private static int[] achievementTargets;
    private static int achievementCount;
    private static int achievementIndex;
    private static short[] animSequence;
    private static byte[] animFlags;
    private static int animLength;
    private static int[] animFrameTimes;
    private static int[] animPosX;
    private static int[] animPosY;
    private static int animTimer;
    private static int animCounter;
    /**
     * The actor arrays mix int coordinates and timers with byte type, direction, frame and flag
     * entries. Each byte entry is limited to -128 to 127.
     */
    private static int[] actorX;
    private static int[] actorY;
    private static int[] actorTargetX;
    private static int[] actorTargetY;
    private static int[] actorState;
    private static int[] actorTimer;
    private static byte[] actorType;
    private static byte[] actorDir;
    private static byte[] actorFrame;
    private static byte[] actorFlags;
    private static int[] actorSpeedX;
    private static int[] actorSpeedY;
    /**
     * enemyHealth is a byte array, so an entry lowered below -128 wraps to a large positive value,
     * for example (byte) -129 reads as 127.
     */
    private static byte[] enemyType;
    private static byte[] enemyDir;
    private static byte[] enemyState;
    private static byte[] enemyFrame;
    private static byte[] enemyHealth;
    private static int[] enemyTimer;
    private static byte[] itemType;
    private static byte[] itemState;
    private static byte[] itemFrame;
    private static int[] itemPosX;
    private static int[] itemPosY;
    private static int[] itemTimer;
    /**
     * The bullet and bomb arrays start null. bulletCount and bombCount start at 0.
     */
    private static byte[] bulletType;
    private static byte[] bulletDir;
    private static int[] bulletX;
    private static byte[] bulletState;
    private static int[] bulletY;
    private static byte[] bulletFrame;
    private static int[] bulletTimer;
    private static byte[] bombType;
    private static int[] bombX;
    private static byte[] bombState;
    private static int[] bombY;
    private static int[] bombTimer;
    private static int[] bombRadius;
    private static byte[] bombFrame;
    private static int[] bombDamage;
    private static int bulletCount;
    private static int bombCount;
    private static int[] comboScores;
    private static SoundManager comboSprite;
    private static SoundManager explosionSprite;
    private static SoundManager bonusSprite;
    private static SoundManager arrowSprite;
    private static SoundManager selectorSprite;
    private static SoundManager starSprite;
    /**
     * cellStates and cellTypes are byte arrays. cellTimers is an int array.
     */
    private static byte[] cellStates;
    private static byte[] cellTypes;
    private static int[] cellTimers;
    private static int matchX;
    private static int matchY;
    private static int matchWidth;
    private static int matchHeight;
    private static boolean matchFound;
    private static boolean matchVertical;
    private static boolean matchHorizontal;
    private static SoundManager matchSprite;
    private static SoundManager highlightSprite;
    /**
     * Allocating cellSprites leaves every slot null until a SoundManager is stored in it.
     */
    private static SoundManager[] cellSprites;
    /**
     * All of these state flags, from swapPending through powerActive, start false when the class
     * is initialized.
     */
    private static boolean swapPending;
    private static boolean swapReverse;
    private static int swapTimer;
    private static boolean canSwap;
    private static boolean hintPending;
    private static boolean hintVisible;
    private static boolean shuffling;
    private static boolean levelStarted;
    private static boolean levelFailed;
    private static boolean timeUp;
    private static boolean noMoves;
    private static boolean scoreSaved;
    private static boolean recordBroken;
    private static int shuffleTimer;
    private static int shuffleCount;
    private static int[] rowCounts;
    private static int[] colCounts;
    private static int[] rowMatches;
    private static int[] colMatches;
    private static int[] matchCells;
    private static int[] matchLengths;
    private static int[] fallDistances;
    private static int[] fallTargets;
    private static int[] fallDelays;
    private static int fallingCount;
    private static boolean matchesPending;
    private static boolean fallPending;
    private static boolean refillPending;
    private static boolean checkPending;
    private static boolean gameOver2;
    private static boolean hadHit;
    private static boolean paused6;
    private static boolean bossActive;
    private static boolean hasShield;
    private static boolean fastMode;
    private static boolean hasLives;
    private static boolean allSlotsFull;
    private static boolean animatingMatch;
    private static boolean hasCombo;
    private static boolean allowPassThrough;
    private static boolean hasMagnet;
    private static boolean bonusUnlocked;
    private static boolean hasBomb;
    private static boolean hasFreeze;
    private static int powerCount;
    private static int powerX;
    private static int powerY;
    private static boolean powerActive;
    /**
     * clipRect starts null. It has no fixed length until an array is assigned.
     */
    private static int[] clipRect;
    private static int animCount;
    private static int activeCount4;
    private static int[] runLengths;
    private static int[] runStarts;
    private static byte[] pieceType;
    private static int[] pieceColor;
    private static byte[] pieceActive;
    private static int matchFlag;
    /**
     * A new Date[n] holds n null references, not n dates. Each entry needs its own Date object
     * before use.
     */
    private static Date[] dates;
    private static int[] highScores;
    private static int[] moveFlags;
    private static boolean boardReady;
    private static int captureCount;
    private static int activeCount3;
    private static boolean hitHorizontal;
    private static boolean hitVertical;
    private static boolean musicOn;
    private static int[] entryTimers;
    private static int[] entryRows;
    private static String[] entryTexts;
    private static int[] entryX;
    private static int[] entryY;
    private static int[] entryW;
    private static int[] entryH;
    private static boolean[] entryFlags;
    private static int[] markerIndices;
    private static int markerCount;
    private static int[] neighborOffsets;
    private static boolean forceRedraw;
    private static boolean gameOver3;
    /**
     * lastHintTime, frameStartTime, lastFrameMs and lastDragMillis are longs. Subtracting two of
     * them gives a long, and narrowing that result to int keeps the low 32 bits.
     */
    private static long lastHintTime;
    private static int animLock;
    private static int lastKillScore;
    private static long frameStartTime;
    private static SoundManager statusActor;
    /**
     * The direction and offset int arrays all start null. Indexing any of them before assignment
     * throws NullPointerException.
     */
    private static int[] dirColumns;
    private static int[] dirRows;
    private static int[] xOffsets;
    private static int[] yOffsets;
    private static int[] offsetsEven;
    private static int[] offsetsOdd;
    private static int[] jumpOffsetsFwd;
    private static int[] jumpOffsetsBack;
    private static int[] jumpOffsetsBackAlt;
    private static int[] jumpOffsetsFwdAlt;
    private static int dataSize;
    private static boolean isDirty;
    private static SoundManager cursorSprite4;
    private static String footerText;
    private static int[] entryTimers2;
    private static int entryCount;
    private static int entryIndex;
    private static int entryScroll;
    private static int entryTop;
    private static int entryBottom;
    private static int entrySpacing;
    private static int entryLimit;
    private static int patternCount;
    private static int patternIndex;
    /**
     * patternDX, patternMinY, patternDY and patternMaxY are signed byte arrays, so each entry can
     * hold a negative value down to -128.
     */
    private static byte[] patternDX;
    private static byte[] patternMinY;
    private static byte[] patternDY;
    private static byte[] patternMaxY;
    private static int[] offsetTable;
    private static int[] dirX;
    private static int[] dirY;
    private static boolean hasLinks;
    private static int[] nodeX;
    private static int[] nodeY;
    private static int[] nodeLink;
    private static int[] nodeLinkY;
    private static int[] nodeCol;
    private static int[] nodeRow;
    private static int comboTimer;
    private static int[] cellTypeCounts;
    private static int[] listScores;
    private static int[] sizeCounts;
    private static int[] entryRows2;
    private static int[] markerIndices2;
    private static int resultScore;
    private static int resultBonus;
    private static int resultTimeBonus;
    private static int resultMoves;
    private static int resultStars;
    private static int resultTotal;
    private static int resultCounter;
    private static int resultDelay;
    private static int tallyScore;
    private static int tallyStep;
    private static int tallySpeed;
    private static int tallyTarget;
    private static int rankIndex;
    private static int rankScore;
    private static int rankPosition;
    private static int rankScroll;
    private static int rankTimer;
    private static int recordMoves;
    private static int recordStars;
    /**
     * recordTable starts null, and recordIndex starts at 0.
     */
    private static int[] recordTable;
    private static int recordIndex;
    private static String stageLabel;
    private static SoundManager cursorEffect;
    /**
     * historyGrid and historyMeta are jagged int[][]. Each row is its own array reference.
     */
    private static int[][] historyGrid;
    private static int[][] historyMeta;
    private static int selectedPiece;
    private static boolean spareFlag;
    private static SoundManager[] activeEffects;
    private static int[] hudTimers;
    private static int effectsUsed;
    private static int activeCount5;
    private static int bufferSize;
    private static boolean loadFailed;
    private static boolean localeLoaded;
    private static int dataOffA;
    private static int dataOffB;
    private static boolean hasFlagA;
    private static boolean hasFlagB;
    private static int bannerOffset;
    /**
     * Starts null. Calling random4.nextInt before a Random is assigned throws
     * NullPointerException.
     */
    private static Random random4;
    private static boolean reverseOrder;
    private static int lastLevel;
    private static int pendingLevel;
    private static boolean autoPlay3;
    private static boolean downPressed;
    private static boolean cheatUnlockA;
    private static boolean audioReady;
    /**
     * slotTarget and slotScores are int arrays. slotLocked and slotFree are boolean arrays that
     * start all false once allocated.
     */
    private static int[] slotTarget;
    private static int exitCode2;
    private static int[] slotScores;
    private static boolean[] slotLocked;
    private static boolean[] slotFree;
    private static int currentLevel2;
    /**
     * keyHistory starts null, and keyHistoryPos starts at 0.
     */
    private static int[] keyHistory;
    private static int keyHistoryPos;
    private static int idleTimer;
    private static int hitButton;
    private static boolean backRequested2;
    private static boolean confirmPressed;
    private static boolean cancelPressed;
    private static long lastFrameMs;
    private static long lastDragMillis;
    private static boolean fastTap;
    private static int lastKey;
    /**
     * paletteColors, paletteA and paletteB are separate int arrays. Assigning one to another makes
     * both names refer to the same elements.
     */
    private static int[] paletteColors;
    private static int[] paletteA;
    private static int[] paletteB;
    private static int[][] activeItems;
    private static int activeCount6;
    private static int focusIndex;
    private static int pressedKey;
    private static int[] rangeTable;
    private static int frameCount2;
    private static int[] frameDurations;
    private static int[][] layoutRows;
    private static int columnCount;
    private static int currentSlot2;
    private static int savedSlotA;
    private static int savedSlotB;
    private static int fallbackId;
    private static int savedSlotC;
    private static int savedSlotD;
    private static int[] iconIds3;
    private static int currentSlot3;
    private static int viewHeight2;
    private static int titleId;
    /**
     * Each row of hotspots is a separate int[]. hotspotCount starts at 0.
     */
    private static int[][] hotspots;
    private static int hotspotCount;
    private static int hotspotX;
    private static int hotspotY;
    private static int[] largeFontWidths;
    private static int[] smallFontWidths;
    private static boolean adRequestPending;
    /**
     * The one field not marked private, so any class in this package can read or overwrite it
     * directly. Being static, that single value is shared by every GameScreen.
     */
    static String label;
    /**
     * storeKey and purchaseId start null.
     */
    private static String storeKey;
    private static String purchaseId;
}
