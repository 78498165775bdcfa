package com.solsatra.android.GAND.GloftACRE_scr800;
import java.io.InputStream;

/**
 * Every field and helper here is static, so all callers share one set of class-wide state.
 */
public final class GameScreen extends BaseCanvas implements Callback, CameraOffsets, Input, InputListener, Resettable, ScreenLayout, ScreenAnchors, Runnable
{
    public static int currentState;
    private static byte[] spriteFlags;
    private static short[] menuItemIds;
    private static int pendingState;
    private static boolean fitToScreen;
    public static int[] pixelBuffer;
    public static int selectedIndex;
    public static int animFrame;
    private static int coinCount;
    private static int livesLeft;
    private static short[] spriteState;
    private static int lastSlot;
    public static int activeSlot;
    private static boolean exitRequested;
    public static int lastValue;
    public static Sprite[] sprites;
    private static int[] eventQueue;
    static int crossX;
    static int crossY;
    private static InputStream dataStream;
    private static boolean isStreamOpen;
    private static String dataPath;
    private static int resIndex;
    private static int chunkSize;
    private static int[] offsetTable;
    private static String resBase;
    private static byte[] inputBuffer;
    private static int inputLength;
    private static int bytesLoaded;
    private static short inputMarker;
    public static Graphics graphics = null;
    private static int clipWidth;
    private static int clipX;
    private static boolean clipActive;
    private static int inputDelay;
    private static int[] indexMap;
    private static int[] itemFlags;
    public static int bombCount;
    static Sprite[] spriteTable;
    private static AdpcmPlayer[] menuItems;
    private static boolean focusFlag;
    private static boolean isConfigSaved;
    private static GameObject player;

    // Returns 1 and stores the crossing point in crossX/crossY, 0 if the segments
    // do not cross, -1 if they are parallel.
    static int segmentIntersects(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4)
    {
        long xmin, xmax, ymin, ymax;
        long xminb, xmaxb, yminb, ymaxb;
        long a, b, c;

        if (x2 - x1 < 0)
        {
            xmin = x2;
            xmax = x1;
        }
        else
        {
            xmin = x1;
            xmax = x2;
        }
        if (x3 - x4 > 0)
        {
            xminb = x4;
            xmaxb = x3;
        }
        else
        {
            xminb = x3;
            xmaxb = x4;
        }
        if (xmax < xminb || xmaxb < xmin)
        {
            return 0;
        }
        if (y2 - y1 < 0)
        {
            ymin = y2;
            ymax = y1;
        }
        else
        {
            ymin = y1;
            ymax = y2;
        }
        if (y3 - y4 > 0)
        {
            yminb = y4;
            ymaxb = y3;
        }
        else
        {
            yminb = y3;
            ymaxb = y4;
        }
        if (ymax < yminb || ymaxb < ymin)
        {
            return 0;
        }
        // a over b is the parameter t of the crossing on the first segment, p1 + t * (p2 - p1).
        // The sign-split checks below keep 0 <= t <= 1 without dividing, and the products are
        // widened to long.
        a = (long) (x1 - x3) * (y3 - y4) - (long) (x3 - x4) * (y1 - y3);
        b = (long) (x3 - x4) * (y2 - y1) - (long) (y3 - y4) * (x2 - x1);
        if (b > 0)
        {
            if (a < 0 || a > b)
            {
                return 0;
            }
        }
        else
        {
            if (a > 0 || a < b)
            {
                return 0;
            }
        }
        // c over the same b is the parameter on the second segment, and it must also lie between 0
        // and b.
        c = (long) (y1 - y3) * (x2 - x1) - (long) (x1 - x3) * (y2 - y1);
        if (b > 0)
        {
            if (c < 0 || c > b)
            {
                return 0;
            }
        }
        else
        {
            if (c > 0 || c < b)
            {
                return 0;
            }
        }

        // b is zero only for parallel lines, and the checks above then force a and c to zero too.
        // So -1 means collinear segments with overlapping boxes, while parallel segments that are
        // not collinear return 0.
        if (b == 0)
        {
            return -1;
        }
        else
        {
            c = a * (x2 - x1);
            // Half of b is added with the sign of the quotient, so the division rounds half away
            // from zero. For example, c = 7 and b = 2 give 4, and c = -7 and b = 2 give -4.
            crossX = (int) (x1 + (c + (((c ^ b) >= 0) ? (b >> 1) : (-b >> 1))) / b);
            c = a * (y2 - y1);
            crossY = (int) (y1 + (c + (((c ^ b) >= 0) ? (b >> 1) : (-b >> 1))) / b);
            return 1;
        }
    }

