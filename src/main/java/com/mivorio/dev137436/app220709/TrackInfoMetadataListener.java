/*
 * Fills the radio screen's track info fields when a track's metadata arrives. The title and
 * description come from the item, and the artist, album and year come from the metadata. The
 * working dialog then gives way to the track info dialog.
 */
package com.mivorio.dev137436.app220709;

final class TrackInfoMetadataListener implements MetadataListener {
	final AudioItem item;
    final private Radio12224 radio;

	TrackInfoMetadataListener(Radio12224 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(MediaMetadata metadata) {
		radio.removeDialog(Radio12224.DIALOG_WORKING);
		radio.killPlayer();
		radio.trackInfoTitle = item.title;
		if (metadata != null) {
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
      radio.killTrackInfoFetcher();
      // The player is restarted and the track info dialog shown only after every track field has been set.
      radio.showingTrackInfo = true;
      radio.initPlayer();
	  radio.showDialog(Radio12224.DIALOG_TRACK_INFO);
	}
}
