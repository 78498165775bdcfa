package com.solsatra.android.GAND.GloftACRE_scr800;

import java.util.Hashtable;

/**
 * Drawing, menu and loading helpers that share the static fields below, so only one set of this
 * state exists.
 */
public final class GameScreen extends BaseCanvas implements Callback, CameraOffsets, Input, InputListener, Resettable, ScreenLayout, ScreenAnchors, Runnable
{

    public static int prevScreen;
    public static int frameCounter;
    private static int animTimer;
    public static int pixelBuffer[];
    public static int levelIndex;
    private static int transitionPhase;
    private static int fadeLevel;
    private static AdpcmPlayer cursorObjects[];
    public static byte saveBuffer[];
    private static int slotStates[];
    public static Sprite sprites[];
    public static boolean needsRedraw;
    public static int currentLevel;
    private static Hashtable itemCache;
    private static int valueTable[];
    private static int indexTable[];
    private static ResourceReader dataReader;
    public static Graphics graphics = null;
    private static boolean followCamera;
    private static ImageBuffer overlay;
    private static String labelsA[];
    public static int extraData[];
    static short raw_anim[][][];
    static Sprite spriteTable[];
    private static AdpcmPlayer menuItems[];
    static int selectedIndex;
    static int adTimer;
    static int hintCount;
    static int hintIndex;
    static boolean isLoginPending;
    private static byte playerTag;
    private static byte stateByteA;
    private static int barProgress;

    /**
     * Interpolates from fromColor to toColor across width or height lines. Direction 4 starts at
     * the right edge, 8 at the left, 16 at the bottom and 32 at the top; any other value draws
     * nothing. The chosen axis must be at least 2 pixels long, because the step divides by span,
     * which is length - 1.
     */
    public static void fillGradient(Graphics g, int x, int y, int width, int height, int fromColor, int toColor, int direction)
    {
        int startR = fromColor >> 16 & 0xff;
        int startG = fromColor >> 8 & 0xff;
        int startB = fromColor & 0xff;
        int deltaR = (toColor >> 16 & 0xff) - startR;
        int deltaG = (toColor >> 8 & 0xff) - startG;
        int deltaB = (toColor & 0xff) - startB;
        int right = (width + x) - 1;
        int bottom = (height + y) - 1;
        // colour channels in 16.16 fixed point
        int red = startR << 16;
        int green = startG << 16;
        int blue = startB << 16;
        if(direction == 4)
        {
            int span = right - x;
            // Steps truncate toward zero, so the far end can land one short. With width 101 and a
            // red delta of 255, stepR is 167116, and after 100 steps red >> 16 is 254 rather than
            // 255.
            int stepR = (deltaR << 16) / span;
            int stepG = (deltaG << 16) / span;
            int stepB = (deltaB << 16) / span;
            do
            {
                if(right < x)
                {
                    break;
                }
                int curR = red >> 16;
                int curG = green >> 16;
                int curB = blue >> 16;
                g.setColor(curR << 16 | curG << 8 | curB);
                drawSegment(g, right, y, right, bottom);
                red += stepR;
                green += stepG;
                blue += stepB;
                right--;
            } while(true);
        } else
        if(direction == 8)
        {
            int span = right - x;
            int stepR = (deltaR << 16) / span;
            int stepG = (deltaG << 16) / span;
            int stepB = (deltaB << 16) / span;
            do
            {
                if(x > right)
                {
                    break;
                }
                int curR = red >> 16;
                int curG = green >> 16;
                int curB = blue >> 16;
                g.setColor(curR << 16 | curG << 8 | curB);
                drawSegment(g, x, y, x, bottom);
                red += stepR;
                green += stepG;
                blue += stepB;
                x++;
            } while(true);
        } else
        if(direction == 16)
        {
            int span = bottom - y;
            int stepR = (deltaR << 16) / span;
            int stepG = (deltaG << 16) / span;
            int stepB = (deltaB << 16) / span;
            do
            {
                if(bottom < y)
                {
                    break;
                }
                int curR = red >> 16;
                int curG = green >> 16;
                int curB = blue >> 16;
                g.setColor(curR << 16 | curG << 8 | curB);
                drawSegment(g, x, bottom, right, bottom);
                red += stepR;
                green += stepG;
                blue += stepB;
                bottom--;
            } while(true);
        } else
        if(direction == 32)
        {
            int span = bottom - y;
            int stepR = (deltaR << 16) / span;
            int stepG = (deltaG << 16) / span;
            int stepB = (deltaB << 16) / span;
            do
            {
                if(y > bottom)
                {
                    break;
                }
                int curR = red >> 16;
                int curG = green >> 16;
                int curB = blue >> 16;
                g.setColor(curR << 16 | curG << 8 | curB);
                drawSegment(g, x, y, right, y);
                red += stepR;
                green += stepG;
                blue += stepB;
                y++;
            } while(true);
        }
    }

