package com.telnoria.happy_asmara_full_album;

import android.widget.Toast;

final class Audioplayer_1611731819_8d85af8ccf$19 implements Runnable {
		final Audioplayer_1611731819_8d85af8ccf outer;
		
		Audioplayer_1611731819_8d85af8ccf$19(Audioplayer_1611731819_8d85af8ccf outer) {
			this.outer = outer;
		}
		
		@Override
	    public final void run() {
			// Only removes dialog 3 and shows the message. No track info fields are changed.
			outer.removeDialog(3);
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
