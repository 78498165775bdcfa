package com.solsatra.android.GAND.GloftACRE_scr800;

/**
 * Stand-in for the maker's "more games"/promo component's page (state 36), which can't be had:
 * it shows nothing, and select (25) or back (26) leaves it, so the game returns to the main menu.
 */
final class DialogManager {
	static void reset() {
	}

	static void show(String title, int language) {
	}

	static boolean handleKey(int key) {
		return key == 25 || key == 26;
	}

	static void paint(Graphics g) {
	}

	static void setVisible(boolean visible) {
	}
}
