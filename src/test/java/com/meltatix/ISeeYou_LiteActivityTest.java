/*
 * Tests the settings screen that stores the ten comma-separated fields of "Settings". The tests
 * cover defaults written on first start and stored fields shown on the screen. They also check
 * that a short file is replaced and that the service box starts and stops the service while
 * locking the other controls. The rest check that each spinner and option writes its own field at
 * once.
 */
package com.meltatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ISeeYou_LiteActivityTest {
	/**
	 * Matches the default array readSettings returns for a missing or short file.
	 */
	static final String DEFAULTS = "0,5000,10000,10000,1,0,1,0,0,1";

	static ISeeYou_LiteActivity start() {
		return Robolectric.buildActivity(ISeeYou_LiteActivity.class).setup().get();
	}

	static boolean checked(ISeeYou_LiteActivity activity, int id) {
		return ((CheckBox) activity.findViewById(id)).isChecked();
	}

	static String text(ISeeYou_LiteActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Checks that the screen shows the ten fields of settings. */
	static void assertShows(ISeeYou_LiteActivity activity, String settings) {
		// Fields 7 and 8 are spinner positions, and fields 1 to 3 are milliseconds shown as whole
		// seconds, e.g. 5000 gives "5". Fields 0, 4, 5, 6 and 9 map to check boxes, where "1"
		// means checked; a 0 in boxes marks a field without one.
		String[] fields = settings.split(",");
		assertEquals(Integer.parseInt(fields[7]), activity.cmbPortraitOrientation.getSelectedItemPosition());
		assertEquals(Integer.parseInt(fields[8]), activity.cmbLandscapeOrientation.getSelectedItemPosition());
		int[] seconds = {0, R.id.txtScanRate, R.id.txtPollingRate, R.id.txtScreenTimeoutBefore};
		for (int i = 1; i <= 3; i++)
			assertEquals(String.valueOf(Integer.parseInt(fields[i]) / 1000), text(activity, seconds[i]));
		int[] boxes = {R.id.btnStartBoot, 0, 0, 0, R.id.btnNotifications, R.id.chkKeepOn, R.id.chkSmartTimeout, 0, 0, R.id.chkPreventDimming};
		for (int i = 0; i < 10; i++)
			if (boxes[i] != 0)
				assertEquals("field " + i, fields[i].equals("1"), checked(activity, boxes[i]));
	}

	@Test
	public void firstStartWritesAndShowsTheDefaults() throws Exception {
		// The label shows the system timeout in seconds, 30000 ms as "30".
		Settings.System.putInt(AppFiles.context().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30000);
		ISeeYou_LiteActivity activity = start();
		assertEquals(DEFAULTS, AppFiles.read("Settings"));
		assertEquals("Screen timeout is set to 30 seconds", text(activity, R.id.lblScreenTimeout));
		// Four positions match the rotations openFrontCamera derives: 0, 90, 180 and 270 degrees.
		assertEquals(4, activity.cmbPortraitOrientation.getAdapter().getCount());
		assertShows(activity, DEFAULTS);
		assertFalse(checked(activity, R.id.btnServiceStatus));
		assertTrue(activity.cmbPortraitOrientation.isEnabled());
	}

	@Test
	public void storedFieldsAreShownAndAShortFileIsReplaced() throws Exception {
		AppFiles.write("Settings", "1,3000,4000,6000,0,1,0,2,3,0");
		assertShows(start(), "1,3000,4000,6000,0,1,0,2,3,0");

		// Three fields are fewer than ten, so starting the screen writes the defaults over the
		// file.
		AppFiles.write("Settings", "1,3000,4000");
		start();
		assertEquals(DEFAULTS, AppFiles.read("Settings"));
	}

	@Test
	public void serviceBoxStartsAndStopsTheService() {
		ISeeYou_LiteActivity activity = start();
		// Checking starts the service and disables the orientation spinner and exceptions button;
		// unchecking stops it with a toast, enables them again and starts nothing more.
		activity.btnStartService.setChecked(true);
		Intent started = shadowOf(activity).getNextStartedService();
		assertEquals(ISeeYouService_Lite.class.getName(), started.getComponent().getClassName());
		assertFalse(activity.cmbPortraitOrientation.isEnabled());
		assertFalse(activity.btnExceptions1.isEnabled());

		activity.btnStartService.setChecked(false);
		assertEquals(ISeeYouService_Lite.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
		assertEquals("ISeeYouService_Lite Stopped!", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.cmbPortraitOrientation.isEnabled());
		assertTrue(activity.btnExceptions1.isEnabled());
		assertNull(shadowOf(activity).getNextStartedService());
	}

	@Test
	public void spinnersStoreTheirPositions() throws Exception {
		ISeeYou_LiteActivity activity = start();
		activity.cmbPortraitOrientation.setSelection(1);
		activity.cmbLandscapeOrientation.setSelection(3);
		// Spinner selection listeners run through the looper, so it is idled before reading;
		// positions 1 and 3 land in fields 7 and 8.
		ShadowLooper.idleMainLooper();
		assertEquals("0,5000,10000,10000,1,0,1,1,3,1", AppFiles.read("Settings"));
	}

	@Test
	public void optionsWriteTheirFields() throws Exception {
		ISeeYou_LiteActivity activity = start();
		activity.btnStartBoot.setChecked(true);
		activity.txtScanRate.setText("2");
		activity.txtPollingRate.setText("3");
		activity.txtScreenTimeoutBefore.setText("4");
		activity.btnNotifications.setChecked(false);
		activity.chkKeepOn.setChecked(true);
		activity.chkSmartTimeout.setChecked(false);
		activity.chkPreventDimming.setChecked(false);
		// Each change is saved at once: seconds are multiplied by 1000, e.g. "2" gives 2000, and
		// boxes become "1" or "0".
		assertEquals("1,2000,3000,4000,0,1,0,0,0,0", AppFiles.read("Settings"));

		// Text that is not a number leaves the stored field unchanged.
		activity.txtScanRate.setText("x");
		assertEquals("1,2000,3000,4000,0,1,0,0,0,0", AppFiles.read("Settings"));
	}
}
