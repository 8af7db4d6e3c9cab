/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action, and reports each outcome in a broadcast carrying the
 * filename, the playlist id or the status name. Each step records a PlaylistStatus both in an
 * instance field and in private shared preferences, so the static readStatus-based helpers let
 * other code check progress through any ContextWrapper. A loaded or expanded playlist is kept in a
 * static field that EXPAND and SAVE read, so a LOAD or setCurrentPlaylist must come first. A
 * CANCEL action is handled on the main thread in onStartCommand, which sets a flag and stops
 * whichever PlaylistFile or PlaylistBuilder the worker currently holds.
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

public class Audio303013_PlaylistManager extends IntentService {
    /**
     * An IntentService must always have a constructor that calls the super
     * constructor. The string supplied to the super constructor is used to give
     * a name to the IntentService's background thread.
     */
    public Audio303013_PlaylistManager() {
	super("Audio303013_PlaylistManager");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
	// The service is being created
	super.onCreate();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	// The service is starting, due to a call to startService()
	if (intent != null) {
	    String action = intent.getAction();
	    // CANCEL is acted on here rather than in onHandleIntent, because the worker thread stays
	    // busy with the earlier request until it finishes; the volatile fields let that running
	    // work see the cancellation.
	    if ("com.TortaVia.Audio303013.PlaylistManager.action.CANCEL".equals(action)) {
		// Set flag to cancel processing.
		cancelled = true;
		// If the service is processing a PlaylistFile, get it
		// to stop processing.
		if (playlistFile != null) {
		    // Setting the state directly is how a running PlaylistFile is stopped; loadPlaylist
		    // then finds isCancelled() true and returns null.
		    playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}
		// If the service is processing a PlaylistExpander, get
		// it to stop processing.
		if (playlistExpander != null) {
		    playlistExpander.cancel();
		}
		stopSelf();
	    }
	}
	// The super call still queues the intent, so a CANCEL also reaches onHandleIntent, where it
	// does nothing.
	return super.onStartCommand(intent, flags, startId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
	// Stop any processing still in progress when the service is destroyed.
	if (status != PlaylistStatus.SAVING) { // Leave a save in progress alone
	    // If the service is processing a PlaylistFile, get it
	    // to stop processing.
	    if (playlistFile != null) {
		// Only a running or pending file is marked cancelled, so a finished load keeps its final
		// state.
		if (playlistFile.isRunning() || playlistFile.isPending()) {
                    playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}
	    }
	}
	// If the service is processing a PlaylistExpander, get
	// it to stop processing.
	if (playlistExpander != null) {
	    // Unlike the file, the expander is cancelled even while a save is in progress.
	    if (playlistExpander.isRunning() || playlistExpander.isPending()) {
		playlistExpander.cancel();
	    }
	}
	super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override 
    protected void onHandleIntent(Intent intent) {
	// Runs on the IntentService's background thread for each start request.
	boolean saveAfterExpanding = false; // Changed to true if set by client
	int filesResId;
	int titlesResId;
	int descriptionsResId;
	int trackTypesResId;

	if (intent != null) {
	    final String action = intent.getAction();

	    if ("com.TortaVia.Audio303013.PlaylistManager.action.LOAD".equals(action)) {
		setStatus(PlaylistStatus.LOADING);
		// Get filename from Intent
		String filename = intent.getStringExtra("com.TortaVia.PlaylistManager.extra.FILENAME");
		// The default maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; a caller
		// passing 0 or less accepts a file of any age.
		long maxAgeMillisecs = intent.getLongExtra("com.TortaVia.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
		// A null or empty filename skips loading and reports ERROR_LOADING.
		if (filename != null && !"".equals(filename)) {
		    // Load the playlist from file
		    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
		    // Cancellation is checked three ways because a CANCEL may set the service flag or mark
		    // the file or the expander; any one of them makes the load report CANCELLED_LOADING.
		    if (!cancelled && ((playlistFile == null) || !playlistFile.isCancelled()) && ((playlistExpander == null) || !playlistExpander.isCancelled())) {
			if (playlist != null) {
			    final Intent broadcastIntent = new Intent();
			    broadcastIntent.setAction("com.TortaVia.Audio303013.PlaylistManager.broadcast.PLAYLIST_LOADED");
			    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    // Only a successful load that was not cancelled replaces the shared current
			    // playlist.
			    currentPlaylist = playlist;
			    broadcastIntent.putExtra("com.TortaVia.PlaylistManager.extra.FILENAME", filename);
			    sendBroadcast(broadcastIntent);
			} else {
			    // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
			    // ERROR_LOADING.
			    final Intent broadcastIntent = new Intent();
			    broadcastIntent.setAction("com.TortaVia.Audio303013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    broadcastIntent.putExtra("com.TortaVia.PlaylistManager.extra.STATUS", status.name());
			    broadcastIntent.putExtra("com.TortaVia.PlaylistManager.extra.FILENAME", filename);
			    sendBroadcast(broadcastIntent);
			}

		    } else {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
		    }
		} else {
		    setStatus(PlaylistStatus.ERROR_LOADING);
		    broadcastError(filename, null);
		}
	    } else if ("com.TortaVia.Audio303013.PlaylistManager.action.EXPAND".equals(action)) {
		setStatus(PlaylistStatus.EXPANDING);
		// EXPAND works on the shared current playlist; with none, it reports ERROR_EXPANDING with
		// neither a filename nor an id.
		Playlist playlist = currentPlaylist;
		String playlistId = null;
		if (playlist != null) {
		    playlistId = playlist.id;
		    // Each resource id defaults to 0 when its extra is absent.
		    filesResId = intent.getIntExtra("com.TortaVia.PlaylistManager.extra.FILES_RES_ID", 0);
		    titlesResId = intent.getIntExtra("com.TortaVia.PlaylistManager.extra.TITLES_RES_ID", 0);
		    descriptionsResId = intent.getIntExtra("com.TortaVia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		    trackTypesResId = intent.getIntExtra("com.TortaVia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		    String filename = intent.getStringExtra("com.TortaVia.PlaylistManager.extra.FILENAME");
		    // This only requests a save; savePlaylist still rejects a null or empty filename with
		    // ERROR_SAVING.
		    if (!"".equals(filename)) saveAfterExpanding = (intent.getBooleanExtra("com.TortaVia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)); // Don't save if no filename

		    // Expand the playlist
		    if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlist.id);
			playlist = null;
			return;
		    } else if (playlist != null) {
			Resources resources = getResources();
			if (resources != null) {
			    // The builder is held in a field so onStartCommand and onDestroy can cancel it
			    // while addTracks runs; it starts from the current playlist's id and title and
			    // copies its description, info, author and artwork URL.
			    playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
			    if (playlistExpander != null) {
				String[] files = resources.getStringArray(filesResId);
				String[] titles = resources.getStringArray(titlesResId);
				String[] descriptions = resources.getStringArray(descriptionsResId);
				String[] trackTypes = resources.getStringArray(trackTypesResId);
				playlistExpander.description = playlist.description;
				playlistExpander.info = playlist.info;
				playlistExpander.author = playlist.author;
				playlistExpander.artworkUrl = playlist.artworkUrl;
				// addTracks receives the files, titles, descriptions and track types in that
				// order, and the built playlist replaces the local reference.
				playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
			    } else {
				playlist = null;
			    }
			} else {
			    playlist = null;
			}
		    }
		    // A cancelled builder wins over a non-null result, so a playlist built after a cancel
		    // is never published.
		    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
		    } else if (playlist != null) {
			setStatus(PlaylistStatus.EXPANDED);
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.TortaVia.Audio303013.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The expanded playlist becomes the shared current playlist before the optional save,
			// which writes it under the request's filename and sends its own SAVED or ERROR
			// broadcast.
			currentPlaylist = playlist;
			broadcastIntent.putExtra("com.TortaVia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			sendBroadcast(broadcastIntent);
			if (saveAfterExpanding) savePlaylist(playlist, filename);
		    } else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
		    }
		} else {
		    setStatus(PlaylistStatus.ERROR_EXPANDING);
		    broadcastError(null, null);
		}
	    } else if ("com.TortaVia.Audio303013.PlaylistManager.action.SAVE".equals(action)) {
		// SAVING is set before savePlaylist runs, so onDestroy leaves the file alone during the
		// save.
		setStatus(PlaylistStatus.SAVING);
		Playlist playlist = currentPlaylist;
		// Get filename from Intent
		String filename = intent.getStringExtra("com.TortaVia.PlaylistManager.extra.FILENAME");
		savePlaylist(playlist, filename);
	    } else if ("com.TortaVia.Audio303013.PlaylistManager.action.CANCEL".equals(action)) {
		// Nothing to do since stopSelf() called in onStartCommand()
	    }
	}
    }

    /**
     * Reads the status last committed by setStatus from the same preferences file; with no stored
     * value it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
	PlaylistStatus status = PlaylistStatus.UNKNOWN;
	SharedPreferences statusPrefs = cw.getSharedPreferences("com.TortaVia.Audio303013.PlaylistManager", Context.MODE_PRIVATE);
	if (statusPrefs != null && statusPrefs.contains("STATUS")) {
	    String statusStr = statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
	    status = PlaylistStatus.valueOf(statusStr);
	}
	return status;
    }

    /**
     * Updates the field used by broadcasts and stores the name with commit(), which writes before
     * returning, so a readStatus call made afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
	SharedPreferences statusPrefs = getSharedPreferences("com.TortaVia.Audio303013.PlaylistManager", Context.MODE_PRIVATE);
	if (statusPrefs != null) {
	    SharedPreferences.Editor statusEditor = statusPrefs.edit();
	    if (statusEditor != null) {
		statusEditor.putString("STATUS", newStatus.name());
		statusEditor.commit();
	    }
	}
    }

    static boolean isExpanding(ContextWrapper cw) {
	return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    /**
     * Both helpers read the stored status once and test that one value against two states.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
	PlaylistStatus status = readStatus(cw);
	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
	PlaylistStatus status = readStatus(cw);
	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns the playlist only when the file loads, is neither cancelled nor failed, and is
     * within the age limit; otherwise it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist theLoadedPlaylist = null;
        // Held in a field so a CANCEL or onDestroy can mark it cancelled while it loads.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) { // Just to be sure
	    try {
		long then = System.currentTimeMillis();
		playlistFile.load(this, filename);
		// A cancelled load sets no status here; a failed one sets ERROR_LOADING. Both return null.
		if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
		    // Age runs from the file's timestamp to the moment loading began; for example, a
		    // timestamp 1,000 ms before the start with a maximum of 86,400,000 gives an age of
		    // 1,000 and FRESH, while a timestamp in the future gives a negative age and STALE.
		    long age = then - playlistFile.timestamp;
		    // A non-positive maximum age accepts a playlist of any age
		    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
			theLoadedPlaylist = playlistFile.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
		    } else {
			setStatus(PlaylistStatus.STALE);
		    }
		} else if (playlistFile.isFailed()) {
		    setStatus(PlaylistStatus.ERROR_LOADING);
		}
	    } catch (FileNotFoundException e) {
		// A missing file is reported as NOT_FOUND rather than ERROR_LOADING; this catch must come
		// before the one for its parent, IOException.
		setStatus(PlaylistStatus.NOT_FOUND);
	    } catch (IOException e) {
		e.printStackTrace();
		setStatus(PlaylistStatus.ERROR_LOADING);
	    }
        }
	return theLoadedPlaylist;
    }

    /**
     * Needs a playlist and a non-empty filename; otherwise it reports ERROR_SAVING with the
     * filename, which may be null.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) { // Don't save without a filename
	    setStatus(PlaylistStatus.SAVING);
            // The new PlaylistFile replaces any earlier one in the field, so onDestroy sees the
            // save and, with status SAVING, does not cancel it.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) { // Just to be sure
        	try {
        	    playlistFile.save(this, filename);
        	    // SAVED is stored before the broadcast, so a receiver calling readStatus sees it.
        	    setStatus(PlaylistStatus.SAVED);
        	    final Intent broadcastIntent = new Intent();
        	    broadcastIntent.setAction("com.TortaVia.Audio303013.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	    broadcastIntent.putExtra("com.TortaVia.PlaylistManager.extra.FILENAME", filename);
        	    sendBroadcast(broadcastIntent);
        	} catch (IOException e) {
        	    e.printStackTrace();
        	    setStatus(PlaylistStatus.ERROR_SAVING);
        	    broadcastError(filename, null);
        	}
            }
        } else {
	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);
        }
    }

    /**
     * Every error broadcast carries the current status name, taken from the field set by the
     * setStatus call just before it.
     */
    private void broadcastError(final String filename, final String playlistId) { // Both parameters may be null
	final Intent broadcastIntent = new Intent();
	broadcastIntent.setAction("com.TortaVia.Audio303013.PlaylistManager.broadcast.ERROR");
	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	broadcastIntent.putExtra("com.TortaVia.PlaylistManager.extra.STATUS", status.name());
	if (filename != null) broadcastIntent.putExtra("com.TortaVia.PlaylistManager.extra.FILENAME", filename);
	if (playlistId != null) broadcastIntent.putExtra("com.TortaVia.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	sendBroadcast(broadcastIntent);
    }
    
    /**
     * Static, so the playlist outlives each service instance and stays reachable through the
     * static accessors below.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent reads and writes them on the worker thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
}
