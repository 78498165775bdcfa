package com.solsatra.android.GAND.GloftACRE_scr800;

/**
 * The screen's state machine. All fields are static, so every instance shares one set of state,
 * resources and menu data.
 */
public final class GameScreen extends BaseCanvas implements Callback, CameraOffsets, Input, InputListener, Resettable, ScreenLayout, ScreenAnchors, Runnable {
    public static int previousState;
    public static int currentState;
    private static int loadSubStepCount;
    public static boolean hasBlood;
    private static byte[] spriteFlags;
    private static short[] spriteParams;
    private static byte[] soundFlags;
    private static int nextState;
    private static boolean stateFlag;
    public static int frameCounter;
    private static int loadingTime;
    /**
     * Command list run by the loading state (4). Its identity is compared against gameLoadCommands
     * and levelLoadCommands to decide whether a tip is shown.
     */
    public static int[] loadCommands;
    public static int targetState;
    public static int loadStep;
    private static int loadStepCount;
    private static boolean transitionPending;
    private static boolean loadingDone;
    private static boolean subStepMode;
    private static int loadSubStep;
    private static int transitionMode;
    private static int transitionTimer;
    private static AdpcmPlayer[] boardAnimations;
    public static int selectedItem;
    public static int firstVisibleItem;
    /**
     * Values set in this file: 1 goes with loadCommands and a target, 2 with a dialog opened by
     * toggleMode, 4 with a plain targetState. While 4 is pending, menu keys are ignored.
     */
    private static int pendingAction;
    private static int subMenuMode;
    public static boolean messageShown;
    private static boolean dialogClosed;
    private static int dialogId;
    public static int dialogResult;
    public static boolean dataReset;
    public static byte[] saveBuffer;
    private static int[] boardValues;
    private static int[] boardMarks;
    private static boolean inputEnabled;
    public static boolean soundEnabled;
    public static boolean musicEnabled;
    private static StringBuffer textBuffer;
    private static int textScroll;
    private static int subPhase;
    /**
     * Alpha for the title fades, kept within 0..255.
     */
    static int fadeAlpha;
    public static String languageCode;
    private static int transitionStep;
    private static int transitionStepEnd;
    public static AdpcmPlayer tipAnimation;
    private static int languageIndex;
    private static boolean visible;
    public static boolean firstRun;
    private static ImageBuffer[] images;
    public static Sprite[] sprites;
    private static String tipText;
    private static int menuAnimStep;
    private static int menuAnimTime;
    private static short[] tipLines;
    public static boolean needsRepaint;
    private static boolean forceRepaint;
    private static int[] recordBuffer;
    public static int tipIndex;
    public static TouchMenu touchMenu;
    private static int touchCommand;
    static int selectedSlot;
    private static boolean fullRepaint;
    private static BaseActivity activity;
    static int frameTime;
    static GameScreen instance;
    public static Graphics graphics = null;
    static int screenWidth2 = 800;
    static int screenHeight2 = 480;
    /**
     * Set to 1 while the loading state is active and to -1 otherwise.
     */
    private static int loadingIndicator = -1;
    private static Graphics backBuffer;
    private static int cursorFrame;
    private static int[] gameLoadCommands;
    public static final int[] menuLoadCommands;
    private static int[] levelLoadCommands;
    private static int[] mainMenuItems;
    private static int[] helpMenuItems;
    private static int[] pauseMenuItems;
    private static int[] settingsMenuItems;
    private static int[] soundMenuItems;
    private static int[] languageIds;
    /**
     * Saved list positions by slot: 0 main menu, 3 settings, 4 pause, 8 language, 16 help. Slots 2
     * and 15 are cleared on some entries.
     */
    private static int[] savedSelections;
    /**
     * Each entry holds a menu id in its low 28 bits.
     */
    private static int[] menuItems;
    public static int currentLevel;
    public static int savedLevel;
    public static boolean hasSavedGame;
    public static boolean newGameSelected;
    public static int restartStage;
    public static int levelTime;
    public static boolean continueSelected;
    static short[][][] frameData;
    static Sprite[] uiSprites;
    static int[][] dialogData;
    private static AdpcmPlayer[] menuAnimations;
    private static int selectedEntry;
    private static boolean exitAllowed;
    private static boolean openedFromGame;
    private static boolean startingGame;
    private static boolean restoreSelection;
    private static boolean fromResults;
    static boolean showingDetails;
    static int selectedCategory;
    static int detailPage;
    static int listScroll;
    static int firstDetailPage;
    private static boolean exiting;
    /**
     * Panel opening progress, from 0 (closed) to 100 (open).
     */
    private static int openProgress;
    static boolean closing;
    static boolean detailsLoaded;
    public static boolean introFinished;
    public static boolean resourcesLoaded;
    private static boolean openSoundPlayed;
    static int entryIndex;
    static int entryScroll;
    static int entrySelected;
    static int entryTimer;
    private static int boardCount;
    private static int boardIndex;
    private static boolean skipSelectionRestore;
    private static int resumeDelay;
    private static boolean fromPause;
    private static boolean storeMode;
    private static int backCommand;
    private static int confirmCommand;
    public static boolean backBufferReady;
    private static GameWorld world;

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
                        visible = false;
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
                        visible = false;
                    }
                    if (msgId == 5) {
                        visible = true;
                    }
                    break;
                case 2:
                    if (msgId == 0) {
                        // Each resource is read between openPack and closePack. The splash sprite
                        // is loaded only once and dropped on exit.
                        openPack("/20");
                        if (sprites[91] == null) {
                            sprites[91] = loadSprite(0, 1, true, true);
                        }
                        closePack();
                        startLoading();
                        needsRepaint = true;
                    }
                    if (msgId == 1) {
                        // Staged loading keyed on elapsed loadingTime. Each block is guarded by a
                        // null check on one slot. The blocks are not in time order: if one long
                        // update crosses several thresholds, the 4000 and 6100 blocks run before
                        // the 1000 block that loads font sprite 92 and the text tables.
                        if (loadingTime > 4000 && frameData[0] == null) {
                            String value = activity.getProperty("HAS-BLOOD");
                            if (value != null) {
                                // The blood flag is true only when the property is exactly "0". A
                                // missing property gives false.
                                hasBlood = value.compareTo("0") == 0;
                            } else {
                                hasBlood = false;
                            }
                            loadSettings();
                            loadGuildData();
                            goToStore();
                            loadTextTableRange("/6", 1, 0);
                            GameWorld.loadTables();
                            GameWorld.initTables();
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
                            closePack();
                        }
                        if (loadingTime > 6100 && uiSprites[10] == null) {
                            openPack("/3");
                            createSprites();
                            closePack();
                            showCursor();
                            loadResourceTable("/0");
                            // The sound count matches the 53 soundFlags entries. Each index from 0
                            // to 52 is prepared in turn.
                            AdpcmPlayer.initSounds(53);
                            AdpcmPlayer.setVolume(100);
                            for (int soundIndex = 0; soundIndex < 53; soundIndex++) {
                                check(soundIndex, 0);
                                isSoundReady(soundIndex);
                            }
                            openPack("/4");
                            byte[] data = loadBytes(0);
                            images[0] = ImageBuffer.createImage(data, 0, data.length);
                            closePack();
                            Platform.init(GameAgent.context, instance, GameScreen.screenWidth2, GameScreen.screenHeight2);
                        }
                        if (loadingTime > 1000 && uiSprites[1] == null) {
                            openPack("/3");
                            if (sprites[1] == null) {
                                uiSprites[1] = loadSprite(1, 1, true, false);
                            }
                            closePack();
                            cursorFrame = 46;
                            openPack("/2");
                            // languageIndex 2 takes font entry 0, and all others take entry 1. The
                            // text table is attached before the pack is closed.
                            if (languageIndex == 2) {
                                sprites[92] = loadSpriteWithOptions(0, 127, 0, 0, true, false, false, false, true);
                            } else {
                                sprites[92] = loadSpriteWithOptions(1, 127, 0, 0, true, false, false, false, true);
                            }
                            short[] textTable = (short[]) loadObject(2);
                            sprites[92].setTextTable(textTable);
                            closePack();
                            // The text table and the string table both come from the path named by
                            // the language string.
                            String path = new StringBuffer().append("/").append(GameAgent.instance.getStringByIndex(languageIndex)).toString();
                            loadTextTable(path, 0);
                            loadStringTable(path, 10);
                        }
                        // Phases by elapsed time: above 11000 ms, go to state 3. From 6000 to
                        // 11000, phase 2 with string 166. From 3000 to 6000, phase 1 with string
                        // 165. Below that, phase 0 keeps the splash frame. sprites[92] must
                        // already exist here; the 1000 ms block above loads it in the same update
                        // at the latest. Wrap width is screenWidth2 - 20, which is 780 at the
                        // default 800.
                        if (loadingTime > 11000) {
                            requestState(3);
                        } else if (loadingTime > 6000) {
                            subPhase = 2;
                            tipText = getString(166);
                            tipLines = sprites[92].wrapText(tipText, GameScreen.screenWidth2 - 20, false);
                        } else if (loadingTime > 3000) {
                            subPhase = 1;
                            tipText = getString(165);
                            tipLines = sprites[92].wrapText(tipText, GameScreen.screenWidth2 - 20, false);
                        }
                    }
                    if (msgId == 2 && (needsRepaint || fullRepaint)) {
                        GameScreen.graphics.setColor(-16777216);
                        int width = GameScreen.screenWidth2;
                        int height = GameScreen.screenHeight2;
                        fillRectWithColor(GameScreen.graphics, 0, 0, width, height);
                        if (subPhase == 0) {
                            sprites[91].paintFrame(GameScreen.graphics, 0, GameScreen.screenWidth2 >> 1, GameScreen.screenHeight2 >> 1, 0, 0, 0);
                        } else if (subPhase == 1) {
                            sprites[91].paintFrame(GameScreen.graphics, 1, GameScreen.screenWidth2 >> 1, GameScreen.screenHeight2 >> 1, 0, 0, 0);
                            sprites[92].drawWrappedText(GameScreen.graphics, tipText, tipLines, CameraOffsets.centerX, (CameraOffsets.canvasHeight << 1) / 3, 0, 999, 17, -1);
                        } else if (subPhase == 2) {
                            sprites[92].drawWrappedText(GameScreen.graphics, tipText, tipLines, CameraOffsets.centerX, CameraOffsets.centerY, 0, 999, 3, -1);
                        }
                    }
                    if (msgId == 3) {
                        sprites[91] = null;
                    }
                    break;
                case 3:
                    handleHelpPage(msgId);
                    break;
                case 4:
                    if (msgId == 0) {
                        setButtonLists(-1, -1, false);
                        loadingDone = false;
                        transitionPending = true;
                        loadStep = 0;
                        // loadCommands must be set before state 4 is entered; its length is the
                        // step count for the progress bar. Callers set loadCommands and
                        // targetState and then request state 4, as the pause menu's quit path
                        // does.
                        loadStepCount = GameScreen.loadCommands.length;
                        subStepMode = false;
                        resetSlots();
                        loadingIndicator = 1;
                        // The tip is chosen by array identity with gameLoadCommands or
                        // levelLoadCommands, not by content. A copied array with the same commands
                        // shows no tip.
                        if (targetState != 34 && (GameScreen.loadCommands == gameLoadCommands || GameScreen.loadCommands == levelLoadCommands)) {
                            tipText = getString(tipIndex + 84);
                            tipLines = sprites[92].wrapText(tipText, 500, false);
                            textBuffer = new StringBuffer();
                            textScroll = 0;
                            AdpcmPlayer animation = new AdpcmPlayer(uiSprites[10], 0, 0);
                            tipAnimation = animation;
                            animation.offsetX = CameraOffsets.canvasWidth >> 1;
                            animation.offsetY = 70;
                            tipAnimation.setAnimation(0, -1);
                            Sprite font = sprites[92];
                            // tipLines[0] holds the line count. Text height is lineHeight * n +
                            // spacing * (n - 1). Example: line height 20, spacing 4, 9 lines gives
                            // 180 + 32 = 212. That exceeds the 200 px clip box, so the text starts
                            // scrolling from 200, just below the box.
                            short lineCount = tipLines[0];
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
                        tipAnimation = null;
                    }
                    if (msgId == 1) {
                        if (targetState != 34 && (GameScreen.loadCommands == gameLoadCommands || GameScreen.loadCommands == levelLoadCommands)) {
                            Sprite font = sprites[92];
                            short lineCount = tipLines[0];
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
                            tipAnimation.update(frameTime);
                        }
                        if (!loadingDone) {
                            updateBarValue();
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
                            if (tipAnimation != null && (GameScreen.loadCommands == gameLoadCommands || GameScreen.loadCommands == levelLoadCommands) && tipAnimation.currentAnimation == 0) {
                                tipAnimation.setAnimation(1, -1);
                            }
                        }
                    }
                    if (msgId == 2) {
                        int width = GameScreen.screenWidth2;
                        int height = GameScreen.screenHeight2;
                        setClip(GameScreen.graphics, 0, 0, width, height);
                        uiSprites[1].paintFrame(GameScreen.graphics, 118, 0, 0, 0, 0, 0);
                        if (textBuffer != null && targetState != 34 && (GameScreen.loadCommands == gameLoadCommands || GameScreen.loadCommands == levelLoadCommands) && tipText != null && tipLines != null) {
                            // The clip box is 500 x 200 at (150, 123). The 500 matches the wrap
                            // width used on entry, and x = 400 at the next call is the box centre
                            // (150 + 250).
                            setClip(GameScreen.graphics, 150, 123, 500, 200);
                            int oldPalette = sprites[92].getPalette();
                            sprites[92].setPalette(2);
                            sprites[92].drawWrappedText(GameScreen.graphics, tipText, tipLines, 400, textScroll + 123, 0, 999, 17, -1);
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
                            int canvasWidth = CameraOffsets.canvasWidth;
                            int canvasHeight = CameraOffsets.canvasHeight;
                            setClip(GameScreen.graphics, 0, 0, canvasWidth, canvasHeight);
                            textBuffer.delete(0, textBuffer.length());
                            // Wraps the highlighted character between the two-character sequences
                            // \0 and \2. Example: prompt "PRESS" with frameCounter 7 gives
                            // highlight 2 and "PR\0E\2SS".
                            textBuffer.append(prompt.substring(0, highlight)).append("\\0").append(prompt.substring(highlight, highlight + 1)).append("\\2")
                                    .append(prompt.substring(highlight + 1));
                            sprites[92].drawString(GameScreen.graphics, textBuffer.toString(), CameraOffsets.canvasWidth >> 1, 380, 33);
                            sprites[92].setPalette(oldPalette);
                            tipAnimation.paint();
                        }
                        if (!loadingDone) {
                            int barX = CameraOffsets.bottomBarX;
                            int barY = ScreenAnchors.bottomBarY;
                            if (uiSprites[1] != null) {
                                uiSprites[1].paintFrame(GameScreen.graphics, 67, barX, barY, 0, 0, 0);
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
                            fillRectWithColor(GameScreen.graphics, barX + 1, barY + 1, barWidth - 2, 12);
                            if (uiSprites[1] != null) {
                                uiSprites[1].paintFrame(GameScreen.graphics, 68, barX + (barWidth - 10), barY, 0, 0, 0);
                            }
                        }
                    }
                    break;
                case 5:
                    if (msgId == 0) {
                        setButtonLists(-1, -1, false);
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
                            uiSprites[11].paintFrame(GameScreen.graphics, 0, 0, 0, 0, 0, 0);
                            // Bit 0x200 of the millisecond clock flips every 512 ms, which blinks
                            // the prompt.
                            if ((System.currentTimeMillis() & 0x200L) != 0L) {
                                drawSprite(getString(83), frameData[0][1], 0, 0, -1);
                            }
                        } else if (subPhase == 1) {
                            uiSprites[11].paintFrame(GameScreen.graphics, 0, 0, 0, 0, 0, 0);
                            // Puts fadeAlpha in the alpha byte over white. It relies on fadeAlpha
                            // staying within 0..255, which the clamps in update keep.
                            int color = fadeAlpha << 24 | 0xffffff;
                            drawTiledRect(0, 0, CameraOffsets.canvasWidth, CameraOffsets.canvasHeight, color, color, 16);
                        } else if (subPhase == 2) {
                            int color = fadeAlpha << 24 | 0xffffff;
                            drawTiledRect(0, 0, CameraOffsets.canvasWidth, CameraOffsets.canvasHeight, color, color, 16);
                        } else if (subPhase == 3) {
                            uiSprites[1].paintFrame(GameScreen.graphics, 118, 0, 0, 0, 0, 0);
                            uiSprites[1].paintFrame(GameScreen.graphics, 1, 0, 0, 0, 0, 0);
                        } else if (subPhase == 4) {
                            uiSprites[1].paintFrame(GameScreen.graphics, 118, 0, 0, 0, 0, 0);
                        }
                        // While GameWorld.initStage is 2 or less, the whole screen is painted
                        // black over whatever was drawn.
                        if (GameWorld.initStage <= 2) {
                            GameScreen.graphics.setColor(0);
                            GameScreen.graphics.fillRect(0, 0, CameraOffsets.canvasWidth, CameraOffsets.canvasHeight);
                        }
                    }
                    if (msgId == 3) {
                        uiSprites[11] = null;
                    }
                    break;
                case 6:
                    if (msgId == 0) {
                        setItemList(0, mainMenuItems, 5);
                        setButtonLists(2, 0, false);
                        menuAnimStep = 1;
                        menuAnimTime = 0;
                        needsRepaint = true;
                        tipIndex = 0;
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
                        switch (Platform.hasMoreGames() ? 0 : -1) {
                            case -1:
                                removeItem(53, true);
                                break;
                            default:
                                replaceItem(53, 1610612789);
                                break;
                        }
                        if (!Platform.hasPromo()) {
                            removeItem(160, true);
                        } else {
                            replaceItem(160, 536871072);
                        }
                        // With a save present, item 93 is replaced by 69, which the continue
                        // branch below handles.
                        if (hasSavedGame) {
                            replaceItem(93, 69);
                        }
                        uiSprites[11] = null;
                        restoreSelection = true;
                        openPack("/21");
                        if (sprites[56] == null) {
                            sprites[56] = loadSpriteWithOptions(56, 1, 0, 0, true, false, false, false, true);
                        }
                        if (sprites[24] == null) {
                            sprites[24] = loadSpriteWithOptions(24, 1, 0, 0, true, false, false, false, true);
                        }
                        closePack();
                        if (!hasSaveData()) {
                            removeItem(135, true);
                        }
                        setupScroll(6, 4);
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
                            if (dialogId != 18 || dialogResult != 1) {
                                initLayers(6, 4);
                            }
                        } else {
                            updateScroll(4);
                            updateCursor();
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
                                cursorFrame = 47;
                                // Menu entries keep their id in the low 28 bits; the upper bits
                                // are masked off before comparing.
                                if ((menuItems[selectedItem] & 0xfffffff) == 52) {
                                    pendingAction = 4;
                                    targetState = 8;
                                    savedSelections[15] = 0;
                                    startingGame = true;
                                } else if ((menuItems[selectedItem] & 0xfffffff) == 93) {
                                    startingGame = true;
                                    newGameSelected = true;
                                    pendingAction = 1;
                                    targetState = 27;
                                    GameScreen.loadCommands = gameLoadCommands;
                                    tipIndex = 0;
                                    // New game: a fresh 64-byte save block and level 0.
                                    GameWorld.saveData = new byte[64];
                                    savedLevel = 0;
                                } else if ((menuItems[selectedItem] & 0xfffffff) == 69) {
                                    pendingAction = 1;
                                    targetState = 27;
                                    GameScreen.loadCommands = gameLoadCommands;
                                    byte[] data = readResource("AC3_COMMON");
                                    byte savedTip;
                                    // The continue data counts as valid only if at least 18 bytes
                                    // were read and byte 0 is 1. The level comes from byte 13 and
                                    // the tip from byte 6. Otherwise a default save is created and
                                    // play starts at level 0 as a first run.
                                    if (data != null && data.length >= 18 && data[0] == 1) {
                                        savedLevel = data[13];
                                        savedTip = data[6];
                                    } else {
                                        firstRun = true;
                                        createDefaultSave();
                                        savedLevel = 0;
                                        savedTip = 0;
                                    }
                                    tipIndex = savedTip;
                                    continueSelected = true;
                                    savedSelections[2] = 0;
                                } else if ((menuItems[selectedItem] & 0xfffffff) == 39) {
                                    pendingAction = 4;
                                    targetState = 8;
                                } else if ((menuItems[selectedItem] & 0xfffffff) != 53 && (menuItems[selectedItem] & 0xfffffff) != 54
                                        && (menuItems[selectedItem] & 0xfffffff) != 159) {
                                    if ((menuItems[selectedItem] & 0xfffffff) == 160) {
                                        storeMode = true;
                                        pendingAction = 4;
                                        targetState = 36;
                                    } else if ((menuItems[selectedItem] & 0xfffffff) == 55) {
                                        pendingAction = 4;
                                        targetState = 10;
                                        savedSelections[3] = 0;
                                    } else if ((menuItems[selectedItem] & 0xfffffff) == 135) {
                                        pendingAction = 4;
                                        targetState = 24;
                                    } else if ((menuItems[selectedItem] & 0xfffffff) == 100) {
                                        pendingAction = 4;
                                        targetState = 16;
                                    } else if ((menuItems[selectedItem] & 0xfffffff) == 56) {
                                        pendingAction = 4;
                                        targetState = 13;
                                    } else if ((menuItems[selectedItem] & 0xfffffff) == 58) {
                                        pendingAction = 4;
                                        targetState = 31;
                                    } else if ((menuItems[selectedItem] & 0xfffffff) == 60) {
                                        pendingAction = 2;
                                        toggleMode(18, 0, true);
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
                                    GameScreen.transitionMode = 3;
                                } else {
                                    saveCursor();
                                    GameScreen.transitionMode = 2;
                                    GameScreen.transitionTimer = 700;
                                }
                            }
                            // Back comes from key 19 (when input is enabled) or the touch back
                            // command, and opens dialog 18. touchCommand is cleared so the same
                            // touch is not handled again next update.
                            if (exitAllowed && (touchCommand == backCommand || key == 19 && inputEnabled)) {
                                exitAllowed = true;
                                toggleMode(18, 0, true);
                                touchCommand = 0;
                                GameScreen.transitionMode = 3;
                            }
                        }
                        // processCommand runs only when updateTransition reports a change while
                        // the mode is 3. Until then, the queued pendingAction and targetState must
                        // stay untouched.
                        if (updateTransition(frameTime)) {
                            needsRepaint = true;
                            if (GameScreen.transitionMode == 3) {
                                processCommand(pendingAction, targetState, GameScreen.loadCommands);
                            }
                        }
                        needsRepaint = true;
                    }
                    if (msgId == 2) {
                        // forceRepaint is one-shot: it turns into needsRepaint once and clears
                        // itself.
                        if (forceRepaint) {
                            needsRepaint = true;
                            forceRepaint = false;
                        }
                        if (!needsRepaint && !fullRepaint) {
                            break;
                        }
                        int canvasWidth = CameraOffsets.canvasWidth;
                        int canvasHeight = CameraOffsets.canvasHeight;
                        setClip(GameScreen.graphics, 0, 0, canvasWidth, canvasHeight);
                        drawCommands(1);
                        initClip();
                        drawLabel(getString(38), 1, 1, 0, 0);
                        drawMenuItems();
                        if (!messageShown) {
                            paintPanel();
                        }
                        needsRepaint = false;
                    }
                    break;
                case 7:
                    setUpperLayerPhase(msgId);
                    break;
                case 8:
                    setMainMenu(msgId);
                    break;
                case 10:
                    if (msgId == 0) {
                        setItemList(3, settingsMenuItems, 5);
                        setButtonLists(2, 0, false);
                        menuAnimStep = 1;
                        menuAnimTime = 0;
                        needsRepaint = true;
                        tipIndex = 0;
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
                            if (dialogId == 63 && dialogResult == 1) {
                                resetGameData();
                                saveSettings();
                                showMessage(getString(64));
                                dataReset = true;
                                dialogData = null;
                                messageShown = true;
                            } else {
                                dataReset = false;
                                initLayers(6, 4);
                            }
                        } else {
                            updateCursor();
                            int key = findFirstNegativeFlag();
                            if (pendingAction == 4) {
                                key = -1;
                                touchCommand = 0;
                            }
                            if (key != 18 && key != 5 && key != 11) {
                                if (key == 19 || touchCommand == backCommand) {
                                    dialogData = null;
                                    queueSound(45);
                                    pendingAction = 4;
                                    targetState = 6;
                                }
                            } else {
                                queueSound(24);
                                cursorFrame = 47;
                                if ((menuItems[selectedItem] & 0xfffffff) == 61) {
                                    pendingAction = 2;
                                    toggleMode(63, 0, true);
                                } else if ((menuItems[selectedItem] & 0xfffffff) == 11) {
                                    pendingAction = 4;
                                    targetState = 12;
                                    subMenuMode = 1;
                                } else if ((menuItems[selectedItem] & 0xfffffff) == 12) {
                                    pendingAction = 4;
                                    targetState = 12;
                                    subMenuMode = 4;
                                } else if ((menuItems[selectedItem] & 0xfffffff) == 173) {
                                    // Stores the current language's position so the language list
                                    // (state 11) opens on it.
                                    savedSelections[8] = indexOfCode(languageIndex);
                                    pendingAction = 4;
                                    targetState = 11;
                                }
                                if (pendingAction == 2) {
                                    GameScreen.transitionMode = 3;
                                } else {
                                    saveCursor();
                                    GameScreen.transitionMode = 2;
                                    GameScreen.transitionTimer = 700;
                                }
                            }
                        }
                        updateMenuTouch(true);
                        needsRepaint = true;
                    }
                    if (msgId == 2 && (needsRepaint || fullRepaint)) {
                        int canvasWidth = CameraOffsets.canvasWidth;
                        int canvasHeight = CameraOffsets.canvasHeight;
                        setClip(GameScreen.graphics, 0, 0, canvasWidth, canvasHeight);
                        drawCommands(1);
                        initClip();
                        drawLabel(getString(55), 1, 1, 0, 0);
                        drawMenuItems();
                        if (!messageShown) {
                            paintPanel();
                        }
                        needsRepaint = false;
                    }
                    break;
                case 11:
                    setNextPhase(msgId);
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
                        setButtonLists(2, 0, false);
                        menuAnimStep = 1;
                        menuAnimTime = 0;
                        needsRepaint = true;
                        initLayers(21, menuItems.length);
                        setOverlayModId();
                    }
                    if (msgId == 1) {
                        updateCursor();
                        int key = findFirstNegativeFlag();
                        if (pendingAction == 4) {
                            key = -1;
                        }
                        if (key != 18 && key != 5 && key != 11) {
                            if (key == 19 || touchCommand == backCommand) {
                                queueSound(45);
                                GameScreen.transitionMode = 2;
                                GameScreen.transitionTimer = 700;
                                pendingAction = 4;
                                targetState = 10;
                                touchCommand = 0;
                            }
                        } else {
                            if ((menuItems[selectedItem] & 0xfffffff) == 163) {
                                soundEnabled = true;
                                // The confirm sound is queued only in the choices that leave sound
                                // on, after the flag is set.
                                queueSound(24);
                                musicEnabled = true;
                                saveSettings();
                                playSound(0, true);
                            } else if ((menuItems[selectedItem] & 0xfffffff) == 164) {
                                // Slot 0 is stopped whenever music is switched off, and slots 1
                                // and 2 whenever sound is. Every choice saves the settings and
                                // returns to settings (10).
                                stopSlot(0);
                                musicEnabled = false;
                                soundEnabled = true;
                                saveSettings();
                                queueSound(24);
                            } else if ((menuItems[selectedItem] & 0xfffffff) == 12) {
                                stopSlot(1);
                                soundEnabled = false;
                                musicEnabled = true;
                                if (1 != 0) {
                                    playSound(0, true);
                                }
                                saveSettings();
                            } else if ((menuItems[selectedItem] & 0xfffffff) == 14) {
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
                            GameScreen.transitionMode = 2;
                            GameScreen.transitionTimer = 700;
                        }
                        if (updateTransition(frameTime)) {
                            needsRepaint = true;
                            if (GameScreen.transitionMode == 3) {
                                processCommand(pendingAction, targetState, GameScreen.loadCommands);
                            }
                        }
                        needsRepaint = true;
                    }
                    if (msgId == 2 && (needsRepaint || fullRepaint)) {
                        drawCommands(1);
                        initClip();
                        drawLabel(getString(11), 1, 1, 0, 0);
                        drawMenuItems();
                        if (!messageShown) {
                            paintPanel();
                        }
                        int width = GameScreen.screenWidth2;
                        int height = GameScreen.screenHeight2;
                        setClip(GameScreen.graphics, 0, 0, width, height);
                        needsRepaint = false;
                    }
                    break;
                case 13:
                    if (msgId == 0) {
                        setItemList(16, helpMenuItems, 5);
                        setButtonLists(2, 0, false);
                        menuAnimStep = 1;
                        menuAnimTime = 0;
                        needsRepaint = true;
                        initLayers(22, helpMenuItems.length);
                        setOverlayModId();
                    }
                    if (msgId == 3) {
                        savedSelections[16] = selectedItem;
                    }
                    if (msgId == 1) {
                        updateCursor();
                        int key = findFirstNegativeFlag();
                        if (pendingAction == 4) {
                            key = -1;
                            touchCommand = 0;
                        }
                        if (key != 18 && key != 5 && key != 11) {
                            if (key == 19 || touchCommand == backCommand) {
                                queueSound(45);
                                pendingAction = 4;
                                targetState = 6;
                            }
                        } else {
                            queueSound(24);
                            cursorFrame = 47;
                            if ((menuItems[selectedItem] & 0xfffffff) == 117) {
                                pendingAction = 4;
                                targetState = 14;
                            }
                            if ((menuItems[selectedItem] & 0xfffffff) == 57) {
                                pendingAction = 4;
                                targetState = 15;
                            }
                        }
                        updateMenuTouch(true);
                        needsRepaint = true;
                    }
                    if (msgId == 2 && (needsRepaint || fullRepaint)) {
                        drawCommands(1);
                        initClip();
                        drawLabel(getString(56), 1, 1, 0, 0);
                        drawMenuItems();
                        if (!messageShown) {
                            paintPanel();
                        }
                        needsRepaint = false;
                    }
                    break;
                case 14:
                    setStagePicker(msgId);
                    break;
                case 15:
                    setupRoundPicker(msgId);
                    break;
                case 16:
                    setupRowMenu(msgId);
                    break;
                case 17:
                    setMenuList(msgId);
                    break;
                case 18:
                    setTimePicker(msgId);
                    break;
                case 19:
                    setupCounterPicker(msgId);
                    break;
                case 20:
                    if (msgId == 0) {
                        setItemList(4, pauseMenuItems, 5);
                        setButtonLists(2, 0, false);
                        menuAnimStep = 1;
                        menuAnimTime = 0;
                        selectedItem = 0;
                        firstVisibleItem = 0;
                        needsRepaint = true;
                        setupScroll(20, 6);
                        initLayers(10, 6);
                        // Coming from play (27 or 28), only slot 0 is stopped. From anywhere else,
                        // all slots are reset.
                        if (previousState != 27 && previousState != 28) {
                            resetSlots();
                        } else {
                            stopSlot(0);
                        }
                        // Without a ready back buffer, the world is rendered once into backBuffer
                        // by swapping the shared graphics target. The target is restored right
                        // after.
                        if (!backBufferReady) {
                            Graphics savedGraphics = GameScreen.graphics;
                            GameScreen.graphics = backBuffer;
                            GameWorld.render(0);
                            paintScreen2();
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
                            if (dialogId == 72 && dialogResult == 1) {
                                GameScreen.loadCommands = menuLoadCommands;
                                targetState = 6;
                                dialogData = null;
                                requestState(4);
                                break;
                            }
                            if (dialogId == 18 && dialogResult == 1) {
                                selectedSlot = -1;
                                dialogData = null;
                                break;
                            }
                            if (dialogId == 73 && dialogResult == 1) {
                                dialogData = null;
                                restartStage = 0;
                                restartLevel(false);
                                break;
                            }
                            initLayers(10, 6);
                        } else {
                            updateScroll(6);
                            updateCursor();
                            int key = findFirstNegativeFlag();
                            if (pendingAction == 4) {
                                key = -1;
                                touchCommand = 0;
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
                                cursorFrame = 47;
                                if ((menuItems[selectedItem] & 0xfffffff) == 70) {
                                    pendingAction = 4;
                                    if (fromPause) {
                                        targetState = 28;
                                    } else {
                                        targetState = 27;
                                    }
                                } else if ((menuItems[selectedItem] & 0xfffffff) == 11) {
                                    pendingAction = 4;
                                    targetState = 23;
                                } else if ((menuItems[selectedItem] & 0xfffffff) == 56) {
                                    pendingAction = 4;
                                    targetState = 17;
                                } else if ((menuItems[selectedItem] & 0xfffffff) == 38) {
                                    pendingAction = 2;
                                    toggleMode(72, 0, true);
                                    skipSelectionRestore = true;
                                } else if ((menuItems[selectedItem] & 0xfffffff) == 60) {
                                    pendingAction = 2;
                                    toggleMode(18, 0, true);
                                } else if ((menuItems[selectedItem] & 0xfffffff) == 71) {
                                    pendingAction = 4;
                                    targetState = 22;
                                }
                            }
                            if (inputEnabled) {
                                // The touch back command opens quit dialog 72, and touch confirm
                                // resumes. Both are ignored while input is disabled.
                                if (touchCommand == backCommand) {
                                    pendingAction = 2;
                                    toggleMode(72, 0, true);
                                } else if (touchCommand == confirmCommand) {
                                    pendingAction = 4;
                                    if (fromPause) {
                                        targetState = 28;
                                    } else {
                                        targetState = 27;
                                    }
                                }
                            }
                            updateMenuTouch(true);
                        }
                        needsRepaint = true;
                    }
                    if (msgId == 2 && (needsRepaint || fullRepaint)) {
                        GameWorld.render(0);
                        int canvasWidth = CameraOffsets.canvasWidth;
                        int canvasHeight = CameraOffsets.canvasHeight;
                        setClip(GameScreen.graphics, 0, 0, canvasWidth, canvasHeight);
                        drawPauseMenu(67);
                        needsRepaint = false;
                    }
                    break;
                case 21:
                    handleState21(msgId);
                    break;
                case 22:
                    setDifficultyMG(msgId);
                    break;
                case 23:
                    setLevels(msgId);
                    break;
                case 24:
                    if (msgId == 0) {
                        detailsLoaded = false;
                        setButtonLists(2, 1, true);
                        // Entering from state 33 marks fromResults, which changes where back
                        // leads.
                        if (previousState == 33 && !fromResults) {
                            fromResults = true;
                        }
                        menuAnimStep = 1;
                        menuAnimTime = 0;
                        selectedEntry = -1;
                        toggleBackground();
                        setOverlayModId();
                        // Returning from state 25 drops its board data so it is rebuilt on the
                        // next visit.
                        if (previousState == 25) {
                            boardValues = null;
                            boardMarks = null;
                            boardAnimations = null;
                            boardCount = 0;
                            boardIndex = 0;
                        }
                        entryIndex = 0;
                        entryScroll = 0;
                        entrySelected = -1;
                        entryTimer = 0;
                        recordBuffer = new int[50];
                        openSoundPlayed = false;
                        // Sprites 56 and 24 are reloaded from pack /21 only if one is missing and
                        // the intro or resources are not yet done.
                        if ((sprites[56] == null || sprites[24] == null) && (!introFinished || !resourcesLoaded)) {
                            openPack("/21");
                            if (sprites[56] == null) {
                                sprites[56] = loadSpriteWithOptions(56, 1, 0, 0, true, false, false, false, true);
                            }
                            if (sprites[24] == null) {
                                sprites[24] = loadSpriteWithOptions(24, 1, 0, 0, true, false, false, false, true);
                            }
                            closePack();
                        }
                    }
                    if (msgId == 3) {
                        openProgress = 0;
                        openSoundPlayed = false;
                    }
                    if (msgId == 1) {
                        int key = findFirstSetFlag();
                        if (pendingAction == 4) {
                            key = -1;
                            touchCommand = 0;
                        }
                        // Input is handled only once the panel is fully open (openProgress 100).
                        if (openProgress >= 100) {
                            if (!introFinished) {
                                setButtonLists(-1, 1, true);
                                if (isFlagOne(11) || isFlagOne(18) || isFlagOne(5)) {
                                    queueSound(24);
                                    cursorFrame = 47;
                                    skipTransition();
                                }
                                // The intro counts as finished once transitionStep reaches
                                // transitionStepEnd. It is saved so it does not show again.
                                if (transitionStep == transitionStepEnd) {
                                    introFinished = true;
                                    detailsLoaded = false;
                                    setButtonLists(2, 1, true);
                                    saveSettings();
                                }
                            } else {
                                moveCursor(showingDetails, true);
                                if (key != 19 && touchCommand != backCommand) {
                                    if (key == 18 || key == 5 || key == 11) {
                                        queueSound(24);
                                        cursorFrame = 47;
                                        if (showingDetails) {
                                            pendingAction = 4;
                                            targetState = 25;
                                            exiting = true;
                                            if (pendingAction == 2) {
                                                GameScreen.transitionMode = 3;
                                            } else {
                                                GameScreen.transitionMode = 2;
                                                GameScreen.transitionTimer = 700;
                                            }
                                        } else {
                                            // Opening details has no timed transition. Setting
                                            // closing shrinks the panel before the detail view is
                                            // shown.
                                            GameScreen.transitionTimer = 0;
                                            GameScreen.transitionMode = 0;
                                            showingDetails = true;
                                            detailsLoaded = false;
                                            detailPage = firstDetailPage;
                                            exiting = false;
                                            menuAnimations[0].setAnimation(1, -1);
                                            closing = true;
                                        }
                                    }
                                } else {
                                    queueSound(45);
                                    // Back from details returns to the list with a 700 timed
                                    // transition and reopens the panel from 0.
                                    if (showingDetails) {
                                        showingDetails = false;
                                        detailsLoaded = false;
                                        touchCommand = 0;
                                        detailPage = -1;
                                        GameScreen.transitionTimer = 700;
                                        GameScreen.transitionMode = 2;
                                        exiting = false;
                                        openProgress = 0;
                                        menuAnimations[0].setAnimation(0, -1);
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
                                            GameScreen.transitionMode = 3;
                                        } else {
                                            GameScreen.transitionMode = 2;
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
                        } else if (openProgress <= 100 && GameScreen.transitionMode != 2 && (openProgress += 30) > 100) {
                            cursorFrame = 46;
                            openProgress = 100;
                            // The setCursors call runs once per opening. Exit and entry reset
                            // openSoundPlayed.
                            if (!openSoundPlayed) {
                                setCursors(0, 10297, 10297);
                                openSoundPlayed = true;
                            }
                        }
                        if (!showingDetails) {
                            menuAnimations[2].update(frameTime);
                        } else {
                            menuAnimations[1].update(frameTime);
                        }
                        // While details show, animation 0 moves from 1 to 2 once the timer reads
                        // 700.
                        if (showingDetails && GameScreen.transitionTimer == 700 && menuAnimations[0].currentAnimation == 1) {
                            menuAnimations[0].setAnimation(2, -1);
                        }
                        menuAnimations[0].update(frameTime);
                        updateMenuTouch(true);
                        if (updateTransition(frameTime)) {
                            needsRepaint = true;
                            if (GameScreen.transitionMode == 3) {
                                processCommand(pendingAction, targetState, GameScreen.loadCommands);
                            }
                        }
                        needsRepaint = true;
                    }
                    if (msgId == 2) {
                        // Unless exiting, the draw calls below see mode 3 with timer 700. The real
                        // values are restored before the band logic reads them.
                        int savedMode = GameScreen.transitionMode;
                        int savedTimer = GameScreen.transitionTimer;
                        if (!exiting) {
                            GameScreen.transitionMode = 3;
                            GameScreen.transitionTimer = 700;
                        }
                        drawAnimBackground(1, 8, 0);
                        if (!showingDetails) {
                            uiSprites[1].paintFrame(GameScreen.graphics, 119, 0, 0, 0, 0, 0);
                            drawList(InputListener.listEntries, 8, 4, selectedCategory, listScroll, 3, true, 0);
                        }
                        if (showingDetails) {
                            paintPage(frameData[8][22], 0, 0);
                            drawAnimForeground(1, 8, 2);
                        } else {
                            drawAnimBackground(2, 8, 22);
                            drawAnimForeground(2, 8, 1);
                        }
                        GameScreen.transitionMode = savedMode;
                        GameScreen.transitionTimer = savedTimer;
                        if (!showingDetails && GameScreen.transitionMode != 2 || targetState == 6 || closing) {
                            // The band is centred on y = 350 with height openProgress + 1. The
                            // shift applies to the whole difference. Example: openProgress 60
                            // gives 320 to 380, and 100 gives 300 to 400.
                            int barTop = (100 - openProgress >> 1) + 300;
                            int width = GameScreen.screenWidth2;
                            int barHeight = openProgress + 1;
                            setClip(GameScreen.graphics, 0, barTop, width, barHeight);
                            GameScreen.graphics.setColor(0);
                            int topLineY = (100 - openProgress >> 1) + 300;
                            int topLineWidth = GameScreen.screenWidth2;
                            int topLineEndY = (100 - openProgress >> 1) + 300;
                            drawLine(GameScreen.graphics, 0, topLineY, topLineWidth, topLineEndY);
                            int bottomLineY = (openProgress + 100 >> 1) + 300;
                            int bottomLineWidth = GameScreen.screenWidth2;
                            int bottomLineEndY = (openProgress + 100 >> 1) + 300;
                            drawLine(GameScreen.graphics, 0, bottomLineY, bottomLineWidth, bottomLineEndY);
                            // 0x50000000 is black with alpha 0x50, a translucent dark fill over
                            // the band.
                            setColor(1342177280);
                            drawTiled(GameScreen.graphics, 0, (100 - openProgress >> 1) + 300, GameScreen.screenWidth2, openProgress);
                            if (!closing) {
                                drawAnimForeground(1, 8, 3);
                            }
                            int fullWidth = GameScreen.screenWidth2;
                            int fullHeight = GameScreen.screenHeight2;
                            setClip(GameScreen.graphics, 0, 0, fullWidth, fullHeight);
                            if ((showingDetails || GameScreen.transitionMode == 2) && targetState != 6 && closing) {
                                GameScreen.transitionTimer = 0;
                            }
                            // Until the intro is finished, a fully open panel is covered in black
                            // and the intro is drawn on top.
                            if (openProgress >= 100 && !introFinished) {
                                GameScreen.graphics.setColor(0);
                                int screenWidth = GameScreen.screenWidth2;
                                int screenHeight = GameScreen.screenHeight2;
                                fillRectWithColor(GameScreen.graphics, 0, 0, screenWidth, screenHeight);
                                drawIntro();
                            }
                        } else {
                            drawList(InputListener.categoryEntries[selectedCategory], 8, 7, detailPage, firstDetailPage, 5, true, 1);
                            drawListLabels(InputListener.categoryEntries[selectedCategory], 8, 12, detailPage, firstDetailPage, 5, true);
                            drawList(InputListener.categoryEntries[selectedCategory], 8, 17, detailPage, firstDetailPage, 5, false, -1);
                            // The page arrows show for detailPage above 0 and below 7, so pages
                            // run from 0 to 7.
                            if (detailPage > 0) {
                                touchMenu.paintButton(GameScreen.graphics, 2);
                            }
                            if (detailPage < 7) {
                                touchMenu.paintButton(GameScreen.graphics, 8);
                            }
                        }
                        needsRepaint = false;
                    }
                    break;
                case 25:
                    setBoard(msgId);
                    break;
                case 26:
                    setGamePhase(msgId);
                    break;
                case 27:
                    handleState27(msgId);
                    break;
                case 28:
                    if (msgId == 0) {
                        // An exact match on stateFlags skips straight to state 32 with the
                        // transition marked finished.
                        if (GameWorld.current.stateFlags == 458752) {
                            transitionStep = transitionStepEnd;
                            requestState(32);
                            break;
                        }
                        setButtonLists(5, -2, false);
                        needsRepaint = true;
                        GameWorld.resumeTimer = 0;
                        fromPause = false;
                    }
                    if (msgId == 3) {
                        resumeDelay = 0;
                        needsRepaint = false;
                        resetFlags();
                        // fromPause survives exit only when the next state is the pause menu (20).
                        if (nextState != 20) {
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
                        if (!isFlagOne(18) && touchCommand != backCommand && touchCommand != confirmCommand) {
                            if (isFlagOne(11) || isFlagOne(5)) {
                                queueSound(24);
                                skipTransition();
                            }
                        } else {
                            fromPause = true;
                            queueSound(24);
                            requestState(20);
                        }
                        // Key 19 ends the transition and returns to play. The break skips the
                        // end-of-transition check below.
                        if (isFlagOne(19)) {
                            transitionStep = transitionStepEnd;
                            requestState(27);
                            resetFlags();
                            break;
                        }
                        if (transitionStep == transitionStepEnd) {
                            requestState(27);
                        }
                    }
                    if (msgId == 2) {
                        needsRepaint = true;
                        if (1 == 0 && !fullRepaint) {
                            break;
                        }
                        GameWorld.render(0);
                        paintScreen2();
                    }
                    break;
                case 29:
                    setPanel(msgId);
                    break;
                case 31:
                    setMenu(msgId);
                    break;
                case 32:
                    setControls(msgId);
                    break;
                case 33:
                    setPanel2(msgId);
                    break;
                case 34:
                    setScrollBack(msgId);
                    break;
                case 35:
                    setScreen(msgId);
                    break;
                case 36:
                    setButtonPositions(msgId);
                    break;
                case 37:
                    setUIPhase(msgId);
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
}
