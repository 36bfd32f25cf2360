package com.ixdaren.selenagomezsongsoffline;

final class Audio621792$18 implements Runnable {
	final Audio621792 audio;
	final AudioItem item;

	Audio621792$18(Audio621792 paramAudioDownload,
			AudioItem paramTrackReference) {
		this.audio = paramAudioDownload;
		item = paramTrackReference;
	}

	/**
	 * Shows dialog 2 with only the item's title and description. Unlike the track-info listener,
	 * this runs access$5500 before setting the fields.
	 */
	public final void run() {
		audio.removeDialog(3);
		Audio621792.access$5300(audio);
		Audio621792.access$5500(audio);

		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";

		audio.trackDescription = item.description;
		Audio621792.access$5100(audio);
		audio.showingTrackInfo = true;

		audio.showDialog(2);
	}
}
