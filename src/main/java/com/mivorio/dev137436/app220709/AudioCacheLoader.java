/*
 * Runs as a background IntentService that rebuilds an AudioCacheMap from the private app file
 * named by the FILENAME extra. It then reports by broadcast with category DEFAULT. Every broadcast
 * carries the filename and a map, so receivers always get a non-null AUDIO_CACHE.
 */
package com.mivorio.dev137436.app220709;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map from FILENAME in the app's files (none yet: an empty map); broadcasts
 * LOADED with AUDIO_CACHE, or ERROR.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev137436.app220709.extra.FILENAME");
		// Starts as ERROR; only the success path and the missing-file path switch it to LOADED, so
		// any other IOException or RuntimeException keeps ERROR.
		Intent broadcast = new Intent("com.mivorio.dev137436.app220709.AudioCacheLoader.broadcast.ERROR");
		AudioCacheMap map = new AudioCacheMap();
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
			try {
				map.read(in);
			} finally {
				in.close();
			}
			broadcast.setAction("com.mivorio.dev137436.app220709.AudioCacheLoader.broadcast.LOADED");
		} catch (FileNotFoundException e) {
			// No saved file yet counts as a successful load of an empty map, for example on first
			// run.
			broadcast.setAction("com.mivorio.dev137436.app220709.AudioCacheLoader.broadcast.LOADED");
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev137436.app220709.extra.FILENAME", filename);
		// On ERROR this map still holds any entries read before the failure, so it may be partly
		// filled rather than empty.
		broadcast.putExtra("com.mivorio.dev137436.app220709.extra.AUDIO_CACHE", map);
		sendBroadcast(broadcast);
	}
}