    private static int readStream(InputStream stream, byte[] buf, int off, int len)
    {
        int r;
        try
        {
            // Read errors return -1, the same value as end of stream.
            r = stream.read(buf, off, len);
        }
        catch (Exception e)
        {
            r = -1;
        }
        return r;
    }

    static int writeByte(byte[] buf, int pos, byte value)
    {
        buf[pos] = value;
        pos++;
        return pos;
    }

    static int writeShort(byte[] buf, int pos, short value)
    {

        // The low byte is written first, so 0x1234 becomes 0x34, 0x12. The return value is the
        // position after both bytes.
        buf[pos] = (byte) value;
        pos++;

        buf[pos] = (byte)(value >>> 8);
        pos++;

        return pos;
    }

    private static int readShortsFromBytes(byte[] buf, int pos, short[] out)
    {
        // Eight bytes are read as an unsigned byte, three shorts and another unsigned byte. out
        // needs five slots, and the return value is pos + 8.
        out[0] = (short) ((int) buf[pos] & 0xFF);
        pos++;
        out[1] = readShort(buf, pos);
        pos += 2;
        out[2] = readShort(buf, pos);
        pos += 2;
        out[3] = readShort(buf, pos);
        pos += 2;
        out[4] = (short) ((int) buf[pos] & 0xFF);
        pos++;
        return pos;
    }

    private static Sprite buildSprite(int idx, int mask, int offsetX, int offsetY, boolean useMask, boolean extraFlag, boolean flipX, boolean flipY, boolean tinted)
    {
        int i;

        Sprite sprite = new Sprite();
        sprite.loadData(loadBytes(idx), 0);

        // Only one flip is applied, and flipY is ignored when flipX is set.
        if (flipX)
        {
            sprite.setFlipX(true);
        }
        else if (flipY)
        {
            sprite.setFlipY(true);
        }

        // Palette i is cached for each set bit of mask, so mask 5 caches palettes 0 and 2. mask
        // must be non-negative, because shifting a negative value right never reaches zero.
        for (i = 0; (mask >> i) != 0; i++)
        {
            if (((mask >> i) & 0x00000001) != 0 && useMask)
            {
                sprite.buildCache(i, 0, -1, -1);
            }
        }
        if (useMask && extraFlag && idx != 6)
        {
            sprite.setExtraFlag(true);
        }

        // keep only the alpha channel of the palette
        if (tinted)
        {
            int[] pixels = (int[]) sprite.getPalette(0);
            int[] newPixels = new int[pixels.length];
            for (int j = 0; j < pixels.length; j++)
            {
                newPixels[j] = pixels[j] & 0xFF000000;
            }
            // The alpha-only palette goes to slot 3 for sprite 0 and to slot 1 for every other
            // sprite.
            if (idx == 0)
            {
                sprite.setPalette(3, newPixels);
            }
            else
            {
                sprite.setPalette(1, newPixels);
            }
        }

        return sprite;
    }

    private static Sprite createSprite(int idx, int mask, boolean useMask, boolean extraFlag)
    {
        return buildSprite(idx, mask, 0, 0, useMask, extraFlag, false, false, false);
    }

    private static Sprite createSpriteWithFlags(int idx, int mask, boolean useMask, boolean extraFlag, boolean flipX, boolean flipY, boolean tinted)
    {
        return buildSprite(idx, mask, 0, 0, useMask, extraFlag, flipX, flipY, tinted);
    }

    public static final InputStream getResource(Class c, String resourceName)
    {
        return ResourceLoader.getResourceAsStream(resourceName);
    }