    /**
     * Anchor bits are 8 for right, 1 for horizontal centre, 0x20 for bottom and 2 for vertical
     * centre; without them the point is the top-left. Without a native buffer, any exception from
     * drawImage is swallowed and nothing is drawn.
     */
    static final void drawImageAligned(Graphics g, ImageBuffer image, int x, int y, int anchor, boolean flag)
    {
        if(Sprite.nativeBuffer != null)
        {
            int imageWidth = image.getWidth();
            int imageHeight = image.getHeight();
            int drawX = x;
            if((anchor & 8) == 8)
                drawX = x - imageWidth;
            else
            if((anchor & 1) == 1)
                drawX = x - (imageWidth >> 1);
            int drawY = y;
            if((anchor & 0x20) == 32)
                drawY = y - imageHeight;
            else
            if((anchor & 2) == 2)
                drawY = y - (imageHeight >> 1);
            int buffer[] = Sprite.allocPixels(null);
            // copy the image in bands of as many rows as fit into the buffer
            int rows = buffer.length / imageWidth;
            int row = 0;
            while(rows != 0) 
            {
                if(rows >= imageHeight - row)
                    rows = imageHeight - row;
                copyPixels(image, buffer, 0, imageWidth, 0, row, imageWidth, rows);
                drawPixelsTransformed(g, buffer, 0, imageWidth, drawX, drawY + row, imageWidth, rows, false, true, 0, -1, true);
                row += rows;
            }
        } else
        {
            try
            {
                g.drawImage(image, x, y, anchor);
            }
            catch(Exception e) { }
        }
    }

    private static final void drawPixels(Graphics g, int pixels[], int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha)
    {
        drawPixelsTransformed(g, pixels, 0, scanLength, x, y, width, height, processAlpha, true, 0, -1, true);
    }

    static final void drawPixelsTransformed(Graphics g, int pixels[], int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha, boolean blend, int transform, int color, boolean flag)
    {
        if(Sprite.nativeBuffer != null)
        {
            Sprite.drawNativeFull(Sprite.nativeBuffer, Sprite.nativeX, Sprite.nativeY, Sprite.nativeFlags, x, y, pixels, width, height, processAlpha ? blend ? 2 : 1 : 0, transform, -1);
        } else
        {
            int drawWidth;
            int drawHeight;
            int drawScan;
            int data[];
            if(transform != 0)
            {
                if((transform & 4) != 0)
                {
                    // transforms with bit 4 set swap the axes
                    drawScan = height;
                    drawWidth = height;
                    drawHeight = width;
                    data = Sprite.transformPixels(pixels, height, scanLength, transform, null);
                } else
                {
                    drawScan = scanLength;
                    drawWidth = width;
                    drawHeight = height;
                    data = Sprite.transformPixels(pixels, width, height, transform, null);
                }
            } else
            {
                drawScan = scanLength;
                drawWidth = width;
                drawHeight = height;
                data = pixels;
            }
            // The translation is cleared around drawRGB and the same amount is added to the
            // coordinates, so the position does not change. The restore must follow, or every
            // later draw is shifted.
            int translateX = g.getTranslateX();
            int translateY = g.getTranslateY();
            g.translate(-translateX, -translateY);
            g.drawRGB(data, offset, drawScan, x + translateX, y + translateY, drawWidth, drawHeight, processAlpha);
            g.translate(translateX, translateY);
        }
    }

