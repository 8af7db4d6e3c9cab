package com.TortaVia;

final class Audio303013_TrackInfoCallback implements LoadCallback {

    Audio303013_TrackInfoCallback(Audio303013 that, AudioItem audioItem) {
    	this.owner = that;
    	this.item = audioItem;
    }

    @Override
    public final void onLoaded(TrackInfo info) {
        owner.removeDialog(Audio303013.GET_TRACK_INFO);
	    Audio303013.stopRefreshProgress(owner);
	    owner.trackInfoTitle = item.title;
	    // A null TrackInfo still opens the TRACK_INFO dialog, with artist, album and year blanked so
	    // values from an earlier track never show.
	    if (info != null) {
	    	owner.trackInfoArtist = info.artist;
	    	owner.trackInfoAlbum = info.album;
	    	owner.trackInfoYear = info.year;
	    } else {
	    	owner.trackInfoArtist = "";
	    	owner.trackInfoAlbum = "";
	    	owner.trackInfoYear = "";
	    }
	    owner.trackInfoShoutcast = "";
	    owner.trackInfoDescription = item.description;
	    Audio303013.resetTrackInfoScroll(owner);
	    owner.showingTrackInfo = true;
	    Audio303013.refreshTrackList(owner); 
	    owner.showDialog(Audio303013.TRACK_INFO);
    }
    
    final Audio303013 		owner;
    final AudioItem		item;

} // end final class Audio303013_TrackInfoCallback
