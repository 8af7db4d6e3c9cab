package com.TortaVia;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags (artist, album, year) of a bundled asset file. Execute it with the file's
 * AssetFileDescriptor; the task closes it.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
	private final LoadCallback callback;

	AssetInfoTask(final LoadCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(final AssetFileDescriptor... params) {
		AssetFileDescriptor file = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// An asset is a slice of the APK, so the offset and length are needed too.
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			// Not a media file the retriever can read
			return null;
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				// release declares IOException from API 33; nothing is left to free.
			}
			try {
				file.close();
			} catch (IOException e) {
				// Already closed
			}
		}
	}

	@Override
	protected void onPostExecute(final TrackInfo info) {
		callback.onLoaded(info);
	}
}
