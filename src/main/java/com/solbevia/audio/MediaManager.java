/*
 * Switches the device's audio between normal use and a call. setAudioInCall saves the ringer mode,
 * mode and speaker state, takes audio focus, silences the ringer, picks the call mode from the
 * "audio_key" preference and solos the in-call stream; unsetAudioInCall undoes these steps. Taking
 * focus also zeroes the music and alarm volumes and kills sound recorder processes, and giving
 * focus up restores both volumes. The flags isSetAudioMode, isAudioFocus and isSavedAudioState
 * guard each step, so repeated calls do nothing and the first saved values are kept. The class
 * also plays ringtones with vibration, plays beeps on the voice-call stream, and switches the
 * speaker in step with Bluetooth.
 */
package com.solbevia.audio;

import android.app.ActivityManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import com.solbevia.simomate.SimoMateService;
import com.solbevia.stack.util.Compatibility;
import com.solbevia.utils.bluetooth.BluetoothWrapper;

import java.util.ArrayList;
import java.util.List;

public class MediaManager {

	private static final String THIS_FILE = "MediaManager";
	
	private SimoMateService service;
	
	private int savedRingerMode;
	private int savedVibrateRing;
	private int savedVibradeNotif;
	private boolean savedSpeakerPhone;
	private int savedMode;
	
	private BluetoothWrapper bluetoothWrapper;
	private AudioFocusWrapper audioFocusWrapper;

	private AudioManager audioManager;
	
	private Ringtone mRingTone = null;  
	private Vibrator mVibrator = null;  
	private ToneGenerator mToneGenerator = null;

	
	private boolean isSavedAudioState = false; 
	private boolean isSetAudioMode = false;	
	private boolean isAudioFocus = false;

	/**
	 * Static, and 0 means nothing is saved. A stream already at volume 0 is therefore never
	 * restored, and every instance shares the saved value.
	 */
	private static int musicVol = 0;
	private static int alarmVol = 0;

	public MediaManager(SimoMateService aService) {
		service = aService;
		audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * The Bluetooth and focus wrappers are singletons set up once. startService must run before
	 * setAudioInCall, because audioFocus calls the focus wrapper without a null check.
	 */
	public void startService() {
		if (bluetoothWrapper == null) {
			bluetoothWrapper = BluetoothWrapper.getInstance();
			bluetoothWrapper.init(service, this);
		}

		if (audioFocusWrapper == null) {
			audioFocusWrapper = AudioFocusWrapper.getInstance();
			audioFocusWrapper.init(service, audioManager);
		}
	}

	/**
	 * Only the tone generator is released; the next beep creates a fresh one.
	 */
	public void stopService() {
		
		if(mToneGenerator != null){
			mToneGenerator.stopTone();
			mToneGenerator.release();
			mToneGenerator = null;
		}
	}

	/**
	 * Bluetooth is set to the opposite of the speaker, but only while call audio is set and
	 * Bluetooth is available. Bluetooth goes off before the speaker turns on, and the speaker goes
	 * off before Bluetooth comes back.
	 */
	public void setSpeakerphoneOn(boolean on) {
		if (on == true) {
			if (isSetAudioMode == true) {
				if (bluetoothWrapper != null && bluetoothWrapper.canBluetooth()) {
					bluetoothWrapper.setBluetoothOn(on == true ? false : true);
				}
			}

			audioManager.setSpeakerphoneOn(on);

		} else {
			
			audioManager.setSpeakerphoneOn(on);

			if (isSetAudioMode == true) {
				if (bluetoothWrapper != null && bluetoothWrapper.canBluetooth()) {
					bluetoothWrapper.setBluetoothOn(on == true ? false : true);
				}
			}
		}
	}

	synchronized public void setAudioInCall() {
		if (isSetAudioMode == false) {

			saveAudioState();

			audioFocus();

			audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);

			// true selects MODE_IN_CALL; false or a missing preference selects MODE_NORMAL.
			setAudioMode(SimoMateService.mpreference.getBoolean("audio_key", false));
			
			int inCallStream = Compatibility.getInCallStream();
			audioManager.setStreamSolo(inCallStream, true);
			
			isSetAudioMode = true;

		}
	}

	public boolean getIsSetAudioMode(){
		return isSetAudioMode;
	}
	
	public void setAudioMode(Boolean targetMode) {
		
		if(targetMode){
			audioManager.setMode(AudioManager.MODE_IN_CALL);
		}else{
			audioManager.setMode(AudioManager.MODE_NORMAL);
		}
		
	}

	/**
	 * Focus is released before the saved state is restored, so the music and alarm volumes come
	 * back first, then the ringer, mode and speaker.
	 */
	synchronized public void unsetAudioInCall() {
		if (isSetAudioMode == true) {
			
			audioUnFocus();
			
			restoreAudioState();
			
			int inCallStream = Compatibility.getInCallStream();
			audioManager.setStreamSolo(inCallStream, false);			

			isSetAudioMode = false;
		}
	}
	
	private void saveAudioState(){
		if(isSavedAudioState == false){
			savedRingerMode = audioManager.getRingerMode();
			savedMode = audioManager.getMode();
			savedSpeakerPhone = audioManager.isSpeakerphoneOn();
			
			isSavedAudioState = true;			
		}
	}

