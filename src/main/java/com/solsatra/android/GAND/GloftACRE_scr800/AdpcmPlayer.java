/*
 * Keeps three groups of state: three sound channels fed by per-channel command rings, up to five
 * tiled map layers, and, per instance, the playback position of one animation of an owner Sprite.
 * Callers queue sound commands, and the worker thread started by init drains them every 66 ms
 * through processQueue. processQueue switches, starts, stops, pauses and resumes players built
 * from slot data that loadSound stores. init must run before the sound methods and initLayers
 * before the layer methods. Layers are set up by setupLayer, moved by setPosition and painted by
 * drawLayer through drawRegion; an instance animates through playAnimation, advance and flush.
 */
package com.solsatra.android.GAND.GloftACRE_scr800;

import java.io.ByteArrayInputStream;

final class AdpcmPlayer implements Runnable {
    /**
     * Number of sound channels; the command ring, the per-channel arrays and every channel loop
     * are sized by it.
     */
    private static final int channelCount = 3;
    /**
     * The Runnable the worker thread runs; run keeps looping for as long as thread is non-null.
     */
    private static AdpcmPlayer instance;
    private static Thread thread;
    /**
     * Multiplier from a frame's own time to the units that advance compares elapsed against.
     */
    private static int frameTicks = 66;
    private static boolean enabled = false;
    private static short[] indexTable = new short[]{-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};
    private static short[] stepTable = new short[]{7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};
    /**
     * Indexed by channel (3 entries). loadedPlayers, pendingData and pendingTypes are indexed by
     * sound slot (53 entries).
     */
    private static Player[] channelPlayers;
    private static Player[] loadedPlayers;
    /**
     * Sound slot whose player each channel holds, or -1 when it holds none; stopPlayer resets it,
     * and switchPlayer and play commands set it.
     */
    private static int[] channelSource;
    /**
     * Rank of the command that last started each channel; switchPlayer lets a new command replace
     * a playing channel only when this value is at least the new rank.
     */
    private static int[] channelRank;
    /**
     * Per-channel state: 0 no player, 1 player ready but not playing, 2 playing, 3 paused by
     * command 5.
     */
    private static int[] channelState;
    /**
     * Track value of the last play command started on each channel; channelLoops holds its loop
     * value.
     */
    private static int[] channelTrack;
    private static int[] channelLoops;
    /**
     * Flat array of channelCount rings of 7 entries, each entry five ints: type, source, rank,
     * track, loops. Entry e of channel c starts at e*5 + c*35.
     */
    private static int[] commandQueue;
    /**
     * Ring index of each channel's oldest command; queueCount holds how many commands follow from
     * there, 0 to 7.
     */
    private static int[] queueHead;
    private static int[] queueCount;
    /**
     * Scratch for dequeueCommand: the five command fields in [0..4] and, in [5], the channel's
     * count before the removal.
     */
    private static int[] commandBuffer;
    static int volume;
    private static boolean initialized;
    /**
     * Set while a processQueue pass runs so that a second caller returns at once; volatile so the
     * worker and stopAll see each other's writes.
     */
    private static volatile boolean processing;
    /**
     * Raw sound bytes per slot, kept only for slots loaded without preload; pendingTypes holds the
     * type code later passed to GameScreen.getSoundType.
     */
    private static byte[][] pendingData;
    private static int[] pendingTypes;
    private static int slotCount;
    /**
     * Number of map layers; drawLayer with -1 walks all of them.
     */
    private static int totalLayers = 5;
    private static final int maxLayerBuffer = 6;
    static private boolean ready = false;
    /**
     * View width and height in [0] and [1]; tile width in [2] and tile height in [5], both 28
     * after initLayers.
     */
    static private int[] layoutParams;
    /**
     * Eighteen ints per layer: [0] and [1] must both be 1 for drawing, [2] and [3] map size in
     * tiles, [5] and [6] map size in pixels, [7] and [8] buffer size, [9] to [12] first column,
     * first row, last column and last row last drawn into the buffer, [13] and [14] position, [15]
     * flag bits, [16] and [17] offsets added to the position when drawing.
     */
    static int[][] layerState;
    static private ImageBuffer[][] layerPictures;
    static private Graphics[][] layerCanvases;
    /**
     * [layer][0] holds a 16-bit tile index per cell and [layer][1] one flag byte per cell, or
     * null.
     */
    static private byte[][][] layerData;
    static private Sprite[] layerTilesets;
    /**
     * Up to six rectangles (x, y, width, height) per layer, recorded by drawRegion when flag 128
     * is set; regionIndex is the next free one and drawLayer resets it.
     */
    static private int[][][] slotRegions;
    static private int regionIndex;
    /**
     * Value of frameId meaning that no animation is selected.
     */
    static private int noIndex = -1;
    static private int noLayer = -1;
    static private int excludedLayer = -1;
    static private int counter = 0;
    /**
     * Set when the last pass ends or before any animation starts; advance and flush do nothing
     * while it holds.
     */
    private boolean stopped;
    int drawFlags;
    int frameId;
    int frameIndex;
    public int elapsed;
    /**
     * overrideFrame, together with overrideIndex, is handed to GameScreen by flush; -1 means
     * unset.
     */
    int overrideFrame;
    int paletteOverride;
    /**
     * Passes left after the current one; a negative value means endless.
     */
    private int loopCount;
    private int overrideIndex;
    Sprite owner;
    int offsetX;
    int offsetY;

    AdpcmPlayer() {
        this.resetState();
    }

    /**
     * Places the animation at (x, y) and attaches sprite; with a non-null sprite, setOwner selects
     * no animation but clears stopped.
     */
    AdpcmPlayer(Sprite sprite, int x, int y) {
        this.resetState();
        this.offsetX = x;
        this.offsetY = y;
        this.setOwner(sprite);
    }

    /**
     * Queues command 4, which stops the channel's player but keeps it, leaving state 1; that
     * command reads none of the other fields.
     */
    static final void stopChannel(int channel) {
        AdpcmPlayer.enqueue(channel, 4, -1, -1, -1, -1);
    }

    static void setVolume(int level) {
        if (!initialized) {
            return;
        }
        volume = level;
        try {
            for (int channel = 0; channel < channelCount; channel++) {
                int track = channelTrack[channel];
                // the volume is not passed on to the channel players
                if (initialized && channelPlayers[channel] == null) {
                }
            }
        }
        catch (Exception exception) {
        }
    }

    /**
     * True when the slot has raw bytes waiting or a preloaded player; slots at or past the end of
     * the arrays give false.
     */
    static boolean hasData(int slot) {
        if (pendingData != null && slot < pendingData.length && pendingData[slot] != null) {
            return true;
        }
        return loadedPlayers != null && slot < loadedPlayers.length && loadedPlayers[slot] != null;
    }

