package com.solsatra.android.GAND.GloftACRE_scr800;

import java.io.ByteArrayInputStream;

final class AdpcmPlayer implements Runnable {
    private static final int channelCount = 3;
    private static AdpcmPlayer instance;
    private static Thread thread;
    private static int frameTicks = 66;
    private static boolean enabled = false;
    private static short[] indexTable = new short[]{-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};
    private static short[] stepTable = new short[]{7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};
    /**
     * Indexed by channel (3 entries). loadedPlayers, pendingData and pendingSizes are indexed by
     * sound slot (53 entries).
     */
    private static Player[] channelPlayers;
    private static Player[] loadedPlayers;
    private static int[] channelSource;
    private static int[] channelTime;
    private static int[] channelState;
    private static int[] channelTrack;
    private static int[] channelVolume;
    private static int[] commandQueue;
    private static int[] queueHead;
    private static int[] queueCount;
    private static int[] commandBuffer;
    static int volume;
    private static boolean initialized;
    private static volatile boolean processing;
    private static byte[][] pendingData;
    private static int[] pendingSizes;
    private static int slotCount;
    private static int totalLayers = 5;
    private static final int maxLayerBuffer = 6;
    static private boolean ready = false;
    static private int[] layoutParams;
    static int[][] layerState;
    static private ImageBuffer[][] layerPictures;
    static private Graphics[][] layerCanvases;
    static private byte[][][] layerData;
    static private Sprite[] layerLevels;
    static private int[][][] slotRegions;
    static private int regionIndex;
    static private int noIndex = -1;
    static private int noLayer = -1;
    static private int excludedLayer = -1;
    static private int counter = 0;
    private boolean stopped;
    int frameX;
    int frameId;
    int frameIndex;
    public int elapsed;
    int overrideFrame;
    int loopLayer;
    private int loopCount;
    private int overrideIndex;
    Sprite owner;
    int offsetX;
    int offsetY;

    AdpcmPlayer() {
        this.resetState();
    }

    AdpcmPlayer(Sprite sprite, int n, int n2) {
        this.resetState();
        this.offsetX = n;
        this.offsetY = n2;
        this.setOwner(sprite);
    }

    static final void stopChannel(int n) {
        AdpcmPlayer.enqueue(n, 4, -1, -1, -1, -1);
    }

    static void setVolume(int n) {
        if (!initialized) {
            return;
        }
        volume = n;
        try {
            for (int n2 = 0; n2 < channelCount; n2++) {
                int n3 = channelTrack[n2];
                // the volume is not passed on to the channel players
                if (initialized && channelPlayers[n2] == null) {
                }
            }
        }
        catch (Exception exception) {
        }
    }

    static boolean hasData(int n) {
        // A slot counts as loaded if it holds either raw bytes or a preloaded player.
        if (pendingData != null && n < pendingData.length && pendingData[n] != null) {
            return true;
        }
        return loadedPlayers != null && n < loadedPlayers.length && loadedPlayers[n] != null;
    }

    static void startThread() {
        if (thread != null && !thread.isAlive()) {
            thread.start();
        }
    }

    static void setupLayer(int n, byte[] arrby, byte[] arrby2, byte[] arrby3, Sprite sprite, boolean bl, int n2, int n3, int n4) {
        if (!ready) {
            return;
        }
        // This passes false so an existing buffer picture and canvas are kept for reuse. Clearing
        // the state also hides the layer until fields 0 and 1 are set below.
        AdpcmPlayer.resetChannel(n, false);
        layerData[n][0] = arrby2;
        layerData[n][1] = arrby3;
        // The first four bytes of arrby hold the map width and height in tiles.
        AdpcmPlayer.layerState[n][2] = GameScreen.readShort(arrby, 0);
        AdpcmPlayer.layerState[n][3] = GameScreen.readShort(arrby, 2);
        AdpcmPlayer.layerState[n][5] = AdpcmPlayer.layerState[n][2] * layoutParams[2];
        AdpcmPlayer.layerState[n][6] = AdpcmPlayer.layerState[n][3] * layoutParams[5];
        layerLevels[n] = sprite;
        // never true: the scrolling buffer setup is disabled
        if (-1 > -1) {
            int n5 = layoutParams[0] % layoutParams[2];
            int n6 = n5 != 0 ? 1 : 0;
            AdpcmPlayer.layerState[n][7] = layoutParams[0] - n5 + (n6 + 1) * layoutParams[2];
            int n7 = layoutParams[1] % layoutParams[5];
            int n8 = n7 != 0 ? 1 : 0;
            AdpcmPlayer.layerState[n][8] = layoutParams[1] - n7 + (n8 + 1) * layoutParams[5];
            if (-1 == n) {
                if (layerPictures[n][0] == null || layerPictures[n][0].getWidth() != AdpcmPlayer.layerState[n][7] || layerPictures[n][0].getHeight() != AdpcmPlayer.layerState[n][8]) {
                    AdpcmPlayer.createLayerPicture(n);
                }
                AdpcmPlayer.setFlag(n, 64, true);
            } else {
                layerPictures[n][0] = layerPictures[-1][0];
                layerCanvases[n][0] = layerCanvases[-1][0];
            }
            AdpcmPlayer.setFlag(n, 4, true);
            boolean bl2 = (AdpcmPlayer.layerState[n][15] & 64) != 0;
            if (bl2) {
                AdpcmPlayer.setFlag(n, 128, true);
            }
        }
        AdpcmPlayer.layerState[n][9] = -1;
        AdpcmPlayer.layerState[n][10] = -1;
        AdpcmPlayer.layerState[n][11] = -1;
        AdpcmPlayer.layerState[n][12] = -1;
        AdpcmPlayer.layerState[n][0] = 1;
        AdpcmPlayer.layerState[n][1] = 1;
        AdpcmPlayer.layerState[n][13] = 0;
        AdpcmPlayer.layerState[n][14] = 0;
        AdpcmPlayer.layerState[n][16] = 0;
        AdpcmPlayer.layerState[n][17] = 0;
        // A value of 1 wraps that axis and 0 clamps the scroll to the map. Any other value does
        // neither, and drawing then trims at the map edges.
        AdpcmPlayer.setFlag(n, 1, n3 == 1);
        AdpcmPlayer.setFlag(n, 16, n3 == 0);
        AdpcmPlayer.setFlag(n, 2, n4 == 1);
        AdpcmPlayer.setFlag(n, 32, n4 == 0);
        AdpcmPlayer.setFlag(n, 8, 16 == 32);
    }

