package com.mivorio.dev137436.app220709;

import android.widget.Toast;

final class Radio12224$18 implements Runnable {
  final private Radio12224 radio;
  Radio12224$18(Radio12224 radio) {
	  this.radio = radio;
  }
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG; dialog 3 is closed first.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
