/*
 * Keeps one current audio cache map of song URLs to cached files and their status, plus a static
 * registry of maps by file name, and drives helper services for loading, saving, downloading and
 * background updating through local broadcasts. Requests arrive through onStartCommand or the
 * public API methods. requestDownload starts the downloader, raises activeDownloads and shows a
 * foreground notification. The receivers apply the downloader's events to the map and, once the
 * count falls back to zero, save the map if it changed since the last save and leave the
 * foreground. The fields loadingFileName, savingFileName and pendingFileName let one load and one
 * save run at a time, and statusChangeListener stamps every map change into lastChangeTime so the
 * save decision can see it.
 */
package com.ixdaren.selenagomezsongsoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that manages the audio cache map, downloads and deletes cached
 * files and broadcasts their state.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Handles results from the loader service. LOADED either folds a separately loaded map into
     * the current file (when MERGE_AND_DELETE is set) or opens the current file's map. CANCELLED,
     * FILE_NOT_FOUND and ERROR matter here only when they name the file in loadingFileName; they
     * then rebroadcast and clear that name.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if( "com.ixdaren.selenagomezsongsoffline.AudioCacheLoader.broadcast.LOADED".equals(action) ) {
                String fileName = intent.getStringExtra(
                        "com.ixdaren.selenagomezsongsoffline.extra.FILENAME");

                if( fileName != null && fileName.length() > 0 ) {
                    // In merge mode the loaded map is looked up in the static registry by its own
                    // name. If nothing is registered there, or the name is the current file, the
                    // branch does nothing and sends no LOADED broadcast.
                    if( intent.getBooleanExtra(
                            "com.ixdaren.selenagomezsongsoffline.extra.MERGE_AND_DELETE", false ) ) {
                        // Merge the loaded map into the current one and delete its file
                        if( fileName != null && fileName.length() > 0 &&
                                !fileName.equals(currentFileName) ) {
                            AudioCacheMap map = getCache( fileName );

                            if( map != null ) {
                                if( map != null ) {
                                    // The registered map is about to become the current one, so it
                                    // gets this service's listeners; its later deletions and
                                    // status changes then reach the broadcasts and lastChangeTime.
                                    map.deleteListener = deleteListener;
                                    map.statusChangeListener = statusChangeListener;

                                    // merge is called on the loaded map with the current map as
                                    // its argument, so the combined result lives in the loaded
                                    // object. That object then replaces cacheMap. The identity
                                    // check avoids merging a map into itself.
                                    if( map != cacheMap && cacheMap != null ) {
                                        map.merge( cacheMap );
                                    }

                                    cacheMap = map;
                                    // The merged map is registered under the current file's name
                                    // so getCache(currentFileName) returns it. registerCache
                                    // ignores an empty currentFileName.
                                    registerCache( currentFileName, cacheMap );
                                }

                                // getFileStreamPath resolves the name inside the app's internal
                                // files folder. The merged-away source file is deleted in the
                                // background and the result of that deletion is ignored.
                                File audioCacheFile = getFileStreamPath( fileName );
                                final String audioCachePath = audioCacheFile.getAbsolutePath();
                                if( audioCacheFile.exists() ) {
                                    new FileDeleteTask(
                                            new FileDeleteTask.DeleteCallback() {
                                                @Override
                                                public void onDelete(
                                                        boolean succeeded ) { }
                                            }
                                    ).execute( audioCachePath );
                                }

                                // The name is recorded in preferences, so wasNotFound later
                                // returns true for it, and it is dropped from the registry, so
                                // getCache for it returns null from now on.
                                markNotFound( AudioCacheService.this, fileName );
                                if (fileName != null && fileName.length() > 0 &&
                                        cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                                // Stamping a change makes hasChangedSinceSave true, so the next
                                // saveCurrentIfChanged writes the merged map to the current file.
                                lastChangeTime = System.currentTimeMillis();

                                broadcastLoaded( fileName );
                                return;
                            }
                        }
                    } else {
                        // A plain load is applied only if its file is still current. A load
                        // finishing after the current file changed is dropped, but its file no
                        // longer counts as loading.
                        if (fileName.equals(currentFileName)) {
                            // openCache with merge true adopts the registered map, merging the
                            // previous current map into it. If no map is registered, openCache
                            // makes an empty one and calls startLoading. That call is skipped
                            // while loadingFileName still equals this name, because
                            // loadingFileName is cleared only at the end of this block.
                            openCache(fileName, true);

                            // A load that was also waiting as pending is now satisfied, so it must
                            // not be started again after a save.
                            if (fileName.equals(pendingFileName)) {
                                pendingFileName = "";
                            }

                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(fileName);

                            loadingFileName = "";
                        } else if (fileName.equals(loadingFileName)) {
                            loadingFileName = "";
                        }
                    }
                }
            } else if( "com.ixdaren.selenagomezsongsoffline.AudioCacheLoader.broadcast.CANCELLED".equals( action ) ) {
                String fileName = intent.getStringExtra(
                        "com.ixdaren.selenagomezsongsoffline.extra.FILENAME" );
                // A cancellation is reported only for the load this service is tracking;
                // cancellations of other files are ignored.
                if( fileName != null && fileName.equals( loadingFileName ) ) {
                    broadcastCancelled( fileName );
                    loadingFileName = "";
                }
            } else if( "com.ixdaren.selenagomezsongsoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals( action ) ) {
                String fileName = intent.getStringExtra(
                        "com.ixdaren.selenagomezsongsoffline.extra.FILENAME" );
                // When a merge load finds no file, the name is only recorded as not found and
                // nothing is broadcast, since no caller is waiting on that load.
                if( intent.getBooleanExtra(
                        "com.ixdaren.selenagomezsongsoffline.extra.MERGE_AND_DELETE", false ) ) {
                    markNotFound( AudioCacheService.this, fileName );
                } else {
                    if( fileName != null && fileName.equals( loadingFileName ) ) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if( "com.ixdaren.selenagomezsongsoffline.AudioCacheLoader.broadcast.ERROR".equals( action ) ) {
                String fileName = intent.getStringExtra(
                        "com.ixdaren.selenagomezsongsoffline.extra.FILENAME" );
                // Errors from merge loads are dropped. Only a plain load of the tracked file
                // produces an ERROR broadcast and frees loadingFileName.
                if( !intent.getBooleanExtra(
                        "com.ixdaren.selenagomezsongsoffline.extra.MERGE_AND_DELETE", false ) ) {
                    if( fileName != null && fileName.equals( loadingFileName ) ) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from the saver service. Each of SAVED, CANCELLED and ERROR counts only when
     * it names the file in savingFileName. It then rebroadcasts, clears savingFileName and, if a
     * pending file name is set, starts that load and clears the name.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if( "com.ixdaren.selenagomezsongsoffline.AudioCacheSaver.broadcast.SAVED".equals( action ) ) {
                String fileName = intent.getStringExtra(
                        "com.ixdaren.selenagomezsongsoffline.extra.FILENAME" );
                if( fileName != null && fileName.equals( savingFileName ) ) {
                    // The time is taken when the save completes, not when it starts, so any change
                    // stamped before this moment counts as saved for hasChangedSinceSave. For
                    // example, a change at 120 followed by SAVED at 130 leaves lastChangeTime
                    // below lastSavedTime.
                    lastSavedTime = System.currentTimeMillis();

                    Intent savedIntent = new Intent();
                    // The saver's result is re-sent under the service's own SAVED action, so
                    // listeners of this service need to watch only one set of actions.
                    savedIntent.setAction("com.ixdaren.selenagomezsongsoffline.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.ixdaren.selenagomezsongsoffline.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(savedIntent);

                    // savingFileName is cleared before the pending load starts; the loader and
                    // saver state are independent, but a later save of the same name would
                    // otherwise be refused by startSaving.
                    savingFileName = "";

                    if (pendingFileName != null &&
                            pendingFileName.length() > 0) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if( "com.ixdaren.selenagomezsongsoffline.AudioCacheSaver.broadcast.CANCELLED".equals( action ) ) {
                String fileName = intent.getStringExtra(
                        "com.ixdaren.selenagomezsongsoffline.extra.FILENAME" );
                if( fileName != null && fileName.equals( savingFileName ) ) {
                    // A cancelled save leaves lastSavedTime unchanged, so the map still counts as
                    // changed and the next saveCurrentIfChanged tries again.
                    broadcastCancelled( fileName );

                    savingFileName = "";

                    if( pendingFileName != null &&
                            pendingFileName.length() > 0 ) {
                        startLoading( pendingFileName );
                        pendingFileName = "";
                    }
                }
            } else if( "com.ixdaren.selenagomezsongsoffline.AudioCacheSaver.broadcast.ERROR".equals( action ) ) {
                String fileName = intent.getStringExtra(
                        "com.ixdaren.selenagomezsongsoffline.extra.FILENAME" );
                if( fileName != null && fileName.equals( savingFileName ) ) {
                    // A failed save likewise keeps the changed state. The pending load still
                    // starts, because nothing else would start it.
                    broadcastError();

                    savingFileName = "";

                    if( pendingFileName != null &&
                            pendingFileName.length() > 0 ) {
                        startLoading( pendingFileName );
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the downloader's events for single URLs. An event touches the current map when its
     * AUDIO_CACHE_FILENAME equals currentFileName, or when the current map already holds the URL.
     * For example, suppose a download is requested while "a.dat" is current and "b.dat" is opened
     * before it finishes: DOWNLOADED arrives tagged "a.dat", updates b's map only if b holds the
     * URL, and is also forwarded to the updater for "a.dat".
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String audioCacheFileName = intent.getStringExtra(
                    "com.ixdaren.selenagomezsongsoffline.extra.AUDIO_CACHE_FILENAME" );
            // The tag comes from requestDownload, which sets it to currentFileName at request
            // time. A missing tag counts as not current.
            boolean fromCurrentAudioCache = audioCacheFileName != null &&
                    audioCacheFileName.equals( currentFileName );

            // DOWNLOADING marks the item and adds the URL to pendingUrls without touching
            // activeDownloads. Adding a URL that is already there changes nothing, because
            // pendingUrls is a set.
            if( "com.ixdaren.selenagomezsongsoffline.FileDownloader.broadcast.DOWNLOADING".equals( action ) ) {
                String fromUri = intent.getStringExtra(
                        "com.ixdaren.selenagomezsongsoffline.extra.FROM_URI" );

                if (fromUri != null && fromUri.length() > 0 &&
                        (fromCurrentAudioCache ||
                        cacheMap.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra(
                            "com.ixdaren.selenagomezsongsoffline.extra.TO_PATH" );

                    cacheMap.setProgress( fromUri,
                            CacheItem.Status.DOWNLOADING );
                    addPendingUrl( fromUri );

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.ixdaren.selenagomezsongsoffline.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.ixdaren.selenagomezsongsoffline.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.ixdaren.selenagomezsongsoffline.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            // Both this test and the one above compare the same action, so at most one of the two
            // blocks runs for a broadcast.
            if( "com.ixdaren.selenagomezsongsoffline.FileDownloader.broadcast.DOWNLOADED".equals( action ) ) {
                String fromUri = intent.getStringExtra(
                        "com.ixdaren.selenagomezsongsoffline.extra.FROM_URI" );

                if (fromUri != null && fromUri.length() > 0 &&
                        (fromCurrentAudioCache ||
                        cacheMap.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra(
                            "com.ixdaren.selenagomezsongsoffline.extra.TO_PATH" );

                    // The flag and the DOWNLOADED status are both set through the map, which can
                    // fire statusChangeListener and so stamp lastChangeTime, making the later save
                    // happen.
                    cacheMap.setFlag( fromUri, true );
                    cacheMap.setProgress( fromUri,
                            CacheItem.Status.DOWNLOADED );

                    // Autoplay download?
                    if( intent.getBooleanExtra(
                            "com.ixdaren.selenagomezsongsoffline.extra.AUTOPLAY", false ) ) {
                        PendingIntent autoplayPendingIntent = intent.getParcelableExtra(
                                "com.ixdaren.selenagomezsongsoffline.extra.AUTOPLAY_INTENT" );
                        if( autoplayPendingIntent != null ) {
                            try {
                                autoplayPendingIntent.send();
                            } catch( PendingIntent.CanceledException e ) {
                            }
                        }
                    }

                    // This must be decided before the URL is removed below, because isPending
                    // reads pendingUrls; computed afterwards it would be false for every pending
                    // URL.
                    boolean shouldDecrementCount = fromCurrentAudioCache ||
                            isPending(fromUri);
                    // The set is dropped to null once empty. isPending and addPendingUrl both
                    // treat null as an empty set.
                    if( pendingUrls != null ) {
                        pendingUrls.remove( fromUri );

                        if( pendingUrls.isEmpty() ) {
                            pendingUrls = null;
                        }
                    }

                    broadcastDownloaded(fromUri, toPath);

                    // Decrement the active download count and save when it reaches zero.
                    if( shouldDecrementCount ) {
                        if( --activeDownloads <= 0 ) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();

                            stopForeground( true );
                        }
                    }
                }

                // A download tagged with another cache file is handed to the updater service so
                // that file records it. This runs even when the block above has already updated
                // the current map for the same URL.
                if( !fromCurrentAudioCache ) {
                    // The download belongs to another cache file, update that one in the background
                    String toPath = intent.getStringExtra(
                            "com.ixdaren.selenagomezsongsoffline.extra.TO_PATH" );

                    // All three values must be present; an untagged download, or one with no URL
                    // or path, is not forwarded at all.
                    if (audioCacheFileName != null && audioCacheFileName.length() > 0 &&
                            fromUri != null && fromUri.length() > 0 &&
                            toPath != null && toPath.length() > 0) {
                        Intent service = new Intent(
                                "com.ixdaren.selenagomezsongsoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // All of the downloader's extras, including the autoplay flags and
                            // intent, are copied. The three extras below then set the fields the
                            // updater reads by its own keys.
                            service.putExtras(intent.getExtras());
                        }
                        service.putExtra("com.ixdaren.selenagomezsongsoffline.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                        service.putExtra("com.ixdaren.selenagomezsongsoffline.extra.KEY", fromUri);
                        service.putExtra("com.ixdaren.selenagomezsongsoffline.extra.PATH", toPath);

                        // startForegroundService is used because this may run while the app is in
                        // the background; on Android 8 and later the started service must then
                        // call startForeground promptly itself.
                        ContextCompat.startForegroundService( AudioCacheService.this, service );
                    }
                }
            } else if( "com.ixdaren.selenagomezsongsoffline.FileDownloader.broadcast.PROGRESS".equals( action ) ) {
                // PROGRESS updates only the shared notification and leaves the map alone.
                String fromUri = intent.getStringExtra(
                        "com.ixdaren.selenagomezsongsoffline.extra.FROM_URI" );

                if (fromUri != null && fromUri.length() > 0 &&
                        (fromCurrentAudioCache ||
                        cacheMap.hasItem(fromUri))) {
                    long bytesRead = intent.getLongExtra(
                            "com.ixdaren.selenagomezsongsoffline.extra.PROGRESS_BYTES", 0 );
                    long bytesTotal = intent.getLongExtra(
                            "com.ixdaren.selenagomezsongsoffline.extra.TOTAL_BYTES", 0 );
                    String path = intent.getStringExtra(
                            "com.ixdaren.selenagomezsongsoffline.extra.TO_PATH" );

                    // Only the last path segment is shown. "/data/audio_cache/abc.mp3" becomes
                    // "abc.mp3"; a path with no '/' but with backslashes, such as "a\\b.mp3",
                    // becomes "b.mp3"; a name with neither separator is shown whole.
                    if( path == null ) {
                        path = "";
                    } else {
                        int pos = path.lastIndexOf( '/' );
                        if( pos < 0 ) pos = path.lastIndexOf( '\\' );
                        if( pos >= 0 ) {
                            path = path.substring( pos + 1 );
                        }
                    }

                    // Both byte counts are cast to int for setProgress, and indeterminate is
                    // false, so the bar is drawn from these two values.
                    Notification notification =
                            getNotificationBuilder()
                                    .setContentText( path )
                                    .setProgress( (int) bytesTotal, (int) bytesRead, false )
                                    .build();
                    // The notification id matches the one used by startForeground, so this
                    // replaces the foreground notification instead of adding a second one.
                    notificationManager.notify( R.id.audio_download_notification, notification );
                }
            } else if( "com.ixdaren.selenagomezsongsoffline.FileDownloader.broadcast.CANCELLED".equals( action ) ) {
                // CANCELLED marks the item and releases its count only when the download was
                // tagged current or is pending here. Here the URL is removed before the count is
                // lowered; no separate decision flag is needed because the test comes first.
                String fromUri = intent.getStringExtra(
                        "com.ixdaren.selenagomezsongsoffline.extra.FROM_URI" );

                if (fromUri != null && fromUri.length() > 0 &&
                        (fromCurrentAudioCache ||
                        cacheMap.hasItem(fromUri))) {
                    cacheMap.setProgress( fromUri,
                            CacheItem.Status.CANCELLED );

                    // Decrement the active download count and save when it reaches zero.
                    if (fromCurrentAudioCache || isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();

                            stopForeground( true );
                        }
                    }
                }
            } else if( "com.ixdaren.selenagomezsongsoffline.FileDownloader.broadcast.ERROR".equals( action ) ) {
                // ERROR marks the item, rebroadcasts and releases the count under the same rule as
                // CANCELLED.
                String fromUri = intent.getStringExtra(
                        "com.ixdaren.selenagomezsongsoffline.extra.FROM_URI" );

                if (fromUri != null && fromUri.length() > 0 &&
                        (fromCurrentAudioCache ||
                        cacheMap.hasItem(fromUri))) {
                    cacheMap.setProgress( fromUri,
                            CacheItem.Status.ERROR );

                    String errorMessage = intent.getStringExtra(
                            "com.ixdaren.selenagomezsongsoffline.extra.ERROR_MESSAGE" );
                    // A downloader message is forwarded in the FILE extra of the service's ERROR
                    // broadcast. Without one, broadcastError sends that extra empty.
                    if( errorMessage != null && errorMessage.length() > 0 ) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.ixdaren.selenagomezsongsoffline.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.ixdaren.selenagomezsongsoffline.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    // Decrement the active download count and save when it reaches zero.
                    if (fromCurrentAudioCache || isPending(fromUri)) {
                        if( pendingUrls != null ) {
                            pendingUrls.remove( fromUri );
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();

                            stopForeground( true );
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from the updater service, which writes a finished download into a cache file
     * that is not current. SAVED may send the autoplay intent and always rebroadcasts DOWNLOADED.
     * CANCELLED and ERROR only release the download's count and send nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if( "com.ixdaren.selenagomezsongsoffline.AudioCacheUpdater.broadcast.SAVED".equals( action ) ) {
                String key = intent.getStringExtra(
                        "com.ixdaren.selenagomezsongsoffline.extra.KEY" );

                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(
                            "com.ixdaren.selenagomezsongsoffline.extra.PATH");

                    if( intent.getBooleanExtra(
                            "com.ixdaren.selenagomezsongsoffline.extra.AUTOPLAY", false ) ) {
                        PendingIntent autoplayPendingIntent = intent.getParcelableExtra(
                                "com.ixdaren.selenagomezsongsoffline.extra.AUTOPLAY_INTENT" );
                        if( autoplayPendingIntent != null ) {
                            try {
                                autoplayPendingIntent.send();
                            } catch( PendingIntent.CanceledException e ) {
                            }
                        }
                    }

                    // Each started URL is released once. If the downloader receiver already
                    // removed it, because the current map held the URL, it is no longer pending
                    // and only the broadcast is sent. Otherwise the count is released here.
                    if( isPending( key ) ) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);

                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        if( --activeDownloads <= 0 ) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();

                            stopForeground( true );
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if( "com.ixdaren.selenagomezsongsoffline.AudioCacheUpdater.broadcast.CANCELLED".equals( action ) ) {
                String key = intent.getStringExtra(
                        "com.ixdaren.selenagomezsongsoffline.extra.KEY" );
                // A cancelled update of a URL this service was not tracking is ignored.
                if( key != null && key.length() > 0 ) {
                    if( isPending( key ) ) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        if( --activeDownloads <= 0 ) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();

                            stopForeground( true );
                        }
                    }
                }
            } else if( "com.ixdaren.selenagomezsongsoffline.AudioCacheUpdater.broadcast.ERROR".equals( action ) ) {
                String key = intent.getStringExtra(
                        "com.ixdaren.selenagomezsongsoffline.extra.KEY" );
                // Same release rule as CANCELLED; the error itself is not rebroadcast.
                if( key != null && key.length() > 0 ) {
                    if( isPending( key ) ) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        if( --activeDownloads <= 0 ) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();

                            stopForeground( true );
                        }
                    }
                }
            }
        }
    }

    /**
     * Static registry of maps by cache file name, shared by every instance and by the static
     * helpers. It stays null until the first registerCache, and getCache treats null as empty.
     */
    static private Map<String, AudioCacheMap> cacheMaps;

    /**
     * Null or empty names are ignored. A null map removes the entry, since ConcurrentHashMap
     * accepts no null values, and registering a name again replaces the earlier map.
     */
    public static void registerCache(
            @NonNull String fileName, @Nullable AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(fileName, cacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Records the name under "notfound_" plus the name in this service's private preferences.
     * apply writes in the background, but the value is visible to wasNotFound in this process
     * right away.
     */
    private static void markNotFound(
            Context context, @NonNull String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sharedPrefs = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * fileName must not be null, since length is read without a check. An empty name returns false
     * without opening the preferences.
     */
    static boolean wasNotFound(
            Context context, @NonNull String fileName) {
        boolean notFound = false;

        if (fileName.length() > 0) {
            SharedPreferences sharedPrefs = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                notFound = sharedPrefs.getBoolean("notfound_" + fileName, false);
            }
        }

        return notFound;
    }

    /**
     * The file of a song the shared audio_cache.dat has downloaded, or null.
     */
    static String getDownloadedPath(String uri) {
        // Reads only the map registered as audio_cache.dat, not the current map. The result is
        // null when that map is not registered, lacks the URL, or has the item's downloaded field
        // false.
        AudioCacheMap map = getCache("audio_cache.dat");
        return (map != null && map.hasItem(uri) && map.item(uri).downloaded) ? map.getFilePath(uri) : null;
    }

    /**
     * Null for a null or empty name, an unset registry or an unregistered name.
     */
    public static AudioCacheMap getCache(@Nullable String fileName) {
        AudioCacheMap cacheMap = null;

        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            cacheMap = cacheMaps.get(fileName);
        }

        return cacheMap;
    }

    /**
     * Passed to every AudioCacheMap this class creates. Its meaning is defined by AudioCacheMap.
     */
    private static final int DEFAULT_AUDIO_CACHE_SIZE = 1024;

    static int getDefaultCacheSize() {
        return DEFAULT_AUDIO_CACHE_SIZE;
    }

    /**
     * Each bind gets a new binder wrapping this service, so clients call the API methods on this
     * instance directly.
     */
    @Override
    public IBinder onBind( Intent intent ) {
        return new AudioCacheBinder<AudioCacheService>( this );
    }

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Milliseconds from System.currentTimeMillis. Both fields start at 0, so nothing counts as
     * changed until a listener or setSavedPosition stamps lastChangeTime.
     */
    private long lastSavedTime;
    private long lastChangeTime;
    /**
     * The file being saved, or "" when none. It is set by startSaving and cleared by the saver
     * receiver; onCreate and onDestroy reset it.
     */
    private String savingFileName;
    /**
     * The file being loaded, or "" when none. startLoading refuses to start the same name again
     * while this holds it.
     */
    private String loadingFileName;
    private String pendingFileName = "";
    // URLs whose downloads were started by this service and are not finished yet
    private Set<String> pendingUrls;
    /**
     * Raised only in startForegroundNotification and lowered by the finish events in the
     * receivers. Reaching zero triggers the save and the end of the foreground state.
     */
    private int activeDownloads;
    private AudioCacheApi.StatusListener listener;
    /**
     * Given to every map this service adopts. A deletion driven by the map becomes a DELETED
     * broadcast, and a failed one becomes an ERROR broadcast with a formatted message.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final
        void onDeleted( String key, String path, boolean deleted ) {
            if( deleted ) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(
                        key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * The current map. It starts out empty, is replaced by openCache and by loader merges, and is
     * set to null in onDestroy; this is why the API methods check it for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(
            DEFAULT_AUDIO_CACHE_SIZE, deleteListener );
    /**
     * The current cache file name, "" until openCache runs. Downloads are tagged with it, and
     * saves and loads without a name fall back to it.
     */
    String currentFileName = "";
    LocalBroadcastManager broadcastManager;
    /**
     * Each call counts one more active download. Repeated calls reuse the same notification id, so
     * only one notification shows.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;

        startForeground(R.id.audio_download_notification, notification);
    }

    private void addPendingUrl(String url) {
        if (pendingUrls == null) {
            // ArraySet is created on first use and set back to null by the receivers once it is
            // empty again.
            pendingUrls = new ArraySet<String>();
        }

        pendingUrls.add(url);
    }

    /**
     * Null, empty and already-loading names are ignored. loadingFileName is set before the service
     * starts, so a repeat request in the meantime is dropped. The result arrives at
     * AudioCacheLoaderReceiver.
     */
    final void startLoading(String fileName) {
        if( fileName != null && fileName.length() > 0 &&
                !fileName.equals( loadingFileName ) ) {
            Intent loaderService = new Intent(
                    this, AudioCacheLoader.class );

            loaderService.putExtra(
                    "com.ixdaren.selenagomezsongsoffline.extra.FILENAME", fileName );

            loadingFileName = fileName;
            startService( loaderService );

            // Starting the pending file directly means the saver receiver will not start it a
            // second time.
            if( fileName.equals( pendingFileName ) ) {
                pendingFileName = "";
            }
        }
    }

    /**
     * The map is registered under the name before the saver starts, so getCache finds it under
     * that name. A second save of the same name while one runs is dropped. A different name
     * replaces savingFileName, so the first save's result no longer matches and the saver receiver
     * ignores it.
     */
    private void startSaving(
            @Nullable String fileName, @Nullable AudioCacheMap cacheMap) {
        if( fileName != null && fileName.length() > 0 && cacheMap != null &&
                !fileName.equals( savingFileName ) ) {
            Intent saverService = new Intent(
                    this, AudioCacheSaver.class );
            registerCache(fileName, cacheMap);
            saverService.putExtra(
                    "com.ixdaren.selenagomezsongsoffline.extra.FILENAME", fileName );

            savingFileName = fileName;
            ContextCompat.startForegroundService( this, saverService );
        }
    }

    /**
     * For example, lastChangeTime 2000 and lastSavedTime 1500 give true; after a SAVED at 2100 it
     * becomes false until the next change.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSavedTime;
    }

    private void saveCurrentIfChanged() {
        if( hasChangedSinceSave() ) {
            // Saves the current map under the current name; with an empty currentFileName,
            // startSaving does nothing.
            startSaving( currentFileName, cacheMap );
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // broadcastManager is set first, since the receivers registered below and every broadcast
        // helper use it.
        broadcastManager = LocalBroadcastManager.getInstance( this );
        notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE );
        // NetworkChecker holds the application context statically; requestDownload and deleteItem
        // depend on its isAvailable check.
        NetworkChecker.context = getApplicationContext();
        // Cached files go to the app's external files folder, or its internal one without it
        File storage = getExternalFilesDir( null );
        // cacheFolder is static, so this choice applies to every AudioCacheMap, including ones
        // created by other components.
        AudioCacheMap.cacheFolder = new File( storage != null ? storage : getFilesDir(),
                "audio_cache" ).getAbsolutePath();

        // Channels exist only from Android 8. The id "audio_cache" must match the one in
        // getNotificationBuilder, or notifications on that channel are not shown.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(
                            R.string.audio_manager_notification_channel ),
                    NotificationManager.IMPORTANCE_LOW );
            channel.setLockscreenVisibility( Notification.VISIBILITY_SECRET );
            channel.setShowBadge( false );
            channel.enableLights( false );
            channel.enableVibration( false );
            notificationManager.createNotificationChannel( channel );
        }

        // A map that is null or the shared EMPTY map is replaced, so the listener assignment below
        // never lands on the shared EMPTY object.
        if( cacheMap == null || cacheMap == AudioCacheMap.EMPTY ) {
            cacheMap = new AudioCacheMap(
                    DEFAULT_AUDIO_CACHE_SIZE, deleteListener );
        }
        cacheMap.statusChangeListener = statusChangeListener;

        // Each receiver is registered once, guarded by its field. Every filter lists
        // CATEGORY_DEFAULT, which the senders here also add to their intents.
        if( downloaderReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixdaren.selenagomezsongsoffline.FileDownloader.broadcast.DOWNLOADED" );
            intentFilter.addAction(
                    "com.ixdaren.selenagomezsongsoffline.FileDownloader.broadcast.DOWNLOADING" );
            intentFilter.addAction(
                    "com.ixdaren.selenagomezsongsoffline.FileDownloader.broadcast.PROGRESS" );
            intentFilter.addAction(
                    "com.ixdaren.selenagomezsongsoffline.FileDownloader.broadcast.CANCELLED" );
            intentFilter.addAction(
                    "com.ixdaren.selenagomezsongsoffline.FileDownloader.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(
                        downloaderReceiver, intentFilter);
            }
        }

        if( saverReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixdaren.selenagomezsongsoffline.AudioCacheSaver.broadcast.SAVED" );
            intentFilter.addAction(
                    "com.ixdaren.selenagomezsongsoffline.AudioCacheSaver.broadcast.CANCELLED" );
            intentFilter.addAction(
                    "com.ixdaren.selenagomezsongsoffline.AudioCacheSaver.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(
                        saverReceiver, intentFilter);

                // The save and load trackers are reset only when their receiver is registered,
                // because no earlier result could reach this instance.
                savingFileName = "";
            }
        }

        if( loaderReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixdaren.selenagomezsongsoffline.AudioCacheLoader.broadcast.LOADED" );
            intentFilter.addAction(
                    "com.ixdaren.selenagomezsongsoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND" );
            intentFilter.addAction(
                    "com.ixdaren.selenagomezsongsoffline.AudioCacheLoader.broadcast.CANCELLED" );
            intentFilter.addAction(
                    "com.ixdaren.selenagomezsongsoffline.AudioCacheLoader.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(
                        loaderReceiver, intentFilter);

                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixdaren.selenagomezsongsoffline.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction(
                    "com.ixdaren.selenagomezsongsoffline.AudioCacheUpdater.broadcast.CANCELLED" );
            intentFilter.addAction(
                    "com.ixdaren.selenagomezsongsoffline.AudioCacheUpdater.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(
                        updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Assumes a non-null intent with an action. With START_NOT_STICKY the system does not restart
     * the service with a null intent after killing it. START only makes sure the service is
     * running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if( action.equals( "com.ixdaren.selenagomezsongsoffline.AudioCache.action.START" ) ) {
        } else if( action.equals( "com.ixdaren.selenagomezsongsoffline.AudioCache.action.SAVE_CACHE" ) ) {
            String fileName = intent.getStringExtra(
                    "com.ixdaren.selenagomezsongsoffline.extra.FILENAME" );
            // A missing or empty name falls back to the current file. If both are empty, saveCache
            // and startSaving do nothing.
            if( ( fileName == null || fileName.length() == 0 ) &&
                    currentFileName != null && currentFileName.length() > 0 ) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save runs only when hasChangedSinceSave is true;
            // without it, the save always runs.
            if( !intent.getBooleanExtra(
                    "com.ixdaren.selenagomezsongsoffline.extra.ONLY_IF_CHANGED", false ) ||
                    hasChangedSinceSave() ) {
                saveCache(fileName);
            }
        } else if( action.equals( "com.ixdaren.selenagomezsongsoffline.AudioCache.action.LOAD_CACHE" ) ) {
            String fileName = intent.getStringExtra(
                    "com.ixdaren.selenagomezsongsoffline.extra.FILENAME" );
            if( ( fileName == null || fileName.length() == 0 ) &&
                    currentFileName != null && currentFileName.length() > 0 ) {
                fileName = currentFileName;
            }
            startLoading( fileName );
        } else if( action.equals( "com.ixdaren.selenagomezsongsoffline.AudioCache.action.SET_ITEM" ) ) {
        } else if( action.equals( "com.ixdaren.selenagomezsongsoffline.AudioCache.action.DOWNLOAD" ) ) {
            // The boolean result is dropped; the outcome reaches clients through the broadcasts.
            requestDownload(
                    intent.getStringExtra( "com.ixdaren.selenagomezsongsoffline.extra.FROM_URI" ),
                    intent.getBooleanExtra( "com.ixdaren.selenagomezsongsoffline.extra.OVERWRITE", false ),
                    intent.getBooleanExtra( "com.ixdaren.selenagomezsongsoffline.extra.AUTOPLAY", false ),
                    (PendingIntent) intent.getParcelableExtra( "com.ixdaren.selenagomezsongsoffline.extra.AUTOPLAY_INTENT" ) );
        } else if( action.equals( "com.ixdaren.selenagomezsongsoffline.AudioCache.action.DELETE" ) ) {
            deleteItem(intent.getStringExtra("com.ixdaren.selenagomezsongsoffline.extra.FROM_URI"));
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered before the final save, so no further event changes the map. As a
     * result the save started here reports to no receiver of this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrentIfChanged();

        if( cacheMap != null ) {
            // Listeners are detached so a map kept in the static registry no longer calls back
            // into this destroyed service.
            cacheMap.statusChangeListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * DOWNLOADED carries the source URL and the local path, the same pair used by DELETED and
     * ALREADY_IN_CACHE.
     */
    final void broadcastDownloaded(
            String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixdaren.selenagomezsongsoffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixdaren.selenagomezsongsoffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixdaren.selenagomezsongsoffline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * LOADED names the file whose map is now current or merged in.
     */
    final void broadcastLoaded( String fileName ) {
        Intent intent = new Intent();
        intent.setAction("com.ixdaren.selenagomezsongsoffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixdaren.selenagomezsongsoffline.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled( String fileName ) {
        Intent intent = new Intent();
        intent.setAction("com.ixdaren.selenagomezsongsoffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixdaren.selenagomezsongsoffline.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE extra.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ixdaren.selenagomezsongsoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixdaren.selenagomezsongsoffline.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError, this sends both the item key and a readable message.
     */
    final void broadcastErrorMessage( String file, String errorMessage ) {
        Intent intent = new Intent();
        intent.setAction("com.ixdaren.selenagomezsongsoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixdaren.selenagomezsongsoffline.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.ixdaren.selenagomezsongsoffline.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(
            String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixdaren.selenagomezsongsoffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixdaren.selenagomezsongsoffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixdaren.selenagomezsongsoffline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when requestDownload finds an existing file, in place of starting a download.
     */
    private void broadcastAlreadyInCache(
            String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixdaren.selenagomezsongsoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixdaren.selenagomezsongsoffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixdaren.selenagomezsongsoffline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final
    void openCache(@NonNull String fileName, boolean merge) {
        // If the name is registered, that map is adopted. Otherwise an empty map becomes current
        // at once and is registered, and startLoading then fills it through the loader receiver.
        AudioCacheMap newCache = getCache(fileName);
        if( newCache == null ) {
            cacheMap = new AudioCacheMap(DEFAULT_AUDIO_CACHE_SIZE,
                    deleteListener);
            cacheMap.statusChangeListener = statusChangeListener;
            registerCache(fileName, cacheMap);

            startLoading(fileName);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusChangeListener = statusChangeListener;

            // Merging happens only when asked for and when the two maps are different objects;
            // otherwise the previous current map is simply replaced.
            if( merge && cacheMap != null && newCache != cacheMap ) {
                newCache.merge( cacheMap );
            }

            cacheMap = newCache;
        }
        // The name changes even when a load is still running, so a plain load for an older name
        // that finishes later is ignored by the loader receiver.
        currentFileName = fileName;
    }

    /**
     * The current map is always the one saved, whatever the name, so a SAVE_CACHE with another
     * name writes the current map under that name.
     */
    final
    void saveCache(String fileName) {
        startSaving(fileName, cacheMap);
    }

    /**
     * Called by the maps on every status change. It stamps lastChangeTime, so the next
     * saveCurrentIfChanged saves, and broadcasts the status's enum name together with the key
     * given by the map.
     */
    private AudioCacheApi.StatusListener statusChangeListener =
            new AudioCacheApi.StatusListener() {
        @Override
        public final
        void onStatusChange(final String fileName, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.ixdaren.selenagomezsongsoffline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ixdaren.selenagomezsongsoffline.extra.STATUS", status.name());
            intent.putExtra("com.ixdaren.selenagomezsongsoffline.extra.FILE", fileName);
            broadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChange(fileName, status);
            }
        }
    };

    @Override
    public
    void setItemIndex(String fileName, int index) {
        // Each of these setters does nothing when there is no current map, as after onDestroy.
        if (cacheMap != null) {
            cacheMap.setIndexAt(fileName, index);
        }
    }

    @Override
    public
    void setItemStatusAt(String fileName, int index, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatusAt(fileName, index, status);
        }
    }

    @Override
    public
    void setItemStatus(String fileName, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setProgress( fileName, status );
        }
    }

    @Override
    public
    void setItemFlagged(String fileName, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag( fileName, flag );
        }
    }

    /**
     * One builder is created lazily and shared. requestDownload and the PROGRESS handler both
     * change its content text before building, so each notification shows the text set just before
     * it.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if( notificationBuilder == null ) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache" )
                    .setContentTitle( getString( R.string.status_downloading ) )
                    .setCategory( Notification.CATEGORY_SERVICE )
                    .setSmallIcon( android.R.drawable.stat_sys_download )
                    .setTicker( "" )
                    .setOnlyAlertOnce( true )
                    .setOngoing( true )
                    .setShowWhen( false );
        }

        return notificationBuilder;
    }

    public
    boolean requestDownload(
            final String fromUri, boolean overwrite,
            final boolean autoplay, final PendingIntent autoplayIntent ) {
        // A URL already being downloaded returns true at once and is not counted a second time.
        if( isPending( fromUri ) ) return true;

        if( cacheMap != null && fromUri != null && fromUri.length() > 0 ) {
            // Reuse the existing file unless overwriting was requested
            if( !overwrite && cacheMap.containsKey( fromUri ) ) {
                String toPath = cacheMap.getFilePath( fromUri );
                if( new File( toPath ).exists() ) {
                    cacheMap.setProgress( fromUri, CacheItem.Status.READY );

                    broadcastAlreadyInCache( fromUri, toPath );

                    return true;
                }
            }

            // Without a network the method returns false and the map is left unchanged.
            if( NetworkChecker.isAvailable() ) {
                cacheMap.setProgress( fromUri, CacheItem.Status.QUEUED );

                // The cache folder is created if needed; the result of mkdirs is ignored.
                new File(
                        cacheMap.getCachePath()
                ).mkdirs();
                // The new path is stored in the map before the downloader starts, and TO_PATH
                // below is read back from the map.
                String toPath = cacheMap.createFilePath( fromUri );
                cacheMap.setFilePath( fromUri, toPath );

                Intent downloader = new Intent(
                        this, FileDownloader.class );
                downloader.putExtra( "com.ixdaren.selenagomezsongsoffline.extra.FROM_URI", fromUri );
                downloader.putExtra( "com.ixdaren.selenagomezsongsoffline.extra.TO_PATH", cacheMap.getFilePath( fromUri ));
                downloader.putExtra( "com.ixdaren.selenagomezsongsoffline.extra.ACCEPT_HEADER", "audio/*" );
                downloader.putExtra( "com.ixdaren.selenagomezsongsoffline.extra.AUTOPLAY", autoplay );
                downloader.putExtra( "com.ixdaren.selenagomezsongsoffline.extra.AUDIO_CACHE_FILENAME", currentFileName );
                downloader.putExtra( "com.ixdaren.selenagomezsongsoffline.extra.TIMESTAMP", System.currentTimeMillis() );
                if( autoplayIntent != null ) {
                    downloader.putExtra(
                            "com.ixdaren.selenagomezsongsoffline.extra.AUTOPLAY_INTENT", autoplayIntent );
                }
                // The downloader gets OVERWRITE false whatever the caller asked for; the caller's
                // flag only decides whether an existing file is reused above.
                downloader.putExtra( "com.ixdaren.selenagomezsongsoffline.extra.OVERWRITE", false );
                // text/html is listed as unacceptable, so a web page served in place of audio can
                // be refused by the downloader.
                ArrayList<String> unacceptable = new ArrayList<String>();
                unacceptable.add( "text/html" );
                downloader.putStringArrayListExtra( "com.ixdaren.selenagomezsongsoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptable );

                // Only a queued download raises activeDownloads; its finish lowers it again.
                startForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                // The count and the foreground notification are set up before the downloader
                // starts, so finish events find a count of at least one to lower.
                startService(downloader);

                // Marking the URL pending makes repeated requests return early and lets every
                // finish event release the count.
                addPendingUrl(fromUri);

                return true;
            }
        }

        return false;
    }

    public
    boolean downloadItem( @NonNull String key ) {
        // A plain download with no overwrite and no autoplay.
        return requestDownload(key, false, false, null);
    }

    public
    boolean deleteItem( final String key ) {
        // The item must be in the map and the network check must pass. On success the method
        // returns true even when no deletion is started, as when the stored path is empty.
        if( cacheMap != null && key != null && key.length() > 0 &&
                NetworkChecker.isAvailable() && cacheMap.containsKey( key ) ) {
            final String path = cacheMap.getFilePath(key);

            if( path != null && path.length() > 0 ) {
                File file = new File(path);
                if( file.exists() ) {
                    // Deletion runs in the background. On success the flag is cleared, the status
                    // is set to READY and DELETED is sent; on failure an error message is sent.
                    new FileDeleteTask(
                            new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onDelete(boolean succeeded) {
                                    if (succeeded) {
                                        cacheMap.setFlag( key, false );
                                        cacheMap.setProgress(
                                                key,
                                                CacheItem.Status.READY);

                                        broadcastDeleted( key, path );
                                    } else {
                                        broadcastErrorMessage(key,
                                            getString(
                                                    R.string.unable_to_delete_file,
                                                    path));
                                    }
                                }
                            }
                    ).execute(path);
                } else {
                    // A missing file is treated as already deleted: the item is reset the same
                    // way, but no broadcast is sent.
                    cacheMap.setFlag(key, false);
                    cacheMap.setProgress(key, CacheItem.Status.READY);
                }
            }

            return true;
        }

        return false;
    }

    @NonNull
    public
    CacheItem item( @NonNull String key ) {
        // Never null; CacheItem.empty stands in when there is no current map.
        return cacheMap != null ? cacheMap.item( key ) : CacheItem.empty();
    }

    public
    boolean hasItem( @NonNull String key ) {
        return cacheMap != null ? cacheMap.hasItem( key ) : false;
    }

    public
    boolean isDownloaded( @NonNull String key ) {
        // Answers from containsKey, not from the item's downloaded field that getDownloadedPath
        // checks.
        return cacheMap != null ? cacheMap.containsKey( key ) : false;
    }

    @NonNull
    public
    String getFilePath( @NonNull String key ) {
        return cacheMap != null ? cacheMap.getFilePath( key ) : "";
    }

    @NonNull
    public
    String getExternalFilePath( @NonNull String key ) {
        return cacheMap != null ? cacheMap.getExternalFilePath( key ) : "";
    }

    @NonNull
    public
    String getCachePath() {
        return cacheMap != null ? cacheMap.getCachePath() : "";
    }

    /**
     * The local path of a cached file's name: an absolute path as it is, any other name in the
     * cache folder.
     */
    @NonNull
    public
    String getLocalPath( @NonNull String name ) {
        // "/sdcard/a.mp3" is returned as it is, while "a.mp3" becomes that name inside the cache
        // path. With no current map the cache path is "", and on Unix new File("", "a.mp3")
        // resolves to "/a.mp3".
        return new File( name ).isAbsolute() ? name : new File( getCachePath(), name ).getPath();
    }

    /**
     * Sets the saved play position of a track the map holds; restarting a track sets 0.
     */
    public
    void setSavedPosition( String uri, int ms ) {
        // Only URLs the map holds are updated. lastChangeTime is stamped here because assigning
        // the field directly does not go through statusChangeListener.
        if( cacheMap != null && uri != null && cacheMap.hasItem( uri ) ) {
            cacheMap.item( uri ).position = ms;
            lastChangeTime = System.currentTimeMillis();
        }
    }

    final boolean isPending(@Nullable String fromUri) {
        // False for a null URL and while the set is null, which is how the set is stored when
        // empty.
        return pendingUrls != null && fromUri != null &&
                pendingUrls.contains(fromUri);
    }
}
