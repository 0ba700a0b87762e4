/*
 * Handles a finished playlist expansion. It closes dialog 3, ends info loading, and fills the
 * Audio175435 info fields from the item and the result, leaving artist, album and year blank when
 * the result is null. It then stores the info, marks track info as showing, resets the dialog and
 * opens dialog 2.
 */
package com.mivorio.dev601399.app650281;

final class ExpandHandler implements ExpandListener {
    final Audio175435 audio;
    final AudioItem item;

    ExpandHandler(Audio175435 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onExpanded(final PlaylistInfo aInfo) {
        audio.removeDialog(3);
        audio.finishInfoLoading();
        audio.infoTitle = item.title;
        if (aInfo != null) {
            audio.infoArtist = aInfo.artist;
            audio.infoAlbum = aInfo.album;
            audio.infoYear = aInfo.year;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoShoutcast = "";
        audio.infoDescription = item.description;
        // The fields are filled before storeTrackInfo and resetTrackInfoDialog. showingTrackInfo is set
        // before showDialog(2).
        audio.storeTrackInfo();
        audio.showingTrackInfo = true;
        audio.resetTrackInfoDialog();
        audio.showDialog(2);
    }
}
