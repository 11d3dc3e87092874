/*
 * Sets up the dictionary databases before the main screen opens. On resume it reads the saved path
 * from default shared preferences; if a dictionary database of the expected size and a favourites
 * database both open there, it goes straight to MainActivity. Otherwise it measures free space on
 * internal storage and on the external card, and offers only the places with enough room. The
 * install click runs CopyDatabaseTask, which downloads a zip, unpacks the dictionary entry, copies
 * the favourites database from assets when needed, and saves the path and a created flag. The
 * fields are shared between the UI thread and the task: sizes from string resources drive the
 * progress maths, and isDownloading stops onResume from rebuilding the screen mid-run.
 */
package com.mibeza.dictionary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DBCopyActivity extends Activity {

	/**
	 * Set by assumeCardCopy from the external storage state; the card is offered only when both
	 * flags are true.
	 */
	boolean mExternalStorageAvailable = false;
	boolean mExternalStorageWriteable = false;
	/**
	 * Free bytes measured by assumeCardCopy and assumeMemoryCopy, computed as block size times
	 * free blocks.
	 */
	Long cardFreeSpace = 0L;
	Long memFreeSpace = 0L;
	/**
	 * Holds the expected dictionary size after the assume methods and checkDataBase run, but
	 * checkFavDataBase overwrites it with the favourites asset size.
	 */
	Long dbFileVolume = 0L;
	/**
	 * The dictionary size is the denominator of the unzip progress, and the zip size is the
	 * denominator of the download progress.
	 */
	Long dbsize = 0L;
	Long zipDbSize = 0L;
	/**
	 * An empty string means "none": no saved path, or that storage place lacks room.
	 */
	String dbpath = "";
	String dbpath_mem = "";
	String dbpath_card = "";
	/**
	 * A running byte count, reset to zero at the start of both the download and the unzip.
	 */
	Double cb = 0.0;
	/**
	 * Set true by DownloadFromUrl on the background thread; cleared by onPostExecute and onStop.
	 */
	Boolean isDownloading = false;
	/**
	 * Set by checkFavDataBase: true when fav.db is missing, short or won't open, so the task
	 * copies it from assets.
	 */
	Boolean CopyFavDB = true;

	private static String DB_NAME = "dict.db";
	private static String FAV_DB_NAME = "fav.db";
	private static String SD_PATH_PREFIX = "/Android/data/";
	private static String PHONE_MEM_PATH_PREFIX = "/data/data/";
	private static String PHONE_MEM_PATH_POSTFIX = "/databases";

	/**
	 * DownloadFromUrl and unzip publish progress through this reference, so they rely on it
	 * pointing at the running task.
	 */
	CopyDatabaseTask cdt;

	@Override
	protected void onStop() {
		super.onStop();
		if (cdt != null) {
			// cancel(true) interrupts the background thread, which ends the download and unzip
			// loops. Clearing the flag lets the next onResume rebuild the screen.
			cdt.cancel(true);
			isDownloading = false;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.dbcopy);

		/* create button and listener */
		Button installbutton = (Button) findViewById(R.id.dbc_buttonInstall);

		TextView statusText = (TextView) findViewById(R.id.dbc_status);
		statusText.setText("");

		ProgressBar progressBar = (ProgressBar) findViewById(R.id.dbc_progressBar);
		progressBar.setVisibility(View.GONE);

		// Only one radio button in the group is checked, so at most one branch runs. The controls
		// are disabled so that a second task can't start until onPostExecute enables them again.
		installbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				RadioButton rb_card = (RadioButton) findViewById(R.id.dbc_cardRadioButton);
				RadioButton rb_mem = (RadioButton) findViewById(R.id.dbc_memRadioButton);
				Button installbutton = (Button) findViewById(R.id.dbc_buttonInstall);
				ProgressBar progressBar = (ProgressBar) findViewById(R.id.dbc_progressBar);
				TextView statusText = (TextView) findViewById(R.id.dbc_status);

				if (rb_card.isChecked() && (!dbpath_card.equals(""))) {
					rb_card.setEnabled(false);
					rb_mem.setEnabled(false);
					installbutton.setEnabled(false);
					progressBar.setVisibility(View.VISIBLE);
					statusText.setText(getString(R.string.downloading));
					cdt = new CopyDatabaseTask();
					cdt.execute(dbpath_card);
				} else if (rb_mem.isChecked() && (!dbpath_mem.equals(""))) {
					rb_card.setEnabled(false);
					rb_mem.setEnabled(false);
					installbutton.setEnabled(false);
					progressBar.setVisibility(View.VISIBLE);
					statusText.setText(getString(R.string.downloading));
					cdt = new CopyDatabaseTask();
					cdt.execute(dbpath_mem);
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		// While a task runs, the screen it set up is left as it is.
		if (!isDownloading) {
			SharedPreferences sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(getBaseContext());
			dbpath = sharedPreferences.getString("dbpath", "");
			Boolean basewascreated = sharedPreferences.getBoolean(
					"basewascreated", false);

			ProgressBar progressBar = (ProgressBar) findViewById(R.id.dbc_progressBar);
			progressBar.setVisibility(View.GONE);

			TextView statusText = (TextView) findViewById(R.id.dbc_status);
			if (!checkInternetConnection(getBaseContext()))
				statusText
						.setText(getString(R.string.no_internet_connection));
			else
				statusText.setText("");

			// MainActivity opens only when the created flag, a saved path and both database checks
			// all hold; every other case rebuilds the choice screen.
			if (basewascreated.equals(true)) {
				if (!dbpath.equals("")) {
					// checkDataBase deletes a dictionary file of the wrong size, so a partial file
					// left by a broken run is removed here.
					boolean dbExist = checkDataBase(dbpath);
					boolean dbFavExist = checkFavDataBase(dbpath);
					if ((dbExist == true) && (dbFavExist == true)) {
						Intent myIntent = new Intent(getBaseContext(),
								MainActivity.class);
						startActivity(myIntent);
						finish();
					} else {

						dbCreatePrepare();
					}
				} else {
					dbCreatePrepare();
				}
			} else {
				dbCreatePrepare();
			}
		}
	}

	private void dbCreatePrepare() {
		RadioButton rb_card = (RadioButton) findViewById(R.id.dbc_cardRadioButton);
		RadioButton rb_mem = (RadioButton) findViewById(R.id.dbc_memRadioButton);
		RadioGroup rb_grp = (RadioGroup) findViewById(R.id.dbc_RadioGroup);
		// Both buttons are set checked below when available. Because they share a group, the card,
		// which is checked last, ends up selected when both places fit.
		rb_grp.clearCheck();

		Float memFreeSpaceMB;
		Float cardFreeSpaceMB;
		String s = "";

		TextView comment = (TextView) findViewById(R.id.dbc_commenttext);

		dbpath_mem = assumeMemoryCopy();
		if (dbpath_mem.equals("")) {
			rb_mem.setEnabled(false);
			rb_mem.setChecked(false);
			s = s + getString(R.string.phonememnotavailable) + "\n";
		} else {
			rb_mem.setEnabled(true);
			rb_mem.setChecked(true);
			// The value is rounded to hundredths of a MiB. For example, 5,242,880 free bytes gives
			// 5,242,880*100/1024/1024 = 500, which becomes 5.0.
			int roundedFreeSpace = Math
					.round(((float) memFreeSpace * 100 / 1024 / 1024));
			memFreeSpaceMB = (float) roundedFreeSpace / 100;
			s = s + getString(R.string.phonememavailable) + " "
					+ memFreeSpaceMB.toString()
					+ getString(R.string.mbfree) + "\n";
		}
		dbpath_card = assumeCardCopy();
		if (dbpath_card.equals("")) {
			rb_card.setEnabled(false);
			rb_card.setChecked(false);
			s = s + getString(R.string.cardmemnotavailable) + "\n";
		} else {
			rb_card.setEnabled(true);
			rb_card.setChecked(true);
			int roundedFreeSpace = Math
					.round(((float) cardFreeSpace * 100 / 1024 / 1024));
			cardFreeSpaceMB = (float) roundedFreeSpace / 100;
			s = s + getString(R.string.cardmemavailable) + " "
					+ cardFreeSpaceMB.toString()
					+ getString(R.string.mbfree) + "\n";
		}

		// The zip and the unpacked database sit on disk together until the zip is deleted, so both
		// sizes plus 8 KiB are required. For example, 10,485,760 + 4,194,304 + 8,192 bytes gives
		// 1,400.78, which rounds to 1,401 and shows as 14.01 MB.
		int roundedDBsize = Math
				.round(((float) dbsize + (float) zipDbSize + (float) 8 * 1024)
						* 100 / 1024 / 1024);
		Float dbsizeMB = (float) roundedDBsize / 100;

		Button installbutton = (Button) findViewById(R.id.dbc_buttonInstall);
		// With no usable place, the "needs" message replaces the whole text built above.
		if (dbpath_card.equals("") && dbpath_mem.equals("")) {
			installbutton.setEnabled(false);
			s = getString(R.string.nomemavailable) + " "
					+ dbsizeMB.toString() + getString(R.string.mbrequired)
					+ "\n";
		} else {
			installbutton.setEnabled(true);
			s = s + dbsizeMB.toString() + getString(R.string.mbrequired) + "\n";
		}

		comment.setText(s);

	}

	private String assumeCardCopy() {

		Context context = this;

		String state = Environment.getExternalStorageState();
		String dbpath = "";
		String s1 = "";

		// Only the MEDIA_MOUNTED state leaves both flags true; the read-only state leaves the card
		// unusable for the copy.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageWriteable = true;
			mExternalStorageAvailable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} else {
			// Something else is wrong. It may be one of many other states, but
			// all we need
			// to know is we can neither read nor write
			mExternalStorageWriteable = false;
			mExternalStorageAvailable = false;
		}

		if (mExternalStorageAvailable && mExternalStorageWriteable) {
			s1 = Environment.getExternalStorageDirectory().getPath();

			StatFs stat = new StatFs(s1);
			// Both factors are cast to long before multiplying, so large cards don't overflow int
			// arithmetic.
			cardFreeSpace = (long) stat.getBlockSize()
					* (long) stat.getFreeBlocks();
			// The sizes come from string resources as byte counts; parseInt throws
			// NumberFormatException if a resource isn't a plain integer.
			dbFileVolume = (long) Integer.parseInt(getString(R.string.dictdbsize));
			zipDbSize = (long) Integer.parseInt(getString(R.string.dictdbzipsize));
			dbsize = dbFileVolume;

			// Uses the same rule as assumeMemoryCopy: the database plus the zip plus 8 KiB must
			// fit into the free space, or the place is reported as empty.
			if (((dbFileVolume + zipDbSize + 8 * 1024) > cardFreeSpace)) {

				dbpath = "";
			}

			else {
				// The target is the package's folder under the external storage root. mkdirs
				// creates any missing parent folders and leaves an existing folder untouched.
				dbpath = s1 + SD_PATH_PREFIX + context.getPackageName();
				File storeDirectory = new File(dbpath);
				storeDirectory.mkdirs();
			}
		}
		return dbpath;
	}

	private String assumeMemoryCopy() {
		// Looks for free space in the internal memory;
		// the target is /data/data/<package>/databases
		String dbpath = "";
		String s1 = "";

		// Free space is measured on the data partition, while the target path is built from the
		// fixed prefix, the package name and the databases suffix.
		s1 = Environment.getDataDirectory().getPath();
		StatFs stat = new StatFs(s1);
		memFreeSpace = (long) stat.getBlockSize()
				* (long) stat.getFreeBlocks();
		dbFileVolume = (long) Integer.parseInt(getString(R.string.dictdbsize));
		zipDbSize = (long) Integer.parseInt(getString(R.string.dictdbzipsize));
		dbsize = dbFileVolume;

		if (((dbFileVolume + zipDbSize + 8 * 1024) > memFreeSpace)) {

			dbpath = "";
		}

		else {
			dbpath = PHONE_MEM_PATH_PREFIX + getPackageName()
					+ PHONE_MEM_PATH_POSTFIX;
			File storeDirectory = new File(dbpath);
			storeDirectory.mkdirs();
		}
		return dbpath;
	}

	private boolean checkDataBase(String dbpath) {
		boolean dbExists = false;
		SQLiteDatabase checkDB = null;
		String outFileName = dbpath + "/" + DB_NAME;
		// Check if database file with correct size exists
		File dbFile = new File(outFileName);
		// File.length() is 0 for a missing file, so a missing database fails the size check like a
		// truncated one.
		Long dbSize = dbFile.length();
		dbFileVolume = (long) Integer.parseInt(getString(R.string.dictdbsize));
		// Long.equals compares values, so only a file of exactly the size given in the resource is
		// opened.
		if (dbSize.equals(dbFileVolume)) {
			try {
				checkDB = SQLiteDatabase.openDatabase(outFileName, null,
						SQLiteDatabase.OPEN_READONLY);
			} catch (SQLiteException e) {
				// database doesn't exist yet.
			}

			if (checkDB != null) {
				checkDB.close();
			}

			// The database counts as present only if SQLite could open it read-only.
			dbExists = (checkDB != null ? true : false);
		} else
			dbFile.delete();
		return dbExists;
	}

	private boolean checkFavDataBase(String dbpath) {
		boolean dbExists = false;
		SQLiteDatabase checkDB = null;
		String outFileName = dbpath + "/" + FAV_DB_NAME;
		// Check if database file with correct size exists
		File dbFile = new File(outFileName);
		Long dbSize = dbFile.length();

		try {
			// The asset's available() count is taken as the minimum acceptable size of the
			// installed favourites file.
			InputStream myInput = getAssets().open(FAV_DB_NAME);
			dbFileVolume = (long) myInput.available();
			myInput.close();
		} catch (IOException e1) {
			e1.printStackTrace();
			// The method returns before touching CopyFavDB, so that flag keeps its earlier value.
			return false;
		}

		// A missing file has length 0, so it takes this branch too and is marked for copying.
		if (dbSize < dbFileVolume) {
			// db File exists, but shorter than in assets
			dbFile.delete();
			CopyFavDB = true;
		} else {
			try {
				// The favourites database is opened read-write, unlike the dictionary; success
				// means no copy is needed.
				checkDB = SQLiteDatabase.openDatabase(outFileName, null,
						SQLiteDatabase.OPEN_READWRITE);
				CopyFavDB = false;
			} catch (SQLiteException e) {
				// database doesn't exist yet.
				CopyFavDB = true;
			}

			if (checkDB != null) {
				checkDB.close();
			}

			dbExists = (checkDB != null ? true : false);
		}
		return dbExists;

	}

	/**
	 * Copies database from this.assets into a location you can access (where
	 * SQLite can find it).
	 * 
	 * @param dbpath
	 *            Path to where you want the database to be copied to.
	 * @return true once the database has been copied.
	 * @throws IOException
	 *             if there is an error.
	 */
	private boolean copyFavDataBase(String dbpath) throws IOException {
		// Overwrites any existing fav.db at the target in 1 KiB chunks; read returns -1 at the end
		// of the asset, which ends the loop.
		InputStream myInput = getAssets().open(FAV_DB_NAME);
		String outFileName = dbpath + "/" + FAV_DB_NAME;

		OutputStream myOutput = new FileOutputStream(outFileName);

		// Transfer bytes from the input file to the output file
		byte[] buffer = new byte[1024];
		int length;
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}

		// Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();
		return true;
	}

	/**
	 * Downloading file in background thread
	 * */
	public boolean DownloadFromUrl(String fileURL, String outFileName) {
		try {
			// Setting this flag from the background thread keeps onResume from resetting the
			// screen while the task runs.
			isDownloading = true;

			URL url = new URL(fileURL);

			URLConnection ucon = url.openConnection();

			// Define InputStreams to read from the URLConnection.
			InputStream bis = new BufferedInputStream(ucon.getInputStream());

			// Open a stream to output to.
			OutputStream myOutput = new FileOutputStream(outFileName);
			BufferedOutputStream bufOutput = new BufferedOutputStream(myOutput);

			cb = 0.0;

			int progress;

			byte[] buffer = new byte[64 * 1024];
			int length;
		
			// The interrupt flag is checked before each read, so cancel(true) stops the loop after
			// the current chunk.
			while (!Thread.currentThread().isInterrupted() && (length = bis.read(buffer)) > 0) {
				bufOutput.write(buffer, 0, length);
				cb += length;
				// download fills the first half of the progress bar
				Double pr = 50 / (zipDbSize / cb);
				progress = (int) Math.round(pr);
				// Calls the task's Integer overload, which sets the bar directly on this
				// background thread.
				cdt.publishProgress(progress);
			}

			// Close the streams
			bufOutput.flush();
			bufOutput.close();
			myOutput.flush();
			myOutput.close();
			bis.close();
		} catch (IOException e) {
			// Any IOException from connecting, reading or writing reports a failed download.
			return false;
		}
		// A cancelled task stops with its download unfinished.
		return !Thread.currentThread().isInterrupted();
	}

	public static boolean checkInternetConnection(Context context) {
		ConnectivityManager conMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// True only when an active network exists and is both available and connected; onResume
		// uses it just to show a notice.
		return conMgr.getActiveNetworkInfo() != null
				&& conMgr.getActiveNetworkInfo().isAvailable()
				&& conMgr.getActiveNetworkInfo().isConnected();
	}

	/**
	 * Returns 0 on success, -2 on a failed download, -3 on a failed or cancelled unzip, and -1
	 * when copying favourites throws IOException.
	 */
	private class CopyDatabaseTask extends AsyncTask<String, Void, Integer> {
		ProgressBar progressBar;

		@Override
		protected Integer doInBackground(String... dbpath) {

			// Stored before the download starts, so publishProgress has a bar to update.
			progressBar = (ProgressBar) findViewById(R.id.dbc_progressBar);

			Boolean res;
			// The zip is written beside the target as dict.db.zip, and unzip deletes it
			// afterwards.
			String outFileName = dbpath[0] + "/" + DB_NAME;

			// 1st download data to zip file
			res = DownloadFromUrl(getString(R.string.dictweblocation),
					outFileName + ".zip");
			if (!res) {
				// error during download
				return -2;
			} else {
				// unzip downloaded file
				Boolean unzipped = false;
				unzipped = unzip(outFileName + ".zip", outFileName);
				if (!unzipped) {
					return -3;
				}
			}
			try {

				// открываем файл базы для записи и пишем инфо в настройки

				// CopyFavDB tells of the place that onResume checked, which may not be this one.
				if (CopyFavDB || !checkFavDataBase(dbpath[0])) {
					copyFavDataBase(dbpath[0]);
				}

				SharedPreferences sharedPreferences = PreferenceManager
						.getDefaultSharedPreferences(getBaseContext());
				SharedPreferences.Editor editor = sharedPreferences.edit();
				// commit writes synchronously. These two keys are what onResume reads to skip this
				// screen next time.
				editor.putString("dbpath", dbpath[0]);
				editor.putBoolean("basewascreated", true);
				editor.commit();
				return 0;
			} catch (IOException e) {
				e.printStackTrace();

				return -1;
			}

		}

		@Override
		protected void onPostExecute(Integer res) {

			progressBar = (ProgressBar) findViewById(R.id.dbc_progressBar);

			// On success the main screen opens and this activity finishes. On any error code the
			// controls are re-enabled from the stored paths so the user can retry.
			if (res.equals(0)) {
				progressBar.setVisibility(View.GONE);
				isDownloading = false;

				Intent myIntent = new Intent(getBaseContext(),
						MainActivity.class);
				startActivity(myIntent);
				finish();
			} else {
				progressBar.setVisibility(View.GONE);

				TextView statusText = (TextView) findViewById(R.id.dbc_status);
				statusText.setText(getString(R.string.copydberror));

				RadioButton rb_card = (RadioButton) findViewById(R.id.dbc_cardRadioButton);
				RadioButton rb_mem = (RadioButton) findViewById(R.id.dbc_memRadioButton);
				Button installbutton = (Button) findViewById(R.id.dbc_buttonInstall);

				if (dbpath_card.equals(""))
					rb_card.setEnabled(false);
				else
					rb_card.setEnabled(true);

				if (dbpath_mem.equals(""))
					rb_mem.setEnabled(false);
				else
					rb_mem.setEnabled(true);

				if (dbpath_card.equals("") && dbpath_mem.equals(""))
					installbutton.setEnabled(false);
				else
					installbutton.setEnabled(true);

				isDownloading = false;
			}

		}

		/**
		 * The task's progress type is Void, so this is a separate Integer overload. It sets the
		 * bar on whatever thread calls it and doesn't go through onProgressUpdate.
		 */
		protected final void publishProgress(Integer... progress) {
			progressBar.setProgress(progress[0]);
		}
	}

	public boolean unzip(String ZipFileName, String outFileName) {
		try {
			FileInputStream fin = new FileInputStream(ZipFileName);

			BufferedInputStream bfin = new BufferedInputStream(fin);

			ZipInputStream zin = new ZipInputStream(bfin);

			ZipEntry ze = null;
			Boolean dictdbfound = false;

			cb = 0.0;

			int progress;

			byte[] buffer = new byte[64 * 1024];
			int length;

			// Every entry is walked, but only one named dict.db is written; a later entry with
			// that name overwrites an earlier one.
			while ((ze = zin.getNextEntry()) != null) {

				if (ze.getName().equals(DB_NAME)) {
					dictdbfound = true;
					FileOutputStream fout = new FileOutputStream(outFileName);
					BufferedOutputStream bfout = new BufferedOutputStream(fout);

					while (!Thread.currentThread().isInterrupted() && (length = zin.read(buffer)) > 0) {
						bfout.write(buffer, 0, length);
						cb += length;
						// unpacking fills the second half of the progress bar
						Double pr = 50 + 50 / (dbsize / cb);
						progress = (int) Math.round(pr);
						cdt.publishProgress(progress);
					}

					bfout.flush();
					bfout.close();
					fout.flush();
					fout.close();
				}
				// Closing the entry skips any unread bytes, so getNextEntry moves on even after an
				// interrupted copy.
				zin.closeEntry();

			}
			zin.close();
			bfin.close();
			fin.close();
			// The zip is deleted only after all entries were read. Any exception returns false
			// before this point; a cancelled task returns false here.
			File zf = new File(ZipFileName);
			zf.delete();
			return dictdbfound && !Thread.currentThread().isInterrupted();

		} catch (Exception e) {
			// Any exception, including a missing zip or corrupt data, counts as a failed unzip.
			return false;
		}
	}

}
