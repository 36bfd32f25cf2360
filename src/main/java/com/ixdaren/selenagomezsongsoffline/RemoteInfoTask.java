package com.ixdaren.selenagomezsongsoffline;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads a remote song's header: a GET of its first bytes. A readable RIFF/WAVE file gives the
 * empty metadata, so the info shows the item's title and description; an unreadable one gives
 * null.
 */
public class RemoteInfoTask extends TrackInfoTask<String> {

    private static final int TIMEOUT_MILLISECS = 15000;

    private final TrackInfoTask.Listener listener;

    public RemoteInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... uris) {
        try {
            if (isCancelled())
                return null;
            URLConnection connection = new URL(uris[0]).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            // A server without ranges sends the whole file; only the header is read.
            connection.setRequestProperty("Range", "bytes=0-11");
            try (InputStream in = connection.getInputStream()) {
                return readAudioHeader(in);
            }
        }
        catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata info) {
        listener.onTrackInfo(info);
    }
}
