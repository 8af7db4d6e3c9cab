/*
 * Runs as an Android service that owns an in-memory audio cache map keyed by URL and answers the
 * CacheInfo calls by delegating to it, with neutral defaults once the map is gone. Work is handed
 * to other services by intent: FileDownloader fetches files, AudioCacheSaver writes the map to a
 * named file and AudioCacheLoader reads one back. Each reports through a broadcast caught by one
 * of three inner receivers registered in onCreate. Those receivers update item status, which the
 * map's listener rebroadcasts and forwards to the client listener. Switching cache files is
 * save-then-load: queueFile parks the target in pendingFileName, and the saver receiver starts the
 * load once the save ends.
 */
package com.TortaVia;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.TortaVia.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheInfo {

	/**
	 * Backing map. It is replaced wholesale when a load finishes and set to null in onDestroy,
	 * which is why every delegate checks it for null.
	 */
	private CacheInfo cache;
	/**
	 * Client listener set by setListener. It may be null, and it is called after the status
	 * broadcast has been sent.
	 */
	private CacheInfo.Listener listener;
	private final Handler handler = new Handler();
	/**
	 * File the current map was last loaded from. It stays empty until the first load completes,
	 * and onDestroy saves the map back to it.
	 */
	private String savedFileName = "";
	/**
	 * File waiting to be loaded after the in-flight save ends; empty means nothing is waiting.
	 */
	private String pendingFileName = "";
	/**
	 * Name of the save in flight. Saver results for other names are ignored, and a second save of
	 * the same name is not started. It is reset to empty on receiver registration and when the
	 * result arrives.
	 */
	private String savingFileName;
	/**
	 * Name of the load in flight, with the same matching and reset rules as savingFileName.
	 */
	private String loadingFileName;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Set when a save or load starts, and cleared when its result arrives or its receiver is
	 * unregistered.
	 */
	private boolean saving;
	private boolean loading;
	
	/**
	 * Starts with a fresh map so the delegates work even before onCreate runs.
	 */
	public AudioCacheService() {
		cache = new AudioCacheMap();
	}
	
	/**
	 * On API 33 (TIRAMISU) and up, registers with RECEIVER_NOT_EXPORTED so that only broadcasts
	 * from this app reach the receiver. Older versions lack that flag and use the plain overload.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, intentFilter);
	}
	
	/**
	 * Hands the whole map, parcelled into the intent, to AudioCacheSaver. Skips null or empty
	 * names, a null map, and a name already being saved. For example, two SAVE_CACHE requests for
	 * the same file before the first result arrives start only one save.
	 */
	private void saveCache(String filename) {
		if ((filename != null) && (filename.length() > 0) && (cache != null) && (!filename.equals(savingFileName))) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// The cast relies on the map being an AudioCacheMap, which is what the constructor,
			// onCreate and the loader receiver install.
			intent.putExtra("com.TortaVia.extra.AUDIO_CACHE", (AudioCacheMap) cache);
			intent.putExtra("com.TortaVia.extra.FILENAME", filename);
			saving = true;
			savingFileName = filename;
			startService(intent);
		}
	}
	
	@Override
	public final CacheItem getItem(String url) {
		// These delegates fall back to an empty item, an empty string, false or NONE once
		// onDestroy has dropped the map.
		return (cache != null) ? cache.getItem(url) : CacheItem.empty();
	}

	@Override
	public final String getCacheDirectory() {
		return (cache != null) ? cache.getCacheDirectory() : "";
	}

	@Override
	public final void setListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	public final void setItemProgress(String url, int progress) {
		if (cache != null)
			cache.setItemProgress(url, progress);
	}

	@Override
	public final void setItemStatusWithProgress(String url, int progress, CacheState status) {
		if (cache != null)
			cache.setItemStatusWithProgress(url, progress, status);
	}

	@Override
	public final void setItemStatus(String url, CacheState status) {
		if (cache != null)
			cache.setItemStatus(url, status);
	}

	@Override
	public final void setItemPath(String url, String path) {
		if (cache != null)
			cache.setItemPath(url, path);
	}

	@Override
	public final void setItemDownloaded(String url, boolean downloaded) {
		if (cache != null)
			cache.setItemDownloaded(url, downloaded);
	}
	
	@Override
	public final boolean containsItem(String url) {
		return (cache != null) ? cache.containsItem(url) : false;
	}
	
	@Override
	public final boolean isCached(String url) {
		return (cache != null) ? cache.isCached(url) : false;
	}
	
	@Override
	public final CacheState getItemStatus(String url) {
		return (cache != null) ? cache.getItemStatus(url) : CacheState.NONE;
	}
	
	@Override
	public final String getItemPath(String url) {
		return (cache != null) ? cache.getItemPath(url) : "";
	}
	
	@Override
	public final String getItemFileName(String url) {
		return (cache != null) ? cache.getItemFileName(url) : "";
	}
	
	@Override
	public final String createItemPath(String url) {
		return (cache != null) ? cache.createItemPath(url) : "";
	}
	
	/**
	 * Asks AudioCacheLoader to read the named file. The new map arrives later in
	 * AudioCacheLoaderReceiver, so lookups until then still use the old map. The guards match
	 * saveCache but are checked against the name being loaded.
	 */
	final void loadCache(String filename) {
		if ((filename != null) && (filename.length() > 0) && (cache != null) && (!filename.equals(loadingFileName))) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.TortaVia.extra.FILENAME", filename);
			loading = true;
			loadingFileName = filename;
			startService(intent);
			// A direct load of the pending file satisfies the queued request. Clearing it here
			// keeps the saver receiver from loading the same file again.
			if (filename.equals(pendingFileName))
				pendingFileName = "";
		}
	}
	
	/**
	 * Switches to another cache file and must not get a null name. With no file loaded yet, it
	 * loads at once; otherwise it saves the current map to savedFileName first. Example: with
	 * "a.dat" loaded, queueFile("b.dat") saves "a.dat" and parks "b.dat". queueFile("a.dat")
	 * instead only clears any parked file.
	 */
	public final void queueFile(String filename) {
		if (filename.length() > 0) {
			if ((savedFileName != null) && (savedFileName.length() != 0)) {
				// Save the current cache first; the pending file is loaded once saving finishes
				if (!filename.equals(savedFileName)) {
					pendingFileName = filename;
					saveCache(savedFileName);
				} else
					pendingFileName = "";
			} else
				loadCache(filename);
		}
	}
	
	/**
	 * Sends a CANCEL intent to FileDownloader only for an item in DOWNLOADING state; queued items
	 * and every other state are left untouched. The item becomes CANCELLED only when
	 * FileDownloaderReceiver gets the downloader's CANCELLED broadcast.
	 */
	public final void cancelDownload(String url) {
		if ((cache != null) && (url != null) && (url.length() > 0)) {
			CacheState status = cache.getItemStatus(url);
			if (status != CacheState.QUEUED) {
				if (status == CacheState.DOWNLOADING) {
					Intent intent = new Intent("com.TortaVia.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
					intent.putExtra("com.TortaVia.extra.FROM_URI", url);
					startService(intent);
				}
			}
		}
	}
	
	/**
	 * Returns false for a null map or empty url, or when caching is disabled and a download would
	 * be needed. Otherwise it returns true, meaning a download was started or the cached copy was
	 * reported, not that the file is already present.
	 */
	public final boolean downloadItem(String url, boolean overwrite, boolean autoPlay) {
		if ((cache == null) || (url == null) || (url.length() <= 0))
			return false;
		
		// A download is needed when forced, when the map does not mark the item cached, or when
		// the recorded path no longer exists on disk. For example, a cached item whose file was
		// removed is fetched again.
		if ((overwrite) || (!cache.isCached(url)) || (!new File(cache.getItemPath(url)).exists())) {
			if (!CacheSettings.getEnableCaching())
				return false;
			// QUEUED is set first, so the listener and broadcast report the item before the
			// downloader picks it up. It turns DOWNLOADING when the downloader's DOWNLOADING
			// broadcast arrives.
			cache.setItemStatus(url, CacheState.QUEUED);
			(new File(cache.getCacheDirectory())).mkdirs();
			final String localPath = cache.createItemPath(url);
			cache.setItemPath(url, localPath);
			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.TortaVia.extra.FROM_URI", url);
			intent.putExtra("com.TortaVia.extra.TO_PATH", cache.getItemPath(url));
			intent.putExtra("com.TortaVia.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.TortaVia.extra.AUTOPLAY", autoPlay);
			// The overwrite argument only chooses this branch; the downloader itself always
			// receives false here.
			intent.putExtra("com.TortaVia.extra.OVERWRITE", false);
			ArrayList<String> forbiddenMimeTypes = new ArrayList<String>();
			forbiddenMimeTypes.add("text/html");
			intent.putStringArrayListExtra("com.TortaVia.extra.UNACCEPTABLE_MIME_TYPES", forbiddenMimeTypes);
			startService(intent);
		} else {
			// File already on disk: marks the item READY and broadcasts ALREADY_IN_CACHE. It
			// carries the same FROM_URI, TO_PATH and AUTOPLAY extras as the DOWNLOADED broadcast,
			// so receivers can treat both alike.
			cache.setItemStatus(url, CacheState.READY);
			Intent intent = new Intent();
			intent.setAction("com.TortaVia.AudioCache.broadcast.ALREADY_IN_CACHE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.TortaVia.extra.FROM_URI", url);
			intent.putExtra("com.TortaVia.extra.TO_PATH", cache.getItemPath(url));
			intent.putExtra("com.TortaVia.extra.AUTOPLAY", autoPlay);
			sendBroadcast(intent);
		}
		
		return true;
	}
	
	/**
	 * Returns true whenever caching is enabled and the item is marked cached, even if the path is
	 * empty or the deletion later fails. The outcome of the file removal is reported only by the
	 * DELETED or ERROR broadcast.
	 */
	public final boolean deleteItem(String url) {
		if ((cache != null) && (url != null) && (url.length() > 0)) {
			if (!CacheSettings.getEnableCaching())
				return false;
			if (cache.isCached(url)) {
				final String localPath = cache.getItemPath(url);
				if ((localPath != null) && (localPath.length() > 0)) {
					if (new File(localPath).exists()) {
						(new FileDeleter(new FileDeleter.Callback() {
							@Override
							public final void onDeleted(boolean deleted) {
								if (deleted) {
									cache.setItemDownloaded(url, false);
									cache.setItemStatus(url, CacheState.READY);
									broadcastDeleteSuccess(url, localPath);
								} else
									broadcastError(url, getString(R.string.unable_to_delete_file, localPath));
							}
						})).execute(new String[] { localPath });
					} else {
						// File already gone: the entry is reset directly, without a DELETED
						// broadcast.
						cache.setItemDownloaded(url, false);
						cache.setItemStatus(url, CacheState.READY);
					}
				}
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Sent for each status change the map listener reports. The status travels as the enum name,
	 * for example "DOWNLOADING".
	 */
	final void broadcastStatusChange(String url, CacheState status) {
		Intent intent = new Intent();
		intent.setAction("com.TortaVia.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.TortaVia.extra.STATUS", status.name());
		intent.putExtra("com.TortaVia.extra.FILE", url);
		sendBroadcast(intent);
	}
	
	/**
	 * Generic error with an empty FILE extra and no message, used when a save, load or download
	 * fails without details.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.TortaVia.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.TortaVia.extra.FILE", "");
		sendBroadcast(intent);
	}
	
	final void broadcastError(String url, String message) {
		Intent intent = new Intent();
		intent.setAction("com.TortaVia.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.TortaVia.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.TortaVia.extra.FILE", url);
		sendBroadcast(intent);
	}
	final void broadcastDeleteSuccess(String url, String localPath) {
		Intent intent = new Intent();
		intent.setAction("com.TortaVia.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.TortaVia.extra.FROM_URI", url);
		intent.putExtra("com.TortaVia.extra.TO_PATH", localPath);
		sendBroadcast(intent);
	}
	/**
	 * Shared by saver and loader cancellations; the FILENAME extra tells which file was involved.
	 */
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.TortaVia.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.TortaVia.extra.FILENAME", filename);
		sendBroadcast(intent);
	}
	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients receive a ServiceBinder wrapping this instance.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		// Replaces a missing map or the shared EMPTY_CACHE with a fresh one, so the listener set
		// next is never attached to the shared empty instance.
		if ((cache == null) || (cache == AudioCacheMap.EMPTY_CACHE))
			cache = new AudioCacheMap();
		
		// Each status change in the map is broadcast and then forwarded to the client listener.
		// The loader receiver installs the same listener on every newly loaded map.
		cache.setListener(new CacheInfo.Listener() {
			@Override
			public final void onStatusChanged(String url, CacheState status) {
				broadcastStatusChange(url, status);
				if (listener != null)
					listener.onStatusChanged(url, status);
			}
		});
		
		// Each receiver is registered only if absent. onDestroy unregisters and nulls them, so a
		// recreated service registers them again.
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.TortaVia.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.TortaVia.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.TortaVia.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.TortaVia.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				registerAppReceiver(downloaderReceiver, intentFilter);
		}
		
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.TortaVia.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.TortaVia.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.TortaVia.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, intentFilter);
				// Registration starts with no save in flight, so a result for an earlier name is
				// ignored.
				saving = false;
				savingFileName = "";
			}
		}
		
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.TortaVia.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.TortaVia.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.TortaVia.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, intentFilter);
				loading = false;
				loadingFileName = "";
			}
		}
	}

	@Override
	public void onDestroy() {
		// The receivers are removed before the final save starts, so its result is not handled by
		// this service.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		// Saves back to the file the map came from, and must run before cache is nulled because
		// saveCache skips a null map. With no file loaded, savedFileName is empty and nothing is
		// saved.
		saveCache(savedFileName);
		if (cache != null)
			cache.setListener(null);
		cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches by action. SAVE_CACHE and LOAD_CACHE fall back to the default file name when
		// none is given, while START and SET_ITEM do nothing beyond starting the service.
		String action = intent.getAction();
		String argument = "";
		
		if (action.equals("com.TortaVia.AudioCache.action.START")) {
			// Do nothing
		} else if (action.equals("com.TortaVia.AudioCache.action.SAVE_CACHE")) {
			argument = intent.getStringExtra("com.TortaVia.extra.FILENAME");
			if ((argument == null) || (argument.length() == 0))
				argument = "com.TortaVia_cache.dat";
			saveCache(argument);
		} else if (action.equals("com.TortaVia.AudioCache.action.LOAD_CACHE")) {
			argument = intent.getStringExtra("com.TortaVia.extra.FILENAME");
			if ((argument == null) || (argument.length() == 0))
				argument = "com.TortaVia_cache.dat";
			loadCache(argument); 
		} else if (action.equals("com.TortaVia.AudioCache.action.SET_ITEM")) {
			// Do nothing
		} else if (action.equals("com.TortaVia.AudioCache.action.DOWNLOAD")) {
			argument = intent.getStringExtra("com.TortaVia.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.TortaVia.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.TortaVia.extra.AUTOPLAY", false);
			downloadItem(argument, overwrite, autoPlay);
		} else if (action.equals("com.TortaVia.AudioCache.action.DELETE")) {
			argument = intent.getStringExtra("com.TortaVia.extra.FROM_URI");
			deleteItem(argument);
		}
		
		// START_NOT_STICKY: if the process is killed, the system does not recreate the service
		// just to deliver a null intent.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again after all have
		// unbound.
		return true;
	}
	
	/**
	 * Handles only the result of the in-flight save. SAVED, CANCELLED and ERROR all clear the
	 * in-flight state and then load the pending file, so a failed save still lets the switch
	 * proceed. Each result is relayed as this service's own broadcast.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.TortaVia.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.TortaVia.extra.FILENAME");
				if ((filename != null) && filename.equals(savingFileName)) {
					Intent intentSaved = new Intent();
					intentSaved.setAction("com.TortaVia.AudioCache.broadcast.SAVED");
					intentSaved.addCategory(Intent.CATEGORY_DEFAULT);
					intentSaved.putExtra("com.TortaVia.extra.FILENAME", filename);
					sendBroadcast(intentSaved);
					saving = false;
					savingFileName = "";
					// loadCache clears pendingFileName itself when it starts. The reset below also
					// clears it when loadCache skips, for example when that file is already
					// loading.
					if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.TortaVia.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.TortaVia.extra.FILENAME");
				if ((filename != null) && filename.equals(savingFileName)) {
					broadcastCancelled(filename);
					saving = false;
					savingFileName = "";
					if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.TortaVia.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.TortaVia.extra.FILENAME");
				if ((filename != null) && filename.equals(savingFileName)) {
					broadcastError();
					saving = false;
					savingFileName = "";
					if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}
	
	/**
	 * On LOADED, the parcelled map from the intent replaces the current one and its name becomes
	 * savedFileName, so later saves write back to that file. Cancel and error keep the old map and
	 * savedFileName.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.TortaVia.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.TortaVia.extra.FILENAME");
				if ((filename != null) && filename.equals(loadingFileName)) {
					savedFileName = filename;
					cache = (AudioCacheMap) intent.getParcelableExtra("com.TortaVia.extra.AUDIO_CACHE");
					if (filename.equals(pendingFileName))
						pendingFileName = "";
					// The new map needs the same listener that onCreate set; without it, status
					// changes of the loaded items would not be broadcast or forwarded.
					cache.setListener(new Listener() {
						@Override
						public final void onStatusChanged(String url, CacheState status) {
							broadcastStatusChange(url, status);
							if (listener != null)
								listener.onStatusChanged(url, status);
						}
					});
					Intent intentLoaded = new Intent();
					intentLoaded.setAction("com.TortaVia.AudioCache.broadcast.LOADED");
					intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					intentLoaded.putExtra("com.TortaVia.extra.FILENAME", filename);
					sendBroadcast(intentLoaded);
					loading = false;
					loadingFileName = "";
				}
			} else if ("com.TortaVia.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.TortaVia.extra.FILENAME");
				if ((filename != null) && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					loading = false;
					loadingFileName = "";
				}
			} else if ("com.TortaVia.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.TortaVia.extra.FILENAME");
				if ((filename != null) && filename.equals(loadingFileName)) {
					broadcastError();
					loading = false;
					loadingFileName = "";
				}
			}
		}
	}
	
	/**
	 * Ignores results for URLs missing from the current map, for example one queued before a
	 * different cache file was loaded. Status changes go through the map, so the listener also
	 * broadcasts STATUS_CHANGE alongside the specific broadcasts sent here.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.TortaVia.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String remoteUrl = intent.getStringExtra("com.TortaVia.extra.FROM_URI");
				if (!((remoteUrl == null) || (remoteUrl.length() <= 0) || (!cache.containsItem(remoteUrl)))) {
					String localPath = intent.getStringExtra("com.TortaVia.extra.TO_PATH");
					cache.setItemStatus(remoteUrl, CacheState.DOWNLOADING);
					Intent intentDownloading = new Intent();
					intentDownloading.setAction("com.TortaVia.AudioCache.broadcast.DOWNLOADING");
					intentDownloading.addCategory(Intent.CATEGORY_DEFAULT);
					intentDownloading.putExtra("com.TortaVia.extra.FROM_URI", remoteUrl);
					intentDownloading.putExtra("com.TortaVia.extra.TO_PATH", localPath);
					sendBroadcast(intentDownloading);
				}
			}
			
			// This is a separate if rather than else-if, but an intent carries one action, so at
			// most one branch runs.
			if ("com.TortaVia.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String remoteUrl = intent.getStringExtra("com.TortaVia.extra.FROM_URI");
				if (!((remoteUrl == null) || (remoteUrl.length() <= 0) || (!cache.containsItem(remoteUrl)))) {
					String localPath = intent.getStringExtra("com.TortaVia.extra.TO_PATH");
					// The item is flagged downloaded before its status changes, so listeners
					// reacting to DOWNLOADED already see the flag set.
					cache.setItemDownloaded(remoteUrl, true);
					cache.setItemStatus(remoteUrl, CacheState.DOWNLOADED);
					boolean autoPlay = intent.getBooleanExtra("com.TortaVia.extra.AUTOPLAY", false);
					Intent intentDownloaded = new Intent();
					intentDownloaded.setAction("com.TortaVia.AudioCache.broadcast.DOWNLOADED");
					intentDownloaded.addCategory(Intent.CATEGORY_DEFAULT);
					intentDownloaded.putExtra("com.TortaVia.extra.FROM_URI", remoteUrl);
					intentDownloaded.putExtra("com.TortaVia.extra.TO_PATH", localPath);
					intentDownloaded.putExtra("com.TortaVia.extra.AUTOPLAY", autoPlay);
					sendBroadcast(intentDownloaded);
				}
			} else if ("com.TortaVia.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String remoteUrl = intent.getStringExtra("com.TortaVia.extra.FROM_URI");
				if (!((remoteUrl == null) || (remoteUrl.length() <= 0) || (!cache.containsItem(remoteUrl))))
					cache.setItemStatus(remoteUrl, CacheState.CANCELLED);
			} else if ("com.TortaVia.FileDownloader.broadcast.ERROR".equals(action)) {
				String remoteUrl = intent.getStringExtra("com.TortaVia.extra.FROM_URI");
				if (!((remoteUrl == null) || (remoteUrl.length() <= 0) || (!cache.containsItem(remoteUrl)))) {
					cache.setItemStatus(remoteUrl, CacheState.ERROR);
					// A message from the downloader is relayed together with the URL. Without one,
					// the generic error is sent, and it carries no URL.
					String errorMessage = intent.getStringExtra("com.TortaVia.extra.ERROR_MESSAGE");
					if ((errorMessage != null) && (errorMessage.length() > 0)) {
						Intent intentError = new Intent();
						intentError.setAction("com.TortaVia.AudioCache.broadcast.ERROR");
						intentError.addCategory(Intent.CATEGORY_DEFAULT);
						intentError.putExtra("com.TortaVia.extra.ERROR_MESSAGE", errorMessage);
						intentError.putExtra("com.TortaVia.extra.FILE", remoteUrl);
						sendBroadcast(intentError);
					} else
						broadcastError();
				}
			}
		}
		
	}

}
