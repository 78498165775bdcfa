package com.solsatra.android.GAND.GloftACRE_scr800;

public final class GameScreen extends BaseCanvas implements Input, ScreenAnchors, ScreenLayout, CameraOffsets, Resettable, InputListener, Runnable, Callback
{
    public static int cameraX;
    public static int baseZoom;
    public static int colorA;
    static int focusIdD;
    public static int hitCount2;
    static int hitCount;
    static int boundsX;
    public static int selectedIndex;
    public static int comboCount;

    private static int clipX;
    private static int clipWidth;
    private static boolean clipActive;

    public static int nextState;

    public static int[] pixelBuffer;

    public static int animFrame;

    private static long lastBeat;
    static int cursorX;
    static int cursorY;
    public static int cursorX2;

    public static AdpcmPlayer currentSprite;

    /** Save data buffer */
    public static byte[] saveBuffer;

    private static String[] guildStrings;

    /** Parsed animation frames, indexed by animation id */
    static short[][][] animFrames;

    private static short[][][] animationFrameData;

    /** Write offset into the save buffer */
    private static int bgSpriteId;

    private static void loadAnimation(int animId, boolean loadScene)
    {
        // A non-null entry means this animation was parsed already, so only copyLayer runs. The
        // entry is assigned below, before any record is parsed.
        if (animFrames[animId] != null)
        {
            copyLayer(animId);
            return;
        }
        if (loadScene) loadScene("/7");
        byte[] bytes = loadBytes(animId);
        int frameCount = 0;
        int recordLength;
        // Each record is an 8-byte header followed by a body whose size depends on its type
        for (int i = 0; i < bytes.length; i += recordLength)
        {
            frameCount++;
            int type = bytes[i] & 0xFF;
            i += 8;
            switch (type)
            {
            case 201:
                recordLength = 9;
                break;
            case 202:
                recordLength = 10;
                break;
            case 203:
                recordLength = 14;
                break;
            case 204:
                recordLength = 15;
                break;
            case 205:
                recordLength = 18;
                break;
            case 206:
                recordLength = 12;
                break;
            case 207:
                recordLength = 13;
                break;
            case 208:
                recordLength = 1;
                break;
            case 209:
                recordLength = 20;
                break;
            case 210:
                recordLength = 20;
                break;
            default:
                // An unknown type still counts as a frame with no body, so the scan moves on by
                // the 8 header bytes only.
                recordLength = 0;
                break;
            }
        }
        animationFrameData[animId] = new short[frameCount][];
        animFrames[animId] = new short[frameCount][];
        int pos = 0;
        for (int fi = 0; fi < frameCount; fi++)
        {
            int cmdType = bytes[pos] & 0xFF;
            int len = commandLength(cmdType);
            // Each frame holds len + 5 shorts. The highest index a type writes (18 for types 209
            // and 210) must stay below that length.
            animationFrameData[animId][fi] = new short[len + 5];
            switch (cmdType)
            {
            case 201: // 0xc9
                short[] frame = animationFrameData[animId][fi];
                pos = readShortsFromBytes(bytes, pos, frame);
                frame[5] = readShort(bytes, pos); pos += 2;
                frame[6] = readShort(bytes, pos); pos += 2;
                frame[7] = (short)(bytes[pos++] & 0xFF);
                frame[8] = (short)(bytes[pos++] & 0xFF);
                frame[9] = (short)(bytes[pos++] & 0xFF);
                frame[10] = (short)(bytes[pos++] & 0xFF);
                frame[11] = (short)(bytes[pos++] & 0xFF);
                break;

            case 202: // 0xca
                frame = animationFrameData[animId][fi];
                pos = readShortsFromBytes(bytes, pos, frame);
                frame[5] = readShort(bytes, pos); pos += 2;
                frame[6] = readShort(bytes, pos); pos += 2;
                frame[7] = (short)(bytes[pos++] & 0xFF);
                frame[8] = (short)(bytes[pos++] & 0xFF);
                frame[9] = (short)(bytes[pos++] & 0xFF);
                frame[10] = (short)(bytes[pos++] & 0xFF);
                frame[11] = (short)(bytes[pos++] & 0xFF);
                frame[12] = (short)(bytes[pos++] & 0xFF);
                break;

            case 203: // 0xcb
                frame = animationFrameData[animId][fi];
                pos = readShortsFromBytes(bytes, pos, frame);
                frame[5] = readShort(bytes, pos); pos += 2;
                frame[6] = readShort(bytes, pos); pos += 2;
                frame[7] = (short)(bytes[pos++] & 0xFF);
                frame[8] = (short)(bytes[pos++] & 0xFF);
                frame[9] = (short)(bytes[pos++] & 0xFF);
                frame[10] = (short)(bytes[pos++] & 0xFF);
                frame[11] = (short)(bytes[pos++] & 0xFF);
                frame[12] = (short)(bytes[pos++] & 0xFF);
                frame[13] = (short)(bytes[pos++] & 0xFF);
                frame[14] = (short)(bytes[pos++] & 0xFF);
                frame[15] = (short)(bytes[pos++] & 0xFF);
                frame[16] = (short)(bytes[pos++] & 0xFF);
                break;

            case 204: // 0xcc
                frame = animationFrameData[animId][fi];
                pos = readShortsFromBytes(bytes, pos, frame);
                frame[5] = readShort(bytes, pos); pos += 2;
                frame[6] = readShort(bytes, pos); pos += 2;
                frame[7] = (short)(bytes[pos++] & 0xFF);
                frame[8] = (short)(bytes[pos++] & 0xFF);
                frame[9] = (short)(bytes[pos++] & 0xFF);
                frame[10] = (short)(bytes[pos++] & 0xFF);
                frame[11] = (short)(bytes[pos++] & 0xFF);
                frame[12] = readShort(bytes, pos); pos += 2;
                frame[13] = readShort(bytes, pos); pos += 2;
                frame[14] = readShort(bytes, pos); pos += 2;
                break;

            case 205: // 0xcd
                frame = animationFrameData[animId][fi];
                pos = readShortsFromBytes(bytes, pos, frame);
                frame[5] = (short)(bytes[pos++] & 0xFF);
                frame[6] = (short)(bytes[pos++] & 0xFF);
                frame[7] = (short)(bytes[pos++] & 0xFF);
                frame[8] = (short)(bytes[pos++] & 0xFF);
                frame[9] = (short)(bytes[pos++] & 0xFF);
                frame[10] = (short)(bytes[pos++] & 0xFF);
                frame[11] = (short)(bytes[pos++] & 0xFF);
                frame[12] = (short)(bytes[pos++] & 0xFF);
                frame[13] = readShort(bytes, pos); pos += 2;
                frame[14] = readShort(bytes, pos); pos += 2;
                frame[15] = readShort(bytes, pos); pos += 2;
                frame[16] = readShort(bytes, pos); pos += 2;
                // This field is not taken from the data. It is set to -1, and the two bytes that
                // hold its place are skipped.
                frame[17] = -1;
                pos += 2;
                break;

            case 206: // 0xce
                frame = animationFrameData[animId][fi];
                pos = readShortsFromBytes(bytes, pos, frame);
                frame[5] = (short)(bytes[pos++] & 0xFF);
                frame[6] = readShort(bytes, pos); pos += 2;
                frame[7] = readShort(bytes, pos); pos += 2;
                frame[8] = (short)(bytes[pos++] & 0xFF);
                frame[9] = (short)(bytes[pos++] & 0xFF);
                frame[10] = (short)(bytes[pos++] & 0xFF);
                frame[11] = (short)(bytes[pos++] & 0xFF);
                frame[12] = (short)(bytes[pos++] & 0xFF);
                frame[13] = (short)(bytes[pos++] & 0xFF);
                frame[14] = (short)(bytes[pos++] & 0xFF);
                break;

            case 207: // 0xcf
                frame = animationFrameData[animId][fi];
                pos = readShortsFromBytes(bytes, pos, frame);
                // Type 207 keeps its bytes signed, so these fields range from -128 to 127, unlike
                // the 0 to 255 of the other byte fields.
                frame[5] = (short)bytes[pos++];
                frame[6] = (short)bytes[pos++];
                frame[7] = (short)bytes[pos++];
                frame[8] = (short)bytes[pos++];
                frame[9] = (short)bytes[pos++];
                frame[10] = (short)bytes[pos++];
                frame[11] = (short)bytes[pos++];
                frame[12] = (short)bytes[pos++];
                frame[13] = (short)bytes[pos++];
                frame[14] = (short)bytes[pos++];
                frame[15] = (short)bytes[pos++];
                frame[16] = (short)bytes[pos++];
                frame[17] = (short)bytes[pos++];
                break;

            case 208: // 0xd0
                frame = animationFrameData[animId][fi];
                pos = readShortsFromBytes(bytes, pos, frame);
                frame[5] = (short)(bytes[pos++] & 0xFF);
                break;

            case 209: // 0xd1
                frame = animationFrameData[animId][fi];
                pos = readShortsFromBytes(bytes, pos, frame);
                frame[5] = readShort(bytes, pos); pos += 2;
                frame[6] = readShort(bytes, pos); pos += 2;
                frame[7] = (short)(bytes[pos++] & 0xFF);
                frame[8] = (short)(bytes[pos++] & 0xFF);
                frame[9] = (short)(bytes[pos++] & 0xFF);
                frame[10] = (short)(bytes[pos++] & 0xFF);
                frame[11] = (short)(bytes[pos++] & 0xFF);
                frame[12] = readShort(bytes, pos); pos += 2;
                frame[13] = readShort(bytes, pos); pos += 2;
                frame[14] = readShort(bytes, pos); pos += 2;
                frame[15] = readShort(bytes, pos); pos += 1;
                frame[16] = readShort(bytes, pos); pos += 1;
                frame[17] = readShort(bytes, pos); pos += 1;
                frame[18] = readShort(bytes, pos); pos += 2;
                break;

            case 210: // 0xd2
                frame = animationFrameData[animId][fi];
                pos = readShortsFromBytes(bytes, pos, frame);
                frame[5] = (short)(bytes[pos++] & 0xFF);
                frame[6] = (short)(bytes[pos++] & 0xFF);
                frame[7] = (short)(bytes[pos++] & 0xFF);
                frame[8] = (short)(bytes[pos++] & 0xFF);
                frame[9] = (short)(bytes[pos++] & 0xFF);
                frame[10] = (short)(bytes[pos++] & 0xFF);
                frame[11] = (short)(bytes[pos++] & 0xFF);
                frame[12] = (short)(bytes[pos++] & 0xFF);
                frame[13] = readShort(bytes, pos); pos += 2;
                frame[14] = readShort(bytes, pos); pos += 2;
                frame[15] = readShort(bytes, pos); pos += 2;
                frame[16] = readShort(bytes, pos); pos += 2;
                // As in type 205, this slot is fixed at -1 and its two bytes are skipped.
                frame[17] = -1;
                pos += 2;
                frame[18] = readShort(bytes, pos); pos += 2;
                break;
            }
        }
        copyLayer(animId);
        // This frees only what the loadScene call at the top opened.
        if (loadScene) freeResources();
    }

