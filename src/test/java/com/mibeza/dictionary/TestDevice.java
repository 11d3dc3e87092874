/*
 * Plays the device for the tests: storage sets free space in Robolectric's StatFs shadow, and
 * install presses Install only when the install screen has not already finished. search, tapRow
 * and openWord build on install to reach the main screen and then a word screen. The main looper
 * is idled after steps that post work, so the screens are current before a test checks them.
 */
package com.mibeza.dictionary;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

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

	/** Mounts the card and gives both places the given number of free 4 KiB blocks; the system partition is full. */
	static void storage(int freeBlocks) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The numbers are total, free and available blocks, so storage(1000) leaves 1000 × 4096 =
		// 4,096,000 bytes free.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, freeBlocks, freeBlocks);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, freeBlocks, freeBlocks);
		ShadowStatFs.registerStats(Environment.getRootDirectory(), 100000, 0, 0);
	}

	/** Presses Install and waits for the download; the install screen is left as the task left it. */
	static void pressInstall(DBCopyActivity activity, int radioButtonId) throws Exception {
		((RadioButton) activity.findViewById(radioButtonId)).setChecked(true);
		activity.findViewById(R.id.dbc_buttonInstall).performClick();
		// get waits for the background download, throwing TimeoutException after 20 seconds or
		// ExecutionException if the download failed.
		Object task = activity.cdt;
		((AsyncTask<?, ?, ?>) task).get(20, TimeUnit.SECONDS);
		// onPostExecute, and whatever it posts, run only once the main looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Installs the sample dictionary to the card if needed; gives the intent that opens the main screen. */
	static Intent install() throws Exception {
		return install(R.id.dbc_cardRadioButton);
	}

	/** Installs the sample dictionary to the chosen place if needed; gives the intent of the main screen. */
	static Intent install(int radioButtonId) throws Exception {
		storage(1000);
		DictionaryServer.start();
		DBCopyActivity activity = Robolectric.buildActivity(DBCopyActivity.class).setup().get();
		// Once installed, the launcher goes straight to the main screen.
		if (!activity.isFinishing())
			pressInstall(activity, radioButtonId);
		// Both paths leave the started intent here; if there is none, the assert fails the test.
		Intent main = shadowOf(activity).getNextStartedActivity();
		assertNotNull(main);
		return main;
	}

	/** The installed main screen with the text typed into its search box. */
	static MainActivity search(String text) throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, install()).setup().get();
		((EditText) main.findViewById(R.id.main_searchEdit)).setText(text);
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** Taps the row of the main screen's list that shows this headword; gives the intent it starts. */
	static Intent tapRow(Activity activity, int listId, String caseword) {
		ListView list = (ListView) activity.findViewById(listId);
		// Idling lets the rows be laid out, and only rows present as children are searched.
		shadowOf(Looper.getMainLooper()).idle();
		// The match is exact and case sensitive, each row must be a TextView, and the row's
		// position also serves as its id.
		for (int i = 0; i < list.getChildCount(); i++)
			if (((TextView) list.getChildAt(i)).getText().toString().equals(caseword))
				list.performItemClick(list.getChildAt(i), i, i);
		// With no match nothing is clicked, so this gives null unless an earlier start is still
		// pending.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Installs the dictionary and opens the word from the main screen, as a user does. */
	static WordActivity openWord(String caseword) throws Exception {
		Intent word = tapRow(search(caseword), R.id.main_listView, caseword);
		return Robolectric.buildActivity(WordActivity.class, word).setup().get();
	}

	/** The screen's options menu as the menu key shows it. */
	static Menu optionsMenu(Activity activity) {
		// A new menu is built on each call and filled by both callbacks, as the system would do,
		// so its items match the screen's current state.
		Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** Picks the item of the screen's options menu. */
	static void pickMenuItem(Activity activity, int id) {
		activity.onOptionsItemSelected(optionsMenu(activity).findItem(id));
	}

	static void removeFromMemory() {
		// A missing file only makes delete return false, and that result is not checked.
		for (String name : new String[] { "dict.db", "dict.db.zip", "fav.db" })
			new File(MEMORY_PATH, name).delete();
		// Folders are removed only when empty, so this folder and then its parent go only after
		// their files.
		new File(MEMORY_PATH).delete();
		new File(MEMORY_PATH).getParentFile().delete();
	}
}
