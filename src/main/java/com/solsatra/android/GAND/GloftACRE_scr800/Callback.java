package com.solsatra.android.GAND.GloftACRE_scr800;

interface Callback {
    /** Argument bytes of level-script opcodes 100 to 111, at [opcode - 100]. */
    int[] ACTION_ARG_SIZES = {0, 2, 4, 0, 5, 6, 8, 22, 0, 0, 9, 2};
}
