/*
 * Closes dialog 3 and shows a long toast saying the track info could not be read.
 */
package com.ixdaren.selenagomezsongsoffline;

import android.widget.Toast;

final class Audio621792_ShowTrackInfoError implements Runnable {
	final Audio621792 audio;

	Audio621792_ShowTrackInfoError(Audio621792 audio) {
		this.audio = audio;
	}

	public final void run() {
		audio.removeDialog(3);
		// Dialog 2 is not shown here.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
