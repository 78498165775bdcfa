package com.solsatra.android.GAND.GloftACRE_scr800;

/**
 * Screen states share one handler per screen, selected by fadeMode: 0 sets up, 1 handles input and
 * ticks, 2 draws; some handlers also use 3, 4 and 5.
 */
public final class GameScreen extends AwtGameScreenBase implements Callback, Constants, Updatable, Drawable, StateTables, Resettable, Pausable, Runnable {
    public static int gameMode;
    public static boolean bonusUnlocked;
    private static byte[] resourceFlags;
    private static byte[] unlockFlags;
    private static int stateTimer;
    private static boolean stateFlag;
    public static int tickCount;
    public static int[] levelTable;
    public static int nextState;
    public static int creditsScrollY;
    private static Sprite[] arrowSprites;
    public static int selectedIndex;
    private static int transitionState;
    public static byte[] actorData;
    public static boolean eventsEnabled;
    private static byte[] levelData;
    public static int stageCounter;
    private static int missionIndex;
    private static int chapterIndex;
    private static int recordPage;
    private static int dialogIndex;
    private static int dialogCount;
    private static int activeCount;
    private static boolean busy;
    public static Image[] sprites;
    private static String creditsText;
    private static int cursorStep;
    private static int cursorPos;
    private static short[] creditsLines;
    public static boolean needsRedraw;
    public static int currentLevel;
    public static TouchMenu touchMenu;
    private static int pressedKey;
    private static boolean forceRedraw;
    private static BaseActivity activity;
    static int frameTime;
    private static int currentPointer;
    public static Graphics graphics = null;
    static int screenWidth = 800;
    static int screenHeight = 480;
    private static int menuAction;
    private static int[] levelProgress;
    private static int[] levelFlags;
    private static int[] levelKinds;
    private static int[] enabledKeys;
    private static int[] menuItems;
    private static int[] indexMap;
    private static int[] itemFlags;
    private static byte[] scoreData;
    public static int playTime;
    public static int statEnemies;
    public static int statShots;
    public static int statHits;
    public static int statBonus;
    public static boolean loadSavedGame;
    static short[][][] animFrames;
    static Image[] menuSprites;
    private static int pendingEvent;
    private static boolean pendingEventFlag;
    private static int missionCount;
    private static int chapterCount;
    private static int recordPageCount;
    public static boolean isSplashShown;
    public static boolean dialogActive;
    private static int dialogWait;
    private static String[] dialogTexts;
    private static int[] dialogTypes;
    private static int[] dialogLine;
    private static int[] dialogReveal;
    private static boolean scoreboardOpen;
    private static GameObject[] activeObjects;
    private static int confirmKey;
    private static int cancelKey;