    private static InputStream openResource(String name, int count, byte[] result, int layerIdx)
    {
        resBase = name;
        inputBuffer = null;
        inputLength = 0;
        // The open stream is reused only for the same name and part number. Another part of the
        // same name closes just the stream, and a different name resets all stream state.
        if (dataStream != null)
        {
            if (name != null && name.compareTo(dataPath) == 0)
            {
                if (resIndex == count)
                {
                    return dataStream;
                }
                closeDataStream();
            }
            else
            {
                resetDataStreams();
            }
        }
        if (dataStream == null)
        {
            try
            {
                String path = null;
                if (count > 0)
                {
                    // Parts after the first are opened as "<name>.<count>".
                    path = name + "." + count;
                }
                else
                {
                    path = name;
                }
                InputStream is = openStream(path);
                resIndex = count;
                isStreamOpen = is.markSupported();
                if (count == 0)
                {
                    // header: entry count, then one 32-bit offset per entry
                    dataPath = path;
                    chunkSize = is.available();
                    int idx;
                    // The entry count and every offset are little-endian.
                    int count1 = (is.read() & 0xff) + ((is.read() & 0xff) << 8);
                    inputMarker = (short) count1;
                    idx = is.available();

                    offsetTable = new int[count1];
                    for (idx = 0; idx < count1; idx++)
                    {
                        int v = (int)((is.read() & 0xff) + ((is.read() & 0xff) << 8));
                        v += (int)((is.read() & 0xff) << 16) + (int)((is.read() & 0xff) << 24);
                        offsetTable[idx] = v;
                    }
                    // With a zero entry count this index throws. The catch below swallows the
                    // exception, so the stream is not kept.
                    bytesLoaded = offsetTable[0];
                }
                else
                {
                    bytesLoaded = 0;
                }
                dataStream = is;
            }
            catch (Throwable ex)
            {
            }
        }

        // When opening fails, the exception is swallowed and dataStream is returned as it stood.
        return dataStream;
    }

    private static Object readObjectArray(InputStream in)
    {
        int length;
        int type;
        Object result = null;
        try
        {
            // In the tag byte, the high nibble gives the element type and the low three bits the
            // container. Bit 3 means the length is 16-bit rather than 8-bit.
            int t = readByte(in);
            int elemType = (t) >> 4;
            int elemContainer = (t) & 7;
            int elemCount = (t) & 8;

            if (elemCount != 0)
            {
                length = readUnsignedShort(in);
            }
            else
            {
                length = readByte(in);
            }

            // Container 0 is byte[], 1 is short[] and 2 is int[]. Any other value is an array of
            // arrays, whose leaf type comes from container & 3 and whose elements are read
            // recursively.
            switch (elemContainer)
                {
                case 0:
                    result = new byte[length];
                    for (type = 0; type < length; type++)
                    {
                        ((byte[]) result)[type] = (byte) readByte(in);
                    }
                    break;
                case 1:
                    result = new short[length];
                    // Element type 0 stores bytes sign-extended; any other type reads 16-bit
                    // values.
                    if (elemType == 0)
                    {
                        for (type = 0; type < length; type++)
                        {
                            ((short[]) result)[type] = (short) ((byte) readByte(in));
                        }
                    }
                    else
                    {
                        for (type = 0; type < length; type++)
                        {
                            ((short[]) result)[type] = (short) readUnsignedShort(in);
                        }
                    }
                    break;
                case 2:
                    result = new int[length];
                    if (elemType == 0)
                    {
                        for (type = 0; type < length; type++)
                        {
                            ((int[]) result)[type] = (int) ((byte) readByte(in));
                        }
                    }
                    else if (elemType == 1)
                    {
                        for (type = 0; type < length; type++)
                        {
                            ((int[]) result)[type] = (int) ((short) readUnsignedShort(in));
                        }
                    }
                    else
                    {
                        // Each value is built little-endian from four bytes.
                        for (type = 0; type < length; type++)
                        {
                            ((int[]) result)[type] = (int) (readByte(in) & 0xff | (readByte(in) & 0xff) << 8 | (readByte(in) & 0xff) << 16 | (readByte(in) & 0xff) << 24);
                        }
                    }
                    break;
                default:
                    switch (elemContainer & 3)
                    {
                        case 0:
                            // Element type 2 adds one level of nesting, and any other type adds
                            // two.
                            if (elemType == 2)
                            {
                                result = new byte[length][];
                            }
                            else
                            {
                                result = new byte[length][][];
                            }
                            break;
                        case 1:
                            if (elemType == 2)
                            {
                                result = new short[length][];
                            }
                            else
                            {
                                result = new short[length][][];
                            }
                            break;
                        default:
                            if (elemType == 2)
                            {
                                result = new int[length][];
                            }
                            else
                            {
                                result = new int[length][][];
                            }
                            break;
                    }
                    for (type = 0; type < length; type++)
                    {
                        ((Object[]) result)[type] = readObjectArray(in);
                    }
                    break;
                }
            }
        catch (Exception e)
        {
            // Any read error discards the whole result, including partly filled nested arrays.
            result = null;
        }
        return result;
    }

