/*
 * Plain holder of artist, album and year strings, with public mutable fields and no logic.
 */
package com.mivorio.dev601399.app650281;

/**
 * Album data of a track, handed to an ExpandListener. Any field may be null.
 */
public class PlaylistInfo {
    public String artist;
    public String album;
    public String year;
}
