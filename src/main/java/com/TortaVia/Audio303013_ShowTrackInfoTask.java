package com.TortaVia;

final class Audio303013_ShowTrackInfoTask implements Runnable {

    Audio303013_ShowTrackInfoTask(Audio303013 that, AudioItem audioItem) {
    	this.owner = that;
    	this.item = audioItem;
    }

    @Override
    public final void run() {
        // Shows track info with only the item's title and description; every other field is
        // blanked so earlier values never show.
        owner.removeDialog(3);
	    Audio303013.stopRefreshProgress(owner);
	    owner.trackInfoTitle = item.title;
	    owner.trackInfoArtist = "";
	    owner.trackInfoAlbum = "";
	    owner.trackInfoYear = "";
	    owner.trackInfoShoutcast = "";
	    owner.trackInfoDescription = item.description;
	    Audio303013.refreshItem(owner);
	    owner.showingTrackInfo = true;
	    Audio303013.refreshTrackList(owner); 
	    owner.showDialog(2);
    }
    
    final Audio303013 		       owner;
    final AudioItem		       item;

} // end final class Audio303013_ShowTrackInfoTask
