/*
 * Shows the audio settings screen and keeps two values in a named private SharedPreferences file:
 * the audio-mode checkbox under "audio_key" and a volume level under the setting_audio_volume_key
 * string. Changes are passed on to the app's SimoMateService, so onCreate attaches the listeners
 * only when that service exists.
 */
package com.solbevia.settings;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Window;
import android.widget.SeekBar;

import com.solbevia.simomate.DialogPreference;
import com.solbevia.simomate.R;
import com.solbevia.simomate.SimoApp;
import com.solbevia.simomate.SimoMateService;
import com.solbevia.simomate.SimoTitle;

public class SimoSettingsAudio extends PreferenceActivity {
	
	private SharedPreferences mPreferences = null;
	private SimoMateService mService = null;
	private SimoTitle mSimoTitle = null;
	
	protected void onDestroy() {
		super.onDestroy();
		// mSimoTitle is assigned before onCreate's early return, so it is set whenever onCreate
		// has finished.
		mSimoTitle.cancel();
	}
	
    protected void onCreate(Bundle savedInstanceState) {
    	
        // Android requires window features to be requested before content is added, so this comes
        // before super.onCreate and addPreferencesFromResource.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_audio);
        mSimoTitle = new SimoTitle(this);
        mPreferences = getSharedPreferences(getString(R.string.setting_preference_name), MODE_PRIVATE);	
		mService = ((SimoApp) getApplication()).getService();
		// Without the service the screen still shows, but no listener below is attached, so this
		// class copies no change into mPreferences.
		if (mService == null) return;
		
		CheckBoxPreference audioModeSettings = (CheckBoxPreference) findPreference(getText(R.string.setting_audio_mode_key));
		// Read under the literal "audio_key", not the resource key used to find the preference. It
		// defaults to false.
		boolean audio_mode = mPreferences.getBoolean("audio_key", false);
		if (audio_mode == true)
			audioModeSettings.setChecked(true);
		else
			audioModeSettings.setChecked(false);
		audioModeSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				CheckBoxPreference cbp = (CheckBoxPreference) preference;
				SharedPreferences.Editor editor = mPreferences.edit();
				// The checkbox has already toggled when this listener runs, so isChecked gives the
				// new state.
				editor.putBoolean("audio_key", cbp.isChecked());
				editor.commit();
				// The mode is applied at once only when the media manager's getIsSetAudioMode
				// returns true. Otherwise it is only stored.
				if (mService.mMediaManager.getIsSetAudioMode() == true)
					mService.mMediaManager.setAudioMode(cbp.isChecked());
				return false;
			}
		});
		
		final DialogPreference audioVolume = (DialogPreference) findPreference(getText(R.string.setting_audio_volume_key));
		audioVolume.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			public boolean onPreferenceClick(Preference preference) {				
				SeekBar seek_sound = (SeekBar)audioVolume.getDialog().findViewById(R.id.seek_sound);
				// Loads the slider with the saved level, or 0 if none has been saved.
				int volume = mPreferences.getInt(getString(R.string.setting_audio_volume_key), 0);
				seek_sound.setProgress(volume);
				return true;
			}
		});
		audioVolume.setOnClickListener(new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// BUTTON2 is the negative button and discards the slider value. Any other button
				// saves it.
				if (which == DialogInterface.BUTTON2) {
					dialog.dismiss();
				} else {
					SeekBar seek_sound = (SeekBar)audioVolume.getDialog().findViewById(R.id.seek_sound);
					SharedPreferences.Editor editor = mPreferences.edit();
					editor.putInt(getString(R.string.setting_audio_volume_key), seek_sound.getProgress());
					// commit writes synchronously, so the new level is stored before
					// notifySetAudioGain runs.
					editor.commit();
					mService.notifySetAudioGain();
				}
			}
		});
    }
    
}