    public static final void copyPixels(ImageBuffer image, int pixels[], int offset, int scanLength, int x, int y, int width, int height)
    {
        image.setPixels(pixels, offset, scanLength, x, y, width, height);
    }

    public static void applyState(GameObject object)
    {
        addEntry(object.index, object.params[7], object.params[6]);
    }

    /**
     * Resource layout: one skipped byte, an int count, count cumulative end offsets, then the text
     * bytes, whose length is the last offset. Entry i is the UTF-8 span from offset i-1 (0 for the
     * first entry) to offset i, so offsets 3 and 7 give spans [0,3) and [3,7). A count of 0 fails
     * on offsets[-1].
     */
    private static void loadTextTable(String name, int id)
    {
        openResource(name);
        selectEntry(0);
        readByte();
        int count = readInt();
        (new StringBuffer()).append("LoadMenuString textCount=").append(count);
        labelsA = new String[count];
        int offsets[] = new int[count];
        for(int index = 0; index < count; index++)
            offsets[index] = readInt();

        int totalLength = offsets[count - 1];
        byte data[] = new byte[totalLength];
        readFully(data, 0, totalLength);
        freeResources();
        int index = 0;
        do
        {
            if(index >= count)
                break;
            try
            {
                if(index == 0)
                    labelsA[index] = new String(data, 0, offsets[index], "UTF-8");
                else
                    labelsA[index] = new String(data, offsets[index - 1], offsets[index] - offsets[index - 1], "UTF-8");
                index++;
            }
            catch(Exception e)
            {
                // A decoding failure stops the loop, leaving that entry and every later one null.
                break;
            }
        } while(true);
    }

    private static void loadTables(String name, int first, int second)
    {
        openResource(name);
        valueTable = (int[])loadObject(1);
        indexTable = (int[])loadObject(0);
        freeResources();
    }

    private static void drawLabel(String text, int x, int y, int width, int height)
    {
        drawSprite(text, raw_anim[1][1], 0, 0, -1);
    }

    private static void drawLabelAt(String text, int first, int index, int x, int y, int frame)
    {
        drawSprite(text, raw_anim[19][index], 0, 0, 0);
    }

    /**
     * Vertical align is 0 top, 1 middle, 2 bottom; horizontal align is 0 left, 1 centre, 2 right.
     * Any other value sets that coordinate to 0. The frame of sprites[92] is restored afterwards,
     * so the caller sees no change. Null text shows as a red filled box.
     */
    private static void drawTextAligned(String text, int x, int y, int width, int height, int verticalAlign, int horizontalAlign, int frame)
    {
        int anchor;
        switch(verticalAlign)
        {
        default:
            y = 0;
            anchor = 0;
            break;

        case 0:
            anchor = 16;
            break;

        case 1:
            y += height >> 1;
            anchor = 2;
            break;

        case 2:
            y += height;
            anchor = 32;
            break;
        }
        switch(horizontalAlign)
        {
        default:
            x = 0;
            break;

        case 0:
            anchor |= 4;
            break;

        case 1:
            x += width >> 1;
            anchor |= 1;
            break;

        case 2:
            x += width;
            anchor |= 8;
            break;
        }
        int savedFrame = sprites[92].getFrame();
        if(frame >= 0)
            sprites[92].setFrame(frame);
        short lines[] = sprites[92].measureText(text, width, false);
        if(text == null)
        {
            graphics.setColor(0xff0000);
            fillRect(graphics, x, y, width, height);
        } else
        {
            sprites[92].drawString(graphics, text, lines, x, y, 0, -1, anchor, -1);
        }
        sprites[92].setFrame(savedFrame);
    }

    private static void writeRecord(String name, byte data[])
    {
        int length = data.length;
        try
        {
            openRecordStore(name);
            if(dataReader.pending() > 0)
                dataReader.write(1, data, 0, length);
            else
                dataReader.write(data, 0, length);
        }
        catch(ResourceException e) { }
        // This also runs after a ResourceException, which is otherwise ignored.
        closeSession();
    }