    /**
     * Mission picker. Left and right move missionIndex with wrap-around, and confirm leads to
     * state 13. Wrapping assumes missionCount is at least 1.
     */
    private static void updateStagePicker(int fadeMode) {
        if (fadeMode == 0) {
            setScrollState(2, -1, false);
            cursorStep = 1;
            cursorPos = 0;
            missionIndex = 0;
            needsRedraw = true;
            arrowSprites[0] = new Sprite(menuSprites[1], 0, 0);
            arrowSprites[0].setAnim(35, -1);
            arrowSprites[1] = new Sprite(menuSprites[1], 0, 0);
            arrowSprites[1].setAnim(36, -1);
        }
        if (fadeMode == 1) {
            int ft = findFirstNegativeFlag();
            // While a transition is pending (state 4), input is dropped so a held key cannot
            // confirm twice or move the cursor mid-fade.
            if (transitionState == 4) {
                pressedKey = 0;
                ft = -1;
            }
            if (ft == 3 || ft == 10) {
                queueSound(23);
                missionIndex--;
                if (missionIndex < 0) {
                    // Stepping back from the first entry wraps to the last. Stepping forward from
                    // the last wraps to 0.
                    missionIndex = missionCount - 1;
                }
            } else if (ft == 4 || ft == 12) {
                queueSound(23);
                missionIndex++;
                if (missionIndex > missionCount - 1) {
                    missionIndex = 0;
                }
            } else if (ft == 19 || pressedKey == confirmKey) {
                queueSound(45);
                transitionState = 4;
                nextState = 13;
            }
            updateFade(true);
            needsRedraw = true;
        }
        if (fadeMode == 2) {
            if (needsRedraw || forceRedraw) {
                menuSprites[1].paintFrame(graphics, 118, 0, 0, 0, 0, 0);
                updateCursor();
                drawCommands(23);
                playClip(117, 23, animFrames[23][6], 0, 0);
                // Missions 5 and 6 use clips 121 and 125. Every other mission uses 109 plus its
                // index, so mission 2 shows clip 111.
                if (missionIndex == 5) {
                    playClip(121, 23, animFrames[23][5], 0, 0);
                } else if (missionIndex == 6) {
                    playClip(125, 23, animFrames[23][5], 0, 0);
                } else {
                    playClip(missionIndex + 109, 23, animFrames[23][5], 0, 0);
                }
                // Shown 1-based: missionIndex 0 is drawn as "1".
                drawLayoutText((new StringBuffer()).append("").append(missionIndex + 1).toString(), animFrames[23][8], 0, 0, -1);
                touchMenu.drawButton(graphics, 4);
                touchMenu.drawButton(graphics, 6);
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
    private static void updateRoundPicker(int fadeMode) {
        if (fadeMode == 0) {
            setScrollState(2, -1, false);
            cursorStep = 1;
            cursorPos = 0;
            chapterIndex = 0;
            needsRedraw = true;
            arrowSprites[0] = new Sprite(menuSprites[1], 0, 0);
            arrowSprites[0].setAnim(35, -1);
            arrowSprites[1] = new Sprite(menuSprites[1], 0, 0);
            arrowSprites[1].setAnim(36, -1);
        }
        if (fadeMode == 1) {
            int ft = findFirstNegativeFlag();
            if (transitionState == 4) {
                pressedKey = 0;
                ft = -1;
            }
            if (ft == 3 || ft == 10) {
                queueSound(23);
                chapterIndex--;
                if (chapterIndex < 0) {
                    chapterIndex = chapterCount - 1;
                }
            } else if (ft == 4 || ft == 12) {
                queueSound(23);
                chapterIndex++;
                if (chapterIndex > chapterCount - 1) {
                    chapterIndex = 0;
                }
            } else if (ft == 19 || pressedKey == confirmKey) {
                queueSound(45);
                transitionState = 4;
                nextState = 13;
            }
            updateFade(true);
            needsRedraw = true;
        }
        if (fadeMode == 2) {
            if (needsRedraw || forceRedraw) {
                menuSprites[1].paintFrame(graphics, 118, 0, 0, 0, 0, 0);
                updateCursor();
                drawCommands(23);
                playClip(57, 23, animFrames[23][6], 0, 0);
                playClip(chapterIndex + 102, 23, animFrames[23][5], 0, 0);
                drawLayoutText((new StringBuffer()).append("").append(chapterIndex + 1).toString(), animFrames[23][8], 0, 0, -1);
                touchMenu.drawButton(graphics, 4);
                touchMenu.drawButton(graphics, 6);
                needsRedraw = true;
            }
        }
    }

    /**
     * Record pages. Each page shows 9 rows from scoreData, left and right flip pages with wrap,
     * and confirm goes to state 6.
     */
    private static void updateRowMenu(int fadeMode) {
        if (fadeMode == 0) {
            setScrollState(2, -1, false);
            cursorStep = 1;
            cursorPos = 0;
            needsRedraw = true;
            recordPage = 0;
            arrowSprites[0] = new Sprite(menuSprites[1], 0, 0);
            arrowSprites[0].setAnim(35, -1);
            arrowSprites[1] = new Sprite(menuSprites[1], 0, 0);
            arrowSprites[1].setAnim(36, -1);
        }
        if (fadeMode == 1) {
            int ft = findFirstNegativeFlag();
            if (transitionState == 4) {
                ft = -1;
                pressedKey = 0;
            }
            if (ft == 3 || ft == 10) {
                queueSound(23);
                recordPage--;
                if (recordPage < 0) {
                    recordPage = recordPageCount - 1;
                }
            } else if (ft == 4 || ft == 12) {
                queueSound(23);
                recordPage++;
                if (recordPage > recordPageCount - 1) {
                    recordPage = 0;
                }
            } else if (ft == 19 || pressedKey == confirmKey) {
                queueSound(45);
                transitionState = 4;
                nextState = 6;
            }
            updateFade(true);
            needsRedraw = true;
        }
        if (fadeMode == 2) {
            if (needsRedraw || forceRedraw) {
                menuSprites[1].paintFrame(graphics, 118, 0, 0, 0, 0, 0);
                updateCursor();
                drawCommands(24);
                playClip(recordPage + 25, 24, animFrames[24][5], 0, 0);
                playClip(120, 24, animFrames[24][8], 0, 0);
                playClip(101, 24, animFrames[24][9], 0, 0);
                playClip(82, 24, animFrames[24][10], 0, 0);
                short scoreX = animFrames[24][9][2];
                short rankX = animFrames[24][10][2];
                short scoreWidth = animFrames[24][9][5];
                short scoreHeight = animFrames[24][9][6];
                short rankWidth = animFrames[24][10][5];
                short rankHeight = animFrames[24][10][6];
                short fontId = animFrames[24][11][10];
                short anchor = animFrames[24][11][9];
                short color = animFrames[24][11][8];
                // each page holds 9 records of 3 bytes: a score (short) and a rank (byte)
                int off = recordPage * 27;
                for (int row = 0; row < 9; row++) {
                    playClip(row + 40, 24, animFrames[24][row + 11], 0, 0);
                    short y = animFrames[24][row + 11][3];
                    short score = readShort(scoreData, row * 3 + off);
                    byte ranking = scoreData[row * 3 + off + 2];
                    // A score or rank of -1 marks an empty slot, which resetRecordBuffer writes.
                    // Such a row shows "-" in both columns.
                    if (score == -1 || ranking == -1) {
                        drawTextAligned("-", scoreX, y, scoreWidth, scoreHeight, fontId, anchor, color);
                        drawTextAligned("-", rankX, y, rankWidth, rankHeight, fontId, anchor, color);
                        continue;
                    }
                    String scoreStr = (new StringBuffer()).append("").append(score).toString();
                    // Scores of 1000 and up get string 122 inserted after the first digit, so 1234
                    // becomes "1" + separator + "234". This is skipped when that string is null.
                    if (score >= 1000 && getString(122) != null) {
                        scoreStr = (new StringBuffer()).append(scoreStr.substring(0, 1)).append(getString(122)).append(scoreStr.substring(1, 4)).toString();
                    }
                    drawTextAligned(scoreStr, scoreX, y, scoreWidth, scoreHeight, fontId, anchor, color);
                    // Rank 5 prints "S". Other ranks count down from 'E', so 0 is "E", 1 is "D"
                    // and 4 is "A".
                    String rankStr = ranking == 5 ? "S" : (new StringBuffer()).append("").append((char) (69 - ranking)).toString();
                    drawTextAligned(rankStr, rankX, y, rankWidth, rankHeight, fontId, anchor, color);
                }
                touchMenu.drawButton(graphics, 4);
                touchMenu.drawButton(graphics, 6);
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
        boolean loop = (i == -1);
        // keeps loading while each load succeeds and entries remain
        while (!loop) {
            boolean isValid = !loop && loadResource(i);
            i++;
            i = nextResourceIndex(i);
            if (!(isValid && i != -1)) {
                loop = true;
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
    private void updateMenuList(int fadeMode) {
        if (fadeMode == 0) {
            setItemList(16, menuItems, 5);
            setScrollState(2, 0, false);
            cursorStep = 1;
            cursorPos = 0;
            needsRedraw = true;
            setMenuRange(22, menuItems.length);
        }
        if (fadeMode == 3) {
            // On fadeMode 3 the current selection is kept in slot 17 of indexMap.
            indexMap[17] = selectedIndex;
        }
        if (fadeMode == 1) {
            updateMenuInput();
            int ft = findFirstNegativeFlag();
            if (transitionState == 4) {
                ft = -1;
                pressedKey = 0;
            }
            if (ft == 18 || ft == 5 || ft == 11) {
                queueSound(24);
                menuAction = 47;
                // Only the low 28 bits of the item flag are compared. The top four bits are
                // ignored.
                if ((itemFlags[selectedIndex] & 0xfffffff) == 117) {
                    transitionState = 4;
                    nextState = 18;
                }
                if ((itemFlags[selectedIndex] & 0xfffffff) == 57) {
                    transitionState = 4;
                    nextState = 19;
                }
            } else if (ft == 19 || pressedKey == confirmKey) {
                queueSound(45);
                transitionState = 4;
                nextState = 20;
            }
            updateFade(true);
            needsRedraw = true;
        }
        if (fadeMode == 2) {
            if (needsRedraw || forceRedraw) {
                GameObject.paintOverlay(0);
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
            if ((resourceFlags[i] & 0x44) == 0) {
                setSpriteFlag(i, 65535, 1, 0);
            }
        }
    }

    /**
     * Same input handling as updateRoundPicker, but confirm goes to state 17. Drawing skips the
     * background frame and the cursor update.
     */
    private static void updateCounterPicker(int fadeMode) {
        if (fadeMode == 0) {
            setScrollState(2, -1, false);
            cursorStep = 1;
            cursorPos = 0;
            chapterIndex = 0;
            needsRedraw = true;
            arrowSprites[0] = new Sprite(menuSprites[1], 0, 0);
            arrowSprites[0].setAnim(35, -1);
            arrowSprites[1] = new Sprite(menuSprites[1], 0, 0);
            arrowSprites[1].setAnim(36, -1);
        }
        if (fadeMode == 1) {
            int ft = findFirstNegativeFlag();
            if (transitionState == 4) {
                pressedKey = 0;
                ft = -1;
            }
            if (ft == 3 || ft == 10) {
                queueSound(23);
                chapterIndex--;
                if (chapterIndex < 0) {
                    chapterIndex = chapterCount - 1;
                }
            } else if (ft == 4 || ft == 12) {
                queueSound(23);
                chapterIndex++;
                if (chapterIndex > chapterCount - 1) {
                    chapterIndex = 0;
                }
            } else if (ft == 19 || pressedKey == confirmKey) {
                queueSound(45);
                transitionState = 4;
                nextState = 17;
            }
            updateFade(true);
            needsRedraw = true;
        }
        if (fadeMode == 2) {
            if (needsRedraw || forceRedraw) {
                drawCommands(23);
                playClip(57, 23, animFrames[23][6], 0, 0);
                playClip(chapterIndex + 102, 23, animFrames[23][5], 0, 0);
                drawLayoutText((new StringBuffer()).append("").append(chapterIndex + 1).toString(), animFrames[23][8], 0, 0, -1);
                touchMenu.drawButton(graphics, 4);
                touchMenu.drawButton(graphics, 6);
                needsRedraw = true;
            }
        }
    }

    /**
     * Builds enabledKeys (91 slots) from the level script. Sprites the script does not need are
     * flagged, the remaining needed entries are loaded, and any slot whose sprite is already
     * present is cleared.
     */
    private static void parseKeyScript() {
        for (int i = 0; i < 91; i++) {
            enabledKeys[i] = 0;
        }
        int pos = 0;
        // each script command: opcode byte, 6 header bytes, parameter count, then 2-byte parameters
        while (pos < levelData.length) {
            int vector = levelData[pos] & 255;
            pos++;
            // The count byte sits 7 bytes after the opcode. A command with 2 parameters therefore
            // spans 1 + 6 + 1 + 4 = 12 bytes.
            int countPos = pos + 2 + 2 + 2;
            int length = levelData[countPos] & 255;
            short objectRef = 0;
            short hitCount = 0;
            short actorRef = -1;
            pos = countPos + 1;
            short rewardKind = 0;
            short propRef = 0;
            // Parameters are numbered from 3, so parameter 6 is the fourth one, read 6 bytes after
            // the count byte.
            for (int i = 3; i < length + 3; i++) {
                if (vector != 40 || i != 13) {
                    if (vector == 26 && i == 6) {
                        actorRef = readShort(levelData, pos);
                    } else if (vector == 38 && i == 11) {
                        hitCount = readShort(levelData, pos);
                    } else if (vector == 55 && i == 6) {
                        objectRef = readShort(levelData, pos);
                    } else if (vector == 85 && i == 6) {
                        propRef = readShort(levelData, pos);
                    } else if (vector == 59 && i == 7) {
                        rewardKind = readShort(levelData, pos);
                    }
                }
                pos += 2;
            }
            if (vector == 26 && actorRef >= 0) {
                // Resource ids taken from the GameObject tables must be below 91, or this index
                // goes out of range.
                enabledKeys[GameObject.actorResourceIds[actorRef]] = 1;
            } else if (vector == 55 && objectRef >= 0) {
                enabledKeys[GameObject.objectResourceIds[objectRef]] = 1;
            } else if (vector == 38 && hitCount > 0) {
                enabledKeys[5] = 1;
            } else if (vector == 85) {
                enabledKeys[GameObject.propResourceIds[propRef]] = 1;
            } else if (vector == 59) {
                // Opcode 59 uses its table entry only when the reward kind is 0. Any other kind
                // marks key 86 instead.
                if (rewardKind == 0) {
                    enabledKeys[StateTables.OPCODE_RESOURCES[vector]] = 1;
                } else {
                    enabledKeys[86] = 1;
                }
            } else if (vector < StateTables.OPCODE_RESOURCES.length && StateTables.OPCODE_RESOURCES[vector] != -1) {
                enabledKeys[StateTables.OPCODE_RESOURCES[vector]] = 1;
                if (vector == 48) {
                    enabledKeys[48] = 1;
                } else if (vector == 83) {
                    enabledKeys[48] = 1;
                    enabledKeys[70] = 1;
                } else if (vector == 39) {
                    enabledKeys[55] = 1;
                } else if (vector == 81) {
                    enabledKeys[65] = 1;
                } else if (vector == 50 || vector == 44) {
                    enabledKeys[80] = 1;
                }
            }
        }
        if (currentLevel == 9) {
            enabledKeys[55] = 1;
        }
        // This pass sees only keys the script referenced. The fixed keys added below come later,
        // so a loaded sprite for one of them is still flagged here if the script does not use it.
        for (int i = 0; i < 91; i++) {
            if (enabledKeys[i] == 0 && sprites[i] != null) {
                setSpriteFlag(i, 65535, 1, 0);
            }
        }
        enabledKeys[38] = 1;
        enabledKeys[6] = 1;
        enabledKeys[52] = 1;
        enabledKeys[30] = 1;
        enabledKeys[22] = 1;
        enabledKeys[72] = 1;
        enabledKeys[81] = 1;
        enabledKeys[74] = 1;
        enabledKeys[5] = 1;
        enabledKeys[12] = 1;
        enabledKeys[19] = 1;
        enabledKeys[21] = 1;
        enabledKeys[22] = 1;
        enabledKeys[23] = 1;
        enabledKeys[24] = 1;
        enabledKeys[26] = 1;
        enabledKeys[89] = 1;
        enabledKeys[35] = 1;
        // Keys 34 and 35 are enabled together.
        enabledKeys[34] = enabledKeys[35];
        enabledKeys[56] = 1;
        if (bonusUnlocked) {
            enabledKeys[64] = 1;
        }
        if (levelKinds[currentLevel] == 2) {
            enabledKeys[47] = 1;
            enabledKeys[41] = 1;
            enabledKeys[53] = 1;
            enabledKeys[55] = 1;
        }
        processEntries();
        // Keys whose sprite is already present are cleared, so a 1 left here means the sprite is
        // still absent.
        for (int i = 0; i < 91; i++) {
            if (enabledKeys[i] == 1 && sprites[i] != null) {
                enabledKeys[i] = 0;
            }
        }
    }

    private static void updateTimePicker(int fadeMode) {
        if (fadeMode == 0) {
            setScrollState(2, -1, false);
            cursorStep = 1;
            cursorPos = 0;
            missionIndex = 0;
            needsRedraw = true;
            arrowSprites[0] = new Sprite(menuSprites[1], 0, 0);
            arrowSprites[0].setAnim(35, -1);
            arrowSprites[1] = new Sprite(menuSprites[1], 0, 0);
            arrowSprites[1].setAnim(36, -1);
        }
        if (fadeMode == 1) {
            int ft = findFirstNegativeFlag();
            if (transitionState == 4) {
                pressedKey = 0;
                ft = -1;
            }
            if (ft == 3 || ft == 10) {
                queueSound(23);
                missionIndex--;
                if (missionIndex < 0) {
                    missionIndex = missionCount - 1;
                }
            } else if (ft == 4 || ft == 12) {
                queueSound(23);
                missionIndex++;
                if (missionIndex > missionCount - 1) {
                    missionIndex = 0;
                }
            } else if (ft == 19 || pressedKey == confirmKey) {
                queueSound(45);
                transitionState = 4;
                nextState = 17;
            }
            updateFade(true);
            needsRedraw = true;
        }
        if (fadeMode == 2) {
            if (needsRedraw || forceRedraw) {
                drawCommands(23);
                playClip(117, 23, animFrames[23][6], 0, 0);
                if (missionIndex == 5) {
                    playClip(121, 23, animFrames[23][5], 0, 0);
                } else if (missionIndex == 6) {
                    playClip(125, 23, animFrames[23][5], 0, 0);
                } else {
                    playClip(missionIndex + 109, 23, animFrames[23][5], 0, 0);
                }
                drawLayoutText((new StringBuffer()).append("").append(missionIndex + 1).toString(), animFrames[23][8], 0, 0, -1);
                touchMenu.drawButton(graphics, 4);
                touchMenu.drawButton(graphics, 6);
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
    private static void updateScrollCredits(int fadeMode) {
        if (fadeMode == 0) {
            setScrollState(2, -1, false);
            creditsScrollY = GameScreen.screenHeight - 32;
        }
        if (fadeMode == 1) {
            if (findFirstSetFlag() == 19 || pressedKey == confirmKey) {
                queueSound(45);
                requestState(6);
            }
            int step = !isFlagNegative(11) && !isFlagNegative(5) ? 2 : 4;
            int lineHeight = sprites[92].getLineSpacing() + sprites[92].getFontHeight() + 1;
            // scroll up until the whole text has left the screen, then restart from the bottom
            if (creditsScrollY > -lineHeight * creditsLines[0]) {
                creditsScrollY -= step;
            } else {
                creditsScrollY = GameScreen.screenHeight - 32;
            }
        }
        if (fadeMode == 2) {
            graphics.setColor(0);
            int width = GameScreen.screenWidth;
            int height = GameScreen.screenHeight;
            drawBackground(graphics, 0, 0, width, height);
            // The version string is substituted into string 74 and the text is re-wrapped on every
            // draw, 160 pixels narrower than the screen.
            creditsText = formatMessage(creditsText = getString(74), new String[] {activity.getAppProperty("MIDlet-Version")});
            creditsLines = sprites[92].wrapText(creditsText, GameScreen.screenWidth - 160, false);
            // Font 92 is shared, so its palette is saved and restored around the credits draw.
            int palette = sprites[92].getPalette();
            sprites[92].setPalette(1);
            sprites[92].drawWrapped(graphics, creditsText, creditsLines,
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
        boolean loop = (i == -1);
        // keeps loading while each load succeeds and entries remain
        while (!loop) {
            boolean in = !loop && loadSound(i);
            i++;
            i = nextSoundIndex(i);
            if (!(in && i != -1)) {
                loop = true;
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
            if ((unlockFlags[i] & 1) != 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * In-game screen. fadeMode 0 prepares a level, 1 ticks play and dialog, 2 paints, 4 clears
     * busy, and 5 forces the exit to state 20.
     */
    private void updateMainScreen(int fadeMode) {
        if (fadeMode == 0) {
            setScrollState(-1, -2, false);
            // gameMode 4 starts a fresh level: objects, counters and the pending event are reset
            // before the level is set up.
            if (gameMode == 4) {
                menuSprites[10] = null;
                resetState();
                int i = 0;
                while (i < activeObjects.length) {
                    activeObjects[i] = null;
                    i++;
                }
                activeCount = 0;
                playTime = 0;
                statEnemies = 0;
                statShots = 0;
                statHits = 0;
                statBonus = 0;
                stageCounter = 0;
                pendingEvent = -1;
                pendingEventFlag = false;
                setupLevel(Updatable.LEVEL_SETUP[currentLevel], levelKinds[currentLevel] == 2);
                startLevel();
            }
            levelTable = null;
            if (loadSavedGame) {
                // A saved game resumes only when the record exists and its first short is nonzero.
                // Otherwise the player starts from an empty 64-byte record.
                if ((GameObject.recordData = readResourceBytes("AC3_RECORD")) != null && readShort(GameObject.recordData, 0) != 0) {
                    actorData = readResourceBytes("AC3_ACTOR");
                    updateSpritePosition(true);
                } else {
                    GameObject.recordData = new byte[64];
                }
                loadSavedGame = false;
            } else if (gameMode == 4) {
                GameObject.recordData = new byte[64];
                saveRecord();
                saveSettings();
            }
            isSplashShown = false;
            if (pendingEvent >= 0) {
                releaseEvent(pendingEvent, pendingEventFlag ? 0 : 1);
                pendingEvent = -1;
                pendingEventFlag = false;
            }
        }
        if (fadeMode == 1) {
            // Play time stops only while scripts are active and the scoreboard is open at the same
            // time.
            if (!hasActiveScripts() || !scoreboardOpen) {
                playTime += frameTime;
            }
            updateGame();
            if (dialogActive) {
                Image font = sprites[92];
                String text = dialogTexts[dialogIndex];
                // A dialog page shows 3 lines, or 8 for type 6 texts.
                int times = 3;
                if (dialogTypes[dialogIndex] == 6) {
                    times = 8;
                }
                if (text != null) {
                    short[] lines = font.wrapText(text, 680, false);
                    // wrapText returns the line count in lines[0], then three values per line from
                    // index 1. The reveal limit is the first value of the last visible line. With
                    // dialogLine 0, 3 lines per page and 5 lines, that is lines[7].
                    short length = lines[0];
                    int width = 0;
                    if (length > dialogLine[0] + times) {
                        width = lines[((dialogLine[0] + times) - 1) * 3 + 1];
                    } else {
                        width = lines[(length - 1) * 3 + 1];
                    }
                    // reveal the visible lines, wait, then move to the next page or the next text
                    if (dialogReveal[0] < width) {
                        // The reveal grows 3 per tick. Once full, the dialog waits 21 ticks before
                        // paging.
                        dialogReveal[0] += 3;
                    } else {
                        dialogWait++;
                        if (dialogWait > 20) {
                            if (dialogLine[0] < length - times) {
                                dialogLine[0] = dialogLine[0] + times;
                                dialogReveal[0] = 0;
                            } else {
                                dialogReveal[0] = 0;
                                dialogLine[0] = 0;
                                dialogIndex++;
                            }
                            if (dialogIndex >= dialogCount) {
                                dialogActive = false;
                            }
                            dialogWait = 0;
                        }
                    }
                }
            }
            int ft = findFirstNegativeFlag();
            // Leaving to state 20 is blocked while the splash is shown. A forced redraw triggers
            // it only when not busy.
            if (!isSplashShown && (ft == 18 || (forceRedraw && !busy) || pressedKey == confirmKey || pressedKey == cancelKey)) {
                // busy stops the same press from firing again until fadeMode 4 clears it.
                busy = true;
                // A failure while fetching the event is ignored so the exit still happens.
                try {
                    if (eventsEnabled && Sprite.hasEvent(0)) {
                        pendingEvent = Sprite.getEvent(0);
                    }
                } catch (Exception e) {
                }
                queueSound(24);
                requestState(20);
            }
        }
        if (fadeMode == 2) {
            // The first frames (frameCounter 2 or less) paint plain black instead of the game.
            if (GameObject.frameCounter > 2) {
                paintGame();
            } else {
                graphics.setColor(0);
                int width = Constants.SCREEN_WIDTH;
                int height = Constants.SCREEN_HEIGHT;
                drawBackground(graphics, 0, 0, width, height);
            }
        }
        if (fadeMode == 4) {
            busy = false;
        }
        if (fadeMode == 5) {
            busy = true;
            requestState(20);
        }
    }

    /**
     * Rebuilds the score store as 81 bytes, which is 27 records of 3 bytes and fills three pages
     * of 9 rows. Every score and rank is set to -1, which updateRowMenu shows as "-".
     */
    private static void resetRecordBuffer() {
        saveRecordReset();
        scoreData = null;
        scoreData = new byte[81];
        for (int i = 0; i < scoreData.length; i = i + 3) {
            writeShort(scoreData, i, (short) (-1));
            writeByte(scoreData, i + 2, (byte) (-1));
        }
        saveScore();
    }
}
