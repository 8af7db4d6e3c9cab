package com.TortaVia;

/**
 * A live stream's status as its SHOUTcast server reports it on /7.html (see MetadataTask).
 */
final class StreamMetadata {
	// The one "no stream info" value. The screens compare with it by identity.
	private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	// 0 = the stream source is offline, anything else = online
	final int status;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	// kbps
	final int bitrate;
	private final String title;

	// The arguments come in the order of the status line on /7.html.
	StreamMetadata(final int currentListeners, final int status, final int peakListeners,
			final int maxListeners, final int uniqueListeners, final int bitrate, final String title) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.title = (title != null) ? title : "";
	}

	static StreamMetadata empty() {
		return EMPTY;
	}

	// The song title now playing; "" when the server names none, never null.
	String getTitle() {
		return title;
	}
}
