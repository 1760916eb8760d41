/*
 * Covers the Bluetooth link from the user's side: pairing through the menu and the device list,
 * reconnecting on start and after a drop, a failed attempt followed by a good one, disconnecting,
 * and exit. The helpers read the screen (text and icon resource ids) and the broadcasts the
 * service sent, labelled by their action. Each test first stages the box with or without a saved
 * address, then waits on the service's own threads through AppRun.waitFor.
 */
package com.solbevia.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solbevia.AppRun;
import com.solbevia.simomate.R;
import com.solbevia.simomate.SimoMate;
import com.solbevia.simomate.SimoMateService;
import com.solbevia.sms.SendSms;
import com.solbevia.stack.port.GMate;
import com.solbevia.stubs.GMateBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The Bluetooth link jobs: connect from the menu, auto-reconnect, disconnect and exit from the menu. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {

	/** Opens SimoMate's options menu as the menu key does and picks the item, which must be offered. */
	static void menu(SimoMate main, int id) {
		// onPrepareOptionsMenu fills the menu for the current state; the selection must return
		// true, and if the item is not offered, findItem gives null and the assertion fails.
		RoboMenu menu = new RoboMenu(main);
		main.onPrepareOptionsMenu(menu);
		assertTrue(main.onOptionsItemSelected(menu.findItem(id)));
	}

	static String text(SimoMate main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	static int icon(SimoMate main, int id) {
		return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Each broadcast becomes its action, followed by ":" and the logostate extra when one is
	 * present, so the order of logo changes can be checked with indexOf.
	 */
	static List<String> broadcasts() {
		List<String> actions = new ArrayList<String>();
		for (Intent i : AppRun.broadcasts())
			actions.add(i.getAction() + (i.hasExtra("logostate") ? ":" + i.getIntExtra("logostate", 0) : ""));
		return actions;
	}

	@Test
	public void connectFromTheMenu() throws Exception {
		// Without a saved address the service does not reconnect on its own, so the link comes
		// only from the menu.
		GMateBox box = AppRun.stage(false);
		box.sims[0].name = "Work";
		box.sims[0].number = "0912345678";
		SimoMate main = AppRun.launch();
		menu(main, R.id.connect);
		IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, ask.intent.getAction());
		assertEquals(200, ask.intent.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
		// The discoverable request answers with the number of seconds granted as its result code,
		// here 200.
		shadowOf(main).receiveResult(ask.intent, 200, null); // the system answers with the seconds granted
		IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		BtDeviceListActivity list = Robolectric.buildActivity(BtDeviceListActivity.class, pick.intent).setup().get();
		// Choosing the box's row makes BtDeviceListActivity set its result, which is then passed
		// back to SimoMate.
		shadowOf((ListView) list.findViewById(R.id.bt_paired_devices)).clickFirstItemContainingText(AppRun.BOX_ADDRESS);
		shadowOf(main).receiveResult(pick.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());

		GMate gmate = AppRun.service.getPortManager().mGMate;
		// msucess is the service's chime player; it plays once the link is up.
		AppRun.waitFor(() -> box.sn.equals(gmate.getmSN()) && "Work".equals(text(main, R.id.sim_name))
				&& ((MediaPlayer) ReflectionHelpers.getField(AppRun.service, "msucess")).isPlaying()); // the chime
		assertEquals("0912345678", text(main, R.id.sim_number));
		assertEquals("Test Network", text(main, R.id.operator));
		assertEquals("100", text(main, R.id.show_battery));
		assertEquals(R.drawable.signal_3, icon(main, R.id.title_signal));
		assertEquals(R.drawable.bt_connected, icon(main, R.id.title_bluetooth));
		// A successful connection stores the address, which is what lets a later start reconnect.
		assertEquals(AppRun.BOX_ADDRESS, SimoMateService.mpreference.getString(main.getString(R.string.setting_btconnected_address), ""));
	}

	@Test
	public void aCancelledAttemptsFailureSparesTheNextAttempt() throws Exception {
		GMateBox box = AppRun.stage(false);
		AppRun.launch();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Both attempts run while the test holds mBtEngine's monitor, so the first attempt, to an
		// address no box answers, cannot finish until the second has begun; exactly one
		// GMATE_CONNECTFAIL must follow, and the second attempt must still complete the handshake.
		synchronized (ReflectionHelpers.getField(AppRun.service, "mBtEngine")) { // the first attempt ends once the second has begun
			AppRun.service.connectGMate(adapter.getRemoteDevice("00:11:22:33:44:66")); // no box answers there
			AppRun.service.connectGMate(adapter.getRemoteDevice(AppRun.BOX_ADDRESS));
		}
		AppRun.waitFor(() -> box.sn.equals(AppRun.service.getPortManager().mGMate.getmSN()));
		assertEquals(1, Collections.frequency(broadcasts(), SimoMateService.GMATE_CONNECTFAIL));
	}

	@Test
	public void reconnectsOnStartAndAfterTheLinkDrops() throws Exception {
		SimoMate main = AppRun.connected(); // the saved address: the service connects by itself
		GMateBox box = AppRun.box;
		box.smsResult = -1; // the box goes before it reports: the SMS is still pending at the drop
		Intent compose = new Intent(main, SendSms.class).putExtra("smsphone", "0912000111").putExtra("content", "hi");
		Robolectric.buildActivity(SendSms.class, compose).setup().get().findViewById(R.id.sendsmsbutton).performClick();
		assertNotNull(box.await(1032)); // the SMS frame
		// Clearing the list leaves only the broadcasts caused by the drop for the order checks
		// below.
		shadowOf(AppRun.app()).clearBroadcastIntents();

		box.battery = 40; // the new level reaches the app only through the next handshake
		box.dropLink();
		GMate gmate = AppRun.service.getPortManager().mGMate;
		AppRun.waitFor(() -> AppRun.service.isGMateConnected() && gmate.getBattery() == 40);
		List<String> sent = broadcasts();
		// The order expected is: the disconnected logo and the failed SMS before GMATE_DISCONNECT,
		// and that before GMATE_CONNECTED; indexOf gives -1 for a missing action, which fails
		// either the 0 <= checks or down < connected.
		int notified = sent.indexOf(SimoMateService.ACTION_UPDATE_LOGO_STATE + ":" + R.drawable.skyroam_icon2); // "disconnected"
		int failed = sent.indexOf(SimoMateService.ACTION_SMS_SEND_FAILED), down = sent.indexOf(SimoMateService.GMATE_DISCONNECT);
		assertTrue(sent.toString(), 0 <= notified && notified < down && 0 <= failed && failed < down
				&& down < sent.indexOf(SimoMateService.GMATE_CONNECTED));
		// After the reconnect, the service's foreground notification shows the connected text
		// again.
		assertEquals(main.getString(R.string.notify_connected), shadowOf(shadowOf(AppRun.service).getLastForegroundNotification()).getContentText());
	}

	@Test
	public void disconnectFromTheMenuEndsTheLinkForGood() throws Exception {
		SimoMate main = AppRun.connected();
		menu(main, R.id.disconnect);
		// Both the box's side and the app's broadcast must show the link gone.
		AppRun.waitFor(() -> !AppRun.box.isLinked() && broadcasts().contains(SimoMateService.GMATE_DISCONNECT));
		assertFalse(AppRun.service.isGMateConnected());
		// No reconnect task is left, so the disconnect stays in effect.
		assertNull(ReflectionHelpers.getField(AppRun.service, "mReconnectGMateTask")); // no reconnect scheduled
		assertEquals(R.drawable.bt_disconnected, icon(main, R.id.title_bluetooth));
	}

	@Test
	public void exitDisconnectsAndStopsTheService() throws Exception {
		SimoMate main = AppRun.connected();
		menu(main, R.id.exit);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.waitFor(() -> !AppRun.box.isLinked() && !AppRun.service.isGMateConnected());
		assertTrue(main.isFinishing());
		assertFalse(AppRun.service.isGMateConnected());
		// SimoMate stopped the service; the host's destroy is played out separately below.
		assertEquals(SimoMateService.class.getName(), shadowOf(AppRun.app()).getNextStoppedService().getComponent().getClassName());
		// The host destroys the stopped service; its onDestroy ends the process with System.exit(0),
		// which a security manager turns into an exception here so that the test JVM lives on.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		String exit = null;
		try {
			AppRun.service.onDestroy();
		} catch (SecurityException e) {
			exit = e.getMessage();
		} finally {
			// Removing the manager in finally keeps later tests from seeing exits refused.
			System.setSecurityManager(null);
		}
		assertEquals("exit 0", exit);
	}
}
