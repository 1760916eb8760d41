/*
 * Asks an update server, on a background thread, whether a newer app or device firmware exists. It
 * leaves the answer in the public result fields and broadcasts ACTIOIN_CHECK_UPDATE for the UI to
 * read them. Automatic checks are limited to once a day per product, using timestamps in shared
 * preferences; manual checks always run. An app check that finds nothing chains into a firmware
 * check. The checking and automatic flags are shared with the worker thread, and init() resets the
 * results under the object lock.
 */
package com.solbevia.simomate;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.solbevia.stack.port.PortManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class SimoCheckUpdate {
	public static final String ACTIOIN_CHECK_UPDATE = "com.solbevia.CHECK_UPDTE";
	public static final String TAG = "SimoCheckUpdate";

	private Context mContext = null;
	private SimoMateService mSimoMateService = null;
	private PortManager mPortManager = null;

	/**
	 * automatic records the mode of the latest check and decides whether failures and "no update"
	 * reach the UI; checking stays true from startTask until completion or cancel.
	 */
	private boolean automatic = false;
	private boolean checking = false;
	
	private CheckUpdateTask mCheckUpdateTask = null;

	/**
	 * Read by the receiver of ACTIOIN_CHECK_UPDATE: dialogOrUpdate 2 means newUrl holds an update,
	 * while 1 means only title and message are shown.
	 */
	public int dialogOrUpdate = 0; // 1 dialog 2 update
	public String title = "";
	public String message = "";
	public int action = -1;
	public String newUrl = "";
	public String version = "";

	public SimoCheckUpdate(Context context) {
		mContext = context;
		mSimoMateService = ((SimoApp) context.getApplicationContext()).getService();
		mPortManager = ((SimoApp)context.getApplicationContext()).getPortManager();
		synchronized (this) {
			init();
		}
	}

	private void init() {
		dialogOrUpdate = 0;
		title = "";
		message = "";
		action = -1;
		newUrl = "";
		version = "";
	}

	/**
	 * True when at least one whole day has passed since that product's last successful check; a
	 * missing timestamp defaults to 0, so the first check is always due.
	 */
	public boolean automaticCheckUpdate(String title) {
		boolean bret = false;
		if (title.equals(mContext.getString(R.string.update_skyroam))) {
			SharedPreferences settings = mContext.getSharedPreferences(mContext.getString(R.string.setting_preference_name), Context.MODE_PRIVATE);
			long savedate = settings.getLong(mContext.getString(R.string.auto_check_skyroam_key), 0);
			if (caculateDays(savedate) >= 1) {
				bret = true;
			} else {
				bret = false;
			}
		} else {
			SharedPreferences settings = mContext.getSharedPreferences(mContext.getString(R.string.setting_preference_name), Context.MODE_PRIVATE);
			long savedate = settings.getLong(mContext.getString(R.string.auto_check_imate_key), 0);
			if (caculateDays(savedate) >= 1) {
				bret = true;
			} else {
				bret = false;
			}
		}
		Log.d(TAG, "automaticCheckUpdate(" + title + ")" + bret);
		return bret;
	}

	/**
	 * A running manual check blocks new requests, while a running automatic one is cancelled and
	 * replaced. If an automatic app check is not due, this recurses with the firmware title
	 * instead.
	 */
	public void checkUpdate(boolean automatic, String title) {

		Log.d(TAG, "auto:" + automatic + ", name:" + title + ", checking:" + checking);
		if (checking) {
			if (!this.automatic) {
				return;
			}
			cancel();
		}

		this.automatic = automatic;

		if (this.automatic) {
			if (automaticCheckUpdate(title)) {
				startTask(title);
			} else {
				if (title.equals(mContext.getString(R.string.update_skyroam))) {
					checkUpdate(this.automatic, mContext.getString(R.string.update_imate));
				}
			}
		} else {
			startTask(title);
		}
	}
	
	/**
	 * Whole days, truncated: 47 hours gives 1, 23 hours gives 0. A savedate in the future gives 0,
	 * not a negative number.
	 */
	private long caculateDays(long savedate){
		long nCurrentTime = System.currentTimeMillis();
		long desDays = 0;
		long days = nCurrentTime - savedate;
		if (days > 0)
			desDays = days / (1000 * 60 * 60 * 24);// 24 hours per day
		return desDays;
	}

	/**
	 * Only zh_CN and zh_TW get their own codes; every other locale, plain zh included, falls back
	 * to en.
	 */
	private String getLocalLanguage() {
		Locale locale = Locale.getDefault();
		String language = locale.toString();

		if ("zh_CN".equals(language)) {
			language = "zh_cn";
		} else if ("zh_TW".equals(language)) {
			language = "zh_tw";
		} else {
			language = "en";
		}

		return language;
	}

	/**
	 * Clears the old answer before querying and cancels any earlier task, so only one thread
	 * reports back.
	 */
	private void startTask(String title) {
		checking = true;
		synchronized (this) {
			init();
		}
		String url = "";
		if (title.equals(mContext.getString(R.string.update_skyroam))) {
		//"project", "os" ,"version" ,"sn"
		url = mContext.getString(R.string.check_update_url) + "?"+ 
		"project=" + "skyroam" + "&os=" + "android2.0" + "&version=" + mContext.getString(R.string.skyroam_version)
				+ "&sn=" + mPortManager.mGMate.getmSN() + "&lang=" 
				+ getLocalLanguage();
		} else {
		//"project", "model" ,"version" ,"sn"
		url = mContext.getString(R.string.check_update_url) + "?"+ 
		"project=" + "gmate" + "&model=" + mPortManager.mGMate.getModel() + "&version=" + mPortManager.mGMate.getSoftVersion()
				+ "&sn=" + mPortManager.mGMate.getmSN() + "&lang=" 
				+ getLocalLanguage();
		}
		Log.d(TAG, "url=" + url);
		if (mCheckUpdateTask != null) {
			mCheckUpdateTask.cancel();
			mCheckUpdateTask = null;
		}
		mCheckUpdateTask = new CheckUpdateTask(title, url);
		mCheckUpdateTask.start();
	}

	public void cancel() {
		if (mCheckUpdateTask != null) {
			mCheckUpdateTask.cancel();
		}

		checking = false;
		synchronized (this) {
			init();
		}
	}

	// http thread
	private class CheckUpdateTask extends Thread {
		private String mTitle = "";
		private String mNewUrl = "";
		private String gmate_ver = "";

		public CheckUpdateTask(String title, String newUrl) {
			mTitle = title;
			mNewUrl = newUrl;
		}

		@Override
		public void run() {
			String newUrl = "";

			// The no-network message is only recorded and the request still runs; the first
			// message recorded wins, since later failures fill only an empty result.
			if (!mSimoMateService.isConnectedNetWork() && !automatic) {
				result = mContext.getString(R.string.update_check_failed_no_network);
			}

			try {
				URL url = new URL(mNewUrl);
				conn = (HttpURLConnection) url.openConnection();
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(),
							"utf-8"));
					while (true) {
						int ch = br.read();
						if (ch == -1) {
							break;
						}
						if (ch == '\r')// remove 0x0D \r
						{
							continue;
						}
						newUrl += (char) ch;
					}
					Log.d(TAG, mTitle + " new version url=" + newUrl);
					mNewUrl = ""; // no longer the request's own address: only an accepted answer is read below
					// Accepts an empty body, meaning no update, or one starting with the fixed
					// update host prefix; anything else is a failed check.
					if ((newUrl != null && newUrl.startsWith("http://m.updates.example")) || "".equals(newUrl)) {
						mNewUrl = newUrl;
					} else if ("".equals(result)) {
						result = mContext.getString(R.string.update_check_failed_general);
					}
					if (mNewUrl != null && !mNewUrl.equals("")
							&& !mTitle.equals(mContext.getString(R.string.update_skyroam))) {
						// For firmware, the version is the third to fifth dot-separated parts of
						// the file name: a.b.1.2.3.bin gives 1.2.3. A version differing from the
						// stored gmate_ver deletes the local image and resets gmate_max_size.
						String fileName = mNewUrl.substring(mNewUrl.lastIndexOf("/") + 1);
						String[] strs = fileName.trim().split("\\.");
						gmate_ver = strs[2] + "." + strs[3] + "." + strs[4];
						if (gmate_ver != null
								&& !(SimoMateService.mpreference.getString("gmate_ver", "**").equals(gmate_ver))) {
							// new version
							File file = mContext.getFileStreamPath(FirmwareUpdate.FILE_NAME);

							if (file.exists()) {
								file.delete(); // del file
							}
							// clear max size
							SimoMateService.mpreference.edit().putLong("gmate_max_size", 0).commit();
						}
					}
					br.close();
				} else {
					if ("".equals(result)) {
						result = mContext.getString(R.string.update_check_failed_general);
					}
					Log.d(TAG, result);
				}
			} catch (Exception e) {
				if ("".equals(result)) {
					result = mContext.getString(R.string.update_check_failed_general);
				}
				e.printStackTrace();
			}
			if (conn != null) {
				conn.disconnect();
			}

			Log.d(TAG, "result:" + result + ", cancel:" + cancel);
			// A cancelled task clears its flag instead of reporting, so only the check that
			// replaced it publishes a result.
			if (!cancel) {
				checkUpdateComplete();
			} else {
				cancel = false;
			}
		}

		/**
		 * On success, stamps the product's last-check time, which limits automaticCheckUpdate,
		 * then publishes an update, chains from app to firmware, or shows "no update" for a manual
		 * firmware check. Failures reach the UI only for manual checks.
		 */
		private void checkUpdateComplete() {
			checking = false;
			if (result == "") {
				SharedPreferences settings = mContext.getSharedPreferences(mContext.getString(R.string.setting_preference_name), Context.MODE_PRIVATE);

				if (mTitle.equals(mContext.getString(R.string.update_skyroam))) {
					// save to skyroam;
					SharedPreferences.Editor ed = settings.edit();
					ed.putLong(mContext.getString(R.string.auto_check_skyroam_key),
							System.currentTimeMillis());
					ed.commit();
				} else {
					// save to imate
					SharedPreferences.Editor ed = settings.edit();
					ed.putLong(mContext.getString(R.string.auto_check_imate_key), System.currentTimeMillis());
					ed.commit();
				}
				if (mNewUrl != "") {
					synchronized (SimoCheckUpdate.this) {
						dialogOrUpdate = 2;
						title = mTitle;
						// A message may follow a pipe: u|text splits into newUrl u and message
						// text; otherwise a default message is used.
						if (mNewUrl.contains("|")) {
							newUrl = mNewUrl.substring(0, mNewUrl.indexOf("|"));
							message = mNewUrl.substring(mNewUrl.indexOf("|") + 1);
						} else {
							newUrl = mNewUrl;
							message = mContext.getString(R.string.update_check_have_update);
						}
						version = gmate_ver;
						mContext.sendBroadcast(new Intent(ACTIOIN_CHECK_UPDATE));
						
					}
				} else { // no update then check imate update
					if (mTitle.equals(mContext.getString(R.string.update_skyroam))) {
						checkUpdate(automatic, mContext.getString(R.string.update_imate));
					} else {
						if (!automatic) { // no update then show no update
											// dialog
							dialogOrUpdate = 1;
							title = mTitle;
							message = mContext.getString(R.string.update_check_no_update);
							mContext.sendBroadcast(new Intent(ACTIOIN_CHECK_UPDATE));
						}
					}
				}
			} else {
				if (!automatic) { // show failed
					dialogOrUpdate = 1;
					title = mContext.getString(R.string.update_check_failed_title);
					message = result;
					mContext.sendBroadcast(new Intent(ACTIOIN_CHECK_UPDATE));
				}
			}
		}

		public void cancel() {
			cancel = true;
			if (conn != null) {
				conn.disconnect();
			}
		}

		HttpURLConnection conn = null;
		String result = "";
		private boolean cancel = false;
	}
}
