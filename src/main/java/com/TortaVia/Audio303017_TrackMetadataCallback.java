package com.TortaVia;

final class Audio303017_TrackMetadataCallback implements MetadataTask.ResultCallback {

    Audio303017_TrackMetadataCallback(Audio303017 that, AudioItem audioItem) {
    	this.owner = that;
    	this.item = audioItem;
    }

    @Override 
    public final void onMetadata(StreamMetadata metadata) { 
    	Audio303017.showTrackInfo(owner, item, metadata); 
    }

    @Override
    public final void onError(String url, int errorCode) {
    	// Only ERROR_STATUS and BAD_PAGE store the URL on the owner; every other code is
    	// dropped.
    	switch (errorCode) { 
    	case MetadataTask.BAD_PAGE:
    	case MetadataTask.ERROR_STATUS: 
    		owner.lastBadUrl = url; 
    		break; 
    	default: break; 
    	}
    }
    
    final Audio303017              owner;
    final AudioItem			   item;

} // end final class Audio303017_TrackMetadataCallback
