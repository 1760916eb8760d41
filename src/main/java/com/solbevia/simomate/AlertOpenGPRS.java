/*
 * Shows a small alert window whose message depends on an integer extra named flag and whose only
 * button closes it.
 */
package com.solbevia.simomate;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class AlertOpenGPRS extends Activity {
    Button no;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // Requested after super.onCreate but before setContentView, which the window requires; the
        // icon itself can only be set once content exists.
        requestWindowFeature( Window.FEATURE_LEFT_ICON );
        setContentView( R.layout.alert_gprs );
        getWindow().setFeatureDrawableResource( Window.FEATURE_LEFT_ICON,
                                                android.R.drawable.btn_star );
        // A missing extra counts as 1 and shows the SIM message; values other than 0 and 1 leave
        // the layout's own text.
        int flag = getIntent().getIntExtra( "flag",
                                            1 );
        TextView tv = (TextView) findViewById( R.id.content_gprs_alert );
        if( flag == 1 )
        {
            tv.setText( R.string.gprs_alert_sim );
        }
        else if( flag == 0 )
        {
            tv.setText( R.string.gprs_alert_no_sim );
        }
        no = (Button) findViewById( R.id.no_gprs );
        no.setOnClickListener( new View.OnClickListener()
        {

            public void onClick( View v )
            {
                AlertOpenGPRS.this.finish();
            }
        } );
    }
}
