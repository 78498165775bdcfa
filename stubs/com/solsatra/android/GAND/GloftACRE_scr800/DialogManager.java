package com.solsatra.android.GAND.GloftACRE_scr800;

/**
 * Stand-in for the maker's "more games"/promo component's page (state 36), which can't be had:
 * a blank page that select (25), back (26) or a touch leaves, so the game returns to the main
 * menu.
 */
final class DialogManager {
	static void reset() {
	}

	static void show(String title, int language) {
	}

	static boolean handleKey(int key) {
		boolean leave = key == 25 || key == 26 || PointerRouter.released;
		PointerRouter.released = false;
		return leave;
	}

	static void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, CameraOffsets.SCREEN_WIDTH, CameraOffsets.SCREEN_HEIGHT);
	}

	static void setVisible(boolean visible) {
	}
}
