/*
 * Fills a list of headwords from the dictionary database as the search text changes, and opens the
 * tapped headword on the word screen. Every edit of the search box and every direction picked in
 * the options menu goes through fillList. fillList asks the database for the current text and
 * direction and rebuilds the names list that the adapter shows. Each tap looks the row's text up
 * again, records it in the history and passes the article to the word screen in a Bundle. onResume
 * and onPause hand the database's lifetime to the application object, and onResume refreshes the
 * list whenever this screen comes back.
 */
package com.mibeza.dictionary;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Main screen: the search box lists the matching headwords as the text changes, and a tapped row
 * opens the word.
 */
public class MainActivity extends Activity {
	/**
	 * Backing list of the adapter: fillList clears and refills this same object, and the adapter
	 * shows whatever it holds.
	 */
	ArrayList<String> names;
	ArrayAdapter<String> namesAA;
	ListView namesListView;
	EditText searchEdit;
	// 0 shows both directions, 1 and 2 one of them.
	Integer direction = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or Android throws when the
		// content is already set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		names = new ArrayList<String>();
		namesAA = new ArrayAdapter<String>(this, R.layout.row, names);
		namesListView = (ListView) findViewById(R.id.main_listView);
		namesListView.setAdapter(namesAA);

		searchEdit = (EditText) findViewById(R.id.main_searchEdit);
		// Only afterTextChanged does work, so each finished edit, typed or set from code, rebuilds
		// the list once.
		searchEdit.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				fillList();
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		namesListView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row itself is the label, as in the favorites and history lists.
				String caseword = ((TextView) view).getText().toString();
				MyApplication appState = ((MyApplication) getApplicationContext());
				// The lookup is by the row's caseword, so only the first matching row is used;
				// when nothing matches, the tap does nothing and no history is written.
				Cursor cur = appState.getDB().fetchDescrsByQuery(caseword);
				if (cur.moveToFirst()) {
					String word = cur.getString(cur.getColumnIndex("word"));
					Integer dir = cur.getInt(cur.getColumnIndex("direction"));
					Integer dict_id = cur.getInt(cur.getColumnIndex("_id"));
					// The history entry is written before the word screen starts, with the same
					// word, caseword, direction and id that go into the Bundle.
					appState.getDB().SetHistoryItemByQuery(word, caseword, dir, dict_id);

					Bundle b = new Bundle();
					b.putString("descrhtml", cur.getString(cur.getColumnIndex("descr")));
					b.putString("word", word);
					b.putString("caseword", caseword);
					b.putInt("direction", dir);
					b.putInt("dictid", dict_id);
					Intent myIntent = new Intent(getBaseContext(), WordActivity.class);
					myIntent.putExtras(b);
					startActivityForResult(myIntent, 0);
				}
				// The cursor is closed on both paths, after every value the Bundle needs has been
				// copied out of it.
				cur.close();
			}
		});
	}

	// Fills the list with the headwords that start with the search text.
	void fillList() {
		MyApplication appState = ((MyApplication) getApplicationContext());
		// The list is emptied even when the database is closed, so a closed database shows an
		// empty list rather than stale rows.
		names.clear();
		if (appState.getDB().isOpened()) {
			// The whole search text is the query; the current direction filter goes with it, so
			// the rows always match both the text and the filter.
			Cursor cur = appState.getDB().fetchWordsByQuery(searchEdit.getText().toString(), direction);
			if (cur.moveToFirst()) {
				int casewordColumn = cur.getColumnIndex("caseword");
				do {
					names.add(cur.getString(casewordColumn));
				} while (cur.moveToNext());
			}
			cur.close();
		}
		// The adapter was built on names, so it must be told the list changed, including when it
		// was only cleared.
		namesAA.notifyDataSetChanged();
	}

	@Override
	public void onResume() {
		super.onResume();
		MyApplication appState = ((MyApplication) getApplicationContext());
		// Opens the database, or the install screen when the dictionary files are gone.
		appState.onResume();
		if (appState.getDB().isOpened()) {
			// A word that another screen could not show comes back here as its longest prefix.
			if (appState.haveWordToLocate())
				searchEdit.setText(appState.getWordToLocate());
			else
				fillList();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		((MyApplication) getApplicationContext()).onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.layout.context_menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Left sets direction 1 and right sets direction 2. Each filter choice rebuilds the list
		// at once with the unchanged search text.
		case R.id.main_submenu_leftdirection:
			direction = 1;
			fillList();
			return true;
		case R.id.main_submenu_rightdirection:
			direction = 2;
			fillList();
			return true;
		case R.id.main_submenu_bothdirections:
			direction = 0;
			fillList();
			return true;
		case R.id.main_submenu_fav:
			// The other screens start with request code 0, and no result is read back; when this
			// screen returns, onResume refreshes the list.
			startActivityForResult(new Intent(getBaseContext(), FavoritesActivity.class), 0);
			return true;
		case R.id.main_submenu_hist:
			startActivityForResult(new Intent(getBaseContext(), HistoryActivity.class), 0);
			return true;
		case R.id.main_submenu_settings:
			startActivityForResult(new Intent(getBaseContext(), Preferences.class), 0);
			return true;
		case R.id.main_submenu_viewinfo:
			startActivityForResult(new Intent(getBaseContext(), InfoActivity.class), 0);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
