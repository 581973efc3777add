/*
 * Stand-in for the ad service's AdRequest (stubs/ads): carries nothing, as no ads are served.
 */
package com.google.android.gms.ads;

public class AdRequest {

	public static class Builder {
		/**
		 * Builds an empty request; the library's builder also takes targeting options.
		 */
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
