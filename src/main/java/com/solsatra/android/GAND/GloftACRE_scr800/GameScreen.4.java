package com.solsatra.android.GAND.GloftACRE_scr800;

/**
 * 遊戲主畫面
 */
public final class GameScreen extends BaseCanvas
    implements Callback, CameraOffsets, Input, InputListener, Resettable,
               ScreenLayout, ScreenAnchors, Runnable {
    public static int prevScreen;
    public static int currentScreen;
    public static int frameCounter;
    public static int[] pixelBuffer;
    public static int nextState;
    public static int levelIndex;
    private static int fadeLevel;
    private static int transitionPhase;
    private static AdpcmPlayer[] cursorObjects;
    public static int selectedIndex;
    private static int transitionType;
    private static int menuOption;
    public static boolean dataReady2;
    private static boolean isDialogOpen;
    private static int mode;
    private static int dialogType;
    public static int cursorX2;
    private static boolean isSaveOpen;
    public static byte[] saveBuffer;
    public static boolean hasItemA;
    public static boolean effectsOn;
    private static int starCount;
    private static AdpcmPlayer activeSprite;
    private static int loadStep;
    static int fadeAlpha;
    private static byte[] mapData;
    public static AdpcmPlayer currentSprite;
    private static int languageIndex;
    private static boolean busy;
    public static boolean advancedMode;
    public static SpriteSheet[] sprites;
    private static String dialogText2;
    private static int fadeMode;
    private static int cursorPos;
    private static short[] dialogLines;
    public static boolean needsRedraw;
    public static int currentLevel;
    private static int idleFrames;
    private static boolean forceRedraw;
    private static AppDescriptor appDescriptor;
    static int fadeStep;
    static GameScreen instance;
    public static GraphicsContext graphics = null;
    static int screenWidth2 = 800;
    static int screenHeight2 = 480;
    private static int[] defaultPixels;
    static int originX;
    static int originY;
    private static int[] altMenu;
    private static int[] altMenu2;
    private static int[] languageMenu;
    private static int[] langOrder;
    private static int[] indexMap;
    private static int[] itemFlags;
    public static int[] extraData;
    public static int cameraX;
    public static int saveSlot;
    public static boolean hasSave;
    private static byte[] scoreData;
    public static int baseZoom;
    public static int comboCount;
    public static int hitCount2;
    public static int colorA;
    public static int bombCount;
    public static byte[] gridData;
    static short[][][] animFrames;
    static SpriteSheet[] spriteTable;
    private static int cursorStep;
    private static boolean loadingActive;
    public static boolean endingSeen;
    public static boolean bonusSeen;
    public static boolean bonusDone;
    private static int[] configValues;
    private static GameObject[] trackedObjects;
    private static int confirmKey;
    private static GameObject trackedObject;

    /**
     * 更新標題畫面狀態
     * @param phase 階段
     */

    private void updateSplash(int phase) {
        if (phase == 0) {
            setScrollState(-1, 4, false);
            needsRedraw = true;
            currentSprite = new AdpcmPlayer(sprites[56], 0, 0);
            currentSprite.start2(0, 1);
            drawFrame(32);
            dialogText2 = sprites[92].wrapText(getString(152), 700);
        }
        if (phase == 1) {
            int key = findFirstNegativeFlag();
            boolean confirmed = key == 18 || key == 5 || key == 11;
            // The intro plays once, then loops animation 1 until confirmed. Animation 2 plays
            // once, and when it ends the state moves to 27.
            if (currentSprite.frameId == 0 && currentSprite.isDone()) {
                currentSprite.start2(1, -1);
            } else if (currentSprite.frameId == 1 && confirmed) {
                currentSprite.start2(2, 1);
            } else if (currentSprite.frameId == 2 && currentSprite.isDone()) {
                requestState(27);
            }
            needsRedraw = true;
        }
        if (phase == 2) {
            GameObject.setPhase(0);
            paintScreen2();
            if (currentSprite != null) {
                currentSprite.flush();
                sprites[24].drawIcon(graphics, currentSprite.frameId + 41, currentSprite.frameIndex, 0, 100, 0, 0, 0);
                currentSprite.advance(fadeStep);
                if (currentSprite.frameId == 1) {
                    // Bit 9 of the clock switches every 512 ms, so the prompt blinks about once a
                    // second.
                    if ((System.currentTimeMillis() & 512) != 0) {
                        sprites[92].drawText(graphics, getString(83), CameraOffsets.x, 150, 1);
                    }
                    short[] arr = sprites[92].layoutText(getString(152), 640, true);
                    sprites[92].drawTextRows(graphics, getString(152), arr, CameraOffsets.listLimit, 110, 0, 3, 17, -1);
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
        // values, 10 is cameraX, 11 is hasSave, 13 is the slot, 14..16 are the ending and bonus
        // flags, and 17 is isSaveOpen.
        byte[] data = readResourceBytes("AC3_COMMON");
        if (data == null) {
            // A missing record is rebuilt with cameraX 1 and zeroed progress, the same values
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
        data[12] = (byte) (effectsOn ? 1 : 0);
        data[2] = (byte) (hasItemA ? 1 : 0);
        data[3] = (byte) AdpcmPlayer.volumeLevel;
        data[17] = (byte) (isSaveOpen ? 1 : 0);
        data[11] = (byte) (hasSave ? 1 : 0);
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
            setScrollState(-1, 4, false);
            playSound(7, false);
            pixelBuffer = null;
            fadeMode = 1;
            cursorPos = 0;
            needsRedraw = true;
            cursorStep = -1;
            cursorObjects = new AdpcmPlayer[2];
            cursorObjects[0] = new AdpcmPlayer(spriteTable[1], 0, 0);
            cursorObjects[0].start2(32, -1);
            cursorObjects[1] = new AdpcmPlayer(spriteTable[1], 0, 0);
            cursorObjects[1].start2(36, -1);
            initMenuItems();
            resetCounters();
            // Each hit above six costs 500 points, and the bonus never drops below -2500: two hits
            // give (6 - 2) * 500 = 2000, while twenty hits give -7000, which is raised to -2500.
            int bonus = (6 - hitCount2) * 500;
            if (bonus < -2500) {
                bonus = -2500;
            }
            // The time penalty is baseZoom / 1000, capped at 1000. The same quotient is compared
            // with the time threshold for a star below.
            int timePenalty = baseZoom / 1000;
            if (timePenalty > 1000) {
                timePenalty = 1000;
            }
            // The sum is clamped to 1000..9999, so a stored score is always at least 1000. For
            // example, bonus 2000 + combo 10 * 100 + bombs 3 * 100 + colorA 40 * 15 - penalty 120
            // gives 3780.
            int totalScore = bonus + (comboCount * 100) + (bombCount * 100) + (colorA * 15) - timePenalty;
            if (totalScore < 1000) {
                totalScore = 1000;
            } else if (totalScore > 9999) {
                totalScore = 9999;
            }
            starCount = 0;
            // configValues holds five thresholds per level, in the order combo, bombs, colorA,
            // time and hits. Level 2 reads entries 10 to 14, so currentLevel must stay below
            // configValues.length / 5.
            int idx0 = currentLevel * 5;
            int val0 = configValues[idx0];
            int val1 = configValues[idx0 + 1];
            int val2 = configValues[idx0 + 2];
            int val3 = configValues[idx0 + 3];
            int val4 = configValues[idx0 + 4];
            if (comboCount > val0) {
                starCount++;
            }
            if (bombCount == val1) {
                starCount++;
            }
            if (colorA > val2) {
                starCount++;
            }
            if (baseZoom / 1000 < val3) {
                starCount++;
            }
            // The hit count decides the final star cap. An exact match adds a star. Each further
            // band of three extra hits lowers the cap, from 3 to 2 to 1. More than nine extra hits
            // gives zero stars.
            if (hitCount2 == val4) {
                starCount++;
            } else if (hitCount2 <= val4 + 3) {
                if (starCount > 3) {
                    starCount = 3;
                }
            } else if (hitCount2 <= val4 + 6) {
                if (starCount > 2) {
                    starCount = 2;
                }
            } else if (hitCount2 <= val4 + 9) {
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
            activeSprite.start2(53 - starCount, 1);
            AdpcmPlayer sprite = activeSprite;
            sprite.offsetX = 0;
            sprite.offsetY = 0;
            // 保留此關卡的最佳紀錄
            short recStar = readShort(scoreData, saveSlot * 27 + currentLevel * 3);
            byte recHit = scoreData[saveSlot * 27 + currentLevel * 3 + 2];
            // Only a better result replaces the record. A higher stored score keeps both stored
            // values, and an equal score keeps the higher star count. resetProgress fills records
            // with -1, so any first score of 1000 or more replaces it.
            if (recStar > totalScore) {
                starCount = recHit;
                totalScore = recStar;
            } else if (recStar == totalScore && recHit > starCount) {
                starCount = recHit;
            }
            writeShort(scoreData, saveSlot * 27 + currentLevel * 3, (short) totalScore);
            writeByte(scoreData, saveSlot * 27 + currentLevel * 3 + 2, (byte) starCount);
            saveScore();
            saveBuffer = null;
            loadScene("/21");
            if (sprites[56] == null) {
                sprites[56] = createSpriteFull(56, 1, 0, 0, true, false, false, false, true);
            }
            if (sprites[24] == null) {
                sprites[24] = createSpriteFull(24, 1, 0, 0, true, false, false, false, true);
            }
            freeResources();
        }
        if (phase == 3) {
            activeSprite = null;
        }
        if (phase == 1) {
            if (isDialogOpen) {
                // A closed dialog is handled once and returns early, so the same frame does not
                // also read a key.
                isDialogOpen = false;
                if (mode == 0) {
                    toggleMode();
                    return;
                } else if (cursorX2 == 1) {
                    requestState(24);
                    return;
                } else if (cursorX2 == 0) {
                    toggleMode();
                    return;
                }
            }
            int key = findFirstNegativeFlag();
            // The confirm keys only work once transitionPhase reaches 700, which is also when the
            // star animation starts drawing.
            if (transitionPhase >= 700 && (key == 11 || key == 18 || key == 5)) {
                drawFrame(24);
                if (prevScreen != 35) {
                    if (!hasSaveData()) {
                        toggleMode();
                    } else {
                        startMenu(136, 1, false);
                    }
                } else if (saveSlot == 1) {
                    showMessage(getString(96));
                    dataReady2 = true;
                } else {
                    toggleMode();
                }
            }
            cursorObjects[0].advance(fadeStep);
            cursorObjects[1].advance(fadeStep);
            boolean finished = stepTransition(fadeStep);
            updateFade(true);
            if (finished) {
                needsRedraw = true;
                // The queued entry is added only after the transition finishes at fade level 3.
                if (fadeLevel == 3) {
                    addEntry(transitionType, nextState, pixelBuffer);
                }
            }
            needsRedraw = true;
        }
        if (phase == 2) {
            int fillW = CameraOffsets.viewWidth;
            int fillH = CameraOffsets.viewHeight;
            setClip(graphics, 0, 0, fillW, fillH);
            copyFrames(2, 12, 0, 0);
            copyFrames(6, 12, 2, 0);
            drawHudEntries(13, 12, 8);
            if (transitionPhase == 700) {
                activeSprite.advance(fadeStep);
                activeSprite.flush();
            }
        }
        if (phase == 4) {
            busy = false;
            // With data ready and mode 1, the cursor moves to the second choice.
            if (dataReady2 && mode == 1) {
                cursorX2 = 1;
            }
        }
    }

    /**
     * 載入共用設定並同步旗標陣列
     */

    private static void loadSettings() {
        byte[] data = readResourceBytes("AC3_COMMON");
        // A short record or one without the valid marker counts as first run. advancedMode is then
        // set so the language and option screens apply defaults.
        if (data == null || data.length < 18 || data[0] != 1) {
            advancedMode = true;
            createDefaultSettings();
            return;
        }
        languageIndex = data[1];
        isSaveOpen = data[17] == 1;
        hasSave = data[11] > 0;
        // An unknown stored language code falls back to index 0 instead of loading a missing
        // locale.
        if (indexOfCode(languageIndex) == -1) {
            languageIndex = 0;
        }
        extraData[0] = data[7];
        extraData[1] = data[8];
        extraData[2] = data[9];
        cameraX = data[10];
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
            setScrollState(-1, 5, false);
            levelIndex = screenHeight2 - 32;
            loadStep = 0;
        }
        if (phase == 1) {
            // Pressing key 18 skips to the next page at once. It does the same work as the
            // automatic page change below and also plays a sound.
            if (findFirstSetFlag() == 18) {
                if (loadStep == 0) {
                    dialogText2 = getString(156);
                    dialogLines = sprites[92].layoutText(dialogText2, screenWidth2 - 20, false);
                    levelIndex = screenHeight2 - 32;
                    loadStep = 1;
                    drawFrame(24);
                } else if (loadStep == 1) {
                    dialogText2 = formatMessage(getString(74), new String[]{appDescriptor.getDescriptorValue("MIDlet-Version")});
                    dialogLines = sprites[92].layoutText(dialogText2, screenWidth2 - 20, false);
                    levelIndex = screenHeight2 - 32;
                    loadStep = 2;
                    drawFrame(24);
                } else {
                    requestState(33);
                    drawFrame(24);
                }
            }
            // Holding either of the two keys doubles the scroll speed from 2 to 4 pixels per
            // frame.
            int scrollSpeed = !isAchieved(11) && !isAchieved(5) ? 2 : 4;
            // Each page scrolls up from y = screenHeight2 - 32 = 448. Page 0 stops at 60, page 1
            // at -260, and page 2 once every line has passed, at 23 pixels per line, which is
            // dialogLines[0] * -23. The next page then loads, or the state ends after page 2.
            if ((loadStep == 1 && levelIndex > -260) || ((loadStep == 0 && levelIndex > 60) || (loadStep == 2 && levelIndex > dialogLines[0] * (-23)))) {
                levelIndex -= scrollSpeed;
            } else if (loadStep == 0) {
                dialogText2 = getString(156);
                dialogLines = sprites[92].layoutText(dialogText2, screenWidth2 - 20, false);
                levelIndex = screenHeight2 - 32;
                loadStep = 1;
            } else if (loadStep == 1) {
                dialogText2 = formatMessage(getString(74), new String[]{appDescriptor.getDescriptorValue("MIDlet-Version")});
                dialogLines = sprites[92].layoutText(dialogText2, screenWidth2 - 20, false);
                levelIndex = screenHeight2 - 32;
                loadStep = 2;
            } else {
                requestState(33);
            }
        }
        if (phase == 2) {
            int fillW = CameraOffsets.viewWidth;
            int fillH = CameraOffsets.viewHeight;
            setClip(graphics, 0, 0, fillW, fillH);
            graphics.setColor(0);
            fillRect(graphics, 0, 0, screenWidth2, screenHeight2);
            if (loadStep == 0) {
                // The page 0 image follows the scroll but stops at y = 133.
                spriteTable[5].drawFrameAt(graphics, 0, 365, levelIndex < 133 ? 133 : levelIndex, 0, 0, 0);
            } else {
                int oldFrame = sprites[92].getCurrentFrame();
                sprites[92].setFrame(1);
                sprites[92].lineSpacing = 10;
                sprites[92].drawTextRows(graphics, dialogText2, dialogLines, screenWidth2 >> 1, levelIndex, 0, 999, 17, -1);
                sprites[92].resetLayout();
                sprites[92].setFrame(oldFrame);
            }
            // The lower half and the top eighth get dark overlays, so text fades in and out at the
            // edges.
            drawTiledRect(0, screenHeight2 >> 1, screenWidth2, screenHeight2 >> 1, -16777216, 0, 16);
            drawTiledRect(0, 0, screenWidth2, screenHeight2 >> 3, -16777216, 0, 32);
        }
    }

    /**
     * 儲存共用設定中的進度資料
     */

    public static void saveSettingsAndRecord() {
        byte[] data = readResourceBytes("AC3_COMMON");
        if (data == null || data.length < 18 || data[0] != 1) {
            advancedMode = true;
            createDefaultSettings();
            data = readResourceBytes("AC3_COMMON");
        }
        data[6] = (byte) currentLevel;
        // Both the level and the per-slot value are capped at 8 before they are written.
        if (data[6] > 8) {
            data[6] = 8;
        }
        if (!hasSave) {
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
        data[10] = (byte) cameraX;
        data[11] = (byte) (hasSave ? 1 : 0);
        writeRecord("AC3_COMMON", data);
    }

    /**
     * 更新初始設定狀態
     * @param phase 階段
     */

    private static void updateHelp(int phase) {
        if (phase == 0) {
            setScrollState(-1, -1, false);
            fadeMode = 1;
            cursorPos = 0;
        }
        if (phase == 1) {
            if (isDialogOpen) {
                isDialogOpen = false;
                // Dialog type 10 sets both options from the dialog answer, where cursorX2 1 means
                // on.
                if (dialogType == 10) {
                    if (cursorX2 == 1) {
                        hasItemA = true;
                        effectsOn = true;
                    } else {
                        hasItemA = false;
                        effectsOn = false;
                    }
                }
            }
            // On first run both options default to on and advancedMode is cleared. Otherwise the
            // stored flags are read back from AC3_COMMON before saving.
            if (advancedMode) {
                hasItemA = true;
                effectsOn = true;
                advancedMode = false;
            } else {
                byte[] data = readResourceBytes("AC3_COMMON");
                hasItemA = data[2] != 0;
                effectsOn = data[12] != 0;
            }
            saveSettings();
            transitionType = 1;
            nextState = 34;
            pixelBuffer = defaultPixels;
            requestState(4);
            currentLevel = 9;
        }
        if (phase == 2) {
            updateSpritePosition(animFrames[0][0], 0, 0);
        }
        if (phase == 4) {
            busy = false;
            if (dataReady2 && mode == 1) {
                cursorX2 = 1;
            }
        }
    }

    /**
     * 重置遊戲進度資料至新遊戲狀態
     */

    private static void resetProgress() {
        hasSave = false;
        extraData[0] = 0;
        extraData[1] = 0;
        extraData[2] = 0;
        cameraX = 1;
        endingSeen = false;
        bonusSeen = false;
        bonusDone = false;
        // Every 3-byte score entry gets -1 for the score and -1 for the stars, which marks it as
        // having no record.
        for (int i = 0; i < scoreData.length; i += 3) {
            writeShort(scoreData, i, (short) -1);
            writeByte(scoreData, i + 2, (byte) -1);
        }
        for (int i2 = 0; i2 < gridData.length; i2++) {
            gridData[i2] = 0;
        }
        saveScore();
        saveSettings();
        saveGuildData();
        // Level and slot are reset before saveSettingsAndRecord runs, so it writes level 0, slot 0
        // and a zero slot byte, because hasSave is already false.
        currentLevel = 0;
        saveSlot = 0;
        for (int i3 = 0; i3 < GameObject.recordFlags.length; i3++) {
            GameObject.recordFlags[i3] = 0;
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
            setScrollState(-1, -1, false);
            fadeMode = 1;
            cursorPos = 0;
            loadStep = 0;
            loadScene("/3");
            spriteTable[11] = createSprite(11, 1, true, true);
            freeResources();
        }
        if (phase == 1) {
            if (loadStep == 0) {
                loadingActive = true;
                if (frameCounter > 83) {
                    if (GameObject.overlay == null) {
                        GameObject.overlay = GameObject.createOverlay(-17, 0, 0, 16, 0, sprites[55]);
                    }
                    GameObject.overlay.screenX = GameObject.baseX + CameraOffsets.offsetX0;
                    GameObject.overlay.screenY = GameObject.baseY + CameraOffsets.offsetY0;
                    GameObject.overlay.show();
                }
                drawOverlays();
                fadeAlpha = 255;
            } else if (loadStep == 1) {
                // The white fade drops 17 per frame, so 255 reaches 0 in 15 frames. The next step
                // restarts at 255 and drops 34 per frame, reaching 0 in 8 frames, where it is
                // clamped to 0.
                fadeAlpha -= 17;
                if (fadeAlpha <= 0) {
                    playSound(0, true);
                    loadStep = 2;
                    fadeAlpha = 255;
                }
            } else if (loadStep == 2) {
                fadeAlpha -= 34;
                if (fadeAlpha <= 0) {
                    fadeAlpha = 0;
                    // Before the next state, the player, caches, the active object and tile
                    // tables, and audio channels 0 to 4 are released, so the next scene starts
                    // with nothing held from this one.
                    requestState(5);
                    clearCaches();
                    GameObject.reset();
                    GameObject.player = null;
                    GameObject.mapCache = null;
                    GameObject.spriteCache = null;
                    for (int i = 0; i < GameObject.activeObjects.length; i++) {
                        GameObject.activeObjects[i] = null;
                    }
                    for (int i2 = 0; i2 < GameObject.tileCache.length; i2++) {
                        GameObject.tileCache[i2] = null;
                    }
                    for (int i3 = 0; i3 < GameObject.entityCache.length; i3++) {
                        GameObject.entityCache[i3] = null;
                    }
                    AdpcmPlayer.releaseChannel(0);
                    AdpcmPlayer.releaseChannel(1);
                    AdpcmPlayer.releaseChannel(2);
                    AdpcmPlayer.releaseChannel(3);
                    AdpcmPlayer.releaseChannel(4);
                    releaseSpriteSet();
                    mapData = null;
                    unlockMissingKeys();
                    processEntries();
                }
            }
            setScrollState(-1, -1, false);
        }
        if (phase == 2) {
            int fillW = screenWidth2;
            int fillH = screenHeight2;
            setClip(graphics, 0, 0, fillW, fillH);
            if (loadStep == 0) {
                GameObject.drawBackdrop();
            } else if (loadStep == 1) {
                graphics.setColor(16777215);
                int fillW2 = CameraOffsets.viewWidth;
                int fillH2 = CameraOffsets.viewHeight;
                fillRect(graphics, 0, 0, fillW2, fillH2);
                GameObject.player.render(true);
            } else if (loadStep == 2) {
                spriteTable[11].drawFrameAt(graphics, 0, 0, 0, 0, 0, 0);
                // The alpha moves into the top byte of a white ARGB colour. fadeAlpha 255 gives an
                // opaque white veil, and 0 gives a fully clear one.
                int alpha = fadeAlpha << 24;
                int color = alpha | 16777215;
                int fillW3 = CameraOffsets.viewWidth;
                int fillH3 = CameraOffsets.viewHeight;
                drawTiledRect(0, 0, fillW3, fillH3, color, color, 16);
            }
            // On stages 0 to 2 the whole view is overwritten with black after the other drawing.
            if (GameObject.stageIndex <= 2) {
                graphics.setColor(0);
                int fillW4 = CameraOffsets.viewWidth;
                int fillH4 = CameraOffsets.viewHeight;
                fillRect(graphics, 0, 0, fillW4, fillH4);
            }
        }
    }

    /**
     * 儲存紀錄旗標至AC3_RECORD
     */

    public static void saveRecord() {
        writeRecord("AC3_RECORD", GameObject.recordFlags);
    }

    /**
     * 更新選單狀態
     * @param phase 階段
     */

    private void updateLevelSelect(int phase) {
        if (phase == 0) {
            setItemList(3, altMenu, 5);
            removeItem(61, true);
            removeItem(173, true);
            setScrollState(2, 0, false);
            fadeMode = 1;
            cursorPos = 0;
            needsRedraw = true;
            loadAnimation(13, 3);
        }
        if (phase == 3) {
            indexMap[3] = selectedIndex;
        }
        if (phase == 1) {
            updateScroll();
            int key = findFirstNegativeFlag();
            // While transition 4 is running, input is ignored and the idle counter is held at 0,
            // so a key press or timeout cannot queue a second transition.
            if (transitionType == 4) {
                key = -1;
                idleFrames = 0;
            }
            if (key == 18 || key == 5 || key == 11) {
                drawFrame(24);
                // The mask keeps the low 28 bits of the item entry, which hold the string id that
                // is compared. Any upper flag bits are ignored.
                if ((itemFlags[selectedIndex] & 268435455) == 11) {
                    transitionType = 4;
                    nextState = 23;
                    menuOption = 1;
                } else if ((itemFlags[selectedIndex] & 268435455) == 12) {
                    transitionType = 4;
                    nextState = 23;
                    menuOption = 4;
                }
            } else if (key == 19 || idleFrames == confirmKey) {
                drawFrame(45);
                transitionType = 4;
                nextState = 20;
            }
            updateFade(true);
            GameObject.setPhase(0);
            needsRedraw = true;
        }
        if (phase == 2 && (needsRedraw || forceRedraw)) {
            drawCommands(55);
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
            setItemList(-1, altMenu2, 5);
            // The starting cursor row comes from the two option flags: both on gives row 0, only
            // effectsOn gives row 2, only hasItemA gives row 1, and neither gives row 3.
            if (hasItemA && effectsOn) {
                selectedIndex = 0;
            } else if (effectsOn) {
                selectedIndex = 2;
            } else if (hasItemA) {
                selectedIndex = 1;
            } else {
                selectedIndex = 3;
            }
            setScrollState(2, 0, false);
            fadeMode = 1;
            cursorPos = 0;
            needsRedraw = true;
            loadAnimation(21, itemFlags.length);
        }
        if (phase == 1) {
            updateScroll();
            int key = findFirstNegativeFlag();
            if (transitionType == 4) {
                key = -1;
                idleFrames = 0;
            }
            if (key == 18 || key == 5 || key == 11) {
                if ((itemFlags[selectedIndex] & 268435455) == 163) {
                    hasItemA = true;
                    effectsOn = true;
                    drawFrame(24);
                    saveSettings();
                } else if ((itemFlags[selectedIndex] & 268435455) == 164) {
                    stopSlot(0);
                    effectsOn = false;
                    hasItemA = true;
                    saveSettings();
                    drawFrame(24);
                } else if ((itemFlags[selectedIndex] & 268435455) == 12) {
                    // Item 12 sets both flags to true, plays the sound and only then clears
                    // hasItemA, so the sound plays before the saved value changes.
                    stopSlot(1);
                    stopSlot(2);
                    hasItemA = true;
                    effectsOn = true;
                    drawFrame(24);
                    hasItemA = false;
                    saveSettings();
                } else if ((itemFlags[selectedIndex] & 268435455) == 14) {
                    stopSlot(1);
                    stopSlot(2);
                    hasItemA = false;
                    stopSlot(0);
                    effectsOn = false;
                    saveSettings();
                }
                transitionType = 4;
                nextState = 20;
            } else if (key == 19 || idleFrames == confirmKey) {
                drawFrame(45);
                transitionType = 4;
                nextState = 20;
            }
            updateFade(true);
            GameObject.setPhase(0);
            needsRedraw = true;
        }
        if (phase == 2 && (needsRedraw || forceRedraw)) {
            drawCommands(11);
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
            if (advancedMode) {
                clearBuffer();
            }
            if (advancedMode) {
                loadScene("/7");
                loadPackData(2, false);
                loadPackData(1, false);
                loadPackData(21, false);
                freeResources();
                loadScene("/3");
                if (spriteTable[1] == null) {
                    spriteTable[1] = createSprite(1, 1, true, false);
                } else {
                    spriteTable[1].setBounds(0, 0, -1, -1);
                }
                spriteTable[6] = createSprite(6, 3, true, true);
                spriteTable[8] = createSprite(8, 1, true, true);
                freeResources();
                loadScene("/2");
                if (sprites[92] == null) {
                    sprites[92] = createSpriteFull(1, 127, 0, 0, true, false, false, false, true);
                }
                short[] data = (short[]) loadObject(2);
                sprites[92].setData(data);
                freeResources();
                loadTextTable(new StringBuffer().append("/").append(getLocaleCode(0)).toString(), 0);
            }
            setItemList(-1, languageMenu, 5);
            fadeMode = 1;
            cursorPos = 0;
            needsRedraw = true;
            if (advancedMode) {
                loadAnimation(21, 4);
            } else {
                setScrollState(2, 0, false);
                loadAnimation(21, 4);
            }
            resetCounters();
        }
        if (phase == 3) {
            indexMap[8] = selectedIndex;
        }
        if (phase == 1) {
            updateScroll();
            int key = findFirstNegativeFlag();
            if (transitionType == 4) {
                key = -1;
                idleFrames = 0;
            }
            if (key == 18 || key == 5 || key == 11) {
                languageIndex = langOrder[selectedIndex];
                String localePath = new StringBuffer().append("/").append(getLocaleCode(languageIndex)).toString();
                saveSettings();
                // On first run the chosen language is only saved here. The remaining resources
                // load in state 2, and otherwise the menu returns to state 10.
                if (advancedMode) {
                    transitionType = 4;
                    nextState = 2;
                } else {
                    loadScene("/2");
                    // Language 2 uses font resource 0 and all other languages use font 1. The font
                    // is rebuilt before the new text tables load.
                    if (languageIndex == 2) {
                        sprites[92] = createSpriteFull(0, 127, 0, 0, true, false, false, false, true);
                    } else {
                        sprites[92] = createSpriteFull(1, 127, 0, 0, true, false, false, false, true);
                    }
                    short[] data = (short[]) loadObject(2);
                    sprites[92].setData(data);
                    freeResources();
                    loadTextTable(localePath, 0);
                    loadStringTable(localePath, 10);
                    transitionType = 4;
                    nextState = 10;
                }
            } else if (key == 19 || (idleFrames == confirmKey && !advancedMode)) {
                drawFrame(45);
                transitionType = 4;
                nextState = 10;
            }
            updateFade(true);
            needsRedraw = true;
        }
        if (phase == 2 && (needsRedraw || forceRedraw)) {
            int fillW = CameraOffsets.viewWidth;
            int fillH = CameraOffsets.viewHeight;
            setClip(graphics, 0, 0, fillW, fillH);
            setSpriteNumbers(1);
            if (!advancedMode) {
                paintPanel();
                drawLabel(getString(173), 1, 1, 0, 0);
                updateCursors();
            }
            if (!dataReady2) {
                paintOverlay();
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

}
