/*
 * Drives the install screen, DBCopyActivity, against a local dictionary server and checks what
 * lands on storage and in the preferences. A successful install leaves dict.db, fav.db and the
 * dbpath and basewascreated preferences, then starts the main screen. Too little room disables the
 * install controls. A failed or abandoned download leaves the controls usable and nothing marked
 * as installed. Once installed, the install screen forwards straight to the main screen, and
 * missing files send the main screen back to it.
 */
package com.mibeza.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import dictserver.DictionaryServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {

	@After
	public void cleanUp() {
		// Clears what the test left behind, so each test begins from an uninstalled state.
		TestDevice.removeFromMemory();
	}

	SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@Test
	public void installsToTheCardAndOpensTheMainScreen() throws Exception {
		Intent main = TestDevice.install();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		String dbpath = prefs().getString("dbpath", "");
		// The card install goes to the app's data folder for the free package.
		assertTrue(dbpath.endsWith("/Android/data/com.mibeza.dictionary.engexpldict.free"));
		assertTrue(prefs().getBoolean("basewascreated", false));
		assertEquals(20480, new File(dbpath, "dict.db").length());
		assertTrue(new File(dbpath, "fav.db").exists());
		// The downloaded zip is removed once dict.db has been unpacked from it.
		assertFalse(new File(dbpath, "dict.db.zip").exists());
	}

	@Test
	public void installsToThePhoneMemory() throws Exception {
		Intent main = TestDevice.install(R.id.dbc_memRadioButton);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(TestDevice.MEMORY_PATH, prefs().getString("dbpath", ""));
		assertEquals(20480, new File(TestDevice.MEMORY_PATH, "dict.db").length());
		assertTrue(new File(TestDevice.MEMORY_PATH, "fav.db").exists());
	}

	@Test
	public void reinstallToTheOtherPlaceCopiesFavDbThere() throws Exception {
		TestDevice.install();
		// Deleting only dict.db makes the app look uninstalled while fav.db is still at the old
		// place.
		new File(prefs().getString("dbpath", ""), "dict.db").delete();
		TestDevice.install(R.id.dbc_memRadioButton);
		assertTrue(new File(TestDevice.MEMORY_PATH, "fav.db").exists());
		// After the second install, a fresh install screen finishes at once, because the
		// dictionary is present again.
		assertTrue(Robolectric.buildActivity(DBCopyActivity.class).setup().get().isFinishing());
	}

	@Test
	public void withNoRoomInstallIsDisabled() {
		TestDevice.storage(5);
		DBCopyActivity activity = Robolectric.buildActivity(DBCopyActivity.class).setup().get();
		String comment = ((TextView) activity.findViewById(R.id.dbc_commenttext)).getText().toString();
		// 20480 + 1611 + 8192 bytes make 0.03 MB.
		assertEquals(activity.getString(R.string.nomemavailable) + " 0.03" + activity.getString(R.string.mbrequired) + "\n", comment);
		assertFalse(activity.findViewById(R.id.dbc_buttonInstall).isEnabled());
		assertFalse(activity.findViewById(R.id.dbc_cardRadioButton).isEnabled());
		assertFalse(activity.findViewById(R.id.dbc_memRadioButton).isEnabled());
	}

	@Test
	public void aFailedDownloadEnablesThePlacesAgain() throws Exception {
		// Room is enough here; stopping the server makes the download itself fail.
		TestDevice.storage(1000);
		DictionaryServer.stop();
		DBCopyActivity activity = Robolectric.buildActivity(DBCopyActivity.class).setup().get();
		TestDevice.pressInstall(activity, R.id.dbc_cardRadioButton);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(activity.getString(R.string.copydberror), ((TextView) activity.findViewById(R.id.dbc_status)).getText().toString());
		assertTrue(activity.findViewById(R.id.dbc_buttonInstall).isEnabled());
		assertTrue(activity.findViewById(R.id.dbc_cardRadioButton).isEnabled());
		assertTrue(activity.findViewById(R.id.dbc_memRadioButton).isEnabled());
		assertFalse(prefs().getBoolean("basewascreated", false));
	}

	@Test
	public void leavingTheScreenStopsTheDownloadAndInstallWorksAgain() throws Exception {
		TestDevice.storage(1000);
		DictionaryServer.stop();
		final byte[] zip = DictionaryServer.zip(new File("target/dict.db"));
		// sent fires once the first 100 bytes are out, and rest holds back the remaining bytes
		// until the screen has been left.
		final CountDownLatch sent = new CountDownLatch(1), rest = new CountDownLatch(1);
		HttpServer slow = HttpServer.create(new InetSocketAddress("localhost", DictionaryServer.PORT), 0);
		slow.createContext(DictionaryServer.PATH, exchange -> {
			exchange.sendResponseHeaders(200, zip.length);
			OutputStream body = exchange.getResponseBody();
			body.write(zip, 0, 100);
			body.flush();
			sent.countDown();
			try {
				rest.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			body.write(zip, 100, zip.length - 100);
			body.close();
		});
		slow.start();
		ActivityController<DBCopyActivity> controller = Robolectric.buildActivity(DBCopyActivity.class).setup();
		DBCopyActivity activity = controller.get();
		activity.findViewById(R.id.dbc_buttonInstall).performClick();
		// cdt is the download task; keeping it lets the test wait for that task after the screen
		// is gone.
		AsyncTask<?, ?, ?> task = activity.cdt;
		assertTrue(sent.await(20, TimeUnit.SECONDS));
		controller.pause().stop();
		rest.countDown();
		// Polls for up to 2000 × 10 ms = 20 s and idles the main looper each time, so the task's
		// completion callbacks can run on the main thread.
		for (int i = 0; i < 2000 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		slow.stop(0);
		assertFalse(prefs().getBoolean("basewascreated", false));
		// The abandoned download leaves no dict.db on the card.
		assertFalse(new File(activity.dbpath_card, "dict.db").exists());

		DictionaryServer.start();
		// The same screen is brought back to the foreground, and a normal install must now
		// succeed.
		controller.restart().resume();
		TestDevice.pressInstall(activity, R.id.dbc_cardRadioButton);
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void unzipRefusesAZipWithoutDictDb() throws Exception {
		File zip = File.createTempFile("other", ".zip");
		ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(zip));
		zout.putNextEntry(new ZipEntry("other.db"));
		zout.write(new byte[] { 1, 2, 3 });
		zout.close();
		File out = new File(zip.getParent(), "unzipped.db");
		DBCopyActivity activity = Robolectric.buildActivity(DBCopyActivity.class).setup().get();
		// unzip returns false when the zip holds no dict.db entry, and it creates no output file
		// then.
		assertFalse(activity.unzip(zip.getPath(), out.getPath()));
		assertFalse(out.exists());
	}

	@Test
	public void installedStartOpensTheMainScreenAndGoneFilesTheInstallScreen() throws Exception {
		Intent mainIntent = TestDevice.install();
		DBCopyActivity again = Robolectric.buildActivity(DBCopyActivity.class).setup().get();
		// An installed dictionary makes the install screen start the main screen and finish.
		assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertTrue(again.isFinishing());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().pause().get();
		String dbpath = prefs().getString("dbpath", "");
		new File(dbpath, "dict.db").delete();
		new File(dbpath, "fav.db").delete();
		main.onResume();
		// The install screen is started through the application context, so its intent is read
		// from the application's shadow.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(DBCopyActivity.class.getName(), next.getComponent().getClassName());
	}
}
