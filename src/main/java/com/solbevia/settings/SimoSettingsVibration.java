/*
 * Shows vibration checkboxes for the connected device and keeps them in step with the vibration
 * flags held by the port manager's mGMate object. When the application's service exists, onCreate
 * looks up the five checkboxes, fills them through setValue and registers one receiver for two
 * broadcasts: a settings broadcast that refills the boxes and a disconnect broadcast that closes
 * the screen. Clicking any of four boxes sends all four current states through settingsVibrator,
 * while the status box sends a separate request instead. Without the service the preferences are
 * shown with no values loaded and no listeners attached.
 */
package com.solbevia.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Window;

import com.solbevia.simomate.R;
import com.solbevia.simomate.SimoApp;
import com.solbevia.simomate.SimoMateService;
import com.solbevia.simomate.SimoTitle;
import com.solbevia.stack.port.PortManager;

public class SimoSettingsVibration extends PreferenceActivity {

    /**
     * The checkbox fields stay null unless onCreate found the service, so setValue and the click
     * listeners are only reached in that case.
     */
    private CheckBoxPreference connected;

    private CheckBoxPreference disconnected;

    private CheckBoxPreference sms;

    private CheckBoxPreference callOrSms;

    private CheckBoxPreference status;

    /**
     * Taken from the application object in onCreate; a null value skips all of the wiring there.
     */
    private SimoMateService mSimoMateService = null;

    /**
     * Supplies both the stored vibration flags (mGMate) and the object whose send methods carry
     * changes (mPortMMI).
     */
    private PortManager mPortManager = null;

    private SimoTitle mSimoTitle = null;

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        mSimoTitle.cancel();
        // The receiver was registered only when the service existed, and unregistering an
        // unregistered receiver throws; one call removes it from both of its filters.
        if( mSimoMateService != null )
        {
            unregisterReceiver(mReceiver);
        }
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        // Window features must be requested before any content is added, so this precedes
        // super.onCreate and the preference inflation.
        requestWindowFeature( Window.FEATURE_CUSTOM_TITLE );
        super.onCreate( savedInstanceState );
        this.addPreferencesFromResource( R.xml.settings_vibration );
        mSimoTitle = new SimoTitle( this );
        mSimoMateService = ((SimoApp)getApplication()).getService();
        mPortManager = ((SimoApp)getApplication()).getPortManager();

        if( mSimoMateService != null )
        {
            callOrSms = (CheckBoxPreference) findPreference( getString( R.string.setting_vibration_call_key ) );
            connected = (CheckBoxPreference) findPreference( getString( R.string.setting_vibration_connnected_key ) );
            disconnected = (CheckBoxPreference) findPreference( getString( R.string.setting_vibration_disconnected_key ) );
            sms = (CheckBoxPreference) findPreference( getString( R.string.setting_vibration_sms_key ) );
            status = (CheckBoxPreference) findPreference( getString( R.string.setting_vibration_status_key ) );
            // setChecked does not fire click listeners, so filling the boxes here sends nothing to
            // the device.
            setValue();

            // The same receiver serves both actions; onReceive tells them apart by the action
            // string.
            IntentFilter filter = new IntentFilter( "com.solbevia.intent.extra.gmate.VIBRATION_SETTINGS" );
            registerReceiver( mReceiver,
                              filter );
            IntentFilter filter1 = new IntentFilter( "com.solbevia.gmate.DISCONNECT" );
            registerReceiver( mReceiver,
                              filter1 );

            // Each of the four vibration boxes resends the whole set rather than just its own
            // value; by the time this listener runs the clicked box already holds its new state.
            // Returning true marks the click as handled.
            callOrSms.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {

                public boolean onPreferenceClick( Preference preference )
                {
                    settingsVibrator( callOrSms.isChecked(),
                                      connected.isChecked(),
                                      disconnected.isChecked(),
                                      sms.isChecked() );
                    return true;
                }
            } );

            connected.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {

                public boolean onPreferenceClick( Preference preference )
                {
                    settingsVibrator( callOrSms.isChecked(),
                                      connected.isChecked(),
                                      disconnected.isChecked(),
                                      sms.isChecked() );
                    return true;
                }
            } );

            disconnected.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {

                public boolean onPreferenceClick( Preference preference )
                {
                    settingsVibrator( callOrSms.isChecked(),
                                      connected.isChecked(),
                                      disconnected.isChecked(),
                                      sms.isChecked() );
                    return true;
                }
            } );

            sms.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {

                public boolean onPreferenceClick( Preference preference )
                {
                    settingsVibrator( callOrSms.isChecked(),
                                      connected.isChecked(),
                                      disconnected.isChecked(),
                                      sms.isChecked() );
                    return true;
                }
            } );

            // The status box is not part of the four-value message; a click only calls
            // sendVibratorExperience, and its checked state is refreshed from mGMate by setValue.
            status.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {

                public boolean onPreferenceClick( Preference preference )
                {
                    mPortManager.mPortMMI.sendVibratorExperience();
                    return true;
                }
            } );
        }
    }

    /**
     * Registered in onCreate for the two actions below; any other action is ignored.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        public void onReceive( Context context,
                               Intent intent )
        {
            String action = intent.getAction();
            if( action.equals( "com.solbevia.intent.extra.gmate.VIBRATION_SETTINGS" ) )
            {
                setValue();
            }
            else if( action.equals( "com.solbevia.gmate.DISCONNECT" ) )
            {
                // A disconnect ends the screen, so no further clicks send settings.
                finish();
            }
        }
    };

    /**
     * Copies each flag from mGMate into its checkbox; called once at startup and again whenever
     * the settings broadcast arrives.
     */
    private void setValue()
    {
        callOrSms.setChecked( mPortManager.mGMate.ismVibratorCall() );
        connected.setChecked( mPortManager.mGMate.ismVibratorConnection() );
        disconnected.setChecked( mPortManager.mGMate.ismVibratorDisconnection() );
        sms.setChecked( mPortManager.mGMate.ismVibratorSMS() );
        status.setChecked( mPortManager.mGMate.ismVibratorStatus() );
    }

    // The device expects 0 for an enabled vibration and 1 for a disabled one.
    private void settingsVibrator( boolean callorsms,
                                   boolean conn,
                                   boolean disconn,
                                   boolean sms )
    {

        // Each value starts as disabled and becomes 0 only for a checked box. Example: call
        // checked and the other three unchecked gives sendVibratorSetting(0, 1, 1, 1).
        int callValue = 1;
        int connValue = 1;
        int disconnValue = 1;
        int smsValue = 1;

        if( callorsms )
        {
            callValue = 0;
        }
        if( conn )
        {
            connValue = 0;
        }
        if( disconn )
        {
            disconnValue = 0;
        }
        if( sms )
        {
            smsValue = 0;
        }
        // Argument order is call, connection, disconnection, SMS, the same order as this method's
        // parameters.
        mPortManager.mPortMMI.sendVibratorSetting( callValue,
                                                   connValue,
                                                   disconnValue,
                                                   smsValue );
    }

}
