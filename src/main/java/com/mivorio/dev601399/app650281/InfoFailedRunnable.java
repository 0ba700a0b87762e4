/*
 * Closes dialog 3 on the Audio175435 screen and shows a long toast saying the track info could not
 * be fetched.
 */
package com.mivorio.dev601399.app650281;

import android.widget.Toast;

final class InfoFailedRunnable implements Runnable {
    final Audio175435 audio;

    InfoFailedRunnable(Audio175435 audio) {
        this.audio = audio;
    }

    @Override
    public void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
