/*
 * Checks three jobs of the connected app on one box: a time change broadcast sends the phone's
 * clock to the box, the box's cell query is answered from the phone's subscriber id, and the box's
 * data counters appear on the main tab. Each step clears or awaits a specific frame so frames from
 * earlier steps do not match.
 */
package com.solbevia.simomate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.solbevia.AppRun;
import com.solbevia.stubs.GMateBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/** The box's clock follows the phone's, its cell query gets the phone's MCC and MNC, its data counters show on the main tab. */
@RunWith(RobolectricTestRunner.class)
public class ClockCellCountersTest {

	@Test
	public void clockCellQueryAndDataCounters() throws Exception {
		SimoMate main = AppRun.connected();
		GMateBox box = AppRun.box;

		// Clearing the box's frames keeps clock frames sent during the connection from passing for
		// the one caused by the broadcast.
		box.clear();
		AppRun.app().sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
		AppRun.waitFor(() -> !box.frames(2049).isEmpty());
		byte[] t = box.await(2049);
		Calendar sent = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		sent.clear();
		// The year is two big-endian bytes, and the month arrives 1-based while Calendar counts
		// from 0, hence t[2] - 1; the calendar is set in GMT.
		sent.set((t[0] & 0xff) << 8 | t[1] & 0xff, t[2] - 1, t[3], t[4], t[5], t[6]);
		// Two minutes of slack absorbs the time between sending the frame and checking it.
		assertTrue(Math.abs(sent.getTimeInMillis() - System.currentTimeMillis()) < 120000);

		TelephonyManager tm = (TelephonyManager) AppRun.app().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSubscriberId("466921234567890");
		box.queryCell();
		// The whole answer frame is compared, so it depends on the subscriber id set just before.
		assertArrayEquals(new byte[] { 0, 0, 1, (byte) 0xd2, 0, 0, 0, 92, 0, 0, 0, 0, 0, 0, 0, 0 }, box.await(0x022F));

		box.dataCounters(2048, 1536);
		TextView sentView = (TextView) main.findViewById(R.id.send_data);
		// Byte counts are shown in KB with two decimals: 2048 bytes give "2.00 KB" and 1536 give
		// "1.50 KB".
		AppRun.waitFor(() -> "2.00 KB".equals(sentView.getText().toString()));
		assertEquals("1.50 KB", ((TextView) main.findViewById(R.id.rev_data)).getText().toString());
	}
}
