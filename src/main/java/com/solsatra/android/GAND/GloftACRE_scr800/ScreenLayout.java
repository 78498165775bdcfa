package com.solsatra.android.GAND.GloftACRE_scr800;

interface ScreenLayout {
    int bottomMarginY = GameScreen.screenHeight2 - 20;
    int bottomRowY = GameScreen.screenHeight2 - 60;
    int centerY = GameScreen.screenHeight2 >> 1;
    int rightInset = GameScreen.screenWidth2 - 30;
    int rightMargin = GameScreen.screenWidth2 - 20;
    /**
     * Always 10: (h-20)-(h-60) is 40, minus 30, whatever the height.
     */
    int rowSpacing = bottomMarginY - bottomRowY - 10 - 20;
}
