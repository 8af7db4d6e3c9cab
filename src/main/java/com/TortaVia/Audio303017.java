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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

/**
 * The activity is its own row-click listener, row context-menu listener and button click handler,
 * so all list and transport input arrives through onTrackSelected, onCreateTrackContextMenu,
 * onContextItemSelected and onClick. The base activity supplies the toolbar, menus and the
 * analytics hooks implemented just below.
 */
public class Audio303017 extends AndromoActivity  // base class for main activity
    implements AudioListAdapter.TrackClickListener,
               AudioListAdapter.TrackMenuListener,
               View.OnClickListener
{
   // Implement abstract methods from base class
   //    Return the screen label for analytics
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio303017_activity_title);
   }

   //    Return the screen type for analytics
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   //    Return the gate activity class name
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   //*******************************************************************************************
   //* Public event handlers
   //*******************************************************************************************
   public void onTrackSelected(int index)
   {
      // A negative index means no row was picked and is ignored. Any other index goes to
      // playTrack, which moves the playlist's current index and asks the service to play that row.
      if (index >= 0)
      {
         playTrack(index);

         getEventKey();
         getActivityTitleForAnalytics();
      }
   }

   /**
    * Builds the long-press menu for one row. Each entry carries its action code as the group id
    * and the row index as the item id, which is how onContextItemSelected later recovers both:
    * group 6 is track info, 1 ringtone, 2 notification sound, 3 alarm sound and 4 share.
    */
   public void onCreateTrackContextMenu(ContextMenu menu, int index)
   {
      if (playlist != null && playlist.isValidIndex(index))
      {
         AudioItem item = playlist.getItem(index);
         if (item != null)
         {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the item could be read. When it could not, the menu
            // still gets a generic header and the sound and share entries below.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
         }
         else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

         // The ringtone entry is hidden on devices without a phone radio. setTrackAsSound checks
         // this again, so a ringtone request that arrives another way on such a device ends in a
         // toast.
         if (ringtoneEnabled && hasTelephony())
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
         if (notificationEnabled)
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
         if (alarmEnabled)
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
         if (shareEnabled)
            menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
   }

   /**
    * Decodes the pair written by onCreateTrackContextMenu: getItemId is the row index and
    * getGroupId picks the action. Besides the five groups that menu adds, groups 11 to 19 are
    * handled here for downloads, progress and transport actions on a single row.
    */
   public boolean onContextItemSelected(MenuItem item)
   {
      boolean handled = false;

      int index = item.getItemId();
      // An item id of -1 carries no row index, so the item goes straight to the base class and its
      // answer becomes the result.
      if (index != -1)
      {
         handled = true;
         switch (item.getGroupId())
         {
            case 1: // Set selection as ringtone
               if (ringtoneEnabled)
               {
                  // The three sound cases share one flow. Without write-settings access (checked
                  // only on Android M and later) the user is first sent to the system screen
                  // through requestWriteSettings, and onActivityResult resumes with
                  // requestSoundPermission; with access the storage permission is checked at once.
                  // The group number also serves as the permission request code.
                  if ( canWriteSettings() )
                  {
                     requestSoundPermission(1, index);
                  }
                  else
                     requestWriteSettings(1, index);
               }
               break;

            case 2: // Set selection as notification sound
               if (notificationEnabled)
               {
                  if ( canWriteSettings() )
                  {
                     requestSoundPermission(2, index);
                  }
                  else
                     requestWriteSettings(2, index);
               }
               break;
            case 3: // Set selection as alarm sound
               if (alarmEnabled)
               {
                  if ( canWriteSettings() )
                  {
                     requestSoundPermission(3, index);
                  }
                  else
                     requestWriteSettings(3, index);
               }
               break;
            case 4: // Share
               if (shareEnabled)
               {
                  Intent intent = null;

                  if (playlist != null)
                  {
                     AudioItem audioItem = playlist.getItem(index);
                     if (audioItem != null)
                     {
                        String title = buildTrackTitle(audioItem);
                        if (title.length() == 0)
                           title = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));

                        // Sharing is a plain-text ACTION_SEND intent, so the system lets the user
                        // pick the receiving app.
                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                     }
                     else
                     {
                        int duration = Toast.LENGTH_LONG;
                        Toast toast = Toast.makeText(this,R.string.error_could_not_get_selected_item,duration);
                        toast.show();
                     }
                  }
                  else
                  {
                     int duration = Toast.LENGTH_LONG;
                     Toast toast = Toast.makeText(this,R.string.error_no_playlist,duration);
                     toast.show();
                  }

                  // intent stays null when the playlist or item was missing; the toast above has
                  // already told the user, so nothing is started.
                  if (intent != null)
                     startActivity(intent);
               }
               break;
            case 6: // Track info
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null)
                  {
                     if (audioItem.source.isLive())
                     {
                        // pendingItem is the hand-off to onPrepareDialog for dialog 3, which reads
                        // it to choose between the metadata, asset and stream fetches. It must be
                        // set before showDialog runs, because the dialog is prepared during that
                        // call.
                        pendingItem = audioItem;
                        showDialog(3);
                     }
                     else
                     {
                        pendingItem = audioItem;
                        showDialog(3);
                     }
                  }
               }
               break;
            case 11: // Download and play
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null)
                  {
                     // Live sources and items that are not downloadable are passed over without
                     // any message.
                     if ( audioItem.isDownloadable() && !audioItem.source.isLive() )
                     {
                        // With the cache service bound the download is asked for directly;
                        // otherwise a DOWNLOAD intent starts the service with the URI and the
                        // autoplay flag as extras. Autoplay is true here and false in the
                        // download-only case below.
                        if (cacheService != null)
                           cacheService.downloadItem(audioItem.uri,false, true);
                        else
                        {
                           Intent cacheIntent = new Intent("com.TortaVia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                           cacheIntent.putExtra("com.TortaVia.extra.FROM_URI",audioItem.uri);
                           cacheIntent.putExtra("com.TortaVia.extra.AUTOPLAY",true);
                           startService(cacheIntent);
                        }

                        getEventKey();
                        getActivityTitleForAnalytics();
                     }
                  }
               }
               break;
            case 12: // Download only
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null)
                  {
                     if ( audioItem.isDownloadable() && !audioItem.source.isLive() )
                     {
                        if (cacheService != null)
                           cacheService.downloadItem(audioItem.uri,false, false);
                        else
                        {
                           Intent cacheIntent = new Intent("com.TortaVia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                           cacheIntent.putExtra("com.TortaVia.extra.FROM_URI",audioItem.uri);
                           cacheIntent.putExtra("com.TortaVia.extra.AUTOPLAY",false);
                           startService(cacheIntent);
                        }
                     }
                  }
               }
               break;
            case 13: // Cancel download
               if ( playlist != null && cacheService != null )
               {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null)
                  {
                     // Cancelling needs a bound cache service. Unlike download and delete there is
                     // no intent fallback, so while the service is unbound this choice does
                     // nothing.
                     cacheService.cancelDownload(audioItem.uri);
                  }
               }
               break;
            case 19: // Delete cached file
               if ( playlist != null )
               {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null)
                  {
                     // As with downloads, a bound cache service is called directly and an unbound
                     // one is started with a DELETE intent carrying the URI.
                     if (cacheService != null)
                        cacheService.deleteItem(audioItem.uri);
                     else
                     {
                        Intent cacheIntent = new Intent("com.TortaVia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.TortaVia.extra.FROM_URI",audioItem.uri);
                        startService(cacheIntent);
                     }
                  }
               }
               break;
            case 18: // Reset progress
               if ( playlist != null && playerService != null )
               {
                  boolean handledReset = false;

                  // A row is current only when the service holds a playlist with the same content
                  // and that row is this playlist's current index.
                  boolean hasCurrent = playlist.isSameContent(playerService.getPlaylist());
                  boolean trackIsCurrent = hasCurrent && playlist.isCurrentIndex(index);

                  // For the current track the service is rewound to 0 and told not to resume, then
                  // the stored progress is zeroed. For any other row only the cache service's
                  // stored progress is cleared, so with the cache service unbound a non-current
                  // row is left unchanged and nothing redraws.
                  if (trackIsCurrent)
                  {
                     playerService.startPosition = 0;
                     playerService.setResumePlayback(false);
                     playerService.seekTo(0);
                     if (cacheService != null)
                        cacheService.setItemProgress(playlist.getUri(index), 0);
                     handledReset = true;
                  }
                  else if (cacheService != null)
                  {
                     cacheService.setItemProgress(playlist.getUri(index), 0);
                     handledReset = true;
                  }

                  // Rows are redrawn so the cleared progress shows at once.
                  if (handledReset)
                  {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null)
                        adapter.notifyDataSetChanged();
                  }
               }
               break;
            case 14: // play selected track
               playTrack(index);

               getEventKey();
               getActivityTitleForAnalytics();
               break;
            // Does the same as case 14: plays the row and runs the analytics getters.
            case 15:
               playTrack(index);

               getEventKey();
               getActivityTitleForAnalytics();
               break;
            case 16: // Pause the current track
               if ( playlist != null && playerService != null )
               {
                  boolean hasCurrent = playlist.isSameContent(playerService.getPlaylist());
                  boolean trackIsCurrent = hasCurrent && playlist.isCurrentIndex(index);

                  // Only the track the service is actually on can be paused. startPosition and the
                  // resume flag are cleared before the PAUSE intent is sent; the play button in
                  // onClick turns resume back on.
                  if (trackIsCurrent)
                  {
                     playerService.startPosition = 0;
                     playerService.setResumePlayback(false);
                     startService(new Intent(playerService.getPauseAction(), null, Audio303017.this, playerService.getClass()));
                  }
               }
               break;
            case 17: // Stop the current track
               if ( playlist != null && playerService != null )
               {
                  boolean hasCurrent = playlist.isSameContent(playerService.getPlaylist());
                  boolean trackIsCurrent = hasCurrent && playlist.isCurrentIndex(index);

                  if (trackIsCurrent)
                  {
                     playerService.startPosition = 0;
                     playerService.setResumePlayback(false);
                     // Same guard as pause. The STOP action is sent as a started-service intent to
                     // the class of the bound service instance.
                     startService(new Intent(playerService.getStopAction(), null, Audio303017.this, playerService.getClass()));
                  }
               }
               break;
            default:
               return super.onContextItemSelected(item);
         }
      }
      else
         handled = super.onContextItemSelected(item);

      return handled;
   }

   @Override
   public void onClick(View v)
   {
      if (v != null)
      {
         int id = v.getId();
         if (id == R.id.play)
         {
            if (playerService != null)
            {
               // Play first hands this activity's playlist to the service, so pressing play moves
               // the service off any other list it held.
               playerService.setPlaylist(playlist);
               playerService.startPosition = 0;
               // A paused track resumes where it was paused, even after a reconnect asked for no
               // resume.
               playerService.setResumePlayback(true);
               Intent playIntent = new Intent(playerService.getPlayAction(), null, Audio303017.this, playerService.getClass());
               // The track to play is the playlist's current index, or 0 when there is no
               // playlist.
               playIntent.putExtra("com.TortaVia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
               playIntent.putExtra("com.TortaVia.extra.PLAYER_TYPE", 0);
               startService(playIntent);
               getEventKey();
               getActivityTitleForAnalytics();
            }
         }
         else if (id == R.id.pause)
         {
            if (playerService != null)
               startService(new Intent(playerService.getPauseAction(), null, Audio303017.this, playerService.getClass()));
         }
         else if (id == R.id.stop)
         {
            if (playerService != null)
               startService(new Intent(playerService.getStopAction(), null, Audio303017.this, playerService.getClass()));
         }
         else if (id == R.id.prev)
         {
            // While the service holds this playlist, previous and next are forwarded to it.
            // Otherwise only the local playlist's current index moves and the rows redraw; nothing
            // starts playing until play is pressed.
            if ( isPlaylistPlaying() )
               startService(new Intent(playerService.getPreviousAction(), null, Audio303017.this, playerService.getClass()));
            else if (playlist != null)
            {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else
            {
               int duration = Toast.LENGTH_LONG;
               Toast toast = Toast.makeText(this,R.string.error_no_playlist,duration);
               toast.show();
            }
         }
         else if (id == R.id.next)
         {
            // Next mirrors previous; advance is told the move is MANUAL.
            if ( isPlaylistPlaying() )
               startService(new Intent(playerService.getNextAction(), null, Audio303017.this, playerService.getClass()));
            else if (playlist != null)
            {
               playlist.advance(Playlist.AddReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else
            {
               int duration = Toast.LENGTH_LONG;
               Toast toast = Toast.makeText(this,R.string.error_no_playlist,duration);
               toast.show();
            }
         }
         else if (id == R.id.indicator_shuffle)
         {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE only, reading the current
            // mode from preferences through getShuffleMode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
         else if (id == R.id.indicator_repeat)
         {
            // Each press moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            // Example: a stored ONE_TRACK becomes ALL_TRACKS and the repeating_all_songs toast is
            // shown.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
               case OFF:
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;
            }
         }
      }
   }

   //*******************************************************************************************
   //* Protected members
   //*******************************************************************************************
   protected RecyclerView recyclerView;
   /**
    * Kept so savePosition can read the first fully visible row and refreshList can scroll back to
    * it.
    */
   protected LinearLayoutManager layoutManager;

   /**
    * Sets up the controls and list, restores the track-info and refresh state written by
    * onSaveInstanceState, then either joins a playlist load the manager already has running, asks
    * the manager to load one, or builds a fixed playlist from the resource arrays.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // Set the title in the toolbar
      setToolbarTitle(R.string.Audio303017_activity_title);

      // 1. Inflate view stub to music controls
      final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      if (stub != null)
      {
         stub.setLayoutResource(R.layout.music_controls);
         // NO_ID keeps the id the inflated layout's root already has instead of giving it a new
         // one.
         stub.setInflatedId(View.NO_ID);
         if (stub.inflate() == null)
            stub.setVisibility(View.GONE);
      }

      // 2. Assign button handlers
      if (playButton == null)
         playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null)
         playButton.setOnClickListener(this);

      if (pauseButton == null)
         pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null)
         pauseButton.setOnClickListener(this);

      ImageButton button = (ImageButton) findViewById(R.id.prev);
      if (button != null)
         button.setOnClickListener(this);

      button = (ImageButton) findViewById(R.id.next);
      if (button != null)
         button.setOnClickListener(this);

      // Set shuffle click handler
      button = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (button != null)
         button.setOnClickListener(this);

      // Set repeat click handler
      button = (ImageButton) findViewById(R.id.indicator_repeat);
      if (button != null)
         button.setOnClickListener(this);

      // 2.  Initialize local member state
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // setHasFixedSize lets RecyclerView skip measuring itself again when rows change.
      // recyclerView is not null-checked, so the content layout must contain R.id.recycler.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // Assign the app name resource for sharing
      if (appNameRes == -1)
         appNameRes = AppInfo.getAppNameRes(this);

      // Restore prior state
      boolean gettingTrackInfo = false;
      pendingRefresh = false;
      if (savedInstanceState != null)
      {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         // Keys must match those written in onSaveInstanceState; a missing key reads back as null,
         // false or 0.
         lastBadUrl = savedInstanceState.getString("LastBad7Html");
         // A saved pendingItem means a track-info fetch was running when the activity went away;
         // it sets gettingTrackInfo, which later asks the manager for a max age of 0.
         pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingItem != null)
            gettingTrackInfo = true;
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         // The saved status line goes straight back into the title view.
         if (statusText != null)
            setTrackTitle(statusText);
         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      // A load already in progress in the manager is joined, not restarted; its result reaches
      // PlaylistManagerReceiver once onStart registers it.
      if (Audio303017_PlaylistManager.isLoading(this))
      {
         // Only a fresh start computes the expandable flag from the resource arrays; after a
         // restore the saved flag and refresh-action flag are kept.
         if (savedInstanceState == null)
         {
            playlistExpandable = Playlist.isExpandable(this,R.array.Audio303017_track_types,R.array.Audio303017_track_files);
            needRefreshAction = playlistExpandable;
         }
         // The refresh animation is restarted only for an expand still running, not for a plain
         // load.
         if (Audio303017_PlaylistManager.isExpanding(this))
            startRefreshAnimation();
      }
      else
      {
         // 3b. Request load
         playlistExpandable = Playlist.isExpandable(this,R.array.Audio303017_track_types,R.array.Audio303017_track_files);
         // An expandable playlist is loaded by the manager from Audio303017_playlist.json, and
         // needRefreshAction keeps the refresh action in the menu so the user can expand it again.
         if (playlistExpandable)
         {
            needRefreshAction = true;

            // Load num tracks and listen for response
            long maxAgeMilliseconds = DateUtils.DAY_IN_MILLIS;
            // A max age of 0 is sent while track info is shown or being fetched.
            if (showingTrackInfo || gettingTrackInfo) // try to keep this dialog stable, ie. don't replace playlist
               maxAgeMilliseconds = 0;
            // DAY_IN_MILLIS is 86,400,000 ms, cut to 0 while track info is involved. The manager
            // answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and PlaylistManagerReceiver
            // turns the second into an expand.
            loadPlaylist(maxAgeMilliseconds);
         }
         else
         {
            // No playlist manager, just create playlist
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            // The fixed playlist gets the same id as expandPlaylist uses. Shuffle and repeat come
            // from the shared preferences through getShuffleMode and getRepeatMode, not from the
            // arrays.
            builder.playlistId = "Audio303017/playlist_785926_568430_303017";
            builder = builder.addTracks(this,R.array.Audio303017_track_files,
                                                 R.array.Audio303017_track_titles,
                                                 R.array.Audio303017_track_descriptions,
                                                 R.array.Audio303017_track_types);
            builder.source = Playlist.PlaylistSource.AUTOMATIC;
            builder.shuffleMode = getShuffleMode();
            builder.repeatMode = getRepeatMode();
            builder.activityClassName = getClass().getName();
            playlist = builder.build();
            // refreshList creates the adapter the first time; playTrack and the receivers read
            // rows through that adapter.
            refreshList();
         }
      }

      // Music stream volume is controlled by the hardware keys
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // 4.  Assign ad banners to the content ad
      LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdHelper.load(this, linearLayout);

      // 5.  Remember the display rotation
      WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
      Display display = windowManager.getDefaultDisplay();
      if (display != null)
         displayRotation = display.getRotation();

      // 6.  Apply current theme and wait for toolbar
      applyThemeColors(-1);
   }

   protected void onResume()
   {
      super.onResume();
   }

   protected void onPause()
   {
      super.onPause();
      // Saving on every pause keeps the scroll row, player state and current track in preferences,
      // so the next refreshList can scroll back.
      savePosition();

      // clear the "configuration being retained" flag
      configRetained = false;
   }

   @Override
   protected void onDestroy()
   {
      super.onDestroy();

      // A running track-info task is cancelled and dropped together with the pending item and the
      // service reference.
      if (pendingTask != null)
      {
         pendingTask.cancel(true);
         pendingTask = null;
      }
      pendingItem = null;
      playerService = null;
   }

   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      // always call through to base
      super.onRestoreInstanceState(savedInstanceState);
   }

   public void onSaveInstanceState(Bundle outInstanceState)
   {
      // always call through to base
      super.onSaveInstanceState(outInstanceState);

      // pendingItem is stored only while a fetch is running; onCreate reads its presence as a
      // fetch that was interrupted.
      if (pendingItem != null)
         outInstanceState.putParcelable("GettingTrackInfo", pendingItem);
      outInstanceState.putString("LastBad7Html", lastBadUrl);
      outInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is read from the live dialog view only while the info dialog is open.
      // Otherwise no TrackInfoScrollY entry is written and onCreate restores 0.
      if (showingTrackInfo && trackInfoView != null)
      {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null)
         {
            trackInfoScrollY = scrollView.getScrollY();
            outInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      outInstanceState.putString("TrackInfoTitle", trackInfoTitle);
      outInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
      outInstanceState.putString("TrackInfoArtist", trackInfoArtist);
      outInstanceState.putString("TrackInfoYear", trackInfoYear);
      outInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outInstanceState.putString("TrackInfoDescription", trackInfoDescription);
      outInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      outInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
      outInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outInstanceState.putString("StatusText", statusText);
   }

   public Object onRetainCustomNonConfigurationInstance()
   {
      // Signal to onPause() that the activity is being destroyed for a configuration change
      configRetained = true;

      return super.onRetainCustomNonConfigurationInstance();
   }

   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Overridden with an empty body and no super call, so the base class's handling of this hint
    * does not run here.
    */
   @Override
   protected void onUserLeaveHint()
   {
   }

   //*******************************************************************************************
   //* Common action bar
   //*******************************************************************************************
   protected void onToolbarSwatchReady(int swatchColor, int textColor)
   {
      // -1 means no swatch colour. The controls then keep their background and only the theme
      // colours are applied again.
      if (swatchColor != -1)
      {
         this.toolbarColor = swatchColor;
         LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
         if (controlsLayout != null)
            controlsLayout.setBackgroundColor(this.toolbarColor);
      }
      applyThemeColors(textColor); // Apply new theme colors
   }

   //*******************************************************************************************
   //* Dialog support
   //*******************************************************************************************
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      // Dialog 2 is the info dialog, filled from the trackInfo fields set by showTrackInfo or
      // restored in onCreate. Artist, album, year, stream status and description each show
      // heading, divider and text only when their string is non-empty, and hide all three
      // otherwise.
      if (id == 2) // track info dialog
      {
         // The fields are copied only while showingTrackInfo is set; the OK and cancel handlers in
         // onCreateDialog clear it.
         if (showingTrackInfo && trackInfoView != null)
         {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null)
            {
               // A null or empty title falls back to the track_has_no_title string.
               if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                  titleText.setText(trackInfoTitle);
               else
                  titleText.setText(getString(R.string.track_has_no_title));
            }

            // Artist
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
               if (heading != null)
                  heading.setVisibility(View.VISIBLE);
               if (line != null)
                  line.setVisibility(View.VISIBLE);
               if (text != null)
               {
                  text.setText(trackInfoArtist);
                  text.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (heading != null)
                  heading.setVisibility(View.GONE);
               if (line != null)
                  line.setVisibility(View.GONE);
               if (text != null)
                  text.setVisibility(View.GONE);
            }

            // Album
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
               if (heading != null)
                  heading.setVisibility(View.VISIBLE);
               if (line != null)
                  line.setVisibility(View.VISIBLE);
               if (text != null)
               {
                  text.setText(trackInfoAlbum);
                  text.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (heading != null)
                  heading.setVisibility(View.GONE);
               if (line != null)
                  line.setVisibility(View.GONE);
               if (text != null)
                  text.setVisibility(View.GONE);
            }

            // Year
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
               if (heading != null)
                  heading.setVisibility(View.VISIBLE);
               if (line != null)
                  line.setVisibility(View.VISIBLE);
               if (text != null)
               {
                  text.setText(trackInfoYear);
                  text.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (heading != null)
                  heading.setVisibility(View.GONE);
               if (line != null)
                  line.setVisibility(View.GONE);
               if (text != null)
                  text.setVisibility(View.GONE);
            }

            // Shoutcast
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
               if (heading != null)
                  heading.setVisibility(View.VISIBLE);
               if (line != null)
                  line.setVisibility(View.VISIBLE);
               if (text != null)
               {
                  text.setText(trackInfoShoutcast);
                  text.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (heading != null)
                  heading.setVisibility(View.GONE);
               if (line != null)
                  line.setVisibility(View.GONE);
               if (text != null)
                  text.setVisibility(View.GONE);
            }

            // Description
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
               if (heading != null)
                  heading.setVisibility(View.VISIBLE);
               if (line != null)
                  line.setVisibility(View.VISIBLE);
               if (text != null)
               {
                  text.setText(trackInfoDescription);
                  text.setVisibility(View.VISIBLE);

                  // Restore our scroll position
                  final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null)
                  {
                     // The scroll restore is posted so it runs after the dialog lays out the new
                     // text; scrolling at once would be limited by the old content height.
                     scrollView.post(new Runnable() {
                        public void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            }
            else
            {
               if (heading != null)
                  heading.setVisibility(View.GONE);
               if (line != null)
                  line.setVisibility(View.GONE);
               if (text != null)
                  text.setVisibility(View.GONE);
            }
         }
      }
      else if (id == 3) // getting track info dialog
      {
         // Captured in a local and handed to the callbacks and posted runnables, because
         // pendingItem is cleared when the fetch ends.
         final AudioItem requestedItem = pendingItem;
         if (requestedItem != null)
         {
            // Three fetch paths follow: live streams use MetadataTask, packaged assets use
            // AssetInfoTask on an opened file descriptor, and any other item uses StreamInfoTask
            // on its URI. Each stores its task in pendingTask so cancelling the progress dialog
            // can stop it.
            if (requestedItem.source.isLive()) // Shoutcast stream
            {
               String pendingUri = requestedItem.uri;
               // Live items are fetched only when their URI differs from lastBadUrl. Otherwise the
               // dialog opens with an empty result.
               if (isNewUrl(pendingUri))
               {
                  pendingItem = requestedItem;
                  // A server without a usable status page gets its URI remembered and the dialog
                  // opens without stream info; no answer at all ends in the toast.
                  MetadataTask metadataTask = new MetadataTask(new Audio303017_TrackMetadataCallback(this, requestedItem),
                                                               new Audio303017_TrackInfoFailureTask(this));
                  pendingTask = metadataTask;
                  metadataTask.execute(pendingUri);
               }
               else // Just show the same track info
                  showTrackInfo(requestedItem, StreamMetadata.empty());
            }
            else
            {
               pendingItem = requestedItem;

               if (requestedItem.isAsset())
               {
                  AssetInfoTask assetTask = new AssetInfoTask(new Audio303017_TrackInfoCallback(this, requestedItem));
                  pendingTask = assetTask;
                  try
                  {
                     String pendingUri = requestedItem.uri;
                     // Assets sit under the playlist's folder when it has one: folder music and
                     // uri a.mp3 open music/a.mp3, while a null or empty folder uses the uri
                     // unchanged. playlist must be non-null on this path.
                     String playlistFolder = playlist.folder;
                     if (playlistFolder != null && !"".equals(playlistFolder))
                        pendingUri = playlistFolder + "/" + pendingUri;
                     // openFd throws IOException for an asset it cannot open as a file descriptor,
                     // and the catch below then shows the basic info.
                     assetTask.execute(getAssets().openFd(pendingUri));
                  }
                  catch (IOException e)
                  {
                     // If the asset cannot be opened, the progress dialog is swapped for the info
                     // dialog with only the title and description.
                     e.printStackTrace();
                     pendingTask = null;
                     pendingItem = null;
                     if (handler != null)
                     {
                        // The dialog swap is posted so it happens after this preparation returns.
                        handler.post(new Audio303017_ShowTrackInfoTask(this, requestedItem));
                     }
                  }
               }
               else
               {
                  StreamInfoTask streamTask = new StreamInfoTask(new Audio303017_TrackInfoCallback(this, requestedItem));
                  pendingTask = streamTask;
                  streamTask.execute(requestedItem.uri);
               }
            }
         }
         else if (handler != null)
         {
            // With no item to fetch, the progress dialog is removed by a posted runnable, after
            // the current preparation has finished.
            handler.post(new Runnable()
            {
               public void run()
               {
                  pendingItem = null;
                  removeDialog(3);
               }
            });
         }
      }
   }

   /**
    * Creates the two managed dialogs. showDialog reuses a created dialog and onPrepareDialog
    * refills it each time, while removeDialog(3) discards the progress dialog so the next request
    * builds a fresh one.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog = null;
      switch (id)
      {
         case 2: // track info dialog
         {
            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept in trackInfoView so onPrepareDialog, onSaveInstanceState
            // and resetTrackInfoScroll can reach its children.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int whichButton)
                               {
                                  // Both ways of closing clear showingTrackInfo, so the next
                                  // prepare and save no longer treat the dialog as open.
                                  showingTrackInfo = false;
                               }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                               public void onCancel(DialogInterface dialog)
                               {
                                  showingTrackInfo = false;
                               }
                            })
                            .create();
         }
         break;
      case 3: // getting track info dialog
         ProgressDialog progress = new ProgressDialog(this);
         dialog = progress;
         progress.setMessage(getString(R.string.getting_track_info));
         progress.setIndeterminate(true);
         progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog)
            {
               // With a task running, cancel stops it, clears the pending item and removes the
               // dialog. With no task there is nothing to stop, and the dismiss listener below
               // still clears the state.
               if (pendingTask != null)
               {
                  pendingTask.cancel(true);
                  pendingTask = null;
                  pendingItem = null;
                  removeDialog(3);
               }
            }
         });
         // However the progress dialog goes (info shown, failure toast, cancel), the fetch is
         // over, so a later save does not store it as still running.
         progress.setOnDismissListener(new DialogInterface.OnDismissListener() {
            // Clearing here covers every way the progress dialog goes away, including removeDialog
            // after info arrives.
            public void onDismiss(DialogInterface dialog)
            {
               pendingTask = null;
               pendingItem = null;
            }
         });
      }

      // Ids other than 2 and 3 are created by the base class.
      if (dialog == null)
         dialog = super.onCreateDialog(id);

      return dialog;
   }

   //*******************************************************************************************
   //* Activity lifecycle
   //*******************************************************************************************
   protected void onStart()
   {
      // Binds both services and registers the three receivers that onStop removes, then updates
      // the seek bar from whatever service state is already known; onServiceConnected updates it
      // again once the binding completes.
      super.onStart();

      // Get preferences
      playerType = PodcastPreferences.getPlayerType(this);

      // Reconnect to playing service
      if (!serviceBound && !bindRequested)
      {
         // bindRequested stops a second bindService while the first connection is pending. onStop
         // clears it when it unbinds.
         bindRequested = true;
         // The START action and player type 0 are used for the binding intent; BIND_AUTO_CREATE
         // creates the service if it is not already running.
         Intent serviceIntent = new Intent("com.TortaVia.audio.action.START", null, this, AudioService.class);
         serviceIntent.putExtra("com.TortaVia.extra.PLAYER_TYPE", 0);
         bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
      }

      // Connect to the cache service on every start; onStop unbinds it on every stop
      bindService(new Intent("com.TortaVia.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

      // Setup a player receiver to receive state changes from the player service
      if (playerReceiver == null)
      {
         // Each receiver is registered only while its field is null, and onStop sets the fields
         // back to null, so each start after a stop registers each receiver once.
         IntentFilter intentFilter = new IntentFilter("com.TortaVia.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.TortaVia.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.TortaVia.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.TortaVia.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.TortaVia.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playerReceiver = new AudioServiceReceiver();
         if (playerReceiver != null)
            registerReceiver(playerReceiver, intentFilter);
      }

      // Setup a ringtone receiver to receive state changes from the ringtone task
      if (ringtoneReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter("com.TortaVia.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("com.TortaVia.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null)
            registerReceiver(ringtoneReceiver, intentFilter);
      }

      // Setup a playlist receiver to receive state changes from the playlist task
      if (playlistReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter("com.TortaVia.Audio303017.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("com.TortaVia.Audio303017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.TortaVia.Audio303017.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.TortaVia.Audio303017.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.TortaVia.Audio303017.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null)
            registerReceiver(playlistReceiver, intentFilter);
      }

      // The seek bar is enabled only if a service reference is already held and holds this
      // playlist.
      updateSeekBar();
   }

   protected void onStop()
   {
      super.onStop();

      // An expandable playlist is saved on each stop unless the manager is already saving one.
      if (playlistExpandable && !Audio303017_PlaylistManager.isSaving(this))
         savePlaylist();

      // The cache task is cancelled because it reads cacheService, which is cleared a few lines
      // below.
      if (cacheTask != null)
      {
         cacheTask.cancel(true);
         cacheTask = null;
      }

      // bindRequested also covers a bind still waiting for onServiceConnected, so that pending
      // binding is undone as well.
      if (serviceBound || bindRequested)
      {
         unbindService(playerConnection);
         serviceBound = false;
         bindRequested = false;
      }

      // onStart bound the cache service, connected or not yet. It saves its cache file when it is
      // destroyed.
      unbindService(cacheConnection);
      cacheBound = false;
      cacheService = null;

      if (playerReceiver != null)
      {
         unregisterReceiver(playerReceiver);
         playerReceiver = null;
      }

      if (ringtoneReceiver != null)
      {
         unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      if (playlistReceiver != null)
      {
         unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // Cached views are dropped so setTrackTitle and updateSeekBar look them up again; the
      // refresh animation is collapsed.
      trackTitleView = null;
      seekBar = null;
      stopRefreshAnimation();
   }

   protected void onRestart()
   {
      super.onRestart();

      // Only an expandable playlist is brought in line with the manager on restart: EXPANDED
      // reruns the expand, SAVED reloads the file with a one-day max age, and any other status
      // leaves the list as it is.
      if (playlistExpandable)
      {
         AdHelper.resume();

         PlaylistStatus status = Audio303017_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED)
            expandPlaylist();
         else if (status == PlaylistStatus.SAVED)
         {
            // Load num tracks and listen for response
            long maxAgeMilliseconds = DateUtils.DAY_IN_MILLIS;
            loadPlaylist(maxAgeMilliseconds);
         }
      }
   }

   //*******************************************************************************************
   //* Option menu support
   //*******************************************************************************************
   protected boolean isToolbarEnabled()
   {
      return true;
   }
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   protected boolean isDetailActivity()
   {
      return false;
   }

   protected boolean isParentReachable()
   {
      // The parent screen counts as reachable only when the helper reports the material theme as
      // available.
      return parentChecker.isThemeAvailable(this, "material");
   }

   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      // Bind the share action to the menu item
      if (shareActionEnabled)
      {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null)
         {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (item != null)
            {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
         menu.removeItem(R.id.share);

      // refreshItem is what startRefreshAnimation expands. When the action is removed it becomes
      // null, and later start requests are only remembered in startProgressWhenReady.
      if (needRefreshAction)
      {
         // Save ref for later starting
         refreshItem = menu.findItem(R.id.refresh);

         // A refresh requested before the menu existed starts now
         if (startProgressWhenReady)
            startRefreshAnimation();
      }
      else
      {
         // Remove item from action bar
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater,menu, false);
   }

   /**
    * Runs before each display of the menu, so the checked radio items follow the stored shuffle
    * and repeat preferences.
    */
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem item = menu.findItem(R.id.shuffle_mode);
      if (item != null)
      {
         SubMenu submenu = item.getSubMenu();
         if (submenu != null)
         {
            boolean shuffleOff = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL);
            int itemId = shuffleOff ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            item = submenu.findItem(itemId);
            if (item != null)
               item.setChecked(true);
         }
      }

      item = menu.findItem(R.id.repeat_mode);
      if (item != null)
      {
         SubMenu submenu = item.getSubMenu();
         if (submenu != null)
         {
            // repeat_mode_off stays selected if the switch matches no mode.
            int itemId = R.id.repeat_mode_off;
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode)
            {
               case OFF:
                  itemId = R.id.repeat_mode_off;
                  break;
               case ONE_TRACK:
                  itemId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  itemId = R.id.repeat_mode_all;
                  break;
            }
            item = submenu.findItem(itemId);
            if (item != null)
               item.setChecked(true);
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled = false;
      switch (item.getItemId())
      {
         case R.id.refresh: // handle "Expand playlist"
            // The list row is saved before expanding so the refreshed list can scroll back to it.
            savePosition();
            expandPlaylist();

            getEventKey();
            getActivityTitleForAnalytics();

            handled = true;
            break;
         case R.id.stop:
            if (playerService != null)
               startService(new Intent(playerService.getStopAction(), null, Audio303017.this, playerService.getClass()));
            handled = true;
            break;
         // The shuffle choices leave handled false, so after the mode is set the item also goes to
         // the base class.
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,null);
            break;
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE,null);
            break;
         case R.id.repeat_mode_off:
            // A repeat choice counts as handled only with a playlist; without one the mode is not
            // changed and the base class gets the item.
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF,null);
               handled = true;
            }
            else
               handled = false;
            break;
         case R.id.repeat_mode_single:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK,null);
               handled = true;
            }
            else
               handled = false;
            break;
         case R.id.repeat_mode_all:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,null);
               handled = true;
            }
            else
               handled = false;
            break;
         case R.id.share:
            String ShareTitle = "";

            // Get artist, album, and track
            if (playerService != null && playerService.hasTrack())
            {
               // With a service track, the share text is the listening_to text for the now-playing
               // title, followed by a space and the URI when the item is a stream.
               String trackTitle = playerService.getNowPlayingText();
               if (trackTitle != null && trackTitle.length() > 0)
               {
                  String noTrack = getString(R.string.no_track);
                  // The no_track placeholder is not shared as if it were a title.
                  if (!trackTitle.equals(noTrack))
                     ShareTitle = getString(R.string.listening_to,trackTitle);
               }

               // Append http link
               AudioItem playingItem = playerService.getCurrentItem();
               if (playingItem != null)
               {
                  if (playingItem.isStream())
                  {
                     if (ShareTitle.length() > 0)
                        ShareTitle += " ";
                     ShareTitle += playingItem.uri;
                  }
               }
            }
            else if (playlist != null)
            {
               int CurrentIndex = playlist.getCurrentIndex();
               // -1 means the playlist has no current item; the share text then falls back to the
               // app name.
               if (CurrentIndex != -1)
               {
                  AudioItem current = playlist.getCurrentItem();
                  ShareTitle = buildTrackTitle(current);
               }
            }
            // Either branch can leave the text empty, for example with no service track and no
            // current row; the fallback then names the app through appNameRes.
            if (ShareTitle.length() == 0)
               ShareTitle = getString(R.string.listening_to,AppInfo.getAppName(this, appNameRes));

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, ShareTitle);
            startActivity(sendIntent);
            handled = true;
            break;
         case R.id.goto_current_track:
            // This entry shows the no_current_track toast and nothing else.
            Toast gotoMessage = Toast.makeText(this,R.string.no_current_track, Toast.LENGTH_LONG);
            gotoMessage.show();
            handled = true;
            break;
      }

      if (!handled)
         handled = super.onOptionsItemSelected(item);

      return handled;
   }

   //*******************************************************************************************
   //* Permissions support
   //*******************************************************************************************
   @Override
   public void onRequestPermissionsResult(final int requestCode, final String[] permissions, int[] grantResults)
   {
      // Request codes 1 to 3 are the sound types from onContextItemSelected, and a grant acts on
      // the pendingItemIndex saved by requestSoundPermission. A denial, an empty result from an
      // interrupted request and any other code all end with the pending state cleared.
      switch (requestCode)
      {
         case 1: // ringtone request
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2: // notification request
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3: // alarm request
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            break;
         default:
            super.onRequestPermissionsResult(requestCode,permissions,grantResults);
      }

      // Reset state
      permissionRequestCode = -1;
      pendingItemIndex = -1;
   }

   /**
    * Request code 50 is the write-settings screen opened by requestWriteSettings. If access is now
    * granted, the saved sound type and row go on to the storage-permission step; if not, both are
    * cleared.
    */
   @Override
   protected void onActivityResult (int requestCode, int resultCode, Intent data)
   {
      // when returning, check if settings can now be written
      if (requestCode == 50)
      {
         if (canWriteSettings())
         {
            if (permissionRequestCode != -1 && pendingItemIndex != -1)
               requestSoundPermission(permissionRequestCode, pendingItemIndex);
         }
         else // cannot write, cancel operation
         {
            permissionRequestCode = -1;
            pendingItemIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   //*******************************************************************************************
   //* Alert dialog
   //*******************************************************************************************
   private void showPermissionDialog(String msg, DialogInterface.OnClickListener clickListener,
                                 DialogInterface.OnCancelListener cancelListener)
   {
      // Yes and No share one listener, which tells them apart by the which argument; a back press
      // or outside tap goes to cancelListener instead.
      android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                     .setMessage(msg)
                     .setPositiveButton(android.R.string.yes, clickListener)
                     .setNegativeButton(android.R.string.no, clickListener)
                     .setOnCancelListener(cancelListener);
      android.support.v7.app.AlertDialog alert = builder.create();
      alert.show();
   }

   //*******************************************************************************************
   //* Music controls, contents, and data state
   //*******************************************************************************************
   private int toolbarColor;
   /**
    * Last text passed to setTrackTitle. It is saved across recreation and compared with no_track
    * by the player receiver.
    */
   private String statusText;
   /**
    * -1 means not yet resolved; onCreate then reads it from AppInfo.
    */
   int appNameRes = -1;
   /**
    * True when the resource arrays describe a playlist the manager must expand; it decides whether
    * the list is loaded, saved and refreshed through Audio303017_PlaylistManager.
    */
   private boolean playlistExpandable;
   private boolean configRetained;
   private boolean pendingRefresh;
   private int displayRotation = -1;
   private AudioServiceReceiver playerReceiver;
   /**
    * Set from the binder in onServiceConnected and set to null only in onDestroy.
    */
   private AudioService playerService;
   /**
    * serviceBound is true from onServiceConnected until a disconnect or onStop. bindRequested is
    * true from a bindService call until onStop, and together they decide whether onStart binds and
    * onStop unbinds.
    */
   private boolean serviceBound = false;
   private boolean bindRequested = false;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   /**
    * Non-null from the cache connection until onStop. While it is null the context-menu download
    * and delete actions fall back to service intents.
    */
   private AudioCacheService cacheService;
   private boolean cacheBound;
   private CacheInfo cacheInfo;
   private CacheRefreshTask cacheTask;
   private View trackInfoView;
   /**
    * Sound type (1 to 3) and row index carried across the write-settings screen and the permission
    * dialog; -1 in either means nothing is pending.
    */
   private int permissionRequestCode = -1;
   private int pendingItemIndex = -1;
   /**
    * Vertical offset of the info dialog's scroll view. It is saved on recreation, restored by the
    * post in onPrepareDialog and reset to 0 when new info arrives.
    */
   int trackInfoScrollY;
   /**
    * Text for the info dialog's sections; a null or empty string hides that section.
    */
   String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
   /**
    * Describe the one track-info fetch in progress; both are cleared when it ends, is cancelled or
    * its progress dialog is dismissed.
    */
   AudioItem pendingItem;
   TrackInfoTask pendingTask;
   /**
    * URI of a live stream whose status fetch gave nothing usable; isNewUrl compares against it.
    * volatile makes a write from any thread visible to later reads.
    */
   volatile String lastBadUrl;
   private MenuItem refreshItem;
   /**
    * Set when a refresh animation is asked for before the menu exists; onCreateOptionsMenu starts
    * the animation then.
    */
   private boolean startProgressWhenReady;
   /**
    * Whether the refresh action stays in the menu; onCreate sets it only for expandable playlists.
    */
   private boolean needRefreshAction;
   /**
    * True while the info dialog is meant to be open, from showTrackInfo until OK or cancel; it is
    * saved so the contents survive recreation.
    */
   boolean showingTrackInfo;
   /**
    * The list this screen shows. The manager's broadcasts replace it with a new instance, and
    * onServiceConnected swaps in the service's own instance when the contents match.
    */
   private Playlist playlist;

   private SeekBar seekBar;
   private TextView currentTimeView, totalTimeView, trackTitleView;
   private ImageButton playButton, pauseButton;
   private PlayerType playerType = PlayerType.STREAM;

   /**
    * Switches for the context-menu entries and the share action; all start true and no code in
    * this class changes them.
    */
   private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true, shareEnabled = true, shareActionEnabled = true;
   private boolean blinkOn = false;
   /**
    * Created while the activity is constructed on the main thread, so the runnables posted to it
    * run there.
    */
   private final Handler handler = new Handler();
   private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

   private static boolean firstRun = true;

   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if (!"com.TortaVia.SetRingtoneService.RINGTONE_SET".equals(action))
            "com.TortaVia.SetRingtoneService.ERROR".equals(action);
      }
   }

   /**
    * Handles the manager's replies. A loaded or expanded playlist replaces this one but keeps the
    * user's shuffle and repeat preferences; NOT_LOADED starts an expand and an expand error stops
    * the refresh animation. PLAYLIST_SAVED is registered but has no branch here.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         boolean applyToService = true;

         String action = intent.getAction();
         // The service check compares with the old playlist, before it is replaced: a service with
         // no playlist or the same content is updated, while a service playing another screen's
         // list keeps it.
         if ("com.TortaVia.Audio303017.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Only touch the service if it plays nothing or this activity's playlist
            if (playerService == null || playerService.getPlaylist() != null && !playerService.getPlaylist().isSameContent(playlist))
               applyToService = false;

            // Apply saved repeat and shuffle mode from user prefs or service, not from saved list
            Playlist.RepeatMode mode = getRepeatMode();
            Playlist.ShuffleMode modeShuffle = getShuffleMode();
            Playlist newPlaylist = Audio303017_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
               playlist = newPlaylist;
               playlist.repeatMode = mode;
               playlist.shuffleMode = modeShuffle;

               // syncServicePlaylist carries the service's current track into the new list and
               // gives that list to the service, unless the service's list has other content.
               syncServicePlaylist(playlist);

               refreshList();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               // A freshly loaded list is saved straight back through the manager.
               savePlaylist();

               if (applyToService)
               {
                  playerService.setPlaylist(playlist);
                  playerService.startPosition = 0;
               }
               updateSeekBar();

               // Blink the track time while paused
               if (playerService != null && isPlaylistPlaying()
                       && playerService.getPlayerState() == AudioService.PlayerState.Paused)
               {
                  if (blinkTimer != null)
                     blinkTimer.start();
               }
            }
         }
         else if ("com.TortaVia.Audio303017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            expandPlaylist();
         else if ("com.TortaVia.Audio303017.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            // Only touch the service if it plays nothing or this activity's playlist
            if (playerService == null || playerService.getPlaylist() != null && !playerService.getPlaylist().isSameContent(playlist))
               applyToService = false;

            // Apply saved repeat and shuffle mode from user prefs or service, not from saved list
            Playlist.RepeatMode mode = getRepeatMode();
            Playlist.ShuffleMode modeShuffle = getShuffleMode();
            Playlist newPlaylist = Audio303017_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
               playlist = newPlaylist;
               playlist.repeatMode = mode;
               playlist.shuffleMode = modeShuffle;

               syncServicePlaylist(playlist);

               refreshList();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());

               if (applyToService)
               {
                  playerService.setPlaylist(playlist);
                  playerService.startPosition = 0;
               }
            }
            // The animation stops whether or not the manager produced a list.
            stopRefreshAnimation();
         }
         else if ("com.TortaVia.Audio303017.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String playlistStatus = intent.getStringExtra("com.TortaVia.PlaylistManager.extra.STATUS");
            if (playlistStatus != null)
            {
               // valueOf throws IllegalArgumentException for a name outside PlaylistStatus;
               // ERROR_EXPANDING is the only status that changes anything.
               PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
               switch (status)
               {
                  case ERROR_EXPANDING:
                     stopRefreshAnimation();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   /**
    * Get state from audio service and update display.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         // All player broadcasts are ignored unless the service is playing this activity's
         // playlist (isSameContent), so another screen's playback does not touch this UI.
         String action = intent.getAction();

         // Act on the playlist for current state
         if (isPlaylistPlaying())
         {
            if ("com.TortaVia.broadcast.STATE_CHANGED".equals(action))
            {
               // The state extra must be a PlayerState constant name; valueOf throws on null or an
               // unknown name.
               String stateName = intent.getStringExtra("com.TortaVia.extra.STATE");
               intent.getIntExtra("com.TortaVia.extra.PLAYER_TYPE", 0);
               AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
               switch (state)
               {
                  // Preparing resets the seek bar and time to 0:00 and shows the pause button. The
                  // blink is stopped and the label made visible, since the blink may have left it
                  // hidden.
                  case Preparing: // Audio source is starting
                     if (playerService != null)
                        setTrackTitle(playerService.getNowPlayingText());
                     updatePlayPauseButtons(true);
                     if (blinkTimer != null && currentTimeView != null)
                     {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }
                     if (seekBar != null)
                        seekBar.setProgress(0);
                     setCurrentTime("0:00");
                     break;
                  case Playing: // Playing
                     updateSeekBar(); // this also sets play button visibility
                     updatePlayPauseButtons(true);
                     if (blinkTimer != null && currentTimeView != null)
                     {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }
                     break;
                  // Paused shows the play button and starts blinking the current time.
                  case Paused: // Paused
                     updatePlayPauseButtons(false);
                     if (blinkTimer != null)
                        blinkTimer.start();
                     break;
                  // Stopped looks the seek bar up again because onStop cleared the field, resets
                  // the time and blanks any status line that is not the no_track text.
                  case Stopped:
                     if (seekBar == null)
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                     if (seekBar != null)
                        seekBar.setProgress(0);
                     setCurrentTime("0:00");
                     updatePlayPauseButtons(false);
                     if (blinkTimer != null && currentTimeView != null)
                     {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }
                     // Example: a statusText of Song becomes empty, while the no_track text stays
                     // showing.
                     if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                     break;
                  default:
                     break;
               }

               // Update visible track state
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               // Rows are redrawn after every state broadcast so their display follows the player.
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else if ("com.TortaVia.broadcast.POSITION_CHANGED".equals(action))
            {
               // Positions are ignored until a seek bar is held. The value sets the progress and,
               // formatted by TimeFormat, the current-time label.
               if (seekBar != null)
               {
                  int position = intent.getIntExtra("com.TortaVia.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(position);
                  String currentTime = TimeFormat.format(position);
                  setCurrentTime(currentTime);
               }
            }
            else if ("com.TortaVia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
               String trackText = intent.getStringExtra("com.TortaVia.extra.NOW_PLAYING_TEXT");
               // An empty text becomes no_track. When the service is stopped and the status line
               // shows something other than no_track, the new text is replaced by an empty string,
               // so a stopped player keeps a blank title.
               if (trackText == null || trackText.length() == 0)
                  trackText = getString(R.string.no_track);
               else if (playerService != null && playerService.getPlayerState() == AudioService.PlayerState.Stopped && statusText != null)
               {
                  String noTrackText = getString(R.string.no_track);
                  if (!statusText.equals(noTrackText))
                     trackText = "";
               }
               setTrackTitle(trackText);
            }
            else if ("com.TortaVia.broadcast.TRACK_CHANGED".equals(action))
            {
               // nothing to do
            }
            else if ("com.TortaVia.broadcast.ERROR".equals(action))
            {
               String errorMessage = intent.getStringExtra("com.TortaVia.extra.ERROR_MESSAGE");
               // An error message replaces the title line; a missing message leaves the line as it
               // was.
               if (errorMessage != null)
                  setTrackTitle(errorMessage);
            }
         }
      }
   }

   /**
    * Defines callbacks for service binding, passed to bindService().
    */
   private ServiceConnection playerConnection = new ServiceConnection() {

      // Takes the service from the binder's serviceRef, then decides whose playlist wins. An empty
      // service gets this one; a service holding the same content keeps its own instance, which
      // the activity and adapter adopt so they share its current index; a service with other
      // content is left alone.
      @Override
      public void onServiceConnected(ComponentName className, IBinder binder)
      {
         ServiceBinder b = (ServiceBinder) binder;
         playerService = (AudioService) b.serviceRef.get();
         serviceBound = true;
         updateSeekBar();
         // A service already paused makes the time label blink at once.
         if (playerService.getPlayerState() == AudioService.PlayerState.Paused)
         {
            if (blinkTimer != null)
               blinkTimer.start();
         }

         // Pick up playerService's playlist if possible
         if (playlist != null && playerService != null)
         {
            Playlist servicePlaylist = playerService.getPlaylist();
            // A service with no tracks gets this activity's list, starting from index 0 without
            // resuming an old position.
            if (servicePlaylist == null || servicePlaylist.size() == 0)
            {
               playerService.setPlaylist(playlist);
               playerService.startPosition = 0;
               playerService.setResumePlayback(false);
            }
            else
            {
               if (playlist.isSameContent(servicePlaylist))
               {
                  // Update current index from the player service
                  playlist = servicePlaylist;

                  // Now preserve the service playlist
                  playerService.startPosition = 0;
                  playerService.setResumePlayback(false);

                  // Also refresh view
                  AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                  if (adapter != null)
                     adapter.setPlaylist(servicePlaylist);
               }
            }

            // Got a pending refresh?
            if (pendingRefresh)
            {
               playTrack(0);
               pendingRefresh = false;
            }
         }

         // Set the current shuffle and repeat mode
         updateShuffleIndicator(getShuffleMode());
         updateRepeatIndicator(getRepeatMode());
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0)
      {
         // Only the flag is cleared; playerService keeps its value.
         serviceBound = false;
      }
   };

   /**
    * Defines callbacks for service binding, passed to bindService().
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {

      // Once the cache service is up, the cache file name is queued and a new CacheRefreshTask is
      // started after cancelling any earlier one, so only one refresh runs at a time.
      @Override
      public void onServiceConnected(ComponentName className, IBinder binder)
      {
         ServiceBinder b = (ServiceBinder) binder;
         cacheService = (AudioCacheService) b.serviceRef.get();
         cacheBound = true;
         cacheService.queueFile("Audio303017_cache.dat");
         // Bring the cache states up to date with the playlist and the player
         if (cacheTask != null)
            cacheTask.cancel(true);
         cacheTask = new CacheRefreshTask();
         // The task reaches the activity only through this field, which must be set before
         // execute.
         cacheTask.activity = Audio303017.this;
         cacheTask.execute();
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0)
      {
         cacheBound = false;
         // The cache info is dropped with the connection.
         cacheInfo = null;
      }
   };

   //*******************************************************************************************
   //* Private functions
   //*******************************************************************************************
   private String buildTrackTitle(AudioItem trackItem)
   {
      // Builds share text: title, then artist, album and year in parentheses joined by commas,
      // then the URI for a stream. An untitled item falls back to its URI alone. Example: title
      // Song, artist Band, year 1999 on a non-stream item gives Song (Band, 1999), passed through
      // listening_to. Even an empty result is wrapped in listening_to.
      String trackTitle = "";
      if (trackItem != null)
      {
         // get main title
         trackTitle = trackItem.title;

         if (trackTitle != null && trackTitle.length() > 0)
         {
            // Get the album and artist and year
            String trackArtist = trackItem.artist;
            String trackAlbum = trackItem.album;
            String trackYear = trackItem.year;
            boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
            boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
            boolean hasYear = (trackYear != null && trackYear.length() > 0);
            boolean hasArtistAlbumOrYear = hasArtist || hasAlbum || hasYear;

            String text = trackTitle;
            // With only an album and year, say LP and 2001, the suffix becomes a space then (LP,
            // 2001).
            if (hasArtistAlbumOrYear)
            {
               text += " (";
               if (hasArtist)
               {
                  text += trackArtist;
                  if (hasAlbum)
                     text += ", " + trackAlbum;
                  if (hasYear)
                     text += ", " + trackYear;
               }
               else if (hasAlbum)
               {
                  text += trackAlbum;
                  if (hasYear)
                     text += ", " + trackYear;
               }
               else if (hasYear)
                  text += trackYear;
               text += ")";
            }

            // Append http link
            if (trackItem.isStream())
            {
               if (text.length() > 0)
                  text += " ";
               text += trackItem.uri;
            }
            trackTitle = text;
         }
         else
         {
            // An untitled item gets no metadata suffix; a null or empty URI leaves an empty title.
            String trackURI = trackItem.uri;
            if (trackURI != null && trackURI.length() > 0)
               trackTitle = trackItem.uri;
            else
               trackTitle = "";
         }
      }
      return getString(R.string.listening_to,trackTitle);
   }

   /**
    * Records the sound type and row. When WRITE_EXTERNAL_STORAGE is already granted it acts at
    * once; otherwise it requests the permission, after a rationale dialog when the system asks for
    * one, with the sound type as request code, leaving onRequestPermissionsResult to finish. The
    * pending state is cleared on each path except a request still waiting for an answer.
    */
   private void requestSoundPermission(int requestCode, int index)
   {
      permissionRequestCode = requestCode;
      pendingItemIndex = index;

      // 1. Check whether external storage may be written
      if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      {
         // 2.  Check if we need rationale to grant access
         boolean requestRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
         if (requestRationale)
         {
            String message = getString(R.string.file_save_permission_request);
            DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which)
               {
                  switch (which)
                  {
                     case DialogInterface.BUTTON_POSITIVE: // Yes
                        // Request the permission
                        ActivityCompat.requestPermissions(Audio303017.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                Audio303017.this.permissionRequestCode);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE: // No
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                     default:
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                  }
               }
            };

            DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
               public void onCancel(DialogInterface dialog)
               {
                  permissionRequestCode = -1;
                  pendingItemIndex = -1;
               }
            };

            showPermissionDialog(message,onClick,onCancel);
         }
         else
         {
            // Request the permission
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
         }
      }
      else
      {
         switch (requestCode)
         {
            case 1: // ringtone
               setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2: // notification sound
               setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3: // alarm sound
               setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
               break;
         }

         // Reset state
         permissionRequestCode = -1;
         pendingItemIndex = -1;
      }
   }

   /**
    * Simple function to load playlist from the file if present
    */
   private void loadPlaylist(long maxAgeMilliseconds)
   {
      // Load the playlist data
      Intent playlistIntent = new Intent("com.TortaVia.Audio303017.PlaylistManager.action.LOAD", null, this, Audio303017_PlaylistManager.class);
      // Only the file name and max age go to the manager. The list arrives later as a broadcast to
      // PlaylistManagerReceiver, so this call returns before any playlist exists.
      playlistIntent.putExtra("com.TortaVia.PlaylistManager.extra.FILENAME", "Audio303017_playlist.json");
      playlistIntent.putExtra("com.TortaVia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
      startService(playlistIntent);
   }

   // Carry the service's current track over to a new playlist and hand that playlist to the service
   private void syncServicePlaylist(Playlist newPlaylist)
   {
      if (playerService != null && newPlaylist != null)
      {
         Playlist oldPlaylist = playerService.getPlaylist();
         if (oldPlaylist != null)
         {
            Playlist.seedRandom();
            // A service playing some unrelated list is left alone. It only receives the new list
            // if the lists are equal or isSameContent matches.
            if (!oldPlaylist.isEqualTo(playlist))
            {
               if (!oldPlaylist.isSameContent(newPlaylist))
                  return;

               int curIndex = oldPlaylist.getCurrentIndex();
               // The old index is trusted only if the new list holds the item the service is
               // playing there. Otherwise the item is found in the new list, first by item and then by
               // URI, and -1 means not found.
               if (curIndex == -1 || !AudioItem.isSameItem(newPlaylist.getItem(curIndex), playerService.getCurrentItem()))
               {
                  // Match up current and new playlist items
                  AudioItem currentItem = playerService.getCurrentItem();
                  if (currentItem != null)
                  {
                     curIndex = newPlaylist.indexOf(currentItem);
                     if (curIndex == -1)
                        curIndex = newPlaylist.indexOfUri(currentItem.uri);
                  }
                  else
                     curIndex = -1;
               }
               // Example: the service is on index 4 but the new list moved that track to 2;
               // isSameItem fails at 4, indexOf finds it at 2, and the new list's current index
               // becomes 2. A track not found leaves -1, and the new list keeps its own index.
               if (newPlaylist.isValidIndex(curIndex))
                  newPlaylist.setCurrentIndex(curIndex);
            }
            // The new list also takes over the service's player state, whichever check let it
            // through.
            newPlaylist.playerState = playerService.getPlayerState();
         }

         // A service with no playlist at all also ends up here and takes the new list with start
         // position 0.
         playerService.setPlaylist(newPlaylist);
         playerService.startPosition = 0;
      }
   }

   /**
    * True only for a non-null URI that differs from lastBadUrl; while lastBadUrl is null any
    * non-null URI passes.
    */
   private boolean isNewUrl(String uri) {
      return  (uri != null && !uri.equals(lastBadUrl));
   }

   // The track info helpers (Audio303017_TrackMetadataCallback and the others) reach the activity through these static forms.
   // Audio303017_TrackMetadataCallback shows a live stream's metadata.
   static void showTrackInfo(Audio303017 owner, AudioItem item, StreamMetadata metadata)
   {
      owner.showTrackInfo(item, metadata);
   }

   // Stops the refresh animation once the track info is in or has failed, unless the playlist is
   // still being expanded.
   static void stopRefreshAnimation(Audio303017 owner)
   {
      if (!Audio303017_PlaylistManager.isExpanding(owner))
         owner.stopRefreshAnimation();
   }

   // New track info opens at the top: the saved scroll position is reset and the reused dialog
   // view is scrolled back.
   static void resetTrackInfoScroll(Audio303017 owner)
   {
      owner.trackInfoScrollY = 0;
      if (owner.trackInfoView != null)
      {
         View scrollView = owner.trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null)
            scrollView.scrollTo(0, 0);
      }
   }

   // Shows the track list again from the playlist once the track info is in.
   static void refreshList(Audio303017 owner)
   {
      owner.refreshList();
   }

   // True when the cached file of the given item exists on disk
   private boolean isCached(String uri)
   {
      // Each check must pass before the path lookup, so an unbound cache service or an empty URI
      // reads as not cached; the file is checked on disk on every call.
      return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getItemPath(uri)).exists();
   }

   /**
    * Ends a fetch: the pending fields are cleared at once, and the dialog swap is posted to the
    * handler, so it runs on the main thread.
    */
   private void showTrackInfo(final AudioItem item, final StreamMetadata result)
   {
      pendingTask = null;
      pendingItem = null;

      if (handler != null)
      {
         handler.post(new Runnable()
         {
            public void run()
            {
               removeDialog(3);

                  // StreamMetadata.empty() is compared by identity as the no-metadata marker; both
                  // it and null give the plain title and an empty stream section.
                  if (result != null && result != StreamMetadata.empty()) {
                     String newLine = System.getProperty("line.separator");
                     // A stream title Now Live under item Radio shows as Radio, a blank line, then
                     // Now Live.
                     if (result.getTitle().length() > 0)
                        trackInfoTitle  = item.title + newLine + newLine + result.getTitle();
                     else
                        trackInfoTitle = item.title;
                     // The stream section stacks online or offline status, current and unique
                     // listeners, peak, max and bitrate, one per line, each number formatted by
                     // its string resource.
                     trackInfoShoutcast  = (result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine + getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine + getString(R.string.metadata_max_listeners, result.maxListeners) + newLine + getString(R.string.metadata_bitrate, result.bitrate);
                  }
                  else {
                     trackInfoTitle = item.title;
                     trackInfoShoutcast = "";
                  }
                  // Artist, album and year are blanked here, so those sections stay hidden for
                  // info shown this way.
                  trackInfoArtist = "";
                  trackInfoAlbum = "";
                  trackInfoYear = "";
                  trackInfoDescription = item.description;
                  trackInfoScrollY = 0;

                  // Open the dialog modally
                  showingTrackInfo = true;
                  // showDialog(2) reaches onPrepareDialog, which copies these fields into the
                  // dialog view.
                  showDialog(2);

                  isNewUrl(item.uri);
               }
            });
         }
   }

   private void setTrackTitle(String titleText)
   {
      // statusText keeps the text even when no title view exists, so it can be saved and restored
      // later.
      statusText = titleText;
      if (trackTitleView == null)
         trackTitleView = (TextView) findViewById(R.id.track_title);
      if (trackTitleView != null)
         trackTitleView.setText(titleText);
   }
   private void setTotalTime(String newTime)
   {
      if (totalTimeView == null)
         totalTimeView = (TextView) findViewById(R.id.time_total);
      if (totalTimeView != null)
         totalTimeView.setText(newTime);
   }
   private void setCurrentTime(String newTime)
   {
      if (currentTimeView == null)
         currentTimeView = (TextView) findViewById(R.id.time_current);
      if (currentTimeView != null)
         currentTimeView.setText(newTime);
   }

   private void updatePlayPauseButtons(boolean playing)
   {
      // Pause shows only while playing and while the service holds this playlist; whichever
      // buttons are found get opposite visibility.
      boolean showPause = playing && isPlaylistPlaying();

      if (playButton == null)
         playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null)
      {
         if (showPause)
            playButton.setVisibility(View.GONE);
         else
            playButton.setVisibility(View.VISIBLE);
      }
      if (pauseButton == null)
         pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null)
      {
         if (showPause)
            pauseButton.setVisibility(View.VISIBLE);
         else
            pauseButton.setVisibility(View.GONE);
      }
   }
   private void savePosition()
   {
      if (layoutManager != null)
      {
         // NO_POSITION (no fully visible row, e.g. an empty list) is stored as 0.
         int index = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (index == RecyclerView.NO_POSITION)
            index = 0;

         // Preferences from getPreferences belong to this activity class. listIndex is what
         // refreshList reads back; playerState and currentTrack are written beside it.
         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null)
         {
            // Write to prefs
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
               edit.putInt("listIndex", index);
               if (playlist != null)
               {
                  edit.putString("playerState", playlist.playerState.name());
                  edit.putInt("currentTrack", playlist.getCurrentIndex());
               }
               edit.commit();
            }
         }
      }
   }
   private void refreshList()
   {
      if (recyclerView != null)
      {
         // The adapter is created once with this activity as context and both listeners, plus the
         // row layout; later calls only swap its playlist.
         if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio303017));
         else
         {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
               adapter.setPlaylist(playlist);
         }

         // Scroll recycler view to saved list index
         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null)
         {
            // The row stored by savePosition is scrolled to on every refresh, 0 when nothing was
            // stored.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
               layoutManager.scrollToPosition(index);
         }

         if (pendingRefresh && playlist != null && playerService != null)
         {
            boolean startFirstTrack = playerService.isStopped();
            if (!startFirstTrack && playerService.isPaused())
               startFirstTrack = !playlist.isSameContent(playerService.getPlaylist());
            if (startFirstTrack)
               playTrack(0);
            pendingRefresh = false;
         }
      }
   }

   private void expandPlaylist()
   {
      // Puts a playlist with no tracks but this screen's id, source and modes into the manager
      // before sending EXPAND with the resource array ids and a request to save afterwards. The
      // result comes back through PLAYLIST_EXPANDED to PlaylistManagerReceiver.
      Intent playlistIntent = new Intent("com.TortaVia.Audio303017.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio303017_PlaylistManager.class);
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.playlistId = "Audio303017/playlist_785926_568430_303017";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.activityClassName = getClass().getName();
      Audio303017_PlaylistManager.setCurrentPlaylist(builder.build());
      playlistIntent.putExtra("com.TortaVia.PlaylistManager.extra.FILES_RES_ID",        R.array.Audio303017_track_files);
      playlistIntent.putExtra("com.TortaVia.PlaylistManager.extra.TITLES_RES_ID",       R.array.Audio303017_track_titles);
      playlistIntent.putExtra("com.TortaVia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio303017_track_descriptions);
      playlistIntent.putExtra("com.TortaVia.PlaylistManager.extra.TRACK_TYPES_RES_ID",  R.array.Audio303017_track_types);
      playlistIntent.putExtra("com.TortaVia.PlaylistManager.extra.FILENAME",            "Audio303017_playlist.json");
      playlistIntent.putExtra("com.TortaVia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(playlistIntent);

      // The refresh animation runs until the expand reply or an expand error stops it.
      startRefreshAnimation();
   }

   private void savePlaylist()
   {
      // The list travels through the manager's static current playlist, not the intent, so
      // setCurrentPlaylist must run before the service is started.
      Intent playlistIntent = new Intent("com.TortaVia.Audio303017.PlaylistManager.action.SAVE", null, this, Audio303017_PlaylistManager.class);
      playlistIntent.putExtra("com.TortaVia.PlaylistManager.extra.FILENAME", "Audio303017_playlist.json");
      Audio303017_PlaylistManager.setCurrentPlaylist(playlist);
      startService(playlistIntent);
   }


   /**
    * Applies the mode to the local list and to the service's list, shuffling each when SHUFFLE is
    * chosen, stores the mode under PLAYLIST_MODE and shows the toast when a message is given.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String message)
   {
      if (playlist != null)
      {
         playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE)
            playlist.shuffle();
      }
      Playlist servicePlaylist = null;
      if (playerService != null)
         servicePlaylist = playerService.getPlaylist();
      if (servicePlaylist != null)
      {
         servicePlaylist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE)
         {
            // Shuffle player list if different
            boolean shuffleServiceList = true;
            if (playlist != null)
            {
               // A service list whose order already matches the freshly shuffled local list is not
               // shuffled again, which keeps the two in step.
               boolean isSame = servicePlaylist.hasSameOrder(playlist);
               if (isSame)
                  shuffleServiceList = false;
            }
            if (shuffleServiceList)
               servicePlaylist.shuffle();
         }
      }
      updateShuffleIndicator(mode);

      // Preserve in prefs
      SharedPreferences prefs = getSharedPreferences("com.TortaVia.AudioActivity", Context.MODE_PRIVATE);
      // Shuffle and repeat live in one named preferences file, read back by name in getShuffleMode
      // and getRepeatMode.
      if (prefs != null)
      {
         SharedPreferences.Editor edit = prefs.edit();
         if (edit != null)
         {
            edit.putString("PLAYLIST_MODE", mode.name());
            edit.commit();
         }
      }

      // Send feedback if requested
      if (message != null && message.length() > 0)
         showToast(message);
   }

   private void updateShuffleIndicator(Playlist.ShuffleMode mode)
   {
      ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (indicator != null)
      {
         // SHUFFLE only changes the tint; the other cases also set the plain shuffle drawable.
         switch (mode)
         {
            case SEQUENTIAL:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            case SHUFFLE:
               indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
         }
      }
   }

   private Playlist.ShuffleMode getShuffleMode()
   {
      Playlist.ShuffleMode mode = null;
      SharedPreferences prefs = getSharedPreferences("com.TortaVia.AudioActivity", Context.MODE_PRIVATE);
      if (prefs != null)
      {
         // The SEQUENTIAL default means mode is set whenever preferences exist, so the playlist
         // and service fallbacks apply only if getSharedPreferences returned null. valueOf throws
         // if the stored text is not a constant name.
         mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }

      // Load from playlist or service if prefs not available
      if (mode == null)
      {
         if (playlist != null)
            mode = playlist.shuffleMode;
         else if (playerService != null)
            mode = playerService.getShuffleMode();
         else
            mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
      return mode;
   }

   /**
    * Pushes the mode to the service and the local list, updates the indicator and stores it under
    * REPEAT_MODE. Unlike setShuffleMode it calls the service rather than editing the service's
    * playlist.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message)
   {
      if (playerService != null)
         playerService.setRepeatMode(mode);
      if (playlist != null)
         playlist.repeatMode = mode;
      updateRepeatIndicator(mode);

      // Preserve in prefs
      SharedPreferences prefs = getSharedPreferences("com.TortaVia.AudioActivity", Context.MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor edit = prefs.edit();
         if (edit != null)
         {
            edit.putString("REPEAT_MODE", mode.name());
            edit.commit();
         }
      }

      // Send feedback if requested
      if (message != null && message.length() > 0)
         showToast(message);
   }

   private void updateRepeatIndicator(Playlist.RepeatMode mode)
   {
      ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
      if (indicator != null)
      {
         // ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS share the plain icon and differ
         // only in tint.
         switch (mode)
         {
            case OFF:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
               indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
         }
      }
   }

   private Playlist.RepeatMode getRepeatMode()
   {
      Playlist.RepeatMode mode = null;
      SharedPreferences prefs = getSharedPreferences("com.TortaVia.AudioActivity", Context.MODE_PRIVATE);
      if (prefs != null)
      {
         // The OFF default fills mode whenever preferences exist; the local list, then the
         // service, are fallbacks only without preferences.
         mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }
      if (mode == null)
      {
         if (playlist != null)
            mode = playlist.repeatMode;
         else if (playerService != null)
            mode = playerService.getRepeatMode();
         else
            mode = Playlist.RepeatMode.OFF;
      }
      return mode;
   }

   /**
    * Lowercases the fixed name and appends _event, giving audio_event.
    */
   private static String getEventKey()
   {
      String eventName = "Audio";
      eventName = eventName.toLowerCase() + "_event";
      return eventName;
   }

   private void playTrack(int index)
   {
      // The current index moves first so the adapter rows and the service both see the chosen row.
      if (playlist != null)
         playlist.setCurrentIndex(index);

      // Get the selected track based on the index
      AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
      // The item is taken from the adapter, so nothing plays before refreshList has created one.
      AudioItem trackItem = adapter != null ? adapter.getItem(index) : null;
      if (trackItem != null)
      {
         // The whole playlist goes to the service, and PLAY starts the chosen row as TRACK_INDEX
         // from position 0 without resuming.
         if (playerService != null)
         {
            // Request player to start playing the selected track immediately
            playerService.setPlaylist(playlist);
            playerService.startPosition = 0;
            playerService.setResumePlayback(false);
            final Intent playIntent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
            playIntent.putExtra("com.TortaVia.extra.TRACK_INDEX", index);
            startService(playIntent);

            // trackTitleView is dropped so updateSeekBar loads the title again from the service's
            // now-playing text.
            trackTitleView = null;
            // If the service is not bound yet, the same PLAY intent is used to bind it and
            // onServiceConnected updates the seek bar.
            if (!serviceBound)
            {
               bindRequested = true;
               bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
               updateSeekBar();
         }
      }
   }

   private void updateSeekBar()
   {
      // Looks the seek bar up on every call. It is enabled only while the service holds this
      // playlist; the maximum is the track duration, progress and labels come from the service,
      // and -1 from either getter shows 0:00.
      seekBar = (SeekBar ) findViewById(R.id.seekbar);
      if (seekBar != null)
      {
         if ( playerService != null && isPlaylistPlaying() )
         {
            seekBar.setEnabled(true);
            if (playerService.hasTrack())
            {
               seekBar.setMax(playerService.getDuration());

               if (trackTitleView == null) // defer loading the title until this point
                  setTrackTitle(playerService.getNowPlayingText());

               // A position of -1 means none is known; the seek bar then returns to 0 and the
               // label reads 0:00.
               final int position = playerService.getCurrentPosition();
               if (position != -1)
               {
                  seekBar.setProgress(position);
                  String currentTime = TimeFormat.format(position);
                  setCurrentTime(currentTime);
               }
               else
               {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }

               final int duration = playerService.getDuration();
               if (duration != -1)
               {
                  String totalTime = TimeFormat.format(duration);
                  setTotalTime(totalTime);
               }
               else
                  setTotalTime("0:00");

               // Make sure to show current progress
               if (playerService.isPlaying())
                  seekBar.postDelayed(progressUpdater, 1000);
            }
            else
               seekBar.setProgress(0);

            // A new listener replaces the old one on every call. Only user drags seek, and only
            // while this playlist is in the service, though the label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

               @Override
               public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
               {
                  if (fromUser)
                  {
                     if (playerService != null)
                     {
                        if ( isPlaylistPlaying() )
                           playerService.seekTo(progress);
                        // Send current text to seek bar label
                        String currentTime = TimeFormat.format(progress);
                        setCurrentTime(currentTime);
                     }
                  }
               }
               public void onStartTrackingTouch(SeekBar bar) {}
               public void onStopTrackingTouch(SeekBar bar) {}
            });

            // The buttons follow the service's own playing flag, not the broadcast that led here.
            updatePlayPauseButtons(playerService.isPlaying());
         }
         else
            seekBar.setEnabled(false);
      }
   }

   /**
    * True when the service's playlist isSameContent as this one, whatever its player state; paused or
    * stopped still count.
    */
   private boolean isPlaylistPlaying()
   {
      boolean playlistMatch = false;
      if (playerService != null)
      {
         Playlist serviceList = playerService.getPlaylist();
         if (playlist != null && playlist.isSameContent(serviceList))
            playlistMatch = true;
      }
      return playlistMatch;
   }

   // Runnable used to update the current track progress time in MS
   private Runnable progressUpdater = new Runnable() {

      @Override
      public void run()
      {
         // Posted on the seek bar every 1000 ms while the service reports playing. The loop ends
         // when playback stops or when onStop clears seekBar, since then nothing posts it again.
         if (playerService != null)
         {
            // Get updated progress whenever runnable is called
            if (seekBar != null)
            {
               int position = playerService.getCurrentPosition();
               if (position != -1)
               {
                  seekBar.setProgress(position);
                  setCurrentTime(TimeFormat.format(position));
               }
               else
               {
                  seekBar.setProgress(position);
                  setCurrentTime("0:00");
               }

               // repeat this runnable
               if (playerService.isPlaying())
                  seekBar.postDelayed(progressUpdater, 1000);
            }
         }
      }

   };

   // Blinks the current time while playback is paused
   private BlinkHelper blinkTimer = new BlinkHelper(new Runnable() {

      @Override
      public void run()
      {
         // Each run flips the label's visibility, so it is visible on every other tick; the timing
         // is set by BlinkHelper. Code that stops the blink makes the label visible again, since
         // it may stop while hidden.
         if (currentTimeView != null)
         {
            if (blinkOn)
               currentTimeView.setVisibility(View.VISIBLE);
            else
               currentTimeView.setVisibility(View.INVISIBLE);
            blinkOn = !blinkOn;
         }
      }

   });
   /**
    * One toast is reused by showToast, so a new message replaces the text of the one showing.
    */
   private Toast toast = null;
   /**
    * Starting colours, used until applyThemeColors resolves the toolbar theme.
    */
   private int activeColor = 0xDFFFFFFF, inactiveColor = 0xDFFFFFFF;

   private void applyThemeColors(int color)
   {
      // 1.  Active color is the primary color of the toolbar theme unless given
      if (color == -1) // default
      {
         // With -1 the active colour is the toolbar theme's text colour; when the theme has no
         // toolbar_theme attribute the colour keeps its previous value.
         int toolbarRef = ThemeUtils.getResourceIdAttribute(this, R.attr.toolbar_theme);
         if (toolbarRef != 0)
         {
            Context themeContext = ThemeUtils.resolveTheme(this, toolbarRef);
            this.activeColor = ThemeUtils.getTextColor(themeContext);
         }
      }
      else // actual toolbar theme
         this.activeColor = color;

      // 2.  Inactive color is a tint of the active color
      this.inactiveColor = this.activeColor;
      // The inactive colour is recomputed from the final active colour, so a colour passed in from
      // the swatch also changes it.
      int toolbarRef = ThemeUtils.getResourceIdAttribute(this, R.attr.toolbar_theme);
      if (toolbarRef != 0)
      {
         Context themeContext = ThemeUtils.resolveTheme(this, toolbarRef);
         this.inactiveColor = ThemeUtils.getInactiveColor(themeContext, this.activeColor);
      }

      // 3.  Apply colors to play and pause button
      ImageView playIcon = (ImageView) findViewById(R.id.play);
      if (playIcon != null)
         playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
      if (pauseIcon != null)
         pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

      // 4.  Apply colors to text views
      TextView textView = (TextView)findViewById(R.id.track_title);
      if (textView != null)
         textView.setTextColor(activeColor);
      textView = (TextView)findViewById(R.id.time_current);
      if (textView != null)
         textView.setTextColor(activeColor);
      ImageView transportIcon = (ImageView)findViewById(R.id.prev);
      if (transportIcon != null)
         transportIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      transportIcon = (ImageView)findViewById(R.id.next);
      if (transportIcon != null)
         transportIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      // Shuffle and repeat get the inactive colour here; updateShuffleIndicator and
      // updateRepeatIndicator set their colours by mode later.
      transportIcon = (ImageView)findViewById(R.id.indicator_shuffle);
      if (transportIcon != null)
         transportIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      transportIcon = (ImageView)findViewById(R.id.indicator_repeat);
      if (transportIcon != null)
         transportIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      textView = (TextView)findViewById(R.id.time_total);
      if (textView != null)
         textView.setTextColor(activeColor);
   }

   private void startRefreshAnimation()
   {
      // The refresh animation is the refresh item's expanded action view; without the item the
      // request waits in startProgressWhenReady.
      if (refreshItem != null)
      {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
         startProgressWhenReady = false;
      }
      else // menu not created yet, start once it is
         startProgressWhenReady = true;
   }
   private void stopRefreshAnimation()
   {
      if (refreshItem != null)
      {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }

      // The waiting flag is cleared even with no item, so a stop before the menu exists cancels a
      // start queued earlier.
      startProgressWhenReady = false;
   }

   private void setTrackAsSound(int index, int type)
   {
      // Each failure ends in a toast: no mounted external storage, no playlist, a bad index, a
      // live stream, or a ringtone on a device without telephony. Otherwise SetRingtoneService
      // receives the item, the playlist folder and the RingtoneManager type.
      String storageState = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(storageState))
      {
         if (playlist != null)
         {
            AudioItem trackItem = null;
            if (playlist.isValidIndex(index))
               trackItem = playlist.getItem(index);

            if (trackItem != null)
            {
               if (trackItem.source.isLive())
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
               else if ( !hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               else
               {
                  // Save as ringtone on service
                  Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                  ringtoneIntent.putExtra("com.TortaVia.SetRingtoneService.AUDIO_ITEM", trackItem);
                  ringtoneIntent.putExtra("com.TortaVia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  ringtoneIntent.putExtra("com.TortaVia.SetRingtoneService.RINGTONE_TYPE", type);
                  startService(ringtoneIntent);
               }
            }
            else
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         }
         else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
   }
   private String getSoundTypeName(int type)
   {
      String name = "";
      switch (type)
      {
         case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;
         case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;
         default:
            // Only the three RingtoneManager types used here have names; any other type throws, so
            // callers must pass one of them.
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      return name;
   }

   private void showToast(String message)
   {
      if (message != null && message.length() > 0)
      {
         // The toast is created once, empty, and each call swaps in the new text.
         if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         if (toast != null)
         {
            toast.setText(message);
            toast.show();
         }
      }
   }

   private boolean canWriteSettings()
   {
      boolean canWriteSettings = true;
      // Before Android M there is no runtime write-settings check, so true is returned.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
         canWriteSettings = Settings.System.canWrite(this);
      return canWriteSettings;
   }

   private void requestWriteSettings(final int type, final int index)
   {
      // The pending sound request is stored first so onActivityResult can continue it after the
      // system settings screen returns with request code 50.
      permissionRequestCode = type;
      pendingItemIndex = index;

      String message = getString(R.string.write_settings_permission_request);
      DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which)
         {
            switch (which)
            {
               case DialogInterface.BUTTON_POSITIVE: // Yes
                  Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  // The package URI points the settings screen at this app's own entry.
                  intent.setData(Uri.parse("package:com.TortaVia"));
                  Audio303017.this.startActivityForResult(intent, 50);
                  break;
               case DialogInterface.BUTTON_NEGATIVE: // No
                  permissionRequestCode = -1;
                  pendingItemIndex = -1;
                  break;
               default:
                  permissionRequestCode = -1;
                  pendingItemIndex = -1;
                  break;
            }
         }
      };

      DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
         public void onCancel(DialogInterface dialog)
         {
            permissionRequestCode = -1;
            pendingItemIndex = -1;
         }
      };

      showPermissionDialog(message,onClick,onCancel);
   }

   private boolean hasTelephony()
   {
      TelephonyManager systemService = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
      // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports a
      // device without a phone.
      if (systemService == null)
         return true;

      return systemService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Brings the cache service's per-item records in line with disk and player on a background
    * thread, started each time the cache service connects; onPostExecute redraws the rows when
    * anything changed. It reads activity fields directly and needs activity set before execute.
    */
   final class CacheRefreshTask extends AsyncTask
   {
      Audio303017 activity;
      @Override
      protected Object doInBackground(Object[] objects)
      {
         boolean changed = false;
         if (activity.playlist != null && activity.cacheService != null)
         {
            boolean cachingEnabled = CacheSettings.getEnableCaching();
            boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

            // With a player, each record has its downloaded flag checked, queued items start
            // downloading when auto-download is on, and PLAYING or STREAMING marks drop to STOPPED
            // for items not current. The current item then takes STREAMING, PLAYING or PAUSED from
            // the service.
            if (activity.playerService != null)
            {
               boolean isCurrentlyPlaying = activity.playlist.isSameContent(activity.playerService.getPlaylist());
               AudioItem currentItem = isCurrentlyPlaying ? activity.playerService.getCurrentItem() : AudioItem.empty();

               int num = activity.playlist.size();
               // isCancelled is checked for each item so a cancel from onStop ends the loop early.
               for (int i = 0; i < num && !isCancelled(); i++)
               {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null)
                  {
                     String uri = item.uri;
                     boolean isCurrentItem = item.isSameAs(currentItem);

                     if (activity.cacheService.containsItem(uri))
                     {
                        // Example: with caching off, every downloaded flag is cleared; with it
                        // on, the flag stays only if the file exists.
                        CacheItem cachedItem = activity.cacheService.getItem(uri);

                        // Reset the downloaded flag unless the cached file is known to exist
                        if (cachedItem.downloaded && !(cachingEnabled && activity.isCached(uri)))
                        {
                           activity.cacheService.setItemDownloaded(uri, false);
                           changed = true;
                        }

                        // Start downloading queued items now
                        CacheItem.CacheState state = cachedItem.state;
                        if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED)
                        {
                           if (item.isDownloadable() && !item.source.isLive())
                              activity.cacheService.downloadItem(item.uri, false, false);
                        }

                        // Playing or streaming states of items no longer played are reset
                        else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                        {
                           // Example: item 3 marked PLAYING while the service plays item 5 becomes
                           // STOPPED; item 5 is set again just below.
                           if (!isCurrentlyPlaying || !isCurrentItem)
                           {
                              activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                              changed = true;
                           }
                        }
                     }

                     // A current item that is neither playing nor paused keeps the state the block
                     // above left it.
                     if (isCurrentlyPlaying && isCurrentItem)
                     {
                        if (activity.playerService.isPlaying())
                        {
                           if (activity.playerService.isStreaming())
                           {
                              activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                              changed = true;
                           }
                           else
                           {
                              activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                              changed = true;
                           }
                        }
                        else if (activity.playerService.isPaused())
                        {
                           activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            }
            else
            {
               // Only need to check the downloaded flags
               int num = activity.playlist.size();
               for (int i = 0; i < num && !isCancelled(); i++)
               {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null)
                  {
                     String uri = item.uri;
                     if (activity.cacheService.containsItem(uri)
                             && activity.cacheService.getItem(uri).downloaded
                             && !(cachingEnabled && activity.isCached(uri)))
                     {
                        activity.cacheService.setItemDownloaded(uri, false);
                        changed = true;
                     }
                  }
               }
            }
         }
         // The flag is boxed because the raw AsyncTask passes its result as an Object.
         return new Boolean(changed);
      }

      @Override
      protected void onPostExecute(Object result)
      {
         Boolean changed = (Boolean)result;
         // A cancelled task never redraws, and onCancelled does nothing.
         if (!isCancelled() && changed && activity.recyclerView != null)
         {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
      }

      @Override
      protected void onCancelled()
      {

      }
   }
}