    private static void drawSprite(String text, short layout[], int offsetX, int offsetY, int frame)
    {
        short depth = layout[12];
        short shiftX = layout[13];
        short shiftY = layout[14];
        if(transitionPhase == 0 || transitionPhase == 2 || fadeLevel == 0)
        {
            // Eases the label in from layout[13] and layout[14] as distance grows, with step being
            // distance / 20. For step >= 0 the moved fraction is (sum of 1..step-1) / 465, so step
            // 10 moves 45/465 and step 31 or more moves the full shift. An overshoot of -5% of the
            // shift is added on top. Example: shiftX 100 and step 10 give 9 - 5 = 4.
            int distance = 600 - fadeLevel - depth;
            int overshootX = -(shiftX * 5) / 100;
            int overshootY = -(shiftY * 5) / 100;
            int step = (distance * 50) / 1000;
            if(step >= 0)
            {
                int remaining = 0;
                int total = 0;
                for(int n = 1; n <= 30; n++)
                {
                    total += n;
                    if(n >= step)
                        remaining += n;
                }

                offsetX += ((total - remaining) * shiftX) / total + overshootX;
                offsetY += ((total - remaining) * shiftY) / total + overshootY;
            } else
            {
                int remaining = 0;
                int total = 0;
                for(int n = 1; n <= 5; n++)
                {
                    total += n;
                    if(n >= -step)
                        remaining += n;
                }

                offsetX += (overshootX * remaining) / total;
                offsetY += (overshootY * remaining) / total;
            }
        }
        short horizontalAlign = layout[9];
        drawTextAligned(text, layout[2] + offsetX, layout[3] + offsetY, layout[5], layout[6], layout[10], horizontalAlign, frame < 0 ? (int)layout[8] : frame);
    }

    /**
     * Leaves key mapped to value, replacing any earlier entry.
     */
    private static void setCacheEntry(boolean flag, int key, int value)
    {
        Integer integer = new Integer(key);
        Hashtable cache = itemCache;
        if((Integer)cache.get(integer) != null)
            cache.remove(integer);
        cache.put(integer, new Integer(value));
    }

    /**
     * The sub list moves up on keys 1 or 8 and down on 2 or 14, with a page of 5. The main list
     * moves up on 3 or 10 and down on 4 or 12, with a page of 3. Cursor and scroll are worked on
     * as locals and written back at the end to the pair that belongs to the list.
     */
    private static void moveCursor(boolean subList, boolean flag)
    {
        int key = findFirstNegativeFlag();
        int pageSize;
        short entries[];
        int length;
        int scroll;
        int cursor;
        if(subList)
        {
            cursor = adTimer;
            scroll = hintIndex;
            pageSize = 5;
            length = menuEntries[selectedIndex].length;
            entries = menuEntries[selectedIndex];
        } else
        {
            cursor = selectedIndex;
            scroll = hintCount;
            length = menuLabels.length;
            entries = menuLabels;
            pageSize = 3;
        }
        if(subList && (key == 1 || key == 8) || !subList && (key == 3 || key == 10))
        {
            queueSound(23);
            if(!subList)
                isLoginPending = true;
            // move up, skipping entries marked with the sign bit
            do
            {
                if(--cursor < scroll)
                    scroll--;
                if(cursor < 0)
                {
                    scroll = 0;
                    cursor = 0;
                }
            } while((entries[cursor] & 0x80000000) == Integer.MIN_VALUE);
            needsRedraw = true;
        }
        if(subList && (key == 2 || key == 14) || !subList && (key == 4 || key == 12))
        {
            queueSound(23);
            if(!subList)
                isLoginPending = true;
            // move down, skipping entries marked with the sign bit
            do
            {
                cursor++;
                if(cursor > (scroll + pageSize) - 1)
                    scroll++;
                if(cursor == length)
                {
                    cursor = length - 1;
                    scroll = length - pageSize < 0 ? 0 : length - pageSize;
                }
            } while((entries[cursor] & 0x80000000) == Integer.MIN_VALUE);
            needsRedraw = true;
        }
        if(subList)
        {
            adTimer = cursor;
            hintIndex = scroll;
        } else
        {
            selectedIndex = cursor;
            hintCount = scroll;
        }
        // While isLoginPending stays set, every main-list call restarts menuItems[2], even when no
        // key was pressed.
        if(isLoginPending && !subList)
            menuItems[2].start2(selectedIndex + 5, -1);
    }

