/*
 * Exercises the call-log tab over three log rows written straight to the database: listing,
 * calling back from a row, one number's detail screen with its buttons, and deleting one row or
 * all. The box field is shared by the helpers: dialled reads the dial frame the box received,
 * checks the call screen started and lets the far end hang up, so each later step starts with no
 * call in progress. Rows are built from the list's adapter, and menu drives the long-press menu
 * through the latest alert dialog.
 */
package com.solbevia.simomate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog.Calls;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solbevia.AppRun;
import com.solbevia.db.SimoDBAdapter;
import com.solbevia.phone.CalllistForSomeOne;
import com.solbevia.phone.SimoCall;
import com.solbevia.sms.SendSms;
import com.solbevia.stubs.ContactsStub;
import com.solbevia.stubs.GMateBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The call-log tab: the list, one number's calls, calling back and deleting. */
@RunWith(RobolectricTestRunner.class)
public class CallLogTest {
	GMateBox box;

	/**
	 * Reads a TextView's text inside a row or window by its id.
	 */
	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Builds a fresh row view from the adapter, so the row reflects the adapter's current data and
	 * not a recycled view.
	 */
	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** The box dials this number from a tap, opening the call screen; then the far end hangs up. */
	void dialled(String number) throws Exception {
		// The 770 frame carries two bytes ahead of the ASCII number, so substring(2) leaves the
		// number itself.
		assertEquals(number, new String(box.await(770), "US-ASCII").substring(2));
		// Clearing the box's frames ensures the next dialled check awaits a fresh dial frame
		// rather than this one.
		box.clear();
		assertEquals(SimoCall.class.getName(), shadowOf(AppRun.app()).getNextStartedActivity().getComponent().getClassName());
		box.farEndHangsUp(number);
		// Waiting for zero calls lets the next step start with no call in progress.
		AppRun.waitFor(() -> AppRun.service.getPortManager().getCurrentCallsCount() == 0);
	}

	/** A long press on the row, then this item of its menu. */
	static void menu(ListView list, int position, int item) {
		// The long-press listener is called directly with a freshly built row view.
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	@Test
	public void listDetailsCallBackAndDelete() throws Exception {
		box = AppRun.stage(true);
		box.sims[0].imsi = AppRun.IMSI_466;
		ContactsStub.addContact("Alice", "0911000001", null);
		SimoMate main = AppRun.launch();
		// The IMSI must have reached the port manager's first SIM before logging, because the test
		// waits for it before writing rows.
		AppRun.waitFor(() -> AppRun.IMSI_466.equals(AppRun.service.getPortManager().mGMate.mSims[0].getmGmateIMSI()));
		SimoDBAdapter db = SimoMateService.mSimoDBAdapter;
		long now = System.currentTimeMillis();
		// Times are relative to now, so the list's newest-first order is missed (-1 s), outgoing
		// (-2 s), incoming (-3 s); only the incoming call has a duration, 65.
		db.addCallLog("0911000001", now - 3000, 65, Calls.INCOMING_TYPE, "", 0);
		db.addCallLog("0922000002", now - 2000, 0, Calls.OUTGOING_TYPE, "", 0);
		db.addCallLog("0911000001", now - 1000, 0, Calls.MISSED_TYPE, "", 1);

		CallLogListActivity log = AppRun.tab(main, R.string.calllog, CallLogListActivity.class);
		ListView list = log.getListView();
		AppRun.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		// Row 0 is the missed call from 0911000001, shown under the stored contact name; row 1 is
		// the unknown 0922000002, shown as its number.
		assertEquals("Alice", text(row(list, 0), R.id.line1)); // newest first, by contact name
		assertEquals("0922000002", text(row(list, 1), R.id.line1));

		row(list, 1).findViewById(R.id.call_icon).performClick();
		dialled("0922000002");

		list.performItemClick(row(list, 0), 0, 0);
		CalllistForSomeOne details = AppRun.next(CalllistForSomeOne.class);
		assertEquals("Alice", text(details.getWindow().getDecorView(), R.id.calllogName));
		// The detail screen lists only Alice's two calls, the incoming and the missed one.
		assertEquals(2, details.getListAdapter().getCount());
		details.findViewById(R.id.add_contact).performClick();
		Intent insert = shadowOf(AppRun.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT_OR_EDIT, insert.getAction());
		assertEquals("0911000001", insert.getStringExtra("phone"));
		details.findViewById(R.id.send_message).performClick();
		Intent sms = shadowOf(AppRun.app()).getNextStartedActivity();
		assertEquals(SendSms.class.getName(), sms.getComponent().getClassName());
		// The SMS screen gets the number as name followed by the number in angle brackets.
		assertEquals("Alice<0911000001>", sms.getStringExtra("smsphone"));
		details.findViewById(R.id.call).performClick();
		dialled("0911000001");

		// Item 2 of the long-press menu deletes one row; the two calls dialled above were logged
		// meanwhile, so 3 + 2 rows minus 1 leaves 4.
		menu(list, 0, 2); // delete the newest row; the two calls above were logged meanwhile
		AppRun.waitFor(() -> list.getAdapter().getCount() == 4);
		StringBuilder types = new StringBuilder();
		for (int i = 0; i < 4; i++)
			types.append(((Cursor) list.getAdapter().getItem(i)).getInt(8));
		// Column 8 holds the call type (incoming 1, outgoing 2): the two callbacks and the older
		// outgoing call give 2,2,2, the incoming call gives 1, and the missed type no longer
		// appears.
		assertEquals("2221", types.toString()); // the missed call is gone
		// Item 3 asks for a confirmation; its positive button empties the whole log.
		menu(list, 0, 3);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.waitFor(() -> list.getAdapter().getCount() == 0);
	}
}
