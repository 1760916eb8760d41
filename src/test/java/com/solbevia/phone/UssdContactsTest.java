/*
 * Drives the phone tab through Robolectric against a stub box, and checks four things. Typed USSD
 * codes must reach the box as frames and open reply dialogs. Older box firmware must let only
 * listed codes out, as calls. The contact list must filter by keypad letters or digits. The tab
 * must close the cursors of its contacts query. Each test stages a box and contacts, launches the
 * main screen and waits on the app's service, then reads the frames the box recorded, views,
 * toasts or started intents.
 */
package com.solbevia.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solbevia.AppRun;
import com.solbevia.simomate.R;
import com.solbevia.simomate.SimoMate;
import com.solbevia.simomate.SimoMateService;
import com.solbevia.stack.port.PortManager;
import com.solbevia.stubs.ContactsStub;
import com.solbevia.stubs.GMateBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** USSD codes and the contact list of the dial tab. */
@RunWith(RobolectricTestRunner.class)
public class UssdContactsTest {
	/**
	 * Set by dialTab and read by ussd() and the tests, so ussd() only works after dialTab has run.
	 */
	GMateBox box;

	/** The app connected to a box whose SIM may call, with these contacts (name, number, ...); the dial tab shown with its pad open. */
	TelephoneActivity dialTab(String... contacts) throws Exception {
		box = AppRun.stage(true);
		// contacts holds name and number pairs, so its length must be even; with an odd count,
		// contacts[i + 1] throws for the last name.
		for (int i = 0; i < contacts.length; i += 2)
			ContactsStub.addContact(contacts[i], contacts[i + 1], null);
		box.sims[0].imsi = AppRun.IMSI_466;
		SimoMate main = AppRun.launch();
		// The test waits until the port manager holds the staged IMSI for SIM 0, so no key is
		// pressed before the app knows the SIM.
		AppRun.waitFor(() -> AppRun.service.isGMateConnected()
				&& AppRun.IMSI_466.equals(AppRun.service.getPortManager().mGMate.mSims[0].getmGmateIMSI()));
		TelephoneActivity tab = AppRun.tab(main, R.string.tab_phone, TelephoneActivity.class);
		press(tab, R.id.number);
		return tab;
	}

