/*
 * AssetInfoTask passes null for the item, so an implementation must accept a null item.
 */
package com.mivorio.dev601399.app650281;

// Receives the tags of a file track (AssetInfoTask, StreamInfoTask).
public interface AudioInfoListener {
    void onInfoLoaded(AudioItem item, TrackInfo info);
}
