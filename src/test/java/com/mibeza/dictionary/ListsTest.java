/*
 * Exercises the favorites and history screens, reached from the main screen's options menu, over a
 * dictionary installed by TestDevice.search. Helpers open a screen from the intent the main screen
 * started. They also read list rows and drive context menus by calling the activity's own menu
 * callbacks. Tests cover the ordering of the lists, removal and clearing, the mode that shows the
 * article beside the list, the Locate button and copying the article.
 */
package com.mibeza.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {
	MainActivity main;
	DataBaseHelper db;

	@Before
	public void setUp() throws Exception {
		main = TestDevice.search("");
		// The same database object the screens use, so rows written here show in lists built
		// afterwards.
		db = ((MyApplication) main.getApplication()).getDB();
	}

	<T extends Activity> T open(int menuItem, Class<T> screen) {
		TestDevice.pickMenuItem(main, menuItem);
		return Robolectric.buildActivity(screen, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	static List<String> rows(Activity activity, int listId) {
		ListView list = (ListView) activity.findViewById(listId);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add((String) list.getAdapter().getItem(i));
		return rows;
	}

	/** Long-presses the view (a list row when info is given) and picks the context menu's item. */
	static void contextMenu(Activity activity, View view, final ContextMenuInfo info, int item) {
		// The menu is built before an item is picked, as a long press would do. The overridden
		// getMenuInfo hands the handler the same row info that built the menu.
		activity.onCreateContextMenu(new ContextMenuBuilder(activity), view, info);
		activity.onContextItemSelected(new RoboMenuItem(item) {
			public ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	void favorites() {
		// Arguments follow the history call of the main screen: word, caseword, direction,
		// dictionary id. London keeps its capital letter, and its id is 5.
		db.SetFavoriteItemByQuery("house", "house", 1, 1);
		db.SetFavoriteItemByQuery("london", "London", 1, 5);
		db.SetFavoriteItemByQuery("dog", "dog", 1, 7);
	}

	void showArticleNearList() {
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("showArticleNearList", true).commit();
	}

	/** Opens the word from the main screen, then from the history screen with its article beside the list. */
	HistoryActivity historyBesideTheList(String caseword) {
		TestDevice.tapRow(main, R.id.main_listView, caseword);
		showArticleNearList();
		HistoryActivity hist = open(R.id.main_submenu_hist, HistoryActivity.class);
		TestDevice.tapRow(hist, R.id.hist_listView, caseword);
		return hist;
	}

	@Test
	public void favoritesAreListedAlphabeticallyAndATappedOneOpens() {
		favorites();
		FavoritesActivity fav = open(R.id.main_submenu_fav, FavoritesActivity.class);
		// The order ignores case: dog, house, London.
		assertEquals(Arrays.asList("dog", "house", "London"), rows(fav, R.id.fav_listView));
		Intent word = TestDevice.tapRow(fav, R.id.fav_listView, "London");
		assertEquals(WordActivity.class.getName(), word.getComponent().getClassName());
		assertEquals("London", word.getStringExtra("caseword"));
		assertEquals(5, word.getIntExtra("dictid", 0));
		assertTrue(word.getStringExtra("descrhtml").contains("capital city of England"));
	}

	@Test
	public void theFavoritesContextMenuRemovesOneOrClearsAll() {
		favorites();
		FavoritesActivity fav = open(R.id.main_submenu_fav, FavoritesActivity.class);
		ListView list = (ListView) fav.findViewById(R.id.fav_listView);
		// Position 1 is house; item 0 removes that one row, both from the list and from the
		// database.
		contextMenu(fav, list, new AdapterContextMenuInfo(list.getChildAt(1), 1, 1), 0);
		assertEquals(Arrays.asList("dog", "London"), rows(fav, R.id.fav_listView));
		assertFalse(db.IsInFavorites("house"));
		// Item 1 clears the whole list, whatever row was pressed.
		contextMenu(fav, list, new AdapterContextMenuInfo(list.getChildAt(0), 0, 0), 1);
		assertEquals(0, rows(fav, R.id.fav_listView).size());
		assertEquals(0, db.FetchFavorites().getCount());
	}

	@Test
	public void historyListsTheOpenedWordsNewestFirst() throws Exception {
		// dog is opened twice. The 5 ms pauses keep the three openings apart in time, so "newest
		// first" has a clear order and the repeated dog appears once, at the top.
		for (String word : new String[] { "dog", "house", "dog" }) {
			TestDevice.tapRow(main, R.id.main_listView, word);
			Thread.sleep(5);
		}
		HistoryActivity hist = open(R.id.main_submenu_hist, HistoryActivity.class);
		assertEquals(Arrays.asList("dog", "house"), rows(hist, R.id.hist_listView));
		assertEquals("house", TestDevice.tapRow(hist, R.id.hist_listView, "house").getStringExtra("caseword"));

		ListView list = (ListView) hist.findViewById(R.id.hist_listView);
		// Item 0 on row 0 removes dog, and item 1 then clears the history table as well.
		contextMenu(hist, list, new AdapterContextMenuInfo(list.getChildAt(0), 0, 0), 0);
		assertEquals(Arrays.asList("house"), rows(hist, R.id.hist_listView));
		contextMenu(hist, list, new AdapterContextMenuInfo(list.getChildAt(0), 0, 0), 1);
		assertEquals(0, rows(hist, R.id.hist_listView).size());
		assertEquals(0, db.FetchHistory().getCount());
	}

	@Test
	public void withTheArticleBesideTheListTheFavoriteButtonEditsTheList() {
		favorites();
		FavoritesActivity fav = open(R.id.main_submenu_fav, FavoritesActivity.class);
		// The side panel stays hidden until the showArticleNearList preference is set, and only
		// screens created afterwards pick it up.
		assertEquals(View.GONE, fav.findViewById(R.id.fav_rightLinearLayout).getVisibility());
		showArticleNearList();
		fav = open(R.id.main_submenu_fav, FavoritesActivity.class);
		assertEquals(View.VISIBLE, fav.findViewById(R.id.fav_rightLinearLayout).getVisibility());
		// Menu item 2 stays hidden until a word is shown beside the list.
		assertFalse(TestDevice.optionsMenu(fav).getItem(2).isVisible());

		// In this mode a tapped row starts no screen, so tapRow returns null and the article fills
		// the side panel.
		assertNull(TestDevice.tapRow(fav, R.id.fav_listView, "house"));
		assertEquals("house", text(fav, R.id.fav_wordtextView));
		assertTrue(text(fav, R.id.fav_textViewHtml).contains("a building in which people live"));
		assertEquals(View.VISIBLE, fav.findViewById(R.id.fav_SpeechButton).getVisibility());
		Menu menu = TestDevice.optionsMenu(fav);
		assertTrue(menu.getItem(2).isVisible());
		assertEquals(fav.getString(R.string.removefromfav), menu.getItem(2).getTitle());

		View button = fav.findViewById(R.id.fav_AddFavButton);
		// The first click removes house and greys the button. The second adds it back, and house
		// then heads the list instead of taking its alphabetical place.
		button.performClick();
		assertEquals(Arrays.asList("dog", "London"), rows(fav, R.id.fav_listView));
		assertEquals(R.drawable.favoritesgrey, WordTest.background(button));
		button.performClick();
		assertEquals(Arrays.asList("house", "dog", "London"), rows(fav, R.id.fav_listView));
		assertTrue(db.IsInFavorites("house"));

		fav.findViewById(R.id.fav_SpeechButton).performClick();
		// The Speech button logs the word and the voice under the SpeechSynthesis tag.
		assertEquals("speak \"house\" voice ukenglishfemale", ShadowLog.getLogsForTag("SpeechSynthesis").get(0).msg);
	}

	@Test
	public void locateBesideTheListShowsAnExactMatchOrReturnsAPrefix() {
		HistoryActivity hist = historyBesideTheList("house");
		// Tapping a word in the article puts it in the search field, and Locate then shows
		// household in place, because it matches exactly.
		WordTest.tap(hist.findViewById(R.id.hist_textViewHtml), "household");
		assertEquals("household", text(hist, R.id.hist_wordSrch));
		hist.findViewById(R.id.hist_LocateButton).performClick();
		assertEquals("household", text(hist, R.id.hist_wordtextView));
		assertTrue(text(hist, R.id.hist_textViewHtml).contains("all the people who live together"));
		assertEquals(View.GONE, hist.findViewById(R.id.hist_wordtopbar).getVisibility());

		// Pauses the main screen so the onResume at the end is a real return to it.
		main.onPause();
		db.SetFavoriteItemByQuery("house", "house", 1, 1);
		FavoritesActivity fav = open(R.id.main_submenu_fav, FavoritesActivity.class);
		TestDevice.tapRow(fav, R.id.fav_listView, "house");
		WordTest.tap(fav.findViewById(R.id.fav_textViewHtml), "housework");
		// housework has no exact match, so the favorites screen finishes. The main screen then
		// searches for the longest prefix, house.
		fav.findViewById(R.id.fav_LocateButton).performClick();
		assertTrue(fav.isFinishing());
		main.onResume();
		assertEquals("house", ((EditText) main.findViewById(R.id.main_searchEdit)).getText().toString());
	}

	@Test
	public void copyFromTheArticleBesideTheList() {
		HistoryActivity hist = historyBesideTheList("London");
		contextMenu(hist, hist.findViewById(R.id.hist_textViewHtml), null, 0);
		ClipboardManager clipboard = (ClipboardManager) hist.getSystemService(Context.CLIPBOARD_SERVICE);
		// The copy holds the caseword and transcription on the first line and the article text
		// below.
		assertEquals("London [ˈlʌndən]\nthe capital city of England", clipboard.getText().toString());
	}
}
