package com.mivorio.dev137436.app220709;

final class Radio12224$16 implements MetadataListener {
	final AudioItem val$item;
    final private Radio12224 radio;

	Radio12224$16(Radio12224 radio, AudioItem audioitem) {
		this.radio = radio;
		val$item = audioitem;
	}

	@Override
	public final void onMetadata(MediaMetadata mediametadata) {
		radio.removeDialog(3);
		radio.killPlayer();
		radio.trackInfoTitle = val$item.title;
		// Null metadata leaves artist, album and year empty rather than null.
		if (mediametadata != null) {
			radio.trackInfoArtist = mediametadata.artist;
			radio.trackInfoAlbum = mediametadata.album;
			radio.trackInfoYear = mediametadata.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = val$item.description;
      radio.killTrackInfoFetcher();
      // The player is restarted and dialog 2 shown only after every track field has been set.
      radio.showingTrackInfo = true;
      radio.initPlayer();
	  radio.showDialog(2);
	}
}
