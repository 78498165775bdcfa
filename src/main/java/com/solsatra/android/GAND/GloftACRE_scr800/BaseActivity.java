package com.solsatra.android.GAND.GloftACRE_scr800;

import android.app.Activity;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The app object (a J2ME MIDlet with its Display), run by HostActivity.
 */
public class BaseActivity {
	/** The Android activity that runs the app; HostActivity sets it before the first onResume. */
	static Activity host;
	private BaseCanvas current;

	public void onResume() {
	}

	public void onPause() {
	}

	/** A value of the app descriptor (descriptor.properties), or null if it has none. */
	public String getAppProperty(String key) {
		Properties descriptor = new Properties();
		try (InputStream in = BaseActivity.class.getResourceAsStream("/descriptor.properties")) {
			descriptor.load(in);
		} catch (IOException e) {
			return null;
		}
		return descriptor.getProperty(key);
	}

	/** The game has ended: closes the app. */
	public void onGameExit() {
		host.runOnUiThread(host::finish);
	}

	/** Back on a screen that has no back of its own: the app goes to the background. */
	public void onConfirm() {
		host.moveTaskToBack(true);
	}

	public BaseCanvas getCurrent() {
		return current;
	}

	/** Shows the canvas as the host's content and gives it the keys. */
	public void setCurrent(BaseCanvas canvas) {
		current = canvas;
		host.runOnUiThread(() -> {
			host.setContentView(canvas);
			canvas.requestFocus();
		});
	}
}
