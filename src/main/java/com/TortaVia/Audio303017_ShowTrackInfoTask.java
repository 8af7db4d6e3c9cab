/*
 * Runnable that closes dialog 3, stops the refresh animation and opens dialog 2 with the item's
 * title and description, blanking the artist, album, year and shoutcast fields so an earlier
 * track's values never show, then resets the scroll and refreshes the list.
 */
package com.TortaVia;

final class Audio303017_ShowTrackInfoTask implements Runnable {

    Audio303017_ShowTrackInfoTask(Audio303017 that, AudioItem audioItem) {
    	this.owner = that;
    	this.item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
	    Audio303017.stopRefreshAnimation(owner);
	    owner.trackInfoTitle = item.title;
	    owner.trackInfoArtist = "";
	    owner.trackInfoAlbum = "";
	    owner.trackInfoYear = "";
	    owner.trackInfoShoutcast = "";
	    owner.trackInfoDescription = item.description;
	    Audio303017.resetTrackInfoScroll(owner);
	    owner.showingTrackInfo = true;
	    Audio303017.refreshList(owner); 
	    owner.showDialog(2);
    }
    
    final Audio303017 		       owner;
    final AudioItem			   item;

} // end final class Audio303017_ShowTrackInfoTask