    /**
     * Starts the worker only when init has created one and it is not running.
     */
    static void startThread() {
        if (thread != null && !thread.isAlive()) {
            thread.start();
        }
    }

    /**
     * Binds tile data, flag data and a tileset to a layer and resets its position and flags.
     * resetLayer is called with false, so any picture buffer already made for the layer survives.
     * edgeX and edgeY choose horizontal and vertical edge handling: 1 wraps, 0 pins the position
     * inside the map, and any other value does neither.
     */
    static void setupLayer(int layer, byte[] header, byte[] tiles, byte[] tileFlags, Sprite tileset, boolean bl, int n2, int edgeX, int edgeY) {
        if (!ready) {
            return;
        }
        AdpcmPlayer.resetLayer(layer, false);
        layerData[layer][0] = tiles;
        layerData[layer][1] = tileFlags;
        // The first four bytes of header hold the map width and height in tiles.
        AdpcmPlayer.layerState[layer][2] = GameScreen.readShort(header, 0);
        AdpcmPlayer.layerState[layer][3] = GameScreen.readShort(header, 2);
        // Pixel size of the map; with 20 columns of 28-pixel tiles, [5] is 560.
        AdpcmPlayer.layerState[layer][5] = AdpcmPlayer.layerState[layer][2] * layoutParams[2];
        AdpcmPlayer.layerState[layer][6] = AdpcmPlayer.layerState[layer][3] * layoutParams[5];
        layerTilesets[layer] = tileset;
        // never true: the scrolling buffer setup is disabled
        if (-1 > -1) {
            int remainderX = layoutParams[0] % layoutParams[2];
            int partialX = remainderX != 0 ? 1 : 0;
            AdpcmPlayer.layerState[layer][7] = layoutParams[0] - remainderX + (partialX + 1) * layoutParams[2];
            int remainderY = layoutParams[1] % layoutParams[5];
            int partialY = remainderY != 0 ? 1 : 0;
            AdpcmPlayer.layerState[layer][8] = layoutParams[1] - remainderY + (partialY + 1) * layoutParams[5];
            if (-1 == layer) {
                if (layerPictures[layer][0] == null || layerPictures[layer][0].getWidth() != AdpcmPlayer.layerState[layer][7] || layerPictures[layer][0].getHeight() != AdpcmPlayer.layerState[layer][8]) {
                    AdpcmPlayer.createLayerPicture(layer);
                }
                AdpcmPlayer.setFlag(layer, 64, true);
            } else {
                layerPictures[layer][0] = layerPictures[-1][0];
                layerCanvases[layer][0] = layerCanvases[-1][0];
            }
            AdpcmPlayer.setFlag(layer, 4, true);
            boolean ownsBuffer = (AdpcmPlayer.layerState[layer][15] & 64) != 0;
            if (ownsBuffer) {
                AdpcmPlayer.setFlag(layer, 128, true);
            }
        }
        // A cached range of -1 differs from any computed range, so the next buffered draw repaints
        // every row.
        AdpcmPlayer.layerState[layer][9] = -1;
        AdpcmPlayer.layerState[layer][10] = -1;
        AdpcmPlayer.layerState[layer][11] = -1;
        AdpcmPlayer.layerState[layer][12] = -1;
        // Both enable fields must be 1 for drawLayer to paint the layer.
        AdpcmPlayer.layerState[layer][0] = 1;
        AdpcmPlayer.layerState[layer][1] = 1;
        AdpcmPlayer.layerState[layer][13] = 0;
        AdpcmPlayer.layerState[layer][14] = 0;
        AdpcmPlayer.layerState[layer][16] = 0;
        AdpcmPlayer.layerState[layer][17] = 0;
        AdpcmPlayer.setFlag(layer, 1, edgeX == 1);
        AdpcmPlayer.setFlag(layer, 16, edgeX == 0);
        AdpcmPlayer.setFlag(layer, 2, edgeY == 1);
        AdpcmPlayer.setFlag(layer, 32, edgeY == 0);
        // Flag 8 ends up cleared, so adjustOffsetY and getScrollY pass positions through unchanged
        // for this layer.
        AdpcmPlayer.setFlag(layer, 8, 16 == 32);
    }

    /**
     * Makes the layer's buffer at the size in [7] and [8] and keeps its Graphics; a failure is
     * swallowed.
     */
    static private void createLayerPicture(int layer) {
        try {
            layerPictures[layer][0] = ImageBuffer.createImage(layerState[layer][7], layerState[layer][8]);
            layerCanvases[layer][0] = layerPictures[layer][0].getGraphics();
        }
        catch (Exception exception) {
        }
    }

