/*
 * Listener that, once album info for an item is expanded, fills the activity's track info fields
 * from the item and the PlaylistInfo and then shows the info dialog.
 */
package com.mivorio.dev601399.app650281;

final class TrackInfoExpandListener implements ExpandListener {
	final Audio368855   activity;
	final AudioItem     item;

	TrackInfoExpandListener( Audio368855 activity, AudioItem item ) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onExpanded( PlaylistInfo playlistInfo ) {
		// The progress dialog is removed before the track info dialog is shown.
		activity.removeDialog( Audio368855.DOWNLOAD_TO_GET_TRACK_INFO_DIALOG );
		activity.finishInfoLoading();
		activity.trackInfoTitle = item.title;
		// A null playlistInfo blanks artist, album and year so values from an earlier track do not
		// remain.
		if (playlistInfo != null) {
			// Fields of a non-null PlaylistInfo are copied as they are and may still be null.
			activity.trackInfoArtist = playlistInfo.artist;
			activity.trackInfoAlbum = playlistInfo.album;
			activity.trackInfoYear = playlistInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The shoutcast line is always blanked on this path.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.loadTrackArtwork();
		activity.showingTrackInfo = true;
		// All fields are set before the dialog is reset and shown, so it uses the new values.
		activity.resetTrackInfoDialog();
		activity.showDialog( Audio368855.TRACK_INFO_DIALOG );
	}
}
