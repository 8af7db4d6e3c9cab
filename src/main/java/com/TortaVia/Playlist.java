package com.TortaVia;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A list of tracks with a current track, the repeat and shuffle modes, and the player state it
 * was last seen in. The screens build it from their resource arrays (PlaylistBuilder), the
 * playlist managers expand podcast feeds into it and keep it in a file (PlaylistFile), and
 * AudioService walks it with advance, previous and hasNext.
 */
public class Playlist {

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum PlaylistSource {
		AUTOMATIC
	}

	public enum AddReason {
		MANUAL
	}

	// One Random for every shuffle, re-seeded by seedRandom
	private static final Random random = new Random();

	public final String id;
	public final String title;
	// The asset folder of the bundled tracks: "tone.wav" is opened as folder + "/tone.wav"
	public final String folder;
	// The screen that shows the list
	public final String activityClassName;
	public String author;
	public String artworkUrl;
	public String description;
	public String language;
	public String info;
	public String flags;
	public PlaylistSource source;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	private final List<AudioItem> tracks;
	private int currentIndex;
	// The shuffle play order, order[k] = index of the k-th track to play; null until shuffled
	private int[] order;

	private Playlist(String id, String title, String folder, String activityClassName, List<AudioItem> tracks) {
		this.id = id;
		this.title = title;
		this.folder = folder;
		this.activityClassName = activityClassName;
		this.tracks = Collections.unmodifiableList(new ArrayList<AudioItem>(tracks));
		currentIndex = tracks.isEmpty() ? -1 : 0;
	}

	public int size() {
		return tracks.size();
	}

