package com.ixdaren.selenagomezsongsoffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is a file under the playlist's asset folder, or a web url for
 * remote songs and live streams.
 */
public class AudioItem implements Parcelable {

    /**
     * The track types of the Audio621792_track_types array: "stream" is a live stream, anything
     * else a song.
     */
    public enum Type {
        AUDIO,
        STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static Type fromString(String name) {
            return "stream".equalsIgnoreCase(name) ? STREAM : AUDIO;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.AUDIO);

    public String title;
    public String description;
    public String album = "";
    public String artist = "";
    public String year = "";
    public String uri;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isWebUrl() {
        String lower = normalizeUri(this.uri).toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * A uri without a scheme and not an absolute path names a file in the app's assets.
     */
    public boolean isAsset() {
        String value = normalizeUri(this.uri);
        return (value.length() > 0) && !value.contains("://") && !value.startsWith("/");
    }

    /**
     * The asset path of this track under the playlist folder; an empty folder is the assets' root.
     */
    String assetPath(String folder) {
        return ((folder != null) && (folder.length() > 0)) ? folder + "/" + this.uri : this.uri;
    }

    public boolean isDownloadable() {
        return isWebUrl();
    }

    /**
     * Trims the uri and drops a trailing slash; null gives "".
     */
    public static String normalizeUri(String uri) {
        if (uri == null)
            return "";
        String value = uri.trim();
        while (value.endsWith("/"))
            value = value.substring(0, value.length() - 1);
        return value;
    }

    /**
     * Two items are the same track when their normalized uris match, ignoring case.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return (a != null) && (b != null) && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof AudioItem))
            return false;
        AudioItem item = (AudioItem) other;
        return Equality.equal(this.uri, item.uri) && Equality.equal(this.title, item.title)
                && Equality.equal(this.description, item.description) && Equality.equal(this.album, item.album)
                && Equality.equal(this.artist, item.artist) && Equality.equal(this.year, item.year)
                && (this.type == item.type);
    }

    @Override
    public int hashCode() {
        return normalizeUri(this.uri).hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.uri);
        parcel.writeString(this.title);
        parcel.writeString(this.description);
        parcel.writeString(this.album);
        parcel.writeString(this.artist);
        parcel.writeString(this.year);
        parcel.writeString(this.type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel parcel) {
            AudioItem item = new AudioItem(parcel.readString(), parcel.readString(), parcel.readString(), Type.AUDIO);
            item.album = parcel.readString();
            item.artist = parcel.readString();
            item.year = parcel.readString();
            item.type = Type.valueOf(parcel.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
