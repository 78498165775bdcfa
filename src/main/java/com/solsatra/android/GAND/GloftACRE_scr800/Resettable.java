package com.solsatra.android.GAND.GloftACRE_scr800;

interface Resettable {
    /** Checkpoint blocks saved for each object type 0 to 85 (bits 2, 4, 8, 0x10 ... 0x100): none. */
    short[] stateFlags = new short[86];
    /** Sprite slot each object type 0 to 85 needs, -1 for none. */
    int[] OPCODE_RESOURCES = {
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 59, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
    };
}
