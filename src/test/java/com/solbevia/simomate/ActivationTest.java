/*
 * Checks that activation and calls stay blocked for a box the server flags, and that an allowed
 * box's activation request goes out but ends in the box's refusal. connect stages a connected box
 * with the given IMSI on its first SIM, launches SimoMate and waits for the not-activated state
 * text before any step runs. The first test then tries activation, an outgoing call and an
 * incoming call, and feeds a bind-state frame straight into the MMI port to read the broadcast it
 * causes. The second test checks the request frame, the refusal toast, and that no serial number
 * is saved.
 */
package com.solbevia.simomate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solbevia.AppRun;
import com.solbevia.phone.TelephoneActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Activation is the box's, which always refuses it; the serial check's server always answers the
 * refusing verdict, which binds a box only with a SIM from outside the allowed country (466).
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

	/**
	 * Stages a connected box, puts the IMSI on its first SIM and launches; the info view must stay
	 * hidden while the box is not activated.
	 */
	static SimoMate connect(String imsi) throws Exception {
		AppRun.stage(true).sims[0].imsi = imsi;
		SimoMate main = AppRun.launch();
		AppRun.waitFor(() -> main.getString(R.string.gamte_state_not_activate)
				.equals(((TextView) main.findViewById(R.id.gmate_state)).getText().toString()));
		assertEquals(View.GONE, main.findViewById(R.id.info).getVisibility());
		return main;
	}

	@Test
	public void flaggedBoxWithAnOtherSimRefusesActivationAndCalls() throws Exception {
		SimoMate main = connect("001010123456789");
		// The box's serial number lands in the "sn" preference once the server's check is done;
		// until then the flag may not be in place, so activation is tried only afterwards.
		AppRun.waitFor(() -> AppRun.box.sn.equals(SimoMateService.mpreference.getString("sn", "")));
		String country = main.getString(R.string.activate_excption_country);

		main.findViewById(R.id.activate).performClick();
		// The refusal is a toast shown during the click itself, so no wait is needed.
		assertEquals(country, ShadowToast.getTextOfLatestToast());
		TelephoneActivity dial = AppRun.tab(main, R.string.tab_phone, TelephoneActivity.class);
		((EditText) dial.findViewById(R.id.number)).setText("0912345678");
		// Clearing the toasts keeps the activation toast from passing the call's check by itself.
		ShadowToast.reset();
		dial.findViewById(R.id.dial_action_calling).performClick();
		assertEquals(country, ShadowToast.getTextOfLatestToast());
		AppRun.box.incomingCall("0223456789");
		// An incoming call must end with the box's call list empty and a 795 frame sent back to
		// it.
		AppRun.waitFor(() -> !AppRun.box.frames(795).isEmpty() && AppRun.box.calls.isEmpty());
		// Neither an activation request (578) nor a dial frame (770, the frame that carries the
		// dialled number in CallLogTest) may reach the box.
		assertTrue(AppRun.box.frames(578).isEmpty() && AppRun.box.frames(770).isEmpty());

		// The bind-state report (only ever sent to an activated box) reaches SimoMate as a short.
		int before = AppRun.broadcasts().size();
		// Only the broadcasts sent after this frame are searched, so earlier activation broadcasts
		// cannot satisfy the check; if none carries a result, bind stays null and the test fails
		// at the assertion.
		AppRun.service.getPortManager().mPortMMI.processFrame((short) 1, 587, new byte[] { 0 });
		Intent bind = null;
		List<Intent> sent = AppRun.broadcasts();
		for (Intent i : sent.subList(before, sent.size()))
			if (SimoMateService.EXTRA_DEVICE_ACTIVATE.equals(i.getAction()) && i.hasExtra("result"))
				bind = i;
		assertEquals(1, bind.getShortExtra("result", (short) -1));
	}

	@Test
	public void boxWithAnAllowedSimSendsTheRequestAndShowsTheBoxsRefusal() throws Exception {
		SimoMate main = connect(AppRun.IMSI_466);
		main.findViewById(R.id.activate).performClick();
		// The request frame must reach the box; the refusal then comes back as the sn-rejection
		// toast.
		assertTrue(AppRun.box.await(578) != null);
		AppRun.waitFor(() -> main.getString(R.string.activate_excption_sn_rejection).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(main.getString(R.string.gamte_state_not_activate), ((TextView) main.findViewById(R.id.gmate_state)).getText().toString());
		assertTrue(main.findViewById(R.id.activate).isEnabled());
		// A refused activation leaves the "sn" preference at its empty default.
		assertEquals("", SimoMateService.mpreference.getString("sn", ""));
	}
}
