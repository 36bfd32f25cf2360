package com.ixdaren.selenagomezsongsoffline;

final class Audio621792$16 implements MediaInfoRequest.Listener {
	final Audio621792 audio;
	final AudioItem item;

	Audio621792$16(Audio621792 paramAudioDownload,
			AudioItem paramTrackReference) {
		this.audio = paramAudioDownload;
		item = paramTrackReference;
	}

	public final void onError(String paramString, int paramInt) {
		// Only codes -3 and -1 keep the text in lastBadHtml. Every other error code is ignored.
		if ((paramInt == -3) || (paramInt == -1)) {
			audio.lastBadHtml = paramString;

		}

	}

	public final void onMediaInfo(ShoutcastMetadata paramMediaFileInfo) {
		Audio621792.access$3300(audio, item, paramMediaFileInfo);
	}
}
