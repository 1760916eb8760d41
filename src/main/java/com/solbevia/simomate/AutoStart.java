/*
 * Starts SimoMateService when a broadcast arrives, unless the stored startup setting says
 * otherwise.
 */
package com.solbevia.simomate;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class AutoStart extends BroadcastReceiver {
    @Override
    public void onReceive( Context context, Intent intent )
    {
        SharedPreferences startupPreferences = context.getSharedPreferences( context.getString( R.string.setting_preference_name ),
                                                                             Activity.MODE_PRIVATE );
        String startupSetting = startupPreferences.getString( context.getString( R.string.setting_simostartup_key ),
                                                             context.getResources().getStringArray( R.array.startupvalues )[0] );
        // Only the first entry of startupvalues starts the service; an unset setting falls back to
        // that entry, so the service starts by default.
        if( startupSetting.equals( context.getResources().getStringArray( R.array.startupvalues )[0] ) )
            context.startService( new Intent( context, SimoMateService.class ) );

    }
}
