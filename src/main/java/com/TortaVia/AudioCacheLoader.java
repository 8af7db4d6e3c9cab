package com.TortaVia;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an AudioCacheMap from a file in the app's private files folder, as AudioCacheSaver wrote
 * it, for AudioCacheService. The reply is LOADED with the FILENAME and the map (AUDIO_CACHE), or
 * ERROR with the FILENAME when the file cannot be read. A file that does not exist yet holds no
 * items, so it loads as an empty map. Nothing cancels a load, so the CANCELLED reply that the
 * service also handles is not sent.
 */
public class AudioCacheLoader extends IntentService {

	static final String BROADCAST_LOADED = "com.TortaVia.AudioCacheLoader.broadcast.LOADED";
	static final String BROADCAST_ERROR = "com.TortaVia.AudioCacheLoader.broadcast.ERROR";
	static final String EXTRA_FILENAME = "com.TortaVia.extra.FILENAME";
	static final String EXTRA_AUDIO_CACHE = "com.TortaVia.extra.AUDIO_CACHE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		if ((filename == null) || (filename.length() == 0)) {
			broadcastError(filename);
			return;
		}

		AudioCacheMap cache;
		FileInputStream input = null;
		try {
			input = openFileInput(filename);
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = input.read(buffer)) != -1)
				data.write(buffer, 0, count);
			cache = AudioCacheMap.fromJson(new JSONObject(data.toString("UTF-8")));
		} catch (FileNotFoundException e) {
			cache = new AudioCacheMap();
		} catch (IOException e) {
			broadcastError(filename);
			return;
		} catch (JSONException e) {
			broadcastError(filename);
			return;
		} catch (IllegalArgumentException e) {
			// openFileInput refuses a name with a path separator
			broadcastError(filename);
			return;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
				}
			}
		}

		Intent reply = new Intent(BROADCAST_LOADED);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA_FILENAME, filename);
		reply.putExtra(EXTRA_AUDIO_CACHE, cache);
		sendBroadcast(reply);
	}

	private void broadcastError(String filename) {
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}

}