    static private void createLayerPicture(int n) {
        try {
            layerPictures[n][0] = ImageBuffer.createImage(layerState[n][7], layerState[n][8]);
            layerCanvases[n][0] = layerPictures[n][0].getGraphics();
        }
        catch (Exception exception) {
        }
    }

    static void drawLayer(Graphics graphics, int n, int n2, int n3) {
        if (!ready) {
            return;
        }
        int n4 = layoutParams[0];
        int n5 = layoutParams[1];
        if (n3 == -1) {
            for (int i = 0; i < totalLayers; ++i) {
                // With n3 at -1 every layer is drawn in index order except excludedLayer.
                if (i == excludedLayer) continue;
                AdpcmPlayer.drawLayer(graphics, n, n2, i);
            }
            return;
        }
        // Fields 0 and 1 must both be 1 to draw. Fields 2 and 3 hold the map size in tiles, 5 and
        // 6 the size in pixels, and 7 and 8 the buffer size. Fields 9 to 12 hold the tile range
        // already in the buffer, 13 and 14 the scroll, 15 the flag bits, and 16 and 17 an extra
        // offset.
        int[] arrn = AdpcmPlayer.layerState[n3];
        if (arrn[0] != 1 || arrn[1] != 1) {
            return;
        }
        int n6 = arrn[13] + arrn[16];
        int n7 = arrn[14] + arrn[17];
        if ((AdpcmPlayer.layerState[n3][15] & 4) != 0) {
            // The clip is read only when there is something to draw to; otherwise it stays at 0.
            int n8 = Sprite.renderTarget != null ? 1 : (graphics != null ? 1 : 0);
            int n9 = 0;
            int n10 = 0;
            int n11 = 0;
            int n12 = 0;
            if (n8 != 0) {
                n9 = GameScreen.getClipX(graphics);
                n10 = GameScreen.getClipY(graphics);
                n11 = GameScreen.getCanvasValue(graphics);
                n12 = GameScreen.getClipHeight(graphics);
            }
            if ((AdpcmPlayer.layerState[n3][15] & 128) != 0) {
                // Region records for flag 128 start over on every frame.
                regionIndex = 0;
            }
            // Visible tile columns and rows are compared with the range already in the buffer
            // (fields 9 to 12). Only newly exposed rows and columns are redrawn into it.
            int n13 = n6 < 0 ? n6 - layoutParams[2] : n6;
            int n14 = n7 < 0 ? n7 - layoutParams[5] : n7;
            int n15 = n13 / layoutParams[2];
            int n16 = n14 / layoutParams[5];
            int n17 = arrn[7] / layoutParams[2] + n15 - 1;
            int n18 = arrn[8] / layoutParams[5] + n16 - 1;
            int n19 = 0;
            int n20 = 0;
            if (arrn[10] != n16 || arrn[12] != n18) {
                if (arrn[10] >= n16 && arrn[12] >= n18) {
                    if (arrn[10] > n18) {
                        n19 = n18;
                        n20 = n16;
                    } else {
                        n19 = arrn[10] - 1;
                        n20 = n16;
                    }
                } else if (arrn[12] < n16) {
                    n19 = n18;
                    n20 = n16;
                } else {
                    n20 = arrn[12] + 1;
                    n19 = n18;
                }
            }
            if (arrn[9] != n15 || arrn[11] != n17) {
                int n21;
                int n22;
                if (arrn[9] >= n15 && arrn[11] >= n17) {
                    if (arrn[9] > n17) {
                        n21 = n17;
                        n22 = n15;
                    } else {
                        n21 = arrn[9] - 1;
                        n22 = n15;
                    }
                } else if (arrn[11] < n15) {
                    n21 = n17;
                    n22 = n15;
                } else {
                    n22 = arrn[11] + 1;
                    n21 = n17;
                }
                int n23 = n18 - n16;
                int n24;
                if (arrn[10] == n16 && arrn[12] == n18) {
                    n24 = n16;
                } else if (arrn[10] >= n16 && arrn[12] >= n18) {
                    n24 = n19 - n20 + 1 + n16;
                    n23 -= n19 - n20 + 1;
                } else {
                    n24 = n16;
                    n23 -= n19 - n20 + 1;
                }
                if (n23 >= 0) {
                    AdpcmPlayer.drawRegion(layerCanvases[n3][0], n3, n22, n24, n21 - n22, n23, 0, 0);
                }
                arrn[9] = n15;
                arrn[11] = n17;
            }
            if (arrn[10] != n16 || arrn[12] != n18) {
                AdpcmPlayer.drawRegion(layerCanvases[n3][0], n3, n15, n20, n17 - n15, n19 - n20, 0, 0);
                arrn[10] = n16;
                arrn[12] = n18;
            }
            if (graphics == null) {
                return;
            }
            // When none of the bits 1, 16 or 256 is set, the scroll is held inside the map and the
            // excess moves the screen position instead. Otherwise a negative scroll is wrapped
            // into the buffer.
            boolean bl = (AdpcmPlayer.layerState[n3][15] & 273) != 0;
            if (!bl) {
                if (n6 < 0) {
                    n -= n6;
                    n6 = 0;
                } else if (n6 > arrn[5] - n4) {
                    n -= n6 - (arrn[5] - n4);
                    n6 = arrn[5] - n4;
                }
            } else {
                while (n6 < 0) {
                    n6 += arrn[7];
                }
            }
            if (!(bl = (AdpcmPlayer.layerState[n3][15] & 290) != 0)) {
                if (n7 < 0) {
                    n2 -= n7;
                    n7 = 0;
                } else if (n7 > arrn[6] - n5) {
                    n2 -= n7 - (arrn[6] - n5);
                    n7 = arrn[6] - n5;
                }
            } else {
                while (n7 < 0) {
                    n7 += arrn[8];
                }
            }
            // The view is laid over a buffer that wraps. For a 280 buffer, scroll 250 and view
            // 240, 30 pixels come from 250 onward and the other 210 come from 0. This gives up to
            // four pieces when both axes wrap.
            int n25 = n6 % arrn[7];
            int n26 = n7 % arrn[8];
            int n27 = (n6 + n4) % arrn[7];
            int n28 = (n7 + n5) % arrn[8];
            GameScreen.setClip(graphics, n9, n10, n11, n12);
            if (n27 > n25) {
                if (n28 > n26) {
                    AdpcmPlayer.drawTile(graphics, n3, n25, n26, n4, n5, n, n2, n9, n10, n11, n12);
                } else {
                    AdpcmPlayer.drawTile(graphics, n3, n25, n26, n4, n5 - n28, n, n2, n9, n10, n11, n12);
                    GameScreen.setClip(graphics, n9, n10, n11, n12);
                    AdpcmPlayer.drawTile(graphics, n3, n25, 0, n4, n28, n, n5 - n28 + n2, n9, n10, n11, n12);
                }
            } else if (n28 > n26) {
                AdpcmPlayer.drawTile(graphics, n3, n25, n26, n4 - n27, n5, n, n2, n9, n10, n11, n12);
                GameScreen.setClip(graphics, n9, n10, n11, n12);
                AdpcmPlayer.drawTile(graphics, n3, 0, n26, n27, n5, n4 - n27 + n, n2, n9, n10, n11, n12);
            } else {
                AdpcmPlayer.drawTile(graphics, n3, n25, n26, n4 - n27, n5 - n28, n, n2, n9, n10, n11, n12);
                GameScreen.setClip(graphics, n9, n10, n11, n12);
                AdpcmPlayer.drawTile(graphics, n3, n25, 0, n4 - n27, n28, n, n5 - n28 + n2, n9, n10, n11, n12);
                GameScreen.setClip(graphics, n9, n10, n11, n12);
                AdpcmPlayer.drawTile(graphics, n3, 0, n26, n27, n5 - n28, n4 - n27 + n, n2, n9, n10, n11, n12);
                GameScreen.setClip(graphics, n9, n10, n11, n12);
                AdpcmPlayer.drawTile(graphics, n3, 0, 0, n27, n28, n4 - n27 + n, n5 - n28 + n2, n9, n10, n11, n12);
            }
            GameScreen.setClip(graphics, n9, n10, n11, n12);
            return;
        }
        if (graphics == null) {
            return;
        }
        // Negative positions are shifted by one tile first, so the integer division rounds down:
        // -5 with 28-pixel tiles gives column -1, not 0.
        int n29 = n6 < 0 ? n6 - layoutParams[2] : n6;
        int n30 = n7 < 0 ? n7 - layoutParams[5] : n7;
        int n31 = n29 / layoutParams[2];
        int n32 = n30 / layoutParams[5];
        // This is the tile count rounded up: a 240 view over 28-pixel tiles needs 9 columns.
        int n33 = n4 / layoutParams[2] + (layoutParams[2] * (n4 / layoutParams[2]) < n4 ? 1 : 0);
        int n34 = n5 / layoutParams[5] + (layoutParams[5] * (n5 / layoutParams[5]) < n5 ? 1 : 0);
        // The first tile lands at its map pixel minus the scroll, plus the screen origin.
        AdpcmPlayer.drawRegion(graphics, n3, n31, n32, n33, n34, layoutParams[2] * n31 - n6 + n, layoutParams[5] * n32 - n7 + n2);
    }

