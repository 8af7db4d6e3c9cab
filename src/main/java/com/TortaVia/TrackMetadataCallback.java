package com.TortaVia;

/**
 * Receives the result of a track metadata lookup.
 */
final class TrackMetadataCallback implements MetadataTask.ResultCallback {
	final Audio303012 owner;
	final AudioItem item;

	TrackMetadataCallback(final Audio303012 _owner, final AudioItem _item){
		owner = _owner;
		item = _item;
	}

	@Override
	public final void onError(final String url, final int errorCode){
		// Only BAD_PAGE and ERROR_STATUS record the URL in lastBadUrl. Every other code is ignored.
		switch (errorCode) {
			case MetadataTask.BAD_PAGE:
			case MetadataTask.ERROR_STATUS:
				owner.lastBadUrl = url;
				break;
			default:
				break;
		}
	}

	@Override
	public final void onMetadata(final StreamMetadata metadata){
		owner.handleTrackMetadata(item, metadata);
	}
}
