/*
 * Builds the USSD answer screen from the intent's title, message and reply extras. With reply 0
 * only OK is shown, and closing sends nothing. Otherwise the typed text is broadcast as
 * ACTION_USSD with control 1, and the screen closes.
 */
package com.solbevia.phone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solbevia.simomate.R;
import com.solbevia.simomate.SimoMateService;

/**
 * Shows a USSD answer of the box. When the box waits for a reply (reply != 0) the text typed here
 * goes back as the next USSD request, which DialingCall sends.
 */
public class SimoUssdDialog extends Activity
{

	private EditText simo_ussd_dialog_edittext;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.simo_ussd_dialog);

		Intent intent = getIntent();
		setTitle(intent.getStringExtra("title"));
		((TextView) findViewById(R.id.simo_ussd_dialog_text)).setText(intent.getStringExtra("message"));
		// A missing reply extra reads as 0, the same as an answer that needs no reply.
		short reply = intent.getShortExtra("reply", (short) 0);

		simo_ussd_dialog_edittext = (EditText) findViewById(R.id.simo_ussd_dialog_edittext);
		Button ussd_send = (Button) findViewById(R.id.ussd_send);
		Button ussd_ok = (Button) findViewById(R.id.ussd_ok);
		Button ussd_cancle = (Button) findViewById(R.id.ussd_cancle);
		// The box waits for a reply: input, send and cancel; otherwise only OK.
		if (reply != 0) {
			ussd_ok.setVisibility(View.GONE);
		} else {
			simo_ussd_dialog_edittext.setVisibility(View.GONE);
			ussd_send.setVisibility(View.GONE);
			ussd_cancle.setVisibility(View.GONE);
		}

		ussd_send.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent ussd = new Intent(SimoMateService.ACTION_USSD);
				// The typed text is not checked, so an empty field is sent as an empty callnum.
				ussd.putExtra("callnum", simo_ussd_dialog_edittext.getText().toString());
				ussd.putExtra("control", (short) 1);
				sendBroadcast(ussd);
				finish();
			}
		});

		// Cancel sends nothing back to the box; like OK, it only closes the screen.
		View.OnClickListener close = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		};
		ussd_ok.setOnClickListener(close);
		ussd_cancle.setOnClickListener(close);
	}

}