    static final void setPosition(int n, int n2, int n3) {
        AdpcmPlayer.layerState[n][13] = n2;
        AdpcmPlayer.layerState[n][14] = AdpcmPlayer.adjustOffsetY(n, n3);
        boolean bl = (AdpcmPlayer.layerState[n][15] & 16) != 0;
        if (bl) {
            if (AdpcmPlayer.layerState[n][13] < 0) {
                AdpcmPlayer.layerState[n][13] = 0;
            } else if (AdpcmPlayer.layerState[n][13] + layoutParams[0] >= AdpcmPlayer.layerState[n][5]) {
                AdpcmPlayer.layerState[n][13] = AdpcmPlayer.layerState[n][5] - layoutParams[0] - 1;
            }
        }
        if (bl = (AdpcmPlayer.layerState[n][15] & 32) != 0) {
            if (AdpcmPlayer.layerState[n][14] < 0) {
                AdpcmPlayer.layerState[n][14] = 0;
            } else if (AdpcmPlayer.layerState[n][14] + layoutParams[1] >= AdpcmPlayer.layerState[n][6]) {
                AdpcmPlayer.layerState[n][14] = AdpcmPlayer.layerState[n][6] - layoutParams[1] - 1;
            }
        }
    }

    static private final void setFlag(int n, int n2, boolean bl) {
        if (bl) {
            AdpcmPlayer.layerState[n][15] = AdpcmPlayer.layerState[n][15] | n2;
        } else {
            AdpcmPlayer.layerState[n][15] = AdpcmPlayer.layerState[n][15] & (n2 ^ 0xFFFFFFFF);
        }
    }

