package com.TortaVia;

/**
 * Access to the audio cache: one CacheItem per remote URL. AudioCacheMap holds the data and
 * AudioCacheService passes the calls on to its map.
 */
public interface CacheInfo {

	/**
	 * Told of each status change of an item.
	 */
	interface Listener {
		void onStatusChanged(String url, CacheItem.CacheState status);
	}

	CacheItem getItem(String url);

	String getCacheDirectory();

	void setListener(Listener listener);

	void setItemProgress(String url, int progress);

	void setItemStatusWithProgress(String url, int progress, CacheItem.CacheState status);

	void setItemStatus(String url, CacheItem.CacheState status);

	void setItemPath(String url, String path);

	void setItemDownloaded(String url, boolean downloaded);

	boolean containsItem(String url);

	boolean isCached(String url);

	CacheItem.CacheState getItemStatus(String url);

	String getItemPath(String url);

	String getItemFileName(String url);

	String createItemPath(String url);

}
