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
	public final void onError(final String url, final int resultCode){
		// Only codes -3 and -1 record the URL in lastBadHtml. Every other code is ignored.
		switch (resultCode) {
			case -3:
			case -1:
				owner.lastBadHtml = url;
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
