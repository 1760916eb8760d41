/*
 * Captures audio and hands it out encoded. startRecord launches a thread that reads 8 kHz mono
 * 16-bit PCM in 320-byte frames, encodes each frame to AMR-NB in the mode fixed by AMRNB_MODE, and
 * passes the result to the RecordCallback from that thread. Gain and echo are kept in fields,
 * pushed to the encoder held in m_encoder, and applied to any encoder a later thread creates; mute
 * makes the thread skip encoding. stopRecord clears the run flag and resets the settings, and the
 * thread then releases the recorder and closes its encoder.
 */
package com.solbevia.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.solbevia.audiocodec.AmrnbEncoder;

import java.util.LinkedList;
import java.util.Timer;


public class AudioRec {
	

	private static final int PCM16_FRAME_SIZE = 320;
	
	private static final int AMRNB_MODE = AmrnbEncoder.AMRNB_MODE_515;
	
	private boolean m_mute;
	private volatile boolean m_keep_record;
	private LinkedList<byte[]> m_in_q;
	private AmrnbEncoder m_encoder;
	private RecordCallback m_record_callback;
	private byte[] m_amr_buf;
	private byte[] m_pcm_buf;
	private short m_gain;
	private Timer m_timer;
	private int m_echo;
	
	public AudioRec(RecordCallback callback) {
		m_record_callback = callback;
		m_in_q = new LinkedList<byte[]>();
		m_encoder = null;
		m_pcm_buf = new byte[PCM16_FRAME_SIZE];
		// Sized for one encoded frame in the chosen mode. The same array goes to the callback for
		// every frame and is overwritten by the next Encode, so a receiver that keeps the data
		// must copy it.
		m_amr_buf = new byte[AmrnbEncoder.getFrameSize(AMRNB_MODE)];
		m_keep_record = false;
		m_mute = false;
		m_gain = 0;
		m_echo = 0;
	}
	
	public void startRecord() {
		if(!m_keep_record) {
			m_keep_record = true;
			synchronized(m_in_q) {
				m_in_q.clear();
			}
			RecordThread rthrd = new RecordThread();
			rthrd.start();
		}
	}
	
	/**
	 * Mute, gain and echo go back to their defaults here, so a later startRecord begins unmuted at
	 * gain 0 with echo off unless they are set again.
	 */
	public void stopRecord() {
		m_keep_record = false;
		m_mute = false;
		m_gain = 0;
		m_echo = 0;
		if(m_timer != null) {
			m_timer.cancel(); 
			m_timer = null;
		}
	}
	
	public void mute(boolean mute) {
		m_mute = mute;
	}
	
	/**
	 * Values above 10 are clamped to 10, while smaller and negative values pass through unchanged.
	 */
	public void setAudioGain(short gain) {
		this.m_gain = gain;
		if(m_gain>10) {
			m_gain = 10;
		}
		
		if(m_encoder != null) {
			m_encoder.setStreamUpGain(m_gain);
		}
	}
	
	public void setAudioEcho(boolean state) {
		if(state) {
			m_echo = 1;
		}else {
			m_echo = 0;
		}
		
		if(m_encoder != null) {
			m_encoder.setStreamEcho(m_echo);
		}
	}

	/**
	 * Hands at most one queued frame to the callback per call, and only when not muted; while
	 * muted, the frame stays queued. The callback runs while the queue lock is held.
	 */
	public void process() {
		byte[] rec_data = null;
		synchronized(m_in_q) {
			if (m_in_q.size() > 0 && !m_mute) {
				rec_data = m_in_q.remove(0);
				m_record_callback.onRecordAudio(rec_data);
			}
		}
	}
	
	private class RecordThread extends Thread {
		public RecordThread() {
			super("RecordThread");
		}

		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			AudioRecord recorder = null;
			AmrnbEncoder encoder = new AmrnbEncoder(AMRNB_MODE);
			m_encoder = encoder;
			encoder.setStreamUpGain(m_gain);
			encoder.setStreamEcho(m_echo);
			final int buf_size = AudioRecord.getMinBufferSize(
					8000, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
					AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, buf_size);
			// fall back to the default source until the recorder initializes
			while (m_keep_record && recorder.getState() != AudioRecord.STATE_INITIALIZED) {
				recorder.release();
				recorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, 8000,
						AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT, buf_size);
				yield();
			}

			if(recorder.getState() == AudioRecord.STATE_INITIALIZED) {
				recorder.startRecording();
			}
			
			int readBytes = 0;
			while (m_keep_record) {
				// Short or failed reads are not used: only a read of exactly 320 bytes is encoded.
				readBytes = recorder.read(m_pcm_buf, 0, PCM16_FRAME_SIZE);

				if (readBytes == PCM16_FRAME_SIZE) {
					if (!m_mute) {
						// An exception from encoding or from the callback is dropped, so one bad
						// frame does not end the capture loop.
						try {
							encoder.Encode(m_pcm_buf, 0, m_amr_buf, 0);
							m_record_callback.onRecordAudio(m_amr_buf);
						} catch(Exception e) {
						}
					}
				}
				yield();
			}
			if(recorder.getState() == AudioRecord.STATE_INITIALIZED) {
				recorder.stop();
			}
			recorder.release();
			recorder = null;
			try {
				// A later startRecord's thread may have put its own encoder in the field already.
				encoder.close();
				if (m_encoder == encoder) {
					m_encoder = null; 
				}
			} catch(Exception e) {
			}
		}
	};
}
