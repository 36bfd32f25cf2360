package com.ixdaren.selenagomezsongsoffline;

final class Audio621792$17 implements TrackInfoListener {
	final Audio621792 audio;
	final AudioItem item;

	Audio621792$17(Audio621792 paramAudioDownload,
			AudioItem paramTrackReference) {
		this.audio = paramAudioDownload;
		item = paramTrackReference;
	}

	/**
	 * A null result still shows dialog 2, with the item's title and description and an empty
	 * artist, album and year.
	 */
	public final void onTrackInfo(TrackInfo paramLastFmTrackInfo) {
		audio.removeDialog(3);
		Audio621792.access$5300(audio);
		audio.trackTitle = item.title;
		if (paramLastFmTrackInfo != null) {
			audio.trackArtist = paramLastFmTrackInfo.artist;
			audio.trackAlbum = paramLastFmTrackInfo.album;
			audio.trackYear = paramLastFmTrackInfo.year;
		}
		else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		// Shoutcast is cleared on both branches.
		audio.trackShoutcast = "";

		audio.trackDescription = item.description;
		Audio621792.access$5100(audio);
		audio.showingTrackInfo = true;

		Audio621792.access$5500(audio);

		audio.showDialog(2);

	}
}
