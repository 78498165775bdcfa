package com.solsatra.android.GAND.GloftACRE_scr800;
import java.util.Hashtable;

public final class GameScreen extends BaseCanvas implements Callback, ScreenLayout, Input, LevelData, Resettable, InputListener, ScreenAnchors, Runnable {
    // ---------- Fields ----------
    public static int prevScreen;
    public static int currentState;
    public static boolean fitToScreen;
    private static int pendingState;
    private static boolean statePending;
    public static int tickCounter;
    public static int[] pixelBuffer;
    public static int selectedIndex;
    public static int animFrame;
    private static int coinCount;
    private static int livesLeft;
    private static boolean cutscene;
    private static int[] eventTable;
    public static int frameCounter;
    static int fadeAlpha;
    public static boolean paused;
    public static boolean flushEvents;
    private static int lastSlot;
    private static boolean loading;
    public static int barTargetHeight;
    private static int barHeight;
    private static int currentScore;
    private static int targetScore;
    private static SpriteAnimator hudAnimator;
    static int frameCounter2;
    private static ImageBuffer[] images;
    public static Sprite[] sprites;
    private static boolean isScrolling;
    public static int currentLevel;
    public static TouchMenu commandBar;
    private static byte[] flagStates;
    private static Hashtable itemCache;
    private static Hashtable codeToKeyMap;
    private static int[] cosTable;
    static int fadeStep;
    private static int elapsedTime;
    public static Graphics graphics = null;
    static int screenWidth2 = 800;
    static int screenHeight2 = 480;
    static final int degree90;
    static final int degree180;
    static final int degree270;
    static final int degree360;
    private static int keyHeldMask;
    private static int[] keyStates;
    static int cursorX;
    static int cursorY;
    private static int[] itemFlags;
    public static int cameraX;
    public static int colorA;
    public static int bombCount;
    public static int ammoCount;
    public static int baseZoom;
    static short[][][] animFrames;
    static Sprite[] spriteTable;
    private static short[][] pathData;
    static int[][] animLengths;
    private static int pathCount;
    private static SpriteAnimator[] menuItems;
    private static int lastSelection;
    static int activeSlotId;
    private static int queuedSlotId;
    private static boolean isSlotBusy;
    public static int activeSide;
    private static int[][] colorTable;
    static boolean isAdShown;
    static int adCounter;
    static int adTimer;
    private static boolean isSaveInProgress;
    public static boolean isSkipAllowed;
    private static int pendingLoad;
    private static int[][] particleX;
    private static int[][] particleY;
    private static byte[][] particleFrames;
    public static boolean pauseOverlay;
    private static boolean pauseOverlayReady;
    private static GameObject player;
    private static int pathStep;
    private static int pathIndex;
    private static int pathLength;
    public static boolean isPathReady;
    public static int messageTimer;
    public static String messageText;
    public static boolean hasPendingText;
    public static String pathLabel;
    public static int pathScore;
    public static int seedValue;

