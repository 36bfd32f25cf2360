package com.ixdaren.selenagomezsongsoffline;

import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The offline cache: a CacheItem for each track uri, oldest first. It holds at most capacity
 * items; adding one more drops the oldest and deletes its file. Status and flag changes go to
 * statusChangeListener, deletions to deleteListener. Saved and loaded with java serialization.
 */
public class AudioCacheMap implements Serializable {
    private static final long serialVersionUID = 1L;

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** The folder cached files are downloaded to. AudioCacheService sets it in onCreate. */
    static volatile String cacheFolder = "";

    public transient DeleteListener deleteListener;
    public transient AudioCacheApi.StatusListener statusChangeListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Folds other's items into this map. An item of other replaces this map's item for the same
     * key, except that one without a file only passes on its status, so a recorded download is
     * kept.
     */
    public synchronized void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.snapshot().entrySet()) {
            CacheItem mine = this.items.get(entry.getKey());
            CacheItem theirs = entry.getValue();
            if ((mine == null) || (theirs.fileName.length() > 0))
                add(entry.getKey(), theirs);
            else
                mine.status = theirs.status;
        }
    }

    private synchronized LinkedHashMap<String, CacheItem> snapshot() {
        return new LinkedHashMap<String, CacheItem>(this.items);
    }

    public synchronized boolean hasItem(String key) {
        return this.items.containsKey(key);
    }

    /**
     * True when the key's item has a file path recorded (the file itself may be missing).
     */
    public synchronized boolean containsKey(String key) {
        CacheItem item = this.items.get(key);
        return (item != null) && (item.fileName.length() > 0);
    }

    /**
     * The key's item itself, or an empty item when there is none.
     */
    public synchronized CacheItem item(String key) {
        CacheItem item = this.items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return item(key).status;
    }

    public synchronized void setProgress(String key, CacheItem.Status status) {
        CacheItem item = obtain(key);
        if (item.status != status) {
            item.status = status;
            statusChanged(key, status);
        }
    }

    public synchronized void setFlag(String key, boolean flag) {
        CacheItem item = obtain(key);
        if (item.downloaded != flag) {
            item.downloaded = flag;
            statusChanged(key, item.status);
        }
    }

    public synchronized void setIndexAt(String key, int index) {
        obtain(key).index = index;
    }

    public synchronized void setStatusAt(String key, int index, CacheItem.Status status) {
        obtain(key).index = index;
        setProgress(key, status);
    }

    /**
     * The absolute path of the key's cached file, "" when none is recorded.
     */
    public synchronized String getFilePath(String key) {
        return item(key).fileName;
    }

    public synchronized void setFilePath(String key, String path) {
        obtain(key).fileName = (path != null) ? path : "";
    }

    /**
     * The key's cached file as a file:// uri, for players and other apps; "" when none.
     */
    public synchronized String getExternalFilePath(String key) {
        String path = getFilePath(key);
        return (path.length() > 0) ? Uri.fromFile(new File(path)).toString() : "";
    }

    public String getCachePath() {
        return cacheFolder;
    }

    /**
     * A path in the cache folder named after the uri's last segment, which no file and no other
     * item's path uses yet: "song.mp3", then "song-1.mp3", "song-2.mp3", ...
     */
    public synchronized String createFilePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if ((name == null) || (name.length() == 0))
            name = "audio";
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = name.lastIndexOf('.');
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        String path = new File(getCachePath(), name).getAbsolutePath();
        for (int i = 1; new File(path).exists() || isPathOfOtherItem(uri, path); i++)
            path = new File(getCachePath(), base + "-" + i + extension).getAbsolutePath();
        return path;
    }

    private boolean isPathOfOtherItem(String key, String path) {
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            if (!entry.getKey().equals(key) && path.equals(entry.getValue().fileName))
                return true;
        }
        return false;
    }

    private CacheItem obtain(String key) {
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = new CacheItem();
            add(key, item);
        }
        return item;
    }

    private void add(String key, CacheItem item) {
        this.items.put(key, item);
        Iterator<Map.Entry<String, CacheItem>> oldest = this.items.entrySet().iterator();
        while ((this.items.size() > this.capacity) && oldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = oldest.next();
            if (entry.getKey().equals(key))
                continue;
            oldest.remove();
            String path = entry.getValue().fileName;
            if ((path.length() > 0) && new File(path).exists()) {
                boolean deleted = new File(path).delete();
                if (this.deleteListener != null)
                    this.deleteListener.onDeleted(entry.getKey(), path, deleted);
            }
        }
    }

    private void statusChanged(String key, CacheItem.Status status) {
        if (this.statusChangeListener != null)
            this.statusChangeListener.onStatusChange(key, status);
    }

    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }

    /**
     * Reads a map written by write.
     */
    static AudioCacheMap read(File file) throws IOException {
        ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(
                new FileInputStream(file)));
        try {
            return (AudioCacheMap) in.readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
    }

    /**
     * Writes the map to a temporary file beside file, then puts it in file's place.
     */
    void write(File file) throws IOException {
        File temp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
        ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(
                new FileOutputStream(temp)));
        try {
            out.writeObject(this);
        } finally {
            out.close();
        }
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }
}
