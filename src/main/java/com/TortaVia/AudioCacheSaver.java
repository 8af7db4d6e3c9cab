package com.TortaVia;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes an AudioCacheMap as JSON to a file in the app's private files folder, for
 * AudioCacheService. The map is written to FILENAME + ".tmp" first and renamed over the file, so
 * a failed save keeps the old file. The reply is SAVED, or ERROR, with the FILENAME. Nothing
 * cancels a save, so the CANCELLED reply that the service also handles is not sent.
 */
public class AudioCacheSaver extends IntentService {

	static final String BROADCAST_SAVED = "com.TortaVia.AudioCacheSaver.broadcast.SAVED";
	static final String BROADCAST_ERROR = "com.TortaVia.AudioCacheSaver.broadcast.ERROR";
	static final String EXTRA_FILENAME = "com.TortaVia.extra.FILENAME";
	static final String EXTRA_AUDIO_CACHE = "com.TortaVia.extra.AUDIO_CACHE";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
		if ((filename == null) || (filename.length() == 0) || (cache == null)) {
			broadcast(BROADCAST_ERROR, filename);
			return;
		}

		String tempName = filename + ".tmp";
		FileOutputStream output = null;
		try {
			byte[] data = cache.toJson().toString().getBytes("UTF-8");
			output = openFileOutput(tempName, MODE_PRIVATE);
			output.write(data);
			output.close();
			output = null;
			File tempFile = getFileStreamPath(tempName);
			if (tempFile.renameTo(getFileStreamPath(filename)))
				broadcast(BROADCAST_SAVED, filename);
			else {
				tempFile.delete();
				broadcast(BROADCAST_ERROR, filename);
			}
		} catch (IOException e) {
			deleteFile(tempName);
			broadcast(BROADCAST_ERROR, filename);
		} catch (JSONException e) {
			broadcast(BROADCAST_ERROR, filename);
		} catch (IllegalArgumentException e) {
			// openFileOutput refuses a name with a path separator
			broadcast(BROADCAST_ERROR, filename);
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
				}
				deleteFile(tempName);
			}
		}
	}

	private void broadcast(String action, String filename) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}

}
