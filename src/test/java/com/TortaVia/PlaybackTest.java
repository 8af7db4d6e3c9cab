/*
 * Drives the playback screens end to end under Robolectric. Each test opens a screen through an
 * ActivityController, taps rows or buttons, advances the main looper clock, then checks both the
 * AudioService state and what the views show. The action helpers (open, click, elapse, tapRow) end
 * with host.run(), so work started by a click or a tick has settled before an assertion reads the
 * service or the layout. The Host field is the state the helpers share: it hands out the running
 * service and is closed after each test. Row lookups force a measure and layout first, because
 * RecyclerView binds no view holders until it has been laid out.
 */
package com.TortaVia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the playlist as a user does: rows, player controls, options and context menus of the
 * screens, with AudioService playing through the MediaPlayer shadow (every track lasts 10 s).
 * Audio303013 holds "Bundled Tone" (asset), "Remote Song" (remote) and "Live Stream" (stream).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private final Host host = new Host();

	@After
	public void tearDown() {
		host.close();
	}

	/**
	 * Row 1 of Audio303013 is "Remote Song": the service must pick it, and the screen must show
	 * its title, mark row 1 and show pause instead of play.
	 */
	@Test
	public void tappingTheSecondRowPlaysItShowsItsTitleAndPause() {
		Activity screen = open(Audio303013.class).get();
		tapRow(screen, 1);
		assertTrue(service().isPlaying());
		assertEquals("Remote Song", service().getCurrentItem().title);
		assertPlaying(screen, "Remote Song", 1);
	}

	@Test
	public void tappingTheSecondRowPlaysItOnAudio303017() {
		Activity screen = open(Audio303017.class).get();
		tapRow(screen, 1);
		assertTrue(service().isPlaying());
		assertEquals("Song", service().getCurrentItem().title);
		assertPlaying(screen, "Song", 1);
	}

	@Test
	public void tappingTheSecondRowPlaysItOnTheExpandedAudio303012() throws Exception {
		// The sample server has to be up before the screen opens, because the asserted track lies
		// on localhost:8642 and the screen builds its two rows from what is served there.
		serveSamples();
		Activity screen = open(Audio303012.class).get();
		assertEquals(2, rows(screen).getAdapter().getItemCount());
		tapRow(screen, 1);
		assertTrue(service().isPlaying());
		assertEquals("http://localhost:8642/episode2.wav", service().getCurrentItem().uri);
		assertPlaying(screen, "Episode 2", 1);
	}

	@Test
	public void pauseShowsPlayAndBlinksTheTimeUntilPlayResumes() {
		Activity screen = open(Audio303013.class).get();
		tapRow(screen, 1);
		// Three seconds of play give a non-zero position, which the later check of at least 3000
		// ms relies on to show that play resumed rather than restarted.
		elapse(3000);
		click(screen, R.id.pause);
		assertTrue(service().isPaused());
		assertButtons(screen, false);
		// While paused, the current time blinks: over the four half-second ticks it is seen both
		// hidden and shown.
		assertTrue(timeVisibility(screen).contains(View.INVISIBLE));
		assertTrue(timeVisibility(screen).contains(View.VISIBLE));

		click(screen, R.id.play);
		assertTrue(service().isPlaying());
		assertTrue(service().getCurrentPosition() >= 3000);
		assertButtons(screen, true);
		// Once playing again, the time stays shown for the whole two seconds sampled.
		assertFalse(timeVisibility(screen).contains(View.INVISIBLE));
	}

	@Test
	public void seekBarFollowsThePositionAndDraggingSeeks() {
		Activity screen = open(Audio303013.class).get();
		tapRow(screen, 1);
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		// Each shadowed track lasts 10 s, so the bar's maximum is 10000 ms and the total reads
		// 0:10.
		assertEquals(10000, seekBar.getMax());
		assertEquals("0:10", text(screen, R.id.time_total));
		elapse(2000);
		// After 2000 ms the test demands only a lower bound of 1000 ms from the bar, not the full
		// 2000.
		assertTrue(seekBar.getProgress() >= 1000);
		assertEquals(TimeFormat.format(service().getCurrentPosition()), text(screen, R.id.time_current));

		// Calls the listener directly with fromUser true, as a drag would; Host.idle() lets the
		// seek land, and 7000 ms shows as 0:07.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
		Host.idle();
		assertTrue(service().getCurrentPosition() >= 7000);
		assertEquals("0:07", text(screen, R.id.time_current));
	}

	@Test
	public void nextAndPreviousMoveTheTrackThroughTheService() {
		Activity screen = open(Audio303013.class).get();
		tapRow(screen, 0);
		// From row 0, next gives row 1; the two prevs go from 1 to 0 and then wrap from the first
		// track to the last, row 2, with repeat still off.
		click(screen, R.id.next);
		assertEquals("Remote Song", service().getCurrentItem().title);
		assertPlaying(screen, "Remote Song", 1);
		click(screen, R.id.prev);
		click(screen, R.id.prev);
		assertEquals("Live Stream", service().getCurrentItem().title);
		assertPlaying(screen, "Live Stream", 2);
	}

	@Test
	public void nextAndPreviousMoveTheListWhileTheServicePlaysAnotherScreensList() {
		// Audio303017 starts the service on its own list and is then destroyed, so the service is
		// still playing that list when Audio303013 opens.
		ActivityController<Audio303017> other = open(Audio303017.class);
		tapRow(other.get(), 0);
		other.pause().stop().destroy();
		Activity screen = open(Audio303013.class).get();
		// The new screen marks its row 0 even though the service plays the other screen's list.
		assertEquals(0, currentRow(screen));

		click(screen, R.id.next);
		assertEquals(1, currentRow(screen));
		click(screen, R.id.prev);
		click(screen, R.id.prev);
		assertEquals(2, currentRow(screen));
		// Moving through this screen's rows leaves the service on "Tone", still playing.
		assertEquals("Tone", service().getCurrentItem().title);
		assertTrue(service().isPlaying());
	}

	@Test
	public void repeatOnePlaysTheTrackAgainAtItsEnd() {
		Activity screen = open(Audio303013.class).get();
		// One click on the repeat button selects repeat one track.
		click(screen, R.id.indicator_repeat);
		tapRow(screen, 1);
		// 10100 ms passes the 10 s end of the track; repeat-one starts it again, so the position
		// is back under one second.
		elapse(10100);
		assertTrue(service().isPlaying());
		assertEquals("Remote Song", service().getCurrentItem().title);
		assertTrue(service().getCurrentPosition() < 1000);
	}

	@Test
	public void repeatAllWrapsFromTheLastTrackToTheFirst() {
		Activity screen = open(Audio303013.class).get();
		// Two clicks reach repeat-all; from the last row, the end of the track wraps to row 0.
		click(screen, R.id.indicator_repeat);
		click(screen, R.id.indicator_repeat);
		tapRow(screen, 2);
		elapse(10100);
		assertTrue(service().isPlaying());
		assertPlaying(screen, "Bundled Tone", 0);
	}

	@Test
	public void repeatOffStopsAfterTheLastTrack() {
		Activity screen = open(Audio303013.class).get();
		tapRow(screen, 1);
		// Starting at row 1, the first 10.1 s carries play on to row 2; the second 10.1 s ends the
		// last track, and with repeat off the service stops and the time resets to 0:00.
		elapse(10100);
		assertPlaying(screen, "Live Stream", 2);
		elapse(10100);
		assertTrue(service().isStopped());
		assertButtons(screen, false);
		assertEquals("0:00", text(screen, R.id.time_current));
	}

	@Test
	public void withShuffleOnNextGoesByTheShuffledOrder() throws Exception {
		Activity screen = open(Audio303013.class).get();
		// shuffleOn fixes the shuffled order as 0, 2, 1, so next from row 0 goes to 2 and then to
		// 1, and prev goes back to 2.
		shuffleOn(screen);
		tapRow(screen, 0);
		click(screen, R.id.next);
		assertPlaying(screen, "Live Stream", 2);
		click(screen, R.id.next);
		assertPlaying(screen, "Remote Song", 1);
		click(screen, R.id.prev);
		assertEquals("Live Stream", service().getCurrentItem().title);
	}

	@Test
	public void shuffleAndRepeatButtonsToggleWithToastAndIconAndAreRemembered() {
		// A mode button counts as on when its color filter equals the play button's; the modes set
		// here must survive destroying the screen and opening a new one.
		ActivityController<Audio303013> controller = open(Audio303013.class);
		Activity screen = controller.get();
		assertNotEquals(tint(screen, R.id.play), tint(screen, R.id.indicator_shuffle));
		click(screen, R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(tint(screen, R.id.play), tint(screen, R.id.indicator_shuffle));
		// Repeat cycles off, one track, all tracks, off; each step has its own toast and icon.
		click(screen, R.id.indicator_repeat);
		assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(screen, R.id.indicator_repeat));
		click(screen, R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_black_24dp, icon(screen, R.id.indicator_repeat));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
		controller.pause().stop().destroy();

		// The reopened screen reads the modes back from the service, so repeat shows as on and
		// shuffle is still SHUFFLE.
		screen = open(Audio303013.class).get();
		assertEquals(tint(screen, R.id.play), tint(screen, R.id.indicator_repeat));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
		click(screen, R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		assertNotEquals(tint(screen, R.id.play), tint(screen, R.id.indicator_repeat));
		click(screen, R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertNotEquals(tint(screen, R.id.play), tint(screen, R.id.indicator_shuffle));
	}

	@Test
	public void optionsMenuShowsAndSetsShuffleAndRepeat() {
		Activity screen = open(Audio303013.class).get();
		// A new menu is built for each check, so its checked items reflect the modes at that
		// moment.
		Menu menu = optionsMenu(screen);
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());

		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		menu = optionsMenu(screen);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(screen, R.id.indicator_repeat));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
	}

	@Test
	public void stopShowsZeroTimeAndPlay() {
		Activity screen = open(Audio303013.class).get();
		tapRow(screen, 1);
		elapse(3500);
		// 3500 ms shows as 0:03, so the display drops the partial second.
		assertEquals("0:03", text(screen, R.id.time_current));
		shadowOf(screen).clickMenuItem(R.id.stop);
		// clickMenuItem does not go through click(), so the host is run here by hand.
		host.run();
		assertTrue(service().isStopped());
		assertEquals("0:00", text(screen, R.id.time_current));
		assertButtons(screen, false);
	}

	@Test
	public void shareSendsListeningToWhatPlaysOrTheChosenTrack() {
		Activity screen = open(Audio303013.class).get();
		shadowOf(screen).clickMenuItem(R.id.share);
		// With nothing played yet, the share names the first track, Bundled Tone, and adds no URI;
		// the remote and stream tracks below add theirs.
		assertEquals("Listening to Bundled Tone", sharedText(screen));

		tapRow(screen, 1);
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Remote Song http://localhost:8642/song.wav", sharedText(screen));

		// A context item with id 2 in group 4 shares row 2, Live Stream, and not the playing
		// track.
		RoboMenuItem share = new RoboMenuItem(2);
		share.setGroupId(4);
		screen.onContextItemSelected(share);
		assertEquals("Listening to Live Stream http://localhost:8642/stream", sharedText(screen));
	}

	@Test
	public void rotationKeepsTheTrackTheModesAndThePausedPosition() {
		ActivityController<Audio303013> controller = open(Audio303013.class);
		click(controller.get(), R.id.indicator_repeat);
		tapRow(controller.get(), 1);
		elapse(3000);
		click(controller.get(), R.id.pause);

		// recreate rebuilds the activity as a rotation does; the track, marked row, paused
		// buttons, repeat icon and blinking time must all come back.
		controller.recreate();
		host.run();
		Activity screen = controller.get();
		assertEquals("Remote Song", text(screen, R.id.track_title));
		assertEquals(1, currentRow(screen));
		assertButtons(screen, false);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(screen, R.id.indicator_repeat));
		assertTrue(timeVisibility(screen).contains(View.INVISIBLE));

		click(screen, R.id.play);
		assertPlaying(screen, "Remote Song", 1);
		// Play continues from the paused position, not from zero.
		assertTrue(service().getCurrentPosition() >= 3000);
	}

	@Test
	public void playResumesAfterLeavingAndComingBackOnAudio303012AndAudio303017() throws Exception {
		serveSamples();
		// The same leave-and-return cycle runs for both screens, and the failure message names the
		// screen that failed.
		for (Class<? extends Activity> type : Arrays.asList(Audio303012.class, Audio303017.class)) {
			ActivityController<? extends Activity> controller = open(type);
			tapRow(controller.get(), 1);
			elapse(3000);
			click(controller.get(), R.id.pause);
			// Stopping and then restarting the controller while paused mirrors leaving the screen
			// and coming back to it.
			controller.pause().stop();
			host.run();
			controller.restart().resume();
			host.run();
			click(controller.get(), R.id.play);
			assertButtons(controller.get(), true);
			assertTrue(type.getSimpleName(), service().getCurrentPosition() >= 3000);
			controller.pause().stop().destroy();
		}
	}

	// Rules the jobs rest on

	@Test
	public void tappingThePausedRowStartsItAgainFromTheBeginning() {
		Activity screen = open(Audio303013.class).get();
		tapRow(screen, 1);
		elapse(3000);
		click(screen, R.id.pause);
		tapRow(screen, 1);
		assertTrue(service().isPlaying());
		// Tapping the paused row does not resume it: the position drops under one second, so the
		// track starts over.
		assertTrue(service().getCurrentPosition() < 1000);
	}

	@Test
	public void playAfterAnotherScreenPausedStartsThisScreensTrack() {
		// The other screen leaves the service paused on its own track; Play on this screen must
		// start this screen's row 0 instead of resuming that track.
		ActivityController<Audio303017> other = open(Audio303017.class);
		tapRow(other.get(), 0);
		click(other.get(), R.id.pause);
		other.pause().stop().destroy();
		Activity screen = open(Audio303013.class).get();
		assertButtons(screen, false);
		click(screen, R.id.play);
		assertEquals("Bundled Tone", service().getCurrentItem().title);
		assertPlaying(screen, "Bundled Tone", 0);
	}

	@Test
	public void aTrackThatCannotPlayStopsAndShowsTheError() {
		// Makes the MediaPlayer shadow throw IOException when the Remote Song URI is set as a data
		// source, so tapping row 1 cannot start it.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8642/song.wav"),
				new IOException("unreachable"));
		Activity screen = open(Audio303013.class).get();
		tapRow(screen, 1);
		assertTrue(service().isStopped());
		assertButtons(screen, false);
		assertEquals("Unable to play Remote Song", text(screen, R.id.track_title));
	}

	@Test
	public void repeatOffWithShuffleStopsAfterTheLastTrackOfTheShuffledOrder() throws Exception {
		// With the order fixed at 0, 2, 1 and repeat off, the track ends go from row 0 to 2 and
		// from 2 to 1, and after row 1 the service stops, although row 2 comes later in the list.
		Activity screen = open(Audio303013.class).get();
		shuffleOn(screen);
		tapRow(screen, 0);
		elapse(10100);
		assertEquals(2, currentRow(screen));
		elapse(10100);
		assertEquals(1, currentRow(screen));
		assertTrue(service().isPlaying());
		elapse(10100);
		assertTrue(service().isStopped());
	}

	// Helpers

	private <T extends Activity> ActivityController<T> open(Class<T> type) {
		// setup() runs create, start, postCreate, resume and visible; host.run() then lets
		// whatever those steps started finish.
		ActivityController<T> controller = Robolectric.buildActivity(type).setup();
		host.run();
		return controller;
	}

	private AudioService service() {
		return host.service(AudioService.class);
	}

	private void click(Activity screen, int id) {
		// performClick returns false when the view has no click listener, so the assertion fails
		// on a button that is not wired.
		assertTrue(screen.findViewById(id).performClick());
		host.run();
	}

	/** Lets the player run for ms, as the clock goes on. */
	private void elapse(long ms) {
		// Advances the main looper's clock by ms and runs every task due in that span; for
		// example, 10100 ms carries a 10 s track past its end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		host.run();
	}

	private static RecyclerView rows(Activity screen) {
		// Lays the list out at 480 by 800 px, because a RecyclerView binds no view holders before
		// layout and findViewHolderForAdapterPosition would return null.
		RecyclerView rows = screen.findViewById(R.id.recycler);
		rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		rows.layout(0, 0, 480, 800);
		return rows;
	}

	private void tapRow(Activity screen, int index) {
		// Throws NullPointerException if the row did not fit in the 800 px of layout.
		assertTrue(rows(screen).findViewHolderForAdapterPosition(index).itemView.performClick());
		host.run();
	}

	/** The row that shows the current-track marker. */
	private static int currentRow(Activity screen) {
		RecyclerView rows = rows(screen);
		// The result stays -1 when no row shows the marker, and the assertion fails as soon as a
		// second row shows it.
		int current = -1;
		for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
			View marker = rows.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.track_row_indicator);
			if (marker.getVisibility() == View.VISIBLE) {
				assertEquals("one marked row", -1, current);
				current = i;
			}
		}
		return current;
	}

	/**
	 * Playing means that the title, the marked row and the pause button all agree.
	 */
	private void assertPlaying(Activity screen, String title, int row) {
		assertEquals(title, text(screen, R.id.track_title));
		assertEquals(row, currentRow(screen));
		assertButtons(screen, true);
	}

	private static void assertButtons(Activity screen, boolean pauseShows) {
		// Play and pause exclude each other, and the hidden one is GONE, not INVISIBLE.
		assertEquals(pauseShows ? View.VISIBLE : View.GONE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(pauseShows ? View.GONE : View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The current time's visibility at each of the next four half-second ticks. */
	private List<Integer> timeVisibility(Activity screen) {
		List<Integer> seen = new ArrayList<>();
		// Four ticks cover 2 s; callers look only at which visibilities occur, not at their order.
		for (int i = 0; i < 4; i++) {
			elapse(500);
			seen.add(screen.findViewById(R.id.time_current).getVisibility());
		}
		return seen;
	}

	private static Object tint(Activity screen, int id) {
		// Returns the ColorFilter, which is compared with equals; the tests treat a filter equal
		// to the play button's as the on state.
		return ((ImageView) screen.findViewById(id)).getColorFilter();
	}

	private static int icon(Activity screen, int id) {
		// Returns the resource id the drawable was created from, so the tests compare icons by
		// resource rather than by pixels.
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static Menu optionsMenu(Activity screen) {
		// A fresh MenuBuilder is filled by the activity's own create and prepare callbacks, as the
		// framework does before showing the menu.
		MenuBuilder menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	private String sharedText(Activity screen) {
		// Runs pending work first, then takes the next started activity; each call consumes one
		// intent, so successive shares are read in order.
		host.run();
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertNotNull(sent);
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}

	/** Turns shuffle on, again and again until the play order is 0, 2, 1 (not the list order). */
	private void shuffleOn(Activity screen) throws ReflectiveOperationException {
		// Reads the private play order of the service's playlist by reflection.
		Field order = Playlist.class.getDeclaredField("order");
		order.setAccessible(true);
		click(screen, R.id.indicator_shuffle);
		// Each pair of toggles turns shuffle off and on again, which draws a new order; the loop
		// ends once the second entry is 2.
		while (((int[]) order.get(service().getPlaylist()))[1] != 2) {
			click(screen, R.id.indicator_shuffle);
			click(screen, R.id.indicator_shuffle);
		}
	}

	/** Serves the samples; another run on this machine may hold the port for a while. */
	private void serveSamples() throws Exception {
		// Tries up to 121 times, one second apart, and rethrows the BindException from the last
		// attempt.
		for (int attempt = 0; ; attempt++) {
			try {
				host.serveSamples();
				return;
			} catch (BindException e) {
				if (attempt == 120)
					throw e;
				Thread.sleep(1000);
			}
		}
	}
}
