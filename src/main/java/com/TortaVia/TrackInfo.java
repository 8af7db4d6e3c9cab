package com.TortaVia;

import android.media.MediaMetadataRetriever;

/**
 * A track's tags as the info dialog shows them. A tag the file does not have is null.
 */
final class TrackInfo {
	final String artist;
	final String album;
	final String year;

	// Reads the tags of the retriever's data source, which must already be set.
	TrackInfo(final MediaMetadataRetriever retriever) {
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}
}
