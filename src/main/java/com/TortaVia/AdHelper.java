package com.TortaVia;

import android.app.Activity;
import android.widget.LinearLayout;

// A plain stand-in for the ad service: it joins no ad network, so a banner container stays empty and an interstitial never loads.
final class AdHelper {

	private AdHelper() {
	}

	/**
	 * Called once from AndromoApplication.onCreate, after Flurry has started.
	 */
	static void initialize() {
	}

	/**
	 * Would place a banner in the container; no banner is served, so it stays empty.
	 */
	static void load(Activity activity, LinearLayout container) {
	}

	/**
	 * Would reload the banner when a screen comes back.
	 */
	static void resume() {
	}

	/**
	 * Called by InterstitialHelperBase once the action around an interstitial has run.
	 */
	static void onInterstitialFinished() {
	}
}
