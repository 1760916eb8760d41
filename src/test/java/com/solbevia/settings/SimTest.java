/*
 * Drives the SIM dialogs and SIM events end to end through the stub box, checking each step by the
 * toasts, the dialog texts and the box's stored state. Every test starts with ready(); askPin
 * opens the PIN dialog, a wrong PIN on the last try swaps it for the PUK dialog, and the box's
 * simRemoved and simInserted calls toggle a notification and the title's no-SIM icon. The import
 * test fills the box's SIM contacts, runs the menu item and reads the rows back from the contacts
 * provider. The static helpers find dialogs by a view they hold and wait on toasts, because every
 * reaction arrives asynchronously.
 */
package com.solbevia.settings;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.solbevia.settings.SettingsTest.press;
import static com.solbevia.settings.SettingsTest.ready;
import static com.solbevia.settings.SettingsTest.text;
import static com.solbevia.settings.SettingsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;

import com.solbevia.AppRun;
import com.solbevia.simomate.R;
import com.solbevia.simomate.SimoMate;
import com.solbevia.simomate.SimoMateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The SIM jobs: PIN/PUK entry, hot-plug, and the import of the SIM's contacts. */
@RunWith(RobolectricTestRunner.class)
public class SimTest {

	/**
	 * ShadowDialog keeps every dialog that was ever shown, dismissed ones included, so openness is
	 * judged by whether the decor view is still attached to a window.
	 */
	static boolean open(Dialog d) {
		return d.getWindow().getDecorView().isAttachedToWindow();
	}

	/** The open dialog that holds this view, or null. */
	static AlertDialog shown(int view) {
		// The first shown dialog that both contains the view and is still attached wins; a
		// dismissed dialog with the same layout is skipped, which lets the PUK step find the new
		// dialog while the old PIN dialog lingers in the list.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.findViewById(view) != null && open(d))
				return (AlertDialog) d;
		return null;
	}

