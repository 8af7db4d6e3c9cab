package com.TortaVia;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. It is Parcelable (and not Serializable), so it travels whole in intent
 * extras and in a saved instance state.
 */
public class AudioItem implements Parcelable {

	/**
	 * Where a track comes from, named in the R.array.*_track_types arrays by the tokens "asset",
	 * "remote" and "stream".
	 */
	public enum TrackSource {
		// A bundled file in the playlist's asset folder
		ASSET,
		// An audio file on a server; it can be downloaded
		REMOTE,
		// A live stream
		STREAM;

		public boolean isLive() {
			return this == STREAM;
		}

		/**
		 * The source for a track-type token. An unknown token is judged by the URI: one with a
		 * scheme ("http://...") is a remote file, anything else a bundled asset.
		 */
		static TrackSource fromType(String type, String uri) {
			final String token = (type != null) ? type.trim().toLowerCase(Locale.US) : "";
			if ("asset".equals(token))
				return ASSET;
			if ("remote".equals(token))
				return REMOTE;
			if ("stream".equals(token))
				return STREAM;
			return ((uri != null) && uri.contains("://")) ? REMOTE : ASSET;
		}
	}

	// The one placeholder item; its null URI makes it match no item, itself included
	private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackSource.ASSET);

	public final String uri;
	public final String title;
	public final String description;
	public final TrackSource source;
	public String artist;
	public String album;
	public String year;

	AudioItem(String uri, String title, String description, TrackSource source) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	private AudioItem(Parcel in) {
		uri = in.readString();
		title = in.readString();
		description = in.readString();
		source = TrackSource.valueOf(in.readString());
		artist = in.readString();
		album = in.readString();
		year = in.readString();
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * True when the URI belongs in share text: for live streams and remote files, which a
	 * listener can open from the link. A bundled asset's URI is a file name inside the app, so it
	 * is left out.
	 */
	public boolean isStream() {
		return source != TrackSource.ASSET;
	}

	public boolean isAsset() {
		return source == TrackSource.ASSET;
	}

	// A remote file, not a live stream
	public boolean isDownloadable() {
		return source == TrackSource.REMOTE;
	}

	// Same URI and title; an item without a URI matches nothing
	public boolean isSameAs(AudioItem item) {
		return (item != null) && (uri != null) && uri.equals(item.uri) && TextUtils.equals(title, item.title);
	}

	public static boolean isSameItem(AudioItem a, AudioItem b) {
		return (a != null) && a.isSameAs(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(source.name());
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
