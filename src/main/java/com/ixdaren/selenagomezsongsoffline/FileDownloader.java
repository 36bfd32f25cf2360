package com.ixdaren.selenagomezsongsoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time on the worker thread, through a
 * temporary file that takes TO_PATH's place once complete. An answer other than 200, or one whose
 * Content-Type starts with one of UNACCEPTABLE_MIME_TYPES, ends in ERROR and leaves no file.
 * Broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR, each carrying the request's
 * extras. The CANCEL action cancels the downloads of FROM_URI requested up to its TIMESTAMP,
 * queued or running.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.ixdaren.selenagomezsongsoffline.FileDownloader.action.CANCEL";
    private static final long PROGRESS_INTERVAL_MS = 250;

    /**
     * The newest cancel time of each uri. Static, so that a cancel reaches the running download
     * whichever instance receives it.
     */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here on the main thread so that it reaches the download running on
        // the worker thread. It is still queued, so the service stops once the queue is done.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.ixdaren.selenagomezsongsoffline.extra.FROM_URI");
            if (fromUri != null) {
                cancelTimes.put(fromUri, intent.getLongExtra(
                        "com.ixdaren.selenagomezsongsoffline.extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;

        String fromUri = intent.getStringExtra("com.ixdaren.selenagomezsongsoffline.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.ixdaren.selenagomezsongsoffline.extra.TO_PATH");
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcast("ERROR", intent, "Nothing to download");
            return;
        }

        broadcast("DOWNLOADING", intent, null);

        File target = new File(toPath);
        if (!intent.getBooleanExtra("com.ixdaren.selenagomezsongsoffline.extra.OVERWRITE", false) && target.exists()) {
            broadcast("DOWNLOADED", intent, null);
            return;
        }

        File temp = new File(toPath + ".part");
        String error = null;
        boolean cancelled = isCancelled(intent);
        HttpURLConnection connection = null;

        try {
            if (!cancelled) {
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                String accept = intent.getStringExtra("com.ixdaren.selenagomezsongsoffline.extra.ACCEPT_HEADER");
                if (accept != null)
                    connection.setRequestProperty("Accept", accept);

                int code = connection.getResponseCode();
                String type = connection.getContentType();
                if (code != HttpURLConnection.HTTP_OK) {
                    error = "Download failed: HTTP " + code;
                } else if (isUnacceptable(type, intent.getStringArrayListExtra(
                        "com.ixdaren.selenagomezsongsoffline.extra.UNACCEPTABLE_MIME_TYPES"))) {
                    error = "Download failed: unacceptable content type " + type;
                } else {
                    cancelled = receive(connection, temp, intent);
                    if (!cancelled) {
                        target.delete();
                        if (!temp.renameTo(target))
                            error = "Unable to write " + toPath;
                    }
                }
            }
        } catch (IOException e) {
            // A download cancelled while it waited for data ends as cancelled, not as an error
            cancelled = isCancelled(intent);
            error = "Download failed: " + e.getMessage();
        } finally {
            if (connection != null)
                connection.disconnect();
        }

        if (cancelled) {
            temp.delete();
            broadcast("CANCELLED", intent, null);
        } else if (error != null) {
            temp.delete();
            broadcast("ERROR", intent, error);
        } else {
            broadcast("DOWNLOADED", intent, null);
        }
    }

    /**
     * Copies the answer's body into file, broadcasting PROGRESS now and then and once at the end.
     * Returns true when the download was cancelled midway.
     */
    private boolean receive(HttpURLConnection connection, File file, Intent intent) throws IOException {
        long total = Math.max(0, connection.getContentLength());
        long done = 0;
        long lastProgress = 0;
        byte[] buffer = new byte[8192];

        File folder = file.getParentFile();
        if (folder != null)
            folder.mkdirs();
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(file);
        try {
            int count;
            while ((count = in.read(buffer)) != -1) {
                if (isCancelled(intent))
                    return true;
                out.write(buffer, 0, count);
                done += count;
                long now = System.currentTimeMillis();
                if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                    lastProgress = now;
                    broadcastProgress(intent, done, total);
                }
            }
        } finally {
            out.close();
            in.close();
        }
        broadcastProgress(intent, done, (total > 0) ? total : done);
        return isCancelled(intent);
    }

    private static boolean isCancelled(Intent intent) {
        Long cancelTime = cancelTimes.get(intent.getStringExtra("com.ixdaren.selenagomezsongsoffline.extra.FROM_URI"));
        return (cancelTime != null) &&
                (cancelTime >= intent.getLongExtra("com.ixdaren.selenagomezsongsoffline.extra.TIMESTAMP", 0));
    }

    private static boolean isUnacceptable(String type, ArrayList<String> unacceptable) {
        if (type == null || unacceptable == null)
            return false;
        String lower = type.toLowerCase(Locale.US);
        for (String prefix : unacceptable) {
            if (lower.startsWith(prefix.toLowerCase(Locale.US)))
                return true;
        }
        return false;
    }

    private void broadcastProgress(Intent request, long bytes, long total) {
        Intent intent = new Intent("com.ixdaren.selenagomezsongsoffline.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        intent.putExtra("com.ixdaren.selenagomezsongsoffline.extra.PROGRESS_BYTES", bytes);
        intent.putExtra("com.ixdaren.selenagomezsongsoffline.extra.TOTAL_BYTES", total);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts FileDownloader.broadcast.status with the request's extras, and ERROR_MESSAGE
     * when there is one.
     */
    private void broadcast(String status, Intent request, String errorMessage) {
        Intent intent = new Intent("com.ixdaren.selenagomezsongsoffline.FileDownloader.broadcast." + status);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        if (errorMessage != null)
            intent.putExtra("com.ixdaren.selenagomezsongsoffline.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }
}
