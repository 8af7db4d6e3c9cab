/*
 * Exercises Audio303013's Track info action on the bundled asset, the remote file and the live
 * stream. Tags come from ShadowMediaMetadataRetriever, keyed by data source, and the stream's
 * status page comes from a local HttpServer on Host.PORT that onPort binds, retrying while the
 * port is busy. Because the lookup runs on background threads, await polls a condition while
 * calling host.run(), and trackInfo waits for a showing dialog that has a title view.
 * ManagedDialogs routes showDialog and removeDialog to Activity's real code, so managed dialogs
 * survive recreation. tearDown resets DataSource's global fd transform along with the host and
 * server.
 */
package com.TortaVia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

/**
 * The context menu's Track info on Audio303013's bundled file, remote file and live stream.
 * The tasks behind it run on AsyncTask's own threads, so each step waits for the dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogs.class)
public class TrackInfoTest {
	/**
	 * Positions in the track list, also used as the menu item ids by menuItem.
	 */
	private static final int ASSET = 0, REMOTE = 1, STREAM = 2;
	private static final String ASSET_PATH = "Audio303013/playlist_785926_568430_303013/tone.wav";

	/**
	 * A new Host per test, since JUnit creates a fresh instance for each test method.
	 */
	private final Host host = new Host();
	private HttpServer server;
	/**
	 * Kept so the rotation test can recreate the same activity.
	 */
	private ActivityController<Audio303013> controller;

	@After
	public void tearDown() {
		host.close();
		if (server != null)
			server.stop(0);
		// Clears the fd transform the bundled test installs so it cannot leak into later tests.
		DataSource.reset();
	}

	@Test
	public void bundledTrackShowsTitleArtistAlbumYearAndDescription() throws Exception {
		// The device's part: an asset's fd is keyed by its offset in the APK.
		DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
		AssetFileDescriptor file = host.app.getAssets().openFd(ASSET_PATH);
		tags("apk@" + file.getStartOffset(), "Tone Artist", "Tone Album", "2019");
		file.close();

		Dialog dialog = trackInfo(start(), ASSET);

		assertEquals("Bundled Tone", text(dialog, R.id.title_text));
		assertEquals("Tone Artist", text(dialog, R.id.artist_text));
		assertEquals("Tone Album", text(dialog, R.id.album_text));
		assertEquals("2019", text(dialog, R.id.year_text));
		assertEquals("A short tone bundled with the app", text(dialog, R.id.description_text));
		// The SHOUTcast view is hidden for a file track.
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void remoteFileShowsItsTags() throws Exception {
		// The remote track's URL on localhost:8642 is the metadata key.
		tags("http://localhost:8642/song.wav", "Song Artist", "Song Album", "2021");

		Dialog dialog = trackInfo(start(), REMOTE);

		assertEquals("Remote Song", text(dialog, R.id.title_text));
		assertEquals("Song Artist", text(dialog, R.id.artist_text));
		assertEquals("Song Album", text(dialog, R.id.album_text));
		assertEquals("2021", text(dialog, R.id.year_text));
		assertEquals("A short song on the sample server", text(dialog, R.id.description_text));
	}

	@Test
	public void liveStreamShowsStatusListenersBitrateAndSongFrom7Html() throws Exception {
		// Waits for the port if another run holds it, then serves the sample status page.
		onPort(host::serveSamples);

		Dialog dialog = trackInfo(start(), STREAM);

		String nl = System.getProperty("line.separator");
		// The song from the status page follows a blank line after the track title; the SHOUTcast
		// view lists status, listeners, peak, max and bitrate, one per line.
		assertEquals("Live Stream" + nl + nl + "Sample Stream - Test Song", text(dialog, R.id.title_text));
		assertEquals("Status: online" + nl + "Current listeners: 3 (2 unique)" + nl + "Peak listeners: 10" + nl
				+ "Max listeners: 32" + nl + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
		assertEquals("A live stream on the sample server", text(dialog, R.id.description_text));
	}

	@Test
	public void streamWithout7HtmlOpensWithoutStreamInfoAndIsNotAskedAgain() throws Exception {
		AtomicInteger asked = serve7Html(404, null, null);
		Audio303013 screen = start();

		Dialog dialog = trackInfo(screen, STREAM);
		assertEquals("Live Stream", text(dialog, R.id.title_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
		dialog.dismiss();
		// One request for the missing page; the second Track info below must not ask again.
		assertEquals(1, asked.get());

		dialog = trackInfo(screen, STREAM);
		assertEquals("Live Stream", text(dialog, R.id.title_text));
		assertEquals(1, asked.get());
	}

	@Test
	public void streamWithServerDownToastsFailure() throws Exception {
		Audio303013 screen = start();
		// Binds and at once closes a socket on the port, so nothing listens there and the lookup
		// fails to connect.
		onPort(() -> new ServerSocket(Host.PORT, 0, InetAddress.getByName("localhost"))).close();

		screen.onContextItemSelected(menuItem(STREAM));
		await(() -> ShadowToast.getTextOfLatestToast() != null);

		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		// The progress dialog must not be left showing after the failure.
		assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void dialogComesBackAfterRotationWithItsText() throws Exception {
		tags("http://localhost:8642/song.wav", "Song Artist", "Song Album", "2021");
		Dialog before = trackInfo(start(), REMOTE);

		controller.recreate();
		host.run();

		Dialog after = ShadowDialog.getLatestDialog();
		// The recreated activity shows a new dialog object, with the same text.
		assertTrue(after != before && after.isShowing());
		assertEquals("Remote Song", text(after, R.id.title_text));
		assertEquals("Song Artist", text(after, R.id.artist_text));
		assertEquals("A short song on the sample server", text(after, R.id.description_text));
	}

	@Test
	public void cancellingTheProgressDialogStopsTheLookup() throws Exception {
		// The stream's server answers with the sample page, but only once the user has cancelled.
		CountDownLatch cancelled = new CountDownLatch(1);
		// The handler holds its answer until the latch is released, so the task is still waiting
		// when the dialog is cancelled.
		serve7Html(200, new String(Files.readAllBytes(new File("samples/7.html").toPath()), "UTF-8"), cancelled);
		Audio303013 screen = start();

		screen.onContextItemSelected(menuItem(STREAM));
		// Read right after the selection, while the task is still running.
		TrackInfoTask<?, ?> task = screen.trackInfoTask;
		ShadowDialog.getLatestDialog().cancel();
		host.run();
		// Lets the server answer only after the cancel, then waits for the task to end.
		cancelled.countDown();
		await(() -> task.getStatus() == AsyncTask.Status.FINISHED);

		assertTrue(task.isCancelled());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// A cancelled lookup shows no failure toast.
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pageWithoutStatusLineCountsAsNoStatusPage() throws Exception {
		AtomicInteger asked = serve7Html(200, "<html><body>Not a SHOUTcast server</body></html>", null);
		Audio303013 screen = start();

		Dialog dialog = trackInfo(screen, STREAM);
		assertEquals("Live Stream", text(dialog, R.id.title_text));
		// Null means the view is hidden or missing.
		assertNull(text(dialog, R.id.shoutcast_text));
		dialog.dismiss();
		trackInfo(screen, STREAM);
		assertEquals(1, asked.get());
	}

	@Test
	public void songTitleKeepsItsCommasAndStatusZeroReadsOffline() throws Exception {
		// A status field of 0 reads as offline, and everything after the sixth comma is the song,
		// with its commas kept and &amp; unescaped.
		serve7Html(200, "<html><body>0,0,5,50,0,64,Tom &amp; Jerry, Live</body></html>", null);

		Dialog dialog = trackInfo(start(), STREAM);

		String nl = System.getProperty("line.separator");
		assertEquals("Live Stream" + nl + nl + "Tom & Jerry, Live", text(dialog, R.id.title_text));
		assertTrue(text(dialog, R.id.shoutcast_text).startsWith("Status: offline" + nl));
	}

	private Audio303013 start() {
		controller = Robolectric.buildActivity(Audio303013.class).setup();
		host.run();
		return controller.get();
	}

	private static void tags(String dataSource, String artist, String album, String year) {
		// Registers each tag under the given data source for any retriever the app creates.
		ShadowMediaMetadataRetriever.addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
		ShadowMediaMetadataRetriever.addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
	}

	// The stream's own server on the stream's port: counts the asks for its status page and
	// answers each with the status and page, after release when one is given.
	private AtomicInteger serve7Html(int status, String page, CountDownLatch release) throws Exception {
		AtomicInteger asked = new AtomicInteger();
		server = onPort(() -> HttpServer.create(new InetSocketAddress("localhost", Host.PORT), 0));
		server.createContext("/7.html", exchange -> {
			// Counted on arrival, before any wait, so a request still held by the latch is counted
			// too.
			asked.incrementAndGet();
			try {
				if (release != null)
					release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			byte[] data = (page != null) ? page.getBytes("UTF-8") : new byte[0];
			// An empty page sends length -1, which HttpExchange treats as no body, while 0 would
			// mean chunked; otherwise the exact byte count is sent.
			exchange.sendResponseHeaders(status, (data.length > 0) ? data.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(data);
			}
		});
		server.start();
		return asked;
	}

	// Binds the stream's port, waiting while other test runs on this machine hold it.
	private static <T> T onPort(Callable<T> bind) throws Exception {
		// Retries every 100 ms; after 601 tries, about 60 seconds, the last BindException is
		// thrown.
		for (int i = 0;; i++) {
			try {
				return bind.call();
			} catch (BindException e) {
				if (i == 600)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	private static RoboMenuItem menuItem(int track) {
		RoboMenuItem item = new RoboMenuItem(track);
		// Group 6 selects Track info; the item id is the track position.
		item.setGroupId(6);
		return item;
	}

	// Chooses Track info in the track's context menu and waits for the info dialog.
	private Dialog trackInfo(Audio303013 screen, int track) throws Exception {
		screen.onContextItemSelected(menuItem(track));
		// Requires a title view, which tells the info dialog from the progress dialog shown first.
		await(() -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
		});
		return ShadowDialog.getLatestDialog();
	}

	private void await(BooleanSupplier done) throws InterruptedException {
		// Checks up to 1000 times, 10 ms apart, about 10 seconds, calling host.run() between
		// checks; the final assert reports a timeout.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			host.run();
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	// The text of a shown view, or null when the dialog has no such view or hides it.
	private static String text(Dialog dialog, int id) {
		// A null dialog or a missing view gives null, and so does a view that is not VISIBLE.
		TextView view = (dialog != null) ? (TextView) dialog.findViewById(id) : null;
		return (view != null && view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
	}

	/**
	 * Android's own showDialog/removeDialog. Robolectric's ShadowActivity keeps managed dialogs in a
	 * map of its own: removeDialog leaves the dialog showing, onPrepareDialog runs only on the first
	 * showDialog, and a rotation does not bring the dialogs back.
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		@ForType(Activity.class)
		interface Real {
			@Direct
			boolean showDialog(int id, Bundle args);

			@Direct
			void removeDialog(int id);
		}

		@Implementation
		@Override
		protected boolean showDialog(int id, Bundle args) {
			return Reflector.reflector(Real.class, realActivity).showDialog(id, args);
		}

		@Implementation
		@Override
		protected void removeDialog(int id) {
			Reflector.reflector(Real.class, realActivity).removeDialog(id);
		}
	}
}
