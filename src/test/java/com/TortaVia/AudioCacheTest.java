/*
 * Runs each test against the one AudioCacheService instance that Host both binds and feeds started
 * intents to, so the object under test is the same service the screens bind. setUp starts an HTTP
 * server on a free port with a real audio file and a web page named like a .wav. command sends one
 * start intent and lets Host deliver it at once, so most checks read the service and the recorded
 * broadcasts right after. The last group drives an AudioCacheMap alone: unknown URLs, listener
 * calls, free paths and a parcel round trip.
 */
package com.TortaVia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;

import com.TortaVia.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The audio cache through AudioCacheService's start commands, against files served on localhost,
 * and the state rules of its map.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Prefixes that command and the checks complete with an action name, as in ACTION +
	 * "DOWNLOAD".
	 */
	private static final String ACTION = "com.TortaVia.AudioCache.action.";
	private static final String BROADCAST = "com.TortaVia.AudioCache.broadcast.";
	private static final String FROM_URI = "com.TortaVia.extra.FROM_URI";
	private static final String FILENAME = "com.TortaVia.extra.FILENAME";

	private Host host;
	private AudioCacheService service;
	private HttpServer server;
	/**
	 * Counted on the server's handler threads, hence atomic; it shows whether the service really
	 * fetched the song.
	 */
	private final AtomicInteger songRequests = new AtomicInteger();
	private byte[] song;
	private String songUrl;
	private String pageUrl;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		service = host.service(AudioCacheService.class);
		// Read relative to the working folder, so the tests must run from the folder that holds
		// samples/.
		song = Files.readAllBytes(new File("samples/song.wav").toPath());
		// Our own server on a free localhost port: an audio file and a web page
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/song.wav", exchange -> {
			songRequests.incrementAndGet();
			reply(exchange, "audio/wav", song);
		});
		// A .wav name that answers with an HTML page, so only the content type shows it is not
		// audio.
		server.createContext("/page.wav", exchange ->
				reply(exchange, "text/html; charset=utf-8", "<html><body>Not here</body></html>".getBytes("UTF-8")));
		server.start();
		String base = "http://localhost:" + server.getAddress().getPort();
		songUrl = base + "/song.wav";
		pageUrl = base + "/page.wav";
	}

	private static void reply(HttpExchange exchange, String type, byte[] data)
			throws IOException {
		exchange.getResponseHeaders().add("Content-Type", type);
		// Sending the exact length sets Content-Length, and closing the body stream ends the
		// response.
		exchange.sendResponseHeaders(200, data.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(data);
		}
		exchange.close();
	}

	@After
	public void tearDown() {
		// stop(0) shuts down without waiting; host.close also stops the sample server when a test
		// started one.
		server.stop(0);
		host.close();
	}

	private void command(String action, String extra, String value) {
		// The explicit component lets Robolectric record the start; Host.run then hands it to the
		// same object the test holds in service.
		Intent intent = new Intent(ACTION + action, null, host.app, AudioCacheService.class);
		if (extra != null)
			intent.putExtra(extra, value);
		host.app.startService(intent);
		// Returns only after every started intent has been handled and the main looper is idle.
		host.run();
	}

	/**
	 * Robolectric records every broadcast sent in the test in order, so list positions give the
	 * order of sending.
	 */
	private List<String> broadcasts() {
		List<String> actions = new ArrayList<String>();
		for (Intent intent : shadowOf(host.app).getBroadcastIntents())
			actions.add(intent.getAction());
		return actions;
	}

	/**
	 * The latest broadcast with the action, or null when none was sent; the loop never stops
	 * early, so later ones win.
	 */
	private Intent lastBroadcast(String action) {
		Intent found = null;
		for (Intent intent : shadowOf(host.app).getBroadcastIntents())
			if (action.equals(intent.getAction()))
				found = intent;
		return found;
	}

	/** Idles the main looper until the condition holds (background AsyncTasks), at most 10 s. */
	private static void await(Callable<Boolean> condition) throws Exception {
		// Polls every 10 ms and idles the main looper each round, so results posted from
		// background threads get delivered; after 10 s the assertion fails.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			Host.idle();
		}
	}

	@Test
	public void downloadStoresFileAndEndsDownloaded() throws Exception {
		command("DOWNLOAD", FROM_URI, songUrl);

		// The download has finished by the time command returns, so the file is read straight
		// away.
		String path = service.getItemPath(songUrl);
		assertTrue(path.startsWith(service.getCacheDirectory()));
		assertArrayEquals(song, Files.readAllBytes(new File(path).toPath()));
		assertEquals(CacheState.DOWNLOADED, service.getItemStatus(songUrl));
		assertTrue(service.isCached(songUrl));
		List<String> actions = broadcasts();
		assertTrue(actions.contains(BROADCAST + "DOWNLOADING"));
		// indexOf finds the first of each, so DOWNLOADING must come before any DOWNLOADED.
		assertTrue(actions.indexOf(BROADCAST + "DOWNLOADING") < actions.indexOf(BROADCAST + "DOWNLOADED"));
		Intent done = lastBroadcast(BROADCAST + "DOWNLOADED");
		assertEquals(songUrl, done.getStringExtra(FROM_URI));
		assertEquals(path, done.getStringExtra("com.TortaVia.extra.TO_PATH"));
		// STATUS_CHANGE carries the state by its enum name.
		assertEquals("DOWNLOADED", lastBroadcast(BROADCAST + "STATUS_CHANGE").getStringExtra("com.TortaVia.extra.STATUS"));
	}

	@Test
	public void secondDownloadAnswersAlreadyInCacheWithoutFetching() {
		command("DOWNLOAD", FROM_URI, songUrl);
		assertEquals(1, songRequests.get());

		command("DOWNLOAD", FROM_URI, songUrl);

		// Still one request: the second DOWNLOAD is answered from the stored file, and the item
		// moves to READY rather than staying DOWNLOADED.
		assertEquals(1, songRequests.get());
		Intent answer = lastBroadcast(BROADCAST + "ALREADY_IN_CACHE");
		assertEquals(service.getItemPath(songUrl), answer.getStringExtra("com.TortaVia.extra.TO_PATH"));
		assertEquals(CacheState.READY, service.getItemStatus(songUrl));
		assertTrue(service.isCached(songUrl));
	}

	@Test
	public void htmlPageEndsInErrorAndStoresNothing() {
		command("DOWNLOAD", FROM_URI, pageUrl);

		// The server answers text/html, so the service refuses the body and leaves neither the
		// final file nor a .part file.
		assertEquals(CacheState.ERROR, service.getItemStatus(pageUrl));
		assertFalse(service.isCached(pageUrl));
		String path = service.getItemPath(pageUrl);
		assertFalse(new File(path).exists());
		assertFalse(new File(path + ".part").exists());
		Intent error = lastBroadcast(BROADCAST + "ERROR");
		assertEquals(pageUrl, error.getStringExtra("com.TortaVia.extra.FILE"));
		assertTrue(error.getStringExtra("com.TortaVia.extra.ERROR_MESSAGE").contains("text/html"));
	}

	@Test
	public void deleteRemovesFileAndLeavesItemReady() throws Exception {
		command("DOWNLOAD", FROM_URI, songUrl);
		final File file = new File(service.getItemPath(songUrl));
		assertTrue(file.exists());

		command("DELETE", FROM_URI, songUrl);
		// FileDeleter works on a background thread and reports on the main looper
		await(() -> lastBroadcast(BROADCAST + "DELETED") != null);

		// After the delete the item stays in the map as READY with isCached false; it is not
		// removed.
		assertFalse(file.exists());
		assertEquals(CacheState.READY, service.getItemStatus(songUrl));
		assertFalse(service.isCached(songUrl));
		assertEquals(file.getPath(), lastBroadcast(BROADCAST + "DELETED").getStringExtra("com.TortaVia.extra.TO_PATH"));
	}

	@Test
	public void saveThenLoadInNewServiceGivesBackSameItems() {
		command("DOWNLOAD", FROM_URI, songUrl);
		// The page URL gets a QUEUED item without any download, so the saved file holds one
		// downloaded item and one bare item.
		service.setItemProgress(songUrl, 4200);
		service.setItemStatus(pageUrl, CacheState.QUEUED);
		command("SAVE_CACHE", FILENAME, "test_cache.dat");
		assertEquals("test_cache.dat", lastBroadcast(BROADCAST + "SAVED").getStringExtra(FILENAME));

		// Built outside Host, so it starts with an empty map and its start command is called
		// directly.
		AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
		assertFalse(fresh.containsItem(songUrl));
		fresh.onStartCommand(new Intent(ACTION + "LOAD_CACHE").putExtra(FILENAME, "test_cache.dat"), 0, 1);
		// Idles the looper so the LOADED broadcast is delivered.
		host.run();

		assertEquals("test_cache.dat", lastBroadcast(BROADCAST + "LOADED").getStringExtra(FILENAME));
		// Every saved field is compared for both items, so a field that the file format drops
		// fails here.
		for (String url : new String[] { songUrl, pageUrl }) {
			CacheItem saved = service.getItem(url);
			CacheItem loaded = fresh.getItem(url);
			assertEquals(saved.state, loaded.state);
			assertEquals(saved.path, loaded.path);
			assertEquals(saved.downloaded, loaded.downloaded);
			assertEquals(saved.progress, loaded.progress);
		}
		assertEquals(4200, fresh.getItem(songUrl).progress);
		assertTrue(fresh.isCached(songUrl));
	}

	@Test
	public void screensLoadTheirCacheFileAndSyncIt() throws Exception {
		// Audio303012's playlist is the sample feed
		host.serveSamples();
		// Each screen's remote track, remembered as downloaded to a file that is gone
		Object[][] screens = { { Audio303012.class, "http://localhost:8642/episode1.wav" },
				{ Audio303013.class, "http://localhost:8642/song.wav" },
				{ Audio303017.class, "http://localhost:8642/song.wav" } };
		// The same bound service serves every screen; each screen has its own cache file, so the
		// latest LOADED names the current screen's file.
		for (Object[] screen : screens) {
			Class<? extends Activity> type = ((Class<?>) screen[0]).asSubclass(Activity.class);
			final String remote = (String) screen[1];
			String fileName = type.getSimpleName() + "_cache.dat";
			// The stored item claims a finished download at gone.wav, which is never created.
			AudioCacheMap stored = new AudioCacheMap();
			stored.setItemPath(remote, new File(stored.getCacheDirectory(), "gone.wav").getPath());
			stored.setItemDownloaded(remote, true);
			stored.setItemStatusWithProgress(remote, 1234, CacheState.READY);
			// Host does not keep AudioCacheSaver, so run builds one for this intent and it writes
			// the file.
			host.app.startService(new Intent(host.app, AudioCacheSaver.class)
					.putExtra(FILENAME, fileName).putExtra("com.TortaVia.extra.AUDIO_CACHE", stored));
			host.run();
			assertTrue(host.app.getFileStreamPath(fileName).exists());

			// setup creates, starts and resumes the screen, which binds the cache service and has
			// it load the screen's file.
			ActivityController<? extends Activity> c = Robolectric.buildActivity(type).setup();
			host.run();

			// The bound cache service has loaded the screen's file
			assertEquals(fileName, lastBroadcast(BROADCAST + "LOADED").getStringExtra(FILENAME));
			assertEquals(1234, service.getItem(remote).progress);
			// The sync task that starts on each connection finds the file gone
			c.pause().stop();
			// Starting again binds again, which starts another sync.
			c.start().resume();
			host.run();
			// The sync runs in the background, so the test waits until it clears the downloaded
			// flag.
			await(() -> !service.getItem(remote).downloaded);
			// Destroyed before the next screen so that its binding ends.
			c.pause().stop().destroy();
		}
	}

	@Test
	public void mapKnowsNothingOfAnUnknownUrl() {
		AudioCacheMap map = new AudioCacheMap();
		String url = "http://localhost/unknown.wav";

		// An unknown URL yields the shared empty item itself, not a new one.
		assertSame(CacheItem.empty(), map.getItem(url));
		assertFalse(map.isCached(url));
		assertEquals(CacheState.NONE, map.getItemStatus(url));
		// An item that was never given a path has neither a path nor a file name.
		assertNull(map.getItemPath(url));
		assertNull(map.getItemFileName(url));
		// Reading does not create the item
		assertFalse(map.containsItem(url));
	}

	@Test
	public void mapTellsListenerOfEachStatusChange() {
		AudioCacheMap map = new AudioCacheMap();
		final List<String> told = new ArrayList<String>();
		map.setListener(new CacheInfo.Listener() {
			@Override
			public void onStatusChanged(String url, CacheState status) {
				told.add(url + " " + status);
			}
		});
		String url = "http://localhost/a.wav";

		// Seven calls give three notifications, because only a change of state is told. The
		// repeated QUEUED, the progress and downloaded setters and a second DOWNLOADING with new
		// progress stay silent, and null is told as NONE.
		map.setItemStatus(url, CacheState.QUEUED);
		map.setItemStatus(url, CacheState.QUEUED);
		map.setItemProgress(url, 10);
		map.setItemDownloaded(url, true);
		map.setItemStatusWithProgress(url, 20, CacheState.DOWNLOADING);
		map.setItemStatusWithProgress(url, 30, CacheState.DOWNLOADING);
		map.setItemStatus(url, null);

		assertEquals(3, told.size());
		assertEquals(url + " QUEUED", told.get(0));
		assertEquals(url + " DOWNLOADING", told.get(1));
		assertEquals(url + " NONE", told.get(2));
		assertEquals(30, map.getItem(url).progress);
		// The progress from the last DOWNLOADING call is kept, and isCached stays true with the
		// state NONE because the downloaded flag was set.
		assertTrue(map.isCached(url));
	}

	@Test
	public void mapCreatesFreePathsInItsCacheDirectory() throws Exception {
		AudioCacheMap map = new AudioCacheMap();
		File directory = new File(map.getCacheDirectory());
		directory.mkdirs();
		// The space becomes '_' and the query is dropped, giving my_song.wav.
		String url = "http://localhost/music/my song.wav?x=1";

		assertEquals(new File(directory, "my_song.wav").getPath(), map.createItemPath(url));
		assertTrue(new File(directory, "my_song.wav").createNewFile());
		// A file already on disk makes the map add _1 before the extension.
		assertEquals(new File(directory, "my_song_1.wav").getPath(), map.createItemPath(url));
		// Another item's path is taken; the item's own path is free for it
		map.setItemPath("http://localhost/other/my_song.wav", new File(directory, "my_song_1.wav").getPath());
		// my_song_1.wav now belongs to another item, so _2 is next.
		assertEquals(new File(directory, "my_song_2.wav").getPath(), map.createItemPath(url));
		map.setItemPath(url, new File(directory, "my_song_2.wav").getPath());
		// The item's own path counts as free for it, so it keeps _2.
		assertEquals(new File(directory, "my_song_2.wav").getPath(), map.createItemPath(url));
		assertEquals("my_song_2.wav", map.getItemFileName(url));
		// A URL with no path segment gets the name audio, with no extension.
		assertEquals(new File(directory, "audio").getPath(), map.createItemPath("http://localhost/"));
	}

	@Test
	public void mapParcelRoundTripKeepsItemsInOrder() throws Exception {
		AudioCacheMap map = new AudioCacheMap();
		// b is added before a; the JSON check at the end shows the copy keeps that order.
		map.setItemStatusWithProgress("http://localhost/b.wav", 5, CacheState.PAUSED);
		map.setItemPath("http://localhost/b.wav", "/cache/b.wav");
		map.setItemDownloaded("http://localhost/b.wav", true);
		map.setItemStatus("http://localhost/a.wav", CacheState.ERROR);

		Parcel parcel = Parcel.obtain();
		map.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
		parcel.recycle();

		CacheItem b = copy.getItem("http://localhost/b.wav");
		assertEquals(CacheState.PAUSED, b.state);
		assertEquals(5, b.progress);
		assertEquals("/cache/b.wav", b.path);
		assertTrue(b.downloaded);
		CacheItem a = copy.getItem("http://localhost/a.wav");
		assertEquals(CacheState.ERROR, a.state);
		// A path that was never set comes back as an empty string, not null.
		assertEquals("", a.path);
		assertFalse(a.downloaded);
		assertEquals("http://localhost/b.wav", copy.toJson().getJSONArray("items").getJSONObject(0).getString("url"));
	}
}