    /**
     * Paints one layer at screen (x, y), or each layer in turn when layer is -1. The scroll
     * position is [13]+[16] across and [14]+[17] down. With flag 4, visible tiles are kept in the
     * layer's picture buffer, only newly exposed rows and columns are repainted, and the buffer is
     * copied out. Otherwise the visible tiles are painted straight to graphics.
     */
    static void drawLayer(Graphics graphics, int x, int y, int layer) {
        if (!ready) {
            return;
        }
        int viewWidth = layoutParams[0];
        int viewHeight = layoutParams[1];
        if (layer == -1) {
            for (int i = 0; i < totalLayers; ++i) {
                // With layer at -1 every layer is drawn in index order except excludedLayer.
                if (i == excludedLayer) continue;
                AdpcmPlayer.drawLayer(graphics, x, y, i);
            }
            return;
        }
        int[] state = AdpcmPlayer.layerState[layer];
        // Layers never set up, or reset to zeros, fail this test and are skipped.
        if (state[0] != 1 || state[1] != 1) {
            return;
        }
        int scrollX = state[13] + state[16];
        int scrollY = state[14] + state[17];
        if ((AdpcmPlayer.layerState[layer][15] & 4) != 0) {
            // The clip is read only when there is a target; with none, it stays 0, 0, 0, 0.
            int hasTarget = Sprite.renderTarget != null ? 1 : (graphics != null ? 1 : 0);
            int clipX = 0;
            int clipY = 0;
            int clipWidth = 0;
            int clipHeight = 0;
            if (hasTarget != 0) {
                clipX = GameScreen.getClipX(graphics);
                clipY = GameScreen.getClipY(graphics);
                clipWidth = GameScreen.getClipWidth(graphics);
                clipHeight = GameScreen.getClipHeight(graphics);
            }
            // Flag 128 starts a fresh list of recorded regions for this draw.
            if ((AdpcmPlayer.layerState[layer][15] & 128) != 0) {
                regionIndex = 0;
            }
            // Subtracting one tile before the truncating division puts negative positions on the
            // column to their left: -10 gives -38/28 = -1, where plain division would give 0.
            int shiftedX = scrollX < 0 ? scrollX - layoutParams[2] : scrollX;
            int shiftedY = scrollY < 0 ? scrollY - layoutParams[5] : scrollY;
            int firstCol = shiftedX / layoutParams[2];
            int firstRow = shiftedY / layoutParams[5];
            // lastCol is the last column the buffer can hold; a 252-pixel buffer of 28-pixel tiles
            // spans 9 columns, so starting at column 3 it ends at column 11.
            int lastCol = state[7] / layoutParams[2] + firstCol - 1;
            int lastRow = state[8] / layoutParams[5] + firstRow - 1;
            int rowTo = 0;
            int rowFrom = 0;
            // Rows that enter view are found by comparing against the cached rows [10]..[12].
            // Moving up gives firstRow to the old first row less one. Moving down gives the old
            // last row plus one to lastRow. A jump past the cached rows redraws them all. rowFrom
            // and rowTo stay 0 when nothing changed.
            if (state[10] != firstRow || state[12] != lastRow) {
                if (state[10] >= firstRow && state[12] >= lastRow) {
                    if (state[10] > lastRow) {
                        rowTo = lastRow;
                        rowFrom = firstRow;
                    } else {
                        rowTo = state[10] - 1;
                        rowFrom = firstRow;
                    }
                } else if (state[12] < firstRow) {
                    rowTo = lastRow;
                    rowFrom = firstRow;
                } else {
                    rowFrom = state[12] + 1;
                    rowTo = lastRow;
                }
            }
            // Columns are worked out the same way, but the new columns are painted only over rows
            // that the row step below will not repaint, so no cell is drawn twice.
            if (state[9] != firstCol || state[11] != lastCol) {
                int colTo;
                int colFrom;
                if (state[9] >= firstCol && state[11] >= lastCol) {
                    if (state[9] > lastCol) {
                        colTo = lastCol;
                        colFrom = firstCol;
                    } else {
                        colTo = state[9] - 1;
                        colFrom = firstCol;
                    }
                } else if (state[11] < firstCol) {
                    colTo = lastCol;
                    colFrom = firstCol;
                } else {
                    colFrom = state[11] + 1;
                    colTo = lastCol;
                }
                // stripRows, like every count given to drawRegion, is one less than the number of
                // tiles, because drawRegion's loops are inclusive.
                int stripRows = lastRow - firstRow;
                int stripRow;
                if (state[10] == firstRow && state[12] == lastRow) {
                    stripRow = firstRow;
                } else if (state[10] >= firstRow && state[12] >= lastRow) {
                    // Moving up puts the new rows first, so the column strip starts below them.
                    stripRow = rowTo - rowFrom + 1 + firstRow;
                    stripRows -= rowTo - rowFrom + 1;
                } else {
                    stripRow = firstRow;
                    stripRows -= rowTo - rowFrom + 1;
                }
                if (stripRows >= 0) {
                    AdpcmPlayer.drawRegion(layerCanvases[layer][0], layer, colFrom, stripRow, colTo - colFrom, stripRows, 0, 0);
                }
                state[9] = firstCol;
                state[11] = lastCol;
            }
            // Repaints the new rows across the whole column range and records the row range.
            if (state[10] != firstRow || state[12] != lastRow) {
                AdpcmPlayer.drawRegion(layerCanvases[layer][0], layer, firstCol, rowFrom, lastCol - firstCol, rowTo - rowFrom, 0, 0);
                state[10] = firstRow;
                state[12] = lastRow;
            }
            // A null graphics only refreshes the buffer.
            if (graphics == null) {
                return;
            }
            // Unless bits 1, 16 or 256 are set, a position past the map edge is pinned to it and
            // the excess moves the drawing origin instead: scrollX -15 draws from position 0 at x
            // + 15. With any of those bits set, a negative position is raised by whole buffer
            // widths.
            boolean wraps = (AdpcmPlayer.layerState[layer][15] & 273) != 0;
            if (!wraps) {
                if (scrollX < 0) {
                    x -= scrollX;
                    scrollX = 0;
                } else if (scrollX > state[5] - viewWidth) {
                    x -= scrollX - (state[5] - viewWidth);
                    scrollX = state[5] - viewWidth;
                }
            } else {
                while (scrollX < 0) {
                    scrollX += state[7];
                }
            }
            if (!(wraps = (AdpcmPlayer.layerState[layer][15] & 290) != 0)) {
                if (scrollY < 0) {
                    y -= scrollY;
                    scrollY = 0;
                } else if (scrollY > state[6] - viewHeight) {
                    y -= scrollY - (state[6] - viewHeight);
                    scrollY = state[6] - viewHeight;
                }
            } else {
                while (scrollY < 0) {
                    scrollY += state[8];
                }
            }
            // The view starts at buffer offset scrollX modulo the buffer width. When the view's
            // far edge wraps past the buffer end, the copy splits: with a 252-pixel buffer, a
            // 240-pixel view and scrollX 100, bufX is 100 and bufEndX is 88. A 152-pixel piece
            // then comes from offset 100 and an 88-pixel piece from 0, placed 152 pixels to the
            // right. A split in both directions takes four pieces.
            int bufX = scrollX % state[7];
            int bufY = scrollY % state[8];
            int bufEndX = (scrollX + viewWidth) % state[7];
            int bufEndY = (scrollY + viewHeight) % state[8];
            // Each piece narrows the clip in drawTile, so the saved clip is restored before every
            // piece and at the end.
            GameScreen.setClip(graphics, clipX, clipY, clipWidth, clipHeight);
            if (bufEndX > bufX) {
                if (bufEndY > bufY) {
                    AdpcmPlayer.drawTile(graphics, layer, bufX, bufY, viewWidth, viewHeight, x, y, clipX, clipY, clipWidth, clipHeight);
                } else {
                    AdpcmPlayer.drawTile(graphics, layer, bufX, bufY, viewWidth, viewHeight - bufEndY, x, y, clipX, clipY, clipWidth, clipHeight);
                    GameScreen.setClip(graphics, clipX, clipY, clipWidth, clipHeight);
                    AdpcmPlayer.drawTile(graphics, layer, bufX, 0, viewWidth, bufEndY, x, viewHeight - bufEndY + y, clipX, clipY, clipWidth, clipHeight);
                }
            } else if (bufEndY > bufY) {
                AdpcmPlayer.drawTile(graphics, layer, bufX, bufY, viewWidth - bufEndX, viewHeight, x, y, clipX, clipY, clipWidth, clipHeight);
                GameScreen.setClip(graphics, clipX, clipY, clipWidth, clipHeight);
                AdpcmPlayer.drawTile(graphics, layer, 0, bufY, bufEndX, viewHeight, viewWidth - bufEndX + x, y, clipX, clipY, clipWidth, clipHeight);
            } else {
                AdpcmPlayer.drawTile(graphics, layer, bufX, bufY, viewWidth - bufEndX, viewHeight - bufEndY, x, y, clipX, clipY, clipWidth, clipHeight);
                GameScreen.setClip(graphics, clipX, clipY, clipWidth, clipHeight);
                AdpcmPlayer.drawTile(graphics, layer, bufX, 0, viewWidth - bufEndX, bufEndY, x, viewHeight - bufEndY + y, clipX, clipY, clipWidth, clipHeight);
                GameScreen.setClip(graphics, clipX, clipY, clipWidth, clipHeight);
                AdpcmPlayer.drawTile(graphics, layer, 0, bufY, bufEndX, viewHeight - bufEndY, viewWidth - bufEndX + x, y, clipX, clipY, clipWidth, clipHeight);
                GameScreen.setClip(graphics, clipX, clipY, clipWidth, clipHeight);
                AdpcmPlayer.drawTile(graphics, layer, 0, 0, bufEndX, bufEndY, viewWidth - bufEndX + x, viewHeight - bufEndY + y, clipX, clipY, clipWidth, clipHeight);
            }
            GameScreen.setClip(graphics, clipX, clipY, clipWidth, clipHeight);
            return;
        }
        // Unbuffered path: the visible tiles are painted straight to graphics.
        if (graphics == null) {
            return;
        }
        int shiftedX = scrollX < 0 ? scrollX - layoutParams[2] : scrollX;
        int shiftedY = scrollY < 0 ? scrollY - layoutParams[5] : scrollY;
        int firstCol = shiftedX / layoutParams[2];
        int firstRow = shiftedY / layoutParams[5];
        // Tiles needed to span the view, rounded up: a 240-pixel view gives 8 plus 1, so 9.
        int cols = viewWidth / layoutParams[2] + (layoutParams[2] * (viewWidth / layoutParams[2]) < viewWidth ? 1 : 0);
        int rows = viewHeight / layoutParams[5] + (layoutParams[5] * (viewHeight / layoutParams[5]) < viewHeight ? 1 : 0);
        // The screen x of the first column is its pixel start minus the scroll: scrollX 50 gives
        // firstCol 1 and 28 - 50 = -22, plus x.
        AdpcmPlayer.drawRegion(graphics, layer, firstCol, firstRow, cols, rows, layoutParams[2] * firstCol - scrollX + x, layoutParams[5] * firstRow - scrollY + y);
    }