    static private void drawRegion(Graphics graphics, int n, int n2, int n3, int n4, int n5, int n6, int n7) {
        int n8 = (AdpcmPlayer.layerState[n][15] & 4) != 0 ? 1 : 0;
        int n9 = (AdpcmPlayer.layerState[n][15] & 1) != 0 ? 1 : 0;
        int n10 = (AdpcmPlayer.layerState[n][15] & 2) != 0 ? 1 : 0;
        int n11 = AdpcmPlayer.layerState[n][2];
        int n12 = AdpcmPlayer.layerState[n][3];
        int n13 = layoutParams[2];
        int n14 = layoutParams[5];
        int n15 = n11 * n12;
        if (n8 != 0) {
            n6 += layoutParams[2] * n2 % AdpcmPlayer.layerState[n][7];
            n7 += layoutParams[5] * n3 % AdpcmPlayer.layerState[n][8];
            if (n6 < 0) {
                n6 += AdpcmPlayer.layerState[n][7];
            }
            if (n7 < 0) {
                n7 += AdpcmPlayer.layerState[n][8];
            }
        }
        if (n9 != 0) {
            while (n2 < 0) {
                n2 += n11;
            }
            while (n2 >= n11) {
                n2 -= n11;
            }
        } else {
            boolean bl = (AdpcmPlayer.layerState[n][15] & 16) != 0;
            if (!bl) {
                // A start left of the map trims the missing columns and moves the draw position
                // right by their width.
                if (n2 < 0) {
                    n6 -= n2 * n13;
                    n4 += n2;
                    n2 = 0;
                    if (n8 != 0 && n6 >= AdpcmPlayer.layerState[n][7]) {
                        n2 = 0;
                        n6 = 0;
                    }
                }
                // This keeps the inclusive column range inside the map. With 10 columns, start 8
                // and n4 5, n4 becomes 1, so columns 8 and 9 are drawn.
                if (n2 + n4 >= n11) {
                    n4 = n11 - n2 - 1;
                }
                if (n4 < 0) {
                    return;
                }
            }
        }
        if (n10 != 0) {
            while (n3 < 0) {
                n3 += n12;
            }
            while (n3 >= n12) {
                n3 -= n12;
            }
        } else {
            boolean bl = (AdpcmPlayer.layerState[n][15] & 32) != 0;
            if (!bl) {
                if (n3 < 0) {
                    n7 -= n3 * n14;
                    n5 += n3;
                    n3 = 0;
                    if (n8 != 0 && n7 >= AdpcmPlayer.layerState[n][8]) {
                        n3 = 0;
                        n7 = 0;
                    }
                }
                if (n3 + n5 >= n12) {
                    n5 = n12 - n3 - 1;
                }
                if (n5 < 0) {
                    return;
                }
            }
        }
        int n16 = n7;
        int n17 = n6;
        // Both loops are inclusive and run n5+1 rows of n4+1 columns. The caller's rounded-up
        // count therefore adds one tile, which covers a partly shown edge tile.
        for (int i = n5; i >= 0; --i) {
            int n18 = n2;
            n17 = n6;
            for (int j = n4; j >= 0; --j) {
                int n19 = n3 * n11 + n18;
                if (n19 < n15) {
                    int n21 = AdpcmPlayer.readSample(n, 0, n19, true);
                    // A tile value of 65535 marks an empty cell, which is skipped.
                    boolean bl = n21 == 65535;
                    if (!bl) {
                        int n20 = AdpcmPlayer.layerState[n][2];
                        int n22 = n19 % n20;
                        int n23 = n19 / n20;
                        int n24 = layerData[n][1] == null ? 0 : AdpcmPlayer.readSample(n, 1, n19, false);
                        if (layerLevels[n].getFlipMode() == 0) {
                            layerLevels[n].paintModule(graphics, n21, n17, n16, n24);
                        } else {
                            // Bits 1 and 2 of the per-tile byte flip the tile. A flipped tile is
                            // painted from the opposite edge, one tile width or height away.
                            int n25 = (n24 & 1) != 0 ? n17 + n13 : n17;
                            int n28 = (n24 & 2) != 0 ? n16 + n14 : n16;
                            layerLevels[n].paintModuleOffset(graphics, n21, n25, n28, n24, 0, 0);
                        }
                    }
                }
                n17 += n13;
                ++n18;
                if (n18 >= n11) {
                    if (n9 == 0) break;
                    n18 = 0;
                }
                if (n8 != 0 && n17 >= AdpcmPlayer.layerState[n][7]) {
                    n17 = 0;
                }
            }
            n16 += n14;
            ++n3;
            if (n3 >= n12) {
                if (n10 == 0) break;
                n3 = 0;
            }
            if (n8 != 0 && n16 >= AdpcmPlayer.layerState[n][8]) {
                n16 = 0;
            }
        }
        if ((AdpcmPlayer.layerState[n][15] & 128) != 0) {
            int n26;
            if (n17 > n6) {
                n26 = n17;
                n17 = 0;
            } else {
                n26 = AdpcmPlayer.layerState[n][7];
            }
            int n27;
            if (n16 > n7) {
                n27 = n16;
                n16 = 0;
            } else {
                n27 = AdpcmPlayer.layerState[n][8];
            }
            for (int i = 0; i < 4; ++i) {
                if ((i != 1 && i != 3 || n17 != 0) && (i != 2 && i != 3 || n16 != 0)) {
                    AdpcmPlayer.storeRegion(n, i == 0 || i == 2 ? n6 : 0, i == 0 || i == 1 ? n7 : 0, i == 0 || i == 2 ? n26 - n6 : n17, i == 0 || i == 1 ? n27 - n7 : n16);
                }
            }
        }
    }

