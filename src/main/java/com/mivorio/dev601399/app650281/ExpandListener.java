/*
 * Single-method callback for the result of an album lookup.
 */
package com.mivorio.dev601399.app650281;

/**
 * Receives the album data looked up for a track; info is null when none was found.
 */
public interface ExpandListener {
    void onExpanded(PlaylistInfo info);
}