	public boolean isValidIndex(int index) {
		return (index >= 0) && (index < tracks.size());
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? tracks.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	// -1 when the list is empty
	public int getCurrentIndex() {
		return isValidIndex(currentIndex) ? currentIndex : -1;
	}

	// An invalid index leaves the current track as it is
	public void setCurrentIndex(int index) {
		if (isValidIndex(index))
			currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && (index == currentIndex);
	}

	public String getUri(int index) {
		final AudioItem item = getItem(index);
		return (item != null) ? item.uri : null;
	}

	// The first track with the item's URI and title, or -1
	public int indexOf(AudioItem item) {
		for (int i = 0; i < tracks.size(); i++) {
			if (tracks.get(i).isSameAs(item))
				return i;
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		if (uri != null) {
			for (int i = 0; i < tracks.size(); i++) {
				if (uri.equals(tracks.get(i).uri))
					return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track in play order: the shuffle order in SHUFFLE mode, else the list
	 * order. After the last track it wraps to the first. The reason does not change the move.
	 */
	public void advance(AddReason reason) {
		final int count = tracks.size();
		if (count > 0) {
			final int[] playOrder = getPlayOrder();
			// With no current track, (-1 + 1) starts at the first one
			currentIndex = indexAt(playOrder, (positionOf(playOrder, currentIndex) + 1) % count);
		}
	}

	// Moves to the previous track in play order; before the first it wraps to the last
	public void previous() {
		final int count = tracks.size();
		if (count > 0) {
			final int[] playOrder = getPlayOrder();
			final int position = positionOf(playOrder, currentIndex);
			currentIndex = indexAt(playOrder, (position <= 0) ? count - 1 : position - 1);
		}
	}

	// False when the current track is the last in play order (or the list is empty)
	public boolean hasNext() {
		final int[] playOrder = getPlayOrder();
		return positionOf(playOrder, currentIndex) < tracks.size() - 1;
	}

	/**
	 * Makes a new random play order. The current track stays current and comes first in it, so
	 * every other track plays once before the order wraps.
	 */
	public void shuffle() {
		final int count = tracks.size();
		final int current = getCurrentIndex();
		final List<Integer> others = new ArrayList<Integer>(count);
		for (int i = 0; i < count; i++) {
			if (i != current)
				others.add(i);
		}
		Collections.shuffle(others, random);
		final int[] newOrder = new int[count];
		int position = 0;
		if (current != -1)
			newOrder[position++] = current;
		for (Integer index : others)
			newOrder[position++] = index;
		order = newOrder;
	}

	public static void seedRandom() {
		random.setSeed(System.nanoTime());
	}

	// The shuffle order in SHUFFLE mode (made on first use), null for the list order
	private int[] getPlayOrder() {
		if (shuffleMode != ShuffleMode.SHUFFLE)
			return null;
		if ((order == null) || (order.length != tracks.size()))
			shuffle();
		return order;
	}

	// The place of a track in the play order, -1 for no track
	private int positionOf(int[] playOrder, int index) {
		if (!isValidIndex(index))
			return -1;
		if (playOrder != null) {
			for (int position = 0; position < playOrder.length; position++) {
				if (playOrder[position] == index)
					return position;
			}
		}
		return index;
	}

	private static int indexAt(int[] playOrder, int position) {
		return (playOrder != null) ? playOrder[position] : position;
	}

	/**
	 * Same list: the same id. A reloaded or re-expanded copy still counts, even when the feed
	 * changed its tracks; the id keeps apart two screens whose arrays name the same files.
	 */
	public boolean isSameContent(Playlist playlist) {
		return (playlist != null) && TextUtils.equals(id, playlist.id);
	}

	/**
	 * Same track URIs in the same order of play: the shuffle order in SHUFFLE mode, else the list
	 * order. A list that was just shuffled has the same order only as itself (or a copy of it).
	 */
	public boolean hasSameOrder(Playlist playlist) {
		if ((playlist == null) || (playlist.size() != size()))
			return false;
		final int[] playOrder = getComparedOrder();
		final int[] otherOrder = playlist.getComparedOrder();
		for (int position = 0; position < tracks.size(); position++) {
			if (!TextUtils.equals(getUri(indexAt(playOrder, position)),
					playlist.getUri(indexAt(otherOrder, position))))
				return false;
		}
		return true;
	}

	// Like getPlayOrder, but without shuffling a list that has no order yet
	private int[] getComparedOrder() {
		return ((shuffleMode == ShuffleMode.SHUFFLE) && (order != null) && (order.length == tracks.size()))
				? order : null;
	}

	// The very same list: same id and the same tracks (URI and title) in the same order
	public boolean isEqualTo(Object object) {
		if (object == this)
			return true;
		if (!(object instanceof Playlist))
			return false;
		final Playlist playlist = (Playlist) object;
		if (!TextUtils.equals(id, playlist.id) || (playlist.size() != size()))
			return false;
		for (int i = 0; i < tracks.size(); i++) {
			if (!AudioItem.isSameItem(tracks.get(i), playlist.tracks.get(i)))
				return false;
		}
		return true;
	}

	/**
	 * True when the screen's arrays hold an expandable entry: a "podcast" type with a feed URL
	 * in the files array.
	 */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		final Resources resources = context.getResources();
		final String[] types = resources.getStringArray(typesRes);
		final String[] files = resources.getStringArray(filesRes);
		for (int i = 0; (i < types.length) && (i < files.length); i++) {
			if (isFeedType(types[i]) && !isEmpty(files[i]))
				return true;
		}
		return false;
	}

	private static boolean isFeedType(String type) {
		return (type != null) && "podcast".equalsIgnoreCase(type.trim());
	}

	private static boolean isEmpty(String text) {
		return (text == null) || (text.trim().length() == 0);
	}

	/**
	 * Builds a playlist. The screens fill it from their resource arrays; the playlist managers
	 * expand it on their worker thread, where a "podcast" entry is fetched and each audio item of
	 * the feed becomes a remote track. cancel, isCancelled, isRunning and isPending may be called
	 * from another thread. A feed that cannot be fetched or read makes build return null.
	 */
	public static class PlaylistBuilder {
		private enum BuilderState {
			PENDING, RUNNING, FINISHED
		}

		private static final int TIMEOUT_MS = 15000;

		public String playlistId;
		public String activityClassName;
		public PlaylistSource source;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public String author;
		public String artworkUrl;
		public String description;
		public String language;
		public String info;
		public String flags;

		private final String title;
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();
		private volatile BuilderState state = BuilderState.PENDING;
		private volatile boolean cancelled;
		private volatile boolean failed;

		// The screen's builder: the list takes the screen's title and class
		public PlaylistBuilder(Context context) {
			final CharSequence activityTitle = (context instanceof Activity) ? ((Activity) context).getTitle() : null;
			title = (activityTitle != null) ? activityTitle.toString() : null;
			activityClassName = context.getClass().getName();
		}

		// The managers' builder, for a list expanded again under its id and title
		public PlaylistBuilder(String id, String title) {
			playlistId = id;
			this.title = title;
		}

		/**
		 * The embedded list: one track per entry of the arrays. A "podcast" entry is left out, as
		 * fetching it needs the managers' worker thread (Playlist.isExpandable sends those
		 * screens there).
		 */
		public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			final Resources resources = context.getResources();
			final String[] files = resources.getStringArray(filesRes);
			final String[] titles = resources.getStringArray(titlesRes);
			final String[] descriptions = resources.getStringArray(descriptionsRes);
			final String[] types = resources.getStringArray(typesRes);
			if (cancelled)
				return this;
			state = BuilderState.RUNNING;
			for (int i = 0; (i < files.length) && !cancelled; i++) {
				if (!isFeedType(entry(types, i)))
					addTrack(files[i], entry(titles, i), entry(descriptions, i), entry(types, i));
			}
			state = BuilderState.FINISHED;
			return this;
		}

		/**
		 * The expanded list, on a manager's worker thread: a plain entry becomes one track, a
		 * "podcast" entry is fetched and read as RSS 2.0. A failure is logged and marks the
		 * builder failed, so build returns null and the manager reports ERROR_EXPANDING.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (cancelled)
				return this;
			state = BuilderState.RUNNING;
			try {
				for (int i = 0; (files != null) && (i < files.length) && !cancelled; i++) {
					if (isFeedType(entry(types, i)))
						addFeed(files[i]);
					else
						addTrack(files[i], entry(titles, i), entry(descriptions, i), entry(types, i));
				}
			} catch (IOException | XmlPullParserException | RuntimeException e) {
				if (!cancelled) {
					e.printStackTrace();
					failed = true;
				}
			} finally {
				state = BuilderState.FINISHED;
			}
			return this;
		}

		// The list, or null when the builder was cancelled or a feed failed
		public Playlist build() {
			if (cancelled || failed)
				return null;
			final Playlist playlist = new Playlist(playlistId, title, playlistId, activityClassName, tracks);
			playlist.source = source;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			playlist.author = author;
			playlist.artworkUrl = artworkUrl;
			playlist.description = description;
			playlist.language = language;
			playlist.info = info;
			playlist.flags = flags;
			if (shuffleMode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
			return playlist;
		}

		// Stops addTracks between tracks and while a feed is read
		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		// addTracks is in progress
		public boolean isRunning() {
			return state == BuilderState.RUNNING;
		}

		// Created, addTracks not started yet
		public boolean isPending() {
			return state == BuilderState.PENDING;
		}

		private static String entry(String[] array, int index) {
			return ((array != null) && (index < array.length)) ? array[index] : null;
		}

		// An empty file entry adds nothing
		private void addTrack(String file, String trackTitle, String trackDescription, String type) {
			if (!isEmpty(file)) {
				final String uri = file.trim();
				tracks.add(new AudioItem(uri, trackTitle, trackDescription, AudioItem.TrackSource.fromType(type, uri)));
			}
		}

		private void addFeed(String feedUrl) throws IOException, XmlPullParserException {
			if (isEmpty(feedUrl))
				throw new IOException("No feed URL");
			final URLConnection urlConnection = new URL(feedUrl.trim()).openConnection();
			if (!(urlConnection instanceof HttpURLConnection))
				throw new IOException("Not an HTTP feed: " + feedUrl);
			final HttpURLConnection connection = (HttpURLConnection) urlConnection;
			try {
				connection.setConnectTimeout(TIMEOUT_MS);
				connection.setReadTimeout(TIMEOUT_MS);
				final int responseCode = connection.getResponseCode();
				if (responseCode != HttpURLConnection.HTTP_OK)
					throw new IOException("HTTP " + responseCode + " for " + feedUrl);
				final InputStream input = connection.getInputStream();
				try {
					readFeed(input);
				} finally {
					input.close();
				}
			} finally {
				connection.disconnect();
			}
		}

		/**
		 * Reads an RSS 2.0 channel. Each item with an audio enclosure becomes a remote track;
		 * the channel's author, image, description and language fill the fields still unset.
		 * Cancellation is checked at every parser event.
		 */
		private void readFeed(InputStream input) throws IOException, XmlPullParserException {
			final XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			// Without namespace processing, names keep their prefix, as in "itunes:author"
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(input, null);
			boolean channelFound = false;
			boolean inChannel = false;
			boolean inImage = false;
			boolean inItem = false;
			String itemTitle = null;
			String itemDescription = null;
			String itemUrl = null;
			int event = parser.getEventType();
			while ((event != XmlPullParser.END_DOCUMENT) && !cancelled) {
				final String name = parser.getName();
				if (event == XmlPullParser.START_TAG) {
					if (inItem) {
						if ("title".equals(name)) {
							itemTitle = readText(parser);
						} else if ("description".equals(name)) {
							itemDescription = readText(parser);
						} else if ("enclosure".equals(name) && (itemUrl == null)) {
							final String url = parser.getAttributeValue(null, "url");
							final String type = parser.getAttributeValue(null, "type");
							if (!isEmpty(url) && ((type == null) || type.trim().toLowerCase(Locale.US).startsWith("audio/")))
								itemUrl = url.trim();
						}
					} else if (inImage) {
						if ("url".equals(name)) {
							final String url = readText(parser);
							if (isEmpty(artworkUrl) && !isEmpty(url))
								artworkUrl = url;
						}
					} else if (inChannel) {
						if ("item".equals(name)) {
							inItem = true;
							itemTitle = null;
							itemDescription = null;
							itemUrl = null;
						} else if ("image".equals(name)) {
							inImage = true;
						} else if ("itunes:image".equals(name)) {
							final String url = parser.getAttributeValue(null, "href");
							if (isEmpty(artworkUrl) && !isEmpty(url))
								artworkUrl = url.trim();
						} else if ("itunes:author".equals(name) || "author".equals(name) || "managingEditor".equals(name)) {
							final String text = readText(parser);
							if (isEmpty(author) && !isEmpty(text))
								author = text;
						} else if ("description".equals(name)) {
							final String text = readText(parser);
							if (isEmpty(description) && !isEmpty(text))
								description = text;
						} else if ("language".equals(name)) {
							final String text = readText(parser);
							if (isEmpty(language) && !isEmpty(text))
								language = text;
						}
					} else if ("channel".equals(name)) {
						inChannel = true;
						channelFound = true;
					}
				} else if (event == XmlPullParser.END_TAG) {
					if (inItem) {
						if ("item".equals(name)) {
							inItem = false;
							if (itemUrl != null)
								tracks.add(new AudioItem(itemUrl, itemTitle, itemDescription, AudioItem.TrackSource.REMOTE));
						}
					} else if (inImage) {
						if ("image".equals(name))
							inImage = false;
					} else if ("channel".equals(name)) {
						inChannel = false;
					}
				}
				event = parser.next();
			}
			if (!channelFound && !cancelled)
				throw new IOException("Not an RSS feed: no channel");
		}

		// The text of the element just started, up to its end tag; tags inside it are skipped
		private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
			final StringBuilder text = new StringBuilder();
			int depth = 1;
			while ((depth > 0) && !cancelled) {
				final int event = parser.next();
				if (event == XmlPullParser.TEXT)
					text.append(parser.getText());
				else if (event == XmlPullParser.START_TAG)
					depth++;
				else if (event == XmlPullParser.END_TAG)
					depth--;
				else if (event == XmlPullParser.END_DOCUMENT)
					throw new XmlPullParserException("The feed ends inside an element");
			}
			return text.toString().trim();
		}
	}

	/**
	 * Saves a playlist as JSON to a file in the app's private storage and loads it back. The
	 * managers set state to CANCELLED from the main thread; a load stops at the next block it
	 * reads. A save is never stopped half way, as a file cut short would be broken.
	 */
	public static class PlaylistFile {
		public enum PlaylistFileState {
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		// Moves the state on only from the expected one, so a CANCELLED set meanwhile is kept
		private static final AtomicReferenceFieldUpdater<PlaylistFile, PlaylistFileState> STATE =
				AtomicReferenceFieldUpdater.newUpdater(PlaylistFile.class, PlaylistFileState.class, "state");

		public volatile PlaylistFileState state = PlaylistFileState.PENDING;
		// When the file was written, in ms since the epoch
		public long timestamp;
		private Playlist playlist;

		// For loading
		public PlaylistFile() {
		}

		// For saving
		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file. A missing file throws FileNotFoundException, a broken one an
		 * IOException (the state is then FAILED). A cancelled load returns with nothing read.
		 */
		public void load(Context context, String fileName) throws IOException {
			if (!STATE.compareAndSet(this, PlaylistFileState.PENDING, PlaylistFileState.RUNNING))
				return;
			try {
				final String text = readFile(context, fileName);
				if (text == null)
					return;
				final JSONObject json = new JSONObject(text);
				final Playlist loaded = fromJson(json);
				final long written = json.getLong("timestamp");
				if (STATE.compareAndSet(this, PlaylistFileState.RUNNING, PlaylistFileState.DONE)) {
					playlist = loaded;
					timestamp = written;
				}
			} catch (IOException e) {
				STATE.compareAndSet(this, PlaylistFileState.RUNNING, PlaylistFileState.FAILED);
				throw e;
			} catch (JSONException | IllegalArgumentException e) {
				// IllegalArgumentException: an unknown mode or state name, or a bad file name
				STATE.compareAndSet(this, PlaylistFileState.RUNNING, PlaylistFileState.FAILED);
				throw new IOException("Cannot read the playlist file " + fileName, e);
			}
		}

		// Writes the whole file under a temporary name, then renames it over the old one
		public void save(Context context, String fileName) throws IOException {
			STATE.compareAndSet(this, PlaylistFileState.PENDING, PlaylistFileState.RUNNING);
			try {
				if (playlist == null)
					throw new IOException("No playlist to save");
				final long now = System.currentTimeMillis();
				final String text = toJson(playlist, now).toString();
				final String tempName = fileName + ".tmp";
				final FileOutputStream output = context.openFileOutput(tempName, Context.MODE_PRIVATE);
				try {
					final Writer writer = new OutputStreamWriter(output, "UTF-8");
					writer.write(text);
					writer.flush();
				} finally {
					output.close();
				}
				final File tempFile = context.getFileStreamPath(tempName);
				if (!tempFile.renameTo(context.getFileStreamPath(fileName)))
					throw new IOException("Cannot rename " + tempFile + " to " + fileName);
				timestamp = now;
				STATE.compareAndSet(this, PlaylistFileState.RUNNING, PlaylistFileState.DONE);
			} catch (IOException e) {
				STATE.compareAndSet(this, PlaylistFileState.RUNNING, PlaylistFileState.FAILED);
				throw e;
			} catch (JSONException | IllegalArgumentException e) {
				STATE.compareAndSet(this, PlaylistFileState.RUNNING, PlaylistFileState.FAILED);
				throw new IOException("Cannot write the playlist file " + fileName, e);
			}
		}

		// The loaded list (or the one given to save); the context is not needed, load read it all
		public Playlist getPlaylist(Context context) {
			return playlist;
		}

		public boolean isCancelled() {
			return state == PlaylistFileState.CANCELLED;
		}

		public boolean isFailed() {
			return state == PlaylistFileState.FAILED;
		}

		public boolean isRunning() {
			return state == PlaylistFileState.RUNNING;
		}

		public boolean isPending() {
			return state == PlaylistFileState.PENDING;
		}

		// The file's text, or null when cancelled while reading
		private String readFile(Context context, String fileName) throws IOException {
			final InputStream input = context.openFileInput(fileName);
			try {
				final Reader reader = new InputStreamReader(input, "UTF-8");
				final StringBuilder text = new StringBuilder();
				final char[] buffer = new char[4096];
				int count;
				while ((count = reader.read(buffer)) != -1) {
					if (isCancelled())
						return null;
					text.append(buffer, 0, count);
				}
				return isCancelled() ? null : text.toString();
			} finally {
				input.close();
			}
		}

		private static JSONObject toJson(Playlist playlist, long now) throws JSONException {
			final JSONObject json = new JSONObject();
			// put with a null value leaves the name out
			json.put("timestamp", now);
			json.put("id", playlist.id);
			json.put("title", playlist.title);
			json.put("folder", playlist.folder);
			json.put("activityClassName", playlist.activityClassName);
			json.put("author", playlist.author);
			json.put("artworkUrl", playlist.artworkUrl);
			json.put("description", playlist.description);
			json.put("language", playlist.language);
			json.put("info", playlist.info);
			json.put("flags", playlist.flags);
			json.put("source", nameOf(playlist.source));
			json.put("repeatMode", nameOf(playlist.repeatMode));
			json.put("shuffleMode", nameOf(playlist.shuffleMode));
			json.put("playerState", nameOf(playlist.playerState));
			json.put("currentIndex", playlist.getCurrentIndex());
			if (playlist.order != null) {
				final JSONArray order = new JSONArray();
				for (int index : playlist.order)
					order.put(index);
				json.put("shuffleOrder", order);
			}
			final JSONArray tracks = new JSONArray();
			for (AudioItem item : playlist.tracks) {
				final JSONObject track = new JSONObject();
				track.put("uri", item.uri);
				track.put("title", item.title);
				track.put("description", item.description);
				track.put("artist", item.artist);
				track.put("album", item.album);
				track.put("year", item.year);
				track.put("source", item.source.name());
				tracks.put(track);
			}
			json.put("tracks", tracks);
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			final JSONArray array = json.getJSONArray("tracks");
			final List<AudioItem> tracks = new ArrayList<AudioItem>(array.length());
			for (int i = 0; i < array.length(); i++) {
				final JSONObject track = array.getJSONObject(i);
				final AudioItem item = new AudioItem(track.getString("uri"), stringOf(track, "title"),
						stringOf(track, "description"), AudioItem.TrackSource.valueOf(track.getString("source")));
				item.artist = stringOf(track, "artist");
				item.album = stringOf(track, "album");
				item.year = stringOf(track, "year");
				tracks.add(item);
			}
			final Playlist playlist = new Playlist(stringOf(json, "id"), stringOf(json, "title"),
					stringOf(json, "folder"), stringOf(json, "activityClassName"), tracks);
			playlist.author = stringOf(json, "author");
			playlist.artworkUrl = stringOf(json, "artworkUrl");
			playlist.description = stringOf(json, "description");
			playlist.language = stringOf(json, "language");
			playlist.info = stringOf(json, "info");
			playlist.flags = stringOf(json, "flags");
			final String source = stringOf(json, "source");
			playlist.source = (source != null) ? PlaylistSource.valueOf(source) : null;
			final String repeatMode = stringOf(json, "repeatMode");
			if (repeatMode != null)
				playlist.repeatMode = RepeatMode.valueOf(repeatMode);
			final String shuffleMode = stringOf(json, "shuffleMode");
			if (shuffleMode != null)
				playlist.shuffleMode = ShuffleMode.valueOf(shuffleMode);
			final String playerState = stringOf(json, "playerState");
			if (playerState != null)
				playlist.playerState = AudioService.PlayerState.valueOf(playerState);
			playlist.setCurrentIndex(json.optInt("currentIndex", -1));
			final JSONArray order = json.optJSONArray("shuffleOrder");
			if (order != null)
				playlist.order = readOrder(order, tracks.size());
			return playlist;
		}

		// A shuffle order must name every track index once
		private static int[] readOrder(JSONArray array, int count) throws JSONException {
			if (array.length() != count)
				throw new JSONException("The shuffle order does not fit the tracks");
			final int[] order = new int[count];
			final boolean[] seen = new boolean[count];
			for (int position = 0; position < count; position++) {
				final int index = array.getInt(position);
				if ((index < 0) || (index >= count) || seen[index])
					throw new JSONException("The shuffle order does not fit the tracks");
				seen[index] = true;
				order[position] = index;
			}
			return order;
		}

		private static String nameOf(Enum<?> value) {
			return (value != null) ? value.name() : null;
		}

		private static String stringOf(JSONObject json, String name) throws JSONException {
			return json.isNull(name) ? null : json.getString(name);
		}
	}
}
