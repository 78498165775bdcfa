package com.solsatra.android.GAND.GloftACRE_scr800;

interface Input {
    /** Music (sound id) of each level 0 to 8. */
    int[] levelTable = {1, 1, 1, 1, 1, 1, 1, 1, 1};
    /**
     * Three ints per sound id 0 to 53: its entry in "/0" and "/19" (-1 for none; 53 shares the last
     * of the 53 entries), unused, and its rank on the channel.
     */
    int[] soundTable = {
        0, 0, 0, 1, 0, 0, 2, 0, 0, 3, 0, 0, 4, 0, 0, 5, 0, 0,
        6, 0, 0, 7, 0, 0, 8, 0, 0, 9, 0, 0, 10, 0, 0, 11, 0, 0,
        12, 0, 0, 13, 0, 0, 14, 0, 0, 15, 0, 0, 16, 0, 0, 17, 0, 0,
        18, 0, 0, 19, 0, 0, 20, 0, 0, 21, 0, 0, 22, 0, 0, 23, 0, 0,
        24, 0, 0, 25, 0, 0, 26, 0, 0, 27, 0, 0, 28, 0, 0, 29, 0, 0,
        30, 0, 0, 31, 0, 0, 32, 0, 0, 33, 0, 0, 34, 0, 0, 35, 0, 0,
        36, 0, 0, 37, 0, 0, 38, 0, 0, 39, 0, 0, 40, 0, 0, 41, 0, 0,
        42, 0, 0, 43, 0, 0, 44, 0, 0, 45, 0, 0, 46, 0, 0, 47, 0, 0,
        48, 0, 0, 49, 0, 0, 50, 0, 0, 51, 0, 0, 52, 0, 0, 52, 0, 0
    };
}