    /**
     * Each record is 1 byte of type, then an unsigned 16-bit param0 and signed 16-bit param1 and
     * param2 (param2 is read unsigned on level 6). Next come 1 byte of extra count and that many
     * signed 16-bit values. params always has at least 6 slots.
     */
    private static void measureItems(byte data[])
    {
        int size = 147;
        int pos = 0;
        GameObject.resetAll();
        while(pos < data.length) 
        {
            int type = data[pos] & 0xff;
            pos++;
            int param0 = readShort(data, pos) & 0xffff;
            pos += 2;
            short param1 = readShort(data, pos);
            pos += 2;
            int param2;
            if(currentLevel != 6)
            {
                param2 = readShort(data, pos);
            } else
            {
                param2 = readShort(data, pos);
                if(param2 < 0)
                    param2 += 65536;
            }
            pos += 2;
            int extraCount = data[pos] & 0xff;
            pos++;
            int paramCount = extraCount + 3;
            if(paramCount < 6)
                paramCount = 6;
            int params[] = new int[paramCount];
            params[0] = param0;
            params[1] = param1;
            params[2] = param2;
            for(int index = 3; index < extraCount + 3; index++)
            {
                params[index] = readShort(data, pos);
                pos += 2;
            }

            GameObject.setParams(type, params);
            // Each record adds to the size according to stateFlags: 2 adds 4, 0x10 adds 8, 0x20
            // adds 12, 4 adds 8, 8 adds 4 per unit of param 17 when that param is positive, 0x40
            // adds 8, 0x100 adds 2, and 0x80 adds one more. Example: flags 0x92 give 4 + 8 + 1 =
            // 13 on top of the base of 147.
            short flags = stateFlags[type];
            int extra;
            if((flags & 2) != 0)
                extra = 0 + 4;
            else
                extra = 0;
            if((flags & 0x10) != 0)
                extra += 8;
            if((flags & 0x20) != 0)
                extra += 12;
            if((flags & 4) != 0)
                extra += 8;
            if((flags & 8) != 0 && GameObject.getParam(type, 17) > 0)
                extra = (GameObject.getParam(type, 17) << 2) + extra;
            if((flags & 0x40) != 0)
                extra += 8;
            if((flags & 0x100) != 0)
                extra += 2;
            size += (flags & 0x80) != 0 ? extra + 1 : extra;
        }
        GameObject.select(0);
        // A buffer is allocated only when none exists; an existing buffer keeps its length even if
        // size is now larger.
        if(saveBuffer == null)
            saveBuffer = new byte[size];
    }

    /**
     * Draws nothing when there is no native buffer and followCamera is off.
     */
    private static final void drawIcons(int pixels[], int offset, int scanLength, int x, int y, int width, int height)
    {
        if(Sprite.nativeBuffer != null)
            Sprite.drawNative(Sprite.nativeBuffer, Sprite.nativeX, Sprite.nativeY, pixels, 0, scanLength, x, y, width, height);
        else
        if(followCamera)
            copyPixels(overlay, pixels, 0, scanLength, x, y, width, height);
    }

