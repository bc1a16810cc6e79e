/*
 * Run on Radio12224 when track info cannot be fetched: it removes the working dialog, then shows
 * the unable-to-get-track-info message as a long toast.
 */
package com.mivorio.dev137436.app220709;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
  final private Radio12224 radio;
  TrackInfoErrorToast(Radio12224 radio) {
	  this.radio = radio;
  }
	
	@Override
	public final void run() {
		radio.removeDialog(Radio12224.DIALOG_WORKING);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
