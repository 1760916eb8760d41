/*
 * Drives the SMS screens end to end under Robolectric: a test links the app with connected(), has
 * AppRun.box deliver SMS or record what the app sends, then works the UI through press, compose,
 * pick and confirm. Results are checked in three places: rows() dumps the app's message and
 * conversation tables as text, smsNotification() reads the posted SMS notification, and the box
 * records sends and frames. The helpers idle the main looper after each UI action so posted work
 * has run before anything is asserted, and waitFor polls for results that arrive later.
 */
package com.solbevia.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solbevia.AppRun;
import com.solbevia.phone.SimoCall;
import com.solbevia.simomate.R;
import com.solbevia.simomate.SimoMate;
import com.solbevia.simomate.SimoMateService;
import com.solbevia.stubs.ContactsStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.Charset;

/** The SMS jobs: receive, compose and send, the thread, the conversation list; the box stand-in plays the box. */
@RunWith(RobolectricTestRunner.class)
public class SmsTest {
	/**
	 * Two numbers used as senders and recipients; position() finds a conversation row by hidden
	 * text ending in a space and one of these.
	 */
	static final String A = "5550001", B = "5550002";

	/** A fresh process: the service's static SMS state as it starts (the test JVM keeps statics across tests). */
	@Before
	public void freshProcess() {
		SimoMateService.sNewSmsCount = 1;
		SimoMateService.msg_phoneNum = "";
		SimoMateService.msg_content = "";
	}

	/** The rows of one of the app's tables, newest first, as "column=value ..." lines. */
	static String rows(String table) {
		// Reads through the service's own database adapter, so it sees exactly the rows the app
		// wrote.
		Cursor c = SimoMateService.mSimoDBAdapter.getAllCoverstion(table, "_id");
		StringBuilder s = new StringBuilder();
		// Each row becomes one line of "column=value " pairs in column order, for example "_id=1
		// thread_id=1 address=5550001 ...\n". Tests split on the newline to count rows, and an
		// empty table yields the empty string.
		while (c.moveToNext()) {
			for (int i = 0; i < c.getColumnCount(); i++)
				s.append(c.getColumnName(i)).append('=').append(c.getString(i)).append(' ');
			s.append('\n');
		}
		// Closed before returning so no call leaves a cursor open.
		c.close();
		return s.toString();
	}

	/**
	 * Returns the notification under the service's SMS id, or null when none is posted; tests
	 * expect null once nothing is left unread.
	 */
	static Notification smsNotification() {
		NotificationManager nm = (NotificationManager) AppRun.app().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(SimoMateService.NOTIFICATION_ID_SMS);
	}

	/**
	 * Throws if no notification is posted, so callers wait for one first. One unread thread gives
	 * a MessageList intent with no type; several give an intent with a type, which the test hands
	 * to SimoMate.
	 */
	static Intent smsNotificationIntent() {
		return shadowOf(smsNotification().contentIntent).getSavedIntent();
	}

	/** The SMS tab: SimoSms built with the intent SimoMate gives it, once it lists this many conversations. */
	static SimoSms smsTab(SimoMate main, int conversations) throws Exception {
		SimoSms tab = AppRun.tab(main, R.string.tab_sms, SimoSms.class);
		// Position 0 is the header row that opens compose, so the list holds conversations + 1
		// rows.
		AppRun.waitFor(() -> tab.getListView().getCount() == conversations + 1);
		return tab;
	}

	/** The conversation list's position of this number's row (its hidden thread_id text is "<id> <number>"). */
	static int position(ListView list, String number) {
		// Starts at 1 to skip the header, and builds each row view fresh from the adapter. The
		// match is a suffix after a space, so for A the text "1 5550001" matches. Returns -1 when
		// no row has the number, which a delete test waits for.
		for (int i = 1; i < list.getCount(); i++)
			if (((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.thread_id)).getText().toString().endsWith(" " + number))
				return i;
		return -1;
	}

	/** Taps a row (choice -1), or long-presses it and taps that choice of its menu; returns the row. */
	static View press(ListView list, int position, int choice) {
		View row = list.getAdapter().getView(position, null, list);
		// Clearing the recorded starts makes started() return only an activity that this press
		// opened.
		shadowOf(AppRun.app()).clearNextStartedActivities();
		if (choice < 0) {
			list.performItemClick(row, position, list.getItemIdAtPosition(position));
		} else {
			// A long-press shows a menu dialog; choice is the index of the item clicked in it.
			list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
		}
		// Runs what the click posted to the main thread, such as the dialog or the activity start,
		// before the caller checks it.
		shadowOf(Looper.getMainLooper()).idle();
		return row;
	}

