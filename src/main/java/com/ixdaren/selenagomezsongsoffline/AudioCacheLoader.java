package com.ixdaren.selenagomezsongsoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache map file named by FILENAME from the app's file storage on a worker thread,
 * registers the map with AudioCacheService under that name and broadcasts LOADED,
 * FILE_NOT_FOUND, CANCELLED or ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /** Set when the service is destroyed while a load runs: its map is then dropped. */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        String fileName = intent.getStringExtra("com.ixdaren.selenagomezsongsoffline.extra.FILENAME");
        String result;

        if (fileName == null || fileName.length() == 0) {
            result = "ERROR";
        } else {
            File file = getFileStreamPath(fileName);
            if (!file.exists()) {
                result = "FILE_NOT_FOUND";
            } else {
                try {
                    AudioCacheMap map = AudioCacheMap.read(file);
                    if (cancelled) {
                        result = "CANCELLED";
                    } else {
                        AudioCacheService.registerCache(fileName, map);
                        result = "LOADED";
                    }
                } catch (IOException e) {
                    result = "ERROR";
                }
            }
        }

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixdaren.selenagomezsongsoffline.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ixdaren.selenagomezsongsoffline.extra.FILENAME", fileName);
        broadcastIntent.putExtra("com.ixdaren.selenagomezsongsoffline.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.ixdaren.selenagomezsongsoffline.extra.MERGE_AND_DELETE", false));
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;

        super.onDestroy();
    }
}
