package com.TortaVia;

/**
 * Receives a track's tags from AssetInfoTask or StreamInfoTask on the UI thread.
 */
interface LoadCallback {
	// info is null when the tags could not be read.
	void onLoaded(TrackInfo info);
}
