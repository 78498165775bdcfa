package com.solsatra.android.GAND.GloftACRE_scr800;
import java.io.IOException;
import java.io.InputStream;

public final class GameScreen extends BaseCanvas
        implements Callback, Input, InputListener, CameraOffsets, Resettable, ScreenLayout, ScreenAnchors, Runnable {

    public static int currentState;

    private static int lastMenuIndex;

    private static boolean screenDirty;

    public static int frameCounter;

    public static int[] pixelBuffer;

    private static int[] entryStats;

    public static boolean effectsOn;

    public static boolean musicOn;

    private static int tileCols;

    private static byte[] mapData;

    private static byte[][][] animFrames2;

    private static short[] scriptTimers;

    private static short[] spriteState;

    private static int[][] scriptOffsets;

    private static int lastEffectValue;

    private static int dialogIndex;

    private static int dialogCount;

    private static int iconSet;

    private static int clipX2;

    private static int clipY;

    private static int clipW;

    private static int clipH;

    public static GameGraphics graphics = null;

    static int visibleElements;

    static int[][] elementParams;

    private static int visibleBaseElements;

    private static String[] levelStrings;

    public static int elapsedTime;

    public static int comboCount;

    public static int failCount;

    public static int hitCount;

    public static int bonusCount;

    static short[][][] animFrames;

    static SpriteSheet[] spriteTable;

    private static AdpcmPlayer[] menuItems;

    private static int skippedElement;

    private static int[] rowHeights;

    private static int pendingKey;

    private static boolean hudDrawn;

    private static boolean isShopDirty;

    static boolean optionEnabled;

    static int chapter;

    static int stage;

    static boolean statsVisible;

    static int selectedEntry;

    private static int progressPercent;

    private static int rateFactor;

    private static byte progressState;

    private static int stageProgress;

    private static boolean progressActive;

    private static String[] dialogTexts;

    private static int[] lineSpeakers;

    private static int[] lineSides;

    private static int[] boxOffsets;

    private static int[] boxTimers;

    private static int[][] effectSlots;

    private static int effectLock;

    private static GameObject player;

    // Splits the packed script data into one byte array per entry; each copy ends with
    // the offset of its command body as two little-endian bytes.
    private static void loadLevelData(byte[] data) {
        if (data == null) return;
        short levelCount = (short) data[0];
        animFrames2 = new byte[levelCount][][];
        scriptTimers = new short[levelCount];
        scriptOffsets = new int[levelCount][];

        int pos = 0 + 1;
        for (int i = 0; i < levelCount; i++) {
            scriptTimers[i] = (short)((data[pos] & 0xFF) + ((data[pos+1] & 0xFF) << 8));
            pos += 2;
            // Counts are read as signed bytes, so an entry count of 128 or more comes out negative
            // and the array allocation throws.
            byte entryCount = data[pos];
            animFrames2[i] = new byte[entryCount][];
            scriptOffsets[i] = new int[entryCount];
            // Skips the entry-count byte and the two bytes after it.
            pos = pos + 1 + 2;

            for (int j = 0; j < entryCount; j++) {
                byte type = data[pos];
                // Every entry has a type byte and one more header byte; types 2 and 3 carry two
                // extra header bytes before the command count.
                int bodyStart = pos + 1 + 1;
                switch (type) {
                    case 2: bodyStart += 2; break;
                    case 3: bodyStart += 2; break;
                    default: break;
                }

                short cmdCount = (short)((data[bodyStart] & 0xFF) + ((data[bodyStart+1] & 0xFF) << 8));
                bodyStart += 2;
                int ptr = bodyStart;

                for (int k = 0; k < cmdCount; k++) {
                    ptr += 2;
                    // Each command starts with two bytes that are skipped, then a byte giving how
                    // many opcodes follow.
                    byte cmdSize = data[ptr];
                    ptr++;
                    for (int m = 0; m < cmdSize; m++) {
                        byte cmd = data[ptr++];
                        // Bytes are signed, so only opcodes 100 to 127 take this branch; their
                        // argument size comes from commandArgSize.
                        if (cmd >= 100) {
                            ptr += commandArgSize(cmd);
                        } else {
                            switch (cmd) {
                                case 99: ptr += 8; break;
                                case 22: ptr += 2; break;
                                case 25: ptr += 2; break;
                                case 23: case 24: case 43: case 44: ptr += 4; break;
                                case 11: case 12: case 21: case 31: case 41: ptr += 4; break;
                                case 42: case 32: ptr += 1; break;
                                case 37: case 38: case 39:
                                    // (cmd - 34) % 3 + 1 doubled gives 2, 4 or 6 argument bytes
                                    // for opcodes 37, 38 and 39.
                                    ptr += ((((cmd - 34) % 3) + 1) << 1);
                                    break;
                                case 34: case 35: case 36:
                                    // Opcodes 34, 35 and 36 take 2, 4 or 6 bytes by the same
                                    // formula, plus two more bytes: 4, 6 or 8 in all.
                                    ptr += (((cmd - 34) % 3) + 1) << 1;
                                    ptr += 2;
                                    break;
                                // Any opcode not listed takes no argument bytes; a size added here
                                // must also be added here or every later entry is split at the
                                // wrong place.
                                default: break;
                            }
                        }
                    }
                }

                int length = ptr - pos;
                animFrames2[i][j] = new byte[length + 2];
                // The offset counts from the entry's first byte and points past the command count.
                // Only its low 16 bits are kept in the two trailing bytes.
                scriptOffsets[i][j] = bodyStart - pos;
                System.arraycopy(data, pos, animFrames2[i][j], 0, length);
                animFrames2[i][j][length] = (byte) scriptOffsets[i][j];
                animFrames2[i][j][length + 1] = (byte)(scriptOffsets[i][j] >> 8);
                // The next entry begins right where this one's last command ended.
                pos = ptr;
            }
        }
        spriteState = new short[levelCount];
        resetState();
    }

    // Adds src * out / 64 to each channel of out, clamped to 255.
    private static final void blendAdditive(
            int[] src, int offset, int skip, int pitch,
            int[] out, int row, int rowStep, int rowEnd, int lastColumn, int step, int alpha) {

        // Only the low 8 bits of alpha are used, and every output pixel gets that alpha.
        int alphaBits = (alpha & 0xFF) << 24;
        int outIndex = 0;

        // The loop ends only when row equals rowEnd exactly, so rowEnd must be reachable from row
        // in steps of rowStep.
        while (row != rowEnd) {
            int idx = offset + skip;
            // Each row writes lastColumn + 1 pixels. out is filled contiguously from index 0,
            // whatever pitch is; step may be negative to read a row backwards.
            for (int i = lastColumn; i >= 0; i--) {
                int c1 = src[idx];
                int c0 = out[outIndex];

                int g2 = (c1 >> 8) & 0xFF;
                int b2 = c1 & 0xFF;
                int r0 = (c0 >> 16) & 0xFF;
                int g0 = (c0 >> 8) & 0xFF;
                int b0 = c0 & 0xFF;

                // Each channel adds src * out / 64 to out. Example: src red 128, out red 100 gives
                // 200 + 100 = 300, which is clamped to 255; src green 32, out green 64 gives 32 +
                // 64 = 96.
                int r = (((c1 >> 16) & 0xFF) * r0 >> 6) + r0;
                if (r > 255) r = 255;

                int g = (g2 * g0 >> 6) + g0;
                if (g > 255) g = 255;

                int b = (b2 * b0 >> 6) + b0;
                if (b > 255) b = 255;

                out[outIndex] = b | ((r << 16) | alphaBits | (g << 8));

                idx += step;
                outIndex++;
            }
            row += rowStep;
            offset += pitch;
        }
    }

    // Colour dodge: out * 256 / (255 - src) per channel, clamped to 255.
    private static final void blendMode(
            int[] src, int offset, int skip, int pitch,
            int[] out, int row, int rowStep, int rowEnd, int lastColumn, int step, int alpha) {

        int outIndex = 0;

        while (row != rowEnd) {
            int idx = offset + skip;
            for (int i = lastColumn; i >= 0; i--) {
                int c0 = out[outIndex];
                int c1 = src[idx];

                int r0 = (c0 >> 16) & 0xFF;
                int g0 = (c0 >> 8) & 0xFF;
                int b0 = c0 & 0xFF;

                int r1 = (c1 >> 16) & 0xFF;
                int g1 = (c1 >> 8) & 0xFF;
                int b1 = c1 & 0xFF;

                int r;
                // A source channel of 255 would divide by zero, so it maps straight to 255.
                if (r1 == 255) {
                    r = 255;
                } else {
                    // Example: out 100 with src 55 gives 25600 / 200 = 128; with src 155 it gives
                    // 256, which is clamped to 255.
                    r = (r0 << 8) / (255 - r1);
                    if (r > 255) r = 255;
                }

                int g;
                if (g1 == 255) {
                    g = 255;
                } else {
                    g = (g0 << 8) / (255 - g1);
                    if (g > 255) g = 255;
                }

                int b;
                if (b1 == 255) {
                    b = 255;
                } else {
                    b = (b0 << 8) / (255 - b1);
                    if (b > 255) b = 255;
                }

                out[outIndex] = b | (alpha << 24 | r << 16 | g << 8);

                idx += step;
                outIndex++;
            }
            row += rowStep;
            offset += pitch;
        }
    }

    private static void drawSpriteAt(short[] ss, int x, int y) {
        short spriteId = ss[5];
        short frameId  = ss[6];
        short menuId   = ss[17];

        SpriteSheet s = spriteTable[spriteId];
        if (s != null) {
            // The x and y arguments are replaced by the offset from ss[14..16].
            int[] pos = computeOffset(ss[14], ss[15], ss[16], 0, 0);
            x = pos[0]; y = pos[1];
            int palette = s.getPalette();
            // When ss[9] is 1, palette ss[8] is used for this draw only; the sheet's palette is
            // restored afterwards.
            if (ss[9] == 1) s.setPalette(ss[8]);

            // A frame id of 255 draws nothing. When ss[17] names a player whose frameId is set,
            // that player is positioned and flushed instead of painting a frame.
            if (menuId < 0 || menuItems[menuId].frameId < 0) {
                if (frameId != 255) {
                    s.paintFrame(graphics, frameId, x + ss[2], y + ss[3], 0, 0, 0);
                }
            } else {
                menuItems[menuId].offsetX = x + ss[2];
                menuItems[menuId].offsetY = y + ss[3];
                menuItems[menuId].flush();
            }
            s.setPalette(palette);
        }
    }

    static final int getEffectiveValue() {
        final int val = elementParams[13][1];
        // A value of 100 in slot 1 means the real value is in slot 3.
        return val == 100 ? elementParams[13][3] : val;
    }

    static final int getEffectiveValue2() {
        final int val = elementParams[13][1];
        // Same rule as getEffectiveValue, but slot 4 holds the value.
        return val == 100 ? elementParams[13][4] : val;
    }

    static final int getCanvasValue(GameGraphics g) {
        // While drawing goes to the off-screen buffer, that buffer's clip takes the place of the
        // graphics clip.
        if (SpriteSheet.targetBuffer != null) return SpriteSheet.targetClipWidth;
        return g.getClipWidth();
    }

    // Little-endian 16-bit value.
    private static int readShort(InputStream is) throws IOException {
        // The first byte read is the low byte: 0x34 then 0x12 gives 0x1234.
        return readByte(is) & 0xFF | (readByte(is) & 0xFF) << 8;
    }

    static int readInt(byte[] buf, int pos) { return buf[pos++] & 0xFF | (buf[pos++] & 0xFF) << 8 | (buf[pos++] & 0xFF) << 16 | (buf[pos++] & 0xFF) << 24; }

    /**
     * Writes four bytes, low byte first, and returns the position just after them.
     */
    static int writeInt(byte[] buf, int pos, int val) { buf[pos++] = (byte) val; buf[pos++] = (byte)(val >>> 8); buf[pos++] = (byte)(val >>> 16); buf[pos++] = (byte)(val >>> 24); return pos; }

    private static void copyFramesAt(int src, int count, int offset) {
        copyFrames(src, count, offset, 0);
    }

    public static void playSoundWithVolume(int ch, int sndId, boolean loop) {
        // soundTable has three ints per sound. A negative first int means there is no sound to
        // play.
        if (InputListener.soundTable[sndId * 3] < 0) return;
        try {
            if (effectsOn) {
                if (ch == 1) hudDrawn = true;
                // A looping sound passes 0 and a one-shot passes 1. The third table int is passed
                // along and also stored for this channel.
                AdpcmPlayer.queuePlay(ch, InputListener.soundTable[sndId * 3], loop ? 0 : 1, 100, InputListener.soundTable[sndId * 3 + 2]);
                rowHeights[ch] = InputListener.soundTable[sndId * 3 + 2];
            }
        } catch (Exception e) {
            try { AdpcmPlayer.playResource("/19", InputListener.soundTable[sndId * 3], true); closePack(); } catch (Exception ex) { }
        }
    }

    private static void playSound(int sndId, boolean force) {
        int mode = force ? 0 : 1;
        if (InputListener.soundTable[sndId * 3] >= 0) {
            try {
                if (musicOn) AdpcmPlayer.queuePlay(0, InputListener.soundTable[sndId * 3], mode, 100, InputListener.soundTable[sndId * 3 + 2]);
            } catch (Exception e) { }
        }
        // pendingKey and isShopDirty are updated even when no sound was played.
        pendingKey = force ? sndId : -1;
        isShopDirty = force;
    }

    static final void drawLine(GameGraphics g, int x1, int y1, int x2, int y2) {
        // Drawing to the buffer forces the current colour opaque.
        if (SpriteSheet.targetBuffer != null) {
            SpriteSheet.drawLineToBuffer(SpriteSheet.targetBuffer, SpriteSheet.targetWidth, SpriteSheet.targetHeight,
                    SpriteSheet.targetStride, x1, y1, x2, y2, 0xFF000000 | g.getColor());
        } else {
            g.drawLine(x1, y1, x2, y2);
        }
    }

    static final void fillTriangle(GameGraphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    public static void setPlayer(GameObject player) {
        GameScreen.player = player;
    }

    // Reads a string table from a pack entry: a count, the end offset of each string, then the UTF-8 bytes.
    private static void loadLevelStrings(String packName, int entry) {
        openPack(packName);
        seekPackEntry(entry);
        levelStrings = null;
        readPackHeader();
        int textCount = readPackInt();
        new StringBuffer().append("LoadLevelString textCount=").append(textCount);
        levelStrings = new String[textCount];
        int[] ends = new int[textCount];
        for (int i = 0; i < textCount; i++) {
            ends[i] = readPackInt();
        }
        // ends holds cumulative end offsets, so the last one is the total byte count; textCount
        // must be at least 1.
        int total = ends[textCount - 1];
        byte[] bytes = new byte[total];
        readPackBytes(bytes, 0, total);
        // The pack is closed before decoding, and only the buffered bytes are used.
        closePack();
        int i = 0;
        while (i < textCount) {
            try {
                if (i == 0) {
                    levelStrings[i] = new String(bytes, 0, ends[i], "UTF-8");
                } else {
                    levelStrings[i] = new String(bytes, ends[i - 1], ends[i] - ends[i - 1], "UTF-8");
                }
                i++;
                continue;
            } catch (Exception e) {}
            // A decoding failure stops the loop and leaves the remaining strings null.
            break;
        }
    }

    // Each dialog line starts with two digit codes followed by its text.
    public static boolean loadDialogFromTable(int context, int table, int first, int last) {
        boolean loaded;
        if (first == -1) {
            loaded = false;
        } else {
            // When last < first, only one line is loaded. Example: first 10, last 12 loads 3
            // lines.
            dialogCount = (last < first ? first : last) - first + 1;
            for (int i = 0; i < dialogCount; i++) {
                String s = getTableString(table, first + i);
                // Each string needs at least two leading characters. Example: "12Hi" gives speaker
                // 1, side 2, text "Hi".
                lineSpeakers[i] = s.charAt(0) - 48;
                lineSides[i] = s.charAt(1) - 48;
                dialogTexts[i] = s.substring(2, s.length()).trim();
            }
            dialogIndex = 0;
            for (int i = 0; i < 2; i++) {
                boxTimers[i] = 0;
                boxOffsets[i] = 0;
            }
            loaded = true;
        }
        return loaded;
    }

    static final int getClipHeight(GameGraphics g) {
        return SpriteSheet.targetBuffer != null ? SpriteSheet.targetClipHeight : g.getClipHeight();
    }

    // Negative text ids stand for values that are formatted at draw time.
    private static void drawElements(int count, int screen, int first) {
        for (int i = 0; i < count; i++) {
            int index = i + first;
            short palette = -1;
            short textId = animFrames[screen][index][18];
            String text = "";
            if (textId > -1) {
                text = getString(textId);
                palette = -1;
            } else {
                switch (textId) {
                    case -14:
                        {
                            // Each fail below six adds 500 and each fail above six takes off 500,
                            // with a floor of -2500. Example: 2 fails give 2000, and 11 or more
                            // give -2500.
                            int failBonus = (6 - failCount) * 500;
                            if (failBonus < -2500) {
                                failBonus = -2500;
                            }
                            // Time costs one point per second, capped at 1000 seconds.
                            int seconds = elapsedTime / 1000;
                            if (seconds > 1000) {
                                seconds = 1000;
                            }
                            int score = failBonus + (comboCount * 100 + bonusCount * 100 + hitCount * 15 - seconds);
                            // The clamp keeps the score at four digits, so substring(1, 4) below
                            // cannot fail.
                            if (score < 1000) {
                                score = 1000;
                            } else if (score > 9999) {
                                score = 9999;
                            }
                            text = new StringBuffer().append(score).append("").toString();
                            if (getString(122) != null && score >= 1000) {
                                // String 122 is inserted after the first digit; 2345 becomes "2",
                                // string 122, "345".
                                text = new StringBuffer().append(text.substring(0, 1)).append(getString(122))
                                        .append(text.substring(1, 4)).toString();
                                palette = -1;
                                break;
                            }
                            palette = -1;
                            break;
                        }
                    case -13:
                        {
                            // Minutes are not capped, so they can run past two digits. Example:
                            // 125000 ms shows "02:05".
                            int minutes = elapsedTime / 60 / 1000;
                            int seconds = elapsedTime / 1000 % 60;
                            text = new StringBuffer().append(minutes < 10 ? "0" : "").append(minutes).append(":")
                                    .append(seconds < 10 ? "0" : "").append(seconds).toString();
                            palette = -1;
                            break;
                        }
                    case -12:
                        text = new StringBuffer().append(hitCount).append("").toString();
                        palette = -1;
                        break;
                    case -11:
                        text = new StringBuffer().append(comboCount).append("").toString();
                        palette = -1;
                        break;
                    case -10:
                        text = new StringBuffer().append(failCount).append("").toString();
                        palette = -1;
                        break;
                    case -9:
                        text = new StringBuffer().append(bonusCount).append("").toString();
                        palette = -1;
                        break;
                    case -8:
                        // progressState is a byte. Values 0 to 100 show a percentage; 105 and 110
                        // show fixed strings and clear progressActive; any other value leaves the
                        // text empty.
                        if (progressState >= 0 && progressState <= 100) {
                            progressActive = true;
                            text = new StringBuffer().append(getString(149)).append(" ").append(progressState)
                                    .append(getString(141)).toString();
                            palette = -1;
                            break;
                        }
                        if (progressState == 105) {
                            progressActive = false;
                            text = getString(150);
                            palette = -1;
                            break;
                        }
                        if (progressState == 110) {
                            progressActive = false;
                            text = getString(151);
                            palette = -1;
                        }
                        break;
                    case -7:
                        // stageGoals holds four values per stage; the third one, minus
                        // stageProgress, is shown as the amount left.
                        text = new StringBuffer().append(CameraOffsets.stageGoals[chapter][(stage << 2) + 2] - stageProgress)
                                .append(" ").append(getString(139)).toString();
                        palette = -1;
                        break;
                    case -6:
                        {
                            // frameCounter % 23 / 4 runs 0 to 5 and picks one of six palettes.
                            // Math.abs guards against a negative frameCounter. Example:
                            // frameCounter 9 gives phase 2 and palette 6.
                            int phase = Math.abs(frameCounter % 23 / 4);
                            palette = (short) (new byte[]{0, 5, 6, 1, 5, 6})[phase];
                            // Only states 24 and 25 give this element text; in any other state it
                            // stays empty.
                            if (currentState == 24) {
                                text = !optionEnabled ? getString(145) : getString(146);
                            }
                            if (currentState == 25) {
                                text = getString(147);
                            }
                            break;
                        }
                    case -5:
                        text = getString(CameraOffsets.stageTitleIds[chapter][stage]);
                        palette = -1;
                        break;
                    case -4:
                        // entryStats holds four ints per entry. A nonzero first int marks the
                        // entry as present, and the third int is the value compared with
                        // levelThresholds.
                        if (statsVisible && entryStats != null && entryStats[selectedEntry << 2] != 0) {
                            int value = entryStats[(selectedEntry << 2) + 2];
                            int[] info = computeLevelInfo(value);
                            if (info[0] < CameraOffsets.levelThresholds.length - 1) {
                                // When the ratio info[2] * 100 / info[1] is 0, the distance is
                                // shown unscaled so the division below cannot be by zero.
                                if (info[2] * 100 / info[1] != 0) {
                                    text = new StringBuffer()
                                            .append((CameraOffsets.levelThresholds[info[0] + 1] - value)
                                                    * (rateFactor * 100 / (info[2] * 100 / info[1])) / 100)
                                            .append(getString(142)).append(info[0] + 2).toString();
                                    palette = -1;
                                    break;
                                }
                                text = new StringBuffer().append(CameraOffsets.levelThresholds[info[0] + 1] - value)
                                        .append(getString(142)).append(info[0] + 2).toString();
                                palette = -1;
                                break;
                            }
                            // At the last threshold there is no next level, so string 144 is
                            // shown.
                            text = getString(144);
                            palette = -1;
                        }
                        break;
                    case -3:
                        text = new StringBuffer().append(progressPercent).append(getString(141)).toString();
                        palette = -1;
                        break;
                    case -2:
                        text = getString(CameraOffsets.chapterTextIds[chapter] + 1);
                        palette = -1;
                        break;
                    case -1:
                        text = getString(CameraOffsets.chapterTextIds[chapter]);
                        palette = -1;
                        break;
                    default:
                        break;
                }
            }
            // skippedElement is compared with the position within this call, not with the absolute
            // element index.
            if (skippedElement != i) {
                int length = animFrames[screen][index].length;
                // The element is copied so the palette override does not change the shared
                // animFrames data.
                short[] element = new short[length];
                for (int k = 0; k < length; k++) {
                    element[k] = animFrames[screen][index][k];
                }
                if (palette > -1) {
                    element[8] = palette;
                }
                // Text id -1 draws an animated icon from sprite sheet 9 instead of text; the
                // animation is picked by iconSet plus chapter.
                if (textId == -1) {
                    int iconOffset = 0;
                    switch (iconSet) {
                        case 0:
                            iconOffset = 0;
                            break;
                        case 1:
                            iconOffset = 6;
                            break;
                        case 2:
                            iconOffset = 3;
                            break;
                        case 3:
                            iconOffset = 12;
                            break;
                        case 4:
                            iconOffset = 9;
                            break;
                        case 5:
                            iconOffset = 15;
                            break;
                        default:
                            break;
                    }
                    int anim = iconOffset + chapter;
                    int centerX = element[2] + element[5] / 2;
                    int centerY = element[3] + element[6] / 2;
                    int frameCount = spriteTable[9].getAnimFrameCount(anim);
                    // A zero frame count would make the modulo divide by zero, so nothing is
                    // drawn.
                    if (frameCount != 0) {
                        int frame = frameCounter % frameCount;
                        spriteTable[9].paintAnimFrame(graphics, anim, frame, centerX, centerY, 0, 0, 0);
                    }
                } else {
                    drawElementText(text, element, 0, 0, element[8]);
                }
            }
        }
    }

    // The position arguments are ignored; the clip always starts at the origin.
    static final void setClip(int x, int y, int clipW, int clipH) {
        clipX2 = 0;
        clipY = 0;
        GameScreen.clipW = clipW;
        GameScreen.clipH = clipH;
    }

    private static void releaseEffectSlots(int owner, boolean keepResult) {
        // While effectLock is positive, no slot is released.
        if (effectLock <= 0) {
            for (int i = 0; i < 20; i++) {
                if (effectSlots[i][8] == owner) {
                    // releaseEffect is called only for type-2 slots when keepResult is set. A
                    // non-positive result is stored as -1.
                    if (effectSlots[i][1] == 2 && keepResult && (lastEffectValue = releaseEffect(effectSlots[i][0])) <= 0) {
                        lastEffectValue = -1;
                    }
                    effectSlots[i][0] = -1;
                    effectSlots[i][8] = -1;
                }
            }
        }
    }

    static final void fillRect(GameGraphics g, int x, int y, int w, int h) {
        if (SpriteSheet.targetBuffer != null) {
            SpriteSheet.fillRectToBuffer(SpriteSheet.targetBuffer, SpriteSheet.targetWidth, SpriteSheet.targetHeight,
                    SpriteSheet.targetStride, x, y, w, h, 0xFF000000 | g.getColor());
        } else {
            g.fillRect(x, y, w, h);
        }
    }

    static final int getClipY(GameGraphics g) {
        return SpriteSheet.targetBuffer != null ? SpriteSheet.targetClipY : g.getClipY();
    }

    // Elements 0-4 are also tracked in a separate mask.
    static final void showElement(int element, boolean flag) {
        // element is taken modulo 32 by the shift, so 32 marks the same bit as 0.
        visibleElements |= 1 << element;
        if ((1 << element & 0x1f) != 0) {
            visibleBaseElements |= 1 << element;
        }
    }

    static final void drawRect(GameGraphics g, int x, int y, int w, int h) {
        if (SpriteSheet.targetBuffer != null) {
            SpriteSheet.drawRectToBuffer(SpriteSheet.targetBuffer, SpriteSheet.targetWidth, SpriteSheet.targetHeight,
                    SpriteSheet.targetStride, x, y, w, h, 0xFF000000 | g.getColor());
        } else {
            g.drawRect(x, y, w, h);
        }
    }

    private static boolean loadDialog(int context, int first, int last) {
        boolean loaded;
        if (first == -1) {
            loaded = false;
        } else {
            // Same line format and count rule as loadDialogFromTable, but the lines are read with
            // getString.
            dialogCount = (last < first ? first : last) - first + 1;
            for (int i = 0; i < dialogCount; i++) {
                String s = getString(first + i);
                lineSpeakers[i] = s.charAt(0) - 48;
                lineSides[i] = s.charAt(1) - 48;
                dialogTexts[i] = s.substring(2, s.length()).trim();
            }
            dialogIndex = 0;
            for (int i = 0; i < 2; i++) {
                boxTimers[i] = 0;
                boxOffsets[i] = 0;
            }
            loaded = true;
        }
        return loaded;
    }

    static final int getClipX(GameGraphics g) {
        return SpriteSheet.targetBuffer != null ? SpriteSheet.targetClipX : g.getClipX();
    }

    public static void setTileAt(int x, int y, int tile) {
        int off = tileCols * y + x;
        // x is not checked against tileCols, so an x past the end of a row writes into a later
        // row.
        if (off < mapData.length && x >= 0 && y >= 0) {
            mapData[off] = (byte) tile;
        }
    }

    // Element 0 is not hidden while its state is 3; otherwise its state is raised to at least 2.
    static final void hideElement(int element, boolean flag) {
        // Element 0 is hidden only when elementParams[0][3] is 3. In any other state it stays
        // visible, and a state below 2 is raised to 2.
        if (element == 0 && elementParams[0][3] != 3) {
            if (elementParams[0][3] < 2) {
                elementParams[0][3] = 2;
            }
        } else {
            visibleElements &= ~(1 << element);
            if ((1 << element & 0x1f) != 0) {
                visibleBaseElements &= ~(1 << element);
            }
        }
    }
}
