package com.ixdaren.selenagomezsongsoffline;

final class Audio621792_ShowItemInfo implements Runnable {
	final Audio621792 audio;
	final AudioItem item;

	Audio621792_ShowItemInfo(Audio621792 audio,
			AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Shows dialog 2 with only the item's title and description. Unlike the track-info listener,
	 * this runs clearPendingTrackItem before setting the fields.
	 */
	public final void run() {
		audio.removeDialog(3);
		Audio621792.clearTrackInfoTask(audio);
		Audio621792.clearPendingTrackItem(audio);

		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";

		audio.trackDescription = item.description;
		Audio621792.resetTrackInfoScroll(audio);
		audio.showingTrackInfo = true;

		audio.showDialog(2);
	}
}
