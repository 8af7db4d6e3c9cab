package com.TortaVia;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The audio cache settings, read from the app's default shared preferences. Until the
 * application has a context the defaults apply: caching on, auto download off.
 */
public final class CacheSettings {

	static final String KEY_ENABLE_CACHING = "enable_caching";
	static final String KEY_AUTO_DOWNLOAD = "auto_download";

	private CacheSettings() {
	}

	private static SharedPreferences getPreferences() {
		Context context = AndromoApplication.getAppContext();
		return (context != null) ? PreferenceManager.getDefaultSharedPreferences(context) : null;
	}

	/**
	 * True when tracks may be downloaded to the cache and downloaded files are kept.
	 */
	public static boolean getEnableCaching() {
		SharedPreferences preferences = getPreferences();
		return (preferences != null) ? preferences.getBoolean(KEY_ENABLE_CACHING, true) : true;
	}

	/**
	 * True when the screens' cache sync downloads the items queued in the cache.
	 */
	public static boolean isAutoDownloadEnabled() {
		SharedPreferences preferences = getPreferences();
		return (preferences != null) ? preferences.getBoolean(KEY_AUTO_DOWNLOAD, false) : false;
	}

}
