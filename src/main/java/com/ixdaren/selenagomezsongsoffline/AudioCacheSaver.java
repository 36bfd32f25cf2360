package com.ixdaren.selenagomezsongsoffline;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map AudioCacheService registered under FILENAME to that file in the app's
 * file storage on a worker thread and broadcasts SAVED, CANCELLED or ERROR with FILENAME. It is
 * started as a foreground service, so it shows a notification while it runs.
 */
public class AudioCacheSaver extends IntentService {
    private static final int NOTIFICATION_ID = 1;

    private LocalBroadcastManager broadcastManager;
    /** Set when the service is destroyed before a queued save has run. */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        startInForeground(this, NOTIFICATION_ID);
    }

    /**
     * Services started with startForegroundService must, from Android O on, call startForeground.
     * The "audio_cache" channel is created by AudioCacheService.
     */
    static void startInForeground(Service service, int notificationId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(notificationId, new NotificationCompat.Builder(service, "audio_cache")
                    .setSmallIcon(android.R.drawable.ic_menu_save)
                    .setContentTitle(service.getString(R.string.app_name))
                    .setOnlyAlertOnce(true)
                    .build());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        String fileName = intent.getStringExtra("com.ixdaren.selenagomezsongsoffline.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        String result;

        if (map == null) {
            result = "ERROR";
        } else if (cancelled) {
            result = "CANCELLED";
        } else {
            try {
                map.write(getFileStreamPath(fileName));
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixdaren.selenagomezsongsoffline.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ixdaren.selenagomezsongsoffline.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;

        super.onDestroy();
    }
}