    static void initLayers(int n, int n2, int n3, int n4) {
        layoutParams = new int[8];
        layerState = new int[totalLayers][18];
        layerPictures = new ImageBuffer[totalLayers][1];
        layerCanvases = new Graphics[totalLayers][1];
        layerData = new byte[totalLayers][2][];
        layerLevels = new Sprite[totalLayers];
        // Tiles are 28 by 28 pixels. ready guards every layer call, so this must run first.
        layoutParams[2] = 28;
        layoutParams[4] = 0;
        layoutParams[5] = 28;
        layoutParams[7] = 0;
        slotRegions = new int[totalLayers][maxLayerBuffer][4];
        layoutParams[0] = n;
        layoutParams[1] = n2;
        ready = true;
    }

    /**
     * This maps any index into 0 to 6 for the 7-slot command rings.
     */
    static private final int wrapIndex(int n) {
        while (n >= 7) {
            n -= 7;
        }
        while (n < 0) {
            n += 7;
        }
        return n;
    }

    static final int getOriginX(int n) {
        boolean bl = (AdpcmPlayer.layerState[0][15] & 8) != 0;
        if (bl) {
            return AdpcmPlayer.layerState[0][6] - layoutParams[1] - AdpcmPlayer.layerState[0][14];
        }
        return AdpcmPlayer.layerState[0][14];
    }

    static private final void storeRegion(int n, int n2, int n3, int n4, int n5) {
        int[] arrn = slotRegions[n][regionIndex];
        arrn[0] = n2;
        arrn[1] = n3;
        arrn[2] = n4;
        arrn[3] = n5;
        ++regionIndex;
    }

    static private final int adjustOffsetY(int n, int n2) {
        boolean bl = (AdpcmPlayer.layerState[n][15] & 8) != 0;
        if (bl) {
            return AdpcmPlayer.layerState[n][6] - layoutParams[1] - n2;
        }
        return n2;
    }

    static private int readSample(int n, int n2, int n3, boolean bl) {
        int n4;
        if (bl) {
            // With bl set, each cell is an unsigned 16-bit value at byte offset index*2. Otherwise
            // it is one unsigned byte per cell.
            n4 = GameScreen.readShort(layerData[n][n2], n3 << 1) & 65535;
        } else {
            n4 = layerData[n][n2][n3] & 255;
        }
        return n4;
    }

    // each channel owns a ring of 7 commands of 5 ints in the command queue
    private static synchronized void enqueueCommand(int n, int n2, int n3, int n4, int n5, int n6) {
        if (!initialized) {
            return;
        }
        int n7 = queueHead[n];
        int n8 = queueCount[n];
        int n9 = AdpcmPlayer.wrapIndex(n7 + n8);
        for (int n10 = 0; n10 < n8; n10++) {
            int n12 = AdpcmPlayer.wrapIndex(n9 - n10 - 1) * 5 + n * 7 * 5;
            // Each channel keeps a ring of 7 commands of 5 ints: type, source slot, rank, track,
            // loop count. Slot s of channel c starts at s*5 + c*35; for channel 1, slot 3 that is
            // 50. Before the new command goes in, any still pending command of the same type is
            // turned into type 0, which processQueue consumes without effect. For types 1 and 3
            // this happens only when the pending command's rank is at least the new one.
            if (commandQueue[n12] == n2 && (n2 != 3 && n2 != 1 || commandQueue[n12 + 2] >= n4)) {
                commandQueue[n12] = 0;
            }
        }
        int n13 = n9 * 5 + n * 7 * 5;
        commandQueue[n13 + 0] = n2;
        commandQueue[n13 + 1] = n3;
        commandQueue[n13 + 2] = n4;
        commandQueue[n13 + 3] = n5;
        commandQueue[n13 + 4] = n6;
        // A full ring gives its oldest command's slot, just written over, to the new one.
        if (n8 >= 7) {
            queueHead[n] = AdpcmPlayer.wrapIndex(n7 + 1);
            queueCount[n]--;
        }
        queueCount[n]++;
    }

