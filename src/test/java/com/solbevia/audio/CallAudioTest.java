/*
 * Runs a real call against the box and measures its audio from both ends. The microphone's tone
 * goes out as 14-byte AMR frames that the box collects in box.audio, and those same frames, sent
 * back, come out of the speaker. The volume setting is checked through the speaker's energy
 * compared with the decoded outgoing energy, and the echo handling through the near-silence of the
 * frames sent while the speaker plays. Energies are expressed relative to a sine's mean square of
 * AMPLITUDE squared over 2, so 1.0 means a full-level tone.
 */
package com.solbevia.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.solbevia.AppRun;
import com.solbevia.audiocodec.AmrnbDecoder;
import com.solbevia.phone.TelephoneActivity;
import com.solbevia.simomate.R;
import com.solbevia.simomate.SimoMate;
import com.solbevia.stubs.GMateBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Call audio between the phone's microphone and speaker and the box, as AMR frames. */
@RunWith(RobolectricTestRunner.class)
public class CallAudioTest {
	static final int AMPLITUDE = 3000; // a 1 kHz tone: mean square AMPLITUDE^2 / 2

	/**
	 * The mean square of little-endian 16-bit PCM between from and to, averaged over the samples,
	 * which are half the byte count.
	 */
	static double energy(byte[] pcm, int from, int to) {
		double s = 0;
		for (int i = from; i < to; i += 2) {
			short v = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
			s += (double) v * v;
		}
		return s / ((to - from) / 2);
	}

	/** The decoded energy of these AMR frames (frames 5 on, past the decoder's start), to the tone's, at volume 0. */
	static double decoded(List<byte[]> amr) {
		AmrnbDecoder decoder = new AmrnbDecoder();
		decoder.setAmrStreamDownGain(0);
		byte[] pcm = new byte[amr.size() * 320];
		for (int i = 0; i < amr.size(); i++)
			decoder.Decode(amr.get(i), 0, pcm, i * 320);
		decoder.close();
		// The first 5 frames (1600 bytes) are skipped; with AMPLITUDE 3000 the reference is
		// 4,500,000, so a faithful tone gives about 1.
		return energy(pcm, 5 * 320, pcm.length) / (AMPLITUDE * AMPLITUDE / 2.0);
	}

	/**
	 * The box's thread keeps appending to box.audio, so the slice is copied while holding that
	 * list's lock.
	 */
	static List<byte[]> frames(GMateBox box, int from, int to) {
		synchronized (box.audio) {
			return new ArrayList<byte[]>(box.audio.subList(from, to));
		}
	}

	@Test
	public void micGoesOutAsAmrAndBoxAudioPlaysWithTheVolumeAndEchoSettings() throws Exception {
		// The microphone gives the tone, 20 ms a frame; the speaker's PCM is kept.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			int n;

			@Override
			public int readInByteArray(byte[] buf, int off, int len, boolean blocking) {
				try {
					// The sleep paces reads at one 20 ms frame each, as a real microphone would;
					// if interrupted, 0 bytes are returned.
					Thread.sleep(20);
				} catch (InterruptedException e) {
					return 0;
				}
				for (int i = 0; i < len / 2; i++, n++) {
					// The phase counter n carries over between reads, so the sine stays continuous
					// from one buffer to the next; a period of 8 samples gives 1 kHz.
					short v = (short) (AMPLITUDE * Math.sin(Math.PI * n / 4));
					buf[off + 2 * i] = (byte) v;
					buf[off + 2 * i + 1] = (byte) (v >> 8);
				}
				return len;
			}
		});
		ByteArrayOutputStream played = new ByteArrayOutputStream();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			synchronized (played) {
				played.write(data, 0, data.length);
			}
		});
		GMateBox box = AppRun.stage(true);
		box.sims[0].imsi = AppRun.IMSI_466;
		// The stored volume 10 is the top of the scale and must be in place before launch.
		AppRun.app().getSharedPreferences(AppRun.app().getString(R.string.setting_preference_name), 0).edit()
				.putInt(AppRun.app().getString(R.string.setting_audio_volume_key), 10).commit(); // the top volume
		SimoMate main = AppRun.launch();
		// Calls are allowed only once the SIM's IMSI with 466 has reached the app.
		AppRun.waitFor(() -> AppRun.IMSI_466.equals(AppRun.service.getPortManager().mGMate.mSims[0].getmGmateIMSI()));
		TelephoneActivity tab = AppRun.tab(main, R.string.tab_phone, TelephoneActivity.class);
		((TextView) tab.findViewById(R.id.number)).setText("0912");
		tab.findViewById(R.id.dial_action_calling).performClick();
		// Waits until the box has the 770 frame that carries the dialled number, so that the far
		// end answers a call the box knows about.
		box.await(770);
		box.farEndAnswers("0912"); // the box starts call audio

		// 30 frames, which is 600 ms of microphone audio.
		AppRun.waitFor(() -> box.audio.size() >= 30);
		List<byte[]> heard = frames(box, 0, 30);
		for (byte[] amr : heard)
			assertEquals(14, amr.length); // AMR 5.15 kbit/s

		// The box sends the tone back: played at double amplitude (volume 10), and the microphone,
		// now quieter than the speaker, is taken for its echo and muted.
		for (byte[] amr : heard) {
			box.audio(amr);
			Thread.sleep(20); // a frame each 20 ms, as the box sends them
		}
		// 30 frames of 320 bytes of PCM out of the speaker.
		AppRun.waitFor(() -> played.size() >= 30 * 320);
		double volume;
		synchronized (played) {
			volume = energy(played.toByteArray(), 5 * 320, 30 * 320) / (AMPLITUDE * AMPLITUDE / 2.0);
		}
		// Frames sent from this point on were captured while the speaker was louder than the
		// microphone.
		int after = box.audio.size();
		AppRun.waitFor(() -> box.audio.size() >= after + 15);
		box.farEndHangsUp("0912");
		List<byte[]> echo = frames(box, after, after + 15);
		AppRun.waitFor(() -> AppRun.service.getPortManager().getCurrentCallsCount() == 0); // the call and its audio end
		assertEquals(1, decoded(heard), 0.5); // the microphone's tone
		// Twice the amplitude means four times the energy, so the ratio of played to sent energy
		// should be close to 4.
		assertEquals(4, volume / decoded(heard), 0.1); // volume 10: twice the amplitude
		assertTrue(decoded(echo) < 0.01); // silence
	}
}
