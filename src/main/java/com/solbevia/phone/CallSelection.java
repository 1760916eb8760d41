/*
 * Handles a tel: request by turning the intent's data string into a plain number, switching to
 * full screen and passing the number to a DialingCall. The activity always finishes in onCreate,
 * whether or not there was data.
 */
package com.solbevia.phone;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * @ClassName: CallSelection
 * @Description: 处理 tel: 拨号请求
 * 
 */
public class CallSelection extends Activity
{
	public static final int ID_CALL_SELECT = 1;

	String number;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String dataString = getIntent().getDataString();
		if (dataString != null)
		{
			try
			{
				// Plus is escaped first because URLDecoder turns it into a space. For example,
				// tel:+12%2034 becomes %2B12%2034 and decodes to +12 34.
				number = URLDecoder.decode(dataString.replace("tel:", "").replace("+", "%2B"), "UTF-8");
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
				DialingCall mDialingCall = new DialingCall(this);
				mDialingCall.call(number);
			}
			catch (UnsupportedEncodingException e1)
			{
				e1.printStackTrace();
			}
		}
		finish();

	}
}
