package com.ixdaren.selenagomezsongsoffline;

/**
 * A request for a live stream's status, answered through its Listener.
 */
public interface MediaInfoRequest {

    /**
     * onError gets the stream uri and an error code (-1 page not read, -3 page not in the
     * expected form); onMediaInfo gets the metadata, the empty one after an error.
     */
    interface Listener {
        void onError(String uri, int code);

        void onMediaInfo(ShoutcastMetadata info);
    }
}