    /**
     * Stores a layer's position, converting y through adjustOffsetY. With flag 16 or 32, that axis
     * is kept between 0 and the map size less the view size less one: a 560-pixel map and a
     * 240-pixel view turn x 400 into 319 and x -5 into 0.
     */
    static final void setPosition(int layer, int x, int y) {
        AdpcmPlayer.layerState[layer][13] = x;
        AdpcmPlayer.layerState[layer][14] = AdpcmPlayer.adjustOffsetY(layer, y);
        boolean clamps = (AdpcmPlayer.layerState[layer][15] & 16) != 0;
        if (clamps) {
            if (AdpcmPlayer.layerState[layer][13] < 0) {
                AdpcmPlayer.layerState[layer][13] = 0;
            } else if (AdpcmPlayer.layerState[layer][13] + layoutParams[0] >= AdpcmPlayer.layerState[layer][5]) {
                AdpcmPlayer.layerState[layer][13] = AdpcmPlayer.layerState[layer][5] - layoutParams[0] - 1;
            }
        }
        if (clamps = (AdpcmPlayer.layerState[layer][15] & 32) != 0) {
            if (AdpcmPlayer.layerState[layer][14] < 0) {
                AdpcmPlayer.layerState[layer][14] = 0;
            } else if (AdpcmPlayer.layerState[layer][14] + layoutParams[1] >= AdpcmPlayer.layerState[layer][6]) {
                AdpcmPlayer.layerState[layer][14] = AdpcmPlayer.layerState[layer][6] - layoutParams[1] - 1;
            }
        }
    }

    /**
     * Sets or clears bits of [15]. Bits in use: 1 and 2 wrap columns and rows, 4 buffered drawing,
     * 8 flipped y, 16 and 32 pin the position across and down, 64 marks a layer that made its own
     * buffer, and 128 records drawn regions.
     */
    static private final void setFlag(int layer, int flag, boolean on) {
        if (on) {
            AdpcmPlayer.layerState[layer][15] = AdpcmPlayer.layerState[layer][15] | flag;
        } else {
            AdpcmPlayer.layerState[layer][15] = AdpcmPlayer.layerState[layer][15] & (flag ^ 0xFFFFFFFF);
        }
    }

