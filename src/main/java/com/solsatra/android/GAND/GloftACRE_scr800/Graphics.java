package com.solsatra.android.GAND.GloftACRE_scr800;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * J2ME Graphics over an Android Canvas: an opaque colour, a rectangular clip and a translated
 * origin. Anchors: HCENTER 1, VCENTER 2, LEFT 4, RIGHT 8, TOP 16, BOTTOM 32 (0 = TOP|LEFT).
 */
public class Graphics {
	private final Canvas canvas;
	// No flags: no antialiasing, pixels are drawn whole as in J2ME.
	private final Paint paint = new Paint(0);
	private final int base;
	private int translateX;
	private int translateY;
	// The clip, in canvas coordinates.
	private int clipX;
	private int clipY;
	private int clipWidth;
	private int clipHeight;

	Graphics(Canvas canvas) {
		this.canvas = canvas;
		base = canvas.save();
		clipWidth = canvas.getWidth();
		clipHeight = canvas.getHeight();
	}

	/** The top (alpha) byte is ignored: drawing is always opaque. */
	public void setColor(int rgb) {
		paint.setColor(0xFF000000 | rgb);
	}

	public int getColor() {
		return paint.getColor() & 0xFFFFFF;
	}

	/** Replaces the clip. */
	public void setClipRect(int x, int y, int w, int h) {
		clipX = x + translateX;
		clipY = y + translateY;
		clipWidth = w;
		clipHeight = h;
		canvas.restoreToCount(base);
		canvas.save();
		canvas.clipRect(clipX, clipY, clipX + w, clipY + h);
	}

	/** Intersects the clip with the rectangle. */
	public void clipRect(int x, int y, int w, int h) {
		int left = Math.max(clipX, x + translateX);
		int top = Math.max(clipY, y + translateY);
		int right = Math.min(clipX + clipWidth, x + translateX + w);
		int bottom = Math.min(clipY + clipHeight, y + translateY + h);
		setClipRect(left - translateX, top - translateY, Math.max(0, right - left), Math.max(0, bottom - top));
	}

	public int getClipX() {
		return clipX - translateX;
	}

	public int getClipY() {
		return clipY - translateY;
	}

	public int getClipWidth() {
		return clipWidth;
	}

	public int getClipHeight() {
		return clipHeight;
	}

	public void translate(int dx, int dy) {
		translateX += dx;
		translateY += dy;
	}

	public int getTranslateX() {
		return translateX;
	}

	public int getTranslateY() {
		return translateY;
	}

	public void fillRect(int x, int y, int w, int h) {
		if (w > 0 && h > 0) {
			x += translateX;
			y += translateY;
			canvas.drawRect(x, y, x + w, y + h, paint);
		}
	}

	/** The outline covers (w + 1) x (h + 1) pixels. */
	public void drawRect(int x, int y, int w, int h) {
		if (w >= 0 && h >= 0) {
			fillRect(x, y, w + 1, 1);
			fillRect(x, y + h, w + 1, 1);
			fillRect(x, y, 1, h + 1);
			fillRect(x + w, y, 1, h + 1);
		}
	}

	/** Both end points are drawn (a hairline through pixel centres leaves out one of them). */
	public void drawLine(int x1, int y1, int x2, int y2) {
		float dx = translateX + 0.5f;
		float dy = translateY + 0.5f;
		canvas.drawLine(x1 + dx, y1 + dy, x2 + dx, y2 + dy, paint);
		canvas.drawPoints(new float[] {x1 + dx, y1 + dy, x2 + dx, y2 + dy}, paint);
	}

	/** J2ME fillRoundRect: corners rounded by arcs of arcW x arcH. */
	public void fillRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
		x += translateX;
		y += translateY;
		canvas.drawRoundRect(x, y, x + w, y + h, arcW / 2f, arcH / 2f, paint);
	}

	/** J2ME fillArc: the sector of the ellipse in the box from start through arc degrees. */
	public void fillArc(int x, int y, int w, int h, int start, int arc) {
		x += translateX;
		y += translateY;
		canvas.drawArc(x, y, x + w, y + h, -start, -arc, true, paint);
	}

	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		Path path = new Path();
		path.moveTo(x1 + translateX, y1 + translateY);
		path.lineTo(x2 + translateX, y2 + translateY);
		path.lineTo(x3 + translateX, y3 + translateY);
		canvas.drawPath(path, paint);
	}

	public void drawImage(ImageBuffer image, int x, int y, int anchor) {
		Bitmap bitmap = image.bitmap;
		if ((anchor & 1) != 0) {
			x -= bitmap.getWidth() / 2;
		} else if ((anchor & 8) != 0) {
			x -= bitmap.getWidth();
		}
		if ((anchor & 2) != 0) {
			y -= bitmap.getHeight() / 2;
		} else if ((anchor & 32) != 0) {
			y -= bitmap.getHeight();
		}
		canvas.drawBitmap(bitmap, x + translateX, y + translateY, null);
	}

	/** Draws w x h ARGB pixels; without processAlpha they are drawn opaque. */
	public void drawRGB(int[] argb, int offset, int scan, int x, int y, int w, int h, boolean processAlpha) {
		if (w <= 0 || h <= 0) {
			return;
		}
		Bitmap pixels = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		if (processAlpha) {
			pixels.setPixels(argb, offset, scan, 0, 0, w, h);
		} else {
			int[] opaque = new int[w * h];
			for (int row = 0; row < h; row++) {
				for (int col = 0; col < w; col++) {
					opaque[row * w + col] = argb[offset + row * scan + col] | 0xFF000000;
				}
			}
			pixels.setPixels(opaque, 0, w, 0, 0, w, h);
		}
		canvas.drawBitmap(pixels, x + translateX, y + translateY, null);
		pixels.recycle();
	}
}
