package com.solsatra.android.GAND.GloftACRE_scr800;

interface ScreenAnchors {
    /**
     * Captured once at interface initialization; later screenHeight2 changes are ignored.
     */
    int bottomBarY = GameScreen.screenHeight2 - 56;
    int centerX = GameScreen.screenWidth2 >> 1;
}