    private static void enqueue(int n, int n2, int n3, int n4, int n5, int n6) {
        AdpcmPlayer.enqueueCommand(n, n2, n3, n4, n5, n6);
    }

    private static synchronized void dequeueCommand(int n, int[] arrn) {
        // Slot 5 receives the count before removal, so a value above 0 means slots 0 to 4 hold a
        // real command. The call after the last one writes 0, which ends the loop in processQueue.
        arrn[5] = queueCount[n];
        if (queueCount[n] > 0) {
            int n2 = queueHead[n] * 5 + n * 7 * 5;
            System.arraycopy(commandQueue, n2, arrn, 0, 5);
            queueHead[n] = AdpcmPlayer.wrapIndex(queueHead[n] + 1);
            queueCount[n]--;
        }
    }

    static void playResource(String string, int n, boolean bl) {
        if (!initialized) {
            return;
        }
        // A negative resource index is ignored. The sound is always preloaded.
        if (n < 0) {
            return;
        }
        GameScreen.openPack(string);
        AdpcmPlayer.loadSound(GameScreen.loadBytes(n), GameScreen.lastByte, n, true);
    }

    private static void stopPlayer(int n) {
        if (!initialized) {
            return;
        }
        if (channelPlayers[n] != null) {
            channelPlayers[n].stop();
            int n2 = channelSource[n];
            // Players taken from loadedPlayers are shared and reused, so they are only stopped.
            // Only players built from raw bytes in switchPlayer are closed.
            if (n2 < 0 || loadedPlayers[n2] == null) {
                channelPlayers[n].close();
            }
            channelPlayers[n] = null;
            System.gc();
        }
        channelState[n] = 0;
        channelSource[n] = -1;
    }

    final void resetState() {
        this.offsetX = 0;
        this.offsetY = 0;
        this.frameId = noIndex;
        this.frameIndex = 0;
        this.owner = null;
        this.frameX = 0;
        this.elapsed = 0;
        this.loopCount = 1;
        this.loopLayer = -1;
        this.stopped = true;
        this.overrideIndex = -1;
        this.overrideFrame = -1;
    }

    private static void switchPlayer(int n, int n2, int n3) {
        // A playing channel is taken over only when its stored rank is at least the new rank, so a
        // smaller rank wins. A channel holding 5 accepts 3 but ignores 7. The same source is not
        // loaded again unless the channel is empty (state 0).
        if ((channelState[n] != 2 || channelTime[n] >= n3) && (channelSource[n] != n2 || channelState[n] == 0)) {
            int n4 = channelSource[n];
            AdpcmPlayer.stopPlayer(n);
            channelPlayers[n] = loadedPlayers[n2];
            if (channelPlayers[n] == null) {
                if (pendingData[n2] == null) {
                    return;
                }
                channelPlayers[n] = PlayerLoader.createPlayer(new ByteArrayInputStream(pendingData[n2]), GameScreen.getSoundType(pendingSizes[n2]));
            }
            if (channelPlayers[n] != null) {
                channelState[n] = 1;
                channelSource[n] = n2;
                // The previous source's shared preloaded player may still report state 400 after
                // the swap. It is stopped here so two channels cannot keep sounding it.
                if (n4 >= 0 && n4 < slotCount && (!initialized ? -1
                        : n4 >= 0 && n4 < slotCount && loadedPlayers != null && loadedPlayers[n4] != null ? loadedPlayers[n4].getState() : -1) == 400) {
                    loadedPlayers[n4].stop();
                }
            }
        }
    }

    final void setOwner(Sprite sprite) {
        this.owner = sprite;
        if (sprite != null) {
            // noIndex is -1, so a new owner leaves nothing playing until playAnimation gets a real
            // id.
            this.playAnimation(noIndex, -1);
        } else {
            this.frameId = noIndex;
        }
    }

    final int currentFrameValue() {
        if (this.owner != null && this.frameId != noIndex) {
            return this.owner.getAnimFrame(this.frameId, this.frameIndex);
        }
        return -1;
    }

    final int setFrame(int n) {
        if (this.frameId < 0) {
            n = -1;
        } else {
            int n2 = this.getFrameCount();
            // Indices at or above the frame count are reduced by whole counts; with 8 frames, 19
            // becomes 3 and 8 becomes 0.
            while (n >= n2 && n > 0) {
                n -= n2;
            }
            this.frameIndex = n;
            this.elapsed = 0;
        }
        return n;
    }

    final boolean isDone() {
        if (this.frameId < 0) {
            return true;
        }
        if (this.loopCount >= 0) return this.stopped;
        return false;
    }

    final int getFrameCount() {
        if (this.frameId < 0) {
            return -1;
        }
        return this.owner.getFrameCount(this.frameId);
    }

    final void playAnimation(int n, int n2) {
        // Asking for the running animation again keeps its current frame instead of restarting it.
        if (!this.stopped && n == this.frameId) {
            return;
        }
        this.frameId = n;
        this.setFrame(0);
        // n2 is the number of passes: 3 gives loopCount 2, which means three passes. Values of 0
        // or below give a negative loopCount, which advance never counts down, so the animation
        // loops until replaced.
        this.loopCount = n2 - 1;
        this.stopped = false;
    }

