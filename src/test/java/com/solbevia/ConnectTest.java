package com.solbevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.solbevia.simomate.R;
import com.solbevia.simomate.SimoMateService;
import com.solbevia.stack.port.GMate;
import com.solbevia.stubs.GMateBox;
import com.solbevia.stubs.ShadowGMateDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.Callable;

/** The box's address is saved, as after a first pairing: the service connects by itself, and again after a drop. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGMateDevice.class)
public class ConnectTest {

	static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200 && !done.call(); i++)
			Thread.sleep(50);
		assertTrue(done.call());
	}

	@Test
	public void reconnectsOnStartAndAfterTheLinkDrops() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0)); // the chimes
		GMateBox box = GMateBox.install("GMate", "00:11:22:33:44:55");
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences(app.getString(R.string.setting_preference_name), 0).edit()
				.putString(app.getString(R.string.setting_btconnected_address), box.address).commit();

		SimoMateService service = Robolectric.buildService(SimoMateService.class).create().get();
		GMate gmate = service.getPortManager().mGMate;
		waitFor(() -> "GMate".equals(gmate.getModel()) && "Test Network".equals(gmate.mSims[0].getOperator()));
		assertEquals(box.sn, gmate.getmSN());

		box.battery = 40; // the new level reaches the app only through the next handshake
		box.dropLink();
		waitFor(() -> service.isGMateConnected() && gmate.getBattery() == 40);
		boolean disconnected = false;
		for (Intent i : shadowOf(app).getBroadcastIntents())
			disconnected |= SimoMateService.GMATE_DISCONNECT.equals(i.getAction());
		assertTrue(disconnected);
	}
}
