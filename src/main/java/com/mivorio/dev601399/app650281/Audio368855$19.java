package com.mivorio.dev601399.app650281;

import android.widget.Toast;

final class Audio368855$19 implements Runnable {
	final Audio368855   activity;

	Audio368855$19( Audio368855 activity ) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog( 3 );
		// Dialog 3 is removed first. The duration 1 is Toast.LENGTH_LONG.
		Toast.makeText( activity, R.string.unable_to_get_track_info, 1 ).show();
	}
}
