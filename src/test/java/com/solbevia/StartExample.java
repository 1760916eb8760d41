/*
 * Launches the app against a paired box whose first SIM is named "Office", waits until that name
 * appears on the main screen, and then saves the screen as a PNG and prints the title bar and main
 * tab. The empty @Implements classes replace Robolectric's tab shadows, so the real TabActivity,
 * TabHost and TabSpec code draws the tabs. Native graphics mode makes the Canvas draw real pixels
 * into the bitmap.
 */
package com.solbevia;

import static org.robolectric.Shadows.shadowOf;

import android.app.TabActivity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.solbevia.simomate.R;
import com.solbevia.simomate.SimoMate;
import com.solbevia.stubs.GMateBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start (not run by `mvn test`; see the README): the host's part only. It launches SimoStartupView
 * as the launcher does and builds what the app starts (SimoMateService, then SimoMate), with the box
 * stand-in paired before (its address saved, so the service reconnects on start), Contacts and the
 * servers in place; then it writes target/simomate-main.png and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { StartExample.RealTabActivity.class, StartExample.RealTabHost.class, StartExample.RealTabSpec.class })
public class StartExample {

	/** Robolectric's own TabActivity and TabHost shadows keep the tabs off the screen: these let the real ones run. */
	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
	}

	// With no @Implementation methods, the shadow lets every TabHost call reach the framework's
	// own code.
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	// An empty shadow for TabSpec, so the real indicator and content set-up runs too.
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Test
	public void start() throws Exception {
		// With the address saved, the service connects by itself, so no menu steps are needed
		// before the screenshot.
		GMateBox box = AppRun.stage(true);
		box.sims[0].name = "Office";
		box.sims[0].number = "0912345678";
		SimoMate main = AppRun.launch();
		// Waiting for the SIM name rather than just the link makes sure the SIM details have
		// reached the views before the screen is drawn.
		AppRun.waitFor(() -> AppRun.service.isGMateConnected() && "Office".equals(text(main, R.id.sim_name)));

		View screen = main.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; ARGB_8888 keeps full colour for the
		// PNG.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		File png = new File("target", "simomate-main.png");
		// Creates target if it is missing, since FileOutputStream does not create parent folders.
		png.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(png)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
		System.out.println("Title bar:  Bluetooth " + icon(main, R.id.title_bluetooth) + ", operator " + text(main, R.id.operator)
				+ ", signal " + icon(main, R.id.title_signal) + ", battery " + text(main, R.id.show_battery) + "%");
		// When the SIM panel (info) is not shown, the box state text is printed first, so the
		// output says why the SIM fields may be stale.
		System.out.println("Main tab:   " + (main.findViewById(R.id.info).isShown() ? "" : text(main, R.id.gmate_state) + " (SIM panel hidden) ")
				+ "SIM name " + text(main, R.id.sim_name) + ", SIM number " + text(main, R.id.sim_number));
	}

	static String text(SimoMate main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	static String icon(SimoMate main, int id) {
		// Turns an ImageView's drawable back into its resource entry name, such as bt_connected,
		// by way of the resource id the drawable was created from.
		return main.getResources().getResourceEntryName(shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId());
	}
}