	static void confirm() {
		// Used after the delete choices, and after a back press with unsent text, which both wait
		// for a yes.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Intent started() {
		// Pops the next recorded start; null if nothing was started.
		return shadowOf(AppRun.app()).getNextStartedActivity();
	}

	static String toastAfter(View button) {
		// Reset first so an older toast cannot be taken for this click's; the result is null if
		// the click shows none.
		ShadowToast.reset();
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	/** Compose, as the SMS tab's header row opens it. */
	static SendSms compose(SimoSms tab) throws Exception {
		press(tab.getListView(), 0, -1);
		return AppRun.next(SendSms.class);
	}

	/** FindNumber from compose's contacts button: ticks this row, OK, and hands its result back to compose. */
	static void pick(SendSms send, int row) throws Exception {
		// The contacts button starts FindNumber for a result; peeking keeps that request so its
		// intent can go back with the result.
		send.findViewById(R.id.findNumber).performClick();
		ShadowActivity.IntentForResult request = shadowOf(send).peekNextStartedActivityForResult();
		FindNumber find = AppRun.next(FindNumber.class);
		// Tapping the row ticks it, and trueNum confirms, which sets FindNumber's result code and
		// intent.
		press(find.getListView(), row, -1);
		find.findViewById(R.id.trueNum).performClick();
		// The result is delivered by hand: receiveResult gives compose the original request
		// together with FindNumber's recorded code and intent.
		shadowOf(send).receiveResult(request.intent, shadowOf(find).getResultCode(), shadowOf(find).getResultIntent());
	}

	/** The box dialled this number (frame 770: SIM, then the number with its length). */
	static void dialled(String number) {
		// Only the end is compared because the SIM and the length come first in the frame.
		String frame = new String(AppRun.box.await(770), Charset.forName("US-ASCII"));
		assertTrue(frame, frame.endsWith(number));
		// The dial must also open the in-call screen, SimoCall.
		assertEquals(SimoCall.class.getName(), started().getComponent().getClassName());
	}

	/** Launched and linked to a box whose SIM has the country code that the serial check leaves callable. */
	static SimoMate connected() throws Exception {
		// Set on the staged box before launch so the app reads it while linking.
		AppRun.stage(true).sims[0].imsi = AppRun.IMSI_466;
		SimoMate main = AppRun.launchConnected();
		// Once the service's model of SIM 0 shows this IMSI, the link is up and the SIM data has
		// arrived, so a test can send or dial.
		AppRun.waitFor(() -> AppRun.IMSI_466.equals(AppRun.service.getPortManager().mGMate.mSims[0].getmGmateIMSI()));
		return main;
	}

	@Test
	public void receiveStoresNotifiesListsAndReadingClears() throws Exception {
		SimoMate main = connected();
		AppRun.box.sms(A, "See you at 10:30");
		// The notification is the first sign that the SMS was stored, so the table is read only
		// after it appears.
		AppRun.waitFor(() -> smsNotification() != null);
		// matches() spans the whole dump, so this is also the only row: thread 1, row 1, unread
		// with read=0, any date digits.
		assertTrue(rows("simo_message").matches("_id=1 thread_id=1 address=5550001 date=\\d+ read=0 type=0 body=See you at 10:30 .*\n"));
		assertEquals(MessageList.class.getName(), smsNotificationIntent().getComponent().getClassName()); // one SMS: its thread
		// The thread_id extra is "<thread id> <number>", the same form the list rows hide.
		assertEquals("1 " + A, smsNotificationIntent().getStringExtra("thread_id"));

		AppRun.box.sms(B, "Hi");
		AppRun.waitFor(() -> smsNotificationIntent().getType() != null); // several: the SMS tab
		// Building SimoMate from the several-message intent must open tab index 2, the SMS tab.
		assertEquals(2, Robolectric.buildActivity(SimoMate.class, smsNotificationIntent()).setup().get().getTabHost().getCurrentTab());
		SimoSms tab = smsTab(main, 2);
		ListView list = tab.getListView();
		View row = list.getAdapter().getView(position(list, B), null, list);
		assertEquals(B, ((TextView) row.findViewById(R.id.sms_name)).getText().toString());
		assertEquals("Hi", ((TextView) row.findViewById(R.id.sms_body)).getText().toString());
		// B's message is still unread, so its row shows the unread marker.
		assertEquals(View.VISIBLE, row.findViewById(R.id.image_unread).getVisibility());
		press(list, position(list, B), -1);

		AppRun.next(MessageList.class);
		// Opening B's thread marks the conversation read; the test polls until the row shows
		// has_unread=0.
		AppRun.waitFor(() -> rows("simo_message_conversition").contains("contacts=5550002 snippet=Hi has_unread=0"));
		// With only A's message unread, the notification goes back to the one-thread form. Opening
		// A's thread through it clears the notification and marks the message read=1.
		AppRun.waitFor(() -> smsNotificationIntent().getType() == null); // one unread left: its thread
		Robolectric.buildActivity(MessageList.class, smsNotificationIntent()).setup();
		AppRun.waitFor(() -> smsNotification() == null);
		assertTrue(rows("simo_message").contains("read=1 type=0 body=See you at 10:30"));
	}

	@Test
	public void reportsWithinOneReadIntervalAreAllRead() throws Exception {
		connected();
		AppRun.box.sms(A, "one");
		AppRun.box.sms(B, "two");
		AppRun.box.sms(A, "three");
		// The three arrive back to back with no wait between them, and each must still become its
		// own simo_message row.
		AppRun.waitFor(() -> rows("simo_message").split("\n").length == 3);
	}

	@Test
	public void composeSendsToEachNumberInTurn() throws Exception {
		SimoMate main = connected();
		// The first contact's number has a dash, yet its send is expected to go to 5550002, which
		// is B.
		ContactsStub.addContact("Ann", "555-0002", null);
		ContactsStub.addContact("Bob", "5550003", null);
		SimoSms tab = smsTab(main, 0);
		SendSms send = compose(tab);
		MultiAutoCompleteTextView to = (MultiAutoCompleteTextView) send.findViewById(R.id.receivesmsnum);
		View button = send.findViewById(R.id.sendsmsbutton);
		// Each wrong field gets its toast: empty gives null_receiver, letters give invalid_number,
		// and a name with an unclosed < is also invalid.
		assertEquals(send.getString(R.string.null_receiver), toastAfter(button));
		to.setText("abc");
		assertEquals(send.getString(R.string.invalid_number), toastAfter(button));
		to.setText("Ann<");
		assertEquals(send.getString(R.string.invalid_number), toastAfter(button));

		to.setText(A); // typed, picked with FindNumber, and from the auto-complete list
		// FindNumber's row 0 appends the first contact as ",Name<number>", with no space after the
		// comma.
		pick(send, 0);
		// Focus and a cursor at the end let typing drive the auto-complete. ", Bo" must narrow its
		// list to the one matching contact before completion takes it and adds ", ".
		to.requestFocus();
		to.setSelection(to.length());
		to.append(", Bo");
		AppRun.waitFor(() -> to.getAdapter().getCount() == 1);
		to.setListSelection(0);
		to.performCompletion();
		assertEquals(A + ",Ann<555-0002>, Bob<5550003>, ", to.getText().toString());
		((EditText) send.findViewById(R.id.newsmset)).setText("Dinner at 19:30?");
		button.performClick();
		// Sending finishes compose. The box holds one send per recipient in field order, and each
		// send is stored as a message to that address.
		AppRun.waitFor(() -> send.isFinishing());
		assertEquals(3, AppRun.box.smsSent.size());
		String[] numbers = { A, B, "5550003" };
		for (int i = 0; i < 3; i++) {
			assertEquals(numbers[i], AppRun.box.smsSent.get(i)[0]);
			assertEquals("Dinner at 19:30?", AppRun.box.smsSent.get(i)[1]);
			assertTrue(rows("simo_message").contains("address=" + numbers[i] + " date="));
		}
		// status=0 is the value a failed send is stored with below.
		assertFalse(rows("simo_message").contains("status=0"));

		AppRun.box.smsResult = 0; // the box reports a failure
		SendSms again = compose(tab);
		pick(again, 1);
		// A new compose starts empty, so the picked entry leads with a bare comma.
		assertEquals(",Bob<5550003>", ((TextView) again.findViewById(R.id.receivesmsnum)).getText().toString()); // no earlier picks
		((EditText) again.findViewById(R.id.newsmset)).setText("Late");
		again.findViewById(R.id.sendsmsbutton).performClick();
		AppRun.waitFor(() -> again.isFinishing());
		// The failure toast names the recipient by contact name, followed by the send_failed text.
		AppRun.waitFor(() -> ("Bob " + again.getString(R.string.send_failed)).equals(ShadowToast.getTextOfLatestToast()));
		// Newest first: the failed send is row 4 in thread 3, because the three earlier sends took
		// threads 1 to 3 for A, B and 5550003.
		assertTrue(rows("simo_message").startsWith("_id=4 thread_id=3 address=5550003 date="));
		assertTrue(rows("simo_message").contains("body=Late service_center=null locked=0 from_number=null status=0"));
		AppRun.waitFor(() -> tab.getListView().getAdapter().getView(position(tab.getListView(), "5550003"), null, tab.getListView())
				.findViewById(R.id.sms_fail).getVisibility() == View.VISIBLE);

		SendSms empty = compose(tab); // empty text: leaving stores nothing
		((TextView) empty.findViewById(R.id.receivesmsnum)).setText("5550010");
		empty.findViewById(R.id.message_discard).performClick();
		assertTrue(empty.isFinishing());
		// Neither a message nor a draft for 5550010 reaches the conversation table.
		assertFalse(rows("simo_message_conversition").contains("5550010"));
		SendSms unsure = compose(tab); // text, no valid number: back asks before it discards
		((EditText) unsure.findViewById(R.id.newsmset)).setText("Hm");
		// A full down and up pair runs the activity's back handling, which here shows a dialog
		// instead of finishing.
		unsure.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		unsure.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(unsure.isFinishing());
		confirm();
		assertTrue(unsure.isFinishing());

		AppRun.box.inRange = false;
		AppRun.box.dropLink();
		// With the box out of range and the link dropped, the test waits until the service reports
		// it is disconnected.
		AppRun.waitFor(() -> !AppRun.service.isGMateConnected());
		SendSms offline = compose(tab);
		((TextView) offline.findViewById(R.id.receivesmsnum)).setText("5550009");
		((EditText) offline.findViewById(R.id.newsmset)).setText("Later");
		// Sending while disconnected only shows bt_losted; the send count stays at four below.
		assertEquals(offline.getString(R.string.bt_losted), toastAfter(offline.findViewById(R.id.sendsmsbutton)));
		offline.findViewById(R.id.message_discard).performClick(); // leaving with text keeps a draft
		assertTrue(offline.isFinishing());
		// has_draft=1, with the typed text as snippet, shows that the discard button saved a
		// draft.
		assertTrue(rows("simo_message_conversition").contains("contacts=5550009 snippet=Later has_unread=0 has_error=0 has_attachment=0 has_draft=1"));
		assertEquals(4, AppRun.box.smsSent.size());
	}

	@Test
	public void threadRepliesForwardsCopiesDeletesCallsAndKeepsDrafts() throws Exception {
		SimoMate main = connected();
		AppRun.box.sms(A, "See you at 10:30");
		AppRun.waitFor(() -> smsNotification() != null);
		// (?s) lets .* cross line ends, so the dump collapses to the digits after " date=". That
		// is the received message's timestamp, kept for the check after the delete.
		String received = rows("simo_message").replaceAll("(?s).* date=(\\d+) .*", "$1");
		SimoSms tab = smsTab(main, 1);
		press(tab.getListView(), 1, -1);
		MessageList thread = AppRun.next(MessageList.class);
		ListView list = thread.getListView();
		EditText editor = (EditText) thread.findViewById(R.id.embedded_text_editor);
		editor.setText("On my way");
		thread.findViewById(R.id.send_button).performClick();
		// Two bubbles and an emptied editor together show that the reply was sent.
		AppRun.waitFor(() -> list.getCount() == 2 && editor.length() == 0);
		assertEquals(A, AppRun.box.smsSent.get(0)[0]);
		assertEquals("On my way", AppRun.box.smsSent.get(0)[1]);
		View bubble = list.getAdapter().getView(1, null, list); // sent: left; received on the same row: right
		assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) bubble.findViewById(R.id.msg_view).getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_LEFT]);
		// The sent row's view is passed back as convertView, so this also checks that a recycled
		// view loses its left-align rule when it shows a received message.
		int[] rules = ((RelativeLayout.LayoutParams) list.getAdapter().getView(0, bubble, list).findViewById(R.id.msg_view).getLayoutParams()).getRules();
		assertEquals(0, rules[RelativeLayout.ALIGN_PARENT_LEFT]);
		assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_RIGHT]);

		// Thread menu order: 0 forward, 1 copy, 2 delete, 3 call, 4 send again, 5 add contact.
		press(list, 0, 0); // forward
		assertEquals("See you at 10:30", ((TextView) AppRun.next(SendSms.class).findViewById(R.id.newsmset)).getText().toString());
		press(list, 0, 1); // copy
		assertEquals("See you at 10:30", ((ClipboardManager) thread.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		press(list, 0, 4); // send again
		// Send again puts the message text into the editor; the text is cleared before the next
		// steps.
		assertEquals("See you at 10:30", editor.getText().toString());
		editor.setText("");
		press(list, 0, 5); // add contact
		Intent add = started();
		assertEquals(Intent.ACTION_INSERT_OR_EDIT, add.getAction());
		assertEquals(A, add.getStringExtra("phone"));
		press(list, 0, 3); // call
		dialled(A);
		// Deleting one message needs no confirm. The conversation's date and snippet fall back to
		// the received message, whose date was saved above.
		press(list, 1, 2); // delete the newest: the conversation takes back the received one's date and text
		AppRun.waitFor(() -> list.getCount() == 1);
		assertTrue(rows("simo_message_conversition").contains("date=" + received + " message_count=1 contacts=5550001 snippet=See you at 10:30 "));

		editor.setText("Call me");
		// Leaving with text in the editor saves it as the draft, which shows as the snippet with
		// has_draft=1.
		thread.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(thread.isFinishing());
		assertTrue(rows("simo_message_conversition").contains("snippet=Call me has_unread=0 has_error=0 has_attachment=0 has_draft=1"));
		press(tab.getListView(), 1, -1);
		MessageList back = AppRun.next(MessageList.class);
		EditText draft = (EditText) back.findViewById(R.id.embedded_text_editor);
		// Reopening the thread loads the draft back into the editor.
		assertEquals("Call me", draft.getText().toString());
		draft.setText("");
		// Leaving with an emptied editor drops the draft: the snippet returns to the last message,
		// and no type=2 row is left.
		back.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(rows("simo_message_conversition").contains("message_count=1 contacts=5550001 snippet=See you at 10:30 has_unread=0 has_error=0 has_attachment=0 has_draft=0"));
		assertFalse(rows("simo_message").contains("type=2"));
	}

	@Test
	public void conversationListViewsCallsAddsAndDeletes() throws Exception {
		SimoMate main = connected();
		AppRun.box.sms(A, "one");
		AppRun.waitFor(() -> smsNotification() != null); // PortSms reads one announced SMS at a time
		AppRun.box.sms(B, "two");
		AppRun.waitFor(() -> rows("simo_message_conversition").split("\n").length == 2);
		SimoSms tab = smsTab(main, 2);
		ListView list = tab.getListView();
		// Conversation menu order: 0 view, 1 call, 2 delete, 3 add contact, 4 delete all.
		press(list, position(list, A), 0); // view
		Intent view = started();
		assertEquals(MessageList.class.getName(), view.getComponent().getClassName());
		assertEquals("1 " + A, view.getStringExtra("thread_id"));
		press(list, position(list, A), 3); // add contact
		assertEquals(A, started().getStringExtra("phone"));
		press(list, position(list, A), 1); // call
		dialled(A);

		press(list, position(list, B), 2); // delete one conversation
		confirm();
		// Two rows mean the header and A; B's row is gone.
		AppRun.waitFor(() -> list.getCount() == 2 && position(list, B) < 0);
		assertFalse(rows("simo_message").contains(B));
		// With B's unread message gone, the notification returns to the one-thread form for A.
		AppRun.waitFor(() -> smsNotification() != null && smsNotificationIntent().getType() == null);
		assertEquals("1 " + A, smsNotificationIntent().getStringExtra("thread_id"));

		press(list, 1, 4); // delete all
		confirm();
		AppRun.waitFor(() -> list.getCount() == 1);
		// Both tables must be empty, which rows() gives as the empty string.
		assertEquals("", rows("simo_message") + rows("simo_message_conversition"));
		assertNull(smsNotification());
	}
}
