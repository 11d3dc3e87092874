/*
 * Stand-in for the ads SDK's banner view (an ad service is not rebuilt here): a plain grey
 * placeholder of the banner's size. No ad is fetched.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {
	AdRequest request;

	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
		float density = activity.getResources().getDisplayMetrics().density;
		setMinimumWidth(Math.round(size.width * density));
		setMinimumHeight(Math.round(size.height * density));
		setBackgroundColor(Color.LTGRAY);
	}

	// A plain View would take all the room that wrap_content allows; the banner keeps its size.
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	public void loadAd(AdRequest request) {
		this.request = request;
	}
}
