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

public class Audio303012
extends AndromoActivity
implements android.view.View.OnClickListener, AudioListAdapter.TrackClickListener, 
		AudioListAdapter.TrackMenuListener
{
	//region Track Menu Handler Methods
	@Override
	public final void onTrackSelected(int trackIndex)
	{
		if (trackIndex >= 0)
		{
			playTrack(trackIndex);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}
	//endregion

	//--------------------------------------------------------------------------
	// Public Overridden Methods
	//--------------------------------------------------------------------------

	//region Activity Event Handler Methods
	@Override
	protected void onActivityResult(int requestCode, int resultCode, 
			Intent data) 
	{
		// The settings screen returns no meaningful resultCode, so canWriteSettings() is queried
		// again. When it is granted, the pending action continues with the storage permission
		// check; when it is not, the pending action is dropped.
		if (requestCode == RequestCodes.PERMISSION_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if ((pendingRequestCode != -1)
				&& (pendingTrackIndex != -1))
				{
					ensureStoragePermission(pendingRequestCode, 
							pendingTrackIndex);
				}
			}
			else
			{				
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		// super is called for every request code, including this one, so the base class still sees
		// all results.
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public void onBackPressed() 
    {
        super.onBackPressed();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio303012_activity_title);
		
		// Get controls
		ViewStub musicControls = 
				(ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps the ID from its own root, instead of taking a
			// new one from the stub.
			musicControls.setInflatedId(View.NO_ID);
			if (musicControls.inflate() == null)
			{
				// Hide the control stub if it could not be inflated
				musicControls.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null)
			prev.setOnClickListener(this);
		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null)
			next.setOnClickListener(this);
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setOnClickListener(this);
		ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setOnClickListener(this);
		
		// Prepare to load playlist
		playlistView = (RecyclerView)findViewById(R.id.recycler);
		// The list's size does not depend on its contents, so item changes do not force a new
		// layout of the RecyclerView.
		playlistView.setHasFixedSize(true);

		// Use LinearLayoutManager for the playlist
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		
		// Get the app name resource for sharing
		if (appNameRes == -1)
			appNameRes = AppInfo.getAppNameRes(this);
			
		// Restore settings
		boolean getTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(
					ShowingTrackInfoState);
			lastBadUrl = savedInstanceState.getString(
					LastBadHtmlState);
			pendingTrackItem = savedInstanceState.getParcelable(
					GettingTrackInfoState);
			if (pendingTrackItem != null)
				getTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString(
					TrackInfoTitleState);
			trackInfoAlbum = savedInstanceState.getString(
					TrackInfoAlbumState);
			trackInfoArtist = savedInstanceState.getString(
					TrackInfoArtistState);
			trackInfoYear = savedInstanceState.getString(
					TrackInfoYearState);
			trackInfoShoutcast = savedInstanceState.getString(
					TrackInfoShoutcastState);
			trackInfoDescription = savedInstanceState.getString(
					TrackInfoDescriptionState);
			trackInfoScrollY = savedInstanceState.getInt(
					TrackInfoScrollYState, 0);
			statusText = savedInstanceState.getString(
					StatusTextState);
			// The restored status text is shown again right away, before the service reports any
			// state.
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean(
					StartProgressWhenActionReadyState);
			refreshNeeded = savedInstanceState.getBoolean(
					NeedRefreshActionState);
			playlistExpandable = savedInstanceState.getBoolean(
					PlaylistIsExpandableState);
		}
		
		// Handle new track info
		refreshPending = false;
		// While the manager is busy, no second load starts; the result reaches
		// PlaylistManagerReceiver later.
		if (!Audio303012_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Playlist is not being loaded or expanded.  Check if it is 
			// expandable.
			playlistExpandable = Playlist.isExpandable(this, 
					R.array.Audio303012_track_types,
					R.array.Audio303012_track_files);
			if (playlistExpandable)
			{
				// Load playlist file.  Expire the playlist if showing track
				// info or restoring to show track info.
				refreshNeeded = true;
				// A maximum age of 0 expires any saved file at once. Otherwise the limit is
				// PlaylistExpirationMs, 86400000 ms = 24 × 60 × 60 × 1000, one day.
				loadPlaylist((!showingTrackInfo) && (!getTrackInfo) ? 
						PlaylistExpirationMs : 0);
			}
			else
			{
				// Build embedded playlist
				Playlist.PlaylistBuilder playlistBuilder = 
						new Playlist.PlaylistBuilder(this);
				// This ID must stay identical to the one in expandPlaylist, so the embedded and
				// expanded lists describe the same playlist.
				playlistBuilder.playlistId = 
						"Audio303012/playlist_785926_568430_303012";
				playlistBuilder = playlistBuilder.addTracks(
						this,
						R.array.Audio303012_track_files,
						R.array.Audio303012_track_titles,
						R.array.Audio303012_track_descriptions,
						R.array.Audio303012_track_types);
				playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistBuilder.shuffleMode = getShuffleMode();
				playlistBuilder.repeatMode = getRepeatMode();
				playlistBuilder.activityClassName = getClass().getName();
				playlist = playlistBuilder.build();
				updateTrackList();
			}
		}			
		else
		{
			// Playlist is being loaded or expanded
			if (savedInstanceState == null)
			{
				// Make sure to refresh after being notified
				playlistExpandable = Playlist.isExpandable(this, 
						R.array.Audio303012_track_types,
						R.array.Audio303012_track_files);
				// After a restore, refreshNeeded comes from the bundle, so it is only recomputed
				// on a fresh start.
				refreshNeeded = playlistExpandable;
			}
			// Progress is shown only for expanding, not for loading a saved file.
			if (Audio303012_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}
		
		// Setup hardware volume keys
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Show banner ad
		AdHelper.load(this, 
				(LinearLayout)findViewById(R.id.contentAdLayout));
				
		// Get initial rotation
		WindowManager 
		wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		
		// -1 takes the control color from the toolbar theme until onToolbarSwatchReady supplies
		// one.
		applyThemeColors(-1);
	}

	/**
	 * Managed dialogs are created once per ID and kept until removeDialog; onPrepareDialog runs on
	 * every show and fills in the current data.
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog result = null;
		switch (id)
		{
		case TrackInfoDialogId:
			trackInfoView = LayoutInflater.from(this)
					.inflate(R.layout.audio_track_info, null);
			result = new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							// Closing the dialog clears showingTrackInfo, so onPrepareDialog and
							// onSaveInstanceState stop treating it as open.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new android.content.DialogInterface.
							OnCancelListener() 
					{
						 @Override
						 public void onCancel(DialogInterface dialog) 
						 {
							 showingTrackInfo = false;
						 }
					})
					.create();
			break;
		case GetTrackInfo:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(
					getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new 
					android.content.DialogInterface.
					OnCancelListener() 
			{
				@Override
				public void onCancel(DialogInterface dialog) 
				{
					// Cancelling stops the fetch and clears the pending item, so it is not saved
					// and fetched again after a restore. removeDialog makes the next request build
					// a fresh progress dialog.
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(GetTrackInfo);
					}
				}
			});
			// However the progress dialog goes (info shown, failure toast, cancel), the fetch is
			// over, so a later save does not store it as still running.
			progressDialog.setOnDismissListener(new 
					DialogInterface.OnDismissListener() 
			{
				@Override
				public void onDismiss(DialogInterface dialog) 
				{
					trackInfoTask = null;
					pendingTrackItem = null;
				}
			});
			result = progressDialog;
			break;
		default:
			result = super.onCreateDialog(id);
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Prepare menu inflater
		MenuInflater inflater = getMenuInflater();
		
		// Inflate options menu
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// Add all optional menu entries.  They are removed when hidden per 
		// menu group.
		if (shareMenuVisible)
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

		// The refresh item is kept only when the playlist can be expanded. If progress was
		// requested before the menu existed, it starts here.
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Handle item selection
		boolean handled = false;
		switch (item.getItemId()) 
		{
		case R.id.goto_current_track:
			handled = true;
			Toast.makeText(this, R.string.no_current_track, 
					Toast.LENGTH_LONG).show();
			break;
		case R.id.repeat_mode_all:
			// Turn on repeat
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			// Turn off repeat
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			// Turn on repeat for current track
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		// The list position and current index are saved before expanding, because the expanded
		// list replaces playlist when it arrives.
		case R.id.refresh:
			// Save the playback state
			savePlaybackState();

			// Expand playlist
			expandPlaylist();
			
			getEventName();
			getActivityTitleForAnalytics();

			handled = true;
			break;
		case R.id.shuffle_mode_off:
			// Set shuffle mode off
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			// Turn on shuffle mode
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.share:
			// Prepare initial message
			String shareMessage = "";
			
			// Get now playing text from service
			if ((audioService != null) && (audioService.hasTrack()))
			{
				// Get track title
				String trackTitle = audioService.getNowPlayingText();
				String defaultTitle = getString(R.string.no_track);
				if ((trackTitle != null) 
				&& (trackTitle.length() > 0)
				&& (!trackTitle.equals(defaultTitle)))
					shareMessage = 
							getString(R.string.listening_to, trackTitle);

				// Get metadata
				AudioItem trackItem = audioService.getCurrentItem();
				if ((trackItem != null)
				&& (trackItem.isStream()))
				{
					// Add separator
					if (shareMessage.length() > 0)
						shareMessage += " ";
					
					// Append URI
					shareMessage += trackItem.uri;
				}
			}
			else if ((playlist != null)
			&& (playlist.getCurrentIndex() != -1))
			{
				shareMessage = formatTrackText(playlist.getCurrentItem());
			}
			
			// Generate default message
			if (shareMessage.length() == 0)
			{
				shareMessage = getString(
						R.string.listening_to, 
						AppInfo.getAppName(this, appNameRes));
			}
			
			// Display chooser dialog
	        Intent sendIntent = new Intent(Intent.ACTION_SEND);
	        sendIntent.setType("text/plain");
	        sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
	        startActivity(sendIntent);

	        handled = true;
	        break;
		case R.id.stop:
			// Stop audio playback
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, 
						this, audioService.getClass()));
			handled = true;
			break;
		}
		if (!handled)
			handled = super.onOptionsItemSelected(item);
		
		return handled;
	}

	@Override
	protected void onPause() 
	{
		// retainingInstance is set again by onRetainCustomNonConfigurationInstance during a
		// configuration change, so each pause starts from false.
		super.onPause();
		
		// Save playback state
		savePlaybackState();

		// Reset retaining instance flag
		retainingInstance = false;
	}

	/**
	 * Each empty field hides its heading, divider line and text together; a missing title shows
	 * the no-title string instead.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) 
	{
		super.onPrepareDialog(id, dialog);
		if (id == TrackInfoDialogId)
		{
	    	if ((showingTrackInfo) 
	    	&& (trackInfoView != null))
	    	{
	    		TextView tv;
	    		
	    		// Getting data is complete.  Display it.
	    		tv = (TextView)trackInfoView.findViewById(
	    				R.id.title_text);
	    		if (tv != null)
	    		{
	    			if ((trackInfoTitle != null)
	    			&& (trackInfoTitle.length() > 0))
	    				tv.setText(trackInfoTitle);
	    			else
	    				tv.setText(getString(R.string.track_has_no_title));
	    		}
	    		View heading = trackInfoView.findViewById(
	    				R.id.artist_heading);
	    		View line = trackInfoView.findViewById(
	    				R.id.artist_line);
				tv = (TextView)trackInfoView.findViewById(
	    				R.id.artist_text);
	    		if ((trackInfoArtist != null)
	    		&& (trackInfoArtist.length() > 0))
	    		{
	    			if (heading != null)
	    				heading.setVisibility(View.VISIBLE);
	    			if (line != null)
	    				line.setVisibility(View.VISIBLE);
	    			if (tv != null)
	    			{
	    				tv.setText(trackInfoArtist);
	    				tv.setVisibility(View.VISIBLE);
	    			}
	    		}
	    		else
	    		{
	    			if (heading != null)
	    				heading.setVisibility(View.GONE);
	    			if (line != null)
	    				line.setVisibility(View.GONE);
	    			if (tv != null)
	    				tv.setVisibility(View.GONE);
	    		}
	    		
	    		heading = trackInfoView.findViewById(
	    				R.id.album_heading);
	    		line = trackInfoView.findViewById(
	    				R.id.album_line);
				tv = (TextView)trackInfoView.findViewById(
	    				R.id.album_text);
	    		if ((trackInfoAlbum != null)
	    		&& (trackInfoAlbum.length() > 0))
	    		{
	    			if (heading != null)
	    				heading.setVisibility(View.VISIBLE);
	    			if (line != null)
	    				line.setVisibility(View.VISIBLE);
	    			if (tv != null)
	    			{
	    				tv.setText(trackInfoAlbum);
	    				tv.setVisibility(View.VISIBLE);
	    			}
	    		}
	    		else
	    		{
	    			if (heading != null)
	    				heading.setVisibility(View.GONE);
	    			if (line != null)
	    				line.setVisibility(View.GONE);
	    			if (tv != null)
	    				tv.setVisibility(View.GONE);
	    		}
	    		
	    		heading = trackInfoView.findViewById(
	    				R.id.year_heading);
	    		line = trackInfoView.findViewById(
	    				R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(
	    				R.id.year_text);
	    		if ((trackInfoYear != null) 
	    		&& (trackInfoYear.length() > 0))
	    		{
	    			if (heading != null)
	    				heading.setVisibility(View.VISIBLE);
	    			if (line != null)
	    				line.setVisibility(View.VISIBLE);
	    			if (tv != null)
	    			{
	    				tv.setText(trackInfoYear);
	    				tv.setVisibility(View.VISIBLE);
	    			}
	    		}
	    		else
	    		{
	    			if (heading != null)
	    				heading.setVisibility(View.GONE);
	    			if (line != null)
	    				line.setVisibility(View.GONE);
	    			if (tv != null)
	    				tv.setVisibility(View.GONE);
	    		}
	    		
	    		heading = trackInfoView.findViewById(
	    				R.id.shoutcast_heading);
	    		line = trackInfoView.findViewById(
	    				R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(
	    				R.id.shoutcast_text);
	    		if ((trackInfoShoutcast != null)
	    		&& (trackInfoShoutcast.length() > 0))
	    		{
	    			if (heading != null)
	    				heading.setVisibility(View.VISIBLE);
	    			if (line != null)
	    				line.setVisibility(View.VISIBLE);
	    			if (tv != null)
	    			{
	    				tv.setText(trackInfoShoutcast);
	    				tv.setVisibility(View.VISIBLE);
	    			}
	    		}
	    		else
	    		{
	    			if (heading != null)
	    				heading.setVisibility(View.GONE);
	    			if (line != null)
	    				line.setVisibility(View.GONE);
	    			if (tv != null)
	    				tv.setVisibility(View.GONE);
	    		}
	    		
	    		heading = trackInfoView.findViewById(
	    				R.id.description_heading);
	    		line = trackInfoView.findViewById(
	    				R.id.description_line);
				tv = (TextView)trackInfoView.findViewById(
	    				R.id.description_text);
	    		if ((trackInfoDescription != null) 
	    		&& (trackInfoDescription.length() > 0))
	    		{
	    			if (heading != null)
	    				heading.setVisibility(View.VISIBLE);
	    			if (line != null)
	    				line.setVisibility(View.VISIBLE);
	    			if (tv != null)
	    			{
	    				tv.setText(trackInfoDescription);
	    				tv.setVisibility(View.VISIBLE);
	    				
	    		    	// Scroll to original position
	    		    	final ScrollView scrollView = (ScrollView)trackInfoView.
	    		    			findViewById(R.id.scrollview);
	    		    	if (scrollView != null)
	    		    	{
	    		    		// The scroll is posted because ScrollView clamps scrollTo to its
	    		    		// content height. Before the new text is laid out that height is still
	    		    		// 0, so the restored position would be lost.
	    		    		scrollView.post(new Runnable() 
	    		    		{ 
	    		    			@Override
	    		    			public void run() 
	    		    			{ 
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
	    			if (tv != null)
	    				tv.setVisibility(View.GONE);
	    		}
	    	}
		}
		else if (id == GetTrackInfo)
		{
			// Get track item
			final AudioItem trackItem = pendingTrackItem;
			// A null pending item happens, for example, after the fetch was cancelled. The
			// progress dialog is then removed on the next loop pass rather than inside its own
			// prepare call.
			if (trackItem != null)
			{
				// For a live stream whose URI equals lastBadUrl, no metadata fetch starts and the
				// dialog opens with StreamMetadata.empty().
				if (trackItem.source.isLive())
				{
					if (isNewUrl(trackItem.uri))
					{
						pendingTrackItem = trackItem;
						// A server without a usable status page gets its URI remembered and the
						// dialog opens without stream info; no answer at all ends in the toast.
						MetadataTask metadataTask = new MetadataTask(
								new TrackMetadataCallback(this, trackItem),
								new TrackInfoFailureTask(this));
						trackInfoTask = metadataTask;
						metadataTask.execute(trackItem.uri);
					}
					else
						showTrackInfo(trackItem, StreamMetadata.empty());
				}
				else
				{
					pendingTrackItem = trackItem;
					if (trackItem.isAsset())
					{
						// Get file info
						AssetInfoTask assetInfoTask = new AssetInfoTask(
								new TrackInfoCallback(this, trackItem));
						trackInfoTask = assetInfoTask;
						try 
						{
							String uri = trackItem.uri;
							String assetFolder = playlist.folder;
							// Asset paths are relative to the playlist's asset folder when it has
							// one; for example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
							if ((assetFolder != null)
							&& (!"".equals(assetFolder)))
							{
								uri = assetFolder + "/" + uri;
							}
							AssetFileDescriptor fileDescriptor = 
									getAssets().openFd(uri);
							assetInfoTask.execute(fileDescriptor);
						} 
						catch (IOException e) 
						{
							// If the asset cannot be opened, the task and pending item are cleared
							// and ShowTrackInfoTask shows the dialog with the plain title and
							// description.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null)
								handler.post(new ShowTrackInfoTask(this, trackItem));
						}
					}
					else
					{
						StreamInfoTask streamInfoTask = new StreamInfoTask(
								new TrackInfoCallback(this, trackItem));
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(trackItem.uri);
					}
				}
			}
			else
			{
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(GetTrackInfo);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Check shuffle mode
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu menuSubMenu = menuItem.getSubMenu();
			if (menuSubMenu != null)
			{
				int menuItemId = getShuffleMode() == Playlist.ShuffleMode.
						SEQUENTIAL ? R.id.shuffle_mode_off :
						R.id.shuffle_mode_on;				
				MenuItem menuSubItem = menuSubMenu.findItem(menuItemId);
				if (menuSubItem != null)
					menuSubItem.setChecked(true);
			}
		}
		
		// Check repeat mode
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu menuSubMenu = menuItem.getSubMenu();
			if (menuSubMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuItemId;
				switch (repeatMode)
				{
				case ALL_TRACKS:
					menuItemId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					menuItemId = R.id.repeat_mode_single;
					break;
				case OFF:
				default:
					menuItemId = R.id.repeat_mode_off;
				}
				MenuItem menuSubItem = menuSubMenu.findItem(menuItemId);
				if (menuSubItem != null)
					menuSubItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], 
			int[] grantResults) 
	{
	    switch (requestCode) 
	    {
	    case RequestCodes.PERMISSION_SET_RINGTONE:
	        // If request is cancelled, the result arrays are empty.
	        if ((grantResults.length > 0)
	        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) 
	        {
	        	// The permission callback carries no track index, so the index stored by
	        	// ensureStoragePermission or requestSettingsPermission is used.
	        	setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
	        }
	        break;
	    case RequestCodes.PERMISSION_SET_NOTIFICATION_SOUND:
	        // If request is cancelled, the result arrays are empty.
	        if ((grantResults.length > 0)
	        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) 
	        {
	        	setSystemSound(pendingTrackIndex, 
	        			RingtoneManager.TYPE_NOTIFICATION);
	        }
	        break;
	    case RequestCodes.PERMISSION_SET_ALARM_SOUND:
	        // If request is cancelled, the result arrays are empty.
	        if ((grantResults.length > 0)
	        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) 
	        {
	        	setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
	        }
	        break;
	    default:
	    	super.onRequestPermissionsResult(requestCode, permissions, 
	    			grantResults);
	    }
		
		// Clear pending action
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() 
	{
		super.onRestart();

		if (playlistExpandable)
		{
			// Update ad
			AdHelper.resume();
			
			// Expand playlist if restarting
			PlaylistStatus status = Audio303012_PlaylistManager.getStatus(this);
			// An expanded list is expanded again, and a saved list is reloaded if it is older than
			// a day. Any other status does nothing on restart.
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
			{
				// Load playlist, expiring it if older than a day
				loadPlaylist(PlaylistExpirationMs);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
	    super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Mark that an instance is being retained
		retainingInstance = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) 
	{
	    // The pending item is saved only while a fetch is running; onCreate uses it to tell that
	    // track info was being fetched.
	    super.onSaveInstanceState(savedInstanceState);
		
		// Save pending track item in case the activity is stopped while getting 
		// track info
		if (pendingTrackItem != null)
			savedInstanceState.putParcelable(GettingTrackInfoState, 
					pendingTrackItem);
		
		// Save last bad HTML
		savedInstanceState.putString(LastBadHtmlState, 
				lastBadUrl);
		
		// Save track info dialog state
		savedInstanceState.putBoolean(ShowingTrackInfoState, 
				showingTrackInfo);
		// The scroll position is written only while the dialog is open; otherwise the restore
		// falls back to 0.
		if ((showingTrackInfo) 
		&& (trackInfoView != null))
		{
			// Save scroll position
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(TrackInfoScrollYState, 
						trackInfoScrollY);
			}
		}
		savedInstanceState.putString(TrackInfoTitleState, 
				trackInfoTitle);
		savedInstanceState.putString(TrackInfoAlbumState, 
				trackInfoAlbum);
		savedInstanceState.putString(TrackInfoArtistState, 
				trackInfoArtist);
		savedInstanceState.putString(TrackInfoYearState, 
				trackInfoYear);
		savedInstanceState.putString(TrackInfoShoutcastState, 
				trackInfoShoutcast);
		savedInstanceState.putString(TrackInfoDescriptionState, 
				trackInfoDescription);
		
		// Save refresh action state
		savedInstanceState.putBoolean(
				StartProgressWhenActionReadyState, 
				startProgressWhenReady);
		savedInstanceState.putBoolean(NeedRefreshActionState, 
				refreshNeeded);
		
		// Save playlist is expandable
		savedInstanceState.putBoolean(PlaylistIsExpandableState, 
				playlistExpandable);

		// Save status text
		savedInstanceState.putString(
				StatusTextState, 
				statusText);
	}

	@Override
	protected void onStart() 
	{
		super.onStart();
		
		// Read player type preference
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Start the audio service
		if ((!serviceBound) && (!serviceBinding))
		{
			// serviceBinding stops onStart from binding a second time while a connection is still
			// pending.
			serviceBinding = true;
			Intent startIntent = new Intent(
					"com.TortaVia.audio.action.START", null, 
					this, AudioService.class);
			startIntent.putExtra("com.TortaVia.extra.PLAYER_TYPE", 0);
			bindService(startIntent, serviceConnection, 
					Context.BIND_AUTO_CREATE);
		}
		
		// Bind the cache service; onStop unbinds it on every stop.
		bindService(new Intent("com.TortaVia.AudioCache.action.START", null, 
				this, AudioCacheService.class), cacheServiceConnection, 
				Context.BIND_AUTO_CREATE);
		
		// Register audio service receiver
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.TortaVia.broadcast.STATE_CHANGED");
			filter.addAction(
					"com.TortaVia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.TortaVia.broadcast.POSITION_CHANGED");
			filter.addAction("com.TortaVia.broadcast.TRACK_CHANGED");
			// All five service actions must be listed here, or AudioServiceReceiver never sees
			// them.
			filter.addAction("com.TortaVia.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				registerReceiver(audioReceiver, filter);
		}
		
		// Register ringtone receiver
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.TortaVia.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.TortaVia.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}
		
		// Register playlist receiver
		if (playlistReceiver == null)
		{
			IntentFilter playlistFilter;
			playlistFilter = new IntentFilter(
					"com.TortaVia.Audio303012.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction(
					"com.TortaVia.Audio303012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction(
					"com.TortaVia.Audio303012.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction(
					"com.TortaVia.Audio303012.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction(
					"com.TortaVia.Audio303012.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, playlistFilter);
		}
		
		// Update seek bar if it is enabled
		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		
		// Save playlist
		if ((playlistExpandable)
		&& (!Audio303012_PlaylistManager.isSavingOrExpanding(this)))
			savePlaylist();
		
		// Stop cache sync
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbind the audio service
		if (serviceBound || serviceBinding)
		{
			// Unbinding clears both flags, so onStart binds again on the next start.
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		// Unbind the cache service. onStart bound it, connected or not yet. The service saves
		// its cache file when it is destroyed.
		unbindService(cacheServiceConnection);
		cacheBound = false;
		audioCacheService = null;
		
		// Unregister the receivers
		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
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
		
		// Unlink views
		trackTitleView = null;
		seekBar = null;
		
		// End refresh
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) 
	{
		// A toolbarColor of -1 means no swatch color, and the control background is left alone.
		// textColor is passed on, where -1 selects the toolbar theme's text color.
		if (toolbarColor != -1)
		{
			// Apply color to music controls
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = (LinearLayout)findViewById(
					R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(this.toolbarColor);
		}
		
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

    @Override
    protected void setContentView() 
    {
    	// Load appropriate layout
    	setContentView(R.layout.audio_main);
	}
    //endregion

	//--------------------------------------------------------------------------
	// Protected Properties
	//--------------------------------------------------------------------------
	@Override
	protected String getActivityTitleForAnalytics() 
	{
		return getString(R.string.Audio303012_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() 
	{
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() 
	{
		return false;
	}
	
	@Override
	protected boolean isParentReachable() 
	{
    	return parentChecker.isThemeAvailable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	//--------------------------------------------------------------------------
	// Inner Classes
	//--------------------------------------------------------------------------
	/**
	 * Handles specific ringtone set broadcasts.
	 *
	 */
	public class SetRingtoneReceiver 
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if ("com.TortaVia.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.TortaVia.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Handles specific playlist manager broadcasts.
	 *
	 */
	public class PlaylistManagerReceiver 
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if ("com.TortaVia.Audio303012.PlaylistManager.broadcast.PLAYLIST_LOADED".
					equals(action))
			{
				// Check if service is playing the loaded list
				boolean isPlayingPlaylist = true;
				// This is decided before playlist is replaced, because isSameContent() has to compare
				// the service list with the list this activity showed until now. A service with no
				// playlist counts as playing this one, so it receives the loaded list.
				if ((audioService == null)
				|| ((audioService.getPlaylist() != null)
				&& (!audioService.getPlaylist().isSameContent(playlist))))
				{
					// No service, or the service is playing a different list
					isPlayingPlaylist = false;
				}
				
				// Save repeat and shuffle modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				// Replace the current playlist with the loaded one
				Playlist newPlaylist = 
						Audio303012_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					
					// Restore repeat and shuffle modes.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// Sync saved and expanded playlists in service
					syncToAudioService(playlist);
					
					// Rebuild the track list
					updateTrackList();
					
					// Update shuffle and repeat modes
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					// Save the playlist
					savePlaylist();
					
					// Bind playlist to service
					if (isPlayingPlaylist)
					{
						// audioService is non-null here, since isPlayingPlaylist is false whenever
						// there is no service.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					
					// Update seek bar if it is enabled
					updateSeekBar();
					
					// Update blinker state
					if ((audioService != null)
					&& (isPlayingPlaylist())
					&& (audioService.getPlayerState() == 
							AudioService.PlayerState.Paused))
					{
						// A paused service gets the blinking time display, the same as in
						// onServiceConnected and the Paused state broadcast.
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			}
			else if ("com.TortaVia.Audio303012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
					equals(action))
			{
				// Start expanding the playlist
				expandPlaylist();
			}
			else if ("com.TortaVia.Audio303012.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
					equals(action))
			{
				// Check if service is playing the expanded list
				boolean isPlayingPlaylist = true;
				// Same rule as for a loaded list: the check runs against the old playlist, and a
				// service without a playlist counts as playing this one.
				if ((audioService == null)
				|| ((audioService.getPlaylist() != null)
				&& (!audioService.getPlaylist().isSameContent(playlist))))
				{
					// No service, or the service is playing a different list
					isPlayingPlaylist = false;
				}
				
				// Save repeat and shuffle modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				// Replace the current playlist with the expanded one
				Playlist newPlaylist = 
						Audio303012_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// Sync saved and expanded playlists in service
					syncToAudioService(playlist);
					
					// Rebuild the track list
					updateTrackList();
					
					// Update shuffle and repeat modes
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					// Bind playlist to service
					if (isPlayingPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
					
				// End refresh progress
				hideRefreshProgress();
			}
			else if ("com.TortaVia.Audio303012.PlaylistManager.broadcast.PLAYLIST_SAVED".
					equals(action))
			{
			}
			else if ("com.TortaVia.Audio303012.PlaylistManager.broadcast.ERROR".
					equals(action))
			{
				// The status extra must name a PlaylistStatus constant; valueOf throws for any
				// other string. Only ERROR_EXPANDING stops the refresh progress, and other errors
				// leave it running.
				String statusString = intent.getStringExtra(
						"com.TortaVia.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					PlaylistStatus status = 
							PlaylistStatus.valueOf(statusString);

					switch (status)
					{
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Handles specific audio service broadcasts.
	 *
	 */
	public class AudioServiceReceiver 
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// Get the action		
			String action = intent.getAction();
			
			// Make sure the service is playing the playlist
			if (isPlayingPlaylist())
			{
				// Get the state
				if ("com.TortaVia.broadcast.STATE_CHANGED".equals(action))
				{
					String stateString = intent.getStringExtra(
							"com.TortaVia.extra.STATE");
					intent.getIntExtra(
							"com.TortaVia.extra.PLAYER_TYPE", 0);
					// The state extra has to name a PlayerState constant; valueOf throws for a
					// missing or unknown name.
					switch (AudioService.PlayerState.valueOf(stateString))
					{
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						// The blinker can leave the time view INVISIBLE, so stopping it also
						// forces the view visible.
						if (blinkTimer != null)
						{
							if (currentTimeView != null)
							{
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Stopped:
						// The seek bar may have been cleared in onStop, so it is looked up again
						// before being reset.
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");						
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
						{
							if (currentTimeView != null)
							{
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						
						// Clear the track title unless it shows no track
						if ((statusText != null)
						&& (!statusText.equals(getString(R.string.no_track))))
							setTrackTitle("");
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinkTimer != null)
						{
							if (currentTimeView != null)
							{
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;
					default:
						break;
					}

					// Refresh list
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.TortaVia.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int seekPosition = intent.getIntExtra(
								"com.TortaVia.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormat.format(seekPosition));
					}
				}
				else if ("com.TortaVia.broadcast.NOW_PLAYING_TEXT_CHANGED".
						equals(action))
				{
					String nowPlaying = intent.getStringExtra(
							"com.TortaVia.extra.NOW_PLAYING_TEXT");
					// Empty text shows the no-track string. While stopped, other text is blanked,
					// matching the Stopped case above.
					if ((nowPlaying == null)
					|| (nowPlaying.length() == 0))
					{
						nowPlaying = getString(R.string.no_track);
					}
					else if ((audioService != null)
					&& (audioService.getPlayerState() == 
							AudioService.PlayerState.Stopped)
					&& (statusText != null)
					&& (!statusText.equals(getString(R.string.no_track))))
					{
						nowPlaying = "";
					}
					setTrackTitle(nowPlaying);
				}
				else if ("com.TortaVia.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.TortaVia.broadcast.ERROR".equals(action))
				{
					String message = intent.getStringExtra(
							"com.TortaVia.extra.ERROR_MESSAGE");
					if (message != null)
						setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Handles specific audio cache service broadcasts.
	 *
	 */
	public class AudioCacheServiceReceiver 
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	/**
	 * Syncs playlist and cache info in a separate thread.
	 */
	final class CacheSyncTask
	extends AsyncTask<Object, Object, Object>
	{
		Audio303012 activity;

		@Override
		protected final void onCancelled() 
		{
		}

		/**
		 * This runs on a worker thread and reads the activity's fields directly. activity has no
		 * null check, so it must be assigned before execute().
		 */
		@Override
		protected final Object doInBackground(Object... params) 
		{
			boolean updateListView = false;
			
			// Sync the cache items with the playlist
			if ((activity.playlist != null)
			&& (activity.audioCacheService != null))
			{
				// Get settings				
				boolean cachingEnabled = CacheSettings.getEnableCaching();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
				
				if (activity.audioService != null)
				{
					// If service is playing playlist, stop any items being 
					// played or streamed.
					boolean isPlayingPlaylist = 
							activity.playlist.isSameContent(
									activity.audioService.getPlaylist());
					AudioItem trackItem;
					// When the service plays another list, trackItem is an empty item that matches
					// nothing. Every PLAYING or STREAMING entry in this list is then reset to
					// STOPPED.
					if (isPlayingPlaylist)
					{
						trackItem = activity.audioService.getCurrentItem();
					}
					else
					{
						// Not playing the saved playlist.  All items in the 
						// expanded playlist should be marked as stopped.
						trackItem = AudioItem.empty();
					}
					
					// Iterate through the playlist
					String filename;
					AudioItem item;
					int trackCount = activity.playlist.size();
					// isCancelled() is checked once per track, so the cancel(true) in onStop ends
					// the loop at the next item instead of after the whole list.
					for (int trackIndex = 0; trackIndex < trackCount; 
							trackIndex++)
					{
						// Cancel sync if requested
						if (isCancelled())
							break;
						
						// Get track item
						item = activity.playlist.getItem(trackIndex);
						
						// Process the item
						if (item != null)
						{
							// Get filename
							filename = item.uri;
							
							// Check if the item is playing
							boolean trackPlaying = item.isSameAs(trackItem);
							
							// Check if cache item exists
							if (activity.audioCacheService.
									containsItem(filename))
							{
								// Get cache item
								CacheItem cacheItem = activity.audioCacheService.
										getItem(filename);

								// Mark as not downloaded if caching is 
								// disabled or the file is missing
								if (cacheItem.downloaded)
								{
									// An empty or null filename counts as a missing file, so its
									// downloaded flag is cleared.
									boolean fileExists = 
											(activity.audioCacheService != null)
											&& (filename != null)
											&& (filename.length() > 0)
											&& ((new File(activity.audioCacheService.
													getItemPath(filename))).exists());
									// The downloaded flag survives only if caching is enabled and
									// the cached file is still on disk. Either condition failing
									// clears it.
									if (!(cachingEnabled && fileExists))
									{
										activity.audioCacheService.setItemDownloaded(
												filename, 
												false);
										updateListView = true;
									}
								}

								// Get file status
								CacheItem.CacheState cacheState = cacheItem.state;
								
								// Download item if cache is set to download the
								// item and its state is queued.
								if ((autoDownloadEnabled)
								&& (cacheState == CacheItem.CacheState.QUEUED))
								{
									// Download the file unless it's a live 
									// stream
									if ((item.isDownloadable())
									&& (!item.source.isLive()))
									{
										// Live streams are never downloaded, even when queued with
										// auto download enabled.
										activity.audioCacheService.downloadItem(
												item.uri,
												false,
												false);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING)
								|| (cacheState == CacheItem.CacheState.STREAMING))
								{
									// Stop the file if the track is no longer 
									// playing.
									if (!isPlayingPlaylist 
											|| !trackPlaying)
									{
										// A cache entry still marked PLAYING or STREAMING is set
										// to STOPPED once it is no longer the service's current
										// track of this list.
										activity.audioCacheService.setItemStatus(
												filename, 
												CacheItem.CacheState.STOPPED);
										updateListView = true;
									}
								}
							}

							// Set player state as needed
							if (isPlayingPlaylist 
							&& trackPlaying)
							{
								// The current track's cache state follows the service: STREAMING
								// or PLAYING while playing, PAUSED while paused. A stopped service
								// leaves the state as set above.
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setItemStatus(
												filename, 
												CacheItem.CacheState.STREAMING);
										updateListView = true;
									}
									else
									{
										// Set cache state to playing
										activity.audioCacheService.setItemStatus(
												filename, 
												CacheItem.CacheState.PLAYING);
										updateListView = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									// Set cache state to paused
									activity.audioCacheService.setItemStatus(
											filename, 
											CacheItem.CacheState.PAUSED);
									updateListView = true;
								}
							}
						}
					}
				}
				else
				{
					// No audio service.  Only check the downloaded files.
					String filename;
					AudioItem item;
					int trackCount = activity.playlist.size();
					// Without a service there is no current track, so only the downloaded flags
					// are checked.
					for (int trackIndex = 0; trackIndex < trackCount; trackIndex++)
					{
						// Cancel sync if requested
						if (isCancelled())
							break;
						
						// Get track item
						item = activity.playlist.getItem(trackIndex);
						
						// Process the item
						if (item != null)
						{
							// Get filename
							filename = item.uri;
							
							// Check if cache item exists
							if (activity.audioCacheService.containsItem(filename))
							{
								// Get cache item
								CacheItem cacheItem = activity.audioCacheService.
										getItem(filename);

								// Mark as not downloaded if caching is 
								// disabled or the file is missing
								if (cacheItem.downloaded)
								{
									boolean fileExists = 
											(activity.audioCacheService != null)
											&& (filename != null)
											&& (filename.length() > 0)
											&& ((new File(activity.audioCacheService.
													getItemPath(filename))).exists());
									if (!(cachingEnabled && fileExists))
									{
										activity.audioCacheService.setItemDownloaded(
												filename, 
												false);
										updateListView = true;
									}
								}
							}
						}
					}
				}
			}
			// The result reports whether any cache entry changed; onPostExecute refreshes the list
			// only in that case.
			return new Boolean(updateListView);
		}

		@Override
		protected final void onPostExecute(Object result) 
		{				
			Boolean updateListResult = (Boolean)result;
			boolean updateListView = false;
			// A cancelled sync does not refresh the list, even if it changed entries before
			// stopping.
			if ((!isCancelled())
			&& (updateListResult))
			{
				updateListView = true;
			}
			
			// Update playlist view if allowed
			if ((updateListView)
			&& (activity.playlistView != null))
			{
				// Update list
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	//--------------------------------------------------------------------------
	// Private Methods
	//--------------------------------------------------------------------------
	/**
	 * Formats the share text for a track item.
	 * @param item A track item, or null for an empty track text.
	 * @return The formatted text.
	 */
	private String formatTrackText(AudioItem item)
	{
		// The title leads, followed by whichever of artist, album and year exist in parentheses.
		// For example, title "Rain", artist "A" and year "1999" give "Rain (A, 1999)". A stream
		// adds a space and its URI.
		String trackText = "";
		if (item != null)
		{
			String trackTitle = item.title;
			if ((trackTitle != null) 
			&& (trackTitle.length() > 0))
			{
				trackText = trackTitle;
				
				// Get metadata
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				// Add metadata to track text if any is present
				boolean hasArtist = ((artist != null) 
						&& (artist.length() > 0));
				boolean hasAlbum = ((album != null) 
						&& (album.length() > 0));
				boolean hasYear = ((year != null) 
						&& (year.length() > 0));
				if ((hasArtist)
				|| (hasAlbum)
				|| (hasYear))
				{
					trackText += " (";
					if (hasArtist)
					{
						trackText += artist;
						if (hasAlbum)
							trackText += ", " + album;
						if (hasYear)
							trackText += ", " + year;
					}
					else if (hasAlbum)
					{
						trackText += album;
						if (hasYear)
							trackText += ", " + year;
					}
					else if (hasYear)
						trackText += year;
					trackText += ")";
				}

				// Add URI if item is a stream
				boolean wasStreamed = item.isStream();
				if (wasStreamed)
				{
					if (trackText.length() > 0)
						trackText += " ";
					trackText += item.uri;
				}
			}
			else
			{
				// Show filename instead
				String filename = item.uri;
				if ((filename != null)
				&& (filename.length() > 0))
				{
					trackText = item.uri;
				}
			}
		}
		
		// Get status text
		trackText = getString(R.string.listening_to, trackText);
		
		return trackText;
	}

	/**
	 * Checks for storage permission.  If granted, the corresponding operation
	 * is performed.
	 * @param requestCode A constant between 
	 * Audio303012.RequestCodes.PERMISSION_SET_* that will be passed to the 
	 * permission callback.
	 * @param trackIndex The track index to set the system sound for.
	 */
	private void ensureStoragePermission(int requestCode, int trackIndex)
	{
		// Check for write permission
	    pendingRequestCode = requestCode;
	    // The code and index are stored before any request, because the rationale dialog and the
	    // permission callback read them from the fields rather than from the parameters.
	    pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
			    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) 
		{
		    // Permission has not been granted. Request the 
			// permission.
		    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
		            Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
		    {
		        // Show an explanation to the user. After the user sees the 
		        // explanation, request the permission.
		    	showConfirmDialog(
		    			getString(R.string.file_save_permission_request), 
		    			new DialogInterface.OnClickListener() 
		    			{            
			                @Override
			                public void onClick(DialogInterface dialog, int id) 
			                {
			                    switch (id)
			                    {
			                    // The request uses pendingRequestCode, which still holds
			                    // requestCode unless another request replaced it while the dialog
			                    // was open.
			                    case DialogInterface.BUTTON_POSITIVE:
			                    	// User clicked Yes, so request permission
								    ActivityCompat.requestPermissions(
								    		Audio303012.this,
								            new String[]{Manifest.permission.
								            		WRITE_EXTERNAL_STORAGE},
								            pendingRequestCode);
			                    	break;
			                    case DialogInterface.BUTTON_NEGATIVE:
			                    default:
			                        // User clicked No, so cancel
			                		pendingRequestCode = -1;
			                		pendingTrackIndex = -1;
			                    }
			                }
			            }, 
			            new DialogInterface.OnCancelListener()
			            {
			                 @Override
			                 public void onCancel(DialogInterface dialog) 
			                 {
		                		pendingRequestCode = -1;
		                		pendingTrackIndex = -1;
			                 }
			            }
			    		);
		    } 
		    else 
		    {
		        // No explanation needed, we can request the permission.
			    ActivityCompat.requestPermissions(this,
			            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
			            requestCode);
		    }
		}
		else
		{
			// Permission is granted.  Perform operation.
			switch (requestCode)
			{
			// When the permission is already granted, the action runs at once, and the pending
			// fields are cleared afterwards just as in onRequestPermissionsResult.
			case RequestCodes.PERMISSION_SET_RINGTONE:
				setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case RequestCodes.PERMISSION_SET_NOTIFICATION_SOUND:
				setSystemSound(trackIndex, 
						RingtoneManager.TYPE_NOTIFICATION);
				break;
			case RequestCodes.PERMISSION_SET_ALARM_SOUND:
				setSystemSound(trackIndex, 
						RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			// Clear pending action
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Loads a playlist file.
	 * @param maxAgeMillisecs The maximum age of saved playlist file before it
	 * expires and is reloaded.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		// Run Playlist Manager service to load the playlist
		Intent serviceIntent = new Intent(
				"com.TortaVia.Audio303012.PlaylistManager.action.LOAD", null,
				this, Audio303012_PlaylistManager.class);
		// PlaylistManagerReceiver handles the LOADED and NOT_LOADED outcomes; NOT_LOADED falls
		// back to expandPlaylist.
		serviceIntent.putExtra("com.TortaVia.PlaylistManager.extra.FILENAME", 
				PlaylistFilename);
		serviceIntent.putExtra(
				"com.TortaVia.PlaylistManager.extra.MAX_AGE_MILLISECS", 
				maxAgeMillisecs);
		startService(serviceIntent);
	}
	
	/**
	 * Shows the track info dialog after it has been loaded.
	 * @param trackItem The item the track info is for.
	 * @param result The track info.
	 */
	private void showTrackInfo(final AudioItem trackItem, StreamMetadata result)
	{
		// Clear pending task objects
		trackInfoTask = null;
		pendingTrackItem = null;
		
		// Post to main thread
		if (handler != null)
		{
			final StreamMetadata finalResult = result;
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Clear dialog
					removeDialog(GetTrackInfo);
					
					// Get item text if result isn't empty
					if ((finalResult != null) 
					&& (finalResult != StreamMetadata.empty()))
					{
						String newLine = System.getProperty("line.separator");
						// The stream title is added after two line separators; for example, title
						// "Station" and stream title "Song" give "Station", a blank line, then
						// "Song".
						if (finalResult.getTitle().length() > 0)
						{
							// Set title text
							trackInfoTitle = 
									trackItem.title + newLine + newLine + 
									finalResult.getTitle();
						}
						else
							trackInfoTitle = trackItem.title;
						
						// Set shoutcast info
						trackInfoShoutcast = 
								((finalResult.status != 0) ? 
										getString(
												R.string.metadata_status_online)
										:
										getString(
												R.string.
												metadata_status_offline)
										) 
								+ newLine + getString(
										R.string.metadata_current_listeners, 
										finalResult.currentListeners,
										finalResult.uniqueListeners) 
								+ newLine + getString(
										R.string.metadata_peak_listeners, 
										finalResult.peakListeners) 
								+ newLine + getString(
										R.string.metadata_max_listeners, 
										finalResult.maxListeners) 
								+ newLine + getString(
										R.string.metadata_bitrate, 
										finalResult.bitrate);
					}
					else
					{
						// Set title text
						trackInfoTitle = trackItem.title;
						
						// Set shoutcast info
						trackInfoShoutcast = "";
					}

					// Set ID3 info
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					// Stick with the default description
					trackInfoDescription = trackItem.description;
					
					// Show dialog
					trackInfoScrollY = 0;
					// showingTrackInfo makes onPrepareDialog fill the views and
					// onSaveInstanceState store the scroll position.
					showingTrackInfo = true;
					showDialog(TrackInfoDialogId);
					
					isNewUrl(trackItem.uri);
				}
			});
		}
	}
	
	/**
	 * Shows the track info dialog with a live stream's metadata; TrackMetadataCallback calls it.
	 * @param trackItem The item the metadata is for.
	 * @param metadata The stream metadata, or StreamMetadata.empty() for none.
	 */
	void handleTrackMetadata(AudioItem trackItem, StreamMetadata metadata)
	{
		showTrackInfo(trackItem, metadata);
	}

	/**
	 * Makes new track info open at the top: the saved scroll position is reset and the reused
	 * dialog view is scrolled back. TrackInfoCallback and ShowTrackInfoTask call it.
	 */
	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
		if (trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
				scrollView.scrollTo(0, 0);
		}
	}

	/**
	 * Shows the track list again from the playlist once the track info is in.
	 * TrackInfoCallback and ShowTrackInfoTask call it.
	 */
	void refreshTrackList()
	{
		updateTrackList();
	}

	/**
	 * Stops the refresh progress once the track info is in or has failed, unless the playlist is
	 * still being expanded. TrackInfoCallback, ShowTrackInfoTask and TrackInfoFailureTask call it.
	 */
	void stopRefreshProgress()
	{
		if (!Audio303012_PlaylistManager.isExpanding(this))
			hideRefreshProgress();
	}

	/**
	 * Checks if a URL has changed since the last bad one.
	 * @param url The URL to compare.
	 * @return True if url is not null and it differs from lastBadUrl.
	 */
	private boolean isNewUrl(String url)
	{
		// A null string never counts as new, so a live stream without a URI skips the metadata
		// fetch.
		return (url != null) 
				&& (!url.equals(lastBadUrl));							
	}
	
	/**
	 * Asks the user to allow this app to write system settings.  If the user
	 * agrees, the system settings screen is opened, and the result is handled
	 * in onActivityResult().
	 * @param requestCode A constant between 
	 * Audio303012.RequestCodes.PERMISSION_SET_* that will be passed to the 
	 * permission callback.
	 * @param trackIndex The track index to set the system sound for.
	 */
	private void requestSettingsPermission(int requestCode, int trackIndex)
	{
		// Store pending request
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		// Request permission for write settings
    	showConfirmDialog(
    			getString(R.string.write_settings_permission_request), 
    			new DialogInterface.OnClickListener() 
    			{            
	                @Override
	                public void onClick(DialogInterface dialog, int id) 
	                {
	                    switch (id)
	                    {
	                    case DialogInterface.BUTTON_POSITIVE:
	                    	// User clicked Yes, so request permission
			                Intent settingsIntent = new Intent(
									Settings.
									ACTION_MANAGE_WRITE_SETTINGS);
			                // ACTION_MANAGE_WRITE_SETTINGS opens the screen for the package named
			                // in this URI, so the string has to match the application ID.
			                settingsIntent.setData(Uri.parse(
									"package:com.TortaVia"));
			                // Write-settings access cannot be requested with requestPermissions.
			                // The result returns through onActivityResult under
			                // PERMISSION_WRITE_SETTINGS, with the pending code and index kept in
			                // fields until then.
			                startActivityForResult(settingsIntent, 
									RequestCodes.
									PERMISSION_WRITE_SETTINGS);
	                    	break;
	                    case DialogInterface.BUTTON_NEGATIVE:
	                    default:
	                        // User clicked No, so cancel
	                		pendingRequestCode = -1;
	                		pendingTrackIndex = -1;
	                    }
	                }
	            }, 
	            new DialogInterface.OnCancelListener()
	            {
	                 @Override
	                 public void onCancel(DialogInterface dialog) 
	                 {
                		pendingRequestCode = -1;
                		pendingTrackIndex = -1;
	                 }
	            }
	    		);
	}

	/**
	 * Shows a confirmation dialog.
	 * @param message The message to display.
	 * @param clickListener Handles the button clicks.
	 * @param cancelListener Handles cancelling the dialog.
	 */
	private void showConfirmDialog(String message, 
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.yes, clickListener)
				.setNegativeButton(android.R.string.no, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Displays a Toast with the specified text.
	 * @param message The text to display.
	 */
	private void showToast(String message)
	{
		if ((message != null)
		&& (message.length() > 0))
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Applies theme colors to controls.
	 * @param buttonColor The color to apply, or -1 to use the toolbar theme.
	 */
	private void applyThemeColors(int buttonColor)
	{
		// Get active and inactive colors
		if (buttonColor == -1)
		{
			// Get default control color from toolbar theme
			int toolbarStyleResId = ThemeUtils.getResourceIdAttribute(this, 
					R.attr.toolbar_theme);
			if (toolbarStyleResId != 0)
			{
				activeTint = ThemeUtils.getTextColor(
						ThemeUtils.resolveTheme(this, 
								toolbarStyleResId));
			}
		}
		else
			activeTint = buttonColor;
		
		// Set inactive tint
		inactiveTint = activeTint;
		// The inactive tint equals the active tint unless a toolbar style exists to derive a
		// dimmer one from.
		int toolbarStyleResId = ThemeUtils.getResourceIdAttribute(this, 
				R.attr.toolbar_theme);
		if (toolbarStyleResId != 0)
		{
			// Derive inactive color from active color
			inactiveTint = ThemeUtils.getInactiveColor(
					ThemeUtils.resolveTheme(this, 
							toolbarStyleResId), activeTint);
		}
		
		// Apply tint to buttons
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		
		// Set text color
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(activeTint);
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(activeTint);
		
		// Apply tint to buttons
		ImageView buttonView = (ImageView)findViewById(R.id.prev);
		if (buttonView != null)
			buttonView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		buttonView = (ImageView)findViewById(R.id.next);
		if (buttonView != null)
			buttonView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		// Shuffle and repeat start with the inactive tint; updateShuffleIndicator and
		// updateRepeatIndicator switch them to active when a mode is on.
		buttonView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (buttonView != null)
			buttonView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		buttonView = (ImageView)findViewById(R.id.indicator_repeat);
		if (buttonView != null)
			buttonView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

		// Set text color
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(activeTint);
	}

	/**
	 * Starts the service that sets a track as a system sound.
	 * @param trackIndex The track index to set the system sound for.
	 * @param ringtoneType One of the values in the RingtoneManager.TYPE_* 
	 * constants.
	 */
	private void setSystemSound(final int trackIndex, final int ringtoneType)
	{
		// Setting a system sound needs mounted external storage; otherwise only a toast naming the
		// sound type is shown.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				// Get selected item
				AudioItem item = null;
				// An out-of-range index gives a null item and the could-not-get-selected-item
				// toast instead of an exception.
				if (playlist.isValidIndex(trackIndex))
					item = playlist.getItem(trackIndex);
				
				// Don't allow setting streaming item
				if (item != null)
				{
					if (item.source.isLive())
					{
						Toast.makeText(this, getString(
								R.string.unable_to_set_live_stream, 
								getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
					else if ((isWifiOnly()) 
					&& (ringtoneType == RingtoneManager.TYPE_RINGTONE))
					{
						// Don't allow setting ringtone on a device without
						// telephony
						Toast.makeText(this, 
								R.string.unable_to_set_ringtone_on_wifi, 
								Toast.LENGTH_LONG).show();
					}
					else
					{			
						// The service receives the item, the playlist's asset folder and the
						// ringtone type. Its answer arrives as a RINGTONE_SET or ERROR broadcast
						// in SetRingtoneReceiver.
						Intent setRingtoneIntent = new Intent(this, 
								SetRingtoneService.class);
						setRingtoneIntent.putExtra(
								"com.TortaVia.SetRingtoneService.AUDIO_ITEM", 
								item);
						setRingtoneIntent.putExtra(
								"com.TortaVia.SetRingtoneService.AUDIO_FOLDER", 
								playlist.folder);
						setRingtoneIntent.putExtra(
								"com.TortaVia.SetRingtoneService.RINGTONE_TYPE", 
								ringtoneType);
						startService(setRingtoneIntent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, 
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, 
						Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(
					R.string.unable_to_set_no_external_storage, 
					getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sets the total time of the current track.
	 * @param totalTime The time to display
	 */
	private void setTotalTime(String totalTime)
	{
		// Get the total time text view
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(totalTime);
	}
	
	/**
	 * Plays a track immediately.
	 * @param trackIndex The track index to play.
	 */
	private void playTrack(int trackIndex)
	{
		// Set playlist index
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		
		// Get track item
		AudioItem trackItem = null;
		// The item comes from the adapter, so playTrack requires playlistView to exist; an index
		// the adapter cannot resolve starts nothing.
		AudioListAdapter adapter = ((AudioListAdapter)playlistView.getAdapter());
		if (adapter != null)
			trackItem = adapter.getItem(trackIndex);
		
		// Play track immediately
		if (trackItem != null)
		{
			// Start playing the audio track
			if (audioService != null)
			{
				// Assign playlist.  Start playing this one immediately.
				audioService.setPlaylist(playlist);
				// startPosition 0 and no resume make the chosen track start from its beginning.
				audioService.startPosition = 0;
				audioService.setResumePlayback(false);
		    	Intent startIntent = new Intent(audioService.getPlayAction(), 
		    			null, this, audioService.getClass());
		    	startIntent.putExtra("com.TortaVia.extra.TRACK_INDEX", 
		    			trackIndex);
		    	startService(startIntent);
				
		    	// Clear track title view
		    	trackTitleView = null;
		    	
				// When the connection was lost, audioService is still set but serviceBound is
				// false, so the service is bound again here.
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(startIntent, serviceConnection, 
							Context.BIND_AUTO_CREATE);
				}
				else
					updateSeekBar();
			}
		}
	}

	/**
	 * Sets the current time of the current track.
	 * @param currentTime The time to display
	 */
	private void setCurrentTime(String currentTime)
	{
		// Get the current time text view
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(currentTime);
	}

	/**
	 * @return An event name for the current class.
	 */
	private static String getEventName()
	{
		return ("Audio").toLowerCase() + "_event";
	}

	/**
	 * @param type One of the values in the RingtoneManager.TYPE_* constants.
	 * @return The name of the item type.
	 */
	private String getSoundTypeName(int type)
	{
		String result = null;
		switch (type)
		{
		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
			break;
		default:
			// Any type other than the three RingtoneManager constants throws, so ringtoneType
			// passed to setSystemSound must be one of them.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}

	/**
	 * Sets the track title and stores it as the status text.
	 * @param trackTitle The track title to display.
	 */
	private void setTrackTitle(String trackTitle)
	{
		statusText = trackTitle;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(trackTitle);
	}

	/**
	 * Expands the playlist.
	 */
	private void expandPlaylist()
	{
		// Run Playlist Manager service
		Intent serviceIntent = new Intent(
				"com.TortaVia.Audio303012.PlaylistManager.action.EXPAND", null,
				getApplicationContext(),
				Audio303012_PlaylistManager.class);
		
		// Set the playlist
		Playlist.PlaylistBuilder playlistBuilder = 
				new Playlist.PlaylistBuilder(this);
		playlistBuilder.playlistId = 
				"Audio303012/playlist_785926_568430_303012";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.activityClassName = getClass().getName();
		// The manager starts from an empty playlist with the same ID and modes and fills it from
		// the resource arrays passed below. The ID must stay identical to the one used in
		// onCreate.
		Audio303012_PlaylistManager.setCurrentPlaylist(
				playlistBuilder.build());
		
		// Set other parameters
		serviceIntent.putExtra(
				"com.TortaVia.PlaylistManager.extra.FILES_RES_ID", 
				R.array.Audio303012_track_files);
		serviceIntent.putExtra(
				"com.TortaVia.PlaylistManager.extra.TITLES_RES_ID", 
				R.array.Audio303012_track_titles);
		serviceIntent.putExtra(
				"com.TortaVia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
				R.array.Audio303012_track_descriptions);
		serviceIntent.putExtra(
				"com.TortaVia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
				R.array.Audio303012_track_types);
		serviceIntent.putExtra(
				"com.TortaVia.PlaylistManager.extra.FILENAME", 
				PlaylistFilename);
		// The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED handler
		// does not call savePlaylist.
		serviceIntent.putExtra(
				"com.TortaVia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
				true);
		startService(serviceIntent);
		
		// Show refresh progress
		showRefreshProgress();
	}

	/**
	 * Updates the track list with the current playlist and restores the
	 * saved list position.
	 */
	private void updateTrackList()
	{
		if (playlistView != null)
		{
			// Create or update adapter
			if (playlistView.getAdapter() == null)
			{
				playlistView.setAdapter(
						new AudioListAdapter(this, this, this, playlist,
								R.layout.audio_list_row_audio303012));
			}
			else
			{
				AudioListAdapter adapter = (AudioListAdapter)
						playlistView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				// The list position comes from the activity's private preferences written by
				// savePlaybackState; it defaults to 0.
				int listIndex = prefs.getInt(ListIndexValue, 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}
			
			// Handle a pending refresh
			if ((refreshPending)
			&& (playlist != null)
			&& (audioService != null))
			{
				boolean samePlaylist = 
						playlist.isSameContent(audioService.getPlaylist());
				// A pending refresh starts the first track if the service is stopped, or if it is
				// paused on a different list.
				if ((audioService.isStopped())
				|| ((audioService.isPaused())
				&& (!samePlaylist)))
				{
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}

	/**
	 * @return The repeat mode.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		
		// Read stored preference
		SharedPreferences prefs = getSharedPreferences(AudioPreferencesName, 
				Context.MODE_PRIVATE);
		if (prefs != null)
		{
			String value = prefs.getString(RepeatPreference, 
					Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException for a stored string that is not a RepeatMode
			// name. An absent key parses the default OFF. The playlist and service fallbacks below
			// run only when no preferences object is returned.
			repeatMode = Playlist.RepeatMode.valueOf(value);
		}
		
		// Read repeat mode from playlist or service if stored preference isn't 
		// available
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		
		return repeatMode;
	}

	/**
	 * @return The shuffle mode.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		
		// Read stored preference
		SharedPreferences prefs = getSharedPreferences(AudioPreferencesName, 
				Context.MODE_PRIVATE);
		if (prefs != null)
		{
			String value = prefs.getString(PlaylistPreference, 
					Playlist.ShuffleMode.SEQUENTIAL.name());
			// Same rule as for repeat: an unknown stored name throws, an absent key gives
			// SEQUENTIAL, and the fallbacks apply only without preferences.
			shuffleMode = Playlist.ShuffleMode.valueOf(value);
		}
		
		// Read shuffle mode from playlist or service if stored preference isn't 
		// available
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else 
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return shuffleMode;
	}

	/**
	 * Sets the shuffle mode of the playlists and stores it.
	 * @param shuffleMode The new shuffle mode.
	 * @param message A message to show, or null to show none.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		// Update the activity playlist
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		
		// Update the service playlist
		Playlist servicePlaylist;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			// The service list is reshuffled only if its order differs from the activity list.
			// When it is the same list that was just shuffled above, it is not shuffled a second
			// time.
			if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			&& ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true))
				servicePlaylist.shuffle();
		}
		
		// Update indicator
		updateShuffleIndicator(shuffleMode);
		
		// Store preference
		SharedPreferences prefs = getSharedPreferences(AudioPreferencesName, 
				Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PlaylistPreference, shuffleMode.name());
				// commit() writes synchronously, so getShuffleMode reads the new value right after
				// this call.
				editor.commit();
			}
		}
		
		if ((message != null)
		&& (message.length() > 0))
			showToast(message);
	}

	/**
	 * Sets the repeat mode of the service and playlist and stores it.
	 * @param repeatMode The new repeat mode.
	 * @param message A message to show, or null to show none.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		
		// Update indicator
		updateRepeatIndicator(repeatMode);
		
		// Store preference
		SharedPreferences prefs = getSharedPreferences(AudioPreferencesName, 
				Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// The mode is stored by enum name; renaming a RepeatMode constant makes previously
				// stored values unreadable for getRepeatMode.
				editor.putString(RepeatPreference, repeatMode.name());
				editor.commit();
			}
		}
		
		if ((message != null)
		&& (message.length() > 0))
			showToast(message);
	}

	/**
	 * Updates the shuffle indicator.
	 * @param shuffleMode The shuffle mode to show.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = 
				(ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			switch (shuffleMode)
			{
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Updates the repeat indicator.
	 * @param repeatMode The repeat mode to show.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null)
		{
			switch (repeatMode)
			{
			case OFF:
				repeatView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				repeatView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(ThemeUtils.getAttrColor(this, 
						R.attr.colorPrimary));
				repeatView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Syncs a new playlist with the playlist of the audio service and assigns
	 * it to the service.
	 * @param newPlaylist The new playlist.
	 */
	private void syncToAudioService(Playlist newPlaylist)
	{
		if ((audioService != null)
		&& (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.seedRandom();
				// This compares the service list with the field playlist, not the parameter. Both
				// callers assign newPlaylist to playlist just before the call, so the two are the
				// same object. When the service already holds an equal list, no index remapping is
				// needed.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					// If the service is on a different playlist, this returns without assigning
					// anything, so the service keeps playing its own list.
					if (!servicePlaylist.isSameContent(newPlaylist))
						return;
					
					// Find the track the service is on in the new playlist
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is used only if the new list holds the item the
					// service reports as current at that index. Otherwise the item is looked up in the new list,
					// first as an item and then by URI. -1 means it was not found.
					if ((trackIndex == -1)
					|| (!AudioItem.isSameItem(newPlaylist.getItem(trackIndex), 
							audioService.getCurrentItem())))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1)
								trackIndex = newPlaylist.indexOfUri(
										currentItem.uri);
						}
						else
							trackIndex = -1;
					}
					// A track that was not found (-1) leaves the new list's current index as it
					// was.
					if (newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}
				// The new list takes over the service's player state, so savePlaybackState later
				// stores the real state rather than the loaded one.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			// This is also reached when the service had no playlist yet; the new list is then
			// assigned without any index mapping.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Saves the playback state.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// Get first visible row
			int topVisibleIndex = 
					layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition returns NO_POSITION for an empty list or when
			// no row is fully visible; 0 is stored then.
			if (topVisibleIndex == RecyclerView.NO_POSITION)
				topVisibleIndex = 0;
			
			// Save list index
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(ListIndexValue, 
							topVisibleIndex);
					
					// Save playlist data
					if (playlist != null)
					{
						// The player state is stored by enum name together with the current index;
						// playlist.playerState must not be null here.
						editor.putString(PlayerStateValue, 
								playlist.playerState.name());	
						editor.putInt(PlaylistTrackValue, 
								playlist.getCurrentIndex());	
					}
					
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * @return True if the current playlist is playing.
	 */
	private boolean isPlayingPlaylist()
	{
		// Check if service is playing the expanded list
		boolean isPlayingPlaylist = false;
		if (audioService != null)
		{
			// Both the service and the playlist must exist, and the service's list must match this
			// one; the audio broadcasts are ignored otherwise.
			if ((playlist != null)
			&& (playlist.isSameContent(audioService.getPlaylist())))
				isPlayingPlaylist = true;
		}
		return isPlayingPlaylist;
	}

	/**
	 * @return True if the app can write settings, False if not.
	 */
	private boolean canWriteSettings()
	{
		// Before Android 6.0 (API 23), writing settings needs no runtime grant, so this returns
		// true there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return(Settings.System.canWrite(this));
		else
			return true;
	}
	
	/**
	 * @return True if there is no telephony device, and false if there is 
	 * one or it can't be determined.
	 */
	private boolean isWifiOnly()
	{
		boolean wifiOnly = true;
		TelephonyManager tm = (TelephonyManager)getSystemService(
				Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony, so the ringtone option stays
		// available when the device type is unknown.
		if ((tm == null)
		|| (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE))
		{
			wifiOnly = false;
		}
		return wifiOnly;
	}

	/**
	 * Shows the refresh progress.
	 */
	private void showRefreshProgress()
	{
		// Check if menu is available
		if (refreshMenuItem != null)
		{
			// With the menu item available, the deferred flag is cleared; otherwise it is set so
			// onCreateOptionsMenu starts the progress once the item exists.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}
	
	/**
	 * Hides the refresh progress.
	 */
	private void hideRefreshProgress()
	{
		// Hide the animation
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// The deferred flag is cleared even without a menu item, so a later menu creation does not
		// start the progress again.
		startProgressWhenReady = false;
	}

	/**
	 * Updates the seek bar control.
	 */
	private void updateSeekBar()
	{
		// Get controls
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// The bar is enabled only while the service plays this list; for another list it stays
			// disabled.
			if ((audioService != null)
			&& (isPlayingPlaylist()))
			{
				// Enable seekbar
				seekBar.setEnabled(true);
				
				// Set progress
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
				
					// Set display in case it wasn't set before
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					
					int initialProgress = audioService.getCurrentPosition();
					// The service reports -1 for an unknown position; the bar and time then show 0
					// and "0:00".
					if (initialProgress != -1)
					{
						seekBar.setProgress(initialProgress);
						setCurrentTime(TimeFormat.format(initialProgress));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1)
						setTotalTime(TimeFormat.format(totalTime));
					else
						setTotalTime("0:00");
					
					// Start progress updater
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
					seekBar.setProgress(0);
				seekBar.setOnSeekBarChangeListener(new SeekBar.
						OnSeekBarChangeListener() 
				{
					// Display current position
					@Override
					public void onProgressChanged(SeekBar seekBar, 
								final int progress, boolean fromUser) 
					{
						// Only user drags seek, and only within this list. Programmatic
						// setProgress calls from the updater and receivers also trigger this
						// listener and must not seek.
						if ((fromUser)
						&& (audioService != null))
						{
							// Seek to new position
							if (isPlayingPlaylist())
								audioService.seekTo(progress);
							
							// Display current position
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) 
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) 
					{
					}
				});
				
				// Set button state
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Disable seek bar
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Updates the play/pause buttons.
	 * @param isPlayingCurrentTrack True if the current track is playing, and 
	 * false if not.
	 */
	private void updatePlayPauseButtons(boolean isPlayingCurrentTrack)
	{
		// The play button shows, unless the audio service is playing the 
		// current playlist.
		boolean showPause = isPlayingCurrentTrack && isPlayingPlaylist();
		
		// Update buttons
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		// Exactly one of play and pause is visible at a time. Pause shows only while the service
		// is playing this list.
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}		
	}

	/**
	 * Starts the playlist manager service to save the playlist.
	 */
	private void savePlaylist()
	{
		// Run Playlist Manager service
		Intent serviceIntent = new Intent(
				"com.TortaVia.Audio303012.PlaylistManager.action.SAVE", null,
				this, 
				Audio303012_PlaylistManager.class);
		
		// Set other parameters
		serviceIntent.putExtra(
				"com.TortaVia.PlaylistManager.extra.FILENAME", 
				PlaylistFilename);
		
		// The playlist is handed over through the manager's static current playlist, so it must be
		// set before startService for the SAVE action to write this list.
		Audio303012_PlaylistManager.setCurrentPlaylist(
				playlist);
		startService(serviceIntent);
	}

	//--------------------------------------------------------------------------
	// Private Events
	//--------------------------------------------------------------------------
	/**
	 * Handles clicks of view controls.
	 * @param v The clicked view.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			switch (v.getId())
			{
			// Shuffle toggles between the two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS,
			// then OFF again.
			case R.id.indicator_shuffle:
				// Set new shuffle state
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 
							getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, 
							getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				// Toggle repeat type
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{	
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, 
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
				break;
			case R.id.pause:
			case R.id.play:
				// Start playing the audio track
				if (v.getId() == R.id.play)
				{
					if (audioService != null)
					{
						// Assign playlist.  Start playing this one 
						// immediately.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						// A paused track resumes where it was paused, even after a
						// reconnect asked for no resume.
						audioService.setResumePlayback(true);
						Intent startIntent;
			    		startIntent = new Intent(audioService.getPlayAction(), 
				    			null, this, audioService.
				    			getClass());
				    	// Copy the current position
				    	startIntent.putExtra(
				    			"com.TortaVia.extra.TRACK_INDEX", 
				    			(playlist != null) ? playlist.getCurrentIndex() : 0);
				    	startIntent.putExtra(
				    			"com.TortaVia.extra.PLAYER_TYPE", 0);
				    	startService(startIntent);
				    	getEventName();
				    	getActivityTitleForAnalytics();
					}
				}
				else
				{
					// Pause audio playback
					if (audioService != null)
						startService(new Intent(audioService.getPauseAction(), 
								null, this, audioService.getClass()));
				}
				break;
			case R.id.next:
				// If the service plays this list, it moves the track; otherwise only the local
				// index moves and the rows are redrawn.
				if (isPlayingPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, 
							this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AddReason.MANUAL);
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, 
								Toast.LENGTH_LONG).show();						
					}
				}
				break;
			case R.id.prev:
				if (isPlayingPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), 
							null, this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, 
								Toast.LENGTH_LONG).show();						
					}
				}
				break;
			case R.id.stop:
				// Stop audio playback
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, 
							this, audioService.getClass()));
				break;
			}
		}
	}
	
	/**
	 * Creates the context menu.
	 * @param menu The menu to populate with menu items.
	 * @param trackIndex The track index to show the menu for.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
	{
		// Get item
		if ((playlist != null)
		&& (playlist.isValidIndex(trackIndex)))
		{
			// The item ID is the track index and the group ID selects the action in
			// onContextItemSelected: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 info.
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				// Set title
				menu.setHeaderTitle(item.title);
				
				// Create track info menu item
				menu.add(6, 
						trackIndex, 
						0, 
						R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			
			// Add ringtone menu item
			if ((ringtoneMenuEnabled)
			&& (!isWifiOnly()))
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			
			// Add notification sound menu item
			if (notificationMenuEnabled)
			{
				menu.add(2, trackIndex, 0, 
						R.string.audio_context_menu_notification_sound);
			}
			
			// Add alarm sound menu item
			if (alarmMenuEnabled)
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			
			// Add share menu item
			if (shareMenuEnabled)
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}
	
	@Override
    public boolean onContextItemSelected(MenuItem item) 
    {
		// Handle track item selection
		boolean handled = false;
        // Track menu items use the track index as their ID, so 0 is a valid track and -1 marks
        // items of other menus.
        int trackIndex = item.getItemId();
        if (trackIndex != -1)
        {
        	handled = true;
        	AudioItem trackItem = null;
	        switch (item.getGroupId())
	        {
	        case 1:
	        	// Set ringtone
	        	if (ringtoneMenuEnabled)
	        	{
		        	// Write-settings access is checked first, then storage; each step stores the
		        	// pending code and index.
		        	if (canWriteSettings())
		            	ensureStoragePermission(
		            			RequestCodes.PERMISSION_SET_RINGTONE,
		            			trackIndex);
		        	else
		        		requestSettingsPermission(
		        				RequestCodes.PERMISSION_SET_RINGTONE,
		        				trackIndex);
	        	}
	            break;
	        case 2:
	        	// Set notification sound
	        	if (notificationMenuEnabled)
	        	{
	            	if (canWriteSettings())
	            		ensureStoragePermission(
	                			RequestCodes.PERMISSION_SET_NOTIFICATION_SOUND,
	                			trackIndex);
	        		else
	        			requestSettingsPermission(
	        					RequestCodes.PERMISSION_SET_NOTIFICATION_SOUND,
	        					trackIndex);
	        	}
	        	break;
	        case 3:
	        	// Set alarm sound
	            if (alarmMenuEnabled)
	            {
	            	if (canWriteSettings())
	            		ensureStoragePermission(
	                			RequestCodes.PERMISSION_SET_ALARM_SOUND,
	                			trackIndex);
	        		else
	        			requestSettingsPermission(
	        					RequestCodes.PERMISSION_SET_ALARM_SOUND,
	        					trackIndex);
	            }
	            break;
	        case 4:
	        	// Share track
	            if (shareMenuEnabled)
	            {
		            Intent sendIntent = null;
		            if (playlist != null)
		            {
			            trackItem = playlist.getItem(trackIndex);
			            if (trackItem != null)
			            {
				            String message = formatTrackText(trackItem);
				            if (message.length() == 0)
					            message = getString(R.string.listening_to, 
					            		AppInfo.getAppName(this, appNameRes));
				            sendIntent = new Intent(Intent.ACTION_SEND);
				            sendIntent.setType("text/plain");
				            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
			            }
			            else
			            {
			            	Toast.makeText(this, 
			            			R.string.error_could_not_get_selected_item, 
			            			Toast.LENGTH_LONG).show();
			            }
		            }
		            else
		            {
		            	Toast.makeText(this, R.string.error_no_playlist, 
		            			Toast.LENGTH_LONG).show();
		            }
		            if (sendIntent != null)
		            	startActivity(sendIntent);
	            }
	            break;
	        case 6:
	        	// Show track info
	            if (playlist != null)
	            {
		            // The info flow starts in onPrepareDialog, which reads pendingTrackItem; it
		            // must be set before showDialog.
		            trackItem = playlist.getItem(trackIndex);
		            if (trackItem != null)
		            {
		            	trackItem.source.isLive();
		            	pendingTrackItem = trackItem;
		            	showDialog(GetTrackInfo);
		            }
	            }
	            break;
	        case 11:
	            // Download and play
	            if (playlist != null)
	            {
		            trackItem = playlist.getItem(trackIndex);
		            if ((trackItem != null)
		            && (trackItem.isDownloadable())
		            && (!trackItem.source.isLive()))
		            {
	            		// A bound cache service downloads directly; otherwise an intent starts it.
	            		// The two cases differ only in the autoplay flag.
	            		if (audioCacheService != null)
	            		{
	            			audioCacheService.downloadItem(
	            					trackItem.uri, 
	            					false,
	            					true);
	            		}
	            		else
	            		{
	            	        Intent cacheIntent = new Intent(
	            	        		"com.TortaVia.AudioCache.action.DOWNLOAD", 
	            	        		null, 
	            	        		getApplicationContext(), 
	            	        		AudioCacheService.class);
	            	        cacheIntent.putExtra(
	            	        		"com.TortaVia.extra.FROM_URI", 
	            	        		trackItem.uri);
	        	        	cacheIntent.putExtra(
	        	        			"com.TortaVia.extra.AUTOPLAY", 
	        	        			true);
	            	        startService(cacheIntent);
	            		}
	            		getEventName();
	            		getActivityTitleForAnalytics();
		            }
	            }
	            break;
	        case 12:
	            // Download without playing
	            if (playlist != null)
	            {
		            trackItem = playlist.getItem(trackIndex);
		            if ((trackItem != null)
		            && (trackItem.isDownloadable())
		            && (!trackItem.source.isLive()))
		            {
	            		if (audioCacheService != null)
	            		{
	            			audioCacheService.downloadItem(
	            					trackItem.uri, 
	            					false,
	            					false);
	            		}
	            		else
	            		{
	            	        Intent cacheIntent = new Intent(
	            	        		"com.TortaVia.AudioCache.action.DOWNLOAD", 
	            	        		null, 
	            	        		getApplicationContext(), 
	            	        		AudioCacheService.class);
	            	        cacheIntent.putExtra(
	            	        		"com.TortaVia.extra.FROM_URI", 
	            	        		trackItem.uri);
	        	        	cacheIntent.putExtra(
	        	        			"com.TortaVia.extra.AUTOPLAY", 
	        	        			false);
	            	        startService(cacheIntent);
	            		}
		            }
	            }
	            break;
	        case 13:
	            // Cancel the download of the track
	            if ((playlist != null)
	            && (audioCacheService != null))
	            {
		            trackItem = playlist.getItem(trackIndex);
		            if (trackItem != null)
		            	audioCacheService.cancelDownload(trackItem.uri);
	            }
	            break;
	        case 14:
	            // Play file
	        	playTrack(trackIndex);
	        	getEventName();
	        	getActivityTitleForAnalytics();
	            break;
	        case 15:
	            // Play file once
	        	playTrack(trackIndex);
	        	getEventName();
	        	getActivityTitleForAnalytics();
	            break;
	        case 16:
	            // Pause
	    		if ((audioService != null) 
	    		&& (playlist != null))
	    		{
	    			if ((playlist.isSameContent(audioService.getPlaylist()))
	    			&& (playlist.isCurrentIndex(trackIndex)))
	    			{
	    				audioService.startPosition = 0;
	    	            audioService.setResumePlayback(false);
	    	            startService(new Intent(audioService.getPauseAction(), 
	    	            		null, this, audioService.getClass()));
	    			}
	    		}
	            break;
	        case 17:
	            // Stop
	    		if ((audioService != null) 
	    		&& (playlist != null))
	    		{
	    			if ((playlist.isSameContent(audioService.getPlaylist()))
	    			&& (playlist.isCurrentIndex(trackIndex)))
	    			{
	    				audioService.startPosition = 0;
	    	            audioService.setResumePlayback(false);
	    	            startService(new Intent(audioService.getStopAction(), 
	    	            		null, this, audioService.getClass()));
	    			}
	    		}
	            break;
	        case 18:
		        // Start over
	    		if ((audioService != null) 
	    		&& (playlist != null))
	    		{
	    			boolean changeModel = false;
	    			// For the service's current track, playback seeks to 0 and the stored position
	    			// resets; for any other track, only the stored position resets.
	    			if ((playlist.isSameContent(audioService.getPlaylist()))
	    			&& (playlist.isCurrentIndex(trackIndex)))
	    			{
	    				audioService.startPosition = 0;
	    	            audioService.setResumePlayback(false);
	    	            audioService.seekTo(0);
			            // Reset stored position
			            if (audioCacheService != null)
			            {
			            	audioCacheService.setItemProgress(
					            	playlist.getUri(trackIndex), 
					            	0);
			            }
			            changeModel = true;
	    			}
	    			else if (audioCacheService != null)
	    			{
			            audioCacheService.setItemProgress(
			            	playlist.getUri(trackIndex), 
			            	0);
	    				changeModel = true;
	    			}
	    			if (changeModel)
	    			{
			            RecyclerView.Adapter adapter = playlistView.getAdapter();
			            if (adapter != null)
			            	adapter.notifyDataSetChanged();
	    			}
	    		}
		        break;
	        case 19:
	            // Delete from cache
	            if (playlist != null)
	            {
		            trackItem = playlist.getItem(trackIndex);
		            if (trackItem != null)
		            {
		            	if (audioCacheService != null)
		            	{
		            		audioCacheService.deleteItem(
		            				trackItem.uri);
		            	}
		            	else
		            	{
		            		// Pass request to service to delete file
		            	    Intent cacheIntent = new Intent(
		            	    		"com.TortaVia.AudioCache.action.DELETE", 
		            	    		null, 
		            	    		getApplicationContext(), 
		            	    		AudioCacheService.class);
		            	    cacheIntent.putExtra(
		            	    		"com.TortaVia.extra.FROM_URI", 
		            	    		trackItem.uri);
		            	    startService(cacheIntent);
		            	}
		            }
	            }
	            break;
        	default:
                // Unknown groups go to super directly, skipping the handled flag.
                return super.onContextItemSelected(item);
	        }
        }
        else
        {
        	// Handle other items
            handled = super.onContextItemSelected(item);
        }
        
        return handled;
    }
    
	//--------------------------------------------------------------------------
	// Private Constants
	//--------------------------------------------------------------------------
	/**
	 * The maximum age of a saved playlist before it is reloaded (one day).
	 */
	private static final long PlaylistExpirationMs = 86400000L;
	
	/**
	 * The file the playlist is saved to.
	 */
	private static final String PlaylistFilename = "Audio303012_playlist.json";
	
	/**
	 * The file the cache data is read from.
	 */
	private static final String CacheFilename = "Audio303012_cache.dat";
	
	/**
	 * The shared preferences holding the shuffle and repeat modes.
	 */
	private static final String AudioPreferencesName = 
			"com.TortaVia.AudioActivity";
	
	/**
	 * The dialog ID to open a progress dialog while getting track info.
	 */
	static final int GetTrackInfo = 3;
	private static final String GettingTrackInfoState = "GettingTrackInfo";
	/**
	 * This is kept in the activity's private preferences, so the list position survives restarts,
	 * unlike the bundle keys.
	 */
	private static final String ListIndexValue = "listIndex";
	private static final String LastBadHtmlState = "LastBad7Html";
	private static final String NeedRefreshActionState = "NeedRefreshAction";
	/**
	 * This is the key under which the shuffle mode name is stored.
	 */
	private static final String PlaylistPreference = "PLAYLIST_MODE";
	private static final String PlayerStateValue = "playerState";
	private static final String PlaylistTrackValue = "currentTrack";
	private static final String PlaylistIsExpandableState = "PlaylistIsExpandable";
	
	/**
	 * The preferences key for the repeat mode.
	 */
	private static final String RepeatPreference = "REPEAT_MODE";
	
	/**
	 * The permission request codes.
	 */
	private static class RequestCodes
	{
		private static final int PERMISSION_SET_RINGTONE = 1;
		private static final int PERMISSION_SET_NOTIFICATION_SOUND = 2;
		private static final int PERMISSION_SET_ALARM_SOUND = 3;
		/**
		 * This code comes back through onActivityResult, not onRequestPermissionsResult, and must
		 * differ from the three sound codes.
		 */
		private static final int PERMISSION_WRITE_SETTINGS = 50;
	}
	private static final String ShowingTrackInfoState = "ShowingTrackInfo";
	private static final String StartProgressWhenActionReadyState = "StartProgressWhenActionReady";
	private static final String StatusTextState = "StatusText";
	
	/**
	 * The ID of the track info dialog.
	 */
	static final int TrackInfoDialogId = 2;
	private static final String TrackInfoTitleState = "TrackInfoTitle";
	private static final String TrackInfoAlbumState = "TrackInfoAlbum";
	private static final String TrackInfoArtistState = "TrackInfoArtist";
	private static final String TrackInfoDescriptionState = "TrackInfoDescription";
	private static final String TrackInfoShoutcastState = "TrackInfoShoutcast";
	private static final String TrackInfoYearState = "TrackInfoYear";
	
	/**
	 * The scroll Y position of the track info dialog.
	 */
	private static final String TrackInfoScrollYState = "TrackInfoScrollY";

	//--------------------------------------------------------------------------
	// Private Fields
	//--------------------------------------------------------------------------
	/**
	 * Checks whether the parent activity is reachable.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = 
			new AndromoActivity.ActivityHelper();

	/**
	 * The toolbar color applied to the music controls.
	 */
	private int toolbarColor;
	
	/**
	 * The app name's string resource, used when sharing.
	 */
	int appNameRes = -1;
	
	/**
	 * This mirrors the shown title; it is saved in the bundle and compared with the no-track text
	 * by the receivers.
	 */
	private String statusText;
	
	/**
	 * The request code for the waiting permission request.
	 */
	private int pendingRequestCode = -1;
	
	/**
	 * Stores the track index for a pending set operation.
	 */
	private int pendingTrackIndex = -1;
	
	/**
	 * The player type for the stream player.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Provides access to the audio service.
	 */
	private AudioService audioService;
	
	/**
	 * Receives audio service broadcasts.
	 */
	private AudioServiceReceiver audioReceiver;
	
	/**
	 * Provides access to the audio cache service.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	
	/**
	 * Receives ringtone service broadcasts.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	
	/**
	 * Receives playlist manager broadcasts.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * A toast for showing brief messages to the user.
	 */
	private Toast toast = null;
	
	/**
	 * The view that holds track info.
	 */
	private View trackInfoView;
	
	/**
	 * The Y scroll position of the last track info dialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * The item waiting for track info to be retrieved.
	 */
	AudioItem pendingTrackItem;
	
	/**
	 * Retrieves track info in a separate task thread.
	 */
	TrackInfoTask trackInfoTask;
	
	/**
	 * The last URL whose stream info could not be read.
	 */
	volatile String lastBadUrl;
	
	/**
	 * A flag to indicate if a refresh is pending.
	 */
	private boolean refreshPending;
	
	/**
	 * Provides a binder through which to access the audio service.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() 
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) 
		{
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			
			// Update progress bar
			updateSeekBar();
			
			// Start blinking if paused
			if (audioService.getPlayerState() == 
					AudioService.PlayerState.Paused)
			{
				if (blinkTimer != null)
					blinkTimer.start();
			}
			
			// Sync saved and expanded playlists in service
			if (playlist != null && audioService != null)
			{
				Playlist audioPlaylist = audioService.getPlaylist();
				// An empty service playlist is treated like none, and the service is given this
				// activity's list.
				if (audioPlaylist != null
				&& audioPlaylist.size() != 0)
				{
					// Use the service's playlist if it matches
					if (playlist.isSameContent(audioPlaylist))
					{
						// The activity now uses the service's list object itself, so later index
						// and mode changes here act on the list the service plays.
						playlist = audioPlaylist;
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						AudioListAdapter adapter = (AudioListAdapter)
								playlistView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(audioPlaylist);
					}
				}
				else
				{
					// Assign the current playlist to the service
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				}
					
				// If a refresh is pending, start playing the first track
				if (refreshPending)
				{
					// A pending refresh starts the first track once the service is there to play
					// it.
					playTrack(0);
					refreshPending = false;
				}
			}
			
			// Update shuffle and repeat indicators
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) 
		{
			// With serviceBound false, playTrack binds again the next time a track is started.
			serviceBound = false;
		}
	};
		
	/**
	 * Provides a binder through which to access the cache service.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() 
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) 
		{
			audioCacheService = 
					(AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			
			// Queue the cache file to be read
			audioCacheService.queueFile(CacheFilename);
			
			// Sync the cache items with the playlist
			if (cacheSyncTask != null)
				cacheSyncTask.cancel(true);
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio303012.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) 
		{
			cacheBound = false;
			// The cache dataset belongs to the connection and is dropped with it.
			cacheDataset = null;
		}
	};

	/**
	 * Blinks the current time view.
	 */
	private BlinkHelper blinkTimer = new BlinkHelper(new Runnable() 
	{
		@Override
		public void run() 
		{
			if (currentTimeView != null)
			{
				// INVISIBLE keeps the time view's layout space, so the controls do not shift while
				// it blinks. blinkOn flips on every run.
				if (blinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	
	private CacheSyncTask cacheSyncTask;

	private boolean playlistExpandable;
	
	/**
	 * Set to true when the activity is retaining an instance.
	 */
	private boolean retainingInstance;

	/**
	 * The list view and its layout manager.
	 */
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * The item that displays the refresh progress.
	 */
	private MenuItem refreshMenuItem;
	
	/**
	 * True if the refresh progress should start once the refresh menu item is
	 * ready.
	 */
	private boolean startProgressWhenReady;
	
	/**
	 * True if the refresh menu item is needed.
	 */
	private boolean refreshNeeded;
	
	/**
	 * True if the track info dialog is showing, or
	 * False if not.
	 */
	boolean showingTrackInfo;
	
	/**
	 * This is null until built or loaded; the loaded, expanded or service list can replace it.
	 */
	private Playlist playlist;
	private CacheInfo cacheDataset;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * The color to use when rendering active buttons.
	 */
	private int activeTint = 0xDFFFFFFF;
	
	/**
	 * The color to use when rendering inactive buttons.
	 */
	private int inactiveTint = 0xDFFFFFFF;
	
	/**
	 * Set to true when the audio service is bound and started.
	 */
	private boolean serviceBound = false;
	
	/**
	 * Set to true when the audio service is binding.
	 */
	private boolean serviceBinding = false;
	
	/**
	 * Used for menu setup.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareMenuVisible = true;
	
	/**
	 * Set to true when the blink is on, or false when it's off.
	 */
	private boolean blinkOn = false;
	
	/**
	 * Used to queue actions on the UI thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * The display rotation when the activity is created.
	 */
	private int displayRotation = -1;
	
	/**
	 * Updates the timer progress while playing.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();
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
					// The updater reschedules itself every 1000 ms only while playing. After a
					// pause or stop the chain ends, and updateSeekBar starts a new one.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
}
