/*
 * Crash handler that first hangs up any active calls and disconnects the device. It then appends a
 * timestamp, the version string and the stack trace to a log file on external storage. Finally it
 * passes the crash to whichever default handler was installed when this object was built.
 */
package com.solbevia.simomate;

import android.content.Context;

import com.solbevia.stack.port.PortManager;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class SimoUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	
	/**
	 * Captured in the constructor, so it is the previous default handler only if this object is
	 * built before it is installed as the default.
	 */
	private Thread.UncaughtExceptionHandler mOldHandler = null;
	private PortManager mPortManager = null;
	private SimoMateService mSimoMateService = null;
	
	public SimoUncaughtExceptionHandler(Context context){
		mOldHandler = Thread.getDefaultUncaughtExceptionHandler();
		mPortManager = ((SimoApp)(context.getApplicationContext())).getPortManager();
		mSimoMateService = ((SimoApp) context.getApplicationContext()).getService();	
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		if(mPortManager != null && mPortManager.getCurrentCallsCount() != 0){ 
			mPortManager.handupAllCall();
		}
		if (mSimoMateService != null) {
			mSimoMateService.disconnectGMate();
		}

		// Write failures are swallowed so the crash still reaches the previous handler below.
		try {
		    PrintWriter writer = new PrintWriter(new FileWriter(
		            "/sdcard/skyroam_log.txt", true));
		    DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT,
		            DateFormat.SHORT, Locale.US);
		    writer.write(df.format(new Date()));
		    String version = "";
		    // The version resource is read only when the service exists; otherwise an empty line
		    // is written.
		    if (mSimoMateService != null)
		        version = mSimoMateService.getString(R.string.skyroam_version);
		    writer.write("\r\n" + version + "\r\n");
		    ex.printStackTrace(writer);
		    writer.write("\r\n");
		    writer.close();
		} catch (Exception e) {
		}

		mOldHandler.uncaughtException(thread, ex);
	}

}
