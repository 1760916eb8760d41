/*
 * Prepares and drives one app run for the tests by keeping the run's pieces in static fields.
 * stage puts the GMateBox, Contacts and the servers in place, launch builds SimoStartupView, the
 * service it starts and then SimoMate, and waitFor polls the app's own threads while draining the
 * main looper. A test calls stage before launch (or connected, which does both), because launch
 * powers the box that stage installed and replaces the service's network with NoRootNetwork. The
 * static fields outlive a test, so stage first shuts down what the previous run left running
 * before it installs new servers and a new box.
 */
package com.solbevia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.solbevia.simomate.R;
import com.solbevia.simomate.SimoMate;
import com.solbevia.simomate.SimoMateService;
import com.solbevia.simomate.SimoStartupView;
import com.solbevia.stubs.ContactsStub;
import com.solbevia.stubs.GMateBox;
import com.solbevia.stubs.NoRootNetwork;
import com.solbevia.stubs.ServersStub;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * The host's part of a run, shared by the job tests: the stand-ins in place (the box paired, Contacts,
 * the update and serial-check servers, no root shell), the app started from its launcher with what it starts built,
 * and waiting on the app's own threads while the main looper runs.
 */
public final class AppRun {
	/**
	 * One address serves as the box's Bluetooth address, as the saved pairing that makes the
	 * service reconnect, and as the entry a test picks from the device list.
	 */
	public static final String BOX_ADDRESS = "00:11:22:33:44:55";
	/** An IMSI with the allowed country code (466 at digits 2 to 4) that the serial check leaves callable. */
	public static final String IMSI_466 = "046692123456789";
	/**
	 * Set by stage and read by tests after launch; because it is static it still holds the
	 * previous test's box until stage replaces it.
	 */
	public static GMateBox box;
	public static ServersStub servers;
	/**
	 * Assigned by launch; stage reads the previous value to stop that service's reconnect timer
	 * before a new run begins.
	 */
	public static SimoMateService service;

	private AppRun() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The stand-ins; with saved, the box's address is stored as after a first pairing, so the service reconnects. */
	/** The broadcasts sent so far, copied: the app's threads may still be adding to Robolectric's list. */
	public static List<Intent> broadcasts() {
		return new ArrayList<Intent>(shadowOf(app()).getBroadcastIntents());
	}

	/**
	 * The order matters: the old service's reconnects end and the old servers stop before new ones
	 * are installed, so nothing from the previous test reaches this run's box or ports.
	 */
	public static GMateBox stage(boolean saved) throws Exception {
		// Every MediaPlayer source reports a 500 ms duration with no preparation delay, so the
		// service's chime players can prepare and play.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0)); // the chimes
		ContactsStub.install();
		if (service != null)
			endReconnects(service);
		if (servers != null)
			servers.stop();
		servers = ServersStub.install();
		box = GMateBox.install("GMate", BOX_ADDRESS);
		// commit writes synchronously, so the service finds the address when launch creates it.
		if (saved)
			app().getSharedPreferences(app().getString(R.string.setting_preference_name), 0).edit()
					.putString(app().getString(R.string.setting_btconnected_address), BOX_ADDRESS).commit();
		return box;
	}

	/**
	 * Ends the last run's reconnects, as the end of its process would: a dial under way finishes on the last box,
	 * and no later one reaches the next run's box, which serves one link at a time.
	 */
	private static void endReconnects(SimoMateService last) throws InterruptedException {
		// The previous service's private reconnect Timer, read by reflection; null means its
		// onDestroy already ran.
		Timer reconnect = ReflectionHelpers.getField(last, "mReconnectGMate");
		if (reconnect == null) // destroyed already
			return;
		ReflectionHelpers.setField(last, "mReconnectGMate", null); // as onDestroy leaves it: no new reconnect starts
		CountDownLatch done = new CountDownLatch(1);
		// A Timer runs its tasks one at a time, so this no-op task runs only after any reconnect
		// already in progress has returned; after that, cancel stops the Timer thread.
		reconnect.schedule(new TimerTask() {
			@Override
			public void run() {
				done.countDown();
			}
		}, 0);
		done.await();
		reconnect.cancel();
	}

	/** Launches SimoStartupView as the launcher does, then builds what it starts: the service, then SimoMate. */
	public static SimoMate launch() throws Exception {
		// The box stays off while the service is built and its network is swapped at the next
		// steps, and is powered on only once SimoMate exists.
		if (box != null) // here the link is quicker than the service's start-up: the box answers once the app is up
			box.power(false);
		Robolectric.buildActivity(SimoStartupView.class, new Intent(Intent.ACTION_MAIN)).setup();
		// SimoStartupView starts the service, possibly from another thread, so the test polls
		// until the request shows up.
		waitFor(() -> shadowOf(app()).peekNextStartedService() != null);
		Intent started = shadowOf(app()).getNextStartedService();
		// Start flags 0 and start id 1, as for a first start.
		service = Robolectric.buildService(SimoMateService.class, started).create().startCommand(0, 1).get();
		service.mSimoNetwork = new NoRootNetwork(service); // no root shell nor tun device in a run
		SimoMate main = next(SimoMate.class);
		if (box != null)
			box.power(true);
		return main;
	}

	/** Builds the activity that the app started last, as the host would, once it has been started. */
	public static <T extends Activity> T next(Class<T> type) throws Exception {
		return started(type).get();
	}

	/** As next, with the activity's controller, for a run that plays the host's later part (destroy once finished). */
	public static <T extends Activity> ActivityController<T> started(Class<T> type) throws Exception {
		// Waits only while the head of the started-activity queue is of another type or empty; if
		// a different activity stays at the head, waitFor fails after its timeout.
		waitFor(() -> {
			Intent i = shadowOf(app()).peekNextStartedActivity();
			return i != null && type.getName().equals(i.getComponent().getClassName());
		});
		return Robolectric.buildActivity(type, shadowOf(app()).getNextStartedActivity()).setup();
	}

	/** Builds the content activity of SimoMate's tab with this label, from the intent SimoMate gives it, as the host would. */
	public static <T extends Activity> T tab(SimoMate main, int label, Class<T> type) {
		// The tab is found by its tag, which is the label's string, and its content intent is what
		// the host would launch inside the tab.
		Intent content = shadowOf(shadowOf(main.getTabHost()).getSpecByTag(main.getString(label))).getContentAsIntent();
		return Robolectric.buildActivity(type, content).setup().get();
	}

	/** Waits up to ten seconds for the app's threads, running the main looper meanwhile. */
	public static void waitFor(Callable<Boolean> done) throws Exception {
		// At most 200 rounds of one looper idle plus a 50 ms sleep, which is about 10 s; the loop
		// stops as soon as the condition holds.
		for (int i = 0; i < 200 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// One last idle so that main-thread work queued by the final poll runs; the assertion then
		// fails the test if the condition never became true.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(done.call());
	}

	/** Launches the app with the box saved and waits for the handshake (the box's SN known). */
	public static SimoMate connected() throws Exception {
		stage(true);
		return launchConnected();
	}

	/** Launches the app on the box staged already and waits for the handshake. */
	public static SimoMate launchConnected() throws Exception {
		SimoMate main = launch();
		// The handshake is complete once the SN that PortManager's GMate stores matches the box's
		// own sn.
		waitFor(() -> service.isGMateConnected() && box.sn.equals(service.getPortManager().mGMate.getmSN()));
		return main;
	}
}
