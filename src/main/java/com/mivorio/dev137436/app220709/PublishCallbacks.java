package com.mivorio.dev137436.app220709;

import android.os.Bundle;

/**
 * Receives what a worker found about a track as a Bundle; metadata is passed on as one too.
 */
public abstract class PublishCallbacks implements MetadataListener {

	public abstract void onPublish(Bundle info);

	public abstract void onPostExecute(Bundle info);

	@Override
	public void onMetadata(MediaMetadata metadata) {
		Bundle info = new Bundle();
		info.putString("title", metadata.title);
		info.putString("artist", metadata.artist);
		info.putString("album", metadata.album);
		info.putString("year", metadata.year);
		info.putString("duration", metadata.duration);
		info.putString("genre", metadata.genre);
		onPostExecute(info);
	}
}
