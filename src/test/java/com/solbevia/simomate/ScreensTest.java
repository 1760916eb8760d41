/*
 * Opens every activity declared in the app's manifest once, with a connected app, to catch missing
 * resources or crashes during creation. The package manager lists the activities and each is built
 * through Robolectric's setup, so any exception while creating, starting or resuming one fails the
 * test.
 */
package com.solbevia.simomate;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.solbevia.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Every activity of the manifest opens, with the app connected, and finds the resources it uses. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Test
	public void everyActivityOfTheManifestOpens() throws Exception {
		AppRun.connected();
		for (ActivityInfo a : AppRun.app().getPackageManager().getPackageInfo(AppRun.app().getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
			// One intent fits all activities: the tel: data and the number and name extras are
			// what two of them read; the others ignore them.
			Intent open = new Intent().setClassName(AppRun.app(), a.name).setData(Uri.parse("tel:0912345678")) // for CallSelection
					.putExtra("number", "0912345678").putExtra("name", "Ann"); // for CalllistForSomeOne
			Robolectric.buildActivity(Class.forName(a.name).asSubclass(Activity.class), open).setup();
		}
	}
}
