package com.TortaVia;

import android.widget.Toast;

final class Audio303013_TrackInfoFailureTask implements Runnable {

    Audio303013_TrackInfoFailureTask(Audio303013 that) {
    	this.owner = that;
    }

    @Override 
    public final void run() {
        // Closes the GET_TRACK_INFO dialog and stops the refresh progress before the failure toast,
        // as the success paths do.
        owner.removeDialog(Audio303013.GET_TRACK_INFO);
        Audio303013.stopRefreshProgress(owner);
    	Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    final Audio303013              owner;

} // end final class Audio303013_TrackInfoFailureTask
