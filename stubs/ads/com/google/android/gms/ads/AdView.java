/*
 * Stand-in for the ad service's AdView (stubs/ads): a plain grey placeholder banner that serves no
 * ads, with the members that the app calls.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(Context context) {
		super(context);
		setBackgroundColor(Color.LTGRAY);
		setTextColor(Color.BLACK);
		setGravity(Gravity.CENTER);
		setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
	}

	/**
	 * Ignores the request and only sets text, where the library fetches and shows an ad.
	 */
	public void loadAd(AdRequest request) {
		setText("ad placeholder");
	}

	public void pause() {
		setText("ad placeholder (paused)");
	}

	public void resume() {
		setText("ad placeholder");
	}
}
