package com.TortaVia;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Asks a live stream's SHOUTcast (v1) server for its status page, scheme://host:port/7.html, and
 * reads the line in its body: "current listeners,status,peak,max,unique,bitrate,song title",
 * e.g. "3,1,10,32,2,128,Some Artist - Some Song". Execute it with the stream's URL.
 */
final class MetadataTask extends TrackInfoTask<String, StreamMetadata> {

	/**
	 * Receives the outcome on the UI thread. A lookup that fails calls onError with the stream's
	 * URL and a code (ERROR_STATUS, NO_ANSWER, BAD_PAGE). Then onMetadata(StreamMetadata.empty())
	 * follows, so the dialog opens without stream info, unless the server gave no answer at all
	 * and the task has an onFailure runnable, which then runs instead.
	 */
	interface ResultCallback {
		void onMetadata(StreamMetadata metadata);
		void onError(String url, int code);
	}

	// The server answered with an HTTP error status (e.g. 404 when it has no 7.html).
	static final int ERROR_STATUS = -1;
	// No answer at all: connection refused, unknown host, timeout.
	static final int NO_ANSWER = -2;
	// The address is not an http(s) one, or the page holds no status line.
	static final int BAD_PAGE = -3;

	private static final int TIMEOUT_MS = 10000;
	// The status page is tiny; a longer answer is not one.
	private static final int MAX_PAGE_CHARS = 16384;
	// SHOUTcast v1 sends 7.html only to clients that look like a browser.
	private static final String USER_AGENT = "Mozilla/5.0 (compatible; TortaVia)";

	private final ResultCallback callback;
	private final Runnable onFailure;
	// Set in doInBackground, read in onPostExecute (AsyncTask makes them visible there).
	private String url;
	private int errorCode;

	MetadataTask(final ResultCallback callback) {
		this(callback, null);
	}

	// onFailure runs on the UI thread after onError(url, NO_ANSWER); it may be null.
	MetadataTask(final ResultCallback callback, final Runnable onFailure) {
		this.callback = callback;
		this.onFailure = onFailure;
	}

	@Override
	protected StreamMetadata doInBackground(final String... params) {
		url = params[0];
		HttpURLConnection connection = null;
		try {
			// The status page sits at the root of the stream's server, whatever the stream's path.
			URL streamUrl = new URL(url);
			URL pageUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
			URLConnection urlConnection = pageUrl.openConnection();
			if (!(urlConnection instanceof HttpURLConnection)) {
				errorCode = BAD_PAGE;
				return null;
			}
			connection = (HttpURLConnection) urlConnection;
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setRequestProperty("User-Agent", USER_AGENT);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				errorCode = ERROR_STATUS;
				return null;
			}
			StreamMetadata metadata = parse(readPage(connection.getInputStream()));
			if (metadata == null)
				errorCode = BAD_PAGE;
			return metadata;
		} catch (MalformedURLException e) {
			errorCode = BAD_PAGE;
		} catch (IOException e) {
			errorCode = NO_ANSWER;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		return null;
	}

	@Override
	protected void onPostExecute(final StreamMetadata metadata) {
		if (metadata != null) {
			callback.onMetadata(metadata);
			return;
		}
		callback.onError(url, errorCode);
		if ((errorCode == NO_ANSWER) && (onFailure != null))
			onFailure.run();
		else
			callback.onMetadata(StreamMetadata.empty());
	}

	private static String readPage(final InputStream in) throws IOException {
		StringBuilder page = new StringBuilder();
		Reader reader = new InputStreamReader(in, "UTF-8");
		try {
			char[] buffer = new char[2048];
			int count;
			while ((page.length() < MAX_PAGE_CHARS) && ((count = reader.read(buffer)) != -1))
				page.append(buffer, 0, count);
		} finally {
			reader.close();
		}
		return page.toString();
	}

	// Returns null when the page holds no status line. The song title is everything after the
	// sixth comma, so it may hold commas itself.
	private static StreamMetadata parse(final String page) {
		String text = page;
		String lower = page.toLowerCase(Locale.US);
		int body = lower.indexOf("<body");
		if (body != -1) {
			int start = lower.indexOf('>', body);
			if (start == -1)
				return null;
			int end = lower.indexOf("</body", start);
			text = page.substring(start + 1, (end != -1) ? end : page.length());
		}
		String[] fields = text.trim().split(",", 7);
		if (fields.length < 7)
			return null;
		try {
			return new StreamMetadata(
					Integer.parseInt(fields[0].trim()),
					Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()),
					Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()),
					Integer.parseInt(fields[5].trim()),
					unescape(fields[6].trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	// Some servers escape the title as HTML text.
	private static String unescape(final String text) {
		return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
	}
}
