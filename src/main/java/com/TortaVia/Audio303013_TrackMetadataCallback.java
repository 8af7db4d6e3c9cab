package com.TortaVia;

final class Audio303013_TrackMetadataCallback implements MetadataTask.ResultCallback {

    Audio303013_TrackMetadataCallback(Audio303013 that, AudioItem audioItem) {
    	this.owner = that;
    	this.item = audioItem;
    }

    @Override 
    public final void onMetadata(StreamMetadata metadata) { 
    	Audio303013.showTrackInfo(owner, item, metadata); 
    }

    @Override
    public final void onError(String html, int responseCode) {
    	// Only response codes -1 and -3 keep the returned HTML on the owner; any other error code
    	// is ignored.
    	switch (responseCode) { 
    	case -3:
    	case -1: 
    		owner.lastBad7Html = html; 
    		break; 
    	default: break; 
    	}
    }
    
    final Audio303013             owner;
    final AudioItem		  item;

} // end final class Audio303013_TrackMetadataCallback
