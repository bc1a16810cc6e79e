/*
 * A callback that receives a track's metadata once it has been read.
 */
package com.mivorio.dev137436.app220709;

public interface MetadataListener {
	void onMetadata(MediaMetadata metadata);
}
