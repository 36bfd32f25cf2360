package com.ixdaren.selenagomezsongsoffline;

/**
 * What AudioCacheService offers for setting a cached track's index, status and downloaded flag,
 * and the listener told of each status change.
 */
public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChange(String fileName, CacheItem.Status status);
    }

    void setItemIndex(String fileName, int index);

    void setItemStatusAt(String fileName, int index, CacheItem.Status status);

    void setItemStatus(String fileName, CacheItem.Status status);

    void setItemFlagged(String fileName, boolean flag);
}
