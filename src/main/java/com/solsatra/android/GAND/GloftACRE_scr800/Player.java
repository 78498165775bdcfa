package com.solsatra.android.GAND.GloftACRE_scr800;

import android.media.AudioFormat;
import android.media.AudioTrack;

/**
 * A J2ME sound player over a static AudioTrack holding the whole sound. Its state follows the
 * clock: STARTED (400) from start() until stop() or until the last pass has played, then 300.
 */
public class Player {
	private final AudioTrack track;
	private final int sampleRate;
	private final int frames;
	private final long lengthMillis;
	private int loopCount = 1;
	private long playedMillis;
	private long startedAt = -1;

	Player(byte[] pcm, int channels, int sampleRate, int bits) {
		this.sampleRate = sampleRate;
		frames = pcm.length / (channels * bits / 8);
		lengthMillis = frames * 1000L / sampleRate;
		track = new AudioTrack.Builder()
				.setAudioFormat(new AudioFormat.Builder()
						.setSampleRate(sampleRate)
						.setEncoding(bits == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT)
						.setChannelMask(channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO)
						.build())
				.setTransferMode(AudioTrack.MODE_STATIC)
				.setBufferSizeInBytes(pcm.length)
				.build();
		track.write(pcm, 0, pcm.length);
	}

	public void realize() {
	}

	public void prefetch() {
	}

	/** How many times the sound plays; -1 = without end. Stops the player first, as J2ME wants. */
	public void setLoopCount(int count) {
		stop();
		loopCount = count;
		track.setLoopPoints(0, frames, count < 0 ? -1 : count - 1);
	}

	/** Stops the player first: only a stopped AudioTrack can be moved. */
	public long setMediaTime(long micros) {
		stop();
		playedMillis = micros / 1000;
		track.setPlaybackHeadPosition((int) (micros * sampleRate / 1000000));
		return micros;
	}

	public void start() {
		startedAt = System.currentTimeMillis();
		track.play();
	}

	/** Pauses; start() goes on from here. */
	public void stop() {
		if (startedAt >= 0) {
			playedMillis += System.currentTimeMillis() - startedAt;
			startedAt = -1;
		}
		track.pause();
	}

	public void close() {
		track.release();
	}

	public int getState() {
		boolean playing = startedAt >= 0 && (loopCount < 0
				|| playedMillis + System.currentTimeMillis() - startedAt < lengthMillis * loopCount);
		return playing ? 400 : 300;
	}
}
