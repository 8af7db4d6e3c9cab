/*
 * Checks how playlists are fetched, saved and reloaded. A local HTTP server serves the feed that
 * Audio303012 names, and each test drives that screen or its playlist manager, then reads the
 * rows, the service's playlist and the count of feed requests. setUp clears the manager's static
 * current playlist and starts a new FeedServer, so each test begins with no list in memory. Tests
 * that check the saved file clear that list again, and reset the counter, before they reopen the
 * screen. The age tests rewrite the timestamp stored inside the saved JSON, and the controller
 * field holds the last screen opened, which close and the lifecycle steps act on.
 */
package com.TortaVia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Playlists: the expandable screen (Audio303012) fetches its podcast feed, keeps it in a file and
 * refreshes it; the embedded screens build theirs from their arrays and never fetch. Then the
 * file format and the managers' age rule.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * The file Audio303012 saves its list to, in the app's private files directory.
	 */
	private static final String FILE = "Audio303012_playlist.json";
	/**
	 * One day in milliseconds, 86 400 000.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	private Host host;
	private FeedServer feed;
	/**
	 * Set by open(); close() and the age test drive this controller's lifecycle.
	 */
	private ActivityController<Audio303012> controller;

	@Before
	public void setUp() throws Exception {
		// A new process: no list kept in the manager from an earlier test
		Audio303012_PlaylistManager.setCurrentPlaylist(null);
		host = new Host();
		// Every test starts a server on the feed port, and tearDown stops it.
		feed = new FeedServer().start();
	}

	@After
	public void tearDown() {
		// feed is null if setUp failed before the server started.
		if (feed != null)
			feed.stop();
	}

	@Test
	public void expandableScreenShowsTheFeedsItems() throws Exception {
		Activity screen = open();
		assertEquals(list("Episode 1", "Episode 2"), rows(screen));
		// Opening the screen fetches the feed exactly once.
		assertEquals(1, feed.requests.get());
		RecyclerView recycler = screen.findViewById(R.id.recycler);
		assertEquals("The first sample episode.",
				((TextView) recycler.getChildAt(0).findViewById(R.id.track_row_description)).getText().toString());
		Playlist playlist = host.service(AudioService.class).getPlaylist();
		// Feed items are downloadable remote tracks, and the channel's author and artwork reach
		// the playlist.
		assertTrue(playlist.getItem(0).isDownloadable());
		assertEquals("Sample Author", playlist.author);
		assertEquals("http://localhost:8642/artwork.png", playlist.artworkUrl);
	}

	@Test
	public void reopenedScreenShowsTheSavedListWithoutFetching() throws Exception {
		close(open());
		// Closing saved the list; with the feed changed and both the in-memory list and the
		// counter cleared, seeing Episode 3 or any request would show that the file was not used.
		feed.items("Episode 3");
		Audio303012_PlaylistManager.setCurrentPlaylist(null);
		feed.requests.set(0);

		Activity screen = open();
		assertEquals(list("Episode 1", "Episode 2"), rows(screen));
		assertEquals(0, feed.requests.get());
	}

	@Test
	public void refreshFetchesAgainAndFollowsAChangedFeed() throws Exception {
		Activity screen = open();
		feed.items("Episode 3", "Episode 4", "Episode 5");
		shadowOf(screen).clickMenuItem(R.id.refresh);
		// The expanded action view is the refresh progress: it is shown before the fetch completes
		// and collapsed after it.
		assertTrue(refreshItem(screen).isActionViewExpanded());
		host.run();
		assertEquals(list("Episode 3", "Episode 4", "Episode 5"), rows(screen));
		assertEquals(2, feed.requests.get());
		assertFalse(refreshItem(screen).isActionViewExpanded());
	}

	@Test
	public void newListKeepsThePlayingTrack() throws Exception {
		Activity screen = open();
		RecyclerView recycler = screen.findViewById(R.id.recycler);
		// rows() lays the screen out, so getChildAt finds the row views.
		rows(screen);
		recycler.getChildAt(1).performClick();
		host.run();
		AudioService service = host.service(AudioService.class);
		// The same tracks in another order, then a new episode on top
		String[][] feeds = {{"Episode 2", "Episode 1"}, {"Episode 3", "Episode 1", "Episode 2"}};
		int[] playing = {0, 2};
		for (int i = 0; i < feeds.length; i++) {
			feed.items(feeds[i]);
			shadowOf(screen).clickMenuItem(R.id.refresh);
			host.run();

			assertEquals(list(feeds[i]), rows(screen));
			assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
			assertEquals("http://localhost:8642/episode2.wav", service.getCurrentItem().uri);
			assertEquals(playing[i], service.getPlaylist().getCurrentIndex());
			for (int row = 0; row < feeds[i].length; row++)
				assertEquals(row == playing[i] ? View.VISIBLE : View.GONE,
						recycler.getChildAt(row).findViewById(R.id.track_row_indicator).getVisibility());
		}
	}

	@Test
	public void brokenOrUnreachableFeedStopsTheProgressAndLeavesTheScreenUsable() throws Exception {
		Activity screen = open();
		// A page that is no feed, then no server at all
		feed.text = "<html><body>Not found</body></html>";
		// Pass 0 serves HTML and pass 1 stops the server so the connection fails; either way the
		// progress must close and the status must be ERROR_EXPANDING.
		for (int i = 0; i < 2; i++) {
			if (i == 1)
				feed.stop();
			shadowOf(screen).clickMenuItem(R.id.refresh);
			assertTrue(refreshItem(screen).isActionViewExpanded());
			host.run();
			assertFalse(refreshItem(screen).isActionViewExpanded());
			assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio303012_PlaylistManager.getStatus(screen));
		}

		// The old rows stay, and a tap still plays one
		assertEquals(list("Episode 1", "Episode 2"), rows(screen));
		((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
		host.run();
		AudioService service = host.service(AudioService.class);
		assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
		assertEquals("http://localhost:8642/episode2.wav", service.getCurrentItem().uri);
	}

	@Test
	public void embeddedScreensNeverFetch() throws Exception {
		// Audio303013 and Audio303017 show three rows from their arrays, have no refresh item, and
		// start no manager at any lifecycle step.
		for (Class<? extends Activity> type : list(Audio303013.class, Audio303017.class)) {
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
			assertNoManagerStarted();
			assertEquals(3, rows(controller.get()).size());
			assertEquals(null, refreshItem(controller.get()));
			controller.pause().stop();
			assertNoManagerStarted();
			controller.restart().resume();
			assertNoManagerStarted();
			controller.pause().stop().destroy();
			assertNoManagerStarted();
		}
	}

	@Test
	public void listOlderThanADayIsExpandedAgainOnStartAndRestart() throws Exception {
		close(open());
		// A day and an hour is past the one-day limit, so opening the screen fetches again and
		// shows Episode 3.
		setFileAge(host.app, FILE, DAY + 3600 * 1000L);
		feed.items("Episode 3");
		Audio303012_PlaylistManager.setCurrentPlaylist(null);
		feed.requests.set(0);

		Activity screen = open();
		assertEquals(list("Episode 3"), rows(screen));
		assertEquals(1, feed.requests.get());

		// Back to the screen after a day away: the list saved on stop is expanded again
		controller.pause().stop();
		host.run();
		// Aging the file saved on stop makes the restart fetch again, now Episode 4, and the count
		// reaches 2.
		setFileAge(host.app, FILE, DAY + 3600 * 1000L);
		feed.items("Episode 4");
		controller.restart().resume();
		host.run();
		assertEquals(list("Episode 4"), rows(screen));
		assertEquals(2, feed.requests.get());
	}

	@Test
	public void savedPlaylistLoadsBackEqual() throws Exception {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio303013/list", "My list");
		builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		builder.author = "Author";
		Playlist saved = builder.addTracks(new String[] {"tone.wav", "http://localhost/a.wav", "http://localhost/live"},
				new String[] {"Tone", "Song", "Radio"}, new String[] {"One", "Two", "Three"},
				new String[] {"asset", "remote", "stream"}).build();
		// The current index and player state are set after build, so the file must carry them too.
		saved.setCurrentIndex(2);
		saved.playerState = AudioService.PlayerState.Paused;
		Playlist.PlaylistFile saver = new Playlist.PlaylistFile(saved);
		// The timestamp written must fall between this moment and the end of the test.
		long before = System.currentTimeMillis();
		saver.save(host.app, "list.json");

		Playlist.PlaylistFile loader = new Playlist.PlaylistFile();
		loader.load(host.app, "list.json");
		Playlist loaded = loader.getPlaylist(host.app);
		assertTrue(loaded.isEqualTo(saved));
		assertTrue(loaded.hasSameOrder(saved));
		assertEquals("Audio303013/list", loaded.id);
		assertEquals("My list", loaded.title);
		assertEquals("Author", loaded.author);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
		assertEquals(2, loaded.getCurrentIndex());
		assertEquals(AudioService.PlayerState.Paused, loaded.playerState);
		assertEquals("Three", loaded.getItem(2).description);
		assertTrue(loaded.getItem(0).isAsset() && loaded.getItem(1).isDownloadable() && loaded.getItem(2).isStream());
		assertEquals(saver.timestamp, loader.timestamp);
		assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
	}

	@Test
	public void missingOrBrokenFileFailsToLoad() throws Exception {
		Playlist.PlaylistFile missing = new Playlist.PlaylistFile();
		// A missing file raises FileNotFoundException and marks the loader failed.
		try {
			missing.load(host.app, "none.json");
			fail("loaded a missing file");
		} catch (FileNotFoundException e) {
			assertTrue(missing.isFailed());
		}
		// The first text is cut off mid-JSON; the second is complete JSON, with no id and a track
		// whose source is NONE.
		for (String text : list("{\"id\":\"x\",\"tracks\":[{\"uri\":", "{\"timestamp\":1,\"tracks\":[{\"uri\":\"a\",\"source\":\"NONE\"}]}")) {
			try (FileOutputStream out = host.app.openFileOutput("broken.json", 0)) {
				out.write(text.getBytes(StandardCharsets.UTF_8));
			}
			Playlist.PlaylistFile broken = new Playlist.PlaylistFile();
			try {
				broken.load(host.app, "broken.json");
				fail("loaded " + text);
			} catch (FileNotFoundException e) {
				fail("a broken file is not a missing one");
			} catch (IOException e) {
				assertTrue(broken.isFailed());
				assertEquals(null, broken.getPlaylist(host.app));
			}
		}
	}

	@Test
	public void managerLoadsOnlyAFreshFile() throws Exception {
		Playlist playlist = new Playlist.PlaylistBuilder("id", "title")
				.addTracks(new String[] {"http://localhost/a.wav"}, null, null, new String[] {"remote"}).build();
		new Playlist.PlaylistFile(playlist).save(host.app, FILE);
		// {age of the file, max age asked for, status, broadcast}
		Object[][] cases = {
				{3600 * 1000L, DAY, PlaylistStatus.FRESH, "PLAYLIST_LOADED"},
				{DAY + 3600 * 1000L, DAY, PlaylistStatus.STALE, "PLAYLIST_NOT_LOADED"},
				{-3600 * 1000L, DAY, PlaylistStatus.STALE, "PLAYLIST_NOT_LOADED"},
				{10 * DAY, 0L, PlaylistStatus.FRESH, "PLAYLIST_LOADED"},
		};
		// An hour old is within a day; a day and an hour is stale; a timestamp an hour in the
		// future is stale too; and with a max age of 0 even a ten-day-old file loads.
		for (Object[] c : cases) {
			setFileAge(host.app, FILE, (Long) c[0]);
			// Clearing the in-memory list makes the last assertion show whether this load set it.
			Audio303012_PlaylistManager.setCurrentPlaylist(null);
			host.app.startService(new Intent("com.TortaVia.Audio303012.PlaylistManager.action.LOAD", null,
					host.app, Audio303012_PlaylistManager.class)
					.putExtra("com.TortaVia.PlaylistManager.extra.FILENAME", FILE)
					.putExtra("com.TortaVia.PlaylistManager.extra.MAX_AGE_MILLISECS", (Long) c[1]));
			host.run();
			String age = "age " + c[0];
			assertEquals(age, c[2], Audio303012_PlaylistManager.getStatus(host.app));
			// Only the latest broadcast belongs to this case, because earlier ones stay in the
			// shadow's list.
			List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
			assertEquals(age, "com.TortaVia.Audio303012.PlaylistManager.broadcast." + c[3],
					sent.get(sent.size() - 1).getAction());
			assertEquals(age, c[2] == PlaylistStatus.FRESH, Audio303012_PlaylistManager.getCurrentPlaylist() != null);
		}
	}

	// Opens the expandable screen as the launcher does and lets every job it starts finish
	private Activity open() {
		controller = Robolectric.buildActivity(Audio303012.class).setup();
		host.run();
		return controller.get();
	}

	// Leaves the screen: it saves its list on stop
	private void close(Activity screen) {
		// finish() comes first, so the screen is finishing when its pause, stop and destroy
		// callbacks run.
		screen.finish();
		controller.pause().stop().destroy();
		host.run();
	}

	// Fails when a playlist manager was started since the last call
	private void assertNoManagerStarted() {
		// Host.idle() first, so that a service start still queued is counted.
		Host.idle();
		for (Intent intent : shadowOf(host.app).getAllStartedServices())
			assertFalse(intent.toString(), intent.getComponent().getClassName().endsWith("_PlaylistManager"));
		host.run();
	}

	// The titles the screen's rows show
	private static List<String> rows(Activity screen) {
		// Lays out the whole window at 480 by 1600 px so rows exist as child views; the titles
		// come from children, so a row outside that height would be missed.
		View root = screen.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 1600);
		RecyclerView recycler = screen.findViewById(R.id.recycler);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < recycler.getChildCount(); i++)
			titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.track_row_title)).getText().toString());
		return titles;
	}

	// The refresh item of the screen's action bar, or null when it has none
	private static MenuItem refreshItem(Activity screen) {
		// The appcompat action bar is a Toolbar, and its menu is the one the screen inflated.
		Toolbar bar = screen.findViewById(android.support.v7.appcompat.R.id.action_bar);
		return bar.getMenu().findItem(R.id.refresh);
	}

	// Makes the saved file as old as given, as if written that long ago
	private static void setFileAge(android.content.Context context, String name, long age) throws Exception {
		java.io.File file = context.getFileStreamPath(name);
		// Rewrites the timestamp field inside the JSON to now minus age, so a negative age puts it
		// in the future; the file's own modification time is left alone.
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		json.put("timestamp", System.currentTimeMillis() - age);
		Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
	}

	@SafeVarargs
	private static <T> List<T> list(T... items) {
		// A fixed-size list of the arguments, used to compare with assertEquals.
		return java.util.Arrays.asList(items);
	}

	/**
	 * The feed the expandable screen names (http://localhost:8642/feed.xml), served here so the
	 * test can change it, count its fetches and stop it. It starts as samples/feed.xml.
	 */
	private static final class FeedServer {
		/**
		 * Counts fetches of /feed.xml; tests reset it with set(0).
		 */
		final AtomicInteger requests = new AtomicInteger();
		/**
		 * Volatile because the handler reads it on the server's thread while the test thread
		 * replaces it.
		 */
		volatile String text;
		HttpServer server;

		FeedServer start() throws Exception {
			text = new String(Files.readAllBytes(Paths.get("samples/feed.xml")), StandardCharsets.UTF_8);
			// The port is the one in the app's arrays; wait a little if another run still holds it
			for (int tries = 0; server == null; tries++) {
				try {
					server = HttpServer.create(new InetSocketAddress("localhost", Host.PORT), 0);
				} catch (BindException e) {
					if (tries == 150)
						throw e;
					Thread.sleep(200);
				}
			}
			server.createContext("/feed.xml", exchange -> {
				// Each request is counted, then gets the current text with its exact
				// Content-Length.
				requests.incrementAndGet();
				byte[] data = text.getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().add("Content-Type", "application/rss+xml");
				exchange.sendResponseHeaders(200, data.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(data);
				}
			});
			server.start();
			return this;
		}

		// A feed with one audio item per title: "Episode 1" is http://localhost:8642/episode1.wav
		void items(String... titles) {
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Changed</title>");
			for (String title : titles)
				xml.append("<item><title>").append(title).append("</title><enclosure url=\"http://localhost:8642/")
						.append(title.toLowerCase().replace(" ", "")).append(".wav\" type=\"audio/wav\"/></item>");
			text = xml.append("</channel></rss>").toString();
		}

		void stop() {
			// Clearing server makes a second stop do nothing, such as tearDown after a test has
			// already stopped the server.
			if (server != null)
				server.stop(0);
			server = null;
		}
	}
}
