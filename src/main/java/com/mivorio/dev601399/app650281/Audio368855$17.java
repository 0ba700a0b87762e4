package com.mivorio.dev601399.app650281;

final class Audio368855$17 implements ExpandListener {
	final Audio368855   activity;
	final AudioItem     item;

	Audio368855$17( Audio368855 activity, AudioItem item ) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onExpanded( PlaylistInfo playlistInfo ) {
		// Dialog 3 is removed before dialog 2 is shown.
		activity.removeDialog( 3 );
		activity.finishInfoLoading();
		activity.trackInfoTitle = item.title;
		// A null playlistInfo blanks artist, album and year so values from an earlier track do not
		// remain.
		if (playlistInfo != null) {
			activity.trackInfoArtist = playlistInfo.artist;
			activity.trackInfoAlbum = playlistInfo.album;
			activity.trackInfoYear = playlistInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.loadTrackArtwork();
		activity.showingTrackInfo = true;
		// All fields are set before the dialog is reset and shown, so it uses the new values.
		activity.resetTrackInfoDialog();
		activity.showDialog( 2 );
	}
}
