package com.solsatra.android.GAND.GloftACRE_scr800;

/**
 * Stand-in for the maker's "more games"/promo component, which can't be had: it offers more
 * games (its page is DialogManager's) and no promo; its page takes keys (state 1), and a touch
 * released on it leaves it.
 */
final class PointerRouter {
	static boolean released;

	static void init(BaseActivity activity, BaseCanvas canvas, int width, int height) {
	}

	static int getState() {
		return 1;
	}

	static void onPointerPressed(int x, int y) {
	}

	static void onPointerDragged(int x, int y) {
	}

	static void onPointerReleased(int x, int y) {
		released = true;
	}

	static boolean hasMoreGames() {
		return true;
	}

	static boolean hasPromo() {
		return false;
	}
}
