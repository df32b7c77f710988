/*
 * Lets the user pick which launchable apps count as exceptions for the service. onCreate loads the
 * saved package names into the checked set. It then fills the list from the package manager's
 * launcher activities. Each row's check box edits that set through its listener. The OK button
 * writes the whole set back and closes the screen.
 */
package com.meltatix;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashSet;
import java.util.Set;

/**
 * Lists the launchable apps with a check box each. OK saves the checked package names to the
 * private file "Exceptions", one a line; ISeeYouService_Lite pauses while one of them is in front.
 */
public class ExceptionListActivity extends ListActivity {
	/**
	 * Package names are the key, so duplicate lines in the file collapse to one; the order of
	 * lines written back follows HashSet iteration, not the list order.
	 */
	Set<String> checked = new HashSet<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exceptionlist);
		// readLines returns an empty list when the file is missing, so the first opening shows
		// every box unchecked.
		checked.addAll(ISeeYouService_Lite.readLines(this, "Exceptions"));
		final PackageManager pm = getPackageManager();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// Each ResolveInfo is one row, so an app with two launcher activities gets two rows that
		// share one package name and one entry in the set.
		setListAdapter(new ArrayAdapter<ResolveInfo>(this, R.layout.item, R.id.itemCaption, pm.queryIntentActivities(launcher, 0)) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// ArrayAdapter fills itemCaption with the item's toString(); the next line
				// overwrites it with the app's label.
				View row = super.getView(position, convertView, parent);
				final String name = getItem(position).activityInfo.packageName;
				((TextView) row.findViewById(R.id.itemCaption)).setText(getItem(position).loadLabel(pm));
				CheckBox box = (CheckBox) row.findViewById(R.id.itemCheckBox);
				// Rows are recycled, and a reused row still carries the previous row's listener;
				// clearing it first stops setChecked from adding or removing the previous row's
				// package.
				box.setOnCheckedChangeListener(null);
				// The box state is taken from the set, not from the view, because the view may
				// have belonged to another app.
				box.setChecked(checked.contains(name));
				box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked)
							checked.add(name);
						else
							checked.remove(name);
					}
				});
				return row;
			}
		});
		findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// MODE_PRIVATE replaces the file, so each save writes the full set, and an
					// empty set leaves an empty file; the service reads this file only in its
					// onCreate.
					OutputStreamWriter output = new OutputStreamWriter(openFileOutput("Exceptions", MODE_PRIVATE));
					for (String name : checked)
						output.write(name + "\n");
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// This runs after the try/catch, so the screen closes whether the save succeeded
				// or not.
				finish();
			}
		});
	}
}