    // Replaces "%s0".."%s9" with the matching argument.
    private static String formatMessage(String msg, String[] args)
    {
        char c;
        int digit;
        String buffer = "";
        // 37 is '%', and a string without it is returned unchanged.
        if (msg.indexOf(37) < 0)
        {
            return msg;
        }
        int idx = 0;
        int start = 0;
        while (idx >= 0)
        {
            idx = msg.indexOf('%', idx);
            if (idx >= 0 && idx != msg.length() - 1)
            {
                c = msg.charAt(idx + 1);
                if (c == 's')
                {
                    if (idx + 2 < msg.length())
                    {
                        digit = msg.charAt(idx + 2) - 48;
                    }
                    else
                    {
                        digit = -1;
                    }
                    // A "%s" without a following digit, or a trailing '%', is copied as is. Every
                    // digit used must index an entry of args. For example, "%s1 of %s0" with {"3",
                    // "5"} gives "5 of 3".
                    if (digit < 0 || digit > 9)
                    {
                        idx++;
                        continue;
                    }
                    buffer = buffer + msg.substring(start, idx);
                    buffer = buffer + args[digit];
                    idx += 3;
                    start = idx;
                    continue;
                }
                else
                {
                    idx++;
                    continue;
                }
            }
            else
            {
                buffer = buffer + msg.substring(start);
                idx = -1;
            }
        }
        return buffer;
    }

    private static void setSpriteFlag(int idx, int value, int type, int flag)
    {
        if (type == 0)
        {
            // A type 0 request changes nothing when the sprite is already loaded and its value and
            // flag bits are already covered. The low three bits of spriteFlags hold the type bit,
            // so they are left out of the comparison.
            boolean valueNotInMask = (value & ~spriteMask(idx)) != 0;
            boolean flagNotInMask = (flag & ~(spriteFlags[idx] & ~7)) != 0;
            if (sprites[idx] != null && !valueNotInMask && !flagNotInMask)
            {
                return;
            }
        }
        else if (type == 1)
        {
            // Type 1 clears flags left by a type 0 request, and stops there when no sprite is
            // loaded.
            if ((spriteFlags[idx] & 0x01) != 0)
            {
                spriteFlags[idx] = 0;
            }
            if (sprites[idx] == null)
            {
                return;
            }
        }
        spriteFlags[idx] = (byte) (flag | (1 << type));
        menuItemIds[idx] = (short) value;
    }

