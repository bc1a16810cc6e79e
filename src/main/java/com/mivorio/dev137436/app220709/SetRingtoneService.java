/*
 * Runs each request on the IntentService worker thread: onHandleIntent reads the item, its asset
 * folder and the tone type from extras, and setTone copies the audio into shared storage and
 * registers it with the media store. The uri it returns then becomes the system default for that
 * type. A request that gets through onHandleIntent ends in exactly one broadcast naming the
 * outcome.
 */
package com.mivorio.dev137436.app220709;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies it into the matching
 * public folder, registers it with the media store and sets it through RingtoneManager.
 * Broadcasts RINGTONE_SET, or ERROR (a live stream is refused).
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.mivorio.dev137436.app220709.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.mivorio.dev137436.app220709.SetRingtoneService.AUDIO_FOLDER");
		// A missing type extra means a ringtone, and setTone files any type other than
		// notification or alarm in the ringtones folder.
		int type = intent.getIntExtra("com.mivorio.dev137436.app220709.SetRingtoneService.RINGTONE_TYPE",
				RingtoneManager.TYPE_RINGTONE);
		// Stays ERROR unless both the copy and the default setting succeed; a null item, a null
		// url or a live stream go straight to the broadcast.
		String result = "ERROR";
		if (item != null && item.url != null && !item.streamInfo.isLive()) {
			try {
				Uri uri = setTone(item, folder, type);
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				result = "RINGTONE_SET";
			} catch (IOException | RuntimeException e) {
				e.printStackTrace();
			}
		}
		// The action is the class-qualified prefix plus the result, e.g.
		// "com.mivorio.dev137436.app220709.SetRingtoneService.RINGTONE_SET".
		Intent broadcast = new Intent("com.mivorio.dev137436.app220709.SetRingtoneService." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcast);
	}

	private Uri setTone(AudioItem item, String folder, int toneType) throws IOException {
		String dirName = toneType == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: toneType == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: Environment.DIRECTORY_RINGTONES;
		// The last path segment of the url, e.g. "tones/bell.mp3" gives "bell.mp3"; the shared
		// file gets this name.
		String name = new File(item.url).getName();
		// The MIME type comes from the url's extension; an extension that maps to no type falls
		// back to audio/mpeg below.
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				MimeTypeMap.getFileExtensionFromUrl(item.url));
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, type != null ? type : "audio/mpeg");
		// Exactly one IS_ flag is true, the one matching the folder chosen above.
		values.put(MediaStore.Audio.Media.IS_RINGTONE, toneType == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, toneType == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, toneType == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		Uri uri;
		OutputStream out;
		// From Q on, the row is inserted first and its stream opened. Before Q, the file is
		// created at a real path, and that path goes into the DATA column of the row inserted
		// afterwards.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// The media store places the file in the public folder and hands out its stream.
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
			uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			out = getContentResolver().openOutputStream(uri);
		} else {
			File dir = Environment.getExternalStoragePublicDirectory(dirName);
			dir.mkdirs();
			File file = new File(dir, name);
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			out = new FileOutputStream(file);
			uri = getContentResolver().insert(
					MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
		}
		// Local items are read from the app's assets under the playlist folder, e.g. folder
		// "radio" and url "a.mp3" give "radio/a.mp3"; any other item is fetched from its url.
		InputStream in = item.isLocal()
				? getAssets().open(Playlist.assetPath(folder, item.url))
				: new URL(item.url).openStream();
		try {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
		} finally {
			out.close();
			in.close();
		}
		return uri;
	}
}
