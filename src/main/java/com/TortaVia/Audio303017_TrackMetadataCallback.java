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
    public final void onError(String html, int responseCode) {
    	// Only response codes -1 and -3 store the returned HTML on the owner; every other code is
    	// dropped.
    	switch (responseCode) { 
    	case -3:
    	case -1: 
    		owner.lastHtml = html; 
    		break; 
    	default: break; 
    	}
    }
    
    final Audio303017              owner;
    final AudioItem			   item;

} // end final class Audio303017_TrackMetadataCallback