    public static void drawTiledRect(int x, int y, int w, int h, int color1, int color2, int mode)
    {
        int i, j;
        int flag;
        int extent, steps;
        if (mode == 16 || mode == 32)
        {
            extent = w;
            steps = h;
        }
        else
        {
            extent = h;
            steps = w;
        }
        // From here on color2 is painted first. Modes 4 and 16 run from color2 to color1, and
        // modes 8 and 32 run from color1 to color2.
        if (mode != 4 && mode != 16)
        {
            flag = color1;
            color1 = color2;
            color2 = flag;
        }
        int[] buffer = Sprite.getTempBuffer(null);
        // The chunk length is capped so that steps strips of it fit the shared temp buffer. A
        // longer extent is drawn as repeated chunks of the same strip.
        if (extent < buffer.length / steps)
        {
            flag = extent;
        }
        else
        {
            flag = buffer.length / steps;
        }
        int a1 = color2 >>> 24;
        int r1 = (color2 >> 16) & 0xFF;
        int g1 = (color2 >> 8) & 0xFF;
        int b1 = color2 & 0xFF;
        int a2 = color1 >>> 24;
        int r2 = (color1 >> 16) & 0xFF;
        int g2 = (color1 >> 8) & 0xFF;
        int b2 = color1 & 0xFF;
        // Channels step in 16.16 fixed point over steps - 1 intervals, so steps must be at least
        // 2. For example, alpha going from 0 to 255 over 3 steps gives 0, 127 and 255.
        int k = steps - 1;
        int ds1 = ((a2 - a1) << 16) / k;
        int dr = ((r2 - r1) << 16) / k;
        int dg = ((g2 - g1) << 16) / k;
        int db = ((b2 - b1) << 16) / k;
        k++;
        int sj = 0;
        int a = (a1) << 16;
        int r = (r1) << 16;
        int g = (g1) << 16;
        int b = (b1) << 16;
        int offset, rowStep;
        // Modes 4 and 8 write each colour down one column of a w-wide buffer, and offset jumps
        // back to the top of the next column, so the colour varies along x. Modes 16 and 32 write
        // one row per colour, so it varies along y.
        if (mode == 4 || mode == 8)
        {
            offset = -(w * flag) + 1;
            rowStep = w;
        }
        else
        {
            offset = 0;
            rowStep = 1;
        }
        for (j = 0; j < k; j++)
        {
            for (i = flag; --i >= 0;)
            {
                buffer[sj] = color2;
                sj += rowStep;
            }
            a   += ds1;
            r   += dr;
            g   += dg;
            b   += db;
            color2 = (a << 8) & 0xff000000 |
                     (r)      & 0x00ff0000 |
                     (g >> 8) & 0x0000ff00 |
                     (b >> 16) & 0x000000ff;
            sj += offset;
        }
        // Any other mode fills the buffer but draws nothing.
        if (mode == 4 || mode == 8)
        {
            for (j = extent; j > 0; j -= flag)
            {
                i = ((j < flag) ? j : flag);
                drawPixelsTransformed(graphics, buffer, 0, w, x, y, w, i, true, true, 0, -1, true);
                y += flag;
            }
        }
        else if (mode == 16 || mode == 32)
        {
            for (j = extent; j > 0; j -= flag)
            {
                i = ((j < flag) ? j : flag);
                drawPixelsTransformed(graphics, buffer, 0, flag, x, y, i, h, true, true, 0, -1, true);
                x += flag;
            }
        }
    }

    private static void fillGradientRows(int x, int y, int rowOffset, int totalRows, int startRow, int endRow, int w, int[] buffer, int bufWidth)
    {
        int startIdx, i, j, k, stride;
        if (rowOffset == 0)
        {
            // Alpha is startRow in 8.8 fixed point and fades linearly to zero over the rows, so
            // totalRows must be nonzero.
            k = startRow << 8;
            int dk = (0 - k) / totalRows;
            stride = 0;
            for (i = 0; i < totalRows; i++)
            {
                startIdx = stride;
                for (j = 0; j < 4; j++)
                {
                    // The four outer pixels on each side fade in over 1/5 to 4/5 of the row alpha.
                    // For example, startRow 200 gives 40, 80, 120 and 160, then 200 across the
                    // middle.
                    buffer[startIdx++] = (k / 5 * (j + 1) & 0x0000FF00) << 16 | 0x00FFFC4C;
                }
                int vec = (k & 0x0000FF00) << 16 | 0x00FFFC4C;
                for (; j < w - 4; j++)
                {
                    buffer[startIdx++] = vec;
                }
                for (; j < w; j++)
                {
                    buffer[startIdx++] = (k / 5 * (w - j) & 0x0000FF00) << 16 | 0x00FFFC4C;
                }
                k += dk;
                stride += bufWidth;
            }
        }
        else
        {
            // step along the slope totalRows / rowOffset, one column per row
            int err = rowOffset > 0 ? -rowOffset : rowOffset;
            int dir = rowOffset > 0 ? 1 : -1;
            stride = 0;
            k = startRow << 8;
            int dk = (0 - k) / rowOffset;
            // Each pass writes w pixels down one column, then moves one column in direction dir.
            // It drops a row whenever the error term turns non-negative, as in Bresenham's line
            // stepping.
            for (i = 0; i < rowOffset; i++)
            {
                int color = k << 16 & 0xFF000000 | 0x00F2E8DF;
                startIdx = stride;
                for (j = 0; j < w; j++)
                {
                    buffer[startIdx] = color;
                    startIdx += bufWidth;
                }
                k += dk;
                stride += dir;
                err += totalRows << 1;
                if (err >= 0)
                {
                    stride += bufWidth;
                    err -= rowOffset << 1;
                }
            }
        }
    }

