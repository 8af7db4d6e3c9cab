/*
 * Runnable that closes the progress dialog and opens the track info dialog for one item, taking
 * only its title and description.
 */
package com.TortaVia;

final class ShowTrackInfoTask implements Runnable {
	final Audio303012 owner;
	final AudioItem item;

	ShowTrackInfoTask(final Audio303012 _owner, final AudioItem _item){
		owner = _owner;
		item = _item;
	}

	@Override
	public final void run(){
		owner.removeDialog(Audio303012.GetTrackInfo);
		owner.stopRefreshProgress();

		// Get the title to be shown
		owner.trackInfoTitle = item.title;
		// Fields left over from an earlier lookup are cleared, so the dialog shows them blank.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.resetTrackInfoScroll();

		owner.showingTrackInfo = true;
		owner.refreshTrackList();
		owner.showDialog(Audio303012.TrackInfoDialogId);
	}
}
