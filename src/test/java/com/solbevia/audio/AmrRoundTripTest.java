/*
 * Encodes a 1 kHz tone through AudioRec and decodes it again through AudioPlay, checking that the
 * output energy stays within half to one and a half times the input energy. The AudioRecord shadow
 * plays the microphone and the AudioTrack listener collects the speaker's bytes. Each 14-byte AMR
 * frame that AudioRec hands to its callback is queued and passed to AudioPlay.playAudio in order.
 */
package com.solbevia.audio;

import static org.junit.Assert.*;

import android.media.AudioTrack;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/** An AMR round trip through AudioRec and AudioPlay: a tone encoded and decoded keeps its energy. */
@RunWith(RobolectricTestRunner.class)
public class AmrRoundTripTest {
	/**
	 * 50 frames of 320 bytes each; a frame is 160 16-bit samples, which is 20 ms at 8000 samples
	 * per second.
	 */
	private static final int FRAMES = 50;

	/**
	 * The mean square of the little-endian 16-bit samples in bytes from to to; for example, the
	 * bytes 0x40,0x1F give the sample 8000, which adds 64,000,000.
	 */
	private static double energy(byte[] b, int from, int to) {
		double s = 0;
		for (int i = from; i < to; i += 2) {
			short v = (short) ((b[i] & 0xff) | (b[i + 1] << 8));
			s += (double) v * v;
		}
		return s / ((to - from) / 2);
	}

	@Test
	public void toneKeepsItsEnergy() throws Exception {
		final byte[] tone = new byte[FRAMES * 320];
		for (int i = 0; i < tone.length / 2; i++) {
			// At 8000 samples per second a 1 kHz sine repeats every 8 samples; its peak of 8000
			// leaves headroom below the 16-bit limit.
			short v = (short) (8000 * Math.sin(2 * Math.PI * 1000 * i / 8000.0));
			tone[2 * i] = (byte) v;
			tone[2 * i + 1] = (byte) (v >> 8);
		}
		// The microphone: AudioRecord.read hands out the tone, 320 bytes a time, then silence.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			int pos;
			@Override
			public int readInByteArray(byte[] buf, int off, int len, boolean blocking) {
				// Once the tone runs out, the buffer is filled with zeros and a full read is
				// reported, so AudioRec keeps producing silent frames instead of blocking.
				int n = Math.min(len, tone.length - pos);
				if (n <= 0) {
					java.util.Arrays.fill(buf, off, off + len, (byte) 0);
					return len;
				}
				System.arraycopy(tone, pos, buf, off, n);
				pos += n;
				return n;
			}
		});
		// The speaker: what AudioPlay writes to its AudioTrack.
		final ByteArrayOutputStream played = new ByteArrayOutputStream();
		ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
			@Override
			public void onAudioDataWritten(AudioTrack t, byte[] data, android.media.AudioFormat f) {
				synchronized (played) { played.write(data, 0, data.length); }
			}
		});
		final LinkedBlockingQueue<byte[]> frames = new LinkedBlockingQueue<byte[]>();
		AudioRec rec = new AudioRec(data -> frames.add(data.clone()));
		AudioPlay play = new AudioPlay();
		play.startPlay();
		rec.startRecord();
		for (int f = 0; f < FRAMES; f++) {
			// Waits up to 5 s for each encoded frame; a null means the recorder stopped producing
			// frames.
			byte[] amr = frames.poll(5, TimeUnit.SECONDS);
			assertNotNull(amr);
			assertEquals(14, amr.length);
			play.playAudio(amr);
			Thread.sleep(5);
		}
		rec.stopRecord();
		long end = System.currentTimeMillis() + 5000;
		while (played.size() < FRAMES * 320 && System.currentTimeMillis() < end) Thread.sleep(10);
		play.stopPlay();
		byte[] out;
		synchronized (played) { out = played.toByteArray(); }
		// The first 10 frames (3200 bytes) are left out of both measurements so the codec's
		// start-up does not count.
		double ratio = energy(out, 10 * 320, FRAMES * 320) / energy(tone, 10 * 320, FRAMES * 320);
		assertTrue("ratio " + ratio, ratio > 0.5 && ratio < 1.5);
	}
}
