package com.solsatra.android.GAND.GloftACRE_scr800;

interface ScreenAnchors {
    /**
     * Captured once at interface initialization; later screenHeight changes are ignored.
     */
    int bottomBarY = GameScreen.screenHeight - 56;
    int centerX = GameScreen.screenWidth >> 1;
}
