/*
 * Turns a channel exception code into localized message text read from the context's resources. It
 * differs from the other mappers: it returns the resolved String, not a resource id. It returns
 * null when there is nothing to show.
 */
package com.solbevia.stack.port;

import android.content.Context;

import com.solbevia.simomate.R;

public class ChannelError {
	public static final int CHANNEL_EXCPTION_CHANNEL_CLOSE = 0;
	public static final int CHANNEL_EXCPTION_NO_SERVICE = 1;
	public static final int CHANNEL_EXCPTION_DISCONNECT_BY_USERS = 2;
	public static final int CHANNEL_EXCPTION_NONSUPPORT = 3;
	public static final int CHANNEL_EXCPTION_EQUIPMENT_BUSY = 4;
	public static final int CHANNEL_EXCPTION_SERVER_DISCONNECT = 5;
	public static final int CHANNEL_EXCPTION_ENABALE = 6;
	
	public static final int CHANNEL_EXCPTION_CHANNEL_CREATE_FAILURE = 10;
	public static final int CHANNEL_EXCPTION_UNKNOWN_PROBLEMS = 11;

	public static String getChannelErrorText(Context context, int errCode)
	{
		// CHANNEL_CLOSE, NO_SERVICE (1), ENABALE (6), and any code without a case (7 to 9, 12 and
		// above) leave this null. Callers must handle a null message.
		String message = null;
		switch (errCode) {
		case CHANNEL_EXCPTION_CHANNEL_CLOSE:
			break;

		case CHANNEL_EXCPTION_DISCONNECT_BY_USERS:
			// Only the codes that have a case read context, and each of those needs a non-null
			// context.
			message = context.getResources().getString(R.string.channel_excption_disconnect_by_users);
			break;

		case CHANNEL_EXCPTION_NONSUPPORT:
			message = context.getResources().getString(R.string.channel_excption_nonsupport);
			break;

		case CHANNEL_EXCPTION_EQUIPMENT_BUSY:
			message = context.getResources().getString(R.string.channel_excption_equipment_busy);
			break;

		case CHANNEL_EXCPTION_SERVER_DISCONNECT:
			message = context.getResources().getString(R.string.channel_excption_server_disconnect);
			break;

		case CHANNEL_EXCPTION_CHANNEL_CREATE_FAILURE:
			message = context.getResources().getString(R.string.channel_excption_channel_create_failure);
			break;

		case CHANNEL_EXCPTION_UNKNOWN_PROBLEMS:
			message = context.getResources().getString(R.string.channel_excption_unknown_problems);
			break;

		}
		return message;
	}
	
}
