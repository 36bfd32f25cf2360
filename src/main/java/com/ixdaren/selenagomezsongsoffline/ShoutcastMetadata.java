package com.ixdaren.selenagomezsongsoffline;

/**
 * What a live stream's status page tells: the song playing now, whether the stream is up, its
 * listener counts and bitrate. The shared empty instance stands for "nothing known".
 */
public class ShoutcastMetadata {

    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(0, 0, 0, 0, 0, 0, "");

    /**
     * 0 is offline, any other value online.
     */
    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String songTitle;

    /**
     * The arguments come in the order of the status page's fields.
     */
    ShoutcastMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                      int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static ShoutcastMetadata empty() {
        return EMPTY;
    }

    /**
     * The song playing now, "" when none.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