    private static void setScrollState(int clipX, int clipWidth, boolean clipActive)
    {
        GameScreen.clipWidth = clipWidth;
        GameScreen.clipX = clipX;
        GameScreen.clipActive = clipActive;
        if (inputDelay != -1 && inputDelay == -1)
        {
        }
    }

    private static void drawNamedString(int id, int anchor, short[] layer, int x, int y)
    {
        String s = getString(id);
        drawSprite(s, layer, x, y, -1);
    }

    private static void drawMessageBox(int id, int width, short[] layer, int x, int y, boolean alt)
    {
        String msg = getString(id);
        // layer[1] picks the scroll slot in eventQueue, so boxes that share a slot scroll
        // together.
        short value = layer[1];
        short width2 = layer[5];
        short height = layer[6];
        short param6 = layer[8];
        int[] offset = computeOffset(layer[12], layer[13], layer[14], 0, 0);
        int offsetX = offset[0];
        int offsetY = offset[1];
        int area[] = { offsetX + layer[2], offsetY + layer[3], 0, 0 };
        // The caller's clip is saved here and restored after drawing. The text clip is one line
        // plus 15 pixels tall.
        int clipX = getClipX(graphics);
        int clipY = getClipY(graphics);
        int clipW = getClipWidth(graphics);
        int clipH = getClipHeight(graphics);
        int scrollX = sprites[92].getLineHeight() + sprites[92].getLineSpacing() + 15;
        setClip(graphics, area[0], area[1], width2, scrollX);
        sprites[92].measureString(msg, null);
        short scrollW = (short) Sprite.textWidth;
        // scroll text that is wider than the box
        if (alt)
        {
            // Text moves left two pixels per call only while it is wider than the box. It restarts
            // at 0 once it has moved its full width.
            if (scrollW > layer[5])
            {
                eventQueue[value] -= 2;
                if (eventQueue[value] < -scrollW)
                {
                    eventQueue[value] = 0;
                }
            }
        }
        else
        {
            eventQueue[value] = 0;
        }
        int vec2 = area[0] + eventQueue[value];
        int color = area[1] + height / 2;
        int oldActive = sprites[92].getPaletteIndex();
        // A negative layer[8] keeps the current palette.
        if (param6 >= 0)
        {
            sprites[92].setPaletteIndex(param6);
        }
        sprites[92].drawString(graphics, msg, vec2, color, 6);
        sprites[92].setPaletteIndex(oldActive);
        setClip(graphics, clipX, clipY, clipW, clipH);
    }

    private static void removeItem(int id, boolean force)
    {
        boolean found = false;
        int idx = 0;
        while (idx < coinCount)
        {
            // After a match, every later entry shifts down one place, and idx + 1 is read, so
            // itemFlags needs a slot past coinCount. Only the first matching entry is removed.
            if (itemFlags[idx] == id)
            {
                itemFlags[idx] |= 0x80000000;
                found = true;
            }
            if (found)
            {
                itemFlags[idx] = itemFlags[idx + 1];
            }
            idx++;
        }
        if (found)
        {
            coinCount--;
            if (selectedIndex > coinCount)
            {
                selectedIndex = 0;
            }
            // livesLeft acts as the window size here. animFrame becomes the first visible row, so
            // the selection sits on the last visible row. For example, 5 rows and selection 7 give
            // animFrame 3.
            if (selectedIndex > livesLeft - 1)
            {
                animFrame = selectedIndex - (livesLeft - 1);
            }
        }
    }

