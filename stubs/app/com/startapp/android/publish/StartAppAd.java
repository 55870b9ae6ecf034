/*
 * Stand-in for the StartApp interstitial ad (not served here; ads are not rebuilt): it loads and
 * shows no ad.
 */
package com.startapp.android.publish;

import android.content.Context;

public class StartAppAd {

	public enum AdMode {
		AUTOMATIC
	}

	public StartAppAd(Context context) {
	}

	public void loadAd(AdMode mode) {
	}
}
