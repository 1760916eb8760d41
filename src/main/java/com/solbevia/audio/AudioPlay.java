/*
 * Plays a stream of encoded audio frames. playAudio queues each frame under a lock on the queue,
 * and a thread started by startPlay takes the frames off in order. The thread decodes each frame
 * with an AmrnbDecoder into a shared 320-byte PCM buffer and writes it to an 8 kHz mono 16-bit
 * voice-call AudioTrack. stopPlay clears the run flag, after which the thread stops and releases
 * the track and closes its decoder.
 */
package com.solbevia.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.solbevia.audiocodec.AmrnbDecoder;

import java.util.LinkedList;


public class AudioPlay {

	/**
	 * 320 bytes of 16-bit samples is 160 samples, which at the 8000 Hz rate used below is 20 ms of
	 * audio.
	 */
	public static final int PCM16_FRAME_SIZE = 320;
	
	/**
	 * At 20 ms per frame, 25 queued frames is about half a second of backlog.
	 */
	public static final int DELAY_FRAMES = 25;
	


	private LinkedList<byte[]> m_out_q;
	private AmrnbDecoder m_decoder;
	private boolean m_keep_play;
	private byte[] m_pcm_buf;
	private short m_gain;

	
	public AudioPlay() {
		m_decoder = null;
		m_keep_play = false;
		m_out_q = new LinkedList<byte[]>();
		
		m_pcm_buf = new byte[PCM16_FRAME_SIZE];
		m_gain = 0;
	}
	
	/**
	 * Values above 10 are clamped to 10, while smaller and negative values pass through unchanged.
	 * The value also reaches a decoder created later, because the play thread applies m_gain when
	 * it starts.
	 */
	public void setAudioGain(short gain) {
		this.m_gain = gain;
		if(m_gain>10) {
			m_gain = 10;
		}
		
		if(m_decoder != null) {
			m_decoder.setAmrStreamDownGain(m_gain);
		}
	}
	
	public void startPlay() {
		if (!m_keep_play) {
			m_keep_play = true;

			synchronized(m_out_q) {
				m_out_q.clear();
			}
			PlayThread pthrd = new PlayThread();
			pthrd.start();
		}
	}

	public void stopPlay() {
		// Only clears the flag; the play thread sees it on its next pass, finishes the frame in
		// hand and cleans up on its own.
		m_keep_play = false;
		
		m_gain = 0;
	}

	public void playAudio(byte[] data) {
		if (m_keep_play) {
			synchronized(m_out_q) {
				// drop the backlog when playback lags too far behind
				while (m_out_q.size() > DELAY_FRAMES) {
					m_out_q.clear();
				}
				
				m_out_q.add(data);
			}
		}
	}

	private class PlayThread extends Thread {
		public PlayThread() {
			super("PlayThread");
		}

		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			byte[] audio_data = null;
			AudioTrack player = null;
			AmrnbDecoder decoder = new AmrnbDecoder();
			m_decoder = decoder;
			decoder.setAmrStreamDownGain(m_gain);
			final int buf_size = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			player = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO, 
					AudioFormat.ENCODING_PCM_16BIT, buf_size, AudioTrack.MODE_STREAM);
			while (m_keep_play && player.getState() != AudioTrack.STATE_INITIALIZED) {
				player.release();
				player = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO, 
						AudioFormat.ENCODING_PCM_16BIT, buf_size, AudioTrack.MODE_STREAM);
				yield();
			}
			
			final float max_volume = AudioTrack.getMaxVolume();
			player.setStereoVolume(max_volume, max_volume);

			// The retry loop can end through stopPlay with the track still uninitialized.
			if (player.getState() == AudioTrack.STATE_INITIALIZED) {
				player.play();
			}
			// Polls the queue and yields between checks rather than waiting. A frame is taken
			// under the lock but decoded and written outside it, so playAudio is not held up.
			while (m_keep_play) {
				synchronized (m_out_q) {
					if (!m_out_q.isEmpty()) {
						audio_data = m_out_q.remove(0);
					}
				}
				
				if (audio_data != null) {
					decoder.Decode(audio_data, 0, m_pcm_buf, 0); 
					player.write(m_pcm_buf, 0, PCM16_FRAME_SIZE);
					// Reset so an empty poll does not replay the last frame.
					audio_data = null;
				}

				yield();
			}
			if (player.getState() == AudioTrack.STATE_INITIALIZED) {
				player.stop();
			}
			player.release();
			player = null;
			// A later startPlay's thread may have put its own decoder in the field already.
			decoder.close();
			if (m_decoder == decoder) {
				m_decoder = null; 
			}
		}
	};
}
