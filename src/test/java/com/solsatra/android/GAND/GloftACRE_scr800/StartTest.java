package com.solsatra.android.GAND.GloftACRE_scr800;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class StartTest {
	@Test
	public void bootsThroughSplashIntroAndTitleToTheMainMenu() throws Exception {
		Launcher game = new Launcher();
		game.start();
		assertTrue(game.waitState(34, 30000));
		assertTrue(game.waitState(5, 30000));
		game.step("key 5");
		assertTrue(game.waitState(6, 10000));
	}
}
