package com.mivorio.dev844351.app981088;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. Immutable.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of track, parsed from the strings of the R.array.AudioNNNNNN_track_types arrays.
     */
    public enum Type {
        /** a file bundled under assets/ */
        ASSET("asset"),
        /** a local file path */
        FILE("file"),
        /** an http file: downloadable and shareable */
        REMOTE("remote"),
        /** a live stream: shareable, not downloadable */
        STREAM("stream"),
        /** a podcast RSS feed that is expanded into REMOTE tracks */
        FEED("feed");

        private final String code;

        Type(String code) {
            this.code = code;
        }

        public boolean isStream() {
            return this == STREAM;
        }

        /**
         * @param code type string of the track_types arrays
         * @param uri the track's file, which decides a missing or unknown type string: REMOTE for
         *            http(s), FILE otherwise
         * @return the type
         */
        public static Type parse(String code, String uri) {
            if (code != null) {
                String c = code.trim();
                for (Type type : values()) {
                    if (type.code.equalsIgnoreCase(c)) {
                        return type;
                    }
                }
            }
            String u = uri != null ? uri.toLowerCase(Locale.ROOT) : "";
            return u.startsWith("http://") || u.startsWith("https://") ? REMOTE : FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE, null, null, null);

    public final String uri;
    public final String title;
    public final String description;
    public final Type type;
    public final String artist;
    public final String album;
    public final String year;

    AudioItem(String uri, String title, String description, Type type,
              String artist, String album, String year) {
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.type = type != null ? type : Type.FILE;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** Placeholder for "no current item"; it is the same track as no other item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** True for tracks whose URI is a web address worth sharing. */
    public boolean isRemote() {
        return type == Type.REMOTE || type == Type.STREAM;
    }

    /** True for tracks that can be downloaded into the cache. */
    public boolean isDownloadable() {
        return type == Type.REMOTE;
    }

    public boolean isSameTrack(AudioItem other) {
        return other != null && this != EMPTY && other != EMPTY && uri.length() > 0
                && uri.equals(other.uri) && type == other.type;
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameTrack(b);
    }

    @Override
    public String toString() {
        return title + " (" + type + " " + uri + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
