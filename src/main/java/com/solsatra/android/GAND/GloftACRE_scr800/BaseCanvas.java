package com.solsatra.android.GAND.GloftACRE_scr800;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * The game's canvas (J2ME Canvas) on an 800x480 logical screen.
 * The game's thread calls updateFrame() and tick(), which renders paint(Graphics) into the frame
 * on that thread; onDraw scales the frame to the view. Keys and touches reach the game as J2ME
 * key codes and logical coordinates. Paints, input and the host's lifecycle calls hold the app
 * object's lock, so they run one at a time, as on a J2ME event thread.
 */
public abstract class BaseCanvas extends View {
	private final BaseActivity app;
	private final Bitmap frame = Bitmap.createBitmap(CameraOffsets.SCREEN_WIDTH, CameraOffsets.SCREEN_HEIGHT,
			Bitmap.Config.ARGB_8888);
	private final Rect viewBounds = new Rect();
	private boolean repaintPending;

	protected BaseCanvas(BaseActivity activity) {
		super(BaseActivity.host);
		app = activity;
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public abstract void paint(Graphics g);

	protected void onKeyDown(int code) {
	}

	protected void onKeyUp(int code) {
	}

	protected void onPointerPressed(int x, int y) {
	}

	protected void onPointerDragged(int x, int y) {
	}

	protected void onPointerReleased(int x, int y) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	/** J2ME repaint(): asks for a paint, which the next tick() runs. */
	protected final void updateFrame() {
		repaintPending = true;
	}

	/** J2ME serviceRepaints(): runs the pending paint on this thread and returns when it is done. */
	protected final void tick() {
		if (repaintPending) {
			repaintPending = false;
			synchronized (app) {
				paint(new Graphics(new Canvas(frame)));
			}
			postInvalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		viewBounds.set(0, 0, getWidth(), getHeight());
		synchronized (app) {
			canvas.drawBitmap(frame, null, viewBounds, null);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int code = gameKey(keyCode);
		if (code == 0) {
			return super.onKeyDown(keyCode, event);
		}
		// J2ME sends a held key's repeats as keyRepeated, not as presses.
		if (event.getRepeatCount() == 0) {
			synchronized (app) {
				onKeyDown(code);
			}
		}
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		int code = gameKey(keyCode);
		if (code == 0) {
			return super.onKeyUp(keyCode, event);
		}
		synchronized (app) {
			onKeyUp(code);
		}
		return true;
	}

	/**
	 * The J2ME code of an Android key, or 0 for keys the game doesn't take: digits, '*' and '#'
	 * as themselves, the D-pad as the digits TouchMenu's pad sends ('2' up, '8' down, '4' left,
	 * '6' right, '5' fire), soft keys -6/-7, back -8, menu -9.
	 */
	private static int gameKey(int keyCode) {
		if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
			return '0' + keyCode - KeyEvent.KEYCODE_0;
		}
		switch (keyCode) {
		case KeyEvent.KEYCODE_STAR:
			return '*';
		case KeyEvent.KEYCODE_POUND:
			return '#';
		case KeyEvent.KEYCODE_DPAD_UP:
			return '2';
		case KeyEvent.KEYCODE_DPAD_DOWN:
			return '8';
		case KeyEvent.KEYCODE_DPAD_LEFT:
			return '4';
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return '6';
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			return '5';
		case KeyEvent.KEYCODE_SOFT_LEFT:
			return -6;
		case KeyEvent.KEYCODE_SOFT_RIGHT:
			return -7;
		case KeyEvent.KEYCODE_BACK:
			return -8;
		case KeyEvent.KEYCODE_MENU:
			return -9;
		default:
			return 0;
		}
	}

	/** Touches go to the game per pointer (ids 0-4), in logical 800x480 coordinates. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		for (int i = 0; i < event.getPointerCount(); i++) {
			int pointer = event.getPointerId(i);
			boolean acting = i == event.getActionIndex();
			if (pointer >= 5 || action != MotionEvent.ACTION_MOVE && !acting) {
				continue;
			}
			int x = (int) event.getX(i) * CameraOffsets.SCREEN_WIDTH / getWidth();
			int y = (int) event.getY(i) * CameraOffsets.SCREEN_HEIGHT / getHeight();
			synchronized (app) {
				GameScreen.Pointer_SetCurrentPointer(pointer);
				switch (action) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
					onPointerPressed(x, y);
					break;
				case MotionEvent.ACTION_MOVE:
					onPointerDragged(x, y);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
				case MotionEvent.ACTION_CANCEL:
					onPointerReleased(x, y);
					break;
				}
			}
		}
		return true;
	}
}