    /**
     * Set the graphics clip rectangle.
     */
    static final void setClip(Graphics g, int x, int y, int w, int h)
    {
        // While Sprite.clipTarget is set, the clip goes into Sprite's fields and the Graphics clip
        // is left unchanged.
        if (Sprite.clipTarget != null)
        {
            Sprite.clipX = x;
            Sprite.clipY = y;
            Sprite.clipWidth = w;
            Sprite.clipHeight = h;
        }
        else
        {
            g.setClipRect(x, y, w, h);
        }
    }

    /**
     * Forwards the six values to {@link Graphics#fillRectangle}.
     */
    static final void drawPrimitive(Graphics g, int a, int r, int strokeVal,
                                    int x, int y, int w)
    {
        g.fillRectangle(a, r, strokeVal, x, y, w);
    }

    /**
     * Draws an antialiased line in 16.16 fixed point, one pixel per step along the longer axis.
     * Alpha runs linearly from r2 at (x1, y1) to g2 at (x2, y2).
     */
    private static void drawLine(Graphics g, int x1, int y1, int x2, int y2,
                                 int color, int r2, int g2)
    {
        int deltaX = x2 - x1;
        int deltaY = y2 - y1;

        int curX, curY, endX, endY;

        if ((deltaX < 0 ? -deltaX : deltaX) > (deltaY < 0 ? -deltaY : deltaY))
        {
            // Walk along x from the left end point
            if (x2 < x1)
            {
                curX = x2; curY = y2; endX = x1; endY = y1;
                // The alphas swap along with the end points, so each alpha stays with its own end.
                int tmp = r2; r2 = g2; g2 = tmp;
            }
            else
            {
                curX = x1; curY = y1; endX = x2; endY = y2;
            }

            int w = endX - curX;
            int h = endY - curY;

            // This is the slope in 16.16: w = 4 and h = 1 give 65536 / 4 = 16384, a quarter pixel
            // per column. The zero test guards a zero-length line.
            int step = w != 0 ? (h << 16) / w : 0;
            int accum = (curY << 16) + step;
            int rStep = w != 0 ? (g2 - r2 << 16) / w : 0;
            int[] buffer = Sprite.getBuffer(null);
            int rAccum = r2 << 16;
            int x;
            if (curX > g.getClipX())
            {
                x = curX;
            }
            else
            {
                x = g.getClipX();
            }
            if (endX >= g.getClipX() + g.getClipWidth())
            {
                endX = g.getClipX() + g.getClipWidth();
            }
            // When drawing starts at the clip edge, the accumulators advance by the skipped
            // columns. That keeps the visible part where the unclipped line would be.
            int skipped = x - curX;
            accum += step * skipped;
            rAccum += skipped * rStep;
            int rowEnd = g.getClipY() + g.getClipHeight();
            int rowStart = g.getClipY();
            boolean plotted = false;
            for (; x < endX; x++)
            {
                int row = accum >> 16;
                if (row >= rowStart && row < rowEnd)
                {
                    plotted = true;
                    // Coverage (0 to 255) times rAccum, masked to the top byte, gives coverage *
                    // alpha / 256; for example, 255 and 255 give 254. color is ORed in afterwards,
                    // so only its low 24 bits should be set.
                    int frac = accum & 0xFFFF;
                    // Split the coverage between the two neighbouring pixels
                    buffer[0] = ((0xFFFF - frac) >> 8) * rAccum & 0xFF000000 | color;
                    buffer[1] = (frac >> 8) * rAccum & 0xFF000000 | color;
                    drawPixelsTransformed(g, buffer, 0, 1, x, row, 1, 2,
                                          true, true, 0, -1, true);
                    accum += step;
                    rAccum += rStep;
                }
                else
                {
                    accum += step;
                    rAccum += rStep;
                    // A straight line that leaves the clip band after entering it cannot come
                    // back, so the walk stops.
                    if (plotted) break;
                }
            }
        }
        else
        {
            // Walk along y from the upper end point
            if (y2 < y1)
            {
                curX = x2; curY = y2; endX = x1; endY = y1;
                int tmp = r2; r2 = g2; g2 = tmp;
            }
            else
            {
                curX = x1; curY = y1; endX = x2; endY = y2;
            }

            int w = endX - curX;
            int h = endY - curY;

            int step = h != 0 ? (w << 16) / h : 0;
            int accum = (curX << 16) + step;
            int rStep = h != 0 ? (g2 - r2 << 16) / h : 0;
            int rAccum = r2 << 16;
            int[] buffer = Sprite.scanBuffer;
            int y;
            if (curY > g.getClipY())
            {
                y = curY;
            }
            else
            {
                y = g.getClipY();
            }
            if (endY >= g.getClipY() + g.getClipHeight())
            {
                endY = g.getClipY() + g.getClipHeight();
            }
            int skipped = y - curY;
            accum += step * skipped;
            rAccum += skipped * rStep;
            int colEnd = g.getClipX() + g.getClipWidth();
            int colStart = g.getClipX();
            boolean plotted = false;
            for (; y < endY; y++)
            {
                int col = accum >> 16;
                if (col >= colStart && col < colEnd)
                {
                    plotted = true;
                    int frac = accum & 0xFFFF;
                    buffer[0] = ((0xFFFF - frac) >> 8) * rAccum & 0xFF000000 | color;
                    buffer[1] = (frac >> 8) * rAccum & 0xFF000000 | color;
                    drawPixelsTransformed(g, buffer, 0, 2, col, y, 2, 1,
                                          true, true, 0, -1, true);
                    accum += step;
                    rAccum += rStep;
                }
                else
                {
                    accum += step;
                    rAccum += rStep;
                    if (plotted) break;
                }
            }
        }
    }

