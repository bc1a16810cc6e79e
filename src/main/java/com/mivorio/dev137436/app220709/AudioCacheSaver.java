/*
 * Runs as a background IntentService that writes the AudioCacheMap from the AUDIO_CACHE extra to
 * the private app file named by FILENAME. It then broadcasts SAVED or ERROR, with category DEFAULT
 * and the filename. A missing filename or map gives ERROR without touching any file.
 */
package com.mivorio.dev137436.app220709;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to FILENAME in the app's files; broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev137436.app220709.extra.FILENAME");
		AudioCacheMap map = intent.getParcelableExtra("com.mivorio.dev137436.app220709.extra.AUDIO_CACHE");
		String result = "ERROR";
		if (filename != null && map != null) {
			try {
				// MODE_PRIVATE replaces any existing contents, so a failure partway leaves a
				// partial file that a later load reports as ERROR.
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
						openFileOutput(filename, Context.MODE_PRIVATE)));
				try {
					map.write(out);
				} finally {
					out.close();
				}
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The result string becomes the action suffix, so the action ends in broadcast.SAVED or
		// broadcast.ERROR.
		Intent broadcast = new Intent("com.mivorio.dev137436.app220709.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev137436.app220709.extra.FILENAME", filename);
		sendBroadcast(broadcast);
	}
}
