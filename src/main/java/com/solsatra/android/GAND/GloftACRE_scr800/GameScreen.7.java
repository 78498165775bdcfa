package com.solsatra.android.GAND.GloftACRE_scr800;

import java.io.InputStream;

/**
 * A canvas that keeps all of its rendering state in statics, so every instance shares it. The
 * helpers draw sprite records, entry lists and effect-filtered frames.
 */
public final class GameScreen extends BaseCanvas implements Callback, CameraOffsets, Input, InputListener, Resettable, ScreenLayout, ScreenAnchors, Runnable {
    private static int lastMenuIndex;
    private static boolean fitToScreen;
    public static int[] pixelBuffer;
    public static int nextState;
    private static int transitionPhase;
    private static int fadeLevel;
    private static int coinCount;
    private static int fadeMode;
    public static boolean dataReady2;
    public static Sprite[] sprites;
    private static int cursorStep;
    private static InputStream dataStream;
    private static int resIndex;
    private static int bytesLoaded;
    static boolean flipFlag;
    static int bootStep;
    static int bootCount;
    public static Graphics graphics = null;
    static int activeLayers;
    static int[][] effectParams;
    private static int[] itemFlags;
    static short[][][] animFrames;
    static Sprite[] spriteTable;
    private static AdpcmPlayer[] menuItems;
    private static int lastSelection;
    static boolean isAdShown;