    public static void drawAnimFrame(int anim) {
        int clipX = getClipX(graphics);
        int clipY = getClipY(graphics);
        int clipWidth = getClipWidth(graphics);
        int clipHeight = getClipHeight(graphics);
        if (anim != 19) {
            setClip(graphics, 0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
        } else {
            // Anim 19 is limited to the lower three fifths of the canvas. With a height of 480
            // that is y = 192, height 288.
            setClip(graphics, 0, (CANVAS_HEIGHT << 1) / 5, CANVAS_WIDTH, CANVAS_HEIGHT * 3 / 5);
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
                    int px = (particleX[animType][k] - GameObject.viewX) % VIEW_WIDTH;
                    int py = (particleY[animType][k] - GameObject.viewY) % VIEW_HEIGHT;
                    // The first frameCount * bank bytes of a particleFrames row are the animation
                    // argument. The next frameCount * bank bytes are the frame argument for the
                    // same particle.
                    sprites[anim].paintAnimFrame(graphics, particleFrames[animType][k], particleFrames[animType][frameCount * bank + k], px + i * VIEW_WIDTH, py + j * VIEW_HEIGHT, 0, 0, 0);
                }
            }
        }
        // The caller's clip is restored, so drawing particles never changes the clip seen by later
        // drawing.
        setClip(graphics, clipX, clipY, clipWidth, clipHeight);
    }

    private static byte getStoredByte(int key) {
        Integer intKey = new Integer(key);
        // Lookups try itemCache first and fall back to codeToKeyMap, so codeToKeyMap must exist
        // whenever itemCache does. Missing keys read as 0, and stored values are cut down to a
        // byte.
        if (itemCache == null) {
            return 0;
        } else {
            Integer value = (Integer) itemCache.get(intKey);
            if (value != null) {
                return value.byteValue();
            } else {
                value = (Integer) codeToKeyMap.get(intKey);
                return value != null ? value.byteValue() : (byte) 0;
            }
        }
    }

    private static void drawItems() {
        if (isSlotBusy) {
            int[] flags = itemFlags;
            int slot = activeSlotId;
            int selected = selectedIndex;
            int count = coinCount;
            int maxItems = count < livesLeft ? count : livesLeft;
            for (int i = 0; i < maxItems; i++) {
                // Visible rows start at animFrame and wrap modulo coinCount, so coinCount must be
                // positive whenever livesLeft is.
                int idx = (animFrame + i) % count;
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
                    short[] r = new short[pathData[dataIndex].length];
                    for (int j = 0; j < pathData[dataIndex].length; j++) {
                        r[j] = pathData[dataIndex][j];
                    }
                    if (hoverGlowId > -1) {
                        r[8] = hoverGlowId;
                    }
                    updateSpritePosition(r, 0, 0);
                    short[] r2;
                    int flag;
                    if (lastSelection != i) {
                        r2 = new short[pathData[oddIdx].length];
                        for (int j = 0; j < pathData[oddIdx].length; j++) {
                            r2[j] = pathData[oddIdx][j];
                        }
                        if (overlayId > -1) {
                            r2[8] = overlayId;
                        }
                        if (cursorId > -1) {
                            r2[7] = cursorId;
                        }
                        flag = itemFlags[idx] & 268435455;
                        drawNamedString(flag, slot, r2, 0, 0);
                    }
                    if ((itemFlags[idx] & 1073741824) == 1073741824) {
                        isScrolling = ImageDrawer.drawImage(graphics, images[0], r[2] + r[15] - 3, r[3] + r[16] + 4, 24);
                    }
                }
            }
        } else {
            int[] fl = itemFlags;
            int slot = activeSlotId;
            int queued = queuedSlotId;
            int selected = selectedIndex;
            int count = coinCount;
            int scrollPos = animFrame;
            int total = count < livesLeft ? count : livesLeft;
            // Scrolling moves everything up by one row pitch (entries 9 and 10 of the queued
            // layout) per position. With 40 + 8 and scrollPos 3 the offset is -144.
            int scrollY = -((animFrames[slot][queued][9] + animFrames[slot][queued][10]) * scrollPos);
            for (int i = 0; i < total; i++) {
                int idx = (scrollPos + i) % count;
                int bgIdx, glowIdx;
                // pathData is grouped in blocks of coinCount rows. The blocks are: normal
                // background, selected background, alternate background, then normal, selected and
                // alternate text at 3, 4 and 5 blocks.
                if (selected == idx) {
                    bgIdx = count + idx;
                    glowIdx = (count << 2) + idx;
                } else if ((fl[idx] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
                    bgIdx = (count << 1) + idx;
                    glowIdx = (count * 5) + idx;
                } else {
                    bgIdx = idx;
                    glowIdx = (count * 3) + idx;
                }
                updateSpritePosition(pathData[bgIdx], 0, scrollY);
                if (lastSelection != idx) {
                    drawNamedString(fl[idx] & 268435455, slot, pathData[glowIdx], 0, scrollY);
                }
            }
        }
    }

    private static void drawOverlays() {
        int[] flags = itemFlags;
        int slot = activeSlotId;
        int selected = selectedIndex;
        int count = coinCount;
        int first = animFrame;
        int total = livesLeft;
        if (animLengths != null) {
            int dataIdx;
            int glowIdx;
            int flag;
            for (int i = 0; i < total; i++) {
                int idx = (first + i) % count;
                int hover;
                if (selected == idx) {
                    dataIdx = idx + count;
                    glowIdx = (count << 2) + idx;
                    hover = 1;
                } else {
                    dataIdx = idx;
                    glowIdx = (count << 2) + idx;
                    hover = 0;
                }
                if (i < animLengths.length && animLengths[i] != null) {
                    int hW = animLengths[i][2] / 2;
                    int hH = animLengths[i][3] / 2;
                    int sX = animLengths[i][0] - pathData[dataIdx][2] + hW;
                    int sY = animLengths[i][1] - pathData[dataIdx][3] + hH;
                    short[] pr = pathData[dataIdx];
                    int[] cr = animLengths[i];
                    int offX = colorTable[i][0];
                    int offY = colorTable[i][1];
                    short pId = pr[5];
                    short pAnim = pr[6];
                    short pFrame = pr[8];
                    short pHighlight = pr[9];
                    int ax = cr[0];
                    int drawX = cr[2] / 2 + ax;
                    int drawY = cr[1] + cr[3] / 2;
                    Sprite s = spriteTable[pId];
                    if (s != null) {
                        // The sprite's palette is restored after drawing, so a highlight palette
                        // never leaks into later sprites.
                        int savedPalette = s.getPalette();
                        if (pHighlight >= 0) {
                            s.setPalette(pHighlight);
                        }
                        int lastFrame = -1;
                        if (pFrame > -1) {
                            lastFrame = s.getAnimFrameCount(pFrame) - 1;
                        }
                        if (lastSelection > -1 && hover != 0 && pFrame > -1) {
                            Graphics g = graphics;
                            // pathCount advances once per draw while a selection is held, playing
                            // the press animation forward. It stops at the animation's last frame.
                            if (pathCount <= lastFrame) {
                                lastFrame = pathCount;
                            }
                            s.paintAnimFrame(g, pFrame, lastFrame, offX + drawX, offY + drawY, 0, 0, 0);
                        } else if (activeSide == selectedIndex - animFrame && hover != 0) {
                            s.paintFrame(graphics, pAnim + 1, drawX + offX, drawY + offY, 0, 0, 0);
                        } else if (pAnim > -1) {
                            s.paintFrame(graphics, pAnim, drawX + offX, drawY + offY, 0, 0, 0);
                        }
                        s.setPalette(savedPalette);
                    }
                    int textX = sX + colorTable[i][0];
                    int textY = sY + colorTable[i][1];
                    short savedFrame = -1;
                    if ((flags[idx] & 1073741824) == 1073741824 || (flags[idx] & 536870912) == 536870912) {
                        savedFrame = pathData[glowIdx][8];
                        // Flagged items temporarily draw their text row with entry 8 set to 8. The
                        // stored value is put back below so the shared row is unchanged for the
                        // next frame.
                        pathData[glowIdx][8] = 8;
                    }
                    flag = flags[idx] & 268435455;
                    drawNamedString(flag, slot, pathData[glowIdx], textX, textY);
                    if (savedFrame != -1) {
                        pathData[glowIdx][8] = savedFrame;
                    }
                    // Masking the clock with 512 toggles the marker every 512 ms, giving a blink.
                    if ((flags[idx] & 1073741824) == 1073741824 && (System.currentTimeMillis() & 512L) != 0L && !cutscene) {
                        drawImageAligned(graphics, images[0], textX + pathData[glowIdx][2], textY + pathData[glowIdx][3] + 9, 24, true);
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

    private static void resetSlots() {
        resetSlot(0);
        resetSlot(1);
        resetSlot(2);
    }

    public static boolean isFlagOne(int idx) { return flagStates[idx] == 1; }

    private void paintScreen2() {
        int w = screenWidth2;
        int h = screenHeight2;
        setClip(graphics, 0, 0, w, h);
        // pauseOverlayReady makes the blur and blend setup run once per pause, not on every frame.
        if (pauseOverlay && !pauseOverlayReady) {
            pauseOverlayReady = true;
            setClipSize(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
            setBlend(0, 110, 1);
            setKeyPressed(0, false);
            applyBlur(graphics);
            advanceAnimations(fadeStep);
        }
        GameObject.drawWorld();
        if (frameCounter > 0) {
            setClip(graphics, 0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
            applyBlur(graphics);
            advanceAnimations(fadeStep);
            frameCounter--;
            // When the blur countdown ends, key 0 is released and bit 0 of the held mask is
            // cleared, so the key does not stay latched.
            if (frameCounter <= 0) {
                clearKeyPressed(0, false);
                keyHeldMask &= ~1;
            }
        }
        if (GameObject.mainPlayer.state == 458752) {
            // fadeAlpha goes into the alpha byte. Stepping by 85 reaches 255 on the third frame
            // (85, 170, 255), and then the state change is requested.
            int color = fadeAlpha << 24;
            drawTiledRect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT, color, color, 16);
            fadeAlpha += 85;
            if (fadeAlpha >= 255) {
                fadeAlpha = 255;
                requestState(32);
            }
        }
        GameObject current = player;
        if (current != null) {
            if (current.hasFlag(32) || current.hasFlag(4096)) {
                player = null;
            }
            player.setAnimation(14, -1, -1);
            player = null;
        }
        int sprSize = sprites[92].getPalette();
        if (!hasPendingText && barTargetHeight <= 0 && !isPathReady) {
            int y = 0;
            int x;
            // Shake the HUD while the player is hit
            if (GameObject.shakeTimer > 0 && currentState == 27 && !paused) {
                x = randomInRange(-3, 4);
                y = randomInRange(-3, 4);
            } else {
                x = 0;
            }
            hudAnimator.flush();
            if (GameObject.shakeTimer > 0 && (GameObject.shakeTimer & 1) != 0 && currentState == 27 && !paused) {
                sprites[24].paintFrame(graphics, 127, y, x, 0, 0, 0);
            } else {
                sprites[24].paintFrame(graphics, 128, y, x, 0, 0, 0);
                if (currentLevel != 3 && currentLevel != 7) {
                    sprites[23].paintFrame(graphics, 3, y, x, 0, 0, 0);
                } else {
                    sprites[23].paintFrame(graphics, 2, y, x, 0, 0, 0);
                }
            }
            // Life is counted in units of 64 and each drawn segment holds two units.
            sprites[24].paintAnimFrame(graphics, 51, (GameObject.mainPlayer.getMaxLife() / 64 >> 1) - 1, y, x, 0, 0, 0);
            int w2 = GameObject.mainPlayer.getLife() / 64;
            if (w2 > 0) {
                if ((w2 & 1) == 0) {
                    sprites[24].paintAnimFrame(graphics, 23, (w2 >> 1) - 1, y, x, 0, 0, 0);
                } else {
                    // Odd value: clip the last segment to draw it half-filled
                    int clipX = pathStep + y;
                    // For an odd count the last segment is clipped to roughly half. With 5 units
                    // the clip is 2 * 19 + 12 = 50 pixels wide.
                    int clipW = ((w2 / 2) * 19 + 9 + 3);
                    setClip(graphics, clipX, 0, clipW, CANVAS_HEIGHT);
                    sprites[24].paintAnimFrame(graphics, 23, w2 >> 1, y, x, 0, 0, 0);
                    setClip(graphics, 0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
                }
            }
            sprites[92].setPalette(5);
            sprites[92].drawNumber(graphics, GameObject.mainPlayer.stats[1], 10, 0, pathIndex, pathLength, 0, true);
            sprites[92].setPalette(sprSize);
            if ((GameObject.hudFlags & 2048) != 0 && GameObject.mainPlayer.canAct() && GameObject.mainPlayer.stats[6] > 0 && hasSaveData()) {
                if (currentState != 28) {
                    GameObject.drawEffect(24, 33, GameObject.viewX + 483, GameObject.viewY + 375, 0, -1);
                    sprites[92].drawNumber(graphics, GameObject.mainPlayer.stats[6], 10, 0, 760, 451, 0, true);
                }
                if ((GameObject.hudFlags & 4096) == 0) {
                    GameObject.drawEffect(38, 122, GameObject.mainPlayer.posX, GameObject.mainPlayer.posY - 110, 0, -1);
                }
                sprites[92].setPalette(2);
                sprites[92].setPalette(sprSize);
                sprites[92].drawNumber(graphics, GameObject.mainPlayer.stats[6], 10, 0, 760, 451, 0, true);
            }
            GameObject.mainPlayer.setAnimation(14, -1, -1);
            if (colorA == 2) {
                sprites[92].setPalette(2);
                // The count is drawn at four diagonal offsets in palette 2, then once in the
                // middle with the saved palette, which gives an outlined number.
                sprites[92].drawString(graphics, "X", 44, 61, 0);
                sprites[92].drawNumber(graphics, 2 - bombCount, 10, 0, 60, 62, 0, true);
                sprites[92].drawNumber(graphics, 2 - bombCount, 10, 0, 60, 60, 0, true);
                sprites[92].drawNumber(graphics, 2 - bombCount, 10, 0, 58, 62, 0, true);
                sprites[92].drawNumber(graphics, 2 - bombCount, 10, 0, 58, 60, 0, true);
                sprites[92].setPalette(sprSize);
                sprites[92].drawNumber(graphics, 2 - bombCount, 10, 0, 59, 61, 0, true);
            }
        }
        if (keyStates[currentLevel] == 2) {
            int remainingMillis = GameObject.mainPlayer.stats[7];
            if (remainingMillis > 0 && remainingMillis != 999) {
                if (remainingMillis < 150) {
                    sprites[24].paintFrameAt(graphics, sprites[24].getFrameIndex(5, elapsedTime % sprites[24].getAnimFrameCount(5)), 20, 235, 0, frameCounter2);
                } else {
                    sprites[24].paintFrameAt(graphics, sprites[24].getFrameIndex(3, 0), 20, 235, 0, frameCounter2);
                }
                sprites[24].paintFrameAt(graphics, sprites[24].getFrameIndex(4, 0), 10, (600 - remainingMillis) * 157 / 600 + 78, 0, frameCounter2);
            }
            if (GameObject.mainPlayer.stats[25] > 0) {
                GameObject.drawEffect(24, 48, GameObject.viewX, GameObject.viewY, 0, -1);
            }
        }
        isPathReady = false;
        if (isSkipAllowed) {
            drawPage();
        }
        int lineH;
        int x;
        // Message banner: slides in, stays, then slides out
        if (messageTimer > 0 && messageText != null && GameObject.mainPlayer.mode != 13) {
            try {
                sprites[92].prepareText(messageText, null);
                lineH = Sprite.fontHeight + 10;
                // The banner timer counts down by fadeStep. Above 3300 the text slides in, from
                // 300 to 3300 it stays put, and below 300 the box drops away. At 3450 with a line
                // height of 30 the text sits 15 pixels left.
                if (messageTimer >= 3300) {
                    drawTiledRect(0, 260, CANVAS_WIDTH, MESSAGE_BOX_HEIGHT, 0, -16777216, 32);
                    x = -((messageTimer - 3300) * lineH / 300);
                    sprites[92].drawString(graphics, messageText, x + 20, 280, 0);
                    graphics.setColor(16777215);
                    int endY = Sprite.fontHeight + 20 + 10;
                    fillRect(graphics, x, 295, endY, 2);
                } else if (messageTimer >= 300) {
                    drawTiledRect(0, 260, CANVAS_WIDTH, MESSAGE_BOX_HEIGHT, 0, -16777216, 32);
                    sprites[92].drawString(graphics, messageText, 20, 280, 0);
                    graphics.setColor(16777215);
                    int endY = Sprite.fontHeight + 20 + 10;
                    fillRect(graphics, 0, 295, endY, 2);
                } else {
                    drawTiledRect(0, MESSAGE_BOX_HEIGHT * (300 - messageTimer) / 300 + 260, CANVAS_WIDTH, MESSAGE_BOX_HEIGHT, 0, -16777216, 32);
                    x = -lineH * (300 - messageTimer) / 300;
                    sprites[92].drawString(graphics, messageText, x + 20, 280, 0);
                    graphics.setColor(16777215);
                    int endY = Sprite.fontHeight + 20 + 10;
                    fillRect(graphics, x, 295, endY, 2);
                }
                messageTimer -= fadeStep;
            } catch (Exception e) { }
        }
        if (hasPendingText) {
            hasPendingText = false;
            try {
                Sprite s = sprites[92];
                short[] desc = s.wrapText(pathLabel, 220, true);
                drawTiledRect(0, 0, CANVAS_WIDTH, 110, -16777216, 0, 32);
                s.drawWrappedText(graphics, pathLabel, desc, 10, 10, 0, 999, 20, -1);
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
            setClip(graphics, 0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
            if (barHeight > 0) {
                graphics.setColor(0);
                fillRect(graphics, 0, 0, VIEW_WIDTH, barHeight);
                fillRect(graphics, 0, VIEW_HEIGHT - barHeight, VIEW_WIDTH, barHeight);
                // The thin edge line is drawn only while the bars cover at most half the canvas.
                if (barHeight <= CANVAS_HEIGHT >> 1) {
                    graphics.setColor(9221549);
                    fillRect(graphics, 0, barHeight, VIEW_WIDTH, 1);
                    fillRect(graphics, 0, VIEW_HEIGHT - barHeight, VIEW_WIDTH, 1);
                }
            }
        }
        Graphics g = graphics;
        if (TouchMenu.visible) {
            int cursor = TouchMenu.getPressedIndex();
            if (!isSkipAllowed) {
                if (cursor != -1) {
                    Sprite touchSprite = spriteTable[7];
                    cursor++;
                    touchSprite.paintFrame(g, cursor - 49, 120, TouchMenu.buttonY, 0, 0, 0);
                } else {
                    spriteTable[7].paintFrame(g, 0, 120, TouchMenu.buttonY, 0, 0, 0);
                }
                commandBar.paintButton(g, 5);
                commandBar.paintButton(g, 14);
            }
        }
        commandBar.paintButton(g, 0);
        // -86065491 marks the banner as idle. While active it is hidden one tick in five, and it
        // returns to idle once seedValue has advanced by 7 per frame to CANVAS_WIDTH.
        if (seedValue != -86065491 && pathScore > 0) {
            if ((tickCounter % 5) != 0) {
                int sprI = sprites[92].getPalette();
                sprites[92].setPalette(4);
                sprites[92].drawString(graphics, getString(94), CANVAS_CENTER_X, 60, 17);
                sprites[92].setPalette(sprI);
            }
            seedValue += 7;
            if (seedValue >= CANVAS_WIDTH) {
                seedValue = -86065491;
            }
            pathScore -= fadeStep;
        }
        if ((isSaveInProgress || currentState == 28) && currentScore != targetScore) {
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
        if (hasPendingEvents()) {
            processEvent();
        } else if (!loading && pendingLoad > 0) {
            loading = true;
            startLoading(pendingLoad);
            if (lastSlot >= 0) {
                changeScreen(lastSlot, false, false, true);
                // lastSlot -1 means no screen change is queued after the load.
                lastSlot = -1;
            }
        }
        if (!loading) {
            if (pauseOverlay) {
                advanceAnimations(fadeStep);
            }
            GameObject.updateAll();
            hudAnimator.update(fadeStep);
        } else {
            GameObject.stepLoading(0);
            GameObject.updateLoadingScreen();
        }
        if (flushEvents) {
            // Draining stops early if processing an event clears flushEvents.
            while (hasPendingEvents() && flushEvents) {
                processEvent();
            }
            flushEvents = false;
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
        menuItems = null;
        int length = (menuItems = new SpriteAnimator[5]).length;
        for (int i = 0; i < length; i++) {
            // The first three animators use sprite table entry 3 and the last two use entry 1.
            // Item 2's animation is offset by adCounter.
            if (i < 3) {
                menuItems[i] = new SpriteAnimator(spriteTable[3], 0, 0);
            } else {
                menuItems[i] = new SpriteAnimator(spriteTable[1], 0, 0);
            }
        }
        if (!isAdShown) {
            menuItems[0].setAnimation(0, -1);
        } else {
            menuItems[0].setAnimation(2, -1);
        }
        menuItems[1].setAnimation(13, -1);
        menuItems[2].setAnimation(adCounter + 5, -1);
        menuItems[3].setAnimation(40, -1);
        menuItems[4].setAnimation(42, -1);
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
        int pct = total * 100 / (LevelData.LEVEL_STATS[adCounter][(adTimer << 2)] * 5 + LevelData.LEVEL_STATS[adCounter][(adTimer << 2) + 3]);
        // The result is capped so that overshooting the level's total still reports 100.
        pct = pct > 100 ? 100 : pct;
        return pct;
    }
}