    /**
     * Paints the inclusive tile block of cols+1 columns and rows+1 rows starting at (col, row),
     * with its top-left at (x, y). Wrapped axes bring col and row into the map and continue past
     * its edge. Other axes are cut to the map unless their pin flag is set, because setPosition
     * then already keeps the view inside. With flag 4, the target is the layer buffer and
     * positions wrap at its size.
     */
    static private void drawRegion(Graphics graphics, int layer, int col, int row, int cols, int rows, int x, int y) {
        int buffered = (AdpcmPlayer.layerState[layer][15] & 4) != 0 ? 1 : 0;
        int wrapX = (AdpcmPlayer.layerState[layer][15] & 1) != 0 ? 1 : 0;
        int wrapY = (AdpcmPlayer.layerState[layer][15] & 2) != 0 ? 1 : 0;
        int mapCols = AdpcmPlayer.layerState[layer][2];
        int mapRows = AdpcmPlayer.layerState[layer][3];
        int tileWidth = layoutParams[2];
        int tileHeight = layoutParams[5];
        int cellCount = mapCols * mapRows;
        if (buffered != 0) {
            // In the buffer a tile lives at its map pixel position modulo the buffer size, so
            // column 10 of 28-pixel tiles in a 252-pixel buffer goes to 280 % 252 = 28.
            x += layoutParams[2] * col % AdpcmPlayer.layerState[layer][7];
            y += layoutParams[5] * row % AdpcmPlayer.layerState[layer][8];
            if (x < 0) {
                x += AdpcmPlayer.layerState[layer][7];
            }
            if (y < 0) {
                y += AdpcmPlayer.layerState[layer][8];
            }
        }
        if (wrapX != 0) {
            while (col < 0) {
                col += mapCols;
            }
            while (col >= mapCols) {
                col -= mapCols;
            }
        } else {
            boolean clamps = (AdpcmPlayer.layerState[layer][15] & 16) != 0;
            if (!clamps) {
                // Columns left of the map are dropped and the start moves right by their width:
                // col -2 with cols 10 gives col 0, cols 8 and x + 56.
                if (col < 0) {
                    x -= col * tileWidth;
                    cols += col;
                    col = 0;
                    if (buffered != 0 && x >= AdpcmPlayer.layerState[layer][7]) {
                        col = 0;
                        x = 0;
                    }
                }
                // This keeps the inclusive column range inside the map. With 10 columns, start 8
                // and cols 5, cols becomes 1, so columns 8 and 9 are drawn.
                if (col + cols >= mapCols) {
                    cols = mapCols - col - 1;
                }
                if (cols < 0) {
                    return;
                }
            }
        }
        if (wrapY != 0) {
            while (row < 0) {
                row += mapRows;
            }
            while (row >= mapRows) {
                row -= mapRows;
            }
        } else {
            boolean clamps = (AdpcmPlayer.layerState[layer][15] & 32) != 0;
            if (!clamps) {
                if (row < 0) {
                    y -= row * tileHeight;
                    rows += row;
                    row = 0;
                    if (buffered != 0 && y >= AdpcmPlayer.layerState[layer][8]) {
                        row = 0;
                        y = 0;
                    }
                }
                if (row + rows >= mapRows) {
                    rows = mapRows - row - 1;
                }
                if (rows < 0) {
                    return;
                }
            }
        }
        int drawY = y;
        int drawX = x;
        // Both loops are inclusive and run rows+1 rows of cols+1 columns. The caller's rounded-up
        // count therefore adds one tile, which covers a partly shown edge tile.
        for (int i = rows; i >= 0; --i) {
            int curCol = col;
            drawX = x;
            for (int j = cols; j >= 0; --j) {
                int cell = row * mapCols + curCol;
                // Cells past the end of the map data are skipped.
                if (cell < cellCount) {
                    int tile = AdpcmPlayer.readCell(layer, 0, cell, true);
                    // A cell value of 65535 is left unpainted.
                    boolean empty = tile == 65535;
                    if (!empty) {
                        int mapWidth = AdpcmPlayer.layerState[layer][2];
                        int cellCol = cell % mapWidth;
                        int cellRow = cell / mapWidth;
                        // Flag bytes come from the second array, or are 0 when it is absent.
                        int flags = layerData[layer][1] == null ? 0 : AdpcmPlayer.readCell(layer, 1, cell, false);
                        if (layerTilesets[layer].getFlipMode() == 0) {
                            layerTilesets[layer].paintModule(graphics, tile, drawX, drawY, flags);
                        } else {
                            // When the tileset's flip mode is not 0, flag bits 1 and 2 move the
                            // paint point to the far edge of the tile.
                            int paintX = (flags & 1) != 0 ? drawX + tileWidth : drawX;
                            int paintY = (flags & 2) != 0 ? drawY + tileHeight : drawY;
                            layerTilesets[layer].paintModuleOffset(graphics, tile, paintX, paintY, flags, 0, 0);
                        }
                    }
                }
                drawX += tileWidth;
                ++curCol;
                // Without wrapping, the row stops at the map's last column; with wrapping, it
                // continues from column 0.
                if (curCol >= mapCols) {
                    if (wrapX == 0) break;
                    curCol = 0;
                }
                // In the buffer, the paint position wraps back to 0 at the buffer width.
                if (buffered != 0 && drawX >= AdpcmPlayer.layerState[layer][7]) {
                    drawX = 0;
                }
            }
            drawY += tileHeight;
            ++row;
            if (row >= mapRows) {
                if (wrapY == 0) break;
                row = 0;
            }
            if (buffered != 0 && drawY >= AdpcmPlayer.layerState[layer][8]) {
                drawY = 0;
            }
        }
        // With flag 128, the painted area is stored as up to four rectangles because it may have
        // wrapped in the buffer. When drawX ended past x, the first rectangle ends at drawX, and
        // drawX becomes 0, which drops the pieces at the buffer's left. Otherwise the first piece
        // runs to the buffer's right edge and the wrapped part, from 0 to drawX, is stored apart.
        // Rows work the same way.
        if ((AdpcmPlayer.layerState[layer][15] & 128) != 0) {
            int endX;
            if (drawX > x) {
                endX = drawX;
                drawX = 0;
            } else {
                endX = AdpcmPlayer.layerState[layer][7];
            }
            int endY;
            if (drawY > y) {
                endY = drawY;
                drawY = 0;
            } else {
                endY = AdpcmPlayer.layerState[layer][8];
            }
            for (int i = 0; i < 4; ++i) {
                if ((i != 1 && i != 3 || drawX != 0) && (i != 2 && i != 3 || drawY != 0)) {
                    AdpcmPlayer.storeRegion(layer, i == 0 || i == 2 ? x : 0, i == 0 || i == 1 ? y : 0, i == 0 || i == 2 ? endX - x : drawX, i == 0 || i == 1 ? endY - y : drawY);
                }
            }
        }
    }

    /**
     * Allocates state for every layer and stores the view size; the tile width and height are set
     * to 28.
     */
    static void initLayers(int viewWidth, int viewHeight, int tileWidth, int tileHeight) {
        layoutParams = new int[8];
        layerState = new int[totalLayers][18];
        layerPictures = new ImageBuffer[totalLayers][1];
        layerCanvases = new Graphics[totalLayers][1];
        layerData = new byte[totalLayers][2][];
        layerTilesets = new Sprite[totalLayers];
        layoutParams[2] = 28;
        layoutParams[4] = 0;
        layoutParams[5] = 28;
        layoutParams[7] = 0;
        slotRegions = new int[totalLayers][maxLayerBuffer][4];
        layoutParams[0] = viewWidth;
        layoutParams[1] = viewHeight;
        ready = true;
    }

    /**
     * Reduces any int into 0..6, a position in a 7-entry command ring: 9 gives 2 and -1 gives 6.
     */
    static private final int wrapIndex(int index) {
        while (index >= 7) {
            index -= 7;
        }
        while (index < 0) {
            index += 7;
        }
        return index;
    }

    /**
     * Reads layer 0's y position back in the caller's convention, undoing adjustOffsetY's flip
     * when flag 8 is set.
     */
    static final int getScrollY(int n) {
        boolean flipped = (AdpcmPlayer.layerState[0][15] & 8) != 0;
        if (flipped) {
            return AdpcmPlayer.layerState[0][6] - layoutParams[1] - AdpcmPlayer.layerState[0][14];
        }
        return AdpcmPlayer.layerState[0][14];
    }

