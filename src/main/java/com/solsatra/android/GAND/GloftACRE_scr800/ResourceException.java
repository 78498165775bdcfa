package com.solsatra.android.GAND.GloftACRE_scr800;

/** A record store can't be opened, read or written (J2ME RecordStoreException). */
public class ResourceException extends Exception {
}
