package com.solsatra.android.GAND.GloftACRE_scr800;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/** The game's data packs, Java classpath resources ("/20", "/EN", "/20.1" ...). */
public class ResourceHelper {
	public static ResourceHelper fromActivity(BaseActivity activity) {
		return new ResourceHelper();
	}

	/** The whole resource, so available() is its length and skip() is exact; null if missing. */
	public static InputStream getResourceAsStream(String path) {
		try (InputStream in = ResourceHelper.class.getResourceAsStream(path)) {
			return in == null ? null : new ByteArrayInputStream(in.readAllBytes());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
