/*
 * Shows two ringer checkboxes and stores their states as booleans in a private shared-preferences
 * file named by setting_preference_name. When the application's service exists, onCreate reads
 * each key (true when absent), shows it in its checkbox, writes it straight back so the key is
 * present from then on, and attaches a listener that saves the box's new state on each click.
 * Without the service the checkboxes are shown but neither loaded nor saved here.
 */
package com.solbevia.settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Window;

import com.solbevia.simomate.R;
import com.solbevia.simomate.SimoApp;
import com.solbevia.simomate.SimoMateService;
import com.solbevia.simomate.SimoTitle;

public class SimoSettingsVoice extends PreferenceActivity {
    /**
     * Only checked for null; when it is missing onCreate leaves both checkboxes unloaded and
     * without listeners.
     */
    private SimoMateService mSimoMateService = null;

    /**
     * Opened in onCreate; the same key string names both a checkbox and its stored value.
     */
    private SharedPreferences mPreferences = null;

    private SimoTitle mSimoTitle = null;

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        mSimoTitle.cancel();
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        // Must come before content is added by the preference inflation below.
        requestWindowFeature( Window.FEATURE_CUSTOM_TITLE );
        super.onCreate( savedInstanceState );
        this.addPreferencesFromResource( R.xml.settings_voice );
        mSimoTitle = new SimoTitle( this );
        mPreferences = getSharedPreferences( getString( R.string.setting_preference_name ),
                                             Activity.MODE_PRIVATE );
        mSimoMateService = ((SimoApp) getApplication()).getService();

        if( mSimoMateService != null )
        {
            final CheckBoxPreference ringerSuccess = (CheckBoxPreference) findPreference( getResources().getString( R.string.setting_simoringer_sucess ) );
            // Defaults to true, so a first run shows the box checked.
            boolean isringer = mPreferences.getBoolean( getString( R.string.setting_simoringer_sucess ),
                                                        true );

            ringerSuccess.setChecked( isringer );

            // Writing the value just read back stores the default on first run, so anything later
            // reading this file finds the key set.
            SharedPreferences.Editor successEditor = mPreferences.edit();
            successEditor.putBoolean( getResources().getString( R.string.setting_simoringer_sucess ),
                                      isringer );
            successEditor.commit();
            ringerSuccess.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener()
            {

                public boolean onPreferenceClick( Preference preference )
                {
                    // The box has already toggled when this runs, so isChecked is the value to
                    // save; commit writes it synchronously.
                    CheckBoxPreference cbp = (CheckBoxPreference) preference;
                    SharedPreferences.Editor editor = mPreferences.edit();
                    editor.putBoolean( getResources().getString( R.string.setting_simoringer_sucess ),
                                       cbp.isChecked() );
                    editor.commit();
                    return true;
                }
            } );
            // Same load, write-back and save-on-click steps as above, for the disconnect key.
            final CheckBoxPreference ringerDisconnect = (CheckBoxPreference) findPreference( getResources().getString( R.string.setting_simoringer_disconnect ) );
            boolean isringerDisconnect = mPreferences.getBoolean( getString( R.string.setting_simoringer_disconnect ),
                                                                  true );
            ringerDisconnect.setChecked( isringerDisconnect );

            SharedPreferences.Editor disconnectEditor = mPreferences.edit();
            disconnectEditor.putBoolean( getResources().getString( R.string.setting_simoringer_disconnect ),
                                         isringerDisconnect );
            disconnectEditor.commit();
            ringerDisconnect.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener()
            {

                public boolean onPreferenceClick( Preference preference )
                {
                    CheckBoxPreference cbp = (CheckBoxPreference) preference;
                    SharedPreferences.Editor editor = mPreferences.edit();
                    editor.putBoolean( getResources().getString( R.string.setting_simoringer_disconnect ),
                                       cbp.isChecked() );
                    editor.commit();
                    return true;
                }
            } );
        }

    }
}
