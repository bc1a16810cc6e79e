/*
 * Runnable that drops the working dialog, restarts the player, clears the track info fields except
 * the title and description taken from the item, stops the info fetcher and shows the track info
 * dialog.
 */
package com.mivorio.dev137436.app220709;

final class TrackInfoFallback implements Runnable {
	final AudioItem item;
    final private Radio12224 radio;

	TrackInfoFallback(Radio12224 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(Radio12224.DIALOG_WORKING);
		radio.killPlayer();
		radio.initPlayer();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.killTrackInfoFetcher();
		radio.showingTrackInfo = true;
		radio.showDialog(Radio12224.DIALOG_TRACK_INFO);
	}
}
