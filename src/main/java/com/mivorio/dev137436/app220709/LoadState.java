package com.mivorio.dev137436.app220709;

/**
 * Status of Radio12224_PlaylistManager, stored by name in its shared preferences.
 */
public enum LoadState {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
