/*
 * Covers the box firmware and app updates: the version gate when a box is too old, the daily and
 * menu-driven update checks against the test servers, resumed and failed downloads, and the
 * transfer of the firmware image to the box in packets. The helpers find the showing alert dialog
 * by its message and press its buttons, idling the main looper so the listener runs. The firmware
 * file is a fixed 586-byte pattern whose first 136 bytes are header and version, so the box must
 * receive bytes 136 to 585 in order.
 */
package com.solbevia.simomate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.solbevia.AppRun;
import com.solbevia.stubs.GMateBox;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The version gate, the update checks (daily and from the menu), the downloads and the firmware transfer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	/** A firmware file: 100 bytes of version and 36 more of header, then 450 bytes of image. */
	static final byte[] FIRMWARE = new byte[586];
	static {
		// Each byte is i * 7 truncated to a byte, so a shifted or reordered transfer shows up in
		// the comparison.
		for (int i = 0; i < FIRMWARE.length; i++)
			FIRMWARE[i] = (byte) (i * 7);
	}

	/** Waits for the dialog showing this message. */
	static AlertDialog dialog(String message) throws Exception {
		// Only the latest alert dialog is checked, and only while it is showing, so a dismissed
		// dialog with the same message does not match.
		AppRun.waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void press(String message, int button) throws Exception {
		dialog(message).getButton(button).performClick();
		// Without idling the main looper the click's effect would not have run when the next step
		// looks for it.
		shadowOf(Looper.getMainLooper()).idle(); // the button's listener runs from the looper
	}

	static void checkUpdateFromMenu(SimoMate main) {
		main.onOptionsItemSelected(new RoboMenuItem(R.id.checkupdate));
	}

	static SimoMate connect(String version) throws Exception {
		// The staged box reports this firmware version, which decides whether the app offers or
		// demands an update.
		AppRun.stage(true).version = version;
		return AppRun.launchConnected();
	}

	@Test
	public void tooOldABoxMustBeUpdatedAndDecliningDisconnects() throws Exception {
		connect("0.9.0");
		// Version 0.9.0 is below the minimum, so the must-update dialog appears; declining it must
		// disconnect and unlink the box.
		press(AppRun.app().getString(R.string.must_update_gmate_message), AlertDialog.BUTTON_NEGATIVE);
		AppRun.waitFor(() -> !AppRun.service.isGMateConnected() && !AppRun.box.isLinked());
	}

	@Test
	public void dailyCheckDownloadsTheFirmwareResumingAndTransfersItInPackets() throws Exception {
		AppRun.stage(true).version = "1.1.0";
		AppRun.servers.setFirmware("1.2.0", FIRMWARE);
		// 300 bytes already on disk, with the size and version saved as below, make the download
		// resume from byte 300.
		try (FileOutputStream part = AppRun.app().openFileOutput(FirmwareUpdate.FILE_NAME, 0)) { // a download broken off before
			part.write(FIRMWARE, 0, 300);
		}
		AppRun.app().getSharedPreferences(AppRun.app().getString(R.string.setting_preference_name), 0).edit()
				.putLong("gmate_max_size", FIRMWARE.length).putString("gmate_ver", "1.2.0").commit();
		SimoMate main = AppRun.launch();
		press(main.getString(R.string.update_check_have_update), AlertDialog.BUTTON_POSITIVE);
		AppRun.waitFor(() -> main.getString(R.string.firmware_update_success).equals(ShadowToast.getTextOfLatestToast()));

		String asked = AppRun.servers.requests.toString();
		assertTrue(asked, asked.contains("project=skyroam") && asked.contains("gmate.fw.1.2.0.bin Range: bytes=300-"));
		// The box receives only the image: bytes 136 to 585 of the 586-byte file.
		assertArrayEquals(Arrays.copyOfRange(FIRMWARE, 136, FIRMWARE.length), AppRun.box.firmware.toByteArray());
		List<Integer> packets = new ArrayList<Integer>();
		for (GMateBox.Frame f : AppRun.box.frames(0x0E05))
			packets.add(f.data.length - 16);
		// Each 0x0E05 frame carries 16 bytes ahead of its data, so the 450-byte image goes as 200,
		// 200 and 50.
		assertEquals(Arrays.asList(200, 200, 50), packets);
		boolean progress = false;
		for (Dialog d : ShadowDialog.getShownDialogs())
			progress |= d instanceof ProgressDialog && ((ProgressDialog) d).getMax() == 450 && ((ProgressDialog) d).getProgress() == 450;
		assertTrue(progress);
		// The downloaded file is removed once the transfer succeeds.
		assertFalse(main.getFileStreamPath(FirmwareUpdate.FILE_NAME).exists());
	}

	@Test
	public void menuCheckTellsNoUpdateHandsTheAppToTheInstallerAndReportsAFailedDownload() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SimoMate main = connect("1.1.0");
		// The daily check runs on connection and finds nothing new; waiting for it keeps it from
		// overlapping the menu check.
		AppRun.waitFor(() -> AppRun.servers.requests.toString().contains("project=gmate")); // the daily check, nothing new
		checkUpdateFromMenu(main);
		press(main.getString(R.string.update_check_no_update), AlertDialog.BUTTON_POSITIVE);

		AppRun.servers.setAppPackage("2.2.0", new byte[] { 1, 2, 3 });
		checkUpdateFromMenu(main);
		press(main.getString(R.string.update_check_have_update), AlertDialog.BUTTON_POSITIVE);
		// The lambda needs an effectively final holder; each poll takes the next started activity
		// and keeps the first ACTION_VIEW intent found.
		Intent[] view = new Intent[1];
		AppRun.waitFor(() -> {
			Intent i = shadowOf(AppRun.app()).getNextStartedActivity();
			if (i != null && Intent.ACTION_VIEW.equals(i.getAction()))
				view[0] = i;
			return view[0] != null;
		});
		assertEquals("application/vnd.android.package-archive", view[0].getType());
		// The downloaded package is handed to the installer by its MIME type, from a path ending
		// in download/simomate-2.2.0.apk.
		assertTrue(view[0].getData().getPath().endsWith("/download/simomate-2.2.0.apk"));

		AppRun.servers.setAppPackage(null, null);
		AppRun.servers.setFirmware("1.2.0", FIRMWARE);
		checkUpdateFromMenu(main);
		dialog(main.getString(R.string.update_check_have_update));
		// The firmware is withdrawn after the offer but before the download, so accepting ends in
		// the download-failure dialog.
		AppRun.servers.setFirmware("1.2.0", null); // gone from the server before the download
		press(main.getString(R.string.update_check_have_update), AlertDialog.BUTTON_POSITIVE);
		press(main.getString(R.string.download_exception), AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void aCheckAnswerThatIsNoDownloadAddressKeepsTheBrokenOffFirmware() throws Exception {
		AppRun.stage(true).version = "0.9.0";
		// The model's dots appear in the check request's address.
		AppRun.box.model = "GM.2.1"; // its dots are in the check's own address
		try (FileOutputStream part = AppRun.app().openFileOutput(FirmwareUpdate.FILE_NAME, 0)) {
			part.write(FIRMWARE, 0, 300);
		}
		AppRun.launchConnected();
		AppRun.waitFor(() -> AppRun.servers.requests.toString().contains("/gmate/check?sn=")); // the serial check has its server
		// A local server on an ephemeral loopback port answers every path with the 4-byte body
		// "busy".
		HttpServer busy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		busy.createContext("/", ex -> {
			ex.sendResponseHeaders(200, 4);
			ex.getResponseBody().write("busy".getBytes());
			ex.close();
		});
		busy.start();
		// The proxy port is pointed at the busy server, so the firmware check triggered by the
		// next press gets "busy" as its answer.
		System.setProperty("http.proxyPort", String.valueOf(busy.getAddress().getPort()));
		press(AppRun.app().getString(R.string.must_update_gmate_message), AlertDialog.BUTTON_POSITIVE);
		// An answer that is not a download address ends in the general check-failed dialog, and
		// the partial firmware file stays on disk.
		dialog(AppRun.app().getString(R.string.update_check_failed_general));
		busy.stop(0);
		assertTrue(AppRun.app().getFileStreamPath(FirmwareUpdate.FILE_NAME).exists());
	}

	@Test
	public void afterAFirmwareUpdateExceptionASecondTryRuns() throws Exception {
		SimoMate main = connect("1.1.0");
		AppRun.waitFor(() -> AppRun.servers.requests.toString().contains("project=gmate"));
		AppRun.servers.setFirmware("1.2.0", FIRMWARE);
		// The fault makes the box fail the transfer, so the first attempt must end in the
		// firmware-failure dialog.
		AppRun.box.firmwareFault = true;
		checkUpdateFromMenu(main);
		press(main.getString(R.string.update_check_have_update), AlertDialog.BUTTON_POSITIVE);
		press(main.getString(R.string.firmware_update_fail), AlertDialog.BUTTON_POSITIVE);

		AppRun.box.firmwareFault = false;
		checkUpdateFromMenu(main);
		press(main.getString(R.string.update_check_have_update), AlertDialog.BUTTON_POSITIVE);
		AppRun.waitFor(() -> main.getString(R.string.firmware_update_success).equals(ShadowToast.getTextOfLatestToast()));
		// Each attempt sends one 0x0E01 frame, so two show that the retry started a new transfer;
		// the image still arrives complete.
		assertEquals(2, AppRun.box.frames(0x0E01).size());
		assertArrayEquals(Arrays.copyOfRange(FIRMWARE, 136, FIRMWARE.length), AppRun.box.firmware.toByteArray());
	}
}
