/*
 * Holds a fixed 480 by 800 screen size, set in the static initializer.
 */
package com.solsatra.android.GAND.GloftACRE_scr800;

final class ScreenSize {
    public static int screenHeight;
    public static int screenWidth;

    static {
        ScreenSize.screenWidth = 480;
        ScreenSize.screenHeight = 800;
    }

    ScreenSize() {
        super();
    }
}
