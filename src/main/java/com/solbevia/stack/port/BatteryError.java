/*
 * Translates a battery fault code from 0 through 7 into the id of a string resource. The caller
 * resolves that id to text.
 */
package com.solbevia.stack.port;

import android.content.Context;

import com.solbevia.simomate.R;

public class BatteryError {
	public static final int SIMO_BATTERY_ERROR_INVALID_BATTERY = 0;
	public static final int SIMO_BATTERY_ERROR_INVALID_CHARGE = 1;
	public static final int SIMO_BATTERY_ERROR_BAD_BATTERY_CONTACT = 2;
	public static final int SIMO_BATTERY_ERROR_BAD_CHARGE_CONTACT = 3;
	public static final int SIMO_BATTERY_ERROR_OVER_BATTERY_TEMP = 4;
	public static final int SIMO_BATTERY_ERROR_LOW_BATTERY_TEMP = 5;
	public static final int SIMO_BATTERY_ERROR_OVER_CHARGE_CURRENT = 6;
	public static final int SIMO_BATTERY_ERROR_OVER_BATTERY_VOLTAGE = 7;
	
	public static int getBatteryErrorText(Context context, int errCode)
	{
		// Unlike the activation mapper, which returns 0, an unmatched code such as 8 or -1 returns
		// -1 here. Passing -1 to Resources.getString throws NotFoundException, so callers must
		// check the result first.
		int resid = -1;
		switch (errCode) {
		case SIMO_BATTERY_ERROR_INVALID_BATTERY:
			resid = R.string.invalid_battery;
		break;
		case SIMO_BATTERY_ERROR_INVALID_CHARGE:
			resid = R.string.invalid_change;
		break;
		case SIMO_BATTERY_ERROR_BAD_BATTERY_CONTACT:
			resid = R.string.bad_battery_contact;
		break;
		case SIMO_BATTERY_ERROR_BAD_CHARGE_CONTACT:
			resid = R.string.bad_charge_contact;
		break;
		case SIMO_BATTERY_ERROR_OVER_BATTERY_TEMP:
			resid = R.string.over_battery_temp;
		break;
		case SIMO_BATTERY_ERROR_LOW_BATTERY_TEMP:
			resid = R.string.low_battery_temp;
		break;
		case SIMO_BATTERY_ERROR_OVER_CHARGE_CURRENT:
			resid = R.string.over_charge_current;
		break;
		case SIMO_BATTERY_ERROR_OVER_BATTERY_VOLTAGE:
			resid = R.string.over_battery_voltage;
		break;	

		}
		return resid;
	}
	
}
