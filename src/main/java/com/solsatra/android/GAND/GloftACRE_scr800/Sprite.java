package com.solsatra.android.GAND.GloftACRE_scr800;

/**
 * A sheet of modules (8-bit indexed pixels), ARGB palettes, frames made of modules and
 * animations made of frames. The font is a sheet too: its modules are the glyphs.
 */
final class Sprite {
    /**
     * A software render target. Nothing sets it, so drawing always goes through Graphics; the
     * painters test it before using the Graphics they are given.
     */
    static int[] renderTarget;
    static int targetWidth;
    static int targetHeight;
    static int targetStride;
    /**
     * The clip of the render target. The scaling effects cut their output at its width and
     * height even without a target, so these start as the screen.
     */
    static int targetClipX;
    static int targetClipY;
    static int targetClipWidth = GameScreen.screenWidth;
    static int targetClipHeight = GameScreen.screenHeight;
    /** The size of the last text given to measureString. */
    static int textWidth;
    static int textHeight;
    /** Shared scratch pixels; 128 by 128 fit, as the brush of setColor needs. */
    static int[] tempBuffer = new int[16384];
    /** The two pixels of one antialiased line step. */
    static int[] scanBuffer = new int[2];
    /** Scratch pixels larger than tempBuffer, or needed beside it; freeShared drops them. */
    static int[] sharedCache;
    /** The activeLayers bits whose effects renderFrame and renderEffects apply. */
    private static final int effectBits = 0x7660;
    private static byte[] data;
    private static int pos;
    private static final int[] rect = new int[4];

    private byte[][] pixels;
    private int[] widths;
    private int[] heights;
    private int[][] palettes;
    /** ARGB copies of the modules, per palette, made by buildCache. */
    private int[][][] caches;
    /** Four values per module placed: module, x, y, flags. */
    private int[][] frames;
    /** Four values per rectangle: x, y, width, height. */
    private int[][] rects;
    /** Two values per step: frame, time in ticks. */
    private int[][] anims;
    private int palette;
    private int flipMode;
    private short[] glyphs;
    private int lineHeight;
    int lineSpacing;

