package com.TortaVia;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {
	final Audio303012 owner;

	TrackInfoFailureTask(final Audio303012 _owner){
		owner = _owner;
	}

	@Override
	public final void run(){
		// The progress dialog is dismissed, the refresh progress stops and a long toast is shown. No
		// track info fields change.
		owner.removeDialog(Audio303012.GetTrackInfo);
		owner.stopRefreshProgress();
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
