/*
 * Robolectric tests of the app's entry path. The launcher activity pmw_main_popup finishes right
 * after starting ccc71.newpmw.pmw_main, the toolbox, whose buttons are shown only after the
 * background init has probed the device. Each toolbox button then starts its screen, and the ones
 * with tabs pass the tab in an int extra. The ad frame is attached while the toolbox is resumed
 * and removed on pause. waitForInit and next are shared helpers that pmw_monitor_test also uses.
 */
package ccc71.pmw.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import ccc71.newpmw.R;
import ccc71.pmw.data.pmw_command_runner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Launch, the toolbox grid and ads, from the launcher entry.
 */
@RunWith(RobolectricTestRunner.class)
public class pmw_main_test {

	/**
	 * Polls pmw_init.initialized every 50 ms, idling the main looper each time so init's posted
	 * work runs. It gives up silently after 20 s and leaves the following assertions to fail.
	 */
	static void waitForInit() {
		long end = System.currentTimeMillis() + 20000;
		while (!pmw_init.initialized && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(50); } catch (InterruptedException e) {}
		}
		// A final idle after the flag is set runs the UI updates that init posted last.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Consumes the oldest recorded activity start, so successive calls return successive starts,
	 * or null once none are left.
	 */
	static Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void launcher_hands_over_to_the_toolbox_which_shows_the_probed_buttons() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity popup = Robolectric.buildActivity(pmw_main_popup.class, launch).create().get();
		// The popup only hands over to the toolbox: it is already finishing after create.
		assertTrue(popup.isFinishing());
		Intent main = next();
		assertEquals("ccc71.newpmw.pmw_main", main.getComponent().getClassName());

		Activity toolbox = Robolectric.buildActivity(ccc71.newpmw.pmw_main.class, main).setup().get();
		waitForInit();
		// The root probe must succeed, since the three buttons checked below are shown depending
		// on what init found.
		assertTrue(pmw_command_runner.root_available);
		for (int id : new int[] { R.id.button_sysctl, R.id.button_times, R.id.button_voltage })
			assertEquals(View.VISIBLE, toolbox.findViewById(id).getVisibility());
	}

	@Test
	public void each_toolbox_button_opens_its_screen() {
		Activity toolbox = Robolectric.buildActivity(ccc71.newpmw.pmw_main.class).setup().get();
		waitForInit();
		// Each row holds a button id, the class it must start, the extra key or null, and the
		// expected tab value.
		Object[][] buttons = {
			{ R.id.button_tm, "ccc71.newpmw.pmw_monitor", null, 0 },
			{ R.id.button_cpu, "ccc71.newpmw.pmw_tweaks", "ccc71.pmw.tweak_id", 2 },
			{ R.id.button_sysctl, "ccc71.newpmw.pmw_tweaks", "ccc71.pmw.tweak_id", 1 },
			{ R.id.button_voltage, "ccc71.newpmw.pmw_tweaks", "ccc71.pmw.tweak_id", 4 },
			{ R.id.button_sd, "ccc71.newpmw.pmw_tweaks", "ccc71.pmw.tweak_id", 5 },
			{ R.id.button_user, "ccc71.newpmw.pmw_apps", "ccc71.pmw.app_id", 3 },
			{ R.id.button_backups, "ccc71.newpmw.pmw_apps", "ccc71.pmw.app_id", 5 },
			{ R.id.button_analyzer, "ccc71.newpmw.pmw_analyzer", null, 0 },
			{ R.id.button_logs, "ccc71.newpmw.pmw_logcat", null, 0 },
			{ R.id.button_terminal, "ccc71.newpmw.pmw_terminal", null, 0 },
			{ R.id.button_settings, "ccc71.pmw.lib.pmw_settings", null, 0 },
		};
		for (Object[] b : buttons) {
			toolbox.findViewById((Integer) b[0]).performClick();
			// Each click's start is consumed here, so no row sees an intent left by an earlier
			// one.
			Intent started = next();
			assertEquals(b[1], started.getComponent().getClassName());
			// Only the tabbed screens are checked for their extra; the -1 default shows an extra
			// that is missing.
			if (b[2] != null)
				assertEquals(b[3], started.getIntExtra((String) b[2], -1));
		}
	}

	@Test
	public void ad_frame_is_attached_on_resume_removed_on_pause_and_opens_the_store() {
		// The controller is kept so the test can pause the same activity later.
		ActivityController<ccc71.newpmw.pmw_main> c = Robolectric.buildActivity(ccc71.newpmw.pmw_main.class).setup();
		Activity toolbox = c.get();
		assertNotNull(toolbox.findViewById(R.id.adView));
		FrameLayout frame = (FrameLayout) toolbox.findViewById(R.id.frameLayout);
		// The frame's first child is the ad's click target; it must start a view intent for the
		// store.
		frame.getChildAt(0).performClick();
		Intent store = next();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=ccc71.pmw.pro", store.getDataString());
		// After pause the ad view is gone from the hierarchy.
		c.pause();
		assertNull(toolbox.findViewById(R.id.adView));
	}
}
