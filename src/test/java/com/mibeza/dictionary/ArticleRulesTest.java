/*
 * Checks two article rules through the application and the three article screens. prepareArticle
 * turns the article markup into coloured font tags for a theme. BuildSpannable makes each word
 * outside square brackets clickable, and it stops adding spans within 6000 characters.
 */
package com.mibeza.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.SpannableStringBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ArticleRulesTest {

	MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

	/**
	 * Builds the font tag that prepareArticle is expected to produce for a colour resource, so the
	 * expected strings follow the resource values.
	 */
	String font(int colour, String text) {
		return "<font color=" + app.getString(colour) + ">" + text + "</font>";
	}

	@Test
	public void prepareArticleColoursTheMarkupAndListsInTheTheme() {
		// Theme 1 uses the black colour set, and one article covers every rule: transcription in
		// brackets, part of speech, three numbering styles, the grammar abbreviations and numbers.
		String article = app.prepareArticle("<tr>tr</tr><sppart>noun</sppart><br />1. <descr>d</descr> <t>syn</t> {brit}"
				+ "<br />2) two<br />a) three<br />сущ. x прич. прош. вр. y <num>5</num>", 1);
		assertTrue(article, article.startsWith(font(R.string.blacksynonim, "[tr]") + "<br />" + font(R.string.blacksppart, "noun")
				+ "<br />" + font(R.string.blackb1, "1. ") + font(R.string.blackdescr, "d") + " " + font(R.string.blacksynonim, "[syn]")
				+ " " + font(R.string.blackb1, "{brit}") + "<br />" + font(R.string.blackb2, "2) ") + "two<br />"
				+ font(R.string.blackb3, "a)") + " three<br />" + font(R.string.blackb4, "сущ.") + " x "
				+ font(R.string.blackb4, "прич. прош. вр.") + " y " + font(R.string.blacknum, "5")));
		// Theme 8 uses the white colour set, while theme 9 leaves the markup unchanged.
		assertEquals(font(R.string.whitesynonim, "[x]"), app.prepareArticle("<t>x</t>", 8));
		assertEquals("<t>x</t>", app.prepareArticle("<t>x</t>", 9));
	}

	static List<String> spanWords(SpannableStringBuilder text) {
		List<String> words = new ArrayList<String>();
		for (NonUnderlinedClickableSpan span : text.getSpans(0, text.length(), NonUnderlinedClickableSpan.class))
			words.add(span.word);
		return words;
	}

	/**
	 * Returns the furthest end offset among the spans, or 0 when there are none.
	 */
	static int lastSpanEnd(SpannableStringBuilder text) {
		int end = 0;
		for (NonUnderlinedClickableSpan span : text.getSpans(0, text.length(), NonUnderlinedClickableSpan.class))
			end = Math.max(end, text.getSpanEnd(span));
		return end;
	}

	@Test
	public void everyScreenSpansTheWordsOutsideBracketsUpTo6000Characters() throws Exception {
		// The word, favorites and history screens need an installed dictionary before they can be
		// created.
		TestDevice.install();
		// 1300 five-character words give 6500 characters, so with the 6000-character limit only
		// 6000 / 5 = 1200 words get spans.
		StringBuilder longArticle = new StringBuilder();
		for (int i = 0; i < 1300; i++)
			longArticle.append("abcd ");
		WordActivity word = Robolectric.buildActivity(WordActivity.class).create().get();
		FavoritesActivity favorites = Robolectric.buildActivity(FavoritesActivity.class).create().get();
		HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).create().get();
		// The words inside square brackets and the digits 42 get no span. Slash, parentheses and
		// backslash split words, while the apostrophe and the hyphen stay inside them.
		String article = "cat [kæt word] dog/fox(big) don't\\well-known {x}42";
		List<String> expected = Arrays.asList("cat", "dog", "fox", "big", "don't", "well-known", "x");
		assertEquals(expected, spanWords(word.BuildSpannable(article)));
		assertEquals(expected, spanWords(favorites.BuildSpannable(article)));
		assertEquals(expected, spanWords(history.BuildSpannable(article)));
		for (SpannableStringBuilder text : new SpannableStringBuilder[] { word.BuildSpannable(longArticle.toString()),
				favorites.BuildSpannable(longArticle.toString()), history.BuildSpannable(longArticle.toString()) }) {
			assertEquals(1200, spanWords(text).size());
			assertTrue(lastSpanEnd(text) <= 6000);
		}
	}
}
