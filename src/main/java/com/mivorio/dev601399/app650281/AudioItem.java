/*
 * Holds a playlist track's uri, type and tags as public mutable fields and carries them across a
 * Parcel. The type decides how a track is handled: only REMOTE can be cached, and only LIVE
 * reports isLiveStream. isSameAs compares uri, type and title.
 */
package com.mivorio.dev601399.app650281;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. An asset's uri is a file name inside the playlist's asset folder; a
 * remote file's or a live stream's uri is an http(s) URL.
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        ASSET, REMOTE, LIVE;

        public boolean isLiveStream() {
            return this == LIVE;
        }
    }

    // Placeholder for "no track"; it is the same as no other item, not even itself.
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public String uri;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    // Only remote files can be downloaded to the cache; assets are local and streams never end.
    public boolean isCacheable() {
        return type == TrackType.REMOTE;
    }

    public boolean isUrl() {
        return uri != null && uri.regionMatches(true, 0, "http", 0, 4);
    }

    // Same uri, type and title.
    public boolean isSameAs(AudioItem other) {
        if (other == null || this == EMPTY || other == EMPTY)
            return false;
        // equal treats two nulls as equal, so two items with null uri and title match when their
        // types agree.
        return equal(uri, other.uri) && type == other.type && equal(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // A null on either side gives false.
        return a != null && a.isSameAs(b);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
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
        // The type goes by ordinal, with -1 for null, so reordering TrackType changes what a
        // parcelled item reads back as.
        out.writeInt(type == null ? -1 : type.ordinal());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so uri, title and description are read in the
            // order writeToParcel wrote them; the type follows, then the tags.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            int type = in.readInt();
            item.type = type < 0 ? null : TrackType.values()[type];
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
