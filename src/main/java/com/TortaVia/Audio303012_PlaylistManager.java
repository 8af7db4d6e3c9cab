package com.TortaVia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * LOAD, EXPAND and SAVE run one at a time in onHandleIntent on the worker thread. CANCEL takes
 * effect in onStartCommand on the main thread, so it can reach a job that is already running. The
 * status is also persisted so that other components can read it through getStatus.
 */
public class Audio303012_PlaylistManager extends IntentService {
	/**
	 * This is static, so the loaded or expanded list outlives the service instance. EXPAND and
	 * SAVE read it from here.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;

	// These status values represent different finished states of the operation
	// ERROR_* is for finished operation with errors at the end
	// The rest have no error conditions; they specify the last part of the operation
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio303012_PlaylistManager(){
		super("Audio303012_PlaylistManager");
	}

	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}

	/**
	 * Load the specified list from a file.
	 *
	 * @param filename        the name of the file to load
	 * @param maxAgeMillisecs the maximum age of the file; zero or less accepts any age
	 * @return the new list in case of success, or null
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();

				loader.load(this, filename);

				// A cancelled load returns null without setting a status, so the caller's
				// LOADING stays in place; a failed one sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.isFailed()) {
					// now is taken before load, so the time the load takes does not count toward
					// the age.
					final long ageMillisecs = now - loader.timestamp;

					// For example, a max age of 86,400,000 ms and a file written 25 hours ago give
					// an age of 90,000,000 ms. That is STALE, and the method returns null.
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						// Do not use the playlist if the file is too old
						// Lists with negative ages are treated as stale, too
						setStatus(PlaylistStatus.STALE);
					} else {
						// At last, we have the new list
						playlist = loader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	static PlaylistStatus getStatus(final ContextWrapper context){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// No status set for the manager?
		final SharedPreferences prefs =
				context.getSharedPreferences("com.TortaVia.Audio303012.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name is no longer a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static void setCurrentPlaylist(final Playlist playlist){
		currentPlaylist = playlist;
	}

	/**
	 * Save the specified playlist into a file.
	 *
	 * @param playlist the playlist to save
	 * @param filename the file to save the list in
	 */
	private void savePlaylist(final Playlist playlist, final String filename){
		// A null playlist, or a null or empty filename, skips to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistFile(playlist);

			if (loader == null) {
				return;
			}

			try {
				// The filename may be incorrect
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				final Intent savedIntent = new Intent();

				savedIntent.setAction("com.TortaVia.Audio303012.PlaylistManager.broadcast.PLAYLIST_SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra("com.TortaVia.PlaylistManager.extra.FILENAME", filename);

				sendBroadcast(savedIntent);

				// Returning here skips the error path. After valid input, only an IOException from
				// save reaches it.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(final PlaylistStatus _status){
		// The field feeds the broadcasts, and the preferences copy is for getStatus. commit writes
		// synchronously, so the status is stored before any broadcast that follows.
		status = _status;

		final SharedPreferences prefs =
				getSharedPreferences("com.TortaVia.Audio303012.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("STATUS", _status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId){
		final Intent errorIntent = new Intent();

		errorIntent.setAction("com.TortaVia.Audio303012.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.TortaVia.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.TortaVia.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.TortaVia.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		sendBroadcast(errorIntent);
	}

	// Use these ones to check the status
	static boolean isExpanding(final ContextWrapper context){
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context){
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context){
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Check if the loader needs to be stopped
		// But don't do this if we intend to save a playlist
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}
		}

		// Check if the expander needs to be stopped, too
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.TortaVia.Audio303012.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.TortaVia.PlaylistManager.extra.FILENAME");

				// 24 hour playlist cache by default
				final long maxAgeMillisecs =
						intent.getLongExtra("com.TortaVia.PlaylistManager.extra.MAX_AGE_MILLISECS",
								24 * 3600 * 1000);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Try loading the list
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// In case of successful load, broadcast it
					if (!cancelled && (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								final Intent loadedIntent = new Intent();

								loadedIntent.setAction(
										"com.TortaVia.Audio303012.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// currentPlaylist is set before the broadcast, so receivers can
								// read it through getCurrentPlaylist.
								currentPlaylist = playlist;
								loadedIntent.putExtra("com.TortaVia.PlaylistManager.extra.FILENAME", filename);

								sendBroadcast(loadedIntent);
							}
						} else {
							final Intent notLoadedIntent = new Intent();

							notLoadedIntent.setAction(
									"com.TortaVia.Audio303012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// This is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
							notLoadedIntent.putExtra("com.TortaVia.PlaylistManager.extra.STATUS", status.name());
							notLoadedIntent.putExtra("com.TortaVia.PlaylistManager.extra.FILENAME", filename);

							sendBroadcast(notLoadedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if ("com.TortaVia.Audio303012.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist playlist;
				// This is a snapshot of the static, so one list is used throughout even if
				// currentPlaylist is replaced meanwhile.
				final Playlist srcPlaylist = currentPlaylist;

				if (srcPlaylist != null) {
					final String playlistId = srcPlaylist.id;

					final int filesResId =
							intent.getIntExtra("com.TortaVia.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId =
							intent.getIntExtra("com.TortaVia.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId =
							intent.getIntExtra("com.TortaVia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId =
							intent.getIntExtra("com.TortaVia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String filename = intent.getStringExtra("com.TortaVia.PlaylistManager.extra.FILENAME");

					// A null filename passes this check, and savePlaylist then ends in
					// ERROR_SAVING.
					final boolean saveAfterExpanding =
							!"".equals(filename) &&
									intent.getBooleanExtra(
											"com.TortaVia.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylist.id);

						playlist = null;
						return;
					} else if (srcPlaylist != null) {
						final Resources srcResources = getResources();

						if (srcResources != null) {
							expander =
									new Playlist.PlaylistBuilder(srcPlaylist.id, srcPlaylist.title);
							if (expander != null) {
								// Get the arrays; the order of files and parallel arrays
								// is rather important
								final String[] files = srcResources.getStringArray(filesResId);
								final String[] titles = srcResources.getStringArray(titlesResId);
								final String[]
										descriptions =
										srcResources.getStringArray(descriptionsResId);
								final String[]
										trackTypes =
										srcResources.getStringArray(trackTypesResId);

								// Copy the list properties, then expand the list with the tracks
								final Playlist.PlaylistBuilder builder = expander;
								builder.author = srcPlaylist.author;
								builder.artworkUrl = srcPlaylist.artworkUrl;
								builder.description = srcPlaylist.description;
								builder.flags = srcPlaylist.flags;
								playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}

					// Cancellation is checked before the result, so a cancelled expander reports
					// CANCELLED_EXPANDING even if build returned a list.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
							final Intent expandedIntent = new Intent();

							expandedIntent.setAction(
									"com.TortaVia.Audio303012.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;
							expandedIntent.putExtra("com.TortaVia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

							sendBroadcast(expandedIntent);
						}

						// The save runs in this same worker pass, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.TortaVia.Audio303012.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra("com.TortaVia.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.TortaVia.Audio303012.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null
				&& "com.TortaVia.Audio303012.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// This runs before the intent is queued, so a job already inside onHandleIntent sees
			// the cancel through the volatile fields.
			cancelled = true;

			// Cancel the loading process now
			if (loader != null) {
				loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}

			// As well as the expansion one
			if (expander != null) {
				expander.cancel();
			}

			// stopSelf leads to onDestroy. The CANCEL intent is still passed to super below, and
			// onHandleIntent does nothing for it.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
