/*
 * Derives layout offsets from GameScreen's screen size once, when the interface initializes.
 */
package com.solsatra.android.GAND.GloftACRE_scr800;

interface ScreenLayout {
    int bottomMarginY = GameScreen.screenHeight - 20;
    int bottomRowY = GameScreen.screenHeight - 60;
    int centerY = GameScreen.screenHeight >> 1;
    int rightInset = GameScreen.screenWidth - 30;
    int rightMargin = GameScreen.screenWidth - 20;
    /**
     * Works out to (h-20)-(h-60)-30 = 10 for any height.
     */
    int rowSpacing = bottomMarginY - bottomRowY - 10 - 20;
}
