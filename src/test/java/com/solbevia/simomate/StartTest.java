/*
 * Checks how the app starts: the launcher activity binds the service and builds the five tabs with
 * a disconnected Bluetooth icon when no box is connected, and the boot receiver starts the service
 * unless the startup preference says otherwise. The boot test depends on getNextStartedService
 * taking each started service off Robolectric's queue, so the second check sees only what the
 * second broadcast started.
 */
package com.solbevia.simomate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TabHost;

import com.solbevia.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launch and boot jobs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherOpensTheTabsWithTheServiceAndANotConnectedTitle() throws Exception {
		// Staging without a connected box makes the title show the disconnected state.
		AppRun.stage(false);
		SimoMate main = AppRun.launch();
		assertNotNull(((SimoApp) main.getApplicationContext()).getService());
		TabHost tabs = main.getTabHost();
		// Every tab must exist under the tag equal to its title string.
		for (int tab : new int[] { R.string.tab_main, R.string.tab_phone, R.string.tab_sms, R.string.calllog, R.string.tab_settings })
			assertNotNull(shadowOf(tabs).getSpecByTag(main.getString(tab)));
		ImageView bt = (ImageView) main.findViewById(R.id.title_bluetooth);
		assertEquals(R.drawable.bt_disconnected, shadowOf(bt.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void bootStartsTheServiceUnlessStartupIsOff() {
		AutoStart boot = new AutoStart();
		boot.onReceive(AppRun.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Reading the started service also removes it from the queue, which the later null check
		// relies on.
		assertEquals(SimoMateService.class.getName(), shadowOf(AppRun.app()).getNextStartedService().getComponent().getClassName());
		// The second entry of the startupvalues array is the value stored to turn startup off.
		String off = AppRun.app().getResources().getStringArray(R.array.startupvalues)[1];
		AppRun.app().getSharedPreferences(AppRun.app().getString(R.string.setting_preference_name), 0).edit()
				.putString(AppRun.app().getString(R.string.setting_simostartup_key), off).commit();
		boot.onReceive(AppRun.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
		// With that value saved in the setting preference, a boot broadcast starts no service.
		assertNull(shadowOf(AppRun.app()).getNextStartedService());
	}
}
