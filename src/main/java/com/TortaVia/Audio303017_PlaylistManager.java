/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND builds a fuller playlist from four string-array resources and can then save it, and
 * SAVE writes the current playlist to a file. CANCEL is handled in onStartCommand on the main
 * thread, so it can flag the running task through volatile fields while the worker is still busy.
 * Each step records its status both in a field and in private SharedPreferences, so the static
 * getStatus and is* helpers can read progress from any Context. The loaded or expanded playlist is
 * kept in a static field, which EXPAND and SAVE read as their input, and every outcome is
 * announced by a broadcast with the default category.
 */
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
 * Loads, expands and saves playlists in the background and reports the outcome by broadcast.
 */
public class Audio303017_PlaylistManager extends IntentService {

	/**
	 * Reports the status most recently set by setStatus, so callers must set the failure status
	 * first; the file name and playlist id extras are added only when non-null, so receivers must
	 * treat both as optional.
	 */
	private void broadcastError(final String fileName, final String playlistId) {

		final Intent completeIntent = new Intent();
		completeIntent.setAction("com.TortaVia.Audio303017.PlaylistManager.broadcast.ERROR");
		completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
		completeIntent.putExtra("com.TortaVia.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			completeIntent.putExtra("com.TortaVia.PlaylistManager.extra.FILENAME",
				fileName);
		}
		if (playlistId != null) {
			completeIntent.putExtra("com.TortaVia.PlaylistManager.extra.PLAYLIST_ID",
				playlistId);
		}
		sendBroadcast(completeIntent);
	}

	/**
	 * The playlist lives in a static field, so it outlasts any single service instance while the
	 * process lives; EXPAND and SAVE use whatever was set here or by a successful LOAD or EXPAND.
	 */
	static Playlist getCurrentPlaylist() {

		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {

		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when the preferences are unavailable or hold no STATUS key; a stored string
	 * that is not a PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = context.getSharedPreferences("com.TortaVia.Audio303017.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(final ContextWrapper context) {

		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as loading here, and as saving in isSaving, because an EXPAND request
	 * can end with a save.
	 */
	static boolean isLoading(final ContextWrapper context) {

		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(final ContextWrapper context) {

		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	public Audio303017_PlaylistManager() {

		super("Audio303017_PlaylistManager");
	}

	/**
	 * Held in a field, rather than a local, so onStartCommand and onDestroy can cancel an
	 * expansion that is running on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	@Override
	public void onCreate() {

		super.onCreate();
	}

	@Override
	public void onDestroy() {

		// While the status is SAVING, a file being written is left alone; otherwise an unfinished
		// file operation is marked CANCELLED.
		if (status != PlaylistStatus.SAVING && playlistFile != null) {

			if (playlistFile.isRunning() || playlistFile.isPending()) {

				playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}
		}
		if (expander != null) {

			if (expander.isRunning() || expander.isPending()) {

				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			//Load the specified playlist.  The loaded playlist is kept as the current playlist for immediate Activity retrieval.
			if ("com.TortaVia.Audio303017.PlaylistManager.action.LOAD".equals(action)) {

				// The status is set before the extras are checked, so even a bad request passes
				// through LOADING before it ends in an error status.
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra("com.TortaVia.PlaylistManager.extra.FILENAME");
				// Without the extra, files older than one day count as stale: 1000 × 60 × 60 × 24
				// = 86,400,000 ms.
				final long maxAgeMilliseconds = intent.getLongExtra("com.TortaVia.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L);

				if (fileName != null && ! "".equals(fileName)) {

					final Playlist playlist = this.loadPlaylist(fileName, maxAgeMilliseconds);

					//Send a Broadcast Intent to announce the completion, cancellation or failure of loading.
					if (! this.cancelled && (playlistFile == null || ! playlistFile.isCancelled()) && (expander == null || ! expander.isCancelled())) {

						// Reached only when no cancellation was flagged, whether on the service,
						// the file or the builder; a null playlist then means loadPlaylist has
						// already set STALE, NOT_FOUND or ERROR_LOADING.
						if (playlist != null) {

							if (playlist != null) {

								final Intent completeIntent = new Intent();
								completeIntent.setAction("com.TortaVia.Audio303017.PlaylistManager.broadcast.PLAYLIST_LOADED");
								completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced before the broadcast, so a
								// receiver that calls getCurrentPlaylist sees the new one.
								currentPlaylist = playlist;
								completeIntent.putExtra("com.TortaVia.PlaylistManager.extra.FILENAME", fileName);
								sendBroadcast(completeIntent);
							}
						} else {

							final Intent completeIntent = new Intent();
							completeIntent.setAction("com.TortaVia.Audio303017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// STATUS tells receivers why nothing was loaded: STALE, NOT_FOUND or
							// ERROR_LOADING.
							completeIntent.putExtra("com.TortaVia.PlaylistManager.extra.STATUS", status.name());
							completeIntent.putExtra("com.TortaVia.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(completeIntent);
						}
					} else {

						// A cancelled load still sends ERROR, with CANCELLED_LOADING as its
						// status, so listeners always get a reply.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				} else {
					//Always report the error.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ("com.TortaVia.Audio303017.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {

					final String playlistId = playlist.id;
					// A missing id defaults to 0, and all four ids are passed to getStringArray
					// below, so callers must supply every one.
					final int filesResId = intent.getIntExtra("com.TortaVia.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.TortaVia.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.TortaVia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.TortaVia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.TortaVia.PlaylistManager.extra.FILENAME");
					// Saving needs the flag and a non-empty name; a null name passes this test,
					// and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = ! "".equals(fileName) && intent.getBooleanExtra("com.TortaVia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist expandedPlaylist = null;
					// A CANCEL that arrived before expansion began stops it here, before any
					// resources are read.
					if (this.cancelled) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {

						final Resources resources = getResources();
						if (resources != null) {

							// The builder takes the id and title; the other metadata is copied
							// from the current playlist before the four arrays are added as
							// tracks.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (expander != null) {

								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.artworkUrl = playlist.artworkUrl;
								expander.author = playlist.author;
								expander.language = playlist.language;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					//Send a Broadcast Intent to announce completion, cancellation or failure of expansion.
					if (expander != null && expander.isCancelled()) {

						// Cancellation reported by the builder takes precedence over any playlist
						// it may have returned.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {

						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {

							final Intent completeIntent = new Intent();
							completeIntent.setAction("com.TortaVia.Audio303017.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							completeIntent.putExtra("com.TortaVia.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(completeIntent);
						}

						// The save runs only after the EXPANDED broadcast, so listeners then get
						// PLAYLIST_SAVED or ERROR with ERROR_SAVING.
						if (saveAfterExpanding) {

							this.savePlaylist(expandedPlaylist, fileName);
						}
					} else {

						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {

					// EXPAND needs a current playlist, from an earlier LOAD or from
					// setCurrentPlaylist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.TortaVia.Audio303017.PlaylistManager.action.SAVE".equals(action)) {

				// Saves the static current playlist; a null playlist or missing name ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String fileName = intent.getStringExtra("com.TortaVia.PlaylistManager.extra.FILENAME");

				this.savePlaylist(playlist, fileName);
			} else if ("com.TortaVia.Audio303017.PlaylistManager.action.CANCEL".equals(action)) {

				//Should already have been handled by onStartCommand, so don't bother with it again.
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent,
		final int flags,
		final int startId) {

		// CANCEL is acted on here because onHandleIntent handles intents one by one; the intent is
		// still passed to super and queued, where onHandleIntent ignores it.
		if (intent != null && "com.TortaVia.Audio303017.PlaylistManager.action.CANCEL".equals(intent.getAction())) {

			this.cancelled = true;
			if (playlistFile != null) {

				playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}
			if (expander != null) {

				expander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The new PlaylistFile is stored in the field before loading so a cancel can reach it. Age is
	 * measured from a time taken before the load: with the one-day default, a file stamped
	 * 90,000,000 ms earlier is STALE and null is returned. A negative age is also stale, and a
	 * non-positive maximum turns the check off. If the load is cancelled without failing, the
	 * status stays LOADING and null is returned.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMilliseconds) {

		Playlist playlist = null;

		this.playlistFile = new Playlist.PlaylistFile();
		if (this.playlistFile != null) {
			try {

				final long beginTimestamp = System.currentTimeMillis();
				this.playlistFile.load(this, fileName);
				if (! this.playlistFile.isCancelled() && ! this.playlistFile.isFailed()) {

					final long fileAge = beginTimestamp - this.playlistFile.timestamp;
					if (maxAgeMilliseconds > 0L && (fileAge < 0L || fileAge > maxAgeMilliseconds)) {

						setStatus(PlaylistStatus.STALE);
					} else {

						playlist = this.playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (this.playlistFile.isFailed()) {

					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException xNF) {

				// This catch must come before the IOException one, since FileNotFoundException is
				// a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException x) {

				x.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Success returns early after broadcasting; invalid input or an IOException falls through to
	 * the shared error report.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {

		if (playlist != null && fileName != null && ! "".equals(fileName)) {

			setStatus(PlaylistStatus.SAVING);
			this.playlistFile = new Playlist.PlaylistFile(playlist);
			if (this.playlistFile == null) {
				return;
			}
			try {

				this.playlistFile.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);

				//Send an Intent to announce the successful completion of playlist save.
				final Intent completeIntent = new Intent();
				completeIntent.setAction("com.TortaVia.Audio303017.PlaylistManager.broadcast.PLAYLIST_SAVED");
				completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
				completeIntent.putExtra("com.TortaVia.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(completeIntent);
				return;
			} catch (final IOException x) {

				x.printStackTrace();
			}
		}
		//Always report the error.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * commit writes synchronously, so once this returns, getStatus called from another component
	 * sees the new value.
	 */
	private void setStatus(final PlaylistStatus status) {

		this.status = status;

		final SharedPreferences sharedPreferences = this.getSharedPreferences("com.TortaVia.Audio303017.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {

			final SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			if (sharedPreferencesEditor != null) {
				sharedPreferencesEditor.putString("STATUS", status.name());
				sharedPreferencesEditor.commit();
			}
		}
	}

	private static Playlist currentPlaylist;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread; it is only ever
	 * set to true, so it stays true for the rest of this instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Read by broadcastError and the PLAYLIST_NOT_LOADED broadcast to report why a request ended.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Refers to the last load or save, so onDestroy and onStartCommand can mark it CANCELLED.
	 */
	private volatile Playlist.PlaylistFile playlistFile;

}
