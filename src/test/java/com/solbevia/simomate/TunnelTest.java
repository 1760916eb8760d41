/*
 * Runs the GPRS tunnel job up to the point where root would be needed, with NoRootNetwork standing
 * in as the service's network object and recording what it is asked. The box first requests the
 * APN, gets it with an acknowledgement broadcast and gets it again when SIM 0 reports ready; then
 * the test starts and breaks the tunnel directly and checks the box frames, the state values and
 * the broadcasts. seen collects one extra from every broadcast with a given action, in order.
 */
package com.solbevia.simomate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.solbevia.AppRun;
import com.solbevia.stack.port.PortManager;
import com.solbevia.stubs.GMateBox;
import com.solbevia.stubs.NoRootNetwork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The GPRS tunnel's states as far as they run without root. The phone's end (connectedGprs: mlocalIp,
 * then the root shell and the tun device) does not run here: NoRootNetwork stops the job at its door.
 */
@RunWith(RobolectricTestRunner.class)
public class TunnelTest {

	static List<String> seen(String action, String extra) {
		List<String> list = new ArrayList<String>();
		for (Intent i : AppRun.broadcasts())
			if (action.equals(i.getAction()))
				list.add(String.valueOf(i.getExtras() == null ? null : i.getExtras().get(extra)));
		return list;
	}

	@Test
	public void apnRequestDialReportAndTheTunnelsStates() throws Exception {
		GMateBox box = AppRun.stage(true);
		// With no DNS server from the box, the request recorded by the network object must fall
		// back to 8.8.8.8.
		box.dns = "0.0.0.0"; // the box got no DNS server
		AppRun.app().getSharedPreferences(AppRun.app().getString(R.string.setting_preference_name), 0).edit()
				.putString(SimoMateService.EXTRA_APNNAME_KEY, "internet").commit();
		AppRun.launchConnected();
		// The APN frame starts with the name's length, 8 for "internet", followed by its bytes and
		// a fixed zero-padded tail.
		byte[] apn = { 8, 'i', 'n', 't', 'e', 'r', 'n', 'e', 't', 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

		box.requestApn();
		assertArrayEquals(apn, box.await(1551));
		// A single acknowledgement with result 0 must follow the APN frame.
		AppRun.waitFor(() -> seen(SimoMateService.ACTION_ACK_SET_APN, "result").equals(Arrays.asList("0")));
		box.push(PortManager.SERVICE_MMI, 556, new byte[] { 0, 100, 0, 0 }); // SIM 0 ready
		// The SIM-ready report makes the app send the same APN frame again as a 1553 frame.
		assertArrayEquals(apn, box.await(1553));

		// The switch in the network settings starts and stops the tunnel; it needs root, so the run does its part.
		NoRootNetwork network = (NoRootNetwork) AppRun.service.mSimoNetwork;
		network.beginConnectGprs();
		assertEquals(1, network.gprsConState);
		AppRun.waitFor(() -> network.asked.contains("10.0.0.2 8.8.8.8"));
		assertEquals(1, box.frames(1547).size());

		network.breakGPRS();
		AppRun.waitFor(() -> !seen(SimoMateService.EXTRA_CONNECT_GMATE_IP_LOST, "").isEmpty());
		assertEquals(1, box.frames(1548).size());
		// Breaking the tunnel moves the state to 3, clears the local IP and sends the box one 1548
		// frame.
		assertEquals(3, network.gprsConState);
		assertEquals("", network.mlocalIp);
		// The GPRS broadcasts report the states in order: 1 on starting and 3 on breaking.
		assertEquals(Arrays.asList("1", "3"), seen("com.solbevia.connect_gmate_gprs", "result"));
		assertEquals(Arrays.asList("10.0.0.2 8.8.8.8"), network.asked); // and no shell command
	}
}