    /**
     * Save entity state to save buffer.
     * The fields written are chosen by the flags of the entity's state.
     */
    public static void saveEntityState(GameObject entity)
    {
        if (!entity.isFlagOne(8192)
            && !entity.isFlagOne(2097152)
            && entity != GameObject.nullObject
            && entity.nextState >= 0)
        {
            // The blocks are written in the order 2, 16, 4, 8, 64, 256, 32, 128, not by bit value,
            // and whatever reads the buffer back must follow the same order and sizes. For
            // example, flags 2 | 4 write 4 + 8 = 12 bytes. bgSpriteId moves past every byte
            // written and is not checked against the length of saveBuffer.
            short flags = Resettable.stateFlags[entity.nextState];
            if ((flags & 2) != 0)
            {
                writeShort(saveBuffer, bgSpriteId, (short)entity.cursorX);
                bgSpriteId += 2;
                writeShort(saveBuffer, bgSpriteId, (short)entity.cursorY);
                bgSpriteId += 2;
            }
            if ((flags & 16) != 0)
            {
                writeInt(saveBuffer, bgSpriteId, entity.animFrame);
                bgSpriteId += 4;
                writeInt(saveBuffer, bgSpriteId, entity.cursorX2);
                bgSpriteId += 4;
            }
            if ((flags & 4) != 0)
            {
                // Only bits 8 to 23 survive, because the shift drops the low 8 bits and the cast
                // keeps 16.
                writeShort(saveBuffer, bgSpriteId, (short)(entity.boundsX >> 8));
                bgSpriteId += 2;
                writeShort(saveBuffer, bgSpriteId, (short)(entity.selectedIndex >> 8));
                bgSpriteId += 2;
                writeShort(saveBuffer, bgSpriteId, (short)(entity.focusIdD >> 8));
                bgSpriteId += 2;
                writeShort(saveBuffer, bgSpriteId, (short)(entity.hitCount >> 8));
                bgSpriteId += 2;
            }
            if ((flags & 8) != 0 && entity.pixelBuffer != null)
            {
                // The array length is not stored, so the reader must already know it. Each entry
                // takes 4 bytes.
                for (int i = 0; i < entity.pixelBuffer.length; i++)
                {
                    writeInt(saveBuffer, bgSpriteId, entity.pixelBuffer[i]);
                    bgSpriteId += 4;
                }
            }
            if ((flags & 64) != 0)
            {
                // currentSprite must be non-null whenever flag 64 is set.
                writeShort(saveBuffer, bgSpriteId, (short)entity.findFirstSetFlag());
                bgSpriteId += 2;
                writeShort(saveBuffer, bgSpriteId, (short)entity.currentSprite.frameIndex);
                bgSpriteId += 2;
                writeInt(saveBuffer, bgSpriteId, entity.comboCount);
                bgSpriteId += 4;
            }
            if ((flags & 256) != 0)
            {
                writeShort(saveBuffer, bgSpriteId, (short)entity.findFirstSetFlag());
                bgSpriteId += 2;
            }
            if ((flags & 32) != 0)
            {
                // Only bits 16 to 31 of cameraX are kept.
                writeShort(saveBuffer, bgSpriteId, (short)(entity.cameraX >> 16));
                bgSpriteId += 2;
                writeShort(saveBuffer, bgSpriteId, (short)entity.baseZoom);
                bgSpriteId += 2;
                // The value is cut to 16 bits and sign-extended before it is written as 4 bytes.
                writeInt(saveBuffer, bgSpriteId, (short)entity.hitCount2);
                bgSpriteId += 4;
                writeInt(saveBuffer, bgSpriteId, (short)entity.colorA);
                bgSpriteId += 4;
            }
            if ((flags & 128) != 0)
            {
                // This writes a single byte, 1 or 0.
                saveBuffer[bgSpriteId++] = (byte)(entity.hasValidEntry() ? 1 : 0);
            }
        }
    }

