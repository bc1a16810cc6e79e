/*
 * AsyncTask that reads tags from an asset file descriptor on a background thread, builds a
 * MediaMetadata and hands it to a MetadataListener on the UI thread. A null descriptor or a failed
 * read yields MediaMetadata.empty() rather than null, and cancelling drops the listener.
 */
package com.mivorio.dev137436.app220709;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

public final class MetadataLoader extends AsyncTask<AssetFileDescriptor, Integer, MediaMetadata> implements MetadataTask {

	private MetadataListener listener;
	
	public MetadataLoader(MetadataListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected final MediaMetadata doInBackground(AssetFileDescriptor... afdArray) {
		
		final MediaMetadataRetriever mmr = new MediaMetadataRetriever();

		// Only the first descriptor is read; a null one goes straight to the empty result.
		if (afdArray[0] != null) {
			try {
				
				// Setup data source
				AssetFileDescriptor afd = afdArray[0];
				// The offset and length limit reading to the asset's own slice of the file
				// descriptor.
				mmr.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				
				// Extract metadata
				return (new MediaMetadata.MediaMetadataBuilder()
					.setTitle(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
					.setArtist((mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ? 
							mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) : 
								mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST)))
					.setAlbum(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
					.setYear(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
					.setDuration(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
					.setGenre(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
				).build();
				
			}
			catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			catch (RuntimeException e) {
				e.printStackTrace();
			}
			finally {
				// Runs on every path, including the successful return. On newer platforms release()
				// declares IOException.
				try {
					mmr.release();
				} catch (java.io.IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return MediaMetadata.empty();
		
	}
	
	@Override
	protected final void onPostExecute(MediaMetadata result) {
		
		// Both checks keep a cancelled task from reporting to its listener.
		if (!isCancelled() && listener != null) {
			listener.onMetadata(result);
		}
		
	}
	
	@Override
	protected final void onCancelled() {
		listener = null;
	}
	
}
