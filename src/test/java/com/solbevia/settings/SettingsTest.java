/*
 * Exercises the settings screens in Robolectric against the stub box that AppRun stages. Each test
 * connects, opens a screen by tapping its item in SimoSettingsMenu and works the dialogs as a user
 * would. It then checks the frames the box got, the shared preferences, the broadcasts and what
 * the screens show. After every click the helpers idle the main looper, so posted dialogs,
 * activities and handler work run before the next assertion. The service talks to the box on other
 * threads, so results are polled with AppRun.waitFor.
 */
package com.solbevia.settings;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solbevia.AppRun;
import com.solbevia.audiocodec.AmrnbEncoder;
import com.solbevia.bluetooth.BtDeviceListActivity;
import com.solbevia.simomate.AutoStart;
import com.solbevia.simomate.R;
import com.solbevia.simomate.SimoMate;
import com.solbevia.simomate.SimoMateService;
import com.solbevia.simomate.SimoNetwork;
import com.solbevia.simomate.SimoStartupView;
import com.solbevia.stack.port.PortManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/** The settings tab (tab 4): its menu and the basic, voice, audio, vibration, network and about jobs. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * All settings read and write one preferences file whose name comes from a string resource;
	 * mode 0 keeps it private to the app.
	 */
	static SharedPreferences prefs() {
		return AppRun.app().getSharedPreferences(AppRun.app().getString(R.string.setting_preference_name), 0);
	}

	/** Connected, with the box's first reports in: its SIM's name and number, and the vibrator report that ends the handshake. */
	static SimoMate ready() throws Exception {
		SimoMate main = AppRun.connected();
		// sent() counts every broadcast since the app began, so both counts above zero mean each
		// report has come in at least once.
		AppRun.waitFor(() -> sent(SimoMateService.GMATE_SIM_NAME_NUMBER) > 0 && sent(SimoMateService.EXTRA_GMATE_VIBRATION) > 0);
		return main;
	}

	/** Taps the item with this key in the screen's list, as the user does. */
	static void tap(PreferenceActivity screen, int key) {
		// Finds the row whose adapter item is the very preference object for the key, compared by
		// identity. If the key is not in the list, nothing is clicked.
		ListView list = screen.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == screen.findPreference(screen.getString(key)))
				list.performItemClick(null, i, i);
		// Idling lets a dialog or started activity appear before the caller looks for it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a menu item of the settings tab and builds the screen it starts. */
	static <T extends Activity> T open(int key, Class<T> type) throws Exception {
		// A fresh menu is built on every call, so its list reflects the current preferences and
		// box state.
		tap(Robolectric.buildActivity(SimoSettingsMenu.class).setup().get(), key);
		return AppRun.next(type);
	}

	/** Taps a dialog item and returns its dialog. */
	static AlertDialog dialog(PreferenceActivity screen, int key) {
		tap(screen, key);
		// getDialog() returns the dialog that tap() has just shown, so it must be called after the
		// tap.
		return (AlertDialog) ((DialogPreference) screen.findPreference(screen.getString(key))).getDialog();
	}

	/** Taps a list item and picks its entry with this index. */
	static void choose(PreferenceActivity screen, int key, int index) {
		// The index is the entry's position in the list dialog, not the value that gets stored.
		dialog(screen, key).getListView().performItemClick(null, index, index);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void type(Dialog d, int id, String text) {
		((TextView) d.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	static String summary(PreferenceActivity screen, int key) {
		// String.valueOf turns an unset summary into "null" instead of throwing.
		return String.valueOf(screen.findPreference(screen.getString(key)).getSummary());
	}

	/** Menu → Connect: the host grants discoverability for 200 s, then the user picks the box in the device list. */
	static void connectFromMenu(SimoMate main) throws Exception {
		shadowOf(main).clickMenuItem(R.id.connect);
		// Two results are given in order. The first request is answered with 200, which leads the
		// main screen to launch the device list as a second request.
		ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
		shadowOf(main).receiveResult(ask.intent, 200, null);
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		BtDeviceListActivity list = Robolectric.buildActivity(BtDeviceListActivity.class, pick.intent).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.bt_paired_devices);
		// Picks the first row of the paired devices. The list's own result code and intent are
		// then handed back to the main screen, which starts the connection.
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		shadowOf(main).receiveResult(pick.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		AppRun.waitFor(() -> AppRun.service.isGMateConnected());
	}

	/**
	 * Counts are cumulative since the app began, which is why the chimes test waits for the
	 * disconnect count to reach 1 and then 2.
	 */
	static int sent(String action) {
		int n = 0;
		for (Intent i : AppRun.broadcasts())
			n += action.equals(i.getAction()) ? 1 : 0;
		return n;
	}

	/**
	 * Fills the PIN dialog but presses no button, so the caller chooses between OK and Cancel.
	 */
	private static AlertDialog pin(SimoSettingsBasic basic, String old, String pin, String again) {
		AlertDialog d = dialog(basic, R.string.setting_gmate_pin_key);
		type(d, R.id.setting_gmate_old_password, old);
		type(d, R.id.setting_gmate_new_password, pin);
		type(d, R.id.setting_gmate_confirm_password, again);
		return d;
	}

	@Test
	public void basicSettings() throws Exception {
		Robolectric.buildActivity(SimoSettingsBasic.class).create(); // no service yet: it hands over to the start screen, its receiver still set
		// Confirms the hand-over: the next started activity is the start screen.
		assertEquals(SimoStartupView.class.getName(), shadowOf(AppRun.app()).getNextStartedActivity().getComponent().getClassName());
		SimoMate main = ready();
		SimoSettingsBasic basic = open(R.string.setting_basic_key, SimoSettingsBasic.class);
		// start at boot: the second entry turns it off, and AutoStart reads that
		choose(basic, R.string.setting_simostartup_key, 1);
		assertEquals(basic.getResources().getStringArray(R.array.startup)[1], summary(basic, R.string.setting_simostartup_key));
		shadowOf(AppRun.app()).clearStartedServices();
		new AutoStart().onReceive(AppRun.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
		// With the setting off, the boot receiver starts no service.
		assertNull(shadowOf(AppRun.app()).getNextStartedService());
		// SIM 0's name and number: to the box in UTF-16BE, and on the main tab
		AlertDialog d = dialog(basic, R.string.setting_sim_key);
		type(d, R.id.settings_sim_name, "Büro");
		type(d, R.id.settings_sim_number, "0912345678");
		press(d, BUTTON_POSITIVE);
		// Polled because the name travels to the box and back to the main tab on other threads.
		AppRun.waitFor(() -> "Büro".equals(AppRun.box.sims[0].name) && "Büro".equals(text(main, R.id.sim_name)));
		assertEquals("0912345678", AppRun.box.sims[0].number);
		assertEquals("0912345678", text(main, R.id.sim_number));
		// the box's Bluetooth name: sent, stored for the device list, shown
		d = dialog(basic, R.string.setting_gmate_name_key);
		// The dialog opens prefilled with the box's current name.
		assertEquals("GMate", text(d, R.id.setting_gmate_name));
		type(d, R.id.setting_gmate_name, "MyBox");
		press(d, BUTTON_POSITIVE);
		AppRun.waitFor(() -> "MyBox".equals(AppRun.box.name));
		assertEquals("MyBox", prefs().getString("com.solbevia.intent.extra.gmate.BLUETOOTH_NAME", null));
		assertEquals("MyBox", summary(basic, R.string.setting_gmate_name_key));
		// the box's Bluetooth PIN: old PIN, then the new one twice
		String[][] refused = { { "9999", "4321", "4321" }, { "0000", "", "" }, { "0000", "4321", "4322" } };
		// why has one more entry than refused. The fourth entry, the success toast, is used only
		// by the loops that check no toast at all was shown.
		int[] why = { R.string.setting_wrong_old_password_toast, R.string.setting_new_password_null, R.string.setting_wrong_password_toast,
				R.string.setting_input_ok_toast };
		for (int i = 0; i < refused.length; i++) {
			press(pin(basic, refused[i][0], refused[i][1], refused[i][2]), BUTTON_POSITIVE);
			assertEquals(basic.getString(why[i]), ShadowToast.getTextOfLatestToast());
		}
		ShadowToast.reset();
		// Cancel with valid input shows no toast and sends nothing; the empty frames(2057) check
		// below proves it.
		press(pin(basic, "0000", "4321", "4321"), BUTTON_NEGATIVE);
		for (int toast : why)
			assertFalse(ShadowToast.showedToast(basic.getString(toast)));
		assertTrue(AppRun.box.frames(2057).isEmpty());
		press(pin(basic, "0000", "4321", "4321"), BUTTON_POSITIVE);
		assertEquals(basic.getString(R.string.setting_input_ok_toast), ShadowToast.getTextOfLatestToast());
		// Success is confirmed by waiting until the stub's btPin reads the new PIN.
		AppRun.waitFor(() -> "4321".equals(AppRun.box.btPin));
		// the box is disconnected while the dialog is open: nothing is sent nor said to be set
		d = pin(basic, "4321", "5678", "5678");
		shadowOf(main).clickMenuItem(R.id.disconnect);
		AppRun.waitFor(() -> !AppRun.service.isGMateConnected());
		ShadowToast.reset();
		press(d, BUTTON_POSITIVE);
		for (int toast : why)
			assertFalse(ShadowToast.showedToast(basic.getString(toast)));
		// Only the earlier successful change is on record, so the press while disconnected sent
		// nothing to the box.
		assertEquals(1, AppRun.box.frames(2057).size());
	}

	@Test
	public void chimesFollowTheVoiceSwitches() throws Exception {
		// Counts the sounds the app prepares: the provider is called once per media source, and
		// each is given a length of 500 ms.
		AtomicInteger chimes = new AtomicInteger();
		AppRun.stage(true);
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			chimes.incrementAndGet();
			return new ShadowMediaPlayer.MediaInfo(500, 0);
		});
		SimoMate main = AppRun.launch();
		AppRun.waitFor(() -> AppRun.service.isGMateConnected() && AppRun.box.sn.equals(AppRun.service.getPortManager().mGMate.getmSN()));
		assertEquals(1, chimes.get()); // both on at first
		SimoSettingsVoice voice = open(R.string.setting_voice_key, SimoSettingsVoice.class);
		tap(voice, R.string.setting_simoringer_disconnect);
		// tap() toggles the box. The default passed here is true, so reading false proves the tap
		// stored the change.
		assertFalse(prefs().getBoolean(voice.getString(R.string.setting_simoringer_disconnect), true));
		shadowOf(main).clickMenuItem(R.id.disconnect);
		AppRun.waitFor(() -> sent(SimoMateService.GMATE_DISCONNECT) == 1);
		// The disconnect chime is now off, so the count stays at one.
		assertEquals(1, chimes.get());
		tap(voice, R.string.setting_simoringer_sucess);
		// After these two taps the success chime is off and the disconnect chime is on again.
		tap(voice, R.string.setting_simoringer_disconnect);
		connectFromMenu(main);
		AppRun.waitFor(() -> AppRun.box.frames(8259).size() == 2); // the second handshake asked the SN
		// The reconnect makes no sound, since the success chime is now off.
		assertEquals(1, chimes.get());
		shadowOf(main).clickMenuItem(R.id.disconnect);
		AppRun.waitFor(() -> sent(SimoMateService.GMATE_DISCONNECT) == 2);
		// The disconnect chime plays again, which gives the second sound.
		assertEquals(2, chimes.get());
	}

	/** Sends AMR frames of call audio from the box, 20 ms apart, and returns the energy of what was played of the last ten. */
	private static double play(byte[][] amr, int from, int to, ByteArrayOutputStream played) throws Exception {
		// Bytes already in played belong to earlier batches; start marks where this batch begins.
		int start = played.size();
		for (int f = from; f < to; f++) {
			AppRun.box.audio(amr[f]);
			Thread.sleep(20);
		}
		// Each AMR frame decodes to 160 16-bit samples, or 320 bytes, so a batch of 20 frames
		// waits for 6400 new bytes.
		AppRun.waitFor(() -> played.size() >= start + (to - from) * 320);
		byte[] b;
		// The listener may write while this runs, and both sides lock played, so the copy is taken
		// under the lock.
		synchronized (played) {
			b = played.toByteArray();
		}
		double e = 0;
		// Only the last ten frames are measured; with 20 frames, that is bytes start + 3200 to
		// start + 6400, or 1600 samples. Samples are little-endian: the low byte is masked to
		// 0..255 and the high byte keeps the sign, and the squares are summed.
		for (int i = start + (to - from - 10) * 320; i < start + (to - from) * 320; i += 2)
			e += Math.pow((short) ((b[i] & 0xff) | (b[i + 1] << 8)), 2);
		return e;
	}

	@Test
	public void audioModeAndVolume() throws Exception {
		byte[][] amr = new byte[40][14]; // a 1 kHz tone, as the box sends it
		byte[] pcm = new byte[320];
		AmrnbEncoder encoder = new AmrnbEncoder(AmrnbEncoder.AMRNB_MODE_515);
		for (int f = 0; f < amr.length; f++) {
			for (int i = 0; i < 160; i++) {
				// Each sample advances the phase by pi/4, so one cycle takes 8 samples. At 160
				// samples per 20 ms (8000 per second) that gives 1000 Hz. Using f * 160 + i keeps
				// the phase continuous across frames.
				short v = (short) (6000 * Math.sin(Math.PI * (f * 160 + i) / 4));
				pcm[2 * i] = (byte) v;
				pcm[2 * i + 1] = (byte) (v >> 8);
			}
			// Each 320-byte frame of PCM is encoded into that frame's 14-byte buffer.
			encoder.Encode(pcm, 0, amr[f], 0);
		}
		encoder.close();
		ByteArrayOutputStream played = new ByteArrayOutputStream();
		// Every buffer the app writes to an AudioTrack is appended, so played holds the call audio
		// in order.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			synchronized (played) {
				played.write(data, 0, data.length);
			}
		});
		ready();
		AudioManager am = (AudioManager) AppRun.app().getSystemService(Context.AUDIO_SERVICE);
		SimoSettingsAudio audio = open(R.string.setting_audio_key, SimoSettingsAudio.class);
		tap(audio, R.string.setting_audio_mode_key);
		// The audio-mode switch is stored under "audio_key".
		assertTrue(prefs().getBoolean("audio_key", false));
		assertEquals(AudioManager.MODE_NORMAL, am.getMode()); // kept for the call
		AppRun.box.push(PortManager.SERVICE_CALL, 776, null); // call audio starts
		AppRun.waitFor(() -> am.getMode() == AudioManager.MODE_IN_CALL);
		double quiet = play(amr, 0, 20, played);
		AlertDialog d = dialog(audio, R.string.setting_audio_volume_key);
		SeekBar bar = (SeekBar) d.findViewById(R.id.seek_sound);
		// The volume bar starts at 0.
		assertEquals(0, bar.getProgress());
		bar.setProgress(15);
		press(d, BUTTON_POSITIVE);
		// A progress of 15 is stored as 10, the gain the ratio check below relies on.
		assertEquals(10, prefs().getInt(audio.getString(R.string.setting_audio_volume_key), 0));
		double loud = play(amr, 20, 40, played);
		// Gain 10 doubles the amplitude, (10 + 10) / 10, so the energy rises about four times. The
		// accepted range of 3 to 5 leaves room around 4 for the lossy codec.
		assertTrue("gain 10 gives " + loud / quiet, loud / quiet > 3 && loud / quiet < 5); // (10 + 10) / 10 times the amplitude
		tap(audio, R.string.setting_audio_mode_key); // during a call it applies at once
		assertEquals(AudioManager.MODE_NORMAL, am.getMode());
		AppRun.box.push(PortManager.SERVICE_CALL, 777, null); // call audio ends
	}

	@Test
	public void vibrationShownAndSetWhenTheBoxHasAVibrator() throws Exception {
		ready();
		SimoSettingsMenu menu = Robolectric.buildActivity(SimoSettingsMenu.class).setup().get();
		String key = menu.getString(R.string.setting_vibration_key);
		// Until the box reports a vibrator, the menu has no vibration item.
		assertNull(menu.findPreference(key));
		AppRun.box.vibrator = true;
		AppRun.box.push(PortManager.SERVICE_MMI, 599, new byte[] { 1 }); // the box reports a vibrator
		AppRun.waitFor(() -> menu.findPreference(key) != null);
		tap(menu, R.string.setting_vibration_key);
		SimoSettingsVibration vibration = AppRun.next(SimoSettingsVibration.class);
		int[] keys = { R.string.setting_vibration_call_key, R.string.setting_vibration_connnected_key,
				R.string.setting_vibration_disconnected_key, R.string.setting_vibration_sms_key, R.string.setting_vibration_status_key };
		// This local array is named box; the stub is always written in full as AppRun.box.
		CheckBoxPreference[] box = new CheckBoxPreference[keys.length];
		for (int i = 0; i < keys.length; i++)
			box[i] = (CheckBoxPreference) vibration.findPreference(vibration.getString(keys[i]));
		// All five boxes are checked once the box's settings have arrived.
		AppRun.waitFor(() -> box[0].isChecked() && box[1].isChecked() && box[2].isChecked() && box[3].isChecked() && box[4].isChecked());
		tap(vibration, keys[0]);
		// Unchecking the call box sends 1 for it and 0 for the other three, so here 1 goes with an
		// unchecked box.
		AppRun.waitFor(() -> Arrays.equals(new int[] { 1, 0, 0, 0 }, AppRun.box.vibration));
		AppRun.box.push(PortManager.SERVICE_MMI, 593, new byte[] { 0, 1, 0, 1 }); // set on the box itself
		// The same rule is read back: the box's 0, 1, 0, 1 leaves boxes 0 and 2 checked and boxes
		// 1 and 3 unchecked. The fifth box has no place among the four values.
		AppRun.waitFor(() -> box[0].isChecked() && !box[1].isChecked() && box[2].isChecked() && !box[3].isChecked());
		tap(vibration, keys[4]);
		AppRun.waitFor(() -> !AppRun.box.frames(595).isEmpty()); // a try of the vibrator
	}

	@Test
	public void networkSettingsWithoutRoot() throws Exception {
		// the GPRS switch needs a root shell: on this machine it refuses before anything could run one
		assumeFalse(new File("/system/bin/su").exists() || new File("/system/xbin/su").exists());
		Robolectric.buildActivity(SimoSettingsNetwork.class).create(); // no service yet: it hands over to the start screen, its receiver still set
		assertEquals(SimoStartupView.class.getName(), shadowOf(AppRun.app()).getNextStartedActivity().getComponent().getClassName());
		SimoMate main = ready();
		SimoSettingsNetwork net = open(R.string.setting_network_key, SimoSettingsNetwork.class);
		tap(net, R.string.gprs); // no APN is saved yet either, so it would not dial even with root
		assertEquals(net.getString(R.string.no_root), ShadowToast.getTextOfLatestToast());
		// The refusal leaves the box unchecked and stores false; the default of true passed to
		// getBoolean shows the value was really written.
		assertFalse(((CheckBoxPreference) net.findPreference(net.getString(R.string.gprs))).isChecked());
		assertFalse(prefs().getBoolean(net.getString(R.string.key_gprs_swith), true));
		// the APN dialog: checked, kept open on a refusal, saved and sent
		AlertDialog d = dialog(net, R.string.vpn_setting);
		press(d, BUTTON_POSITIVE);
		// OK with an empty name shows a toast and leaves the dialog open, so the same dialog is
		// filled in and pressed again.
		assertEquals(net.getString(R.string.null_apnname), ShadowToast.getTextOfLatestToast());
		type(d, R.id.ed_vpn_name, "internet");
		((CheckBox) d.findViewById(R.id.cb_secure_auth)).setChecked(true);
		type(d, R.id.ed_vpn_username, "u");
		type(d, R.id.ed_vpn_password, "p");
		((CheckBox) d.findViewById(R.id.cb_proxy_switch)).setChecked(true);
		int[] ip = { R.id.ed_proxy_ip01, R.id.ed_proxy_ip02, R.id.ed_proxy_ip03, R.id.ed_proxy_ip04 };
		for (int i = 0; i < 4; i++)
			type(d, ip[i], i == 0 ? "10" : i == 3 ? "1" : "0");
		// 70000 is above the largest TCP port, 65535, and is refused; 8080 is accepted next.
		type(d, R.id.ed_proxy_port, "70000");
		press(d, BUTTON_POSITIVE);
		assertEquals(net.getString(R.string.proxy_server_port_beyond), ShadowToast.getTextOfLatestToast());
		type(d, R.id.ed_proxy_port, "8080");
		press(d, BUTTON_POSITIVE);
		byte[] apn = { 8, 'i', 'n', 't', 'e', 'r', 'n', 'e', 't', 1, 1, 'u', 1, 'p', 4, 0, 0, 0, 0, 0x1f, (byte) 0x90, 4, 10, 0, 0, 1, 1, 'u', 1, 'p' };
		// The whole frame is compared byte for byte with the table above. The name, credentials
		// and proxy typed in must all appear in it.
		assertArrayEquals(apn, AppRun.box.await(1553));
		assertEquals("internet", prefs().getString("apn_name", ""));
		assertEquals("10.0.0.1", prefs().getString("apn_proxy_ip", ""));
		AppRun.box.requestApn(); // the box asks: answered from the saved settings
		// The box's request is answered with the same bytes, so the reply is built from the saved
		// preferences.
		assertArrayEquals(apn, AppRun.box.await(1551));
		// the units, and clearing the counters on the main tab
		AppRun.box.dataCounters(2048, 4096);
		// With the default unit, 2048 bytes shows as "2.00 KB".
		AppRun.waitFor(() -> "2.00 KB".equals(text(main, R.id.send_data)));
		choose(net, R.string.setting_gprsunit_key, 0);
		// Entry 0 is stored as 1, because list positions and stored unit values differ.
		assertEquals(1, prefs().getInt("com.solbevia.gprs_data_unit", 0));
		assertEquals("B", summary(net, R.string.setting_gprsunit_key));
		AppRun.waitFor(() -> "2048 B".equals(text(main, R.id.send_data)) && "4096 B".equals(text(main, R.id.rev_data)));
		press(dialog(net, R.string.setting_clear_gprs_key), BUTTON_POSITIVE);
		AppRun.waitFor(() -> "0 B".equals(text(main, R.id.send_data)) && "0 B".equals(text(main, R.id.rev_data)));
		// the state line follows SimoNetwork's broadcasts; the tunnel itself needs root, so its states are set as SimoNetwork sets them
		Method state = SimoNetwork.class.getDeclaredMethod("setConState", int.class);
		state.setAccessible(true);
		// line[0] is a placeholder, so each state s from 1 to 3 indexes its own string.
		int[] line = { 0, R.string.connectingGprs, R.string.notify_connected, R.string.gprs_alert_msg };
		for (int s = 1; s <= 3; s++) {
			state.invoke(AppRun.service.mSimoNetwork, s);
			// The state change is broadcast, and idling delivers it before the summary is read.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(net.getString(line[s]), summary(net, R.string.gprs));
		}
		assertTrue(AppRun.box.frames(1547).isEmpty()); // the box was never asked to dial
	}

	@Test
	public void aboutShowsTheVersionsAddressSnAndTunnelIp() throws Exception {
		ready();
		assertEquals(AppRun.BOX_ADDRESS, prefs().getString("bluetooth_01", "")); // the recent list, after the reconnect on start
		SimoSettingsMenu menu = Robolectric.buildActivity(SimoSettingsMenu.class).setup().get();
		AlertDialog d = dialog(menu, R.string.setting_gmate_about_key);
		assertEquals(menu.getString(R.string.skyroam_version), text(d, R.id.skyroam_version));
		assertEquals(AppRun.box.version, text(d, R.id.imate_version));
		assertEquals(AppRun.box.address, text(d, R.id.bluetooth_address));
		assertEquals(AppRun.box.sn, text(d, R.id.gmate_sn));
		// With the tunnel off, the local IP row is hidden.
		assertEquals(View.GONE, d.findViewById(R.id.tv_local_ip).getVisibility());
		press(d, BUTTON_POSITIVE);
		// the tunnel up: it needs root, which this machine lacks, so its state is set as a rooted phone would leave it
		prefs().edit().putBoolean(menu.getString(R.string.key_gprs_swith), true).commit();
		AppRun.service.mSimoNetwork.mlocalIp = AppRun.box.ip;
		d = dialog(menu, R.string.setting_gmate_about_key);
		// The IP row shows only when the switch is on and a local IP is set.
		assertEquals(View.VISIBLE, d.findViewById(R.id.tv_local_ip).getVisibility());
		assertEquals(AppRun.box.ip, text(d, R.id.tv_local_ip));
	}
}