    /**
     * Writes one rectangle at regionIndex and moves regionIndex on by one.
     */
    static private final void storeRegion(int layer, int x, int y, int w, int h) {
        int[] region = slotRegions[layer][regionIndex];
        region[0] = x;
        region[1] = y;
        region[2] = w;
        region[3] = h;
        ++regionIndex;
    }

    /**
     * With flag 8 set, y is measured from the bottom: map height 560, view height 320 and y 40
     * give 200. Applying it twice returns the original y.
     */
    static private final int adjustOffsetY(int layer, int y) {
        boolean flipped = (AdpcmPlayer.layerState[layer][15] & 8) != 0;
        if (flipped) {
            return AdpcmPlayer.layerState[layer][6] - layoutParams[1] - y;
        }
        return y;
    }

    static private int readCell(int layer, int part, int index, boolean wide) {
        int value;
        if (wide) {
            // With wide set, each cell is an unsigned 16-bit value at byte offset index*2. Otherwise
            // it is one unsigned byte per cell.
            value = GameScreen.readShort(layerData[layer][part], index << 1) & 65535;
        } else {
            value = layerData[layer][part][index] & 255;
        }
        return value;
    }

    // each channel owns a ring of 7 commands of 5 ints in the command queue
    private static synchronized void enqueueCommand(int channel, int type, int source, int rank, int track, int loops) {
        if (!initialized) {
            return;
        }
        // Before appending, the scan walks pending commands newest first and cancels each one of
        // the same type by setting its type to 0. Types 1 and 3 are cancelled only when their rank
        // is at least the new rank: a queued play of rank 5 is dropped by a new play of rank 3,
        // while a queued rank 2 stays.
        int head = queueHead[channel];
        int count = queueCount[channel];
        // Synchronized with dequeueCommand on the class, so the worker never reads a half-written
        // entry.
        int tail = AdpcmPlayer.wrapIndex(head + count);
        for (int i = 0; i < count; i++) {
            int pending = AdpcmPlayer.wrapIndex(tail - i - 1) * 5 + channel * 7 * 5;
            if (commandQueue[pending] == type && (type != 3 && type != 1 || commandQueue[pending + 2] >= rank)) {
                commandQueue[pending] = 0;
            }
        }
        int entry = tail * 5 + channel * 7 * 5;
        commandQueue[entry + 0] = type;
        commandQueue[entry + 1] = source;
        commandQueue[entry + 2] = rank;
        commandQueue[entry + 3] = track;
        commandQueue[entry + 4] = loops;
        // A full ring gives its oldest command's slot, just written over, to the new one.
        if (count >= 7) {
            queueHead[channel] = AdpcmPlayer.wrapIndex(head + 1);
            queueCount[channel]--;
        }
        queueCount[channel]++;
    }

    private static void enqueue(int channel, int type, int source, int rank, int track, int loops) {
        AdpcmPlayer.enqueueCommand(channel, type, source, rank, track, loops);
    }

    /**
     * Pops the channel's oldest command into out[0..4]. out[5] gets the count before the pop, so a
     * positive value means the copied fields are valid; with an empty ring, out[0..4] keep their
     * old contents.
     */
    private static synchronized void dequeueCommand(int channel, int[] out) {
        out[5] = queueCount[channel];
        if (queueCount[channel] > 0) {
            int entry = queueHead[channel] * 5 + channel * 7 * 5;
            System.arraycopy(commandQueue, entry, out, 0, 5);
            queueHead[channel] = AdpcmPlayer.wrapIndex(queueHead[channel] + 1);
            queueCount[channel]--;
        }
    }

    /**
     * Opens pack, reads entry index and stores it in slot index with preload, taking the type from
     * GameScreen.lastByte; no playback is queued.
     */
    static void playResource(String pack, int index, boolean bl) {
        if (!initialized) {
            return;
        }
        if (index < 0) {
            return;
        }
        GameScreen.openPack(pack);
        AdpcmPlayer.loadSound(GameScreen.loadBytes(index), GameScreen.lastByte, index, true);
    }

    /**
     * Stops the channel and drops its player, closing it only when it was built from raw bytes; a
     * preloaded player in loadedPlayers stays open for its next use. The channel ends empty, with
     * state 0 and source -1.
     */
    private static void stopPlayer(int channel) {
        if (!initialized) {
            return;
        }
        if (channelPlayers[channel] != null) {
            channelPlayers[channel].stop();
            int source = channelSource[channel];
            if (source < 0 || loadedPlayers[source] == null) {
                channelPlayers[channel].close();
            }
            channelPlayers[channel] = null;
            System.gc();
        }
        channelState[channel] = 0;
        channelSource[channel] = -1;
    }

    /**
     * Returns the instance to no owner, no animation, stopped, a single pass and no overrides.
     */
    final void resetState() {
        this.offsetX = 0;
        this.offsetY = 0;
        this.frameId = noIndex;
        this.frameIndex = 0;
        this.owner = null;
        this.drawFlags = 0;
        this.elapsed = 0;
        this.loopCount = 1;
        this.paletteOverride = -1;
        this.stopped = true;
        this.overrideIndex = -1;
        this.overrideFrame = -1;
    }

    /**
     * Gives the channel the player of slot source, with state 1, when allowed: the channel is not
     * playing or its rank is at least rank, and it holds another slot or is empty. With a playing
     * rank 3, a rank 2 or 3 request switches and a rank 5 request is ignored. A request for the
     * slot it already holds, while not empty, changes nothing.
     */
    private static void switchPlayer(int channel, int source, int rank) {
        if ((channelState[channel] != 2 || channelRank[channel] >= rank) && (channelSource[channel] != source || channelState[channel] == 0)) {
            int previous = channelSource[channel];
            AdpcmPlayer.stopPlayer(channel);
            // A preloaded player is shared with the slot; otherwise a fresh one is built from the
            // raw bytes. With neither available, the channel stays empty.
            channelPlayers[channel] = loadedPlayers[source];
            if (channelPlayers[channel] == null) {
                if (pendingData[source] == null) {
                    return;
                }
                channelPlayers[channel] = PlayerLoader.createPlayer(new ByteArrayInputStream(pendingData[source]), GameScreen.getSoundType(pendingTypes[source]));
            }
            if (channelPlayers[channel] != null) {
                channelState[channel] = 1;
                channelSource[channel] = source;
                // If the previous slot's shared player still reports state 400, it is stopped as
                // well.
                if (previous >= 0 && previous < slotCount && (!initialized ? -1
                        : previous >= 0 && previous < slotCount && loadedPlayers != null && loadedPlayers[previous] != null ? loadedPlayers[previous].getState() : -1) == 400) {
                    loadedPlayers[previous].stop();
                }
            }
        }
    }

