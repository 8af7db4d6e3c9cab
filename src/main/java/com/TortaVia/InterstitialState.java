package com.TortaVia;

/**
 * When InterstitialHelperBase runs the caller's action, as returned by its getState().
 */
final class InterstitialState {

	private InterstitialState() {
	}

	// Before the ad is tried
	static final int RUN_BEFORE_SHOW = 0;
	// Right after the ad is shown
	static final int RUN_AFTER_SHOW = 1;
	// When the ad is dismissed
	static final int RUN_ON_DISMISS = 2;
	// When the ad is dismissed or fails
	static final int RUN_ON_DISMISS_OR_FAIL = 3;
}