    /**
     * Load a string table from a resource file.
     */
    private static void loadStringTable(String resource, int index)
    {
        loadScene(resource);
        readAvailable(10);
        readByte();
        // The table needs at least one entry, because with textCount 0 the read of
        // textOffsets[textCount - 1] throws.
        int textCount = readInt();
        StringBuffer sb = new StringBuffer();
        sb.append("LoadGuildString textCount=").append(textCount);
        guildStrings = new String[textCount];
        int[] textOffsets = new int[textCount];
        for (int i = 0; i < textCount; i++)
        {
            // Offsets are cumulative end positions, so the last one equals the total text size.
            textOffsets[i] = readInt();
        }
        int totalBytes = textOffsets[textCount - 1];
        byte[] textData = new byte[totalBytes];
        readFully(textData, 0, totalBytes);
        // All text bytes are in memory before the resource is freed, and decoding happens only
        // afterwards.
        freeResources();
        for (int i = 0; i < textCount; i++)
        {
            // A failed decode stops the loop and leaves the remaining entries null.
            try
            {
                if (i == 0)
                {
                    guildStrings[i] = new String(textData, 0, textOffsets[i], "UTF-8");
                }
                else
                {
                    // String i spans from the previous end to its own end: offsets {3, 7} give
                    // bytes 0 to 2 and 3 to 6.
                    int start = textOffsets[i - 1];
                    int len = textOffsets[i] - textOffsets[i - 1];
                    guildStrings[i] = new String(textData, start, len, "UTF-8");
                }
            }
            catch (Exception ex) { break; }
        }
    }

    /**
     * Draw text at a position offset from the given frame data.
     *
     * @param text   Text content
     * @param a      Frame data
     * @param x      X coordinate
     * @param y      Y coordinate
     * @param width  Value used instead of a[8] when not negative
     */
    private static void drawSprite2(String text, short[] a, int x, int y, int width)
    {
        // a must hold at least 15 entries, since a[12] to a[14] are read here.
        int[] offset = computeOffset(a[12], a[13], a[14], x, y);
        int screenX = offset[0];
        int screenY = offset[1];
        short t = a[9];
        screenX += a[2];
        screenY += a[3];
        int alpha = width < 0 ? a[8] : width;
        drawTextAligned(text, screenX, screenY, a[5], a[6], a[10], t, alpha);
    }
}
