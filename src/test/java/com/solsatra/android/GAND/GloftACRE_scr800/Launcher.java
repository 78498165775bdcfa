package com.solsatra.android.GAND.GloftACRE_scr800;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Starts the game as the phone does and plays the steps of -Dinput (see README), printing the
 * state reached after each step and writing frames as PNG under target/frames/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class Launcher {
	private ActivityController<HostActivity> host;

	@Test
	public void run() throws Exception {
		start();
		for (String step : System.getProperty("input", "wait 20000; frame start").split("[;\n]")) {
			if (!step.isBlank()) {
				step(step.trim());
				System.out.println(step.trim() + " -> state " + GameScreen.currentState);
			}
		}
	}

	void start() {
		if (System.getProperty("language") != null) {
			Locale.setDefault(Locale.forLanguageTag(System.getProperty("language")));
		}
		host = Robolectric.buildActivity(HostActivity.class).setup();
		idle();
	}

	/** Lets the game run until it reaches the state, for at most ms; false if it doesn't. */
	boolean waitState(int state, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (GameScreen.currentState != state && System.currentTimeMillis() < end) {
			waitFor(50);
		}
		return GameScreen.currentState == state;
	}

	/** Boots the game and takes it past the title to the main menu. */
	void mainMenu() throws Exception {
		start();
		waitState(5, 60000);
		step("key 5");
		waitState(6, 10000);
	}

	/**
	 * The phone ends the app's process and starts it again: the game's loop stops, its state is
	 * dropped and a new host starts it; the record stores stay.
	 */
	void restart() throws Exception {
		GameScreen.idleTicks = -1;
		waitFor(300);
		GameActivity.engine = null;
		start();
	}

	/** Runs one step: wait MS, key NAME, hold NAME MS, touch X Y, drag X1 Y1 X2 Y2, pause, resume, restart, frame NAME. */
	void step(String step) throws Exception {
		String[] a = step.split("\\s+");
		switch (a[0]) {
		case "wait":
			waitFor(Integer.parseInt(a[1]));
			break;
		case "key":
			key(a[1], 150);
			break;
		case "hold":
			key(a[1], Integer.parseInt(a[2]));
			break;
		case "touch":
			touch(MotionEvent.ACTION_DOWN, a[1], a[2]);
			waitFor(150);
			touch(MotionEvent.ACTION_UP, a[1], a[2]);
			waitFor(150);
			break;
		case "drag":
			touch(MotionEvent.ACTION_DOWN, a[1], a[2]);
			waitFor(150);
			touch(MotionEvent.ACTION_MOVE, a[3], a[4]);
			waitFor(150);
			touch(MotionEvent.ACTION_UP, a[3], a[4]);
			waitFor(150);
			break;
		case "pause":
			host.pause();
			waitFor(300);
			break;
		case "resume":
			host.resume();
			waitFor(800);
			break;
		case "restart":
			restart();
			break;
		case "frame":
			frame(a[1]);
			break;
		default:
			throw new IllegalArgumentException("unknown step: " + step);
		}
	}

	/** Lets the game's own thread run for ms of real time while the main thread serves the view. */
	void waitFor(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(20);
			idle();
		}
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View view() {
		return host.get().getWindow().getDecorView().findFocus();
	}

	private void key(String name, int ms) throws InterruptedException {
		int code = name.length() == 1 && Character.isDigit(name.charAt(0)) ? KeyEvent.KEYCODE_0 + name.charAt(0) - '0'
				: KeyEvent.keyCodeFromString("KEYCODE_" + name.toUpperCase());
		view().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		waitFor(ms);
		view().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		waitFor(150);
	}

	private void touch(int action, String x, String y) {
		View v = view();
		float vx = Integer.parseInt(x) * v.getWidth() / 800f;
		float vy = Integer.parseInt(y) * v.getHeight() / 480f;
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, vx, vy, 0));
	}

	/** A GameScreen field, private ones included. */
	static Object field(String name) throws Exception {
		java.lang.reflect.Field field = GameScreen.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	/** Record 1 of a record store. */
	static byte[] record(String name) throws Exception {
		return ResourceReader.open(name, false).read(1);
	}

	void frame(String name) throws Exception {
		View v = view();
		Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bitmap));
		File file = new File("target/frames/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