    public static void switchSlot(int slot, boolean fromImages, boolean writeCfg, boolean focus)
    {
        // A negative slot is ignored.
        if (slot >= 0)
        {
            GameObject.timer = 0;
            focusFlag = fromImages;
            isConfigSaved = focus;
            if (exitRequested)
            {
                GameObject.instance.reset();
            }
            if (fromImages || writeCfg)
            {
                lastValue = 30;
            }
            spriteState[slot] = 0;
            if (lastSlot >= 0 && slot != lastSlot)
            {
                lastSlot = -2;
            }
            if (focusFlag)
            {
                setScrollState(5, -2, false);
            }
            else if (currentState == 34)
            {
                setScrollState(-1, -1, false);
            }
            else
            {
                setScrollState(-1, -2, false);
            }
            activeSlot = slot;
        }
    }

    private static void setItemList(int vecIdx, int[] vector, int param2)
    {
        // itemFlags must hold at least vector.length entries, and a negative vecIdx selects entry
        // 0.
        coinCount = vector.length;
        for (int i = 0; i < coinCount; ++i)
        {
            itemFlags[i] = vector[i];
        }
        animFrame = 0;
        livesLeft = 5;
        int tmp = vecIdx < 0 ? 0 : indexMap[vecIdx];
        selectedIndex = tmp;
        if (selectedIndex > coinCount)
        {
            selectedIndex = 0;
        }
        if (selectedIndex > livesLeft - 1)
        {
            animFrame = selectedIndex - (livesLeft - 1);
            return;
        }
    }

    private static void createMenuLayer(int index, short[] layer)
    {
        // layer[5] indexes spriteTable. layer[7] selects a starting animation, and -1 keeps the
        // default.
        menuItems[index] = new AdpcmPlayer(spriteTable[layer[5]], 0, 0);
        if (layer[7] > -1)
        {
            menuItems[index].setAnimation(layer[7], -1);
        }
    }

    static final void addDirtyRect(Graphics g, int x, int y, int w, int h)
    {
        // With a render target, the clip is kept in Sprite's statics as x, y, width and height. It
        // is converted to right and bottom edges, intersected with the rectangle and converted
        // back. For example, clip (10, 10, 100, 50) and rect (50, 0, 200, 30) give (50, 10, 60,
        // 20).
        if (Sprite.renderTarget != null)
        {
            // intersect with the current clip rectangle
            Sprite.clipWidth += Sprite.clipX;
            Sprite.clipHeight += Sprite.clipY;
            int right = w + x;
            int bottom = h + y;
            Sprite.clipX = Sprite.clipX > x ? Sprite.clipX : x;
            Sprite.clipY = Sprite.clipY > y ? Sprite.clipY : y;
            Sprite.clipWidth = Sprite.clipWidth < right ? Sprite.clipWidth : right;
            Sprite.clipHeight = Sprite.clipHeight < bottom ? Sprite.clipHeight : bottom;
            Sprite.clipWidth -= Sprite.clipX;
            Sprite.clipHeight -= Sprite.clipY;
        }
        else
        {
            g.clipRect(x, y, w, h);
        }
    }

    static void drawBorder(Graphics g, int x, int y, int w, int h, int color)
    {
        // The top byte is passed as both alpha arguments, so each edge has one uniform alpha.
        int alpha = color >>> 24;
        int rgb = color & 0xffffff;
        drawLine(g, x + 1, y, x + w, y, rgb, alpha, alpha);
        drawLine(g, x, y, x, y + h, rgb, alpha, alpha);
        drawLine(g, x + w, y + h, x + w, y, rgb, alpha, alpha);
        drawLine(g, x + w + 1, y + h, x, y + h, rgb, alpha, alpha);
    }

    static final void fillRectColor(Graphics g, int x, int y, int w, int h, int c, int a)
    {
        g.fillRect(x, y, w, h, c, a);
    }
}
