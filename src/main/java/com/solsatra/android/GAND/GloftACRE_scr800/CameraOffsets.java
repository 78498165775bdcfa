package com.solsatra.android.GAND.GloftACRE_scr800;

/**
 * Screen geometry of the fixed 800x480 landscape screen.
 */
interface CameraOffsets {
    int SCREEN_WIDTH = 800;
    int SCREEN_HEIGHT = 480;
    int SCREEN_CENTER_X = SCREEN_WIDTH >> 1;
    int SCREEN_CENTER_Y = SCREEN_HEIGHT >> 1;
    /** Height of the message banner that slides in at y 260. */
    int MESSAGE_BOX_HEIGHT = 40;
    /** Script camera targets name the point to centre on. */
    int OFFSET_X = SCREEN_CENTER_X;
    int OFFSET_Y = SCREEN_CENTER_Y;
    /** Left end of the 430-pixel loading bar, centred. */
    int bottomBarX = (SCREEN_WIDTH - 430) >> 1;
    int offsetX0 = 0;
    int offsetY0 = 0;
    int upArrowX = SCREEN_CENTER_X;
    int arrowColumnX = SCREEN_CENTER_X;
    int rightArrowX = SCREEN_WIDTH - 60;
}
