package com.TortaVia;

/**
 * One entry of the audio cache: the state of a remote track, its local file and its stored
 * progress. AudioCacheMap owns the entries and changes them.
 */
public class CacheItem {

	/**
	 * The states of a cache entry. NONE to ERROR come from the cache service and the downloader;
	 * PLAYING to PAUSED are set by the screens' cache sync tasks from the player state.
	 */
	public enum CacheState {
		NONE,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		READY,
		CANCELLED,
		ERROR,
		PLAYING,
		STREAMING,
		STOPPED,
		PAUSED
	}

	// Returned for an unknown URL or a destroyed cache. Nothing may change it.
	private static final CacheItem EMPTY = new CacheItem();

	public boolean downloaded;
	public CacheState state = CacheState.NONE;
	// The local file; empty until the item gets one
	public String path = "";
	// The stored progress (a playback position in ms for the screens)
	public int progress;

	CacheItem() {
	}

	public static CacheItem empty() {
		return EMPTY;
	}

}
