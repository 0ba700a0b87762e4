/*
 * Single-method callback that receives the item together with its loaded info.
 */
package com.mivorio.dev601399.app650281;

// Receives the server statistics of a live stream (ShoutcastInfoTask).
public interface AudioStreamInfoListener {
    void onInfoLoaded(AudioItem item, LoadedTrack info);
}
