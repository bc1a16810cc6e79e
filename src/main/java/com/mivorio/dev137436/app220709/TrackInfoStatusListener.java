/*
 * Hands the item's stream status to the radio's track info display, and keeps the reply of some
 * failures.
 */
package com.mivorio.dev137436.app220709;

final class TrackInfoStatusListener implements PlayerCallbacks.Listener {
	final AudioItem item;
	final private Radio12224 radio;

	TrackInfoStatusListener(Radio12224 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamResult(StreamResult result) {
      radio.showTrackInfo(item, result);
	}

	@Override
	public final void onFailure(String resultString, int code) {
		// Only codes -1 and -3 store resultString in lastBadHtml; other codes leave it unchanged.
		switch (code) {
		case -1:
		case -3:
			this.radio.lastBadHtml = resultString;
			break;
		}
	}
}
