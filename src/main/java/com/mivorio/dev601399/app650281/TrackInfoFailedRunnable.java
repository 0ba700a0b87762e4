/*
 * Failure path of a track info lookup on Audio368855: it takes down the lookup's download dialog
 * and then shows the unable-to-get-track-info message as a long toast.
 */
package com.mivorio.dev601399.app650281;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	final Audio368855   activity;

	TrackInfoFailedRunnable( Audio368855 activity ) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog( Audio368855.DOWNLOAD_TO_GET_TRACK_INFO_DIALOG );
		// The progress dialog is removed first.
		Toast.makeText( activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
