/*
 * Runnable that shows a track's info without fetched metadata: it closes the GET_TRACK_INFO
 * dialog, stops the refresh progress, fills the owner's fields from the item's title and
 * description with the rest blanked, refreshes the track list and opens TRACK_INFO.
 */
package com.TortaVia;

final class Audio303013_ShowTrackInfoTask implements Runnable {

    Audio303013_ShowTrackInfoTask(Audio303013 that, AudioItem audioItem) {
    	this.owner = that;
    	this.item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio303013.GET_TRACK_INFO);
	    Audio303013.stopRefreshProgress(owner);
	    owner.trackInfoTitle = item.title;
	    owner.trackInfoArtist = "";
	    owner.trackInfoAlbum = "";
	    owner.trackInfoYear = "";
	    owner.trackInfoShoutcast = "";
	    owner.trackInfoDescription = item.description;
	    Audio303013.resetTrackInfoScroll(owner);
	    owner.showingTrackInfo = true;
	    Audio303013.refreshTrackList(owner); 
	    owner.showDialog(Audio303013.TRACK_INFO);
    }
    
    final Audio303013 		       owner;
    final AudioItem		       item;

} // end final class Audio303013_ShowTrackInfoTask
