/*
 * Passes a loaded track for its AudioItem on to Audio175435.onTrackInfoLoaded. On a load error,
 * only codes -3 and -1 keep the error text in lastBadHtml, and any other error is dropped.
 */
package com.mivorio.dev601399.app650281;

final class TrackLoadListener implements TrackLoader.PlaybackListener {
    final Audio175435 audio;
    final AudioItem item;

    TrackLoadListener(Audio175435 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onTrackLoaded(LoadedTrack aTrack) {
        audio.onTrackInfoLoaded(item, aTrack);
    }

    @Override
    public void onLoadError(String err, int http_code) {
        if ((http_code == -3) || (http_code == -1)) {
            audio.lastBadHtml = err;
        }
    }
}