    /**
     * slots holds four ints per slot: item, value, segment info key and marker. The rows shown are
     * the smaller of slot count and count, wrapping modulo slot count from scrollStart.
     */
    private static void drawItemList(int slots[], int table, int firstRow, int selected, int scrollStart, int count, boolean selectable, 
            boolean showAll, boolean focused, int mode)
    {
        // each slot holds four values
        int slotCount = slots.length / 4;
        for(int index = 0; index < (slotCount < count ? slotCount : count); index++)
        {
            int slot = (scrollStart + index) % slotCount;
            short frame = -1;
            int row = index + firstRow;
            int length = raw_anim[table][row].length;
            // The layout is copied so the frame and size edits below leave raw_anim unchanged.
            short layout[] = new short[length];
            for(int n = 0; n < length; n++)
                layout[n] = raw_anim[table][row][n];

            short baseX = layout[2];
            short baseY = layout[3];
            if(selectable && selected == slot && (playerTag == 0 || !focused))
            {
                if(mode == 0 && slotStates[slot << 2] == 0)
                    frame = 108;
                else
                    frame = layout[18];
            }
            if(!selectable && (slots[slot] & 0x80000000) == Integer.MIN_VALUE)
                frame = layout[18];
            if(frame > -1)
                layout[6] = frame;
            short offsetA = layout[15];
            short offsetB = layout[16];
            int offset[] = computeOffset(layout[14], offsetA, offsetB, 0, 0);
            int offsetX = offset[0];
            int offsetY = offset[1];
            if(mode != 2 || slots[slot << 2] != 0)
                drawSpriteAt(layout, 0, 0);
            if(selectable && selected == slot && playerTag == 0 && focused)
            {
                AdpcmPlayer cursor = cursorObjects[0];
                cursor.offsetX = baseX + offsetX;
                cursor.offsetY = baseY + offsetY;
                cursorObjects[0].flush();
            }
            int item = slots[slot << 2];
            int value = slots[(slot << 2) + 1];
            short icon;
            if(item == 0)
                icon = 0;
            else
                icon = (short)value;
            if(item != 0 || showAll)
            {
                // Bit 0x40000000 of the value selects the next icon frame.
                layout[6] = (value & 0x40000000) == 0x40000000 ? (short)(icon + 1) : icon;
                layout[5] = 2;
                drawSpriteAt(layout, 0, 0);
                if(slots[(slot << 2) + 3] != 0)
                    spriteTable[2].drawFrame(graphics, 21, baseX + offsetX, baseY + offsetY, 0, 0, 0);
            }
            if((showAll || mode == 2) && item != 0)
            {
                int info[] = getSegmentInfo(slots[(slot << 2) + 2]);
                spriteTable[1].drawFrame(graphics, info[0] + 83, (baseX + 108) - 70 + offsetX, (baseY + 108) - 21 + offsetY, 0, 0, 0);
                if(mode == 2)
                {
                    spriteTable[1].drawFrame(graphics, 88, baseX + 17 + offsetX, baseY + 111 + offsetY, 0, 0, 0);
                    // The fill width scales info[2] / info[1] onto 74 pixels; for example, 5 of 10
                    // gives 37. info[1] must not be 0. The clip is reset to the full screen
                    // afterwards.
                    int barWidth = (info[2] * 74) / info[1];
                    setClip(graphics, baseX + 17, baseY + 111, barWidth, 20);
                    // The bar blinks only when stateByteA is 4 and barProgress differs from its
                    // target. It shows frame 89 for three frames, then 88 for three.
                    int blink = stateByteA != 4 || barProgress == menuStates[selectedIndex][(adTimer << 2) + 2] ? 0 : frameCounter % 6;
                    spriteTable[1].drawFrame(graphics, blink < 3 ? 89 : 88, baseX + 17 + offsetX, baseY + 111 + offsetY, 0, 0, 0);
                    int width = CameraOffsets.SCREEN_WIDTH;
                    int height = CameraOffsets.SCREEN_HEIGHT;
                    setClip(graphics, 0, 0, width, height);
                }
            }
            if(playerTag != 0 && selectable && selected == slot)
                if(focused && mode == 0)
                    spriteTable[1].drawFrame(graphics, 90, playerTag + baseX + offsetX, baseY + offsetY, 0, 0, 0);
                else
                if(focused && mode == 1)
                    spriteTable[1].drawFrame(graphics, 95, playerTag + baseX + offsetX, baseY + offsetY, 0, 0, 0);
        }

    }

    /**
     * drawItemList caps count at slots.length / 4.
     */
    private static void drawItemListShort(int slots[], int table, int firstRow, int selected, boolean selectable, boolean showAll, boolean focused, int mode)
    {
        drawItemList(slots, table, firstRow, selected, 0, slots.length / 3, true, false, focused, mode);
    }

