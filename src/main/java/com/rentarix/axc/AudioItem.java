package com.rentarix.axc;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset shipped with the app, a file to play or download over HTTP,
 * or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * Where the track comes from. Only a live stream has no fixed file.
     */
    public enum Source {
        ASSET, FILE, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    /**
     * Its URL is empty, so matches() is false for it against any item, itself included.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.FILE);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String url;
    public String description;
    public Source source;

    public AudioItem(String url, String title, String description, Source source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /**
     * The item that matches no track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * A null first item gives false.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.matches(b);
    }

    public boolean matches(AudioItem other) {
        // A null or empty URL never matches, so two items without URLs are not the same track.
        return other != null && url != null && url.length() > 0 && url.equals(other.url);
    }

    /**
     * Played over the network rather than from a file of the app's own.
     */
    public boolean isStream() {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    public boolean isDownloadable() {
        // Assets and live streams are never downloadable.
        return source == Source.FILE && isStream();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in createFromParcel. source must not be null;
        // it is read back with valueOf.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(source.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so url, title and description are read
            // in their written order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Source.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
