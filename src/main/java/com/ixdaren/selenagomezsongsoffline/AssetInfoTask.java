package com.ixdaren.selenagomezsongsoffline;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an asset song's header. A readable RIFF/WAVE file gives the empty metadata, so the info
 * shows the item's title and description; an unreadable one gives null.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    private final TrackInfoTask.Listener listener;

    public AssetInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastMetadata doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        try {
            if (isCancelled())
                return null;
            try (InputStream in = file.createInputStream()) {
                return readAudioHeader(in);
            }
        }
        catch (IOException e) {
            return null;
        }
        finally {
            try {
                file.close();
            }
            catch (IOException e) {
                // The header was read or not; nothing more to do.
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata info) {
        listener.onTrackInfo(info);
    }
}
