package com.TortaVia;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.TortaVia.CacheItem.CacheState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache data: a map from remote URL to CacheItem, kept in insertion order. The cache
 * service reads it on the main thread and the screens' sync tasks on a worker thread, so every
 * access to the items is synchronized. The listener is told of each status change, outside the
 * lock. It is not parcelled or saved.
 */
public class AudioCacheMap implements CacheInfo, Parcelable {

	// The cache service replaces this shared instance by a new map when it finds it.
	public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private volatile Listener listener;
	private volatile String cacheDirectory;

	public AudioCacheMap() {
	}

	// Returns the item of the URL, creating it (state NONE, no path) when it is not there yet.
	// The caller holds the lock.
	private CacheItem obtainItem(String url) {
		CacheItem item = items.get(url);
		if (item == null) {
			item = new CacheItem();
			items.put(url, item);
		}
		return item;
	}

	private void notifyStatus(String url, CacheState status) {
		Listener current = listener;
		if (current != null)
			current.onStatusChanged(url, status);
	}

	@Override
	public final synchronized CacheItem getItem(String url) {
		CacheItem item = items.get(url);
		return (item != null) ? item : CacheItem.empty();
	}

	/**
	 * The folder "audio_cache" in the app's external files folder, or in its internal files folder
	 * when there is no external storage. Empty while the application has no context yet.
	 */
	@Override
	public final String getCacheDirectory() {
		if (cacheDirectory == null) {
			Context context = AndromoApplication.getAppContext();
			if (context != null) {
				File base = context.getExternalFilesDir(null);
				if (base == null)
					base = context.getFilesDir();
				cacheDirectory = new File(base, "audio_cache").getPath();
			}
		}
		return (cacheDirectory != null) ? cacheDirectory : "";
	}

	@Override
	public final void setListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	public final void setItemProgress(String url, int progress) {
		if (url == null)
			return;
		synchronized (this) {
			obtainItem(url).progress = progress;
		}
	}

	@Override
	public final void setItemStatusWithProgress(String url, int progress, CacheState status) {
		setItemProgress(url, progress);
		setItemStatus(url, status);
	}

	@Override
	public final void setItemStatus(String url, CacheState status) {
		if (url == null)
			return;
		if (status == null)
			status = CacheState.NONE;
		boolean changed;
		synchronized (this) {
			CacheItem item = obtainItem(url);
			changed = (item.state != status);
			item.state = status;
		}
		if (changed)
			notifyStatus(url, status);
	}

	@Override
	public final void setItemPath(String url, String path) {
		if (url == null)
			return;
		synchronized (this) {
			obtainItem(url).path = (path != null) ? path : "";
		}
	}

	@Override
	public final void setItemDownloaded(String url, boolean downloaded) {
		if (url == null)
			return;
		synchronized (this) {
			obtainItem(url).downloaded = downloaded;
		}
	}

	@Override
	public final synchronized boolean containsItem(String url) {
		return (url != null) && items.containsKey(url);
	}

	/**
	 * True when the item is marked downloaded. Whether its file is still on disk is for the caller
	 * to check (the cache service re-downloads or resets an item whose file is gone).
	 */
	@Override
	public final synchronized boolean isCached(String url) {
		CacheItem item = (url != null) ? items.get(url) : null;
		return (item != null) && item.downloaded;
	}

	@Override
	public final synchronized CacheState getItemStatus(String url) {
		CacheItem item = (url != null) ? items.get(url) : null;
		return (item != null) ? item.state : CacheState.NONE;
	}

	/**
	 * The item's local path: null for an unknown URL, empty for an item without a file.
	 */
	@Override
	public final synchronized String getItemPath(String url) {
		CacheItem item = (url != null) ? items.get(url) : null;
		return (item != null) ? item.path : null;
	}

	/**
	 * The file name part of the item's local path: null for an unknown URL, empty for an item
	 * without a file.
	 */
	@Override
	public final synchronized String getItemFileName(String url) {
		CacheItem item = (url != null) ? items.get(url) : null;
		if (item == null)
			return null;
		return (item.path.length() > 0) ? new File(item.path).getName() : "";
	}

	/**
	 * Makes a new local path in the cache directory for the URL, named after the URL's last path
	 * segment with its extension kept ("song.wav", then "song_1.wav", ...). The path names no
	 * existing file and no other item's file. Empty without a cache directory or URL.
	 */
	@Override
	public final String createItemPath(String url) {
		String directory = getCacheDirectory();
		if ((directory.length() == 0) || (url == null) || (url.length() == 0))
			return "";
		String name = Uri.parse(url).getLastPathSegment();
		if ((name == null) || (name.length() == 0))
			name = "audio";
		name = name.replaceAll("[^A-Za-z0-9._-]", "_");
		if (name.length() > 100)
			name = name.substring(name.length() - 100);
		int dot = name.lastIndexOf('.');
		String base = (dot > 0) ? name.substring(0, dot) : name;
		String extension = (dot > 0) ? name.substring(dot) : "";
		synchronized (this) {
			String path = new File(directory, name).getPath();
			for (int n = 1; !isFreePath(url, path); n++)
				path = new File(directory, base + "_" + n + extension).getPath();
			return path;
		}
	}

	// The caller holds the lock.
	private boolean isFreePath(String url, String path) {
		if (new File(path).exists())
			return false;
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			if ((!entry.getKey().equals(url)) && path.equals(entry.getValue().path))
				return false;
		}
		return true;
	}

	/**
	 * The items as JSON, for AudioCacheSaver: {"items":[{"url", "downloaded", "state", "path",
	 * "progress"}, ...]}.
	 */
	final synchronized JSONObject toJson() throws JSONException {
		JSONArray array = new JSONArray();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			JSONObject object = new JSONObject();
			object.put("url", entry.getKey());
			object.put("downloaded", item.downloaded);
			object.put("state", item.state.name());
			object.put("path", item.path);
			object.put("progress", item.progress);
			array.put(object);
		}
		JSONObject json = new JSONObject();
		json.put("items", array);
		return json;
	}

	/**
	 * A map read back from toJson's form, for AudioCacheLoader. An unknown state name reads as
	 * NONE.
	 */
	static AudioCacheMap fromJson(JSONObject json) throws JSONException {
		AudioCacheMap map = new AudioCacheMap();
		JSONArray array = json.getJSONArray("items");
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.getJSONObject(i);
			CacheItem item = new CacheItem();
			item.downloaded = object.optBoolean("downloaded", false);
			item.state = stateOf(object.optString("state", ""));
			item.path = object.optString("path", "");
			item.progress = object.optInt("progress", 0);
			map.items.put(object.getString("url"), item);
		}
		return map;
	}

	private static CacheState stateOf(String name) {
		if (name == null)
			return CacheState.NONE;
		try {
			return CacheState.valueOf(name);
		} catch (IllegalArgumentException e) {
			return CacheState.NONE;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeInt(item.downloaded ? 1 : 0);
			dest.writeString(item.state.name());
			dest.writeString(item.path);
			dest.writeInt(item.progress);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			AudioCacheMap map = new AudioCacheMap();
			int count = source.readInt();
			for (int i = 0; i < count; i++) {
				String url = source.readString();
				CacheItem item = new CacheItem();
				item.downloaded = (source.readInt() != 0);
				item.state = stateOf(source.readString());
				String path = source.readString();
				item.path = (path != null) ? path : "";
				item.progress = source.readInt();
				if (url != null)
					map.items.put(url, item);
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};

}
