/*
 * Runnable that shows the track info dialog for one item with only its title and description,
 * blanking the activity's other info fields.
 */
package com.mivorio.dev601399.app650281;

final class ShowItemInfoRunnable implements Runnable {
	final Audio368855   activity;
	final AudioItem     item;

	ShowItemInfoRunnable( Audio368855 activity, AudioItem item ) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same result as the expand listener with no playlist info, except that the dialog is
		// reset before the fields are assigned.
		activity.removeDialog( Audio368855.DOWNLOAD_TO_GET_TRACK_INFO_DIALOG );
		activity.finishInfoLoading();
		activity.resetTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.loadTrackArtwork();
		// The flag is set before showDialog, so it is already true while the dialog is being
		// created.
		activity.showingTrackInfo = true;
		activity.showDialog( Audio368855.TRACK_INFO_DIALOG );
	}
}
