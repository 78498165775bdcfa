package com.solsatra.android.GAND.GloftACRE_scr800;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The jobs of play: new game, slots, level select, loading, play, pause, the player failing, the
 * level's end, the credits and continue. The methods share one running game, in order (the
 * first runs with no save; the last leaves through the exit dialog). Each starts from the main
 * menu. Level 0 of the packs: the player starts at (0, 0); right along the top lie a recruit
 * (60), the checkpoint (120) and the goal (200); down, the hazard (0, 100); down then right, the
 * banner (60, 60).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayJobsTest {
	private static Launcher game;

	@Before
	public void boot() throws Exception {
		if (game == null) {
			game = new Launcher();
			game.mainMenu();
		}
		assertEquals(6, GameScreen.currentState);
	}

	private static void key(String name) throws Exception {
		game.step("key " + name);
	}

	/** Moves the list's selection down to row (in-game lists start with none). */
	private static void select(int row) throws Exception {
		for (int i = 0; i < 12 && GameScreen.selectedItem != row; i++) {
			key("8");
		}
		assertEquals(row, GameScreen.selectedItem);
	}

	/** Answers the open yes/no dialog with yes. */
	private static void yes() throws Exception {
		game.waitFor(300);
		key("2");
		assertEquals(1, GameScreen.dialogResult);
		key("5");
	}

	/** Waits for the level to load, takes the tip away and closes the opening dialog, if any. */
	private static void play(int level) throws Exception {
		assertTrue(game.waitState(4, 3000));
		for (int i = 0; i < 100 && GameScreen.currentState == 4; i++) {
			if (loaded()) {
				key("5");
			}
			game.waitFor(200);
		}
		assertEquals(level, GameScreen.currentLevel);
		if (game.waitState(28, 1500)) {
			key("5");
		}
		assertTrue(game.waitState(27, 3000));
	}

	/** The loading screen's tip turns to its second animation once the level is loaded. */
	private static boolean loaded() {
		return GameScreen.currentSprite != null && GameScreen.currentSprite.frameId == 1;
	}

	/** Load step 54 put entry e of "/8" (e + 1 blank colours) in each palette slot of the sprite. */
	private static void assertPalettes(int sprite, int... entries) {
		for (int i = 0; i < entries.length; i++) {
			assertEquals(entries[i] + 1, GameScreen.sprites[sprite].getPalette(i).length);
		}
	}

	/** Holds a direction until the player passes the point on that axis (or play ends). */
	private static void walk(String key, boolean down, int to) throws Exception {
		for (int i = 0; i < 40 && GameScreen.currentState == 27; i++) {
			int left = (down ? GameObject.player.posY : GameObject.player.posX) - to;
			if (key.equals("4") ? left <= 0 : left >= 0) {
				return;
			}
			// 4 pixels a frame of 66 ms: hold for about half of the frames still needed.
			game.step("hold " + key + " " + Math.max(100, Math.abs(left) * 8));
		}
	}

	private static void pause() throws Exception {
		key("soft_left");
		assertTrue(game.waitState(20, 2000));
	}

	/** Pause, main menu (38), dialog 72: the menu loads again. */
	private static void quitToMenu() throws Exception {
		pause();
		key("2");
		key("2"); // up from no row: 60, then 38
		key("5");
		yes();
		assertTrue(game.waitState(6, 10000));
	}

	@Test
	public void job1NewGameLoadsLevelZeroHoldsOnItsTipAndOpensWithADialog() throws Exception {
		select(0); // 93, as no game is saved yet
		key("5");
		assertTrue(game.waitState(4, 3000));
		for (int i = 0; i < 100 && !loaded(); i++) {
			game.waitFor(100);
		}
		game.waitFor(500);
		assertEquals(4, GameScreen.currentState); // until a key takes the tip away
		key("5");
		assertTrue(game.waitState(28, 3000));
		key("5");
		assertTrue(game.waitState(27, 2000));
		assertEquals(0, GameScreen.currentLevel);
		assertPalettes(0, 0, 1, 2);
		assertPalettes(9, 5, 6, 7, 11);
		quitToMenu();
	}

	@Test
	public void job2KeysAndThePadMoveThePlayerAndTheBannerRuns() throws Exception {
		select(0); // 69: continue, at level 0's start
		key("5");
		play(0);
		int frames = GameObject.frameCount;
		walk("8", true, 60);
		assertTrue(GameObject.frameCount > frames);
		assertTrue(GameObject.player.posY >= 60);
		// The pad's centre is (120, 360): a tap to its right moves the player right, onto the
		// banner, which a tap anywhere takes away.
		for (int i = 0; i < 20 && GameScreen.currentState == 27; i++) {
			game.step("touch 220 360");
		}
		assertTrue(game.waitState(29, 2000));
		game.step("touch 400 240");
		assertTrue(game.waitState(27, 3000));
		int x = GameObject.player.posX;
		game.waitFor(500);
		assertEquals(x, GameObject.player.posX);
		quitToMenu();
	}

	@Test
	public void job2PadSlidThroughItsCentreAndBackMovesThePlayerAgain() throws Exception {
		select(0); // 69: continue, at level 0's start
		key("5");
		play(0);
		// Right of the pad's centre (120, 360), into its dead zone, then right again.
		GameScreen.touchMenu.onPointerPressed(150, 360);
		game.waitFor(300);
		GameScreen.touchMenu.onPointerDragged(120, 360);
		game.waitFor(300);
		int x = GameObject.player.posX;
		GameScreen.touchMenu.onPointerDragged(150, 360);
		game.waitFor(300);
		assertTrue(GameObject.player.posX > x);
		GameScreen.touchMenu.onPointerReleased(150, 360);
		quitToMenu();
	}

	@Test
	public void job3TheCheckpointIsSavedAndContinueRestoresIt() throws Exception {
		select(0); // 69
		key("5");
		play(0);
		walk("6", false, 104);
		assertEquals(27, GameScreen.currentState);
		byte[] record = Launcher.record("AC3_RECORD");
		assertEquals(1, GameScreen.readShort(record, 0));
		int x = GameScreen.readShort(record, 2);
		assertTrue(x > 100 && x <= GameObject.player.posX);
		quitToMenu();
		select(0);
		key("5");
		play(0);
		assertEquals(x, GameObject.player.posX);
		quitToMenu();
	}

	@Test
	public void job4TheHazardFailsThePlayerAndTheRestartsRestoreTheCheckpointOrTheStart() throws Exception {
		select(0); // 69: continue, at the checkpoint
		key("5");
		play(0);
		int checkpoint = GameObject.player.posX;
		walk("4", false, 12);
		walk("8", true, 100);
		assertTrue(game.waitState(32, 3000));
		select(0); // 128: from the checkpoint, dialog 130
		key("5");
		yes();
		assertTrue(game.waitState(27, 5000));
		assertEquals(checkpoint, GameObject.player.posX);
		walk("4", false, 12);
		walk("8", true, 100);
		assertTrue(game.waitState(32, 3000));
		select(1); // 129: the level again, dialog 131
		key("5");
		yes();
		game.waitFor(1000);
		if (GameScreen.currentState == 28) {
			key("5");
		}
		assertTrue(game.waitState(27, 5000));
		assertEquals(0, GameObject.player.posX);
		assertEquals(0, GameObject.player.posY);
		quitToMenu();
	}

	@Test
	public void job5TheGoalScoresTheLevelInTheRecordsAndLeadsToTheNext() throws Exception {
		select(0);
		key("5");
		play(0);
		walk("6", false, 200);
		assertTrue(game.waitState(33, 3000));
		byte[] score = Launcher.record("AC3_SCORE");
		assertTrue(GameScreen.readShort(score, 0) >= 1000);
		assertTrue(score[2] >= 0 && score[2] <= 5);
		game.waitFor(1500);
		key("5");
		if (GameScreen.messageShown) {
			// The recruit met on the way offers the guild (136): no, the next level.
			key("2");
			key("5");
		}
		play(1);
		assertEquals(1, GameScreen.extraData[0]);
		quitToMenu();
		select(4); // 100, after 135 (the guild has a recruit)
		key("5");
		assertTrue(game.waitState(16, 3000));
		key("soft_right");
		assertTrue(game.waitState(6, 3000));
	}

	@Test
	public void job6LevelSelectListsTheLevelsReachedAndABloodLevelLoads() throws Exception {
		GameScreen.hasBlood = true; // as HAS-BLOOD 0 sets it
		select(2); // 39
		key("5");
		assertTrue(game.waitState(8, 3000));
		key("5"); // slot 0
		assertTrue(game.waitState(7, 3000));
		key("2"); // up from the first row: the last, the furthest level reached
		assertEquals(1, GameScreen.selectedItem);
		key("5");
		play(1);
		assertPalettes(0, 0, 3, 4);
		assertPalettes(9, 8, 9, 10, 11);
		assertNotNull(GameScreen.sprites[64]);
		GameScreen.hasBlood = false;
		quitToMenu();
	}

	@Test
	public void job7NewGameOverASaveAsksFirstAndStartsTheSlotAgain() throws Exception {
		select(1); // 52
		key("5");
		assertTrue(game.waitState(8, 3000));
		key("5"); // slot 0, which holds a game: dialog 123
		yes();
		play(0);
		assertEquals(0, GameScreen.extraData[0]);
		assertEquals(0, Launcher.record("AC3_COMMON")[7]);
		quitToMenu();
	}

	@Test
	public void job8TheLastLevelEndsInTheCreditsAndTheResults() throws Exception {
		GameScreen.extraData[0] = 8; // as a slot that reached the last level
		select(2);
		key("5");
		assertTrue(game.waitState(8, 3000));
		key("5");
		assertTrue(game.waitState(7, 3000));
		key("2");
		key("5");
		play(8);
		walk("6", false, 200);
		assertTrue(game.waitState(35, 3000));
		for (int i = 0; i < 3; i++) {
			key("soft_left");
		}
		assertTrue(game.waitState(33, 3000));
		assertTrue(GameScreen.readShort(Launcher.record("AC3_SCORE"), 8 * 3) >= 1000);
		game.waitFor(1500);
		key("5");
		assertTrue(game.waitState(4, 3000));
		assertTrue(game.waitState(6, 10000));
	}

	@Test
	public void job9PauseByKeyOrByTheAppItsMenusAndExit() throws Exception {
		select(0); // 69: continue, on the level played last (8)
		key("5");
		play(8);
		pause();
		select(0); // 70
		key("5");
		assertTrue(game.waitState(27, 3000));
		game.step("pause");
		game.step("resume");
		assertTrue(game.waitState(20, 2000));
		select(1); // 11: sound
		key("5");
		assertTrue(game.waitState(23, 3000));
		select(1); // 164: effects without music
		key("5");
		assertTrue(game.waitState(20, 3000));
		assertFalse(GameScreen.musicEnabled);
		assertEquals(0, Launcher.record("AC3_COMMON")[12]);
		select(3); // 56: help
		key("5");
		assertTrue(game.waitState(17, 3000));
		select(0);
		key("5");
		assertTrue(game.waitState(18, 3000));
		key("soft_right");
		assertTrue(game.waitState(17, 3000));
		select(1);
		key("5");
		assertTrue(game.waitState(19, 3000));
		key("soft_right");
		assertTrue(game.waitState(17, 3000));
		key("soft_right");
		assertTrue(game.waitState(20, 3000));
		select(2); // 71: options
		key("5");
		assertTrue(game.waitState(22, 3000));
		select(0); // 11
		key("5");
		assertTrue(game.waitState(23, 3000));
		key("soft_right");
		assertTrue(game.waitState(20, 3000));
		select(5); // 60: exit, dialog 18
		key("5");
		yes();
		game.waitFor(500);
		assertEquals(-1, GameScreen.idleTicks);
	}
}
