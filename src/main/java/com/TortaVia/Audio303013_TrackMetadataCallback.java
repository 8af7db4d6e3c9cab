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
    public final void onError(String url, int errorCode) {
    	// Only ERROR_STATUS and BAD_PAGE keep the URL on the owner; any other error code is
    	// ignored.
    	switch (errorCode) { 
    	case MetadataTask.BAD_PAGE:
    	case MetadataTask.ERROR_STATUS: 
    		owner.lastBadUrl = url; 
    		break; 
    	default: break; 
    	}
    }
    
    final Audio303013             owner;
    final AudioItem		  item;

} // end final class Audio303013_TrackMetadataCallback
