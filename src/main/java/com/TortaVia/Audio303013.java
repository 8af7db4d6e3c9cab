/*
 * Shows a playlist of audio tracks, drives playback through a bound AudioService, and lets the
 * user set tracks as ringtone, notification or alarm sounds or share them. The playlist either
 * comes straight from resource arrays or from the Audio303013_PlaylistManager service, which loads
 * a saved JSON file or expands the arrays and answers with broadcasts that PlaylistManagerReceiver
 * installs into the activity and the player service. onStart binds the player and cache services
 * and registers three receivers; onStop saves the playlist, unbinds and unregisters, so most
 * service calls check audioService or audioCacheService for null first. Shuffle and repeat modes
 * live in the shared preferences "com.TortaVia.AudioActivity" and are read back from there
 * whenever a mode is needed. Track info is fetched behind a GET_TRACK_INFO progress dialog, and
 * the result is shown in the TRACK_INFO dialog through the trackInfo fields.
 */
package com.TortaVia;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio303013 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {

    /**
     * Works out to 86,400,000 ms, one day. It is the maximum age passed to the playlist manager
     * when the saved playlist is loaded in onCreate and onRestart; onCreate passes 0 instead while
     * track info is on screen or being restored.
     */
    private static final long PLAYLIST_CACHE_TIMEOUT = 86400 * 1000L;

    /**
     * Dialog id for the indeterminate progress dialog shown while a track info fetch runs.
     * onPrepareDialog starts the fetch each time this id is shown, and removeDialog drops it once
     * the result or a failure arrives.
     */
    static final int GET_TRACK_INFO = 3;

    /**
     * Dialog id for the dialog that shows the fetched track info. onPrepareDialog fills it from
     * the trackInfo fields each time it is shown.
     */
    static final int TRACK_INFO = 2;

    /**
     * These three are the sound types sent to SetRingtoneService and named by getSoundTypeName.
     * They are not the 1, 2 and 3 codes used as context menu groups and permission request codes:
     * code 3 maps to the alarm type, whose value is 4.
     */
    private static final int SOUND_TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;  // 1

    private static final int SOUND_TYPE_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;  // 2

    private static final int SOUND_TYPE_ALARM = RingtoneManager.TYPE_ALARM;  // 4

    /**
     * Name of the file the playlist manager service loads from and saves to; loadPlaylist,
     * expandListFromDefaultFiles and savePlaylistToFile all pass it.
     */
    private static final String PLAYLIST_FILENAME = "Audio303013_playlist.json";

    /**
     * Queued with the cache service each time the cache connection comes up, before the sync task
     * runs.
     */
    private static final String CACHE_FILENAME = "Audio303013_cache.dat";

    private static boolean firstLaunch = true;

    /**
     * Static, so one helper serves every instance of this activity; isParentReachable asks it
     * about theme availability.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * -1 means the app name resource has not been looked up yet; onCreate fills it once, and the
     * share paths use it for the fallback text.
     */
    int appNameRes = -1;

    /**
     * The activity's own playlist, which can be a separate object from the service's. The two are
     * compared by content through isSameContent, not by identity, to decide whether the service is
     * playing this list.
     */
    private Playlist playlist;

    private CacheInfo cacheInfo;

    /**
     * With pendingItemIndex below, carries the chosen sound code (1 to 3) and the track index
     * across the permission dialogs and the system permission request. -1 in both means nothing is
     * pending; every outcome path resets them.
     */
    private int pendingRequestCode = -1;

    private int pendingItemIndex = -1;

    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can still point at the
     * service after onStop has unbound it.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private boolean cacheBound;

    /**
     * Null until the cache connection comes up and again after onStop, so the context menu paths
     * fall back to starting the cache service with an intent.
     */
    private AudioCacheService audioCacheService;

    /**
     * At most one sync runs: each cache connection cancels the previous task before starting a new
     * one, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * seekBar, titleView and the time views below are looked up lazily. onStop clears titleView
     * and seekBar, and playTrack clears titleView, so the next update looks them up again and
     * refreshes them.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView titleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * One toast is kept and its text replaced, so quick repeated messages replace each other
     * instead of queuing.
     */
    private Toast toast = null;

    /**
     * Null until onCreateOptionsMenu runs, and null when the refresh item was removed because
     * refreshNeeded is false.
     */
    private MenuItem refreshItem;

    /**
     * Set when a refresh progress start was asked for before the menu existed; saved in the
     * instance state so the request survives a restart.
     */
    private boolean startProgressWhenReady;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable.
     */
    private boolean refreshNeeded;

    /**
     * True when the track resources need the playlist manager to expand them. onCreate, onRestart
     * and onStop use it to choose between the manager's saved playlist and a list built directly
     * from the resource arrays.
     */
    private boolean playlistExpandable;

    /**
     * Set true when the framework asks for a retained instance and back to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * When set, onServiceConnected or refreshTrackList starts track 0 and clears it; onCreate
     * always clears it.
     */
    private boolean refreshPending;

    /**
     * The view inflated for the TRACK_INFO dialog; onPrepareDialog fills it, and
     * resetTrackInfoScroll and onSaveInstanceState read its scroll view.
     */
    private View trackInfoView;

    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing so the saved
     * instance state can restore it. The receivers compare it with the no_track string.
     */
    private String statusText;

    /**
     * True from showTrackInfo until the TRACK_INFO dialog is confirmed or cancelled.
     * onPrepareDialog fills the dialog only while it is set, and it is saved across restarts.
     */
    boolean showingTrackInfo;

    /**
     * Vertical scroll of the track info dialog, captured in onSaveInstanceState and reapplied by a
     * posted scroll in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * The trackInfo text fields are filled by showTrackInfo and read by onPrepareDialog; a null or
     * empty value hides that section with its heading and divider line.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * The item whose info is wanted. The context menu sets it before showDialog(GET_TRACK_INFO);
     * it is cleared when the result is shown or the fetch is cancelled. It is saved as a
     * parcelable, so a restart during a fetch restores it.
     */
    AudioItem trackInfoItem;

    /**
     * The running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Compared by isNewUrl. A live item whose URL equals this value skips the metadata fetch and
     * shows empty stream info. Saved and restored with the instance state.
     */
    volatile String lastBadUrl;

    /**
     * primaryColor tints active controls and secondaryColor inactive shuffle and repeat
     * indicators. Both start at this value and are recomputed by applyToolbarTheme.
     */
    private int primaryColor = 0xDFFFFFFF;

    private int secondaryColor = 0xDFFFFFFF;

    private int toolbarColor;

    /**
     * serviceBound turns true only once the connection callback runs, while serviceBinding is set
     * as soon as bindService is called. Together they keep onStart from binding twice and let
     * onStop unbind whenever a bind was requested, connected or not.
     */
    private boolean serviceBound = false;

    private boolean serviceBinding = false;

    /**
     * These flags gate both the context menu entries and the handlers for them in
     * onContextItemSelected; all start true.
     */
    private boolean ringtoneMenuEnabled = true;

    private boolean notificationMenuEnabled = true;

    private boolean alarmMenuEnabled = true;

    private boolean shareMenuEnabled = true;

    private boolean shareActionEnabled = true;

    /**
     * Toggled on each blink tick to alternate the current time label between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so posted runnables run on the activity's thread; used to switch
     * dialogs outside the current callback.
     */
    private final Handler handler = new Handler();

    /**
     * The display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Builds the share text for one item as "title (artist, album, year)", keeping only the parts
     * that are non-empty. For title "Song", artist "A", no album and year "1999" the text is "Song
     * (A, 1999)"; with only album "B" it is "Song (B)". A stream item gets a space and its URI
     * appended. Without a title the URI alone is used, or an empty string, and the result is
     * always wrapped in the listening_to format.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlayingText;
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String author = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean gotAuthor = author != null && author.length() > 0;
                boolean gotAlbum = album != null && album.length() > 0;
                boolean gotYear = year != null && year.length() > 0;
                if (gotAuthor || gotAlbum || gotYear) {
                    nowPlayingText = title + " (";
                    if (gotAuthor) {
                        nowPlayingText += author;
                        if (gotAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (gotYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (gotAlbum) {
                        nowPlayingText += album;
                        if (gotYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (gotYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText = title;
                }
                if (audioItem.isStream()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = audioItem.uri;
                } else {
                    nowPlayingText = "";
                }
            }
        } else {
            nowPlayingText = "";
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Second step of setting a sound, after write-settings access is known to be there: needs
     * storage write permission. When it is already granted the sound is set at once; otherwise a
     * rationale dialog is shown first when the system asks for one, or the system request is made
     * directly. The request code is the sound code itself, so onRequestPermissionsResult knows
     * which sound to set.
     */
    private void setRingtoneAfterPermission(final int type, final int itemIndex) {
        // Stored before any dialog so the dialog listeners and onRequestPermissionsResult can pick
        // the request up later.
        pendingRequestCode = type;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingRequestCode holds the same value as type here,
                                        // set at the top of this method.
                                        ActivityCompat.requestPermissions(Audio303013.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    // Declining or any other button drops the pending request so a
                                    // later result cannot act on it.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // The pending fields stay set while this system request is outstanding;
                // onRequestPermissionsResult reads and then clears them.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Maps the menu code to the RingtoneManager type: 1 to ringtone, 2 to notification, 3
            // to alarm (type 4). Any other code sets nothing but still clears the pending state.
            switch (type) {
                case 1:
                    setItemAsSound(itemIndex, SOUND_TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(itemIndex, SOUND_TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(itemIndex, SOUND_TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file if it is no older than
     * maxAgeMillis. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, and the second one starts an expansion from the resource arrays.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        Intent intent = new Intent("com.TortaVia.Audio303013.PlaylistManager.action.LOAD", null, this,
                Audio303013_PlaylistManager.class);
        intent.putExtra("com.TortaVia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.TortaVia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Final step of a track info fetch, reached from the fetch callbacks and the static wrapper.
     * Clearing the task and item first means onSaveInstanceState stops storing a fetch that is
     * finished. The dialog swap is posted to the handler, so the progress dialog is removed and
     * TRACK_INFO shown from the activity's thread, outside the caller.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO);
                    String delim = System.getProperty("line.separator");
                    // An identity check: the lastBadUrl path passes the StreamMetadata.empty()
                    // object itself, so it lands in the else branch and shows only title and
                    // description.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        if (metadata.getTitle().length() > 0) {
                            // The stream's current title goes under the item title after a blank
                            // line, for example "Radio", two line separators, then "Live Set".
                            trackInfoTitle = item.title + delim + delim + metadata.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds five lines of stream status: online or offline from a non-zero
                        // status, then current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        trackInfoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + delim +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + delim +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + delim +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + delim +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked so values left from an earlier track do
                    // not show for this one.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * The track info helpers (Audio303013_TrackMetadataCallback and the others) reach the activity through these static forms.
     * Audio303013_TrackMetadataCallback shows a live stream's metadata.
     */
    static void showTrackInfo(Audio303013 owner, AudioItem item, StreamMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    /**
     * Stops the refresh progress once the track info is in or has failed, unless the playlist is
     * still being expanded.
     */
    static void stopRefreshProgress(Audio303013 owner) {
        if (!Audio303013_PlaylistManager.isExpanding(owner)) {
            owner.stopRefreshProgress();
        }
    }

    /**
     * New track info opens at the top: the saved scroll position is reset and the reused dialog
     * view is scrolled back.
     */
    static void resetTrackInfoScroll(Audio303013 owner) {
        owner.trackInfoScrollY = 0;
        if (owner.trackInfoView != null) {
            View scrollView = owner.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollView.scrollTo(0, 0);
            }
        }
    }

    /**
     * Shows the track list again from the playlist once the track info is in.
     */
    static void refreshTrackList(Audio303013 owner) {
        owner.refreshTrackList();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // An invalid index or a missing playlist leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                // The device has the ability to make phone calls.
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The same listener serves both buttons, so callers switch on the button value they receive.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.yes, listener).
                setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when the service is playing and is on this activity's playlist;
     * for example, when the service plays a different playlist the play button shows even though
     * audio is playing.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && isPlayingCurrentPlaylist();
        // The buttons are looked up lazily in case the controls stub was not yet inflated when
        // they were first needed.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when url is non-null and differs from lastBadUrl. A null url never counts as new.
     */
    private boolean isNewUrl(final String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * First step for a sound when the app cannot yet write system settings: after confirmation it
     * opens the system's write-settings screen for this package with request code 50.
     * onActivityResult then checks access again and continues with the pending sound code and
     * track.
     */
    private void requestWriteSettingsPermission(final int type, final int itemIndex) {
        pendingRequestCode = type;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open for this app
                                // directly.
                                intent.setData(Uri.parse("package:com.TortaVia"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Null or empty messages are dropped; the shared toast is created once and retexted.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The total time view is looked up on first use.
     */
    private void setTotalTime(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * col of -1 means take the text color from the toolbar theme attribute; any other value is
     * used as given. The secondary color becomes the theme's inactive variant of the primary when
     * that theme exists, and otherwise equals the primary. Play, pause, prev, next, title and both
     * time labels get the primary color; the shuffle and repeat indicators get the secondary one,
     * and updateShuffleIcon and updateRepeatIcon later recolor them by mode.
     */
    private void applyToolbarTheme(final int col) {
        // When no toolbar theme resolves, primaryColor keeps its previous value.
        if (col == -1) {
            int style = ThemeUtils.getResourceIdAttribute(this, R.attr.toolbar_theme);
            if (style != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, style));
            }
        } else {
            primaryColor = col;
        }
        secondaryColor = primaryColor;
        int style = ThemeUtils.getResourceIdAttribute(this, R.attr.toolbar_theme);
        if (style != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, style), primaryColor);
        }
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream, and, for the ringtone, that the device has telephony. Each
     * failed check gives its own long toast. Only then is SetRingtoneService started with the
     * item, the playlist folder and the RingtoneManager type, which getSoundTypeName also accepts.
     */
    private void setItemAsSound(final int itemIndex, final int type) {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (mounted) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == SOUND_TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.TortaVia.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.TortaVia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.TortaVia.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The current time view is looked up on first use; it is also the view the blinker toggles.
     */
    private void setCurrentTime(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * On connect, takes the service object from the binder, refreshes the controls and reconciles
     * the service's playlist with the activity's. On disconnect only the bound flag is cleared;
     * audioService keeps its reference.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object, so calls go straight to the
            // service.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlayerControls();
            // A paused player shows a blinking time label instead of a steady one.
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                // The blinker toggles the current time view each tick until a Playing, Preparing
                // or Stopped broadcast stops it.
                if (blinker != null) {
                    blinker.start();
                }
            }
            // If the service already holds a non-empty playlist with the same content, the
            // activity adopts the service's object so the current index and order match what is
            // playing; if the service has none, the activity's list is pushed instead. A different
            // non-empty list in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Reconnected after disconnecting from the service in onStop().
                    if (playlist.isSameContent(servicePlaylist)) {
                        // Switching to the service's object is what keeps shuffle order and
                        // current track in step after a reconnect.
                        playlist = servicePlaylist;
                        // startPosition 0 with resume off means nothing the activity pushes here
                        // makes the service pick up a saved position.
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        AudioListAdapter podcastListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (podcastListAdapter != null) {
                            podcastListAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced by the activity's list so
                    // the play button has something to play.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }
                // refreshPending starts track 0 once the service is there, then clears.
                if (refreshPending) {
                    // Needs the adapter's item at index 0, so nothing plays if the track list has
                    // not been set up yet.
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Icons follow the modes stored in preferences, which may differ from what the service
            // reported.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

    };

    /**
     * Once bound, the cache service is asked to queue CACHE_FILENAME and the cache sync task
     * runs. On disconnect, cacheInfo is dropped along with the bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder pattern as the player: the service object is read from the binder's
            // reference.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.queueFile(CACHE_FILENAME);
            // Sync the cache items with the playlist
            if (cacheTask != null) {
                // Only one sync runs at a time; an older one still running is cancelled before the
                // new one starts.
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            // The task reads the activity's fields from its background thread, so activity must be
            // set before execute.
            cacheTask.activity = Audio303013.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioCacheService is kept here; onStop is where it is set to null.
            cacheBound = false;
            cacheInfo = null;
        }

    };

    /**
     * Each tick flips the current time label between visible and invisible, so a paused player
     * shows a blinking time. The runnable does nothing while the view has not been looked up.
     */
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reconciles the cache service's per-item state with the files on disk and with what the
     * player service is doing, in the background. It returns whether any item changed so
     * onPostExecute redraws the list only then. Each loop checks isCancelled so onStop or a new
     * connection can stop it between items.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio303013 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updateNeeded = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Read once per run, so a settings change during the run takes effect on the next
                // sync.
                boolean cachingEnabled = CacheSettings.getEnableCaching();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // playing means the service holds this playlist's content; otherwise the empty
                    // item stands in for the current item, so no row matches the service's track.
                    boolean playing = activity.playlist.isSameContent(activity.audioService.getPlaylist());
                    AudioItem currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // Make sure the item is not marked downloaded when the file
                                // can't be found on disk.
                                if (cacheItem.downloaded && !(cachingEnabled && activity.isCachedFileOnDisk(url))) {
                                    activity.audioCacheService.setItemDownloaded(url, false);
                                    updateNeeded = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, a queued item that can be downloaded and
                                // is not live starts downloading; the two false flags are passed
                                // as in the menu's download-without-play action.
                                if (autoDownloadEnabled && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.audioCacheService.downloadItem(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) &&
                                        (!playing || !isCurrent)) {
                                    // A PLAYING or STREAMING state left on a row that is no longer
                                    // the service's current track is reset to STOPPED.
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    updateNeeded = true;
                                }
                            }
                            // The current track's state is set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and left unchanged
                            // otherwise.
                            if (playing && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                        updateNeeded = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                        updateNeeded = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    updateNeeded = true;
                                }
                            }
                        }
                    }
                } else {
                    // Only check that items marked downloaded are still on disk.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.containsItem(url) &&
                                    activity.audioCacheService.getItem(url).downloaded &&
                                    !(cachingEnabled && activity.isCachedFileOnDisk(url))) {
                                activity.audioCacheService.setItemDownloaded(url, false);
                                updateNeeded = true;
                            }
                        }
                    }
                }
            }
            // Boxed, because the raw AsyncTask hands back an Object.
            return Boolean.valueOf(updateNeeded);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updateNeeded = (Boolean) result;
            // A cancelled task never touches the list, and a run with no changes skips the redraw.
            if (!isCancelled() && updateNeeded && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Marks the track current in the activity's list, then, with a bound service and an item at
     * that index in the adapter, pushes the list to the service and sends the play action with the
     * track index. The bind only happens when the service is not yet bound; otherwise the controls
     * are refreshed right away.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            // The index is set even when nothing can be played, so the list selection still moves.
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = audioListAdapter != null ? audioListAdapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.TortaVia.extra.TRACK_INDEX", trackIndex);
            startService(startIntent);
            // Clearing the cached title view makes updatePlayerControls fetch it again and set the
            // service's now-playing text.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Below Android M there is no runtime write-settings check, so access counts as granted.
     */
    private boolean canWriteSettings() {
        // Check for WRITE_SETTINGS permission.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Turns a RingtoneManager type into its display name for the failure toasts; any other value,
     * such as an unmapped menu code 3, throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String typeName;
        switch (type) {
            case SOUND_TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case SOUND_TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case SOUND_TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * No TelephonyManager counts as having telephony; otherwise a phone type of PHONE_TYPE_NONE
     * means the device cannot make calls.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * statusText is recorded before the view lookup, so the text survives in saved state even when
     * the title view does not exist yet.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    protected boolean isParentReachable() {
        // The parent activity counts as reachable only when the shared helper reports the material
        // theme as available.
        return helper.isThemeAvailable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio303013_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio303013_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated controls' own id, so later lookups of R.id.music_controls
            // find the layout itself.
            stub.setInflatedId(View.NO_ID);
            // A failed inflation hides the stub instead of leaving empty space.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Looked up once per instance.
        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameRes(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a fetch was under way or the info dialog was on screen when the state was
            // saved.
            restoringTrackInfo = trackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the last title text at once, before the service connects and refreshes it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        refreshPending = false;
        // When the manager is idle, the playlist is either requested from the manager (expandable
        // resources) or built right here from the resource arrays and shown at once. When the
        // manager is busy, its result arrives later as a broadcast to PlaylistManagerReceiver.
        if (!Audio303013_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio303013_track_types, R.array.Audio303013_track_files);
            // A max age of 0 is passed while track info is shown or restored; otherwise a saved
            // file up to one day old is asked for.
            if (playlistExpandable) {
                // refreshNeeded keeps the refresh item in the options menu.
                refreshNeeded = true;
                // Ignore the cached playlist's age while track info is being shown.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? PLAYLIST_CACHE_TIMEOUT : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same id is given in expandListFromDefaultFiles, so playlists built here and
                // by expansion share one id.
                builder.playlistId = "Audio303013/playlist_785926_568430_303013";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio303013_track_files,
                        R.array.Audio303013_track_titles,
                        R.array.Audio303013_track_descriptions,
                        R.array.Audio303013_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Modes come from preferences so a rebuilt list keeps the user's last shuffle and
                // repeat choice.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshTrackList();
            }
        } else {
            // Only on a fresh start does this need recomputing; a restore already read both flags
            // from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio303013_track_types, R.array.Audio303013_track_files);
                refreshNeeded = playlistExpandable;
            }
            // A running expansion shows progress; if the menu does not exist yet, the start is
            // deferred through startProgressWhenReady.
            if (Audio303013_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks for the theme-derived colors until onToolbarSwatchReady supplies a real text
        // color.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming or cancelling clears showingTrackInfo so a restart
                                // does not bring the dialog back.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case GET_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch, drops the item so it is
                        // not saved, and removes the dialog so the next request builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GET_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The refresh item stays only while refreshNeeded is set. A progress start that was requested
     * before the menu existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is made an always-visible action when enabled and removed when not; the
        // refresh item stays only while refreshNeeded is set.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The inflater is handed on with false to the superclass's own overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A fetch still running would otherwise call back into a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            // Saves the scroll position, then starts a fresh expansion from the resource arrays,
            // which also starts the refresh progress.
            case R.id.refresh: {
                saveListState();
                expandListFromDefaultFiles();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            }
            // The two shuffle items leave processed false, so the superclass also sees them.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // The repeat items take effect, and count as handled, only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            }
            case R.id.share: {
                // Prefers the service's now-playing text, skipping the no_track placeholder, plus
                // the URI for a stream; without a service track it uses the playlist's current
                // item. An empty result falls back to "listening to" plus the app name.
                String shareMessage = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = getNowPlayingText(playlist.getCurrentItem());
                }
                String message = shareMessage.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes)) : shareMessage;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                processed = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    // The stop action goes to the service as an intent; the item counts as handled
                    // even with no service.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                processed = true;
                break;
            }
            case R.id.goto_current_track: {
                // Always answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            }
        }
        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving the list position here lets refreshTrackList scroll back to it after a restart.
        saveListState();
        retainingInstance = false;
    }

    /**
     * TRACK_INFO fills the dialog from the trackInfo fields. GET_TRACK_INFO starts the fetch that
     * matches the item's source: stream metadata for live items, asset info for bundled files, and
     * stream info otherwise. Every fetch ends in the TRACK_INFO dialog, or in the failure toast
     * when a stream's server gives no answer at all.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Filling happens only while showingTrackInfo is set and the dialog view exists.
        if (id == TRACK_INFO) {
            // Each section below, artist, album, year, stream status from trackInfoShoutcast and
            // description, shows its heading, divider line and text when the value is non-empty
            // and hides all three otherwise.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            // A missing title still shows, as the no-title text.
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView authorView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (authorView != null) {
                            authorView.setText(trackInfoArtist);
                            authorView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (authorView != null) {
                            authorView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    titleView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (titleView != null) {
                            titleView.setText(trackInfoAlbum);
                            titleView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    titleView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (titleView != null) {
                            titleView.setText(trackInfoYear);
                            titleView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The saved scroll is applied only when a description is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Restore the scroll position once the layout is done.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == GET_TRACK_INFO) {
            // The item is read into a local and the branches set trackInfoItem again, so the field
            // names the item being fetched while the task runs.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // isLive decides whether stream metadata is fetched; non-live items get asset info
                // when bundled, stream info otherwise.
                if (item.source.isLive()) {
                    // A live URL that differs from lastBadUrl gets a metadata fetch. Otherwise
                    // the info shows at once with empty metadata.
                    if (isNewUrl(item.uri)) {
                        trackInfoItem = item;
                        // A server without a usable status page gets its URL remembered and the
                        // dialog opens without stream info; no answer at all ends in the toast.
                        MetadataTask metadataTask = new MetadataTask(new Audio303013_TrackMetadataCallback(this, item),
                                new Audio303013_TrackInfoFailureTask(this));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    trackInfoItem = item;
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(new Audio303013_TrackInfoCallback(this, item));
                        trackInfoTask = assetInfoTask;
                        try {
                            String filename = item.uri;
                            String folder = playlist.folder;
                            // A non-empty playlist folder is prefixed; for example folder "tracks"
                            // with uri "a.mp3" opens the asset "tracks/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            // openFd can throw IOException, for example for a missing or
                            // compressed asset, which goes to the catch below.
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            // Clearing the task and item here stops a restart from retrying the
                            // failed fetch.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // Posted so that the progress dialog is swapped for the info dialog
                            // (title and description only) after showDialog has finished, not
                            // from inside its prepare step.
                            if (handler != null) {
                                handler.post(new Audio303013_ShowTrackInfoTask(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio303013_TrackInfoCallback(this, item));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to fetch, the progress dialog is removed on the next message loop
                // instead of staying up.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GET_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem item2 = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Only a non-empty grant array whose first entry is granted sets the sound; a
                    // refusal simply drops the request.
                    setItemAsSound(pendingItemIndex, SOUND_TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, SOUND_TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, SOUND_TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettingsPermission. On return, write access
        // is checked again, and the pending request continues to the storage permission step only
        // when both pending values are set; for example a ringtone request for track 5 continues
        // as setRingtoneAfterPermission(1, 5).
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setRingtoneAfterPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists re-check the manager on restart: an EXPANDED status starts an
        // expansion again, and SAVED loads the saved file with the one-day limit. Any other status
        // leaves the current list as it is.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio303013_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandListFromDefaultFiles();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_CACHE_TIMEOUT);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with a retained instance; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // An in-progress fetch is stored so onCreate sees restoringTrackInfo and skips the cached
        // playlist age.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view only while the dialog is showing;
        // otherwise the last stored value is kept in the field but not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service and registers the three receivers. onStop undoes each step, and
     * each step is guarded by null or bound checks, so a repeated start does not bind or register
     * twice. The cache service is bound on every start, as onStop unbinds it on every stop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.TortaVia.audio.action.START", null, this, AudioService.class);
            // Player type 0 goes with the start intent, the same value the play button sends.
            serviceIntent.putExtra("com.TortaVia.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent("com.TortaVia.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.TortaVia.broadcast.STATE_CHANGED");
            filter.addAction("com.TortaVia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.TortaVia.broadcast.POSITION_CHANGED");
            filter.addAction("com.TortaVia.broadcast.TRACK_CHANGED");
            filter.addAction("com.TortaVia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // Each receiver is registered once and kept until onStop.
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.TortaVia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.TortaVia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.TortaVia.Audio303013.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.TortaVia.Audio303013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.TortaVia.Audio303013.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.TortaVia.Audio303013.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.TortaVia.Audio303013.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // If the service is not connected yet, this disables the seek bar; the connection callback
        // runs it again.
        updatePlayerControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is handed to the manager to save unless it is already saving or
        // expanding.
        if (playlistExpandable && !Audio303013_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        // Stops the cache sync, since the cache service is about to be unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Also unbinds a bind that has not connected yet, so the pending connection does not
        // outlive the stop.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // onStart bound the cache service, connected or not yet. It saves its cache file when it
        // is destroyed.
        unbindService(cacheConnection);
        // The cache service reference is dropped so later calls use the intent fallbacks.
        cacheBound = false;
        audioCacheService = null;
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached title and seek bar are dropped and looked up again after the next start.
        titleView = null;
        seekBar = null;
        // Collapses any running refresh progress and clears a deferred start.
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onTrackSelected(int index) {
        // Negative indices, such as a row with no position, are ignored.
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    // A paused track resumes where it was paused, even after a reconnect asked
                    // for no resume.
                    audioService.setResumePlayback(true);
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Player type 0 matches the value the service is bound with in onStart.
                    startIntent.putExtra("com.TortaVia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.TortaVia.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // isPlayingCurrentPlaylist also proves audioService is non-null before it is used
                // here.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AddReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between sequential and shuffle with a toast for
                // each.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // showing a toast for each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean itemOkay = true;
        int itemIndex = item.getItemId();

        // The menu item ID holds the track index.
        if (itemIndex != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    if (ringtoneMenuEnabled) {
                        // Sound requests pass through write-settings access first and storage
                        // permission second; either step may prompt and resume later.
                        if (canWriteSettings()) {
                            setRingtoneAfterPermission(1, itemIndex);
                        } else {
                            requestWriteSettingsPermission(1, itemIndex);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneAfterPermission(2, itemIndex);
                        } else {
                            requestWriteSettingsPermission(2, itemIndex);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneAfterPermission(3, itemIndex);
                        } else {
                            requestWriteSettingsPermission(3, itemIndex);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                String shareMessage = getNowPlayingText(audioItem);
                                // An empty share text falls back to "listening to" plus the app
                                // name, as in the share menu item.
                                String message = shareMessage.length() == 0 ?
                                        getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes)) : shareMessage;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            // The item must be set before showDialog, because onPrepareDialog
                            // reads it to start the fetch.
                            trackInfoItem = audioItem;
                            showDialog(GET_TRACK_INFO);
                        }
                    }
                    break;
                }
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        // Downloads apply only to downloadable, non-live items. With the cache
                        // service bound the request goes to it directly; otherwise the service is
                        // started with a DOWNLOAD intent and the autoplay flag, which is true for
                        // group 11.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioItem.uri, false, true);
                            } else {
                                Intent startIntent = new Intent("com.TortaVia.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.TortaVia.extra.FROM_URI", audioItem.uri);
                                startIntent.putExtra("com.TortaVia.extra.AUTOPLAY", true);
                                startService(startIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioItem.uri, false, false);
                            } else {
                                Intent startIntent = new Intent("com.TortaVia.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.TortaVia.extra.FROM_URI", audioItem.uri);
                                startIntent.putExtra("com.TortaVia.extra.AUTOPLAY", false);
                                startService(startIntent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15: {
                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    // Pause and stop act only when the service is on this playlist and the chosen
                    // row is its current track.
                    if (audioService != null && playlist != null &&
                            playlist.isSameContent(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null &&
                            playlist.isSameContent(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case 18: {
                    // For the service's current track this seeks to 0 and resets the cached
                    // progress; for any other row only the cached progress is reset. The rows are
                    // redrawn only when something changed.
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        if (playlist.isSameContent(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                // Deletion goes to the bound cache service, or to a started one
                                // through a DELETE intent.
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent startIntent = new Intent("com.TortaVia.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.TortaVia.extra.FROM_URI", audioItem.uri);
                                startService(startIntent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    itemOkay = super.onContextItemSelected(item);
                }
            }
        } else {
            itemOkay = super.onContextItemSelected(item);
        }
        return itemOkay;
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.TortaVia.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.TortaVia.extra.STATE");
                    intent.getIntExtra("com.TortaVia.extra.PLAYER_TYPE", 0);
                    // The STATE extra holds the name of a PlayerState constant.
                    switch (AudioService.PlayerState.valueOf(state)) {
                        // Preparing shows the new title, the pause button and a steady "0:00" with
                        // the seek bar at 0.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        }
                        // Stopped resets the seek bar and time, shows the play button, and blanks
                        // the title unless it already reads no_track.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        case Playing: {
                            // updatePlayerControls reloads duration and position and posts the
                            // progress updater again.
                            updatePlayerControls();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // Every state change redraws the rows so each track's playing or paused state
                    // stays current.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.TortaVia.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek bar is updated only if it has already been looked up; the broadcast
                    // does not look it up.
                    if (seekBar != null) {
                        int pos = intent.getIntExtra("com.TortaVia.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    }
                } else if ("com.TortaVia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String str = intent.getStringExtra("com.TortaVia.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string; a stopped service with a title still
                    // showing gets a blank title instead.
                    if (str == null || str.length() == 0) {
                        str = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            str = "";
                        }
                    }
                    setTrackTitle(str);
                } else if (!"com.TortaVia.broadcast.TRACK_CHANGED".equals(action)
                        && "com.TortaVia.broadcast.ERROR".equals(action)) {
                    String msg = intent.getStringExtra("com.TortaVia.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        setTrackTitle(msg);
                    }
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.TortaVia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.TortaVia.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Installs playlists that the manager service has loaded or expanded, starts an expansion
         * when no saved playlist could be loaded, and stops the refresh progress when an expansion
         * fails.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.TortaVia.Audio303013.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it tells whether the service was on the
                // old list; a service with no playlist counts as the same.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameContent(playlist));
                // Modes are read before the swap and put on the new list, so a loaded list keeps
                // the user's shuffle and repeat choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio303013_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is saved back to the file right after it is installed.
                    savePlaylistToFile();
                    if (samePlaylist) {
                        // audioService is non-null here, since samePlaylist is true only with a
                        // service.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerControls();
                    // A paused service on this playlist gets the blinking time again once the new
                    // list is in place.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.TortaVia.Audio303013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist means building one from the resource arrays.
                expandListFromDefaultFiles();
            } else if ("com.TortaVia.Audio303013.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameContent(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio303013_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Unlike the loaded case, no save follows here; expansion was started with
                    // SAVE_AFTER_EXPANDING set.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshProgress();
            } else if (!"com.TortaVia.Audio303013.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.TortaVia.Audio303013.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status acts, by stopping the refresh progress; other
                // statuses are ignored.
                String statusCode = intent.getStringExtra("com.TortaVia.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    PlaylistStatus plStatus = PlaylistStatus.valueOf(statusCode);
                    switch (plStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * The first call creates the adapter with this activity as click and menu listener; later
     * calls swap in the current playlist. The list then scrolls to the position saveListState
     * stored, and a pending refresh is handled.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio303013));
            } else {
                AudioListAdapter podcastListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                if (podcastListAdapter != null) {
                    podcastListAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // A pending refresh starts track 0 only when the service is loading or is paused on
            // another playlist. The flag clears either way.
            if (refreshPending && playlist != null && audioService != null) {
                // Compared before playTrack pushes this list to the service.
                boolean samePlaylist = playlist.isSameContent(audioService.getPlaylist());
                if (audioService.isLoading() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Seeds the manager with an empty playlist carrying the shared id, source, modes and activity
     * class, then asks it to expand the resource arrays into it and save the result to
     * PLAYLIST_FILENAME. The refresh progress starts at once and ends on PLAYLIST_EXPANDED,
     * ERROR_EXPANDING or onStop.
     */
    private void expandListFromDefaultFiles() {
        Intent intent = new Intent("com.TortaVia.Audio303013.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio303013_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio303013/playlist_785926_568430_303013";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        // The seed is set before the intent is sent, so the expansion starts from this empty list
        // and not a stale one.
        Audio303013_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.TortaVia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio303013_track_files);
        intent.putExtra("com.TortaVia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio303013_track_titles);
        intent.putExtra("com.TortaVia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio303013_track_descriptions);
        intent.putExtra("com.TortaVia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio303013_track_types);
        intent.putExtra("com.TortaVia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.TortaVia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    private void savePlaylistToFile() {
        Intent intent = new Intent("com.TortaVia.Audio303013.PlaylistManager.action.SAVE", null, this,
                Audio303013_PlaylistManager.class);
        intent.putExtra("com.TortaVia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist to save is set as the manager's current playlist before the SAVE intent is
        // sent.
        Audio303013_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * If the refresh item does not exist yet, startProgressWhenReady records the request for
     * onCreateOptionsMenu to apply.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            // Start once the menu item exists.
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshItem != null) {
            // Clearing the deferred flag too stops a later onCreateOptionsMenu from restarting
            // progress that was already ended.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * True when a service is connected and its playlist has the same content as this activity's; a
     * different object with the same tracks still counts.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                (playlist.isSameContent(audioService.getPlaylist()));
    }

    /**
     * The seek bar is looked up on every call. It is enabled only when the service plays this
     * playlist; then duration, position and times come from the service, with -1 shown as "0:00",
     * and the progress updater starts if audio is playing. Otherwise the seek bar is only
     * disabled.
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is set from the service only when the cached view was cleared,
                    // which playTrack and onStop do.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The updater reposts itself each second while the service keeps playing;
                        // this post starts that chain.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is attached only once the seek bar is enabled, so user drags reach
                // the service only when it plays this playlist.
                seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Every 1000 ms updates the seek bar and current time from the service, rescheduling itself
     * only while the service reports playing. Once playback stops the chain ends until
     * updatePlayerControls starts it again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                if (audioService != null) {
                    if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormat.format(progress));
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

    };

    /**
     * Stores the first fully visible row, 0 when none is, together with the playlist's player
     * state name and current track, in this activity's private preferences. commit writes
     * synchronously, so the values are on disk before onPause returns.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the shared preferences, defaulting to OFF. Only when no value comes
     * back does it fall back to the playlist's mode, then the service's, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.TortaVia.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode under PLAYLIST_MODE, defaulting to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("com.TortaVia.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * SHUFFLE tints the indicator with the primary color; SEQUENTIAL and any other mode reset the
     * drawable and use the secondary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's list, shuffling it for SHUFFLE, then to the service's
     * list, updates the icon, stores the mode in preferences and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled separately only when hasSameOrder reports that it
            // differs from the activity's list, which was shuffled just above. Without an activity
            // list, it is always shuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                // Both lists shuffled separately could end in different orders; hasSameOrder keeps
                // the service's list from being reshuffled when it already matches.
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getSharedPreferences("com.TortaVia.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable in the primary color, ALL_TRACKS the repeat drawable
     * in the primary color, and OFF or any other mode the repeat drawable in the secondary color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The next call sets a new color filter, so the primary color is what stays on
                    // the view.
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, updates the icon, stores the mode in
     * preferences and shows the optional toast; the service and playlist steps are skipped when
     * either is missing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getSharedPreferences("com.TortaVia.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Hands a newly loaded or expanded playlist to the service. Callers assign the playlist field
     * before calling, so both comparisons below are against the new list. When the service holds a
     * different list with other content, the method returns and the service keeps playing its own
     * list; otherwise the current track and player state carry over and the new list is pushed.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                // The random seed is set before the playlists are compared and handed over.
                Playlist.seedRandom();
                if (!current.isEqualTo(playlist)) {
                    if (!current.isSameContent(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is on selected in the new playlist.
                    int trackIndex = current.getCurrentIndex();
                    // The service's own index is kept if newPlaylist holds the service's current
                    // item there. Otherwise the item is looked up in newPlaylist, first as an item and
                    // then by URL. An index of -1 leaves newPlaylist's selection unchanged.
                    if (trackIndex == -1 || !AudioItem.isSameItem(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        // For example, if the service is on track 4 and the new list holds that
                        // item at 6, indexOf gives 6; if the item is not found, its URI is
                        // searched instead.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's selection as it
                    // was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes the service's player state, so rows show it as playing or
                // paused right away.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            // Reset so the service does not jump to a stored position when it takes the new list.
            audioService.startPosition = 0;
        }
    }

    /**
     * Needs a bound cache service and a non-empty URL; the file path comes from the cache service
     * and must exist on disk.
     */
    private boolean isCachedFileOnDisk(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getItemPath(url)).exists();
    }

}
