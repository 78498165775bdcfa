package com.solsatra.android.GAND.GloftACRE_scr800;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpriteTest {
    private static final int WHITE = 0xFFFFFFFF;
    private static final int RED = 0xFFFF0000;
    private static final int GREEN = 0xFF00FF00;
    private static final int BLUE = 0xFF0000FF;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    private void write(int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(value >> (i << 3));
        }
    }

    /** Modules are width, height, then indices (missing ones 0). One palette: 0 transparent, 1 red, 2 green, 3 blue. */
    private Sprite load(int[][] modules, int[][] frames) {
        out.reset();
        write(modules.length, 2);
        for (int[] module : modules) {
            write(module[0], 2);
            write(module[1], 2);
            for (int i = 0; i < module[0] * module[1]; i++) {
                write(i + 2 < module.length ? module[i + 2] : 0, 1);
            }
        }
        write(1, 1);
        write(4, 2);
        for (int colour : new int[] {0x00FF00FF, RED, GREEN, BLUE}) {
            write(colour, 4);
        }
        write(frames.length, 2);
        for (int[] frame : frames) {
            write(frame.length / 4, 1);
            for (int i = 0; i < frame.length; i += 4) {
                write(frame[i], 2);
                write(frame[i + 1], 2);
                write(frame[i + 2], 2);
                write(frame[i + 3], 1);
            }
            write(0, 1);
        }
        write(0, 2);
        Sprite sprite = new Sprite();
        sprite.loadData(out.toByteArray(), 0);
        return sprite;
    }

    /** Draws the frame at (10, 10) with the flags and checks the listed pixels; all others stay white. */
    private void assertDrawn(Sprite sprite, int frame, int flags, int... expected) {
        ImageBuffer image = ImageBuffer.createImage(20, 20);
        sprite.paintFrame(image.getGraphics(), frame, 10, 10, flags, 0, 0);
        int[] pixels = new int[400];
        image.getRGB(pixels, 0, 20, 0, 0, 20, 20);
        int[] want = new int[400];
        java.util.Arrays.fill(want, WHITE);
        for (int i = 0; i < expected.length; i += 3) {
            want[expected[i + 1] * 20 + expected[i]] = expected[i + 2];
        }
        assertArrayEquals("flags " + flags, want, pixels);
    }

    @Test
    public void framesAreDrawnMirroredAndTurned() {
        // A 3x2 module (red green -, blue - -), placed at (1, 0) in frame 0 and turned by its own
        // flags at (0, 0) in frame 1.
        Sprite sprite = load(new int[][] {{3, 2, 1, 2, 0, 3, 0, 0}}, new int[][] {{0, 1, 0, 0}, {0, 0, 0, 4}});
        assertDrawn(sprite, 0, 0, 11, 10, RED, 12, 10, GREEN, 11, 11, BLUE);
        // Mirrored around x = 10, the module covers x 6 to 8.
        assertDrawn(sprite, 0, 1, 8, 10, RED, 7, 10, GREEN, 8, 11, BLUE);
        // Mirrored around y = 10, it covers y 8 and 9, rows swapped.
        assertDrawn(sprite, 0, 2, 11, 9, RED, 12, 9, GREEN, 11, 8, BLUE);
        // Turned clockwise around (10, 10): x 8 and 9, y 11 to 13.
        assertDrawn(sprite, 0, 4, 9, 11, RED, 9, 12, GREEN, 8, 11, BLUE);
        // The turned module (blue red, - green, - -) 2 wide, mirrored around x = 10: x 8 and 9.
        assertDrawn(sprite, 1, 1, 8, 10, RED, 9, 10, BLUE, 8, 11, GREEN);
    }

    @Test
    public void textIsWrappedIntoTheLineTable() {
        // Glyphs: 'a' is module 0 (5 wide), ' ' module 1 (3 wide); entry 0 is the line spacing.
        Sprite font = load(new int[][] {{5, 7}, {3, 7}}, new int[0][]);
        short[] glyphs = new short[128];
        java.util.Arrays.fill(glyphs, (short) -1);
        glyphs[0] = 2;
        glyphs['a'] = 0;
        glyphs[' '] = 1;
        font.setData(glyphs);
        String text = "aa aaa a\naaaaa";
        // Per line: end, start, width. Lines break at the last space that fits 20 pixels, always
        // at '\n', and inside a word wider than the line.
        assertArrayEquals(new short[] {5, 2, 0, 10, 6, 3, 15, 8, 7, 5, 13, 9, 20, 14, 13, 5}, font.wrapText(text, 20, false));
        assertEquals("aa\naaa\na\naaaa\na", font.wrapText(text, 20));
        font.measureString("aa\naaa", null);
        assertEquals(15, Sprite.textWidth);
        assertEquals(7 + 2 + 7, Sprite.textHeight);
    }
}