    /**
     * Reads a sheet. All numbers are little-endian:
     * <pre>
     * u16 module count, then per module: u16 width, u16 height, width*height u8 palette indices
     *     (row by row)
     * u8 palette count, u16 colour count, then per palette: colour count u32 ARGB colours
     *     (a transparent colour should be 0x00FF00FF: the effects that drop alpha key out magenta)
     * u16 frame count, then per frame: u8 module count, per module: u16 module, s16 x, s16 y,
     *     u8 flags (1 mirror x, 2 mirror y, 4 turn 90 degrees clockwise, after the mirroring);
     *     u8 rectangle count, per rectangle: s16 x, s16 y, s16 width, s16 height
     * u16 animation count, then per animation: u8 step count, per step: u16 frame, u8 ticks
     * </pre>
     */
    void loadData(byte[] bytes, int offset) {
        data = bytes;
        pos = offset;
        int count = read(2);
        pixels = new byte[count][];
        widths = new int[count];
        heights = new int[count];
        for (int i = 0; i < count; i++) {
            widths[i] = read(2);
            heights[i] = read(2);
            pixels[i] = new byte[widths[i] * heights[i]];
            System.arraycopy(data, pos, pixels[i], 0, pixels[i].length);
            pos += pixels[i].length;
        }
        palettes = new int[read(1)][read(2)];
        for (int i = 0; i < palettes.length; i++) {
            for (int j = 0; j < palettes[i].length; j++) {
                palettes[i][j] = read(4);
            }
        }
        caches = new int[palettes.length][][];
        frames = new int[read(2)][];
        rects = new int[frames.length][];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = new int[read(1) * 4];
            for (int j = 0; j < frames[i].length; j += 4) {
                frames[i][j] = read(2);
                frames[i][j + 1] = (short) read(2);
                frames[i][j + 2] = (short) read(2);
                frames[i][j + 3] = read(1);
            }
            rects[i] = new int[read(1) * 4];
            for (int j = 0; j < rects[i].length; j++) {
                rects[i][j] = (short) read(2);
            }
        }
        anims = new int[read(2)][];
        for (int i = 0; i < anims.length; i++) {
            anims[i] = new int[read(1) * 2];
            for (int j = 0; j < anims[i].length; j += 2) {
                anims[i][j] = read(2);
                anims[i][j + 1] = read(1);
            }
        }
        data = null;
    }

    private static int read(int bytes) {
        int value = 0;
        for (int i = 0; i < bytes; i++) {
            value |= (data[pos++] & 0xFF) << (i << 3);
        }
        return value;
    }

    void setFlipX(boolean flip) {
        flipMode = flip ? 1 : 0;
    }

    void setFlipY(boolean flip) {
        flipMode = flip ? 2 : 0;
    }

    /** The mirroring loaded with the sheet; every draw of it is mirrored around its position. */
    int getFlipMode() {
        return flipMode;
    }

    /**
     * Makes ARGB copies of modules first to last (-1: the last module) in a palette. The last
     * argument is -1 at every call.
     */
    void buildCache(int palette, int first, int last, int unused) {
        if (caches[palette] == null) {
            caches[palette] = new int[pixels.length][];
        }
        if (last < 0) {
            last = pixels.length - 1;
        }
        for (int i = first; i <= last; i++) {
            caches[palette][i] = toArgb(pixels[i], palettes[palette]);
        }
    }

    /** The same as buildCache; the last argument is false at every call. */
    void buildCache(int palette, int first, int last, boolean unused) {
        buildCache(palette, first, last, -1);
    }

    void dropCache(int palette) {
        caches[palette] = null;
    }

    /** Drops the ARGB copies of modules first to last (-1: the last module) in every palette. */
    void freeCache(int first, int last) {
        if (last < 0) {
            last = pixels.length - 1;
        }
        for (int i = 0; i < caches.length; i++) {
            for (int j = first; caches[i] != null && j <= last; j++) {
                caches[i][j] = null;
            }
        }
    }

    /**
     * Nothing to do: the pixels are kept after caching, because setPalette and buildCache may need
     * them again.
     */
    void setExtraFlag(boolean flag) {
    }

    int[] getPalette(int slot) {
        return palettes[slot];
    }

    /** Replaces a palette, and remakes the ARGB copies already made in it. */
    void setPalette(int slot, int[] argb) {
        palettes[slot] = argb;
        if (caches[slot] == null) {
            return;
        }
        for (int i = 0; i < pixels.length; i++) {
            if (caches[slot][i] != null) {
                caches[slot][i] = toArgb(pixels[i], argb);
            }
        }
    }

    /** Replaces a palette with the u32 little-endian ARGB colours of a pack entry. */
    void loadPalette(int slot, byte[] bytes) {
        data = bytes;
        pos = 0;
        int[] argb = new int[bytes.length >> 2];
        for (int i = 0; i < argb.length; i++) {
            argb[i] = read(4);
        }
        data = null;
        setPalette(slot, argb);
    }

    /**
     * Entry c of the table is the module drawn for character c, or negative for none. Entry 0
     * (character 0 is never drawn) is the line spacing. The line height is the tallest glyph.
     */
    void setData(short[] table) {
        glyphs = table;
        lineSpacing = table[0];
        lineHeight = 0;
        for (int i = 1; i < table.length; i++) {
            if (table[i] >= 0 && heights[table[i]] > lineHeight) {
                lineHeight = heights[table[i]];
            }
        }
    }

    int getPalette() {
        return palette;
    }

    void setPalette(int palette) {
        this.palette = palette;
    }

    void paintFrame(Graphics g, int frame, int x, int y, int flags, int offsetX, int offsetY) {
        int[] parts = frames[frame];
        for (int i = 0; i < parts.length; i += 4) {
            drawModule(g, parts[i], x + offsetX, y + offsetY, flags, parts[i + 3], parts[i + 1], parts[i + 2]);
        }
    }

    void paintFrameAt(Graphics g, int frame, int x, int y, int flags, int offsetX) {
        paintFrame(g, frame, x, y, flags, offsetX, 0);
    }

    void paintAnimFrame(Graphics g, int anim, int index, int x, int y, int flags, int offsetX, int offsetY) {
        paintFrame(g, getAnimFrame(anim, index), x, y, flags, offsetX, offsetY);
    }

    /** Draws a module at (x, y), mirrored in place by its own flags. */
    void paintModule(Graphics g, int module, int x, int y, int flags) {
        drawModule(g, module, x, y, 0, flags, 0, 0);
    }

    /**
     * Draws a module placed at (moduleX, moduleY) in a frame drawn at (x, y) with flags, so the
     * flags mirror it around (x, y).
     */
    void paintModuleOffset(Graphics g, int module, int x, int y, int flags, int moduleX, int moduleY) {
        drawModule(g, module, x, y, flags, 0, moduleX, moduleY);
    }

    /**
     * The frame's flags move the module's place and add to its own flags. While an effect bit of
     * GameScreen.activeLayers is set, the pixels go through the effect, which may draw them itself.
     */
    private void drawModule(Graphics g, int module, int x, int y, int flags, int moduleFlags, int moduleX, int moduleY) {
        flags ^= flipMode;
        int width = widths[module];
        int height = heights[module];
        placeModule(module, moduleX, moduleY, moduleFlags, flags);
        x += rect[0];
        y += rect[1];
        // Module flags are taken before the frame's: a turned module swaps the frame's mirror
        // bits, and two turns make a turn by 180 degrees, which is both mirrors.
        int frameMirror = (moduleFlags & 4) != 0 ? (flags & 1) << 1 | (flags & 2) >> 1 : flags & 3;
        int transform = (moduleFlags & 3) ^ frameMirror;
        if ((flags & 4) != 0) {
            transform = (moduleFlags & 4) != 0 ? transform ^ 3 : transform | 4;
        } else {
            transform |= moduleFlags & 4;
        }
        int[] argb = caches[palette] != null ? caches[palette][module] : null;
        if ((GameScreen.activeLayers & effectBits) != 0) {
            int[] result = argb != null
                    ? GameScreen.renderEffects(g, argb, x, y, width, height, transform, true, true)
                    : GameScreen.renderFrame(g, pixels[module], palettes[palette], x, y, width, height, transform, true, true);
            if (result != null) {
                GameScreen.drawPixelsTransformed(g, result, 0, GameScreen.resultWidth, x, y, GameScreen.resultWidth, GameScreen.resultHeight, GameScreen.resultHasAlpha, true, 0, -1, true);
            }
            return;
        }
        if (argb == null) {
            argb = allocPixels(null, width, height);
            for (int i = width * height - 1; i >= 0; i--) {
                argb[i] = palettes[palette][pixels[module][i] & 0xFF];
            }
        }
        GameScreen.drawPixelsTransformed(g, argb, 0, width, x, y, width, height, true, true, transform, -1, true);
    }

    private static int[] toArgb(byte[] indices, int[] argb) {
        int[] result = new int[indices.length];
        for (int i = 0; i < indices.length; i++) {
            result[i] = argb[indices[i] & 0xFF];
        }
        return result;
    }

    /**
     * Puts into rect the place of a module at (x, y) in a frame drawn with flags; a turned module
     * is as wide as it was high.
     */
    private void placeModule(int module, int x, int y, int moduleFlags, int flags) {
        boolean turned = (moduleFlags & 4) != 0;
        place(x, y, turned ? heights[module] : widths[module], turned ? widths[module] : heights[module], flags);
    }

    /** Puts into rect the place of an x, y, width, height rectangle in a frame drawn with flags. */
    private static void place(int x, int y, int width, int height, int flags) {
        if ((flags & 1) != 0) {
            x = -x - width;
        }
        if ((flags & 2) != 0) {
            y = -y - height;
        }
        rect[0] = x;
        rect[1] = y;
        rect[2] = width;
        rect[3] = height;
        if ((flags & 4) != 0) {
            rect[0] = -y - height;
            rect[1] = x;
            rect[2] = height;
            rect[3] = width;
        }
    }

    int getFrameCount(int anim) {
        return anims[anim].length >> 1;
    }

    int getAnimFrame(int anim, int index) {
        return anims[anim][index << 1];
    }

    int getAnimFrameTime(int anim, int index) {
        return anims[anim][(index << 1) + 1];
    }

    /**
     * Puts the corners left, top, right, bottom of the frame drawn at (x + offsetX, y) into out.
     */
    void getFrameBounds(int[] out, int frame, int x, int y, int flags, int offsetX) {
        int[] parts = frames[frame];
        out[0] = out[1] = out[2] = out[3] = 0;
        for (int i = 0; i < parts.length; i += 4) {
            placeModule(parts[i], parts[i + 1], parts[i + 2], parts[i + 3], flags ^ flipMode);
            if (i == 0 || rect[0] < out[0]) {
                out[0] = rect[0];
            }
            if (i == 0 || rect[1] < out[1]) {
                out[1] = rect[1];
            }
            if (i == 0 || rect[0] + rect[2] > out[2]) {
                out[2] = rect[0] + rect[2];
            }
            if (i == 0 || rect[1] + rect[3] > out[3]) {
                out[3] = rect[1] + rect[3];
            }
        }
        out[0] += x + offsetX;
        out[2] += x + offsetX;
        out[1] += y;
        out[3] += y;
    }

    void getAnimFrameBounds(int[] out, int anim, int index, int x, int y, int flags) {
        getFrameBounds(out, getAnimFrame(anim, index), x, y, flags, 0);
    }

    /** The same as getFrameBounds; the last argument is false at every call. */
    void getBounds(int[] out, int frame, int x, int y, int flags, boolean unused) {
        getFrameBounds(out, frame, x, y, flags, 0);
    }

    /** The number of rectangles of a frame (hit boxes, button areas). */
    int getFrameFlags(int frame) {
        return rects[frame].length >> 2;
    }

    /** Puts x, y, width and height of a frame's rectangle, relative to the frame, into out. */
    void getOffset(int frame, int index, int[] out, int flags) {
        int[] r = rects[frame];
        place(r[index << 2], r[(index << 2) + 1], r[(index << 2) + 2], r[(index << 2) + 3], flags ^ flipMode);
        System.arraycopy(rect, 0, out, 0, 4);
    }

    private int glyph(char c) {
        return c > 0 && c < glyphs.length ? glyphs[c] : -1;
    }

    private int charsWidth(String text, int start, int end) {
        int width = 0;
        for (int i = start; i < end; i++) {
            int module = glyph(text.charAt(i));
            width += module < 0 ? 0 : widths[module];
        }
        return width;
    }

    /**
     * Breaks text into lines no wider than maxWidth, at spaces where it can and at '\n' always.
     * The result holds the line count, then per line: its end (exclusive), its start and its
     * width. The space or '\n' between two lines belongs to neither. The flag is not used.
     */
    short[] wrapText(String text, int maxWidth, boolean unused) {
        short[] lines = new short[3 * text.length() + 4];
        int count = 0;
        int start = 0;
        while (true) {
            int end = start;
            int width = 0;
            int space = -1;
            int spaceWidth = 0;
            while (end < text.length() && text.charAt(end) != '\n') {
                if (text.charAt(end) == ' ') {
                    space = end;
                    spaceWidth = width;
                }
                int charWidth = charsWidth(text, end, end + 1);
                if (width + charWidth > maxWidth && end > start) {
                    if (space > start) {
                        end = space;
                        width = spaceWidth;
                    }
                    break;
                }
                width += charWidth;
                end++;
            }
            lines[3 * count + 1] = (short) end;
            lines[3 * count + 2] = (short) start;
            lines[3 * count + 3] = (short) width;
            count++;
            if (end >= text.length()) {
                break;
            }
            start = text.charAt(end) == ' ' || text.charAt(end) == '\n' ? end + 1 : end;
        }
        lines[0] = (short) count;
        short[] result = new short[3 * count + 1];
        System.arraycopy(lines, 0, result, 0, result.length);
        return result;
    }

    /** The text with a '\n' at each break of wrapText. */
    String wrapText(String text, int maxWidth) {
        short[] lines = wrapText(text, maxWidth, false);
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < lines[0]; i++) {
            if (i > 0) {
                result.append('\n');
            }
            result.append(text.substring(lines[3 * i + 2], lines[3 * i + 1]));
        }
        return result.toString();
    }

    /**
     * Puts the size of text, whose lines end at '\n', into textWidth and textHeight. Every caller
     * passes null for the table.
     */
    void measureString(String text, short[] unused) {
        int lines = 1;
        int start = 0;
        textWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                textWidth = Math.max(textWidth, charsWidth(text, start, i));
                start = i + 1;
                lines++;
            }
        }
        textWidth = Math.max(textWidth, charsWidth(text, start, text.length()));
        textHeight = lineHeight * lines + lineSpacing * (lines - 1);
    }

    void drawString(Graphics g, String text, int x, int y, int anchor) {
        drawSubstring(g, text, x, y, anchor, 0, text.length());
    }

    /**
     * Draws characters start to end (exclusive); '\n' starts a line. The anchor places the block
     * as J2ME's does: 1 centre, 8 right (else left), 2 middle, 32 bottom (else top).
     */
    void drawSubstring(Graphics g, String text, int x, int y, int anchor, int start, int end) {
        int lines = 1;
        for (int i = start; i < end; i++) {
            lines += text.charAt(i) == '\n' ? 1 : 0;
        }
        y -= top(lines, anchor);
        while (true) {
            int lineEnd = text.indexOf('\n', start);
            if (lineEnd < 0 || lineEnd > end) {
                lineEnd = end;
            }
            drawLine(g, text, start, lineEnd, charsWidth(text, start, lineEnd), x, y, anchor);
            if (lineEnd >= end) {
                return;
            }
            start = lineEnd + 1;
            y += lineHeight + lineSpacing;
        }
    }

    /**
     * Draws lines firstLine on of a wrapText table: maxLines of them, or all for -1. With
     * maxChars at 0 or more, only that many characters show, counted from the end of the line
     * before firstLine.
     */
    void drawString(Graphics g, String text, short[] lines, int x, int y, int firstLine, int maxLines, int anchor, int maxChars) {
        int count = lines[0] - firstLine;
        if (maxLines >= 0 && maxLines < count) {
            count = maxLines;
        }
        int limit = maxChars < 0 ? text.length() : (firstLine > 0 ? lines[3 * firstLine - 2] : 0) + maxChars;
        y -= top(count, anchor);
        for (int i = firstLine; i < firstLine + count; i++) {
            drawLine(g, text, lines[3 * i + 2], Math.min(lines[3 * i + 1], limit), lines[3 * i + 3], x, y, anchor);
            y += lineHeight + lineSpacing;
        }
    }

    private int top(int lines, int anchor) {
        int height = lineHeight * lines + lineSpacing * (lines - 1);
        return (anchor & 32) != 0 ? height : (anchor & 2) != 0 ? height >> 1 : 0;
    }

    private void drawLine(Graphics g, String text, int start, int end, int width, int x, int y, int anchor) {
        x -= (anchor & 8) != 0 ? width : (anchor & 1) != 0 ? width >> 1 : 0;
        for (int i = start; i < end; i++) {
            int module = glyph(text.charAt(i));
            if (module >= 0) {
                drawModule(g, module, x, y, 0, 0, 0, 0);
                x += widths[module];
            }
        }
    }

    /**
     * Draws value in a radix, padded with zeros to minDigits. The flag is true at every call and is
     * not used.
     */
    void drawNumber(Graphics g, int value, int radix, int minDigits, int x, int y, int anchor, boolean unused) {
        String text = Integer.toString(value, radix);
        while (text.length() < minDigits) {
            text = "0" + text;
        }
        drawString(g, text, x, y, anchor);
    }

    int getLineHeight() {
        return lineHeight;
    }

    int getLineSpacing() {
        return lineSpacing;
    }

    /** Undoes a change of lineSpacing made for one draw. */
    void resetTextState() {
        lineSpacing = glyphs[0];
    }

    /** Nothing to do: no other text state outlives a draw. */
    void resetTextOffset() {
    }

    /** The shared scratch pixels, at least as many as in pixels. */
    static int[] allocPixels(int[] pixels) {
        return allocPixels(null, pixels == null ? 0 : pixels.length, 1);
    }

    /** Scratch pixels for width by height, never the array avoid. */
    static int[] allocPixels(int[] avoid, int width, int height) {
        int size = width * height;
        if (size <= tempBuffer.length && tempBuffer != avoid) {
            return tempBuffer;
        }
        if (sharedCache == null || sharedCache.length < size || sharedCache == avoid) {
            sharedCache = new int[Math.max(size, tempBuffer.length)];
        }
        return sharedCache;
    }

    static void freeShared(int[] cache) {
        if (cache == sharedCache) {
            sharedCache = null;
        }
    }

    /**
     * Mirrors and turns pixels into a width by height result: the source is width by height,
     * or height by width when bit 4 turns it.
     */
    static int[] transformPixels(int[] source, int width, int height, int transform, int[] result) {
        if (result == null) {
            result = allocPixels(source, width, height);
        }
        for (int i = width * height - 1; i >= 0; i--) {
            result[i] = source[sourceIndex(i, width, height, transform)];
        }
        return result;
    }

    static byte[] transformBytes(byte[] source, int width, int height, int transform, byte[] result) {
        if (result == null) {
            result = new byte[width * height];
        }
        for (int i = width * height - 1; i >= 0; i--) {
            result[i] = source[sourceIndex(i, width, height, transform)];
        }
        return result;
    }

    /** The source index of result pixel i; the turn is undone first, then the mirroring. */
    private static int sourceIndex(int i, int width, int height, int transform) {
        int x = i % width;
        int y = i / width;
        if ((transform & 4) != 0) {
            int turnedX = x;
            x = y;
            y = width - 1 - turnedX;
            int turnedWidth = width;
            width = height;
            height = turnedWidth;
        }
        if ((transform & 1) != 0) {
            x = width - 1 - x;
        }
        if ((transform & 2) != 0) {
            y = height - 1 - y;
        }
        return y * width + x;
    }

    /**
     * Blits ARGB pixels into the render target (rows of stride ints): alphaMode 0 copies, 1 skips
     * transparent pixels, 2 blends by alpha; the pixels are turned by transform first.
     */
    static void drawNativeFull(int[] target, int width, int height, int stride, int x, int y, int[] pixels,
            int w, int h, int alphaMode, int transform, int color) {
        if (transform != 0) {
            pixels = transformPixels(pixels, w, h, transform, null);
            if ((transform & 4) != 0) {
                int turned = w;
                w = h;
                h = turned;
            }
        }
        for (int row = Math.max(0, -y); row < h && y + row < height; row++) {
            for (int col = Math.max(0, -x); col < w && x + col < width; col++) {
                int src = pixels[row * w + col];
                int a = src >>> 24;
                int at = (y + row) * stride + x + col;
                if (alphaMode == 0 || a == 255) {
                    target[at] = src | 0xFF000000;
                } else if (alphaMode == 2 && a != 0) {
                    int dst = target[at];
                    int rb = ((src & 0xFF00FF) * a + (dst & 0xFF00FF) * (255 - a)) >> 8 & 0xFF00FF;
                    int g = ((src & 0xFF00) * a + (dst & 0xFF00) * (255 - a)) >> 8 & 0xFF00;
                    target[at] = 0xFF000000 | rb | g;
                }
            }
        }
    }

    /** Reads a region of the render target into pixels. */
    static void readNative(int[] target, int width, int height, int[] pixels, int offset, int scan, int x, int y,
            int w, int h) {
        for (int row = 0; row < h; row++) {
            System.arraycopy(target, (y + row) * width + x, pixels, offset + row * scan, w);
        }
    }

    static void fillRectToBuffer(int[] target, int width, int height, int stride, int x, int y, int w, int h,
            int color) {
        for (int row = Math.max(0, y); row < y + h && row < height; row++) {
            for (int col = Math.max(0, x); col < x + w && col < width; col++) {
                target[row * stride + col] = color;
            }
        }
    }

    static void drawRectToBuffer(int[] target, int width, int height, int stride, int x, int y, int w, int h,
            int color) {
        fillRectToBuffer(target, width, height, stride, x, y, w + 1, 1, color);
        fillRectToBuffer(target, width, height, stride, x, y + h, w + 1, 1, color);
        fillRectToBuffer(target, width, height, stride, x, y, 1, h + 1, color);
        fillRectToBuffer(target, width, height, stride, x + w, y, 1, h + 1, color);
    }

    static void drawLineToBuffer(int[] target, int width, int height, int stride, int x1, int y1, int x2,
            int y2, int color) {
        int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
        for (int i = 0; i <= steps; i++) {
            int x = steps == 0 ? x1 : x1 + (x2 - x1) * i / steps;
            int y = steps == 0 ? y1 : y1 + (y2 - y1) * i / steps;
            fillRectToBuffer(target, width, height, stride, x, y, 1, 1, color);
        }
    }
}
