package com.mivorio.dev137436.app220709;

/**
 * A worker that reads a track's metadata.
 */
public interface MetadataTask extends PlayerCallbacks {
}
