/*
 * Keeps a playlist's tracks and current position, steps through them with next and previous
 * according to the shuffle and repeat modes, and converts whole playlists to and from JSON.
 * Builder and Expander create new instances from parallel arrays of files, titles, descriptions
 * and types through makeTracks. Store turns an instance into a JSONObject and writes it to, or
 * reads it from, a file in app storage, and the Store-taking constructor reads that JSONObject
 * back. setCurrentIndex keeps currentIndex a valid index or -1, while next and previous assign it
 * straight from the play order.
 */
package com.ixdaren.selenagomezsongsoffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

/**
 * An ordered list of tracks with a current index, a shuffle order and the repeat and shuffle
 * modes. The activity, its adapter and AudioService share one instance.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC, MANUAL }

    /**
     * MANUAL is a user's step, which wraps at the ends. AUTOMATIC is the step at a track's end,
     * which follows the repeat mode.
     */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public String id;
    public String name;
    public ArrayList<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of item indices. It is null until shuffle runs or one is read from JSON, and
     * playOrder draws a new one whenever its size differs from items.
     */
    public ArrayList<Integer> shuffleOrder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public String ownerClassName;
    /** Asset folder of the tracks; empty means the assets' root. */
    public String folder = "";
    public Builder.Source sourceType;
    public long lastModified;
    /**
     * Store does not write this field, so a playlist read back from a file starts as Stopped.
     */
    public AudioService.State playerState = AudioService.State.Stopped;
    public String source;
    public String metadata;
    public String settings;
    public int nestingLevel;
    /**
     * -1 means no track is current.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * Reads the playlist a Store has loaded. The last argument is unused.
     */
    Playlist(Store store, Context context, byte unused) throws IOException {
        // Needs store.json already set, either by Store.load or by the Store(Playlist)
        // constructor. Optional keys fall back to defaults. The three mode keys, items, and each
        // track's uri and type are required, and a missing one or an unknown enum name becomes an
        // IOException.
        try {
            JSONObject json = store.json;
            this.id = json.optString("id", null);
            this.name = json.optString("name", null);
            this.folder = json.optString("folder", "");
            this.ownerClassName = json.optString("ownerClassName", null);
            this.source = json.optString("source", null);
            this.metadata = json.optString("metadata", null);
            this.settings = json.optString("settings", null);
            // Absent keys read as 0 here and on the next line.
            this.nestingLevel = json.optInt("nestingLevel");
            this.lastModified = json.optLong("lastModified");
            this.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            this.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            this.loadMode = LoadMode.valueOf(json.getString("loadMode"));
            if (json.has("sourceType"))
                this.sourceType = Builder.Source.valueOf(json.getString("sourceType"));
            JSONArray tracks = json.getJSONArray("items");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                // The one-argument optString returns an empty string for an absent key, so a track
                // field that Store skipped because it was null reads back as an empty string, not
                // null.
                AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"), track.optString("description"), AudioItem.Type.valueOf(track.getString("type")));
                item.album = track.optString("album");
                item.artist = track.optString("artist");
                item.year = track.optString("year");
                this.items.add(item);
            }
            // Without this key shuffleOrder stays null, and playOrder draws a new order when
            // shuffling.
            if (json.has("shuffleOrder")) {
                JSONArray order = json.getJSONArray("shuffleOrder");
                this.shuffleOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); i++)
                    this.shuffleOrder.add(order.getInt(i));
            }
            // This is done last and goes through setCurrentIndex, so an index outside the tracks
            // just read becomes -1. For example, a saved index of 7 with 5 tracks gives -1.
            setCurrentIndex(json.optInt("currentIndex", -1));
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad playlist file", e);
        }
    }

    /**
     * A playlist whose track files hold a web url takes the playlist manager's path: it is kept in
     * a file and can be refreshed. Any other is built straight from the track arrays.
     */
    static boolean isExpandable(Context context) {
        // A temporary AudioItem is made for each file only to ask isWebUrl. The first web url
        // answers true, and an empty array answers false.
        for (String file : context.getResources().getStringArray(R.array.Audio621792_track_files)) {
            if (new AudioItem(file, null, null, AudioItem.Type.AUDIO).isWebUrl())
                return true;
        }
        return false;
    }

    /**
     * Comparisons need no preparation in this implementation.
     */
    static void prepareCompare() {
    }

    public int size() {
        // A null items list counts as empty, so every index check then fails.
        return this.items == null ? 0 : this.items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < size());
    }

    public AudioItem getItem(int index) {
        // Returns null for -1 and for any out-of-range index, so callers can pass getCurrentIndex
        // without checking it.
        return isValidIndex(index) ? this.items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    public void setCurrentIndex(int index) {
        this.currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(this.currentIndex);
    }

    public boolean isCurrent(int index) {
        // Excluding -1 means that, while no track is current, asking about index -1 still answers
        // false.
        return (index != -1) && (index == this.currentIndex);
    }

    /**
     * Playlists are the same when their ids match, whatever their tracks.
     */
    public boolean isSameAs(Playlist other) {
        // A playlist with a null id matches nothing, not even itself.
        return (other != null) && (this.id != null) && this.id.equals(other.id);
    }

    /**
     * Draws a new random order of all indices.
     */
    public void shuffle() {
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++)
            order.add(i);
        // Uses the default random source, so each call gives a different order. The list is
        // replaced, not reordered in place.
        Collections.shuffle(order);
        this.shuffleOrder = order;
    }

    /**
     * The order in which the tracks play: the shuffle order when shuffling, else the list order.
     */
    private ArrayList<Integer> playOrder() {
        if (this.shuffleMode == ShuffleMode.SHUFFLE) {
            // Redraws when there is no order or when tracks were added or removed since it was
            // drawn, which discards the previous order.
            if ((this.shuffleOrder == null) || (this.shuffleOrder.size() != size()))
                shuffle();
            return this.shuffleOrder;
        }
        // In sequential mode a fresh identity list is built on every call, for example [0, 1, 2]
        // for three tracks.
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++)
            order.add(i);
        return order;
    }

    /**
     * Moves to the next track and returns its index, or -1 when playback ends there: an automatic
     * step past the last track without ALL_TRACKS. An automatic step with ONE_TRACK stays.
     */
    public int next(AdvanceMode mode) {
        if (size() == 0)
            return -1;
        // ONE_TRACK repeats only while a valid track is current; otherwise the step falls through
        // to the normal advance.
        if ((mode == AdvanceMode.AUTOMATIC) && (this.repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(this.currentIndex))
            return this.currentIndex;
        ArrayList<Integer> order = playOrder();
        // indexOf gives -1 when no track is current, so the step lands on position 0, the first
        // track of the play order. For example, sequential with 3 tracks and current 2 gives
        // position 3, which reaches the check below.
        int position = order.indexOf(this.currentIndex) + 1;
        if (position >= order.size()) {
            // A manual step always wraps to position 0. An automatic step wraps only with
            // ALL_TRACKS and otherwise returns -1 without changing currentIndex.
            if ((mode == AdvanceMode.AUTOMATIC) && (this.repeatMode != RepeatMode.ALL_TRACKS))
                return -1;
            position = 0;
        }
        this.currentIndex = order.get(position);
        return this.currentIndex;
    }

    /**
     * Moves to the previous track, wrapping from the first to the last, and returns its index.
     */
    public int previous() {
        if (size() == 0)
            return -1;
        ArrayList<Integer> order = playOrder();
        // With no current track, indexOf gives -1, so position becomes -2 and wraps to the last
        // entry. Previous therefore starts from the end.
        int position = order.indexOf(this.currentIndex) - 1;
        if (position < 0)
            position = order.size() - 1;
        this.currentIndex = order.get(position);
        return this.currentIndex;
    }

    /**
     * The files array sets the count. Shorter title or description arrays are padded with empty
     * strings and a missing type is passed as null to fromString. For example, 3 files with 2
     * titles give the third track the title "".
     */
    static ArrayList<AudioItem> makeTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        ArrayList<AudioItem> tracks = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            tracks.add(new AudioItem(files[i], i < titles.length ? titles[i] : "", i < descriptions.length ? descriptions[i] : "", AudioItem.Type.fromString(i < types.length ? types[i] : null)));
        }
        return tracks;
    }

    /**
     * Builds a playlist from the track resource arrays.
     */
    public static class Builder {
        public enum Source { RESOURCES }

        public String id;
        public Source source;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        private final ArrayList<AudioItem> tracks = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Each call replaces the tracks of an earlier call instead of appending to them.
            this.tracks.clear();
            this.tracks.addAll(makeTracks(files, titles, descriptions, types));
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = this.id;
            playlist.sourceType = this.source;
            playlist.loadMode = this.loadMode;
            playlist.shuffleMode = this.shuffleMode;
            playlist.repeatMode = this.repeatMode;
            playlist.ownerClassName = this.ownerClassName;
            // The tracks are copied, so a later setTracks on this Builder does not change a
            // playlist already built. Name and folder are left unset, and the current index is -1.
            playlist.items = new ArrayList<>(this.tracks);
            playlist.lastModified = System.currentTimeMillis();
            // Drawing the order at build time makes it match the finished track list.
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }
    }

    /**
     * Builds the expanded form of a playlist from its track arrays, for the playlist manager.
     */
    public static class Expander {
        public enum State { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * Volatile so that a cancel made on another thread is seen by the thread that is adding
         * tracks or building.
         */
        public volatile State state = State.PENDING;
        public String source;
        public String metadata;
        public String settings;
        public int nestingLevel;
        private final String id;
        private final String name;
        private final ArrayList<AudioItem> tracks = new ArrayList<>();

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The first call moves PENDING to RUNNING. After a cancel, further tracks are ignored.
            if (this.state == State.PENDING)
                this.state = State.RUNNING;
            if (!isCancelled())
                this.tracks.addAll(makeTracks(files, titles, descriptions, types));
            return this;
        }

        /**
         * Returns null once cancelled.
         */
        public Playlist build() {
            // The modes are not copied here, so an expanded playlist starts SEQUENTIAL with repeat
            // OFF and no shuffle order.
            if (isCancelled())
                return null;
            Playlist playlist = new Playlist();
            playlist.id = this.id;
            playlist.name = this.name;
            playlist.source = this.source;
            playlist.metadata = this.metadata;
            playlist.settings = this.settings;
            playlist.nestingLevel = this.nestingLevel;
            playlist.items = new ArrayList<>(this.tracks);
            playlist.lastModified = System.currentTimeMillis();
            // A cancel made after this point overwrites DONE, and any later build returns null.
            this.state = State.DONE;
            return playlist;
        }

        public void cancel() {
            this.state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return this.state == State.CANCELLED;
        }
    }

    /**
     * A playlist kept as a JSON file in the app's storage. The timestamp is the file's last
     * modification time.
     */
    public static class Store {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile State state = State.PENDING;
        public long timestamp;
        JSONObject json;

        public Store() {
        }

        /**
         * Takes a snapshot of the playlist at this moment; later changes to it are not reflected
         * in json. With org.json, putting a null value removes the key, so null fields are left
         * out of the file. JSONException is rethrown as an unchecked exception.
         */
        public Store(Playlist playlist) {
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("folder", playlist.folder);
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("source", playlist.source);
                json.put("metadata", playlist.metadata);
                json.put("settings", playlist.settings);
                json.put("nestingLevel", playlist.nestingLevel);
                json.put("lastModified", playlist.lastModified);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("loadMode", playlist.loadMode.name());
                if (playlist.sourceType != null)
                    json.put("sourceType", playlist.sourceType.name());
                // -1 is stored when no track is current, and it reads back as -1.
                json.put("currentIndex", playlist.getCurrentIndex());
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("album", item.album);
                    track.put("artist", item.artist);
                    track.put("year", item.year);
                    track.put("type", item.type.name());
                    tracks.put(track);
                }
                json.put("items", tracks);
                if (playlist.shuffleOrder != null)
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                this.json = json;
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        public boolean isCancelled() {
            return this.state == State.CANCELLED;
        }

        public void load(Context context, String name) throws IOException {
            // getFileStreamPath resolves the name inside the app's private files directory. A
            // missing file throws before the state changes, so it stays PENDING.
            File file = context.getFileStreamPath(name);
            if (!file.exists())
                throw new FileNotFoundException(file.getPath());
            startRunning();
            this.timestamp = file.lastModified();
            // The whole file is read into one array sized from its length, and readFully throws if
            // fewer bytes arrive.
            byte[] bytes = new byte[(int) file.length()];
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                in.readFully(bytes);
                this.json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            } catch (JSONException e) {
                // Only malformed JSON marks the store FAILED. An I/O error while reading leaves it
                // RUNNING.
                this.state = State.FAILED;
                throw new IOException("Bad playlist file " + name, e);
            }
            // finish moves only RUNNING to DONE, so a store cancelled during the read stays
            // CANCELLED.
            finish();
        }

        public void save(Context context, String name) throws IOException {
            startRunning();
            // json must already be set, by the Store(Playlist) constructor or by load. The file is
            // overwritten as a whole.
            try (OutputStream out = new FileOutputStream(context.getFileStreamPath(name))) {
                out.write(this.json.toString().getBytes(StandardCharsets.UTF_8));
            }
            // The timestamp is the clock time after the write, which is close to the file's
            // modification time but not read from it.
            this.timestamp = System.currentTimeMillis();
            finish();
        }

        private void startRunning() {
            // Only PENDING advances, so a CANCELLED, FAILED or already DONE store keeps its state
            // through a new load or save.
            if (this.state == State.PENDING)
                this.state = State.RUNNING;
        }

        private void finish() {
            if (this.state == State.RUNNING)
                this.state = State.DONE;
        }
    }
}
