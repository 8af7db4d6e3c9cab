package com.TortaVia;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags (artist, album, year) of a remote audio file. Execute it with the file's URL.
 */
final class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {
	private final LoadCallback callback;

	StreamInfoTask(final LoadCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(final String... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The overload with headers takes a network URL; the one without reads a local path.
			retriever.setDataSource(params[0], new HashMap<String, String>());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			// Unreachable, or not a media file the retriever can read
			return null;
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				// release declares IOException from API 33; nothing is left to free.
			}
		}
	}

	@Override
	protected void onPostExecute(final TrackInfo info) {
		callback.onLoaded(info);
	}
}