    /**
     * Adds src into dest with per-channel saturation and replaces the alpha with the given one.
     * Example: red 0xC0 + 0x80 clamps to 0xFF. Channels stay in their masked positions, so no sum
     * carries into the next channel. dest is packed with lastColumn + 1 pixels per row starting at
     * index 0, and row must reach rowEnd exactly in rowStep steps or the loop never ends.
     */
    private static final void blendAdditive(int src[], int srcOffset, int srcStart, int srcRowStep, int dest[], int row, int rowStep, int rowEnd, 
            int lastColumn, int srcStep, int alpha)
    {
        int alphaBits = (alpha & 0xff) << 24;
        int destIndex = 0;
        while(row != rowEnd)
        {
            int srcIndex = srcOffset + srcStart;
            for(int column = lastColumn; column >= 0; column--)
            {
                int srcPixel = src[srcIndex];
                int destPixel = dest[destIndex];
                int srcGreen = 0xff00 & srcPixel;
                int srcBlue = srcPixel & 0xff;
                int destGreen = 0xff00 & destPixel;
                int destBlue = destPixel & 0xff;
                int red = (0xff0000 & srcPixel) + (0xff0000 & destPixel);
                if(red > 0xff0000)
                    red = 0xff0000;
                int green = srcGreen + destGreen;
                if(green > 65280)
                    green = 65280;
                int blue = srcBlue + destBlue;
                if(blue > 255)
                    blue = 255;
                dest[destIndex] = blue | (alphaBits | red | green);
                srcIndex += srcStep;
                destIndex++;
            }

            row += rowStep;
            srcOffset += srcRowStep;
        }
    }

    /**
     * Per channel, a layer value below 128 gives base * layer / 128; otherwise the result is 255 -
     * (255 - base)(255 - layer) / 128. Results stay within 0..255. Example with base 200: layer 64
     * gives 100 and layer 192 gives 228. Mode 0 reads base from dest and layer from src; other
     * modes swap them. Only the low 8 bits of alpha survive the shift.
     */
    private static final void blendMode(int src[], int srcOffset, int srcStart, int srcRowStep, int dest[], int row, int rowStep, int rowEnd, 
            int lastColumn, int srcStep, int alpha, int mode)
    {
        // overlay-style blend; mode chooses which layer decides the dark or light branch
        if(mode == 0)
        {
            int destIndex = 0;
            while(row != rowEnd)
            {
                int srcIndex = srcOffset + srcStart;
                for(int column = lastColumn; column >= 0; column--)
                {
                    int base = dest[destIndex];
                    int layer = src[srcIndex];
                    int baseR = base >> 16 & 0xff;
                    int baseG = base >> 8 & 0xff;
                    int baseB = base & 0xff;
                    int layerR = layer >> 16 & 0xff;
                    int layerG = layer >> 8 & 0xff;
                    int layerB = layer & 0xff;
                    dest[destIndex] = (layerB < 128 ? baseB * layerB >> 7 : 255 - ((255 - baseB) * (255 - layerB) >> 7)) | (alpha << 24
                            | (layerR < 128 ? baseR * layerR >> 7 : 255 - ((255 - baseR) * (255 - layerR) >> 7)) << 16
                            | (layerG < 128 ? baseG * layerG >> 7 : 255 - ((255 - baseG) * (255 - layerG) >> 7)) << 8);
                    srcIndex += srcStep;
                    destIndex++;
                }

                row += rowStep;
                srcOffset += srcRowStep;
            }

        } else
        {
            int destIndex = 0;
            while(row != rowEnd)
            {
                int srcIndex = srcOffset + srcStart;
                for(int column = lastColumn; column >= 0; column--)
                {
                    int base = src[srcIndex];
                    int layer = dest[destIndex];
                    int baseR = base >> 16 & 0xff;
                    int baseG = base >> 8 & 0xff;
                    int baseB = base & 0xff;
                    int layerR = layer >> 16 & 0xff;
                    int layerG = layer >> 8 & 0xff;
                    int layerB = layer & 0xff;
                    dest[destIndex] = (layerB < 128 ? baseB * layerB >> 7 : 255 - ((255 - baseB) * (255 - layerB) >> 7)) | (alpha << 24
                            | (layerR < 128 ? baseR * layerR >> 7 : 255 - ((255 - baseR) * (255 - layerR) >> 7)) << 16
                            | (layerG < 128 ? baseG * layerG >> 7 : 255 - ((255 - baseG) * (255 - layerG) >> 7)) << 8);
                    srcIndex += srcStep;
                    destIndex++;
                }

                row += rowStep;
                srcOffset += srcRowStep;
            }

        }
    }
}
