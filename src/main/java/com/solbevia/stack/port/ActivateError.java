/*
 * Translates an activation result code into the id of a string resource describing it. The caller
 * then loads the text itself. Known codes are 0 through 8 and 129 through 132; every other value
 * falls through the switch unmatched.
 */
package com.solbevia.stack.port;

import android.content.Context;

import com.solbevia.simomate.R;

public class ActivateError {
	public static final int SIMO_ACTIVATE_EXCPTION_SUCCESS = 0;
	public static final int SIMO_ACTIVATE_EXCPTION_UNKNOWN = 1;
	public static final int SIMO_ACTIVATE_EXCPTION_STATUS = 2;
	public static final int SIMO_ACTIVATE_EXCPTION_DUPLICATE = 3;
	public static final int SIMO_ACTIVATE_EXCPTION_COUNTRY = 4;
	public static final int SIMO_ACTIVATE_EXCPTION_INTERCAL = 5;
	public static final int SIMO_ACTIVATE_EXCPTION_COUNT = 6;
	public static final int SIMO_ACTIVATE_EXCPTION_SN = 7;
	public static final int SIMO_ACTIVATE_EXCPTION_SN_REJECTION = 8;
	/**
	 * Codes jump from 8 to 129, so values 9 through 128 have no constant and no case below.
	 */
	public static final int SIMO_ACTIVATE_EXCPTION_WAIT = 129;  //还是在处理中状态。
	public static final int SIMO_ACTIVATE_EXCPTION_NETWORK = 130;  //表示其它网络错误，比如connect失败。
	public static final int SIMO_ACTIVATE_EXCPTION_SERVER = 131; //表示无法连在激活服务器。
	public static final int SIMO_ACTIVATE_EXCPTION_SIM = 132;
	
	public static int getActivateErrorText(Context context, int errCode)
	{
		// A code with no case, such as 9 or 200, returns 0. Android never assigns 0 as a resource
		// id, so callers can test for it before calling getString.
		int resid = 0;
		switch (errCode) {
		case SIMO_ACTIVATE_EXCPTION_SUCCESS:
			resid = R.string.activate_excption_success;
		break;
		case SIMO_ACTIVATE_EXCPTION_UNKNOWN:
			resid = R.string.activate_excption_unknown;
		break;
		case SIMO_ACTIVATE_EXCPTION_STATUS:
			resid = R.string.activate_excption_status;
		break;
		case SIMO_ACTIVATE_EXCPTION_DUPLICATE:
			resid = R.string.activate_excption_duplicate;
		break;
		case SIMO_ACTIVATE_EXCPTION_COUNTRY:
			resid = R.string.activate_excption_country;
		break;
		case SIMO_ACTIVATE_EXCPTION_INTERCAL:
			resid = R.string.activate_excption_interval;
		break;
		case SIMO_ACTIVATE_EXCPTION_COUNT:
			resid = R.string.activate_excption_count;
		break;
		case SIMO_ACTIVATE_EXCPTION_SN:
			resid = R.string.activate_excption_sn;
		break;
		case SIMO_ACTIVATE_EXCPTION_SN_REJECTION:
			resid = R.string.activate_excption_sn_rejection;
		break;
		case SIMO_ACTIVATE_EXCPTION_WAIT:
			resid = R.string.activate_excption_wait;
		break;
		case SIMO_ACTIVATE_EXCPTION_NETWORK:
			resid = R.string.activate_excption_network;
		break;
		case SIMO_ACTIVATE_EXCPTION_SERVER:
			resid = R.string.activate_excption_server;
		break;	
		case SIMO_ACTIVATE_EXCPTION_SIM:
			resid = R.string.activate_excption_sim;
		break;				
		}
		return resid;
	}
	
}
