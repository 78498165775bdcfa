package com.solsatra.android.GAND.GloftACRE_scr800;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

public final class GameScreen extends BaseCanvas implements Callback, CameraOffsets, Input, InputListener, Resettable, ScreenLayout, ScreenAnchors, Runnable {
	private static Graphics g = null;
	private static Graphics frameGraphics = null;
	private static int frameMillis = 66;
  public static int previousState;
    public static int currentState;
    private static int loadSubStepCount;
    public static boolean hasBlood;
    private static byte[] spriteFlags;
    private static short[] spriteParams;
    private static byte[] soundFlags;
	private static int frameDelay = -1;
    private static int pendingState;
    private static boolean statePending;
    public static int frameCounter;
	static Random random;
	static int idleTicks;
	private static long lastTimestamp;
    private static int stateMillis;
    /**
     * Command list run by the loading state (4). Its identity is compared against gameLoadCommands
     * and levelLoadCommands to decide whether a tip is shown.
     */
    public static int[] loadCommands;
    public static int targetState;
    public static int loadStep;
    public static int creditsScrollY;
    private static int loadStepCount;
    private static boolean transitionPending;
    private static boolean loadingDone;
    private static boolean subStepMode;
    private static int loadSubStep;
    private static int transitionPhase;
    private static int transitionTimer;
    private static AdpcmPlayer[] cursorObjects;
    public static int selectedItem;
	private static boolean isActive;
    public static int firstVisibleItem;
  private static int itemCount;
  private static int visibleCount;
    private static boolean markersHidden;
	private static long lastFrameMillis;
    /**
     * Values set in this file: 1 goes with loadCommands and a target, 2 with a dialog opened by
     * toggleMode, 4 with a plain targetState. While 4 is pending, menu keys are ignored.
     */
    private static int pendingAction;
    private static int subMenuMode;
    public static boolean eventsEnabled;
	private static int remainingTime;
	private static int pointer0State;
	private static int pointer0X;
    public static boolean messageShown;
    private static int[] dialogBox;
	private static int pointer0Y;
	private static int prevPointer0X;
    private static boolean dialogClosed;
    private static int dialogStep;
    private static int dialogTextId;
    private static String dialogText;
	private static int prevPointer0Y;
	private static boolean pointer0Pressed;
	private static boolean pointer0Dragged;
	private static boolean pointer0Released;
    public static int dialogResult;
    private static boolean dialogFlag;
    private static boolean isSaveOpen;
    public static boolean dataReset;
	private static int[] pointerEventX;
	private static int[] pointerEventY;
    private static int dialogTextHeight;
    /** Save data buffer */
    public static byte[] saveBuffer;
    private static int[] boardCells;
    private static int[] eventTable;
    public static int blurFrames;
	public static int mapWidth;
	public static int mapHeight;
    public static int fontSize;
    public static int frameX;
    public static int frameY;
    private static int savedBoardCursor;
    private static int mapCols;
    private static int savedSlotCursor;
    private static int mapRows;
    private static int savedBoardTop;
    private static boolean inputEnabled;
    public static boolean soundEnabled;
    public static boolean musicEnabled;
    private static int tileCols;
    private static int starCount;
    private static AdpcmPlayer activeSprite;
    private static StringBuffer textBuffer;
    private static int textScroll;
    private static int subPhase;
    /**
     * Alpha for the title fades, kept within 0..255.
     */
    static int fadeAlpha;
    private static byte[] mapData;
    public static String languageCode;
	public static int connectionMode;
    private static byte[] levelData;
    public static int stageCounter;
    private static byte[][][] channelTracks;
    private static short[] channelIds;
    private static int missionIndex;
    private static short[] channelTimes;
    private static int chapterIndex;
    private static int[][] trackOffsets;
    private static int lastEffectValue;
    private static int recordPage;
    public static boolean paused;
	public static boolean cutscene;
    private static int lastSlot;
    private static boolean loading;
    public static int barTargetHeight;
    private static int barHeight;
    public static int activeSlot;
    private static boolean exitRequested;
    public static int lastValue;
  private static ImageBuffer[] gradientImages;
    private static int dialogTextIndex;
    private static int dialogTextCount;
    private static int iconSet;
	private static int[] prevPointerX;
	private static int[] prevPointerY;
	public static boolean flagSet;
    private static int activeCount;
	private static int[] pointerEvents;
	private static int[] pointerX;
    public static AdpcmPlayer currentSprite;
    private static AdpcmPlayer bossSprite;
    static int timerOffsetX;
    private static int languageIndex;
    private static boolean exitBusy;
	private static int[] pointerY;
	private static boolean[] pointerPressed;
	private static boolean[] pointerDragged;
	private static boolean[] pointerReleased;
	private static byte[][] packedChunks;
    public static boolean firstRun;
    private static ImageBuffer[] images;
    public static Sprite[] sprites;
    private static String dialogWrappedText;
    private static int menuAnimStep;
    private static int menuAnimTime;
    private static short[] dialogLines;
    public static boolean needsRedraw;
    private static boolean forceRepaint;
    private static int[] textScrollX;
    static int crossX;
    static int crossY;
    public static int currentLevel;
    public static TouchMenu touchMenu;
    private static int pressedKey;
  private static byte[] flagStates;
  private static byte[] keyState;
    private static Hashtable keyFlagOverrides;
    private static Hashtable keyFlags;
    private static int[] cosTable = {
        1024, 1024, 1023, 1021, 1019, 1016, 1013, 1009, 1004, 999, 993, 987, 980, 972, 964, 955,
        946, 936, 926, 915, 903, 891, 878, 865, 851, 837, 822, 807, 792, 775, 759, 742,
        724, 706, 688, 669, 650, 630, 610, 590, 569, 548, 526, 505, 483, 460, 438, 415,
        392, 369, 345, 321, 297, 273, 249, 224, 200, 175, 150, 125, 100, 75, 50, 25,
        0
    };
    static int valueTable[];
    static int selectedSlot;
    static int indexTable[];
    private static int[] sqrtTable = {
        0, 16, 22, 27, 32, 35, 39, 42, 45, 48, 50, 53, 55, 57, 59, 61,
        64, 65, 67, 69, 71, 73, 75, 76, 78, 80, 81, 83, 84, 86, 87, 89,
        90, 91, 93, 94, 96, 97, 98, 99, 101, 102, 103, 104, 106, 107, 108, 109,
        110, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 123, 124, 125, 126,
        128, 128, 129, 130, 131, 132, 133, 134, 135, 136, 137, 138, 139, 140, 141, 142,
        143, 144, 144, 145, 146, 147, 148, 149, 150, 150, 151, 152, 153, 154, 155, 155,
        156, 157, 158, 159, 160, 160, 161, 162, 163, 163, 164, 165, 166, 167, 167, 168,
        169, 170, 170, 171, 172, 173, 173, 174, 175, 176, 176, 177, 178, 178, 179, 180,
        181, 181, 182, 183, 183, 184, 185, 185, 186, 187, 187, 188, 189, 189, 190, 191,
        192, 192, 193, 193, 194, 195, 195, 196, 197, 197, 198, 199, 199, 200, 201, 201,
        202, 203, 203, 204, 204, 205, 206, 206, 207, 208, 208, 209, 209, 210, 211, 211,
        212, 212, 213, 214, 214, 215, 215, 216, 217, 217, 218, 218, 219, 219, 220, 221,
        221, 222, 222, 223, 224, 224, 225, 225, 226, 226, 227, 227, 228, 229, 229, 230,
        230, 231, 231, 232, 232, 233, 234, 234, 235, 235, 236, 236, 237, 237, 238, 238,
        239, 240, 240, 241, 241, 242, 242, 243, 243, 244, 244, 245, 245, 246, 246, 247,
        247, 248, 248, 249, 249, 250, 250, 251, 251, 252, 252, 253, 253, 254, 254, 255
    };
    private static InputStream dataStream;
    private static boolean isStreamOpen;
    private static String dataPath;
    private static int resIndex;
	private static int effectTime;
    private static int chunkSize;
    private static int[] offsetTable;
    private static AdpcmPlayer cursorActor;
  static boolean isIdleState;
    private static boolean forceRedraw;
    private static BaseActivity activity;
    static int frameTime;
  private static int effectClipX;
    private static int currentPointer;
  private static int clipY;
  private static int clipW;
  private static int clipH;
  private static int elapsedTime;
    static GameScreen instance;
  private static InputStream dataStreamReader;
  private static int inputOffset;
	private static boolean screenInitPending;
    private static String resBase;
    private static byte[] inputBuffer;
	private static int[] bankData = {6, 7};
    private static int inputLength;
    private static int bytesLoaded;
    static boolean resultHasAlpha;
    private static ResourceReader recordStore;
    static int resultWidth;
    static int lastByte;
    private static boolean hasFlag;
    static int resultHeight;
    private static byte[][] stringData;
    private static int cachedColor;
	private static boolean isTimerRunning;
    private static int[] brushPixels;
    private static ImageBuffer brush;
	private static int pendingDialogState;
    private static short inputMarker;
    public static Graphics graphics = null;
    static int screenWidth = CameraOffsets.SCREEN_WIDTH;
    static int screenHeight = CameraOffsets.SCREEN_HEIGHT;
  private static int flagCount = 24;
    static final int degree90 = 64;
    static final int degree180 = 128;
    static final int degree270 = 192;
    static final int degree360 = 256;
    /**
     * Set to 1 while the loading state is active and to -1 otherwise.
     */
    private static int loadingIndicator = -1;
	private static Graphics activeGraphics = null;
  private static boolean useBackBuffer;
  private static boolean layersReady;
    static int activeLayers;
    private static boolean isTestMode;
    private static long lastBeat;
    private static int bytesCounted;
    static int[][] effectParams;
    private static ImageBuffer overlay;
    private static Graphics backBuffer;
	private static int elementMask;
    private static String[] levelStrings;
    private static String uiStrings[];
    private static int leftLabelId;
    private static int rightLabelId;
    private static boolean clipActive;
    private static int inputDelay;
    // Loading steps (runScriptStep) of a level: resets, level pack, tiles "/23", layers, sprites "/21",
    // the HAS-BLOOD palettes of sprites 0 and 9 "/8", objects.
    private static int[] gameLoadCommands = {20, 22, 23, 2, 42, 49, 50, 2, 46, 6, 140, 53, 8, 54, 51, 47, 0};
    private static int[] levelSelectItems = {25, 26, 27};
    private static int[] itemIds = {40, 41, 42, 43, 44, 45, 46, 47, 48};
    private static int[] mapIds = {128, 129};
    // Rebuilds the "/3" sprites (createSprites); play drops the loading tip's animation (spriteTable[10]).
    public static final int[] menuLoadCommands = {7, 41, 0};
    private static String[] resourceNames = {"/9", "/10", "/11", "/12", "/13", "/14", "/15", "/16", "/17", "/18"};
    private static int[] levelTypes = new int[10];
    private static int[] neededSprites = new int[91];
    private static byte[] levelPaletteShifts = new byte[50];
    private static int[] levelLoadCommands = {20, 22, 23, 2, 42, 49, 50, 2, 46, 6, 140, 53, 8, 54, 51, 47, 0};
    private static int[] mainMenuItems = {93, 52, 39, 135, 100, 56, 55, 58, 53, 160, 60};
    private static int[] helpMenuItems = {117, 57};
    private static int[] pauseMenuItems = {70, 11, 71, 56, 38, 60};
    private static int[] settingsMenuItems = {11, 12, 173, 61};
    private static int[] soundMenuItems = {163, 164, 12, 14};
    private static int[] languageMenu = {168, 169, 170};
    private static int[] languageIds = {0, 2, 5};
    /**
     * Saved list positions by slot: 0 main menu, 3 settings, 4 pause, 8 language, 16 help. Slots 2
     * and 15 are cleared on some entries.
     */
    private static int[] savedSelections = new int[18];
    private static byte[] levelSpriteIds = {
        76, 0, 1, -1, -1, 76, 0, 1, -1, -1, 76, 0, 1, -1, -1, 76, 0, 1, -1, -1, 76, 0, 1, -1, -1,
        76, 0, 1, -1, -1, 76, 0, 1, -1, -1, 76, 0, 1, -1, -1, 76, 0, 1, -1, -1, 76, 0, 1, -1, -1
    };
    private static int loadedSpriteKey;
    static int levelSpriteId;
    static int firstOverlaySprite;
    static int secondOverlaySprite;
    static int thirdOverlaySprite;
    static int firstOverlayFrame;
    static int secondOverlayFrame;
	private static int fadeStarted;
	private static String[] languageCodes = {"EN", "FR", "BR"};
    private static int[] itemFlags = new int[12];
    public static int[] extraData = new int[3];
    public static int lastUnlockedItem;
    public static int saveSlot;
    public static boolean hasSavedGame;
    public static boolean newGameSelected;
    public static int restartStage;
    private static int[] dialogBoxDefault;
    private static int[] dialogSlots = new int[5];
	private static boolean keyDownPending;
    /** Write offset into the save buffer */
    private static int saveOffset;
    private static byte[] scoreData;
    public static int playTime;
    public static int comboCount;
    public static int failCount;
    public static int statHits;
    public static int bombCount;
    public static boolean continueSelected;
    public static byte[] gridData;
    /** Parsed animation frames, indexed by animation id */
    static short[][][] animFrames;
	private static boolean drawActive;
  private static short[][][] animationFrameData;
    static Sprite[] spriteTable;
  private static short[][] pathData;
    static int[][] dialogBounds;
    private static int pathCount;
    private static int pendingEvent;
  private static short[][] layoutData;
    private static AdpcmPlayer[] menuAnimations;
    private static int skippedElement = -1;
    private static int[] channelRanks = new int[3];
    private static int loopingMusic = -1;
    private static boolean scriptRunning;
    private static boolean effectSoundPlayed;
    private static boolean musicLooping;
    private static boolean pendingEventFlag;
    private static int lastSelection;
    private static boolean exitAllowed;
    private static boolean openedFromGame;
    private static boolean startingGame;
    private static boolean restoreSelection;
    private static boolean fromResults;
    private static int missionCount = 7;
    private static int chapterCount = 7;
    static int activeSlotId;
    private static int queuedSlotId;
  private static boolean isSlotBusy;
 // mode 1
	public static int activeSide;
    private static int[][] colorTable;
    static boolean showingDetails;
    static int selectedCategory;
    static int detailPage;
    static int listScroll;
  private static boolean hasPrevMenu;
    private static int recordPageCount = 3;
    static int firstDetailPage;
    private static boolean exiting;
    private static String[] guildStrings;
    /**
     * Panel opening progress, from 0 (closed) to 100 (open).
     */
    private static int openProgress;
  private static boolean scriptOffsetsLocked;
    static boolean closing;
    static boolean boardActive;
    public static boolean isSplashShown;
    public static boolean dialogActive;
    private static int dialogWait;
    static boolean categoryChanged;
    private static boolean focusFlag;
    private static boolean loadingActive;
    public static boolean endingSeen;
    public static boolean bonusSeen;
    public static boolean bonusDone;
    private static boolean bannerShown;
    static boolean cursorOnBoard;
    static int slotCursor;
    static int slotTop;
    static int boardCursor;
    private static int progressPercent;
    private static int rateFactor;
    static int entryIndex;
    static int entryScroll;
    static int entrySelected;
    static int entryTimer;
    static int boardTop;
    private static byte playerTag;
    private static byte revealStep;
    private static int displayedBar;
    private static int barProgress;
    private static boolean progressActive;
    private static String[] dialogTexts = new String[16];
    private static boolean gridScanned;
    private static int[] lineSpeakers = new int[16];
    private static int[] lineSides = new int[16];
    private static int boardCount;
    private static int[] dialogLine = new int[2];
    private static int boardIndex;
    private static boolean gotoFinal;
    public static boolean isSkipAllowed;
    private static int pendingLoad;
	private static boolean isPresentAlt;
    private static boolean skipSelectionRestore;
    private static int[] dialogReveal = new int[2];
	private static int[][] effectSlots = new int[20][9];
	private static int effectOwnerChannel;
	private static int maxActive = 16;
    private static int resumeDelay;
    private static boolean scoreboardOpen;
    private static GameObject[] activeObjects = new GameObject[maxActive];
	private static int[] activeIds = new int[maxActive];
  private static boolean resumePending;
  // Per particle slot: x and y positions, and in particleFrames five blocks of
  // animation, frame, frame count, tick and frame duration.
  private static int[][] particleX = new int[3][25];
  private static int[][] particleY = new int[3][25];
  private static byte[][] particleFrames = new byte[3][125];
    public static boolean pauseOverlay;
    private static boolean pauseOverlayReady;
	public static boolean hudHidden;
    private static int[] starThresholds = {
        0, 0, 0, 300, 0, 0, 0, 0, 300, 0, 0, 0, 0, 300, 0, 0, 0, 0, 300, 0, 0, 0, 0, 300, 0,
        0, 0, 0, 300, 0, 0, 0, 0, 300, 0, 0, 0, 0, 300, 0, 0, 0, 0, 300, 0
    };
    private static boolean fromPause;
    private static boolean isConfigSaved;
    private static boolean storeMode;
    private static int effectLock;
  public static boolean paintingEnabled;
    private static int moveCooldown;
    private static int backCommand;
	private static short[][] curveTable;
  private static boolean isSaveInProgress;
    private static int confirmCommand;
    public static boolean backBufferReady = true;
    private static GameObject player;
    private static int pathStep;
    private static int pathIndex;
    private static int pathLength;
    public static boolean isPathReady;
    public static int messageTimer;
    public static String messageText;
    public static boolean hasPendingText;
    private static int gaugeLeft;
    public static String pathLabel;
    private static int gaugeRight;
    public static int bannerTime;
    private static int gaugeCenterY;
    public static int bannerX;
	private long lastTickMillis;

    /**
     * Phase 0 sets the state up, 1 handles input and transitions, 2 paints when a redraw is
     * pending, and 3 stores the selection in indexMap.
     */
    private void runMenuState(int phase) {
        if (phase == 0) {
            GameScreen.setItemList(5, mapIds, 5);
            GameScreen.setSoftKeyLabels(2, 0, false);
            menuAnimStep = 1;
            menuAnimTime = 0;
            needsRedraw = true;
            GameScreen.initLayers(20, 2);
        }
        if (phase == 3) {
            savedSelections[3] = selectedItem;
        }
        if (phase == 1) {
            if (dialogClosed) {
                dialogClosed = false;
                menuAnimTime = 0;
                menuAnimStep = 1;
                // Dialog answer 1 acts: 130 reloads the level as is, and 131 clears all flags
                // first. Any other answer drops the selection and rebuilds the layers.
                if (dialogTextId == 130) {
                    if (dialogResult == 1) {
                        dialogBounds = null;
                        GameScreen.loadLevel(true);
                        return;
                    }
                } else if (dialogTextId == 131 && dialogResult == 1) {
                    dialogBounds = null;
                    for (int i = 0; i < GameObject.record.length; ++i) {
                        GameObject.record[i] = 0;
                    }
                    GameScreen.loadLevel(false);
                    statHits = 0;
                    return;
                }
                selectedItem = -1;
                GameScreen.initLayers(20, 2);
            } else {
                GameScreen.updateMenuInput();
                int key = GameScreen.findFirstNegativeFlag();
                if (key == 18 || key == 5 || key == 11) {
                    GameScreen.queueSound(24);
                    // Only the low 28 bits are compared, so any flag bits above them don't stop
                    // 128 or 129 from matching.
                    if ((itemFlags[selectedItem] & 0xFFFFFFF) == 128) {
                        pendingAction = 2;
                        GameScreen.openDialog(130, 0, true);
                    } else if ((itemFlags[selectedItem] & 0xFFFFFFF) == 129) {
                        pendingAction = 2;
                        GameScreen.openDialog(131, 0, true);
                    }
                } else if (key == 19 || pressedKey == backCommand) {
                    GameScreen.queueSound(45);
                    pendingAction = 4;
                    targetState = 20;
                    pressedKey = 0;
                }
            }
            GameScreen.updateFade(true);
            needsRedraw = true;
        }
        if (phase == 2 && (needsRedraw || forceRedraw)) {
            GameScreen.setClip(graphics, 0, 0, CameraOffsets.SCREEN_WIDTH, CameraOffsets.SCREEN_HEIGHT);
            GameObject.render(0);
            this.drawMenu(132);
            needsRedraw = false;
        }
    }

    private void runLevelSelectState(int phase) {
        if (phase == 0) {
            GameScreen.setItemList(15, levelSelectItems, 5);
            GameScreen.setSoftKeyLabels(2, 0, true);
            menuAnimStep = 1;
            menuAnimTime = 0;
            needsRedraw = true;
            currentLevel = 0;
            GameScreen.resetCounters();
            for (int i = 0; i < levelSelectItems.length; ++i) {
                // Items past index lastUnlockedItem are removed, and itemCount is the number kept. For
                // example, lastUnlockedItem 2 keeps three.
                if (i <= lastUnlockedItem) continue;
                GameScreen.removeItem(levelSelectItems[i], true);
            }
            itemCount = lastUnlockedItem + 1;
            GameScreen.initLayers(22, 3);
        }
        if (phase == 3) {
            savedSelections[15] = selectedItem;
        }
        if (phase == 1) {
            if (dialogClosed) {
                dialogClosed = false;
                menuAnimTime = 0;
                menuAnimStep = 1;
                if (dialogTextId == 123 || dialogTextId == 127) {
                    if (dialogResult == 1) {
                        targetState = 27;
                        loadCommands = GameScreen.gameLoadCommands;
                        currentLevel = 0;
                        GameObject.record = new byte[64];
                        saveSlot = selectedItem;
                        messageShown = false;
                        // Only dialog 123 clears the entry's extra data and flags and writes
                        // settings and record. 127 starts fresh without saving.
                        if (dialogTextId == 123) {
                            extraData[saveSlot] = 0;
                            currentLevel = 0;
                            this.saveSettingsAndRecord();
                            for (int i = 0; i < GameObject.record.length; ++i) {
                                GameObject.record[i] = 0;
                            }
                            this.saveRecord();
                            this.saveSettings();
                        }
                        GameScreen.requestState(4);
                        return;
                    }
                }
                selectedItem = -1;
                GameScreen.initLayers(22, 3);
            } else {
                GameScreen.updateMenuInput();
                int key = GameScreen.findFirstNegativeFlag();
                // While a fade of mode 4 runs, input is discarded and the idle count reset, so the
                // transition can't be triggered again.
                if (pendingAction == 4) {
                    key = -1;
                    pressedKey = 0;
                }
                if (key == 18 || key == 5 || key == 11) {
                    GameScreen.queueSound(24);
                    inputDelay = 47;
                    if (startingGame) {
                        if (hasSavedGame) {
                            pendingAction = 2;
                            GameScreen.openDialog(currentLevel >= 0 ? 123 : 127, 0, true);
                        } else {
                            pendingAction = 1;
                            targetState = 27;
                            loadCommands = GameScreen.gameLoadCommands;
                            currentLevel = 0;
                            GameObject.record = new byte[64];
                            saveSlot = selectedItem;
                        }
                    } else {
                        pendingAction = 4;
                        targetState = 7;
                        saveSlot = selectedItem;
                    }
                    // Mode 2 waits for the transition and then runs processCommand (phase 3).
                    // Other modes fade from a full 700.
                    if (pendingAction == 2) {
                        transitionPhase = 3;
                    } else {
                        lastSelection = selectedItem;
                        transitionPhase = 2;
                        transitionTimer = 700;
                    }
                } else if (key == 19 || pressedKey == backCommand) {
                    GameScreen.queueSound(45);
                    GameScreen.requestState(6);
                }
            }
            if (GameScreen.updateTransition(frameTime)) {
                needsRedraw = true;
                if (transitionPhase == 3) {
                    GameScreen.processCommand(pendingAction, targetState, loadCommands);
                }
            }
            needsRedraw = true;
        }
        if (phase == 2 && (needsRedraw || forceRedraw)) {
            GameScreen.setClip(graphics, 0, 0, CameraOffsets.SCREEN_WIDTH, CameraOffsets.SCREEN_HEIGHT);
            this.drawCommands(1);
            this.updateCursor();
            this.drawLabel(GameScreen.getString(29), 1, 1, 0, 0);
            this.updateCursors();
            if (!messageShown) {
                this.paintPanel();
            }
            needsRedraw = false;
        }
    }

    private void runResultState(int phase) {
        if (phase == 0) {
            GameScreen.setItemList(1, itemIds, 5);
            GameScreen.setSoftKeyLabels(2, 0, true);
            menuAnimStep = 1;
            menuAnimTime = 0;
            needsRedraw = true;
            currentLevel = 0;
            GameScreen.resetCounters();
            for (int i = 0; i < itemIds.length; ++i) {
                // Items past extraData[saveSlot] are removed from the list.
                if (i <= extraData[saveSlot]) continue;
                GameScreen.removeItem(itemIds[i], true);
            }
            GameScreen.initLayers(6, 4);
        }
        if (phase == 3) {
            savedSelections[1] = 0;
        }
        if (phase == 1) {
            if (dialogClosed) {
                dialogClosed = false;
                menuAnimTime = 0;
                menuAnimStep = 1;
                if (dialogTextId == 18) {
                    if (dialogResult == 1) {
                        selectedSlot = -1;
                        return;
                    }
                }
            } else {
                GameScreen.updateMenuInput();
                int key = GameScreen.findFirstNegativeFlag();
                if (pendingAction == 4) {
                    pressedKey = 0;
                    key = -1;
                }
                if (key == 18 || key == 5 || key == 11) {
                    GameScreen.queueSound(24);
                    inputDelay = 47;
                    pendingAction = 1;
                    targetState = 27;
                    loadCommands = GameScreen.gameLoadCommands;
                    // The item flag is offset by 40; a flag of 43 gives level 3.
                    currentLevel = itemFlags[selectedItem] - 40;
                    GameObject.record = new byte[64];
                    if (pendingAction == 2) {
                        transitionPhase = 3;
                    } else {
                        lastSelection = selectedItem;
                        transitionPhase = 2;
                        transitionTimer = 700;
                    }
                } else if (key == 19 || pressedKey == backCommand) {
                    GameScreen.queueSound(45);
                    GameScreen.requestState(8);
                }
            }
            if (GameScreen.updateTransition(frameTime)) {
                needsRedraw = true;
                if (transitionPhase == 3) {
                    GameScreen.processCommand(pendingAction, targetState, loadCommands);
                }
            }
            needsRedraw = true;
        }
        if (phase == 2) {
            if (forceRepaint) {
                needsRedraw = true;
                forceRepaint = false;
            }
            if (needsRedraw || forceRedraw) {
                this.drawCommands(1);
                this.updateCursor();
                this.drawLabel(GameScreen.getString(39), 1, 1, 0, 0);
                this.updateCursors();
                if (!messageShown) {
                    this.paintPanel();
                }
                needsRedraw = false;
            }
        }
    }

    private static void runBoardState(int phase) {
        if (phase == 0) {
            boardActive = false;
            GameScreen.setSoftKeyLabels(2, -1, true);
            menuAnimStep = 1;
            menuAnimTime = 0;
            lastSelection = -1;
            GameScreen.loadGuildData();
            // Phases 1 and 2 dereference both cursor objects, and phase 3 drops them, so phase 0
            // must run before the others.
            cursorObjects = new AdpcmPlayer[2];
            GameScreen.cursorObjects[0] = new AdpcmPlayer(spriteTable[1], 0, 0);
            GameScreen.cursorObjects[0].playAnimation(32, -1);
            GameScreen.cursorObjects[1] = new AdpcmPlayer(spriteTable[1], 0, 0);
            GameScreen.cursorObjects[1].playAnimation(36, -1);
            // Four ints per item key pair: id, byte, short, byte. For example, 44 keys give 22
            // records and 88 ints.
            boardCells = new int[InputListener.itemKeys.length / 2 << 2];
            eventTable = new int[20];
            int keyCount = InputListener.itemKeys.length;
            // gridData holds eight-byte records; each known one fills four ints of boardCells
            for (int i = 0; i < gridData.length - 24; i += 8) {
                // The loop stops 24 bytes short of the end, so with 8-byte records the last three
                // are never matched. Id 0 means an empty record.
                int id = readInt(gridData, i);
                if (id == 0) continue;
                for (int j = 0; j < keyCount; j += 2) {
                    // Ids combine the key pair as first + ((second - 1) << 10). For example, keys
                    // 5 and 3 give 5 + 2048 = 2053.
                    if (id != InputListener.itemKeys[j] + (InputListener.itemKeys[j + 1] - 1 << 10)) continue;
                    GameScreen.boardCells[j / 2 << 2] = readInt(gridData, i);
                    GameScreen.boardCells[(j / 2 << 2) + 1] = gridData[i + 4];
                    GameScreen.boardCells[(j / 2 << 2) + 2] = readShort(gridData, i + 5);
                    GameScreen.boardCells[(j / 2 << 2) + 3] = gridData[i + 7];
                    break;
                }
            }
            // Sprite 2 is created once and kept for later entries.
            if (spriteTable[2] == null) {
                spriteTable[2] = GameScreen.createSprite(2, 1, true, true);
            }
            GameScreen.resetCounters();
            GameScreen.initGameState();
            cursorOnBoard = false;
            savedBoardCursor = 0;
            boardCursor = -1;
            savedSlotCursor = 0;
            savedBoardTop = 0;
            savedSlotCursor = 0;
        }
        if (phase == 3) {
            if (cursorObjects != null) {
                cursorObjects = null;
            }
            displayedBar = 0;
            barProgress = 0;
        }
        if (phase == 1) {
            int introRunning = 0;
            // For the first ten frames, confirm, accept and back are ignored. At frame 10 the
            // option texts load once, unless the bonus was already seen.
            if (frameCounter <= 10) {
                needsRedraw = true;
                if (frameCounter == 10 && !bonusSeen) {
                    loadDialog(0, 10298, 10298);
                    bannerShown = true;
                }
                introRunning = 1;
            }
            boolean hasFreeCell = false;
            for (int i = boardCells.length / 4 - 1; i >= 0; --i) {
                if (boardCells[i << 2] == 0 || boardCells[(i << 2) + 3] != 0) continue;
                hasFreeCell = true;
                break;
            }
            // While the banner is up, it takes all input and returns early. It closes when
            // dialogTextIndex reaches dialogTextCount, and saveSettings runs after bonusSeen is set.
            if (bannerShown && !bonusSeen) {
                GameScreen.setSoftKeyLabels(-1, 1, true);
                if (GameScreen.isFlagOne(11) || GameScreen.isFlagOne(18) || GameScreen.isFlagOne(5)) {
                    GameScreen.queueSound(24);
                    advancePage();
                }
                if (dialogTextIndex == dialogTextCount) {
                    bonusSeen = true;
                    boardActive = false;
                    GameScreen.setSoftKeyLabels(2, -1, true);
                    saveSettings();
                }
                needsRedraw = true;
                return;
            }
            int previousIndex = cursorOnBoard ? boardCursor : slotCursor;
            int justPressed = GameScreen.findFirstSetFlag();
            boolean onBoard = cursorOnBoard;
            int key = GameScreen.findFirstNegativeFlag();
            int lastFree = -1;
            int firstFree = -1;
            int index;
            int count;
            int top;
            if (onBoard) {
                index = boardCursor;
                top = boardTop;
                count = boardCells.length / 4;
            } else {
                index = slotCursor;
                top = slotTop;
                count = eventTable.length / 4;
            }
            for (int i = count - 1; i >= 0; --i) {
                // A board record is free when its id is nonzero and word 3 is zero. The same test
                // is used by every walk over boardCells.
                if (boardCells[i << 2] == 0 || boardCells[(i << 2) + 3] != 0) continue;
                lastFree = i;
                break;
            }
            for (int i = 0; i < count; ++i) {
                if (boardCells[i << 2] == 0 || boardCells[(i << 2) + 3] != 0) continue;
                firstFree = i;
                break;
            }
            int newIndex;
            if (key == 3 || key == 10) {
                GameScreen.queueSound(23);
                newIndex = index;
                // Moving up lowers the window top when the cursor leaves it. On the board, the
                // loop keeps stepping until it lands on a record with a nonzero id and a zero word
                // 3.
                while (true) {
                    if (--newIndex < top) {
                        --top;
                    }
                    if (newIndex < 0) {
                        if (onBoard) {
                            top = firstFree;
                            newIndex = firstFree;
                        } else {
                            newIndex = 0;
                            top = 0;
                        }
                    }
                    if (!onBoard || boardCells[newIndex << 2] != 0 && boardCells[(newIndex << 2) + 3] == 0) {
                        needsRedraw = true;
                        break;
                    }
                }
            } else {
                newIndex = index;
            }
            if (key == 4 || key == 12) {
                GameScreen.queueSound(23);
                while (true) {
                    ++newIndex;
                    // The window shows five rows, top..top+4. When moving down past the last row,
                    // both clamp: on the board to lastFree, whose top is lastFree-4 (21 gives 17).
                    // Off the board they clamp to the last slot, with top count-5.
                    if (newIndex > top + 5 - 1) {
                        ++top;
                    }
                    if (newIndex == count) {
                        if (onBoard) {
                            top = lastFree - 5 < 0 ? 0 : lastFree - 5 + 1;
                            newIndex = lastFree;
                        } else {
                            newIndex = count - 1;
                            top = count - 5 < 0 ? 0 : count - 5;
                        }
                    }
                    if (!onBoard || boardCells[newIndex << 2] != 0 && boardCells[(newIndex << 2) + 3] == 0) {
                        needsRedraw = true;
                        break;
                    }
                }
            }
            if (index != newIndex) {
                // Arrow animation rule: 36 at the first reachable entry, 35 at the last, 37 in
                // between.
                if (!onBoard && newIndex == top || onBoard && newIndex == firstFree) {
                    cursorObjects[1].playAnimation(36, -1);
                } else if (!onBoard && newIndex == count - 1 || onBoard && newIndex == lastFree) {
                    cursorObjects[1].playAnimation(35, -1);
                } else {
                    cursorObjects[1].playAnimation(37, -1);
                }
            }
            if (onBoard) {
                boardCursor = newIndex;
                boardTop = top;
            } else {
                slotCursor = newIndex;
                slotTop = top;
            }
            int confirmPressed = GameScreen.findFirstNegativeFlag();
            boolean hasEvent = false;
            for (int i = 0; i < eventTable.length; i += 4) {
                if (eventTable[i] == 0) continue;
                hasEvent = true;
                break;
            }
            // The confirm dialog opens only after the intro, on key 18, with at least one free
            // board record and at least one filled slot.
            if (introRunning == 0 && confirmPressed == 18 && hasFreeCell && hasEvent) {
                GameScreen.queueSound(24);
                GameScreen.openDialog(148, 0, false);
                messageShown = true;
                boardActive = false;
                menuAnimStep = 1;
                menuAnimTime = 0;
            }
            if (dialogClosed) {
                dialogClosed = false;
                // Answer 1 with a filled slot starts the fade toward state 26. Any other answer
                // only clears boardActive.
                if (dialogResult == 1) {
                    if (hasEvent) {
                        pendingAction = 4;
                        targetState = 26;
                        if (pendingAction == 2) {
                            transitionPhase = 3;
                        } else {
                            transitionPhase = 2;
                            transitionTimer = 700;
                        }
                    }
                } else {
                    boardActive = false;
                }
            }
            // A cursor move sets playerTag to ±108: negative when the index grew, positive when it
            // shrank. The block below brings it 9 closer to zero each update, so it settles after
            // 12 updates.
            if (!cursorOnBoard && previousIndex != slotCursor) {
                if (previousIndex < slotCursor) {
                    playerTag = (byte)-108;
                } else {
                    playerTag = 108;
                }
            } else if (cursorOnBoard && previousIndex != boardCursor) {
                if (previousIndex < boardCursor) {
                    playerTag = (byte)-108;
                } else {
                    playerTag = 108;
                }
            }
            if (playerTag < 0) {
                playerTag = (byte)(playerTag + 9);
            } else if (playerTag > 0) {
                playerTag = (byte)(playerTag - 9);
            }
            if (introRunning == 0) {
                if (justPressed != 19 && justPressed != backCommand) {
                    if (justPressed == 5 || justPressed == 11) {
                        if (cursorOnBoard) {
                            if (moveCooldown == 0) {
                                moveCooldown = 10;
                                int cell = boardCursor << 2;
                                int slot = slotCursor << 2;
                                int previousId = eventTable[slot];
                                // 0x40000000 marks a board cell already placed in the event table
                                if (boardCells[cell] != 0 && boardCells[cell + 3] == 0 && (boardCells[cell + 1] & 0x40000000) != 1073741824) {
                                    // When the slot already held a record, clear the marker on
                                    // every board record with that id, so it can be chosen again.
                                    if (previousId != 0) {
                                        for (int i = 0; i < boardCells.length; i += 4) {
                                            if (previousId != boardCells[i]) continue;
                                            boardCells[i + 1] &= 0xBFFFFFFF;
                                        }
                                    }
                                    // The copy runs before the marker is set on word 1, so the
                                    // slot's copy never carries the marker bit. Only the board
                                    // record is flagged.
                                    for (int i = 0; i < 4; ++i) {
                                        eventTable[slot + i] = boardCells[cell + i];
                                        if (i != 1) continue;
                                        boardCells[cell + i] |= 0x40000000;
                                    }
                                }
                                // Remember the board row and scroll top, so the next visit to the
                                // board starts there. savedSlotCursor holds the slot index: 4 is the last
                                // slot, 0 the first.
                                savedBoardCursor = boardCursor;
                                savedBoardTop = boardTop;
                                boardCursor = -1;
                                cursorObjects[0].playAnimation(32, -1);
                                cursorOnBoard = false;
                                boardActive = false;
                                if (savedSlotCursor == 4) {
                                    cursorObjects[1].playAnimation(35, -1);
                                } else if (savedSlotCursor == 0) {
                                    cursorObjects[1].playAnimation(36, -1);
                                } else {
                                    cursorObjects[1].playAnimation(37, -1);
                                }
                                GameScreen.setSoftKeyLabels(2, 1, true);
                                GameScreen.queueSound(24);
                            }
                        } else {
                            if (hasFreeCell) {
                                moveCooldown = 10;
                                boardCursor = boardTop;
                                cursorObjects[0].playAnimation(33, -1);
                                cursorOnBoard = true;
                                GameScreen.queueSound(24);
                                savedSlotCursor = slotCursor;
                                int cellIndex = savedBoardCursor;
                                // Start from the last board position, and step forward past empty
                                // or taken records until a free one is found. Index 22 wraps to 0,
                                // so this assumes 22 records. The walk only ends if some record is
                                // free, which is why it runs only under hasFreeCell.
                                if (boardCells[cellIndex << 2] == 0 || boardCells[(cellIndex << 2) + 3] != 0) {
                                    do {
                                        if (++cellIndex == 22) {
                                            cellIndex = 0;
                                        }
                                    } while (boardCells[cellIndex << 2] == 0 || boardCells[(cellIndex << 2) + 3] != 0);
                                }
                                boardCursor = cellIndex;
                                // Keep the earlier scroll top if the new cell is within five rows
                                // of the old one. Otherwise snap it: 0 near the start, 17 near the
                                // end (rows 17..21 show the last window), or else the cell's block
                                // of five, e.g. cell 12 gives top 10.
                                if (Math.abs(cellIndex - savedBoardCursor) < 5) {
                                    boardTop = savedBoardTop;
                                } else if (boardCursor < 5) {
                                    boardTop = 0;
                                } else if (boardCursor > 16) {
                                    boardTop = 17;
                                } else {
                                    boardTop = cellIndex / 5 * 5;
                                }
                                // Look ahead to the next free record to pick the arrow animation.
                                // If it is the same cell, only one record is free (30). If the
                                // walk wrapped to a lower index, the cell is the last free one
                                // (35).
                                do {
                                    if (++cellIndex == 22) {
                                        cellIndex = 0;
                                    }
                                } while (boardCells[cellIndex << 2] == 0 || boardCells[(cellIndex << 2) + 3] != 0);
                                if (boardCursor == cellIndex) {
                                    cursorObjects[1].playAnimation(30, -1);
                                } else if (boardCursor > cellIndex) {
                                    cursorObjects[1].playAnimation(35, -1);
                                } else {
                                    do {
                                        if (++cellIndex == 22) {
                                            cellIndex = 0;
                                        }
                                    } while (boardCells[cellIndex << 2] == 0 || boardCells[(cellIndex << 2) + 3] != 0);
                                    if (boardCursor > cellIndex) {
                                        cursorObjects[1].playAnimation(37, -1);
                                    } else {
                                        cursorObjects[1].playAnimation(36, -1);
                                    }
                                }
                            }
                            boardActive = false;
                        }
                    }
                } else {
                    GameScreen.queueSound(45);
                    // Back from the slot list leaves for state 24 and resets all cursors. Back
                    // from the board returns to the slot list without copying anything.
                    if (!cursorOnBoard) {
                        pendingAction = 4;
                        targetState = 24;
                        slotCursor = 0;
                        slotTop = 0;
                        boardCursor = -1;
                        boardTop = 0;
                        displayedBar = 0;
                        barProgress = 0;
                        if (pendingAction == 2) {
                            transitionPhase = 3;
                        } else {
                            transitionPhase = 2;
                            transitionTimer = 700;
                        }
                    } else {
                        moveCooldown = 10;
                        savedBoardCursor = boardCursor;
                        savedBoardTop = boardTop;
                        cursorOnBoard = false;
                        boardActive = false;
                        boardCursor = -1;
                        cursorObjects[0].playAnimation(32, -1);
                        if (savedSlotCursor == 4) {
                            cursorObjects[1].playAnimation(35, -1);
                        } else if (savedSlotCursor == 0) {
                            cursorObjects[1].playAnimation(36, -1);
                        } else {
                            cursorObjects[1].playAnimation(37, -1);
                        }
                    }
                    justPressed = 0;
                }
            }
            // The cooldown is set to 10 and decremented in the same update, so the first painted
            // value is 9. Further moves are blocked until it reaches 0.
            if (moveCooldown > 0) {
                --moveCooldown;
            }
            // let the displayed bars approach their target values step by step
            int progress = GameScreen.computeProgress();
            // Both bars step toward their targets, 3 and 5 per update. They clamp at the target so
            // they never overshoot and oscillate.
            if (displayedBar < progress) {
                displayedBar += 3;
                if (displayedBar > progress) {
                    displayedBar = progress;
                }
            } else if (displayedBar > progress) {
                displayedBar -= 3;
                if (displayedBar < progress) {
                    displayedBar = progress;
                }
            }
            // A boardCursor of -1 (no board cursor) reads record 0.
            int[] segment = GameScreen.getSegmentInfo(boardCells[((boardCursor > 0 ? boardCursor : 0) << 2) + 2]);
            int percent = 0;
            // percent stays 0 when segment[2] is 0. For example, 3 of 12 gives 25.
            if (segment[2] != 0) {
                percent = segment[2] * 100 / segment[1];
            }
            if (barProgress < percent) {
                barProgress += 5;
                if (barProgress > percent) {
                    barProgress = percent;
                }
            } else if (barProgress > percent) {
                barProgress -= 5;
                if (barProgress < percent) {
                    barProgress = percent;
                }
            }
            cursorObjects[0].advance(frameTime);
            cursorObjects[1].advance(frameTime);
            boolean finished = GameScreen.updateTransition(frameTime);
            GameScreen.updateFade(true);
            if (finished) {
                needsRedraw = true;
                if (transitionPhase == 3) {
                    GameScreen.processCommand(pendingAction, targetState, loadCommands);
                }
            }
            needsRedraw = true;
        }
        if (phase == 2) {
            GameScreen.setClip(graphics, 0, 0, CameraOffsets.SCREEN_WIDTH, CameraOffsets.SCREEN_HEIGHT);
            GameScreen.drawLayoutRecords(1, 9, 0, 0);
            GameScreen.drawLayoutRecords(3, 9, 22, 0);
            GameScreen.drawElements(6, 9, 1);
            GameScreen.drawLayoutRecords(InputListener.stageTable[selectedCategory][detailPage << 2], 9, 7, 0);
            GameScreen.drawItemListShort(eventTable, 9, 12, slotCursor, true, false, !cursorOnBoard, 0);
            GameScreen.drawItemList(boardCells, 9, 17, boardCursor, boardTop, 5, true, true, cursorOnBoard, 1);
            // transitionTimer 700 gives 255, and 350 gives 127. The effect is applied only below 255.
            int alpha = transitionTimer * 255 / 700;
            if (alpha < 255) {
                GameScreen.showElement(12, false);
                effectParams[12][1] = alpha;
            }
            // The palette of sprite 92 is saved and restored around the two labels, so other drawing
            // with it keeps its own palette.
            int savedPalette = sprites[92].getPalette();
            sprites[92].setPalette(animFrames[9][26][8]);
            sprites[92].drawString(graphics, GameScreen.getString(animFrames[9][26][18]), animFrames[9][26][2], animFrames[9][26][3], 20);
            sprites[92].setPalette(animFrames[9][27][8]);
            sprites[92].drawString(graphics, GameScreen.getString(animFrames[9][27][18]), animFrames[9][27][2], animFrames[9][27][3], 20);
            sprites[92].setPalette(savedPalette);
            if (alpha < 255) {
                GameScreen.hideElement(12, false);
            }
            if (moveCooldown > 0) {
                int scale;
                // The scale rises from 100 to 200 and falls back as the cooldown runs 10 to 1. For
                // example, 9 gives 120 and 5 gives 200. fade is 255 at 10, 0 at 5 and 204 at 1.
                if (moveCooldown > 5) {
                    scale = Math.abs(10 - moveCooldown) * 100 / 5 + 100;
                } else {
                    scale = Math.abs(moveCooldown) * 100 / 5 + 100;
                }
                GameScreen.showElement(13, false);
                effectParams[13][1] = scale;
                int fade = Math.abs(5 - moveCooldown) * 255 / 5;
                effectParams[13][2] = fade;
                int fromElement;
                int toElement;
                if (cursorOnBoard) {
                    // Slots are layout elements 12..16. Board rows are element 17 plus the row
                    // within the visible window, so index minus top.
                    fromElement = slotCursor + 12;
                    toElement = boardCursor + 17 - boardTop;
                } else {
                    toElement = slotCursor + 12;
                    fromElement = savedBoardCursor + 17 - savedBoardTop;
                }
                short fromX = animFrames[9][fromElement][2];
                short fromY = animFrames[9][fromElement][3];
                short toX = animFrames[9][toElement][2];
                short toY = animFrames[9][toElement][3];
                // Shift left and up by half the growth of a 108-pixel frame, keeping it centred.
                // At scale 200 that is 54.
                int fromDrawX = fromX - ((scale - 100) * 108 / 100 >> 1);
                int fromDrawY = fromY - ((scale - 100) * 108 / 100 >> 1);
                int toDrawX = toX - ((scale - 100) * 108 / 100 >> 1);
                int toDrawY = toY - ((scale - 100) * 108 / 100 >> 1);
                // The flying frame is drawn at the source element for the first half of the
                // cooldown and at the target element for the second.
                if (moveCooldown > 5) {
                    spriteTable[1].paintFrame(graphics, 90, fromDrawX, fromDrawY, 0, 0, 0);
                } else {
                    spriteTable[1].paintFrame(graphics, 90, toDrawX, toDrawY, 0, 0, 0);
                }
                GameScreen.hideElement(13, false);
            }
            graphics.setColor(0xFFFFFF);
            // Bar width is scaled to 428 pixels; 50 gives 214. The end marker sits at the bar's
            // right edge.
            int barWidth = displayedBar * 428 / 100;
            GameScreen.drawRect(graphics, 27, 125, barWidth, 10);
            if (displayedBar != 0) {
                spriteTable[1].paintFrame(graphics, 100, displayedBar * 428 / 100 + 27, 125, 0, 0, 0);
            }
            // The progress bar is drawn only while the board cursor is on a record with a nonzero
            // id. 40 gives 214 of 537 pixels.
            if (cursorOnBoard && boardCells[boardCursor << 2] != 0) {
                GameScreen.drawLayoutRecords(1, 9, 25, 0);
                int progressWidth = barProgress * 537 / 100;
                GameScreen.drawRect(graphics, 122, 426, progressWidth, 12);
            }
            if (cursorOnBoard) {
                touchMenu.paintButton(graphics, 4);
                touchMenu.paintButton(graphics, 6);
            }
            // The banner is painted last, over a black fill of the whole screen, so it hides the
            // board.
            if (bannerShown && !bonusSeen) {
                graphics.setColor(0);
                GameScreen.drawRect(graphics, 0, 0, screenWidth, screenHeight);
                drawPage();
            }
            needsRedraw = false;
        }
    }

    /**
     * Draws nothing until sprites[92] is loaded. A label id of -1 hides that side, and the label
     * text is drawn only in states 28 and 29.
     */
    private static void drawStatusIcons() {
        if (sprites != null && sprites[92] != null) {
            if (leftLabelId != -1) {
                touchMenu.paintButton(graphics, 12);
                if (leftLabelId >= 0 && (currentState == 28 || currentState == 29)) {
                    drawLabelAt(getString(leftLabelId), 19, 3, 0, 0, 0);
                }
            }
            if (rightLabelId != -1) {
                touchMenu.paintButton(graphics, 13);
                if (currentState == 28 || currentState == 29) {
                    drawLabelAt(getString(rightLabelId), 19, 5, 0, 0, 0);
                }
            }
        }
    }

    /**
     * Returns {segment, segment width, offset into segment} for a position against rankThresholds.
     * Segment is the last index whose threshold the position reaches, and stays 0 below the first
     * threshold. With thresholds {0, 100, 250}, position 130 gives {1, 150, 30}.
     */
    private static int[] getSegmentInfo(int position) {
        int[] info = new int[3];
        int count = InputListener.rankThresholds.length;
        int segment = 0;
        for (int index = 0; index < count; index++) {
            if (position >= InputListener.rankThresholds[index]) {
                segment = index;
            }
        }
        info[0] = segment;
        if (segment < count - 1) {
            info[1] = InputListener.rankThresholds[segment + 1] - InputListener.rankThresholds[segment];
            info[2] = position - InputListener.rankThresholds[segment];
        } else {
            info[2] = 74;
            info[1] = 74;
        }
        return info;
    }

    // Executes the current step of the loading script; a step that is still pending is repeated.
    private static void runScriptStep() {
        scriptRunning = true;
        try {
            switch (GameScreen.loadCommands[loadStep]) {
                case 0:
                    freeResources();
                    break;
                case 1:
                    openPack("/2");
                    break;
                case 2:
                    openPack(resourceNames[GameScreen.currentLevel]);
                    break;
                case 6:
                    openPack("/21");
                    if (sprites[44] == null) {
                        sprites[44] = createSprite(44, 1, true, false);
                    }
                    break;
                case 7:
                    openPack("/3");
                    break;
                case 8:
                    openPack("/8");
                    break;
                case 20:
                    isSkipAllowed = false;
                    gotoFinal = false;
                    unlockMissingKeys();
                    processEntries();
                    if (isTestMode) {
                        overlay = null;
                        backBuffer = null;
                        // The 16 effect slots are cleared before the array itself is dropped.
                        for (int index = 0; index < 16; index++) {
                            effectParams[index] = null;
                        }
                        effectParams = null;
                        isTestMode = false;
                    }
                    break;
                case 21:
                    // All five sound channels, 0 to 4, are released before the sprite set.
                    AdpcmPlayer.releaseLayer(0);
                    AdpcmPlayer.releaseLayer(2);
                    AdpcmPlayer.releaseLayer(1);
                    AdpcmPlayer.releaseLayer(3);
                    AdpcmPlayer.releaseLayer(4);
                    releaseSpriteSet();
                    mapData = null;
                    break;
                case 22:
                    GameObject.resetAll();
                    GameObject.player = null;
                    GameObject.focusObject = null;
                    GameObject.selectedObject = null;
                    for (int index = 0; index < GameObject.objectLists.length; index++) {
                        GameObject.objectLists[index] = null;
                    }
                    for (int index = 0; index < GameObject.primaryList.length; index++) {
                        GameObject.primaryList[index] = null;
                    }
                    for (int index = 0; index < GameObject.secondaryList.length; index++) {
                        GameObject.secondaryList[index] = null;
                    }
                    channelTracks = null;
                    channelIds = null;
                    channelTimes = null;
                    trackOffsets = null;
                    for (int index = 0; index < activeObjects.length; index++) {
                        activeObjects[index] = null;
                    }
                    break;
                case 23:
                    clearCaches();
                    break;
                case 30:
                    loadTextTable("/EN", 0);
                    loadStringTable("/EN", 10);
                    break;
                case 31:
                    sprites[92] = buildSprite(1, 127, 0, 0, true, false, false, false, true);
                    break;
                case 32: {
                    short[] data = (short[]) loadObject(2);
                    sprites[92].setData(data);
                    break;
                }
                case 33:
                    freeResources();
                    break;
                case 34: {
                    openPack("/4");
                    byte[] bytes = loadBytes(0);
                    images[0] = ImageBuffer.createImage(bytes, 0, bytes.length);
                    freeResources();
                    PointerRouter.init(GameActivity.instance, GameScreen.instance, screenWidth, screenHeight);
                    break;
                }
                case 35: {
                    // hasBlood is true only when the property equals exactly "0". A missing
                    // property leaves it false.
                    String value = activity.getAppProperty("HAS-BLOOD");
                    if (value != null) {
                        hasBlood = value.compareTo("0") == 0;
                        break;
                    }
                    hasBlood = false;
                    break;
                }
                case 36:
                    // In advanced mode loading ends in state 11, otherwise in state 3.
                    if (firstRun) {
                        targetState = 11;
                        break;
                    }
                    targetState = 5;
                    targetState = 3;
                    break;
                case 37: {
                    loadTables("/6", 1, 0);
                    GameObject.loadTables();
                    GameObject.initTables();
                    break;
                }
                case 38:
                    loadSettings();
                    loadGuildData();
                    loadScoreData();
                    break;
                case 39:
                    openPack("/0");
                    AdpcmPlayer.init(53);
                    AdpcmPlayer.setVolume(100);
                    // All 53 sound slots set up by init(53) are marked.
                    for (int index = 0; index < 53; index++) {
                        markLoaded(index, 0);
                    }
                    break;
                case 40:
                    loadAnimation(0, true);
                    loadAnimation(1, true);
                    loadAnimation(2, true);
                    loadAnimation(4, true);
                    loadAnimation(3, true);
                    loadAnimation(5, true);
                    loadAnimation(6, true);
                    loadAnimation(7, true);
                    loadAnimation(8, true);
                    loadAnimation(9, true);
                    loadAnimation(10, true);
                    loadAnimation(11, true);
                    loadAnimation(12, true);
                    loadAnimation(23, true);
                    loadAnimation(24, true);
                    loadAnimation(13, true);
                    loadAnimation(14, true);
                    loadAnimation(15, true);
                    loadAnimation(16, true);
                    loadAnimation(17, true);
                    loadAnimation(18, true);
                    loadAnimation(19, true);
                    loadAnimation(20, true);
                    loadAnimation(21, true);
                    loadAnimation(22, true);
                    loadAnimation(25, true);
                    break;
                case 41:
                    createSprites();
                    showCursor();
                    break;
                case 42: {
                    int level = GameScreen.currentLevel;
                    byte[] scriptBytes = loadBytes(1);
                    byte[] mapBytes = loadBytes(0);
                    // levelData is set before parseKeyScript() runs. The level string table is
                    // numbered from 1, so level 0 loads table 1.
                    levelData = scriptBytes;
                    parseKeyScript();
                    loadLevelData(mapBytes);
                    StringBuffer buffer = new StringBuffer().append("/");
                    GameScreen engine = GameActivity.engine;
                    loadLevelStrings(buffer.append(getLanguageCode(languageIndex)).toString(), level + 1);
                    break;
                }
                case 46:
                    loadImages();
                    break;
                case 47: {
                    int[] params = {-10, 0, 0, -1, 768, 0};
                    GameObject.spawn(506, params);
                    GameObject.spawn(501, params);
                    GameObject.spawn(502, params);
                    GameObject.spawn(505, params);
                    GameObject.spawn(504, params);
                    GameObject.spawn(500, params);
                    // hasSpecialObject is cleared on other levels so a previous level's special
                    // object is not treated as present.
                    if (levelTypes[GameScreen.currentLevel] == 2) {
                        GameObject.secondPlayer = GameObject.spawn(520, params);
                        GameObject.useSecondPlayer = true;
                    } else {
                        GameObject.useSecondPlayer = false;
                    }
                    measureItems(levelData);
                    break;
                }
                case 49:
                    openPack("/23");
                    break;
                case 50: {
                    // Each level owns five consecutive entries in levelPaletteShifts and levelSpriteIds, so
                    // level 3, slot 2 is index 17. Slots 1 and 2 are always loaded with 1 << shift
                    // palettes. Slots 3 and 4 are optional, and -1 means none.
                    byte shift1 = levelPaletteShifts[GameScreen.currentLevel * 5 + 1];
                    sprites[96] = createSprite(levelSpriteIds[GameScreen.currentLevel * 5 + 1], 1 << shift1, false, false);
                    sprites[96].buildCache(shift1, 0, -1, false);
                    sprites[96].setPalette(shift1);
                    byte shift2 = levelPaletteShifts[GameScreen.currentLevel * 5 + 2];
                    sprites[97] = createSprite(levelSpriteIds[GameScreen.currentLevel * 5 + 2], 1 << shift2, false, false);
                    sprites[97].buildCache(shift2, 0, -1, false);
                    sprites[97].setPalette(shift2);
                    if (levelSpriteIds[GameScreen.currentLevel * 5 + 3] != -1) {
                        sprites[98] = createSprite(levelSpriteIds[GameScreen.currentLevel * 5 + 3], 1, false, false);
                        sprites[98].buildCache(0, 0, -1, false);
                    }
                    if (levelSpriteIds[GameScreen.currentLevel * 5 + 4] != -1) {
                        sprites[99] = createSprite(levelSpriteIds[GameScreen.currentLevel * 5 + 4], 1, false, false);
                        sprites[99].buildCache(0, 0, -1, false);
                    }
                    break;
                }
                case 51: {
                    openPack("/21");
                    if (sprites[84] == null) {
                        sprites[84] = createSprite(84, 1, true, true);
                    }
                    if (sprites[56] == null) {
                        sprites[56] = buildSprite(56, 1, 0, 0, true, false, false, false, true);
                    }
                    if (sprites[24] == null) {
                        sprites[24] = buildSprite(24, 1, 0, 0, true, false, false, false, true);
                    }
                    freeResources();
                    bossSprite = new AdpcmPlayer(sprites[24], 0, 0);
                    bossSprite.playAnimation(22, -1);
                    sprites[24].getFrameBounds(GameObject.rect, 51, 0, 0, 0, 0);
                    // The gauge spans from frame 51's left edge to five pixels past the last frame
                    // of animation 33. Its centre line sits five pixels above the middle of that
                    // frame: 100 and 140 give 115.
                    gaugeLeft = GameObject.rect[0];
                    int lastFrame = sprites[24].getFrameCount(33) - 1;
                    sprites[24].getAnimFrameBounds(GameObject.rect, 33, lastFrame, 0, 0, 0);
                    gaugeRight = GameObject.rect[2] + 5;
                    gaugeCenterY = (GameObject.rect[1] + GameObject.rect[3] >> 1) - 5;
                    int showTop;
                    int showMid;
                    int showBase;
                    if (GameScreen.currentLevel == 0) {
                        layoutBaseFrames();
                        layoutFrames(12);
                        layoutFrames(19);
                        showTop = 0;
                        showMid = 1;
                        showBase = 0;
                    } else if (GameScreen.currentLevel == 1) {
                        showTop = 0;
                        showMid = 1;
                        showBase = 1;
                    } else if (GameScreen.currentLevel == 4) {
                        showTop = 0;
                        showMid = 0;
                        showBase = 1;
                    } else if (GameScreen.currentLevel == 5) {
                        showTop = 1;
                        showMid = 0;
                        showBase = 0;
                    } else {
                        showTop = 0;
                        showMid = 0;
                        showBase = 0;
                    }
                    // Layouts run in the order base, 19, 12, and each flag selects one of them for
                    // this level.
                    if (showBase != 0) {
                        layoutBaseFrames();
                    }
                    if (showMid != 0) {
                        layoutFrames(19);
                    }
                    if (showTop != 0) {
                        layoutFrames(12);
                    }
                    break;
                }
                case 52:
                    // In test mode the level info and shared sprite cache are kept.
                    if (!isTestMode) {
                        resetLayers();
                        Sprite.freeShared(Sprite.sharedCache);
                    }
                    break;
                case 53:
                    // Type-2 levels load no level sprite here. Those are the levels that spawn the
                    // special object in step 47.
                    if (levelTypes[GameScreen.currentLevel] != 2) {
                        byte shift = levelPaletteShifts[GameScreen.currentLevel * 5];
                        levelSpriteId = levelSpriteIds[GameScreen.currentLevel * 5];
                        // The key packs the palette shift above the sprite id, so a loaded sprite is reused.
                        boolean reuse = loadedSpriteKey != -1 && sprites[levelSpriteId] != null && loadedSpriteKey == levelSpriteId + (shift << 8);
                        if (!reuse) {
                            sprites[levelSpriteId] = createSprite(levelSpriteId, 1 << shift, true, true);
                            sprites[levelSpriteId].setPalette(shift);
                            loadedSpriteKey = (shift << 8) + levelSpriteId;
                        }
                        int[] bounds = new int[4];
                        sprites[levelSpriteId].getFrameBounds(bounds, 0, 0, 0, 0, 0);
                        // fontSize is taken from the width field of frame 0's bounds.
                        fontSize = bounds[2];
                        // Overlay sprites exist only on levels 0, 1, 4 and 7. Level 7 uses only
                        // the third overlay, with two palettes and palette 1 selected.
                        if (GameScreen.currentLevel != 0 && GameScreen.currentLevel != 1 && GameScreen.currentLevel != 4 && GameScreen.currentLevel != 7) {
                            break;
                        }
                        if (GameScreen.currentLevel == 7) {
                            thirdOverlaySprite = 83;
                            sprites[thirdOverlaySprite] = createSprite(thirdOverlaySprite, 2, true, true);
                            sprites[thirdOverlaySprite].setPalette(1);
                            break;
                        }
                        firstOverlaySprite = 77;
                        sprites[firstOverlaySprite] = createSprite(firstOverlaySprite, 1, true, true);
                        sprites[firstOverlaySprite].setPalette(0);
                        secondOverlaySprite = 82;
                        sprites[secondOverlaySprite] = createSprite(secondOverlaySprite, 1, true, true);
                        sprites[secondOverlaySprite].setPalette(0);
                        thirdOverlaySprite = 83;
                        sprites[thirdOverlaySprite] = createSprite(thirdOverlaySprite, 1, true, true);
                        sprites[thirdOverlaySprite].setPalette(0);
                    }
                    break;
                case 54: {
                    byte[] bytes;
                    if (sprites[9] != null) {
                        // Each data slot has a hasBlood variant: 8/5, 9/6 and 10/7 for sprite 9,
                        // and 3/1 and 4/2 for sprite 0. Sprite 9 is optional, and slots 1 and 2
                        // are filled only on levels 0, 1, 4 and 9.
                        if (hasBlood) {
                            bytes = loadBytes(8);
                        } else {
                            bytes = loadBytes(5);
                        }
                        sprites[9].loadPalette(0, bytes);
                        if (GameScreen.currentLevel == 0 || GameScreen.currentLevel == 1 || GameScreen.currentLevel == 4 || GameScreen.currentLevel == 9) {
                            if (hasBlood) {
                                bytes = loadBytes(9);
                            } else {
                                bytes = loadBytes(6);
                            }
                            sprites[9].loadPalette(1, bytes);
                            if (hasBlood) {
                                bytes = loadBytes(10);
                            } else {
                                bytes = loadBytes(7);
                            }
                            sprites[9].loadPalette(2, bytes);
                        }
                        bytes = loadBytes(11);
                        sprites[9].loadPalette(3, bytes);
                    }
                    bytes = loadBytes(0);
                    sprites[0].loadPalette(0, bytes);
                    if (hasBlood) {
                        bytes = loadBytes(3);
                        sprites[0].loadPalette(1, bytes);
                        bytes = loadBytes(4);
                        sprites[0].loadPalette(2, bytes);
                        break;
                    }
                    bytes = loadBytes(1);
                    sprites[0].loadPalette(1, bytes);
                    bytes = loadBytes(2);
                    sprites[0].loadPalette(2, bytes);
                    break;
                }
                case 55:
                    // Only slots 1 to 6 of sprites[92] are touched. Slot 0 stays cached.
                    for (int index = 0; index < 7; index++) {
                        if (index != 0) {
                            sprites[92].dropCache(index);
                        }
                    }
                    break;
                case 56:
                    for (int index = 0; index < 7; index++) {
                        if (index != 0) {
                            sprites[92].buildCache(index, 0, -1, -1);
                        }
                    }
                    break;
                case 90:
                    if (GameScreen.currentLevel != 9) {
                        cursorActor = null;
                        menuAnimations = null;
                        cursorObjects = null;
                        // Outside level 9, only spriteTable entries 1, 6, 7 and 10 survive, and
                        // entry 1 is reset to animation 0.
                        for (int index = 0; index < 13; index++) {
                            if (index != 1 && index != 10 && index != 6 && index != 7) {
                                spriteTable[index] = null;
                            }
                        }
                        spriteTable[1].freeCache(0, -1);
                    }
                    break;
                case 140:
                    if (!subStepMode) {
                        subStepMode = true;
                        int count = 0;
                        // The sprite request count is the number of the 101 sprite flags with bit
                        // 0 set.
                        for (int i = 0; i < 101; i++) {
                            if ((spriteFlags[i] & 1) != 0) {
                                count++;
                            }
                        }
                        loadSubStepCount = count;
                        new StringBuffer().append("[0/").append(loadSubStepCount).append("] - EXECUTE SPRITE REQUESTS");
                    }
                    subStepMode = hasValidEntry();
                    break;
                case 141:
                    if (!subStepMode) {
                        subStepMode = true;
                        loadSubStepCount = countSetFlags();
                        new StringBuffer().append("[0/").append(loadSubStepCount).append("] - EXECUTE SOUND REQUESTS");
                    }
                    subStepMode = hasValidTrack();
                    break;
                case 205:
                    loadPalette(0);
                    break;
                case 206:
                    loadPalette(1);
                    break;
                case 207:
                    loadPalette(2);
                    break;
                case 208:
                    loadPalette(3);
                    break;
                default:
                    break;
            }
        } catch (Exception exc) {
        }
        // Steps 140 and 141 keep subStepMode true while their requests remain, so the same step
        // runs again next call and loadSubStep counts the repeats. Any other step advances
        // loadStep, even one that threw, because the exception is swallowed above.
        if (!loadingDone) {
            if (subStepMode) {
                loadSubStep++;
                return;
            }
            loadStep++;
            loadSubStep = 0;
            if (loadStep >= loadStepCount) {
                loadingDone = true;
            }
        }
    }

    /**
     * Phase 0 loads the screen's sprites and resets its flags, 1 updates, 2 draws and 3 tears
     * down.
     */
    private static void updatePhase(int phase) {
        if (phase == 0) {
            setSoftKeyLabels(-1, -1, true);
            openPack("/3");
            if (spriteTable[4] == null) {
                spriteTable[4] = createSprite(4, 1, true, true);
            }
            if (spriteTable[5] == null) {
                spriteTable[5] = createSprite(5, 1, true, true);
            }
            freeResources();
            resetCounters();
            bannerShown = false;
            gridScanned = false;
            if (!bonusDone) {
                openPack("/21");
                if (sprites[56] == null) {
                    sprites[56] = buildSprite(56, 1, 0, 0, true, false, false, false, true);
                }
                if (sprites[24] == null) {
                    sprites[24] = buildSprite(24, 1, 0, 0, true, false, false, false, true);
                }
                freeResources();
            }
        }
        if (phase == 3) {
            spriteTable[4] = null;
            spriteTable[5] = null;
            revealStep = 0;
            GameScreen.displayedBar = 0;
            barProgress = 0;
            applyEvents();
            saveGuildData();
            currentSprite = null;
        }
        if (phase == 1) {
            int key = findFirstNegativeFlag();
            // While the bonus page is shown, nothing else updates. The page closes once
            // dialogTextIndex reaches dialogTextCount.
            if (bannerShown) {
                setSoftKeyLabels(-1, 1, true);
                if (isFlagOne(11) || isFlagOne(18) || isFlagOne(5)) {
                    queueSound(24);
                    advancePage();
                }
                if (dialogTextIndex == dialogTextCount) {
                    bannerShown = false;
                    setSoftKeyLabels(2, -1, true);
                }
                needsRedraw = true;
                return;
            }
            // Each 50 units of stateMillis above 700 is one percent, so stateMillis 5700 gives 100.
            // Values of 100 or less fill the bar, and the first value above 100 picks an outcome
            // once.
            int percent = (stateMillis - 700) / 50;
            if ((key == 19 || pressedKey == backCommand) && percent > 100) {
                queueSound(45);
                showingDetails = false;
                pendingAction = 4;
                targetState = 24;
                if (pendingAction == 2) {
                    GameScreen.transitionPhase = 3;
                } else {
                    GameScreen.transitionPhase = 2;
                    GameScreen.transitionTimer = 700;
                }
            }
            if (percent <= 100) {
                playerTag = (byte) percent;
            } else if (playerTag != 110 && playerTag != 105) {
                // A higher computeProgress() makes outcome 105 more likely. 110 and 105 are
                // outcome codes above any percentage, so this branch never runs twice.
                if (randomInRange(0, 100) <= 100 - computeProgress()) {
                    queueSound(53);
                    playerTag = 110;
                } else {
                    queueSound(32);
                    playerTag = 105;
                    GameScreen.transitionPhase = 2;
                    GameScreen.transitionTimer = 700;
                    // Grid marks start at byte 240 with eight slots per group, so group 2, entry 3
                    // sets byte 259.
                    gridData[(selectedCategory << 3) + 240 + detailPage] = 1;
                }
                setSoftKeyLabels(2, -1, true);
            }
            // revealStep steps 0 to 4. It becomes 1 when a phase-2 transition ends, then the bar
            // grows 60 per frame to 410 and a new fade starts (2). At the end of that fade it
            // resets (3), waits for fade level 700 (4), then fills the event bars.
            if (revealStep == 1) {
                GameScreen.displayedBar += 60;
                if (GameScreen.displayedBar > 410) {
                    GameScreen.displayedBar = 410;
                    if (frameCounter > 20) {
                        revealStep = 2;
                        GameScreen.transitionPhase = 2;
                        GameScreen.transitionTimer = 700;
                    }
                }
            }
            if (revealStep == 3 && GameScreen.transitionTimer == 700) {
                revealStep = 4;
                frameCounter = 0;
            }
            if (revealStep == 4) {
                short limit = InputListener.stageTable[selectedCategory][(detailPage << 2) + 2];
                int length = GameScreen.eventTable.length;
                // eventTable holds records of four ints. Each active record (first int non-zero)
                // gains 5 at index + 2 per frame until the shared barProgress reaches the stage
                // limit.
                for (int index = 0; index < length; index += 4) {
                    if (GameScreen.eventTable[index] != 0) {
                        barProgress += 5;
                        if (barProgress >= limit) {
                            // The entry that reaches the limit gets only the remaining share. With
                            // limit 12 and barProgress at 10, progress becomes 15, the entry gets
                            // 12 - 15 + 5 = 2, and barProgress is clamped to 12.
                            GameScreen.eventTable[index + 2] = GameScreen.eventTable[index + 2] + (limit - barProgress + 5);
                            barProgress = limit;
                            break;
                        }
                        GameScreen.eventTable[index + 2] = GameScreen.eventTable[index + 2] + 5;
                    }
                }
                if (barProgress >= InputListener.stageTable[selectedCategory][(detailPage << 2) + 2] && !gridScanned) {
                    applyEvents();
                    saveGuildData();
                    // Sums the rank reached by every filled grid entry.
                    int total = 0;
                    // Grid entries are eight bytes each, and the last 24 bytes are not scanned. An
                    // entry counts when its leading int is non-zero, and its rank is the number of
                    // thresholds its short at offset + 5 reaches, from 0 up to
                    // rankThresholds.length.
                    for (int offset = 0; offset < gridData.length - 24; offset += 8) {
                        if (readInt(gridData, offset) != 0) {
                            short value = readShort(gridData, offset + 5);
                            int thresholdCount = InputListener.rankThresholds.length;
                            int rank = 0;
                            for (int i = 0; i < thresholdCount; i++) {
                                if (value >= InputListener.rankThresholds[i]) {
                                    rank = i + 1;
                                }
                            }
                            total += rank;
                        }
                    }
                    // The bonus is granted at most once: bonusDone is saved with the settings, and
                    // gridScanned stops a rescan until phase 0 resets it.
                    if (total >= 50 && !bonusDone && !bannerShown) {
                        bonusDone = true;
                        saveSettings();
                        bannerShown = true;
                        loadDialog(0, 157, 157);
                        if (touchMenu != null) {
                            touchMenu.setButton(5, 0, 0, CameraOffsets.SCREEN_WIDTH, CameraOffsets.SCREEN_HEIGHT, 0);
                        }
                    }
                    gridScanned = true;
                }
            }
            int prevPhase = GameScreen.transitionPhase;
            boolean finished = updateTransition(frameTime);
            updateFade(true);
            if (finished) {
                needsRedraw = true;
                if (GameScreen.transitionPhase == 3) {
                    processCommand(pendingAction, targetState, loadCommands);
                }
            }
            // These checks compare with the phase saved before updateTransition, so they fire only
            // on the frame a phase-2 transition ends.
            if (prevPhase == 2 && GameScreen.transitionPhase != 2 && revealStep == 0) {
                revealStep = 1;
                frameCounter = 0;
            }
            if (prevPhase == 2 && GameScreen.transitionPhase != 2 && revealStep == 2) {
                revealStep = 3;
                GameScreen.transitionPhase = 0;
                GameScreen.transitionTimer = 0;
            }
            needsRedraw = true;
        }
        if (phase == 2) {
            int prevPhase = GameScreen.transitionPhase;
            int prevFade = GameScreen.transitionTimer;
            // Static parts are drawn with the transition forced to phase 3 and fade level 700,
            // then the real values are restored so the animated parts below use them.
            GameScreen.transitionPhase = 3;
            GameScreen.transitionTimer = 700;
            drawLayoutRecords(1, 8, 0, 0);
            drawLayoutRecords(2, 9, 22, 0);
            drawElements(4, 9, 1);
            drawLayoutRecords(InputListener.stageTable[selectedCategory][detailPage << 2], 9, 7, 0);
            drawElements(1, 11, 0);
            drawLayoutRecords(1, 11, 6, 0);
            if (playerTag == 105) {
                drawLayoutRecords(1, 11, 6, 2);
            }
            GameScreen.transitionPhase = prevPhase;
            GameScreen.transitionTimer = prevFade;
            short srcX = animFrames[11][6][2];
            short srcY = animFrames[11][6][3];
            if (revealStep != 2) {
                prevPhase = GameScreen.transitionPhase;
                prevFade = GameScreen.transitionTimer;
                GameScreen.transitionPhase = 3;
                GameScreen.transitionTimer = 700;
            }
            if (playerTag <= 100) {
                // The bar width scales the percentage to 410 pixels, so playerTag 50 gives a clip
                // 205 wide and 40 high. The clip is reset to the full screen right after.
                int w = playerTag * 410 / 100;
                setClip(graphics, srcX, srcY, w, 40);
                drawLayoutRecords(1, 11, 6, 1);
                setClip(graphics, 0, 0, CameraOffsets.SCREEN_WIDTH, CameraOffsets.SCREEN_HEIGHT);
            } else if (playerTag == 110) {
                drawLayoutRecords(1, 11, 6, 3);
                drawLayoutRecords(1, 11, 8, 0);
            } else if (playerTag == 105 && revealStep != 0) {
                if (revealStep == 3 || revealStep == 4) {
                    GameScreen.transitionTimer = 0;
                }
                // The reveal grows from the screen centre: a barWidth of 120 clips from
                // SCREEN_CENTER_X - 60 for 120 pixels.
                int x = CameraOffsets.SCREEN_CENTER_X - GameScreen.displayedBar / 2;
                int barW = GameScreen.displayedBar;
                setClip(graphics, x, 0, barW, CameraOffsets.SCREEN_HEIGHT);
                drawLayoutRecords(1, 11, 7, 0);
                setClip(graphics, 0, 0, CameraOffsets.SCREEN_WIDTH, CameraOffsets.SCREEN_HEIGHT);
            }
            GameScreen.transitionPhase = prevPhase;
            GameScreen.transitionTimer = prevFade;
            if ((playerTag != 105 || revealStep == 0 && GameScreen.transitionTimer != 0 || revealStep == 3 || revealStep == 4) && playerTag != 110) {
                drawItemListShort(GameScreen.eventTable, 11, 1, -1, true, false, false, 2);
            }
            if (bannerShown) {
                drawPage();
            }
            needsRedraw = false;
        }
    }

    /**
     * Overlay ids are reset to -1 so a second call clears nothing more. loadedSpriteKey -1 forces
     * step 53 to create the level sprite again.
     */
    private static void clearCaches() {
        if (levelSpriteId >= 0) {
            sprites[levelSpriteId] = null;
        }
        if (firstOverlaySprite > 0) {
            sprites[firstOverlaySprite] = null;
            firstOverlaySprite = -1;
            firstOverlayFrame = 0;
        }
        if (secondOverlaySprite > 0) {
            sprites[secondOverlaySprite] = null;
            secondOverlaySprite = -1;
            secondOverlayFrame = 0;
        }
        if (thirdOverlaySprite > 0) {
            sprites[thirdOverlaySprite] = null;
            thirdOverlaySprite = -1;
        }
        loadedSpriteKey = -1;
        System.gc();
    }

    /**
     * Mission picker. Left and right move missionIndex with wrap-around, and confirm leads to
     * state 13. Wrapping assumes missionCount is at least 1.
     */
    private static void updateStagePicker(int phase) {
        if (phase == 0) {
            setSoftKeyLabels(2, -1, false);
            menuAnimStep = 1;
            menuAnimTime = 0;
            missionIndex = 0;
            needsRedraw = true;
            cursorObjects[0] = new AdpcmPlayer(spriteTable[1], 0, 0);
            cursorObjects[0].playAnimation(35, -1);
            cursorObjects[1] = new AdpcmPlayer(spriteTable[1], 0, 0);
            cursorObjects[1].playAnimation(36, -1);
        }
        if (phase == 1) {
            int key = findFirstNegativeFlag();
            // While a transition is pending (state 4), input is dropped so a held key cannot
            // confirm twice or move the cursor mid-fade.
            if (pendingAction == 4) {
                pressedKey = 0;
                key = -1;
            }
            if (key == 3 || key == 10) {
                queueSound(23);
                missionIndex--;
                if (missionIndex < 0) {
                    // Stepping back from the first entry wraps to the last. Stepping forward from
                    // the last wraps to 0.
                    missionIndex = missionCount - 1;
                }
            } else if (key == 4 || key == 12) {
                queueSound(23);
                missionIndex++;
                if (missionIndex > missionCount - 1) {
                    missionIndex = 0;
                }
            } else if (key == 19 || pressedKey == backCommand) {
                queueSound(45);
                pendingAction = 4;
                targetState = 13;
            }
            updateFade(true);
            needsRedraw = true;
        }
        if (phase == 2) {
            if (needsRedraw || forceRedraw) {
                spriteTable[1].paintFrame(graphics, 118, 0, 0, 0, 0, 0);
                updateCursor();
                drawCommands(23);
                drawNamedString(117, 23, animFrames[23][6], 0, 0);
                // Missions 5 and 6 use clips 121 and 125. Every other mission uses 109 plus its
                // index, so mission 2 shows clip 111.
                if (missionIndex == 5) {
                    drawNamedString(121, 23, animFrames[23][5], 0, 0);
                } else if (missionIndex == 6) {
                    drawNamedString(125, 23, animFrames[23][5], 0, 0);
                } else {
                    drawNamedString(missionIndex + 109, 23, animFrames[23][5], 0, 0);
                }
                // Shown 1-based: missionIndex 0 is drawn as "1".
                drawLayoutText((new StringBuffer()).append("").append(missionIndex + 1).toString(), animFrames[23][8], 0, 0, -1);
                touchMenu.paintButton(graphics, 4);
                touchMenu.paintButton(graphics, 6);
                needsRedraw = true;
            }
        }
    }

    /**
     * Drops sprites 96 to 100 and hints a collection. Anything that reads these slots afterwards
     * must reload them first.
     */
    private static void releaseSpriteSet() {
        sprites[96] = null;
        sprites[97] = null;
        sprites[98] = null;
        sprites[99] = null;
        sprites[100] = null;
        System.gc();
    }

    /**
     * Chapter picker. It works like updateStagePicker but wraps on chapterCount and draws clip 102
     * plus chapterIndex.
     */
    private static void updateRoundPicker(int phase) {
        if (phase == 0) {
            setSoftKeyLabels(2, -1, false);
            menuAnimStep = 1;
            menuAnimTime = 0;
            chapterIndex = 0;
            needsRedraw = true;
            cursorObjects[0] = new AdpcmPlayer(spriteTable[1], 0, 0);
            cursorObjects[0].playAnimation(35, -1);
            cursorObjects[1] = new AdpcmPlayer(spriteTable[1], 0, 0);
            cursorObjects[1].playAnimation(36, -1);
        }
        if (phase == 1) {
            int key = findFirstNegativeFlag();
            if (pendingAction == 4) {
                pressedKey = 0;
                key = -1;
            }
            if (key == 3 || key == 10) {
                queueSound(23);
                chapterIndex--;
                if (chapterIndex < 0) {
                    chapterIndex = chapterCount - 1;
                }
            } else if (key == 4 || key == 12) {
                queueSound(23);
                chapterIndex++;
                if (chapterIndex > chapterCount - 1) {
                    chapterIndex = 0;
                }
            } else if (key == 19 || pressedKey == backCommand) {
                queueSound(45);
                pendingAction = 4;
                targetState = 13;
            }
            updateFade(true);
            needsRedraw = true;
        }
        if (phase == 2) {
            if (needsRedraw || forceRedraw) {
                spriteTable[1].paintFrame(graphics, 118, 0, 0, 0, 0, 0);
                updateCursor();
                drawCommands(23);
                drawNamedString(57, 23, animFrames[23][6], 0, 0);
                drawNamedString(chapterIndex + 102, 23, animFrames[23][5], 0, 0);
                drawLayoutText((new StringBuffer()).append("").append(chapterIndex + 1).toString(), animFrames[23][8], 0, 0, -1);
                touchMenu.paintButton(graphics, 4);
                touchMenu.paintButton(graphics, 6);
                needsRedraw = true;
            }
        }
    }

    /**
     * Record pages. Each page shows 9 rows from scoreData, left and right flip pages with wrap,
     * and confirm goes to state 6.
     */
    private static void updateRowMenu(int phase) {
        if (phase == 0) {
            setSoftKeyLabels(2, -1, false);
            menuAnimStep = 1;
            menuAnimTime = 0;
            needsRedraw = true;
            recordPage = 0;
            cursorObjects[0] = new AdpcmPlayer(spriteTable[1], 0, 0);
            cursorObjects[0].playAnimation(35, -1);
            cursorObjects[1] = new AdpcmPlayer(spriteTable[1], 0, 0);
            cursorObjects[1].playAnimation(36, -1);
        }
        if (phase == 1) {
            int key = findFirstNegativeFlag();
            if (pendingAction == 4) {
                key = -1;
                pressedKey = 0;
            }
            if (key == 3 || key == 10) {
                queueSound(23);
                recordPage--;
                if (recordPage < 0) {
                    recordPage = recordPageCount - 1;
                }
            } else if (key == 4 || key == 12) {
                queueSound(23);
                recordPage++;
                if (recordPage > recordPageCount - 1) {
                    recordPage = 0;
                }
            } else if (key == 19 || pressedKey == backCommand) {
                queueSound(45);
                pendingAction = 4;
                targetState = 6;
            }
            updateFade(true);
            needsRedraw = true;
        }
        if (phase == 2) {
            if (needsRedraw || forceRedraw) {
                spriteTable[1].paintFrame(graphics, 118, 0, 0, 0, 0, 0);
                updateCursor();
                drawCommands(24);
                drawNamedString(recordPage + 25, 24, animFrames[24][5], 0, 0);
                drawNamedString(120, 24, animFrames[24][8], 0, 0);
                drawNamedString(101, 24, animFrames[24][9], 0, 0);
                drawNamedString(82, 24, animFrames[24][10], 0, 0);
                short scoreX = animFrames[24][9][2];
                short rankX = animFrames[24][10][2];
                short scoreWidth = animFrames[24][9][5];
                short scoreHeight = animFrames[24][9][6];
                short rankWidth = animFrames[24][10][5];
                short rankHeight = animFrames[24][10][6];
                short verticalAlign = animFrames[24][11][10];
                short horizontalAlign = animFrames[24][11][9];
                short palette = animFrames[24][11][8];
                // each page holds 9 records of 3 bytes: a score (short) and a rank (byte)
                int pageOffset = recordPage * 27;
                for (int row = 0; row < 9; row++) {
                    drawNamedString(row + 40, 24, animFrames[24][row + 11], 0, 0);
                    short y = animFrames[24][row + 11][3];
                    short score = readShort(scoreData, row * 3 + pageOffset);
                    byte rank = scoreData[row * 3 + pageOffset + 2];
                    // A score or rank of -1 marks an empty slot, which resetRecordBuffer writes.
                    // Such a row shows "-" in both columns.
                    if (score == -1 || rank == -1) {
                        drawTextAligned("-", scoreX, y, scoreWidth, scoreHeight, verticalAlign, horizontalAlign, palette);
                        drawTextAligned("-", rankX, y, rankWidth, rankHeight, verticalAlign, horizontalAlign, palette);
                        continue;
                    }
                    String scoreStr = (new StringBuffer()).append("").append(score).toString();
                    // Scores of 1000 and up get string 122 inserted after the first digit, so 1234
                    // becomes "1" + separator + "234". This is skipped when that string is null.
                    if (score >= 1000 && getString(122) != null) {
                        scoreStr = (new StringBuffer()).append(scoreStr.substring(0, 1)).append(getString(122)).append(scoreStr.substring(1, 4)).toString();
                    }
                    drawTextAligned(scoreStr, scoreX, y, scoreWidth, scoreHeight, verticalAlign, horizontalAlign, palette);
                    // Rank 5 prints "S". Other ranks count down from 'E', so 0 is "E", 1 is "D"
                    // and 4 is "A".
                    String rankStr = rank == 5 ? "S" : (new StringBuffer()).append("").append((char) (69 - rank)).toString();
                    drawTextAligned(rankStr, rankX, y, rankWidth, rankHeight, verticalAlign, horizontalAlign, palette);
                }
                touchMenu.paintButton(graphics, 4);
                touchMenu.paintButton(graphics, 6);
                needsRedraw = true;
            }
        }
    }

    /**
     * Loads entries in order and stops at the first failed load or when none remain. It returns
     * true only when a load failed while a later entry still exists. It returns false when there
     * are no entries or every load succeeded.
     */
    private static boolean hasValidEntry() {
        int i = nextResourceIndex(0);
        boolean done = (i == -1);
        // keeps loading while each load succeeds and entries remain
        while (!done) {
            boolean loaded = !done && loadResource(i);
            i++;
            i = nextResourceIndex(i);
            if (!(loaded && i != -1)) {
                done = true;
            }
        }
        return (i >= 0);
    }

    /**
     * Loads every entry reported by nextResourceIndex and ignores each result.
     */
    private static void processEntries() {
        int i = nextResourceIndex(0);
        while (i != -1) {
            loadResource(i);
            i = nextResourceIndex(i);
        }
    }

    /**
     * Scrolling item menu over menuItems. Selecting an item whose flag is 117 goes to state 18,
     * flag 57 goes to state 19, and cancel goes to state 20.
     */
    private void updateMenuList(int phase) {
        if (phase == 0) {
            setItemList(16, helpMenuItems, 5);
            setSoftKeyLabels(2, 0, false);
            menuAnimStep = 1;
            menuAnimTime = 0;
            needsRedraw = true;
            initLayers(22, helpMenuItems.length);
        }
        if (phase == 3) {
            // On phase 3 the current selection is kept in slot 17 of savedSelections.
            savedSelections[17] = selectedItem;
        }
        if (phase == 1) {
            updateMenuInput();
            int key = findFirstNegativeFlag();
            if (pendingAction == 4) {
                key = -1;
                pressedKey = 0;
            }
            if (key == 18 || key == 5 || key == 11) {
                queueSound(24);
                inputDelay = 47;
                // Only the low 28 bits of the item flag are compared. The top four bits are
                // ignored.
                if ((itemFlags[selectedItem] & 0xfffffff) == 117) {
                    pendingAction = 4;
                    targetState = 18;
                }
                if ((itemFlags[selectedItem] & 0xfffffff) == 57) {
                    pendingAction = 4;
                    targetState = 19;
                }
            } else if (key == 19 || pressedKey == backCommand) {
                queueSound(45);
                pendingAction = 4;
                targetState = 20;
            }
            updateFade(true);
            needsRedraw = true;
        }
        if (phase == 2) {
            if (needsRedraw || forceRedraw) {
                GameObject.render(0);
                drawMenu(56);
                needsRedraw = false;
            }
        }
    }

    /**
     * For each of the 91 keys, setSpriteFlag is called when neither bit 0x40 nor bit 0x04 is set
     * in its resource flag.
     */
    private static void unlockMissingKeys() {
        for (int i = 0; i < 91; i++) {
            if ((spriteFlags[i] & 0x44) == 0) {
                setSpriteFlag(i, 65535, 1, 0);
            }
        }
    }

    /**
     * Same input handling as updateRoundPicker, but confirm goes to state 17. Drawing skips the
     * background frame and the cursor update.
     */
    private static void updateCounterPicker(int phase) {
        if (phase == 0) {
            setSoftKeyLabels(2, -1, false);
            menuAnimStep = 1;
            menuAnimTime = 0;
            chapterIndex = 0;
            needsRedraw = true;
            cursorObjects[0] = new AdpcmPlayer(spriteTable[1], 0, 0);
            cursorObjects[0].playAnimation(35, -1);
            cursorObjects[1] = new AdpcmPlayer(spriteTable[1], 0, 0);
            cursorObjects[1].playAnimation(36, -1);
        }
        if (phase == 1) {
            int key = findFirstNegativeFlag();
            if (pendingAction == 4) {
                pressedKey = 0;
                key = -1;
            }
            if (key == 3 || key == 10) {
                queueSound(23);
                chapterIndex--;
                if (chapterIndex < 0) {
                    chapterIndex = chapterCount - 1;
                }
            } else if (key == 4 || key == 12) {
                queueSound(23);
                chapterIndex++;
                if (chapterIndex > chapterCount - 1) {
                    chapterIndex = 0;
                }
            } else if (key == 19 || pressedKey == backCommand) {
                queueSound(45);
                pendingAction = 4;
                targetState = 17;
            }
            updateFade(true);
            needsRedraw = true;
        }
        if (phase == 2) {
            if (needsRedraw || forceRedraw) {
                drawCommands(23);
                drawNamedString(57, 23, animFrames[23][6], 0, 0);
                drawNamedString(chapterIndex + 102, 23, animFrames[23][5], 0, 0);
                drawLayoutText((new StringBuffer()).append("").append(chapterIndex + 1).toString(), animFrames[23][8], 0, 0, -1);
                touchMenu.paintButton(graphics, 4);
                touchMenu.paintButton(graphics, 6);
                needsRedraw = true;
            }
        }
    }

    /**
     * Builds neededSprites (91 slots) from the level script. Sprites the script does not need are
     * flagged, the remaining needed entries are loaded, and any slot whose sprite is already
     * present is cleared.
     */
    private static void parseKeyScript() {
        for (int i = 0; i < 91; i++) {
            neededSprites[i] = 0;
        }
        int pos = 0;
        // each script command: opcode byte, 6 header bytes, parameter count, then 2-byte parameters
        while (pos < levelData.length) {
            int opcode = levelData[pos] & 255;
            pos++;
            // The count byte sits 7 bytes after the opcode. A command with 2 parameters therefore
            // spans 1 + 6 + 1 + 4 = 12 bytes.
            int countPos = pos + 2 + 2 + 2;
            int paramCount = levelData[countPos] & 255;
            short objectRef = 0;
            short hitCount = 0;
            short actorRef = -1;
            pos = countPos + 1;
            short rewardKind = 0;
            short propRef = 0;
            // Parameters are numbered from 3, so parameter 6 is the fourth one, read 6 bytes after
            // the count byte.
            for (int i = 3; i < paramCount + 3; i++) {
                if (opcode != 40 || i != 13) {
                    if (opcode == 26 && i == 6) {
                        actorRef = readShort(levelData, pos);
                    } else if (opcode == 38 && i == 11) {
                        hitCount = readShort(levelData, pos);
                    } else if (opcode == 55 && i == 6) {
                        objectRef = readShort(levelData, pos);
                    } else if (opcode == 85 && i == 6) {
                        propRef = readShort(levelData, pos);
                    } else if (opcode == 59 && i == 7) {
                        rewardKind = readShort(levelData, pos);
                    }
                }
                pos += 2;
            }
            if (opcode == 26 && actorRef >= 0) {
                // Resource ids taken from the GameObject tables must be below 91, or this index
                // goes out of range.
                neededSprites[GameObject.actorResourceIds[actorRef]] = 1;
            } else if (opcode == 55 && objectRef >= 0) {
                neededSprites[GameObject.objectResourceIds[objectRef]] = 1;
            } else if (opcode == 38 && hitCount > 0) {
                neededSprites[5] = 1;
            } else if (opcode == 85) {
                neededSprites[GameObject.propResourceIds[propRef]] = 1;
            } else if (opcode == 59) {
                // Opcode 59 uses its table entry only when the reward kind is 0. Any other kind
                // marks key 86 instead.
                if (rewardKind == 0) {
                    neededSprites[Resettable.OPCODE_RESOURCES[opcode]] = 1;
                } else {
                    neededSprites[86] = 1;
                }
            } else if (opcode < Resettable.OPCODE_RESOURCES.length && Resettable.OPCODE_RESOURCES[opcode] != -1) {
                neededSprites[Resettable.OPCODE_RESOURCES[opcode]] = 1;
                if (opcode == 48) {
                    neededSprites[48] = 1;
                } else if (opcode == 83) {
                    neededSprites[48] = 1;
                    neededSprites[70] = 1;
                } else if (opcode == 39) {
                    neededSprites[55] = 1;
                } else if (opcode == 81) {
                    neededSprites[65] = 1;
                } else if (opcode == 50 || opcode == 44) {
                    neededSprites[80] = 1;
                }
            }
        }
        if (currentLevel == 9) {
            neededSprites[55] = 1;
        }
        // This pass sees only keys the script referenced. The fixed keys added below come later,
        // so a loaded sprite for one of them is still flagged here if the script does not use it.
        for (int i = 0; i < 91; i++) {
            if (neededSprites[i] == 0 && sprites[i] != null) {
                setSpriteFlag(i, 65535, 1, 0);
            }
        }
        neededSprites[38] = 1;
        neededSprites[6] = 1;
        neededSprites[52] = 1;
        neededSprites[30] = 1;
        neededSprites[22] = 1;
        neededSprites[72] = 1;
        neededSprites[81] = 1;
        neededSprites[74] = 1;
        neededSprites[5] = 1;
        neededSprites[12] = 1;
        neededSprites[19] = 1;
        neededSprites[21] = 1;
        neededSprites[22] = 1;
        neededSprites[23] = 1;
        neededSprites[24] = 1;
        neededSprites[26] = 1;
        neededSprites[89] = 1;
        neededSprites[35] = 1;
        // Keys 34 and 35 are enabled together.
        neededSprites[34] = neededSprites[35];
        neededSprites[56] = 1;
        if (hasBlood) {
            neededSprites[64] = 1;
        }
        if (levelTypes[currentLevel] == 2) {
            neededSprites[47] = 1;
            neededSprites[41] = 1;
            neededSprites[53] = 1;
            neededSprites[55] = 1;
        }
        processEntries();
        // Keys whose sprite is already present are cleared, so a 1 left here means the sprite is
        // still absent: it is requested, and load step 140 loads it.
        for (int i = 0; i < 91; i++) {
            if (neededSprites[i] == 1 && sprites[i] != null) {
                neededSprites[i] = 0;
            }
            if (neededSprites[i] == 1) {
                setSpriteFlag(i, 1, 0, 0);
            }
        }
    }

    private static void updateTimePicker(int phase) {
        if (phase == 0) {
            setSoftKeyLabels(2, -1, false);
            menuAnimStep = 1;
            menuAnimTime = 0;
            missionIndex = 0;
            needsRedraw = true;
            cursorObjects[0] = new AdpcmPlayer(spriteTable[1], 0, 0);
            cursorObjects[0].playAnimation(35, -1);
            cursorObjects[1] = new AdpcmPlayer(spriteTable[1], 0, 0);
            cursorObjects[1].playAnimation(36, -1);
        }
        if (phase == 1) {
            int key = findFirstNegativeFlag();
            if (pendingAction == 4) {
                pressedKey = 0;
                key = -1;
            }
            if (key == 3 || key == 10) {
                queueSound(23);
                missionIndex--;
                if (missionIndex < 0) {
                    missionIndex = missionCount - 1;
                }
            } else if (key == 4 || key == 12) {
                queueSound(23);
                missionIndex++;
                if (missionIndex > missionCount - 1) {
                    missionIndex = 0;
                }
            } else if (key == 19 || pressedKey == backCommand) {
                queueSound(45);
                pendingAction = 4;
                targetState = 17;
            }
            updateFade(true);
            needsRedraw = true;
        }
        if (phase == 2) {
            if (needsRedraw || forceRedraw) {
                drawCommands(23);
                drawNamedString(117, 23, animFrames[23][6], 0, 0);
                if (missionIndex == 5) {
                    drawNamedString(121, 23, animFrames[23][5], 0, 0);
                } else if (missionIndex == 6) {
                    drawNamedString(125, 23, animFrames[23][5], 0, 0);
                } else {
                    drawNamedString(missionIndex + 109, 23, animFrames[23][5], 0, 0);
                }
                drawLayoutText((new StringBuffer()).append("").append(missionIndex + 1).toString(), animFrames[23][8], 0, 0, -1);
                touchMenu.paintButton(graphics, 4);
                touchMenu.paintButton(graphics, 6);
                needsRedraw = true;
            }
        }
    }

    /**
     * Fixed at 5 pointers.
     */
    protected static int Pointer_GetNumPointers() {
        return 5;
    }

    protected static void Pointer_SetCurrentPointer(int pointer) {
        GameScreen.currentPointer = pointer;
    }

    /**
     * Credits crawl. Text scrolls up 2 pixels per tick, or 4 while flag 11 or 5 is negative.
     * Confirm returns to state 6.
     */
    private static void updateScrollCredits(int phase) {
        if (phase == 0) {
            setSoftKeyLabels(2, -1, false);
            creditsScrollY = GameScreen.screenHeight - 32;
        }
        if (phase == 1) {
            if (findFirstSetFlag() == 19 || pressedKey == backCommand) {
                queueSound(45);
                requestState(6);
            }
            int step = !isFlagNegative(11) && !isFlagNegative(5) ? 2 : 4;
            int lineHeight = sprites[92].getLineSpacing() + sprites[92].getLineHeight() + 1;
            // scroll up until the whole text has left the screen, then restart from the bottom
            if (creditsScrollY > -lineHeight * dialogLines[0]) {
                creditsScrollY -= step;
            } else {
                creditsScrollY = GameScreen.screenHeight - 32;
            }
        }
        if (phase == 2) {
            graphics.setColor(0);
            fillRect(graphics, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            // The version string is substituted into string 74 and the text is re-wrapped on every
            // draw, 160 pixels narrower than the screen.
            dialogWrappedText = formatMessage(dialogWrappedText = getString(74), new String[] {activity.getAppProperty("MIDlet-Version")});
            dialogLines = sprites[92].wrapText(dialogWrappedText, GameScreen.screenWidth - 160, false);
            // Font 92 is shared, so its palette is saved and restored around the credits draw.
            int palette = sprites[92].getPalette();
            sprites[92].setPalette(1);
            sprites[92].drawString(graphics, dialogWrappedText, dialogLines,
                    GameScreen.screenWidth >> 1, creditsScrollY, 0, 999, 17, -1);
            sprites[92].setPalette(palette);

            drawTiledRect(0, GameScreen.screenHeight >> 1,
                    GameScreen.screenWidth, GameScreen.screenHeight >> 1, -16777216, 0, 16);
            drawTiledRect(0, 0, GameScreen.screenWidth,
                    GameScreen.screenHeight / 3, 0, -16777216, 16);
        }
    }

    /**
     * Same scan as hasValidEntry, applied to sounds.
     */
    private static boolean hasValidTrack() {
        int i = nextSoundIndex(0);
        boolean done = (i == -1);
        // keeps loading while each load succeeds and entries remain
        while (!done) {
            boolean loaded = !done && loadSound(i);
            i++;
            i = nextSoundIndex(i);
            if (!(loaded && i != -1)) {
                done = true;
            }
        }
        return (i >= 0);
    }

    /**
     * Counts how many of the first 53 unlock entries have bit 0 set.
     */
    private static int countSetFlags() {
        int count = 0;
        for (int i = 0; i < 53; i++) {
            if ((soundFlags[i] & 1) != 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * In-game screen. phase 0 prepares a level, 1 ticks play and dialog, 2 paints, 4 clears
     * busy, and 5 forces the exit to state 20.
     */
    private void updateMainScreen(int phase) {
        if (phase == 0) {
            setSoftKeyLabels(-1, -2, false);
            // previousState 4 starts a fresh level: objects, counters and the pending event are reset
            // before the level is set up.
            if (previousState == 4) {
                spriteTable[10] = null;
                resetEvents();
                int i = 0;
                while (i < activeObjects.length) {
                    activeObjects[i] = null;
                    i++;
                }
                activeCount = 0;
                playTime = 0;
                comboCount = 0;
                failCount = 0;
                statHits = 0;
                bombCount = 0;
                stageCounter = 0;
                pendingEvent = -1;
                pendingEventFlag = false;
                playSound(Input.levelTable[currentLevel], levelTypes[currentLevel] == 2);
                startLevel();
            }
            loadCommands = null;
            if (continueSelected) {
                // A saved game resumes only when the record exists and its first short is nonzero.
                // Otherwise the player starts from an empty 64-byte record.
                if ((GameObject.record = readRecord("AC3_RECORD")) != null && readShort(GameObject.record, 0) != 0) {
                    saveBuffer = readRecord("AC3_ACTOR");
                    loadLevel(true);
                } else {
                    GameObject.record = new byte[64];
                }
                continueSelected = false;
            } else if (previousState == 4) {
                GameObject.record = new byte[64];
                saveRecord();
                saveSettings();
            }
            isSplashShown = false;
            if (pendingEvent >= 0) {
                releaseEffectSlots(pendingEvent, !pendingEventFlag);
                pendingEvent = -1;
                pendingEventFlag = false;
            }
        }
        if (phase == 1) {
            // Play time stops only while scripts are active and the scoreboard is open at the same
            // time.
            if (!hasActiveScripts() || !scoreboardOpen) {
                playTime += frameTime;
            }
            updateGame();
            if (dialogActive) {
                Sprite font = sprites[92];
                String text = dialogTexts[dialogTextIndex];
                // A dialog page shows 3 lines, or 8 for type 6 texts.
                int linesPerPage = 3;
                if (lineSides[dialogTextIndex] == 6) {
                    linesPerPage = 8;
                }
                if (text != null) {
                    short[] lines = font.wrapText(text, 680, false);
                    // wrapText returns the line count in lines[0], then three values per line from
                    // index 1. The reveal limit is the first value of the last visible line. With
                    // dialogLine 0, 3 lines per page and 5 lines, that is lines[7].
                    short lineCount = lines[0];
                    int revealLimit = 0;
                    if (lineCount > dialogLine[0] + linesPerPage) {
                        revealLimit = lines[((dialogLine[0] + linesPerPage) - 1) * 3 + 1];
                    } else {
                        revealLimit = lines[(lineCount - 1) * 3 + 1];
                    }
                    // reveal the visible lines, wait, then move to the next page or the next text
                    if (dialogReveal[0] < revealLimit) {
                        // The reveal grows 3 per tick. Once full, the dialog waits 21 ticks before
                        // paging.
                        dialogReveal[0] += 3;
                    } else {
                        dialogWait++;
                        if (dialogWait > 20) {
                            if (dialogLine[0] < lineCount - linesPerPage) {
                                dialogLine[0] = dialogLine[0] + linesPerPage;
                                dialogReveal[0] = 0;
                            } else {
                                dialogReveal[0] = 0;
                                dialogLine[0] = 0;
                                dialogTextIndex++;
                            }
                            if (dialogTextIndex >= dialogTextCount) {
                                dialogActive = false;
                            }
                            dialogWait = 0;
                        }
                    }
                }
            }
            int key = findFirstNegativeFlag();
            // Leaving to state 20 is blocked while the splash is shown. A forced redraw triggers
            // it only when not busy.
            if (!isSplashShown && (key == 18 || (forceRedraw && !exitBusy) || pressedKey == backCommand || pressedKey == confirmCommand)) {
                // busy stops the same press from firing again until phase 4 clears it.
                exitBusy = true;
                // A failure while fetching the event is ignored so the exit still happens.
                try {
                    if (eventsEnabled && AdpcmPlayer.hasEvent(0)) {
                        pendingEvent = AdpcmPlayer.getEvent(0);
                    }
                } catch (Exception e) {
                }
                queueSound(24);
                requestState(20);
            }
        }
        if (phase == 2) {
            // The first frames (frameCounter 2 or less) paint plain black instead of the game.
            if (GameObject.frameCount > 2) {
                paintLevel();
            } else {
                graphics.setColor(0);
                fillRect(graphics, 0, 0, CameraOffsets.SCREEN_WIDTH, CameraOffsets.SCREEN_HEIGHT);
            }
        }
        if (phase == 4) {
            exitBusy = false;
        }
        if (phase == 5) {
            exitBusy = true;
            requestState(20);
        }
    }

    /**
     * Rebuilds the score store as 81 bytes, which is 27 records of 3 bytes and fills three pages
     * of 9 rows. Every score and rank is set to -1, which updateRowMenu shows as "-".
     */
    private static void resetRecordBuffer() {
        closeRecordStore();
        scoreData = null;
        scoreData = new byte[81];
        for (int i = 0; i < scoreData.length; i = i + 3) {
            writeShort(scoreData, i, (short) (-1));
            writeByte(scoreData, i + 2, (byte) (-1));
        }
        saveScore();
    }

    /**
     * 更新標題畫面狀態
     * @param phase 階段
     */

    private void updateSplash(int phase) {
        if (phase == 0) {
            setSoftKeyLabels(-1, 4, false);
            needsRedraw = true;
            currentSprite = new AdpcmPlayer(sprites[56], 0, 0);
            currentSprite.playAnimation(0, 1);
            queueSound(32);
            dialogWrappedText = sprites[92].wrapText(getString(152), 700);
        }
        if (phase == 1) {
            int key = findFirstNegativeFlag();
            boolean confirmed = key == 18 || key == 5 || key == 11;
            // The intro plays once, then loops animation 1 until confirmed. Animation 2 plays
            // once, and when it ends the state moves to 27.
            if (currentSprite.frameId == 0 && currentSprite.isDone()) {
                currentSprite.playAnimation(1, -1);
            } else if (currentSprite.frameId == 1 && confirmed) {
                currentSprite.playAnimation(2, 1);
            } else if (currentSprite.frameId == 2 && currentSprite.isDone()) {
                requestState(27);
            }
            needsRedraw = true;
        }
        if (phase == 2) {
            GameObject.render(0);
            paintLevel();
            if (currentSprite != null) {
                currentSprite.flush();
                sprites[24].paintAnimFrame(graphics, currentSprite.frameId + 41, currentSprite.frameIndex, 0, 100, 0, 0, 0);
                currentSprite.advance(frameTime);
                if (currentSprite.frameId == 1) {
                    // Bit 9 of the clock switches every 512 ms, so the prompt blinks about once a
                    // second.
                    if ((System.currentTimeMillis() & 512) != 0) {
                        sprites[92].drawString(graphics, getString(83), CameraOffsets.SCREEN_CENTER_X, 150, 1);
                    }
                    short[] lines = sprites[92].wrapText(getString(152), 640, true);
                    sprites[92].drawString(graphics, getString(152), lines, CameraOffsets.SCREEN_CENTER_X, 110, 0, 3, 17, -1);
                }
            }
        }
        if (phase == 3) {
            currentSprite = null;
        }
    }

    private static void saveSettings() {
        // The AC3_COMMON record is 18 bytes and byte 0 = 1 marks it valid. Byte 1 is the language,
        // 2 and 12 are the two option flags, 3 is the volume, 6 is the level, 7..9 hold per-slot
        // values, 10 is lastUnlockedItem, 11 is hasSavedGame, 13 is the slot, 14..16 are the ending and bonus
        // flags, and 17 is isSaveOpen.
        byte[] data = readRecord("AC3_COMMON");
        if (data == null) {
            // A missing record is rebuilt with lastUnlockedItem 1 and zeroed progress, the same values
            // resetProgress starts from.
            data = new byte[18];
            data[7] = 0;
            data[8] = 0;
            data[9] = 0;
            data[6] = 0;
            data[10] = 1;
        }
        data[0] = 1;
        data[1] = (byte) languageIndex;
        data[12] = (byte) (musicEnabled ? 1 : 0);
        data[2] = (byte) (soundEnabled ? 1 : 0);
        data[3] = (byte) AdpcmPlayer.volume;
        data[17] = (byte) (isSaveOpen ? 1 : 0);
        data[11] = (byte) (hasSavedGame ? 1 : 0);
        data[14] = (byte) (endingSeen ? 1 : 0);
        data[15] = (byte) (bonusSeen ? 1 : 0);
        data[16] = (byte) (bonusDone ? 1 : 0);
        writeRecord("AC3_COMMON", data);
    }

    /**
     * 更新關卡結算畫面狀態
     * @param phase 階段
     */

    private static void updateOptions(int phase) {
        if (phase == 0) {
            setSoftKeyLabels(-1, 4, false);
            playSound(7, false);
            loadCommands = null;
            menuAnimStep = 1;
            menuAnimTime = 0;
            needsRedraw = true;
            lastSelection = -1;
            cursorObjects = new AdpcmPlayer[2];
            cursorObjects[0] = new AdpcmPlayer(spriteTable[1], 0, 0);
            cursorObjects[0].playAnimation(32, -1);
            cursorObjects[1] = new AdpcmPlayer(spriteTable[1], 0, 0);
            cursorObjects[1].playAnimation(36, -1);
            initGameState();
            resetCounters();
            // Each hit above six costs 500 points, and the bonus never drops below -2500: two hits
            // give (6 - 2) * 500 = 2000, while twenty hits give -7000, which is raised to -2500.
            int bonus = (6 - failCount) * 500;
            if (bonus < -2500) {
                bonus = -2500;
            }
            // The time penalty is playTime / 1000, capped at 1000. The same quotient is compared
            // with the time threshold for a star below.
            int timePenalty = playTime / 1000;
            if (timePenalty > 1000) {
                timePenalty = 1000;
            }
            // The sum is clamped to 1000..9999, so a stored score is always at least 1000. For
            // example, bonus 2000 + combo 10 * 100 + bombs 3 * 100 + statHits 40 * 15 - penalty 120
            // gives 3780.
            int totalScore = bonus + (comboCount * 100) + (bombCount * 100) + (statHits * 15) - timePenalty;
            if (totalScore < 1000) {
                totalScore = 1000;
            } else if (totalScore > 9999) {
                totalScore = 9999;
            }
            starCount = 0;
            // starThresholds holds five thresholds per level, in the order combo, bombs, statHits,
            // time and hits. Level 2 reads entries 10 to 14, so currentLevel must stay below
            // starThresholds.length / 5.
            int thresholdBase = currentLevel * 5;
            int comboThreshold = starThresholds[thresholdBase];
            int bombThreshold = starThresholds[thresholdBase + 1];
            int statHitsThreshold = starThresholds[thresholdBase + 2];
            int timeThreshold = starThresholds[thresholdBase + 3];
            int failThreshold = starThresholds[thresholdBase + 4];
            if (comboCount > comboThreshold) {
                starCount++;
            }
            if (bombCount == bombThreshold) {
                starCount++;
            }
            if (statHits > statHitsThreshold) {
                starCount++;
            }
            if (playTime / 1000 < timeThreshold) {
                starCount++;
            }
            // The hit count decides the final star cap. An exact match adds a star. Each further
            // band of three extra hits lowers the cap, from 3 to 2 to 1. More than nine extra hits
            // gives zero stars.
            if (failCount == failThreshold) {
                starCount++;
            } else if (failCount <= failThreshold + 3) {
                if (starCount > 3) {
                    starCount = 3;
                }
            } else if (failCount <= failThreshold + 6) {
                if (starCount > 2) {
                    starCount = 2;
                }
            } else if (failCount <= failThreshold + 9) {
                if (starCount > 1) {
                    starCount = 1;
                }
            } else {
                starCount = 0;
            }
            activeSprite = new AdpcmPlayer(spriteTable[1], 0, 0);
            // The star count picks the animation, from 53 for zero stars down to 48 for five. It
            // runs before the stored record can replace starCount, so it shows the stars earned in
            // this run.
            activeSprite.playAnimation(53 - starCount, 1);
            activeSprite.offsetX = 0;
            activeSprite.offsetY = 0;
            // 保留此關卡的最佳紀錄
            short storedScore = readShort(scoreData, saveSlot * 27 + currentLevel * 3);
            byte storedStars = scoreData[saveSlot * 27 + currentLevel * 3 + 2];
            // Only a better result replaces the record. A higher stored score keeps both stored
            // values, and an equal score keeps the higher star count. resetProgress fills records
            // with -1, so any first score of 1000 or more replaces it.
            if (storedScore > totalScore) {
                starCount = storedStars;
                totalScore = storedScore;
            } else if (storedScore == totalScore && storedStars > starCount) {
                starCount = storedStars;
            }
            writeShort(scoreData, saveSlot * 27 + currentLevel * 3, (short) totalScore);
            writeByte(scoreData, saveSlot * 27 + currentLevel * 3 + 2, (byte) starCount);
            saveScore();
            saveBuffer = null;
            openPack("/21");
            if (sprites[56] == null) {
                sprites[56] = buildSprite(56, 1, 0, 0, true, false, false, false, true);
            }
            if (sprites[24] == null) {
                sprites[24] = buildSprite(24, 1, 0, 0, true, false, false, false, true);
            }
            freeResources();
        }
        if (phase == 3) {
            activeSprite = null;
        }
        if (phase == 1) {
            if (dialogClosed) {
                // A closed dialog is handled once and returns early, so the same frame does not
                // also read a key.
                dialogClosed = false;
                if (dialogStep == 0) {
                    finishLevel();
                    return;
                } else if (dialogResult == 1) {
                    requestState(24);
                    return;
                } else if (dialogResult == 0) {
                    finishLevel();
                    return;
                }
            }
            int key = findFirstNegativeFlag();
            // The confirm keys only work once transitionPhase reaches 700, which is also when the
            // star animation starts drawing.
            if (transitionTimer >= 700 && (key == 11 || key == 18 || key == 5)) {
                queueSound(24);
                if (previousState != 35) {
                    if (!hasSaveData()) {
                        finishLevel();
                    } else {
                        openDialog(136, 1, false);
                    }
                } else if (saveSlot == 1) {
                    showMessage(getString(96));
                    messageShown = true;
                } else {
                    finishLevel();
                }
            }
            cursorObjects[0].advance(frameTime);
            cursorObjects[1].advance(frameTime);
            boolean finished = updateTransition(frameTime);
            updateFade(true);
            if (finished) {
                needsRedraw = true;
                // The queued entry is added only after the transition finishes at fade level 3.
                if (transitionPhase == 3) {
                    processCommand(pendingAction, targetState, loadCommands);
                }
            }
            needsRedraw = true;
        }
        if (phase == 2) {
            setClip(graphics, 0, 0, CameraOffsets.SCREEN_WIDTH, CameraOffsets.SCREEN_HEIGHT);
            drawLayoutRecords(2, 12, 0, 0);
            drawLayoutRecords(6, 12, 2, 0);
            drawElements(13, 12, 8);
            if (transitionTimer == 700) {
                activeSprite.advance(frameTime);
                activeSprite.flush();
            }
        }
        if (phase == 4) {
            exitBusy = false;
            // With data ready and mode 1, the cursor moves to the second choice.
            if (messageShown && dialogStep == 1) {
                dialogResult = 1;
            }
        }
    }

    /**
     * 載入共用設定並同步旗標陣列
     */

    private static void loadSettings() {
        byte[] data = readRecord("AC3_COMMON");
        // A short record or one without the valid marker counts as first run. firstRun is then
        // set so the language and option screens apply defaults.
        if (data == null || data.length < 18 || data[0] != 1) {
            firstRun = true;
            saveSettings();
            return;
        }
        languageIndex = data[1];
        isSaveOpen = data[17] == 1;
        hasSavedGame = data[11] > 0;
        // An unknown stored language code falls back to index 0 instead of loading a missing
        // locale.
        if (indexOfCode(languageIndex) == -1) {
            languageIndex = 0;
        }
        extraData[0] = data[7];
        extraData[1] = data[8];
        extraData[2] = data[9];
        lastUnlockedItem = data[10];
        endingSeen = data[14] == 1;
        bonusSeen = data[15] == 1;
        bonusDone = data[16] == 1;
        // A failure while applying the stored volume is ignored, so the rest of the settings stay
        // loaded.
        try {
            AdpcmPlayer.setVolume(data[3]);
        } catch (Exception e) {
        }
    }

    /**
     * 更新結束畫面狀態
     * @param phase 階段
     */

    private static void updateCredits(int phase) {
        if (phase == 0) {
            setSoftKeyLabels(-1, 5, false);
            creditsScrollY = screenHeight - 32;
            subPhase = 0;
        }
        if (phase == 1) {
            // Pressing key 18 skips to the next page at once. It does the same work as the
            // automatic page change below and also plays a sound.
            if (findFirstSetFlag() == 18) {
                if (subPhase == 0) {
                    dialogWrappedText = getString(156);
                    dialogLines = sprites[92].wrapText(dialogWrappedText, screenWidth - 20, false);
                    creditsScrollY = screenHeight - 32;
                    subPhase = 1;
                    queueSound(24);
                } else if (subPhase == 1) {
                    dialogWrappedText = formatMessage(getString(74), new String[]{activity.getAppProperty("MIDlet-Version")});
                    dialogLines = sprites[92].wrapText(dialogWrappedText, screenWidth - 20, false);
                    creditsScrollY = screenHeight - 32;
                    subPhase = 2;
                    queueSound(24);
                } else {
                    requestState(33);
                    queueSound(24);
                }
            }
            // Holding either of the two keys doubles the scroll speed from 2 to 4 pixels per
            // frame.
            int scrollSpeed = !isAchieved(11) && !isAchieved(5) ? 2 : 4;
            // Each page scrolls up from y = screenHeight - 32 = 448. Page 0 stops at 60, page 1
            // at -260, and page 2 once every line has passed, at 23 pixels per line, which is
            // dialogLines[0] * -23. The next page then loads, or the state ends after page 2.
            if ((subPhase == 1 && creditsScrollY > -260) || ((subPhase == 0 && creditsScrollY > 60) || (subPhase == 2 && creditsScrollY > dialogLines[0] * (-23)))) {
                creditsScrollY -= scrollSpeed;
            } else if (subPhase == 0) {
                dialogWrappedText = getString(156);
                dialogLines = sprites[92].wrapText(dialogWrappedText, screenWidth - 20, false);
                creditsScrollY = screenHeight - 32;
                subPhase = 1;
            } else if (subPhase == 1) {
                dialogWrappedText = formatMessage(getString(74), new String[]{activity.getAppProperty("MIDlet-Version")});
                dialogLines = sprites[92].wrapText(dialogWrappedText, screenWidth - 20, false);
                creditsScrollY = screenHeight - 32;
                subPhase = 2;
            } else {
                requestState(33);
            }
        }
        if (phase == 2) {
            setClip(graphics, 0, 0, CameraOffsets.SCREEN_WIDTH, CameraOffsets.SCREEN_HEIGHT);
            graphics.setColor(0);
            fillRect(graphics, 0, 0, screenWidth, screenHeight);
            if (subPhase == 0) {
                // The page 0 image follows the scroll but stops at y = 133.
                spriteTable[5].paintFrame(graphics, 0, 365, creditsScrollY < 133 ? 133 : creditsScrollY, 0, 0, 0);
            } else {
                int savedPalette = sprites[92].getPalette();
                sprites[92].setPalette(1);
                sprites[92].lineSpacing = 10;
                sprites[92].drawString(graphics, dialogWrappedText, dialogLines, screenWidth >> 1, creditsScrollY, 0, 999, 17, -1);
                sprites[92].resetTextState();
                sprites[92].setPalette(savedPalette);
            }
            // The lower half and the top eighth get dark overlays, so text fades in and out at the
            // edges.
            drawTiledRect(0, screenHeight >> 1, screenWidth, screenHeight >> 1, -16777216, 0, 16);
            drawTiledRect(0, 0, screenWidth, screenHeight >> 3, -16777216, 0, 32);
        }
    }

    /**
     * 儲存共用設定中的進度資料
     */

    public static void saveSettingsAndRecord() {
        byte[] data = readRecord("AC3_COMMON");
        if (data == null || data.length < 18 || data[0] != 1) {
            firstRun = true;
            saveSettings();
            data = readRecord("AC3_COMMON");
        }
        data[6] = (byte) currentLevel;
        // Both the level and the per-slot value are capped at 8 before they are written.
        if (data[6] > 8) {
            data[6] = 8;
        }
        if (!hasSavedGame) {
            // Bytes 7..9 mirror extraData[0..2], so saveSlot must be 0, 1 or 2. Without a save the
            // slot byte is zeroed.
            data[saveSlot + 7] = 0;
        } else {
            data[saveSlot + 7] = (byte) extraData[saveSlot];
        }
        if (data[saveSlot + 7] > 8) {
            data[saveSlot + 7] = 8;
        }
        data[13] = (byte) saveSlot;
        data[10] = (byte) lastUnlockedItem;
        data[11] = (byte) (hasSavedGame ? 1 : 0);
        writeRecord("AC3_COMMON", data);
    }

    /**
     * 更新初始設定狀態
     * @param phase 階段
     */

    private static void updateHelp(int phase) {
        if (phase == 0) {
            setSoftKeyLabels(-1, -1, false);
            menuAnimStep = 1;
            menuAnimTime = 0;
        }
        if (phase == 1) {
            if (dialogClosed) {
                dialogClosed = false;
                // Dialog type 10 sets both options from the dialog answer, where dialogResult 1 means
                // on.
                if (dialogTextId == 10) {
                    if (dialogResult == 1) {
                        soundEnabled = true;
                        musicEnabled = true;
                    } else {
                        soundEnabled = false;
                        musicEnabled = false;
                    }
                }
            }
            // On first run both options default to on and firstRun is cleared. Otherwise the
            // stored flags are read back from AC3_COMMON before saving.
            if (firstRun) {
                soundEnabled = true;
                musicEnabled = true;
                firstRun = false;
            } else {
                byte[] data = readRecord("AC3_COMMON");
                soundEnabled = data[2] != 0;
                musicEnabled = data[12] != 0;
            }
            saveSettings();
            pendingAction = 1;
            targetState = 34;
            loadCommands = gameLoadCommands;
            requestState(4);
            currentLevel = 9;
        }
        if (phase == 2) {
            drawSpriteRecord(animFrames[0][0], 0, 0);
        }
        if (phase == 4) {
            exitBusy = false;
            if (messageShown && dialogStep == 1) {
                dialogResult = 1;
            }
        }
    }

    /**
     * 重置遊戲進度資料至新遊戲狀態
     */

    private static void resetProgress() {
        hasSavedGame = false;
        extraData[0] = 0;
        extraData[1] = 0;
        extraData[2] = 0;
        lastUnlockedItem = 1;
        endingSeen = false;
        bonusSeen = false;
        bonusDone = false;
        // Every 3-byte score entry gets -1 for the score and -1 for the stars, which marks it as
        // having no record.
        for (int i = 0; i < scoreData.length; i += 3) {
            writeShort(scoreData, i, (short) -1);
            writeByte(scoreData, i + 2, (byte) -1);
        }
        for (int i = 0; i < gridData.length; i++) {
            gridData[i] = 0;
        }
        saveScore();
        saveSettings();
        saveGuildData();
        // Level and slot are reset before saveSettingsAndRecord runs, so it writes level 0, slot 0
        // and a zero slot byte, because hasSavedGame is already false.
        currentLevel = 0;
        saveSlot = 0;
        for (int i = 0; i < GameObject.record.length; i++) {
            GameObject.record[i] = 0;
        }
        saveRecord();
        saveSettingsAndRecord();
    }

    /**
     * 更新讀取狀態
     * @param phase 階段
     */

    private void updateLoading(int phase) {
        if (phase == 0) {
            setSoftKeyLabels(-1, -1, false);
            menuAnimStep = 1;
            menuAnimTime = 0;
            subPhase = 0;
            openPack("/3");
            spriteTable[11] = createSprite(11, 1, true, true);
            freeResources();
        }
        if (phase == 1) {
            if (subPhase == 0) {
                loadingActive = true;
                if (frameCounter > 83) {
                    if (GameObject.overlay == null) {
                        GameObject.overlay = GameObject.createOverlay(-17, 0, 0, 16, 0, sprites[55]);
                    }
                    GameObject.overlay.posX = GameObject.cameraX + CameraOffsets.offsetX0;
                    GameObject.overlay.posY = GameObject.cameraY + CameraOffsets.offsetY0;
                    GameObject.overlay.show();
                }
                updateGame();
                fadeAlpha = 255;
            } else if (subPhase == 1) {
                // The white fade drops 17 per frame, so 255 reaches 0 in 15 frames. The next step
                // restarts at 255 and drops 34 per frame, reaching 0 in 8 frames, where it is
                // clamped to 0.
                fadeAlpha -= 17;
                if (fadeAlpha <= 0) {
                    playSound(0, true);
                    subPhase = 2;
                    fadeAlpha = 255;
                }
            } else if (subPhase == 2) {
                fadeAlpha -= 34;
                if (fadeAlpha <= 0) {
                    fadeAlpha = 0;
                    // Before the next state, the player, caches, the active object and tile
                    // tables, and audio channels 0 to 4 are released, so the next scene starts
                    // with nothing held from this one.
                    requestState(5);
                    clearCaches();
                    GameObject.resetAll();
                    GameObject.player = null;
                    GameObject.focusObject = null;
                    GameObject.selectedObject = null;
                    for (int i = 0; i < GameObject.objectLists.length; i++) {
                        GameObject.objectLists[i] = null;
                    }
                    for (int i = 0; i < GameObject.primaryList.length; i++) {
                        GameObject.primaryList[i] = null;
                    }
                    for (int i = 0; i < GameObject.secondaryList.length; i++) {
                        GameObject.secondaryList[i] = null;
                    }
                    AdpcmPlayer.releaseLayer(0);
                    AdpcmPlayer.releaseLayer(1);
                    AdpcmPlayer.releaseLayer(2);
                    AdpcmPlayer.releaseLayer(3);
                    AdpcmPlayer.releaseLayer(4);
                    releaseSpriteSet();
                    mapData = null;
                    unlockMissingKeys();
                    processEntries();
                }
            }
            setSoftKeyLabels(-1, -1, false);
        }
        if (phase == 2) {
            setClip(graphics, 0, 0, screenWidth, screenHeight);
            if (subPhase == 0) {
                GameObject.drawWorld();
            } else if (subPhase == 1) {
                graphics.setColor(16777215);
                fillRect(graphics, 0, 0, CameraOffsets.SCREEN_WIDTH, CameraOffsets.SCREEN_HEIGHT);
                GameObject.player.render(true);
            } else if (subPhase == 2) {
                spriteTable[11].paintFrame(graphics, 0, 0, 0, 0, 0, 0);
                // The alpha moves into the top byte of a white ARGB colour. fadeAlpha 255 gives an
                // opaque white veil, and 0 gives a fully clear one.
                int alpha = fadeAlpha << 24;
                int color = alpha | 16777215;
                drawTiledRect(0, 0, CameraOffsets.SCREEN_WIDTH, CameraOffsets.SCREEN_HEIGHT, color, color, 16);
            }
            // On stages 0 to 2 the whole view is overwritten with black after the other drawing.
            if (GameObject.frameCount <= 2) {
                graphics.setColor(0);
                fillRect(graphics, 0, 0, CameraOffsets.SCREEN_WIDTH, CameraOffsets.SCREEN_HEIGHT);
            }
        }
    }

    /**
     * 儲存紀錄旗標至AC3_RECORD
     */

    public static void saveRecord() {
        writeRecord("AC3_RECORD", GameObject.record);
    }

    /**
     * 更新選單狀態
     * @param phase 階段
     */

    private void updateLevelSelect(int phase) {
        if (phase == 0) {
            setItemList(3, settingsMenuItems, 5);
            removeItem(61, true);
            removeItem(173, true);
            setSoftKeyLabels(2, 0, false);
            menuAnimStep = 1;
            menuAnimTime = 0;
            needsRedraw = true;
            initLayers(13, 3);
        }
        if (phase == 3) {
            savedSelections[3] = selectedItem;
        }
        if (phase == 1) {
            updateMenuInput();
            int key = findFirstNegativeFlag();
            // While transition 4 is running, input is ignored and the idle counter is held at 0,
            // so a key press or timeout cannot queue a second transition.
            if (pendingAction == 4) {
                key = -1;
                pressedKey = 0;
            }
            if (key == 18 || key == 5 || key == 11) {
                queueSound(24);
                // The mask keeps the low 28 bits of the item entry, which hold the string id that
                // is compared. Any upper flag bits are ignored.
                if ((itemFlags[selectedItem] & 268435455) == 11) {
                    pendingAction = 4;
                    targetState = 23;
                    subMenuMode = 1;
                } else if ((itemFlags[selectedItem] & 268435455) == 12) {
                    pendingAction = 4;
                    targetState = 23;
                    subMenuMode = 4;
                }
            } else if (key == 19 || pressedKey == backCommand) {
                queueSound(45);
                pendingAction = 4;
                targetState = 20;
            }
            updateFade(true);
            GameObject.render(0);
            needsRedraw = true;
        }
        if (phase == 2 && (needsRedraw || forceRedraw)) {
            drawMenu(55);
            needsRedraw = false;
        }
    }

    /**
     * 儲存角色資料至AC3_ACTOR
     */

    public static void saveActors() {
        writeRecord("AC3_ACTOR", saveBuffer);
    }

    /**
     * 更新設定選單狀態
     * @param phase 階段
     */

    private void updateActorSelect(int phase) {
        if (phase == 0) {
            setItemList(-1, soundMenuItems, 5);
            // The starting cursor row comes from the two option flags: both on gives row 0, only
            // musicEnabled gives row 2, only soundEnabled gives row 1, and neither gives row 3.
            if (soundEnabled && musicEnabled) {
                selectedItem = 0;
            } else if (musicEnabled) {
                selectedItem = 2;
            } else if (soundEnabled) {
                selectedItem = 1;
            } else {
                selectedItem = 3;
            }
            setSoftKeyLabels(2, 0, false);
            menuAnimStep = 1;
            menuAnimTime = 0;
            needsRedraw = true;
            initLayers(21, itemFlags.length);
        }
        if (phase == 1) {
            updateMenuInput();
            int key = findFirstNegativeFlag();
            if (pendingAction == 4) {
                key = -1;
                pressedKey = 0;
            }
            if (key == 18 || key == 5 || key == 11) {
                if ((itemFlags[selectedItem] & 268435455) == 163) {
                    soundEnabled = true;
                    musicEnabled = true;
                    queueSound(24);
                    saveSettings();
                } else if ((itemFlags[selectedItem] & 268435455) == 164) {
                    stopSlot(0);
                    musicEnabled = false;
                    soundEnabled = true;
                    saveSettings();
                    queueSound(24);
                } else if ((itemFlags[selectedItem] & 268435455) == 12) {
                    // Item 12 sets both flags to true, plays the sound and only then clears
                    // soundEnabled, so the sound plays before the saved value changes.
                    stopSlot(1);
                    stopSlot(2);
                    soundEnabled = true;
                    musicEnabled = true;
                    queueSound(24);
                    soundEnabled = false;
                    saveSettings();
                } else if ((itemFlags[selectedItem] & 268435455) == 14) {
                    stopSlot(1);
                    stopSlot(2);
                    soundEnabled = false;
                    stopSlot(0);
                    musicEnabled = false;
                    saveSettings();
                }
                pendingAction = 4;
                targetState = 20;
            } else if (key == 19 || pressedKey == backCommand) {
                queueSound(45);
                pendingAction = 4;
                targetState = 20;
            }
            updateFade(true);
            GameObject.render(0);
            needsRedraw = true;
        }
        if (phase == 2 && (needsRedraw || forceRedraw)) {
            drawMenu(11);
            needsRedraw = false;
        }
    }

    /**
     * 儲存遊戲得分至AC3_SCORE
     */

    private static void saveScore() {
        writeRecord("AC3_SCORE", scoreData);
    }

    /**
     * 更新語言選擇畫面狀態
     * @param phase 階段
     */

    private static void updateScoreScreen(int phase) {
        if (phase == 0) {
            if (firstRun) {
                clearBuffer();
            }
            if (firstRun) {
                openPack("/7");
                loadAnimation(2, false);
                loadAnimation(1, false);
                loadAnimation(21, false);
                freeResources();
                openPack("/3");
                if (spriteTable[1] == null) {
                    spriteTable[1] = createSprite(1, 1, true, false);
                } else {
                    spriteTable[1].buildCache(0, 0, -1, -1);
                }
                spriteTable[6] = createSprite(6, 3, true, true);
                spriteTable[8] = createSprite(8, 1, true, true);
                freeResources();
                openPack("/2");
                if (sprites[92] == null) {
                    sprites[92] = buildSprite(1, 127, 0, 0, true, false, false, false, true);
                }
                short[] data = (short[]) loadObject(2);
                sprites[92].setData(data);
                freeResources();
                loadTextTable(new StringBuffer().append("/").append(getLanguageCode(0)).toString(), 0);
            }
            setItemList(-1, languageMenu, 5);
            menuAnimStep = 1;
            menuAnimTime = 0;
            needsRedraw = true;
            if (firstRun) {
                initLayers(21, 4);
            } else {
                setSoftKeyLabels(2, 0, false);
                initLayers(21, 4);
            }
            resetCounters();
        }
        if (phase == 3) {
            savedSelections[8] = selectedItem;
        }
        if (phase == 1) {
            updateMenuInput();
            int key = findFirstNegativeFlag();
            if (pendingAction == 4) {
                key = -1;
                pressedKey = 0;
            }
            if (key == 18 || key == 5 || key == 11) {
                languageIndex = languageIds[selectedItem];
                String localePath = new StringBuffer().append("/").append(getLanguageCode(languageIndex)).toString();
                saveSettings();
                // On first run the chosen language is only saved here. The remaining resources
                // load in state 2, and otherwise the menu returns to state 10.
                if (firstRun) {
                    pendingAction = 4;
                    targetState = 2;
                } else {
                    openPack("/2");
                    // Language 2 uses font resource 0 and all other languages use font 1. The font
                    // is rebuilt before the new text tables load.
                    if (languageIndex == 2) {
                        sprites[92] = buildSprite(0, 127, 0, 0, true, false, false, false, true);
                    } else {
                        sprites[92] = buildSprite(1, 127, 0, 0, true, false, false, false, true);
                    }
                    short[] data = (short[]) loadObject(2);
                    sprites[92].setData(data);
                    freeResources();
                    loadTextTable(localePath, 0);
                    loadStringTable(localePath, 10);
                    pendingAction = 4;
                    targetState = 10;
                }
            } else if (key == 19 || (pressedKey == backCommand && !firstRun)) {
                queueSound(45);
                pendingAction = 4;
                targetState = 10;
            }
            updateFade(true);
            needsRedraw = true;
        }
        if (phase == 2 && (needsRedraw || forceRedraw)) {
            setClip(graphics, 0, 0, CameraOffsets.SCREEN_WIDTH, CameraOffsets.SCREEN_HEIGHT);
            drawCommands(1);
            if (!firstRun) {
                paintPanel();
                drawLabel(getString(173), 1, 1, 0, 0);
                updateCursors();
            }
            if (!messageShown) {
                paintPanel();
            }
            needsRedraw = false;
        }
    }

    /**
     * 讀取位元組陣列中指定位置的值
     */

    static byte readByte(byte[] data, int index) {
        return data[index];
    }

    // Returns 1 and stores the crossing point in crossX/crossY, 0 if the segments
    // do not cross, -1 if they are parallel.
    static int segmentIntersects(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4)
    {
        long xmin, xmax, ymin, ymax;
        long xminb, xmaxb, yminb, ymaxb;
        long a, b, c;

        if (x2 - x1 < 0)
        {
            xmin = x2;
            xmax = x1;
        }
        else
        {
            xmin = x1;
            xmax = x2;
        }
        if (x3 - x4 > 0)
        {
            xminb = x4;
            xmaxb = x3;
        }
        else
        {
            xminb = x3;
            xmaxb = x4;
        }
        if (xmax < xminb || xmaxb < xmin)
        {
            return 0;
        }
        if (y2 - y1 < 0)
        {
            ymin = y2;
            ymax = y1;
        }
        else
        {
            ymin = y1;
            ymax = y2;
        }
        if (y3 - y4 > 0)
        {
            yminb = y4;
            ymaxb = y3;
        }
        else
        {
            yminb = y3;
            ymaxb = y4;
        }
        if (ymax < yminb || ymaxb < ymin)
        {
            return 0;
        }
        // a over b is the parameter t of the crossing on the first segment, p1 + t * (p2 - p1).
        // The sign-split checks below keep 0 <= t <= 1 without dividing, and the products are
        // widened to long.
        a = (long) (x1 - x3) * (y3 - y4) - (long) (x3 - x4) * (y1 - y3);
        b = (long) (x3 - x4) * (y2 - y1) - (long) (y3 - y4) * (x2 - x1);
        if (b > 0)
        {
            if (a < 0 || a > b)
            {
                return 0;
            }
        }
        else
        {
            if (a > 0 || a < b)
            {
                return 0;
            }
        }
        // c over the same b is the parameter on the second segment, and it must also lie between 0
        // and b.
        c = (long) (y1 - y3) * (x2 - x1) - (long) (x1 - x3) * (y2 - y1);
        if (b > 0)
        {
            if (c < 0 || c > b)
            {
                return 0;
            }
        }
        else
        {
            if (c > 0 || c < b)
            {
                return 0;
            }
        }

        // b is zero only for parallel lines, and the checks above then force a and c to zero too.
        // So -1 means collinear segments with overlapping boxes, while parallel segments that are
        // not collinear return 0.
        if (b == 0)
        {
            return -1;
        }
        else
        {
            c = a * (x2 - x1);
            // Half of b is added with the sign of the quotient, so the division rounds half away
            // from zero. For example, c = 7 and b = 2 give 4, and c = -7 and b = 2 give -4.
            crossX = (int) (x1 + (c + (((c ^ b) >= 0) ? (b >> 1) : (-b >> 1))) / b);
            c = a * (y2 - y1);
            crossY = (int) (y1 + (c + (((c ^ b) >= 0) ? (b >> 1) : (-b >> 1))) / b);
            return 1;
        }
    }

    private static int readStream(InputStream stream, byte[] buf, int off, int len)
    {
        int bytesRead;
        try
        {
            // Read errors return -1, the same value as end of stream.
            bytesRead = stream.read(buf, off, len);
        }
        catch (Exception e)
        {
            bytesRead = -1;
        }
        return bytesRead;
    }

    static int writeByte(byte[] buf, int pos, byte value)
    {
        buf[pos] = value;
        pos++;
        return pos;
    }

    static int writeShort(byte[] buf, int pos, short value)
    {

        // The low byte is written first, so 0x1234 becomes 0x34, 0x12. The return value is the
        // position after both bytes.
        buf[pos] = (byte) value;
        pos++;

        buf[pos] = (byte)(value >>> 8);
        pos++;

        return pos;
    }

    private static int readShortsFromBytes(byte[] buf, int pos, short[] out)
    {
        // Eight bytes are read as an unsigned byte, three shorts and another unsigned byte. out
        // needs five slots, and the return value is pos + 8.
        out[0] = (short) (buf[pos] & 0xFF);
        pos++;
        out[1] = readShort(buf, pos);
        pos += 2;
        out[2] = readShort(buf, pos);
        pos += 2;
        out[3] = readShort(buf, pos);
        pos += 2;
        out[4] = (short) (buf[pos] & 0xFF);
        pos++;
        return pos;
    }

    private static Sprite buildSprite(int entry, int paletteMask, int offsetX, int offsetY, boolean useMask, boolean extraFlag, boolean flipX, boolean flipY, boolean tinted)
    {
        int i;

        Sprite sprite = new Sprite();
        sprite.loadData(loadBytes(entry), 0);

        // Only one flip is applied, and flipY is ignored when flipX is set.
        if (flipX)
        {
            sprite.setFlipX(true);
        }
        else if (flipY)
        {
            sprite.setFlipY(true);
        }

        // Palette i is cached for each set bit of paletteMask, so paletteMask 5 caches palettes 0 and 2. paletteMask
        // must be non-negative, because shifting a negative value right never reaches zero.
        for (i = 0; (paletteMask >> i) != 0; i++)
        {
            if (((paletteMask >> i) & 0x00000001) != 0 && useMask)
            {
                sprite.buildCache(i, 0, -1, -1);
            }
        }
        if (useMask && extraFlag && entry != 6)
        {
            sprite.setExtraFlag(true);
        }

        // keep only the alpha channel of the palette
        if (tinted)
        {
            int[] pixels = sprite.getPalette(0);
            int[] newPixels = new int[pixels.length];
            for (int j = 0; j < pixels.length; j++)
            {
                newPixels[j] = pixels[j] & 0xFF000000;
            }
            // The alpha-only palette goes to slot 3 for sprite 0 and to slot 1 for every other
            // sprite.
            if (entry == 0)
            {
                sprite.setPalette(3, newPixels);
            }
            else
            {
                sprite.setPalette(1, newPixels);
            }
        }

        return sprite;
    }

    private static Sprite createSprite(int entry, int paletteMask, boolean useMask, boolean extraFlag)
    {
        return buildSprite(entry, paletteMask, 0, 0, useMask, extraFlag, false, false, false);
    }

    private static Sprite createSpriteWithFlags(int entry, int paletteMask, boolean useMask, boolean extraFlag, boolean flipX, boolean flipY, boolean tinted)
    {
        return buildSprite(entry, paletteMask, 0, 0, useMask, extraFlag, flipX, flipY, tinted);
    }

    public static final InputStream getResource(Class c, String resourceName)
    {
        return ResourceHelper.getResourceAsStream(resourceName);
    }

    private static InputStream openResource(String name, int part, byte[] result, int layerIdx)
    {
        resBase = name;
        inputBuffer = null;
        inputLength = 0;
        // The open stream is reused only for the same name and part number. Another part of the
        // same name closes just the stream, and a different name resets all stream state.
        if (dataStream != null)
        {
            if (name != null && name.compareTo(dataPath) == 0)
            {
                if (resIndex == part)
                {
                    return dataStream;
                }
                closeDataStream();
            }
            else
            {
                resetDataStreams();
            }
        }
        if (dataStream == null)
        {
            try
            {
                String path = null;
                if (part > 0)
                {
                    // Parts after the first are opened as "<name>.<part>".
                    path = name + "." + part;
                }
                else
                {
                    path = name;
                }
                InputStream stream = getResource(GameScreen.class, path);
                resIndex = part;
                isStreamOpen = stream.markSupported();
                if (part == 0)
                {
                    // header: entry count, then one 32-bit offset per entry
                    dataPath = path;
                    chunkSize = stream.available();
                    int idx;
                    // The entry count and every offset are little-endian.
                    int entryCount = (stream.read() & 0xff) + ((stream.read() & 0xff) << 8);
                    inputMarker = (short) entryCount;
                    idx = stream.available();

                    offsetTable = new int[entryCount];
                    for (idx = 0; idx < entryCount; idx++)
                    {
                        int offset = (stream.read() & 0xff) + ((stream.read() & 0xff) << 8);
                        offset += ((stream.read() & 0xff) << 16) + ((stream.read() & 0xff) << 24);
                        offsetTable[idx] = offset;
                    }
                    // With a zero entry count this index throws. The catch below swallows the
                    // exception, so the stream is not kept.
                    bytesLoaded = offsetTable[0];
                }
                else
                {
                    bytesLoaded = 0;
                }
                dataStream = stream;
            }
            catch (Throwable ex)
            {
            }
        }

        // When opening fails, the exception is swallowed and dataStream is returned as it stood.
        return dataStream;
    }

    private static Object readObjectArray(InputStream in)
    {
        int length;
        int i;
        Object result = null;
        try
        {
            // In the tag byte, the high nibble gives the element type and the low three bits the
            // container. Bit 3 means the length is 16-bit rather than 8-bit.
            int tag = readByte(in);
            int elemType = (tag) >> 4;
            int elemContainer = (tag) & 7;
            int wideLength = (tag) & 8;

            if (wideLength != 0)
            {
                length = readShort(in);
            }
            else
            {
                length = readByte(in);
            }

            // Container 0 is byte[], 1 is short[] and 2 is int[]. Any other value is an array of
            // arrays, whose leaf type comes from container & 3 and whose elements are read
            // recursively.
            switch (elemContainer)
                {
                case 0:
                    result = new byte[length];
                    for (i = 0; i < length; i++)
                    {
                        ((byte[]) result)[i] = (byte) readByte(in);
                    }
                    break;
                case 1:
                    result = new short[length];
                    // Element type 0 stores bytes sign-extended; any other type reads 16-bit
                    // values.
                    if (elemType == 0)
                    {
                        for (i = 0; i < length; i++)
                        {
                            ((short[]) result)[i] = (byte) readByte(in);
                        }
                    }
                    else
                    {
                        for (i = 0; i < length; i++)
                        {
                            ((short[]) result)[i] = (short) readShort(in);
                        }
                    }
                    break;
                case 2:
                    result = new int[length];
                    if (elemType == 0)
                    {
                        for (i = 0; i < length; i++)
                        {
                            ((int[]) result)[i] = (byte) readByte(in);
                        }
                    }
                    else if (elemType == 1)
                    {
                        for (i = 0; i < length; i++)
                        {
                            ((int[]) result)[i] = (short) readShort(in);
                        }
                    }
                    else
                    {
                        // Each value is built little-endian from four bytes.
                        for (i = 0; i < length; i++)
                        {
                            ((int[]) result)[i] = readByte(in) & 0xff | (readByte(in) & 0xff) << 8 | (readByte(in) & 0xff) << 16 | (readByte(in) & 0xff) << 24;
                        }
                    }
                    break;
                default:
                    switch (elemContainer & 3)
                    {
                        case 0:
                            // Element type 2 adds one level of nesting, and any other type adds
                            // two.
                            if (elemType == 2)
                            {
                                result = new byte[length][];
                            }
                            else
                            {
                                result = new byte[length][][];
                            }
                            break;
                        case 1:
                            if (elemType == 2)
                            {
                                result = new short[length][];
                            }
                            else
                            {
                                result = new short[length][][];
                            }
                            break;
                        default:
                            if (elemType == 2)
                            {
                                result = new int[length][];
                            }
                            else
                            {
                                result = new int[length][][];
                            }
                            break;
                    }
                    for (i = 0; i < length; i++)
                    {
                        ((Object[]) result)[i] = readObjectArray(in);
                    }
                    break;
                }
            }
        catch (Exception e)
        {
            // Any read error discards the whole result, including partly filled nested arrays.
            result = null;
        }
        return result;
    }

    // Replaces "%s0".."%s9" with the matching argument.
    private static String formatMessage(String msg, String[] args)
    {
        char c;
        int digit;
        String result = "";
        // 37 is '%', and a string without it is returned unchanged.
        if (msg.indexOf(37) < 0)
        {
            return msg;
        }
        int idx = 0;
        int start = 0;
        while (idx >= 0)
        {
            idx = msg.indexOf('%', idx);
            if (idx >= 0 && idx != msg.length() - 1)
            {
                c = msg.charAt(idx + 1);
                if (c == 's')
                {
                    if (idx + 2 < msg.length())
                    {
                        digit = msg.charAt(idx + 2) - 48;
                    }
                    else
                    {
                        digit = -1;
                    }
                    // A "%s" without a following digit, or a trailing '%', is copied as is. Every
                    // digit used must index an entry of args. For example, "%s1 of %s0" with {"3",
                    // "5"} gives "5 of 3".
                    if (digit < 0 || digit > 9)
                    {
                        idx++;
                        continue;
                    }
                    result = result + msg.substring(start, idx);
                    result = result + args[digit];
                    idx += 3;
                    start = idx;
                    continue;
                }
                else
                {
                    idx++;
                    continue;
                }
            }
            else
            {
                result = result + msg.substring(start);
                idx = -1;
            }
        }
        return result;
    }

    private static void setSpriteFlag(int idx, int value, int type, int flag)
    {
        if (type == 0)
        {
            // A type 0 request changes nothing when the sprite is already loaded and its value and
            // flag bits are already covered. The low three bits of spriteFlags hold the type bit,
            // so they are left out of the comparison.
            boolean valueNotInMask = (value & ~spriteMask(idx)) != 0;
            boolean flagNotInMask = (flag & ~(spriteFlags[idx] & ~7)) != 0;
            if (sprites[idx] != null && !valueNotInMask && !flagNotInMask)
            {
                return;
            }
        }
        else if (type == 1)
        {
            // Type 1 clears flags left by a type 0 request, and stops there when no sprite is
            // loaded.
            if ((spriteFlags[idx] & 0x01) != 0)
            {
                spriteFlags[idx] = 0;
            }
            if (sprites[idx] == null)
            {
                return;
            }
        }
        spriteFlags[idx] = (byte) (flag | (1 << type));
        spriteParams[idx] = (short) value;
    }

    public static void drawTiledRect(int x, int y, int w, int h, int color1, int color2, int mode)
    {
        int i, j;
        int flag;
        int extent, steps;
        if (mode == 16 || mode == 32)
        {
            extent = w;
            steps = h;
        }
        else
        {
            extent = h;
            steps = w;
        }
        // From here on color2 is painted first. Modes 4 and 16 run from color2 to color1, and
        // modes 8 and 32 run from color1 to color2.
        if (mode != 4 && mode != 16)
        {
            flag = color1;
            color1 = color2;
            color2 = flag;
        }
        int[] buffer = Sprite.allocPixels(null);
        // The chunk length is capped so that steps strips of it fit the shared temp buffer. A
        // longer extent is drawn as repeated chunks of the same strip.
        if (extent < buffer.length / steps)
        {
            flag = extent;
        }
        else
        {
            flag = buffer.length / steps;
        }
        int a1 = color2 >>> 24;
        int r1 = (color2 >> 16) & 0xFF;
        int g1 = (color2 >> 8) & 0xFF;
        int b1 = color2 & 0xFF;
        int a2 = color1 >>> 24;
        int r2 = (color1 >> 16) & 0xFF;
        int g2 = (color1 >> 8) & 0xFF;
        int b2 = color1 & 0xFF;
        // Channels step in 16.16 fixed point over steps - 1 intervals, so steps must be at least
        // 2. For example, alpha going from 0 to 255 over 3 steps gives 0, 127 and 255.
        int k = steps - 1;
        int da = ((a2 - a1) << 16) / k;
        int dr = ((r2 - r1) << 16) / k;
        int dg = ((g2 - g1) << 16) / k;
        int db = ((b2 - b1) << 16) / k;
        k++;
        int bufIndex = 0;
        int a = (a1) << 16;
        int r = (r1) << 16;
        int g = (g1) << 16;
        int b = (b1) << 16;
        int offset, rowStep;
        // Modes 4 and 8 write each colour down one column of a w-wide buffer, and offset jumps
        // back to the top of the next column, so the colour varies along x. Modes 16 and 32 write
        // one row per colour, so it varies along y.
        if (mode == 4 || mode == 8)
        {
            offset = -(w * flag) + 1;
            rowStep = w;
        }
        else
        {
            offset = 0;
            rowStep = 1;
        }
        for (j = 0; j < k; j++)
        {
            for (i = flag; --i >= 0;)
            {
                buffer[bufIndex] = color2;
                bufIndex += rowStep;
            }
            a   += da;
            r   += dr;
            g   += dg;
            b   += db;
            color2 = (a << 8) & 0xff000000 |
                     (r)      & 0x00ff0000 |
                     (g >> 8) & 0x0000ff00 |
                     (b >> 16) & 0x000000ff;
            bufIndex += offset;
        }
        // Any other mode fills the buffer but draws nothing.
        if (mode == 4 || mode == 8)
        {
            for (j = extent; j > 0; j -= flag)
            {
                i = ((j < flag) ? j : flag);
                drawPixelsTransformed(graphics, buffer, 0, w, x, y, w, i, true, true, 0, -1, true);
                y += flag;
            }
        }
        else if (mode == 16 || mode == 32)
        {
            for (j = extent; j > 0; j -= flag)
            {
                i = ((j < flag) ? j : flag);
                drawPixelsTransformed(graphics, buffer, 0, flag, x, y, i, h, true, true, 0, -1, true);
                x += flag;
            }
        }
    }

    private static void fillGradientRows(int x, int y, int rowOffset, int totalRows, int startAlpha, int endRow, int w, int[] buffer, int bufWidth)
    {
        int startIdx, i, j, alpha, stride;
        if (rowOffset == 0)
        {
            // Alpha is startAlpha in 8.8 fixed point and fades linearly to zero over the rows, so
            // totalRows must be nonzero.
            alpha = startAlpha << 8;
            int alphaStep = (0 - alpha) / totalRows;
            stride = 0;
            for (i = 0; i < totalRows; i++)
            {
                startIdx = stride;
                for (j = 0; j < 4; j++)
                {
                    // The four outer pixels on each side fade in over 1/5 to 4/5 of the row alpha.
                    // For example, startAlpha 200 gives 40, 80, 120 and 160, then 200 across the
                    // middle.
                    buffer[startIdx++] = (alpha / 5 * (j + 1) & 0x0000FF00) << 16 | 0x00FFFC4C;
                }
                int middleColor = (alpha & 0x0000FF00) << 16 | 0x00FFFC4C;
                for (; j < w - 4; j++)
                {
                    buffer[startIdx++] = middleColor;
                }
                for (; j < w; j++)
                {
                    buffer[startIdx++] = (alpha / 5 * (w - j) & 0x0000FF00) << 16 | 0x00FFFC4C;
                }
                alpha += alphaStep;
                stride += bufWidth;
            }
        }
        else
        {
            // step along the slope totalRows / rowOffset, one column per row
            int err = rowOffset > 0 ? -rowOffset : rowOffset;
            int dir = rowOffset > 0 ? 1 : -1;
            stride = 0;
            alpha = startAlpha << 8;
            int alphaStep = (0 - alpha) / rowOffset;
            // Each pass writes w pixels down one column, then moves one column in direction dir.
            // It drops a row whenever the error term turns non-negative, as in Bresenham's line
            // stepping.
            for (i = 0; i < rowOffset; i++)
            {
                int color = alpha << 16 & 0xFF000000 | 0x00F2E8DF;
                startIdx = stride;
                for (j = 0; j < w; j++)
                {
                    buffer[startIdx] = color;
                    startIdx += bufWidth;
                }
                alpha += alphaStep;
                stride += dir;
                err += totalRows << 1;
                if (err >= 0)
                {
                    stride += bufWidth;
                    err -= rowOffset << 1;
                }
            }
        }
    }

    private static void setSoftKeyLabels(int rightLabel, int leftLabel, boolean clipActive)
    {
        GameScreen.leftLabelId = leftLabel;
        GameScreen.rightLabelId = rightLabel;
        GameScreen.clipActive = clipActive;
        if (inputDelay != -1 && inputDelay == -1)
        {
        }
    }

    private static void drawNamedString(int id, int anchor, short[] layer, int x, int y)
    {
        String text = getString(id);
        drawSprite(text, layer, x, y, -1);
    }

    private static void drawMessageBox(int id, int width, short[] layer, int x, int y, boolean alt)
    {
        String msg = getString(id);
        // layer[1] picks the scroll slot in textScrollX, so boxes that share a slot scroll
        // together.
        short scrollSlot = layer[1];
        short boxWidth = layer[5];
        short height = layer[6];
        short palette = layer[8];
        int[] offset = computeOffset(layer[12], layer[13], layer[14], 0, 0);
        int offsetX = offset[0];
        int offsetY = offset[1];
        int area[] = { offsetX + layer[2], offsetY + layer[3], 0, 0 };
        // The caller's clip is saved here and restored after drawing. The text clip is one line
        // plus 15 pixels tall.
        int savedClipX = getClipX(graphics);
        int savedClipY = getClipY(graphics);
        int savedClipW = getClipWidth(graphics);
        int savedClipH = getClipHeight(graphics);
        int clipHeight = sprites[92].getLineHeight() + sprites[92].getLineSpacing() + 15;
        setClip(graphics, area[0], area[1], boxWidth, clipHeight);
        sprites[92].measureString(msg, null);
        short textWidth = (short) Sprite.textWidth;
        // scroll text that is wider than the box
        if (alt)
        {
            // Text moves left two pixels per call only while it is wider than the box. It restarts
            // at 0 once it has moved its full width.
            if (textWidth > layer[5])
            {
                textScrollX[scrollSlot] -= 2;
                if (textScrollX[scrollSlot] < -textWidth)
                {
                    textScrollX[scrollSlot] = 0;
                }
            }
        }
        else
        {
            textScrollX[scrollSlot] = 0;
        }
        int textX = area[0] + textScrollX[scrollSlot];
        int textY = area[1] + height / 2;
        int savedPalette = sprites[92].getPalette();
        // A negative layer[8] keeps the current palette.
        if (palette >= 0)
        {
            sprites[92].setPalette(palette);
        }
        sprites[92].drawString(graphics, msg, textX, textY, 6);
        sprites[92].setPalette(savedPalette);
        setClip(graphics, savedClipX, savedClipY, savedClipW, savedClipH);
    }

    private static void removeItem(int id, boolean force)
    {
        boolean found = false;
        int idx = 0;
        while (idx < itemCount)
        {
            // After a match, every later entry shifts down one place, and idx + 1 is read, so
            // itemFlags needs a slot past itemCount. Only the first matching entry is removed.
            if (itemFlags[idx] == id)
            {
                itemFlags[idx] |= 0x80000000;
                found = true;
            }
            if (found)
            {
                itemFlags[idx] = itemFlags[idx + 1];
            }
            idx++;
        }
        if (found)
        {
            itemCount--;
            if (selectedItem > itemCount)
            {
                selectedItem = 0;
            }
            // visibleCount acts as the window size here. firstVisibleItem becomes the first visible row, so
            // the selection sits on the last visible row. For example, 5 rows and selection 7 give
            // firstVisibleItem 3.
            if (selectedItem > visibleCount - 1)
            {
                firstVisibleItem = selectedItem - (visibleCount - 1);
            }
        }
    }

    public static void switchSlot(int slot, boolean fromImages, boolean writeCfg, boolean focus)
    {
        // A negative slot is ignored.
        if (slot >= 0)
        {
            GameObject.timer = 0;
            focusFlag = fromImages;
            isConfigSaved = focus;
            if (exitRequested)
            {
                GameObject.player.resetMotion();
            }
            if (fromImages || writeCfg)
            {
                lastValue = 30;
            }
            channelTimes[slot] = 0;
            if (lastSlot >= 0 && slot != lastSlot)
            {
                lastSlot = -2;
            }
            if (focusFlag)
            {
                setSoftKeyLabels(5, -2, false);
            }
            else if (currentState == 34)
            {
                setSoftKeyLabels(-1, -1, false);
            }
            else
            {
                setSoftKeyLabels(-1, -2, false);
            }
            activeSlot = slot;
        }
    }

    private static void setItemList(int slot, int[] items, int param2)
    {
        // itemFlags must hold at least items.length entries, and a negative slot selects entry
        // 0.
        itemCount = items.length;
        for (int i = 0; i < itemCount; ++i)
        {
            itemFlags[i] = items[i];
        }
        firstVisibleItem = 0;
        visibleCount = 5;
        selectedItem = slot < 0 ? 0 : savedSelections[slot];
        if (selectedItem > itemCount)
        {
            selectedItem = 0;
        }
        if (selectedItem > visibleCount - 1)
        {
            firstVisibleItem = selectedItem - (visibleCount - 1);
            return;
        }
    }

    private static void createMenuLayer(int index, short[] layer)
    {
        // layer[5] indexes spriteTable. layer[7] selects a starting animation, and -1 keeps the
        // default.
        menuAnimations[index] = new AdpcmPlayer(spriteTable[layer[5]], 0, 0);
        if (layer[7] > -1)
        {
            menuAnimations[index].playAnimation(layer[7], -1);
        }
    }

    static final void clipRect(Graphics g, int x, int y, int w, int h)
    {
        // With a render target, the clip is kept in Sprite's statics as x, y, width and height. It
        // is converted to right and bottom edges, intersected with the rectangle and converted
        // back. For example, clip (10, 10, 100, 50) and rect (50, 0, 200, 30) give (50, 10, 60,
        // 20).
        if (Sprite.renderTarget != null)
        {
            // intersect with the current clip rectangle
            Sprite.targetClipWidth += Sprite.targetClipX;
            Sprite.targetClipHeight += Sprite.targetClipY;
            int right = w + x;
            int bottom = h + y;
            Sprite.targetClipX = Sprite.targetClipX > x ? Sprite.targetClipX : x;
            Sprite.targetClipY = Sprite.targetClipY > y ? Sprite.targetClipY : y;
            Sprite.targetClipWidth = Sprite.targetClipWidth < right ? Sprite.targetClipWidth : right;
            Sprite.targetClipHeight = Sprite.targetClipHeight < bottom ? Sprite.targetClipHeight : bottom;
            Sprite.targetClipWidth -= Sprite.targetClipX;
            Sprite.targetClipHeight -= Sprite.targetClipY;
        }
        else
        {
            g.clipRect(x, y, w, h);
        }
    }

    static void drawBorder(Graphics g, int x, int y, int w, int h, int color)
    {
        // The top byte is passed as both alpha arguments, so each edge has one uniform alpha.
        int alpha = color >>> 24;
        int rgb = color & 0xffffff;
        drawLine(g, x + 1, y, x + w, y, rgb, alpha, alpha);
        drawLine(g, x, y, x, y + h, rgb, alpha, alpha);
        drawLine(g, x + w, y + h, x + w, y, rgb, alpha, alpha);
        drawLine(g, x + w + 1, y + h, x, y + h, rgb, alpha, alpha);
    }

    static final void fillRoundRect(Graphics g, int x, int y, int w, int h, int arcW, int arcH)
    {
        g.fillRoundRect(x, y, w, h, arcW, arcH);
    }

    /**
     * Interpolates from fromColor to toColor across width or height lines. Direction 4 starts at
     * the right edge, 8 at the left, 16 at the bottom and 32 at the top; any other value draws
     * nothing. The chosen axis must be at least 2 pixels long, because the step divides by span,
     * which is length - 1.
     */
    public static void fillGradient(Graphics g, int x, int y, int width, int height, int fromColor, int toColor, int direction)
    {
        int startR = fromColor >> 16 & 0xff;
        int startG = fromColor >> 8 & 0xff;
        int startB = fromColor & 0xff;
        int deltaR = (toColor >> 16 & 0xff) - startR;
        int deltaG = (toColor >> 8 & 0xff) - startG;
        int deltaB = (toColor & 0xff) - startB;
        int right = (width + x) - 1;
        int bottom = (height + y) - 1;
        // colour channels in 16.16 fixed point
        int red = startR << 16;
        int green = startG << 16;
        int blue = startB << 16;
        if(direction == 4)
        {
            int span = right - x;
            // Steps truncate toward zero, so the far end can land one short. With width 101 and a
            // red delta of 255, stepR is 167116, and after 100 steps red >> 16 is 254 rather than
            // 255.
            int stepR = (deltaR << 16) / span;
            int stepG = (deltaG << 16) / span;
            int stepB = (deltaB << 16) / span;
            do
            {
                if(right < x)
                {
                    break;
                }
                int curR = red >> 16;
                int curG = green >> 16;
                int curB = blue >> 16;
                g.setColor(curR << 16 | curG << 8 | curB);
                drawLine(g, right, y, right, bottom);
                red += stepR;
                green += stepG;
                blue += stepB;
                right--;
            } while(true);
        } else
        if(direction == 8)
        {
            int span = right - x;
            int stepR = (deltaR << 16) / span;
            int stepG = (deltaG << 16) / span;
            int stepB = (deltaB << 16) / span;
            do
            {
                if(x > right)
                {
                    break;
                }
                int curR = red >> 16;
                int curG = green >> 16;
                int curB = blue >> 16;
                g.setColor(curR << 16 | curG << 8 | curB);
                drawLine(g, x, y, x, bottom);
                red += stepR;
                green += stepG;
                blue += stepB;
                x++;
            } while(true);
        } else
        if(direction == 16)
        {
            int span = bottom - y;
            int stepR = (deltaR << 16) / span;
            int stepG = (deltaG << 16) / span;
            int stepB = (deltaB << 16) / span;
            do
            {
                if(bottom < y)
                {
                    break;
                }
                int curR = red >> 16;
                int curG = green >> 16;
                int curB = blue >> 16;
                g.setColor(curR << 16 | curG << 8 | curB);
                drawLine(g, x, bottom, right, bottom);
                red += stepR;
                green += stepG;
                blue += stepB;
                bottom--;
            } while(true);
        } else
        if(direction == 32)
        {
            int span = bottom - y;
            int stepR = (deltaR << 16) / span;
            int stepG = (deltaG << 16) / span;
            int stepB = (deltaB << 16) / span;
            do
            {
                if(y > bottom)
                {
                    break;
                }
                int curR = red >> 16;
                int curG = green >> 16;
                int curB = blue >> 16;
                g.setColor(curR << 16 | curG << 8 | curB);
                drawLine(g, x, y, right, y);
                red += stepR;
                green += stepG;
                blue += stepB;
                y++;
            } while(true);
        }
    }

    /**
     * Anchor bits are 8 for right, 1 for horizontal centre, 0x20 for bottom and 2 for vertical
     * centre; without them the point is the top-left. Without a native buffer, any exception from
     * drawImage is swallowed and nothing is drawn.
     */
    static final void drawImageAligned(Graphics g, ImageBuffer image, int x, int y, int anchor, boolean flag)
    {
        if(Sprite.renderTarget != null)
        {
            int imageWidth = image.getWidth();
            int imageHeight = image.getHeight();
            int drawX = x;
            if((anchor & 8) == 8)
                drawX = x - imageWidth;
            else
            if((anchor & 1) == 1)
                drawX = x - (imageWidth >> 1);
            int drawY = y;
            if((anchor & 0x20) == 32)
                drawY = y - imageHeight;
            else
            if((anchor & 2) == 2)
                drawY = y - (imageHeight >> 1);
            int buffer[] = Sprite.allocPixels(null);
            // copy the image in bands of as many rows as fit into the buffer
            int rows = buffer.length / imageWidth;
            int row = 0;
            while(rows != 0) 
            {
                if(rows >= imageHeight - row)
                    rows = imageHeight - row;
                copyPixels(image, buffer, 0, imageWidth, 0, row, imageWidth, rows);
                drawPixelsTransformed(g, buffer, 0, imageWidth, drawX, drawY + row, imageWidth, rows, false, true, 0, -1, true);
                row += rows;
            }
        } else
        {
            try
            {
                g.drawImage(image, x, y, anchor);
            }
            catch(Exception e) { }
        }
    }

    private static final void drawPixels(Graphics g, int pixels[], int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha)
    {
        drawPixelsTransformed(g, pixels, 0, scanLength, x, y, width, height, processAlpha, true, 0, -1, true);
    }

    static final void drawPixelsTransformed(Graphics g, int pixels[], int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha, boolean blend, int transform, int color, boolean flag)
    {
        if(Sprite.renderTarget != null)
        {
            Sprite.drawNativeFull(Sprite.renderTarget, Sprite.targetWidth, Sprite.targetHeight, Sprite.targetStride, x, y, pixels, width, height, processAlpha ? blend ? 2 : 1 : 0, transform, -1);
        } else
        {
            int drawWidth;
            int drawHeight;
            int drawScan;
            int data[];
            if(transform != 0)
            {
                if((transform & 4) != 0)
                {
                    // transforms with bit 4 set swap the axes
                    drawScan = height;
                    drawWidth = height;
                    drawHeight = width;
                    data = Sprite.transformPixels(pixels, height, scanLength, transform, null);
                } else
                {
                    drawScan = scanLength;
                    drawWidth = width;
                    drawHeight = height;
                    data = Sprite.transformPixels(pixels, width, height, transform, null);
                }
            } else
            {
                drawScan = scanLength;
                drawWidth = width;
                drawHeight = height;
                data = pixels;
            }
            // The translation is cleared around drawRGB and the same amount is added to the
            // coordinates, so the position does not change. The restore must follow, or every
            // later draw is shifted.
            int translateX = g.getTranslateX();
            int translateY = g.getTranslateY();
            g.translate(-translateX, -translateY);
            g.drawRGB(data, offset, drawScan, x + translateX, y + translateY, drawWidth, drawHeight, processAlpha);
            g.translate(translateX, translateY);
        }
    }

    public static final void copyPixels(ImageBuffer image, int pixels[], int offset, int scanLength, int x, int y, int width, int height)
    {
        image.getRGB(pixels, offset, scanLength, x, y, width, height);
    }

    public static void registerObject(GameObject object)
    {
        registerEvent(object.id, object.props[7], object.props[6]);
    }

    /**
     * Resource layout: one skipped byte, an int count, count cumulative end offsets, then the text
     * bytes, whose length is the last offset. Entry i is the UTF-8 span from offset i-1 (0 for the
     * first entry) to offset i, so offsets 3 and 7 give spans [0,3) and [3,7). A count of 0 fails
     * on offsets[-1].
     */
    private static void loadTextTable(String name, int id)
    {
        openPack(name);
        openChunk(0);
        readByte();
        int count = readInt();
        (new StringBuffer()).append("LoadMenuString textCount=").append(count);
        uiStrings = new String[count];
        int offsets[] = new int[count];
        for(int index = 0; index < count; index++)
            offsets[index] = readInt();

        int totalLength = offsets[count - 1];
        byte data[] = new byte[totalLength];
        readChunkData(data, 0, totalLength);
        freeResources();
        int index = 0;
        do
        {
            if(index >= count)
                break;
            try
            {
                if(index == 0)
                    uiStrings[index] = new String(data, 0, offsets[index], "UTF-8");
                else
                    uiStrings[index] = new String(data, offsets[index - 1], offsets[index] - offsets[index - 1], "UTF-8");
                index++;
            }
            catch(Exception e)
            {
                // A decoding failure stops the loop, leaving that entry and every later one null.
                break;
            }
        } while(true);
    }

    private static void loadTables(String name, int first, int second)
    {
        openPack(name);
        valueTable = (int[])loadObject(1);
        indexTable = (int[])loadObject(0);
        freeResources();
    }

    private static void drawLabel(String text, int x, int y, int width, int height)
    {
        drawSprite(text, animFrames[1][1], 0, 0, -1);
    }

    private static void drawLabelAt(String text, int first, int index, int x, int y, int frame)
    {
        drawSprite(text, animFrames[19][index], 0, 0, 0);
    }

    /**
     * Vertical align is 0 top, 1 middle, 2 bottom; horizontal align is 0 left, 1 centre, 2 right.
     * Any other value sets that coordinate to 0. The palette of sprites[92] is restored afterwards,
     * so the caller sees no change. Null text shows as a red filled box.
     */
    private static void drawTextAligned(String text, int x, int y, int width, int height, int verticalAlign, int horizontalAlign, int palette)
    {
        int anchor;
        switch(verticalAlign)
        {
        default:
            y = 0;
            anchor = 0;
            break;

        case 0:
            anchor = 16;
            break;

        case 1:
            y += height >> 1;
            anchor = 2;
            break;

        case 2:
            y += height;
            anchor = 32;
            break;
        }
        switch(horizontalAlign)
        {
        default:
            x = 0;
            break;

        case 0:
            anchor |= 4;
            break;

        case 1:
            x += width >> 1;
            anchor |= 1;
            break;

        case 2:
            x += width;
            anchor |= 8;
            break;
        }
        int savedPalette = sprites[92].getPalette();
        if(palette >= 0)
            sprites[92].setPalette(palette);
        short lines[] = sprites[92].wrapText(text, width, false);
        if(text == null)
        {
            graphics.setColor(0xff0000);
            fillRect(graphics, x, y, width, height);
        } else
        {
            sprites[92].drawString(graphics, text, lines, x, y, 0, -1, anchor, -1);
        }
        sprites[92].setPalette(savedPalette);
    }

    private static void writeRecord(String name, byte data[])
    {
        int length = data.length;
        try
        {
            openRecordStore(name);
            if(recordStore.getNumRecords() > 0)
                recordStore.write(1, data, 0, length);
            else
                recordStore.write(data, 0, length);
        }
        catch(ResourceException e) { }
        // This also runs after a ResourceException, which is otherwise ignored.
        closeRecordStore();
    }

    private static void drawSprite(String text, short layout[], int offsetX, int offsetY, int palette)
    {
        short depth = layout[12];
        short shiftX = layout[13];
        short shiftY = layout[14];
        if(transitionPhase == 0 || transitionPhase == 2 || transitionTimer == 0)
        {
            // Eases the label in from layout[13] and layout[14] as distance grows, with step being
            // distance / 20. For step >= 0 the moved fraction is (sum of 1..step-1) / 465, so step
            // 10 moves 45/465 and step 31 or more moves the full shift. An overshoot of -5% of the
            // shift is added on top. Example: shiftX 100 and step 10 give 9 - 5 = 4.
            int distance = 600 - transitionTimer - depth;
            int overshootX = -(shiftX * 5) / 100;
            int overshootY = -(shiftY * 5) / 100;
            int step = (distance * 50) / 1000;
            if(step >= 0)
            {
                int remaining = 0;
                int total = 0;
                for(int n = 1; n <= 30; n++)
                {
                    total += n;
                    if(n >= step)
                        remaining += n;
                }

                offsetX += ((total - remaining) * shiftX) / total + overshootX;
                offsetY += ((total - remaining) * shiftY) / total + overshootY;
            } else
            {
                int remaining = 0;
                int total = 0;
                for(int n = 1; n <= 5; n++)
                {
                    total += n;
                    if(n >= -step)
                        remaining += n;
                }

                offsetX += (overshootX * remaining) / total;
                offsetY += (overshootY * remaining) / total;
            }
        }
        short horizontalAlign = layout[9];
        drawTextAligned(text, layout[2] + offsetX, layout[3] + offsetY, layout[5], layout[6], layout[10], horizontalAlign, palette < 0 ? layout[8] : palette);
    }

    /**
     * Leaves key mapped to value, replacing any earlier entry.
     */
    private static void setKeyFlagOverride(boolean flag, int key, int value)
    {
        Integer boxedKey = new Integer(key);
        Hashtable cache = keyFlagOverrides;
        if((Integer)cache.get(boxedKey) != null)
            cache.remove(boxedKey);
        cache.put(boxedKey, new Integer(value));
    }

    /**
     * The sub list moves up on keys 1 or 8 and down on 2 or 14, with a page of 5. The main list
     * moves up on 3 or 10 and down on 4 or 12, with a page of 3. Cursor and scroll are worked on
     * as locals and written back at the end to the pair that belongs to the list.
     */
    private static void moveCursor(boolean subList, boolean flag)
    {
        int key = findFirstNegativeFlag();
        int pageSize;
        short entries[];
        int length;
        int scroll;
        int cursor;
        if(subList)
        {
            cursor = detailPage;
            scroll = firstDetailPage;
            pageSize = 5;
            length = categoryEntries[selectedCategory].length;
            entries = categoryEntries[selectedCategory];
        } else
        {
            cursor = selectedCategory;
            scroll = listScroll;
            length = listEntries.length;
            entries = listEntries;
            pageSize = 3;
        }
        if(subList && (key == 1 || key == 8) || !subList && (key == 3 || key == 10))
        {
            queueSound(23);
            if(!subList)
                categoryChanged = true;
            // move up, skipping entries marked with the sign bit
            do
            {
                if(--cursor < scroll)
                    scroll--;
                if(cursor < 0)
                {
                    scroll = 0;
                    cursor = 0;
                }
            } while((entries[cursor] & 0x80000000) == Integer.MIN_VALUE);
            needsRedraw = true;
        }
        if(subList && (key == 2 || key == 14) || !subList && (key == 4 || key == 12))
        {
            queueSound(23);
            if(!subList)
                categoryChanged = true;
            // move down, skipping entries marked with the sign bit
            do
            {
                cursor++;
                if(cursor > (scroll + pageSize) - 1)
                    scroll++;
                if(cursor == length)
                {
                    cursor = length - 1;
                    scroll = length - pageSize < 0 ? 0 : length - pageSize;
                }
            } while((entries[cursor] & 0x80000000) == Integer.MIN_VALUE);
            needsRedraw = true;
        }
        if(subList)
        {
            detailPage = cursor;
            firstDetailPage = scroll;
        } else
        {
            selectedCategory = cursor;
            listScroll = scroll;
        }
        // While categoryChanged stays set, every main-list call restarts menuAnimations[2], even when no
        // key was pressed.
        if(categoryChanged && !subList)
            menuAnimations[2].playAnimation(selectedCategory + 5, -1);
    }

    /**
     * Each record is 1 byte of type, then an unsigned 16-bit param0 and signed 16-bit param1 and
     * param2 (param2 is read unsigned on level 6). Next come 1 byte of extra count and that many
     * signed 16-bit values. params always has at least 6 slots.
     */
    private static void measureItems(byte data[])
    {
        int saveSize = 147;
        int pos = 0;
        GameObject.resetAll();
        while(pos < data.length) 
        {
            int type = data[pos] & 0xff;
            pos++;
            int param0 = readShort(data, pos) & 0xffff;
            pos += 2;
            short param1 = readShort(data, pos);
            pos += 2;
            int param2;
            if(currentLevel != 6)
            {
                param2 = readShort(data, pos);
            } else
            {
                param2 = readShort(data, pos);
                if(param2 < 0)
                    param2 += 65536;
            }
            pos += 2;
            int extraCount = data[pos] & 0xff;
            pos++;
            int paramCount = extraCount + 3;
            if(paramCount < 6)
                paramCount = 6;
            int params[] = new int[paramCount];
            params[0] = param0;
            params[1] = param1;
            params[2] = param2;
            for(int index = 3; index < extraCount + 3; index++)
            {
                params[index] = readShort(data, pos);
                pos += 2;
            }

            GameObject.spawn(type, params);
            // Each record adds to the saveSize according to stateFlags: 2 adds 4, 0x10 adds 8, 0x20
            // adds 12, 4 adds 8, 8 adds 4 per unit of param 17 when that param is positive, 0x40
            // adds 8, 0x100 adds 2, and 0x80 adds one more. Example: flags 0x92 give 4 + 8 + 1 =
            // 13 on top of the base of 147.
            short flags = stateFlags[type];
            int extra;
            if((flags & 2) != 0)
                extra = 0 + 4;
            else
                extra = 0;
            if((flags & 0x10) != 0)
                extra += 8;
            if((flags & 0x20) != 0)
                extra += 12;
            if((flags & 4) != 0)
                extra += 8;
            if((flags & 8) != 0 && GameObject.getParam(type, 17) > 0)
                extra = (GameObject.getParam(type, 17) << 2) + extra;
            if((flags & 0x40) != 0)
                extra += 8;
            if((flags & 0x100) != 0)
                extra += 2;
            saveSize += (flags & 0x80) != 0 ? extra + 1 : extra;
        }
        GameObject.select(0);
        // A buffer is allocated only when none exists; an existing buffer keeps its length even if
        // saveSize is now larger.
        if(saveBuffer == null)
            saveBuffer = new byte[saveSize];
    }

    /**
     * Reads nothing when there is no native buffer and useBackBuffer is off.
     */
    private static final void readPixels(int pixels[], int offset, int scanLength, int x, int y, int width, int height)
    {
        if(Sprite.renderTarget != null)
            Sprite.readNative(Sprite.renderTarget, Sprite.targetWidth, Sprite.targetHeight, pixels, 0, scanLength, x, y, width, height);
        else
        if(useBackBuffer)
            copyPixels(overlay, pixels, 0, scanLength, x, y, width, height);
    }

    /**
     * slots holds four ints per slot: item, value, segment info key and marker. The rows shown are
     * the smaller of slot count and count, wrapping modulo slot count from scrollStart.
     */
    private static void drawItemList(int slots[], int table, int firstRow, int selected, int scrollStart, int count, boolean selectable, 
            boolean showAll, boolean focused, int mode)
    {
        // each slot holds four values
        int slotCount = slots.length / 4;
        for(int index = 0; index < (slotCount < count ? slotCount : count); index++)
        {
            int slot = (scrollStart + index) % slotCount;
            short frame = -1;
            int row = index + firstRow;
            int length = animFrames[table][row].length;
            // The layout is copied so the frame and size edits below leave animFrames unchanged.
            short layout[] = new short[length];
            for(int i = 0; i < length; i++)
                layout[i] = animFrames[table][row][i];

            short baseX = layout[2];
            short baseY = layout[3];
            if(selectable && selected == slot && (playerTag == 0 || !focused))
            {
                if(mode == 0 && boardCells[slot << 2] == 0)
                    frame = 108;
                else
                    frame = layout[18];
            }
            if(!selectable && (slots[slot << 2] & 0x80000000) == Integer.MIN_VALUE)
                frame = layout[18];
            if(frame > -1)
                layout[6] = frame;
            short offsetA = layout[15];
            short offsetB = layout[16];
            int offset[] = computeOffset(layout[14], offsetA, offsetB, 0, 0);
            int offsetX = offset[0];
            int offsetY = offset[1];
            if(mode != 2 || slots[slot << 2] != 0)
                drawSpriteAt(layout, 0, 0);
            if(selectable && selected == slot && playerTag == 0 && focused)
            {
                cursorObjects[0].offsetX = baseX + offsetX;
                cursorObjects[0].offsetY = baseY + offsetY;
                cursorObjects[0].flush();
            }
            int item = slots[slot << 2];
            int value = slots[(slot << 2) + 1];
            short icon;
            if(item == 0)
                icon = 0;
            else
                icon = (short)value;
            if(item != 0 || showAll)
            {
                // Bit 0x40000000 of the value selects the next icon frame.
                layout[6] = (value & 0x40000000) == 0x40000000 ? (short)(icon + 1) : icon;
                layout[5] = 2;
                drawSpriteAt(layout, 0, 0);
                if(slots[(slot << 2) + 3] != 0)
                    spriteTable[2].paintFrame(graphics, 21, baseX + offsetX, baseY + offsetY, 0, 0, 0);
            }
            if((showAll || mode == 2) && item != 0)
            {
                int info[] = getSegmentInfo(slots[(slot << 2) + 2]);
                spriteTable[1].paintFrame(graphics, info[0] + 83, (baseX + 108) - 70 + offsetX, (baseY + 108) - 21 + offsetY, 0, 0, 0);
                if(mode == 2)
                {
                    spriteTable[1].paintFrame(graphics, 88, baseX + 17 + offsetX, baseY + 111 + offsetY, 0, 0, 0);
                    // The fill width scales info[2] / info[1] onto 74 pixels; for example, 5 of 10
                    // gives 37. info[1] must not be 0. The clip is reset to the full screen
                    // afterwards.
                    int barWidth = (info[2] * 74) / info[1];
                    setClip(graphics, baseX + 17 + offsetX, baseY + 111 + offsetY, barWidth, 20);
                    // The bar blinks only when revealStep is 4 and barProgress differs from its
                    // target. It shows frame 89 for three frames, then 88 for three.
                    int blink = revealStep != 4 || barProgress == stageTable[selectedCategory][(detailPage << 2) + 2] ? 0 : frameCounter % 6;
                    spriteTable[1].paintFrame(graphics, blink < 3 ? 89 : 88, baseX + 17 + offsetX, baseY + 111 + offsetY, 0, 0, 0);
                    setClip(graphics, 0, 0, CameraOffsets.SCREEN_WIDTH, CameraOffsets.SCREEN_HEIGHT);
                }
            }
            if(playerTag != 0 && selectable && selected == slot)
                if(focused && mode == 0)
                    spriteTable[1].paintFrame(graphics, 90, playerTag + baseX + offsetX, baseY + offsetY, 0, 0, 0);
                else
                if(focused && mode == 1)
                    spriteTable[1].paintFrame(graphics, 95, playerTag + baseX + offsetX, baseY + offsetY, 0, 0, 0);
        }

    }

    /**
     * drawItemList caps count at slots.length / 4.
     */
    private static void drawItemListShort(int slots[], int table, int firstRow, int selected, boolean selectable, boolean showAll, boolean focused, int mode)
    {
        drawItemList(slots, table, firstRow, selected, 0, slots.length / 3, true, false, focused, mode);
    }

    /**
     * Adds src into dest with per-channel saturation and replaces the alpha with the given one.
     * Example: red 0xC0 + 0x80 clamps to 0xFF. Channels stay in their masked positions, so no sum
     * carries into the next channel. dest is packed with lastColumn + 1 pixels per row starting at
     * index 0, and row must reach rowEnd exactly in rowStep steps or the loop never ends.
     */
    private static final void blendAdditive(int src[], int srcOffset, int srcStart, int srcRowStep, int dest[], int row, int rowStep, int rowEnd, 
            int lastColumn, int srcStep, int alpha)
    {
        int alphaBits = (alpha & 0xff) << 24;
        int destIndex = 0;
        while(row != rowEnd)
        {
            int srcIndex = srcOffset + srcStart;
            for(int column = lastColumn; column >= 0; column--)
            {
                int srcPixel = src[srcIndex];
                int destPixel = dest[destIndex];
                int srcGreen = 0xff00 & srcPixel;
                int srcBlue = srcPixel & 0xff;
                int destGreen = 0xff00 & destPixel;
                int destBlue = destPixel & 0xff;
                int red = (0xff0000 & srcPixel) + (0xff0000 & destPixel);
                if(red > 0xff0000)
                    red = 0xff0000;
                int green = srcGreen + destGreen;
                if(green > 65280)
                    green = 65280;
                int blue = srcBlue + destBlue;
                if(blue > 255)
                    blue = 255;
                dest[destIndex] = blue | (alphaBits | red | green);
                srcIndex += srcStep;
                destIndex++;
            }

            row += rowStep;
            srcOffset += srcRowStep;
        }
    }

    /**
     * Per channel, a layer value below 128 gives base * layer / 128; otherwise the result is 255 -
     * (255 - base)(255 - layer) / 128. Results stay within 0..255. Example with base 200: layer 64
     * gives 100 and layer 192 gives 228. Mode 0 reads base from dest and layer from src; other
     * modes swap them. Only the low 8 bits of alpha survive the shift.
     */
    private static final void blendMode(int src[], int srcOffset, int srcStart, int srcRowStep, int dest[], int row, int rowStep, int rowEnd, 
            int lastColumn, int srcStep, int alpha, int mode)
    {
        // overlay-style blend; mode chooses which layer decides the dark or light branch
        if(mode == 0)
        {
            int destIndex = 0;
            while(row != rowEnd)
            {
                int srcIndex = srcOffset + srcStart;
                for(int column = lastColumn; column >= 0; column--)
                {
                    int base = dest[destIndex];
                    int layer = src[srcIndex];
                    int baseR = base >> 16 & 0xff;
                    int baseG = base >> 8 & 0xff;
                    int baseB = base & 0xff;
                    int layerR = layer >> 16 & 0xff;
                    int layerG = layer >> 8 & 0xff;
                    int layerB = layer & 0xff;
                    dest[destIndex] = (layerB < 128 ? baseB * layerB >> 7 : 255 - ((255 - baseB) * (255 - layerB) >> 7)) | (alpha << 24
                            | (layerR < 128 ? baseR * layerR >> 7 : 255 - ((255 - baseR) * (255 - layerR) >> 7)) << 16
                            | (layerG < 128 ? baseG * layerG >> 7 : 255 - ((255 - baseG) * (255 - layerG) >> 7)) << 8);
                    srcIndex += srcStep;
                    destIndex++;
                }

                row += rowStep;
                srcOffset += srcRowStep;
            }

        } else
        {
            int destIndex = 0;
            while(row != rowEnd)
            {
                int srcIndex = srcOffset + srcStart;
                for(int column = lastColumn; column >= 0; column--)
                {
                    int base = src[srcIndex];
                    int layer = dest[destIndex];
                    int baseR = base >> 16 & 0xff;
                    int baseG = base >> 8 & 0xff;
                    int baseB = base & 0xff;
                    int layerR = layer >> 16 & 0xff;
                    int layerG = layer >> 8 & 0xff;
                    int layerB = layer & 0xff;
                    dest[destIndex] = (layerB < 128 ? baseB * layerB >> 7 : 255 - ((255 - baseB) * (255 - layerB) >> 7)) | (alpha << 24
                            | (layerR < 128 ? baseR * layerR >> 7 : 255 - ((255 - baseR) * (255 - layerR) >> 7)) << 16
                            | (layerG < 128 ? baseG * layerG >> 7 : 255 - ((255 - baseG) * (255 - layerG) >> 7)) << 8);
                    srcIndex += srcStep;
                    destIndex++;
                }

                row += rowStep;
                srcOffset += srcRowStep;
            }

        }
    }

    /**
     * Draws one sprite record at offsetX, offsetY plus its own x, y in fields 2 and 3, or positions
     * its menuAnimations entry there instead. Field 5 is the spriteTable index, 6 the frame, 14 the
     * depth, 15 and 16 the offsets, and 17 the item index.
     */
    private static void drawSpriteRecord(final short[] record, int offsetX, int offsetY) {
        final short spriteIndex = record[5];
        final short frame = record[6];
        final short itemIndex = record[17];
        final short depth = record[14];
        final short shiftX = record[15];
        final short shiftY = record[16];
        final Sprite sprite = GameScreen.spriteTable[spriteIndex];
        if (sprite != null) {
            // The depth shift applies only in phases 0 and 2, or when transitionTimer is 0.
            if (GameScreen.transitionPhase == 0 || GameScreen.transitionPhase == 2 || GameScreen.transitionTimer == 0) {
                final int distance = 600 - GameScreen.transitionTimer - depth;
                final int overshootX = -(shiftX * 5) / 100;
                final int overshootY = -(shiftY * 5) / 100;
                // There is one step per 20 units of distance, so distance 200 gives step 10.
                final int step = distance * 50 / 1000;
                if (step >= 0) {
                    int partial = 0;
                    int total = 0;
                    for (int k = 1; k <= 30; k++) {
                        total += k;
                        if (k >= step) {
                            partial += k;
                        }
                    }
                    // total is 1+..+30 = 465, and total - partial is the sum of 1 up to step-1, so
                    // the offset grows along a curve. Step 10 gives 45/465 of the offset; with
                    // offset 93 that is 9, minus 4 from overshootX, a shift of 5. Step 31 or more
                    // applies the whole offset less 5%.
                    offsetX += (total - partial) * shiftX / total + overshootX;
                    offsetY += (total - partial) * shiftY / total + overshootY;
                }
                else {
                    // Behind the limit only the -5% term applies, fading out over five steps. Here
                    // total is 15: step -1 keeps all of it, step -2 keeps 14/15, and step -6 or
                    // lower drops it.
                    int partial = 0;
                    int total = 0;
                    for (int k = 1; k <= 5; k++) {
                        total += k;
                        if (k >= -step) {
                            partial += k;
                        }
                    }
                    offsetX += overshootX * partial / total;
                    offsetY += overshootY * partial / total;
                }
            }
            // The palette override from field 8 is temporary, and the sprite's own palette is
            // restored below.
            final int savedPalette = sprite.getPalette();
            if (record[9] == 1) {
                sprite.setPalette(record[8]);
            }
            // An item with a frame id of 0 or more is not drawn here. Its entry gets the position
            // and is then flushed.
            if (itemIndex >= 0 && GameScreen.menuAnimations[itemIndex].frameId >= 0) {
                if (GameScreen.menuAnimations[itemIndex].frameId != 28 && GameScreen.menuAnimations[itemIndex].frameId != 29) {
                    GameScreen.menuAnimations[itemIndex].offsetX = offsetX + record[2];
                    GameScreen.menuAnimations[itemIndex].offsetY = record[3] + offsetY;
                }
                else {
                    // Count the entries whose high bit does not mark them as hidden
                    int shownCount = GameScreen.itemCount;
                    for (int i = 0; i < GameScreen.itemCount; ++i) {
                        if ((GameScreen.itemFlags[i] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
                            --shownCount;
                        }
                    }
                    // Frame ids 28 and 29 move up 30 for each visible entry short of five: 90 for
                    // two, 60 for three and 30 for four. Other counts keep the plain position.
                    if (shownCount == 2) {
                        GameScreen.menuAnimations[itemIndex].offsetX = offsetX + record[2];
                        GameScreen.menuAnimations[itemIndex].offsetY = record[3] + offsetY - 90;
                    }
                    else if (shownCount == 3) {
                        GameScreen.menuAnimations[itemIndex].offsetX = offsetX + record[2];
                        GameScreen.menuAnimations[itemIndex].offsetY = record[3] + offsetY - 60;
                    }
                    else if (shownCount == 4) {
                        GameScreen.menuAnimations[itemIndex].offsetX = offsetX + record[2];
                        GameScreen.menuAnimations[itemIndex].offsetY = record[3] + offsetY - 30;
                    }
                    else {
                        GameScreen.menuAnimations[itemIndex].offsetX = offsetX + record[2];
                        GameScreen.menuAnimations[itemIndex].offsetY = record[3] + offsetY;
                    }
                }
                GameScreen.menuAnimations[itemIndex].flush();
            }
            else if (frame != 255) {
                sprite.paintFrame(GameScreen.graphics, frame, record[2] + offsetX, record[3] + offsetY, 0, 0, 0);
            }
            sprite.setPalette(savedPalette);
        }
    }

    /**
     * Draws up to five labelled entries of list, starting at first and wrapping, with templates
     * animFrames[8][12] onwards. The entry at selected is the selected one.
     */
    private static void drawSpriteFrames(final short[] list, final int group, final int firstTemplate, final int selected, final int first, final int maxEntries, final boolean selectable) {
        // An empty list draws nothing, so the modulo below never divides by zero.
        for (int length = list.length, i = 0; i < ((length < 5) ? length : 5); ++i) {
            final int entry = (first + i) % length;
            final int template = i + 12;
            short n8;
            short paletteOverride;
            if (selected == entry) {
                // Only the selected entry takes override frames from template fields 17 and 15.
                // Other entries use -1, which leaves the template as it is.
                n8 = GameScreen.animFrames[8][template][17];
                paletteOverride = GameScreen.animFrames[8][template][15];
            }
            else {
                n8 = (paletteOverride = -1);
            }
            // The entry at lastSelection is skipped.
            if (GameScreen.lastSelection != entry) {
                // This works on a copy so the shared template in animFrames stays unchanged.
                final short[] record = new short[GameScreen.animFrames[8][template].length];
                for (int j = 0; j < record.length; ++j) {
                    record[j] = GameScreen.animFrames[8][template][j];
                }
                if (paletteOverride > -1) {
                    record[8] = paletteOverride;
                }
                // A value of 255 is never taken as an override for field 7.
                if (n8 > -1 && n8 != 255) {
                    record[7] = n8;
                }
                // The top bits of an entry hold flags, so only its low 28 bits are used as the
                // string id.
                GameScreen.sprites[92].measureString(getString(list[entry] & 0xFFFFFFF), null);
                // While the text width, cut to a short, is below template field 5, the clip plays
                // instead of the message box.
                if ((short)Sprite.textWidth < record[5]) {
                    drawNamedString(list[entry] & 0xFFFFFFF, 8, record, 0, 0);
                }
                else if (selected == entry) {
                    drawMessageBox(list[entry] & 0xFFFFFFF, 8, record, 0, 0, true);
                }
                else {
                    drawMessageBox(list[entry] & 0xFFFFFFF, 8, record, 0, 0, false);
                }
            }
        }
    }

    /**
     * Draws up to maxEntries entries of list, starting at first and wrapping, with templates
     * animFrames[8][firstTemplate + i]. When selectable is set the entry at selected is the
     * selected one; when it is clear, entries with the high bit set take the alternate frame.
     */
    private static void drawSpriteGroup(final short[] list, final int group, final int firstTemplate, final int selected, final int first, final int maxEntries, final boolean selectable, final int itemIndex) {
        for (int length = list.length, i = 0; i < ((length < maxEntries) ? length : maxEntries); ++i) {
            final int entry = (first + i) % length;
            final short[] record = new short[GameScreen.animFrames[8][i + firstTemplate].length];
            for (int j = 0; j < record.length; ++j) {
                record[j] = GameScreen.animFrames[8][i + firstTemplate][j];
            }
            // The offset comes from the template's depth and offsets, which the steps below never
            // change.
            final int[] offset = computeOffset(record[14], record[15], record[16], 0, 0);
            final int offsetX = offset[0];
            final int offsetY = offset[1];
            short frame = -1;
            // Field 18 holds the alternate frame. The selected entry also gets itemIndex in field 17
            // when field 7 is not -1.
            if (selectable && selected == entry) {
                frame = record[18];
                if (record[7] != -1) {
                    record[17] = (short)itemIndex;
                }
            }
            if (!selectable && (list[entry] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
                frame = record[18];
            }
            if (frame > -1) {
                record[6] = frame;
            }
            drawSpriteAt(record, 0, 0);
            // menuAnimations[2] is placed at the selected entry and flushed only when itemIndex is 0
            // and no ad is shown.
            if (selectable && selected == entry && itemIndex == 0 && !GameScreen.showingDetails) {
                GameScreen.menuAnimations[2].offsetX = record[2] + offsetX;
                GameScreen.menuAnimations[2].offsetY = offsetY + record[3];
                GameScreen.menuAnimations[2].flush();
            }
        }
    }

    /**
     * Stores the arguments in the statics, then acts on action. Action 4 requests nextState and
     * clears it to -1; action 1 requests state 4; both act only when nextState is 0 or more.
     * Actions 2 and 3 set or clear messageShown and reset menuAnimStep to 1 whatever nextState is.
     * Returns true only when a state was requested, and always leaves pendingAction at 0.
     */
    private static boolean processCommand(final int action, final int nextState, final int[] commands) {
        GameScreen.loadCommands = commands;
        GameScreen.targetState = nextState;
        GameScreen.pendingAction = action;
        boolean requested = false;
        if ((action != 0 && GameScreen.targetState >= 0) || GameScreen.pendingAction == 2 || GameScreen.pendingAction == 3) {
            if (action == 4) {
                requestState(GameScreen.targetState);
                GameScreen.targetState = -1;
                requested = true;
            }
            else if (action == 1) {
                requestState(4);
                requested = true;
            }
            else if (GameScreen.pendingAction == 2) {
                GameScreen.messageShown = true;
                GameScreen.menuAnimStep = 1;
            }
            else if (GameScreen.pendingAction == 3) {
                GameScreen.messageShown = false;
                GameScreen.menuAnimStep = 1;
            }
        }
        GameScreen.pendingAction = 0;
        return requested;
    }

    /**
     * box holds left, top, right, bottom, and left to bottom hold the other box in the same order.
     * Edges are inclusive, so boxes that only touch count as intersecting.
     */
    static final boolean intersects(final int[] box, final int left, final int top, final int right, final int bottom) {
        return !(box[2] < left) && !(box[0] > right) && !(box[3] < top) && box[1] <= bottom;
    }

    /**
     * Reads entry index of pack packName, whose byte count comes from readChunkSize. Returns null
     * if opening or sizing fails.
     */
    private static byte[] readResource(final String packName, final int index, final boolean b) {
        openPack(packName);
        int remaining;
        int offset;
        int available;
        InputStream inputStream;
        byte[] data;
        try {
            remaining = readChunkSize(index);
            inputStream = GameScreen.dataStream;
            available = inputStream.available();
            data = new byte[remaining];
            offset = 0;
        }
        catch (Throwable t) {
            return null;
        }
        // Each pass reads at most what the current part reports as available, then moves on to the
        // next part while bytes remain. bytesLoaded keeps a running total across calls.
        while (remaining > 0) {
            try {
                final int read = readStream(inputStream, data, offset, Math.min(remaining, available));
                if (read == -1) break;
                offset += read;
                GameScreen.bytesLoaded += read;
                remaining -= read;
                if (remaining != 0 && read != -1) {
                    // The data continues in the next resource part
                    inputStream = openResource(packName, GameScreen.resIndex + 1, null, 0);
                    available = inputStream.available();
                    continue;
                }
            }
            catch (Throwable t) {
                // A failed read ends loading with what was read so far
            }
            break;
        }
        // The data always has the full size from readChunkSize, and bytes that were not read stay
        // zero.
        return data;
    }

    /**
     * Returns offsetX, offsetY shifted by a share of shiftX, shiftY that depends on transitionTimer
     * and depth. Outside phases 0 and 2 with a nonzero transitionTimer they come back unchanged.
     */
    private static int[] computeOffset(final int depth, final int shiftX, final int shiftY, int offsetX, int offsetY) {
        if (GameScreen.transitionPhase == 0 || GameScreen.transitionPhase == 2 || GameScreen.transitionTimer == 0) {
            int distance = 700 - GameScreen.transitionTimer;
            // Depth pushes the point further in phase 0 and nearer in phase 2.
            if (GameScreen.transitionPhase == 0) {
                distance += depth;
            }
            if (GameScreen.transitionPhase == 2) {
                distance -= depth;
            }
            // There is one step per 20 units. transitionTimer 300 with depth 100 in phase 0 gives 500,
            // which is step 25.
            final int step = distance * 50 / 1000;
            if (step >= 0) {
                int i = 0;
                int partial = 0;
                int total = 0;
                while (i <= 35) {
                    total += i;
                    if (i >= step) {
                        partial += i;
                    }
                    ++i;
                }
                // total is 0+..+35 = 630, and total - partial is the sum below the step: 300 for
                // step 25, so offset 63 moves by 30. Step 36 or more gives the full offset; step 0 or
                // less gives none.
                offsetX += (total - partial) * shiftX / total + 0;
                offsetY += (total - partial) * shiftY / total + 0;
            }
        }
        return new int[] { offsetX, offsetY };
    }

    static final int[] renderFrame(final Graphics graphics, final byte[] pixels, final int[] palette, int x0, int y0, int width, int height, int transform, final boolean processAlpha, boolean useAlpha) {
        // These statics are overwritten on every call. resultWidth and resultHeight end as the drawn
        // width and height, swapped for transposing transforms.
        GameScreen.resultHasAlpha = processAlpha;
        resultWidth = width;
        resultHeight = height;
        byte[] source;
        // Bits 0x4000, 0x1000, 0x400 and 0x200 need the frame rotated or flipped before their
        // filter runs.
        if ((GameScreen.activeLayers & 0x5600) != 0x0) {
            if ((transform & 0x4) != 0x0) {
                // Transposing transforms swap width and height
                resultWidth = height;
                resultHeight = width;
                width = resultWidth;
                height = resultHeight;
            }
            source = Sprite.transformBytes(pixels, width, height, transform, null);
        }
        else {
            source = pixels;
        }
        int[] buffer = Sprite.allocPixels(null, width, height);
        int[] result;
        // Effect bits are checked in a fixed order and only the first one set is applied: 0x2000,
        // 0x1000, 0x200, 0x400, 0x20, 0x40, then 0x4000.
        if ((GameScreen.activeLayers & 0x2000) != 0x0) {
            final int mode = GameScreen.effectParams[13][0];
            // Mode 1 forces the constant-alpha paths and mode 2 forces per-pixel alpha; other
            // values keep the caller's choice.
            if (mode == 1) {
                useAlpha = false;
            }
            else if (mode == 2) {
                useAlpha = true;
            }
            final int scaleX = effectScaleX();
            final int scaleY = effectScaleY();
            final int alpha = GameScreen.effectParams[13][2];
            final int transformNoFlip = transform & ~1;
            int flipTransform;
            // A horizontal flip is done while scaling unless the frame is transposed
            if ((transform & 0x4) != 0x0) {
                flipTransform = 0;
            }
            else {
                flipTransform = transform;
                transform = transformNoFlip;
            }
            // Whatever transform remains, including a transpose, is applied to the bytes before
            // scaling, and the buffer is sized again for it.
            if (transform != 0) {
                if ((transform & 0x4) != 0x0) {
                    resultWidth = height;
                    resultHeight = width;
                    width = resultWidth;
                    height = resultHeight;
                }
                source = Sprite.transformBytes(source, width, height, transform, null);
                buffer = Sprite.allocPixels(null, width, height);
            }
            final int widthScaled = width * scaleX / 100;
            // Scaled sizes round up: width 30 at 33% gives 9.9, stored as 10.
            final int scaledWidth = ((scaleX * width % 100 != 0) ? 1 : 0) + widthScaled;
            final int heightScaled = height * scaleY / 100;
            int scaledHeight = ((scaleY * height % 100 != 0) ? 1 : 0) + heightScaled;
            if (scaledWidth > 0 && scaledHeight > 0) {
                // This is the source step per output pixel in 8.8 fixed point. Width 30 drawn 10
                // wide gives 7680 / 10 = 768, three source pixels per step.
                int stepX = (width << 8) / scaledWidth;
                final int stepY = (height << 8) / scaledHeight;
                final int clipWidth = Sprite.targetClipWidth;
                final int clipHeight = Sprite.targetClipHeight;
                clip: {
                    int skipLeft;
                    int visibleWidth;
                    if (x0 < 0) {
                        visibleWidth = scaledWidth + x0;
                        if (visibleWidth <= 0) {
                            break clip;
                        }
                        skipLeft = -x0;
                        x0 = 0;
                    }
                    else {
                        visibleWidth = scaledWidth;
                        skipLeft = 0;
                    }
                    int skipTop;
                    if (y0 < 0) {
                        scaledHeight += y0;
                        if (scaledHeight <= 0) {
                            break clip;
                        }
                        skipTop = -y0;
                        y0 = 0;
                    }
                    else {
                        skipTop = 0;
                    }
                    int columnEnd;
                    // The left and top edges clip at 0, and the right and bottom edges at
                    // Sprite.targetClipWidth and targetClipHeight. After this, columnEnd always equals
                    // skipLeft + visibleWidth.
                    if (x0 + visibleWidth > clipWidth) {
                        visibleWidth = clipWidth - x0;
                        if (visibleWidth <= 0) {
                            break clip;
                        }
                        columnEnd = skipLeft + visibleWidth;
                    }
                    else {
                        columnEnd = scaledWidth;
                    }
                    // The assignment inside the condition trims scaledHeight to the bottom clip
                    // edge. Nothing is drawn when no rows remain.
                    if (y0 + scaledHeight <= clipHeight || (scaledHeight = clipHeight - y0) > 0) {
                        // Rows are drawn in chunks that fit into the pixel buffer
                        final int rowsPerChunk = buffer.length / visibleWidth;
                        // A buffer shorter than one visible row draws nothing.
                        if (rowsPerChunk > 0) {
                            // A negative effect alpha draws the palette colours unchanged. Zero or
                            // more selects the alpha paths below.
                            if (alpha < 0) {
                                final int chunkSize = rowsPerChunk * visibleWidth;
                                int srcX;
                                // Pixels go into the buffer from right to left. An unflipped frame
                                // is therefore sampled backwards from its last visible column, and
                                // a flipped one forwards from the mirrored start.
                                if ((flipTransform & 1) != 0) {
                                    srcX = (scaledWidth - columnEnd) * stepX;
                                }
                                else {
                                    srcX = (columnEnd - 1) * stepX;
                                    stepX = -stepX;
                                }
                                // The first chunk holds the leftover rows, so every later chunk is
                                // full and the last one ends exactly at y0. For example, 25 rows
                                // at 10 per chunk draw 5 rows at y0+20, then 10 at y0+10, then 10
                                // at y0. This path therefore needs no trailing flush.
                                int rowsInChunk = scaledHeight - scaledHeight / rowsPerChunk * rowsPerChunk;
                                if (rowsInChunk == 0) {
                                    rowsInChunk = rowsPerChunk;
                                }
                                int index = rowsInChunk * visibleWidth;
                                int chunkY = y0 + scaledHeight - rowsInChunk;
                                int rowsLeft = rowsInChunk;
                                // This starts one row past the last visible source row because it
                                // is decremented before each use.
                                int srcY = (skipTop + scaledHeight) * stepY;
                                // Filled from the bottom right upwards
                                while (--scaledHeight >= 0) {
                                    srcY -= stepY;
                                    // Row offset and column share the 8.8 fixed-point form, so src
                                    // >> 8 is the byte index into source.
                                    int src = ((srcY >> 8) * width << 8) + srcX;
                                    int column = columnEnd;
                                    while (--column >= skipLeft) {
                                        buffer[--index] = palette[source[src >> 8] & 0xFF];
                                        src += stepX;
                                    }
                                    if (--rowsLeft == 0) {
                                        drawPixels(graphics, buffer, 0, visibleWidth, x0, chunkY, visibleWidth, rowsInChunk, processAlpha);
                                        chunkY -= rowsPerChunk;
                                        rowsInChunk = rowsPerChunk;
                                        index = chunkSize;
                                        rowsLeft = rowsPerChunk;
                                    }
                                }
                            }
                            else {
                                int srcX;
                                if ((flipTransform & 1) != 0) {
                                    // Flipped frames read from the right edge, skipping the
                                    // columns clipped off on the left.
                                    srcX = (scaledWidth - skipLeft - 1) * stepX;
                                    stepX = -stepX;
                                }
                                else {
                                    srcX = skipLeft * stepX;
                                }
                                int rowsLeft;
                                if (!useAlpha && !processAlpha) {
                                    // Each pixel's alpha is replaced by the low byte of the effect
                                    // alpha; 128 gives 0x80000000.
                                    final int alphaBits = (alpha & 0xFF) << 24;
                                    int index = 0;
                                    int srcY = skipTop * stepY;
                                    rowsLeft = rowsPerChunk;
                                    for (int row = 0; row < scaledHeight; row++) {
                                        final int rowStart = (srcY >> 8) * width;
                                        int column = 0;
                                        int src = srcX;
                                        while (column < visibleWidth) {
                                            buffer[index] = palette[source[(src >> 8) + rowStart] & 0xFF] & 0xFFFFFF | alphaBits;
                                            column++;
                                            src += stepX;
                                            index++;
                                        }
                                        if (--rowsLeft == 0) {
                                            drawPixels(graphics, buffer, 0, visibleWidth, x0, y0, visibleWidth, rowsPerChunk, true);
                                            y0 += rowsPerChunk;
                                            index = 0;
                                            rowsLeft = rowsPerChunk;
                                        }
                                        srcY += stepY;
                                    }
                                }
                                else if (!useAlpha && processAlpha) {
                                    final int alphaBits = (alpha & 0xFF) << 24;
                                    int index = 0;
                                    int srcY = skipTop * stepY;
                                    rowsLeft = rowsPerChunk;
                                    for (int row = 0; row < scaledHeight; row++) {
                                        final int rowStart = (srcY >> 8) * width;
                                        int column = 0;
                                        int src = srcX;
                                        while (column < visibleWidth) {
                                            final int color = palette[source[(src >> 8) + rowStart] & 0xFF] & 0xFFFFFF;
                                            // Magenta is the transparent color key
                                            if (color != 16711935) {
                                                buffer[index] = color | alphaBits;
                                                index++;
                                            }
                                            else {
                                                buffer[index] = 0;
                                                index++;
                                            }
                                            column++;
                                            src += stepX;
                                        }
                                        if (--rowsLeft == 0) {
                                            drawPixels(graphics, buffer, 0, visibleWidth, x0, y0, visibleWidth, rowsPerChunk, true);
                                            y0 += rowsPerChunk;
                                            index = 0;
                                            rowsLeft = rowsPerChunk;
                                        }
                                        srcY += stepY;
                                    }
                                }
                                else {
                                    int srcY = skipTop * stepY;
                                    int index = 0;
                                    rowsLeft = rowsPerChunk;
                                    for (int row = 0; row < scaledHeight; row++) {
                                        final int rowStart = (srcY >> 8) * width;
                                        int column = 0;
                                        int src = srcX;
                                        while (column < visibleWidth) {
                                            final int sourceIndex = (src >> 8) + rowStart;
                                            // Scale the palette entry's own alpha by the effect alpha
                                            final int alphaBits = ((palette[source[sourceIndex] & 0xFF] >>> 24) * alpha >> 8 & 0xFF & 0xFF) << 24;
                                            buffer[index] = palette[source[sourceIndex] & 0xFF] & 0xFFFFFF | alphaBits;
                                            column++;
                                            src += stepX;
                                            index++;
                                        }
                                        if (--rowsLeft == 0) {
                                            drawPixels(graphics, buffer, 0, visibleWidth, x0, y0, visibleWidth, rowsPerChunk, true);
                                            y0 += rowsPerChunk;
                                            index = 0;
                                            rowsLeft = rowsPerChunk;
                                        }
                                        srcY += stepY;
                                    }
                                }
                                // This draws the rows of a last chunk that was not filled.
                                if (rowsLeft != rowsPerChunk) {
                                    drawPixels(graphics, buffer, 0, visibleWidth, x0, y0, visibleWidth, rowsPerChunk - rowsLeft, true);
                                }
                            }
                        }
                    }
                }
                // This path draws directly and returns no pixels.
                result = null;
            }
            else {
                result = null;
            }
        }
        else if ((GameScreen.activeLayers & 0x1000) != 0x0) {
            final int mode = GameScreen.effectParams[12][0];
            // Mode 1 forces no alpha and mode 2 forces alpha; any other value keeps useAlpha.
            final boolean alphaMode = (mode == 1) ? false : ((mode == 2) ? true : useAlpha);
            final int pixelCount = width * height;
            final int strength = GameScreen.effectParams[12][1];
            result = fadePixels(expandPalette(source, palette, buffer), buffer, pixelCount, strength, processAlpha, alphaMode);
        }
        else if ((GameScreen.activeLayers & 0x200) != 0x0) {
            final int mode = GameScreen.effectParams[9][0];
            final boolean alphaMode = (mode == 1) ? false : ((mode == 2) ? true : useAlpha);
            final int pixelCount = width * height;
            final int strength = GameScreen.effectParams[9][2];
            final int alpha = GameScreen.effectParams[9][1];
            result = tintPixels(expandPalette(source, palette, buffer), buffer, pixelCount, strength, alpha, processAlpha, alphaMode);
        }
        else if ((GameScreen.activeLayers & 0x400) != 0x0) {
            final int mode = GameScreen.effectParams[10][0];
            final boolean alphaMode = (mode == 1) ? false : ((mode == 2) ? true : useAlpha);
            result = applyRowFade(graphics, expandPalette(source, palette, buffer), buffer, x0, y0, width, height, alphaMode);
        }
        else if ((GameScreen.activeLayers & 0x20) != 0x0) {
            result = renderFrameBlended(graphics, source, palette, buffer, x0, y0, width, height, transform, GameScreen.activeLayers & 0x1E0, GameScreen.effectParams[5][0], 0, true);
        }
        else if ((GameScreen.activeLayers & 0x40) != 0x0) {
            result = renderFrameBlended(graphics, source, palette, buffer, x0, y0, width, height, transform, GameScreen.activeLayers & 0x1E0, GameScreen.effectParams[6][0], 0, true);
        }
        else if ((GameScreen.activeLayers & 0x80) == 0x0 && (GameScreen.activeLayers & 0x100) == 0x0 && (GameScreen.activeLayers & 0x4000) != 0x0) {
            final int tint = GameScreen.effectParams[14][0];
            result = fillOpaque(expandPalette(source, palette, buffer), buffer, width * height, tint);
        }
        else {
            result = null;
        }
        return result;
    }

    /**
     * This converts the indexed pixels to ARGB in buffer and hands them on; the last two arguments
     * sent are fixed at 0 and true.
     */
    private static int[] renderFrameBlended(final Graphics graphics, final byte[] pixels, final int[] palette, final int[] buffer, final int x, final int y, final int width, final int height, final int transform, final int blendFlags, final int alpha, final int mode, final boolean readBackground) {
        return compositeRegion(graphics, expandPalette(pixels, palette, buffer), buffer, x, y, width, height, transform, blendFlags, alpha, 0, true);
    }

    // Applies the active effect flags to a pixel buffer. Returns the processed pixels,
    // or null when nothing is left to draw (the scaling effect draws by itself).
    static final int[] renderEffects(final Graphics g, final int[] pixels, int x, int y, int width, int height, int transform, final boolean processAlpha, final boolean useAlpha) {
        // These statics start as the caller's values. The swaps below and the effect helpers
        // overwrite them to describe the returned buffer.
        GameScreen.resultHasAlpha = processAlpha;
        GameScreen.resultWidth = width;
        GameScreen.resultHeight = height;
        int[] source;
        // Bit 0x4 of transform swaps width and height before the transform. The swapped pair is also
        // left in resultWidth and resultHeight.
        if ((GameScreen.activeLayers & 0x5600) != 0x0) {
            if ((transform & 0x4) != 0x0) {
                GameScreen.resultWidth = height;
                GameScreen.resultHeight = width;
                width = GameScreen.resultWidth;
                height = GameScreen.resultHeight;
            }
            source = Sprite.transformPixels(pixels, width, height, transform, null);
        }
        else {
            source = pixels;
        }
        // The effect helpers below write their output into this second buffer, not into source.
        int[] buffer = Sprite.allocPixels(source, width, height);
        int[] result;
        // An effect parameter [k][0] of 1 forces alphaMode off and 2 forces it on; any other value
        // keeps the caller's useAlpha.
        boolean alphaMode = useAlpha;
        if ((GameScreen.activeLayers & 0x2000) != 0x0) {
            if (GameScreen.effectParams[13][0] == 1) {
                alphaMode = false;
            }
            else if (GameScreen.effectParams[13][0] == 2) {
                alphaMode = true;
            }
            final int scaleX = effectScaleX();
            final int scaleY = effectScaleY();
            final int alpha = GameScreen.effectParams[13][2];
            final int transformNoFlip = transform & 0xFFFFFFFE;
            // Horizontal mirroring is done while scaling, unless the image is also rotated
            int flipTransform;
            // When rotated, the whole transform, including the mirror bit, stays in transform for
            // the pre-pass. Otherwise flipTransform keeps the mirror bit for the scaling loop and
            // transform loses bit 0x1.
            if ((transform & 0x4) != 0x0) {
                flipTransform = 0;
            }
            else {
                flipTransform = transform;
                transform = transformNoFlip;
            }
            // A second transform pass runs only if flags other than the mirror bit remain. The
            // scratch buffer is then re-sized to the transformed pixels.
            if (transform != 0) {
                if ((transform & 0x4) != 0x0) {
                    GameScreen.resultWidth = height;
                    GameScreen.resultHeight = width;
                    width = GameScreen.resultWidth;
                    height = GameScreen.resultHeight;
                }
                source = Sprite.transformPixels(source, width, height, transform, null);
                buffer = Sprite.allocPixels(source, width, height);
            }
            // Scaled sizes are rounded up, so any partial pixel still gets a column. For example,
            // width 10 at 125% gives 1250 / 100 = 12 with remainder 50, so 13.
            int scaledWidth = width * scaleX / 100;
            if (width * scaleX % 100 != 0) {
                ++scaledWidth;
            }
            int scaledHeight = height * scaleY / 100;
            if (height * scaleY % 100 != 0) {
                ++scaledHeight;
            }
            if (scaledWidth > 0 && scaledHeight > 0) {
                // 8.8 fixed-point source steps per destination pixel
                int stepX = (width << 8) / scaledWidth;
                // For example, 10 source columns over 13 destination columns gives a step of 2560
                // / 13 = 196, which is about 0.77 source pixels per destination pixel.
                final int stepY = (height << 8) / scaledHeight;
                final int screenRight = Sprite.targetClipWidth;
                final int screenBottom = Sprite.targetClipHeight;
            clip:
                {
                    int startCol;
                    int visibleWidth;
                    // The destination is clipped to 0..screenRight and 0..screenBottom. startCol
                    // and startRow count the scaled pixels cut off at the left and top. Any empty
                    // result skips drawing altogether.
                    if (x < 0) {
                        visibleWidth = scaledWidth + x;
                        if (visibleWidth <= 0) {
                            break clip;
                        }
                        startCol = -x;
                        x = 0;
                    }
                    else {
                        visibleWidth = scaledWidth;
                        startCol = 0;
                    }
                    int startRow;
                    if (y < 0) {
                        scaledHeight += y;
                        if (scaledHeight <= 0) {
                            break clip;
                        }
                        startRow = -y;
                        y = 0;
                    }
                    else {
                        startRow = 0;
                    }
                    int endCol;
                    if (x + visibleWidth > screenRight) {
                        visibleWidth = screenRight - x;
                        if (visibleWidth <= 0) {
                            break clip;
                        }
                        endCol = startCol + visibleWidth;
                    }
                    else {
                        endCol = scaledWidth;
                    }
                    if (y + scaledHeight > screenBottom) {
                        scaledHeight = screenBottom - y;
                        if (scaledHeight <= 0) {
                            break clip;
                        }
                    }
                    // The clipped rows are drawn in batches of as many whole rows as fit in the
                    // scratch buffer. If not even one row fits, nothing is drawn.
                    final int rowsPerBatch = buffer.length / visibleWidth;
                    if (rowsPerBatch > 0) {
                        if (alpha < 0) {
                            // Fills the buffer backwards, drawing from the bottom batch upwards
                            final int batchSize = rowsPerBatch * visibleWidth;
                            int srcX;
                            // The buffer fills backwards here, so the mirrored case reads
                            // left-to-right while the plain case reads right-to-left with a
                            // negated step.
                            if ((flipTransform & 0x1) != 0x0) {
                                srcX = (scaledWidth - endCol) * stepX;
                            }
                            else {
                                srcX = (endCol - 1) * stepX;
                                stepX = -stepX;
                            }
                            // The leftover rows that don't fill a whole batch are drawn first, at
                            // the bottom. For example, 10 rows in batches of 4 draw 2 rows at y+8,
                            // then 4 at y+4, then 4 at y.
                            int lastRows = scaledHeight - scaledHeight / rowsPerBatch * rowsPerBatch;
                            if (lastRows == 0) {
                                lastRows = rowsPerBatch;
                            }
                            int dst = lastRows * visibleWidth;
                            int drawY = y + scaledHeight - lastRows;
                            int rowsLeft = lastRows;
                            // This starts one source step past the last visible row, because it is
                            // decremented before each row is read.
                            int srcY = (startRow + scaledHeight) * stepY;
                            while (true) {
                                scaledHeight--;
                                if (scaledHeight < 0) {
                                    break;
                                }
                                srcY -= stepY;
                                // The row start is shifted into 8.8 form so that one value holds
                                // the row and the column, and src >> 8 gives the array index.
                                int src = ((srcY >> 8) * width << 8) + srcX;
                                int col = endCol;
                                while (true) {
                                    col--;
                                    if (col < startCol) {
                                        break;
                                    }
                                    dst--;
                                    buffer[dst] = source[src >> 8];
                                    src += stepX;
                                }
                                if (--rowsLeft == 0) {
                                    drawPixels(g, buffer, 0, visibleWidth, x, drawY, visibleWidth, lastRows, processAlpha);
                                    drawY -= rowsPerBatch;
                                    lastRows = rowsPerBatch;
                                    dst = batchSize;
                                    rowsLeft = rowsPerBatch;
                                }
                            }
                        }
                        else {
                            int srcX;
                            if ((flipTransform & 0x1) != 0x0) {
                                srcX = (scaledWidth - startCol - 1) * stepX;
                                stepX = -stepX;
                            }
                            else {
                                srcX = startCol * stepX;
                            }
                            int rowsLeft;
                            // There are three forward variants. The first replaces source alpha
                            // with the low byte of alpha. The second does the same but turns magenta
                            // into fully transparent 0. The third scales source alpha by alpha / 256.
                            if (!alphaMode && !processAlpha) {
                                final int alphaBits = (alpha & 0xFF) << 24;
                                int dst = 0;
                                int srcY = startRow * stepY;
                                rowsLeft = rowsPerBatch;
                                for (int row = 0; row < scaledHeight; ++row) {
                                    final int rowOffset = (srcY >> 8) * width;
                                    int col = 0;
                                    int src = srcX;
                                    while (col < visibleWidth) {
                                        buffer[dst] = source[(src >> 8) + rowOffset] & 0xFFFFFF | alphaBits;
                                        col++;
                                        src += stepX;
                                        dst++;
                                    }
                                    if (--rowsLeft == 0) {
                                        drawPixels(g, buffer, 0, visibleWidth, x, y, visibleWidth, rowsPerBatch, true);
                                        y += rowsPerBatch;
                                        dst = 0;
                                        rowsLeft = rowsPerBatch;
                                    }
                                    srcY += stepY;
                                }
                            }
                            else if (!alphaMode && processAlpha) {
                                final int alphaBits = (alpha & 0xFF) << 24;
                                int dst = 0;
                                int srcY = startRow * stepY;
                                rowsLeft = rowsPerBatch;
                                for (int row = 0; row < scaledHeight; ++row) {
                                    final int rowOffset = (srcY >> 8) * width;
                                    int col = 0;
                                    int src = srcX;
                                    while (col < visibleWidth) {
                                        final int pixel = source[(src >> 8) + rowOffset] & 0xFFFFFF;
                                        // Magenta is the transparent color key
                                        if (pixel != 0xFF00FF) {
                                            buffer[dst] = pixel | alphaBits;
                                            dst++;
                                        }
                                        else {
                                            buffer[dst] = 0;
                                            dst++;
                                        }
                                        col++;
                                        src += stepX;
                                    }
                                    if (--rowsLeft == 0) {
                                        drawPixels(g, buffer, 0, visibleWidth, x, y, visibleWidth, rowsPerBatch, true);
                                        y += rowsPerBatch;
                                        dst = 0;
                                        rowsLeft = rowsPerBatch;
                                    }
                                    srcY += stepY;
                                }
                            }
                            else {
                                int srcY = startRow * stepY;
                                int dst = 0;
                                rowsLeft = rowsPerBatch;
                                for (int row = 0; row < scaledHeight; ++row) {
                                    final int rowOffset = (srcY >> 8) * width;
                                    int col = 0;
                                    int src = srcX;
                                    while (col < visibleWidth) {
                                        final int index = (src >> 8) + rowOffset;
                                        // For example, source alpha 255 with alpha 128 gives 255
                                        // * 128 >> 8 = 127.
                                        final int alphaBits = ((source[index] >>> 24) * alpha >> 8 & 0xFF & 0xFF) << 24;
                                        buffer[dst] = source[index] & 0xFFFFFF | alphaBits;
                                        col++;
                                        src += stepX;
                                        dst++;
                                    }
                                    if (--rowsLeft == 0) {
                                        drawPixels(g, buffer, 0, visibleWidth, x, y, visibleWidth, rowsPerBatch, true);
                                        y += rowsPerBatch;
                                        dst = 0;
                                        rowsLeft = rowsPerBatch;
                                    }
                                    srcY += stepY;
                                }
                            }
                            // This flushes the final partial batch; rowsPerBatch - rowsLeft is the
                            // number of rows filled since the last draw.
                            if (rowsLeft != rowsPerBatch) {
                                drawPixels(g, buffer, 0, visibleWidth, x, y, visibleWidth, rowsPerBatch - rowsLeft, true);
                            }
                        }
                    }
                }
            }
            result = null;
        }
        else if ((GameScreen.activeLayers & 0x1000) != 0x0) {
            if (GameScreen.effectParams[12][0] == 1) {
                alphaMode = false;
            }
            else if (GameScreen.effectParams[12][0] == 2) {
                alphaMode = true;
            }
            result = fadePixels(source, buffer, width * height, GameScreen.effectParams[12][1], processAlpha, alphaMode);
        }
        else if ((GameScreen.activeLayers & 0x200) != 0x0) {
            if (GameScreen.effectParams[9][0] == 1) {
                alphaMode = false;
            }
            else if (GameScreen.effectParams[9][0] == 2) {
                alphaMode = true;
            }
            result = tintPixels(source, buffer, width * height, GameScreen.effectParams[9][2], GameScreen.effectParams[9][1], processAlpha, alphaMode);
        }
        else if ((GameScreen.activeLayers & 0x400) != 0x0) {
            if (GameScreen.effectParams[10][0] == 1) {
                alphaMode = false;
            }
            else if (GameScreen.effectParams[10][0] == 2) {
                alphaMode = true;
            }
            result = applyRowFade(g, source, buffer, x, y, width, height, alphaMode);
        }
        else if ((GameScreen.activeLayers & 0x20) != 0x0) {
            result = compositeRegion(g, source, buffer, x, y, width, height, transform, GameScreen.activeLayers & 0x1E0, GameScreen.effectParams[5][0], 0, true);
        }
        else if ((GameScreen.activeLayers & 0x40) != 0x0) {
            result = compositeRegion(g, source, buffer, x, y, width, height, transform, GameScreen.activeLayers & 0x1E0, GameScreen.effectParams[6][0], 0, true);
        }
        else if ((GameScreen.activeLayers & 0x80) == 0x0 && (GameScreen.activeLayers & 0x100) == 0x0 && (GameScreen.activeLayers & 0x4000) != 0x0) {
            result = fillOpaque(source, buffer, width * height, GameScreen.effectParams[14][0]);
        }
        else {
            result = null;
        }
        return result;
    }

    // Blends the pixels onto the background read from the clipped screen area
    static final int[] compositeRegion(final Graphics g, final int[] pixels, final int[] buffer, int x, int y, final int width, int drawnWidth, final int transform, final int blendFlags, final int alpha, final int mode, final boolean readBackground) {
        final int clipLeft = getClipX(g);
        final int clipTop = getClipY(g);
        final int clipWidth = getClipWidth(g);
        final int clipHeight = getClipHeight(g);
        // drawnWidth comes in as the height and becomes the drawn width; drawnHeight is the drawn
        // height
        int drawnHeight;
        if ((transform & 0x4) != 0x0) {
            drawnHeight = width;
        }
        else {
            drawnHeight = drawnWidth;
            drawnWidth = width;
        }
        int visibleHeight;
        // Width and height are first cut at the clip's right and bottom edges. Then the left and
        // top trim moves the origin and records the skipped offset in skipLeft and skipTop.
        if (y + drawnHeight > clipTop + clipHeight) {
            visibleHeight = clipTop + clipHeight - y;
        }
        else {
            visibleHeight = drawnHeight;
        }
        int visibleWidth;
        if (x + drawnWidth > clipLeft + clipWidth) {
            visibleWidth = clipLeft + clipWidth - x;
        }
        else {
            visibleWidth = drawnWidth;
        }
        int skipLeft;
        if (x < clipLeft) {
            skipLeft = clipLeft - x;
            visibleWidth -= skipLeft;
            x += skipLeft;
        }
        else {
            skipLeft = 0;
        }
        int skipTop;
        if (y < clipTop) {
            skipTop = clipTop - y;
            visibleHeight -= skipTop;
            y += skipTop;
        }
        else {
            skipTop = 0;
        }
        int[] result;
        // When nothing is left after clipping, the input pixels are returned and the statics are
        // left unchanged.
        if (drawnWidth <= 0 || visibleWidth <= 0) {
            result = pixels;
        }
        else if (drawnHeight <= 0 || visibleHeight <= 0) {
            result = pixels;
        }
        else {
            if (readBackground) {
                readPixels(buffer, 0, visibleWidth, x, y, visibleWidth, visibleHeight);
            }
            if (visibleWidth != drawnWidth || visibleHeight != drawnHeight) {
                // Spread the clipped rows out to the full row width
                for (int i = visibleHeight - 1; i >= 0; --i) {
                    System.arraycopy(buffer, i * visibleWidth, buffer, (i + skipTop) * drawnWidth + skipLeft, visibleWidth);
                }
            }
            // Start indices and step directions come from the transform bits, so each blend walks
            // the pixels in the laid-out order. Each set bit in blendFlags runs its blend in turn:
            // additive, subtract, mode, then multiply.
            if ((transform & 0x4) != 0x0) {
                int rowStep;
                int firstRow;
                int rowEnd;
                if ((transform & 0x1) != 0x0) {
                    rowStep = -1;
                    firstRow = drawnHeight - 1;
                    rowEnd = -1;
                }
                else {
                    rowStep = 1;
                    firstRow = 0;
                    rowEnd = drawnHeight;
                }
                final int lastColumn = drawnWidth - 1;
                int columnStep = -drawnHeight;
                int columnStart = (drawnWidth - 1) * drawnHeight;
                if ((transform & 0x2) != 0x0) {
                    columnStep = drawnHeight;
                    columnStart = 0;
                }
                if ((blendFlags & 0x20) != 0x0) {
                    blendAdditive(pixels, firstRow, columnStart, rowStep, buffer, firstRow, rowStep, rowEnd, lastColumn, columnStep, alpha);
                }
                if ((blendFlags & 0x40) != 0x0) {
                    blendMode(pixels, firstRow, columnStart, rowStep, buffer, firstRow, rowStep, rowEnd, lastColumn, columnStep, alpha);
                }
                if ((blendFlags & 0x80) != 0x0) {
                    blendMode(pixels, firstRow, columnStart, rowStep, buffer, firstRow, rowStep, rowEnd, lastColumn, columnStep, alpha, mode);
                }
                if ((blendFlags & 0x100) != 0x0) {
                    blendMultiply(pixels, firstRow, columnStart, rowStep, buffer, firstRow, rowStep, rowEnd, lastColumn, columnStep, alpha);
                }
            }
            else {
                int rowEnd;
                int rowStep;
                int firstRow;
                if ((transform & 0x2) != 0x0) {
                    rowEnd = -1;
                    rowStep = -1;
                    firstRow = drawnHeight - 1;
                }
                else {
                    rowEnd = drawnHeight;
                    rowStep = 1;
                    firstRow = 0;
                }
                final int lastColumn = drawnWidth - 1;
                int columnStep;
                int columnStart;
                if ((transform & 0x1) != 0x0) {
                    columnStep = -1;
                    columnStart = drawnWidth - 1;
                }
                else {
                    columnStep = 1;
                    columnStart = 0;
                }
                final int srcRowStep = rowStep * width;
                final int srcOffset = firstRow * width;
                if ((blendFlags & 0x20) != 0x0) {
                    blendAdditive(pixels, srcOffset, columnStart, srcRowStep, buffer, firstRow, rowStep, rowEnd, lastColumn, columnStep, alpha);
                }
                if ((blendFlags & 0x40) != 0x0) {
                    blendMode(pixels, srcOffset, columnStart, srcRowStep, buffer, firstRow, rowStep, rowEnd, lastColumn, columnStep, alpha);
                }
                if ((blendFlags & 0x80) != 0x0) {
                    blendMode(pixels, srcOffset, columnStart, srcRowStep, buffer, firstRow, rowStep, rowEnd, lastColumn, columnStep, alpha, mode);
                }
                if ((blendFlags & 0x100) != 0x0) {
                    blendMultiply(pixels, srcOffset, columnStart, srcRowStep, buffer, firstRow, rowStep, rowEnd, lastColumn, columnStep, alpha);
                }
            }
            // The statics report the drawn size; the result counts as translucent only when alpha
            // is below 255.
            GameScreen.resultWidth = drawnWidth;
            GameScreen.resultHeight = drawnHeight;
            GameScreen.resultHasAlpha = (alpha < 255);
            result = buffer;
        }
        return result;
    }

    private static final int[] applyRowFade(final Graphics graphics, final int[] pixels, final int[] buffer, final int x, final int y, final int width, final int height, final boolean useAlpha) {
        int bandStart = GameScreen.effectParams[10][1];
        final int bandWidth = GameScreen.effectParams[10][2];
        final int bandColor = GameScreen.effectParams[10][3] & 0xFFFFFF;
        final int bitCount = GameScreen.effectParams[10][5];
        // This is the largest value in bitCount bits; for example, bitCount = 8 gives 255.
        final int maxAlpha = (1 << bitCount) - 1;
        // When [10][4] is set, the band position becomes relative to x and shifts left by half the
        // band width.
        if (GameScreen.effectParams[10][4] != 0) {
            bandStart = bandStart - x - (bandWidth >> 1);
        }
        // The original pixels are drawn first, and the band is built afterwards as a separate
        // overlay of colour bandColor.
        drawPixels(graphics, pixels, 0, width, x, y, width, height, true);
        int index = 0;
        if (!useAlpha) {
            for (int i = 0; i < height; ++i) {
                for (int j = 0; j < width; ++j) {
                    int bandAlpha = 0;
                    // Only columns strictly inside the band, over pixels with non-zero alpha, get
                    // overlay alpha. It peaks at the band centre and falls off linearly with
                    // distance.
                    if (j > bandStart && j < bandStart + bandWidth && (pixels[index] & 0xFF000000) != 0x0) {
                        bandAlpha = maxAlpha - ((((j - ((bandWidth >> 1) + bandStart) < 0) ? (-(j - ((bandWidth >> 1) + bandStart))) : (j - ((bandWidth >> 1) + bandStart))) << bitCount) - 1) / (bandWidth >> 1);
                    }
                    buffer[index] = ((bandAlpha & 0xFF) << 24 | bandColor);
                    index++;
                }
            }
        }
        else {
            for (int k = 0; k < height; ++k) {
                for (int l = 0; l < width; ++l) {
                    int bandAlpha = 0;
                    if (l > bandStart && l < bandStart + bandWidth && (pixels[index] & 0xFF000000) != 0x0) {
                        // For example, bitCount = 8 and a band 20 wide with the column 5 from the
                        // centre gives 255 - (5 << 8) / 10 = 127.
                        bandAlpha = maxAlpha - (((l - ((bandWidth >> 1) + bandStart) < 0) ? (-(l - ((bandWidth >> 1) + bandStart))) : (l - ((bandWidth >> 1) + bandStart))) << bitCount) / (bandWidth >> 1);
                    }
                    // In this variant the band alpha is also scaled by the source pixel's alpha.
                    buffer[index] = (((bandAlpha * (pixels[index] >>> 24) >> 8) & 0xFF) << 24 | bandColor);
                    index++;
                }
            }
        }
        GameScreen.resultHasAlpha = true;
        return buffer;
    }

    private static final int[] expandPalette(final byte[] indices, final int[] palette, final int[] buffer) {
        final int[] pixels = Sprite.allocPixels(buffer);
        int i = indices.length;
        while (--i >= 0) {
            // The & 0xFF keeps indices at 0..255 rather than negative. The result comes from
            // buffer, so it must be at least as long as indices.
            pixels[i] = palette[indices[i] & 0xFF];
        }
        return pixels;
    }

    private static final int[] fillOpaque(final int[] pixels, final int[] buffer, int count, final int color) {
        while (count > 0) {
            // Every pixel with any alpha becomes the solid value color, and fully transparent
            // pixels are copied unchanged.
            if ((pixels[--count] & 0xFF000000) != 0x0) {
                buffer[count] = color;
            }
            else {
                buffer[count] = pixels[count];
            }
        }
        // The result is marked translucent only when color isn't fully opaque.
        if ((color & 0xFF000000) != 0xFF000000) {
            GameScreen.resultHasAlpha = true;
        }
        return buffer;
    }

    private static final int[] tintPixels(final int[] pixels, final int[] buffer, int count, final int strength, final int alpha, final boolean processAlpha, final boolean useAlpha) {
        // A negative alpha mixes green and blue toward red and keeps the source alpha. A
        // non-negative alpha turns each pixel to grey from its red byte and sets the alpha.
        if (alpha < 0) {
            if (strength <= 0) {
                while (count != 0) {
                    final int pixel = pixels[--count];
                    final int red = pixel >> 16 & 0xFF & 0xFF;
                    buffer[count] = (pixel & 0xFFFF0000 | red << 8 | red);
                }
            }
            else {
                // At full strength the source array itself is returned, not buffer.
                if (strength >= 255) {
                    return pixels;
                }
                while (count != 0) {
                    final int pixel = pixels[--count];
                    final int red = pixel >> 16 & 0xFF & 0xFF;
                    buffer[count] = (pixel & 0xFFFF0000);
                    // For example, red 200, green 100 and strength 128 give ((100 - 200) * 128 >>
                    // 8) + 200 = 150.
                    buffer[count] = ((((pixel >> 8 & 0xFF & 0xFF) - red) * strength >> 8) + red & 0xFF) << 8 | buffer[count];
                    buffer[count] = (((pixel & 0xFF) - red) * strength >> 8) + red & 0xFF | buffer[count];
                }
            }
        }
        else {
            GameScreen.resultHasAlpha = true;
            if (useAlpha) {
                while (count != 0) {
                    final int red = pixels[--count] >> 16 & 0xFF & 0xFF;
                    buffer[count] = (red | (((pixels[count] >>> 24) * alpha >> 8 & 0xFF) << 24 | red << 16 | red << 8));
                }
            }
            else if (processAlpha) {
                final int alphaBits = alpha << 24;
                while (count != 0) {
                    final int pixel = pixels[--count];
                    // Pixels whose red and blue bytes are both 0xFF become 0 here, whatever their
                    // green byte.
                    if ((pixel & 0xFF00FF) != 0xFF00FF) {
                        final int red = pixel >> 16 & 0xFF & 0xFF;
                        buffer[count] = (red | (red << 16 | alphaBits | red << 8));
                    }
                    else {
                        buffer[count] = 0;
                    }
                }
            }
            else {
                final int alphaBits = alpha << 24;
                while (count != 0) {
                    final int red = pixels[--count] >> 16 & 0xFF & 0xFF;
                    buffer[count] = (red | (red << 16 | alphaBits | red << 8));
                }
            }
        }
        return buffer;
    }

    private static final int[] fadePixels(final int[] pixels, final int[] buffer, int count, final int level, final boolean processAlpha, final boolean useAlpha) {
        int clamped;
        // The level is clamped to 0..255 before use.
        if (level < 0) {
            clamped = 0;
        }
        else if (level > 255) {
            clamped = 255;
        }
        else {
            clamped = level;
        }
        final int alpha = clamped & 0xFF;
        if (useAlpha) {
            while (count > 0) {
                --count;
                final int srcAlpha = pixels[count] >>> 24;
                if (srcAlpha != 0) {
                    // The source alpha is scaled by the level; for example, 200 * 128 >> 8 = 100.
                    // Fully transparent pixels stay 0.
                    buffer[count] = ((srcAlpha * alpha >> 8 & 0xFF) << 24 | (pixels[count] & 0xFFFFFF));
                }
                else {
                    buffer[count] = 0;
                }
            }
        }
        else if (processAlpha) {
            final int alphaBits = alpha << 24;
            while (count > 0) {
                --count;
                if ((pixels[count] & 0xFF000000) != 0x0) {
                    buffer[count] = (alphaBits | (pixels[count] & 0xFFFFFF));
                }
                else {
                    buffer[count] = 0;
                }
            }
        }
        else {
            // This branch applies the constant alpha even to fully transparent pixels.
            final int alphaBits = alpha << 24;
            while (count > 0) {
                buffer[--count] = (alphaBits | (pixels[count] & 0xFFFFFF));
            }
        }
        GameScreen.resultHasAlpha = true;
        return buffer;
    }

    /**
     * Elements 2 and 3 are an offset, element 5 indexes spriteTable and element 6 is passed to the
     * sprite. The result is x, y, width, height.
     */
    private static int[] getSpriteBounds(final short[] record) {
        final int[] bounds = new int[4];
        final short spriteIndex = record[5];
        final short frame = record[6];
        final short offsetX = record[2];
        final short offsetY = record[3];
        final Sprite sprite = GameScreen.spriteTable[spriteIndex];
        if (sprite.getFrameFlags(frame) > 0) {
            final int[] offset = new int[4];
            sprite.getOffset(frame, 0, offset, 0);
            bounds[0] = offset[0] + offsetX;
            bounds[1] = offset[1] + offsetY;
            bounds[2] = offset[2];
            bounds[3] = offset[3];
        }
        else {
            final int[] corners = new int[4];
            sprite.getBounds(corners, frame, offsetX, offsetY, 0, false);
            bounds[0] = corners[0];
            bounds[1] = corners[1];
            // getBounds fills corner coordinates, so these subtractions turn them into width and
            // height.
            bounds[2] = corners[2] - corners[0];
            bounds[3] = corners[3] - corners[1];
        }
        return bounds;
    }

    /**
     * The result has a 5-element header (the command id, n, offsetX, offsetY and the body length),
     * then elements 5..10 copied from template, which must hold at least 11. Writing index 17 needs
     * commandLength(205) of at least 13.
     */
    private static short[] createSpriteCopy(final int n, final int itemIndex, final int offsetX, final int offsetY, final short[] template) {
        final int commandLength = commandLength(205);
        final short[] copy = new short[commandLength + 5];
        copy[0] = 205;
        copy[1] = (short)n;
        copy[2] = (short)offsetX;
        copy[3] = (short)offsetY;
        copy[4] = (short)commandLength;
        copy[5] = template[5];
        copy[6] = template[6];
        copy[7] = template[7];
        copy[8] = template[8];
        copy[9] = template[9];
        copy[10] = template[10];
        copy[11] = 1;
        copy[12] = 0;
        copy[13] = 0;
        copy[14] = 0;
        copy[15] = 0;
        copy[16] = 0;
        copy[17] = (short)itemIndex;
        return copy;
    }

    public static void pauseGame() {
        GameScreen.paused = true;
    }

	static final void advanceAnimations(int dt) {
		boolean wave = (activeLayers & 1) != 0;
		if (wave) {
			int cur = effectParams[0][2];
			
			// Phase [0][3]: 0 raises [0][2] toward [0][1] at [0][4] per time unit, 1 holds, 2
			// lowers it to 0, and 3 means finished. The clamps stop overshoot at either end.
			if (effectParams[0][3] == 0) {
				if (cur < effectParams[0][1]) {
					cur += effectParams[0][4] * dt;
					if (cur >= effectParams[0][1]) {
						cur = effectParams[0][1];
						effectParams[0][3] = 1;
					}
					effectParams[0][2] = cur;
				}

			} else if (effectParams[0][3] == 2 && cur > 0) {
				cur -= effectParams[0][4] * dt;
				if (cur <= 0) {
					effectParams[0][3] = 3;
					hideElement(0, false);
					cur = 0;
				}
				effectParams[0][2] = cur;
			}
			
		}
		boolean fade = (activeLayers & 2) != 0;
		if (fade) {
			// A positive [1][5] counts down once per call, while a negative one never reaches 0.
			// While it is nonzero it sets fadeStarted, which nothing here clears.
			if (effectParams[1][5] != 0) {
				if (effectParams[1][5] > 0) {
					effectParams[1][5]--;
				}
				fadeStarted = 1;
			}
			int val = effectParams[1][1];
			int cap = effectParams[1][0];
			if (effectParams[1][2] == 0) {
				if (val < cap) {
					val += effectParams[1][3] * dt;

					if (val >= cap) {
						val = cap;
						effectParams[1][2] = 1;
						// Unlike the first effect, this one also calls clearKeyPressed when it
						// reaches its cap.
						hideElement(1, false);
					}
					effectParams[1][1] = val;
				}

			} else if (effectParams[1][2] == 2 && val > 0) {
				val -= effectParams[1][3] * dt;
				if (val <= 0) {
					effectParams[1][2] = 3;
					hideElement(1, false);
					val = 0;
				}
				effectParams[1][1] = val;
			}
		}
		
		if ((fadeStarted != 0 || elementMask != 0) && useBackBuffer) {
			graphics = activeGraphics = backBuffer;
		}
		effectTime += dt;
	}

	public static void resumeScripts() {
		paused = false;
	}

	static final void resetTimerSlot(int idx) {
		effectParams[13][1] = idx;
		effectParams[13][3] = idx;
		effectParams[13][4] = idx;
	}

	public static boolean hasActiveScripts() {
		// Being paused counts as active. exitRequested is cleared when paused or when no channel
		// is active, and kept otherwise.
		if (paused) {
			exitRequested = false;
			return true;
		}
		if (channelTimes != null) {
			for (int i = 0; i < channelTimes.length; ++i) {
				if (channelTimes[i] >= 0)
					return true;
			}
		}
		return exitRequested = false;
	}

	private static void runScripts() {
		GameObject.scrollDeltaX = 0;
		GameObject.scrollDeltaY = 0;
		GameObject savedUnit = null;
		// Cutscene mode suppresses slot switches, slot clears, fades and the state request in the
		// commands below.
		if (focusFlag && isAchieved(19)) {
			cutscene = true;
			clearFlags();
		}
		for (int channel = 0; channel < channelIds.length; ++channel) {
			if (channelTimes[channel] < 0) {
				continue;
			}
			final byte[][] tracks = channelTracks[channel];
			short stateTime = channelTimes[channel];
			// This is a post-increment, so stateTime is the count before this pass and a channel's
			// first pass sees 0. While paused the count does not advance.
			if (!paused)
				stateTime = channelTimes[channel]++;
			boolean done = true;
			for (int trackIndex = 0; trackIndex < tracks.length; ++trackIndex) {
				GameObject targetUnit = null;

				byte[] track = tracks[trackIndex];

				// A track's last two bytes hold its restart offset, not commands, so an offset at
				// or past length - 2 means the track has ended.
				if (trackOffsets[channel][trackIndex] >= track.length - 2) {
					releaseTrackTarget(trackIndex);
					continue;
				}

				byte trackType = track[0];
				switch (trackType) {
				case 2:
					int uid = (track[2] & 0xFF) + ((track[3] & 0xFF) << 8);
					targetUnit = GameObject.find(uid);
					if (targetUnit == null) {
						continue;
					}
					break;
				case 3:
					// object id combined with the channel and track index
					int id = ((short) ((track[2] & 0xFF) + ((track[3] & 0xFF) << 8)) << 16) + (channel << 8) + trackIndex;
					
					// While channel and trackIndex stay below 256 the ids stay distinct. For example, object 5
					// on channel 2, track 1 gives (5 << 16) + 512 + 1 = 328193.
					for (int i = 0; i < activeCount; ++i) {
						if (activeObjects[i] != null && activeObjects[i].id == id) {
							targetUnit = activeObjects[i];
							break;
						}
					}
					break;
				}
				if (targetUnit != null) {
					// Targets are hidden and their scale set to 65536 on every pass. Each target
					// enters activeObjects only once, with its track index in activeIds, and none
					// are added once maxActive is reached.
					targetUnit.setHidden(true);
					targetUnit.setScale(65536);
					boolean isNew = true;
					for (int f = 0; f < activeCount; ++f) {
						if (activeObjects[f] == targetUnit) {
							isNew = false;
							break;
						}
					}
					if (isNew && activeCount < maxActive) {
						activeIds[activeCount] = trackIndex;
						activeObjects[activeCount++] = targetUnit;
					}
				}
				// While paused, targets are still hidden and registered, but no actions run and
				// the channel cannot finish.
				if (paused) { done = false; continue; }

				int ptr = trackOffsets[channel][trackIndex];

				short angleKeyFrame = -1;
				// A keyframe holds a 16-bit little-endian frame number, then one count byte, then
				// that many actions.
				short keyFrame = (short) ((track[ptr] & 0xFF) + ((track[ptr + 1] & 0xFF) << 8));
				ptr += 2;

				int numActions = track[ptr];

				short targetAngle = 0;
				int destY = 0;
				int destX = 0;
				int p = ptr + 1;
				short moveKeyFrame = -1;
				for (int action = 0; action < numActions; ++action) {
					int type = track[p++];
					if (type >= 100) {
						// commands from 100 on only run on their exact frame
						int size = actionArgSize(type);
						// p skips the command's actionArgSize length on every pass, not only on the
						// frame where it runs.
						if (stateTime == keyFrame) {
							int q = p;
							switch (type) {
							case 101: {
								short slot = (short) ((track[q] & 0xFF) + ((track[q + 1] & 0xFF) << 8));
								// Once lastSlot is -2, this command sets it to -1 instead of
								// resolving a slot.
								if (lastSlot != -2)
									lastSlot = findChannel(slot);
								else
									lastSlot = -1;
								break;
							}
							case 102: {
								short soundId = (short) ((track[q] & 0xFF) + ((track[q + 1] & 0xFF) << 8));
								q += 2;
								short param = (short) (((track[q + 1] & 0xFF) << 8) + (track[q] & 0xFF));

								if (soundId == 0 && currentLevel == 8)
									soundId = 12;

								if (soundId < 0) {
									switch (soundId) {
									case -3:
										queueSound(41);
										break;
									case -2:
										stopSlot(1);
										break;
									case -1:
										stopSlot(0);
										break;
									}
								}
								else if (soundId > 13) {
									// Sound ids above 13 are sound effects, which do not play
									// during a cutscene.
									if (!cutscene)
										queueSound(soundId);
								}
								else
									playSound(soundId, param != 0);
								break;
							}
							case 103:
								requestExit();
								break;
							case 104: {
								short targetAlpha = (short) ((track[q] & 0xFF) + ((track[q + 1] & 0xFF) << 8));
								q += 2;
								short fadeFrames = (short) ((track[q] & 0xFF) + ((track[q + 1] & 0xFF) << 8));
								q += 2;
								if (!cutscene)
									GameObject.fadeTo(targetAlpha, fadeFrames, (track[q] & 0xFF) == 0);
								break;
							}
							case 105: {
								short mode = (short) ((track[q] & 0xFF) + ((track[q + 1] & 0xFF) << 8));
								// flagSet ends up true only for mode 2.
								flagSet = false;
								if (mode != 1 && mode == 2)
									flagSet = true;
								q += 2;
								short target = (short) ((track[q] & 0xFF) + ((track[q + 1] & 0xFF) << 8));
								q += 2;
								short value = (short) (((track[q + 1] & 0xFF) << 8) + (track[q] & 0xFF));

								if (!cutscene && loadDialogFromTable(0, currentLevel + 1, target, value))
									requestState(28);
								break;
							}
							case 106: {
								short animation = (short) ((track[q] & 0xFF) + ((track[q + 1] & 0xFF) << 8));
								q += 2;
								short frame = (short) ((track[q] & 0xFF) + ((track[q + 1] & 0xFF) << 8));
								q += 2;
								short platformType = (short) ((track[q] & 0xFF) + ((track[q + 1] & 0xFF) << 8));
								q += 2;
								short typeFlags = (short) (((track[q + 1] & 0xFF) << 8) + (track[q] & 0xFF));
								// This action, like the other per-unit actions, needs a track with
								// a target unit; camera tracks leave targetUnit null.
								targetUnit.setAnimation(animation, frame, platformType, typeFlags, targetUnit);
								break;
							}
							case 107: {
								short effectId = (short) ((track[q] & 0xFF) + ((track[q + 1] & 0xFF) << 8));
								q += 2;
								short param = (short) ((track[q] & 0xFF) + ((track[q + 1] & 0xFF) << 8));
								q += 2;
								int delta = (track[q] & 0xFF) + ((track[q + 1] & 0xFF) << 8)
										+ ((track[q + 2] & 0xFF) << 16) + ((track[q + 3] & 0xFF) << 24);
								q += 4;
								short effectChannel = (short) ((track[q] & 0xFF) + ((track[q + 1] & 0xFF) << 8));
								q += 2;
								int arg0 = (track[q] & 0xFF) + ((track[q + 1] & 0xFF) << 8)
										+ ((track[q + 2] & 0xFF) << 16) + ((track[q + 3] & 0xFF) << 24);
								q += 4;
								int arg1 = (track[q] & 0xFF) + ((track[q + 1] & 0xFF) << 8)
										+ ((track[q + 2] & 0xFF) << 16) + ((track[q + 3] & 0xFF) << 24);
								q += 4;
								int arg2 = (track[q] & 0xFF) + ((track[q + 1] & 0xFF) << 8)
										+ ((track[q + 2] & 0xFF) << 16) + ((track[q + 3] & 0xFF) << 24);

								// The effect takes the first of the 20 slots whose id is -1, and
								// is dropped if none is free. Channel -1 also records the owning
								// channel in effectOwnerChannel.
								for (int slotIndex = 0; slotIndex < 20; ++slotIndex) {
									if (effectSlots[slotIndex][0] == -1) {
										effectSlots[slotIndex][0] = effectId;
										effectSlots[slotIndex][1] = param;
										effectSlots[slotIndex][2] = delta;
										effectSlots[slotIndex][3] = effectChannel;
										effectSlots[slotIndex][4] = arg0;
										effectSlots[slotIndex][5] = arg1;
										effectSlots[slotIndex][6] = arg2;
										effectSlots[slotIndex][7] = GameObject.frameCount;
										effectSlots[slotIndex][8] = channel;
										if (effectChannel == -1)
											effectOwnerChannel = channel;
										break;
									}
								}
								break;
							}
							case 110: {
								short targetId = (short) ((track[q] & 0xFF) + ((track[q + 1] & 0xFF) << 8));
								q += 2;
								short arg0 = (short) ((track[q] & 0xFF) + ((track[q + 1] & 0xFF) << 8));
								q += 2;
								short arg1 = (short) ((track[q] & 0xFF) + ((track[q + 1] & 0xFF) << 8));
								q += 2;
								short arg2 = (short) ((track[q] & 0xFF) + ((track[q + 1] & 0xFF) << 8));
								int typeFlags = track[q + 2] & 0xFF;
								GameObject obj = GameObject.createObjectForEffect(-8, GameObject.cameraX, GameObject.cameraY);
								// The new object's extraData must hold at most 10 entries; entries
								// 6 to 9 are overwritten. The child is null if targetId is not
								// found.
								int[] data = new int[10];
								System.arraycopy(obj.props, 0, data, 0, obj.props.length);
								data[6] = arg0;
								data[7] = arg1;
								data[8] = arg2;
								data[9] = typeFlags;
								obj.props = data;
								obj.children = new GameObject[1];
								obj.children[0] = GameObject.find(targetId);
								break;
							}
							case 111: {
								short unitId = (short) ((track[q] & 0xFF) + ((track[q + 1] & 0xFF) << 8));
								GameObject obj;
								if (unitId > 0)
									obj = GameObject.find(unitId);
								else
									obj = null;
								if (obj != null)
									obj.enable();
								break;
							}
							}
						}
						p += size;
					} else {
						switch (type) {
						case 11:
						case 12:
						case 21:
						case 31:
						case 41: {
							short keyX = (short) ((track[p] & 0xFF) + ((track[p + 1] & 0xFF) << 8));
							p += 2;
							int keyY;
							// On level 6 this value is read unsigned (0 to 65535). Elsewhere it is
							// signed, so values above 32767 become negative.
							if (currentLevel != 6) {
								keyY = (short) ((track[p] & 0xFF) + ((track[p + 1] & 0xFF) << 8));
								p += 2;
							} else {
								keyY = (track[p] & 0xFF) + ((track[p + 1] & 0xFF) << 8);
								p += 2;
							}
							if (stateTime <= keyFrame) {
								if (type == 21) {
									// A negative coordinate keeps the unit's current position on
									// that axis.
									destX = keyX < 0 ? targetUnit.posX : keyX;
									destY = keyY < 0 ? targetUnit.posY : keyY;
								} else {
									destY = keyY;
									destX = keyX;
								}
								if (type == 12) {
									destX -= CameraOffsets.OFFSET_X;
									destY -= CameraOffsets.OFFSET_Y;
								}
								if (type == 11 || type == 12) {
									if (stateTime == keyFrame)
										GameObject.resetScroll();
									// keep the camera target inside the map
									if (destX < 0)
										destX = 0;
									else if (destX > mapWidth - CameraOffsets.SCREEN_WIDTH)
										destX = mapWidth - CameraOffsets.SCREEN_WIDTH;
									if (destY < 0)
										destY = 0;
									else if (destY > mapHeight - CameraOffsets.SCREEN_HEIGHT)
										destY = mapHeight - CameraOffsets.SCREEN_HEIGHT;
								}
								moveKeyFrame = keyFrame;
							}
							// An object keyframe at frame 0 on the first pass places the object at
							// once instead of moving it there.
							if (trackType == 3 && stateTime == 0 && keyFrame == 0) {
								targetUnit.setPosition(keyX, keyY);
								targetUnit.commitPosition();
							}
							break;
						}
						case 22:
						case 32:
						case 42:
							if (keyFrame <= stateTime) {
								int color = track[p];
								if (type == 22) {
									color = (track[p] & 0xFF) + ((track[p + 1] & 0xFF) << 8);
								}
								// One-byte colors are read signed, and adding 256 maps them back
								// to 0 to 255.
								if (color < 0)
									color += 256;
								targetUnit.setColor(color);
							}
							if (type == 22)
								p += 2;
							else
								p += 1;
							break;
						case 23:
						case 43:
							if (keyFrame <= stateTime)
								targetUnit.setScale((track[p] & 0xFF) + ((track[p + 1] & 0xFF) << 8)
										+ ((track[p + 2] & 0xFF) << 16) + ((track[p + 3] & 0xFF) << 24));
							p += 4;
							break;
						case 24:
						case 44:
							if (keyFrame <= stateTime)
								targetUnit.setSpeed((track[p] & 0xFF) + ((track[p + 1] & 0xFF) << 8)
										+ ((track[p + 2] & 0xFF) << 16) + ((track[p + 3] & 0xFF) << 24));
							p += 4;
							break;
						case 25: {
							short angleDest = (short) ((track[p] & 0xFF) + ((track[p + 1] & 0xFF) << 8));
							p += 2;
							if (stateTime <= keyFrame) {
								targetAngle = angleDest;
								angleKeyFrame = keyFrame;
							}
							break;
						}
						case 34:
						case 35:
						case 36:
							savedUnit = GameObject.find((track[p] & 0xFF) + ((track[p + 1] & 0xFF) << 8));
							p += 2;
							// falls through
						case 37:
						case 38:
						case 39: {
							// number of 16-bit arguments that follow
							int count = ((type - 34) % 3) + 1;
							// Types 34 and 37 read one argument, 35 and 38 read two, and 36 and 39
							// read three.
							if (count >= 1)
								p += 2;
							if (count >= 2)
								p += 2;
							if (count >= 3)
								p += 2;
							// savedUnit is cleared after each use, so it never carries into a
							// later action.
							if (savedUnit != null) {
								if (keyFrame == stateTime && savedUnit.kind == 35)
									savedUnit.setState(1);
								savedUnit = null;
							}
							break;
						}
						case 99: {
							short targetId = (short) ((track[p] & 0xFF) + ((track[p + 1] & 0xFF) << 8));
							p += 2;
							short pathX = (short) ((track[p] & 0xFF) + ((track[p + 1] & 0xFF) << 8));
							p += 2;
							short pathY = (short) ((track[p] & 0xFF) + ((track[p + 1] & 0xFF) << 8));
							p += 2;
							short pathFrames = (short) ((track[p] & 0xFF) + ((track[p + 1] & 0xFF) << 8));
							p += 2;
							GameObject obj = GameObject.find(targetId);
							// The lookup runs on every pass, but the path starts only on the
							// keyframe's exact frame.
							if (stateTime == keyFrame)
								GameObject.startPath(obj, pathX, pathY, pathFrames);
							break;
						}
						default:
							break;
						}
					}
				}

				// Once the keyframe's frame is reached or passed, the read offset moves past it.
				// Until then the same keyframe is read again every frame, so its destination keeps
				// steering the interpolation.
				if (keyFrame == stateTime)
					trackOffsets[channel][trackIndex] = p;
				else if (keyFrame < stateTime)
					trackOffsets[channel][trackIndex] = p;
				// A channel is done only when every one of its tracks has reached its trailer.
				done = trackOffsets[channel][trackIndex] < track.length - 2 ? false : done;
				if (moveKeyFrame >= 0) {
					if (trackType == 1) {
						// Each frame covers 1/(frames left) of the remaining distance, so the
						// target is reached exactly on the keyframe's frame. For example, camera
						// at 0, destination 100, keyframe 9 and stateTime 0 give a step of 100 /
						// 10 = 10. Integer division drops the remainder until the last step, which
						// divides by 1.
						GameObject.scrollDeltaX = (destX - GameObject.cameraX) / (moveKeyFrame - stateTime + 1);
						GameObject.cameraX += GameObject.scrollDeltaX;
						GameObject.scrollDeltaY = (destY - GameObject.cameraY) / (moveKeyFrame - stateTime + 1);
						GameObject.cameraY += GameObject.scrollDeltaY;
						GameObject.scrollTo(GameObject.cameraX, GameObject.cameraY, 0, 3);
					} else if (targetUnit != null) {
						targetUnit.setPosition(targetUnit.posX + (destX - targetUnit.posX) / ((moveKeyFrame - stateTime) + 1),
								targetUnit.posY + (destY - targetUnit.posY) / ((moveKeyFrame - stateTime) + 1));
					}
				}
				if (angleKeyFrame >= 0 && targetUnit != null)
					targetUnit.setAngle(targetUnit.getAngle() + (targetAngle - targetUnit.getAngle()) / (angleKeyFrame - stateTime + 1));
			}
			if (done) {
				final int savedLastValue = lastValue;
				endChannel(channel);
				if (lastSlot >= 0 && !cutscene) {
					switchSlot(lastSlot, false, false, true);
					// A nonzero lastValue from before the switch is put back afterwards; a zero
					// one is not.
					if (savedLastValue != 0) {
						lastValue = savedLastValue;
					}
					byte[][] scripts = channelTracks[channel];
					// Every track of the channel is rewound to its restart offset so it plays
					// again. lastSlot then returns to -1, so one request restarts the channel
					// once.
					for (int j = 0; j < scripts.length; ++j) {
						byte[] script = scripts[j];
						// the last two bytes hold the track's restart offset
						trackOffsets[channel][j] = (script[script.length - 2] & 0xFF) + ((script[script.length - 1] & 0xFF) << 8);
					}
					lastSlot = -1;
				}
			}
			updateChannelEffects(channel);
		}
	}

	static void drawSprites() {
		for (int i = 0; i < curveTable.length; ++i) {
			// Each row cycles with frameCounter, and a negative entry skips that layer for this
			// frame. Row i draws images[i + 3], and only images 3 to 6 are loaded.
			int movementIndex = frameCounter % curveTable[i].length;
			short y = curveTable[i][movementIndex];
			if (y >= 0) {
				if (images[3] == null) {
					openPack("/4");
					for (int j = 3; j <= 6; j++) {
						byte[] bytes = loadBytes(j);
						images[j] = ImageBuffer.createImage(bytes, 0, bytes.length);
						new StringBuffer().append("USE_IMAGES_INSTEAD_SPRITES_OR_RGB_IMAGE: IMAGE_SUNSHINE ").append(j)
								.append(" CREATED").toString();
					}
					freeResources();
				}
				graphics.drawImage(images[i + 3], 0, y, 0);
			}
		}
	}

  private static void initSprites()
  {
    gradientImages = new ImageBuffer[4];

    // Each buffer holds width times height pixels: 44*34 = 1496, 107*93 = 9951 and 68*52 = 3536.
    int[] smallPixels = new int[1496];
    fillGradientRows(0, 0, 44, 24, 180, 0, 10, smallPixels, 44);
    gradientImages[0] = ImageBuffer.createRGBImage(smallPixels, 44, 34, true);

    int[] largePixels = new int[9951];
    fillGradientRows(0, 0, 107, 53, 85, 0, 40, largePixels, 107);
    gradientImages[1] = ImageBuffer.createRGBImage(largePixels, 107, 93, true);

    int[] mediumPixels = new int[3536];
    fillGradientRows(0, 0, 68, 32, 120, 0, 20, mediumPixels, 68);
    gradientImages[2] = ImageBuffer.createRGBImage(mediumPixels, 68, 52, true);

    // Slot 3 shares slot 1's image, so both slots change together.
    gradientImages[3] = gradientImages[1];
  }

  public static void paintScreen()
  {
    if (paintingEnabled)
    {
      setClip(graphics, 0, 0, CameraOffsets.SCREEN_WIDTH, CameraOffsets.SCREEN_HEIGHT);
      applyBlur(graphics);
    }
  }

  public static void enablePainting()
  {
    paintingEnabled = true;
    isSaveInProgress = false;
  }

  public static void disablePainting()
  {
    if (paintingEnabled)
    {
      paintingEnabled = false;
      isSaveInProgress = false;

      hideElement(0, false);
      // Clears bit 0 of the held-key mask.
      elementMask &= -2;
    }
  }

  private static void paintPanel()
  {
    setClip(graphics, 0, 0, CameraOffsets.SCREEN_WIDTH, CameraOffsets.SCREEN_HEIGHT);
    touchMenu.paintButton(graphics, 2);
    touchMenu.paintButton(graphics, 8);
    drawOverlays();
  }

  private static void showCursor()
  {
    // Created once and reused; each call restarts the animation.
    if (cursorActor == null)
    {
      cursorActor = new AdpcmPlayer(spriteTable[12], 0, 0);
    }
    cursorActor.playAnimation(0, -1);
  }

  private static void updateCursor()
  {
    cursorActor.flush();
    cursorActor.advance(frameTime);
  }

  protected static void enterIdleState()
  {
    // Sounds are stopped only on the first call after isIdleState was cleared.
    if (!isIdleState)
    {
      isIdleState = true;
      AdpcmPlayer.stopAll();
    }
  }

  private void showCanvas()
  {
    updateFade(true);
    if ((activity != null) && activity.getCurrent() != this)
    {
      activity.setCurrent(this);
    }
  }

  public static void clearFlags()
  {
    // Does nothing if either array is null; only the first flagCount entries are cleared.
    if ((flagStates != null) && (keyState != null))
    {
      for (int i = 0; i < flagCount; ++i)
      {
        flagStates[i] = 0;
        keyState[i] = 0;
      }
    }
  }

  public static int findFirstSetFlag()
  {
    // Scans down from flagCount - 1, so the highest index holding exactly 1 is returned, or -1 if
    // none does.
    for (int i = flagCount; --i >= 0;)
    {
      if (flagStates[i] == 1)
      {
        return i;
      }
    }
    return -1;
  }

  private static int findFirstNegativeFlag()
  {
    // Scans down, so the highest index with a negative flag is returned, or -1 if none has one.
    for (int i = flagCount; --i >= 0;)
    {
      if (flagStates[i] < 0)
      {
        return i;
      }
    }
    return -1;
  }

  private static void closeDataStream()
  {
    try
    {
      if (dataStream != null)
      {
        try
        {
          dataStream.close();
        }
        catch (Throwable e)
        {
        }
        // Both references are dropped even if close throws.
        dataStream = null;
        dataStreamReader = null;
      }
    }
    catch (Throwable e)
    {
    }
  }

  private static void resetDataStreams()
  {
    closeDataStream();
    dataPath = null;
    offsetTable = null;
  }

  private static void freeResources()
  {
    resetDataStreams();
    // The input buffer is dropped only when inputOffset is 3.
    if (inputOffset == 3)
    {
      inputBuffer = null;
    }
    System.gc();
  }

  private static int readByte()
  {
    int b = 0;
    try
    {
      // A failed read leaves 0, but bytesLoaded still counts it. An end-of-stream -1 becomes 255
      // once masked by readInt.
      b = dataStreamReader.read();
    }
    catch (Exception e)
    {
    }

    bytesLoaded++;
    return b;
  }

  // Reads a little-endian 32-bit value.
  private static int readInt()
  {
    int i0 = readByte() & 255;
    int i1 = readByte() & 255;
    int i2 = readByte() & 255;
    int i3 = readByte() & 255;
    return i0 | i1 << 8 | i2 << 16 | i3 << 24;
  }

  private static void closeRecordStore()
  {
    if (recordStore != null)
    {
      try
      {
        if (false)
        {
          throw (ResourceException) null;
        }
        recordStore.close();
      }
      catch (ResourceException e)
      {
      }
      // Cleared even when close fails.
      recordStore = null;
    }
  }

  private static void initGameState()
  {
    activeLayers = 0;
    elapsedTime = 0;
    effectClipX = 0;
    clipY = 0;
    clipW = GameScreen.screenWidth;
    clipH = GameScreen.screenHeight;

    // Only the indices assigned below get arrays; every other index stays null.
    effectParams = new int[16][];
    effectParams[0] = new int[5];
    initDefaults(0);
    effectParams[1] = new int[6];
    initDefaults(1);
    effectParams[9] = new int[3];
    initDefaults(9);
    effectParams[10] = new int[6];
    initDefaults(10);
    effectParams[11] = new int[20];
    initDefaults(11);
    effectParams[12] = new int[2];
    initDefaults(12);
    effectParams[13] = new int[5];
    initDefaults(13);
    effectParams[14] = new int[1];
    initDefaults(14);
    effectParams[5] = new int[1];
    initDefaults(5);
    effectParams[6] = new int[1];
    initDefaults(6);

    // An off-screen buffer of clip size is made only when useBackBuffer is set.
    if (useBackBuffer)
    {
      overlay = ImageBuffer.createImage(clipW, clipH);
      backBuffer = overlay.getGraphics();
    }

    elementMask = 0;
    layersReady = true;
  }

  private static void loadScoreData()
  {
    scoreData = null;
    if ((scoreData = readRecord("AC3_SCORE")) == null)
    {
      // When no record exists, the default is 27 entries of 3 bytes each, a short and a byte, all
      // set to -1.
      scoreData = new byte[81];

      for (int i = 0; i < scoreData.length; i += 3)
      {
        writeShort(scoreData, i, (short)-1);
        writeByte(scoreData, i + 2, (byte)-1);
      }
    }
  }

  private static void onMenuAction(int event)
  {
    int i = 0;
    if (event == 0)
    {
      setSoftKeyLabels(-1, -1, false);
      stopSoundChannels();
      hasPrevMenu = true;
      // A pending resume resets the dialog instead of opening the save dialog.
      if (resumePending)
      {
        resumePending = false;
        DialogManager.reset();
      }
      else
      {
        i = indexOfCode(languageIndex);
        DialogManager.show(getString(167), i);
        isSaveOpen = true;
        saveSettings();
      }
    }

    if (event == 1)
    {
      i = 0;
      // Pairs of flag indices share one code; flags 1/8 and 2/14 are the same pairs that move the
      // selection in updateMenuInput.
      switch (findFirstNegativeFlag())
      {
        case 1:
        case 8:
          i = 21;
          break;
        case 2:
        case 14:
          i = 22;
          break;
        case 3:
        case 10:
          i = 23;
          break;
        case 4:
        case 12:
          i = 24;
          break;
        case 5:
        case 11:
        case 18:
          i = 25;
          break;
        case 19:
          i = 26;
          break;
      }

      // The back key sends 26 whatever the flags are.
      if (DialogManager.handleKey(pressedKey == backCommand ? 26 : i))
      {
        requestState(6);
      }
    }

    if (event == 2)
    {
      DialogManager.paint(graphics);
    }
    if (event == 4)
    {
      DialogManager.setVisible(false);
    }
    if (event == 5)
    {
      DialogManager.setVisible(true);
    }
    if (event == 3)
    {
      DialogManager.setVisible(true);
    }
  }

  static void clearBuffer()
  {
    for (int i = 0; saveBuffer != null && i < saveBuffer.length; ++i)
    {
      saveBuffer[i] = 0;
    }

    saveOffset = 147;
  }

  public static void endChannel(int channel)
  {
    // The slot is marked -2 before the check below, so it never counts as still active; unless
    // offsets are locked, it is set to -1 again afterwards.
    channelTimes[channel] = -2;

    boolean allRemoved = true;
    for (int i = 0; i < channelTimes.length; ++i)
    {
      if (channelTimes[i] >= 0)
      {
        allRemoved = false;
      }
    }

    if (allRemoved)
    {
      lastValue = 0;
    }

    releaseEffectSlots(channel, true);
    // Each call removes the last entry, which is always found, so activeCount drops by one per
    // pass and the loop ends.
    while (activeCount > 0)
    {
      releaseTrackTarget(activeIds[(activeCount - 1)]);
    }

    activeCount = 0;

    if (!scriptOffsetsLocked)
    {
      channelTimes[channel] = -1;

      byte[][] scripts = channelTracks[channel];

      // The last two bytes of each script hold its little-endian start offset.
      for (int i = 0; i < scripts.length; ++i)
      {
        byte[] script = scripts[i];
        int[] channelOffsets = trackOffsets[channel];
        int index = script.length - 2;
        channelOffsets[i] = ((script[index] & 255) + ((script[(index + 1)] & 255) << 8));
      }
    }

    setSoftKeyLabels(-1, -2, false);

    activeSlot = -1;
    GameObject.render(1);

    if (currentState == 34)
    {
      subPhase = 1;
      AdpcmPlayer.setPosition(0, GameObject.cameraX, GameObject.cameraY);
    }
  }

  public static int findChannel(int value)
  {
    // Returns the first match, or -1.
    for (int i = 0; i < channelIds.length; ++i)
    {
      if (channelIds[i] == value)
      {
        return i;
      }
    }

    return -1;
  }

  private static void resetLayers()
  {
    animFrames = new short[40][][];
    animationFrameData = new short[40][][];

    for (int i = 0; i < 40; ++i)
    {
      animFrames[i] = null;
      animationFrameData[i] = null;
    }

    spriteTable = new Sprite[13];
    for (int i = 0; i < 13; ++i)
    {
      spriteTable[i] = null;
    }

    pathData = null;
    layoutData = null;
    menuAnimations = null;
    isSlotBusy = false;
  }

  private static void updateChannelEffects(int channel)
  {
    int i = 0;
    boolean finished = false;

    for (i = 0; i < 20; ++i)
    {
      if ((effectSlots[i][8] == channel) && (effectSlots[i][0] != -1))
      {
        // Each effectSlots row holds an id in [0] (-1 marks an empty row), a type in [1], an
        // effect id in [2], a duration in ticks in [3] (-1 never expires), a positioning mode in
        // [4], two offsets or a target id in [5] and [6], a start tick in [7] and an owner id in
        // [8].
        boolean isActive = (GameObject.frameCount - effectSlots[i][7] < effectSlots[i][3]) | (effectSlots[i][3] == -1);

        int positionMode = effectSlots[i][4];
        switch (effectSlots[i][1])
        {
          case 0:
          {
            GameObject entry = GameObject.player;

            if (isActive)
            {
              if (effectSlots[i][7] == GameObject.frameCount)
              {
                int duration = (effectSlots[i][3] == -1) ? -1 : effectSlots[i][3];
                if ((positionMode == 0) || (3 == positionMode) || (4 == positionMode))
                {
                  entry.setEffect(entry.createEffect(effectSlots[i][2], duration));
                  if (3 == positionMode)
                  {
                    entry.getEffect().setPosition(entry.posX + effectSlots[i][5], entry.posY + effectSlots[i][6]);
                  }
                  else if (4 == positionMode)
                  {
                    GameObject target = GameObject.find(effectSlots[i][5]);
                    entry.getEffect().setPosition(target.posX, target.posY + effectSlots[i][6]);
                  }
                }
                else
                {
                  entry.setEffect(null);
                }
              }
              else
              {
                if (exitRequested && entry.getEffect() != null)
                {
                  entry.getEffect().restart();
                }
                if (3 == positionMode)
                {
                  entry.getEffect().setPosition(entry.posX + effectSlots[i][5], entry.posY + effectSlots[i][6]);
                }
                else if (4 == positionMode)
                {
                  GameObject target = GameObject.find(effectSlots[i][5]);
                  entry.getEffect().setPosition(target.posX, target.posY + effectSlots[i][6]);
                }

                entry.updateEffect();
              }
              if (GameObject.testFlags(1 << effectSlots[i][2], false))
              {
                if (entry.getEffect() != null)
                {
                  entry.finishEffect();
                  finished = true;
                  // This break leaves only the switch; the finished check after it stops the slot
                  // scan.
                  break;
                }
                finished = true;
              }
              break;
            }
            if (entry.getEffect() != null)
            {
              entry.finishEffect();
            }
            break;
          }
          case 2:
          {
            if (!isActive)
            {
              finished = true;
            }
            break;
          }
          default:
            break;
        }
      }

      if (finished)
      {
        break;
      }
    }

    // The scan above breaks out as soon as a slot finishes, so i still indexes that slot here;
    // when nothing finished, i is 20 and this block is skipped.
    if (finished)
    {
      lastSlot = findChannel(effectSlots[i][0]);

      // Index 0 is treated the same as no match, so lastSlot is either -1 or at least 1.
      if (lastSlot <= 0)
      {
        lastSlot = -1;
      }
      releaseEffectSlots(effectSlots[i][8], false);
      if (effectOwnerChannel > 0)
      {
        effectOwnerChannel = -1;
      }
      if (GameObject.hasMode(1))
      {
        // Scripts keep running until none remain or activeSlot moves to a different owner.
        while ((hasActiveScripts()) && (activeSlot == channel))
        {
          runScripts();
        }
      }
    }
  }

  private static int actionArgSize(int type)
  {
    // Indices start at 100, so 100 reads entry 0.
    return Callback.ACTION_ARG_SIZES[(type - 100)];
  }

  private static void createSprites()
  {
    spriteTable[11] = createSprite(11, 1, true, true);
    // Sprites 1 and 9 are kept if already loaded; sprite 1 only has its cache rebuilt.
    if (spriteTable[1] == null)
    {
      spriteTable[1] = createSprite(1, 1, true, false);
    }
    else
    {
      spriteTable[1].buildCache(0, 0, -1, -1);
    }
    spriteTable[2] = createSprite(2, 1, true, true);
    spriteTable[3] = createSprite(3, 1, true, true);
    spriteTable[4] = createSprite(4, 1, true, true);
    spriteTable[5] = createSprite(5, 1, true, true);
    spriteTable[10] = createSprite(10, 1, true, true);
    if (spriteTable[9] == null)
    {
      spriteTable[9] = createSprite(9, 1, false, false);
    }
    spriteTable[7] = createSprite(7, 1, false, false);
    spriteTable[7].buildCache(0, 0, 0, false);
    for (int i = 10; i <= 17; ++i)
    {
      spriteTable[7].buildCache(0, i, i, false);
    }
    spriteTable[7].buildCache(0, 16, 18, -1);
    spriteTable[6] = createSprite(6, 3, true, true);
    spriteTable[8] = createSprite(8, 1, true, true);
    spriteTable[12] = createSprite(12, 1, true, true);
  }

  private static void resetCounters()
  {
    transitionTimer = 0;
    transitionPhase = 0;
  }

  private static void releaseTrackTarget(int trackIndex)
  {
    for (int i = 0; i < activeCount; ++i)
    {
      if (activeIds[i] == trackIndex)
      {
        activeObjects[i].clearFlag(65536);
        if (activeObjects[i] == GameObject.heldObject)
        {
          GameObject.releaseHeldObject();
        }

        // Any other value of storedPosition is split into its upper 16 bits, passed on unshifted,
        // and its lower 16 bits.
        if (activeObjects[i].tag != -86065491)
        {
          boolean flag = activeObjects[i].hasFlag(4194304);
          activeObjects[i].setImage(activeObjects[i].getAnimation(), activeObjects[i].tag & -65536, activeObjects[i].tag & 65535);
          if (activeObjects[i] == GameObject.player)
          {
            if (flag)
            {
              activeObjects[i].setAction(-1);

              int groundOffset = activeObjects[i].getGroundOffset();
              activeObjects[i].setY(activeObjects[i].posY - groundOffset);
              activeObjects[i].commitPosition();
              activeObjects[i].animator.setFrame(activeObjects[i].animator.frameIndex - 1);
            }
            activeObjects[i].resetMotion();
            if ((GameObject.player.state == 65536) || (GameObject.player.state == 131072))
            {
              activeObjects[i].setState(65536, 0);
            }
          }
        }
        else
        {
          if ((activeObjects[i] == GameObject.player) && ((GameObject.player.state == 65536) || (GameObject.player.state == 131072)) && (currentState != 34))
          {
            activeObjects[i].setAction(-1);
            int groundOffset = activeObjects[i].getGroundOffset();
            activeObjects[i].setY(activeObjects[i].posY - groundOffset);
            activeObjects[i].commitPosition();
            if (GameObject.player.state == 65536)
            {
              activeObjects[i].setState(65536, 0);
            }
            else
            {
              activeObjects[i].setState(131072, 204);
              activeObjects[i].setVelocity(0, 1280);
            }
          }
          else
          {
            if ((activeObjects[i] == GameObject.player) && (GameObject.player.state == 589824))
            {
              GameObject.player.onEvent(901);
            }
          }
        }

        // Shifts later entries down one place to close the gap; at index maxActive - 1 there is no
        // next entry, so that slot is cleared instead of read past the end.
        while (i < activeCount)
        {
          if (i == maxActive - 1)
          {
            activeObjects[i] = null;
            activeIds[i] = 0;
            break;
          }
          activeObjects[i] = activeObjects[(i + 1)];
          activeIds[i] = activeIds[(i + 1)];
          ++i;
        }

        --activeCount;
        activeObjects[activeCount] = null;
        return;
      }
    }
  }

  private static void updateMenuInput()
  {
    int i = 0;
    // selection before this update
    int previousItem = selectedItem;

    // Key navigation only runs while lastSelection is negative; saveCursor stores a non-negative
    // selection, which stops navigation.
    if (lastSelection < 0)
    {
      int headFlag = findFirstNegativeFlag();
      if ((headFlag == 1) || (headFlag == 8))
      {
        queueSound(23);

        do
        {
          --selectedItem;
          if (selectedItem < firstVisibleItem)
          {
            --firstVisibleItem;
          }

          if (selectedItem < 0)
          {
            selectedItem = itemCount - 1;
            // Wrapping up to the last item moves the window so that it ends on that item, or
            // starts at 0 when the list is shorter than the window.
            firstVisibleItem = ((itemCount - visibleCount) < 0) ? 0 : itemCount - visibleCount;
          }
        }
        while ((itemFlags[selectedItem] & Integer.MIN_VALUE) == Integer.MIN_VALUE);
        needsRedraw = true;
      }

      if ((headFlag == 2) || (headFlag == 14))
      {
        queueSound(23);

        do
        {
          ++selectedItem;

          if (selectedItem > (firstVisibleItem + visibleCount - 1))
          {
            ++firstVisibleItem;
          }
          if (selectedItem == itemCount)
          {
            selectedItem = 0;
            firstVisibleItem = 0;
          }
        }
        while ((itemFlags[GameScreen.selectedItem] & Integer.MIN_VALUE) == Integer.MIN_VALUE);
        needsRedraw = true;
      }
    }

    if (isSlotBusy)
    {
      int count = itemCount;
      int selected = selectedItem;

      for (int row = 0; row < ((count < visibleCount) ? count : visibleCount); row++)
      {
        if (row == previousItem - firstVisibleItem)
        {
          cursorObjects[0].playAnimation(row * 3 + 2, 1);
          cursorObjects[0].offsetX = 0;
          cursorObjects[0].offsetY = 0;
        }
        if (row == selected - firstVisibleItem)
        {
          cursorObjects[1].playAnimation(row * 3 + 1, 1);
          cursorObjects[1].offsetX = 0;
          cursorObjects[1].offsetY = 0;
        }

        cursorObjects[0].advance(frameTime);
        cursorObjects[1].advance(frameTime);

        int layerIndex = row << 1;
        if (menuAnimations[layerIndex] != null)
        {
          if ((previousItem != selected) && ((row == previousItem - firstVisibleItem) || (row == selected - firstVisibleItem)))
          {
            createMenuLayer(layerIndex, pathData[layerIndex]);
          }

          menuAnimations[layerIndex].advance(frameTime);
        }
      }
    }
    else
    {
      int[] flags = GameScreen.itemFlags;
      int count = GameScreen.itemCount;
      int visible = GameScreen.visibleCount;
      int offset = GameScreen.firstVisibleItem;
      int selected = GameScreen.selectedItem;

      // menuItems holds three blocks of count entries: plain items first, then selected items,
      // then items with the top bit set. With count 4, selected item 1 uses entry 5 and flagged
      // item 2 uses entry 10.
      for (; i < (((count < visible) ? count : visible)); i++)
      {
        // The modulo wraps the window past the end of the list back to item 0.
        int itemIndex = (offset + i) % count;

        int menuId;
        if (selected == itemIndex)
        {
          menuId = itemIndex + count;
        }
        else if ((flags[itemIndex] & Integer.MIN_VALUE) == Integer.MIN_VALUE)
        {
          menuId = (count << 1) + itemIndex;
        }
        else
        {
          menuId = itemIndex + 0;
        }

        if (menuAnimations[menuId] != null)
        {
          if ((previousItem != selected) && ((itemIndex == previousItem) || (itemIndex == selected)))
          {
            createMenuLayer(menuId, pathData[menuId]);
          }

          menuAnimations[menuId].advance(frameTime);
        }
      }
    }
  }

  private static void loadGuildData()
  {
    gridData = null;
    if ((gridData = readRecord("AC3_GUILD")) == null)
    {
      // When no record exists, the default is 264 zero bytes.
      gridData = new byte[264];
    }
  }

  private static void layoutFrames(int spriteId)
  {
    int slot = 2;
    int gridY = 3;
    int gridX;
    if (spriteId == 12)
    {
      gridX = 5;
      slot = 1;
      gridY = 5;
    }
    else if (spriteId == 19)
    {
      gridY = 2;
      gridX = 2;
    }
    else
    {
      gridX = 2;
      slot = 0;
    }
    for (int x = 0; x < gridX; ++x)
    {
      for (int y = 0; y < gridY; ++y)
      {
        // Each particle starts at a random point inside its own grid cell, so the cells spread
        // particles over the whole field.
        particleX[slot][x * gridY + y] = (CameraOffsets.SCREEN_WIDTH * x / gridX + randomInRange(0, CameraOffsets.SCREEN_WIDTH / gridX));
        particleY[slot][x * gridY + y] = (CameraOffsets.SCREEN_HEIGHT * y / gridY + randomInRange(0, CameraOffsets.SCREEN_HEIGHT / gridY));

        particleFrames[slot][x * gridY + y] = (byte)randomInRange(0, 7);
        // With n = gridX * gridY, particle p stores its animation at p, frame at p + n, frame
        // count at p + 2n, tick at p + 3n and duration at p + 4n. For the 2x3 grid, n is 6 and the
        // blocks start at 0, 6, 12, 18 and 24.
        particleFrames[slot][(x * gridY + y + (gridX * gridY))] = 0;
        // Frame counts and durations are stored as bytes, so values above 127 read back negative.
        particleFrames[slot][(x * gridY + y + (gridX * gridY << 1))] = (byte)sprites[spriteId].getFrameCount(particleFrames[slot][(x * gridY + y)]);
        particleFrames[slot][(x * gridY + y + (gridX * gridY) * 3)] = 0;
        particleFrames[slot][(x * gridY + y + (gridX * gridY << 2))] = (byte)sprites[spriteId].getAnimFrameTime(particleFrames[slot][(x * gridY + y)], particleFrames[slot][(x * gridY + y + (gridX * gridY))]);
      }
    }
  }

  private static void saveCursor()
  {
    lastSelection = selectedItem;
  }

  public static void updateParticles(int spriteId)
  {
    int gridX = 2;
    int slot;
    int gridY;
    // The slot and grid sizes must match layoutFrames: sprite 12 uses slot 1 with 5x5, sprite 19
    // uses slot 2 with 2x2, and any other sprite uses slot 0 with 2x3.
    if (spriteId == 12)
    {
      slot = 1;
      gridY = 5;
      gridX = 5;
    }
    else if (spriteId == 19)
    {
      gridY = 2;
      slot = 2;
    }
    else
    {
      gridY = 3;
      slot = 0;
    }

    for (int x = 0; x < gridX; x++)
    {
      for (int y = 0; y < gridY; y++)
      {
        if (spriteId == 19)
        {
          // Moves by 7/10 of the scroll delta; a delta of 10 moves the particle by 7.
          particleX[slot][x * gridY + y] -= GameObject.scrollDeltaX * 7 / 10;
          particleY[slot][x * gridY + y] -= GameObject.scrollDeltaY * 7 / 10;
        }

        if (spriteId == 12)
        {
          particleY[slot][x * gridY + y]--;
        }
        else if (spriteId == 19)
        {
          particleY[slot][x * gridY + y] -= randomInRange(1, 3);
        }

        // Java's % keeps the sign, so a coordinate below zero stays negative here.
        particleX[slot][x * gridY + y] %= CameraOffsets.SCREEN_WIDTH;
        particleY[slot][x * gridY + y] %= CameraOffsets.SCREEN_HEIGHT;

        particleFrames[slot][(x * gridY + y + gridX * gridY * 3)]++;
        // When the tick reaches the frame duration, it resets and the frame advances; the frame
        // wraps to 0 when it reaches the frame count.
        if (particleFrames[slot][(x * gridY + y + gridX * gridY * 3)] >= particleFrames[slot][(x * gridY + y + (gridX * gridY << 2))])
        {
          particleFrames[slot][(x * gridY + y + gridX * gridY * 3)] = 0;
          particleFrames[slot][(x * gridY + y + gridX * gridY)]++;
        }
        if (particleFrames[slot][(x * gridY + y + gridX * gridY)] >= particleFrames[slot][(x * gridY + y + (gridX * gridY << 1))])
        {
          particleFrames[slot][(x * gridY + y + gridX * gridY)] = 0;
        }
      }
    }

    drawAnimFrame(spriteId);
  }

  private static void updateCursors()
  {
    for (int i = 0; i < cursorObjects.length; ++i)
    {
      cursorObjects[i].flush();
    }
  }

  public static void saveGuildData()
  {
    writeRecord("AC3_GUILD", gridData);
  }

  private static void onTextAction(int event)
  {
    if (event == 0)
    {
      setSoftKeyLabels(-1, 1, true);
      dialogWrappedText = getString(124);
      dialogLines = sprites[92].wrapText(dialogWrappedText, CameraOffsets.SCREEN_WIDTH - 20, false);
      needsRedraw = true;
    }

    if (event == 1)
    {
      int key = findFirstSetFlag();
      if ((key == 18))
      {
        // If no button has id 53, indexMap[0] keeps its old value.
        for (int j = 0; j < mainMenuItems.length; j++)
        {
          if (mainMenuItems[j] == 53)
          {
            savedSelections[0] = j;
            break;
          }
        }
        requestState(36);

        queueSound(24);
      }
    }

    if (event == 2)
    {
      // Paints only when a redraw is pending or forced; a forced paint also sets needsRedraw.
      if ((!needsRedraw && (!forceRedraw)))
      {
        return;
      }
      if (forceRedraw)
      {
        needsRedraw = true;
      }
      graphics.setColor(0);
      fillRect(graphics, 0, 0, CameraOffsets.SCREEN_WIDTH, CameraOffsets.SCREEN_HEIGHT);
      sprites[92].setPalette(0);
      sprites[92].drawString(graphics, dialogWrappedText, dialogLines, CameraOffsets.SCREEN_CENTER_X, CameraOffsets.SCREEN_CENTER_Y, 0, -1, 3, -1);
    }
  }

    public static void drawAnimFrame(int anim) {
        int clipX = getClipX(graphics);
        int clipY = getClipY(graphics);
        int clipWidth = getClipWidth(graphics);
        int clipHeight = getClipHeight(graphics);
        if (anim != 19) {
            setClip(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        } else {
            // Anim 19 is limited to the lower three fifths of the canvas. With a height of 480
            // that is y = 192, height 288.
            setClip(graphics, 0, (SCREEN_HEIGHT << 1) / 5, SCREEN_WIDTH, SCREEN_HEIGHT * 3 / 5);
        }
        int animType;
        int frameCount;
        int bank;
        if (anim == 12) {
            animType = 1; frameCount = 5; bank = 5;
        } else if (anim == 19) {
            animType = 2; frameCount = 2; bank = 2;
        } else {
            animType = 0; frameCount = 3; bank = 2;
        }
        // Particles wrap around the view and are drawn in a 2x2 tiling
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                for (int k = 0; k < frameCount * bank; k++) {
                    // Java's % keeps the sign of the dividend, so px and py lie anywhere in
                    // (-VIEW, +VIEW). Drawing each particle again one view further right and down
                    // covers the negative case.
                    int px = (particleX[animType][k] - GameObject.cameraX) % SCREEN_WIDTH;
                    int py = (particleY[animType][k] - GameObject.cameraY) % SCREEN_HEIGHT;
                    // The first frameCount * bank bytes of a particleFrames row are the animation
                    // argument. The next frameCount * bank bytes are the frame argument for the
                    // same particle.
                    sprites[anim].paintAnimFrame(graphics, particleFrames[animType][k], particleFrames[animType][frameCount * bank + k], px + i * SCREEN_WIDTH, py + j * SCREEN_HEIGHT, 0, 0, 0);
                }
            }
        }
        // The caller's clip is restored, so drawing particles never changes the clip seen by later
        // drawing.
        setClip(graphics, clipX, clipY, clipWidth, clipHeight);
    }

    private static byte keyFlagIndex(int key) {
        Integer intKey = new Integer(key);
        // Lookups try keyFlagOverrides first and fall back to keyFlags, so keyFlags must exist
        // whenever keyFlagOverrides does. Missing keys read as 0, and stored values are cut down to a
        // byte.
        if (keyFlagOverrides == null) {
            return 0;
        } else {
            Integer value = (Integer) keyFlagOverrides.get(intKey);
            if (value != null) {
                return value.byteValue();
            } else {
                value = (Integer) keyFlags.get(intKey);
                return value != null ? value.byteValue() : (byte) 0;
            }
        }
    }

    private static void drawItems() {
        if (isSlotBusy) {
            int[] flags = itemFlags;
            int slot = activeSlotId;
            int selected = selectedItem;
            int count = itemCount;
            int maxItems = count < visibleCount ? count : visibleCount;
            for (int i = 0; i < maxItems; i++) {
                // Visible rows start at animFrame and wrap modulo coinCount, so coinCount must be
                // positive whenever livesLeft is.
                int idx = (firstVisibleItem + i) % count;
                int dataIndex = i << 1;
                int oddIdx = (i << 1) + 1;

                // In this mode pathData holds two rows per visible position: the even row is the
                // background and the odd row is the text.
                if (pathData[dataIndex] != null) {
                    int rowIdx = (i << 1) + 1;
                    short overlayId;
                    short hoverGlowId;
                    short cursorId;
                    if (selected == idx) {
                        hoverGlowId = animFrames[slot][rowIdx][10];
                        overlayId = animFrames[slot][rowIdx][15];
                        cursorId = animFrames[slot][rowIdx][13];
                    } else if ((flags[idx] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
                        hoverGlowId = animFrames[slot][rowIdx][11];
                        overlayId = animFrames[slot][rowIdx][16];
                        cursorId = -1;
                    } else {
                        cursorId = -1;
                        hoverGlowId = -1;
                        overlayId = animFrames[slot][rowIdx][14];
                    }
                    if ((flags[idx] & 1073741824) == 1073741824 || (flags[idx] & 536870912) == 536870912) {
                        overlayId = animFrames[slot][rowIdx][17];
                    }
                    // The row is copied so that the per-item overrides of entries 7 and 8 never
                    // change the shared pathData row used by other items and frames.
                    short[] bgRow = new short[pathData[dataIndex].length];
                    for (int j = 0; j < pathData[dataIndex].length; j++) {
                        bgRow[j] = pathData[dataIndex][j];
                    }
                    if (hoverGlowId > -1) {
                        bgRow[8] = hoverGlowId;
                    }
                    drawSpriteRecord(bgRow, 0, 0);
                    short[] textRow;
                    int textId;
                    if (lastSelection != i) {
                        textRow = new short[pathData[oddIdx].length];
                        for (int j = 0; j < pathData[oddIdx].length; j++) {
                            textRow[j] = pathData[oddIdx][j];
                        }
                        if (overlayId > -1) {
                            textRow[8] = overlayId;
                        }
                        if (cursorId > -1) {
                            textRow[7] = cursorId;
                        }
                        textId = itemFlags[idx] & 268435455;
                        drawNamedString(textId, slot, textRow, 0, 0);
                    }
                    if ((itemFlags[idx] & 1073741824) == 1073741824) {
                        drawImageAligned(graphics, images[0], bgRow[2] + bgRow[15] - 3, bgRow[3] + bgRow[16] + 4, 24, true);
                        forceRepaint = true;
                    }
                }
            }
        } else {
            int[] flags = itemFlags;
            int slot = activeSlotId;
            int queued = queuedSlotId;
            int selected = selectedItem;
            int count = itemCount;
            int scrollPos = firstVisibleItem;
            int total = count < visibleCount ? count : visibleCount;
            // Scrolling moves everything up by one row pitch (entries 9 and 10 of the queued
            // layout) per position. With 40 + 8 and scrollPos 3 the offset is -144.
            int scrollY = -((animFrames[slot][queued][9] + animFrames[slot][queued][10]) * scrollPos);
            for (int i = 0; i < total; i++) {
                int idx = (scrollPos + i) % count;
                int bgIdx, textIdx;
                // pathData is grouped in blocks of coinCount rows. The blocks are: normal
                // background, selected background, alternate background, then normal, selected and
                // alternate text at 3, 4 and 5 blocks.
                if (selected == idx) {
                    bgIdx = count + idx;
                    textIdx = (count << 2) + idx;
                } else if ((flags[idx] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
                    bgIdx = (count << 1) + idx;
                    textIdx = (count * 5) + idx;
                } else {
                    bgIdx = idx;
                    textIdx = (count * 3) + idx;
                }
                drawSpriteRecord(pathData[bgIdx], 0, scrollY);
                if (lastSelection != idx) {
                    drawNamedString(flags[idx] & 268435455, slot, pathData[textIdx], 0, scrollY);
                }
            }
        }
    }

    private static void drawOverlays() {
        int[] flags = itemFlags;
        int slot = activeSlotId;
        int selected = selectedItem;
        int count = itemCount;
        int first = firstVisibleItem;
        int total = visibleCount;
        if (dialogBounds != null) {
            int dataIdx;
            int textIdx;
            int textId;
            for (int i = 0; i < total; i++) {
                int idx = (first + i) % count;
                int hover;
                if (selected == idx) {
                    dataIdx = idx + count;
                    textIdx = (count << 2) + idx;
                    hover = 1;
                } else {
                    dataIdx = idx;
                    textIdx = (count * 3) + idx;
                    hover = 0;
                }
                if (i < dialogBounds.length && dialogBounds[i] != null) {
                    int hW = dialogBounds[i][2] / 2;
                    int hH = dialogBounds[i][3] / 2;
                    int sX = dialogBounds[i][0] - pathData[dataIdx][2] + hW;
                    int sY = dialogBounds[i][1] - pathData[dataIdx][3] + hH;
                    short[] bgRow = pathData[dataIdx];
                    int[] bounds = dialogBounds[i];
                    int offX = colorTable[i][0];
                    int offY = colorTable[i][1];
                    short spriteId = bgRow[5];
                    short frameId = bgRow[6];
                    short pressAnim = bgRow[8];
                    short highlightPalette = bgRow[9];
                    int drawX = bounds[2] / 2 + bounds[0];
                    int drawY = bounds[1] + bounds[3] / 2;
                    Sprite sprite = spriteTable[spriteId];
                    if (sprite != null) {
                        // The sprite's palette is restored after drawing, so a highlight palette
                        // never leaks into later sprites.
                        int savedPalette = sprite.getPalette();
                        if (highlightPalette >= 0) {
                            sprite.setPalette(highlightPalette);
                        }
                        int lastFrame = -1;
                        if (pressAnim > -1) {
                            lastFrame = sprite.getFrameCount(pressAnim) - 1;
                        }
                        if (lastSelection > -1 && hover != 0 && pressAnim > -1) {
                            Graphics g = graphics;
                            // pathCount advances once per draw while a selection is held, playing
                            // the press animation forward. It stops at the animation's last frame.
                            if (pathCount <= lastFrame) {
                                lastFrame = pathCount;
                            }
                            sprite.paintAnimFrame(g, pressAnim, lastFrame, offX + drawX, offY + drawY, 0, 0, 0);
                        } else if (activeSide == selectedItem - firstVisibleItem && hover != 0) {
                            sprite.paintFrame(graphics, frameId + 1, drawX + offX, drawY + offY, 0, 0, 0);
                        } else if (frameId > -1) {
                            sprite.paintFrame(graphics, frameId, drawX + offX, drawY + offY, 0, 0, 0);
                        }
                        sprite.setPalette(savedPalette);
                    }
                    int textX = sX + colorTable[i][0];
                    int textY = sY + colorTable[i][1];
                    short savedTextPalette = -1;
                    if ((flags[idx] & 1073741824) == 1073741824 || (flags[idx] & 536870912) == 536870912) {
                        savedTextPalette = pathData[textIdx][8];
                        // Flagged items temporarily draw their text row with entry 8 set to 8. The
                        // stored value is put back below so the shared row is unchanged for the
                        // next frame.
                        pathData[textIdx][8] = 8;
                    }
                    textId = flags[idx] & 268435455;
                    drawNamedString(textId, slot, pathData[textIdx], textX, textY);
                    if (savedTextPalette != -1) {
                        pathData[textIdx][8] = savedTextPalette;
                    }
                    // Masking the clock with 512 toggles the marker every 512 ms, giving a blink.
                    if ((flags[idx] & 1073741824) == 1073741824 && (System.currentTimeMillis() & 512L) != 0L && !markersHidden) {
                        drawImageAligned(graphics, images[0], textX + pathData[textIdx][2], textY + pathData[textIdx][3] + 9, 24, true);
                    }
                }
            }
            // The counter advances only after all items are drawn, so every item in one frame
            // shows the same step.
            if (lastSelection > -1) {
                pathCount++;
            }
        }
    }

    /**
     * flagStates entries are read three ways: positive, exactly 1, or negative.
     */
    public static boolean isAchieved(int idx) { return flagStates[idx] > 0; }

    private static void stopSoundChannels() {
        stopSlot(0);
        stopSlot(1);
        stopSlot(2);
    }

    public static boolean isFlagOne(int idx) { return flagStates[idx] == 1; }

    private void paintLevel() {
        setClip(graphics, 0, 0, screenWidth, screenHeight);
        // pauseOverlayReady makes the blur and blend setup run once per pause, not on every frame.
        if (pauseOverlay && !pauseOverlayReady) {
            pauseOverlayReady = true;
            setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            setBlend(0, 110, 1);
            showElement(0, false);
            applyBlur(graphics);
            advanceAnimations(frameTime);
        }
        GameObject.drawWorld();
        if (blurFrames > 0) {
            setClip(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            applyBlur(graphics);
            advanceAnimations(frameTime);
            blurFrames--;
            // When the blur countdown ends, key 0 is released and bit 0 of the held mask is
            // cleared, so the key does not stay latched.
            if (blurFrames <= 0) {
                hideElement(0, false);
                elementMask &= ~1;
            }
        }
        if (GameObject.player.state == 458752) {
            // fadeAlpha goes into the alpha byte. Stepping by 85 reaches 255 on the third frame
            // (85, 170, 255), and then the state change is requested.
            int color = fadeAlpha << 24;
            drawTiledRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, color, color, 16);
            fadeAlpha += 85;
            if (fadeAlpha >= 255) {
                fadeAlpha = 255;
                requestState(32);
            }
        }
        GameObject current = player;
        if (current != null) {
            if (!current.hasFlag(32) && !current.hasFlag(4096)) {
                player.setAnimation(14, -1, -1);
            }
            player = null;
        }
        int savedPalette = sprites[92].getPalette();
        if (!hasPendingText && barTargetHeight <= 0 && !isPathReady) {
            int shakeX = 0;
            int shakeY;
            // Shake the HUD while the player is hit
            if (GameObject.shakeTimer > 0 && currentState == 27 && !paused) {
                shakeY = randomInRange(-3, 4);
                shakeX = randomInRange(-3, 4);
            } else {
                shakeY = 0;
            }
            bossSprite.flush();
            if (GameObject.shakeTimer > 0 && (GameObject.shakeTimer & 1) != 0 && currentState == 27 && !paused) {
                sprites[24].paintFrame(graphics, 127, shakeX, shakeY, 0, 0, 0);
            } else {
                sprites[24].paintFrame(graphics, 128, shakeX, shakeY, 0, 0, 0);
                if (currentLevel != 3 && currentLevel != 7) {
                    sprites[23].paintFrame(graphics, 3, shakeX, shakeY, 0, 0, 0);
                } else {
                    sprites[23].paintFrame(graphics, 2, shakeX, shakeY, 0, 0, 0);
                }
            }
            // Life is counted in units of 64 and each drawn segment holds two units.
            sprites[24].paintAnimFrame(graphics, 51, (GameObject.player.getMaxLife() / 64 >> 1) - 1, shakeX, shakeY, 0, 0, 0);
            int life = GameObject.player.getLife() / 64;
            if (life > 0) {
                if ((life & 1) == 0) {
                    sprites[24].paintAnimFrame(graphics, 23, (life >> 1) - 1, shakeX, shakeY, 0, 0, 0);
                } else {
                    // Odd value: clip the last segment to draw it half-filled
                    int clipX = pathStep + shakeX;
                    // For an odd count the last segment is clipped to roughly half. With 5 units
                    // the clip is 2 * 19 + 12 = 50 pixels wide.
                    int clipW = ((life / 2) * 19 + 9 + 3);
                    setClip(graphics, clipX, 0, clipW, SCREEN_HEIGHT);
                    sprites[24].paintAnimFrame(graphics, 23, life >> 1, shakeX, shakeY, 0, 0, 0);
                    setClip(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                }
            }
            sprites[92].setPalette(5);
            sprites[92].drawNumber(graphics, GameObject.player.stats[1], 10, 0, pathIndex, pathLength, 0, true);
            sprites[92].setPalette(savedPalette);
            if ((GameObject.hudFlags & 2048) != 0 && GameObject.player.canAct() && GameObject.player.stats[6] > 0 && hasSaveData()) {
                if (currentState != 28) {
                    GameObject.drawEffect(24, 33, GameObject.cameraX + 483, GameObject.cameraY + 375, 0, -1);
                    sprites[92].drawNumber(graphics, GameObject.player.stats[6], 10, 0, 760, 451, 0, true);
                }
                if ((GameObject.hudFlags & 4096) == 0) {
                    GameObject.drawEffect(38, 122, GameObject.player.posX, GameObject.player.posY - 110, 0, -1);
                }
                sprites[92].setPalette(2);
                sprites[92].setPalette(savedPalette);
                sprites[92].drawNumber(graphics, GameObject.player.stats[6], 10, 0, 760, 451, 0, true);
            }
            GameObject.player.setAnimation(14, -1, -1);
            if (statHits == 2) {
                sprites[92].setPalette(2);
                // The count is drawn at four diagonal offsets in palette 2, then once in the
                // middle with the saved palette, which gives an outlined number.
                sprites[92].drawString(graphics, "X", 44, 61, 0);
                sprites[92].drawNumber(graphics, 2 - bombCount, 10, 0, 60, 62, 0, true);
                sprites[92].drawNumber(graphics, 2 - bombCount, 10, 0, 60, 60, 0, true);
                sprites[92].drawNumber(graphics, 2 - bombCount, 10, 0, 58, 62, 0, true);
                sprites[92].drawNumber(graphics, 2 - bombCount, 10, 0, 58, 60, 0, true);
                sprites[92].setPalette(savedPalette);
                sprites[92].drawNumber(graphics, 2 - bombCount, 10, 0, 59, 61, 0, true);
            }
        }
        if (levelTypes[currentLevel] == 2) {
            int remainingMillis = GameObject.player.stats[7];
            if (remainingMillis > 0 && remainingMillis != 999) {
                if (remainingMillis < 150) {
                    sprites[24].paintFrameAt(graphics, sprites[24].getAnimFrame(5, elapsedTime % sprites[24].getFrameCount(5)), 20, 235, 0, timerOffsetX);
                } else {
                    sprites[24].paintFrameAt(graphics, sprites[24].getAnimFrame(3, 0), 20, 235, 0, timerOffsetX);
                }
                sprites[24].paintFrameAt(graphics, sprites[24].getAnimFrame(4, 0), 10, (600 - remainingMillis) * 157 / 600 + 78, 0, timerOffsetX);
            }
            if (GameObject.player.stats[25] > 0) {
                GameObject.drawEffect(24, 48, GameObject.cameraX, GameObject.cameraY, 0, -1);
            }
        }
        isPathReady = false;
        if (isSkipAllowed) {
            drawPage();
        }
        int slideWidth;
        int slideX;
        // Message banner: slides in, stays, then slides out
        if (messageTimer > 0 && messageText != null && GameObject.player.mode != 13) {
            try {
                sprites[92].measureString(messageText, null);
                slideWidth = Sprite.textWidth + 10;
                // The banner timer counts down by fadeStep. Above 3300 the text slides in, from
                // 300 to 3300 it stays put, and below 300 the box drops away. At 3450 with a line
                // height of 30 the text sits 15 pixels left.
                if (messageTimer >= 3300) {
                    drawTiledRect(0, 260, SCREEN_WIDTH, MESSAGE_BOX_HEIGHT, 0, -16777216, 32);
                    slideX = -((messageTimer - 3300) * slideWidth / 300);
                    sprites[92].drawString(graphics, messageText, slideX + 20, 280, 0);
                    graphics.setColor(16777215);
                    int underlineWidth = Sprite.textWidth + 20 + 10;
                    fillRect(graphics, slideX, 295, underlineWidth, 2);
                } else if (messageTimer >= 300) {
                    drawTiledRect(0, 260, SCREEN_WIDTH, MESSAGE_BOX_HEIGHT, 0, -16777216, 32);
                    sprites[92].drawString(graphics, messageText, 20, 280, 0);
                    graphics.setColor(16777215);
                    int underlineWidth = Sprite.textWidth + 20 + 10;
                    fillRect(graphics, 0, 295, underlineWidth, 2);
                } else {
                    drawTiledRect(0, MESSAGE_BOX_HEIGHT * (300 - messageTimer) / 300 + 260, SCREEN_WIDTH, MESSAGE_BOX_HEIGHT, 0, -16777216, 32);
                    slideX = -slideWidth * (300 - messageTimer) / 300;
                    sprites[92].drawString(graphics, messageText, slideX + 20, 280, 0);
                    graphics.setColor(16777215);
                    int underlineWidth = Sprite.textWidth + 20 + 10;
                    fillRect(graphics, slideX, 295, underlineWidth, 2);
                }
                messageTimer -= frameTime;
            } catch (Exception e) { }
        }
        if (hasPendingText) {
            hasPendingText = false;
            try {
                Sprite font = sprites[92];
                short[] lines = font.wrapText(pathLabel, 220, true);
                drawTiledRect(0, 0, SCREEN_WIDTH, 110, -16777216, 0, 32);
                font.drawString(graphics, pathLabel, lines, 10, 10, 0, 999, 20, -1);
            } catch (Exception e) { }
        }

        // Letterbox bars move towards their target height in steps of 20
        if (barTargetHeight > 0) {
            if (barTargetHeight != barHeight) {
                int diff = barTargetHeight - barHeight;
                // Differences under 20 snap straight to the target. Moving from 0 to 50 goes 20,
                // 40, 50.
                if (diff > -20 && diff < 20) {
                    barHeight = barTargetHeight;
                } else {
                    barHeight = (diff > 0 ? 20 : -20) + barHeight;
                }
            }
            setClip(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            if (barHeight > 0) {
                graphics.setColor(0);
                fillRect(graphics, 0, 0, SCREEN_WIDTH, barHeight);
                fillRect(graphics, 0, SCREEN_HEIGHT - barHeight, SCREEN_WIDTH, barHeight);
                // The thin edge line is drawn only while the bars cover at most half the canvas.
                if (barHeight <= SCREEN_HEIGHT >> 1) {
                    graphics.setColor(9221549);
                    fillRect(graphics, 0, barHeight, SCREEN_WIDTH, 1);
                    fillRect(graphics, 0, SCREEN_HEIGHT - barHeight, SCREEN_WIDTH, 1);
                }
            }
        }
        Graphics g = graphics;
        if (TouchMenu.padActive) {
            int selectedKey = TouchMenu.getPadKey();
            if (!isSkipAllowed) {
                if (selectedKey != -1) {
                    Sprite touchSprite = spriteTable[7];
                    selectedKey++;
                    touchSprite.paintFrame(g, selectedKey - 49, 120, TouchMenu.padCenterY, 0, 0, 0);
                } else {
                    spriteTable[7].paintFrame(g, 0, 120, TouchMenu.padCenterY, 0, 0, 0);
                }
                touchMenu.paintButton(g, 5);
                touchMenu.paintButton(g, 14);
            }
        }
        touchMenu.paintButton(g, 0);
        // -86065491 marks the banner as idle. While active it is hidden one tick in five, and it
        // returns to idle once bannerX has advanced by 7 per frame to SCREEN_WIDTH.
        if (bannerX != -86065491 && bannerTime > 0) {
            if ((frameCounter % 5) != 0) {
                int prevPalette = sprites[92].getPalette();
                sprites[92].setPalette(4);
                sprites[92].drawString(graphics, getString(94), SCREEN_CENTER_X, 60, 17);
                sprites[92].setPalette(prevPalette);
            }
            bannerX += 7;
            if (bannerX >= SCREEN_WIDTH) {
                bannerX = -86065491;
            }
            bannerTime -= frameTime;
        }
        if ((bannerShown || currentState == 28) && dialogTextIndex != dialogTextCount) {
            drawPage();
        }
    }

    public static boolean isFlagNegative(int idx) { return flagStates[idx] < 0; }

    // Cosine from a lookup table covering the first quadrant
    static int cos(int angle) {
        // Taking the absolute value and masking with degree360 - 1 wraps the angle into one turn.
        // This only works when degree360 is a power of two. The table needs degree90 + 1 entries,
        // because index degree90 itself is read.
        int a = (angle < 0 ? -angle : angle) & (degree360 - 1);
        int result;
        // Each quadrant is folded back onto the first one. The second and third quadrants negate
        // the table value, and the fourth mirrors it without a sign change.
        if (a <= degree90) {
            result = cosTable[a];
        } else if (a < degree180) {
            int mirrored = degree180 - a;
            result = -cosTable[mirrored];
        } else if (a <= degree270) {
            int mirrored = a - degree180;
            result = -cosTable[mirrored];
        } else {
            int mirrored = degree360 - a;
            result = cosTable[mirrored];
        }
        return result;
    }

    private void updateGame() {
        GameObject.beginFrame();
        GameObject.frameCount++;
        // Only one pending event is handled per frame. A queued load starts only when no events
        // remain, and only once, guarded by loading.
        if (hasActiveScripts()) {
            runScripts();
        } else if (!loading && pendingLoad > 0) {
            loading = true;
            startLoading(pendingLoad);
            if (lastSlot >= 0) {
                switchSlot(lastSlot, false, false, true);
                // lastSlot -1 means no screen change is queued after the load.
                lastSlot = -1;
            }
        }
        if (!loading) {
            if (pauseOverlay) {
                advanceAnimations(frameTime);
            }
            GameObject.updateAll();
            bossSprite.advance(frameTime);
        } else {
            GameObject.stepLoading(0);
            GameObject.updateLoadingScreen();
        }
        if (cutscene) {
            // Draining stops early if processing an event clears flushEvents.
            while (hasActiveScripts() && cutscene) {
                runScripts();
            }
            cutscene = false;
        }
    }

    // Tangent in 8.8 fixed point; MAX_VALUE where the cosine is zero
    static int tan(int angle) {
        int cosine = cos(angle);
        // cos(degree90 - angle) is the sine, so this is sine/cosine scaled by 256 whatever the
        // table's own scale. At 45 degrees sine equals cosine and the result is 256.
        return cosine == 0 ? Integer.MAX_VALUE : (cos(degree90 - angle) << 8) / cosine;
    }

    private static void initMenuAnimators() {
        menuAnimations = null;
        int length = (menuAnimations = new AdpcmPlayer[5]).length;
        for (int i = 0; i < length; i++) {
            // The first three animators use sprite table entry 3 and the last two use entry 1.
            // Item 2's animation is offset by adCounter.
            if (i < 3) {
                menuAnimations[i] = new AdpcmPlayer(spriteTable[3], 0, 0);
            } else {
                menuAnimations[i] = new AdpcmPlayer(spriteTable[1], 0, 0);
            }
        }
        if (!showingDetails) {
            menuAnimations[0].playAnimation(0, -1);
        } else {
            menuAnimations[0].playAnimation(2, -1);
        }
        menuAnimations[1].playAnimation(13, -1);
        menuAnimations[2].playAnimation(selectedCategory + 5, -1);
        menuAnimations[3].playAnimation(40, -1);
        menuAnimations[4].playAnimation(42, -1);
        animFrames[8][24][17] = 3;
        animFrames[8][25][17] = 4;
    }

    private static int computeProgress() {
        int total = 0;
        // eventTable holds records of four ints. Entry 0 > 0 marks a counted record, and entry 2
        // names the segment whose first info value plus one is added.
        for (int i = 0; i < eventTable.length; i += 4) {
            if (eventTable[i] > 0) {
                total += getSegmentInfo(eventTable[i + 2])[0] + 1;
            }
        }
        // The denominator comes from the LEVEL_STATS row for adCounter. It takes the group of four
        // starting at adTimer * 4, using entry 0 times 5 plus entry 3. For example, a total of 30
        // against entries 10 and 0 gives 30 * 100 / 50 = 60.
        int pct = total * 100 / (InputListener.stageTable[selectedCategory][(detailPage << 2)] * 5 + InputListener.stageTable[selectedCategory][(detailPage << 2) + 3]);
        // The result is capped so that overshooting the level's total still reports 100.
        pct = pct > 100 ? 100 : pct;
        return pct;
    }

    /** Table-based integer square root. */
    static int fastSqrt(int value) {
        // The base case returns sqrtTable[value] >> 4, so entries carry four fractional bits. Each
        // larger range drops an even number of low bits to keep the index below 256, then scales
        // the entry back by half that shift minus those four bits. For example, 70000 reads entry
        // 70000 >> 10 = 68 and doubles it. Dropped low bits make large results approximate.
        // Negative input returns 0.
        return value >= 65536
                ? value >= 16777216
                ? value >= 268435456 ? value >= 1073741824 ? sqrtTable[value >> 24] << 8 : sqrtTable[value >> 22] << 7
                : value >= 67108864 ? sqrtTable[value >> 20] << 6 : sqrtTable[value >> 18] << 5
                : value >= 1048576 ? value >= 4194304 ? sqrtTable[value >> 16] << 4 : sqrtTable[value >> 14] << 3
                : value >= 262144 ? sqrtTable[value >> 12] << 2 : sqrtTable[value >> 10] << 1
                : value >= 256
                ? value >= 4096 ? value >= 16384 ? sqrtTable[value >> 8] : sqrtTable[value >> 6] >> 1
                : value >= 1024 ? sqrtTable[value >> 4] >> 2 : sqrtTable[value >> 2] >> 3 : value >= 0 ? sqrtTable[value] >> 4 : 0;
    }

    /**
     * Finds record index through offsetTable, opens the chunk holding it and reads the record's
     * first byte into lastByte and hasFlag. The returned length excludes that byte, so offsets 100
     * and 150 give 49. Errors are swallowed and the length is still returned.
     */
    private static int readChunkSize(int index) {
        int offset = offsetTable[index];
        int length = offsetTable[index + 1] - offset - 1;
        int chunk = 0;
        try {
            while (offset > chunkSize) {
                offset -= chunkSize;
                chunk++;
            }
            InputStream stream = openResource(dataPath, chunk, null, 0);
            stream.available();
            // skip only moves forward, so a target behind the bytes already consumed needs a fresh
            // stream.
            if (bytesLoaded > offset) {
                closeDataStream();
                stream = openResource(dataPath, chunk, null, 0);
            }
            stream.skip(offset - bytesLoaded);
            // A leading byte of 127 or more carries a flag
            if ((lastByte = stream.read()) >= 127) {
                lastByte -= 127;
                hasFlag = true;
            } else {
                hasFlag = false;
            }
            // The +1 covers the leading byte just read, so the next skip lands relative to the
            // record body.
            bytesLoaded = offset + 1;
        } catch (Throwable e) {}
        return length;
    }

    /**
     * True when any 8-byte record has a nonzero key. The last 24 bytes are not scanned, so a
     * gridData of 24 bytes or fewer always gives false.
     */
    static boolean hasSaveData() {
        for (int i = 0; i < gridData.length - 24; i += 8) {
            if (readInt(gridData, i) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the record length capped at what dataStream reports available. If available()
     * throws, the result is 0. readChunkData reads through the dataStreamReader set here.
     */
    private static int openChunk(int index) {
        int length = readChunkSize(index);
        int available = 0;
        dataStreamReader = dataStream;
        try {
            available = dataStream.available();
        } catch (Throwable e) {}
        return length > available ? available : length;
    }

    /**
     * Reads eventTable four ints per event, using the first as key and the third as new value. A
     * matching record gets the value in bytes 5 and 6 and its flag byte 7 set to 1. Only the first
     * matching record per event changes.
     */
    private static void applyEvents() {
        int len = eventTable.length;
        int mapLen = gridData.length;
        for (int i = 0; i < len; i += 4) {
            for (int j = 0; j < mapLen - 24; j += 8) {
                if (eventTable[i] == readInt(gridData, j)) {
                    writeShort(gridData, j + 5, (short) eventTable[i + 2]);
                    // j moves only to address the flag byte; the break follows, so the scan never
                    // resumes from it.
                    j += 7;
                    writeByte(gridData, j, (byte) 1);
                    break;
                }
            }
        }
    }

    /**
     * Draws entry hudNames[dialogTextIndex], and a null entry draws nothing. Its type in hudIdsB
     * picks the layout. Type 6 is a full-screen page of 8 lines. Types 4 and 5 are 700-pixel pages
     * of 3 centered lines. Types below 4 are 3-line pages with a portrait: left for even types and
     * right for odd, top half for 0 and 1, bottom half for 2 and 3.
     */
    private static void drawPage() {
        Graphics g = GameScreen.graphics;
        Sprite textSprite = sprites[92];
        String lineText = dialogTexts[dialogTextIndex];
        if (lineText != null) {
            int pageType = lineSides[dialogTextIndex];
            if (pageType == 6) {
                // -1342177280 is 0xB0000000, black at alpha 0xB0, dimming the scene behind the
                // full-screen page.
                setColor(-1342177280);
                drawTiled(GameScreen.graphics, 0, 0, CameraOffsets.SCREEN_WIDTH, CameraOffsets.SCREEN_HEIGHT);
                int frameCount = sprites[56].getFrameCount(3);
                int frame = frameCounter % frameCount;
                sprites[56].paintAnimFrame(GameScreen.graphics, 3, frame, 0, 0, 0, 0, 0);
                sprites[56].paintAnimFrame(GameScreen.graphics, 3, frame, 0, 310, 0, 0, 0);
                int labelFrameCount = sprites[24].getFrameCount(52);
                int labelFrame = frameCounter % labelFrameCount;
                sprites[24].paintAnimFrame(GameScreen.graphics, 52, labelFrame, 0, 0, 0, 0, 0);
                if (currentState == 26) {
                    sprites[92].drawString(GameScreen.graphics, getString(162), 355, 103, 0);
                } else {
                    sprites[92].drawString(GameScreen.graphics, getString(161), 355, 103, 0);
                }
            } else if (dialogTextIndex > 0 && (pageType < 2 && lineSides[dialogTextIndex - 1] >= 2 || pageType >= 2 && lineSides[dialogTextIndex - 1] < 2) && pageType < 4) {
                // The previous page sits on the other side: keep its last lines on screen
                Graphics gfx = GameScreen.graphics;
                Sprite spr = sprites[92];
                String prevText = dialogTexts[dialogTextIndex - 1];
                if (prevText != null) {
                    short[] prevTable = spr.wrapText(prevText, 680, false);
                    int prevSpeakerAnim = lineSpeakers[dialogTextIndex - 1];
                    int prevType = lineSides[dialogTextIndex - 1];
                    int prevX;
                    int prevTextX;
                    if (prevType % 2 == 0) {
                        prevX = 45;
                        prevTextX = 92;
                    } else {
                        prevX = 740;
                        prevTextX = 10;
                    }
                    int prevY;
                    int prevTextY;
                    int startLine;
                    if (prevType < 2) {
                        prevY = 187;
                        sprites[23].paintFrame(GameScreen.graphics, 1, 0, 77, 0, 0, 0);
                        prevTextY = 83;
                        startLine = 0;
                    } else {
                        prevY = 355;
                        sprites[23].paintFrame(GameScreen.graphics, 1, 0, 250, 0, 0, 0);
                        prevTextY = 264;
                        startLine = 0;
                    }
                    // Show last line of text
                    for (; startLine < prevTable[0] - 3; startLine += 3) {}
                    spr.drawString(gfx, prevText, prevTable, prevTextX, prevTextY, startLine, 3, 20, -1);
                    spr.resetTextState();
                    spr.resetTextOffset();
                    sprites[26].paintAnimFrame(GameScreen.graphics, prevSpeakerAnim, frameCounter % sprites[26].getFrameCount(prevSpeakerAnim), prevX, prevY, 0, 0, 0);
                }
            }
            int maxLineWidth = 680;
            int pageSize;
            if (pageType == 6) {
                maxLineWidth = 680;
                pageSize = 8;
            } else if (pageType >= 4) {
                maxLineWidth = 700;
                pageSize = 3;
            } else {
                pageSize = 3;
            }
            short[] currentTable = textSprite.wrapText(lineText, maxLineWidth, false);
            short numLines = currentTable[0];
            short targetOffset = numLines > dialogLine[0] + pageSize ? currentTable[(dialogLine[0] + pageSize - 1) * 3 + 1] : currentTable[(numLines - 1) * 3 + 1];
            // In these states the text types out one character per frame until the page end.
            if ((currentState == 28 || currentState == 27 || currentState == 24 || currentState == 25 || currentState == 26) && dialogReveal[0] < targetOffset) {
                dialogReveal[0]++;
            }
            int speakerAnim = lineSpeakers[dialogTextIndex];
            int charX;
            int textX;
            if (pageType == 6) {
                charX = 0;
                textX = 60;
            } else if (pageType != 4 && pageType != 5) {
                if (pageType % 2 == 0) {
                    charX = 45;
                    textX = 92;
                } else {
                    charX = 740;
                    textX = 10;
                }
            } else {
                textX = CameraOffsets.SCREEN_WIDTH >> 1;
                charX = 0;
            }
            int charY;
            int textY;
            if (pageType == 6) {
                charY = 0;
                textY = 175;
            } else if (pageType >= 2 && pageType != 4) {
                textY = pageType == 5 ? 283 : 264;
                sprites[23].paintFrame(GameScreen.graphics, 1, 0, 250, 0, 0, 0);
                charY = 355;
            } else {
                textY = pageType == 4 ? 80 : 83;
                sprites[23].paintFrame(GameScreen.graphics, 1, 0, 77, 0, 0, 0);
                charY = 187;
            }
            // Bit 9 of the clock toggles every 512 ms, so the prompt blinks with that period.
            if ((currentState == 28 || currentState == 24 || currentState == 25) && (System.currentTimeMillis() & 0x200L) != 0L) {
                if (pageType >= 2 && pageType != 4) {
                    textSprite.drawString(GameScreen.graphics, getString(83), CameraOffsets.SCREEN_WIDTH >> 1, 353, 1);
                } else {
                    textSprite.drawString(GameScreen.graphics, getString(83), CameraOffsets.SCREEN_WIDTH >> 1, 180, 1);
                }
            }
            if (pageType >= 4 && pageType != 6) {
                textSprite.drawString(g, lineText, currentTable, textX, textY, dialogLine[0], pageSize, 3, dialogReveal[0]);
            } else {
                textSprite.drawString(g, lineText, currentTable, textX, textY, dialogLine[0], pageSize, 20, dialogReveal[0]);
            }
            textSprite.resetTextState();
            textSprite.resetTextOffset();
            if (pageType < 4) {
                sprites[26].paintAnimFrame(GameScreen.graphics, speakerAnim, frameCounter % sprites[26].getFrameCount(speakerAnim), charX, charY, 0, 0, 0);
            }
        }
    }

    static final byte[] loadBytes(int index) {
        return readResource(dataPath, index, false);
    }

    private static Object loadObject(int index) {
        return readObjectArray(new ByteArrayInputStream(loadBytes(index)));
    }

    /**
     * The first call reveals the rest of the page. The next call turns the page, or on the last
     * page moves to the next entry by incrementing dialogTextIndex.
     */
    private static void advancePage() {
        Sprite textSprite = sprites[92];
        String lineText = dialogTexts[dialogTextIndex];
        int pageType = lineSides[dialogTextIndex];
        int pageSize;
        int maxLineWidth;
        // Page size and width must match drawPage, or these offsets will not line up with the
        // drawn text.
        if (pageType == 6) {
            pageSize = 8;
            maxLineWidth = 680;
        } else if (pageType >= 4) {
            maxLineWidth = 700;
            pageSize = 3;
        } else {
            pageSize = 3;
            maxLineWidth = 680;
        }
        short[] currentTable = textSprite.wrapText(lineText, maxLineWidth, false);
        short numLines = currentTable[0];
        int pageLength;
        if (numLines > dialogLine[0] + pageSize) {
            // pageLength counts the characters on the current page: its end offset minus the
            // previous page's end, or the whole end offset on the first page.
            pageLength = currentTable[(dialogLine[0] + pageSize - 1) * 3 + 1] - (dialogLine[0] < pageSize ? (short) 0 : currentTable[(dialogLine[0] - 1) * 3 + 1]);
        } else if (numLines <= pageSize) {
            pageLength = currentTable[(numLines - 1) * 3 + 1];
        } else {
            pageLength = currentTable[(numLines - 1) * 3 + 1] - (numLines % pageSize == 0 ? currentTable[(numLines - pageSize - 1) * 3 + 1] : currentTable[(numLines / pageSize * pageSize - 1) * 3 + 1]);
        }
        // Reveal the whole page first, then turn to the next page or entry
        if (dialogLine[0] < numLines - pageSize) {
            if (dialogReveal[0] >= pageLength) {
                dialogLine[0] = dialogLine[0] + pageSize;
                dialogReveal[0] = 0;
            } else {
                dialogReveal[0] = pageLength;
            }
        } else if (dialogReveal[0] >= pageLength) {
            dialogTextIndex++;
            dialogLine[0] = 0;
            dialogReveal[0] = 0;
        } else {
            dialogReveal[0] = pageLength;
        }
    }

    /**
     * An index past the table and a decoding failure both yield an empty string.
     */
    static String decodeString(int index) {
        String text;
        if (index >= stringData.length) {
            text = "";
        } else {
            text = "";
            try {
                text = new String(stringData[index], "UTF-8");
            } catch (Exception e) {}
        }
        return text;
    }

    /**
     * Level 8 leads into finalSequence, and any other level advances by one. Both paths drop
     * loadedData before entering state 4.
     */
    private static void finishLevel() {
        if (currentLevel == 8) {
            loadCommands = menuLoadCommands;
            if (Extras.isAvailable()) {
                targetState = 37;
            } else {
                targetState = 6;
            }
            saveBuffer = null;
            requestState(4);
        } else {
            // The loading tip's animation, which play dropped, is shown again while the next
            // level loads.
            openPack("/3");
            spriteTable[10] = createSprite(10, 1, true, true);
            freeResources();
            loadCommands = levelLoadCommands;
            targetState = 27;
            currentLevel++;
            saveBuffer = null;
            requestState(4);
        }
    }

    static String getLocale() {
        String locale = null;
        try {
            locale = System.getProperty("microedition.locale");
        } catch (Exception e) {}
        // A missing property falls back to EN; other values are upper-cased and trimmed.
        return locale == null ? "EN" : locale.toUpperCase().trim();
    }

    /**
     * Indices 0 to 14 are mapped; any other index returns null.
     */
    private static String getLanguageCode(int language) {
        String code;
        switch (language) {
            case 0:
                code = "EN";
                break;
            case 1:
                code = "DE";
                break;
            case 2:
                code = "FR";
                break;
            case 3:
                code = "IT";
                break;
            case 4:
                code = "ES";
                break;
            case 5:
                code = "BR";
                break;
            case 6:
                code = "PT";
                break;
            case 7:
                code = "JP";
                break;
            case 8:
                code = "CN";
                break;
            case 9:
                code = "KR";
                break;
            case 10:
                code = "RU";
                break;
            case 11:
                code = "TR";
                break;
            case 12:
                code = "PL";
                break;
            case 13:
                code = "CZ";
                break;
            case 14:
                code = "NL";
                break;
            default:
                code = null;
                break;
        }
        return code;
    }

    private static void loadImages() {
        AdpcmPlayer.initLayers(screenWidth, screenHeight, 28, 28);
        AdpcmPlayer.setupLayer(0, loadBytes(4), loadBytes(2), loadBytes(3), sprites[96], false, 16, 0, 0);
        AdpcmPlayer.setupLayer(1, loadBytes(7), loadBytes(5), loadBytes(6), sprites[97], false, 16, 0, 0);
        // Each level has five levelSpriteIds entries. A -1 in entry 3 or 4 leaves that layer out.
        if (levelSpriteIds[currentLevel * 5 + 3] != -1) {
            AdpcmPlayer.setupLayer(3, loadBytes(13), loadBytes(11), loadBytes(12), sprites[98], false, 16, 0, 0);
        }
        if (levelSpriteIds[currentLevel * 5 + 4] != -1) {
            AdpcmPlayer.setupLayer(4, loadBytes(16), loadBytes(14), loadBytes(15), sprites[99], false, 16, 1, 1);
            frameX = AdpcmPlayer.layerState[4][5];
            frameY = AdpcmPlayer.layerState[4][6];
        } else {
            // Only frameX is reset; frameY keeps its previous value.
            frameX = 0;
        }
        byte[] mapSize = loadBytes(10);
        mapCols = readShort(mapSize, 0);
        mapRows = readShort(mapSize, 2);
        // Cells are 28 pixels square, matching initLayers: 40 columns give 1120 pixels.
        mapWidth = mapCols * 28;
        mapHeight = mapRows * 28;
        mapData = loadBytes(8);
        // Map bytes of -1 become 0.
        for (int i = 0; i < mapData.length; i++) {
            if (mapData[i] == -1) {
                mapData[i] = 0;
            }
        }
    }

    /**
     * Rebuilds the 128 by 128 brush only when the color changes or none exists yet. When
     * Sprite.tempBuffer exists it is filled in place, overwriting its contents.
     */
    public static void setColor(int color) {
        if (color != cachedColor || brush == null) {
            cachedColor = color;
            if ((brushPixels = Sprite.tempBuffer) == null) {
                brushPixels = new int[16384];
            }
            int i = 16384;
            while (i > 0) {
                brushPixels[--i] = color;
            }
            brush = ImageBuffer.createRGBImage(brushPixels, 128, 128, true);
        }
    }

    /** Copies the red channel into green and blue. */
    static final int redToGray(int color) {
        // Alpha and red are kept and red is copied into green and blue: 0xFF336699 becomes
        // 0xFF333333.
        int red = color >> 16 & 0xff & 0xff;
        return red | (~0xffff & color | red << 8);
    }

    public static void requestExit() {
        exitRequested = true;
    }

    private static void resetEvents() {
        paused = false;
        lastSlot = -1;
        lastValue = 0;
        if (channelTimes != null) {
            for (int i = 0; i < channelTimes.length; i++) {
                channelTimes[i] = -1;
            }
        }
        // The length of channelIds sets how many scripts are reset, so channelTracks and
        // trackOffsets need at least that many rows.
        if (channelIds != null) {
            for (int i = 0; i < channelIds.length; i++) {
                byte[][] frames = channelTracks[i];
                for (int j = 0; j < frames.length; j++) {
                    byte[] frame = frames[j];
                    int[] offsets = trackOffsets[i];
                    // The last two bytes of each frame hold its offset, low byte first: 0x10 then
                    // 0x02 give 528.
                    int low = frame[frame.length - 2] & 0xff;
                    offsets[j] = ((frame[frame.length - 1] & 0xff) << 8) + low;
                }
            }
        }
        effectOwnerChannel = -1;
        // All 20 effect slots are marked empty with -1 in entries 0 and 8.
        for (int i = 0; i < 20; i++) {
            effectSlots[i][0] = -1;
            effectSlots[i][8] = -1;
        }
    }

    /**
     * Slots not listed keep their values; 0xffffffff is -1.
     */
    private static void initDefaults(int slot) {
        switch (slot) {
            case 0:
                effectParams[0][4] = 250;
                break;
            case 1:
                effectParams[1][3] = 250;
                break;
            case 5:
                effectParams[5][0] = 255;
                break;
            case 6:
                effectParams[6][0] = 255;
                break;
            case 9:
                effectParams[9][1] = 0xffffffff;
                effectParams[9][0] = 0xffffffff;
                effectParams[9][2] = 0;
                break;
            case 10:
                effectParams[10][1] = 0;
                effectParams[10][2] = 40;
                effectParams[10][3] = 0xffffff;
                effectParams[10][4] = 0;
                effectParams[10][5] = 8;
                effectParams[10][0] = 0xffffffff;
                break;
            case 11:
                effectParams[11][0] = 172;
                effectParams[11][1] = 104;
                effectParams[11][2] = 2;
                effectParams[11][3] = 0;
                effectParams[11][4] = 0;
                effectParams[11][5] = 0;
                effectParams[11][6] = 256;
                effectParams[11][7] = 512;
                effectParams[11][8] = 4;
                effectParams[11][9] = 4;
                effectParams[11][10] = 16;
                effectParams[11][11] = 112;
                effectParams[11][12] = 64;
                effectParams[11][13] = 72;
                effectParams[11][14] = 3;
                break;
            case 12:
                effectParams[12][1] = 255;
                effectParams[12][0] = 0xffffffff;
                break;
            case 13:
                effectParams[13][1] = 100;
                effectParams[13][2] = 0xffffffff;
                effectParams[13][0] = 0xffffffff;
                effectParams[13][3] = 100;
                effectParams[13][4] = 100;
                break;
            case 14:
                effectParams[14][0] = 0xff000000;
                break;
            default:
                break;
        }
    }

    /**
     * Only real bytes are counted; end of stream leaves bytesCounted unchanged.
     */
    private static int readByte(InputStream stream) throws IOException {
        int read = stream.read();
        if (read >= 0) {
            bytesCounted++;
        }
        return read;
    }

    private static int readChunkData(byte[] dest, int offset, int length) {
        int position = 0;
        int remaining = length;
        while (remaining > 0) {
            try {
                int read = dataStreamReader.read(dest, position, remaining);
                remaining -= read;
                position += read;
                continue;
            } catch (Exception e) {}
            break;
        }
        // bytesLoaded and the return value always advance by the full requested length, even when
        // a read throws part way and dest is only partly filled.
        bytesLoaded += length;
        return length;
    }

    /**
     * Little-endian and signed: bytes 0x34, 0x12 give 0x1234, and a high byte of 0x80 or more
     * gives a negative result.
     */
    static short readShort(byte[] buf, int offset) {
        int low = buf[offset] & 0xff;
        return (short) ((buf[offset + 1] & 0xff) << 8 | low);
    }

    /** Stores an event as an 8-byte record: key, type, value and a cleared flag. */
    public static void registerEvent(int id, int value, int type) {
        // The level sits above bit 10, so ids must stay below 1024 to avoid colliding with the
        // next level: level 2, id 5 gives 2053.
        int key = (currentLevel << 10) + id;
        int found = 0;
        int freeSlot = -1;
        // The last 24 bytes of gridData are never used as records. A zero key marks a free slot,
        // and the first one found is taken.
        for (int i = 0; i < gridData.length - 24; i += 8) {
            int stored = readInt(gridData, i);
            if (stored == 0 && freeSlot == -1) {
                freeSlot = i;
            }
            if (stored == key) {
                found = 1;
            }
        }
        // A key already present keeps its stored type and value. With no free slot the event is
        // dropped.
        if (found == 0 && freeSlot != -1) {
            writeInt(gridData, freeSlot, key);
            int typePos = freeSlot + 4;
            writeByte(gridData, typePos, (byte) type);
            int valuePos = typePos + 1;
            writeShort(gridData, valuePos, (short) value);
            writeByte(gridData, valuePos + 2, (byte) 0);
        }
    }

    /**
     * Each template row is copied before entry 6 is shifted, so animFrames stays unchanged.
     */
    private static void drawLayoutRecords(int count, int group, int first, int offsetX) {
        for (int i = 0; i < count; i++) {
            int index = i + first;
            int length = animFrames[group][index].length;
            short[] frame = new short[length];
            for (int j = 0; j < length; j++) {
                frame[j] = animFrames[group][index][j];
            }
            if (offsetX != 0) {
                frame[6] += offsetX;
            }
            drawSpriteAt(frame, 0, 0);
        }
    }

    /**
     * Builds frames from rows 1 and 3 of animFrames[7]; a missing row ends the loop early.
     */
    private static void openDialog(int textId, int option, boolean flag) {
        dialogStep = 1;
        dialogFlag = flag;
        dialogTextId = textId;
        dialogText = getString(textId);
        dialogResult = option;
        dialogWrappedText = sprites[92].wrapText(dialogText, ScreenLayout.rightInset - 20);
        sprites[92].measureString(dialogWrappedText, null);
        // Sprite.textHeight is read right after measureString so it reflects this dialog's text.
        dialogTextHeight = Sprite.textHeight;
        needsRedraw = true;
        pressedKey = 0;
        int[] box = dialogBoxDefault;
        lastSelection = -1;
        isSlotBusy = true;
        activeSlotId = 7;
        dialogBox = box;
        dialogBounds = new int[2][];
        int[] slots = dialogSlots;
        int length = slots.length;
        // layoutData gets twice the dialogSlots length; the writes at i + 8 need at least 5 slots.
        layoutData = new short[slots.length + length][];
        for (int i = 0; i < 2; i++) {
            int row = (i << 1) + 1;
            if (row >= animFrames[7].length || animFrames[7][row] == null) {
                break;
            }
            short x = animFrames[7][row][6];
            short altX = animFrames[7][row][7];
            short y = animFrames[7][row][9];
            short altY = animFrames[7][row][10];
            short width = animFrames[7][row][2];
            short height = animFrames[7][row][3];
            short[] frame = createSpriteCopy(7, i, width, height, animFrames[7][row]);
            layoutData[i] = frame;
            dialogBounds[i] = getSpriteBounds(frame);
            short[] next = animFrames[7][row + 1];
            layoutData[i + 8] = next;
            int altIndex = i + 2;
            // Build the alternate frame from the second position, then restore the first
            animFrames[7][row][6] = altX;
            animFrames[7][row][9] = altY;
            short[] altFrame = createSpriteCopy(7, altIndex, width, height, animFrames[7][row]);
            layoutData[altIndex] = altFrame;
            // animFrames[7] is shared, so without this restore later uses would see the alternate
            // position.
            animFrames[7][row][6] = x;
            animFrames[7][row][9] = y;
        }
        messageShown = true;
    }

    private static void showTextMessage(int textId, int unused, short[] frame, int unusedX, int unusedY) {
        drawSprite(getString(textId), frame, 0, 0, -1);
    }

    private static void loadAnimation(int animId, boolean loadScene)
    {
        // A non-null entry means this animation was parsed already, so only copyLayer runs. The
        // entry is assigned below, before any record is parsed.
        if (animFrames[animId] != null)
        {
            copyLayer(animId);
            return;
        }
        if (loadScene) openPack("/7");
        byte[] bytes = loadBytes(animId);
        int frameCount = 0;
        int recordLength;
        // Each record is an 8-byte header followed by a body whose size depends on its type
        for (int i = 0; i < bytes.length; i += recordLength)
        {
            frameCount++;
            int type = bytes[i] & 0xFF;
            i += 8;
            switch (type)
            {
            case 201:
                recordLength = 9;
                break;
            case 202:
                recordLength = 10;
                break;
            case 203:
                recordLength = 14;
                break;
            case 204:
                recordLength = 15;
                break;
            case 205:
                recordLength = 18;
                break;
            case 206:
                recordLength = 12;
                break;
            case 207:
                recordLength = 13;
                break;
            case 208:
                recordLength = 1;
                break;
            case 209:
                recordLength = 20;
                break;
            case 210:
                recordLength = 20;
                break;
            default:
                // An unknown type still counts as a frame with no body, so the scan moves on by
                // the 8 header bytes only.
                recordLength = 0;
                break;
            }
        }
        animationFrameData[animId] = new short[frameCount][];
        animFrames[animId] = new short[frameCount][];
        int pos = 0;
        for (int frameIndex = 0; frameIndex < frameCount; frameIndex++)
        {
            int cmdType = bytes[pos] & 0xFF;
            int len = commandLength(cmdType);
            // Each frame holds len + 5 shorts. The highest index a type writes (18 for types 209
            // and 210) must stay below that length.
            animationFrameData[animId][frameIndex] = new short[len + 5];
            switch (cmdType)
            {
            case 201: // 0xc9
                short[] frame = animationFrameData[animId][frameIndex];
                pos = readShortsFromBytes(bytes, pos, frame);
                frame[5] = readShort(bytes, pos); pos += 2;
                frame[6] = readShort(bytes, pos); pos += 2;
                frame[7] = (short)(bytes[pos++] & 0xFF);
                frame[8] = (short)(bytes[pos++] & 0xFF);
                frame[9] = (short)(bytes[pos++] & 0xFF);
                frame[10] = (short)(bytes[pos++] & 0xFF);
                frame[11] = (short)(bytes[pos++] & 0xFF);
                break;

            case 202: // 0xca
                frame = animationFrameData[animId][frameIndex];
                pos = readShortsFromBytes(bytes, pos, frame);
                frame[5] = readShort(bytes, pos); pos += 2;
                frame[6] = readShort(bytes, pos); pos += 2;
                frame[7] = (short)(bytes[pos++] & 0xFF);
                frame[8] = (short)(bytes[pos++] & 0xFF);
                frame[9] = (short)(bytes[pos++] & 0xFF);
                frame[10] = (short)(bytes[pos++] & 0xFF);
                frame[11] = (short)(bytes[pos++] & 0xFF);
                frame[12] = (short)(bytes[pos++] & 0xFF);
                break;

            case 203: // 0xcb
                frame = animationFrameData[animId][frameIndex];
                pos = readShortsFromBytes(bytes, pos, frame);
                frame[5] = readShort(bytes, pos); pos += 2;
                frame[6] = readShort(bytes, pos); pos += 2;
                frame[7] = (short)(bytes[pos++] & 0xFF);
                frame[8] = (short)(bytes[pos++] & 0xFF);
                frame[9] = (short)(bytes[pos++] & 0xFF);
                frame[10] = (short)(bytes[pos++] & 0xFF);
                frame[11] = (short)(bytes[pos++] & 0xFF);
                frame[12] = (short)(bytes[pos++] & 0xFF);
                frame[13] = (short)(bytes[pos++] & 0xFF);
                frame[14] = (short)(bytes[pos++] & 0xFF);
                frame[15] = (short)(bytes[pos++] & 0xFF);
                frame[16] = (short)(bytes[pos++] & 0xFF);
                break;

            case 204: // 0xcc
                frame = animationFrameData[animId][frameIndex];
                pos = readShortsFromBytes(bytes, pos, frame);
                frame[5] = readShort(bytes, pos); pos += 2;
                frame[6] = readShort(bytes, pos); pos += 2;
                frame[7] = (short)(bytes[pos++] & 0xFF);
                frame[8] = (short)(bytes[pos++] & 0xFF);
                frame[9] = (short)(bytes[pos++] & 0xFF);
                frame[10] = (short)(bytes[pos++] & 0xFF);
                frame[11] = (short)(bytes[pos++] & 0xFF);
                frame[12] = readShort(bytes, pos); pos += 2;
                frame[13] = readShort(bytes, pos); pos += 2;
                frame[14] = readShort(bytes, pos); pos += 2;
                break;

            case 205: // 0xcd
                frame = animationFrameData[animId][frameIndex];
                pos = readShortsFromBytes(bytes, pos, frame);
                frame[5] = (short)(bytes[pos++] & 0xFF);
                frame[6] = (short)(bytes[pos++] & 0xFF);
                frame[7] = (short)(bytes[pos++] & 0xFF);
                frame[8] = (short)(bytes[pos++] & 0xFF);
                frame[9] = (short)(bytes[pos++] & 0xFF);
                frame[10] = (short)(bytes[pos++] & 0xFF);
                frame[11] = (short)(bytes[pos++] & 0xFF);
                frame[12] = (short)(bytes[pos++] & 0xFF);
                frame[13] = readShort(bytes, pos); pos += 2;
                frame[14] = readShort(bytes, pos); pos += 2;
                frame[15] = readShort(bytes, pos); pos += 2;
                frame[16] = readShort(bytes, pos); pos += 2;
                // This field is not taken from the data. It is set to -1, and the two bytes that
                // hold its place are skipped.
                frame[17] = -1;
                pos += 2;
                break;

            case 206: // 0xce
                frame = animationFrameData[animId][frameIndex];
                pos = readShortsFromBytes(bytes, pos, frame);
                frame[5] = (short)(bytes[pos++] & 0xFF);
                frame[6] = readShort(bytes, pos); pos += 2;
                frame[7] = readShort(bytes, pos); pos += 2;
                frame[8] = (short)(bytes[pos++] & 0xFF);
                frame[9] = (short)(bytes[pos++] & 0xFF);
                frame[10] = (short)(bytes[pos++] & 0xFF);
                frame[11] = (short)(bytes[pos++] & 0xFF);
                frame[12] = (short)(bytes[pos++] & 0xFF);
                frame[13] = (short)(bytes[pos++] & 0xFF);
                frame[14] = (short)(bytes[pos++] & 0xFF);
                break;

            case 207: // 0xcf
                frame = animationFrameData[animId][frameIndex];
                pos = readShortsFromBytes(bytes, pos, frame);
                // Type 207 keeps its bytes signed, as type 209 does for fields 15 to 17, so these
                // fields range from -128 to 127, unlike the 0 to 255 of the other byte fields.
                frame[5] = (short)bytes[pos++];
                frame[6] = (short)bytes[pos++];
                frame[7] = (short)bytes[pos++];
                frame[8] = (short)bytes[pos++];
                frame[9] = (short)bytes[pos++];
                frame[10] = (short)bytes[pos++];
                frame[11] = (short)bytes[pos++];
                frame[12] = (short)bytes[pos++];
                frame[13] = (short)bytes[pos++];
                frame[14] = (short)bytes[pos++];
                frame[15] = (short)bytes[pos++];
                frame[16] = (short)bytes[pos++];
                frame[17] = (short)bytes[pos++];
                break;

            case 208: // 0xd0
                frame = animationFrameData[animId][frameIndex];
                pos = readShortsFromBytes(bytes, pos, frame);
                frame[5] = (short)(bytes[pos++] & 0xFF);
                break;

            case 209: // 0xd1
                frame = animationFrameData[animId][frameIndex];
                pos = readShortsFromBytes(bytes, pos, frame);
                frame[5] = readShort(bytes, pos); pos += 2;
                frame[6] = readShort(bytes, pos); pos += 2;
                frame[7] = (short)(bytes[pos++] & 0xFF);
                frame[8] = (short)(bytes[pos++] & 0xFF);
                frame[9] = (short)(bytes[pos++] & 0xFF);
                frame[10] = (short)(bytes[pos++] & 0xFF);
                frame[11] = (short)(bytes[pos++] & 0xFF);
                frame[12] = readShort(bytes, pos); pos += 2;
                frame[13] = readShort(bytes, pos); pos += 2;
                frame[14] = readShort(bytes, pos); pos += 2;
                frame[15] = (short)bytes[pos++];
                frame[16] = (short)bytes[pos++];
                frame[17] = (short)bytes[pos++];
                frame[18] = readShort(bytes, pos); pos += 2;
                break;

            case 210: // 0xd2
                frame = animationFrameData[animId][frameIndex];
                pos = readShortsFromBytes(bytes, pos, frame);
                frame[5] = (short)(bytes[pos++] & 0xFF);
                frame[6] = (short)(bytes[pos++] & 0xFF);
                frame[7] = (short)(bytes[pos++] & 0xFF);
                frame[8] = (short)(bytes[pos++] & 0xFF);
                frame[9] = (short)(bytes[pos++] & 0xFF);
                frame[10] = (short)(bytes[pos++] & 0xFF);
                frame[11] = (short)(bytes[pos++] & 0xFF);
                frame[12] = (short)(bytes[pos++] & 0xFF);
                frame[13] = readShort(bytes, pos); pos += 2;
                frame[14] = readShort(bytes, pos); pos += 2;
                frame[15] = readShort(bytes, pos); pos += 2;
                frame[16] = readShort(bytes, pos); pos += 2;
                // As in type 205, this slot is fixed at -1 and its two bytes are skipped.
                frame[17] = -1;
                pos += 2;
                frame[18] = readShort(bytes, pos); pos += 2;
                break;

            default: // header only, as the first pass counts it
                pos = readShortsFromBytes(bytes, pos, animationFrameData[animId][frameIndex]);
                break;
            }
        }
        copyLayer(animId);
        // This frees only what the loadScene call at the top opened.
        if (loadScene) freeResources();
    }

    /**
     * Set the graphics clip rectangle.
     */
    static final void setClip(Graphics g, int x, int y, int w, int h)
    {
        // While Sprite.clipTarget is set, the clip goes into Sprite's fields and the Graphics clip
        // is left unchanged.
        if (Sprite.renderTarget != null)
        {
            Sprite.targetClipX = x;
            Sprite.targetClipY = y;
            Sprite.targetClipWidth = w;
            Sprite.targetClipHeight = h;
        }
        else
        {
            g.setClipRect(x, y, w, h);
        }
    }

    /**
     * Forwards the six values to {@link Graphics#fillArc}.
     */
    static final void fillArc(Graphics g, int x, int y, int w,
                                    int h, int start, int arc)
    {
        g.fillArc(x, y, w, h, start, arc);
    }

    /**
     * Draws an antialiased line in 16.16 fixed point, one pixel per step along the longer axis.
     * Alpha runs linearly from alpha1 at (x1, y1) to alpha2 at (x2, y2).
     */
    private static void drawLine(Graphics g, int x1, int y1, int x2, int y2,
                                 int color, int alpha1, int alpha2)
    {
        int deltaX = x2 - x1;
        int deltaY = y2 - y1;

        int curX, curY, endX, endY;

        if ((deltaX < 0 ? -deltaX : deltaX) > (deltaY < 0 ? -deltaY : deltaY))
        {
            // Walk along x from the left end point
            if (x2 < x1)
            {
                curX = x2; curY = y2; endX = x1; endY = y1;
                // The alphas swap along with the end points, so each alpha stays with its own end.
                int tmp = alpha1; alpha1 = alpha2; alpha2 = tmp;
            }
            else
            {
                curX = x1; curY = y1; endX = x2; endY = y2;
            }

            int w = endX - curX;
            int h = endY - curY;

            // This is the slope in 16.16: w = 4 and h = 1 give 65536 / 4 = 16384, a quarter pixel
            // per column. The zero test guards a zero-length line.
            int step = w != 0 ? (h << 16) / w : 0;
            int accum = (curY << 16) + step;
            int alphaStep = w != 0 ? (alpha2 - alpha1 << 16) / w : 0;
            int[] buffer = Sprite.allocPixels(null);
            int alphaAccum = alpha1 << 16;
            int x;
            if (curX > g.getClipX())
            {
                x = curX;
            }
            else
            {
                x = g.getClipX();
            }
            if (endX >= g.getClipX() + g.getClipWidth())
            {
                endX = g.getClipX() + g.getClipWidth();
            }
            // When drawing starts at the clip edge, the accumulators advance by the skipped
            // columns. That keeps the visible part where the unclipped line would be.
            int skipped = x - curX;
            accum += step * skipped;
            alphaAccum += skipped * alphaStep;
            int rowEnd = g.getClipY() + g.getClipHeight();
            int rowStart = g.getClipY();
            boolean plotted = false;
            for (; x < endX; x++)
            {
                int row = accum >> 16;
                if (row >= rowStart && row < rowEnd)
                {
                    plotted = true;
                    // Coverage (0 to 255) times alphaAccum, masked to the top byte, gives coverage *
                    // alpha / 256; for example, 255 and 255 give 254. color is ORed in afterwards,
                    // so only its low 24 bits should be set.
                    int frac = accum & 0xFFFF;
                    // Split the coverage between the two neighbouring pixels
                    buffer[0] = ((0xFFFF - frac) >> 8) * alphaAccum & 0xFF000000 | color;
                    buffer[1] = (frac >> 8) * alphaAccum & 0xFF000000 | color;
                    drawPixelsTransformed(g, buffer, 0, 1, x, row, 1, 2,
                                          true, true, 0, -1, true);
                    accum += step;
                    alphaAccum += alphaStep;
                }
                else
                {
                    accum += step;
                    alphaAccum += alphaStep;
                    // A straight line that leaves the clip band after entering it cannot come
                    // back, so the walk stops.
                    if (plotted) break;
                }
            }
        }
        else
        {
            // Walk along y from the upper end point
            if (y2 < y1)
            {
                curX = x2; curY = y2; endX = x1; endY = y1;
                int tmp = alpha1; alpha1 = alpha2; alpha2 = tmp;
            }
            else
            {
                curX = x1; curY = y1; endX = x2; endY = y2;
            }

            int w = endX - curX;
            int h = endY - curY;

            int step = h != 0 ? (w << 16) / h : 0;
            int accum = (curX << 16) + step;
            int alphaStep = h != 0 ? (alpha2 - alpha1 << 16) / h : 0;
            int alphaAccum = alpha1 << 16;
            int[] buffer = Sprite.scanBuffer;
            int y;
            if (curY > g.getClipY())
            {
                y = curY;
            }
            else
            {
                y = g.getClipY();
            }
            if (endY >= g.getClipY() + g.getClipHeight())
            {
                endY = g.getClipY() + g.getClipHeight();
            }
            int skipped = y - curY;
            accum += step * skipped;
            alphaAccum += skipped * alphaStep;
            int colEnd = g.getClipX() + g.getClipWidth();
            int colStart = g.getClipX();
            boolean plotted = false;
            for (; y < endY; y++)
            {
                int col = accum >> 16;
                if (col >= colStart && col < colEnd)
                {
                    plotted = true;
                    int frac = accum & 0xFFFF;
                    buffer[0] = ((0xFFFF - frac) >> 8) * alphaAccum & 0xFF000000 | color;
                    buffer[1] = (frac >> 8) * alphaAccum & 0xFF000000 | color;
                    drawPixelsTransformed(g, buffer, 0, 2, col, y, 2, 1,
                                          true, true, 0, -1, true);
                    accum += step;
                    alphaAccum += alphaStep;
                }
                else
                {
                    accum += step;
                    alphaAccum += alphaStep;
                    if (plotted) break;
                }
            }
        }
    }

    /**
     * Save entity state to save buffer.
     * The fields written are chosen by the flags of the entity's state.
     */
    public static void saveEntityState(GameObject entity)
    {
        if (!entity.hasFlag(8192)
            && !entity.hasFlag(2097152)
            && entity != GameObject.nullObject
            && entity.typeId >= 0)
        {
            // The blocks are written in the order 2, 16, 4, 8, 64, 256, 32, 128, not by bit value,
            // and whatever reads the buffer back must follow the same order and sizes. For
            // example, flags 2 | 4 write 4 + 8 = 12 bytes. saveOffset moves past every byte
            // written and is not checked against the length of saveBuffer.
            short flags = Resettable.stateFlags[entity.typeId];
            if ((flags & 2) != 0)
            {
                writeShort(saveBuffer, saveOffset, (short)entity.posX);
                saveOffset += 2;
                writeShort(saveBuffer, saveOffset, (short)entity.posY);
                saveOffset += 2;
            }
            if ((flags & 16) != 0)
            {
                writeInt(saveBuffer, saveOffset, entity.attr1);
                saveOffset += 4;
                writeInt(saveBuffer, saveOffset, entity.attr2);
                saveOffset += 4;
            }
            if ((flags & 4) != 0)
            {
                // Only bits 8 to 23 survive, because the shift drops the low 8 bits and the cast
                // keeps 16.
                writeShort(saveBuffer, saveOffset, (short)(entity.boxLeft >> 8));
                saveOffset += 2;
                writeShort(saveBuffer, saveOffset, (short)(entity.boxRight >> 8));
                saveOffset += 2;
                writeShort(saveBuffer, saveOffset, (short)(entity.boxTop >> 8));
                saveOffset += 2;
                writeShort(saveBuffer, saveOffset, (short)(entity.boxBottom >> 8));
                saveOffset += 2;
            }
            if ((flags & 8) != 0 && entity.stats != null)
            {
                // The array length is not stored, so the reader must already know it. Each entry
                // takes 4 bytes.
                for (int i = 0; i < entity.stats.length; i++)
                {
                    writeInt(saveBuffer, saveOffset, entity.stats[i]);
                    saveOffset += 4;
                }
            }
            if ((flags & 64) != 0)
            {
                // currentSprite must be non-null whenever flag 64 is set.
                writeShort(saveBuffer, saveOffset, (short)entity.getAnimation());
                saveOffset += 2;
                writeShort(saveBuffer, saveOffset, (short)entity.animator.frameIndex);
                saveOffset += 2;
                writeInt(saveBuffer, saveOffset, entity.tag);
                saveOffset += 4;
            }
            if ((flags & 256) != 0)
            {
                writeShort(saveBuffer, saveOffset, (short)entity.getAnimation());
                saveOffset += 2;
            }
            if ((flags & 32) != 0)
            {
                // Only bits 16 to 31 of state are kept.
                writeShort(saveBuffer, saveOffset, (short)(entity.state >> 16));
                saveOffset += 2;
                writeShort(saveBuffer, saveOffset, (short)entity.stateParam);
                saveOffset += 2;
                // The value is cut to 16 bits and sign-extended before it is written as 4 bytes.
                writeInt(saveBuffer, saveOffset, (short)entity.velY);
                saveOffset += 4;
                writeInt(saveBuffer, saveOffset, (short)entity.accel);
                saveOffset += 4;
            }
            if ((flags & 128) != 0)
            {
                // This writes a single byte, 1 or 0.
                saveBuffer[saveOffset++] = (byte)(entity.hasValidEntry() ? 1 : 0);
            }
        }
    }

    /**
     * Load a string table from a resource file.
     */
    private static void loadStringTable(String resource, int index)
    {
        openPack(resource);
        openChunk(10);
        readByte();
        // The table needs at least one entry, because with textCount 0 the read of
        // textOffsets[textCount - 1] throws.
        int textCount = readInt();
        StringBuffer sb = new StringBuffer();
        sb.append("LoadGuildString textCount=").append(textCount);
        guildStrings = new String[textCount];
        int[] textOffsets = new int[textCount];
        for (int i = 0; i < textCount; i++)
        {
            // Offsets are cumulative end positions, so the last one equals the total text size.
            textOffsets[i] = readInt();
        }
        int totalBytes = textOffsets[textCount - 1];
        byte[] textData = new byte[totalBytes];
        readChunkData(textData, 0, totalBytes);
        // All text bytes are in memory before the resource is freed, and decoding happens only
        // afterwards.
        freeResources();
        for (int i = 0; i < textCount; i++)
        {
            // A failed decode stops the loop and leaves the remaining entries null.
            try
            {
                if (i == 0)
                {
                    guildStrings[i] = new String(textData, 0, textOffsets[i], "UTF-8");
                }
                else
                {
                    // String i spans from the previous end to its own end: offsets {3, 7} give
                    // bytes 0 to 2 and 3 to 6.
                    int start = textOffsets[i - 1];
                    int len = textOffsets[i] - textOffsets[i - 1];
                    guildStrings[i] = new String(textData, start, len, "UTF-8");
                }
            }
            catch (Exception e) { break; }
        }
    }

    /**
     * Draw text at a position offset from the given frame data.
     *
     * @param text   Text content
     * @param layout Frame data
     * @param x      X coordinate
     * @param y      Y coordinate
     * @param palette Value used instead of layout[8] when not negative
     */
    private static void drawLayoutText(String text, short[] layout, int x, int y, int palette)
    {
        // layout must hold at least 15 entries, since layout[12] to layout[14] are read here.
        int[] offset = computeOffset(layout[12], layout[13], layout[14], x, y);
        int screenX = offset[0];
        int screenY = offset[1];
        short horizontalAlign = layout[9];
        screenX += layout[2];
        screenY += layout[3];
        int textPalette = palette < 0 ? layout[8] : palette;
        drawTextAligned(text, screenX, screenY, layout[5], layout[6], layout[10], horizontalAlign, textPalette);
    }

    // Splits the packed script data into one byte array per entry; each copy ends with
    // the offset of its command body as two little-endian bytes.
    private static void loadLevelData(byte[] data) {
        if (data == null) return;
        short channelCount = (short) data[0];
        channelTracks = new byte[channelCount][][];
        channelIds = new short[channelCount];
        trackOffsets = new int[channelCount][];

        int pos = 0 + 1;
        for (int i = 0; i < channelCount; i++) {
            channelIds[i] = (short)((data[pos] & 0xFF) + ((data[pos+1] & 0xFF) << 8));
            pos += 2;
            // Counts are read as signed bytes, so an entry count of 128 or more comes out negative
            // and the array allocation throws.
            byte trackCount = data[pos];
            channelTracks[i] = new byte[trackCount][];
            trackOffsets[i] = new int[trackCount];
            // Skips the entry-count byte and the two bytes after it.
            pos = pos + 1 + 2;

            for (int j = 0; j < trackCount; j++) {
                byte type = data[pos];
                // Every entry has a type byte and one more header byte; types 2 and 3 carry two
                // extra header bytes before the command count.
                int bodyStart = pos + 1 + 1;
                switch (type) {
                    case 2: bodyStart += 2; break;
                    case 3: bodyStart += 2; break;
                    default: break;
                }

                short keyframeCount = (short)((data[bodyStart] & 0xFF) + ((data[bodyStart+1] & 0xFF) << 8));
                bodyStart += 2;
                int ptr = bodyStart;

                for (int k = 0; k < keyframeCount; k++) {
                    ptr += 2;
                    // Each command starts with two bytes that are skipped, then a byte giving how
                    // many opcodes follow.
                    byte actionCount = data[ptr];
                    ptr++;
                    for (int m = 0; m < actionCount; m++) {
                        byte cmd = data[ptr++];
                        // Bytes are signed, so only opcodes 100 to 127 take this branch; their
                        // argument size comes from commandArgSize.
                        if (cmd >= 100) {
                            ptr += actionArgSize(cmd);
                        } else {
                            switch (cmd) {
                                case 99: ptr += 8; break;
                                case 22: ptr += 2; break;
                                case 25: ptr += 2; break;
                                case 23: case 24: case 43: case 44: ptr += 4; break;
                                case 11: case 12: case 21: case 31: case 41: ptr += 4; break;
                                case 42: case 32: ptr += 1; break;
                                case 37: case 38: case 39:
                                    // (cmd - 34) % 3 + 1 doubled gives 2, 4 or 6 argument bytes
                                    // for opcodes 37, 38 and 39.
                                    ptr += ((((cmd - 34) % 3) + 1) << 1);
                                    break;
                                case 34: case 35: case 36:
                                    // Opcodes 34, 35 and 36 take 2, 4 or 6 bytes by the same
                                    // formula, plus two more bytes: 4, 6 or 8 in all.
                                    ptr += (((cmd - 34) % 3) + 1) << 1;
                                    ptr += 2;
                                    break;
                                // Any opcode not listed takes no argument bytes; a size added here
                                // must also be added here or every later entry is split at the
                                // wrong place.
                                default: break;
                            }
                        }
                    }
                }

                int length = ptr - pos;
                channelTracks[i][j] = new byte[length + 2];
                // The offset counts from the entry's first byte and points past the command count.
                // Only its low 16 bits are kept in the two trailing bytes.
                trackOffsets[i][j] = bodyStart - pos;
                System.arraycopy(data, pos, channelTracks[i][j], 0, length);
                channelTracks[i][j][length] = (byte) trackOffsets[i][j];
                channelTracks[i][j][length + 1] = (byte)(trackOffsets[i][j] >> 8);
                // The next entry begins right where this one's last command ended.
                pos = ptr;
            }
        }
        channelTimes = new short[channelCount];
        resetEvents();
    }

    // Adds src * out / 64 to each channel of out, clamped to 255.
    private static final void blendMultiply(
            int[] src, int offset, int skip, int pitch,
            int[] out, int row, int rowStep, int rowEnd, int lastColumn, int step, int alpha) {

        // Only the low 8 bits of alpha are used, and every output pixel gets that alpha.
        int alphaBits = (alpha & 0xFF) << 24;
        int outIndex = 0;

        // The loop ends only when row equals rowEnd exactly, so rowEnd must be reachable from row
        // in steps of rowStep.
        while (row != rowEnd) {
            int idx = offset + skip;
            // Each row writes lastColumn + 1 pixels. out is filled contiguously from index 0,
            // whatever pitch is; step may be negative to read a row backwards.
            for (int i = lastColumn; i >= 0; i--) {
                int c1 = src[idx];
                int c0 = out[outIndex];

                int g1 = (c1 >> 8) & 0xFF;
                int b1 = c1 & 0xFF;
                int r0 = (c0 >> 16) & 0xFF;
                int g0 = (c0 >> 8) & 0xFF;
                int b0 = c0 & 0xFF;

                // Each channel adds src * out / 64 to out. Example: src red 128, out red 100 gives
                // 200 + 100 = 300, which is clamped to 255; src green 32, out green 64 gives 32 +
                // 64 = 96.
                int r = (((c1 >> 16) & 0xFF) * r0 >> 6) + r0;
                if (r > 255) r = 255;

                int g = (g1 * g0 >> 6) + g0;
                if (g > 255) g = 255;

                int b = (b1 * b0 >> 6) + b0;
                if (b > 255) b = 255;

                out[outIndex] = b | ((r << 16) | alphaBits | (g << 8));

                idx += step;
                outIndex++;
            }
            row += rowStep;
            offset += pitch;
        }
    }

    // Colour dodge: out * 256 / (255 - src) per channel, clamped to 255.
    private static final void blendMode(
            int[] src, int offset, int skip, int pitch,
            int[] out, int row, int rowStep, int rowEnd, int lastColumn, int step, int alpha) {

        int outIndex = 0;

        while (row != rowEnd) {
            int idx = offset + skip;
            for (int i = lastColumn; i >= 0; i--) {
                int c0 = out[outIndex];
                int c1 = src[idx];

                int r0 = (c0 >> 16) & 0xFF;
                int g0 = (c0 >> 8) & 0xFF;
                int b0 = c0 & 0xFF;

                int r1 = (c1 >> 16) & 0xFF;
                int g1 = (c1 >> 8) & 0xFF;
                int b1 = c1 & 0xFF;

                int r;
                // A source channel of 255 would divide by zero, so it maps straight to 255.
                if (r1 == 255) {
                    r = 255;
                } else {
                    // Example: out 100 with src 55 gives 25600 / 200 = 128; with src 155 it gives
                    // 256, which is clamped to 255.
                    r = (r0 << 8) / (255 - r1);
                    if (r > 255) r = 255;
                }

                int g;
                if (g1 == 255) {
                    g = 255;
                } else {
                    g = (g0 << 8) / (255 - g1);
                    if (g > 255) g = 255;
                }

                int b;
                if (b1 == 255) {
                    b = 255;
                } else {
                    b = (b0 << 8) / (255 - b1);
                    if (b > 255) b = 255;
                }

                out[outIndex] = b | (alpha << 24 | r << 16 | g << 8);

                idx += step;
                outIndex++;
            }
            row += rowStep;
            offset += pitch;
        }
    }

    private static void drawSpriteAt(short[] layout, int x, int y) {
        short spriteId = layout[5];
        short frameId  = layout[6];
        short menuId   = layout[17];

        Sprite sprite = spriteTable[spriteId];
        if (sprite != null) {
            // The x and y arguments are replaced by the offset from layout[14..16].
            int[] pos = computeOffset(layout[14], layout[15], layout[16], 0, 0);
            x = pos[0]; y = pos[1];
            int palette = sprite.getPalette();
            // When layout[9] is 1, palette layout[8] is used for this draw only; the sheet's palette is
            // restored afterwards.
            if (layout[9] == 1) sprite.setPalette(layout[8]);

            // A frame id of 255 draws nothing. When layout[17] names a player whose frameId is set,
            // that player is positioned and flushed instead of painting a frame.
            if (menuId < 0 || menuAnimations[menuId].frameId < 0) {
                if (frameId != 255) {
                    sprite.paintFrame(graphics, frameId, x + layout[2], y + layout[3], 0, 0, 0);
                }
            } else {
                menuAnimations[menuId].offsetX = x + layout[2];
                menuAnimations[menuId].offsetY = y + layout[3];
                menuAnimations[menuId].flush();
            }
            sprite.setPalette(palette);
        }
    }

    static final int effectScaleX() {
        final int val = effectParams[13][1];
        // A value of 100 in slot 1 means the real value is in slot 3.
        return val == 100 ? effectParams[13][3] : val;
    }

    static final int effectScaleY() {
        final int val = effectParams[13][1];
        // Same rule as effectScaleX, but slot 4 holds the value.
        return val == 100 ? effectParams[13][4] : val;
    }

    static final int getClipWidth(Graphics g) {
        // While drawing goes to the off-screen buffer, that buffer's clip takes the place of the
        // graphics clip.
        if (Sprite.renderTarget != null) return Sprite.targetClipWidth;
        return g.getClipWidth();
    }

    // Little-endian 16-bit value.
    private static int readShort(InputStream is) throws IOException {
        // The first byte read is the low byte: 0x34 then 0x12 gives 0x1234.
        return readByte(is) & 0xFF | (readByte(is) & 0xFF) << 8;
    }

    static int readInt(byte[] buf, int pos) { return buf[pos++] & 0xFF | (buf[pos++] & 0xFF) << 8 | (buf[pos++] & 0xFF) << 16 | (buf[pos++] & 0xFF) << 24; }

    /**
     * Writes four bytes, low byte first, and returns the position just after them.
     */
    static int writeInt(byte[] buf, int pos, int val) { buf[pos++] = (byte) val; buf[pos++] = (byte)(val >>> 8); buf[pos++] = (byte)(val >>> 16); buf[pos++] = (byte)(val >>> 24); return pos; }

    private static void drawLayoutGroup(int count, int group, int first) {
        drawLayoutRecords(count, group, first, 0);
    }

    public static void playSoundWithVolume(int channel, int sndId, boolean loop) {
        // soundTable has three ints per sound. A negative first int means there is no sound to
        // play.
        if (Input.soundTable[sndId * 3] < 0) return;
        try {
            if (soundEnabled) {
                if (channel == 1) effectSoundPlayed = true;
                // A looping sound passes 0 and a one-shot passes 1. The third table int is passed
                // along and also stored for this channel.
                AdpcmPlayer.queuePlay(channel, Input.soundTable[sndId * 3], loop ? 0 : 1, 100, Input.soundTable[sndId * 3 + 2]);
                channelRanks[channel] = Input.soundTable[sndId * 3 + 2];
            }
        } catch (Exception e) {
            try { AdpcmPlayer.playResource("/19", Input.soundTable[sndId * 3], true); freeResources(); } catch (Exception ex) { }
        }
    }

    private static void playSound(int sndId, boolean loop) {
        int mode = loop ? 0 : 1;
        if (Input.soundTable[sndId * 3] >= 0) {
            try {
                if (musicEnabled) AdpcmPlayer.queuePlay(0, Input.soundTable[sndId * 3], mode, 100, Input.soundTable[sndId * 3 + 2]);
            } catch (Exception e) { }
        }
        // loopingMusic and musicLooping are updated even when no sound was played.
        loopingMusic = loop ? sndId : -1;
        musicLooping = loop;
    }

    static final void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        // Drawing to the buffer forces the current colour opaque.
        if (Sprite.renderTarget != null) {
            Sprite.drawLineToBuffer(Sprite.renderTarget, Sprite.targetWidth, Sprite.targetHeight,
                    Sprite.targetStride, x1, y1, x2, y2, 0xFF000000 | g.getColor());
        } else {
            g.drawLine(x1, y1, x2, y2);
        }
    }

    static final void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    public static void setPlayer(GameObject player) {
        GameScreen.player = player;
    }

    // Reads a string table from a pack entry: a count, the end offset of each string, then the UTF-8 bytes.
    private static void loadLevelStrings(String packName, int entry) {
        openPack(packName);
        openChunk(entry);
        levelStrings = null;
        readByte();
        int textCount = readInt();
        new StringBuffer().append("LoadLevelString textCount=").append(textCount);
        levelStrings = new String[textCount];
        int[] ends = new int[textCount];
        for (int i = 0; i < textCount; i++) {
            ends[i] = readInt();
        }
        // ends holds cumulative end offsets, so the last one is the total byte count; textCount
        // must be at least 1.
        int total = ends[textCount - 1];
        byte[] bytes = new byte[total];
        readChunkData(bytes, 0, total);
        // The pack is closed before decoding, and only the buffered bytes are used.
        freeResources();
        int i = 0;
        while (i < textCount) {
            try {
                if (i == 0) {
                    levelStrings[i] = new String(bytes, 0, ends[i], "UTF-8");
                } else {
                    levelStrings[i] = new String(bytes, ends[i - 1], ends[i] - ends[i - 1], "UTF-8");
                }
                i++;
                continue;
            } catch (Exception e) {}
            // A decoding failure stops the loop and leaves the remaining strings null.
            break;
        }
    }

    // Each dialog line starts with two digit codes followed by its text.
    public static boolean loadDialogFromTable(int context, int table, int first, int last) {
        boolean loaded;
        if (first == -1) {
            loaded = false;
        } else {
            // When last < first, only one line is loaded. Example: first 10, last 12 loads 3
            // lines.
            dialogTextCount = (last < first ? first : last) - first + 1;
            for (int i = 0; i < dialogTextCount; i++) {
                String line = getTableString(table, first + i);
                // Each string needs at least two leading characters. Example: "12Hi" gives speaker
                // 1, side 2, text "Hi".
                lineSpeakers[i] = line.charAt(0) - 48;
                lineSides[i] = line.charAt(1) - 48;
                dialogTexts[i] = line.substring(2, line.length()).trim();
            }
            dialogTextIndex = 0;
            for (int i = 0; i < 2; i++) {
                dialogReveal[i] = 0;
                dialogLine[i] = 0;
            }
            loaded = true;
        }
        return loaded;
    }

    static final int getClipHeight(Graphics g) {
        return Sprite.renderTarget != null ? Sprite.targetClipHeight : g.getClipHeight();
    }

    // Negative text ids stand for values that are formatted at draw time.
    private static void drawElements(int count, int group, int first) {
        for (int i = 0; i < count; i++) {
            int index = i + first;
            short palette = -1;
            short textId = animFrames[group][index][18];
            String text = "";
            if (textId > -1) {
                text = getString(textId);
                palette = -1;
            } else {
                switch (textId) {
                    case -14:
                        {
                            // Each fail below six adds 500 and each fail above six takes off 500,
                            // with a floor of -2500. Example: 2 fails give 2000, and 11 or more
                            // give -2500.
                            int failBonus = (6 - failCount) * 500;
                            if (failBonus < -2500) {
                                failBonus = -2500;
                            }
                            // Time costs one point per second, capped at 1000 seconds.
                            int seconds = playTime / 1000;
                            if (seconds > 1000) {
                                seconds = 1000;
                            }
                            int score = failBonus + (comboCount * 100 + bombCount * 100 + statHits * 15 - seconds);
                            // The clamp keeps the score at four digits, so substring(1, 4) below
                            // cannot fail.
                            if (score < 1000) {
                                score = 1000;
                            } else if (score > 9999) {
                                score = 9999;
                            }
                            text = new StringBuffer().append(score).append("").toString();
                            if (getString(122) != null && score >= 1000) {
                                // String 122 is inserted after the first digit; 2345 becomes "2",
                                // string 122, "345".
                                text = new StringBuffer().append(text.substring(0, 1)).append(getString(122))
                                        .append(text.substring(1, 4)).toString();
                                palette = -1;
                                break;
                            }
                            palette = -1;
                            break;
                        }
                    case -13:
                        {
                            // Minutes are not capped, so they can run past two digits. Example:
                            // 125000 ms shows "02:05".
                            int minutes = playTime / 60 / 1000;
                            int seconds = playTime / 1000 % 60;
                            text = new StringBuffer().append(minutes < 10 ? "0" : "").append(minutes).append(":")
                                    .append(seconds < 10 ? "0" : "").append(seconds).toString();
                            palette = -1;
                            break;
                        }
                    case -12:
                        text = new StringBuffer().append(statHits).append("").toString();
                        palette = -1;
                        break;
                    case -11:
                        text = new StringBuffer().append(comboCount).append("").toString();
                        palette = -1;
                        break;
                    case -10:
                        text = new StringBuffer().append(failCount).append("").toString();
                        palette = -1;
                        break;
                    case -9:
                        text = new StringBuffer().append(bombCount).append("").toString();
                        palette = -1;
                        break;
                    case -8:
                        // progressState is a byte. Values 0 to 100 show a percentage; 105 and 110
                        // show fixed strings and clear progressActive; any other value leaves the
                        // text empty.
                        if (playerTag >= 0 && playerTag <= 100) {
                            progressActive = true;
                            text = new StringBuffer().append(getString(149)).append(" ").append(playerTag)
                                    .append(getString(141)).toString();
                            palette = -1;
                            break;
                        }
                        if (playerTag == 105) {
                            progressActive = false;
                            text = getString(150);
                            palette = -1;
                            break;
                        }
                        if (playerTag == 110) {
                            progressActive = false;
                            text = getString(151);
                            palette = -1;
                        }
                        break;
                    case -7:
                        // stageGoals holds four values per stage; the third one, minus
                        // stageProgress, is shown as the amount left.
                        text = new StringBuffer().append(InputListener.stageTable[selectedCategory][(detailPage << 2) + 2] - barProgress)
                                .append(" ").append(getString(139)).toString();
                        palette = -1;
                        break;
                    case -6:
                        {
                            // frameCounter % 23 / 4 runs 0 to 5 and picks one of six palettes.
                            // Math.abs guards against a negative frameCounter. Example:
                            // frameCounter 9 gives phase 2 and palette 6.
                            int phase = Math.abs(frameCounter % 23 / 4);
                            palette = (short) (new byte[]{0, 5, 6, 1, 5, 6})[phase];
                            // Only states 24 and 25 give this element text; in any other state it
                            // stays empty.
                            if (currentState == 24) {
                                text = !showingDetails ? getString(145) : getString(146);
                            }
                            if (currentState == 25) {
                                text = getString(147);
                            }
                            break;
                        }
                    case -5:
                        text = getString(InputListener.stageTitleIds[selectedCategory][detailPage]);
                        palette = -1;
                        break;
                    case -4:
                        // entryStats holds four ints per entry. A nonzero first int marks the
                        // entry as present, and the third int is the value compared with
                        // levelThresholds.
                        if (cursorOnBoard && boardCells != null && boardCells[boardCursor << 2] != 0) {
                            int value = boardCells[(boardCursor << 2) + 2];
                            int[] info = getSegmentInfo(value);
                            if (info[0] < InputListener.rankThresholds.length - 1) {
                                // When the ratio info[2] * 100 / info[1] is 0, the distance is
                                // shown unscaled so the division below cannot be by zero.
                                if (info[2] * 100 / info[1] != 0) {
                                    text = new StringBuffer()
                                            .append((InputListener.rankThresholds[info[0] + 1] - value)
                                                    * (rateFactor * 100 / (info[2] * 100 / info[1])) / 100)
                                            .append(getString(142)).append(info[0] + 2).toString();
                                    palette = -1;
                                    break;
                                }
                                text = new StringBuffer().append(InputListener.rankThresholds[info[0] + 1] - value)
                                        .append(getString(142)).append(info[0] + 2).toString();
                                palette = -1;
                                break;
                            }
                            // At the last threshold there is no next level, so string 144 is
                            // shown.
                            text = getString(144);
                            palette = -1;
                        }
                        break;
                    case -3:
                        text = new StringBuffer().append(progressPercent).append(getString(141)).toString();
                        palette = -1;
                        break;
                    case -2:
                        text = getString(InputListener.chapterTextIds[selectedCategory] + 1);
                        palette = -1;
                        break;
                    case -1:
                        text = getString(InputListener.chapterTextIds[selectedCategory]);
                        palette = -1;
                        break;
                    default:
                        break;
                }
            }
            // skippedElement is compared with the position within this call, not with the absolute
            // element index.
            if (skippedElement != i) {
                int length = animFrames[group][index].length;
                // The element is copied so the palette override does not change the shared
                // animFrames data.
                short[] element = new short[length];
                for (int k = 0; k < length; k++) {
                    element[k] = animFrames[group][index][k];
                }
                if (palette > -1) {
                    element[8] = palette;
                }
                // Text id -1 draws an animated icon from sprite sheet 9 instead of text; the
                // animation is picked by iconSet plus chapter.
                if (textId == -1) {
                    int iconOffset = 0;
                    switch (iconSet) {
                        case 0:
                            iconOffset = 0;
                            break;
                        case 1:
                            iconOffset = 6;
                            break;
                        case 2:
                            iconOffset = 3;
                            break;
                        case 3:
                            iconOffset = 12;
                            break;
                        case 4:
                            iconOffset = 9;
                            break;
                        case 5:
                            iconOffset = 15;
                            break;
                        default:
                            break;
                    }
                    int anim = iconOffset + selectedCategory;
                    int centerX = element[2] + element[5] / 2;
                    int centerY = element[3] + element[6] / 2;
                    int frameCount = spriteTable[9].getFrameCount(anim);
                    // A zero frame count would make the modulo divide by zero, so nothing is
                    // drawn.
                    if (frameCount != 0) {
                        int frame = frameCounter % frameCount;
                        spriteTable[9].paintAnimFrame(graphics, anim, frame, centerX, centerY, 0, 0, 0);
                    }
                } else {
                    drawLayoutText(text, element, 0, 0, element[8]);
                }
            }
        }
    }

    // The position arguments are ignored; the clip always starts at the origin.
    static final void setClip(int x, int y, int clipW, int clipH) {
        effectClipX = 0;
        clipY = 0;
        GameScreen.clipW = clipW;
        GameScreen.clipH = clipH;
    }

    private static void releaseEffectSlots(int owner, boolean keepResult) {
        // While effectLock is positive, no slot is released.
        if (effectLock <= 0) {
            for (int i = 0; i < 20; i++) {
                if (effectSlots[i][8] == owner) {
                    // findChannel is called only for type-2 slots when keepResult is set. A
                    // non-positive result is stored as -1.
                    if (effectSlots[i][1] == 2 && keepResult && (lastEffectValue = findChannel(effectSlots[i][0])) <= 0) {
                        lastEffectValue = -1;
                    }
                    effectSlots[i][0] = -1;
                    effectSlots[i][8] = -1;
                }
            }
        }
    }

    static final void fillRect(Graphics g, int x, int y, int w, int h) {
        if (Sprite.renderTarget != null) {
            Sprite.fillRectToBuffer(Sprite.renderTarget, Sprite.targetWidth, Sprite.targetHeight,
                    Sprite.targetStride, x, y, w, h, 0xFF000000 | g.getColor());
        } else {
            g.fillRect(x, y, w, h);
        }
    }

    static final int getClipY(Graphics g) {
        return Sprite.renderTarget != null ? Sprite.targetClipY : g.getClipY();
    }

    // Elements 0-4 are also tracked in a separate mask.
    static final void showElement(int element, boolean flag) {
        // element is taken modulo 32 by the shift, so 32 marks the same bit as 0.
        activeLayers |= 1 << element;
        if ((1 << element & 0x1f) != 0) {
            elementMask |= 1 << element;
        }
    }

    static final void drawRect(Graphics g, int x, int y, int w, int h) {
        if (Sprite.renderTarget != null) {
            Sprite.drawRectToBuffer(Sprite.renderTarget, Sprite.targetWidth, Sprite.targetHeight,
                    Sprite.targetStride, x, y, w, h, 0xFF000000 | g.getColor());
        } else {
            g.drawRect(x, y, w, h);
        }
    }

    private static boolean loadDialog(int context, int first, int last) {
        boolean loaded;
        if (first == -1) {
            loaded = false;
        } else {
            // Same line format and count rule as loadDialogFromTable, but the lines are read with
            // getString.
            dialogTextCount = (last < first ? first : last) - first + 1;
            for (int i = 0; i < dialogTextCount; i++) {
                String line = getString(first + i);
                lineSpeakers[i] = line.charAt(0) - 48;
                lineSides[i] = line.charAt(1) - 48;
                dialogTexts[i] = line.substring(2, line.length()).trim();
            }
            dialogTextIndex = 0;
            for (int i = 0; i < 2; i++) {
                dialogReveal[i] = 0;
                dialogLine[i] = 0;
            }
            loaded = true;
        }
        return loaded;
    }

    static final int getClipX(Graphics g) {
        return Sprite.renderTarget != null ? Sprite.targetClipX : g.getClipX();
    }

    public static void setTileAt(int x, int y, int tile) {
        int index = tileCols * y + x;
        // x is not checked against tileCols, so an x past the end of a row writes into a later
        // row.
        if (index < mapData.length && x >= 0 && y >= 0) {
            mapData[index] = (byte) tile;
        }
    }

    // Element 0 is not hidden while its state is 3; otherwise its state is raised to at least 2.
    static final void hideElement(int element, boolean flag) {
        // Element 0 is hidden only when elementParams[0][3] is 3. In any other state it stays
        // visible, and a state below 2 is raised to 2.
        if (element == 0 && effectParams[0][3] != 3) {
            if (effectParams[0][3] < 2) {
                effectParams[0][3] = 2;
            }
        } else {
            activeLayers &= ~(1 << element);
            if ((1 << element & 0x1f) != 0) {
                elementMask &= ~(1 << element);
            }
        }
    }

	/**
	 * Draws brush in 128-pixel tiles over the part of the rectangle inside the current clip.
	 * Nothing is drawn if that overlap is empty.
	 */
	public static void drawTiled(Graphics g, int x, int y, int w, int h) {
		int ox = getClipX(g);
		int oy = getClipY(g);
		int ow = getClipWidth(g);
		int oh = getClipHeight(g);
		int dx = ox;
		int dy = oy;
		if (x > dx) dx = x;
		if (y > dy) dy = y;
		int dw = (x + w < ox + ow ? x + w : ox + ow) - dx;
		int dh = (y + h < oy + oh ? y + h : oy + oh) - dy;
		if (dw > 0 && dh > 0) {
			setClip(g, dx, dy, dw, dh);
			w = dx + dw;
			h = dy + dh;
			for (int i = dx; i < w; i += 128) {
				for (int j = dy; j < h; j += 128)
					drawImageAligned(g, brush, i, j, 0x14, true);
			}
			// restore the clip that was active before tiling
			setClip(g, ox, oy, ow, oh);
		}
	}

	/**
	 * cursorStep > 0 fades up to 300, and cursorStep < 0 fades down to 0. Reaching 0 acts on
	 * fadeMode: 4 goes to nextState, 1 goes to state 4, and 2 or 3 set dataReady2 and fade back
	 * up. Returns true only when an end is reached.
	 */
	private static boolean updateFade(boolean flag) {
		// A pending fadeMode with no fade running starts a fade down.
		if (pendingAction != 0 && menuAnimStep == 0) {
			menuAnimStep = -1;
		}
		if (menuAnimStep > 0) {
			menuAnimTime += frameTime;
			needsRedraw = true;
			if (menuAnimTime > 300) {
				menuAnimTime = 300;
				menuAnimStep = 0;
				return true;
			}
		} else {
			if (menuAnimStep < 0) {
				menuAnimTime -= frameTime;
				needsRedraw = true;
				if (menuAnimTime <= 0) {
					menuAnimTime = 0;
					menuAnimStep = 0;
					if (pendingAction == 4) {
						requestState(targetState);
					} else if (pendingAction == 1) {
						requestState(4);
					} else if (pendingAction == 2) {
						messageShown = true;
						menuAnimStep = 1;
					} else if (pendingAction == 3) {
						messageShown = false;
						menuAnimStep = 1;
					}
					pendingAction = 0;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Binary search that assumes tan rises with the index. It returns lo if key is below
	 * tan(hi), otherwise hi.
	 */
	private static int searchIndex(int lo, int hi, int key) {
		while (lo + 1 < hi) {
			int mid = lo + hi >> 1;
			if (key > tan(mid)) {
				lo = mid;
			} else {
				hi = mid;
			}
		}
		return key < tan(hi) ? lo : hi;
	}

	private static void markLoaded(int index, int offset) {
		if (!AdpcmPlayer.hasData(index))
			soundFlags[index] = (byte) 1;
	}

	static void applyBlur(Graphics g) {
		if ((activeLayers & 1) == 0)
			return;
		int[] buffer = Sprite.allocPixels(null);
		if (buffer == null) {
			return;
		}
		int x = effectClipX;
		int y = clipY;
		int w = clipW;
		int h = clipH;
		int type = effectParams[0][0];
		// factor is the blend weight out of 128. Each channel becomes cur + (prev - cur) * factor
		// / 128. With factor 64, prev 200 and cur 100, the result is 150.
		int factor = effectParams[0][2] >> 10;
		// The pixel buffer holds bandRows rows. Each band uses bandRows - 1 rows, and the last
		// band takes whatever rows of h remain.
		int bandRows = buffer.length / w;
		// Each pixel is blended with the previous one, band by band:
		// top-down for type 0, bottom-up for type 1.
		if (type == 0) {
			int lastPixel = 0;
			int yp = 0;
			int rows = bandRows - 1;
			boolean done = false;
			while (!done) {
				if (h - yp < bandRows) {
					done = true;
					rows = h - yp;
				}
				readPixels(buffer, 0, w, x, y + yp, w, rows);
				if (yp == 0) {
					lastPixel = buffer[0];
				}
				int pixelCount = w * rows;
				// Red and blue are blended together inside the 0xff00ff lanes and green
				// separately. Alpha is forced opaque.
				int trailRB = 0xff00ff & lastPixel;
				int trailG = lastPixel & 0xff00;
				for (int i = 0; i < pixelCount; i++) {
					int pixel = buffer[i];
					int pixelRB = 0xff00ff & pixel;
					int pixelG = pixel & 0xff00;
					trailRB = ((trailRB - pixelRB) * factor >> 7) + pixelRB & 0xff00ff;
					trailG = ((trailG - pixelG) * factor >> 7) + pixelG & 0xff00;
					buffer[i] = 0xff000000 | trailRB | trailG;
				}
				drawPixels(g, buffer, 0, w, x, y + yp, w, rows, false);
				// The last blended pixel carries over, so the trail continues across band edges.
				lastPixel = trailRB | trailG;
				yp += rows;
			}
		} else if (type == 1) {
			int lastPixel = 0;
			int rows = bandRows - 1;
			int nextY = h - (bandRows - 1);
			boolean done = false;
			while (!done) {
				int yp;
				if (nextY < 0) {
					done = true;
					yp = 0;
					rows = bandRows - 1 + nextY;
				} else {
					yp = nextY;
				}
				readPixels(buffer, 0, w, x, y + yp, w, rows);
				if (yp == h - (bandRows - 1)) {
					lastPixel = buffer[w * rows - 1];
				}
				int trailRB = 0xff00ff & lastPixel;
				int trailG = lastPixel & 0xff00;
				for (int i = w * rows - 1; i >= 0; i--) {
					int pixel = buffer[i];
					int pixelRB = 0xff00ff & pixel;
					int pixelG = pixel & 0xff00;
					trailRB = ((trailRB - pixelRB) * factor >> 7) + pixelRB & 0xff00ff;
					trailG = ((trailG - pixelG) * factor >> 7) + pixelG & 0xff00;
					buffer[i] = 0xff000000 | trailRB | trailG;
				}
				drawPixels(g, buffer, 0, w, x, y + yp, w, rows, false);
				lastPixel = trailRB | trailG;
				nextY = yp - rows;
			}
		}
	}

	static void loadLevel(boolean restore) {
		while (true) {
			GameObject.resetAll();
			resetEvents();
			GameObject.clearScene();
			disablePainting();
			isSkipAllowed = false;
			connectionMode = 0;
			gotoFinal = false;
			if (!restore) {
				GameObject.clearQueue();
				final int[] params = {
						0xFFFFFFF6, 0, 0, 0xFFFFFFFF, 0x300, 0
				};
				GameObject.spawn(506, params);
				GameObject.spawn(501, params);
				GameObject.spawn(502, params);
				GameObject.spawn(505, params);
				GameObject.spawn(504, params);
				GameObject.spawn(500, params);
				if (levelTypes[currentLevel] == 2) {
					GameObject.secondPlayer = GameObject.spawn(520, params);
					GameObject.useSecondPlayer = true;
				} else {
					GameObject.useSecondPlayer = false;
				}
				measureItems(levelData);
				requestState(27);
				stopSoundChannels();
				playSound(Input.levelTable[currentLevel], levelTypes[currentLevel] == 2);
				return;
			}
			// A restore with a zero first short falls back to a fresh start, and the loop runs the
			// reset steps again.
			if (readShort(GameObject.record, 0) != 0) {
				break;
			}
			restore = false;
		}
		GameObject.player.posX = readShort(GameObject.record, 2);
		if (currentLevel != 6)
			GameObject.player.posY = readShort(GameObject.record, 4);
		else {
			// On level 6 the Y position is read as unsigned 16-bit, so 0xC000 gives 49152 instead
			// of -16384.
			short rawY = readShort(GameObject.record, 4);
			if (rawY < 0) {
				GameObject.player.posY = rawY + 0x10000;
			} else {
				GameObject.player.posY = rawY;
			}
		}
		GameObject.player.rot = readShort(GameObject.record, 6);
		GameObject.player.setActive(readShort(GameObject.record, 10) == 1);
		GameObject obj = GameObject.objectLists[0];
		// per-object saved state starts after the header
		saveOffset = 147;
		// hasItemA is held false while objects are rebuilt and restored afterwards.
		boolean savedSoundEnabled = GameScreen.soundEnabled;
		GameScreen.soundEnabled = false;
		while (obj != null) {
			if (obj.hasFlag(0x200000)) {
				obj.attached.release();
				obj = obj.next;
				continue;
			}
			// The player, the anchor, objects flagged 0x2000 and objects with a negative typeId
			// are not restored and use no bytes.
			if ((obj.kind > 0 && obj != GameObject.player || obj == GameObject.anchorObject) && !obj.hasFlag(0x2000) && obj != GameObject.anchorObject && obj.typeId >= 0) {
				short flags = Resettable.stateFlags[obj.typeId];
				if ((flags & 2) != 0) {
					obj.setX(readShort(saveBuffer, saveOffset));
					saveOffset += 2;
					obj.setY(readShort(saveBuffer, saveOffset));
					saveOffset += 2;
				} else {
					obj.setX(obj.props[1]);
					obj.setY(obj.props[2]);
				}
				if ((flags & 0x10) != 0) {
					obj.attr1 = readInt(saveBuffer, saveOffset);
					saveOffset += 4;
					obj.attr2 = readInt(saveBuffer, saveOffset);
					saveOffset += 4;
				} else {
					// Bits 0x8300 of attr1 survive when attr1 is not in the save.
					int kept = obj.attr1 & 0x8300;
					obj.attr1 = obj.props[4];
					obj.attr1 = kept | obj.attr1;
					obj.attr2 = obj.props[5];
				}
				if ((flags & 4) != 0) {
					// Box edges are saved as shorts and restored with 8 fractional bits.
					obj.boxLeft = readShort(saveBuffer, saveOffset) << 8;
					saveOffset += 2;
					obj.boxRight = readShort(saveBuffer, saveOffset) << 8;
					saveOffset += 2;
					obj.boxTop = readShort(saveBuffer, saveOffset) << 8;
					saveOffset += 2;
					obj.boxBottom = readShort(saveBuffer, saveOffset) << 8;
					saveOffset += 2;
				} else {
					obj.resetMotion();
				}
				if ((flags & 8) != 0 && obj.stats != null) {
					for (int i = 0; i < obj.stats.length; i++) {
						obj.stats[i] = readInt(saveBuffer, saveOffset);
						saveOffset += 4;
					}

				}
				if ((flags & 0x40) != 0) {
					short animation = readShort(saveBuffer, saveOffset);
					saveOffset += 2;
					short frameIndex = readShort(saveBuffer, saveOffset);
					saveOffset += 2;
					int packed = readInt(saveBuffer, saveOffset);
					saveOffset += 4;
					int hiPart = packed & 0xffff0000;
					int loPart = packed & 0xffff;
					// 0xFADEBEAD in the saved word means the object has no image, so its animation
					// is restored instead.
					if (packed != 0xFADEBEAD) {
						obj.tag = packed;
						obj.setFlag(0x400000);
						obj.setImage(animation, hiPart, loPart);
						obj.animator.setFrame(frameIndex);
					} else {
						obj.tag = packed;
						obj.clearFlag(0x400000);
						obj.setAnimation(animation);
						obj.animator.setFrame(frameIndex);
					}
				} else {
					if (obj.animator != null) {
						obj.setAnimation(obj.props[3]);
					}
					obj.tag = 0xFADEBEAD;
				}
				if ((flags & 0x100) != 0) {
					short animation = readShort(saveBuffer, saveOffset);
					saveOffset += 2;
					obj.clearFlag(0x400000);
					obj.setAnimation(animation);
					obj.tag = 0xFADEBEAD;
				} else if ((flags & 0x40) == 0 && obj.animator != null) {
					obj.setAnimation(obj.props[3]);
				}
				obj.offX = 0;
				obj.offY = 0;
				obj.velX = 0;
				obj.velY = 0;
				obj.accel = 0;
				if ((flags & 0x20) != 0) {
					// All four fields are read even when flag 0x1000 skips them, so the cursor
					// stays aligned.
					int state = readShort(saveBuffer, saveOffset) << 16;
					saveOffset += 2;
					short stateParam = readShort(saveBuffer, saveOffset);
					saveOffset += 2;
					int velY = readInt(saveBuffer, saveOffset);
					saveOffset += 4;
					int accel = readInt(saveBuffer, saveOffset);
					saveOffset += 4;
					if (!obj.hasFlag(0x1000)) {
						obj.setState(state, stateParam);
						obj.velY = velY;
						obj.accel = accel;
					}
				}
				// The byte is read only when bit 0x80 is set. A nonzero value clears flag 0x1000.
				if ((flags & 0x80) != 0 && saveBuffer[saveOffset++] != 0) {
					obj.clearFlag(0x1000);
				}
				if (!obj.hasFlag(4096)) {
					obj.setState(0xfffffffe, 0, 0);
				} else {
					obj.setState(0xfffffffd, 0, 0);
				}
			}
			obj = obj.next;
		}
		GameScreen.soundEnabled = savedSoundEnabled;
		loadGuildData();
		GameObject.stopTimer(3);
		GameObject.placeAt(GameObject.anchorObject.posX, GameObject.anchorObject.posY, 39, 3);
		GameObject.player.setState(0xfffffffe, 0xffffffff, 0xffffffff);
		if (levelTypes[currentLevel] == 2) {
			GameObject.secondPlayer.setState(0xfffffffe, 0xffffffff, 0xffffffff);
		}
		requestState(27);
	}

	/**
	 * Once lastMenuIndex is 32, further requests are ignored.
	 */
	public static void requestState(int newState) {
		if (GameScreen.pendingState != 32) {
			GameScreen.pendingState = newState;
			statePending = true;
		}
	}

	/**
	 * Only the first matching entry among the first coinCount is replaced.
	 */
	private static void replaceItem(int oldState, int newState) {
		for (int i = 0; i < itemCount; i++) {
			if (itemFlags[i] != oldState) continue;
			itemFlags[i] = newState;
			break;
		}

	}

	final static void setBlend(int type, int level, int amount) {
		effectParams[0][0] = type;
		// level is clamped to 0..128 and stored in 10-bit fixed point
		effectParams[0][1] = (level < 0 ? 0 : level <= 128 ? level : 128) << 10;
		effectParams[0][2] = 0;
		effectParams[0][3] = 0;
	}

	private static void showMessage(String text) {
		dialogStep = 0;
		dialogTextId = -1;
		dialogText = text;
		// Text is wrapped 20 pixels narrower than rightInset.
		dialogWrappedText = sprites[92].wrapText(dialogText, rightInset - 20);
		sprites[92].measureString(dialogWrappedText, null);
		dialogTextHeight = Sprite.textHeight;
		needsRedraw = true;
	}

	private static int findLanguageIndex(String language) {
		// Only the first two characters are compared, case-sensitively. A string shorter than two
		// characters throws, and PT is mapped to BR.
		if ((language = language.substring(0, 2)).equals("PT")) {
			new StringBuffer().append("Phone language = ").append(language).toString();
			language = "BR";
		}

		int i;
		for (i = 0; i < languageCodes.length; i++) {
			if (languageCodes[i].compareTo(language) == 0) {
				return i;
			}
		}

		// -1 means the language is not in languageCodes.
		return -1;
	}

    // Dispatches a state-machine message (0 enter, 1 update, 2 paint, 3 exit, 4/5 hide/show) to the current state.
    private void handleMessage(int msgId) {
        // An exception from any state handler ends only this message. The catch does not rethrow,
        // so the enter step after the switch is skipped for that message and the next message is
        // dispatched as usual.
        try {
            switch (currentState) {
                case 1:
                    if (msgId == 0) {
                        // Sizes here must match the indices used later: sprites up to 100 and 53
                        // sound flags, the same 53 passed to AdpcmPlayer.initSounds.
                        images = new ImageBuffer[7];
                        sprites = new Sprite[101];
                        spriteFlags = new byte[101];
                        spriteParams = new short[101];
                        soundFlags = new byte[53];
                        soundEnabled = false;
                        exitBusy = false;
                        loadSettings();
                    }
                    if (msgId == 1) {
                        // On a first run, a language code not in the list sends the player to the
                        // language list (11). The -1 check also guards the index lookup in the
                        // other branch.
                        if (firstRun && findLanguageIndex(languageCode) == -1) {
                            requestState(11);
                        } else {
                            if (firstRun) {
                                languageIndex = languageIds[findLanguageIndex(languageCode)];
                                saveSettings();
                            }
                            requestState(2);
                        }
                    }
                    if (msgId == 4) {
                        exitBusy = false;
                    }
                    if (msgId == 5) {
                        exitBusy = true;
                    }
                    break;
                case 2:
                    if (msgId == 0) {
                        // Each resource is read between openPack and closePack. The splash sprite
                        // is loaded only once and dropped on exit.
                        openPack("/20");
                        if (sprites[91] == null) {
                            sprites[91] = createSprite(0, 1, true, true);
                        }
                        freeResources();
                        initGameState();
                        needsRedraw = true;
                    }
                    if (msgId == 1) {
                        // Staged loading keyed on elapsed stateMillis. Each block is guarded by a
                        // null check on one slot. The blocks are not in time order: if one long
                        // update crosses several thresholds, the 4000 and 6100 blocks run before
                        // the 1000 block that loads font sprite 92 and the text tables.
                        if (stateMillis > 4000 && animFrames[0] == null) {
                            String value = activity.getAppProperty("HAS-BLOOD");
                            if (value != null) {
                                // The blood flag is true only when the property is exactly "0". A
                                // missing property gives false.
                                hasBlood = value.compareTo("0") == 0;
                            } else {
                                hasBlood = false;
                            }
                            loadSettings();
                            loadGuildData();
                            loadScoreData();
                            loadTables("/6", 1, 0);
                            GameObject.loadTables();
                            GameObject.initTables();
                            openPack("/7");
                            loadAnimation(0, false);
                            loadAnimation(1, false);
                            loadAnimation(2, false);
                            loadAnimation(4, false);
                            loadAnimation(3, false);
                            loadAnimation(5, false);
                            loadAnimation(6, false);
                            loadAnimation(7, false);
                            loadAnimation(8, false);
                            loadAnimation(9, false);
                            loadAnimation(10, false);
                            loadAnimation(11, false);
                            loadAnimation(12, false);
                            loadAnimation(23, false);
                            loadAnimation(24, false);
                            loadAnimation(13, false);
                            loadAnimation(14, false);
                            loadAnimation(15, false);
                            loadAnimation(16, false);
                            loadAnimation(17, false);
                            loadAnimation(18, false);
                            loadAnimation(19, false);
                            loadAnimation(20, false);
                            loadAnimation(21, false);
                            loadAnimation(22, false);
                            loadAnimation(25, false);
                            freeResources();
                        }
                        if (stateMillis > 6100 && spriteTable[10] == null) {
                            openPack("/3");
                            createSprites();
                            freeResources();
                            showCursor();
                            openPack("/0");
                            // The sound count matches the 53 soundFlags entries. Each index from 0
                            // to 52 is prepared in turn.
                            AdpcmPlayer.init(53);
                            AdpcmPlayer.setVolume(100);
                            for (int soundIndex = 0; soundIndex < 53; soundIndex++) {
                                markLoaded(soundIndex, 0);
                                loadSound(soundIndex);
                            }
                            openPack("/4");
                            byte[] data = loadBytes(0);
                            images[0] = ImageBuffer.createImage(data, 0, data.length);
                            freeResources();
                            PointerRouter.init(GameActivity.instance, instance, GameScreen.screenWidth, GameScreen.screenHeight);
                        }
                        if (stateMillis > 1000 && spriteTable[1] == null) {
                            openPack("/3");
                            if (sprites[1] == null) {
                                spriteTable[1] = createSprite(1, 1, true, false);
                            }
                            freeResources();
                            inputDelay = 46;
                            openPack("/2");
                            // languageIndex 2 takes font entry 0, and all others take entry 1. The
                            // text table is attached before the pack is closed.
                            if (languageIndex == 2) {
                                sprites[92] = buildSprite(0, 127, 0, 0, true, false, false, false, true);
                            } else {
                                sprites[92] = buildSprite(1, 127, 0, 0, true, false, false, false, true);
                            }
                            short[] textTable = (short[]) loadObject(2);
                            sprites[92].setData(textTable);
                            freeResources();
                            // The text table and the string table both come from the path named by
                            // the language string.
                            String path = new StringBuffer().append("/").append(getLanguageCode(languageIndex)).toString();
                            loadTextTable(path, 0);
                            loadStringTable(path, 10);
                        }
                        // Phases by elapsed time: above 11000 ms, go to state 3. From 6000 to
                        // 11000, phase 2 with string 166. From 3000 to 6000, phase 1 with string
                        // 165. Below that, phase 0 keeps the splash frame. sprites[92] must
                        // already exist here; the 1000 ms block above loads it in the same update
                        // at the latest. Wrap width is screenWidth - 20, which is 780 at the
                        // default 800.
                        if (stateMillis > 11000) {
                            requestState(3);
                        } else if (stateMillis > 6000) {
                            subPhase = 2;
                            dialogWrappedText = getString(166);
                            dialogLines = sprites[92].wrapText(dialogWrappedText, GameScreen.screenWidth - 20, false);
                        } else if (stateMillis > 3000) {
                            subPhase = 1;
                            dialogWrappedText = getString(165);
                            dialogLines = sprites[92].wrapText(dialogWrappedText, GameScreen.screenWidth - 20, false);
                        }
                    }
                    if (msgId == 2 && (needsRedraw || forceRedraw)) {
                        GameScreen.graphics.setColor(-16777216);
                        fillRect(GameScreen.graphics, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                        if (subPhase == 0) {
                            sprites[91].paintFrame(GameScreen.graphics, 0, GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1, 0, 0, 0);
                        } else if (subPhase == 1) {
                            sprites[91].paintFrame(GameScreen.graphics, 1, GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1, 0, 0, 0);
                            sprites[92].drawString(GameScreen.graphics, dialogWrappedText, dialogLines, ScreenAnchors.centerX, (CameraOffsets.SCREEN_HEIGHT << 1) / 3, 0, 999, 17, -1);
                        } else if (subPhase == 2) {
                            sprites[92].drawString(GameScreen.graphics, dialogWrappedText, dialogLines, ScreenAnchors.centerX, ScreenLayout.centerY, 0, 999, 3, -1);
                        }
                    }
                    if (msgId == 3) {
                        sprites[91] = null;
                    }
                    break;
                case 3:
                    updateHelp(msgId);
                    break;
                case 4:
                    if (msgId == 0) {
                        setSoftKeyLabels(-1, -1, false);
                        loadingDone = false;
                        transitionPending = true;
                        loadStep = 0;
                        // loadCommands must be set before state 4 is entered; its length is the
                        // step count for the progress bar. Callers set loadCommands and
                        // targetState and then request state 4, as the pause menu's quit path
                        // does.
                        loadStepCount = GameScreen.loadCommands.length;
                        subStepMode = false;
                        stopSoundChannels();
                        loadingIndicator = 1;
                        // The tip is chosen by array identity with gameLoadCommands or
                        // levelLoadCommands, not by content. A copied array with the same commands
                        // shows no tip.
                        if (targetState != 34 && (GameScreen.loadCommands == gameLoadCommands || GameScreen.loadCommands == levelLoadCommands)) {
                            dialogWrappedText = getString(currentLevel + 84);
                            dialogLines = sprites[92].wrapText(dialogWrappedText, 500, false);
                            textBuffer = new StringBuffer();
                            textScroll = 0;
                            currentSprite = new AdpcmPlayer(spriteTable[10], 0, 0);
                            currentSprite.offsetX = CameraOffsets.SCREEN_WIDTH >> 1;
                            currentSprite.offsetY = 70;
                            currentSprite.playAnimation(0, -1);
                            Sprite font = sprites[92];
                            // tipLines[0] holds the line count. Text height is lineHeight * n +
                            // spacing * (n - 1). Example: line height 20, spacing 4, 9 lines gives
                            // 180 + 32 = 212. That exceeds the 200 px clip box, so the text starts
                            // scrolling from 200, just below the box.
                            short lineCount = dialogLines[0];
                            int linesHeight = font.getLineHeight() * lineCount;
                            if (font.getLineSpacing() * (lineCount - 1) + linesHeight > 200) {
                                textScroll = 200;
                            }
                        }
                    }
                    if (msgId == 3) {
                        loadingIndicator = -1;
                        GameScreen.loadCommands = null;
                        textScroll = 0;
                        textBuffer = null;
                        currentSprite = null;
                    }
                    if (msgId == 1) {
                        if (targetState != 34 && (GameScreen.loadCommands == gameLoadCommands || GameScreen.loadCommands == levelLoadCommands)) {
                            Sprite font = sprites[92];
                            short lineCount = dialogLines[0];
                            int linesHeight = font.getLineHeight() * lineCount;
                            int textHeight = font.getLineSpacing() * (lineCount - 1) + linesHeight;
                            if (textHeight > 200) {
                                // Scrolls up 2 px per update. Once the text has gone fully above
                                // the box (textScroll <= -textHeight), it restarts at 200. Text
                                // that fits in 200 px never scrolls.
                                if (textScroll <= -textHeight) {
                                    textScroll = 200;
                                } else {
                                    textScroll -= 2;
                                }
                            }
                            currentSprite.advance(frameTime);
                        }
                        if (!loadingDone) {
                            runScriptStep();
                        }
                        if (loadingDone) {
                            int key = findFirstNegativeFlag();
                            // For game or level loads (other than target 34), the state waits
                            // after loading for a confirm key (5 or 11) so the tip can be read.
                            // Other loads move on as soon as loading is done. targetState is
                            // cleared to -1 so the request fires once.
                            if ((GameScreen.loadCommands != gameLoadCommands && GameScreen.loadCommands != levelLoadCommands || key == 5 || key == 11 || targetState == 34) && transitionPending && loadingDone) {
                                requestState(targetState);
                                transitionPending = false;
                                targetState = -1;
                            }
                            if (currentSprite != null && (GameScreen.loadCommands == gameLoadCommands || GameScreen.loadCommands == levelLoadCommands) && currentSprite.frameId == 0) {
                                currentSprite.playAnimation(1, -1);
                            }
                        }
                    }
                    if (msgId == 2) {
                        setClip(GameScreen.graphics, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                        spriteTable[1].paintFrame(GameScreen.graphics, 118, 0, 0, 0, 0, 0);
                        if (textBuffer != null && targetState != 34 && (GameScreen.loadCommands == gameLoadCommands || GameScreen.loadCommands == levelLoadCommands) && dialogWrappedText != null && dialogLines != null) {
                            // The clip box is 500 x 200 at (150, 123). The 500 matches the wrap
                            // width used on entry, and x = 400 at the next call is the box centre
                            // (150 + 250).
                            setClip(GameScreen.graphics, 150, 123, 500, 200);
                            int oldPalette = sprites[92].getPalette();
                            sprites[92].setPalette(2);
                            sprites[92].drawString(GameScreen.graphics, dialogWrappedText, dialogLines, 400, textScroll + 123, 0, 999, 17, -1);
                            String prompt;
                            if (loadingDone) {
                                prompt = getString(83);
                            } else {
                                prompt = getString(115);
                            }
                            int length = prompt.length();
                            // Highlights one character per frame, wrapping at the prompt length. A
                            // zero-length prompt would make this modulo throw ArithmeticException.
                            int highlight = frameCounter % length;
                            setClip(GameScreen.graphics, 0, 0, CameraOffsets.SCREEN_WIDTH, CameraOffsets.SCREEN_HEIGHT);
                            textBuffer.delete(0, textBuffer.length());
                            // Wraps the highlighted character between the two-character sequences
                            // \0 and \2. Example: prompt "PRESS" with frameCounter 7 gives
                            // highlight 2 and "PR\0E\2SS".
                            textBuffer.append(prompt.substring(0, highlight)).append("\\0").append(prompt.substring(highlight, highlight + 1)).append("\\2")
                                    .append(prompt.substring(highlight + 1));
                            sprites[92].drawString(GameScreen.graphics, textBuffer.toString(), CameraOffsets.SCREEN_WIDTH >> 1, 380, 33);
                            sprites[92].setPalette(oldPalette);
                            currentSprite.flush();
                        }
                        if (!loadingDone) {
                            int barX = CameraOffsets.bottomBarX;
                            int barY = ScreenAnchors.bottomBarY;
                            if (spriteTable[1] != null) {
                                spriteTable[1].paintFrame(GameScreen.graphics, 67, barX, barY, 0, 0, 0);
                            }
                            int barWidth;
                            if (subStepMode && loadSubStepCount > 0) {
                                // Bar length is 430 px, split evenly over the load steps. In
                                // sub-step mode the bar moves through the next step's span in
                                // equal slices. Example: 10 steps, loadStep 3, 4 sub-steps,
                                // loadSubStep 1: stepStart 172, cap 5 * 430 / 10 = 215, slice (215
                                // - 172) / 4 = 10, width 172 + 20 = 192.
                                int nextStep = loadStep + 2 < loadStepCount ? loadStep + 2 : loadStepCount;
                                int stepStart = (loadStep + 1) * 430 / loadStepCount;
                                barWidth = nextStep * 430 / loadStepCount;
                                int subStepWidth = (barWidth - stepStart) / loadSubStepCount;
                                int stepOffset = (loadStep + 1) * 430 / loadStepCount;
                                int subStepEnd = subStepWidth * (loadSubStep + 1) + stepOffset;
                                if (subStepEnd <= barWidth) {
                                    barWidth = subStepEnd;
                                }
                            } else {
                                // Example: 10 steps at loadStep 3 gives 4 * 430 / 10 = 172 px.
                                barWidth = (loadStep + 1) * 430 / loadStepCount;
                            }
                            // loadStep + 1 can exceed loadStepCount at the end, so the width is
                            // clamped to the 430 px bar.
                            if (barWidth > 430) {
                                barWidth = 430;
                            }
                            GameScreen.graphics.setColor(16777215);
                            // The fill is inset 1 px on each side and is 12 px high. The end cap
                            // (frame 68) is drawn 10 px back from the fill's right edge.
                            fillRect(GameScreen.graphics, barX + 1, barY + 1, barWidth - 2, 12);
                            if (spriteTable[1] != null) {
                                spriteTable[1].paintFrame(GameScreen.graphics, 68, barX + (barWidth - 10), barY, 0, 0, 0);
                            }
                        }
                    }
                    break;
                case 5:
                    if (msgId == 0) {
                        setSoftKeyLabels(-1, -1, false);
                        menuAnimStep = 1;
                        menuAnimTime = 0;
                        subPhase = 0;
                        playSound(0, true);
                    }
                    if (msgId == 1) {
                        // Title sequence: 0 waits for confirm (5 or 11). 1 fades white in by 34
                        // per update, about 8 updates to 255. 2 fades it out. 4 and 3 then each
                        // count fadeAlpha up as a plain timer, since they paint no overlay. The
                        // end of 3 requests the main menu (6). The order is 0, 1, 2, 4, 3.
                        if (subPhase == 0) {
                            int key = findFirstNegativeFlag();
                            if (key == 5 || key == 11) {
                                subPhase = 1;
                                fadeAlpha = 0;
                            }
                        } else if (subPhase == 1) {
                            if ((fadeAlpha += 34) >= 255) {
                                fadeAlpha = 255;
                                subPhase = 2;
                            }
                        } else if (subPhase == 2) {
                            // Starting from 255, the steps go 221, 187, ..., 17, -17. The value is
                            // clamped to 0 on the same update, so paint never sees a negative
                            // alpha.
                            if ((fadeAlpha -= 34) <= 0) {
                                subPhase = 4;
                                fadeAlpha = 0;
                            }
                        } else if (subPhase == 3) {
                            if ((fadeAlpha += 34) >= 255) {
                                fadeAlpha = 255;
                                requestState(6);
                            }
                        } else if (subPhase == 4 && (fadeAlpha += 34) >= 255) {
                            subPhase = 3;
                            fadeAlpha = 0;
                        }
                    }
                    if (msgId == 2) {
                        if (subPhase == 0) {
                            spriteTable[11].paintFrame(GameScreen.graphics, 0, 0, 0, 0, 0, 0);
                            // Bit 0x200 of the millisecond clock flips every 512 ms, which blinks
                            // the prompt.
                            if ((System.currentTimeMillis() & 0x200L) != 0L) {
                                drawSprite(getString(83), animFrames[0][1], 0, 0, -1);
                            }
                        } else if (subPhase == 1) {
                            spriteTable[11].paintFrame(GameScreen.graphics, 0, 0, 0, 0, 0, 0);
                            // Puts fadeAlpha in the alpha byte over white. It relies on fadeAlpha
                            // staying within 0..255, which the clamps in update keep.
                            int color = fadeAlpha << 24 | 0xffffff;
                            drawTiledRect(0, 0, CameraOffsets.SCREEN_WIDTH, CameraOffsets.SCREEN_HEIGHT, color, color, 16);
                        } else if (subPhase == 2) {
                            int color = fadeAlpha << 24 | 0xffffff;
                            drawTiledRect(0, 0, CameraOffsets.SCREEN_WIDTH, CameraOffsets.SCREEN_HEIGHT, color, color, 16);
                        } else if (subPhase == 3) {
                            spriteTable[1].paintFrame(GameScreen.graphics, 118, 0, 0, 0, 0, 0);
                            spriteTable[1].paintFrame(GameScreen.graphics, 1, 0, 0, 0, 0, 0);
                        } else if (subPhase == 4) {
                            spriteTable[1].paintFrame(GameScreen.graphics, 118, 0, 0, 0, 0, 0);
                        }
                        // While GameWorld.initStage is 2 or less, the whole screen is painted
                        // black over whatever was drawn.
                        if (GameObject.frameCount <= 2) {
                            GameScreen.graphics.setColor(0);
                            GameScreen.graphics.fillRect(0, 0, CameraOffsets.SCREEN_WIDTH, CameraOffsets.SCREEN_HEIGHT);
                        }
                    }
                    if (msgId == 3) {
                        spriteTable[11] = null;
                    }
                    break;
                case 6:
                    if (msgId == 0) {
                        setItemList(0, mainMenuItems, 5);
                        setSoftKeyLabels(2, 0, false);
                        menuAnimStep = 1;
                        menuAnimTime = 0;
                        needsRedraw = true;
                        currentLevel = 0;
                        saveBuffer = null;
                        startingGame = false;
                        newGameSelected = false;
                        continueSelected = false;
                        if (openedFromGame) {
                            playSound(0, true);
                        }
                        openedFromGame = false;
                        // With no more-games support, item 53 is removed. Otherwise it is replaced
                        // by a value whose low 28 bits are still 53 (0x60000035), so the 0xfffffff
                        // mask in selection still matches it. Item 160 is handled the same way
                        // (0x200000A0).
                        switch (PointerRouter.hasMoreGames() ? 0 : -1) {
                            case -1:
                                removeItem(53, true);
                                break;
                            default:
                                replaceItem(53, 1610612789);
                                break;
                        }
                        if (!PointerRouter.hasPromo()) {
                            removeItem(160, true);
                        } else {
                            replaceItem(160, 536871072);
                        }
                        // With a save present, item 93 is replaced by 69, which the continue
                        // branch below handles.
                        if (hasSavedGame) {
                            replaceItem(93, 69);
                        }
                        spriteTable[11] = null;
                        restoreSelection = true;
                        openPack("/21");
                        if (sprites[56] == null) {
                            sprites[56] = buildSprite(56, 1, 0, 0, true, false, false, false, true);
                        }
                        if (sprites[24] == null) {
                            sprites[24] = buildSprite(24, 1, 0, 0, true, false, false, false, true);
                        }
                        freeResources();
                        if (!hasSaveData()) {
                            removeItem(135, true);
                        }
                        setOverlayModId();
                        initLayers(6, 4);
                    }
                    if (msgId == 3) {
                        savedSelections[0] = selectedItem;
                    }
                    if (msgId == 1) {
                        // skipSelectionRestore is set when the pause menu opens its quit dialog.
                        // It suppresses one restore and clears itself.
                        if (!skipSelectionRestore) {
                            if (restoreSelection) {
                                // The condition reduces to selectedItem == 0 and a non-zero saved
                                // index. With 4 visible rows, a restored index above 3 scrolls so
                                // that it is the last row. Example: index 5 gives firstVisibleItem
                                // 2, showing rows 2 to 5.
                                if ((selectedItem == 0 || savedSelections[0] == 0) && savedSelections[0] != 0 && (selectedItem = savedSelections[0]) > 3) {
                                    firstVisibleItem = selectedItem - 4 + 1;
                                }
                                restoreSelection = false;
                            }
                        } else {
                            skipSelectionRestore = false;
                        }
                        if (dialogClosed) {
                            dialogClosed = false;
                            menuAnimTime = 0;
                            menuAnimStep = 1;
                            // After a dialog closes, layers are rebuilt unless dialog 18 ended
                            // with result 1.
                            if (dialogTextId != 18 || dialogResult != 1) {
                                initLayers(6, 4);
                            }
                        } else {
                            updateMenuInput(4);
                            updateMenuInput();
                            int key = findFirstNegativeFlag();
                            // pendingAction 4 means a state change is already queued. Keys are
                            // ignored so a second selection cannot overwrite targetState during
                            // the transition.
                            if (pendingAction == 4) {
                                key = -1;
                            }
                            if ((key == 18 || key == 5 || key == 11) && inputEnabled) {
                                exitAllowed = false;
                                queueSound(24);
                                inputDelay = 47;
                                // Menu entries keep their id in the low 28 bits; the upper bits
                                // are masked off before comparing.
                                if ((itemFlags[selectedItem] & 0xfffffff) == 52) {
                                    pendingAction = 4;
                                    targetState = 8;
                                    savedSelections[15] = 0;
                                    startingGame = true;
                                } else if ((itemFlags[selectedItem] & 0xfffffff) == 93) {
                                    startingGame = true;
                                    newGameSelected = true;
                                    pendingAction = 1;
                                    targetState = 27;
                                    GameScreen.loadCommands = gameLoadCommands;
                                    currentLevel = 0;
                                    // New game: a fresh 64-byte save block and level 0.
                                    GameObject.record = new byte[64];
                                    saveSlot = 0;
                                } else if ((itemFlags[selectedItem] & 0xfffffff) == 69) {
                                    pendingAction = 1;
                                    targetState = 27;
                                    GameScreen.loadCommands = gameLoadCommands;
                                    byte[] data = readRecord("AC3_COMMON");
                                    byte savedLevel;
                                    // The continue data counts as valid only if at least 18 bytes
                                    // were read and byte 0 is 1. The level comes from byte 13 and
                                    // the tip from byte 6. Otherwise a default save is created and
                                    // play starts at level 0 as a first run.
                                    if (data != null && data.length >= 18 && data[0] == 1) {
                                        saveSlot = data[13];
                                        savedLevel = data[6];
                                    } else {
                                        firstRun = true;
                                        saveSettings();
                                        saveSlot = 0;
                                        savedLevel = 0;
                                    }
                                    currentLevel = savedLevel;
                                    continueSelected = true;
                                    savedSelections[2] = 0;
                                } else if ((itemFlags[selectedItem] & 0xfffffff) == 39) {
                                    pendingAction = 4;
                                    targetState = 8;
                                } else if ((itemFlags[selectedItem] & 0xfffffff) != 53 && (itemFlags[selectedItem] & 0xfffffff) != 54
                                        && (itemFlags[selectedItem] & 0xfffffff) != 159) {
                                    if ((itemFlags[selectedItem] & 0xfffffff) == 160) {
                                        storeMode = true;
                                        pendingAction = 4;
                                        targetState = 36;
                                    } else if ((itemFlags[selectedItem] & 0xfffffff) == 55) {
                                        pendingAction = 4;
                                        targetState = 10;
                                        savedSelections[3] = 0;
                                    } else if ((itemFlags[selectedItem] & 0xfffffff) == 135) {
                                        pendingAction = 4;
                                        targetState = 24;
                                    } else if ((itemFlags[selectedItem] & 0xfffffff) == 100) {
                                        pendingAction = 4;
                                        targetState = 16;
                                    } else if ((itemFlags[selectedItem] & 0xfffffff) == 56) {
                                        pendingAction = 4;
                                        targetState = 13;
                                    } else if ((itemFlags[selectedItem] & 0xfffffff) == 58) {
                                        pendingAction = 4;
                                        targetState = 31;
                                    } else if ((itemFlags[selectedItem] & 0xfffffff) == 60) {
                                        pendingAction = 2;
                                        openDialog(18, 0, true);
                                    }
                                } else {
                                    storeMode = false;
                                    pendingAction = 4;
                                    targetState = 36;
                                }
                                // pendingAction 2 opens a dialog through toggleMode and switches
                                // to mode 3 at once. Every other choice saves the cursor and
                                // starts mode 2 with a 700 timer.
                                if (pendingAction == 2) {
                                    GameScreen.transitionPhase = 3;
                                } else {
                                    saveCursor();
                                    GameScreen.transitionPhase = 2;
                                    GameScreen.transitionTimer = 700;
                                }
                            }
                            // Back comes from key 19 (when input is enabled) or the touch back
                            // command, and opens dialog 18. touchCommand is cleared so the same
                            // touch is not handled again next update.
                            if (exitAllowed && (pressedKey == backCommand || key == 19 && inputEnabled)) {
                                exitAllowed = true;
                                openDialog(18, 0, true);
                                pressedKey = 0;
                                GameScreen.transitionPhase = 3;
                            }
                        }
                        // processCommand runs only when updateTransition reports a change while
                        // the mode is 3. Until then, the queued pendingAction and targetState must
                        // stay untouched.
                        if (updateTransition(frameTime)) {
                            needsRedraw = true;
                            if (GameScreen.transitionPhase == 3) {
                                processCommand(pendingAction, targetState, GameScreen.loadCommands);
                            }
                        }
                        needsRedraw = true;
                    }
                    if (msgId == 2) {
                        // forceRepaint is one-shot: it turns into needsRepaint once and clears
                        // itself.
                        if (forceRepaint) {
                            needsRedraw = true;
                            forceRepaint = false;
                        }
                        if (!needsRedraw && !forceRedraw) {
                            break;
                        }
                        setClip(GameScreen.graphics, 0, 0, CameraOffsets.SCREEN_WIDTH, CameraOffsets.SCREEN_HEIGHT);
                        drawCommands(1);
                        updateCursor();
                        drawLabel(getString(38), 1, 1, 0, 0);
                        updateCursors();
                        if (!messageShown) {
                            paintPanel();
                        }
                        needsRedraw = false;
                    }
                    break;
                case 7:
                    runResultState(msgId);
                    break;
                case 8:
                    runLevelSelectState(msgId);
                    break;
                case 10:
                    if (msgId == 0) {
                        setItemList(3, settingsMenuItems, 5);
                        setSoftKeyLabels(2, 0, false);
                        menuAnimStep = 1;
                        menuAnimTime = 0;
                        needsRedraw = true;
                        currentLevel = 0;
                        setOverlayModId();
                        // The settings list shows at most 4 rows.
                        initLayers(25, settingsMenuItems.length > 4 ? 4 : settingsMenuItems.length);
                    }
                    if (msgId == 3) {
                        savedSelections[3] = selectedItem;
                    }
                    if (msgId == 1) {
                        if (dialogClosed) {
                            dialogClosed = false;
                            menuAnimTime = 0;
                            menuAnimStep = 1;
                            // Confirming dialog 63 resets and saves data, then shows message 64.
                            // messageShown stops paintPanel from drawing until it is cleared.
                            if (dialogTextId == 63 && dialogResult == 1) {
                                resetProgress();
                                saveSettings();
                                showMessage(getString(64));
                                dataReset = true;
                                dialogBounds = null;
                                messageShown = true;
                            } else {
                                dataReset = false;
                                initLayers(25, settingsMenuItems.length > 4 ? 4 : settingsMenuItems.length);
                            }
                        } else {
                            updateMenuInput();
                            int key = findFirstNegativeFlag();
                            if (pendingAction == 4) {
                                key = -1;
                                pressedKey = 0;
                            }
                            if (key != 18 && key != 5 && key != 11) {
                                if (key == 19 || pressedKey == backCommand) {
                                    dialogBounds = null;
                                    queueSound(45);
                                    pendingAction = 4;
                                    targetState = 6;
                                }
                            } else {
                                queueSound(24);
                                inputDelay = 47;
                                if ((itemFlags[selectedItem] & 0xfffffff) == 61) {
                                    pendingAction = 2;
                                    openDialog(63, 0, true);
                                } else if ((itemFlags[selectedItem] & 0xfffffff) == 11) {
                                    pendingAction = 4;
                                    targetState = 12;
                                    subMenuMode = 1;
                                } else if ((itemFlags[selectedItem] & 0xfffffff) == 12) {
                                    pendingAction = 4;
                                    targetState = 12;
                                    subMenuMode = 4;
                                } else if ((itemFlags[selectedItem] & 0xfffffff) == 173) {
                                    // Stores the current language's position so the language list
                                    // (state 11) opens on it.
                                    savedSelections[8] = indexOfCode(languageIndex);
                                    pendingAction = 4;
                                    targetState = 11;
                                }
                                if (pendingAction == 2) {
                                    GameScreen.transitionPhase = 3;
                                } else {
                                    saveCursor();
                                    GameScreen.transitionPhase = 2;
                                    GameScreen.transitionTimer = 700;
                                }
                            }
                        }
                        updateFade(true);
                        needsRedraw = true;
                    }
                    if (msgId == 2 && (needsRedraw || forceRedraw)) {
                        setClip(GameScreen.graphics, 0, 0, CameraOffsets.SCREEN_WIDTH, CameraOffsets.SCREEN_HEIGHT);
                        drawCommands(1);
                        updateCursor();
                        drawLabel(getString(55), 1, 1, 0, 0);
                        updateCursors();
                        if (!messageShown) {
                            paintPanel();
                        }
                        needsRedraw = false;
                    }
                    break;
                case 11:
                    updateScoreScreen(msgId);
                    break;
                case 12:
                    if (msgId == 0) {
                        setItemList(-1, soundMenuItems, 5);
                        if (soundEnabled && musicEnabled) {
                            selectedItem = 0;
                        } else if (musicEnabled) {
                            selectedItem = 2;
                        } else if (soundEnabled) {
                            selectedItem = 1;
                        } else {
                            selectedItem = 3;
                        }
                        setSoftKeyLabels(2, 0, false);
                        menuAnimStep = 1;
                        menuAnimTime = 0;
                        needsRedraw = true;
                        initLayers(21, itemFlags.length);
                        setOverlayModId();
                    }
                    if (msgId == 1) {
                        updateMenuInput();
                        int key = findFirstNegativeFlag();
                        if (pendingAction == 4) {
                            key = -1;
                        }
                        if (key != 18 && key != 5 && key != 11) {
                            if (key == 19 || pressedKey == backCommand) {
                                queueSound(45);
                                GameScreen.transitionPhase = 2;
                                GameScreen.transitionTimer = 700;
                                pendingAction = 4;
                                targetState = 10;
                                pressedKey = 0;
                            }
                        } else {
                            if ((itemFlags[selectedItem] & 0xfffffff) == 163) {
                                soundEnabled = true;
                                // The confirm sound is queued only in the choices that leave sound
                                // on, after the flag is set.
                                queueSound(24);
                                musicEnabled = true;
                                saveSettings();
                                playSound(0, true);
                            } else if ((itemFlags[selectedItem] & 0xfffffff) == 164) {
                                // Slot 0 is stopped whenever music is switched off, and slots 1
                                // and 2 whenever sound is. Every choice saves the settings and
                                // returns to settings (10).
                                stopSlot(0);
                                musicEnabled = false;
                                soundEnabled = true;
                                saveSettings();
                                queueSound(24);
                            } else if ((itemFlags[selectedItem] & 0xfffffff) == 12) {
                                stopSlot(1);
                                soundEnabled = false;
                                musicEnabled = true;
                                if (1 != 0) {
                                    playSound(0, true);
                                }
                                saveSettings();
                            } else if ((itemFlags[selectedItem] & 0xfffffff) == 14) {
                                stopSlot(1);
                                stopSlot(2);
                                soundEnabled = false;
                                stopSlot(0);
                                musicEnabled = false;
                                saveSettings();
                            }
                            pendingAction = 4;
                            targetState = 10;
                            saveCursor();
                            GameScreen.transitionPhase = 2;
                            GameScreen.transitionTimer = 700;
                        }
                        if (updateTransition(frameTime)) {
                            needsRedraw = true;
                            if (GameScreen.transitionPhase == 3) {
                                processCommand(pendingAction, targetState, GameScreen.loadCommands);
                            }
                        }
                        needsRedraw = true;
                    }
                    if (msgId == 2 && (needsRedraw || forceRedraw)) {
                        drawCommands(1);
                        updateCursor();
                        drawLabel(getString(11), 1, 1, 0, 0);
                        updateCursors();
                        if (!messageShown) {
                            paintPanel();
                        }
                        setClip(GameScreen.graphics, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                        needsRedraw = false;
                    }
                    break;
                case 13:
                    if (msgId == 0) {
                        setItemList(16, helpMenuItems, 5);
                        setSoftKeyLabels(2, 0, false);
                        menuAnimStep = 1;
                        menuAnimTime = 0;
                        needsRedraw = true;
                        initLayers(22, helpMenuItems.length);
                        setOverlayModId();
                    }
                    if (msgId == 3) {
                        savedSelections[16] = selectedItem;
                    }
                    if (msgId == 1) {
                        updateMenuInput();
                        int key = findFirstNegativeFlag();
                        if (pendingAction == 4) {
                            key = -1;
                            pressedKey = 0;
                        }
                        if (key != 18 && key != 5 && key != 11) {
                            if (key == 19 || pressedKey == backCommand) {
                                queueSound(45);
                                pendingAction = 4;
                                targetState = 6;
                            }
                        } else {
                            queueSound(24);
                            inputDelay = 47;
                            if ((itemFlags[selectedItem] & 0xfffffff) == 117) {
                                pendingAction = 4;
                                targetState = 14;
                            }
                            if ((itemFlags[selectedItem] & 0xfffffff) == 57) {
                                pendingAction = 4;
                                targetState = 15;
                            }
                        }
                        updateFade(true);
                        needsRedraw = true;
                    }
                    if (msgId == 2 && (needsRedraw || forceRedraw)) {
                        drawCommands(1);
                        updateCursor();
                        drawLabel(getString(56), 1, 1, 0, 0);
                        updateCursors();
                        if (!messageShown) {
                            paintPanel();
                        }
                        needsRedraw = false;
                    }
                    break;
                case 14:
                    updateStagePicker(msgId);
                    break;
                case 15:
                    updateRoundPicker(msgId);
                    break;
                case 16:
                    updateRowMenu(msgId);
                    break;
                case 17:
                    updateMenuList(msgId);
                    break;
                case 18:
                    updateTimePicker(msgId);
                    break;
                case 19:
                    updateCounterPicker(msgId);
                    break;
                case 20:
                    if (msgId == 0) {
                        setItemList(4, pauseMenuItems, 5);
                        setSoftKeyLabels(2, 0, false);
                        menuAnimStep = 1;
                        menuAnimTime = 0;
                        selectedItem = 0;
                        firstVisibleItem = 0;
                        needsRedraw = true;
                        setOverlayModId();
                        initLayers(10, 6);
                        // Coming from play (27 or 28), only slot 0 is stopped. From anywhere else,
                        // all slots are reset.
                        if (previousState != 27 && previousState != 28) {
                            stopSoundChannels();
                        } else {
                            stopSlot(0);
                        }
                        // Without a ready back buffer, the world is rendered once into backBuffer
                        // by swapping the shared graphics target. The target is restored right
                        // after.
                        if (!backBufferReady) {
                            Graphics savedGraphics = GameScreen.graphics;
                            GameScreen.graphics = backBuffer;
                            GameObject.render(0);
                            paintLevel();
                            GameScreen.graphics = savedGraphics;
                        }
                    }
                    if (msgId == 3) {
                        savedSelections[4] = selectedItem;
                    }
                    if (msgId == 1) {
                        if (dialogClosed) {
                            dialogClosed = false;
                            menuAnimTime = 0;
                            menuAnimStep = 1;
                            // Confirming dialog 72 loads the main menu through the loading state.
                            // The break skips the initLayers call below.
                            if (dialogTextId == 72 && dialogResult == 1) {
                                GameScreen.loadCommands = menuLoadCommands;
                                targetState = 6;
                                dialogBounds = null;
                                requestState(4);
                                break;
                            }
                            if (dialogTextId == 18 && dialogResult == 1) {
                                selectedSlot = -1;
                                dialogBounds = null;
                                break;
                            }
                            if (dialogTextId == 73 && dialogResult == 1) {
                                dialogBounds = null;
                                restartStage = 0;
                                loadLevel(false);
                                break;
                            }
                            initLayers(10, 6);
                        } else {
                            updateMenuInput(6);
                            updateMenuInput();
                            int key = findFirstNegativeFlag();
                            if (pendingAction == 4) {
                                key = -1;
                                pressedKey = 0;
                            }
                            // Confirm keys act only while input is enabled. Back (19) is checked
                            // even when input is disabled, because a disabled state falls into
                            // this branch.
                            if (key != 18 && key != 5 && key != 11 || !inputEnabled) {
                                if (key == 19) {
                                    queueSound(45);
                                    pendingAction = 4;
                                    // fromPause decides whether leaving the menu returns to state
                                    // 28 or straight to 27.
                                    if (fromPause) {
                                        targetState = 28;
                                    } else {
                                        targetState = 27;
                                    }
                                }
                            } else {
                                queueSound(24);
                                inputDelay = 47;
                                if ((itemFlags[selectedItem] & 0xfffffff) == 70) {
                                    pendingAction = 4;
                                    if (fromPause) {
                                        targetState = 28;
                                    } else {
                                        targetState = 27;
                                    }
                                } else if ((itemFlags[selectedItem] & 0xfffffff) == 11) {
                                    pendingAction = 4;
                                    targetState = 23;
                                } else if ((itemFlags[selectedItem] & 0xfffffff) == 56) {
                                    pendingAction = 4;
                                    targetState = 17;
                                } else if ((itemFlags[selectedItem] & 0xfffffff) == 38) {
                                    pendingAction = 2;
                                    openDialog(72, 0, true);
                                    skipSelectionRestore = true;
                                } else if ((itemFlags[selectedItem] & 0xfffffff) == 60) {
                                    pendingAction = 2;
                                    openDialog(18, 0, true);
                                } else if ((itemFlags[selectedItem] & 0xfffffff) == 71) {
                                    pendingAction = 4;
                                    targetState = 22;
                                }
                            }
                            if (inputEnabled) {
                                // The touch back command opens quit dialog 72, and touch confirm
                                // resumes. Both are ignored while input is disabled.
                                if (pressedKey == backCommand) {
                                    pendingAction = 2;
                                    openDialog(72, 0, true);
                                } else if (pressedKey == confirmCommand) {
                                    pendingAction = 4;
                                    if (fromPause) {
                                        targetState = 28;
                                    } else {
                                        targetState = 27;
                                    }
                                }
                            }
                            updateFade(true);
                        }
                        needsRedraw = true;
                    }
                    if (msgId == 2 && (needsRedraw || forceRedraw)) {
                        GameObject.render(0);
                        setClip(GameScreen.graphics, 0, 0, CameraOffsets.SCREEN_WIDTH, CameraOffsets.SCREEN_HEIGHT);
                        drawMenu(67);
                        needsRedraw = false;
                    }
                    break;
                case 21:
                    runMenuState(msgId);
                    break;
                case 22:
                    updateLevelSelect(msgId);
                    break;
                case 23:
                    updateActorSelect(msgId);
                    break;
                case 24:
                    if (msgId == 0) {
                        boardActive = false;
                        setSoftKeyLabels(2, 1, true);
                        // Entering from state 33 marks fromResults, which changes where back
                        // leads.
                        if (previousState == 33 && !fromResults) {
                            fromResults = true;
                        }
                        menuAnimStep = 1;
                        menuAnimTime = 0;
                        lastSelection = -1;
                        initMenuAnimators();
                        setOverlayModId();
                        // Returning from state 25 drops its board data so it is rebuilt on the
                        // next visit.
                        if (previousState == 25) {
                            boardCells = null;
                            eventTable = null;
                            cursorObjects = null;
                            boardCount = 0;
                            boardIndex = 0;
                        }
                        entryIndex = 0;
                        entryScroll = 0;
                        entrySelected = -1;
                        entryTimer = 0;
                        textScrollX = new int[50];
                        bannerShown = false;
                        // Sprites 56 and 24 are reloaded from pack /21 only if one is missing and
                        // the intro or resources are not yet done.
                        if ((sprites[56] == null || sprites[24] == null) && (!endingSeen || !bonusDone)) {
                            openPack("/21");
                            if (sprites[56] == null) {
                                sprites[56] = buildSprite(56, 1, 0, 0, true, false, false, false, true);
                            }
                            if (sprites[24] == null) {
                                sprites[24] = buildSprite(24, 1, 0, 0, true, false, false, false, true);
                            }
                            freeResources();
                        }
                    }
                    if (msgId == 3) {
                        openProgress = 0;
                        bannerShown = false;
                    }
                    if (msgId == 1) {
                        int key = findFirstSetFlag();
                        if (pendingAction == 4) {
                            key = -1;
                            pressedKey = 0;
                        }
                        // Input is handled only once the panel is fully open (openProgress 100).
                        if (openProgress >= 100) {
                            if (!endingSeen) {
                                setSoftKeyLabels(-1, 1, true);
                                if (isFlagOne(11) || isFlagOne(18) || isFlagOne(5)) {
                                    queueSound(24);
                                    inputDelay = 47;
                                    advancePage();
                                }
                                // The intro counts as finished once transitionStep reaches
                                // transitionStepEnd. It is saved so it does not show again.
                                if (dialogTextIndex == dialogTextCount) {
                                    endingSeen = true;
                                    boardActive = false;
                                    setSoftKeyLabels(2, 1, true);
                                    saveSettings();
                                }
                            } else {
                                moveCursor(showingDetails, true);
                                if (key != 19 && pressedKey != backCommand) {
                                    if (key == 18 || key == 5 || key == 11) {
                                        queueSound(24);
                                        inputDelay = 47;
                                        if (showingDetails) {
                                            pendingAction = 4;
                                            targetState = 25;
                                            exiting = true;
                                            if (pendingAction == 2) {
                                                GameScreen.transitionPhase = 3;
                                            } else {
                                                GameScreen.transitionPhase = 2;
                                                GameScreen.transitionTimer = 700;
                                            }
                                        } else {
                                            // Opening details has no timed transition. Setting
                                            // closing shrinks the panel before the detail view is
                                            // shown.
                                            GameScreen.transitionTimer = 0;
                                            GameScreen.transitionPhase = 0;
                                            showingDetails = true;
                                            boardActive = false;
                                            detailPage = firstDetailPage;
                                            exiting = false;
                                            menuAnimations[0].playAnimation(1, -1);
                                            closing = true;
                                        }
                                    }
                                } else {
                                    queueSound(45);
                                    // Back from details returns to the list with a 700 timed
                                    // transition and reopens the panel from 0.
                                    if (showingDetails) {
                                        showingDetails = false;
                                        boardActive = false;
                                        pressedKey = 0;
                                        detailPage = -1;
                                        GameScreen.transitionTimer = 700;
                                        GameScreen.transitionPhase = 2;
                                        exiting = false;
                                        openProgress = 0;
                                        menuAnimations[0].playAnimation(0, -1);
                                    } else {
                                        // Back from the list: if opened from results, it resumes
                                        // play when opened from a game, else reloads the main menu
                                        // through state 4. Otherwise it resumes play or goes
                                        // straight to state 6.
                                        if (fromResults) {
                                            fromResults = false;
                                            if (openedFromGame) {
                                                resumeGame();
                                            } else {
                                                pendingAction = 1;
                                                GameScreen.loadCommands = menuLoadCommands;
                                                targetState = 6;
                                                saveBuffer = null;
                                            }
                                        } else if (openedFromGame) {
                                            resumeGame();
                                        } else {
                                            pendingAction = 4;
                                            targetState = 6;
                                        }
                                        if (pendingAction == 2) {
                                            GameScreen.transitionPhase = 3;
                                        } else {
                                            GameScreen.transitionPhase = 2;
                                            GameScreen.transitionTimer = 700;
                                        }
                                        exiting = true;
                                    }
                                }
                            }
                        }
                        // The panel closes 30 per update down to 0. It opens 30 per update, except
                        // during mode 2: 0, 30, 60, 90, then 120 is clamped to 100. That is 4
                        // updates.
                        if (closing) {
                            if ((openProgress -= 30) < 0) {
                                openProgress = 0;
                                closing = false;
                            }
                        } else if (openProgress < 100 && GameScreen.transitionPhase != 2 && (openProgress += 30) > 100) {
                            inputDelay = 46;
                            openProgress = 100;
                            // The setCursors call runs once per opening. Exit and entry reset
                            // openSoundPlayed.
                            if (!bannerShown) {
                                loadDialog(0, 10297, 10297);
                                bannerShown = true;
                            }
                        }
                        if (!showingDetails) {
                            menuAnimations[2].advance(frameTime);
                        } else {
                            menuAnimations[1].advance(frameTime);
                        }
                        // While details show, animation 0 moves from 1 to 2 once the timer reads
                        // 700.
                        if (showingDetails && GameScreen.transitionTimer == 700 && menuAnimations[0].frameId == 1) {
                            menuAnimations[0].playAnimation(2, -1);
                        }
                        menuAnimations[0].advance(frameTime);
                        updateFade(true);
                        if (updateTransition(frameTime)) {
                            needsRedraw = true;
                            if (GameScreen.transitionPhase == 3) {
                                processCommand(pendingAction, targetState, GameScreen.loadCommands);
                            }
                        }
                        needsRedraw = true;
                    }
                    if (msgId == 2) {
                        // Unless exiting, the draw calls below see mode 3 with timer 700. The real
                        // values are restored before the band logic reads them.
                        int savedMode = GameScreen.transitionPhase;
                        int savedTimer = GameScreen.transitionTimer;
                        if (!exiting) {
                            GameScreen.transitionPhase = 3;
                            GameScreen.transitionTimer = 700;
                        }
                        drawLayoutGroup(1, 8, 0);
                        if (!showingDetails) {
                            spriteTable[1].paintFrame(GameScreen.graphics, 119, 0, 0, 0, 0, 0);
                            drawSpriteGroup(InputListener.listEntries, 8, 4, selectedCategory, listScroll, 3, true, 0);
                        }
                        if (showingDetails) {
                            drawSpriteAt(animFrames[8][22], 0, 0);
                            drawElements(1, 8, 2);
                        } else {
                            drawLayoutGroup(2, 8, 22);
                            drawElements(2, 8, 1);
                        }
                        GameScreen.transitionPhase = savedMode;
                        GameScreen.transitionTimer = savedTimer;
                        if (!showingDetails && GameScreen.transitionPhase != 2 || targetState == 6 || closing) {
                            // The band is centred on y = 350 with height openProgress + 1. The
                            // shift applies to the whole difference. Example: openProgress 60
                            // gives 320 to 380, and 100 gives 300 to 400.
                            setClip(GameScreen.graphics, 0, (100 - openProgress >> 1) + 300, GameScreen.screenWidth, openProgress + 1);
                            GameScreen.graphics.setColor(0);
                            drawLine(GameScreen.graphics, 0, (100 - openProgress >> 1) + 300, GameScreen.screenWidth, (100 - openProgress >> 1) + 300);
                            drawLine(GameScreen.graphics, 0, (openProgress + 100 >> 1) + 300, GameScreen.screenWidth, (openProgress + 100 >> 1) + 300);
                            // 0x50000000 is black with alpha 0x50, a translucent dark fill over
                            // the band.
                            setColor(1342177280);
                            drawTiled(GameScreen.graphics, 0, (100 - openProgress >> 1) + 300, GameScreen.screenWidth, openProgress);
                            if (!closing) {
                                drawElements(1, 8, 3);
                            }
                            setClip(GameScreen.graphics, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                            if ((showingDetails || GameScreen.transitionPhase == 2) && targetState != 6 && closing) {
                                GameScreen.transitionTimer = 0;
                            }
                            // Until the intro is finished, a fully open panel is covered in black
                            // and the intro is drawn on top.
                            if (openProgress >= 100 && !endingSeen) {
                                GameScreen.graphics.setColor(0);
                                fillRect(GameScreen.graphics, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                                drawPage();
                            }
                        } else {
                            drawSpriteGroup(InputListener.categoryEntries[selectedCategory], 8, 7, detailPage, firstDetailPage, 5, true, 1);
                            drawSpriteFrames(InputListener.categoryEntries[selectedCategory], 8, 12, detailPage, firstDetailPage, 5, true);
                            drawSpriteGroup(InputListener.categoryEntries[selectedCategory], 8, 17, detailPage, firstDetailPage, 5, false, -1);
                            // The page arrows show for detailPage above 0 and below 7, so pages
                            // run from 0 to 7.
                            if (detailPage > 0) {
                                touchMenu.paintButton(GameScreen.graphics, 2);
                            }
                            if (detailPage < 7) {
                                touchMenu.paintButton(GameScreen.graphics, 8);
                            }
                        }
                        needsRedraw = false;
                    }
                    break;
                case 25:
                    runBoardState(msgId);
                    break;
                case 26:
                    updatePhase(msgId);
                    break;
                case 27:
                    updateMainScreen(msgId);
                    break;
                case 28:
                    if (msgId == 0) {
                        // An exact match on stateFlags skips straight to state 32 with the
                        // transition marked finished.
                        if (GameObject.player.state == 458752) {
                            dialogTextIndex = dialogTextCount;
                            requestState(32);
                            break;
                        }
                        setSoftKeyLabels(5, -2, false);
                        needsRedraw = true;
                        GameObject.timer = 0;
                        fromPause = false;
                    }
                    if (msgId == 3) {
                        resumeDelay = 0;
                        needsRedraw = false;
                        clearFlags();
                        // fromPause survives exit only when the next state is the pause menu (20).
                        if (pendingState != 20) {
                            fromPause = false;
                        }
                    }
                    // Hiding the app during play opens the pause menu. Showing it again sets a
                    // resume delay of 10.
                    if (msgId == 4) {
                        resumeDelay = 10;
                        fromPause = true;
                        requestState(20);
                    }
                    if (msgId == 5) {
                        resumeDelay = 10;
                    }
                    if (msgId == 1) {
                        // Key 18 or either touch command pauses. Keys 11 and 5 skip the transition
                        // instead.
                        if (!isFlagOne(18) && pressedKey != backCommand && pressedKey != confirmCommand) {
                            if (isFlagOne(11) || isFlagOne(5)) {
                                queueSound(24);
                                advancePage();
                            }
                        } else {
                            fromPause = true;
                            queueSound(24);
                            requestState(20);
                        }
                        // Key 19 ends the transition and returns to play. The break skips the
                        // end-of-transition check below.
                        if (isFlagOne(19)) {
                            dialogTextIndex = dialogTextCount;
                            requestState(27);
                            clearFlags();
                            break;
                        }
                        if (dialogTextIndex == dialogTextCount) {
                            requestState(27);
                        }
                    }
                    if (msgId == 2) {
                        needsRedraw = true;
                        if (1 == 0 && !forceRedraw) {
                            break;
                        }
                        GameObject.render(0);
                        paintLevel();
                    }
                    break;
                case 29:
                    updateSplash(msgId);
                    break;
                case 31:
                    updateScrollCredits(msgId);
                    break;
                case 32:
                    runMenuState(msgId);
                    break;
                case 33:
                    updateOptions(msgId);
                    break;
                case 34:
                    updateLoading(msgId);
                    break;
                case 35:
                    updateCredits(msgId);
                    break;
                case 36:
                    onMenuAction(msgId);
                    break;
                case 37:
                    onTextAction(msgId);
                    break;
                default:
                    {
                        new StringBuffer().append("State [").append(currentState).append("] is undefined. Message sent was: ")
                                .append(msgId);
                        break;
                    }
            }
            // Runs after the state's own enter code, so it overrides any selectedItem set there.
            // exitAllowed becomes true on entering every state except the main menu (6), which
            // keeps whatever value it already had.
            if (msgId == 0) {
                selectedItem = 0;
                if (currentState != 6) {
                    exitAllowed = true;
                }
            }
        } catch (Exception e) {
            new StringBuffer().append("Exception from StateMachine messageID[").append(msgId).append("] and stateID[")
                    .append(currentState).append("]");
        }
    }

	protected final void launchLoop() {
		// idleTicks < 0 means no loop thread is running. This guard keeps a second thread from
		// starting.
		if (idleTicks < 0) {
			screenWidth = CameraOffsets.SCREEN_WIDTH;
			screenHeight = CameraOffsets.SCREEN_HEIGHT;
			flagStates = new byte[flagCount];
			keyState = new byte[flagCount];
			pointer0State = 0;
			// Per-pointer arrays are sized for five pointers and allocated only once. Later
			// launches reuse them.
			if (pointerPressed == null) {
				pointerEventX = new int[5];
				pointerEventY = new int[5];
				prevPointerX = new int[5];
				prevPointerY = new int[5];
				pointerX = new int[5];
				pointerY = new int[5];
				pointerEvents = new int[5];
				pointerPressed = new boolean[5];
				pointerDragged = new boolean[5];
				pointerReleased = new boolean[5];
			}
			for (int i = 0; i < 5; i++) {
				pointerEvents[i] = 0;
			}

			long currentTimeMillis = System.currentTimeMillis();
			if (random == null) {
				random = new Random(currentTimeMillis);
			} else {
				random.setSeed(currentTimeMillis);
			}
			idleTicks = 0;
			new Thread(this).start();
		}
	}

	protected final void startSession() {
		// The frame timestamps are reset so the first frame after idle does not count the paused
		// time in fadeStep.
		if (isIdleState) {
			long currentTimeMillis = System.currentTimeMillis();
			lastTimestamp = currentTimeMillis;
			lastFrameMillis = currentTimeMillis;
			lastTickMillis = currentTimeMillis;
			isIdleState = false;
			showCanvas();
			forceRedraw = true;
			// isActive is true while paint() is running. Calling updateFrame then would repaint
			// during a frame.
			if (!isActive) {
				updateFrame();
			}
			clearFlags();
		}
	}

	@Override
	public final void paint(Graphics g) {
		GameScreen.g = g;
		// isActive also blocks a reentrant paint from running the frame logic twice.
		if (!isIdleState && !isActive) {
			isActive = true;
			for (int i = 0; i < flagCount; i++) {
				// Snapshot taken before the update: flagStates shows the state as of this frame.
				// Positive means held, counting frames up to a cap of 126. Negative means released
				// this frame. It is zeroed on the next pass.
				flagStates[i] = keyState[i];
				if (keyState[i] != 0) {
					if (keyState[i] < 0) {
						keyState[i] = 0;
					} else if (keyState[i] < 126) {
						keyState[i]++;
						if (i >= 18) {
							// Keys 18 and up are negated right after counting up, so they read as
							// pressed for one frame and released the next, even while still held.
							keyState[i] = (byte) -keyState[i];
						}
					}
				}
			}
			if (inputDelay > 0) {
				// Integer.MAX_VALUE means hold input off with no time limit. Any other positive
				// value counts down by the frame's elapsed milliseconds. Input flags are cleared
				// for every frame until it runs out.
				if (inputDelay != Integer.MAX_VALUE) {
					inputDelay -= frameTime;
				}
				clearFlags();
			}
			switch (pointer0State) {
			case 1:
				setPointerEvent(0, 4);
				break;

			case 2:
				setPointerEvent(0, 0);
				break;
			}
			for (int i = 0; i < 5; i++) {
				switch (pointerEvents[i]) {
				case 1:
					setPointerEvent(i, 4);
					break;

				case 2:
					setPointerEvent(i, 0);
					break;
				}
				// prevPointerX/Y get the position from before this frame because pointerX/Y are refreshed
				// only afterward.
				prevPointerX[i] = pointerX[i];
				prevPointerY[i] = pointerY[i];
			}
			if (pointer0Pressed) {
				setPointerEvent(0, 1);
				pointer0Pressed = false;
			} else if (pointer0Dragged) {
				setPointerEvent(0, 2);
				pointer0Dragged = false;
				pointer0Released = false;
			} else if (pointer0Released) {
				setPointerEvent(0, 3);
				pointer0Released = false;
			}
			prevPointer0X = pointer0X;
			prevPointer0Y = pointer0Y;
			// Only one event code per pointer per frame, with press over drag over release. A drag
			// also drops a pending release, so that release is never reported.
			for (int i = 0; i < 5; i++) {
				if (pointerPressed[i]) {
					setPointerEvent(i, 1);
					pointerPressed[i] = false;
				} else if (pointerDragged[i]) {
					setPointerEvent(i, 2);
					pointerDragged[i] = false;
					pointerReleased[i] = false;
				} else if (pointerReleased[i]) {
					setPointerEvent(i, 3);
					pointerReleased[i] = false;
				}
				pointerX[i] = pointerEventX[i];
				pointerY[i] = pointerEventY[i];
			}
			// The elapsed time is clamped to 0..1000 ms, so a clock jump or a long stall cannot
			// push the timers by more than a second.
			frameTime = (int) ((lastTimestamp = System.currentTimeMillis()) - lastFrameMillis);
			if (frameTime < 0) {
				frameTime = 0;
			}
			if (frameTime > 1000) {
				frameTime = 1000;
			}
			lastFrameMillis = lastTimestamp;
			remainingTime += frameTime;
			elapsedTime++;
			try {
				if (useBackBuffer && (fadeStarted != 0 || elementMask != 0)) {
					graphics = frameGraphics = backBuffer;
				} else {
					frameGraphics = GameScreen.g;
					graphics = GameScreen.g;
				}
				long currentTimeMillis = System.currentTimeMillis();
				// A gap of over 3 s between painted frames is handled as a pause followed by a
				// resume. Note that onResume sleeps 500 ms on this thread.
				if (lastBeat != 0L && currentTimeMillis - lastBeat > 3000) {
					onPause();
					onResume();
					lastBeat = 0L;
				}
				lastBeat = System.currentTimeMillis();
				// The state switch runs first: handleMessage(3) goes to the old state, then
				// handleMessage(0) goes to the new one with its counters reset.
				if (statePending) {
					handleMessage(3);
					statePending = false;
					screenInitPending = true;
					previousState = currentState;
					currentState = pendingState;
					pendingState = -1;
				}
				if (screenInitPending) {
					screenInitPending = false;
					frameCounter = 0;
					stateMillis = 0;
					dialogBounds = null;
					pressedKey = 0;
					handleMessage(0);
				}
				if (touchMenu != null) {
					touchMenu.update();
				}
				if (messageShown) {
					int flag = findFirstNegativeFlag();
					if (dialogStep == 1 && (flag == 2 || flag == 14 || flag == 1 || flag == 8)) {
						// This toggles between the two choices, 0 and 1.
						dialogResult = (dialogResult + 1) % 2;
						needsRedraw = true;
						queueSound(23);
					}
					// leaving the loop skips the rest of the dialog input handling
					handleInput: {
						if (flag == 18 || flag == 5 || flag == 11) {
							if (dialogTextId != 10) {
								queueSound(24);
							}
							if (dialogTextId == 18 && dialogResult == 1) {
								idleTicks = -1;
								break handleInput;
							} else {
								pendingDialogState = 47;
								pendingAction = 3;
								dialogClosed = true;
							}
						}
						if (pressedKey == backCommand) {
							if (dialogTextId == 18) {
								idleTicks = -1;
								break handleInput;
							} else if (dialogTextId == 72 || dialogTextId == 18) {
								dialogResult = 1;
								pendingAction = 3;
								dialogClosed = true;
							} else {
								dialogResult = 0;
								pendingAction = 3;
								dialogClosed = true;
							}
							pressedKey = 0;
						}
						if (dialogStep == 1 && isTimerRunning && flag == 19) {
							queueSound(45);
							dialogClosed = true;
							pendingAction = 3;
							dialogResult = 2;
						}
						updateFade(true);
					}
					if (!messageShown) {
						clearFlags();
						handleMessage(1);
					}
				} else {
					handleMessage(1);
				}
				int x;
				int y;
				int width;
				int height;
				frameCounter++;
				stateMillis += frameTime;
				effectSoundPlayed = false;
				AdpcmPlayer.startThread();
				if (needsRedraw || forceRedraw) {
					graphics.setColor(0);
					x = screenWidth;
					y = screenHeight;
					fillRect(graphics, 0, 0, x, y);
				}
				if (messageShown) {
					if (needsRedraw || forceRedraw) {
						handleMessage(2);
						// The clip width is a fraction of the screen out of 300, centred. For
						// example, cursorPos 150 on 800 px gives width 400 and left edge
						// (800-400)>>1 = 200.
						x = screenWidth * menuAnimTime / 300;
						y = screenWidth - x >> 1;
						width = screenHeight;
						setClip(graphics, y, 0, x, width);
						x = centerY;
						y = dialogTextHeight + 32;
						if (dialogStep == 0) {
							drawCommands(7);
							width = sprites[92].getPalette();
							sprites[92].setPalette(0);
							sprites[92].drawSubstring(graphics, dialogWrappedText, screenWidth >> 1, x, 3, 0, dialogWrappedText.length());
							sprites[92].setPalette(width);
							// Blinks: bit 512 of the clock flips every 512 ms.
							if (saveSlot == 2 && statHits >= 2 && (System.currentTimeMillis() & 512) != 0) {
								sprites[92].drawString(graphics, getString(83), CameraOffsets.SCREEN_WIDTH >> 1,
										x + (sprites[92].getLineHeight() << 1), 1);
							}
						} else if (dialogStep == 1) {
							boolean switchSide = false;
							y += 96;
							drawCommands(7);
							x = x - (y >> 1) + 16 + (dialogTextHeight >> 1);
							sprites[92].setPalette(0);
							sprites[92].drawSubstring(graphics, dialogWrappedText, screenWidth >> 1, x, 3, 0, dialogWrappedText.length());
							width = dialogResult;
							height = (width + 1) % 2;
							int[] choiceIds = bankData;
							x = activeSlotId;
							for (y = 0; y < 2; y++) {
								if (height == y) {
									drawActive = true;
									switchSide = true;
								} else {
									drawActive = false;
									switchSide = false;
								}
								short[] button = layoutData[y + (switchSide ? 2 : 0)];
								short spriteId = button[5];
								short frameId = button[6];
								short highlightPalette = button[9];
								Sprite sprite = spriteTable[spriteId];
								if (sprite != null) {
									// The palette is saved and put back, so the temporary override
									// does not leak into other draws of this shared sprite.
									int palette = sprite.getPalette();
									if (highlightPalette >= 0) {
										sprite.setPalette(highlightPalette);
									}
									if (activeSide == (width + 1) % 2 && drawActive && frameId > -1) {
										sprite.paintFrame(graphics, 54, button[2], button[3], 0, 0, 0);
									} else if (frameId > -1) {
										sprite.paintFrame(graphics, frameId, button[2], button[3], 0, 0, 0);
									}
									sprite.setPalette(palette);
								}
								if (height == y) {
									spriteTable[1].paintFrame(graphics, 123, layoutData[(switchSide ? 2 : 0) + y][2] - 40,
											layoutData[(switchSide ? 2 : 0) + y][3], 0, 0, 0);
								}
								// Only the low 28 bits of the bank entry are passed, and the top
								// four are dropped.
								drawNamedString(choiceIds[y] & 268435455, x,
										layoutData[y + 8], 0, 0);
							}
						}
						if (hudHidden) {
							drawStatusIcons();
						} else {
							// The scroll state is saved and restored around the status draw, so
							// the dialog's own setting is left unchanged.
							int savedLeftLabel = leftLabelId;
							int savedRightLabel = rightLabelId;
							boolean savedClipActive = clipActive;
							if (dialogStep == 1) {
								if (isTimerRunning) {
									setSoftKeyLabels(2, 0, true);
								} else {
									setSoftKeyLabels(-1, 0, true);
								}
							} else {
								setSoftKeyLabels(-1, 1, true);
							}
							if (!messageShown) {
								drawStatusIcons();
							}
							setSoftKeyLabels(savedRightLabel, savedLeftLabel, savedClipActive);
						}
						needsRedraw = true;
					}
				} else {
					handleMessage(2);
					if (!isPresentAlt) {
						drawStatusIcons();
					}
				}
	
				if (useBackBuffer && isTestMode) {
					boolean hasPending = false;
					// The offscreen overlay is copied to the real Graphics only if
					// effectParams[1][4] was clear. The flag is reset every frame either way.
					if (effectParams[1][4] != 0) {
						hasPending = true;
					}
					effectParams[1][4] = 0;
					if (fadeStarted != 0 || elementMask != 0) {
						if (!hasPending) {
							frameGraphics = GameScreen.g;
							graphics = GameScreen.g;
							drawImageAligned(GameScreen.g, overlay, 0, 0, 20, true);
						}
						fadeStarted = 0;
					}
				}
			} catch (Exception err) {
				// Any exception during a frame ends the game loop.
				idleTicks = -1;
			}
			isActive = false;
			GameScreen.g = null;
		}
	}

	@Override
	protected final void onKeyDown(int key) {
		keyDownPending = true;
		byte index = keyFlagIndex(key);
		// Only acts from released or idle. Auto-repeat while held does not restart the count, and
		// a negative value is reset so the key counts from 1.
		if (keyState != null && keyState[index] <= 0) {
			if (keyState[index] < 0) {
				keyState[index] = 0;
			}
			if (keyState[index] < 126) {
				keyState[index]++;
			}
		}
	}

	@Override
	protected final void onPointerPressed(int x, int y) {
		int pointer = currentPointer;
		if (pointer == 0) {
			pointer0X = x;
			pointer0Y = y;
		}
		pointerEventX[pointer] = x;
		pointerEventY[pointer] = y;
		pointerPressed[pointer] = true;
		if (pointer == 0) {
			pointer0Pressed = true;
		}
		touchMenu.onPointerPressed(x, y);
	}

	@Override
	protected final void onKeyUp(int key) {
		// Key releases are ignored in state 36 while PointerRouter reports state 0.
		if (currentState != 36 || PointerRouter.getState() != 0) {
			// keyDownPending is set by onKeyDown, so the confirm check runs once per press, not on
			// repeated releases.
			if (keyDownPending) {
				pressedKey = key;
				if ((currentState == 2 || currentState == 34 || currentState == 5
						|| firstRun && currentState == 11) && pressedKey == backCommand) {
					GameActivity.instance.onConfirm();
				}
				keyDownPending = false;
			}
			byte index = keyFlagIndex(key);
			if (keyState != null && keyState[index] > 0) {
				keyState[index] = (byte) -keyState[index];
			}
		}
	}

	@Override
	protected final void onPointerDragged(int x, int y) {
		int pointer = currentPointer;
		if (pointer == 0) {
			pointer0X = x;
			pointer0Y = y;
		}
		pointerEventX[pointer] = x;
		pointerEventY[pointer] = y;
		pointerDragged[pointer] = true;
		if (pointer == 0) {
			pointer0Dragged = true;
		}
		touchMenu.onPointerDragged(x, y);
	}

	@Override
	protected final void onPointerReleased(int x, int y) {
		int pointer = GameScreen.currentPointer;
		if (pointer == 0) {
			pointer0X = x;
			pointer0Y = y;
		}
		pointerEventX[pointer] = x;
		pointerEventY[pointer] = y;
		pointerReleased[pointer] = true;
		if (pointer == 0) {
			pointer0Released = true;
		}
		touchMenu.onPointerReleased(x, y);
	}

	@Override
	public final void run() {
		try {
			showCanvas();
			isActive = false;
			while (idleTicks >= 0) {

				if (isIdleState) {
					// The min() keeps a clock that jumps backward from producing a negative
					// elapsed time.
					lastTickMillis = Math.min(lastTickMillis, System.currentTimeMillis());
					Thread.sleep(1);
					continue;
				}
				updateFrame();
				tick();
				forceRedraw = false;

				long now = System.currentTimeMillis();
				lastTickMillis = Math.min(lastTickMillis, now);
				// frameDelay 0 yields without sleeping. A positive value sleeps that many
				// milliseconds. Otherwise frames are paced to frameMillis ms. For example, with
				// 66 ms and a 20 ms frame it sleeps 46 ms, and never less than 1 ms.
				if (frameDelay >= 0) {
					if (frameDelay == 0) {
						Thread.yield();
					} else {
						Thread.sleep(frameDelay);
					}
				} else {
					Thread.sleep(Math.max(1, frameMillis - (now - lastTickMillis)));
				}
				lastTickMillis = System.currentTimeMillis();
			}
		} catch (Exception err) {
			idleTicks = -1;
		}
		// Buffers are released before the activity is told to exit. launchLoop reallocates them on
		// the next start.
		flagStates = null;
		keyState = null;
		packedChunks = null;
		System.gc();
		activity.onGameExit();
	}

	@Override
	public final void onResume() {
		try {
			Thread.sleep(500);
		} catch (Exception err) {
		}
		startSession();
		if (messageShown && dialogStep == 1) {
			dialogResult = 0;
		}
		handleMessage(4);
		if (loopingMusic >= 0) {
			playSound(loopingMusic, true);
		}
	}

	@Override
	public final void onPause() {

		enterIdleState();
		handleMessage(5);

	}

	/**
	 * Built by GameActivity on its first resume. Sets only what the loop and the first state need:
	 * launchLoop starts the thread only while idleTicks is negative, the first startSession shows
	 * the view (showCanvas) because isIdleState is set, and the first frame enters state 1.
	 */
	public GameScreen(BaseActivity activity, ResourceHelper helper) {
		super(activity);
		instance = this;
		GameScreen.activity = activity;
		idleTicks = -1;
		isIdleState = true;
		touchMenu = TouchMenu.getInstance(this);
		resetLayers();
		// Key code -> flag index (keyFlagIndex): the game actions UP, DOWN, LEFT, RIGHT and FIRE
		// (-1 to -5) give 1 to 5, '0' to '9' give 6 to 15, '*' 16, '#' 17, and the soft keys -6 and
		// -7 give 18 and 19. keyFlagOverrides holds remapped keys (setKeyFlagOverride) and starts empty.
		keyFlagOverrides = new Hashtable();
		keyFlags = new Hashtable();
		for (int i = 1; i <= 5; i++) {
			keyFlags.put(new Integer(-i), new Integer(i));
		}
		for (int i = 0; i <= 9; i++) {
			keyFlags.put(new Integer('0' + i), new Integer(6 + i));
		}
		keyFlags.put(new Integer('*'), new Integer(16));
		keyFlags.put(new Integer('#'), new Integer(17));
		keyFlags.put(new Integer(-6), new Integer(18));
		keyFlags.put(new Integer(-7), new Integer(19));
		// The codes BaseCanvas gives the back and menu keys, compared with the last released key.
		backCommand = -8;
		confirmCommand = -9;
		requestState(1);
	}

	/**
	 * One step of the 700 ms menu transition: phase 0 brings the layout in (timer 0 to 700), phase
	 * 2 takes it out (timer 700 to 0). Both end in phase 3, where the layout stands still and this
	 * returns true, so that the caller runs the queued command (processCommand).
	 */
	private static boolean updateTransition(int dt) {
		if (transitionPhase == 0) {
			transitionTimer += dt;
			if (transitionTimer < 700) {
				return false;
			}
			transitionTimer = 700;
		} else if (transitionPhase == 2) {
			transitionTimer -= dt;
			if (transitionTimer > 0) {
				return false;
			}
			transitionTimer = 0;
		}
		transitionPhase = 3;
		return true;
	}

	/**
	 * Entry of a menu: its layout stands still (phase 3 at 700, as the paints of states 24 and 26
	 * force for their still parts), whatever transition the previous screen left.
	 */
	private static void setOverlayModId() {
		transitionPhase = 3;
		transitionTimer = 700;
	}

	/**
	 * The main and pause menus take keys only while their list is not being taken out by a leave
	 * transition (phase 2).
	 */
	private static void updateMenuInput(int rows) {
		inputEnabled = transitionPhase != 2;
	}

	/**
	 * Builds the rows of the current list (itemFlags, itemCount) from layout table {@code table},
	 * showing at most {@code rows} of them. Records 0 to 5 of the table are the templates of the
	 * six blocks of pathData (background of a plain, a selected and a flagged item, then their
	 * texts; see drawItems). Records 6 on are the visible rows: their bounds are dialogBounds, the
	 * rectangles drawOverlays paints into and TouchMenu turns into touch regions. The list starts
	 * with nothing chosen (lastSelection -1), no row offsets and two list cursors with nothing to
	 * play.
	 */
	private static void initLayers(int table, int rows) {
		short[][] records = animFrames[table];
		int count = itemCount;
		int shown = count < rows ? count : rows;
		activeSlotId = table;
		visibleCount = shown;
		isSlotBusy = false;
		lastSelection = -1;
		pathCount = 0;
		pathData = new short[count * 6][];
		for (int i = 0; i < pathData.length; i++) {
			pathData[i] = records[i / count];
		}
		menuAnimations = new AdpcmPlayer[pathData.length];
		dialogBounds = new int[shown][];
		colorTable = new int[shown][2];
		for (int i = 0; i < shown; i++) {
			dialogBounds[i] = getSpriteBounds(records[6 + i]);
		}
		cursorObjects = new AdpcmPlayer[2];
		cursorObjects[0] = new AdpcmPlayer(spriteTable[1], 0, 0);
		cursorObjects[1] = new AdpcmPlayer(spriteTable[1], 0, 0);
	}

	/**
	 * Draws the sprite records (types 205 and 210) of layout table {@code table}. Its text boxes
	 * are drawn by the callers (drawLabel, drawNamedString).
	 */
	private static void drawCommands(int table) {
		for (int i = 0; i < animFrames[table].length; i++) {
			short[] record = animFrames[table][i];
			if (record[0] == 205 || record[0] == 210) {
				drawSpriteAt(record, 0, 0);
			}
		}
	}

	/**
	 * Paints a titled menu: the menu frame (layout 1), the cursor, title string {@code titleId},
	 * the list cursors and, unless a dialog is up, the list with its soft keys.
	 */
	private static void drawMenu(int titleId) {
		drawCommands(1);
		updateCursor();
		drawLabel(getString(titleId), 1, 1, 0, 0);
		updateCursors();
		if (!messageShown) {
			paintPanel();
		}
	}

	/** Back from the guild (24) when it was opened from a game: play goes on (27). */
	private static void resumeGame() {
		pendingAction = 4;
		targetState = 27;
	}

	/**
	 * Records the frame's event of a pointer (1 press, 2 drag, 3 release), which the next frame
	 * turns into 4 (held) or 0; pointer 0 also keeps it in pointer0State.
	 */
	private static void setPointerEvent(int pointer, int event) {
		if (pointer == 0) {
			pointer0State = event;
		}
		pointerEvents[pointer] = event;
	}

    // Opens pack name and reads its offset table; openResource keeps the stream when that pack
    // is open already.
    static void openPack(String name) {
        openResource(name, 0, null, 0);
    }

    // Palette mask of the last request for sprite idx; spriteParams holds it as a short.
    private static int spriteMask(int idx) {
        return spriteParams[idx] & 0xffff;
    }

    // The first sprite from idx on with a pending load (bit 0) or unload (bit 1) request, or -1.
    private static int nextResourceIndex(int idx) {
        for (; idx < spriteFlags.length; idx++) {
            if ((spriteFlags[idx] & 3) != 0) {
                return idx;
            }
        }
        return -1;
    }

    /**
     * Carries out the request for sprite idx: a load reads entry idx of the open pack with the
     * requested palette mask, an unload drops the sprite. The request is cleared first, so a
     * load that fails is not retried. Returns false after a load, so the loading step does one
     * load per frame.
     */
    private static boolean loadResource(int idx) {
        int request = spriteFlags[idx];
        spriteFlags[idx] &= ~3;
        if ((request & 1) != 0) {
            sprites[idx] = createSprite(idx, spriteMask(idx), true, true);
            return false;
        }
        sprites[idx] = null;
        return true;
    }

    // The first sound from idx on that markLoaded flagged for loading, or -1.
    private static int nextSoundIndex(int idx) {
        for (; idx < soundFlags.length; idx++) {
            if ((soundFlags[idx] & 1) != 0) {
                return idx;
            }
        }
        return -1;
    }

    /**
     * Loads sound idx from entry idx of the open pack ("/0") into AdpcmPlayer's slot idx and
     * clears its flag first, so a load that fails is not retried. Returns false, so the loading
     * step does one load per frame.
     */
    private static boolean loadSound(int idx) {
        soundFlags[idx] = 0;
        AdpcmPlayer.loadSound(loadBytes(idx), lastByte, idx, true);
        return false;
    }

    // MIME type of a sound entry from its type byte (lastByte); type 0 is PCM WAV.
    static String getSoundType(int type) {
        return type == 0 ? "audio/x-wav" : null;
    }

    // Number of fields after the 5-field header of a layout record of this type; loadAnimation
    // fills fields 5 to length + 4.
    private static int commandLength(int type) {
        switch (type) {
            case 201:
                return 7;
            case 202:
                return 8;
            case 203:
                return 12;
            case 204:
                return 10;
            case 205:
                return 13;
            case 206:
                return 10;
            case 207:
                return 13;
            case 208:
                return 1;
            case 209:
                return 14;
            case 210:
                return 14;
            default:
                return 0;
        }
    }

    // animFrames[animId] is a working copy of the parsed records, which callers may change; this
    // rebuilds it from animationFrameData[animId].
    private static void copyLayer(int animId) {
        for (int i = 0; i < animationFrameData[animId].length; i++) {
            animFrames[animId][i] = animationFrameData[animId][i].clone();
        }
    }

    // Particle slot 0 (2x3) of the level's base layer, drawn with sprite 21.
    private static void layoutBaseFrames() {
        layoutFrames(21);
    }

    // Load steps 205 to 208; nothing in the code tells what they load.
    private static void loadPalette(int idx) {
    }

    // A fresh level is the slot's progress: the furthest level reached, and a game to continue.
    private static void startLevel() {
        if (currentLevel > extraData[saveSlot]) {
            extraData[saveSlot] = currentLevel;
        }
        hasSavedGame = true;
        saveSettingsAndRecord();
    }

    // Starts queued load part; never reached, since nothing sets pendingLoad.
    private static void startLoading(int part) {
    }

    // Ids below 10000 are UI strings (text entry 0), ids from 10000 on are guild strings (entry 10).
    private static String getString(int id) {
        return id < 10000 ? uiStrings[id] : guildStrings[id - 10000];
    }

    // String index of a level's table; only the current level's table (entry level + 1) is loaded.
    private static String getTableString(int table, int index) {
        return levelStrings[index];
    }

    // Position of language id in the language list, -1 if absent.
    private static int indexOfCode(int id) {
        for (int i = 0; i < languageIds.length; i++) {
            if (languageIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    // Record 1 of store name, or null when the store or the record doesn't exist.
    private static byte[] readRecord(String name) {
        byte[] data = null;
        try {
            recordStore = ResourceReader.open(name, false);
            data = recordStore.read(1);
        } catch (ResourceException e) {
        }
        closeRecordStore();
        return data;
    }

    // Opens store name into recordStore, creating it if missing.
    private static void openRecordStore(String name) throws ResourceException {
        recordStore = ResourceReader.open(name, true);
    }

    // Stops the given sound channel (0 is music).
    private static void stopSlot(int channel) {
        AdpcmPlayer.stopChannel(channel);
    }

    // Plays sound effect id once on channel 1 (channel 0 is music).
    private static void queueSound(int id) {
        playSoundWithVolume(1, id, false);
    }

    // A random int from min up to but not including max.
    private static int randomInRange(int min, int max) {
        return min + random.nextInt(max - min);
    }
}
