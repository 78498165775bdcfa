package com.solsatra.android.GAND.GloftACRE_scr800;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class GameScreen extends BaseCanvas implements Callback, CameraOffsets, Input, InputListener, Resettable, ScreenLayout, ScreenAnchors, Runnable {

    public static int currentState;
    public static int frameCounter;
    public static int[] stateSequence;
    public static int stateSequenceId;
    public static boolean dialogActive;
    private static int[] dialogBox;
    private static int dialogStep;
    private static int dialogTextId;
    private static String dialogText;
    public static int dialogOption;
    private static boolean dialogFlag;
    private static int dialogTextHeight;
    public static byte[] loadedData;
    private static int[] eventTable;
    public static int screenWidth;
    public static int screenHeight;
    public static int frameX;
    public static int frameY;
    private static int CHUNK_COLS;
    private static int CHUNK_ROWS;
    private static byte[] mapData;
    private static byte[][][] animFrames2;
    private static short[] scriptTimers;
    private static short[] spriteState;
    private static int[][] scriptOffsets;
    public static boolean scriptRunning;
    private static int activeScript;
    private static boolean pendingFlag;
    public static int scriptStep;
    private static int currentScore;
    public static Sprite[] sprites;
    private static String dialogWrappedText;
    public static boolean dialogVisible;
    public static int currentLevel;
    private static int dialogTimer;
    private static int[] sqrtTable;
    private static InputStream dataStream;
    private static String dataPath;
    private static int chunkSize;
    private static int[] offsetTable;
    private static InputStream dataStreamReader;
    private static int bytesLoaded;
    static int lastByte;
    private static boolean hasFlag;
    private static byte[][] stringData;
    private static int cachedColor;
    private static int[] chunkSizes;
    private static ImageBuffer brush;
    public static Graphics graphics = null;
    static int OFFSCREEN_WIDTH = 800;
    static int OFFSCREEN_HEIGHT = 480;
    private static int bytesCounted;
    static int[][] effectParams;
    public static final int[] finalSequence;
    private static int[] levelSequence;
    private static byte[] iconStates;
    private static int[] dialogBoxDefault;
    private static int[] dialogSlots;
    public static byte[] gridData;
    static short[][][] animFrames;
    static int[][] dialogBounds;
    private static short[][] layoutData;
    private static int dialogSelection;
    static int dialogMode;
    private static boolean dialogBlocking;
    private static String[] hudNames;
    private static int[] hudIdsA;
    private static int[] hudIdsB;
    private static int[] choiceCountsA;
    private static int[] choiceCountsB;
    private static int[][] effectSlots;
    private static int lastEffect;

    /** Table-based integer square root. */
    static int fastSqrt(int value) {
        // The base case returns sqrtTable[value] >> 4, so entries carry four fractional bits. Each
        // larger range drops an even number of low bits to keep the index below 256, then scales
        // the entry back by half that shift minus those four bits. For example, 70000 reads entry
        // 70000 >> 10 = 68 and doubles it. Dropped low bits make large results approximate.
        // Negative input returns 0.
        return value >= 65536
                ? value >= 16777216
                ? value >= 268435456 ? value >= 1073741824 ? sqrtTable[value >> 24] << 8 : sqrtTable[value >> 22] << 7
                : value >= 67108864 ? sqrtTable[value >> 20] << 6 : sqrtTable[value >> 18] << 5
                : value >= 1048576 ? value >= 4194304 ? sqrtTable[value >> 16] << 4 : sqrtTable[value >> 14] << 3
                : value >= 262144 ? sqrtTable[value >> 12] << 2 : sqrtTable[value >> 10] << 1
                : value >= 256
                ? value >= 4096 ? value >= 16384 ? sqrtTable[value >> 8] : sqrtTable[value >> 6] >> 1
                : value >= 1024 ? sqrtTable[value >> 4] >> 2 : sqrtTable[value >> 2] >> 3 : value >= 0 ? sqrtTable[value] >> 4 : 0;
    }

    /**
     * Finds record index through offsetTable, opens the chunk holding it and reads the record's
     * first byte into lastByte and hasFlag. The returned length excludes that byte, so offsets 100
     * and 150 give 49. Errors are swallowed and the length is still returned.
     */
    private static int readChunkSize(int index) {
        int offset = offsetTable[index];
        int length = offsetTable[index + 1] - offset - 1;
        int chunk = 0;
        try {
            while (offset > chunkSize) {
                offset -= chunkSize;
                chunk++;
            }
            InputStream stream = openResource(dataPath, chunk, null, 0);
            stream.available();
            // skip only moves forward, so a target behind the bytes already consumed needs a fresh
            // stream.
            if (bytesLoaded > offset) {
                closeDataStream();
                stream = openResource(dataPath, chunk, null, 0);
            }
            stream.skip(offset - bytesLoaded);
            // A leading byte of 127 or more carries a flag
            if ((lastByte = (byte) stream.read()) >= 127) {
                lastByte -= 127;
                hasFlag = true;
            } else {
                hasFlag = false;
            }
            // The +1 covers the leading byte just read, so the next skip lands relative to the
            // record body.
            bytesLoaded = offset + 1;
        } catch (Throwable e) {}
        return length;
    }

    /**
     * True when any 8-byte record has a nonzero key. The last 24 bytes are not scanned, so a
     * gridData of 24 bytes or fewer always gives false.
     */
    static boolean hasSaveData() {
        boolean found;
        for (int i = 0; i < gridData.length - 24; i += 8) {
            if (readInt(gridData, i) != 0) {
                found = true;
                return found;
            }
        }
        found = false;
        return found;
    }

    /**
     * Returns the record length capped at what dataStream reports available. If available()
     * throws, the result is 0. readChunkData reads through the dataStreamReader set here.
     */
    private static int openChunk(int index) {
        int length = readChunkSize(index);
        int available = 0;
        dataStreamReader = dataStream;
        try {
            available = dataStream.available();
        } catch (Throwable e) {}
        return length > available ? available : length;
    }

    /**
     * Reads eventTable four ints per event, using the first as key and the third as new value. A
     * matching record gets the value in bytes 5 and 6 and its flag byte 7 set to 1. Only the first
     * matching record per event changes.
     */
    private static void applyEvents() {
        int len = eventTable.length;
        int mapLen = gridData.length;
        for (int i = 0; i < len; i += 4) {
            for (int j = 0; j < mapLen - 24; j += 8) {
                if (eventTable[i] == readInt(gridData, j)) {
                    writeShort(gridData, j + 5, (short) eventTable[i + 2]);
                    // j moves only to address the flag byte; the break follows, so the scan never
                    // resumes from it.
                    j += 7;
                    writeByte(gridData, j, (byte) 1);
                    break;
                }
            }
        }
    }

    /**
     * Draws entry hudNames[currentScore], and a null entry draws nothing. Its type in hudIdsB
     * picks the layout. Type 6 is a full-screen page of 8 lines. Types 4 and 5 are 700-pixel pages
     * of 3 centered lines. Types below 4 are 3-line pages with a portrait: left for even types and
     * right for odd, top half for 0 and 1, bottom half for 2 and 3.
     */
    private static void drawPage() {
        Graphics g = GameScreen.graphics;
        Sprite textSprite = sprites[92];
        String menuText = hudNames[currentScore];
        if (menuText != null) {
            int menuType = hudIdsB[currentScore];
            if (menuType == 6) {
                // -1342177280 is 0xB0000000, black at alpha 0xB0, dimming the scene behind the
                // full-screen page.
                setColor(-1342177280);
                drawTiled(GameScreen.graphics, 0, 0, CameraOffsets.viewWidth, CameraOffsets.viewHeight);
                int frameCount = sprites[56].getFrameCount(3);
                int frame = frameCounter % frameCount;
                sprites[56].paintAnimFrame(GameScreen.graphics, 3, frame, 0, 0, 0, 0, 0);
                sprites[56].paintAnimFrame(GameScreen.graphics, 3, frame, 0, 310, 0, 0, 0);
                int labelFrameCount = sprites[24].getFrameCount(52);
                int labelFrame = frameCounter % labelFrameCount;
                sprites[24].paintAnimFrame(GameScreen.graphics, 52, labelFrame, 0, 0, 0, 0, 0);
                if (currentState == 26) {
                    sprites[92].drawString(GameScreen.graphics, getString(162), 355, 103, 0);
                } else {
                    sprites[92].drawString(GameScreen.graphics, getString(161), 355, 103, 0);
                }
            } else if (currentScore > 0 && (menuType < 2 && hudIdsB[currentScore - 1] >= 2 || menuType >= 2 && hudIdsB[currentScore - 1] < 2) && menuType < 4) {
                // The previous page sits on the other side: keep its last lines on screen
                Graphics gfx = GameScreen.graphics;
                Sprite spr = sprites[92];
                String prevName = hudNames[currentScore - 1];
                if (prevName != null) {
                    short[] prevTable = spr.wrapText(prevName, 680, false);
                    int prevFrame = hudIdsA[currentScore - 1];
                    int prevType = hudIdsB[currentScore - 1];
                    int prevX;
                    int prevTextX;
                    if (prevType % 2 == 0) {
                        prevX = 45;
                        prevTextX = 92;
                    } else {
                        prevX = 740;
                        prevTextX = 10;
                    }
                    int prevY;
                    int prevTextY;
                    int startLine;
                    if (prevType < 2) {
                        prevY = 187;
                        sprites[23].paintFrame(GameScreen.graphics, 1, 0, 77, 0, 0, 0);
                        prevTextY = 83;
                        startLine = 0;
                    } else {
                        prevY = 355;
                        sprites[23].paintFrame(GameScreen.graphics, 1, 0, 250, 0, 0, 0);
                        prevTextY = 264;
                        startLine = 0;
                    }
                    // Show last line of text
                    for (; startLine < prevTable[0] - 3; startLine += 3) {}
                    spr.drawTextPage(gfx, prevName, prevTable, prevTextX, prevTextY, startLine, 3, 20, -1);
                    spr.resetTextState();
                    spr.resetTextOffset();
                    sprites[26].paintAnimFrame(GameScreen.graphics, prevFrame, frameCounter % sprites[26].getFrameCount(prevFrame), prevX, prevY, 0, 0, 0);
                }
            }
            int maxLineWidth = 680;
            int pageSize;
            if (menuType == 6) {
                maxLineWidth = 680;
                pageSize = 8;
            } else if (menuType >= 4) {
                maxLineWidth = 700;
                pageSize = 3;
            } else {
                pageSize = 3;
            }
            short[] currentTable = textSprite.wrapText(menuText, maxLineWidth, false);
            short numLines = currentTable[0];
            short targetOffset = numLines > choiceCountsA[0] + pageSize ? currentTable[(choiceCountsA[0] + pageSize - 1) * 3 + 1] : currentTable[(numLines - 1) * 3 + 1];
            // In these states the text types out one character per frame until the page end.
            if ((currentState == 28 || currentState == 27 || currentState == 24 || currentState == 25 || currentState == 26) && choiceCountsB[0] < targetOffset) {
                choiceCountsB[0]++;
            }
            int curFrame = hudIdsA[currentScore];
            int charX;
            int textX;
            if (menuType == 6) {
                charX = 0;
                textX = 60;
            } else if (menuType != 4 && menuType != 5) {
                if (menuType % 2 == 0) {
                    charX = 45;
                    textX = 92;
                } else {
                    charX = 740;
                    textX = 10;
                }
            } else {
                textX = CameraOffsets.viewWidth >> 1;
                charX = 0;
            }
            int charY;
            int textY;
            if (menuType == 6) {
                charY = 0;
                textY = 175;
            } else if (menuType >= 2 && menuType != 4) {
                textY = menuType == 5 ? 283 : 264;
                sprites[23].paintFrame(GameScreen.graphics, 1, 0, 250, 0, 0, 0);
                charY = 355;
            } else {
                textY = menuType == 4 ? 80 : 83;
                sprites[23].paintFrame(GameScreen.graphics, 1, 0, 77, 0, 0, 0);
                charY = 187;
            }
            // Bit 9 of the clock toggles every 512 ms, so the prompt blinks with that period.
            if ((currentState == 28 || currentState == 24 || currentState == 25) && (System.currentTimeMillis() & 0x200L) != 0L) {
                if (menuType >= 2 && menuType != 4) {
                    textSprite.drawString(GameScreen.graphics, getString(83), CameraOffsets.viewWidth >> 1, 353, 1);
                } else {
                    textSprite.drawString(GameScreen.graphics, getString(83), CameraOffsets.viewWidth >> 1, 180, 1);
                }
            }
            if (menuType >= 4 && menuType != 6) {
                textSprite.drawTextPage(g, menuText, currentTable, textX, textY, choiceCountsA[0], pageSize, 3, choiceCountsB[0]);
            } else {
                textSprite.drawTextPage(g, menuText, currentTable, textX, textY, choiceCountsA[0], pageSize, 20, choiceCountsB[0]);
            }
            textSprite.resetTextState();
            textSprite.resetTextOffset();
            if (menuType < 4) {
                sprites[26].paintAnimFrame(GameScreen.graphics, curFrame, frameCounter % sprites[26].getFrameCount(curFrame), charX, charY, 0, 0, 0);
            }
        }
    }

    static final byte[] loadBytes(int index) {
        return readResource(dataPath, index, false);
    }

    private static Object loadObject(int index) {
        return readObject(new ByteArrayInputStream(loadBytes(index)));
    }

    /**
     * The first call reveals the rest of the page. The next call turns the page, or on the last
     * page moves to the next entry by incrementing currentScore.
     */
    private static void advancePage() {
        Sprite textSprite = sprites[92];
        String menuText = hudNames[currentScore];
        int menuType = hudIdsB[currentScore];
        int pageSize;
        int maxLineWidth;
        // Page size and width must match drawPage, or these offsets will not line up with the
        // drawn text.
        if (menuType == 6) {
            pageSize = 8;
            maxLineWidth = 680;
        } else if (menuType >= 4) {
            maxLineWidth = 700;
            pageSize = 3;
        } else {
            pageSize = 3;
            maxLineWidth = 680;
        }
        short[] currentTable = textSprite.wrapText(menuText, maxLineWidth, false);
        short numLines = currentTable[0];
        int pageLength;
        if (numLines > choiceCountsA[0] + pageSize) {
            // pageLength counts the characters on the current page: its end offset minus the
            // previous page's end, or the whole end offset on the first page.
            pageLength = currentTable[(choiceCountsA[0] + pageSize - 1) * 3 + 1] - (choiceCountsA[0] < pageSize ? (short) 0 : currentTable[(choiceCountsA[0] - 1) * 3 + 1]);
        } else if (numLines <= pageSize) {
            pageLength = currentTable[(numLines - 1) * 3 + 1];
        } else {
            pageLength = currentTable[(numLines - 1) * 3 + 1] - (numLines % pageSize == 0 ? currentTable[(numLines - pageSize - 1) * 3 + 1] : currentTable[(numLines / pageSize * pageSize - 1) * 3 + 1]);
        }
        // Reveal the whole page first, then turn to the next page or entry
        if (choiceCountsA[0] < numLines - pageSize) {
            if (choiceCountsB[0] >= pageLength) {
                choiceCountsA[0] = choiceCountsA[0] + pageSize;
                choiceCountsB[0] = 0;
            } else {
                choiceCountsB[0] = pageLength;
            }
        } else if (choiceCountsB[0] >= pageLength) {
            currentScore++;
            choiceCountsA[0] = 0;
            choiceCountsB[0] = 0;
        } else {
            choiceCountsB[0] = pageLength;
        }
    }

    /**
     * An index past the table and a decoding failure both yield an empty string.
     */
    static String decodeString(int index) {
        String s;
        if (index >= stringData.length) {
            s = "";
        } else {
            s = "";
            try {
                s = new String(stringData[index], "UTF-8");
            } catch (Exception e) {}
        }
        return s;
    }

    /**
     * Level 8 leads into finalSequence, and any other level advances by one. Both paths drop
     * loadedData before entering state 4.
     */
    private static void finishLevel() {
        if (currentLevel == 8) {
            stateSequence = finalSequence;
            if (Extras.isAvailable()) {
                stateSequenceId = 37;
            } else {
                stateSequenceId = 6;
            }
            loadedData = null;
            changeState(4);
        } else {
            stateSequence = levelSequence;
            stateSequenceId = 27;
            currentLevel++;
            loadedData = null;
            changeState(4);
        }
    }

    static String getLocale() {
        String s = null;
        try {
            s = System.getProperty("microedition.locale");
        } catch (Exception e) {}
        // A missing property falls back to EN; other values are upper-cased and trimmed.
        return s == null ? "EN" : s.toUpperCase().trim();
    }

    /**
     * Indices 0 to 14 are mapped; any other index returns null.
     */
    private static String getLanguageCode(int language) {
        String s;
        switch (language) {
            case 0:
                s = "EN";
                break;
            case 1:
                s = "DE";
                break;
            case 2:
                s = "FR";
                break;
            case 3:
                s = "IT";
                break;
            case 4:
                s = "ES";
                break;
            case 5:
                s = "BR";
                break;
            case 6:
                s = "PT";
                break;
            case 7:
                s = "JP";
                break;
            case 8:
                s = "CN";
                break;
            case 9:
                s = "KR";
                break;
            case 10:
                s = "RU";
                break;
            case 11:
                s = "TR";
                break;
            case 12:
                s = "PL";
                break;
            case 13:
                s = "CZ";
                break;
            case 14:
                s = "NL";
                break;
            default:
                s = null;
                break;
        }
        return s;
    }

    private static void loadImages() {
        AdpcmPlayer.initLayers(OFFSCREEN_WIDTH, OFFSCREEN_HEIGHT, 28, 28);
        AdpcmPlayer.setupLayer(0, loadBytes(4), loadBytes(2), loadBytes(3), sprites[96], false, 16, 0, 0);
        AdpcmPlayer.setupLayer(1, loadBytes(7), loadBytes(5), loadBytes(6), sprites[97], false, 16, 0, 0);
        // Each level has five iconStates entries. A -1 in entry 3 or 4 leaves that layer out.
        if (iconStates[currentLevel * 5 + 3] != -1) {
            AdpcmPlayer.setupLayer(3, loadBytes(13), loadBytes(11), loadBytes(12), sprites[98], false, 16, 0, 0);
        }
        if (iconStates[currentLevel * 5 + 4] != -1) {
            AdpcmPlayer.setupLayer(4, loadBytes(16), loadBytes(14), loadBytes(15), sprites[99], false, 16, 1, 1);
            frameX = AdpcmPlayer.layerState[4][5];
            frameY = AdpcmPlayer.layerState[4][6];
        } else {
            // Only frameX is reset; frameY keeps its previous value.
            frameX = 0;
        }
        byte[] rawNumber = loadBytes(10);
        CHUNK_COLS = readShort(rawNumber, 0);
        CHUNK_ROWS = readShort(rawNumber, 2);
        // Cells are 28 pixels square, matching initLayers: 40 columns give 1120 pixels.
        screenWidth = CHUNK_COLS * 28;
        screenHeight = CHUNK_ROWS * 28;
        mapData = loadBytes(8);
        // Map bytes of -1 become 0.
        for (int i = 0; i < mapData.length; i++) {
            if (mapData[i] == -1) {
                mapData[i] = 0;
            }
        }
    }

    /**
     * Rebuilds the 128 by 128 brush only when the color changes or none exists yet. When
     * Sprite.tempBuffer exists it is filled in place, overwriting its contents.
     */
    public static void setColor(int color) {
        if (color != cachedColor || brush == null) {
            cachedColor = color;
            if ((chunkSizes = Sprite.tempBuffer) == null) {
                chunkSizes = new int[16384];
            }
            int i = 16384;
            while (i > 0) {
                chunkSizes[--i] = color;
            }
            brush = ImageBuffer.createRGBImage(chunkSizes, 128, 128, true);
        }
    }

    /** Copies the red channel into green and blue. */
    static final int redToGray(int color) {
        // Alpha and red are kept and red is copied into green and blue: 0xFF336699 becomes
        // 0xFF333333.
        int red = color >> 16 & 0xff & 0xff;
        return red | (~0xffff & color | red << 8);
    }

    public static void setPendingFlag() {
        pendingFlag = true;
    }

    private static void resetEvents() {
        scriptRunning = false;
        activeScript = -1;
        scriptStep = 0;
        if (spriteState != null) {
            for (int i = 0; i < spriteState.length; i++) {
                spriteState[i] = -1;
            }
        }
        // The length of scriptTimers sets how many scripts are reset, so animFrames2 and
        // scriptOffsets need at least that many rows.
        if (scriptTimers != null) {
            for (int i = 0; i < scriptTimers.length; i++) {
                byte[][] frames = animFrames2[i];
                for (int j = 0; j < frames.length; j++) {
                    byte[] frame = frames[j];
                    int[] offsets = scriptOffsets[i];
                    // The last two bytes of each frame hold its offset, low byte first: 0x10 then
                    // 0x02 give 528.
                    int low = frame[frame.length - 2] & 0xff;
                    offsets[j] = ((frame[frame.length - 1] & 0xff) << 8) + low;
                }
            }
        }
        lastEffect = -1;
        // All 20 effect slots are marked empty with -1 in entries 0 and 8.
        for (int i = 0; i < 20; i++) {
            effectSlots[i][0] = -1;
            effectSlots[i][8] = -1;
        }
    }

    /**
     * Slots not listed keep their values; 0xffffffff is -1.
     */
    private static void initDefaults(int slot) {
        switch (slot) {
            case 0:
                effectParams[0][4] = 250;
                break;
            case 1:
                effectParams[1][3] = 250;
                break;
            case 5:
                effectParams[5][0] = 255;
                break;
            case 6:
                effectParams[6][0] = 255;
                break;
            case 9:
                effectParams[9][1] = 0xffffffff;
                effectParams[9][0] = 0xffffffff;
                effectParams[9][2] = 0;
                break;
            case 10:
                effectParams[10][1] = 0;
                effectParams[10][2] = 40;
                effectParams[10][3] = 0xffffff;
                effectParams[10][4] = 0;
                effectParams[10][5] = 8;
                effectParams[10][0] = 0xffffffff;
                break;
            case 11:
                effectParams[11][0] = 172;
                effectParams[11][1] = 104;
                effectParams[11][2] = 2;
                effectParams[11][3] = 0;
                effectParams[11][4] = 0;
                effectParams[11][5] = 0;
                effectParams[11][6] = 256;
                effectParams[11][7] = 512;
                effectParams[11][8] = 4;
                effectParams[11][9] = 4;
                effectParams[11][10] = 16;
                effectParams[11][11] = 112;
                effectParams[11][12] = 64;
                effectParams[11][13] = 72;
                effectParams[11][14] = 3;
                break;
            case 12:
                effectParams[12][1] = 255;
                effectParams[12][0] = 0xffffffff;
                break;
            case 13:
                effectParams[13][1] = 100;
                effectParams[13][2] = 0xffffffff;
                effectParams[13][0] = 0xffffffff;
                effectParams[13][3] = 100;
                effectParams[13][4] = 100;
                break;
            case 14:
                effectParams[14][0] = 0xff000000;
                break;
            default:
                break;
        }
    }

    /**
     * Only real bytes are counted; end of stream leaves bytesCounted unchanged.
     */
    private static int readByte(InputStream stream) throws IOException {
        int read = stream.read();
        if (read >= 0) {
            bytesCounted++;
        }
        return read;
    }

    private static int readChunkData(byte[] dest, int offset, int length) {
        int position = 0;
        int remaining = length;
        while (remaining > 0) {
            try {
                int read = dataStreamReader.read(dest, position, remaining);
                remaining -= read;
                position += read;
                continue;
            } catch (Exception e) {}
            break;
        }
        // bytesLoaded and the return value always advance by the full requested length, even when
        // a read throws part way and dest is only partly filled.
        bytesLoaded += length;
        return length;
    }

    /**
     * Little-endian and signed: bytes 0x34, 0x12 give 0x1234, and a high byte of 0x80 or more
     * gives a negative result.
     */
    static short readShort(byte[] buf, int offset) {
        int low = buf[offset] & 0xff;
        return (short) ((buf[offset + 1] & 0xff) << 8 | low);
    }

    /** Stores an event as an 8-byte record: key, type, value and a cleared flag. */
    public static void registerEvent(int id, int value, int type) {
        // The level sits above bit 10, so ids must stay below 1024 to avoid colliding with the
        // next level: level 2, id 5 gives 2053.
        int key = (currentLevel << 10) + id;
        int found = 0;
        int freeSlot = -1;
        // The last 24 bytes of gridData are never used as records. A zero key marks a free slot,
        // and the first one found is taken.
        for (int i = 0; i < gridData.length - 24; i += 8) {
            int stored = readInt(gridData, i);
            if (stored == 0 && freeSlot == -1) {
                freeSlot = i;
            }
            if (stored == key) {
                found = 1;
            }
        }
        // A key already present keeps its stored type and value. With no free slot the event is
        // dropped.
        if (found == 0 && freeSlot != -1) {
            writeInt(gridData, freeSlot, key);
            int typePos = freeSlot + 4;
            writeByte(gridData, typePos, (byte) type);
            int valuePos = typePos + 1;
            writeShort(gridData, valuePos, (short) value);
            writeByte(gridData, valuePos + 2, (byte) 0);
        }
    }

    /**
     * Each template row is copied before entry 6 is shifted, so animFrames stays unchanged.
     */
    private static void spawnGroup(int count, int group, int first, int offsetX) {
        for (int i = 0; i < count; i++) {
            int index = i + first;
            int length = animFrames[group][index].length;
            short[] frame = new short[length];
            for (int j = 0; j < length; j++) {
                frame[j] = animFrames[group][index][j];
            }
            if (offsetX != 0) {
                frame[6] += offsetX;
            }
            spawnElement(frame, 0, 0);
        }
    }

    /**
     * Builds frames from rows 1 and 3 of animFrames[7]; a missing row ends the loop early.
     */
    private static void openDialog(int textId, int option, boolean flag) {
        dialogStep = 1;
        dialogFlag = flag;
        dialogTextId = textId;
        dialogText = getString(textId);
        dialogOption = option;
        dialogWrappedText = sprites[92].wrapString(dialogText, ScreenLayout.displayWidth - 20);
        sprites[92].prepareText(dialogWrappedText, null);
        // Sprite.textSize is read right after prepareText so it reflects this dialog's text.
        dialogTextHeight = Sprite.textSize;
        dialogVisible = true;
        dialogTimer = 0;
        int[] box = dialogBoxDefault;
        dialogSelection = -1;
        dialogBlocking = true;
        dialogMode = 7;
        dialogBox = box;
        dialogBounds = new int[2][];
        int[] slots = dialogSlots;
        int length = slots.length;
        // layoutData gets twice the dialogSlots length; the writes at i + 8 need at least 5 slots.
        layoutData = new short[slots.length + length][];
        for (int i = 0; i < 2; i++) {
            int row = (i << 1) + 1;
            if (row >= animFrames[7].length || animFrames[7][row] == null) {
                break;
            }
            short x = animFrames[7][row][6];
            short altX = animFrames[7][row][7];
            short y = animFrames[7][row][9];
            short altY = animFrames[7][row][10];
            short width = animFrames[7][row][2];
            short height = animFrames[7][row][3];
            short[] frame = createFrameData(7, i, width, height, animFrames[7][row]);
            layoutData[i] = frame;
            dialogBounds[i] = computeBounds(frame);
            short[] next = animFrames[7][row + 1];
            layoutData[i + 8] = next;
            int altIndex = i + 2;
            // Build the alternate frame from the second position, then restore the first
            animFrames[7][row][6] = altX;
            animFrames[7][row][9] = altY;
            short[] altFrame = createFrameData(7, altIndex, width, height, animFrames[7][row]);
            layoutData[altIndex] = altFrame;
            // animFrames[7] is shared, so without this restore later uses would see the alternate
            // position.
            animFrames[7][row][6] = x;
            animFrames[7][row][9] = y;
        }
        dialogActive = true;
    }

    private static void showTextMessage(int textId, int unused, short[] frame, int unusedX, int unusedY) {
        showMessage(getString(textId), frame, 0, 0, -1);
    }
}
