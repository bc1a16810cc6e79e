package com.mivorio.dev137436.app220709;

final class Radio12224$15 implements PlayerCallbacks.Listener {
	final AudioItem val$item;
	final private Radio12224 radio;

	Radio12224$15(Radio12224 radio, AudioItem audioitem) {
		this.radio = radio;
		val$item = audioitem;
	}

	@Override
	public final void onStreamResult(StreamResult streamresult) {
      radio.showTrackInfo(val$item, streamresult);
	}

	@Override
	public final void onFailure(String resultString, int i) {
		// Only codes -1 and -3 keep resultString in lastBadHtml; other failure codes are ignored.
		switch (i) {
		case -1:
		case -3:
			this.radio.lastBadHtml = resultString;
			break;
		}
	}
}
