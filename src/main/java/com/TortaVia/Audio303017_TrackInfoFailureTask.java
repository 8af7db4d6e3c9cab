package com.TortaVia;

import android.widget.Toast;

final class Audio303017_TrackInfoFailureTask implements Runnable {

    Audio303017_TrackInfoFailureTask(Audio303017 that) {
    	this.owner = that;
    }

    @Override 
    public final void run() {
        // Closes dialog 3 and stops the refresh animation before the failure toast, matching the
        // success paths.
        owner.removeDialog(3);
        Audio303017.stopRefreshAnimation(owner);
    	Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    final Audio303017              owner;

} // end final class Audio303017_TrackInfoFailureTask
