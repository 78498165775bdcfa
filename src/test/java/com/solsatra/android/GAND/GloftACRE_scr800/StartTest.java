/*
 * Boots a fresh Launcher and follows its state numbers until key 5 reaches main-menu state 6; one
 * run takes the normal path through states 34 and 5, the other forces an unknown language so that
 * state 11 asks for one, and checks that the choice is kept.
 */
package com.solsatra.android.GAND.GloftACRE_scr800;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Each test starts a new game on its own files; a game the other left running is ended first. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class StartTest {
	@Test
	public void bootsThroughSplashIntroAndTitleToTheMainMenu() throws Exception {
		Launcher game = new Launcher();
		game.restart();
		assertTrue(game.waitState(34, 30000));
		assertTrue(game.waitState(5, 30000));
		game.step("key 5");
		assertTrue(game.waitState(6, 10000));
	}

	@Test
	public void firstRunOnALanguageTheGameLacksAsksForOneAndKeepsIt() throws Exception {
		Launcher game = new Launcher();
		System.setProperty("language", "xx");
		try {
			game.restart();
		} finally {
			// Cleared in finally so the forced language cannot leak into later tests in the same
			// JVM.
			System.clearProperty("language");
		}
		assertTrue(game.waitState(11, 10000));
		game.step("touch 400 158"); // the second row: languageIds[1] = 2
		assertTrue(game.waitState(5, 60000));
		assertEquals(2, Launcher.field("languageIndex"));
		assertEquals(2, Launcher.record("AC3_COMMON")[1]);
		game.step("key 5");
		assertTrue(game.waitState(6, 10000));
	}
}
