package com.solsatra.android.GAND.GloftACRE_scr800;

interface InputListener {
    /** Guild recruits: pairs of the index and level (1 to 9) of the object that registers each. */
    int[] itemKeys = {
        1, 1, 2, 1, 3, 1, 4, 1, 5, 1, 6, 1, 7, 1, 8, 1, 9, 1, 10, 1, 11, 1,
        12, 1, 13, 1, 14, 1, 15, 1, 16, 1, 17, 1, 18, 1, 19, 1, 20, 1, 21, 1, 22, 1
    };
    /**
     * Guild missions, [category][4 * mission + k]: k 0 recruits needed, 1 unused, 2 experience
     * earned, 3 bonus to the success divisor.
     */
    short[][] stageTable = {
        {1, 0, 20, 0, 1, 0, 40, 0, 2, 0, 60, 0, 2, 0, 80, 0, 3, 0, 100, 0, 3, 0, 120, 0, 4, 0, 140, 0, 4, 0, 160, 0},
        {1, 0, 20, 0, 1, 0, 40, 0, 2, 0, 60, 0, 2, 0, 80, 0, 3, 0, 100, 0, 3, 0, 120, 0, 4, 0, 140, 0, 4, 0, 160, 0},
        {1, 0, 20, 0, 1, 0, 40, 0, 2, 0, 60, 0, 2, 0, 80, 0, 3, 0, 100, 0, 3, 0, 120, 0, 4, 0, 140, 0, 4, 0, 160, 0}
    };
    /** Experience at which each recruit rank begins. */
    short[] rankThresholds = {0, 100, 200, 300, 400};
    /** Guild categories (a set sign bit hides one). */
    short[] listEntries = {10000, 10002, 10004};
    /** String ids of the missions of each category (a set sign bit hides one). */
    short[][] categoryEntries = {
        {10006, 10007, 10008, 10009, 10010, 10011, 10012, 10013},
        {10014, 10015, 10016, 10017, 10018, 10019, 10020, 10021},
        {10022, 10023, 10024, 10025, 10026, 10027, 10028, 10029}
    };
    /** String ids of the mission titles of each category. */
    short[][] stageTitleIds = {
        {10030, 10031, 10032, 10033, 10034, 10035, 10036, 10037},
        {10038, 10039, 10040, 10041, 10042, 10043, 10044, 10045},
        {10046, 10047, 10048, 10049, 10050, 10051, 10052, 10053}
    };
    /** String id of each category's name; its description is the next id. */
    int[] chapterTextIds = {10000, 10002, 10004};
}
