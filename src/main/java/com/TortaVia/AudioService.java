package com.TortaVia;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer. The screens bind to it for its state and send
 * it commands with startService; it tells them what happens through broadcasts, each with
 * CATEGORY_DEFAULT: STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and
 * ERROR. The current track is the playlist's current index, so a screen that shares the playlist
 * object sees the service move through it.
 */
public class AudioService extends Service {

	public enum PlayerState {
		Preparing, Playing, Paused, Stopped
	}

	private static final String ACTION_PLAY = "com.TortaVia.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.TortaVia.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.TortaVia.audio.action.STOP";
	private static final String ACTION_NEXT = "com.TortaVia.audio.action.NEXT";
	private static final String ACTION_PREVIOUS = "com.TortaVia.audio.action.PREVIOUS";

	private static final String EXTRA_TRACK_INDEX = "com.TortaVia.extra.TRACK_INDEX";

	/**
	 * The start position in ms of the next track that is started. It is used once and then set
	 * back to 0. A seek that arrives while the track is still preparing is kept here as well.
	 */
	public int startPosition;

	private Playlist playlist;
	private AudioItem currentItem;
	private PlayerState state = PlayerState.Stopped;
	private MediaPlayer player;
	private boolean prepared;

	/**
	 * When true, a play command for the track that is loaded and paused resumes it where it was
	 * paused. When false, the chosen track starts again at startPosition. Each play command uses
	 * the flag once and sets it back to true.
	 */
	private boolean resumePlayback = true;

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = (intent != null) ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			// Manual moves wrap around the list whatever the repeat mode is.
			if ((playlist != null) && (playlist.size() > 0)) {
				playlist.advance(Playlist.AddReason.MANUAL);
				startTrack(playlist.getCurrentIndex());
			}
		} else if (ACTION_PREVIOUS.equals(action)) {
			if ((playlist != null) && (playlist.size() > 0)) {
				playlist.previous();
				startTrack(playlist.getCurrentIndex());
			}
		}
		// The START action (used to bind) and anything else need nothing here.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		state = PlayerState.Stopped;
		if (playlist != null)
			playlist.playerState = state;
		super.onDestroy();
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Takes the list to play from. A track that is already loaded keeps playing; the next command
	 * or the end of the track moves on in this list.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null)
			playlist.playerState = state;
	}

	/**
	 * @return the track that was last started, or null if none was
	 */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public boolean hasTrack() {
		return currentItem != null;
	}

	/**
	 * @return the title of the current track, else its artist, else its URI; "" without a track
	 */
	public String getNowPlayingText() {
		if (currentItem == null)
			return "";
		if ((currentItem.title != null) && (currentItem.title.length() > 0))
			return currentItem.title;
		if ((currentItem.artist != null) && (currentItem.artist.length() > 0))
			return currentItem.artist;
		return (currentItem.uri != null) ? currentItem.uri : "";
	}

	public PlayerState getPlayerState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	/**
	 * @return true while the current track is being prepared
	 */
	public boolean isLoading() {
		return state == PlayerState.Preparing;
	}

	/**
	 * @return true if the current track is a live stream
	 */
	public boolean isStreaming() {
		return (currentItem != null) && (currentItem.source != null) && currentItem.source.isLive();
	}

	/**
	 * @return the position in ms, or -1 when no track is prepared
	 */
	public int getCurrentPosition() {
		if ((player != null) && prepared)
			return player.getCurrentPosition();
		return -1;
	}

	/**
	 * @return the length of the track in ms, or -1 when it is unknown (not prepared, or a stream)
	 */
	public int getDuration() {
		if ((player != null) && prepared) {
			int duration = player.getDuration();
			return (duration > 0) ? duration : -1;
		}
		return -1;
	}

	/**
	 * Seeks the prepared track and broadcasts the new position. While the track is still
	 * preparing, the position is kept and applied once it is prepared. Live streams do not seek.
	 */
	public void seekTo(int position) {
		if ((player == null) || isStreaming())
			return;
		if (prepared) {
			player.seekTo(position);
			broadcastPosition(position);
		} else {
			startPosition = position;
		}
	}

	/**
	 * @param resume false: the next play command starts the chosen track at startPosition, even the
	 *               paused one; true: it resumes the paused track where it was paused
	 */
	public void setResumePlayback(boolean resume) {
		resumePlayback = resume;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * Plays track index of the playlist, or its current track when index is not valid. The track
	 * that is loaded and paused resumes, unless setResumePlayback(false) came before.
	 */
	private void play(int index) {
		boolean resume = resumePlayback;
		resumePlayback = true;
		if ((playlist == null) || (playlist.size() == 0))
			return;
		if (!playlist.isValidIndex(index))
			index = playlist.getCurrentIndex();
		if (!playlist.isValidIndex(index))
			index = 0;
		AudioItem item = playlist.getItem(index);
		if (item == null)
			return;

		if (resume && (player != null) && isLoaded(item)) {
			if (state == PlayerState.Paused) {
				playlist.setCurrentIndex(index);
				if (prepared) {
					player.start();
					setState(PlayerState.Playing);
				} else {
					// onPrepared starts it
					setState(PlayerState.Preparing);
				}
				return;
			}
			if ((state == PlayerState.Playing) || (state == PlayerState.Preparing))
				return;
		}
		startTrack(index);
	}

	// Same URI and title: another screen's list may use the same URI (an asset of its own
	// folder) under another title
	private boolean isLoaded(AudioItem item) {
		return item.isSameAs(currentItem);
	}

	private void pause() {
		if (state == PlayerState.Playing) {
			if ((player != null) && prepared)
				player.pause();
			setState(PlayerState.Paused);
		} else if (state == PlayerState.Preparing) {
			// The player keeps preparing; onPrepared then does not start it.
			setState(PlayerState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlayerState.Stopped);
	}

	/**
	 * Makes index the current track and starts it at startPosition: an asset from the playlist's
	 * asset folder, anything else by its URL.
	 */
	private void startTrack(int index) {
		releasePlayer();
		AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
		if (item == null) {
			setState(PlayerState.Stopped);
			return;
		}
		playlist.setCurrentIndex(index);
		currentItem = item;
		state = PlayerState.Preparing;
		playlist.playerState = state;
		broadcast(new Intent("com.TortaVia.broadcast.TRACK_CHANGED"));
		Intent textIntent = new Intent("com.TortaVia.broadcast.NOW_PLAYING_TEXT_CHANGED");
		textIntent.putExtra("com.TortaVia.extra.NOW_PLAYING_TEXT", getNowPlayingText());
		broadcast(textIntent);
		broadcastState();

		MediaPlayer mp = new MediaPlayer();
		player = mp;
		mp.setAudioAttributes(new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.build());
		mp.setOnPreparedListener(preparedListener);
		mp.setOnCompletionListener(completionListener);
		mp.setOnErrorListener(errorListener);
		try {
			if (item.isAsset()) {
				AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
				try {
					mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					afd.close();
				}
			} else {
				mp.setDataSource(item.uri);
			}
			mp.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail(item);
		}
	}

	private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			if (mp != player)
				return;
			prepared = true;
			if ((startPosition > 0) && !isStreaming())
				mp.seekTo(startPosition);
			startPosition = 0;
			// A pause while preparing leaves it prepared but paused.
			if (state == PlayerState.Preparing) {
				mp.start();
				setState(PlayerState.Playing);
			}
		}
	};

	private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			if (mp != player)
				return;
			if ((playlist == null) || (playlist.size() == 0)) {
				stop();
				return;
			}
			switch (getRepeatMode()) {
			case ONE_TRACK:
				startTrack(playlist.getCurrentIndex());
				break;
			case ALL_TRACKS:
				playlist.advance(Playlist.AddReason.MANUAL);
				startTrack(playlist.getCurrentIndex());
				break;
			default:
				// OFF: stop after the last track of the play order
				if (playlist.hasNext()) {
					playlist.advance(Playlist.AddReason.MANUAL);
					startTrack(playlist.getCurrentIndex());
				} else {
					stop();
				}
				break;
			}
		}
	};

	private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			if (mp == player)
				fail(currentItem);
			// Handled, so onCompletion does not follow
			return true;
		}
	};

	/**
	 * Ends in Stopped and broadcasts ERROR; the state goes first, because the screens clear the
	 * title on Stopped and then show the message.
	 */
	private void fail(AudioItem item) {
		releasePlayer();
		setState(PlayerState.Stopped);
		String name = "";
		if (item != null)
			name = ((item.title != null) && (item.title.length() > 0)) ? item.title : item.uri;
		Intent intent = new Intent("com.TortaVia.broadcast.ERROR");
		intent.putExtra("com.TortaVia.extra.ERROR_MESSAGE", "Unable to play " + name);
		broadcast(intent);
	}

	private void releasePlayer() {
		if (player != null) {
			MediaPlayer mp = player;
			player = null;
			prepared = false;
			mp.release();
		}
	}

	private void setState(PlayerState newState) {
		state = newState;
		if (playlist != null)
			playlist.playerState = newState;
		broadcastState();
	}

	private void broadcastState() {
		Intent intent = new Intent("com.TortaVia.broadcast.STATE_CHANGED");
		intent.putExtra("com.TortaVia.extra.STATE", state.name());
		intent.putExtra("com.TortaVia.extra.PLAYER_TYPE", 0);
		intent.putExtra("com.TortaVia.extra.CURRENT_ITEM", currentItem);
		broadcast(intent);
	}

	private void broadcastPosition(int position) {
		Intent intent = new Intent("com.TortaVia.broadcast.POSITION_CHANGED");
		intent.putExtra("com.TortaVia.extra.SEEK_POSITION", position);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}
}
