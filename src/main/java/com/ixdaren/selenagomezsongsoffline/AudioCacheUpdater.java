package com.ixdaren.selenagomezsongsoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than AudioCacheService's current one
 * (action SET_DOWNLOADED): in the map registered under AUDIO_CACHE_FILENAME, or else the one in
 * that file, the item KEY gets the file PATH, the downloaded flag and DOWNLOADED, and the map is
 * written back. Broadcasts SAVED, CANCELLED or ERROR carrying every extra it was given.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 2;

    private LocalBroadcastManager broadcastManager;
    /** Set when the service is destroyed before a queued update has run. */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        AudioCacheSaver.startInForeground(this, NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.ixdaren.selenagomezsongsoffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;

        String fileName = intent.getStringExtra("com.ixdaren.selenagomezsongsoffline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ixdaren.selenagomezsongsoffline.extra.KEY");
        String path = intent.getStringExtra("com.ixdaren.selenagomezsongsoffline.extra.PATH");
        String result;

        if (fileName == null || fileName.length() == 0 || key == null || key.length() == 0) {
            result = "ERROR";
        } else if (cancelled) {
            result = "CANCELLED";
        } else {
            try {
                File file = getFileStreamPath(fileName);
                AudioCacheMap map = AudioCacheService.getCache(fileName);
                if (map == null) {
                    map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(
                            AudioCacheService.getDefaultCacheSize(), null);
                }
                map.setFilePath(key, path);
                map.setFlag(key, true);
                map.setProgress(key, CacheItem.Status.DOWNLOADED);
                map.write(file);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixdaren.selenagomezsongsoffline.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;

        super.onDestroy();
    }
}