	private void restoreAudioState(){
		if(isSavedAudioState == true){
			
			audioManager.setRingerMode(savedRingerMode);

			// only touch mode and speaker when no phone call is active
			TelephonyManager telephonyManager = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
			if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
				audioManager.setMode(savedMode);
				audioManager.setSpeakerphoneOn(savedSpeakerPhone);	 
			}

			
			// Cleared even when the call check skipped mode and speaker, so those saved values are
			// dropped and the next save takes fresh ones.
			isSavedAudioState = false;
		}
	}

	public void audioFocus(){
		
		if(isAudioFocus == false){
			
			pauseMusic();
			
			closeAlarm();
			
			closeRecord();

			audioFocusWrapper.focus();
			
			if (bluetoothWrapper != null) {
				bluetoothWrapper.register();
			}
			
			isAudioFocus = true;
		}
		
	}
	
	public void audioUnFocus(){
		
		if(isAudioFocus == true){
			
			audioFocusWrapper.unFocus();
			
			if (bluetoothWrapper != null) {
				bluetoothWrapper.unregister();
			}
			
			resAlarmVol();

			restartMusic();
			
			isAudioFocus = false;
		}
		
	}
	
	public void playRingTone(Uri uri) {

		if (uri != null) {
			// A ringtone is looked up only when none is held, so a different uri is ignored until
			// stopRingTone clears it.
			if(mRingTone == null) {
				mRingTone = RingtoneManager.getRingtone(service, uri);
			}
			
			if(mRingTone != null) {	
				
				
				audioManager.setStreamSolo(AudioManager.STREAM_RING, true);
					
				mRingTone.setStreamType(AudioManager.STREAM_RING);
				mRingTone.play();
				
			}
		}
		
		// Runs even with a null uri. The pattern waits 1000 ms, then vibrates 1000 ms, and repeat
		// index 0 loops it until stopRingTone cancels it.
		if (audioManager.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER)) {  
			
			if(mVibrator == null) {  
				mVibrator = (Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE);  
			}  
			if(mVibrator != null) {
				mVibrator.vibrate(new long[] { 1000, 1000 }, 0);  
			}  
		}
	}

	public void stopRingTone() {
		if (mRingTone != null) {
			
			// Turns the speaker off whenever a ringtone was held, whatever its earlier state.
			audioManager.setSpeakerphoneOn(false);
			
			audioManager.setStreamSolo(AudioManager.STREAM_RING, false);
			
			mRingTone.stop();
			mRingTone = null;
		}
		
		if(mVibrator != null) {  
			mVibrator.cancel();  
			mVibrator = null;  
		}  
	}

	public void playBeep2Tone() {
		if (mToneGenerator == null) {
			// One generator at full volume on the voice-call stream serves both beep methods.
			mToneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL,ToneGenerator.MAX_VOLUME);
		}
		mToneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2);
	}

	public void playBeepTone() {
		if (mToneGenerator == null) {
			mToneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL,ToneGenerator.MAX_VOLUME);
		}
		mToneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
	}
	
	/**
	 * Stops whichever tone the shared generator is playing, not only the double beep.
	 */
	public void stopBeep2Tone() {
		if (mToneGenerator != null) {
			mToneGenerator.stopTone();
		}
	}
	
	private void closeAlarm(){
		System.out.println("closeAlarm:"+alarmVol);
		// The guard keeps a second call from overwriting the saved volume with the 0 just set. For
		// example, an alarm at 5 is saved as 5, set to 0 and muted, and resAlarmVol later sets it
		// back to 5 and unmutes it.
		if(alarmVol==0){
			alarmVol=audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
			
			audioManager.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);
			if(alarmVol!=0){
				audioManager.setStreamMute(AudioManager.STREAM_ALARM, true);
			}
		}
	}
	
	// kills any running sound recorder processes
	@SuppressWarnings("deprecation")
	private void closeRecord(){
		List<Integer> pids = new ArrayList<Integer>();
	        
		ActivityManager activityManager = (ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo amProcess : runningProcesses) {
           if(amProcess.processName.indexOf("soundrecorder")!=-1){
        	   pids.add(amProcess.pid);
           }
        }
        
        // Builds one "kill" command per matching process id and runs the batch only when at least
        // one process matched.
        int len=pids.size();
        String[] commands=null;
        if(len>0){
        	 commands=new String[len];
             for(int i=0;i<len;i++){
            	 commands[i]="kill "+pids.get(i);
             }
        }
       
        if(commands!=null){
        	service.mSimoNetwork.excShellCommand(commands);
        }
	}
	
	private void resAlarmVol(){
		System.out.println("resAlarmVol:"+alarmVol);
		
		if(alarmVol!=0){
			audioManager.setStreamVolume(AudioManager.STREAM_ALARM, alarmVol, 0);
			audioManager.setStreamMute(AudioManager.STREAM_ALARM, false);
			alarmVol=0;
		}
	}
	
	private void pauseMusic(){
		if(musicVol==0){
			musicVol=audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		}
	}
	
	private void restartMusic(){
		if(musicVol!=0){
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, musicVol, 0);
			musicVol=0;
		}
	}
	
	/**
	 * audioUnFocus runs first, so the call inside unsetAudioInCall finds focus already released
	 * and skips it.
	 */
	public void reset() {
		
		audioUnFocus();
		
		unsetAudioInCall();

		stopRingTone();

		stopBeep2Tone();
	}
	
}
