/*
 * Pushes each kind of status report from the stub box to a connected app and waits for the title
 * bar or a notification to show it. Battery, charging, the full report, a charge request,
 * over-temperature, signal, operator name and SIM removal run in that order on one connection.
 * Each step waits for its own effect, because the frames are handled asynchronously.
 */
package com.solbevia.simomate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solbevia.AppRun;
import com.solbevia.stack.port.PortManager;
import com.solbevia.stubs.GMateBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The box's status reports, each drawn in the main screen's title bar. */
@RunWith(RobolectricTestRunner.class)
public class BoxStatusTest {

	@Test
	public void boxReportsShowInTheTitleBar() throws Exception {
		SimoMate main = AppRun.connected();
		GMateBox box = AppRun.box;
		TextView percent = (TextView) main.findViewById(R.id.show_battery);
		ImageView battery = (ImageView) main.findViewById(R.id.title_battery);
		View charging = main.findViewById(R.id.title_charging);

		box.battery(35);
		// The percentage text shows the raw level reported by the box.
		AppRun.waitFor(() -> "35".equals(percent.getText().toString()));
		box.charging(true);
		// While charging, the percentage text is emptied and the charging icon shown.
		AppRun.waitFor(() -> charging.getVisibility() == View.VISIBLE && percent.getText().length() == 0);
		// The drawn battery bitmap's width is the bar's length; waiting for a different width
		// shows the charging animation is stepping.
		int width = ((BitmapDrawable) battery.getDrawable()).getBitmap().getWidth(); // the animation steps the bar
		AppRun.waitFor(() -> ((BitmapDrawable) battery.getDrawable()).getBitmap().getWidth() != width);
		box.push(PortManager.SERVICE_MMI, 551, null); // full
		// The full report ends charging: the icon hides and the last level, 35, comes back in the
		// text.
		AppRun.waitFor(() -> charging.getVisibility() == View.GONE && "35".equals(percent.getText().toString()));

		box.push(PortManager.SERVICE_MMI, 517, null); // charge request
		NotificationManager nm = (NotificationManager) AppRun.app().getSystemService(Context.NOTIFICATION_SERVICE);
		AppRun.waitFor(() -> shadowOf(nm).getNotification(SimoMateService.NOTIFICATION_ID_CHARGING) != null);
		Notification n = shadowOf(nm).getNotification(SimoMateService.NOTIFICATION_ID_CHARGING);
		// The charge-request notification must be set to vibrate through its defaults.
		assertTrue((n.defaults & Notification.DEFAULT_VIBRATE) != 0);

		box.push(PortManager.SERVICE_MMI, 571, new byte[] { 4 }); // battery too hot
		AppRun.waitFor(() -> main.getString(R.string.over_battery_temp).equals(ShadowToast.getTextOfLatestToast()));

		ImageView signal = (ImageView) main.findViewById(R.id.title_signal);
		box.signal(0, 50);
		// Signal level 50 on the first SIM must map to the signal_2 drawable.
		AppRun.waitFor(() -> shadowOf(signal.getDrawable()).getCreatedFromResId() == R.drawable.signal_2);
		byte[] op = "Other Net".getBytes();
		// The operator frame is built as two leading zero bytes, a 1, the name's length and then
		// the name's bytes, so "Other Net" makes a 13-byte frame.
		byte[] frame = new byte[4 + op.length];
		frame[2] = 1;
		frame[3] = (byte) op.length;
		System.arraycopy(op, 0, frame, 4, op.length);
		box.push(PortManager.SERVICE_MMI, 532, frame);
		TextView operator = (TextView) main.findViewById(R.id.operator);
		AppRun.waitFor(() -> "Other Net".equals(operator.getText().toString()));

		View noSim = main.findViewById(R.id.title_no_sim);
		// The no-SIM icon must start hidden, so the later wait proves the removal report showed
		// it.
		assertNotEquals(View.VISIBLE, noSim.getVisibility());
		box.simRemoved();
		AppRun.waitFor(() -> noSim.getVisibility() == View.VISIBLE);
		assertEquals(R.drawable.stat_sys_no_sim, shadowOf(((ImageView) noSim).getDrawable()).getCreatedFromResId());
	}
}
