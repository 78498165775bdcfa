package com.solsatra.android.GAND.GloftACRE_scr800;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** J2ME Manager.createPlayer for the game's sounds, which are PCM WAV (RIFF) files. */
public final class PlayerLoader {
	private static final int FMT = 0x20746D66; // "fmt "
	private static final int DATA = 0x61746164; // "data"

	public static Player createPlayer(InputStream in, String type) {
		ByteBuffer wav;
		try {
			wav = ByteBuffer.wrap(in.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// After "RIFF", the size and "WAVE": chunks of id, size and body, up to the data chunk.
		wav.position(12);
		int format = 0;
		for (int id = wav.getInt(); id != DATA; id = wav.getInt()) {
			int size = wav.getInt();
			if (id == FMT) {
				format = wav.position();
			}
			wav.position(wav.position() + size + (size & 1));
		}
		byte[] pcm = new byte[wav.getInt()];
		wav.get(pcm);
		return new Player(pcm, wav.getShort(format + 2), wav.getInt(format + 4), wav.getShort(format + 14));
	}
}
