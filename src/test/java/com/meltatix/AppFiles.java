/*
 * Gives tests the Robolectric application and moves UTF-8 text in and out of its private files, so
 * tests can seed "Settings" or "Exceptions" and check what the app wrote.
 */
package com.meltatix;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.robolectric.RuntimeEnvironment;

/** Reads and writes the app's private files in tests. */
class AppFiles {
	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * MODE_PRIVATE replaces any earlier contents.
	 */
	static void write(String name, String text) throws IOException {
		FileOutputStream out = context().openFileOutput(name, Context.MODE_PRIVATE);
		out.write(text.getBytes(StandardCharsets.UTF_8));
		out.close();
	}

	/**
	 * Reads the file by its path and throws when it does not exist.
	 */
	static String read(String name) throws IOException {
		return new String(Files.readAllBytes(context().getFileStreamPath(name).toPath()), StandardCharsets.UTF_8);
	}
}
