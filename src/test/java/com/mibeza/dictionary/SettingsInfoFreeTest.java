/*
 * Checks the settings, the info screen and the free version's banner and offer across the word,
 * favorites and history screens. Preferences are written to the shared defaults, then a resume or
 * a new screen is expected to apply them. The banner tests cover roaming, which hides the banner
 * everywhere. They also cover the translation counter, which replaces the banner with a
 * full-version offer on every 61st opened word and resets.
 */
package com.mibeza.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsInfoFreeTest {

	static String link(Activity activity, int id) {
		Spanned text = (Spanned) ((TextView) activity.findViewById(id)).getText();
		// Returns the target of the first link in the view, so the view must hold at least one.
		return text.getSpans(0, text.length(), URLSpan.class)[0].getURL();
	}

	static float size(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getTextSize();
	}

	@Test
	public void settingsApplyWhenEachScreenResumes() throws Exception {
		WordActivity word = TestDevice.openWord("house");
		word.findViewById(R.id.word_AddFavButton).performClick();
		TestDevice.pickMenuItem(word, R.id.word_submenu_settings);
		Preferences settings = Robolectric.buildActivity(Preferences.class, shadowOf(word).getNextStartedActivity()).setup().get();
		((ListPreference) settings.findPreference("fontsize")).setValue("28");
		((ListPreference) settings.findPreference("listTheme")).setValue("7");
		PreferenceManager.getDefaultSharedPreferences(word).edit().putBoolean("showFullScreen", true)
				.putBoolean("useEmbeddedFont", true).putBoolean("showArticleNearList", true).commit();

		// onResume is called by hand; the assertions show that it applies the theme, full screen
		// and sizes already on this screen.
		word.onResume();
		// The headword is drawn 2 points larger than the article: 28 + 2 = 30.
		assertEquals(30f, size(word, R.id.word_wordtextView), 0);
		assertEquals(28f, size(word, R.id.word_textViewHtml), 0);
		assertEquals(R.drawable.topbg_purple, WordTest.background(word.findViewById(R.id.word_topLinearLayout)));
		assertEquals(R.drawable.mainbg_purple, shadowOf(word.getWindow().getDecorView().getBackground()).getCreatedFromResId());
		// Full screen hides the top bar and also sets the window's full-screen flag.
		assertEquals(View.GONE, word.findViewById(R.id.word_topLinearLayout).getVisibility());
		assertTrue((word.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

		// Screens created after the change read the same preferences at creation.
		FavoritesActivity fav = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
		assertEquals(30f, size(fav, R.id.fav_wordtextView), 0);
		assertEquals(R.drawable.topbg_purple, WordTest.background(fav.findViewById(R.id.fav_topLinearLayout)));
		TestDevice.tapRow(fav, R.id.fav_listView, "house");
		Typeface embedded = ((TextView) fav.findViewById(R.id.fav_textViewHtml)).getTypeface();
		assertEquals("fonts/DroidSansFallback.ttf", shadowOf(embedded).getFontDescription().getFamilyName());

		HistoryActivity hist = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		assertEquals(28f, size(hist, R.id.hist_textViewHtml), 0);
		assertEquals(R.drawable.topbg_purple, WordTest.background(hist.findViewById(R.id.hist_topLinearLayout)));

		WordActivity again = TestDevice.openWord("dog");
		Typeface font = ((TextView) again.findViewById(R.id.word_textViewHtml)).getTypeface();
		assertEquals("fonts/DroidSansFallback.ttf", shadowOf(font).getFontDescription().getFamilyName());
	}

	@Test
	public void infoShowsVersionsAndLinks() throws Exception {
		MainActivity main = TestDevice.search("");
		TestDevice.pickMenuItem(main, R.id.main_submenu_viewinfo);
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		String text = ((TextView) info.findViewById(R.id.info_textViewHtml)).getText().toString();
		// The info text ends with the database and program versions after the description.
		assertTrue(text, text.contains(info.getString(R.string.description) + "\n\nDatabase version: 1.0\nProgram version: 1.2.15\n"));
		assertEquals("http://www.mibeza.com", link(info, R.id.info_textLinkHtml));
		// The free version shows the link to the full version on the info screen.
		assertEquals(View.VISIBLE, info.findViewById(R.id.info_getFull).getVisibility());
		assertEquals("market://details?id=com.mibeza.dictionary.engexpldict", link(info, R.id.info_getFull));
	}

	@Test
	public void theBannerShowsOnTheWordAndListScreensUnlessRoaming() throws Exception {
		WordActivity word = TestDevice.openWord("dog");
		for (Activity screen : new Activity[] { word, Robolectric.buildActivity(FavoritesActivity.class).setup().get(),
				Robolectric.buildActivity(HistoryActivity.class).setup().get() }) {
			LinearLayout banner = (LinearLayout) screen.findViewById(screen == word ? R.id.word_AdLinearLayout
					: screen instanceof FavoritesActivity ? R.id.fav_AdLinearLayout : R.id.hist_AdLinearLayout);
			assertEquals(View.VISIBLE, banner.getVisibility());
			// The banner's first child must be the ad view itself.
			assertTrue(banner.getChildAt(0) instanceof AdView);
		}
		((ConnectivityManager) word.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo().setRoaming(true);
		assertEquals(View.GONE, TestDevice.openWord("dog").findViewById(R.id.word_AdLinearLayout).getVisibility());
		assertEquals(View.GONE, Robolectric.buildActivity(FavoritesActivity.class).setup().get().findViewById(R.id.fav_AdLinearLayout).getVisibility());
		assertEquals(View.GONE, Robolectric.buildActivity(HistoryActivity.class).setup().get().findViewById(R.id.hist_AdLinearLayout).getVisibility());
	}

	@Test
	public void every61stWordOffersTheFullVersionInsteadOfTheBanner() throws Exception {
		WordActivity word = TestDevice.openWord("dog");
		assertEquals(View.GONE, word.findViewById(R.id.word_OfferFullVer).getVisibility());
		// Each opened word adds one to TranslationsMade.
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(word).getInt("TranslationsMade", 0));
		PreferenceManager.getDefaultSharedPreferences(word).edit().putInt("TranslationsMade", 60).commit();

		// With the count at 60, this opening is the 61st. It shows the offer instead of the banner
		// and resets the count to 0.
		WordActivity offer = Robolectric.buildActivity(WordActivity.class, word.getIntent()).setup().get();
		assertEquals(View.VISIBLE, offer.findViewById(R.id.word_OfferFullVer).getVisibility());
		assertEquals(View.GONE, offer.findViewById(R.id.word_AdLinearLayout).getVisibility());
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(word).getInt("TranslationsMade", -1));
		offer.findViewById(R.id.word_ButtonGetFull).performClick();
		Intent store = shadowOf(offer).getNextStartedActivity();
		// The offer button opens the store page of the full version with a view intent.
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.mibeza.dictionary.engexpldict", store.getDataString());
	}
}
