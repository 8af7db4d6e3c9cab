package com.TortaVia;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Downloads one remote file per start request, in order, for AudioCacheService. The file is
 * written to TO_PATH + ".part" and renamed to TO_PATH when complete. A response typed with one of
 * the UNACCEPTABLE_MIME_TYPES is refused and nothing is stored. An existing TO_PATH is replaced
 * only with OVERWRITE; otherwise the request ends in ERROR and the file stays.
 *
 * The CANCEL action (with FROM_URI) stops a running or waiting download of that URI. It is seen
 * in onStartCommand, on the main thread, since the worker thread is busy with the download.
 */
public class FileDownloader extends IntentService {

	static final String ACTION_CANCEL = "com.TortaVia.FileDownloader.action.CANCEL";
	static final String BROADCAST_DOWNLOADING = "com.TortaVia.FileDownloader.broadcast.DOWNLOADING";
	static final String BROADCAST_DOWNLOADED = "com.TortaVia.FileDownloader.broadcast.DOWNLOADED";
	static final String BROADCAST_CANCELLED = "com.TortaVia.FileDownloader.broadcast.CANCELLED";
	static final String BROADCAST_ERROR = "com.TortaVia.FileDownloader.broadcast.ERROR";
	static final String EXTRA_FROM_URI = "com.TortaVia.extra.FROM_URI";
	static final String EXTRA_TO_PATH = "com.TortaVia.extra.TO_PATH";
	static final String EXTRA_ACCEPT_HEADER = "com.TortaVia.extra.ACCEPT_HEADER";
	static final String EXTRA_AUTOPLAY = "com.TortaVia.extra.AUTOPLAY";
	static final String EXTRA_OVERWRITE = "com.TortaVia.extra.OVERWRITE";
	static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.TortaVia.extra.UNACCEPTABLE_MIME_TYPES";
	static final String EXTRA_ERROR_MESSAGE = "com.TortaVia.extra.ERROR_MESSAGE";

	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	// Download requests started but not finished yet, by URI (a count, as a URI may be queued
	// twice), and the URIs asked to cancel. Both are used from the main and the worker thread.
	private final Map<String, Integer> pendingUris = new HashMap<String, Integer>();
	private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String uri = intent.getStringExtra(EXTRA_FROM_URI);
			if (uri != null) {
				synchronized (pendingUris) {
					if (ACTION_CANCEL.equals(intent.getAction())) {
						// Only a download that is running or waiting can be cancelled, so a late
						// cancel does not stop a later download of the same URI.
						if (pendingUris.containsKey(uri))
							cancelledUris.add(uri);
					} else {
						Integer count = pendingUris.get(uri);
						pendingUris.put(uri, (count != null) ? count + 1 : 1);
					}
				}
			}
		}
		// Cancel requests are queued too (and ignored in onHandleIntent), so that the service
		// stops once its last request has been handled.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ((intent == null) || ACTION_CANCEL.equals(intent.getAction()))
			return;
		String uri = intent.getStringExtra(EXTRA_FROM_URI);
		try {
			download(intent, uri);
		} finally {
			if (uri != null) {
				synchronized (pendingUris) {
					Integer count = pendingUris.get(uri);
					if ((count == null) || (count <= 1))
						pendingUris.remove(uri);
					else
						pendingUris.put(uri, count - 1);
					cancelledUris.remove(uri);
				}
			}
		}
	}

	private void download(Intent intent, String uri) {
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
		ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);

		if ((uri == null) || (uri.length() == 0)) {
			broadcastError(uri, "No URI to download");
			return;
		}
		if ((toPath == null) || (toPath.length() == 0)) {
			broadcastError(uri, "No path to download " + uri + " to");
			return;
		}
		if (cancelledUris.contains(uri)) {
			broadcastCancelled(uri);
			return;
		}
		File target = new File(toPath);
		if (target.exists() && !overwrite) {
			broadcastError(uri, "File already exists: " + toPath);
			return;
		}

		File partFile = new File(toPath + ".part");
		URLConnection connection = null;
		InputStream input = null;
		OutputStream output = null;
		try {
			connection = new URL(uri).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			if ((acceptHeader != null) && (acceptHeader.length() > 0))
				connection.setRequestProperty("Accept", acceptHeader);
			if (connection instanceof HttpURLConnection) {
				int code = ((HttpURLConnection) connection).getResponseCode();
				if ((code < 200) || (code > 299)) {
					broadcastError(uri, "HTTP " + code + " for " + uri);
					return;
				}
			}
			String mimeType = getMimeType(connection.getContentType());
			if ((unacceptableTypes != null) && (mimeType.length() > 0)) {
				for (String type : unacceptableTypes) {
					if ((type != null) && mimeType.equals(type.trim().toLowerCase(Locale.US))) {
						broadcastError(uri, "Unacceptable content type " + mimeType + " for " + uri);
						return;
					}
				}
			}
			if (cancelledUris.contains(uri)) {
				broadcastCancelled(uri);
				return;
			}

			File directory = partFile.getParentFile();
			if (directory != null)
				directory.mkdirs();
			input = connection.getInputStream();
			output = new FileOutputStream(partFile);
			broadcastDownloading(uri, toPath);
			byte[] buffer = new byte[16384];
			int count;
			while ((count = input.read(buffer)) != -1) {
				if (cancelledUris.contains(uri)) {
					output.close();
					output = null;
					partFile.delete();
					broadcastCancelled(uri);
					return;
				}
				output.write(buffer, 0, count);
			}
			output.close();
			output = null;

			if (cancelledUris.contains(uri)) {
				partFile.delete();
				broadcastCancelled(uri);
				return;
			}
			if (target.exists() && !overwrite) {
				partFile.delete();
				broadcastError(uri, "File already exists: " + toPath);
				return;
			}
			if (target.exists())
				target.delete();
			if (!partFile.renameTo(target)) {
				partFile.delete();
				broadcastError(uri, "Unable to write " + toPath);
				return;
			}
			broadcastDownloaded(uri, toPath, autoPlay);
		} catch (IOException e) {
			partFile.delete();
			if (cancelledUris.contains(uri))
				broadcastCancelled(uri);
			else
				broadcastError(uri, "Unable to download " + uri + ": " + e.getMessage());
		} catch (RuntimeException e) {
			// A malformed URI or a refused request (SecurityException) also ends in ERROR
			partFile.delete();
			broadcastError(uri, "Unable to download " + uri + ": " + e.getMessage());
		} finally {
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
	}

	// The content type without its parameters, in lower case; empty when unknown.
	private static String getMimeType(String contentType) {
		if (contentType == null)
			return "";
		int semicolon = contentType.indexOf(';');
		if (semicolon >= 0)
			contentType = contentType.substring(0, semicolon);
		return contentType.trim().toLowerCase(Locale.US);
	}

	private Intent newBroadcast(String action, String uri) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, uri);
		return intent;
	}

	private void broadcastDownloading(String uri, String toPath) {
		Intent intent = newBroadcast(BROADCAST_DOWNLOADING, uri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		sendBroadcast(intent);
	}

	private void broadcastDownloaded(String uri, String toPath, boolean autoPlay) {
		Intent intent = newBroadcast(BROADCAST_DOWNLOADED, uri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
		sendBroadcast(intent);
	}

	private void broadcastCancelled(String uri) {
		sendBroadcast(newBroadcast(BROADCAST_CANCELLED, uri));
	}

	private void broadcastError(String uri, String message) {
		Intent intent = newBroadcast(BROADCAST_ERROR, uri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		sendBroadcast(intent);
	}

}