    /**
     * Attaches sprite; a non-null sprite goes through playAnimation with no animation, which
     * clears stopped but leaves frameId at noIndex.
     */
    final void setOwner(Sprite sprite) {
        this.owner = sprite;
        if (sprite != null) {
            this.playAnimation(noIndex, -1);
        } else {
            this.frameId = noIndex;
        }
    }

    /**
     * Value that getAnimFrame gives for the current animation and frame, or -1 without an owner or
     * an animation.
     */
    final int currentFrameValue() {
        if (this.owner != null && this.frameId != noIndex) {
            return this.owner.getAnimFrame(this.frameId, this.frameIndex);
        }
        return -1;
    }

    /**
     * Jumps to frame index and restarts its timer, returning the index used. With no animation
     * selected, it returns -1 and changes nothing. Negative indices are stored as given.
     */
    final int setFrame(int index) {
        if (this.frameId < 0) {
            index = -1;
        } else {
            int count = this.getFrameCount();
            // Indices at or above the frame count are reduced by whole counts; with 8 frames, 19
            // becomes 3 and 8 becomes 0.
            while (index >= count && index > 0) {
                index -= count;
            }
            this.frameIndex = index;
            this.elapsed = 0;
        }
        return index;
    }

    /**
     * True without an animation, or when a counted run has stopped; an endless run, with negative
     * loopCount, is never done.
     */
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

    /**
     * Starts animation from frame 0. A request for the animation already running is ignored, so
     * calling this on every tick does not restart it.
     */
    final void playAnimation(int animation, int passes) {
        if (!this.stopped && animation == this.frameId) {
            return;
        }
        this.frameId = animation;
        this.setFrame(0);
        // passes is the number of runs: 3 gives loopCount 2, which means three passes. Values of 0
        // or below give a negative loopCount, which advance never counts down, so the animation
        // loops until replaced.
        this.loopCount = passes - 1;
        this.stopped = false;
    }

    /**
     * Steps the animation by frameTime. With passes 2, loopCount is 1. The last frame of the first
     * pass drops it to 0 and goes back to frame 0, and the last frame of the second pass sets
     * stopped, leaving frameIndex on the last frame.
     */
    final void advance(int frameTime) {
        if (this.stopped) {
            return;
        }
        if (this.frameId < 0) {
            return;
        }
        // The frame's own time is scaled by frameTicks; a time of 2 gives 132. At most one frame
        // change happens per call. elapsed is tested before this call's frameTime is added, so the step
        // shows one call late.
        int frameDuration = this.frameId >= 0 ? this.owner.getAnimFrameTime(this.frameId, this.frameIndex) * frameTicks : 0;
        // A zero duration freezes the current frame.
        if (frameDuration == 0) {
            return;
        }
        if (this.elapsed >= frameDuration) {
            this.elapsed -= frameDuration;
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
        this.elapsed += frameTime;
    }

    /**
     * Paints the current frame through owner at offsetX, offsetY with drawFlags, doing nothing
     * when stopped or without an animation. Before painting, overrideIndex and overrideFrame are
     * written into GameScreen's effect state for element 13 or element 12.
     */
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
        // paletteOverride is a palette swapped in for this one paint and then restored.
        if (this.paletteOverride != -1) {
            int palette = this.owner.getPalette();
            this.owner.setPalette(this.paletteOverride);
            this.owner.paintAnimFrame(GameScreen.graphics, this.frameId, this.frameIndex, this.offsetX, this.offsetY, this.drawFlags, 0, 0);
            this.owner.setPalette(palette);
        } else {
            this.owner.paintAnimFrame(GameScreen.graphics, this.frameId, this.frameIndex, this.offsetX, this.offsetY, this.drawFlags, 0, 0);
        }
        GameScreen.activeLayers &= -63457;
    }

    /**
     * Allocates the channel and slot tables for 3 channels and 53 slots, marks sound as ready and
     * starts the worker thread. Every channel starts empty, with source -1 and an empty ring.
     */
    static void init(int n) {
        channelPlayers = new Player[channelCount];
        loadedPlayers = new Player[53];
        channelSource = new int[channelCount];
        channelRank = new int[channelCount];
        channelState = new int[channelCount];
        channelTrack = new int[channelCount];
        channelLoops = new int[channelCount];
        commandQueue = new int[channelCount * 7 * 5];
        queueHead = new int[channelCount];
        queueCount = new int[channelCount];
        commandBuffer = new int[6];
        for (int channel = 0; channel < channelCount; channel++) {
            channelSource[channel] = -1;
            queueHead[channel] = 0;
            queueCount[channel] = 0;
        }
        slotCount = 53;
        pendingData = new byte[53][];
        pendingTypes = new int[slotCount];
        volume = 100;
        initialized = true;
        instance = new AdpcmPlayer();
        AdpcmPlayer.thread = new Thread(instance);
        AdpcmPlayer.thread.start();
    }

    static void queuePlay(int channel, int source, int loops, int n4, int rank) {
        if (source < 0) {
            return;
        }
        // Field order differs from the arguments: rank is queued before loops, the loop count. The
        // track is always 100.
        AdpcmPlayer.enqueue(channel, 3, source, rank, 100, loops);
    }

    /**
     * Stores sound bytes for slot, which must lie in 0..52; null or empty data leaves the slot
     * unchanged.
     */
    static void loadSound(byte[] data, int type, int slot, boolean preload) {
        if (!initialized) {
            return;
        }
        if (data == null || data.length <= 0) {
            return;
        }
        pendingData[slot] = data;
        pendingTypes[slot] = type;
        // With preload set, a player is built and prefetched now and the bytes are dropped. Otherwise
        // the bytes stay and switchPlayer builds a fresh player on each use.
        if (preload) {
            loadedPlayers[slot] = PlayerLoader.createPlayer(new ByteArrayInputStream(pendingData[slot]), GameScreen.getSoundType(pendingTypes[slot]));
            loadedPlayers[slot].realize();
            loadedPlayers[slot].prefetch();
            pendingData[slot] = null;
        }
    }

