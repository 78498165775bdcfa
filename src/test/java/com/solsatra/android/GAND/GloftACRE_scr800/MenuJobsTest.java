/*
 * Drives the real game through one shared static Launcher. Each test presses keys or touches,
 * waits for GameScreen.currentState to reach a screen number (6 is the main menu), then checks
 * GameScreen fields by reflection and the AC3_ record stores. mainMenu boots the game once, then
 * restarts it only when the previous test left the menu or stopped the app. choose and restart
 * drive the game through the same Launcher, and store seeds a record store.
 */
package com.solsatra.android.GAND.GloftACRE_scr800;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The main menu and what it opens: settings, sound, language, reset, help, records, about, exit. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class MenuJobsTest {
	/**
	 * Static, so every test shares one running game, and each test depends on the state the
	 * previous one left.
	 */
	private static Launcher game;

	/** Each test starts from the main menu; after a test that left it, the app is restarted. */
	@Before
	public void mainMenu() throws Exception {
		if (game == null) {
			game = new Launcher();
			game.mainMenu();
		} else if (GameScreen.currentState != 6 || GameScreen.idleTicks < 0) {
			restart();
		}
		assertEquals(6, GameScreen.currentState);
	}

	@Test
	public void mainMenuItemsLeadWhereTheirHandlerSays() throws Exception {
		// Only the first itemCount entries are rows, and the bits above the low 28 are masked off
		// to leave each item number.
		int[] items = Arrays.copyOf((int[]) Launcher.field("itemFlags"), (int) Launcher.field("itemCount"));
		for (int i = 0; i < items.length; i++) {
			items[i] &= 0xFFFFFFF;
		}
		assertArrayEquals(new int[] {93, 52, 39, 100, 56, 55, 58, 53, 60}, items);
		// 93 (play) leads into the game and 53 to the "more games" page: their own tests follow them.
		int[] targets = {8, 8, 16, 13, 10, 31};
		for (int i = 1; i <= targets.length; i++) {
			choose(i);
			assertTrue("item " + items[i], game.waitState(targets[i - 1], 5000));
			game.step("key soft_right");
			assertTrue(game.waitState(6, 5000));
		}
		// Row 8 (60) opens dialog 18, the same one as back. Confirming at once keeps the app
		// running, with idleTicks at 0, unlike key 8 then 5 in the next test.
		choose(8);
		assertTrue(GameScreen.messageShown);
		assertEquals(18, Launcher.field("dialogTextId"));
		game.step("key 5");
		game.waitFor(500);
		assertFalse(GameScreen.messageShown);
		assertEquals(6, GameScreen.currentState);
		assertEquals(0, GameScreen.idleTicks);
	}

	@Test
	public void backOpensTheExitDialogWhoseYesEndsTheApp() throws Exception {
		game.step("key back");
		assertTrue(GameScreen.messageShown);
		assertEquals(18, Launcher.field("dialogTextId"));
		// Key 8 moves off the default answer before 5 confirms; idleTicks drops to -1 at once and
		// the activity is finishing within 500 ms.
		game.step("key 8");
		game.step("key 5");
		assertEquals(-1, GameScreen.idleTicks);
		game.waitFor(500);
		assertTrue(BaseActivity.host.isFinishing());
	}

	@Test
	public void soundChoiceIsSavedAndHoldsAfterARestart() throws Exception {
		choose(5);
		assertTrue(game.waitState(10, 5000));
		choose(0);
		assertTrue(game.waitState(12, 5000));
		// The choice lands in AC3_COMMON as byte 2 = 0 and byte 12 = 1.
		choose(2); // 12: effects off, music on
		assertTrue(game.waitState(10, 5000));
		byte[] common = Launcher.record("AC3_COMMON");
		assertEquals(0, common[2]);
		assertEquals(1, common[12]);
		// The live flags are set the opposite way first, so the checks after restart pass only if
		// the new start reads them from the record.
		GameScreen.musicEnabled = false;
		GameScreen.soundEnabled = true;
		restart();
		assertFalse(GameScreen.soundEnabled);
		assertTrue(GameScreen.musicEnabled);
	}

	@Test
	public void languageListChangesTheLanguageAndReloadsTheText() throws Exception {
		// Kept to check by identity that the language change loads a new string table.
		Object text = Launcher.field("uiStrings");
		choose(5);
		assertTrue(game.waitState(10, 5000));
		choose(2);
		assertTrue(game.waitState(11, 5000));
		choose(1); // languageIds[1] = 2
		assertTrue(game.waitState(10, 5000));
		assertEquals(2, Launcher.field("languageIndex"));
		assertEquals(2, Launcher.record("AC3_COMMON")[1]);
		assertNotSame(text, Launcher.field("uiStrings"));
		game.step("key soft_right");
		assertTrue(game.waitState(6, 5000));
	}

	@Test
	public void resetAllDataClearsTheRecords() throws Exception {
		// Each record first gets non-default data. After the reset the scores must be 81 bytes of
		// -1, the guild 264 zero bytes, and common bytes 7 and 11 back to 0.
		byte[] scores = new byte[81];
		scores[0] = 100;
		store("AC3_SCORE", scores);
		store("AC3_GUILD", new byte[] {1, 2, 3});
		byte[] common = Launcher.record("AC3_COMMON");
		common[7] = 4;
		common[11] = 1;
		store("AC3_COMMON", common);
		choose(5);
		assertTrue(game.waitState(10, 5000));
		choose(3);
		assertEquals(63, Launcher.field("dialogTextId"));
		// Dialog 63 asks first; as in the exit dialog, key 8 then 5 picks the non-default answer.
		game.step("key 8");
		game.step("key 5");
		game.waitFor(300);
		byte[] empty = new byte[81];
		Arrays.fill(empty, (byte) -1);
		assertArrayEquals(empty, Launcher.record("AC3_SCORE"));
		assertArrayEquals(new byte[264], Launcher.record("AC3_GUILD"));
		assertEquals(0, Launcher.record("AC3_COMMON")[7]);
		assertEquals(0, Launcher.record("AC3_COMMON")[11]);
		game.step("key 5");
		game.waitFor(500);
		game.step("key soft_right");
		assertTrue(game.waitState(6, 5000));
	}

	@Test
	public void helpPagesFlipLeftAndRight() throws Exception {
		choose(4);
		assertTrue(game.waitState(13, 5000));
		choose(0);
		assertTrue(game.waitState(14, 5000));
		// Help pages wrap: from 0, key 6 gives 1, and two presses of 4 give 0 then 6, so the
		// mission pages are 0 to 6. Chapters wrap the same way.
		game.step("key 6");
		assertEquals(1, Launcher.field("missionIndex"));
		game.step("key 4");
		game.step("key 4");
		assertEquals(6, Launcher.field("missionIndex"));
		game.step("key soft_right");
		assertTrue(game.waitState(13, 5000));
		choose(1);
		assertTrue(game.waitState(15, 5000));
		game.step("key 4");
		assertEquals(6, Launcher.field("chapterIndex"));
		game.step("key 6");
		game.step("key 6");
		assertEquals(1, Launcher.field("chapterIndex"));
		game.step("key soft_right");
		assertTrue(game.waitState(13, 5000));
		game.step("key soft_right");
		assertTrue(game.waitState(6, 5000));
	}

	@Test
	public void recordsShowAPagePerSlot() throws Exception {
		// Three record pages, 0 to 2, wrap both ways: 6 from 2 gives 0, and 4 from 0 gives 2.
		choose(3);
		assertTrue(game.waitState(16, 5000));
		assertEquals(0, Launcher.field("recordPage"));
		game.step("key 6");
		game.step("key 6");
		assertEquals(2, Launcher.field("recordPage"));
		game.step("key 6");
		assertEquals(0, Launcher.field("recordPage"));
		game.step("key 4");
		assertEquals(2, Launcher.field("recordPage"));
		game.step("key soft_right");
		assertTrue(game.waitState(6, 5000));
	}

	@Test
	public void aboutShowsTheVersionAndScrolls() throws Exception {
		choose(6);
		assertTrue(game.waitState(31, 5000));
		game.waitFor(500);
		String version = GameActivity.instance.getAppProperty("MIDlet-Version");
		// The about text is uiStrings[74] with %s0 replaced by the MIDlet-Version property.
		assertEquals(((String[]) Launcher.field("uiStrings"))[74].replace("%s0", version), Launcher.field("dialogWrappedText"));
		// The scroll position falls by itself within 300 ms. Dragging down raises it, and dragging
		// up lowers it by more than 20.
		int y = GameScreen.creditsScrollY;
		game.waitFor(300);
		assertTrue(GameScreen.creditsScrollY < y);
		y = GameScreen.creditsScrollY;
		game.step("drag 400 100 400 300");
		assertTrue(GameScreen.creditsScrollY > y);
		y = GameScreen.creditsScrollY;
		game.step("drag 400 300 400 100");
		assertTrue(GameScreen.creditsScrollY < y - 20);
		game.step("key soft_right");
		assertTrue(game.waitState(6, 5000));
	}

	/** Moves the list cursor down to row and confirms it. */
	private static void choose(int row) throws Exception {
		// At most 12 presses; if the row is never reached, whichever row is selected gets
		// confirmed anyway.
		for (int i = 0; i < 12 && GameScreen.selectedItem != row; i++) {
			game.step("key 8");
		}
		game.step("key 5");
	}

	/**
	 * Follows Launcher.mainMenu's path but asserts each state: the title (5) within 60 s, then key
	 * 5 to the menu (6).
	 */
	private static void restart() throws Exception {
		game.step("restart");
		assertTrue(game.waitState(5, 60000));
		game.step("key 5");
		assertTrue(game.waitState(6, 10000));
	}


	private static void store(String name, byte[] data) throws Exception {
		ResourceReader store = ResourceReader.open(name, true);
		// Overwrites record 1 when the store has records, otherwise writes without an id, so
		// record() reads the data back either way.
		if (store.getNumRecords() > 0) {
			store.write(1, data, 0, data.length);
		} else {
			store.write(data, 0, data.length);
		}
	}
}