    /**
     * Draws one sprite record at n, n2 plus its own x, y in fields 2 and 3, or positions its
     * menuItems entry there instead. Field 5 is the spriteTable index, 6 the frame, 14 the depth,
     * 15 and 16 the offsets, and 17 the item index.
     */
    private static void updateSpritePosition(final short[] array, int n, int n2) {
        final short spriteIndex = array[5];
        final short frame = array[6];
        final short itemIndex = array[17];
        final short depth = array[14];
        final short offset = array[15];
        final short offset1 = array[16];
        final Sprite sprite = GameScreen.spriteTable[spriteIndex];
        if (sprite != null) {
            // The depth shift applies only in transition phases 0 and 2, or when fadeLevel is 0.
            if (GameScreen.transitionPhase == 0 || GameScreen.transitionPhase == 2 || GameScreen.fadeLevel == 0) {
                final int distance = 600 - GameScreen.fadeLevel - depth;
                final int n4 = -(offset * 5) / 100;
                final int n5 = -(offset1 * 5) / 100;
                // There is one step per 20 units of distance, so distance 200 gives step 10.
                final int n6 = distance * 50 / 1000;
                if (n6 >= 0) {
                    int partial = 0;
                    int total = 0;
                    for (int k = 1; k <= 30; k++) {
                        total += k;
                        if (k >= n6) {
                            partial += k;
                        }
                    }
                    // total is 1+..+30 = 465, and total - partial is the sum of 1 up to step-1, so
                    // the offset grows along a curve. Step 10 gives 45/465 of the offset; with
                    // offset 93 that is 9, minus 4 from n4, a shift of 5. Step 31 or more applies
                    // the whole offset less 5%.
                    n += (total - partial) * offset / total + n4;
                    n2 += (total - partial) * offset1 / total + n5;
                }
                else {
                    // Behind the limit only the -5% term applies, fading out over five steps. Here
                    // total is 15: step -1 keeps all of it, step -2 keeps 14/15, and step -6 or
                    // lower drops it.
                    int partial = 0;
                    int total = 0;
                    for (int k = 1; k <= 5; k++) {
                        total += k;
                        if (k >= -n6) {
                            partial += k;
                        }
                    }
                    n += n4 * partial / total;
                    n2 += n5 * partial / total;
                }
            }
            // The frame override from field 8 is temporary, and the sprite's own frame is restored
            // below.
            final int savedFrame = sprite.getFrame();
            if (array[9] == 1) {
                sprite.setFrame(array[8]);
            }
            // An item with a frame id of 0 or more is not drawn here. Its entry gets the position
            // and is then flushed.
            if (itemIndex >= 0 && GameScreen.menuItems[itemIndex].frameId >= 0) {
                if (GameScreen.menuItems[itemIndex].frameId != 28 && GameScreen.menuItems[itemIndex].frameId != 29) {
                    final AdpcmPlayer adpcmPlayer = GameScreen.menuItems[itemIndex];
                    final int n9 = n + array[2];
                    final int n10 = array[3] + n2;
                    adpcmPlayer.offsetX = n9;
                    adpcmPlayer.offsetY = n10;
                }
                else {
                    // Count the entries whose high bit does not mark them as hidden
                    int length = GameScreen.coinCount;
                    for (int n11 = 0; n11 < GameScreen.coinCount; ++n11) {
                        if ((GameScreen.itemFlags[n11] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
                            --length;
                        }
                    }
                    // Frame ids 28 and 29 move up 30 for each visible entry short of five: 90 for
                    // two, 60 for three and 30 for four. Other counts keep the plain position.
                    if (length == 2) {
                        GameScreen.menuItems[itemIndex].offsetX = n + array[2];
                        GameScreen.menuItems[itemIndex].offsetY = array[3] + n2 - 90;
                    }
                    else if (length == 3) {
                        GameScreen.menuItems[itemIndex].offsetX = n + array[2];
                        GameScreen.menuItems[itemIndex].offsetY = array[3] + n2 - 60;
                    }
                    else if (length == 4) {
                        GameScreen.menuItems[itemIndex].offsetX = n + array[2];
                        GameScreen.menuItems[itemIndex].offsetY = array[3] + n2 - 30;
                    }
                    else {
                        final AdpcmPlayer adpcmPlayer2 = GameScreen.menuItems[itemIndex];
                        final int n12 = n + array[2];
                        final int n13 = array[3] + n2;
                        adpcmPlayer2.offsetX = n12;
                        adpcmPlayer2.offsetY = n13;
                    }
                }
                GameScreen.menuItems[itemIndex].flush();
            }
            else if (frame != 255) {
                sprite.draw(GameScreen.graphics, frame, array[2] + n, array[3] + n2, 0, 0, 0);
            }
            sprite.setFrame(savedFrame);
        }
    }
    
    /**
     * Draws up to five labelled entries of array, starting at n4 and wrapping, with templates
     * animFrames[8][12] onwards. The entry at n3 is the selected one.
     */
    private static void drawSpriteFrames(final short[] array, final int n, final int n2, final int n3, final int n4, final int n5, final boolean b) {
        // An empty array draws nothing, so the modulo below never divides by zero.
        for (int length = array.length, i = 0; i < ((length < 5) ? length : 5); ++i) {
            final int n6 = (n4 + i) % length;
            final int n7 = i + 12;
            short n8;
            short n9;
            if (n3 == n6) {
                // Only the selected entry takes override frames from template fields 17 and 15.
                // Other entries use -1, which leaves the template as it is.
                n8 = GameScreen.animFrames[8][n7][17];
                n9 = GameScreen.animFrames[8][n7][15];
            }
            else {
                n8 = (n9 = -1);
            }
            // The entry at lastSelection is skipped.
            if (GameScreen.lastSelection != n6) {
                // This works on a copy so the shared template in animFrames stays unchanged.
                final short[] array2 = new short[GameScreen.animFrames[8][n7].length];
                for (int j = 0; j < array2.length; ++j) {
                    array2[j] = GameScreen.animFrames[8][n7][j];
                }
                if (n9 > -1) {
                    array2[8] = n9;
                }
                // A value of 255 is never taken as an override for field 7.
                if (n8 > -1 && n8 != 255) {
                    array2[7] = n8;
                }
                // The top bits of an entry hold flags, so only its low 28 bits are used as the
                // string id.
                GameScreen.sprites[92].setText(getString(array[n6] & 0xFFFFFFF), null);
                // While the tick, cut to a short, is below template field 5, the clip plays
                // instead of the message box.
                if ((short)Sprite.tick < array2[5]) {
                    playClip(array[n6] & 0xFFFFFFF, 8, array2, 0, 0);
                }
                else if (n3 == n6) {
                    drawMessageBox(array[n6] & 0xFFFFFFF, 8, array2, 0, 0, true);
                }
                else {
                    drawMessageBox(array[n6] & 0xFFFFFFF, 8, array2, 0, 0, false);
                }
            }
        }
    }
    
    /**
     * Draws up to n5 entries of array, starting at n4 and wrapping, with templates
     * animFrames[8][n2 + i]. When b is set the entry at n3 is the selected one; when b is clear,
     * entries with the high bit set take the alternate frame.
     */
    private static void drawSpriteGroup(final short[] array, final int n, final int n2, final int n3, final int n4, final int n5, final boolean b, final int n6) {
        for (int length = array.length, i = 0; i < ((length < n5) ? length : n5); ++i) {
            final int n7 = (n4 + i) % length;
            final short[] array2 = new short[GameScreen.animFrames[8][i + n2].length];
            for (int j = 0; j < array2.length; ++j) {
                array2[j] = GameScreen.animFrames[8][i + n2][j];
            }
            // The offset comes from the template's depth and offsets, which the steps below never
            // change.
            final int[] computeOffset = computeOffset(array2[14], array2[15], array2[16], 0, 0);
            final int n8 = computeOffset[0];
            final int n9 = computeOffset[1];
            short n10 = -1;
            // Field 18 holds the alternate frame. The selected entry also gets n6 in field 17 when
            // field 7 is not -1.
            if (b && n3 == n7) {
                n10 = array2[18];
                if (array2[7] != -1) {
                    array2[17] = (short)n6;
                }
            }
            if (!b && (array[n7] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
                n10 = array2[18];
            }
            if (n10 > -1) {
                array2[6] = n10;
            }
            drawSpriteAt(array2, 0, 0);
            // menuItems[2] is placed at the selected entry and flushed only when n6 is 0 and no ad
            // is shown.
            if (b && n3 == n7 && n6 == 0 && !GameScreen.isAdShown) {
                GameScreen.menuItems[2].offsetX = array2[2] + n8;
                GameScreen.menuItems[2].offsetY = n9 + array2[3];
                GameScreen.menuItems[2].flush();
            }
        }
    }
    
    /**
     * Stores the arguments in the statics, then acts on fadeMode. Mode 4 requests nextState and
     * clears it to -1; mode 1 requests state 4; both act only when nextState is 0 or more. Modes 2
     * and 3 set or clear dataReady2 and reset cursorStep to 1 whatever nextState is. Returns true
     * only when a state was requested, and always leaves fadeMode at 0.
     */
    private static boolean processCommand(final int fadeMode, final int nextState, final int[] pixelBuffer) {
        GameScreen.pixelBuffer = pixelBuffer;
        GameScreen.nextState = nextState;
        GameScreen.fadeMode = fadeMode;
        boolean b = false;
        if ((fadeMode != 0 && GameScreen.nextState >= 0) || GameScreen.fadeMode == 2 || GameScreen.fadeMode == 3) {
            if (fadeMode == 4) {
                requestState(GameScreen.nextState);
                GameScreen.nextState = -1;
                b = true;
            }
            else if (fadeMode == 1) {
                requestState(4);
                b = true;
            }
            else if (GameScreen.fadeMode == 2) {
                GameScreen.dataReady2 = true;
                GameScreen.cursorStep = 1;
            }
            else if (GameScreen.fadeMode == 3) {
                GameScreen.dataReady2 = false;
                GameScreen.cursorStep = 1;
            }
        }
        GameScreen.fadeMode = 0;
        return b;
    }
    
    /**
     * array holds left, top, right, bottom, and n to n4 hold the other box in the same order.
     * Edges are inclusive, so boxes that only touch count as intersecting.
     */
    static final boolean intersects(final int[] array, final int n, final int n2, final int n3, final int n4) {
        return !(array[2] < n) && !(array[0] > n3) && !(array[3] < n2) && array[1] <= n4;
    }
    
    /**
     * Reads entry n of scene s, whose byte count comes from readChunkSize. Returns null if opening
     * or sizing fails.
     */
    private static byte[] readResource(final String s, final int n, final boolean b) {
        loadScene(s);
        int remaining;
        int offset;
        int available;
        InputStream inputStream;
        byte[] array;
        try {
            remaining = readChunkSize(n);
            inputStream = GameScreen.dataStream;
            available = inputStream.available();
            array = new byte[remaining];
            offset = 0;
        }
        catch (Throwable t) {
            return null;
        }
        // Each pass reads at most what the current part reports as available, then moves on to the
        // next part while bytes remain. bytesLoaded keeps a running total across calls.
        while (remaining > 0) {
            try {
                final int read = readStream(inputStream, array, offset, Math.min(remaining, available));
                offset += read;
                GameScreen.bytesLoaded += read;
                remaining -= read;
                if (remaining != 0 && read != -1) {
                    // The data continues in the next resource part
                    inputStream = openResource(s, GameScreen.resIndex + 1, null, 0);
                    available = inputStream.available();
                    continue;
                }
            }
            catch (Throwable t) {
                // A failed read ends loading with what was read so far
            }
            break;
        }
        // The array always has the full size from readChunkSize, and bytes that were not read stay
        // zero.
        return array;
    }
    
    /**
     * Returns n4, n5 shifted by a share of the offsets n2, n3 that depends on fadeLevel and depth
     * n. Outside phases 0 and 2 with a nonzero fadeLevel they come back unchanged.
     */
    private static int[] computeOffset(final int n, final int n2, final int n3, int n4, int n5) {
        if (GameScreen.transitionPhase == 0 || GameScreen.transitionPhase == 2 || GameScreen.fadeLevel == 0) {
            int n6 = 700 - GameScreen.fadeLevel;
            // Depth pushes the point further in phase 0 and nearer in phase 2.
            if (GameScreen.transitionPhase == 0) {
                n6 += n;
            }
            if (GameScreen.transitionPhase == 2) {
                n6 -= n;
            }
            // There is one step per 20 units. fadeLevel 300 with depth 100 in phase 0 gives 500,
            // which is step 25.
            final int n7 = n6 * 50 / 1000;
            if (n7 >= 0) {
                int i = 0;
                int j = 0;
                int n8 = 0;
                while (i <= 35) {
                    n8 += i;
                    if (i >= n7) {
                        j += i;
                    }
                    ++i;
                }
                // n8 is 0+..+35 = 630, and n8 - j is the sum below the step: 300 for step 25, so
                // offset 63 moves by 30. Step 36 or more gives the full offset; step 0 or less
                // gives none.
                n4 += (n8 - j) * n2 / n8 + 0;
                n5 += (n8 - j) * n3 / n8 + 0;
            }
        }
        return new int[] { n4, n5 };
    }
    
    static final int[] renderFrame(final Graphics graphics, final byte[] pixels, final int[] palette, int x0, int y0, int width, int height, int transform, final boolean flipFlag, boolean useAlpha) {
        // These statics are overwritten on every call. bootStep and bootCount end as the drawn
        // width and height, swapped for transposing transforms.
        GameScreen.flipFlag = flipFlag;
        bootStep = width;
        bootCount = height;
        byte[] source;
        // Bits 0x4000, 0x1000, 0x400 and 0x200 need the frame rotated or flipped before their
        // filter runs.
        if ((GameScreen.activeLayers & 0x5600) != 0x0) {
            if ((transform & 0x4) != 0x0) {
                // Transposing transforms swap width and height
                bootStep = height;
                bootCount = width;
                width = bootStep;
                height = bootCount;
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
            final int scaleX = scalePercentX();
            final int scaleY = scalePercentY();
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
                    bootStep = height;
                    bootCount = width;
                    width = bootStep;
                    height = bootCount;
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
                final int clipWidth = Sprite.clipWidth;
                final int clipHeight = Sprite.clipHeight;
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
                    // Sprite.clipWidth and clipHeight. After this, columnEnd always equals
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
                                        drawPixels(graphics, buffer, 0, visibleWidth, x0, chunkY, visibleWidth, rowsInChunk, flipFlag);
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
                                if (!useAlpha && !flipFlag) {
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
                                else if (!useAlpha && flipFlag) {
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
            result = filterPixels(toArgb(source, palette, buffer), buffer, pixelCount, strength, flipFlag, alphaMode);
        }
        else if ((GameScreen.activeLayers & 0x200) != 0x0) {
            final int mode = GameScreen.effectParams[9][0];
            final boolean alphaMode = (mode == 1) ? false : ((mode == 2) ? true : useAlpha);
            final int pixelCount = width * height;
            final int strength = GameScreen.effectParams[9][2];
            final int radius = GameScreen.effectParams[9][1];
            result = filterPixelsRadius(toArgb(source, palette, buffer), buffer, pixelCount, strength, radius, flipFlag, alphaMode);
        }
        else if ((GameScreen.activeLayers & 0x400) != 0x0) {
            final int mode = GameScreen.effectParams[10][0];
            final boolean alphaMode = (mode == 1) ? false : ((mode == 2) ? true : useAlpha);
            result = drawArgb(graphics, toArgb(source, palette, buffer), buffer, x0, y0, width, height, alphaMode);
        }
        else if ((GameScreen.activeLayers & 0x20) != 0x0) {
            result = renderFrameScaled(graphics, source, palette, buffer, x0, y0, width, height, transform, GameScreen.activeLayers & 0x1E0, GameScreen.effectParams[5][0], 0, true);
        }
        else if ((GameScreen.activeLayers & 0x40) != 0x0) {
            result = renderFrameScaled(graphics, source, palette, buffer, x0, y0, width, height, transform, GameScreen.activeLayers & 0x1E0, GameScreen.effectParams[6][0], 0, true);
        }
        else if ((GameScreen.activeLayers & 0x80) == 0x0 && (GameScreen.activeLayers & 0x100) == 0x0 && (GameScreen.activeLayers & 0x4000) != 0x0) {
            final int tint = GameScreen.effectParams[14][0];
            result = tintPixels(toArgb(source, palette, buffer), buffer, width * height, tint);
        }
        else {
            result = null;
        }
        return result;
    }
    
    /**
     * This converts the indexed pixels to ARGB in array3 and hands them on; the last two arguments
     * sent are fixed at 0 and true.
     */
    private static int[] renderFrameScaled(final Graphics graphics, final byte[] array, final int[] array2, final int[] array3, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8, final boolean b) {
        return drawArgbScaled(graphics, toArgb(array, array2, array3), array3, n, n2, n3, n4, n5, n6, n7, 0, true);
    }
}
