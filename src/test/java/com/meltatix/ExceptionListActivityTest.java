/*
 * Runs the exception list under Robolectric with two fake launchable apps. The list is opened the
 * way a user reaches it, from the settings screen's button. The test checks that a checked app is
 * saved, shown again after reopening, and removed once unchecked.
 */
package com.meltatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExceptionListActivityTest {

	/**
	 * Both apps answer the launcher intent the activity queries; nonLocalizedLabel makes loadLabel
	 * return "com.one app" and "com.two app", the captions box() searches for.
	 */
	@Before
	public void installTwoApps() {
		for (String name : new String[] {"com.one", "com.two"}) {
			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = name;
			info.activityInfo.name = name + ".Main";
			info.nonLocalizedLabel = name + " app";
			shadowOf(AppFiles.context().getPackageManager()).addResolveInfoForIntent(
					new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
		}
	}

	/** Opens the list from the settings screen's button. */
	static ExceptionListActivity open() {
		ISeeYou_LiteActivity settings = ISeeYou_LiteActivityTest.start();
		settings.btnExceptions1.performClick();
		// The list is built from the intent the button fired, so it starts exactly as the settings
		// screen asked.
		Intent intent = shadowOf(settings).getNextStartedActivity();
		return Robolectric.buildActivity(ExceptionListActivity.class, intent).setup().get();
	}

	static CheckBox box(ExceptionListActivity activity, String label) {
		ListAdapter adapter = activity.getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is built fresh with no convertView, so the returned box carries a listener
			// bound to that row's package, and setChecked on it updates the activity's set.
			android.view.View row = adapter.getView(i, null, activity.getListView());
			if (((TextView) row.findViewById(R.id.itemCaption)).getText().toString().equals(label))
				return (CheckBox) row.findViewById(R.id.itemCheckBox);
		}
		throw new AssertionError("no row " + label);
	}

	@Test
	public void checkedAppsAreSavedAndShownAgain() throws Exception {
		ExceptionListActivity activity = open();
		box(activity, "com.two app").setChecked(true);
		activity.findViewById(R.id.btnOK).performClick();
		assertTrue(activity.isFinishing());
		// Only com.two is checked, so the file holds that one name with its trailing newline.
		assertEquals("com.two\n", AppFiles.read("Exceptions"));

		// A new activity reads the file again, so the checked state shown comes from disk, not
		// from the first instance.
		activity = open();
		assertTrue(box(activity, "com.two app").isChecked());
		assertFalse(box(activity, "com.one app").isChecked());
		box(activity, "com.two app").setChecked(false);
		activity.findViewById(R.id.btnOK).performClick();
		// Unchecking empties the set, so the file is rewritten empty rather than left holding
		// com.two.
		assertEquals("", AppFiles.read("Exceptions"));
	}
}
