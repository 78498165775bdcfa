package com.solsatra.android.GAND.GloftACRE_scr800;

/**
 * Stand-in for the maker's "more games"/promo component (also called Platform), which can't be
 * had: it offers no more games and no promo, takes no touches, and its state is always 0.
 */
final class PointerRouter {
	static void init(BaseActivity activity, BaseCanvas canvas, int width, int height) {
	}

	static int getState() {
		return 0;
	}

	static void onPointerPressed(int x, int y) {
	}

	static void onPointerDragged(int x, int y) {
	}

	static void onPointerReleased(int x, int y) {
	}

	static boolean hasMoreGames() {
		return false;
	}

	static boolean hasPromo() {
		return false;
	}
}
