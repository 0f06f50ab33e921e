/*
 * Holds one track's text fields and its type, and gives the checks and paths that playback and
 * caching use. Equality and hashing run over all seven fields, and the Parcel form is a string
 * array in that same order.
 */
package com.soldetro.bazziminenewsongs;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Locale;

/**
 * One track of a playlist. An asset's uri is its name in the playlist's asset folder; the other
 * types have a URL.
 */
public class AudioItem implements Parcelable {

    // the names of Audio258278_track_types, in lower case there
    public enum TrackType {
        ASSET, REMOTE, STREAM, PLAYLIST;

        public boolean isStream() {
            return this == STREAM;
        }

        public boolean isPlaylistLink() {
            return this == PLAYLIST;
        }

        public static TrackType of(String name) {
            // Trims and upper-cases the name, so " stream " gives STREAM, and a name outside the
            // four values throws IllegalArgumentException from valueOf.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    // the last part of a path or URL, without its query: "http://h/a/b.mp3?x=1" gives "b.mp3"
    public static String getBaseFilename(String uri) {
        // The limit of 2 keeps everything before the first '?' or '#', and a string with no '/' is
        // returned whole because lastIndexOf gives -1 and the substring starts at 0.
        String path = uri.split("[?#]", 2)[0];
        return path.substring(path.lastIndexOf('/') + 1);
    }

    // two items that play the same source
    public static boolean areSame(AudioItem a, AudioItem b) {
        // Only the uri is compared, so two items with different titles but the same source count
        // as the same, and a null item never matches.
        return null != a && null != b && EqualsHelper.areEqual(a.uri, b.uri);
    }

    public boolean isRemote() {
        return null != uri && uri.matches("(?i)https?://.*");
    }

    // an asset's path in the assets: its uri under the playlist's folder, alone without a folder
    public String getAssetPath(String folder) {
        // A folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder gives
        // "a.mp3".
        return null == folder || folder.isEmpty() ? uri : folder + "/" + uri;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    // a file at a URL that can be kept in the download cache; streams and playlist links cannot
    public boolean isDownloadable() {
        // Both the REMOTE type and an http or https uri are required.
        return type == TrackType.REMOTE && isRemote();
    }

    /**
     * The order here fixes what equals and hashCode compare.
     */
    private Object[] fields() {
        return new Object[]{uri, title, description, artist, album, year, type};
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AudioItem && Arrays.equals(fields(), ((AudioItem) other).fields());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(fields());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The array order must match the indices that createFromParcel reads back.
        dest.writeStringArray(new String[]{uri, title, description, artist, album, year, type.name()});
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            String[] values = source.createStringArray();
            // The type name at index 6 must be an exact constant name, because valueOf is used
            // here rather than of.
            AudioItem item = new AudioItem(values[0], values[1], values[2], TrackType.valueOf(values[6]));
            item.artist = values[3];
            item.album = values[4];
            item.year = values[5];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
