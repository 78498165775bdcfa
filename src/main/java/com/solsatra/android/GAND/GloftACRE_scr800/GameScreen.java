package com.solsatra.android.GAND.GloftACRE_scr800;

public final class GameScreen
extends BaseCanvas
implements Callback,
CameraOffsets,
Input,
InputListener,
Resettable,
ScreenLayout,
ScreenAnchors,
Runnable {
    public static int currentState;
    public static int frameCounter;
    public static int[] pixelBuffer;
    public static int nextState;
    private static int transitionPhase;
    private static int fadeLevel;
    private static AdpcmPlayer[] cursorObjects;
    public static int selectedIndex;
    private static int coinCount;
    private static int fadeMode;
    public static boolean dataReady2;
    private static boolean isDialogOpen;
    private static int dialogType;
    public static int cursorX2;
    public static byte[] saveBuffer;
    private static int[] boardCells;
    private static int[] eventTable;
    private static int cameraX2;
    private static int cameraY;
    private static int cameraZ;
    private static int currentScore;
    private static int targetScore;
    public static Sprite[] sprites;
    private static int cursorStep;
    private static int cursorPos;
    public static boolean needsRedraw;
    private static boolean isScrolling;
    public static int currentLevel;
    public static TouchMenu commandBar;
    private static int idleFrames;
    static int st;
    private static boolean forceRedraw;
    static int fadeStep;
    public static Graphics graphics = null;
    static int screenWidth2 = 800;
    static int screenHeight2 = 480;
    static int[][] effectParams;
    private static int inputDelay;
    private static int[] defaultPixels;
    private static int[] menuItemsA;
    private static int[] itemIds;
    private static int[] mapIds;
    private static int[] indexMap;
    private static int[] itemFlags;
    public static int[] extraData;
    public static int cameraX;
    public static int baseZoom;
    public static boolean hasSave;
    public static int colorA;
    public static byte[] gridData;
    static short[][][] animFrames;
    static Sprite[] spriteTable;
    static int[][] animLengths;
    private static int lastSelection;
    private static boolean hasPendingMove;
    static int adCounter;
    static int adTimer;
    static boolean boardActive;
    public static boolean bonusSeen;
    private static boolean bannerShown;
    static boolean cursorOnBoard;
    static int cursorIndexA;
    static int cursorRowA;
    static int cursorIndexB;
    static int comboCount2;
    private static byte playerTag;
    private static int displayedBar;
    private static int displayedProgress;
    private static int moveCooldown;
    private static int confirmKey;

    /**
     * Phase 0 sets the state up, 1 handles input and transitions, 2 paints when a redraw is
     * pending, and 3 stores the selection in indexMap.
     */
    private void runMenuState(int phase) {
        if (phase == 0) {
            GameScreen.setItemList(5, mapIds, 5);
            GameScreen.setScrollState(2, 0, false);
            cursorStep = 1;
            cursorPos = 0;
            needsRedraw = true;
            GameScreen.initLayers(20, 2);
        }
        if (phase == 3) {
            indexMap[3] = selectedIndex;
        }
        if (phase == 1) {
            if (isDialogOpen) {
                isDialogOpen = false;
                cursorPos = 0;
                cursorStep = 1;
                // Dialog answer 1 acts: 130 reloads the level as is, and 131 clears all flags
                // first. Any other answer drops the selection and rebuilds the layers.
                if (dialogType == 130) {
                    if (cursorX2 == 1) {
                        animLengths = null;
                        GameScreen.loadLevel(true);
                        return;
                    }
                } else if (dialogType == 131 && cursorX2 == 1) {
                    animLengths = null;
                    for (int i = 0; i < GameData.flags.length; ++i) {
                        GameData.flags[i] = 0;
                    }
                    GameScreen.loadLevel(false);
                    colorA = 0;
                    return;
                }
                selectedIndex = -1;
                GameScreen.initLayers(20, 2);
            } else {
                GameScreen.updateScroll();
                int key = GameScreen.findFirstNegativeFlag();
                if (key == 18 || key == 5 || key == 11) {
                    GameScreen.queueSound(24);
                    // Only the low 28 bits are compared, so any flag bits above them don't stop
                    // 128 or 129 from matching.
                    if ((itemFlags[selectedIndex] & 0xFFFFFFF) == 128) {
                        fadeMode = 2;
                        GameScreen.startMenu(130, 0, true);
                    } else if ((itemFlags[selectedIndex] & 0xFFFFFFF) == 129) {
                        fadeMode = 2;
                        GameScreen.startMenu(131, 0, true);
                    }
                } else if (key == 19 || idleFrames == confirmKey) {
                    GameScreen.queueSound(45);
                    fadeMode = 4;
                    nextState = 20;
                    idleFrames = 0;
                }
            }
            GameScreen.updateFade(true);
            needsRedraw = true;
        }
        if (phase == 2 && (needsRedraw || forceRedraw)) {
            int width = CameraOffsets.viewWidth;
            int height = CameraOffsets.viewHeight;
            GameScreen.setClip(graphics, 0, 0, width, height);
            GameData.paintScreen(0);
            this.drawFrame(132);
            needsRedraw = false;
        }
    }

    private void runLevelSelectState(int phase) {
        if (phase == 0) {
            GameScreen.setItemList(15, menuItemsA, 5);
            GameScreen.setScrollState(2, 0, true);
            cursorStep = 1;
            cursorPos = 0;
            needsRedraw = true;
            currentLevel = 0;
            GameScreen.resetCounters();
            for (int i = 0; i < menuItemsA.length; ++i) {
                // Items past index cameraX are removed, and coinCount is the number kept. For
                // example, cameraX 2 keeps three.
                if (i <= cameraX) continue;
                GameScreen.removeItem(menuItemsA[i], true);
            }
            coinCount = cameraX + 1;
            GameScreen.initLayers(22, 3);
        }
        if (phase == 3) {
            indexMap[15] = selectedIndex;
        }
        if (phase == 1) {
            if (isDialogOpen) {
                isDialogOpen = false;
                cursorPos = 0;
                cursorStep = 1;
                if (dialogType == 123 || dialogType == 127) {
                    if (cursorX2 == 1) {
                        nextState = 27;
                        pixelBuffer = GameScreen.defaultPixels;
                        currentLevel = 0;
                        GameData.flags = new byte[64];
                        baseZoom = selectedIndex;
                        dataReady2 = false;
                        // Only dialog 123 clears the entry's extra data and flags and writes
                        // settings and record. 127 starts fresh without saving.
                        if (dialogType == 123) {
                            extraData[baseZoom] = 0;
                            currentLevel = 0;
                            this.saveSettingsAndRecord();
                            for (int i = 0; i < GameData.flags.length; ++i) {
                                GameData.flags[i] = 0;
                            }
                            this.saveRecord();
                            this.saveSettings();
                        }
                        GameScreen.requestState(4);
                        return;
                    }
                }
                selectedIndex = -1;
                GameScreen.initLayers(22, 3);
            } else {
                GameScreen.updateScroll();
                int key = GameScreen.findFirstNegativeFlag();
                // While a fade of mode 4 runs, input is discarded and the idle count reset, so the
                // transition can't be triggered again.
                if (fadeMode == 4) {
                    key = -1;
                    idleFrames = 0;
                }
                if (key == 18 || key == 5 || key == 11) {
                    GameScreen.queueSound(24);
                    inputDelay = 47;
                    if (hasPendingMove) {
                        if (hasSave) {
                            fadeMode = 2;
                            GameScreen.startMenu(currentLevel >= 0 ? 123 : 127, 0, true);
                        } else {
                            fadeMode = 1;
                            nextState = 27;
                            pixelBuffer = GameScreen.defaultPixels;
                            currentLevel = 0;
                            GameData.flags = new byte[64];
                            baseZoom = selectedIndex;
                        }
                    } else {
                        fadeMode = 4;
                        nextState = 7;
                        baseZoom = selectedIndex;
                    }
                    // Mode 2 waits for the transition and then runs processCommand (phase 3).
                    // Other modes fade from a full 700.
                    if (fadeMode == 2) {
                        transitionPhase = 3;
                    } else {
                        lastSelection = selectedIndex;
                        transitionPhase = 2;
                        fadeLevel = 700;
                    }
                } else if (key == 19 || idleFrames == confirmKey) {
                    GameScreen.queueSound(45);
                    GameScreen.requestState(6);
                }
            }
            if (GameScreen.updateTransition(fadeStep)) {
                needsRedraw = true;
                if (transitionPhase == 3) {
                    GameScreen.processCommand(fadeMode, nextState, pixelBuffer);
                }
            }
            needsRedraw = true;
        }
        if (phase == 2 && (needsRedraw || forceRedraw)) {
            int width = CameraOffsets.viewWidth;
            int height = CameraOffsets.viewHeight;
            GameScreen.setClip(graphics, 0, 0, width, height);
            this.drawCommands(1);
            this.updateCursor();
            this.drawLabel(GameScreen.getString(29), 1, 1, 0, 0);
            this.updateCursors();
            if (!dataReady2) {
                this.paintPanel();
            }
            needsRedraw = false;
        }
    }

    private void runResultState(int phase) {
        if (phase == 0) {
            GameScreen.setItemList(1, itemIds, 5);
            GameScreen.setScrollState(2, 0, true);
            cursorStep = 1;
            cursorPos = 0;
            needsRedraw = true;
            currentLevel = 0;
            GameScreen.resetCounters();
            for (int i = 0; i < itemIds.length; ++i) {
                // Items past extraData[baseZoom] are removed from the list.
                if (i <= extraData[baseZoom]) continue;
                GameScreen.removeItem(itemIds[i], true);
            }
            GameScreen.initLayers(6, 4);
        }
        if (phase == 3) {
            indexMap[1] = 0;
        }
        if (phase == 1) {
            if (isDialogOpen) {
                isDialogOpen = false;
                cursorPos = 0;
                cursorStep = 1;
                if (dialogType == 18) {
                    if (cursorX2 == 1) {
                        st = -1;
                        return;
                    }
                }
            } else {
                GameScreen.updateScroll();
                int key = GameScreen.findFirstNegativeFlag();
                if (fadeMode == 4) {
                    idleFrames = 0;
                    key = -1;
                }
                if (key == 18 || key == 5 || key == 11) {
                    GameScreen.queueSound(24);
                    inputDelay = 47;
                    fadeMode = 1;
                    nextState = 27;
                    pixelBuffer = GameScreen.defaultPixels;
                    // The item flag is offset by 40; a flag of 43 gives level 3.
                    currentLevel = itemFlags[selectedIndex] - 40;
                    GameData.flags = new byte[64];
                    if (fadeMode == 2) {
                        transitionPhase = 3;
                    } else {
                        lastSelection = selectedIndex;
                        transitionPhase = 2;
                        fadeLevel = 700;
                    }
                } else if (key == 19 || idleFrames == confirmKey) {
                    GameScreen.queueSound(45);
                    GameScreen.requestState(8);
                }
            }
            if (GameScreen.updateTransition(fadeStep)) {
                needsRedraw = true;
                if (transitionPhase == 3) {
                    GameScreen.processCommand(fadeMode, nextState, pixelBuffer);
                }
            }
            needsRedraw = true;
        }
        if (phase == 2) {
            if (isScrolling) {
                needsRedraw = true;
                isScrolling = false;
            }
            if (needsRedraw || forceRedraw) {
                this.drawCommands(1);
                this.updateCursor();
                this.drawLabel(GameScreen.getString(39), 1, 1, 0, 0);
                this.updateCursors();
                if (!dataReady2) {
                    this.paintPanel();
                }
                needsRedraw = false;
            }
        }
    }

    private static void runBoardState(int phase) {
        if (phase == 0) {
            boardActive = false;
            GameScreen.setScrollState(2, -1, true);
            cursorStep = 1;
            cursorPos = 0;
            lastSelection = -1;
            GameScreen.loadGuildData();
            // Phases 1 and 2 dereference both cursor objects, and phase 3 drops them, so phase 0
            // must run before the others.
            cursorObjects = new AdpcmPlayer[2];
            GameScreen.cursorObjects[0] = new AdpcmPlayer(spriteTable[1], 0, 0);
            GameScreen.cursorObjects[0].setAnimation(32, -1);
            GameScreen.cursorObjects[1] = new AdpcmPlayer(spriteTable[1], 0, 0);
            GameScreen.cursorObjects[1].setAnimation(36, -1);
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
            cameraX2 = 0;
            cursorIndexB = -1;
            cameraY = 0;
            cameraZ = 0;
            cameraY = 0;
        }
        if (phase == 3) {
            if (cursorObjects != null) {
                cursorObjects = null;
            }
            displayedBar = 0;
            displayedProgress = 0;
        }
        if (phase == 1) {
            int introRunning = 0;
            // For the first ten frames, confirm, accept and back are ignored. At frame 10 the
            // option texts load once, unless the bonus was already seen.
            if (frameCounter <= 10) {
                needsRedraw = true;
                if (frameCounter == 10 && !bonusSeen) {
                    loadOptionTexts(0, 10298, 10298);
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
            // currentScore reaches targetScore, and saveSettings runs after bonusSeen is set.
            if (bannerShown && !bonusSeen) {
                GameScreen.setScrollState(-1, 1, true);
                if (GameScreen.isKeyPressed(11) || GameScreen.isKeyPressed(18) || GameScreen.isKeyPressed(5)) {
                    GameScreen.queueSound(24);
                    advancePage();
                }
                if (currentScore == targetScore) {
                    bonusSeen = true;
                    boardActive = false;
                    GameScreen.setScrollState(2, -1, true);
                    saveSettings();
                }
                needsRedraw = true;
                return;
            }
            int previousIndex = cursorOnBoard ? cursorIndexB : cursorIndexA;
            int pressedKey = GameScreen.findFirstSetFlag();
            boolean onBoard = cursorOnBoard;
            int key = GameScreen.findFirstNegativeFlag();
            int lastFree = -1;
            int firstFree = -1;
            int index;
            int count;
            int top;
            if (onBoard) {
                index = cursorIndexB;
                top = comboCount2;
                count = boardCells.length / 4;
            } else {
                index = cursorIndexA;
                top = cursorRowA;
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
                    cursorObjects[1].setAnimation(36, -1);
                } else if (!onBoard && newIndex == count - 1 || onBoard && newIndex == lastFree) {
                    cursorObjects[1].setAnimation(35, -1);
                } else {
                    cursorObjects[1].setAnimation(37, -1);
                }
            }
            if (onBoard) {
                cursorIndexB = newIndex;
                comboCount2 = top;
            } else {
                cursorIndexA = newIndex;
                cursorRowA = top;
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
                GameScreen.startMenu(148, 0, false);
                dataReady2 = true;
                boardActive = false;
                cursorStep = 1;
                cursorPos = 0;
            }
            if (isDialogOpen) {
                isDialogOpen = false;
                // Answer 1 with a filled slot starts the fade toward state 26. Any other answer
                // only clears boardActive.
                if (cursorX2 == 1) {
                    if (hasEvent) {
                        fadeMode = 4;
                        nextState = 26;
                        if (fadeMode == 2) {
                            transitionPhase = 3;
                        } else {
                            transitionPhase = 2;
                            fadeLevel = 700;
                        }
                    }
                } else {
                    boardActive = false;
                }
            }
            // A cursor move sets playerTag to ±108: negative when the index grew, positive when it
            // shrank. The block below brings it 9 closer to zero each update, so it settles after
            // 12 updates.
            if (!cursorOnBoard && previousIndex != cursorIndexA) {
                if (previousIndex < cursorIndexA) {
                    playerTag = (byte)-108;
                } else {
                    playerTag = 108;
                }
            } else if (cursorOnBoard && previousIndex != cursorIndexB) {
                if (previousIndex < cursorIndexB) {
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
                if (pressedKey != 19 && idleFrames != confirmKey) {
                    if (pressedKey == 5 || pressedKey == 11) {
                        if (cursorOnBoard) {
                            if (moveCooldown == 0) {
                                moveCooldown = 10;
                                int cell = cursorIndexB << 2;
                                int slot = cursorIndexA << 2;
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
                                // board starts there. cameraY holds the slot index: 4 is the last
                                // slot, 0 the first.
                                cameraX2 = cursorIndexB;
                                cameraZ = comboCount2;
                                cursorIndexB = -1;
                                cursorObjects[0].setAnimation(32, -1);
                                cursorOnBoard = false;
                                boardActive = false;
                                if (cameraY == 4) {
                                    cursorObjects[1].setAnimation(35, -1);
                                } else if (cameraY == 0) {
                                    cursorObjects[1].setAnimation(36, -1);
                                } else {
                                    cursorObjects[1].setAnimation(37, -1);
                                }
                                GameScreen.setScrollState(2, 1, true);
                                GameScreen.queueSound(24);
                            }
                        } else {
                            if (hasFreeCell) {
                                moveCooldown = 10;
                                cursorIndexB = comboCount2;
                                cursorObjects[0].setAnimation(33, -1);
                                cursorOnBoard = true;
                                GameScreen.queueSound(24);
                                cameraY = cursorIndexA;
                                int cellIndex = cameraX2;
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
                                cursorIndexB = cellIndex;
                                // Keep the earlier scroll top if the new cell is within five rows
                                // of the old one. Otherwise snap it: 0 near the start, 17 near the
                                // end (rows 17..21 show the last window), or else the cell's block
                                // of five, e.g. cell 12 gives top 10.
                                if (Math.abs(cellIndex - cameraX2) < 5) {
                                    comboCount2 = cameraZ;
                                } else if (cursorIndexB < 5) {
                                    comboCount2 = 0;
                                } else if (cursorIndexB > 16) {
                                    comboCount2 = 17;
                                } else {
                                    comboCount2 = cellIndex / 5 * 5;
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
                                if (cursorIndexB == cellIndex) {
                                    cursorObjects[1].setAnimation(30, -1);
                                } else if (cursorIndexB > cellIndex) {
                                    cursorObjects[1].setAnimation(35, -1);
                                } else {
                                    do {
                                        if (++cellIndex == 22) {
                                            cellIndex = 0;
                                        }
                                    } while (boardCells[cellIndex << 2] == 0 || boardCells[(cellIndex << 2) + 3] != 0);
                                    if (cursorIndexB > cellIndex) {
                                        cursorObjects[1].setAnimation(37, -1);
                                    } else {
                                        cursorObjects[1].setAnimation(36, -1);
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
                        fadeMode = 4;
                        nextState = 24;
                        cursorIndexA = 0;
                        cursorRowA = 0;
                        cursorIndexB = -1;
                        comboCount2 = 0;
                        displayedBar = 0;
                        displayedProgress = 0;
                        if (fadeMode == 2) {
                            transitionPhase = 3;
                        } else {
                            transitionPhase = 2;
                            fadeLevel = 700;
                        }
                    } else {
                        moveCooldown = 10;
                        cameraX2 = cursorIndexB;
                        cameraZ = comboCount2;
                        cursorOnBoard = false;
                        boardActive = false;
                        cursorIndexB = -1;
                        cursorObjects[0].setAnimation(32, -1);
                        if (cameraY == 4) {
                            cursorObjects[1].setAnimation(35, -1);
                        } else if (cameraY == 0) {
                            cursorObjects[1].setAnimation(36, -1);
                        } else {
                            cursorObjects[1].setAnimation(37, -1);
                        }
                    }
                    idleFrames = 0;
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
            // A cursorIndexB of -1 (no board cursor) reads record 0.
            int[] segment = GameScreen.getSegmentInfo(boardCells[((cursorIndexB > 0 ? cursorIndexB : 0) << 2) + 2]);
            int percent = 0;
            // percent stays 0 when segment[2] is 0. For example, 3 of 12 gives 25.
            if (segment[2] != 0) {
                percent = segment[2] * 100 / segment[1];
            }
            if (displayedProgress < percent) {
                displayedProgress += 5;
                if (displayedProgress > percent) {
                    displayedProgress = percent;
                }
            } else if (displayedProgress > percent) {
                displayedProgress -= 5;
                if (displayedProgress < percent) {
                    displayedProgress = percent;
                }
            }
            cursorObjects[0].update(fadeStep);
            cursorObjects[1].update(fadeStep);
            boolean finished = GameScreen.updateTransition(fadeStep);
            GameScreen.updateFade(true);
            if (finished) {
                needsRedraw = true;
                if (transitionPhase == 3) {
                    GameScreen.processCommand(fadeMode, nextState, pixelBuffer);
                }
            }
            needsRedraw = true;
        }
        if (phase == 2) {
            int width = CameraOffsets.viewWidth;
            int height = CameraOffsets.viewHeight;
            GameScreen.setClip(graphics, 0, 0, width, height);
            GameScreen.paintLayer(1, 9, 0, 0);
            GameScreen.paintLayer(3, 9, 22, 0);
            GameScreen.drawLayer(6, 9, 1);
            GameScreen.paintLayer(InputListener.frameTable[adCounter][adTimer << 2], 9, 7, 0);
            GameScreen.drawItemListShort(eventTable, 9, 12, cursorIndexA, true, false, !cursorOnBoard, 0);
            GameScreen.drawItemList(boardCells, 9, 17, cursorIndexB, comboCount2, 5, true, true, cursorOnBoard, 1);
            // fadeLevel 700 gives 255, and 350 gives 127. The effect is applied only below 255.
            int alpha = fadeLevel * 255 / 700;
            if (alpha < 255) {
                GameScreen.clearInput(12, false);
                effectParams[12][1] = alpha;
            }
            // The clip of sprite 92 is saved and restored around the two labels, so other drawing
            // with it keeps its own clip.
            int savedClip = sprites[92].getClipX();
            sprites[92].setClipX(animFrames[9][26][8]);
            sprites[92].drawString(graphics, GameScreen.getString(animFrames[9][26][18]), animFrames[9][26][2], animFrames[9][26][3], 20);
            sprites[92].setClipX(animFrames[9][27][8]);
            sprites[92].drawString(graphics, GameScreen.getString(animFrames[9][27][18]), animFrames[9][27][2], animFrames[9][27][3], 20);
            sprites[92].setClipX(savedClip);
            if (alpha < 255) {
                GameScreen.setKeyPressed(12, false);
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
                GameScreen.clearInput(13, false);
                effectParams[13][1] = scale;
                int fade = Math.abs(5 - moveCooldown) * 255 / 5;
                effectParams[13][2] = fade;
                int fromElement;
                int toElement;
                if (cursorOnBoard) {
                    // Slots are layout elements 12..16. Board rows are element 17 plus the row
                    // within the visible window, so index minus top.
                    fromElement = cursorIndexA + 12;
                    toElement = cursorIndexB + 17 - comboCount2;
                } else {
                    toElement = cursorIndexA + 12;
                    fromElement = cameraX2 + 17 - cameraZ;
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
                GameScreen.setKeyPressed(13, false);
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
            if (cursorOnBoard && boardCells[cursorIndexB << 2] != 0) {
                GameScreen.paintLayer(1, 9, 25, 0);
                int progressWidth = displayedProgress * 537 / 100;
                GameScreen.drawRect(graphics, 122, 426, progressWidth, 12);
            }
            if (cursorOnBoard) {
                commandBar.paintButton(graphics, 4);
                commandBar.paintButton(graphics, 6);
            }
            // The banner is painted last, over a black fill of the whole screen, so it hides the
            // board.
            if (bannerShown && !bonusSeen) {
                graphics.setColor(0);
                int fullWidth = screenWidth2;
                int fullHeight = screenHeight2;
                GameScreen.drawRect(graphics, 0, 0, fullWidth, fullHeight);
                drawPage();
            }
            needsRedraw = false;
        }
    }

}
