package com.solsatra.android.GAND.GloftACRE_scr800;

public final class GameScreen extends BaseCanvas implements Callback, CameraOffsets, Input, InputListener, Resettable, ScreenLayout, ScreenAnchors, Runnable
{
    private static int displayMode;
    private static boolean fitToScreen;
    public static int[] pixelBuffer;
    public static boolean paused;
    static boolean borderDrawn;
    static int infoOverlayDir;
    static int infoOverlayActive;
    static int effectFlags;
    static int[][] effectParams;
    static Sprite[] spriteTable;

    // Applies the active effect flags to a pixel buffer. Returns the processed pixels,
    // or null when nothing is left to draw (the scaling effect draws by itself).
    static final int[] renderEffects(final Graphics g, final int[] buffer, int x, int y, int width, int height, int n5, final boolean reverseX, final boolean b3) {
        // These statics start as the caller's values. The swaps below and the effect helpers
        // overwrite them to describe the returned buffer.
        GameScreen.borderDrawn = reverseX;
        GameScreen.infoOverlayDir = width;
        GameScreen.infoOverlayActive = height;
        int[] array23;
        // Bit 0x4 of n5 swaps width and height before the transform. The swapped pair is also left
        // in infoOverlayDir and infoOverlayActive.
        if ((GameScreen.effectFlags & 0x5600) != 0x0) {
            if ((n5 & 0x4) != 0x0) {
                GameScreen.infoOverlayDir = height;
                GameScreen.infoOverlayActive = width;
                width = GameScreen.infoOverlayDir;
                height = GameScreen.infoOverlayActive;
            }
            array23 = Sprite.transformPixels(buffer, width, height, n5, null);
        }
        else {
            array23 = buffer;
        }
        // The effect helpers below write their output into this second buffer, not into array23.
        int[] copyRegion = Sprite.copyRegion(array23, width, height);
        int[] result;
        // An effect parameter [k][0] of 1 forces b4 off and 2 forces it on; any other value keeps
        // the caller's b3.
        boolean b4 = b3;
        if ((GameScreen.effectFlags & 0x2000) != 0x0) {
            if (GameScreen.effectParams[13][0] == 1) {
                b4 = false;
            }
            else if (GameScreen.effectParams[13][0] == 2) {
                b4 = true;
            }
            final int scaleX = getScalePercentX();
            final int scaleY = getScalePercentY();
            final int n6 = GameScreen.effectParams[13][2];
            final int n7 = n5 & 0xFFFFFFFE;
            // Horizontal mirroring is done while scaling, unless the image is also rotated
            int n8;
            // When rotated, the whole transform, including the mirror bit, stays in n5 for the
            // pre-pass. Otherwise n8 keeps the mirror bit for the scaling loop and n5 loses bit
            // 0x1.
            if ((n5 & 0x4) != 0x0) {
                n8 = 0;
            }
            else {
                n8 = n5;
                n5 = n7;
            }
            // A second transform pass runs only if flags other than the mirror bit remain. The
            // scratch buffer is then re-sized to the transformed pixels.
            if (n5 != 0) {
                if ((n5 & 0x4) != 0x0) {
                    GameScreen.infoOverlayDir = height;
                    GameScreen.infoOverlayActive = width;
                    width = GameScreen.infoOverlayDir;
                    height = GameScreen.infoOverlayActive;
                }
                array23 = Sprite.transformPixels(array23, width, height, n5, null);
                copyRegion = Sprite.copyRegion(array23, width, height);
            }
            // Scaled sizes are rounded up, so any partial pixel still gets a column. For example,
            // width 10 at 125% gives 1250 / 100 = 12 with remainder 50, so 13.
            int n9 = width * scaleX / 100;
            if (width * scaleX % 100 != 0) {
                ++n9;
            }
            int n10 = height * scaleY / 100;
            if (height * scaleY % 100 != 0) {
                ++n10;
            }
            if (n9 > 0 && n10 > 0) {
                // 8.8 fixed-point source steps per destination pixel
                int stepX = (width << 8) / n9;
                // For example, 10 source columns over 13 destination columns gives a step of 2560
                // / 13 = 196, which is about 0.77 source pixels per destination pixel.
                final int stepY = (height << 8) / n10;
                final int screenRight = Sprite.screenRight;
                final int screenBottom = Sprite.screenBottom;
            Label_0586:
                {
                    int startCol;
                    int visibleWidth;
                    // The destination is clipped to 0..screenRight and 0..screenBottom. startCol
                    // and startRow count the scaled pixels cut off at the left and top. Any empty
                    // result skips drawing altogether.
                    if (x < 0) {
                        visibleWidth = n9 + x;
                        if (visibleWidth <= 0) {
                            break Label_0586;
                        }
                        startCol = -x;
                        x = 0;
                    }
                    else {
                        visibleWidth = n9;
                        startCol = 0;
                    }
                    int startRow;
                    if (y < 0) {
                        n10 += y;
                        if (n10 <= 0) {
                            break Label_0586;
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
                            break Label_0586;
                        }
                        endCol = startCol + visibleWidth;
                    }
                    else {
                        endCol = n9;
                    }
                    if (y + n10 > screenBottom) {
                        n10 = screenBottom - y;
                        if (n10 <= 0) {
                            break Label_0586;
                        }
                    }
                    // The clipped rows are drawn in batches of as many whole rows as fit in the
                    // scratch buffer. If not even one row fits, nothing is drawn.
                    final int rowsPerBatch = copyRegion.length / visibleWidth;
                    if (rowsPerBatch > 0) {
                        if (n6 < 0) {
                            // Fills the buffer backwards, drawing from the bottom batch upwards
                            final int batchSize = rowsPerBatch * visibleWidth;
                            int srcX;
                            // The buffer fills backwards here, so the mirrored case reads
                            // left-to-right while the plain case reads right-to-left with a
                            // negated step.
                            if ((n8 & 0x1) != 0x0) {
                                srcX = (n9 - endCol) * stepX;
                            }
                            else {
                                srcX = (endCol - 1) * stepX;
                                stepX = -stepX;
                            }
                            // The leftover rows that don't fill a whole batch are drawn first, at
                            // the bottom. For example, 10 rows in batches of 4 draw 2 rows at y+8,
                            // then 4 at y+4, then 4 at y.
                            int lastRows = n10 - n10 / rowsPerBatch * rowsPerBatch;
                            if (lastRows == 0) {
                                lastRows = rowsPerBatch;
                            }
                            int dst = lastRows * visibleWidth;
                            int drawY = y + n10 - lastRows;
                            int rowsLeft = lastRows;
                            // This starts one source step past the last visible row, because it is
                            // decremented before each row is read.
                            int srcY = (startRow + n10) * stepY;
                            while (true) {
                                n10--;
                                if (n10 < 0) {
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
                                    copyRegion[dst] = array23[src >> 8];
                                    src += stepX;
                                }
                                if (--rowsLeft == 0) {
                                    drawPixels(g, copyRegion, 0, visibleWidth, x, drawY, visibleWidth, lastRows, reverseX);
                                    drawY -= rowsPerBatch;
                                    lastRows = rowsPerBatch;
                                    dst = batchSize;
                                    rowsLeft = rowsPerBatch;
                                }
                            }
                        }
                        else {
                            int srcX;
                            if ((n8 & 0x1) != 0x0) {
                                srcX = (n9 - startCol - 1) * stepX;
                                stepX = -stepX;
                            }
                            else {
                                srcX = startCol * stepX;
                            }
                            int rowsLeft;
                            // There are three forward variants. The first replaces source alpha
                            // with the low byte of n6. The second does the same but turns magenta
                            // into fully transparent 0. The third scales source alpha by n6 / 256.
                            if (!b4 && !reverseX) {
                                final int alpha = (n6 & 0xFF) << 24;
                                int dst = 0;
                                int srcY = startRow * stepY;
                                rowsLeft = rowsPerBatch;
                                for (int row = 0; row < n10; ++row) {
                                    final int rowOffset = (srcY >> 8) * width;
                                    int col = 0;
                                    int src = srcX;
                                    while (col < visibleWidth) {
                                        copyRegion[dst] = array23[(src >> 8) + rowOffset] & 0xFFFFFF | alpha;
                                        col++;
                                        src += stepX;
                                        dst++;
                                    }
                                    if (--rowsLeft == 0) {
                                        drawPixels(g, copyRegion, 0, visibleWidth, x, y, visibleWidth, rowsPerBatch, true);
                                        y += rowsPerBatch;
                                        dst = 0;
                                        rowsLeft = rowsPerBatch;
                                    }
                                    srcY += stepY;
                                }
                            }
                            else if (!b4 && reverseX) {
                                final int alpha = (n6 & 0xFF) << 24;
                                int dst = 0;
                                int srcY = startRow * stepY;
                                rowsLeft = rowsPerBatch;
                                for (int row = 0; row < n10; ++row) {
                                    final int rowOffset = (srcY >> 8) * width;
                                    int col = 0;
                                    int src = srcX;
                                    while (col < visibleWidth) {
                                        final int pixel = array23[(src >> 8) + rowOffset] & 0xFFFFFF;
                                        // Magenta is the transparent color key
                                        if (pixel != 0xFF00FF) {
                                            copyRegion[dst] = pixel | alpha;
                                            dst++;
                                        }
                                        else {
                                            copyRegion[dst] = 0;
                                            dst++;
                                        }
                                        col++;
                                        src += stepX;
                                    }
                                    if (--rowsLeft == 0) {
                                        drawPixels(g, copyRegion, 0, visibleWidth, x, y, visibleWidth, rowsPerBatch, true);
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
                                for (int row = 0; row < n10; ++row) {
                                    final int rowOffset = (srcY >> 8) * width;
                                    int col = 0;
                                    int src = srcX;
                                    while (col < visibleWidth) {
                                        final int index = (src >> 8) + rowOffset;
                                        // For example, source alpha 255 with n6 128 gives 255 *
                                        // 128 >> 8 = 127.
                                        final int alpha = ((array23[index] >>> 24) * n6 >> 8 & 0xFF & 0xFF) << 24;
                                        copyRegion[dst] = array23[index] & 0xFFFFFF | alpha;
                                        col++;
                                        src += stepX;
                                        dst++;
                                    }
                                    if (--rowsLeft == 0) {
                                        drawPixels(g, copyRegion, 0, visibleWidth, x, y, visibleWidth, rowsPerBatch, true);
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
                                drawPixels(g, copyRegion, 0, visibleWidth, x, y, visibleWidth, rowsPerBatch - rowsLeft, true);
                            }
                        }
                    }
                }
            }
            result = null;
        }
        else if ((GameScreen.effectFlags & 0x1000) != 0x0) {
            if (GameScreen.effectParams[12][0] == 1) {
                b4 = false;
            }
            else if (GameScreen.effectParams[12][0] == 2) {
                b4 = true;
            }
            result = fadePixels(array23, copyRegion, width * height, GameScreen.effectParams[12][1], reverseX, b4);
        }
        else if ((GameScreen.effectFlags & 0x200) != 0x0) {
            if (GameScreen.effectParams[9][0] == 1) {
                b4 = false;
            }
            else if (GameScreen.effectParams[9][0] == 2) {
                b4 = true;
            }
            result = tintPixels(array23, copyRegion, width * height, GameScreen.effectParams[9][2], GameScreen.effectParams[9][1], reverseX, b4);
        }
        else if ((GameScreen.effectFlags & 0x400) != 0x0) {
            if (GameScreen.effectParams[10][0] == 1) {
                b4 = false;
            }
            else if (GameScreen.effectParams[10][0] == 2) {
                b4 = true;
            }
            result = applyRowFade(g, array23, copyRegion, x, y, width, height, b4);
        }
        else if ((GameScreen.effectFlags & 0x20) != 0x0) {
            result = compositeRegion(g, array23, copyRegion, x, y, width, height, n5, GameScreen.effectFlags & 0x1E0, GameScreen.effectParams[5][0], 0, true);
        }
        else if ((GameScreen.effectFlags & 0x40) != 0x0) {
            result = compositeRegion(g, array23, copyRegion, x, y, width, height, n5, GameScreen.effectFlags & 0x1E0, GameScreen.effectParams[6][0], 0, true);
        }
        else if ((GameScreen.effectFlags & 0x80) == 0x0 && (GameScreen.effectFlags & 0x100) == 0x0 && (GameScreen.effectFlags & 0x4000) != 0x0) {
            result = fillTransparent(array23, copyRegion, width * height, GameScreen.effectParams[14][0]);
        }
        else {
            result = null;
        }
        return result;
    }

    // Blends the pixels onto the background read from the clipped screen area
    static final int[] compositeRegion(final Graphics g, final int[] array, final int[] array2, int n, int n2, final int n3, int n4, final int n5, final int n6, final int n7, final int n8, final boolean b) {
        final int getClipX = getClipX(g);
        final int getClipY = getClipY(g);
        final int getClipWidth = getClipWidth(g);
        final int getClipHeight = getClipHeight(g);
        // n4 becomes the drawn width and n9 the drawn height
        int n9;
        if ((n5 & 0x4) != 0x0) {
            n9 = n3;
        }
        else {
            n9 = n4;
            n4 = n3;
        }
        int n11;
        // Width and height are first cut at the clip's right and bottom edges. Then the left and
        // top trim moves the origin and records the skipped offset in n13 and n14.
        if (n2 + n9 > getClipY + getClipHeight) {
            n11 = getClipY + getClipHeight - n2;
        }
        else {
            n11 = n9;
        }
        int n12;
        if (n + n4 > getClipX + getClipWidth) {
            n12 = getClipX + getClipWidth - n;
        }
        else {
            n12 = n4;
        }
        int n13;
        if (n < getClipX) {
            n13 = getClipX - n;
            n12 -= n13;
            n += n13;
        }
        else {
            n13 = 0;
        }
        int n14;
        if (n2 < getClipY) {
            n14 = getClipY - n2;
            n11 -= n14;
            n2 += n14;
        }
        else {
            n14 = 0;
        }
        int[] array3;
        // When nothing is left after clipping, the input array is returned and the statics are
        // left unchanged.
        if (n4 <= 0 || n12 <= 0) {
            array3 = array;
        }
        else if (n9 <= 0 || n11 <= 0) {
            array3 = array;
        }
        else {
            if (b) {
                drawIcons(array2, 0, n12, n, n2, n12, n11);
            }
            if (n12 != n4 || n11 != n9) {
                // Spread the clipped rows out to the full row width
                for (int i = n11 - 1; i >= 0; --i) {
                    System.arraycopy(array2, i * n12, array2, (i + n14) * n4 + n13, n12);
                }
            }
            // Start indices and step directions come from the transform bits, so each blend walks
            // the pixels in the laid-out order. Each set bit in n6 runs its blend in turn:
            // additive, subtract, mode, then multiply.
            if ((n5 & 0x4) != 0x0) {
                int n15;
                int n16;
                int n17;
                if ((n5 & 0x1) != 0x0) {
                    n15 = -1;
                    n16 = n9 - 1;
                    n17 = -1;
                }
                else {
                    n15 = 1;
                    n16 = 0;
                    n17 = n9;
                }
                final int n18 = n4 - 1;
                int n19 = -n9;
                int n20 = (n4 - 1) * n9;
                if ((n5 & 0x2) != 0x0) {
                    n19 = n9;
                    n20 = 0;
                }
                if ((n6 & 0x20) != 0x0) {
                    blendAdditive(array, n16, n20, n15, array2, n16, n15, n17, n18, n19, n7);
                }
                if ((n6 & 0x40) != 0x0) {
                    blendSubtract(array, n16, n20, n15, array2, n16, n15, n17, n18, n19, n7);
                }
                if ((n6 & 0x80) != 0x0) {
                    blendMode(array, n16, n20, n15, array2, n16, n15, n17, n18, n19, n7, n8);
                }
                if ((n6 & 0x100) != 0x0) {
                    blendMultiply(array, n16, n20, n15, array2, n16, n15, n17, n18, n19, n7);
                }
            }
            else {
                int n21;
                int n22;
                int n23;
                if ((n5 & 0x2) != 0x0) {
                    n21 = -1;
                    n22 = -1;
                    n23 = n9 - 1;
                }
                else {
                    n21 = n9;
                    n22 = 1;
                    n23 = 0;
                }
                final int n24 = n4 - 1;
                int n25;
                int n26;
                if ((n5 & 0x1) != 0x0) {
                    n25 = -1;
                    n26 = n4 - 1;
                }
                else {
                    n25 = 1;
                    n26 = 0;
                }
                final int n28 = n22 * n3;
                final int n29 = n23 * n3;
                if ((n6 & 0x20) != 0x0) {
                    blendAdditive(array, n29, n26, n28, array2, n23, n22, n21, n24, n25, n7);
                }
                if ((n6 & 0x40) != 0x0) {
                    blendSubtract(array, n29, n26, n28, array2, n23, n22, n21, n24, n25, n7);
                }
                if ((n6 & 0x80) != 0x0) {
                    blendMode(array, n29, n26, n28, array2, n23, n22, n21, n24, n25, n7, n8);
                }
                if ((n6 & 0x100) != 0x0) {
                    blendMultiply(array, n29, n26, n28, array2, n23, n22, n21, n24, n25, n7);
                }
            }
            // The statics report the drawn size; the result counts as translucent only when n7 is
            // below 255.
            GameScreen.infoOverlayDir = n4;
            GameScreen.infoOverlayActive = n9;
            GameScreen.borderDrawn = (n7 < 255);
            array3 = array2;
        }
        return array3;
    }

    private static final int[] applyRowFade(final Graphics graphics, final int[] array, final int[] array2, final int n, final int n2, final int n3, final int n4, final boolean b) {
        int n5 = GameScreen.effectParams[10][1];
        final int n6 = GameScreen.effectParams[10][2];
        final int n7 = GameScreen.effectParams[10][3] & 0xFFFFFF;
        final int n8 = GameScreen.effectParams[10][5];
        // This is the largest value in n8 bits; for example, n8 = 8 gives 255.
        final int n9 = (1 << n8) - 1;
        // When [10][4] is set, the band position becomes relative to x and shifts left by half the
        // band width.
        if (GameScreen.effectParams[10][4] != 0) {
            n5 = n5 - n - (n6 >> 1);
        }
        // The original pixels are drawn first, and the band is built afterwards as a separate
        // overlay of colour n7.
        drawPixels(graphics, array, 0, n3, n, n2, n3, n4, true);
        int n10 = 0;
        if (!b) {
            for (int i = 0; i < n4; ++i) {
                for (int j = 0; j < n3; ++j) {
                    int n11 = 0;
                    // Only columns strictly inside the band, over pixels with non-zero alpha, get
                    // overlay alpha. It peaks at the band centre and falls off linearly with
                    // distance.
                    if (j > n5 && j < n5 + n6 && (array[n10] & 0xFF000000) != 0x0) {
                        n11 = n9 - ((((j - ((n6 >> 1) + n5) < 0) ? (-(j - ((n6 >> 1) + n5))) : (j - ((n6 >> 1) + n5))) << n8) - 1) / (n6 >> 1);
                    }
                    array2[n10] = ((n11 & 0xFF) << 24 | n7);
                    n10++;
                }
            }
        }
        else {
            for (int k = 0; k < n4; ++k) {
                for (int l = 0; l < n3; ++l) {
                    int n12 = 0;
                    if (l > n5 && l < n5 + n6 && (array[n10] & 0xFF000000) != 0x0) {
                        // For example, n8 = 8 and a band 20 wide with the column 5 from the centre
                        // gives 255 - (5 << 8) / 10 = 127.
                        n12 = n9 - (((l - ((n6 >> 1) + n5) < 0) ? (-(l - ((n6 >> 1) + n5))) : (l - ((n6 >> 1) + n5))) << n8) / (n6 >> 1);
                    }
                    // In this variant the band alpha is also scaled by the source pixel's alpha.
                    array2[n10] = (((n12 * (array[n10] >>> 24) >> 8) & 0xFF) << 24 | n7);
                    n10++;
                }
            }
        }
        GameScreen.borderDrawn = true;
        return array2;
    }

    private static final int[] expandPalette(final byte[] array, final int[] array2, final int[] array3) {
        final int[] copyArray = Sprite.copyArray(array3);
        int n = array.length;
        while (--n >= 0) {
            // The & 0xFF keeps indices at 0..255 rather than negative. The result comes from
            // array3, so it must be at least as long as array.
            copyArray[n] = array2[array[n] & 0xFF];
        }
        return copyArray;
    }

    private static final int[] fillTransparent(final int[] array, final int[] array2, int n, final int n2) {
        while (n > 0) {
            // Every pixel with any alpha becomes the solid value n2, and fully transparent pixels
            // are copied unchanged.
            if ((array[--n] & 0xFF000000) != 0x0) {
                array2[n] = n2;
            }
            else {
                array2[n] = array[n];
            }
        }
        // The result is marked translucent only when n2 isn't fully opaque.
        if ((n2 & 0xFF000000) != 0xFF000000) {
            GameScreen.borderDrawn = true;
        }
        return array2;
    }

    private static final int[] tintPixels(final int[] array, final int[] array2, int n, final int n2, final int n3, final boolean b, final boolean b2) {
        // A negative n3 mixes green and blue toward red and keeps the source alpha. A non-negative
        // n3 turns each pixel to grey from its red byte and sets the alpha.
        if (n3 < 0) {
            if (n2 <= 0) {
                while (n != 0) {
                    final int n4 = array[--n];
                    final int n5 = n4 >> 16 & 0xFF & 0xFF;
                    array2[n] = (n4 & 0xFFFF0000 | n5 << 8 | n5);
                }
            }
            else {
                // At full strength the source array itself is returned, not array2.
                if (n2 >= 255) {
                    return array;
                }
                while (n != 0) {
                    final int n6 = array[--n];
                    final int n7 = n6 >> 16 & 0xFF & 0xFF;
                    array2[n] = (n6 & 0xFFFF0000);
                    // For example, red 200, green 100 and n2 128 give ((100 - 200) * 128 >> 8) +
                    // 200 = 150.
                    array2[n] = ((((n6 >> 8 & 0xFF & 0xFF) - n7) * n2 >> 8) + n7 & 0xFF) << 8 | array2[n];
                    array2[n] = (((n6 & 0xFF) - n7) * n2 >> 8) + n7 & 0xFF | array2[n];
                }
            }
        }
        else {
            GameScreen.borderDrawn = true;
            if (b2) {
                while (n != 0) {
                    final int n10 = array[--n] >> 16 & 0xFF & 0xFF;
                    array2[n] = (n10 | (((array[n] >>> 24) * n3 >> 8 & 0xFF) << 24 | n10 << 16 | n10 << 8));
                }
            }
            else if (b) {
                final int n12 = n3 << 24;
                while (n != 0) {
                    final int n13 = array[--n];
                    // Pixels whose red and blue bytes are both 0xFF become 0 here, whatever their
                    // green byte.
                    if ((n13 & 0xFF00FF) != 0xFF00FF) {
                        final int n14 = n13 >> 16 & 0xFF & 0xFF;
                        array2[n] = (n14 | (n14 << 16 | n12 | n14 << 8));
                    }
                    else {
                        array2[n] = 0;
                    }
                }
            }
            else {
                final int n16 = n3 << 24;
                while (n != 0) {
                    final int n17 = array[--n] >> 16 & 0xFF & 0xFF;
                    array2[n] = (n17 | (n17 << 16 | n16 | n17 << 8));
                }
            }
        }
        return array2;
    }

    private static final int[] fadePixels(final int[] array, final int[] array2, int n, final int n2, final boolean b, final boolean b2) {
        int n3;
        // The level is clamped to 0..255 before use.
        if (n2 < 0) {
            n3 = 0;
        }
        else if (n2 > 255) {
            n3 = 255;
        }
        else {
            n3 = n2;
        }
        final int n4 = n3 & 0xFF;
        if (b2) {
            while (n > 0) {
                --n;
                final int n5 = array[n] >>> 24;
                if (n5 != 0) {
                    // The source alpha is scaled by the level; for example, 200 * 128 >> 8 = 100.
                    // Fully transparent pixels stay 0.
                    array2[n] = ((n5 * n4 >> 8 & 0xFF) << 24 | (array[n] & 0xFFFFFF));
                }
                else {
                    array2[n] = 0;
                }
            }
        }
        else if (b) {
            final int n6 = n4 << 24;
            while (n > 0) {
                --n;
                if ((array[n] & 0xFF000000) != 0x0) {
                    array2[n] = (n6 | (array[n] & 0xFFFFFF));
                }
                else {
                    array2[n] = 0;
                }
            }
        }
        else {
            // This branch applies the constant alpha even to fully transparent pixels.
            final int n7 = n4 << 24;
            while (n > 0) {
                array2[--n] = (n7 | (array[n] & 0xFFFFFF));
            }
        }
        GameScreen.borderDrawn = true;
        return array2;
    }

    /**
     * Elements 2 and 3 are an offset, element 5 indexes spriteTable and element 6 is passed to the
     * sprite. The result is x, y, width, height.
     */
    private static int[] getSpriteBounds(final short[] array) {
        final int[] array2 = new int[4];
        final short n = array[5];
        final short n2 = array[6];
        final short n3 = array[2];
        final short n4 = array[3];
        final Sprite sprite = GameScreen.spriteTable[n];
        if (sprite.getPartCount(n2) > 0) {
            final int[] array3 = new int[4];
            sprite.getPartBounds(n2, 0, array3, 0);
            array2[0] = array3[0] + n3;
            array2[1] = array3[1] + n4;
            array2[2] = array3[2];
            array2[3] = array3[3];
        }
        else {
            final int[] array4 = new int[4];
            sprite.measurePart(array4, n2, n3, n4, 0, false);
            array2[0] = array4[0];
            array2[1] = array4[1];
            // measurePart fills corner coordinates, so these subtractions turn them into width and
            // height.
            array2[2] = array4[2] - array4[0];
            array2[3] = array4[3] - array4[1];
        }
        return array2;
    }

    /**
     * The result has a 5-element header (the command id, n, n3, n4 and the body length), then
     * elements 5..10 copied from array, which must hold at least 11. Writing index 17 needs
     * commandLength(205) of at least 13.
     */
    private static short[] createSpriteCopy(final int n, final int n2, final int n3, final int n4, final short[] array) {
        final int commandLength = commandLength(205);
        final short[] array2 = new short[commandLength + 5];
        array2[0] = 205;
        array2[1] = (short)n;
        array2[2] = (short)n3;
        array2[3] = (short)n4;
        array2[4] = (short)commandLength;
        array2[5] = array[5];
        array2[6] = array[6];
        array2[7] = array[7];
        array2[8] = array[8];
        array2[9] = array[9];
        array2[10] = array[10];
        array2[11] = 1;
        array2[12] = 0;
        array2[13] = 0;
        array2[14] = 0;
        array2[15] = 0;
        array2[16] = 0;
        array2[17] = (short)n2;
        return array2;
    }

    public static void pauseGame() {
        GameScreen.paused = true;
    }
}
