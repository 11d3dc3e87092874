/*
 * Tests the main screen's search list and the database queries behind it. TestDevice.search
 * supplies an installed dictionary of 14 headwords in two directions. The tests check
 * case-insensitive prefix matching, the direction filter, what a tapped row passes on and records
 * in the history, and the one-shot longest-prefix fallback of the word to locate.
 */
package com.mibeza.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	static List<String> rows(MainActivity main) {
		ListView list = (ListView) main.findViewById(R.id.main_listView);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add((String) list.getAdapter().getItem(i));
		return rows;
	}

	/**
	 * Starts from before the first row, so moveToNext visits every row and an empty cursor gives
	 * an empty list.
	 */
	static List<String> casewords(Cursor cur) {
		List<String> words = new ArrayList<String>();
		while (cur.moveToNext())
			words.add(cur.getString(cur.getColumnIndex("caseword")));
		return words;
	}

	@Test
	public void typingListsTheHeadwordsThatStartWithTheText() throws Exception {
		MainActivity main = TestDevice.search("HOUS");
		// The uppercase query still matches the lowercase headwords.
		assertEquals(Arrays.asList("house", "household", "houses"), rows(main));
	}

	@Test
	public void theOptionsMenuFiltersByDirection() throws Exception {
		MainActivity main = TestDevice.search("");
		assertEquals(14, rows(main).size());
		TestDevice.pickMenuItem(main, R.id.main_submenu_rightdirection);
		// Direction 2 has the four Cyrillic headwords, and direction 1 the other ten, so 4 + 10 =
		// 14.
		assertEquals(Arrays.asList("дом", "домашний", "Москва", "читать"), rows(main));
		TestDevice.pickMenuItem(main, R.id.main_submenu_leftdirection);
		assertEquals(10, rows(main).size());
		assertFalse(rows(main).contains("дом"));
		TestDevice.pickMenuItem(main, R.id.main_submenu_bothdirections);
		assertEquals(14, rows(main).size());
	}

	@Test
	public void aTappedRowOpensTheWordAndGoesToHistory() throws Exception {
		MainActivity main = TestDevice.search("lon");
		Intent word = TestDevice.tapRow(main, R.id.main_listView, "London");
		assertEquals(WordActivity.class.getName(), word.getComponent().getClassName());
		assertEquals("London", word.getStringExtra("caseword"));
		assertEquals("london", word.getStringExtra("word"));
		assertEquals(5, word.getIntExtra("dictid", 0));
		assertEquals(1, word.getIntExtra("direction", 0));
		assertTrue(word.getStringExtra("descrhtml").contains("capital city of England"));
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		// The tapped row is also the only history entry.
		assertEquals(Arrays.asList("London"), casewords(app.getDB().FetchHistory()));
	}

	@Test
	public void fetchWordsByQueryTakesAPrefixInAnyCaseAndADirection() throws Exception {
		TestDevice.install();
		DataBaseHelper db = ((MyApplication) RuntimeEnvironment.getApplication()).getDB();
		// The prefix "Ho" matches home, house, household and houses, with direction 0 taking both
		// directions.
		assertEquals(Arrays.asList("home", "house", "household", "houses"), casewords(db.fetchWordsByQuery("Ho", 0)));
		assertEquals(Arrays.asList("дом", "домашний"), casewords(db.fetchWordsByQuery("ДО", 2)));
		// A Cyrillic prefix under direction 1 finds nothing.
		assertEquals(Arrays.asList(), casewords(db.fetchWordsByQuery("до", 1)));
	}

	@Test
	public void aWordToLocateFallsBackToItsLongestPrefixOnce() throws Exception {
		TestDevice.install();
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		// Surrounding spaces are trimmed. An exact match is returned at once and leaves no word
		// pending.
		assertEquals("English", app.setWordToLocate(" English ").getCaseWord());
		assertFalse(app.haveWordToLocate());
		// With no exact match, null comes back and the longest known prefix, house, is kept. It is
		// read once, then getWordToLocate gives the empty string.
		assertNull(app.setWordToLocate("housework"));
		assertTrue(app.haveWordToLocate());
		assertEquals("house", app.getWordToLocate());
		assertFalse(app.haveWordToLocate());
		assertEquals("", app.getWordToLocate());
	}
}
