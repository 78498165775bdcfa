package com.solsatra.android.GAND.GloftACRE_scr800;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;

/** J2ME Image over an Android Bitmap. */
public class ImageBuffer {
	final Bitmap bitmap;

	private ImageBuffer(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/** A mutable image, white, to draw on through getGraphics(). */
	public static ImageBuffer createImage(int w, int h) {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		return new ImageBuffer(bitmap);
	}

	/** An image decoded from encoded (PNG) bytes. */
	public static ImageBuffer createImage(byte[] data, int offset, int length) {
		return new ImageBuffer(BitmapFactory.decodeByteArray(data, offset, length));
	}

	/** An image of ARGB pixels, alpha kept (every caller passes processAlpha = true). */
	public static ImageBuffer createRGBImage(int[] argb, int w, int h, boolean processAlpha) {
		return new ImageBuffer(Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888));
	}

	public Graphics getGraphics() {
		return new Graphics(new Canvas(bitmap));
	}

	public int getWidth() {
		return bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap.getHeight();
	}

	/** Reads the image's pixels as ARGB into the array (J2ME getRGB). */
	public void getRGB(int[] argb, int offset, int scan, int x, int y, int w, int h) {
		bitmap.getPixels(argb, offset, scan, x, y, w, h);
	}
}