    final void advance(int n) {
        if (this.stopped) {
            return;
        }
        if (this.frameId < 0) {
            return;
        }
        // The frame's own time is scaled by frameTicks; a time of 2 gives 132. At most one frame
        // change happens per call. elapsed is tested before this call's n is added, so the step
        // shows one call late.
        int n2 = this.frameId >= 0 ? this.owner.getAnimFrameTime(this.frameId, this.frameIndex) * frameTicks : 0;
        if (n2 == 0) {
            return;
        }
        if (this.elapsed >= n2) {
            this.elapsed -= n2;
            if (this.frameIndex < this.owner.getFrameCount(this.frameId) - 1) {
                ++this.frameIndex;
            } else if (this.loopCount == 0) {
                this.stopped = true;
            } else {
                if (this.loopCount > 0) {
                    --this.loopCount;
                }
                this.frameIndex = 0;
            }
        }
        this.elapsed += n;
    }

    final void flush() {
        if (this.frameId < 0) return;
        if (this.stopped) return;
        if (this.overrideIndex != -1) {
            GameScreen.showElement(13, false);
            GameScreen.resetTimerSlot(this.overrideIndex);
            if (this.overrideFrame != -1) {
                GameScreen.effectParams[13][2] = this.overrideFrame;
            }
        } else if (this.overrideFrame != -1) {
            GameScreen.showElement(12, false);
            GameScreen.effectParams[12][1] = this.overrideFrame;
        }
        // loopLayer is a palette swapped in for this one paint and then restored.
        if (this.loopLayer != -1) {
            int n = this.owner.getPalette();
            this.owner.setPalette(this.loopLayer);
            this.owner.paintAnimFrame(GameScreen.graphics, this.frameId, this.frameIndex, this.offsetX, this.offsetY, this.frameX, 0, 0);
            this.owner.setPalette(n);
        } else {
            this.owner.paintAnimFrame(GameScreen.graphics, this.frameId, this.frameIndex, this.offsetX, this.offsetY, this.frameX, 0, 0);
        }
        GameScreen.activeLayers &= -63457;
    }

    static void init(int n) {
        channelPlayers = new Player[channelCount];
        loadedPlayers = new Player[53];
        channelSource = new int[channelCount];
        channelTime = new int[channelCount];
        channelState = new int[channelCount];
        channelTrack = new int[channelCount];
        channelVolume = new int[channelCount];
        commandQueue = new int[channelCount * 7 * 5];
        queueHead = new int[channelCount];
        queueCount = new int[channelCount];
        commandBuffer = new int[6];
        for (int n2 = 0; n2 < channelCount; n2++) {
            channelSource[n2] = -1;
            queueHead[n2] = 0;
            queueCount[n2] = 0;
        }
        slotCount = 53;
        pendingData = new byte[53][];
        pendingSizes = new int[slotCount];
        volume = 100;
        initialized = true;
        instance = new AdpcmPlayer();
        // The worker drains every channel's queue, then sleeps 66 between passes. It keeps running
        // while thread is non-null.
        AdpcmPlayer.thread = new Thread(instance);
        AdpcmPlayer.thread.start();
    }

    static void queuePlay(int n, int n2, int n3, int n4, int n5) {
        if (n2 < 0) {
            return;
        }
        // Field order differs from the arguments: n5 becomes the rank and n3 the loop count. The
        // track is always 100.
        AdpcmPlayer.enqueue(n, 3, n2, n5, 100, n3);
    }

    static void loadSound(byte[] arrby, int n, int n2, boolean bl) {
        if (!initialized) {
            return;
        }
        if (arrby == null || arrby.length <= 0) {
            return;
        }
        pendingData[n2] = arrby;
        pendingSizes[n2] = n;
        // With bl set, a player is built and prefetched now and the bytes are dropped. Otherwise
        // the bytes stay and switchPlayer builds a fresh player on each use.
        if (bl) {
            loadedPlayers[n2] = PlayerLoader.createPlayer(new ByteArrayInputStream(pendingData[n2]), GameScreen.getSoundType(pendingSizes[n2]));
            loadedPlayers[n2].realize();
            loadedPlayers[n2].prefetch();
            pendingData[n2] = null;
        }
    }

    static void stopAll() {
        try {
            for (int n = 0; n < channelCount; n++) {
                AdpcmPlayer.stopChannel(n);
            }
            // While sound is muted the queue is drained at once, so the stop commands take effect
            // without waiting for the worker thread, unless the worker is in a pass, which then
            // drains them or leaves them to its next pass.
            if (GameScreen.isIdleState) {
                AdpcmPlayer.processQueue();
            }
            if (GameScreen.isIdleState) {
                AdpcmPlayer.processQueue();
            }
        }
        catch (Exception exception) {
        }
    }

    static void unloadSound(int n) {
        if (!initialized) {
            return;
        }
        if (n < 0) {
            return;
        }
        pendingData[n] = null;
        Player player = loadedPlayers[n];
        if (loadedPlayers != null && loadedPlayers[n] != null) {
            loadedPlayers[n].close();
        }
        loadedPlayers[n] = null;
        // Channels using this slot forget their player and become empty (state 0). A player built
        // from raw bytes is the channel's own, so it is stopped and closed; the shared one was
        // closed above.
        for (int n2 = 0; n2 < channelCount; n2++) {
            if (n == AdpcmPlayer.getSourceIndex(n2)) {
                if (channelPlayers[n2] != null && channelPlayers[n2] != player) {
                    channelPlayers[n2].stop();
                    channelPlayers[n2].close();
                }
                channelState[n2] = 0;
                channelPlayers[n2] = null;
            }
        }
        System.gc();
    }

