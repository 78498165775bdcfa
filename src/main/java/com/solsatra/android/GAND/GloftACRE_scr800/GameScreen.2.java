package com.solsatra.android.GAND.GloftACRE_scr800;

public final class GameScreen extends BaseCanvas implements Listener, Constants, Updatable, Drawable, StateTables, Resettable, Pausable, Runnable {
    public static int currentState;
    private static int loadTotal;
    public static boolean bloodFlag;
    private static byte[] spriteFlags;
    public static int frameCounter;
    private static int animTimer;
    public static int[] loadScript;
    public static int nextState;
    public static int scriptStep;
    private static int scriptLength;
    private static boolean scriptDone;
    private static boolean stepPending;
    private static int loadingStepOffset;
    private static int transitionPhase;
    private static int fadeLevel;
    private static AdpcmPlayer[] cursorObjects;
    private static int fadeMode;
    private static int[] eventTable;
    public static int fontSize;
    private static byte[] mapData;
    private static byte[] levelData;
    private static byte[][][] animFrames2;
    private static short[] scriptTimers;
    private static short[] spriteState;
    private static int[][] scriptOffsets;
    private static int currentScore;
    private static int targetScore;
    public static AdpcmPlayer currentSprite;
    private static AdpcmPlayer bossSprite;
    private static int characterIndex;
    public static boolean advancedMode;
    private static ImageBuffer[] images;
    public static Sprite[] sprites;
    public static boolean needsRedraw;
    public static int currentLevel;
    public static TouchMenu commandBar;
    private static int idleFrames;
    private static AdpcmPlayer cursorActor;
    private static BaseActivity appDescriptor;
    static int fadeStep;
    static GameScreen instance;
    public static Graphics graphics = null;
    static int screenWidth2 = 800;
    static int screenHeight2 = 480;
    private static boolean isTestMode;
    static int[][] effectParams;
    private static ImageBuffer overlay;
    private static Graphics backBuffer;
    private static int leftLabelId;
    private static int rightLabelId;
    public static final int[] defaultTable;
    private static String[] resourceNames;
    private static int[] levelTypes;
    private static byte[] tileTypes;
    private static byte[] iconStates;
    private static int loadedSpriteKey;
    static int levelSpriteId;
    static int firstOverlaySprite;
    static int secondOverlaySprite;
    static int thirdOverlaySprite;
    static int firstOverlayFrame;
    static int secondOverlayFrame;
    public static byte[] gridData;
    static short[][][] animFrames;
    static Sprite[] spriteTable;
    private static AdpcmPlayer[] menuItems;
    private static boolean scriptRunning;
    static boolean isAdShown;
    static int groupIndex;
    static int entryIndex;
    public static boolean bonusDone;
    private static boolean bannerShown;
    private static byte flagByteA;
    private static byte flagByteB;
    private static int barWidth;
    private static int barProgress;
    private static boolean gridScanned;
    private static boolean gotoFinal;
    public static boolean isSkipAllowed;
    private static GameObject[] activeObjects;
    private static int confirmKey;
    private static GameObject player;
    private static int gaugeLeft;
    private static int gaugeRight;
    private static int gaugeCenterY;

