/*
 * Fills the activity's track fields from one item and an optional TrackInfo, blanking artist,
 * album and year when info is null. It then removes dialog 3, clears the pending task and item,
 * and shows dialog 2.
 */
package com.ixdaren.selenagomezsongsoffline;

final class Audio621792_TrackInfoListener implements TrackInfoListener {
	final Audio621792 audio;
	final AudioItem item;

	Audio621792_TrackInfoListener(Audio621792 audio,
			AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		Audio621792.clearTrackInfoTask(audio);
		audio.trackTitle = item.title;
		if (info != null) {
			audio.trackArtist = info.artist;
			audio.trackAlbum = info.album;
			audio.trackYear = info.year;
		}
		else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";

		audio.trackDescription = item.description;
		Audio621792.resetTrackInfoScroll(audio);
		audio.showingTrackInfo = true;

		Audio621792.clearPendingTrackItem(audio);

		audio.showDialog(2);

	}
}
