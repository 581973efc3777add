/*
 * Creates one ad view on first request, with the first caller's context, and hands out that same
 * view afterwards. Pausing and resuming do nothing until it exists.
 */
package de.mimebex.wallpaper;

import android.content.Context;

import com.google.android.gms.ads.AdView;

/**
 * The one ad view that the settings screen shares.
 */
public class SingletonAd {

	private static AdView adView;

	public static AdView getAdView(Context context) {
		if (adView == null) {
			adView = new AdView(context);
		}
		return adView;
	}

	public static void silenceAd() {
		if (adView != null) {
			adView.pause();
		}
	}

	public static void resumeAd() {
		if (adView != null) {
			adView.resume();
		}
	}
}