	static void says(int text) throws Exception {
		// Waits until the latest toast's text equals the given string resource, so a step's
		// verdict is checked only after the app has shown it.
		AppRun.waitFor(() -> AppRun.app().getString(text).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void pinAndPuk() throws Exception {
		ready();
		AppRun.box.askPin();
		AppRun.waitFor(() -> shown(R.id.ed_pinOrPuk) != null);
		AlertDialog pin = shown(R.id.ed_pinOrPuk);
		// The label ends in the tries left, so with the starting three tries it reads the pinText
		// string followed by "3".
		assertEquals(AppRun.app().getString(R.string.pinText) + 3, text(pin, R.id.tv_inputPinOrPuk));
		press(pin, BUTTON_POSITIVE);
		// Pressing OK on an empty field is refused without closing the dialog, so the same dialog
		// is reused for the following inputs.
		says(R.string.pinCannotNull);
		type(pin, R.id.ed_pinOrPuk, "12");
		press(pin, BUTTON_POSITIVE);
		says(R.string.pinVer);
		type(pin, R.id.ed_pinOrPuk, "9999");
		press(pin, BUTTON_POSITIVE);
		says(R.string.wrongPIN);
		// Only the wrong PIN "9999" costs a try (3 becomes 2); the empty and the too-short inputs
		// were refused before reaching the box, and the dialog stays open for another attempt.
		assertEquals(AppRun.app().getString(R.string.pinText) + 2, text(pin, R.id.tv_inputPinOrPuk));
		assertTrue(open(pin));
		type(pin, R.id.ed_pinOrPuk, "1234");
		press(pin, BUTTON_POSITIVE);
		says(R.string.rightPIN);
		assertFalse(open(pin));
		// the last PIN try spent: the PUK and a new PIN twice
		AlertDialog last = spendTheLastPinTry();
		AlertDialog puk = shown(R.id.ed_Puk);
		// The PIN dialog closed once the PUK dialog replaced it; the PUK label starts with ten
		// tries here because the stub box's count was not changed.
		assertFalse(open(last));
		assertEquals(AppRun.app().getString(R.string.pukText) + 10, text(puk, R.id.tv_inputPuk));
		// Each row is PUK, new PIN, new PIN again, and each is refused for one reason in why: a
		// 4-digit PUK fails the PUK check, "43" fails the PIN check, and "4321" against "4322"
		// fails the match.
		String[][] refused = { { "1234", "4321", "4321" }, { "12345678", "43", "43" }, { "12345678", "4321", "4322" } };
		int[] why = { R.string.pukVer, R.string.pinVer, R.string.pinSame };
		for (int i = 0; i < refused.length; i++) {
			type(puk, R.id.ed_Puk, refused[i][0]);
			type(puk, R.id.ed_newPIN, refused[i][1]);
			type(puk, R.id.ed_newPIN_Aaign, refused[i][2]);
			press(puk, BUTTON_POSITIVE);
			says(why[i]);
		}
		// Only the confirmation field is retyped: the PUK "12345678" and new PIN "4321" stay from
		// the third refused row, so the three fields now agree.
		type(puk, R.id.ed_newPIN_Aaign, "4321");
		press(puk, BUTTON_POSITIVE);
		says(R.string.rightPUK);
		assertFalse(open(puk));
		// The box stores the new PIN, which shows that the PUK step reached it and not only the
		// dialog.
		assertEquals("4321", AppRun.box.pin);
	}

	@Test
	public void spentPinTriesWithPukTriesSpentBeforeAskForThePuk() throws Exception {
		ready();
		// Setting seven PUK tries before the PIN runs out shows that the PUK label takes the box's
		// remaining count rather than a fixed ten.
		AppRun.box.pukTries = 7;
		AlertDialog pin = spendTheLastPinTry();
		assertFalse(open(pin));
		assertEquals(AppRun.app().getString(R.string.pukText) + 7, text(shown(R.id.ed_Puk), R.id.tv_inputPuk));
	}

	/** The box asks for the PIN with one try left and a wrong PIN spends it; returns the PIN dialog once the PUK dialog shows. */
	private AlertDialog spendTheLastPinTry() throws Exception {
		// One try left means the next wrong PIN exhausts the PIN and makes the app ask for the
		// PUK.
		AppRun.box.pinTries = 1;
		AppRun.box.askPin();
		AppRun.waitFor(() -> shown(R.id.ed_pinOrPuk) != null);
		AlertDialog pin = shown(R.id.ed_pinOrPuk);
		type(pin, R.id.ed_pinOrPuk, "0000");
		press(pin, BUTTON_POSITIVE);
		// The PIN dialog is returned rather than the PUK dialog so callers can check that it
		// closed; the PUK dialog is found again with shown(R.id.ed_Puk).
		AppRun.waitFor(() -> shown(R.id.ed_Puk) != null);
		return pin;
	}

	@Test
	public void simHotPlug() throws Exception {
		SimoMate main = ready();
		NotificationManager nm = (NotificationManager) AppRun.app().getSystemService(Context.NOTIFICATION_SERVICE);
		View noSim = main.findViewById(R.id.title_no_sim);
		AppRun.box.askPin();
		AppRun.waitFor(() -> shown(R.id.ed_pinOrPuk) != null);
		AlertDialog pin = shown(R.id.ed_pinOrPuk);
		// A SIM pulled while the PIN dialog is open must raise the SIM notification, show the
		// no-SIM icon and close the dialog.
		AppRun.box.simRemoved();
		AppRun.waitFor(() -> shadowOf(nm).getNotification(SimoMateService.NOTIFICATION_ID_SIM) != null);
		assertEquals(View.VISIBLE, noSim.getVisibility());
		assertFalse(open(pin));
		AppRun.box.simInserted();
		// Reinsertion is checked as one condition, so the test waits until both the notification
		// is cancelled and the icon is gone.
		AppRun.waitFor(() -> shadowOf(nm).getNotification(SimoMateService.NOTIFICATION_ID_SIM) == null && noSim.getVisibility() == View.GONE);
	}

	@Test
	public void importSimContactsFromTheMenu() throws Exception {
		SimoMate main = ready();
		AppRun.box.simContacts.add(new String[] { "Ann", "0911111111" });
		// The second name carries a non-ASCII character to check that names reach the contacts
		// provider unchanged.
		AppRun.box.simContacts.add(new String[] { "Bo \u738b", "0922222222" });
		RoboMenu menu = new RoboMenu(main);
		main.onPrepareOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.importPhones)); // only while connected
		shadowOf(main).clickMenuItem(R.id.importPhones);
		AppRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The progress dialog counts one step per SIM contact, so two contacts end at progress 2;
		// it must also close by itself.
		AppRun.waitFor(() -> progress.getProgress() == 2 && !open(progress));
		assertEquals(2, progress.getMax());
		// Ordering by _ID gives insertion order, so the expected string also checks that the
		// import kept the SIM's order.
		Cursor c = main.getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.DISPLAY_NAME, Phone.NUMBER }, null, null, Phone._ID);
		StringBuilder rows = new StringBuilder();
		while (c.moveToNext())
			rows.append(c.getString(0)).append(' ').append(c.getString(1)).append(';');
		c.close();
		assertEquals("Ann 0911111111;Bo \u738b 0922222222;", rows.toString());
		// After disconnecting, preparing the same menu again must remove the import item.
		shadowOf(main).clickMenuItem(R.id.disconnect);
		AppRun.waitFor(() -> !AppRun.service.isGMateConnected());
		main.onPrepareOptionsMenu(menu);
		assertNull(menu.findItem(R.id.importPhones));
	}
}