    /**
     * Queues a stop for each channel; exceptions are swallowed.
     */
    static void stopAll() {
        try {
            for (int channel = 0; channel < channelCount; channel++) {
                AdpcmPlayer.stopChannel(channel);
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

    static void unloadSound(int slot) {
        if (!initialized) {
            return;
        }
        if (slot < 0) {
            return;
        }
        pendingData[slot] = null;
        Player player = loadedPlayers[slot];
        if (loadedPlayers != null && loadedPlayers[slot] != null) {
            loadedPlayers[slot].close();
        }
        loadedPlayers[slot] = null;
        // Channels using this slot forget their player and become empty (state 0). A player built
        // from raw bytes is the channel's own, so it is stopped and closed; the shared one was
        // closed above.
        for (int channel = 0; channel < channelCount; channel++) {
            if (slot == AdpcmPlayer.getSourceIndex(channel)) {
                if (channelPlayers[channel] != null && channelPlayers[channel] != player) {
                    channelPlayers[channel].stop();
                    channelPlayers[channel].close();
                }
                channelState[channel] = 0;
                channelPlayers[channel] = null;
            }
        }
        System.gc();
    }

    /**
     * Clears a layer's state and data and gives it fresh, empty buffer slots.
     */
    static void releaseLayer(int layer) {
        AdpcmPlayer.resetLayer(layer, true);
    }

    /**
     * Drains each channel's ring in order and applies its commands: 1 switch player, 2 stop and
     * release, 3 play, 4 stop, 5 pause, 6 resume. Type 0, a cancelled entry, falls to default. The
     * worker calls it every 66 ms, and stopAll also calls it.
     */
    private static void processQueue() {
        if (!initialized) {
            return;
        }
        // The test and set of processing share the class lock with the queue methods, so only one
        // pass runs at a time.
        synchronized (AdpcmPlayer.class) {
            if (processing) {
                return;
            }
            processing = true;
        }
        for (int channel = 0; channel < channelCount; ++channel) {
            AdpcmPlayer.dequeueCommand(channel, commandBuffer);
            if (commandBuffer[5] <= 0) continue;
            // A channel marked as playing whose player has finished drops back to 1, so command 5
            // will not pause it and switchPlayer no longer guards its rank.
            if (channelState[channel] == 2) {
                boolean playing = false;
                try {
                    playing = AdpcmPlayer.isPlaying(channel);
                }
                catch (Exception exception) {
                }
                if (!playing) {
                    channelState[channel] = 1;
                }
            }
            while (commandBuffer[5] > 0) {
                // Each command's failure is swallowed so the remaining commands still run.
                try {
                    switch (commandBuffer[0]) {
                        case 1: {
                            AdpcmPlayer.switchPlayer(channel, commandBuffer[1], commandBuffer[2]);
                            break;
                        }
                        case 2: {
                            AdpcmPlayer.stopPlayer(channel);
                            break;
                        }
                        case 3: {
                            int source = commandBuffer[1];
                            int rank = commandBuffer[2];
                            int loops = commandBuffer[4];
                            int track = commandBuffer[3];
                            // While GameScreen.isIdleState is set, a play command is dropped
                            // rather than held.
                            if (GameScreen.isIdleState) break;
                            AdpcmPlayer.switchPlayer(channel, source, rank);
                            if (GameScreen.isIdleState || channelState[channel] != 1) break;
                            if (channelPlayers[channel] == null) break;
                            // A loop value of 0 is passed to the player as -1.
                            if (loops == 0) {
                                channelPlayers[channel].setLoopCount(-1);
                            } else {
                                channelPlayers[channel].setLoopCount(loops);
                            }
                            // Playback restarts from time 0 even when switchPlayer kept the player
                            // the channel already had.
                            channelPlayers[channel].setMediaTime(0L);
                            channelPlayers[channel].start();
                            channelState[channel] = 2;
                            channelTrack[channel] = track;
                            channelLoops[channel] = loops;
                            channelRank[channel] = rank;
                            channelSource[channel] = source;
                            break;
                        }
                        case 4: {
                            if (channelPlayers[channel] == null) break;
                            channelPlayers[channel].stop();
                            channelState[channel] = 1;
                            break;
                        }
                        case 5: {
                            if (channelState[channel] != 2) break;
                            if (channelPlayers[channel] == null) break;
                            channelPlayers[channel].stop();
                            channelState[channel] = 3;
                            break;
                        }
                        case 6: {
                            if (channelState[channel] != 3) break;
                            if (channelPlayers[channel] == null) break;
                            channelPlayers[channel].start();
                            channelState[channel] = 2;
                            break;
                        }
                        default:
                            break;
                    }
                }
                catch (Exception exception) {
                }
                AdpcmPlayer.dequeueCommand(channel, commandBuffer);
            }
        }
        processing = false;
    }

    /**
     * Zeroes the layer's 18 state ints, which also clears its enable fields and flags, and drops
     * its data and tileset. With freshBuffer, the buffer arrays are replaced too, losing any
     * picture.
     */
    private static void resetLayer(int layer, boolean freshBuffer) {
        if (!ready) {
            return;
        }
        AdpcmPlayer.layerState[layer] = new int[18];
        if (freshBuffer) {
            layerPictures[layer] = new ImageBuffer[1];
            layerCanvases[layer] = new Graphics[1];
        }
        layerData[layer] = new byte[2][];
        layerTilesets[layer] = null;
    }

    /**
     * True when the channel's player reports state 400; false before init, for channel numbers at
     * or above channelCount, or when the channel has no player.
     */
    static protected boolean isPlaying(int channel) {
        if (!initialized) {
            return false;
        }
        if (channel >= channelCount) {
            return false;
        }
        if (channelPlayers[channel] != null) {
            return channelPlayers[channel].getState() == 400;
        }
        return false;
    }

    /**
     * No channel raises events: hasEvent is false and getEvent gives -1. The one caller asks only
     * while GameScreen.eventsEnabled is set, and nothing sets it.
     */
    static boolean hasEvent(int channel) {
        return false;
    }

    static int getEvent(int channel) {
        return -1;
    }

    /**
     * Slot held by the channel, or -1 before init or when the channel is empty.
     */
    static int getSourceIndex(int channel) {
        if (!initialized) {
            return -1;
        }
        if (channelSource != null) {
            return channelSource[channel];
        }
        return -1;
    }

    static private void drawTile(Graphics graphics, int layer, int srcX, int srcY, int w, int h, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight) {
        // Pieces lying wholly outside the saved clip are skipped. The others are clipped and drawn
        // so that buffer point (srcX, srcY) lands at (x, y).
        if (x > clipX + clipWidth || y > clipY + clipHeight) {
            return;
        }
        if (x + w < clipX || y + h < clipY) {
            return;
        }
        GameScreen.clipRect(graphics, x, y, w, h);
        GameScreen.drawImageAligned(graphics, layerPictures[layer][0], x - srcX, y - srcY, 20, true);
    }

    /**
     * Worker loop: one processQueue pass, then a 66 ms sleep, for as long as thread is set; an
     * interrupt only cuts the sleep short.
     */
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
