/*
 * Keeps one static GameScreen across resumes: the first resume records this activity, and creates
 * and starts the engine; every resume starts a session, and pause idles the engine.
 */
package com.solsatra.android.GAND.GloftACRE_scr800;

public class GameActivity extends BaseActivity {
    public static GameActivity instance;
    public static GameScreen engine;

    private boolean initialized;

    private void storeInstance() {
        instance = this;
    }

    @Override
    public final void onResume() {
        if (!this.initialized) {
            this.initialized = true;
            this.storeInstance();
        }

        // Engine is static, so later resumes reuse it instead of building another.
        if (engine == null) {
            engine = new GameScreen(this, ResourceHelper.fromActivity(this));
            engine.launchLoop();
            GameScreen.languageCode = GameScreen.getLocale();
        }

        engine.startSession();
    }

    @Override
    public final void onPause() {
        GameScreen.enterIdleState();
    }
}
