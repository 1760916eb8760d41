/*
 * Plays dialling, in-call actions, incoming calls and the phone's own line against the box, one
 * test per job. dialTab brings the app up connected to a SIM that may call and returns the dial
 * tab; dial, talk and press drive the screens by clicking views, and the checks read the frames
 * the box received (by frame number), the box's call list, toasts, notifications and the app's
 * Simo_database. AppRun.next builds each screen the app starts in start order, so a test must
 * consume every started activity before the one it wants. The phone's own line is driven through
 * ShadowTelephonyManager call states and the running task list.
 */
package com.solbevia.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.solbevia.AppRun;
import com.solbevia.simomate.R;
import com.solbevia.simomate.SimoMate;
import com.solbevia.simomate.SimoMateService;
import com.solbevia.simomate.SimoStartupView;
import com.solbevia.stack.port.PortManager;
import com.solbevia.stubs.ContactsStub;
import com.solbevia.stubs.GMateBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/** Dialling, the in-call screen and incoming calls, with the box stand-in playing the box. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
	/**
	 * Indexed so that digit c maps to KEYS[c - '0']; dial accepts only digits, and star and pound
	 * (10 and 11) are reached only by pressing the whole array.
	 */
	static final int[] KEYS = { R.id.num_0, R.id.num_1, R.id.num_2, R.id.num_3, R.id.num_4, R.id.num_5, R.id.num_6,
			R.id.num_7, R.id.num_8, R.id.num_9, R.id.num_star, R.id.num_pound };
	/**
	 * Set by dialTab for the current test; the other helpers read them.
	 */
	GMateBox box;
	PortManager pm;

	/** The app connected to a box whose SIM may call (466 in its IMSI), on its dial tab. */
	TelephoneActivity dialTab() throws Exception {
		SimoCall.holdClickable = SimoCall.callActive = true; // as in a new process: earlier runs' call screens were never destroyed
		box = AppRun.stage(true);
		box.sims[0].imsi = AppRun.IMSI_466;
		SimoMate main = AppRun.launch();
		pm = AppRun.service.getPortManager();
		// The IMSI must arrive as well as the link, because calls are allowed only for the SIM
		// with 466.
		AppRun.waitFor(() -> AppRun.service.isGMateConnected() && AppRun.IMSI_466.equals(pm.mGMate.mSims[0].getmGmateIMSI()));
		return AppRun.tab(main, R.string.tab_phone, TelephoneActivity.class);
	}

	static void press(Activity a, int... ids) {
		for (int id : ids)
			a.findViewById(id).performClick();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Clears the number field, types the digits on the dial pad and presses the call button. */
	static void dial(TelephoneActivity tab, String digits) {
		press(tab, R.id.number);
		// A long click on delete empties the field, so earlier digits do not run into the new
		// number.
		tab.findViewById(R.id.deleteNumber).performLongClick();
		for (char c : digits.toCharArray())
			press(tab, KEYS[c - '0']);
		press(tab, R.id.dial_action_calling);
	}

	/** Dials, builds the call screen and lets the far end answer. */
	SimoCall talk(TelephoneActivity tab, String number) throws Exception {
		dial(tab, number);
		SimoCall call = AppRun.next(SimoCall.class);
		// The box must hold the call before it can answer it; farEndAnswers matches by number.
		AppRun.waitFor(() -> box.calls.stream().anyMatch(c -> c.number.equals(number)));
		box.farEndAnswers(number);
		AppRun.waitFor(() -> text(call, R.id.calling).equals(call.getString(R.string.phone_state_conn)));
		return call;
	}

	/** The numbers the box was asked to dial. */
	String dialled() throws Exception {
		// Collects the number from each 770 frame the box received (bytes 2 to the end, in ASCII)
		// and joins them with ';', so two dials of 3 and 4 give "3;4;".
		StringBuilder s = new StringBuilder();
		for (GMateBox.Frame f : box.frames(770))
			s.append(new String(f.data, 2, f.data.length - 2, "US-ASCII")).append(';');
		return s.toString();
	}

	/** The first column of a query on the app's database, read once its writes are done. */
	static String rows(String sql) {
		// A separate read-only connection to the app's database file, opened fresh for every query
		// and closed afterwards.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(AppRun.app().getDatabasePath("Simo_database").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		StringBuilder s = new StringBuilder();
		try (Cursor c = db.rawQuery(sql, null)) {
			while (c.moveToNext())
				s.append(c.getString(0)).append(';');
		}
		db.close();
		return s.toString();
	}

	static Notification notification(int id) {
		return shadowOf((NotificationManager) AppRun.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	@Test
	public void dialFromTheDialTabFollowsTheBoxAndRedials() throws Exception {
		TelephoneActivity tab = dialTab();
		AudioManager audio = (AudioManager) AppRun.app().getSystemService(Context.AUDIO_SERVICE);
		// Silenced beforehand, so the check below shows whether the call changed the alarm's mute
		// state.
		audio.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0); // the alarm silent already
		dial(tab, "0912");
		// One DTMF tone per key pressed, in order, by tone type.
		assertEquals("[0, 9, 1, 2]", ShadowToneGenerator.getPlayedTones().stream().map(t -> t.type()).collect(Collectors.toList()).toString());
		// The 770 frame holds the digits after its first two bytes.
		assertEquals("0912", new String(box.await(770), "US-ASCII").substring(2));
		SimoCall call = AppRun.next(SimoCall.class);
		assertEquals(call.getString(R.string.phone_state_dial), text(call, R.id.calling));
		box.farEndAnswers("0912");
		AppRun.waitFor(() -> call.getString(R.string.phone_state_conn).equals(text(call, R.id.calling)));
		press(call, R.id.endcall);
		AppRun.waitFor(call::isFinishing);
		// An outgoing call is logged with type 2.
		assertEquals("2 0912;", rows("select type || ' ' || number from simo_calllogs"));
		assertFalse(audio.isStreamMute(AudioManager.STREAM_ALARM)); // the call left it as it was
		assertEquals("0912", SimoMateService.mpreference.getString("last_call_number", ""));
		// With the field emptied, pressing call fills in the last number that was called.
		tab.findViewById(R.id.deleteNumber).performLongClick();
		press(tab, R.id.dial_action_calling);
		assertEquals("0912", text(tab, R.id.number));
	}

	@Test
	public void dialRefusals() throws Exception {
		TelephoneActivity tab = dialTab();
		box.simRemoved();
		// The app reports the removed SIM as type 2.
		AppRun.waitFor(() -> pm.mGMate.mSims[0].getType() == 2);
		dial(tab, "1");
		assertEquals(tab.getString(R.string.imate_no_sim), ShadowToast.getTextOfLatestToast());
		box.simInserted();
		// The first SIM's signal drops to 0 while the SIM is present, which gives the no-network
		// refusal.
		box.signal(0, 0);
		AppRun.waitFor(() -> pm.mGMate.mSims[0].getType() != 2 && pm.mGMate.mSims[0].getSignal() == 0);
		dial(tab, "2");
		assertEquals(tab.getString(R.string.qtn_call_error_network_not_available), ShadowToast.getTextOfLatestToast());
		box.signal(0, 75);
		AppRun.waitFor(() -> pm.mGMate.mSims[0].getSignal() == 75);
		talk(tab, "3");
		// Two calls connected is as many as can be held; a third dial is refused as not idle.
		talk(tab, "4");
		dial(tab, "5");
		assertEquals(tab.getString(R.string.call_error_phone_not_idle), ShadowToast.getTextOfLatestToast());
		// The refused dial still started a call screen, and building it shows call_no_send.
		AppRun.next(SimoCall.class);
		assertEquals(tab.getString(R.string.call_no_send), ShadowToast.getTextOfLatestToast());

		box.sims[0].imsi = "001010123456789"; // a SIM from elsewhere: the serial check's refusal holds
		box.dropLink();
		// The SN saved again shows that the handshake after the drop has run with the foreign
		// IMSI.
		AppRun.waitFor(() -> box.sn.equals(SimoMateService.mpreference.getString("sn", "")));
		dial(tab, "6");
		assertEquals(tab.getString(R.string.activate_excption_country), ShadowToast.getTextOfLatestToast());
		// Out of range, the box does not answer the reconnect, so the link stays down.
		box.inRange = false;
		box.dropLink();
		AppRun.waitFor(() -> !AppRun.service.isGMateConnected());
		dial(tab, "7");
		assertEquals(tab.getString(R.string.bt_losted), ShadowToast.getTextOfLatestToast());
		// Only the two talks reached the box; every refused dial stayed in the app.
		assertEquals("3;4;", dialled());
	}

	@Test
	public void inCallActions() throws Exception {
		TelephoneActivity tab = dialTab();
		SimoCall call = talk(tab, "0912");
		press(call, R.id.mute, R.id.bugle);
		assertTrue(pm.isMute());
		assertTrue(((AudioManager) AppRun.app().getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
		// The first press puts the call on hold and the second resumes it, which sends a 773
		// frame.
		press(call, R.id.phone_state_pause);
		AppRun.waitFor(() -> call.getString(R.string.phone_keep_text).equals(text(call, R.id.calling)));
		press(call, R.id.phone_state_pause);
		AppRun.waitFor(() -> !box.frames(773).isEmpty() && call.getString(R.string.phone_state_conn).equals(text(call, R.id.calling)));
		press(call, R.id.numbtn);
		press(call, KEYS);
		// One 779 frame per key, with byte 4 equal to the key's position in KEYS, from 0 to 11.
		AppRun.waitFor(() -> box.frames(779).size() == 12);
		for (int i = 0; i < 12; i++)
			assertEquals(i, box.frames(779).get(i).data[4]);

		// The ongoing-call notification reopens the call screen.
		notification(SimoMateService.NOTIFICATION_ID_CALLING).contentIntent.send();
		SimoCall again = AppRun.next(SimoCall.class);
		// ADD_ID opens SimoMate on tab 1 with the dial pad showing, for a second call.
		again.onOptionsItemSelected(new RoboMenuItem(SimoCall.ADD_ID));
		SimoMate main = AppRun.next(SimoMate.class);
		assertEquals(1, main.getTabHost().getCurrentTab());
		TelephoneActivity added = AppRun.tab(main, R.string.tab_phone, TelephoneActivity.class);
		assertEquals(View.VISIBLE, added.findViewById(R.id.content).getVisibility());
		SimoCall two = talk(added, "0913");
		assertEquals("0912", text(two, R.id.hold_another_phone)); // the box held the first call
		press(two, R.id.phone_state_pause);
		AppRun.waitFor(() -> !box.frames(774).isEmpty());
		two.onOptionsItemSelected(new RoboMenuItem(SimoCall.ADD_ID));
		AppRun.waitFor(two::isFinishing);
		assertTrue(box.calls.isEmpty());

		// The first headset hook answers the ringing call (status 3) and the second ends it.
		box.incomingCall("0944");
		AppRun.waitFor(() -> pm.getCurrentCallsCount() == 1);
		Intent hook = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
		AppRun.app().sendOrderedBroadcast(hook, null);
		AppRun.waitFor(() -> box.calls.size() == 1 && box.calls.get(0).status == 3);
		AppRun.app().sendOrderedBroadcast(hook, null);
		AppRun.waitFor(() -> box.calls.isEmpty());
	}

	@Test
	public void aCallScreenFollowsANewSecondCallAfterOneOfTwoEnded() throws Exception {
		TelephoneActivity tab = dialTab();
		talk(tab, "0912");
		SimoCall two = talk(tab, "0913");
		box.farEndHangsUp("0913");
		AppRun.waitFor(() -> text(two, R.id.NumTV).equals("0912"));
		talk(tab, "0914");
		AppRun.waitFor(() -> text(two, R.id.hold_another_phone).equals("0914"));
	}

	/** Presses a handle of the ringing screen's slide bar near its edge, drags it to the other edge and lets go. */
	static void slide(SimoAnswer ringing, boolean answer) {
		SlidingTab bar = ((ScreenLocker) ringing.findViewById(R.id.lockerOverlay)).slidingTab;
		// Answer starts 2 px from the left edge and declines from 2 px from the right; the end
		// point mirrors it, so for a width of 300 an answer moves from 2 to 298 in one move before
		// the touch is released.
		float w = bar.getWidth(), from = answer ? 2 : w - 2, to = w - from, y = bar.getHeight() / 2f;
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, to, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, to, y, 0));
	}

	@Test
	public void incomingCallsAnswerDeclineAndMissed() throws Exception {
		dialTab();
		// The system ringtone and a ring volume of 5 set beforehand, so the ringing screen should
		// start a player on that ringtone.
		Uri tone = Uri.parse("content://media/internal/audio/media/1"); // the phone's ringtone, at an audible volume
		Settings.System.putString(AppRun.app().getContentResolver(), Settings.System.RINGTONE, tone.toString());
		((AudioManager) AppRun.app().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		// With invalid image data refused, the contact's three photo bytes cannot decode, and the
		// ringing screen must still come up with the number.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		ContactsStub.addContact("Dan", "0922", new byte[] { 1, 2, 3 }); // a photo that does not decode
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		box.incomingCall("0922");
		SimoAnswer ringing = AppRun.next(SimoAnswer.class);
		assertTrue(players.stream().anyMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED
				&& p.getDataSource().equals(DataSource.toDataSource(AppRun.app(), tone))));
		assertEquals("0922", text(ringing, R.id.callringNum));
		slide(ringing, true);
		SimoCall call = AppRun.next(SimoCall.class);
		// Answering sends a 771 frame and the box marks the call active, status 3.
		AppRun.waitFor(() -> !box.frames(771).isEmpty() && box.calls.get(0).status == 3);
		box.incomingCall("0933");
		SimoAnswer second = AppRun.next(SimoAnswer.class);
		slide(second, false);
		// Declining the second ringing call sends a 775 frame and leaves only the first call.
		AppRun.waitFor(() -> second.isFinishing() && box.calls.size() == 1 && !box.frames(775).isEmpty());
		press(call, R.id.endcall);
		AppRun.waitFor(call::isFinishing);

		box.incomingCall("0955");
		AppRun.waitFor(() -> pm.getCurrentCallsCount() == 1);
		box.farEndHangsUp("0955");
		// A call that ends without being answered raises the missed-call notification and is
		// logged with type 3.
		AppRun.waitFor(() -> notification(SimoMateService.NOTIFICATION_ID_CALL) != null);
		assertEquals("3;", rows("select type from simo_calllogs where number = '0955'")); // missed
		notification(SimoMateService.NOTIFICATION_ID_CALL).contentIntent.send();
		// The missed-call notification opens SimoMate on tab 3.
		assertEquals(3, AppRun.next(SimoMate.class).getTabHost().getCurrentTab());
	}

	@Test
	public void thePhonesOwnLineHoldsAndResumesABoxCallAndItsRingOffersAChoice() throws Exception {
		TelephoneActivity tab = dialTab();
		talk(tab, "0912");
		ShadowTelephonyManager line = shadowOf((TelephonyManager) AppRun.app().getSystemService(Context.TELEPHONY_SERVICE));
		// An off-hook phone line puts the box call on hold (status 4); back to idle resumes it
		// (status 3).
		line.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		AppRun.waitFor(() -> box.calls.get(0).status == 4);
		line.setCallState(TelephonyManager.CALL_STATE_IDLE);
		AppRun.waitFor(() -> box.calls.get(0).status == 3);

		// With the phone's in-call screen on top, a ring on the phone's line starts
		// ChooseCallDialog.
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = new ComponentName("com.android.phone", "com.android.phone.InCallScreen");
		shadowOf((ActivityManager) AppRun.app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
		line.setCallState(TelephonyManager.CALL_STATE_RINGING);
		ActivityController<ChooseCallDialog> choose = AppRun.started(ChooseCallDialog.class);
		press(choose.get(), R.id.choose_phone_dialog_up); // refuses the phone's call: the box call stays
		assertTrue(choose.get().isFinishing());
		// Destroyed as the host would once it has finished, before the next ring starts a new
		// dialog.
		choose.destroy();
		line.setCallState(TelephonyManager.CALL_STATE_IDLE);
		line.setCallState(TelephonyManager.CALL_STATE_RINGING);
		ChooseCallDialog again = AppRun.next(ChooseCallDialog.class);
		// No 795 frame has reached the box until the phone's call is chosen.
		assertTrue(box.frames(795).isEmpty());
		press(again, R.id.choose_phone_dialog_down); // takes the phone's call: the box's calls end
		AppRun.waitFor(() -> again.isFinishing() && box.calls.isEmpty());
		// Taking the phone's call sends a media button broadcast, as a headset would to answer.
		boolean hook = false;
		for (Intent i : AppRun.broadcasts())
			hook |= Intent.ACTION_MEDIA_BUTTON.equals(i.getAction());
		assertTrue(hook);
	}

	@Test
	public void eachRingOfThePhonesLineWaitsForItsCallScreenBeforeTheChoice() throws Exception {
		talk(dialTab(), "0912");
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = new ComponentName(AppRun.app(), SimoMate.class);
		shadowOf((ActivityManager) AppRun.app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
		ShadowTelephonyManager line = shadowOf((TelephonyManager) AppRun.app().getSystemService(Context.TELEPHONY_SERVICE));
		// Each ring must start its own wait: 1.5 s in, nothing is shown yet, and started() then
		// waits up to 10 s for the dialog.
		for (int ring = 0; ring < 2; ring++) {
			line.setCallState(TelephonyManager.CALL_STATE_RINGING);
			Thread.sleep(1500);
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(shadowOf(AppRun.app()).peekNextStartedActivity());
			ActivityController<ChooseCallDialog> choose = AppRun.started(ChooseCallDialog.class); // shown after about 4 s
			press(choose.get(), R.id.choose_phone_dialog_up);
			choose.destroy();
			line.setCallState(TelephonyManager.CALL_STATE_IDLE);
		}
	}

	@Test
	public void aBoxCallRingingWhileThePhoneLineIsBusyOffersAChoice() throws Exception {
		dialTab();
		ShadowTelephonyManager line = shadowOf((TelephonyManager) AppRun.app().getSystemService(Context.TELEPHONY_SERVICE));
		// The phone's line is busy before the box call rings, so the ringing screen is followed by
		// the choice dialog.
		line.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		box.incomingCall("0966");
		AppRun.next(SimoAnswer.class);
		ActivityController<ChooseCallDialog> choose = AppRun.started(ChooseCallDialog.class);
		press(choose.get(), R.id.choose_phone_dialog_up); // refuses the box's call
		AppRun.waitFor(() -> choose.get().isFinishing() && box.calls.isEmpty());
		choose.destroy();
		box.incomingCall("0977");
		AppRun.next(SimoAnswer.class);
		ChooseCallDialog again = AppRun.next(ChooseCallDialog.class);
		press(again, R.id.choose_phone_dialog_down); // takes the box's call once the phone's call has ended
		line.setCallState(TelephonyManager.CALL_STATE_IDLE);
		AppRun.next(SimoCall.class);
		AppRun.waitFor(() -> again.isFinishing() && box.calls.get(0).status == 3);
	}

	@Test
	public void telLinksDialAndTheCallButtonOpensTheDialTab() throws Exception {
		dialTab();
		CallSelection link = Robolectric.buildActivity(CallSelection.class,
				new Intent(Intent.ACTION_CALL, Uri.parse("tel:+886912345678"))).setup().get();
		assertTrue(link.isFinishing());
		AppRun.next(SimoCall.class);
		assertEquals("+886912345678;", dialled());
		// The call button goes through SimoStartupView, which starts the service again; start id 2
		// delivers that intent to the running service, which opens SimoMate on the dial tab, index
		// 1.
		Robolectric.buildActivity(CallSelectionByButton.class, new Intent(Intent.ACTION_CALL_BUTTON)).setup();
		AppRun.next(SimoStartupView.class);
		AppRun.waitFor(() -> shadowOf(AppRun.app()).peekNextStartedService() != null);
		AppRun.service.onStartCommand(shadowOf(AppRun.app()).getNextStartedService(), 0, 2);
		assertEquals(1, AppRun.next(SimoMate.class).getTabHost().getCurrentTab());
	}
}
