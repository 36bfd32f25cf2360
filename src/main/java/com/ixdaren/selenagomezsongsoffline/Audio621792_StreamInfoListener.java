/*
 * Routes a media-info reply for one item: the metadata goes to Audio621792.showTrackInfo, and the
 * text of errors -3 or -1 is kept in lastBadHtml.
 */
package com.ixdaren.selenagomezsongsoffline;

final class Audio621792_StreamInfoListener implements MediaInfoRequest.Listener {
	final Audio621792 audio;
	final AudioItem item;

	Audio621792_StreamInfoListener(Audio621792 audio,
			AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	public final void onError(String paramString, int paramInt) {
		if ((paramInt == -3) || (paramInt == -1)) {
			audio.lastBadHtml = paramString;

		}

	}

	public final void onMediaInfo(ShoutcastMetadata info) {
		Audio621792.showTrackInfo(audio, item, info);
	}
}