	/**
	 * Clicks the views in the order given, as a user does on the keypad.
	 */
	static void press(Activity a, int... ids) {
		for (int id : ids)
			a.findViewById(id).performClick();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The text of the first USSD frame (control 1, encoding 15, length, text) the box got. */
	String ussd() throws Exception {
		// Frames arrive from another thread, so this polls until one is there. Only the first
		// frame is read, so a test clears the box before it expects a second.
		AppRun.waitFor(() -> !box.frames(806).isEmpty());
		byte[] d = box.frames(806).get(0).data;
		assertEquals(1, d[0]);
		assertEquals(15, d[1]);
		// Four header bytes are skipped: control, encoding and two bytes taken as the length. For
		// "*100#", the text is read from index 4 to the end.
		return new String(d, 4, d.length - 4, "US-ASCII");
	}

	@Test
	public void ussdCodeRepliesAndAnswersAndOldFirmwareDialsListedCodes() throws Exception {
		TelephoneActivity tab = dialTab();
		box.ussdReply = "1 Balance 2 Exit";
		box.ussdOpen = true;
		press(tab, R.id.num_star, R.id.num_1, R.id.num_0, R.id.num_0, R.id.num_pound, R.id.dial_action_calling);
		assertEquals("*100#", ussd());
		SimoUssdDialog menu = AppRun.next(SimoUssdDialog.class);
		assertEquals("1 Balance 2 Exit", text(menu, R.id.simo_ussd_dialog_text));
		// Once the code has gone out, the number field is left empty.
		assertEquals("", text(tab, R.id.number));

		// clear() drops the recorded frames, so the next ussd() reads the answer "1" and not
		// "*100#".
		box.clear();
		box.ussdReply = "Balance 100";
		box.ussdOpen = false;
		((TextView) menu.findViewById(R.id.simo_ussd_dialog_edittext)).setText("1");
		PackageInfo other = new PackageInfo(); // another installed app sends a code of its own first
		other.packageName = "com.example.other";
		shadowOf(AppRun.app().getPackageManager()).installPackage(other);
		// ussd() reads only the first frame. The test therefore passes only if this broadcast from
		// another package puts nothing on the box before the typed answer.
		AppRun.app().createPackageContext(other.packageName, 0).sendBroadcast(new Intent(SimoMateService.ACTION_USSD)
				.putExtra("callnum", "*999#").putExtra("control", (short) 1));
		press(menu, R.id.ussd_send);
		assertEquals("1", ussd());
		SimoUssdDialog last = AppRun.next(SimoUssdDialog.class);
		assertEquals("Balance 100", text(last, R.id.simo_ussd_dialog_text));
		// With ussdOpen false the box ends the session, and the last dialog offers no send button.
		assertEquals(View.GONE, last.findViewById(R.id.ussd_send).getVisibility());

		// Older box firmware: only the listed codes go out, as calls.
		box.push(PortManager.SERVICE_CALL, 810, new byte[] { 0 });
		// The version report is handled off the test thread, so the test waits for
		// getGmateVersion() to read 0 before dialing.
		AppRun.waitFor(() -> AppRun.service.getPortManager().mGMate.getGmateVersion() == 0);
		((TextView) tab.findViewById(R.id.number)).setText("*100#");
		press(tab, R.id.dial_action_calling);
		assertEquals(tab.getString(R.string.uncall_notify), ShadowToast.getTextOfLatestToast());
		((TextView) tab.findViewById(R.id.number)).setText("*130#");
		press(tab, R.id.dial_action_calling);
		// substring(2) drops the two bytes that come before the dialed number in the call frame.
		assertEquals("*130#", new String(box.await(770), "US-ASCII").substring(2));
	}

	@Test
	public void contactsFilterByKeypadLettersAndFillTheNumber() throws Exception {
		TelephoneActivity tab = dialTab("Alice", "0911000001", "Bob", "0922000002", "Carol", "0933000003", "Dave", "2125550004");
		ListView list = (ListView) tab.findViewById(R.id.list);
		// The adapter is filled asynchronously, so the test waits until all four contacts show
		// before any key is pressed.
		AppRun.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);

		// Example: key 2 covers a to c and key 6 covers m to o, so only "Bob" (b, o) matches.
		// "Alice" fails at l, "Carol" at a, and "Dave" at d.
		press(tab, R.id.num_2, R.id.num_6); // b-o
		assertEquals(1, list.getAdapter().getCount());
		View bob = list.getAdapter().getView(0, null, list);
		assertEquals("Bob", ((TextView) bob.findViewById(R.id.peopleName)).getText().toString());
		// Picking the row copies that contact's number into the number field.
		list.performItemClick(bob, 0, 0);
		assertEquals("0922000002", text(tab, R.id.number));

		press(tab, R.id.add_num_to_cantacts);
		Intent insert = shadowOf(AppRun.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT_OR_EDIT, insert.getAction());
		assertEquals("vnd.android.cursor.item/contact", insert.getType());
		assertEquals("0922000002", insert.getStringExtra("phone"));

		// A long click on delete empties the field before the digits are keyed.
		tab.findViewById(R.id.deleteNumber).performLongClick();
		press(tab, R.id.num_2, R.id.num_1, R.id.num_2, R.id.num_5, R.id.num_5, R.id.num_5, R.id.num_0);
		assertEquals("212-5550", text(tab, R.id.number)); // as the formatting shows it
		// The digits 2125550 now filter by number, and only Dave's 2125550004 begins with them.
		assertEquals(1, list.getAdapter().getCount()); // Dave
	}

	/** Contacts that keep each cursor they give out. */
	public static class KeptCursors extends ContactsStub {
		/**
		 * Static and never cleared here, so it keeps every cursor handed out, across all queries.
		 */
		static final List<Cursor> given = new ArrayList<Cursor>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Each cursor is stored before it is returned, so the test can later check whether the
			// caller closed it.
			given.add(super.query(uri, projection, selection, selectionArgs, sortOrder));
			return given.get(given.size() - 1);
		}
	}

	@Test
	public void theDialTabClosesTheCursorOfItsContactsQuery() throws Exception {
		AppRun.stage(true);
		// The provider is registered before launch, so the tab's contacts query goes through
		// KeptCursors.
		Robolectric.setupContentProvider(KeptCursors.class, ContactsContract.AUTHORITY);
		ContactsStub.addContact("Alice", "0911000001", null);
		TelephoneActivity tab = AppRun.tab(AppRun.launch(), R.string.tab_phone, TelephoneActivity.class);
		AppRun.waitFor(() -> ((ListView) tab.findViewById(R.id.list)).getAdapter() != null);
		assertTrue(KeptCursors.given.stream().allMatch(Cursor::isClosed));
	}
}
