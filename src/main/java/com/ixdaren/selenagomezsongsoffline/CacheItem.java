package com.ixdaren.selenagomezsongsoffline;

import java.io.Serializable;

/**
 * One track in the offline cache: the path of its cached file, whether that file is downloaded,
 * its download or play status, its row index and its saved play position.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    public boolean downloaded;
    /** The absolute path of the cached file, "" when there is none. */
    public String fileName = "";
    public Status status = Status.NONE;
    public int index = -1;
    /** The saved play position in milliseconds. */
    public int position;

    /**
     * A new item with no file and status NONE, for a track the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
