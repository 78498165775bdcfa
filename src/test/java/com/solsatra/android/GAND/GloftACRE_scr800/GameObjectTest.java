/*
 * Unit tests for GameObject run under Robolectric. setUp hands the game a hand-built pair of
 * tables, then clears all objects and the queue, because this state is static and would otherwise
 * carry over. In these tables, indexTable[type] gives where that type's block starts in
 * valueTable. One test saves a checkpoint, scrambles both objects, reloads the level and expects
 * the saved fields back. The other test moves a hidden player and checks where the camera lands.
 * The set and get helpers use one field order, so their arrays compare directly.
 */
package com.solsatra.android.GAND.GloftACRE_scr800;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameObjectTest {
	/** A level object type: kind 1, three stats. Type 500 is the player. */
	private static final int TYPE = 7;
	private static final int[] SYSTEM = {-10, 0, 0, -1, 768, 0};

	@Before
	public void setUp() {
		BaseActivity.host = Robolectric.buildActivity(Activity.class).create().get();
		// Every entry starts at -1, so only the types and slots filled below carry data; 524
		// entries cover type ids up to 523.
		int[] index = new int[524];
		Arrays.fill(index, -1);
		int[] values = new int[37];
		Arrays.fill(values, -1);
		index[TYPE] = 0;
		values[0] = 1;
		values[17] = 3;
		// The player's block starts at 18, so its offsets 3 and 17 are slots 21 and 35; offset 3
		// holds 256, the life the checkpoint test expects from getLife.
		index[500] = 18;
		values[18 + 3] = 256;
		values[18 + 17] = 26;
		// Types 521 to 523 all point at the same slot, which holds 0.
		index[521] = index[522] = index[523] = 36;
		values[36] = 0;
		GameScreen.indexTable = index;
		GameScreen.valueTable = values;
		GameObject.loadTables();
		GameObject.initTables();
		GameScreen.mapWidth = 1400;
		GameScreen.mapHeight = 900;
		GameScreen.currentLevel = 0;
		GameObject.clearQueue();
		GameObject.resetAll();
	}

	@Test
	public void actorComesBackFromTheCheckpoint() {
		// Every block but the sprite ones (they need a loaded sprite).
		short flags = Resettable.stateFlags[TYPE];
		// stateFlags is a static array, so type 7's old value is kept in flags and put back in
		// finally for later tests.
		Resettable.stateFlags[TYPE] = 2 | 0x10 | 4 | 8 | 0x20 | 0x80;
		try {
			GameObject player = GameObject.spawn(500, SYSTEM);
			GameObject actor = GameObject.spawn(TYPE, new int[] {5, 100, 200, -1, 0, 0});
			GameScreen.saveBuffer = new byte[200];
			GameScreen.gridData = new byte[264];
			// The values mix signs and sizes, so a field stored narrowly or unsigned would come
			// back different; their order is the one set and get use.
			int[] saved = {321, -45, 0x1234, -7, 0x1200, -0x300, 0x100, 0x7F00, 1, -2, 300000, 0x30000, 12, -5, 9};
			set(actor, saved);
			player.setPosition(50, 60);
			player.rot = 1;
			GameObject.saveCheckpoint();

			set(actor, new int[saved.length]);
			player.setPosition(999, 999);
			player.setState(0x70000, 0);
			GameScreen.loadLevel(true);

			assertArrayEquals(saved, get(actor));
			// The state is expected back as 0x10000, not the 0x70000 set before loading.
			assertArrayEquals(new int[] {50, 60, 1, 0x10000, 256}, new int[] {player.posX, player.posY, player.rot, player.state, player.getLife()});
		} finally {
			Resettable.stateFlags[TYPE] = flags;
		}
	}

	@Test
	public void cameraStaysInsideTheMap() {
		GameObject player = GameObject.spawn(500, SYSTEM);
		// No keys are read: the game loop that snapshots them is not running.
		player.setHidden(true);
		// Each case is {player x, y, camera x, y} on the 1400x900 map with an 800x480 view:
		// 700,450 centres at 300,210, and 5000,5000 clamps to 1400-800, 900-480.
		int[][] cases = {{5000, 5000, 600, 420}, {-100, 10, 0, 0}, {700, 450, 300, 210}};
		for (int[] c : cases) {
			player.setPosition(c[0], c[1]);
			GameObject.beginFrame();
			GameObject.updateAll();
			assertEquals(c[2], GameObject.cameraX);
			assertEquals(c[3], GameObject.cameraY);
		}
	}

	/**
	 * v needs at least 15 entries; stats takes v[8] to v[10].
	 */
	private static void set(GameObject o, int[] v) {
		o.setPosition(v[0], v[1]);
		o.attr1 = v[2];
		o.attr2 = v[3];
		o.boxLeft = v[4];
		o.boxRight = v[5];
		o.boxTop = v[6];
		o.boxBottom = v[7];
		System.arraycopy(v, 8, o.stats, 0, 3);
		o.setState(v[11], v[12]);
		o.velY = v[13];
		o.accel = v[14];
	}

	private static int[] get(GameObject o) {
		return new int[] {o.posX, o.posY, o.attr1, o.attr2, o.boxLeft, o.boxRight, o.boxTop, o.boxBottom,
				o.stats[0], o.stats[1], o.stats[2], o.state, o.stateParam, o.velY, o.accel};
	}
}
