package com.mibeza.dictionary;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.widget.RadioButton;

import dictserver.DictionaryServer;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The host's part of a device for the tests: storage state and free space, the stand-in download
 * server, and an install run through the install screen as a user does it.
 */
class TestDevice {
	static final String MEMORY_PATH = "/data/data/com.mibeza.dictionary.engexpldict.free/databases";

	/** Mounts the card and gives both places the given number of free 4 KiB blocks. */
	static void storage(int freeBlocks) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, freeBlocks, freeBlocks);
		ShadowStatFs.registerStats(Environment.getRootDirectory(), 100000, freeBlocks, freeBlocks);
	}

	/** Presses Install and waits for the download; the install screen is left as the task left it. */
	static void pressInstall(DBCopyActivity activity, int radioButtonId) throws Exception {
		((RadioButton) activity.findViewById(radioButtonId)).setChecked(true);
		activity.findViewById(R.id.dbc_buttonInstall).performClick();
		Object task = activity.cdt;
		((AsyncTask<?, ?, ?>) task).get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Installs the sample dictionary to the card and gives the intent that opens the main screen. */
	static Intent install() throws Exception {
		storage(1000);
		DictionaryServer.start();
		DBCopyActivity activity = Robolectric.buildActivity(DBCopyActivity.class).setup().get();
		pressInstall(activity, R.id.dbc_cardRadioButton);
		Intent main = shadowOf(activity).getNextStartedActivity();
		assertNotNull(main);
		return main;
	}

	static void removeFromMemory() {
		for (String name : new String[] { "dict.db", "dict.db.zip", "fav.db" })
			new File(MEMORY_PATH, name).delete();
		new File(MEMORY_PATH).delete();
		new File(MEMORY_PATH).getParentFile().delete();
	}
}
