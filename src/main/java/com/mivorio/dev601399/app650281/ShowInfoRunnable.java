package com.mivorio.dev601399.app650281;

final class ShowInfoRunnable implements Runnable {
    final Audio175435 audio;
    final AudioItem item;

    ShowInfoRunnable(Audio175435 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run() {
        // Shows only the item's own title and description, with every playlist field blank.
        // resetTrackInfoDialog runs before the fields are set.
        audio.removeDialog(3);
        audio.finishInfoLoading();
        audio.resetTrackInfoDialog();
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoShoutcast = "";
        audio.infoDescription = item.description;
        audio.storeTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
