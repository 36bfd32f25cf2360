/*
 * Runs one request per intent on the service's worker thread. onHandleIntent reads the item,
 * folder and type extras. setSound maps the type to a public folder and a media store flag,
 * openTrack supplies the bytes and copy writes them, and the new entry becomes that type's
 * default. Only a normal return from setSound counts as success, and every caught failure ends in
 * the same ERROR broadcast. No state is kept between intents.
 */
package com.ixdaren.selenagomezsongsoffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a track the device's ringtone, notification or alarm sound: copies the asset, or the
 * cached file of a remote song, to the public folder of that sound type as a media store entry
 * and sets that entry as the type's default. Broadcasts RINGTONE_SET, or ERROR when any step
 * fails (a remote song that is not downloaded cannot be copied).
 */
public class SetRingtoneService extends IntentService {

    /**
     * Callers put the AudioItem parcelable, the playlist folder string and a RingtoneManager type
     * int under these keys, and listen for the two actions below.
     */
    public static final String EXTRA_AUDIO_ITEM = "com.ixdaren.selenagomezsongsoffline.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.ixdaren.selenagomezsongsoffline.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.ixdaren.selenagomezsongsoffline.SetRingtoneService.RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = "com.ixdaren.selenagomezsongsoffline.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "com.ixdaren.selenagomezsongsoffline.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays false unless setSound returns normally, so a missing item or any caught exception
        // yields ACTION_ERROR.
        boolean set = false;
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        if (item != null) {
            try {
                // A missing type extra reads as 0, which matches no case in setSound and so ends
                // in ERROR.
                setSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0));
                set = true;
            }
            catch (IOException | SecurityException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(set ? ACTION_RINGTONE_SET : ACTION_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent through LocalBroadcastManager, so only receivers registered inside this app's
        // process get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * type is RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4).
     */
    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String flag;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.Media.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.Media.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.Media.IS_ALARM;
                break;
            default:
                throw new IOException("Unknown sound type " + type);
        }
        // The copy keeps the source's file name: an item uri ending in /songs/track.wav gives
        // track.wav, which is both the new file's name and the input for the MIME guess.
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null)
            throw new IOException("No file name in " + item.uri);

        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // When the name's extension gives no known type, the wildcard audio type is stored
        // instead.
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(flag, true);
        Uri uri;
        // Opened before the branch so that the finally below closes it on every path, including a
        // refused insert; copy closes only the output side.
        InputStream in = openTrack(item, folder);
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                // Scoped storage: the media store makes the file in the type's folder and the
                // copy is written through it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null)
                    throw new IOException("Media store refused " + name);
                try {
                    copy(in, getContentResolver().openOutputStream(uri));
                }
                catch (IOException e) {
                    // Removes the half-made entry so that a failed copy leaves no broken sound in
                    // the type's folder.
                    getContentResolver().delete(uri, null, null);
                    throw e;
                }
            }
            else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result is ignored; if the folder still does not exist, the FileOutputStream
                // below throws FileNotFoundException, an IOException, and the service reports
                // ERROR.
                dir.mkdirs();
                File copy = new File(dir, name);
                // A file of the same name already in the folder is overwritten.
                copy(in, new FileOutputStream(copy));
                values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // Without a media store entry, the default points at the copied file itself.
                if (uri == null)
                    uri = Uri.fromFile(copy);
            }
        }
        finally {
            in.close();
        }
        // Reached only after a complete copy. A SecurityException or IllegalArgumentException from
        // this call or the content resolver propagates to onHandleIntent, which reports ERROR.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /**
     * Copies in to out and closes out.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        // openOutputStream can return null, which becomes an IOException so that the caller's
        // cleanup and error broadcast run.
        if (out == null)
            throw new IOException("No stream to write to");
        try {
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 only at the end of the stream; a zero-byte read simply loops again.
            while ((read = in.read(buffer)) >= 0)
                out.write(buffer, 0, read);
        }
        finally {
            out.close();
        }
    }

    /**
     * An asset is read under the playlist folder; a remote song only from its downloaded copy in
     * the offline cache.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset())
            return getAssets().open(item.assetPath(folder));
        // Null means the cache holds no finished download for that uri.
        String path = AudioCacheService.getDownloadedPath(item.uri);
        if (path == null)
            throw new IOException("Not cached: " + item.uri);
        return new FileInputStream(path);
    }
}
