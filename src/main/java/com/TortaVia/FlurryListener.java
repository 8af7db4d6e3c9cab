package com.TortaVia;

import com.flurry.android.FlurryAgentListener;

/**
 * Flurry's session listener, given to FlurryAgent.Builder in AndromoApplication.
 */
public class FlurryListener implements FlurryAgentListener {

	@Override
	public void onSessionStarted() {
		// Nothing waits for the session to start.
	}
}
