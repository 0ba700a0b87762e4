package com.mivorio.dev601399.app650281;

final class Audio368855$18 implements Runnable {
	final Audio368855   activity;
	final AudioItem     item;

	Audio368855$18( Audio368855 activity, AudioItem item ) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same result as the expand listener with no playlist info, except that the dialog is
		// reset before the fields are assigned.
		activity.removeDialog( 3 );
		activity.finishInfoLoading();
		activity.resetTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.loadTrackArtwork();
		activity.showingTrackInfo = true;
		activity.showDialog( 2 );
	}
}
