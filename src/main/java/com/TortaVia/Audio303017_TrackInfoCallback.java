/*
 * LoadCallback that, once track info arrives, closes dialog 3, stops the refresh animation, fills
 * the owner's track-info fields, resets their scroll, refreshes the list and opens dialog 2.
 */
package com.TortaVia;

final class Audio303017_TrackInfoCallback implements LoadCallback {

    Audio303017_TrackInfoCallback(Audio303017 that, AudioItem audioItem) {
    	this.owner = that;
    	this.item = audioItem;
    }

    @Override
    public final void onLoaded(TrackInfo info) {
        owner.removeDialog(3);
	    Audio303017.stopRefreshAnimation(owner);
	    owner.trackInfoTitle = item.title;
	    // A null result still opens dialog 2, with artist, album and year blanked so an earlier
	    // track's values do not remain.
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
	    Audio303017.resetTrackInfoScroll(owner);
	    owner.showingTrackInfo = true;
	    Audio303017.refreshList(owner); 
	    owner.showDialog(2);
    }
    
    final Audio303017 		       owner;
    final AudioItem			   item;

} // end final class Audio303017_TrackInfoCallback
