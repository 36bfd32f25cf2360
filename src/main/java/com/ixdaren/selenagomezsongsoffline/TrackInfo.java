package com.ixdaren.selenagomezsongsoffline;

/**
 * A song's tags as a track lookup finds them.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