    static void releaseChannel(int n) {
        AdpcmPlayer.resetChannel(n, true);
    }

    private static void processQueue() {
        if (!initialized) {
            return;
        }
        // A call made while a pass is running returns without work. stopAll may call this from
        // another thread than run.
        synchronized (AdpcmPlayer.class) {
            if (processing) {
                return;
            }
            processing = true;
        }
        for (int n = 0; n < channelCount; ++n) {
            AdpcmPlayer.dequeueCommand(n, commandBuffer);
            if (commandBuffer[5] <= 0) continue;
            // A channel still marked playing whose player has finished drops back to loaded (1).
            // Without this, switchPlayer would keep treating it as busy and refuse lower-ranked
            // requests.
            if (channelState[n] == 2) {
                boolean bl = false;
                try {
                    bl = AdpcmPlayer.isPlaying(n);
                }
                catch (Exception exception) {
                }
                if (!bl) {
                    channelState[n] = 1;
                }
            }
            while (commandBuffer[5] > 0) {
                try {
                    // Command types: 1 switches the source, 2 stops and releases the player, 3
                    // plays, 4 stops but keeps the player, 5 pauses, 6 resumes. Channel states: 0
                    // empty, 1 loaded, 2 playing, 3 paused.
                    switch (commandBuffer[0]) {
                        case 1: {
                            AdpcmPlayer.switchPlayer(n, commandBuffer[1], commandBuffer[2]);
                            break;
                        }
                        case 2: {
                            AdpcmPlayer.stopPlayer(n);
                            break;
                        }
                        case 3: {
                            int n2 = commandBuffer[1];
                            int n3 = commandBuffer[2];
                            int n4 = commandBuffer[4];
                            int n5 = commandBuffer[3];
                            if (GameScreen.isIdleState) break;
                            AdpcmPlayer.switchPlayer(n, n2, n3);
                            if (GameScreen.isIdleState || channelState[n] != 1) break;
                            if (channelPlayers[n] == null) break;
                            // A loop count of 0 means repeat without end, passed on as -1.
                            if (n4 == 0) {
                                channelPlayers[n].setLoopCount(-1);
                            } else {
                                channelPlayers[n].setLoopCount(n4);
                            }
                            channelPlayers[n].setMediaTime(0L);
                            channelPlayers[n].start();
                            channelState[n] = 2;
                            channelTrack[n] = n5;
                            channelVolume[n] = n4;
                            channelTime[n] = n3;
                            channelSource[n] = n2;
                            break;
                        }
                        case 4: {
                            if (channelPlayers[n] == null) break;
                            channelPlayers[n].stop();
                            channelState[n] = 1;
                            break;
                        }
                        case 5: {
                            if (channelState[n] != 2) break;
                            if (channelPlayers[n] == null) break;
                            channelPlayers[n].stop();
                            channelState[n] = 3;
                            break;
                        }
                        case 6: {
                            if (channelState[n] != 3) break;
                            if (channelPlayers[n] == null) break;
                            channelPlayers[n].start();
                            channelState[n] = 2;
                            break;
                        }
                        default:
                            break;
                    }
                }
                catch (Exception exception) {
                }
                AdpcmPlayer.dequeueCommand(n, commandBuffer);
            }
        }
        processing = false;
    }

    private static void resetChannel(int n, boolean bl) {
        if (!ready) {
            return;
        }
        // A fresh zeroed array clears the flags and the visibility fields 0 and 1.
        AdpcmPlayer.layerState[n] = new int[18];
        if (bl) {
            layerPictures[n] = new ImageBuffer[1];
            layerCanvases[n] = new Graphics[1];
        }
        layerData[n] = new byte[2][];
        layerLevels[n] = null;
    }

    static protected boolean isPlaying(int n) {
        if (!initialized) {
            return false;
        }
        if (n >= channelCount) {
            return false;
        }
        if (channelPlayers[n] != null) {
            return channelPlayers[n].getState() == 400;
        }
        return false;
    }

    /**
     * No channel raises events: hasEvent is false and getEvent gives -1. The one caller asks only
     * while GameScreen.eventsEnabled is set, and nothing sets it.
     */
    static boolean hasEvent(int n) {
        return false;
    }

    static int getEvent(int n) {
        return -1;
    }

    static int getSourceIndex(int n) {
        if (!initialized) {
            return -1;
        }
        if (channelSource != null) {
            return channelSource[n];
        }
        return -1;
    }

    static private void drawTile(Graphics graphics, int n, int n2, int n3, int n4, int n5, int n6, int n7, int n8, int n9, int n10, int n11) {
        // Pieces lying wholly outside the saved clip are skipped. The others are clipped and drawn
        // so that buffer point (n2, n3) lands at (n6, n7).
        if (n6 > n8 + n10 || n7 > n9 + n11) {
            return;
        }
        if (n6 + n4 < n8 || n7 + n5 < n9) {
            return;
        }
        GameScreen.addDirtyRect(graphics, n6, n7, n4, n5);
        GameScreen.drawImageAligned(graphics, layerPictures[n][0], n6 - n2, n7 - n3, 20, true);
    }

    @Override
    public final void run() {
        while (AdpcmPlayer.thread != null) {
            AdpcmPlayer.processQueue();
            long delay = 66;
            try {
                Thread.sleep(delay);
            }
            catch (Exception exception) {
            }
        }
    }
}
