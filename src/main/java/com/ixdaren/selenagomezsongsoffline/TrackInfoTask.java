package com.ixdaren.selenagomezsongsoffline;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;

/**
 * A track info lookup run in the background. The activity keeps the running one so that it can
 * cancel it; a cancelled task hands nothing to its listener.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, ShoutcastMetadata> {

    /**
     * Receives the lookup's result on the main thread.
     */
    public interface Listener {
        void onTrackInfo(ShoutcastMetadata info);
    }

    /**
     * Reads the first 12 bytes of a song file. A RIFF/WAVE header gives the empty metadata (the
     * file holds no stream figures), anything else null.
     */
    static ShoutcastMetadata readAudioHeader(InputStream in) throws IOException {
        byte[] header = new byte[12];
        int count = 0;
        while (count < header.length) {
            int read = in.read(header, count, header.length - count);
            if (read < 0)
                break;
            count += read;
        }
        if ((count == header.length)
                && "RIFF".equals(new String(header, 0, 4, "US-ASCII"))
                && "WAVE".equals(new String(header, 8, 4, "US-ASCII"))) {
            return ShoutcastMetadata.empty();
        }
        return null;
    }
}
