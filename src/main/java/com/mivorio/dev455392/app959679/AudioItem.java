package com.mivorio.dev455392.app959679;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: an asset file, a remote file, a live stream, or a feed to be expanded. */
public class AudioItem implements Parcelable {

    /** The kind of a track, as the playlist's types array names it. */
    public enum TrackType {
        ASSET, REMOTE, LIVE, FEED;

        /** Parses a types-array entry (case-insensitive); an unknown entry is an asset. */
        public static TrackType parse(String name) {
            for (TrackType type : values())
                if (type.name().equalsIgnoreCase(name == null ? "" : name.trim()))
                    return type;
            return ASSET;
        }

        public boolean isLive() {
            return this == LIVE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    /** The asset file name or the URL; also the cache key. */
    public String uri;
    public String title;
    public String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A shared item that matches no real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Fetched over the network: a remote file, a live stream or a feed. */
    public boolean isRemote() {
        return type != TrackType.ASSET;
    }

    /** A remote file that can be saved whole; a live stream never ends. */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    /** The same track: same uri and type. */
    public boolean isSameItem(AudioItem other) {
        return other != null && uri.equals(other.uri) && type == other.type;
    }

    /** Null-safe sameness: two nulls are the same. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameItem(b);
    }

    @Override
    public String toString() {
        return title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
