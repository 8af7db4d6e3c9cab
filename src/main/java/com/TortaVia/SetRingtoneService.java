/*
 * Turns one request intent into one system sound. onHandleIntent checks the extras in a fixed
 * order: type, track, live source, then folder. It copies the audio through a .part file that is
 * renamed into place, then replaces any MediaStore row for that path, inserts a new row flagged
 * for the requested type and makes it the default. IntentService runs the requests one at a time
 * on its worker thread, so two copies never interleave. Each failed check calls broadcastError and
 * returns, and RINGTONE_SET is sent only after the new default is set.
 */
package com.TortaVia;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Sets a track as the ringtone, notification sound or alarm sound. The track's audio (a bundled
 * asset in the playlist's folder, or a remote file) is copied to the shared Ringtones,
 * Notifications or Alarms folder, registered in the MediaStore for that use, and made the
 * default of that type. The answer is a RINGTONE_SET broadcast, or ERROR with a message.
 * The screens check the storage and write-settings permissions before they start it.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * A Parcelable AudioItem whose uri is either an asset name, looked up under
	 * EXTRA_AUDIO_FOLDER, or a URL to download.
	 */
	static final String EXTRA_AUDIO_ITEM = "com.TortaVia.SetRingtoneService.AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = "com.TortaVia.SetRingtoneService.AUDIO_FOLDER";
	/**
	 * One of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. Both replies carry it
	 * back, so a receiver can tell which request ended.
	 */
	static final String EXTRA_RINGTONE_TYPE = "com.TortaVia.SetRingtoneService.RINGTONE_TYPE";
	static final String BROADCAST_RINGTONE_SET = "com.TortaVia.SetRingtoneService.RINGTONE_SET";
	static final String BROADCAST_ERROR = "com.TortaVia.SetRingtoneService.ERROR";
	static final String EXTRA_ERROR_MESSAGE = "com.TortaVia.extra.ERROR_MESSAGE";

	/**
	 * In ms: 15 s to connect and 30 s for any single read. Running out throws an IOException,
	 * which ends in the "Unable to copy" error.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Without an intent there is no type to report, so no reply is sent.
		if (intent == null)
			return;
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// The default -1 matches no case in getDirectoryName, so a missing type ends as "Unknown
		// sound type -1".
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);

		String directoryName = getDirectoryName(type);
		if (directoryName == null) {
			broadcastError("Unknown sound type " + type, type);
			return;
		}
		// Checked after the type, so this error carries a type the receiver knows.
		if ((item == null) || (item.uri == null) || (item.uri.length() == 0)) {
			broadcastError("No track to set", type);
			return;
		}
		// A track whose source reports itself live is refused before any folder is made or
		// connection opened.
		if ((item.source != null) && item.source.isLive()) {
			broadcastError("A live stream cannot be set as a sound: " + item.uri, type);
			return;
		}

		File directory = Environment.getExternalStoragePublicDirectory(directoryName);
		// isDirectory goes first because mkdirs returns false for a folder that already exists,
		// which would otherwise read as a failure.
		if ((!directory.isDirectory()) && (!directory.mkdirs())) {
			broadcastError("Unable to create " + directory.getPath(), type);
			return;
		}
		// The name comes from the URI alone, so two tracks with the same last segment share one
		// file and the later copy replaces the earlier.
		String fileName = getFileName(item.uri);
		File file = new File(directory, fileName);

		// The audio is written to a ".part" file first, so a failed copy leaves an earlier copy of
		// the same track as it was.
		File partFile = new File(directory, fileName + ".part");
		// Stays null for assets and for a server type that is not audio; it is then guessed from
		// the file name after the copy.
		String mimeType = null;
		URLConnection connection = null;
		InputStream input = null;
		OutputStream output = null;
		try {
			if (item.isAsset()) {
				// For example, folder "music" and uri "a.mp3" open the asset "music/a.mp3"; a null
				// or empty folder opens the uri as it stands.
				String assetPath = ((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri;
				input = getAssets().open(assetPath);
			} else {
				connection = new URL(item.uri).openConnection();
				connection.setConnectTimeout(CONNECT_TIMEOUT);
				connection.setReadTimeout(READ_TIMEOUT);
				if (connection instanceof HttpURLConnection) {
					// getResponseCode connects and reads the status line. Any status outside 200
					// to 299 stops here, and the finally block still disconnects.
					int code = ((HttpURLConnection) connection).getResponseCode();
					if ((code < 200) || (code > 299)) {
						broadcastError("HTTP " + code + " for " + item.uri, type);
						return;
					}
				}
				String contentType = connection.getContentType();
				if (contentType != null) {
					// For example, "Audio/MPEG; charset=x" becomes "audio/mpeg". A type that is
					// not audio is ignored, not refused, and the body is still copied.
					int semicolon = contentType.indexOf(';');
					if (semicolon >= 0)
						contentType = contentType.substring(0, semicolon);
					contentType = contentType.trim().toLowerCase(Locale.US);
					if (contentType.startsWith("audio/"))
						mimeType = contentType;
				}
				input = connection.getInputStream();
			}
			// Opening the .part file truncates any leftover from an earlier failed copy.
			output = new FileOutputStream(partFile);
			byte[] buffer = new byte[16384];
			int count;
			while ((count = input.read(buffer)) != -1)
				output.write(buffer, 0, count);
			output.close();
			// Cleared only after a clean close, so the finally block deletes the .part file only
			// when the copy stopped part way.
			output = null;
			// The old file is removed first so the rename can take its place; if either step
			// fails, the partial copy is deleted and an error sent.
			if ((file.exists() && !file.delete()) || !partFile.renameTo(file)) {
				partFile.delete();
				broadcastError("Unable to write " + file.getPath(), type);
				return;
			}
		} catch (IOException e) {
			// IOException covers timeouts, unknown hosts and a missing asset.
			partFile.delete();
			broadcastError("Unable to copy " + item.uri + ": " + e.getMessage(), type);
			return;
		} catch (RuntimeException e) {
			// A malformed URL also ends here
			partFile.delete();
			broadcastError("Unable to copy " + item.uri + ": " + e.getMessage(), type);
			return;
		} finally {
			// Runs on every exit from the try, including the early HTTP return, so the streams are
			// closed and the connection is released.
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
				}
				partFile.delete();
			}
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
				}
			}
			if (connection instanceof HttpURLConnection)
				((HttpURLConnection) connection).disconnect();
		}

		// An asset never sets mimeType, so for "song.mp3" the extension decides; see
		// guessMimeType.
		if (mimeType == null)
			mimeType = guessMimeType(fileName);
		// An empty or missing title falls back to the file name, so the row always has one.
		String title = ((item.title != null) && (item.title.length() > 0)) ? item.title : fileName;
		String path = file.getAbsolutePath();

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		// Exactly one of the three flags is true, matching the requested type, and IS_MUSIC marks
		// the file as not music.
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		try {
			// A row left from an earlier copy of the same file is replaced
			Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
			// getContentUriForPath picks the internal or external audio table from the path; the
			// delete matches only rows whose DATA is exactly this path.
			getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
			Uri soundUri = getContentResolver().insert(contentUri, values);
			// insert gives null when the provider adds no row, and then no default is changed.
			if (soundUri == null) {
				broadcastError("Unable to add " + path + " to the media store", type);
				return;
			}
			// Points the system default for this type at the new row's content URI.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
		} catch (RuntimeException e) {
			// For example a SecurityException without the write-settings permission
			broadcastError("Unable to set " + path + ": " + e.getMessage(), type);
			return;
		}

		// Sent only when every step succeeded; it carries the type but not the file or URI.
		Intent reply = new Intent(BROADCAST_RINGTONE_SET);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA_RINGTONE_TYPE, type);
		sendBroadcast(reply);
	}

	// The shared folder for a RingtoneManager type, or null for another type
	private static String getDirectoryName(int type) {
		// Also the guard for the type extra: anything but these three constants gives null.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return Environment.DIRECTORY_RINGTONES;
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return null;
		}
	}

	// The last path segment of the track's URI, with only safe characters
	private static String getFileName(String uri) {
		String name = Uri.parse(uri).getLastPathSegment();
		if ((name == null) || (name.length() == 0))
			name = "sound";
		// Every other character becomes '_', so the example above becomes "Song_One.mp3"; a URI
		// with no path segment gives "sound".
		return name.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	private static String guessMimeType(String fileName) {
		String mimeType = null;
		// The text after the last dot, lower-cased, is looked up first, so "Song.MP3" gives "mp3".
		// A name without a dot, such as "sound", goes straight to the second lookup.
		int dot = fileName.lastIndexOf('.');
		if (dot >= 0)
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase(Locale.US));
		if (mimeType == null)
			mimeType = URLConnection.guessContentTypeFromName(fileName);
		return (mimeType != null) ? mimeType : "audio/*";
	}

	private void broadcastError(String message, int type) {
		Intent intent = new Intent(BROADCAST_ERROR);
		// Both replies are built the same way and differ only in action and the message extra.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(EXTRA_RINGTONE_TYPE, type);
		sendBroadcast(intent);
	}

}
