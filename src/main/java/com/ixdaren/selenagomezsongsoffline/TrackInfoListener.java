package com.ixdaren.selenagomezsongsoffline;

/**
 * Receives a song's tags from a track lookup; null when none were found.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
