/*
 * A clickable span that keeps the tapped word for onClick and draws it without an underline.
 */
package com.mibeza.dictionary;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;

/**
 * A clickable word of an article, drawn as plain text. The word is kept in the span, so
 * that onClick knows which word was tapped. The context is the screen that shows the article.
 */
public abstract class NonUnderlinedClickableSpan extends ClickableSpan {

	String word;

	public NonUnderlinedClickableSpan(String word, Context context) {
		// The word is kept for subclasses' onClick.
		this.word = word;
	}

	// Neither underline nor link colour: the word keeps the colour of the article's markup.
	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setUnderlineText(false);
	}
}
