package com.mivorio.dev137436.app220709;

final class Radio12224$17 implements Runnable {
	final AudioItem val$item;
    final private Radio12224 radio;

	Radio12224$17(Radio12224 radio, AudioItem audioitem) {
		this.radio = radio;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.killPlayer();
		// Unlike the metadata path, the player is restarted before the fields are set, and only
		// title and description are filled.
		radio.initPlayer();
		radio.trackInfoTitle = val$item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = val$item.description;
		radio.killTrackInfoFetcher();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
