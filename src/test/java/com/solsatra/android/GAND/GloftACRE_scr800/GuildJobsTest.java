package com.solsatra.android.GAND.GloftACRE_scr800;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Random;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The guild (24 -> 25 -> 26) and "more games" (36, through its stand-in). The methods share one
 * running game, in order: the first meets level 0's recruit (id 1, at x 60 along the top) in
 * play, the others send it on a mission. Each starts from the main menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GuildJobsTest {
	private static Launcher game;

	@Before
	public void boot() throws Exception {
		if (game == null) {
			game = new Launcher();
			game.mainMenu();
		}
		assertEquals(6, GameScreen.currentState);
	}

	@Test
	public void job1ARecruitMetInPlayIsSavedAndTheResultsOpenTheGuild() throws Exception {
		game.waitFor(500);
		assertFalse(items().contains(135));
		choose(93);
		assertTrue(game.waitState(4, 3000));
		for (int i = 0; i < 40 && GameScreen.currentState == 4; i++) {
			game.waitFor(500);
			key("5"); // taken once loaded
		}
		if (game.waitState(28, 1500)) {
			key("5");
		}
		for (int i = 0; i < 40 && GameScreen.currentState == 27; i++) {
			game.step("hold 6 130");
		}
		assertTrue(game.waitState(33, 3000));
		assertEquals(1, GameScreen.readInt(Launcher.record("AC3_GUILD"), 0)); // level 0 << 10 | id 1
		for (int i = 0; i < 10 && !GameScreen.messageShown; i++) {
			key("5");
		}
		assertEquals(136, Launcher.field("dialogTextId"));
		key("5"); // yes, its default
		assertTrue(game.waitState(24, 3000));
		game.waitFor(1000); // the panel opens
		key("5"); // the first visit's page, then saved as seen
		assertEquals(1, Launcher.record("AC3_COMMON")[14]);
		key("soft_right");
		assertTrue(game.waitState(6, 10000));
	}

	@Test
	public void job2TheMainMenuOpensTheGuildOnceARecruitExists() throws Exception {
		choose(135);
		assertTrue(game.waitState(24, 3000));
		game.waitFor(1000); // the panel opens
		key("soft_right");
		assertTrue(game.waitState(6, 3000));
	}

	/** Fields 15 to 17 of a type 209 record take a byte each: the board's row 26 ends 0, 0, 0, 140. */
	@Test
	public void job2bTheBoardsLayoutIsReadFieldByField() throws Exception {
		short[] row = ((short[][][]) Launcher.field("animationFrameData"))[9][26];
		assertEquals(209, row[0]);
		assertArrayEquals(new short[] {0, 0, 0, 140}, Arrays.copyOfRange(row, 15, 19));
	}

	/**
	 * Ten seasoned recruits (400 experience: rank 5) are put into the guild record, which the
	 * board reads on entry; with the recruit met in play the ranks reach the bonus's 50. The
	 * draw is fixed at its highest, so the mission succeeds.
	 */
	@Test
	public void job3AMissionSucceedsItsRecruitGainsExperienceAndTheBonusIsGranted() throws Exception {
		byte[] guild = Launcher.record("AC3_GUILD");
		for (int id = 2; id <= 11; id++) {
			GameScreen.writeInt(guild, id * 8 - 8, id);
			GameScreen.writeShort(guild, id * 8 - 3, (short) 400);
		}
		ResourceReader.open("AC3_GUILD", false).write(1, guild, 0, guild.length);
		choose(135);
		assertTrue(game.waitState(24, 3000));
		game.waitFor(1000); // the panel opens
		key("5"); // category 0
		game.waitFor(1000); // its missions open
		key("5"); // mission 0
		assertTrue(game.waitState(25, 3000));
		game.waitFor(1000);
		key("5"); // the first visit's page, then saved as seen
		assertEquals(1, Launcher.record("AC3_COMMON")[15]);
		key("5"); // slot 0: to the recruits
		game.waitFor(700); // the board's pause between moves
		key("5"); // recruit 1 into slot 0
		key("soft_left");
		assertEquals(148, Launcher.field("dialogTextId"));
		key("2");
		GameScreen.random = new Random() {
			@Override
			public int nextInt(int bound) {
				return bound - 1;
			}
		};
		key("5");
		assertTrue(game.waitState(26, 3000));
		for (int i = 0; i < 100 && Launcher.record("AC3_GUILD")[5] == 0; i++) {
			game.waitFor(200);
		}
		GameScreen.random = new Random();
		guild = Launcher.record("AC3_GUILD");
		assertEquals(1, guild[240]); // category 0, mission 0 done
		assertEquals(20, GameScreen.readShort(guild, 5)); // mission 0's experience
		assertEquals(1, guild[7]); // the recruit has served
		assertEquals(1, Launcher.record("AC3_COMMON")[16]);
		for (int i = 0; i < 10 && GameScreen.currentState != 6; i++) {
			key(GameScreen.currentState == 26 && (boolean) Launcher.field("bannerShown") ? "5" : "soft_right");
			game.waitFor(1000);
		}
		assertEquals(6, GameScreen.currentState);
	}

	@Test
	public void job4MoreGamesOpensTakesKeysAndATouchLeavesIt() throws Exception {
		choose(53);
		assertTrue(game.waitState(36, 3000));
		assertEquals(1, Launcher.record("AC3_COMMON")[17]);
		key("6");
		game.waitFor(300);
		assertEquals(36, GameScreen.currentState);
		game.step("touch 400 240");
		assertTrue(game.waitState(6, 3000));
	}

	private static void key(String name) throws Exception {
		game.step("key " + name);
	}

	/** Moves the main menu's selection to the item and confirms it. */
	private static void choose(int item) throws Exception {
		int row = items().indexOf(item);
		for (int i = 0; i < 12 && GameScreen.selectedItem != row; i++) {
			key("8");
		}
		key("5");
	}

	private static List<Integer> items() throws Exception {
		int[] flags = (int[]) Launcher.field("itemFlags");
		Integer[] items = new Integer[(int) Launcher.field("itemCount")];
		for (int i = 0; i < items.length; i++) {
			items[i] = flags[i] & 0xFFFFFFF;
		}
		return Arrays.asList(items);
	}
}
