package com.TortaVia;

final class TrackInfoCallback implements LoadCallback {
	final Audio303012 owner;
	final AudioItem item;

	TrackInfoCallback(final Audio303012 _owner, final AudioItem _item){
		owner = _owner;
		item = _item;
	}

	@Override
	public final void onLoaded(final TrackInfo trackInfo){
		// The progress dialog closes and the refresh progress stops (unless the playlist is still
		// expanding); the track list is shown again before the info dialog opens.
		owner.removeDialog(Audio303012.GetTrackInfo);
		owner.stopRefreshProgress();

		// Get the title to be shown
		owner.trackInfoTitle = item.title;

		// A null result still opens the track info dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.resetTrackInfoScroll();

		owner.showingTrackInfo = true;
		owner.refreshTrackList();
		owner.showDialog(Audio303012.TrackInfoDialogId);
	}
}