    /**
     * Draws nothing until sprites[92] is loaded. A label id of -1 hides that side, and the label
     * text is drawn only in states 28 and 29.
     */
    private static void drawStatusIcons() {
        if (sprites != null && sprites[92] != null) {
            if (leftLabelId != -1) {
                commandBar.paintButton(graphics, 12);
                if (leftLabelId >= 0 && (currentState == 28 || currentState == 29)) {
                    drawLabelAt(getString(leftLabelId), 19, 3, 0, 0, 0);
                }
            }
            if (rightLabelId != -1) {
                commandBar.paintButton(graphics, 13);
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
        int count = Drawable.rankThresholds.length;
        int segment = 0;
        for (int index = 0; index < count; index++) {
            if (position >= Drawable.rankThresholds[index]) {
                segment = index;
            }
        }
        info[0] = segment;
        if (segment < count - 1) {
            info[1] = Drawable.rankThresholds[segment + 1] - Drawable.rankThresholds[segment];
            info[2] = position - Drawable.rankThresholds[segment];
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
            switch (GameScreen.loadScript[scriptStep]) {
                case 0:
                    freeResources();
                    break;
                case 1:
                    loadScene("/2");
                    break;
                case 2:
                    loadScene(resourceNames[GameScreen.currentLevel]);
                    break;
                case 6:
                    loadScene("/21");
                    if (sprites[44] == null) {
                        sprites[44] = createSprite(44, 1, true, false);
                    }
                    break;
                case 7:
                    loadScene("/3");
                    break;
                case 8:
                    loadScene("/8");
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
                    AdpcmPlayer.release(0);
                    AdpcmPlayer.release(2);
                    AdpcmPlayer.release(1);
                    AdpcmPlayer.release(3);
                    AdpcmPlayer.release(4);
                    releaseSpriteSet();
                    mapData = null;
                    break;
                case 22:
                    GameObject.resetAll();
                    GameObject.player = null;
                    GameObject.focusObject = null;
                    GameObject.selectedObject = null;
                    for (int index = 0; index < GameObject.allObjects.length; index++) {
                        GameObject.allObjects[index] = null;
                    }
                    for (int index = 0; index < GameObject.primaryList.length; index++) {
                        GameObject.primaryList[index] = null;
                    }
                    for (int index = 0; index < GameObject.secondaryList.length; index++) {
                        GameObject.secondaryList[index] = null;
                    }
                    animFrames2 = null;
                    scriptTimers = null;
                    spriteState = null;
                    scriptOffsets = null;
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
                    sprites[92] = createSpriteFull(1, 127, 0, 0, true, false, false, false, true);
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
                    loadScene("/4");
                    byte[] bytes = loadBytes(0);
                    images[0] = ImageBuffer.createImage(bytes, 0, bytes.length);
                    freeResources();
                    PointerRouter.init(GameActivity.instance, GameScreen.instance, screenWidth2, screenHeight2);
                    break;
                }
                case 35: {
                    // bloodFlag is true only when the property equals exactly "0". A missing
                    // property leaves it false.
                    String value = appDescriptor.getProperty("HAS-BLOOD");
                    if (value != null) {
                        bloodFlag = value.compareTo("0") == 0;
                        break;
                    }
                    bloodFlag = false;
                    break;
                }
                case 36:
                    // In advanced mode loading ends in state 11, otherwise in state 3.
                    if (advancedMode) {
                        nextState = 11;
                        break;
                    }
                    nextState = 5;
                    nextState = 3;
                    break;
                case 37: {
                    loadTables("/6", 1, 0);
                    GameObject.prepareTemplates();
                    GameObject.prepareAnimations();
                    break;
                }
                case 38:
                    loadSettings();
                    loadGuildData();
                    loadScoreData();
                    break;
                case 39:
                    loadResourceTable("/0");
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
                    loadLevelStrings(buffer.append(localeCode(characterIndex)).toString(), level + 1);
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
                        GameObject.specialObject = GameObject.spawn(520, params);
                        GameObject.hasSpecialObject = true;
                    } else {
                        GameObject.hasSpecialObject = false;
                    }
                    measureItems(levelData);
                    break;
                }
                case 49:
                    loadScene("/23");
                    break;
                case 50: {
                    // Each level owns five consecutive entries in tileTypes and iconStates, so
                    // level 3, slot 2 is index 17. Slots 1 and 2 are always loaded with 1 << shift
                    // palettes. Slots 3 and 4 are optional, and -1 means none.
                    byte shift1 = tileTypes[GameScreen.currentLevel * 5 + 1];
                    sprites[96] = createSprite(iconStates[GameScreen.currentLevel * 5 + 1], 1 << shift1, false, false);
                    sprites[96].buildCache(shift1, 0, -1, false);
                    sprites[96].setPalette(shift1);
                    byte shift2 = tileTypes[GameScreen.currentLevel * 5 + 2];
                    sprites[97] = createSprite(iconStates[GameScreen.currentLevel * 5 + 2], 1 << shift2, false, false);
                    sprites[97].buildCache(shift2, 0, -1, false);
                    sprites[97].setPalette(shift2);
                    if (iconStates[GameScreen.currentLevel * 5 + 3] != -1) {
                        sprites[98] = createSprite(iconStates[GameScreen.currentLevel * 5 + 3], 1, false, false);
                        sprites[98].buildCache(0, 0, -1, false);
                    }
                    if (iconStates[GameScreen.currentLevel * 5 + 4] != -1) {
                        sprites[99] = createSprite(iconStates[GameScreen.currentLevel * 5 + 4], 1, false, false);
                        sprites[99].buildCache(0, 0, -1, false);
                    }
                    break;
                }
                case 51: {
                    loadScene("/21");
                    if (sprites[84] == null) {
                        sprites[84] = createSprite(84, 1, true, true);
                    }
                    if (sprites[56] == null) {
                        sprites[56] = createSpriteFull(56, 1, 0, 0, true, false, false, false, true);
                    }
                    if (sprites[24] == null) {
                        sprites[24] = createSpriteFull(24, 1, 0, 0, true, false, false, false, true);
                    }
                    freeResources();
                    bossSprite = new AdpcmPlayer(sprites[24], 0, 0);
                    bossSprite.play(22, -1);
                    sprites[24].getFrameBounds(GameObject.rect, 51, 0, 0, 0, 0);
                    // The gauge spans from frame 51's left edge to five pixels past the last frame
                    // of animation 33. Its centre line sits five pixels above the middle of that
                    // frame: 100 and 140 give 115.
                    gaugeLeft = GameObject.rect[0];
                    int row = sprites[24].getAnimFrameCount(33) - 1;
                    sprites[24].getAnimFrameBounds(GameObject.rect, 33, row, 0, 0, 0);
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
                        clearLevelInfo();
                        Sprite.freeShared(Sprite.sharedCache);
                    }
                    break;
                case 53:
                    // Type-2 levels load no level sprite here. Those are the levels that spawn the
                    // special object in step 47.
                    if (levelTypes[GameScreen.currentLevel] != 2) {
                        byte shift = tileTypes[GameScreen.currentLevel * 5];
                        levelSpriteId = iconStates[GameScreen.currentLevel * 5];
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
                        // Each data slot has a bloodFlag variant: 8/5, 9/6 and 10/7 for sprite 9,
                        // and 3/1 and 4/2 for sprite 0. Sprite 9 is optional, and slots 1 and 2
                        // are filled only on levels 0, 1, 4 and 9.
                        if (bloodFlag) {
                            bytes = loadBytes(8);
                        } else {
                            bytes = loadBytes(5);
                        }
                        sprites[9].a(0, bytes);
                        if (GameScreen.currentLevel == 0 || GameScreen.currentLevel == 1 || GameScreen.currentLevel == 4 || GameScreen.currentLevel == 9) {
                            if (bloodFlag) {
                                bytes = loadBytes(9);
                            } else {
                                bytes = loadBytes(6);
                            }
                            sprites[9].a(1, bytes);
                            if (bloodFlag) {
                                bytes = loadBytes(10);
                            } else {
                                bytes = loadBytes(7);
                            }
                            sprites[9].a(2, bytes);
                        }
                        bytes = loadBytes(11);
                        sprites[9].a(3, bytes);
                    }
                    bytes = loadBytes(0);
                    sprites[0].a(0, bytes);
                    if (bloodFlag) {
                        bytes = loadBytes(3);
                        sprites[0].a(1, bytes);
                        bytes = loadBytes(4);
                        sprites[0].a(2, bytes);
                        break;
                    }
                    bytes = loadBytes(1);
                    sprites[0].a(1, bytes);
                    bytes = loadBytes(2);
                    sprites[0].a(2, bytes);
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
                            sprites[92].prepareCache(index, 0, -1, -1);
                        }
                    }
                    break;
                case 90:
                    if (GameScreen.currentLevel != 9) {
                        cursorActor = null;
                        menuItems = null;
                        cursorObjects = null;
                        // Outside level 9, only spriteTable entries 1, 6, 7 and 10 survive, and
                        // entry 1 is reset to animation 0.
                        for (int index = 0; index < 13; index++) {
                            if (index != 1 && index != 10 && index != 6 && index != 7) {
                                spriteTable[index] = null;
                            }
                        }
                        spriteTable[1].selectAnimation(0, -1);
                    }
                    break;
                case 140:
                    if (!stepPending) {
                        stepPending = true;
                        int count = 0;
                        // The sprite request count is the number of the 101 sprite flags with bit
                        // 0 set.
                        for (int i = 0; i < 101; i++) {
                            if ((spriteFlags[i] & 1) != 0) {
                                count++;
                            }
                        }
                        loadTotal = count;
                        new StringBuffer().append("[0/").append(loadTotal).append("] - EXECUTE SPRITE REQUESTS");
                    }
                    stepPending = processSpriteRequests();
                    break;
                case 141:
                    if (!stepPending) {
                        stepPending = true;
                        loadTotal = countSoundRequests();
                        new StringBuffer().append("[0/").append(loadTotal).append("] - EXECUTE SOUND REQUESTS");
                    }
                    stepPending = processSoundRequests();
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
        // Steps 140 and 141 keep stepPending true while their requests remain, so the same step
        // runs again next call and loadingStepOffset counts the repeats. Any other step advances
        // scriptStep, even one that threw, because the exception is swallowed above.
        if (!scriptDone) {
            if (stepPending) {
                loadingStepOffset++;
                return;
            }
            scriptStep++;
            loadingStepOffset = 0;
            if (scriptStep >= scriptLength) {
                scriptDone = true;
            }
        }
    }

    /**
     * Phase 0 loads the screen's sprites and resets its flags, 1 updates, 2 draws and 3 tears
     * down.
     */
    private static void updatePhase(int phase) {
        if (phase == 0) {
            setScrollState(-1, -1, true);
            loadScene("/3");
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
                loadScene("/21");
                if (sprites[56] == null) {
                    sprites[56] = createSpriteFull(56, 1, 0, 0, true, false, false, false, true);
                }
                if (sprites[24] == null) {
                    sprites[24] = createSpriteFull(24, 1, 0, 0, true, false, false, false, true);
                }
                freeResources();
            }
        }
        if (phase == 3) {
            spriteTable[4] = null;
            spriteTable[5] = null;
            flagByteB = 0;
            GameScreen.barWidth = 0;
            barProgress = 0;
            applyEvents();
            saveGuildData();
            currentSprite = null;
        }
        if (phase == 1) {
            int stage = findFirstNegativeFlag();
            // While the bonus page is shown, nothing else updates. The page closes once
            // currentScore reaches targetScore.
            if (bannerShown) {
                setScrollState(-1, 1, true);
                if (isFlagOne(11) || isFlagOne(18) || isFlagOne(5)) {
                    queueSound(24);
                    advancePage();
                }
                if (currentScore == targetScore) {
                    bannerShown = false;
                    setScrollState(2, -1, true);
                }
                needsRedraw = true;
                return;
            }
            // Each 50 units of animTimer above 700 is one percent, so animTimer 5700 gives 100.
            // Values of 100 or less fill the bar, and the first value above 100 picks an outcome
            // once.
            int pct = (animTimer - 700) / 50;
            if ((stage == 19 || idleFrames == confirmKey) && pct > 100) {
                queueSound(45);
                isAdShown = false;
                fadeMode = 4;
                nextState = 24;
                if (fadeMode == 2) {
                    GameScreen.transitionPhase = 3;
                } else {
                    GameScreen.transitionPhase = 2;
                    GameScreen.fadeLevel = 700;
                }
            }
            if (pct <= 100) {
                flagByteA = (byte) pct;
            } else if (flagByteA != 110 && flagByteA != 105) {
                // A higher computeProgress() makes outcome 105 more likely. 110 and 105 are
                // outcome codes above any percentage, so this branch never runs twice.
                if (randomInRange(0, 100) <= 100 - computeProgress()) {
                    queueSound(53);
                    flagByteA = 110;
                } else {
                    queueSound(32);
                    flagByteA = 105;
                    GameScreen.transitionPhase = 2;
                    GameScreen.fadeLevel = 700;
                    // Grid marks start at byte 240 with eight slots per group, so group 2, entry 3
                    // sets byte 259.
                    gridData[(groupIndex << 3) + 240 + entryIndex] = 1;
                }
                setScrollState(2, -1, true);
            }
            // flagByteB steps 0 to 4. It becomes 1 when a phase-2 transition ends, then the bar
            // grows 60 per frame to 410 and a new fade starts (2). At the end of that fade it
            // resets (3), waits for fade level 700 (4), then fills the event bars.
            if (flagByteB == 1) {
                GameScreen.barWidth += 60;
                if (GameScreen.barWidth > 410) {
                    GameScreen.barWidth = 410;
                    if (frameCounter > 20) {
                        flagByteB = 2;
                        GameScreen.transitionPhase = 2;
                        GameScreen.fadeLevel = 700;
                    }
                }
            }
            if (flagByteB == 3 && GameScreen.fadeLevel == 700) {
                flagByteB = 4;
                frameCounter = 0;
            }
            if (flagByteB == 4) {
                short limit = Drawable.stageTable[groupIndex][(entryIndex << 2) + 2];
                int length = GameScreen.eventTable.length;
                // eventTable holds records of four ints. Each active record (first int non-zero)
                // gains 5 at index + 2 per frame until the shared barProgress reaches the stage
                // limit.
                for (int index = 0; index < length; index += 4) {
                    if (GameScreen.eventTable[index] != 0) {
                        barProgress += 5;
                        if (barProgress >= limit) {
                            int[] table = GameScreen.eventTable;
                            // The entry that reaches the limit gets only the remaining share. With
                            // limit 12 and barProgress at 10, progress becomes 15, the entry gets
                            // 12 - 15 + 5 = 2, and barProgress is clamped to 12.
                            table[index + 2] = table[index + 2] + (limit - barProgress + 5);
                            barProgress = limit;
                            break;
                        }
                        GameScreen.eventTable[index + 2] = GameScreen.eventTable[index + 2] + 5;
                    }
                }
                if (barProgress >= Drawable.stageTable[groupIndex][(entryIndex << 2) + 2] && !gridScanned) {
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
                            int thresholdCount = Drawable.rankThresholds.length;
                            int rank = 0;
                            for (int i = 0; i < thresholdCount; i++) {
                                if (value >= Drawable.rankThresholds[i]) {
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
                        loadOptionTexts(0, 157, 157);
                        if (commandBar != null) {
                            commandBar.setButton(5, 0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT, 0);
                        }
                    }
                    gridScanned = true;
                }
            }
            int prevPhase = GameScreen.transitionPhase;
            boolean finished = stepTransition(fadeStep);
            stepFade(true);
            if (finished) {
                needsRedraw = true;
                if (GameScreen.transitionPhase == 3) {
                    processCommand(fadeMode, nextState, loadScript);
                }
            }
            // These checks compare with the phase saved before stepTransition, so they fire only
            // on the frame a phase-2 transition ends.
            if (prevPhase == 2 && GameScreen.transitionPhase != 2 && flagByteB == 0) {
                flagByteB = 1;
                frameCounter = 0;
            }
            if (prevPhase == 2 && GameScreen.transitionPhase != 2 && flagByteB == 2) {
                flagByteB = 3;
                GameScreen.transitionPhase = 0;
                GameScreen.fadeLevel = 0;
            }
            needsRedraw = true;
        }
        if (phase == 2) {
            int prevPhase = GameScreen.transitionPhase;
            int prevFade = GameScreen.fadeLevel;
            // Static parts are drawn with the transition forced to phase 3 and fade level 700,
            // then the real values are restored so the animated parts below use them.
            GameScreen.transitionPhase = 3;
            GameScreen.fadeLevel = 700;
            copyFrames(1, 8, 0, 0);
            copyFrames(2, 9, 22, 0);
            drawHudEntries(4, 9, 1);
            copyFrames(Drawable.stageTable[groupIndex][entryIndex << 2], 9, 7, 0);
            drawHudEntries(1, 11, 0);
            copyFrames(1, 11, 6, 0);
            if (flagByteA == 105) {
                copyFrames(1, 11, 6, 2);
            }
            GameScreen.transitionPhase = prevPhase;
            GameScreen.fadeLevel = prevFade;
            short srcX = animFrames[11][6][2];
            short srcY = animFrames[11][6][3];
            if (flagByteB != 2) {
                prevPhase = GameScreen.transitionPhase;
                prevFade = GameScreen.fadeLevel;
                GameScreen.transitionPhase = 3;
                GameScreen.fadeLevel = 700;
            }
            if (flagByteA <= 100) {
                // The bar width scales the percentage to 410 pixels, so flagByteA 50 gives a clip
                // 205 wide and 40 high. The clip is reset to the full screen right after.
                int w = flagByteA * 410 / 100;
                setClip(graphics, srcX, srcY, w, 40);
                copyFrames(1, 11, 6, 1);
                int width = Constants.SCREEN_WIDTH;
                int height = Constants.SCREEN_HEIGHT;
                setClip(graphics, 0, 0, width, height);
            } else if (flagByteA == 110) {
                copyFrames(1, 11, 6, 3);
                copyFrames(1, 11, 8, 0);
            } else if (flagByteA == 105 && flagByteB != 0) {
                if (flagByteB == 3 || flagByteB == 4) {
                    GameScreen.fadeLevel = 0;
                }
                // The reveal grows from the screen centre: a barWidth of 120 clips from
                // SCREEN_CENTER_X - 60 for 120 pixels.
                int x = Constants.SCREEN_CENTER_X - GameScreen.barWidth / 2;
                int barW = GameScreen.barWidth;
                int height = Constants.SCREEN_HEIGHT;
                setClip(graphics, x, 0, barW, height);
                copyFrames(1, 11, 7, 0);
                int fullWidth = Constants.SCREEN_WIDTH;
                int fullHeight = Constants.SCREEN_HEIGHT;
                setClip(graphics, 0, 0, fullWidth, fullHeight);
            }
            GameScreen.transitionPhase = prevPhase;
            GameScreen.fadeLevel = prevFade;
            if ((flagByteA != 105 || flagByteB == 0 && GameScreen.fadeLevel != 0 || flagByteB == 3 || flagByteB == 4) && flagByteA != 110) {
                drawItemList(GameScreen.eventTable, 11, 1, -1, true, false, false, 2);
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
}
