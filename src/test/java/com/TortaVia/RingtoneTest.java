/*
 * Drives Audio303013 through its track context menu under Robolectric and checks what setting a
 * ringtone, notification or alarm sound leaves behind. A success leaves a copied file in the
 * matching public folder, a row in MediaStoreRows, the system default URI for that type and a
 * broadcast. setUp mounts shared storage and installs the provider; open grants storage or not and
 * builds the screen; choose, select and answerPermission then act on it, each followed by
 * host.run(). assertNothingSet is the common check for refused requests: no row, no default for
 * any of the three types and no RINGTONE_SET broadcast.
 */
package com.TortaVia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.Adapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Set as ringtone, notification sound or alarm sound, chosen from a track's context menu on
 * Audio303013 (0 bundled tone.wav, 1 remote song.wav, 2 live stream).
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	/**
	 * Action of the success broadcast; broadcast() also requires CATEGORY_DEFAULT, while
	 * assertNothingSet rejects this action with any category.
	 */
	private static final String RINGTONE_SET = "com.TortaVia.SetRingtoneService.RINGTONE_SET";
	/**
	 * Action of the failure broadcast, whose message extra the 404 test reads.
	 */
	private static final String ERROR = "com.TortaVia.SetRingtoneService.ERROR";

	/**
	 * A new one per test, closed in tearDown; its app context is where permissions, broadcasts and
	 * settings are set and inspected.
	 */
	private Host host;
	/**
	 * The provider installed for this test; defaultRow maps a default URI's id onto its rows list.
	 */
	private MediaStoreRows media;
	private Audio303013 screen;
	/**
	 * Only the 404 test sets this, so tearDown stops it only when non-null.
	 */
	private HttpServer notFound;

	@Before
	public void setUp() {
		host = new Host();
		// The device's part: mounted shared storage, and a media store that keeps the rows it gets
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registered under MediaStore.AUTHORITY, so the screen's media-store inserts land in a
		// fresh, empty MediaStoreRows for each test.
		media = Robolectric.setupContentProvider(MediaStoreRows.class, MediaStore.AUTHORITY);
	}

	@After
	public void tearDown() {
		host.close();
		if (notFound != null)
			notFound.stop(0);
	}

	@Test
	public void setAsRingtoneCopiesTheBundledToneAndMakesItTheDefault() throws Exception {
		open(true);
		assertTrue(choose(0, R.string.audio_context_menu_ringtone));

		// The copy keeps the asset's file name, goes to the ringtones folder and must match the
		// bundled asset byte for byte.
		File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "tone.wav");
		assertArrayEquals(asset("tone.wav"), Files.readAllBytes(copy.toPath()));
		// defaultRow fails when no default ringtone URI exists, so this also proves the default
		// was changed.
		ContentValues row = defaultRow(RingtoneManager.TYPE_RINGTONE);
		assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
		assertEquals("Bundled Tone", row.getAsString(MediaStore.MediaColumns.TITLE));
		assertTrue(row.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
		// -1 is only the fallback for a missing extra and can never equal TYPE_RINGTONE.
		assertEquals(RingtoneManager.TYPE_RINGTONE, broadcast(RINGTONE_SET).getIntExtra(
				"com.TortaVia.SetRingtoneService.RINGTONE_TYPE", -1));
	}

	@Test
	public void notificationAndAlarmGoToTheirOwnFolderAndType() throws Exception {
		// Serves the sample files so track 1 can be downloaded; its copy is compared with
		// samples/song.wav.
		host.serveSamples();
		open(true);
		assertTrue(choose(1, R.string.audio_context_menu_notification_sound));
		assertTrue(choose(0, R.string.audio_context_menu_alarm_sound));

		File song = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "song.wav");
		assertArrayEquals(Files.readAllBytes(new File("samples/song.wav").toPath()), Files.readAllBytes(song.toPath()));
		ContentValues notification = defaultRow(RingtoneManager.TYPE_NOTIFICATION);
		assertEquals(song.getAbsolutePath(), notification.getAsString(MediaStore.MediaColumns.DATA));
		assertTrue(notification.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
		// Each row flags only its own type: the notification row is not an alarm, and the alarm
		// row below is not a ringtone.
		assertFalse(notification.getAsBoolean(MediaStore.Audio.Media.IS_ALARM));

		File tone = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "tone.wav");
		ContentValues alarm = defaultRow(RingtoneManager.TYPE_ALARM);
		assertEquals(tone.getAbsolutePath(), alarm.getAsString(MediaStore.MediaColumns.DATA));
		assertTrue(alarm.getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
		assertFalse(alarm.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
		// Setting the notification and alarm sounds leaves the ringtone default unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void liveStreamIsRefusedWithItsToast() throws Exception {
		open(true);
		assertTrue(choose(2, R.string.audio_context_menu_ringtone));
		assertEquals("A live stream cannot be set as the ringtone.", ShadowToast.getTextOfLatestToast());
		assertNothingSet();
	}

	@Test
	public void ringtoneNeedsTelephony() throws Exception {
		// PHONE_TYPE_NONE makes the device report no phone service.
		shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		open(true);
		// The menu no longer offers it, and a ringtone request that still comes is refused
		assertFalse(choose(0, R.string.audio_context_menu_ringtone));
		// Group 1 with item id 0 is the ringtone request for track 0, sent straight to
		// onContextItemSelected because the menu no longer lists it.
		select(1, 0);
		assertEquals("Ringtones cannot be set on a device without phone service.", ShadowToast.getTextOfLatestToast());
		assertNothingSet();
	}

	@Test
	public void unmountedStorageIsRefusedWithItsToast() throws Exception {
		// Overrides the mounted state from setUp before the screen is built.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		open(true);
		assertTrue(choose(0, R.string.audio_context_menu_alarm_sound));
		assertEquals("Unable to set the alarm sound: external storage is not available.",
				ShadowToast.getTextOfLatestToast());
		assertNothingSet();
	}

	@Test
	public void withoutWriteSettingsYesOpensTheSystemScreenAndTheReturnGoesOn() throws Exception {
		// MODE_ERRORED on the WRITE_SETTINGS op makes Settings.System.canWrite false, as the next
		// line checks.
		writeSettings(AppOpsManager.MODE_ERRORED);
		open(true);
		assertFalse(Settings.System.canWrite(host.app));
		assertTrue(choose(0, R.string.audio_context_menu_ringtone));

		android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.write_settings_permission_request),
				((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
		// Accepting the explanation must start the system write-settings screen for this package,
		// with nothing set yet.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run();
		Intent system = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, system.getAction());
		assertEquals(Uri.parse("package:com.TortaVia"), system.getData());
		assertNothingSet();

		// The user allows it on the system screen and comes back
		writeSettings(AppOpsManager.MODE_ALLOWED);
		// Even with RESULT_CANCELED as the code, the ringtone row appears afterwards, so the
		// return path goes on from the now-allowed permission rather than from the result code.
		shadowOf(screen).receiveResult(system, Activity.RESULT_CANCELED, null);
		host.run();
		assertNotNull(defaultRow(RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void storagePermissionIsAskedAndOnlyAGrantSetsTheSound() throws Exception {
		// No storage grant, so choosing a sound must ask for WRITE_EXTERNAL_STORAGE first.
		open(false);
		assertTrue(choose(0, R.string.audio_context_menu_notification_sound));
		assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				shadowOf(screen).getLastRequestedPermission().requestedPermissions);
		// A denial leaves everything unset.
		answerPermission(PackageManager.PERMISSION_DENIED);
		assertNothingSet();

		assertTrue(choose(0, R.string.audio_context_menu_notification_sound));
		// The grant is recorded on the app before the answer arrives, so a permission check in the
		// result handler sees it.
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		answerPermission(PackageManager.PERMISSION_GRANTED);
		assertNotNull(defaultRow(RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void unreadableAudioBroadcastsErrorAndSetsNothing() throws Exception {
		// The remote track's server answers 404
		notFound = HttpServer.create(new InetSocketAddress("localhost", Host.PORT), 0);
		notFound.createContext("/", exchange -> {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		notFound.start();
		open(true);
		assertTrue(choose(1, R.string.audio_context_menu_notification_sound));
		assertTrue(broadcast(ERROR).getStringExtra("com.TortaVia.extra.ERROR_MESSAGE").contains("404"));
		assertNothingSet();
		// No partial copy is left in the notifications folder after the failed download.
		assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "song.wav").exists());
	}

	private void open(boolean storageGranted) {
		// Granted before the screen is built so the permission holds from its first lifecycle
		// step.
		if (storageGranted)
			shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen = Robolectric.buildActivity(Audio303013.class).setup().get();
		host.run();
	}

	/** Long-presses a track's row and picks the menu item with that title; false when it is not offered. */
	private boolean choose(int track, int title) {
		// findViewByPosition only finds laid-out rows, so a track that is not on screen fails the
		// long-click assert.
		RecyclerView rows = screen.findViewById(R.id.recycler);
		assertTrue(rows.getLayoutManager().findViewByPosition(track).performLongClick());
		host.run();
		// The context menu shows as an AlertDialog whose adapter holds MenuItems, matched by title
		// text against the string resource.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		Adapter items = shadowOf(menu).getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (screen.getString(title).equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
				shadowOf(menu).clickOnItem(i);
				host.run();
				return true;
			}
		}
		// Closes the unused menu before reporting that the title was not offered.
		menu.dismiss();
		return false;
	}

	private void select(int group, int track) {
		// The item id is the track position and the group selects the action, as
		// onContextItemSelected reads them.
		RoboMenuItem item = new RoboMenuItem(track);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
		host.run();
	}

	/** The system's permission screen answers the screen's last request. */
	private void answerPermission(int result) {
		// Builds the result intent the platform's permission screen returns, with the requested
		// names and one result code. It is dispatched under Activity's request-permissions key
		// with the screen's own request code, so onRequestPermissionsResult runs.
		String[] permissions = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
		Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { result });
		shadowOf(screen).internalCallDispatchActivityResult("@android:requestPermissions:",
				shadowOf(screen).getLastRequestedPermission().requestCode, Activity.RESULT_OK, answer);
		host.run();
	}

	private void writeSettings(int mode) {
		// Sets the WRITE_SETTINGS app op for this app's uid and package, which
		// Settings.System.canWrite reads.
		shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
	}

	private ContentValues defaultRow(int type) {
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
		assertNotNull(uri);
		// MediaStoreRows ids start at 1, so id 1 is rows.get(0); for example, a URI ending in /2
		// maps to index 1.
		return media.rows.get((int) ContentUris.parseId(uri) - 1);
	}

	private Intent broadcast(String action) {
		// Returns the first matching broadcast in send order, or throws AssertionError naming the
		// action when none was sent.
		for (Intent intent : shadowOf(host.app).getBroadcastIntents())
			if (action.equals(intent.getAction()) && intent.hasCategory(Intent.CATEGORY_DEFAULT))
				return intent;
		throw new AssertionError("no " + action + " broadcast");
	}

	private void assertNothingSet() {
		assertTrue(media.rows.isEmpty());
		// Checks all three default types, since a refused request of one type must not set any
		// other.
		for (int type : new int[] { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM })
			assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
		for (Intent intent : shadowOf(host.app).getBroadcastIntents())
			assertFalse(RINGTONE_SET.equals(intent.getAction()));
	}

	private byte[] asset(String name) throws Exception {
		try (InputStream in = host.app.getAssets().open("Audio303013/playlist_785926_568430_303013/" + name)) {
			// Reads the whole asset in one read sized by available(); the assert fails if that
			// read returns fewer bytes.
			byte[] data = new byte[in.available()];
			assertEquals(data.length, in.read(data));
			return data;
		}
	}

	/** The device's media store: keeps each inserted row, its id is its place in the list. */
	public static final class MediaStoreRows extends ContentProvider {
		/**
		 * Filled only by insert, in call order; the tests read it directly.
		 */
		final List<ContentValues> rows = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Keeps a copy of the values so later changes by the caller leave the row as inserted;
			// the id is the new list size, so ids run 1, 2, 3.
			rows.add(new ContentValues(values));
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			// Only insert is kept; delete and update report zero rows, and query and getType
			// return null.
			return 0;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}
}
