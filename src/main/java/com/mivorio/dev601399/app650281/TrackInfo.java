/*
 * Immutable tag set whose getters never return null, with one shared instance for missing tags.
 */
package com.mivorio.dev601399.app650281;

/**
 * Tags of one audio file. empty() is a shared instance that callers compare by identity to mean
 * "no tags found".
 */
public class TrackInfo {
    /**
     * Its fields are all "" after the constructor, so a TrackInfo built elsewhere with no tags
     * still differs from empty() by identity.
     */
    private static final TrackInfo EMPTY = new TrackInfo(null, null, null, null, null);

    private final String title;
    private final String artist;
    private final String album;
    private final String year;
    private final String description;

    TrackInfo(String title, String artist, String album, String year, String description) {
        // Each null argument becomes "", so callers can use length() or equals on any getter
        // without a null check.
        this.title = title != null ? title : "";
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
        this.description = description != null ? description : "";
    }

    public static TrackInfo empty() {
        return EMPTY;
    }

    public String title() {
        return title;
    }

    public String artist() {
        return artist;
    }

    public String album() {
        return album;
    }

    public String year() {
        return year;
    }

    public String description() {
        return description;
    }
}
