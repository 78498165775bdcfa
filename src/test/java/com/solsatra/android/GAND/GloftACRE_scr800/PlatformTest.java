/*
 * Exercises two platform layers under Robolectric: a named record store whose records persist
 * across close and reopen, and an image buffer whose Graphics places images by anchor and confines
 * drawing to the translated clip. Expected pixels are built with fill and compared with what
 * getRGB reads back, so every untouched pixel must stay white.
 */
package com.solsatra.android.GAND.GloftACRE_scr800;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Activity;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
	private static final int WHITE = 0xFFFFFFFF;
	private static final int RED = 0xFFFF0000;
	private static final int GREEN = 0xFF00FF00;
	private static final int BLUE = 0xFF0000FF;

	@Test
	public void recordStoreKeepsItsRecordsAcrossOpens() throws Exception {
		BaseActivity.host = Robolectric.buildActivity(Activity.class).create().get();
		ResourceReader store = ResourceReader.open("AC3_COMMON", true);
		// The offset 1 and length 3 skip the leading 9, so record 1 holds {1, 2, 3}; the first id
		// handed out is 1.
		assertEquals(1, store.write(new byte[] {9, 1, 2, 3}, 1, 3));
		store.close();

		store = ResourceReader.open("AC3_COMMON", false);
		assertEquals(1, store.getNumRecords());
		assertArrayEquals(new byte[] {1, 2, 3}, store.read(1));
		store.write(1, new byte[] {4, 5}, 0, 2);
		store.close();

		assertArrayEquals(new byte[] {4, 5}, ResourceReader.open("AC3_COMMON", false).read(1));
		// Opening without create a store that was never written throws ResourceException.
		assertThrows(ResourceException.class, () -> ResourceReader.open("AC3_SCORE", false));
	}

	@Test
	public void drawsAtEachAnchorAndInsideTheClip() {
		ImageBuffer screen = ImageBuffer.createImage(40, 40);
		Graphics g = screen.getGraphics();
		int[] red = new int[4 * 2];
		Arrays.fill(red, RED);
		ImageBuffer image = ImageBuffer.createRGBImage(red, 4, 2, true);
		g.drawImage(image, 10, 10, 20); // TOP|LEFT
		// Right and bottom anchors subtract the 4x2 image's size: (30, 10) puts its left edge at
		// 26, and the centre anchor at (20, 20) puts its corner at (18, 19).
		g.drawImage(image, 30, 10, 24); // TOP|RIGHT
		g.drawImage(image, 20, 20, 3); // HCENTER|VCENTER
		g.drawImage(image, 10, 30, 36); // BOTTOM|LEFT
		g.drawImage(image, 30, 30, 40); // BOTTOM|RIGHT

		// Origin moved 2 right; the clip x 2..7 narrowed to x 5..7, y 34..39.
		g.translate(2, 0);
		g.setClipRect(0, 34, 6, 6);
		g.clipRect(3, 30, 10, 10);
		g.setColor(0x8000FF00);
		// The expected green is opaque, so this fill does not blend the colour's 0x80 alpha.
		g.fillRect(0, 0, 40, 40);
		int[] clearBlue = new int[4 * 2];
		Arrays.fill(clearBlue, BLUE & 0xFFFFFF);
		// With processAlpha false the zero-alpha blue still draws opaque; x 3 plus the translation
		// lands at 5, and the 4-wide rows are cut to x 5..7.
		g.drawRGB(clearBlue, 0, 4, 3, 36, 4, 2, false);

		int[] expected = new int[40 * 40];
		Arrays.fill(expected, WHITE);
		fill(expected, 10, 10, 4, 2, RED);
		fill(expected, 26, 10, 4, 2, RED);
		fill(expected, 18, 19, 4, 2, RED);
		fill(expected, 10, 28, 4, 2, RED);
		fill(expected, 26, 28, 4, 2, RED);
		fill(expected, 5, 34, 3, 6, GREEN);
		fill(expected, 5, 36, 3, 2, BLUE);
		int[] pixels = new int[40 * 40];
		screen.getRGB(pixels, 0, 40, 0, 0, 40, 40);
		assertArrayEquals(expected, pixels);
	}

	private static void fill(int[] pixels, int x, int y, int w, int h, int color) {
		for (int row = y; row < y + h; row++) {
			Arrays.fill(pixels, row * 40 + x, row * 40 + x + w, color);
		}
	}
}
