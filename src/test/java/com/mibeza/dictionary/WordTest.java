/*
 * Robolectric tests of the word screen, which they reach as a user does: through TestDevice's
 * install, search and row tap on the sample dictionary, whose words and articles supply the
 * expected texts. The helpers read a text view, click the clickable span that holds a given word,
 * and give the resource that a view's background was made from. Each test drives buttons, spans,
 * menus or the network, then checks the screen, the database, toasts, the clipboard or the log.
 */
package com.mibeza.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WordTest {

	static String text(WordActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Taps the span of the article that holds this word. */
	static void tap(View article, String word) {
		Spanned spanned = (Spanned) ((TextView) article).getText();
		// Only NonUnderlinedClickableSpan counts; the span's text is trimmed, the match is exact,
		// and the first match is clicked.
		for (NonUnderlinedClickableSpan span : spanned.getSpans(0, spanned.length(), NonUnderlinedClickableSpan.class))
			if (spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString().trim().equals(word)) {
				span.onClick(article);
				return;
			}
		throw new AssertionError("no span for " + word);
	}

	static int background(View view) {
		// This is the resource id that the shadow recorded for the background drawable.
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	@Test
	public void showsTheHeadwordAndTheArticleInTheTheme() throws Exception {
		// The setting is committed before the screen is built, and the checks below expect "5" to
		// give the orange colour and the orange background.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("listTheme", "5").commit();
		WordActivity word = TestDevice.openWord("house");
		assertEquals("house", text(word, R.id.word_wordtextView));
		Spanned article = (Spanned) ((TextView) word.findViewById(R.id.word_textViewHtml)).getText();
		assertTrue(article.toString().startsWith("[haʊs]\nnoun\n1. a building in which people live [home, dwelling]"));
		boolean descrColour = false;
		// This passes if any foreground span of the article has the orangedescr colour.
		for (ForegroundColorSpan span : article.getSpans(0, article.length(), ForegroundColorSpan.class))
			descrColour |= span.getForegroundColor() == Color.parseColor(word.getString(R.string.orangedescr));
		assertTrue(descrColour);
		assertEquals(R.drawable.topbg_orange, background(word.findViewById(R.id.word_topLinearLayout)));
	}

	@Test
	public void aTappedWordIsLocatedInItsArticle() throws Exception {
		WordActivity word = TestDevice.openWord("word");
		View article = word.findViewById(R.id.word_textViewHtml);
		assertEquals(View.GONE, word.findViewById(R.id.word_wordtopbar).getVisibility());
		tap(article, "English");
		assertEquals(View.VISIBLE, word.findViewById(R.id.word_wordtopbar).getVisibility());
		assertEquals("English", text(word, R.id.word_wordSrch));
		// Here Locate shows the tapped word in the same screen: the headword changes, the screen
		// stays open, and the word joins the history.
		word.findViewById(R.id.word_LocateButton).performClick();
		assertEquals("English", text(word, R.id.word_wordtextView));
		assertTrue(text(word, R.id.word_textViewHtml).contains("the language of England"));
		assertFalse(word.isFinishing());
		MyApplication app = (MyApplication) word.getApplication();
		assertTrue(SearchTest.casewords(app.getDB().FetchHistory()).contains("English"));
	}

	@Test
	public void withNoExactMatchTheMainScreenGetsTheLongestPrefix() throws Exception {
		MainActivity main = TestDevice.search("house");
		WordActivity word = Robolectric.buildActivity(WordActivity.class, TestDevice.tapRow(main, R.id.main_listView, "house")).setup().get();
		// The main screen is paused and resumed by hand, as happens while the word screen is on
		// top of it.
		main.onPause();
		tap(word.findViewById(R.id.word_textViewHtml), "housework");
		word.findViewById(R.id.word_LocateButton).performClick();
		// For this tapped word, Locate closes the word screen instead; after resume, the search
		// box must hold "house" and the list must show 3 rows.
		assertTrue(word.isFinishing());
		main.onResume();
		assertEquals("house", ((EditText) main.findViewById(R.id.main_searchEdit)).getText().toString());
		assertEquals(3, SearchTest.rows(main).size());
	}

	@Test
	public void theFavoriteButtonAndMenuToggleTheWord() throws Exception {
		WordActivity word = TestDevice.openWord("dog");
		DataBaseHelper db = ((MyApplication) word.getApplication()).getDB();
		View button = word.findViewById(R.id.word_AddFavButton);
		assertEquals(R.drawable.favoritesgrey, background(button));
		button.performClick();
		assertEquals(word.getString(R.string.addedtofav), ShadowToast.getTextOfLatestToast());
		assertTrue(db.IsInFavorites("dog"));
		assertEquals(R.drawable.favorites, background(button));
		// Index 2 assumes the favourite item is the third one in the options menu; its title
		// follows the word's state.
		assertEquals(word.getString(R.string.removefromfav), TestDevice.optionsMenu(word).getItem(2).getTitle());
		// The same id toggles, so picking it while the word is a favourite removes the word.
		TestDevice.pickMenuItem(word, R.id.word_submenu_addtofav);
		assertEquals(word.getString(R.string.removedfromfav), ShadowToast.getTextOfLatestToast());
		assertFalse(db.IsInFavorites("dog"));
		assertEquals(R.drawable.favoritesgrey, background(button));
	}

	@Test
	public void theWordNotFoundScreenHasNoFavorite() throws Exception {
		TestDevice.install();
		// Built with no intent, the screen has no word and shows the not-found text; install runs
		// first so that the dictionary is in place.
		WordActivity word = Robolectric.buildActivity(WordActivity.class).setup().get();
		assertEquals(word.getString(R.string.wnf), text(word, R.id.word_wordtextView));
		word.findViewById(R.id.word_AddFavButton).performClick();
		// No toast in this test means the button reported no change.
		assertNull(ShadowToast.getTextOfLatestToast());
		assertFalse(((MyApplication) word.getApplication()).getDB().IsInFavorites(word.getString(R.string.wnf)));
	}

	@Test
	public void copyPutsHeadwordAndArticleOnTheClipboard() throws Exception {
		WordActivity word = TestDevice.openWord("London");
		// Id 0 is taken as the context menu's copy item, and the clip must be the headword, a
		// space, then the article.
		word.onContextItemSelected(new RoboMenuItem(0));
		ClipboardManager clipboard = (ClipboardManager) word.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("London [ˈlʌndən]\nthe capital city of England", clipboard.getText().toString());
	}

	@Test
	public void speechSpeaksTheHeadwordInTheDirectionsVoiceWhenOnline() throws Exception {
		WordActivity word = TestDevice.openWord("дом");
		word.findViewById(R.id.word_SpeechButton).performClick();
		// SpeechSynthesis.speak here only logs under this tag, so the line shows the text and the
		// voice chosen for this Russian headword.
		assertEquals("speak \"дом\" voice rurussianfemale", ShadowLog.getLogsForTag("SpeechSynthesis").get(0).msg);

		ConnectivityManager connectivity = (ConnectivityManager) word.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the device is offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		word.findViewById(R.id.word_SpeechButton).performClick();
		assertEquals(word.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
		// There is still only one line: offline, the toast shows and speak is not called.
		assertEquals(1, ShadowLog.getLogsForTag("SpeechSynthesis").size());
	}
}
