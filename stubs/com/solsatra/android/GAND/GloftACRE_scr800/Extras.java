package com.solsatra.android.GAND.GloftACRE_scr800;

/**
 * Stand-in for the maker's "more games"/promo component, which can't be had: its extras are
 * never available.
 */
final class Extras {
	static boolean isAvailable() {
		return false;
	}
}
