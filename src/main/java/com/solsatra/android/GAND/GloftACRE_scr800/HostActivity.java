package com.solsatra.android.GAND.GloftACRE_scr800;

import android.app.Activity;
import android.os.Bundle;
import java.util.Locale;

/**
 * The launcher: runs the game's app object, hands it this activity and forwards the lifecycle,
 * to the app and to the canvas it shows (J2ME showNotify/hideNotify). The game shows its canvas
 * itself (BaseActivity.setCurrent).
 */
public class HostActivity extends Activity {
	private BaseActivity app;

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		System.setProperty("microedition.locale", Locale.getDefault().toLanguageTag());
		BaseActivity.host = this;
		app = new GameActivity();
	}

	@Override
	protected void onResume() {
		super.onResume();
		synchronized (app) {
			app.onResume();
			if (app.getCurrent() != null) {
				app.getCurrent().onResume();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		synchronized (app) {
			if (app.getCurrent() != null) {
				app.getCurrent().onPause();
			}
			app.onPause();
		}
	}
}
